package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.MetaDataArguments;
import com.ibm.fluidquery.jdbc.sparksqlbase.SimpleColumnValue;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/*
 * Returns a result set that lists the tables stored in the data source,
 * one row per table, going through the matching schemas one by one.
 */
public class TablesCursor extends ConnectionBase {
  private static String footprint = "$Revision: #5 $";
  
  boolean schemaPending;
  SimpleColumnValue row;
  Statement statement;
  SparkSQLImplConnection connection;
  MetaDataArguments params;

  ArrayList<String> schemaNames = new ArrayList<String>();
  int schemaCount;
  int schemaIndex;

  ArrayList<String> tableNames = new ArrayList<String>();
  int tableCount;
  int tableIndex;

  ArrayList<String> names = new ArrayList<String>();
  ArrayList<String> values = new ArrayList<String>();
  ArrayList<String> comments = new ArrayList<String>();
  
  String savedSchema;
  String currentSchema;
  String currentTable;

  String tableType;
  String remarks;

  TablesCursor(SparkSQLStatement statement, MetaDataArguments params) {
    super(statement);

    connection = (SparkSQLImplConnection)statement.connection;
    this.params = params;
    this.schemaPending = true;
    this.schemaCount = 0;
    this.tableCount = 0;
    this.row = new SimpleColumnValue();
    super.mode = 4;
  }

  /**
   * The one row object is reused, so each call overwrites the value returned by the previous call.
   */
  @Override
  public ColumnValue getValue(int columnNumber, int ntype) throws SQLException {
    switch (columnNumber) {
      case 2: {
        // get the schema name whose tables will be returned
        this.row.setString(this.currentSchema);
        break;
      }
      case 3: {
        // get the table name that will be returned
        this.row.setString(this.currentTable);
        break;
      }
      case 4: {
        // get the table type that will be returned
        this.row.setString(tableType);
        break;
      }
      case 5: {
        // get the remarks that will be returned
        this.row.setString(remarks);
        break;
      }
      default: {
        // all others are null
        this.row.setNull();
        break;
      }
    }
    return this.row;
  }

  @Override
  public boolean fetch(int direction) throws SQLException {

    if (super.closed) {
      return false;
    }

    try {
      // Treat an empty catalogue name as no catalogue name
      if ("".equals((String) this.params.get(1))) {
        this.params.setNull(1);
      }

      // Reset the table type of the previous row
      this.tableType = null;

      // Reset the remarks; they are filled in from the table comment if any
      this.remarks = null;

      if (this.schemaPending) {
        String schema = (String) this.params.get(2);
          
        statement = connection.jdbcConnection.createStatement();
        this.schemaPending = false;
        
        // Saved once, on the first fetch, and put back on both exits at the end of this method
        // and by close().
        savedSchema = connection.currentSchema;

        // with no schema given, use only the default schema if the
        // connection asks for it
        if (connection.restrictToDefaultSchema && (schema == null 
                                       || schema.equals("%"))) {
          schemaNames.add(connection.getDefaultSchema());
          this.schemaCount = 1;
        } else {
          // a schema pattern is looked up, a plain schema name is used as is
          if (schema == null || schema.contains("%") 
                                    || schema.contains("_")){
            // get the list of schemas matching the pattern
            this.schemaCount = listNames(
                                                "schemas",
                                                schemaNames,
                                                schema,
                                                this.params.isPattern(2));
          } else {
            schemaNames.add(schema);
            this.schemaCount = 1;
          }
        }
        this.schemaIndex = 0;
      }
      // find another schema and get its associated tables
      while (true) {
        // A null currentSchema means the next schema must be taken. Each fetch call resumes here
        // from the indexes kept in fields.
        if (null == this.currentSchema) {
          // have they read all the schemas in the list?
          if (this.schemaIndex >= this.schemaCount) {
            break;
          }
          String table = (String) this.params.get(3);
          boolean isPattern = this.params.isPattern(3);

          // Emptied before this schema's tables are added, so names from the previous schema are
          // not reused.
          this.tableNames.clear();

          // get the associated tables
          this.currentSchema = schemaNames.get(this.schemaIndex++);

          // The connection is switched to this schema for the lookups that follow. savedSchema is
          // put back when fetch returns false or throws, or by close(), so a row returned with true
          // leaves the connection on that row's schema until then.
          connection.currentSchema = currentSchema;

          // a plain table name is looked up as is, so a schema without it gives no row; a pattern
          // is matched
          if (table != null && !table.contains("%") 
                                      && !table.contains("_")) {
            this.tableCount = listNames("tables", this.tableNames, table, false);
          } else {
            // get the list of tables based on the table pattern
            this.tableCount = listNames("tables", this.tableNames, table,
                                                        isPattern);
          }

          this.tableIndex = 0;
        }
        if (this.tableIndex < this.tableCount) {
          this.currentTable = tableNames.get(this.tableIndex++);

          // Get the row information
          int rows = describeTable(
                             this.currentTable, names,
                             values, comments, true);

          // A table whose description has no rows gives no result row, and the loop goes on to the
          // next table.
          if (0 < rows) {
            String firstRow = names.get(0).trim();

            // Check for errors reported
            if (firstRow.startsWith("Table ") && firstRow.endsWith(
                                                 " does not exist")) {
               
              // A "does not exist" reply skips the remaining tables of this schema, not just this
              // one, and moves on to the next schema.
              currentSchema = null;
              continue;

            } else {

              // Fill in fields from each row of the table description
              for (int j = 0; j < rows; j++) {
                String colName = names.get(j).trim();

                // Any type other than the two mapped ones becomes TABLE. If several rows carry a
                // type, the last one wins.
                if ("Table Type:".equals(colName) || "Type".equals(colName)) {
                  tableType = values.get(j).trim();
                  
                  if ("INDEX_TABLE".equals(tableType) ){
                    tableType = "SYSTEM TABLE";
                  }else if ("VIRTUAL_VIEW".equals(tableType) || "VIEW".equals(tableType)){
                    tableType = "VIEW";
                  }else{
                    tableType = "TABLE";
                  }
                } else if ("".equals(colName) && "comment".equals(
                                   values.get(j).trim())) {
                  remarks = comments.get(j).trim();
                }
              }
              // Only the table types asked for are returned.
              String[] types = (String[]) this.params.get(4);
              if (types != null && !java.util.Arrays.asList(types).contains(tableType)) {
                continue;
              }
              return true;
            }
          }
        } else {
          // All tables of this schema are read, and clearing currentSchema makes the loop take the
          // next one.
          currentSchema = null;
        }
      }
  
      
    }catch (SQLException sqle) {
      connection.currentSchema = savedSchema;
      throw sqle;
    }
    connection.currentSchema = savedSchema;
    return false;
  }

  @Override
  public void close() throws SQLException {

    if (super.closed) {
      return;
    }
    // As yet we've not opened any intermediate resultsets
    // but should this day ever come, close them here
    if (statement != null) {
      statement.close();
    }
    // a listing closed before its end puts back the schema it started from
    if (!this.schemaPending) {
      connection.currentSchema = savedSchema;
    }
    super.closed = true;
  }
}
