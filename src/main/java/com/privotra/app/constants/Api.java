/*
 * Holds the server hosts, endpoint path templates, header names and query fragments, and the
 * runtime switch that picks which host set the app talks to. setEnvironment maps a chosen label to
 * one of three fixed host sets, or to a custom http host, and stores the result in a preferences
 * file named after TAG. getCurrentEnvironment and the four host getters read those values back,
 * and fall back to the production hosts when nothing has been stored. Most path constants carry
 * brace placeholders whose names match the keys in Fields, and a few carry String.format
 * specifiers instead. The image helpers join a path to whichever media host is current.
 */
package com.privotra.app.constants;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.privotra.app.RolltechApplication;

public final class Api {

    /**
     * Resolves to "Api", which is also the name of the preferences file opened by getPrefs.
     * Renaming the class would therefore switch to a different, empty file and reset the stored
     * environment.
     */
    public final static String TAG = Api.class.getSimpleName();

    /**
     * Each host comes in test, staging and production form. setEnvironment copies one row of four
     * (API, media, site, AB) into preferences, so adding a host type means adding a Config key, a
     * case branch in setEnvironment and a getter.
     */
    public final static String BASE_URL_TEST = "https://api-test.lanescore.example";
    public final static String BASE_URL_STAGING = "https://api-staging.lanescore.example";
    public final static String BASE_URL_PROD = "https://api.lanescore.example";

    public final static String MEDIA_URL_TEST = "https://images-test.lanescore.example";
    public final static String MEDIA_URL_STAGING = "https://images-staging.lanescore.example";
    public final static String MEDIA_URL_PROD = "https://images.lanescore.example";

    public final static String SITE_URL_TEST = "https://test.lanescore.example";
    public final static String SITE_URL_STAGING = "https://staging.lanescore.example";
    public final static String SITE_URL_PROD = "https://www.lanescore.example";

    public final static String AB_URL_TEST = "https://ab-web-test.lanescore.example";
    public final static String AB_URL_STAGING = "https://ab-web-staging.lanescore.example";
    public final static String AB_URL_PROD = "https://ab.lanescore.example";

    /**
     * Prefixes for the two API generations. API_V1 holds the same text that several later paths
     * spell out literally as /rolltech/api, while other paths carry no prefix at all.
     */
    public final static String API_V1 = "/rolltech/api";
    public final static String API_V2 = "/api/v2";

    /**
     * These relay hosts use explicit ports and appear in no branch of setEnvironment, so they stay
     * the same in every environment.
     */
    public final static String SLACK_BASE_URL = "https://relay2.lanescore.example:8082";
    public final static String SLACK_ERROR_URL = "https://relay2.lanescore.example:8089";
    public final static String SLACK_ANDROID_RELAY = "/incoming-webhook";

    public final static String API_APP_ID = "YOUR_API_APP_ID";
    /**
     * Computed once, during class initialization, from the platform's per-device ANDROID_ID. The
     * application context must already be available the first time any member of Api is touched.
     * An exception thrown here surfaces as ExceptionInInitializerError, and Api stays unusable
     * after that.
     */
    public final static String API_DEVICE_ID = Settings.Secure.getString(RolltechApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);

    private Api() {}

    /**
     * Reads the media host on every call, so the URL follows the current environment. With no
     * environment stored, bowlerId 42 yields MEDIA_URL_PROD followed by
     * /profilePictures/bowlers/42.
     */
    public static String getImageUrl(int bowlerId) {
        return String.format("%s/profilePictures/bowlers/%d", getEnvironmentMediaUrl(), bowlerId);
    }

    /**
     * Built the same way as getImageUrl, but under the centers folder and keyed by center id.
     */
    public static String getCenterLogoUrl(int centerId) {
        return String.format("%s/profilePictures/centers/%d", getEnvironmentMediaUrl(), centerId);
    }

    public static final String HEADER_APP_ID_KEY = "Application-Code";
    public static final String HEADER_DEVICE_ID_KEY = "Device-Id";
    public static final String HEADER_AUTH_TOKEN_KEY = "Authorization-Token";
    public static final String CONTENT_TYPE_KEY = "Content-Type";
    public static final String CONTENT_TYPE_DEFAULT = "application/json";


