/*
 * Starts a Kerberos realm and two Kerberos-protected Thrift servers once for the class, then logs
 * the driver in through each transport. It also checks the error codes, SQLSTATEs and messages of
 * failed logins. start() must run in this order: KDC and keytabs, krb5.conf and JAAS system
 * properties, Hadoop security, then the servers. stop() undoes it and clears the JVM-wide
 * settings. The JAAS file holds one login entry per test principal, and URLs pick an entry through
 * loginConfigName.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.hive.thriftserver.HiveThriftServer2;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Kerberos logins against a KDC (Kerby) and two Spark Thrift Servers with Kerberos authentication in this JVM,
 * a binary one whose SASL QOP is auth-conf (so every message goes through the wrap/unwrap layer) and an HTTP one
 * (Negotiate). The shared servers are started first: Hadoop security is JVM-wide, and it is switched off again at the end.
 */
class KerberosTest {

    private static final String HOST = "127.0.0.1";
    private static final String REALM = "EXAMPLE.COM";
    private static SimpleKdcServer kdc;
    private static HiveThriftServer2 binary;
    private static HiveThriftServer2 http;
    private static Path dir;

    @BeforeAll
    static void start() throws Exception {
        // The result is unused: the call brings up the shared server before Hadoop security is
        // switched to Kerberos below.
        SparkThriftServer.binaryPort();
        dir = Files.createTempDirectory("kerberos");
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir.toFile());
        kdc.setKdcHost(HOST);
        kdc.setKdcRealm(REALM);
        kdc.setAllowUdp(false);
        // Binding port 0 and closing the socket yields a free port number for the KDC's TCP
        // listener.
        try (ServerSocket s = new ServerSocket(0)) {
            kdc.setKdcTcpPort(s.getLocalPort());
        }
        kdc.init();
        kdc.start();
        Path krb5 = dir.resolve("krb5.conf");
        Files.writeString(krb5, Files.readString(krb5).replace("localhost", HOST));
        System.setProperty("java.security.krb5.conf", krb5.toString());
        File service = dir.resolve("service.keytab").toFile();
        // One keytab holds both service principals, and both servers read their keys from it.
        kdc.createAndExportPrincipals(service, "hive/" + HOST, "HTTP/" + HOST);
        kdc.createAndExportPrincipals(dir.resolve("alice.keytab").toFile(), "alice");
        // bob's keytab outlives bob; carol's key changes after her keytab is written (a wrong password)
        kdc.createAndExportPrincipals(dir.resolve("bob.keytab").toFile(), "bob");
        kdc.deletePrincipal("bob");
        kdc.createAndExportPrincipals(dir.resolve("carol.keytab").toFile(), "carol");
        kdc.deletePrincipal("carol");
        kdc.createPrincipal("carol", "another password");
        Path jaas = dir.resolve("jaas.conf");
        // Connections that name no loginConfigName come back as alice, the principal of the
        // JDBC_DRIVER_01 entry.
        Files.writeString(jaas, entry("JDBC_DRIVER_01", dir, "alice") + entry("UNKNOWN_USER", dir, "bob")
                + entry("WRONG_PASSWORD", dir, "carol"));
        System.setProperty("java.security.auth.login.config", jaas.toString());
        // Clearing the cached JAAS Configuration makes the next login read the file just named in
        // the system property.
        javax.security.auth.login.Configuration.setConfiguration(null);

