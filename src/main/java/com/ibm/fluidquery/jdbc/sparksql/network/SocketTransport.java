/*
 * Opens the driver's TCP link to the server and, when the encryption method is SSL, layers TLS
 * over the already connected socket before any bytes are exchanged. The constructor builds the
 * socket, then a SocketReader over its input and a PacketWriter over a 16384-byte buffered output,
 * and both use that one socket for the transport's life. Any failure during setup closes whatever
 * socket exists and is rethrown as a connection error with SQL state 08001, after describe maps
 * the cause to a driver error. close, the timeout methods and the getters all act on the finished
 * socket.
 */
package com.ibm.fluidquery.jdbc.sparksql.network;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.sql.SQLException;

import javax.net.ssl.SSLSocket;

import com.ibm.fluidquery.jdbc.sparksql.ByteReader;
import com.ibm.fluidquery.jdbc.sparksql.PacketWriter;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksqlbase.ConnectionContext;
import com.ibm.fluidquery.jdbc.sparksqlbase.ConnectionProperties;
import com.ibm.fluidquery.jdbc.sparksqlbase.ErrorFactory;
import com.ibm.fluidquery.sparksqlutil.DriverException;
import com.ibm.fluidquery.sparksqlutil.SslHelper;

/**
 * The binary transport: a TCP connection to serverName:portNumber, with TLS when
 * ENCRYPTIONMETHOD is SSL. Replies are read through a SocketReader; requests are written by a
 * PacketWriter that sends each message when it is complete.
 */
public class SocketTransport extends AbstractTransport {

    private final Socket socket;
    private final SocketReader reader;
    private final PacketWriter writer;

    public SocketTransport(ConnectionProperties connProperties, ConnectionContext connContext,
            ErrorFactory errorFactory, SparkSQLImplConnection parentConnection) throws SQLException {
        super(connProperties, connContext, errorFactory, parentConnection);
        Socket s = null;
        try {
            s = new Socket();
            // Nagle's algorithm is turned off before connecting, so small request messages go out
            // at once instead of waiting to be combined with later data.
            s.setTcpNoDelay(true);
            // connect is called without a timeout, so it waits as long as the operating system
            // allows.
            s.connect(new InetSocketAddress(serverName, portNumber));
            if (null != encryptionMethod && encryptionMethod.equalsIgnoreCase("SSL")) {
                // Validation stays on unless the property is the text false in any letter case; a
                // missing property also leaves it on, since equalsIgnoreCase(null) returns false.
                boolean validate = !"false".equalsIgnoreCase(connProperties.getProperty("VALIDATESERVERCERTIFICATE"));
                // The TLS socket wraps the connected plain socket with autoClose true, so closing
                // the TLS socket also closes the one underneath.
                SSLSocket ssl = (SSLSocket) SslHelper.createSSLContext(validate, connProperties)
                        .getSocketFactory().createSocket(s, serverName, portNumber, true);
                String[] protocols = SslHelper.getProtocols(connProperties);
                if (null != protocols) {
                    ssl.setEnabledProtocols(protocols);
                }
                ssl.startHandshake();
                // The host name is checked only after the handshake, when a session exists, and
                // only when certificates are validated.
                if (validate) {
                    SslHelper.verifyHostName(ssl.getSession(), serverName, connProperties);
                }
                // s is replaced only after the handshake and host check succeed, so on any failure
                // before this the catch closes the plain socket.
                s = ssl;
            }
            this.socket = s;
            this.reader = new SocketReader(this, s.getInputStream(), 16384);
            // Writes collect in this buffer and reach the network only on flush, which writeRaw
            // does at the end of each complete message.
            final OutputStream out = new BufferedOutputStream(s.getOutputStream(), 16384);
            this.writer = new PacketWriter(this, 16384) {
                @Override
                public void writeRaw(byte[] data, int offset, int length, boolean complete) throws IOException {
                    out.write(data, offset, length);
                    if (complete) {
                        out.flush();
                    }
                }
            };
        } catch (Exception e) {
            // The half-built socket is closed here because no transport object will exist to close
            // it later.
            closeQuietly(s);
            throw errorFactory.convertException(describe(e), "08001");
        }
    }

    /** The driver error for a failed connect. */
    private Exception describe(Exception e) {
        // The checks run from specific to general: the first three exception types are IOException
        // subclasses and would otherwise fall into the 1018 branch; anything else is returned
        // unchanged.
        if (e instanceof UnknownHostException) {
            return new DriverException(1021, serverName, true);
        }
        if (e instanceof SocketTimeoutException) {
            return new DriverException(1029);
        }
        if (e instanceof ConnectException) {
            return new DriverException(1020, new String[] {serverName, Integer.toString(portNumber), e.getMessage()});
        }
        if (e instanceof IOException || e instanceof GeneralSecurityException) {
            return new DriverException(1018, e.getMessage(), e);
        }
        return e;
    }

    private static void closeQuietly(Socket s) {
        if (null != s) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void close() {
        // The base class is closed first, then the socket; close errors are swallowed, so this
        // method never throws.
        super.close();
        closeQuietly(socket);
    }

    @Override
    public void setTimeout(int timeout) throws IOException {
        // timeout is the socket read timeout in milliseconds; 0 means reads wait without limit.
        socket.setSoTimeout(timeout);
    }

    @Override
    public int getTimeout() throws IOException {
        return socket.getSoTimeout();
    }

    @Override
    public Socket getSocket() {
        return socket;
    }

    @Override
    public ByteReader getReader() {
        return reader;
    }

    @Override
    public PacketWriter getWriter() {
        return writer;
    }
}
