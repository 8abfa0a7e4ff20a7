/*
 * Declares Retrofit reads for bowling centers: the active and Rolltech-enabled lists, nearby and
 * name searches, a center's leagues and events, and the games and lanes in play. Every method
 * returns void and reports through the Callback, with id values placed in the path and filters
 * passed as query parameters.
 */
package com.privotra.app.core.interfaces;

import com.privotra.app.core.models.Center;
import com.privotra.app.core.models.Event;
import com.privotra.app.core.models.Game;
import com.privotra.app.core.models.Lane;
import com.privotra.app.core.models.League;
import com.privotra.app.util.Callback;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public interface CenterInterface {

    @GET("/rolltech/api/ActiveCenters")
    void getActiveCenters(Callback<Center[]> callback);

    @GET("/rolltech/api/bowlingalley/{id}")
    void getCenter(@Path("id") Integer centerId, Callback<Center> callback);

    /**
     * The older /rolltech league route parses its reply as Center[], unlike the /api/v2 league
     * calls below, which return League[].
     */
    @GET("/rolltech/api/bowlingalley/{id}/getleagues")
    void getLeaguesV1(@Path("id") Integer centerId, Callback<Center[]> callback);

    /**
     * Active, inactive and unfiltered league lists share the same skip and take paging and differ
     * only in the path suffix.
     */
    @GET("/api/v2/bowlingalleys/{id}/Leagues/Active")
    void getActiveLeagues(@Path("id") Integer centerId, @Query("skip") Integer skip, @Query("take") Integer take, Callback<League[]> callback);

    @GET("/api/v2/bowlingalleys/{id}/Leagues/Inactive")
    void getInactiveLeagues(@Path("id") Integer centerId, @Query("skip") Integer skip, @Query("take") Integer take, Callback<League[]> callback);

    @GET("/api/v2/bowlingalleys/{id}/Leagues")
    void getLeagues(@Path("id") Integer centerId, @Query("skip") Integer skip, @Query("take") Integer take, Callback<League[]> callback);

    /**
     * Even a single league lookup is parsed as a League[] array, so callers read the element they
     * need from it.
     */
    @GET("/api/v2/bowlingalleys/{id}/Leagues/{leagueId}")
    void getLeague(@Path("id") Integer centerId, @Path("leagueId") Integer leagueId, Callback<League[]> callback);

    /**
     * getNearbyCenters, getAllCenters and searchCentersByName all GET /api/v2/BowlingAlleys; the
     * query keys sent are all that tell them apart, and a null latitude or longitude is left out
     * of the URL.
     */
    @GET("/api/v2/BowlingAlleys")
    void getNearbyCenters(@Query("latitude") Double latitude, @Query("longitude") Double longitude,  Callback<Center[]> callback);

    @GET("/api/v2/BowlingAlleys")
    void getAllCenters(Callback<Center[]> callback);

    @GET("/api/v2/BowlingAlleys/RolltechEnabled")
    void getRolltechCenters(@Query("skip") Integer skip, @Query("take") Integer take, Callback<Center[]> callback);

    /**
     * Combines the location filter with paging on the Rolltech-enabled route; any null argument is
     * omitted from the query.
     */
    @GET("/api/v2/BowlingAlleys/RolltechEnabled")
    void getNearbyRolltechCenters(@Query("latitude") Double latitude, @Query("longitude") Double longitude,
                                  @Query("skip") Integer skip, @Query("take") Integer take,
                                  Callback<Center[]> callback);

    @GET("/api/v2/BowlingAlleys")
    void searchCentersByName(@Query("name") String keyword, Callback<Center[]> callback);

    @GET("/rolltech/api/bowlingalley/{id}/events")
    void getEvents(@Path("id") Integer centerId, Callback<Event[]> callback);

    /**
     * Reads the game on one numbered lane of a center, with both values in the path.
     */
    @GET("/api/v2/BowlingAlleys/{id}/Lanes/{laneNumber}")
    void getLaneGame(@Path("id") Integer centerId, @Path("laneNumber") Integer laneNumber, Callback<Game> callback);

    @GET("/api/v2/BowlingAlleys/{id}/Lanes/Active")
    void getActiveLanes(@Path("id") Integer centerId, Callback<Lane[]> callback);
}
