package com.privotra.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.privotra.app.constants.Api;
import com.privotra.app.core.game.GameInfo;
import com.privotra.app.core.models.AuthResponse;
import com.privotra.app.core.models.BallThrow;
import com.privotra.app.core.models.BallThrowResponse;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.models.CreateUserResponse;
import com.privotra.app.core.models.Game;
import com.privotra.app.core.models.GameSeries;
import com.privotra.app.core.models.Package;
import com.privotra.app.core.models.UserRegistrationResponse;
import com.privotra.app.core.services.BowlerServices;
import com.privotra.app.core.services.GameServices;
import com.privotra.app.core.services.GuestServices;
import com.privotra.app.ui.HomeActivity;
import com.privotra.app.util.Callback;
import com.privotra.app.util.ScoreUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import retrofit.RetrofitError;
import retrofit.client.Response;
import standin.ActionBowlingServer;
import standin.ApiServer;

/**
 * Runs the app under Robolectric against the stand-in servers, started on free ports for each test
 * and pointed at through the app's own settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ApiServer api;
    protected ActionBowlingServer actionBowling;

    @Before
    public void startServers() throws Exception {
        api = new ApiServer(0);
        actionBowling = new ActionBowlingServer(0, api);
        Api.setEnvironment("127.0.0.1:" + api.getPort());
        Api.getPrefs().edit()
                .putString("media", "http://127.0.0.1:" + api.getPort())
                .putString("ab", "http://127.0.0.1:" + actionBowling.getPort())
                .commit();
    }

    @After
    public void stopServers() {
        actionBowling.stop();
        api.stop();
    }

    /**
     * Runs the main looper, where Retrofit hands its answers, and its clock (for the polls) until
     * the condition holds, for at most a minute of that clock.
     */
    public static void waitFor(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 1200; i++) {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                idle(50);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not met in time");
    }

    /**
     * Lets the given milliseconds of the main looper's clock pass, with time for answers to come.
     */
    public static void idle(long millis) {
        for (long passed = 0; passed < millis; passed += 50) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Makes the signed-in bowler pro the one way a test may: a promo code that the test registered
     * with the stand-in, entered through the app's own call, then the app's own pro check.
     */
    protected void goPro() {
        api.registerPromoCode("TESTPRO", Package.PRO_MONTHLY_PACKAGE_ID);
        final Object[] result = new Object[1];
        new BowlerServices().updatePackageForBowler(RolltechApplication.getSessionManager().getBowlerId(),
                new Package.PackageUpdateRequest("TESTPRO"), new TestCallback<Package.PackageUpdateResponse>(result) {
                    @Override
                    public void success(Package.PackageUpdateResponse response, Response raw) {
                        result[0] = Boolean.TRUE;
                    }
                });
        waitFor(() -> result[0] != null);
        RolltechApplication.getSessionManager().verifyProStatus();
        waitFor(() -> RolltechApplication.getSessionManager().isPro());
    }

    /**
     * A new account, signed in the way LoginActivity signs in: session saved, bowler loaded and
     * stored.
     */
    protected Bowler signUp(String firstName, String lastName) {
        final String email = (firstName + "." + lastName + "@example.com").toLowerCase();
        final Object[] result = new Object[1];
        final GuestServices guest = new GuestServices();
        guest.createUser(firstName, lastName, email, "secret", new TestCallback<CreateUserResponse>(result));
        waitFor(() -> result[0] != null);
        result[0] = null;
        guest.login(email, "secret", "push", new TestCallback<AuthResponse>(result));
        waitFor(() -> result[0] != null);
        AuthResponse auth = (AuthResponse) result[0];
        RolltechApplication.getSessionManager().saveSession(email, auth.getSessionId(), auth.getExpirationDate());
        result[0] = null;
        new BowlerServices().getBowlerV1(auth.getBowler().getUserId(), new TestCallback<List<Bowler>>(result));
        waitFor(() -> result[0] != null);
        Bowler bowler = ((List<Bowler>) result[0]).get(0);
        RolltechApplication.getSessionManager().saveBowler(bowler);
        return bowler;
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Starts the activity that the given one started last, as Android would.
     */
    protected static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return start((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** What the server answers to one of the app's own calls. */
    @SuppressWarnings("unchecked")
    protected static <T> T read(Consumer<Callback<T>> call) {
        Object[] result = new Object[1];
        call.accept(new TestCallback<T>(result));
        waitFor(() -> result[0] != null);
        return (T) result[0];
    }

    /** Signs the bowler in again the way LoginActivity does (signUp's password). */
    protected static void logIn(Bowler bowler) {
        AuthResponse auth = read(c -> new GuestServices().login(bowler.getEmail(), "secret", "push", c));
        RolltechApplication.getSessionManager().saveSession(bowler.getEmail(), auth.getSessionId(), auth.getExpirationDate());
        List<Bowler> list = read(c -> new BowlerServices().getBowlerV1(bowler.getUserId(), c));
        RolltechApplication.getSessionManager().saveBowler(list.get(0));
    }

    /**
     * Bowls the registered game on lane 1 as the in-game screen enters and posts it, then completes
     * it and its series as the game card's Done does. Every first ball leaves the given pins (1 to
     * 10); the second takes them when the frame's convert flag says so. A spare in the tenth gets a
     * third ball of no pins.
     */
    protected static void bowl(Bowler bowler, UserRegistrationResponse reg, int[] left, boolean[] convert) {
        BallThrow[] card = new BallThrow[21];
        for (int frame = 0; frame < 10; frame++) {
            int square = ScoreUtils.frameRollToSquare(frame, 0);
            ball(bowler, reg, card, square, left);
            ball(bowler, reg, card, square + 1, convert[frame] ? new int[0] : left);
        }
        if (convert[9]) {
            ball(bowler, reg, card, 20, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
        }
        AppTest.<Game.CompletionResponse>read(c -> new GameServices().completeGame(bowler.getUserId(), reg.getUserRegistrationId(),
                new Game.CompletionRequest(reg.getGameId()), c));
        AppTest.<GameSeries.CompletionResponse>read(c -> new GameServices().completeSeries(bowler.getUserId(),
                new GameSeries.CompletionRequest(reg.getUserRegistrationId()), c));
    }

    /** One ball as the pin view gives it (the pins, 1 to 10, still standing), posted one-based. */
    private static void ball(Bowler bowler, UserRegistrationResponse reg, BallThrow[] card, int square, int... standing) {
        boolean[] pins = new boolean[10];
        for (int pin : standing) {
            pins[pin - 1] = true;
        }
        BallThrow ball = ScoreUtils.createThrow(card, ScoreUtils.stringToState(ScoreUtils.stateToString(pins)), square, false);
        card[square] = ball;
        ball.setUserId(bowler.getUserId());
        ball.setGameId(reg.getGameId());
        ball.setLaneNumber(1);
        ball.setPosition(1);
        ball.setSquare(square + 1);
        ball.setFrame(ball.getFrame() + 1);
        AppTest.<BallThrowResponse>read(c -> new GameServices().postBallThrow(ball, c));
        ball.setSquare(square);
        ball.setFrame(ball.getFrame() - 1);
    }

    /** A GameInfo as the new-game panel fills it for the bowler. */
    protected static GameInfo gameInfo(Bowler bowler, int centerId, int lane, boolean manual) {
        GameInfo info = new GameInfo();
        info.setBowler(bowler);
        info.setCenterId(centerId);
        info.setLaneNumber(lane);
        info.setPosition(1);
        info.setManualGame(manual);
        return info;
    }

    /** Grants the location permission, as the bowler does when the app asks. */
    protected static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Switches GPS on and puts the device at the given place; the permission is the test's to grant. */
    protected static void placeDevice(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Home for the bowler, as the app starts it after signing in. */
    protected static HomeActivity home(Bowler bowler) {
        return start(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra(HomeActivity.BOWLER_KEY, bowler));
    }

    /** Opens Home's drawer, taps the entry and lets the drawer close, which loads its screen. */
    protected static Fragment drawer(HomeActivity home, int position) {
        DrawerLayout layout = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        ListView list = (ListView) home.findViewById(R.id.left_drawer);
        layout.openDrawer(list);
        settle(layout);
        list.performItemClick(list.getChildAt(position), position, position);
        settle(layout);
        idle(200);
        return home.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Lets a DrawerLayout 23.2.1 finish opening or closing, which it only does while drawn. */
    protected static void settle(DrawerLayout layout) {
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            layout.computeScroll();
        }
    }

    /** The text of the view with the given id under the root. */
    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the activity's view with the given id. */
    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The message of the latest alert, or null when there is none. */
    protected static String latestAlertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || shadowOf(dialog).getMessage() == null ? null : shadowOf(dialog).getMessage().toString();
    }

    protected static class TestCallback<T> extends Callback<T> {
        private final Object[] result;

        public TestCallback(Object[] result) {
            this.result = result;
        }

        @Override
        public void success(T t, Response response) {
            result[0] = t;
        }

        @Override
        public void failure(RetrofitError error, Response response, String body) {
            throw new AssertionError(body);
        }
    }
}
