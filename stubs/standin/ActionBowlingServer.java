package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.privotra.app.core.models.ABBowlerContests;
import com.privotra.app.core.models.ABCenterAllowedResponse;
import com.privotra.app.core.models.ABContest;
import com.privotra.app.core.models.ABGameContestResponse;
import com.privotra.app.core.models.ABGameRequest;
import com.privotra.app.core.models.ABGameScoreRequest;
import com.privotra.app.core.models.ABLaneAd;
import com.privotra.app.core.models.ABResponse;
import com.privotra.app.core.models.ABScoreRequest;
import com.privotra.app.core.models.ABTokenRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import standin.Http.Fail;
import standin.Http.Req;
import standin.Seed.ContestSeed;

/**
 * Stand-in for the Action Bowling host: the calls listed in shared/SERVER.md, with plain Gson (the
 * JSON keys are the model field names), and the small pages the app's WebView opens. Contests come
 * from the seed file; a token login is accepted only for a live session of the given ApiServer,
 * which also tells whose game a game id is.
 */
public class ActionBowlingServer implements Http.Host {

    private static final String COOKIE = "ab_session";
    private static final Object EMPTY = new JsonObject();

    private final Gson gson = new Gson();
    private final ApiServer api;
    private final Seed seed;
    private final HttpServer server;

    /** Site sessions from token logins: cookie value to bowler. */
    private final Map<String, Integer> cookies = new HashMap<>();
    /** Bowlers who joined Action Bowling on the add page. */
    private final Set<Integer> actionBowlers = new LinkedHashSet<>();
    /** The contests each game was entered in. */
    private final Map<Integer, Set<String>> gameContests = new HashMap<>();
    /** Per contest and bowler: game id to submitted score, in submission order. */
    private final Map<String, Map<Integer, LinkedHashMap<Integer, Integer>>> scores = new HashMap<>();
    /** Per contest: bowlers who sent a score card (/enter), and the score card photos. */
    private final Map<String, Set<Integer>> entrants = new HashMap<>();
    private final List<byte[]> scoreCards = new ArrayList<>();

