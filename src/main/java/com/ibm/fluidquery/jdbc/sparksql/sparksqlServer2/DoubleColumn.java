/*
 * Reads one floating-point value per call from the reader's packet buffer as length-prefixed text,
 * and every getter works from that text. readHeader must run before any getter for a row, because
 * it sets wasNull and fills the inherited buffer and length that getString reads. The byte, short
 * and int getters convert through getDouble and check the target range. getLong goes through
 * BigDecimal so that large values keep precision a double would lose. Bad framing drains the
 * reader and raises error 7001.
 */
package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.ByteReader;
import com.ibm.fluidquery.jdbc.sparksql.ColumnAccessor;
import com.ibm.fluidquery.jdbc.sparksql.ProtocolStream;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLStatement;
import com.ibm.fluidquery.jdbc.sparksql.network.AbstractTransport;
import com.ibm.fluidquery.jdbc.sparksqlbase.BufferColumnBase;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnBase;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnContext;
import com.ibm.fluidquery.jdbc.sparksqlbase.ErrorFactory;

import java.math.BigDecimal;
import java.sql.SQLException;

public class DoubleColumn extends BufferColumnBase implements ColumnAccessor {

	private static String revision = "$Revision: #1 $";

	Exception error;

	ProtocolStream reader;

	public DoubleColumn(SparkSQLStatement statement, ColumnContext source) {

		super(((SparkSQLImplConnection) statement.connection).errorFactory, 170, 40);
		reader = statement.executor;

	}

	/**
	 * Used where no statement exists, so values come from the connection's own protocol stream
	 * instead of a statement executor.
	 */
	public DoubleColumn(SparkSQLImplConnection connection, ColumnContext source) {

		super(connection.errorFactory, 170, 40);
		reader = connection.protocolStream;

	}

	public DoubleColumn(DoubleColumn other) {

		super(other.context, 170, 40);
		reader = other.reader;

		// The copy shares the source's reader; an exception from copyFrom is ignored, so the copy
		// keeps its freshly constructed state.
		try {
			copyFrom(other);
		} catch (Exception ignore) {
		}

	}

	@Override
	public ColumnBase copy() throws SQLException {
		return new DoubleColumn(this);
	}

	@Override
	public int readHeader(int index, boolean last) throws SQLException {

		ByteReader packetBuffer = reader.packetBuffer;

		error = null;

		// Every row must start with this marker byte and short; any other pair means the stream is
		// out of step.
		if ((12 != packetBuffer.readByte()) ||
				(7 != packetBuffer.readShort())) {

			((Server2ProtocolStream) reader).drainBuffer();

			throw ((AbstractTransport) reader.session.protocol).errorFactory.create(
					7001);

		}

		byte type = packetBuffer.readByte();

		// 11: a value follows, 0: SQL NULL
		if (11 == type) {

			wasNull = false;

			// Two bytes between the type tag and the length are skipped unread.
			packetBuffer.skip(2);

			length = packetBuffer.readInt();

			// The length must fit the buffer the constructor allocated; a negative or larger
			// length is rejected before any bytes are copied.
			if (length < 0 || length > buffer.length) {
				((Server2ProtocolStream) reader).drainBuffer();
				throw ((AbstractTransport) reader.session.protocol).errorFactory.create(
						7001);
			}

			packetBuffer.readBytes(buffer, 0, length);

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

		// Each value ends with a 0 byte, and the last row must carry one more 0 byte, which is
		// read only when last is true.
		type = packetBuffer.readByte();

		if (
				(0 != type) ||
						(last && 0 != packetBuffer.readByte())) {

			((Server2ProtocolStream) reader).drainBuffer();
			throw ((AbstractTransport) reader.session.protocol).errorFactory.create(
					7001);

		}

		// Always reports one row per call, unlike the columns that read a whole block at once.
		return 1;

	}

	@Override
	public final BigDecimal getBigDecimal(ErrorFactory errors) throws SQLException {

		if (wasNull)
			return null;
		else
			return new BigDecimal(getString(-1, errors));

	}

	@Override
	public final boolean getBoolean(ErrorFactory errors) throws SQLException {

		if (wasNull)
			return false;
		else
			return 0 != getDouble(errors);

	}

	@Override
	public final byte getByte(ErrorFactory errors) throws SQLException {

		if (wasNull)
			return (byte) 0;
		else {

			// The cast truncates toward zero, so 3.9 becomes 3 and -3.9 becomes -3; only values
			// outside -128..127 raise error 6104.
			double val = getDouble(errors);

			if (val < (double) Byte.MIN_VALUE || val > (double) Byte.MAX_VALUE)
				throw errors.create(6104, "22007");
			else
				return (byte) val;

		}

	}

	@Override
	public double getDouble(ErrorFactory errors) throws SQLException {

		if (wasNull)
			return (double) 0;
		else
			return Double.parseDouble(getString(Integer.MAX_VALUE, errors));

	}

	@Override
	public float getFloat(ErrorFactory errors) throws SQLException {

		if (wasNull)
			return (float) 0;
		else
			return (float) getDouble(errors);

	}

	@Override
	public final int getInt(ErrorFactory errors) throws SQLException {

		if (wasNull)
			return 0;
		else {

			double val = getDouble(errors);

			if (val < (double) Integer.MIN_VALUE || val > (double) Integer.MAX_VALUE)
				throw errors.create(6104, "22007");
			else
				return (int) val;

		}

	}

	@Override
	public final long getLong(ErrorFactory errors) throws SQLException {

		if (wasNull)
			return 0;
		else {

			// BigDecimal keeps every digit of the text, so a value near Long.MAX_VALUE is
			// range-checked exactly rather than after rounding through a double; longValue then
			// drops any fraction.
			BigDecimal val = getBigDecimal(errors);

			if (val.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) < 0 || val.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) > 0)
				throw errors.create(6104, "22007");
			else
				return val.longValue();

		}

	}

	@Override
	public final short getShort(ErrorFactory errors) throws SQLException {

		if (wasNull)
			return (short) 0;
		else {

			double val = getDouble(errors);

			if (val < (double) Short.MIN_VALUE || val > (double) Short.MAX_VALUE)
				throw errors.create(6104, "22007");
			else
				return (short) val;

		}

	}

}
