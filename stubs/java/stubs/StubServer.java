/*
 * Answers every request from one handler that picks a reply by path, in the order the if-chain
 * lists them, so an earlier match wins: /app/directories/manifest is caught before the wider
 * /app/directories/ and /app/ branches. The public static switches are read afresh on each
 * request, so a test can flip them between calls, and received gathers what uploads, Android Auto
 * and visit POSTs, and ranged archive requests carried. start must run before any request; calling
 * it again does nothing once a server exists.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the web servers the app calls (the site, the sync server, the map proxy, the
 * directories server and the Android Auto API): one HTTPS server on 127.0.0.1:443 with the
 * self-signed certificate tools/android-build.sh makes. The JVM reaches it through
 * -Djdk.net.hosts.file=stubs/hosts and the trust store, not through changes to the app's URLs.
 * It serves the files under stubs/ and keeps what the app sends, for the tests to read.
 */
public final class StubServer {
    /** Each record received: the path, a space, then the JSON body or the multipart fields. */
    public static final List<String> received = new CopyOnWriteArrayList<>();
    /** Directories are unpaid unless a test's own call sets this. */
    public static volatile boolean subscribed;
    /** While set, the API (uploads, visits, directories, Android Auto data) answers 500, as a failing server. */
    public static volatile boolean reject;
    /** While set, the device has no network: every request fails, its connection closed unanswered. */
    public static volatile boolean offline;
    /** While set, answers under this path stop halfway through their body and stall, as a network that drops midway. */
    public static volatile String cut;
    /** A pause between 64-byte chunks of a directory archive, for a test to catch a download midway. */
    public static volatile int archiveDelayMs;

