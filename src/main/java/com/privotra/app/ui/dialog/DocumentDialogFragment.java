/*
 * Shows an HTML document from the app's assets in a WebView inside a dialog, with a title and a
 * single done button. The title and the asset path come from the arguments and default to a terms
 * page. The done button reports through Callback.onComplete.
 */
package com.privotra.app.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotra.app.R;

/**
 * {@link android.app.DialogFragment} subclass.
 */
public class DocumentDialogFragment extends DialogFragment {
    private static final String TAG = DocumentDialogFragment.class.getSimpleName();
    /**
     * The argument keys are public but built from the private TAG, so callers can fill a Bundle
     * for newInstance(Bundle) using these constants.
     */
    public static final String TITLE = TAG + ".title";
    public static final String DOCUMENT_PATH = TAG + ".documentPath";

    private static Callback callbackPlaceholder = new Callback() {
        @Override
        public void onComplete() {
            Log.d(TAG, "Finished");
        }
    };

    private String title;
    private String documentPath;

    /**
     * Assigned again each time onCreateDialog inflates the layout.
     */
    private WebView webview;

    private Callback callback = callbackPlaceholder;

    public static DocumentDialogFragment newInstance(String title, String documentPath) {
        Log.d(TAG, "Creating instance");

        DocumentDialogFragment fragment = new DocumentDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(DOCUMENT_PATH, documentPath);

        fragment.setArguments(args);

        return fragment;
    }

    public static DocumentDialogFragment newInstance(Bundle args) {
        Log.d(TAG, "Creating instance");

        DocumentDialogFragment fragment = new DocumentDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public DocumentDialogFragment() {
    }

    public DocumentDialogFragment setCallback(Callback callback) {
        this.callback = callback;

        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        title = getArguments().getString(TITLE, "Terms & Conditions");
        // The path is relative to the assets folder; the default name is used when the key is
        // missing or null.
        documentPath = getArguments().getString(DOCUMENT_PATH, "TermsAndConditions.html");

        View view = View.inflate(getActivity(), R.layout.dialog_document, null);

        webview = (WebView) view.findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        // UTF-8 is used to decode pages that do not declare their own encoding.
        webview.getSettings().setDefaultTextEncodingName("utf-8");

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        webview.loadUrl("file:///android_asset/" + documentPath);

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(view)
                .setPositiveButton(R.string.button_label_done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The done button is the only way this dialog reports back, and the button
                        // closes the dialog on its own after this runs.
                        callback.onComplete();
                    }
                })
                .create();
    }

    public interface Callback {
        void onComplete();
    }
}
