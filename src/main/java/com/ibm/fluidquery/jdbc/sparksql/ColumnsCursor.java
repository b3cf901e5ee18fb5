/*
 * Produces the JDBC getColumns rows without the server's GetColumns call, using three nested walks
 * whose state survives between fetch calls. It walks the schemas taken from the schema argument,
 * the tables "show tables" lists in each schema, and the "describe" rows of each table, filtered
 * by the column pattern. Each fetch resumes where the last one stopped and stops at the next
 * matching column, whose metadata loadColumn derives from the declared type text. getValue then
 * serves that derived row by JDBC getColumns column number.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.MetaDataArguments;
import com.ibm.fluidquery.jdbc.sparksqlbase.SimpleColumnValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.TypeInfo;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

/**
 * Lists the columns of the matching tables from "describe" output, one row per column, walking
 * the matching schemas and tables. Sizes and type codes are derived from the declared type as
 * ColumnMetadataCursor derives them from the server's.
 */
public class ColumnsCursor extends ConnectionBase {

    private final SimpleColumnValue row = new SimpleColumnValue();
    private final SparkSQLImplConnection connection;
    private final MetaDataArguments params;
    /**
     * Stays true until the first fetch builds the schema list, so creating the cursor sends
     * nothing to the server.
     */
    private boolean schemaPending = true;

    private final ArrayList<String> schemaNames = new ArrayList<String>();
    private int schemaIndex;
    private final ArrayList<String> tableNames = new ArrayList<String>();
    private int tableIndex;
    private final ArrayList<String> names = new ArrayList<String>();
    private final ArrayList<String> types = new ArrayList<String>();
    private final ArrayList<String> comments = new ArrayList<String>();
    /**
     * columnIndex is the next describe row to test; columnCount is where the column section of the
     * current table ends, and rows past it are never tested.
     */
    private int columnIndex;
    private int columnCount;

    // the current row
    private String schema;
    private String table;
    private String columnName;
    private String typeName;
    private String remarks;
    private int dataType;
    private int ordinal;
    private Integer columnSize;
    private Integer bufferLength;
    private Integer decimalDigits;
    private Integer radix;
    private Integer octetLength;

    ColumnsCursor(SparkSQLStatement statement, MetaDataArguments params) {
        super(statement);
        this.connection = (SparkSQLImplConnection) statement.connection;
        this.params = params;
        mode = 4;
    }

    @Override
    public boolean fetch(int direction) throws SQLException {
        if (closed) {
            return false;
        }
        // The show and describe lookups run in connection.currentSchema, so the walk points it at
        // the schema in hand. The finally puts the caller's value back whether the fetch returns a
        // row, ends or throws.
        String savedSchema = connection.currentSchema;
        try {
            if (schemaPending) {
                schemaPending = false;
                // Argument 2 is the schema pattern, 3 the table pattern and 4 the column pattern.
                String pattern = (String) params.get(2);
                if (connection.restrictToDefaultSchema && (pattern == null || pattern.equals("%"))) {
                    schemaNames.add(connection.getDefaultSchema());
                } else if (pattern == null || pattern.contains("%") || pattern.contains("_")) {
                    // isPattern decides whether % and _ act as wildcards or must match literally,
                    // ignoring case; "my_db" with isPattern false keeps only a schema named my_db.
                    listNames("schemas", schemaNames, pattern, params.isPattern(2));
                } else {
                    // A plain name is taken as given, without asking the server.
                    schemaNames.add(pattern);
                }
            }
            while (true) {
                // The current table is resumed first. Each call tests only the remaining rows and
                // returns on the first trimmed name that matches, leaving columnIndex past it for
                // the next call.
                while (columnIndex < columnCount) {
                    int i = columnIndex++;
                    if (matches((String) params.get(4), names.get(i).trim())) {
                        loadColumn(i);
                        return true;
                    }
                }
                if (tableIndex < tableNames.size()) {
                    table = tableNames.get(tableIndex++);
                    names.clear();
                    types.clear();
                    comments.clear();
                    // The previous fetch's finally reset currentSchema, so it is set again before
                    // describing a table of this schema.
                    connection.currentSchema = schema;
                    int rows = describeTable(table, names, types, comments, false);
                    // The columns end at the first blank or '#' row; the partition section that
                    // follows repeats columns already listed.
                    columnIndex = 0;
                    // Example: describe rows "id", "dt", "", "# Partition Information", "#
                    // col_name", "dt" give columnCount 2, so dt is listed once.
                    columnCount = 0;
                    while (columnCount < rows && names.get(columnCount).trim().length() > 0
                            && !names.get(columnCount).trim().startsWith("#")) {
                        columnCount++;
                    }
                    continue;
                }
                // Reached only when both the current table's columns and the current schema's
                // tables are used up.
                if (schemaIndex >= schemaNames.size()) {
                    break;
                }
                // Tables are listed, even for a plain name, so a schema without the table is skipped.
                schema = schemaNames.get(schemaIndex++);
                tableNames.clear();
                tableIndex = 0;
                connection.currentSchema = schema;
                listNames("tables", tableNames, (String) params.get(3), params.isPattern(3));
            }
        } finally {
            connection.currentSchema = savedSchema;
        }
        // From here on every fetch returns false at once.
        closed = true;
        return false;
    }

