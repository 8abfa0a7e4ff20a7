/*
 * Calls the bowler endpoints of the main API through Retrofit. The constructor asks
 * RolltechModule's object graph to inject the shared RestAdapter, so that graph must be ready
 * before any instance is built. Every method then creates a BowlerInterface proxy from that
 * adapter and forwards its arguments and callback unchanged. Results and failures are delivered
 * asynchronously through the Callback, and no method returns a value or checks its arguments.
 */
package com.privotra.app.core.services;

import com.privotra.app.RolltechModule;
import com.privotra.app.constants.Api;
import com.privotra.app.core.interfaces.BowlerInterface;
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

import javax.inject.Inject;

import retrofit.RestAdapter;
import retrofit.mime.TypedFile;

/**
 * Holds no state besides the injected adapter, so one instance can serve any number of calls.
 */
public class BowlerServices {
	/**
	 * Assigned during construction by the object graph; every method reads it, so it must be
	 * non-null before the first call.
	 */
	@Inject
	RestAdapter restAdapter;
	
	/**
	 * Injection happens here rather than through a caller, so a plain new BowlerServices() is
	 * ready to use once the graph exists.
	 */
	public BowlerServices() {
		RolltechModule.getObjectGraph().inject(this);
	}
	
	/**
	 * Variant of getBowler whose callback receives a List<Bowler> instead of a single Bowler.
	 */
	public void getBowlerV1(Integer bowlerId, Callback<List<Bowler>> callback) {
		// A new proxy is created on each call instead of being cached, and every method below
		// repeats this pattern.
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.getBowlerV1(bowlerId, callback);
	}
	
	public void getBowler(Integer bowlerId, Callback<Bowler> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.getBowler(bowlerId, callback);
	}
	
