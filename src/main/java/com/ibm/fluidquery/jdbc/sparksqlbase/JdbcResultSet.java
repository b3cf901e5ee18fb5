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

    private final Statement statement;
    private final MetaDataResultSet rows;
    private final MetaDataOptions columns;
    private final ErrorFactory errors;
    private boolean closed;
    private boolean wasNull;
    private boolean onRow;
    private boolean afterLast;
    private int row;
    private int fetchSize;

    public JdbcResultSet(Statement statement, MetaDataResultSet rows, MetaDataOptions columns, ErrorFactory errors) {
        this.statement = statement;
        this.rows = rows;
        this.columns = columns;
        this.errors = errors;
    }

    private void checkOpen() throws SQLException {
        if (closed)
            throw new SQLException("The result set is closed.", "HY010");
    }

    private static SQLFeatureNotSupportedException unsupported(String method) {
        return new SQLFeatureNotSupportedException("Optional feature not implemented: ResultSet." + method + ".", "HYC00");
    }

    /** The value of column in the current row; sets wasNull. */
    private ColumnValue value(int column) throws SQLException {
        checkOpen();
        if (!onRow)
            throw new SQLException("The result set has no current row.", "24000");
        if (column < 1 || column > columns.getColumnCount())
            throw new SQLException("Column index " + column + " is out of range 1.." + columns.getColumnCount() + ".", "07009");
        ColumnValue v = rows.getValue(column, columns.getColumn(column).sqlType);
        wasNull = v == null || v.isNull();
        return wasNull ? null : v;
    }

    @Override
    public boolean next() throws SQLException {
        checkOpen();
        int maxRows = statement instanceof JdbcStatement ? ((JdbcStatement) statement).maxRows : 0;
        onRow = !afterLast && !(maxRows > 0 && row >= maxRows) && rows.fetch(1);
        if (onRow)
            row++;
        else
            afterLast = true;
        return onRow;
    }

    @Override
    public void close() throws SQLException {
        if (closed)
            return;
        closed = true;
        onRow = false;
        rows.close();
        if (statement instanceof JdbcStatement)
            ((JdbcStatement) statement).resultClosed(this);
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public boolean wasNull() throws SQLException {
        checkOpen();
        return wasNull;
    }

    @Override
    public int findColumn(String columnLabel) throws SQLException {
        checkOpen();
        for (int i = 1; i <= columns.getColumnCount(); i++) {
            BaseColumn c = columns.getColumn(i);
            if (columnLabel.equalsIgnoreCase(c.label != null ? c.label : c.name))
                return i;
        }
        for (int i = 1; i <= columns.getColumnCount(); i++) {
            if (columnLabel.equalsIgnoreCase(columns.getColumn(i).name))
                return i;
        }
        throw new SQLException("The result set has no column " + columnLabel + ".", "42S22");
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        return new JdbcResultSetMetaData(columns);
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        ColumnValue v = value(columnIndex);
        return v == null ? null : v.getString(-1, errors);
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        ColumnValue v = value(columnIndex);
        return v != null && v.getBoolean(errors);
    }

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

    @Override
    @Deprecated
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        BigDecimal v = getBigDecimal(columnIndex);
        return v == null ? null : v.setScale(scale, java.math.RoundingMode.HALF_UP);
    }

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

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        ColumnValue v = value(columnIndex);
        return v == null ? null : v.getJavaObject(columns.getColumn(columnIndex).sqlType, errors);
    }

    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        byte[] v = getBytes(columnIndex);
        return v == null ? null : new ByteArrayInputStream(v);
    }

    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        String v = getString(columnIndex);
        return v == null ? null : new StringReader(v);
    }

    @Override
    public String getNString(int columnIndex) throws SQLException {
        return getString(columnIndex);
    }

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

    @Override
    public Statement getStatement() throws SQLException {
        checkOpen();
        return statement;
    }

    @Override
    public int getRow() throws SQLException {
        checkOpen();
        return onRow ? row : 0;
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {
        checkOpen();
        return row == 0 && !afterLast;
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        checkOpen();
        return afterLast && row > 0;
    }

    @Override
    public boolean isFirst() throws SQLException {
        checkOpen();
        return onRow && row == 1;
    }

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

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        checkOpen();
        if (direction != FETCH_FORWARD)
            throw unsupported("setFetchDirection");
    }

    /** Kept as the hint getFetchSize answers; the rows per fetch are set on the statement. */
    @Override
    public void setFetchSize(int rows) throws SQLException {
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

    @Override
    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException {
        checkOpen();
    }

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

    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        throw unsupported("getObject(int, Class)");
    }

    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        throw unsupported("getObject(String, Class)");
    }

    @Override
    public boolean absolute(int arg0) throws java.sql.SQLException {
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

    @Override
    public java.sql.Array getArray(int arg0) throws java.sql.SQLException {
        throw unsupported("getArray(int)");
    }

    @Override
    public java.sql.Array getArray(java.lang.String arg0) throws java.sql.SQLException {
        throw unsupported("getArray(String)");
    }

    @Override
    public java.io.InputStream getAsciiStream(int arg0) throws java.sql.SQLException {
        throw unsupported("getAsciiStream(int)");
    }

    @Override
    public java.io.InputStream getAsciiStream(java.lang.String arg0) throws java.sql.SQLException {
        throw unsupported("getAsciiStream(String)");
    }

    @Override
    @Deprecated
    public java.math.BigDecimal getBigDecimal(java.lang.String arg0, int arg1) throws java.sql.SQLException {
        throw unsupported("getBigDecimal(String, int)");
    }

    @Override
    public java.io.InputStream getBinaryStream(java.lang.String arg0) throws java.sql.SQLException {
        throw unsupported("getBinaryStream(String)");
    }

    @Override
    public java.sql.Blob getBlob(int arg0) throws java.sql.SQLException {
        throw unsupported("getBlob(int)");
    }

    @Override
    public java.sql.Blob getBlob(java.lang.String arg0) throws java.sql.SQLException {
        throw unsupported("getBlob(String)");
    }

    @Override
    public java.io.Reader getCharacterStream(java.lang.String arg0) throws java.sql.SQLException {
        throw unsupported("getCharacterStream(String)");
    }

    @Override
    public java.sql.Clob getClob(int arg0) throws java.sql.SQLException {
        throw unsupported("getClob(int)");
    }

    @Override
    public java.sql.Clob getClob(java.lang.String arg0) throws java.sql.SQLException {
        throw unsupported("getClob(String)");
    }

    @Override
    public java.lang.String getCursorName() throws java.sql.SQLException {
        throw unsupported("getCursorName()");
    }

    @Override
    public java.sql.Date getDate(int arg0, java.util.Calendar arg1) throws java.sql.SQLException {
        throw unsupported("getDate(int, Calendar)");
    }

    @Override
    public java.sql.Date getDate(java.lang.String arg0, java.util.Calendar arg1) throws java.sql.SQLException {
        throw unsupported("getDate(String, Calendar)");
    }

    @Override
    public java.io.Reader getNCharacterStream(int arg0) throws java.sql.SQLException {
        throw unsupported("getNCharacterStream(int)");
    }

    @Override
    public java.io.Reader getNCharacterStream(java.lang.String arg0) throws java.sql.SQLException {
        throw unsupported("getNCharacterStream(String)");
    }

    @Override
    public java.sql.NClob getNClob(int arg0) throws java.sql.SQLException {
        throw unsupported("getNClob(int)");
    }

    @Override
    public java.sql.NClob getNClob(java.lang.String arg0) throws java.sql.SQLException {
        throw unsupported("getNClob(String)");
    }

    @Override
    public java.lang.String getNString(java.lang.String arg0) throws java.sql.SQLException {
        throw unsupported("getNString(String)");
    }

    @Override
    public java.lang.Object getObject(int arg0, java.util.Map<java.lang.String, java.lang.Class<?>> arg1) throws java.sql.SQLException {
        throw unsupported("getObject(int, Map)");
    }

    @Override
    public java.lang.Object getObject(java.lang.String arg0, java.util.Map<java.lang.String, java.lang.Class<?>> arg1) throws java.sql.SQLException {
        throw unsupported("getObject(String, Map)");
    }

    @Override
    public java.sql.Ref getRef(int arg0) throws java.sql.SQLException {
        throw unsupported("getRef(int)");
    }

    @Override
    public java.sql.Ref getRef(java.lang.String arg0) throws java.sql.SQLException {
        throw unsupported("getRef(String)");
    }

    @Override
    public java.sql.RowId getRowId(int arg0) throws java.sql.SQLException {
        throw unsupported("getRowId(int)");
    }

    @Override
    public java.sql.RowId getRowId(java.lang.String arg0) throws java.sql.SQLException {
        throw unsupported("getRowId(String)");
    }

    @Override
    public java.sql.SQLXML getSQLXML(int arg0) throws java.sql.SQLException {
        throw unsupported("getSQLXML(int)");
    }

    @Override
    public java.sql.SQLXML getSQLXML(java.lang.String arg0) throws java.sql.SQLException {
        throw unsupported("getSQLXML(String)");
    }

    @Override
    public java.sql.Time getTime(int arg0, java.util.Calendar arg1) throws java.sql.SQLException {
        throw unsupported("getTime(int, Calendar)");
    }

    @Override
    public java.sql.Time getTime(java.lang.String arg0, java.util.Calendar arg1) throws java.sql.SQLException {
        throw unsupported("getTime(String, Calendar)");
    }

    @Override
    public java.sql.Timestamp getTimestamp(int arg0, java.util.Calendar arg1) throws java.sql.SQLException {
        throw unsupported("getTimestamp(int, Calendar)");
    }

    @Override
    public java.sql.Timestamp getTimestamp(java.lang.String arg0, java.util.Calendar arg1) throws java.sql.SQLException {
        throw unsupported("getTimestamp(String, Calendar)");
    }

    @Override
    public java.net.URL getURL(int arg0) throws java.sql.SQLException {
        throw unsupported("getURL(int)");
    }

    @Override
    public java.net.URL getURL(java.lang.String arg0) throws java.sql.SQLException {
        throw unsupported("getURL(String)");
    }

    @Override
    @Deprecated
    public java.io.InputStream getUnicodeStream(int arg0) throws java.sql.SQLException {
        throw unsupported("getUnicodeStream(int)");
    }

    @Override
    @Deprecated
    public java.io.InputStream getUnicodeStream(java.lang.String arg0) throws java.sql.SQLException {
        throw unsupported("getUnicodeStream(String)");
    }

    @Override
    public void insertRow() throws java.sql.SQLException {
        throw unsupported("insertRow()");
    }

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
    public boolean relative(int arg0) throws java.sql.SQLException {
        throw unsupported("relative(int)");
    }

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

    @Override
    public void updateArray(int arg0, java.sql.Array arg1) throws java.sql.SQLException {
        throw unsupported("updateArray(int, Array)");
    }

    @Override
    public void updateArray(java.lang.String arg0, java.sql.Array arg1) throws java.sql.SQLException {
        throw unsupported("updateArray(String, Array)");
    }

    @Override
    public void updateAsciiStream(int arg0, java.io.InputStream arg1) throws java.sql.SQLException {
        throw unsupported("updateAsciiStream(int, InputStream)");
    }

    @Override
    public void updateAsciiStream(int arg0, java.io.InputStream arg1, int arg2) throws java.sql.SQLException {
        throw unsupported("updateAsciiStream(int, InputStream, int)");
    }

    @Override
    public void updateAsciiStream(int arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException {
        throw unsupported("updateAsciiStream(int, InputStream, long)");
    }

    @Override
    public void updateAsciiStream(java.lang.String arg0, java.io.InputStream arg1) throws java.sql.SQLException {
        throw unsupported("updateAsciiStream(String, InputStream)");
    }

    @Override
    public void updateAsciiStream(java.lang.String arg0, java.io.InputStream arg1, int arg2) throws java.sql.SQLException {
        throw unsupported("updateAsciiStream(String, InputStream, int)");
    }

    @Override
    public void updateAsciiStream(java.lang.String arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException {
        throw unsupported("updateAsciiStream(String, InputStream, long)");
    }

    @Override
    public void updateBigDecimal(int arg0, java.math.BigDecimal arg1) throws java.sql.SQLException {
        throw unsupported("updateBigDecimal(int, BigDecimal)");
    }

    @Override
    public void updateBigDecimal(java.lang.String arg0, java.math.BigDecimal arg1) throws java.sql.SQLException {
        throw unsupported("updateBigDecimal(String, BigDecimal)");
    }

    @Override
    public void updateBinaryStream(int arg0, java.io.InputStream arg1) throws java.sql.SQLException {
        throw unsupported("updateBinaryStream(int, InputStream)");
    }

    @Override
    public void updateBinaryStream(int arg0, java.io.InputStream arg1, int arg2) throws java.sql.SQLException {
        throw unsupported("updateBinaryStream(int, InputStream, int)");
    }

    @Override
    public void updateBinaryStream(int arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException {
        throw unsupported("updateBinaryStream(int, InputStream, long)");
    }

    @Override
    public void updateBinaryStream(java.lang.String arg0, java.io.InputStream arg1) throws java.sql.SQLException {
        throw unsupported("updateBinaryStream(String, InputStream)");
    }

    @Override
    public void updateBinaryStream(java.lang.String arg0, java.io.InputStream arg1, int arg2) throws java.sql.SQLException {
        throw unsupported("updateBinaryStream(String, InputStream, int)");
    }

    @Override
    public void updateBinaryStream(java.lang.String arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException {
        throw unsupported("updateBinaryStream(String, InputStream, long)");
    }

    @Override
    public void updateBlob(int arg0, java.io.InputStream arg1) throws java.sql.SQLException {
        throw unsupported("updateBlob(int, InputStream)");
    }

    @Override
    public void updateBlob(int arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException {
        throw unsupported("updateBlob(int, InputStream, long)");
    }

    @Override
    public void updateBlob(int arg0, java.sql.Blob arg1) throws java.sql.SQLException {
        throw unsupported("updateBlob(int, Blob)");
    }

    @Override
    public void updateBlob(java.lang.String arg0, java.io.InputStream arg1) throws java.sql.SQLException {
        throw unsupported("updateBlob(String, InputStream)");
    }

    @Override
    public void updateBlob(java.lang.String arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException {
        throw unsupported("updateBlob(String, InputStream, long)");
    }

    @Override
    public void updateBlob(java.lang.String arg0, java.sql.Blob arg1) throws java.sql.SQLException {
        throw unsupported("updateBlob(String, Blob)");
    }

    @Override
    public void updateBoolean(int arg0, boolean arg1) throws java.sql.SQLException {
        throw unsupported("updateBoolean(int, boolean)");
    }

    @Override
    public void updateBoolean(java.lang.String arg0, boolean arg1) throws java.sql.SQLException {
        throw unsupported("updateBoolean(String, boolean)");
    }

    @Override
    public void updateByte(int arg0, byte arg1) throws java.sql.SQLException {
        throw unsupported("updateByte(int, byte)");
    }

    @Override
    public void updateByte(java.lang.String arg0, byte arg1) throws java.sql.SQLException {
        throw unsupported("updateByte(String, byte)");
    }

    @Override
    public void updateBytes(int arg0, byte[] arg1) throws java.sql.SQLException {
        throw unsupported("updateBytes(int, byte[])");
    }

    @Override
    public void updateBytes(java.lang.String arg0, byte[] arg1) throws java.sql.SQLException {
        throw unsupported("updateBytes(String, byte[])");
    }

    @Override
    public void updateCharacterStream(int arg0, java.io.Reader arg1) throws java.sql.SQLException {
        throw unsupported("updateCharacterStream(int, Reader)");
    }

    @Override
    public void updateCharacterStream(int arg0, java.io.Reader arg1, int arg2) throws java.sql.SQLException {
        throw unsupported("updateCharacterStream(int, Reader, int)");
    }

    @Override
    public void updateCharacterStream(int arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
        throw unsupported("updateCharacterStream(int, Reader, long)");
    }

    @Override
    public void updateCharacterStream(java.lang.String arg0, java.io.Reader arg1) throws java.sql.SQLException {
        throw unsupported("updateCharacterStream(String, Reader)");
    }

    @Override
    public void updateCharacterStream(java.lang.String arg0, java.io.Reader arg1, int arg2) throws java.sql.SQLException {
        throw unsupported("updateCharacterStream(String, Reader, int)");
    }

    @Override
    public void updateCharacterStream(java.lang.String arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
        throw unsupported("updateCharacterStream(String, Reader, long)");
    }

    @Override
    public void updateClob(int arg0, java.io.Reader arg1) throws java.sql.SQLException {
        throw unsupported("updateClob(int, Reader)");
    }

    @Override
    public void updateClob(int arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
        throw unsupported("updateClob(int, Reader, long)");
    }

    @Override
    public void updateClob(int arg0, java.sql.Clob arg1) throws java.sql.SQLException {
        throw unsupported("updateClob(int, Clob)");
    }

    @Override
    public void updateClob(java.lang.String arg0, java.io.Reader arg1) throws java.sql.SQLException {
        throw unsupported("updateClob(String, Reader)");
    }

    @Override
    public void updateClob(java.lang.String arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
        throw unsupported("updateClob(String, Reader, long)");
    }

    @Override
    public void updateClob(java.lang.String arg0, java.sql.Clob arg1) throws java.sql.SQLException {
        throw unsupported("updateClob(String, Clob)");
    }

    @Override
    public void updateDate(int arg0, java.sql.Date arg1) throws java.sql.SQLException {
        throw unsupported("updateDate(int, Date)");
    }

    @Override
    public void updateDate(java.lang.String arg0, java.sql.Date arg1) throws java.sql.SQLException {
        throw unsupported("updateDate(String, Date)");
    }

    @Override
    public void updateDouble(int arg0, double arg1) throws java.sql.SQLException {
        throw unsupported("updateDouble(int, double)");
    }

    @Override
    public void updateDouble(java.lang.String arg0, double arg1) throws java.sql.SQLException {
        throw unsupported("updateDouble(String, double)");
    }

    @Override
    public void updateFloat(int arg0, float arg1) throws java.sql.SQLException {
        throw unsupported("updateFloat(int, float)");
    }

    @Override
    public void updateFloat(java.lang.String arg0, float arg1) throws java.sql.SQLException {
        throw unsupported("updateFloat(String, float)");
    }

    @Override
    public void updateInt(int arg0, int arg1) throws java.sql.SQLException {
        throw unsupported("updateInt(int, int)");
    }

    @Override
    public void updateInt(java.lang.String arg0, int arg1) throws java.sql.SQLException {
        throw unsupported("updateInt(String, int)");
    }

    @Override
    public void updateLong(int arg0, long arg1) throws java.sql.SQLException {
        throw unsupported("updateLong(int, long)");
    }

    @Override
    public void updateLong(java.lang.String arg0, long arg1) throws java.sql.SQLException {
        throw unsupported("updateLong(String, long)");
    }

    @Override
    public void updateNCharacterStream(int arg0, java.io.Reader arg1) throws java.sql.SQLException {
        throw unsupported("updateNCharacterStream(int, Reader)");
    }

    @Override
    public void updateNCharacterStream(int arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
        throw unsupported("updateNCharacterStream(int, Reader, long)");
    }

    @Override
    public void updateNCharacterStream(java.lang.String arg0, java.io.Reader arg1) throws java.sql.SQLException {
        throw unsupported("updateNCharacterStream(String, Reader)");
    }

    @Override
    public void updateNCharacterStream(java.lang.String arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
        throw unsupported("updateNCharacterStream(String, Reader, long)");
    }

    @Override
    public void updateNClob(int arg0, java.io.Reader arg1) throws java.sql.SQLException {
        throw unsupported("updateNClob(int, Reader)");
    }

    @Override
    public void updateNClob(int arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
        throw unsupported("updateNClob(int, Reader, long)");
    }

    @Override
    public void updateNClob(int arg0, java.sql.NClob arg1) throws java.sql.SQLException {
        throw unsupported("updateNClob(int, NClob)");
    }

    @Override
    public void updateNClob(java.lang.String arg0, java.io.Reader arg1) throws java.sql.SQLException {
        throw unsupported("updateNClob(String, Reader)");
    }

    @Override
    public void updateNClob(java.lang.String arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
        throw unsupported("updateNClob(String, Reader, long)");
    }

    @Override
    public void updateNClob(java.lang.String arg0, java.sql.NClob arg1) throws java.sql.SQLException {
        throw unsupported("updateNClob(String, NClob)");
    }

    @Override
    public void updateNString(int arg0, java.lang.String arg1) throws java.sql.SQLException {
        throw unsupported("updateNString(int, String)");
    }

    @Override
    public void updateNString(java.lang.String arg0, java.lang.String arg1) throws java.sql.SQLException {
        throw unsupported("updateNString(String, String)");
    }

    @Override
    public void updateNull(int arg0) throws java.sql.SQLException {
        throw unsupported("updateNull(int)");
    }

    @Override
    public void updateNull(java.lang.String arg0) throws java.sql.SQLException {
        throw unsupported("updateNull(String)");
    }

    @Override
    public void updateObject(int arg0, java.lang.Object arg1) throws java.sql.SQLException {
        throw unsupported("updateObject(int, Object)");
    }

    @Override
    public void updateObject(int arg0, java.lang.Object arg1, int arg2) throws java.sql.SQLException {
        throw unsupported("updateObject(int, Object, int)");
    }

    @Override
    public void updateObject(java.lang.String arg0, java.lang.Object arg1) throws java.sql.SQLException {
        throw unsupported("updateObject(String, Object)");
    }

    @Override
    public void updateObject(java.lang.String arg0, java.lang.Object arg1, int arg2) throws java.sql.SQLException {
        throw unsupported("updateObject(String, Object, int)");
    }

    @Override
    public void updateRef(int arg0, java.sql.Ref arg1) throws java.sql.SQLException {
        throw unsupported("updateRef(int, Ref)");
    }

    @Override
    public void updateRef(java.lang.String arg0, java.sql.Ref arg1) throws java.sql.SQLException {
        throw unsupported("updateRef(String, Ref)");
    }

    @Override
    public void updateRow() throws java.sql.SQLException {
        throw unsupported("updateRow()");
    }

    @Override
    public void updateRowId(int arg0, java.sql.RowId arg1) throws java.sql.SQLException {
        throw unsupported("updateRowId(int, RowId)");
    }

    @Override
    public void updateRowId(java.lang.String arg0, java.sql.RowId arg1) throws java.sql.SQLException {
        throw unsupported("updateRowId(String, RowId)");
    }

    @Override
    public void updateSQLXML(int arg0, java.sql.SQLXML arg1) throws java.sql.SQLException {
        throw unsupported("updateSQLXML(int, SQLXML)");
    }

    @Override
    public void updateSQLXML(java.lang.String arg0, java.sql.SQLXML arg1) throws java.sql.SQLException {
        throw unsupported("updateSQLXML(String, SQLXML)");
    }

    @Override
    public void updateShort(int arg0, short arg1) throws java.sql.SQLException {
        throw unsupported("updateShort(int, short)");
    }

    @Override
    public void updateShort(java.lang.String arg0, short arg1) throws java.sql.SQLException {
        throw unsupported("updateShort(String, short)");
    }

    @Override
    public void updateString(int arg0, java.lang.String arg1) throws java.sql.SQLException {
        throw unsupported("updateString(int, String)");
    }

    @Override
    public void updateString(java.lang.String arg0, java.lang.String arg1) throws java.sql.SQLException {
        throw unsupported("updateString(String, String)");
    }

    @Override
    public void updateTime(int arg0, java.sql.Time arg1) throws java.sql.SQLException {
        throw unsupported("updateTime(int, Time)");
    }

    @Override
    public void updateTime(java.lang.String arg0, java.sql.Time arg1) throws java.sql.SQLException {
        throw unsupported("updateTime(String, Time)");
    }

    @Override
    public void updateTimestamp(int arg0, java.sql.Timestamp arg1) throws java.sql.SQLException {
        throw unsupported("updateTimestamp(int, Timestamp)");
    }

    @Override
    public void updateTimestamp(java.lang.String arg0, java.sql.Timestamp arg1) throws java.sql.SQLException {
        throw unsupported("updateTimestamp(String, Timestamp)");
    }
}
