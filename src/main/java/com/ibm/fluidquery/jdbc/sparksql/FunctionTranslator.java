/*
 * Rewrites JDBC escape functions and date/time literals into Spark SQL text for one connection,
 * and rejects escape clauses and escape statements with error 7006. translateFunction looks up a
 * handler by function id in a map built on first use. The handler appends its rewrite to a builder
 * that the translator reuses, and ids without a handler pass their original text through. Several
 * handlers read connection flags (native date support, timestamp literal support, casting of
 * substring arguments) to choose between two forms of output. The date-add handler edits its third
 * argument in place before rendering it.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.sparksqlbase.EscapeStatement;
import com.ibm.fluidquery.jdbc.sparksqlbase.EscapeTranslator;
import com.ibm.fluidquery.jdbc.sparksqlbase.EscapeClause;
import com.ibm.fluidquery.jdbc.sparksqlbase.MetaDataConstants;
import com.ibm.fluidquery.jdbc.sparksqlbase.DateTimeLiteral;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class FunctionTranslator extends EscapeTranslator {
    /**
     * Source of the flags and the connection value that the handlers and translateDateTimeLiteral
     * read when they choose their output.
     */
    SparkSQLImplConnection connection;
    private static String footprint = "$Revision: #6 $";
    /**
     * Maps function id to handler; it stays null until findHandler first runs, then holds only the
     * entries added there.
     */
    private Map<Integer, FunctionTranslator.FunctionHandler> handlers;
    /**
     * Reused output buffer for translateFunction; see sharedBuilder.
     */
    StringBuilder builder = null;

    FunctionTranslator(SparkSQLImplConnection connection) {
        this.connection = connection;
        // The inherited error factory is set here because the handlers and translateEscapeClause
        // build their SQLExceptions from it.
        this.errorFactory = connection.errorFactory;
    }

    @Override
    public int getSupportLevel(int type) {
        return 8208 == type ? 1 : 2;
    }

    @Override
    public String translateEscapeClause(EscapeClause clause) throws SQLException {
        // Escape clauses are never translated; every call fails with error 7006 and SQLSTATE
        // 42000.
        throw errorFactory.createException(7006, "42000");
    }

    /**
     * Returns the one builder, emptied with setLength(0) rather than reallocated. Callers must
     * take toString() before the next call, because that call clears the same builder.
     */
    private final StringBuilder sharedBuilder() {
        if (this.builder == null) {
            this.builder = new StringBuilder();
        } else {
            this.builder.setLength(0);
        }

        return this.builder;
    }

    // Turns the escaped function call into SQL the server can run.
    @Override
    public String translateFunction(MetaDataConstants function) throws SQLException {
        // The result is returned through toString(), which makes a new String, so clearing the
        // builder on a later call leaves this result intact.
        StringBuilder out = this.sharedBuilder();
        FunctionTranslator.FunctionHandler handler = this.findHandler(function.getFunctionId());
        if (handler != null) {
            handler.render(out, function);
        } else {
            // Ids with no handler keep the call text exactly as it came in.
            out.append(function.getText());
        }

        return out.toString();
    }

    /**
     * Gives the function names tied to an id: the handler's getNames list, or else the single
     * entry for the id in scalarFunctionNames. The handler list is empty for IfNullHandler and
     * ConnectionValueHandler.
     */
    final String[] handlerNames(int functionId) {
        final FunctionTranslator.FunctionHandler handler = this.findHandler(functionId);
        // Without a handler the name comes from scalarFunctionNames, so functionId must be a valid
        // index there.
        return handler != null ? handler.getNames() : new String[]{MetaDataConstants.scalarFunctionNames[functionId]};
    }

    /**
     * Builds the id-to-handler map on the first call and returns null for any id not put in it.
     * Ids 15 and 16, 17 and 19, and 18 and 44 get classes that render the same text, because each
     * alias class only extends its handler.
     */
    private final FunctionTranslator.FunctionHandler findHandler(int functionId) {
        if (this.handlers == null) {
            this.handlers = new HashMap<>();
            this.handlers.put(14, new FunctionTranslator.CotHandler());
            this.handlers.put(15, new FunctionTranslator.CurrentDateAlias());
            this.handlers.put(16, new FunctionTranslator.CurrentDateHandler());
            this.handlers.put(17, new FunctionTranslator.CurrentTimeHandler());
            this.handlers.put(18, new FunctionTranslator.CurrentTimestampHandler());
            this.handlers.put(19, new FunctionTranslator.CurrentTimeAlias());
            this.handlers.put(20, new FunctionTranslator.ConnectionValueHandler());
            this.handlers.put(31, new FunctionTranslator.IfNullHandler());
            this.handlers.put(32, new FunctionTranslator.ConcatSubstrHandler());
            this.handlers.put(34, new FunctionTranslator.SubstrHandler());
            this.handlers.put(37, new FunctionTranslator.LnHandler());
            this.handlers.put(41, new FunctionTranslator.PmodHandler());
            this.handlers.put(44, new FunctionTranslator.CurrentTimestampAlias());
            this.handlers.put(49, new FunctionTranslator.QuarterHandler());
            this.handlers.put(53, new FunctionTranslator.ReplaceHandler());
            this.handlers.put(54, new FunctionTranslator.SubstrFromEndHandler());
            this.handlers.put(63, new FunctionTranslator.SubstrCastHandler());
            this.handlers.put(65, new FunctionTranslator.DateAddHandler());
            this.handlers.put(66, new FunctionTranslator.DateDiffHandler());
            this.handlers.put(70, new FunctionTranslator.WeekOfYearHandler());
        }

        return this.handlers.get(functionId);
    }
    // Turns the date/time literal into its SQL text.
    @Override
    public String translateDateTimeLiteral(DateTimeLiteral literal) throws SQLException {
        String result = null;
        // Each type uses its own getter. Any other type returns null.
        if (literal.getType() == DateTimeLiteral.TIMESTAMP) {
            // Only when the connection supports neither native dates nor timestamp literals is the
            // quoted text wrapped in a cast. A value v then gives cast('v' AS TIMESTAMP);
            // otherwise the result is just 'v'.
            if (!this.connection.nativeDateSupport && !this.connection.timestampLiteralSupport) {
                result = "cast('" + literal.getTimestampValue() + "' AS TIMESTAMP)";
            } else {
                result = "'" + literal.getTimestampValue() + "'";
            }
        } else if (literal.getType() == DateTimeLiteral.TIME) {
            // Time and date values are emitted as bare quoted strings, whatever the connection
            // flags.
            result = "'" + literal.getTimeValue() + "'";
        } else if (literal.getType() == DateTimeLiteral.DATE) {
            result = "'" + literal.getDateValue() + "'";
        }

        return result;
    }

    @Override
    public String translateEscapeStatement(EscapeStatement statement) throws SQLException {
        // Escape statements are rejected the same way as escape clauses, with error 7006.
        throw this.connection.errorFactory.createException(7006, "42000");
    }

    @Override
    public boolean isSupported() {
        // Returns false unconditionally, although translateFunction and translateDateTimeLiteral
        // still return output.
        return false;
    }

    private class WeekOfYearHandler extends FunctionTranslator.FunctionHandler {
        private WeekOfYearHandler() {
            super();
        }

        @Override
        final String[] getNames() {
            return new String[]{"WEEKOFYEAR"};
        }

        @Override
        final void render(StringBuilder out, MetaDataConstants function) throws SQLException {
            // Spark's weekofyear is applied to argument 1 alone.
            out.append("weekofyear(");
            out.append(function.getArgument(1));
            out.append(')');
        }
    }

    /**
     * Renders only day differences; any other unit raises error 7005 before anything is appended
     * to the output.
     */
    private class DateDiffHandler extends FunctionTranslator.FunctionHandler {
        private DateDiffHandler() {
            super();
        }

        @Override
        final String[] getNames() {
            return new String[]{"DATEDIFF"};
        }

        @Override
        final void render(StringBuilder out, MetaDataConstants function) throws SQLException {
            // Only the SQL_TSI_DAY unit is accepted, in any case. datediff(end, start) counts the
            // days from start (argument 2) to end (argument 3).
            if (!"SQL_TSI_DAY".equalsIgnoreCase(function.getArgument(1).toString())) {
                throw errorFactory.createException(7005, "42000");
            } else {
                out.append("datediff(");
                out.append(function.getArgument(3));
                out.append(',');
                out.append(function.getArgument(2));
                out.append(')');
            }
        }
    }

    /**
     * Adds a number of days (argument 2) to a date or timestamp expression (argument 3). A quoted
     * date-only or time-only literal is first turned into a full timestamp literal, and argument 1
     * must name the day unit.
     */
    private class DateAddHandler extends FunctionTranslator.FunctionHandler {
        private DateAddHandler() {
            super();
        }

        @Override
        final String[] getNames() {
            return new String[]{"CONCAT", "TO_DATE", "FROM_UNIXTIME", "UNIX_TIMESTAMP", "DATE_ADD"};
        }

        @Override
        final void render(StringBuilder out, MetaDataConstants function) throws SQLException {
            StringBuilder value = function.getArgument(3);
            // Trailing spaces are removed first, then leading ones. The StringBuilder returned for
            // argument 3 is edited in place, and it must hold at least one non-space character for
            // the charAt calls to stay in range.
            int last = value.length() - 1;

            while(' ' == value.charAt(last)) {
                value.deleteCharAt(last--);
            }

            while(' ' == value.charAt(0)) {
                value.deleteCharAt(0);
            }

            // A quoted date literal gets a midnight time; a quoted time literal gets today's date
            int length = value.length();
            if (9 < length && value.charAt(0) == '\'' && length < 21) {
                // A dash at index 5 matches the shape 'YYYY-MM-DD...'. setLength(11) keeps the
                // quote and ten date characters and drops the rest, including the closing quote,
                // so ' 00:00:00.0'' closes the literal again. A colon at index 3 matches
                // 'HH:MM:SS...', which gets today's date and a space put in front of it through
                // concat.
                if (value.charAt(5) == '-') {
                    value.setLength(11);
                    value.append(" 00:00:00.0'");
                } else if (value.charAt(3) == ':') {
                    value.insert(0, "concat(to_date(from_unixtime(unix_timestamp())), ' ',");
                    value.append(")");
                }
            }

            // The unit is checked only after argument 3 has been rewritten; a non-day unit still
            // raises error 7005.
            if (!"SQL_TSI_DAY".equalsIgnoreCase(function.getArgument(1).toString())) {
                throw errorFactory.createException(7005, "42000");
            } else {
                // With native date support the value goes straight into date_add.
                if (FunctionTranslator.this.connection.nativeDateSupport) {
                    out.append("date_add(");
                    out.append(value);
                    out.append(", ");
                    out.append(function.getArgument(2));
                    out.append(")");
                } else {
                    // Without native date support, date_add on the string form gives the shifted
                    // date. from_unixtime with the ' HH:mm:ss.S' pattern adds back the value's
                    // time of day, so the joined text can be cast to a timestamp. The value
                    // expression is written out twice.
                    out.append("cast(concat(date_add(cast(");
                    out.append(value);
                    out.append(" as string), ");
                    out.append(function.getArgument(2));
                    out.append("), from_unixtime(unix_timestamp(cast(");
                    out.append(value);
                    out.append(" as string)),' HH:mm:ss.S')) as timestamp)");
                }

            }
        }
    }

    /**
     * Inherits all behaviour from CurrentTimeHandler; findHandler registers it under a second id.
     */
    private class CurrentTimeAlias extends FunctionTranslator.CurrentTimeHandler {
        private CurrentTimeAlias() {
            super();
        }
    }

    private class CurrentTimeHandler extends FunctionTranslator.FunctionHandler {
        private CurrentTimeHandler() {
            super();
        }

        @Override
        final String[] getNames() {
            return new String[]{"SUBSTR", "FROM_UNIXTIME", "UNIX_TIMESTAMP"};
        }

        @Override
        final void render(StringBuilder out, MetaDataConstants function) throws SQLException {
            // from_unixtime's default text has the form yyyy-MM-dd HH:mm:ss, so starting at
            // position 12 leaves only the HH:mm:ss part.
            out.append("substr(from_unixtime(unix_timestamp()), 12)");
        }
    }

    /**
     * Inherits all behaviour from CurrentDateHandler; findHandler registers it under a second id.
     */
    private class CurrentDateAlias extends FunctionTranslator.CurrentDateHandler {
        private CurrentDateAlias() {
            super();
        }
    }

    private class CurrentDateHandler extends FunctionTranslator.FunctionHandler {
        private CurrentDateHandler() {
            super();
        }

        @Override
        final String[] getNames() {
            return new String[]{"TO_DATE", "FROM_UNIXTIME", "UNIX_TIMESTAMP"};
        }

        @Override
        final void render(StringBuilder out, MetaDataConstants function) throws SQLException {
            // to_date drops the time part of the current time text, leaving the date.
            out.append("to_date(from_unixtime(unix_timestamp()))");
        }
    }

    /**
     * Inherits all behaviour from CurrentTimestampHandler; findHandler registers it under a second
     * id.
     */
    private class CurrentTimestampAlias extends FunctionTranslator.CurrentTimestampHandler {
        private CurrentTimestampAlias() {
            super();
        }
    }

    private class CurrentTimestampHandler extends FunctionTranslator.FunctionHandler {
        private CurrentTimestampHandler() {
            super();
        }

        @Override
        final String[] getNames() {
            return new String[]{"FROM_UNIXTIME", "UNIX_TIMESTAMP"};
        }

        @Override
        final void render(StringBuilder out, MetaDataConstants function) throws SQLException {
            // unix_timestamp() counts whole seconds, so this timestamp has no fractional seconds.
            out.append("cast(from_unixtime(unix_timestamp()) as timestamp)");
        }
    }

    private class QuarterHandler extends FunctionTranslator.FunctionHandler {
        private QuarterHandler() {
            super();
        }

        @Override
        final String[] getNames() {
            return new String[]{"CEIL", "MONTH"};
        }

        @Override
        final void render(StringBuilder out, MetaDataConstants function) throws SQLException {
            // The quarter is the month divided by 3, rounded up: month 5 gives ceil(1.67) = 2, and
            // month 12 gives 4. Without native date support the result is also cast to int.
            if (FunctionTranslator.this.connection.nativeDateSupport) {
                out.append("ceil(month(");
                out.append(function.getArgument(1));
                out.append(")/3) ");
            } else {
                out.append("cast(ceil(month(");
                out.append(function.getArgument(1));
                out.append(")/3) as int)");
            }

        }
    }

    private class ReplaceHandler extends FunctionTranslator.FunctionHandler {
        private ReplaceHandler() {
            super();
        }

        @Override
        final String[] getNames() {
            return new String[]{"REPLACE"};
        }

        @Override
        final void render(StringBuilder out, MetaDataConstants function) throws SQLException {
            // The original call text goes out unchanged: Spark's replace, like REPLACE, takes the
            // search text literally.
            out.append(function.getText());
        }
    }

    private class SubstrCastHandler extends FunctionTranslator.FunctionHandler {
        private SubstrCastHandler() {
            super();
        }

        @Override
        final String[] getNames() {
            return new String[]{"SUBSTR"};
        }

        @Override
        final void render(StringBuilder out, MetaDataConstants function) throws SQLException {
            // With castSubstrArguments set, start (argument 2) and length (argument 3) are each
            // wrapped in cast(... as int); otherwise the call text passes through unchanged.
            if (FunctionTranslator.this.connection.castSubstrArguments) {
                out.append("substr(");
                out.append(function.getArgument(1));
                out.append(",cast(" + function.getArgument(2) + " as int), ");
                out.append("cast(" + function.getArgument(3) + " as int)) ");
            } else {
                out.append(function.getText());
            }

        }
    }

    private class LnHandler extends FunctionTranslator.FunctionHandler {
        private LnHandler() {
            super();
        }

        @Override
        final String[] getNames() {
            return new String[]{"LN"};
        }

        @Override
        final void render(StringBuilder out, MetaDataConstants function) throws SQLException {
            out.append("ln(");
            out.append(function.getArgument(1));
            out.append(')');
        }
    }

    /**
     * Each handler appends its Spark rewrite of one function to the given builder in render. Its
     * getNames list is what handlerNames returns for its id.
     */
    private abstract class FunctionHandler {
        private FunctionHandler() {
        }

        abstract void render(StringBuilder out, MetaDataConstants function) throws SQLException;

        abstract String[] getNames();
    }

    private class SubstrFromEndHandler extends FunctionTranslator.FunctionHandler {
        private SubstrFromEndHandler() {
            super();
        }

        @Override
        final String[] getNames() {
            return new String[]{"SUBSTR", "LENGTH"};
        }

        @Override
        final void render(StringBuilder out, MetaDataConstants function) throws SQLException {
            // Keeps the last n characters (argument 2) of the text. For a 10-character text and n
            // = 3, the start is 10+1-3 = 8, and substr without a length runs to the end, giving
            // characters 8 to 10. The text expression is written out twice.
            StringBuilder text = function.getArgument(1);
            out.append("substr(");
            out.append(text);
            out.append(", length(");
            out.append(text);
            out.append(")+1-");
            out.append(function.getArgument(2));
            out.append(')');
        }
    }

    private class SubstrHandler extends FunctionTranslator.FunctionHandler {
        private SubstrHandler() {
            super();
        }

        @Override
        final String[] getNames() {
            return new String[]{"SUBSTR"};
        }

        @Override
        final void render(StringBuilder out, MetaDataConstants function) throws SQLException {
            // Keeps the first n characters: substr from position 1 with argument 2 as the length.
            out.append("substr(");
            out.append(function.getArgument(1));
            out.append(", 1, ");
            out.append(function.getArgument(2));
            out.append(')');
        }
    }

    private class PmodHandler extends FunctionTranslator.FunctionHandler {
        private PmodHandler() {
            super();
        }

        @Override
        final String[] getNames() {
            return new String[]{"PMOD"};
        }

        @Override
        final void render(StringBuilder out, MetaDataConstants function) throws SQLException {
            // Puts 'p' in front of the original call text, so a text of the form mod(a, b) becomes
            // pmod(a, b).
            out.append('p').append(function.getText());
        }
    }

    private class IfNullHandler extends FunctionTranslator.FunctionHandler {
        private IfNullHandler() {
            super();
        }

        @Override
        final String[] getNames() {
            return new String[0];
        }

        @Override
        final void render(StringBuilder out, MetaDataConstants function) throws SQLException {
            // Falls back to argument 2 when argument 1 is null, using Spark's if(). Argument 1 is
            // written out twice, once in the test and once as the result.
            StringBuilder value = function.getArgument(1);
            out.append("if(");
            out.append(value);
            out.append(" IS NOT NULL, ");
            out.append(value);
            out.append(',');
            out.append(function.getArgument(2));
            out.append(')');
        }
    }

    private class ConcatSubstrHandler extends FunctionTranslator.FunctionHandler {
        private ConcatSubstrHandler() {
            super();
        }

        @Override
        final String[] getNames() {
            return new String[]{"CONCAT", "SUBSTR"};
        }

        @Override
        final void render(StringBuilder out, MetaDataConstants function) throws SQLException {
            // Replaces the part of the text (argument 1) that starts at start (argument 2) and
            // runs for length (argument 3) with argument 4. For a 10-character text with start 3
            // and length 2, it keeps characters 1-2, inserts argument 4, and resumes at character
            // 5.
            StringBuilder text = function.getArgument(1);
            StringBuilder start = function.getArgument(2);
            // Both branches build the same expression; this one wraps start and length in cast(...
            // as int) for connections that ask for cast substring arguments.
            if (FunctionTranslator.this.connection.castSubstrArguments) {
                out.append("concat(substr(");
                out.append(text);
                out.append(", 1, ");
                out.append("cast(" + start + " as int)");
                out.append("-1), ");
                out.append(function.getArgument(4));
                out.append(", substr(");
                out.append(text);
                out.append(',');
                out.append("cast(" + start + " as int)");
                out.append('+');
                out.append("cast(" + function.getArgument(3) + " as int)");
                out.append("))");
            } else {
                out.append("concat(substr(");
                out.append(text);
                out.append(", 1, ");
                out.append(start);
                out.append("-1), ");
                out.append(function.getArgument(4));
                out.append(", substr(");
                out.append(text);
                out.append(',');
                out.append(start);
                out.append('+');
                out.append(function.getArgument(3));
                out.append("))");
            }

        }
    }

    private class ConnectionValueHandler extends FunctionTranslator.FunctionHandler {
        private ConnectionValueHandler() {
            super();
        }

        @Override
        final String[] getNames() {
            return new String[0];
        }

        @Override
        final void render(StringBuilder out, MetaDataConstants function) throws SQLException {
            // Emits the connection's connectionValue as a single-quoted literal; the function's
            // own arguments are not used.
            out.append('\'');
            out.append(FunctionTranslator.this.connection.connectionValue);
            out.append('\'');
        }
    }

    private class CotHandler extends FunctionTranslator.FunctionHandler {
        private CotHandler() {
            super();
        }

        @Override
        final String[] getNames() {
            return new String[]{"TAN"};
        }

        @Override
        final void render(StringBuilder out, MetaDataConstants function) throws SQLException {
            // The cotangent is written as the reciprocal of the tangent, so only tan appears in
            // the output.
            out.append("1/tan(");
            out.append(function.getArgument(1));
            out.append(')');
        }
    }
}
