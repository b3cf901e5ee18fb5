/*
 * A mutable record with one public field per getTypeInfo column; boxed types let any column be
 * null, and lookup matches rows by localTypeName.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

/**
 * One row of DatabaseMetaData.getTypeInfo(): a server type and how JDBC sees it.
 */
public class TypeInfoEntry {

    public String typeName;
    public Short dataType;
    public Integer precision;
    public String literalPrefix;
    public String literalSuffix;
    public String createParams;
    public Short nullable;
    public Boolean caseSensitive;
    public Short searchable;
    public Boolean unsigned;
    public Boolean fixedPrecScale;
    public Boolean autoIncrement;
    public String localTypeName;
    public Short minimumScale;
    public Short maximumScale;
    public Integer numPrecRadix;
}
