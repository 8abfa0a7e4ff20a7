package com.privotra.app.ui.more;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotra.app.R;
import com.privotra.app.constants.Api;

/**
 * Shows the shop, the current environment's web site, in a WebView.
 */
public class StoreFragment extends Fragment {
    private static final String TAG = StoreFragment.class.getSimpleName();

    private WebView webview;

    public static StoreFragment newInstance() {
        Log.d(TAG, "Creating instance");

        StoreFragment fragment = new StoreFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_page, container, false);

        webview = (WebView) view.findViewById(R.id.webview);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        webview.getSettings().setJavaScriptEnabled(true);
        // Having a WebViewClient set keeps link navigation inside this WebView.
        webview.setWebViewClient(new WebViewClient());
        webview.loadUrl(Api.getEnvironmentSiteUrl());
    }
}
