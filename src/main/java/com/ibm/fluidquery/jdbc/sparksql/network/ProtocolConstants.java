/*
 * Holds prebuilt byte arrays for the Thrift TCLIService binary protocol, so request writers can
 * copy a whole CALL header at once and reply readers can compare method names byte for byte. The
 * call helper assembles each header from the method name and SEQUENCE_ID, and ascii turns every
 * text constant into US-ASCII bytes. The enums map wire integers to names by ordinal, so their
 * declaration order must match the protocol numbering and must not be changed.
 */
package com.ibm.fluidquery.jdbc.sparksql.network;

import java.nio.charset.StandardCharsets;

/**
 * The byte constants of the TCLIService protocol: the strict binary CALL headers of the requests
 * (message header, method name and sequence id), the method names the replies are checked against,
 * the SASL PLAIN start message, configuration keys, type qualifier names and table type names, and
 * the enums whose ordinals go on the wire.
 */
public class ProtocolConstants {

    /** The sequence id sent with every call; the server echoes it in the reply. */
    public static final int SEQUENCE_ID = 0;

    /**
     * Each request header is built once at class load and shared, so callers must not modify these
     * arrays.
     */
    public static final byte[] OPEN_SESSION_CALL = call("OpenSession");
    public static final byte[] EXECUTE_REQUEST = call("ExecuteStatement");
    public static final byte[] READ_REQUEST = call("FetchResults");
    public static final byte[] METADATA_REQUEST = call("GetResultSetMetadata");
    public static final byte[] CLOSE_OPERATION_REQUEST = call("CloseOperation");
    public static final byte[] CANCEL_REQUEST = call("CancelOperation");
    public static final byte[] POLL_REQUEST = call("GetOperationStatus");
    public static final byte[] CLOSE_SESSION_REQUEST = call("CloseSession");
    public static final byte[] GET_ATTRIBUTE_REQUEST = call("GetInfo");
    public static final byte[] TABLES_REQUEST = call("GetTables");
    public static final byte[] COLUMNS_REQUEST = call("GetColumns");

    /**
     * Bare method names with no header, for matching against the name in a reply header.
     */
    public static final byte[] OPEN_SESSION_REPLY = ascii("OpenSession");
    public static final byte[] EXECUTE_REPLY = ascii("ExecuteStatement");
    public static final byte[] READ_REPLY = ascii("FetchResults");
    public static final byte[] METADATA_REPLY = ascii("GetResultSetMetadata");
    public static final byte[] CLOSE_OPERATION_REPLY = ascii("CloseOperation");
    public static final byte[] CANCEL_REPLY = ascii("CancelOperation");
    public static final byte[] POLL_REPLY = ascii("GetOperationStatus");
    public static final byte[] CLOSE_SESSION_REPLY = ascii("CloseSession");
    public static final byte[] GET_ATTRIBUTE_REPLY = ascii("GetInfo");
    public static final byte[] TABLES_REPLY = ascii("GetTables");
    public static final byte[] COLUMNS_REPLY = ascii("GetColumns");

    /** SASL start message: START status, mechanism "PLAIN", then the COMPLETE status of the login message. */
    public static final byte[] SASL_PLAIN_START = {1, 0, 0, 0, 5, 'P', 'L', 'A', 'I', 'N', 5};

    /** Session configuration key carrying the client id. */
    public static final byte[] CLIENT_ID_KEY = ascii("set:hivevar:clientId");
    /** Session configuration key carrying the session property value. */
    public static final byte[] SESSION_PROPERTY_KEY =
            ascii("set:hiveconf:hive.server2.thrift.resultset.default.fetch.size");

    /**
     * Keys looked up in a column's type qualifiers.
     */
    public static final byte[] LENGTH_QUALIFIER = ascii("characterMaximumLength");
    public static final byte[] PRECISION_QUALIFIER = ascii("precision");
    public static final byte[] SCALE_QUALIFIER = ascii("scale");

    /**
     * Table type names, covering both JDBC-style names such as TABLE and VIEW and forms such as
     * MANAGED_TABLE and VIRTUAL_VIEW.
     */
    public static final byte[] TABLE_TYPE = ascii("TABLE");
    public static final byte[] MANAGED_TABLE = ascii("MANAGED_TABLE");
    public static final byte[] EXTERNAL_TABLE = ascii("EXTERNAL_TABLE");
    public static final byte[] VIEW_TYPE = ascii("VIEW");
    public static final byte[] VIRTUAL_VIEW = ascii("VIRTUAL_VIEW");
    public static final byte[] SYSTEM_TYPE = ascii("SYSTEM TABLE");
    public static final byte[] INDEX_TABLE = ascii("INDEX_TABLE");
    public static final byte[] GLOBAL_TEMP_TYPE = ascii("GLOBAL TEMPORARY");
    public static final byte[] LOCAL_TEMP_TYPE = ascii("LOCAL TEMPORARY");
    public static final byte[] ALIAS_TYPE = ascii("ALIAS");
    public static final byte[] SYNONYM_TYPE = ascii("SYNONYM");

    /** The type signature of each TTypeId (indexed by its value); complex and interval types travel as strings. */
    public static final byte[][] COLUMN_TYPE_CODES = {
        ascii("boolean"), ascii("tinyint"), ascii("smallint"), ascii("int"), ascii("bigint"),
        ascii("float"), ascii("double"), ascii("string"), ascii("timestamp"), ascii("binary"),
        null, null, null, null, null,
        ascii("decimal"), ascii("null"), ascii("date"), ascii("varchar"), ascii("char"),
        null, null, null };

