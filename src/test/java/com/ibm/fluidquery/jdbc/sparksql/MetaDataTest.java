// DatabaseMetaData over two databases holding tables and a view, in each result mode.
package com.ibm.fluidquery.jdbc.sparksql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

public class MetaDataTest {

    /**
     * Each mode is passed as resultMode; tablesInEachMode and columnsInEachMode repeat all their
     * checks once per mode.
     */
    private static final String[] MODES = {"native", "mixed", "describe"};

    /**
     * properties is appended after the port, so it is empty or begins with ';'.
     */
    private static Connection connect(String properties) throws SQLException {
        return DriverManager.getConnection("jdbc:fluidquery:sparksql://" + SparkThriftServer.host() + ":"
                + SparkThriftServer.binaryPort() + properties);
    }

    // Now and then the server's embedded metastore answers the metadata requests of a new session from a stale store,
    // with no rows (Spark's own JDBC client sees the same): such a session is replaced by a new one.
    private static Connection connectSeeingObjects(String properties) throws SQLException {
        // At most five sessions are tried, and the first one that lists an md table is kept. On
        // the fifth try (i == 4) the connection is returned even with no rows, so the test's own
        // assertions report the failure. Rejected connections are closed, and the try block closes
        // the probe result set either way.
        for (int i = 0;; i++) {
            Connection c = connect(properties);
            try (ResultSet rs = c.getMetaData().getTables(null, "md%", "%", null)) {
                if (rs.next() || i == 4) {
                    return c;
                }
            }
            c.close();
        }
    }

    @BeforeAll
    static void createObjects() throws SQLException {
        // Runs once before any test. It creates two databases, a four-column table with column and
        // table comments, a view over it, and a one-column table in the other database. Every test
        // reads these objects.
        try (Connection c = connect(""); Statement s = c.createStatement()) {
            s.execute("create database md_a");
            s.execute("create database md_b");
            s.execute("create table md_a.t1 (a int comment 'the a', b decimal(10,2), c varchar(10), d timestamp) "
                    + "comment 'first table'");
            s.execute("create view md_a.v1 as select a from md_a.t1");
            s.execute("create table md_b.t2 (x bigint)");
        }
    }

    // the given columns of every row, joined by '|'
    private static List<String> rows(ResultSet rs, int... columns) throws SQLException {
        // Reads the result set to its end and closes it, so each result set can be passed here
        // only once. A SQL NULL comes out as the text null, and a result set with no rows gives an
        // empty list. For example, columns 2 and 3 of a row with md_a and t1 give md_a|t1.
        List<String> rows = new ArrayList<>();
        while (rs.next()) {
            StringBuilder row = new StringBuilder();
            for (int i : columns) {
                row.append(row.length() == 0 ? "" : "|").append(rs.getString(i));
            }
            rows.add(row.toString());
        }
        rs.close();
        return rows;
    }

    private static String columnNames(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        StringBuilder names = new StringBuilder();
        // Names come from the result set metadata, not from a row, so this works on empty results
        // and leaves the cursor untouched.
        for (int i = 1; i <= md.getColumnCount(); i++) {
            names.append(i == 1 ? "" : ",").append(md.getColumnName(i));
        }
        return names.toString();
    }

