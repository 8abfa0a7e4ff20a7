/*
 * Checks that a saved session and bowler are read back by a SessionManager built later from the
 * application context. It also checks that a session saved with an expiry already past counts as
 * logged out.
 */
package com.privotra.app.core.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privotra.app.RolltechApplication;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.util.RolltechGson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    @Test
    public void savedSessionAndBowlerAreThereForANewSessionManager() {
        // The dateCreated string is parsed here, and the later comparison shows the date survives
        // being saved and loaded.
        Bowler bowler = RolltechGson.getGson().fromJson("{\"userId\":7,\"email\":\"ann@example.com\",\"firstName\":\"Ann\","
                + "\"bowlersInLeague\":[{\"leagueId\":3,\"dateCreated\":\"2026-01-02T03:04:05.678\"}]}", Bowler.class);
        SessionManager first = RolltechApplication.getSessionManager();
        // The expiry is one hour ahead, so the session is still valid when it is read back.
        first.saveSession("ann@example.com", "token-1", new Date(System.currentTimeMillis() + 3600000));
        first.saveBowler(bowler);

        // A new manager built on the same context shows the values were persisted, not merely held
        // by the first instance.
        SessionManager second = new SessionManager(RolltechApplication.getAppContext());
        Bowler loaded = second.loadBowler();
        assertTrue(second.isLoggedIn());
        assertEquals("token-1", second.getKeyToken());
        // The bowler id comes from the userId field of the saved bowler, 7 here.
        assertEquals(7, second.getBowlerId());
        assertEquals("Ann", loaded.getFirstName());
        assertEquals(bowler.getBowlersInLeague()[0].getDateCreated(), loaded.getBowlersInLeague()[0].getDateCreated());

        // An expiry one second in the past is enough for a freshly built manager to report the
        // session as logged out.
        second.saveSession("ann@example.com", "token-1", new Date(System.currentTimeMillis() - 1000));
        assertFalse(new SessionManager(RolltechApplication.getAppContext()).isLoggedIn());
    }
}
