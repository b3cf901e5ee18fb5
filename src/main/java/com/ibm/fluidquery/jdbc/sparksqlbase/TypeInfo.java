/*
 * A plain holder of the three facts that TypeInfoList.lookup copies out of a matching
 * TypeInfoEntry.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

/**
 * The facts about one server type that column metadata derives sizes and codes from.
 */
public class TypeInfo {

    /** JDBC type code (java.sql.Types). */
    public Short dataType;
    public Integer precision;
    public Integer precisionRadix;
}
