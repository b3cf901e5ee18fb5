/*
 * Decodes a column of single-byte values. The first call for a result set reads and caches every
 * row's byte and a null bitmap from the reader's packet buffer. Later calls only pick their row
 * from that cache. Each stage checks fixed marker values, and on any mismatch the code drains the
 * reader and raises error 7001.
 */
package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.ByteReader;
import com.ibm.fluidquery.jdbc.sparksql.ColumnAccessor;
import com.ibm.fluidquery.jdbc.sparksql.ProtocolStream;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLStatement;
import com.ibm.fluidquery.jdbc.sparksql.network.AbstractTransport;
import com.ibm.fluidquery.jdbc.sparksqlbase.ByteColumnBase;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnContext;

import java.sql.SQLException;

public class BytesColumn extends ByteColumnBase implements ColumnAccessor {

	private static String revision = "$Revision: #4 $";

	ProtocolStream reader;

	/**
	 * Cached bytes of the current block, indexed by row; null when the block reported no rows,
	 * which makes every row read as NULL.
	 */
	byte[] values;

	/**
	 * Holds one bit per row, lowest bit first within each byte; a set bit means SQL NULL only
	 * where the row's byte is also 0.
	 */
	byte[] nullBitmap;

	public BytesColumn(SparkSQLStatement statement, ColumnContext source) {

		super(((SparkSQLImplConnection) statement.connection).errorFactory,
				164);

		this.reader = statement.executor;

		this.values = null;

	}

	@Override
	public int getLength() {
		// Returns the type code held in dataType, not a byte count.
		return dataType;
	}

	public int readHeader(int index, boolean last) throws SQLException {

		ByteReader packetBuffer = reader.packetBuffer;

		// Stays 1 for rows after the first, so only the call that reads the block reports the real
		// row count.
		int rowCount = 1;

		if (0 == index) { // if new result set

			if ((12 != packetBuffer.readByte()) ||
					(2 != packetBuffer.readShort()) ||
					(15 != packetBuffer.readByte()) ||
					(1 != packetBuffer.readShort()) ||
					(3 != packetBuffer.readByte()) ) {

				((Server2ProtocolStream) reader).drainBuffer();

				throw ((AbstractTransport) reader.session.protocol).errorFactory.create(
						7001);

			}

			// get row count
			rowCount = packetBuffer.readInt();

			// get values
			if (rowCount > 0) {
				values = new byte[rowCount];
				packetBuffer.readBytes(values, 0, values.length);
			} else
				values = null;

			// get null bitmap
			if ((11 != packetBuffer.readByte())||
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

			value = values[index];

			// For example, index 10 checks byte 10 >> 3 = 1 with mask 1 << (10 & 7) = 4; a row
			// past the bitmap's end is never NULL.
			wasNull = (0 == value && index >> 3 < nullBitmap.length && (nullBitmap[index >> 3] & (1 << (index &
					7))) != 0);

		}

		return rowCount;

	}

}
