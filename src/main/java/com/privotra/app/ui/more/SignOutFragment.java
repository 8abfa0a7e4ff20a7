/*
 * Shows a confirmation dialog for signing out and passes the user's choice to a listener.
 * newInstance builds the fragment with the caller's arguments, setCallback attaches the listener,
 * and onCreateDialog wires the positive button to Callback.onSignOut while the negative button
 * only logs. Until a listener is set, a shared static placeholder that only logs stands in, so
 * confirming before setCallback does nothing beyond a log line.
 */
package com.privotra.app.ui.more;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.privotra.app.R;

public class SignOutFragment extends DialogFragment {

    public static final String TAG = SignOutFragment.class.getSimpleName();

    // Placeholder callback which gets overwritten
    private static Callback callbackPlaceholder = new Callback() {
        @Override
        public void onSignOut() {
            Log.d(TAG, "Sign Out");
        }
    };
    // Callback used to notify any listeners
    private Callback callback = callbackPlaceholder;

    /**
     * The callback is not stored in args, so after the system recreates this fragment the field
     * holds the logging placeholder again until setCallback is called.
     */
    public static SignOutFragment newInstance(Bundle args) {
        Log.d(TAG, "Creating instance");
        SignOutFragment fragment = new SignOutFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns this so it can be chained after newInstance.
     */
    public SignOutFragment setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String msg = this.getString(R.string.more_sign_out_message);

        // Both buttons close the dialog after their listener runs, as AlertDialog buttons do by
        // default.
        AlertDialog dialog = new AlertDialog.Builder(this.getActivity())
                .setTitle(R.string.more_sign_out_title)
                .setMessage(msg)
                .setPositiveButton(
                        R.string.more_sign_out_button_label_submit,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The callback field is read at click time, so a listener set
                                // after the dialog was built is still the one notified.
                                Log.d(TAG, "Sign Out");
                                // Notify originating fragment
                                callback.onSignOut();
                            }
                        }
                )
                .setNegativeButton(
                        R.string.more_sign_out_button_label_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Log.d(TAG, "Cancel");
                            }
                        }
                )
                .create();

        return dialog;
    }

    /**
     * Interface for a callback that handles the action chosen by the user
     */
    public interface Callback {
        /**
         * Called when the user confirms signing out
         */
        void onSignOut();
    }
}
