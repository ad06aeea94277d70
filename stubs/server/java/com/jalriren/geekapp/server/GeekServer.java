// Stand-in for the app's server: a small local HTTP server doing the real work from one data file.
package com.jalriren.geekapp.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Stands in for the app's server: answers the features the app posts to R.string.server_url from
 * the read-only geekapp-server-data.json, keeping registrations and questions in memory.
 */
public class GeekServer {
    public static final int DEFAULT_PORT = 18473;
    static final int PAGE_SIZE = 5;
    static final int HOME_ITEMS = 3;

    private final Gson gson = new Gson();
    private final JsonObject data;
    private final List<JsonObject> news, howTos, categories, notifications;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> questions = new HashMap<>();
    private final Map<String, JsonObject> pages = new HashMap<>();
    private long nextQuestionId = 1;
    private final byte[] png;
    private final HttpServer server;

    public GeekServer(int port) throws IOException {
        data = gson.fromJson(new InputStreamReader(GeekServer.class.getResourceAsStream("/geekapp-server-data.json"),
                StandardCharsets.UTF_8), JsonObject.class);
        news = newestFirst(list("news"));
        howTos = newestFirst(list("howTos"));
        categories = list("howToCategories");
        notifications = newestFirst(list("notifications"));
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("questions").entrySet()) {
            for (JsonObject q : list(e.getValue().getAsJsonArray())) {
                questions.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(q);
                nextQuestionId = Math.max(nextQuestionId, q.get("id").getAsLong() + 1);
            }
        }
        for (String kind : Arrays.asList("slides", "news", "howTos", "notifications", "vipContents")) {
            for (JsonObject item : list(kind)) {
                pages.put(URI.create(item.get("contentURL").getAsString()).getPath(), item);
            }
        }
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), 0x045F0E);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        png = out.toByteArray();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static GeekServer start(int port) throws IOException {
        return new GeekServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    /** Registered users by userUUID, each the register request's obj (email, userUUID, gcmRegId). */
    public synchronized Map<String, JsonObject> getUsers() {
        return new LinkedHashMap<>(users);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String type = "application/json";
        byte[] body = null;
        if (path.startsWith("/images/")) {
            type = "image/png";
            body = png;
        } else if (pages.containsKey(path)) {
            JsonObject item = pages.get(path);
            type = "text/html; charset=utf-8";
            body = ("<html><body><h2>" + item.get("heading").getAsString() + "</h2><p>"
                    + item.get("desc").getAsString() + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
        } else if ("POST".equals(ex.getRequestMethod()) && (path.equals("/") || path.equals("/api"))) {
            JsonElement obj;
            try {
                JsonObject req = gson.fromJson(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
                obj = answer(req.get("feature").getAsString(), req.get("obj"), ex.getRequestHeaders().getFirst("USER_UUID"));
            } catch (RuntimeException e) {
                obj = null;
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("statusCode", obj == null ? "F" : "S");
            reply.add("obj", obj);
            body = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    /** The reply's obj for one feature, or null for a failure. */
    private JsonElement answer(String feature, JsonElement obj, String user) {
        switch (feature) {
            case "load_general_config":
                JsonArray config = new JsonArray();
                config.addAll(data.getAsJsonArray("config"));
                config.add(config("HOWTO_COUNT", howTos.size()));
                config.add(config("ONLINE_USERS", users.size()));
                return config;
            case "register":
                if (blank(str(obj, "email")) || blank(str(obj, "userUUID"))) {
                    return null;
                }
                users.put(str(obj, "userUUID"), obj.getAsJsonObject());
                return obj;
            case "gcm_update":
                JsonObject registered = users.get(user);
                if (registered == null) {
                    return null;
                }
                registered.addProperty("gcmRegId", str(obj, "gcmRegId"));
                return registered;
            case "load_home":
                JsonObject home = new JsonObject();
                home.add("homeSliderDataDTO", data.get("slides"));
                home.add("newsFeedDataDTOs", page(news, 0, HOME_ITEMS));
                home.add("howToFeedDataDTOs", page(howTos, 0, HOME_ITEMS));
                home.addProperty("totalOnlineUsers", users.size());
                return home;
            case "load_news":
                return page(news, num(obj, "pageNo"), PAGE_SIZE);
            case "load_notif":
                return page(notifications, num(obj, "pageNo"), PAGE_SIZE);
            case "load_howtos_cat":
                return page(categories, num(obj, "pageNo"), PAGE_SIZE);
            case "load_howtos":
                long categoryId = num(obj, "categoryId");
                List<JsonObject> inCategory = new ArrayList<>();
                for (JsonObject h : howTos) {
                    if (categoryId == 0 || h.get("categoryId").getAsLong() == categoryId) {
                        inCategory.add(h);
                    }
                }
                return page(inCategory, num(obj, "pageNo"), PAGE_SIZE);
            case "load_vip_contents":
                return data.get("vipContents");
            case "load_contest_winner":
                return data.get("contestWinner");
            case "ask_question":
                if (blank(str(obj, "question"))) {
                    return null;
                }
                JsonObject q = new JsonObject();
                q.addProperty("id", nextQuestionId++);
                q.addProperty("question", str(obj, "question"));
                q.addProperty("status", 0);
                questions.computeIfAbsent(user, k -> new ArrayList<>()).add(q);
                return q;
            case "load_question_data":
                String status = str(obj, "status");
                JsonArray mine = new JsonArray();
                for (JsonObject each : questions.getOrDefault(user, Collections.emptyList())) {
                    if (status == null || status.equals(each.get("status").getAsString())) {
                        mine.add(each);
                    }
                }
                return mine;
            default:
                return null;
        }
    }

    private List<JsonObject> list(String kind) {
        return list(data.getAsJsonArray(kind));
    }

    private static List<JsonObject> list(JsonArray array) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : array) {
            items.add(e.getAsJsonObject());
        }
        return items;
    }

    private static List<JsonObject> newestFirst(List<JsonObject> items) {
        items.sort(Comparator.comparing((JsonObject o) -> o.get("createdDate").getAsString()).reversed());
        return items;
    }

    private static JsonArray page(List<JsonObject> items, long pageNo, int size) {
        JsonArray page = new JsonArray();
        for (long i = pageNo * size; i >= 0 && i < items.size() && i < (pageNo + 1) * size; i++) {
            page.add(items.get((int) i));
        }
        return page;
    }

    private static JsonObject config(String name, int value) {
        JsonObject c = new JsonObject();
        c.addProperty("name", name);
        c.addProperty("value", String.valueOf(value));
        return c;
    }

    private static String str(JsonElement obj, String field) {
        JsonElement e = obj != null && obj.isJsonObject() ? obj.getAsJsonObject().get(field) : null;
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static long num(JsonElement obj, String field) {
        String s = str(obj, field);
        return s == null ? 0 : Long.parseLong(s);
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
