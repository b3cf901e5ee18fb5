/*
 * Gives names to entries of the inherited column type code table, so a column description can be
 * matched against a named signature, and adds a void signature and two null markers built by the
 * inherited ascii helper.
 */
package com.ibm.fluidquery.jdbc.sparksql.network;

/**
 * The type signatures a column description is matched against: the same byte arrays as
 * {@link ProtocolConstants#COLUMN_TYPE_CODES}, by name, plus the two 4-byte null markers.
 */
public class TypeSignatures extends ProtocolConstants {

    /**
     * Each constant is the same array object as its table entry, not a copy, so writing into one
     * changes the other; entries 10 to 14 get no name here.
     */
    public static final byte[] BOOLEAN = COLUMN_TYPE_CODES[0];
    public static final byte[] TINYINT = COLUMN_TYPE_CODES[1];
    public static final byte[] SMALLINT = COLUMN_TYPE_CODES[2];
    public static final byte[] INT = COLUMN_TYPE_CODES[3];
    public static final byte[] BIGINT = COLUMN_TYPE_CODES[4];
    public static final byte[] FLOAT = COLUMN_TYPE_CODES[5];
    public static final byte[] DOUBLE = COLUMN_TYPE_CODES[6];
    public static final byte[] STRING = COLUMN_TYPE_CODES[7];
    public static final byte[] TIMESTAMP = COLUMN_TYPE_CODES[8];
    public static final byte[] BINARY = COLUMN_TYPE_CODES[9];
    public static final byte[] DECIMAL = COLUMN_TYPE_CODES[15];
    public static final byte[] NULL = COLUMN_TYPE_CODES[16];
    public static final byte[] DATE = COLUMN_TYPE_CODES[17];
    public static final byte[] VARCHAR = COLUMN_TYPE_CODES[18];
    public static final byte[] CHAR = COLUMN_TYPE_CODES[19];
    public static final byte[] VOID = ascii("void");

    /**
     * The two markers are the same four letters, one in upper case and one in lower case.
     */
    public static final byte[] NULL_MARKER_WIDE = ascii("NULL");
    public static final byte[] NULL_MARKER_NARROW = ascii("null");
}
