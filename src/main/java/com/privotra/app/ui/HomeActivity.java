/*
 * Hosts the signed-in bowler's main screen: a navigation drawer with five entries, plus callbacks
 * from the hosted fragments, swaps fragments into a single content frame. A drawer tap only checks
 * a row and closes the drawer; the fragment for the checked row loads once the drawer has closed.
 * Most screens opened from fragment callbacks go through loadContentFragment, which records the
 * current title so back navigation can restore it. Network work goes through BowlerServices with
 * inline callbacks that report outcomes in an alert dialog. Billing results arriving in
 * onActivityResult are relayed to a message service and, when successful, posted to the server as
 * a package purchase.
 */
package com.privotra.app.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.privotra.app.R;
import com.privotra.app.RolltechApplication;
import com.privotra.app.constants.Analytics;
import com.privotra.app.constants.Api;
import com.privotra.app.constants.Api.CountResponse;
import com.privotra.app.constants.Api.GenericResponse;
import com.privotra.app.constants.Notifications;
import com.privotra.app.core.game.GameInfo;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.models.Bowler.FollowRequest;
import com.privotra.app.core.models.Challenge;
import com.privotra.app.core.models.Package.PackagePurchaseRequest;
import com.privotra.app.core.models.Package.PackagePurchaseResponse;
import com.privotra.app.core.models.Package.PackageUpdateRequest;
import com.privotra.app.core.models.Package.PackageUpdateResponse;
import com.privotra.app.core.services.BowlerServices;
import com.privotra.app.core.services.GooglePlayServices;
import com.privotra.app.core.services.SlackRelayService;
import com.privotra.app.core.session.SessionManager;
import com.privotra.app.ui.adapter.DrawerAdapter;
import com.privotra.app.ui.more.ActionBowlingFragment;
import com.privotra.app.ui.more.BowlmorTermsFragment;
import com.privotra.app.ui.more.MoreFragment;
import com.privotra.app.ui.more.ProMembershipFragment;
import com.privotra.app.ui.more.PromoCodeFragment;
import com.privotra.app.ui.more.SignOutFragment;
import com.privotra.app.ui.more.StoreFragment;
import com.privotra.app.ui.more.TourFragment;
import com.privotra.app.ui.profile.BadgesFragment;
import com.privotra.app.ui.profile.ProfilePhotoFragment;
import com.privotra.app.util.DataStore;
import com.privotra.app.util.RolltechAnalytics;
import com.privotra.app.util.Strings;

import java.util.ArrayList;

import net.ralrobex.lib.BundleBuilder;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements the callback interfaces of the hosted fragments, so each fragment reports selections
 * back here and this activity decides which fragment replaces the content frame next. Requires a
 * Bowler in the launching intent under BOWLER_KEY.
 */
