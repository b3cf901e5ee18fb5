/*
 * Rewrites SQL text for the connection through the inherited SparkSqlRewriter steps, using one
 * shared Options object that the base rewriter also receives. Both entry points first copy
 * skipInsertRewrite into the inherited skipInsert flag and then delegate: prepare runs escape
 * translation before rewrite, and substitute goes straight to rewriteValues.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.sparksqlbase.EscapeParser;
import com.ibm.fluidquery.jdbc.sparksqlbase.EscapeTranslator;

import java.sql.SQLException;

/**
 * The connection's SQL rewriter: JDBC escape translation plus the statement rewrite when a
 * statement is prepared, and the INSERT ... VALUES rewrite when parameter values are substituted.
 * options.skipInsertRewrite is applied as RewriteOptions.skipInsert on each call.
 */
public class SqlRewriteStream extends SparkSqlRewriter {

    final Options options;

    public SqlRewriteStream(Options options) {
        super(options);
        this.options = options;
    }

    /** Escapes translated by translator, then the statement rewrite with currentDatabase as schema. */
    public String prepare(String sql, EscapeTranslator translator, String currentDatabase) throws SQLException {
        // Copied on every call, so a change to skipInsertRewrite between calls takes effect on the
        // next prepare or substitute.
        options.skipInsert = options.skipInsertRewrite;
        return rewrite(EscapeParser.translate(sql, translator), currentDatabase);
    }

    /** The rows of INSERT ... VALUES as SELECTs joined by UNION ALL. */
    public String substitute(String sql, String db) {
        options.skipInsert = options.skipInsertRewrite;
        return rewriteValues(sql, db);
    }

    /** The rewrite options plus skipInsertRewrite. */
    public static class Options extends SparkSqlRewriter.RewriteOptions {
        public boolean skipInsertRewrite;
    }
}
