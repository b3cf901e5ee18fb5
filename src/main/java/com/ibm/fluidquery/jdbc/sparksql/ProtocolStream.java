package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.sparksqlbase.Credentials;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Base for the request streams. Every request method here is a no-op or returns 0, so a subclass
 * overrides only what its request needs; only next() must be implemented.
 */
public abstract class ProtocolStream {

	public static String footprint = "$Revision: #4 $";
	public SparkSQLStatement session;
	InputStream socketStream = null;
	public ByteReader packetBuffer = null;
	protected PacketWriter protocolWriter = null;

	public InputStream openStream(int length) {
		return null;
	}

	public void getResultSetMetadata() throws SQLException {
	}

	public void openResults() throws SQLException {
		getResultSetMetadata();
	}

	protected void finishPending() throws SQLException {
		// The result named as held is kept. Any other current result is cleared before release, so
		// later code never sees a released result.
		SparkSQLImplConnection sii = this.protocolWriter.transport.connection;
		
		// release the former result (if any), so that it can be collected
		ConnectionBase formerResult = sii.lastStream;
		if ((null != formerResult) &&
			(formerResult != sii.heldResult))
		{
			sii.lastStream = null;
			formerResult.release();
		}
		
		// get a buffer for the next result set
		this.packetBuffer = this.session.protocol.getReader();
	}

	public void closeOperation() throws SQLException {
	}

	public void finishExecute() throws SQLException {
	}

	public void executeStatement(String sql) throws SQLException {
	}

	public void fetchRows(ConnectionBase cursor, int requestCount,
			int rowOffset, boolean metadataInvolved) throws SQLException {
	}

	public void closeSession() throws SQLException {
	}

	public void openSession() throws SQLException {
	}

	public abstract boolean next() throws SQLException;

	public int readValue(ConnectionBase cursor, int rows)
			throws SQLException {
		return 0;
	}

	public int readParam(ParamValue entry, int parameterIndex)
			throws SQLException {
		return 0;
	}

	public int fetchResults(int fetchMax)
			throws SQLException {
		return 0;
	}

	public int sendParam(ParamValue value, int parameterIndex)
			throws SQLException {
		return 0;
	}

	public int queryMetadata(String table, ArrayList<String> names,
			ArrayList<String> types, ArrayList<String> comments,
			boolean formatted) throws SQLException {
		return 0;
	}

	public int queryColumns(String what, ArrayList<String> names)
			throws SQLException {
		return 0;
	}
	
	public void readRow(boolean reply) throws SQLException {};
		
	public void setResult(ByteReader pb) {
		
	}
	
	public void login(Credentials credentials) throws SQLException {};

	/**
	 * Skip the unread rest of the current packet, with a network timeout of
	 * at least one second.
	 */
	protected void drainBuffer() throws SQLException {

		// determine the level of unused data inside the current packet
		int bytesRead = this.packetBuffer.transport.bytesRead;
		// Moving position to limit counts the buffered bytes as consumed. The transport state is
		// what tells how much of the packet has actually been read.
		this.packetBuffer.position = this.packetBuffer.limit;
		// For example, with size 100 and 60 bytes already counted in the state, 100 + 4 - 60 = 44
		// bytes are still skipped on the network.
		int remainingBytes = this.packetBuffer.size + 4 - bytesRead;

		if (remainingBytes > 0) {
			int originalTimeout;
			int forcedTimeout;
			{
				forcedTimeout = 1000;

				// in any case, never shorten the timeout
				originalTimeout = this.session.connection.socketStream
						.getNetworkTimeout();
				// The timeout is at least 1000 ms. For example, 500 becomes 1000, while 3000 is
				// kept and setNetworkTimeout is not called at all.
				if (forcedTimeout < originalTimeout) {
					forcedTimeout = originalTimeout;
				}
			}

			// if we're to lengthen the existing timeout...
			if (originalTimeout != forcedTimeout) {

				// ...then do it.
				this.session.connection.socketStream
						.setNetworkTimeout(forcedTimeout);
			}
			// A failed skip is swallowed so that draining never fails the caller. The finally
			// block still restores the original timeout.
			try {
				this.packetBuffer.skip(remainingBytes);
			} catch (SQLException ex) {
			} finally {
				// if we had changed the timeout...
				if (originalTimeout != forcedTimeout) {

					// ...then restore the original amount.
					this.session.connection.socketStream
							.setNetworkTimeout(originalTimeout);
				}
			}
		}
	}

