package com.ibm.fluidquery.jdbc.sparksql.imp;

import com.ibm.fluidquery.jdbc.sparksql.ConnectionBase;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLStatement;
import com.ibm.fluidquery.jdbc.sparksql.network.AbstractTransport;
import com.ibm.fluidquery.jdbc.sparksql.network.ProtocolConstants;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.BinaryProtocolStatement;

import java.sql.SQLException;

/**
 * Sends the open-session call and stores the returned session handle so that later requests can
 * send it.
 */
public class OpenSessionHandler extends BinaryProtocolStatement {
	public OpenSessionHandler(AbstractTransport transport, SparkSQLStatement stmt) {
		super(transport, stmt);
	}

	@Override
	protected void resetReader() {
		// nothing to do for this request
	}

	@Override
	protected void beginRequest(int length) throws SQLException {
		// nothing to do for this request
	}

	@Override
	public void fetchRows(ConnectionBase cursor, int requestedRowCount,
			int rowOffset, boolean detailsInvolved) throws SQLException {
		if (packetBuffer.offset == 0) {
			while (requestedRowCount > 0) {
				// Only the last requested row gets true. For example, a count of 3 passes false,
				// false, true.
				this.skipColumns((1 == requestedRowCount--));
			}

			closeOperation();

			// let go of the current result
			this.packetBuffer.transport.connection.lastStream = null;
		} else {
			setResult(this.packetBuffer.transport
					.getReader());
		}
	}

	/**
	 * Left empty so that the base class does not skip any bytes for this request.
	 */
	@Override
	protected void drainBuffer() throws SQLException {

	}

