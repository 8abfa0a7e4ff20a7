/*
 * Drives the app's bowling screens end to end under Robolectric: picking a center and starting a
 * manual game, entering and editing balls, the game card and rolling again, reopening an
 * unfinished game, My Games browsing and deletes, and the in-game drawer. Static helpers turn user
 * actions into view clicks, synthetic touches and dialog button presses, then poll until the
 * screen shows the expected marks or scores. Server state is read back through the app's own
 * GameServices and BowlerServices calls. bowl() also builds finished or open games there directly,
 * so list screens have data before any activity opens. Every test signs up a bowler first.
 */
package com.privotra.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.privotra.app.AppTest;
import com.privotra.app.R;
import com.privotra.app.constants.Api;
import com.privotra.app.core.game.GameInfo;
import com.privotra.app.core.models.BallThrow;
import com.privotra.app.core.models.BallThrowResponse;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.models.Center;
import com.privotra.app.core.models.Game;
import com.privotra.app.core.models.GameSeries;
import com.privotra.app.core.models.PreferenceItem;
import com.privotra.app.core.models.UserRegistrationRequest;
import com.privotra.app.core.models.UserRegistrationResponse;
import com.privotra.app.core.services.BowlerServices;
import com.privotra.app.core.services.GameServices;
import com.privotra.app.util.DataStore;
import com.privotra.app.util.ScoreUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Each test creates its own server state as it goes and checks it twice: once on screen, and once
 * by reading the series, games and ball throws back through the services.
 */
public class BowlingJobsTest extends AppTest {

    /**
     * Indexed by pin position with index 0 the head pin, so knock(game, 7, 3) taps PINS[7],
     * PINS[8] and PINS[9], the last three views.
     */
    private static final int[] PINS = {R.id.pin00, R.id.pin01, R.id.pin02, R.id.pin03, R.id.pin04, R.id.pin05,
            R.id.pin06, R.id.pin07, R.id.pin08, R.id.pin09};
    /**
     * Index 0 is frame 1; roll() and frameScore() take the zero-based frame, so frame 10 is index
     * 9.
     */
    private static final int[] FRAMES = {R.id.frame_1, R.id.frame_2, R.id.frame_3, R.id.frame_4, R.id.frame_5,
            R.id.frame_6, R.id.frame_7, R.id.frame_8, R.id.frame_9, R.id.frame_10};
    /**
     * Index 2, the third square, is only used here for the tenth frame's third ball.
     */
    private static final int[] ROLLS = {R.id.roll_1, R.id.roll_2, R.id.roll_3};
    /**
     * STRIKE, SPARE and FOUL enter a whole ball in one tap, while NEXT enters a ball from the pins
     * tapped before it.
     */
    private static final int STRIKE = R.id.activity_game_button_strike;
    private static final int SPARE = R.id.activity_game_button_spare;
    private static final int FOUL = R.id.activity_game_button_foul;
    /**
     * EDIT is one button whose text changes with the state: "Edit" on a chosen square, a "Done
     * with game (" countdown after the tenth, and "View Game Card" on a completed game.
     */
    private static final int NEXT = R.id.activity_game_button_doneEditing;
    private static final int EDIT = R.id.activity_game_button_editFrame;

