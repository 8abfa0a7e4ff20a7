/*
 * Tests the launch screen's routing. Without a session it shows the login form with Log In and
 * Sign Up buttons. After signUp it hands off to HomeActivity. Both tests build the launch activity
 * through the inherited start helper with a MAIN intent.
 */
package com.privotra.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.privotra.app.AppTest;
import com.privotra.app.R;
import com.privotra.app.core.models.Bowler;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void withNoSessionTheIntroOffersLoginAndSignUp() {
        LaunchActivity launch = start(LaunchActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(View.VISIBLE, launch.findViewById(R.id.email_login_form).getVisibility());
        assertEquals("Log In", ((Button) launch.findViewById(R.id.activity_launch_login_button)).getText().toString());
        assertEquals("Sign Up", ((Button) launch.findViewById(R.id.activity_launch_signup_button)).getText().toString());
    }

    @Test
    public void withALiveSessionTheAppGoesOnToHomeAndItsDrawer() {
        // Signing up before start is what gives the launch activity a live session to route on.
        Bowler bowler = signUp("Ann", "Lane");
        LaunchActivity launch = start(LaunchActivity.class, new Intent(Intent.ACTION_MAIN));
        HomeActivity home = (HomeActivity) next(launch);
        assertTrue(launch.isFinishing());
        // Home must receive the same bowler, matched by user id, under the BOWLER_KEY extra.
        assertEquals(bowler.getUserId(), ((Bowler) home.getIntent().getSerializableExtra("BOWLER_KEY")).getUserId());
        assertEquals(5, ((ListView) home.findViewById(R.id.left_drawer)).getAdapter().getCount());
    }
}
