/*
 * Drives the app's profile, following, friend search, photo upload, leaders, event and league
 * screens under Robolectric, with every screen reading from the servers the tests talk to. Each
 * test first calls bowlers(), which signs up three bowlers and records their games and follows
 * through the services. It then starts Home or another activity and waits on view state with
 * waitFor and idle. Several tests hold the api lock while they click, go back or stop the app, so
 * answers arrive only after the screen has changed, and the idle that follows lets those late
 * answers land. The private helpers below find fragments, list rows and dialogs and send touches.
 */
package com.privotra.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.CombinedData;
import com.privotra.app.AppTest;
import com.privotra.app.MediaScanner;
import com.privotra.app.R;
import com.privotra.app.RolltechApplication;
import com.privotra.app.constants.Api;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.models.Center;
import com.privotra.app.core.models.Event;
import com.privotra.app.core.models.League;
import com.privotra.app.core.models.UserRegistrationRequest;
import com.privotra.app.core.models.UserRegistrationResponse;
import com.privotra.app.core.services.BowlerServices;
import com.privotra.app.core.services.GameServices;
import com.privotra.app.ui.dialog.GoProPaywallFragment;
import com.privotra.app.ui.list.BowlerListFragment;
import com.privotra.app.ui.more.MoreFragment;
import com.privotra.app.ui.more.ProMembershipFragment;
import com.privotra.app.ui.profile.BadgesFragment;
import com.privotra.app.ui.profile.ProfilePhotoFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Profile and people jobs (C1-C8) against the stand-in servers, with three bowlers: Ann (the one
 * signed in) bowled 140 in Monday Night Mixed at Millbrook Lanes and 90 in River Rollers at
 * Riverside Bowl, leaving the 10 pin after every first ball; Bea bowled 181 in Monday Night
 * Mixed, converting every 10 pin, with a challenge for Ann, and follows her; Cal has not bowled,
 * and Ann follows him.
 */
public class PeopleJobsTest extends AppTest {

    /**
     * Set by bowlers() at the start of every test; ann is the bowler left signed in.
     */
    private Bowler ann;
    /**
     * bea follows ann, and her game carries a scratch challenge to ann.
     */
    private Bowler bea;
    /**
     * cal has no games; ann follows him, so he is the only entry in ann's following list until a
     * test follows bea.
     */
    private Bowler cal;

    @Test
    public void ownProfileShowsCountsPointsStatsGraphAndAProBowlersLeaveConversion() {
        // goPro() comes before home(), so toggle_pinleave below flips to the pin-leave view
        // instead of the paywall the next test gets.
        bowlers();
        goPro();
        HomeActivity home = home();
        // Drawer position 2 opens ann's own profile, which the cast relies on.
        ProfileFragment me = (ProfileFragment) drawer(home, 2);
        View view = me.getView();
        // The counts and the chart fill in from separate answers, so the wait covers all of them:
        // followers 1 is bea, following 1 is cal, total 2 is ann's two games.
        waitFor(() -> "1".equals(text(view, R.id.followers)) && "1".equals(text(view, R.id.following))
                && "2".equals(text(view, R.id.total)) && chart(view) != null);

        assertEquals("Ann Lane", text(view, R.id.name));
        // The one challenge is the one bea's game sent to ann.
        assertEquals("1", text(view, R.id.challenge_count));
        // 230 = 140 + 90, the pins of ann's two games.
        assertEquals("230 points", text(view, R.id.points));
        // 115.0 is 230 over 2 games.
        assertEquals("115.0", text(view, R.id.average_score));
        assertEquals("140", text(view, R.id.high_score));
        assertEquals("94", text(view, R.id.handicap));
        // Ann bowled 20 frames: 5 spares give 25.0 percent and the 15 open frames 75.0.
        assertEquals("25.0", text(view, R.id.spare_percentage));
        assertEquals("75.0", text(view, R.id.open_percentage));

        // Oldest game first: 140 with five spares and five open frames, then 90 with ten open.
        view.findViewById(R.id.toggle_graph).performClick();
        // Child 1 of the flipper is the graph; child 2, further down, is the pin-leave view.
        assertEquals(1, ((ViewFlipper) view.findViewById(R.id.flipper)).getDisplayedChild());
        CombinedData graph = chart(view);
        // One x value per game.
        assertEquals(2, graph.getXVals().size());
        assertEquals("Spares", graph.getBarData().getDataSets().get(1).getLabel());
        // Dataset 1 is spares, so its first point is the 140 game's 5; dataset 2 at index 1 is the
        // 90 game's ten open frames.
        assertEquals(5f, graph.getBarData().getDataSets().get(1).getYVals().get(0).getVal(), 0f);
        assertEquals(10f, graph.getBarData().getDataSets().get(2).getYVals().get(1).getVal(), 0f);
        assertEquals(140 / 25f, graph.getLineData().getDataSets().get(0).getYVals().get(0).getVal(), 0.001f);
        assertEquals(4, graph.getLineData().getDataSets().get(0).getYVals().get(1).getXIndex());

        // Ann converted 5 of her 20 ten-pin leaves, everyone 15 of 30.
        view.findViewById(R.id.toggle_pinleave).performClick();
        assertEquals(2, ((ViewFlipper) view.findViewById(R.id.flipper)).getDisplayedChild());
        // pin09 is the view the title below reports as the 10 pin.
        view.findViewById(R.id.pin09).performClick();
        // The conversion figures load after the pin is picked: 5 of 20 is 25, and 15 of 30 is 50.
        waitFor(() -> "25".equals(text(view, R.id.conversion_bowler)));
        assertEquals("50", text(view, R.id.conversion_rolltech));
        assertEquals("10 CONVERSION %", text(view, R.id.conversion_title));
    }

