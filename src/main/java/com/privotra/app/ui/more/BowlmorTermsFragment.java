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

/**
 * Shows the bundled Bowlmor terms and conditions page.
 */
public class BowlmorTermsFragment extends Fragment {
    private static final String TAG = BowlmorTermsFragment.class.getSimpleName();

    private WebView webview;

    public static BowlmorTermsFragment newInstance() {
        Log.d(TAG, "Creating instance");

        BowlmorTermsFragment fragment = new BowlmorTermsFragment();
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
        webview.loadUrl("file:///android_asset/BowlmorTerms.html");
    }
}
