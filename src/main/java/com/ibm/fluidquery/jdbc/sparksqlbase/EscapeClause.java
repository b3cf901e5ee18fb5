package com.ibm.fluidquery.jdbc.sparksqlbase;

/**
 * An {oj ...}, {escape '...'} or {limit ...} escape: the text inside the braces.
 */
public class EscapeClause {
    private final String text;

    public EscapeClause(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
