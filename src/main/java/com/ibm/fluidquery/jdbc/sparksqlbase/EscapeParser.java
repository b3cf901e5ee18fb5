package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds the JDBC escapes in SQL text, outside quotes and comments, and replaces each with what an
 * EscapeTranslator gives for it. Escapes nested in a {fn ...} call are replaced first. Braces that
 * start no known escape stay as they are.
 */
public final class EscapeParser {

    private EscapeParser() {
    }

    public static String translate(String sql, EscapeTranslator translator) throws SQLException {
        if (sql.indexOf('{') < 0)
            return sql;
        StringBuilder out = new StringBuilder(sql.length());
        int n = sql.length();
        int i = 0;
        while (i < n) {
            int j = skip(sql, i);
            if (j > i) {
                out.append(sql, i, j);
                i = j;
                continue;
            }
            if (sql.charAt(i) == '{') {
                int end = closing(sql, i, true);
                if (end < 0)
                    end = closing(sql, i, false);
                if (end > 0) {
                    String text = escape(sql.substring(i + 1, end), translator);
                    if (text != null) {
                        out.append(text);
                        i = end + 1;
                        continue;
                    }
                }
            }
            out.append(sql.charAt(i++));
        }
        return out.toString();
    }

    /**
     * The index just past the quoted string or name, or the comment, that starts at index i of s;
     * i itself when none starts there. A backslash escapes the next character in a string.
     */
    static int skip(String s, int i) {
        return skip(s, i, true);
    }

    private static int skip(String s, int i, boolean backslash) {
        int n = s.length();
        char c = s.charAt(i);
        if (c == '\'' || c == '"' || c == '`') {
            int j = i + 1;
            while (j < n) {
                char d = s.charAt(j++);
                if (d == '\\' && c != '`' && backslash)
                    j++;
                else if (d == c)
                    break;
            }
            return Math.min(j, n);
        }
        if (c == '-' && i + 1 < n && s.charAt(i + 1) == '-') {
            int j = s.indexOf('\n', i);
            return j < 0 ? n : j + 1;
        }
        if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*') {
            int j = s.indexOf("*/", i + 2);
            return j < 0 ? n : j + 2;
        }
        return i;
    }

    /**
     * Index of the '}' that closes the '{' at index start, or -1. With backslash false a backslash
     * escapes nothing in a string, as in {escape '\'}.
     */
    private static int closing(String s, int start, boolean backslash) {
        int depth = 0;
        int i = start;
        while (i < s.length()) {
            int j = skip(s, i, backslash);
            if (j > i) {
                i = j;
                continue;
            }
            char c = s.charAt(i++);
            if (c == '{')
                depth++;
            else if (c == '}' && --depth == 0)
                return i - 1;
        }
        return -1;
    }

    /** The replacement of one escape, given the text between its braces; null for no escape. */
    private static String escape(String body, EscapeTranslator translator) throws SQLException {
        String text = body.trim();
        int k = 0;
        while (k < text.length() && Character.isLetter(text.charAt(k)))
            k++;
        String rest = text.substring(k).trim();
        switch (text.substring(0, k).toLowerCase(Locale.ROOT)) {
            case "fn":
                return translator.translateFunction(call(translate(rest, translator)));
            case "d":
                return translator.translateDateTimeLiteral(new DateTimeLiteral(DateTimeLiteral.DATE, unquote(rest)));
            case "t":
                return translator.translateDateTimeLiteral(new DateTimeLiteral(DateTimeLiteral.TIME, unquote(rest)));
            case "ts":
                return translator.translateDateTimeLiteral(new DateTimeLiteral(DateTimeLiteral.TIMESTAMP, unquote(rest)));
            case "call":
                return translator.translateEscapeStatement(new EscapeStatement(text));
            case "oj":
            case "escape":
            case "limit":
                return translator.translateEscapeClause(new EscapeClause(text));
            case "":
                if (text.startsWith("?"))
                    return translator.translateEscapeStatement(new EscapeStatement(text));
                return null;
            default:
                return null;
        }
    }

    private static String unquote(String s) {
        if (s.length() >= 2 && s.charAt(0) == '\'' && s.charAt(s.length() - 1) == '\'')
            return s.substring(1, s.length() - 1);
        return s;
    }

    /** Parses name(arg, ...) into a function call; arguments are split at top-level commas. */
    private static MetaDataConstants call(String text) {
        List<StringBuilder> args = new ArrayList<>();
        int open = text.indexOf('(');
        String name = (open < 0 ? text : text.substring(0, open)).trim();
        if (open >= 0) {
            int close = text.lastIndexOf(')');
            String inner = text.substring(open + 1, close > open ? close : text.length());
            if (!inner.trim().isEmpty()) {
                int depth = 0;
                int from = 0;
                int i = 0;
                while (i < inner.length()) {
                    int j = skip(inner, i);
                    if (j > i) {
                        i = j;
                        continue;
                    }
                    char c = inner.charAt(i);
                    if (c == '(')
                        depth++;
                    else if (c == ')')
                        depth--;
                    else if (c == ',' && depth == 0) {
                        args.add(new StringBuilder(inner.substring(from, i).trim()));
                        from = i + 1;
                    }
                    i++;
                }
                args.add(new StringBuilder(inner.substring(from).trim()));
            }
        }
        return new MetaDataConstants(MetaDataConstants.functionId(name), text, args);
    }
}
