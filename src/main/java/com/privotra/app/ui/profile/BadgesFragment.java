package com.privotra.app.ui.profile;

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

import net.ralrobex.lib.BundleBuilder;

/**
 * Shows a bowler's earned badges: the site's achievements page for that bowler, in a WebView.
 */
public class BadgesFragment extends Fragment {
    private static final String TAG = BadgesFragment.class.getSimpleName();
    private static final String KEY_BOWLER_ID = TAG + ".bowler.id";

    private WebView webview;
    private int bowlerId;

    public static BadgesFragment newInstance(int bowlerId) {
        Log.d(TAG, "Creating instance");

        BadgesFragment fragment = new BadgesFragment();
        fragment.setArguments(BundleBuilder.instance().setArg(KEY_BOWLER_ID, bowlerId).build());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            bowlerId = getArguments().getInt(KEY_BOWLER_ID);
        }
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
        // Site host + "/bowler/12/GetEarnedAchievements" for bowler 12.
        webview.loadUrl(Api.getEnvironmentSiteUrl()
                + Api.GET_ACHIEVEMENTS.replace("{" + Api.Fields.ID + "}", Integer.toString(bowlerId)));
    }
}
