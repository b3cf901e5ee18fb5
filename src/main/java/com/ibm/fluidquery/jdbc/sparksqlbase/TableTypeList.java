/*
 * A thin wrapper over an ArrayList that keeps table type names in insertion order, duplicates
 * included, and hands them out by index.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.util.ArrayList;

/**
 * The table types DatabaseMetaData.getTableTypes() lists, in the order added.
 */
public class TableTypeList {

    private final ArrayList<String> types = new ArrayList<String>();

    public void add(String type) {
        types.add(type);
    }

    public int size() {
        return types.size();
    }

    public String get(int index) {
        return types.get(index);
    }
}
