/*
 * Collects the arguments of one metadata call in two parallel lists, one of values and one of
 * pattern flags. The lists stay the same length because add is the only method that grows them.
 * Every accessor takes a 1-based index and subtracts one.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.util.ArrayList;

/**
 * The arguments of one DatabaseMetaData call, numbered from 1, each marked as a search pattern
 * or a plain value.
 */
public class MetaDataArguments {

    /**
     * Entry k of values and entry k of patterns describe the same argument.
     */
    private final ArrayList<Object> values = new ArrayList<Object>();
    private final ArrayList<Boolean> patterns = new ArrayList<Boolean>();

    /** Appends the next argument; pattern tells whether it is a LIKE search pattern. */
    public MetaDataArguments add(Object value, boolean pattern) {
        values.add(value);
        patterns.add(pattern);
        // Returns this so calls chain, e.g. add(catalog, false).add(tablePattern, true).
        return this;
    }

    /** The argument at index (1-based). */
    public Object get(int index) {
        return values.get(index - 1);
    }

    /** The number of arguments; the last one has index size(). */
    public int size() {
        return values.size();
    }

    public void set(int index, Object value) {
        // set and setNull only replace an existing argument and keep its pattern flag; an index
        // past size() throws from the list.
        values.set(index - 1, value);
    }

    public void setNull(int index) {
        values.set(index - 1, null);
    }

    /** True when the argument at index (1-based) is a search pattern. */
    public boolean isPattern(int index) {
        return patterns.get(index - 1);
    }
}
