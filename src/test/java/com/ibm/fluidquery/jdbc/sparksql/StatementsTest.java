/*
 * Checks that DDL and DML sent with asynchronous execution finish before the next statement, and
 * that USE changes the connection's current database. Each test opens its own connection with
 * asyncExecution on and a short poll interval. rows() turns a result into one pipe-joined string
 * per row, so results compare as lists. The tests work in their own databases, st_db and st_db2.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DDL and DML run asynchronously and polled to completion; USE switches the current database. */
class StatementsTest {

    static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:fluidquery:sparksql://" + SparkThriftServer.host() + ":"
                + SparkThriftServer.binaryPort() + ";asyncExecution=true;pollInterval=25");
    }

    static List<String> rows(Statement s, String sql) throws SQLException {
        List<String> out = new ArrayList<>();
        try (ResultSet rs = s.executeQuery(sql)) {
            // The column count is read once from the metadata; a null value is appended as "null".
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder b = new StringBuilder();
                for (int i = 1; i <= n; i++)
                    b.append(i > 1 ? "|" : "").append(rs.getString(i));
                out.add(b.toString());
            }
        }
        return out;
    }

    // Each statement is polled to its end before the next starts: every later statement sees its effect.
    @Test
    void createInsertLoadAlterDropRunToCompletion(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("rows.txt");
        // Two comma-separated lines, matching the table's ',' field delimiter, become rows 3 and
        // 4.
        Files.writeString(file, "3,c\n4,d\n");
        try (Connection c = connect(); Statement s = c.createStatement()) {
            assertFalse(s.execute("CREATE DATABASE IF NOT EXISTS st_db"));
            // DDL gives -1, meaning no count, while the INSERT and ALTER statements below give 0
            // from executeUpdate.
            assertEquals(-1, s.getUpdateCount());
            assertFalse(s.execute(
                    "create table st_db.t (a int, b string) ROW FORMAT DELIMITED FIELDS TERMINATED BY ','"));
            assertEquals(0, s.executeUpdate("INSERT INTO st_db.t VALUES (1, 'a'), (2, 'b')"));
            assertFalse(s.execute("LOAD DATA LOCAL INPATH '" + file + "' INTO TABLE st_db.t"));
            assertEquals(-1, s.getUpdateCount());
            assertEquals(0, s.executeUpdate("ALTER TABLE st_db.t ADD COLUMNS (c double)"));
            assertEquals(0, s.executeUpdate("ALTER TABLE st_db.t RENAME TO st_db.t2"));
            assertEquals(0, s.executeUpdate("INSERT INTO st_db.t2 VALUES (5, 'e', 2.5)"));
            // Rows from before the ALTER read null in the added column c.
            assertEquals(List.of("1|a|null", "2|b|null", "3|c|null", "4|d|null", "5|e|2.5"),
                    rows(s, "SELECT a, b, c FROM st_db.t2 ORDER BY a"));
            // Each SHOW TABLES row has the table name in its second column, which index 1 of the
            // split picks out.
            assertEquals(List.of("t2"), rows(s, "SHOW TABLES IN st_db").stream().map(r -> r.split("\\|")[1]).toList());
            // Leading and trailing spaces and a trailing semicolon are accepted.
            assertFalse(s.execute("  DROP TABLE st_db.t2 ;  "));
            assertEquals(List.of(), rows(s, "SHOW TABLES IN st_db"));
        }
    }

    // "use db;" (any case, trailing semicolon) makes db current for later unqualified statements,
    // {fn DATABASE()} and getCatalog(); it gives neither a result set nor a count.
    @Test
    void useSwitchesCurrentDatabase() throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            s.execute("CREATE DATABASE IF NOT EXISTS st_db2");
            // A new connection starts in default, even though other tests switch databases on
            // their own connections.
            assertEquals("default", c.getCatalog());
            assertFalse(s.execute("use st_db2;"));
            assertEquals(-1, s.getUpdateCount());
            assertEquals("st_db2", c.getCatalog());
            s.execute("CREATE TABLE u (x int)");
            assertEquals(0, s.executeUpdate("INSERT INTO u VALUES (7)"));
            assertEquals(List.of("7"), rows(s, "SELECT x FROM st_db2.u"));
            // Unqualified u resolves in st_db2, and the escape {fn DATABASE()} gives the same name
            // as current_database().
            assertEquals(List.of("st_db2|st_db2|7"), rows(s, "SELECT {fn DATABASE()}, current_database(), x FROM u"));
            // USE run through executeUpdate gives 0, whereas through execute it gave false and -1.
            assertEquals(0, s.executeUpdate("USE default"));
            assertEquals(List.of("default"), rows(s, "SELECT {fn DATABASE()}"));
        }
    }
}
