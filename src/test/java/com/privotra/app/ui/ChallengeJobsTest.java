/*
 * Drives the challenge screens end to end under Robolectric. Each test creates bowlers with
 * signUp, and creates or bowls their games with challenges through the app's game and bowler
 * services. It then opens Home, the new-game panel or the profile, works the
 * SelectChallengesActivity pages, and reads the outcome back from the server through incoming. The
 * helpers fall into game setup (incoming, register, bowl) and screen access (home, newGamePanel,
 * startGame, challenges, tab, page, row, mark, cardOf). Order matters: a bowler must be logged in
 * before home() loads them from the session, and newGamePanel must run before startGame. Lists
 * load asynchronously, so checks on them go through waitFor or idle.
 */
package com.privotra.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.privotra.app.AppTest;
import com.privotra.app.R;
import com.privotra.app.RolltechApplication;
import com.privotra.app.constants.Api;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.models.Challenge;
import com.privotra.app.core.models.UserRegistrationRequest;
import com.privotra.app.core.models.UserRegistrationResponse;
import com.privotra.app.core.services.BowlerServices;
import com.privotra.app.core.services.GameServices;
import com.privotra.app.ui.dialog.GoProPaywallFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Challenges (D1, D2) against the stand-in servers, with Ann signed in and Bea and Cal as the
 * other bowlers. The others' games are registered, bowled and completed through the app's own
 * game calls, as the in-game screen and the game card post them.
 */
public class ChallengeJobsTest extends AppTest {

    /**
     * Set by each test from signUp. JUnit 4 builds a new test instance for each test method, so no
     * bowler carries over from one test to another; the lambdas passed to read reach these fields
     * through this.
     */
    private Bowler ann;
    private Bowler bea;
    private Bowler cal;

