// STAND-IN for the APC cloud query service (https://query-api.eu1.apc.example), which cannot be
// had here. A small HTTP server on 127.0.0.1 answering POST /files/v1/query from a verdict list
// file; see stubs/apc-server/README.md.
package stubs.apc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Answers {"sha256": {hash: item, ...}} with {"sha256": {hash: {"det_name", "cat", "ttl"}}} for
 * each asked hash found in the verdict list, 401 for a wrong X-BRARILIA-APIKEY and 400 for a body
 * that is not such a query. The verdict file ("hash cat ttl [det_name]" a line, '#' comments) is
 * read on every query, so edits take effect at once.
 */
public final class ApcServer {
    private static final Pattern SHA256_HEX = Pattern.compile("[0-9a-fA-F]{64}");

    private final HttpServer server;
    private final String apiKey;
    private final File verdicts;
    private final List<List<String>> queries = new ArrayList<>();

    private ApcServer(HttpServer server, String apiKey, File verdicts) {
        this.server = server;
        this.apiKey = apiKey;
        this.verdicts = verdicts;
    }

    /**
     * Starts the server on 127.0.0.1; port 0 picks a free one.
     */
    public static ApcServer start(String apiKey, File verdicts, int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ApcServer apc = new ApcServer(http, apiKey, verdicts);
        http.createContext("/files/v1/query", apc::handle);
        http.start();
        return apc;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The hashes each accepted query asked for, oldest query first.
     */
    public synchronized List<List<String>> queries() {
        return new ArrayList<>(queries);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, null);
                return;
            }
            if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X-BRARILIA-APIKEY"))) {
                reply(exchange, 401, null);
                return;
            }
            JsonObject asked;
            try {
                JsonElement body = new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
                asked = body.getAsJsonObject().getAsJsonObject("sha256");
            } catch (RuntimeException e) {
                asked = null;
            }
            if (asked == null || !asked.keySet().stream().allMatch(h -> SHA256_HEX.matcher(h).matches())) {
                reply(exchange, 400, null);
                return;
            }
            synchronized (this) {
                queries.add(new ArrayList<>(asked.keySet()));
            }

            Map<String, JsonObject> known = loadVerdicts();
            JsonObject found = new JsonObject();
            for (String hash : asked.keySet()) {
                JsonObject verdict = known.get(hash.toLowerCase());
                if (verdict != null) {
                    found.add(hash, verdict);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("sha256", found);
            reply(exchange, 200, answer.toString());
        } finally {
            exchange.close();
        }
    }

    private Map<String, JsonObject> loadVerdicts() throws IOException {
        Map<String, JsonObject> known = new HashMap<>();
        for (String line : Files.readAllLines(verdicts.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 4);
            JsonObject verdict = new JsonObject();
            verdict.addProperty("det_name", parts.length > 3 ? parts[3] : null);
            verdict.addProperty("cat", Integer.parseInt(parts[1]));
            verdict.addProperty("ttl", Long.parseLong(parts[2]));
            known.put(parts[0].toLowerCase(), verdict);
        }
        return known;
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Standalone: ApcServer [api-key [verdict-file [port]]]; defaults test-key,
     * stubs/apc-server/verdicts.txt, 8089.
     */
    public static void main(String[] args) throws IOException {
        String key = args.length > 0 ? args[0] : "test-key";
        File file = new File(args.length > 1 ? args[1] : "stubs/apc-server/verdicts.txt");
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8089;
        ApcServer apc = start(key, file, port);
        System.out.println("APC stand-in listening on " + apc.url() + " (key " + key + ", verdicts " + file + ")");
    }
}