	/**
	 * Package is written fully qualified because the simple name would resolve to
	 * java.lang.Package, which every Java file imports implicitly.
	 */
	public void getPackageForBowler(Integer bowlerId, Callback<com.privotra.app.core.models.Package> callback ) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.getPackageForBowler(bowlerId, callback);
	}
	
	/**
	 * The request object is forwarded as-is, and nothing here inspects it.
	 */
	public void purchasePackageForBowler(Integer bowlerId,
			com.privotra.app.core.models.Package.PackagePurchaseRequest request,
			Callback<com.privotra.app.core.models.Package.PackagePurchaseResponse> callback ){
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.purchasePackageForBowler(bowlerId, request, callback);

	}
	/**
	 * Has the same shape as purchasePackageForBowler, with the update request and response types.
	 */
	public void updatePackageForBowler(Integer bowlerId,
			com.privotra.app.core.models.Package.PackageUpdateRequest request,
			Callback<com.privotra.app.core.models.Package.PackageUpdateResponse> callback ){
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.updatePackageForBowler(bowlerId, request, callback);
	}
	
	public void getGamesForBowler(Integer bowlerId, Callback<BowlerGame[]> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.getGamesForBowler(bowlerId, callback);
	}
	
	/**
	 * Stats for one bowler arrive as a UserStats array.
	 */
	public void getBowlerStats(Integer bowlerId, Callback<UserStats[]> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.getBowlerStats(bowlerId, callback);
	}

	/**
	 * pinResult is passed through as a raw string, so its format is whatever BowlerInterface
	 * expects; nothing here checks it.
	 */
	public void getStatsForThrow(Integer bowlerId, String pinResult, Callback<ThrowStats[]> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.getStatsForThrow(bowlerId, pinResult, callback);
	}
	
	/**
	 * Returns Challenge[]; getChallengeResults takes the same bowler id but yields a
	 * ChallengeResult[] type.
	 */
	public void getIncomingChallenges(Integer bowlerId, Callback<Challenge[]> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.getIncomingChallenges(bowlerId, callback);
	}
	
	public void getChallengeResults(Integer bowlerId, Callback<ChallengeResult[]> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.getChallengeResults(bowlerId, callback);
	}
	
	/**
	 * Although named for leagues, the callback type is Bowler[], unlike getLeague, which yields a
	 * League.
	 */
	public void getLeagues(Integer bowlerId, Callback<Bowler[]> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.getLeagues(bowlerId, callback);
	}
	
	public void getLeague(Integer leagueId, Callback<League> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.getLeague(leagueId, callback);
	}
	
	/**
	 * Takes both ids and passes them in the order bowlerId, then leagueId.
	 */
	public void getLeagueStats(Integer bowlerId, Integer leagueId, Callback<LeagueStats> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.getLeagueStats(bowlerId, leagueId, callback);
	}
	
	public void getRecentGamesStats(Integer bowlerId, Callback<GameStats[]> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.getRecentGamesStats(bowlerId, callback);
	}
	
	public void getBowlersToChallenge(Integer bowlerId, Callback<Bowler[]> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.getBowlersToChallenge(bowlerId, callback);
	}
	
	/**
	 * skip and nbrToTake are forwarded unchanged, with no bounds or null checks here, so paging
	 * limits rest with the caller.
	 */
	public void getFollowersToChallenge(Integer bowlerId, Integer skip, Integer nbrToTake, Callback<Bowler[]> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.getFollowersToChallenge(bowlerId, skip, nbrToTake, callback);
	}
	
	public void getPossibleChallengers(Integer bowlerId, Integer skip, Integer nbrToTake, Callback<Bowler[]> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.getPossibleChallengers(bowlerId, skip, nbrToTake, callback);
	}
	
	/**
	 * Uses the same paging pair as getFollowersToChallenge, but takes no bowler id.
	 */
	public void getActiveBowlers(Integer skip, Integer nbrToTake, Callback<Bowler[]> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.getActiveBowlers(skip, nbrToTake, callback);
	}
	
	/**
	 * The AutoGameResponse reaches the caller only through the callback; this method gives no
	 * synchronous answer.
	 */
	public void canRegisterAutoGame(Integer bowlerId, Callback<AutoGameResponse> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.canRegisterAutoGame(bowlerId, callback);
	}
	
	/**
	 * Takes no id; getCenterLeaders yields the same Bowler[] type for a given centerId.
	 */
	public void getGlobalLeaders(Callback<Bowler[]> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.getGlobalLeaders(callback);
	} 
	
	public void getCenterLeaders(Integer centerId, Callback<Bowler[]> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.getCenterLeaders(centerId, callback);
	}
	
	/**
	 * Wraps the new email in Bowler.ChangeEmailRequest, and the reply is a generic
	 * Api.GenericResponse rather than an updated Bowler.
	 */
	public void changeEmail(Integer bowlerId, Bowler.ChangeEmailRequest changeEmailRequest,
			Callback<Api.GenericResponse> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.changeEmail(bowlerId, changeEmailRequest, callback);
	} 
	
	/**
	 * Follows the same pattern as changeEmail, with its own request type.
	 */
	public void changePassword(Integer bowlerId, Bowler.ChangePasswordRequest changePasswordRequest,
			Callback<Api.GenericResponse> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.changePassword(bowlerId, changePasswordRequest, callback);
	}
	
	public void searchBowlersByName(String name, Callback<Bowler[]> cb) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		// The bowler search type is always the first argument; callers supply only the name.
		bowlerInterface.searchByName(Api.SearchType.BOWLER, name, cb);
	}
	
	/**
	 * Identifies the challenge by both the bowler id and the challenge id.
	 */
	public void rejectChallenge(Integer bowlerId, Integer challengeId,
			Callback<Api.GenericResponse> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.rejectChallenge(bowlerId, challengeId, callback);
		
	} 
	
	/**
	 * getFollowers and getFollowing share the signature and paging pair but call different
	 * interface methods.
	 */
	public void getFollowers(Integer bowlerId, Integer skip, Integer nbrToTake, Callback<Bowler[]> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.getFollowers(bowlerId, skip, nbrToTake, callback);
	}
	
	/**
	 * Mirrors getFollowingDetail, addressing one follower by followerId under bowlerId.
	 */
	public void getFollowerDetail(Integer bowlerId, Integer followerId,
			Callback<Bowler> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.getFollowerDetail(bowlerId, followerId, callback);
	}
	
	/**
	 * Fetches only a count, as Api.CountResponse, without the list that getFollowers returns.
	 */
	public void getFollowerCount(Integer bowlerId, Callback<Api.CountResponse> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.getFollowerCount(bowlerId, callback);
	}
	
	public void getFollowing(Integer bowlerId, Integer skip, Integer nbrToTake, Callback<Bowler[]> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.getFollowing(bowlerId, skip, nbrToTake, callback);
	}
	
	public void getFollowingDetail(Integer bowlerId, Integer followingId,
			Callback<Bowler> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.getFollowingDetail(bowlerId, followingId, callback);
	}
	
	public void getFollowingCount(Integer bowlerId, Callback<Api.CountResponse> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.getFollowingCount(bowlerId, callback);
	}
	
	/**
	 * Following takes a request body, while unfollowBowler takes only a followId, so the two calls
	 * are not symmetric.
	 */
	public void followBowler(Integer bowlerId, Bowler.FollowRequest request,
			Callback<Api.GenericResponse> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.followBowler(bowlerId, request, callback);
	}
	
	public void unfollowBowler(Integer bowlerId, Integer followId,
			Callback<Api.GenericResponse> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.unfollowBowler(bowlerId, followId, callback);
	}
	
	/**
	 * Adds a fixed true as the fourth argument after the paging values, and callers cannot change
	 * it.
	 */
	public void getActiveOffers(Integer centerId, Integer skip, Integer nbrToTake,
			Callback<CenterRedemptionOffer[]> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.getActiveOffers(centerId, skip, nbrToTake, true, callback);
	}
	
	/**
	 * Redeeming an offer yields a UserVoucher through the callback.
	 */
	public void redeemCenterOffer(Integer bowlerId, CenterRedemptionOffer.RedeemCenterOfferRequest request,
			Callback<UserVoucher> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.redeemCenterOffer(bowlerId, request, callback);
	}
	
	/**
	 * Takes userId rather than bowlerId, and yields the same UserVoucher type as
	 * redeemCenterOffer.
	 */
	public void redeemBowlerVoucher(Integer userId, UserVoucher.RedeemRequest request,
			Callback<UserVoucher> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.redeemBowlerVoucher(userId, request, callback);
	}
	
	public void getBowlerVouchers(Integer bowlerId, Callback<UserVoucher[]> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.getBowlerVouchers(bowlerId, callback);
	}
	
	/**
	 * The public name differs from the interface method updateProfilePicture; the TypedFile is
	 * passed through for upload unchanged.
	 */
	public void updateProfilePhoto(Integer userId, TypedFile image, Callback<Api.GenericResponse> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.updateProfilePicture(userId, image, callback);
	}
	
	public void getPreferences(Integer userId, Callback<Preference[]> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.getPreferences(userId, callback);
	}
	
	/**
	 * preferenceKey selects one preference, whereas getPreferences returns all of them for the
	 * user.
	 */
	public void getPreference(Integer userId, String preferenceKey, Callback<PreferenceItem> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.getPreference(userId, preferenceKey, callback);
	}
	
	public void deletePreference(Integer userId, String preferenceKey, Callback<Preference.PreferenceResponse> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.deletePreference(userId, preferenceKey, callback);
	}
	
	/**
	 * Writes a single keyed value, whereas putPreferences below sends a whole array.
	 */
	public void putPreference(Integer userId, String preferenceKey, PreferenceItem preferenceValue, Callback<Preference.PreferenceResponse> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.putPreference(userId, preferenceKey, preferenceValue, callback);
	}
	
	/**
	 * Sends the whole Preference array in a single call rather than one request per key.
	 */
	public void putPreferences(Integer userId, Preference[] preferences, Callback<Preference.PreferenceResponse> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.putPreferences(userId, preferences, callback);
	}
	/**
	 * redemptionCode is forwarded as a string with no format check.
	 */
	public void getRedemption(Integer userId, String redemptionCode, Callback<UserVoucher> callback) {
		BowlerInterface bowlerInterface = restAdapter.create(BowlerInterface.class);
		bowlerInterface.getRedemption(userId, redemptionCode, callback);
	}
}
