package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.privotra.app.constants.Api;
import com.privotra.app.core.models.AuthRequest;
import com.privotra.app.core.models.AuthResponse;
import com.privotra.app.core.models.AutoGameResponse;
import com.privotra.app.core.models.BallThrow;
import com.privotra.app.core.models.Bowler;
import com.privotra.app.core.models.BowlerGame;
import com.privotra.app.core.models.Center;
import com.privotra.app.core.models.CenterRedemptionOffer;
import com.privotra.app.core.models.Challenge;
import com.privotra.app.core.models.ChallengeResult;
import com.privotra.app.core.models.CreateUserRequest;
import com.privotra.app.core.models.CreateUserResponse;
import com.privotra.app.core.models.Event;
import com.privotra.app.core.models.Game;
import com.privotra.app.core.models.GameSeries;
import com.privotra.app.core.models.GameStats;
import com.privotra.app.core.models.GetBowlerGameDTO;
import com.privotra.app.core.models.Lane;
import com.privotra.app.core.models.League;
import com.privotra.app.core.models.LeagueStats;
import com.privotra.app.core.models.Package;
import com.privotra.app.core.models.PasswordResetRequest;
import com.privotra.app.core.models.Position;
import com.privotra.app.core.models.PositionSummary;
import com.privotra.app.core.models.PreferenceItem;
import com.privotra.app.core.models.Standing;
import com.privotra.app.core.models.ThrowStats;
import com.privotra.app.core.models.UserRegistrationRequest;
import com.privotra.app.core.models.UserRegistrationResponse;
import com.privotra.app.core.models.UserStats;
import com.privotra.app.core.models.UserVoucher;
import com.privotra.app.util.RolltechGson;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.imageio.ImageIO;

import standin.Http.Fail;
import standin.Http.Req;
import standin.Seed.CenterSeed;
import standin.Seed.EventSeed;
import standin.Seed.LeagueSeed;
import standin.Seed.OfferSeed;

/**
 * Stand-in for the app's API host, and for its media host (the profile pictures uploaded here are
 * served back under /profilePictures/bowlers/{id}). It answers the calls listed in
 * shared/SERVER.md from in-memory state and the seed file, reading and writing JSON with the app's
 * RolltechGson and model classes.
 * <p>
 * A test plays the lane's scorer through startLaneGame, laneThrow and endLaneGame, and makes a
 * promo code valid through registerPromoCode. Nothing else is pro: no bowler has a package until a
 * purchase or a registered promo code is posted.
 */
public class ApiServer implements Http.Host {

    private static final String V1 = "/rolltech/api";
    private static final String V2 = "/api/v2";
    private static final Object EMPTY = new JsonObject();
    /** Game start and end times are sent as text in this local-time form. */
    private static final String LOCAL_TIME = "yyyy-MM-dd'T'HH:mm:ss";
    /** A bowler counts as active for this long after registering a game. */
    private static final long ACTIVE_MILLIS = 2L * 60 * 60 * 1000;

    private final Gson gson = RolltechGson.getGson();
    final Seed seed = Seed.load();
    private final HttpServer server;
    private int nextId = 100;

    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Integer, GameRec> games = new HashMap<>();
    /** The game each lane's scorer is running, by "centerId/laneNumber". */
    private final Map<String, GameRec> laneGames = new TreeMap<>();
    private final Map<Integer, Reg> regs = new LinkedHashMap<>();
    private final List<Entry> entries = new ArrayList<>();
    private final Map<Integer, ChallengeRec> challenges = new LinkedHashMap<>();
    /** Promo codes a test registered, upper-cased, with the package each gives. */
    private final Map<String, Integer> promoCodes = new HashMap<>();

    private static final class Account {
        final int id;
        String firstName;
        String lastName;
        String email;
        String password;
        String bio;
        final Set<Integer> following = new LinkedHashSet<>();
        final Map<String, String> prefs = new HashMap<>();
        final List<Package> packages = new ArrayList<>();
        final List<Voucher> vouchers = new ArrayList<>();
        String pictureType;
        byte[] picture;

        Account(int id) {
            this.id = id;
        }

        String name() {
            return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        }
    }

    private static final class Session {
        final int userId;
        final Date expires;

        Session(int userId, Date expires) {
            this.userId = userId;
            this.expires = expires;
        }
    }

    /** A game on a lane: the bowlers at its positions and each position's throws by square. */
    private static final class GameRec {
        final int id;
        final int centerId;
        final int lane;
        final boolean automated;
        final Date start = new Date();
        Date end;
        final TreeMap<Integer, String> names = new TreeMap<>();
        final Map<Integer, TreeMap<Integer, BallThrow>> throwsAt = new HashMap<>();

        GameRec(int id, int centerId, int lane, boolean automated) {
            this.id = id;
            this.centerId = centerId;
            this.lane = lane;
            this.automated = automated;
        }

        TreeMap<Integer, BallThrow> at(int position) {
            return throwsAt.computeIfAbsent(position, p -> new TreeMap<>());
        }
    }

    /** A series (user registration) and the bowler's games in it. */
    private static final class Reg {
        final int id;
        final int userId;
        final int centerId;
        final int lane;
        final int position;
        final boolean automated;
        final Date time = new Date();
        boolean completed;
        final List<Entry> entries = new ArrayList<>();

        Reg(int id, int userId, int centerId, int lane, int position, boolean automated) {
            this.id = id;
            this.userId = userId;
            this.centerId = centerId;
            this.lane = lane;
            this.position = position;
            this.automated = automated;
        }
    }

    /** One bowler's game: a position in a GameRec, within a series. */
    private static final class Entry {
        final int id;
        final Reg reg;
        final GameRec game;
        final int position;
        final Integer leagueId;
        final Date date = new Date();
        boolean completed;
        boolean deleted;
        final List<byte[]> photos = new ArrayList<>();

        Entry(int id, Reg reg, GameRec game, int position, Integer leagueId) {
            this.id = id;
            this.reg = reg;
            this.game = game;
            this.position = position;
            this.leagueId = leagueId;
        }

        TreeMap<Integer, BallThrow> throwsMap() {
            return game.at(position);
        }
    }

    /** A challenge from one bowler's game to another bowler; toEntry is set once accepted. */
    private static final class ChallengeRec {
        final int id;
        final String type;
        final int from;
        final int to;
        final Entry fromEntry;
        Entry toEntry;
        final Date date = new Date();

        ChallengeRec(int id, String type, int from, int to, Entry fromEntry) {
            this.id = id;
            this.type = type;
            this.from = from;
            this.to = to;
            this.fromEntry = fromEntry;
        }
    }

    private static final class Voucher {
        final String code;
        final OfferSeed offer;
        final Date created = new Date();
        Date collected;

        Voucher(String code, OfferSeed offer) {
            this.code = code;
            this.offer = offer;
        }
    }

