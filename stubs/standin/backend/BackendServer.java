// Stand-in for the app's backend server: an in-process HTTP server on localhost with in-memory accounts, answering the login, profile, user-update, device, action-log, WeChat push, newest-release (from release.json beside it) and signed gateway calls the app makes.
package standin.backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import cn.jiguang.verifysdk.api.JVerificationInterface;
import com.zenvetia.core.WeChatConfig;
import com.zenvetia.core.net.ServerConfig;
import com.zenvetia.core.net.security.CryptoUtils;

import org.json.JSONObject;

/**
 * Serves the app's backend calls in-process on a free localhost port, holding accounts, SMS codes,
 * login tokens, WeChat bindings and device ids in memory. Each request passes through handle: a
 * request with a gateway header of "1" must carry a valid HMAC signature or gets 401; a non-empty
 * body must decrypt through CryptoUtils under PRIMARY_KEY, unless the Unsafe header is "True", or
 * it gets 400. The query and the form, JSON or multipart body are then merged into one parameter
 * map. That map is logged to received and passed to route, which picks a handler by path suffix;
 * both steps run under the instance lock, so the handlers share their maps without races. An
 * unmatched path gets 404, and a thrown exception gets 500. A code from sendSMS must pass checkSMS
 * to yield the smsToken that code, password and WeChat-binding logins compare against the number.
 * start must run first, or lastSmsCode and received find nothing.
 */
public final class BackendServer implements HttpHandler {
    private static BackendServer instance;

    private static final Pattern AUTH = Pattern.compile(
            "hmac username=\"([^\"]*)\", algorithm=\"hmac-sha256\", headers=\"([^\"]*)\", signature=\"([^\"]*)\"");
    private static final List<String> COMMON = Arrays.asList("channelAppId", "osVersion", "appVersion", "channelCode");

    private final HttpServer server;
    private final Random random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, String> smsTokens = new HashMap<>();
    private final Map<String, Account> wechatCodes = new HashMap<>();
    private final Map<String, Long> devices = new HashMap<>();
    private final List<JSONObject> received = new ArrayList<>();
    private int nextUserId = 10001;

