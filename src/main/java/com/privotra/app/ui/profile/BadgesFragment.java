/*
 * Badges screen: newInstance stores the bowler id in the arguments, onCreate reads it back, and
 * url builds the achievements path for that id on the environment's site, which WebPageFragment
 * loads with JavaScript enabled.
 */
package com.privotra.app.ui.profile;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;

import com.privotra.app.constants.Api;
import com.privotra.app.ui.WebPageFragment;

import net.ralrobex.lib.BundleBuilder;

/**
 * Shows a bowler's earned badges: the site's achievements page for that bowler, in a WebView.
 */
public class BadgesFragment extends WebPageFragment {
    private static final String TAG = BadgesFragment.class.getSimpleName();
    /**
     * The class-name prefix keeps this key apart from other keys in the same arguments bundle.
     */
    private static final String KEY_BOWLER_ID = TAG + ".bowler.id";

    private int bowlerId;

    public static BadgesFragment newInstance(int bowlerId) {
        Log.d(TAG, "Creating instance");

        BadgesFragment fragment = new BadgesFragment();
        // Arguments are restored when the fragment is recreated, unlike a field set directly.
        fragment.setArguments(BundleBuilder.instance().setArg(KEY_BOWLER_ID, bowlerId).build());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments bowlerId stays 0, so the path names bowler 0.
        if (getArguments() != null) {
            bowlerId = getArguments().getInt(KEY_BOWLER_ID);
        }
    }

    @Override
    protected String url() {
        // Site host + "/bowler/12/GetEarnedAchievements" for bowler 12.
        return Api.getEnvironmentSiteUrl()
                + Api.GET_ACHIEVEMENTS.replace("{" + Api.Fields.ID + "}", Integer.toString(bowlerId));
    }

    @Override
    protected void configure(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
    }
}
