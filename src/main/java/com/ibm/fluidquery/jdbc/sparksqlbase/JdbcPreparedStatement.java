/*
 * Implements a JDBC prepared statement on top of the inherited statement machinery. The
 * constructor parses the SQL once and sizes a parameter Row from the parsed descriptor's parameter
 * count. Each setter validates the one-based index and stores a fresh typed SimpleColumnValue in
 * that Row. execute checks that every slot is bound, hands the Row to stmt and runs it through the
 * inherited run(); executeQuery and executeUpdate are built on execute. getMetaData asks stmt to
 * describe the result without bound values, while stream, LOB, Calendar, array, batch and other
 * less common operations all throw through unsupported.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * The java.sql.PreparedStatement: the text is translated and parsed once; the bound values are
 * written into it as literals before every execution.
 */
public class JdbcPreparedStatement extends JdbcStatement implements PreparedStatement {

    /**
     * Holds the current bindings, one slot per parameter. It is kept across executions, so values
     * bound once are reused; clearParameters replaces it rather than clearing it.
     */
    private Row row;
    /**
     * Fixed at construction from the parsed text. Every setter index must lie in 1..paramCount,
     * and execute requires all of them to be bound.
     */
    private final int paramCount;

    JdbcPreparedStatement(JdbcConnection connection, String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        super(connection, resultSetType, resultSetConcurrency);
        stmt.kind = 1;
        stmt.sqlOverride = sql;
        // Parsing happens here, once, on the text returned by impl.prepareSql, so a statement that
        // fails to parse throws from the constructor rather than at execution.
        stmt.parseStatement(new QueryDescriptor(impl.prepareSql(sql), null));
        paramCount = stmt.descriptor.getParamCount();
        // Created after paramCount is known so the Row has exactly that many slots. A statement
        // with no markers gets an empty Row, and execute's binding check then passes trivially.
        row = new Row(paramCount);
    }

    /**
     * Common entry for every setter: it checks the statement is open, rejects out-of-range indexes
     * with SQLState 07009 (e.g. index 4 when paramCount is 3), then stores a new value carrying
     * sqlType and returns it for the caller to fill. Because a new object is stored each time,
     * rebinding an index replaces the earlier value and type rather than mutating them.
     */
    private SimpleColumnValue parameter(int index, int sqlType) throws SQLException {
        checkOpen();
        if (index < 1 || index > paramCount)
            throw new SQLException("Parameter index " + index + " is out of range 1.." + paramCount + ".", "07009");
        SimpleColumnValue value = new SimpleColumnValue();
        value.sqlType = sqlType;
        row.setValue(index, value);
        return value;
    }

    @Override
    public boolean execute() throws SQLException {
        checkOpen();
        // Every slot must hold a value before anything is sent. The first unbound one, e.g.
        // parameter 2 after only setInt(1, ...), fails with 07002 and nothing runs.
        for (int i = 1; i <= paramCount; i++) {
            if (row.getValue(i, 1) == null)
                throw new SQLException("Parameter " + i + " has no value.", "07002");
        }
        // stmt receives the bindings both as a one-row list and directly, and run() must come
        // afterwards so it executes with them; its boolean says whether a result set was produced.
        List<Row> rows = new ArrayList<Row>();
        rows.add(row);
        stmt.rows = rows;
        stmt.executeWithRows(row);
        return run();
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        // Delegates to execute, so a statement without a result still runs before this throws
        // 07001. On success the result is the currentResult left by run().
        if (!execute())
            throw new SQLException("The statement did not return a result set.", "07001");
        return currentResult;
    }

    @Override
    public int executeUpdate() throws SQLException {
        execute();
        // Any result set the statement produced is closed so it does not stay open after an update
        // call.
        closeCurrentResult();
        // A negative update count, such as -1, is reported as 0.
        return Math.max(updateCount, 0);
    }

    @Override
    public long executeLargeUpdate() throws SQLException {
        // Widens the int from executeUpdate, so the count is bounded by the int range.
        return executeUpdate();
    }

