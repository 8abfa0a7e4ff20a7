/*
 * Runs a blocking dialog that collects an email, first and last name and a new password, then
 * drives a chain of server calls that rewrite the account of the bowler given through setBowler.
 * On OK, valid input starts getBowler. Its success derives the old password stem with
 * getMilliString and stores the bowler; then onDetailsSuccess changes name and email,
 * onEmailSuccess changes the password, onPasswordSuccess logs in with the new credentials, and
 * onSigninSuccess loads and saves the bowler, dismisses the dialog and calls onAccountCorrected.
 * Each step runs only from the previous step's success callback, and all steps share one progress
 * dialog and the bowler and signupMillis fields. Fetch, login and load failures show an error and
 * call onBypass, while email and password failures show a support dialog whose buttons bypass or
 * open a mail chooser.
 */
package com.privotra.app.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.privotra.app.R;
import com.privotra.app.RolltechApplication;
import com.privotra.app.constants.Api;
import com.privotra.app.core.models.AuthResponse;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.services.BowlerServices;
import com.privotra.app.core.services.GuestServices;
import com.privotra.app.core.session.SessionManager;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Process to alert the user that their account requires a correction.
 * 1. Detect user account requires a correction
 *   1.1 Supply details needed to correct account. A user object empty of details except
 *       userid is fine
 * 2. Pop-up shows message and correction form and waits.
 * 3. User supplies information and starts validation
 * 4. We get complete bowler object and make necessary updates
 * 5. We return user to function that alerted us
 */
public class AccountCorrectionFragment extends DialogFragment {

    public static final String TAG = AccountCorrectionFragment.class.getSimpleName();

    public static boolean testAccountRequiresCorrection(Resources res, String email) {
        // True only when the whole email matches the pattern resource and the part before the
        // first @ is not in the exempt list. An email without @ is compared whole against that
        // list.
        final String REGEX = res.getString(R.string.account_correction_email_test_pattern);
        String[] fields = email.split("@");
        String[] members = res.getStringArray(R.array.account_creation_test_emails);

        return Pattern.matches(REGEX, email) && !Arrays.asList(members).contains(fields[0]);
    }

    /**
     * Extract the old server password
     */
    public static String getMilliString(Resources res, String email, String username) {
        // The username pattern is tried first, then the email pattern. The result drops the first
        // character of the username, or of the email's part before @; if neither matches, the
        // result is null. Example: a matching username q42 gives 42.
        final String EMAIL_REGEX = res.getString(R.string.account_correction_email_test_pattern);
        final String USERNAME_REGEX = res.getString(R.string.account_correction_username_test_pattern);
        String[] fields = email.split("@");
        if (Pattern.matches(USERNAME_REGEX, username)) {
            return username.substring(1);
        }
        else if (Pattern.matches(EMAIL_REGEX, email)) {
            return fields[0].substring(1);
        }
        else {
            return null;
        }
    }

    /**
     * onBypass is called when a step fails or the user leaves through the support dialog;
     * onAccountCorrected is called only after the whole chain succeeds.
     */
    public interface Callback {
        void onBypass();
        void onAccountCorrected();
    }

    private static Callback callbackPlaceholder = new Callback() {
        @Override
        public void onBypass() {
            Log.d(TAG, "Bypassed");
        }

        @Override
        public void onAccountCorrected() {
            Log.d(TAG, "Email and password entered");
        }
    };

    /**
     * Assigned in onCreateDialog; every later step reads them, so the dialog must be built before
     * any of them runs.
     */
    private EditText inputEmail;
    private EditText inputFirstName;
    private EditText inputLastName;
    private EditText inputPassword;

    /**
     * Used by the email and password steps; the fetch and final load create their own instances.
     */
    private BowlerServices bowlerServices = new BowlerServices();

    private Callback callback = callbackPlaceholder;

    /**
     * At most one progress dialog is held; each step reuses it and replaces its text.
     */
    private ProgressDialog progressDialog;

