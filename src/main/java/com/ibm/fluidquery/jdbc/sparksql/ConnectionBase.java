/*
 * Reads a server result for the java.sql layer over the statement's protocol handler and the
 * connection's shared reply stream. fetch asks for a batch of getRowCount rows when the current
 * one is used up, then advances one row. On protocol version 6 and above, batches are tracked by
 * position and fetchOffset; below 6, they count down through rowsLeft. An empty batch or close
 * ends the operation on the server, and the metadata cursors subclass it to reuse listNames and
 * describeTable.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.sparksql.network.AbstractTransport;
import com.ibm.fluidquery.jdbc.sparksql.network.ProtocolConstants;
import com.ibm.fluidquery.jdbc.sparksqlbase.BaseStatement;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.ErrorFactory;
import com.ibm.fluidquery.jdbc.sparksqlbase.MetaDataOptions;
import com.ibm.fluidquery.jdbc.sparksqlbase.MetaDataResultSet;
import com.ibm.fluidquery.jdbc.sparksqlbase.SimpleColumnValue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * The rows of a server operation, read batch by batch through the statement's protocol handler:
 * the result set of a query and the base of the metadata cursors.
 */
public class ConnectionBase implements MetaDataResultSet {

    /** 4 for a metadata cursor. */
    public int mode;
    public boolean closed;
    public AbstractTransport protocol;
    public ProtocolStream executor;
    /** The server's descriptions of the columns read. */
    public MetaDataOptions resultSet;
    public BaseStatement ownerStatement;
    public ErrorFactory conversionContext;
    /** Index of the last row of the current batch. */
    public int fetchOffset = -1;
    public boolean hasMoreRows = true;

    /** The columns the java.sql layer shows. */
    MetaDataOptions columns;
    /** Index of the current row in the current batch. */
    int position = -1;
    /** Rows of the current row-based batch not read yet. */
    int rowsLeft;

    public ConnectionBase() {
    }

    /**
     * Copies the statement's handler, column descriptions and cursor mode; subclasses that set
     * mode after this call override the statement's mode.
     */
    public ConnectionBase(SparkSQLStatement statement) {
        initialize(statement);
    }

    @Override
    public void initialize(BaseStatement statement) {
        this.ownerStatement = statement;
        this.conversionContext = statement.connection.errorFactory;
        if (statement instanceof SparkSQLStatement) {
            SparkSQLStatement s = (SparkSQLStatement) statement;
            this.protocol = s.protocol;
            this.executor = s.executor;
            this.resultSet = s.resultSet;
            this.mode = s.cursorMode;
        }
    }

    public void setColumns(MetaDataOptions columns) {
        this.columns = columns;
    }

    public void setCursorMode(int mode) {
        this.mode = mode;
    }

    public int getPosition() {
        return position;
    }

    /** Rows asked per fetch: the statement's fetch size, else the connection default. */
    public int getRowCount() {
        if (ownerStatement.fetchSize > 0)
            return ownerStatement.fetchSize;
        return ((SparkSQLStatement) ownerStatement).getFetchSize();
    }

    @Override
    public ColumnValue getValue(int col, int ntype) throws SQLException {
        // Example: with 3 described columns, asking for column 5 returns a fresh NULL value typed
        // ntype rather than an error.
        if (col > resultSet.getColumnCount()) {
            // a column the server did not send reads as NULL
            SimpleColumnValue none = new SimpleColumnValue();
            none.sqlType = ntype;
            return none;
        }
        // Returns the column's value holder as the handler left it for the current row.
        return (ColumnValue) ((SparkSQLColumn) resultSet.getColumn(col)).valueHandler;
    }

