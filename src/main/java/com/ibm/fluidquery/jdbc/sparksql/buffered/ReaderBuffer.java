package com.ibm.fluidquery.jdbc.sparksql.buffered;

import com.ibm.fluidquery.jdbc.sparksql.ByteReader;
import com.ibm.fluidquery.jdbc.sparksql.network.AbstractTransport;
import com.ibm.fluidquery.sparksqlutil.ByteAccumulator;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * A reader that serves the bytes collected in a ByteAccumulator instead of reading the socket.
 */
public class ReaderBuffer extends ByteReader {

	public ByteAccumulator source;
	private InputStream input = null;

	public ReaderBuffer(AbstractTransport networkSocket, int largeValueSize) {
		super(networkSocket, largeValueSize);

		super.offset = 1;

		// the accumulator that holds the data to read
		this.source = new ByteAccumulator();

		// a work buffer of at least 4096 bytes
		super.buffer = new byte[largeValueSize > 4096 ? largeValueSize : 4096];
	}

	// read the accumulated data into a byte array
	@Override
	public int readInto(byte[] reuseBuffer, int offset, int len)
			throws SQLException {
		int totalRead = 0;
		// The stream is created once, on first read. It is marked with an unlimited read limit so
		// the whole content can be reset.
		if (null == this.input) {
			try {
				this.input = this.source.toInputStream();
				this.input.mark(Integer.MAX_VALUE);
			} catch (Exception ex) {
			}
		}

		while (len > 0) {

			// read the next chunk of the accumulated data
			try {
				// Each read asks for all the free space left in reuseBuffer, not just len.
				// The count returned can therefore exceed len.
				int actuallyRead = this.input.read(reuseBuffer, offset,
						reuseBuffer.length - offset);
				len -= actuallyRead;
				totalRead += actuallyRead;
				offset += actuallyRead;

				// increase the counter that keeps track of the data we've read
				super.transport.bytesRead += actuallyRead;
			} catch (IOException ex) {
				throw super.transport.errorFactory.createErrorWithState(
						6017, "HY000");
			}
		}
		return totalRead;
	}
}
