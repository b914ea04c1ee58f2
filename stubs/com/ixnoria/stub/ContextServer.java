/*
 * Stand-in for the SDK's REST server, which cannot be had here. It is not part of the SDK: tests
 * start it on a loopback port, and it keeps its state in memory.
 */
package com.ixnoria.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the /v1 and /api routes the SDK calls. Apps and their API keys come from the
 * constructor (or the command line: {@code ContextServer <port> <appId>=<apiKey>...}).
 * User stays are computed from the raw rows each user uploaded: consecutive rows within 200 m of
 * their running centroid over at least 180 s of sampleTime make one stay.
 */
public class ContextServer {
    static final double STAY_RADIUS_M = 200;
    static final long STAY_MIN_SECONDS = 180;
    static final double CANDIDATE_RADIUS_M = 500;

    /** One user's state. */
    public static class User {
        public final long id;
        public final int appId;
        public final String uid;
        String token;
        public final Map<Long, JSONObject> devices = new LinkedHashMap<>();
        public final List<JSONObject> rows = new ArrayList<>();
        public final List<JSONObject> places = new ArrayList<>();
        public final List<JSONObject> events = new ArrayList<>();
        public final List<byte[]> logs = new ArrayList<>();
        final Map<Long, Long> selectedPlace = new HashMap<>();
        final Map<String, String> decisions = new HashMap<>();
        final List<Long> deletedStays = new ArrayList<>();

        User(long id, int appId, String uid) {
            this.id = id;
            this.appId = appId;
            this.uid = uid;
        }
    }

    /** A computed stay. */
    public static class Stay {
        public long id;
        public long start;
        public long lastUpdate;
        public boolean ended;
        public int latE6;
        public int lngE6;
    }

    private static class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Map<Integer, String> apps;
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Long> stayIds = new HashMap<>();
    private long nextId = 1;
    private final HttpServer server;

    public ContextServer(int port, Map<Integer, String> apps) throws IOException {
        this.apps = new HashMap<>(apps);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized User user(long userId) {
        return users.get(userId);
    }

    public synchronized boolean isSignedIn(User user) {
        return user.token != null;
    }

    public synchronized User userByUid(String uid) {
        for (User user : users.values()) {
            if (user.uid.equals(uid)) {
                return user;
            }
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        Map<Integer, String> apps = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] app = args[i].split("=", 2);
            apps.put(Integer.parseInt(app[0]), app[1]);
        }
        ContextServer server = new ContextServer(Integer.parseInt(args[0]), apps);
        server.start();
        System.out.println("context server on http://127.0.0.1:" + server.getPort());
    }