    /**
     * Path templates hold no host. Names in braces such as {id}, {gameId} or {registrationId} are
     * left unfilled here and line up with the parameter keys in Fields.
     */
    public static final String GET_LANE_AD = "/v3/ads/background/lane";
    public static final String CREATE_USER = API_V2 + "/bowlers";
    public static final String CREATE_USER_OAUTH = "/bowler/OpenIdSignup";

    public static final String RESET_PASSWORD = API_V2 + "/bowlers/ForgottenPassword";
    public static final String GET_BOWLER_V1 = API_V1 + "/bowler/Get/{id}";
    public static final String GET_BOWLER = API_V2 + "/bowlers/{id}";
    public static final String CHANGE_PASSWORD = API_V2 + "/bowlers/{id}/password";
    public static final String CHANGE_EMAIL = API_V1 + "/bowler/Put/{id}";
    public static final String PUT_PROFILE_PICTURE = API_V1 + "/bowler/{id}/profilepicture";

    public static final String GET_INCOMING_CHALLENGES = API_V2 + "/bowlers/{id}/Challenges/Incoming";
    public static final String GET_PENDING_CHALLENGES = "/bowler/getincomingchallenges/{id}";
    public static final String DELETE_REJECT_CHALLENGES = API_V1 + "/Bowler/RejectChallenge/{id}";
    public static final String DELETE_REJECT_CHALLENGES_V1 = API_V1 + "/Bowler/RejectChallenge/{id}";
    public static final String POST_SCORES = "/enter/{contestId}";
    public static final String GET_BOWLER_CONTESTS = "/myContests";
    public static final String GET_BOWLER_CENTER_CONTESTS = "/myContests/available/{centerId}";
    public static final String GET_CHALLENGE_RESULTS_V1 = API_V1 + "/bowler/getChallengeResults/{id}";

    public static final String GET_NEARBY_CENTERS = API_V2 + "/BowlingAlleys";
    /**
     * Carries a complete query in which %20 is the URL-encoded space in the sort clause, and both
     * the alley and user filters are fixed to null.
     */
    public static final String GET_GLOBAL_LEADERS = "/rolltech/api/leaderboard?action=getaveragescoreleadersqueryable&bowlingalleyid=null&$orderby=AverageScore%20desc&userid=null";
    public static final String GET_LEADERS = "/leaderboard/?action=getleadersqueryable";
    public static final String GET_LEADERS_BY_LOCATION = "/leaderboard/{id}?action=GetLeadersbyalley";
    public static final String GET_LEADERS_BY_AVERAGE = "/leaderboard?action=getleadersbyavg";
    /**
     * Uses the same sort as GET_GLOBAL_LEADERS but has no bowlingalleyid parameter of its own.
     */
    public final static String GET_CENTER_LEADERS = "/rolltech/api/leaderboard?action=getaveragescoreleadersqueryable&&$orderby=AverageScore%20desc&userid=null";
    public final static String GET_NEARBY_ROLLTECH_CENTERS = API_V2 + "/BowlingAlleys/RolltechEnabled";

    public static final String GET_AVAILABLE_EVENTS_FOR_CENTER = "/rolltech/api/bowlingalley/{id}/events";
    public static final String GET_LEAGUES_FOR_ALLEY = "/rolltech/api/bowlingalley/{id}/getleagues";
    public final static String GET_LEAGUES_STATS_FOR_BOWLER = "/rolltech/api/bowler/GetLeagueStatsByLeague/{userId}";

