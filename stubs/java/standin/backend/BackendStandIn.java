// Stand-in for the game's backend (the maker's servers hwsdk/hwjssb/hwxt.yxgameapp.com, not to be had
// here): one in-process HTTPS server on port 443 of the address the hosts file
// (-Djdk.net.hosts.file, scripts/test-fixtures.sh) gives the three hosts, using the
// key store given as -Djavax.net.ssl.trustStore. It holds its own RSA key pair (1024 bits): requests
// {"content": ...} are decrypted with the private key, replies are encrypted with it, so callers set
// RsaUtils.productKey = publicKeyBase64(). It keeps accounts, tokens and orders, checks the role
// report's "sec" (sec(content), the same digest as the libYxoCore stand-in), serves the pages and
// images its replies point at, and records every request for tests.
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendStandIn {
    public static final String SDK = "https://hwsdk.yxgameapp.com";
    /** The app's package, the prefix of the sec digest (the native stand-in uses getPackageName()). */
    public static final String PACKAGE = "com.solrania.xygx";

    // Test switches; reset() restores these defaults.
    public static volatile boolean webPay;          // order/create answers a changeUrl (web payment)
    public static volatile boolean refuseNotify;    // order/client/notify refuses (code 1011)
    public static volatile int refuseOrder;         // order/create refuses with this code (0: accepts)
    public static volatile int analyticsMode;       // user/adTracking/attribution
    public static volatile String campaign = "";    // empty: the campaign of the attribution sent
    public static volatile int defaultChecked;      // user/sdk/init: protocol box ticked at first
    public static volatile List<Integer> thirdLogins = List.of(3, 5, 6); // user/sdk/init: sign-ins this game offers
    public static volatile boolean floatImgs = true; // logins answer the float icon's images
    private static final Set<String> offlineTokens = ConcurrentHashMap.newKeySet();

    /** The next heartbeat carrying this token is answered offline. */
    public static void offline(String token) {
        offlineTokens.add(token);
    }

    /** One request as received, with the reply it got (reply null for pages, images and 404s). */
    public static final class Received {
        public final String host, path, sec;
        public final JSONObject json;
        public final boolean encrypted, secOk;
        public volatile JSONObject reply;

        Received(String host, String path, JSONObject json, boolean encrypted, String sec, boolean secOk) {
            this.host = host; this.path = path; this.json = json; this.encrypted = encrypted; this.sec = sec; this.secOk = secOk;
        }

        public int code() {
            return reply == null ? -1 : reply.optInt("code", -1);
        }

        @Override
        public String toString() {
            return host + "/" + path + " " + json + " -> " + reply;
        }
    }

    public static final List<Received> received = new CopyOnWriteArrayList<>();
    /** exCause of each crash report received. */
    public static final List<String> crashes = new CopyOnWriteArrayList<>();

    private static final class User {
        long id; String name, password; int loginType;
    }

    private static final class Order {
        String sdkOrderId, purchaseToken; long userId; double amount; JSONObject request; boolean paid, first, reported;
    }

    private static final Map<String, User> usersByKey = new HashMap<>();   // "acc:name", "dev:sdkIdfa", "<type>:<thirdInfo>"
    private static final Map<String, User> usersByToken = new HashMap<>();
    private static final Map<String, Order> orders = new HashMap<>();
    private static final Map<String, Integer> firstActive = new HashMap<>(); // sdkIdfa -> yyyyMMdd
    private static long nextUserId, nextOrder;
    private static final List<String> API = List.of("user/sdk/init", "user/sdk/login/tourist", "user/sdk/login/account",
            "user/sdk/login/token", "user/sdk/login/third", "order/create", "order/client/notify", "order/query",
            "report/role", "user/adTracking/attribution", "heartbeat/report");
    private static final String[] IMAGES = {"float_normal", "float_left", "float_right", "tips"};
    private static final int[] COLOURS = {0x3366cc, 0x33aa55, 0xdd8833, 0xcc3366};

    private static BackendStandIn instance;
    private final HttpsServer server;
    private final KeyPair keys;

    private BackendStandIn() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        keys = gen.generateKeyPair();
        char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("hwsdk.yxgameapp.com"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-standin");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the one server of this JVM (later calls return it). */
    public static synchronized BackendStandIn start() {
        if (instance == null) {
            try {
                instance = new BackendStandIn();
                reset();
            } catch (Exception e) {
                throw new IllegalStateException("backend stand-in did not start", e);
            }
        }
        return instance;
    }

    /** Forgets accounts, tokens, orders, records and switches (the key pair and server stay). */
    public static synchronized void reset() {
        usersByKey.clear(); usersByToken.clear(); orders.clear(); firstActive.clear();
        received.clear(); crashes.clear(); offlineTokens.clear();
        nextUserId = 10001; nextOrder = 1;
        webPay = false; refuseNotify = false; refuseOrder = 0; analyticsMode = 0; campaign = ""; defaultChecked = 0;
        thirdLogins = List.of(3, 5, 6); floatImgs = true;
    }

    /** The public key (X.509, Base64 without line breaks) for RsaUtils.productKey. */
    public static String publicKeyBase64() {
        return Base64.getEncoder().encodeToString(start().keys.getPublic().getEncoded());
    }

    /** The role report's sec over the received content, as the libYxoCore stand-in computes it. */
    public static String sec(String content) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((PACKAGE + ":" + content).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The requests received on a path such as "user/sdk/init", oldest first. */
    public static List<Received> requests(String path) {
        List<Received> list = new ArrayList<>();
        for (Received r : received) if (r.path.equals(path)) list.add(r);
        return list;
    }

    public static Received last(String path) {
        List<Received> list = requests(path);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath().substring(1);
            String query = ex.getRequestURI().getRawQuery();
            if ("GET".equals(ex.getRequestMethod())) {
                received.add(new Received(host, path, null, false, null, false));
                int img = path.startsWith("img/") ? List.of(IMAGES).indexOf(path.substring(4).replace(".png", "")) : -1;
                if (img >= 0 && path.endsWith(".png")) {
                    send(ex, 200, "image/png", png(COLOURS[img]), "GET " + host + "/" + path);
                } else if (path.matches("page/(userProtocol|privacyPolicy|retrievePwd|center|cs|activity|pay)")) {
                    String html = "<html><head><title>" + path.substring(5) + "</title></head><body><h1>" + path.substring(5)
                            + "</h1><p>" + (query == null ? "" : query.replace("<", "&lt;")) + "</p></body></html>";
                    send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), "GET " + host + "/" + path);
                } else {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), "GET " + host + "/" + path + " -> 404");
                }
                return;
            }
            if (!API.contains(path)) {
                received.add(new Received(host, path, null, false, null, false));
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), "POST " + host + "/" + path + " -> 404");
                return;
            }
            JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            boolean plain = path.equals("heartbeat/report");
            String sec = body.has("sec") ? body.getString("sec") : null;
            boolean secOk = sec != null && sec.equals(sec(body.optString("content")));
            JSONObject json = plain ? body : new JSONObject(new String(rsa(Cipher.DECRYPT_MODE, keys.getPrivate(),
                    Base64.getDecoder().decode(body.getString("content")), 128), StandardCharsets.UTF_8));
            Received r = new Received(host, path, json, !plain, sec, secOk);
            received.add(r);
            JSONObject reply;
            synchronized (BackendStandIn.class) {
                reply = answer(path, json, r);
            }
            r.reply = reply;
            String text = reply.toString();
            if (!plain) {
                text = new JSONObject().put("content", Base64.getEncoder().encodeToString(
                        rsa(Cipher.ENCRYPT_MODE, keys.getPrivate(), text.getBytes(StandardCharsets.UTF_8), 117))).toString();
            }
            send(ex, 200, "application/json", text.getBytes(StandardCharsets.UTF_8), "POST " + host + "/" + path + " " + summary(json) + " -> " + reply);
        } catch (Exception e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), "bad request " + ex.getRequestURI() + ": " + e);
        }
    }

    private static JSONObject answer(String path, JSONObject q, Received r) throws JSONException {
        switch (path) {
            case "user/sdk/init": {
                String device = q.optString("sdkIdfa");
                Integer first = firstActive.get(device);
                if (first == null) firstActive.put(device, first = Integer.valueOf(new SimpleDateFormat("yyyyMMdd").format(new Date())));
                JSONArray types = new JSONArray();
                JSONArray asked = q.optJSONArray("loginTypes");
                for (int i = 0; asked != null && i < asked.length(); i++) {
                    int t = asked.optInt(i);
                    if (thirdLogins.contains(t)) types.put(t);
                }
                return ok(new JSONObject().put("sessionId", UUID.randomUUID().toString().replace("-", ""))
                        .put("firstActiveDate", first)
                        .put("userProtocol", SDK + "/page/userProtocol").put("privacyPolicy", SDK + "/page/privacyPolicy")
                        .put("retrievePwd", SDK + "/page/retrievePwd").put("defaultChecked", defaultChecked)
                        .put("loginTypes", types).put("fbGroupId", "100200300400500")
                        // fbAppId is this game's Facebook app, the same as its facebook_app_id resource
                        .put("thirdConfig", new JSONObject().put("gpClientId", "123456789012-standin.apps.googleusercontent.com")
                                .put("fbAppId", "100000000000000").put("lineChannelId", "1650000000")), path);
            }
            case "user/sdk/login/tourist": {
                String device = q.optString("sdkIdfa");
                if (device.isEmpty()) return refuse(1004, "Device id missing");
                User u = usersByKey.get("dev:" + device);
                return u != null ? login(u, false, path) : login(newUser("dev:" + device, null, null, 1), true, path);
            }
            case "user/sdk/login/account": {
                String name = q.optString("userName"), pwd = q.optString("passWord");
                if (name.isEmpty() || pwd.isEmpty()) return refuse(1004, "Account and password are required");
                User u = usersByKey.get("acc:" + name);
                if (q.optInt("isRegister") == 1) {
                    if (u != null) return refuse(1003, "This account name is already taken");
                    return login(newUser("acc:" + name, name, pwd, 2), true, path);
                }
                if (u == null) return refuse(1001, "Account does not exist");
                if (!u.password.equals(pwd)) return refuse(601, "Wrong password");
                return login(u, false, path);
            }
            case "user/sdk/login/token": {
                User u = usersByToken.get(q.optString("token"));
                return u == null ? refuse(1002, "Login expired, please log in again") : login(u, false, path);
            }
            case "user/sdk/login/third": {
                int type = q.optInt("loginType");
                String info = q.optString("thirdInfo");
                if ((type != 3 && type != 5 && type != 6) || info.isEmpty()) return refuse(1005, "Third-party login failed");
                User u = usersByKey.get(type + ":" + info);
                return u != null ? login(u, false, path) : login(newUser(type + ":" + info, null, null, type), true, path);
            }
            case "order/create": {
                User u = usersByToken.get(q.optString("token"));
                if (u == null) return refuse(1002, "Please log in first");
                if (q.optString("productId").isEmpty()) return refuse(1006, "Product missing");
                if (refuseOrder != 0) return refuse(refuseOrder, "This account cannot pay at the moment");
                Order o = new Order();
                o.sdkOrderId = "SO" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%06d", nextOrder++);
                o.userId = u.id;
                o.amount = q.optDouble("amount", 0);
                o.request = q;
                orders.put(o.sdkOrderId, o);
                return ok(new JSONObject().put("sdkOrderId", o.sdkOrderId).put("orderId", q.optString("orderId"))
                        .put("changeUrl", webPay ? SDK + "/page/pay?sdkOrderId=" + o.sdkOrderId : ""), path);
            }
            case "order/client/notify": {
                Order o = orders.get(q.optString("sdkOrderId"));
                if (o == null) return refuse(1010, "Order not found");
                if (refuseNotify) return refuse(1011, "Payment could not be verified");
                JSONObject payInfo;
                try {
                    payInfo = new JSONObject(q.optString("payInfo"));
                } catch (JSONException e) {
                    payInfo = new JSONObject();
                }
                String token = payInfo.optString("purchaseToken");
                if (token.isEmpty()) return refuse(1012, "Purchase token missing");
                if (o.paid && !token.equals(o.purchaseToken)) return refuse(1013, "Order already paid");
                if (!o.paid) {
                    o.first = true;
                    for (Order other : orders.values()) if (other.paid && other.userId == o.userId) o.first = false;
                    o.paid = true;
                    o.purchaseToken = token;
                }
                return ok(new JSONObject().put("sdkOrderId", o.sdkOrderId).put("status", 1), path);
            }
            case "order/query": {
                Order o = orders.get(q.optString("sdkOrderId"));
                if (o == null) return refuse(1010, "Order not found");
                // A paid order is reported to analytics once.
                boolean report = o.paid && !o.reported;
                o.reported |= report;
                return ok(new JSONObject().put("sdkOrderId", o.sdkOrderId).put("isReport", report ? 1 : 0)
                        .put("amount", o.amount).put("isFirst", o.first ? 1 : 0), path);
            }
            case "report/role": {
                if (!r.secOk) return refuse(1020, "Invalid signature");
                int type = q.optInt("dataType");
                if (type < 1 || type > 9) return refuse(1021, "Unknown dataType");
                if (type >= 6 && !usersByToken.containsKey(q.optString("token"))) return refuse(1002, "Please log in first");
                JSONArray events = new JSONArray();
                JSONObject data = new JSONObject().put("eventList", events);
                if (type == 6) events.put(new JSONObject().put("eventName", "create_role"));
                if (type == 8) events.put(new JSONObject().put("eventName", "role_level_" + q.optInt("roleLevel")));
                if (type == 7) {
                    boolean first = q.optInt("isFirst") == 1;
                    events.put(new JSONObject().put("eventName", first ? "first_enter_game" : "enter_game"));
                    data.put("activityTips", new JSONObject().put("isShow", 1).put("iconUrl", SDK + "/img/tips.png")
                            .put("tips", (first ? "Welcome, " : "Welcome back, ") + q.optString("roleName"))
                            .put("activityUrl", SDK + "/page/activity?serverId=" + q.optString("serverId") + "&roleId=" + q.optString("roleId"))
                            .put("reachTo", 0));
                }
                return ok(data, path);
            }
            case "user/adTracking/attribution": {
                JSONObject attribution = q.optJSONObject("attribution");
                String c = campaign.isEmpty() && attribution != null ? attribution.optString("campaign") : campaign;
                return ok(new JSONObject().put("analyticsMode", analyticsMode).put("campaign", c), path);
            }
            case "heartbeat/report": {
                JSONObject data = new JSONObject().put("eventList", new JSONArray()).put("offline", 0);
                if (q.optInt("dataType") == 2) {
                    crashes.add(q.optString("exCause"));
                    return new JSONObject().put("code", 0).put("message", "crash received").put("data", data);
                }
                if (q.optInt("dataType") != 1) return refuse(1021, "Unknown dataType");
                boolean off = offlineTokens.contains(q.optString("token"));
                return new JSONObject().put("code", 0).put("data", data.put("offline", off ? 1 : 0))
                        .put("message", off ? "Your account has been logged in on another device" : "ok");
            }
            default:
                throw new IllegalArgumentException(path);
        }
    }

    private static User newUser(String key, String name, String password, int loginType) {
        User u = new User();
        u.id = nextUserId++;
        u.name = name != null ? name : (loginType == 1 ? "Guest" : loginType == 3 ? "Google" : loginType == 5 ? "Facebook" : "LINE") + u.id;
        u.password = password;
        u.loginType = loginType;
        usersByKey.put(key, u);
        return u;
    }

    private static JSONObject login(User u, boolean created, String path) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        usersByToken.put(token, u);
        return ok(new JSONObject().put("userId", u.id).put("token", token).put("userName", u.name)
                .put("loginType", u.loginType).put("isReg", created ? 1 : 0)
                .put("floatUrl", SDK + "/page/center?uid=" + u.id)
                .put("floatImgs", !floatImgs ? null : new JSONObject().put("normal", SDK + "/img/float_normal.png")
                        .put("left", SDK + "/img/float_left.png").put("right", SDK + "/img/float_right.png")), path);
    }

    private static JSONObject ok(JSONObject data, String path) throws JSONException {
        return new JSONObject().put("code", 0).put("message", "success").put("data", data)
                .put("extra", new JSONObject().put("path", path).put("time", System.currentTimeMillis() / 1000));
    }

    /** A refusal; codes 513 to 999 carry the customer-service page as data.csUrl. */
    private static JSONObject refuse(int code, String message) throws JSONException {
        JSONObject reply = new JSONObject().put("code", code).put("message", message);
        if (code >= 513 && code <= 999) reply.put("data", new JSONObject().put("csUrl", SDK + "/page/cs?code=" + code).put("csType", 1));
        return reply;
    }

    /** RSA/ECB/PKCS1 over blocks of the given size (128 to decrypt, 117 to encrypt). */
    private static byte[] rsa(int mode, Key key, byte[] in, int block) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        cipher.init(mode, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int off = 0; off < in.length; off += block) out.write(cipher.doFinal(in, off, Math.min(block, in.length - off)));
        return out.toByteArray();
    }

    /** The request fields beyond the common device/session ones, for the log line. */
    private static String summary(JSONObject q) {
        Map<String, Object> m = new HashMap<>();
        for (Iterator<String> it = q.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.matches("gameId|gameAppId|macAddress|sdkIdfa|systemIdfa|adid|model|release|version|i18n|areaCode|sessionId|firstActiveDate|extra|exCause")) {
                m.put(k, q.opt(k));
            }
        }
        return m.toString();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body, String log) throws IOException {
        System.out.println("backend: " + log);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** A 16x16 PNG of one colour. */
    private static byte[] png(int rgb) throws IOException {
        byte[] raw = new byte[16 * (1 + 16 * 3)];
        for (int i = 0; i < raw.length; i++) {
            int x = i % 49;
            raw[i] = (byte) (x == 0 ? 0 : rgb >> (8 * (2 - (x - 1) % 3)));
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write(raw);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        o.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(o, "IHDR", new byte[]{0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0});
        chunk(o, "IDAT", z.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        o.writeInt(data.length);
        o.writeBytes(type);
        o.write(data);
        o.writeInt((int) crc.getValue());
    }
}
