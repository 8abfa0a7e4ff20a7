/*
 * Robolectric tests that drive the app's screens for automatic lane scoring, watching a lane's
 * live game, and choosing and submitting contests. Meanwhile the test plays the lane's server side
 * through the inherited api field, by starting and ending lane games and posting throws. Each test
 * signs up a bowler, optionally makes them Pro, opens HomeActivity at a fixed location and then
 * walks the new game panel, confirmation, game screen and game card in that order. Robolectric
 * only records the activities the app starts, so the helpers build each one from the recorded
 * intent and hand its result back to the starter with receiveResult. Asynchronous server work is
 * awaited by polling with waitFor or by advancing time with idle.
 */
package com.privotra.app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.privotra.app.AppTest;
import com.privotra.app.MediaScanner;
import com.privotra.app.R;
import com.privotra.app.core.models.ABContest;
import com.privotra.app.core.models.ABGameContestResponse;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.models.Center;
import com.privotra.app.core.models.GameSeries;
import com.privotra.app.core.models.Lane;
import com.privotra.app.core.models.Position;
import com.privotra.app.core.services.ActionBowlingServices;
import com.privotra.app.core.services.GameServices;
import com.privotra.app.ui.more.MoreFragment;
import com.privotra.app.ui.more.ProMembershipFragment;
import com.privotra.app.util.Callback;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Lane scoring, watching a live game and Action Bowling contests, from the screens a bowler uses,
 * with the lane's throws fed to the stand-in as the lane's scorer would.
 */
public class LaneJobsTest extends AppTest {

    /** Millbrook Lanes (center 1): a Rolltech center where Action Bowling is allowed. */
    private static final double MILLBROOK_LAT = 40.742;
    /**
     * These coordinates are what homeAtMillbrook hands to placeDevice. newGamePanel then waits for
     * the panel to name center 1 as the nearest center, so changing them makes every panel-based
     * test hang in that wait.
     */
    private static final double MILLBROOK_LON = -74.182;

    // ---------------------------------------------------------------- B3 automatic scoring

    @Test
    public void automaticScoringFollowsTheLaneGameSquareBySquareToTheCard() {
        Bowler me = signUp("Ann", "Lane");
        // Pro must be granted before Home opens, because the panel reads it to set the autoscore
        // toggle; the non-Pro paywall test shows the toggle starting off without it.
        goPro();
        // The lane game is started on the server before Home opens, with this bowler at position 1
        // of lane 5 at center 1; the returned id later prefixes the name line of the game screen.
        int gameId = api.startLaneGame(1, 5, "Ann Lane", "Bob Pine");
        HomeActivity home = homeAtMillbrook(me);
        View panel = newGamePanel(home);
        assertTrue(((ToggleButton) panel.findViewById(R.id.fragment_newgame_toggle_autoscore)).isChecked());

        // Lane and position are typed as text and nothing is pressed yet; position 1 matches the
        // first name given to startLaneGame above.
        enterLaneAndPosition(panel, "5", "1");
        InGameActivity game = confirmLaneGame(home, "Ann Lane");
        // The name line reads "<gameId> - <name>" only once the game screen has joined the lane
        // game, so waiting on it keeps the throws below from being posted before the join.
        waitFor(() -> text(game, R.id.activity_game_textview_name).equals(gameId + " - Ann Lane"));

        // The arguments are center, lane, position and pins knocked down. Each throw reaches the
        // game screen only through its polling, hence a wait after each one.
        api.laneThrow(1, 5, 1, 7);
        waitFor(() -> "7".equals(roll(game, R.id.frame_1, R.id.roll_1)));
        api.laneThrow(1, 5, 1, 2);
        waitFor(() -> "2".equals(roll(game, R.id.frame_1, R.id.roll_2)));
        // Frame 1 is open: 7 + 2 = 9.
        waitFor(() -> "9".equals(text(game, R.id.activity_game_textview_score)));
        // Eleven strikes complete the game: frames 2 to 9 take one ball each (eight balls) and
        // frame 10 takes three.
        for (int ball = 0; ball < 11; ball++) {
            api.laneThrow(1, 5, 1, 10);
        }
        // The total is 9 for frame 1, plus 30 for each of frames 2 to 9 (240), plus 30 for frame
        // 10: 279.
        waitFor(() -> "279".equals(text(game, R.id.activity_game_textview_score)));

        // The finished game opens the card by itself, with no button pressed on the game screen.
        GameCardActivity card = (GameCardActivity) next(waitForStarted(game));
        assertEquals("279", text(card, R.id.activity_gamecard_textview_score));
        // Roll again is offered because the bowler played this game; the watched-game test expects
        // it hidden.
        assertEquals(View.VISIBLE, card.findViewById(R.id.activity_gamecard_button_again).getVisibility());
        // Reads the bowler's series back from the server (page 0, up to 10 items) and checks the
        // newest one, which must be flagged automated with lane 5 and pinfall 279.
        GameSeries.GetSeriesResponseItem series = read((Callback<GameSeries.GetSeriesResponseItem[]> c) ->
                new GameServices().getSeries(me.getUserId(), 0, 10, c))[0];
        assertTrue(series.isAutomated());
        assertEquals(5, series.getLaneNumber());
        assertEquals(279, series.getSeriesPinfall());
    }

