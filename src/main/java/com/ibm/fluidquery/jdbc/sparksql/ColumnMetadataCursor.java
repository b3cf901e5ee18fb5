/*
 * Serves the rows of a column-metadata listing: the first fetch asks the executor for the server's
 * column rows, and each read rewrites many of the standard columns. Each getValue reads the raw
 * server value, then, once per row, derives a normalized type name and registry entry from column
 * 6. It then applies a per-column rule: pass through, a fixed constant, or a value worked out from
 * the type name, such as a size parsed from varchar(n). If the server rejects the arguments with
 * an invalid primitive type error, a ColumnsFallbackCursor takes over: later getValue and fetch
 * calls go to it, and close closes it.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.BinaryProtocolStatement;
import com.ibm.fluidquery.jdbc.sparksqlbase.BaseStatement;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.MetaDataArguments;
import com.ibm.fluidquery.jdbc.sparksqlbase.TypeInfo;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;

/*
 * Returns a result set that lists the column attributes for one or more
 * tables, deriving sizes and types from the server's type names.
 */
public class ColumnMetadataCursor extends ConnectionBase {
  private static String footprint = "$Revision: #11 $";
  /**
   * Reused holder for text results. Each getValue that returns it overwrites the value handed out
   * by the previous call, so read a result before asking for the next column.
   */
  ColumnValue stringResult;
  /**
   * Reused holder for integer results, shared by every helper below, with the same overwrite rule
   * as stringResult.
   */
  ColumnValue intResult;
  
  SparkSQLImplConnection connection;
  /**
   * Registry entry for the current row's type name, set by loadTypeInfo. The code treats null as
   * no entry and falls back to defaults such as 0 or SQL NULL.
   */
  TypeInfo typeInfo;
  /**
   * Lowercase type name of the current row with any varchar or char length removed. Null means it
   * has not been loaded for this row yet.
   */
  String typeName = null;

  /**
   * True until the first fetch has run the server query and opened its results. Only initialize
   * sets it to true.
   */
  boolean needsRefresh;
  MetaDataArguments params;

  /**
   * Set only when the server rejects the arguments. From then on getValue, fetch and close go
   * through it.
   */
  ColumnsFallbackCursor fallback = null;

  ColumnMetadataCursor(MetaDataArguments params) {
    this.params = params;
  }

  /**
   * Initialise the result set  
   */
  @Override
  public void initialize(BaseStatement statement) {
    // The statement must be a SparkSQLStatement, because its protocol and executor are copied here
    // and fetch later casts the executor to BinaryProtocolStatement.
    SparkSQLStatement _statement = (SparkSQLStatement) statement; 
    super.initialize(statement);
    // copy the protocol to ConnectionBase member variable
    protocol = _statement.protocol;
    executor = _statement.executor;
    setColumns(statement.columns);
    _statement.queryType = 2;
    this.needsRefresh= true;
    this.stringResult = statement.connection.createStringValue();
    this.intResult = statement.connection.createIntValue();
    connection = (SparkSQLImplConnection)statement.connection;
    mode = 4;
 }

