/*
 * WebPageFragment inflates the WebView and then calls configure before loading url, so the
 * encoding set here is in place when the packaged page is read.
 */
package com.privotra.app.ui.more;

import android.util.Log;
import android.webkit.WebSettings;

import com.privotra.app.ui.WebPageFragment;

/**
 * Shows the bundled Bowlmor terms and conditions page.
 */
public class BowlmorTermsFragment extends WebPageFragment {
    private static final String TAG = BowlmorTermsFragment.class.getSimpleName();

    public static BowlmorTermsFragment newInstance() {
        Log.d(TAG, "Creating instance");

        BowlmorTermsFragment fragment = new BowlmorTermsFragment();
        return fragment;
    }

    @Override
    protected String url() {
        return "file:///android_asset/BowlmorTerms.html";
    }

    @Override
    protected void configure(WebSettings settings) {
        // The default encoding is used only when the page itself declares none.
        settings.setDefaultTextEncodingName("utf-8");
    }
}
