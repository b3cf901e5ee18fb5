package com.ibm.fluidquery.jdbc.sparksqlbase;

import com.ibm.fluidquery.jdbc.sparksql.SparkSQLDatabaseMetaData;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;

import java.io.IOException;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Timer;
import java.util.concurrent.Executor;

/**
 * The java.sql.Connection of a Spark SQL session: statements, prepared statements and the
 * database metadata over the driver's connection. Auto-commit and read-only, no transactions.
 */
public class JdbcConnection implements java.sql.Connection {

    final SparkSQLImplConnection impl;
    private SQLWarning warnings;
    private Timer timer;

    public JdbcConnection(SparkSQLImplConnection impl) {
        this.impl = impl;
        impl.socketStream = this;
        impl.jdbcConnection = this;
    }

    private void checkOpen() throws SQLException {
        if (impl.isClosed())
            throw new SQLException("The connection is closed.", "08003");
    }

    private static SQLFeatureNotSupportedException unsupported(String method) {
        return new SQLFeatureNotSupportedException("Optional feature not implemented: Connection." + method + ".", "HYC00");
    }

    void addWarning(SQLWarning warning) {
        if (warnings == null)
            warnings = warning;
        else
            warnings.setNextWarning(warning);
    }

    /** Runs the query timeouts of this connection's statements. */
    synchronized Timer getTimer() {
        if (timer == null)
            timer = new Timer("query timeout", true);
        return timer;
    }

    @Override
    public Statement createStatement() throws SQLException {
        return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        checkOpen();
        return new JdbcStatement(this, resultSetType, resultSetConcurrency);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        return createStatement(resultSetType, resultSetConcurrency);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        checkOpen();
        return new JdbcPreparedStatement(this, sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        return prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        checkOpen();
        return impl.prepareSql(sql);
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        checkOpen();
        return new JdbcDatabaseMetaData(this, new SparkSQLDatabaseMetaData(impl));
    }

    @Override
    public void close() throws SQLException {
        synchronized (this) {
            if (timer != null)
                timer.cancel();
        }
        impl.close();
    }

    @Override
    public boolean isClosed() {
        return impl.isClosed();
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        if (timeout < 0)
            throw new SQLException("The timeout is negative.", "HY024");
        return !impl.isClosed();
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        checkOpen();
        if (!autoCommit)
            throw unsupported("setAutoCommit(false)");
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        checkOpen();
        return true;
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        checkOpen();
        return true;
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        checkOpen();
    }

    @Override
    public String getCatalog() throws SQLException {
        checkOpen();
        return impl.currentDatabase;
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        checkOpen();
        return impl.getTransactionMode();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        return warnings;
    }

    @Override
    public void clearWarnings() throws SQLException {
        checkOpen();
        warnings = null;
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        try {
            return impl.transport.getTimeout();
        } catch (IOException e) {
            throw impl.errorFactory.convert(e);
        }
    }

    /** Sets the transport's read timeout in milliseconds (0 = none). */
    public void setNetworkTimeout(int milliseconds) throws SQLException {
        try {
            impl.transport.setTimeout(milliseconds);
        } catch (IOException e) {
            throw impl.errorFactory.convert(e);
        }
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        checkOpen();
        setNetworkTimeout(milliseconds);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(impl))
            return (T) impl;
        if (iface.isInstance(this))
            return (T) this;
        throw new SQLException("Not a wrapper for " + iface.getName(), "HY000");
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(impl) || iface.isInstance(this);
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        throw unsupported("abort(Executor)");
    }

    @Override
    public void commit() throws java.sql.SQLException {
        throw unsupported("commit()");
    }

    @Override
    public java.sql.Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        throw unsupported("createArrayOf(String, Object[])");
    }

    @Override
    public java.sql.Blob createBlob() throws java.sql.SQLException {
        throw unsupported("createBlob()");
    }

    @Override
    public java.sql.Clob createClob() throws java.sql.SQLException {
        throw unsupported("createClob()");
    }

    @Override
    public java.sql.NClob createNClob() throws java.sql.SQLException {
        throw unsupported("createNClob()");
    }

    @Override
    public java.sql.SQLXML createSQLXML() throws java.sql.SQLException {
        throw unsupported("createSQLXML()");
    }

    @Override
    public java.sql.Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        throw unsupported("createStruct(String, Object[])");
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        throw unsupported("getClientInfo(String)");
    }

    @Override
    public java.util.Properties getClientInfo() throws java.sql.SQLException {
        throw unsupported("getClientInfo()");
    }

    @Override
    public int getHoldability() throws java.sql.SQLException {
        throw unsupported("getHoldability()");
    }

    @Override
    public java.lang.String getSchema() throws java.sql.SQLException {
        throw unsupported("getSchema()");
    }

    @Override
    public java.util.Map<java.lang.String, java.lang.Class<?>> getTypeMap() throws java.sql.SQLException {
        throw unsupported("getTypeMap()");
    }

    @Override
    public java.sql.CallableStatement prepareCall(String sql) throws SQLException {
        throw unsupported("prepareCall(String)");
    }

    @Override
    public java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        throw unsupported("prepareCall(String, int, int)");
    }

    @Override
    public java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        throw unsupported("prepareCall(String, int, int, int)");
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        throw unsupported("prepareStatement(String, int)");
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        throw unsupported("prepareStatement(String, int[])");
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        throw unsupported("prepareStatement(String, String[])");
    }

    @Override
    public void releaseSavepoint(java.sql.Savepoint savepoint) throws SQLException {
        throw unsupported("releaseSavepoint(Savepoint)");
    }

    @Override
    public void rollback() throws java.sql.SQLException {
        throw unsupported("rollback()");
    }

    @Override
    public void rollback(java.sql.Savepoint savepoint) throws SQLException {
        throw unsupported("rollback(Savepoint)");
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        throw unsupported("setCatalog(String)");
    }

    @Override
    public void setClientInfo(String name, String value) throws java.sql.SQLClientInfoException {
        throw new java.sql.SQLClientInfoException("Client info properties are not supported.", "HYC00", 0, null);
    }

    @Override
    public void setClientInfo(java.util.Properties properties) throws java.sql.SQLClientInfoException {
        throw new java.sql.SQLClientInfoException("Client info properties are not supported.", "HYC00", 0, null);
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        throw unsupported("setHoldability(int)");
    }

    @Override
    public java.sql.Savepoint setSavepoint() throws java.sql.SQLException {
        throw unsupported("setSavepoint()");
    }

    @Override
    public java.sql.Savepoint setSavepoint(String name) throws SQLException {
        throw unsupported("setSavepoint(String)");
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        throw unsupported("setSchema(String)");
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        throw unsupported("setTransactionIsolation(int)");
    }

    @Override
    public void setTypeMap(java.util.Map<String, Class<?>> map) throws SQLException {
        throw unsupported("setTypeMap(Map)");
    }
}
