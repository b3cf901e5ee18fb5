/*
 * Holds the answers a connection gives through DatabaseMetaData as fields the driver fills, and
 * turns driver data into metadata result sets. query drives the general path: the driver loads
 * what a result needs, builds the rows and names the statement it used, then that statement is
 * bound to the requested column layout and the rows are rewound. tableTypeRows and typeInfoRows
 * instead build rows in memory as a ListResultSet, which serves values one row at a time through a
 * single reusable holder.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The answers of a connection's DatabaseMetaData, as the driver sets them, and the hooks through
 * which the driver builds the metadata result sets. JdbcDatabaseMetaData serves java.sql from it.
 */
public abstract class BaseDatabaseMetaData {

    // Product and terms.
    protected String productVersion;
    protected int majorVersion;
    protected int minorVersion;
    /**
     * From here on the answers use Boolean and Integer, so each one stays null until the driver
     * sets it.
     */
    protected Boolean catalogsSupported;
    protected String catalogTerm;
    protected String schemaTerm;
    protected String procedureTerm;
    protected String identifierQuote;
    protected String extraNameChars;
    protected String searchEscape;
    protected String extraCharsAlpha;
    protected String sqlKeywords;
    /** The string functions, built by ensureLoaded(23); null until then. */
    protected String stringFunctions;
    protected String numericFunctions;
    protected String timeDateFunctions;
    /** The system functions. */
    protected String systemFunctions;

    // Identifier storage and behaviour.
    protected Boolean storesMixedCase;
    protected Boolean storesUpperCase;
    protected Boolean storesLowerCase;
    protected Boolean storesMixedCaseQuoted;
    protected Boolean allProceduresCallable;
    protected Boolean readOnlyFlag;
    protected Boolean usesLocalFiles;
    protected Boolean usesLocalFilesPerSchema;
    protected Boolean supportsAlterAddColumn;
    protected Boolean alterDropColumn;
    protected Boolean columnAliasing;
    protected Boolean nullPlusNonNull;
    protected Boolean convertSupported;
    protected Boolean tableCorrelation;
    protected Boolean supportsSelectForUpdate;
    protected Boolean supportsOuterJoins;
    protected Boolean supportsGroupBy;
    protected Boolean supportsUnion;
    protected Boolean supportsOrderByUnrelated;
    protected Boolean supportsLikeEscape;
    protected Boolean supportsSchemas;
    protected Boolean supportsCatalogsInDml;
    protected Boolean supportsSubqueries;
    protected Boolean supportsAlterPrimary;
    protected Boolean supportsMultipleResults;
    protected Boolean supportsBatchUpdates;
    protected Boolean supportsNamedParams;
    protected Boolean supportsSavepoints;
    protected Boolean supportsTransactions;
    protected Boolean supportsDataDefinition;
    protected Boolean supportsStoredProcs;
    protected Boolean supportsMultipleTxn;
    protected Boolean supportsGetGeneratedKeys;
    protected Boolean supportsMinimumSql;
    protected Boolean supportsAnsi92;
    protected Boolean supportsOuterJoinsFull;
    protected Boolean supportsIntegrity;
    protected Boolean supportsSelectFor;
    protected Boolean supportsCorrelated;
    protected Boolean supportsPositioned;
    protected Boolean localeFlag;
    protected Boolean supportsLocale;
    protected Boolean supportsNullableMode;
    protected Integer defaultTransactionIsolation;
    protected Boolean usesQuotedIdentifiers;
    protected Boolean usesSingleQuotes;

    // Limits (0 = no known limit).
    protected Integer maxLiteralLength;
    protected Integer maxColumnNameLength;
    protected Integer maxCursorNameLength;
    protected Integer maxIndexLength;
    protected Integer maxSchemaNameLength;
    protected Integer maxProcedureNameLength;
    protected Integer maxCatalogNameLength;
    protected Integer maxTableNameLength;
    protected Integer maxColumnsInGroupBy;
    protected Integer maxUserNameLength;
    protected Integer maxColumnsInOrderBy;
    protected Integer maxColumnsInSelect;
    protected Integer maxColumnsInTable;
    protected Integer maxRowSize;
    protected Integer maxStatementLength;
    protected Integer maxConnections;
    protected Integer maxCharLiteralLength;
    protected Integer maxStatements;
    protected Integer maxColumnsInIndex;
    protected Integer maxTablesInSelect;
    protected Integer maxLengthLimit;
    /**
     * These widths are plain ints and start at 0.
     */
    protected int maxCharColumnWidthA, maxCharColumnWidthB, maxCharColumnWidthC, maxCharColumnWidthD,
            maxCharColumnWidthE, maxCharColumnWidthF, maxCharColumnWidthG, maxCharColumnWidthH;

    // Further answers the driver sets.
    protected Boolean flagM, flagN, flagO, flagS, flagAh, flagAq, flagAz;
    protected Boolean flagBc, flagBd, flagBe, flagBf, flagBg, flagBh, flagBi, flagBj, flagBk, flagBl,
            flagBm, flagBn, flagBo, flagBp, flagBs, flagBt, flagBu, flagBv;
    protected Boolean flagCa, flagCj, flagCl, flagCm, flagCn, flagCo, flagCp, flagCq, flagCr, flagCs,
            flagCt, flagCu, flagCv, flagCw, flagCx, flagCy, flagCz, flagC_, flagC0, flagC1, flagC2,
            flagC3, flagC4, flagC5, flagC6, flagC7, flagC8, flagC9;
    protected Boolean flagDa, flagDb, flagDc, flagDd, flagDe, flagDf, flagDg, flagDh, flagDi, flagDj,
            flagDk, flagDl, flagDm, flagDn, flagDp;

