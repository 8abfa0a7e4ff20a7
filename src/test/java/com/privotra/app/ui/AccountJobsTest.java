/*
 * Drives the app's start and account screens through Robolectric against a server on the local
 * host, one test per job. Accounts are made either through GuestServices or through the sign-up
 * screen. Each test then clicks through real activities and dialogs and checks the saved session,
 * the next started activity and the server's state. Each screen starts from an intent, and the
 * intent it starts is taken with next or shadowOf. Server answers arrive asynchronously, so the
 * tests poll with waitFor or catch the next alert with alertAfter. The private helpers at the end
 * build the config link, create accounts, fill the sign-up form, submit promo codes and tap grid
 * items.
 */
package com.privotra.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.privotra.app.AppTest;
import com.privotra.app.R;
import com.privotra.app.RolltechApplication;
import com.privotra.app.constants.Api;
import com.privotra.app.core.game.GameInfo;
import com.privotra.app.core.models.AuthResponse;
import com.privotra.app.core.models.AutoGameResponse;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.models.CreateUserResponse;
import com.privotra.app.core.models.Package;
import com.privotra.app.core.services.BowlerServices;
import com.privotra.app.core.services.GuestServices;
import com.privotra.app.core.session.SessionManager;
import com.privotra.app.ui.dialog.AccountCorrectionFragment;
import com.privotra.app.ui.dialog.DocumentDialogFragment;
import com.privotra.app.ui.more.MoreFragment;
import com.privotra.app.ui.profile.ProfilePhotoFragment;
import com.privotra.app.util.DataStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * The start and account jobs (JOBS.md A1-A8), each from the screen it starts on, against the
 * stand-in servers.
 */
public class AccountJobsTest extends AppTest {

    @Test
    public void theConfigLinkLogsOutAndSwitchesTheHostsAndTheIntroNamesDebugAndStaging() throws Exception {
        Bowler bowler = signUp("Ivy", "Link");
        // The config value names the local server's address and port, so following the link points
        // the app at it.
        String host = "127.0.0.1:" + api.getPort();

        // A link carrying a host logs the bowler out and stays on the intro, showing the login
        // form. The environment label stays hidden and the base URL becomes that host over plain
        // http.
        LaunchActivity launch = start(LaunchActivity.class, link(host));
        assertNull(shadowOf(launch).getNextStartedActivity());
        assertFalse(RolltechApplication.getSessionManager().isLoggedIn());
        assertNull(RolltechApplication.getSessionManager().loadBowler());
        assertEquals(View.VISIBLE, launch.findViewById(R.id.email_login_form).getVisibility());
        assertEquals(View.GONE, launch.findViewById(R.id.activity_launch_env).getVisibility());
        assertEquals("http://" + host, Api.getEnvironmentUrl());
        // The app still reaches the stand-in on the host the link named.
        final Object[] result = new Object[1];
        new GuestServices().login(bowler.getEmail(), "secret", "push", new TestCallback<AuthResponse>(result));
        waitFor(() -> result[0] != null);
        assertEquals(bowler.getUserId(), ((AuthResponse) result[0]).getBowler().getUserId());

        // Each row holds a config name and the base URL the app should switch to when a link names
        // it.
        String[][] environments = {
                {"Debug", Api.BASE_URL_TEST}, {"Staging", Api.BASE_URL_STAGING}, {"Release", Api.BASE_URL_PROD}};
        for (String[] environment : environments) {
            launch = start(LaunchActivity.class, link(environment[0]));
            TextView label = (TextView) launch.findViewById(R.id.activity_launch_env);
            // Release is the one environment whose label stays hidden; the others show their own
            // name. The row's name is passed as the assertion message, so a failure says which one
            // broke.
            boolean named = !environment[0].equals("Release");
            assertEquals(environment[0], named ? View.VISIBLE : View.GONE, label.getVisibility());
            if (named) {
                assertEquals(environment[0], label.getText().toString());
            }
            assertEquals(environment[1], Api.getEnvironmentUrl());
        }
    }

