// The Spark SQL server the tests talk to: one real Spark Thrift Server per JVM, started in-process on first use and
// stopped by a shutdown hook. It listens on 127.0.0.1 (the HTTP service on every interface, as Spark binds it) with a
// binary (SASL) service and an HTTP service (path cliservice), authentication NONE, a local[2] master, and its
// metastore, warehouse and scratch dirs in a temporary folder. main() starts one for trying the driver by hand.
package com.ibm.fluidquery.jdbc.sparksql;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.hive.service.Service;
import org.apache.hive.service.cli.CLIService;
import org.apache.hive.service.cli.thrift.ThriftCLIService;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.hive.thriftserver.HiveThriftServer2;

/**
 * All state is static and is set once, inside start(); each public accessor goes through ports(),
 * so calling any of them starts the server.
 */
public final class SparkThriftServer {

    private static final String HOST = "127.0.0.1";
    /**
     * Binary port at index 0 and HTTP port at index 1; null until the first start.
     */
    private static int[] ports;
    /**
     * Written by start() and read by openSessionCount(), which looks up the session manager
     * through it.
     */
    private static HiveThriftServer2 binaryServer;
    private static SQLContext sqlContext;

    private SparkThriftServer() {
    }

    public static String host() {
        return HOST;
    }

    public static int binaryPort() {
        return ports()[0];
    }

    public static int httpPort() {
        return ports()[1];
    }

    // The number of sessions open on the binary service.
    public static int openSessionCount() {
        // Called only for its side effect: it makes sure the server is up and binaryServer is set.
        ports();
        // Takes the first CLIService among the binary server's services; if there is none,
        // orElseThrow raises NoSuchElementException.
        return binaryServer.getServices().stream().filter(s -> s instanceof CLIService).findFirst()
                .map(s -> ((CLIService) s).getSessionManager().getOpenSessionCount()).orElseThrow();
    }

    // The server's SQL context, for tests that start more services on the same Spark session.
    public static SQLContext sqlContext() {
        ports();
        return sqlContext;
    }

    /**
     * Synchronized, so concurrent first callers start the server only once; later calls return the
     * cached array.
     */
    private static synchronized int[] ports() {
        if (ports == null) {
            // Port 0 for both services lets the system pick free ports; start() reads the real
            // ones back.
            ports = start(0, 0);
        }
        return ports;
    }

    // Starts the server on the given ports (0: any free port) and returns the ports it listens on.
    private static int[] start(int binaryPort, int httpPort) {
        Path dir;
        try {
            // Each start gets its own folder, so the metastore and the warehouse begin empty.
            dir = Files.createTempDirectory("sparksql-server");
            Files.createDirectory(dir.resolve("localscratch"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String d = dir.toString();
        // Two shuffle partitions instead of Spark's default 200 keep the many small test queries
        // from spawning hundreds of tasks.
        SparkSession spark = SparkSession.builder().master("local[2]").appName("sparksql-jdbc-tests")
                .config("spark.ui.enabled", "false")
                .config("spark.driver.host", HOST)
                .config("spark.driver.bindAddress", HOST)
                .config("spark.sql.warehouse.dir", d + "/warehouse")
                .config("spark.sql.shuffle.partitions", "2")
                .config("spark.hadoop.javax.jdo.option.ConnectionURL",
                        "jdbc:derby:;databaseName=" + d + "/metastore_db;create=true")
                .config("spark.hadoop.hive.exec.scratchdir", d + "/scratch")
                .config("spark.hadoop.hive.exec.local.scratchdir", d + "/localscratch")
                .config("spark.hadoop.hive.downloaded.resources.dir", d + "/resources/${hive.session.id}_resources")
                .config("spark.sql.catalogImplementation", "hive")
                .getOrCreate();
        SQLContext sql = spark.sqlContext();
        // Kept so that sqlContext() hands out this same context, on which SslTest starts its TLS
        // services.
        sqlContext = sql;
        sql.setConf("hive.server2.thrift.bind.host", HOST);
        sql.setConf("hive.server2.authentication", "NONE");
        sql.setConf("hive.server2.enable.doAs", "false");
        sql.setConf("hive.server2.long.polling.timeout", "200ms");
        // startWithContext reuses the thread's Hive session state (and its port and mode) unless it is detached
        SessionState.detachSession();
        sql.setConf("hive.server2.transport.mode", "binary");
        sql.setConf("hive.server2.thrift.port", String.valueOf(binaryPort));
        // Each service gets its own operation-log folder, so the two do not write to the same
        // place.
        sql.setConf("hive.server2.logging.operation.log.location", d + "/oplogs-binary");
        HiveThriftServer2 binary = HiveThriftServer2.startWithContext(sql);
        binaryServer = binary;
        // Detached again for the same reason, so the HTTP service does not take over the binary
        // service's mode and port.
        SessionState.detachSession();
        sql.setConf("hive.server2.transport.mode", "http");
        sql.setConf("hive.server2.thrift.http.port", String.valueOf(httpPort));
        sql.setConf("hive.server2.thrift.http.path", "cliservice");
        sql.setConf("hive.server2.logging.operation.log.location", d + "/oplogs-http");
        HiveThriftServer2 http = HiveThriftServer2.startWithContext(sql);
        // Stops both services before Spark, then deletes the folder; reverse path order puts
        // children before their parents, so each directory is already empty when it is deleted,
        // and failed deletes are ignored.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            binary.stop();
            http.stop();
            spark.stop();
            try (Stream<Path> files = Files.walk(dir)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            } catch (IOException e) {
                // the folder stays behind
            }
        }));
        // Read back from the services because a requested port of 0 says nothing about the port
        // actually bound.
        return new int[] {port(binary), port(http)};
    }

    /**
     * Returns the port of the first ThriftCLIService found and throws if the server has none.
     */
    static int port(HiveThriftServer2 server) {
        for (Service service : server.getServices()) {
            if (service instanceof ThriftCLIService) {
                return ((ThriftCLIService) service).getPortNumber();
            }
        }
        throw new IllegalStateException("no Thrift service");
    }

    // Runs a server until killed, on the ports -Dbinary.port (default 10000) and -Dhttp.port (default 10001).
    public static void main(String[] args) throws InterruptedException {
        int[] p = start(Integer.getInteger("binary.port", 10000), Integer.getInteger("http.port", 10001));
        System.out.println("binary port " + p[0] + ", http port " + p[1]);
        // Joining the current thread never returns, so the process runs until killed; the shutdown
        // hook then cleans up.
        Thread.currentThread().join();
    }
}