    /**
     * Unlike most templates, the placeholders here sit in the query string rather than in the
     * path.
     */
    public static final String GET_CHALLENGE_RESULTS_FOR_GAME = "/bowler/getChallengeResults?id={id}&gameId={gameId}";
    public static final String GET_EVENT_CENTERS = "/rolltech/api/events/{id}/centers";
    public static final String GET_EVENT_STANDINGS = "/rolltech/api/events/{id}/standings";
    public static final String GET_FOLLOWING_COUNT = API_V2 + "/bowlers/{id}/following/Count";
    public static final String GET_FOLLOWING_DETAIL = API_V2 + "/bowlers/{id}/following/{followingId}";
    public static final String POST_FOLLOW_BOWLER = API_V2 + "/bowlers/{id}/following";
    public static final String DELETE_UNFOLLOW_BOWLER = API_V2 + "/bowlers/{id}/following/{followingId}";
    public static final String POST_FOLLOW_BOWLER_V1 = API_V1 + "/followbowler";
    public static final String GET_FOLLOWERS_V1 = API_V1 + "/bowler/GetFollowers/{id}";
    /**
     * Differs from GET_USERS_TO_CHALLENGE_V1 only in the onlyfollowers flag, which is true here
     * and false there.
     */
    public static final String GET_FOLLOWERS_TO_CHALLENGE_V1 = API_V1 + "/bowler/GetListOfUsersToChallenge/{id}?onlyfollowers=true";
    public static final String GET_FOLLOWERS = API_V2 + "/bowlers/{id}/followers";
    public static final String GET_FOLLOWER_COUNT = API_V2 + "/bowlers/{id}/followers/Count";
    public static final String GET_FOLLOWER_DETAIL = API_V2 + "/bowlers/{id}/followers/{followerId}";
    public static final String GET_FOLLOWING = API_V2 + "/bowlers/{id}/following";
    public static final String GET_FOLLOWING_V1 = API_V1 + "/bowler/GetFollowing/{id}";
    public static final String GET_POSSIBLE_CHALLENGERS = API_V2 + "/bowlers/{id}/PossibleChallengers";
    public static final String GET_RANDOM_CHALLENGER = API_V2 + "/bowlers/{id}/PossibleChallengers/random";
    public static final String GET_RANDOM_CHALLENGER_V1 = API_V1 + "/bowler/GetRandomChallengerForBowler/{id}";
    public static final String GET_USERS_TO_CHALLENGE_V1 = API_V1 + "/bowler/GetListOfUsersToChallenge/{id}?onlyfollowers=false";
    /**
     * Meant for String.format: each %% becomes a single %, which gives the URL-encoded space %20
     * in the order clause. {id} is not a format specifier, so it passes through untouched.
     */
    public static final String GET_ALL_GAME_STATS_USER = "/bowler/GetBowlerGamesStats/?id={id}&$orderby=GameDate%%20desc";
    /**
     * After String.format with a game id of 42, the filter reads gameid%20eq%2042. The doubled
     * percent signs keep %20 from being read as a format specifier.
     */
    public static final String GET_GAME_STATS_USER = "/bowler/GetBowlerGamesStats/?id={id}&$filter=gameid%%20eq%%20%d";
    public static final String GET_GAME_STATS_FOR_USER = "/bowlergames/{id}/getbowlergame?position={position}";
    public static final String GET_GAME_FOR_POSITION = "/rolltech/api/bowlergames/{gameId}/getbowlergame";
    public static final String GET_GAMES = API_V1 + "/bowler/getgames/{id}";

    public static final String GET_PACKAGE_FOR_USER = API_V2 + "/bowlers/{id}/Packages/Active";
    public static final String GET_PACKAGES = "/Packages";
    public static final String GET_PACKAGE = "/Packages/{id}";
    public static final String SET_PROMO_CODE = API_V2 + "/bowlers/{id}/packages";
    public static final String SET_PACKAGE = "/bowler/SetPackage?id={id}";
    public static final String BUY_PACKAGE = API_V2 + "/bowlers/{id}/packages";

    /**
     * Series paths nest registrationId under the bowler and gameId under the registration, so any
     * call on a single game needs all three ids.
     */
    public static final String GET_SERIES = API_V2 + "/bowlers/{userId}/series";
    public static final String CREATE_GAME = API_V2 + "/bowlers/{id}/series";
    public static final String GET_GAME_FOR_USER = API_V2 + "/bowlers/{id}/series/{registrationId}/games/{gameId}";
    public static final String DELETE_SERIES_GAME = API_V2 + "/bowlers/{id}/series/{registrationId}/games/{gameId}";
    public static final String ADD_GAME_TO_SERIES = API_V2 + "/bowlers/{id}/series/{registrationId}";
    public static final String COMPLETE_GAME = API_V2 + "/bowlers/{id}/series/{registrationId}/games/Completed";
    public static final String GET_SERIES_GAMES = API_V2 + "/bowlers/{id}/series/{registrationId}/games";
    public static final String COMPLETE_SERIES = API_V2 + "/bowlers/{id}/series/Completed";
    /**
     * GET_LANE needs both a center id and a lane number, and the lane number is keyed by
     * Fields.LANE_NUMBER.
     */
    public static final String GET_LANE = API_V2 + "/BowlingAlleys/{id}/Lanes/{laneNumber}";
    public static final String GET_ACTIVE_LANES = API_V2 + "/BowlingAlleys/{id}/Lanes/Active";

