/*
 * Runs a server-side sync job for the web page and reports its progress. A start request asks the
 * server to build the data, a polling loop follows the job's status, and once the job is ready the
 * file is downloaded into the cache, resuming from a partial file when possible, then imported
 * into the database. Start, poll and download all run as tasks on one single-thread executor, so
 * they execute one after another. Each change to the shared state fields goes through set, which
 * pushes the whole state to the page as JSON.
 */
package com.fentezo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class AppSyncRepository {
    /**
     * Created by the first get call; later calls ignore their activity argument and return this
     * same instance.
     */
    private static AppSyncRepository instance;

    private final MainActivity activity;
    /**
     * A single thread makes the queued tasks run in order, so a task queued by poll only starts
     * after the current task returns.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Takes the values idle, building, downloading, installing, ready and failed; busy treats the
     * middle three as in progress.
     */
    private String state = "idle";
    private String phase = "";
    private String error = "";
    /**
     * An empty job means the server has not issued an id yet, and resume refuses to run.
     */
    private String job = "";
    /**
     * During download, done and total count bytes; during install, they count records reported by
     * the import.
     */
    private int done;
    private int total;
    /**
     * count and size come from the ready status; size is checked against the downloaded length,
     * and count is the import total.
     */
    private int count;
    private long size;
    private HttpURLConnection connection;

    public static synchronized AppSyncRepository get(MainActivity activity) {
        if (instance == null) instance = new AppSyncRepository(activity);
        return instance;
    }

    private AppSyncRepository(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * An action other than start or resume, or a missing action, only re-sends the current state
     * to the page.
     */
    public void handle(JSONObject request) {
        String action = request.optString("action", "");
        if (action.equals("start")) start(request);
        else if (action.equals("resume")) resume();
        else emit();
    }

    /**
     * While a job is running, a new start just reports the current state. Setting building before
     * queuing makes a second start see busy at once.
     */
    private synchronized void start(JSONObject request) {
        if (busy()) {
            emit();
            return;
        }
        set("building", "start", 0, 0, "");
        executor.execute(() -> {
            try {
                // The incoming request, including its action field, is forwarded unchanged as the
                // POST body.
                JSONObject response = request("/app/sync/start", "POST", request.toString());
                if (!response.optBoolean("success") || !response.has("job"))
                    throw new IllegalStateException("Сервер не принял запрос");
                job = response.getString("job");
                poll();
            } catch (Exception e) {
                fail(e.getMessage());
            }
        });
    }

    /**
     * Checks the status every two seconds while the state stays building. For example, building
     * with done 3 and total 10 shows 3/10 on the page. An unknown status such as none only waits
     * and asks again.
     */
    private void poll() {
        executor.execute(() -> {
            try {
                while (state.equals("building")) {
                    JSONObject response = request("/app/sync/status", "GET", null);
                    String status = response.optString("state", "none");
                    // The server may report a newer job id, and the file request uses whichever id
                    // is stored last.
                    if (response.has("job") && !response.optString("job").isEmpty())
                        job = response.getString("job");
                    if (status.equals("ready")) {
                        count = response.optInt("count", 0);
                        size = response.optLong("size", 0);
                        // The download runs inside this same task rather than as a new queued one.
                        download();
                        return;
                    }
                    if (status.equals("failed")) throw new IllegalStateException("Сервер не смог собрать данные");
                    if (status.equals("building")) set("building", response.optString("phase", ""), response.optInt("done", 0), response.optInt("total", 0), "");
                    Thread.sleep(2000);
                }
            } catch (Exception e) {
                fail(e.getMessage());
            }
        });
    }

    /**
     * Resume works only after a failure and only once a job id is known. download then continues
     * from the cached part file. The state leaves "failed" at once, so a second resume or a start
     * before the download runs queues nothing more.
     */
    private synchronized void resume() {
        if (!state.equals("failed") || job.isEmpty()) return;
        set("downloading", "download", done, total, "");
        executor.execute(this::download);
    }

    private void download() {
        // The part file collects the bytes as they arrive; it is renamed to the snapshot name only
        // after a complete download.
        File part = new File(activity.getCacheDir(), "app-sync.part");
        File snapshot = new File(activity.getCacheDir(), "app-sync.jsonl.gz");
        try {
            // Continue a partial download from where the cached part file ends
            long offset = part.exists() ? part.length() : 0;
            connection = authorized("/app/sync/file?job=" + job);
            if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
            int status = connection.getResponseCode();
            // 409 means the file is not ready, so the code returns to building and polls again.
            if (status == HttpURLConnection.HTTP_CONFLICT) {
                set("building", "start", 0, 0, "");
                poll();
                return;
            }
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL)
                throw new IllegalStateException("Ошибка сервера (" + status + ")");
            // The server ignored the Range header and sent the whole file, so the part file is
            // dropped. Writing then starts from byte zero without appending.
            if (status == HttpURLConnection.HTTP_OK && offset > 0) {
                offset = 0;
                part.delete();
            }
            set("downloading", "download", (int) offset, (int) size, "");
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(part, offset > 0)) {
                // Each 256 KiB chunk read updates the progress and emits a page event.
                byte[] buffer = new byte[262144];
                int read;
                long transferred = offset;
                while ((read = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, read);
                    transferred += read;
                    set("downloading", "download", (int) transferred, (int) size, "");
                }
            }
            // The length check applies only when the server gave a size. For example, with size
            // 1000 and 900 bytes on disk, the download fails and the part file stays for resume.
            if (size > 0 && part.length() != size)
                throw new IllegalStateException("Загрузка прервалась");
            if (!part.renameTo(snapshot))
                throw new IllegalStateException("Не сохранить файл");
            set("installing", "install", 0, Math.max(count, 1), "");
            int imported = AppDatabase.get(activity).importSync(
                    snapshot,
                    Math.max(count, 1),
                    (d, t) -> set("installing", "install", d, t, ""));
            // After the rename no part file remains, so any later resume downloads from the start.
            snapshot.delete();
            set("ready", "done", imported, imported, "");
        } catch (Exception e) {
            fail(e.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
            connection = null;
        }
    }

    /**
     * Builds the connection with timeouts and auth headers. The token goes both in a cookie and in
     * a header, and empty values add no header.
     */
    private HttpURLConnection authorized(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.example" + path).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(120000);
        connection.setRequestProperty("Accept", "application/json");
        AppDatabase db = AppDatabase.get(activity);
        String token = db.token();
        if (!token.isEmpty()) {
            connection.setRequestProperty("Cookie", "cookkey=" + token);
            connection.setRequestProperty("X-User-Token", token);
        }
        if (!db.userId().isEmpty())
            connection.setRequestProperty("X-User-Id", db.userId());
        return connection;
    }

    /**
     * Sends an optional JSON body with a fixed length and parses the reply as JSON. Any status
     * other than 200 throws; 401 gets its own sign-in message.
     */
    private JSONObject request(String path, String method, String payload) throws Exception {
        HttpURLConnection connection = authorized(path);
        try {
            connection.setRequestMethod(method);
            if (payload != null) {
                byte[] body = payload.getBytes(StandardCharsets.UTF_8);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
                throw new IllegalStateException(status == HttpURLConnection.HTTP_UNAUTHORIZED
                        ? "Войдите в аккаунт" : "Ошибка сервера (" + status + ")");
            try (InputStream input = connection.getInputStream()) {
                return new JSONObject(new String(MainActivity.readBytes(input), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    private boolean busy() {
        return state.equals("building") || state.equals("downloading") || state.equals("installing");
    }

    /**
     * Synchronized so the fields change together. Every state change reaches the page through
     * emit.
     */
    private synchronized void set(String nextState, String nextPhase, int nextDone, int nextTotal, String nextError) {
        state = nextState;
        phase = nextPhase;
        done = nextDone;
        total = nextTotal;
        error = nextError;
        emit();
    }

    /**
     * Keeps the last phase and progress so the page can show where the job stopped. An exception
     * without a message gets a default text.
     */
    private void fail(String message) {
        set("failed", phase, done, total, message == null ? "Загрузка прервалась" : message);
    }

    /**
     * Calls the page's window.onAppSync only if it is defined. The JSON text is a valid script
     * object literal. Errors are swallowed so reporting cannot stop the job.
     */
    private void emit() {
        try {
            JSONObject event = new JSONObject();
            event.put("state", state);
            event.put("phase", phase);
            event.put("done", done);
            event.put("total", total);
            event.put("error", error);
            event.put("job", job);
            activity.evaluateFromAny("if(window.onAppSync)window.onAppSync(" + event + ")");
        } catch (Exception ignored) {
        }
    }
}
