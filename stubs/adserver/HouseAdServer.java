/*
 * A stand-in for the ad maker's house ad server and conversion server, for tests and the example.
 * It serves ads and media from the data files beside it (ads/<unit>.json, media/<name>),
 * counts tracking requests and records conversion posts. Clients reach it as an HTTP proxy
 * (http.proxyHost/http.proxyPort), so request URIs arrive in absolute form; only path and query are used.
 * startTls adds the same service over HTTPS, reached through https.proxyHost/https.proxyPort: CONNECT
 * requests are tunnelled to a TLS listener that presents the key of a test key store. Conversions are
 * taken over HTTPS only.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class HouseAdServer {
    private static final String NAME = "[A-Za-z0-9_-]+";
    private static final String FILE_NAME = "[A-Za-z0-9_.-]+";

    private final File dir;
    private final List<String> requests = new ArrayList<String>();
    private final List<Map<String, String>> conversions = new ArrayList<Map<String, String>>();
    private HttpServer server;
    private HttpsServer tlsServer;
    private ServerSocket tunnel;
    private ExecutorService executor;

    public HouseAdServer(File dir) {
        this.dir = dir;
    }

    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", handler);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    private final HttpHandler handler = new HttpHandler() {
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
    };

    /**
     * Loads a PKCS12 key store with the password "changeit", for the server's key and a client's
     * trust, all from the JDK's own providers.
     */
    public static SSLContext tlsContext(File keyStore) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12", "SUN");
        InputStream in = Files.newInputStream(keyStore.toPath());
        try {
            store.load(in, "changeit".toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(store, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    /** Starts the HTTPS side after start; returns the port that takes CONNECT requests. */
    public synchronized int startTls(SSLContext context) throws IOException {
        tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(context));
        tlsServer.createContext("/", handler);
        tlsServer.setExecutor(executor);
        tlsServer.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        final ServerSocket listening = tunnel;
        executor.execute(new Runnable() {
            public void run() {
                while (!listening.isClosed()) {
                    try {
                        final Socket client = listening.accept();
                        executor.execute(new Runnable() {
                            public void run() {
                                connect(client);
                            }
                        });
                    } catch (IOException e) {
                        // closed by stop
                    }
                }
            }
        });
        return tunnel.getLocalPort();
    }

    // Reads the CONNECT request's head, answers it, then pipes both ways to the TLS listener.
    private void connect(final Socket client) {
        try {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            for (int c; !head.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0; ) head.append((char) c);
            if (!head.toString().startsWith("CONNECT ")) {
                client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\n\r\n".getBytes("US-ASCII"));
                client.close();
                return;
            }
            final Socket target = new Socket("127.0.0.1", tlsServer.getAddress().getPort());
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
            executor.execute(new Runnable() {
                public void run() {
                    pipe(target, client);
                }
            });
            pipe(client, target);
        } catch (IOException e) {
            close(client);
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } catch (IOException e) {
            // the other side closed
        } finally {
            close(from);
            close(to);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public synchronized void stop() {
        if (tlsServer != null) {
            tlsServer.stop(0);
            try {
                tunnel.close();
            } catch (IOException e) {
                // already closed
            }
            tlsServer = null;
        }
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
        } else if (path.equals("/apidomain/apiConversionCollect") && exchange instanceof HttpsExchange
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

    // Arguments: port, data folder, and optionally a key store for the HTTPS side.
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/adserver");
        HouseAdServer server = new HouseAdServer(dir);
        int bound = server.start(port);
        System.out.println("[ad server] listening on http://127.0.0.1:" + bound + "/ serving " + dir.getAbsolutePath());
        if (args.length > 2) {
            System.out.println("[ad server] HTTPS proxy port " + server.startTls(tlsContext(new File(args[2]))));
        }
    }
}