    /** JDBC LIKE match without case: % any run, _ any one character, \ escapes; null matches all. */
    static boolean matches(String pattern, String name) {
        if (pattern == null) {
            return true;
        }
        // The pattern is compiled on every call with the same conversion listNames uses, so "ID%"
        // matches "id_col".
        return java.util.regex.Pattern.compile(likeToRegex(pattern),
                java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL).matcher(name).matches();
    }

    /** Derives the row of describe output i. */
    private void loadColumn(int i) {
        // The ordinal is the describe row index plus one, and rows skipped by the column pattern
        // still count, so positions stay those of the table.
        columnName = names.get(i).trim();
        ordinal = i + 1;
        remarks = comments.get(i).trim();
        String declared = types.get(i).trim().toLowerCase();

        // base name and the numbers in parentheses: "decimal(10,2)" gives decimal, 10, 2
        int open = declared.indexOf('(');
        int angle = declared.indexOf('<');
        String base = declared;
        Integer size = null;
        Integer scale = null;
        // '<' before any '(' marks a complex type. "map<string,decimal(10,2)>" gives base map with
        // no numbers, and "varchar(20)" gives varchar with size 20. Except for varchar and char,
        // typeName keeps the whole lower-cased text, such as "decimal(10,2)".
        if (angle >= 0 && (open < 0 || angle < open)) {
            base = declared.substring(0, angle);
        } else if (open >= 0 && declared.indexOf(')') > open) {
            base = declared.substring(0, open).trim();
            String[] numbers = declared.substring(open + 1, declared.indexOf(')')).split(",");
            size = Integer.valueOf(numbers[0].trim());
            if (numbers.length > 1) {
                scale = Integer.valueOf(numbers[1].trim());
            }
        }
        // as the server reports it: varchar and char without their length
        typeName = (base.equals("varchar") || base.equals("char")) ? base : declared;

        String lookupName = base;
        // Complex types take the string entry's codes and precision.
        if (base.equals("array") || base.equals("map") || base.equals("struct") || base.equals("union")) {
            lookupName = "string";
        }
        // An unknown base falls back to the string entry. Precision is 0 when even that entry is
        // missing or carries none.
        TypeInfo info = connection.typeRegistry.lookup(lookupName);
        if (info == null) {
            info = connection.typeRegistry.lookup("string");
        }
        int precision = info == null || info.precision == null ? 0 : info.precision.intValue();

        // The registry's code is the default, and the branches below replace it for varchar,
        // string, binary, float and boolean. char keeps the registry's code.
        dataType = info == null ? connection.stringType : info.dataType.intValue();
        if (base.equals("varchar") || base.equals("string")) {
            dataType = connection.stringType;
        } else if (base.equals("binary")) {
            dataType = connection.binaryType;
        } else if (base.equals("float")) {
            dataType = Types.REAL;
        } else if (base.equals("boolean")) {
            dataType = Types.BOOLEAN;
        }

        // A declared size wins: varchar(20) gives 20. A bare timestamp gives 29, and any other
        // type takes the registry precision.
        columnSize = size != null ? size : Integer.valueOf(base.equals("timestamp") ? 29 : precision);

        if (base.equals("varchar") || base.equals("char")) {
            bufferLength = columnSize;
        } else if (base.equals("int") || base.equals("float")) {
            bufferLength = 4;
        } else if (base.equals("bigint") || base.equals("double")) {
            bufferLength = 8;
        } else if (base.equals("boolean") || base.equals("tinyint")) {
            bufferLength = 1;
        } else if (base.equals("smallint")) {
            bufferLength = 2;
        } else if (base.equals("timestamp")) {
            bufferLength = 16;
        } else {
            // Types without a fixed width, such as string, decimal and the complex types, report
            // the registry precision.
            bufferLength = precision;
        }

        if (base.equals("decimal")) {
            // A decimal without a scale, such as "decimal(10)", reports 0 digits. Types other than
            // decimal, timestamp and the integer types report NULL.
            decimalDigits = scale != null ? scale : Integer.valueOf(0);
        } else if (base.equals("timestamp")) {
            decimalDigits = 9;
        } else if (base.equals("int") || base.equals("bigint") || base.equals("smallint")
                || base.equals("tinyint")) {
            decimalDigits = 0;
        } else {
            decimalDigits = null;
        }

        radix = info == null ? null : info.precisionRadix;

        // varchar and char report their declared length. Other character and binary codes report
        // the registry precision, which for a string column depends on stringType. Everything else
        // reports NULL.
        if (base.equals("varchar") || base.equals("char")) {
            octetLength = columnSize;
        } else if (dataType == Types.CHAR || dataType == Types.CLOB || dataType == Types.VARCHAR
                || dataType == Types.LONGVARCHAR || dataType == Types.BINARY || dataType == Types.VARBINARY
                || dataType == Types.LONGVARBINARY) {
            octetLength = precision;
        } else {
            octetLength = null;
        }
    }

