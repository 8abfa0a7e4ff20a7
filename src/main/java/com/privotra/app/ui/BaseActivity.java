/*
 * Base for the app's activities: it initializes the shared image loader on creation and offers a
 * reference-counted progress dialog plus two kinds of error dialog. Each showProgressDialog(true)
 * must later be matched by a showProgressDialog(false). The dialog appears on the first call and
 * goes away only when the count falls back to zero. The title and message resource ids are read
 * when the dialog is built, so the setters take effect on the next dialog.
 */
package com.privotra.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.privotra.app.R;
import com.privotra.app.RolltechApplication;

public abstract class BaseActivity extends Activity {
    private static final String TAG = BaseActivity.class.getSimpleName();
    protected ProgressDialog progressDialog;
    protected AlertDialog errorDialog;
    /**
     * Number of outstanding show requests; the dialog is dismissed once it drops to zero or below.
     */
    protected int progressDialogCallCount = 0;
    protected int progressTitleId = R.string.progress_title_updating;
    protected int progressMessageId = R.string.progress_message_generic_wait;


    /**
     * Sets up the image loader for every subclass.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageLoader.getInstance().init(RolltechApplication.getUILConfig(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a dialog that is still showing so it does not outlive the activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    /**
     * Show or hide a progress dialog. This will only show one progress dialog at a time and handles multiple calls.
     */
    public void showProgressDialog(boolean show) {
        // The count changes even while the activity is finishing. Example: two requests call
        // show(true), giving a count of 2 with one dialog; the first show(false) leaves 1 and the
        // dialog stays; the second brings the count to 0 and dismisses it.
        progressDialogCallCount = show ? (progressDialogCallCount + 1) : (progressDialogCallCount - 1);
        if (!isFinishing()) {
            if (progressDialog == null && show) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setTitle(getProgressTitle());
                progressDialog.setMessage(getProgressMessage());
                progressDialog.setIndeterminate(true);
                progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(this, R.anim.progress_dialog_animation));
                progressDialog.show();
            } else if (progressDialog != null && progressDialog.isShowing() && progressDialogCallCount <= 0) {
                progressDialog.dismiss();
                // Cleared so the next show(true) builds a new dialog with the current title and
                // message.
                progressDialog = null;
            }
        }
    }

    /**
     * Show a generic error dialog
     */
    public void showErrorMessage(String alertMessage) {
        if (!isFinishing()) {
            // While one error dialog is on screen, further messages are dropped.
            if (errorDialog == null || (!errorDialog.isShowing())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(alertMessage);
                // Not cancelable, so only the Ok button closes it; its null listener just
                // dismisses the dialog.
                builder.setCancelable(false);
                builder.setPositiveButton("Ok", null);
                errorDialog = builder.create();
                errorDialog.show();
            }
        }
    }

    /**
     * Show an error dialog and close out the activity
     */
    public void showErrorClose(String alertMessage) {
        // Unlike showErrorMessage, this does not check for a dialog already showing and replaces
        // the stored reference.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(alertMessage);
            builder.setCancelable(false);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            errorDialog = builder.create();
            errorDialog.show();
        }

    }

    public String getProgressTitle() {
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
        // Sets the counter directly, without showing or dismissing anything.
        this.progressDialogCallCount = progressDialogCallCount;
    }
}
