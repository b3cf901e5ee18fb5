/*
 * Tests the HTTP transport: connections through the server's HTTP port with basic credentials,
 * cookie-based reauthentication, and the SQLExceptions raised for refused or failing HTTP answers.
 * Some cases the server cannot produce on its own. For these, the driver is routed through
 * CountingProxy, a local HttpServer that forwards each POST to the HTTP port. The proxy counts
 * traffic in atomic counters that the test reads and resets, and volatile flags tell it to strip
 * headers or answer with a fixed status.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.sql.*;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

class HttpTest {

    /**
     * Every URL built here selects transportMode=http; extra supplies httpPath and any
     * credentials, each starting with ';'.
     */
    static String url(int port, String extra) {
        return "jdbc:fluidquery:sparksql://" + SparkThriftServer.host() + ":" + port + ";transportMode=http" + extra;
    }

    /**
     * Opens a connection, checks that its network timeout is 0, and returns what current_user()
     * reports; the connection is closed before returning.
     */
    static String currentUser(String url) throws SQLException {
        try (Connection c = DriverManager.getConnection(url); ResultSet r = c.createStatement().executeQuery("select current_user()")) {
            assertEquals(0, c.getNetworkTimeout());
            assertTrue(r.next());
            return r.getString(1);
        }
    }

    static SQLException refused(String url) {
        return assertThrows(SQLException.class, () -> DriverManager.getConnection(url));
    }

    // Passes the driver's POSTs on to the HTTP service and counts them, those with an Authorization header and the
    // 401 answers; it can withhold the Authorization header, or the Cookie header of one request, or answer a status
    // of its own.
    static final class CountingProxy implements AutoCloseable {
        final HttpServer server;
        /**
         * requests counts forwarded POSTs, and authorized counts incoming Authorization headers,
         * including ones that are then dropped. refused counts 401 answers from the server.
         */
        final AtomicInteger requests = new AtomicInteger(), authorized = new AtomicInteger(), refused = new AtomicInteger();
        volatile boolean dropAuthorization, dropCookieOnce;
        /**
         * A nonzero answer makes forward reply with that status and no body, without contacting
         * the server.
         */
        volatile int answer;

        CountingProxy() throws IOException {
            // Port 0 lets the system pick a free port; url() reads it back from the bound address.
            server = HttpServer.create(new InetSocketAddress(SparkThriftServer.host(), 0), 0);
            server.createContext("/", this::forward);
            server.start();
        }

        void forward(HttpExchange x) throws IOException {
            if (answer != 0) {
                x.sendResponseHeaders(answer, -1);
                x.close();
                return;
            }
            HttpURLConnection h = (HttpURLConnection) new URL("http://" + SparkThriftServer.host() + ":"
                    + SparkThriftServer.httpPort() + x.getRequestURI()).openConnection();
            h.setRequestMethod("POST");
            h.setDoOutput(true);
            requests.incrementAndGet();
            // Only these request headers are copied, so the server sees the content type, XSRF
            // header and credentials the driver sent, and nothing else.
            for (String name : List.of("Content-Type", "Accept", "X-XSRF-HEADER", "Authorization", "Cookie")) {
                String value = x.getRequestHeaders().getFirst(name);
                if (value == null)
                    continue;
                // The counter is raised for every Authorization header before dropAuthorization is
                // looked at, so dropped headers are still counted.
                if (name.equals("Authorization") && authorized.incrementAndGet() > 0 && dropAuthorization)
                    continue;
                // The flag is cleared on the first request that carries a Cookie, so exactly one
                // cookie goes missing.
                if (name.equals("Cookie") && dropCookieOnce) {
                    dropCookieOnce = false;
                    continue;
                }
                h.setRequestProperty(name, value);
            }
            h.getOutputStream().write(x.getRequestBody().readAllBytes());
            int status = h.getResponseCode();
            if (401 == status)
                refused.incrementAndGet();
            // Error answers carry their body on the error stream, which can be null. A missing
            // body becomes an empty array and is sent as no body (length -1).
            InputStream in = status < 400 ? h.getInputStream() : h.getErrorStream();
            byte[] body = in == null ? new byte[0] : in.readAllBytes();
            // Set-Cookie is passed back so the driver receives the server's session cookie through
            // the proxy.
            List<String> cookies = h.getHeaderFields().get("Set-Cookie");
            if (cookies != null)
                x.getResponseHeaders().put("Set-Cookie", cookies);
            x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            x.getResponseBody().write(body);
            x.close();
        }

        String url(String extra) {
            return HttpTest.url(server.getAddress().getPort(), ";httpPath=cliservice" + extra);
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }

    @Test
    void basicAuthentication() throws SQLException {
        // Without a user the server reports anonymous; with user and password it reports the given
        // user.
        assertEquals("anonymous", currentUser(url(SparkThriftServer.httpPort(), ";httpPath=cliservice")));
        assertEquals("http_user", currentUser(url(SparkThriftServer.httpPort(), ";httpPath=cliservice;user=http_user;password=pw")));
    }

    @Test
    void cookieAuthentication() throws Exception {
        try (CountingProxy proxy = new CountingProxy()) {
            currentUser(proxy.url(""));
            assertTrue(proxy.requests.get() > 4);
            // Without cookie authentication, every request of the session carries Authorization.
            assertEquals(proxy.requests.get(), proxy.authorized.get());

            proxy.requests.set(0);
            proxy.authorized.set(0);
            try (Connection c = DriverManager.getConnection(proxy.url(";user=u;password=p;enableCookieAuthentication=true;cookieName=hive.server2.auth"))) {
                assertTrue(proxy.requests.get() > 1);
                // With cookies enabled, only the first request needs Authorization; the later ones
                // rely on the cookie.
                assertEquals(1, proxy.authorized.get());
                // without its cookie the server answers 401: the driver sends the request again, authorized
                proxy.dropCookieOnce = true;
                try (ResultSet r = c.createStatement().executeQuery("select current_user()")) {
                    assertTrue(r.next());
                    assertEquals("u", r.getString(1));
                }
                assertEquals(1, proxy.refused.get());
                // One 401 and one extra authorized request show that the driver retried exactly
                // once with credentials.
                assertEquals(2, proxy.authorized.get());
                assertTrue(proxy.requests.get() > 6);
            }
        }
    }

    // Spark answers 405 to a POST outside its HTTP path: a wrong httpPath, like a 404, gives 7013.
    @Test
    void httpStatusErrors() throws Exception {
        SQLException e = refused(url(SparkThriftServer.httpPort(), ";httpPath=nosuch"));
        assertEquals(7013, e.getErrorCode());
        assertEquals("08001", e.getSQLState());
        assertEquals("The HTTP request was refused: HTTP/1.1 405 Method Not Allowed. Check the httpPath connection property.", e.getMessage());
        try (CountingProxy proxy = new CountingProxy()) {
            // Dropping Authorization makes the server answer 401. That gives SQLSTATE 28000 and a
            // message pointing at authenticationMethod instead of httpPath.
            proxy.dropAuthorization = true;
            e = refused(proxy.url(""));
            assertEquals(7013, e.getErrorCode());
            assertEquals("28000", e.getSQLState());
            assertEquals("The HTTP request was refused: HTTP/1.1 401 Unauthorized. Check the authenticationMethod connection property.", e.getMessage());
            // A status set on the proxy never reaches the server; a 503 gives code 7014, not 7013.
            proxy.answer = 503;
            e = refused(proxy.url(""));
            assertEquals(7014, e.getErrorCode());
            assertEquals("08001", e.getSQLState());
            assertEquals("The HTTP request failed: HTTP/1.1 503 Service Unavailable.", e.getMessage());
        }
    }
}