    // ---------------------------------------------------------------- transport

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            byte[] body = readBody(exchange.getRequestBody());
            synchronized (this) {
                reply = route(exchange, body);
            }
        } catch (HttpError e) {
            status = e.status;
            reply = error(e.getMessage());
        } catch (Exception e) {
            status = 400;
            reply = error(String.valueOf(e));
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("status", "error").put("message", message);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static byte[] readBody(InputStream in) throws IOException {
        byte[] raw = in.readAllBytes();
        if (raw.length > 1 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b) {
            try (InputStream gz = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                return gz.readAllBytes();
            }
        }
        return raw;
    }

    private static Map<String, String> formParams(String text) {
        Map<String, String> params = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return params;
        }
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    // ---------------------------------------------------------------- routes

    private JSONObject route(HttpExchange exchange, byte[] body) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> params = formParams(exchange.getRequestURI().getRawQuery());
        JSONObject json = new JSONObject();
        String text = new String(body, StandardCharsets.UTF_8);
        if (type.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(formParams(text));
        } else if (type.startsWith("application/json")) {
            try {
                json = new JSONObject(text);
            } catch (JSONException e) {
                if (path.startsWith("/api/raw/")) {
                    return new JSONObject().put("status", "error").put("error_code", 2);
                }
                throw new HttpError(400, "body is not JSON");
            }
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String headerToken = auth != null && auth.startsWith("TOKEN ") ? auth.substring(6) : null;
        String apiToken = params.containsKey("token") ? params.get("token") : json.optString("token", null);
        Matcher m;

        if ((m = match("POST /v1/apps/(\\d+)/users/", method, path)) != null) {
            return createUser(Integer.parseInt(m.group(1)), json);
        } else if ((m = match("POST /v1/apps/(\\d+)/sign-in/", method, path)) != null) {
            return signIn(Integer.parseInt(m.group(1)), json);
        } else if ((m = match("POST /v1/apps/(\\d+)/users/(\\d+)/devices/(-?\\d+)/analytics-events/", method, path)) != null) {
            User user = auth(m.group(2), headerToken);
            JSONArray events = json.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                user.events.add(events.getJSONObject(i));
            }
            return new JSONObject();
        } else if ((m = match("POST /v1/users/(\\d+)/sign-out/", method, path)) != null) {
            auth(m.group(1), headerToken).token = null;
            return new JSONObject();
        } else if ((m = match("PUT /v1/users/(\\d+)/devices/(\\d+)/", method, path)) != null) {
            User user = auth(m.group(1), headerToken);
            JSONObject device = json.getJSONObject("device").put("id", Long.parseLong(m.group(2)));
            user.devices.put(Long.parseLong(m.group(2)), device);
            return new JSONObject().put("device", device);
        } else if ((m = match("GET /v1/users/(\\d+)/userstays/", method, path)) != null) {
            User user = auth(m.group(1), headerToken);
            long min = Long.parseLong(params.getOrDefault("time_min", "0"));
            long max = Long.parseLong(params.getOrDefault("time_max", String.valueOf(Long.MAX_VALUE)));
            JSONArray list = new JSONArray();
            List<Stay> stays = stays(user);
            Collections.reverse(stays);
            for (Stay stay : stays) {
                if (stay.start <= max && stay.lastUpdate >= min) {
                    list.put(stayJson(user, stay));
                }
            }
            return new JSONObject().put("userstays", list);
        } else if ((m = match("GET /v1/users/(\\d+)/userstays/(\\d+)/candidates/", method, path)) != null) {
            User user = auth(m.group(1), headerToken);
            return new JSONObject().put("full_candidate_places", candidates(user, findStay(user, m.group(2))));
        } else if ((m = match("DELETE /v1/users/(\\d+)/userstays/(\\d+)/", method, path)) != null) {
            User user = auth(m.group(1), headerToken);
            user.deletedStays.add(findStay(user, m.group(2)).id);
            return new JSONObject();
        } else if ((m = match("GET /v1/users/(\\d+)/important-places/", method, path)) != null) {
            return new JSONObject().put("important_places", importantPlaces(auth(m.group(1), headerToken)));
        } else if ((m = match("GET /v1/users/(\\d+)/important-place-suggestions/", method, path)) != null) {
            User user = auth(m.group(1), headerToken);
            JSONArray list = new JSONArray();
            for (JSONObject suggestion : suggestions(user)) {
                if (suggestion.getString("state").equals(params.getOrDefault("state", "pending"))) {
                    list.put(suggestion);
                }
            }
            return new JSONObject().put("important_place_suggestions", list);
        } else if ((m = match("PUT /v1/users/(\\d+)/important-place-suggestions/(home|workplace)/", method, path)) != null) {
            User user = auth(m.group(1), headerToken);
            JSONObject place = findPlace(user, json.getJSONObject("place").getLong("id"));
            String state = json.getString("state");
            user.decisions.put(m.group(2) + ":" + place.getLong("id"), state);
            return new JSONObject().put("type", m.group(2)).put("place", placeJson(place)).put("state", state);
        } else if ((m = match("POST /api/raw/save/secure2/(-?\\d+)/(\\d+)/", method, path)) != null) {
            User user = auth(String.valueOf(json.optLong("userId", -1)), apiToken);
            JSONArray data = json.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                user.rows.add(data.getJSONObject(i));
            }
            return new JSONObject().put("status", "ok");
        } else if ((m = match("POST /api/userstay/(\\d+)/groundtruth/correct/(\\d+)/", method, path)) != null) {
            User user = auth(params.get("userId"), apiToken);
            Stay stay = findStay(user, m.group(1));
            user.selectedPlace.put(stay.id, findPlace(user, Long.parseLong(m.group(2))).getLong("id"));
            return new JSONObject().put("userStay", legacyStayJson(user, stay));
        } else if ((m = match("POST /api/userstay/(\\d+)/createPersonalPOI/", method, path)) != null) {
            User user = auth(params.get("userId"), apiToken);
            Stay stay = findStay(user, m.group(1));
            JSONObject place = new JSONObject().put("id", nextId++).put("name", params.get("name"))
                    .put("address", params.getOrDefault("address", "")).put("category", params.get("category"))
                    .put("latE6", Math.round(Double.parseDouble(params.get("lat")) * 1e6))
                    .put("lngE6", Math.round(Double.parseDouble(params.get("lng")) * 1e6));
            user.places.add(place);
            user.selectedPlace.put(stay.id, place.getLong("id"));
            return new JSONObject().put("userStay", legacyStayJson(user, stay));
        } else if ((m = match("GET /api/user/(\\d+)/places/top/", method, path)) != null) {
            JSONArray top = new JSONArray();
            for (JSONObject stats : topPlaces(auth(m.group(1), apiToken))) {
                top.put(stats);
            }
            return new JSONObject().put("top_places", top);
        } else if ((m = match("GET /api/user/(\\d+)/place/personal/get/", method, path)) != null) {
            User user = auth(m.group(1), apiToken);
            return new JSONObject().put("status", "ok").put("places", new JSONArray(user.places));
        } else if ((m = match("GET /api/user/(\\d+)/wifidb/", method, path)) != null) {
            return wifiDb(auth(m.group(1), apiToken));
        } else if (match("POST /api/upload/log/", method, path) != null) {
            User user = userByUid(params.get("aloharUid"));
            if (user == null) {
                throw new HttpError(404, "unknown uid");
            }
            user.logs.add(multipartFile(body));
            return new JSONObject();
        }
        throw new HttpError(404, method + " " + path);
    }

    private static Matcher match(String route, String method, String path) {
        Matcher m = Pattern.compile(route).matcher(method + " " + path);
        return m.matches() ? m : null;
    }

    private User auth(String userId, String token) throws HttpError {
        User user = userId == null ? null : users.get(Long.parseLong(userId));
        if (user == null || token == null || !token.equals(user.token)) {
            throw new HttpError(401, "bad token");
        }
        return user;
    }

    // ---------------------------------------------------------------- accounts

    private void checkSig(int appId, JSONObject json) throws Exception {
        String apiKey = apps.get(appId);
        String expected = apiKey == null ? null : sha1(appId + apiKey + json.getString("salt"));
        if (expected == null || !expected.equals(json.getString("sig"))) {
            throw new HttpError(403, "bad signature");
        }
    }

    static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private JSONObject createUser(int appId, JSONObject json) throws Exception {
        checkSig(appId, json);
        long id = nextId++;
        User user = new User(id, appId, "ixu" + id + UUID.randomUUID().toString().substring(0, 8));
        users.put(id, user);
        return session(user, json.getJSONObject("device"));
    }

    private JSONObject signIn(int appId, JSONObject json) throws Exception {
        checkSig(appId, json);
        User user = userByUid(json.getString("ixnoria_uid"));
        if (user == null || user.appId != appId) {
            throw new HttpError(404, "unknown user");
        }
        return session(user, json.getJSONObject("device"));
    }

    private JSONObject session(User user, JSONObject device) throws JSONException {
        user.token = UUID.randomUUID().toString();
        long deviceId = nextId++;
        device.put("id", deviceId);
        user.devices.put(deviceId, device);
        return new JSONObject().put("user", new JSONObject().put("id", user.id)
                .put("ixnoria_uid", user.uid).put("token", user.token).put("device", device));
    }

    // ---------------------------------------------------------------- stays and places

    /** The user's stays computed from the raw rows, oldest first. */
    public synchronized List<Stay> stays(User user) throws JSONException {
        List<JSONObject> rows = new ArrayList<>(user.rows);
        rows.sort((a, b) -> Long.compare(a.optLong("sampleTime"), b.optLong("sampleTime")));
        List<Stay> stays = new ArrayList<>();
        List<JSONObject> cluster = new ArrayList<>();
        double lat = 0;
        double lng = 0;
        for (JSONObject row : rows) {
            double rowLat = row.getInt("latE6") / 1e6;
            double rowLng = row.getInt("lngE6") / 1e6;
            if (!cluster.isEmpty() && distance(lat, lng, rowLat, rowLng) > STAY_RADIUS_M) {
                addStay(user, stays, cluster, lat, lng, true);
                cluster.clear();
            }
            cluster.add(row);
            lat += (rowLat - lat) / cluster.size();
            lng += (rowLng - lng) / cluster.size();
        }
        addStay(user, stays, cluster, lat, lng, false);
        return stays;
    }

    private void addStay(User user, List<Stay> stays, List<JSONObject> cluster, double lat, double lng,
            boolean ended) {
        if (cluster.isEmpty()) {
            return;
        }
        Stay stay = new Stay();
        stay.start = cluster.get(0).optLong("sampleTime");
        stay.lastUpdate = cluster.get(cluster.size() - 1).optLong("sampleTime");
        if (stay.lastUpdate - stay.start < STAY_MIN_SECONDS) {
            return;
        }
        String key = user.id + ":" + stay.start;
        if (!stayIds.containsKey(key)) {
            stayIds.put(key, nextId++);
        }
        stay.id = stayIds.get(key);
        stay.ended = ended;
        stay.latE6 = (int) Math.round(lat * 1e6);
        stay.lngE6 = (int) Math.round(lng * 1e6);
        if (!user.deletedStays.contains(stay.id)) {
            stays.add(stay);
        }
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private Stay findStay(User user, String id) throws Exception {
        for (Stay stay : stays(user)) {
            if (stay.id == Long.parseLong(id)) {
                return stay;
            }
        }
        throw new HttpError(404, "no stay " + id);
    }

    private static JSONObject findPlace(User user, long id) throws Exception {
        for (JSONObject place : user.places) {
            if (place.getLong("id") == id) {
                return place;
            }
        }
        throw new HttpError(404, "no place " + id);
    }

    private static double placeDistance(JSONObject place, Stay stay) throws JSONException {
        return distance(place.getInt("latE6") / 1e6, place.getInt("lngE6") / 1e6, stay.latE6 / 1e6, stay.lngE6 / 1e6);
    }

    /** The user's places within 500 m of the stay's centroid, nearest first. */
    private static List<JSONObject> candidateList(User user, Stay stay) throws JSONException {
        List<JSONObject> near = new ArrayList<>();
        for (JSONObject place : user.places) {
            if (placeDistance(place, stay) <= CANDIDATE_RADIUS_M) {
                near.add(place);
            }
        }
        near.sort((a, b) -> {
            try {
                return Double.compare(placeDistance(a, stay), placeDistance(b, stay));
            } catch (JSONException e) {
                return 0;
            }
        });
        return near;
    }

    private static JSONArray candidates(User user, Stay stay) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject place : candidateList(user, stay)) {
            list.put(placeJson(place));
        }
        return list;
    }

    /** A place as AcxPlace reads it. */
    private static JSONObject placeJson(JSONObject place) throws JSONException {
        return new JSONObject().put("id", place.getLong("id")).put("name", place.optString("name"))
                .put("address", place.optString("address")).put("lat_e6", place.getInt("latE6"))
                .put("lon_e6", place.getInt("lngE6"))
                .put("categories", new JSONArray().put(place.optString("category")));
    }

    /** A stay as AcxUserStay reads it. */
    private JSONObject stayJson(User user, Stay stay) throws Exception {
        JSONObject json = new JSONObject().put("id", stay.id).put("start_time", stay.start)
                .put("last_update_time", stay.lastUpdate).put("centroid_lat_e6", stay.latE6)
                .put("centroid_lon_e6", stay.lngE6).put("top_candidate_places", candidates(user, stay));
        if (stay.ended) {
            json.put("end_time", stay.lastUpdate);
        }
        Long selected = user.selectedPlace.get(stay.id);
        if (selected != null) {
            json.put("selected_place", placeJson(findPlace(user, selected)));
        }
        return json;
    }

    /** A stay as the legacy /userstay replies give it (camelCase). */
    private JSONObject legacyStayJson(User user, Stay stay) throws Exception {
        JSONObject json = new JSONObject().put("id", stay.id).put("startTime", stay.start)
                .put("endTime", stay.lastUpdate).put("exited", stay.ended ? 1 : 0)
                .put("centroidLatE6", stay.latE6).put("centroidLngE6", stay.lngE6)
                .put("candidates", new JSONArray(candidateList(user, stay)));
        Long selected = user.selectedPlace.get(stay.id);
        if (selected != null) {
            json.put("selectedPoi", findPlace(user, selected));
        }
        return json;
    }

    /** Each selected place with its stay count and last stay, most stayed first. */
    private List<JSONObject> topPlaces(User user) throws Exception {
        Map<Long, List<Stay>> byPlace = new LinkedHashMap<>();
        for (Stay stay : stays(user)) {
            Long place = user.selectedPlace.get(stay.id);
            if (place != null) {
                byPlace.computeIfAbsent(place, p -> new ArrayList<>()).add(stay);
            }
        }
        List<JSONObject> top = new ArrayList<>();
        for (Map.Entry<Long, List<Stay>> entry : byPlace.entrySet()) {
            List<Stay> stays = entry.getValue();
            top.add(new JSONObject().put("place", placeJson(findPlace(user, entry.getKey())))
                    .put("userstays_count", stays.size())
                    .put("last_userstay", stayJson(user, stays.get(stays.size() - 1))));
        }
        top.sort((a, b) -> Integer.compare(b.optInt("userstays_count"), a.optInt("userstays_count")));
        return top;
    }

    /**
     * The most stayed place with two or more stays is the home suggestion, the next one the
     * workplace suggestion; each stays pending until accepted or rejected.
     */
    private List<JSONObject> suggestions(User user) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        String[] types = {"home", "workplace"};
        int rank = 0;
        for (JSONObject stats : topPlaces(user)) {
            if (rank >= types.length || stats.getInt("userstays_count") < 2) {
                break;
            }
            JSONObject place = stats.getJSONObject("place");
            String state = user.decisions.getOrDefault(types[rank] + ":" + place.getLong("id"), "pending");
            list.add(new JSONObject().put("type", types[rank]).put("place", place).put("state", state));
            rank++;
        }
        return list;
    }

    private JSONObject importantPlaces(User user) throws Exception {
        JSONArray homes = new JSONArray();
        JSONArray workplaces = new JSONArray();
        JSONArray mostStayed = new JSONArray();
        for (JSONObject stats : topPlaces(user)) {
            mostStayed.put(stats);
            long id = stats.getJSONObject("place").getLong("id");
            if ("accepted".equals(user.decisions.get("home:" + id))) {
                homes.put(stats);
            }
            if ("accepted".equals(user.decisions.get("workplace:" + id))) {
                workplaces.put(stats);
            }
        }
        return new JSONObject().put("homes", homes).put("workplaces", workplaces)
                .put("most_stayed_places", mostStayed);
    }

    /** Per created place, the BSSIDs seen in raw rows within 200 m of it. */
    private JSONObject wifiDb(User user) throws JSONException {
        JSONArray signatures = new JSONArray();
        for (JSONObject place : user.places) {
            JSONArray macs = new JSONArray();
            for (JSONObject row : user.rows) {
                String wifi = row.optString("wifi", "");
                if (wifi.isEmpty() || distance(place.getInt("latE6") / 1e6, place.getInt("lngE6") / 1e6,
                        row.getInt("latE6") / 1e6, row.getInt("lngE6") / 1e6) > STAY_RADIUS_M) {
                    continue;
                }
                JSONArray scan = new JSONObject(wifi).optJSONArray("scan");
                for (int i = 0; scan != null && i < scan.length(); i++) {
                    String bssid = scan.getJSONArray(i).getString(0);
                    if (!macs.toString().contains("\"" + bssid + "\"")) {
                        macs.put(bssid);
                    }
                }
            }
            signatures.put(new JSONObject().put("poi_id", place.getLong("id"))
                    .put("latE6", place.getInt("latE6")).put("lngE6", place.getInt("lngE6")).put("mac", macs));
        }
        return new JSONObject().put("status", "ok").put("poi_wifi_correction", new JSONArray())
                .put("poi_wifi_siginature", signatures);
    }

    /** The content of the one file part of a multipart body. */
    private static byte[] multipartFile(byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n") + 4;
        int end = text.lastIndexOf("\r\n--");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(body, start, Math.max(0, end - start));
        return file.toByteArray();
    }
}
