/*
 * Answers java.sql.ResultSetMetaData questions for one result by looking up a BaseColumn in the
 * MetaDataOptions it wraps. Every per-column method first passes its index through column(), so an
 * out-of-range index fails with SQLSTATE 07009 before any answer is given, even where the answer
 * is fixed. Label and column name fall back to the column's name field. Schema, table and catalog
 * are reported as empty strings, and every column is read-only and never writable.
 * getColumnClassName maps the stored JDBC type to the Java class name.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The java.sql.ResultSetMetaData of a result, read from its BaseColumns (numbered from 1).
 */
public class JdbcResultSetMetaData implements ResultSetMetaData {

    /**
     * Held by reference, not copied, so columns added to this MetaDataOptions later change the
     * count and the answers.
     */
    private final MetaDataOptions columns;

    public JdbcResultSetMetaData(MetaDataOptions columns) {
        this.columns = columns;
    }

    /**
     * Checks 1 <= column <= count before the 1-based lookup. With 3 columns, index 0 or 4 throws
     * an SQLException with SQLSTATE 07009 rather than an IndexOutOfBoundsException from the
     * underlying list.
     */
    private BaseColumn column(int column) throws SQLException {
        if (column < 1 || column > columns.getColumnCount())
            throw new SQLException("Column index " + column + " is out of range 1.." + columns.getColumnCount() + ".", "07009");
        return columns.getColumn(column);
    }

    @Override
    public int getColumnCount() {
        return columns.getColumnCount();
    }

    @Override
    public String getColumnLabel(int column) throws SQLException {
        BaseColumn c = column(column);
        // A null label falls back to name, so a column without an alias reports its name as its
        // label.
        return c.label != null ? c.label : c.name;
    }

    @Override
    public String getColumnName(int column) throws SQLException {
        BaseColumn c = column(column);
        // columnName is preferred, and name is used when it is null, the same fallback
        // getColumnLabel applies to the label.
        return c.columnName != null ? c.columnName : c.name;
    }

    @Override
    public int getColumnType(int column) throws SQLException {
        return column(column).sqlType;
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException {
        return column(column).typeName;
    }

    @Override
    public int getPrecision(int column) throws SQLException {
        return column(column).precision;
    }

    @Override
    public int getScale(int column) throws SQLException {
        return column(column).scale;
    }

    @Override
    public int getColumnDisplaySize(int column) throws SQLException {
        return column(column).displaySize;
    }

    @Override
    public int isNullable(int column) throws SQLException {
        return column(column).nullable;
    }

    @Override
    public boolean isCaseSensitive(int column) throws SQLException {
        return column(column).caseSensitive;
    }

    @Override
    public boolean isSigned(int column) throws SQLException {
        return column(column).signed;
    }

    @Override
    public boolean isAutoIncrement(int column) throws SQLException {
        // The lookup is made only for its range check; every valid column gets the same fixed
        // answer.
        column(column);
        return false;
    }

    @Override
    public boolean isSearchable(int column) throws SQLException {
        column(column);
        return true;
    }

    @Override
    public boolean isCurrency(int column) throws SQLException {
        column(column);
        return false;
    }

    @Override
    public boolean isReadOnly(int column) throws SQLException {
        column(column);
        return true;
    }

    @Override
    public boolean isWritable(int column) throws SQLException {
        column(column);
        return false;
    }

    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException {
        column(column);
        return false;
    }

    @Override
    public String getSchemaName(int column) throws SQLException {
        // An empty string, not null, for every valid column; getTableName and getCatalogName
        // behave the same way.
        column(column);
        return "";
    }

    @Override
    public String getTableName(int column) throws SQLException {
        column(column);
        return "";
    }

    @Override
    public String getCatalogName(int column) throws SQLException {
        column(column);
        return "";
    }

    /** The class getObject returns for the column's JDBC type. */
    @Override
    public String getColumnClassName(int column) throws SQLException {
        // Types not listed, such as VARCHAR, fall to String. FLOAT maps to Double along with
        // DOUBLE, while REAL maps to Float. For example, a column whose sqlType is Types.DECIMAL
        // reports java.math.BigDecimal.
        switch (column(column).sqlType) {
            case Types.BIT:
            case Types.BOOLEAN: return Boolean.class.getName();
            case Types.TINYINT: return Byte.class.getName();
            case Types.SMALLINT: return Short.class.getName();
            case Types.INTEGER: return Integer.class.getName();
            case Types.BIGINT: return Long.class.getName();
            case Types.REAL: return Float.class.getName();
            case Types.FLOAT:
            case Types.DOUBLE: return Double.class.getName();
            case Types.DECIMAL:
            case Types.NUMERIC: return java.math.BigDecimal.class.getName();
            case Types.DATE: return java.sql.Date.class.getName();
            case Types.TIMESTAMP: return java.sql.Timestamp.class.getName();
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY: return byte[].class.getName();
            default: return String.class.getName();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only this object itself can be returned; asking for any type it is not an instance of
        // throws with SQLSTATE HY000.
        if (iface.isInstance(this))
            return (T) this;
        throw new SQLException("Not a wrapper for " + iface.getName(), "HY000");
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        // Agrees with unwrap: true exactly when unwrap would return this instead of throwing.
        return iface.isInstance(this);
    }
}