    @Test
    public void newGamePanelSendsAnAcceptedAndANewHandicapChallengeWithTheGame() {
        ann = signUp("Ann", "Lane");
        cal = signUp("Cal", "Pike");
        bea = signUp("Bea", "Stone");
        // bea's game carries a Scratch challenge to ann, and bea follows ann. From ann's side bea
        // therefore shows as pending, then as active once accepted, and again in the followers
        // tab.
        register(bea, new UserRegistrationRequest.Challenge("Scratch", ann.getUserId()));
        ChallengeJobsTest.<Api.GenericResponse>read(c -> new BowlerServices().followBowler(bea.getUserId(), new Bowler.FollowRequest(ann.getUserId()), c));
        logIn(ann);
        // Without Pro, the panel's challenge button opens the paywall instead of this screen, as
        // the third test checks.
        goPro();
        HomeActivity home = home();
        View panel = newGamePanel(home);
        panel.findViewById(R.id.fragment_newgame_challenge_panel).performClick();
        // The panel starts the challenges screen for a result; asked keeps its intent so that the
        // result can be handed back to Home after Done.
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        SelectChallengesActivity select = challenges(asked.intent);
        View screen = select.getWindow().getDecorView();

        // Opened from the new-game panel, page 0 holds the pending challenges. Accepting the only
        // row empties it, and the Done button counts 1.
        RecyclerView pending = page(select, 0);
        waitFor(() -> pending.getChildCount() == 1);
        assertEquals("SCRATCH", text(pending.getChildAt(0), R.id.test_item_challenge_type));
        row(pending, "Bea Stone").findViewById(R.id.test_item_action_positive).performClick();
        idle(100);
        assertEquals(0, pending.getChildCount());
        assertEquals("DONE (1 CHALLENGES)", text(screen, R.id.activity_select_challenges_done));

        RecyclerView active = tab(select, 1);
        waitFor(() -> active.getChildCount() == 1);
        assertEquals("Bea Stone", text(active.getChildAt(0), R.id.test_item_name));
        RecyclerView matches = tab(select, 2);
        waitFor(() -> matches.getChildCount() == 2);
        // Ticking the handicap box on cal's row before the positive action makes the new challenge
        // a Handicap one, which cal reads back at the end. Done then counts 2: the accepted
        // challenge plus this new one.
        View calRow = row(matches, "Cal Pike");
        ((CheckBox) calRow.findViewById(R.id.test_item_bowler_handicap)).setChecked(true);
        calRow.findViewById(R.id.test_item_action_positive).performClick();
        // A second tap before the list lays out again challenges no one else.
        calRow.findViewById(R.id.test_item_action_positive).performClick();
        idle(100);
        assertEquals("DONE (2 CHALLENGES)", text(screen, R.id.activity_select_challenges_done));
        RecyclerView followers = tab(select, 3);
        waitFor(() -> followers.getChildCount() == 1);
        assertEquals("Bea Stone", text(followers.getChildAt(0), R.id.test_item_name));
        Toolbar toolbar = (Toolbar) select.findViewById(R.id.activity_select_challenges_toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery("Cal", true);
        idle(100);
        RecyclerView found = page(select, 4);
        waitFor(() -> found.getChildCount() == 1);
        assertEquals("Cal Pike", text(found.getChildAt(0), R.id.test_item_name));
        assertEquals("Search", ((TabLayout) select.findViewById(R.id.activity_select_challenges_tab)).getTabAt(4).getText().toString());

        select.findViewById(R.id.activity_select_challenges_done).performClick();
        assertTrue(select.isFinishing());
        // Done finishes the screen with a result, and receiveResult passes its code and intent to
        // Home by hand. Afterwards the panel names no single bowler ("Multiple") and counts 2.
        shadowOf(home).receiveResult(asked.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        idle(100);
        assertEquals("Multiple", text(panel, R.id.fragment_newgame_textview_challengename));
        assertEquals("STARTING CHALLENGE (2)", text(panel, R.id.fragment_newgame_challenge_type));

        // Starting the game posts the challenges. ann's accepted challenge is consumed, so her
        // incoming list is empty, and cal, once logged in, has exactly one: from ann, of type
        // Handicap.
        startGame(home, panel);
        assertEquals(0, incoming(ann).length);
        logIn(cal);
        Challenge[] cals = incoming(cal);
        assertEquals(1, cals.length);
        assertEquals("Ann Lane", cals[0].getChallengerName());
        assertEquals("Handicap", cals[0].getChallengeType());
    }

    @Test
    public void profilePendingTabDeclinesOneChallengeAndAcceptsAnotherIntoTheNewGame() {
        ann = signUp("Ann", "Lane");
        cal = signUp("Cal", "Pike");
        // ann gets two incoming challenges, one of each type; the profile's count is awaited as
        // "2".
        register(cal, new UserRegistrationRequest.Challenge("Scratch", ann.getUserId()));
        bea = signUp("Bea", "Stone");
        register(bea, new UserRegistrationRequest.Challenge("Handicap", ann.getUserId()));
        logIn(ann);
        HomeActivity home = home();
        // drawer(home, 2) gives the profile page, and tapping its challenges panel starts the same
        // screen for a result.
        ProfileFragment me = (ProfileFragment) drawer(home, 2);
        waitFor(() -> "2".equals(text(me.getView(), R.id.challenge_count)));
        me.getView().findViewById(R.id.challenges_panel).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        SelectChallengesActivity select = challenges(asked.intent);

        // Opened from the profile, position 0 is the completed list (its tabs read Completed then
        // Pending in a later test), so pending sits at position 1.
        RecyclerView pending = tab(select, 1);
        waitFor(() -> pending.getChildCount() == 2);
        row(pending, "Cal Pike").findViewById(R.id.test_item_action_negative).performClick();
        // A second tap before the list lays out again declines no other challenge.
        row(pending, "Cal Pike").findViewById(R.id.test_item_action_negative).performClick();
        waitFor(() -> "The challenge has been rejected.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, pending.getChildCount());
        // The decline reached the server: ann's incoming list drops from two to one.
        assertEquals(1, incoming(ann).length);
        row(pending, "Bea Stone").findViewById(R.id.test_item_action_positive).performClick();
        // Nor does a second tap accept anything more.
        row(pending, "Bea Stone").findViewById(R.id.test_item_action_positive).performClick();
        idle(100);
        // Opened from the profile, the Done label reads START WITH rather than DONE.
        assertEquals("START WITH 1 CHALLENGES", text(select.getWindow().getDecorView(), R.id.activity_select_challenges_done));
        select.findViewById(R.id.activity_select_challenges_done).performClick();
        shadowOf(home).receiveResult(asked.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        idle(100);

        View panel = newGamePanel(home);
        // The accepted challenge shows in the new-game panel under the challenger's name with the
        // ACCEPTING label, and starting the game consumes it.
        waitFor(() -> "Bea Stone".equals(text(panel, R.id.fragment_newgame_textview_challengename)));
        assertEquals("ACCEPTING CHALLENGE (1)", text(panel, R.id.fragment_newgame_challenge_type));
        startGame(home, panel);
        assertEquals(0, incoming(ann).length);
    }

    @Test
    public void challengesPanelOfABowlerWhoIsNotProShowsTheChallengesPaywall() {
        // signUp alone, with no goPro, leaves the bowler without Pro.
        signUp("Ann", "Lane");
        HomeActivity home = home();
        View panel = newGamePanel(home);
        panel.findViewById(R.id.fragment_newgame_challenge_panel).performClick();
        idle(100);

        // The paywall is a platform fragment under the tag Challenges, shown as an alert, and no
        // activity is started for a result.
        assertTrue(home.getFragmentManager().findFragmentByTag("Challenges") instanceof GoProPaywallFragment);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Upgrade to Pro", shadowOf(dialog).getTitle().toString());
        assertEquals("Challenges are a Pro feature. Would you like to upgrade to Pro now?", shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(home).getNextStartedActivityForResult());
    }

    @Test
    public void tabsKeepTheirOwnListsWhenSwitchedDuringTheFirstLoadOrTurnedAndTellLoadErrors() {
        ann = signUp("Ann", "Lane");
        bea = signUp("Bea", "Stone");
        register(bea, new UserRegistrationRequest.Challenge("Scratch", ann.getUserId()));
        logIn(ann);
        ActivityController<SelectChallengesActivity> controller;
        // Active is selected while Pending's answer is still held back by the stand-in.
        synchronized (api) {
            // Building with setup through a controller, rather than start, keeps the controller so
            // that the activity can be recreated further down. The api lock held around it keeps
            // the server's answers back until the block ends.
            controller = Robolectric.buildActivity(SelectChallengesActivity.class, new Intent()).setup();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            tab(controller.get(), 1);
        }
        SelectChallengesActivity select = controller.get();
        RecyclerView pending = page(select, 0);
        RecyclerView active = page(select, 1);
        // Although the tab changed during the first load, each page gets its own one-row list.
        waitFor(() -> pending.getChildCount() == 1 && active.getChildCount() == 1);
        TextView status = (TextView) select.findViewById(R.id.activity_select_challenges_status_text);
        TabLayout tabs = (TabLayout) select.findViewById(R.id.activity_select_challenges_tab);
        tabs.getTabAt(0).select();
        // Back on page 0 with its rows loaded, the status text is hidden.
        assertEquals(View.GONE, status.getVisibility());
        assertEquals("SCRATCH", text(pending.getChildAt(0), R.id.test_item_challenge_type));

        // Turned, the screen loads its pages afresh.
        controller.recreate();
        // recreate() tears the activity down and builds it again; controller.get() then gives the
        // new instance, whose page 0 must fill again.
        SelectChallengesActivity turned = controller.get();
        waitFor(() -> page(turned, 0).getChildCount() == 1);

        // With the server gone, an unloaded tab and a decline tell the error.
        api.stop();
        // The expected error is the app's connection-error string. The matches tab, never loaded
        // on this instance, shows it in the status text, and declining the pending row shows it as
        // a toast.
        String error = turned.getString(R.string.retrofit_connection_error);
        TextView turnedStatus = (TextView) turned.findViewById(R.id.activity_select_challenges_status_text);
        tab(turned, 2);
        waitFor(() -> error.equals(turnedStatus.getText().toString()));
        tab(turned, 0).getChildAt(0).findViewById(R.id.test_item_action_negative).performClick();
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aWonChallengeOpensBothCardsAndSharesThePictureToTwitter() {
        ann = signUp("Ann", "Lane");
        bea = signUp("Bea", "Stone");
        // With left 2, pins 10 and 9 stand after each first ball and the second takes none: 8 a
        // frame, 80 over ten frames, with no strikes or spares. ann's bowl with left 1 makes 9 a
        // frame, 90, so ann wins.
        bowl(bea, 2, new UserRegistrationRequest.Challenge("Scratch", ann.getUserId()));
        logIn(ann);
        // ann accepts by registering her own game with an Accepting challenge that names bea and
        // the challenge id from her incoming list.
        bowl(ann, 1, new UserRegistrationRequest.Challenge("Accepting", bea.getUserId(), incoming(ann)[0].getChallengeId()));
        HomeActivity home = home();
        ProfileFragment me = (ProfileFragment) drawer(home, 2);
        me.getView().findViewById(R.id.challenges_panel).performClick();
        SelectChallengesActivity select = challenges(shadowOf(home).getNextStartedActivityForResult().intent);
        TabLayout tabs = (TabLayout) select.findViewById(R.id.activity_select_challenges_tab);
        // With a completed challenge present, the tabs begin Completed, Pending.
        assertEquals(Arrays.asList("Completed", "Pending"), Arrays.asList(tabs.getTabAt(0).getText().toString(), tabs.getTabAt(1).getText().toString()));

        RecyclerView completed = page(select, 0);
        waitFor(() -> completed.getChildCount() == 1);
        View row = completed.getChildAt(0);
        assertEquals("Bea Stone", text(row, R.id.listview_challenges_result_item_name));
        assertTrue(text(row, R.id.listview_challenges_result_item_details).startsWith("SCRATCH - "));
        // Rows are told apart by the drawable resource their status image came from; see mark.
        assertEquals(R.drawable.won, mark(row));
        row.performClick();
        ChallengeCardActivity card = (ChallengeCardActivity) next(select);
        View screen = card.getWindow().getDecorView();
        assertEquals("You Won", text(screen, R.id.activity_challenge_card_title));
        assertTrue(text(screen, R.id.activity_challenge_card_text).startsWith("Scratch Challenge\nChallenge created on "));
        // Each card list is name, center, score, strikes, spares and star visibility; only the
        // winner's star is VISIBLE.
        assertEquals(Arrays.asList("Ann Lane", "Ashford Family Bowl", "90", "0", "0", View.VISIBLE), cardOf(card, R.id.activity_challenge_card_you));
        assertEquals(Arrays.asList("Bea Stone", "Ashford Family Bowl", "80", "0", "0", View.INVISIBLE), cardOf(card, R.id.activity_challenge_card_opponent));

        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "com.twitter.composer.ComposerActivity";
        shadowOf(card.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), twitter);
        card.findViewById(R.id.activity_challenge_card_share_twitter).performClick();
        Intent sent = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.twitter.android", sent.getComponent().getPackageName());
        assertEquals("I just won in a challenge against Bea Stone on @rolltech #goodgame #lovethelanes", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("file", ((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        File picture = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("share.jpg", picture.getName());
        assertTrue(picture.length() > 0);

        // Facebook: with no Facebook app here there is no share dialog; the photo upload that
        // follows runs with the session UiLifecycleHelper created, which nothing in the app ever
        // opens, and the SDK refuses it. Nothing is started.
        while (shadowOf(card).getNextStartedActivity() != null) {
            // drops the activities started so far
        }
        // Clearing the log makes get(0) the share's own message and not an earlier one.
        ShadowLog.clear();
        card.findViewById(R.id.activity_challenge_card_share_facebook).performClick();
        waitFor(() -> !ShadowLog.getLogsForTag("Challenge Card Activity").isEmpty());
        assertEquals("com.facebook.FacebookException: Session provided to a Request in un-opened state.",
                ShadowLog.getLogsForTag("Challenge Card Activity").get(0).msg);
        assertEquals(SessionState.CREATED, Session.getActiveSession().getState());
        assertNull(shadowOf(card).getNextStartedActivity());

        // Storage where no folder can be made (a plain file stands as its root): both shares say so.
        ShadowEnvironment.setExternalStorageDirectory(picture.toPath());
        // With storage rooted at the share.jpg file, saving the card fails. Each share then shows
        // the alert and starts nothing; the first alert is dismissed so that latestAlertMessage
        // reads the second.
        card.findViewById(R.id.activity_challenge_card_share_twitter).performClick();
        assertEquals("The challenge card could not be saved for sharing.", latestAlertMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        card.findViewById(R.id.activity_challenge_card_share_facebook).performClick();
        assertEquals("The challenge card could not be saved for sharing.", latestAlertMessage());
        assertNull(shadowOf(card).getNextStartedActivity());
    }

    @Test
    public void aTiedAndALostChallengeShowTheirMarksAndTitles() {
        ann = signUp("Ann", "Lane");
        bea = signUp("Bea", "Stone");
        // Scores by pins left: bea with 2 makes 80, cal with 1 makes 90, and ann with 2 makes 80.
        // So ann ties bea and loses to cal.
        bowl(bea, 2, new UserRegistrationRequest.Challenge("Scratch", ann.getUserId()));
        cal = signUp("Cal", "Pike");
        bowl(cal, 1, new UserRegistrationRequest.Challenge("Scratch", ann.getUserId()));
        logIn(ann);
        Challenge[] open = incoming(ann);
        // ann accepts both open challenges in one game. Each Accepting entry takes its challenger
        // id and challenge id from the same element of open, so the order of incoming does not
        // matter.
        bowl(ann, 2, new UserRegistrationRequest.Challenge("Accepting", open[0].getChallengerId(), open[0].getChallengeId()),
                new UserRegistrationRequest.Challenge("Accepting", open[1].getChallengerId(), open[1].getChallengeId()));
        HomeActivity home = home();
        ProfileFragment me = (ProfileFragment) drawer(home, 2);
        me.getView().findViewById(R.id.challenges_panel).performClick();
        SelectChallengesActivity select = challenges(shadowOf(home).getNextStartedActivityForResult().intent);
        RecyclerView completed = page(select, 0);
        waitFor(() -> completed.getChildCount() == 2);

        // Completed rows show the bowler in listview_challenges_result_item_name, not
        // test_item_name, hence the three-argument row.
        View tie = row(completed, R.id.listview_challenges_result_item_name, "Bea Stone");
        assertEquals(R.drawable.tied, mark(tie));
        tie.performClick();
        ChallengeCardActivity card = (ChallengeCardActivity) next(select);
        assertEquals("Tie", text(card.getWindow().getDecorView(), R.id.activity_challenge_card_title));
        // On a tie, both stars are VISIBLE.
        assertEquals(View.VISIBLE, cardOf(card, R.id.activity_challenge_card_you).get(5));
        assertEquals(View.VISIBLE, cardOf(card, R.id.activity_challenge_card_opponent).get(5));

        View lost = row(completed, R.id.listview_challenges_result_item_name, "Cal Pike");
        assertEquals(R.drawable.lost, mark(lost));
        lost.performClick();
        card = (ChallengeCardActivity) next(select);
        assertEquals("You Lost", text(card.getWindow().getDecorView(), R.id.activity_challenge_card_title));
        assertEquals(Arrays.asList("Ann Lane", "Ashford Family Bowl", "80", "0", "0", View.INVISIBLE), cardOf(card, R.id.activity_challenge_card_you));
        assertEquals(Arrays.asList("Cal Pike", "Ashford Family Bowl", "90", "0", "0", View.VISIBLE), cardOf(card, R.id.activity_challenge_card_opponent));
    }

    // ---- the bowlers and their games ----

    /** The signed-in bowler's incoming challenges, as the app reads them. */
    private static Challenge[] incoming(Bowler bowler) {
        // read hands a callback to the service call and returns what that call delivers.
        return read(c -> new BowlerServices().getIncomingChallenges(bowler.getUserId(), c));
    }

    /** Registers a manual game on lane 1 of Ashford Family Bowl with the challenges, as the in-game screen does. */
    private static UserRegistrationResponse register(Bowler bowler, UserRegistrationRequest.Challenge... challenges) {
        // Copying into an ArrayList gives the request a growable list instead of the fixed-size
        // one Arrays.asList returns; with no challenges the list is empty.
        UserRegistrationRequest request = new UserRegistrationRequest(4, 1, 1, false, 0, new ArrayList<>(Arrays.asList(challenges)));
        return read(c -> new GameServices().createGame(bowler.getUserId(), request, c));
    }

    /**
     * Registers and bowls a manual game with the challenges, and completes it and its series, as
     * AppTest's bowl does. Every frame's first ball leaves the given number of pins (from the 10
     * pin on) and the second takes none.
     */
    private static void bowl(Bowler bowler, int left, UserRegistrationRequest.Challenge... challenges) {
        // Worked example: left 2 gives standing {10, 9}, and left 0 gives an empty array.
        int[] standing = new int[left];
        for (int i = 0; i < left; i++) {
            standing[i] = 10 - i;
        }
        // The response from register is passed on, so the game bowled is the one just created with
        // the challenges.
        bowl(bowler, register(bowler, challenges), standing, new boolean[10]);
    }

    // ---- the screens ----

    /** Home for the signed-in bowler, with the device at Ashford Family Bowl (no automatic scoring). */
    private static HomeActivity home() {
        // Location is granted and the device placed before Home is built, so Home can find the
        // center on start. loadBowler reads whichever bowler logIn or signUp last left in the
        // session.
        grantLocation();
        placeDevice(41.112, -73.561);
        HomeActivity home = home(RolltechApplication.getSessionManager().loadBowler());
        idle(200);
        return home;
    }

    /** The new-game panel now in Home, once it has its center, with lane 3 and position 1 entered. */
    private static View newGamePanel(HomeActivity home) {
        // content_frame holds the new-game fragment when Home opens. Waiting for the center's name
        // makes sure the center has been found before lane and position are typed.
        View panel = home.getFragmentManager().findFragmentById(R.id.content_frame).getView();
        waitFor(() -> "Ashford Family Bowl".equals(text(panel, R.id.fragment_newgame_textview_centername)));
        panel.findViewById(R.id.fragment_newgame_textview_lane_panel).performClick();
        ((EditText) panel.findViewById(R.id.fragment_newgame_edittext_lane)).setText("3");
        panel.findViewById(R.id.fragment_newgame_textview_position_panel).performClick();
        ((EditText) panel.findViewById(R.id.fragment_newgame_edittext_position)).setText("1");
        // The first tap on Start only closes the keyboard.
        panel.findViewById(R.id.fragment_newgame_button_start).performClick();
        return panel;
    }

    /** Starts the game from the panel and waits until the in-game screen has registered it. */
    private static void startGame(HomeActivity home, View panel) {
        // This is the second tap on Start, since the first one in newGamePanel only closed the
        // keyboard. next(home) gives the InGameActivity it started, and a hidden progress bar
        // marks that the game and its challenges are registered.
        panel.findViewById(R.id.fragment_newgame_button_start).performClick();
        idle(200);
        InGameActivity game = (InGameActivity) next(home);
        waitFor(() -> game.findViewById(R.id.activity_game_progress).getVisibility() == View.GONE);
    }

    /**
     * Starts the challenges screen and lets its first frame lay out the pages before the stand-in,
     * which answers under its own lock, sends the first tab's list: on a device the first frame
     * comes well before any answer from the network, while here the answer could be handled first
     * and would be dropped by a page that has no list yet.
     */
    private SelectChallengesActivity challenges(Intent intent) {
        synchronized (api) {
            SelectChallengesActivity select = start(SelectChallengesActivity.class, intent);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return select;
        }
    }

    /** Taps the tab and gives its page's list. */
    private static RecyclerView tab(SelectChallengesActivity select, int position) {
        ((TabLayout) select.findViewById(R.id.activity_select_challenges_tab)).getTabAt(position).select();
        // Idling after the tab is selected lets the pager build and attach the page before page
        // looks it up.
        idle(100);
        return page(select, position);
    }

    private static RecyclerView page(SelectChallengesActivity select, int position) {
        // The tag is the one FragmentPagerAdapter gives each page, built from the pager id and the
        // position. A page not yet built has no fragment under it, so only pages already shown or
        // selected are asked for.
        Fragment page = select.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.activity_select_challenges_view_pager + ":" + position);
        return (RecyclerView) page.getView().findViewById(R.id.fragment_test_content_recycler_view);
    }

    private static View row(RecyclerView list, String name) {
        return row(list, R.id.test_item_name, name);
    }

    /** The list row whose name field shows the name. */
    private static View row(RecyclerView list, int nameId, String name) {
        // Only laid-out children are scanned, and the first match wins. If no row matches, the
        // test fails with the name.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), nameId))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + name);
    }

    /** The won / tied / lost mark of a completed challenge's row. */
    private static int mark(View row) {
        // getCreatedFromResId gives the drawable resource the image was loaded from, which is
        // compared with R.drawable.won, tied or lost.
        return shadowOf(((ImageView) row.findViewById(R.id.listview_challenges_result_item_status)).getDrawable()).getCreatedFromResId();
    }

    /** Name, center, score, strikes, spares and the star's visibility of one card. */
    private static List<Object> cardOf(ChallengeCardActivity card, int id) {
        View v = card.findViewById(id);
        // The visibility comes as an Integer after the five strings, so tests compare it with
        // View.VISIBLE or View.INVISIBLE in the same list.
        return Arrays.asList(text(v, R.id.control_challengecard_textview_name), text(v, R.id.control_challengecard_textview_center),
                text(v, R.id.control_challengecard_textview_score), text(v, R.id.control_challengecard_textview_strikes),
                text(v, R.id.control_challengecard_textview_spares), v.findViewById(R.id.control_challengecard_imageview_won).getVisibility());
    }
}
