/*
 * Base of every value reader and of detached copies. A subclass supplies only isNull and
 * nativeValue; each getter here reads that native object and converts it, with whole numbers
 * checked against the target range, text parsed after trimming, and NULL giving 0, false or null
 * as JDBC expects. getJavaObject picks the getter from a JDBC type, and snapshot uses it to freeze
 * a value into a SimpleColumnValue.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * One value of a result column or a statement parameter. Each reader family gives its value as a
 * Java object (nativeValue); the getters here convert that object the way a JDBC ResultSet does.
 * A conversion the value refuses gives error 6024, a number out of the target's range 6104.
 */
public abstract class ColumnValue {

    /** The java.sql.Types code of the column or parameter. */
    public int sqlType;

    public abstract boolean isNull();

    /** The current value as Boolean, Byte, Short, Integer, Long, Float, Double, BigDecimal, String or byte[]; only called when not null. */
    protected abstract Object nativeValue(ErrorFactory ef) throws SQLException;

    public static ColumnValue of(String value) {
        SimpleColumnValue v = new SimpleColumnValue();
        v.sqlType = Types.VARCHAR;
        // SimpleColumnValue overrides setString, so this call does not reach the refusing default
        // below.
        v.setString(value);
        return v;
    }

    public static ColumnValue of(String value, ErrorFactory context) {
        return of(value);
    }

    public ColumnType getColumnType() {
        // Recomputed from sqlType on every call, so it follows any change of sqlType.
        return ColumnType.forSqlType(sqlType);
    }

    public void setNull() throws SQLException {
        // Readers that accept a NULL, such as BaseValue and ColumnBase, override this; the other
        // setters here refuse the same way unless overridden.
        throw new ErrorFactory().create(6024);
    }

    public void setString(String value) throws SQLException {
        throw new ErrorFactory().create(6024);
    }

    public void setInt(int value) throws SQLException {
        throw new ErrorFactory().create(6024);
    }

    /** The whole text of the value; maxLen is the caller's size hint and does not cut it. */
    public String getString(int maxLen, ErrorFactory ef) throws SQLException {
        if (isNull()) return null;
        Object o = nativeValue(ef);
        // byte[] is decoded as UTF-8; any other object uses its toString, so a Float 1.5f gives
        // "1.5".
        return o instanceof byte[] ? new String((byte[]) o, StandardCharsets.UTF_8) : o.toString();
    }

    public boolean getBoolean(ErrorFactory ef) throws SQLException {
        // NULL reads as false.
        if (isNull()) return false;
        Object o = nativeValue(ef);
        if (o instanceof Boolean) return (Boolean) o;
        if (o instanceof String) {
            String s = ((String) o).trim();
            if (s.equalsIgnoreCase("true")) return true;
            // Only "true" and "false" in any case, after trimming, are taken as words; "yes" falls
            // through to number parsing and is refused with 6024.
            if (s.equalsIgnoreCase("false")) return false;
        }
        // Any other value is true when its number is non-zero: "0" gives false, "2.5" and Boolean
        // true give true.
        return toBigDecimal(o, ef).signum() != 0;
    }

    public byte getByte(ErrorFactory ef) throws SQLException {
        // integral checks the range first, so the cast never wraps: 300 gives 6104, while 12.9
        // gives 12.
        return (byte) integral(ef, Byte.MIN_VALUE, Byte.MAX_VALUE);
    }

    public short getShort(ErrorFactory ef) throws SQLException {
        return (short) integral(ef, Short.MIN_VALUE, Short.MAX_VALUE);
    }

