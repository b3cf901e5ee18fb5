/*
 * Keeps a fixed table of JDBC escape scalar function names, where a name's position in the array
 * is its function id, plus a record of one parsed call. functionId maps a name to its id by a
 * case-insensitive linear search. A parsed call carries that id together with its text and its
 * argument builders, which getArgument hands out for in-place editing.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.util.List;

/**
 * The JDBC scalar function names, indexed by function id, and one parsed {fn name(args)} call:
 * its function id, its text without the braces and its arguments.
 */
public class MetaDataConstants {

    /**
     * The position is the id: ABS is 0 and ATAN2 is 5. Inserting or reordering a name shifts the
     * id of every name after it.
     */
    public static final String[] scalarFunctionNames = {
        "ABS", "ACOS", "ASCII", "ASIN", "ATAN", "ATAN2",
        "BIT_LENGTH", "CEILING", "CHAR", "CHARACTER_LENGTH", "CHAR_LENGTH", "CONCAT",
        "CONVERT", "COS", "COT", "CURDATE", "CURRENT_DATE", "CURRENT_TIME",
        "CURRENT_TIMESTAMP", "CURTIME", "DATABASE", "DAYNAME", "DAYOFMONTH", "DAYOFWEEK",
        "DAYOFYEAR", "DEGREES", "DIFFERENCE", "EXP", "EXTRACT", "FLOOR",
        "HOUR", "IFNULL", "INSERT", "LCASE", "LEFT", "LENGTH",
        "LOCATE", "LOG", "LOG10", "LTRIM", "MINUTE", "MOD",
        "MONTH", "MONTHNAME", "NOW", "OCTET_LENGTH", "PI", "POSITION",
        "POWER", "QUARTER", "RADIANS", "RAND", "REPEAT", "REPLACE",
        "RIGHT", "ROUND", "RTRIM", "SECOND", "SIGN", "SIN",
        "SOUNDEX", "SPACE", "SQRT", "SUBSTRING", "TAN", "TIMESTAMPADD",
        "TIMESTAMPDIFF", "TRUNCATE", "UCASE", "USER", "WEEK", "YEAR"
    };

    private final int functionId;
    private final String text;
    /**
     * The builders are shared with whoever built the list, not copied, so edits made through
     * getArgument change this list.
     */
    private final List<StringBuilder> arguments;

    public MetaDataConstants(int functionId, String text, List<StringBuilder> arguments) {
        this.functionId = functionId;
        this.text = text;
        this.arguments = arguments;
    }

    /** The id of a function name in any case, or -1 for a name not in the table. */
    public static int functionId(String name) {
        // Returns the first case-insensitive match, e.g. "mod" gives 41. A null name matches
        // nothing, because equalsIgnoreCase(null) is false, so the result is -1.
        for (int i = 0; i < scalarFunctionNames.length; i++) {
            if (scalarFunctionNames[i].equalsIgnoreCase(name))
                return i;
        }
        return -1;
    }

    public int getFunctionId() {
        return functionId;
    }

    /** The call as written, e.g. MOD(a, 3). */
    public String getText() {
        return text;
    }

    /** Argument n (from 1), trimmed; the translator may edit it. An absent argument is empty. */
    public StringBuilder getArgument(int n) {
        // An n past the end gives a fresh empty builder, so edits to it are lost; for a call with
        // two arguments, getArgument(3) is empty. An n below 1 throws from the list.
        return n <= arguments.size() ? arguments.get(n - 1) : new StringBuilder();
    }
}