    private static final Path ROOT = Path.of(System.getProperty("stubs.dir", "stubs"));
    private static final AtomicInteger ids = new AtomicInteger(100);
    private static HttpsServer server;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stub server on https://127.0.0.1:443");
    }

    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (FileInputStream input = new FileInputStream(System.getProperty("stubs.keystore", "target/stub-keys.jks"))) {
            keys.load(input, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (offline) return;
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (reject && (path.startsWith("/api/") || path.startsWith("/app/"))) send(exchange, 500, "application/json", "{\"success\":false}".getBytes(StandardCharsets.UTF_8));
            else if (path.startsWith("/api/upload")) upload(exchange, path, body);
            else if (path.equals("/map/proxy.php")) send(exchange, 200, "image/jpeg", image(query.get("z") + "/" + query.get("x") + "/" + query.get("y")));
            else if (path.startsWith("/img/") || path.startsWith("/map/tiles/") || path.matches("/\\d+/\\d+/\\d+\\.png")) send(exchange, 200, "image/jpeg", image(path));
            else if (path.matches("/map/offline/[^/]+/[^/]+\\.zip")) send(exchange, 200, "application/zip", district(name(path).replace(".zip", "")));
            else if (path.startsWith("/template/files/presentation_for_product/")) file(exchange, ROOT.resolve("site/files").resolve(name(path)), "application/octet-stream");
            else if (path.equals("/app/directories/manifest")) send(exchange, 200, "application/json", manifest().toString().getBytes(StandardCharsets.UTF_8));
            else if (path.startsWith("/app/directories/")) archive(exchange, name(path).replace(".jsonl.gz", ""));
            else if (path.startsWith("/app/") || path.startsWith("/api/visit/")) auto(exchange, path, query, body);
            else if (path.startsWith("/css/")) file(exchange, ROOT.resolve("site").resolve(name(path)), "text/css");
            else if (path.startsWith("/js/")) file(exchange, ROOT.resolve("site").resolve(name(path)), "application/javascript");
            else page(exchange, path);
        } catch (Exception error) {
            send(exchange, 500, "text/plain", String.valueOf(error).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A site page: stubs/site/page.html filled with the path's entry of pages.json, or the default one. */
    private static void page(HttpExchange exchange, String path) throws Exception {
        JSONObject pages = new JSONObject(Files.readString(ROOT.resolve("site/pages.json")));
        JSONObject page = pages.has(path) ? pages.getJSONObject(path) : pages.getJSONObject("*");
        String html = Files.readString(ROOT.resolve("site/page.html")).replace("{{title}}", page.getString("title"))
                .replace("{{text}}", page.getString("text")).replace("{{extra}}", page.getString("extra")).replace("{{path}}", path);
        send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void upload(HttpExchange exchange, String path, byte[] body) throws Exception {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String record = type != null && type.startsWith("multipart/form-data") ? multipart(body, type) : new String(body, StandardCharsets.UTF_8);
        new JSONObject(record); // a body that is not JSON throws: 500
        received.add(path + " " + record);
        send(exchange, 200, "application/json", "{\"success\":true}".getBytes(StandardCharsets.UTF_8));
    }

    /** The form's fields as a JSON object; a file part gives its file name and byte count. */
    private static String multipart(byte[] body, String type) throws Exception {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        JSONObject fields = new JSONObject();
        for (String part : text.split(boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String value = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            String name = head.replaceAll("(?s).*?; name=\"([^\"]*)\".*", "$1");
            if (head.contains("filename=\"")) {
                fields.put(name, head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
                fields.put(name + "Size", value.length());
            } else {
                fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return fields.toString();
    }

    private static JSONObject manifest() throws Exception {
        JSONArray directories = new JSONArray();
        JSONArray list = new JSONArray(Files.readString(ROOT.resolve("directories/directories.json")));
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            String key = item.getString("key");
            byte[] archive = gzip(key);
            item.put("size", archive.length);
            item.put("sha256", sha256(archive));
            item.put("count", Files.readAllLines(ROOT.resolve("directories/" + key + ".jsonl")).size());
            item.put("url", "/app/directories/" + key + ".jsonl.gz");
            directories.put(item);
        }
        return new JSONObject().put("subscribed", subscribed).put("pay_url", "/status").put("directories", directories);
    }

    private static void archive(HttpExchange exchange, String key) throws IOException {
        if (!subscribed) {
            send(exchange, 402, "application/json", "{\"error\":\"subscription\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] archive = gzip(key);
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only the start offset of a Range header is read: for bytes=10-20 the end is ignored and
        // everything from byte 10 to the end of the archive is sent, where HTTP would serve only
        // bytes 10 to 20. A header with no leading number, such as bytes=-500, makes parseInt
        // throw, and the request ends in a 500.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        if (from > 0) exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (archive.length - 1) + "/" + archive.length);
        if (range != null) received.add("GET /app/directories/" + key + ".jsonl.gz " + range);
        exchange.getResponseHeaders().set("Content-Type", "application/gzip");
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, archive.length - from);
        for (int offset = from; offset < archive.length; offset += 64) {
            exchange.getResponseBody().write(archive, offset, Math.min(64, archive.length - offset));
            exchange.getResponseBody().flush();
            if (archiveDelayMs > 0) try { Thread.sleep(archiveDelayMs); } catch (InterruptedException ignored) { }
        }
    }

    private static void auto(HttpExchange exchange, String path, Map<String, String> query, byte[] body) throws Exception {
        JSONObject answer;
        if (exchange.getRequestMethod().equals("POST")) {
            received.add(path + " " + new String(body, StandardCharsets.UTF_8));
            answer = path.endsWith("/new-client")
                    ? new JSONObject().put("success", true).put("client", new JSONObject().put("id", ids.incrementAndGet()))
                    : new JSONObject().put("success", true).put("id", ids.incrementAndGet());
        } else if (path.equals("/app/carplay-fields")) {
            List<String> wanted = List.of(query.getOrDefault("ids", "").split(","));
            JSONArray all = new JSONObject(Files.readString(ROOT.resolve("auto/field-info.json"))).getJSONArray("fields");
            JSONArray fields = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                if (wanted.contains(String.valueOf(all.getJSONObject(i).getInt("id")))) fields.put(all.getJSONObject(i));
            }
            answer = new JSONObject().put("success", true).put("fields", fields);
        } else {
            Path file = ROOT.resolve("auto").resolve(path.substring(5).replace("carplay-", "").replace('/', '-') + ".json");
            if (!Files.exists(file)) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            answer = new JSONObject(Files.readString(file));
        }
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A JPEG made for the request: a colour and a band placed by the name, so no font is needed. */
    private static byte[] image(String name) throws IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(name.hashCode() & 0xFFFFFF));
        graphics.fillRect(0, 0, 256, 256);
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, Math.floorMod(name.hashCode() >> 8, 240), 256, 16);
        graphics.dispose();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", output);
        return output.toByteArray();
    }

    /** A district archive: a zip holding <districtId>.mbtiles, 4 KB made for that district. */
    private static byte[] district(String id) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(output)) {
            zip.putNextEntry(new ZipEntry(id + ".mbtiles"));
            byte[] tiles = new byte[4096];
            // The 4 KB are random bytes seeded by the id's hash, so the same district always gives
            // the same zip, but its entry is not a real MBTiles database.
            new java.util.Random(id.hashCode()).nextBytes(tiles);
            zip.write(tiles);
        }
        return output.toByteArray();
    }

    private static void file(HttpExchange exchange, Path file, String type) throws IOException {
        if (Files.isRegularFile(file)) send(exchange, 200, type, Files.readAllBytes(file));
        else send(exchange, 404, "text/plain", new byte[0]);
    }

    private static byte[] gzip(String key) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(output)) {
            gzip.write(Files.readAllBytes(ROOT.resolve("directories/" + name(key) + ".jsonl")));
        }
        return output.toByteArray();
    }

    private static String sha256(byte[] bytes) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception error) {
            throw new IOException(error);
        }
    }

    /** The last path segment, so no request reads outside stubs/. */
    private static String name(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) result.put(pair.substring(0, split), URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        String path = exchange.getRequestURI().getPath();
        boolean stall = cut != null && path.startsWith(cut);
        if (body.length > 0) exchange.getResponseBody().write(body, 0, stall ? body.length / 2 : body.length);
        if (stall) exchange.getResponseBody().flush();
        // The app's read timeout gives up on the rest, which never comes while the switch is set.
        while (stall && path.startsWith(String.valueOf(cut))) try { Thread.sleep(50); } catch (InterruptedException e) { return; }
    }
}