    static {
        // Runs after COLUMN_TYPE_CODES is assigned, because static initializers execute in textual
        // order. Each null slot gets the same "string" array object as index 7. For example, index
        // 10 (ARRAY_TYPE_INDEX) and index 22 (TIMESTAMPTZ_TYPE_INDEX) both become "string", so no
        // lookup by a known type id returns null.
        for (int i = 0; i < COLUMN_TYPE_CODES.length; i++) {
            if (null == COLUMN_TYPE_CODES[i]) {
                COLUMN_TYPE_CODES[i] = COLUMN_TYPE_CODES[7];
            }
        }
    }

    /** TProtocolVersion, oldest first: the ordinal is the value sent as client_protocol. */
    public enum ProtocolVersion {
        /**
         * V1 has ordinal 0, so a new version must be appended at the end.
         */
        QE_SPARKSQL_CLI_SERVICE_PROTOCOL_V1,
        QE_SPARKSQL_CLI_SERVICE_PROTOCOL_V2,
        QE_SPARKSQL_CLI_SERVICE_PROTOCOL_V3,
        QE_SPARKSQL_CLI_SERVICE_PROTOCOL_V4,
        QE_SPARKSQL_CLI_SERVICE_PROTOCOL_V5,
        QE_SPARKSQL_CLI_SERVICE_PROTOCOL_V6,
        QE_SPARKSQL_CLI_SERVICE_PROTOCOL_V7,
        QE_SPARKSQL_CLI_SERVICE_PROTOCOL_V8,
        QE_SPARKSQL_CLI_SERVICE_PROTOCOL_V9,
        QE_SPARKSQL_CLI_SERVICE_PROTOCOL_V10,
        QE_SPARKSQL_CLI_SERVICE_PROTOCOL_V11
    }

    /** TOperationState in wire order. */
    public enum ExecState {
        /**
         * Ordinals equal the TOperationState wire codes; UKNOWN_STATE keeps its spelling as it
         * stands and is also the fallback of fromCode.
         */
        INITIALIZED_STATE,
        RUNNING_STATE,
        FINISHED_STATE,
        CANCELED_STATE,
        CLOSED_STATE,
        ERROR_STATE,
        UKNOWN_STATE,
        PENDING_STATE,
        TIMEDOUT_STATE;

        /** The state of a wire code; a code outside the known range is the unknown state. */
        public static ExecState fromCode(int code) {
            ExecState[] states = values();
            // The bounds check keeps an unexpected state from throwing: code 9 or -1 gives
            // UKNOWN_STATE, while code 2 gives FINISHED_STATE.
            return code >= 0 && code < states.length ? states[code] : UKNOWN_STATE;
        }
    }

    /** TTypeId in wire order. */
    public enum ColumnType {
        /**
         * There are 23 constants, one per COLUMN_TYPE_CODES slot, so ordinal() indexes that array
         * directly.
         */
        BOOLEAN_TYPE_INDEX,
        TINYINT_TYPE_INDEX,
        SMALLINT_TYPE_INDEX,
        INT_TYPE_INDEX,
        BIGINT_TYPE_INDEX,
        FLOAT_TYPE_INDEX,
        DOUBLE_TYPE_INDEX,
        STRING_TYPE_INDEX,
        TIMESTAMP_TYPE_INDEX,
        BINARY_TYPE_INDEX,
        ARRAY_TYPE_INDEX,
        MAP_TYPE_INDEX,
        STRUCT_TYPE_INDEX,
        UNION_TYPE_INDEX,
        USER_DEFINED_TYPE_INDEX,
        DECIMAL_TYPE_INDEX,
        NULL_TYPE_INDEX,
        DATE_TYPE_INDEX,
        VARCHAR_TYPE_INDEX,
        CHAR_TYPE_INDEX,
        INTERVAL_YEAR_MONTH_TYPE_INDEX,
        INTERVAL_DAY_TIME_TYPE_INDEX,
        TIMESTAMPTZ_TYPE_INDEX
    }

    static byte[] ascii(String text) {
        // Characters outside ASCII become '?' with this charset; every constant here is plain
        // ASCII.
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /** Strict binary message header of a CALL: version and type, name length, name, sequence id. */
    private static byte[] call(String method) {
        byte[] name = ascii(method);
        // Twelve fixed bytes: 4 for version and message type, 4 for the name length and 4 for the
        // sequence id.
        byte[] header = new byte[12 + name.length];
        // 0x80 0x01 marks strict binary protocol version 1, the zero byte is unused, and the final
        // 1 is the CALL message type.
        header[0] = (byte) 0x80;
        header[1] = 1;
        header[2] = 0;
        header[3] = 1;
        // For "GetInfo" the result is 19 bytes: 80 01 00 01, then 00 00 00 07, the seven name
        // bytes, and finally 00 00 00 00.
        putInt(header, 4, name.length);
        System.arraycopy(name, 0, header, 8, name.length);
        putInt(header, 8 + name.length, SEQUENCE_ID);
        return header;
    }

    private static void putInt(byte[] b, int at, int value) {
        // Big-endian, as Thrift binary integers are: 7 becomes 00 00 00 07.
        b[at] = (byte) (value >> 24);
        b[at + 1] = (byte) (value >> 16);
        b[at + 2] = (byte) (value >> 8);
        b[at + 3] = (byte) value;
    }
}
