// Stand-in for the app's API server (the hosts UrlManager names): an HTTPS server on 127.0.0.1:443 run in-process.
package com.lansavex.phone.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One server answers every host of UrlManager (the build maps their names to 127.0.0.1 and makes
 * a certificate for them, see scripts/backend-keys.sh). Requests go to the handler registered for
 * the URL path UrlManager builds (e.g. "/App/login.html"), whatever the host; the handler gets the
 * form and query params and answers from the state in {@link Store}, mostly through
 * {@link #ok(Object)} and {@link #fail(int, String)}, the {code, msg, data} envelope the app reads.
 * Each group of endpoints is a class with a static register(), called below.
 */
public final class Backend {

    /** Answers one request; may throw {@link Fail} to answer {code, msg}. */
    public interface Handler {
        JSONObject handle(Req req);
    }

    /** Serves a file (an image, the APK) whose name follows the registered path prefix. */
    public interface FileHandler {
        /** The file's bytes, or null when there is no such file. */
        byte[] bytes(String name);
    }

    /** A refusal with the code and message the app shows. */
    public static class Fail extends RuntimeException {
        public final int code;

        public Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** One request: its path and its params (query string and form body together). */
    public static final class Req {
        public final String path;
        public final Map<String, String> params;

        Req(String path, Map<String, String> params) {
            this.path = path;
            this.params = params;
        }

        /** The param, or "" when it was not sent. */
        public String str(String name) {
            String value = params.get(name);
            return value == null ? "" : value.trim();
        }

        public int num(String name, int missing) {
            try {
                return Integer.parseInt(str(name));
            } catch (NumberFormatException e) {
                return missing;
            }
        }

        /** The signed-in user the UCODE session key names; code -1 when there is none. */
        public JSONObject user() {
            JSONObject user = userOrNull();
            if (user == null) {
                throw new Fail(-1, "请先登录");
            }
            return user;
        }

        /** The signed-in user, or null (for endpoints that answer everyone). */
        public JSONObject userOrNull() {
            return str("UCODE").isEmpty() ? null : Store.find("users", "skey", str("UCODE"));
        }
    }

    public static final String PASSWORD = "changeit";
    private static final String SERVER_KEY = "lansavex.backend.server";
    private static final Map<String, Handler> HANDLERS = new HashMap<>();
    private static final Map<String, FileHandler> FILES = new HashMap<>();
    private static final Map<String, String> FILE_TYPES = new HashMap<>();
    private static HttpServer server;

    static {
        AccountApi.register();
        CabinetApi.register();
        DoorApi.register();
        OrderApi.register();
        PayApi.register();
        CampaignApi.register();
        PresellApi.register();
        DrugApi.register();
        ShopApi.register();
        Files.register();
    }

    private Backend() {
    }

    public static void on(String path, Handler handler) {
        HANDLERS.put(path, handler);
    }

    /** Files under a path prefix such as "/img/", answered with that content type. */
    public static void files(String prefix, String contentType, FileHandler handler) {
        FILES.put(prefix, handler);
        FILE_TYPES.put(prefix, contentType);
    }

    public static JSONObject ok(Object data) {
        JSONObject reply = new JSONObject(true);
        reply.put("code", 0);
        reply.put("msg", "ok");
        reply.put("data", data);
        return reply;
    }

    public static JSONObject fail(int code, String msg) {
        JSONObject reply = new JSONObject(true);
        reply.put("code", code);
        reply.put("msg", msg);
        return reply;
    }

    /**
     * Starts the server once, with the state from the seed. A server that an earlier copy of this
     * class (another Robolectric class loader) started is stopped and replaced, so the state that
     * answers is always the one the caller resets and reads.
     */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            Object old = System.getProperties().get(SERVER_KEY);
            if (old instanceof HttpServer) {
                ((HttpServer) old).stop(0);
            }
            String dir = System.getProperty("backend.dir", "target/backend");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(dir + "/server.p12")) {
                keys.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            // The address the build's hosts file maps the app's host names to (BACKEND_IP, 127.0.0.1 by default).
            String ip = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(dir, "hosts"))).split("\\s+")[0];
            final HttpsServer https = bind(ip);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", Backend::serve);
            // Started from a daemon thread, so its threads are daemons and never hold the JVM.
            Thread starter = new Thread(https::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            Store.reset();
            server = https;
            System.getProperties().put(SERVER_KEY, https);
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in did not start", e);
        }
    }

    /** Binds ip:443, waiting (up to 10 minutes) while another process's run holds it. */
    private static HttpsServer bind(String ip) throws Exception {
        for (long end = System.currentTimeMillis() + 600_000; ; Thread.sleep(1000)) {
            try {
                return HttpsServer.create(new InetSocketAddress(ip, 443), 0);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    /** Puts the state back to the seed (between tests). */
    public static void reset() {
        Store.reset();
    }

    private static void serve(HttpExchange exchange) {
        int status = 200;
        JSONObject reply;
        try {
            String path = exchange.getRequestURI().getPath();
            String prefix = path.substring(0, path.indexOf('/', 1) + 1);
            byte[] file = FILES.containsKey(prefix) ? FILES.get(prefix).bytes(path.substring(prefix.length())) : null;
            // A test's setting "raw <path>": that text is the body, status 200 (an empty reply, a proxy's page).
            String raw = file == null ? Store.setting("raw " + path) : null;
            if (file != null || raw != null) {
                exchange.getResponseHeaders().set("Content-Type", raw == null ? FILE_TYPES.get(prefix) : "text/html");
                if (prefix.equals("/apk/")) {
                    exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + path.substring(prefix.length()) + "\"");
                }
                file = raw == null ? file : raw.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, file.length == 0 ? -1 : file.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(file);
                }
                exchange.close();
                return;
            }
            Map<String, String> params = new LinkedHashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), params);
            parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
            Handler handler = HANDLERS.get(path);
            if (handler == null) {
                status = 404;
                reply = fail(404, "no endpoint " + path);
            } else {
                synchronized (Store.class) {
                    try {
                        reply = handler.handle(new Req(path, params));
                    } catch (Fail f) {
                        reply = fail(f.code, f.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            reply = fail(500, String.valueOf(e));
        }
        try {
            // A state object can appear twice in a reply (e.g. a goods label): written out each time, never as "$ref".
            byte[] body = JSON.toJSONString(reply, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }

    private static void parse(String form, Map<String, String> into) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