    /** The statement the driver's createResultSet built the current result on. */
    protected BaseStatement metaStatement;

    // ------------------------------------------------------------------ hooks

    /** The rows of getTableTypes(). */
    protected abstract TableTypeList getTableTypes() throws SQLException;

    /** The rows of getTypeInfo(); the list is the driver's own and is not changed here. */
    protected abstract TypeInfoList getTypeInfo(MetaDataRequest request) throws SQLException;

    /** Loads what the answers for metadataId need (23: the string function list). */
    public abstract void ensureLoaded(int metadataId) throws SQLException;

    /** A driver-specific string answer, or null for the base answer. */
    protected abstract String getStringMetadata(int feature, MetaDataArguments arguments,
            MetaDataRequest request) throws SQLException;

    public abstract boolean supportsFeature(int feature, int value) throws SQLException;

    /** The rows of metadata result metadataId; the driver sets metaStatement. */
    protected abstract MetaDataResultSet createResultSet(int metadataId, MetaDataArguments arguments,
            MetaDataRequest request, MetaDataOptions options) throws SQLException;

    protected abstract boolean isEnabled();

    // ------------------------------------------------------------------ results

    /**
     * Builds metadata result metadataId: loads what it needs, lets the driver create the rows,
     * then binds them to the driver's statement, whose columns are the spec columns.
     */
    protected MetaDataResultSet query(int metadataId, String method, MetaDataArguments arguments,
            MetaDataOptions columns) throws SQLException {
        MetaDataRequest request = new MetaDataRequest(metadataId, method);
        // Loading comes first so whatever the result needs is in place before the driver builds
        // its rows.
        ensureLoaded(metadataId);
        // Cleared so a statement from an earlier query is never bound to these rows; if the driver
        // sets none, no columns are bound and initialize receives null.
        metaStatement = null;
        MetaDataResultSet rows = createResultSet(metadataId, arguments, request, columns);
        if (metaStatement != null) {
            // The requested column layout replaces the statement's own columns before the rows are
            // initialized.
            metaStatement.columns = columns;
        }
        // initialize runs last, after the columns are set, and is called even when metaStatement
        // is null.
        rows.initialize(metaStatement);
        return rows;
    }

    /** The getTableTypes() rows, one TABLE_TYPE per row. */
    protected MetaDataResultSet tableTypeRows() throws SQLException {
        TableTypeList types = getTableTypes();
        List<Object[]> rows = new ArrayList<Object[]>();
        // Each table type becomes a row with one column.
        for (int i = 0; i < types.size(); i++) {
            rows.add(new Object[] {types.get(i)});
        }
        return new ListResultSet(rows);
    }

    /** The getTypeInfo() rows, ordered by DATA_TYPE (a sorted copy of the driver's list). */
    protected MetaDataResultSet typeInfoRows() throws SQLException {
        TypeInfoList types = getTypeInfo(new MetaDataRequest(0, "getTypeInfo"));
        // The driver's entries are copied into a new list so sorting never reorders the driver's
        // own list.
        List<TypeInfoEntry> sorted = new ArrayList<TypeInfoEntry>();
        for (int i = 0; i < types.size(); i++) {
            sorted.add(types.get(i));
        }
        // List.sort is stable, so entries with the same DATA_TYPE keep the driver's order.
        sorted.sort((a, b) -> Short.compare(a.dataType, b.dataType));
        List<Object[]> rows = new ArrayList<Object[]>();
        for (TypeInfoEntry t : sorted) {
            // Every row has 18 values in a fixed order, and the 16th and 17th are always null.
            rows.add(new Object[] {t.typeName, t.dataType, t.precision, t.literalPrefix, t.literalSuffix,
                t.createParams, t.nullable, t.caseSensitive, t.searchable, t.unsigned, t.fixedPrecScale,
                t.autoIncrement, t.localTypeName, t.minimumScale, t.maximumScale, null, null,
                t.numPrecRadix});
        }
        return new ListResultSet(rows);
    }

    /** Rows held in memory, values given as Java objects. */
    static final class ListResultSet implements MetaDataResultSet {
        private final List<Object[]> rows;
        /**
         * position is -1 before the first row and rows.size() once past the last.
         */
        private int position = -1;
        private final SimpleColumnValue value = new SimpleColumnValue();

        ListResultSet(List<Object[]> rows) {
            this.rows = rows;
        }

        @Override
        public void initialize(BaseStatement statement) {
            // The statement is ignored; this only rewinds, so the same rows can be read again.
            position = -1;
        }

        @Override
        public boolean fetch(int direction) {
            // direction is ignored and fetch only moves forward, stopping at rows.size(): with two
            // rows, successive calls return true, true, false, false.
            if (position < rows.size()) {
                position++;
            }
            return position < rows.size();
        }

        @Override
        public ColumnValue getValue(int column, int sqlType) {
            // column is 1-based; before the first row or after the last, every column reads as
            // null.
            Object v = (position >= 0 && position < rows.size()) ? rows.get(position)[column - 1] : null;
            // The one holder is reused, so each call overwrites the value returned by the previous
            // call; read it before calling getValue again.
            value.sqlType = sqlType;
            if (v == null) {
                value.setNull();
            } else if (v instanceof Short) {
                value.setShort((Short) v);
            } else if (v instanceof Integer) {
                value.setInt((Integer) v);
            } else if (v instanceof Boolean) {
                value.setBoolean((Boolean) v);
            } else {
                value.setString(v.toString());
            }
            return value;
        }

        @Override
        public void close() {
            // close moves past the end, so fetch returns false until initialize rewinds.
            position = rows.size();
        }
    }
}
