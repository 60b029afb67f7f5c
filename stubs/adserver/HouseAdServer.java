/*
 * A stand-in for the ad maker's house ad server and conversion server, for tests and the example.
 * It serves ads and media from the data files beside it (ads/<unit>.json, media/<name>),
 * counts tracking requests and records conversion posts. Clients reach it as an HTTP proxy
 * (http.proxyHost/http.proxyPort), so request URIs arrive in absolute form; only path and query are used.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HouseAdServer {
    private static final String NAME = "[A-Za-z0-9_-]+";
    private static final String FILE_NAME = "[A-Za-z0-9_.-]+";

    private final File dir;
    private final List<String> requests = new ArrayList<String>();
    private final List<Map<String, String>> conversions = new ArrayList<Map<String, String>>();
    private HttpServer server;
    private ExecutorService executor;

    public HouseAdServer(File dir) {
        this.dir = dir;
    }

    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    respond(exchange, 500, null, new byte[0]);
                } finally {
                    exchange.close();
                }
            }
        });
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    public synchronized int count(String pathPrefix) {
        int n = 0;
        for (String r : requests) {
            String path = r.substring(r.indexOf(' ') + 1);
            if (path.startsWith(pathPrefix)) n++;
        }
        return n;
    }

    public synchronized List<Map<String, String>> conversions() {
        List<Map<String, String>> copy = new ArrayList<Map<String, String>>();
        for (Map<String, String> c : conversions) copy.add(new LinkedHashMap<String, String>(c));
        return copy;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = readAll(exchange.getRequestBody());
        String line = method + " " + path + (query == null ? "" : "?" + query);
        synchronized (this) {
            requests.add(line);
        }
        System.out.println("[ad server] " + line);

        if (path.equals("/apidomain/ad") && method.equals("GET")) {
            String unit = parseForm(query).get("unit");
            File file = unit != null && unit.matches(NAME) ? new File(dir, "ads/" + unit + ".json") : null;
            byte[] json = file != null && file.isFile() ? Files.readAllBytes(file.toPath()) : "{}".getBytes("UTF-8");
            respond(exchange, 200, "application/json; charset=UTF-8", json);
        } else if (path.startsWith("/apidomain/media/") && method.equals("GET")) {
            String name = path.substring("/apidomain/media/".length());
            File file = new File(dir, "media/" + name);
            if (!name.matches(FILE_NAME) || !file.isFile()) {
                respond(exchange, 404, null, new byte[0]);
                return;
            }
            String type = name.endsWith(".mp4") ? "video/mp4"
                    : name.endsWith(".png") ? "image/png" : "application/octet-stream";
            respond(exchange, 200, type, Files.readAllBytes(file.toPath()));
        } else if (path.startsWith("/apidomain/track/")) {
            respond(exchange, 200, null, new byte[0]);
        } else if (path.equals("/apidomain/apiConversionCollect")
                && (method.equals("POST") || method.equals("GET"))) {
            Map<String, String> fields = parseForm(method.equals("POST") ? new String(body, "UTF-8") : query);
            synchronized (this) {
                conversions.add(fields);
            }
            System.out.println("[ad server]   conversion " + fields);
            respond(exchange, 200, null, new byte[0]);
        } else {
            respond(exchange, 404, null, new byte[0]);
        }
    }

    /** Decodes application/x-www-form-urlencoded text into fields, in order; malformed parts are skipped. */
    static Map<String, String> parseForm(String text) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        if (text == null || text.isEmpty()) return fields;
        for (String part : text.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), "UTF-8");
                fields.put(key, value);
            } catch (IllegalArgumentException e) {
                // malformed %-escape: skip this field
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return fields;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/adserver");
        int bound = new HouseAdServer(dir).start(port);
        System.out.println("[ad server] listening on http://127.0.0.1:" + bound + "/ serving " + dir.getAbsolutePath());
    }
}
