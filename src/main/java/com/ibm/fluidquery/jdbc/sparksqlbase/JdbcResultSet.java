/*
 * Adapts a driver row cursor and its column descriptions to JDBC's forward-only, read-only
 * ResultSet contract. next() pulls one row at a time from the cursor and stops at the owning
 * statement's row limit. The typed getters all go through one private reader that checks the
 * cursor state and the column index, records whether the value was SQL NULL, and hands conversion
 * to the column value. Label-based getters resolve the label to an index first. Every scrolling,
 * update and optional-type method throws a feature-not-supported exception. close() releases the
 * cursor and tells the owning JdbcStatement.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * A forward-only, read-only java.sql.ResultSet over a driver result (a query result or a
 * metadata cursor); the columns are BaseColumns numbered from 1.
 */
public class JdbcResultSet implements ResultSet {

    /**
     * The statement that produced these rows. When it is a JdbcStatement, its maxRows caps next()
     * and it is told when this result set closes; any other Statement is only returned by
     * getStatement.
     */
    private final Statement statement;
    /**
     * Source of row data: next() advances it with fetch(1), value() reads the current row's
     * columns from it, and close() closes it.
     */
    private final MetaDataResultSet rows;
    /**
     * Column descriptions numbered from 1. They supply the column count for index checks, label
     * and name for findColumn, and the sqlType that picks how each value is read and converted.
     */
    private final MetaDataOptions columns;
    /**
     * Passed to every ColumnValue conversion, which uses it to report values that cannot be
     * converted.
     */
    private final ErrorFactory errors;
    /**
     * Set once by close() and never cleared. checkOpen() then makes every supported method fail
     * with HY010.
     */
    private boolean closed;
    /**
     * Result of the most recent value() call; only getters on a current row update it, so
     * findColumn or next() leave it unchanged.
     */
    private boolean wasNull;
    /**
     * True only while next() has most recently returned true; value() refuses to read without it,
     * and getRow and isFirst depend on it.
     */
    private boolean onRow;
    /**
     * Sticky end flag: once next() returns false it stays true, so later next() calls return false
     * without calling the cursor again.
     */
    private boolean afterLast;
    /**
     * Count of rows delivered so far; it is never reset, so after the end it still holds the
     * number of rows read, which isAfterLast relies on.
     */
    private int row;
    /**
     * Only stored and returned by the fetch size accessors; nothing in this class sends it to the
     * cursor.
     */
    private int fetchSize;

    /**
     * Stores its arguments as given without checking them; the result set starts before the first
     * row, with row 0 and both cursor flags false.
     */
    public JdbcResultSet(Statement statement, MetaDataResultSet rows, MetaDataOptions columns, ErrorFactory errors) {
        this.statement = statement;
        this.rows = rows;
        this.columns = columns;
        this.errors = errors;
    }

    /**
     * Guard called first by every supported operation except close, isClosed, unwrap and
     * isWrapperFor.
     */
    private void checkOpen() throws SQLException {
        if (closed)
            throw new SQLException("The result set is closed.", "HY010");
    }

    /**
     * Returns rather than throws, so callers write "throw unsupported(...)"; every method built on
     * it throws without calling checkOpen, so a closed result set still reports HYC00 for these
     * calls, not HY010.
     */
    private static SQLFeatureNotSupportedException unsupported(String method) {
        return new SQLFeatureNotSupportedException("Optional feature not implemented: ResultSet." + method + ".", "HYC00");
    }

    /** The value of column in the current row; sets wasNull. */
    private ColumnValue value(int column) throws SQLException {
        // The checks run in order: closed (HY010), no current row (24000), then index range
        // (07009). So reading column 0 before next() reports the missing row, not the bad index.
        checkOpen();
        if (!onRow)
            throw new SQLException("The result set has no current row.", "24000");
        // Upper bound comes from the column descriptions; with 3 columns, index 4 fails with the
        // message "out of range 1..3".
        if (column < 1 || column > columns.getColumnCount())
            throw new SQLException("Column index " + column + " is out of range 1.." + columns.getColumnCount() + ".", "07009");
        // The column's declared sqlType is passed to the cursor, so the same row position can be
        // read differently per column type.
        ColumnValue v = rows.getValue(column, columns.getColumn(column).sqlType);
        // A null ColumnValue and a value that reports isNull are treated alike. Returning null
        // lets each typed getter substitute its JDBC default: 0, false or null.
        wasNull = v == null || v.isNull();
        return wasNull ? null : v;
    }

