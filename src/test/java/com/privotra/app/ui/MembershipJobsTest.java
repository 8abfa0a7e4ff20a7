/*
 * Robolectric tests for the Pro purchase, point vouchers and center offers, the coupon screen, the
 * More menu, the contest web screen and push notifications, each walked through the app's own
 * screens. Test data is put on the server through the app's service classes, such as
 * bowlPerfectGame for points and redeemOffer for vouchers. Before each test the billing bind
 * intent is routed to BillingServiceStandIn, and after each test its paid flag is cleared. This
 * ordering keeps one test's paid store out of the next. The application and session manager are
 * read once per test instance, and the session's flags are polled with waitFor while asynchronous
 * calls finish.
 */
package com.privotra.app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.vending.billing.BillingServiceStandIn;
import com.privotra.app.AppTest;
import com.privotra.app.R;
import com.privotra.app.RolltechApplication;
import com.privotra.app.components.GCMService;
import com.privotra.app.constants.Api;
import com.privotra.app.core.models.BallThrow;
import com.privotra.app.core.models.BallThrowResponse;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.models.Center;
import com.privotra.app.core.models.CenterRedemptionOffer;
import com.privotra.app.core.models.Game;
import com.privotra.app.core.models.Package;
import com.privotra.app.core.models.UserRegistrationRequest;
import com.privotra.app.core.models.UserRegistrationResponse;
import com.privotra.app.core.models.UserVoucher;
import com.privotra.app.core.services.BowlerServices;
import com.privotra.app.core.services.CenterServices;
import com.privotra.app.core.services.GameServices;
import com.privotra.app.core.services.SlackRelayService;
import com.privotra.app.core.session.SessionManager;
import com.privotra.app.ui.more.ActionBowlingFragment;
import com.privotra.app.ui.more.BowlmorTermsFragment;
import com.privotra.app.ui.more.MoreFragment;
import com.privotra.app.ui.more.ProMembershipFragment;
import com.privotra.app.ui.more.SignOutFragment;
import com.privotra.app.ui.more.StoreFragment;
import com.privotra.app.ui.more.TourFragment;
import com.privotra.app.util.Callback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Go Pro, vouchers and offers, the More menu, Action Bowling and push notifications (jobs E1-E7),
 * run through the app's own screens against the stand-in servers.
 */
public class MembershipJobsTest extends AppTest {

    /**
     * The application and session come from the app's static accessors; tests poll the session's
     * account status and Pro flag.
     */
    private final Application app = (Application) RolltechApplication.getAppContext();
    private final SessionManager session = RolltechApplication.getSessionManager();

    /**
     * The billing stand-in is bound for the intent GooglePlayServices.BillingHelper binds.
     */
    @Before
    public void bindBillingService() {
        // The intent names the billing bind action and the store's package. The binding must exist
        // before any Go Pro screen binds to billing, which is why it is set in @Before.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), new BillingServiceStandIn(app));
    }

    @After
    public void unpaid() {
        // Clearing after every test stops a paid answer set in one test from carrying into the
        // next.
        BillingServiceStandIn.setPaid(false);
    }

    // ---- E1 Go Pro ----