    @Test
    public void aBowlerWhoIsNotProGetsThePaywallForPinLeavesAndItsYesOpensGoPro() {
        // No goPro() here, so the bowler is not pro.
        bowlers();
        HomeActivity home = home();
        ProfileFragment me = (ProfileFragment) drawer(home, 2);
        me.getView().findViewById(R.id.toggle_pinleave).performClick();
        idle(100);
        // The flipper stays on child 0, and the paywall appears as a dialog fragment under the tag
        // "Advanced Stats".
        assertEquals(0, ((ViewFlipper) me.getView().findViewById(R.id.flipper)).getDisplayedChild());
        assertTrue(home.getFragmentManager().findFragmentByTag("Advanced Stats") instanceof GoProPaywallFragment);
        yes();
        // In Home, Go Pro replaces content_frame.
        assertTrue(content(home) instanceof ProMembershipFragment);

        // The same on another bowler's profile, where Go Pro takes the profile's own container.
        BowlerActivity other = bowlerActivity(bea);
        // BowlerActivity hosts the profile in R.id.container, so the membership screen is looked
        // for there afterwards.
        ProfileFragment profile = (ProfileFragment) other.getFragmentManager().findFragmentById(R.id.container);
        profile.getView().findViewById(R.id.toggle_pinleave).performClick();
        idle(100);
        yes();
        assertTrue(other.getFragmentManager().findFragmentById(R.id.container) instanceof ProMembershipFragment);
    }

    @Test
    public void anotherBowlersProfileFromTheLeadersFollowsAndUnfollows() {
        bowlers();
        LeadersActivity leaders = start(LeadersActivity.class, new Intent(Intent.ACTION_MAIN));
        ListView list = (ListView) leaders.findViewById(R.id.activity_leaders_listview_leaders);
        waitFor(() -> list.getAdapter() != null);
        // Row 0 is bea, whose 181 average leads.
        list.performItemClick(null, 0, 0);
        BowlerActivity other = (BowlerActivity) next(leaders);
        waitFor(() -> other.getFragmentManager().findFragmentById(R.id.container) != null);
        View view = other.getFragmentManager().findFragmentById(R.id.container).getView();
        Button button = (Button) view.findViewById(R.id.findfriends);
        // Waiting for bea's following count ensures the profile has loaded before the button text
        // is read.
        waitFor(() -> "1".equals(text(view, R.id.following)));
        assertEquals("Bea Stone", text(view, R.id.name));
        assertEquals("FOLLOW", button.getText().toString());
        // The check passes with progress dialogs still up, but not with an alert from a failed
        // load.
        noMessageShown();

        button.performClick();
        // The label flips only after the follow answer comes back, hence the wait.
        waitFor(() -> "UNFOLLOW".equals(button.getText().toString()));
        // ann now follows cal and bea.
        assertEquals(2, following(ann).size());

        button.performClick();
        waitFor(() -> "FOLLOW".equals(button.getText().toString()));
        List<Bowler> following = following(ann);
        assertEquals(1, following.size());
        // Unfollowing removed bea and left cal.
        assertEquals(cal.getUserId(), following.get(0).getUserId());
    }