    private ColumnValue setInt(Integer value) {
        if (value == null) {
            row.setNull();
        } else {
            row.setInt(value.intValue());
        }
        return row;
    }

    private ColumnValue setString(String value) {
        if (value == null) {
            row.setNull();
        } else {
            row.setString(value);
        }
        return row;
    }

    /** The one row object is reused, so each call overwrites the value the previous call returned. */
    @Override
    public ColumnValue getValue(int columnNumber, int ntype) throws SQLException {
        // Column numbers follow the JDBC getColumns layout: DATA_TYPE (5) and SQL_DATA_TYPE (14)
        // carry the same code. TABLE_CAT, COLUMN_DEF, the SCOPE columns and SOURCE_DATA_TYPE fall
        // to the default and read NULL.
        switch (columnNumber) {
            case 2:
                return setString(schema);
            case 3:
                return setString(table);
            case 4:
                return setString(columnName);
            case 5:
            case 14:
                return setInt(dataType);
            case 6:
                return setString(typeName);
            case 7:
                return setInt(columnSize);
            case 8:
                return setInt(bufferLength);
            case 9:
                return setInt(decimalDigits);
            case 10:
                return setInt(radix);
            case 11:
                // Every column is reported nullable, with IS_NULLABLE set to "YES" to match.
                return setInt(java.sql.DatabaseMetaData.columnNullable);
            case 12:
                return setString(remarks.length() > 0 ? remarks : (connection.emptyRemarks ? "" : "None"));
            case 15:
                // Only a type reported exactly as "timestamp" gets 3; every other type reads NULL.
                return setInt(typeName.equals("timestamp") ? Integer.valueOf(3) : null);
            case 16:
                return setInt(octetLength);
            case 17:
                return setInt(ordinal);
            case 18:
                return setString("YES");
            case 23:
            case 24:
                return setString("NO");
            default:
                row.setNull();
                return row;
        }
    }

    @Override
    public void close() throws SQLException {
        closed = true;
    }
}
