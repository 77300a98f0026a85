/*
 * Keeps a catalogue of downloadable directories that it reads from a server manifest. Each chosen
 * archive is downloaded into a partial file that can be resumed, checked against the manifest's
 * size and hash, and handed to the database for import, and the installed version is then recorded
 * in preferences. A single process-wide instance holds the shared state: the item list guarded by
 * the instance lock, per-key Job and State maps read by the UI, and a two-thread executor that
 * runs network and import work off the main thread. Each change ends in notifyChanged, which posts
 * the listener callback to the main looper. Call loadManifest before download so that items carry
 * a url, size and hash.
 */
package com.fentezo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DirectoryRepository {
    public static final String BASE_URL = "https://app.example";
    /**
     * Created lazily in get while holding the class lock, so concurrent callers share one
     * instance.
     */
    private static DirectoryRepository instance;
    private final Context context;
    private final AppDatabase db;
    /**
     * Two threads let a manifest load and a download, or two downloads, run at once; any further
     * tasks wait in the queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds one entry per key while its download runs. download refuses a second start while the
     * key is present, and runDownload removes the entry in its finally block.
     */
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    /**
     * Per-key progress shown to the UI; a key with no entry reads as a fresh IDLE State through
     * state().
     */
    private final Map<String, State> states = new ConcurrentHashMap<>();
    /**
     * Replaced as a whole by loadManifest under the instance lock; readers get a copy from
     * items().
     */
    private final List<Item> items = new ArrayList<>();
    private final SharedPreferences preferences;
    private Listener listener;
    /**
     * Set together with the item list by loadManifest. On success manifestError is cleared and
     * manifestOffline is false; a failed load sets both.
     */
    private boolean subscribed;
    private boolean manifestOffline;
    private String manifestError = "";
    private String payUrl = "/status";

    public static synchronized DirectoryRepository get(Context context) {
        // Keeps the application context, so the long-lived instance does not hold on to an
        // Activity.
        if (instance == null) instance = new DirectoryRepository(context.getApplicationContext());
        return instance;
    }

    private DirectoryRepository(Context context) {
        this.context = context;
        this.db = AppDatabase.get(context);
        this.preferences = context.getSharedPreferences("directories", Context.MODE_PRIVATE);
        // Creates the download folder up front, so a partial file can be opened for writing later.
        folder().mkdirs();
    }

    /**
     * Posting a change straight away lets a newly attached listener draw the current state.
     */
    public void setListener(Listener listener) { this.listener = listener; notifyChanged(); }
    private void notifyChanged() { main.post(() -> { if (listener != null) listener.onChanged(); }); }
    public synchronized List<Item> items() { return Collections.unmodifiableList(new ArrayList<>(items)); }
    public boolean subscribed() { return subscribed; }
    public boolean manifestOffline() { return manifestOffline; }
    public String manifestError() { return manifestError; }
    public String payUrl() { return payUrl; }
    /**
     * Unknown keys get a new State that is not stored, so writes to it never reach the map.
     */
    public State state(String key) { State state = states.get(key); return state == null ? new State() : state; }
    public String installedVersion(String key) { return preferences.getString("version_" + key, null); }
    /**
     * Versions compare as strings: installed "1.2" against manifest "1.3" gives a negative result
     * and so true; a directory with no stored version gives false.
     */
    public boolean hasUpdate(Item item) { String installed = installedVersion(item.key); return installed != null && installed.compareTo(item.version) < 0; }

    /**
     * The first loop covers manifest items, and the second covers every stored version_ key, so
     * directories missing from the current manifest are still reported. Any exception is swallowed
     * and the map built so far is returned.
     */
    public JSONObject installedJson() {
        JSONObject result = new JSONObject();
        try {
            for (Item item : items()) {
                String version = installedVersion(item.key);
                if (version != null) result.put(item.key, version);
            }
            for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                // strip the "version_" prefix to get the directory key
                if (entry.getKey().startsWith("version_") && entry.getValue() instanceof String) {
                    result.put(entry.getKey().substring(8), entry.getValue());
                }
            }
        } catch (Exception ignored) {}
        return result;
    }

    public String installedJs() {
        // Builds a JavaScript statement that assigns the map to a global and calls the refresh
        // function only if the page defines it.
        return "window.epaInstalledDirs=" + installedJson() + ";if(window.refreshDownloadsIndicator)refreshDownloadsIndicator();";
    }

    private File folder() { return new File(context.getFilesDir(), "directories"); }
    private File archive(Item item) { return new File(folder(), item.key + ".jsonl.gz"); }
    private File partial(Item item) { return new File(folder(), item.key + ".part"); }
    private File typesFile(String key) { return new File(folder(), key + ".types.json"); }

    /**
     * Connect and read timeouts both use the given value. The token is sent as a cookie and as a
     * header only when it has at least 5 characters, and the user id header only when it is
     * non-empty.
     */
    private HttpURLConnection authorized(String url, int timeout) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "DirectoryApp-Android/1.5.9");
        String token = db.token(); String uid = db.userId();
        if (token.length() >= 5) { connection.setRequestProperty("Cookie", "cookkey=" + token); connection.setRequestProperty("X-User-Token", token); }
        if (!uid.isEmpty()) connection.setRequestProperty("X-User-Id", uid);
        return connection;
    }

    public void loadManifest() {
        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = authorized(BASE_URL + "/app/directories/manifest", 30000);
                int code = connection.getResponseCode();
                // Any status other than 200 becomes an exception whose message ends up in
                // manifestError.
                if (code != HttpURLConnection.HTTP_OK) throw new IllegalStateException("Сервер не ответил (" + code + ")");
                JSONObject root = new JSONObject(readAll(connection.getInputStream()));
                List<Item> loaded = new ArrayList<>();
                JSONArray array = root.optJSONArray("directories");
                if (array != null) for (int index = 0; index < array.length(); index++) {
                    JSONObject object = array.getJSONObject(index);
                    // key and url are required, and getString throws when either is missing, which
                    // fails the whole load and keeps the earlier items. The hash is lowercased to
                    // match the hex that sha256() produces.
                    Item item = new Item(); item.key = object.getString("key"); item.title = object.optString("title", item.key); item.version = object.optString("version", ""); item.size = object.optLong("size", 0); item.sha256 = object.optString("sha256", "").toLowerCase(); item.count = object.optInt("count", 0); item.url = object.getString("url"); loaded.add(item);
                }
                // Everything is updated under one lock, so items() never sees a half-replaced
                // list.
                synchronized (this) { items.clear(); items.addAll(loaded); subscribed = root.optBoolean("subscribed", false); payUrl = root.optString("pay_url", "/status"); manifestError = ""; manifestOffline = false; }
            } catch (Exception error) {
                // On failure the earlier items stay, and the exception message or a fallback text
                // is kept for display.
                synchronized (this) { manifestError = error.getMessage() == null ? "Нет связи с сервером" : error.getMessage(); manifestOffline = true; }
            } finally { if (connection != null) connection.disconnect(); notifyChanged(); }
        });
    }

    public void download(Item item) {
        if (jobs.containsKey(item.key)) return;
        Job job = new Job(); jobs.put(item.key, job);
        // A new State object replaces any old one but keeps its progress, so a resumed download
        // starts its bar where it stopped.
        State state = new State(); state.stage = Stage.DOWNLOADING; state.progress = state(item.key).progress; states.put(item.key, state); notifyChanged();
        executor.execute(() -> runDownload(item, job));
    }

    private void runDownload(Item item, Job job) {
        // Fetches the State that download just stored, so progress written here is what the UI
        // reads.
        File part = partial(item), file = archive(item); State state = state(item.key);
        try {
            // The length of the partial file is the resume offset; with no partial file the
            // download starts at zero.
            long offset = part.exists() ? part.length() : 0;
            HttpURLConnection connection = authorized(BASE_URL + item.url, 60000);
            job.connection = connection;
            // resume a partially downloaded file
            if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
            connection.setRequestProperty("Accept", "application/gzip");
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) throw new IllegalStateException("Войдите в аккаунт");
            if (code == HttpURLConnection.HTTP_PAYMENT_REQUIRED) throw new IllegalStateException("Нужна активная подписка");
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) throw new IllegalStateException("Ошибка сервера (" + code + ")");
            // A 200 reply to a ranged request carries the whole body, so the partial file is
            // dropped and writing restarts from zero.
            if (code == HttpURLConnection.HTTP_OK && offset > 0) { offset = 0; if (!part.delete()) throw new IllegalStateException("Не удалось перезаписать файл"); }
            // The manifest size wins. Otherwise a 206 length counts only the remaining bytes, so
            // the offset is added: 40 MB on disk plus 60 MB remaining gives 100 MB.
            long total = item.size > 0 ? item.size : connection.getContentLengthLong() + offset;
            // Appends when resuming and overwrites when starting fresh.
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(part, offset > 0)) {
                byte[] buffer = new byte[256 * 1024]; long loaded = offset; int read;
                while ((read = input.read(buffer)) >= 0) {
                    // A pause throws, so the run ends as PAUSED with the partial file kept. A
                    // cancel returns, and finally deletes the partial file. Because pause also
                    // disconnects, a read may throw instead, and the general catch still checks
                    // job.paused.
                    if (job.paused) throw new PausedException();
                    if (job.cancelled) return;
                    output.write(buffer, 0, read); loaded += read;
                    // Progress is capped at 0.99, so it reaches 1 only after a successful install.
                    state.progress = total > 0 ? Math.min(0.99, (double) loaded / total) : 0; notifyChanged();
                }
            }
            // The size check runs only when the manifest gave a size.
            if (item.size > 0 && part.length() != item.size) throw new IllegalStateException("Файл скачан не полностью");
            state.stage = Stage.INSTALLING; state.progress = 0; notifyChanged();
            // A manifest with no hash skips verification.
            if (!item.sha256.isEmpty() && !item.sha256.equals(sha256(part))) throw new IllegalStateException("Файл повреждён, скачайте ещё раз");
            List<String> old = readTypes(item.key);
            // Passes in the types recorded for this key earlier. The expected count has a floor of
            // 1, so the progress division never divides by zero.
            List<String> types = db.importDirectory(part, old, Math.max(item.count, 1), (inserted, expected) -> { state.progress = Math.min(0.99, (double) inserted / expected); notifyChanged(); });
            // The types file and the version are written only after the import returns, so a
            // failed import leaves the earlier record.
            writeTypes(item.key, types); preferences.edit().putString("version_" + item.key, item.version).apply();
            // A successful run ends as IDLE with progress 1 and an empty error.
            if (!part.renameTo(file) && !part.delete()) throw new IllegalStateException("Не удалось сохранить архив"); file.delete(); state.stage = Stage.IDLE; state.progress = 1; state.error = "";
        } catch (PausedException paused) { state.stage = Stage.PAUSED; }
        catch (Exception error) { if (job.paused) state.stage = Stage.PAUSED; else if (!job.cancelled) { state.stage = Stage.FAILED; state.error = error.getMessage() == null ? "Не удалось установить" : error.getMessage(); } }
        finally { if (job.connection != null) job.connection.disconnect(); jobs.remove(item.key); if (job.cancelled) { states.remove(item.key); partial(item).delete(); } notifyChanged(); }
    }

    /**
     * Disconnecting unblocks a read that is waiting on the network, so the pause takes effect
     * without waiting for the next chunk.
     */
    public void pause(String key) { Job job = jobs.get(key); if (job != null) { job.paused = true; if (job.connection != null) job.connection.disconnect(); } }
    /**
     * With no running job, this only clears leftover state such as FAILED or PAUSED.
     */
    public void cancel(String key) { Job job = jobs.get(key); if (job == null) { states.remove(key); notifyChanged(); return; } job.cancelled = true; if (job.connection != null) job.connection.disconnect(); }
    /**
     * A directory counts as deletable only when its types file lists at least one type.
     */
    public boolean canDelete(String key) { return !readTypes(key).isEmpty(); }

    public void delete(String key) {
        // Reuses INSTALLING to show that the removal is in progress.
        State state = new State(); state.stage = Stage.INSTALLING; states.put(key, state); notifyChanged();
        // On success the state entry is removed, so the key reads as IDLE; on failure the same
        // State object shows FAILED.
        executor.execute(() -> { try { db.deleteTypes(readTypes(key)); typesFile(key).delete(); archiveFile(key).delete(); preferences.edit().remove("version_" + key).apply(); states.remove(key); } catch (Exception error) { state.stage = Stage.FAILED; state.error = "Не удалось удалить"; } notifyChanged(); });
    }

    private File archiveFile(String key) { return new File(folder(), key + ".jsonl.gz"); }

    private List<String> readTypes(String key) {
        List<String> result = new ArrayList<>(); File file = typesFile(key); if (!file.exists()) return result;
        // A missing or unreadable file yields an empty list.
        try (FileInputStream input = new FileInputStream(file)) { JSONArray array = new JSONArray(readAll(input)); for (int i = 0; i < array.length(); i++) result.add(array.getString(i)); } catch (Exception ignored) {}
        return result;
    }
    private void writeTypes(String key, List<String> values) throws Exception { JSONArray array = new JSONArray(values); try (FileOutputStream output = new FileOutputStream(typesFile(key))) { output.write(array.toString().getBytes(StandardCharsets.UTF_8)); } }
    private static String readAll(InputStream input) throws Exception { ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[16384]; int read; while ((read = input.read(buffer)) >= 0) output.write(buffer, 0, read); return output.toString(StandardCharsets.UTF_8.name()); }
    /**
     * Produces lowercase hex, two digits per byte and 64 characters in all, the same form as the
     * lowercased manifest hash.
     */
    private static String sha256(File file) throws Exception { MessageDigest digest = MessageDigest.getInstance("SHA-256"); try (FileInputStream input = new FileInputStream(file)) { byte[] buffer = new byte[1024 * 1024]; int read; while ((read = input.read(buffer)) >= 0) digest.update(buffer, 0, read); } StringBuilder result = new StringBuilder(); for (byte value : digest.digest()) result.append(String.format("%02x", value)); return result.toString(); }

    public enum Stage { IDLE, DOWNLOADING, PAUSED, INSTALLING, FAILED }
    public interface Listener { void onChanged(); }
    public static final class Item { public String key, title, version, sha256, url; public long size; public int count; }
    public static final class State { public Stage stage = Stage.IDLE; public double progress; public String error = ""; }
    /**
     * The fields are volatile, so pause and cancel set on another thread are seen by the download
     * loop at its next chunk.
     */
    private static final class Job { volatile boolean paused, cancelled; volatile HttpURLConnection connection; }
    /**
     * Used only to tell a pause apart from a failure in runDownload's catch blocks.
     */
    private static final class PausedException extends Exception {}
}
