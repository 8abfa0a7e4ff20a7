/*
 * Store screen: a WebView fragment whose page is the current environment's site root, loaded by
 * WebPageFragment once the activity exists, with JavaScript on.
 */
package com.privotra.app.ui.more;

import android.util.Log;
import android.webkit.WebSettings;

import com.privotra.app.constants.Api;
import com.privotra.app.ui.WebPageFragment;

/**
 * Shows the shop, the current environment's web site, in a WebView.
 */
public class StoreFragment extends WebPageFragment {
    private static final String TAG = StoreFragment.class.getSimpleName();

    public static StoreFragment newInstance() {
        Log.d(TAG, "Creating instance");

        StoreFragment fragment = new StoreFragment();
        return fragment;
    }

    @Override
    protected String url() {
        // url() is called each time the activity is created, so the environment in use then
        // decides the page.
        return Api.getEnvironmentSiteUrl();
    }

    @Override
    protected void configure(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
    }
}