    /**
     * Looks the fragment up again on every call, so after a fragment swap or popBackStack it
     * returns the view now shown rather than a stale one.
     */
    private static View content(HomeActivity home) {
        return home.getFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    /** Hands the finished child's result back to the activity (or fragment) that started it, as Android does. */
    private static void returnResult(Activity parent, Activity child) {
        // Without a finished child there is no result to hand back, so this fails early instead of
        // delivering a misleading empty result.
        assertTrue(child.isFinishing());
        // The child's own start intent is what the parent matched its request on, so
        // onActivityResult sees the request code it used, along with the code and data the child
        // set.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Lets work posted by onActivityResult run before the caller checks the screen.
        idle(100);
    }

    private static void press(AlertDialog dialog, int button) {
        // Clicks the dialog's real button, so its listener runs just as a tap would run it.
        dialog.getButton(button).performClick();
        idle(100);
    }

    /** Taps Start as it then reads "Start Game" (while a field has focus it reads "Done" and closes the keyboard). */
    private static void pressStart(View panel) {
        // While a field has focus the first tap only closes the keyboard, so it is pressed here
        // and the assertion below checks that it now reads "Start Game".
        if ("Done".equals(text(panel, R.id.fragment_newgame_button_start))) {
            panel.findViewById(R.id.fragment_newgame_button_start).performClick();
        }
        assertEquals("Start Game", text(panel, R.id.fragment_newgame_button_start));
        panel.findViewById(R.id.fragment_newgame_button_start).performClick();
    }

    /** Taps lane and position as a user types them, then Start ("Done" closes the keyboard first). */
    private static void fillAndStart(View panel, String lane, String position) {
        // The panel tap opens the lane field before text goes in, and the position field is opened
        // the same way.
        panel.findViewById(R.id.fragment_newgame_textview_lane_panel).performClick();
        ((EditText) panel.findViewById(R.id.fragment_newgame_edittext_lane)).setText(lane);
        panel.findViewById(R.id.fragment_newgame_textview_position_panel).performClick();
        ((EditText) panel.findViewById(R.id.fragment_newgame_edittext_position)).setText(position);
        pressStart(panel);
    }

    /** Home with the device near Ashford Strike Center; Start with the nearest center opens the manual game. */
    private InGameActivity startManualGame(Bowler bowler, String lane, String position) {
        // Permission and position are set before Home is built, so the new game panel can load the
        // nearest center at once.
        grantLocation();
        placeDevice(41.1025, -73.5500);
        HomeActivity home = home(bowler);
        final View panel = content(home);
        // Start must wait for the center to load, or the panel refuses with its missing-center
        // error.
        waitFor(() -> "Ashford Strike Center".equals(text(panel, R.id.fragment_newgame_textview_centername)));
        fillAndStart(panel, lane, position);
        // The Start tap opened the game screen; its activity is taken from Home's started list.
        final InGameActivity game = (InGameActivity) next(home);
        // Both conditions together mean the game is registered and open for input; Strike alone
        // can show while the registration is still in flight.
        waitFor(() -> game.findViewById(R.id.activity_game_progress).getVisibility() == View.GONE
                && game.findViewById(STRIKE).getVisibility() == View.VISIBLE);
        return game;
    }

    /** A finger down and up on the middle of the view, in screen coordinates as a touch has them. */
    private static void touch(View v) {
        // getLocationOnScreen fills at[0] with x and at[1] with y.
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        // The middle point: a view at (100, 200) that is 40 by 60 is touched at (120, 230).
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart give a tap, not a drag. Both events go
        // straight to the pin view, so no parent handles or steals them.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the pins from the given index on (pin index 0 is the head pin). */
    private static void knock(Activity game, int from, int count) {
        // Taps count pins in a row from index from; knock(game, 0, 7) taps pins 0 to 6 and knocks
        // down seven.
        for (int i = from; i < from + count; i++) {
            touch(game.findViewById(PINS[i]));
        }
    }

    private static String roll(Activity game, int frame, int roll) {
        // Finds the square inside the frame's own view, since every frame layout reuses the same
        // roll ids.
        return text(game.findViewById(FRAMES[frame]), ROLLS[roll]);
    }

    private static String frameScore(Activity game, int frame) {
        return text(game.findViewById(FRAMES[frame]), R.id.frame_score);
    }

    /** Presses a score button, then waits until the ball shows in its square and its post is done. */
    private static void ball(final Activity game, int button, final int frame, final int roll, final String mark) {
        game.findViewById(button).performClick();
        // Waiting for the progress bar to clear as well makes sure the ball's post has returned
        // before the next tap, so the next ball is never entered while the screen is busy.
        waitFor(() -> mark.equals(roll(game, frame, roll))
                && game.findViewById(R.id.activity_game_progress).getVisibility() == View.GONE);
    }

    /**
     * Checks frames from frame 1 up to as many as are given, ignoring later ones, and the running
     * total last; every value must match in the same poll.
     */
    private static void waitForScores(final Activity game, final String total, final String... frames) {
        waitFor(() -> {
            for (int f = 0; f < frames.length; f++) {
                if (!frames[f].equals(frameScore(game, f))) {
                    return false;
                }
            }
            return total.equals(text(game, R.id.activity_game_textview_score));
        });
    }

    private static void waitForConversionBox(final Activity game, final float scale) {
        // An exact float compare works because the box's scale is only ever checked at 1f (shown)
        // or 0f (hidden).
        waitFor(() -> game.findViewById(R.id.activity_ingame_conversion_layout).getScaleY() == scale);
    }

    // ---- the server, read through the app's own services ----

    private static GameSeries.GetSeriesResponseItem[] series(Bowler bowler) {
        // Tests take element 0 of the returned series as the one just registered.
        return read(c -> new GameServices().getSeries(bowler.getUserId(), 0, 100, c));
    }

    private static GameSeries[] games(Bowler bowler, int registrationId) {
        return read(c -> new GameServices().getSeriesGames(bowler.getUserId(), registrationId, c));
    }

    /**
     * A linear search on the one-based square number. It returns null when no ball holds that
     * square, for example the second square of a strike frame.
     */
    private static BallThrow square(GameSeries game, int oneBasedSquare) {
        for (BallThrow b : game.getBallThrows()) {
            if (b.getSquare() == oneBasedSquare) {
                return b;
            }
        }
        return null;
    }

    /**
     * A game registered and bowled (frames 1 to 9, pins down per ball) through the app's services,
     * as ManualGameManager registers and posts.
     */
    private static UserRegistrationResponse bowl(Bowler bowler, Integer registrationId, int lane, int... pinsDown) {
        // The same request shape serves a new series and an added game; only the lane changes
        // between calls.
        UserRegistrationRequest request = new UserRegistrationRequest(3, lane, 1, false, 0, new ArrayList<>());
        // A null registrationId starts a new series; a given one adds the game to that series, as
        // the second game of the My Games test does.
        UserRegistrationResponse game = registrationId == null
                ? read(c -> new GameServices().createGame(bowler.getUserId(), request, c))
                : read(c -> new GameServices().addGameToSeries(bowler.getUserId(), registrationId, request, c));
        // 21 squares: two for each of ten frames plus the tenth frame's third ball. createThrow
        // reads the earlier squares from this card.
        BallThrow[] card = new BallThrow[21];
        int square = 0;
        for (int down : pinsDown) {
            // On a frame's second ball the pin count stored on the first ball is added before the
            // standing pins are set. Pins from index before + down onward stay up: with 7 then 2,
            // only index 9 is left standing.
            int before = square % 2 == 1 ? card[square - 1].getSquarePinLeave() : 0;
            boolean[] standing = new boolean[10];
            for (int i = before + down; i < 10; i++) {
                standing[i] = true;
            }
            // The ball is built from the card so far, so createThrow sees every earlier square
            // before it is stored at this square.
            BallThrow b = ScoreUtils.createThrow(card, standing, square, false);
            card[square] = b;
            b.setUserId(bowler.getUserId());
            b.setGameId(game.getGameId());
            b.setLaneNumber(lane);
            b.setPosition(1);
            // Square and frame are sent one-based, matching how square() looks them up later.
            b.setSquare(square + 1);
            b.setFrame(b.getFrame() + 1);
            // Each ball is posted before the next is built, so the server gets them in order. The
            // response is read only to wait for it.
            BowlingJobsTest.<BallThrowResponse>read(c -> new GameServices().postBallThrow(b, c));
            // A strike skips the frame's second square: pins 7, 2, 10, 8, 1 land in one-based
            // squares 1, 2, 3, 5 and 6, and score 9 + 19 + 9 = 37.
            square += b.getIsStrike() ? 2 : 1;
        }
        // Callers use the returned game and registration ids to add games, complete them or delete
        // them.
        return game;
    }

    // ---- B1 ----

    @Test
    public void newGamePanelFindsTheNearestCenterAndStartsAManualGameOnTheGivenLaneAndPosition() {
        Bowler me = signUp("Ann", "Lane");
        grantLocation();
        placeDevice(41.1025, -73.5500);
        HomeActivity home = home(me);
        // The title "Bowl" shows Home opened on the new game panel, not on My Games.
        assertEquals("Bowl", home.getTitle().toString());
        final View panel = content(home);
        waitFor(() -> "Ashford Strike Center".equals(text(panel, R.id.fragment_newgame_textview_centername)));
        // The address comes from the same nearest-center load as the name above.
        assertEquals("5 Station Square, Ashford", text(panel, R.id.fragment_newgame_textview_centeraddress));

        // Without a lane the panel refuses to start (a first tap on "Done" only closes the keyboard).
        pressStart(panel);
        // Without a lane or position the panel shows this alert, and the next assertion checks
        // that it started nothing.
        assertEquals("You need to at least select a Center, a Lane and a Position.", latestAlertMessage());
        assertNull(shadowOf(home).peekNextStartedActivity());

        fillAndStart(panel, "7", "2");
        // Peeked, not taken, so next(home) below still gets the same game screen.
        Intent started = shadowOf(home).peekNextStartedActivity();
        // The center id and the manual flag travel in the intent extras.
        assertEquals(3, started.getIntExtra("CENTER_ID_KEY", 0));
        assertTrue(started.getBooleanExtra("MANUAL_GAME_KEY", false));
        final InGameActivity game = (InGameActivity) next(home);
        waitFor(() -> game.findViewById(R.id.activity_game_progress).getVisibility() == View.GONE);
        // The registration the panel made on the server carries the lane and position typed, and
        // one game.
        GameSeries.GetSeriesResponseItem registered = series(me)[0];
        assertEquals(3, registered.getBowlingAlleyId());
        assertEquals(7, registered.getLaneNumber());
        assertEquals(2, registered.getPositionNumber());
        assertFalse(registered.isAutomated());
        assertEquals(1, registered.getGameCount());
    }

    /** The names a list shows, row by row, with each row's section header where one starts. */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing a null convertView makes the adapter build a fresh row each time, so rows
            // are read without recycling.
            View row = adapter.getView(i, null, list);
            if (row.findViewById(R.id.header).getVisibility() == View.VISIBLE) {
                out.add("[" + text(row, R.id.header) + "]");
            }
            out.add(text(row, R.id.listview_center_row_textView_centername));
        }
        return out;
    }

