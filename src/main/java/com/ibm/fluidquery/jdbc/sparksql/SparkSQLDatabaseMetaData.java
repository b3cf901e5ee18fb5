/*
 * Builds the JDBC metadata for one server connection. The constructor copies the server version
 * and connection settings into the capability fields inherited from BaseDatabaseMetaData. It also
 * builds the ordered type list, which getTypeInfo returns and which is handed back to the
 * connection as typeRegistry. findDataType maps a server type name onto one of those entries, or
 * onto a new CHAR entry if none matches. createResultSet strips identifier quotes from string
 * arguments, then chooses a cursor by metadata id and result mode, or throws for ids it rejects.
 * ensureLoaded reads the server's function names once through "show functions" and, for id 23,
 * rebuilds stringFunctions from them.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.sparksql.network.AbstractTransport;
import com.ibm.fluidquery.jdbc.sparksqlbase.MetaDataOptions;
import com.ibm.fluidquery.jdbc.sparksqlbase.MetaDataResultSet;
import com.ibm.fluidquery.jdbc.sparksqlbase.EmptyMetaDataResultSet;
import com.ibm.fluidquery.jdbc.sparksqlbase.BaseDatabaseMetaData;
import com.ibm.fluidquery.jdbc.sparksqlbase.MetaDataConstants;
import com.ibm.fluidquery.jdbc.sparksqlbase.MetaDataRequest;
import com.ibm.fluidquery.jdbc.sparksqlbase.MetaDataArguments;
import com.ibm.fluidquery.jdbc.sparksqlbase.TypeInfoList;
import com.ibm.fluidquery.jdbc.sparksqlbase.TableTypeList;
import com.ibm.fluidquery.jdbc.sparksqlbase.TypeInfoEntry;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;

/**
 * Every capability value is fixed in the constructor, except stringFunctions, which
 * buildSupportedFunctions replaces, and metaStatement, which each createResultSet call overwrites.
 */
public class SparkSQLDatabaseMetaData extends BaseDatabaseMetaData {


    private static String footprint = "$Revision: #28 $";

    /**
     * The order of entries matters twice: it is the row order getTypeInfo reports, and
     * findDataType scans it from the front and returns the first match it accepts.
     */
    TypeInfoList typeInfo;

    /**
     * This instance's binary and decimal entries. findDataType returns them even when they were
     * never added to typeInfo.
     */
    TypeInfoEntry binaryType;
    TypeInfoEntry decimalType;

    /**
     * Source of every mode and setting read here; the constructor also writes typeInfo back into
     * it as typeRegistry.
     */
    SparkSQLImplConnection connection;

    /**
     * Stays null until loadFunctionNames has read "show functions". Once non-null it is never
     * reloaded for this instance.
     */
    Set<String> functionNames = null;

    /**
     * Each value indexes both translator.handlerNames and MetaDataConstants.scalarFunctionNames.
     * The array order is the order of names in stringFunctions.
     */
    static final int[] functionIndexes = {2, 11, 32, 33, 34, 35, 36, 39, 52, 53, 54, 56, 60, 61, 63, 68};

    /**
     * How getTables and getColumns find their rows: NATIVE asks the server for both, MIXED asks
     * the server for tables and describes each table for columns, DESCRIBE walks "show" and
     * "describe" for both.
     */
    public enum ResultMode { NATIVE, MIXED, DESCRIBE }


