/*
 * Decodes a column of timestamp text. The first row of a result set caches every row's
 * length-prefixed bytes and a null bitmap, and each row then points buffer at its own cached
 * bytes. getString returns a fixed 29-character form. The typed getters call parseFields, which
 * reads fixed positions of the text into the year-to-nanos fields before a Timestamp, Date or Time
 * is built. Those fields are overwritten on every parse, so they only hold the most recent
 * getter's values. Framing mismatches drain the reader and raise error 7001.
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
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.ErrorFactory;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class TimestampColumn extends BufferColumnBase implements ColumnAccessor {

	private static String revision = "$Revision: #4 $";

	ProtocolStream reader;

	/**
	 * Raw bytes for each row of the current block; null for rows whose length prefix was zero or
	 * negative.
	 */
	byte[][] values;

	byte[] nullBitmap;

	public TimestampColumn(SparkSQLStatement statement, ColumnContext source) {

		super(((SparkSQLImplConnection) statement.connection).errorFactory,
				168, 30);
		reader = statement.executor;

	}

	public TimestampColumn(TimestampColumn other) {

		// A copy keeps the source's type code and reader; a failure inside copyFrom is ignored.
		super(other.context, other.dataType, 30);
		reader = other.reader;
		try {
			copyFrom(other);
		} catch (Exception ignore) {
		}

	}

	@Override
	public ColumnBase copy() throws SQLException {
		return new TimestampColumn(this);
	}

	@Override
	public int getLength() {
		return dataType;
	}

	public int readHeader(int index, boolean last) throws SQLException {

		ByteReader packetBuffer = reader.packetBuffer;

		int rowCount = 1;

		if (0 == index) { // if new result set

			if ((12 != packetBuffer.readByte()) ||
					(7 != packetBuffer.readShort()) ||
					(15 != packetBuffer.readByte()) ||
					(1 != packetBuffer.readShort()) ||
					(11 != packetBuffer.readByte())) {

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
					(2 != packetBuffer.readShort())) {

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

			if (values[index] != null) {
				length = values[index].length;
				// buffer now refers to the cached row array itself, not a copy, so the
				// constructor's buffer is no longer used after the first non-null row, and any
				// write into buffer changes the cache.
				buffer = values[index];
			} else {
				// buffer still holds the previous row's bytes here; only length 0 marks this row
				// as empty.
				length = 0;
			}

			wasNull = (values[index] == null && index >> 3 < nullBitmap.length && (nullBitmap[index >> 3] & (1 << (index & 7))) != 0);

		}

		return rowCount;

	}

	/**
	 * Reused across calls and rows; allocated on the first non-null getString.
	 */
	char[] chars;

	@Override
	public String getString(int maxLen, ErrorFactory errors) throws SQLException {

		if (wasNull)
			return null;

		if (chars == null) {
			chars = new char[29];
		}

		int len = this.length;
		for (int ix = 0; ix < len; ix++)
			chars[ix] = (char) buffer[ix];
		// Pads to 29 characters with '0' and then forces '.' at position 19; for 19 bytes of input
		// this appends ".000000000".
		for (int ix = len; ix < 29; ix++)
			chars[ix] = '0';

		chars[19] = '.';

		return new String(chars, 0, 29);

	}

	@Override
	public ColumnValue getObject(int type, ErrorFactory errors) throws SQLException {

		if (wasNull)
			return null;

		String value = getString(30, errors);
		// A type of -9999 selects the trimmed string without the column context.
		if (type != -9999)
			return ColumnValue.of(value, this.context);
		else
			return ColumnValue.of(value.trim());

	}

	// parses yyyy-MM-dd HH:mm:ss[.fffffffff] from the buffer
	final void parseFields() {

		int len = this.length;

		// Each field comes from a fixed position, so the text must hold at least 19 bytes laid out
		// as yyyy-MM-dd HH:mm:ss.
		year = 1000 * (buffer[0] - '0') + 100 * (buffer[1] - '0') + 10 * (buffer[2] - '0') +
				(buffer[3] - '0');
		month = 10 * (buffer[5] - '0') + (buffer[6] - '0');
		day = 10 * (buffer[8] - '0') + (buffer[9] - '0');

		hour = 10 * (buffer[11] - '0') + (buffer[12] - '0');

		minute = 10 * (buffer[14] - '0') + (buffer[15] - '0');

		second = 10 * (buffer[17] - '0') + (buffer[18] - '0');

		// Position 19 is the separator before the fraction, and digits after it are scaled to
		// nanoseconds; len is reused as a loop counter. For example, 23 bytes with fraction 123
		// give n = 3, val = 123 and nanos = 123 * 10^6 = 123000000.
		int pos = 19;
		int val = 0;
		if (pos < len) {
			++pos;
			int n = len - pos;
			for (len = 1; len <= n; ++len)
				val = val * 10 + (buffer[pos++] - '0');
			for (nanos = val, len = 9; len > n; --len)
				nanos *= 10;
		} else
			nanos = 0;

	}

	int year;

	int month;

	int day;

	int hour;

	int minute;

	int second;

	int nanos;

	@Override
	public Timestamp getTimestamp(Calendar cal, ErrorFactory errors) throws SQLException {

		if (wasNull)
			return null;

		parseFields();

		// Clearing first keeps fields from the caller's earlier use of cal, such as milliseconds,
		// out of the result; the fraction is applied separately through setNanos.
		cal.clear();
		cal.set(this.year, this.month - 1, this.day, this.hour, this.minute, this.second);

		Timestamp ts = new Timestamp(cal.getTimeInMillis());

		ts.setNanos(this.nanos);

		return ts;

	}

	@Override
	public Date getDate(int columnType, ErrorFactory errors) throws SQLException {

		if (wasNull)
			return null;

		// The parsed fields feed the deprecated year-1900, zero-based-month Date constructor,
		// which uses the JVM default time zone and ignores the time fields.
		parseFields();

		// Return date
		return new Date(year - 1900, month - 1, day);

	}

	@Override
	public Date getDate(int columnType, Calendar cal, ErrorFactory errors) throws SQLException {

		if (wasNull)
			return null;

		parseFields();

		cal.clear();
		// The time of day is kept, so the Date carries the timestamp's moment in cal's zone, not
		// midnight.
		cal.set(this.year, this.month - 1, this.day, this.hour, this.minute, this.second);

		return new Date(cal.getTimeInMillis());

	}

	@Override
	public Time getTime(int columnType, ErrorFactory errors) throws SQLException {

		if (wasNull)
			return null;

		// Drops the date part and builds the value with the deprecated hour, minute, second
		// constructor in the default time zone, without nanos.
		parseFields();

		// Return time
		return new Time(hour, minute, second);

	}

	@Override
	public Time getTime(int columnType, Calendar cal, ErrorFactory errors) throws SQLException {

		if (wasNull)
			return null;

		parseFields();

		cal.clear();
		// Pins the date to the epoch day in cal's time zone so that only the time of day carries
		// meaning.
		cal.set(1970, 0, 1, this.hour, this.minute, this.second);

		return new Time(cal.getTimeInMillis());

	}

}
