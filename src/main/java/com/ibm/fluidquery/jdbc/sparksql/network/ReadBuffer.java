/*
 * Feeds the HTTP transport's current response body to the inherited ByteReader buffering.
 * EntityPipeBuffer calls restart just before each POST, so leftover bytes of an earlier reply are
 * never served as part of the next one.
 */
package com.ibm.fluidquery.jdbc.sparksql.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.sql.SQLException;

import com.ibm.fluidquery.jdbc.sparksql.ByteReader;

/**
 * The reader of HTTP replies: serves the content of the last POST's response. Each new POST
 * restarts it with an empty buffer.
 */
public class ReadBuffer extends ByteReader {

    private final ThriftHttpTransport http;

    public ReadBuffer(ThriftHttpTransport transport, int size) {
        super(transport, size);
        this.http = transport;
    }

    /** Drops what is buffered; the next read starts at the new response. */
    void restart() {
        position = limit = size = 0;
    }

    @Override
    public int readInto(byte[] bytes, int off, int len) throws SQLException {
        InputStream in = http.responseContent;
        int total = 0;
        try {
            while (total < len) {
                // Loops until at least len bytes arrive, but each read may fill the whole rest of
                // bytes, so the count returned can exceed len. A missing response stream counts as
                // end of data.
                int n = null == in ? -1 : in.read(bytes, off + total, bytes.length - off - total);
                if (n < 0) {
                    throw http.errorFactory.createError(1032, new String[] {"end of the reply"}, "08S01", 1032);
                }
                total += n;
                http.bytesRead += n;
            }
        } catch (SocketTimeoutException e) {
            throw http.errorFactory.createError(1029, "08S01");
        } catch (IOException e) {
            throw http.errorFactory.wrapException(e, "08S01");
        }
        return total;
    }
}
