/*
 * Creates a guest account and then signs in at once with the same credentials.
 * onSignupButtonClicked is reached from the signup button or the Done key on the last-name field.
 * It checks that all four fields are non-empty, shows a progress dialog and calls
 * GuestServices.createUser; on success, signupSuccessful calls GuestServices.login with the
 * returned email, the typed password and a push registration id. A successful login stores the
 * session and the Bowler in the application's session manager, opens PostSignUpActivity with the
 * Bowler, and finishes with RESULT_OK. Either failure hides the progress dialog and shows the
 * server's error body.
 */
package com.privotra.app.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.privotra.app.R;
import com.privotra.app.RolltechApplication;
import com.privotra.app.constants.Analytics;
import com.privotra.app.core.models.AuthResponse;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.models.CreateUserResponse;
import com.privotra.app.core.services.GooglePlayServices;
import com.privotra.app.core.services.GuestServices;
import com.privotra.app.ui.dialog.DocumentDialogFragment;
import com.privotra.app.util.Callback;
import com.privotra.app.util.RolltechAnalytics;
import com.privotra.app.util.Strings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SignupActivity extends BaseActivity {

    private static final String TAG = SignupActivity.class.getSimpleName();
    private static final Boolean isDebug = false;

    private AutoCompleteTextView emailEditText;
    private EditText passwordEditText;
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private TextView termsTextView;
    private Button signupButton;

    /**
     * One instance, built in onCreate, serves both the create-user call and the login call that
     * follows it.
     */
    private GuestServices guestServices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        setProgressTitleId(R.string.progress_title_signup);
        // Must come after setContentView, because it looks views up by id in the inflated layout;
        // termsTextView, used below, would otherwise be null.
        assignUIElements();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        String termsLabel = getResources().getString(R.string.activity_signup_textview_terms_text);
        // The terms string resource holds HTML; fromHtml turns its anchors into URLSpan objects,
        // which are collected here so each can get its own click handler.
        CharSequence sequence = Html.fromHtml(termsLabel);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);

        // links in the terms text open the matching legal document in a dialog
        int linkColor = Color.parseColor("#fa9537");
        for (final URLSpan span : urls) {
                // The listener compares the clicked url with two fixed paths: "/Privacy" opens the
                // privacy policy and "/Terms" the terms document, each in a DocumentDialogFragment
                // tagged with its TITLE; any other url does nothing.
                Strings.makeLinkClickable(strBuilder, span, linkColor, new Strings.LinkClickListener() {
                    @Override
                    public void onLinkClick(String url) {
                        if (url.equals("/Privacy")) {
                            DocumentDialogFragment.newInstance(getString(R.string.dialog_privacy_title),"PrivacyPolicy.html").show(getFragmentManager(),DocumentDialogFragment.TITLE);
                        }
                        else if (url.equals("/Terms")) {
                            DocumentDialogFragment.newInstance(getString(R.string.dialog_terms_title),"TermsAndConditions.html").show(getFragmentManager(),DocumentDialogFragment.TITLE);
                        }
                    }
                });
        }

        termsTextView.setText(strBuilder);
        // LinkMovementMethod is what lets a TextView pass taps to its spans; without it the links
        // would show but not respond.
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());

        guestServices = new GuestServices();
        if (isDebug) {
            String millis = String.valueOf(System.currentTimeMillis());
            passwordEditText.setText("p" + millis);
            firstNameEditText.setText("Test");
            lastNameEditText.setText("User");
            emailEditText.setText("e" + millis + "@signup-test.example");
        }
    }

    /**
     * The View parameter is not read; the Done action in assignUIElements calls this with the
     * last-name field as the view.
     */
    public void onSignupButtonClicked(View view) {
        // The keyboard is closed before either branch, so it goes away whether validation passes
        // or fails.
        hideKeyboard();
        // fieldsAreFilled checks only length, so a field holding nothing but spaces counts as
        // filled.
        if (!fieldsAreFilled()) {
            showErrorMessage("All fields are required except for the promo code.");
        } else {
            showProgressDialog(true);
            Callback<CreateUserResponse> callback = new Callback<CreateUserResponse>() {
                @Override
                public void success(CreateUserResponse createObj, Response response) {
                    // Login uses the email echoed back in the create response, not the text field,
                    // together with the password still typed in the field; the progress dialog
                    // stays up until login finishes.
                    signupSuccessful(createObj.getEmail(), passwordEditText.getText().toString());
                    RolltechAnalytics.trackEvent(SignupActivity.this, Analytics.Event.SIGNUP_STARTED);
                }

                @Override
                public void failure(RetrofitError error, Response response, String body) {
                    // A creation failure ends the flow here: the dialog is hidden and the response
                    // body is shown as the error text.
                    showProgressDialog(false);
                    showErrorMessage(body);
                }
            };

            // The arguments are first name, last name, email and password, in that order, read
            // from the fields at the moment of the click.
            guestServices.createUser(firstNameEditText.getText().toString(), lastNameEditText.getText().toString(), emailEditText.getText().toString(), passwordEditText.getText().toString(), callback);
        }
    }

    public void onTermsClicked(final View view) {
    }


    /**
     * Second step of signup: logs in with the account just created, so that the user reaches the
     * next screen with a stored session.
     */
    private void signupSuccessful(final String email, final String password) {
        Callback<AuthResponse> loginCallback = new Callback<AuthResponse>() {

            @Override
            public void success(AuthResponse authObj, Response response) {
                progressDialog.hide();
                Bowler bowler = authObj.getBowler();
                // The session and the Bowler are both saved before PostSignUpActivity is launched.
                RolltechApplication.getSessionManager().saveSession(bowler.getEmail(), authObj.getSessionId(), authObj.getExpirationDate());
                RolltechApplication.getSessionManager().saveBowler(bowler);

                Intent intent = new Intent(getApplicationContext(), PostSignUpActivity.class);
                // The Bowler travels to the next screen as an Intent extra, so its type must be
                // one putExtra accepts.
                intent.putExtra(PostSignUpActivity.BOWLER_KEY, bowler);
                RolltechAnalytics.trackNewUser(SignupActivity.this, String.valueOf(bowler.getUserId()), bowler.getFirstName(), bowler.getLastName(), bowler.getEmail());
                startActivity(intent);
                // setResult comes before finish so that a caller that started this activity for a
                // result receives RESULT_OK.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void failure(RetrofitError error, Response response, String body) {
                progressDialog.hide();
                showErrorMessage(body);
            }
        };
        // The push registration id comes from GooglePlayServices and is sent with the login
        // request unchanged.
        String pushToken = GooglePlayServices.getPushRegistrationId(SignupActivity.this);
        guestServices.login(email, password, pushToken, loginCallback);
    }

    private void assignUIElements() {
        emailEditText = (AutoCompleteTextView) findViewById(R.id.activity_signup_edittext_email);
        passwordEditText = (EditText) findViewById(R.id.activity_signup_edittext_password);
        firstNameEditText = (EditText) findViewById(R.id.activity_signup_edittext_firstName);
        lastNameEditText = (EditText) findViewById(R.id.activity_signup_edittext_lastName);
        termsTextView = (TextView) findViewById(R.id.activity_signup_textview_terms);
        signupButton = (Button) findViewById(R.id.activity_signup_button_signup);

        // Done on the last-name field submits the form; returning true consumes that action, and
        // any other action returns false so default handling continues.
        lastNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    onSignupButtonClicked(v);
                    return true;
                }
                return false;
            }
        });
        setupEmailSuggestions();
    }

    /**
     * Each of the four fields needs at least one character; whitespace counts.
     */
    private boolean fieldsAreFilled() {
        return emailEditText.getText().length() > 0 &&
               passwordEditText.getText().length() > 0 &&
               firstNameEditText.getText().length() > 0 &&
               lastNameEditText.getText().length() > 0;
    }

    /**
     * Offers device account names as email suggestions. Only names that pass Strings.isValidEmail
     * are kept, and the HashSet shows an address used by several accounts once. The suggestion
     * order follows the set, not the account list, and with no matching accounts the adapter is
     * empty.
     */
    private void setupEmailSuggestions() {
        Account[] accounts = AccountManager.get(this).getAccounts();
        Set<String> emailSet = new HashSet<>();
        for (Account account : accounts) {
            if (Strings.isValidEmail(account.name)) {
                emailSet.add(account.name);
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, new ArrayList<>(emailSet));
        emailEditText.setAdapter(adapter);
    }

    /**
     * getCurrentFocus is null when no view has focus, and then nothing is hidden; otherwise the
     * focused view's window token tells the input method which window's keyboard to close.
     */
    private void hideKeyboard() {
        if (getCurrentFocus()!=null) {
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

}