    @Test
    public void loggingInStoresTheSessionAndOpensHomeWithTheBowler() {
        // The account is made directly on the server, so the login screen has credentials to
        // match.
        createAccount("Lee", "Roll", "lee.roll@example.com", "strike9");
        LaunchActivity launch = start(LaunchActivity.class, new Intent(Intent.ACTION_MAIN));
        launch.findViewById(R.id.activity_launch_login_button).performClick();
        // The intent is kept so that login's result can be handed back to the launch screen later
        // on.
        Intent toLogin = shadowOf(launch).getNextStartedActivity();
        LoginActivity login = start(LoginActivity.class, toLogin);

        login.getEmailEditText().setText("lee.roll@example.com");
        login.getPasswordEditText().setText("strike9");
        login.findViewById(R.id.login_button).performClick();
        // peek leaves the started intent in place for next(login) to take.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        HomeActivity home = (HomeActivity) next(login);
        Bowler shown = (Bowler) home.getIntent().getSerializableExtra(HomeActivity.BOWLER_KEY);
        assertEquals("lee.roll@example.com", shown.getEmail());
        assertEquals("Lee", shown.getFirstName());
        assertEquals("Roll", shown.getLastName());
        SessionManager session = RolltechApplication.getSessionManager();
        assertTrue(session.isLoggedIn());
        assertEquals(shown.getUserId(), session.loadBowler().getUserId());
        assertTrue(login.isFinishing());
        // Passing login's result code back to the launch screen shows it closes itself after a
        // successful login.
        shadowOf(launch).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
        assertTrue(launch.isFinishing());
    }

