/*
 * Shows the pro-membership benefits from a bundled HTML page and, for accounts that aren't pro, a
 * purchase toolbar. A toolbar click reaches onToolbarClick. It records the product id, asks the
 * billing helper for a buy bundle and passes the bundle to purchase(). purchase() reports the
 * attempt to a relay service and starts the returned buy intent from the activity. billingHelper
 * is created only in the branch that installs the toolbar whose clicks use it.
 */
package com.privotra.app.ui.more;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotra.app.R;
import com.privotra.app.RolltechApplication;
import com.privotra.app.constants.Api;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.services.GooglePlayServices;
import com.privotra.app.core.services.SlackRelayService;
import com.privotra.app.ui.control.ToolbarFragment;

import java.util.UUID;

import net.ralrobex.lib.BundleBuilder;

public class ProMembershipFragment extends Fragment implements ToolbarFragment.Callback {
    private static final String TAG = ProMembershipFragment.class.getSimpleName();

    private WebView webview;
    private ViewGroup toolbar;
    private GooglePlayServices.BillingHelper billingHelper;

    public static ProMembershipFragment newInstance() {
        Log.d(TAG, "Creating instance");

        ProMembershipFragment fragment = new ProMembershipFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_go_pro, container, false);

        webview = (WebView) view.findViewById(R.id.webview);
        toolbar = (ViewGroup) view.findViewById(R.id.toolbar);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no web view the page is skipped, but the toolbar setup below still runs.
        if(webview == null) {}
        else {
            webview.getSettings().setJavaScriptEnabled(true);
            webview.setWebViewClient(new WebViewClient() {

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    return;
                }
            });

            // Loads the benefits page from the app's assets folder, not from the network.
            webview.loadUrl("file:///android_asset/ProBenefits/ProBenefits.html");
        }

        // If you're not pro :-)
        if(!RolltechApplication.getSessionManager().getAccountStatus()) {
            billingHelper = new GooglePlayServices.BillingHelper(getActivity());
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // Puts a GO_PRO toolbar into the toolbar container, with this fragment as the receiver
            // of its clicks.
            ft.replace(R.id.toolbar, ToolbarFragment.newInstance(ToolbarFragment.CONFIG.GO_PRO).setCallback(this));
            ft.commit();
            // Pro accounts get GONE, so the toolbar takes no space; others see it only once the
            // transaction above has run.
            toolbar.setVisibility(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing for a null bundle, and starts no purchase unless the bundle holds a BUY_INTENT.
     */
    private void purchase(Bundle response) {
        Log.d(TAG, "Purchasing");

        if (response != null) {

            // Logs every key in the bundle, for diagnostics only.
            for(String s : response.keySet()) {
                Log.d(TAG, "Containing: " + s);
            }

            // A missing RESPONSE_CODE reads as 0 before it is mapped to a ResponseCode.
            GooglePlayServices.ResponseCode responseCode = GooglePlayServices.ResponseCode.valueOf(response.getInt("RESPONSE_CODE", 0));
            final Bowler bowler = RolltechApplication.getSessionManager().loadBowler();
            // Sends PURCHASE_INITIATED with the environment and response code as JSON before the
            // intent is checked, so a failed attempt produces both this message and
            // PURCHASE_FAILED.
            SlackRelayService.message(getActivity(), SlackRelayService.ACTION.PURCHASE_INITIATED, bowler.getUserId(), BundleBuilder.instance().setArg("ENVIRONMENT", Api.getCurrentEnvironment()).setArg("PURCHASE DATA", responseCode).buildJson().toString());
            Log.d(TAG, String.format("Response Code: %s", responseCode));

            PendingIntent pendingIntent = response.getParcelable("BUY_INTENT");
            // Without a buy intent, the failure is reported and logged and nothing is launched.
            if (pendingIntent == null) {
                SlackRelayService.message(getActivity(), SlackRelayService.ACTION.PURCHASE_FAILED, bowler.getUserId(), BundleBuilder.instance().setArg("ENVIRONMENT", Api.getCurrentEnvironment()).setArg("RESPONSE CODE", responseCode).setArg("ERROR", "Product intent null").buildJson().toString());
                Log.e(TAG, "Pending Intent NULL!");
            } else {
                try {
                    // Started from the activity, so the result goes to the activity under request
                    // code 25552, with an empty fill-in intent and no flags.
                    getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), 25552, new Intent(), 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override public void onToolbarClick(ToolbarFragment.BUTTON target) {
        Log.d(TAG, "Clicked");
        // Stays null for any button not listed below, and then purchase is skipped.
        Bundle response = null;
        switch(target) {

            case GO_PRO_MONTHLY_SALE:
                // Each case stores the product id with setLastProductId before requesting it, and
                // passes a fresh random UUID string with the request.
                GooglePlayServices.setLastProductId(getActivity(), "rolltechpromonthlysummer2015sale");
                response = billingHelper.purchase("rolltechpromonthlysummer2015sale", UUID.randomUUID().toString());
                break;
            case GO_PRO_MONTHLY:
                GooglePlayServices.setLastProductId(getActivity(), "rolltechpromonthly");
                response = billingHelper.purchase("rolltechpromonthly", UUID.randomUUID().toString());
                break;
            case GO_PRO_YEARLY_SALE:
                GooglePlayServices.setLastProductId(getActivity(), "rolltechproyearlysummer2015sale");
                response = billingHelper.purchase("rolltechproyearlysummer2015sale", UUID.randomUUID().toString());
                break;
            case GO_PRO_YEARLY:
                GooglePlayServices.setLastProductId(getActivity(), "rolltechproyearly");
                response = billingHelper.purchase("rolltechproyearly", UUID.randomUUID().toString());
                break;
        }

        if (response != null) {
            purchase(response);
        }
    }

    /**
     * Long clicks are only logged, since the switch has no cases.
     */
    @Override public void onToolbarLongClick(ToolbarFragment.BUTTON target) {
        Log.d(TAG, "Long Clicked");
        switch(target) {
        }
    }
}
