/*
 * Maps the bowler-centred API into Retrofit methods: follow lists and counts, profile edits,
 * stats, packages, vouchers and center offers, leaderboards, preferences and challenges. Routes
 * come from two families, older /rolltech/api paths and /api/v2 paths, often for closely related
 * data. Every method is asynchronous, returns void and hands the parsed body to the Callback. Most
 * paged lists take skip and take as Integer query values, and Retrofit omits any query whose
 * argument is null.
 */
package com.privotra.app.core.interfaces;

import com.privotra.app.constants.Api;
import com.privotra.app.core.models.AutoGameResponse;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.models.BowlerGame;
import com.privotra.app.core.models.CenterRedemptionOffer;
import com.privotra.app.core.models.Challenge;
import com.privotra.app.core.models.ChallengeResult;
import com.privotra.app.core.models.GameStats;
import com.privotra.app.core.models.League;
import com.privotra.app.core.models.LeagueStats;
import com.privotra.app.core.models.Preference;
import com.privotra.app.core.models.PreferenceItem;
import com.privotra.app.core.models.ThrowStats;
import com.privotra.app.core.models.UserStats;
import com.privotra.app.core.models.UserVoucher;
import com.privotra.app.util.Callback;

import java.util.List;

import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public interface BowlerInterface {

    // following
    @GET("/api/v2/bowlers/{id}/following")
    void getFollowing(@Path("id") Integer userId, @Query("skip") Integer skip, @Query("take") Integer take, Callback<Bowler[]> callback);

    /**
     * Returns only a count wrapper, so a screen can show the total without paging through
     * getFollowing.
     */
    @GET("/api/v2/bowlers/{id}/following/Count")
    void getFollowingCount(@Path("id") Integer userId, Callback<Api.CountResponse> callback);

    @GET("/api/v2/bowlers/{id}/following/{followingId}")
    void getFollowingDetail(@Path("id") Integer userId, @Path("followingId") Integer otherId, Callback<Bowler> callback);

    // followers
    @GET("/api/v2/bowlers/{id}/followers")
    void getFollowers(@Path("id") Integer userId, @Query("skip") Integer skip, @Query("take") Integer take, Callback<Bowler[]> callback);

    @GET("/api/v2/bowlers/{id}/followers/Count")
    void getFollowerCount(@Path("id") Integer userId, Callback<Api.CountResponse> callback);

    @GET("/api/v2/bowlers/{id}/followers/{followerId}")
    void getFollowerDetail(@Path("id") Integer userId, @Path("followerId") Integer followerId, Callback<Bowler> callback);

    /**
     * Following POSTs a FollowRequest body to the collection path, while unfollowBowler below
     * names the followed bowler in the path and sends no body.
     */
    @POST("/api/v2/bowlers/{id}/following")
    void followBowler(@Path("id") Integer userId, @Body Bowler.FollowRequest requestModel, Callback<Api.GenericResponse> callback);

    @DELETE("/api/v2/bowlers/{id}/following/{followingId}")
    void unfollowBowler(@Path("id") Integer userId, @Path("followingId") Integer followingId, Callback<Api.GenericResponse> callback);

    // profile
    @GET("/api/v2/bowlers/{id}")
    void getBowler(@Path("id") Integer userId, Callback<Bowler> callback);

    /**
     * Email changes use a PUT on the older /rolltech bowler route, whereas the password change
     * just below uses the /api/v2 route.
     */
    @PUT("/rolltech/api/bowler/Put/{id}")
    void changeEmail(@Path("id") Integer userId, @Body Bowler.ChangeEmailRequest requestModel, Callback<Api.GenericResponse> callback);

    @PUT("/api/v2/bowlers/{id}/password")
    void changePassword(@Path("id") Integer userId, @Body Bowler.ChangePasswordRequest requestModel, Callback<Api.GenericResponse> callback);

    /**
     * Multipart upload: the TypedFile goes out as the part named file, carrying its own MIME type
     * along with the file contents.
     */
    @Multipart
    @PUT("/rolltech/api/bowler/{id}/profilepicture")
    void updateProfilePicture(@Path("id") Integer userId, @Part("file") TypedFile imageFile, Callback<Api.GenericResponse> callback);

    // other
    @GET("/rolltech/api/bowler/Get/{id}")
    void getBowlerV1(@Path("id") Integer userId, Callback<List<Bowler>> callback);

    @GET("/rolltech/api/bowler/GetBowlerUserStats/{id}")
    void getBowlerStats(@Path("id") Integer userId, Callback<UserStats[]> callback);

    /**
     * searchByName and searchByKeyword send the same GET with the same type and name query keys,
     * so any difference in results comes only from the values passed in.
     */
    @GET("/rolltech/api/search")
    void searchByName(@Query("type") String type, @Query("name") String name, Callback<Bowler[]> callback);

    @GET("/rolltech/api/search")
    void searchByKeyword(@Query("type") String type, @Query("name") String name, Callback<Bowler[]> callback);

    @GET("/rolltech/api/bowler/getleagues/{id}")
    void getLeagues(@Path("id") Integer userId, Callback<Bowler[]> callback);

    /**
     * The bowler goes in the path but the league goes in a leagueID query key; a null leagueId
     * drops that parameter from the URL.
     */
    @GET("/rolltech/api/bowler/GetLeagueStatsByLeague/{userId}")
    void getLeagueStats(@Path("userId") Integer userId, @Query("leagueID") Integer leagueId, Callback<LeagueStats> callback);

    /**
     * Package is fully qualified here so it cannot be confused with java.lang.Package, which every
     * file sees without an import.
     */
    @GET("/api/v2/bowlers/{id}/Packages/Active")
    void getPackageForBowler(@Path("id") Integer userId, Callback<com.privotra.app.core.models.Package> callback);

    @GET("/rolltech/api/League/GetLeagues")
    void getLeague(@Query("id") Integer leagueId, Callback<League> callback);

    @GET("/rolltech/api/bowler/getgames/{id}")
    void getGamesForBowler(@Path("id") Integer userId, Callback<BowlerGame[]> callback);

    /**
     * binValue is a String query value, sent exactly as the caller formats it and URL-encoded by
     * Retrofit.
     */
    @GET("/rolltech/api/stats/{id}/GetStatsOfThrow")
    void getStatsForThrow(@Path("id") Integer throwType, @Query("binaryValue") String binValue, Callback<ThrowStats[]> callback);

    /**
     * purchasePackageForBowler and updatePackageForBowler POST to the same /packages path; only
     * the body and response model types tell the two operations apart.
     */
    @POST("/api/v2/bowlers/{id}/packages")
    void purchasePackageForBowler(@Path("id") Integer userId, @Body com.privotra.app.core.models.Package.PackagePurchaseRequest requestModel, Callback<com.privotra.app.core.models.Package.PackagePurchaseResponse> callback);

    @GET("/api/v2/bowlers/active")
    void getActiveBowlers(@Query("skip") Integer skip, @Query("take") Integer take, Callback<Bowler[]> callback);

    @POST("/api/v2/bowlers/{id}/packages")
    void updatePackageForBowler(@Path("id") Integer userId, @Body com.privotra.app.core.models.Package.PackageUpdateRequest requestModel, Callback<com.privotra.app.core.models.Package.PackageUpdateResponse> callback);

    /**
     * The completed-only filter and the limit of 30 are fixed in the annotation's query string, so
     * callers cannot page or resize this list.
     */
    @GET("/api/v2/bowlers/{id}/GameStats?onlyCompleted=true&take=30")
    void getRecentGamesStats(@Path("id") Integer userId, Callback<GameStats[]> callback);

    /**
     * activeOnly is a Boolean query flag; passing null leaves it out of the URL entirely.
     */
    @GET("/api/v2/bowlingalleys/{id}/redemptions/available")
    void getActiveOffers(@Path("id") Integer centerId, @Query("skip") Integer skip, @Query("take") Integer take,
                         @Query("activeOnly") Boolean isActiveOnly, Callback<CenterRedemptionOffer[]> callback);

    /**
     * The reply is a single UserVoucher, the same model that getBowlerVouchers lists and
     * getRedemption returns.
     */
    @POST("/api/v2/bowlers/{userId}/vouchers")
    void redeemCenterOffer(@Path("userId") Integer userId, @Body CenterRedemptionOffer.RedeemCenterOfferRequest requestModel,
                           Callback<UserVoucher> callback);

    @GET("/api/v2/bowlers/{userId}/vouchers")
    void getBowlerVouchers(@Path("userId") Integer userId, Callback<UserVoucher[]> callback);

    /**
     * redemptionCode is URL-encoded into one path segment, so a code containing spaces or slashes
     * does not split the path.
     */
    @GET("/api/v2/bowlers/{userId}/vouchers/{redemptionCode}")
    void getRedemption(@Path("userId") Integer userId, @Path("redemptionCode") String redemptionCode,
                       Callback<UserVoucher> callback);

    /**
     * The Redeemed sub-path is fixed, so the voucher being marked travels only in the
     * RedeemRequest body.
     */
    @POST("/api/v2/bowlers/{userId}/vouchers/Redeemed")
    void redeemBowlerVoucher(@Path("userId") Integer userId, @Body UserVoucher.RedeemRequest requestModel,
                             Callback<UserVoucher> callback);

    /**
     * Sorting by AverageScore descending and userid=null are written into the path's query string;
     * only bowlingalleyid is appended from the argument.
     */
    @GET("/rolltech/api/leaderboard?action=getaveragescoreleadersqueryable&&$orderby=AverageScore%20desc&userid=null")
    void getCenterLeaders(@Query("bowlingalleyid") Integer bowlingAllayId, Callback<Bowler[]> callback);

    /**
     * Same leaderboard action, with bowlingalleyid fixed to null in the string, so the method
     * needs no argument.
     */
    @GET("/rolltech/api/leaderboard?action=getaveragescoreleadersqueryable&bowlingalleyid=null&$orderby=AverageScore%20desc&userid=null")
    void getGlobalLeaders(Callback<Bowler[]> callback);

    @GET("/rolltech/api/bowler/getChallengeResults/{id}")
    void getChallengeResults(@Path("id") Integer userId, Callback<ChallengeResult[]> callback);

    // preferences
    @GET("/api/v2/bowlers/{userId}/preferences")
    void getPreferences(@Path("userId") Integer userId, Callback<Preference[]> callback);

    /**
     * Replaces the whole preference array in one PUT, while putPreference below writes a single
     * named entry; both answer with PreferenceResponse.
     */
    @PUT("/api/v2/bowlers/{userId}/preferences")
    void putPreferences(@Path("userId") Integer userId, @Body Preference[] requestModel,
                        Callback<Preference.PreferenceResponse> callback);

    /**
     * pref is the preference key in the path; getting, putting and deleting one entry share this
     * path and differ only by HTTP method.
     */
    @GET("/api/v2/bowlers/{userId}/preferences/{pref}")
    void getPreference(@Path("userId") Integer userId, @Path("pref") String pref,
                       Callback<PreferenceItem> callback);

    @PUT("/api/v2/bowlers/{userId}/preferences/{pref}")
    void putPreference(@Path("userId") Integer userId, @Path("pref") String pref, @Body PreferenceItem requestModel,
                       Callback<Preference.PreferenceResponse> callback);

    @DELETE("/api/v2/bowlers/{userId}/preferences/{pref}")
    void deletePreference(@Path("userId") Integer userId, @Path("pref") String pref,
                          Callback<Preference.PreferenceResponse> callback);

    // Challenges
    @GET("/rolltech/api/bowler/GetListOfUsersToChallenge/{id}?onlyfollowers=true")
    void getFollowersToChallenge(@Path("id") Integer userId, @Query("skip") Integer skip, @Query("take") Integer take, Callback<Bowler[]> callback);

    /**
     * Same route as getFollowersToChallenge but with onlyfollowers=false and no skip or take, so
     * the client cannot page this list.
     */
    @GET("/rolltech/api/bowler/GetListOfUsersToChallenge/{id}?onlyfollowers=false")
    void getBowlersToChallenge(@Path("id") Integer userId, Callback<Bowler[]> callback);

    /**
     * Rejecting is a DELETE keyed by the user in the path and by the challenge in a challengeId
     * query value.
     */
    @DELETE("/rolltech/api/Bowler/RejectChallenge/{id}")
    void rejectChallenge(@Path("id") Integer userId, @Query("challengeId") Integer challengeId, Callback<Api.GenericResponse> callback);

    @GET("/api/v2/bowlers/{id}/Challenges/Incoming")
    void getIncomingChallenges(@Path("id") Integer userId, Callback<Challenge[]> callback);

    /**
     * Pages through candidates with skip and take; the random variant below returns a single
     * Bowler from the same resource.
     */
    @GET("/api/v2/bowlers/{id}/PossibleChallengers")
    void getPossibleChallengers(@Path("id") Integer userId, @Query("skip") Integer skip, @Query("take") Integer take, Callback<Bowler[]> callback);

    @GET("/api/v2/bowlers/{id}/PossibleChallengers/random")
    void getRandomChallenger(@Path("id") Integer userId, Callback<Bowler> callback);

    @GET("/api/v2/bowlers/{id}/CanRegisterAutomatedGame")
    void canRegisterAutoGame(@Path("id") Integer userId, Callback<AutoGameResponse> callback);
}