    public SparkSQLDatabaseMetaData(SparkSQLImplConnection c) throws SQLException {

        this.connection = c;

        // This must be assigned before the two parseVersionPart calls, which split productVersion.
        // A null serverVersion would make split throw NullPointerException, which parseVersionPart
        // does not catch.
        productVersion = this.connection.serverVersion;
        // For a productVersion of "3.1.2", part 0 gives 3 and part 1 gives 1; "3" alone gives
        // minor 0.
        majorVersion = parseVersionPart(0);
        minorVersion = parseVersionPart(1);
        catalogsSupported = Boolean.TRUE;


        catalogTerm = "Database";
        schemaTerm = "";
        procedureTerm = "";
        maxLiteralLength = connection.maxCharLength;
        storesMixedCase = Boolean.FALSE;
        allProceduresCallable = Boolean.TRUE;

        readOnlyFlag = Boolean.TRUE;
        usesLocalFiles = Boolean.FALSE;
        usesLocalFilesPerSchema = Boolean.FALSE;
        // legacyMode reports lower-case identifier storage with quoted mixed case kept; otherwise
        // upper case is reported. The same flag also drops the bigint "L" suffix below and changes
        // how findDataType treats CHAR matches.
        if (c.legacyMode) {
            storesUpperCase = Boolean.FALSE;
            storesLowerCase = Boolean.TRUE;
            storesMixedCaseQuoted = Boolean.TRUE;
        } else {
            storesUpperCase = Boolean.TRUE;
            storesLowerCase = Boolean.FALSE;
            storesMixedCaseQuoted = Boolean.FALSE;
        }

        supportsAlterAddColumn = Boolean.FALSE;
        alterDropColumn = Boolean.TRUE;

        columnAliasing = Boolean.FALSE;
        nullPlusNonNull = Boolean.FALSE;
        convertSupported = Boolean.TRUE;
        tableCorrelation = Boolean.FALSE;

        // A comma list with no spaces, in the form DatabaseMetaData.getSQLKeywords returns.
        sqlKeywords = "ARRAY,BIGINT,BINARY,BOOLEAN,BUCKET,BUCKETS,CLUSTER,CLUSTERED,COLLECTION,COLUMNS,COMMENT,DATA,DATETIME,DELIMITED,DIRECTORY,DISTRIBUTE,EXPLAIN,EXTENDED,FIELDS,FORMAT,FUNCTION,INPATH,INPUTFORMAT,ITEMS,KEYS,LIMIT,LINES,LOAD,LOCATION,MAP,MSCK,OUT,OUTPUTFORMAT,OVERWRITE,PARTITION,PARTITIONED,PARTITIONS,REDUCE,REGEXP,RENAME,REPLACE,RLIKE,ROW,SEQUENCEFILE,SERDE,SERDEPROPERTIES,SHOW,SORT,SORTED,STORED,STRING,TABLES,TABLESAMPLE,TBLPROPERTIES,TERMINATED,TEXTFILE,TINYINT,TRANSFORM";

        // It stays null until buildSupportedFunctions runs for metadata id 23 after the server's
        // function names have loaded.
        stringFunctions = null;

        // This uses the connection's serverMajorVersion and serverMinorVersion, not the
        // majorVersion and minorVersion parsed above. Example: 1.5 with ansiMode passes, 1.4
        // fails, and 2.0 passes through the major test. The timestamp entry repeats the same test.
        if (c.ansiMode && (c.serverMajorVersion > 1 || c.serverMinorVersion >= 5)) {

            // Compared with the list in the else branch, this one adds ATAN2, SINH and TANH, and
            // the time list adds DAYOFYEAR.
            numericFunctions = "ABS,ACOS,ASIN,ATAN,ATAN2,CEILING,COS,COT,DEGREES,EXP,FLOOR,LOG,LOG10,MOD,PI,POWER,RADIANS,RAND,ROUND,SIGN,SIN,SINH,SQRT,TAN,TANH";
            timeDateFunctions = "CURDATE,CURRENT_DATE,CURTIME,CURRENT_TIME,CURRENT_TIMESTAMP,DAYOFMONTH,DAYOFYEAR,HOUR,MINUTE,MONTH,NOW,QUARTER,SECOND,TIMESTAMPADD,TIMESTAMPDIFF,WEEK,YEAR";
        } else {

            numericFunctions = "ABS,ACOS,ASIN,ATAN,CEILING,COS,COT,DEGREES,EXP,FLOOR,LOG,LOG10,MOD,PI,POWER,RADIANS,RAND,ROUND,SIGN,SIN,SQRT,TAN";
            timeDateFunctions = "CURDATE,CURRENT_DATE,CURTIME,CURRENT_TIME,CURRENT_TIMESTAMP,DAYOFMONTH,HOUR,MINUTE,MONTH,NOW,QUARTER,SECOND,TIMESTAMPADD,TIMESTAMPDIFF,WEEK,YEAR";
        }
        systemFunctions = "DATABASE,IFNULL";

        supportsSelectForUpdate = Boolean.TRUE;
        supportsOuterJoins = Boolean.FALSE;
        supportsGroupBy = Boolean.TRUE;
        supportsUnion = Boolean.TRUE;
        supportsOrderByUnrelated = Boolean.FALSE;
        supportsLikeEscape = Boolean.TRUE;
        supportsSchemas = Boolean.TRUE;
        supportsCatalogsInDml = Boolean.TRUE;
        supportsSubqueries = Boolean.FALSE;
        supportsAlterPrimary = Boolean.TRUE;
        supportsMultipleResults = Boolean.FALSE;
        supportsBatchUpdates = Boolean.FALSE;
        supportsNamedParams = Boolean.TRUE;
        supportsSavepoints = Boolean.FALSE;
        supportsTransactions = Boolean.FALSE;
        supportsDataDefinition = Boolean.TRUE;
        supportsStoredProcs = Boolean.FALSE;
        supportsMultipleTxn = Boolean.FALSE;
        supportsGetGeneratedKeys = Boolean.TRUE;
        supportsMinimumSql = Boolean.TRUE;
        supportsAnsi92 = Boolean.TRUE;
        supportsOuterJoinsFull = Boolean.FALSE;
        supportsIntegrity = Boolean.TRUE;
        supportsSelectFor = Boolean.TRUE;
        supportsCorrelated = Boolean.TRUE;

        supportsPositioned = Boolean.FALSE;

        flagBc = Boolean.FALSE;
        flagBd = Boolean.FALSE;
        flagBe = Boolean.FALSE;
        flagBf = Boolean.FALSE;
        flagBg = Boolean.FALSE;
        flagBh = Boolean.FALSE;

        flagBi = Boolean.FALSE;
        flagBj = Boolean.FALSE;
        flagBk = Boolean.FALSE;
        flagBl = Boolean.FALSE;
        flagBm = Boolean.FALSE;
        flagBn = Boolean.FALSE;
        flagBo = Boolean.FALSE;
        flagBp = Boolean.FALSE;
        flagBs = Boolean.TRUE;
        flagBt = Boolean.TRUE;
        flagBu = Boolean.TRUE;
        flagBv = Boolean.TRUE;
        flagCp = Boolean.TRUE;

        flagCq = Boolean.FALSE;

        maxColumnNameLength = new Integer(0);
        maxCursorNameLength = new Integer(0);
        maxIndexLength = new Integer(0);
        maxSchemaNameLength = new Integer(0);
        maxProcedureNameLength = new Integer(0);
        maxCatalogNameLength = new Integer(0);
        maxTableNameLength = new Integer(0);

        maxColumnsInGroupBy = new Integer(0);
        maxUserNameLength = Integer.MAX_VALUE;
        maxColumnsInOrderBy = new Integer(0);

        maxColumnsInSelect = new Integer(0);
        maxColumnsInTable = new Integer(0);
        maxRowSize = new Integer(2 * 9);

        maxStatementLength = new Integer(128);
        maxConnections = new Integer(128);
        maxCharLiteralLength = new Integer(0);
        maxStatements = new Integer(128);
        maxColumnsInIndex = new Integer(128);
        maxTablesInSelect = new Integer(0);
        maxLengthLimit = new Integer(0);

        // createResultSet takes the first character of this string as the quote it strips from
        // arguments, so it must stay non-empty.
        identifierQuote = "`";
        schemaTerm = "";

        extraNameChars = "";
        // The Java literal "\\" is a single backslash character.
        searchEscape = "\\";
        extraCharsAlpha = "";

        // localeFlag and supportsLocale are true only when nullableMode is exactly 1.
        localeFlag = c.nullableMode == 1;
        supportsLocale = localeFlag;
        flagCr = Boolean.TRUE;

        flagCu = Boolean.FALSE;
        flagCx = Boolean.FALSE;
        flagC_ = Boolean.FALSE;
        flagC2 = Boolean.FALSE;
        flagC5 = Boolean.FALSE;
        flagC8 = Boolean.FALSE;

        flagDb = Boolean.FALSE;
        flagDe = Boolean.FALSE;
        flagDh = Boolean.FALSE;

        flagCs = Boolean.FALSE;
        flagCv = Boolean.FALSE;
        flagCy = Boolean.FALSE;
        flagC0 = Boolean.FALSE;
        flagC3 = Boolean.FALSE;
        flagC6 = Boolean.FALSE;
        flagC9 = Boolean.FALSE;
        flagDc = Boolean.FALSE;
        flagDf = Boolean.FALSE;
        flagDi = Boolean.FALSE;

        flagCt = Boolean.FALSE;
        flagCw = Boolean.FALSE;
        flagCz = Boolean.FALSE;
        flagC1 = Boolean.FALSE;
        flagC4 = Boolean.FALSE;
        flagC7 = Boolean.FALSE;
        flagDa = Boolean.FALSE;
        flagDd = Boolean.FALSE;
        flagDg = Boolean.FALSE;
        flagDj = Boolean.FALSE;
        flagM = Boolean.FALSE;
        flagN = Boolean.FALSE;
        flagAz = Boolean.FALSE;

        flagCa = Boolean.TRUE;
        flagAh = Boolean.TRUE;
        flagCj = Boolean.FALSE;

        // getTransactionMode is read twice. The flag is true only for mode 1, and the same number
        // becomes defaultTransactionIsolation.
        supportsNullableMode = connection.getTransactionMode() == 1;
        flagCl = Boolean.FALSE;
        flagCm = Boolean.FALSE;
        defaultTransactionIsolation = new Integer(connection.getTransactionMode());

        usesQuotedIdentifiers = Boolean.FALSE;
        usesSingleQuotes = Boolean.FALSE;


        flagO = Boolean.FALSE;
        flagS = Boolean.FALSE;

        flagAq = Boolean.FALSE;
        flagCn = Boolean.FALSE;
        flagCo = Boolean.TRUE;
        flagDl = Boolean.FALSE;
        flagDk = Boolean.TRUE;
        flagDm = Boolean.FALSE;
        flagDn = Boolean.FALSE;
        flagDp = Boolean.FALSE;

        maxCharColumnWidthA = 64;
        maxCharColumnWidthB = 64;
        maxCharColumnWidthC = 64;
        maxCharColumnWidthD = 64;
        maxCharColumnWidthE = 64;
        maxCharColumnWidthF = -1;
        maxCharColumnWidthG = -1;
        maxCharColumnWidthH = -1;

        // Entries are added in the order written below. Entries that depend on flags (binary,
        // timestamp, varchar, char, date, decimal) may be missing, which shifts the positions of
        // the ones after them.
        typeInfo = new TypeInfoList();

        // These boxed values are shared by many entries for nullable, searchable and the scale
        // limits, so one entry must not change them in place.
        Short zero = new Short((short) 0);
        Short one = new Short((short) 1);
        Short two = new Short((short) 2);
        Short three = new Short((short) 3);

        Integer ten = new Integer(10);

        {
            TypeInfoEntry type = new TypeInfoEntry();

            type.typeName = "boolean";
            // Searchable 2 is DatabaseMetaData.typePredBasic, so no LIKE.
            // Most other entries use 3, typeSearchable.
            type.dataType = new Short((short) Types.BOOLEAN);
            type.precision = new Integer(1);
            type.nullable = one;
            type.caseSensitive = Boolean.FALSE;
            type.searchable = two;
            type.fixedPrecScale = Boolean.FALSE;
            type.localTypeName = type.typeName;
            type.minimumScale = null;
            type.maximumScale = null;
            type.numPrecRadix = ten;

            typeInfo.add(type);
        }


        {
            TypeInfoEntry type = new TypeInfoEntry();

            type.typeName = "tinyint";
            type.dataType = new Short((short) Types.TINYINT);
            type.precision = new Integer(3);
            // This suffix, and the "L" and "S" suffixes below, are reported as literal suffixes
            // for numeric literals of that type.
            type.literalSuffix = "Y";
            type.nullable = one;
            type.caseSensitive = Boolean.FALSE;
            type.searchable = three;
            type.unsigned = Boolean.FALSE;
            type.fixedPrecScale = Boolean.FALSE;
            type.autoIncrement = Boolean.FALSE;
            type.localTypeName = "tinyint";
            type.minimumScale = zero;
            type.maximumScale = zero;
            type.numPrecRadix = ten;

            typeInfo.add(type);
        }


        {
            TypeInfoEntry type = new TypeInfoEntry();

            type.typeName = "bigint";
            type.dataType = new Short((short) Types.BIGINT);
            type.precision = new Integer(19);
            type.literalSuffix = c.legacyMode ? null : "L";
            type.nullable = one;
            type.caseSensitive = Boolean.FALSE;
            type.searchable = three;
            type.unsigned = Boolean.FALSE;
            type.fixedPrecScale = Boolean.FALSE;
            type.autoIncrement = Boolean.FALSE;
            type.localTypeName = "bigint";
            type.minimumScale = zero;
            type.maximumScale = zero;
            type.numPrecRadix = ten;

            typeInfo.add(type);
        }

        {
            TypeInfoEntry type = new TypeInfoEntry();

            type.typeName = "binary";
            // The type code and length come from the connection, so this entry can report a code
            // other than a java.sql.Types binary code.
            type.dataType = (short) connection.binaryType;

            type.precision = connection.getBinaryLength();
            type.nullable = one;
            type.caseSensitive = Boolean.FALSE;
            type.searchable = two;
            type.fixedPrecScale = Boolean.FALSE;
            type.localTypeName = "binary";

            // The entry is kept in binaryType even when binaryEnabled is false, so
            // findDataType("binary") still returns it although getTypeInfo does not list it.
            binaryType = type;
            if (connection.binaryEnabled) {
                typeInfo.add(binaryType);
            }

        }

        {
            TypeInfoEntry type = new TypeInfoEntry();

            type.typeName = "decimal";
            // Built here but added to typeInfo only at the end, when decimalEnabled is set.
            type.dataType = new Short((short) Types.DECIMAL);
            type.precision = new Integer(38);
            type.nullable = one;
            type.caseSensitive = Boolean.FALSE;
            type.searchable = three;
            type.unsigned = Boolean.FALSE;
            type.fixedPrecScale = Boolean.FALSE;
            type.autoIncrement = Boolean.FALSE;
            type.localTypeName = "decimal";
            type.numPrecRadix = ten;
            type.minimumScale = zero;
            type.maximumScale = new Short((short) 38); // Max decimal scale.
            decimalType = type;

        }


        // This is read once so both "string" entries report the same precision.
        int stringPrecision = connection.getStringLength();

        {
            // This first "string" entry uses the connection's stringType. When stringType is not
            // CHAR, findDataType("string") outside legacyMode returns this entry.
            TypeInfoEntry type = new TypeInfoEntry();

            type.typeName = "string";
            type.dataType = (short) connection.stringType;
            type.precision = stringPrecision;
            type.literalPrefix = "'";
            type.literalSuffix = "'";
            type.nullable = one;
            type.caseSensitive = Boolean.TRUE;
            type.searchable = three;
            type.fixedPrecScale = Boolean.FALSE;
            type.localTypeName = "string";

            typeInfo.add(type);
        }

        {
            // This second "string" entry is always CHAR. findDataType outside legacyMode returns
            // it for "string" only when stringType is also CHAR, because the last CHAR match wins
            // there. In legacyMode the first entry wins.
            TypeInfoEntry type = new TypeInfoEntry();

            type.typeName = "string";
            type.dataType = new Short((short) Types.CHAR);
            type.precision = stringPrecision;
            type.literalPrefix = "'";
            type.literalSuffix = "'";
            type.nullable = one;
            type.caseSensitive = Boolean.TRUE;
            type.searchable = three;
            type.fixedPrecScale = Boolean.FALSE;
            type.localTypeName = "string";

            typeInfo.add(type);
        }

        {
            TypeInfoEntry type = new TypeInfoEntry();

            type.typeName = "int";
            type.dataType = new Short((short) Types.INTEGER);
            type.precision = ten;
            type.nullable = one;
            type.caseSensitive = Boolean.FALSE;
            type.searchable = three;
            type.unsigned = Boolean.FALSE;
            type.fixedPrecScale = Boolean.FALSE;
            type.autoIncrement = Boolean.FALSE;
            type.localTypeName = "int";
            type.minimumScale = zero;
            type.maximumScale = zero;
            type.numPrecRadix = ten;

            typeInfo.add(type);
        }

        {
            TypeInfoEntry type = new TypeInfoEntry();

            type.typeName = "smallint";
            type.dataType = new Short((short) Types.SMALLINT);
            type.literalSuffix = "S";
            type.precision = new Integer(5);
            type.nullable = one;
            type.caseSensitive = Boolean.FALSE;
            type.searchable = three;
            type.unsigned = Boolean.FALSE;
            type.fixedPrecScale = Boolean.FALSE;
            type.autoIncrement = Boolean.FALSE;
            type.localTypeName = "smallint";
            type.minimumScale = zero;
            type.maximumScale = zero;
            type.numPrecRadix = ten;

            typeInfo.add(type);
        }

        {
            TypeInfoEntry type = new TypeInfoEntry();

            type.typeName = "float";
            // Types.REAL with precision 7 is used for "float", and Types.DOUBLE with precision 15
            // for "double".
            type.dataType = new Short((short) Types.REAL);
            type.precision = new Integer(7);
            type.nullable = one;
            type.caseSensitive = Boolean.FALSE;
            type.searchable = three;
            type.unsigned = Boolean.FALSE;
            type.fixedPrecScale = Boolean.FALSE;
            type.autoIncrement = Boolean.FALSE;
            type.localTypeName = "float";
            type.minimumScale = null;
            type.maximumScale = null;
            type.numPrecRadix = ten;

            typeInfo.add(type);
        }

        {
            TypeInfoEntry type = new TypeInfoEntry();

            type.typeName = "double";
            type.dataType = new Short((short) Types.DOUBLE);
            type.precision = new Integer(15);
            type.nullable = one;
            type.caseSensitive = Boolean.FALSE;
            type.searchable = three;
            type.unsigned = Boolean.FALSE;
            type.fixedPrecScale = Boolean.FALSE;
            type.autoIncrement = Boolean.FALSE;
            type.localTypeName = "double";
            type.minimumScale = null;
            type.maximumScale = null;
            type.numPrecRadix = ten;


            typeInfo.add(type);
        }

        {
            TypeInfoEntry type = new TypeInfoEntry();

            // findDataType rewrites names starting with "array" to "string", so lookups by name
            // never return this entry; only getTypeInfo reports it.
            type.typeName = "array";
            type.dataType = new Short((short) Types.ARRAY);
            type.precision = Integer.MAX_VALUE;
            type.literalPrefix = "'";
            type.literalSuffix = "'";
            type.nullable = one;
            type.caseSensitive = Boolean.TRUE;
            type.searchable = three;
            type.fixedPrecScale = Boolean.FALSE;
            type.localTypeName = "array";

            typeInfo.add(type);
        }

        // The cast needs connection.transport to be an AbstractTransport, or a ClassCastException
        // ends construction. When this test fails, no timestamp entry exists, and
        // findDataType("timestamp") falls back to a new CHAR entry.
        if (((AbstractTransport) connection.transport).maxRetries != 7) {
            {
                TypeInfoEntry type = new TypeInfoEntry();

                type.typeName = "timestamp";
                type.dataType = new Short((short) Types.TIMESTAMP);
                type.literalPrefix = "{ts '";
                type.literalSuffix = "'}";
                type.nullable = one;
                type.caseSensitive = Boolean.FALSE;
                type.searchable = three;
                type.fixedPrecScale = Boolean.FALSE;
                type.localTypeName = "timestamp";
                type.minimumScale = zero;

                // Precision is the width of "yyyy-mm-dd hh:mm:ss" (19), plus the dot and the
                // fraction digits. With 6 digits that is 19 + 1 + 6 = 26, and with 9 digits it is
                // 29; maximumScale holds the digit count.
                if (c.ansiMode && (c.serverMajorVersion > 1 || c.serverMinorVersion >= 5)) {
                    type.precision = new Integer(26);
                    type.maximumScale = new Short((short) 6);
                } else {
                    type.precision = new Integer(29);
                    type.maximumScale = new Short((short) 9);
                }


                typeInfo.add(type);
            }

        }

        // The entry exists only when varcharEnabled is set, and findDataType sends "varchar(n)"
        // names here under the same flag.
        if (connection.varcharEnabled) {
            TypeInfoEntry varcharEntry = new TypeInfoEntry();

            varcharEntry.typeName = "varchar";
            varcharEntry.dataType = new Short((short) Types.VARCHAR);
            // createParams "length" tells clients that this type takes a length, up to the stated
            // 65535.
            varcharEntry.precision = 65535;
            varcharEntry.literalPrefix = "'";
            varcharEntry.literalSuffix = "'";
            varcharEntry.createParams = "length";
            varcharEntry.nullable = one;
            varcharEntry.caseSensitive = Boolean.TRUE;
            varcharEntry.searchable = three;
            varcharEntry.fixedPrecScale = Boolean.FALSE;
            varcharEntry.localTypeName = "varchar";

            typeInfo.add(varcharEntry);
        }
        // The entry is present only with charEnabled, matching findDataType's rewrite of "char(n)"
        // names. Outside legacyMode, findDataType returns this CHAR entry only through its
        // last-match fallback.
        if (connection.charEnabled) {
            TypeInfoEntry charEntry = new TypeInfoEntry();

            charEntry.typeName = "char";
            charEntry.dataType = new Short((short) Types.CHAR);
            charEntry.precision = 255;
            charEntry.literalPrefix = "'";
            charEntry.literalSuffix = "'";
            charEntry.createParams = "length";
            charEntry.nullable = one;
            charEntry.caseSensitive = Boolean.TRUE;
            charEntry.searchable = three;
            charEntry.fixedPrecScale = Boolean.FALSE;
            charEntry.localTypeName = "char";

            typeInfo.add(charEntry);
        }

        if (connection.dateEnabled) {
            TypeInfoEntry dateEntry = new TypeInfoEntry();

            dateEntry.typeName = "date";
            dateEntry.dataType = new Short((short) Types.DATE);
            // Precision 10 is the width of "yyyy-mm-dd". This is the only entry with
            // fixedPrecScale TRUE.
            dateEntry.precision = ten;
            dateEntry.literalPrefix = "{d '";
            dateEntry.literalSuffix = "'}";
            dateEntry.nullable = one;
            dateEntry.caseSensitive = Boolean.FALSE;
            dateEntry.searchable = three;
            dateEntry.fixedPrecScale = Boolean.TRUE;
            dateEntry.localTypeName = "date";
            typeInfo.add(dateEntry);
        }


        // The decimal entry, when present, is always the last row.
        if (connection.decimalEnabled) {
            typeInfo.add(decimalType);
        }
        // The connection receives the same list object, not a copy, so it sees exactly what
        // getTypeInfo returns.
        connection.typeRegistry = typeInfo;

    }

