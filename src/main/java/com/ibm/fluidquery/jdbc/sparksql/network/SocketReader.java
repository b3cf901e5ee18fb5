/*
 * Supplies reply bytes from a socket stream to the inherited ByteReader buffering, in two modes
 * chosen by the inherited secured flag. When unsecured, bytes come straight from the stream and
 * beginReply reads the frame length. When secured, every frame is read whole, unwrapped with the
 * GSS context, and served from the plain array until it runs out.
 */
package com.ibm.fluidquery.jdbc.sparksql.network;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.sql.SQLException;

import org.ietf.jgss.GSSException;

import com.ibm.fluidquery.jdbc.sparksql.ByteReader;

/**
 * The reader of the binary transport. A reply is one SASL frame, a 4-byte length and the
 * message; once a security layer is set the frame carries a GSS-wrapped message, which is
 * unwrapped and served in plain.
 */
public class SocketReader extends ByteReader {

    private final InputStream in;
    /**
     * Holds the unwrapped bytes of the current secured frame, with plainPosition as the read
     * cursor; starting empty makes the first secured read fetch a frame.
     */
    private byte[] plain = new byte[0];
    private int plainPosition;

    public SocketReader(AbstractTransport transport, InputStream in, int size) {
        super(transport, size);
        this.in = in;
    }

    /** Starts a reply: reads the frame length into size (and the wrapped frame when secured). */
    @Override
    public void beginReply() throws SQLException {
        position = limit = 0;
        if (secured) {
            readWrapped();
            // When secured, the reply size is the length of the unwrapped first frame, not its
            // wire length.
            size = plain.length;
        } else {
            readLength();
        }
    }

    @Override
    public int readInto(byte[] bytes, int off, int len) throws SQLException {
        int total = 0;
        try {
            while (total < len) {
                int n;
                if (secured) {
                    if (plainPosition == plain.length) {
                        readWrapped();
                    }
                    // Copies no more than requested, unlike the unsecured branch, which may read
                    // past len up to the end of bytes.
                    n = Math.min(len - total, plain.length - plainPosition);
                    System.arraycopy(plain, plainPosition, bytes, off + total, n);
                    plainPosition += n;
                } else {
                    n = in.read(bytes, off + total, bytes.length - off - total);
                    if (n < 0) {
                        throw new EOFException("the server closed the connection");
                    }
                    // Secured reads are counted in readWrapped as wire bytes instead.
                    transport.bytesRead += n;
                }
                total += n;
            }
        } catch (SocketTimeoutException e) {
            throw transport.errorFactory.createError(1029, "08S01");
        } catch (IOException e) {
            throw transport.errorFactory.wrapException(e, "08S01");
        }
        return total;
    }

    /** Reads one frame of the security layer and unwraps it. */
    private void readWrapped() throws SQLException {
        try {
            byte[] header = new byte[4];
            readFully(header);
            // Big-endian frame length: header 00 00 01 00 gives 256 token bytes.
            int n = (header[0] & 0xFF) << 24 | (header[1] & 0xFF) << 16 | (header[2] & 0xFF) << 8 | header[3] & 0xFF;
            byte[] token = new byte[n];
            readFully(token);
            transport.bytesRead += 4 + n;
            plain = gssContext.unwrap(token, 0, n, messageProp);
            plainPosition = 0;
        } catch (SocketTimeoutException e) {
            throw transport.errorFactory.createError(1029, "08S01");
        } catch (IOException e) {
            throw transport.errorFactory.wrapException(e, "08S01");
        } catch (GSSException e) {
            // Unwrap failures get a separate error carrying the GSS message, while read failures
            // map to 08S01 as elsewhere.
            throw transport.errorFactory.createException(1072, new String[] {e.getMessage()});
        }
    }

    private void readFully(byte[] b) throws IOException {
        // A single read may return fewer bytes than asked, so this repeats until the array is full
        // or the stream ends.
        for (int done = 0; done < b.length; ) {
            int n = in.read(b, done, b.length - done);
            if (n < 0) {
                throw new EOFException("the server closed the connection");
            }
            done += n;
        }
    }
}
