/*
 * Base of the column readers that carry an ErrorFactory (context) instead of a connection. It
 * keeps the null flag and sqlType, copies them in copyFrom, and gives the date, time and timestamp
 * getters typed overloads that subclasses can override, while the base ColumnValue conversions
 * still do the work.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Root of the column readers that take their errors from an ErrorFactory (the context): a type
 * code (dataType) and a null flag (wasNull).
 */
public abstract class ColumnBase extends ColumnValue {

    public ErrorFactory context;
    public int dataType;
    /**
     * A new reader reads as NULL until a subclass sets a value and clears the flag.
     */
    public boolean wasNull = true;

    protected ColumnBase(ErrorFactory context, int dataType) {
        this.context = context;
        this.dataType = dataType;
    }

    @Override
    public boolean isNull() {
        return wasNull;
    }

    @Override
    public void setNull() {
        wasNull = true;
    }

    /** The reader's type code. */
    public int getLength() {
        return dataType;
    }

    public ColumnValue copy() throws SQLException {
        // The copy is a detached SimpleColumnValue built with this reader's own error factory.
        return snapshot(context);
    }

    public void copyFrom(ColumnBase other) throws SQLException {
        // Subclasses call this first and then copy their own value fields.
        wasNull = other.wasNull;
        sqlType = other.sqlType;
    }

    public ColumnValue getObject(int columnType, ErrorFactory ef) throws SQLException {
        // Returns a detached ColumnValue copy rather than a plain Java object; NULL gives null.
        return isNull() ? null : snapshot(ef);
    }

    @Override
    public Date getDate(ErrorFactory ef) throws SQLException {
        // Routing through the typed overload means a subclass overriding it changes both entry
        // points; getTime follows the same pattern.
        return getDate(sqlType, ef);
    }

    public Date getDate(int columnType, ErrorFactory ef) throws SQLException {
        return super.getDate(ef);
    }

    public Date getDate(int columnType, Calendar cal, ErrorFactory ef) throws SQLException {
        return getDate(columnType, ef);
    }

    @Override
    public Time getTime(ErrorFactory ef) throws SQLException {
        return getTime(sqlType, ef);
    }

    public Time getTime(int columnType, ErrorFactory ef) throws SQLException {
        return super.getTime(ef);
    }

    public Time getTime(int columnType, Calendar cal, ErrorFactory ef) throws SQLException {
        return getTime(columnType, ef);
    }

    @Override
    public Timestamp getTimestamp(ErrorFactory ef) throws SQLException {
        // Passes a new default-zone Calendar, so a subclass overriding the Calendar overload
        // handles this path too.
        return getTimestamp(Calendar.getInstance(), ef);
    }

    public Timestamp getTimestamp(Calendar cal, ErrorFactory ef) throws SQLException {
        return super.getTimestamp(ef);
    }
}
