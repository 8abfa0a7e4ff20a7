/*
 * Shows an error title and message from the fragment arguments, with a single OK button that
 * reports through Callback.onComplete.
 */
package com.privotra.app.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.privotra.app.R;

public class ErrorMessageFragment extends DialogFragment {
    public static final String TAG = ErrorMessageFragment.class.getSimpleName();
    public static final String TITLE = TAG + ".title";
    public static final String MESSAGE = TAG + ".message";

    private static Callback callbackPlaceholder = new Callback() {
        @Override
        public void onComplete() {
            Log.d(TAG, "Finished");
        }
    };

    private String title;
    private String message;

    /**
     * Starts as the logging placeholder and is held only by this instance, not in the arguments.
     */
    private Callback callback = callbackPlaceholder;

    public static ErrorMessageFragment newInstance(String title, String message) {
        Log.d(TAG, "Creating instance");

        ErrorMessageFragment fragment = new ErrorMessageFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The bundle should use the TITLE and MESSAGE keys, since those are the only ones
     * onCreateDialog reads.
     */
    public static ErrorMessageFragment newInstance(Bundle args) {
        Log.d(TAG, "Creating instance");

        ErrorMessageFragment fragment = new ErrorMessageFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public ErrorMessageFragment() {
    }

    public ErrorMessageFragment setCallback(Callback callback) {
        this.callback = callback;

        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing or null values fall back to the generic title and message, so an empty Bundle
        // still shows a dialog.
        title = getArguments().getString(TITLE, "Error");
        message = getArguments().getString(MESSAGE, "Unknown error occurred!");

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.button_label_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Runs when OK is pressed; the dialog closes on its own after the click.
                        callback.onComplete();
                    }
                })
                .create();
    }

    public interface Callback {
        void onComplete();
    }
}
