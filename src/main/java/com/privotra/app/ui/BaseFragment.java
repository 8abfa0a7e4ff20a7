/*
 * Fragment counterpart of the base activity: it has the same reference-counted progress dialog and
 * single error dialog, built on the host activity. Both are skipped when the fragment is detached
 * or the host is finishing. readError turns a Retrofit error's response body into one string for
 * display or logging. Callers pair each showProgressDialog(true) with a later
 * showProgressDialog(false).
 */
package com.privotra.app.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.support.v4.content.ContextCompat;

import com.privotra.app.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import retrofit.RetrofitError;

public abstract class BaseFragment extends Fragment {
    private static final String TAG = BaseFragment.class.getSimpleName();
    private ProgressDialog progressDialog = null;
    private AlertDialog errorDialog = null;
    protected int progressDialogCallCount = 0;
    protected int progressTitleId = R.string.progress_title_updating;
    protected int progressMessageId = R.string.progress_message_generic_wait;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a dialog that is still showing so it does not outlive the fragment.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }

    }

    public void showProgressDialog(boolean show) {
        // Counted before the attach check, so calls made while detached still move the count. For
        // example, show(true), show(true), show(false) leaves 1 and the dialog stays up.
        progressDialogCallCount = show ? (progressDialogCallCount + 1) : (progressDialogCallCount - 1);
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (progressDialog == null && show) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle(getProgressTitle());
                progressDialog.setMessage(getProgressMessage());
                progressDialog.setIndeterminate(true);
                progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(getActivity(), R.anim.progress_dialog_animation));
                progressDialog.show();
            } else if (progressDialog != null && progressDialog.isShowing() && progressDialogCallCount <= 0) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    public void showErrorMessage(String alertMessage) {
        // verify that the activity is still attached and that we are not finishing up.
        if (getActivity() != null && !getActivity().isFinishing()) {
            // also verify that the dialog is not already showing
            if (errorDialog == null || (!errorDialog.isShowing())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(alertMessage);
                // Not cancelable, so only Ok closes it; the null listener just dismisses the
                // dialog.
                builder.setCancelable(false);
                builder.setPositiveButton("Ok", null);
                errorDialog = builder.create();
                errorDialog.show();
            }

        }
    }

    /**
     * Needs an error that carries a response with a body. Lines are joined without separators, so
     * a body of "{", then "\"a\":1", then "}" becomes {"a":1}.
     */
    public String readError(RetrofitError cause) {
        StringBuilder bodyBuilder = new StringBuilder();
        try {
            BufferedReader bodyReader = new BufferedReader(new InputStreamReader(cause.getResponse().getBody().in()));
            try {
                String bodyLine;
                while ((bodyLine = bodyReader.readLine()) != null) {
                    bodyBuilder.append(bodyLine);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                bodyReader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bodyBuilder.toString();
    }

    public String getProgressTitle() {
        // Fragment.getString needs the fragment attached; showProgressDialog checks that before
        // building the dialog.
        return getString(getProgressTitleId());
    }

    public String getProgressMessage() {
        return getString(getProgressMessageId());
    }

    public int getProgressTitleId() {
        return progressTitleId;
    }

    public void setProgressTitleId(int progressTitleId) {
        this.progressTitleId = progressTitleId;
    }

    public int getProgressMessageId() {
        return progressMessageId;
    }

    public void setProgressMessageId(int progressMessageId) {
        this.progressMessageId = progressMessageId;
    }

    public int getProgressDialogCallCount() {
        return progressDialogCallCount;
    }

    public void setProgressDialogCallCount(int progressDialogCallCount) {
        this.progressDialogCallCount = progressDialogCallCount;
    }

}
