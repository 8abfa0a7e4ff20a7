package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plumbing shared by the two stand-in servers: a JDK HttpServer on 127.0.0.1, routes matched in
 * order, requests and replies, and filling the app's model classes (most have getters only).
 */
final class Http {

    private Http() {
    }

    /** A refused call: the status and the text the app shows as the error. */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request, with the path parts that the route's {} placeholders matched. */
    static final class Req {
        final HttpExchange exchange;
        final String[] params;
        final Map<String, String> query = new HashMap<>();
        final byte[] body;
        /** The bowler of the session, for routes that need one. */
        Integer user;

        Req(HttpExchange exchange, String[] params) throws IOException {
            this.exchange = exchange;
            this.params = params;
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                    query.put(key.toLowerCase(), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        String p(int i) {
            return params[i];
        }

        /** A numeric path part. */
        int i(int i) {
            try {
                return Integer.parseInt(params[i]);
            } catch (NumberFormatException e) {
                throw new Fail(400, "Bad number: " + params[i]);
            }
        }

        /** A query value, or null when absent, empty or the text null. */
        String q(String name) {
            String v = query.get(name.toLowerCase());
            return v == null || v.isEmpty() || v.equals("null") ? null : v;
        }

        Integer qi(String name) {
            String v = q(name);
            try {
                return v == null ? null : Integer.valueOf(v);
            } catch (NumberFormatException e) {
                throw new Fail(400, "Bad number: " + v);
            }
        }

        Double qd(String name) {
            String v = q(name);
            try {
                return v == null ? null : Double.valueOf(v);
            } catch (NumberFormatException e) {
                throw new Fail(400, "Bad number: " + v);
            }
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The body read with the given Gson into the given model class. */
        <T> T body(Gson gson, Class<T> type) {
            try {
                T value = gson.fromJson(text(), type);
                if (value == null) {
                    throw new Fail(400, "A request body is required.");
                }
                return value;
            } catch (com.google.gson.JsonParseException e) {
                throw new Fail(400, "Bad request body: " + e.getMessage());
            }
        }
    }

    /** What a handler answers when it does not answer plain JSON. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    static Reply text(int status, String text) {
        return new Reply(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static Reply html(String title, String content) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + content + "</body></html>";
        return new Reply(200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static Reply redirect(String location) {
        Reply r = new Reply(302, "text/plain", new byte[0]);
        r.headers.put("Location", location);
        return r;
    }

    static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    interface Handler {
        /** Returns a Reply, or any other value (null included) to be written as JSON. */
        Object handle(Req r) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final boolean auth;
        final Handler handler;

        Route(String method, Pattern pattern, boolean auth, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.auth = auth;
            this.handler = handler;
        }
    }

    /** Hooks a server gives to the shared loop. */
    interface Host {
        /** Sets r.user from the request's session, or throws a Fail. */
        void authenticate(Req r);

        Gson gson();
    }

    /**
     * Routes tried in the order added. A template's {} stands for one path segment; matching
     * ignores case, as the paths the app sends mix cases.
     */
    static final class Router {
        private final List<Route> routes = new ArrayList<>();

        void add(String method, String template, boolean auth, Handler handler) {
            String regex = Pattern.quote(template).replace("{}", "\\E([^/]*)\\Q");
            routes.add(new Route(method, Pattern.compile(regex, Pattern.CASE_INSENSITIVE), auth, handler));
        }

        /** Starts a server on 127.0.0.1 (port 0 = a free port) that answers through these routes. */
        HttpServer start(int port, Host host) throws IOException {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", exchange -> serve(exchange, host));
            server.start();
            return server;
        }

        private void serve(HttpExchange exchange, Host host) throws IOException {
            Reply reply;
            try {
                synchronized (host) {
                    reply = dispatch(exchange, host);
                }
            } catch (Fail f) {
                reply = text(f.status, f.getMessage());
            } catch (Exception e) {
                System.err.println("stand-in: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": " + e);
                reply = text(500, "Server error: " + e);
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            for (Map.Entry<String, String> h : reply.headers.entrySet()) {
                exchange.getResponseHeaders().add(h.getKey(), h.getValue());
            }
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }

        private Reply dispatch(HttpExchange exchange, Host host) throws Exception {
            String path = exchange.getRequestURI().getRawPath();
            boolean pathFound = false;
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(path);
                if (!m.matches()) {
                    continue;
                }
                pathFound = true;
                if (!route.method.equals(exchange.getRequestMethod())) {
                    continue;
                }
                String[] params = new String[m.groupCount()];
                for (int i = 0; i < params.length; i++) {
                    params[i] = decode(m.group(i + 1));
                }
                Req r = new Req(exchange, params);
                if (route.auth) {
                    host.authenticate(r);
                }
                Object result = route.handler.handle(r);
                if (result instanceof Reply) {
                    return (Reply) result;
                }
                return new Reply(200, "application/json; charset=UTF-8", host.gson().toJson(result).getBytes(StandardCharsets.UTF_8));
            }
            throw new Fail(pathFound ? 405 : 404, "No such call: " + exchange.getRequestMethod() + " " + path);
        }
    }

    static String decode(String s) {
        // Turns '+' into %2B before decoding so a plus sign stays a plus, unlike URLDecoder on its
        // own, which decodes '+' as a space as form encoding does.
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    // Filling and reading the app's model classes

    private static final Gson PLAIN = new Gson();

    /** A model instance with the named fields set: make(Center.class, "centerId", 1, "name", "x"). */
    static <T> T make(Class<T> type, Object... fieldsAndValues) {
        T model = PLAIN.fromJson("{}", type);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            set(model, (String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return model;
    }

    static void set(Object model, String name, Object value) {
        try {
            field(model.getClass(), name).set(model, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field of a request model that declares no getter for it. */
    static Object get(Object model, String name) {
        try {
            return field(model.getClass(), name).get(model);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new IllegalStateException(type.getSimpleName() + " has no field " + name);
    }

    /** The part called name of a multipart/form-data body, as {content type, bytes}, or null. */
    static Object[] multipartPart(Req r, String name) {
        String type = r.header("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String boundary = type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = r.body;
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0 || next < 0) {
                return null;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"" + name + "\"")) {
                String partType = "application/octet-stream";
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) {
                        partType = line.substring(13).trim();
                    }
                }
                byte[] data = new byte[next - headersEnd - 4];
                System.arraycopy(body, headersEnd + 4, data, 0, data.length);
                return new Object[]{partType, data};
            }
            start = next + 2;
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
