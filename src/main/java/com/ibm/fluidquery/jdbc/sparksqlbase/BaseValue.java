/*
 * Base of the row-based value readers, which are tied to a BaseConnection rather than to an
 * ErrorFactory. Subclasses add a typed value field and nativeValue; this class keeps the null
 * flag, copies it with sqlType in copyFrom, and routes the untyped date and decimal getters
 * through typed overloads that subclasses can override.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.util.Calendar;

/**
 * Root of the row-based value readers: a type code, a null flag and the connection.
 */
public abstract class BaseValue extends ColumnValue {

    public BaseConnection connection;
    public int typeId;
    /**
     * A new reader reads as NULL until a setter such as setInt clears the flag.
     */
    public boolean isNull = true;

    protected BaseValue(BaseConnection connection, int typeId) {
        this.connection = connection;
        this.typeId = typeId;
    }

    @Override
    public boolean isNull() {
        return isNull;
    }

    @Override
    public void setNull() {
        isNull = true;
    }

    /** The reader's type code. */
    public int getLength() {
        return typeId;
    }

    public ColumnValue duplicate() throws SQLException {
        // The copy is a SimpleColumnValue holding the converted Java object, built with the
        // connection's error factory.
        return snapshot(connection.getErrorFactory());
    }

    public void copyFrom(BaseValue other) throws SQLException {
        // Subclasses call this first and then copy their own value field.
        isNull = other.isNull;
        sqlType = other.sqlType;
    }

    @Override
    public Date getDate(ErrorFactory ef) throws SQLException {
        // Delegating to the typed overload with the reader's own sqlType means a subclass
        // overriding that overload changes both entry points.
        return getDate(sqlType, ef);
    }

    public Date getDate(int columnType, ErrorFactory ef) throws SQLException {
        return super.getDate(ef);
    }

    public Date getDate(int columnType, Calendar cal, ErrorFactory ef) throws SQLException {
        // Passes false, so the caller's Calendar is cloned and left unchanged.
        return applyCalendar(getDate(columnType, ef), cal, false);
    }

    @Override
    public BigDecimal getBigDecimal(ErrorFactory ef) throws SQLException {
        return getBigDecimal(sqlType, ef);
    }

    public DecimalValue getBigDecimal(int columnType, ErrorFactory ef) throws SQLException {
        BigDecimal d = super.getBigDecimal(ef);
        // The typed overload wraps the result in DecimalValue; NULL stays null.
        return d == null ? null : new DecimalValue(d);
    }

    /**
     * The same calendar date at midnight in cal's time zone. With inPlace the given calendar is
     * used for the computation, otherwise a copy of it.
     */
    protected Date applyCalendar(Date date, Calendar cal, boolean inPlace) {
        // A null date or calendar returns the date unchanged.
        if (date == null || cal == null) return date;
        Calendar c = inPlace ? cal : (Calendar) cal.clone();
        java.time.LocalDate d = date.toLocalDate();
        // clear resets every field, including the time of day and millisecond, so the result lies
        // at midnight in the calendar's zone.
        c.clear();
        // Calendar months count from 0, so LocalDate month 3 is set as 2.
        c.set(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        return new Date(c.getTimeInMillis());
    }
}
