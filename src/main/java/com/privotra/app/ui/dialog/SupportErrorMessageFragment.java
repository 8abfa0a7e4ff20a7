/*
 * Reports an error and offers to contact support, with the title and message taken from the
 * fragment arguments. The message is either plain text or a string resource id wrapped in the
 * contact-support format, and the id takes precedence. Continue calls Callback.onComplete and
 * Contact calls Callback.onContact.
 */
package com.privotra.app.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.privotra.app.R;

public class SupportErrorMessageFragment extends DialogFragment {
    public static final String TAG = SupportErrorMessageFragment.class.getSimpleName();
    public static final String TITLE = TAG + ".title";
    public static final String MESSAGE = TAG + ".message";
    /**
     * Holds a string resource id; when it is present, the message is built by
     * getSupportErrorMessage and MESSAGE is not read.
     */
    public static final String SUPPORT = TAG + ".support";

    private static Callback callbackPlaceholder = new Callback() {
        @Override
        public void onContact() {
            Log.d(TAG, "Contacted");
        }

        @Override
        public void onComplete() {
            Log.d(TAG, "Finished");
        }
    };

    private String title;
    private String message;
    /**
     * -1 marks that no resource id was given, matching the default passed to getInt in
     * onCreateDialog.
     */
    private int supportId = -1;

    private Callback callback = callbackPlaceholder;

    public static SupportErrorMessageFragment newInstance(String title, String message) {
        Log.d(TAG, "Creating instance");

        SupportErrorMessageFragment fragment = new SupportErrorMessageFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Stores only the title and an id, so the message is always built from the support format.
     */
    public static SupportErrorMessageFragment newInstance(String title, int id) {
        Log.d(TAG, "Creating instance");

        SupportErrorMessageFragment fragment = new SupportErrorMessageFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putInt(SUPPORT, id);

        fragment.setArguments(args);

        return fragment;
    }

    public static SupportErrorMessageFragment newInstance(Bundle args) {
        Log.d(TAG, "Creating instance");

        SupportErrorMessageFragment fragment = new SupportErrorMessageFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public SupportErrorMessageFragment() {
    }

    public SupportErrorMessageFragment setCallback(Callback callback) {
        this.callback = callback;

        return this;
    }

    /**
     * Fetches the text for resId and inserts it into error_contact_support_format; both lookups
     * need the fragment to be attached.
     */
    public String getSupportErrorMessage(int resId) {
        return getResources().getString(R.string.error_contact_support_format, getResources().getString(resId));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        title = getArguments().getString(TITLE, "Error");
        // Example: an id stored by newInstance(title, id) is returned instead of -1 and selects
        // the support branch, while a bundle from newInstance(title, message) has no SUPPORT key,
        // so MESSAGE is read.
        supportId = getArguments().getInt(SUPPORT, -1);

        if (supportId != -1) {
            message = getSupportErrorMessage(supportId);
        } else {
            message = getArguments().getString(MESSAGE, "Unknown error occurred!");
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.button_label_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Both buttons close the dialog on their own after their listener runs;
                        // they differ only in which callback method they call.
                        callback.onComplete();
                    }
                })
                .setNegativeButton(R.string.button_label_contact, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        callback.onContact();
                    }
                })
                .create();
    }

    public interface Callback {
        void onComplete();
        void onContact();
    }
}