public class HomeActivity extends ActionBarActivity
        implements MoreFragment.Callback, PromoCodeFragment.Callback, SignOutFragment.Callback,
        ProfileFragment.FragmentCallback, FriendsFragment.Callback, FindFriendsFragment.Callback,
        NewGameFragment.Callback, ProfilePhotoFragment.Callback {

    /**
     * Intent extra key under which the launching activity must put a serializable Bowler; onCreate
     * finishes the activity when it is absent.
     */
    public static final String BOWLER_KEY = "BOWLER_KEY";
    private static final String LOGTAG = "Home Activity";
    /**
     * The signed-in bowler, whose user id every server call here uses; the follow and unfollow
     * helpers reach it through this.bowler because their parameter shadows it.
     */
    private Bowler bowler;

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * These three arrays are parallel: index i gives the title, icon and fragment class of drawer
     * row i, so an entry must be added or removed in all three at the same position. Other methods
     * check row 0 for the new game screen and row 1 for the game history screen by index.
     */
    private String[] drawerTitles = {"Bowl", "My Games", "Me", "Action Bowling", "More"};
    private int[] drawerIcons = {R.drawable.bowltab, R.drawable.gamestab, R.drawable.metab, R.drawable.icon_action_bowling, R.drawable.moretab};
    private Class<?>[] drawerClasses = {NewGameFragment.class, MySeriesFragment.class,  ProfileFragment.class, ActionBowlingFragment.class, MoreFragment.class};

    /**
     * The fragment most recently put in the content frame by the loaders that assign it, kept so
     * onActivityResult can hand the photo picker result to it.
     */
    private Fragment currentFragment;

    /**
     * Counts from the server, both refreshed on every resume and the following count again after
     * each successful follow or unfollow; they stay 0 until the first response arrives.
     */
    private Integer followerCount = 0;
    private Integer followingCount = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        // Assign the UI elements.
        assignUIElements();

        // Ensure the screen stays on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Set up the version bar in case we need to display a bar above the title.
        LinearLayout versionBar = (LinearLayout) findViewById(R.id.activity_home_version_bar);
        // Debug builds get a red bar and staging builds an opaque violet one; any other
        // environment leaves the bar as the layout declares it.
        switch (Api.getCurrentEnvironment()) {
            case DEBUG:
                versionBar.setVisibility(View.VISIBLE);
                versionBar.setBackgroundColor(getResources().getColor(R.color.secondary_red));
                break;
            case STAGING:
                versionBar.setVisibility(View.VISIBLE);
                versionBar.setBackgroundColor(Color.argb(255, 125, 0, 255));
                break;
            default:
                break;
        }

        // Assign the bowler from the calling intent.
        bowler = (Bowler) getIntent().getSerializableExtra(BOWLER_KEY);

        // Check if we have a valid bowler object. If not, bail out.
        if (bowler == null) {
            Log.e(LOGTAG, "Bowler not found.");
            // finish() only schedules the activity's end; the else branch is what keeps the drawer
            // and the first fragment from being set up with no bowler.
            finish();
        } else {

            // Set up the Universal Image Library
            ImageLoader.getInstance().init(RolltechApplication.getUILConfig(this));

            // Set up the navigation drawer.
            setupDrawer();

            // Load the first fragment into the content pane.
            loadFirstFragment();

            // Check to see if our account has been upgraded.
            RolltechApplication.getSessionManager().checkIfAccountIsUpgraded();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both counts are fetched again each time the activity resumes, so they follow the server
        // state whenever the screen returns to the foreground.
        retrieveFollowersList();
        retrieveFollowingList();
    }

    private void assignUIElements() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);
    }

    /**
     * Must run after assignUIElements, since it uses drawerList and drawerLayout, and before
     * loadFirstFragment, which checks drawer rows.
     */
    private void setupDrawer() {
        // Load the navigation elements into the drawer list.
        getResources().getStringArray(R.array.navigation_items);
        drawerList.setAdapter(new DrawerAdapter(this, drawerTitles, drawerIcons));
        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        // The toggle animates the action bar's drawer indicator and, through these overrides,
        // performs the actual navigation when the drawer finishes closing.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Load the fragment for the selected item once the drawer has closed.

                int position = drawerList.getCheckedItemPosition();
                // Loading here instead of in the click listener lets the close animation finish
                // before the fragment swap. Example: tapping "Me" checks row 2 and closes the
                // drawer, and only then is the profile loaded. Closing the drawer without a tap
                // loads the still-checked row again.
                loadFragment(position);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Show the activity title while the drawer is open.

                setTitle(getResources().getString(R.string.title_activity_home));
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        // These two calls let taps on the app icon reach the toggle through onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

    }

    /**
     * Builds the fragment for a drawer row, shows it, checks the row and sets the title to the
     * row's label; position must be 0 to 4 to index drawerClasses and drawerTitles. Every entry
     * but Action Bowling is loaded with a null history title, so it replaces the content without a
     * back step. Action Bowling is pushed under its own title, so back returns to the previous
     * screen.
     */
    public void loadFragment(int position) {

        String historyTitle = null;
        Fragment fragment = null;
        Class<?> fragmentClass = drawerClasses[position];
        // The action bar that Action Bowling hides comes back for every other drawer entry.
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
        // Fragments that report back to this activity get it registered as their callback; the
        // others are built only from the bowler or with no arguments.
        if (fragmentClass == ProfileFragment.class) {
            fragment = ProfileFragment.newInstance(bowler).setCallback(this);
        } else if (fragmentClass == NewGameFragment.class) {
            fragment = NewGameFragment.newInstance(bowler).setCallback(this);
        }  else if (fragmentClass == MySeriesFragment.class) {
            fragment = MySeriesFragment.newInstance(bowler);
        } else if (fragmentClass == LiveFragment.class) {
            fragment = LiveFragment.newInstance(bowler);
        } else if (fragmentClass == MoreFragment.class){
            fragment =  MoreFragment.newInstance();
        } else if (fragmentClass == ActionBowlingFragment.class) {
            // The action bar stays hidden for this screen until onBackPressed or another drawer
            // entry shows it again.
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
            fragment = ActionBowlingFragment.newInstance();
            historyTitle = "ACTION BOWLING";
        }
        else {
            // A class in drawerClasses with no branch here leaves fragment null, so nothing new is
            // shown, yet currentFragment and the title still change.
            Log.e(LOGTAG, fragmentClass.toString() + " Not found");
        }

        if (fragment != null) {
            loadContentFragment(fragment, historyTitle);
            drawerList.setItemChecked(position, true);
        }
        // currentFragment receives the forwarded results for Action Bowling's photo picker in
        // onActivityResult, so it has to track the most recently loaded screen.
        currentFragment = fragment;
        setTitle(drawerTitles[position]);
    }

    /**
     * Maps a More menu row to its action, using id as an ordinal into MoreFragment.SELECTIONS, so
     * it must lie within that enum's range. Every case but contact logs an analytics event first,
     * then either replaces the content with a back stack entry, so back returns to the More list,
     * or opens another activity or a dialog. Any selection without its own case falls through to
     * the tour screen.
     */
    @Override
    public void onMoreMenuItemSelected(int id) {
        Log.d(LOGTAG, "Selection made");
        switch (MoreFragment.SELECTIONS.values()[id]) {
            case PRO_UPGRADE:
                RolltechAnalytics.trackEvent(this, Analytics.Event.MORE_GO_PRO);
                loadContentFragment(ProMembershipFragment.newInstance(), "MEMBERSHIP");
                break;
            case CONTACT_US:
                // Opens a chooser for apps that handle the message/rfc822 type, with the support
                // address and subject filled in and an empty body.
                Intent sendMail = new Intent(Intent.ACTION_SEND);
                sendMail.setType("message/rfc822");
                sendMail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sendMail.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
                sendMail.putExtra(Intent.EXTRA_SUBJECT, "Android Feedback");
                sendMail.putExtra(Intent.EXTRA_TEXT   , "");
                startActivity(Intent.createChooser(sendMail, null));
                break;
            case SIGN_OUT:
                RolltechAnalytics.trackEvent(this, Analytics.Event.LOGOUT);
                // The event is logged before the user confirms; the actual sign out runs later in
                // onSignOut when the dialog calls back.
                SignOutFragment.newInstance(null).setCallback(this).show(getFragmentManager(), getString(R.string.more_sign_out_title));
                break;
            case SHOP:
                RolltechAnalytics.trackEvent(this, Analytics.Event.MORE_SHOP);
                loadContentFragment(StoreFragment.newInstance(), "SHOP");
                break;
            case LIVE:
                RolltechAnalytics.trackEvent(this, Analytics.Event.LIVE);
                loadContentFragment(LiveFragment.newInstance(bowler), "WATCH LIVE");
                break;
            case ACTION_BOWLING:
                RolltechAnalytics.trackEvent(this, Analytics.Event.ACTION_BOWLING);
                // As in loadFragment, Action Bowling hides the action bar, and currentFragment is
                // set to this instance so photo picker results reach it.
                if (getSupportActionBar() != null) {
                    getSupportActionBar().hide();
                }
                currentFragment = ActionBowlingFragment.newInstance();
                loadContentFragment(currentFragment, "ACTION BOWLING");
                break;
            case BOWLMOR_TC:
                RolltechAnalytics.trackEvent(this, Analytics.Event.MORE_BOWLMOR_TC);
                loadContentFragment(BowlmorTermsFragment.newInstance(), "BOWLMOR T&C");
                break;
            default:
                RolltechAnalytics.trackEvent(this, Analytics.Event.MORE_HELP);
                loadContentFragment(TourFragment.newInstance(), "TOUR");
                break;
        }
    }

    /**
     * Sends the promo code as a package update for the signed-in bowler, with no check on the code
     * before sending. The outcome is shown as a fixed congratulation on success or as the error
     * message the callback receives.
     */
    @Override
    public void onPromoCodeEntered(String promoCode) {
        Log.d(LOGTAG, "Promotional code entered: " + promoCode);

        /**
         * Inline callback handler
         */
        com.privotra.app.util.Callback<PackageUpdateResponse> callback = new com.privotra.app.util.Callback<PackageUpdateResponse>() {
            @Override
            public void success(PackageUpdateResponse packageUpdateResponse, Response response) {
                showAlertMessage("Congratulations!");
            }

            @Override
            public void failure(RetrofitError error, Response response, String errorMessage) {
                showAlertMessage(errorMessage);
            }
        };

        BowlerServices bowlerServices = new BowlerServices();
        PackageUpdateRequest request = new PackageUpdateRequest(promoCode);
        bowlerServices.updatePackageForBowler(bowler.getUserId(), request, callback);
    }

    /**
     * Clears local state in three layers, stored data, web cookies and session preferences, before
     * leaving. The relaunch intent targets an ACTION_MAIN activity with the default category
     * inside this app's own package, and finish() removes this screen so back cannot return to it.
     */
    @Override
    public void onSignOut() {
        Log.d(LOGTAG, "Sign Out");

        // Clear the stored data.
        DataStore.clear(this);

        // Clear the session data.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();

        // Clear the preferences.
        SessionManager sessionManager = new SessionManager(this);
        sessionManager.logOut();

        // Return to the main start activity.
        Intent intent = new Intent();
        intent.setPackage(RolltechApplication.getAppContext().getPackageName());
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        startActivity(intent);
        finish();
    }

    /**
     * Back first restores the action bar, which Action Bowling may have hidden. With entries on
     * the back stack, it restores the title recorded when the top entry was committed and pops
     * that entry; otherwise the activity handles back normally. Example: on the "Me" screen,
     * opening badges records "Me"; back then sets the title to "Me" and pops to the profile.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getFragmentManager();

        // Show support action bar if not already showing
        if (getSupportActionBar() != null && !getSupportActionBar().isShowing()) {
            getSupportActionBar().show();
        }

        if (fragmentManager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
            // This is the activity title captured by loadContentFragment; a null title leaves the
            // current one unchanged.
            String oldTitle = (String)entry.getBreadCrumbTitle();
            if (oldTitle != null) {
                setTitle(oldTitle);
            }
             getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle is told about configuration changes so its drawer indicator matches the new
        // configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Shows a non-cancelable message whose single button only dismisses it. The isFinishing check
     * skips the dialog when a network callback returns after the activity has begun to finish,
     * since showing a dialog for a finishing activity can fail.
     */
    public void showAlertMessage(final String alertMessage) {
        if (!isFinishing()) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(alertMessage);
        builder.setCancelable(false);
        builder.setNegativeButton("Okay", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        }
    }

    /**
     * Handles a billing result that both the activity result and the billing response report as
     * OK. It relays the raw data and signature to the message service, tracks the purchase, picks
     * the package type from the last product id, then posts the purchase to the server. On success
     * it shows a congratulation and runs the account upgrade check again.
     */
    public void purchaseSuccessful (final String data, final String signature) {
        Log.d(LOGTAG, "Purchase response received");
        SlackRelayService.message(this, SlackRelayService.ACTION.PURCHASE_COMPLETED, bowler.getUserId(),
                BundleBuilder.instance().setArg("ENVIRONMENT", Api.getCurrentEnvironment())
                        .setArg("PURCHASE DATA", data)
                        .setArg("PURCHASE DATA SIGNATURE", signature)
                        .buildJson().toString());

        /**
         * Inline callback handler
         */
        com.privotra.app.util.Callback<PackagePurchaseResponse> callback = new com.privotra.app.util.Callback<PackagePurchaseResponse>() {
            @Override
            public void success(PackagePurchaseResponse packageUpdateResponse, Response response) {
                showAlertMessage("Congratulations!");

                // Check if the account has been upgraded
                RolltechApplication.getSessionManager().checkIfAccountIsUpgraded();
            }

            @Override
            public void failure(RetrofitError error, Response response, String errorMessage) {
                showAlertMessage(errorMessage);
            }
        };

        // Track the purchase
        RolltechAnalytics.trackPurchase(this, "PRO");

        // Yearly products map to package type 3, all others to 2.
        String productId = GooglePlayServices.getLastProductId(this);
        // Example: a product id equal to either of the two yearly ids gives 3; any other id gives
        // 2.
        int packageType = (
                (productId.equals("rolltechproyearly")) ||
                        (productId.equals("rolltechproyearlysummer2015sale")))
                        ? 3 : 2;

        // The purchase data string is Base64 encoded before sending, while the signature is passed
        // unchanged.
        PackagePurchaseRequest request = new PackagePurchaseRequest(packageType, signature, Base64.encodeToString(data.getBytes(), Base64.DEFAULT));
        BowlerServices bowlerServices = new BowlerServices();
        bowlerServices.purchasePackageForBowler(bowler.getUserId(), request, callback);

    }

    /**
     * Only relays the failure details to the message service; the bowler sees no dialog and no
     * server request is made. resultCode is the activity result and responseCode the billing
     * response read from the result intent.
     */
    public void purchaseFailure (final int resultCode, final GooglePlayServices.ResponseCode responseCode, final String data, final String signature) {
        SlackRelayService.message(this, SlackRelayService.ACTION.PURCHASE_FAILED, bowler.getUserId(),
                BundleBuilder.instance().setArg("ENVIRONMENT", Api.getCurrentEnvironment())
                        .setArg("RESULT CODE", resultCode)
                        .setArg("RESPONSE CODE", responseCode)
                        .setArg("PURCHASE DATA", data)
                        .setArg("PURCHASE DATA SIGNATURE", signature)
                        .buildJson().toString());
    }

    /**
     * Handles three request codes: the billing purchase flow, the in-game activity, which on
     * success opens the membership screen, and the photo picker, whose result goes to
     * currentFragment. The superclass is called afterwards in every case, so its own result
     * handling still runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 25552) {
            // A result with no data is read like one with no extras, so it is still relayed.
            if (data == null) {
                data = new Intent();
            }
            // A missing RESPONSE_CODE extra is read as 0 before conversion.
            GooglePlayServices.ResponseCode responseCode = GooglePlayServices.ResponseCode.valueOf(data.getIntExtra("RESPONSE_CODE", 0));
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            // Empty or missing purchase data and signature are replaced with fixed marker text, so
            // the relayed report always has a value for each field.
            if (Strings.isEmpty(purchaseData)) {
                purchaseData = "EMPTY DATA";
            }
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (Strings.isEmpty(dataSignature)) {
                dataSignature = "EMPTY SIGNATURE";
            }
            // Success needs both codes to be OK. Example: if the user cancels, resultCode is not
            // RESULT_OK and the failure path runs whatever the response code; an OK activity
            // result with any non-OK billing code also counts as a failure.
            if (resultCode == RESULT_OK) {
                switch (responseCode) {
                    case RESULT_OK:
                        purchaseSuccessful(purchaseData, dataSignature);
                        break;
                    default:
                        purchaseFailure(resultCode, responseCode, purchaseData, dataSignature);
                }
            } else {
                purchaseFailure(resultCode, responseCode, purchaseData, dataSignature);
            }
        }
        else if (requestCode == InGameActivity.RESULT_KEY) {
            if (resultCode == RESULT_OK) {
                loadContentFragment(ProMembershipFragment.newInstance(), "MEMBERSHIP");
            }
        } else if (requestCode == ActionBowlingFragment.PHOTO_REQUEST_CODE) {
            // Forwarding to currentFragment works only while the fragment that launched the picker
            // is still the one tracked here.
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onFollowersSelected(Bowler bowler) {
        loadFriends(bowler, false);
    }

    @Override
    public void onFollowingSelected(Bowler bowler) {
        loadFriends(bowler, true);
    }

    /**
     * onFollowingSelected passes true and onFollowersSelected passes false; the list is pushed on
     * the back stack under the friends title and becomes currentFragment.
     */
    protected void loadFriends(Bowler bowler, boolean following) {
        Fragment fragment = FriendsFragment.newInstance(bowler, following).setCallback(this);
        if (fragment != null) {
            loadContentFragment(fragment, getString(R.string.friends));
        }
        currentFragment = fragment;
        setTitle(R.string.friends);
    }

    /**
     * The content changes in this activity go through here. The current activity title is saved as
     * the breadcrumb title before the frame is replaced, and onBackPressed restores it. Only a
     * non-null historyTitle adds the transaction to the back stack, so passing null means back
     * will not return to the previous screen.
     */
    private void loadContentFragment(Fragment fragment, String historyTitle) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setBreadCrumbTitle(getTitle());
        transaction.replace(R.id.content_frame, fragment);
        if (historyTitle != null) {
            transaction.addToBackStack(historyTitle);
        }
        transaction.commit();
    }

    /**
     * Opens the new game screen with the accepted challenges, without a back stack entry, and
     * checks drawer row 0 so the drawer matches the Bowl entry.
     */
    private void newGameWithChallenges(Bowler bowler, ArrayList<Challenge> challenges) {
        Fragment fragment = NewGameFragment.newInstance(bowler, challenges).setCallback(this);
        if (fragment != null) {
            loadContentFragment(fragment, null);
            drawerList.setItemChecked(0, true);
        }
        currentFragment = fragment;
        setTitle(drawerTitles[0]);
    }

    @Override
    public void onFriendsError(String errorMessage) {
        //nop
    }

    @Override
    public void onFriendSelected(Bowler bowler) {
        loadProfile(bowler);
    }

    @Override
    public void onChallengesAccepted(Bowler bowler, ArrayList<Challenge> challenges) {
        newGameWithChallenges(bowler, challenges);
    }

    @Override
    public void onFollowSelected(Bowler bowler) {
        followBowler(bowler);
    }

    @Override
    public void onUnfollowSelected(Bowler bowler) {
        unfollowBowler(bowler);
    }

    @Override
    public void onBadgesSelected(int bowlerId) {
        loadBadges(bowlerId);
    }

    @Override
    public void onFindFriendsSelected() {
        loadFriendsSearch();
    }

    /**
     * Only the signed-in bowler's own id opens the photo editor; a selection carrying any other
     * bowler's id is ignored.
     */
    @Override
    public void onProfilePhotoSelected(int bowlerId) {
        if (bowler.getUserId() == bowlerId) {
            loadProfilePhoto();
        }
    }

    @Override
    public void onProfilePhotoUpdated() {
    }

    /**
     * Profiles, badges and friend search are each pushed onto the back stack and become
     * currentFragment, so back returns to the screen that opened them.
     */
    protected void loadProfile(Bowler bowler) {
        currentFragment = ProfileFragment.newInstance(bowler).setCallback(this);
        loadContentFragment(currentFragment, getString(R.string.bowler_profile));
    }

    protected void loadBadges(int bowlerId) {
        currentFragment = BadgesFragment.newInstance(bowlerId);
        loadContentFragment(currentFragment, getString(R.string.badges));
    }

    protected void loadFriendsSearch() {
        currentFragment = FindFriendsFragment.newInstance().setBowler(bowler).setCallback(this);
        loadContentFragment(currentFragment, getString(R.string.find_friends));
    }

    /**
     * The photo editor is opened with its title resource and the true flag and pushed onto the
     * back stack, but unlike the other loaders it does not replace currentFragment.
     */
    protected void loadProfilePhoto() {
        ProfilePhotoFragment fragment = ProfilePhotoFragment.newInstance(R.string.title_profile_photo_update, true)
                .setBowler(bowler).setCallback(this);
        loadContentFragment(fragment, "Profile Photo");
    }

    /**
     * Only records the tap: it logs the screen, checks the row and closes the drawer. The fragment
     * itself is loaded by the toggle's onDrawerClosed, which reads the row checked here.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            RolltechAnalytics.trackScreen(HomeActivity.this, drawerTitles[position]);
            drawerList.setItemChecked(position, true);
            drawerLayout.closeDrawer(drawerList);
        }
    }

    // MARK - Followers list retrieval
    private void retrieveFollowersList() {

        /**
         * Inline callback handler
         */
        com.privotra.app.util.Callback<CountResponse> followersCallback = new com.privotra.app.util.Callback<CountResponse>() {
            @Override
            public void success(CountResponse results, Response response) {
                // A null body leaves the previous count in place; a failure shows an alert, so a
                // failed refresh on resume brings up a dialog.
                if (results != null) {
                    followerCount = results.getCount();
                }
            }

            @Override
            public void failure(RetrofitError error, Response response, String errorMessage) {
                showAlertMessage(errorMessage);
            }
        };

        BowlerServices bowlerServices = new BowlerServices();
        bowlerServices.getFollowerCount(bowler.getUserId(), followersCallback);
    }

    // MARK - Following list retrieval
    private void retrieveFollowingList() {

        /**
         * Inline callback handler
         */
        com.privotra.app.util.Callback<CountResponse> followingCallback = new com.privotra.app.util.Callback<CountResponse>() {
            @Override
            public void success(CountResponse results, Response response) {
                if (results != null) {
                    followingCount = results.getCount();
                }
            }

            @Override
            public void failure(RetrofitError error, Response response, String errorMessage) {
                showAlertMessage(errorMessage);
            }
        };

        BowlerServices bowlerServices = new BowlerServices();
        // Same pattern as the follower request; followBowler and unfollowBowler also call this
        // after success.
        bowlerServices.getFollowingCount(bowler.getUserId(), followingCallback);
    }

    // MARK - Follow a Bowler
    protected void followBowler(Bowler bowler) {
        Log.d(LOGTAG, "Following bowlers");
        // The target id is copied to a final local so the callback can broadcast it after the
        // request completes.
        final int bowlerId = bowler.getUserId();

        com.privotra.app.util.Callback<GenericResponse> callback = new com.privotra.app.util.Callback<GenericResponse>() {
            @Override
            public void success(GenericResponse result, Response response) {
                showAlertMessage("Following!");

                // Local listeners learn the new follow state for this bowler id, and the following
                // count is then refreshed from the server.
                LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(Notifications.followStatus(bowlerId, true));

                retrieveFollowingList();
            }


            @Override
            public void failure(RetrofitError error, Response response, String errorMessage) {
                showAlertMessage(errorMessage);
            }
        };

        BowlerServices bowlerServices = new BowlerServices();
        FollowRequest request = new FollowRequest(bowlerId);
        // The request is made for the signed-in bowler, this.bowler, while the parameter bowler is
        // the one being followed.
        bowlerServices.followBowler(this.bowler.getUserId(), request, callback);
    }

    // MARK - Unfollow a Bowler
    protected void unfollowBowler(Bowler bowler) {
        Log.d(LOGTAG, "Unfollowing bowlers");
        final int bowlerId = bowler.getUserId();

        com.privotra.app.util.Callback<GenericResponse> callback = new com.privotra.app.util.Callback<GenericResponse>() {
            @Override
            public void success(GenericResponse result, Response response) {
                showAlertMessage("Unfollowed!");

                LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(Notifications.followStatus(bowlerId, false));

                retrieveFollowingList();
            }


            @Override
            public void failure(RetrofitError error, Response response, String errorMessage) {
                showAlertMessage(errorMessage);
            }
        };

        BowlerServices bowlerServices = new BowlerServices();
        // Both ids go in the call, first the signed-in bowler and then the one being unfollowed;
        // success broadcasts false for that id.
        bowlerServices.unfollowBowler(this.bowler.getUserId(), bowler.getUserId(), callback);
    }


    // Pro upgrade
    @Override
    public void onGoProUpgrade() {
        // Opens the membership screen with a back stack entry, as the More menu's upgrade entry
        // does.
        loadContentFragment(ProMembershipFragment.newInstance(), "MEMBERSHIP");
    }

    // Stub
    @Override
    public void onGoProCancel() {
        //nop
    }

    // Resume the active game
    @Override
    public void onResumeActiveGame(GameInfo game) {
        resumeGame(game);
    }


    /**
     * Picks the opening screen: a game saved in DataStore is resumed only when it is non-null,
     * reports isComplete and has the same user id as the signed-in bowler; otherwise drawer row 0
     * loads. Example: a saved game from a different account falls through to the new game screen.
     */
    private void loadFirstFragment() {
        GameInfo game = (GameInfo) DataStore.getObject(this, "SAVED_GAME_KEY", GameInfo.class);
        if ((game != null) && (game.isComplete()) && (game.getBowler().getUserId() == bowler.getUserId())) {
            resumeGame(game);
        }
        else {
            loadFragment(0);
        }
    }

    /**
     * Shows the game history screen for the given game, pushed onto the back stack under its menu
     * title, then checks drawer row 1 and sets that title.
     */
    private void resumeGame(GameInfo game) {
        Fragment fragment = MySeriesFragment.newInstance(game);
        loadContentFragment(fragment, getResources().getString(R.string.menu_item_my_games));
        drawerList.setItemChecked(1, true);
        currentFragment = fragment;
        setTitle(getResources().getString(R.string.menu_item_my_games));
    }





}