    @Test
    public void withTooFewBowlersOrNoLaneGameStartAsksToWaitAndWaitingTakesTheGameWithTheBowlersPosition() {
        Bowler me = signUp("Ann", "Lane");
        goPro();
        HomeActivity home = homeAtMillbrook(me);
        View panel = newGamePanel(home);

        // Fewer bowlers on the lane than the position: the bowler may decline to wait.
        api.startLaneGame(1, 5, "Bob Pine");
        // Lane 5 has only one bowler, so position 2 lies past its end, and Start brings the "Game
        // not started yet" dialog instead of the confirmation.
        enterLaneAndPosition(panel, "5", "2");
        AlertDialog wait = waitDialog(panel);
        // Declining must start nothing; a second waitDialog below reopens the same dialog from a
        // fresh Start.
        wait.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());

        // Waiting opens the game screen, which passes over the running game without the position
        // and an empty lane, and takes the lane's next game that has the bowler's position.
        waitDialog(panel).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Yes opens the game screen directly, skipping the confirmation that confirmLaneGame goes
        // through.
        InGameActivity game = (InGameActivity) next(waitForStarted(home));
        // Seven seconds of simulated time let the screen poll the lane. The name line stays
        // without a game id because the running game has no position 2.
        idle(7000);
        assertEquals("Ann Lane", text(game, R.id.activity_game_textview_name));
        // With the game ended the lane is empty, and the screen must keep waiting rather than fail
        // or close.
        api.endLaneGame(1, 5);
        idle(7000);
        assertEquals("Ann Lane", text(game, R.id.activity_game_textview_name));
        // In this game the bowler is second, so position 2 matches and the screen joins it.
        int gameId = api.startLaneGame(1, 5, "Bob Pine", "Ann Lane");
        waitFor(() -> text(game, R.id.activity_game_textview_name).equals(gameId + " - Ann Lane"));
        // A throw at position 2 must land in this bowler's frame 1, which proves the screen
        // follows the right position.
        api.laneThrow(1, 5, 2, 8);
        waitFor(() -> "8".equals(roll(game, R.id.frame_1, R.id.roll_1)));
    }

    @Test
    public void aBowlerWhoIsNotProGetsThePaywallWhoseYesOpensGoPro() {
        Bowler me = signUp("Ann", "Lane");
        HomeActivity home = homeAtMillbrook(me);
        View panel = newGamePanel(home);
        ToggleButton autoScore = (ToggleButton) panel.findViewById(R.id.fragment_newgame_toggle_autoscore);
        // Without Pro the panel starts with autoscore off.
        assertFalse(autoScore.isChecked());

        // A real down/up touch is sent because the toggle's touch handling is what raises the
        // paywall; performClick would switch the toggle instead, as the next test relies on.
        tap(autoScore);
        // The touch is consumed: the toggle stays off and the paywall appears as a DialogFragment
        // tagged "Autoscore".
        assertFalse(autoScore.isChecked());
        paywall(home, "Autoscore").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        // Yes on the paywall replaces Home's content frame with the Pro membership screen.
        assertTrue(home.getFragmentManager().findFragmentById(R.id.content_frame) instanceof ProMembershipFragment);
    }

    @Test
    public void theInGamePaywallOfABowlerWhoIsNotProOpensGoProInHome() {
        Bowler me = signUp("Ann", "Lane");
        // The lane game exists before Home opens, so confirmLaneGame can reach the game screen at
        // once.
        api.startLaneGame(1, 5, "Ann Lane");
        HomeActivity home = homeAtMillbrook(me);
        View panel = newGamePanel(home);
        // The toggle's touches bring the paywall; a keyboard or accessibility click still switches it.
        panel.findViewById(R.id.fragment_newgame_toggle_autoscore).performClick();
        enterLaneAndPosition(panel, "5", "1");
        InGameActivity game = confirmLaneGame(home, "Ann Lane");

        // The game screen, running automatic scoring for a bowler who is not Pro, raises the same
        // tagged paywall as the panel.
        AlertDialog paywall = paywall(game, "Autoscore");
        paywall.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // From the game screen, Yes finishes the activity and leaves a result for Home instead of
        // opening Go Pro itself.
        assertTrue(game.isFinishing());
        // Robolectric does not deliver results, so the game's result code and intent are handed to
        // Home by hand, matched by the game's own starting intent.
        shadowOf(home).receiveResult(game.getIntent(), shadowOf(game).getResultCode(), shadowOf(game).getResultIntent());
        idle(200);
        assertTrue(home.getFragmentManager().findFragmentById(R.id.content_frame) instanceof ProMembershipFragment);
    }

    // ---------------------------------------------------------------- B4 watching

    @Test
    public void watchingALiveGameUpdatesAsThrowsArriveUntilDoneWatching() {
        Bowler me = signUp("Dee", "Watch");
        // The watched bowler is at position 2, and a strike is posted before watching begins, so
        // the screen must also load throws made before it opened.
        int gameId = api.startLaneGame(1, 5, "Bob Pine", "Cy Reed");
        api.laneThrow(1, 5, 2, 10);
        HomeActivity home = homeAtMillbrook(me);
        // This bowler is not Pro; watching goes through More and the live scores lists, not the
        // new game panel.
        InGameActivity game = watch(home, 5, "Cy Reed");
        waitFor(() -> text(game, R.id.activity_game_textview_name).equals(gameId + " - Cy Reed"));
        waitFor(() -> "X".equals(roll(game, R.id.frame_1, R.id.roll_1)));

        api.laneThrow(1, 5, 2, 6);
        api.laneThrow(1, 5, 2, 3);
        // Frame 1 is a strike plus its bonus 6 + 3 = 19; frame 2 adds 6 + 3 = 9, giving 28.
        waitFor(() -> "19".equals(frameScore(game, R.id.frame_1)) && "28".equals(frameScore(game, R.id.frame_2)));

        game.findViewById(R.id.activity_game_button_doneWatching).performClick();
        // Done watching only finishes the screen; nothing is started.
        assertTrue(game.isFinishing());
    }

    @Test
    public void atTheEndOfAWatchedGameViewGameCardShowsTheCardWithoutRollAgain() {
        Bowler me = signUp("Dee", "Watch");
        api.startLaneGame(1, 5, "Bob Pine");
        HomeActivity home = homeAtMillbrook(me);
        InGameActivity game = watch(home, 5, "Bob Pine");
        // Twelve strikes at position 1 make a 300 game.
        for (int ball = 0; ball < 12; ball++) {
            api.laneThrow(1, 5, 1, 10);
        }
        // At the end of a watched game the edit-frame button is relabelled, so polling its text is
        // how the test waits for the game to end.
        TextView button = (TextView) game.findViewById(R.id.activity_game_button_editFrame);
        waitFor(() -> "View Game Card".equals(button.getText().toString()));

        button.performClick();
        GameCardActivity card = (GameCardActivity) next(waitForStarted(game));
        assertEquals("300", text(card, R.id.activity_gamecard_textview_score));
        // A watcher gets Done watching in place of the roll again button.
        assertEquals(View.GONE, card.findViewById(R.id.activity_gamecard_button_again).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.activity_gamecard_button_doneWatching).getVisibility());
    }

    // ---------------------------------------------------------------- B8 Action Bowling contests

    @Test
    public void chosenContestsGoWithTheGameAndCompletedOnesAreSubmittedWithAPhotoBeforeTheCard() {
        Bowler me = signUp("Ann", "Lane");
        goPro();
        int gameId = api.startLaneGame(1, 5, "Ann Lane");
        HomeActivity home = homeAtMillbrook(me);
        // Signing in to the contest site must come before the panel is used, as the panel only
        // counts contests for a signed-in bowler; the helper also returns Home to the panel.
        signInToActionBowling(home);
        View panel = newGamePanel(home);
        enterLaneAndPosition(panel, "5", "1");
        // The contest count loads only after a lane and position are entered; 2 is how many
        // contests the server offers here.
        waitFor(() -> "2".equals(text(panel, R.id.fragment_newgame_contest_count)));
        chooseContests(home, panel, "High Game Sprint", "Weekly Three-Game Pot");
        // With two contests chosen, the panel shows one summary title instead of a contest's name.
        assertEquals("Multiple Contests", text(panel, R.id.fragment_newgame_contest_title));

        InGameActivity game = confirmLaneGame(home, "Ann Lane");
        // The indicator appears once the game screen holds the chosen contests, and the throws
        // must wait for it.
        waitFor(() -> game.findViewById(R.id.activity_game_ab_indicator).getVisibility() == View.VISIBLE);
        for (int ball = 0; ball < 12; ball++) {
            api.laneThrow(1, 5, 1, 10);
        }

        // The submit dialog is recognised by its submit button, because other alert dialogs, such
        // as the disclaimer, can also be the latest one.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_submit_scores_submit) != null);
        AlertDialog submit = ShadowAlertDialog.getLatestAlertDialog();
        // The series total is prefilled from the game, at 300.
        assertEquals("Series Total: 300", ((TextView) submit.findViewById(R.id.dialog_submit_scores_total)).getText().toString());
        // A slip of the finger in the score counts as nothing until it is put right.
        EditText score = (EditText) ((android.view.ViewGroup) submit.findViewById(R.id.dialog_submit_scores_linear_layout)).getChildAt(0);
        score.setText("30o");
        assertEquals("Series Total: 0", ((TextView) submit.findViewById(R.id.dialog_submit_scores_total)).getText().toString());
        score.setText("300");
        // Pressing the photo button asks for storage first; allowStorage checks that request and
        // grants it.
        allowStorage(game);
        // MediaScanner is installed as the provider for MediaStore's authority, so the app's media
        // store calls during the photo step reach a provider.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        submit.findViewById(R.id.dialog_submit_scores_photo).performClick();
        takeScoreCardPhoto(game);
        assertEquals("Photo has been selected", ((TextView) submit.findViewById(R.id.dialog_submit_scores_photo)).getText().toString());
        // Submitting is what leads on to the card and the "submitted" toast checked below.
        submit.findViewById(R.id.dialog_submit_scores_submit).performClick();

        GameCardActivity card = (GameCardActivity) next(waitForStarted(game));
        assertEquals("300", text(card, R.id.activity_gamecard_textview_score));
        assertEquals("Your scores have been submitted", ShadowToast.getTextOfLatestToast());
        // The server's contests for the game, in the order it returns them. c102 has been
        // submitted, so it is no longer in progress and holds 300; c101 is still in progress.
        ABGameContestResponse.Contest[] held = read((Callback<ABGameContestResponse> c) ->
                new ActionBowlingServices().getGameContests(gameId, c)).getContests();
        assertEquals("c102", held[0].getId());
        assertFalse(held[0].getInProgress());
        assertEquals(300, (int) held[0].getScores()[0]);
        assertEquals("c101", held[1].getId());
        assertTrue(held[1].getInProgress());
    }

    @Test
    public void aGameWhoseContestsAreAllStillRunningGoesStraightToTheCard() {
        Bowler me = signUp("Ann", "Lane");
        goPro();
        int gameId = api.startLaneGame(1, 5, "Ann Lane");
        HomeActivity home = homeAtMillbrook(me);
        signInToActionBowling(home);
        View panel = newGamePanel(home);
        enterLaneAndPosition(panel, "5", "1");
        waitFor(() -> "2".equals(text(panel, R.id.fragment_newgame_contest_count)));
        // Contests chosen at a center go when the center changes; coming back with a box ticked
        // and unticked again chooses none and clears them as well.
        chooseContests(home, panel, "High Game Sprint");
        // Moving to center 3 drops the contests chosen at center 1, and the title falls back to
        // the default.
        pickCenter(home, 3);
        assertEquals("Action Bowling", text(panel, R.id.fragment_newgame_contest_title));
        pickCenter(home, 1);
        // Back at center 1, the contests are fetched again before the list can be opened.
        waitFor(() -> "2".equals(text(panel, R.id.fragment_newgame_contest_count)));
        chooseContests(home, panel, "High Game Sprint");
        chooseContests(home, panel, "High Game Sprint", "High Game Sprint");
        // After the double tick the choice is empty again, so the title is back to the default.
        assertEquals("Action Bowling", text(panel, R.id.fragment_newgame_contest_title));
        // Only the weekly pot goes with the game, and it is still running when the game ends.
        chooseContests(home, panel, "Weekly Three-Game Pot");

        InGameActivity game = confirmLaneGame(home, "Ann Lane");
        waitFor(() -> game.findViewById(R.id.activity_game_ab_indicator).getVisibility() == View.VISIBLE);
        for (int ball = 0; ball < 12; ball++) {
            api.laneThrow(1, 5, 1, 10);
        }

        GameCardActivity card = (GameCardActivity) next(waitForStarted(game));
        assertEquals("300", text(card, R.id.activity_gamecard_textview_score));
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        // Either no alert dialog exists or the latest one has no submit button; both mean no
        // submit step was shown.
        assertTrue(last == null || last.findViewById(R.id.dialog_submit_scores_submit) == null);
        ABGameContestResponse.Contest held = read((Callback<ABGameContestResponse> c) ->
                new ActionBowlingServices().getGameContests(gameId, c)).getContests()[0];
        // The score is still posted to the contest even though it stays in progress.
        assertTrue(held.getInProgress());
        assertEquals(300, (int) held.getScores()[0]);
    }

    @Test
    public void whenTheScoreCannotReachActionBowlingTheCardStillOpensAndSaysSo() {
        Bowler me = signUp("Ann", "Lane");
        goPro();
        api.startLaneGame(1, 5, "Ann Lane");
        HomeActivity home = homeAtMillbrook(me);
        signInToActionBowling(home);
        View panel = newGamePanel(home);
        enterLaneAndPosition(panel, "5", "1");
        waitFor(() -> "2".equals(text(panel, R.id.fragment_newgame_contest_count)));
        chooseContests(home, panel, "High Game Sprint");

        InGameActivity game = confirmLaneGame(home, "Ann Lane");
        waitFor(() -> game.findViewById(R.id.activity_game_ab_indicator).getVisibility() == View.VISIBLE);
        // The contest server is stopped only after the game screen has taken its contests, so only
        // the score posting at the end fails.
        actionBowling.stop();
        for (int ball = 0; ball < 12; ball++) {
            api.laneThrow(1, 5, 1, 10);
        }

        GameCardActivity card = (GameCardActivity) next(waitForStarted(game));
        assertEquals("300", text(card, R.id.activity_gamecard_textview_score));
        // The failure shows as the connection-error toast, while the card still opens with the
        // score.
        assertEquals(game.getString(R.string.retrofit_connection_error), ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- steps

    /** Grants the location permission, puts the device at Millbrook Lanes and starts Home for the bowler. */
    private static HomeActivity homeAtMillbrook(Bowler bowler) {
        // Permission and location are set before home() so the first panel can find the nearest
        // center when it starts.
        grantLocation();
        placeDevice(MILLBROOK_LAT, MILLBROOK_LON);
        return home(bowler);
    }

    /** Home's first screen, once it shows the nearest center. */
    private static View newGamePanel(HomeActivity home) {
        // The panel is whatever fragment fills Home's content frame when Home starts.
        View panel = home.getFragmentManager().findFragmentById(R.id.content_frame).getView();
        waitFor(() -> "Millbrook Lanes".equals(text(panel, R.id.fragment_newgame_textview_centername)));
        return panel;
    }

    private static void enterLaneAndPosition(View panel, String lane, String position) {
        ((EditText) panel.findViewById(R.id.fragment_newgame_edittext_lane)).setText(lane);
        ((EditText) panel.findViewById(R.id.fragment_newgame_edittext_position)).setText(position);
    }

    /** Start, then Yes on the confirmation of the lane's game: the game screen that opens. */
    private static InGameActivity confirmLaneGame(HomeActivity home, String bowlerName) {
        // Start is looked up inside the content frame, which holds the panel.
        pressStart(home.findViewById(R.id.content_frame));
        // The confirmation activity is only recorded by Robolectric, so it is built here from that
        // intent.
        Intent asked = shadowOf(waitForStarted(home)).getNextStartedActivity();
        GameConfirmActivity confirm = start(GameConfirmActivity.class, asked);
        assertEquals(bowlerName, text(confirm, R.id.activity_gameconfirm_textview_name));
        // A lane game that is just being joined shows a score of 0 on the confirmation.
        assertEquals("0", text(confirm, R.id.activity_gameconfirm_textview_score));
        confirm.findViewById(R.id.activity_gameconfirm_button_yes).performClick();
        // The confirmation's Yes result is handed back to Home by hand, keyed by the intent Home
        // used.
        shadowOf(home).receiveResult(asked, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        // A disclaimer with the ab_score_disclaimer text may follow. It is accepted only if it is
        // the showing dialog, so an older latest dialog with another message is left alone.
        AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
        if (disclaimer != null && disclaimer.isShowing()
                && home.getString(R.string.ab_score_disclaimer).equals(shadowOf(disclaimer).getMessage().toString())) {
            disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Home starts the game screen after the confirmation, or after the disclaimer when one was
        // shown.
        return (InGameActivity) next(waitForStarted(home));
    }

    /** Start: while the lane or position field has the focus, its first tap is "Done". */
    private static void pressStart(View panel) {
        TextView start = (TextView) panel.findViewById(R.id.fragment_newgame_button_start);
        // While a field is focused, the first click only ends editing, and the second click
        // starts.
        if ("Done".equals(start.getText().toString())) {
            start.performClick();
        }
        start.performClick();
    }

    /** Start on the panel, and the "wait?" dialog it brings. */
    private static AlertDialog waitDialog(View panel) {
        // Reset so that a dialog from an earlier Start cannot satisfy the wait below.
        ShadowAlertDialog.reset();
        pressStart(panel);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Game not started yet".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static AlertDialog paywall(Activity on, String tag) {
        // Waits for the DialogFragment with the tag and checks its message is the autoscore
        // paywall text; the same check serves Home and the game screen.
        waitFor(() -> on.getFragmentManager().findFragmentByTag(tag) != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) on.getFragmentManager().findFragmentByTag(tag)).getDialog();
        assertEquals(on.getString(R.string.paywall_autoscore), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /** More → Live → Scores → a Rolltech center → the lane → the bowler: the watch screen. */
    private static InGameActivity watch(HomeActivity home, int laneNumber, String bowlerName) {
        // Index 4 of Home's fragments is More, as the cast below requires.
        home.loadFragment(4);
        idle(100);
        MoreFragment more = (MoreFragment) home.getFragmentManager().findFragmentById(R.id.content_frame);
        // More's rows are maps with a "name" key, so the Live row is found by its name rather than
        // its position.
        tapRow(more.getListView(), item -> "Live".equals(((Map<?, ?>) item).get("name")));
        idle(100);
        // The live scores panel starts SelectCenterActivity to ask for a center.
        home.findViewById(R.id.fragment_live_scores_panel).performClick();

        Intent asked = shadowOf(waitForStarted(home)).getNextStartedActivity();
        SelectCenterActivity centers = start(SelectCenterActivity.class, asked);
        ListView centerList = (ListView) centers.findViewById(R.id.activity_selectcenter_listview_centers);
        // Centers load asynchronously; the list must have rows before one can be tapped.
        waitFor(() -> centerList.getAdapter() != null && centerList.getAdapter().getCount() > 0);
        tapRow(centerList, item -> ((Center) item).getCenterId() == 1);
        // The chosen center goes back to Home, which then starts the lane list.
        shadowOf(home).receiveResult(asked, shadowOf(centers).getResultCode(), shadowOf(centers).getResultIntent());

        SelectLaneActivity lanes = (SelectLaneActivity) next(waitForStarted(home));
        ListView laneList = (ListView) lanes.findViewById(R.id.activity_selectlane_listview_lanes);
        waitFor(() -> laneList.getAdapter() != null);
        tapRow(laneList, item -> ((Lane) item).getLaneNumber() == laneNumber);

        // The lane and position screens start their next screen straight from the tap, so no
        // result needs to be forwarded.
        SelectPositionActivity positions = (SelectPositionActivity) next(lanes);
        ListView positionList = (ListView) positions.findViewById(R.id.activity_select_positions_listview_positions);
        waitFor(() -> positionList.getAdapter() != null);
        // The bowler is matched by the name at their position on the lane.
        tapRow(positionList, item -> bowlerName.equals(((Position) item).getBowlerName()));
        return (InGameActivity) next(positions);
    }

    /**
     * Opens Action Bowling from the drawer and plays the site's part: its add page sends a bowler
     * who has no site session to the sign-in page, which the screen turns into its token login.
     */
    private static void signInToActionBowling(HomeActivity home) {
        // Index 3 is the contest site's web screen.
        home.loadFragment(3);
        idle(100);
        WebView web = (WebView) home.findViewById(R.id.fragment_action_bowling_web_view);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        // The sign-in URL is built from the scheme and authority of the first page loaded, so it
        // follows whatever site the app is configured for.
        String signIn = page.getScheme() + "://" + page.getAuthority() + "/signIn";
        // True means the screen takes the sign-in navigation over instead of letting the WebView
        // load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, signIn));
        // The token login ends on the lobby page.
        waitFor(() -> shadowOf(web).getLastLoadedUrl().endsWith("/lobby"));
        // Index 0 is the new game panel, where the helpers that follow expect Home to be.
        home.loadFragment(0);
        idle(100);
    }

    /** The contest panel's list: ticks the named contests and comes back with Done. */
    private static void chooseContests(HomeActivity home, View panel, String... names) {
        // Opening the contest panel starts SelectContestActivity for a result.
        panel.findViewById(R.id.fragment_newgame_contest_panel).performClick();
        Intent asked = shadowOf(waitForStarted(home)).getNextStartedActivity();
        SelectContestActivity select = start(SelectContestActivity.class, asked);
        ListView list = (ListView) select.findViewById(R.id.activity_select_contest_list_view);
        waitFor(() -> list.getAdapter() != null);
        Adapter adapter = list.getAdapter();
        for (String name : names) {
            // Every row with the name is clicked, and a name given twice in names clicks its box
            // twice; the test that passes a name twice relies on this.
            for (int i = 0; i < adapter.getCount(); i++) {
                if (name.equals(((ABContest) adapter.getItem(i)).getName())) {
                    // Each row view is built fresh from getView with no recycled view, and its
                    // select box is clicked.
                    adapter.getView(i, null, list).findViewById(R.id.listview_contest_row_select).performClick();
                }
            }
        }
        // Done returns the choice as the activity's result, which is handed to Home.
        select.findViewById(R.id.activity_select_contest_done).performClick();
        shadowOf(home).receiveResult(asked, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        idle(100);
    }

    /** The center panel's list: picks the center with the given id, which comes back to the panel. */
    private static void pickCenter(HomeActivity home, int centerId) {
        // The center panel starts SelectCenterActivity, as the live scores path does.
        home.findViewById(R.id.fragment_newgame_center_panel).performClick();
        Intent asked = shadowOf(waitForStarted(home)).getNextStartedActivity();
        SelectCenterActivity centers = start(SelectCenterActivity.class, asked);
        ListView list = (ListView) centers.findViewById(R.id.activity_selectcenter_listview_centers);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        tapRow(list, item -> ((Center) item).getCenterId() == centerId);
        // Home receives the chosen center; the panel then refreshes, and idle lets that happen.
        shadowOf(home).receiveResult(asked, shadowOf(centers).getResultCode(), shadowOf(centers).getResultIntent());
        idle(100);
    }

    /** The bowler allows the storage that the score dialog asks for. */
    private static void allowStorage(Activity game) {
        // The photo button must have asked for exactly write access to external storage.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(game).getLastRequestedPermission().requestedPermissions);
        // Takes one recorded start off the queue, so the next read in takeScoreCardPhoto gets the
        // chooser that the photo step opens.
        shadowOf(game).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Plays the camera: a score card photo written where the app asked for it. */
    private static void takeScoreCardPhoto(Activity game) {
        // The app starts a chooser that wraps the camera intent, and the wrapped intent carries
        // the output Uri.
        Intent chooser = shadowOf(game).getNextStartedActivity();
        Intent camera = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 40×30 JPEG at quality 90 is written at the output Uri's path, where the app expects
        // the camera to put it.
        try (FileOutputStream out = new FileOutputStream(new File(output.getPath()))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (java.io.IOException e) {
            // An I/O failure fails the test rather than being passed on.
            throw new AssertionError(e);
        }
        // RESULT_OK with an empty intent: the picture is found at the output path, not in the
        // result data.
        shadowOf(game).receiveResult(chooser, Activity.RESULT_OK, new Intent());
    }

    // ---------------------------------------------------------------- helpers

    /** The activity, once it has started another one. */
    private static Activity waitForStarted(Activity from) {
        // peek leaves the intent queued, so callers can still take it with getNextStartedActivity.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return from;
    }

    /**
     * Clicks the first row whose adapter item matches, passing the row's view, position and id; if
     * no row matches, the test fails.
     */
    private static void tapRow(ListView list, Predicate<Object> which) {
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (which.test(adapter.getItem(i))) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no such row");
    }

    /** A touch on the view: down, then up. */
    private static void tap(View view) {
        // Both events share the down time; the up comes 50 ms later at the same point (1, 1),
        // which reads as a short tap.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(100);
    }

    private static String roll(Activity game, int frame, int roll) {
        // The roll's text inside the given frame view of the game screen.
        return text(game.findViewById(frame), roll);
    }

    private static String frameScore(Activity game, int frame) {
        // The running score shown under the given frame.
        return text(game.findViewById(frame), R.id.frame_score);
    }
}
