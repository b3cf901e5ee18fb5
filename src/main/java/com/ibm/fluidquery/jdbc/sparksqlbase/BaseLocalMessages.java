/*
 * Maps the driver's numeric error codes to English texts and fills their {n} placeholders through
 * java.text.MessageFormat. The static format is the real work; getMessage only gives an instance
 * route to it. Unknown numbers still produce a readable message, so callers never get null back.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * The message texts of the driver's error numbers, with {n} placeholders for their arguments.
 */
public class BaseLocalMessages {

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<Integer, String> TEXTS = new HashMap<>();

    static {
        TEXTS.put(1018, "A communication error occurred: {0}");
        TEXTS.put(1020, "Could not connect to {0}:{1}: {2}");
        TEXTS.put(1021, "Unknown host: {0}");
        TEXTS.put(1029, "A timeout expired while waiting for the server.");
        TEXTS.put(1032, "The server reply could not be read: {0}");
        TEXTS.put(1033, "The operation was interrupted.");
        TEXTS.put(1072, "A Kerberos (GSS-API) error occurred: {0}");
        // Error 6001 passes its first argument through as the whole message.
        TEXTS.put(6001, "{0}");
        TEXTS.put(6003, "Optional feature not implemented: {0}.");
        TEXTS.put(6017, "An I/O error occurred while buffering the result: {0}");
        TEXTS.put(6023, "Received HTTP response when expecting binary transport.");
        TEXTS.put(6024, "The requested conversion or parameter type is not supported.");
        TEXTS.put(6078, "The operation was cancelled by its query timeout or by Statement.cancel().");
        TEXTS.put(6104, "The value is out of range for the requested type.");
        TEXTS.put(7001, "Unexpected data in the server reply.");
        TEXTS.put(7002, "The column at position {0} has a type the driver does not support.");
        TEXTS.put(7005, "Only SQL_TSI_DAY is supported as the interval of TIMESTAMPADD and TIMESTAMPDIFF.");
        TEXTS.put(7006, "JDBC escape clauses and escape statements are not supported.");
        TEXTS.put(7011, "HTTP protocol error: {0}");
        TEXTS.put(7012, "Unexpected byte {0} at the start of the server reply.");
        TEXTS.put(7013, "The HTTP request was refused: {0}. Check the {1} connection property.");
        TEXTS.put(7014, "The HTTP request failed: {0}.");
        TEXTS.put(7015, "A user name and a password are required for this authentication method.");
        TEXTS.put(7016, "The ZooKeeper ensemble could not be read: {0}");
        TEXTS.put(7017, "The ZooKeeper node data \"{0}\" is not valid.");
        TEXTS.put(7018, "The ZooKeeper node data has no value for {0}.");
        TEXTS.put(7019, "Server discovery through ZooKeeper failed: {0}");
    }

    /** The text of an error number with its arguments filled in. */
    public static String format(int errorNumber, String[] args) {
        String text = TEXTS.get(errorNumber);
        if (null == text) {
            // Fallback for numbers not in the table, for example 9999 with args {"disk full"}
            // gives "Driver error 9999: disk full", and 9999 with null or empty args gives "Driver
            // error 9999.".
            text = "Driver error " + errorNumber + (null != args && args.length > 0 && null != args[0] ? ": {0}" : ".");
        }
        // A null args array becomes an empty one, so placeholders with no argument are printed as
        // the literal "{0}", "{1}" by MessageFormat instead of failing.
        Object[] values = null == args ? new Object[0] : args.clone();
        // Single quotes are doubled because MessageFormat treats a lone apostrophe as the start of
        // a quoted section, which would print following {n} placeholders literally and drop the
        // apostrophe.
        return new MessageFormat(text.replace("'", "''")).format(values);
    }

    public String getMessage(int errorNumber, String[] args) {
        return format(errorNumber, args);
    }
}
