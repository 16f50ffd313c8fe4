/*
 * Stand-in for the SDK's HTTP backend, used by the tests and the example. It is not the real
 * service: it keeps games, sessions, accounts, roles and orders in memory and answers in the
 * shapes the SDK's callers read (init parsing, session refresh, role upload, heartbeat,
 * union channel adapter, crash logger and the login/pay page bridge).
 *
 * Known paths answer HTTP 200 with a JSON body {"code":..,"msg":..,"data":{..}}; the outcome is
 * in "code" (200 ok, 300 union init / web pay, 100401 session invalid, 500 heartbeat for an unknown
 * user, 400 bad request, 401 refused credentials, 403 unknown user token, 404 unknown game).
 */
package qybackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.zip.GZIPInputStream;

public final class QyBackendServer {

    public static final String WEB_GAME_ID = "1001";
    public static final String UNION_GAME_ID = "2001";
    public static final int SESSION_INVALID = 100401;

    public static final String INIT = "/game/init";
    public static final String REFRESH_TOKEN = "/game/refreshToken";
    public static final String ROLE_UPLOAD = "/game/roleUpload";
    public static final String HEARTBEAT = "/game/heartbeat";
    public static final String PACK_LOG = "/game/packLog";
    public static final String CHECK_USER = "/game/checkUser";
    public static final String CREATE_PAY = "/game/createPay";
    public static final String LOGIN = "/login";
    public static final String PAY = "/pay";
    public static final String PAGE = "/page/";

    /** A game the server knows; setters chain and take effect on the next init. */
    public final class Game {
        public final String gid;
        private volatile boolean union;
        private volatile boolean webPay;
        private volatile boolean popup;
        private volatile String noticeUrl = "";
        private volatile String strongUrl = "";
        private volatile boolean optional;
        private volatile int screen;
        private volatile int privacy;
        private final Set<String> omitted = java.util.concurrent.ConcurrentHashMap.newKeySet();

        private Game(String gid) { this.gid = gid; }

        /** Leaves these keys out of the init answer's data (e.g. "sessionToken"). */
        public Game omit(String... keys) { omitted.addAll(java.util.Arrays.asList(keys)); return this; }

        /** Union games answer init with code 300 and plugin "union". */
        public Game union(boolean on) { union = on; return this; }

        /** Union create-pay answers 300 with a payUrl instead of an order. */
        public Game webPay(boolean on) { webPay = on; return this; }

        public Game popup(boolean on) { popup = on; return this; }
        /** isnotice 1 with noticeUrl at this server's notice page, or 0 with "". */
        public Game notice(boolean on) { noticeUrl = on ? baseUrl() + PAGE + "notice" : ""; return this; }

        /** isStrong 1 with strongUrl at this server's update page, or 0 with "". */
        public Game strongUpdate(boolean on) { optional = false; strongUrl = on ? baseUrl() + PAGE + "strong" : ""; return this; }
        /** isStrong 0 with strongUrl at this server's update page (an update offered, not forced), or "". */
        public Game optionalUpdate(boolean on) { strongUrl = on ? baseUrl() + PAGE + "update" : ""; optional = on; return this; }

        public Game screen(int value) { screen = value; return this; }
        public Game privacy(int isPrivacy) { privacy = isPrivacy; return this; }
    }

    /** One gunzipped crash-log upload; header names are lower case. */
    public record CrashLog(String text, Map<String, String> headers) { }

    private static final class Session {
        final String gid;
        boolean expired;
        Session(String gid) { this.gid = gid; }
    }

    private static final class Account {
        final int sid;
        final String username;
        final String password;
        final Deque<Map<String, Object>> pushes = new ArrayDeque<>();
        Account(int sid, String username, String password) {
            this.sid = sid; this.username = username; this.password = password;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, Game> games = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Account> accountsByName = new HashMap<>();
    private final Map<String, Account> accountsByChannelUid = new HashMap<>();
    private final Map<String, Account> accountsByUserToken = new HashMap<>();
    private final Set<String> seenRoles = new HashSet<>();
    private final List<Map<String, String>> roles = new ArrayList<>();
    private final List<Map<String, String>> orders = new ArrayList<>();
    private final List<CrashLog> crashLogs = new ArrayList<>();
    private final Map<String, Map<String, String>> lastParams = new HashMap<>();
    private final AtomicInteger nextSid = new AtomicInteger(10001);
    private final AtomicInteger nextOrder = new AtomicInteger(1);
    private final AtomicInteger heartbeats = new AtomicInteger();
    private final AtomicInteger refreshes = new AtomicInteger();
    private volatile CountDownLatch refreshHold;
    private volatile int lastRefreshStatus = -1;
    private volatile String lastSessionToken = "";

    private QyBackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "qy-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        addGame(WEB_GAME_ID);
        addGame(UNION_GAME_ID).union(true);
    }