    public static final String GET_BOWLERS_FOLLOWED_BY_USER = "/bowler/getfollowing/{id}";
    public static final String GET_ACTIVE_POSITIONS = "/rolltech/api/watchgame/{id}/GetPositions";
    public static final String GET_ACTIVE_BOWLERS = API_V2 + "/bowlers/active";
    public static final String GET_ACHIEVEMENTS = "/bowler/{id}/GetEarnedAchievements";
    public static final String GET_UPCOMING_EVENTS = "/rolltech/api/events/upcoming";
    public static final String GET_CENTER = "/rolltech/api/bowlingalley/{id}";
    public static final String GET_CENTER_ALLOWED = "/v3/center/{centerId}/allowed";
    public static final String GET_ACTIVE_CENTERS = "/rolltech/api/ActiveCenters";
    public static final String GET_SEARCH = "/rolltech/api/search";
    public static final String SEARCH_CENTERS_BY_NAME = API_V2 + "/BowlingAlleys";
    public static final String GET_LEADERS_BY_POINTS = "/leaderboard?action=getleadersbypoints";
    public static final String GET_CENTER_REDEMPTION_OFFERS = API_V2 +  "/bowlingalleys/{id}/redemptions/available";
    public static final String GET_BOWLER_AVAILABLE_VOUCHERS = API_V2 +  "/bowlers/{userId}/vouchers/Available";
    public static final String GET_BOWLER_USED_VOUCHERS = API_V2 + "/bowlers/{userId}/vouchers/Redeemed";

    public static final String GET_LEAGUES_FOR_CENTER = API_V2 +  "/bowlingalleys/{id}/Leagues";
    public static final String GET_LEAGUES_FOR_CENTER_ACTIVE = API_V2 +  "/bowlingalleys/{id}/Leagues/Active";
    public static final String GET_LEAGUE_FOR_CENTER = API_V2 +  "/bowlingalleys/{id}/Leagues/{leagueId}";
    public static final String GET_LEAGUES_FOR_CENTER_INACTIVE = API_V2 +  "/bowlingalleys/{id}/Leagues/Inactive";
    public static final String GET_LEAGUES_FOR_BOWLER = API_V2 +  "/bowlers/{userId}/Leagues";
    public static final String GET_LEAGUES_FOR_BOWLER_V1 = API_V1 + "/bowler/getleagues/{id}";
    public static final String GET_LEAGUE = API_V1 + "/League/GetLeagues";

    /**
     * The singular form adds one more {pref} segment, which is keyed by Fields.PREFERENCE.
     */
    public static final String GET_BOWLER_PREFERENCES = API_V2 + "/bowlers/{userId}/preferences";
    public static final String GET_BOWLER_PREFERENCE = API_V2 + "/bowlers/{userId}/preferences/{pref}";
    public static final String PUT_BOWLER_PREFERENCES = API_V2 + "/bowlers/{userId}/preferences";
    public static final String PUT_BOWLER_PREFERENCE = API_V2 + "/bowlers/{userId}/preferences/{pref}";

    public static final String GET_BOWLER_VOUCHER = API_V2 + "/bowlers/{userId}/vouchers/{redemptionCode}";
    public static final String GET_BOWLER_VOUCHERS = API_V2 + "/bowlers/{userId}/vouchers";
    public static final String POST_REDEEM_CENTER_OFFER = API_V2 + "/bowlers/{userId}/vouchers";
    public static final String POST_REDEEM_BOWLER_VOUCHER = API_V2 + "/bowlers/{userId}/vouchers/Redeemed";
    public static final String POST_BALL_THROW = API_V1 + "/manualnotifications";
    public static final String POST_GAME_PHOTO = API_V2 + "/bowlers/{id}/series/{registrationId}/games/{gameId}/photos";

    public static final String SESSION_AUTH = "/rolltech/api/session";
    public static final String LOGIN = "/login";
    public static final String LOGINOAUTH = "/login";
    public static final String TOKEN_LOGIN = "/tokenlogin";

    public static final String DELETE_AB_GAME = "/v3/game/{gameId}/delete";
    public static final String GET_AB_GAME_CONTESTS = "/v3/game/{gameId}/contests";
    public static final String POST_AB_GAME = "/v3/game/add";
    public static final String POST_AB_GAME_SCORE = "/v3/game/submit";
    public static final String GET_ACTION_BOWLER = "/v3/bowler/{id}/actionbowler";

