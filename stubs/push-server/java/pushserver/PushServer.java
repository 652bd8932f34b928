package pushserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the push server (stubs/push-server): answers POST /tcm/instance on a loopback
 * port. It keeps the apps, with their tokens, of every report it reads, and answers
 * {"status":200,"refresh":..,"config":..}: refresh when the report's confVersion differs from its
 * config's version, and then its config. A body it cannot read, or one without apps, gets
 * status 400. The SDK reaches it through the JVM's http.proxyHost / http.proxyPort.
 */
public final class PushServer {
    public static final String DEFAULT_CONFIG = "stubs/push-server/config.json";

    private final HttpServer server;
    private final JsonObject config;
    private final List<JsonObject> apps = new ArrayList<>();
    private int reports;

    public PushServer(String configJson) throws IOException {
        config = JsonParser.parseString(configJson).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tcm/instance", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    /**
     * Starts a server with the config file at the given path.
     */
    public static PushServer start(String configPath) throws IOException {
        return new PushServer(new String(Files.readAllBytes(Paths.get(configPath)), StandardCharsets.UTF_8));
    }

    /**
     * Points this JVM's HTTP proxy at the server, so that the SDK's own URL reaches it.
     */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The apps of every report read so far, in order, each with its pkg, token and status.
     */
    public synchronized List<JsonObject> getApps() {
        return new ArrayList<>(apps);
    }

    /**
     * The number of reports read so far.
     */
    public synchronized int getReports() {
        return reports;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        JsonObject answer = new JsonObject();
        try {
            JsonObject body = JsonParser.parseString(read(exchange.getRequestBody())).getAsJsonObject();
            JsonArray received = body.getAsJsonArray("apps");
            if (received == null) {
                throw new IllegalArgumentException("no apps");
            }
            synchronized (this) {
                reports++;
                for (JsonElement app : received) {
                    apps.add(app.getAsJsonObject());
                }
            }
            JsonElement confVersion = body.get("confVersion");
            boolean refresh = confVersion == null || confVersion.getAsInt() != config.get("version").getAsInt();
            answer.addProperty("status", 200);
            answer.addProperty("message", "ok");
            answer.addProperty("refresh", refresh);
            if (refresh) {
                answer.add("config", config);
            }
        } catch (RuntimeException e) {
            answer.addProperty("status", 400);
            answer.addProperty("message", "bad report: " + e.getMessage());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
