/*
 * Asks the user to confirm a delete, with a title and message taken from the fragment arguments.
 * The message is either a plain string or a string resource id wrapped in the contact-support
 * format, and the id wins when both are present. The delete button reports through
 * Callback.onDelete, while cancel closes the dialog without calling the callback.
 */
package com.privotra.app.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.privotra.app.R;

public class ConfirmationFragment extends DialogFragment {
    public static final String TAG = ConfirmationFragment.class.getSimpleName();
    public static final String TITLE = TAG + ".title";
    public static final String MESSAGE = TAG + ".message";
    /**
     * Key for a string resource id; when it is set, the message is built from it through
     * getSupportErrorMessage, and MESSAGE is not read.
     */
    public static final String SUPPORT = TAG + ".support";

    private static Callback callbackPlaceholder = new Callback() {
        @Override
        public void onDelete() {
            Log.d(TAG, "Delete");
        }
    };

    private String title;
    private String message;
    /**
     * -1 marks that no resource id was given, so -1 itself cannot serve as an id.
     */
    private int supportId = -1;

    private Callback callback = callbackPlaceholder;

    public static ConfirmationFragment newInstance(String title, String message) {
        Log.d(TAG, "Creating instance");

        ConfirmationFragment fragment = new ConfirmationFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Stores only the title and the id, so onCreateDialog takes the support path.
     */
    public static ConfirmationFragment newInstance(String title, int id) {
        Log.d(TAG, "Creating instance");

        ConfirmationFragment fragment = new ConfirmationFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putInt(SUPPORT, id);

        fragment.setArguments(args);

        return fragment;
    }

    public static ConfirmationFragment newInstance(Bundle args) {
        Log.d(TAG, "Creating instance");

        ConfirmationFragment fragment = new ConfirmationFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public ConfirmationFragment setCallback(Callback callback) {
        this.callback = callback;

        return this;
    }

    /**
     * Looks up resId, then inserts that text into error_contact_support_format; the fragment must
     * be attached, since both lookups go through its resources.
     */
    public String getSupportErrorMessage(int resId) {
        return getResources().getString(R.string.error_contact_support_format, getResources().getString(resId));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments must be set, as every factory does; missing or null keys fall back to the
        // defaults given here.
        title = getArguments().getString(TITLE, "Response required:");
        supportId = getArguments().getInt(SUPPORT, -1);

        // Example: newInstance(title, someId) stores someId, getInt returns it instead of -1, and
        // the message becomes the formatted support text.
        if (supportId != -1) {
            message = getSupportErrorMessage(supportId);
        } else {
            message = getArguments().getString(MESSAGE, "Unknown error occurred!");
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.button_label_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        callback.onDelete();
                    }
                })
                .setNegativeButton(R.string.button_label_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Closes the dialog without notifying the callback, so only delete
                        // produces a callback call.
                        dismiss();
                    }
                })
                .create();
    }

    public interface Callback {
        void onDelete();
    }
}
