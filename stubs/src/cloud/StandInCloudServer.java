/*
 * Stand-in for the cloud server, which cannot be had here: a small working replacement written
 * from the app's callers (MystromServerAPI and the model classes). It serves every endpoint of
 * MystromServerAPI under /api/ on a local port, with the JSON shaped as the model classes read it,
 * and holds devices, scenes, the home guard state and subscriptions in memory, loaded from a data
 * file (stubs/cloud-data.json). It is not part of the app.
 *
 * Start: mvn -B test-compile exec:java -Dexec.classpathScope=test
 *            -Dexec.mainClass=cloud.StandInCloudServer -Dexec.arguments=8080,stubs/cloud-data.json
 */
package cloud;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StandInCloudServer {
    private static final String[] DEVICE_FIELDS = {"id", "name", "type", "deviceTypeId", "state", "masterMac", "blockSwitchingOff", "isProduction"};
    private static final String[] SCENE_FIELDS = {"sceneId", "name", "icon", "isSunriseSunset", "isAlarm"};

    private final Set<String> tokens = new HashSet<>();
    private final List<JsonObject> devices = new ArrayList<>();
    private final List<JsonObject> scenes = new ArrayList<>();
    private final JsonArray subscriptions = new JsonArray();
    private String homeGuardState;

    public StandInCloudServer(String dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            JsonObject data = new Gson().fromJson(reader, JsonObject.class);
            data.getAsJsonArray("tokens").forEach(token -> tokens.add(token.getAsString()));
            data.getAsJsonArray("devices").forEach(device -> devices.add(device.getAsJsonObject()));
            data.getAsJsonArray("scenes").forEach(scene -> scenes.add(scene.getAsJsonObject()));
            homeGuardState = data.get("homeGuardState").getAsString();
        }
    }

    /** Serves on 127.0.0.1; port 0 takes a free one. Returns the server URL the app stores. */
    public synchronized String start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A purchase: only a test's own call adds one; the data file holds none. */
    public synchronized void addSubscription(String productId, String startDate, String endDate) {
        JsonObject subscription = new JsonObject();
        subscription.addProperty("productId", productId);
        subscription.addProperty("canceled", false);
        subscription.addProperty("startDate", startDate);
        subscription.addProperty("endDate", endDate);
        subscription.addProperty("storeType", "test");
        subscriptions.add(subscription);
    }

    /** The current state of a device, as later reads give it. */
    public synchronized String deviceState(String id) {
        JsonObject device = find(devices, "id", id);
        return device == null ? null : device.get("state").getAsString();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        JsonObject body = new JsonObject();
        int code = 200;
        if (!tokens.contains(first(query, "authToken"))) {
            code = 401;
        } else {
            switch (path) {
                case "profile":
                    body.add("subscriptions", subscriptions.deepCopy());
                    break;
                case "devices":
                    body.add("devices", copies(devices, DEVICE_FIELDS, null, null));
                    break;
                case "device":
                    JsonObject device = find(devices, "id", first(query, "id"));
                    if (device == null) code = 404;
                    else body.add("device", copy(device, DEVICE_FIELDS));
                    break;
                case "device/switch":
                    code = setState(first(query, "id"), "true".equals(first(query, "on")) ? "on" : "off");
                    if (code == 200) body.addProperty("state", deviceState(first(query, "id")));
                    break;
                case "scene":
                    body.add("scenes", copies(scenes, SCENE_FIELDS, "sceneId", first(query, "sceneId")));
                    break;
                case "scene/execute":
                    JsonObject scene = find(scenes, "sceneId", first(query, "sceneId"));
                    if (scene == null) {
                        code = 404;
                        break;
                    }
                    for (JsonElement action : scene.getAsJsonArray("devices")) {
                        setState(action.getAsJsonObject().get("id").getAsString(), action.getAsJsonObject().get("state").getAsString());
                    }
                    break;
                case "widget/data":
                    body.add("widgetData", widgetData(query));
                    break;
                default:
                    code = 404;
            }
        }
        body.addProperty("status", code == 200 ? "ok" : "error");
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private int setState(String id, String state) {
        JsonObject device = find(devices, "id", id);
        if (device == null) return 404;
        device.addProperty("state", state);
        return 200;
    }

    /** The home guard section when asked for, and the named devices' sums split by production. */
    private JsonObject widgetData(Map<String, List<String>> query) {
        JsonObject data = new JsonObject();
        if ("true".equals(first(query, "homeGuard"))) {
            data.addProperty("homeGuardState", homeGuardState);
        }
        float[] sums = new float[4];
        for (String mac : query.getOrDefault("mac", new ArrayList<>())) {
            JsonObject device = find(devices, "id", mac);
            if (device == null) continue;
            int offset = device.get("isProduction").getAsBoolean() ? 2 : 0;
            sums[offset] += device.get("power").getAsFloat();
            sums[offset + 1] += device.get("energyToday").getAsFloat();
        }
        JsonObject measurements = new JsonObject();
        String[] names = {"currentConsumption", "todayConsumption", "currentProduction", "todayProduction"};
        for (int i = 0; i < names.length; i++) {
            if ("true".equals(first(query, names[i]))) measurements.addProperty(names[i], sums[i]);
        }
        data.add("measurements", measurements);
        return data;
    }

    private static JsonObject find(List<JsonObject> items, String key, String value) {
        for (JsonObject item : items) {
            if (item.get(key).getAsString().equals(value)) return item;
        }
        return null;
    }

    private static JsonArray copies(List<JsonObject> items, String[] fields, String key, String value) {
        JsonArray result = new JsonArray();
        for (JsonObject item : items) {
            if (value == null || item.get(key).getAsString().equals(value)) result.add(copy(item, fields));
        }
        return result;
    }

    private static JsonObject copy(JsonObject item, String[] fields) {
        JsonObject result = new JsonObject();
        for (String field : fields) {
            if (item.has(field)) result.add(field, item.get(field).deepCopy());
        }
        return result;
    }

    private static String first(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        return values == null ? null : values.get(0);
    }

    private static Map<String, List<String>> parseQuery(String rawQuery) {
        Map<String, List<String>> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            query.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return query;
    }

    public static void main(String[] args) throws IOException {
        StandInCloudServer server = new StandInCloudServer(args.length > 1 ? args[1] : "stubs/cloud-data.json");
        System.out.println("Stand-in cloud server at " + server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
    }
}