    @Override
    public boolean next() throws SQLException {
        checkOpen();
        // A non-JdbcStatement gives a limit of 0, which means no limit.
        int maxRows = statement instanceof JdbcStatement ? ((JdbcStatement) statement).maxRows : 0;
        // Short-circuit order matters: after the end, or when the limit is reached, rows.fetch is
        // not called at all. With maxRows 2, the first two calls fetch rows 1 and 2. The third
        // sees row 2 >= 2 and returns false without asking the cursor, even if more rows exist.
        onRow = !afterLast && !(maxRows > 0 && row >= maxRows) && rows.fetch(1);
        // row only grows on a successful fetch, so it equals the number of rows returned so far.
        if (onRow)
            row++;
        else
            afterLast = true;
        return onRow;
    }

    @Override
    public void close() throws SQLException {
        // Repeated calls do nothing, so the cursor is closed and the statement is notified at most
        // once.
        if (closed)
            return;
        // closed is set before the cursor is closed. If rows.close() throws, the result set still
        // counts as closed, but the statement is not told through resultClosed.
        closed = true;
        onRow = false;
        rows.close();
        if (statement instanceof JdbcStatement)
            ((JdbcStatement) statement).resultClosed(this);
    }

    /**
     * Does not call checkOpen, so it is always answerable, including after close.
     */
    @Override
    public boolean isClosed() {
        return closed;
    }

    /**
     * Reflects only the last column actually read on a current row. Before any getter call it is
     * false.
     */
    @Override
    public boolean wasNull() throws SQLException {
        checkOpen();
        return wasNull;
    }

    /**
     * Matching ignores case, in two passes. The first pass compares each column's label, or its
     * name when the label is null. The second pass compares names only. So a label always wins
     * over another column's name. Example: column 1 named "total" and column 2 labeled "TOTAL":
     * "total" returns 2. A null columnLabel causes a NullPointerException when there is at least
     * one column; no match gives 42S22.
     */
    @Override
    public int findColumn(String columnLabel) throws SQLException {
        checkOpen();
        for (int i = 1; i <= columns.getColumnCount(); i++) {
            BaseColumn c = columns.getColumn(i);
            if (columnLabel.equalsIgnoreCase(c.label != null ? c.label : c.name))
                return i;
        }
        // Reached only when no label matched, so a column can still be found by its underlying
        // name when it has a different label.
        for (int i = 1; i <= columns.getColumnCount(); i++) {
            if (columnLabel.equalsIgnoreCase(columns.getColumn(i).name))
                return i;
        }
        throw new SQLException("The result set has no column " + columnLabel + ".", "42S22");
    }

    /**
     * Builds a new metadata object over the same column descriptions on every call; it does not
     * need a current row.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        return new JdbcResultSetMetaData(columns);
    }

    /**
     * The conversion itself, including the meaning of its first argument, belongs to ColumnValue.
     */
    @Override
    public String getString(int columnIndex) throws SQLException {
        ColumnValue v = value(columnIndex);
        return v == null ? null : v.getString(-1, errors);
    }

