/*
 * Pairs each java.sql.ResultSet TYPE_ constant with an enum value. of finds the value by a linear
 * scan over the three and throws IllegalArgumentException for any other number.
 */
package com.ibm.fluidquery.sparksqlutil;

import java.sql.ResultSet;

/**
 * A result set type a statement may be asked to support.
 */
public enum ResultOption {
    FORWARD_ONLY(ResultSet.TYPE_FORWARD_ONLY),
    SCROLL_INSENSITIVE(ResultSet.TYPE_SCROLL_INSENSITIVE),
    SCROLL_SENSITIVE(ResultSet.TYPE_SCROLL_SENSITIVE);

    /** The java.sql.ResultSet TYPE_ constant. */
    public final int type;

    ResultOption(int type) {
        this.type = type;
    }

    /** The option of a java.sql.ResultSet TYPE_ constant. */
    public static ResultOption of(int type) {
        for (ResultOption option : values()) {
            if (option.type == type) {
                return option;
            }
        }
        throw new IllegalArgumentException("result set type " + type);
    }
}
