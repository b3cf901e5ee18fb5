package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.BinaryProtocolStatement;
import com.ibm.fluidquery.jdbc.sparksqlbase.BaseStatement;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.MetaDataArguments;

import java.sql.SQLException;

/*
 * Returns the table rows from the server, mapping the table types
 * to standard names.
 */
public class TableTypeCursor extends ConnectionBase {
  private static String footprint = "$Revision: #4 $";
  ColumnValue stringResult;
  boolean needsRefresh;
  MetaDataArguments params;
  
  TableTypeCursor(MetaDataArguments params) {
    this.params = params;
  }

  /**
   * Initialise the result set  
   */
  @Override
  public void initialize(BaseStatement statement) {
    // The string result object is shared by all getValue calls, so each returned value must be
    // read before the next call.
    SparkSQLStatement _statement = (SparkSQLStatement) statement; 
    super.initialize(statement);
    // copy the protocol to ConnectionBase member variable
    protocol = _statement.protocol;
    executor = _statement.executor;
    
    setColumns(statement.columns);
    _statement.queryType = 2;
    this.needsRefresh= true;
    this.stringResult = statement.connection.createStringValue();
    mode = 4;
 }

  /**
   * Get a column's value
   */
  @Override
  public ColumnValue getValue(int columnNumber, int ntype) throws SQLException {
    ColumnValue myReturnValue;

    switch (columnNumber) {
      case 1: {
        // Table cat, we will never provide this
        this.stringResult.setNull();
        myReturnValue= this.stringResult;
        break;
      }
      case 2: { 
        // Table schem
        myReturnValue = super.getValue(columnNumber, ntype);
        break;
      }
      case 3: {
        // Table name
        myReturnValue = super.getValue(columnNumber, ntype);
        break;
      }
      case 4: {
        // Table type can map from the ones we return
        ColumnValue serverValue = super.getValue(columnNumber, ntype);
          
        String tableType = serverValue.getString(-1, conversionContext);
        // Map the table type to a standard name
        if ( tableType.equals( "INDEX_TABLE" ) ){
          this.stringResult.setString("SYSTEM TABLE");
          myReturnValue= this.stringResult;
        }else if ( tableType.equals( "VIRTUAL_VIEW" ) ){
          this.stringResult.setString("VIEW");
          myReturnValue= this.stringResult;
        }else{
          myReturnValue= serverValue;
        }
        break;
      }
      case 5: { 
         ColumnValue serverValue= super.getValue(columnNumber, ntype);
         // Null if remarks is empty string
         String remarks= serverValue.getString(-1, conversionContext);
	 // An empty remark is reported as null, the same as a missing one.
	 if ( remarks==null || remarks.length() == 0) {
		this.stringResult.setNull(); 
                myReturnValue= this.stringResult;         
         } else {
         	myReturnValue= serverValue;        
         }
         break;
      }
      default: {
          // all others are null
        this.stringResult.setNull();
        myReturnValue= this.stringResult;
        break;
      }
    }

    return myReturnValue;
  }

  @Override
  public boolean fetch(int direction) throws SQLException {
    if (super.closed) {
      return false;
    }
    if ("".equals((String) params.get(1))) {
      params.setNull(1);
    }
    // The server query runs once, on the first fetch. Later calls only advance the open result
    // set.
    if (this.needsRefresh) {
      boolean hasResults = false;
      try {
        hasResults = ((BinaryProtocolStatement)executor).getTables(params);
      } catch (SQLException e) {
        // a failed call is the caller's error
        throw e;
      }
      // getTables gives false without asking the server (a catalog given, or no table type it
      // knows): the cursor closes and fetch returns false from then on.
      if (!hasResults) {
        // Can't have results if can't execute
        super.closed = true;
        return false;
      }        
      executor.openResults();
      // refresh local result set copy as well
      resultSet = ((SparkSQLStatement) ownerStatement).resultSet;
      this.needsRefresh = false;
    }
    
    return super.fetch(direction);
  }

  @Override
  public void close() throws SQLException {
    if (super.closed) {
      return;
    }
    // As yet we've not opened any intermediate resultsets
    // but should this day ever come, close them here
    super.closed = true;
  }
}
// end-of-class
