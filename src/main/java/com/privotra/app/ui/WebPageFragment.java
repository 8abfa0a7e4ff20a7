package com.privotra.app.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotra.app.R;

/**
 * Shows one page in a WebView (layout fragment_web_page). Subclasses name the page and set up the
 * WebView's settings.
 */
public abstract class WebPageFragment extends Fragment {
    private WebView webview;

    /** The page the WebView loads. */
    protected abstract String url();

    /** Sets up the WebView's settings before the page loads. */
    protected abstract void configure(WebSettings settings);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_page, container, false);

        webview = (WebView) view.findViewById(R.id.webview);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        configure(webview.getSettings());
        // Having a WebViewClient set keeps link navigation inside this WebView.
        webview.setWebViewClient(new WebViewClient());
        webview.loadUrl(url());
    }
}