	// Opens a session with a non-SQL RPC call that carries the user
	// credentials and an optional session property.
	@Override
	public void openSession() throws SQLException {
		
		SparkSQLImplConnection sii = this.protocolWriter.transport.connection;

		// clear the error of a previous request
		this.error = null;

		// write the header of the RPC call
		this.protocolWriter.writeBytes(ProtocolConstants.OPEN_SESSION_CALL.length,
				ProtocolConstants.OPEN_SESSION_CALL);

		this.protocolWriter.flushPartial();
		// Each field that follows is written as a type byte, then a short field id, then the
		// value. Type 12 opens the request structure.
		this.protocolWriter.writeByte((byte) 12);
		
		// ...plus the fields of the request structure. First
		// is the protocol
		this.protocolWriter.writeShort((short) 1);
		this.protocolWriter.writeByte((byte) 8);
		this.protocolWriter.writeShort((short) 1);
		// The enum ordinal goes on the wire, so reordering the protocol version enum changes the
		// value sent.
		this.protocolWriter.writeInt(sii.protocolVersion.ordinal());

		// ...followed by the user name
		this.protocolWriter.writeByte((byte) 11);
		this.protocolWriter.writeShort((short) 2);
		char[] textBuffer = sii.credentials.getUserName();
		if (null != textBuffer &&
			textBuffer.length > 0)
		{
			this.protocolWriter.writeInt(textBuffer.length);
			for (int j = 0; j < textBuffer.length; j++) {
				// Each char is sent as its low 8 bits. This way the length written above equals
				// the char count.
				this.protocolWriter.writeByte((byte) textBuffer[j]);
			}
		}
		else
		{
			// A null or empty user is still sent, as a string of length 0.
			this.protocolWriter.writeInt(0);
		}
		
		// ...plus the password
		this.protocolWriter.writeByte((byte) 11);
		this.protocolWriter.writeShort((short) 3);
		textBuffer = sii.credentials.getPassword();
		if (null != textBuffer &&
			textBuffer.length > 0)
		{
			this.protocolWriter.writeInt(textBuffer.length);
			for (int j = 0; j < textBuffer.length; j++) {
				this.protocolWriter.writeByte((byte) textBuffer[j]);
			}
		}
		else
		{
			this.protocolWriter.writeInt(0);
		}

		// ...and if set: a map with a single session property
		if (-1 != sii.sessionPropertyValue) {
			this.protocolWriter.writeByte((byte) 13);
			this.protocolWriter.writeShort((short) 4);
			// The map header gives the key type, the value type and an entry count of 1.
			this.protocolWriter.writeByte((byte) 11);
			this.protocolWriter.writeByte((byte) 11);
			this.protocolWriter.writeInt(1);
			this.protocolWriter.writeInt(ProtocolConstants.SESSION_PROPERTY_KEY.length);
			this.protocolWriter.writeBytes(
					ProtocolConstants.SESSION_PROPERTY_KEY.length,
					ProtocolConstants.SESSION_PROPERTY_KEY);

			// the value itself is sent as a string
			byte[] propertyValue = null;
			try {
				// For example, the value 5 is sent as the 1-byte string "5".
				propertyValue = String.valueOf(sii.sessionPropertyValue).getBytes("ASCII");
			} catch (Exception ex) {
			}

			this.protocolWriter.writeInt(propertyValue.length);
			this.protocolWriter.writeBytes(
					propertyValue.length, propertyValue);
		}

		// close the RPC parameter list (and the envelope parameter list)
		this.protocolWriter.writeByte((byte) 0);
		// The first 0 ends the request structure and the second ends the argument list.
		this.protocolWriter.writeByte((byte) 0);

		// send the wrapped package onto the network
		this.protocolWriter.flush();

		// read back the reponse
		this.readHeader(ProtocolConstants.OPEN_SESSION_REPLY);

		// read in values from the RPC pipeline
		while (true) {
			// read in the RPC value type
			byte itemType = this.packetBuffer.readByte();

			// if we're at the end of the list...
			if (0 == itemType) {

				// ...then either throw an error
				if (null != this.error) {
					// An error set while reading the reply is thrown only after the whole reply
					// has been consumed. This keeps the stream aligned for the next request.
					throw this.error;
				}

				// reply with success
				break;
			}

			// read in the id of the return value
			final short fieldId = this.packetBuffer.readShort();

			// deliver the data based on the RPC field's id
			switch(fieldId) {
			case 0:
				// the return value is the response structure
				if (12 == itemType) {
					// get the structure elements in their expected order
					for (int j = 1; j <= 4; j++) {

						// get an element type and avoid looking for
						// more after the end
						byte elementType = this.packetBuffer.readByte();
						// At most four elements are read. An end byte of 0 stops the loop early.
						if (0 == elementType) {
							break;
						}

						// get an element id as well
						short elementId = this.packetBuffer.readShort();
						if (j == elementId) {
							switch (elementId) {
							case 1:
								// the status structure
								if (12 == elementType) {
									this.readServerMessage();
								}
								break;

							case 2:
								if (8 == elementType) {
									// This int value is read only to move past it and is then
									// discarded.
									this.packetBuffer.readInt();
								}
								break;

							case 3:
								// keep the session handle structure, prefixed
								// with its element type and id, for the
								// requests that follow
								if (12 == elementType) {
									// 54 bytes: a 3-byte field header (type 12, id 1) and the 50
									// handle bytes. Index 53 stays 0, the same value this code
									// uses as a structure's end marker.
									this.protocolWriter.sessionHandle = new byte[54];
									this.protocolWriter.sessionHandle[0] = 12;
									this.protocolWriter.sessionHandle[1] = 0;
									this.protocolWriter.sessionHandle[2] = 1;
									this.packetBuffer.readBytes(
											this.protocolWriter.sessionHandle, 3,
											50);

									// skip past the end byte of the structure
									this.packetBuffer.skip(1);
								}
								break;

							case 4:
								// Properties Map
								if (13 == elementType) {
									packetBuffer.skipValue(true, elementType);
								}
								break;

							default:
								break;
							}
						}
					}
					break;
				}

				// for resilience, skip the unrecognized value!
				this.packetBuffer.skipValue(false, itemType);
				break;

			default:

				// skip any other response
				this.packetBuffer.skipValue(false, itemType);
				break;
			}
		}
	}
}
