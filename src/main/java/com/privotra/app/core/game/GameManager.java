/*
 * Drives one game screen and reports every result, error and loading state through GameCallback.
 * Construction starts a center request; when it succeeds, initGame either loads an existing game
 * (gameId above 0) or asks the subclass to register a new one, and requests a lane ad in both
 * cases. Throws are posted one at a time through postBallThrow. Each success is stored in
 * ballThrows, keyed by zero-based square with two squares per frame, and then handed to the
 * subclass through throwPosted. Squares and frames sent to or read from GameServices are one
 * higher than the local ones, and toZeroBased and postBallThrow shift them each way. curSquare,
 * started and finished are shared by the load, cursor and scoring steps.
 */
package com.privotra.app.core.game;

import android.os.Handler;

import com.privotra.app.RolltechApplication;
import com.privotra.app.core.models.ABLaneAd;
import com.privotra.app.core.models.BallThrow;
import com.privotra.app.core.models.BallThrowResponse;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.models.Center;
import com.privotra.app.core.models.Game;
import com.privotra.app.core.models.GameSeries;
import com.privotra.app.core.models.ThrowStats;
import com.privotra.app.core.services.ActionBowlingServices;
import com.privotra.app.core.services.BowlerServices;
import com.privotra.app.core.services.CenterServices;
import com.privotra.app.core.services.GameServices;
import com.privotra.app.util.Callback;
import com.privotra.app.util.ScoreUtils;

import java.util.HashMap;

