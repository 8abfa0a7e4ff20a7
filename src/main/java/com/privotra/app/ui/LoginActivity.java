/*
 * Signs a user in with email and password, then loads the signed-in bowler before opening
 * HomeActivity. onLoginClick checks the fields and sends the credentials, with the push
 * registration id, through guestServices. On success the session is saved and signinSuccess
 * fetches the bowler record. Only that second reply closes the progress dialog, saves the bowler
 * and finishes the activity with RESULT_OK. Failed logins are counted in failureCount, and the
 * third one offers a password reset, which leads to resetPassword through
 * showAlertMessageWithCancel, as the forgot-password button also does. A failure whose error text
 * contains 426 asks the user to update from Google Play instead.
 */
package com.privotra.app.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.privotra.app.R;
import com.privotra.app.RolltechApplication;
import com.privotra.app.constants.Analytics;
import com.privotra.app.core.models.AuthResponse;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.models.PasswordResetResponse;
import com.privotra.app.core.services.BowlerServices;
import com.privotra.app.core.services.GooglePlayServices;
import com.privotra.app.core.services.GuestServices;
import com.privotra.app.util.Callback;
import com.privotra.app.util.RolltechAnalytics;
import com.privotra.app.util.Strings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends BaseActivity {

    // UI references.
    private AutoCompleteTextView emailEditText;
    private EditText passwordEditText;

    /**
     * Created at the end of onCreate and shared by login and password reset. onLoginClick and
     * resetPassword use it without a null check, so they must run after onCreate.
     */
    private GuestServices guestServices;

    /**
     * Counts failed logins since the last reset prompt and goes back to 0 after reaching 3, so
     * failures 3 and 6 offer a reset and the others show the invalid-credentials message. Failures
     * with 426 in their error text are not counted.
     */
    private Integer failureCount = 0;

    private static final String LOGTAG = "Login Activity";
    /**
     * When true, onStart starts a login at once, and onLoginClick fills an invalid email or an
     * empty password with fixed values before checking them.
     */
    private static final Boolean isDebug = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // These ids choose the title and message of the progress dialog during sign-in, and they
        // are set before any request can open it.
        setProgressTitleId(R.string.progress_title_signin);
        setProgressMessageId(R.string.progress_message_signin);

        // Keeps the display on while this screen is visible, so it does not sleep during a pending
        // sign-in.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Set up the login form.
        setEmailEditText((AutoCompleteTextView) findViewById(R.id.login_email));
        // setPasswordEditText also attaches the keyboard Done action, so it needs a non-null view.
        // The email view must be set before setupEmailSuggestions below reads it.
        setPasswordEditText((EditText) findViewById(R.id.login_password));

        // Set editbox styles
        getEmailEditText().getBackground().setColorFilter(Color.argb(150, 255, 255, 255), PorterDuff.Mode.SRC_ATOP);
        // SRC_ATOP draws the colour only over the background's existing pixels. This tints both
        // field backgrounds white at alpha 150 of 255 and keeps their shape.
        getPasswordEditText().getBackground().setColorFilter(Color.argb(150, 255, 255, 255), PorterDuff.Mode.SRC_ATOP);

        setupEmailSuggestions();
        guestServices = new GuestServices();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onLoginClick ignores its view argument, so null is acceptable. onStart runs after
        // onCreate, so guestServices already exists.
        if (LoginActivity.isDebug)
            onLoginClick(null);

    }

    /**
     * On Forgot Password button click
     */
    public void onForgotPasswordClick(View view) {
        RolltechAnalytics.trackEvent(this, Analytics.Event.LOGIN_FORGOT);

        String email = getEmailEditText().getText().toString();

        if (!isEmailValid(email)) {
            showAlertMessage(getString(R.string.error_invalid_email));
        } else {
            // Pressing Okay in this dialog calls resetPassword. An invalid address never reaches
            // this dialog because of the check above.
            showAlertMessageWithCancel("Send a password reset to " + email + "?");
        }
    }

    /**
     * On Login button click
     */
    public void onLoginClick(View view) {
        // Hide the keyboard
        hideKeyboard();

        // Store values at the time of the attempt.
        String email = getEmailEditText().getText().toString();
        String password = getPasswordEditText().getText().toString();

        if (LoginActivity.isDebug)
        {
            if (!isEmailValid(email))
            {
                email = "tester@mail.example";
                getEmailEditText().setText(email);
            }

            if (Strings.isEmpty(password))
            {
                password = "PASSWORD_PLACEHOLDER";
                getPasswordEditText().setText(password);
            }
        }

        // These checks run after the debug fill-in, so in debug mode the fixed values are the ones
        // checked and sent.
        if (!isEmailValid(email))
        {
            showAlertMessage(getString(R.string.error_invalid_email));
            return;
        }

        if (Strings.isEmpty(password)) {
            showAlertMessage(getString(R.string.error_invalid_password));
            return;
        }

        // On success the progress dialog opened below stays up. It is closed either by the failure
        // branch here or by the bowler request in signinSuccess.
        Callback<AuthResponse> callback = new Callback<AuthResponse>() {


            @Override
            public void success(AuthResponse authObj, Response response) {
                // The current session should not be logged in
                if (!RolltechApplication.getSessionManager().isLoggedIn())
                    RolltechApplication.getSessionManager().saveSession(authObj.getBowler().getEmail(), authObj.getSessionId(), authObj.getExpirationDate());
                // A session is stored only when none exists yet, so an existing one is kept.
                // signinSuccess runs either way with the user id from the response.
                LoginActivity.this.signinSuccess(authObj.getBowler().getUserId());
            }

            @Override
            public void failure(RetrofitError error, Response response, String errMsg)  {
                showProgressDialog(false);
                // An error whose text contains 426 goes to the update prompt instead of counting
                // as a failed login. Example: the first two rejections show the
                // invalid-credentials message followed by the version name, a hyphen and the
                // version code. The third sets failureCount back to 0 and offers a reset.
                if (!error.toString().contains("426")) {
                    // handle login failure
                    failureCount++;
                    RolltechAnalytics.trackEvent(getBaseContext(), Analytics.Event.LOGIN_FAILED);
                    if (failureCount >= 3) {
                        failureCount = 0;
                        showAlertMessageWithCancel("Multiple Failed Attempts. You've had 3 failed login attempts, would you like a password reset?");
                    } else {
                        LoginActivity.this.showAlertMessage("Invalid Credentials.\nWe could not find a user with that email and password. " + RolltechApplication.getVersionName() + "-" + RolltechApplication.getVersionCode());
                    }
                } else {
                    LoginActivity.this.showAlertMessageWithAction("New Version Available: Please go to Google Play and download the latest version.",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                                    try {
                                        // The market: URI opens the store app. If no activity
                                        // handles it, ActivityNotFoundException sends the user to
                                        // the same listing on the web.
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }
                                }
                            });
                }
            }
        };

        // The dialog is shown before the login request. Each path that ends the flow calls
        // showProgressDialog(false) once: login failure, bowler success or bowler failure.
        showProgressDialog(true);
        RolltechAnalytics.trackEvent(this, Analytics.Event.LOGIN_START);
        // The push registration id goes with the credentials, so the server gets it as part of the
        // login.
        String pushToken = GooglePlayServices.getPushRegistrationId(this);
        guestServices.login(email, password, pushToken, callback);
    }

    /**
     * Runs after a successful login, once the session step is done. It makes the second request,
     * for the bowler record, while the progress dialog is still shown.
     */
    private void signinSuccess(int bowlerId) {
        RolltechAnalytics.trackEvent(this, Analytics.Event.LOGIN_COMPLETE);

        Callback<List<Bowler>> bowlerCallback = new Callback<List<Bowler>>() {
            @Override
            public void success(List<Bowler> bowlerObj, Response response) {
                showProgressDialog(false);
                // Only the first bowler in the reply is used. get(0) throws on an empty list.
                Bowler bowler = bowlerObj.get(0);
                RolltechApplication.getSessionManager().saveBowler(bowler);

                Intent myIntent = new Intent(getApplicationContext(), HomeActivity.class);
                // Besides being saved in the session manager, the bowler is passed to HomeActivity
                // as an extra under BOWLER_KEY.
                myIntent.putExtra("BOWLER_KEY", bowler);
                startActivity(myIntent);
                //Make sure we leave a result
                LoginActivity.this.setResult(RESULT_OK);
                // Finishing removes the login screen, so Back from HomeActivity does not return
                // here. The RESULT_OK above goes to an activity that started this one for a
                // result.
                LoginActivity.this.finish();
            }

            @Override
            public void failure(RetrofitError error, Response response, String errMsg) {
                showProgressDialog(false);
                // The service's error text is shown as it is. The session saved after login is not
                // removed here.
                LoginActivity.this.showAlertMessage(errMsg);
            }
        };

        BowlerServices bowlerServices = new BowlerServices();
        bowlerServices.getBowlerV1(bowlerId, bowlerCallback);

    }

    /**
     * Is Email Valid
     */
    public boolean isEmailValid(String emailString) {
            // An empty string fails before the format check in Strings.isValidEmail is reached.
            return Strings.isEmpty(emailString) ? false : Strings.isValidEmail(emailString);
    }

    /**
     * Show alert message
     */
    public void showAlertMessage(String alertMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(alertMessage);
        // The dialog cannot be cancelled, so the user must press Okay, and that button only closes
        // it.
        builder.setCancelable(false);

        builder.setNegativeButton("Okay", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                // Do nothing
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Show alert message with cancel button
     */
    public void showAlertMessageWithCancel(String alertMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(alertMessage);
        builder.setCancelable(true);

        // Okay always starts a password reset, so this dialog only suits questions about whether
        // to send one.
        builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
               resetPassword();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                // Do nothing
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Show alert message with custom action
     */
    public void showAlertMessageWithAction(String alertMessage, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(alertMessage);
        builder.setCancelable(true);

        // The caller's listener runs when Okay is pressed, and the dialog then closes as
        // AlertDialog buttons do.
        builder.setPositiveButton("Okay", listener);

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                // Do nothing
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Reset Password (via Guest Service)
     */
    public void resetPassword() {
        RolltechAnalytics.trackEvent(this, Analytics.Event.LOGIN_RESET);

        Callback<PasswordResetResponse> callback = new Callback<PasswordResetResponse>() {

            @Override
            public void success(PasswordResetResponse passwordResetResponseObj, Response response) {
                LoginActivity.this.showAlertMessage("Please check your email to reset your password.");
            }

            @Override
            public void failure(RetrofitError error, Response response, String errMsg)  {
                showProgressDialog(false);
                LoginActivity.this.showAlertMessage("We could not reset your password. Please contact support@mail.example.");
            }
        };

        // The address is read from the field when the reset runs, not passed in by the caller, and
        // it is not checked again here.
        String email = getEmailEditText().getText().toString();
        guestServices.resetPassword(email, callback);
    }

    private void hideKeyboard() {
        // getCurrentFocus returns null when no view has focus. There is then no window token to
        // use and no keyboard to hide.
        if (this.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void setupEmailSuggestions() {
        Account[] accounts = AccountManager.get(this).getAccounts();
        // A set drops duplicate account names, so an address held by several accounts appears
        // once. Suggestion order follows HashSet iteration and is not sorted.
        Set<String> emailSet = new HashSet<String>();
        for (Account account : accounts) {
            // Account names that are not valid email addresses are left out of the suggestions.
            if (Strings.isValidEmail(account.name)) {
                emailSet.add(account.name);
            }
        }
        getEmailEditText().setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, new ArrayList<String>(emailSet)));
    }

    public AutoCompleteTextView getEmailEditText() {
        return emailEditText;
    }

    public void setEmailEditText(AutoCompleteTextView emailEditText) {
        this.emailEditText = emailEditText;

    }

    public EditText getPasswordEditText() {
        return passwordEditText;
    }

    public void setPasswordEditText(EditText passwordEditText) {
        this.passwordEditText = passwordEditText;
        // Pressing Done on the keyboard submits the form just like the login button. Other actions
        // return false, so their default handling still applies.
        this.passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    onLoginClick(textView);
                    return true;
                }
                return false;
            }
        });
    }
}
