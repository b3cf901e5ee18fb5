/*
 * Buffers outgoing message bytes in memory and sends each finished message as a single HTTP POST
 * through the transport. Nothing is posted until a write arrives with complete set.
 */
package com.ibm.fluidquery.jdbc.sparksql.network;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;

import com.ibm.fluidquery.jdbc.sparksql.PacketWriter;

/**
 * The writer of HTTP requests: collects the bytes of one message and posts them as one request
 * entity when the message is complete.
 */
public class EntityPipeBuffer extends PacketWriter {

    private final ThriftHttpTransport http;
    private final ByteArrayOutputStream entity = new ByteArrayOutputStream();

    public EntityPipeBuffer(ThriftHttpTransport transport, int capacity) {
        super(transport, capacity);
        this.http = transport;
    }

    @Override
    public void writeRaw(byte[] data, int offset, int length, boolean complete) throws SQLException {
        entity.write(data, offset, length);
        if (complete) {
            byte[] message = entity.toByteArray();
            // The buffer is emptied and the reply reader restarted before posting, so the next
            // message and its response both start from nothing.
            entity.reset();
            ((ReadBuffer) http.getReader()).restart();
            http.postBytes(message, 0, message.length);
        }
    }

    /** Drops the bytes of a message not yet posted. */
    public void interruptPipe() {
        entity.reset();
    }
}
