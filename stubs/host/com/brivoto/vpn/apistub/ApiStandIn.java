/*
 * ApiStandIn: a STAND-IN for the Brivoto VPN app's backend API, which is not available here.
 *
 * It is a small but working HTTP server (JDK com.sun.net.httpserver + Gson, no frameworks) that
 * speaks the JSON API of com.brivoto.vpn.repo.ApiService for tests and manual runs. All state
 * (users with salted PBKDF2 password hashes, invite records, tokens, sent mails, VPN connections)
 * lives in memory and is lost on stop(). It listens on the loopback address only, on an
 * ephemeral port by default. It is not the real product backend and proxies no traffic: the
 * connect "config" it hands out is a generated Clash-style YAML naming *.example hosts.
 *
 * Billing never happens here. A new user is expired from the start (expiredAt == registration
 * time). The only way to make a user paid is a test's direct Java call to makePaid(...); no
 * endpoint, setting or invite reward does it (the advertised invite gift is 0 days).
 *
 * Replies: success -> 200 {"msg":"ok","data":<payload>} (data null for Unit endpoints);
 *          error   -> 4xx {"code":"<CODE>","msg":"<human message>"}.
 *
 * Error codes:
 *   AU003 401  token missing, unknown, logged out or past its exp (endpoints that need login,
 *              and connecting a paid channel/group). Open endpoints ignore a bad token.
 *   AU008 403  connecting a paid channel/group while the user is expired
 *   AU009 403  connecting a paid channel/group would exceed the user's time.deviceCount
 *              (distinct devices with a live paid connection; the connecting device is replaced,
 *              not counted twice)
 *   VA001 400  body missing, not a JSON object, a field of the wrong type, or a required field
 *              absent
 *   VA002 400  register: email format invalid
 *   VA003 400  password (register / change) not 8-20 characters
 *   VA004 400  register: email already registered
 *   VA005 400  register: inviterType not NORMAL/AFFILIATE, or inviterNumber is no user's number
 *   VA006 400  login: wrong email or password
 *   VA007 400  change-password: old password is wrong
 *   VA008 400  change-password: new password and its confirmation differ
 *   VA009 400  reset-password mail: no user with that email
 *   VA010 400  email-verify mail: email already verified
 *   VA011 400  verify code unknown, used or expired
 *   VA012 400  connect: not exactly one of "channel" / "group" given
 *   VA013 400  connect: no such channel / group
 *   VA014 400  device-identifier header missing (connect, disconnect, heartbeat)
 *   NF404 404  any other method + path (including /download/app.apk: no APK is served here)
 *   SV500 500  unexpected server fault
 *
 * Choices: change-password keeps the caller's token and ends the user's other tokens; a reset
 * mail carries a code (resetting happens outside the app). Logout ends only the token (the device's
 * connection stays until disconnect). Disconnect with no connection is still ok. A connection
 * that gets no connect/heartbeat for 3 * HEARTBEAT_SECONDS is dropped. The free group (100)
 * needs no login, its connections do not count toward the device limit. Group 0 (the app's global
 * smart entry) is every channel the user may use: the free group's, or all of them for a paid user.
 * Flags, group icons and banners are plain solid PNGs made in code, one colour for each name.
 */
