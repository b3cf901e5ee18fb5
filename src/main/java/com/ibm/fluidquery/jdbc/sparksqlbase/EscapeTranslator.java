package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.sql.SQLException;

/**
 * A dialect's translation of the JDBC escapes that EscapeParser finds in SQL text. Each method
 * returns the text that replaces one escape.
 */
public abstract class EscapeTranslator {

    /** Factory of the errors the translation reports. */
    public ErrorFactory errorFactory;

    public abstract int getSupportLevel(int type);

    /** {fn name(args)} */
    public abstract String translateFunction(MetaDataConstants function) throws SQLException;

    /** {d '...'}, {t '...'}, {ts '...'} */
    public abstract String translateDateTimeLiteral(DateTimeLiteral literal) throws SQLException;

    /** {oj ...}, {escape '...'}, {limit ...} */
    public abstract String translateEscapeClause(EscapeClause clause) throws SQLException;

    /** {call ...}, {?= call ...} */
    public abstract String translateEscapeStatement(EscapeStatement statement) throws SQLException;

    public abstract boolean isSupported();
}
