package com.privotra.app.ui.more;

import android.os.Bundle;
import android.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotra.app.R;

/**
 * Help screen: shows the bundled help page.
 */
public class TourFragment extends Fragment {
    private static final String TAG = TourFragment.class.getSimpleName();

    private WebView webview;

    public static TourFragment newInstance() {
        Log.d(TAG, "Creating instance");

        TourFragment fragment = new TourFragment();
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

        // This encoding applies when the page does not declare one.
        webview.getSettings().setDefaultTextEncodingName("utf-8");
        webview.setWebViewClient(new WebViewClient());
        webview.loadUrl("file:///android_asset/Help.html");
    }
}
