/*
 * Keeps TypeInfoEntry rows in insertion order for listing by index, and answers name lookups by a
 * linear scan that builds a new TypeInfo for each hit, so a caller may change the result without
 * touching the stored entry.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.util.ArrayList;

/**
 * The server types in the order they were added; also the connection's type registry.
 */
public class TypeInfoList {

    private final ArrayList<TypeInfoEntry> entries = new ArrayList<TypeInfoEntry>();

    public void add(TypeInfoEntry entry) {
        entries.add(entry);
    }

    public int size() {
        return entries.size();
    }

    public TypeInfoEntry get(int index) {
        return entries.get(index);
    }

    /**
     * The type facts of the first entry whose local type name is name, or null when no entry has
     * that name.
     */
    public TypeInfo lookup(String name) {
        for (TypeInfoEntry entry : entries) {
            // Entries without a localTypeName never match, a null name matches nothing, and with
            // duplicate names the earliest added entry wins.
            if (entry.localTypeName != null && entry.localTypeName.equals(name)) {
                TypeInfo info = new TypeInfo();
                info.dataType = entry.dataType;
                info.precision = entry.precision;
                info.precisionRadix = entry.numPrecRadix;
                return info;
            }
        }
        return null;
    }
}
