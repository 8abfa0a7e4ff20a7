/*
 * Shows a modal challenge choice in one of two forms, picked by a state string that the factory
 * methods store in the fragment arguments. The continue form is a plain alert with two buttons:
 * new challenge or continue series. The incoming form inflates a layout whose pending and create
 * views send their clicks to this fragment's onClick, and it adds one continue button. Each choice
 * is reported through Callback, which defaults to a placeholder that only logs, so the dialog
 * works before setCallback is called. onCreateDialog reads the state first and builds the matching
 * dialog; a state string that matches no State makes it return null.
 */
package com.privotra.app.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.privotra.app.R;

public class ChallengeOptionsFragment extends DialogFragment implements View.OnClickListener {
    public static final String TAG = ChallengeOptionsFragment.class.getSimpleName();
    private static final String PARAM_STATE = TAG + ".state";

    /**
     * Default callback that only writes to the log; it is static and shared by every instance, so
     * it holds no per-dialog state.
     */
    private static Callback callbackPlaceholder = new Callback() {
        @Override
        public void onBypass() {
            Log.d(TAG, "Bypassed");
        }

        @Override
        public void onAcceptChallengeSelected() {
            Log.d(TAG, "Selected accepting challenges");
        }

        @Override
        public void onNewChallengeSelected() {
            Log.d(TAG, "Selected new challenges");
        }
    };

    private int bowlerId = 0;
    /**
     * View ids inside the incoming layout that get this fragment as their click listener; onClick
     * needs a case for each id, or a click on that view falls to the bypass branch.
     */
    private int[] buttons = {R.id.pending, R.id.create};
    /**
     * Starts as CONTINUE but is replaced from the arguments in onCreateDialog whenever arguments
     * exist.
     */
    private State activeState = State.CONTINUE;
    /**
     * The callback lives only on this instance and is not part of the arguments, so a fragment
     * rebuilt by the framework through the empty constructor starts again with the placeholder.
     */
    private Callback callback = callbackPlaceholder;

    public static ChallengeOptionsFragment newContinueInstance() {
        Bundle args = new Bundle();
        args.putString(PARAM_STATE, State.CONTINUE.getState());

        return newInstance(args);
    }

    public static ChallengeOptionsFragment newIncomingInstance() {
        Bundle args = new Bundle();
        args.putString(PARAM_STATE, State.INCOMING.getState());

        return newInstance(args);
    }

    /**
     * The bundle should hold a PARAM_STATE string; when that key is missing, onCreateDialog falls
     * back to CONTINUE.
     */
    public static ChallengeOptionsFragment newInstance(Bundle args) {
        Log.d(TAG, "Creating instance");

        ChallengeOptionsFragment fragment = new ChallengeOptionsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public ChallengeOptionsFragment() {
    }

    /**
     * Returns this so the setters can be chained after a factory call; null is accepted, and every
     * use of callback in this class checks for it first.
     */
    public ChallengeOptionsFragment setCallback(Callback callback) {
        this.callback = callback;

        return this;
    }

    public ChallengeOptionsFragment setBowlerId(int bowlerId) {
        this.bowlerId = bowlerId;

        return this;
    }

    public enum State {
        UNKNOWN(""), INCOMING("incoming"), CONTINUE("continue");

        private String state;

        State(String state) {
            this.state = state;
        }

        /**
         * Scans the constants and compares their stored strings. For example, "incoming" returns
         * INCOMING, and any name that matches none, including null, returns UNKNOWN.
         */
        public static State byValue(String name) {
            for (State state : State.values()) {
                if (state.state.equals(name)) {
                    return state;
                }
            }

            return UNKNOWN;
        }

        public String getState() {
            return state;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = null;

        // A missing PARAM_STATE key, or a null value under it, yields the continue string, so only
        // a present but unmatched value ends in UNKNOWN.
        if (getArguments() != null) {
            activeState = State.byValue(getArguments().getString(PARAM_STATE, State.CONTINUE.getState()));
        }

        switch (activeState) {
            case INCOMING:
                dialog = createIncomingDialog(savedInstanceState);
                break;
            case CONTINUE:
                dialog = createContinueDialog(savedInstanceState);
                break;
            // UNKNOWN builds nothing, and the method returns null.
            case UNKNOWN:
            default:
                break;
        }

        return dialog;
    }

    private Dialog createContinueDialog(Bundle params) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.dialog_title_new_challenge);
        builder.setMessage(R.string.dialog_message_new_challenge);
        // Back cannot cancel, so the user has to pick one of the two buttons. The fragment's own
        // flag is set too, since the fragment applies it to its dialog.
        builder.setCancelable(false);
        setCancelable(false);

        // The positive button reports a new challenge and the negative one a bypass; AlertDialog
        // buttons close the dialog on their own, so neither listener dismisses it.
        builder.setPositiveButton(R.string.button_label_new_challenge, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (callback != null) {
                    callback.onNewChallengeSelected();
                }
            }
        });

        builder.setNegativeButton(R.string.button_label_continue_series, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (callback != null) {
                    callback.onBypass();
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        return alertDialog;
    }

    private Dialog createIncomingDialog(Bundle params) {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View v = inflater.inflate(R.layout.dialog_challenge_options, null);

        // These layout views are not dialog buttons, so their clicks go to onClick below, which
        // has to dismiss the fragment itself.
        for (int id : buttons) {
            v.findViewById(id).setOnClickListener(this);
        }

        // Only the continue button is a real dialog button here, and it reports a bypass, like the
        // negative button of the continue form.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_challenges_available)
                .setMessage(R.string.message_challenges_available)
                .setView(v)
                .setPositiveButton(R.string.button_label_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onBypass();
                        }
                    }
                })
                .create();

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Returns true for Back key events, which consumes them so Back never reaches the dialog;
        // every other key returns false and keeps its normal handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    return true;
                }

                return false;
            }
        });

        return dialog;
    }

    /**
     * Handles clicks from the views registered in createIncomingDialog: pending means accept and
     * create means a new challenge. Both cases dismiss after the callback, so the callback runs
     * while the dialog is still showing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pending:
                if (callback != null) {
                    callback.onAcceptChallengeSelected();
                }

                dismiss();
                break;
            case R.id.create:
                if (callback != null) {
                    callback.onNewChallengeSelected();
                }

                dismiss();
                break;
            // Any other view id reports a bypass and leaves the dialog open.
            default:
                if (callback != null) {
                    callback.onBypass();
                }
                break;
        }
    }

    public interface Callback {
        void onBypass();
        void onAcceptChallengeSelected();
        void onNewChallengeSelected();
    }
}