    /** Starts the server on 127.0.0.1 at the given port; 0 takes a free port (see getPort). */
    public ApiServer(int port) throws IOException {
        Http.Router r = new Http.Router();
        routes(r);
        server = r.start(port, this);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- Java calls for tests ----

    /**
     * The lane's scorer starts a new game with the given bowlers at positions 1, 2, ... (ending
     * the lane's previous game). Returns the game id the app will find on the lane.
     */
    public synchronized int startLaneGame(int centerId, int laneNumber, String... bowlerNames) {
        CenterSeed c = seed.center(centerId);
        if (c == null || laneNumber < 1 || laneNumber > c.lanes) {
            throw new IllegalArgumentException("No lane " + laneNumber + " at center " + centerId);
        }
        endLaneGame(centerId, laneNumber);
        GameRec g = new GameRec(next(), centerId, laneNumber, true);
        for (int i = 0; i < bowlerNames.length; i++) {
            g.names.put(i + 1, bowlerNames[i]);
        }
        games.put(g.id, g);
        laneGames.put(centerId + "/" + laneNumber, g);
        return g.id;
    }

    /**
     * The lane's scorer records the next ball of the bowler at position (1-based): pins is the
     * number of pins it knocked down. Returns the one-based square it filled.
     */
    public synchronized int laneThrow(int centerId, int laneNumber, int position, int pins) {
        GameRec g = laneGames.get(centerId + "/" + laneNumber);
        if (g == null) {
            throw new IllegalStateException("No game is running on lane " + laneNumber + " at center " + centerId);
        }
        if (!g.names.containsKey(position)) {
            throw new IllegalArgumentException("No bowler at position " + position);
        }
        TreeMap<Integer, BallThrow> t = g.at(position);
        int square = nextSquare(t);
        if (square < 0) {
            throw new IllegalStateException("The game at position " + position + " is over");
        }
        boolean fresh = freshRack(t, square);
        String before = "1111111111";
        if (!fresh) {
            BallThrow prev = t.get(square - 1);
            before = prev.getStandingPinsAsBinary() != null ? prev.getStandingPinsAsBinary()
                    : "0000000000".substring(0, Scoring.pins(prev)) + "1111111111".substring(Scoring.pins(prev));
        }
        int standing = before.replace("0", "").length();
        if (pins < 0 || pins > standing) {
            throw new IllegalArgumentException(pins + " pins, but " + standing + " are standing");
        }
        char[] after = before.toCharArray();
        boolean[] pinStates = new boolean[10];
        for (int i = 0, knocked = 0; i < 10; i++) {
            if (after[i] == '1' && knocked < pins) {
                after[i] = '0';
                knocked++;
            }
            pinStates[i] = after[i] == '1';
        }
        BallThrow b = new BallThrow();
        b.setUserId(bowlerAt(g, position));
        b.setGameId(g.id);
        b.setLaneNumber(laneNumber);
        b.setPosition(position);
        b.setFrame(Scoring.frameOf(square));
        b.setSquare(square);
        b.setFirstSquare(fresh);
        b.setIsStrike(fresh && pins == 10);
        b.setIsSpare(!fresh && pins == standing);
        b.setPins(pinStates);
        b.setStandingPinsAsBinary(new String(after));
        b.setSquarePinLeave(pins);
        t.put(square, b);
        return square;
    }

    /** The lane's scorer closes the lane's game; the lane then has no current game. */
    public synchronized void endLaneGame(int centerId, int laneNumber) {
        GameRec g = laneGames.remove(centerId + "/" + laneNumber);
        if (g != null) {
            g.end = new Date();
        }
    }

    /** Makes a promo code valid; posting it gives the package (monthly or yearly pro). */
    public synchronized void registerPromoCode(String code, int packageId) {
        if (months(packageId) == 0) {
            throw new IllegalArgumentException("Not a pro package: " + packageId);
        }
        promoCodes.put(code.trim().toUpperCase(Locale.US), packageId);
    }

    // ---- for the Action Bowling stand-in ----

    /** The bowler of a live session token, or null. */
    synchronized Integer sessionUser(String token) {
        Session s = token == null ? null : sessions.get(token);
        return s != null && s.expires.after(new Date()) ? s.userId : null;
    }

    /** The bowlers who registered the game, in registration order. */
    synchronized List<Integer> bowlersOfGame(int gameId) {
        List<Integer> ids = new ArrayList<>();
        for (Entry e : entries) {
            if (e.game.id == gameId && !e.deleted && !ids.contains(e.reg.userId)) {
                ids.add(e.reg.userId);
            }
        }
        return ids;
    }

    synchronized String bowlerName(int userId) {
        Account a = accounts.get(userId);
        return a == null ? "Bowler " + userId : a.name();
    }

    // ---- plumbing ----

    @Override
    public Gson gson() {
        return gson;
    }

    @Override
    public void authenticate(Req r) {
        String token = r.header(Api.HEADER_AUTH_TOKEN_KEY);
        if (token == null || token.isEmpty()) {
            throw new Fail(401, "Please log in.");
        }
        Session s = sessions.get(token);
        if (s == null) {
            throw new Fail(401, "Your session is not valid. Please log in again.");
        }
        if (!s.expires.after(new Date())) {
            sessions.remove(token);
            throw new Fail(401, "Your session has expired. Please log in again.");
        }
        r.user = s.userId;
    }

    private int next() {
        return nextId++;
    }

    private void routes(Http.Router r) {
        // accounts and sessions
        r.add("POST", V1 + "/session", false, this::login);
        r.add("POST", V2 + "/bowlers", false, this::createUser);
        r.add("POST", V2 + "/bowlers/ForgottenPassword", false, this::forgottenPassword);
        r.add("GET", "/profilePictures/bowlers/{}", false, this::picture);
        // centers, leagues, events, offers
        r.add("GET", V2 + "/BowlingAlleys", false, q -> centers(q, false));
        r.add("GET", V2 + "/BowlingAlleys/RolltechEnabled", false, q -> centers(q, true));
        r.add("GET", V1 + "/bowlingalley/{}", false, q -> center(centerSeed(q.i(0))));
        r.add("GET", V2 + "/BowlingAlleys/{}/Lanes/Active", false, this::activeLanes);
        r.add("GET", V2 + "/BowlingAlleys/{}/Lanes/{}", false, this::laneGame);
        r.add("GET", V1 + "/bowlingalley/{}/events", false, q -> events(centerSeed(q.i(0)).centerId));
        r.add("GET", V1 + "/events/upcoming", false, q -> events(null));
        r.add("GET", V1 + "/events/{}/centers", false, this::eventCenters);
        r.add("GET", V1 + "/events/{}/standings", false, this::standings);
        r.add("GET", V2 + "/bowlingalleys/{}/Leagues/Active", false, this::activeLeagues);
        r.add("GET", V1 + "/League/GetLeagues", false, this::league);
        r.add("GET", V2 + "/bowlingalleys/{}/redemptions/available", false, this::offers);
        // a bowler
        r.add("GET", V1 + "/bowler/Get/{}", true, q -> Collections.singletonList(bowler(account(q.i(0)), q.user)));
        r.add("GET", V2 + "/bowlers/active", true, this::activeBowlers);
        r.add("GET", V2 + "/bowlers/{}", true, q -> bowler(account(q.i(0)), q.user));
        r.add("PUT", V1 + "/bowler/Put/{}", true, this::changeEmail);
        r.add("PUT", V2 + "/bowlers/{}/password", true, this::changePassword);
        r.add("PUT", V1 + "/bowler/{}/profilepicture", true, this::putPicture);
        r.add("GET", V2 + "/bowlers/{}/Packages/Active", true, this::activePackage);
        r.add("POST", V2 + "/bowlers/{}/packages", true, this::postPackage);
        r.add("GET", V2 + "/bowlers/{}/CanRegisterAutomatedGame", true, this::canAutoRegister);
        r.add("GET", V2 + "/bowlers/{}/preferences/{}", true, this::getPreference);
        r.add("PUT", V2 + "/bowlers/{}/preferences/{}", true, this::putPreference);
        // stats
        r.add("GET", V1 + "/bowler/GetBowlerUserStats/{}", true, this::userStats);
        r.add("GET", V1 + "/stats/{}/GetStatsOfThrow", true, this::throwStats);
        r.add("GET", V2 + "/bowlers/{}/GameStats", true, this::gameStatsList);
        r.add("GET", V1 + "/bowler/getgames/{}", true, this::bowlerGames);
        // social
        r.add("GET", V2 + "/bowlers/{}/PossibleChallengers", true, this::possibleChallengers);
        r.add("GET", V2 + "/bowlers/{}/followers", true, q -> page(followers(account(q.i(0)).id), q, q.user));
        r.add("GET", V2 + "/bowlers/{}/following", true, q -> page(new ArrayList<>(account(q.i(0)).following), q, q.user));
        r.add("GET", V2 + "/bowlers/{}/followers/Count", true, q -> count(followers(account(q.i(0)).id).size()));
        r.add("GET", V2 + "/bowlers/{}/following/Count", true, q -> count(account(q.i(0)).following.size()));
        r.add("GET", V2 + "/bowlers/{}/following/{}", true, this::followingDetail);
        r.add("POST", V2 + "/bowlers/{}/following", true, this::follow);
        r.add("DELETE", V2 + "/bowlers/{}/following/{}", true, this::unfollow);
        r.add("GET", V1 + "/search", true, this::search);
        r.add("GET", V1 + "/leaderboard", true, this::leaderboard);
        // challenges
        r.add("GET", V2 + "/bowlers/{}/Challenges/Incoming", true, this::incomingChallenges);
        r.add("GET", V1 + "/bowler/getChallengeResults/{}", true, q -> results(own(q, q.i(0))).toArray(new ChallengeResult[0]));
        r.add("DELETE", V1 + "/Bowler/RejectChallenge/{}", true, this::rejectChallenge);
        // leagues of a bowler
        r.add("GET", V1 + "/bowler/getleagues/{}", true, q -> new Bowler[]{bowler(account(q.i(0)), q.user)});
        r.add("GET", V1 + "/bowler/GetLeagueStatsByLeague/{}", true, this::leagueStats);
        // games
        r.add("POST", V2 + "/bowlers/{}/series", true, q -> register(q, null));
        r.add("POST", V2 + "/bowlers/{}/series/Completed", true, this::completeSeries);
        r.add("POST", V2 + "/bowlers/{}/series/{}", true, q -> register(q, reg(q)));
        r.add("POST", V2 + "/bowlers/{}/series/{}/games/Completed", true, this::completeGame);
        r.add("POST", V2 + "/bowlers/{}/series/{}/games/{}/photos", true, this::gamePhoto);
        r.add("GET", V2 + "/bowlers/{}/series/{}/games/{}", true, q -> series(entry(q)));
        r.add("DELETE", V2 + "/bowlers/{}/series/{}/games/{}", true, this::deleteGame);
        r.add("GET", V2 + "/bowlers/{}/series", true, this::seriesList);
        r.add("GET", V2 + "/bowlers/{}/series/{}/games", true, this::seriesGames);
        r.add("POST", V1 + "/manualnotifications", true, this::postThrow);
        r.add("GET", V1 + "/watchgame/{}/GetPositions", true, this::watchPositions);
        r.add("GET", V1 + "/bowlergames/{}/getbowlergame", true, this::bowlerGame);
        // vouchers
        r.add("POST", V2 + "/bowlers/{}/vouchers", true, this::redeemOffer);
        r.add("GET", V2 + "/bowlers/{}/vouchers", true, this::vouchers);
        r.add("POST", V2 + "/bowlers/{}/vouchers/Redeemed", true, this::collectVoucher);
        r.add("GET", V2 + "/bowlers/{}/vouchers/{}", true, this::voucherDetail);
    }

    /** The path's bowler must be the session's bowler. */
    private static int own(Req r, int userId) {
        if (r.user != userId) {
            throw new Fail(403, "That belongs to another bowler.");
        }
        return userId;
    }

    private Account account(int id) {
        Account a = accounts.get(id);
        if (a == null) {
            throw new Fail(404, "There is no such bowler.");
        }
        return a;
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (email != null && a.email.equalsIgnoreCase(email.trim())) {
                return a;
            }
        }
        return null;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static <T> List<T> page(List<T> list, Integer skip, Integer take) {
        int from = Math.min(list.size(), skip == null ? 0 : Math.max(0, skip));
        int to = take == null ? list.size() : Math.min(list.size(), from + Math.max(0, take));
        return new ArrayList<>(list.subList(from, to));
    }

    /** A page (skip, take) of the given bowlers. */
    private Bowler[] page(List<Integer> ids, Req r, Integer viewer) {
        List<Bowler> out = new ArrayList<>();
        for (int id : page(ids, r.qi("skip"), r.qi("take"))) {
            out.add(bowler(accounts.get(id), viewer));
        }
        return out.toArray(new Bowler[0]);
    }

    private static Api.CountResponse count(int n) {
        Api.CountResponse c = new Api.CountResponse();
        c.setCount(n);
        return c;
    }

    // ---- accounts ----

    private Object login(Req r) {
        AuthRequest body = r.body(gson, AuthRequest.class);
        Account a = byEmail((String) Http.get(body, "email"));
        if (a == null || !a.password.equals(Http.get(body, "password"))) {
            throw new Fail(401, "Invalid email or password.");
        }
        String token = UUID.randomUUID().toString();
        Date expires = new Date(System.currentTimeMillis() + Seed.DAY);
        sessions.put(token, new Session(a.id, expires));
        return Http.make(AuthResponse.class, "sessionId", token, "expirationDate", expires, "bowler", bowler(a, a.id));
    }

    private Object createUser(Req r) {
        CreateUserRequest body = r.body(gson, CreateUserRequest.class);
        String email = (String) Http.get(body, "email");
        String password = (String) Http.get(body, "password");
        if (blank(email) || blank(password)) {
            throw new Fail(400, "An email and a password are required.");
        }
        if (byEmail(email) != null) {
            throw new Fail(409, "An account with this email already exists.");
        }
        Account a = new Account(next());
        a.firstName = (String) Http.get(body, "firstName");
        a.lastName = (String) Http.get(body, "lastName");
        a.email = email.trim();
        a.password = password;
        accounts.put(a.id, a);
        return Http.make(CreateUserResponse.class, "email", a.email);
    }

    private Object forgottenPassword(Req r) {
        PasswordResetRequest body = r.body(gson, PasswordResetRequest.class);
        if (byEmail((String) Http.get(body, "email")) == null) {
            throw new Fail(404, "No account uses this email.");
        }
        return EMPTY;
    }

    private Object changeEmail(Req r) {
        Account a = account(own(r, r.i(0)));
        Bowler.ChangeEmailRequest body = r.body(gson, Bowler.ChangeEmailRequest.class);
        String email = (String) Http.get(body, "email");
        if (!blank(email)) {
            Account other = byEmail(email);
            if (other != null && other != a) {
                throw new Fail(409, "An account with this email already exists.");
            }
            a.email = email.trim();
        }
        a.firstName = (String) Http.get(body, "firstName");
        a.lastName = (String) Http.get(body, "lastName");
        a.bio = (String) Http.get(body, "bio");
        return EMPTY;
    }

    private Object changePassword(Req r) {
        Account a = account(own(r, r.i(0)));
        Bowler.ChangePasswordRequest body = r.body(gson, Bowler.ChangePasswordRequest.class);
        if (!a.password.equals(Http.get(body, "oldPassword"))) {
            throw new Fail(400, "The current password is not correct.");
        }
        String newPassword = (String) Http.get(body, "newPassword");
        if (blank(newPassword)) {
            throw new Fail(400, "The new password is empty.");
        }
        a.password = newPassword;
        return EMPTY;
    }

    private Object putPicture(Req r) {
        Account a = account(own(r, r.i(0)));
        Object[] part = Http.multipartPart(r, "file");
        if (part == null || ((byte[]) part[1]).length == 0) {
            throw new Fail(400, "No picture was sent.");
        }
        a.pictureType = (String) part[0];
        a.picture = (byte[]) part[1];
        return EMPTY;
    }

    private Object picture(Req r) {
        Account a = accounts.get(r.i(0));
        if (a == null || a.picture == null) {
            throw new Fail(404, "No picture.");
        }
        return new Http.Reply(200, a.pictureType, a.picture);
    }

    /** A bowler as others see it; the email only for the bowler itself. */
    private Bowler bowler(Account a, Integer viewer) {
        int average = average(a.id);
        int[] wonLost = wonLost(a.id);
        League[] leagues = leaguesOf(a.id);
        return Http.make(Bowler.class, "userId", a.id, "userName", a.name(),
                "email", Objects.equals(viewer, a.id) ? a.email : null,
                "firstName", a.firstName, "lastName", a.lastName, "bio", a.bio,
                "averageScore", average, "handicap", handicap(average),
                "challengeWinCount", wonLost[0], "challengeLostCount", wonLost[1],
                "totalPoints", tally(done(a.id, null, null)).pinfall, "totalPointRedemptions", redeemed(a),
                "bowlersInLeague", leagues.length == 0 ? null : leagues);
    }

    // ---- pro packages ----

    private static int months(int packageId) {
        return packageId == Package.PRO_MONTHLY_PACKAGE_ID ? 1 : packageId == Package.PRO_YEARLY_PACKAGE_ID ? 12 : 0;
    }

    /** The bowler's package with the latest end date still in the future, or null: the pro flag. */
    private Package activePro(Account a) {
        Package best = null;
        Date now = new Date();
        for (Package p : a.packages) {
            if (p.getEndDate().after(now) && (best == null || p.getEndDate().after(best.getEndDate()))) {
                best = p;
            }
        }
        return best;
    }

    private String packageName(int packageId) {
        for (Seed.PackageSeed p : seed.packages) {
            if (p.packageId == packageId) {
                return p.packageName;
            }
        }
        return null;
    }

    /** Any bowler's: a profile shows whether the bowler it shows is pro. */
    private Object activePackage(Req r) {
        Package active = activePro(account(r.i(0)));
        if (active != null) {
            return active;
        }
        for (Seed.PackageSeed s : seed.packages) {
            if (s.defaultPackage) {
                Package p = new Package();
                p.setPackageId(s.packageId);
                p.setPackageName(s.packageName);
                p.setDefaultPackage(true);
                return p;
            }
        }
        throw new Fail(404, "No default package.");
    }

    /** A purchase (after billing answered paid) or a promo code; both give a package with an end date. */
    private Object postPackage(Req r) {
        Account a = account(own(r, r.i(0)));
        if (r.body(gson, JsonObject.class).has("couponCode")) {
            String code = r.body(gson, Package.PackageUpdateRequest.class).getCouponCode();
            Integer packageId = code == null ? null : promoCodes.get(code.trim().toUpperCase(Locale.US));
            if (packageId == null) {
                throw new Fail(400, "That promo code is not valid.");
            }
            addPackage(a, packageId, 0, "PROMO-" + code.trim().toUpperCase(Locale.US));
            return EMPTY;
        }
        Package.PackagePurchaseRequest buy = r.body(gson, Package.PackagePurchaseRequest.class);
        if (blank(buy.getConfirmationNumber())) {
            throw new Fail(400, "The purchase has no confirmation number.");
        }
        for (Package p : a.packages) {
            if (buy.getConfirmationNumber().equals(p.getConfirmationNumber())) {
                return EMPTY;
            }
        }
        addPackage(a, buy.getPackageId(), buy.getBillingOriginId(), buy.getConfirmationNumber());
        return EMPTY;
    }

    private void addPackage(Account a, int packageId, int billingOriginId, String confirmation) {
        if (months(packageId) == 0) {
            throw new Fail(400, "There is no such package.");
        }
        Package active = activePro(a);
        Calendar end = Calendar.getInstance();
        end.setTime(active != null ? active.getEndDate() : new Date());
        end.add(Calendar.MONTH, months(packageId));
        Package p = new Package();
        p.setId(next());
        p.setPackageId(packageId);
        p.setPackageName(packageName(packageId));
        p.setBillingOriginId(billingOriginId);
        p.setDatePurchased(new Date());
        p.setConfirmationNumber(confirmation);
        p.setEndDate(end.getTime());
        a.packages.add(p);
    }

    private Object canAutoRegister(Req r) {
        return Http.make(AutoGameResponse.class, "canAutoRegister", activePro(account(own(r, r.i(0)))) != null);
    }

    // ---- preferences ----

    private Object getPreference(Req r) {
        Account a = account(own(r, r.i(0)));
        return Http.make(PreferenceItem.class, "value", a.prefs.get(r.p(1).toLowerCase(Locale.US)));
    }

    private Object putPreference(Req r) {
        Account a = account(own(r, r.i(0)));
        a.prefs.put(r.p(1).toLowerCase(Locale.US), r.body(gson, PreferenceItem.class).getValue());
        return EMPTY;
    }

    // ---- centers, leagues, events ----

    private CenterSeed centerSeed(int id) {
        CenterSeed c = seed.center(id);
        if (c == null) {
            throw new Fail(404, "There is no such center.");
        }
        return c;
    }

    private static Center center(CenterSeed c) {
        return Http.make(Center.class, "centerId", c.centerId, "name", c.name, "address1", c.address1 + ", " + c.town,
                "phone", c.phone, "providerType", c.providerType, "activated", c.activated);
    }

    private static double distanceKm(CenterSeed c, double lat, double lon) {
        double dLat = Math.toRadians(c.latitude - lat);
        double dLon = Math.toRadians(c.longitude - lon);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(c.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    /** Nearest first when a location is given, else by name; a name filters by name or town. */
    private Object centers(Req r, boolean enabledOnly) {
        String name = r.q("name");
        Double lat = r.qd("latitude");
        Double lon = r.qd("longitude");
        List<CenterSeed> list = new ArrayList<>();
        for (CenterSeed c : seed.centers) {
            if ((!enabledOnly || c.activated) && (name == null || (c.name + " " + c.town).toLowerCase().contains(name.toLowerCase().trim()))) {
                list.add(c);
            }
        }
        if (lat != null && lon != null) {
            list.sort(Comparator.comparingDouble(c -> distanceKm(c, lat, lon)));
        } else {
            list.sort(Comparator.comparing(c -> c.name));
        }
        List<Center> out = new ArrayList<>();
        for (CenterSeed c : page(list, r.qi("skip"), r.qi("take"))) {
            out.add(center(c));
        }
        return out.toArray(new Center[0]);
    }

    private static League league(LeagueSeed l, Seed seed) {
        return Http.make(League.class, "leagueId", l.leagueId, "bowlingAlleyId", l.bowlingAlleyId, "leagueName", l.leagueName,
                "numberOfTeams", l.numberOfTeams, "gamesPerWeek", l.gamesPerWeek, "usbcIdentification", l.usbcIdentification,
                "schedule", l.schedule, "dateCreated", seed.day(-l.createdDaysAgo));
    }

    private LeagueSeed leagueSeed(int id) {
        for (LeagueSeed l : seed.leagues) {
            if (l.leagueId == id) {
                return l;
            }
        }
        throw new Fail(404, "There is no such league.");
    }

    private Object activeLeagues(Req r) {
        int centerId = centerSeed(r.i(0)).centerId;
        List<League> out = new ArrayList<>();
        for (LeagueSeed l : seed.leagues) {
            if (l.bowlingAlleyId == centerId && l.active) {
                out.add(league(l, seed));
            }
        }
        return page(out, r.qi("skip"), r.qi("take")).toArray(new League[0]);
    }

    private Object league(Req r) {
        Integer id = r.qi("id");
        if (id == null) {
            throw new Fail(400, "Which league?");
        }
        return league(leagueSeed(id), seed);
    }

    /** The leagues the bowler has bowled games in. */
    private League[] leaguesOf(int userId) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (Entry e : entries) {
            if (e.reg.userId == userId && !e.deleted && e.leagueId != null) {
                ids.add(e.leagueId);
            }
        }
        List<League> out = new ArrayList<>();
        for (int id : ids) {
            out.add(league(leagueSeed(id), seed));
        }
        return out.toArray(new League[0]);
    }

    private Object leagueStats(Req r) {
        int userId = account(r.i(0)).id;
        Integer leagueId = r.qi("leagueID");
        if (leagueId == null) {
            throw new Fail(400, "Which league?");
        }
        Scoring.Tally t = tally(done(userId, null, leagueSeed(leagueId).leagueId));
        return Http.make(LeagueStats.class, "userId", userId, "leagueId", leagueId, "averageScore", t.average(),
                "gamesPlayed", t.games, "highGame", t.high, "lowGame", t.low, "handicap", handicap(Math.round(t.average())),
                "strikePercentage", Scoring.Tally.pct(t.strikes, t.strikeChances), "strikeCount", t.strikes,
                "sparePercentage", Scoring.Tally.pct(t.spares, t.spareChances), "spareCount", t.spares,
                "sparePercentageSinglePin", Scoring.Tally.pct(t.singlePin, t.singlePinChances),
                "sparePercentageMultiPin", Scoring.Tally.pct(t.multiPin, t.multiPinChances),
                "sparePercentageSplit", Scoring.Tally.pct(t.splits, t.splitChances),
                "openFrameCount", t.opens, "openFramePercentage", Scoring.Tally.pct(t.opens, t.frames),
                "openFrameSplitPercentage", Scoring.Tally.pct(t.openSplits, t.opens), "openFrameSplitCount", t.openSplits,
                "averageFrameScore", t.frames == 0 ? 0f : Math.round(10f * t.pinfall / t.frames) / 10f);
    }

    private Date eventEnd(EventSeed e) {
        return seed.day(e.startInDays + e.lengthDays);
    }

    private EventSeed eventSeed(int id) {
        for (EventSeed e : seed.events) {
            if (e.id == id) {
                return e;
            }
        }
        throw new Fail(404, "There is no such event.");
    }

    /** Events not yet over, soonest first; only a center's when centerId is given. */
    private Object events(Integer centerId) {
        List<EventSeed> list = new ArrayList<>();
        for (EventSeed e : seed.events) {
            boolean atCenter = centerId == null;
            for (int c : e.centerIds) {
                atCenter |= centerId != null && c == centerId;
            }
            if (atCenter && eventEnd(e).after(new Date())) {
                list.add(e);
            }
        }
        list.sort(Comparator.comparingInt(e -> e.startInDays));
        List<Event> out = new ArrayList<>();
        for (EventSeed e : list) {
            out.add(Http.make(Event.class, "id", e.id, "eventName", e.eventName,
                    "eventLongDescription", e.eventLongDescription, "startTime", seed.day(e.startInDays)));
        }
        return out.toArray(new Event[0]);
    }

    private Object eventCenters(Req r) {
        List<Center> out = new ArrayList<>();
        for (int id : eventSeed(r.i(0)).centerIds) {
            out.add(center(centerSeed(id)));
        }
        return out.toArray(new Center[0]);
    }

    /** Each bowler's best completed game at the event's centers while the event ran. */
    private Object standings(Req r) {
        EventSeed e = eventSeed(r.i(0));
        Date start = seed.day(e.startInDays);
        Map<Integer, Integer> best = new HashMap<>();
        for (Entry x : done(null, null, null)) {
            boolean atCenter = false;
            for (int c : e.centerIds) {
                atCenter |= c == x.game.centerId;
            }
            if (atCenter && !x.date.before(start) && x.date.before(eventEnd(e))) {
                best.merge(x.reg.userId, scoring(x).total, Math::max);
            }
        }
        List<Map.Entry<Integer, Integer>> list = new ArrayList<>(best.entrySet());
        list.sort((a, b) -> b.getValue() - a.getValue());
        List<Standing> out = new ArrayList<>();
        for (Map.Entry<Integer, Integer> s : list) {
            Account a = accounts.get(s.getKey());
            out.add(Http.make(Standing.class, "userId", a.id, "firstName", a.firstName, "lastName", a.lastName, "score", s.getValue()));
        }
        return out.toArray(new Standing[0]);
    }

    // ---- lanes and watching ----

    private int bowlerAt(GameRec g, int position) {
        for (Entry e : entries) {
            if (e.game == g && e.position == position && !e.deleted) {
                return e.reg.userId;
            }
        }
        return 0;
    }

    private Position[] positions(GameRec g) {
        List<Position> out = new ArrayList<>();
        for (Map.Entry<Integer, String> p : g.names.entrySet()) {
            out.add(Http.make(Position.class, "position", p.getKey(), "bowlerName", p.getValue(),
                    "gameScore", new Scoring(g.at(p.getKey())).total));
        }
        return out.toArray(new Position[0]);
    }

    private static String localTime(Date d) {
        return d == null ? null : new SimpleDateFormat(LOCAL_TIME, Locale.US).format(d);
    }

    private Game gameModel(GameRec g) {
        List<PositionSummary> summaries = new ArrayList<>();
        for (Map.Entry<Integer, String> p : g.names.entrySet()) {
            Scoring s = new Scoring(g.at(p.getKey()));
            PositionSummary ps = new PositionSummary();
            ps.setPositionNumber(p.getKey());
            ps.setBowlerName(p.getValue());
            ps.setLatestFrame(s.lastFrame);
            ps.setScore(s.total);
            summaries.add(ps);
        }
        return Http.make(Game.class, "gameId", g.id, "bowlingAlleyId", g.centerId, "laneNumber", g.lane,
                "totalPlayers", g.names.size(), "startTime", localTime(g.start), "endTime", localTime(g.end),
                "isAutomated", g.automated, "positionSummaries", summaries.toArray(new PositionSummary[0]));
    }

    private Object activeLanes(Req r) {
        int centerId = centerSeed(r.i(0)).centerId;
        List<Lane> out = new ArrayList<>();
        for (GameRec g : laneGames.values()) {
            if (g.centerId == centerId) {
                Lane lane = new Lane();
                lane.setGameId(g.id);
                lane.setLaneNumber(g.lane);
                lane.setBowlingAlleyId(g.centerId);
                lane.setTotalPlayers(g.names.size());
                lane.setStartTime(g.start);
                lane.setIsAutomated(g.automated);
                lane.setCanBeEdited(false);
                lane.setPositionSummaries(positions(g));
                out.add(lane);
            }
        }
        out.sort(Comparator.comparing(Lane::getLaneNumber));
        return out.toArray(new Lane[0]);
    }

    /** The lane's current game, or null when its scorer runs none. */
    private Object laneGame(Req r) {
        CenterSeed c = centerSeed(r.i(0));
        if (r.i(1) < 1 || r.i(1) > c.lanes) {
            throw new Fail(404, "There is no lane " + r.i(1) + " at " + c.name + ".");
        }
        GameRec g = laneGames.get(c.centerId + "/" + r.i(1));
        return g == null ? null : gameModel(g);
    }

    private GameRec gameRec(int id) {
        GameRec g = games.get(id);
        if (g == null) {
            throw new Fail(404, "There is no such game.");
        }
        return g;
    }

    private Object watchPositions(Req r) {
        return Http.make(com.privotra.app.core.models.WatchGamePosition.class, "positions", positions(gameRec(r.i(0))));
    }

    private Object bowlerGame(Req r) {
        GameRec g = gameRec(r.i(0));
        Integer position = r.qi("position");
        int pos = position != null ? position : g.names.isEmpty() ? 1 : g.names.firstKey();
        Scoring s = new Scoring(g.at(pos));
        List<GetBowlerGameDTO.GetBowlerGameThrowsDTO> list = new ArrayList<>();
        for (BallThrow b : scoredThrows(g.at(pos), s)) {
            GetBowlerGameDTO.GetBowlerGameThrowsDTO t = new GetBowlerGameDTO.GetBowlerGameThrowsDTO();
            t.setBallThrow(b);
            list.add(t);
        }
        GetBowlerGameDTO dto = new GetBowlerGameDTO();
        dto.setGameId(g.id);
        dto.setLaneNumber(g.lane);
        dto.setBowlingAlleyId(g.centerId);
        dto.setTotalPlayers(g.names.size());
        dto.setStartTime(g.start);
        dto.setEndTime(g.end);
        dto.setAutomated(g.automated);
        dto.setCanBeEdited(false);
        dto.setBallThrows(list.toArray(new GetBowlerGameDTO.GetBowlerGameThrowsDTO[0]));
        dto.setBowlerBallThrows(dto.getBallThrows());
        if (s.tenthFilled) {
            dto.setStats(gameStats(bowlerAt(g, pos), g.id, g.start, s));
        }
        return dto;
    }

    // ---- games ----

    private Scoring scoring(Entry e) {
        return new Scoring(e.throwsMap());
    }

    private boolean complete(Entry e) {
        return e.completed || scoring(e).tenthFilled;
    }

    /** Completed, not deleted games, filtered by bowler, center and league when given; newest first. */
    private List<Entry> done(Integer userId, Integer centerId, Integer leagueId) {
        List<Entry> out = new ArrayList<>();
        for (Entry e : entries) {
            if (!e.deleted && (userId == null || e.reg.userId == userId) && (centerId == null || e.game.centerId == centerId)
                    && (leagueId == null || leagueId.equals(e.leagueId)) && complete(e)) {
                out.add(0, e);
            }
        }
        return out;
    }

    private Scoring.Tally tally(List<Entry> list) {
        Scoring.Tally t = new Scoring.Tally();
        for (Entry e : list) {
            t.add(scoring(e).tally);
        }
        return t;
    }

    private int average(int userId) {
        return Math.round(tally(done(userId, null, null)).average());
    }

    /** 90% of the difference between 220 and the average. */
    private static int handicap(int average) {
        return average == 0 ? 0 : Math.max(0, (220 - average) * 9 / 10);
    }

    private Reg reg(Req r) {
        Reg reg = regs.get(r.i(1));
        if (reg == null || reg.userId != own(r, r.i(0))) {
            throw new Fail(404, "There is no such series.");
        }
        return reg;
    }

    private Entry entry(Reg reg, int gameId) {
        for (Entry e : reg.entries) {
            if (e.game.id == gameId && !e.deleted) {
                return e;
            }
        }
        throw new Fail(404, "There is no such game in this series.");
    }

    private Entry entry(Req r) {
        return entry(reg(r), r.i(2));
    }

    /**
     * Registers a game, in a new series or in the given one: a new manual game, or the lane's
     * running game for automatic scoring (pro only). Challenges in the request are created (for
     * another bowler) or accepted (an incoming one with its challengeId).
     */
    private Object register(Req r, Reg series) {
        Account a = account(own(r, r.i(0)));
        UserRegistrationRequest body = r.body(gson, UserRegistrationRequest.class);
        int centerId = (Integer) Http.get(body, "bowlingAlleyId");
        int laneNumber = (Integer) Http.get(body, "laneNumber");
        int position = (Integer) Http.get(body, "positionNumber");
        boolean automated = (Boolean) Http.get(body, "isAutomated");
        Integer leagueId = (Integer) Http.get(body, "leagueId");
        CenterSeed c = centerSeed(centerId);
        if (laneNumber < 1 || laneNumber > c.lanes) {
            throw new Fail(400, "There is no lane " + laneNumber + " at " + c.name + ".");
        }
        if (position < 1) {
            throw new Fail(400, "Please choose a position.");
        }
        if (leagueId != null && leagueSeed(leagueId).bowlingAlleyId != centerId) {
            throw new Fail(400, "That league does not bowl at " + c.name + ".");
        }
        if (series != null && series.completed) {
            throw new Fail(400, "That series is already completed.");
        }
        GameRec game = null;
        if (automated) {
            if (activePro(a) == null) {
                throw new Fail(403, "Automatic scoring needs a Pro membership.");
            }
            game = games.get((Integer) Http.get(body, "gameId"));
            if (game == null || !game.automated || game.end != null || game.centerId != centerId || game.lane != laneNumber) {
                throw new Fail(400, "That game is not running on lane " + laneNumber + ".");
            }
        }
        List<UserRegistrationRequest.Challenge> asked = body.getChallenges() == null
                ? Collections.emptyList() : body.getChallenges();
        for (UserRegistrationRequest.Challenge ch : asked) {
            if (ch.getChallengeId() == 0) {
                if (!accounts.containsKey(ch.getChallengerId()) || ch.getChallengerId() == a.id) {
                    throw new Fail(400, "That bowler cannot be challenged.");
                }
            } else {
                ChallengeRec open = challenges.get(ch.getChallengeId());
                if (open == null || open.to != a.id || open.toEntry != null) {
                    throw new Fail(400, "That challenge is no longer open.");
                }
            }
        }

        if (game == null) {
            game = new GameRec(next(), centerId, laneNumber, false);
            games.put(game.id, game);
        }
        game.names.putIfAbsent(position, a.name());
        Reg reg = series;
        if (reg == null) {
            reg = new Reg(next(), a.id, centerId, laneNumber, position, automated);
            regs.put(reg.id, reg);
        }
        Entry e = new Entry(next(), reg, game, position, leagueId);
        reg.entries.add(e);
        entries.add(e);
        for (UserRegistrationRequest.Challenge ch : asked) {
            if (ch.getChallengeId() == 0) {
                String type = (String) Http.get(ch, "challengeType");
                ChallengeRec rec = new ChallengeRec(next(), blank(type) ? "Scratch" : type, a.id, ch.getChallengerId(), e);
                challenges.put(rec.id, rec);
            } else {
                challenges.get(ch.getChallengeId()).toEntry = e;
            }
        }
        return Http.make(UserRegistrationResponse.class, "userRegistrationId", reg.id, "gameId", game.id);
    }

    private void finish(Entry e) {
        e.completed = true;
        if (!e.game.automated && e.game.end == null) {
            e.game.end = new Date();
        }
    }

    private Object completeGame(Req r) {
        Game.CompletionRequest body = r.body(gson, Game.CompletionRequest.class);
        finish(entry(reg(r), (Integer) Http.get(body, "gameId")));
        return EMPTY;
    }

    /** Closes the series; its games with throws count as completed. */
    private Object completeSeries(Req r) {
        own(r, r.i(0));
        Integer id = r.body(gson, GameSeries.CompletionRequest.class).getUserRegistrationId();
        Reg reg = id == null ? null : regs.get(id);
        if (reg == null || reg.userId != r.user) {
            throw new Fail(404, "There is no such series.");
        }
        reg.completed = true;
        for (Entry e : reg.entries) {
            if (!e.deleted && !e.throwsMap().isEmpty()) {
                finish(e);
            }
        }
        return EMPTY;
    }

    private Object deleteGame(Req r) {
        Entry e = entry(r);
        e.deleted = true;
        challenges.values().removeIf(ch -> ch.fromEntry == e);
        for (ChallengeRec ch : challenges.values()) {
            if (ch.toEntry == e) {
                ch.toEntry = null;
            }
        }
        return EMPTY;
    }

    private Object gamePhoto(Req r) {
        Entry e = entry(r);
        Game.PhotoUploadRequest body = r.body(gson, Game.PhotoUploadRequest.class);
        String content = (String) Http.get(body, "fileContent");
        byte[] data;
        try {
            data = content == null ? new byte[0] : Base64.getMimeDecoder().decode(content);
        } catch (IllegalArgumentException ex) {
            throw new Fail(400, "The photo is not valid base64.");
        }
        if (data.length == 0) {
            throw new Fail(400, "The photo is empty.");
        }
        e.photos.add(data);
        return next();
    }

    /**
     * Copies of the throws, latest square first, each with its frame's running score; a frame's
     * first ball (an odd square) carries the split flag when its leave is a split.
     */
    private BallThrow[] scoredThrows(TreeMap<Integer, BallThrow> t, Scoring s) {
        List<BallThrow> out = new ArrayList<>();
        for (BallThrow b : t.descendingMap().values()) {
            BallThrow copy = gson.fromJson(gson.toJson(b), BallThrow.class);
            Http.set(copy, "frameScore", s.frameScores[Scoring.frameOf(copy.getSquare()) - 1]);
            Http.set(copy, "split", copy.getSquare() % 2 == 1 && Scoring.isSplit(copy.getStandingPinsAsBinary()));
            out.add(copy);
        }
        return out.toArray(new BallThrow[0]);
    }

    /** Status 1 while the game is open, 2 once it was completed. */
    private GameSeries series(Entry e) {
        Scoring s = scoring(e);
        boolean complete = e.completed || s.tenthFilled;
        GameSeries gs = new GameSeries();
        gs.setGameSeriesId(e.id);
        gs.setGameId(e.game.id);
        gs.setGame(gameModel(e.game));
        gs.setStatus(e.completed ? 2 : 1);
        gs.setLastFrame(s.lastFrame);
        gs.setGameScore(s.total);
        gs.setBallThrows(scoredThrows(e.throwsMap(), s));
        gs.setStats(complete ? gameStats(e.reg.userId, e.game.id, e.date, s) : null);
        gs.setCompleted(complete);
        return gs;
    }

    private GameStats gameStats(int userId, int gameId, Date date, Scoring s) {
        Scoring.Tally t = s.tally;
        int average = userId == 0 ? 0 : average(userId);
        GameStats g = new GameStats();
        g.setUserId(userId);
        g.setGameId(gameId);
        g.setGameDate(date);
        g.setGameScore(s.total);
        g.setAverageScore(average);
        g.setHandicap(handicap(average));
        g.setFramesPlayed(t.frames);
        g.setStrikeCount(t.strikes);
        g.setStrikePercentage(Scoring.Tally.pct(t.strikes, t.strikeChances));
        g.setSpareCount(t.spares);
        g.setSparePercentage(Scoring.Tally.pct(t.spares, t.spareChances));
        g.setSparePercentageSinglePin(Scoring.Tally.pct(t.singlePin, t.singlePinChances));
        g.setSparePercentageMultiPin(Scoring.Tally.pct(t.multiPin, t.multiPinChances));
        g.setSparePercentageSplit(Scoring.Tally.pct(t.splits, t.splitChances));
        g.setSplitConversionPercentage(Scoring.Tally.pct(t.splits, t.splitChances));
        g.setOpenFrameCount(t.opens);
        g.setOpenFramePercentage(Scoring.Tally.pct(t.opens, t.frames));
        g.setOpenFrameSplitCount(t.openSplits);
        g.setOpenFrameSplitPercentage(Scoring.Tally.pct(t.openSplits, t.opens));
        return g;
    }

    private Object seriesList(Req r) {
        int userId = own(r, r.i(0));
        List<GameSeries.GetSeriesResponseItem> out = new ArrayList<>();
        for (Reg reg : regs.values()) {
            if (reg.userId != userId) {
                continue;
            }
            int count = 0;
            int pinfall = 0;
            for (Entry e : reg.entries) {
                if (!e.deleted) {
                    count++;
                    pinfall += scoring(e).total;
                }
            }
            if (count == 0) {
                // a series whose games were all deleted is gone
                continue;
            }
            GameSeries.GetSeriesResponseItem item = new GameSeries.GetSeriesResponseItem();
            item.setUserRegistrationId(reg.id);
            item.setBowlingAlleyId(reg.centerId);
            item.setBowlingAlleyName(centerSeed(reg.centerId).name);
            item.setLaneNumber(reg.lane);
            item.setPositionNumber(reg.position);
            item.setAutomated(reg.automated);
            item.setStatus(reg.completed ? 2 : 1);
            item.setRegistrationTime(reg.time);
            item.setGameCount(count);
            item.setSeriesPinfall(pinfall);
            out.add(0, item);
        }
        return page(out, r.qi("skip"), r.qi("take")).toArray(new GameSeries.GetSeriesResponseItem[0]);
    }

    private GameSeries[] seriesOf(Reg reg) {
        List<GameSeries> out = new ArrayList<>();
        for (Entry e : reg.entries) {
            if (!e.deleted) {
                out.add(series(e));
            }
        }
        return out.toArray(new GameSeries[0]);
    }

    private Object seriesGames(Req r) {
        return seriesOf(reg(r));
    }

    /** The bowler's series with their games, newest first, for resuming a game. */
    private Object bowlerGames(Req r) {
        int userId = own(r, r.i(0));
        List<BowlerGame> out = new ArrayList<>();
        for (Reg reg : regs.values()) {
            if (reg.userId == userId) {
                out.add(0, Http.make(BowlerGame.class, "userRegistrationID", reg.id, "positionNumber", reg.position,
                        "bowlingAlley", center(centerSeed(reg.centerId)), "gameSeries", seriesOf(reg)));
            }
        }
        return out.toArray(new BowlerGame[0]);
    }

    /**
     * Stores a ball (one-based square and frame) for the sender's position in the game; a ball on
     * the same square replaces the earlier one.
     */
    private Object postThrow(Req r) {
        BallThrow b = r.body(gson, BallThrow.class);
        if ((Integer) Http.get(b, "userId") != r.user.intValue()) {
            throw new Fail(403, "That throw belongs to another bowler.");
        }
        GameRec g = gameRec((Integer) Http.get(b, "gameId"));
        int position = (Integer) Http.get(b, "position");
        boolean registered = false;
        for (Entry e : entries) {
            registered |= e.game == g && e.position == position && e.reg.userId == r.user && !e.deleted;
        }
        if (!registered) {
            throw new Fail(403, "You are not bowling at that position of this game.");
        }
        int square = b.getSquare();
        if (square < 1 || square > 21 || b.getSquarePinLeave() < 0 || b.getSquarePinLeave() > 10) {
            throw new Fail(400, "That throw is not valid.");
        }
        b.setFrame(Scoring.frameOf(square));
        TreeMap<Integer, BallThrow> t = g.at(position);
        t.put(square, b);
        // a first ball that became a strike takes the frame's second ball with it
        if (square < 19 && square % 2 == 1 && Scoring.pins(b) == 10) {
            t.remove(square + 1);
        }
        BallThrow first = t.get(19);
        BallThrow second = t.get(20);
        if (first != null && second != null && Scoring.pins(first) < 10 && Scoring.pins(first) + Scoring.pins(second) < 10) {
            t.remove(21);
        }
        return EMPTY;
    }

    /** The square of the next ball, or -1 when the game is over. */
    private static int nextSquare(TreeMap<Integer, BallThrow> t) {
        for (int f = 1; f <= 9; f++) {
            int first = 2 * f - 1;
            if (!t.containsKey(first)) {
                return first;
            }
            if (Scoring.pins(t.get(first)) < 10 && !t.containsKey(first + 1)) {
                return first + 1;
            }
        }
        for (int square = 19; square <= 20; square++) {
            if (!t.containsKey(square)) {
                return square;
            }
        }
        int a = Scoring.pins(t.get(19));
        int b = Scoring.pins(t.get(20));
        return (a == 10 || a + b == 10) && !t.containsKey(21) ? 21 : -1;
    }

    /** Whether the ball on this square meets a full rack. */
    private static boolean freshRack(TreeMap<Integer, BallThrow> t, int square) {
        if (square < 19) {
            return square % 2 == 1;
        }
        if (square == 19) {
            return true;
        }
        int a = Scoring.pins(t.get(19));
        if (square == 20) {
            return a == 10;
        }
        return a < 10 || Scoring.pins(t.get(20)) == 10;
    }

    // ---- stats ----

    private Object userStats(Req r) {
        Scoring.Tally t = tally(done(account(r.i(0)).id, null, null));
        int average = Math.round(t.average());
        return new UserStats[]{Http.make(UserStats.class, "averageScore", t.average(),
                "averageFrameScore", t.frames == 0 ? 0f : Math.round(10f * t.pinfall / t.frames) / 10f,
                "gamesPlayed", t.games, "handicap", handicap(average), "highGame", t.high,
                "strikePercentage", Scoring.Tally.pct(t.strikes, t.strikeChances),
                "sparePercentage", Scoring.Tally.pct(t.spares, t.spareChances),
                "sparePercentageSinglePin", Scoring.Tally.pct(t.singlePin, t.singlePinChances),
                "sparePercentageMultiPin", Scoring.Tally.pct(t.multiPin, t.multiPinChances),
                "sparePercentageSplit", Scoring.Tally.pct(t.splits, t.splitChances),
                "openFramePercentage", Scoring.Tally.pct(t.opens, t.frames))};
    }

    /** How often the leave was converted: by this bowler ("BOWLER") and by everyone ("ALL"). */
    private Object throwStats(Req r) {
        int userId = account(r.i(0)).id;
        String leave = r.q("binaryValue");
        if (leave == null) {
            throw new Fail(400, "Which leave?");
        }
        int[] mine = new int[2];
        int[] all = new int[2];
        for (Entry e : entries) {
            int[] c = e.deleted ? null : scoring(e).leaves.get(leave);
            if (c != null) {
                all[0] += c[0];
                all[1] += c[1];
                if (e.reg.userId == userId) {
                    mine[0] += c[0];
                    mine[1] += c[1];
                }
            }
        }
        String name = Scoring.leaveName(leave);
        return new ThrowStats[]{
                Http.make(ThrowStats.class, "type", "BOWLER", "pinLeaveName", name, "percentConverting", mine[0] == 0 ? 0 : Math.round(100f * mine[1] / mine[0])),
                Http.make(ThrowStats.class, "type", "ALL", "pinLeaveName", name, "percentConverting", all[0] == 0 ? 0 : Math.round(100f * all[1] / all[0]))};
    }

    private Object gameStatsList(Req r) {
        int userId = account(r.i(0)).id;
        boolean onlyCompleted = !"false".equalsIgnoreCase(r.q("onlyCompleted"));
        List<GameStats> out = new ArrayList<>();
        for (Entry e : entries) {
            if (e.reg.userId == userId && !e.deleted && (!onlyCompleted || complete(e))) {
                out.add(0, gameStats(userId, e.game.id, e.date, scoring(e)));
            }
        }
        return page(out, r.qi("skip"), r.qi("take")).toArray(new GameStats[0]);
    }

    // ---- social ----

    private List<Integer> followers(int userId) {
        List<Integer> ids = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (a.following.contains(userId)) {
                ids.add(a.id);
            }
        }
        return ids;
    }

    private Object followingDetail(Req r) {
        Account a = account(r.i(0));
        if (!a.following.contains(r.i(1))) {
            throw new Fail(404, "Not following.");
        }
        return bowler(account(r.i(1)), r.user);
    }

    private Object follow(Req r) {
        Account a = account(own(r, r.i(0)));
        int other = account((Integer) Http.get(r.body(gson, Bowler.FollowRequest.class), "bowlerId")).id;
        if (other == a.id) {
            throw new Fail(400, "You cannot follow yourself.");
        }
        a.following.add(other);
        return EMPTY;
    }

    private Object unfollow(Req r) {
        account(own(r, r.i(0))).following.remove(r.i(1));
        return EMPTY;
    }

    /** Bowlers whose name holds every word searched for. */
    private Object search(Req r) {
        String name = r.q("name");
        List<Integer> ids = new ArrayList<>();
        if (name != null && "bowlers".equalsIgnoreCase(r.q("type"))) {
            for (Account a : accounts.values()) {
                boolean all = true;
                for (String word : name.toLowerCase().trim().split("\\s+")) {
                    all &= a.name().toLowerCase().contains(word);
                }
                if (all) {
                    ids.add(a.id);
                }
            }
        }
        return page(ids, r, r.user);
    }

    /** Other bowlers who registered a game in the last two hours, latest first. */
    private Object activeBowlers(Req r) {
        List<Integer> ids = new ArrayList<>();
        long since = System.currentTimeMillis() - ACTIVE_MILLIS;
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry e = entries.get(i);
            if (e.date.getTime() >= since && e.reg.userId != r.user && !ids.contains(e.reg.userId)) {
                ids.add(e.reg.userId);
            }
        }
        return page(ids, r, r.user);
    }