    @Test
    void tablesInEachMode() throws SQLException {
        for (String mode : MODES) {
            try (Connection c = connectSeeingObjects(";resultMode=" + mode)) {
                DatabaseMetaData md = c.getMetaData();
                // Rows appear ordered by schema, then name. Columns 1 to 4 and 10 are picked, so
                // catalog and REF_GENERATION must be null.
                ResultSet rs = md.getTables(null, "md%", "%", null);
                assertEquals("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,TABLE_TYPE,REMARKS,TYPE_CAT,TYPE_SCHEM,TYPE_NAME,"
                        + "SELF_REFERENCING_COL_NAME,REF_GENERATION", columnNames(rs));
                assertEquals(List.of("null|md_a|t1|TABLE|null", "null|md_a|v1|VIEW|null",
                        "null|md_b|t2|TABLE|null"), rows(rs, 1, 2, 3, 4, 10), mode);
                assertEquals(List.of("md_a|v1"), rows(md.getTables(null, "md%", "%", new String[] {"VIEW"}), 2, 3),
                        mode);
                // A null table name pattern matches every table; the type filter TABLE leaves out
                // v1.
                assertEquals(List.of("md_a|t1", "md_b|t2"),
                        rows(md.getTables(null, "md%", null, new String[] {"TABLE"}), 2, 3), mode);
                // Backtick-quoted names are taken as exact names, and an empty catalog is accepted
                // like null.
                assertEquals(List.of("md_a|t1|TABLE"), rows(md.getTables("", "`md_a`", "`t1`", null), 2, 3, 4),
                        mode);
                // a schema pattern the server refuses (a glob star) is an error, not an empty list
                assertThrows(SQLException.class, () -> rows(md.getTables(null, "*", "%", null), 2), mode);
                // getObject gives each value as the result set's metadata types it, null only for NULL
                rs = md.getTables(null, "md_a", "t1", null);
                assertTrue(rs.next());
                // getObject and wasNull are checked by name and by index; wasNull reflects the
                // last value read.
                assertEquals(List.of("t1", "TABLE"), Arrays.asList(rs.getObject("TABLE_NAME"), rs.getObject(4)), mode);
                assertFalse(rs.wasNull());
                assertNull(rs.getObject("TABLE_CAT"));
                assertTrue(rs.wasNull());
                rs.close();
                if (mode.equals("describe")) {
                    // a listing closed after its first row leaves an open one in its own database
                    ResultSet first = md.getTables(null, "md_a", "%", null);
                    assertTrue(first.next());
                    rs = md.getTables(null, "md_b", "%", null);
                    assertTrue(rs.next());
                    rs.close();
                    // The first listing continues after md_b was listed and closed, and its
                    // remaining row is v1.
                    assertEquals(List.of("md_a|v1"), rows(first, 2, 3));
                }
                // The pattern t_ matches t1 and not v1, so exactly one remark comes back.
                if (!mode.equals("describe")) {
                    // the server's table comment; the describe walk reads no remarks from Spark's describe output
                    assertEquals(List.of("first table"), rows(md.getTables(null, "md_a", "t_", null), 5), mode);
                }
            }
        }
    }

