/*
 * Subclasses BaseLocalMessages, adding only a revision footprint string.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.sparksqlbase.BaseLocalMessages;

public class SparkSQLLocalMessages
        extends BaseLocalMessages {

    private static String footprint = "$Revision: #5 $";

}
