/*
 * Runs one bowling game screen and hands off to the next game in the series. The activity picks a
 * manual, watched or automatic game manager from the GameInfo, and that manager pushes throws,
 * frame scores, totals, stats and finish events back through the callbacks here into ScoreControl
 * and the header views. Once the bowler is done, or a ten-second countdown runs out, the game is
 * completed on the server and the stats go to GameCardActivity. That card's result then starts
 * another game with challenges, completes the series, or closes the screen. Action Bowling
 * contests are handled through ContestManager at startup, at scoring and on deletion, and the game
 * is saved in DataStore between startup and completion so it can be reopened.
 */
package com.privotra.app.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privotra.app.R;
import com.privotra.app.RolltechApplication;
import com.privotra.app.constants.Analytics;
import com.privotra.app.constants.Api;
import com.privotra.app.constants.Notifications;
import com.privotra.app.core.game.AutoGameManager;
import com.privotra.app.core.game.ContestManager;
import com.privotra.app.core.game.GameInfo;
import com.privotra.app.core.game.GameManager;
import com.privotra.app.core.game.ManualGameManager;
import com.privotra.app.core.game.WatchGameManager;
import com.privotra.app.core.models.ABEmptyResponse;
import com.privotra.app.core.models.ABGameContestResponse;
import com.privotra.app.core.models.ABLaneAd;
import com.privotra.app.core.models.BallThrow;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.models.Challenge;
import com.privotra.app.core.models.Game;
import com.privotra.app.core.models.GameSeries;
import com.privotra.app.core.models.GameStats;
import com.privotra.app.core.models.Preference;
import com.privotra.app.core.models.PreferenceItem;
import com.privotra.app.core.models.ThrowStats;
import com.privotra.app.core.models.UserRegistrationRequest;
import com.privotra.app.core.services.ActionBowlingServices;
import com.privotra.app.core.services.BowlerServices;
import com.privotra.app.core.services.GameServices;
import com.privotra.app.ui.control.ScoreControl;
import com.privotra.app.ui.dialog.ChallengeOptionsFragment;
import com.privotra.app.ui.dialog.ConfirmationFragment;
import com.privotra.app.ui.dialog.GoProPaywallFragment;
import com.privotra.app.ui.drawer.GameDrawerFragment;
import com.privotra.app.ui.more.ActionBowlingFragment;
import com.privotra.app.util.DataStore;
import com.privotra.app.util.RolltechAnalytics;
import com.privotra.app.util.ScoreUtils;
import com.privotra.app.util.Snippet;

import java.util.ArrayList;
import java.util.Properties;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements five callback interfaces, so the game manager, the side drawer, the dialogs and the
 * score control all report back into this one activity, which owns the shared game state below.
 */
public class InGameActivity extends MenuActivity implements GameDrawerFragment.Callback, GoProPaywallFragment.Callback, ChallengeOptionsFragment.Callback, GameManager.GameCallback, ScoreControl.ScoreCallback {
    public static final String SAVED_GAME_KEY = "SAVED_GAME_KEY";
    public static final String BOWLER_KEY = "BOWLER_KEY";
    public static final String GAME_STARTED_KEY = "GAME_STARTED_KEY";
    public static final String SCORE_CARD_KEY = "SCORE_CARD_KEY";
    public static final String PRO_KEY = "PRO_KEY";
    public static final int RESULT_KEY = 6635;
    public static final int AB_PHOTO_KEY = 746;
    /**
     * Length of the end-of-game countdown, in seconds.
     */
    private static final int END_GAME_TIME = 10;
    private static final String TAG = InGameActivity.class.getSimpleName();
    private TextView bowlerName;
    private TextView score;
    private View conversionBox;
    private TextView conversionTitle;
    private TextView conversionYou;
    private TextView conversionOthers;
    private Button btnPhoto;
    private ProgressBar postBar;
    private ImageView abIndicator;
    private ImageView laneAd;
    private LinearLayout contestLayout;
    private RelativeLayout contestView;
    private GameDrawerFragment gameDrawer;
    private GameManager game;
    private GameInfo gameInfo;
    private GameStats stats;
    /**
     * Set when a game ends, by onGameFinished or onGameFinishedNoTimer; onSquareUpdated and
     * cancelEditing restart the countdown only while it is true.
     */
    private boolean gameOver = false;
    /**
     * Set once gameOver() has run, so a later onGameFinished call cannot start a new countdown for
     * a game already being completed; clearGame resets it for the next game.
     */
    private boolean userIsDone = false;
    /**
     * Passed to the game card as ENABLE_ROLL_AGAIN_KEY; only onGameFinishedNoTimer changes it.
     */
    private boolean enableRollAgain = true;
    private PowerManager.WakeLock wakeLock;
    private ScoreControl scoreControl;
    /**
     * Squares already reported as lane-ad impressions, so each square index is logged at most
     * once; clearGame does not empty it, so it spans every game this activity runs.
     */
    private ArrayList<Integer> squareImpressions = new ArrayList<>();
    private boolean pinLeaveEnabled = false;

