/*
 * Serves map tiles to a WebView by turning a tile request into z/x/y coordinates and returning
 * bytes from the first source that has them: local MBTiles packs or cached files, then a network
 * download that is also cached, then an upscaled crop of a lower-zoom parent tile. The
 * satellitePreferred flag picks between the street (OSM) chain and the satellite chain. Open pack
 * databases and the loaded flag are static state guarded by the class monitor; they are opened on
 * the first lookup and rebuilt by reload. patch runs the same chain in the background and reports
 * a data URL to page JavaScript.
 */
package com.fentezo;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class TileStore {
    /**
     * Fixed PNG body returned with status 200 for any request whose path is /ping.
     */
    private static final byte[] PIXEL = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=", Base64.DEFAULT);
    /**
     * Written by satellitePreferred(boolean) without the class lock; volatile makes the new value
     * visible to lookups on other threads.
     */
    private static volatile boolean satellitePreferred;
    /**
     * Guarded by the TileStore.class monitor together with osmPack and PACKS, and set after the
     * first reload so later lookups skip it.
     */
    private static boolean loaded;
    private static SQLiteDatabase osmPack;
    /**
     * Extra read-only packs keyed by absolute file path, filled by reload; packed searches them in
     * the map's iteration order and the first hit wins.
     */
    private static final Map<String, SQLiteDatabase> PACKS = new HashMap<>();

    private TileStore() {}

    public static void satellitePreferred(boolean satellite) {
        satellitePreferred = satellite;
    }

    /**
     * Nothing is thrown to the WebView: unparseable URIs, lookup exceptions and misses all become
     * an empty 404 response marked image/jpeg.
     */
    public static WebResourceResponse response(MainActivity activity, Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (path.equals("/ping")) return response(PIXEL, "image/png", true);
        int[] coordinates = coordinates(uri);
        if (coordinates == null) return response(new byte[0], "image/jpeg", false);
        try {
            int z = coordinates[0], x = coordinates[1], y = coordinates[2];
            String host = uri.getHost() == null ? "" : uri.getHost();
            // Requests to an openstreetmap.org host always use the street chain; any other host
            // uses it unless satellite imagery is preferred.
            boolean osm = host.endsWith("openstreetmap.org") || !satellitePreferred;
            byte[] bytes = osm ? localOsm(activity, z, x, y) : local(activity, z, x, y);
            // A download is tried only when the activity reports being online; when offline the
            // lookup goes straight to overzoom.
            if (bytes == null && activity.isOnline()) bytes = download(activity, z, x, y, osm);
            if (bytes == null) bytes = overzoom(activity, z, x, y, osm);
            if (bytes == null) return response(new byte[0], "image/jpeg", false);
            return response(bytes, mime(bytes), true);
        } catch (Exception ignored) {
            return response(new byte[0], "image/jpeg", false);
        }
    }

    /**
     * Returns {z, x, y} or null; any parse failure, such as a missing query parameter or a
     * non-numeric segment, is caught and yields null.
     */
    public static int[] coordinates(Uri uri) {
        try {
            String scheme = uri.getScheme() == null ? "" : uri.getScheme();
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
            String path = uri.getPath() == null ? "" : uri.getPath();
            if (path.equals("/map/proxy.php")) return new int[]{Integer.parseInt(uri.getQueryParameter("z")), Integer.parseInt(uri.getQueryParameter("x")), Integer.parseInt(uri.getQueryParameter("y"))};
            // For example, a path ending /3/5/2.png gives z=3, x=5, y=2; with the eptile scheme
            // the last three segments are used whatever the path looks like.
            if (scheme.equals("eptile") || path.matches("^.*/\\d+/\\d+/\\d+\\.[a-zA-Z]+$")) {
                String[] parts = path.split("/");
                return new int[]{Integer.parseInt(parts[parts.length - 3]), Integer.parseInt(parts[parts.length - 2]), Integer.parseInt(parts[parts.length - 1].replaceFirst("\\..*$", ""))};
            }
            // ArcGIS tile paths are ordered z/y/x
            if (host.endsWith("arcgisonline.com") && path.matches("^.*/tile/\\d+/\\d+/\\d+$")) {
                String[] parts = path.split("/");
                return new int[]{Integer.parseInt(parts[parts.length - 3]), Integer.parseInt(parts[parts.length - 1]), Integer.parseInt(parts[parts.length - 2])};
            }
            if (host.endsWith("google.com") && path.equals("/vt")) return new int[]{Integer.parseInt(uri.getQueryParameter("z")), Integer.parseInt(uri.getQueryParameter("x")), Integer.parseInt(uri.getQueryParameter("y"))};
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Satellite lookup checks the packs first, then cached files with the extensions tried in
     * order; files of 100 bytes or less count as absent, the same threshold that download and
     * clear use.
     */
    public static byte[] local(MainActivity activity, int z, int x, int y) {
        byte[] bytes = packed(activity, z, x, y);
        if (bytes != null) return bytes;
        File dir = new File(activity.getFilesDir(), "tiles");
        for (String ext : new String[]{"jpg", "png", "webp", "jpeg"}) {
            bytes = read(new File(dir, z + "_" + x + "_" + y + "." + ext));
            if (bytes != null && bytes.length > 100) return bytes;
        }
        return null;
    }

    private static byte[] localOsm(MainActivity activity, int z, int x, int y) {
        synchronized (TileStore.class) {
            if (!loaded) reload(activity);
            if (osmPack != null) {
                try {
                    // MBTiles rows use the TMS scheme, counted from the bottom
                    int tmsY = (1 << z) - 1 - y;
                    try (Cursor cursor = osmPack.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level=? AND tile_column=? AND tile_row=? LIMIT 1", new String[]{String.valueOf(z), String.valueOf(x), String.valueOf(tmsY)})) {
                        if (cursor.moveToFirst()) return cursor.getBlob(0);
                    }
                } catch (Exception ignored) {}
            }
            File dir = new File(activity.getFilesDir(), "osm_tiles");
            for (String ext : new String[]{"png", "jpg", "webp", "jpeg"}) {
                byte[] bytes = read(new File(dir, z + "_" + x + "_" + y + "." + ext));
                if (bytes != null && bytes.length > 100) return bytes;
            }
        }
        return null;
    }

    /**
     * The class lock is held for the whole search, so reload cannot close a database during a
     * query; a query error on one pack only skips that pack.
     */
    private static byte[] packed(MainActivity activity, int z, int x, int y) {
        synchronized (TileStore.class) {
            if (!loaded) reload(activity);
            int tmsY = (1 << z) - 1 - y;
            for (SQLiteDatabase db : PACKS.values()) {
                try (Cursor cursor = db.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level=? AND tile_column=? AND tile_row=? LIMIT 1", new String[]{String.valueOf(z), String.valueOf(x), String.valueOf(tmsY)})) {
                    if (cursor.moveToFirst()) return cursor.getBlob(0);
                } catch (Exception ignored) {}
            }
        }
        return null;
    }

    /**
     * static synchronized uses the same TileStore.class monitor as the blocks in localOsm and
     * packed, so those methods can call it while holding the lock, and it excludes concurrent
     * lookups; every open database is closed before anything is reopened.
     */
    public static synchronized void reload(MainActivity activity) {
        for (SQLiteDatabase db : PACKS.values()) try { db.close(); } catch (Exception ignored) {}
        PACKS.clear();
        if (osmPack != null) try { osmPack.close(); } catch (Exception ignored) {}
        osmPack = null;
        try {
            File pack = new File(activity.getFilesDir(), "osm-light.mbtiles");
            // SQLite cannot open an asset stream, so the bundled pack is copied out, and only when
            // no file exists yet. The copy gets the pack's name only once whole, so an interrupted
            // one is made again.
            if (!pack.isFile()) {
                File part = new File(activity.getFilesDir(), "osm-light.mbtiles.part");
                try (InputStream input = activity.getAssets().open("osm-light.mbtiles"); FileOutputStream output = new FileOutputStream(part)) {
                    byte[] buffer = new byte[262144]; int read;
                    while ((read = input.read(buffer)) >= 0) output.write(buffer, 0, read);
                }
                part.renameTo(pack);
            }
            osmPack = SQLiteDatabase.openDatabase(pack.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        } catch (Exception ignored) {}
        // This is set even when the street pack failed to open, so the pack is not retried on each
        // lookup; only another explicit reload tries again.
        loaded = true;
        for (String directory : new String[]{"offline_maps", "districts"}) {
            File dir = new File(activity.getFilesDir(), directory);
            File[] files = dir.listFiles();
            if (files == null) continue;
            // Only .mbtiles files are opened, and one that fails to open is skipped without
            // stopping the rest.
            for (File file : files) if (file.getName().endsWith(".mbtiles")) try {
                PACKS.put(file.getAbsolutePath(), SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY));
            } catch (Exception ignored) {}
        }
    }

    private static byte[] download(MainActivity activity, int z, int x, int y, boolean osm) {
        HttpURLConnection connection = null;
        try {
            // Street tiles come from the OpenStreetMap tile server as PNG; satellite tiles go
            // through the proxy.php endpoint, whose path coordinates also recognizes.
            URL url = new URL(osm ? "https://tile.openstreetmap.org/" + z + "/" + x + "/" + y + ".png" : "https://portal.example/map/proxy.php?z=" + z + "&x=" + x + "&y=" + y);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000); connection.setReadTimeout(20000);
            connection.setRequestProperty("User-Agent", "FieldMapAndroid/1.5.9");
            // A non-200 status, or a body of 100 bytes or less, counts as a miss and nothing is
            // cached.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            byte[] bytes; try (InputStream input = connection.getInputStream()) { bytes = MainActivity.readBytes(input); }
            if (bytes.length <= 100) return null;
            File dir = new File(activity.getFilesDir(), osm ? "osm_tiles" : "tiles"); dir.mkdirs();
            // The bytes 0x89 0x50 at the start mean PNG, and anything else is saved as .jpg; mime
            // checks the bytes again when serving, so the extension does not decide the content
            // type.
            String ext = bytes.length > 2 && (bytes[0] & 255) == 0x89 && (bytes[1] & 255) == 0x50 ? "png" : "jpg";
            try (FileOutputStream output = new FileOutputStream(new File(dir, z + "_" + x + "_" + y + "." + ext))) { output.write(bytes); }
            return bytes;
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    // Builds a missing tile by cropping and upscaling the nearest available parent tile
    private static byte[] overzoom(MainActivity activity, int z, int x, int y, boolean osm) {
        // Street tiles may borrow from up to 12 zoom levels above and satellite tiles from up to
        // 6; the loop also stops at zoom 0.
        int maxSteps = osm ? 12 : 6;
        for (int steps = 1; steps <= maxSteps; steps++) {
            int parentZ = z - steps; if (parentZ < 0) break;
            // Example: z=5, x=10, y=7, steps=1 gives parent 4/5/3. With a 256-pixel parent,
            // size=128 and scale=128, so offsetX=(10-10)*128=0 and offsetY=(7-6)*128=128. The
            // lower-left quarter is cropped and scaled to 256x256.
            int parentX = x >> steps, parentY = y >> steps;
            byte[] parent = osm ? localOsm(activity, parentZ, parentX, parentY) : local(activity, parentZ, parentX, parentY);
            // A missing or undecodable parent moves the search one zoom level further up instead
            // of ending it.
            if (parent == null) continue;
            Bitmap image = BitmapFactory.decodeByteArray(parent, 0, parent.length);
            if (image == null) continue;
            int divisor = 1 << steps, size = Math.max(1, image.getWidth() / divisor);
            float scale = (float) image.getWidth() / divisor;
            int offsetX = (int) ((x - (parentX << steps)) * scale), offsetY = (int) ((y - (parentY << steps)) * scale);
            try {
                Bitmap scaled = Bitmap.createScaledBitmap(Bitmap.createBitmap(image, offsetX, offsetY, size, size), 256, 256, true);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // The result is re-encoded as JPEG at quality 82 whatever format the parent had.
                scaled.compress(Bitmap.CompressFormat.JPEG, 82, output);
                return output.toByteArray();
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * This runs on the activity's io executor. The last path segment of name must be z_x_y, so
     * tiles/5_10_7 gives z=5, x=10, y=7. Unlike response, there is no host to check, so only
     * satellitePreferred chooses the chain.
     */
    public static void patch(MainActivity activity, String name, String callbackId) {
        activity.io().execute(() -> {
            try {
                String[] parts = name.split("/"); String[] cell = parts[parts.length - 1].split("_");
                int z = Integer.parseInt(cell[0]), x = Integer.parseInt(cell[1]), y = Integer.parseInt(cell[2]);
                boolean osm = !satellitePreferred;
                byte[] bytes = osm ? localOsm(activity, z, x, y) : local(activity, z, x, y);
                if (bytes == null && activity.isOnline()) bytes = download(activity, z, x, y, osm);
                if (bytes == null) bytes = overzoom(activity, z, x, y, osm);
                if (bytes == null) { call(activity, callbackId, null); return; }
                // The tile goes back as a data URL with the detected MIME type and unwrapped
                // base64, so it fits in one JavaScript string.
                String data = "data:" + mime(bytes) + ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
                call(activity, callbackId, data);
            } catch (Exception ignored) { call(activity, callbackId, null); }
        });
    }

    private static void call(MainActivity activity, String callbackId, String data) {
        // The id is put straight into a JavaScript source string, so an id with any character
        // other than a letter, digit or underscore drops the callback silently.
        if (!callbackId.matches("[A-Za-z0-9_]+")) return;
        // Calls window[id + '_error']() on failure or window[id + '_success'](data) on success,
        // each only if the page defines it; JSONObject.quote makes the data URL a quoted string
        // literal.
        activity.evaluateFromAny(data == null ? "if(window['" + callbackId + "_error'])window['" + callbackId + "_error']()" : "if(window['" + callbackId + "_success'])window['" + callbackId + "_success'](" + JSONObject.quote(data) + ")");
    }

    public static void clear(MainActivity activity, boolean all) {
        // The cutoff is 30 days back: 30 * 24 * 60 * 60 * 1000 = 2,592,000,000 ms, computed as a
        // long.
        long oldAge = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000;
        for (String directory : new String[]{"tiles", "osm_tiles"}) {
            File dir = new File(activity.getFilesDir(), directory); File[] files = dir.listFiles(); if (files == null) continue;
            // Without all, only files older than the cutoff and files of 100 bytes or less are
            // deleted; MBTiles packs in other directories are left alone.
            for (File file : files) if (all || file.length() <= 100 || file.lastModified() < oldAge) file.delete();
        }
    }

    private static WebResourceResponse response(byte[] bytes, String mime, boolean ok) {
        // no-store stops the WebView from caching, so a changed preference or newly stored tiles
        // take effect on the next request.
        return new WebResourceResponse(mime, null, ok ? 200 : 404, ok ? "OK" : "Not Found", Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(bytes));
    }

    private static String mime(byte[] bytes) {
        if (bytes.length > 2 && (bytes[0] & 255) == 0x89 && (bytes[1] & 255) == 0x50) return "image/png";
        // WebP is matched by 'R','I' at the start and 'W','E' at offsets 8 and 9; any other
        // content is reported as JPEG.
        if (bytes.length > 11 && bytes[0] == 'R' && bytes[1] == 'I' && bytes[8] == 'W' && bytes[9] == 'E') return "image/webp";
        return "image/jpeg";
    }

    /**
     * A missing path, a directory or any read error returns null, so callers treat each of them as
     * a miss.
     */
    private static byte[] read(File file) {
        if (!file.isFile()) return null;
        try (FileInputStream input = new FileInputStream(file)) { return MainActivity.readBytes(input); } catch (Exception ignored) { return null; }
    }
}