    @Test
    void columnsInEachMode() throws SQLException {
        // native: Spark's GetColumns values (byte sizes, 0-based positions, empty remarks) as the driver maps them;
        // mixed and describe: derived from describe output
        String[][] expected = {
            {"md_a|t1|a|4|int|4|0|10|the a|0|YES", "md_a|t1|b|3|decimal(10,2)|8|2|null||1|YES",
                "md_a|t1|c|12|varchar|10|null|null||2|YES", "md_a|t1|d|93|timestamp|29|9|null||3|YES"},
            {"md_a|t1|a|4|int|10|0|10|the a|1|YES", "md_a|t1|b|3|decimal(10,2)|10|2|10|None|2|YES",
                "md_a|t1|c|12|varchar|10|null|null|None|3|YES", "md_a|t1|d|93|timestamp|29|9|null|None|4|YES"}};
        for (String mode : MODES) {
            try (Connection c = connectSeeingObjects(";resultMode=" + mode)) {
                DatabaseMetaData md = c.getMetaData();
                // Pattern % matches every column; the four columns of t1 must come back in
                // declaration order.
                ResultSet rs = md.getColumns(null, "md_a", "t1", "%");
                assertEquals("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE,TYPE_NAME,COLUMN_SIZE,BUFFER_LENGTH,"
                        + "DECIMAL_DIGITS,NUM_PREC_RADIX,NULLABLE,REMARKS,COLUMN_DEF,SQL_DATA_TYPE,SQL_DATETIME_SUB,"
                        + "CHAR_OCTET_LENGTH,ORDINAL_POSITION,IS_NULLABLE,SCOPE_CATALOG,SCOPE_SCHEMA,SCOPE_TABLE,"
                        + "SOURCE_DATA_TYPE,IS_AUTOINCREMENT,IS_GENERATEDCOLUMN", columnNames(rs));
                // expected[0] is used for native and expected[1] for both derived modes. The
                // columns read are schema, table, column, DATA_TYPE, TYPE_NAME, COLUMN_SIZE,
                // DECIMAL_DIGITS, NUM_PREC_RADIX, REMARKS, ORDINAL_POSITION and IS_NULLABLE. For
                // b, the native row has size 8, no radix, empty remarks and position 1. The
                // derived row has size 10, radix 10, remarks None and position 2.
                assertEquals(List.of(expected[mode.equals("native") ? 0 : 1]),
                        rows(rs, 2, 3, 4, 5, 6, 7, 9, 10, 12, 17, 18), mode);
                rs = md.getColumns(null, "md_a", "t1", "c");
                assertTrue(rs.next());
                // Column c is the third column: position 2 in the native 0-based numbering and 3
                // in the derived modes, hence 3 minus 1 for native.
                assertEquals(List.of("c", Types.VARCHAR, 3 - (mode.equals("native") ? 1 : 0)),
                        Arrays.asList(rs.getObject("COLUMN_NAME"), rs.getObject("DATA_TYPE"), rs.getObject(17)), mode);
                rs.close();
                // backtick-quoted names, the column pattern included; a pattern over both databases
                assertEquals(List.of("md_a|v1|a|4"), rows(md.getColumns(null, "`md_a`", "`v1`", "`a`"), 2, 3, 4, 5),
                        mode);
                // Pattern _ matches one-character names, which is every column here: a to d of t1,
                // a of v1 and x of t2. Dropping rows that end in b, c or d leaves one column per
                // object.
                assertEquals(List.of("md_a|t1|a", "md_a|v1|a", "md_b|t2|x"),
                        rows(md.getColumns(null, "md%", null, "_"), 2, 3, 4).stream()
                                .filter(r -> !r.matches(".*\\|[bcd]")).toList(), mode);
            }
        }
    }

    @Test
    void schemasTableTypesAndTypeInfo() throws SQLException {
        try (Connection c = connect("")) {
            DatabaseMetaData md = c.getMetaData();
            // The uppercase pattern MD% still finds md_a and md_b, so schema patterns here match
            // regardless of case.
            ResultSet rs = md.getSchemas(null, "MD%");
            assertEquals("TABLE_SCHEM,TABLE_CATALOG", columnNames(rs));
            assertEquals(List.of("md_a|null", "md_b|null"), rows(rs, 1, 2));
            // Only containment is checked, so other databases on the shared server do not affect
            // the result.
            assertTrue(rows(md.getSchemas(), 1).containsAll(List.of("default", "md_a", "md_b")));

            rs = md.getTableTypes();
            assertEquals("TABLE_TYPE", columnNames(rs));
            assertEquals(List.of("SYSTEM TABLE", "TABLE", "VIEW"), rows(rs, 1));

            rs = md.getTypeInfo();
            assertEquals("TYPE_NAME,DATA_TYPE,PRECISION,LITERAL_PREFIX,LITERAL_SUFFIX,CREATE_PARAMS,NULLABLE,"
                    + "CASE_SENSITIVE,SEARCHABLE,UNSIGNED_ATTRIBUTE,FIXED_PREC_SCALE,AUTO_INCREMENT,LOCAL_TYPE_NAME,"
                    + "MINIMUM_SCALE,MAXIMUM_SCALE,SQL_DATA_TYPE,SQL_DATETIME_SUB,NUM_PREC_RADIX", columnNames(rs));
            // Rows come in ascending DATA_TYPE order, from -6 for tinyint to 2003 for array;
            // string appears twice, as type 1 and as type 12. The picked columns are 1 to 10, 14,
            // 15 and 18. For tinyint that gives precision 3, literal suffix Y, minimum and maximum
            // scale 0, and radix 10.
            assertEquals(List.of("tinyint|-6|3|null|Y|null|1|false|3|false|0|0|10",
                    "bigint|-5|19|null|L|null|1|false|3|false|0|0|10",
                    "binary|-2|32767|null|null|null|1|false|2|null|null|null|null",
                    "string|1|32767|'|'|null|1|true|3|null|null|null|null",
                    "char|1|255|'|'|length|1|true|3|null|null|null|null",
                    "decimal|3|38|null|null|null|1|false|3|false|0|38|10",
                    "int|4|10|null|null|null|1|false|3|false|0|0|10",
                    "smallint|5|5|null|S|null|1|false|3|false|0|0|10",
                    "float|7|7|null|null|null|1|false|3|false|null|null|10",
                    "double|8|15|null|null|null|1|false|3|false|null|null|10",
                    "string|12|32767|'|'|null|1|true|3|null|null|null|null",
                    "varchar|12|65535|'|'|length|1|true|3|null|null|null|null",
                    "boolean|16|1|null|null|null|1|false|2|null|null|null|10",
                    "date|91|10|{d '|'}|null|1|false|3|null|null|null|null",
                    "timestamp|93|26|{ts '|'}|null|1|false|3|null|0|6|null",
                    "array|2003|2147483647|'|'|null|1|true|3|null|null|null|null"),
                    rows(rs, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 14, 15, 18));
        }
    }