    private boolean isPro = false;
    /**
     * Last total from onUpdateTotalScore, used when the final score card is built.
     */
    private int totalScore;
    private ABLaneAd abLaneAd;

    /**
     * Non-null only from onGameFinished until gameOver() or clearGame.
     */
    private EndGameTimer endGameTimer = null;
    private ContestManager contestManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ingame);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assignUIElements();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
        // onLoading checks scoreControl for null because at this point it has not been created
        // yet; only the progress bar is shown here.
        onLoading(true);

        // A saved game passed in the intent takes precedence over building a new GameInfo from the
        // intent's individual extras.
        if (getIntent().getSerializableExtra(SAVED_GAME_KEY) != null) {
            gameInfo = (GameInfo) getIntent().getSerializableExtra(SAVED_GAME_KEY);
        } else {
            gameInfo = GameInfo.createFromIntent(getIntent());
        }

        if (gameInfo.isManualGame()) {
            updatePinLeaveScoring();
        }

        scoreControl = new ScoreControl(this, this, gameInfo.isWatchGame(), gameInfo.isManualGame());
        scoreControl.resetPins();

        // Manual is checked before watch, and anything else is automatic; an already complete game
        // is logged as opened rather than started.
        Analytics.Event event;
        if (gameInfo.isManualGame()) {
            game = new ManualGameManager(gameInfo, false, this);
            event = gameInfo.isComplete() ? Analytics.Event.GAME_OPEN_MANUAL : Analytics.Event.GAME_START_MANUAL;
        } else if (gameInfo.isWatchGame()) {
            game = new WatchGameManager(gameInfo, false, this);
            event = Analytics.Event.GAME_START_WATCH;
        } else {
            game = new AutoGameManager(gameInfo, false, this);
            event = gameInfo.isComplete() ? Analytics.Event.GAME_OPEN_AUTOMATED : Analytics.Event.GAME_START_AUTOMATED;
        }

        RolltechAnalytics.trackEvent(this, event, getCurrentAnalyticsProperties());

        getSupportActionBar().setTitle(gameInfo.isWatchGame() ? R.string.title_live : R.string.title_bowl);
        bowlerName.setText(gameInfo.isWatchGame() ? gameInfo.getWatchingName() : gameInfo.getBowler().getDisplayName());

        initDrawer();
        initBackDrawer();

        // The drawer is filled from gameInfo now; onInitComplete refreshes its game id once the
        // manager has one.
        gameDrawer = (GameDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.aux_menu);
        gameDrawer
                .setCallback(this)
                .setGameId(gameInfo.getGameId())
                .setLane(gameInfo.getLaneNumber())
                .setPosition(gameInfo.getPosition())
                .setManual(gameInfo.isManualGame())
                .setAlleyName(gameInfo.getCenterName())
                .setCanDelete(!gameInfo.isWatchGame())
                .update();

        setSecondaryDrawer(gameDrawer);

        updatePinLeaveScoring();
        isPro = RolltechApplication.getSessionManager().isPro();

        if (gameInfo.isWatchGame()) {
            conversionBox.setVisibility(View.GONE);
        }

        contestManager = new ContestManager(this);
    }

    /**
     * Properties shared by the game analytics events: game id, center id and the signed-in bowler
     * id.
     */
    private Properties getCurrentAnalyticsProperties() {
        return Analytics.PropertiesBuilder.newInstance().put("gameId", gameInfo.getGameId())
                .put("centerId", gameInfo.getCenterId())
                .put("userId", RolltechApplication.getSessionManager().getBowlerId())
                .build();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Setting the pivot at the bottom edge makes the scaleY animations in
        // onUpdatePinConversion grow and shrink the box toward its bottom.
        conversionBox.setPivotY(conversionBox.getMeasuredHeight());
    }

    @Override
    protected void onPause() {
        // The receiver is registered in onResume and unregistered here, so pro-status broadcasts
        // are only received while the screen is in the foreground.
        game.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(proReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        game.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(proReceiver, Notifications.Filters.proStatus());
    }

    private BroadcastReceiver proReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isPro = !intent.getBooleanExtra(Notifications.Fields.VALUE, false);
        }
    };

    @Override
    protected void onDestroy() {
        if (endGameTimer != null) {
            endGameTimer.cancel();
        }
        super.onDestroy();
    }

    private void assignUIElements() {
        bowlerName = (TextView) findViewById(R.id.activity_game_textview_name);
        score = (TextView) findViewById(R.id.activity_game_textview_score);
        conversionBox = findViewById(R.id.activity_ingame_conversion_layout);
        conversionTitle = (TextView) findViewById(R.id.conversion_title);
        conversionYou = (TextView) findViewById(R.id.conversion_bowler);
        conversionOthers = (TextView) findViewById(R.id.conversion_rolltech);
        postBar = (ProgressBar) findViewById(R.id.activity_game_progress);
        abIndicator = (ImageView) findViewById(R.id.activity_game_ab_indicator);
        laneAd = (ImageView) findViewById(R.id.activity_ingame_ad);
        contestView = (RelativeLayout) findViewById(R.id.activity_ingame_contest_layout);
        contestLayout = (LinearLayout) findViewById(R.id.activity_ingame_contest);

        postBar.setVisibility(View.GONE);
        // Tints the Action Bowling indicator white; it stays hidden until onInitComplete finds
        // contests.
        abIndicator.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Resets the conversion box to its default title with empty values.
     */
    private void clearConversionPercentage() {
        conversionTitle.setText("CONVERSION %");
        conversionYou.setText("");
        conversionOthers.setText("");
    }

    /**
     * Builds the GameCardActivity intent from the given stats and score. If contests are active,
     * it first posts the score to Action Bowling and lets ContestManager handle the completed
     * contests before the card is shown.
     */
    private void getFinalScoreCard(GameStats stats, int score, final boolean watch) {
        scoreControl.deselect();
        // The selection is cleared before the throws layout is handed to Snippet under
        // SCORE_CARD_KEY.
        Snippet.snip((ViewGroup) findViewById(R.id.control_throws_layout), SCORE_CARD_KEY);

        final Intent intent = new Intent(this, GameCardActivity.class);
        intent.putExtra("SCORE_KEY", score);
        intent.putExtra("STATS_KEY", stats);
        intent.putExtra("CENTER_NAME_KEY", gameInfo.getCenterName());
        intent.putExtra("ENABLE_ROLL_AGAIN_KEY", enableRollAgain);
        if (watch) {
            intent.putExtra("WATCHING_KEY", true);
        }

        if (contestManager.hasContests()) {
            contestManager.postActionBowlingScore(gameInfo, score, new ContestManager.ContestCallback() {
                @Override
                public void onScoresPosted(ArrayList<ABGameContestResponse.Contest> completed, ArrayList<String> ongoing) {
                    // Contests still running are written back into gameInfo, so the next game in
                    // the series is added to them in onInitComplete.
                    if (ongoing.size() > 0) {
                        gameInfo.setContestIds(ongoing.toArray(new String[ongoing.size()]));
                    }
                    // Contests finished by this score take priority; contests that were already
                    // completed before are submitted when none finished now; only with neither
                    // does the card open directly.
                    if (completed.size() > 0) {
                        contestManager.submitScores(intent, completed);
                    }
                    else if (contestManager.getCompletedContests() != null) {
                        contestManager.submitScores(intent, contestManager.getCompletedContests());
                    }
                    else {
                        // This request code is routed to onGameCardResult by onActivityResult, so
                        // the two must match.
                        startActivityForResult(intent, GameCardActivity.RESULT_KEY);
                    }
                }
            });
        }
        else {
            startActivityForResult(intent, GameCardActivity.RESULT_KEY);
        }
    }

    public void onButtonClick(View btn) {
        scoreControl.onButtonClick(btn);
    }

    /**
     * Offers the continue options; a watched game has no bowler, so -1 is passed as the bowler id.
     */
    public void showRollAgainChallengeMessage() {
        ChallengeOptionsFragment.newContinueInstance()
                .setBowlerId((gameInfo.getBowler() != null) ? gameInfo.getBowler().getUserId() : -1)
                .setCallback(this).show(getFragmentManager(), "Challenge Options");
    }

    /**
     * Starts the next game of the same series with no challenges; onBypass reaches here when the
     * user skips challenge selection.
     */
    public void continueSeries() {
        // continue the series
        RolltechAnalytics.trackEvent(this, Analytics.Event.GAME_CONTINUE, getCurrentAnalyticsProperties());
        scoreControl.setEditingEnabled(true);
        scoreControl.enableEdit();
        // Challenges are cleared before the new manager is built, so the next game is registered
        // without the previous game's challenges.
        clearChallenges();
        clearGame();

        Analytics.Event event;
        if (gameInfo.isManualGame()) {
            game = new ManualGameManager(gameInfo, true, this);
            event = Analytics.Event.GAME_START_MANUAL;
        }
        else {
            game = new AutoGameManager(gameInfo, true, this);
            event = Analytics.Event.GAME_START_AUTOMATED;
        }
        RolltechAnalytics.trackEvent(this, event, getCurrentAnalyticsProperties());
    }

    public ArrayList<UserRegistrationRequest.Challenge> getChallenges() {
        return gameInfo.getChallenges();
    }

    /**
     * Queues a new challenge of the given type against a bowler for the next game; it returns this
     * so calls can be chained.
     */
    public InGameActivity addChallenger(String type, int bowlerId) {
        UserRegistrationRequest.Challenge challenge = new UserRegistrationRequest.Challenge(type, bowlerId);
        getChallenges().add(challenge);
        return this;
    }

    /**
     * Queues acceptance of an existing challenge, tagged with the type "Accepting".
     */
    public InGameActivity acceptChallenge(int challengerId, int challengeId) {
        UserRegistrationRequest.Challenge challenge = new UserRegistrationRequest.Challenge("Accepting", challengerId, challengeId);
        getChallenges().add(challenge);
        return this;
    }

    /**
     * Like continueSeries, but it keeps the challenges, because onSelectChallengesResult adds the
     * chosen ones just before calling it.
     */
    private void startNextGame() {
        clearGame();
        scoreControl.setEditingEnabled(true);
        scoreControl.enableEdit();

        Analytics.Event event;
        if (gameInfo.isManualGame()) {
            game = new ManualGameManager(gameInfo, true, this);
            event = Analytics.Event.GAME_START_MANUAL;
        }
        else {
            game = new AutoGameManager(gameInfo, true, this);
            event = Analytics.Event.GAME_START_AUTOMATED;
        }
        RolltechAnalytics.trackEvent(this, event, getCurrentAnalyticsProperties());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored, so a cancelled challenge selection or game
        // card leaves the screen as it is.
        if (resultCode == Activity.RESULT_OK) {
            switch(requestCode) {
                case SelectChallengesActivity.RESULT_KEY:
                    onSelectChallengesResult(data);
                    break;
                case GameCardActivity.RESULT_KEY:
                    onGameCardResult(data);
                    break;
                case ContestManager.AB_PHOTO_KEY:
                    contestManager.handlePhotoResult(data);
                    break;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void onSelectChallengesResult(Intent data) {
        ArrayList<Challenge> challenges = new ArrayList<>();
        ArrayList<Bowler> newChallenges = new ArrayList<>();
        ArrayList<Boolean> newChallengesType = new ArrayList<>();

        // If an extra has the wrong type, the cast throws; the exception is only logged, and the
        // lists assigned so far are kept.
        try {
            challenges = (ArrayList<Challenge>) data.getSerializableExtra("CHALLENGES_EXTRA");
            newChallenges = (ArrayList<Bowler>) data.getSerializableExtra("NEW_CHALLENGES_EXTRA");
            newChallengesType = (ArrayList<Boolean>) data.getSerializableExtra("CHALLENGES_TYPE_EXTRA");
        } catch (Exception e) {
            Log.d(TAG, "Error parsing results");
        }

        // A missing or empty extra is skipped; the next game still starts below.
        if (challenges != null && challenges.size() > 0) {
            for (Challenge c : challenges) {
                acceptChallenge(c.getChallengerId(), c.getChallengeId());
            }

            RolltechAnalytics.trackEvent(this, Analytics.Event.CHALLENGE_ACCEPTED, Analytics.PropertiesBuilder.newInstance().put("Accepted Count", challenges.size()).build());
        }
        // The two new-challenge lists run in parallel: the Boolean at index i gives bowler i's
        // type, true for "Handicap" and false for "Scratch".
        if (newChallenges != null && newChallenges.size() > 0) {
            for (int i = 0; i < newChallenges.size(); i++) {
                addChallenger((newChallengesType.get(i)) ? "Handicap" : "Scratch", newChallenges.get(i).getUserId());
            }

            RolltechAnalytics.trackEvent(this, Analytics.Event.CHALLENGE_CREATED, Analytics.PropertiesBuilder.newInstance().put("Created Count", newChallenges.size()).build());
        }

        // Runs whatever was selected, including nothing, so returning from selection always starts
        // a game.
        startNextGame();
    }

    /**
     * Handles the game card's result: a watched game just closes; otherwise the card either asks
     * to roll again or the series is completed.
     */
    private void onGameCardResult(Intent data) {
        if (!gameInfo.isWatchGame()) {
            boolean rollAgain = data.getBooleanExtra("ROLL_AGAIN_KEY", false);
            // Challenges are cleared before the options dialog, so only ones chosen afterwards
            // apply to the next game.
            clearChallenges();

            if (rollAgain) {
                showRollAgainChallengeMessage();
            } else {
                // complete the current series
                GameSeries.CompletionRequest request = new GameSeries.CompletionRequest(gameInfo.getRegistrationId());
                // The screen closes whether completion succeeds or fails; a failure only shows the
                // server's message first.
                GameServices services = new GameServices();
                services.completeSeries(gameInfo.getBowler().getUserId(), request, new com.privotra.app.util.Callback<GameSeries.CompletionResponse>() {
                    @Override
                    public void success(GameSeries.CompletionResponse completionResponse, Response response) {
                        finish();
                    }

                    @Override
                    public void failure(RetrofitError retrofitError, Response response, String message) {
                        showErrorMessage(message);
                        finish();
                    }
                });
            }
        }
        else {
            finish();
        }
    }

    /**
     * Empties the challenge list in place when one exists.
     */
    private void clearChallenges() {
        // clear the challenges
        if (gameInfo.getChallenges() != null) {
            gameInfo.getChallenges().clear();
        }
    }

    /**
     * Resets the per-game state between games in the same activity; the game manager itself is
     * replaced by the caller afterwards.
     */
    private void clearGame() {
        clearConversionPercentage();
        score.setText("-");
        scoreControl.clear();
        // Game id -1 marks that the next game has no id yet; onInitComplete pushes the real one to
        // the drawer.
        gameInfo.setGameId(-1);
        stats = null;
        userIsDone = false;
        gameOver = false;
        // The reference is dropped, so a countdown already started is no longer reached by
        // beginEditing, cancelEditing or gameOver().
        endGameTimer = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean handled;
        // The in-game menu is used only when the game drawer exists and the main drawer is closed;
        // otherwise the base menu applies.
        if (secondaryDrawer != null && (primaryDrawer == null || !primaryDrawer.isDrawerOpen())) {
            getMenuInflater().inflate(R.menu.ingame, menu);
            restoreActionBar();
            handled = true;
        } else {
            handled = super.onCreateOptionsMenu(menu);
        }
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.action_more) {
            // The more action toggles the game drawer from the end edge; without a drawer layout
            // the base class handles it.
            if (secondaryDrawer != null && secondaryDrawer.getLayout() != null) {
                if (!secondaryDrawer.isDrawerOpen()) {
                    secondaryDrawer.getLayout().openDrawer(Gravity.END);
                } else {
                    secondaryDrawer.getLayout().closeDrawer(Gravity.END);
                }
            } else {
                handled = super.onOptionsItemSelected(item);
            }
        }
        else if (id == android.R.id.home) {
            onBackPressed();
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onDeleteGame() {
        // Acts only when the request comes from the open game drawer.
        if (gameDrawer.isDrawerOpen()) {
            deleteSeries(game.getSeries());
        }
    }

    /**
     * Asks for confirmation with a contest-specific message when contests are active, then removes
     * the game.
     */
    private void deleteSeries(final GameSeries series) {
        String title = getString(R.string.prompt_delete_title);
        // With contests, the prompt warns with the contest body text.
        String message = getString((contestManager.hasContests()) ? R.string.prompt_delete_body_contest : R.string.prompt_delete_body);
        ConfirmationFragment.newInstance(title, message).setCallback(new ConfirmationFragment.Callback() {
            @Override
            public void onDelete() {
                // Loading shows and the saved game is cleared (so it is not offered again) only
                // once confirmed, so Cancel leaves the game as it was.
                DataStore.putString(InGameActivity.this, SAVED_GAME_KEY, null);
                onLoading(true);
                showProgressDialog(true);
                if (contestManager.hasContests()) {
                    removeWithAb(series);
                }
                else {
                    deleteGame(series);
                }
            }
        })

        .show(getFragmentManager(), null);
    }

    /**
     * Removes the game from Action Bowling first and deletes it locally only on success; on
     * failure nothing is deleted, and the loading state is undone.
     */
    private void removeWithAb(final GameSeries series) {
        ActionBowlingServices services = new ActionBowlingServices();
        services.deleteGame(gameInfo.getGameId(), new com.privotra.app.util.Callback<ABEmptyResponse>() {
            @Override
            public void failure(RetrofitError error, Response response, String errorBody) {
                onLoading(false);
                showProgressDialog(false);
                showErrorMessage("An error occurred while trying to remove this game from Action Bowling");
            }

            @Override
            public void success(ABEmptyResponse abEmptyResponse, Response response) {
                deleteGame(series);
            }
        });
    }

    /**
     * With no series there is nothing to delete on the server, so the screen just closes.
     */
    private void deleteGame(GameSeries series) {
        if (series != null) {
            RolltechAnalytics.trackEvent(getBaseContext(), Analytics.Event.GAME_DELETE, getCurrentAnalyticsProperties());
            GameServices services = new GameServices();
            services.deleteGame(gameInfo.getBowler().getUserId(), gameInfo.getRegistrationId(), series.getGameId(), deleteCallback);
        } else {
            finish();
        }
    }

    /**
     * Shared result handler for game deletion: success closes the screen, and failure restores the
     * UI and reports the error.
     */
    private com.privotra.app.util.Callback<Api.DefaultEmptyResponse> deleteCallback = new com.privotra.app.util.Callback<Api.DefaultEmptyResponse>() {

        @Override
        public void failure(RetrofitError error, Response response, String message) {
            onLoading(false);
            showProgressDialog(false);
            showErrorMessage("This game is unable to be deleted");
        }

        @Override
        public void success(Api.DefaultEmptyResponse deletionResponse, Response response) {
            onLoading(false);
            finish();
        }

    };

    @Override
    public void onGoProUpgrade() {
        // finish the game
        Intent response = new Intent();
        // PRO_KEY in the result tells the caller that the user chose to upgrade. The fragments
        // start this screen through HomeActivity, whose RESULT_KEY branch then opens Go Pro.
        response.putExtra(PRO_KEY, true);
        setResult(Activity.RESULT_OK, response);
        finish();
    }

    @Override
    public void onGoProCancel() {
        finish();
    }

    @Override
    public void onAcceptChallengeSelected() {
        // not here
    }

    @Override
    public void onBypass() {
        continueSeries();
    }

    @Override
    public void onPinleaveScoring(boolean enabled) {
        // Applies only to manual games; the toast warns that ScoreControl changes mode from the
        // next frame.
        if (gameInfo.isManualGame()) {
            Toast.makeText(this, "Your scoring mode will change on the next frame", Toast.LENGTH_LONG).show();
            scoreControl.setPinLeaveScoring(enabled);
            pinLeaveEnabled = enabled;
            // Saves the choice as the bowler's "pinleave" preference; the result of the request is
            // ignored.
            setPinLeaveEnabled(pinLeaveEnabled);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (game != null) {
            game.onStop();
        }
    }

    @Override
    public void onBackPressed() {
        // Clearing the saved game on back means a game left this way is not offered for reopening.
        DataStore.putString(this, SAVED_GAME_KEY, null);
        super.onBackPressed();
    }

    @Override
    public void onInitFailed() {
        onLoading(false);
        showErrorMessage("The game could not be started");
    }

    @Override
    public void onInitComplete() {
        // Outside the release environment the header shows the game id before the name, for
        // example "1234 - Sam".
        if (Api.getCurrentEnvironment() != Api.Environment.RELEASE) {
            bowlerName.setText(gameInfo.getGameId() + " - " + (gameInfo.isWatchGame() ? gameInfo.getWatchingName() : gameInfo.getBowler().getDisplayName()));
        }
        // A new game has its id only once registered, after the drawer was filled.
        gameDrawer.setGameId(gameInfo.getGameId()).update();
        // Saving here makes the game reopenable; gameOver(), onBackPressed and a confirmed
        // deletion clear it.
        DataStore.putObject(this, SAVED_GAME_KEY, gameInfo);
        // A game that already carries contest ids, such as the next game after onScoresPosted,
        // joins those contests directly; otherwise contests are looked up.
        if (gameInfo.getContestIds() != null) {
            abIndicator.setVisibility(View.VISIBLE);

            contestManager.addGame(gameInfo);
        }
        else {
            contestManager.getActionBowlingContests(gameInfo, new ContestManager.InitCallback() {
                @Override
                public void onContestsRetrieved(boolean hasContests) {
                    if (hasContests) {
                        abIndicator.setVisibility(View.VISIBLE);
                    }
                    else {
                        abIndicator.setVisibility(View.GONE);
                    }
                }
            });
        }

        onLoading(false);
    }

    @Override
    public void onError(String message) {
        showErrorMessage(message);
    }

    @Override
    public void onMoveToSquare(int square) {
        scoreControl.selectSquare(square);
        // The impression is logged once per square, with Type 0 when no lane ad has been shown.
        if (!squareImpressions.contains(square)) {
            squareImpressions.add(square);
            Properties properties = new Properties();
            properties.put("Type", (abLaneAd == null) ? 0 : abLaneAd.getBackground());
            RolltechAnalytics.trackEvent(this, Analytics.Event.AD_IMPRESSION_LANE_BACKGROUND, properties);
        }
    }

    @Override
    public void onSquareUpdated(int square, BallThrow bThrow) {
        scoreControl.updateSquare(square, bThrow);

        // The countdown restarts from full once editing ends, because beginEditing cancelled it.
        // Only a game finished through onGameFinished has a timer; one finished without a timer
        // keeps its view-card button.
        if (!scoreControl.isEditing() && gameOver && endGameTimer != null) {
            scoreControl.showDoneButton();
            endGameTimer.start();
        }
    }

    @Override
    public void onUpdatePinConversion(BallThrow ballThrow, ThrowStats[] stats) {
        // The box is shown after a non-strike throw whose square maps to roll 0, or any non-strike
        // throw in frame index 9; every other throw hides and clears it.
        if ((ScoreUtils.squareToRoll(ballThrow.getSquare()) == 0 || ballThrow.getFrame() == 9) && !ballThrow.getIsStrike()) {
            conversionBox.animate().setDuration(400).scaleY(1);
            // The entry of type "BOWLER" fills the bowler's value, and any other type fills the
            // others' value; a later entry of the same kind overwrites an earlier one.
            for (ThrowStats throwStats : stats) {
                if (throwStats.getType().equals("BOWLER")) {
                    conversionYou.setText(String.valueOf(throwStats.getPercentConverting()));
                } else {
                    conversionOthers.setText(String.valueOf(throwStats.getPercentConverting()));
                }
            }

            if (stats.length > 0) {
                // The title takes the pin-leave name of the first entry, in upper case, for
                // example "SPLIT CONVERSION %"; "%%" prints a literal percent sign.
                conversionTitle.setText(String.format("%s CONVERSION %%", (stats[0].getPinLeaveName() == null) ? "" : stats[0].getPinLeaveName().toUpperCase()));
            }
        } else {
            conversionBox.animate().setDuration(400).scaleY(0);
            conversionTitle.setText("CONVERSION %");
            conversionYou.setText("");
            conversionOthers.setText("");
        }
    }

    @Override
    public void onUpdateInfo(GameSeries series) {
        // The stats kept here are what onStatsAvailable and finishGame later put on the score
        // card.
        scoreControl.updateBallThrows(series.getBallThrows());
        stats = series.getStats();
    }

    @Override
    public void onUpdatePinLeave(String leave) {
        scoreControl.setPinLeave(leave);
    }

    @Override
    public void onDeselect() {
        scoreControl.deselect();
    }

    @Override
    public void onDisableScoring() {
        scoreControl.setEditingEnabled(false);
    }

    @Override
    public void onGameFinished() {
        // Once the user is done, a repeated finish event does not restart the countdown.
        if (!userIsDone) {
            scoreControl.showDoneButton();
            endGameTimer = new EndGameTimer();
            endGameTimer.start();

            gameOver = true;
        }
    }

    @Override
    public void onGameFinishedNoTimer(boolean cont) {
        // A game finished this way has no countdown, so onSquareUpdated and cancelEditing never
        // show the done button for it.
        gameOver = true;
        scoreControl.showViewCardButton();
        enableRollAgain = cont;
    }

    @Override
    public void onShowPaywall() {
        GoProPaywallFragment.newAutoscoreInstance().setCallback(this).show(getFragmentManager(), "Autoscore");
    }

    @Override
    public void onLoading(boolean loading) {
        // The progress bar and editing are tied together: editing is disabled while loading and
        // enabled again afterwards.
        postBar.setVisibility((loading) ? View.VISIBLE : View.GONE);
        if (loading && scoreControl != null) {
            scoreControl.disableEdit();
        }
        else if (scoreControl != null) {
            scoreControl.enableEdit();
        }
    }

    @Override
    public void doneWatching() {
        RolltechAnalytics.trackEvent(this, Analytics.Event.GAME_COMPLETE, getCurrentAnalyticsProperties());
        finish();
    }

    @Override
    public void squareEdited(int square, BallThrow ballThrow) {
        game.editSquare(square, ballThrow);
    }

    @Override
    public void onUpdateFrameScore(int frame, int score) {
        scoreControl.setFrameScore(frame, score);
    }

    @Override
    public void onUpdateTotalScore(int score) {
        totalScore = score;
        this.score.setText(String.valueOf(score));
    }

    @Override
    public void endOfScorecard() {
        onGameFinished();
    }

    @Override
    public void gameOver() {
        // make sure we cannot load the game again
        DataStore.putObject(this, SAVED_GAME_KEY, null);

        // This must be set before anything else can call onGameFinished, so no new countdown
        // starts while the game is being completed.
        userIsDone = true;

        // Editing is disabled and loading shown until completion succeeds or fails; on success the
        // card path clears loading.
        scoreControl.setEditingEnabled(false);
        onLoading(true);

        // make the call to finish the game on the server!
        finishGame();

        // Called both by the countdown's onFinish and as a ScoreControl callback, so any running
        // countdown is stopped here.
        if (endGameTimer != null) {
            endGameTimer.cancel();
            endGameTimer = null;
        }

        // Reset after completion so later square updates or a cancelled edit do not restart a
        // countdown.
        gameOver = false;
    }

    @Override
    public void beginEditing() {
        // The countdown is paused while a square is edited; onSquareUpdated or cancelEditing
        // starts it again from the full ten seconds.
        game.onStartEditing();
        if (endGameTimer != null) {
            endGameTimer.cancel();
        }
    }

    @Override
    public void cancelEditing() {
        game.onCancelEditing();
        // The countdown that beginEditing paused starts again, as after a finished edit.
        if (gameOver && endGameTimer != null) {
            scoreControl.showDoneButton();
            endGameTimer.start();
        }
    }

    @Override
    public void onStatsAvailable() {
        getFinalScoreCard(stats, totalScore, gameInfo.isWatchGame());
        onLoading(false);
    }

    @Override
    public void onShowAd(ABLaneAd ad) {
        abLaneAd = ad;
        switch (ad.getBackground()) {
            case 1:
                laneAd.setImageResource(R.drawable.storm_logo);
                laneAd.setAlpha(0.2f);
                laneAd.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    private void finishGame() {
        RolltechAnalytics.trackEvent(this, Analytics.Event.GAME_COMPLETE, getCurrentAnalyticsProperties());
        // A watched game has no bowler and is not the watcher's to complete: its card opens with
        // the stats the polls brought.
        if (gameInfo.isWatchGame()) {
            getFinalScoreCard(stats, totalScore, true);
            onLoading(false);
            return;
        }
        
        com.privotra.app.util.Callback<Game.CompletionResponse> c = new com.privotra.app.util.Callback<Game.CompletionResponse>() {
            @Override
            public void success(final Game.CompletionResponse completionResponse, Response response) {
                // Without stats from onUpdateInfo, the manager is asked for end-of-game stats and
                // the card waits for onStatsAvailable; with stats, the card opens now.
                if (stats == null) {
                    game.getEndGameStats();
                } else {
                    getFinalScoreCard(stats, totalScore, gameInfo.isWatchGame());
                    onLoading(false);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError, Response response, String message) {
                showErrorMessage("Your game was unable to be completed");
                onLoading(false);
            }
        };

        // Completes the single game under the bowler's registration; completing the whole series
        // happens later, in onGameCardResult.
        Game.CompletionRequest request = new Game.CompletionRequest(gameInfo.getGameId());
        GameServices services = new GameServices();
        services.completeGame(gameInfo.getBowler().getUserId(), gameInfo.getRegistrationId(), request, c);
    }

    /**
     * Stores the pin-leave setting on the server as the string "true" or "false"; all three
     * callbacks ignore the outcome.
     */
    private void setPinLeaveEnabled(boolean enabled) {
        com.privotra.app.util.Callback<Preference.PreferenceResponse> callback = new com.privotra.app.util.Callback<Preference.PreferenceResponse>() {
            @Override
            public void success(Preference.PreferenceResponse preferenceResponse, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
            }

            @Override
            public void failure(RetrofitError error, Response response, String s) {
            }
        };

        PreferenceItem item = new PreferenceItem();
        item.setValue(enabled ? "true" : "false");

        BowlerServices services = new BowlerServices();
        services.putPreference(gameInfo.getBowler().getUserId(), "pinleave", item, callback);
    }

    /**
     * Loads the bowler's "pinleave" preference and applies it to the score control and the drawer;
     * failures leave the current setting unchanged.
     */
    private void updatePinLeaveScoring() {
        com.privotra.app.util.Callback<PreferenceItem> c = new com.privotra.app.util.Callback<PreferenceItem>() {

            @Override
            public void failure(RetrofitError error) {

            }

            @Override
            public void failure(RetrofitError error, Response response, String body) {

            }

            @Override
            public void success(PreferenceItem item, Response response) {
                // Only the exact string "true" enables it; a null item or any other value disables
                // it.
                pinLeaveEnabled = (item != null && item.getValue() != null && item.getValue().equals("true"));
                scoreControl.setPinLeaveScoring(pinLeaveEnabled);
                gameDrawer.setPinleave(pinLeaveEnabled);
            }
        };

        // Games without a bowler skip the lookup.
        if (gameInfo.getBowler() != null) {
            BowlerServices services = new BowlerServices();
            services.getPreference(gameInfo.getBowler().getUserId(), "pinleave", c);
        }
    }

    /**
     * Starts an activity for selecting challenges
     */
    @Override
    public void onNewChallengeSelected() {
        Intent intent = new Intent(this, SelectChallengesActivity.class);
        startActivityForResult(intent, SelectChallengesActivity.RESULT_KEY);
    }

    /**
     * Toggles the contest panel: a second click closes it, and it opens only when contests are
     * active.
     */
    public void onContestClick(View view) {
        if (contestLayout.getVisibility() == View.VISIBLE) {
            onContestOkClick(null);
        }
        else if (contestManager.hasContests()) {
            Fragment contestFragment = ActionBowlingFragment.newInstance();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // The contest fragment replaces whatever is in the contest container and is put on the
            // back stack.
            transaction.replace(contestView.getId(), contestFragment);
            transaction.addToBackStack(null);
            transaction.commit();
            contestLayout.setVisibility(View.VISIBLE);
        }
    }

    public void onContestOkClick(View view) {
        // INVISIBLE rather than GONE keeps the panel's space in the layout.
        contestLayout.setVisibility(View.INVISIBLE);
        // The container's child views are removed without requesting a new layout pass.
        contestView.removeAllViewsInLayout();
    }

    /**
     * Counts down END_GAME_TIME seconds in one-second ticks, updating the done button each tick,
     * and then completes the game through gameOver().
     */
    private class EndGameTimer extends CountDownTimer {
        public EndGameTimer() {
            super(END_GAME_TIME * 1000, 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The remaining milliseconds are cast to int and divided by 1000, which truncates, so
            // 7400 ms shows as 7.
            scoreControl.addDoneTime((int) millisUntilFinished / 1000);
        }

        @Override
        public void onFinish() {
            gameOver();
        }
    }
}
