package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.math.BigDecimal;

/**
 * A decimal value read as text.
 */
public class DecimalValue extends BigDecimal {

    public DecimalValue(String text) {
        super(text);
    }

    public DecimalValue(BigDecimal value) {
        super(value.unscaledValue(), value.scale());
    }

    /** Parses the text; NumberFormatException when it is not a number. */
    public static DecimalValue valueOf(String text, BaseConnection connection) {
        return new DecimalValue(text);
    }
}
