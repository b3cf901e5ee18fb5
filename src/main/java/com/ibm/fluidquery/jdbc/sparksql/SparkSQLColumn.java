/*
 * Builds the JDBC metadata of one result column and picks the accessor that will read its values.
 * One constructor works from a raw type signature, comparing its first typeLength bytes against
 * each known signature in turn; the other switches on a ColumnType enum. Each branch sets the type
 * name, java.sql.Types code, size fields and signedness, then a shared tail pushes the type into
 * the base class and into the accessor. Some signatures raise error 7002 with the column position,
 * while the enum constructor treats any unlisted type as varchar.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.sparksql.network.ProtocolConstants;
import com.ibm.fluidquery.jdbc.sparksql.network.TypeSignatures;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.BinaryAccessor;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.ByteValue;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.DoubleColumn;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.DoubleValue;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.IntegerColumn;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.NumericAccessor;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.StreamColumnReader;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.StringColumn;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.TextStreamValue;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.TimestampColumn;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.TimestampValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.BaseColumn;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnValue;

import java.sql.SQLException;
import java.sql.Types;

public class SparkSQLColumn
        extends BaseColumn {
    private static String footprint = "$Revision: #14 $";

    /**
     * Return true iff these two byte arrays are equal for
     * the specified length.
     */
    private final boolean prefixEquals(byte[] a, byte[] b, int length) {
        // Both arrays must hold at least length bytes or the loop throws
        // ArrayIndexOutOfBoundsException; a length of 0 always matches.
        for (int i = 0; i < length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads this column's values; every constructor branch that does not throw assigns it, and the
     * cast at the end of each constructor requires it to be a ColumnValue.
     */
    public ColumnAccessor valueHandler;

    // ---------------------------- constructors -----------------------------

    public SparkSQLColumn(int position,
                        String name,
                        String label,
                        byte[] type,
                        int typeLength,
                        SparkSQLStatement statement,
                        int columnSize,
                        int decimalDigits)
            throws SQLException {

        super();

        // The statement's connection must be a SparkSQLImplConnection; it supplies the configured
        // string and binary lengths and types and the error factory.
        SparkSQLImplConnection connection = (SparkSQLImplConnection) statement.connection;


        this.name = name;
        this.label = label;
        this.columnName = label;
        // Every column is reported as nullable whatever its type.
        nullable = java.sql.DatabaseMetaData.columnNullable;


        // Branch order matters: only typeLength bytes are compared, so the first signature that
        // begins with those bytes wins, and a typeLength of 0 always lands here as string.
        if (prefixEquals(type, TypeSignatures.STRING, typeLength)) {
            typeName = "string";
            caseSensitive = true;
            // Strings get no size from the server here; precision and display size both come from
            // the connection's configured string length, and the reported SQL type from its
            // stringType.
            precision = displaySize = connection.getStringLength();
            sqlType = connection.stringType;
            signed = false;
            valueHandler = new TextStreamValue(statement, this);           
        } else if (prefixEquals(type, TypeSignatures.INT, typeLength)) {
            typeName = "int";
            sqlType = Types.INTEGER;
            valueHandler = new DoubleValue(statement, this);
        } else if (prefixEquals(type, TypeSignatures.BIGINT, typeLength)) {
            typeName = "bigint";
            sqlType = Types.BIGINT;
            valueHandler = new com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.LongValue(statement, this);
        } else if (prefixEquals(type, TypeSignatures.SMALLINT, typeLength)) {
            typeName = "smallint";
            sqlType = Types.SMALLINT;
            valueHandler = new com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.ShortValue(statement, this);
        } else if (prefixEquals(type, TypeSignatures.BOOLEAN, typeLength)) {
            typeName = "boolean";
            sqlType = Types.BOOLEAN;
            signed = false;
            valueHandler = new com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.BooleanAccessor(statement, this);
        } else if (prefixEquals(type, TypeSignatures.TINYINT, typeLength)) {
            typeName = "tinyint";
            sqlType = Types.TINYINT;
            valueHandler = new ByteValue(statement, this);
        } else if (prefixEquals(type, TypeSignatures.DOUBLE, typeLength)) {
            typeName = "double";
            sqlType = Types.DOUBLE;
            valueHandler = new IntegerColumn(statement, this);
        } else if (prefixEquals(type, TypeSignatures.FLOAT, typeLength)) {
            typeName = "float";
            sqlType = Types.REAL;
            valueHandler = new com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.FloatValue(statement, this);
        } else if (prefixEquals(type, TypeSignatures.TIMESTAMP, typeLength)) {
            typeName = "timestamp";
            sqlType = Types.TIMESTAMP;
            signed = false;
            valueHandler = new TimestampValue(statement, this);
        } else if (prefixEquals(type, TypeSignatures.BINARY, typeLength)) {
            typeName = "binary";
            precision = displaySize = connection.getBinaryLength();
            sqlType = connection.binaryType;
            signed = false;
            // Binary, void and unrecognised signatures all end in error 7002 carrying the column
            // position, so the constructor does not complete for them.
            throw connection.errorFactory.createException(
                    7002, new String[]{"" + position});
        } else if (prefixEquals(type, TypeSignatures.VARCHAR, typeLength)) {
            typeName = "varchar";
            sqlType = Types.VARCHAR;
            caseSensitive = true;
            displaySize = columnSize;
            precision = columnSize;
            signed = false;
            valueHandler = new TextStreamValue(statement, this);
        } else if (prefixEquals(type, TypeSignatures.CHAR, typeLength)) {
            typeName = "char";
            sqlType = Types.CHAR;
            caseSensitive = true;
            displaySize = columnSize;
            precision = columnSize;
            signed = false;
            valueHandler = new TextStreamValue(statement, this);
        } else if (prefixEquals(type, TypeSignatures.DECIMAL, typeLength)) {
            typeName = "decimal";
            sqlType = Types.DECIMAL;

            // -1 means the server gave no size, so 38 is used instead. Display size is precision
            // plus one, plus one more when scale is positive: precision 10 with scale 2 gives 12,
            // and -1 for both gives precision 38, scale 38 and display size 40.
            precision = (columnSize == -1) ? 38 : columnSize;
            displaySize = precision + 1;
            // Store original scale
            scale = (decimalDigits == -1) ? 38 : decimalDigits;
            if (scale > 0) {
                displaySize++;
            }
            valueHandler = new DoubleColumn(statement, this);
        } else if (prefixEquals(type, TypeSignatures.DATE, typeLength)) {
            typeName = "date";
            sqlType = Types.DATE;
            signed = false;
            valueHandler = new TextStreamValue(statement, this);
        } else if (prefixEquals(type, TypeSignatures.NULL, typeLength)) {
            typeName = "null";
            sqlType = Types.NULL;
            signed = false;
            valueHandler = new TextStreamValue(statement, this);
        }        
        else if (prefixEquals(type, TypeSignatures.VOID, typeLength)) {
            typeName = "void";
            sqlType = Types.NULL;
            signed = false;
            throw connection.errorFactory.createException(
                    7002, new String[]{"" + position});
        } else {
            throw connection.errorFactory.createException(
                    7002, new String[]{"" + position});
        }

        // Both the base-class type and the accessor's own sqlType are set from the chosen code;
        // the cast requires every accessor used here to extend ColumnValue.
        setSqlType(sqlType);
        ((ColumnValue) valueHandler).sqlType = sqlType;
    }


    /**
     * The same mapping driven by a ColumnType enum; the precision and scale parameters shadow the
     * inherited fields, so the branches write those fields through this.
     */
    public SparkSQLColumn(int position,
                        String name,
                        String label,
                        ProtocolConstants.ColumnType type,
                        SparkSQLStatement statement,
                        int precision,
                        int scale)
            throws SQLException {

        super();

        SparkSQLImplConnection connection = (SparkSQLImplConnection) statement.connection;


        this.name = name;
        this.label = label;
        this.columnName = label;
        nullable = java.sql.DatabaseMetaData.columnNullable;


        switch (type) {
            case BOOLEAN_TYPE_INDEX:
                typeName = "boolean";
                sqlType = Types.BOOLEAN;
                signed = false;
                valueHandler =  new com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.BitAccessor(statement, this);
                break;

            case TINYINT_TYPE_INDEX:
                typeName = "tinyint";
                sqlType = Types.TINYINT;
                valueHandler = new  com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.BytesColumn(statement, this);
                break;

            case SMALLINT_TYPE_INDEX:
                typeName = "smallint";
                sqlType = Types.SMALLINT;
                valueHandler = new  com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.ShortColumnReader(statement, this);
                break;

            case INT_TYPE_INDEX:
                typeName = "int";
                sqlType = Types.INTEGER;
                valueHandler = new  com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.IntColumnReader(statement, this);
                break;

            case BIGINT_TYPE_INDEX:
                typeName = "bigint";
                sqlType = Types.BIGINT;
                valueHandler = new  com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.LongColumnReader(statement, this);
                break;

            case FLOAT_TYPE_INDEX:
                typeName = "float";
                sqlType = Types.REAL;
                valueHandler = new  com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.FloatAccessor(statement, this);
                break;

            case DOUBLE_TYPE_INDEX:
                typeName = "double";
                sqlType = Types.DOUBLE;
                valueHandler = new  com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.DoubleAccessor(statement, this);
                break;

            case STRING_TYPE_INDEX:
                typeName = "string";
                caseSensitive = true;
                // As in the signature constructor, string sizes come from the connection rather
                // than from the precision parameter.
                this.precision = displaySize = connection.getStringLength();
                sqlType = connection.stringType;
                signed = false;
                valueHandler = new  com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.StreamColumnReader(statement, this);
                break;

            case TIMESTAMP_TYPE_INDEX:
                typeName = "timestamp";
                sqlType = Types.TIMESTAMP;
                signed = false;
                valueHandler = new TimestampColumn(statement, this);
                break;

            case BINARY_TYPE_INDEX:
                typeName = "binary";
                this.precision = displaySize = connection.getBinaryLength();
                sqlType = connection.binaryType;
                signed = false;
                valueHandler = new BinaryAccessor(statement, this);
                break;

            case DECIMAL_TYPE_INDEX:
                typeName = "decimal";
                sqlType = Types.DECIMAL;


                // Same defaults as the signature constructor: -1 becomes 38 for both precision and
                // scale, giving a display size of 40.
                this.precision = precision == -1 ? 38 : precision;
                this.displaySize = this.precision + 1;
                this.scale = scale == -1 ? 38 : scale;
                if (this.scale > 0) {
                    this.displaySize++;
                }
                valueHandler = new NumericAccessor(statement, this);
                break;

            case DATE_TYPE_INDEX:
                typeName = "date";
                sqlType = Types.DATE;
                signed = false;
                valueHandler = new StreamColumnReader(statement, this);
                break;

            case NULL_TYPE_INDEX:
                typeName = "null";
                sqlType = Types.NULL;
                signed = false;
                valueHandler = new StreamColumnReader(statement, this);
                break;

            case CHAR_TYPE_INDEX:
                typeName = "char";
                sqlType = Types.CHAR;
                caseSensitive = true;
                // CHAR without a size defaults to precision 255, and the display size follows the
                // precision.
                this.precision = ( precision == -1 )? 255 : precision;
                displaySize = this.precision;
                signed = false;
                valueHandler = new StringColumn(statement, this);
                break;


            // Any type not matched above becomes varchar; without a size it defaults to 65535.
            default:
              typeName = "varchar";
                sqlType = Types.VARCHAR;
                caseSensitive = true;
                this.precision =  (precision == -1 )? 65535 : precision;
                displaySize = this.precision;
                signed = false;
                valueHandler = new StringColumn(statement, this);
        }
        

        setSqlType(sqlType);
        ((ColumnValue) valueHandler).sqlType = sqlType;

        // Fixed sizes replace the defaults only when the connection enables fractional seconds and
        // the server reports a major version above 1 or a minor version of 5 or more: 1.5 and 2.0
        // qualify, 1.4 does not.
        if (sqlType == Types.TIMESTAMP) {
            // Check if the statement's connection is of a version that
            // can support sub-second precision
            if (connection.fractionalSeconds &&
                    ((connection.serverMajorVersion > 1) ||
                            (connection.serverMinorVersion >= 5))) {
                displaySize = 26;
                this.precision = 26;
                this.scale = 6;
            }
        }
    }

}