    /** Other bowlers, closest average first. */
    private Object possibleChallengers(Req r) {
        int userId = account(r.i(0)).id;
        int mine = average(userId);
        List<Integer> ids = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (a.id != userId) {
                ids.add(a.id);
            }
        }
        ids.sort(Comparator.comparingInt(id -> Math.abs(average(id) - mine)));
        return page(ids, r, r.user);
    }

    /** Bowlers with completed games by average, highest first: everywhere, or at one center. */
    private Object leaderboard(Req r) {
        Integer centerId = r.qi("bowlingalleyid");
        if (centerId != null) {
            centerSeed(centerId);
        }
        List<Bowler> out = new ArrayList<>();
        for (Account a : accounts.values()) {
            Scoring.Tally t = tally(done(a.id, centerId, null));
            if (t.games > 0) {
                Bowler b = bowler(a, r.user);
                Http.set(b, "averageScore", Math.round(t.average()));
                out.add(b);
            }
        }
        out.sort((a, b) -> b.getAverageScore() - a.getAverageScore());
        return out.toArray(new Bowler[0]);
    }

    // ---- challenges ----

    /** Any bowler's: a profile loads them whoever it shows. */
    private Object incomingChallenges(Req r) {
        int userId = account(r.i(0)).id;
        List<Challenge> out = new ArrayList<>();
        for (ChallengeRec ch : challenges.values()) {
            if (ch.to == userId && ch.toEntry == null) {
                out.add(Http.make(Challenge.class, "challengeId", ch.id, "challengerId", ch.from,
                        "challengerName", bowlerName(ch.from), "challengeType", ch.type, "challengeDate", ch.date));
            }
        }
        return out.toArray(new Challenge[0]);
    }

    private Object rejectChallenge(Req r) {
        int userId = own(r, r.i(0));
        Integer id = r.qi("challengeId");
        ChallengeRec ch = id == null ? null : challenges.get(id);
        if (ch == null || (ch.to != userId && ch.from != userId)) {
            throw new Fail(404, "There is no such challenge.");
        }
        challenges.remove(ch.id);
        return EMPTY;
    }

    /** The bowler's challenges whose two games are both completed, seen from the bowler's side. */
    private List<ChallengeResult> results(int userId) {
        List<ChallengeResult> out = new ArrayList<>();
        for (ChallengeRec ch : challenges.values()) {
            if (ch.toEntry == null || (ch.from != userId && ch.to != userId)) {
                continue;
            }
            Entry mine = ch.from == userId ? ch.fromEntry : ch.toEntry;
            Entry theirs = ch.from == userId ? ch.toEntry : ch.fromEntry;
            int other = theirs.reg.userId;
            if (!complete(mine) || !complete(theirs)) {
                continue;
            }
            Scoring sm = scoring(mine);
            Scoring st = scoring(theirs);
            boolean handicapped = "handicap".equalsIgnoreCase(ch.type);
            int a = sm.total + (handicapped ? handicap(average(userId)) : 0);
            int b = st.total + (handicapped ? handicap(average(other)) : 0);
            out.add(Http.make(ChallengeResult.class, "challengerId", other, "challengerName", bowlerName(other),
                    "challengeType", ch.type, "challengeDate", ch.date, "win", a > b, "tie", a == b,
                    "bowlerGameCenter", centerSeed(mine.game.centerId).name, "bowlerStrikes", sm.tally.strikes,
                    "bowlerSpares", sm.tally.spares, "bowlerScore", sm.total,
                    "challengerGameCenter", centerSeed(theirs.game.centerId).name, "challengerStrikes", st.tally.strikes,
                    "challengerSpares", st.tally.spares, "challengerScore", st.total));
        }
        return out;
    }

    private int[] wonLost(int userId) {
        int[] wl = new int[2];
        for (ChallengeResult c : results(userId)) {
            if (c.isWin()) {
                wl[0]++;
            } else if (!c.isTie()) {
                wl[1]++;
            }
        }
        return wl;
    }

    // ---- points, offers, vouchers ----

    private static int redeemed(Account a) {
        int points = 0;
        for (Voucher v : a.vouchers) {
            points += v.offer.points;
        }
        return points;
    }

    private CenterRedemptionOffer offer(OfferSeed o) {
        return Http.make(CenterRedemptionOffer.class, "iD", o.id, "description", o.description, "points", o.points, "type", o.type);
    }

    private Object offers(Req r) {
        int centerId = centerSeed(r.i(0)).centerId;
        boolean activeOnly = "true".equalsIgnoreCase(r.q("activeOnly"));
        List<CenterRedemptionOffer> out = new ArrayList<>();
        for (OfferSeed o : seed.offers) {
            if (o.bowlingAlleyId == centerId && (o.active || !activeOnly)) {
                out.add(offer(o));
            }
        }
        return page(out, r.qi("skip"), r.qi("take")).toArray(new CenterRedemptionOffer[0]);
    }

    /** Spends points (one per pin of completed games) on an offer; the balance must cover it. */
    private Object redeemOffer(Req r) {
        Account a = account(own(r, r.i(0)));
        CenterRedemptionOffer.RedeemCenterOfferRequest body = r.body(gson, CenterRedemptionOffer.RedeemCenterOfferRequest.class);
        Integer offerId = (Integer) Http.get(body, "redemptionId");
        Integer centerId = (Integer) Http.get(body, "bowlingAlleyId");
        OfferSeed offer = null;
        for (OfferSeed o : seed.offers) {
            if (offerId != null && o.id == offerId && (centerId == null || o.bowlingAlleyId == centerId)) {
                offer = o;
            }
        }
        if (offer == null || !offer.active) {
            throw new Fail(404, "This offer is not available.");
        }
        int balance = tally(done(a.id, null, null)).pinfall - redeemed(a);
        if (balance < offer.points) {
            throw new Fail(400, "You need " + (offer.points - balance) + " more points to redeem this offer.");
        }
        String code;
        do {
            code = UUID.randomUUID().toString().replace("-", "").substring(0, 10).toUpperCase(Locale.US);
        } while (findVoucher(code) != null);
        Voucher v = new Voucher(code, offer);
        a.vouchers.add(v);
        return voucher(v, false);
    }

    private Voucher findVoucher(String code) {
        for (Account a : accounts.values()) {
            for (Voucher v : a.vouchers) {
                if (v.code.equalsIgnoreCase(code)) {
                    return v;
                }
            }
        }
        return null;
    }

    private Voucher voucherOf(Account a, String code) {
        for (Voucher v : a.vouchers) {
            if (code != null && v.code.equalsIgnoreCase(code.trim())) {
                return v;
            }
        }
        throw new Fail(404, "There is no such voucher.");
    }

    private UserVoucher voucher(Voucher v, boolean withBarCode) {
        return Http.make(UserVoucher.class, "redemptionCode", v.code, "redemptionDescription", v.offer.description,
                "redemptionType", v.offer.type, "pointsRedeemed", v.offer.points, "bowlingAlleyId", v.offer.bowlingAlleyId,
                "bowlingAlleyName", centerSeed(v.offer.bowlingAlleyId).name, "collectedDate", v.collected,
                "redemptionBarCode", withBarCode ? barCode(v.code) : null);
    }

    private Object vouchers(Req r) {
        List<UserVoucher> out = new ArrayList<>();
        for (Voucher v : account(own(r, r.i(0))).vouchers) {
            out.add(0, voucher(v, false));
        }
        return out.toArray(new UserVoucher[0]);
    }

    private Object voucherDetail(Req r) {
        return voucher(voucherOf(account(own(r, r.i(0))), r.p(1)), true);
    }

    private Object collectVoucher(Req r) {
        Account a = account(own(r, r.i(0)));
        Voucher v = voucherOf(a, (String) Http.get(r.body(gson, UserVoucher.RedeemRequest.class), "redemptionCode"));
        if (v.collected != null) {
            throw new Fail(400, "This voucher was already used.");
        }
        v.collected = new Date();
        return voucher(v, false);
    }

    /** A PNG of bars drawn from the code's bits (thick for 1, thin for 0), base64. */
    private static String barCode(String code) {
        List<Integer> bars = new ArrayList<>(List.of(2, 1, 2, 1));
        for (byte c : code.getBytes(java.nio.charset.StandardCharsets.US_ASCII)) {
            for (int bit = 7; bit >= 0; bit--) {
                bars.add((c >> bit & 1) == 1 ? 3 : 1);
                bars.add(1);
            }
        }
        bars.addAll(List.of(2, 1, 2));
        int width = 20;
        for (int b : bars) {
            width += 2 * b;
        }
        BufferedImage image = new BufferedImage(width, 80, BufferedImage.TYPE_BYTE_GRAY);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < 80; y++) {
                image.setRGB(x, y, 0xFFFFFF);
            }
        }
        int x = 10;
        for (int i = 0; i < bars.size(); i++) {
            int w = 2 * bars.get(i);
            if (i % 2 == 0) {
                for (int dx = 0; dx < w; dx++) {
                    for (int y = 8; y < 72; y++) {
                        image.setRGB(x + dx, y, 0);
                    }
                }
            }
            x += w;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