    @Test
    public void goProPurchaseThatTheStoreAnswersPaidIsPostedAndMakesTheBowlerPro() {
        // Set before sign-up, so the store answers paid for every purchase made in this test.
        BillingServiceStandIn.setPaid(true);
        Bowler me = signUp("Pat", "Gold");
        HomeActivity home = home(me);
        // Waits until the session has loaded the account as not Pro, before the Go Pro screen is
        // opened.
        waitFor(() -> !session.getAccountStatus());

        ProMembershipFragment goPro = (ProMembershipFragment) pick(home, MoreFragment.SELECTIONS.PRO_UPGRADE);
        assertEquals("file:///android_asset/ProBenefits/ProBenefits.html", url(goPro.getView().findViewById(R.id.webview)));
        assertEquals(View.VISIBLE, goPro.getView().findViewById(R.id.toolbar).getVisibility());
        // Drains relay messages started so far, so the later lists hold only the purchase steps.
        relayed();

        // The bowler backs out of the store's sheet: it comes back with no data.
        tap(goPro.getView().findViewById(R.id.buy_monthly));
        // The toolbar button is tapped with real touch events, since performClick would not pass
        // through its gesture helper.
        assertEquals(25552, shadowOf(home).getLastIntentSenderRequest().requestCode);
        // RESULT_CANCELED with null data is how the store reports a dismissed sheet.
        home.onActivityResult(25552, Activity.RESULT_CANCELED, null);
        // Initiated, then failed, is relayed, and the server package stays the default one.
        assertEquals(Arrays.asList(SlackRelayService.ACTION.PURCHASE_INITIATED, SlackRelayService.ACTION.PURCHASE_FAILED), relayed());
        assertTrue(activePackage(me).isDefaultPackage());

        // Yearly, paid: the store hands its result back to Home, which posts the purchase.
        tap(goPro.getView().findViewById(R.id.buy_yearly));
        ShadowActivity.IntentSenderRequest sheet = shadowOf(home).getLastIntentSenderRequest();
        // The store's result intent is taken from the IntentSender's PendingIntent and handed back
        // to Home as RESULT_OK.
        Intent storeResult = shadowOf(((RoboIntentSender) sheet.intentSender).getPendingIntent()).getSavedIntent();
        home.onActivityResult(sheet.requestCode, Activity.RESULT_OK, storeResult);
        waitFor(() -> "Congratulations!".equals(latestAlertMessage()));
        assertEquals(Arrays.asList(SlackRelayService.ACTION.PURCHASE_INITIATED, SlackRelayService.ACTION.PURCHASE_COMPLETED), relayed());
        Package bought = activePackage(me);
        assertEquals(Package.PRO_YEARLY_PACKAGE_ID, bought.getPackageId());
        // A yearly package must end more than 300 days from now. 300 × 24 × 3600 × 1000 ms is
        // 25,920,000,000, past the int range, so the 300L keeps the product in long.
        assertTrue(bought.getEndDate().getTime() > System.currentTimeMillis() + 300L * 24 * 3600 * 1000);

        // From then on: Go Pro offers nothing to buy, and the pin-leave paywall gives way.
        waitFor(() -> session.getAccountStatus());
        // Once Pro, the Go Pro screen hides its buy toolbar.
        goPro = (ProMembershipFragment) pick(home, MoreFragment.SELECTIONS.PRO_UPGRADE);
        assertEquals(View.GONE, goPro.getView().findViewById(R.id.toolbar).getVisibility());
        // Index 2 is the profile.
        home.loadFragment(2);
        waitFor(() -> session.isPro());
        View profile = content(home).getView();
        // As Pro, the pin-leave toggle switches the flipper to its third child without raising the
        // "Advanced Stats" paywall.
        profile.findViewById(R.id.toggle_pinleave).performClick();
        idle(100);
        assertEquals(2, ((ViewFlipper) profile.findViewById(R.id.flipper)).getDisplayedChild());
        assertNull(home.getFragmentManager().findFragmentByTag("Advanced Stats"));
    }

    @Test
    public void goProPurchaseThatTheStoreAnswersUnpaidLeavesTheBowlerAsTheyWere() {
        Bowler me = signUp("Una", "Paid");
        HomeActivity home = home(me);
        waitFor(() -> !session.getAccountStatus());
        ProMembershipFragment goPro = (ProMembershipFragment) pick(home, MoreFragment.SELECTIONS.PRO_UPGRADE);
        relayed();

        // With the store answering unpaid, the purchase fails before any store sheet is requested.
        tap(goPro.getView().findViewById(R.id.buy_monthly));
        idle(200);

        assertNull(shadowOf(home).getLastIntentSenderRequest());
        assertEquals(Arrays.asList(SlackRelayService.ACTION.PURCHASE_INITIATED, SlackRelayService.ACTION.PURCHASE_FAILED), relayed());
        assertTrue(activePackage(me).isDefaultPackage());
        // The session stays not Pro and the buy toolbar stays visible.
        assertFalse(session.getAccountStatus());
        assertEquals(View.VISIBLE, goPro.getView().findViewById(R.id.toolbar).getVisibility());
    }

