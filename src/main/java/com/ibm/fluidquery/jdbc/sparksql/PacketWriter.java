/*
 * Buffers outgoing protocol data as big-endian integers and byte runs and hands it to a subclass's
 * writeRaw, optionally wrapped by a GSS security context. Each write method first checks for room
 * and, if there is too little, flushes the buffer as a partial send. flushBuffer and sendBytes go
 * to wrapAndSend once setSecurityContext has been called, and to writeRaw otherwise. Interrupted
 * and failed I/O become driver SQLExceptions. In secured mode the first four bytes after
 * headerPending is set are skipped, and the rest goes out as length-prefixed wrapped tokens of at
 * most maxToken plain bytes.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.sql.SQLException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

import com.ibm.fluidquery.jdbc.sparksql.network.AbstractTransport;
import com.ibm.fluidquery.sparksqlutil.DriverException;

public abstract class PacketWriter {

    protected byte[] buffer;// buffered bytes

    /**
     * Index of the next free byte in buffer, and so the count of bytes waiting to be sent. 0 means
     * the buffer is empty, and each successful flush sets it back to 0.
     */
    protected int position;

    /**
     * Buffer size fixed at construction; it must be at least 11 so that writeTypedLong fits after
     * a flush.
     */
    int capacity;

    /**
     * While true, the next wrapAndSend skips the first four bytes of its data. It starts true, and
     * resetHeaderPending sets it again.
     */
    protected boolean headerPending = true;

    protected boolean secured;// whether the security layer wraps the data

    protected GSSContext gssContext;

    protected MessageProp msgProp;

    /**
     * Largest number of plain bytes passed to one gssContext.wrap call.
     */
    protected int maxToken;

    private int qop;

    public AbstractTransport transport;

    public byte[] sessionHandle;

    byte[] chunk;

    /**
     * Scratch space for the four-byte length sent before each wrapped token.
     */
    byte[] lengthHeader = new byte[4];

    public PacketWriter(AbstractTransport transport, int capacity) {
        this.capacity = capacity;
        this.buffer = new byte[capacity];
        this.chunk = new byte[2048];
        this.transport = transport;
    }

    public void resetHeaderPending() {
        this.headerPending = true;
    }

    public void writeByte(byte value) throws SQLException {
        // Each write method flushes first when the room left is too small, as a partial send with
        // complete set to false.
        if (this.capacity - this.position < 1) {
            this.flushBuffer(false);
        }

        this.buffer[this.position++] = value;
    }

    public void writeShort(short value) throws SQLException {
        if (this.capacity - this.position < 2) {
            this.flushBuffer(false);
        }

        // Big-endian: 0x1234 is stored as 0x12, then 0x34.
        this.buffer[this.position] = (byte)(value >> 8);
        this.buffer[this.position + 1] = (byte)value;
        this.position += 2;
    }

    public void writeInt(int value) throws SQLException {
        if (this.capacity - this.position < 4) {
            this.flushBuffer(false);
        }

        this.buffer[this.position] = (byte)(value >> 24);
        this.buffer[this.position + 1] = (byte)(value >> 16);
        this.buffer[this.position + 2] = (byte)(value >> 8);
        this.buffer[this.position + 3] = (byte)value;
        this.position += 4;
    }

    public void putInt(int value) throws SQLException {
        this.writeInt(value);
    }

    /**
     * Starts a frame in an empty buffer: the 4-byte frame header, whose value is the message length
     * (length counts the header itself).
     */
    public void beginFrame(int length) throws SQLException {
        // The value written is length - 4: for a length of 100 the header holds 96.
        this.writeInt(length - 4);
    }

    public void flushPartial() throws SQLException {
        // The complete flag on this flush is true whenever the transport's bufferMode is nonzero.
        this.flushBuffer(this.transport.bufferMode != 0);
    }

    /**
     * Only the first length bytes of data are sent, always starting at index 0, so data must
     * hold at least that many.
     */
    public void writeBytes(int length, byte[] data) throws SQLException {
        // A flush happens only if bytes are already buffered and the new data would not fit; with
        // an empty buffer nothing is sent at this point.
        if (0 < this.position && this.capacity - this.position < length) {
            this.flushBuffer(false);
        }

        // Data larger than the buffer is sent directly
        if (this.capacity < length) {
            // With capacity 1024 and length 3000, for example, any buffered bytes are flushed
            // first and all 3000 bytes go out through sendBytes without being copied.
            this.sendBytes(data, 0, length);
        } else {
            System.arraycopy(data, 0, this.buffer, this.position, length);
            this.position += length;
        }
    }

    public void writeTypedInt(short code, int value) throws SQLException {
        if (this.capacity - this.position < 7) {
            this.flushBuffer(false);
        }

        // Seven bytes: a one-byte tag, the two-byte code, then the four-byte value, all
        // big-endian.
        this.buffer[this.position] = 8;
        this.buffer[this.position + 1] = (byte)(code >> 8);
        this.buffer[this.position + 2] = (byte)code;
        this.buffer[this.position + 3] = (byte)(value >> 24);
        this.buffer[this.position + 4] = (byte)(value >> 16);
        this.buffer[this.position + 5] = (byte)(value >> 8);
        this.buffer[this.position + 6] = (byte)value;
        this.position += 7;
    }

    public void writeTypedLong(short code, long value) throws SQLException {
        if (this.capacity - this.position < 11) {
            this.flushBuffer(false);
        }

        // Eleven bytes: a one-byte tag, the two-byte code and the eight-byte value, high byte
        // first. Indexes 7 and 8 are filled out of order, which still gives the same bytes.
        this.buffer[this.position] = 10;
        this.buffer[this.position + 1] = (byte)(code >> 8);
        this.buffer[this.position + 2] = (byte)code;
        this.buffer[this.position + 3] = (byte)(value >> 56);
        this.buffer[this.position + 4] = (byte)(value >> 48);
        this.buffer[this.position + 5] = (byte)(value >> 40);
        this.buffer[this.position + 6] = (byte)(value >> 32);
        this.buffer[this.position + 8] = (byte)(value >> 16);
        this.buffer[this.position + 7] = (byte)(value >> 24);
        this.buffer[this.position + 9] = (byte)(value >> 8);
        this.buffer[this.position + 10] = (byte)value;
        this.position += 11;
    }

    /**
     * After this call every send goes through wrapAndSend, which wraps the data with this context
     * and message properties in tokens of at most maxToken plain bytes.
     */
    public void setSecurityContext(GSSContext context, MessageProp prop, int qop, int maxToken) {
        this.gssContext = context;
        this.msgProp = prop;
        this.maxToken = maxToken;
        this.qop = qop;
        this.secured = true;
    }

    public void clearSecurityContext() {
        // Later sends go to writeRaw again; msgProp and maxToken keep their old values until the
        // next setSecurityContext.
        this.secured = false;
        this.gssContext = null;
    }

    public void flush() throws SQLException {
        this.flushBuffer(true);
    }

    public void flushBuffer(boolean complete) throws SQLException {
        // An empty buffer sends nothing, so a second flush in a row does nothing.
        if (this.position == 0) {
            return;
        }

        try {
            this.transport.bytesRead = 0;
            if (this.secured) {
                this.wrapAndSend(this.buffer, 0, this.position, complete);
            } else {
                this.writeRaw(this.buffer, 0, this.position, complete);
            }
        } catch (InterruptedIOException e) {
            String message = DriverException.formatMessage(1033, null);
            throw this.transport.errorFactory.createException(1018, new String[] {message});
        } catch (IOException e) {
            throw this.transport.errorFactory.wrapException(e, "08S01");
        }

        // Reached only after the send succeeds; if it throws, position and the buffered bytes are
        // left as they were.
        this.position = 0;
    }

    protected void sendBytes(byte[] data, int offset, int length) throws SQLException {
        // Buffered bytes are flushed first so that the new data goes out after them, in order. A
        // zero length sends nothing further.
        if (0 != this.position) {
            this.flushBuffer(false);
        }

        if (length != 0) {
            try {
                this.transport.bytesRead = 0;
                if (this.secured) {
                    this.wrapAndSend(data, offset, length, false);
                } else {
                    this.writeRaw(data, offset, length, false);
                }
            } catch (InterruptedIOException e) {
                String message = DriverException.formatMessage(1033, null);
                throw this.transport.errorFactory.createException(1018, new String[] {message});
            } catch (IOException e) {
                // Unlike flushBuffer, which wraps the cause, other I/O failures here become a new
                // error 1018 with SQLSTATE 08S01.
                throw this.transport.errorFactory.createException(1018, "08S01");
            }

            this.position = 0;
        }
    }

    // Skips the 4-byte header once, then sends the data as GSS-wrapped tokens, each preceded by its length
    public void wrapAndSend(byte[] data, int offset, int length, boolean complete) throws SQLException, IOException {
        int remaining = length;
        int current = offset;
        int chunkLength;
        // Only the first call after headerPending is set skips four bytes; later calls send their
        // data from offset.
        if (this.headerPending) {
            current = offset + 4;
            this.headerPending = false;
            remaining = length - 4;
        }

        while(remaining > 0) {
            // For length 10 with maxToken 4 and the header pending, 6 bytes remain and go out as
            // tokens of 4 and 2 bytes.
            chunkLength = remaining <= this.maxToken ? remaining : this.maxToken;

            byte[] wrapped;
            try {
                wrapped = this.gssContext.wrap(data, current, chunkLength, this.msgProp);
            } catch (GSSException e) {
                throw this.transport.errorFactory.createException(1072, new String[] {e.getMessage()});
            }

            // Each token is preceded by its wrapped length as four big-endian bytes, and that
            // length can differ from chunkLength.
            this.lengthHeader[0] = (byte)(wrapped.length >> 24);
            this.lengthHeader[1] = (byte)(wrapped.length >> 16);
            this.lengthHeader[2] = (byte)(wrapped.length >> 8);
            this.lengthHeader[3] = (byte)wrapped.length;
            this.writeRaw(this.lengthHeader, 0, 4, false);
            // complete is passed on only for the last token, the one where the remaining bytes
            // equal the chunk length.
            this.writeRaw(wrapped, 0, wrapped.length, complete && remaining == chunkLength);
            current += chunkLength;
            remaining -= chunkLength;
        }

    }

    /**
     * Subclasses write the bytes to the transport; complete carries the flag given to flushBuffer,
     * or false for partial and direct sends.
     */
    public abstract void writeRaw(byte[] data, int offset, int length, boolean complete) throws SQLException, IOException ;

}
