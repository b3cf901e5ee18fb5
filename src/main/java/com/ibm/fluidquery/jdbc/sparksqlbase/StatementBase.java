/*
 * Abstract hooks through which the java.sql layer drives a driver statement, together with the
 * public state both sides share: the run kind, an override text, the parsed descriptor, bound
 * parameter rows and a cursor mode. parseStatement is the only hook implemented here; it just
 * stores the descriptor. Every other hook is left to the driver's subclass.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import com.ibm.fluidquery.sparksqlutil.ResultOption;

import java.sql.SQLException;
import java.util.List;

/**
 * A statement as the java.sql layer drives it. The driver's statement implements the hooks; the
 * order the java.sql layer calls them in: parseStatement, (markPending/executeWithRows for bound
 * parameter rows), execute, fetchMode (2 = a result set), getResultSet + bindResultSet, fetching,
 * closeResult.
 */
public abstract class StatementBase extends BaseStatement {

    /** 3 for statement text run as given (a plain Statement), 1 for a prepared statement. */
    public int kind;

    /** Statement text used in place of the parsed text when parameters are substituted again. */
    public String sqlOverride;

    /**
     * Set by parseStatement; holds the current text's markers, keyword, kind and bound literals.
     */
    public QueryDescriptor descriptor;

    /** Bound parameter rows; the first one is used. */
    public List<Row> rows;

    public int cursorMode;

    public void parseStatement(QueryDescriptor d) throws SQLException {
        // Replaces any earlier descriptor and resets nothing else, so rows and sqlOverride keep
        // their values.
        this.descriptor = d;
    }

    public abstract void execute() throws SQLException;

    /** 0 = no result and no count, 1 = no result set, 2 = a result set. */
    public abstract int fetchMode() throws SQLException;

    public abstract MetaDataOptions describeResult(MetaDataOptions options) throws SQLException;

    public abstract MetaDataResultSet createResultSet() throws SQLException;

    public abstract int getUpdateCount() throws SQLException;

    public abstract int getHoldability(String callableStatement);

    public abstract void closeResult() throws SQLException;

    public abstract boolean supportsTimeout();

    public abstract void enableTimeout() throws SQLException;

    public abstract void cancel() throws SQLException;

    public abstract MetaDataOptions getNextResult() throws SQLException;

    public abstract boolean isBatch();

    public abstract boolean isCancelled();

    public abstract boolean supportsResultSetType(ResultOption resultSetType);

    public abstract MetaDataResultSet getResultSet(int tupleId) throws SQLException;

    public abstract void markPending() throws SQLException;

    /**
     * Takes a single Row, matching the rule that only the first bound row is used.
     */
    public abstract void executeWithRows(Row rows) throws SQLException;

    public abstract void bindResultSet(MetaDataResultSet resultSet) throws SQLException;

    public abstract String formatValue(ColumnValue col) throws SQLException;

    public abstract boolean isCursorable();

    public abstract boolean isFetchable();

    public abstract int getFetchSize();
}