    /** Starts a server on 127.0.0.1 with an ephemeral port, with games 1001 (web) and 2001 (union). */
    public static QyBackendServer start() {
        try {
            QyBackendServer backend = new QyBackendServer();
            backend.server.start();
            return backend;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start stand-in backend", e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String initUrl() {
        return baseUrl() + INIT;
    }

    // ---------------------------------------------------------------- settings and test hooks

    private synchronized Game addGame(String gid) {
        return games.computeIfAbsent(gid, Game::new);
    }

    public synchronized Game game(String gid) {
        return games.get(gid);
    }

    /** Queues a push for the user behind userToken; false if that token is unknown. */
    public synchronized boolean queuePush(String userToken, int pushType, String title, String url, String logo) {
        Account account = accountsByUserToken.get(userToken);
        if (account == null) {
            return false;
        }
        account.pushes.add(obj("pushType", pushType, "pushTitle", title, "pushUrl", url, "pushLogo", logo));
        return true;
    }

    /** The token stays refreshable, but protected calls with it now answer 100401. */
    public synchronized boolean expireSession(String sessionToken) {
        Session session = sessions.get(sessionToken);
        if (session == null) {
            return false;
        }
        session.expired = true;
        return true;
    }

    /** Drops a user token: heartbeat answers 500 and role upload / create pay answer 403. */
    public synchronized boolean forgetUser(String userToken) {
        return accountsByUserToken.remove(userToken) != null;
    }

    /** Refresh requests received from now on wait (up to 10 s) until the returned latch is counted down. */
    public CountDownLatch holdRefresh() {
        return refreshHold = new CountDownLatch(1);
    }

    /** The session token most recently issued by init or refresh. */
    public String lastSessionToken() { return lastSessionToken; }
    /** The status parameter of the last refresh request (1 logout, 2 switch), -1 if none. */
    public int lastRefreshStatus() { return lastRefreshStatus; }
    public int heartbeatCount() { return heartbeats.get(); }
    public int refreshCount() { return refreshes.get(); }
    /** Every role upload accepted, as its request parameters. */
    public synchronized List<Map<String, String>> roles() { return new ArrayList<>(roles); }
    /** Every order made, as its request parameters plus "orderid" and "source" (union or pay). */
    public synchronized List<Map<String, String>> orders() { return new ArrayList<>(orders); }
    public synchronized List<CrashLog> crashLogs() { return new ArrayList<>(crashLogs); }

    /** Parameters of the last request to a path such as {@link #ROLE_UPLOAD}, or null. */
    public synchronized Map<String, String> lastParams(String path) { return lastParams.get(path); }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (PACK_LOG.equals(path)) {
                reply(exchange, 200, "application/json", crashLog(exchange, body));
                return;
            }
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            synchronized (this) {
                lastParams.put(path, new LinkedHashMap<>(params));
            }
            if (path.startsWith(PAGE)) {
                String page = "<html><body>stand-in page: " + path.substring(PAGE.length()) + "</body></html>";
                reply(exchange, 200, "text/html", page);
                return;
            }
            String session = bearer(exchange.getRequestHeaders().getFirst("X-Sdk-Session-Token"));
            String answer;
            switch (path) {
                case INIT: answer = init(params); break;
                case REFRESH_TOKEN: refreshes.incrementAndGet(); awaitHold(); answer = refresh(session, params); break;
                case ROLE_UPLOAD: answer = guarded(session, () -> roleUpload(params)); break;
                case HEARTBEAT: heartbeats.incrementAndGet(); answer = guarded(session, () -> heartbeat(params)); break;
                case CHECK_USER: answer = guarded(session, () -> checkUser(params)); break;
                case CREATE_PAY: answer = guarded(session, () -> createPay(params)); break;
                case LOGIN: answer = login(params); break;
                case PAY: answer = pay(params); break;
                default:
                    reply(exchange, 404, "application/json", json(obj("code", 404, "msg", "no such path: " + path)));
                    return;
            }
            reply(exchange, 200, "application/json", answer);
        } catch (RuntimeException e) {
            reply(exchange, 500, "application/json", json(obj("code", 500, "msg", "stand-in error: " + e)));
        } finally {
            exchange.close();
        }
    }