    @Test
    void unsupportedMethodsAreRefusedWith6003() throws SQLException {
        try (Connection c = connect("")) {
            DatabaseMetaData md = c.getMetaData();
            // calls and names are parallel arrays: the name at each index must belong to the call
            // at the same index, because it serves as the assertion detail and as part of the
            // expected message.
            Executable[] calls = {
                () -> md.getFunctions(null, null, "%"),
                () -> md.getFunctionColumns(null, null, "%", "%"),
                () -> md.getProcedures(null, null, "%"),
                () -> md.getProcedureColumns(null, null, "%", "%"),
                () -> md.getTablePrivileges(null, "md_a", "%"),
                () -> md.getColumnPrivileges(null, "md_a", "t1", "%"),
                () -> md.getBestRowIdentifier(null, "md_a", "t1", DatabaseMetaData.bestRowSession, true),
                () -> md.getVersionColumns(null, "md_a", "t1")};
            String[] names = {"getFunctions", "getFunctionColumns", "getProcedures", "getProcedureColumns",
                "getTablePrivileges", "getColumnPrivileges", "getBestRowIdentifier", "getVersionColumns"};
            for (int i = 0; i < calls.length; i++) {
                // Each method must throw the SQLFeatureNotSupportedException subtype, not just any
                // SQLException.
                SQLException e = assertThrows(SQLFeatureNotSupportedException.class, calls[i], names[i]);
                assertEquals(6003, e.getErrorCode());
                assertEquals("HYC00", e.getSQLState());
                assertEquals("Optional feature not implemented: " + names[i] + "().", e.getMessage());
            }
        }
    }

    @Test
    void keysAndCatalogsAreEmptyWithTheirColumns() throws SQLException {
        String keys = "PKTABLE_CAT,PKTABLE_SCHEM,PKTABLE_NAME,PKCOLUMN_NAME,FKTABLE_CAT,FKTABLE_SCHEM,FKTABLE_NAME,"
                + "FKCOLUMN_NAME,KEY_SEQ,UPDATE_RULE,DELETE_RULE,FK_NAME,PK_NAME,DEFERRABILITY";
        try (Connection c = connect("")) {
            DatabaseMetaData md = c.getMetaData();
            // All five result sets are opened before any is read, and each must have its standard
            // column labels and no rows. results and columns are parallel arrays. getPrimaryKeys
            // has its own six columns and getCatalogs only TABLE_CAT.
            ResultSet[] results = {md.getImportedKeys(null, "md_a", "t1"), md.getExportedKeys(null, "md_a", "t1"),
                md.getCrossReference(null, "md_a", "t1", null, "md_b", "t2"),
                md.getPrimaryKeys(null, "md_a", "t1"), md.getCatalogs()};
            String[] columns = {keys, keys, keys, "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,KEY_SEQ,PK_NAME",
                "TABLE_CAT"};
            for (int i = 0; i < results.length; i++) {
                assertEquals(columns[i], columnNames(results[i]));
                assertFalse(results[i].next());
            }
        }
    }

