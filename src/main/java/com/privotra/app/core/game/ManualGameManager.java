/*
 * Runs a game whose balls are entered by hand. It registers a game (a new one, or one added to the
 * current registration), then posts each entered throw through the base class. After each posted
 * throw it marks the square updated, reloads the game, asks for conversion stats and moves the
 * entry cursor. Finishing happens when ScoreUtils reports the tenth frame filled.
 */
package com.privotra.app.core.game;

import com.privotra.app.core.models.BallThrow;
import com.privotra.app.core.models.BallThrowResponse;
import com.privotra.app.core.models.UserRegistrationRequest;
import com.privotra.app.core.models.UserRegistrationResponse;
import com.privotra.app.core.services.GameServices;
import com.privotra.app.util.Callback;
import com.privotra.app.util.ScoreUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ManualGameManager extends GameManager {

    private static final String TAG = ManualGameManager.class.getSimpleName();

    public ManualGameManager(GameInfo info, boolean inSeries, GameCallback callback) {
        super(info, inSeries, callback);
    }

    @Override
    protected void registerGame(boolean inSeries) {

        Callback<UserRegistrationResponse> c = new Callback<UserRegistrationResponse>() {
            @Override
            public void success(UserRegistrationResponse response, Response r) {
                // The ids are stored before loadGameInfo, because that request reads them back
                // from gameInfo.
                gameInfo.setGameId(response.getGameId());
                gameInfo.setRegistrationId(response.getUserRegistrationId());
                loadGameInfo();
                // started is false on this path, so infoLoaded will not move the cursor; it is set
                // to the first square here instead, before the load returns.
                curSquare = 0;
                callback.onInitComplete();
                callback.onMoveToSquare(0);
                callback.onLoading(false);
            }

            @Override
            public void failure(RetrofitError error, Response response, String body) {
                callback.onInitFailed();
                callback.onLoading(false);
            }
        };

        UserRegistrationRequest request = new UserRegistrationRequest(gameInfo.getCenterId(), gameInfo.getLaneNumber(), gameInfo.getPosition(), false, 0, gameInfo.getChallenges());
        if (gameInfo.getLeagueId() != 0) {
            request.setLeagueId(gameInfo.getLeagueId());
        }

        GameServices services = new GameServices();

        if (inSeries) {
            services.addGameToSeries(bowler.getUserId(), gameInfo.getRegistrationId(), request, c);
        } else {
            services.createGame(bowler.getUserId(), request, c);
        }
    }

    @Override
    public void editSquare(int square, BallThrow bThrow) {
        super.editSquare(square, bThrow);
    }

    @Override
    protected void throwPosted(BallThrow bThrow, BallThrowResponse response) {
        callback.onSquareUpdated(bThrow.getSquare(), bThrow);
        loadGameInfo();
        getConversionPercentage(bThrow);
        selectNextSquare(bThrow);
    }

    @Override
    protected void finishGame() {
        super.finishGame();
    }

    /**
     * A throw at the cursor either finishes the game, once the tenth frame is filled, or moves the
     * cursor on. After finishing, editing a second ball in frames 1 to 9 or any strike deselects.
     * Before finishing, the same kinds of edit send focus back to the cursor. Any other edit moves
     * to the square after it. Example: curSquare 8 and a non-strike edited at square 2 move to
     * square 3.
     */
    private void selectNextSquare(BallThrow ballThrow) {
        if (ballThrow.getSquare() == curSquare) {
            if (ScoreUtils.hasTenthFilled(ballThrows)) {
                finishGame();
            } else {
                // A strike before square 18 skips its frame's second square. Example: a strike at
                // 4 gives 6, a strike at 18 gives 19, and a non-strike at 5 gives 6.
                curSquare += ballThrow.getIsStrike() ? ballThrow.getSquare() < 18 ? 2 : 1 : 1;
                callback.onMoveToSquare(curSquare);
            }
        } else if (finished &&
                (((ballThrow.getSquare() % 2) == 1 && ballThrow.getSquare() < 18) ||
                        ballThrow.getIsStrike())) {
            callback.onDeselect();
        } else if ((curSquare < 20 && ballThrow.getSquare() < 18 && (ballThrow.getSquare() % 2) == 1) ||
                ballThrow.getIsStrike()) {
            callback.onMoveToSquare(curSquare);
        } else {
            callback.onMoveToSquare(ballThrow.getSquare() + 1);
        }
    }
}