    /**
     * A new list is built on each call, in the fixed order SYSTEM TABLE, TABLE, VIEW.
     */
    @Override
    protected TableTypeList getTableTypes() throws SQLException {

        TableTypeList tableTypes = new TableTypeList();

        tableTypes.add("SYSTEM TABLE");
        tableTypes.add("TABLE");
        tableTypes.add("VIEW");

        return tableTypes;
    }

    /**
     * The request is ignored; the same list built by the constructor comes back every time.
     */
    @Override
    protected TypeInfoList getTypeInfo(MetaDataRequest request) throws SQLException {
        return typeInfo;
    }

    /**
     * The name is normalized by prefix first. For example, "map<string,int>" and "array<int>"
     * become "string", "varchar(20)" becomes "varchar" or "string" depending on varcharEnabled,
     * and "decimal(10,2)" becomes "decimal". The result is then matched against localTypeName, so
     * a lower-case server spelling is expected. A null name throws NullPointerException.
     */
    final TypeInfoEntry findDataType(String name) {
        int limit = typeInfo.size();
        if (name.startsWith("array")
                || name.startsWith("map")
                || name.startsWith("struct")
                || name.startsWith("union")) {
            name = "string";
        }
        if (name.startsWith("varchar")) {
            if (connection.varcharEnabled) {
                name = "varchar";
            } else {
                name = "string";
            }
        }
        // This test runs after the varchar rewrite. "varchar" and "string" do not start with
        // "char", so only genuine char names reach it.
        if (name.startsWith("char")) {
            if (connection.charEnabled) {
                name = "char";
            } else {
                name = "string";
            }
        }
        if (name.startsWith("decimal")) {
            name = "decimal";
        }


        TypeInfoEntry found = null;
        // In legacyMode the first name match is returned. Otherwise the first non-CHAR match is
        // returned, and CHAR matches are only remembered in found, where a later one replaces an
        // earlier one.
        for (int i = 0; i < limit; ++i) {
            TypeInfoEntry entry = typeInfo.get(i);
            if (name.equals(entry.localTypeName)) {
                if (connection.legacyMode) {
                    return entry;
                } else if (Types.CHAR != entry.dataType.shortValue()) {
                    return entry;
                }
                found = entry;
            }
        }
        // The binary and decimal entries are checked after the loop, so they are found even when
        // their enabled flags kept them out of typeInfo.
        if (name.equals(binaryType.localTypeName)) {
            return binaryType;
        }
        if (name.equals(decimalType.localTypeName)) {
            return decimalType;
        }
        // For unknown names, for example "interval", a new CHAR entry is built on each call. Its
        // typeName and localTypeName are the normalized name, and it is never added to typeInfo.
        if (found == null) {
            found = new TypeInfoEntry();
            found.typeName = name;
            found.dataType = new Short((short) Types.CHAR);
            found.precision = Integer.MAX_VALUE;
            found.literalPrefix = "'";
            found.literalSuffix = "'";
            found.nullable = new Short((short) 1);
            found.caseSensitive = Boolean.TRUE;
            found.searchable = new Short((short) 3);
            found.fixedPrecScale = Boolean.FALSE;
            found.localTypeName = name;
        }
        return found;
    }