  /**
   * Get a column's metadata from the loaded row
   */
  @Override
  public ColumnValue getValue(int columnNumber, int ntype) throws SQLException {
    ColumnValue serverValue = null;
    
    // Once the fallback cursor has taken over, its rows do not come from this cursor's server
    // results, so none of the mapping below applies.
    if (fallback != null) {
    	return fallback.getValue(columnNumber, ntype);
    }

    serverValue = super.getValue(columnNumber, ntype);
    // Must run before the switch, because columns 5, 6, 7, 8, 9, 10, 14, 15 and 16 all read
    // typeName or typeInfo.
    loadTypeInfo();

    try { // don't throw exceptions!
      switch (columnNumber) {
        case 1: {
          // Table cat, we will never provide this
          this.stringResult.setNull();
          return this.stringResult;
        }
        case 2: {
          // Table schem
          return serverValue;
        }
        case 3: {
          // Table name
            return serverValue;
        }
        case 4: {
          // Column Name
          return serverValue;
        }
        case 5: {
          // mapped from the type name below
          break;
        }
        case 14: {
          // same mapping as column 5
          serverValue = super.getValue(5, ntype);
          break;
        }
        // Always reports NO for this column, whatever the server sent.
        case 23: {
          this.stringResult.setString("NO");
          return this.stringResult;
        }
        // Returns the normalized name, so a server value of VARCHAR(20) reads back as varchar.
        case 6: {
          // Column Type
          this.stringResult.setString(this.typeName);
          return this.stringResult;
        }
        case 7: {
          return applyColumnSize( serverValue);
        }
        case 8: {
          return applyBufferLength(serverValue);
        }
        // Only the exact name timestamp gets 3; every other type gives SQL NULL.
        case 15: {
          // Datetime sub-type
          if (this.typeName.equals("timestamp") ) {
            this.intResult.setInt(3);
          }
          else
            this.intResult.setNull();
          return this.intResult;
        }
        case 16: {
          // Octet length
          return applyOctetLength(serverValue);
        }
        case 17: {
          // column position
          return serverValue;
        }
        case 20: {
          return serverValue;
        }
        case 21: {
          return serverValue;
        }
        case 10: {
          // taken from the type information, if any
          if (null != this.typeInfo && null != this.typeInfo.precisionRadix) {
            this.intResult.setInt(this.typeInfo.precisionRadix.intValue());
          }
          else {
            this.intResult.setNull();
          }
          return this.intResult;
        }
        case 9: {
          // Decimal Digits
          return applyDigits(serverValue);
        }
        case 11: {
          // Every row reports columnNullable here, just as column 18 always says YES.
          this.intResult.setInt(DatabaseMetaData.columnNullable);
          return this.intResult;
        }
        case 13: {
          return serverValue;
        }
        case 12: {
          // Fill in a value when the server gives none
          if (null == serverValue.getString(12, conversionContext)) {
            this.stringResult.setString(connection.emptyRemarks?"":"None");
            return this.stringResult;
          }
          else
            return serverValue;
        }
        case 19: {
          return serverValue;
        }
        case 18: {
          // is nullable YES or NO
          this.stringResult.setString("YES");
          return this.stringResult;

        }
        // Column numbers not listed above read as SQL NULL.
        default: {
          this.stringResult.setNull();
          return this.stringResult;
        }
      }
      // Reached only for columns 5 and 14, whose switch cases break. Both hold the server's type
      // code, which applyDataType may replace.
      return applyDataType(serverValue);
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * Decimal digits by type name: timestamp gives 9, and decimal gives the server value, or 0 when
   * it is null. String, double and float give SQL NULL, and any other type passes the server value
   * through unchanged.
   */
  private final ColumnValue applyDigits(ColumnValue serverValue) throws SQLException {
    ColumnValue myReturnValue= serverValue;
       // Decimal Digits
      if ("timestamp".equals(this.typeName) ) {
        this.intResult.setInt(9);
        myReturnValue= this.intResult;          
      }
      else if ("decimal".equals(this.typeName) ) {
        if (serverValue.isNull()) {
          this.intResult.setInt(0);
        }
        else
        {
          this.intResult.setInt(serverValue.getInt(conversionContext));
        }
        myReturnValue= this.intResult;        
      }
      else if ("string".equals(this.typeName) 
    		 || "double".equals(this.typeName) 
    		 || "float".equals(this.typeName) 	  
    		  ) {
      	this.intResult.setNull();
        myReturnValue= this.intResult;
      }
    return myReturnValue;
  }

  /**
   * Replaces the server's type code for a few type-name prefixes: float becomes REAL, varchar or
   * string becomes the connection's stringType, binary becomes its binaryType, and boolean becomes
   * BOOLEAN. Other types keep the server value.
   */
  private final ColumnValue applyDataType(ColumnValue serverValue) throws SQLException {
    ColumnValue myReturnValue= serverValue;

    if (typeName.startsWith("float") ) {
    	this.intResult.setInt(Types.REAL);
    	myReturnValue= this.intResult;
    }  	
    else if (typeName.startsWith("varchar") 
               || typeName.startsWith("string") ) {
      this.intResult.setInt(connection.stringType);
      myReturnValue= this.intResult;
    }
    else if (typeName.startsWith("binary") ) {
      this.intResult.setInt(connection.binaryType);
      myReturnValue= this.intResult;
    }
    else if (typeName.startsWith("boolean") ) {
    	this.intResult.setInt(Types.BOOLEAN);
    	myReturnValue= this.intResult;   	
    }
    return myReturnValue;
  }

  /**
   * Octet length: char and varchar take n from the raw type name, and other character and binary
   * types take the registry precision. Everything else is SQL NULL.
   */
  private final ColumnValue applyOctetLength(ColumnValue serverValue)
      throws SQLException {
    ColumnValue myReturnValue= null;

      // For character, it comes from the TYPENAME
      if (typeName.equals("varchar")
                         || typeName.equals("char") ) {

        // Work on the string char(n) or varchar(n)
        String name = super.getValue(6, Types.VARCHAR).getString(-1, conversionContext);

        name = name.toLowerCase();

        // Example: the raw name VARCHAR(255) lowercases to varchar(255), giving open 7 and close
        // 11, so substring(8, 11) yields 255. Without both parentheses, the registry precision is
        // used instead.
        int open = name.indexOf('(');
        int close = name.indexOf(')');
        int precision = (-1 != open && -1 != close) ?
                        Integer.parseInt(name.substring(open + 1, close)) :
                        this.typeInfo.precision;
        this.intResult.setInt(precision);
        myReturnValue= this.intResult;
      }
      else if (null != this.typeInfo && (this.typeInfo.dataType.shortValue() == Types.CHAR
                                         ||
                                         this.typeInfo.dataType.shortValue() == Types.CLOB
                                         ||
                                         this.typeInfo.dataType.shortValue() == Types.VARCHAR
                                         ||
                                         this.typeInfo.dataType.shortValue() == Types.LONGVARCHAR
                                         ||
                                         this.typeInfo.dataType.shortValue() == Types.BINARY
                                         ||
                                         this.typeInfo.dataType.shortValue() == Types.VARBINARY
                                         ||
                                         this.typeInfo.dataType.shortValue() == Types.LONGVARBINARY ) ) {
        // Check for CHAR AND BINARY types
        // return any associated precision from the column description. 
        this.intResult.setInt(this.typeInfo.precision.intValue());
        myReturnValue= this.intResult;
      }
      // Otherwise we wont bother with it
      else {
          this.intResult.setNull();
          myReturnValue= this.intResult;
        }
    return myReturnValue;
    }

    /**
     * Buffer length: char and varchar parse n as applyOctetLength does, and decimal uses the
     * server value, or 12 when it is null. Fixed-size numbers use their byte widths and timestamp
     * gives 16. Any other type gives the registry precision, or 0 when no entry was found.
     */
    private final ColumnValue applyBufferLength(ColumnValue serverValue) throws SQLException {
      ColumnValue myReturnValue= null;

      // For character, the length comes from the TYPENAME
      if (typeName.equals("varchar")
                         || typeName.equals("char") ) {

        // Work on the string char(n) or varchar(n)
        String name = super.getValue(6, Types.VARCHAR).getString(-1, conversionContext);

        name = name.toLowerCase();

        int open = name.indexOf('(');
        int close = name.indexOf(')');
        int precision = (-1 != open && -1 != close) ?
                        Integer.parseInt(name.substring(open + 1, close)) :
                        this.typeInfo.precision;
        this.intResult.setInt(precision);
        myReturnValue= this.intResult;
      }
      else if ("decimal".equals(typeName) ) {
        if (serverValue.isNull()) {
          this.intResult.setInt(12);
          myReturnValue= this.intResult;
        }
        else
        {
        this.intResult.setInt(serverValue.getInt(conversionContext));
        myReturnValue= this.intResult;
        }
      }
      // 4 bytes
      else if ("int".equals(typeName)|| ("float".equals(typeName)) ) {
        this.intResult.setInt(4);
        myReturnValue= this.intResult;
      }
      // 8 bytes
      else if ("bigint".equals(typeName)|| ("double".equals(typeName)) ) {
        this.intResult.setInt(8);
        myReturnValue= this.intResult;
      }
      // 1 byte
      else if ("boolean".equals(typeName)|| ("tinyint".equals(typeName)) ) {
        this.intResult.setInt(1);
        myReturnValue= this.intResult;
      }      
      // 2 bytes
      else if ("smallint".equals(typeName)) {
        this.intResult.setInt(2);
        myReturnValue= this.intResult;
      }
      else if ("timestamp".equals(typeName) ) {
        this.intResult.setInt(16);
        myReturnValue= this.intResult;
      }      
      else {
        // If we are missing a type mapping that is the best we can do;
        if (null == this.typeInfo) {
          this.intResult.setInt(0);
        }
        else {
          this.intResult.setInt(this.typeInfo.precision.intValue());
        }
        myReturnValue= this.intResult;
      }
      return myReturnValue;
    }

  /**
   * Column size: a value sent by the server is kept, except that timestamp becomes 29 and string
   * becomes the registry precision. If the server sent none, char and varchar parse n from the
   * type name, decimal gets 10, and other types take the registry precision, or 0 without an
   * entry.
   */
  private final ColumnValue applyColumnSize(ColumnValue serverValue) throws SQLException {
    ColumnValue myReturnValue= serverValue;

    // Column Size
    if (serverValue.isNull()) {
      if (typeName.equals("varchar") 
          || typeName.equals("char") ) {

        // Work on the string char(n) or varchar(n)
        String name = super.getValue(6, Types.VARCHAR).getString(-1, conversionContext);

        name = name.toLowerCase();

        int open = name.indexOf('(');
        int close = name.indexOf(')');
        int precision = (-1 != open && -1 != close) ?
                        Integer.parseInt(name.substring(open + 1, close)) :
                        this.typeInfo.precision;
        this.intResult.setInt(precision);
        myReturnValue= this.intResult;          
      }

      else if ("decimal".equals(typeName) ) {
        if (serverValue.isNull()) {
          this.intResult.setInt(10);
        }
        else
        {
          this.intResult.setInt(serverValue.getInt(conversionContext));
        }
        myReturnValue= this.intResult;
      }
      else if (null == this.typeInfo) {
        this.intResult.setInt(0);
        myReturnValue= this.intResult;
      }
      else {
      this.intResult.setInt(this.typeInfo.precision.intValue());
      myReturnValue= this.intResult;
      }
    }
    
    else if ("timestamp".equals(typeName) ) {
        // Writes into the value object returned by super.getValue rather than into the shared
        // intResult.
        serverValue.setInt(29);
        myReturnValue= serverValue;
    }
    else if ("string".equalsIgnoreCase(typeName)) {
    	serverValue.setInt(typeInfo.precision.intValue());
        myReturnValue= serverValue;
    }
    return myReturnValue;
  }

  /**
   * The lookup runs once per row: fetch clears typeName, so the first getValue after it reads
   * column 6 again. Example: CHAR(10) becomes char and varchar(32) becomes varchar, so lengths
   * never reach the registry key.
   */
  private final void loadTypeInfo() throws SQLException {
    // Get Type information to default to etc.
    if (this.typeName == null) {
      this.typeName = super.getValue(6, Types.VARCHAR).getString(-1, conversionContext);
      typeName = typeName.toLowerCase();
      // Strip varchar of any precision
      if (typeName.startsWith("varchar") ) {
        typeName = "varchar";
      }
      // Strip char of any precision
      else if (typeName.startsWith("char") ) {
        typeName = "char";
      }
      this.typeInfo = this.connection.typeRegistry.lookup(this.typeName);
    }
  }


  @Override
  public boolean fetch(int direction) throws SQLException {
    if (fallback != null) {
      return fallback.fetch(direction);
    }

    if (super.closed) {
      return false;
    }
    // An empty string in argument 1 is turned into SQL NULL before the server call.
    if ("".equals((String) params.get(1))) {
      params.setNull(1);
    }

    if (this.needsRefresh) {
      boolean hasResults = false;
      try {
        hasResults = ((BinaryProtocolStatement)executor).getColumns(params);
      } catch (SQLException e) {
        // the server rejected the arguments with an invalid primitive type error,
        // so use a fallback to query the columns.
        if (e.getMessage().indexOf("Invalid primitive type") != -1) {
          // Built from the owning statement and the same arguments, and fetched at once, so this
          // call already returns the fallback's first result.
          fallback = new ColumnsFallbackCursor((SparkSQLStatement)ownerStatement, params);
          return fallback.fetch(direction);
        }
        // Any other server error reaches the caller unchanged, and needsRefresh stays true.
        throw e;
      }
      
      // getColumns gives false without asking the server when a catalog is given, so the cursor
      // closes and reports no rows.
      if (!hasResults) {
        // Can't have results if can't execute
        super.closed = true;
        return false;
      }

      // Runs once per cursor; later fetches skip this block and only advance the opened results.
      executor.openResults();
      // refresh local result set copy as well
      resultSet = ((SparkSQLStatement) ownerStatement).resultSet;
      needsRefresh = false;
    }

    // Clearing the cached name makes the next getValue reload type information for the new row;
    // otherwise every row would reuse the first row's type.
    this.typeName = null;
    return super.fetch(direction);
  }

  @Override
  public void close() throws SQLException {
    // The fallback is closed even when this cursor is already marked closed.
    if (fallback != null) {
      fallback.close();
    }
    if (super.closed) {
      return;
    }
    // As yet we've not opened any intermediate resultsets
    // but should this day ever come, close them here
    super.closed = true;
  }

  
}
