/*
 * Lists the schemas lazily: the first fetch builds a sorted name list and each later fetch moves
 * one index along it. The list holds either the single default schema or the "show schemas" names
 * matching the pattern argument. getValue reads the name at the current index through one reused
 * value object.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.MetaDataArguments;
import com.ibm.fluidquery.jdbc.sparksqlbase.SimpleColumnValue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the schemas (Spark databases) matching the schema pattern, ordered by name: TABLE_SCHEM,
 * and TABLE_CATALOG always null.
 */
public class SchemasCursor extends ConnectionBase {

    private final SimpleColumnValue row = new SimpleColumnValue();
    private final SparkSQLImplConnection connection;
    private final MetaDataArguments params;
    private final ArrayList<String> schemaNames = new ArrayList<String>();
    private boolean pending = true;
    /**
     * Stays -1 until the first fetch, so getValue before any fetch returns NULL.
     */
    private int index = -1;

    SchemasCursor(SparkSQLStatement statement, MetaDataArguments params) {
        super(statement);
        this.connection = (SparkSQLImplConnection) statement.connection;
        this.params = params;
        mode = 4;
    }

    @Override
    public boolean fetch(int direction) throws SQLException {
        if (closed) {
            return false;
        }
        if (pending) {
            pending = false;
            String pattern = (String) params.get(2);
            // with no schema given, only the default schema if the connection asks for it
            if (connection.restrictToDefaultSchema && (pattern == null || pattern.equals("%"))) {
                schemaNames.add(connection.getDefaultSchema());
            } else {
                // Unlike ColumnsCursor, a plain name also goes through the listing, so a schema
                // the server does not list yields no row.
                listNames("schemas", schemaNames, pattern, params.isPattern(2));
            }
            // Uses natural String order, which is case-sensitive: "Sales" sorts before "archive".
            Collections.sort(schemaNames);
        }
        if (++index < schemaNames.size()) {
            return true;
        }
        closed = true;
        return false;
    }

    @Override
    public ColumnValue getValue(int columnNumber, int ntype) throws SQLException {
        // Column 1 is TABLE_SCHEM; every other column, TABLE_CATALOG included, reads NULL.
        if (columnNumber == 1 && index >= 0 && index < schemaNames.size()) {
            row.setString(schemaNames.get(index));
        } else {
            row.setNull();
        }
        return row;
    }

    @Override
    public void close() throws SQLException {
        closed = true;
    }
}