        Configuration hadoop = new Configuration();
        hadoop.set("hadoop.security.authentication", "kerberos");
        // From here on, Hadoop's UserGroupInformation expects Kerberos for the whole JVM.
        UserGroupInformation.setConfiguration(hadoop);
        // A new session gets its own SQL configuration, so the settings below apply to these two
        // servers and not to the shared one.
        SQLContext sql = SparkSession.active().sqlContext().newSession();
        sql.setConf("hive.server2.thrift.bind.host", HOST);
        sql.setConf("hive.server2.enable.doAs", "false");
        sql.setConf("hive.server2.authentication", "KERBEROS");
        sql.setConf("hive.server2.authentication.kerberos.principal", "hive/" + HOST + "@" + REALM);
        sql.setConf("hive.server2.authentication.kerberos.keytab", service.toString());
        sql.setConf("hive.server2.authentication.spnego.principal", "HTTP/" + HOST + "@" + REALM);
        sql.setConf("hive.server2.authentication.spnego.keytab", service.toString());
        sql.setConf("hive.server2.thrift.sasl.qop", "auth-conf");
        // the binary server starts last: one started before the HTTP server took the server's own user as the session user
        SessionState.detachSession();
        sql.setConf("hive.server2.transport.mode", "http");
        // Port 0 lets each server take a free port; binaryUrl and httpUrl read the bound ports
        // back through SparkThriftServer.port.
        sql.setConf("hive.server2.thrift.http.port", "0");
        sql.setConf("hive.server2.thrift.http.path", "cliservice");
        // Each server gets its own operation-log directory under the temporary dir, so stop()
        // removes both with it.
        sql.setConf("hive.server2.logging.operation.log.location", dir + "/oplogs-http");
        http = HiveThriftServer2.startWithContext(sql);
        SessionState.detachSession();
        sql.setConf("hive.server2.transport.mode", "binary");
        sql.setConf("hive.server2.thrift.port", "0");
        sql.setConf("hive.server2.logging.operation.log.location", dir + "/oplogs-binary");
        binary = HiveThriftServer2.startWithContext(sql);
    }

    private static String entry(String name, Path dir, String user) {
        return name + " {\n com.sun.security.auth.module.Krb5LoginModule required useKeyTab=true keyTab=\""
                + dir.resolve(user + ".keytab") + "\" principal=\"" + user + "@" + REALM
                + "\" storeKey=false doNotPrompt=true refreshKrb5Config=true;\n};\n";
    }

    @AfterAll
    static void stop() throws Exception {
        binary.stop();
        http.stop();
        kdc.stop();
        // Resetting UserGroupInformation, then clearing the JAAS property and the cached
        // Configuration, returns the JVM to non-Kerberos security for the test classes that run
        // later.
        UserGroupInformation.reset();
        System.clearProperty("java.security.auth.login.config");
        javax.security.auth.login.Configuration.setConfiguration(null);
        try (Stream<Path> files = Files.walk(dir)) {
            // Files.walk lists a directory before its contents, so reverse order deletes files
            // before their directories.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    private static String binaryUrl() {
        return "jdbc:fluidquery:sparksql://" + HOST + ":" + SparkThriftServer.port(binary)
                + ";authenticationMethod=kerberos;servicePrincipalName=hive/" + HOST + "@" + REALM;
    }

    private static String httpUrl() {
        return "jdbc:fluidquery:sparksql://" + HOST + ":" + SparkThriftServer.port(http)
                + ";transportMode=http;httpPath=cliservice;authenticationMethod=kerberos;servicePrincipalName=HTTP/"
                + HOST + "@" + REALM;
    }

    @Test
    void binaryLoginWithConfidentialityLayer() throws SQLException {
        // the statement is larger than the writer's buffer, so it goes out as several wrapped tokens
        String text = "x".repeat(70000);
        try (Connection c = DriverManager.getConnection(binaryUrl());
                Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("select current_user(), length('" + text + "')")) {
            assertTrue(rs.next());
            assertEquals("alice", rs.getString(1));
            // The length shows the server received the whole 70000-character literal through the
            // confidentiality layer.
            assertEquals(70000, rs.getInt(2));
        }
    }

    @Test
    void httpLoginWithNegotiate() throws SQLException {
        try (Connection c = DriverManager.getConnection(httpUrl());
                Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("select current_user(), 41 + 1")) {
            assertTrue(rs.next());
            assertEquals("alice", rs.getString(1));
            assertEquals(42, rs.getInt(2));
        }
    }

    @Test
    void failedLogins() {
        SQLException e = assertThrows(SQLException.class,
                () -> DriverManager.getConnection(binaryUrl() + ";loginConfigName=UNKNOWN_USER"));
        // bob's keytab still holds a key, but the KDC no longer knows the principal. Login
        // therefore fails in the driver with 1072 and the KDC's own message.
        assertEquals(1072, e.getErrorCode());
        assertEquals("28000", e.getSQLState());
        assertEquals("A Kerberos (GSS-API) error occurred: Client not found in Kerberos database (6)"
                + " - Client not found in Kerberos database", e.getMessage());
        // a ticket for another service: the server's SASL layer refuses the token
        e = assertThrows(SQLException.class, () -> DriverManager.getConnection(
                binaryUrl().replace("servicePrincipalName=hive/", "servicePrincipalName=HTTP/")));
        // Unlike the client-side login failures around it, this one carries code 6001.
        assertEquals(6001, e.getErrorCode());
        assertEquals("28000", e.getSQLState());
        assertEquals("GSS initiate failed", e.getMessage());
        e = assertThrows(SQLException.class,
                () -> DriverManager.getConnection(httpUrl() + ";loginConfigName=WRONG_PASSWORD"));
        // carol's keytab key no longer matches her KDC key, so preauthentication fails over HTTP
        // with the same code 1072.
        assertEquals(1072, e.getErrorCode());
        assertEquals("28000", e.getSQLState());
        assertEquals("A Kerberos (GSS-API) error occurred: Integrity check on decrypted field failed (31)"
                + " - PREAUTH_FAILED", e.getMessage());
    }
}
