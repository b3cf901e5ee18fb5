/*
 * Decodes a column of text values. On the first row of a result set, readHeader caches every row's
 * length-prefixed bytes and a null bitmap. On each row it decodes that row's bytes through the
 * connection's TransportBuffer into the inherited buffer. A decode failure is stored rather than
 * thrown, so it surfaces only when the value is read through getString, getDate or getObject.
 * Framing mismatches drain the reader and raise error 7001.
 */
package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.ByteReader;
import com.ibm.fluidquery.jdbc.sparksql.ColumnAccessor;
import com.ibm.fluidquery.jdbc.sparksql.ProtocolStream;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLStatement;
import com.ibm.fluidquery.jdbc.sparksql.network.AbstractTransport;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnBase;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnContext;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.ErrorFactory;
import com.ibm.fluidquery.jdbc.sparksqlbase.StringColumnBase;
import com.ibm.fluidquery.sparksqlutil.DriverException;
import com.ibm.fluidquery.sparksqlutil.TextConverter;
import com.ibm.fluidquery.sparksqlutil.TransportBuffer;

import java.sql.Date;
import java.sql.SQLException;

public class StringColumn extends StringColumnBase implements ColumnAccessor {

	private static String revision = "$Revision: #4 $";

	TextConverter converter;

	TransportBuffer decoder;

	ProtocolStream reader;

	Exception error;

	/**
	 * Holds one byte array per row of the current block; an entry is null when its length prefix
	 * was zero or negative.
	 */
	byte[][] values;

	/**
	 * Bit (index & 7) of byte index >> 3 flags row index as SQL NULL, and it counts only when that
	 * row has no bytes.
	 */
	byte[] nullBitmap;

	public StringColumn(SparkSQLImplConnection connection, int len) {

		super(connection.errorFactory, 171, len);

		this.reader = connection.protocolStream;

		this.converter = connection.transport.protocolFactory;

		this.decoder = connection.transport.transportBuffer;

		values = null;

	}

	public StringColumn(SparkSQLStatement statement, ColumnContext source) {

		// Sizes the text buffer from the size the column context reports.
		this(
				(SparkSQLImplConnection) statement.connection,
				source.getSize());

	}

	public StringColumn(SparkSQLStatement statement, ColumnContext context, int len) {

		this((SparkSQLImplConnection) statement.connection, len);

		// Replaces the connection's protocol stream, set by the delegated constructor, with the
		// statement's executor so rows are read from this statement.
		this.reader = statement.executor;

	}

	public StringColumn(StringColumn other) {

		// Reaches the connection through the other column's reader and sizes the buffer by the
		// other column's current length.
		this(
				other.reader.session.protocol.connection,
				other.length);

		try {

			copyFrom(other);

		} catch (Exception ignore) {
		}

	}

	@Override
	public ColumnBase copy() throws SQLException {
		return new StringColumn(this);
	}

	@Override
	public int getLength() {
		return dataType;
	}

	public int readHeader(int index, boolean last) throws SQLException {

		ByteReader packetBuffer = reader.packetBuffer;

		int rowCount = 1;

		// Cleared for each row so that a decode failure from an earlier row does not carry over to
		// this one.
		error = null;

		if (0 == index) { // if new result set

			if ((12 != packetBuffer.readByte()) ||
					(7 != packetBuffer.readShort()) ||
					(15 != packetBuffer.readByte()) ||
					(1 != packetBuffer.readShort()) ||
					(11 != packetBuffer.readByte()) ) {

				((Server2ProtocolStream) reader).drainBuffer();

				throw ((AbstractTransport) reader.session.protocol).errorFactory.create(
						7001);

			}

			// get row count
			rowCount = packetBuffer.readInt();

			// get values
			if (rowCount > 0) {

				values = new byte[rowCount][];

				for (int count = 0; count < rowCount; count++) {

					int len = packetBuffer.readInt();

					// A zero or negative length leaves the row with no bytes; the bitmap later
					// decides whether it is NULL or empty.
					if (len > 0) {
						values[count] = new byte[len];
						packetBuffer.readBytes(values[count], 0, values[count].length);
					} else
						values[count] = null;

				}

			} else
				values = null;

			// get null bitmap
			if ((11 != packetBuffer.readByte()) ||
					(2 != packetBuffer.readShort()) ) {

				((Server2ProtocolStream) reader).drainBuffer();

				throw ((AbstractTransport) reader.session.protocol).errorFactory.create(
						7001);

			}

			// read NULL bitmap
			int len = packetBuffer.readInt();

			if (len >= 0) {
				nullBitmap = new byte[len];
				packetBuffer.readBytes(nullBitmap, 0, nullBitmap.length);
			}

			// read end-of-blocklist and end-of-result
			if ((0 != packetBuffer.readByte()) ||
					(0 != packetBuffer.readByte())) {

				((Server2ProtocolStream) reader).drainBuffer();

				throw ((AbstractTransport) reader.session.protocol).errorFactory.create(
						7001);

			}

		}

		if (null == values) {
			wasNull = true;
		} else {

			// Reset before every row because the decoder object comes from the connection's
			// transport and is reused across rows.
			decoder.reset();

			try {
				// Decodes into buffer up to its capacity; a row with no bytes decodes zero bytes,
				// giving length 0.
				length = decoder.decode(
						values[index],
						0,
						values[index] == null ? 0 : values[index].length,
						buffer,
						0,
						buffer.length,
						true);
			} catch (DriverException ex) {
				error = ex;
			}

			// A row with no bytes whose bitmap bit is clear, or whose index lies past the bitmap,
			// reads as an empty string rather than NULL.
			wasNull = (values[index] == null && index >> 3 < nullBitmap.length && (nullBitmap[index >> 3] & (1 << (index & 7))) != 0);
		}

		return rowCount;

	}

	@Override
	public String getString(int maxLen, ErrorFactory errors) throws SQLException {

		if (error != null)
			throw context.getErrors().translate(error);

		return super.getString(maxLen, errors);

	}

	@Override
	public Date getDate(int columnType, ErrorFactory errors) throws SQLException {

		if (wasNull)
			return null;
		else {

			try {

				// Keeps the first ten characters after trimming, so any time text is dropped. Text
				// shorter than ten characters or not a valid date becomes error 6024, while
				// SQLExceptions pass through unchanged.
				return Date.valueOf(this.getString(-1, errors).trim().substring(0, 10));

			} catch (Exception ex) {

				if (ex instanceof SQLException)
					throw (SQLException) ex;
				else
					throw errors.create(6024);

			}

		}

	}

	@Override
	public ColumnValue getObject(int type, ErrorFactory errors) throws SQLException {

		if (wasNull)
			return null;
		else {

			try {

				// Wraps the trimmed text together with this column's context.
				return ColumnValue.of(this.getString(-1, errors).trim(), this.context);

			} catch (Exception ex) {

				if (ex instanceof SQLException)
					throw (SQLException) ex;
				else
					throw errors.create(6024);

			}

		}

	}

}