    private void awaitHold() {
        CountDownLatch hold = refreshHold;
        try {
            if (hold != null) {
                hold.await(10, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private synchronized String guarded(String sessionToken, Supplier<String> call) {
        Session session = sessionToken == null ? null : sessions.get(sessionToken);
        if (session == null || session.expired) {
            return error(SESSION_INVALID, session == null ? "session token unknown" : "session token expired");
        }
        return call.get();
    }

    // ---------------------------------------------------------------- endpoints

    private synchronized String init(Map<String, String> params) {
        Game game = games.get(params.getOrDefault("gid", ""));
        if (game == null) {
            return error(404, "unknown game: " + params.getOrDefault("gid", ""));
        }
        String token = newSession(game.gid);
        String base = baseUrl();
        Map<String, Object> data = obj("sessionToken", token,
                "refreshTokenUrl", base + REFRESH_TOKEN,
                "roleUpload", base + ROLE_UPLOAD,
                "heartbeat", base + HEARTBEAT,
                "packLogUrl", base + PACK_LOG,
                "isnotice", game.noticeUrl.isEmpty() ? 0 : 1,
                "noticeUrl", game.noticeUrl);
        if (game.union) {
            data.put("checkUserUrl", base + CHECK_USER);
            data.put("createPayUrl", base + CREATE_PAY);
            data.put("sdk", json(obj("pluginName", "union")));
            data.keySet().removeAll(game.omitted);
            return answer(300, "ok", data);
        }
        data.putAll(obj("loginPasswordUrl", base + LOGIN,
                "payUrl", base + PAY,
                "personalCenterUrl", base + PAGE + "personalCenter",
                "privacy", base + PAGE + "privacy",
                "levitation_ball", base + PAGE + "levitationBall",
                "isStrong", game.strongUrl.isEmpty() || game.optional ? 0 : 1,
                "strongUrl", game.strongUrl,
                "isPopup", game.popup ? 1 : 0,
                "codeUrl", base + PAGE + "kefu",
                "subUrl", base + PAGE + "sub",
                "isprivacy", game.privacy,
                "screen", game.screen,
                "cpId", params.getOrDefault("cid", "")));
        data.keySet().removeAll(game.omitted);
        return answer(200, "ok", data);
    }

    private synchronized String refresh(String sessionToken, Map<String, String> params) {
        try {
            lastRefreshStatus = Integer.parseInt(params.getOrDefault("status", "").trim());
        } catch (NumberFormatException e) {
            lastRefreshStatus = -1;
        }
        Session old = sessionToken == null ? null : sessions.remove(sessionToken);
        if (old == null) {
            return error(401, "refresh refused: session token unknown");
        }
        return answer(200, "ok", obj("sessionToken", newSession(old.gid)));
    }

    private String roleUpload(Map<String, String> params) {
        Account account = accountsByUserToken.get(params.getOrDefault("token", ""));
        if (account == null) {
            return error(403, "user token unknown");
        }
        String roleId = params.getOrDefault("gameRoleID", params.getOrDefault("gameRoleId", params.getOrDefault("roleId", "")));
        if (roleId.isEmpty()) {
            return error(400, "role id missing");
        }
        roles.add(new LinkedHashMap<>(params));
        boolean created = seenRoles.add(params.getOrDefault("gid", "") + ":" + roleId);
        Map<String, Object> data = obj("createRole", created);
        Map<String, Object> push = account.pushes.poll();
        if (push != null) {
            data.putAll(push);
        }
        return answer(200, "ok", data);
    }

    private String heartbeat(Map<String, String> params) {
        Account account = accountsByUserToken.get(params.getOrDefault("token", ""));
        if (account == null) {
            return error(500, "user unknown, please log in again");
        }
        Map<String, Object> push = account.pushes.poll();
        return answer(200, "ok", push == null ? obj() : push);
    }

    private String checkUser(Map<String, String> params) {
        String uid = params.getOrDefault("uid", "");
        if (uid.isEmpty()) {
            return error(400, "uid missing");
        }
        Account account = accountsByChannelUid.get(uid);
        boolean isNew = account == null;
        if (isNew) {
            int sid = nextSid.getAndIncrement();
            account = new Account(sid, "u" + sid, randomToken().substring(0, 8));
            accountsByChannelUid.put(uid, account);
            accountsByName.put(account.username, account);
        }
        Map<String, Object> data = obj("sid", account.sid, "stoken", newUserToken(account), "isreg", isNew);
        if (isNew) {
            data.put("u", account.username);
            data.put("p", account.password);
        }
        return answer(200, "ok", data);
    }

    private String createPay(Map<String, String> params) {
        if (!accountsByUserToken.containsKey(params.getOrDefault("token", ""))) {
            return error(403, "user token unknown");
        }
        Game game = games.get(params.getOrDefault("gid", ""));
        if (game != null && game.webPay) {
            return answer(300, "web pay", obj("payUrl", baseUrl() + PAY));
        }
        String amount = params.getOrDefault("amount", "");
        try {
            Double.parseDouble(amount);
        } catch (NumberFormatException e) {
            return error(400, "bad amount: " + amount);
        }
        String orderId = recordOrder(params, "union");
        return answer(200, "ok", obj("orderid", orderId, "amount", amount));
    }

    private synchronized String login(Map<String, String> params) {
        String username = params.getOrDefault("username", "");
        String password = params.getOrDefault("password", "");
        if (username.isEmpty() || password.isEmpty()) {
            return error(400, "username and password required");
        }
        Account account = accountsByName.get(username);
        if (account == null) {
            account = new Account(nextSid.getAndIncrement(), username, password);
            accountsByName.put(username, account);
        } else if (!account.password.equals(password)) {
            return error(401, "wrong password");
        }
        return answer(200, "ok", obj("sid", account.sid, "stoken", newUserToken(account)));
    }

    /** Billing stand-in: records the pay page's query and never collects, so always unpaid. */
    private synchronized String pay(Map<String, String> params) {
        String gameOrderId = params.getOrDefault("gameOrderId", "");
        if (gameOrderId.isEmpty()) {
            gameOrderId = randomToken();
            params.put("gameOrderId", gameOrderId);
        }
        String orderId = recordOrder(params, "pay");
        return json(obj("code", 200, "msg", "unpaid", "gameOrderId", gameOrderId, "pullState", false,
                "orderid", orderId));
    }

    private String crashLog(HttpExchange exchange, byte[] body) {
        Map<String, String> headers = new LinkedHashMap<>();
        exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.isEmpty() ? "" : v.get(0)));
        byte[] raw = body;
        String encoding = headers.getOrDefault("content-encoding", "");
        if (encoding.contains("gzip") || (body.length > 1 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b)) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                raw = in.readAllBytes();
            } catch (IOException e) {
                return error(400, "bad gzip body");
            }
        }
        synchronized (this) {
            crashLogs.add(new CrashLog(new String(raw, StandardCharsets.UTF_8), headers));
        }
        return json(obj("code", 200));
    }

