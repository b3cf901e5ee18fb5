package com.ibm.fluidquery.jdbc.sparksqlbase;

import com.ibm.fluidquery.sparksqlutil.DriverException;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Builds the driver's SQLExceptions: the vendor code is the error number, the message comes from
 * the messages class with its arguments, and the SQLSTATE is given or the number's default.
 */
public class ErrorFactory {

    private final BaseLocalMessages messages;

    public ErrorFactory() {
        this(new BaseLocalMessages());
    }

    public ErrorFactory(BaseLocalMessages messages) {
        this.messages = messages;
    }

    /** Itself: value readers reach the factory through their context. */
    public ErrorFactory getErrors() {
        return this;
    }

    private static String defaultState(int number) {
        switch (number) {
            case 6003: return "HYC00";
            case 6078: return "HY008";
            case 6104: return "22003";
            case 7005:
            case 7006: return "42000";
            case 7015: return "28000";
            case 1018:
            case 1029:
            case 1032:
            case 1033: return "08S01";
            case 1020:
            case 1021:
            case 7013:
            case 7014:
            case 7016:
            case 7017:
            case 7018:
            case 7019: return "08001";
            default: return "HY000";
        }
    }

    /** The server's own error code (vendorCode) is not kept: the driver's number identifies the error. */
    public SQLException createError(int number, String[] args, String state, int vendorCode) {
        String text = messages.getMessage(number, args);
        String sqlState = null != state ? state : defaultState(number);
        if (6003 == number) {
            return new SQLFeatureNotSupportedException(text, sqlState, number);
        }
        return new SQLException(text, sqlState, number);
    }

    public SQLException createError(int number) {
        return createError(number, null, null, number);
    }

    public SQLException createError(int number, String state) {
        return createError(number, null, state, number);
    }

    public SQLException createError(int number, String[] args) {
        return createError(number, args, null, number);
    }

    public SQLException createError(Exception e) {
        return convert(e);
    }

    public SQLException createErrorWithState(int number, String state) {
        return createError(number, state);
    }

    public SQLException create(int number) {
        return createError(number);
    }

    public SQLException create(int number, String state) {
        return createError(number, state);
    }

    public SQLException createException(int number) {
        return createError(number);
    }

    public SQLException createException(int number, String state) {
        return createError(number, state);
    }

    public SQLException createException(int number, String[] args) {
        return createError(number, args);
    }

    public SQLException createException(int number, String[] args, String state) {
        return createError(number, args, state, number);
    }

    public SQLException createExceptionWithArgs(int number, String[] args) {
        return createError(number, args);
    }

    /** SQLExceptions pass through; driver errors keep their number; anything else is a communication error. */
    public SQLException convertException(Exception e, String state) {
        if (e instanceof SQLException) {
            return (SQLException) e;
        }
        SQLException result;
        if (e instanceof DriverException) {
            DriverException d = (DriverException) e;
            result = createError(d.getErrorNumber(), d.getArgs(), state, d.getErrorNumber());
        } else {
            result = createError(1018, new String[] {String.valueOf(e.getMessage())}, state, 1018);
        }
        result.initCause(e);
        return result;
    }

    public SQLException convert(Exception e) {
        return convertException(e, null);
    }

    public SQLException wrap(Exception e) {
        return convertException(e, null);
    }

    public SQLException wrapException(Exception e) {
        return convertException(e, null);
    }

    public SQLException wrapException(Exception e, String state) {
        return convertException(e, state);
    }

    public SQLException translate(Exception e) {
        return convertException(e, null);
    }
}