    @Test
    void answersTheDriverSets() throws SQLException {
        // Two limits below trace back to these properties: getMaxCharLiteralLength gives 4000, and
        // the default isolation is 1, which is Connection.TRANSACTION_READ_UNCOMMITTED.
        try (Connection c = connect(";maxCharLiteralLength=4000;transactionMode=1")) {
            DatabaseMetaData md = c.getMetaData();
            // from the server's "show functions": every string function whose server functions exist
            assertEquals("ASCII,CONCAT,INSERT,LCASE,LEFT,LENGTH,LOCATE,LTRIM,REPEAT,REPLACE,RIGHT,RTRIM,SOUNDEX,SPACE,"
                    + "SUBSTRING,UCASE", md.getStringFunctions());
            // The numeric, time-date and system function lists are compared as exact
            // comma-separated strings, order included.
            assertEquals("ABS,ACOS,ASIN,ATAN,ATAN2,CEILING,COS,COT,DEGREES,EXP,FLOOR,LOG,LOG10,MOD,PI,POWER,RADIANS,"
                    + "RAND,ROUND,SIGN,SIN,SINH,SQRT,TAN,TANH", md.getNumericFunctions());
            assertEquals("CURDATE,CURRENT_DATE,CURTIME,CURRENT_TIME,CURRENT_TIMESTAMP,DAYOFMONTH,DAYOFYEAR,HOUR,MINUTE,"
                    + "MONTH,NOW,QUARTER,SECOND,TIMESTAMPADD,TIMESTAMPDIFF,WEEK,YEAR", md.getTimeDateFunctions());
            assertEquals("DATABASE,IFNULL", md.getSystemFunctions());
            // Only the two ends of the keyword list are checked, so words in between can change
            // without failing the test.
            assertTrue(md.getSQLKeywords().startsWith("ARRAY,BIGINT,BINARY,BOOLEAN,BUCKET,"));
            assertTrue(md.getSQLKeywords().endsWith(",TBLPROPERTIES,TERMINATED,TEXTFILE,TINYINT,TRANSFORM"));
            // Name, version and major.minor are joined with spaces, so one comparison checks all
            // four values: Spark SQL, 3.5.1, 3 and 5.
            assertEquals("Spark SQL 3.5.1 3.5", md.getDatabaseProductName() + " " + md.getDatabaseProductVersion()
                    + " " + md.getDatabaseMajorVersion() + "." + md.getDatabaseMinorVersion());
            // Identifiers are quoted with a backtick, the same quoting getTables and getColumns
            // accept above; the search string escape is a backslash.
            assertEquals("`", md.getIdentifierQuoteString());
            assertEquals("\\", md.getSearchStringEscape());
            assertEquals("Database", md.getCatalogTerm());
            assertEquals("", md.getSchemaTerm());
            // limits: from the connection properties and the driver's own values
            assertEquals("4000 1 18 128 128 128 128 " + Integer.MAX_VALUE, md.getMaxCharLiteralLength() + " "
                    + md.getDefaultTransactionIsolation() + " " + md.getMaxRowSize() + " " + md.getMaxStatementLength()
                    + " " + md.getMaxStatements() + " " + md.getMaxConnections() + " " + md.getMaxColumnsInIndex() + " "
                    + md.getMaxUserNameLength());
            // Eleven capabilities must all be reported true, and the five in the next assertion,
            // including transactions and outer joins, must all be false.
            assertTrue(md.isReadOnly() && md.storesUpperCaseIdentifiers() && md.supportsAlterTableWithDropColumn()
                    && md.supportsConvert() && md.supportsSelectForUpdate() && md.supportsCatalogsInDataManipulation()
                    && md.supportsNamedParameters() && md.supportsGetGeneratedKeys()
                    && md.supportsIntegrityEnhancementFacility() && md.supportsGroupBy() && md.supportsUnion());
            assertFalse(md.supportsTransactions() || md.supportsOuterJoins() || md.supportsStoredProcedures()
                    || md.supportsBatchUpdates() || md.supportsSavepoints());
        }
    }
}
