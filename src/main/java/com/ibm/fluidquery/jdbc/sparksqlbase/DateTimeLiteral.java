package com.ibm.fluidquery.jdbc.sparksqlbase;

/**
 * A {d '...'}, {t '...'} or {ts '...'} escape: its type and the text between the quotes.
 */
public class DateTimeLiteral {
    public static final int DATE = 8193;
    public static final int TIME = 8194;
    public static final int TIMESTAMP = 8196;

    private final int type;
    private final String value;

    public DateTimeLiteral(int type, String value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public String getDateValue() {
        return value;
    }

    public String getTimeValue() {
        return value;
    }

    public String getTimestampValue() {
        return value;
    }
}
