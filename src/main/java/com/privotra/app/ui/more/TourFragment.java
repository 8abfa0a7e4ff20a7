/*
 * WebPageFragment does the work in onActivityCreated: it applies configure to the WebView's
 * settings and then loads url.
 */
package com.privotra.app.ui.more;

import android.util.Log;
import android.webkit.WebSettings;

import com.privotra.app.ui.WebPageFragment;

/**
 * Help screen: shows the bundled help page.
 */
public class TourFragment extends WebPageFragment {
    private static final String TAG = TourFragment.class.getSimpleName();

    public static TourFragment newInstance() {
        Log.d(TAG, "Creating instance");

        TourFragment fragment = new TourFragment();
        return fragment;
    }

    @Override
    protected String url() {
        return "file:///android_asset/Help.html";
    }

    @Override
    protected void configure(WebSettings settings) {
        settings.setDefaultTextEncodingName("utf-8");
    }
}
