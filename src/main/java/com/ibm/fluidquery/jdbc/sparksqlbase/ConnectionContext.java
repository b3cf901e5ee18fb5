/*
 * Carries a connection together with its properties to the parts that connection builds; both
 * references are fixed at construction.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

/**
 * What a connection hands to the parts it builds (transports, bulk load): the connection itself
 * and its properties.
 */
public class ConnectionContext {

    public final BaseConnection connection;
    public final ConnectionProperties properties;

    public ConnectionContext(BaseConnection connection, ConnectionProperties properties) {
        this.connection = connection;
        this.properties = properties;
    }
}
