/*
 * Driver bulk-load class: it passes the connection's bulk-load context to the base class, and
 * every call to load fails with error 6003, naming DDBulkLoad.load().
 */
package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.sparksqlbase.BaseBulkLoad;

import java.sql.SQLException;

public class BulkLoad extends BaseBulkLoad {
    private static String footprint = "$Revision: #1 $";

    public BulkLoad(SparkSQLImplConnection connection) {
        super(connection.bulkLoadContext);
    }

    // Bulk loading is not supported by this driver
    @Override
    protected long load() throws SQLException {
        throw context.connection.errorFactory.createExceptionWithArgs(6003, new String[]{"DDBulkLoad.load()"});
    }

    @Override
    public void release() {
        super.release();
    }
}
