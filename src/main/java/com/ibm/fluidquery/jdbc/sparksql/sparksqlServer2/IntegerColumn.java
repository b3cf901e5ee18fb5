/*
 * Reads one integer column value per call from the reader's packet buffer and returns 1 as the row
 * count. It either marks SQL NULL or stores the number read with readDouble in the inherited value
 * field. The expected layout is a marker byte and short, a type tag, the optional value, and zero
 * terminators. Any mismatch drains the reader and raises error 7001.
 */
package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.ByteReader;
import com.ibm.fluidquery.jdbc.sparksql.ColumnAccessor;
import com.ibm.fluidquery.jdbc.sparksql.ProtocolStream;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLStatement;
import com.ibm.fluidquery.jdbc.sparksql.network.AbstractTransport;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnContext;
import com.ibm.fluidquery.jdbc.sparksqlbase.IntColumnBase;

import java.sql.SQLException;

public class IntegerColumn extends IntColumnBase implements ColumnAccessor {

	private static String revision = "$Revision: #1 $";

	ProtocolStream reader;

	public IntegerColumn(SparkSQLStatement statement, ColumnContext source) {

		super(((SparkSQLImplConnection) statement.connection).errorFactory,
				165);

		this.reader = statement.executor;

	}

	public IntegerColumn(SparkSQLImplConnection connection, ColumnContext source) {

		super(connection.errorFactory, 165);

		this.reader = connection.protocolStream;

	}

	@Override
	public int getLength() {
		// Returns the type code in dataType, not a byte width.
		return dataType;
	}

	public int readHeader(int index, boolean last) throws SQLException {

		ByteReader packetBuffer = reader.packetBuffer;

		if ((12 != packetBuffer.readByte()) ||
				(6 != packetBuffer.readShort()) ) {

			((Server2ProtocolStream) reader).drainBuffer();

			throw ((AbstractTransport) reader.session.protocol).errorFactory.create(
					7001);

		}

		byte type = packetBuffer.readByte();

		// 4: a value follows, 0: SQL NULL
		if (4 == type) {

			wasNull = false;

			// Two bytes after the type tag are skipped unread before the number.
			packetBuffer.skip(2);

			value = packetBuffer.readDouble();

			if (0 != packetBuffer.readByte()) {
				((Server2ProtocolStream) reader).drainBuffer();
				throw ((AbstractTransport) reader.session.protocol).errorFactory.create(
						7001);
			}

		} else if (0 == type) {
			wasNull = true;
		} else {
			((Server2ProtocolStream) reader).drainBuffer();
			throw ((AbstractTransport) reader.session.protocol).errorFactory.create(
					7001);
		}

		// A 0 byte closes each row; when last is true, a second 0 byte must follow.
		type = packetBuffer.readByte();

		if (
				(0 != type) ||
						(last && 0 != packetBuffer.readByte()))

		{

			((Server2ProtocolStream) reader).drainBuffer();
			throw ((AbstractTransport) reader.session.protocol).errorFactory.create(
					7001);

		}

		return 1;

	}

}
