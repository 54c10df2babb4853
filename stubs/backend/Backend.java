// Stand-in for the app's backend and static file hosts: one small in-memory server, seeded from
// stubs/backend/data and stubs/backend/static. The API (with its OAuth2 token endpoint) listens on
// 127.0.0.1:9190 and, over TLS with the self-signed certificate in backend.p12, on 127.0.0.1:443; the
// static hosts (conf JSON, banners, images, uploaded files) on 127.0.0.1:80.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {

    static final String DIR = "stubs/backend";
    static final int API_PORT = 9190;
    static final int API_SSL_PORT = 443;
    static final int STATIC_PORT = 80;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Names the thread that marks a running server; its context class loader is the one that started it. */
    private static final String ANCHOR = "backend-stand-in";

    private static final Map<String, Token> sTokens = new HashMap<>();
    private static final Map<String, Token> sRefreshTokens = new HashMap<>();

    public static synchronized void start() {
        if (anchor() != null) {
            return;
        }
        Api.load();
        HttpServer api;
        HttpsServer apiSsl;
        HttpServer statics;
        try {
            // listens where the hosts file (-Djdk.net.hosts.file) points the app's host names
            api = server(InetAddress.getByName("backend.service-node.example"), API_PORT, Backend::api);
            apiSsl = sslServer(InetAddress.getByName("backend.service-node.example"), API_SSL_PORT, Backend::api);
            statics = server(InetAddress.getByName("static.content-store.example"), STATIC_PORT, Backend::statics);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Started from a daemon thread, so that the servers' dispatcher threads are daemons too.
        Thread anchor = new Thread(() -> {
            api.start();
            apiSsl.start();
            statics.start();
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException ignored) {
            }
        }, ANCHOR);
        anchor.setDaemon(true);
        anchor.setContextClassLoader(Backend.class.getClassLoader());
        anchor.start();
    }

    /** Reloads the seed data, in the running server even when another class loader (a second Robolectric sandbox) started it. */
    public static synchronized void reset() {
        Thread anchor = anchor();
        ClassLoader loader = anchor == null ? null : anchor.getContextClassLoader();
        if (loader != null && loader != Backend.class.getClassLoader()) {
            try {
                Class.forName(Backend.class.getName(), true, loader).getMethod("reset").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        } else {
            Api.load();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("backend stand-in: API on ports " + API_PORT + " and " + API_SSL_PORT + " (TLS), static hosts on port " + STATIC_PORT);
        new CountDownLatch(1).await();
    }

    private static Thread anchor() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (ANCHOR.equals(t.getName())) {
                return t;
            }
        }
        return null;
    }

    private static HttpServer server(InetAddress address, int port, HttpHandler handler) throws IOException {
        return serve(HttpServer.create(new InetSocketAddress(address, port), 50), port, handler);
    }

    private static <T extends HttpServer> T serve(T server, int port, HttpHandler handler) {
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-" + port);
            t.setDaemon(true);
            return t;
        }));
        return server;
    }

    /** The key and certificate are in backend.p12, which the app's JVM also takes as its trust store. */
    private static HttpsServer sslServer(InetAddress address, int port, HttpHandler handler) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address, port), 50);
        try (InputStream in = new FileInputStream(DIR + "/backend.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, "stand-in".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "stand-in".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            server.setHttpsConfigurator(new HttpsConfigurator(context));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        return serve(server, port, handler);
    }

    // ---- the API host ----

    private static void api(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req req = new Req(ex);
            synchronized (Backend.class) {
                if (req.path.equals("/oauth/token") && req.method.equals("POST")) {
                    res = token(req);
                } else if (req.path.startsWith("/v1/")) {
                    res = authorize(req);
                    if (res == null) {
                        res = Api.handle(req);
                    }
                } else {
                    res = notFound();
                }
            }
        } catch (IllegalArgumentException | IllegalStateException | NullPointerException | JsonParseException e) {
            res = error(400, "bad_request", String.valueOf(e.getMessage()));
        } catch (RuntimeException e) {
            res = error(500, "server_error", e.toString());
        }
        send(ex, res);
    }

    private static Res token(Req req) {
        String clientId = req.q("client_id");
        String secret = req.q("client_secret");
        String auth = req.headers.getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            clientId = colon < 0 ? pair : pair.substring(0, colon);
            secret = colon < 0 ? "" : pair.substring(colon + 1);
        }
        JsonObject client = Api.client(clientId);
        if (client == null || !Api.str(client, "secret").equals(secret == null ? "" : secret)) {
            return error(401, "unauthorized", "unauthorized");
        }
        long now = System.currentTimeMillis();
        String grant = req.q("grant_type");
        Token token = null;
        if ("password".equals(grant)) {
            String username = req.q("username");
            if (!Api.checkPassword(client, username, req.q("password"))) {
                return error(400, "invalid_grant", "Bad credentials");
            }
            for (Token t : sTokens.values()) {
                if (t.clientId.equals(clientId) && t.username.equals(username) && t.expiresAt > now) {
                    token = t;
                }
            }
            if (token == null) {
                token = new Token(clientId, username, UUID.randomUUID().toString());
            }
        } else if ("refresh_token".equals(grant)) {
            Token old = sRefreshTokens.get(req.q("refresh_token"));
            if (old == null || !old.clientId.equals(clientId)) {
                return error(400, "invalid_grant", "Invalid refresh token: " + req.q("refresh_token"));
            }
            sTokens.remove(old.access);
            token = new Token(clientId, old.username, old.refresh);
        } else {
            return error(400, "unsupported_grant_type", "Unsupported grant type: " + grant);
        }
        if (token.access == null) {
            token.access = UUID.randomUUID().toString();
            token.expiresAt = now + client.get("accessTokenValiditySeconds").getAsLong() * 1000L;
            sTokens.put(token.access, token);
            sRefreshTokens.put(token.refresh, token);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("access_token", token.access);
        body.put("token_type", "bearer");
        body.put("refresh_token", token.refresh);
        body.put("expires_in", (token.expiresAt - now) / 1000L);
        body.put("scope", Api.str(client, "scope"));
        return json(200, body);
    }

    /** Answers 401 unless the request carries a known, unexpired Bearer token. */
    private static Res authorize(Req req) {
        String auth = req.headers.getFirst("Authorization");
        String value = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null;
        String problem = null;
        Token token = value == null ? null : sTokens.get(value);
        if (value == null) {
            problem = "Full authentication is required to access this resource";
        } else if (token == null) {
            problem = "Invalid access token: " + value;
        } else if (token.expiresAt <= System.currentTimeMillis()) {
            sTokens.remove(value);
            problem = "Access token expired: " + value;
        }
        if (problem == null) {
            return null;
        }
        Res res = error(401, "invalid_token", problem);
        res.authenticate = "Bearer realm=\"oauth\", error=\"invalid_token\", error_description=\"" + problem + "\"";
        return res;
    }

    /** Drops every token issued to the user (sign-out, account deletion). */
    static void revoke(String username) {
        for (Iterator<Token> it = sRefreshTokens.values().iterator(); it.hasNext(); ) {
            Token t = it.next();
            if (t.username.equals(username)) {
                sTokens.remove(t.access);
                it.remove();
            }
        }
    }

    private static class Token {
        final String clientId;
        final String username;
        final String refresh;
        String access;
        long expiresAt;

        Token(String clientId, String username, String refresh) {
            this.clientId = clientId;
            this.username = username;
            this.refresh = refresh;
        }
    }

    // ---- the static hosts ----

    private static void statics(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] stored;
        synchronized (Backend.class) {
            stored = path.startsWith("/europa/files/") ? Api.file(path.substring("/europa/files/".length())) : null;
        }
        Res res;
        File file = new File(DIR + "/static" + path);
        if (!file.isFile() && path.startsWith("/europa/img/")) {
            file = new File(DIR + "/static/europa/img/default.png");
        }
        if (stored != null) {
            res = new Res(200, type(path), stored);
        } else if (path.contains("..") || !file.isFile()) {
            res = notFound();
        } else {
            res = new Res(200, path.startsWith("/europa/img/") ? "image/png" : type(path), Files.readAllBytes(file.toPath()));
        }
        send(ex, res);
    }

    static String type(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "json": return "application/json;charset=UTF-8";
            case "html": return "text/html;charset=UTF-8";
            case "srt": case "txt": return "text/plain;charset=UTF-8";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            default: return "application/octet-stream";
        }
    }

    // ---- requests and responses ----

    static class Req {
        final String method;
        final String path;
        final Headers headers;
        final byte[] body;
        final Map<String, List<String>> params = new HashMap<>();
        String pathParam;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            headers = ex.getRequestHeaders();
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            parse(ex.getRequestURI().getRawQuery());
            String type = headers.getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parse(String raw) {
            if (raw == null || raw.isEmpty()) {
                return;
            }
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }

        String q(String key) {
            List<String> values = params.get(key);
            return values == null ? null : values.get(0);
        }

        List<String> qs(String key) {
            return params.getOrDefault(key, Collections.emptyList());
        }

        Long qLong(String key) {
            String v = q(key);
            return v == null || v.isEmpty() ? null : Long.valueOf(v);
        }

        int qInt(String key, int defaultValue) {
            String v = q(key);
            return v == null || v.isEmpty() ? defaultValue : Integer.parseInt(v);
        }

        long uid() {
            Long id = qLong("userId");
            if (id == null) {
                throw new IllegalArgumentException("userId is required");
            }
            return id;
        }

        JsonElement json() {
            return new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
        }

        JsonObject obj() {
            return json().getAsJsonObject();
        }
    }

    static class Res {
        final int code;
        final String type;
        final byte[] body;
        String authenticate;

        Res(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    static Res text(String s) {
        return new Res(200, "text/plain;charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
    }

    static Res json(int code, Object o) {
        return new Res(code, "application/json;charset=UTF-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    static Res error(int code, String error, String description) {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("error", error);
        body.put("error_description", description);
        return json(code, body);
    }

    static Res notFound() {
        return error(404, "not_found", "Not Found");
    }

    private static void send(HttpExchange ex, Res res) throws IOException {
        ex.getResponseHeaders().set("Content-Type", res.type);
        if (res.authenticate != null) {
            ex.getResponseHeaders().set("WWW-Authenticate", res.authenticate);
        }
        ex.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(res.body);
        }
    }
}
