/*
 * Keeps app data in a local SQLite database with three tables: JSON values keyed by type, cached
 * page content keyed by id, and a queue of upload records flagged pending or synced. Callers reach
 * it through the process-wide instance from get. User identity and token are parsed from one
 * stored JSON value. getJson falls back to the Room database's json_data table when the local
 * table has no row. The two gzip importers bulk-load json_store inside one transaction each, so a
 * failed import leaves the table as it was.
 */
package com.fentezo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local SQLite storage for JSON values, cached pages and pending uploads.
 */
public final class AppDatabase extends SQLiteOpenHelper {
    private static final String NAME = "ecoplant.db";
    private static final int VERSION = 1;
    private static AppDatabase instance;
    /**
     * Application context, used by getJson to open the Room database for its fallback lookup.
     */
    private final Context context;

    /**
     * Lazily creates one shared instance; synchronized so concurrent first calls cannot build two
     * helpers on the same file.
     */
    public static synchronized AppDatabase get(Context ctx) {
        // The application context is stored rather than the caller's, so the singleton never holds
        // on to an Activity.
        if (instance == null) instance = new AppDatabase(ctx.getApplicationContext());
        return instance;
    }

    private AppDatabase(Context context) {
        super(context, NAME, null, VERSION);
        this.context = context;
        // Write-ahead logging lets reads run alongside a write, such as a long import transaction.
        setWriteAheadLoggingEnabled(true);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE json_store (type TEXT PRIMARY KEY NOT NULL, json TEXT NOT NULL, updated INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE pages (url TEXT PRIMARY KEY NOT NULL, content TEXT NOT NULL, updated INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE uploads (id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT NOT NULL, payload TEXT NOT NULL, synced INTEGER NOT NULL DEFAULT 0, created INTEGER NOT NULL, synced_at INTEGER)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    public void saveJson(String type, String json) {
        ContentValues row = new ContentValues();
        row.put("type", type); row.put("json", json); row.put("updated", System.currentTimeMillis());
        // type is the primary key, so saving an existing type replaces its row and keeps exactly
        // one value per type.
        getWritableDatabase().insertWithOnConflict("json_store", null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The value of that type here, or else the newest one the page saved in Room's json_data. */
    public String getJson(String type) {
        // The local table is checked first; the Room table is read only when no local row exists
        // for this type.
        try (Cursor c = getReadableDatabase().query("json_store", new String[]{"json"}, "type = ?", new String[]{type}, null, null, null, "1")) {
            if (c.moveToFirst()) return c.getString(0);
        }
        // Takes the row with the highest timestamp for the type and returns null when that table
        // has none either.
        try (Cursor c = com.fentezo.app.data.database.AppDatabase.Companion.getDatabase(context).getOpenHelper().getReadableDatabase()
                .query("SELECT jsonData FROM json_data WHERE type = ? ORDER BY timestamp DESC LIMIT 1", new Object[]{type})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public void deleteJson(String type) {
        getWritableDatabase().delete("json_store", "type = ?", new String[]{type});
    }

    public JSONObject getUser() {
        // The user record is a JSON object stored under this type key; a missing or unparsable
        // value gives null.
        String raw = getJson("getUserNameCOOKIE");
        if (raw == null) return null;
        try { return new JSONObject(raw); } catch (Exception e) { return null; }
    }

    public String userId() {
        JSONObject u = getUser();
        // Returns an empty string, never null, when there is no user or no id_user field.
        return u == null ? "" : u.optString("id_user", "");
    }

    public String token() {
        JSONObject u = getUser();
        if (u == null) return "";
        String cookie = u.optString("cookie", "");
        // Prefers a non-empty cookie value, then bg_token, and finally an empty string.
        return cookie.isEmpty() ? u.optString("bg_token", "") : cookie;
    }

    public void savePage(String id, String html) {
        ContentValues row = new ContentValues();
        row.put("url", id); row.put("content", html); row.put("updated", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict("pages", null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Reads the page content in slices so that each returned row stays small. */
    public String getPage(String id) {
        int length;
        // The length is read first so the content can be fetched piece by piece; a missing row
        // gives null, while an empty page gives length 0 and returns an empty string.
        try (Cursor c = getReadableDatabase().query("pages", new String[]{"length(content)"}, "url = ?", new String[]{id}, null, null, null, "1")) {
            if (!c.moveToFirst()) return null;
            length = c.getInt(0);
        }
        StringBuilder page = new StringBuilder(length);
        int chunk = 200_000;
        // SQLite substr is 1-based, so start begins at 1; for a length of 450,000 the slices start
        // at 1, 200,001 and 400,001, the last one returning 50,000 characters.
        for (int start = 1; start <= length; start += chunk) {
            try (Cursor c = getReadableDatabase().query("pages", new String[]{"substr(content, " + start + ", " + chunk + ")"}, "url = ?", new String[]{id}, null, null, null, "1")) {
                if (c.moveToFirst()) page.append(c.getString(0));
            }
        }
        return page.toString();
    }

    public long addUpload(String kind, JSONObject entry) {
        ContentValues row = new ContentValues();
        row.put("kind", kind); row.put("payload", entry.toString()); row.put("created", System.currentTimeMillis());
        // Returns the new row id, or -1 if the insert fails; synced takes its column default of 0.
        return getWritableDatabase().insert("uploads", null, row);
    }

    /** Raw upload records with their row ids, newest first. */
    public JSONArray rawUploads(boolean synced) {
        JSONArray out = new JSONArray();
        // Filters on the synced flag and orders by creation time, newest first.
        try (Cursor c = getReadableDatabase().query("uploads", new String[]{"id","kind","payload","created","synced_at"}, "synced = ?", new String[]{synced ? "1" : "0"}, null, null, "created DESC")) {
            while (c.moveToNext()) {
                try {
                    // The stored payload becomes the base object, and row metadata is added on top
                    // of it; a row whose payload cannot be parsed is skipped silently.
                    JSONObject e = new JSONObject(c.getString(2));
                    e.put("itemId", String.valueOf(c.getLong(0)));
                    e.put("type", c.getString(1));
                    e.put("createdAt", c.getLong(3));
                    if (!c.isNull(4)) e.put("syncedAt", c.getLong(4));
                    out.put(e);
                } catch (Exception ignore) { }
            }
        }
        return out;
    }

    /** Converts raw upload records into display items; media records are grouped under the item with the same number. */
    public JSONArray uploads(boolean synced) {
        JSONArray raw = rawUploads(synced);
        JSONArray out = new JSONArray();
        for (int i = 0; i < raw.length(); i++) {
            try {
                JSONObject r = raw.getJSONObject(i);
                String type = r.optString("type", "");
                String number = r.optString("number", "");
                // addMedia records are never shown on their own if an entry with the same
                // non-empty number is already in out.
                if (type.equals("addMedia")) {
                    JSONObject target = null;
                    // The search covers only entries already added, which were created later
                    // because of the newest-first order, and it can match a top-level media entry
                    // as well as an item.
                    for (int j = 0; j < out.length(); j++) {
                        JSONObject existing = out.getJSONObject(j);
                        if (!number.isEmpty() && number.equals(existing.optString("number", ""))) { target = existing; break; }
                    }
                    if (target != null) {
                        if (!target.has("media")) target.put("media", new JSONArray());
                        target.getJSONArray("media").put(mediaPayload(r));
                    } else out.put(mediaPayload(r));
                    continue;
                }

                JSONObject u = new JSONObject();
                // status and error are fixed by the synced argument here, not read from the
                // record.
                u.put("itemId", r.getString("itemId")); u.put("status", synced ? "synced" : "pending"); u.put("error", "");
                u.put("date", r.optString("date", "")); u.put("number", number); u.put("createdAt", r.optLong("createdAt", 0));
                if (synced && r.has("syncedAt")) u.put("syncedAt", r.get("syncedAt"));
                JSONObject details = new JSONObject();
                if (type.equals("addSee")) {
                    String field = r.optString("fieldName", "");
                    u.put("type", "uploadItem");
                    // A missing fieldName, or the literal text null, falls back to the default
                    // title.
                    u.put("title", field.isEmpty() || field.equals("null") ? "Осмотр" : field);
                    u.put("category", "osmotr");
                    details.put("description", r.optString("description", "")); details.put("fieldName", field);
                    details.put("problems", r.optString("problems", "")); details.put("idField", r.optInt("idField", 0));
                    details.put("id_type", r.optString("id_type", "")); details.put("categoriy", r.optInt("categoriy", 0));
                    details.put("fileNames", r.optString("fileNames", ""));
                } else if (type.equals("addOperation")) {
                    u.put("type", "operationItem"); u.put("title", r.optString("typeOperation", "Операция"));
                    u.put("category", "operation"); details.put("operation", r.optString("typeOperation", "")); details.put("parameters", r.optString("parameters", ""));
                } else {
                    u.put("type", "messageItem"); u.put("title", "Сообщение"); u.put("category", "message");
                    // Messages longer than 60 characters are cut for the preview; a 100-character
                    // message keeps its first 60 followed by an ellipsis, while fullMessage keeps
                    // all 100.
                    String full = r.optString("userMessage", ""); String text = full.length() > 60 ? full.substring(0, 60) + "…" : full;
                    details.put("message", text); details.put("fullMessage", full); details.put("toUserId", r.optInt("idSentTo", 0));
                    details.put("idChat", r.optInt("idChat", 0));
                }
                u.put("details", details);
                out.put(u);
            } catch (Exception ignore) { }
        }
        return out;
    }

    private static JSONObject mediaPayload(JSONObject r) throws Exception {
        JSONObject media = new JSONObject();
        String fileName = r.optString("fileNameLocal", "");
        // The extension is the text after the last dot; a name without a dot uses the whole name,
        // which then falls into the file category unless it exactly matches an extension.
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        // The match is case-insensitive because the extension was lowercased first.
        String category = ext.matches("jpg|jpeg|png|webp|gif") ? "image" : ext.matches("mp3|wav|m4a|aac|ogg") ? "audio" : "file";
        media.put("itemId", r.getString("itemId")); media.put("type", "mediaItem"); media.put("status", "pending");
        media.put("number", r.optString("number", "")); media.put("category", category);
        JSONObject d = new JSONObject(); d.put("fileName", fileName); d.put("id_type", r.optString("id_type", "")); d.put("userNumber", r.optString("userNumber", ""));
        media.put("details", d); return media;
    }

    public void markUploadSynced(long id) {
        ContentValues row = new ContentValues(); row.put("synced", 1); row.put("synced_at", System.currentTimeMillis());
        getWritableDatabase().update("uploads", row, "id = ?", new String[]{String.valueOf(id)});
    }
    public void markUploadPending(long id) {
        // synced_at is reset to NULL so a later cleanSynced cannot delete the row by its old sync
        // time.
        ContentValues row = new ContentValues(); row.put("synced", 0); row.put("synced_at", (String) null);
        getWritableDatabase().update("uploads", row, "id = ?", new String[]{String.valueOf(id)});
    }
    public void deleteUpload(long id) {
        getWritableDatabase().delete("uploads", "id = ?", new String[]{String.valueOf(id)});
    }
    public void cleanSynced() {
        // 30 days in milliseconds is 2,592,000,000.
        long threshold = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000;
        // Rows with NULL synced_at never satisfy the comparison and are kept.
        getWritableDatabase().delete("uploads", "synced = 1 AND synced_at < ?", new String[]{String.valueOf(threshold)});
    }

    /**
     * Receives the number of lines written so far and the caller's expected total.
     */
    public interface ImportProgress { void onProgress(int done, int total); }

    /** Imports a gzip archive with one JSON object per line, keyed by its type; old types missing from the archive are deleted. */
    public List<String> importDirectory(File gzFile, List<String> deleteTypes, int expectedTotal, ImportProgress progress) throws Exception {
        SQLiteDatabase db = getWritableDatabase(); List<String> types = new ArrayList<>(); Set<String> seen = new HashSet<>(); int done = 0;
        // All inserts and deletes share one transaction, so the table changes only if the whole
        // archive is read.
        db.beginTransaction();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(gzFile)), StandardCharsets.UTF_8), 256 * 1024)) {
            String line; while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                // A malformed line throws and aborts the import; lines without a type are skipped,
                // and the whole line is stored as the value.
                JSONObject o = new JSONObject(line); String type = o.optString("type", ""); if (type.isEmpty()) continue;
                ContentValues row = new ContentValues(); row.put("type", type); row.put("json", line); row.put("updated", System.currentTimeMillis());
                db.insertWithOnConflict("json_store", null, row, SQLiteDatabase.CONFLICT_REPLACE);
                // types keeps first-seen order without duplicates, while done counts every stored
                // line, duplicates included; progress is reported every 500 lines.
                if (seen.add(type)) types.add(type); done++; if (progress != null && done % 500 == 0) progress.onProgress(done, expectedTotal);
            }
            Set<String> retained = new HashSet<>(types);
            // Only types named in deleteTypes that the archive did not supply are removed.
            for (String type : deleteTypes) if (!retained.contains(type)) db.delete("json_store", "type = ?", new String[]{type});
            // Thrown before the commit, so an empty archive also rolls back the deletions above.
            if (types.isEmpty()) throw new IllegalStateException("Архив пуст");
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        // The final report gives the exact count, which the every-500 steps may have missed.
        if (progress != null) progress.onProgress(done, expectedTotal);
        return types;
    }

    /** Imports a gzip archive whose lines are objects holding a type and its json value. */
    public int importSync(File gzFile, int expectedTotal, ImportProgress progress) throws Exception {
        SQLiteDatabase db = getWritableDatabase(); int done = 0; db.beginTransaction();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(gzFile)), StandardCharsets.UTF_8), 256 * 1024)) {
            String line; while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                // Lines without a type or a json member are skipped rather than failing the
                // import.
                JSONObject o = new JSONObject(line); String type = o.optString("type", ""); if (type.isEmpty() || !o.has("json")) continue;
                // Only the json member is stored, serialized back to text.
                ContentValues row = new ContentValues(); row.put("type", type); row.put("json", o.get("json").toString()); row.put("updated", System.currentTimeMillis());
                db.insertWithOnConflict("json_store", null, row, SQLiteDatabase.CONFLICT_REPLACE); done++; if (progress != null && done % 500 == 0) progress.onProgress(done, expectedTotal);
            }
            // Rolls back the transaction when no line qualified.
            if (done == 0) throw new IllegalStateException("Архив пуст");
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        if (progress != null) progress.onProgress(done, expectedTotal);
        // Counts rows written, so a type repeated in the archive counts once per line.
        return done;
    }

    public void deleteTypes(List<String> types) {
        // The deletes run in one transaction, so either every listed type is removed or none is.
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try { for (String type : types) db.delete("json_store", "type = ?", new String[]{type}); db.setTransactionSuccessful(); } finally { db.endTransaction(); }
    }
}