    @Test
    public void followersAndFollowingListsOpenAProfile() {
        bowlers();
        // The controller is kept so Home can be paused, saved and stopped later in the test.
        ActivityController<HomeActivity> controller = homeController();
        HomeActivity home = controller.get();
        View me = drawer(home, 2).getView();
        me.findViewById(R.id.followers_panel).performClick();
        idle(100);
        FriendsFragment friends = (FriendsFragment) content(home);
        // bea is ann's one follower.
        assertEquals(bea.getUserId(), names(home).get(0).getUserId());

        // Back on followers before the following list answers: its answer leaves followers shown.
        // (While the test holds the stand-in, its answers wait.)
        synchronized (api) {
            // Both toggles and the fragment transaction run while the lock is held, so the
            // following list's answer can arrive only after followers is shown again.
            friends.getView().findViewById(R.id.toggle_following).performClick();
            friends.getView().findViewById(R.id.toggle_followers).performClick();
            home.getFragmentManager().executePendingTransactions();
        }
        // Releasing the lock and idling lets the held answer land; the assertion checks it did not
        // replace the followers list.
        idle(500);
        assertEquals(bea.getUserId(), names(home).get(0).getUserId());

        friends.getView().findViewById(R.id.toggle_following).performClick();
        // The following list holds only cal.
        waitFor(() -> names(home).size() == 1 && names(home).get(0).getUserId() == cal.getUserId());
        tapBowler(home, 0);
        View profile = content(home).getView();
        // UNFOLLOW shows because ann follows cal.
        waitFor(() -> "UNFOLLOW".equals(text(profile, R.id.findfriends)));
        assertEquals("Cal Pike", text(profile, R.id.name));

        // Back to the lists, the following list shows again; the app is left while followers load.
        home.onBackPressed();
        idle(100);
        // Returning from the profile loads the following list again.
        waitFor(() -> names(home).size() == 1 && names(home).get(0).getUserId() == cal.getUserId());
        synchronized (api) {
            friends.getView().findViewById(R.id.toggle_followers).performClick();
            // The followers request is sent and Home is stopped with its state saved before the
            // answer can arrive.
            controller.pause().saveInstanceState(new Bundle()).stop();
        }
        // The late answer lands on a stopped activity; nothing is asserted after it.
        idle(500);
    }

    @Test
    public void findFriendsShowsMatchesAndANameSearchThatOpensAProfile() {
        bowlers();
        HomeActivity home = home();
        // findfriends on ann's own profile opens find friends in content_frame.
        drawer(home, 2).getView().findViewById(R.id.findfriends).performClick();
        idle(100);
        FindFriendsFragment find = (FindFriendsFragment) content(home);
        // Matches: the other bowlers, closest average first (Ann 115, Bea 181, Cal none).
        List<Bowler> matches = names(home);
        // bea, at 181, is closer to ann's 115 than cal, who has no average.
        assertEquals(bea.getUserId(), matches.get(0).getUserId());
        assertEquals(cal.getUserId(), matches.get(1).getUserId());

        // A search left for the matches before it answers.
        find.getView().findViewById(R.id.search).performClick();
        idle(100);
        // The search screen replaces the matches list in the R.id.content container that names()
        // also reads.
        View left = home.getFragmentManager().findFragmentById(R.id.content).getView();
        ((EditText) left.findViewById(R.id.input_search)).setText("sto");
        synchronized (api) {
            // The search is sent and matches tapped under the lock, so the search answer comes
            // only after matches are back on screen.
            left.findViewById(R.id.button).performClick();
            find.getView().findViewById(R.id.matches).performClick();
            home.getFragmentManager().executePendingTransactions();
        }
        // With the lock free the list is still the two matches, not the one search result.
        assertEquals(2, names(home).size());

        find.getView().findViewById(R.id.search).performClick();
        idle(100);
        View search = home.getFragmentManager().findFragmentById(R.id.content).getView();
        ((EditText) search.findViewById(R.id.input_search)).setText("pik");
        // "pik" has three letters, which enables the button.
        assertTrue(search.findViewById(R.id.button).isEnabled());
        search.findViewById(R.id.button).performClick();
        // Results go to R.id.results as a BowlerListFragment; the wait ends once the single match,
        // cal, is listed.
        waitFor(() -> home.getFragmentManager().findFragmentById(R.id.results) instanceof BowlerListFragment
                && ((BowlerListFragment) home.getFragmentManager().findFragmentById(R.id.results)).getListAdapter().getCount() == 1);
        BowlerListFragment results = (BowlerListFragment) home.getFragmentManager().findFragmentById(R.id.results);
        results.getListView().performItemClick(null, 0, 0);
        idle(100);
        View profile = content(home).getView();
        waitFor(() -> "UNFOLLOW".equals(text(profile, R.id.findfriends)));
        assertEquals("Cal Pike", text(profile, R.id.name));

        // Back to find friends, and the screen is left again before its matches answer.
        synchronized (api) {
            // The first back pops the profile and find friends asks for its matches; the second
            // leaves find friends, both inside the lock, so that answer comes after the screen is
            // gone.
            home.onBackPressed();
            home.getFragmentManager().executePendingTransactions();
            home.onBackPressed();
            home.getFragmentManager().executePendingTransactions();
        }
        // The held matches answer lands after find friends has been left.
        idle(500);
    }