    @Override
    public boolean fetch(int direction) throws SQLException {
        if (closed)
            return false;
        SparkSQLStatement statement = (SparkSQLStatement) ownerStatement;
        SparkSQLImplConnection connection = (SparkSQLImplConnection) statement.connection;
        // Several results can be open on one connection, so the connection and statement are
        // pointed at this result before its rows are read.
        connection.currentResultSet = this;
        statement.resultSet = resultSet;
        if (connection.protocolVersion.ordinal()
                >= ProtocolConstants.ProtocolVersion.QE_SPARKSQL_CLI_SERVICE_PROTOCOL_V6.ordinal()) {
            // Example: before the first fetch, position and fetchOffset are both -1, so a batch is
            // requested. If that batch's last row index is 2, the next two fetches only move
            // position to 1 and 2, and the fetch after that requests the next batch.
            if (position >= fetchOffset) {
                // the batch is used up: ask for the next one
                if (!hasMoreRows || 0 == executor.fetchResults(getRowCount()))
                    return end();
                position = 0;
                executor.readRow(false);
                // A negative fetchOffset after reading the first row means the batch held no rows.
                if (fetchOffset < 0)
                    return end();
            } else {
                position++;
                executor.readRow(false);
            }
            return true;
        }
        // Example: a batch of 3 sets rowsLeft to 3, and the three fetches call readRow(false),
        // readRow(false), readRow(true). Only a batch's last row is read with the last flag set; a
        // fourth fetch asks for a new batch.
        if (0 == rowsLeft) {
            int n = executor.fetchResults(getRowCount());
            if (0 == n)
                return end();
            executor.readValue(this, n);
            rowsLeft = n;
            position = -1;
        }
        position++;
        executor.readRow(1 == rowsLeft);
        rowsLeft--;
        return true;
    }

    /** No more rows: the operation is finished on the server. */
    private boolean end() throws SQLException {
        // closed is set first, so any later fetch or close does nothing more.
        closed = true;
        executor.fetchRows(this, 0, 0, false);
        return false;
    }

    @Override
    public void close() throws SQLException {
        if (closed)
            return;
        closed = true;
        // Passes the unread rows of the current row-based batch; a result already ended by fetch
        // never gets here.
        executor.fetchRows(this, rowsLeft, 0, false);
    }

    /** Another result takes the reply stream: this one is no longer the one being read. */
    public void release() {
        SparkSQLImplConnection connection = (SparkSQLImplConnection) ownerStatement.connection;
        if (connection.currentResultSet == this)
            connection.currentResultSet = null;
    }

    /**
     * Runs "show <what>" and appends to out the names matching the JDBC pattern (% and _, escape
     * \; null matches all; not a pattern: equal names), ignoring case. Returns the count appended.
     */
    public int listNames(String what, ArrayList<String> out, String pattern, boolean isPattern)
            throws SQLException {
        ArrayList<String> names = new ArrayList<String>();
        executor.queryColumns(what, names);
        Pattern regex = null;
        if (pattern != null && isPattern)
            regex = Pattern.compile(likeToRegex(pattern), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        int count = 0;
        for (String name : names) {
            // Example: "sales_%" as a pattern keeps "Sales2024", because case is ignored, _ takes
            // one character and % the rest. With isPattern false, only a name equal to "sales_%"
            // ignoring case is kept.
            boolean match = pattern == null
                    || (regex != null ? regex.matcher(name).matches() : name.equalsIgnoreCase(pattern));
            if (match) {
                out.add(name);
                count++;
            }
        }
        return count;
    }

    /** The regular expression of a JDBC LIKE pattern (% and _, escape backslash). */
    static String likeToRegex(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // Every other character is quoted, so dots and other regex characters match literally.
            // A backslash makes the next character literal, so "a\_b" matches only "a_b", and a
            // lone final backslash stays a literal backslash.
            if (c == '\\' && i + 1 < pattern.length())
                regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            else if (c == '%')
                regex.append(".*");
            else if (c == '_')
                regex.append('.');
            else
                regex.append(Pattern.quote(String.valueOf(c)));
        }
        return regex.toString();
    }

    /**
     * Runs "describe [formatted] t" into the three lists, which are emptied first. Returns the
     * number of rows.
     */
    public int describeTable(String table, ArrayList<String> names, ArrayList<String> types,
            ArrayList<String> comments, boolean formatted) throws SQLException {
        names.clear();
        types.clear();
        comments.clear();
        // The count comes from the handler's reading of the describe output; ColumnsCursor uses
        // only the rows before the first blank or '#' name.
        return executor.queryMetadata(table, names, types, comments, formatted);
    }
}
