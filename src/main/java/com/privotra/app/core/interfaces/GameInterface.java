/*
 * Declares Retrofit calls for recording and reading bowling games. Games are grouped into series
 * under a bowler, and the nested paths carry the bowler id, a registrationId for the series and,
 * below that, a gameId, so later calls need the ids the earlier ones use. Creating or extending a
 * series, completing a game or series, uploading photos and posting throws are POSTs; reading
 * series, games and watch positions are GETs. All methods return void and answer through the
 * Callback.
 */
package com.privotra.app.core.interfaces;

import com.privotra.app.constants.Api;
import com.privotra.app.core.models.BallThrow;
import com.privotra.app.core.models.BallThrowResponse;
import com.privotra.app.core.models.Game;
import com.privotra.app.core.models.GameSeries;
import com.privotra.app.core.models.GetBowlerGameDTO;
import com.privotra.app.core.models.UserRegistrationRequest;
import com.privotra.app.core.models.UserRegistrationResponse;
import com.privotra.app.core.models.WatchGamePosition;
import com.privotra.app.util.Callback;

import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface GameInterface {
    // POSTS
    @POST("/api/v2/bowlers/{id}/series")
    void createGame(@Path("id") Integer userId, @Body UserRegistrationRequest requestBody, Callback<UserRegistrationResponse> callback);

    /**
     * Adding to an existing series posts to its registrationId and reuses the request and response
     * models of createGame.
     */
    @POST("/api/v2/bowlers/{id}/series/{registrationId}")
    void addGameToSeries(@Path("id") Integer userId, @Path("registrationId") Integer registrationId, @Body UserRegistrationRequest requestBody, Callback<UserRegistrationResponse> callback);

    /**
     * Completion is posted under the series and carries the game in its CompletionRequest body
     * rather than in the path.
     */
    @POST("/api/v2/bowlers/{id}/series/{registrationId}/games/Completed")
    void completeGame(@Path("id") Integer userId, @Path("registrationId") Integer registrationId, @Body Game.CompletionRequest requestBody, Callback<Game.CompletionResponse> callback);

    /**
     * Completing a series names no registrationId in the path, so the series is identified by the
     * request body.
     */
    @POST("/api/v2/bowlers/{id}/series/Completed")
    void completeSeries(@Path("id") Integer userId, @Body GameSeries.CompletionRequest requestBody, Callback<GameSeries.CompletionResponse> callback);

    /**
     * The photo reply is parsed as a plain Integer, not a wrapper model.
     */
    @POST("/api/v2/bowlers/{id}/series/{registrationId}/games/{gameId}/photos")
    void uploadGamePhoto(@Path("id") Integer userId, @Path("registrationId") Integer registrationId, @Path("gameId") Integer gameId, @Body Game.PhotoUploadRequest requestBody, Callback<Integer> callback);

    /**
     * Throws are sent to an older /rolltech route with no bowler or series in the path; the
     * BallThrow body carries all the identifying data.
     */
    @POST("/rolltech/api/manualnotifications")
    void postBallThrow(@Body BallThrow requestBody, Callback<BallThrowResponse> callback);

    // DELETES
    @DELETE("/api/v2/bowlers/{id}/series/{registrationId}/games/{gameId}")
    void deleteGame(@Path("id") Integer userId, @Path("registrationId") Integer registrationId, @Path("gameId") Integer gameId, Callback<Api.DefaultEmptyResponse> callback);

    // GETS
    @GET("/api/v2/bowlers/{userId}/series")
    void getSeries(@Path("userId") Integer userId, @Query("skip") Integer skip, @Query("take") Integer take, Callback<GameSeries.GetSeriesResponseItem[]> callback);

    /**
     * Returns every game in one series as GameSeries items, with no paging.
     */
    @GET("/api/v2/bowlers/{id}/series/{registrationId}/games")
    void getSeriesGames(@Path("id") Integer userId, @Path("registrationId") Integer registrationId, Callback<GameSeries[]> callback);

    /**
     * A single game is also parsed as the GameSeries model rather than Game.
     */
    @GET("/api/v2/bowlers/{id}/series/{registrationId}/games/{gameId}")
    void getGame(@Path("id") Integer userId, @Path("registrationId") Integer registrationId, @Path("gameId") Integer gameId, Callback<GameSeries> callback);

    @GET("/rolltech/api/watchgame/{id}/GetPositions")
    void getGamePositions(@Path("id") Integer gameId, Callback<WatchGamePosition> callback);

    /**
     * The position query selects which bowler's game to fetch within the watched game named in the
     * path.
     */
    @GET("/rolltech/api/bowlergames/{gameId}/getbowlergame")
    void getGameForPosition(@Path("gameId") Integer gameId, @Query("position") Integer position, Callback<GetBowlerGameDTO> callback);
}