    @Test
    public void aNameOfUnderThreeLettersIsNotSearched() {
        bowlers();
        ActivityController<HomeActivity> controller = homeController();
        HomeActivity home = controller.get();
        // Find friends opened, and the app left before its matches answer.
        synchronized (api) {
            // Find friends is opened and Home stopped with its state saved before the matches
            // answer can arrive.
            drawer(home, 2).getView().findViewById(R.id.findfriends).performClick();
            home.getFragmentManager().executePendingTransactions();
            controller.pause().saveInstanceState(new Bundle()).stop();
        }
        idle(500);
        // restart() then resume() brings Home back after the answer landed while it was stopped.
        controller.restart().resume();
        // Only waits for the matches list to be back; its entries are not checked here.
        names(home);
        content(home).getView().findViewById(R.id.search).performClick();
        idle(100);
        View search = home.getFragmentManager().findFragmentById(R.id.content).getView();
        ((EditText) search.findViewById(R.id.input_search)).setText("pi");
        Button button = (Button) search.findViewById(R.id.button);
        // Two letters leave the button disabled.
        assertFalse(button.isEnabled());
        // tap() sends touch events, which a disabled view ignores, whereas performClick would run
        // the click listener anyway; no results fragment then shows nothing was searched.
        tap(button);
        idle(200);
        assertNull(home.getFragmentManager().findFragmentById(R.id.results));

        // A longer name answered while the app is left: the matches show on return.
        ((EditText) search.findViewById(R.id.input_search)).setText("pik");
        synchronized (api) {
            // The search is sent and Home stopped under the lock, so the answer comes while the
            // app is away.
            search.findViewById(R.id.button).performClick();
            controller.pause().saveInstanceState(new Bundle()).stop();
        }
        idle(500);
        controller.restart().resume();
        // Two entries, bea and cal, so the list shown is the matches rather than the single search
        // result.
        assertEquals(2, names(home).size());
        // Searched again, and the screen is left before the answer.
        content(home).getView().findViewById(R.id.search).performClick();
        idle(100);
        View again = home.getFragmentManager().findFragmentById(R.id.content).getView();
        ((EditText) again.findViewById(R.id.input_search)).setText("pik");
        synchronized (api) {
            // Search sent and back pressed under the lock: the answer arrives after the search
            // screen is popped.
            again.findViewById(R.id.button).performClick();
            home.onBackPressed();
            home.getFragmentManager().executePendingTransactions();
        }
        idle(500);
    }

    @Test
    public void aPresetIconIsUploadedAndTheProfileThenShowsIt() throws Exception {
        bowlers();
        HomeActivity home = home();
        // Left with back before the upload answers, the photo screen leaves the profile in place.
        RecyclerView icons = (RecyclerView) photoScreen(home).getView().findViewById(R.id.grid);
        // Grid children exist only once the RecyclerView has laid out its icons.
        waitFor(() -> icons.getChildCount() > 0);
        View icon = icons.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // Child bounds are in the grid's coordinates, so the middle is left plus half the width;
        // for example left 0 and width 100 give x = 50.
        float x = icon.getLeft() + icon.getWidth() / 2f;
        float y = icon.getTop() + icon.getHeight() / 2f;
        // A down and an up 50 ms later, sent to the grid, make a real tap on the first icon rather
        // than a performClick on the cell.
        icons.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        icons.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Back is pressed right after the tap, before the upload answers.
        home.onBackPressed();
        home.getFragmentManager().executePendingTransactions();
        // The upload is checked on the server side: the media host now serves a picture for ann.
        waitFor(() -> picture(ann) != null);
        idle(500);
        // After the upload answers, content_frame still holds the profile.
        assertTrue(content(home) instanceof ProfileFragment);
        View me = drawer(home, 2).getView();
        me.findViewById(R.id.profile_photo).performClick();
        idle(100);
        ProfilePhotoFragment photo = (ProfilePhotoFragment) content(home);
        RecyclerView grid = (RecyclerView) photo.getView().findViewById(R.id.grid);
        waitFor(() -> grid.getChildCount() > 0);
        // tap(grid, child) aims at the child's middle inside the grid.
        tap(grid, grid.getChildAt(0));

        // The loader replaces the layout's placeholder; a 200-pixel-wide bitmap is the uploaded
        // icon.
        waitFor(() -> content(home) instanceof ProfileFragment && shown(content(home).getView()) != null
                && shown(content(home).getView()).getWidth() == 200);
        Bitmap uploaded = picture(ann);
        // Preset icons are uploaded as 200 x 200.
        assertEquals(200, uploaded.getWidth());
        assertEquals(200, uploaded.getHeight());
    }