    /**
     * Function names load on every call, but after the first success this is only a null check.
     * Only id 23 rebuilds stringFunctions. A failure in loading throws before the switch.
     */
    @Override
    public void ensureLoaded(int metadataId) throws SQLException {
        loadFunctionNames();
        switch (metadataId) {
            case 23:
                buildSupportedFunctions();
                break;
            default:
                break;
        }
    }

    /**
     * The statement comes from the connection's jdbcConnection, not from newStatement, so it is
     * not stored in metaStatement.
     */
    private final void loadFunctionNames() throws SQLException {
        Statement stmt = null;
        ResultSet resultSet = null;
        try {
            if (functionNames == null) {
                // Filled here and kept only once every row is read, so a failed query is tried
                // again on the next call. A query with no result set gives an empty set.
                Set<String> names = new HashSet<String>();
                stmt = connection.jdbcConnection.createStatement();
                boolean hasResults = stmt.execute("show functions");

                if (hasResults) {

                    resultSet = stmt.getResultSet();
                    hasResults = resultSet.next();
                }
                for (; hasResults; hasResults = resultSet.next()) {
                    // Names are upper-cased, so handler names from the translator match only when
                    // written in upper case. A null first column throws NullPointerException and
                    // leaves functionNames null. Duplicates collapse in the set.
                    String name = resultSet.getString(1).toUpperCase();

                    names.add(name);
                }
                functionNames = names;
            }
        } finally {
            // The result set and statement are closed whether the query succeeded or threw, and
            // closing is skipped for objects that are already closed.
            if (resultSet != null && resultSet.isClosed() == false) {
                resultSet.close();
            }
            if (stmt != null && stmt.isClosed() == false) {
                stmt.close();
            }
        }
    }

