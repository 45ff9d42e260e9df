/*
 * Stand-in for the antivirus update server (default https://free.brarilia-update.com/update/):
 * serves a payload folder over HTTP on 127.0.0.1. At start, for every module sub-folder M it
 * writes the module's index M.idx (at the top) and info M/M.info, with their md5 values and the
 * info's integrity line, so payload files may be edited without regenerating anything by hand.
 * Layout (as com.brarilia.mavapi.update.Downloader reads it): <url>M.idx names PRODUCTINFO=M.info
 * and UPDATEROOT=M/; each file's NAME is M/<file>, relative to <url>.
 */
package stubs.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okio.ByteString;

public final class UpdateServer {
    private final HttpServer server;

    private UpdateServer(HttpServer server) {
        this.server = server;
    }

    /** Generates every module's index and info in payloadFolder, then serves it; port 0 = any. */
    public static UpdateServer start(File payloadFolder, int port) throws IOException {
        Path root = payloadFolder.toPath().toAbsolutePath().normalize();
        File[] modules = root.toFile().listFiles(File::isDirectory);
        for (File module : modules == null ? new File[0] : modules) {
            publish(root, module);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> serve(root, exchange));
        server.start();
        return new UpdateServer(server);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static void serve(Path root, HttpExchange exchange) throws IOException {
        try (HttpExchange ex = exchange) {
            Path file = root.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static void publish(Path root, File module) throws IOException {
        String name = module.getName();
        String infoName = name + ".info";
        File[] files = module.listFiles(f -> f.isFile() && !f.getName().equals(infoName));
        Arrays.sort(files);

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<UPDATE>\n");
        xml.append("  <MODULE NAME=\"").append(name).append("\">\n");
        long newest = 0;
        String moduleDate = null;
        for (File file : files) {
            byte[] data = Files.readAllBytes(file.toPath());
            newest = Math.max(newest, file.lastModified());
            xml.append("    <FILE>\n");
            xml.append("      <NAME value=\"").append(name).append('/').append(file.getName()).append("\"/>\n");
            xml.append("      <FILESIZE value=\"").append(data.length).append("\"/>\n");
            xml.append("      <FILEMD5 value=\"").append(md5(data)).append("\"/>\n");
            if (file.getName().endsWith(".vdf")) {
                // First line "VDF <version> <date>"; an optional "# ReqMinEngine <version>" line.
                List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
                String[] head = lines.isEmpty() ? new String[0] : lines.get(0).trim().split("\\s+");
                if (head.length >= 3 && head[0].equals("VDF")) {
                    xml.append("      <VdfVersion>").append(head[1]).append("</VdfVersion>\n");
                    xml.append("      <VdfDate>").append(head[2]).append("</VdfDate>\n");
                    if (moduleDate == null || head[2].compareTo(moduleDate) > 0) {
                        moduleDate = head[2];
                    }
                }
                for (String line : lines) {
                    String[] words = line.trim().split("\\s+");
                    if (words.length == 3 && words[0].equals("#") && words[1].equals("ReqMinEngine")) {
                        xml.append("      <ReqMinEngine>").append(words[2]).append("</ReqMinEngine>\n");
                    }
                }
            }
            xml.append("    </FILE>\n");
        }
        if (moduleDate != null) {
            xml.append("    <VdfDate value=\"").append(moduleDate).append("\"/>\n");
        }
        xml.append("  </MODULE>\n</UPDATE>\n");
        // Integrity line: md5 of every byte before it.
        String info = xml + md5(xml.toString().getBytes(StandardCharsets.UTF_8));
        byte[] infoBytes = info.getBytes(StandardCharsets.UTF_8);
        Files.write(new File(module, infoName).toPath(), infoBytes);

        String index = "CRDATE=" + new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(new Date(newest)) + "\n"
                + "PRODUCTINFO=" + infoName + "\n"
                + "PRODUCTINFOHASH=" + md5(infoBytes) + "\n"
                + "UPDATEROOT=" + name + "/\n";
        index += "<" + md5(index.getBytes(StandardCharsets.UTF_8)) + ">\n";
        Files.write(root.resolve(name + ".idx"), index.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(byte[] data) {
        return ByteString.of(data).md5().hex();
    }

    /** Runs the stand-in alone. Arguments: payload folder (default its files/), port (default 0). */
    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "stubs/update-server/files");
        UpdateServer server = start(folder, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Update server stand-in serving " + folder.getAbsolutePath() + " at " + server.url());
    }
}