    public int getInt(ErrorFactory ef) throws SQLException {
        return (int) integral(ef, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public long getLong(ErrorFactory ef) throws SQLException {
        return integral(ef, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    /** Whole-number value; a fraction is truncated toward zero. */
    private long integral(ErrorFactory ef, long min, long max) throws SQLException {
        // NULL reads as 0.
        if (isNull()) return 0;
        Object o = nativeValue(ef);
        BigDecimal d = o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte
                ? BigDecimal.valueOf(((Number) o).longValue()) : toBigDecimal(o, ef).setScale(0, RoundingMode.DOWN);
        // The check runs on the BigDecimal, so a value such as "1e30" is refused with 6104 instead
        // of wrapping in longValue.
        if (d.compareTo(BigDecimal.valueOf(min)) < 0 || d.compareTo(BigDecimal.valueOf(max)) > 0) {
            throw ef.create(6104);
        }
        return d.longValue();
    }

    public float getFloat(ErrorFactory ef) throws SQLException {
        if (isNull()) return 0;
        Object o = nativeValue(ef);
        // A Float is returned as is; any other value goes through getDouble and a narrowing cast,
        // where a double beyond float range becomes infinity.
        return o instanceof Float ? (Float) o : (float) getDouble(ef);
    }

    public double getDouble(ErrorFactory ef) throws SQLException {
        if (isNull()) return 0;
        Object o = nativeValue(ef);
        // A Float goes through its decimal text, so 0.1f gives 0.1 instead of the
        // 0.10000000149011612 that doubleValue would give.
        if (o instanceof Float) return Double.parseDouble(o.toString());
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o instanceof String) {
            try {
                // Text is trimmed and parsed, so " 1e3 " gives 1000.0; text that is no number is
                // refused with 6024.
                return Double.parseDouble(((String) o).trim());
            } catch (NumberFormatException e) {
                throw ef.create(6024);
            }
        }
        // Only BigDecimal and Boolean succeed here; a byte[] or other object is refused with 6024
        // by toBigDecimal.
        return toBigDecimal(o, ef).doubleValue();
    }

    public BigDecimal getBigDecimal(ErrorFactory ef) throws SQLException {
        if (isNull()) return null;
        return toBigDecimal(nativeValue(ef), ef);
    }

    private static BigDecimal toBigDecimal(Object o, ErrorFactory ef) throws SQLException {
        try {
            if (o instanceof BigDecimal) return (BigDecimal) o;
            if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte) {
                return BigDecimal.valueOf(((Number) o).longValue());
            }
            // Float goes through its decimal text for the same reason as in getDouble, and strings
            // are trimmed, so " 42 " gives 42.
            if (o instanceof Float || o instanceof String) return new BigDecimal(o.toString().trim());
            // valueOf uses the double's shortest decimal text, so 0.1d gives 0.1, not the exact
            // binary value.
            if (o instanceof Double) return BigDecimal.valueOf((Double) o);
            if (o instanceof Boolean) return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
        } catch (NumberFormatException e) {
            // not a number: refused below
        }
        // Reached by byte[], dates, other objects and text that is not a number.
        throw ef.create(6024);
    }

    public Date getDate(ErrorFactory ef) throws SQLException {
        if (isNull()) return null;
        Object o = nativeValue(ef);
        try {
            if (o instanceof Date) return (Date) o;
            // A Timestamp keeps only its local date part.
            if (o instanceof Timestamp) return Date.valueOf(((Timestamp) o).toLocalDateTime().toLocalDate());
            if (o instanceof String) {
                String s = ((String) o).trim();
                // Text in the yyyy-mm-dd form, possibly followed by a time: only the first 10
                // characters are read, so a full timestamp text gives its date; a malformed text
                // makes Date.valueOf throw and ends in 6024.
                return Date.valueOf(s.length() > 10 ? s.substring(0, 10) : s);
            }
        } catch (IllegalArgumentException e) {
            // not a date: refused below
        }
        throw ef.create(6024);
    }

    public Time getTime(ErrorFactory ef) throws SQLException {
        if (isNull()) return null;
        Object o = nativeValue(ef);
        try {
            if (o instanceof Time) return (Time) o;
            // A Timestamp keeps only its local time of day; fractions of a second are dropped by
            // Time.valueOf.
            if (o instanceof Timestamp) return Time.valueOf(((Timestamp) o).toLocalDateTime().toLocalTime());
            if (o instanceof String) {
                String s = ((String) o).trim();
                // Text longer than 10 characters is read as a full timestamp and its time taken;
                // shorter text must be in hh:mm:ss form.
                return s.length() > 10 ? Time.valueOf(Timestamp.valueOf(s).toLocalDateTime().toLocalTime())
                        : Time.valueOf(s);
            }
        } catch (IllegalArgumentException e) {
            // not a time: refused below
        }
        throw ef.create(6024);
    }

    public Timestamp getTimestamp(ErrorFactory ef) throws SQLException {
        if (isNull()) return null;
        Object o = nativeValue(ef);
        try {
            if (o instanceof Timestamp) return (Timestamp) o;
            // A Date becomes a Timestamp at midnight local time.
            if (o instanceof Date) return Timestamp.valueOf(((Date) o).toLocalDate().atStartOfDay());
            // A Time keeps its millisecond count unchanged.
            if (o instanceof Time) return new Timestamp(((Time) o).getTime());
            if (o instanceof String) {
                String s = ((String) o).trim();
                // Text of exactly 10 characters is taken as a bare date and completed to midnight.
                return Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s);
            }
        } catch (IllegalArgumentException e) {
            // not a timestamp: refused below
        }
        throw ef.create(6024);
    }

    /** The bytes of a binary value, cut to maxLen when maxLen is above 0. */
    public byte[] getBytes(int maxLen, ErrorFactory ef) throws SQLException {
        if (isNull()) return null;
        Object o = nativeValue(ef);
        // Only binary values are accepted; text is not encoded into bytes here, it is refused with
        // 6024.
        if (!(o instanceof byte[])) throw ef.create(6024);
        byte[] b = (byte[]) o;
        // With maxLen 0 or less, or a value that fits, the array from nativeValue is returned
        // without copying.
        return maxLen > 0 && b.length > maxLen ? java.util.Arrays.copyOf(b, maxLen) : b;
    }

    /** The value as a Java object, chosen by its own sqlType. */
    public Object getJavaObject(ErrorFactory ef) throws SQLException {
        return getJavaObject(sqlType, ef);
    }

    /** What ResultSet.getObject returns for a column of the given JDBC type. */
    public Object getJavaObject(int columnType, ErrorFactory ef) throws SQLException {
        // NULL gives null for every column type.
        if (isNull()) return null;
        switch (columnType) {
            case Types.BIT:
            case Types.BOOLEAN: return getBoolean(ef);
            case Types.TINYINT: return getByte(ef);
            case Types.SMALLINT: return getShort(ef);
            case Types.INTEGER: return getInt(ef);
            case Types.BIGINT: return getLong(ef);
            case Types.REAL: return getFloat(ef);
            // JDBC FLOAT is double precision, so it maps to Double like DOUBLE; REAL is the
            // single-precision type.
            case Types.FLOAT:
            case Types.DOUBLE: return getDouble(ef);
            case Types.DECIMAL:
            case Types.NUMERIC: return getBigDecimal(ef);
            case Types.DATE: return getDate(ef);
            case Types.TIME: return getTime(ef);
            case Types.TIMESTAMP: return getTimestamp(ef);
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB: return getBytes(-1, ef);
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB: return getString(-1, ef);
            case Types.NULL: return null;
            // Types not listed get the reader's own native object, unconverted.
            default: return nativeValue(ef);
        }
    }

    /** A detached copy of the current value. */
    protected ColumnValue snapshot(ErrorFactory ef) throws SQLException {
        SimpleColumnValue copy = new SimpleColumnValue();
        // The copy keeps the source's sqlType, so its getJavaObject picks the same conversion.
        copy.sqlType = sqlType;
        // Holds the object converted by the reader's own sqlType, for example an Integer for an
        // INTEGER column; NULL is stored as null.
        copy.value = isNull() ? null : getJavaObject(ef);
        return copy;
    }
}
