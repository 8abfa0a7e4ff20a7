/*
 * Offers an upgrade to Pro in a yes/no dialog and records analytics both for showing it and for
 * accepting it. Title and message are resolved separately: a string resource id in the arguments
 * takes precedence over a plain string, and defaults apply when neither is present. The factory
 * methods fill these argument keys, and the preset instances pair the shared paywall title with a
 * message for one feature. Yes tracks the upgrade event and then calls onGoProUpgrade, and No
 * calls onGoProCancel.
 */
package com.privotra.app.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.privotra.app.R;
import com.privotra.app.constants.Analytics;
import com.privotra.app.util.RolltechAnalytics;

public class GoProPaywallFragment extends DialogFragment {
    public static final String TAG = GoProPaywallFragment.class.getSimpleName();
    public static final String TITLE = TAG + ".title";
    /**
     * Keys prefixed RES_ hold string resource ids, and the plain keys hold literal text that is
     * used only when the matching id is absent.
     */
    public static final String RES_TITLE = TAG + ".res.title";
    public static final String MESSAGE = TAG + ".message";
    public static final String RES_MESSAGE = TAG + ".res.support";

    private static Callback callbackPlaceholder = new Callback() {
        @Override
        public void onGoProUpgrade() {
            Log.d(TAG, "Upgrade");
        }

        @Override
        public void onGoProCancel() {
            Log.d(TAG, "Declined");
        }
    };

    private String title;
    private String message;
    /**
     * -1 means no resource id was given for that part, so -1 cannot be passed as an id.
     */
    private int titleId = -1;
    private int messageId = -1;

    private Callback callback = callbackPlaceholder;

    public static GoProPaywallFragment newInstance(String title, String message) {
        Log.d(TAG, "Creating instance");

        GoProPaywallFragment fragment = new GoProPaywallFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Mixes a literal title with a resource message; onCreateDialog resolves each part on its own.
     */
    public static GoProPaywallFragment newInstance(String title, int id) {
        Log.d(TAG, "Creating instance");

        GoProPaywallFragment fragment = new GoProPaywallFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putInt(RES_MESSAGE, id);

        fragment.setArguments(args);

        return fragment;
    }

    public static GoProPaywallFragment newInstance(int title, int id) {
        Log.d(TAG, "Creating instance");

        GoProPaywallFragment fragment = new GoProPaywallFragment();
        Bundle args = new Bundle();
        args.putInt(RES_TITLE, title);
        args.putInt(RES_MESSAGE, id);

        fragment.setArguments(args);

        return fragment;
    }

    public static GoProPaywallFragment newInstance(Bundle args) {
        Log.d(TAG, "Creating instance");

        GoProPaywallFragment fragment = new GoProPaywallFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Preset paywall; the events, autoscore and advanced-stats presets below follow the same
     * pattern and differ only in the message resource.
     */
    public static GoProPaywallFragment newChallengesInstance() {
        Log.d(TAG, "Creating instance");
        return GoProPaywallFragment.newInstance(R.string.paywall_title, R.string.paywall_challenges);
    }

    public static GoProPaywallFragment newEventsInstance() {
        Log.d(TAG, "Creating instance");
        return GoProPaywallFragment.newInstance(R.string.paywall_title, R.string.paywall_events);
    }

    public static GoProPaywallFragment newAutoscoreInstance() {
        Log.d(TAG, "Creating instance");
        return GoProPaywallFragment.newInstance(R.string.paywall_title, R.string.paywall_autoscore);
    }

    public static GoProPaywallFragment newAdvancedStatsInstance() {
        Log.d(TAG, "Creating instance");
        return GoProPaywallFragment.newInstance(R.string.paywall_title, R.string.paywall_advanced_stats);
    }

    public GoProPaywallFragment() {
    }

    public GoProPaywallFragment setCallback(Callback callback) {
        this.callback = callback;

        return this;
    }

    /**
     * The fragment must be attached, since the lookup goes through its resources.
     */
    public String getResourceText(int resId) {
        return getResources().getString(resId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Tracked on every onCreateDialog call, so a dialog rebuilt by the framework counts as
        // shown again.
        RolltechAnalytics.trackEvent(getActivity(), Analytics.Event.UPGRADE_PAYWALL_SHOWN);

        // Example: newEventsInstance stores paywall_title and paywall_events as ids, so both
        // branches below read resources; newInstance("Pro", "Upgrade?") stores no ids, getInt
        // returns -1 for each, and the literal strings are used.
        titleId = getArguments().getInt(RES_TITLE, -1);

        if (titleId != -1) {
            title = getResourceText(titleId);
        } else {
            title = getArguments().getString(TITLE, "Upgrade to Pro");
        }

        messageId = getArguments().getInt(RES_MESSAGE, -1);

        if (messageId != -1) {
            message = getResourceText(messageId);
        } else {
            message = getArguments().getString(MESSAGE, "Would you like to upgrade to Pro now?");
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.button_label_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        callback.onGoProCancel();
                    }
                })
                .setPositiveButton(R.string.button_label_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The accept event is recorded before the callback runs.
                        RolltechAnalytics.trackEvent(getActivity(), Analytics.Event.UPGRADE_PAYWALL);
                        callback.onGoProUpgrade();
                    }
                })
                .create();
    }

    public interface Callback {
        void onGoProUpgrade();
        void onGoProCancel();
    }
}
