package com.ibm.fluidquery.jdbc.sparksqlbase;

/**
 * A {call ...} or {?= call ...} escape: the text inside the braces.
 */
public class EscapeStatement {
    private final String text;

    public EscapeStatement(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
