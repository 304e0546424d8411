/*
 * Stand-in for the game platform's server (the /api/sdk/ API with its sign-in and billing) and for
 * the game's CDN. It is not the platform: it keeps apps, accounts, tokens, orders, roles and crash
 * reports in memory, answers each call from that state with {code, msg, data}, and serves files
 * (version.json, change_<version>.zip, images) from a folder that the caller chooses. Apps and
 * accounts are registered by the caller; an order is paid only when the caller's own markPaid says
 * so. It listens on 127.0.0.1 at the port that assets/sdk_sec_bridge_channel.json names.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class PlatformServer {

    public static final int PORT = 18931;
    public static final String BASE = "http://127.0.0.1:" + PORT;

    /** A game registered on the platform. */
    public static class App {
        public final String appKey;
        public int gameId = 1;
        public String gameName = "测试游戏";
        public String platformName = "";
        public String orientation = "portrait";
        public boolean floatButton = true;
        public int guildId;
        public int promoteOrgId;

        App(String appKey) {
            this.appKey = appKey;
        }
    }

    public static class Account {
        public final String accountId;
        public final String password;
        public String phone;
        public String playerName;
        public boolean realname;

        Account(String accountId, String password, String phone) {
            this.accountId = accountId;
            this.password = password;
            this.phone = phone;
            this.playerName = "玩家" + accountId;
        }
    }

    /** One call that reached the server: its path, its JSON body and the token it carried. */
    public static class Request {
        public final String path;
        public final JsonObject body;
        public final String token;

        Request(String path, JsonObject body, String token) {
            this.path = path;
            this.body = body;
            this.token = token;
        }
    }

    private static class Session {
        final Account account;
        boolean open = true;

        Session(Account account) {
            this.account = account;
        }
    }

    private static class Order {
        final JsonObject body;
        boolean paid;

        Order(JsonObject body) {
            this.body = body;
        }
    }

    private static PlatformServer instance;

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final Map<String, App> apps = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private File fileRoot;
    /** While set, file requests get no answer, as from a server that accepts and then stalls. */
    public volatile boolean stallFiles;
    private int nextAccount = 10001;
    private int nextOrder = 1;

    private PlatformServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "platform-stand-in");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server once and gives it back with its state emptied. */
    public static synchronized PlatformServer start() throws IOException {
        if (instance == null) instance = new PlatformServer();
        instance.reset();
        return instance;
    }

    /** Stops listening, so that the platform can't be reached until the next start(). */
    public static synchronized void stop() {
        if (instance != null) instance.http.stop(0);
        instance = null;
    }

    public synchronized void reset() {
        apps.clear();
        accounts.clear();
        sessions.clear();
        smsCodes.clear();
        orders.clear();
        requests.clear();
        fileRoot = null;
        stallFiles = false;
    }

    // ── What the caller sets up and reads ──

    public synchronized App registerApp(String appId, String appKey) {
        App app = new App(appKey);
        apps.put(appId, app);
        return app;
    }

    /** Registers an account under its login name; phone "" means no phone bound. */
    public synchronized Account registerAccount(String account, String password, String phone) {
        Account a = new Account(String.valueOf(nextAccount++), password, phone);
        accounts.put(account, a);
        return a;
    }

    /** Serves files below this folder for every path outside /api/. */
    public synchronized void setFileRoot(File root) {
        fileRoot = root;
    }

    /** The SMS code last sent to a phone, as the phone's owner would read it. */
    public synchronized String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** Opens a sub-account session under a signed-in token, as the sub-account page does. */
    public synchronized JsonObject createSubAccount(String token) {
        Session parent = sessions.get(token);
        if (parent == null || !parent.open) return null;
        String subToken = newToken();
        sessions.put(subToken, parent);
        JsonObject sub = new JsonObject();
        sub.addProperty("sub_token", subToken);
        sub.addProperty("sub_account_id", parent.account.accountId + "-1");
        sub.addProperty("sub_name", parent.account.playerName + "-小号");
        return sub;
    }

    public synchronized void markPaid(String orderNo) {
        Order order = orders.get(orderNo);
        if (order != null) order.paid = true;
    }

    public synchronized List<Request> requests(String path) {
        List<Request> found = new ArrayList<>();
        for (Request r : requests) if (r.path.equals(path)) found.add(r);
        return found;
    }

    public synchronized List<Request> allRequests() {
        return new ArrayList<>(requests);
    }

    // ── HTTP ──

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith("/api/")) {
                serveFile(ex, path);
                return;
            }
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body = text.isEmpty() ? new JsonObject() : gson.fromJson(text, JsonObject.class);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            JsonObject reply;
            synchronized (this) {
                requests.add(new Request(path, body, token));
                reply = answer(path, body, token);
            }
            if (reply == null) {
                send(ex, 404, new byte[0]);
            } else {
                send(ex, 200, gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        while (stallFiles) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        File root;
        synchronized (this) {
            root = fileRoot;
        }
        File file = root == null ? null : new File(root, path);
        if (file == null || !file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            send(ex, 404, new byte[0]);
            return;
        }
        send(ex, 200, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    // ── The API ──

    private JsonObject answer(String path, JsonObject body, String token) {
        switch (path) {
            case "/api/sdk/config": return config(body);
            case "/api/sdk/init": return init(body);
            case "/api/sdk/login_password": return loginPassword(body);
            case "/api/sdk/sms_code": return smsCode(body);
            case "/api/sdk/login_sms": return loginSms(body);
            case "/api/sdk/role/report": return ok(null);
            case "/api/sdk/check_token":
            case "/api/sdk/user_info":
            case "/api/sdk/realname_auth":
            case "/api/sdk/logout":
            case "/api/sdk/recharge_create":
            case "/api/sdk/recharge_verify":
            case "/api/sdk/push_character":
                Session session = token != null ? sessions.get(token) : null;
                if (session == null || !session.open) return fail(1101, "登录已失效，请重新登录");
                return signedIn(path, body, session);
            default: return null;
        }
    }

    private JsonObject signedIn(String path, JsonObject body, Session session) {
        Account account = session.account;
        switch (path) {
            case "/api/sdk/check_token":
            case "/api/sdk/user_info": {
                JsonObject data = new JsonObject();
                data.addProperty("account_id", account.accountId);
                data.addProperty("player_name", account.playerName);
                data.addProperty("phone", account.phone);
                data.addProperty("is_realname", account.realname ? 1 : 0);
                return ok(data);
            }
            case "/api/sdk/realname_auth":
                if (str(body, "real_name").isEmpty()) return fail(1301, "请填写真实姓名");
                if (!validIdCard(str(body, "id_card"))) return fail(1302, "身份证号码不正确");
                account.realname = true;
                return ok(null);
            case "/api/sdk/logout":
                session.open = false;
                return ok(null);
            case "/api/sdk/recharge_create": {
                if (!apps.containsKey(str(body, "app_id"))) return fail(1001, "应用不存在");
                if (str(body, "product_id").isEmpty()) return fail(1401, "商品不存在");
                double amount;
                try {
                    amount = Double.parseDouble(str(body, "amount"));
                } catch (NumberFormatException e) {
                    amount = 0;
                }
                if (amount <= 0) return fail(1402, "金额不正确");
                String orderNo = String.format("NO%08d", nextOrder++);
                orders.put(orderNo, new Order(body));
                JsonObject data = new JsonObject();
                data.addProperty("order_no", orderNo);
                return ok(data);
            }
            case "/api/sdk/recharge_verify": {
                Order order = orders.get(str(body, "order_no"));
                if (order == null) return fail(1403, "订单不存在");
                if (!order.paid) return fail(1404, "订单未支付");
                return ok(null);
            }
            default: // push_character
                if (str(body, "role_id").isEmpty()) return fail(1501, "缺少角色ID");
                return ok(null);
        }
    }

    private JsonObject config(JsonObject body) {
        App app = apps.get(str(body, "app_id"));
        if (app == null) return fail(1001, "应用不存在");
        JsonObject data = new JsonObject();
        data.addProperty("server_url", BASE);
        data.addProperty("game_name", app.gameName);
        data.addProperty("game_logo", BASE + "/static/game_logo.png");
        data.addProperty("platform_logo", BASE + "/static/platform_logo.png");
        data.addProperty("shu_splash_url", BASE + "/static/splash_shu.png");
        data.addProperty("heng_splash_url", BASE + "/static/splash_heng.png");
        data.addProperty("orientation", app.orientation);
        return ok(data);
    }

    private JsonObject init(JsonObject body) {
        App app = apps.get(str(body, "app_id"));
        if (app == null) return fail(1001, "应用不存在");
        if (!app.appKey.equals(str(body, "app_key"))) return fail(1002, "app_key 错误");
        JsonObject data = new JsonObject();
        data.addProperty("game_id", app.gameId);
        data.addProperty("game_name", app.gameName);
        data.addProperty("platform_name", app.platformName);
        data.addProperty("h5_base", BASE);
        data.addProperty("orientation", app.orientation);
        data.addProperty("guild_id", app.guildId);
        data.addProperty("promote_org_id", app.promoteOrgId);
        data.addProperty("enable_recharge", true);
        JsonObject floatButton = new JsonObject();
        floatButton.addProperty("enabled", app.floatButton);
        floatButton.addProperty("size", 48);
        data.add("float_button", floatButton);
        return ok(data);
    }

    private JsonObject loginPassword(JsonObject body) {
        Account account = accounts.get(str(body, "account"));
        if (account == null) return fail(1201, "账号不存在");
        if (!account.password.equals(str(body, "password"))) return fail(1202, "密码错误");
        return signIn(account);
    }

    private JsonObject smsCode(JsonObject body) {
        String phone = str(body, "phone");
        if (findByPhone(phone) == null) return fail(1203, "该手机号未注册");
        smsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
        return ok(null);
    }

    private JsonObject loginSms(JsonObject body) {
        String phone = str(body, "phone");
        String code = smsCodes.get(phone);
        if (code == null || !code.equals(str(body, "code"))) return fail(1204, "验证码错误");
        smsCodes.remove(phone);
        return signIn(findByPhone(phone));
    }

    private Account findByPhone(String phone) {
        if (phone.isEmpty()) return null;
        for (Account a : accounts.values()) if (phone.equals(a.phone)) return a;
        return null;
    }

    private JsonObject signIn(Account account) {
        String token = newToken();
        sessions.put(token, new Session(account));
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        data.addProperty("account_id", account.accountId);
        data.addProperty("player_name", account.playerName);
        data.addProperty("expire_at", 0);
        data.addProperty("phone", account.phone);
        data.addProperty("is_new_user", false);
        return ok(data);
    }

    private String newToken() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    /** Mainland ID card: 17 digits and a check character from the weighted sum mod 11. */
    static boolean validIdCard(String id) {
        if (!id.matches("\\d{17}[\\dX]")) return false;
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * weights[i];
        return "10X98765432".charAt(sum % 11) == id.charAt(17);
    }

    private static String str(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : "";
    }

    private JsonObject ok(JsonObject data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 0);
        reply.addProperty("msg", "ok");
        reply.add("data", data != null ? data : new JsonObject());
        return reply;
    }

    private JsonObject fail(int code, String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("msg", msg);
        return reply;
    }
}