    /**
     * A SQL NULL reads as false; use wasNull() to tell it apart from a real false.
     */
    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        ColumnValue v = value(columnIndex);
        return v != null && v.getBoolean(errors);
    }

    /**
     * SQL NULL becomes 0 for this and the other numeric primitive getters below. Range or format
     * problems are raised by the ColumnValue conversion through errors.
     */
    @Override
    public byte getByte(int columnIndex) throws SQLException {
        ColumnValue v = value(columnIndex);
        return v == null ? 0 : v.getByte(errors);
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {
        ColumnValue v = value(columnIndex);
        return v == null ? 0 : v.getShort(errors);
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        ColumnValue v = value(columnIndex);
        return v == null ? 0 : v.getInt(errors);
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        ColumnValue v = value(columnIndex);
        return v == null ? 0 : v.getLong(errors);
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException {
        ColumnValue v = value(columnIndex);
        return v == null ? 0 : v.getFloat(errors);
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        ColumnValue v = value(columnIndex);
        return v == null ? 0 : v.getDouble(errors);
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        ColumnValue v = value(columnIndex);
        return v == null ? null : v.getBigDecimal(errors);
    }

    /**
     * Rounds the full-precision value to the requested scale with HALF_UP. For example 2.345 with
     * scale 2 gives 2.35 and 2.344 gives 2.34. A negative scale rounds left of the point: 1250
     * with scale -2 gives 1.3E+3.
     */
    @Override
    @Deprecated
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        BigDecimal v = getBigDecimal(columnIndex);
        return v == null ? null : v.setScale(scale, java.math.RoundingMode.HALF_UP);
    }

    /**
     * The whole value is returned as one array; getBinaryStream builds on it.
     */
    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        ColumnValue v = value(columnIndex);
        return v == null ? null : v.getBytes(Integer.MAX_VALUE, errors);
    }

    @Override
    public Date getDate(int columnIndex) throws SQLException {
        ColumnValue v = value(columnIndex);
        return v == null ? null : v.getDate(errors);
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException {
        ColumnValue v = value(columnIndex);
        return v == null ? null : v.getTime(errors);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        ColumnValue v = value(columnIndex);
        return v == null ? null : v.getTimestamp(errors);
    }

    /**
     * The Java type returned is chosen by ColumnValue from the column's declared sqlType, the same
     * type used when reading the value in value().
     */
    @Override
    public Object getObject(int columnIndex) throws SQLException {
        ColumnValue v = value(columnIndex);
        return v == null ? null : v.getJavaObject(columns.getColumn(columnIndex).sqlType, errors);
    }

    /**
     * The stream wraps bytes already read in full, so it holds the whole value in memory and stays
     * readable after next() or close().
     */
    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        byte[] v = getBytes(columnIndex);
        return v == null ? null : new ByteArrayInputStream(v);
    }

    /**
     * Like getBinaryStream, this reads the whole string first and wraps it, so the reader does not
     * depend on the cursor afterwards.
     */
    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        String v = getString(columnIndex);
        return v == null ? null : new StringReader(v);
    }

    /**
     * National-character strings are read the same way as getString, with the same null handling.
     */
    @Override
    public String getNString(int columnIndex) throws SQLException {
        return getString(columnIndex);
    }

    /**
     * Every label-based getter from here resolves the label with findColumn and then delegates, so
     * it has the same lookup rules and errors plus those of the index form.
     */
    @Override
    public String getString(String columnLabel) throws SQLException {
        return getString(findColumn(columnLabel));
    }

    @Override
    public boolean getBoolean(String columnLabel) throws SQLException {
        return getBoolean(findColumn(columnLabel));
    }

    @Override
    public byte getByte(String columnLabel) throws SQLException {
        return getByte(findColumn(columnLabel));
    }

    @Override
    public short getShort(String columnLabel) throws SQLException {
        return getShort(findColumn(columnLabel));
    }

    @Override
    public int getInt(String columnLabel) throws SQLException {
        return getInt(findColumn(columnLabel));
    }

    @Override
    public long getLong(String columnLabel) throws SQLException {
        return getLong(findColumn(columnLabel));
    }

    @Override
    public float getFloat(String columnLabel) throws SQLException {
        return getFloat(findColumn(columnLabel));
    }

    @Override
    public double getDouble(String columnLabel) throws SQLException {
        return getDouble(findColumn(columnLabel));
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return getBigDecimal(findColumn(columnLabel));
    }

    @Override
    public byte[] getBytes(String columnLabel) throws SQLException {
        return getBytes(findColumn(columnLabel));
    }

    @Override
    public Date getDate(String columnLabel) throws SQLException {
        return getDate(findColumn(columnLabel));
    }

    @Override
    public Time getTime(String columnLabel) throws SQLException {
        return getTime(findColumn(columnLabel));
    }

    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        return getTimestamp(findColumn(columnLabel));
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException {
        return getObject(findColumn(columnLabel));
    }

    /**
     * May return a plain Statement that is not a JdbcStatement; in that case it was never used for
     * row limits or close notification.
     */
    @Override
    public Statement getStatement() throws SQLException {
        checkOpen();
        return statement;
    }

    /**
     * Returns 0 both before the first row and after the end, even though row keeps the count of
     * rows read.
     */
    @Override
    public int getRow() throws SQLException {
        checkOpen();
        return onRow ? row : 0;
    }

    /**
     * An empty result set answers true here until the first next() call. After that call,
     * afterLast is true and it answers false.
     */
    @Override
    public boolean isBeforeFirst() throws SQLException {
        checkOpen();
        return row == 0 && !afterLast;
    }

    /**
     * row > 0 keeps an empty result set from ever reporting after-last. A set that returned rows
     * reports true once next() has returned false.
     */
    @Override
    public boolean isAfterLast() throws SQLException {
        checkOpen();
        return afterLast && row > 0;
    }

    /**
     * True only while positioned on row 1; false once next() moves past it or the end is reached.
     */
    @Override
    public boolean isFirst() throws SQLException {
        checkOpen();
        return onRow && row == 1;
    }

    /**
     * Fixed answers matching the implementation: rows are read one way only and cannot be updated.
     */
    @Override
    public int getType() throws SQLException {
        checkOpen();
        return TYPE_FORWARD_ONLY;
    }

    @Override
    public int getConcurrency() throws SQLException {
        checkOpen();
        return CONCUR_READ_ONLY;
    }

    /**
     * Always reports CLOSE_CURSORS_AT_COMMIT; nothing in this class acts on commits.
     */
    @Override
    public int getHoldability() throws SQLException {
        checkOpen();
        return CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public int getFetchDirection() throws SQLException {
        checkOpen();
        return FETCH_FORWARD;
    }

    /**
     * Only FETCH_FORWARD is accepted, and it changes nothing; any other direction throws HYC00.
     */
    @Override
    public void setFetchDirection(int direction) throws SQLException {
        checkOpen();
        if (direction != FETCH_FORWARD)
            throw unsupported("setFetchDirection");
    }

    /** Kept as the hint getFetchSize answers; the rows per fetch are set on the statement. */
    @Override
    public void setFetchSize(int rows) throws SQLException {
        // Zero is accepted and stored like any other non-negative value; negative sizes fail with
        // HY024 and keep the previous value.
        checkOpen();
        if (rows < 0)
            throw new SQLException("The fetch size is negative.", "HY024");
        fetchSize = rows;
    }

    @Override
    public int getFetchSize() throws SQLException {
        checkOpen();
        return fetchSize;
    }

    /**
     * Always returns null because this class never records warnings. clearWarnings correspondingly
     * only checks that the set is open.
     */
    @Override
    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException {
        checkOpen();
    }

    /**
     * Unwraps only to types this object already implements, such as ResultSet or this class.
     * Anything else fails with HY000. Neither wrapper method checks whether the set is closed.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this))
            return (T) this;
        throw new SQLException("Not a wrapper for " + iface.getName(), "HY000");
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }

    /**
     * Typed getObject is not offered; callers must use the plain getObject, whose Java type
     * follows the column's sqlType.
     */
    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        throw unsupported("getObject(int, Class)");
    }

    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        throw unsupported("getObject(String, Class)");
    }

    /**
     * The cursor only moves forward one row at a time through next(). absolute, first, last,
     * beforeFirst, afterLast, previous and relative all throw HYC00.
     */
    @Override
    public boolean absolute(int row) throws SQLException {
        throw unsupported("absolute(int)");
    }

    @Override
    public void afterLast() throws java.sql.SQLException {
        throw unsupported("afterLast()");
    }

    @Override
    public void beforeFirst() throws java.sql.SQLException {
        throw unsupported("beforeFirst()");
    }

    @Override
    public void cancelRowUpdates() throws java.sql.SQLException {
        throw unsupported("cancelRowUpdates()");
    }

    @Override
    public void deleteRow() throws java.sql.SQLException {
        throw unsupported("deleteRow()");
    }

    @Override
    public boolean first() throws java.sql.SQLException {
        throw unsupported("first()");
    }

    /**
     * Array, Blob, Clob, NClob, Ref, RowId, SQLXML and URL column types have no getters; use
     * getBytes or getString on such columns.
     */
    @Override
    public java.sql.Array getArray(int columnIndex) throws SQLException {
        throw unsupported("getArray(int)");
    }

    @Override
    public java.sql.Array getArray(String columnLabel) throws SQLException {
        throw unsupported("getArray(String)");
    }

    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        throw unsupported("getAsciiStream(int)");
    }

    @Override
    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        throw unsupported("getAsciiStream(String)");
    }

    /**
     * Only the index overload rounds to a scale; the label form throws. Resolve the label with
     * findColumn and call the index form instead.
     */
    @Override
    @Deprecated
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        throw unsupported("getBigDecimal(String, int)");
    }

    /**
     * The stream getter works only by index. With a label, call findColumn and use the index
     * overload, which wraps getBytes.
     */
    @Override
    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        throw unsupported("getBinaryStream(String)");
    }

    @Override
    public java.sql.Blob getBlob(int columnIndex) throws SQLException {
        throw unsupported("getBlob(int)");
    }

    @Override
    public java.sql.Blob getBlob(String columnLabel) throws SQLException {
        throw unsupported("getBlob(String)");
    }

    /**
     * As with the binary stream, only the index overload is implemented, so resolve the label with
     * findColumn first.
     */
    @Override
    public Reader getCharacterStream(String columnLabel) throws SQLException {
        throw unsupported("getCharacterStream(String)");
    }

    @Override
    public java.sql.Clob getClob(int columnIndex) throws SQLException {
        throw unsupported("getClob(int)");
    }

    @Override
    public java.sql.Clob getClob(String columnLabel) throws SQLException {
        throw unsupported("getClob(String)");
    }

    @Override
    public java.lang.String getCursorName() throws java.sql.SQLException {
        throw unsupported("getCursorName()");
    }

    /**
     * Calendar-based date, time and timestamp getters throw; only the plain forms, converted by
     * ColumnValue, are available.
     */
    @Override
    public Date getDate(int columnIndex, java.util.Calendar cal) throws SQLException {
        throw unsupported("getDate(int, Calendar)");
    }

    @Override
    public Date getDate(String columnLabel, java.util.Calendar cal) throws SQLException {
        throw unsupported("getDate(String, Calendar)");
    }

    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        throw unsupported("getNCharacterStream(int)");
    }

    @Override
    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        throw unsupported("getNCharacterStream(String)");
    }

    @Override
    public java.sql.NClob getNClob(int columnIndex) throws SQLException {
        throw unsupported("getNClob(int)");
    }

    @Override
    public java.sql.NClob getNClob(String columnLabel) throws SQLException {
        throw unsupported("getNClob(String)");
    }

    /**
     * Unlike getNString(int), which delegates to getString, the label form throws; use getString
     * with the label instead.
     */
    @Override
    public String getNString(String columnLabel) throws SQLException {
        throw unsupported("getNString(String)");
    }

    /**
     * Custom type maps are not applied; getObject with a map throws for both index and label.
     */
    @Override
    public Object getObject(int columnIndex, java.util.Map<String, Class<?>> map) throws SQLException {
        throw unsupported("getObject(int, Map)");
    }

    @Override
    public Object getObject(String columnLabel, java.util.Map<String, Class<?>> map) throws SQLException {
        throw unsupported("getObject(String, Map)");
    }

    @Override
    public java.sql.Ref getRef(int columnIndex) throws SQLException {
        throw unsupported("getRef(int)");
    }

    @Override
    public java.sql.Ref getRef(String columnLabel) throws SQLException {
        throw unsupported("getRef(String)");
    }

    @Override
    public java.sql.RowId getRowId(int columnIndex) throws SQLException {
        throw unsupported("getRowId(int)");
    }

    @Override
    public java.sql.RowId getRowId(String columnLabel) throws SQLException {
        throw unsupported("getRowId(String)");
    }

    @Override
    public java.sql.SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw unsupported("getSQLXML(int)");
    }

    @Override
    public java.sql.SQLXML getSQLXML(String columnLabel) throws SQLException {
        throw unsupported("getSQLXML(String)");
    }

    @Override
    public Time getTime(int columnIndex, java.util.Calendar cal) throws SQLException {
        throw unsupported("getTime(int, Calendar)");
    }

    @Override
    public Time getTime(String columnLabel, java.util.Calendar cal) throws SQLException {
        throw unsupported("getTime(String, Calendar)");
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, java.util.Calendar cal) throws SQLException {
        throw unsupported("getTimestamp(int, Calendar)");
    }

    @Override
    public Timestamp getTimestamp(String columnLabel, java.util.Calendar cal) throws SQLException {
        throw unsupported("getTimestamp(String, Calendar)");
    }

    @Override
    public java.net.URL getURL(int columnIndex) throws SQLException {
        throw unsupported("getURL(int)");
    }

    @Override
    public java.net.URL getURL(String columnLabel) throws SQLException {
        throw unsupported("getURL(String)");
    }

    /**
     * The deprecated unicode stream getters throw for both index and label.
     */
    @Override
    @Deprecated
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        throw unsupported("getUnicodeStream(int)");
    }

    @Override
    @Deprecated
    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
        throw unsupported("getUnicodeStream(String)");
    }

    /**
     * Insert-row operations throw, so there is no insert row to move to or insert from.
     */
    @Override
    public void insertRow() throws java.sql.SQLException {
        throw unsupported("insertRow()");
    }

    /**
     * isLast would need to look ahead one row, which next() never does, so it throws rather than
     * answer.
     */
    @Override
    public boolean isLast() throws java.sql.SQLException {
        throw unsupported("isLast()");
    }

    @Override
    public boolean last() throws java.sql.SQLException {
        throw unsupported("last()");
    }

    @Override
    public void moveToCurrentRow() throws java.sql.SQLException {
        throw unsupported("moveToCurrentRow()");
    }

    @Override
    public void moveToInsertRow() throws java.sql.SQLException {
        throw unsupported("moveToInsertRow()");
    }

    @Override
    public boolean previous() throws java.sql.SQLException {
        throw unsupported("previous()");
    }

    @Override
    public void refreshRow() throws java.sql.SQLException {
        throw unsupported("refreshRow()");
    }

    @Override
    public boolean relative(int rows) throws SQLException {
        throw unsupported("relative(int)");
    }

    /**
     * Row change detection always throws, since no row can be changed through this result set.
     */
    @Override
    public boolean rowDeleted() throws java.sql.SQLException {
        throw unsupported("rowDeleted()");
    }

    @Override
    public boolean rowInserted() throws java.sql.SQLException {
        throw unsupported("rowInserted()");
    }

    @Override
    public boolean rowUpdated() throws java.sql.SQLException {
        throw unsupported("rowUpdated()");
    }

    /**
     * Every updateXxx method from here on throws HYC00, which keeps the result set read-only as
     * getConcurrency reports. None of them checks whether the set is closed.
     */
    @Override
    public void updateArray(int columnIndex, java.sql.Array x) throws SQLException {
        throw unsupported("updateArray(int, Array)");
    }

    @Override
    public void updateArray(String columnLabel, java.sql.Array x) throws SQLException {
        throw unsupported("updateArray(String, Array)");
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        throw unsupported("updateAsciiStream(int, InputStream)");
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw unsupported("updateAsciiStream(int, InputStream, int)");
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw unsupported("updateAsciiStream(int, InputStream, long)");
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        throw unsupported("updateAsciiStream(String, InputStream)");
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw unsupported("updateAsciiStream(String, InputStream, int)");
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw unsupported("updateAsciiStream(String, InputStream, long)");
    }

    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        throw unsupported("updateBigDecimal(int, BigDecimal)");
    }

    @Override
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
        throw unsupported("updateBigDecimal(String, BigDecimal)");
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        throw unsupported("updateBinaryStream(int, InputStream)");
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw unsupported("updateBinaryStream(int, InputStream, int)");
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw unsupported("updateBinaryStream(int, InputStream, long)");
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        throw unsupported("updateBinaryStream(String, InputStream)");
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw unsupported("updateBinaryStream(String, InputStream, int)");
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw unsupported("updateBinaryStream(String, InputStream, long)");
    }

    @Override
    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
        throw unsupported("updateBlob(int, InputStream)");
    }

    @Override
    public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
        throw unsupported("updateBlob(int, InputStream, long)");
    }

    @Override
    public void updateBlob(int columnIndex, java.sql.Blob x) throws SQLException {
        throw unsupported("updateBlob(int, Blob)");
    }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
        throw unsupported("updateBlob(String, InputStream)");
    }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
        throw unsupported("updateBlob(String, InputStream, long)");
    }

    @Override
    public void updateBlob(String columnLabel, java.sql.Blob x) throws SQLException {
        throw unsupported("updateBlob(String, Blob)");
    }

    @Override
    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        throw unsupported("updateBoolean(int, boolean)");
    }

    @Override
    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        throw unsupported("updateBoolean(String, boolean)");
    }

    @Override
    public void updateByte(int columnIndex, byte x) throws SQLException {
        throw unsupported("updateByte(int, byte)");
    }

    @Override
    public void updateByte(String columnLabel, byte x) throws SQLException {
        throw unsupported("updateByte(String, byte)");
    }

    @Override
    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        throw unsupported("updateBytes(int, byte[])");
    }

    @Override
    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        throw unsupported("updateBytes(String, byte[])");
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw unsupported("updateCharacterStream(int, Reader)");
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        throw unsupported("updateCharacterStream(int, Reader, int)");
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw unsupported("updateCharacterStream(int, Reader, long)");
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
        throw unsupported("updateCharacterStream(String, Reader)");
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
        throw unsupported("updateCharacterStream(String, Reader, int)");
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        throw unsupported("updateCharacterStream(String, Reader, long)");
    }

    @Override
    public void updateClob(int columnIndex, Reader reader) throws SQLException {
        throw unsupported("updateClob(int, Reader)");
    }

    @Override
    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
        throw unsupported("updateClob(int, Reader, long)");
    }

    @Override
    public void updateClob(int columnIndex, java.sql.Clob x) throws SQLException {
        throw unsupported("updateClob(int, Clob)");
    }

    @Override
    public void updateClob(String columnLabel, Reader reader) throws SQLException {
        throw unsupported("updateClob(String, Reader)");
    }

    @Override
    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
        throw unsupported("updateClob(String, Reader, long)");
    }

    @Override
    public void updateClob(String columnLabel, java.sql.Clob x) throws SQLException {
        throw unsupported("updateClob(String, Clob)");
    }

    @Override
    public void updateDate(int columnIndex, Date x) throws SQLException {
        throw unsupported("updateDate(int, Date)");
    }

    @Override
    public void updateDate(String columnLabel, Date x) throws SQLException {
        throw unsupported("updateDate(String, Date)");
    }

    @Override
    public void updateDouble(int columnIndex, double x) throws SQLException {
        throw unsupported("updateDouble(int, double)");
    }

    @Override
    public void updateDouble(String columnLabel, double x) throws SQLException {
        throw unsupported("updateDouble(String, double)");
    }

    @Override
    public void updateFloat(int columnIndex, float x) throws SQLException {
        throw unsupported("updateFloat(int, float)");
    }

    @Override
    public void updateFloat(String columnLabel, float x) throws SQLException {
        throw unsupported("updateFloat(String, float)");
    }

    @Override
    public void updateInt(int columnIndex, int x) throws SQLException {
        throw unsupported("updateInt(int, int)");
    }

    @Override
    public void updateInt(String columnLabel, int x) throws SQLException {
        throw unsupported("updateInt(String, int)");
    }

    @Override
    public void updateLong(int columnIndex, long x) throws SQLException {
        throw unsupported("updateLong(int, long)");
    }

    @Override
    public void updateLong(String columnLabel, long x) throws SQLException {
        throw unsupported("updateLong(String, long)");
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw unsupported("updateNCharacterStream(int, Reader)");
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw unsupported("updateNCharacterStream(int, Reader, long)");
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
        throw unsupported("updateNCharacterStream(String, Reader)");
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        throw unsupported("updateNCharacterStream(String, Reader, long)");
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader) throws SQLException {
        throw unsupported("updateNClob(int, Reader)");
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
        throw unsupported("updateNClob(int, Reader, long)");
    }

    @Override
    public void updateNClob(int columnIndex, java.sql.NClob nClob) throws SQLException {
        throw unsupported("updateNClob(int, NClob)");
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader) throws SQLException {
        throw unsupported("updateNClob(String, Reader)");
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
        throw unsupported("updateNClob(String, Reader, long)");
    }

    @Override
    public void updateNClob(String columnLabel, java.sql.NClob nClob) throws SQLException {
        throw unsupported("updateNClob(String, NClob)");
    }

    @Override
    public void updateNString(int columnIndex, String nString) throws SQLException {
        throw unsupported("updateNString(int, String)");
    }

    @Override
    public void updateNString(String columnLabel, String nString) throws SQLException {
        throw unsupported("updateNString(String, String)");
    }

    /**
     * Setting a column to NULL is rejected the same way as any other update.
     */
    @Override
    public void updateNull(int columnIndex) throws SQLException {
        throw unsupported("updateNull(int)");
    }

    @Override
    public void updateNull(String columnLabel) throws SQLException {
        throw unsupported("updateNull(String)");
    }

    @Override
    public void updateObject(int columnIndex, Object x) throws SQLException {
        throw unsupported("updateObject(int, Object)");
    }

    @Override
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
        throw unsupported("updateObject(int, Object, int)");
    }

    @Override
    public void updateObject(String columnLabel, Object x) throws SQLException {
        throw unsupported("updateObject(String, Object)");
    }

    @Override
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
        throw unsupported("updateObject(String, Object, int)");
    }

    @Override
    public void updateRef(int columnIndex, java.sql.Ref x) throws SQLException {
        throw unsupported("updateRef(int, Ref)");
    }

    @Override
    public void updateRef(String columnLabel, java.sql.Ref x) throws SQLException {
        throw unsupported("updateRef(String, Ref)");
    }

    /**
     * Committing row changes is rejected like the column updates before and after it, so cursor
     * state is never altered by update calls.
     */
    @Override
    public void updateRow() throws java.sql.SQLException {
        throw unsupported("updateRow()");
    }

    @Override
    public void updateRowId(int columnIndex, java.sql.RowId x) throws SQLException {
        throw unsupported("updateRowId(int, RowId)");
    }

    @Override
    public void updateRowId(String columnLabel, java.sql.RowId x) throws SQLException {
        throw unsupported("updateRowId(String, RowId)");
    }

    @Override
    public void updateSQLXML(int columnIndex, java.sql.SQLXML xmlObject) throws SQLException {
        throw unsupported("updateSQLXML(int, SQLXML)");
    }

    @Override
    public void updateSQLXML(String columnLabel, java.sql.SQLXML xmlObject) throws SQLException {
        throw unsupported("updateSQLXML(String, SQLXML)");
    }

    @Override
    public void updateShort(int columnIndex, short x) throws SQLException {
        throw unsupported("updateShort(int, short)");
    }

    @Override
    public void updateShort(String columnLabel, short x) throws SQLException {
        throw unsupported("updateShort(String, short)");
    }

    @Override
    public void updateString(int columnIndex, String x) throws SQLException {
        throw unsupported("updateString(int, String)");
    }

    @Override
    public void updateString(String columnLabel, String x) throws SQLException {
        throw unsupported("updateString(String, String)");
    }

    @Override
    public void updateTime(int columnIndex, Time x) throws SQLException {
        throw unsupported("updateTime(int, Time)");
    }

    @Override
    public void updateTime(String columnLabel, Time x) throws SQLException {
        throw unsupported("updateTime(String, Time)");
    }

    @Override
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        throw unsupported("updateTimestamp(int, Timestamp)");
    }

    /**
     * The last update overload. Like the rest, it throws before looking at its arguments, so even
     * a null value gives HYC00.
     */
    @Override
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
        throw unsupported("updateTimestamp(String, Timestamp)");
    }
}
