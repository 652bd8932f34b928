/*
 * Tests ActiveReporter.reportActive over real HTTP: a loopback server is set as the JVM's HTTP
 * proxy, so the reporter's own URL reaches it. The report helper waits for a callback and reduces
 * it to one string. Every report in a test sends the same body, so changing the body changes later
 * reports.
 */
package com.transsion.push.data.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.transsion.push.TestSupport;
import com.transsion.push.data.bean.AppInfo;
import com.transsion.push.data.bean.PushConfig;
import com.transsion.push.data.bean.UpdateBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import pushserver.PushServer;

/** The active report is posted and its answer becomes a config, no config, or a failure. */
@RunWith(RobolectricTestRunner.class)
public class ActiveReporterTest {
    private final ActiveReporter reporter = new ActiveReporter();
    private UpdateBody body;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        // Rebuilt before each test, because the first test raises its confVersion.
        body = new UpdateBody();
        body.appInfos.add(new AppInfo("p101", "1", "1.0.3.1", "token"));
    }

    /** What one report ended in: "config N", "no config" or "failure CODE". */
    private String report() throws Exception {
        // A one-element array, because the anonymous callback can capture only effectively final
        // locals.
        final String[] outcome = new String[1];
        reporter.reportActive(body, new ReportCallback<PushConfig>() {
            @Override
            public void onSuccess(PushConfig config) {
                outcome[0] = config == null ? "no config" : "config " + config.version;
            }

            @Override
            public void onFailure(int code, String des) {
                outcome[0] = "failure " + code;
            }
        });
        // The answer may arrive after reportActive returns, so this waits until either callback
        // has set the outcome.
        TestSupport.waitFor(() -> outcome[0] != null);
        return outcome[0];
    }

    @Test
    public void theServersAnswerGivesItsConfigOrNone() throws Exception {
        // PushServer sends its config only when the report's confVersion differs from its version,
        // here 3.
        PushServer server = new PushServer("{\"version\":3}");
        server.useAsProxy();
        try {
            assertEquals("config 3", report());
            // Same version as the server, so the answer has no config and onSuccess gets null.
            body.confVersion = 3;
            assertEquals("no config", report());
            // The server keeps every reported app in order; entry 0 comes from the first report
            // and carries setUp's token.
            assertEquals("token", server.getApps().get(0).get("token").getAsString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void anyOtherAnswerOrAnHttpErrorIsAFailure() throws Exception {
        // The handler reads these on each request, so the test can change the answer between
        // reports.
        final int[] httpCode = new int[1];
        final String[] answer = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tcm/instance", exchange -> {
            byte[] bytes = answer[0].getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body; 0 would mean chunked output.
            exchange.sendResponseHeaders(httpCode[0], bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            httpCode[0] = 200;
            answer[0] = "{\"status\":500,\"message\":\"busy\"}";
            // The failure code is the HTTP code, 200, not the status inside the JSON.
            assertEquals("failure 200", report());
            answer[0] = "";
            assertEquals("failure 200", report());
            answer[0] = "not json";
            assertEquals("failure 200", report());
            // An answer that is not JSON also leaves a tracked trace event that starts with its
            // text.
            assertTrue(TestSupport.trackedEvents().get(0).startsWith("trace not json"));
            httpCode[0] = 503;
            answer[0] = "down";
            // A non-2xx HTTP code is passed on as the failure code.
            assertEquals("failure 503", report());
        } finally {
            server.stop(0);
        }
        // The proxy properties still name the stopped server's port, so no HTTP code is read and
        // the code is -1.
        assertEquals("failure -1", report());
    }
}
