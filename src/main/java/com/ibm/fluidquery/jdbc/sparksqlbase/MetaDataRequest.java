/*
 * Pairs a metadata id with a java.sql method name in two public final fields, both set once by the
 * constructor.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

/**
 * Describes which DatabaseMetaData call a result is built for: its metadata id and the name of
 * the java.sql method.
 */
public class MetaDataRequest {

    public final int id;
    public final String method;

    public MetaDataRequest(int id, String method) {
        this.id = id;
        this.method = method;
    }
}
