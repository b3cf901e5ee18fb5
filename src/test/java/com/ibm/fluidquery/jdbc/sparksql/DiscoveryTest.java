// ZooKeeper discovery: a real ZooKeeper server from the zookeeper jar on 127.0.0.1 holds the Spark Thrift
// Server's registration, and the driver finds the server there and connects with what the node gives.
package com.ibm.fluidquery.jdbc.sparksql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The ZooKeeper server, client and directory are static and started once in startZooKeeper, so
 * every test reads the same namespaces, each holding one registration node, good or broken.
 */
public class DiscoveryTest {

    private static ServerCnxnFactory factory;
    private static ZooKeeperServer server;
    private static ZooKeeper client;
    /**
     * host:port of the local server, known only after the factory has bound a free port.
     */
    private static String ensemble;
    private static Path dir;

    @BeforeAll
    static void startZooKeeper() throws Exception {
        // The admin server is switched off before the server starts, so it binds no extra port.
        System.setProperty("zookeeper.admin.enableServer", "false");
        dir = Files.createTempDirectory("zookeeper");
        server = new ZooKeeperServer(dir.toFile(), dir.toFile(), 2000);
        // Port 0 lets the system pick a free port, read back through getLocalPort; 100 caps client
        // connections.
        factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
        factory.startup(server);
        ensemble = "127.0.0.1:" + factory.getLocalPort();
        CountDownLatch connected = new CountDownLatch(1);
        client = new ZooKeeper(ensemble, 15000, e -> {
            if (e.getState() == Watcher.Event.KeeperState.SyncConnected) {
                connected.countDown();
            }
        });
        // Blocks for at most 15 seconds until the watcher sees SyncConnected, so the creates below
        // find a connected session.
        connected.await(15, TimeUnit.SECONDS);
        String host = SparkThriftServer.host();
        // binary and http hold key=value lists as a Thrift server writes them, hostport holds a
        // bare host:port, and bad and nohost hold data the driver must reject.
        register("binary", "hive.server2.thrift.bind.host=" + host + ";hive.server2.transport.mode=binary;"
                + "hive.server2.thrift.port=" + SparkThriftServer.binaryPort()
                + ";hive.server2.authentication=NONE");
        register("http", "hive.server2.thrift.bind.host=" + host + ";hive.server2.transport.mode=http;"
                + "hive.server2.thrift.http.port=" + SparkThriftServer.httpPort()
                + ";hive.server2.thrift.http.path=cliservice");
        register("hostport", host + ":" + SparkThriftServer.binaryPort());
        register("bad", "no server here");
        register("nohost", "hive.server2.thrift.port=" + SparkThriftServer.binaryPort());
        // A namespace with no children, for the case where no server is registered.
        client.create("/empty", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
    }

    // one server registered under the namespace, as a Thrift server registers itself
    private static void register(String namespace, String data) throws Exception {
        // The namespace is a persistent parent. The server node under it is ephemeral and
        // sequential, so ZooKeeper appends a counter after sequence= and removes the node when the
        // client session closes.
        client.create("/" + namespace, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        client.create("/" + namespace + "/serverUri=" + SparkThriftServer.host() + ";version=3.5.1;sequence=",
                data.getBytes(StandardCharsets.UTF_8), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL_SEQUENTIAL);
    }

    @AfterAll
    static void stopZooKeeper() throws Exception {
        // Client, then factory, then server, and the files only last, so nothing is still writing
        // to the directory.
        client.close();
        factory.shutdown();
        server.shutdown();
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    private static Connection connect(String ensemble, String namespace) throws SQLException {
        // the host and port of the URL are replaced by those of the node
        return DriverManager.getConnection("jdbc:fluidquery:sparksql://127.0.0.1:1;ZooKeeperEnsemble=" + ensemble
                + ";ZooKeeperNamespace=" + namespace + ";ZooKeeperTimeout=2");
    }

    private static SQLException refusal(String ensemble, String namespace) {
        // close runs only if connect succeeds when it should not, so no connection is left open in
        // that case.
        return assertThrows(SQLException.class, () -> connect(ensemble, namespace).close());
    }

    @Test
    void connectsToTheRegisteredServerInEachModeAndNodeFormat() throws SQLException {
        // "/http" checks that a leading slash on the namespace is accepted.
        for (String namespace : new String[] {"binary", "/http", "hostport"}) {
            try (Connection c = connect(ensemble, namespace);
                    ResultSet rs = c.createStatement().executeQuery("select 'found', 40 + 2")) {
                rs.next();
                assertEquals("found 42", rs.getString(1) + " " + rs.getInt(2), namespace);
            }
        }
    }

    @Test
    void discoveryErrors() {
        // Nothing listens on port 1, so the ensemble cannot be read and 7016 with 08001 is
        // expected.
        SQLException e = refusal("127.0.0.1:1", "binary");
        assertEquals(7016, e.getErrorCode());
        assertEquals("08001", e.getSQLState());
        assertEquals("The ZooKeeper ensemble could not be read: Connection timed out", e.getMessage());

        e = refusal(ensemble, "missing");
        assertEquals(7016, e.getErrorCode());
        assertEquals("The ZooKeeper ensemble could not be read: KeeperErrorCode = NoNode for /missing",
                e.getMessage());

        // A namespace that exists but has no children gives the same 7016 with its own reason.
        e = refusal(ensemble, "empty");
        assertEquals(7016, e.getErrorCode());
        assertEquals("The ZooKeeper ensemble could not be read: no server is registered under /empty",
                e.getMessage());

        // Node data that is neither a key=value list nor host:port, and a list without the bind
        // host key, are both 7019 errors.
        e = refusal(ensemble, "bad");
        assertEquals(7019, e.getErrorCode());
        assertEquals("08001", e.getSQLState());
        assertEquals("Server discovery through ZooKeeper failed: The ZooKeeper node data \"no server here\" is not "
                + "valid.", e.getMessage());

        e = refusal(ensemble, "nohost");
        assertEquals(7019, e.getErrorCode());
        assertEquals("Server discovery through ZooKeeper failed: The ZooKeeper node data has no value for "
                + "hive.server2.thrift.bind.host.", e.getMessage());
    }
}