    /**
     * %s is filled by String.format, and {id} survives formatting. The all-time variant appends
     * /detailed-stats to the same segment.
     */
    public static final String GET_GRAPH_RECENT = "/bowler/{id}/%s";
    public static final String GET_GRAPH_ALLTIME = "/bowler/{id}/%s/detailed-stats";

    /**
     * The two paths differ only in the value flag, so a caller picks the constant that matches the
     * state it wants rather than passing a boolean.
     */
    public static final String SET_CHALLENGES_ON = "/bowler/AllowChallenges?id={id}&value=true";
    public static final String SET_CHALLENGES_OFF = "/bowler/AllowChallenges?id={id}&value=false";

    public static final String CANCEL_GAME = "/userregistration/{id}/CancelUserRegistration?gameId={gameId}";

    public static final String GET_STATS_FOR_THROW = "/rolltech/api/stats/{id}/GetStatsOfThrow";
    public static final String GET_GAME_STATS = "/rolltech/api/bowler/GetBowlerUserStats/{id}";
    public static final String CAN_REGISTER_AUTO_GAME = API_V2 + "/bowlers/{id}/CanRegisterAutomatedGame";


    /**
     * The path itself fixes onlyCompleted=true and take=30.
     */
    public static final String GET_RECENT_GAMES_FOR_USER = API_V2 + "/bowlers/{id}/GameStats?onlyCompleted=true&take=30";
    public static final String GET_ROLLTECH_CENTERS = API_V2 + "/BowlingAlleys/RolltechEnabled";

    //Query params for getting sorted results
    public static final String BY_POINTS = "&$orderby=TotalPoints%20desc";
    public static final String BY_AVERAGE = "&$orderby=AverageScore%20desc";

    //additional fields for filtering
    public static final String FOR_USER = "&bowlingalleyid=null&userid=%d";
    /**
     * String.format fills the %d slots in order. FOR_USER takes only a user id. FOR_BOTH takes the
     * center id and then the user id, so String.format(FOR_BOTH, 7, 12) gives
     * &bowlingalleyid=7&userid=12.
     */
    public static final String FOR_CENTER = "&bowlingalleyid=%d&userid=null";
    public static final String FOR_BOTH = "&bowlingalleyid=%d&userid=%d";


    /**
     * Holds one integer, and count stays 0 until it is set.
     */
    public static class CountResponse {
        int count;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }

    /**
     * Preference keys under which setEnvironment stores the environment name and the four host
     * URLs. Each getter below reads one of these keys.
     */
    protected static class Config {
        public static final String HOST = "host";
        public static final String MEDIA_HOST = "media";
        public static final String SITE_HOST = "site";
        public static final String AB_HOST = "ab";
        public static final String ENVIRONMENT = "environment";
    }

    /**
     * Each constant carries the label that setEnvironment accepts. UNKNOWN stands for a label that
     * matched no other constant, in which case setEnvironment treats the label itself as a custom
     * host.
     */
    public enum Environment {
        UNKNOWN(""),
        DEBUG("Debug"),
        STAGING("Staging"),
        RELEASE("Release");

        private String host;

        Environment(String host) {
            this.host = host;
        }

        /**
         * Compares labels case-sensitively, so "Debug" finds DEBUG but "debug" falls through to
         * UNKNOWN. A null value matches nothing, because equals on a non-null label returns false
         * for null.
         */
        public static Environment byValue(String value) {
            for (Environment e : values()) {
                if (e.host.equals(value)) {
                    return e;
                }
            }
            return UNKNOWN;
        }

