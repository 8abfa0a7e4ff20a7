/*
 * Sends game, series, ball-throw and photo requests to the REST backend. The RestAdapter is
 * injected from the module's object graph in the constructor. Every method then creates a
 * GameInterface proxy and forwards its arguments and callback unchanged, so nothing is validated
 * or cached here and results arrive only through the callback. Ids are boxed Integers and pass
 * through as given, null included.
 */
package com.privotra.app.core.services;

import android.util.Log;

import com.privotra.app.RolltechModule;
import com.privotra.app.constants.Api;
import com.privotra.app.core.interfaces.GameInterface;
import com.privotra.app.core.models.BallThrow;
import com.privotra.app.core.models.BallThrowResponse;
import com.privotra.app.core.models.Game;
import com.privotra.app.core.models.GameSeries;
import com.privotra.app.core.models.GetBowlerGameDTO;
import com.privotra.app.core.models.UserRegistrationRequest;
import com.privotra.app.core.models.UserRegistrationResponse;
import com.privotra.app.core.models.WatchGamePosition;
import com.privotra.app.util.Callback;

import javax.inject.Inject;

import retrofit.RestAdapter;

public class GameServices {

	@Inject
	RestAdapter restAdapter;

	public GameServices() {
		// Injection happens here, so restAdapter is set before any request method can be called on
		// this instance.
		RolltechModule.getObjectGraph().inject(this);
	}

    public void createGame(Integer userId, UserRegistrationRequest registration, Callback<UserRegistrationResponse> callback){
        // Only createGame logs; the other methods forward silently.
        Log.d("GameServices", "Game create called");
        // A fresh proxy is made on each call and none is stored, so calls share only the
        // RestAdapter.
        GameInterface gameInterface = this.restAdapter.create(GameInterface.class);
        gameInterface.createGame(userId, registration, callback);
    }

    /**
     * Uses the same request and response types as createGame, adding a registrationId in second
     * position.
     */
    public void addGameToSeries(Integer userId, Integer registrationId, UserRegistrationRequest registration, Callback<UserRegistrationResponse> callback){
        GameInterface gameInterface = this.restAdapter.create(GameInterface.class);
        gameInterface.addGameToSeries(userId, registrationId, registration, callback);
    }

    /**
     * Needs all three ids, and the result is a GameSeries rather than a single Game.
     */
    public void getGame(Integer userId, Integer registrationId, Integer gameId, Callback<GameSeries> callback){
        GameInterface gameInterface = this.restAdapter.create(GameInterface.class);
        gameInterface.getGame(userId, registrationId, gameId, callback);
    }

    /**
     * Looks the game up by gameId and position alone, without a userId.
     */
    public void getGameForPosition(Integer gameId, Integer position, Callback<GetBowlerGameDTO> callback){
        GameInterface gameInterface = this.restAdapter.create(GameInterface.class);
        gameInterface.getGameForPosition(gameId, position, callback);
    }

    /**
     * Request and response types are nested in GameSeries, unlike completeGame, which uses the
     * ones nested in Game.
     */
    public void completeSeries(Integer userId, GameSeries.CompletionRequest completionRequest, Callback<GameSeries.CompletionResponse> callback){
        GameInterface gameInterface = this.restAdapter.create(GameInterface.class);
        gameInterface.completeSeries(userId, completionRequest, callback);
    }

    public void completeGame(Integer userId, Integer registrationId, Game.CompletionRequest completionRequest, Callback<Game.CompletionResponse> callback){
        GameInterface gameInterface = this.restAdapter.create(GameInterface.class);
        gameInterface.completeGame(userId, registrationId, completionRequest, callback);
    }

    /**
     * skip and take are forwarded without bounds checks; the result is an array of
     * GameSeries.GetSeriesResponseItem.
     */
    public void getSeries(Integer userId, Integer skip, Integer take, Callback<GameSeries.GetSeriesResponseItem[]> callback){
        GameInterface gameInterface = this.restAdapter.create(GameInterface.class);
        gameInterface.getSeries(userId, skip, take, callback);
    }

    public void getSeriesGames(Integer userId, Integer registrationId, Callback<GameSeries[]> callback){
        GameInterface gameInterface = this.restAdapter.create(GameInterface.class);
        gameInterface.getSeriesGames(userId, registrationId, callback);
    }

    /**
     * The ball throw object is sent as given; no user or game id is passed separately.
     */
    public void postBallThrow(BallThrow ballThrow, Callback<BallThrowResponse> callback) {
        GameInterface gameInterface = this.restAdapter.create(GameInterface.class);
        gameInterface.postBallThrow(ballThrow, callback);
    }

    /**
     * Takes only gameId and yields one WatchGamePosition, not an array.
     */
    public void getGamePositions(Integer gameId, Callback<WatchGamePosition> callback) {
        GameInterface gameInterface = this.restAdapter.create(GameInterface.class);
        gameInterface.getGamePositions(gameId, callback);
    }

    /**
     * Success carries an Api.DefaultEmptyResponse rather than a model.
     */
    public void deleteGame(Integer userId, Integer registrationId, Integer gameId, Callback<Api.DefaultEmptyResponse> callback) {
        GameInterface gameInterface = this.restAdapter.create(GameInterface.class);
        gameInterface.deleteGame(userId, registrationId, gameId, callback);
    }

    /**
     * The result type is a bare Integer.
     */
    public void uploadGamePhoto(Integer userId, Integer registrationId, Integer gameId, Game.PhotoUploadRequest request, Callback<Integer> callback) {
        GameInterface gameInterface = this.restAdapter.create(GameInterface.class);
        gameInterface.uploadGamePhoto(userId, registrationId, gameId, request, callback);
    }

}