    @Test
    public void loginRefusesEmptyOrMalformedFieldsWithoutARequestAndOffersAResetOnTheThirdFailure() {
        createAccount("Max", "Miss", "max.miss@example.com", "right");
        final LoginActivity login = start(LoginActivity.class, new Intent());
        // Each row holds an email, a password and the message expected. The first two rows fail
        // the email check and the last fails the password check.
        String[][] refused = {
                {"", "right", login.getString(R.string.error_invalid_email)},
                {"max.miss-at-example", "right", login.getString(R.string.error_invalid_email)},
                {"max.miss@example.com", "", login.getString(R.string.error_invalid_password)}};
        for (String[] fields : refused) {
            login.getEmailEditText().setText(fields[0]);
            login.getPasswordEditText().setText(fields[1]);
            assertEquals(fields[2], message(alertAfter(() -> login.findViewById(R.id.login_button).performClick())));
            // No progress dialog means the refusal happened on the screen without a request being
            // sent.
            assertEquals(0, login.getProgressDialogCallCount());
        }

        // The refusals above sent nothing, so these are the first three failures.
        login.getEmailEditText().setText("max.miss@example.com");
        login.getPasswordEditText().setText("wrong");
        // The first and second wrong passwords show the server's invalid-credentials message. The
        // third, below, offers a reset instead.
        for (int failure = 1; failure <= 2; failure++) {
            String shown = message(alertAfter(() -> login.findViewById(R.id.login_button).performClick()));
            assertTrue(shown, shown.startsWith("Invalid Credentials"));
        }
        AlertDialog offer = alertAfter(() -> login.findViewById(R.id.login_button).performClick());
        assertTrue(message(offer).contains("would you like a password reset?"));
        assertEquals("Okay", offer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Neither the failed logins nor the reset offer may leave a session behind or start
        // another screen.
        assertFalse(RolltechApplication.getSessionManager().isLoggedIn());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aForgottenPasswordIsSentAfterConfirmation() {
        createAccount("Fay", "Forget", "fay.forget@example.com", "lost");
        final LoginActivity login = start(LoginActivity.class, new Intent());
        login.getEmailEditText().setText("fay.forget@example.com");

        // The forgot-password button uses the email in the field and asks for confirmation before
        // anything is sent.
        AlertDialog confirm = alertAfter(() -> login.findViewById(R.id.login_forgot_password_button).performClick());
        assertEquals("Send a password reset to fay.forget@example.com?", message(confirm));
        // Confirming sends the reset, and its success is reported in a second alert.
        assertEquals("Please check your email to reset your password.",
                message(alertAfter(() -> confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick())));

        // An email the server does not know is refused; a malformed one never leaves the screen.
        login.getEmailEditText().setText("nobody@example.com");
        AlertDialog unknown = alertAfter(() -> login.findViewById(R.id.login_forgot_password_button).performClick());
        assertTrue(message(alertAfter(() -> unknown.getButton(DialogInterface.BUTTON_POSITIVE).performClick()))
                .startsWith("We could not reset your password."));
        // Without an at sign the email is refused with the same message the login check uses.
        login.getEmailEditText().setText("fay.forget");
        assertEquals(login.getString(R.string.error_invalid_email),
                message(alertAfter(() -> login.findViewById(R.id.login_forgot_password_button).performClick())));
    }

    @Test
    public void signingUpCreatesTheAccountLogsInAndOpensPostSignUp() {
        LaunchActivity launch = start(LaunchActivity.class, new Intent(Intent.ACTION_MAIN));
        launch.findViewById(R.id.activity_launch_signup_button).performClick();
        // The sign-up button opens SignupActivity, which next takes from the launch screen's
        // started intents.
        final SignupActivity signup = (SignupActivity) next(launch);
        fillSignUp(signup, "new.bowler@example.com", "fresh1", "Nia", "Newman");
        signup.findViewById(R.id.activity_signup_button_signup).performClick();
        // peek rather than get, so next(signup) below can still take the intent.
        waitFor(() -> shadowOf(signup).peekNextStartedActivity() != null);

        PostSignUpActivity post = (PostSignUpActivity) next(signup);
        Bowler bowler = (Bowler) post.getIntent().getSerializableExtra(PostSignUpActivity.BOWLER_KEY);
        assertEquals("new.bowler@example.com", bowler.getEmail());
        assertEquals("Nia", bowler.getFirstName());
        assertEquals("Newman", bowler.getLastName());
        assertTrue(RolltechApplication.getSessionManager().isLoggedIn());
        assertEquals(bowler.getUserId(), RolltechApplication.getSessionManager().loadBowler().getUserId());
        assertNotNull(post.findViewById(R.id.activity_post_sign_up_continue_button));
        // Signing up sets RESULT_OK for the screen that opened SignupActivity.
        assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
    }

    @Test
    public void signUpShowsTheServersRefusalOfATakenEmailAndItsLinksOpenTheDocuments() {
        createAccount("Tom", "Taken", "taken@example.com", "first");
        final SignupActivity signup = start(SignupActivity.class, new Intent());
        fillSignUp(signup, "taken@example.com", "second", "Tia", "Taken");
        // The server's refusal of the email is shown as an alert, and no screen is started.
        assertEquals("An account with this email already exists.",
                message(alertAfter(() -> signup.findViewById(R.id.activity_signup_button_signup).performClick())));
        assertNull(shadowOf(signup).getNextStartedActivity());

        TextView terms = (TextView) signup.findViewById(R.id.activity_signup_textview_terms);
        Spanned text = (Spanned) terms.getText();
        // The terms text carries exactly two clickable spans, in the order the documents table
        // lists them.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        String[][] documents = {
                {"Terms & Conditions", "TermsAndConditions.html"}, {"Privacy Policy", "PrivacyPolicy.html"}};
        for (int i = 0; i < links.length; i++) {
            links[i].onClick(terms);
            // Idling lets the dialog fragment's transaction commit before it is looked up by tag.
            idle(50);
            DialogFragment document = (DialogFragment) signup.getFragmentManager().findFragmentByTag(DocumentDialogFragment.TITLE);
            assertTrue(document.getDialog().isShowing());
            assertEquals(documents[i][0], shadowOf((AlertDialog) document.getDialog()).getTitle().toString());
            WebView page = (WebView) document.getDialog().findViewById(R.id.webview);
            // Each link loads its page from the app's bundled assets.
            assertEquals("file:///android_asset/" + documents[i][1], shadowOf(page).getLastLoadedUrl());
            // Dismissing and idling removes this dialog, so the next lookup by the same tag finds
            // the next document.
            document.dismiss();
            idle(50);
        }
    }

    @Test
    public void afterSignUpAPresetPhotoAndARegisteredPromoCodeAreTakenThenHomeOpens() throws Exception {
        Bowler bowler = signUp("Pia", "Post");
        final PostSignUpActivity post = start(PostSignUpActivity.class,
                new Intent().putExtra(PostSignUpActivity.BOWLER_KEY, bowler));

        // A preset icon, tapped in the photo grid, is uploaded and the welcome screen comes back.
        post.findViewById(R.id.activity_post_sign_up_profile_image_imageview).performClick();
        idle(50);
        // Tapping the profile image replaces the welcome content with the photo grid.
        assertTrue(post.getFragmentManager().findFragmentById(R.id.post_sign_up_content) instanceof ProfilePhotoFragment);
        RecyclerView grid = (RecyclerView) post.findViewById(R.id.grid);
        tap(grid, grid.getChildAt(0));
        // The welcome fragment returns only when the photo step is done, so waiting for it also
        // waits for the upload.
        waitFor(() -> post.getFragmentManager().findFragmentById(R.id.post_sign_up_content) instanceof PostSignUpFragment);
        // The image URL answering 200 with a PNG shows the chosen icon reached the server.
        HttpURLConnection picture = (HttpURLConnection) new URL(Api.getImageUrl(bowler.getUserId())).openConnection();
        assertEquals(200, picture.getResponseCode());
        assertEquals("image/png", picture.getContentType());

        // An unknown promo code is refused with the server's error; one the test registered is taken.
        assertEquals("That promo code is not valid.", message(enterPromoCode(post, "NOSUCHCODE")));
        // Registering the code on the server makes it valid and ties it to the monthly pro
        // package.
        api.registerPromoCode("WELCOME", Package.PRO_MONTHLY_PACKAGE_ID);
        assertEquals("Congratulations!", message(enterPromoCode(post, "WELCOME")));
        // The pro status is asked of the server and arrives asynchronously, hence the wait below.
        RolltechApplication.getSessionManager().verifyProStatus();
        waitFor(() -> RolltechApplication.getSessionManager().isPro());

        post.findViewById(R.id.activity_post_sign_up_continue_button).performClick();
        HomeActivity home = (HomeActivity) next(post);
        assertTrue(post.isFinishing());
        assertEquals(bowler.getUserId(), ((Bowler) home.getIntent().getSerializableExtra(HomeActivity.BOWLER_KEY)).getUserId());
        // The home screen's drawer list holds five entries for this bowler.
        assertEquals(5, ((ListView) home.findViewById(R.id.left_drawer)).getAdapter().getCount());
    }

    @Test
    public void theWelcomeScreenOutlivesARotationLeavesBackNothingToPopAndAPromoCodeAnsweredAfterContinueIsKept() {
        Bowler bowler = signUp("Rae", "Turn");
        Intent intent = new Intent().putExtra(PostSignUpActivity.BOWLER_KEY, bowler);
        // setup runs the activity through to resumed, and recreate rebuilds it as a configuration
        // change would.
        ActivityController<PostSignUpActivity> controller = Robolectric.buildActivity(PostSignUpActivity.class, intent).setup();
        controller.recreate();
        PostSignUpActivity post = controller.get();
        // A single child shows the welcome fragment was restored rather than added a second time.
        assertEquals(1, ((ViewGroup) post.findViewById(R.id.post_sign_up_content)).getChildCount());

        // The code is sent, Continue closes the screen, and only then does the stand-in answer.
        api.registerPromoCode("LATE", Package.PRO_MONTHLY_PACKAGE_ID);
        post.findViewById(R.id.activity_post_sign_up_promo_code_button).performClick();
        idle(50);
        AlertDialog promo = (AlertDialog) ((DialogFragment) post.getFragmentManager()
                .findFragmentByTag(post.getString(R.string.more_promo_code_title))).getDialog();
        ((EditText) promo.findViewById(R.id.input_promo_code)).setText("LATE");
        // All three steps run while this thread holds api's monitor. Anything in the server that
        // needs that monitor therefore waits until the screen has been destroyed.
        synchronized (api) {
            promo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            post.findViewById(R.id.activity_post_sign_up_continue_button).performClick();
            controller.pause().stop().destroy();
        }
        // Once the server allows automatic game registration, the code sent before the screen
        // closed has been applied.
        waitFor(() -> AccountJobsTest.<AutoGameResponse>read(c -> new BowlerServices().canRegisterAutoGame(bowler.getUserId(), c)).getCanAutoRegister());
        // Idling lets any late callbacks run against the destroyed screen; the test fails if one
        // of them throws.
        idle(200);

        // Back pops the fragment back stack first, and leaves the screen only when nothing is
        // there (Robolectric's Back only finishes, so the pop is done here).
        PostSignUpActivity again = start(PostSignUpActivity.class, intent);
        // A fresh welcome screen has nothing on its back stack, so Back has no fragment to pop.
        assertFalse(again.getFragmentManager().popBackStackImmediate());
    }

    @Test
    public void aTestAccountIsCorrectedAtStartAndHomeOpensWithTheCorrectedBowler() {
        // An account of the kind the sign-up form made while filled in for testing.
        String millis = String.valueOf(System.currentTimeMillis());
        final SignupActivity signup = start(SignupActivity.class, new Intent());
        fillSignUp(signup, "e" + millis + "@signup-test.example", "p" + millis, "Test", "User");
        signup.findViewById(R.id.activity_signup_button_signup).performClick();
        // get rather than peek; the started screen is not used, only the account the sign-up left
        // behind.
        waitFor(() -> shadowOf(signup).getNextStartedActivity() != null);
        // A bio the server holds but the bowler saved at sign-up lacks.
        final Bowler made = RolltechApplication.getSessionManager().loadBowler();
        // The email is unchanged, but the server now holds a bio the locally saved bowler lacks.
        // The later bio check therefore shows Home receives the bowler reloaded from the server.
        AppTest.<Api.GenericResponse>read(c -> new BowlerServices().changeEmail(made.getUserId(),
                new Bowler.ChangeEmailRequest("Test", "User", "Bowls on Sundays", made.getEmail()), c));

        final LaunchActivity launch = start(LaunchActivity.class, new Intent(Intent.ACTION_MAIN));
        // For an account of this kind, the launch screen opens a correction dialog instead of
        // going straight on.
        AccountCorrectionFragment correction =
                (AccountCorrectionFragment) launch.getFragmentManager().findFragmentByTag(AccountCorrectionFragment.TAG);
        AlertDialog dialog = (AlertDialog) correction.getDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.email)).setText("cora.fixed@example.com");
        ((EditText) dialog.findViewById(R.id.firstname)).setText("Cora");
        ((EditText) dialog.findViewById(R.id.lastname)).setText("Fixed");
        ((EditText) dialog.findViewById(R.id.password)).setText("newpass");
        // Submitting sends the new details, and the launch screen starts Home once they are saved.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);

