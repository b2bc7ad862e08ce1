/*
 * Replacement for Google Drive's v3 REST API (a server that can't be had here): the part the app uses, on
 * 127.0.0.1 only. List by name (newest first, pageSize), download (alt=media), create (multipart upload with
 * the name) and update the content (PATCH, or POST with "X-HTTP-Method-Override: PATCH"). Any non-blank
 * bearer token is accepted. Files live in FOLDER as <id>.bin (content) and <id>.json (id, name, modifiedTime),
 * so a backup made by one run is there for the next. See README, "Stand-ins".
 *   java stubs/drive/DriveServer.java PORT FOLDER      (tests: DriveServer.start(0, folder), port 0 = any free)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DriveServer {
    private static final Pattern NAME_Q = Pattern.compile("name\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'");
    private final HttpServer server;
    private final Path folder;

    private DriveServer(HttpServer server, Path folder) { this.server = server; this.folder = folder; }

    public static DriveServer start(int port, File folder) throws IOException {
        Files.createDirectories(folder.toPath());
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        DriveServer drive = new DriveServer(http, folder.toPath());
        http.createContext("/", drive::handle);
        http.start();
        return drive;
    }

    public int port() { return server.getAddress().getPort(); }
    public String url() { return "http://127.0.0.1:" + port(); }
    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        DriveServer drive = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Drive replacement on " + drive.url() + ", files in " + new File(args[1]).getAbsolutePath());
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
            if ("PATCH".equalsIgnoreCase(x.getRequestHeaders().getFirst("X-HTTP-Method-Override"))) method = "PATCH";
            Map<String, String> query = query(x.getRequestURI().getRawQuery());
            String auth = x.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
                error(x, 401, "Request is missing required authentication credential. Expected OAuth 2 access token.");
            } else if (method.equals("GET") && path.equals("/drive/v3/files")) {
                list(x, query);
            } else if (method.equals("POST") && path.equals("/upload/drive/v3/files")) {
                create(x);
            } else if (path.startsWith("/drive/v3/files/") || path.startsWith("/upload/drive/v3/files/")) {
                String id = path.substring(path.lastIndexOf('/') + 1);
                // uploadType is not read here: a PATCH on either path stores its whole body as the
                // content and keeps the name. Drive splits a multipart update into metadata and
                // content and can rename the file. DELETE gets 405 here, whereas Drive deletes the
                // file.
                if (!id.matches("[0-9a-f]+") || !Files.exists(folder.resolve(id + ".json"))) error(x, 404, "File not found: " + id + ".");
                else if (method.equals("GET") && "media".equals(query.get("alt"))) send(x, 200, "application/octet-stream", Files.readAllBytes(folder.resolve(id + ".bin")));
                else if (method.equals("GET")) send(x, 200, "application/json", Files.readAllBytes(folder.resolve(id + ".json")));
                else if (method.equals("PATCH")) json(x, 200, save(id, meta(id).get("name"), x.getRequestBody().readAllBytes()));
                else error(x, 405, "Method not allowed: " + method);
            } else {
                error(x, 404, "Not found: " + method + " " + path);
            }
        } catch (Exception e) {
            error(x, 500, String.valueOf(e));
        }
    }

    /**
     * Only a name = '...' term of q is used, and other terms are ignored. The order is newest
     * first whatever orderBy says, and no nextPageToken is ever given. Drive applies the whole
     * query, follows orderBy and pages the remaining files with nextPageToken.
     */
    private void list(HttpExchange x, Map<String, String> query) throws IOException {
        Matcher m = NAME_Q.matcher(query.getOrDefault("q", ""));
        String name = m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
        List<Map<String, String>> files = new ArrayList<>();
        try (var paths = Files.list(folder)) {
            for (Path p : (Iterable<Path>) paths.filter(p -> p.toString().endsWith(".json"))::iterator) {
                Map<String, String> meta = meta(p.getFileName().toString().replace(".json", ""));
                if (name == null || name.equals(meta.get("name"))) files.add(meta);
            }
        }
        files.sort(Comparator.comparing((Map<String, String> f) -> Instant.parse(f.get("modifiedTime"))).reversed());
        int size = Integer.parseInt(query.getOrDefault("pageSize", "100"));
        StringBuilder out = new StringBuilder("{\"files\":[");
        for (int i = 0; i < Math.min(size, files.size()); i++) out.append(i > 0 ? "," : "").append(file(files.get(i)));
        json(x, 200, out.append("]}").toString());
    }

    private void create(HttpExchange x) throws IOException {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(x.getRequestHeaders().getFirst("Content-Type")));
        if (!b.find()) { error(x, 400, "Expected a multipart/related upload"); return; }
        // ISO-8859-1 maps every byte to one char, so the content part comes back byte for byte
        String[] parts = new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + b.group(1)));
        if (parts.length < 3) { error(x, 400, "Expected a metadata part and a content part"); return; }
        Matcher name = Pattern.compile("\"name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body(parts[1]));
        String id = UUID.randomUUID().toString().replace("-", "");
        json(x, 200, save(id, name.find() ? name.group(1).replaceAll("\\\\(.)", "$1") : "Untitled", body(parts[2]).getBytes(StandardCharsets.ISO_8859_1)));
    }

    private static String body(String part) { return part.substring(part.indexOf("\r\n\r\n") + 4, part.length() - 2); }

    /**
     * Responses hold id and name (metadata and lists also hold modifiedTime) whatever fields asks
     * for, whereas Drive returns the fields requested.
     */
    private String save(String id, String name, byte[] content) throws IOException {
        Files.write(folder.resolve(id + ".bin"), content);
        Map<String, String> meta = Map.of("id", id, "name", name, "modifiedTime", Instant.now().toString());
        Files.writeString(folder.resolve(id + ".json"), file(meta));
        return "{\"id\":" + quote(id) + ",\"name\":" + quote(name) + "}";
    }

    private Map<String, String> meta(String id) throws IOException {
        Map<String, String> meta = new HashMap<>();
        Matcher m = Pattern.compile("\"(\\w+)\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(Files.readString(folder.resolve(id + ".json")));
        while (m.find()) meta.put(m.group(1), m.group(2).replaceAll("\\\\(.)", "$1"));
        return meta;
    }

    private static String file(Map<String, String> f) {
        return "{\"id\":" + quote(f.get("id")) + ",\"name\":" + quote(f.get("name")) + ",\"modifiedTime\":" + quote(f.get("modifiedTime")) + "}";
    }

    private static String quote(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void error(HttpExchange x, int code, String message) throws IOException {
        json(x, code, "{\"error\":{\"code\":" + code + ",\"message\":" + quote(message) + "}}");
    }

    private static void json(HttpExchange x, int code, String body) throws IOException {
        send(x, code, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }
}
