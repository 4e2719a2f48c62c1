package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * Replacement for the app's backend server (not to be had here): a small HTTP server on loopback
 * that serves the paths the app calls, from the data set in backend-data.json beside it.
 * <ul>
 *   <li>POST /huawei/switchStatus (ver, qid): {"state": n}, the state that the data set gives the
 *   channel qid at app version ver, 0 when it names none.</li>
 *   <li>POST /regist_device (first_time, udi, pull): registers the device once by udi and answers
 *   {"code": 0, "data": {"devices": n}}, the number of devices registered.</li>
 * </ul>
 */
public class BackendServer {
    private final HttpServer server;
    private final JsonObject data;
    private final List<String> devices = new ArrayList<>();

    /** Serves the given data set (JSON text) on a free port of this machine. */
    public BackendServer(String dataJson) throws IOException {
        data = new Gson().fromJson(dataJson, JsonObject.class);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/huawei/switchStatus", exchange -> answer(exchange, switchStatus(form(exchange))));
        server.createContext("/regist_device", exchange -> answer(exchange, registerDevice(form(exchange))));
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
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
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
