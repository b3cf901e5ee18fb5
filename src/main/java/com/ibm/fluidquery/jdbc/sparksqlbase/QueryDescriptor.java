/*
 * Scans the statement text once, in the constructor. Spans that EscapeParser.skip moves past are
 * jumped over whole. Words are read whole, so the first word becomes the leading keyword and a
 * top-level LIMIT is noted. The offset of each remaining '?' is recorded. The keyword decides
 * kind, and limitable holds only for a query without a top-level LIMIT. setParam binds literals by
 * 0-based marker index, and getSqlText splices them back in place of their markers.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One statement text: its leading keyword, its kind, and the '?' parameter markers outside
 * quotes, backticks and comments, each with the literal bound to it.
 */
public class QueryDescriptor {

    /** kind() of a query. */
    public static final int QUERY = 1;
    /** kind() of INSERT, UPDATE, DELETE and MERGE. */
    public static final int UPDATE = 2;

    private final String sql;
    /**
     * Character offsets into sql of each '?' marker, in ascending order.
     */
    private final int[] markers;
    /**
     * params[k] is the literal for markers[k], or null while that marker is unbound.
     */
    private final String[] params;
    private final String statement;
    private final int kind;
    private final boolean limitable;

    /**
     * Parses sql. The literals bound in old carry over when old has as many markers.
     */
    public QueryDescriptor(String sql, QueryDescriptor old) {
        this.sql = sql;
        List<Integer> found = new ArrayList<>();
        String first = null;
        boolean hasLimit = false;
        // Parenthesis depth. It keeps a LIMIT inside a subquery, as in SELECT * FROM (SELECT a
        // FROM t LIMIT 5) s, from counting as the statement's own.
        int depth = 0;
        int n = sql.length();
        int i = 0;
        while (i < n) {
            // When skip returns an offset past i, the whole span is passed over, so a '?' or
            // parenthesis inside it is neither a marker nor a depth change. When it returns i, the
            // character is examined here.
            int j = EscapeParser.skip(sql, i);
            if (j > i) {
                i = j;
                continue;
            }
            char c = sql.charAt(i);
            // Consumes an identifier whole, so LIMIT only matches as a complete word; MY_LIMIT or
            // LIMITS do not set hasLimit.
            if (Character.isLetter(c) || c == '_') {
                j = i + 1;
                while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '_'))
                    j++;
                String word = sql.substring(i, j);
                // The first word at any depth becomes the keyword, so "(SELECT 1)" yields SELECT.
                // The first word is never tested as LIMIT.
                if (first == null)
                    first = word;
                else if (depth == 0 && word.equalsIgnoreCase("LIMIT"))
                    hasLimit = true;
                i = j;
                continue;
            }
            if (c == '?')
                found.add(i);
            else if (c == '(')
                depth++;
            else if (c == ')')
                depth--;
            i++;
        }
        markers = new int[found.size()];
        for (int k = 0; k < markers.length; k++)
            markers[k] = found.get(k);
        params = new String[markers.length];
        // Literals carry over by position only when the marker counts match. Re-parsing a text
        // with two markers keeps both bound literals, while a text with three markers starts with
        // all of them unbound.
        if (old != null && old.params.length == params.length)
            System.arraycopy(old.params, 0, params, 0, params.length);
        statement = first == null ? "" : first;
        // Matched case-insensitively under Locale.ROOT, so "select" is QUERY whatever the default
        // locale. Any other keyword, including "", gives kind 0.
        switch (statement.toUpperCase(Locale.ROOT)) {
            case "SELECT":
            case "WITH":
            case "VALUES":
            case "TABLE":
                kind = QUERY;
                break;
            case "INSERT":
            case "UPDATE":
            case "DELETE":
            case "MERGE":
                kind = UPDATE;
                break;
            default:
                kind = 0;
        }
        // "SELECT a FROM t" is limitable, "SELECT a FROM t LIMIT 10" is not, and an INSERT never
        // is.
        limitable = kind == QUERY && !hasLimit;
    }

    /** QUERY, UPDATE, or 0 when the leading keyword decides. */
    public int kind() {
        return kind;
    }

    /** The leading keyword as written, or "" when the text has none. */
    public String getStatement() {
        return statement;
    }

    /** The text with each bound literal in place of its marker; unbound markers stay '?'. */
    public String getSqlText() {
        if (markers.length == 0)
            return sql;
        // The initial capacity assumes about 16 characters per literal; it is only a sizing hint.
        StringBuilder out = new StringBuilder(sql.length() + 16 * markers.length);
        int from = 0;
        for (int k = 0; k < markers.length; k++) {
            // Copies the text up to each marker, then the literal or '?', then resumes one
            // character past the marker. "a=? AND b=?" with only index 0 bound to 5 gives "a=5 AND
            // b=?".
            out.append(sql, from, markers[k]);
            out.append(params[k] != null ? params[k] : "?");
            from = markers[k] + 1;
        }
        out.append(sql, from, sql.length());
        return out.toString();
    }

    public int getParamCount() {
        return markers.length;
    }

    /** Binds literal to marker index (from 0). */
    public void setParam(int index, String literal) {
        // Indexes from 0, so the first marker is index 0. An index outside 0..getParamCount()-1
        // throws ArrayIndexOutOfBoundsException.
        params[index] = literal;
    }

    /** A query without a LIMIT of its own, so a LIMIT may be appended. */
    public boolean isLimitable() {
        return limitable;
    }
}