    /**
     * Must be set with setBowler before OK is pressed, since the click handler reads its user id.
     * The getBowler success handler then replaces it with the fetched bowler.
     */
    private Bowler bowler;
    /**
     * Old password stem from getMilliString, set in the getBowler success handler and read in
     * onEmailSuccess.
     */
    private String signupMillis;

    /**
     * Factory
     */
    public static AccountCorrectionFragment newInstance(Bundle args) {
        // The arguments are only attached; the bowler and callback come through the setters, not
        // the Bundle.
        Log.d(TAG, "Creating instance");
        AccountCorrectionFragment fragment = new AccountCorrectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Constructor
     */
    public AccountCorrectionFragment() {
        // Required empty public constructor
    }

    /**
     * Setters
     */
    public AccountCorrectionFragment setCallback(Callback callback) {
        // Setters return this so they can be chained after newInstance.
        this.callback = callback;
        return this;
    }

    public AccountCorrectionFragment setBowler(Bowler bowler) {
        this.bowler = bowler;
        return this;
    }

    /**
     * Builds a non-cancelable dialog whose OK button validates the input and starts the correction
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null root because the AlertDialog hosts the view.
        View dialogView = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_account_correction, null);

        inputEmail = (EditText) dialogView.findViewById(R.id.email);
        inputFirstName = (EditText) dialogView.findViewById(R.id.firstname);
        inputLastName = (EditText) dialogView.findViewById(R.id.lastname);
        inputPassword = (EditText) dialogView.findViewById(R.id.password);

        // A null listener is passed for the positive button; the real listener is attached in
        // onShow so that a failed validation can leave the dialog open.
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.account_correction_title)
                .setMessage(R.string.account_correction_message)
                .setView(dialogView)
                .setPositiveButton(R.string.button_label_ok, null)
                .create();
        // Together with the key listener below, this blocks every way of closing the dialog except
        // the flow itself.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes every back-key event; other keys pass through unhandled.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The positive button exists only once the dialog is shown, so its listener is
                // replaced here rather than at build time.
                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d(TAG, "Email: " + inputEmail.getText());
                        // On invalid input an error dialog is already showing, and the form stays
                        // open for another try.
                        if (!inputsValid()) {
                            return;
                        }

                        showProgressDialog("Updating", "Synchronizing account...");
                        com.privotra.app.util.Callback<Bowler> userCallback = new com.privotra.app.util.Callback<Bowler>() {
                            public void success(Bowler bowler, Response response) {
                                Log.d(TAG, "Completed: " + bowler.getUserName());
                                // Derived from the fetched bowler's stored email and username, not
                                // from the values typed into the form.
                                signupMillis = getMilliString(getResources(), bowler.getEmail(), bowler.getUserName());
                                Log.d(TAG, "Old password resolved: " + (signupMillis != null));

                                SessionManager sm = new SessionManager(getActivity());
                                sm.saveBowler(bowler);
                                // Replacing the field lets the following steps use the fetched
                                // data, such as the bio sent with the email change.
                                AccountCorrectionFragment.this.bowler = bowler;
                                onDetailsSuccess();
                            }

                            @Override
                            public void failure(RetrofitError error, Response response, String responseBody) {
                                Log.d(TAG, "Failed");
                                // Shows the HTTP reason phrase when a response exists, otherwise
                                // the raw response body.
                                ErrorMessageFragment.newInstance("Error", error.getResponse() != null ? error.getResponse().getReason() : responseBody)
                                        .show(getFragmentManager(), TAG);
                                hideProgressDialog();
                                callback.onBypass();
                            }
                        };

                        // A local instance that shadows the field of the same name.
                        BowlerServices bowlerServices = new BowlerServices();
                        bowlerServices.getBowler(AccountCorrectionFragment.this.bowler.getUserId(), userCallback);
                    }
                });
            }
        });

        return alertDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Validation method.
     */
    private boolean inputsValid() {
        // Checks run in a fixed order and only the first failing field is reported. Email needs at
        // least 5 characters; password, first name and last name need at least 3. Example: the
        // 4-character email a@b. fails the email check.
        boolean valid = false;
        if (inputEmail.getText().length() < 5) {
            ErrorMessageFragment.newInstance("Error", "Invalid email")
                    .show(getFragmentManager(), TAG);
        }
        else if (inputPassword.getText().length() < 3) {
            ErrorMessageFragment.newInstance("Error", "Invalid password")
                    .show(getFragmentManager(), TAG);
        }
        else if (inputFirstName.getText().length() < 3) {
            ErrorMessageFragment.newInstance("Error", "Invalid first name")
                    .show(getFragmentManager(), TAG);
        }
        else if (inputLastName.getText().length() < 3) {
            ErrorMessageFragment.newInstance("Error", "Invalid last name")
                    .show(getFragmentManager(), TAG);
        }
        else {
            valid = true;
        }
        return valid;
    }

    /**
     * Support error dialog actions: bypass the correction or mail support
     */
    private SupportErrorMessageFragment.Callback supportCallback
            = new SupportErrorMessageFragment.Callback() {
        @Override
        public void onComplete() {
            callback.onBypass();
        }

        @Override
        public void onContact() {
            Intent generateDeviceReport = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type makes the chooser offer mail apps.
            generateDeviceReport.setType("message/rfc822");
            // Needed when the activity is started from a context that is not an activity.
            generateDeviceReport.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            generateDeviceReport.putExtra(Intent.EXTRA_EMAIL, new String[] {
                    "support@company.example"
            });
            generateDeviceReport.putExtra(Intent.EXTRA_SUBJECT, "Android Account Error");
            // The body holds the bowler id, the email stored on the server and the email the user
            // typed.
            generateDeviceReport.putExtra(Intent.EXTRA_TEXT,
                    String.format("Bowler ID: %d\nBowler Email: %s\nNew Email: %s",
                            bowler.getUserId(), bowler.getEmail(), inputEmail.getText().toString()));
            startActivity(Intent.createChooser(generateDeviceReport, null));
        }
    };

    /**
     * Bowler details loaded, so update the name and email
     */
    public void onDetailsSuccess() {
        // Updates the text of the progress dialog that is already showing instead of opening a new
        // one.
        showProgressDialog("Updating", "Synchronizing email...");
        com.privotra.app.util.Callback<Api.GenericResponse> emailCallback = new com.privotra.app.util.Callback<Api.GenericResponse>() {
            public void success(Api.GenericResponse changeEmailResponse, Response response) {
                Log.d(TAG, "Email updated");
                onEmailSuccess();
            }

            @Override
            public void failure(RetrofitError error, Response response, String responseBody) {
                Log.d(TAG, "Failed");

                // No onBypass here; it arrives through supportCallback when the user completes the
                // support dialog.
                SupportErrorMessageFragment.newInstance("Error", R.string.account_correction_error_email)
                        .setCallback(supportCallback)
                        .show(getFragmentManager(), TAG);

                hideProgressDialog();
            }
        };

        // The request keeps the bowler's current bio and takes names and email from the form. The
        // call is made only when bowler is set.
        if (null != bowler) {
            Bowler.ChangeEmailRequest changeEmailRequest = new Bowler.ChangeEmailRequest(
                    inputFirstName.getText().toString(),
                    inputLastName.getText().toString(),
                    bowler.getBio(),
                    inputEmail.getText().toString()
            );
            bowlerServices.changeEmail(bowler.getUserId(), changeEmailRequest, emailCallback);
        }
    }

    /**
     * With email updated complete the "process" by resetting their password
     */
    public void onEmailSuccess() {
        Log.d(TAG, "Email: " + inputEmail.getText());
        showProgressDialog("Updating", "Synchronizing password...");
        // The old password is "p" followed by the stem from getMilliString; a stem of 123 gives
        // p123.
        final String oldPass = "p" + signupMillis;
        com.privotra.app.util.Callback<Api.GenericResponse> passwordCallback = new com.privotra.app.util.Callback<Api.GenericResponse>() {
            public void success(Api.GenericResponse changeEmailResponse, Response response) {
                Log.d(TAG, "Password updated");
                onPasswordSuccess();
            }

            @Override
            public void failure(RetrofitError error, Response response, String responseBody) {
                Log.d(TAG, "Failed");

                SupportErrorMessageFragment.newInstance("Error", R.string.account_correction_error_password)
                        .setCallback(supportCallback)
                        .show(getFragmentManager(), TAG);

                hideProgressDialog();
            }
        };

        if (null != bowler) {
            // Changes the password from the derived old value to the one typed into the form.
            Bowler.ChangePasswordRequest changePasswordRequest = new Bowler.ChangePasswordRequest(
                    oldPass,
                    inputPassword.getText().toString()
            );
            bowlerServices.changePassword(bowler.getUserId(), changePasswordRequest, passwordCallback);
        }
    }

    /**
     * Now auth with the new credentials now that we updated all the details we need
     */
    public void onPasswordSuccess() {
        Log.d(TAG, "Password updated");
        showProgressDialog("Authorizing", "Reinitializing session...");
        com.privotra.app.util.Callback<AuthResponse> authCallback = new com.privotra.app.util.Callback<AuthResponse>() {
            public void success(AuthResponse authObj, Response response) {
                // A session is saved only if none exists yet. Either way the bowler id from the
                // auth response drives the final load.
                if (!RolltechApplication.getSessionManager().isLoggedIn()) {
                    RolltechApplication.getSessionManager().saveSession(
                            authObj.getBowler().getEmail(),
                            authObj.getSessionId(),
                            authObj.getExpirationDate());
                }
                onSigninSuccess(authObj.getBowler().getUserId());
            }

            @Override
            public void failure(RetrofitError error, Response response, String responseBody) {
                Log.d(TAG, "Failed");
                ErrorMessageFragment.newInstance("Error", error.getResponse() != null ? error.getResponse().getReason() : responseBody)
                        .show(getFragmentManager(), TAG);
                hideProgressDialog();
                callback.onBypass();
            }
        };

        // The device id constant is passed as the push token for the login call.
        String pushToken = Api.API_DEVICE_ID;
        GuestServices guestServices = new GuestServices();

        // Logs in with the email and password the earlier steps just wrote to the server.
        guestServices.login(
                inputEmail.getText().toString(),
                inputPassword.getText().toString(),
                pushToken,
                authCallback);
    }

    /**
     * We were able to sign in but we still have no current user so lets go get it
     */
    private void onSigninSuccess(int bowlerId) {
        showProgressDialog("Authorizing", "Loading...");
        com.privotra.app.util.Callback<List<Bowler>> bowlerCallback = new com.privotra.app.util.Callback<List<Bowler>>() {
            public void success(List<Bowler> list, Response response) {
                // Takes the first bowler in the returned list and saves it both to the application
                // session manager and to a manager created for this activity.
                Bowler bowler = list.get(0);
                RolltechApplication.getSessionManager().saveBowler(bowler);

                //todo: this isn't very DRY
                SessionManager sm = new SessionManager(getActivity());
                sm.saveBowler(bowler);
                hideProgressDialog();

                // The dialog is dismissed before the caller is told that the correction finished.
                AccountCorrectionFragment.this.dismiss();
                callback.onAccountCorrected();
            }

            @Override
            public void failure(RetrofitError error, Response response, String responseBody) {
                Log.d(TAG, "Failed");
                ErrorMessageFragment.newInstance("Error", error.getResponse() != null ? error.getResponse().getReason() : responseBody)
                        .show(getFragmentManager(), TAG);
                hideProgressDialog();
                callback.onBypass();
            }
        };
        BowlerServices bowlerServices = new BowlerServices();
        bowlerServices.getBowlerV1(bowlerId, bowlerCallback);
    }

    /**
     * Internal progress dialog instead of using the activity one
     */
    private void showProgressDialog(String title, String message) {
        // While a progress dialog is visible, only its title and message change, so stepping
        // through the chain never stacks dialogs. Otherwise a new indeterminate one is shown.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
        }
        else {
            progressDialog = ProgressDialog.show(getActivity(), title, message, true);
        }
    }

    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Cleared so that the next showProgressDialog creates a fresh dialog.
            progressDialog = null;
        }
    }

}