    // ---- E2 vouchers ----

    @Test
    public void vouchersFromTheProfileListActiveAndHistoryAndRedeemAVoucherOfEachType() {
        Bowler me = signUp("Vic", "Tor");
        // Two perfect games give 600 points. Offer 31 (the shoe rental) and offer 32 (the free
        // game) are then redeemed, leaving 200, which openVouchers waits for.
        bowlPerfectGame(me);
        bowlPerfectGame(me);
        redeemOffer(me, 31);
        redeemOffer(me, 32);
        HomeActivity home = home(me);

        UserVouchersActivity vouchers = openVouchers(home, 200);
        ListView list = (ListView) vouchers.findViewById(R.id.activity_user_vouchers_voucher_list);
        // The first row is the Active section title, followed by each voucher's description.
        assertEquals(Arrays.asList("Active", "Free game", "Free shoe rental"), rows(list));

        // Type 1: "Redeemed", and OK sends the redemption.
        redeemButton(list, 2).performClick();
        AlertDialog redeemed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Redeemed", shadowOf(redeemed).getTitle().toString());
        redeemed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls the server until the voucher has a collected date.
        waitFor(() -> voucher(me, "Free shoe rental").getCollectedDate() != null);

        // Type 2: the warning first; Continue opens the coupon with its center.
        redeemButton(list, 1).performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("WARNING", shadowOf(warning).getTitle().toString());
        assertTrue(shadowOf(warning).getMessage().toString().contains("Millbrook Lanes"));
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // started passes over other activities that were started in order to find the coupon's
        // intent.
        Intent coupon = started(vouchers, SingleCouponActivity.class);
        assertEquals("Free game", ((UserVoucher) coupon.getSerializableExtra(SingleCouponActivity.OFFER_KEY)).getRedemptionDescription());
        assertEquals("555-0101", ((Center) coupon.getSerializableExtra(SingleCouponActivity.CENTER_KEY)).getPhone());
        // Opening the coupon alone does not mark the free game as collected.
        assertNull(voucher(me, "Free game").getCollectedDate());

        // Opened again, the used voucher is in the history.
        list = (ListView) openVouchers(home, 200).findViewById(R.id.activity_user_vouchers_voucher_list);
        // The collected shoe rental now sits under a History title, while the free game stays
        // active.
        assertEquals(Arrays.asList("Active", "Free game", "History", "Free shoe rental"), rows(list));
        // A used voucher's button reads View instead of Redeem.
        assertEquals("View", redeemButton(list, 3).getText().toString());
        // That row, reused for an active voucher as the list scrolls, offers Redeem again.
        assertEquals("Redeem", ((TextView) list.getAdapter().getView(1, list.getAdapter().getView(3, null, list), list)
                .findViewById(R.id.listview_redemption_offer_redeem_panel_button)).getText().toString());

        // A type 1 redemption that then fails says so.
        redeemOffer(me, 31);
        list = (ListView) openVouchers(home, 100).findViewById(R.id.activity_user_vouchers_voucher_list);
        // Stopping the API server before OK makes the redemption call fail, which shows as a
        // toast.
        api.stop();
        redeemButton(list, 1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Unable to connect. Please check your network connection.".equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- E3 offers ----

    @Test
    public void offersOfAPickedCenterRedeemWhatThePointsCoverAndTellWhatIsMissing() {
        Bowler me = signUp("Otto", "Fair");
        bowlPerfectGame(me);
        HomeActivity home = home(me);
        // One perfect game gives 300 points.
        UserVouchersActivity vouchers = openVouchers(home, 300);

        vouchers.findViewById(R.id.activity_user_vouchers_center_offers_button).performClick();
        AvailableOffersActivity offers = (AvailableOffersActivity) next(vouchers);
        assertEquals("300 points", text(offers, R.id.activity_available_offers_balance));

        // The picker lists the Rolltech centers (GPS is off here); Millbrook Lanes is chosen.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        SelectCenterActivity picker = (SelectCenterActivity) next(offers);
        // The picker's first dialog is answered with its negative button, going on without
        // location.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ListView centers = (ListView) picker.findViewById(R.id.activity_selectcenter_listview_centers);
        waitFor(() -> centers.getAdapter() != null);
        for (int i = 0; i < centers.getAdapter().getCount(); i++) {
            if ("Millbrook Lanes".equals(((Center) centers.getAdapter().getItem(i)).getName())) {
                // Robolectric's shadow click is used, and every center with that name is clicked.
                shadowOf(centers).performItemClick(i);
            }
        }
        // The picker's result is handed to the offers screen, keyed by the picker's own intent.
        shadowOf(offers).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
        // A progress dialog is showing while offers load, and it is dismissed once the list has an
        // adapter.
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        ListView list = (ListView) offers.findViewById(R.id.activity_available_offers_list);
        waitFor(() -> list.getAdapter() != null);
        assertFalse(loading.isShowing());
        assertEquals("Millbrook Lanes", text(offers, R.id.activity_available_offers_center));
        assertEquals(Arrays.asList("Free shoe rental", "Free game", "One hour of bowling for four"), rows(list));

        // Not covered: how many more points are needed.
        redeemButton(list, 2).performClick();
        // A 300-point balance against a shortfall of 1700 means this offer costs 2000.
        assertEquals("Sorry, you need to earn 1700 more points before you can redeem this offer.", latestAlertMessage());

        // Covered: redeemed, and the server holds the voucher.
        redeemButton(list, 0).performClick();
        // OK confirms the redemption; the server then holds exactly one voucher.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> vouchers(me).length == 1);
        assertEquals("Free shoe rental", vouchers(me)[0].getRedemptionDescription());
        // 300 earned less 100 redeemed leaves 200.
        assertEquals(200, bowler(me).getTotalPoints() - bowler(me).getTotalPointRedemptions());

        // A redemption that then fails says so, after "Redeemed" or after the warning.
        api.stop();
        // Row 0 reaches the failing call through the "Redeemed" dialog, and row 1 below reaches it
        // through the warning; both end in the same alert.
        redeemButton(list, 0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Unable to connect. Please check your network connection.".equals(latestAlertMessage()));
        // The error alert is dismissed before the next row is tried.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        redeemButton(list, 1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Unable to connect. Please check your network connection.".equals(latestAlertMessage()));
    }

    // ---- E4 coupon ----

    @Test
    public void couponShowsTheServersBarCodeIsMarkedRedeemedAndCallsTheCenter() {
        Bowler me = signUp("Cora", "Pon");
        bowlPerfectGame(me);
        // Offer 32 is the free game voucher.
        UserVoucher voucher = redeemOffer(me, 32);
        // The center is read from the server, so the coupon gets the center's stored phone number.
        Center center = read((Callback<Center> cb) -> new CenterServices().getCenter(1, cb));
        Intent open = new Intent(app, SingleCouponActivity.class)
                .putExtra(SingleCouponActivity.OFFER_KEY, voucher).putExtra(SingleCouponActivity.CENTER_KEY, center);

        SingleCouponActivity coupon = start(SingleCouponActivity.class, open);
        // Opening the coupon shows the show-redeemed-coupon alert at once.
        assertEquals(app.getString(R.string.show_redeemed_coupon), latestAlertMessage());
        assertEquals(voucher.getRedemptionCode(), text(coupon, R.id.activity_single_coupon_redemption_code));
        assertEquals("Cora Pon", text(coupon, R.id.activity_single_coupon_bowler_name));
        assertEquals("555-0101", text(coupon, R.id.activity_single_coupon_center_phone));
        ImageView barCode = (ImageView) coupon.findViewById(R.id.activity_single_coupon_imageView4);
        // The bar code image arrives asynchronously from the server.
        waitFor(() -> barCode.getDrawable() != null);

        coupon.findViewById(R.id.activity_single_coupon_redemption_call_button).performClick();
        // The call button starts ACTION_CALL with a tel: Uri of the center's phone.
        Intent call = shadowOf(coupon).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:555-0101"), call.getData());

        coupon.findViewById(R.id.activity_single_coupon_redemption_code_mark_redeemed_button).performClick();
        // Mark redeemed finishes the coupon once the server accepts it, and the voucher then has a
        // collected date.
        waitFor(coupon::isFinishing);
        UserVoucher used = voucher(me, "Free game");
        assertNotNull(used.getCollectedDate());

        // Opened again, the coupon shows when it was claimed and cannot be redeemed twice.
        SingleCouponActivity claimed = start(SingleCouponActivity.class, new Intent(app, SingleCouponActivity.class)
                .putExtra(SingleCouponActivity.OFFER_KEY, used).putExtra(SingleCouponActivity.CENTER_KEY, center));
        // A collected voucher shows its claim status and hides the mark-redeemed button.
        assertTrue(text(claimed, R.id.activity_single_coupon_status).startsWith("Claimed "));
        assertEquals(View.GONE, claimed.findViewById(R.id.activity_single_coupon_redemption_code_mark_redeemed_button).getVisibility());
    }

    // ---- E5 More menu ----

    @Test
    public void eachMoreEntryOpensItsScreen() {
        HomeActivity home = home(signUp("Mo", "Ray"));

        // Each entry must leave exactly one child in the content frame; entries backed by a web
        // page also check the URL that was loaded.
        assertScreen(pick(home, MoreFragment.SELECTIONS.PRO_UPGRADE), ProMembershipFragment.class, "file:///android_asset/ProBenefits/ProBenefits.html");
        assertScreen(pick(home, MoreFragment.SELECTIONS.LIVE), LiveFragment.class, null);
        assertScreen(pick(home, MoreFragment.SELECTIONS.HELP), TourFragment.class, "file:///android_asset/Help.html");
        assertScreen(pick(home, MoreFragment.SELECTIONS.SHOP), StoreFragment.class, Api.getEnvironmentSiteUrl());
        assertScreen(pick(home, MoreFragment.SELECTIONS.BOWLMOR_TC), BowlmorTermsFragment.class, "file:///android_asset/BowlmorTerms.html");
        assertScreen(pick(home, MoreFragment.SELECTIONS.ACTION_BOWLING), ActionBowlingFragment.class, null);
        // The contest screen hides Home's action bar, and going back to index 0 shows it again.
        assertFalse(home.getSupportActionBar().isShowing());
        home.loadFragment(0);
        idle(500);
        assertTrue(home.getSupportActionBar().isShowing());

        // Contact us starts a chooser for an email intent rather than showing a fragment.
        pick(home, MoreFragment.SELECTIONS.CONTACT_US);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        // The mail goes to one fixed support address.
        assertArrayEquals(new String[]{"support@company.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        pick(home, MoreFragment.SELECTIONS.SIGN_OUT);
        // Sign out shows a DialogFragment tagged "Sign Out", and its No keeps the bowler logged
        // in.
        DialogFragment signOut = (DialogFragment) home.getFragmentManager().findFragmentByTag("Sign Out");
        assertTrue(signOut instanceof SignOutFragment);
        assertTrue(signOut.getDialog().isShowing());
        ((AlertDialog) signOut.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertTrue(session.isLoggedIn());
    }

    // ---- E6 Action Bowling ----

    @Test
    @Config(shadows = WebViewFileChooserResult.class)
    public void actionBowlingLogsInWithTheSessionTokenLoadsTheLobbyAndAnswersTheFileChooser() throws Exception {
        Bowler me = signUp("Abe", "Bowl");
        HomeActivity home = home(me);
        ActionBowlingFragment ab = (ActionBowlingFragment) pick(home, MoreFragment.SELECTIONS.ACTION_BOWLING);
        WebView web = (WebView) ab.getView().findViewById(R.id.fragment_action_bowling_web_view);
        String site = Api.getActionBowlingUrl();
        // The screen first loads the add page with the bowler's user id.
        waitFor(() -> (site + "/addActionBowling/" + me.getUserId()).equals(url(web)));

        // Without a site session the add page sends the WebView to the sign-in page, which the
        // fragment turns into a token login.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, site + "/signIn"));
        waitFor(() -> (site + "/lobby").equals(url(web)));
        // The token login leaves a session cookie for the site in the CookieManager.
        String cookie = CookieManager.getInstance().getCookie(site);
        assertTrue(cookie, cookie.startsWith("ab_session="));
        // The lobby is fetched again with that cookie, to check that the server sees the bowler as
        // signed in.
        assertTrue(page(site + "/lobby", cookie).contains("Signed in as Abe Bowl."));

        // The page's file chooser gets the picked picture back through Home.
        Uri[][] chosen = new Uri[1][];
        // A single-slot array lets the lambda store the chooser's answer.
        ValueCallback<Uri[]> answer = uris -> chosen[0] = uris;
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answer, null);
        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        // The picker is started for a result with the fragment's photo request code and an image
        // MIME type.
        assertEquals(ActionBowlingFragment.PHOTO_REQUEST_CODE, picker.requestCode);
        assertEquals("image/*", picker.intent.getType());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // The result goes to Home, which must pass it on to the page's callback.
        // WebViewFileChooserResult turns it into one Uri.
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picture));
        assertArrayEquals(new Uri[]{picture}, chosen[0]);

        // A confirm the page asks for and the bowler dismisses with back answers the page: cancelled.
        JsResult confirm = new JsResult(null);
        // The JsResult's receiver is null; the shadow records whether it was confirmed or
        // cancelled.
        shadowOf(web).getWebChromeClient().onJsConfirm(web, site + "/lobby", "Leave the lobby?", confirm);
        idle(50);
        // Backing out of the confirm dialog must cancel the JsResult.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        idle(50);
        assertTrue(shadowOf(confirm).wasCancelled());
    }

    // ---- E7 push ----

    @Test
    public void eachPushMessagePostsOneNotificationThatOpensTheApp() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Each RTItem is JSON with a Type and an Info object, and each Type has its own expected
        // title and message.
        push(notifications, new Intent().putExtra("message_type", "gcm")
                .putExtra("RTItem", "{\"Type\":\"PlainMessage\",\"Info\":{\"Message\":\"Lanes open late tonight\"}}"),
                "Rolltech", "Lanes open late tonight", LaunchActivity.class);
        push(notifications, new Intent().putExtra("message_type", "gcm")
                .putExtra("RTItem", "{\"Type\":\"NewChallenge\",\"Info\":{\"Name\":\"Bea Pin\"}}"),
                "New Challenge", "Bea Pin", LaunchActivity.class);
        push(notifications, new Intent().putExtra("message_type", "gcm")
                .putExtra("RTItem", "{\"Type\":\"ChallengeComplete\",\"Info\":{\"Name\":\"Bea Pin\",\"Result\":\"Won\"}}"),
                "Challenge Complete", "Bea Pin: Won", LaunchActivity.class);
        // A send_error carries its text in "message" and opens LoginActivity instead of
        // LaunchActivity.
        push(notifications, new Intent().putExtra("message_type", "send_error").putExtra("message", "Message not delivered"),
                "Rolltech", "Message not delivered", LoginActivity.class);
    }

    // ---- helpers ----

    /**
     * The device's WebView answers FileChooserParams.parseResult; Robolectric has no WebView
     * provider, so this gives the provider's answer: the picked item for RESULT_OK, else null.
     */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class WebViewFileChooserResult {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Only RESULT_OK with a data Uri gives a one-element array; a cancel, null data or a
            // missing Uri gives null.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }

    private void push(NotificationManager notifications, Intent message, String title, String text, Class<?> opens) {
        // Cleared first, so that exactly one notification per push can be asserted.
        notifications.cancelAll();
        // Google Play services broadcasts the push; the manifest's receiver asks for GCMService,
        // which the device then runs.
        app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).setPackage(app.getPackageName()));
        // The broadcast only records a service start, so the service is built and its intent
        // handled directly.
        idle(100);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GCMService.class, started).create().handleIntent();
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        // The custom contentView is inflated into a FrameLayout so its title and message views can
        // be read.
        View content = n.contentView.apply(app, new FrameLayout(app));
        assertEquals(title, ((TextView) content.findViewById(R.id.notification_text_title)).getText().toString());
        assertEquals(text, ((TextView) content.findViewById(R.id.notification_text_message)).getText().toString());
        // The notification's tap target is checked through the intent saved in its PendingIntent.
        assertEquals(opens.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    private static Fragment content(HomeActivity home) {
        return home.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * More from the drawer, then the entry's row; answers the screen in the content frame.
     */
    private static Fragment pick(HomeActivity home, MoreFragment.SELECTIONS entry) {
        // Index 4 is More. The entry is clicked by its enum ordinal, so the SELECTIONS order must
        // match the rows of the list.
        home.loadFragment(4);
        idle(100);
        MoreFragment more = (MoreFragment) content(home);
        shadowOf(more.getListView()).performItemClick(entry.ordinal());
        idle(200);
        return content(home);
    }

    private static void assertScreen(Fragment screen, Class<?> type, String page) {
        // A null page skips the URL check for screens that show no web page.
        assertEquals(type, screen.getClass());
        assertEquals(1, ((ViewGroup) screen.getActivity().findViewById(R.id.content_frame)).getChildCount());
        if (page != null) {
            assertEquals(page, url(screen.getView().findViewById(R.id.webview)));
        }
    }

    private UserVouchersActivity openVouchers(HomeActivity home, int points) {
        home.loadFragment(2);
        idle(100);
        View profile = content(home).getView();
        // Waiting for the exact points text makes sure redemptions made on the server have been
        // seen before the voucher list opens.
        waitFor(() -> (points + " points").equals(((TextView) profile.findViewById(R.id.points)).getText().toString()));
        profile.findViewById(R.id.profile_load_offers).performClick();
        UserVouchersActivity vouchers = (UserVouchersActivity) next(home);
        waitFor(() -> ((ListView) vouchers.findViewById(R.id.activity_user_vouchers_voucher_list)).getAdapter() != null);
        return vouchers;
    }

    /**
     * Waits for the activity to start one of the given type, passing over others it started (the
     * new game panel's location permission request).
     */
    private static Intent started(Activity from, Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Drains started activities until one of the type turns up; the others are consumed
            // and cannot be read later.
            for (Intent i = shadowOf(from).getNextStartedActivity(); i != null && found[0] == null; i = shadowOf(from).getNextStartedActivity()) {
                if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * The text of each row: a section's title or an offer's description.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = (TextView) row.findViewById(R.id.listview_redemption_offer_info_panel_title);
            // Section header rows have no info title, so their text is read from R.id.text
            // instead.
            rows.add((title != null ? title : (TextView) row.findViewById(R.id.text)).getText().toString());
        }
        return rows;
    }

    private static TextView redeemButton(ListView list, int position) {
        // Builds a fresh row view with no recycled view and returns its redeem button.
        return (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.listview_redemption_offer_redeem_panel_button);
    }

    /**
     * A single tap as the toolbar's gesture helper reads it.
     */
    private static void tap(View button) {
        // A down at (5, 5) followed by an up 50 ms later at the same point.
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(100);
    }

    /**
     * The relay messages started since the last call.
     */
    private List<SlackRelayService.ACTION> relayed() {
        List<SlackRelayService.ACTION> actions = new ArrayList<>();
        // Consumes every recorded service start; starts of other services are discarded as well.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            if (started.getComponent() != null && SlackRelayService.class.getName().equals(started.getComponent().getClassName())) {
                // Maps the intent's action string back to the enum value.
                actions.add(SlackRelayService.ACTION.byValue(started.getAction()));
            }
        }
        return actions;
    }

    private static String url(View webView) {
        return shadowOf((WebView) webView).getLastLoadedUrl();
    }

    private static String page(String url, String cookie) throws Exception {
        // A plain GET that sends the cookie, with the body read fully and decoded as UTF-8.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Cookie", cookie);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    private static Package activePackage(Bowler bowler) {
        // The package the server currently holds for the bowler, which is the default one until a
        // purchase is posted.
        return read((Callback<Package> cb) -> new BowlerServices().getPackageForBowler(bowler.getUserId(), cb));
    }

    private static Bowler bowler(Bowler bowler) {
        return read((Callback<Bowler> cb) -> new BowlerServices().getBowler(bowler.getUserId(), cb));
    }

    private static UserVoucher[] vouchers(Bowler bowler) {
        return read((Callback<UserVoucher[]> cb) -> new BowlerServices().getBowlerVouchers(bowler.getUserId(), cb));
    }

    private static UserVoucher voucher(Bowler bowler, String description) {
        // Returns the first voucher whose description matches; if none matches, the test fails.
        for (UserVoucher v : vouchers(bowler)) {
            if (description.equals(v.getRedemptionDescription())) {
                return v;
            }
        }
        throw new AssertionError("no voucher " + description);
    }

    /**
     * Redeems one of Millbrook Lanes' offers through the app's own call.
     */
    private static UserVoucher redeemOffer(Bowler bowler, int offerId) {
        CenterRedemptionOffer.RedeemCenterOfferRequest request = new CenterRedemptionOffer.RedeemCenterOfferRequest();
        // Offers belong to bowling alley 1, and the redemption id picks the offer.
        request.setBowlingAlleyId(1);
        request.setRedemptionId(offerId);
        return read((Callback<UserVoucher> cb) -> new BowlerServices().redeemCenterOffer(bowler.getUserId(), request, cb));
    }

    /**
     * Twelve strikes on lane 1 of Millbrook Lanes, posted and completed through the app's game
     * calls: 300 points.
     */
    private static void bowlPerfectGame(Bowler bowler) {
        GameServices games = new GameServices();
        // Creates the game and the registration whose ids the throws and the completion call need.
        UserRegistrationResponse reg = read((Callback<UserRegistrationResponse> cb) -> games.createGame(bowler.getUserId(),
                new UserRegistrationRequest(1, 1, 1, false, 0, new ArrayList<UserRegistrationRequest.Challenge>()), cb));
        // Squares 1, 3, …, 19 open frames 1 to 10, and 20 and 21 are the tenth frame's extra
        // balls. Frame = min(10, (square + 1) / 2), so 19 → 10, 20 → 10 and 21 → 11, capped to 10.
        for (int square : new int[]{1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 20, 21}) {
            BallThrow strike = new BallThrow();
            strike.setUserId(bowler.getUserId());
            strike.setGameId(reg.getGameId());
            strike.setLaneNumber(1);
            strike.setPosition(1);
            strike.setSquare(square);
            strike.setFrame(Math.min(10, (square + 1) / 2));
            strike.setFirstSquare(true);
            strike.setIsStrike(true);
            // Each throw is a strike: ten pins down and none standing.
            strike.setSquarePinLeave(10);
            strike.setStandingPinsAsBinary("0000000000");
            // read is called for each throw, so the throws are posted in square order.
            read((Callback<BallThrowResponse> cb) -> games.postBallThrow(strike, cb));
        }
        // Completing the game finishes it on the server; the voucher and offer tests count each
        // such game as 300 points.
        read((Callback<Game.CompletionResponse> cb) -> games.completeGame(bowler.getUserId(), reg.getUserRegistrationId(),
                new Game.CompletionRequest(reg.getGameId()), cb));
    }
}