package com.brivoto.vpn.apistub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public final class ApiStandIn {
    static final int FREE_GROUP_ID = 100;
    static final long HEARTBEAT_SECONDS = 60;
    static final long TOKEN_LIFETIME_SECONDS = 30L * 24 * 3600;
    static final long CODE_LIFETIME_SECONDS = 3600;
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s.]+$");
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private static final class User {
        String email, role = "NEWER";
        byte[] salt, hash;
        int number, deviceCount = 1;
        long expiredAt;
        boolean emailChecked;
    }
    private static final class Session { String email, device; long exp; }
    private static final class Code { String email; long until; }
    private static final class Channel { int id, groupId; String flag, name; List<String> tags; }
    private static final class Group { int id; String name, icon; List<Channel> channels = new ArrayList<>(); }
    private static final class Connection {
        String device, email; Integer channelId; int groupId; boolean paid; long lastSeen;
    }
    private static final class Invite { int inviterNumber; String inviteeEmail, inviterType; long at; }
    private static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status; final String code;
        ApiError(int status, String code, String msg) { super(msg); this.status = status; this.code = code; }
    }
    private static final class Reply {
        final int status; final String type; final byte[] body;
        Reply(int status, String type, String body) {
            this(status, type, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
        }
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }
    private static final class Req {
        String method, path, device; HttpExchange ex; byte[] body; Map<String, String> query;
    }

    private final Object lock = new Object();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<>();           // email -> user
    private final Map<Integer, String> numbers = new HashMap<>();      // number -> email
    private final Map<String, Session> sessions = new HashMap<>();     // token -> session
    private final Map<String, List<String>> mails = new HashMap<>();   // email -> bodies
    private final Map<String, Code> verifyCodes = new HashMap<>(), resetCodes = new HashMap<>();
    private final Map<String, Connection> connections = new HashMap<>(); // device -> connection
    private final List<Invite> invites = new ArrayList<>();
    private final Map<Integer, Group> groups = new LinkedHashMap<>();
    private final Map<Integer, Channel> channels = new HashMap<>();
    private final Map<String, Integer> colours = new HashMap<>();      // image name -> RGB
    private int releaseNum = 1; private String releaseCode = "1.0.0"; private boolean releaseForce;
    private long releaseAt = now();
    private final HttpServer server;
    private final ExecutorService executor;

    private ApiStandIn(int port) throws IOException {
        addGroup(FREE_GROUP_ID, "Free", new Object[][]{{101, "us", "US Free", "free"}, {102, "jp", "Japan Free", "free"}});
        addGroup(1, "Premium", new Object[][]{{1, "us", "US West", "fast"}, {2, "de", "Germany", "stable"}, {3, "sg", "Singapore", "fast"}});
        addGroup(2, "Streaming", new Object[][]{{4, "gb", "UK Stream", "netflix,bbc"}, {5, "us", "US Stream", "netflix,hulu"}});
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "api-stand-in"); t.setDaemon(true); return t;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    private void addGroup(int id, String name, Object[][] rows) {
        Group g = new Group();
        g.id = id; g.name = name; g.icon = "icon/" + name.toLowerCase(Locale.ROOT);
        for (Object[] r : rows) {
            Channel c = new Channel();
            c.id = (Integer) r[0]; c.flag = (String) r[1]; c.name = (String) r[2]; c.groupId = id;
            c.tags = Arrays.asList(((String) r[3]).split(","));
            g.channels.add(c); channels.put(c.id, c);
        }
        groups.put(id, g);
    }

    // ---------------------------------------------------------------- public Java API

    public static ApiStandIn start() {
        try { return new ApiStandIn(0); } catch (IOException e) { throw new IllegalStateException("cannot start ApiStandIn", e); }
    }

    public String url() { return "http://localhost:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); executor.shutdownNow(); }

    /** Test-only: the single way to make a user paid (until the given epoch second). */
    public void makePaid(String email, long expiredAtEpochSeconds) {
        synchronized (lock) {
            User u = users.get(norm(email));
            if (u == null) throw new IllegalArgumentException("no user " + email);
            u.expiredAt = expiredAtEpochSeconds;
        }
    }

    /** Recorded mail bodies sent to the email, oldest first. */
    public List<String> mailsTo(String email) {
        synchronized (lock) { return new ArrayList<>(mails.getOrDefault(norm(email), Collections.emptyList())); }
    }

    public void publishRelease(int versionNum, String versionCode, boolean forceUpdate) {
        if (versionNum <= 0 || versionCode == null || versionCode.isEmpty()) throw new IllegalArgumentException("bad release");
        synchronized (lock) { releaseNum = versionNum; releaseCode = versionCode; releaseForce = forceUpdate; releaseAt = now(); }
    }

    public static void main(String[] args) throws InterruptedException {
        ApiStandIn s = start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println(s.url());
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req q = new Req();
            q.ex = ex;
            q.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String p = ex.getRequestURI().getPath();
            q.path = p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
            q.query = parseForm(ex.getRequestURI().getRawQuery());
            String d = ex.getRequestHeaders().getFirst("device-identifier");
            q.device = d == null || d.trim().isEmpty() ? null : d.trim();
            q.body = readBody(ex.getRequestBody());
            synchronized (lock) { reply = route(q); }
        } catch (ApiError e) {
            reply = error(e.status, e.code, e.getMessage());
        } catch (RuntimeException e) {
            reply = error(500, "SV500", "internal error: " + e);
        }
        try {
            if (reply.body == null) {
                ex.sendResponseHeaders(reply.status, -1);
            } else {
                ex.getResponseHeaders().set("Content-Type", reply.type);
                ex.sendResponseHeaders(reply.status, reply.body.length);
                try (OutputStream os = ex.getResponseBody()) { os.write(reply.body); }
            }
        } finally { ex.close(); }
    }

    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
            if (out.size() > 65536) throw new ApiError(400, "VA001", "request body too large");
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static Reply ok(Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("msg", "ok"); m.put("data", data);
        return new Reply(200, "application/json; charset=utf-8", GSON.toJson(m));
    }

    private static Reply error(int status, String code, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code); m.put("msg", msg);
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(m));
    }

    private static Reply html(int status, String title, String bodyHtml) {
        return new Reply(status, "text/html; charset=utf-8", "<!doctype html><html><head><meta charset=\"utf-8\"><title>"
                + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + bodyHtml
                + "<p><small>Served by the local API stand-in, not the real backend.</small></p></body></html>");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- routing

    private Reply route(Req q) {
        String u = url();
        switch (q.method + " " + q.path) {
            case "GET /config/domains": return ok(List.of(u));
            case "POST /auth/register": return register(json(q));
            case "POST /auth/login": return login(json(q), q.device);
            case "DELETE /auth/logout": requireSession(q); sessions.remove(tokenOf(q)); return ok(null);
            case "GET /auth/user-info": return ok(userInfo(requireUser(q)));
            case "PATCH /auth/change-password": return changePassword(q);
            case "POST /mail/email-verify": return sendVerifyMail(requireUser(q));
            case "GET /verify": return verify(q.query.get("code"));
            case "POST /mail/reset-password": return sendResetMail(json(q));
            case "GET /config/web-url": return ok(u + "/web/feedback");
            case "GET /v1/config/web-url/purchase": return ok(u + "/web/purchase");
            case "GET /global-config": return ok(globalConfig());
            case "GET /v1/channels/enabled": return ok(channelGroups());
            case "POST /v1/channels/connect": return connect(q);
            case "DELETE /v1/channels/disconnect": connections.remove(requireDevice(q)); return ok(null);
            case "PATCH /v1/channels/connect/heartbeat": return heartbeat(q);
            case "GET /v1/banners": return ok(banners());
            case "GET /latest-release": return ok(latestRelease());
            case "GET /generate_204": return new Reply(204, null, (byte[]) null);
            case "GET /invite": return html(200, "Invite friends", "<p>Register with invite code <b>"
                    + esc(q.query.getOrDefault("number", "(your number)")) + "</b>. Invites give no paid time here.</p>");
            case "GET /web/feedback": return html(200, "Feedback", "<p>Feedback cannot be sent from this stand-in.</p>");
            case "GET /web/purchase": return html(200, "Purchase", "<p>Purchases are not available here.</p>");
            case "GET /web/promo": return html(200, "Promotion", "<p>No promotions are running on this stand-in.</p>");
            default:
                if (q.method.equals("GET") && q.path.startsWith("/web/") && q.path.endsWith(".png"))
                    return png(q.path.substring(5, q.path.length() - 4));
                if (q.path.equals("/download/app.apk"))
                    throw new ApiError(404, "NF404", "no app download is available from this stand-in");
                throw new ApiError(404, "NF404", "no such endpoint: " + q.method + " " + q.path);
        }
    }

    // ---------------------------------------------------------------- accounts

    private Reply register(JsonObject b) {
        String email = norm(str(b, "email", true)), password = str(b, "password", true);
        String inviterType = str(b, "inviterType", false);
        Integer inviterNumber = integer(b, "inviterNumber");
        if (email.length() > 254 || !EMAIL.matcher(email).matches()) throw new ApiError(400, "VA002", "email format is invalid");
        checkPasswordLength(password);
        if (users.containsKey(email)) throw new ApiError(400, "VA004", "email is already registered");
        if (inviterType == null) inviterType = "NORMAL";
        if (!inviterType.equals("NORMAL") && !inviterType.equals("AFFILIATE"))
            throw new ApiError(400, "VA005", "inviterType must be NORMAL or AFFILIATE");
        if (inviterNumber != null && !numbers.containsKey(inviterNumber))
            throw new ApiError(400, "VA005", "invite code " + inviterNumber + " belongs to no user");
        User user = new User();
        user.email = email;
        setPassword(user, password);
        do { user.number = 10_000_000 + random.nextInt(90_000_000); } while (numbers.containsKey(user.number));
        user.expiredAt = now(); // registered expired: billing never happens here
        users.put(email, user);
        numbers.put(user.number, email);
        if (inviterNumber != null) {
            Invite inv = new Invite();
            inv.inviterNumber = inviterNumber; inv.inviteeEmail = email; inv.inviterType = inviterType; inv.at = now();
            invites.add(inv); // recorded only; neither side gets paid time
        }
        return ok(null);
    }

    private Reply login(JsonObject b, String device) {
        String email = norm(str(b, "email", true)), password = str(b, "password", true);
        User user = users.get(email);
        if (user == null || !passwordMatches(user, password)) throw new ApiError(400, "VA006", "wrong email or password");
        Session s = new Session();
        s.email = email; s.device = device; s.exp = now() + TOKEN_LIFETIME_SECONDS;
        String token = randomToken(32);
        sessions.put(token, s);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("exp", (int) s.exp); m.put("token", token);
        return ok(m);
    }

    private Map<String, Object> userInfo(User u) {
        Map<String, Object> time = new LinkedHashMap<>();
        time.put("deviceCount", u.deviceCount); time.put("expiredAt", u.expiredAt);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("time", time); m.put("email", u.email); m.put("emailChecked", u.emailChecked);
        m.put("number", u.number); m.put("role", u.role);
        return m;
    }

    private Reply changePassword(Req q) {
        String token = tokenOf(q);
        User user = requireUser(q);
        JsonObject b = json(q);
        String old = str(b, "oldPassword", true), nw = str(b, "newPassword", true), confirm = str(b, "newPasswordConfirm", true);
        if (!passwordMatches(user, old)) throw new ApiError(400, "VA007", "old password is wrong");
        if (!nw.equals(confirm)) throw new ApiError(400, "VA008", "new password and confirmation differ");
        checkPasswordLength(nw);
        setPassword(user, nw);
        sessions.entrySet().removeIf(e -> e.getValue().email.equals(user.email) && !e.getKey().equals(token));
        return ok(null);
    }

    private Reply sendVerifyMail(User user) {
        if (user.emailChecked) throw new ApiError(400, "VA010", "email is already verified");
        String code = newCode(verifyCodes, user.email);
        mail(user.email, "Please verify your email address by opening this link:\n" + url() + "/verify?code=" + code + "\n");
        return ok(null);
    }

    private Reply verify(String code) {
        Code c = takeCode(verifyCodes, code);
        User user = users.get(c.email);
        if (user == null) throw new ApiError(400, "VA011", "verification code is unknown, used or expired");
        user.emailChecked = true;
        return html(200, "Email verified", "<p>" + esc(user.email) + " is now verified.</p>");
    }

    private Reply sendResetMail(JsonObject b) {
        String email = norm(str(b, "email", true));
        if (!users.containsKey(email)) throw new ApiError(400, "VA009", "no account with this email");
        String code = newCode(resetCodes, email);
        mail(email, "Your password reset code: " + code + "\n");
        return ok(null);
    }

    // ---------------------------------------------------------------- channels

    private Reply connect(Req q) {
        String device = requireDevice(q);
        JsonObject b = json(q);
        Integer channelId = integer(b, "channel"), groupId = integer(b, "group");
        if ((channelId == null) == (groupId == null)) throw new ApiError(400, "VA012", "give exactly one of channel or group");
        List<Channel> chosen;
        boolean paid;
        if (channelId != null) {
            Channel c = channels.get(channelId);
            if (c == null) throw new ApiError(400, "VA013", "no channel " + channelId);
            chosen = List.of(c); paid = c.groupId != FREE_GROUP_ID;
        } else if (groupId == 0) { // the global smart entry: every channel the user may use
            User u = userOrNull(q);
            paid = u != null && !isExpired(u);
            chosen = new ArrayList<>();
            for (Group g : groups.values()) if (paid || g.id == FREE_GROUP_ID) chosen.addAll(g.channels);
        } else {
            Group group = groups.get(groupId);
            if (group == null) throw new ApiError(400, "VA013", "no group " + groupId);
            chosen = group.channels; paid = group.id != FREE_GROUP_ID;
        }
        pruneConnections();
        User user = paid ? requireUser(q) : userOrNull(q);
        if (paid) {
            if (isExpired(user)) throw new ApiError(403, "AU008", "your plan has expired; renew to use paid channels");
            Set<String> others = paidDevices(user.email);
            others.remove(device);
            if (others.size() + 1 > user.deviceCount)
                throw new ApiError(403, "AU009", "device limit reached (" + user.deviceCount + " device(s) allowed)");
        }
        Connection c = new Connection();
        c.device = device; c.email = user == null ? null : user.email; c.channelId = channelId;
        c.groupId = groupId == null ? chosen.get(0).groupId : groupId; c.paid = paid; c.lastSeen = now();
        connections.put(device, c);
        return ok(clashConfig(chosen, channelId == null, randomToken(18)));
    }

    private String clashConfig(List<Channel> chosen, boolean wholeGroup, String password) {
        StringBuilder sb = new StringBuilder("# Generated by the local API stand-in; hosts are placeholders.\n")
                .append("mixed-port: 7890\nallow-lan: false\nmode: rule\nlog-level: info\nproxies:\n");
        List<String> names = new ArrayList<>();
        for (Channel c : chosen) {
            Group group = groups.get(c.groupId);
            String name = group.name + " - " + c.name;
            names.add(name);
            sb.append("  - name: \"").append(name).append("\"\n    type: ss\n    server: ").append(c.flag).append('.')
                    .append(group.name.toLowerCase(Locale.ROOT)).append(".example\n    port: ").append(20000 + c.id)
                    .append("\n    cipher: aes-256-gcm\n    password: \"").append(password).append("\"\n    udp: true\n");
        }
        sb.append("proxy-groups:\n  - name: Auto\n    type: ").append(wholeGroup ? "url-test" : "select").append('\n');
        if (wholeGroup) sb.append("    url: ").append(url()).append("/generate_204\n    interval: 300\n");
        sb.append("    proxies:\n");
        for (String n : names) sb.append("      - \"").append(n).append("\"\n");
        return sb.append("rules:\n  - MATCH,Auto\n").toString();
    }

    /** A device stops being active when its user ran out of time or of devices; the flags say which. */
    private Reply heartbeat(Req q) {
        String device = requireDevice(q);
        pruneConnections();
        Connection c = connections.get(device);
        boolean enough = true, expired = false;
        if (c != null) {
            c.lastSeen = now();
            User u = c.email == null ? null : users.get(c.email);
            if (u != null) enough = paidDevices(u.email).size() <= u.deviceCount;
            expired = c.paid && (u == null || isExpired(u));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("isDeviceActive", c != null && !expired && enough); m.put("isEnoughDevice", enough);
        m.put("isUserExpired", expired); m.put("remainTime", HEARTBEAT_SECONDS);
        return ok(m);
    }

    private Set<String> paidDevices(String email) {
        Set<String> s = new HashSet<>();
        for (Connection c : connections.values()) if (c.paid && email.equals(c.email)) s.add(c.device);
        return s;
    }

    private void pruneConnections() {
        long cutoff = now() - 3 * HEARTBEAT_SECONDS;
        for (Iterator<Connection> it = connections.values().iterator(); it.hasNext(); )
            if (it.next().lastSeen < cutoff) it.remove();
    }

    private List<Object> channelGroups() {
        List<Object> out = new ArrayList<>();
        for (Group g : groups.values()) {
            List<Object> cs = new ArrayList<>();
            for (Channel c : g.channels) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("countryFlag", image("flag/" + c.flag)); m.put("id", c.id); m.put("name", c.name); m.put("tags", c.tags);
                cs.add(m);
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("groupId", g.id); m.put("groupName", g.name); m.put("groupIcon", image(g.icon)); m.put("channels", cs);
            out.add(m);
        }
        return out;
    }

    /** The URL of a plain solid image that png serves, one colour for each name. */
    private String image(String name) {
        colours.computeIfAbsent(name, k -> Color.HSBtoRGB(colours.size() * 0.618f, 0.6f, 0.85f));
        return url() + "/web/" + name + ".png";
    }

    private Reply png(String name) {
        Integer rgb = colours.get(name);
        if (rgb == null) throw new ApiError(404, "NF404", "no image " + name);
        boolean banner = name.startsWith("banner/");
        BufferedImage img = new BufferedImage(banner ? 360 : 48, banner ? 150 : 32, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", out); } catch (IOException e) { throw new IllegalStateException(e); }
        return new Reply(200, "image/png", out.toByteArray());
    }

    // ---------------------------------------------------------------- config payloads

    private Map<String, Object> globalConfig() {
        String u = url();
        Map<String, Object> gift = new LinkedHashMap<>();
        gift.put("invitee", Map.of("timeNum", 0, "timeUnit", "DAY"));
        gift.put("inviter", Map.of("timeNum", 0, "timeUnit", "DAY"));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("changePasswordUrl", null); m.put("domain", List.of(u));
        m.put("inviteRegisterGift", gift); m.put("inviteUrl", u + "/invite"); m.put("purchaseUrl", u + "/web/purchase");
        return m;
    }

    private List<Object> banners() {
        String u = url();
        List<Object> out = new ArrayList<>();
        out.add(banner("Welcome", image("banner/welcome"), "IMAGE", null));
        out.add(banner("Free servers", image("banner/free-servers"), "IMAGE", null));
        out.add(banner("Promotion", image("banner/promotion"), "IMAGE", u + "/web/promo"));
        return out;
    }

    private static Map<String, Object> banner(String title, String content, String type, String link) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("title", title); m.put("content", content); m.put("type", type); m.put("url", link);
        return m;
    }

    private Map<String, Object> latestRelease() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("changeLog", List.of("Release " + releaseCode));
        m.put("downloadDetail", Map.of("downloadUrl", url() + "/download/app.apk"));
        m.put("forceUpdate", releaseForce); m.put("platform", "android"); m.put("releaseAt", (int) releaseAt);
        m.put("versionCode", releaseCode); m.put("versionNum", releaseNum);
        return m;
    }

    // ---------------------------------------------------------------- helpers

    private static String tokenOf(Req q) {
        String h = q.ex.getRequestHeaders().getFirst("Authorization");
        if (h == null) return null;
        h = h.trim();
        if (h.regionMatches(true, 0, "Bearer ", 0, 7)) h = h.substring(7).trim();
        return h.isEmpty() ? null : h;
    }

    private Session requireSession(Req q) {
        String t = tokenOf(q);
        Session s = t == null ? null : sessions.get(t);
        if (s != null && s.exp <= now()) { sessions.remove(t); s = null; }
        if (s == null || !users.containsKey(s.email)) throw new ApiError(401, "AU003", "login required: token missing, invalid or ended");
        return s;
    }

    private User requireUser(Req q) { return users.get(requireSession(q).email); }

    private User userOrNull(Req q) {
        try { return requireUser(q); } catch (ApiError e) { return null; }
    }

    private static String requireDevice(Req q) {
        if (q.device == null) throw new ApiError(400, "VA014", "device-identifier header is missing");
        return q.device;
    }

    private static JsonObject json(Req q) {
        try {
            JsonElement e = JsonParser.parseString(new String(q.body, StandardCharsets.UTF_8));
            if (e != null && e.isJsonObject()) return e.getAsJsonObject();
        } catch (RuntimeException ignored) { /* falls through */ }
        throw new ApiError(400, "VA001", "request body must be a JSON object");
    }

    private static String str(JsonObject b, String key, boolean required) {
        JsonElement e = b.get(key);
        if (e == null || e.isJsonNull()) {
            if (required) throw new ApiError(400, "VA001", key + " is required");
            return null;
        }
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) throw new ApiError(400, "VA001", key + " must be a string");
        return e.getAsString();
    }

    private static Integer integer(JsonObject b, String key) {
        JsonElement e = b.get(key);
        if (e == null || e.isJsonNull()) return null;
        JsonPrimitive p = e.isJsonPrimitive() ? e.getAsJsonPrimitive() : null;
        if (p == null || !p.isNumber()) throw new ApiError(400, "VA001", key + " must be an integer");
        double d = p.getAsDouble();
        if (d != Math.rint(d) || Math.abs(d) > Integer.MAX_VALUE) throw new ApiError(400, "VA001", key + " must be an integer");
        return (int) d;
    }

    private static void checkPasswordLength(String pw) {
        if (pw.length() < 8 || pw.length() > 20) throw new ApiError(400, "VA003", "password must be 8-20 characters");
    }

    private void setPassword(User u, String pw) {
        u.salt = new byte[16];
        random.nextBytes(u.salt);
        u.hash = pbkdf2(pw, u.salt);
    }

    private static boolean passwordMatches(User u, String pw) { return MessageDigest.isEqual(u.hash, pbkdf2(pw, u.salt)); }

    private static byte[] pbkdf2(String pw, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(pw.toCharArray(), salt, 10_000, 256)).getEncoded();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private String newCode(Map<String, Code> store, String email) {
        store.values().removeIf(c -> c.until < now());
        String code = randomToken(12);
        Code c = new Code();
        c.email = email; c.until = now() + CODE_LIFETIME_SECONDS;
        store.put(code, c);
        return code;
    }

    private static Code takeCode(Map<String, Code> store, String code) {
        Code c = code == null ? null : store.remove(code);
        if (c == null || c.until < now()) throw new ApiError(400, "VA011", "code is unknown, used or expired");
        return c;
    }

    private void mail(String email, String body) { mails.computeIfAbsent(email, k -> new ArrayList<>()).add(body); }

    private static boolean isExpired(User u) { return u.expiredAt <= now(); }

    private String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String norm(String email) { return email == null ? "" : email.trim().toLowerCase(Locale.ROOT); }

    private static long now() { return System.currentTimeMillis() / 1000L; }
}