        /**
         * Matches the constant's name, which is the form setEnvironment stores, such as "DEBUG".
         * The label form "Debug" does not match here and gives UNKNOWN.
         */
        public static Environment byName(String value) {
            for (Environment e : values()) {
                if (e.name().equals(value)) {
                    return e;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Opened again on each call rather than cached, always with the file name TAG and the
     * multi-process mode flag.
     */
    public static SharedPreferences getPrefs() {
        return RolltechApplication.getInstance().getSharedPreferences(TAG, Context.MODE_MULTI_PROCESS);
    }

    public static void setEnvironment(String value) {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        // Any label other than the three known ones, null included, resolves to UNKNOWN.
        Environment env = Environment.byValue(value);
        editor.putString(Config.ENVIRONMENT, env.name());
        // Every case writes all four host keys, so the stored name and the hosts change together
        // in one editor.
        switch (env) {
            case DEBUG:
                editor.putString(Config.HOST, BASE_URL_TEST);
                editor.putString(Config.MEDIA_HOST, MEDIA_URL_TEST);
                editor.putString(Config.SITE_HOST, SITE_URL_TEST);
                editor.putString(Config.AB_HOST, AB_URL_TEST);
                break;
            case STAGING:
                editor.putString(Config.HOST, BASE_URL_STAGING);
                editor.putString(Config.MEDIA_HOST, MEDIA_URL_STAGING);
                editor.putString(Config.SITE_HOST, SITE_URL_STAGING);
                editor.putString(Config.AB_HOST, AB_URL_STAGING);
                break;
            case RELEASE:
                editor.putString(Config.HOST, BASE_URL_PROD);
                editor.putString(Config.MEDIA_HOST, MEDIA_URL_PROD);
                editor.putString(Config.SITE_HOST, SITE_URL_PROD);
                editor.putString(Config.AB_HOST, AB_URL_PROD);
                break;
            case UNKNOWN:
                editor.putString(Config.HOST, String.format("http://%s", value));
                editor.putString(Config.MEDIA_HOST, MEDIA_URL_TEST);
                editor.putString(Config.SITE_HOST, SITE_URL_TEST);
                editor.putString(Config.AB_HOST, AB_URL_TEST);
                break;
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the getters see the new hosts right away.
        editor.apply();
    }

    /**
     * Defaults to RELEASE when nothing has been stored, which agrees with the production defaults
     * of the URL getters below. A stored name that matches no constant comes back as UNKNOWN.
     */
    public static Environment getCurrentEnvironment() {
        return Environment.byName(getPrefs().getString(Config.ENVIRONMENT, Environment.RELEASE.name()));
    }

    /**
     * Each host getter falls back to its production URL when its key is absent, that is, before
     * setEnvironment has ever run.
     */
    public static String getEnvironmentUrl() {
        return getPrefs().getString(Config.HOST, Api.BASE_URL_PROD);
    }

    public static String getEnvironmentMediaUrl() {
        return getPrefs().getString(Config.MEDIA_HOST, Api.MEDIA_URL_PROD);
    }

    public static String getEnvironmentSiteUrl() {
        return getPrefs().getString(Config.SITE_HOST, Api.SITE_URL_PROD);
    }

    public static String getActionBowlingUrl() {
        return getPrefs().getString(Config.AB_HOST, Api.AB_URL_PROD);
    }

    public static class SearchType {
        public static final String BOWLER = "bowlers";
    }

    /**
     * Parameter names. Several of them match the brace placeholders in the path templates: ID for
     * {id}, REGISTRATION_ID for {registrationId} and PREFERENCE for {pref}.
     */
    public static class Fields {
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String NAME = "name";
        public static final String USER_ID = "userId";
        public static final String CENTER_ID = "centerId";
        public static final String LEAGUE_ID = "leagueId";
        public static final String EVENT_ID = "eventId";
        public static final String SKIP = "skip";
        public static final String CHALLENGE_ID = "challengeId";
        public static final String CONTEST_ID = "contestId";
        public static final String POSITION = "position";
        public static final String GAME_ID = "gameId";
        public static final String PREFERENCE = "pref";
        public static final String KEYWORD = "keyword";
        public static final String DATE_FROM = "fromDate";
        public static final String DATE_TO = "toDate";
        public static final String ACTIVE_ONLY = "activeOnly";
        public static final String STATUS = "status";
        public static final String TAKE = "take";
        public static final String TYPE = "type";
        public static final String POINTS = "points";
        public static final String FILE = "file";
        public static final String FOLLOWING_ID = "followingId";
        public static final String REGISTRATION_ID = "registrationId";
        public static final String LANE_NUMBER = "laneNumber";
        public static final String REDEMPTION_CODE = "redemptionCode";
        public static final String ID = "id";
    }

    public static class GenericResponse {
        String s;
    }

    /**
     * empty stays null until setEmpty is called.
     */
    public static class DefaultEmptyResponse {
        private String empty;

        public String getEmpty() {
            return empty;
        }

        public void setEmpty(String empty) {
            this.empty = empty;
        }
    }
}