        HomeActivity home = (HomeActivity) next(launch);
        assertTrue(launch.isFinishing());
        assertFalse(dialog.isShowing());
        Bowler shown = (Bowler) home.getIntent().getSerializableExtra(HomeActivity.BOWLER_KEY);
        assertEquals("cora.fixed@example.com", shown.getEmail());
        assertEquals("Cora", shown.getFirstName());
        assertEquals("Fixed", shown.getLastName());
        assertEquals("Bowls on Sundays", shown.getBio());
        assertTrue(RolltechApplication.getSessionManager().isLoggedIn());
        assertEquals("cora.fixed@example.com", RolltechApplication.getSessionManager().loadBowler().getEmail());
        // The server holds the new password in place of the generated one.
        final Object[] result = new Object[1];
        // Logging in with the password entered in the dialog shows the server replaced the
        // generated one.
        new GuestServices().login("cora.fixed@example.com", "newpass", "push", new TestCallback<AuthResponse>(result));
        waitFor(() -> result[0] != null);
        assertEquals(shown.getUserId(), ((AuthResponse) result[0]).getBowler().getUserId());
    }

    @Test
    public void aTestAccountWhoseBowlerCannotBeLoadedShowsTheConnectionErrorAndOpensHome() {
        String millis = String.valueOf(System.currentTimeMillis());
        final SignupActivity signup = start(SignupActivity.class, new Intent());
        fillSignUp(signup, "e" + millis + "@signup-test.example", "p" + millis, "Test", "User");
        signup.findViewById(R.id.activity_signup_button_signup).performClick();
        waitFor(() -> shadowOf(signup).getNextStartedActivity() != null);

        final LaunchActivity launch = start(LaunchActivity.class, new Intent(Intent.ACTION_MAIN));
        final AlertDialog dialog = (AlertDialog) ((DialogFragment) launch.getFragmentManager()
                .findFragmentByTag(AccountCorrectionFragment.TAG)).getDialog();
        ((EditText) dialog.findViewById(R.id.email)).setText("cora.fixed@example.com");
        ((EditText) dialog.findViewById(R.id.firstname)).setText("Cora");
        ((EditText) dialog.findViewById(R.id.lastname)).setText("Fixed");
        ((EditText) dialog.findViewById(R.id.password)).setText("newpass");
        // With the server stopped, submitting the corrections fails. The connection error is
        // shown, yet the launch screen still opens Home and closes.
        api.stop();
        assertEquals(launch.getString(R.string.retrofit_connection_error),
                message(alertAfter(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick())));
        assertEquals(HomeActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launch.isFinishing());
    }

    @Test
    public void signingOutClearsTheSavedGameCookiesAndSessionAndShowsTheIntro() {
        Bowler bowler = signUp("Sid", "Out");
        HomeActivity home = start(HomeActivity.class,
                new Intent(RolltechApplication.getAppContext(), HomeActivity.class).putExtra(HomeActivity.BOWLER_KEY, bowler));
        // A saved game and a cookie are planted so the test can see sign-out clear both.
        GameInfo game = new GameInfo();
        game.setBowler(bowler);
        DataStore.putObject(home, InGameActivity.SAVED_GAME_KEY, game);
        CookieManager.getInstance().setCookie(Api.getActionBowlingUrl(), "session=abc");

        // Position 4 of the home screen's fragments is the More list, shown in the content frame.
        home.loadFragment(4);
        idle(50);
        MoreFragment more = (MoreFragment) home.getFragmentManager().findFragmentById(R.id.content_frame);
        ListView menu = more.getListView();
        // The menu row index is the SIGN_OUT constant's ordinal. Each adapter item is a map whose
        // "name" entry is the label shown.
        int signOut = MoreFragment.SELECTIONS.SIGN_OUT.ordinal();
        assertEquals("Sign Out", ((Map<?, ?>) menu.getAdapter().getItem(signOut)).get("name"));
        menu.performItemClick(menu.getAdapter().getView(signOut, null, menu), signOut, signOut);
        idle(50);
        // The confirmation dialog is tagged with its title string.
        DialogFragment confirm = (DialogFragment) home.getFragmentManager().findFragmentByTag(home.getString(R.string.more_sign_out_title));
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);

        assertNull(DataStore.getObject(home, InGameActivity.SAVED_GAME_KEY, GameInfo.class));
        assertNull(CookieManager.getInstance().getCookie(Api.getActionBowlingUrl()));
        SessionManager session = RolltechApplication.getSessionManager();
        assertFalse(session.isLoggedIn());
        assertNull(session.loadBowler());
        // After sign-out the key token reads as an empty string, not null.
        assertEquals("", session.getKeyToken());
        assertTrue(home.isFinishing());
        Intent started = shadowOf(home).getNextStartedActivity();
        // The started intent is resolved through the package manager to find which activity it
        // opens, and that name is then set on it so it can be started.
        String target = home.getPackageManager().resolveActivity(started, 0).activityInfo.name;
        assertEquals(LaunchActivity.class.getName(), target);
        LaunchActivity launch = start(LaunchActivity.class, started.setClassName(home, target));
        assertEquals(View.VISIBLE, launch.findViewById(R.id.email_login_form).getVisibility());
    }

    /** LaunchActivity's start from a link carrying ?config=. */
    private static Intent link(String config) {
        // The query's config value is either a host to point at or an environment name.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("lanescore://start?config=" + config));
    }

    private void createAccount(String firstName, String lastName, String email, String password) {
        // A one-slot holder the callback fills; waitFor polls until account creation has answered.
        final Object[] result = new Object[1];
        new GuestServices().createUser(firstName, lastName, email, password, new TestCallback<CreateUserResponse>(result));
        waitFor(() -> result[0] != null);
    }

    private static void fillSignUp(SignupActivity signup, String email, String password, String firstName, String lastName) {
        ((EditText) signup.findViewById(R.id.activity_signup_edittext_email)).setText(email);
        ((EditText) signup.findViewById(R.id.activity_signup_edittext_password)).setText(password);
        ((EditText) signup.findViewById(R.id.activity_signup_edittext_firstName)).setText(firstName);
        ((EditText) signup.findViewById(R.id.activity_signup_edittext_lastName)).setText(lastName);
    }

    /** Opens PostSignUp's promo code dialog, submits the code and returns the alert that answers. */
    private static AlertDialog enterPromoCode(PostSignUpActivity post, String code) {
        post.findViewById(R.id.activity_post_sign_up_promo_code_button).performClick();
        idle(50);
        DialogFragment promo = (DialogFragment) post.getFragmentManager().findFragmentByTag(post.getString(R.string.more_promo_code_title));
        final AlertDialog dialog = (AlertDialog) promo.getDialog();
        ((EditText) dialog.findViewById(R.id.input_promo_code)).setText(code);
        return alertAfter(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
    }

    /** A finger tap on a child of the grid, as the touch events reach it. */
    private static void tap(RecyclerView grid, View child) {
        // Left and top are relative to the grid, so this is the child's centre in the grid's own
        // coordinates.
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make a tap, and it is delivered through
        // the grid's touch handling.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Does the action and waits for the next alert it brings up (progress dialogs aside). */
    private static AlertDialog alertAfter(Runnable action) {
        // The alert already showing is remembered, so it is not mistaken for the one the action
        // brings up.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        waitFor(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is an AlertDialog too, so it is excluded, and the alert must actually
            // be showing.
            return latest != null && latest != before && !(latest instanceof ProgressDialog) && latest.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        // The message comes from the Robolectric shadow, since AlertDialog offers no getter for
        // its message.
        return shadowOf(dialog).getMessage().toString();
    }
}
