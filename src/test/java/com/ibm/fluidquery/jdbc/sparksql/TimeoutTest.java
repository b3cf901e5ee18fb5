/*
 * Runs queries against a Spark Thrift server through the driver's URL and checks how a long
 * server-side sleep is stopped. A query timeout, or a Statement.cancel() call from a second
 * thread, must end the sleep with one specific SQLException, and the statement must still run
 * queries afterwards. A connection with asyncExecution=false refuses setQueryTimeout. The three
 * tests share the connect, assertCancelled and assertUsable helpers.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.*;
import java.util.concurrent.*;
import org.junit.jupiter.api.Test;

class TimeoutTest {

    // runs for 60 s unless cancelled
    static final String SLEEP = "select reflect('java.lang.Thread', 'sleep', cast(60000 as bigint))";

    /**
     * The extra text is appended verbatim after the credentials, so it must be empty or begin with
     * ';'.
     */
    static Connection connect(String extra) throws SQLException {
        return DriverManager.getConnection("jdbc:fluidquery:sparksql://" + SparkThriftServer.host() + ":"
                + SparkThriftServer.binaryPort() + ";user=u;password=p" + extra);
    }

    static void assertCancelled(SQLException e, long start) {
        assertEquals(6078, e.getErrorCode());
        assertEquals("HY008", e.getSQLState());
        assertEquals("The operation was cancelled by its query timeout or by Statement.cancel().", e.getMessage());
        // The start time is taken before execution begins, and 30 s is half of SLEEP's 60 s, so
        // passing shows the server operation was stopped and not waited out.
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(30), "not cancelled at the server");
    }

    /**
     * Runs a trivial query on the same statement to show cancellation left it able to execute
     * again.
     */
    static void assertUsable(Statement s) throws SQLException {
        try (ResultSet r = s.executeQuery("select 42")) {
            assertTrue(r.next());
            assertEquals(42, r.getInt(1));
        }
    }

    @Test
    void queryTimeoutCancelsTheOperation() throws SQLException {
        try (Connection c = connect(""); Statement s = c.createStatement()) {
            // A 60 s network timeout is far above the 1 s query timeout, so the failure can only
            // come from the query timeout.
            c.setNetworkTimeout(Runnable::run, 60000);
            s.setQueryTimeout(1);
            long start = System.nanoTime();
            assertCancelled(assertThrows(SQLException.class, () -> s.executeQuery(SLEEP)), start);
            // The lower bound shows the driver waited the full second before cancelling, rather
            // than failing at once.
            assertTrue(System.nanoTime() - start >= TimeUnit.SECONDS.toNanos(1));
            assertUsable(s);
        }
    }

    @Test
    void cancelFromAnotherThread() throws Exception {
        ExecutorService other = Executors.newSingleThreadExecutor();
        try (Connection c = connect(""); Statement s = c.createStatement()) {
            long start = System.nanoTime();
            // The query runs on another thread so this thread stays free to call cancel while the
            // query blocks.
            Future<?> run = other.submit(() -> s.executeQuery(SLEEP));
            // This gives the query time to reach the server; start was taken earlier, so this 2 s
            // counts toward the 30 s bound.
            Thread.sleep(2000);
            s.cancel();
            // The SQLException thrown inside the task arrives wrapped as the cause of an
            // ExecutionException; the 30 s limit keeps a missed cancel from hanging the test.
            ExecutionException e = assertThrows(ExecutionException.class, () -> run.get(30, TimeUnit.SECONDS));
            assertCancelled((SQLException) e.getCause(), start);
            assertUsable(s);
        } finally {
            // shutdownNow interrupts the worker if an assertion fails while the query is still
            // running.
            other.shutdownNow();
        }
    }

    @Test
    void queryTimeoutNeedsAsynchronousExecution() throws SQLException {
        try (Connection c = connect(";asyncExecution=false"); Statement s = c.createStatement()) {
            SQLException e = assertThrows(SQLFeatureNotSupportedException.class, () -> s.setQueryTimeout(1));
            assertEquals(6003, e.getErrorCode());
            assertEquals("Optional feature not implemented: Statement.setQueryTimeout.", e.getMessage());
        }
    }
}