    /** Starts the server on 127.0.0.1 at the given port (0 = a free port), backed by the API stand-in. */
    public ActionBowlingServer(int port, ApiServer api) throws IOException {
        this.api = api;
        this.seed = api.seed;
        Http.Router r = new Http.Router();
        r.add("GET", "/v3/ads/background/lane", false, q -> Http.make(ABLaneAd.class, "background", seed.laneAdBackground));
        r.add("POST", "/v3/game/add", false, this::addGame);
        r.add("GET", "/v3/game/{}/contests", false, q -> contestsOf(q.i(0), q));
        r.add("POST", "/v3/game/submit", false, this::submit);
        r.add("DELETE", "/v3/game/{}/delete", false, this::deleteGame);
        r.add("POST", "/enter/{}", false, this::enter);
        r.add("GET", "/v3/bowler/{}/actionbowler", false, q -> Http.make(ABResponse.class, "actionBowler", actionBowlers.contains(q.i(0))));
        r.add("POST", "/tokenlogin", false, this::tokenLogin);
        r.add("GET", "/myContests/available/{}", false, this::centerContests);
        r.add("GET", "/v3/center/{}/allowed", false, this::allowed);
        // pages
        r.add("GET", "/", false, this::lobby);
        r.add("GET", "/lobby", false, this::lobby);
        r.add("GET", "/signIn", false, q -> Http.html("Sign in", "<p>Please sign in to Action Bowling from the app.</p>"));
        r.add("GET", "/addActionBowling/{}", false, this::addPage);
        r.add("GET", "/addActionBowling/{}/join", false, this::join);
        r.add("GET", "/contest/{}/standings", false, this::standingsPage);
        r.add("GET", "/exit", false, q -> Http.html("Goodbye", "<p>You have left Action Bowling.</p>"));
        server = r.start(port, this);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public Gson gson() {
        return gson;
    }

    @Override
    public void authenticate(Req r) {
        // the calls find their bowler through cookieUser or the game
    }

    /** The bowler of the site session cookie, or null. */
    private Integer cookieUser(Req r) {
        String header = r.header("Cookie");
        if (header != null) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE) && cookies.containsKey(kv[1])) {
                    return cookies.get(kv[1]);
                }
            }
        }
        return null;
    }

    /** Whose scores a game's submission counts for: the signed-in bowler if bowling in it, else its first bowler. */
    private int bowlerOf(int gameId, Req r) {
        List<Integer> bowlers = api.bowlersOfGame(gameId);
        Integer signedIn = cookieUser(r);
        if (signedIn != null && (bowlers.contains(signedIn) || bowlers.isEmpty())) {
            return signedIn;
        }
        return bowlers.isEmpty() ? 0 : bowlers.get(0);
    }

    private boolean live(ContestSeed c) {
        Date now = new Date();
        return !seed.day(c.startInDays).after(now) && seed.day(c.startInDays + c.lengthDays).after(now);
    }

    private ContestSeed contest(String id) {
        ContestSeed c = id == null ? null : seed.contest(id);
        if (c == null) {
            throw new Fail(400, "There is no contest " + id + ".");
        }
        return c;
    }

    private LinkedHashMap<Integer, Integer> scoresOf(String contestId, int bowler) {
        return scores.computeIfAbsent(contestId, k -> new HashMap<>()).computeIfAbsent(bowler, k -> new LinkedHashMap<>());
    }

    private ABGameContestResponse.Contest contestState(ContestSeed c, int bowler) {
        LinkedHashMap<Integer, Integer> s = scoresOf(c.id, bowler);
        return Http.make(ABGameContestResponse.Contest.class, "id", c.id, "inProgress", s.size() < c.games,
                "scores", s.values().toArray(new Integer[0]));
    }

    /** The game's contests with the bowler's scores; 401 when the game is in none. */
    private Object contestsOf(int gameId, Req r) {
        Set<String> ids = gameContests.get(gameId);
        if (ids == null || ids.isEmpty()) {
            throw new Fail(401, "This game is in no contest.");
        }
        int bowler = bowlerOf(gameId, r);
        List<ABGameContestResponse.Contest> out = new ArrayList<>();
        for (String id : ids) {
            out.add(contestState(contest(id), bowler));
        }
        return Http.make(ABGameContestResponse.class, "contests", out.toArray(new ABGameContestResponse.Contest[0]));
    }

    private Object addGame(Req r) {
        ABGameRequest body = r.body(gson, ABGameRequest.class);
        int gameId = (Integer) Http.get(body, "gameId");
        String[] ids = (String[]) Http.get(body, "contestIds");
        if (ids == null || ids.length == 0) {
            throw new Fail(400, "No contest was chosen.");
        }
        if (api.bowlersOfGame(gameId).isEmpty()) {
            throw new Fail(400, "There is no game " + gameId + ".");
        }
        for (String id : ids) {
            if (!live(contest(id))) {
                throw new Fail(400, "The contest " + id + " is not running.");
            }
        }
        gameContests.computeIfAbsent(gameId, k -> new LinkedHashSet<>()).addAll(Arrays.asList(ids));
        return EMPTY;
    }

    /** Counts the game's score in each of its contests that still wants games. */
    private Object submit(Req r) {
        ABGameScoreRequest body = r.body(gson, ABGameScoreRequest.class);
        int gameId = (Integer) Http.get(body, "gameId");
        int score = (Integer) Http.get(body, "score");
        if (score < 0 || score > 300) {
            throw new Fail(400, "A score is between 0 and 300.");
        }
        Set<String> ids = gameContests.get(gameId);
        if (ids == null || ids.isEmpty()) {
            throw new Fail(401, "This game is in no contest.");
        }
        int bowler = bowlerOf(gameId, r);
        for (String id : ids) {
            LinkedHashMap<Integer, Integer> s = scoresOf(id, bowler);
            if (s.containsKey(gameId) || s.size() < contest(id).games) {
                s.put(gameId, score);
            }
        }
        return contestsOf(gameId, r);
    }

    private Object deleteGame(Req r) {
        int gameId = r.i(0);
        gameContests.remove(gameId);
        for (Map<Integer, LinkedHashMap<Integer, Integer>> byBowler : scores.values()) {
            for (LinkedHashMap<Integer, Integer> s : byBowler.values()) {
                s.remove(gameId);
            }
        }
        return EMPTY;
    }

    /** A contest entry with the score card photo; the contest is in the path or the body. */
    private Object enter(Req r) {
        ABScoreRequest body = r.body(gson, ABScoreRequest.class);
        Set<String> ids = new LinkedHashSet<>();
        if (!r.p(0).isEmpty()) {
            ids.add(r.p(0));
        }
        String[] bodyIds = (String[]) Http.get(body, "contestIds");
        if (bodyIds != null) {
            ids.addAll(Arrays.asList(bodyIds));
        }
        if (ids.isEmpty()) {
            throw new Fail(400, "No contest was given.");
        }
        ABScoreRequest.PhotoData[] photos = (ABScoreRequest.PhotoData[]) Http.get(body, "photos");
        String data = photos == null || photos.length == 0 || photos[0] == null ? null : (String) Http.get(photos[0], "data");
        byte[] photo;
        try {
            photo = data == null ? new byte[0] : Base64.getMimeDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            photo = new byte[0];
        }
        if (photo.length == 0) {
            throw new Fail(400, "A photo of the score card is required.");
        }
        for (String id : ids) {
            contest(id);
        }
        Integer bowler = cookieUser(r);
        for (String id : ids) {
            entrants.computeIfAbsent(id, k -> new LinkedHashSet<>()).add(bowler == null ? 0 : bowler);
        }
        scoreCards.add(photo);
        return EMPTY;
    }

    /** Answers with the site session in a set-cookie header, for a live API session of that bowler. */
    private Object tokenLogin(Req r) {
        ABTokenRequest body = r.body(gson, ABTokenRequest.class);
        Integer user = api.sessionUser((String) Http.get(body, "sessionToken"));
        if (user == null || user != (int) (Integer) Http.get(body, "userId")) {
            throw new Fail(401, "Your session is not valid.");
        }
        String sid = UUID.randomUUID().toString();
        cookies.put(sid, user);
        Http.Reply reply = new Http.Reply(200, "application/json; charset=UTF-8", "{}".getBytes());
        reply.headers.put("set-cookie", COOKIE + "=" + sid + "; Path=/; HttpOnly");
        return reply;
    }

    /** Bowlers taking part in a contest: through entered games or score cards. */
    private int entries(ContestSeed c) {
        Set<Integer> bowlers = new LinkedHashSet<>(entrants.getOrDefault(c.id, Set.of()));
        for (Map.Entry<Integer, Set<String>> g : gameContests.entrySet()) {
            if (g.getValue().contains(c.id)) {
                bowlers.addAll(api.bowlersOfGame(g.getKey()));
            }
        }
        return bowlers.size();
    }

    private List<ContestSeed> liveAt(int centerId) {
        List<ContestSeed> out = new ArrayList<>();
        for (ContestSeed c : seed.contests) {
            boolean here = false;
            for (int id : c.centerIds) {
                here |= id == centerId;
            }
            if (here && live(c)) {
                out.add(c);
            }
        }
        return out;
    }

    /** The live contests at a center: JSON when the jsonOnly header is sent, else a page. */
    private Object centerContests(Req r) {
        List<ContestSeed> live = liveAt(r.i(0));
        if (r.header("jsonOnly") == null) {
            StringBuilder list = new StringBuilder("<ul>");
            for (ContestSeed c : live) {
                list.append("<li><a href=\"/contest/").append(c.id).append("/standings\">").append(Http.escape(c.name)).append("</a></li>");
            }
            return Http.html("Contests", list.append("</ul>").toString());
        }
        List<ABContest> out = new ArrayList<>();
        for (ContestSeed c : live) {
            out.add(Http.make(ABContest.class, "id", c.id, "name", c.name, "entries", entries(c), "prizeFund", c.prizeFund));
        }
        return Http.make(ABBowlerContests.class, "live", out.toArray(new ABContest[0]));
    }

    private Object allowed(Req r) {
        Seed.CenterSeed c = seed.center(r.i(0));
        if (c == null) {
            throw new Fail(404, "There is no such center.");
        }
        return Http.make(ABCenterAllowedResponse.class, "allowed", c.actionBowling);
    }

    // ---- pages ----

    private Object lobby(Req r) {
        Integer user = cookieUser(r);
        StringBuilder page = new StringBuilder(user == null ? "<p>You are not signed in. <a href=\"/signIn\">Sign in</a></p>"
                : "<p>Signed in as " + Http.escape(api.bowlerName(user)) + ".</p>");
        page.append("<h2>Live contests</h2><ul>");
        for (ContestSeed c : seed.contests) {
            if (live(c)) {
                page.append("<li><a href=\"/contest/").append(c.id).append("/standings\">").append(Http.escape(c.name))
                        .append("</a> - $").append(Http.escape(c.prizeFund)).append(", ").append(c.games).append(" game(s)</li>");
            }
        }
        return Http.html("Action Bowling", page.append("</ul><p><a href=\"/exit\">Exit</a></p>").toString());
    }

    private Object addPage(Req r) {
        if (!Integer.valueOf(r.i(0)).equals(cookieUser(r))) {
            return Http.redirect("/signIn");
        }
        return Http.html("Join Action Bowling", "<p>Enter your games in contests at your center.</p><p><a href=\"/addActionBowling/"
                + r.i(0) + "/join\">Join now</a></p>");
    }

    private Object join(Req r) {
        if (!Integer.valueOf(r.i(0)).equals(cookieUser(r))) {
            return Http.redirect("/signIn");
        }
        actionBowlers.add(r.i(0));
        return Http.redirect("/lobby");
    }

    /** Bowlers by the total of their scores in the contest. */
    private Object standingsPage(Req r) {
        ContestSeed c = contest(r.p(0));
        List<Map.Entry<Integer, Integer>> totals = new ArrayList<>();
        for (Map.Entry<Integer, LinkedHashMap<Integer, Integer>> b : scores.getOrDefault(c.id, Map.of()).entrySet()) {
            int total = 0;
            for (int s : b.getValue().values()) {
                total += s;
            }
            if (!b.getValue().isEmpty()) {
                totals.add(Map.entry(b.getKey(), total));
            }
        }
        totals.sort((a, b) -> b.getValue() - a.getValue());
        StringBuilder table = new StringBuilder("<table><tr><th>Bowler</th><th>Total</th></tr>");
        for (Map.Entry<Integer, Integer> t : totals) {
            table.append("<tr><td>").append(Http.escape(api.bowlerName(t.getKey()))).append("</td><td>").append(t.getValue()).append("</td></tr>");
        }
        return Http.html(Http.escape(c.name), table.append("</table>").toString());
    }
}
