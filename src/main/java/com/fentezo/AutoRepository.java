/*
 * Caches server data for the car display: refresh fetches several endpoints in turn and stores
 * each JSON reply in the database under a type key. json, array and localFields read those entries
 * back, giving empty objects for missing or unparsable data. Visits are sent right away and queued
 * in the database if sending fails, and each refresh retries the queue. All network work runs on
 * one single-thread executor, and callbacks are posted to the main thread.
 */
package com.fentezo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AutoRepository {
    private static AutoRepository instance;

    /**
     * Refreshes, visit starts and queue flushes all run here one at a time, so the queue's
     * read-modify-write steps cannot overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final AppDatabase db;
    /**
     * refreshing allows one refresh at a time. refreshAgain records calls that arrived during a
     * refresh, and any number of them cause just one more run. A skipped call's completion is not
     * run.
     */
    private final AtomicBoolean refreshing = new AtomicBoolean();
    private final AtomicBoolean refreshAgain = new AtomicBoolean();

    public interface VisitCallback {
        void onComplete(boolean success);
    }

    /**
     * Keeps the application context, so the singleton does not hold an activity.
     */
    public static synchronized AutoRepository get(Context context) {
        if (instance == null)
            instance = new AutoRepository(context.getApplicationContext());
        return instance;
    }

    private AutoRepository(Context context) {
        this.context = context;
        db = AppDatabase.get(context);
    }

    public JSONObject json(String type) {
        String value = db.getJson(type);
        if (value == null) return new JSONObject();
        try {
            return new JSONObject(value);
        } catch (Exception error) {
            return new JSONObject();
        }
    }

    /**
     * Returns the named array, or a new empty one when the entry or field is missing.
     */
    public JSONArray array(String type, String field) {
        return json(type).optJSONArray(field) == null
                ? new JSONArray() : json(type).optJSONArray(field);
    }

    /**
     * Prefers the cached auto_fields when it holds polygons. Otherwise it falls back to the
     * loadPolygonsFromServer entry, and if that is missing or bad it returns auto_fields as it is.
     */
    public JSONObject localFields() {
        JSONObject auto = json("auto_fields");
        if (auto.has("polygons")) return auto;
        String value = db.getJson("loadPolygonsFromServer");
        if (value == null) return auto;
        try {
            return new JSONObject(value);
        } catch (Exception error) {
            return auto;
        }
    }

    public void refresh(Runnable completion) {
        if (!refreshing.compareAndSet(false, true)) {
            refreshAgain.set(true);
            return;
        }
        executor.execute(() -> {
            try {
                load("/app/widget", "auto_widget", true);
                load("/app/carplay-field-list", "auto_fields", true);
                load("/app/carplay-notes", "auto_notes", true);
                load("/app/carplay-clients", "auto_clients", true);
                load("/api/visit/init?userId=" + db.userId(), "auto_visit_init", true);
                // Read after auto_fields was reloaded above, so the polygon list is the fresh one.
                JSONArray polygons = localFields().optJSONArray("polygons");
                if (polygons != null && polygons.length() > 0) {
                    StringBuilder ids = new StringBuilder();
                    // Takes at most the first 300 polygons and skips entries without an id. For
                    // example, ids a, empty and b give "a,b".
                    for (int i = 0; i < polygons.length() && i < 300; i++) {
                        JSONObject item = polygons.optJSONObject(i);
                        String id = item == null ? "" : item.optString("id", "");
                        if (!id.isEmpty()) {
                            if (ids.length() > 0) ids.append(',');
                            ids.append(id);
                        }
                    }
                    if (ids.length() > 0) load("/app/carplay-fields?ids=" + ids, "auto_field_info", true);
                }
                flushVisits();
            } finally {
                // refreshing is cleared before the rerun, so the nested refresh passes
                // compareAndSet and queues a new task.
                refreshing.set(false);
                if (completion != null) main.post(completion);
                if (refreshAgain.getAndSet(false)) refresh(null);
            }
        });
    }

    /**
     * A reply counts as good when success is true or absent, or status is "success". A failed or
     * rejected load leaves the old cached entry in place.
     */
    private void load(String path, String type, boolean cache) {
        try {
            JSONObject response = request(path, null);
            if (response.optBoolean("success", true) || response.optString("status").equals("success")) {
                db.saveJson(type, response.toString());
                Log.i("EpaAuto", "Cached " + type);
            } else {
                Log.w("EpaAuto", "Not cached " + type);
            }
        } catch (Exception error) {
            Log.w("EpaAuto", "Failed " + type + ": " + error.getMessage());
        }
    }

    /**
     * The callback gets true only when the visit was sent now. A failed send is queued for the
     * next refresh, and an exception while building the visit neither sends nor queues it.
     */
    public void startVisit(int clientId, String goal, Double lat, Double lng, VisitCallback callback) {
        executor.execute(() -> {
            boolean success = false;
            try {
                JSONObject visit = new JSONObject();
                visit.put("clientId", clientId);
                visit.put("goal", goal);
                visit.put("source", "android_auto");
                // Timestamp in UTC ISO form, for example 2024-01-02T03:04:05Z.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                visit.put("at", format.format(new Date()));
                if (lat != null && lng != null) {
                    visit.put("lat", lat);
                    visit.put("lng", lng);
                }
                success = sendVisit(visit);
                if (!success) enqueueVisit(visit);
            } catch (Exception ignored) {
            }
            boolean result = success;
            main.post(() -> callback.onComplete(result));
        });
    }

    private boolean sendVisit(JSONObject visit) {
        try {
            // A clientId of 0 or less first creates a client on the server. The new id is written
            // into the visit, so a queued copy keeps it.
            if (visit.optInt("clientId", 0) <= 0) {
                JSONObject created = request("/api/visit/new-client", new JSONObject());
                JSONObject client = created.optJSONObject("client");
                if (client == null || client.optInt("id", 0) <= 0) return false;
                visit.put("clientId", client.getInt("id"));
            }
            JSONObject response = request("/api/visit/create", visit);
            // Success requires both success true and a positive id.
            return response.optBoolean("success") && response.optInt("id", 0) > 0;
        } catch (Exception error) {
            return false;
        }
    }

    private synchronized void enqueueVisit(JSONObject visit) throws Exception {
        JSONArray queue = array("auto_visit_queue", "items");
        queue.put(visit);
        JSONObject wrapper = new JSONObject();
        wrapper.put("items", queue);
        db.saveJson("auto_visit_queue", wrapper.toString());
    }

    /**
     * Sends the queued visits in order and keeps the failed ones, then saves the remaining list as
     * the new queue.
     */
    private void flushVisits() {
        try {
            JSONArray queue = array("auto_visit_queue", "items");
            JSONArray rest = new JSONArray();
            for (int i = 0; i < queue.length(); i++) {
                JSONObject visit = queue.optJSONObject(i);
                if (visit == null || !sendVisit(visit)) rest.put(visit);
            }
            JSONObject wrapper = new JSONObject();
            wrapper.put("items", rest);
            db.saveJson("auto_visit_queue", wrapper.toString());
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses GET without a payload and POST with one. userId is added to the caller's payload
     * object, and any status other than 200 throws "HTTP <code>".
     */
    private JSONObject request(String path, JSONObject payload) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.example" + path).openConnection();
        try {
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(45000);
            connection.setRequestProperty("Accept", "application/json");
            String token = db.token();
            if (!token.isEmpty()) {
                connection.setRequestProperty("Cookie", "cookkey=" + token);
                connection.setRequestProperty("X-User-Token", token);
            }
            if (!db.userId().isEmpty()) connection.setRequestProperty("X-User-Id", db.userId());
            if (payload != null) {
                payload.put("userId", db.userId());
                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IllegalStateException("HTTP " + connection.getResponseCode());
            try (InputStream input = connection.getInputStream()) {
                return new JSONObject(new String(MainActivity.readBytes(input), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }
}
