/*
 * Declares Retrofit endpoints for the action bowling contest service: adding and submitting games,
 * reading a bowler's contests, entering scores, checking whether a center is allowed and fetching
 * a lane background ad. Every method returns void and delivers the parsed reply through the
 * project's Callback type, so all calls are asynchronous. Routes mix /v3 paths with unversioned
 * ones such as /myContests and /enter, all resolved against the one base URL of whatever adapter
 * builds this interface.
 */
package com.privotra.app.core.interfaces;

import com.privotra.app.core.models.ABBowlerContests;
import com.privotra.app.core.models.ABCenterAllowedResponse;
import com.privotra.app.core.models.ABEmptyResponse;
import com.privotra.app.core.models.ABGameContestResponse;
import com.privotra.app.core.models.ABGameRequest;
import com.privotra.app.core.models.ABGameScoreRequest;
import com.privotra.app.core.models.ABLaneAd;
import com.privotra.app.core.models.ABResponse;
import com.privotra.app.core.models.ABScoreRequest;
import com.privotra.app.core.models.ABTokenRequest;
import com.privotra.app.core.models.ABTokenResponse;
import com.privotra.app.util.Callback;

import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;

public interface ActionBowlingInterface {

    @POST("/v3/game/add")
    void postGame(@Body ABGameRequest post, Callback<ABEmptyResponse> callback);

    /**
     * Submitting a score answers with the same contest response type as getGameContests, so
     * handling of that reply can be shared.
     */
    @POST("/v3/game/submit")
    void postGameScore(@Body ABGameScoreRequest post, Callback<ABGameContestResponse> callback);

    @GET("/v3/bowler/{id}/actionbowler")
    void getActionBowler(@Path("id") Integer id, Callback<ABResponse> callback);

    /**
     * jsonOnly is sent as a request header, not a query parameter; Retrofit leaves out a header
     * whose argument is null.
     */
    @GET("/myContests/available/{centerId}")
    void getBowlerCenterContests(@Header ("jsonOnly") String header, @Path("centerId") Integer centerId, Callback<ABBowlerContests> callback);

    @GET("/myContests")
    void getBowlerContests(@Header("jsonOnly") String header, Callback<ABBowlerContests> callback);

    /**
     * Unlike the Integer ids elsewhere, contestId is a String; Retrofit URL-encodes it into the
     * path as given.
     */
    @POST("/enter/{contestId}")
    void postScores(@Path("contestId") String contestId, @Body ABScoreRequest post, Callback<ABEmptyResponse> callback);

    @GET("/v3/game/{gameId}/contests")
    void getGameContests(@Path("gameId") Integer gameId, Callback<ABGameContestResponse> callback);

    @GET("/v3/center/{centerId}/allowed")
    void getCenterAllowed(@Path("centerId") Integer centerId, Callback<ABCenterAllowedResponse> callback);

    @POST("/tokenlogin")
    void tokenLogin(@Body ABTokenRequest post, Callback<ABTokenResponse> callback);

    @DELETE("/v3/game/{gameId}/delete")
    void deleteGame(@Path("gameId") Integer gameId, Callback<ABEmptyResponse> callback);

    @GET("/v3/ads/background/lane")
    void getLaneAd(Callback<ABLaneAd> callback);
}