    @Test
    public void aLibraryPictureOrACameraShotIsUploadedAndNoneUploadsNothing() throws Exception {
        bowlers();
        HomeActivity home = home();
        // None returns to the profile without uploading.
        photoScreen(home).getView().findViewById(R.id.none).performClick();
        idle(100);
        assertTrue(content(home) instanceof ProfileFragment);
        assertNull(picture(ann));

        // The library answers with the picked picture's media store URI: 400 x 200 becomes 200 x 100.
        photoScreen(home).getView().findViewById(R.id.photo_library).performClick();
        // The library button starts an ACTION_PICK activity, which the test answers itself.
        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // libraryPicture makes the media store entry the pick result points at.
        Uri picked = libraryPicture(home, 400, 200);
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The longer side is scaled to 200 with the aspect kept: 400 x 200 gives 200 x 100.
        waitFor(() -> content(home) instanceof ProfileFragment && shown(content(home).getView()) != null
                && shown(content(home).getView()).getHeight() == 100);
        assertEquals(100, picture(ann).getHeight());

        // A picked entry the library no longer lists is read through the resolver instead.
        photoScreen(home).getView().findViewById(R.id.photo_library).performClick();
        // Id 9999 was never inserted, so the media store has no row for it; only the return to the
        // profile is checked.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 9999)));
        waitFor(() -> content(home) instanceof ProfileFragment);

        // The camera writes its shot to the file it was given and returns no data: 100 x 400.
        Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
        // MediaScanner is registered as the media store's provider just before, and the shot is
        // written at the path MediaScanner.scanned holds.
        photoScreen(home).getView().findViewById(R.id.camera).performClick();
        Intent camera = shadowOf(home).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The file is written after the capture intent starts and before its result comes back.
        png(new File(MediaScanner.scanned), 100, 400);
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> content(home) instanceof ProfileFragment && shown(content(home).getView()) != null
                && shown(content(home).getView()).getWidth() == 50);
        // 100 x 400 scaled to 200 on its longer side gives width 50.
        assertEquals(50, picture(ann).getWidth());
    }

    @Test
    public void leadersAreGlobalOrOfOneCenterPicked() {
        bowlers();
        HomeActivity home = home();
        // live() opens More and then Live.
        View live = live(home);
        live.findViewById(R.id.fragment_live_leaders_panel).performClick();
        idle(100);
        // The leader type chooser fills content_frame.
        View type = home.getFragmentManager().findFragmentById(R.id.content_frame).getView();
        type.findViewById(R.id.fragment_leader_type_global).performClick();
        // next(home) takes the activity Home started.
        LeadersActivity global = (LeadersActivity) next(home);
        assertEquals("Global Leaders", text(global.getWindow().getDecorView(), R.id.activity_leaders_textview_title));
        List<Bowler> leaders = leaders(global);
        // Two entries: cal, with no games, is not among them.
        assertEquals(2, leaders.size());
        assertEquals(bea.getUserId(), leaders.get(0).getUserId());
        // bea's 181 first, then ann's 115 from her two games.
        assertEquals(181, leaders.get(0).getAverageScore());
        assertEquals(115, leaders.get(1).getAverageScore());

        type.findViewById(R.id.fragment_leader_type_center).performClick();
        // Home starts the center picker for a result; the test runs SelectCenterActivity on that
        // intent and hands its result back.
        Intent pick = shadowOf(home).getNextStartedActivity();
        SelectCenterActivity centers = start(SelectCenterActivity.class, pick);
        pickRow(centers, R.id.activity_selectcenter_listview_centers, "Riverside Bowl");
        shadowOf(home).receiveResult(pick, shadowOf(centers).getResultCode(), shadowOf(centers).getResultIntent());
        LeadersActivity center = (LeadersActivity) next(home);
        // Riverside Bowl is center 2, the center of ann's 90 game.
        assertEquals(2, ((Center) center.getIntent().getSerializableExtra(LeadersActivity.CENTER_KEY)).getCenterId());
        assertEquals("Center Leaders", text(center.getWindow().getDecorView(), R.id.activity_leaders_textview_title));
        leaders = leaders(center);
        // Only ann bowled at center 2, and her average there is that one 90 game.
        assertEquals(1, leaders.size());
        assertEquals(ann.getUserId(), leaders.get(0).getUserId());
        assertEquals(90, leaders.get(0).getAverageScore());
    }

    @Test
    public void anEventShowsItsCentersAndStandings() {
        bowlers();
        HomeActivity home = home();
        live(home).findViewById(R.id.fragment_live_events_panel).performClick();
        Intent pick = shadowOf(home).getNextStartedActivity();
        SelectEventActivity events = start(SelectEventActivity.class, pick);
        pickRow(events, R.id.activity_selectevent_listview_events, "Spring Open");
        // The picker's result code and intent are passed back to Home as if the picker had
        // returned.
        shadowOf(home).receiveResult(pick, shadowOf(events).getResultCode(), shadowOf(events).getResultIntent());
        EventActivity event = (EventActivity) next(home);
        View view = event.getWindow().getDecorView();
        ListView standings = (ListView) event.findViewById(R.id.activity_event_listview_leaders);
        // The standings and the centers text arrive separately; the wait covers both.
        waitFor(() -> standings.getAdapter() != null && text(view, R.id.activity_event_textview_centers).length() > 0);

        assertEquals("Spring Open", text(view, R.id.activity_event_textview_name));
        assertEquals("Millbrook Lanes, Riverside Bowl", text(view, R.id.activity_event_textview_centers));
        // Two rows, 181 above 140.
        assertEquals(2, standings.getAdapter().getCount());
        View first = standings.getAdapter().getView(0, null, standings);
        assertEquals("Bea Stone", text(first, R.id.listview_standing_row_textview_name));
        assertEquals("181", text(first, R.id.listview_standing_row_textview_score));
        assertEquals("140", text(standings.getAdapter().getView(1, null, standings), R.id.listview_standing_row_textview_score));

        standings.performItemClick(null, 1, 0);
        // Tapping ann's row starts BowlerActivity with her id; the -1 default makes a missing
        // extra fail.
        assertEquals(ann.getUserId(), shadowOf(event).getNextStartedActivity().getIntExtra(BowlerActivity.BOWLER_ID_KEY, -1));
    }

    @Test
    public void myLeaguesShowALeaguesStatsAndSwitchLeague() {
        bowlers();
        HomeActivity home = home();
        View me = drawer(home, 2).getView();
        // leagues_panel opens MyLeaguesActivity.
        me.findViewById(R.id.leagues_panel).performClick();
        MyLeaguesActivity leagues = (MyLeaguesActivity) next(home);
        View view = leagues.getWindow().getDecorView();
        // The league shown first is Monday Night Mixed, with its 1 game.
        waitFor(() -> "Monday Night Mixed".equals(text(view, R.id.activity_myleagues_textview_leaguename))
                && "1".equals(text(view, R.id.activity_myleagues_textview_totalGames)));
        assertEquals("140.0", text(view, R.id.activity_myleagues_textview_averageScore));
        // 5 spares in 10 frames make 50.0.
        assertEquals("50.0", text(view, R.id.activity_myleagues_textview_sparePercentage));

        // The edit image opens the league picker.
        leagues.findViewById(R.id.activity_myleagues_imageview_leagueEdit).performClick();
        Intent pick = shadowOf(leagues).getNextStartedActivity();
        SelectLeagueActivity select = start(SelectLeagueActivity.class, pick);
        pickRow(select, R.id.activity_selectleague_listview_leagues, "River Rollers");
        // River Rollers is league 13, the one bowl() used for ann's 90 game.
        assertEquals(13, ((League) shadowOf(select).getResultIntent().getSerializableExtra(SelectLeagueActivity.LEAGUE_KEY)).getLeagueId());
        shadowOf(leagues).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        // Switching leagues reloads the stats: 90.0 is that one game, and its ten open frames give
        // 0.0 spares.
        waitFor(() -> "90.0".equals(text(view, R.id.activity_myleagues_textview_averageScore)));
        assertEquals("River Rollers", text(view, R.id.activity_myleagues_textview_leaguename));
        assertEquals("0.0", text(view, R.id.activity_myleagues_textview_sparePercentage));
    }

    @Test
    public void thePointsPanelOpensTheBowlersBadgesPage() {
        bowlers();
        ActivityController<HomeActivity> controller = homeController();
        HomeActivity home = controller.get();
        // Ann bowls 90 more while Home is up; her profile's balance stays fresh when she comes back.
        bowl(ann, 2, 13, null, new boolean[10]);
        // A third game of 90 was recorded after Home is up, all ten frames open since new
        // boolean[10] is all false.
        View me = drawer(home, 2).getView();
        // 230 + 90 = 320.
        waitFor(() -> "320 points".equals(text(me, R.id.points)));
        // Pausing and resuming must not bring back the older balance.
        controller.pause().resume();
        assertEquals("320 points", text(me, R.id.points));
        assertEquals(View.VISIBLE, me.findViewById(R.id.points_panel).getVisibility());
        me.findViewById(R.id.points_panel).performClick();
        idle(100);
        BadgesFragment badges = (BadgesFragment) content(home);
        WebView page = (WebView) badges.getView().findViewById(R.id.webview);
        // The badges page is the site URL plus the bowler's earned-achievements path.
        assertEquals(Api.getEnvironmentSiteUrl() + "/bowler/" + ann.getUserId() + "/GetEarnedAchievements",
                shadowOf(page).getLastLoadedUrl());
    }

    // ---- the bowlers ----

    /** Makes the three bowlers and their games, and leaves Ann signed in. */
    private void bowlers() {
        ann = signUp("Ann", "Lane");
        // Convert flags for frames 1 to 10: five spares and five opens. With 9 pins on each first
        // ball that is 5 x 19 + 5 x 9 = 140.
        boolean[] alternate = {true, false, true, false, true, false, true, false, true, false};
        // Center 1, league 11: the Monday Night Mixed game.
        bowl(ann, 1, 11, null, alternate);
        // Center 2, league 13, all ten frames open: 10 x 9 = 90.
        bowl(ann, 2, 13, null, new boolean[10]);
        bea = signUp("Bea", "Stone");
        boolean[] all = {true, true, true, true, true, true, true, true, true, true};
        // Every frame converted, with a challenge to ann.
        bowl(bea, 1, 11, ann.getUserId(), all);
        // bea follows ann; the explicit type argument is needed because the result is discarded,
        // so nothing else fixes read's type parameter.
        PeopleJobsTest.<Api.GenericResponse>read(c -> new BowlerServices().followBowler(bea.getUserId(),
                new Bowler.FollowRequest(ann.getUserId()), c));
        cal = signUp("Cal", "Pike");
        // logIn(ann) after the last signUp leaves ann in the session that home() and
        // homeController() load.
        logIn(ann);
        // ann follows cal.
        PeopleJobsTest.<Api.GenericResponse>read(c -> new BowlerServices().followBowler(ann.getUserId(),
                new Bowler.FollowRequest(cal.getUserId()), c));
    }

    /**
     * Registers a manual game on lane 1 of the center in the league, with a scratch challenge to the
     * challenged bowler if one is given, and bowls it as AppTest's bowl does: every first ball
     * leaves the 10 pin; the second takes it when the frame's convert flag says so.
     */
    private void bowl(Bowler bowler, int centerId, int leagueId, Integer challenged, boolean[] convert) {
        ArrayList<UserRegistrationRequest.Challenge> challenges = new ArrayList<>();
        // With no challenged bowler the challenge list stays empty.
        if (challenged != null) {
            challenges.add(new UserRegistrationRequest.Challenge("Scratch", challenged));
        }
        UserRegistrationRequest request = new UserRegistrationRequest(centerId, 1, 1, false, 0, challenges);
        request.setLeagueId(leagueId);
        UserRegistrationResponse reg = read(c -> new GameServices().createGame(bowler.getUserId(), request, c));
        // The registration answer and a leave of pin 10 on every first ball go to AppTest's bowl.
        bowl(bowler, reg, new int[]{10}, convert);
    }

    private static List<Bowler> following(Bowler bowler) {
        // Calls getFollowing for the bowler with 0 and 100; Arrays.asList wraps the array as a
        // fixed-size list.
        Bowler[] list = read(c -> new BowlerServices().getFollowing(bowler.getUserId(), 0, 100, c));
        return Arrays.asList(list);
    }

    /** The bowler's picture as the media host serves it, or null when there is none. */
    private static Bitmap picture(Bowler bowler) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Api.getImageUrl(bowler.getUserId())).openConnection();
        // Any status other than 200 counts as no picture.
        if (connection.getResponseCode() != 200) {
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            // decodeStream also returns null if the bytes are not an image.
            return BitmapFactory.decodeStream(in);
        }
    }

    /** A picture in the device's library: a media store entry and its file. */
    private static Uri libraryPicture(Activity activity, int width, int height) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // The insert creates the media store row; its DATA column then gives the file path the PNG
        // is written to.
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            File file = new File(cursor.getString(0));
            // The parent directory may not exist yet, so it is made before writing.
            file.getParentFile().mkdirs();
            png(file, width, height);
        }
        // The content URI is what the pick result carries.
        return uri;
    }

    private static File png(File file, int width, int height) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank ARGB_8888 bitmap of the given size stored as PNG; PNG is lossless, so the
            // quality 100 has no effect and only the size matters here.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    // ---- the screens ----

    private HomeActivity home() {
        HomeActivity home = home(RolltechApplication.getSessionManager().loadBowler());
        // idle(200) lets Home's first answers come in before the caller looks at the profile.
        idle(200);
        return home;
    }

    /** Home as home() starts it, with the controller that leaves the app and comes back. */
    private static ActivityController<HomeActivity> homeController() {
        // setup() takes the activity through create, start and resume and makes it visible; the
        // intent carries the session's bowler under BOWLER_KEY.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                new Intent(RolltechApplication.getAppContext(), HomeActivity.class)
                        .putExtra(HomeActivity.BOWLER_KEY, RolltechApplication.getSessionManager().loadBowler())).setup();
        idle(200);
        return controller;
    }

    /** More → Live. */
    private static View live(HomeActivity home) {
        // Drawer position 4 is More.
        MoreFragment more = (MoreFragment) drawer(home, 4);
        // The row position is the LIVE constant's ordinal, so the list order must follow
        // SELECTIONS.
        more.getListView().performItemClick(null, MoreFragment.SELECTIONS.LIVE.ordinal(), 0);
        idle(100);
        return content(home).getView();
    }

    private static Fragment photoScreen(HomeActivity home) {
        Fragment me = content(home);
        // Uses the profile already in content_frame if there is one, otherwise opens it from the
        // drawer; the returned fragment is the photo screen that replaced it.
        if (!(me instanceof ProfileFragment)) {
            me = drawer(home, 2);
        }
        me.getView().findViewById(R.id.profile_photo).performClick();
        idle(100);
        return content(home);
    }

    private static Fragment content(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Starts BowlerActivity for the bowler and waits for the profile. */
    private static BowlerActivity bowlerActivity(Bowler bowler) {
        BowlerActivity activity = start(BowlerActivity.class, new Intent(RolltechApplication.getAppContext(), BowlerActivity.class)
                .putExtra(BowlerActivity.BOWLER_ID_KEY, bowler.getUserId()));
        // The profile fragment is added to R.id.container after start, so the wait must come
        // before the caller looks it up.
        waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.container) != null);
        idle(200);
        return activity;
    }

    /** The bowlers of the list now in the friends or find-friends content. */
    private static List<Bowler> names(HomeActivity home) {
        // R.id.content holds the BowlerListFragment in both friends and find friends; the wait
        // also covers a list still being added after a screen change.
        waitFor(() -> home.getFragmentManager().findFragmentById(R.id.content) instanceof BowlerListFragment);
        BowlerListFragment list = (BowlerListFragment) home.getFragmentManager().findFragmentById(R.id.content);
        List<Bowler> bowlers = new ArrayList<>();
        // Copies each adapter item at the time of the call; later reloads do not change the
        // returned list.
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            bowlers.add((Bowler) list.getListAdapter().getItem(i));
        }
        return bowlers;
    }

    private static void tapBowler(HomeActivity home, int position) {
        ((BowlerListFragment) home.getFragmentManager().findFragmentById(R.id.content)).getListView()
                .performItemClick(null, position, position);
        idle(100);
    }

    private static List<Bowler> leaders(LeadersActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.activity_leaders_listview_leaders);
        // The adapter is set once the leaders answer, so the wait comes before reading rows.
        waitFor(() -> list.getAdapter() != null);
        List<Bowler> bowlers = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            bowlers.add((Bowler) list.getAdapter().getItem(i));
        }
        return bowlers;
    }

    /** Waits for the list and taps the row that shows the given text. */
    private static void pickRow(Activity activity, int listId, String label) {
        ListView list = (ListView) activity.findViewById(listId);
        // Waits until the adapter exists and has a row with the label.
        waitFor(() -> list.getAdapter() != null && row(list, label) >= 0);
        int position = row(list, label);
        // The row's view from getView is passed as the clicked view, with the position also as the
        // row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static int row(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Centers, leagues and events are matched by name; any other item gives null, which
            // never equals the label.
            String name = item instanceof Center ? ((Center) item).getName()
                    : item instanceof League ? ((League) item).getLeagueName()
                    : item instanceof Event ? ((Event) item).getEventName() : null;
            if (label.equals(name)) {
                return i;
            }
        }
        // -1 when no row matches, which keeps pickRow waiting.
        return -1;
    }

    private static CombinedData chart(View profile) {
        // getData stays null until the chart has data, which the first test's wait relies on.
        return ((CombinedChart) profile.findViewById(R.id.fragment_me_chart)).getData();
    }

    /** The picture the profile shows: the layout's placeholder until the loader sets another. */
    private static Bitmap shown(View profile) {
        ImageView photo = (ImageView) profile.findViewById(R.id.profile_photo);
        // Any drawable that is not a BitmapDrawable gives null, so a non-bitmap placeholder reads
        // as nothing shown.
        return photo.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) photo.getDrawable()).getBitmap() : null;
    }

    /** No message dialog (an error) is up; progress dialogs aside. */
    private static void noMessageShown() {
        // The shown-dialogs list can include dialogs since dismissed, so isShowing decides which
        // count.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // For an alert the failure message is its text; other dialogs give an empty message.
            assertFalse(dialog instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : "",
                    dialog.isShowing() && !(dialog instanceof ProgressDialog));
        }
    }

    /** The paywall's Yes. */
    private static void yes() {
        // The newest alert is taken as the paywall, and its title confirms it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Upgrade to Pro", shadowOf(dialog).getTitle().toString());
        // The idle after the click lets the membership fragment transaction run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    /** A finger's tap: down and up on the view's middle. */
    private static void tap(View view) {
        // Tapping a view on itself aims at its own middle.
        tap(view, view);
    }

    private static void tap(View target, View at) {
        long now = SystemClock.uptimeMillis();
        // When at is a child of target, its bounds are in target's coordinates: a child at left
        // 100 and width 80 gives x = 140; for the target itself the middle is width / 2.
        float x = at == target ? target.getWidth() / 2f : at.getLeft() + at.getWidth() / 2f;
        float y = at == target ? target.getHeight() / 2f : at.getTop() + at.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        // The up comes 50 ms after the down, the same timing as the preset icon tap.
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        // Both events go through dispatchTouchEvent, so a disabled view ignores them, as the
        // short-name test needs.
        target.dispatchTouchEvent(down);
        target.dispatchTouchEvent(up);
        idle(100);
    }
}
