package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Replacement for the app's backend server (not to be had here): a small HTTP server on loopback
 * that serves the paths the app calls, from the data set in backend-data.json beside it.
 * <ul>
 *   <li>POST /huawei/switchStatus (ver, qid): {"state": n}, the state that the data set gives the
 *   channel qid at app version ver, 0 when it names none.</li>
 *   <li>POST /regist_device (first_time, udi, pull): registers the device once by udi and answers
 *   {"code": 0, "data": {"devices": n}}, the number of devices registered.</li>
 *   <li>The user's account, answered as {"code": 0, "data": user} or {"code": n, "msg": why}: POST /login/temp
 *   (udi) signs in as the device's guest (member 0), made on first use; /user (token) gives the user of a
 *   token; /login/wx (code) signs in as the member bound to the WeChat account that the code stands for,
 *   made on first use; /bind/wx (token, code, type) binds that WeChat account to the user, unless another user
 *   has it; /user/delete (token) deletes the account; /coin/info (token) gives {coin, coin_rmb}, the coins and
 *   their worth in yuan at the data set's coinRate; /getContactQQ gives {qq}.</li>
 *   <li>POST /huawei/rankList: {"code": 0, "data": [runner]}, the data set's runners, the longest distance
 *   first.</li>
 *   <li>GET /api/dynamicDomain/domain.json: {"code": 0, "data": {"hosts": "{key: url ...}"}}, the
 *   data set's current address for each host key, as JSON text.</li>
 *   <li>Wallpapers (data set "wallpaper": tags of a class, 1 video, 2 picture, 3 ring, and the media
 *   under each tag): POST /class/list/{class} gives the class's tags; POST /sucai/list/{class}
 *   (page from 1, tab_id, 0 for every tag) gives one page of its media, pageSize a page, an empty
 *   list past the last (size a page when given); POST /sucai/{id} (page) gives a page of the media that follow
 *   the media id in its class; POST /ring/{id} counts a play of the ring, and the media pages count it in
 *   their hits. A device (udi) collects a media with POST /sucai/collect_sucai/{id}, a second time takes it
 *   back, both answered {status, msg}; /sucai/is_sucai_collect/{id} gives its status (1 collected). POST
 *   /charge/win/{action} (token) pays the user the action's coins (data set "actionCoins": 52 the browser's
 *   charging, 53 a ring set, 54 and 55 a wallpaper set), /bddTask/finishTask (id, token) pays the task id
 *   the same way; the coins count in /coin/info. /bddTask/getTasks gives those tasks as a list of {id, coin,
 *   receive_coin_status} (it names no user, so none is received). The lists come as {"code": 0, "data": {"list": [...]}}.
 *   The covers GET /cover/{id}.png (a plain image in the tag's colour, darker for each later item of the
 *   tag), the ring files GET /files/{id}.wav (a short tone) and the video files GET /files/{id}.mp4 (video.mp4 beside
 *   this file, one shared placeholder clip: a second of one colour, made once with ffmpeg) are served here too. POST
 *   /sucai/get_sucai_rand gives up to three pictures picked at random, as {"code": 0, "data": [{"preface": url}]}.</li>
 *   <li>The cloud-controlled popups: /strategy_dialog/get_list (token) gives {"code": 0, "data": [popup]}, the data
 *   set's popups, each with is_receive 1 once its coins went to that token; /strategy_dialog/send_coin (token,
 *   dialog_id, coin, coin_id) adds a popup's coins to the user's, once, when coin and coin_id are the popup's;
 *   /strategy/get_strategy_dialog_conf gives {dialog_style}; GET /download/NAME gives the data set's file NAME.</li>
 *   <li>POST /user/pay (money_type): a WeChat Pay order for one of the data set's money types, answered as
 *   {"code": 0, "data": {"app_response": {appid, partnerid, prepayid, noncestr, timestamp, package, sign}}}, the
 *   parameters that the app hands to WeChat, signed with the merchant key (MD5 of the sorted parameters and the
 *   key). No order is ever paid here: only WeChat could say so.</li>
 *   <li>The web pages (the app's setting puts its H5 pages under /h5/): GET /h5/PATH gives the data set's page PATH
 *   (h5Pages), a page with its title and one button for each of its actions, which calls the app's bridge handler
 *   with the action's data and shows the answer; the page answers the app's "clickBack" with "1" after going back
 *   in its history, "0" when it has none. A path the data set lacks is not found.</li>
 * </ul>
 */
public class BackendServer {
    private final HttpServer server;
    private final JsonObject data;
    private final List<String> devices = new ArrayList<>();
    private final List<JsonObject> users = new ArrayList<>();
    private final Map<Integer, Integer> plays = new HashMap<>();
    private final Map<String, List<Integer>> received = new HashMap<>();
    private final Map<String, List<String>> collects = new HashMap<>();

    /** Serves the given data set (JSON text) on a free port of this machine. */
    public BackendServer(String dataJson) throws IOException {
        data = new Gson().fromJson(dataJson, JsonObject.class);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/huawei/switchStatus", exchange -> answer(exchange, switchStatus(form(exchange))));
        server.createContext("/regist_device", exchange -> answer(exchange, registerDevice(form(exchange))));
        if (data.has("users")) data.getAsJsonArray("users").forEach(user -> users.add(user.getAsJsonObject().deepCopy()));
        server.createContext("/login/temp", exchange -> answer(exchange, loginTemp(form(exchange))));
        server.createContext("/user", exchange -> answer(exchange, user(form(exchange))));
        server.createContext("/login/wx", exchange -> answer(exchange, loginWx(form(exchange))));
        server.createContext("/bind/wx", exchange -> answer(exchange, bindWx(form(exchange))));
        server.createContext("/user/delete", exchange -> answer(exchange, deleteUser(form(exchange))));
        server.createContext("/coin/info", exchange -> answer(exchange, coinInfo(form(exchange))));
        server.createContext("/getContactQQ", exchange -> answer(exchange, ok(field("qq", data.get("contactQQ")))));
        server.createContext("/api/dynamicDomain/domain.json", exchange -> answer(exchange, dynamicDomain()));
        server.createContext("/class/list/", exchange -> answer(exchange, tags(lastSegment(exchange))));
        server.createContext("/sucai/list/", exchange -> answer(exchange, mediaPage(lastSegment(exchange), form(exchange))));
        server.createContext("/ring/", exchange -> answer(exchange, play(lastSegment(exchange))));
        server.createContext("/sucai/", exchange -> answer(exchange, following(lastSegment(exchange), form(exchange))));
        server.createContext("/sucai/is_sucai_collect/", exchange -> answer(exchange, collectState(lastSegment(exchange), form(exchange))));
        server.createContext("/sucai/collect_sucai/", exchange -> answer(exchange, collect(lastSegment(exchange), form(exchange))));
        server.createContext("/charge/win/", exchange -> answer(exchange, payAction(lastSegment(exchange), form(exchange).get("token"))));
        server.createContext("/bddTask/finishTask", exchange -> answer(exchange, finishTask(form(exchange))));
        server.createContext("/bddTask/getTasks", exchange -> answer(exchange, tasks()));
        server.createContext("/cover/", this::cover);
        server.createContext("/sucai/get_sucai_rand", exchange -> answer(exchange, randomPictures()));
        server.createContext("/files/", this::mediaFile);
        server.createContext("/strategy_dialog/get_list", exchange -> answer(exchange, popups(form(exchange))));
        server.createContext("/strategy_dialog/send_coin", exchange -> answer(exchange, sendCoin(form(exchange))));
        server.createContext("/strategy/get_strategy_dialog_conf", exchange -> answer(exchange, dialogStyle()));
        server.createContext("/download/", this::download);
        server.createContext("/huawei/rankList", exchange -> answer(exchange, rankList()));
        server.createContext("/user/pay", exchange -> answer(exchange, pay(form(exchange))));
        server.createContext("/h5/", this::h5Page);
        server.start();
    }

    /** Serves the data set that ships with it. */
    public BackendServer() throws IOException {
        this(shippedData());
    }

    /** The base URL the app's setting app.baseUrl takes. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private String switchStatus(Map<String, String> form) {
        int state = 0;
        for (JsonElement element : data.getAsJsonArray("switchStatus")) {
            JsonObject channel = element.getAsJsonObject();
            if (channel.get("qid").getAsString().equals(form.get("qid"))
                    && channel.get("ver").getAsString().equals(form.get("ver"))) {
                state = channel.get("state").getAsInt();
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("state", state);
        return answer.toString();
    }

    private synchronized String registerDevice(Map<String, String> form) {
        String udi = form.get("udi");
        if (udi != null && !devices.contains(udi)) {
            devices.add(udi);
        }
        JsonObject count = new JsonObject();
        count.addProperty("devices", devices.size());
        JsonObject answer = new JsonObject();
        answer.addProperty("code", udi == null ? 1 : 0);
        answer.add("data", count);
        return answer.toString();
    }

    // The user's account

    private synchronized String loginTemp(Map<String, String> form) {
        String udi = form.get("udi");
        if (udi == null || udi.isEmpty()) return error(1, "缺少设备号");
        JsonObject guest = find("udi", udi);
        if (guest == null) {
            guest = newUser("游客", "", 0);
            guest.addProperty("udi", udi);
        }
        return ok(guest);
    }

    private synchronized String user(Map<String, String> form) {
        JsonObject user = find("token", form.get("token"));
        return user == null ? error(401, "登录已失效") : ok(user);
    }

    private synchronized String loginWx(Map<String, String> form) {
        JsonObject wechat = wechat(form.get("code"));
        if (wechat == null) return error(1, "微信授权失败");
        JsonObject user = find("bingWx", wechat.get("openid").getAsString());
        if (user == null) {
            user = newUser(wechat.get("nickname").getAsString(), wechat.get("headimgurl").getAsString(), 1);
            user.addProperty("bingWx", wechat.get("openid").getAsString());
        }
        return ok(user);
    }

    private synchronized String bindWx(Map<String, String> form) {
        JsonObject user = find("token", form.get("token"));
        if (user == null) return error(401, "登录已失效");
        JsonObject wechat = wechat(form.get("code"));
        if (wechat == null) return error(1, "微信授权失败");
        JsonObject owner = find("bingWx", wechat.get("openid").getAsString());
        if (owner != null && owner != user) return error(2, "该微信已绑定其他账号");
        user.addProperty("bingWx", wechat.get("openid").getAsString());
        user.addProperty("member", 1);
        user.remove("udi");
        if (user.get("head_img").getAsString().isEmpty()) user.add("head_img", wechat.get("headimgurl"));
        return ok(user);
    }

    private synchronized String deleteUser(Map<String, String> form) {
        JsonObject user = find("token", form.get("token"));
        if (user == null) return error(401, "登录已失效");
        users.remove(user);
        JsonObject deleted = user.deepCopy();
        deleted.addProperty("token", "");
        deleted.addProperty("member", 0);
        deleted.addProperty("isDelete", true);
        return ok(deleted);
    }

    private synchronized String coinInfo(Map<String, String> form) {
        JsonObject user = find("token", form.get("token"));
        if (user == null) return error(401, "登录已失效");
        int coin = user.get("coin").getAsInt();
        JsonObject info = field("coin", user.get("coin"));
        info.addProperty("coin_rmb", String.format(Locale.ROOT, "%.2f", coin / data.get("coinRate").getAsDouble()));
        return ok(info);
    }

    // The sport pages

    private String rankList() {
        List<JsonObject> runners = new ArrayList<>();
        data.getAsJsonArray("runners").forEach(runner -> runners.add(runner.getAsJsonObject()));
        runners.sort((a, b) -> Long.compare(b.get("distance").getAsLong(), a.get("distance").getAsLong()));
        JsonArray rank = new JsonArray();
        runners.forEach(rank::add);
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 0);
        answer.add("data", rank);
        return answer.toString();
    }

    // Pay

    private String pay(Map<String, String> form) {
        JsonObject pay = data.getAsJsonObject("pay");
        if (!pay.getAsJsonArray("moneyTypes").contains(new JsonPrimitive(String.valueOf(form.get("money_type"))))) {
            return error(1, "没有这种充值");
        }
        Map<String, String> params = new TreeMap<>();
        params.put("appid", pay.get("appid").getAsString());
        params.put("partnerid", pay.get("partnerid").getAsString());
        params.put("prepayid", "wx" + UUID.randomUUID().toString().replace("-", ""));
        params.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
        params.put("timestamp", Long.toString(System.currentTimeMillis() / 1000));
        params.put("package", "Sign=WXPay");
        StringBuilder signed = new StringBuilder();
        params.forEach((key, value) -> signed.append(key).append('=').append(value).append('&'));
        JsonObject appResponse = new JsonObject();
        params.forEach(appResponse::addProperty);
        appResponse.addProperty("sign", md5(signed.append("key=").append(pay.get("key").getAsString()).toString()));
        return ok(field("app_response", appResponse));
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // The web pages

    private void h5Page(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/h5/".length());
        JsonObject page = data.getAsJsonObject("h5Pages").getAsJsonObject(path);
        if (page == null) {
            send(exchange, 404, "text/html; charset=utf-8", "<h1>404</h1>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String title = page.get("title").getAsString();
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1><div id=\"actions\"></div><pre id=\"answer\"></pre><script>\n"
                + "var actions = " + page.get("actions") + ";\n"
                + "function withBridge(f) { if (window.WebViewJavascriptBridge) f(WebViewJavascriptBridge);"
                + " else (window.WVJBCallbacks = window.WVJBCallbacks || []).push(f); }\n"
                + "withBridge(function(bridge) {\n"
                + "  bridge.registerHandler('clickBack', function(data, reply) {"
                + " if (history.length > 1) { history.back(); reply('1'); } else reply('0'); });\n"
                + "  actions.forEach(function(action) {\n"
                + "    var button = document.createElement('button'); button.textContent = action.label;\n"
                + "    button.onclick = function() { bridge.callHandler(action.handler, action.data, function(answer) {"
                + " document.getElementById('answer').textContent = JSON.stringify(answer); }); };\n"
                + "    document.getElementById('actions').appendChild(button); });\n"
                + "});\n</script></body></html>";
        send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject find(String key, String value) {
        for (JsonObject user : users) {
            if (user.has(key) && user.get(key).getAsString().equals(value)) return user;
        }
        return null;
    }

    private JsonObject wechat(String code) {
        for (JsonElement wechat : data.getAsJsonArray("wechat")) {
            if (wechat.getAsJsonObject().get("code").getAsString().equals(code)) return wechat.getAsJsonObject();
        }
        return null;
    }

    /** A new account with a token and an invite code of its own. */
    private JsonObject newUser(String name, String headImg, int member) {
        int id = 1;
        for (JsonObject user : users) id = Math.max(id, user.get("id").getAsInt() + 1);
        JsonObject user = new JsonObject();
        user.addProperty("id", id);
        user.addProperty("token", UUID.randomUUID().toString());
        user.addProperty("user_name", member == 0 ? name + id : name);
        user.addProperty("head_img", headImg);
        user.addProperty("gender", 0);
        user.addProperty("member", member);
        user.addProperty("inviteCode", Integer.toString(id * 7919 + 100000, 36).toUpperCase(Locale.ROOT));
        user.addProperty("bingPhone", "");
        user.addProperty("bingWx", "");
        user.addProperty("coin", 0);
        users.add(user);
        return user;
    }

    // The wallpapers

    private JsonObject wallpaper() {
        return data.getAsJsonObject("wallpaper");
    }

    private JsonObject tagOf(int tagId) {
        for (JsonElement tag : wallpaper().getAsJsonArray("tags")) {
            if (tag.getAsJsonObject().get("id").getAsInt() == tagId) return tag.getAsJsonObject();
        }
        return null;
    }

    private String tags(String classId) {
        JsonArray list = new JsonArray();
        for (JsonElement element : wallpaper().getAsJsonArray("tags")) {
            JsonObject tag = element.getAsJsonObject();
            if (tag.get("class_id").getAsString().equals(classId)) {
                JsonObject item = new JsonObject();
                item.add("id", tag.get("id"));
                item.add("name", tag.get("name"));
                item.addProperty("preface", "");
                list.add(item);
            }
        }
        return ok(field("list", list));
    }

    private synchronized String mediaPage(String classId, Map<String, String> form) {
        int page = Integer.parseInt(form.getOrDefault("page", "1"));
        String tabId = form.getOrDefault("tab_id", "0");
        int size = Integer.parseInt(form.getOrDefault("size", "0"));
        if (size <= 0) size = wallpaper().get("pageSize").getAsInt();
        JsonArray list = new JsonArray();
        int index = 0;
        for (JsonElement element : wallpaper().getAsJsonArray("media")) {
            JsonObject media = element.getAsJsonObject();
            JsonObject tag = tagOf(media.get("tag").getAsInt());
            if (!tag.get("class_id").getAsString().equals(classId)
                    || !(tabId.equals("0") || tabId.equals(media.get("tag").getAsString()))) continue;
            if (index++ / size != page - 1) continue;
            list.add(item(media));
        }
        return ok(field("list", list));
    }

    /** A media item as the lists give it. */
    private JsonObject item(JsonObject media) {
        JsonObject tag = tagOf(media.get("tag").getAsInt());
        String classId = tag.get("class_id").getAsString();
        int id = media.get("id").getAsInt();
        long hit = media.get("hit").getAsLong() + plays.getOrDefault(id, 0);
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.add("class_id", tag.get("class_id"));
        item.add("name", media.get("name"));
        item.addProperty("preface", baseUrl() + "cover/" + id + ".png");
        item.addProperty("pic", baseUrl() + "cover/" + id + ".png");
        item.addProperty("hit", hit);
        item.addProperty("hitStr", String.valueOf(hit));
        item.addProperty("duration", media.has("duration") ? media.get("duration").getAsString() : "");
        item.add("taglist", tag.get("name"));
        item.addProperty("url", classId.equals("3") ? baseUrl() + "files/" + id + ".wav"
                : classId.equals("1") ? baseUrl() + "files/" + id + ".mp4" : "");
        item.addProperty("share_url", baseUrl() + "share/" + id);
        item.addProperty("is_collect", 0);
        return item;
    }

    /** The page of the media that follow the media [id] in its class (the browser's next pages). */
    private synchronized String following(String id, Map<String, String> form) {
        JsonObject first = mediaOf(id + ".");
        if (first == null) return error(1, "素材不存在");
        String classId = tagOf(first.get("tag").getAsInt()).get("class_id").getAsString();
        int page = Integer.parseInt(form.getOrDefault("page", "1"));
        int size = wallpaper().get("pageSize").getAsInt();
        JsonArray list = new JsonArray();
        boolean after = false;
        int index = 0;
        for (JsonElement element : wallpaper().getAsJsonArray("media")) {
            JsonObject media = element.getAsJsonObject();
            if (media == first) {
                after = true;
            } else if (after && tagOf(media.get("tag").getAsInt()).get("class_id").getAsString().equals(classId)
                    && index++ / size == page - 1) {
                list.add(item(media));
            }
        }
        return ok(field("list", list));
    }

    private String collectState(String id, Map<String, String> form) {
        if (mediaOf(id + ".") == null) return error(1, "素材不存在");
        JsonObject state = new JsonObject();
        state.addProperty("status", collects.getOrDefault(form.get("udi"), new ArrayList<>()).contains(id) ? 1 : 0);
        state.addProperty("msg", "");
        return ok(state);
    }

    /** Collects the media for the device, or takes the collect back when it has it. */
    private synchronized String collect(String id, Map<String, String> form) {
        String udi = form.get("udi");
        if (udi == null || udi.isEmpty()) return error(1, "缺少设备号");
        if (mediaOf(id + ".") == null) return error(1, "素材不存在");
        List<String> collected = collects.computeIfAbsent(udi, key -> new ArrayList<>());
        boolean had = collected.remove(id);
        if (!had) collected.add(id);
        JsonObject state = new JsonObject();
        state.addProperty("status", had ? 0 : 1);
        state.addProperty("msg", had ? "已取消收藏" : "收藏成功");
        return ok(state);
    }

    /** Pays the signed-in user the coins the data set gives the action; they count in the user's coins. */
    private synchronized String payAction(String action, String token) {
        JsonObject user = find("token", token);
        if (user == null) return error(401, "登录已失效");
        JsonElement coin = wallpaper().getAsJsonObject("actionCoins").get(action);
        if (coin == null) return error(1, "没有这个任务");
        user.addProperty("coin", user.get("coin").getAsInt() + coin.getAsInt());
        return ok(field("coin", coin));
    }

    /** Finishes the task id: a signed-in user (token) is paid its coins, as for the action. */
    private String finishTask(Map<String, String> form) {
        if (!wallpaper().getAsJsonObject("actionCoins").has(form.getOrDefault("id", ""))) return error(1, "没有这个任务");
        return form.containsKey("token") ? payAction(form.get("id"), form.get("token")) : ok(new JsonObject());
    }

    /** The tasks, one for each action that the data set pays. */
    private String tasks() {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonElement> action : wallpaper().getAsJsonObject("actionCoins").entrySet()) {
            JsonObject task = field("coin", action.getValue());
            task.addProperty("id", Integer.parseInt(action.getKey()));
            task.addProperty("receive_coin_status", 0);
            list.add(task);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 0);
        answer.add("data", list);
        return answer.toString();
    }

    private synchronized String play(String id) {
        plays.merge(Integer.parseInt(id), 1, Integer::sum);
        return ok(new JsonObject());
    }

    private JsonObject mediaOf(String file) {
        String id = file.substring(0, file.indexOf('.'));
        for (JsonElement media : wallpaper().getAsJsonArray("media")) {
            if (media.getAsJsonObject().get("id").getAsString().equals(id)) return media.getAsJsonObject();
        }
        return null;
    }

    /** The auto-change library's recommendation: a few pictures (class 2) picked at random, each as {preface}. */
    private String randomPictures() {
        List<JsonObject> pictures = new ArrayList<>();
        for (JsonElement element : wallpaper().getAsJsonArray("media")) {
            JsonObject media = element.getAsJsonObject();
            if (tagOf(media.get("tag").getAsInt()).get("class_id").getAsInt() == 2) pictures.add(media);
        }
        Collections.shuffle(pictures);
        JsonArray list = new JsonArray();
        for (JsonObject media : pictures.subList(0, Math.min(3, pictures.size()))) {
            list.add(field("preface", new JsonPrimitive(baseUrl() + "cover/" + media.get("id").getAsInt() + ".png")));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 0);
        answer.add("data", list);
        return answer.toString();
    }

    private void cover(HttpExchange exchange) throws IOException {
        JsonObject media = mediaOf(lastSegment(exchange));
        if (media == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        BufferedImage image = new BufferedImage(90, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        Color color = Color.decode(tagOf(media.get("tag").getAsInt()).get("color").getAsString());
        float shade = 1 - 0.08f * (media.get("id").getAsInt() % 10 - 1);
        graphics.setColor(new Color((int) (color.getRed() * shade), (int) (color.getGreen() * shade), (int) (color.getBlue() * shade)));
        graphics.fillRect(0, 0, 90, 160);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    /** A video's file (.mp4): the shipped placeholder clip; else a half-second tone, 8-bit mono WAV at 8 kHz, its pitch rising with the ring's place in its tag. */
    private void mediaFile(HttpExchange exchange) throws IOException {
        JsonObject media = mediaOf(lastSegment(exchange));
        if (media == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        if (lastSegment(exchange).endsWith(".mp4")) {
            try (InputStream in = BackendServer.class.getResourceAsStream("video.mp4")) {
                send(exchange, 200, "video/mp4", in.readAllBytes());
            }
            return;
        }
        int rate = 8000, samples = rate / 2;
        double pitch = 440 + 40 * (media.get("id").getAsInt() % 10);
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(samples);
        for (int i = 0; i < samples; i++) {
            wav.put((byte) (128 + 100 * Math.sin(2 * Math.PI * pitch * i / rate)));
        }
        send(exchange, 200, "audio/wav", wav.array());
    }

    private static String lastSegment(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static JsonObject field(String key, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value);
        return object;
    }

    private static String ok(JsonObject data) {
        JsonObject answer = field("data", data);
        answer.addProperty("code", 0);
        return answer.toString();
    }

    private static String error(int code, String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("msg", msg);
        return answer.toString();
    }

    private String dynamicDomain() {
        JsonObject hosts = new JsonObject();
        hosts.addProperty("hosts", data.getAsJsonObject("dynamicDomain").toString());
        return ok(hosts);
    }

    // The cloud-controlled popups

    private synchronized String popups(Map<String, String> form) {
        List<Integer> got = received.getOrDefault(form.getOrDefault("token", ""), new ArrayList<>());
        JsonArray list = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("strategyDialogs")) {
            JsonObject popup = element.getAsJsonObject().deepCopy();
            popup.addProperty("is_receive", got.contains(popup.get("id").getAsInt()) ? 1 : 0);
            list.add(popup);
        }
        JsonObject answer = field("data", list);
        answer.addProperty("code", 0);
        return answer.toString();
    }

    private synchronized String sendCoin(Map<String, String> form) {
        JsonObject user = find("token", form.get("token"));
        if (user == null) return error(401, "登录已失效");
        JsonObject popup = null;
        for (JsonElement element : data.getAsJsonArray("strategyDialogs")) {
            if (element.getAsJsonObject().get("id").getAsString().equals(form.get("dialog_id"))) popup = element.getAsJsonObject();
        }
        if (popup == null || !popup.get("coin").getAsString().equals(form.get("coin"))
                || !popup.get("coin_id").getAsString().equals(form.get("coin_id"))) {
            return error(1, "活动不存在");
        }
        List<Integer> got = received.computeIfAbsent(form.get("token"), token -> new ArrayList<>());
        if (got.contains(popup.get("id").getAsInt())) return error(2, "金币已领取");
        got.add(popup.get("id").getAsInt());
        user.addProperty("coin", user.get("coin").getAsInt() + popup.get("coin").getAsInt());
        return ok(field("coin", user.get("coin")));
    }

    private String dialogStyle() {
        return ok(field("dialog_style", data.get("dialogStyle")));
    }

    private void download(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/download/".length());
        JsonElement file = data.getAsJsonObject("downloads").get(name);
        byte[] bytes = file == null ? new byte[0] : file.getAsString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String shippedData() throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("backend-data.json")) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Runs the server until the process ends; prints its base URL. */
    public static void main(String[] args) throws IOException {
        System.out.println(new BackendServer().baseUrl());
    }
}