    private static final class Account {
        String userId, mobile, nickName, sex = "", birthday = "", imageUrl = "", password;
        JSONObject profile;
    }

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-standin");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Starts the server once on a free port and points zenvetia.backend at it. */
    public static synchronized BackendServer start() {
        try {
            if (instance == null) instance = new BackendServer(0);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        System.setProperty("zenvetia.backend", instance.url());
        return instance;
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** The code last sent to the number (a plain or "+nationCode number" form), as the SMS gateway delivered it. */
    public static String lastSmsCode(String mobile) {
        BackendServer s = instance;
        if (s == null) return null;
        synchronized (s) {
            for (Map.Entry<String, String> e : s.smsCodes.entrySet()) {
                if (e.getKey().equals(mobile) || e.getKey().endsWith(" " + mobile)) return e.getValue();
            }
        }
        return null;
    }

    /** Parameters of the requests received so far whose path ends with the given one, oldest first. */
    public static List<JSONObject> received(String path) {
        List<JSONObject> list = new ArrayList<>();
        BackendServer s = instance;
        if (s != null) {
            synchronized (s) {
                for (JSONObject r : s.received) if (r.optString("path").endsWith(path)) list.add(r.optJSONObject("params"));
            }
        }
        return list;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            Headers h = ex.getRequestHeaders();
            String bad = "1".equals(h.getFirst("gateway")) ? badSignature(h, body) : null;
            if (bad != null) {
                status = 401;
                answer = rs(0, bad);
            } else if (body.length > 0 && !"True".equals(h.getFirst("Unsafe")) && (body = decrypt(body)) == null) {
                status = 400;
                answer = rs(0, "请求未加密");
            } else {
                Map<String, String> p = new HashMap<>();
                JSONObject json = parse(ex.getRequestURI().getRawQuery(), h.getFirst("Content-Type"), body, p);
                synchronized (this) {
                    received.add(new JSONObject().put("path", path).put("params", new JSONObject(p)));
                    answer = route(path, p, json);
                }
                if (answer == null) {
                    status = 404;
                    answer = rs(0, "接口不存在");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            answer = null;
        }
        byte[] out = (answer == null ? "{\"rs\":0,\"errMsg\":\"服务器错误\"}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Undoes SecurityInterceptor: the body is CryptoUtils text under PRIMARY_KEY; null when it is not. */
    private static byte[] decrypt(byte[] body) {
        try {
            return CryptoUtils.decrypt(new String(body, StandardCharsets.UTF_8).trim(), CryptoUtils.PRIMARY_KEY).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private JSONObject route(String path, Map<String, String> p, JSONObject json) throws Exception {
        if (path.endsWith("/login/util/sendSMS.action")) return sendSms(p);
        if (path.endsWith("/login/util/checkSMS.action")) return checkSms(p);
        if (path.endsWith("/login/userManage/userLoginNew.action")) return login(p);
        if (path.endsWith("/login/util/registeredDevice.action")) return registerDevice(p);
        if (path.endsWith("/login/userManage/changeNickNameNew")) return changeNickName(p);
        if (path.endsWith("/mobile_um/userManage/userInfoManage.action")) return updateUser(p);
        if (path.endsWith("/login/um/uploadedFiles")) return upload(p);
        if (path.endsWith("/userinfo/get")) return getProfile(p);
        if (path.endsWith("/userinfo/save")) return saveProfile(json != null ? json : new JSONObject(p));
        if (path.endsWith(pathOf(ServerConfig.getUserActionTimeUrl()))) return logAction(p);
        if (path.endsWith(pathOf(WeChatConfig.PUSH_TEMPLATE_URL))) return pushTemplate(p);
        if (path.endsWith("/mobile_um/version/newestVersion.action")) return newestRelease();
        return null;
    }

    // ---- login ----

    private JSONObject sendSms(Map<String, String> p) throws Exception {
        String key = key(p.get("mobile"), p.get("nationCode"));
        if (key == null) return rs(0, "手机号格式不正确");
        String code = String.format(Locale.US, "%04d", random.nextInt(10000));
        smsCodes.put(key, code);
        System.out.println("[backend] " + ("1".equals(p.get("type")) ? "voice call" : "SMS") + " to " + key + ": verification code " + code);
        return rs(1, "");
    }

    private JSONObject checkSms(Map<String, String> p) throws Exception {
        String key = key(p.get("mobile"), p.get("nationCode"));
        if (key == null) return rs(0, "手机号格式不正确");
        String code = smsCodes.get(key);
        if (code == null) return rs(0, "请先获取验证码");
        if (!code.equals(p.get("code"))) return rs(0, "验证码错误");
        smsCodes.remove(key);
        String token = UUID.randomUUID().toString();
        smsTokens.put(token, key);
        return rs(1, "").put("smsToken", token);
    }

    private JSONObject login(Map<String, String> p) throws Exception {
        String method = String.valueOf(p.get("loginMethod"));
        String key = key(p.get("loginAccount"), p.get("nationCode"));
        boolean smsOk = key != null && key.equals(smsTokens.get(p.get("loginSMSToken")));
        Account a;
        switch (method) {
            case "check":
                if (key == null) return rs(0, "手机号格式不正确");
                a = accounts.get(key);
                return rs(1, "").put("resultMessage", new JSONObject().put("userId", a == null ? "-1" : a.userId));
            case "code":
                if (key == null) return rs(0, "手机号格式不正确");
                if (!smsOk) return rs(0, "验证码已失效，请重新获取");
                return user(account(key, p));
            case "pwd":
                if (key == null) return rs(0, "手机号格式不正确");
                a = accounts.get(key);
                if (a == null) return user(null);
                if (p.containsKey("loginSMSToken") && !smsOk) return rs(0, "验证码已失效，请重新获取");
                if (empty(p.get("loginPsw"))) return rs(0, "请输入密码");
                if (a.password == null && smsOk) a.password = p.get("loginPsw");
                if (a.password == null) return rs(0, "未设置密码，请使用验证码登录");
                return a.password.equals(p.get("loginPsw")) ? user(a) : rs(0, "密码错误");
            case "oneKeyLogin":
                String phone = JVerificationInterface.numberOfToken(String.valueOf(p.get("oneKeyToken")));
                key = phone == null ? null : key(phone.replaceFirst("^\\+?86(?=1\\d{10}$)", ""), "");
                if (key == null) return rs(0, "一键登录验证失败");
                p.put("buildAccount", "true");
                return user(account(key, p));
            case "wechat":
                String wx = p.get("wechatCode");
                if (empty(wx)) return rs(0, "微信授权失败");
                if (!"true".equals(p.get("bindWxAccount"))) {
                    a = wechatCodes.get(wx);
                    return a != null ? user(a) : rs(1, "").put("resultMessage", new JSONObject().put("userId", "-1"));
                }
                if (key == null) return rs(0, "手机号格式不正确");
                if (!smsOk) return rs(0, "验证码已失效，请重新获取");
                a = account(key, p);
                if (a != null) wechatCodes.put(wx, a);
                return user(a);
            default:
                return rs(0, "不支持的登录方式");
        }
    }

    /** The number's account; a new one when none exists and buildAccount is true, else null. */
    private Account account(String key, Map<String, String> p) {
        Account a = accounts.get(key);
        if (a == null && "true".equals(p.get("buildAccount"))) {
            a = new Account();
            a.userId = String.valueOf(nextUserId++);
            a.mobile = key.substring(key.indexOf(' ') + 1);
            a.nickName = "用户" + a.mobile.substring(a.mobile.length() - 4);
            if (!empty(p.get("loginPsw"))) a.password = p.get("loginPsw");
            accounts.put(key, a);
            System.out.println("[backend] account " + a.userId + " created for " + key);
        }
        return a;
    }

    private static JSONObject user(Account a) throws Exception {
        if (a == null) return rs(0, "账号不存在，请先注册");
        return rs(1, "").put("resultMessage", new JSONObject().put("userId", a.userId).put("mobile", a.mobile)
                .put("nickName", a.nickName).put("sex", a.sex).put("birthday", a.birthday).put("imageUrl", a.imageUrl));
    }

    private JSONObject registerDevice(Map<String, String> p) throws Exception {
        String id = p.get("androidId") + "|" + p.get("imei") + "|" + p.get("serialNumber") + "|" + p.get("macAddress");
        if (id.matches("(null|)(\\|(null|))*") || empty(p.get("deviceModel"))) return rs(0, "设备信息不完整");
        Long uuid = devices.get(id);
        if (uuid == null) devices.put(id, uuid = 100000L + devices.size() + 1);
        return rs(1, "").put("data", new JSONObject().put("uuid", uuid));
    }

    // ---- user updates and profile ----

    private Account byId(String userId) {
        for (Account a : accounts.values()) if (a.userId.equals(userId)) return a;
        return null;
    }

    private JSONObject changeNickName(Map<String, String> p) throws Exception {
        Account a = byId(p.get("userId"));
        String name = p.get("nickName");
        if (a == null) return rs(0, "用户不存在");
        for (Account o : accounts.values()) if (o != a && name.equals(o.nickName)) return rs(0, "该昵称已被使用");
        a.nickName = name;
        return rs(1, "").put("nickName", name);
    }

    private JSONObject updateUser(Map<String, String> p) throws Exception {
        Account a = byId(p.get("userId"));
        if (a == null) return rs(0, "用户不存在");
        String sex = p.get("sex"), birthday = p.get("birthday");
        if (empty(sex) && empty(birthday)) return rs(0, "参数错误");
        if (!empty(birthday)) {
            a.birthday = birthday;
        }
        if (!empty(sex)) a.sex = sex;
        return rs(1, "").put("userId", a.userId).put("sex", a.sex).put("birthday", a.birthday);
    }

    private JSONObject upload(Map<String, String> p) throws Exception {
        Account a = byId(p.get("userId"));
        if (a == null) return rs(0, "用户不存在");
        String url = p.get("url");
        a.imageUrl = url;
        return rs(1, "").put("url", url);
    }

    private JSONObject getProfile(Map<String, String> p) throws Exception {
        Account a = byId(p.get("userId"));
        if (a == null) return new JSONObject().put("code", 404).put("msg", "用户不存在");
        JSONObject data = null;
        if (a.profile != null) {
            data = new JSONObject(a.profile.toString()).put("userId", Integer.parseInt(a.userId)).put("userName", a.nickName)
                    .put("sex", a.sex).put("birthday", a.birthday).put("headImgUrl", a.imageUrl).put("phone", a.mobile);
        }
        return new JSONObject().put("code", 200).put("msg", "success").put("data", data); // no profile: no data field
    }

    private JSONObject saveProfile(JSONObject json) throws Exception {
        Account a = byId(json.optString("userId"));
        if (a == null) return new JSONObject().put("code", 404).put("msg", "用户不存在");
        if (a.profile == null) a.profile = new JSONObject();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!COMMON.contains(k)) a.profile.put(k, json.get(k));
        }
        a.nickName = json.optString("userName", a.nickName);
        a.sex = json.optString("sex", a.sex);
        a.birthday = json.optString("birthday", a.birthday);
        a.imageUrl = json.optString("headImgUrl", a.imageUrl);
        return new JSONObject().put("code", 200).put("msg", "success").put("data", a.userId);
    }

    // ---- action log and WeChat ----

    private JSONObject logAction(Map<String, String> p) throws Exception {
        if (empty(p.get("actionKey")) || empty(p.get("actionTime"))) return rs(0, "参数错误");
        System.out.println("[backend] action " + p.get("actionKey") + " on " + p.get("pageKey") + " by " + p.get("userId"));
        return rs(1, "");
    }

    private JSONObject pushTemplate(Map<String, String> p) throws Exception {
        if (empty(p.get("openId")) || empty(p.get("accessToken"))) return rs(0, "参数错误");
        System.out.println("[backend] template " + p.get("templateId") + " pushed to " + p.get("openId"));
        return rs(1, "");
    }

    // ---- releases ----

    /** The release this server offers, from release.json beside it; its APK is on this server. */
    private JSONObject newestRelease() throws Exception {
        JSONObject release;
        try (InputStream in = BackendServer.class.getResourceAsStream("release.json")) {
            release = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
        release.put("apkUrl", url() + release.remove("apkPath"));
        return rs(1, "").put("resultMessage", release);
    }

    // ---- signed gateway requests ----

    /** Null when the SignInterceptor signature (x-date, digest, proxy-authorization) holds, else the reason. */
    private static String badSignature(Headers h, byte[] body) throws Exception {
        String auth = h.getFirst("proxy-authorization");
        Matcher m = AUTH.matcher(auth == null ? "" : auth);
        if (!m.matches()) return "缺少签名";
        if (!m.group(1).equals(ServerConfig.getAppId())) return "未知的appKey";
        List<String> names = Arrays.asList(m.group(2).split(" "));
        String text = new String(body, StandardCharsets.UTF_8);
        String digest = h.getFirst("digest");
        if (!text.isEmpty() && (digest == null || !names.contains("digest"))) return "缺少digest";
        if (digest != null && !digest.equals("SHA-256=" + b64(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))))
            return "digest不匹配";
        if (!names.contains("x-date")) return "缺少x-date";
        StringBuilder signed = new StringBuilder();
        for (String n : names) {
            if (h.getFirst(n) == null) return "缺少" + n;
            signed.append(signed.length() > 0 ? "\n" : "").append(n).append(": ").append(h.getFirst(n));
        }
        SimpleDateFormat gmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            if (Math.abs(gmt.parse(h.getFirst("x-date")).getTime() - new Date().getTime()) > 15 * 60 * 1000L) return "x-date已过期";
        } catch (java.text.ParseException e) {
            return "x-date格式不正确";
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(ServerConfig.getAppSecret().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = b64(mac.doFinal(signed.toString().getBytes(StandardCharsets.UTF_8)));
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), m.group(3).getBytes(StandardCharsets.UTF_8)) ? null : "签名错误";
    }

    // ---- helpers ----

    private static JSONObject rs(int rs, String errMsg) throws Exception {
        return new JSONObject().put("rs", rs).put("errMsg", errMsg);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    /** "13800138000" for a domestic number, "+852 91234567" for an abroad one; null when the number is malformed. */
    private static String key(String mobile, String nationCode) {
        if (mobile == null) return null;
        if (empty(nationCode)) return mobile.matches("1\\d{10}") ? mobile : null;
        return mobile.matches("\\d{7,13}") && nationCode.matches("\\d{1,4}") ? "+" + nationCode + " " + mobile : null;
    }

    private static String pathOf(String url) {
        String path = url.replaceFirst("^[a-zA-Z]+://[^/]*", "").replaceFirst("[?#].*$", "");
        return path.startsWith("/") ? path : "/" + path;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Fills p from the query and a form, JSON or multipart body; answers the JSON body, if any. */
    private static JSONObject parse(String query, String type, byte[] body, Map<String, String> p) throws Exception {
        form(query, p);
        String t = type == null ? "" : type.toLowerCase(Locale.US);
        String text = new String(body, StandardCharsets.UTF_8);
        if (t.contains("json") || (t.isEmpty() && text.trim().startsWith("{"))) {
            JSONObject json = new JSONObject(text.isEmpty() ? "{}" : text);
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String k = it.next();
                p.put(k, json.isNull(k) ? null : String.valueOf(json.get(k)));
            }
            return json;
        }
        if (t.startsWith("multipart/")) {
            String boundary = "--" + type.replaceFirst("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
            String raw = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : raw.split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                if (split < 0 || !name.find()) continue;
                String value = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                p.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
            return null;
        }
        form(text, p);
        return null;
    }

    private static void form(String s, Map<String, String> p) throws Exception {
        if (empty(s)) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            p.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }
}
