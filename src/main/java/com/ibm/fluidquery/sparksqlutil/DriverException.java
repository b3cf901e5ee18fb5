/*
 * Carries an error number and its message arguments as a checked exception. Every constructor
 * funnels into the array form, which formats the text once at construction and keeps the raw
 * number and arguments for later conversion.
 */
package com.ibm.fluidquery.sparksqlutil;

import com.ibm.fluidquery.jdbc.sparksqlbase.BaseLocalMessages;

/**
 * A driver error raised below the JDBC layer: an error number with its message arguments. The
 * ErrorFactory turns it into an SQLException carrying the same number and text.
 */
public class DriverException extends Exception {

    private final int errorNumber;
    private final String[] args;

    public DriverException(int errorNumber) {
        // An empty array rather than null, so getArgs is never null for this form.
        this(errorNumber, new String[0]);
    }

    public DriverException(int errorNumber, String arg) {
        this(errorNumber, new String[] {arg});
    }

    /** The flag marks the argument as a detail text of the failure; it is formatted the same way. */
    public DriverException(int errorNumber, String arg, boolean detail) {
        this(errorNumber, new String[] {arg});
    }

    public DriverException(int errorNumber, String arg, Throwable cause) {
        this(errorNumber, new String[] {arg});
        // initCause runs once super has set the message; the cause never enters the formatted
        // text.
        initCause(cause);
    }

    public DriverException(int errorNumber, String[] args) {
        super(BaseLocalMessages.format(errorNumber, args));
        this.errorNumber = errorNumber;
        this.args = args;
    }

    public int getErrorNumber() {
        return errorNumber;
    }

    public String[] getArgs() {
        return args;
    }

    public static String formatMessage(int errorNumber, String arg) {
        return BaseLocalMessages.format(errorNumber, new String[] {arg});
    }
}
