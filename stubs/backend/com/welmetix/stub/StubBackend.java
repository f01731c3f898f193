/*
 * Serves HTTPS requests on a fixed port and sends each to one handler by path prefix. Paths under
 * /stub/ go to the admin calls, /images/ to generated pictures, the two page paths to StubStore's
 * HTML, and everything else to StubStore.api. A missing answer becomes a 404, and any exception
 * becomes a 500 whose body is the exception text. start() binds before it configures TLS. If the
 * bind fails, server stays null, so a later start() tries again. Worker threads are daemons, so
 * they never keep the JVM alive. The static records, reset and set calls go out over HTTPS to
 * BASE, and they throw IllegalStateException on any status other than 200 or on an I/O failure.
 */
package com.welmetix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A stand-in for the library's back end, for the tests and the example: the real server can't be
 * had, so this small working replacement answers the https GETs the library makes.
 *
 * It serves TLS on 127.0.0.1:443 with the keystore named by the system property "stub.keystore"
 * (password "changeit", alias stub). All the code's host names map to 127.0.0.1, so requests are
 * told apart by path and query; the host from the Host header is kept in each record. What the
 * endpoints store and answer lives in {@link StubStore}; this class does the transport, the admin
 * hooks under /stub/, the generated images under /images/ and the two web pages.
 *
 * Admin hooks: /stub/records?kind=K (JSON array of recorded requests), /stub/reset (clear records
 * and stored state; add seed=1 to reload the seed file too), POST /stub/set?section=S (replace a
 * section of the seed with the JSON body). {@link #records}, {@link #reset} and {@link #set} call
 * them over https, so a test in any class loader sees the one server's state.
 */
public class StubBackend implements HttpHandler {

    public static final String BASE = "https://push.welmetix.com";

    private static HttpsServer server;
    private final StubStore store;

    private StubBackend(StubStore store) {
        this.store = store;
    }

    /**
     * Starts the server once. When port 443 is already bound (an instance from another class
     * loader in this JVM), it leaves that one serving and returns.
     */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            if (System.getProperty("java.awt.headless") == null) {
                System.setProperty("java.awt.headless", "true");
            }
            StubStore store = new StubStore(System.getProperty("stub.data", "stubs/backend/data/brand.json"));
            HttpsServer https = HttpsServer.create();
            try {
                https.bind(new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), 443), 0);
            } catch (BindException alreadyRunning) {
                return;
            }
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext(System.getProperty("stub.keystore"))));
            https.createContext("/", new StubBackend(store));
            https.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "stub-backend");
                    t.setDaemon(true);
                    return t;
                }
            }));
            https.start();
            server = https;
        } catch (Exception e) {
            throw new IllegalStateException("stub back end did not start", e);
        }
    }

    private static SSLContext sslContext(String keystore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = new FileInputStream(keystore);
        try {
            ks.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---- admin client, usable from any class loader ----

    public static JSONArray records(String kind) {
        try {
            return new JSONArray(call("GET", "/stub/records?kind=" + encode(kind), null));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void reset() {
        call("GET", "/stub/reset?seed=1", null);
    }

    public static void set(String section, String json) {
        call("POST", "/stub/set?section=" + encode(section), json);
    }

    private static String call(String method, String pathAndQuery, String body) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(BASE + pathAndQuery).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(10000);
            if (body != null) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            if (conn.getResponseCode() != 200) {
                throw new IllegalStateException(method + " " + pathAndQuery + " answered " + conn.getResponseCode());
            }
            return new String(readAll(conn.getInputStream()), "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException("stub back end unreachable: " + e, e);
        }
    }

    // ---- server side ----

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            if (path.startsWith("/stub/")) {
                admin(ex, path, q);
            } else if (path.startsWith("/images/")) {
                image(ex, path.substring("/images/".length()));
            } else if (path.equals("/api/chatbot/template") || path.equals("/user/survey/modal")) {
                store.record("pages", host, path, q);
                String page = path.startsWith("/api") ? store.chatPage(q) : store.surveyPage(q);
                send(ex, page == null ? 404 : 200, "text/html; charset=utf-8",
                        (page == null ? "<html><body>Not found</body></html>" : page).getBytes("UTF-8"));
            } else {
                JSONObject answer = store.api(host, path, q);
                if (answer == null) {
                    send(ex, 404, "application/json", "{\"error\":\"no such endpoint\"}".getBytes("UTF-8"));
                } else {
                    send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes("UTF-8"));
                }
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    private void admin(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        String out;
        if (path.equals("/stub/records")) {
            out = store.records(q.get("kind")).toString();
        } else if (path.equals("/stub/reset")) {
            store.reset("1".equals(q.get("seed")));
            out = "{\"reset\":true}";
        } else if (path.equals("/stub/set") && q.get("section") != null) {
            String body = new String(readAll(ex.getRequestBody()), "UTF-8");
            store.setSection(q.get("section"), new JSONTokener(body).nextValue());
            out = "{\"set\":\"" + q.get("section") + "\"}";
        } else {
            send(ex, 404, "application/json", "{\"error\":\"no such admin call\"}".getBytes("UTF-8"));
            return;
        }
        send(ex, 200, "application/json; charset=utf-8", out.getBytes("UTF-8"));
    }

    /**
     * A small solid-colour picture whose colour follows from its name; the extension picks the
     * format (png, gif, jpg/jpeg). ?w= and ?h= set the size.
     */
    private void image(HttpExchange ex, String name) throws IOException {
        Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "png" : name.substring(dot + 1).toLowerCase();
        String format = ext.equals("jpg") || ext.equals("jpeg") ? "jpeg" : ext.equals("gif") ? "gif" : "png";
        int w = q.containsKey("w") ? Integer.parseInt(q.get("w")) : 160;
        int h = q.containsKey("h") ? Integer.parseInt(q.get("h")) : 90;
        int rgb = (name.hashCode() & 0xFFFFFF) | 0x404040;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, format, bytes);
        send(ex, 200, "image/" + format, bytes.toByteArray());
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return q;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