    /**
     * Rebuilds stringFunctions as a comma list with no leading comma, for example "A,B". A
     * function is listed only when the server offers every handler name it needs.
     */
    private final void buildSupportedFunctions() throws SQLException {
        // Through ensureLoaded this never returns early, because loadFunctionNames either sets
        // functionNames or throws first.
        if (functionNames == null) {
            return;
        }
        // The cast requires the connection's translator to be a FunctionTranslator.
        FunctionTranslator translator = (FunctionTranslator) connection.getFunctionTranslator();

        StringBuilder builder = new StringBuilder();
        boolean isFirst = true;
        // Example: if index 2's handler names are all present, scalarFunctionNames[2] is appended.
        // If an index has no handler names, the inner loop never runs, so the function is listed.
        // If nothing qualifies, stringFunctions becomes "" rather than null.
        for (int index : functionIndexes) {
            boolean include = true;
            for (String name : translator.handlerNames(index)) {
                if (!functionNames.contains(name)) {
                    include = false;
                    break;
                }
            }
            if (include) {
                if (isFirst == false) {
                    builder.append(',');
                }
                builder.append(MetaDataConstants.scalarFunctionNames[index]);
                isFirst = false;
            }
        }
        stringFunctions = builder.toString();
    }

    /**
     * Every feature gets null here, whatever its arguments.
     */
    @Override
    protected String getStringMetadata(int feature, MetaDataArguments arguments, MetaDataRequest request) throws SQLException {
        return null;
    }