	/**
	 * Map the message of a server error to an SQLSTATE
	 */
	protected String mapSqlState(SparkSQLImplConnection sii, String shortMessage) {
		// normalize the input
		shortMessage = shortMessage.toUpperCase();

		// look up the instance of a syntax error...
		if (shortMessage.indexOf("PARSEEXCEPTION") != -1) {
			// ...tell its standard SQLSTATE.
			return "42000";
		}

		// look for a parser error...
		if (shortMessage.indexOf("PARSE ERROR") != -1) {
			// ...tell its standard SQLSTATE
			return "42000";
		}

		// look for an unresolved object name...
		if (shortMessage.indexOf("TABLE NOT FOUND") != -1
				|| shortMessage.indexOf("INVALIDTABLEEXCEPTION") != -1
				|| shortMessage.indexOf("TABLE_OR_VIEW_NOT_FOUND") != -1) {
			// tell its SQLSTATE
			return "42S02";
		}

		// if we have a column number discrepancy...
		int offset;
		// A column-count mismatch maps to 21S01 only if the second phrase follows the first. If
		// only the first phrase is found, the rest of this else-if chain is skipped, and the
		// result comes from the extended mapping or is HY000.
		if ((offset = shortMessage.indexOf(
				"CANNOT INSERT INTO TARGET TABLE BECAUSE COLUMN NUMBER/TYPES ARE DIFFERENT")) != -1) {
			// ...then look for a second reference of that complaint
			int offset2 = shortMessage.indexOf("COLUMNS, BUT QUERY HAS",
					offset + 1);

			// if we find it...
			if (offset2 != -1) {
				// ...then tell its SQLSTATE
				return "21S01";
			}
		}

		else if (shortMessage.indexOf("NUMBER OF COLUMNS PRODUCED BY THE SELECT CLAUSE DOES NOT MATCH") != -1) {
			return "21S02";
		}

		// look for a misspelled column...
		else if (shortMessage.indexOf("INVALID TABLE ALIAS OR COLUMN REFERENCE") != -1
				|| shortMessage.indexOf("UNRESOLVED_COLUMN") != -1) {
			// tell its proper SQLSTATE
			return "42S22";
		}

		// look for an index that doesn't exist
		else if (shortMessage.indexOf("INVALID INDEX") != -1) {
			// tell its proper SQLSTATE
			return "42S12";
		}

		// with the extended error mapping of the connection
		if (sii.extendedErrorMapping) {
			// look for a parsing error...
			if (shortMessage.indexOf("SYNTAX ERROR") != -1
					|| shortMessage.indexOf("COULD NOT MATCH INPUT") != -1
					|| shortMessage.indexOf("NOT A VALID OBJECT NAME") != -1) {
				// ...then tell its proper SQLSTATE
				return "42000";
			}

			// look for an object that cannot be found...
			if (shortMessage.indexOf("UNKNOWN TABLE") != -1
					|| shortMessage.indexOf("TABLE DOES NOT EXIST") != -1) {
				// ...then tell its proper SQLSTATE
				return "42S02";
			}

			// look for a column that is not properly resolved...
			if (shortMessage
					.indexOf("COULDN'T RESOLVE COLUMN REFERENCE") != -1) {
				// ...then tell its proper SQLSTATE
				return "42S22";
			}
		}

		// otherwise, a general error
		return "HY000";
	}
}
