/*
 * Checks the driver's TLS options against extra services that use the shared Spark session. Before
 * all tests, keytool makes a key pair, exports its certificate and imports it into a trust store,
 * all in the JUnit temporary folder; one binary and one HTTP service with TLS are then started.
 * Each test runs over both URLs: query() expects a working round trip, and refused() expects the
 * connection to fail with code 1018 and a given fragment in the message. stopServers stops only
 * these services; Spark itself is stopped by SparkThriftServer's shutdown hook.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.*;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.hive.service.Service;
import org.apache.hive.service.cli.thrift.ThriftCLIService;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.hive.thriftserver.HiveThriftServer2;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// TLS on both transports, against SSL services started here on the shared Spark session: a binary and an HTTP
// service with a self-signed certificate for "localhost" (made at run time), offering TLSv1.2 only.
class SslTest {

    /**
     * Static, so one folder serves all tests; it holds the key store, certificate, trust store,
     * keytool log and operation logs.
     */
    @TempDir
    static Path dir;
    /**
     * Every service started here, so that stopServers can stop all of them.
     */
    static final List<HiveThriftServer2> servers = new ArrayList<>();
    static String binaryUrl, httpUrl, trustStore;

    static void keytool(String... args) throws Exception {
        // Uses the keytool of the running JDK, found through java.home, rather than one on the
        // PATH.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("keytool.log").toFile()).start();
        // Output goes to keytool.log; a non-zero exit fails the setup with the whole command line
        // as the message.
        assertEquals(0, p.waitFor(), String.join(" ", command));
    }

    static String start(SQLContext sql, String mode) {
        // Detached so that startWithContext reads the mode and port set on the context, not those
        // of the thread's earlier Hive session.
        SessionState.detachSession();
        sql.setConf("hive.server2.transport.mode", mode);
        sql.setConf("hive.server2.logging.operation.log.location", dir.resolve("oplogs-" + mode).toString());
        HiveThriftServer2 server = HiveThriftServer2.startWithContext(sql);
        servers.add(server);
        for (Service service : server.getServices())
            if (service instanceof ThriftCLIService)
                return "jdbc:fluidquery:sparksql://" + SparkThriftServer.host() + ":" + ((ThriftCLIService) service).getPortNumber() + ";EncryptionMethod=SSL;user=u;password=p";
        throw new IllegalStateException("no Thrift service");
    }

    @BeforeAll
    static void startServers() throws Exception {
        String keyStore = dir.resolve("server.p12").toString(), cert = dir.resolve("server.cer").toString();
        trustStore = dir.resolve("trust.p12").toString();
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-validity", "2", "-keystore", keyStore, "-storepass", "keypass1", "-keypass", "keypass1");
        keytool("-exportcert", "-alias", "server", "-keystore", keyStore, "-storepass", "keypass1", "-file", cert);
        keytool("-importcert", "-noprompt", "-alias", "server", "-file", cert, "-keystore", trustStore, "-storepass", "trustpass");
        SQLContext sql = SparkThriftServer.sqlContext();
        sql.setConf("hive.server2.use.SSL", "true");
        sql.setConf("hive.server2.keystore.path", keyStore);
        sql.setConf("hive.server2.keystore.password", "keypass1");
        // With SSLv2, SSLv3 and TLSv1.3 blocked, TLSv1.2 is the only version left, which
        // cryptoProtocolVersion relies on.
        sql.setConf("hive.ssl.protocol.blacklist", "SSLv2,SSLv3,TLSv1.3");
        // Port 0 for both modes, so the TLS services take free ports and do not clash with the
        // plain ones.
        sql.setConf("hive.server2.thrift.port", "0");
        sql.setConf("hive.server2.thrift.http.port", "0");
        try {
            binaryUrl = start(sql, "binary");
            // The HTTP path cliservice comes from the shared context, where SparkThriftServer set
            // it.
            httpUrl = start(sql, "http") + ";transportMode=http;httpPath=cliservice";
        } finally {
            // The context is shared, so TLS is switched off again even if a start throws; services
            // started from it later come up without TLS.
            sql.setConf("hive.server2.use.SSL", "false");
        }
    }

    @AfterAll
    static void stopServers() {
        servers.forEach(HiveThriftServer2::stop);
    }

    static void query(String url) throws SQLException {
        try (Connection c = DriverManager.getConnection(url); ResultSet r = c.createStatement().executeQuery("select 'tls'")) {
            assertTrue(r.next());
            assertEquals("tls", r.getString(1));
        }
    }

    static void refused(String url, String text) {
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url));
        assertEquals(1018, e.getErrorCode());
        // The full message is passed as the failure text, so a mismatch shows what the driver
        // actually reported.
        assertTrue(e.getMessage().startsWith("A communication error occurred: ") && e.getMessage().contains(text), e.getMessage());
    }

    @Test
    void trustStoreAndHostName() throws SQLException {
        String trust = ";TrustStore=" + trustStore + ";TrustStorePassword=trustpass";
        for (String url : new String[] {binaryUrl, httpUrl}) {
            // Trusting the certificate and naming localhost as the expected host is enough to
            // connect by IP address.
            query(url + trust + ";HostNameInCertificate=localhost");
            // the certificate names localhost, not the 127.0.0.1 connected to
            refused(url + trust, "127.0.0.1");
            // the JDK's default trust store does not know the self-signed certificate
            refused(url + ";HostNameInCertificate=localhost", "PKIX path building failed");
            // With validation off, the self-signed certificate is accepted without any trust
            // store.
            query(url + ";ValidateServerCertificate=false");
        }
    }

    @Test
    void cryptoProtocolVersion() throws SQLException {
        for (String url : new String[] {binaryUrl, httpUrl}) {
            query(url + ";ValidateServerCertificate=false;CryptoProtocolVersion=TLSv1.2");
            // the services offer TLSv1.2 only
            refused(url + ";ValidateServerCertificate=false;CryptoProtocolVersion=TLSv1.3", "protocol");
        }
    }
}