    /**
     * Every feature and value is reported as unsupported by this override.
     */
    @Override
    public boolean supportsFeature(int feature, int value) throws SQLException {
        return false;
    }

    @Override
    protected MetaDataResultSet createResultSet(int metadataId,
            MetaDataArguments arguments,
            MetaDataRequest request,
            MetaDataOptions options)
            throws SQLException {

        // A new statement is made on each call and stored in metaStatement before any argument is
        // checked. The previous value is therefore replaced even when this call later throws or
        // returns an empty result.
        SparkSQLStatement statement = (SparkSQLStatement) connection.newStatement();
        metaStatement = statement;

        if (null != arguments) {

            char quote = identifierQuote.charAt(0);

            int count = arguments.size();
            // Argument positions are 1-based, from 1 through size inclusive.
            for (int i = 1; i <= count; ++i) {
                Object value = arguments.get(i);

                if (value instanceof String) {
                    String name = (String) value;

                    // strip identifier quotes around the argument
                    if ((null != name)
                            && (name.length() > 2)
                            && (quote == name.charAt(0))
                            && (quote == name.charAt(name.length() - 1))) {
                        // The argument is replaced in place, so the caller's arguments object now
                        // holds the unquoted name. For example, "`sales`" becomes "sales", "`a`"
                        // becomes "a", and "``" (length 2) is left unchanged. Only the outer pair
                        // is removed.
                        arguments.set(i, name.substring(1, name.length() - 1));
                    }
                }
            }
        }

        // Id 15 returns a ForeignKeysCursor in every result mode.
        if (15 == metadataId) {

            return new ForeignKeysCursor(statement, arguments);
        }

        // For id 1, NATIVE and MIXED both use TableTypeCursor, which gets no statement; only
        // DESCRIBE walks the server through TablesCursor.
        if (1 == metadataId) {
            boolean isNative;
            switch (connection.resultMode) {
                case MIXED:
                case NATIVE:
                    isNative = true;
                    break;
                default:
                    isNative = false;
                    break;
            }

            if (isNative) {
                return new TableTypeCursor(arguments);
            } else {

                return new TablesCursor(statement, arguments);
            }
        }

        // For id 2, only NATIVE uses ColumnMetadataCursor. MIXED and DESCRIBE both use
        // ColumnsCursor with the statement.
        if (2 == metadataId) {

            boolean isEnabled;
            switch (connection.resultMode) {

                case NATIVE:

                    isEnabled = true;
                    break;
                default:
                    isEnabled = false;
                    break;

            }

            if (isEnabled) {
                return new ColumnMetadataCursor(arguments);
            }
            return new ColumnsCursor(statement, arguments);
        }

        if (13 == metadataId) {
            return new SchemasCursor(statement, arguments);
        }

        // functions not supported...
        if (23 == metadataId) {
            // Each id from here down to 18 throws the error that createError builds for code 6003,
            // with the JDBC method name as its one argument. None of them returns a result set. Id
            // 23 is also the id for which ensureLoaded builds stringFunctions.
            String[] args = {"getFunctions()"};
            throw connection.errorFactory.createError(6003, args);
        }

        if (24 == metadataId) {
            String[] args = {"getFunctionColumns()"};
            throw connection.errorFactory.createError(6003, args);
        }

        if (5 == metadataId) {
            String[] args = {"getProcedures()"};
            throw connection.errorFactory.createError(6003, args);
        }

        if (6 == metadataId) {
            String[] args = {"getProcedureColumns()"};
            throw connection.errorFactory.createError(6003, args);
        }

        if (16 == metadataId) {
            String[] args = {"getTablePrivileges()"};
            throw connection.errorFactory.createError(6003, args);
        }

        if (9 == metadataId) {
            String[] args = {"getColumnPrivileges()"};
            throw connection.errorFactory.createError(6003, args);
        }

        if (7 == metadataId) {
            String[] args = {"getBestRowIdentifier()"};
            throw connection.errorFactory.createError(6003, args);
        }

        if (18 == metadataId) {
            String[] args = {"getVersionColumns()"};
            throw connection.errorFactory.createError(6003, args);
        }

        // Any other id gets an empty result. The statement made above stays in metaStatement.
        return new EmptyMetaDataResultSet();

    }

    @Override
    protected boolean isEnabled() {
        // This always returns true.
        return true;

    }

    /**
     * The "[.]" regex splits on literal dots only. A missing or non-numeric part gives 0. For
     * example, "3.1-x" gives major 3 and minor 0, and an empty version gives 0 for both.
     */
    private final int parseVersionPart(int part) {
        int value = 0;
        try {
            String[] parts = productVersion.split("[.]");

            if ((parts != null) && (part < parts.length)) {
                value = Integer.parseInt(parts[part]);
            }
        } catch (NumberFormatException e) {
            // No action. Return 0 value.
        }

        return value;
    }
}
