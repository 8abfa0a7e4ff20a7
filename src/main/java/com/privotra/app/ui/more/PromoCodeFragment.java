/*
 * Shows a dialog with one text field for a promo code. Submit passes the typed text to the
 * callback. Cancel only logs. The callback comes from setCallback, and without one a placeholder
 * that only logs receives the code.
 */
package com.privotra.app.ui.more;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.privotra.app.R;

public class PromoCodeFragment extends DialogFragment {
    public static final String TAG = PromoCodeFragment.class.getSimpleName();

    public interface Callback {
        public void onPromoCodeEntered(String promoCode);
    }

    private static Callback callbackPlaceholder = new Callback() {
        @Override public void onPromoCodeEntered(String promoCode) {
            Log.d(TAG, "Code entered");
        }
    };
    private Callback callback = callbackPlaceholder;
    private EditText inputPromo;

    /**
     * The arguments are attached to the fragment but never read in this class.
     */
    public static PromoCodeFragment newInstance(Bundle args) {
        Log.d(TAG, "Creating instance");
        PromoCodeFragment fragment = new PromoCodeFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns this so it can be chained, as in newInstance(args).setCallback(listener).
     */
    public PromoCodeFragment setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent, because setView below places the view inside the dialog.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_more_promo, null);

        inputPromo = (EditText) v.findViewById(R.id.input_promo_code);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.more_promo_code_title)
                .setMessage(R.string.more_promo_code_message)
                .setView(v)
                .setPositiveButton(R.string.more_promo_code_button_label_submit,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Log.d(TAG, "Promo code" + inputPromo.getText());
                                // The text is passed as typed, without trimming, and may be an
                                // empty string.
                                callback.onPromoCodeEntered(inputPromo.getText().toString());
                            }
                        }
                )
                .setNegativeButton(R.string.more_promo_code_button_label_cancel,
                        new DialogInterface.OnClickListener() {
                            // Cancelling never calls the callback, so the listener hears only
                            // about submitted codes.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Log.d(TAG, "Cancel");
                            }
                        }
                )
                .create();
    }
}
