/*
 * Base for the driver's network transports. The constructor reads server name, port and encryption
 * method from the connection properties and builds the protocol factory, transport buffer and
 * per-character byte limit that subclasses share. Subclasses supply timeout control, the socket,
 * and the reader and writer that carry protocol bytes.
 */
package com.ibm.fluidquery.jdbc.sparksql.network;

import com.ibm.fluidquery.jdbc.sparksql.ByteReader;
import com.ibm.fluidquery.jdbc.sparksql.PacketWriter;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksqlbase.ConnectionProperties;
import com.ibm.fluidquery.jdbc.sparksqlbase.ErrorFactory;
import com.ibm.fluidquery.jdbc.sparksqlbase.ConnectionContext;
import com.ibm.fluidquery.sparksqlutil.ProtocolFactory;
import com.ibm.fluidquery.sparksqlutil.DefaultProtocolFactory;
import com.ibm.fluidquery.sparksqlutil.TransportBuffer;
import com.ibm.fluidquery.sparksqlutil.DriverException;

import java.io.IOException;
import java.net.Socket;
import java.sql.SQLException;

public abstract class AbstractTransport
{
    private static String revision = "$Revision: #4 $";

    public final SparkSQLImplConnection connection;
    public ProtocolFactory protocolFactory;
    public final TransportBuffer transportBuffer;
    public final ErrorFactory errorFactory;
    public final int maxBytesPerChar;
    public final int bufferMode;
    /**
     * Starts at 8 and can be reassigned, since the field is not final.
     */
    public int maxRetries = 8;
    protected final String serverName;
    protected final int portNumber;
    protected final String encryptionMethod;
    public int bytesRead;
    public final int sequenceId = ProtocolConstants.SEQUENCE_ID;

    /**
     * Any DriverException raised while reading properties or building the protocol factory is
     * rethrown as an SQLException with SQLState 08001.
     */
    public AbstractTransport (ConnectionProperties connProperties,
            ConnectionContext connContext,
            ErrorFactory errorFactory, SparkSQLImplConnection parentConnection) throws SQLException
    {
        super();
        try
        {
            this.bytesRead         = 0;
            this.connection        = parentConnection;
            serverName             = connProperties.getPropertyValue("serverName");
            portNumber             = Integer.parseInt(
                    connProperties.getPropertyValue("portNumber"));
            encryptionMethod       = connProperties.getPropertyValue("ENCRYPTIONMETHOD");
            this.errorFactory      = errorFactory;
            protocolFactory        = new DefaultProtocolFactory();
            // The transport buffer and the byte limit both come from the factory created just
            // above, so the factory must be built first.
            transportBuffer        = protocolFactory.getTransportBuffer();
            maxBytesPerChar        = protocolFactory.getMaxBytesPerChar();
            // This constructor always sets the mode to 0.
            bufferMode             = 0;
        }
        catch( DriverException e )
        {
            throw errorFactory.convertException(e,"08001");
        }
    }

    /**
     * Only drops the protocol factory reference, which is why that field is not final; subclasses
     * call this first from their own close.
     */
    public void close() {
        this.protocolFactory = null;
    }

    public abstract void setTimeout(int timeout) throws IOException;

    public abstract int getTimeout() throws IOException;

    public abstract Socket getSocket();

    public abstract ByteReader getReader();

    public abstract PacketWriter getWriter();

}