    // ---------------------------------------------------------------- helpers

    private String newSession(String gid) {
        String token = randomToken();
        sessions.put(token, new Session(gid));
        lastSessionToken = token;
        return token;
    }

    private String newUserToken(Account account) {
        String token = randomToken();
        accountsByUserToken.put(token, account);
        return token;
    }

    private String recordOrder(Map<String, String> params, String source) {
        String orderId = "ORD" + System.currentTimeMillis() + "-" + nextOrder.getAndIncrement();
        Map<String, String> order = new LinkedHashMap<>(params);
        order.put("orderid", orderId);
        order.put("source", source);
        orders.add(order);
        return orderId;
    }

    private static String randomToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String bearer(String header) {
        if (header == null || !header.startsWith("Bearer ")) {
            return null;
        }
        String token = header.substring("Bearer ".length()).trim();
        return token.isEmpty() ? null : token;
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> params = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return params;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String answer(int code, String msg, Map<String, Object> data) {
        return json(obj("code", code, "msg", msg, "data", data));
    }

    private static String error(int code, String msg) {
        return json(obj("code", code, "msg", msg));
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Compact JSON (no spaces) for strings, numbers, booleans, null and nested maps. */
    private static String json(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (sb.length() > 1) {
                    sb.append(',');
                }
                sb.append(json(String.valueOf(entry.getKey()))).append(':').append(json(entry.getValue()));
            }
            return sb.append('}').toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : value.toString().toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                default: sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return sb.append('"').toString();
    }
}
