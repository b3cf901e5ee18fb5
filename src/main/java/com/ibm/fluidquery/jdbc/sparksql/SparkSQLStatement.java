/*
 * Runs SQL text on a Spark SQL server through a ProtocolStream executor, writing bound parameter
 * values into the text as literals before it is sent. parseStatement sorts each statement into
 * queryType and isQuery, using the descriptor kind or the leading keyword, and saves that type.
 * execute puts the saved type back when parameters are pending and substitutes them through
 * formatValue. It also drops a trailing semicolon, records USE statements as the connection's
 * current database, and fetches result metadata for queries. describeResult gets column metadata
 * by running the text inside a query that returns no rows. Result sets are ConnectionBase objects
 * that share this statement's executor and become the connection's current result set.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.sparksql.network.AbstractTransport;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnType;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.ErrorFactory;
import com.ibm.fluidquery.jdbc.sparksqlbase.MetaDataOptions;
import com.ibm.fluidquery.jdbc.sparksqlbase.MetaDataResultSet;
import com.ibm.fluidquery.jdbc.sparksqlbase.QueryDescriptor;
import com.ibm.fluidquery.jdbc.sparksqlbase.Row;
import com.ibm.fluidquery.jdbc.sparksqlbase.StatementBase;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import com.ibm.fluidquery.sparksqlutil.ResultOption;
import com.ibm.fluidquery.sparksqlutil.StringUtil;

import java.nio.charset.Charset;
import java.sql.SQLException;
import java.sql.Types;

public class SparkSQLStatement extends StatementBase {
	private static String footprint = "$Revision: #17 $";
	
	public AbstractTransport protocol;

	private String sql;

	public MetaDataOptions resultSet;

	byte buffer[];

	public int queryType;

	public boolean isQuery;

	public boolean timeoutEnabled;

	public boolean timeoutSupported;

	int savedQueryType;

	boolean pending;

	SQLException lastError;

	public ProtocolStream executor;

	protected ErrorFactory errors;

	public boolean fetchable;

	/**
	 * Nothing in this class assigns this after it is set here. When false, needsParamSubstitution
	 * returns false and binary values are sent as ISO-8859-1 text in single quotes.
	 */
	private boolean base64Literals = true;

	protected SparkSQLStatement(AbstractTransport p, int type, int concurrency,
			ErrorFactory f) {
		super();
		this.protocol = p;
		this.buffer = new byte[32];
		this.errors = f;
		this.fetchable = false;
		// Copied from the connection's asyncExecution flag. It also sets the starting isQuery in
		// parseStatement and gates enableTimeout.
		this.timeoutSupported = this.protocol.connection.asyncExecution;
	}

	public void setExecutor(ProtocolStream executor) {
		this.executor = executor;
	}

	

	@Override
	public void execute() throws SQLException {
		try
		{
			// Without asynchronous execution a network timeout would end a long statement the way
			// a query timeout does, and that needs polling. A SQLException raised here reaches the
			// caller. Any other exception from the timeout lookup is swallowed and execution goes on.
			if (!this.timeoutSupported && this.protocol.getTimeout() > 0)
				throw this.protocol.errorFactory.createException(6003, new String[] {"Statement.setQueryTimeout"});
		}
		catch(Exception e)
		{
			if(e instanceof SQLException)
				throw (SQLException)e;
		}
		/* set and check use database statement */
		boolean isUseDbStmt = false;
		String dbName = null;
		this.lastError = null;
		// pending is set by markPending or executeWithRows. Putting savedQueryType back undoes the
		// reset to 1 that fetchMode made after an earlier run, and substituteParams then writes
		// the first row's values into sql.
		if (this.pending) {
			this.queryType = this.savedQueryType;
			substituteParams();
		}
		this.sql = this.sql.trim();
		String temp = this.sql;
		// Only one trailing semicolon is removed, so "select 1 ;" becomes "select 1" while "x;;"
		// becomes "x;".
		if (temp.length() > 0 && ((';' == temp.charAt(temp.length() - 1))))
			this.sql = this.sql.substring(0, this.sql.length() - 1).trim();
		
		char first, second, third;
		// Matches "use" in any case followed by whitespace, with total length above 5. For
		// example, "USE  db1" gives dbName "db1", while "use x" (length 5) is not treated as a USE
		// statement.
		if (this.sql.length()>5 && ('U' == (first=this.sql.charAt(0)) || 'u' == first) && ('S' == (second=this.sql.charAt(1)) || 's' == second) && ('E' == (third=this.sql.charAt(2)) || 'e' == third) && Character.isWhitespace(this.sql.charAt(3))) {
			isUseDbStmt = true;
			dbName = this.sql.substring(4).trim();
		}
		
		// Applies when the superclass kind is 3 and a value needs substitution. The text comes
		// from sqlOverride when it is set and is rewritten together with the connection's current
		// database.
		if (super.kind == 3 && this.needsParamSubstitution()) {
			SparkSQLImplConnection conn = (SparkSQLImplConnection)super.connection;
			boolean skipInsertRewrite = conn.stream.options.skipInsertRewrite;
			try {
				// Substitution runs with skipInsertRewrite off, and the finally block puts the
				// caller's setting back even when substitute throws.
				conn.stream.options.skipInsertRewrite = false;
				this.sql = conn.stream.substitute((super.sqlOverride != null) ? super.sqlOverride : this.sql, conn.currentDatabase);
			}
			finally {
				conn.stream.options.skipInsertRewrite = skipInsertRewrite;
			}
		}
		this.executor.executeStatement(this.sql);
		// After a USE statement the operation is closed, the statement reports type 0, and the
		// database name is stored on the connection, so later substitute calls use it.
		if (isUseDbStmt) {
			this.executor.closeOperation();
			this.queryType = 0;
			((SparkSQLImplConnection) super.connection).currentDatabase = dbName;
			((SparkSQLImplConnection) super.connection).connectionValue = dbName;
		} else if (2 == this.queryType && this.resultSet == null) {
			this.executor.getResultSetMetadata();
		}
	}

	
	@Override
	public int fetchMode() throws SQLException {
		// Returns the current type and leaves 1 behind, so a second call without a new execute
		// reports 1.
		int type = this.queryType;
		this.queryType = 1;
		return type;
	}

	
	@Override
	public MetaDataOptions describeResult(MetaDataOptions options)
			throws SQLException {
		// Runs only when there is neither cached metadata nor caller options. Each parameter is
		// bound to a literal null so the text can run. The text is then wrapped so that no rows
		// come back, e.g. "select a from t" becomes "select * from (select a from t) T_aLiAs347
		// where 0 = 1".
		if ((this.resultSet == null) && (options == null)) {
			int argc = super.descriptor.getParamCount();
			for (int i = 0; i < argc; i++)
				super.descriptor.setParam(i, "null");
			String sql = "select * from ("+super.descriptor.getSqlText()+") T_aLiAs347 where 0 = 1";
			// With the legacy format on server 1.x where the minor version is 3 or lower, a
			// limitable statement also gets LIMIT 1 inside the subquery.
			if(((SparkSQLImplConnection)super.connection).useLegacyFormat && 
					((SparkSQLImplConnection)super.connection).serverMajorVersion == 1 &&
					((SparkSQLImplConnection)super.connection).serverMinorVersion <= 3 && 
					super.descriptor.isLimitable() ) {
				sql = "select * from ("+super.descriptor.getSqlText()+" LIMIT 1) T_aLiAs347 where 0 = 1";
			}
			this.lastError = null;
			this.executor.executeStatement(sql);
			this.executor.getResultSetMetadata();
			this.executor.closeOperation();
		}
		return this.resultSet;
	}

	@Override
	public MetaDataResultSet createResultSet() throws SQLException {
		return new ConnectionBase(this);
	}

	
	@Override
	public int getUpdateCount() throws SQLException {
		// Always -1, whatever statement ran.
		return -1;
	}

	
	@Override
	public int getHoldability(String callableStatement) {
		return 4;
	}

	
	@Override
	public void closeResult() throws SQLException {
		if (this.executor != null)
			this.executor.closeOperation();
	}

	

	@Override
	public boolean supportsTimeout() {
		return this.timeoutSupported;
	}

	
	@Override
	public void enableTimeout() throws SQLException {
		this.timeoutEnabled = this.timeoutSupported;
	}

	
	@Override
	public void cancel() throws SQLException {

		System.out.println("Executing stmt.processCancelResponse()");
		// Cancelling is handed to the executor's finishExecute.
		this.executor.finishExecute();
	}

	
	@Override
	public MetaDataOptions getNextResult() throws SQLException {
		return null;
	}

	
	@Override
	public boolean isBatch() {
		return false;
	}

	
	@Override
	public boolean isCancelled() {
		return false;
	}

	

	
	@Override
	public boolean supportsResultSetType(ResultOption resultSetType) {
		return false;
	}

	

	@Override
	public MetaDataResultSet getResultSet(int tupleId) throws SQLException {
		// tupleId is ignored. Every call makes a new ConnectionBase and registers it as the
		// connection's current result set.
		ConnectionBase r = (ConnectionBase) createResultSet();
		((SparkSQLImplConnection) super.connection).currentResultSet = r;
		return r;
	}

	
	@Override
	public void markPending() throws SQLException {
		this.pending = true;
	}

	
	@Override
	public void executeWithRows(Row rows) throws SQLException {
		// Only marks the statement pending, and the first row is substituted on the next execute.
		markPending();
	}

	
	@Override
	public void parseStatement(QueryDescriptor d) throws SQLException {
		// isQuery starts as timeoutSupported. Some branches below force it to true and the others
		// leave it as it is.
		this.isQuery = this.timeoutSupported;
		this.queryType = 0;

		int descriptorKind = d.kind();
		if (descriptorKind == QueryDescriptor.QUERY) {
			this.queryType = 2;
		}
		else if (descriptorKind == 4) {
			this.isQuery = true;
			this.queryType = 3;
		}
		else if (descriptorKind == 6) {
			this.queryType = 3;
		}
		else if (descriptorKind == QueryDescriptor.UPDATE) {
			this.isQuery = true;
			this.queryType = 1;
		}
		else {
			// The keyword checks compare against the whole string's length, so DROP, SHOW, LOAD,
			// ALTER and DESCRIBE match only as the entire string, while CREATE matches as a
			// prefix. Any other text keeps type 0.
			String s = d.getStatement();
			char[] c = StringUtil.toCharArray(s);

			if (4 == s.length()) {
				if (('D' == c[0] || 'd' == c[0]) && ('R' == c[1] || 'r' == c[1])
						&& ('O' == c[2] || 'o' == c[2]) && ('P' == c[3] || 'p' == c[3])) {
					this.isQuery = true;
					this.queryType = 1;
				} else if (('S' == c[0] || 's' == c[0]) && ('H' == c[1] || 'h' == c[1])
						&& ('O' == c[2] || 'o' == c[2]) && ('W' == c[3] || 'w' == c[3])) {
					this.queryType = 2;
				} else if (('L' == c[0] || 'l' == c[0]) && ('O' == c[1] || 'o' == c[1])
						&& ('A' == c[2] || 'a' == c[2]) && ('D' == c[3] || 'd' == c[3]))
					this.queryType = 1;
			} else if (5 == s.length() && (('A' == c[0] || 'a' == c[0])
					&& ('L' == c[1] || 'l' == c[1]) && ('T' == c[2] || 't' == c[2])
					&& ('E' == c[3] || 'e' == c[3]) && ('R' == c[4] || 'r' == c[4]))) {
				this.isQuery = true;
				this.queryType = 1;
			} else if (8 == s.length() && (('D' == c[0] || 'd' == c[0])
					&& ('E' == c[1] || 'e' == c[1]) && ('S' == c[2] || 's' == c[2])
					&& ('C' == c[3] || 'c' == c[3]) && ('R' == c[4] || 'r' == c[4])
					&& ('I' == c[5] || 'i' == c[5]) && ('B' == c[6] || 'b' == c[6]) && ('E' == c[7] || 'e' == c[7]))) {
				this.queryType = 2;
			} else if (s.length() >= 6 && (('C' == c[0] || 'c' == c[0])
					&& ('R' == c[1] || 'r' == c[1]) && ('E' == c[2] || 'e' == c[2])
					&& ('A' == c[3] || 'a' == c[3]) && ('T' == c[4] || 't' == c[4]) && ('E' == c[5] || 'e' == c[5]))) {
				this.isQuery = true;
				this.queryType = 1;
			}
		}
		// Saved so that execute can put the type back after fetchMode has reset it.
		this.savedQueryType = this.queryType;

		// Cleared so that metadata is fetched again for the new text.
		this.resultSet = null;
		this.sql = d.getSqlText();
		super.parseStatement(d);
	}

	
	/**
	 * The result set gets this statement's executor and metadata, so it reads from the operation
	 * this statement opened.
	 */
	@Override
	public void bindResultSet(MetaDataResultSet resultSet) throws SQLException {
		((SparkSQLImplConnection) super.connection).currentResultSet = (ConnectionBase) resultSet;
		((ConnectionBase) resultSet).setCursorMode(super.cursorMode);
		((ConnectionBase) resultSet).executor = this.executor;
		((ConnectionBase) resultSet).resultSet = this.resultSet;
	}

	/**
	 * Wraps s in single quotes and puts a backslash before each single quote, double quote and
	 * backslash. pos indexes the backing array from offset start, so the builder position is pos -
	 * start + inserted, where inserted already counts the opening quote. For example, it's becomes
	 * 'it\'s'.
	 */
	private final String quoteString(String s) {
		int inserted = 0;
		StringBuilder builder = null;
		int n = s.length();
		char chars[] = StringUtil.toCharArray(s);
		int pos = StringUtil.offset(s);
		int start = pos;
		int end = pos + n;
		boolean contains = true;
		while (contains) {
			contains = false;
			for (; pos < end; pos++) {
				char c;
				if ((c = chars[pos]) == '\'' || c == '\"' || c == '\\') {
					contains = true;
					break;
				}
			}
			if (contains && pos <= end) {
				if (builder == null) {
					// The extra quarter of capacity plus two leaves room for the quotes and some
					// escapes before the builder has to grow.
					builder = new StringBuilder(n + (n >> 2) + 2);
					builder.append('\'');
					builder.append(s);
					inserted++;
				}
				builder.insert(pos + inserted - start, '\\');
				inserted++;
				// Steps past the escaped character so that the next scan resumes after it.
				pos++;
			}
		}
		if (builder == null)
			return '\'' + s + '\'';
		builder.append('\'');
		return builder.toString();
	}

	private final void substituteParams() throws SQLException {
		SparkSQLImplConnection conn = null;
		Row row = null;

		// Without rows, or with a null first row, sql is left unchanged. Only the first row is
		// ever substituted.
		if (super.rows == null)
			return;

		row = super.rows.get(0);
		if (row == null)
			return;
		
		if(this.needsParamSubstitution())
		{
			conn = (SparkSQLImplConnection)super.connection;
			boolean skipInsertRewrite = conn.stream.options.skipInsertRewrite;
			try {
				conn.stream.options.skipInsertRewrite = false;
				conn.stream.reset();
				// Before values are bound, the stream is reset and the text (or sqlOverride) is
				// prepared again into a new descriptor built on the old one.
				super.descriptor = new QueryDescriptor(conn.prepareSql((super.sqlOverride != null) ? super.sqlOverride : this.sql), super.descriptor);
				
			}
			finally {
				conn.stream.options.skipInsertRewrite = skipInsertRewrite;
			}
		}
		int argc = super.descriptor.getParamCount();
		// Row values are 1-based while descriptor parameters are 0-based.
		for (int i = 1; i <= argc; i++) {
			String s = this.formatValue(row.getValue(i, 1));
			super.descriptor.setParam(i - 1, s);
		}

		this.sql = super.descriptor.getSqlText();
	}

	private final boolean needsParamSubstitution() {
		if(!base64Literals)
			return false;
		
		/*
		 * a parameter of one of these type codes needs substitution;
		 * lookup failures are ignored
		 */
		try {
			// Returns true when any first-row parameter has type code 2, 14 or 19. A SQLException
			// from the lookup is ignored and the text check below still runs.
			if (super.descriptor != null && super.rows != null && super.rows.size() != 0) {
				int argc = super.descriptor.getParamCount();
				
				Row row = super.rows.get(0);
				if (argc != 0 && row != null) {
					for (int i = 1; i <= argc; i++) {
						ColumnValue v = row.getValue(i, 1);
						if(v != null) {
							ColumnType type = v.getColumnType();
							if(type != null) {
								int code = type.getCode();
								if(code == 2 || code == 14 || code == 19)
									return true;
							}
						}
					}
				}
			}
		} catch(SQLException t) {}
		
		/*
		 * statement text already contains an unbase64 literal
		 */
		if(sql != null) {
			// Also true when the text already holds "unbase64('" followed later by "')".
			int i = sql.indexOf("unbase64('");
			if(i != -1) {
				int j = sql.indexOf("')", i);

				if(j != -1)
					return true;
			}
		}
		
		return false;
	}
	
	
	@Override
	public String formatValue(ColumnValue col) throws SQLException {
		String buffer = null;
		SparkSQLImplConnection conn = (SparkSQLImplConnection)super.connection;

		// Nulls become the keyword null. Type code 10 is quoted as a string whatever its sqlType,
		// and all other values are chosen by sqlType.
		if (col.isNull()) {
			buffer = "null";
		} else if (col.getColumnType().getCode() == 10) {
			buffer = this.quoteString(col.getString(Integer.MAX_VALUE, this.errors));
		} else {
			switch (col.sqlType) {
			case Types.SMALLINT:
			case Types.TINYINT:
				buffer = col.getShort(errors) + "";
				break;

			case Types.VARCHAR:
			case Types.CHAR:
			case Types.LONGVARCHAR:
			case Types.LONGNVARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.CLOB: {
				String s = col.getString(Integer.MAX_VALUE, this.errors);
				buffer = this.quoteString(s);
				break;
			}

			case Types.INTEGER:
				buffer = col.getInt(errors) + "";
				break;

			case Types.BIGINT:
				buffer = col.getLong(errors) + "";
				break;

			case Types.DECIMAL:
			case Types.NUMERIC:
				buffer = col.getBigDecimal(errors).toPlainString();
				break;

			case Types.REAL:
			case Types.FLOAT:
				if(conn.useLegacyFormat) {
					buffer = col.getString(-1, errors);
					// In legacy format a leading dot gets a zero in front, so ".5" becomes "0.5".
					if (buffer.charAt(0) == '.')
						buffer = "0" + buffer;
				} else {
					buffer = col.getFloat(errors) + "";
				}
				break;

			case Types.DOUBLE:
				if(conn.useLegacyFormat) {
					buffer = col.getString(-1, errors);
					if (buffer.indexOf('.') == 0)
						buffer = "0" + buffer;
				} else {
					buffer = col.getDouble(errors) + "";
				}
				break;

			case Types.DATE:
				buffer = "cast('" + col.getDate(errors).toString() + "' AS DATE)";
				break;

			case Types.TIME:
			case Types.TIMESTAMP:
				// TIME values are also read through getTimestamp and cast as TIMESTAMP.
				buffer = "cast('" + col.getTimestamp(errors).toString() + "' AS TIMESTAMP)";
				break;

			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
				byte[] bytes = col.getBytes(Integer.MAX_VALUE, errors);
				
				if(this.base64Literals) {
					// Base64 without line breaks, e.g. bytes {1,2,3} become unbase64('AQID').
					buffer = "unbase64('" + StringUtils.newStringUtf8(Base64.encodeBase64(bytes, false)) + "')";
				} else {
					String s = new String(bytes, Charset.forName("ISO-8859-1"));
					buffer = "'" + s + "'";
				}
				
				break;

			case Types.BIT:
			case Types.BOOLEAN:
				buffer = col.getBoolean(errors) ? "true" : "false";
				break;

			default:
				// Any other SQL type raises error 6024.
				throw this.errors.createException(6024);
			}
		}

		return buffer;
	}

	final boolean isLazyFetch(boolean fetch) {
		// Only descriptor kind 4 with more than one column can qualify, and fetching also needs
		// both prefetchEnabled and prefetchAllowed on the connection.
		if (super.descriptor.kind() != 4)
			return false;
		if (super.columns.getColumnCount() <= 1)
			return false;
		return (fetch && ((SparkSQLImplConnection)super.connection).prefetchEnabled && ((SparkSQLImplConnection)super.connection).prefetchAllowed);
	}


	@Override
	public boolean isCursorable() {
		// Passing false means this always returns false.
		return isLazyFetch(false);
	}


	@Override
	public boolean isFetchable() {
		// The result is cached in fetchable as well as returned.
		return this.fetchable = isLazyFetch(true);
	}

	
	@Override
	public int getFetchSize() {
		// Every statement uses the connection's default fetch size.
		return ((SparkSQLImplConnection) super.connection).defaultFetchSize;
	}

}
