/*
 * Loads the profile through the v1 bowler endpoint while a progress dialog is up, then adds a
 * ProfileFragment wired back to this activity. Follow and unfollow requests name the signed-in
 * bowler from the session as the one acting and the profile's bowler as the target. Success is
 * announced by local broadcast rather than by changing the fragment directly. A failed request
 * shows the server's message in the error dialog.
 */
package com.privotra.app.ui;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.WindowManager;

import com.privotra.app.R;
import com.privotra.app.RolltechApplication;
import com.privotra.app.constants.Api.GenericResponse;
import com.privotra.app.constants.Notifications;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.models.Bowler.FollowRequest;
import com.privotra.app.core.models.Challenge;
import com.privotra.app.core.services.BowlerServices;
import com.privotra.app.util.Callback;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shows the profile of the bowler whose id arrives in the BOWLER_ID_KEY extra, and keeps the
 * screen on while this activity is visible. Of the profile's host calls only follow and unfollow
 * act here.
 */
public class BowlerActivity extends BaseActivity implements ProfileFragment.FragmentCallback {

    private static final String LOGTAG = "Bowler Activity";

    /**
     * Intent extra key for the bowler id
     */
    public static final String BOWLER_ID_KEY = "BOWLER_ID_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bowler);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // -1 is the default when the extra is missing, and the activity then closes.
        int bowlerId = getIntent().getIntExtra(BOWLER_ID_KEY, -1);
        if (bowlerId != -1) {
            getBowler(bowlerId);
        } else {
            Log.e(LOGTAG, "Bowler Id not found.");
            finish();
        }
    }

    private void getBowler(int bowerId) {
        Callback<List<Bowler>> bowlerCallback = new Callback<List<Bowler>>() {
            @Override
            public void success(List<Bowler> list, Response response) {
                // Hidden before the fragment is added, so the dialog count returns to zero on both
                // outcomes.
                showProgressDialog(false);
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Only the first bowler of the returned list is shown. The fragment gets this
                // activity as its callback, which is how its follow and unfollow taps reach the
                // methods below.
                fragmentTransaction.add(R.id.container, ProfileFragment.newInstance(list.get(0)).setCallback(BowlerActivity.this)).commit();
            }

            @Override
            public void failure(RetrofitError error, Response response, String body) {
                showProgressDialog(false);
                showErrorMessage(body);
            }
        };
        showProgressDialog(true);
        BowlerServices bowlerServices = new BowlerServices();
        bowlerServices.getBowlerV1(bowerId, bowlerCallback);
    }

    @Override
    public void onFollowSelected(Bowler bowler) {
        // The acting bowler is the session's id, which is -1 if none is stored; the target goes in
        // a FollowRequest body.
        new BowlerServices().followBowler(RolltechApplication.getSessionManager().getBowlerId(),
                new FollowRequest(bowler.getUserId()), followCallback(bowler.getUserId(), true));
    }

    @Override
    public void onUnfollowSelected(Bowler bowler) {
        // Unfollow passes the target id directly instead of wrapping it in a request object.
        new BowlerServices().unfollowBowler(RolltechApplication.getSessionManager().getBowlerId(),
                bowler.getUserId(), followCallback(bowler.getUserId(), false));
    }

    /**
     * Sends the same follow-status broadcast as HomeActivity, which sets the profile's button.
     */
    private Callback<GenericResponse> followCallback(final int bowlerId, final boolean following) {
        // The id and direction are captured per request, so overlapping follow and unfollow calls
        // each broadcast their own outcome. No progress dialog is shown for these requests.
        return new Callback<GenericResponse>() {
            @Override
            public void success(GenericResponse result, Response response) {
                LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(Notifications.followStatus(bowlerId, following));
            }

            @Override
            public void failure(RetrofitError error, Response response, String errorMessage) {
                showErrorMessage(errorMessage);
            }
        };
    }

    /**
     * This and the remaining profile actions below are left empty, so choosing them has no effect
     * on this screen.
     */
    @Override
    public void onFindFriendsSelected() {
        // not here
    }

    @Override
    public void onFollowersSelected(Bowler bowler) {
        // not here
    }

    @Override
    public void onFollowingSelected(Bowler bowler) {
        // not here
    }

    @Override
    public void onProfilePhotoSelected(int userID) {
        // not here
    }

    @Override
    public void onBadgesSelected(int userID) {
        // not here
    }

    @Override
    public void onChallengesAccepted(Bowler bowler, ArrayList<Challenge> challenges) {
        // not here
    }
}