import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class GameManager {

    private static final String TAG = GameManager.class.getSimpleName();

    /**
     * Implemented by the screen; the methods here are invoked from the network callbacks below as
     * responses arrive.
     */
    public interface GameCallback {

        void onDisableScoring();

        void onUpdateFrameScore(int frame, int score);

        void onUpdateTotalScore(int score);

        void onUpdatePinConversion(BallThrow thrown, ThrowStats[] stats);

        void onUpdatePinLeave(String binary);

        void onSquareUpdated(int square, BallThrow thrown);

        void onUpdateInfo(GameSeries series);

        void onMoveToSquare(int square);

        void onDeselect();

        void onGameFinished();

        void onGameFinishedNoTimer(boolean ending);

        void onError(String error);

        void onShowAd(ABLaneAd view);

        void onStatsAvailable();

        void onInitComplete();

        void onInitFailed();

        void onShowPaywall();

        void onLoading(boolean loading);
    }

    /**
     * Passed to registerGame, where a subclass can choose between adding to an existing
     * registration and creating a new game.
     */
    protected boolean inSeries;
    protected GameSeries series;
    protected Bowler bowler;
    protected GameInfo gameInfo;
    protected GameCallback callback;
    protected boolean finished = false;
    protected boolean started = false;
    protected HashMap<Integer, String> pinLeave = new HashMap<>();
    /**
     * Keyed by zero-based square, so frame f's first ball sits at 2f and its second at 2f + 1;
     * later loads overwrite entries for the same square.
     */
    protected HashMap<Integer, BallThrow> ballThrows = new HashMap<>();
    /**
     * Keyed by the standing-pins binary string, so a leave already asked about is answered without
     * another request.
     */
    protected HashMap<String, ThrowStats[]> pinLeaveCache = new HashMap<>();
    protected HashMap<Integer, Integer> frameScores = new HashMap<>();
    protected boolean isPro;
    protected Center center;
    protected Game game;
    /**
     * The square awaiting entry; displayScores only scores frames whose first square is below it.
     */
    protected int curSquare;

    /**
     * initGame is not called here; it runs from loadCenterInfo's success. If the center request
     * fails, only onError is sent, so the game is neither loaded nor registered.
     */
    public GameManager(GameInfo gameInfo, boolean inSeries, GameCallback callback) {
        bowler = gameInfo.getBowler();
        this.gameInfo = gameInfo;
        this.callback = callback;
        this.inSeries = inSeries;

        callback.onLoading(true);

        loadCenterInfo();

        isPro = RolltechApplication.getSessionManager().isPro();


    }

    /**
     * A positive gameId means the game already exists. started marks that resume, so the first
     * load places the cursor once. A gameId of 0 or -1 both take the register path. onInitComplete
     * fires before the asynchronous load returns.
     */
    public void initGame() {
        if (gameInfo.getGameId() > 0) {
            started = true;
            loadGameInfo();
            callback.onInitComplete();
        } else {
            registerGame(inSeries);
        }

        getAds();
    }

    protected abstract void registerGame(boolean inSeries);

    /**
     * Every ball entered goes through here; it counts as edited only when the square already held
     * a throw.
     */
    public void editSquare(int square, BallThrow bThrow) {
        // Example: a throw entered for square 4 when ballThrows already holds key 4 is sent with
        // edited set to true.
        bThrow.setEdited(ballThrows.containsKey(square));
        postBallThrow(bThrow);
    }

    /**
     * Fills in the user, game, lane and position, then raises square and frame by one for the
     * request. Example: square 0, frame 0 goes out as square 1, frame 1. The success handler
     * lowers them again and stores the throw under key 0. On failure the throw is not stored and
     * keeps the raised values.
     */
    public void postBallThrow(final BallThrow bThrow) {

        Callback<BallThrowResponse> c = new Callback<BallThrowResponse>() {
            @Override
            public void success(final BallThrowResponse ballThrowResponse, Response response) {
                // Back to zero-based before storing, so the key matches squares produced by
                // toZeroBased, and the frame matches too.
                bThrow.setSquare(bThrow.getSquare() - 1);
                bThrow.setFrame(bThrow.getFrame() - 1);
                ballThrows.put(bThrow.getSquare(), bThrow);
                // Called after the put, so throwPosted and anything it triggers already see this
                // throw in ballThrows.
                throwPosted(bThrow, ballThrowResponse);

                callback.onLoading(false);
            }

            @Override
            public void failure(RetrofitError error, Response response, String body) {
                callback.onError(body);
                callback.onLoading(false);
            }
        };

        callback.onLoading(true);

        bThrow.setUserId(bowler.getUserId());
        bThrow.setGameId(gameInfo.getGameId());
        bThrow.setLaneNumber(gameInfo.getLaneNumber());
        bThrow.setPosition(gameInfo.getPosition());
        bThrow.setSquare(bThrow.getSquare() + 1);
        bThrow.setFrame(bThrow.getFrame() + 1);

        GameServices services = new GameServices();
        services.postBallThrow(bThrow, c);
    }

    protected abstract void throwPosted(BallThrow bThrow, BallThrowResponse response);

    public void onStop() {
    }

    public void onPause() {
    }

    public void onStartEditing() {
    }

    /**
     * Redraws the squares and frame scores that a cancelled edit cleared, from the last load.
     */
    public void onCancelEditing() {
        if (series != null) {
            callback.onUpdateInfo(series);
            new ScoreCalculator().run();
        }
    }

    public void onResume() {
    }

    /**
     * Fetches the whole game by user, registration and game id, converts it to zero-based, then
     * pushes info and total. If stats are already present on a resumed game that is not finished,
     * the game is treated as over: all throws are stored, curSquare is set to 20 and the finish
     * signal is chosen by status. Otherwise infoLoaded places the cursor and merges the throws.
     * Either way the frame scores are redrawn.
     */
    protected void loadGameInfo() {

        Callback<GameSeries> c = new Callback<GameSeries>() {
            @Override
            public void success(GameSeries gameSeries, Response response) {
                series = gameSeries;
                toZeroBased(series);
                callback.onUpdateInfo(series);
                callback.onUpdateTotalScore(series.getGameScore());

                if (series.getStats() != null && !finished && started) {
                    for (BallThrow b : series.getBallThrows()) {
                        ballThrows.put(b.getSquare(), b);
                    }
                    // Ten frames of two squares each, so displayScores covers every frame, from i
                    // = 0 through i = 18.
                    curSquare = 20;
                    // Status 1 sends onGameFinished; status 2 disables scoring and sends
                    // onGameFinishedNoTimer(true); any other status disables scoring and sends it
                    // with false.
                    switch (series.getStatus()) {
                        case 1:
                            callback.onGameFinished();
                            break;
                        case 2:
                            callback.onDisableScoring();
                            callback.onGameFinishedNoTimer(true);
                            break;
                        default:
                            callback.onDisableScoring();
                            callback.onGameFinishedNoTimer(false);
                            break;
                    }
                } else {
                    infoLoaded(series);
                }

                new ScoreCalculator().run();
            }

            @Override
            public void failure(RetrofitError error, Response response, String body) {
                callback.onError(body);
            }
        };

        GameServices services = new GameServices();
        services.getGame(bowler.getUserId(), gameInfo.getRegistrationId(), gameInfo.getGameId(), c);
    }

    protected void loadCenterInfo() {
        Callback<Center> c = new Callback<Center>() {
            @Override
            public void success(Center bowlingAlley, Response response) {
                center = bowlingAlley;
                initGame();
            }

            @Override
            public void failure(RetrofitError error, Response response, String body) {
                callback.onError(body);
            }
        };

        CenterServices services = new CenterServices();
        services.getCenter(gameInfo.getCenterId(), c);
    }


    /**
     * A cache hit answers at once, synchronously. A miss requests the stats and caches them only
     * on success; failures send nothing, and no request is made while bowler is null.
     */
    protected void getConversionPercentage(BallThrow ballThrow) {

        final String pinLeave = ballThrow.getStandingPinsAsBinary();

        if (pinLeaveCache.containsKey(pinLeave)) {

            callback.onUpdatePinConversion(ballThrow, pinLeaveCache.get(pinLeave));

        } else {
            Callback<ThrowStats[]> c = new Callback<ThrowStats[]>() {
                @Override
                public void success(ThrowStats[] throwStatses, Response response) {
                    pinLeaveCache.put(pinLeave, throwStatses);
                    callback.onUpdatePinConversion(ballThrow, throwStatses);
                }

                @Override
                public void failure(RetrofitError error, Response response, String body) {
                    //ignore
                }
            };

            if (bowler != null) {
                BowlerServices services = new BowlerServices();
                services.getStatsForThrow(bowler.getUserId(), pinLeave, c);
            }
        }


    }

    /**
     * finished is set after both callbacks, so during them it still holds its old value.
     */
    protected void finishGame() {
        callback.onDeselect();
        callback.onGameFinished();
        finished = true;
    }

    /**
     * Wrapped as a Runnable but only run directly here, on the calling thread.
     */
    protected class ScoreCalculator implements Runnable {
        @Override
        public void run() {
            displayScores();
        }
    }

    /**
     * Moves the cursor only on the first load after a resume, and then clears started so later
     * reloads leave it alone. The cursor goes just past element 0 of the throws array, or past its
     * frame's partner square when that element is a strike. Example: element 0 at square 6 as a
     * strike gives 8; as a non-strike it gives 7. With no throws the cursor is 0.
     */
    protected void infoLoaded(GameSeries series) {
        if (started) {
            if (series.getBallThrows().length > 0) {
                curSquare = series.getBallThrows()[0].getIsStrike() ? series.getBallThrows()[0].getSquare() + 2 : series.getBallThrows()[0].getSquare() + 1;
            } else {
                curSquare = 0;
            }
            started = false;
            callback.onMoveToSquare(curSquare);
        }

        for (BallThrow b : series.getBallThrows()) {
            ballThrows.put(b.getSquare(), b);
        }
    }

    /**
     * Changes the throws in place, so each fetched series must pass through here only once.
     * Example: square 1, frame 1 becomes square 0, frame 0.
     */
    private void toZeroBased(GameSeries series) {
        for (BallThrow ball : series.getBallThrows()) {
            ball.setSquare(ball.getSquare() - 1);
            ball.setFrame(ball.getFrame() - 1);
        }
    }

    /**
     * Steps through frames by their first square, below curSquare, and stops at the first frame
     * with no first ball. A strike frame is shown only once a later non-strike closes the strike
     * run, or the tenth frame is filled; otherwise the loop stops, since that total still needs
     * later balls. An open frame shows the second ball's frameScore, else the first's, else 0.
     * Example: a 7 at square 0 and a 2 at square 1 whose frameScore is 9 show 9 for frame 0.
     */
    private void displayScores() {
        for (int i = 0; i < curSquare; i += 2) {
            BallThrow b1 = ballThrows.containsKey(i) ? ballThrows.get(i) : null;
            BallThrow b2 = ballThrows.containsKey(i + 1) ? ballThrows.get(i + 1) : null;
            if (b1 != null) {
                if (b1.getIsStrike() && (streakEnds(i + 2) || ScoreUtils.hasTenthFilled(ballThrows))) {
                    callback.onUpdateFrameScore(b1.getFrame(), b1.getFrameScore() != null ? b1.getFrameScore() : 0);
                } else if (b1.getIsStrike()) {
                    break;
                } else {
                    callback.onUpdateFrameScore(b1.getFrame(), b2 != null ? b2.getFrameScore() != null ? b2.getFrameScore() : b1.getFrameScore() != null ? b1.getFrameScore() : 0 : b1.getFrameScore() != null ? b1.getFrameScore() : 0);
                }
            } else {
                break;
            }
        }
    }

    /**
     * Follows first-ball squares two at a time. It returns false as soon as a square is absent,
     * and true at the first non-strike. Example: strikes at 2 and 4 and a 5 at 6 give
     * streakEnds(2), then 4, then 6, which is true; with square 4 absent it is false. It ends
     * because each step needs a present key.
     */
    private boolean streakEnds(int start) {
        return !ballThrows.containsKey(start) ? false : !ballThrows.get(start).getIsStrike() ? true : streakEnds(start + 2);
    }

    /**
     * The ad request runs once per initGame; a failure shows nothing.
     */
    private void getAds() {
        Callback<ABLaneAd> c = new Callback<ABLaneAd>() {
            @Override
            public void failure(RetrofitError error, Response response, String body) {
                //don't do anything
            }

            @Override
            public void success(ABLaneAd ad, Response response) {
                callback.onShowAd(ad);
            }
        };

        ActionBowlingServices abServices = new ActionBowlingServices();
        abServices.getLaneAd(c);
    }

    public GameSeries getSeries() {
        return series;
    }

    /**
     * Runs the first request at once on the calling thread. The new Handler binds to that thread's
     * Looper, so each retry is queued there with no delay. Requests repeat until a response
     * carries stats.
     */
    public void getEndGameStats() {
        StatsRunnable runnable = new StatsRunnable(new Handler());
        runnable.run();
    }

    private class StatsRunnable implements Runnable {

        final Handler handler;

        public StatsRunnable(final Handler handler) {
            this.handler = handler;
        }


        @Override
        public void run() {
            Callback<GameSeries> c = new Callback<GameSeries>() {
                @Override
                public void failure(RetrofitError error, Response response, String body) {
                    callback.onError(body);
                    callback.onLoading(false);
                }

                @Override
                public void success(GameSeries series, Response response) {
                    // Only the screen is updated here; the series field and ballThrows keep their
                    // earlier contents.
                    if (series.getStats() != null) {
                        toZeroBased(series);
                        callback.onUpdateTotalScore(series.getGameScore());
                        callback.onUpdateInfo(series);
                        callback.onStatsAvailable();
                    } else {
                        // stats not ready yet, ask again
                        handler.post(StatsRunnable.this);
                    }
                }
            };

            GameServices services = new GameServices();
            services.getGame(bowler.getUserId(), gameInfo.getRegistrationId(), gameInfo.getGameId(), c);
        }
    }
}