    /** The result columns, found before execution by running the query with no rows; null for no result. */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        // Returns null without describing when stmt has no result set and queryType is not 2.
        // Otherwise describeResult is passed null instead of the bound row, so the metadata does
        // not depend on parameters having been set.
        if (stmt.resultSet == null && stmt.queryType != 2)
            return null;
        MetaDataOptions columns = stmt.describeResult(null);
        return columns == null ? null : new JdbcResultSetMetaData(columns);
    }

    @Override
    public void clearParameters() throws SQLException {
        checkOpen();
        // A new empty Row drops every binding at once; execute then fails with 07002 until all
        // parameters are bound again.
        row = new Row(paramCount);
    }

    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        parameter(parameterIndex, sqlType).setNull();
    }

    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        // typeName is ignored; only the index and sqlType are kept.
        setNull(parameterIndex, sqlType);
    }

    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        parameter(parameterIndex, Types.BOOLEAN).setBoolean(x);
    }

    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException {
        parameter(parameterIndex, Types.TINYINT).setByte(x);
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException {
        parameter(parameterIndex, Types.SMALLINT).setShort(x);
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException {
        parameter(parameterIndex, Types.INTEGER).setInt(x);
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException {
        parameter(parameterIndex, Types.BIGINT).setLong(x);
    }

    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException {
        parameter(parameterIndex, Types.REAL).setFloat(x);
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException {
        parameter(parameterIndex, Types.DOUBLE).setDouble(x);
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        // A null argument binds SQL NULL but still records DECIMAL as the type. setBytes, setDate,
        // setTime and setTimestamp follow the same pattern with their own types.
        SimpleColumnValue value = parameter(parameterIndex, Types.DECIMAL);
        if (x == null)
            value.setNull();
        else
            value.setBigDecimal(x);
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException {
        parameter(parameterIndex, Types.VARCHAR).setString(x);
    }

    @Override
    public void setNString(int parameterIndex, String x) throws SQLException {
        // Uses the same storage as setString; only the recorded type differs, NVARCHAR instead of
        // VARCHAR.
        parameter(parameterIndex, Types.NVARCHAR).setString(x);
    }

    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        SimpleColumnValue value = parameter(parameterIndex, Types.VARBINARY);
        if (x == null)
            value.setNull();
        else
            value.setBytes(x);
    }

    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException {
        SimpleColumnValue value = parameter(parameterIndex, Types.DATE);
        if (x == null)
            value.setNull();
        else
            value.setDate(x);
    }

    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException {
        SimpleColumnValue value = parameter(parameterIndex, Types.TIME);
        if (x == null)
            value.setNull();
        else
            value.setTime(x);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        SimpleColumnValue value = parameter(parameterIndex, Types.TIMESTAMP);
        if (x == null)
            value.setNull();
        else
            value.setTimestamp(x);
    }

    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException {
        // Dispatches on the runtime class to the matching typed setter, so setObject(1, 5) binds
        // an INTEGER and null binds with Types.NULL. Date, Time and Timestamp are separate
        // java.sql classes, so the order of their tests does not matter. Any other class, such as
        // java.util.Date or Character, fails with error 6024 before anything is stored.
        if (x == null)
            setNull(parameterIndex, Types.NULL);
        else if (x instanceof String)
            setString(parameterIndex, (String) x);
        else if (x instanceof Integer)
            setInt(parameterIndex, (Integer) x);
        else if (x instanceof Long)
            setLong(parameterIndex, (Long) x);
        else if (x instanceof Short)
            setShort(parameterIndex, (Short) x);
        else if (x instanceof Byte)
            setByte(parameterIndex, (Byte) x);
        else if (x instanceof Boolean)
            setBoolean(parameterIndex, (Boolean) x);
        else if (x instanceof Float)
            setFloat(parameterIndex, (Float) x);
        else if (x instanceof Double)
            setDouble(parameterIndex, (Double) x);
        else if (x instanceof BigDecimal)
            setBigDecimal(parameterIndex, (BigDecimal) x);
        else if (x instanceof Date)
            setDate(parameterIndex, (Date) x);
        else if (x instanceof Time)
            setTime(parameterIndex, (Time) x);
        else if (x instanceof Timestamp)
            setTimestamp(parameterIndex, (Timestamp) x);
        else if (x instanceof byte[])
            setBytes(parameterIndex, (byte[]) x);
        else
            throw errors.createException(6024);
    }

    /** The value as setObject(index, x) binds it, sent as targetSqlType (an unsupported type gives 6024 at execution). */
    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        // The bind must come first: it validates the index and stores the value, so the lookup
        // that follows finds that fresh object and only overrides its recorded type. For example,
        // setObject(2, "7", Types.INTEGER) keeps the string but records INTEGER.
        setObject(parameterIndex, x);
        ((SimpleColumnValue) row.getValue(parameterIndex, 1)).sqlType = targetSqlType;
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        // scaleOrLength is ignored; the call behaves exactly like the three-argument form.
        setObject(parameterIndex, x, targetSqlType);
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        // No parameter metadata is offered. The count can only be learned by binding, where an
        // out-of-range index gives 07009.
        throw unsupported("getParameterMetaData");
    }

    @Override
    public void addBatch() throws java.sql.SQLException {
        // Only the single Row of bindings exists, so batching is rejected rather than queued.
        throw unsupported("addBatch()");
    }

    @Override
    public void setArray(int parameterIndex, java.sql.Array x) throws SQLException {
        throw unsupported("setArray(int, Array)");
    }

    @Override
    public void setAsciiStream(int parameterIndex, java.io.InputStream x) throws SQLException {
        // This and the other stream-based setters below all throw via unsupported. Callers must
        // read the stream themselves and bind the result with setString or setBytes.
        throw unsupported("setAsciiStream(int, InputStream)");
    }

    @Override
    public void setAsciiStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException {
        throw unsupported("setAsciiStream(int, InputStream, int)");
    }

    @Override
    public void setAsciiStream(int parameterIndex, java.io.InputStream x, long length) throws SQLException {
        throw unsupported("setAsciiStream(int, InputStream, long)");
    }

    @Override
    public void setBinaryStream(int parameterIndex, java.io.InputStream x) throws SQLException {
        throw unsupported("setBinaryStream(int, InputStream)");
    }

    @Override
    public void setBinaryStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException {
        throw unsupported("setBinaryStream(int, InputStream, int)");
    }

    @Override
    public void setBinaryStream(int parameterIndex, java.io.InputStream x, long length) throws SQLException {
        throw unsupported("setBinaryStream(int, InputStream, long)");
    }

    @Override
    public void setBlob(int parameterIndex, java.io.InputStream inputStream) throws SQLException {
        // Blob, Clob and NClob parameters, whether given as objects, streams or readers, are all
        // rejected the same way.
        throw unsupported("setBlob(int, InputStream)");
    }

    @Override
    public void setBlob(int parameterIndex, java.io.InputStream inputStream, long length) throws SQLException {
        throw unsupported("setBlob(int, InputStream, long)");
    }

    @Override
    public void setBlob(int parameterIndex, java.sql.Blob x) throws SQLException {
        throw unsupported("setBlob(int, Blob)");
    }

    @Override
    public void setCharacterStream(int parameterIndex, java.io.Reader reader) throws SQLException {
        throw unsupported("setCharacterStream(int, Reader)");
    }

    @Override
    public void setCharacterStream(int parameterIndex, java.io.Reader reader, int length) throws SQLException {
        throw unsupported("setCharacterStream(int, Reader, int)");
    }

    @Override
    public void setCharacterStream(int parameterIndex, java.io.Reader reader, long length) throws SQLException {
        throw unsupported("setCharacterStream(int, Reader, long)");
    }

    @Override
    public void setClob(int parameterIndex, java.io.Reader reader) throws SQLException {
        throw unsupported("setClob(int, Reader)");
    }

    @Override
    public void setClob(int parameterIndex, java.io.Reader reader, long length) throws SQLException {
        throw unsupported("setClob(int, Reader, long)");
    }

    @Override
    public void setClob(int parameterIndex, java.sql.Clob x) throws SQLException {
        throw unsupported("setClob(int, Clob)");
    }

    @Override
    public void setDate(int parameterIndex, Date x, java.util.Calendar cal) throws SQLException {
        // The Calendar overloads of setDate, setTime and setTimestamp throw even though the plain
        // overloads work; to bind such a value, drop the Calendar argument.
        throw unsupported("setDate(int, Date, Calendar)");
    }

    @Override
    public void setNCharacterStream(int parameterIndex, java.io.Reader value) throws SQLException {
        throw unsupported("setNCharacterStream(int, Reader)");
    }

    @Override
    public void setNCharacterStream(int parameterIndex, java.io.Reader value, long length) throws SQLException {
        throw unsupported("setNCharacterStream(int, Reader, long)");
    }

    @Override
    public void setNClob(int parameterIndex, java.io.Reader reader) throws SQLException {
        throw unsupported("setNClob(int, Reader)");
    }

    @Override
    public void setNClob(int parameterIndex, java.io.Reader reader, long length) throws SQLException {
        throw unsupported("setNClob(int, Reader, long)");
    }

    @Override
    public void setNClob(int parameterIndex, java.sql.NClob value) throws SQLException {
        throw unsupported("setNClob(int, NClob)");
    }

    @Override
    public void setRef(int parameterIndex, java.sql.Ref x) throws SQLException {
        throw unsupported("setRef(int, Ref)");
    }

    @Override
    public void setRowId(int parameterIndex, java.sql.RowId x) throws SQLException {
        throw unsupported("setRowId(int, RowId)");
    }

    @Override
    public void setSQLXML(int parameterIndex, java.sql.SQLXML xmlObject) throws SQLException {
        throw unsupported("setSQLXML(int, SQLXML)");
    }

    @Override
    public void setTime(int parameterIndex, Time x, java.util.Calendar cal) throws SQLException {
        throw unsupported("setTime(int, Time, Calendar)");
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x, java.util.Calendar cal) throws SQLException {
        throw unsupported("setTimestamp(int, Timestamp, Calendar)");
    }

    @Override
    public void setURL(int parameterIndex, java.net.URL x) throws SQLException {
        throw unsupported("setURL(int, URL)");
    }

    @Override
    @Deprecated
    public void setUnicodeStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException {
        // Deprecated in JDBC; rejected like the other stream setters.
        throw unsupported("setUnicodeStream(int, InputStream, int)");
    }
}