    /**
     * Clicks the first row whose name matches; in a list with a recent section, the recent copy
     * comes first.
     */
    private static void pick(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(text(row, R.id.listview_center_row_textView_centername))) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        // Fails the test when no row has the name, instead of silently picking nothing.
        throw new AssertionError(name + " is not listed");
    }

    @Test
    public void theFirstGrantFindsTheNearestCenterAndSelectCenterOffersNearbyRecentAllAndSearchThenALeague() {
        Bowler me = signUp("Ann", "Lane");
        // No grantLocation here, so the panel starts without a center and must ask for permission
        // itself.
        placeDevice(40.7425, -74.1815);
        HomeActivity home = home(me);
        final View panel = content(home);

        // No center yet: Start gives the panel's error, and so does the lane.
        pressStart(panel);
        assertEquals("You need to at least select a Center, a Lane and a Position.", latestAlertMessage());
        // The alert is dismissed first so the lane tap's alert becomes the latest one.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        panel.findViewById(R.id.fragment_newgame_textview_lane_panel).performClick();
        assertEquals("You need to select a center first.", latestAlertMessage());

        // The panel itself asked for the location; once granted, it loads the nearest center.
        Intent ask = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        grantLocation();
        // The result mimics the system granting coarse location, which is what the panel then acts
        // on.
        shadowOf(home).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        waitFor(() -> "Millbrook Lanes".equals(text(panel, R.id.fragment_newgame_textview_centername)));

        // Nearby, nearest first; then a search by name, and the pick comes back to the panel.
        panel.findViewById(R.id.fragment_newgame_center_panel).performClick();
        final SelectCenterActivity select = (SelectCenterActivity) next(home);
        final ListView list = (ListView) select.findViewById(R.id.activity_selectcenter_listview_centers);
        waitFor(() -> list.getAdapter() != null);
        assertEquals("[[Bowling Centers], Millbrook Lanes, Riverside Bowl, Ashford Family Bowl, Ashford Strike Center]", rows(list).toString());
        ((EditText) select.findViewById(R.id.activity_selectcenter_textiew_search)).setText("ashford");
        select.findViewById(R.id.activity_selectcenter_imageview_search).performClick();
        // Three rows means the header plus the two names that match the search.
        waitFor(() -> rows(list).size() == 3);
        assertEquals("[[Bowling Centers], Ashford Family Bowl, Ashford Strike Center]", rows(list).toString());
        pick(list, "Ashford Strike Center");
        // The pick returns to Home through the activity result, which updates the panel's center
        // name.
        returnResult(home, select);
        assertEquals("Ashford Strike Center", text(panel, R.id.fragment_newgame_textview_centername));

        // With GPS off the screen offers all centers after the recent ones.
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Turning the GPS provider off makes the next Select Center show its GPS alert.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        panel.findViewById(R.id.fragment_newgame_center_panel).performClick();
        final SelectCenterActivity again = (SelectCenterActivity) next(home);
        AlertDialog gpsOff = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please enable GPS to load nearby centers, or cancel to load all centers.", shadowOf(gpsOff).getMessage().toString());
        // The negative button is cancel, which loads all centers rather than nearby ones.
        press(gpsOff, DialogInterface.BUTTON_NEGATIVE);
        final ListView all = (ListView) again.findViewById(R.id.activity_selectcenter_listview_centers);
        waitFor(() -> all.getAdapter() != null);
        // The earlier pick now heads a recent section, and all centers follow in name order, so
        // that center is listed twice.
        assertEquals("[[Recent Centers], Ashford Strike Center, [Bowling Centers], Ashford Family Bowl, Ashford Strike Center, Millbrook Lanes, Riverside Bowl]",
                rows(all).toString());
        pick(all, "Millbrook Lanes");
        returnResult(home, again);
        assertEquals("Millbrook Lanes", text(panel, R.id.fragment_newgame_textview_centername));

        // An optional league of that center, then the game starts with it.
        panel.findViewById(R.id.fragment_newgame_textview_lane_panel).performClick();
        ((EditText) panel.findViewById(R.id.fragment_newgame_edittext_lane)).setText("12");
        panel.findViewById(R.id.fragment_newgame_textview_position_panel).performClick();
        ((EditText) panel.findViewById(R.id.fragment_newgame_edittext_position)).setText("1");
        panel.findViewById(R.id.fragment_newgame_league_panel).performClick();
        final SelectLeagueActivity leagues = (SelectLeagueActivity) next(home);
        final ListView leagueList = (ListView) leagues.findViewById(R.id.activity_selectleague_listview_leagues);
        waitFor(() -> leagueList.getAdapter() != null);
        // Only one league is offered for this center.
        assertEquals(1, leagueList.getAdapter().getCount());
        leagueList.performItemClick(leagueList.getAdapter().getView(0, null, leagueList), 0, 0);
        returnResult(home, leagues);
        assertEquals("Monday Night Mixed", text(panel, R.id.fragment_newgame_textview_leaguename));
        pressStart(panel);
        final InGameActivity game = (InGameActivity) next(home);
        // The chosen league's id reaches the game screen as an extra.
        assertEquals(11, game.getIntent().getIntExtra("LEAGUE_KEY", 0));
        waitFor(() -> game.findViewById(R.id.activity_game_progress).getVisibility() == View.GONE);
        GameSeries.GetSeriesResponseItem registered = series(me)[0];
        // The series is registered at the center picked second, not the nearest one found first.
        assertEquals(1, registered.getBowlingAlleyId());
        assertEquals(12, registered.getLaneNumber());
        // Starting with a league also puts the bowler into that league on the server.
        Bowler[] inLeagues = read(c -> new BowlerServices().getLeagues(me.getUserId(), c));
        assertEquals(11, inLeagues[0].getBowlersInLeague()[0].getLeagueId());
    }

    @Test
    public void selectCenterAsksForTheLocationUntilDeniedWaitsUnderOneDialogAndKeepsLikeNamedCentersApart() {
        signUp("Ann", "Lane");
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Built directly rather than from Home, so this screen is the one that asks for
        // permission.
        ActivityController<SelectCenterActivity> screen = Robolectric.buildActivity(SelectCenterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectCenterActivity.class)).setup();
        SelectCenterActivity select = screen.get();

        // The prompt pauses the screen; once it is denied, the screen resumes with all centers and asks no more.
        Intent ask = shadowOf(select).getNextStartedActivityForResult().intent;
        // Pausing before the result comes in copies the system prompt covering the screen; the
        // resume below then handles the denial.
        screen.pause();
        shadowOf(select).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
        screen.resume();
        final ListView list = (ListView) select.findViewById(R.id.activity_selectcenter_listview_centers);
        waitFor(() -> list.getAdapter() != null);
        // After a denial the screen loads all centers and does not ask again.
        assertNull(shadowOf(select).getNextStartedActivityForResult());

        // Allowed later in the settings, with no fix yet: each resume waits under one dialog.
        grantLocation();
        // After the grant, with no location fix, each resume shows a waiting dialog. The second
        // resume must close the first dialog, so only one shows.
        screen.pause().resume();
        Dialog waiting = ShadowDialog.getLatestDialog();
        screen.pause().resume();
        assertFalse(waiting.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A center named like a recent one but with another id becomes a recent center too.
        select.saveRecentCenter(new Gson().fromJson("{\"centerId\":9,\"name\":\"Millbrook Lanes\"}", Center.class));
        pick(list, "Millbrook Lanes");
        // Picking the listed center adds it as a second recent entry, because recent centers are
        // told apart by id, not name.
        assertEquals(2, select.getRecentCenters().length);
    }

    // ---- B2 ----

    @Test
    public void aManualGameEnteredBallByBallGetsItsScoresFromTheServerEndsOnTheCardRollsAgainAndCompletesTheSeries() {
        Bowler me = signUp("Ann", "Lane");
        final InGameActivity game = startManualGame(me, "7", "2");
        // The conversion box is shown and hidden through its vertical scale.
        final View box = game.findViewById(R.id.activity_ingame_conversion_layout);

        // 1: strike. 2: seven (the leave's conversion box shows), then a spare.
        ball(game, STRIKE, 0, 0, "X");
        // Pins 0 to 6 go down, which leaves indices 7, 8 and 9 standing, the 8-9-10 leave named in
        // the box title.
        knock(game, 0, 7);
        ball(game, NEXT, 1, 0, "7");
        waitFor(() -> "8-9-10 CONVERSION %".equals(text(game, R.id.conversion_title)));
        waitForConversionBox(game, 1f);
        // The bowler's conversion figure for this leave starts at "0".
        assertEquals("0", text(game, R.id.conversion_bowler));
        ball(game, SPARE, 1, 1, "/");
        // The spare completes the frame, and the box hides again.
        waitForConversionBox(game, 0f);
        // 3: seven and one, then the one is edited to two.
        knock(game, 0, 7);
        ball(game, NEXT, 2, 0, "7");
        knock(game, 7, 1);
        ball(game, NEXT, 2, 1, "1");
        // Frame 1 is 10 + 7 + 3 = 20, frame 2 adds 10 + 7 for 37, and frame 3 adds 7 + 1 for 45.
        waitForScores(game, "45", "20", "37", "45");
        // Choosing frame 3's second square turns EDIT into "Edit"; pressing it clears the frame's
        // score while the ball is re-entered.
        game.findViewById(FRAMES[2]).findViewById(R.id.roll_2).performClick();
        assertEquals("Edit", text(game, EDIT));
        game.findViewById(EDIT).performClick();
        assertEquals("", frameScore(game, 2));
        // One more pin, index 8, makes the re-entered ball a two, so frame 3 becomes 9 and the
        // total 46.
        knock(game, 8, 1);
        ball(game, NEXT, 2, 1, "2");
        waitForScores(game, "46", "20", "37", "46");
        View edited = game.findViewById(FRAMES[2]).findViewById(R.id.roll_2);
        // The re-entered square is drawn with the edited background.
        assertEquals(R.drawable.edited, shadowOf(edited.getBackground()).getCreatedFromResId());
        // 4: foul, eight. 5: nine, miss. 6: miss, spare. 7: strike. 8: eight that leaves the 7-10
        // split (its square takes the split mark), one. 9: two misses.
        ball(game, FOUL, 3, 0, "F");
        knock(game, 0, 8);
        ball(game, NEXT, 3, 1, "8");
        knock(game, 0, 9);
        ball(game, NEXT, 4, 0, "9");
        ball(game, NEXT, 4, 1, "-");
        ball(game, NEXT, 5, 0, "-");
        ball(game, SPARE, 5, 1, "/");
        ball(game, STRIKE, 6, 0, "X");
        knock(game, 0, 6);
        // Pins 0 to 5 and 7 to 8 make eight down, leaving indices 6 and 9, the 7 and 10 pins, so
        // the square gets the split background.
        knock(game, 7, 2);
        ball(game, NEXT, 7, 0, "8");
        waitFor(() -> shadowOf(game.findViewById(FRAMES[7]).findViewById(R.id.roll_1).getBackground()).getCreatedFromResId() == R.drawable.split_normal);
        // Index 6, the 7 pin, is the one taken on the second ball.
        knock(game, 6, 1);
        ball(game, NEXT, 7, 1, "1");
        ball(game, NEXT, 8, 0, "-");
        ball(game, NEXT, 8, 1, "-");
        // 10: strike, seven (a leave in the tenth shows its box), spare.
        ball(game, STRIKE, 9, 0, "X");
        // Hidden after the tenth's strike, since there is no leave to convert yet.
        waitForConversionBox(game, 0f);
        knock(game, 0, 7);
        ball(game, NEXT, 9, 1, "7");
        waitForConversionBox(game, 1f);
        ball(game, SPARE, 9, 2, "/");
        // Foul and 8 give 54, then 9 gives 63, -/ plus the next strike gives 83, X 8 1 gives 102,
        // 8 1 gives 111, the two misses keep 111, and X 7 / adds 20 for 131.
        waitForScores(game, "131", "20", "37", "46", "54", "63", "83", "102", "111", "111", "131");

        // The tenth ends the game with its countdown; an edit stops it and Cancel puts back the
        // cleared squares and starts it again.
        waitFor(() -> text(game, EDIT).startsWith("Done with game ("));
        // Editing the tenth's first square clears the squares after it and the frame score, and
        // stops the countdown; three idle seconds show no card opening.
        game.findViewById(FRAMES[9]).findViewById(R.id.roll_1).performClick();
        game.findViewById(EDIT).performClick();
        assertEquals("", roll(game, 9, 1));
        assertEquals("", frameScore(game, 9));
        idle(3000);
        assertNull(shadowOf(game).peekNextStartedActivity());
        // Cancel restores the cleared squares and score, and the countdown runs again; the longer
        // idle lets it end and open the card.
        game.findViewById(R.id.activity_game_button_cancelEditing).performClick();
        assertEquals("7", roll(game, 9, 1));
        assertEquals("/", roll(game, 9, 2));
        assertEquals("131", frameScore(game, 9));
        waitFor(() -> text(game, EDIT).startsWith("Done with game ("));
        idle(10500);

        // The card shows the score and the game's stats from the server.
        GameCardActivity card = (GameCardActivity) next(game);
        // Rate and percentages come from the server's stats for this game.
        assertEquals("131", text(card, R.id.activity_gamecard_textview_score));
        assertEquals("GOOD GAME", text(card, R.id.activity_gamecard_textview_rate));
        assertEquals("27", text(card, R.id.activity_gamecard_textview_strike));
        assertEquals("29", text(card, R.id.activity_gamecard_textview_spare));
        assertEquals("50", text(card, R.id.activity_gamecard_textview_open));

        // Share with no room for the card's image says so and shares nothing.
        new File(Environment.getExternalStorageDirectory(), "Rolltech/Share/share.jpg").mkdirs();
        card.findViewById(R.id.activity_gamecard_textview_share).performClick();
        assertEquals("The game card could not be saved for sharing", latestAlertMessage());
        assertNull(shadowOf(card).peekNextStartedActivity());
        // The edit reached the server: square 6, frame 3's second ball, is marked edited and holds
        // the re-entered two.
        GameSeries.GetSeriesResponseItem first = series(me)[0];
        GameSeries played = games(me, first.getUserRegistrationId())[0];
        assertEquals(131, played.getGameScore());
        assertEquals(2, played.getStatus());
        assertTrue(square(played, 6).getEdited());
        assertEquals(2, square(played, 6).getSquarePinLeave());

        // Roll again: past the challenge question, the next game of the same series.
        card.findViewById(R.id.activity_gamecard_button_again).performClick();
        returnResult(game, card);
        DialogFragment options = (DialogFragment) game.getFragmentManager().findFragmentByTag("Challenge Options");
        // Back does not close the question: one of its two answers has to be picked.
        options.getDialog().onBackPressed();
        assertTrue(options.getDialog().isShowing());
        // The negative answer continues the same series, so the server shows a second game in it.
        press((AlertDialog) options.getDialog(), DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> games(me, first.getUserRegistrationId()).length == 2);
        waitFor(() -> game.findViewById(R.id.activity_game_progress).getVisibility() == View.GONE
                && game.findViewById(STRIKE).getVisibility() == View.VISIBLE);
        assertEquals("", roll(game, 0, 0));
        // Twelve strikes, nine in frames 1 to 9 and three in the tenth, give 30 per frame, 300 in
        // all.
        for (int f = 0; f < 9; f++) {
            ball(game, STRIKE, f, 0, "X");
        }
        ball(game, STRIKE, 9, 0, "X");
        ball(game, STRIKE, 9, 1, "X");
        ball(game, STRIKE, 9, 2, "X");
        waitForScores(game, "300", "30", "60", "90", "120", "150", "180", "210", "240", "270", "300");

        // "Done with game" ends it at once; "Done" on the card completes the series.
        waitFor(() -> text(game, EDIT).startsWith("Done with game"));
        // With the countdown showing, the same button ends the game at once and opens the card
        // without waiting.
        game.findViewById(EDIT).performClick();
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        GameCardActivity second = (GameCardActivity) next(game);
        assertEquals("300", text(second, R.id.activity_gamecard_textview_score));
        assertEquals("AMAZING!", text(second, R.id.activity_gamecard_textview_rate));
        // Done on the card, handed back to the game screen, completes the series and closes the
        // game.
        second.findViewById(R.id.activity_gamecard_button_done).performClick();
        returnResult(game, second);
        waitFor(game::isFinishing);
        GameSeries.GetSeriesResponseItem done = series(me)[0];
        assertEquals(2, done.getStatus());
        assertEquals(2, done.getGameCount());
        // Series pinfall is the two game totals, 131 + 300 = 431.
        assertEquals(431, done.getSeriesPinfall());
    }

    @Test
    public void aBallLostToTheNetworkIsReportedAndLeavesTheGameOpenForEntry() {
        Bowler me = signUp("Ann", "Lane");
        InGameActivity game = startManualGame(me, "4", "1");
        // With api stopped, the strike's post cannot reach the server.
        api.stop();
        game.findViewById(STRIKE).performClick();
        // The connection error is reported, and the progress bar clearing leaves the game open for
        // entry.
        waitFor(() -> game.getString(R.string.retrofit_connection_error).equals(latestAlertMessage()));
        waitFor(() -> game.findViewById(R.id.activity_game_progress).getVisibility() == View.GONE);
    }

    // ---- B5 ----

    @Test
    public void anUnfinishedGameReopensWhereItWasFromTheSavedGameAndFromTheServersList() {
        Bowler me = signUp("Ann", "Lane");
        InGameActivity game = startManualGame(me, "4", "1");
        // One strike leaves an open game stored on the device and on the server.
        ball(game, STRIKE, 0, 0, "X");

        // The app stops with the game open: its next start goes straight back into the game.
        HomeActivity restarted = home(me);
        assertEquals("My Games", restarted.getTitle().toString());
        final InGameActivity reopened = (InGameActivity) next(restarted);
        waitFor(() -> "X".equals(roll(reopened, 0, 0)));
        waitFor(() -> reopened.findViewById(STRIKE).getVisibility() == View.VISIBLE);
        // Seven pins on frame 2's first ball; the game is left open at its second ball.
        knock(reopened, 0, 7);
        ball(reopened, NEXT, 1, 0, "7");

        // Leaving with Back forgets the saved game; the panel then offers the game the server
        // still has open, and Resume reopens it at the second ball of frame 2, its first ball's
        // pins down.
        reopened.onBackPressed();
        restarted.recreate();
        idle(100);
        assertNull(shadowOf(restarted).peekNextStartedActivity());
        HomeActivity later = home(me);
        assertEquals("Bowl", later.getTitle().toString());
        final View panel = content(later);
        // With nothing stored, the panel offers Resume for the game still open on the server.
        waitFor(() -> panel.findViewById(R.id.fragment_newgame_button_resume).getVisibility() == View.VISIBLE);
        panel.findViewById(R.id.fragment_newgame_button_resume).performClick();
        idle(100);
        final InGameActivity resumed = (InGameActivity) next(later);
        waitFor(() -> "7".equals(roll(resumed, 1, 0)) && resumed.findViewById(SPARE).getVisibility() == View.VISIBLE);
        // The resumed game restores frame 2's first ball: pins 0 to 6 down and index 7 up.
        assertEquals(R.drawable.pin_down, shadowOf(((ImageView) resumed.findViewById(PINS[6])).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.pin_up, shadowOf(((ImageView) resumed.findViewById(PINS[7])).getDrawable()).getCreatedFromResId());
        // Two more pins make frame 2 a 7 2, so frame 1 is 10 + 7 + 2 = 19 and the total 19 + 9 =
        // 28.
        knock(resumed, 7, 2);
        ball(resumed, NEXT, 1, 1, "2");
        waitForScores(resumed, "28", "19", "28");
        // Reopening made no new series or game; the one game holds its three balls.
        GameSeries.GetSeriesResponseItem[] all = series(me);
        assertEquals(1, all.length);
        GameSeries[] played = games(me, all[0].getUserRegistrationId());
        assertEquals(1, played.length);
        assertEquals(3, played[0].getBallThrows().length);

        // The saved game deleted meanwhile (from another device): reopening it says so.
        BowlingJobsTest.<com.privotra.app.constants.Api.DefaultEmptyResponse>read(c -> new GameServices().deleteGame(me.getUserId(),
                all[0].getUserRegistrationId(), played[0].getGameId(), c));
        // Home reopens the stored game, and the game screen reports that the series no longer has
        // it.
        next(home(me));
        waitFor(() -> "There is no such game in this series.".equals(latestAlertMessage()));
    }

    @Test
    public void theResumeButtonGoesOnceTheOpenGameIsFinished() {
        Bowler me = signUp("Ann", "Lane");
        // A single strike on lane 4 leaves this game open.
        UserRegistrationResponse open = bowl(me, null, 4, 10);
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra(HomeActivity.BOWLER_KEY, me)).setup();
        // The resume button is shown while the open game exists.
        final View resume = content(screen.get()).findViewById(R.id.fragment_newgame_button_resume);
        waitFor(() -> resume.getVisibility() == View.VISIBLE);

        // The game is finished while the app is away, as the game card's Done finishes it.
        AppTest.<Game.CompletionResponse>read(c -> new GameServices().completeGame(me.getUserId(), open.getUserRegistrationId(),
                new Game.CompletionRequest(open.getGameId()), c));
        AppTest.<GameSeries.CompletionResponse>read(c -> new GameServices().completeSeries(me.getUserId(),
                new GameSeries.CompletionRequest(open.getUserRegistrationId()), c));
        screen.pause().resume();
        waitFor(() -> resume.getVisibility() == View.GONE);
    }

    // ---- B6 ----

    private static List<String> seriesRows(ListView list) {
        // Header rows carry R.id.text and are shown in brackets; series rows become "center lane
        // N: score".
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(row.findViewById(R.id.text) != null ? "[" + text(row, R.id.text) + "]"
                    : text(row, R.id.centerName) + " lane " + text(row, R.id.laneNumber) + ": " + text(row, R.id.score));
        }
        return out;
    }

    private static List<String> gameScores(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // One score per game row, top to bottom.
            out.add(text(list.getAdapter().getView(i, null, list), R.id.score));
        }
        return out;
    }

    private static void longPress(ListView list, int position) {
        // Calls the list's long-click listener directly with a fresh row, as a long press delivers
        // it.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
        idle(200);
    }

    @Test
    public void myGamesListsTheSeriesAndTheGamesOfOneOpensAGameAndDeletesOnlyAfterConfirming() {
        final Bowler me = signUp("Ann", "Lane");
        // First series, first game: 7 2, X, 8 1 gives 9 + 19 + 9 = 37. The second game, 6 3, adds
        // 9, and then the series is completed.
        final UserRegistrationResponse finished = bowl(me, null, 5, 7, 2, 10, 8, 1);
        bowl(me, finished.getUserRegistrationId(), 5, 6, 3);
        BowlingJobsTest.<GameSeries.CompletionResponse>read(c -> new GameServices().completeSeries(me.getUserId(), new GameSeries.CompletionRequest(finished.getUserRegistrationId()), c));
        // A new series with one ball stays in progress.
        bowl(me, null, 6, 9);

        HomeActivity home = home(me);
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        DrawerLayout layout = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        // The drawer is opened and allowed to settle before its second item, My Games, is clicked.
        layout.openDrawer(drawer);
        settle(layout);
        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);
        settle(layout);
        assertEquals("My Games", home.getTitle().toString());
        final ListView list = (ListView) content(home).findViewById(R.id.fragment_my_series_listview_series);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        // Four rows: the two headers and one series under each, in-progress first.
        assertEquals("[[In Progress], Ashford Strike Center lane 6: 0, [Completed], Ashford Strike Center lane 5: 46]", seriesRows(list).toString());

        // The series of two games opens its games, with count, average and total.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        idle(100);
        final View games = content(home);
        final ListView gameList = (ListView) games.findViewById(R.id.fragment_my_games_listview_games);
        waitFor(() -> gameList.getAdapter() != null);
        assertEquals("[37, 9]", gameScores(gameList).toString());
        assertEquals("2", text(games, R.id.fragment_my_games_textview_games_count));
        // The average is the total divided by the count: 46 / 2 = 23.
        assertEquals("23", text(games, R.id.fragment_my_games_textview_series_average));
        assertEquals("46", text(games, R.id.fragment_my_games_textview_games_score));

        // A game opens in the game screen, completed, with its squares.
        gameList.performItemClick(gameList.getAdapter().getView(0, null, gameList), 0, 0);
        final InGameActivity opened = (InGameActivity) next(home);
        waitForScores(opened, "37", "9", "28", "37");
        assertEquals("X", roll(opened, 1, 0));
        waitFor(() -> "View Game Card".equals(text(opened, EDIT)));

        // Delete asks first: Cancel keeps the game, Delete removes it and the list follows.
        longPress(gameList, 1);
        final AlertDialog confirm = deleteQuestion();
        // Cancel must leave no progress dialog and both games on the server.
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(progressShowing());
        assertEquals(2, games(me, finished.getUserRegistrationId()).length);
        longPress(gameList, 1);
        // Confirming deletes the 9 game, so the count becomes 1 and the total 37.
        press(deleteQuestion(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "1".equals(text(games, R.id.fragment_my_games_textview_games_count)));
        assertEquals("37", text(games, R.id.fragment_my_games_textview_games_score));
        assertEquals(1, games(me, finished.getUserRegistrationId()).length);

        // A series of one game is deleted from the series list, after the same question, and its row goes.
        home.getFragmentManager().popBackStack();
        idle(100);
        final ListView again = (ListView) content(home).findViewById(R.id.fragment_my_series_listview_series);
        waitFor(() -> again.getAdapter() != null && again.getAdapter().getCount() == 4);
        // Row 1 is now the in-progress series.
        longPress(again, 1);
        // Waits for a new alert, not the earlier game question, before confirming.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // The in-progress series and its header are gone, leaving the completed one.
        waitFor(() -> "[[Completed], Ashford Strike Center lane 5: 37]".equals(seriesRows(again).toString()));

        // The last game is deleted elsewhere: its row still shown opens nothing and asks nothing,
        // and deleting it from the game screen still open on it fails without leaving it stuck.
        BowlingJobsTest.<Api.DefaultEmptyResponse>read(c -> new GameServices().deleteGame(me.getUserId(), finished.getUserRegistrationId(),
                games(me, finished.getUserRegistrationId())[0].getGameId(), c));
        // Drains every activity Home started earlier, so the check below sees only what the row
        // taps start.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // only what Home started before
        }
        // Neither a tap nor a long press on the stale row opens anything.
        again.performItemClick(again.getAdapter().getView(1, null, again), 1, 1);
        longPress(again, 1);
        idle(200);
        assertNull(shadowOf(home).peekNextStartedActivity());
        // The game screen is still open on the deleted game; its drawer's delete is tried from
        // there.
        shadowOf(opened).clickMenuItem(R.id.action_more);
        settle((DrawerLayout) opened.findViewById(R.id.drawer_layout));
        opened.findViewById(R.id.aux_menu).findViewById(R.id.delete).performClick();
        idle(100);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // The failure is reported, no progress dialog is left and the screen stays open.
        waitFor(() -> "This game is unable to be deleted".equals(latestAlertMessage()));
        assertFalse(progressShowing());
        assertFalse(opened.isFinishing());
    }

    private static boolean progressShowing() {
        // True when any shown dialog is a ProgressDialog that is still showing.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof ProgressDialog && shown.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** The delete question, once it is the latest dialog: the game screen's progress dialog may still come and go. */
    private static AlertDialog deleteQuestion() {
        // Both checks must hold together, because a progress dialog may become the latest dialog
        // just before the question does.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Are you sure you want to delete this game?".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // ---- B7 ----

    @Test
    public void theInGameDrawerShowsTheGameStoresThePinLeaveSwitchAndDeletesOnlyAfterConfirming() {
        final Bowler me = signUp("Ann", "Lane");
        final InGameActivity game = startManualGame(me, "5", "1");
        ball(game, STRIKE, 0, 0, "X");
        // Series and game are read after the first ball, so the drawer's game id can be compared.
        final GameSeries.GetSeriesResponseItem registered = series(me)[0];
        final GameSeries played = games(me, registered.getUserRegistrationId())[0];

        // The more action opens the drawer, which shows the game's center, lane, position and id.
        shadowOf(game).clickMenuItem(R.id.action_more);
        DrawerLayout layout = (DrawerLayout) game.findViewById(R.id.drawer_layout);
        settle(layout);
        View drawer = game.findViewById(R.id.aux_menu);
        assertTrue(layout.isDrawerOpen(drawer));
        assertEquals("Ashford Strike Center", text(drawer, R.id.alleyName));
        assertEquals("5", text(drawer, R.id.lane));
        assertEquals("1", text(drawer, R.id.position));
        assertEquals(String.valueOf(played.getGameId()), text(drawer, R.id.menu_ingame_gameid));
        assertEquals("Autoscoring: Off", text(drawer, R.id.autoscoring));

        // Pin-leave scoring: stored as the bowler's preference; from the next frame the pins
        // start down and the ones left standing are tapped.
        drawer.findViewById(R.id.menu_ingame_pinleave).performClick();
        assertEquals("Your scoring mode will change on the next frame", ShadowToast.getTextOfLatestToast());
        waitFor(() -> "true".equals(BowlingJobsTest.<PreferenceItem>read(c -> new BowlerServices().getPreference(me.getUserId(), "pinleave", c)).getValue()));
        // Frame 2 still uses normal entry, so the strike button marks X whatever was tapped.
        knock(game, 0, 7);
        ball(game, STRIKE, 1, 0, "X");
        // Frame 3 starts with every pin down, here checked on index 9.
        assertEquals(R.drawable.pin_down, shadowOf(((ImageView) game.findViewById(PINS[9])).getDrawable()).getCreatedFromResId());
        // In this mode the taps mark the pins left standing: indices 7 to 9 up means seven down.
        knock(game, 7, 3);
        ball(game, NEXT, 2, 0, "7");

        // Delete asks first; Cancel leaves the game as it was.
        drawer.findViewById(R.id.delete).performClick();
        idle(100);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete Game", shadowOf(confirm).getTitle().toString());
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(confirm.isShowing());
        assertFalse(game.isFinishing());
        // Cancel leaves no progress shown, three balls on the server and the stored game.
        assertEquals(View.GONE, game.findViewById(R.id.activity_game_progress).getVisibility());
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }
        assertEquals(3, games(me, registered.getUserRegistrationId())[0].getBallThrows().length);
        assertNotNull(DataStore.getObject(game, InGameActivity.SAVED_GAME_KEY, GameInfo.class));

        // Confirming finishes the screen, removes the game from the server and clears the stored
        // game.
        drawer.findViewById(R.id.delete).performClick();
        idle(100);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(game::isFinishing);
        assertEquals(0, games(me, registered.getUserRegistrationId()).length);
        assertNull(DataStore.getObject(game, InGameActivity.SAVED_GAME_KEY, GameInfo.class));
    }
}
