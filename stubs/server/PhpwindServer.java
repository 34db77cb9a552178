/* Stand-in for the phpwind forum server and phpwind's official API, which cannot be had here: a small HTTP
   server on loopback doing the real work in memory (accounts, sessions, captcha, forums, threads, replies,
   praises, uploads, IM credentials), written from the client's requests. Seed data: seed.json beside it. */
package server;

import com.alibaba.wukong.im.IMEngine;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhpwindServer {
    public static class User {
        public int uid;
        public String username, password, email, avatar = "avatar_default.png";
        public int gender;
        public long imOpenId;
        public String imToken;
    }

    public static class Post {
        public int tid, pid, uid;
        public String fid, title, content, address, areaCode;
        public List<String> aids = new ArrayList<String>();
        public List<Post> replies = new ArrayList<Post>();
        public Set<Integer> likes = new HashSet<Integer>();
    }

    private static class Session {
        int failed;
        String captcha;
    }

    private final JSONObject mseed;
    private HttpServer mhttp;
    public final Map<String, User> users = new HashMap<String, User>();
    public final Map<String, User> keys = new HashMap<String, User>();
    public final Map<String, User> bindings = new HashMap<String, User>();
    public final List<Post> threads = new ArrayList<Post>();
    public final Map<String, byte[]> files = new HashMap<String, byte[]>();
    public final List<String> log = new ArrayList<String>();
    private final Map<String, Session> msessions = new HashMap<String, Session>();
    private final Map<String, String> mretrieveCodes = new HashMap<String, String>();
    private final Random mrandom = new Random();
    private int mnextUid = 1, mnextTid = 1, mnextPid = 1, mnextAid = 1;
    public boolean startupAd;
    /** The site's server is down: its gateway answers 503. */
    public boolean down;
    public String siteUrl;
    public JSONObject upgrade;

    public PhpwindServer() throws IOException, JSONException {
        InputStream in = PhpwindServer.class.getResourceAsStream("/server/seed.json");
        mseed = new JSONObject(new String(readAll(in), "UTF-8"));
        startupAd = mseed.getBoolean("startupAd");
        siteUrl = mseed.getString("siteUrl");
        upgrade = mseed.getJSONObject("upgrade");
        byte[] blank = blankPng();
        files.put("avatar_default.png", blank);
        files.put("startup_ad.png", blank);
        JSONObject n = mseed.getJSONObject("notifier");
        IMEngine.register(n.getLong("uid"), n.getString("token"), n.getString("nickname"), "");
        JSONArray us = mseed.getJSONArray("users");
        for (int i = 0; i < us.length(); i++) {
            JSONObject u = us.getJSONObject(i);
            addUser(u.getString("username"), u.getString("password"), u.getString("email"), u.getInt("gender"));
        }
        JSONArray cs = mseed.getJSONArray("categories");
        for (int i = 0; i < cs.length(); i++) {
            JSONObject c = cs.getJSONObject(i);
            files.put("logo_" + c.getString("fid") + ".png", blank);
            JSONArray fs = c.getJSONArray("forums");
            for (int j = 0; j < fs.length(); j++)
                files.put("logo_" + fs.getJSONObject(j).getString("fid") + ".png", blank);
        }
        JSONArray ts = mseed.getJSONArray("threads");
        for (int i = 0; i < ts.length(); i++) {
            JSONObject t = ts.getJSONObject(i);
            Post p = new Post();
            p.tid = mnextTid++;
            p.fid = t.getString("fid");
            p.title = t.getString("title");
            p.content = t.getString("content");
            p.uid = t.getInt("uid");
            threads.add(p);
        }
    }

    public synchronized User addUser(String name, String password, String email, int gender) {
        User u = new User();
        u.uid = mnextUid++;
        u.username = name;
        u.password = password;
        u.email = email;
        u.gender = gender;
        u.imOpenId = 100000 + u.uid;
        u.imToken = UUID.randomUUID().toString();
        users.put(name, u);
        IMEngine.register(u.imOpenId, u.imToken, u.username, "");
        return u;
    }

    public void start(int port) throws IOException {
        mhttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mhttp.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
            }
        });
        mhttp.start();
    }

    public void stop() {
        if (mhttp != null)
            mhttp.stop(0);
    }

    public synchronized String lastLog() {
        return log.isEmpty() ? null : log.get(log.size() - 1);
    }

    private synchronized void log(String line) {
        log.add(line);
        System.out.println("[phpwind server] " + line);
    }

    // ---------------------------------------------------------------- requests

    private void handle(HttpExchange ex) throws Exception {
        if (down) {
            send(ex, 503, "text/plain", new byte[0]);
            return;
        }
        String raw = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        // the official API's parameters follow the path with '&' and no '?'
        int amp = raw.indexOf('&');
        if (amp >= 0) {
            query = raw.substring(amp + 1) + (query == null ? "" : "&" + query);
            raw = raw.substring(0, amp);
        }
        Map<String, String> params = parse(query);
        byte[] body = readAll(ex.getRequestBody());
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data"))
            parts = multipart(body, type.substring(type.indexOf("boundary=") + 9));
        else
            params.putAll(parse(new String(body, "UTF-8")));
        for (Map.Entry<String, byte[]> e : parts.entrySet())
            if (!e.getKey().equals("bin"))
                params.put(e.getKey(), new String(e.getValue(), "UTF-8"));
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        String session = cookie(ex, "PHPSESSID");

        if (raw.startsWith("/attachment/")) {
            byte[] f = files.get(raw.substring("/attachment/".length()));
            if (f == null)
                send(ex, 404, "text/plain", new byte[0]);
            else
                send(ex, 200, raw.endsWith(".html") ? "text/html; charset=utf-8" : "image/png", f);
            return;
        }
        if (raw.equals("/phpwind/api/checkupgrade")) {
            JSONObject info = new JSONObject();
            String version = upgrade.getString("version");
            info.put("forceUpgrade", upgrade.getInt("forceUpgrade"));
            info.put("hasNewVersion", compareVersion(version, params.get("currentVersion")) > 0 ? 1 : 0);
            info.put("version", version);
            info.put("pkgurl", base + "/attachment/phpwind-" + version + ".apk");
            info.put("versionInfo", upgrade.getString("versionInfo"));
            sendJson(ex, new JSONObject().put("status", 200).put("statusInfo", info));
            return;
        }
        if (raw.equals("/phpwind/api/checksiteinfo")) {
            String url = siteUrl.isEmpty() ? base : siteUrl;
            sendJson(ex, new JSONObject().put("status", 200).put("data", new JSONObject().put("siteUrl", url)));
            return;
        }
        if (!raw.equals("/index.php") || !"native".equals(params.get("m"))) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String action = params.get("c") + "/" + (params.containsKey("a") ? params.get("a") : "");
        log(action);
        if (action.equals("user/showVerifycode")) {
            Session s = session(session);
            s.captcha = String.format("%04d", mrandom.nextInt(10000));
            log("captcha for " + session + ": " + s.captcha);
            send(ex, 200, "image/png", captchaPng(s.captcha));
            return;
        }
        sendJson(ex, answer(action, params, parts, base, session));
    }

    private synchronized JSONObject answer(String action, Map<String, String> p, Map<String, byte[]> parts,
                                           String base, String session) throws Exception {
        String key = p.get("securityKey");
        User me = key == null ? null : keys.get(key);
        switch (action) {
            case "user/checkLoginStatus": {
                JSONObject data = new JSONObject();
                data.put("thirdPlatformAppid", mseed.getJSONArray("thirdPlatformAppid"));
                if (me != null)
                    data.put("userinfo", userInfo(me, base));
                JSONObject n = mseed.getJSONObject("notifier");
                data.put("notifier", new JSONObject().put("uid", n.getLong("uid"))
                        .put("nickname", n.getString("nickname")).put("avatar", base + "/attachment/avatar_default.png"));
                return ok(data);
            }
            case "user/checkVerifyCode":
                return ok(session(session).failed > 0);
            case "user/doLogin": {
                Session s = session(session);
                if (s.failed > 0 && (s.captcha == null || !s.captcha.equals(p.get("code"))))
                    return fail("验证码错误");
                User u = users.get(p.get("username"));
                if (u == null || !u.password.equals(p.get("password"))) {
                    s.failed++;
                    return fail("用户名或密码错误");
                }
                s.failed = 0;
                return ok(login(u, base));
            }
            case "user/openAccountLogin": {
                if (empty(p.get("access_token")) || empty(p.get("oauth_uid")))
                    return fail("第三方授权无效");
                User u = bindings.get(p.get("platformname") + ":" + p.get("oauth_uid"));
                if (u != null)
                    return ok(login(u, base));
                // not bound yet: the client registers the account
                User guest = new User();
                guest.username = "";
                JSONObject data = new JSONObject();
                data.put("userinfo", userInfo(guest, base));
                data.put("laiwangSetting", new JSONObject().put("laiwangOK", false).put("org", "").put("domain", "")
                        .put("appKey", "").put("openid", "").put("secretToken", ""));
                return ok(data);
            }
            case "user/openAccountRegister": {
                String name = p.get("username");
                if (empty(p.get("access_token")) || empty(p.get("oauth_uid")))
                    return fail("第三方授权无效");
                if (name == null || name.length() < 3)
                    return fail("用户名至少3个字符");
                if (users.containsKey(name))
                    return fail("用户名已存在");
                if (p.get("email") == null || !p.get("email").matches("[^@]+@[^@]+\\.[^@]+"))
                    return fail("邮箱格式不正确");
                User u = addUser(name, UUID.randomUUID().toString(), p.get("email"), Integer.parseInt(p.get("sex")));
                bindings.put(p.get("platformname") + ":" + p.get("oauth_uid"), u);
                return ok(login(u, base));
            }
            case "user/regProtocol":
                return ok("<h3>phpwind 服务条款</h3><p>注册即表示您同意遵守本站的各项规定。</p>");
            case "user/retrievePassword": {
                User u = users.get(p.get("username"));
                if (u == null)
                    return fail("用户不存在");
                String code = String.format("%06d", mrandom.nextInt(1000000));
                mretrieveCodes.put(u.username, code);
                log("mail to " + u.email + ": code " + code);
                return ok("验证码已发送到您的邮箱");
            }
            case "user/resetPassword": {
                User u = users.get(p.get("username"));
                String code = u == null ? null : mretrieveCodes.get(u.username);
                if (code == null || !code.equals(p.get("code")))
                    return fail("验证码错误");
                mretrieveCodes.remove(u.username);
                u.password = String.format("%08d", mrandom.nextInt(100000000));
                log("mail to " + u.email + ": new password " + u.password);
                return ok("新密码已发送到您的邮箱");
            }
            case "user/checkLaiwang": {
                boolean known = false;
                for (User u : users.values())
                    known |= String.valueOf(u.imOpenId).equals(p.get("openid"));
                return ok(new JSONObject().put("laiwangOK", known));
            }
            case "forumlist/": {
                JSONArray list = new JSONArray();
                for (JSONObject f : forums(base))
                    list.put(f);
                return ok(new JSONObject().put("fid_default", mseed.getString("fid_default")).put("forum_list", list));
            }
            case "forumlist/categorylist": {
                JSONArray list = new JSONArray();
                JSONArray cs = mseed.getJSONArray("categories");
                for (int i = 0; i < cs.length(); i++) {
                    JSONObject c = cs.getJSONObject(i);
                    JSONObject cat = forum(c.getString("fid"), c.getString("name"), base);
                    JSONArray fs = new JSONArray();
                    for (int j = 0; j < c.getJSONArray("forums").length(); j++) {
                        JSONObject f = c.getJSONArray("forums").getJSONObject(j);
                        fs.put(forum(f.getString("fid"), f.getString("name"), base));
                    }
                    list.put(cat.put("forums", fs));
                }
                return ok(new JSONObject().put("fid_default", mseed.getString("fid_default")).put("categoryList", list));
            }
            case "topic/topiclist":
                return ok(mseed.getJSONArray("topics"));
            case "misc/startupAd": {
                if (!startupAd)
                    return ok(new JSONObject().put("img", "").put("imgmd5", ""));
                return ok(new JSONObject().put("img", base + "/attachment/startup_ad.png")
                        .put("imgmd5", md5(files.get("startup_ad.png"))));
            }
        }
        // everything below needs a live securityKey
        if (me == null)
            return fail("登录已失效，请重新登录");
        switch (action) {
            case "user/doAvatar": {
                if (!parts.containsKey("bin"))
                    return fail("请选择头像图片");
                me.avatar = "avatar_" + me.uid + "_" + (mnextAid++) + ".png";
                files.put(me.avatar, parts.get("bin"));
                return ok("");
            }
            case "user/doSex": {
                int g = Integer.parseInt(p.get("gender"));
                if (g < -1 || g > 1)
                    return fail("性别参数错误");
                me.gender = g;
                return ok("");
            }
            case "user/doPassWord": {
                if (!me.password.equals(p.get("oldPwd")))
                    return fail("原密码错误");
                if (empty(p.get("newPwd")) || p.get("newPwd").length() < 6)
                    return fail("新密码至少6个字符");
                if (!p.get("newPwd").equals(p.get("rePwd")))
                    return fail("两次输入的新密码不一致");
                me.password = p.get("newPwd");
                return ok("");
            }
            case "upload/dorun": {
                if (!parts.containsKey("bin"))
                    return fail("请选择图片");
                String aid = String.valueOf(mnextAid++);
                files.put("pic_" + aid + ".jpg", parts.get("bin"));
                return ok(new JSONObject().put("aid", aid));
            }
            case "post/doadd": {
                if (forumName(p.get("fid")) == null)
                    return fail("版块不存在");
                if (empty(p.get("atc_content")))
                    return fail("内容不能为空");
                Post t = post(p, me);
                t.tid = mnextTid++;
                t.fid = p.get("fid");
                t.title = p.get("atc_title");
                threads.add(t);
                log("thread " + t.tid + " in " + t.fid + ": " + t.title);
                return ok("");
            }
            case "post/doreply": {
                Post t = thread(p.get("tid"));
                if (t == null)
                    return fail("帖子不存在");
                if (empty(p.get("atc_content")))
                    return fail("回复内容不能为空");
                Post r = post(p, me);
                r.pid = mnextPid++;
                r.tid = t.tid;
                t.replies.add(r);
                log("reply " + r.pid + " to " + t.tid + ": " + r.content);
                return ok("");
            }
            case "like/doLike": {
                Post t = thread(p.get("tid"));
                if (t == null)
                    return fail("帖子不存在");
                if (!t.likes.add(me.uid))
                    return fail("您已经赞过了");
                return ok("");
            }
        }
        return fail("未知的请求: " + action);
    }

    // ---------------------------------------------------------------- helpers

    private JSONObject login(User u, String base) throws JSONException {
        String key = UUID.randomUUID().toString().replace("-", "");
        keys.put(key, u);
        JSONObject data = new JSONObject();
        data.put("securityKey", key);
        data.put("userinfo", userInfo(u, base));
        data.put("laiwangSetting", new JSONObject().put("laiwangOK", true).put("org", "phpwind").put("domain", "phpwind")
                .put("appKey", "23000000").put("openid", String.valueOf(u.imOpenId)).put("secretToken", u.imToken));
        return data;
    }

    private JSONObject userInfo(User u, String base) throws JSONException {
        return new JSONObject().put("uid", u.uid).put("username", u.username)
                .put("avatar", base + "/attachment/" + u.avatar).put("gender", u.gender);
    }

    private Post post(Map<String, String> p, User me) {
        Post t = new Post();
        t.uid = me.uid;
        t.content = p.get("atc_content");
        t.address = p.get("created_address");
        t.areaCode = p.get("area_code");
        for (String k : p.keySet())
            if (k.startsWith("flashatt["))
                t.aids.add(k.substring(9, k.indexOf(']')));
        return t;
    }

    private Post thread(String tid) {
        for (Post t : threads)
            if (String.valueOf(t.tid).equals(tid))
                return t;
        return null;
    }

    private JSONObject forum(String fid, String name, String base) throws JSONException {
        int count = 0;
        for (Post t : threads)
            if (t.fid.equals(fid))
                count++;
        return new JSONObject().put("fid", fid).put("name", name).put("todayposts", String.valueOf(count))
                .put("threads", String.valueOf(count)).put("logo", base + "/attachment/logo_" + fid + ".png").put("logo_version", 1);
    }

    private List<JSONObject> forums(String base) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray cs = mseed.getJSONArray("categories");
        for (int i = 0; i < cs.length(); i++) {
            JSONArray fs = cs.getJSONObject(i).getJSONArray("forums");
            for (int j = 0; j < fs.length(); j++)
                list.add(forum(fs.getJSONObject(j).getString("fid"), fs.getJSONObject(j).getString("name"), base));
        }
        return list;
    }

    private String forumName(String fid) throws JSONException {
        JSONArray cs = mseed.getJSONArray("categories");
        for (int i = 0; i < cs.length(); i++) {
            JSONArray fs = cs.getJSONObject(i).getJSONArray("forums");
            for (int j = 0; j < fs.length(); j++)
                if (fs.getJSONObject(j).getString("fid").equals(fid))
                    return fs.getJSONObject(j).getString("name");
        }
        return null;
    }

    private Session session(String id) {
        Session s = msessions.get(id);
        if (s == null) {
            s = new Session();
            msessions.put(id, s);
        }
        return s;
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static int compareVersion(String a, String b) {
        String[] x = a.split("\\."), y = (b == null ? "0" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int u = i < x.length ? Integer.parseInt(x[i]) : 0, v = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (u != v)
                return u - v;
        }
        return 0;
    }

    private static JSONObject envelope(String state, Object data, String message) throws JSONException {
        return new JSONObject().put("state", state).put("data", data).put("message", new JSONArray().put(message))
                .put("referer", "").put("refresh", false).put("html", "").put("__error", "");
    }

    private static JSONObject ok(Object data) throws JSONException {
        return envelope("success", data, "");
    }

    private JSONObject fail(String message) throws JSONException {
        log("fail: " + message);
        return envelope("fail", "", message);
    }

    private static String cookie(HttpExchange ex, String name) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header != null)
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name))
                    return kv[1];
            }
        return "";
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (query != null)
            for (String kv : query.split("&")) {
                if (kv.isEmpty())
                    continue;
                String[] p = kv.split("=", 2);
                map.put(URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
            }
        return map;
    }

    private static Map<String, byte[]> multipart(byte[] body, String boundary) throws IOException {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        byte[] delim = ("--" + boundary).getBytes("ISO-8859-1");
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            if (next < 0)
                break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
            String headers = new String(body, start, headerEnd - start, "UTF-8");
            int n = headers.indexOf("name=\"");
            String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
            byte[] value = new byte[next - 2 - (headerEnd + 4)];
            System.arraycopy(body, headerEnd + 4, value, 0, value.length);
            parts.put(name, value);
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static byte[] blankPng() throws IOException {
        return png(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB));
    }

    /** The captcha picture: its code in black on white. */
    private static byte[] captchaPng(String code) throws IOException {
        BufferedImage img = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 80, 30);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 22));
        g.drawString(code, 8, 23);
        g.dispose();
        return png(img);
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data))
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private static void sendJson(HttpExchange ex, JSONObject json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes("UTF-8"));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Runs the server on the port of app_build_configure.xml (or the one given) until stopped. */
    public static void main(String[] args) throws Exception {
        PhpwindServer s = new PhpwindServer();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("phpwind server stand-in on http://127.0.0.1:" + (args.length > 0 ? args[0] : "8765"));
    }
}
