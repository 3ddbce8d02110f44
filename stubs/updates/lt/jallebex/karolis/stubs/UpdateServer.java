/*
 * Stand-in for the firmware update server that FirmwareServer (preference "autofetch_server") and
 * DFUService (preference "dfu_server") reach; the hosts named in the code can't be had here.
 * Written from its callers, DownloadTask and DFUServer. An HTTP server on 127.0.0.1 that answers
 * from the folder it is given:
 *   GET /                  "ok"
 *   GET /dfu               JSON array of the hardware revisions: the folders in <folder>/dfu
 *   GET /dfu?hw=H          JSON array of the versions of H, oldest first: the files <folder>/dfu/H/V.zip
 *   GET /dfu?hw=H&fw=V     the file <folder>/dfu/H/V.zip
 *   GET /<dir>             an index page of <folder>/<dir>: a parent link, then one href a line per file
 *   GET /<dir>/<file>      the file
 */
package lt.jallebex.karolis.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateServer {

    private final File root;
    private final HttpServer server;

    /** Starts serving folder on a free port of 127.0.0.1. */
    public UpdateServer(File folder) throws IOException {
        root = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base address, e.g. "http://127.0.0.1:40123". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/")) {
                send(exchange, "ok".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/dfu")) {
                dfu(exchange, query(exchange.getRequestURI().getRawQuery()));
            } else {
                file(exchange, new File(root, path).getCanonicalFile());
            }
        } finally {
            exchange.close();
        }
    }

    private void dfu(HttpExchange exchange, Map<String, String> query) throws IOException {
        File dfu = new File(root, "dfu");
        String hw = query.get("hw");
        String fw = query.get("fw");
        if (hw == null) {
            sendJson(exchange, names(dfu, ""));
        } else if (!inside(new File(dfu, hw)) || !new File(dfu, hw).isDirectory()) {
            exchange.sendResponseHeaders(404, -1);
        } else if (fw == null) {
            List<String> versions = names(new File(dfu, hw), ".zip");
            versions.sort((a, b) -> a.matches("\\d+") && b.matches("\\d+")
                    ? new BigInteger(a).compareTo(new BigInteger(b)) : a.compareTo(b));
            sendJson(exchange, versions);
        } else {
            file(exchange, new File(new File(dfu, hw), fw + ".zip").getCanonicalFile());
        }
    }

    private void file(HttpExchange exchange, File file) throws IOException {
        if (!inside(file) || !file.exists()) {
            exchange.sendResponseHeaders(404, -1);
        } else if (file.isDirectory()) {
            StringBuilder page = new StringBuilder("<html><body>\n<a href=\"../\">../</a>\n");
            for (String name : names(file, "")) {
                page.append("<a href=\"").append(name).append("\">").append(name).append("</a>\n");
            }
            send(exchange, page.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, Files.readAllBytes(file.toPath()));
        }
    }

    private boolean inside(File file) throws IOException {
        return file.getCanonicalPath().startsWith(root.getPath() + File.separator);
    }

    /** Sorted names of the entries of dir that end with suffix, the suffix cut off. */
    private static List<String> names(File dir, String suffix) {
        List<String> names = new ArrayList<>();
        String[] entries = dir.list();
        if (entries != null) {
            for (String entry : entries) {
                if (entry.endsWith(suffix)) names.add(entry.substring(0, entry.length() - suffix.length()));
            }
        }
        names.sort(null);
        return names;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void sendJson(HttpExchange exchange, List<String> values) throws IOException {
        StringBuilder json = new StringBuilder("[");
        for (String value : values) {
            if (json.length() > 1) json.append(',');
            json.append('"').append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, json.append(']').toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
