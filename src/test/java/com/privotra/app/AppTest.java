package com.privotra.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.privotra.app.constants.Api;
import com.privotra.app.core.models.AuthResponse;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.models.CreateUserResponse;
import com.privotra.app.core.models.Package;
import com.privotra.app.core.services.BowlerServices;
import com.privotra.app.core.services.GuestServices;
import com.privotra.app.util.Callback;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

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
