/*
 * Opens and owns one Thrift Server session. The constructor works in a fixed order: the optional
 * ZooKeeper lookup rewrites the address and transport properties, and readSettings turns the
 * properties into public fields. Next it builds the SQL rewriter and function translator and
 * creates the binary or HTTP transport. A first statement's protocol handler then becomes the
 * session-level stream for the login (binary only), OpenSession and the server version query.
 * Statements from newStatement share the transport and these settings; a failed open closes the
 * transport, and close ends the session before closing it.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.sparksql.imp.OpenSessionHandler;
import com.ibm.fluidquery.jdbc.sparksql.network.AbstractTransport;
import com.ibm.fluidquery.jdbc.sparksql.network.ProtocolConstants;
import com.ibm.fluidquery.jdbc.sparksql.network.SocketTransport;
import com.ibm.fluidquery.jdbc.sparksql.network.ThriftHttpTransport;
import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.BinaryProtocolStatement;
import com.ibm.fluidquery.jdbc.sparksqlbase.BaseConnection;
import com.ibm.fluidquery.jdbc.sparksqlbase.ConnectionContext;
import com.ibm.fluidquery.jdbc.sparksqlbase.ConnectionCore;
import com.ibm.fluidquery.jdbc.sparksqlbase.ConnectionProperties;
import com.ibm.fluidquery.jdbc.sparksqlbase.Credentials;
import com.ibm.fluidquery.jdbc.sparksqlbase.ErrorFactory;
import com.ibm.fluidquery.jdbc.sparksqlbase.EscapeTranslator;
import com.ibm.fluidquery.jdbc.sparksqlbase.StatementBase;
import com.ibm.fluidquery.jdbc.sparksqlbase.TypeInfoList;
import com.ibm.fluidquery.sparksqlutil.BatchEntry;
import com.ibm.fluidquery.sparksqlutil.DriverException;
import com.ibm.fluidquery.sparksqlutil.KerberosLogin;
import com.ibm.fluidquery.sparksqlutil.KerberosSession;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/**
 * One session with a Spark Thrift Server: the transport (binary SASL-framed socket or HTTP), the
 * session opened on it, and the settings the statements, result sets and metadata read.
 *
 * Connection properties (names are case-insensitive):
 * <pre>
 * serverName, portNumber        from the URL; replaced by the node found through ZooKeeper
 * user, password                login (SASL PLAIN on the binary transport, Basic on HTTP)
 * transportMode                 binary (default) | http
 * httpPath                      path of the HTTP endpoint (no default; the server's is "cliservice")
 * authenticationMethod          none | userIdPassword | kerberos; default userIdPassword when a user
 *                               or a password is given, else none (anonymous login)
 * enableCookieAuthentication    false; HTTP: reuse the server's authentication cookie
 * cookieName                    name of that cookie ("hive.server2.auth" also accepts JSESSIONID,
 *                               hadoop.auth)
 * servicePrincipalName          Kerberos service principal (HTTP Negotiate, binary SASL GSSAPI)
 * loginConfigName               JDBC_DRIVER_01: JAAS login configuration entry for Kerberos
 * EncryptionMethod              SSL turns on TLS; ValidateServerCertificate, CryptoProtocolVersion and
 *                               the trust store / host name properties go to the transport as given
 * ZooKeeperEnsemble             host:port[,host:port...]; when set, the server is found through ZooKeeper
 * ZooKeeperNamespace            /hiveserver2
 * ZooKeeperTimeout              15 (seconds)
 * protocolVersion               8: client protocol version 1..11 asked in OpenSession; 6 and above
 *                               read results by column, below 6 by row
 * clientId                      none: user on whose behalf the session runs (SASL authzid and the
 *                               OpenSession configuration)
 * sessionFetchSize              none: server default fetch size sent in OpenSession (HTTP)
 * asyncExecution                true: statements run asynchronously and are polled; needed for the
 *                               query timeout
 * pollInterval                  100 (ms) between status polls
 * fetchSize                     1000 rows asked per fetch
 * resultMode                    native | mixed | describe (default native): how getTables/getColumns
 *                               find their rows
 * stringDescribeType            12 (VARCHAR): JDBC type of string columns (-1 for LONGVARCHAR)
 * stringColumnLength            32767: precision of string columns
 * binaryDescribeType            -2 (BINARY): JDBC type of binary columns
 * binaryColumnLength            32767: precision of binary columns
 * maxFieldSize                  0 (no limit): bytes/chars read of one value
 * maxCharLiteralLength          0 (no limit): reported maximum character literal length
 * nullableMode                  0; 1 reports locale support in the metadata
 * transactionMode               0 (TRANSACTION_NONE): reported default isolation
 * legacyMode                    false: lower-case identifier storage and first-match type lookup
 * useLegacyFormat               false: float parameters through their text; LIMIT 1 when describing
 *                               parameters on 1.3 servers
 * legacyProtocol                false: older GetTables/GetProcedures request shape
 * ansiMode                      true: the extra numeric/time functions and 26/6 timestamps (1.5+)
 * fractionalSeconds             true: timestamp columns with precision 26, scale 6 (1.5+)
 * supportsNestedTables          true: "show tables" returns database and temporary-flag columns
 * nativeDateSupport             true: escapes render date functions natively
 * timestampLiteralSupport       true: escapes render timestamp literals without a cast
 * castSubstrArguments           false: cast SUBSTRING start/length to int
 * binaryEnabled, varcharEnabled, charEnabled, dateEnabled, decimalEnabled   true: types offered by
 *                               getTypeInfo
 * prefetchEnabled, prefetchAllowed   false: lazy fetch of multi-column queries
 * extendedErrorMapping          false: more server messages mapped to SQLSTATEs
 * emptyRemarks                  false: a missing column comment is "" instead of "None"
 * restrictToDefaultSchema       false: getTables without a schema lists only the current database
 * rewriteSelect                 false: rewrite SELECT statements (quoted aliases, table aliases, comma
 *                               joins, doubled quotes, BETWEEN, UNION with ORDER BY, single-row INSERT)
 * trimAlias, crossJoin          false: drop the first part of three-part names; comma joins as CROSS JOIN
 * insertAliasMode               none | simple | full: the FROM clause of a rewritten INSERT ... SELECT
 * skipInsertRewrite             false: keep INSERT ... VALUES as written
 * </pre>
 */
public class SparkSQLImplConnection extends BaseConnection implements ConnectionCore {

    public static final String AUTHENTICATION_METHOD = "authenticationMethod";
    public static final String ENABLE_COOKIE_AUTHENTICATION = "enableCookieAuthentication";
    public static final String COOKIE_NAME = "cookieName";
    public static final String HTTP_PATH = "httpPath";
    static final String SERVER_NAME = "serverName";
    static final String PORT_NUMBER = "portNumber";
    static final String TRANSPORT_MODE = "transportMode";
    static final String ENCRYPTION_METHOD = "EncryptionMethod";
    static final String SERVICE_PRINCIPAL_NAME = "servicePrincipalName";
    static final String ZOOKEEPER_ENSEMBLE = "ZooKeeperEnsemble";
    static final String ZOOKEEPER_NAMESPACE = "ZooKeeperNamespace";
    static final String ZOOKEEPER_TIMEOUT = "ZooKeeperTimeout";
    static final String PROTOCOL_VERSION = "protocolVersion";
    static final String CLIENT_ID = "clientId";
    static final String SESSION_FETCH_SIZE = "sessionFetchSize";
    static final String ASYNC_EXECUTION = "asyncExecution";
    static final String POLL_INTERVAL = "pollInterval";
    static final String FETCH_SIZE = "fetchSize";
    static final String RESULT_MODE = "resultMode";
    static final String STRING_DESCRIBE_TYPE = "stringDescribeType";
    static final String STRING_COLUMN_LENGTH = "stringColumnLength";
    static final String BINARY_DESCRIBE_TYPE = "binaryDescribeType";
    static final String BINARY_COLUMN_LENGTH = "binaryColumnLength";
    static final String MAX_FIELD_SIZE = "maxFieldSize";
    static final String MAX_CHAR_LITERAL_LENGTH = "maxCharLiteralLength";
    static final String NULLABLE_MODE = "nullableMode";
    static final String TRANSACTION_MODE = "transactionMode";

    /** The client protocol version asked for; 6 and above read results by column. */
    public ProtocolConstants.ProtocolVersion protocolVersion;
    /** The server's product version (GetInfo DBMS_VER), e.g. "3.5.1". */
    public String serverVersion;
    /**
     * Set once, when the session opens, from serverVersion through versionPart.
     */
    public int serverMajorVersion, serverMinorVersion;

    /** Asynchronous execution with polling. */
    public boolean asyncExecution;
    public boolean legacyMode, useLegacyFormat, legacyProtocol, ansiMode, fractionalSeconds;
    public boolean supportsNestedTables, nativeDateSupport, timestampLiteralSupport, castSubstrArguments;
    public boolean binaryEnabled, varcharEnabled, charEnabled, dateEnabled, decimalEnabled;
    public boolean prefetchEnabled, prefetchAllowed, extendedErrorMapping, anonymousLogin;
    public boolean emptyRemarks, restrictToDefaultSchema;

    public int maxCharLength, stringType, binaryType, defaultFetchSize, nullableMode;
    public long pollInterval;
    /** Server default fetch size sent in OpenSession, -1 when not set. */
    public int sessionPropertyValue;
    public SparkSQLDatabaseMetaData.ResultMode resultMode;
    /**
     * These settings are reached only through getStringLength, getBinaryLength, getMaxFieldSize
     * and getTransactionMode.
     */
    private int stringLength, binaryLength, maxFieldSize, transactionMode;

    /** Current database (USE); {fn DATABASE()} renders connectionValue, kept equal to it. */
    public String currentDatabase, connectionValue;
    /** Database the show/describe lookups run in (null: the session's). */
    public String currentSchema;
    public String clientId, servicePrincipalName;

    /**
     * newStatement hands this same transport to every statement of the connection.
     */
    public AbstractTransport transport;
    /** The session-level request stream (login, OpenSession, GetInfo, CloseSession). */
    public ProtocolStream protocolStream;
    /**
     * Always this connection itself, set in the constructor.
     */
    public BaseConnection baseConnection;
    public SqlRewriteStream stream;
    public Connection jdbcConnection;
    public ConnectionContext bulkLoadContext;
    public TypeInfoList typeRegistry;
    /** A spare row copy buffer for row-based results. */
    public Object cachedStream;
    /** The result now reading, the one that last issued a fetch, and a result kept over others. */
    public ConnectionBase currentResultSet, lastStream, heldResult;

    /**
     * Fixed at construction from transportMode, read after the ZooKeeper lookup, so a transport
     * mode registered there wins.
     */
    private final boolean httpMode;
    private final FunctionTranslator functionTranslator;
    private boolean closed;
    /**
     * Set only by the Kerberos login on the binary transport; null otherwise.
     */
    private KerberosSession kerberosSession;

    public SparkSQLImplConnection(ConnectionProperties props) throws SQLException {
        // Created before anything else because the ZooKeeper lookup, the login and the transports
        // build their errors with it.
        errorFactory = new ErrorFactory(new SparkSQLLocalMessages());
        baseConnection = this;
        // Discovery must come before readSettings and the transport-mode check. It overwrites
        // serverName, portNumber and the transport, SSL, authentication, path and principal
        // properties that those steps read.
        if (props.getProperty(ZOOKEEPER_ENSEMBLE) != null)
            discoverServer(props);
        readSettings(props);
        httpMode = "http".equalsIgnoreCase(props.getProperty(TRANSPORT_MODE, "binary"));
        credentials = new Credentials(props.getUser(), props.getPassword());
        bulkLoadContext = new ConnectionContext(this, props);
        functionTranslator = new FunctionTranslator(this);
        functionTranslator.errorFactory = errorFactory;
        SqlRewriteStream.Options rewrite = new SqlRewriteStream.Options();
        // insertAliasMode is upper-cased to an enum name, so "simple" selects SIMPLE.
        rewrite.setSelectEnabled(booleanSetting(props, "rewriteSelect", false))
                .setTrimAlias(booleanSetting(props, "trimAlias", false))
                .setCrossJoin(booleanSetting(props, "crossJoin", false))
                .setAliasMode(SparkSqlRewriter.RewriteOptions.AliasMode.valueOf(props.getProperty("insertAliasMode", "none").toUpperCase()));
        rewrite.skipInsertRewrite = booleanSetting(props, "skipInsertRewrite", false);
        stream = new SqlRewriteStream(rewrite);
        // The transport must exist before newStatement, which passes it to the statement and its
        // handler.
        if (httpMode)
            transport = new ThriftHttpTransport(props, bulkLoadContext, errorFactory, this);
        else
            transport = new SocketTransport(props, bulkLoadContext, errorFactory, this);
        try {
            // The session-level stream is the handler of an ordinary statement, built the same way
            // as every later one.
            protocolStream = ((SparkSQLStatement) newStatement()).executor;
            // Only the binary transport logs in here; on HTTP the constructor goes straight to
            // OpenSession. Kerberos uses the JAAS entry named by loginConfigName.
            if (!httpMode && "kerberos".equalsIgnoreCase(props.getProperty(AUTHENTICATION_METHOD)))
                loginKerberos(props.getProperty("loginConfigName", "JDBC_DRIVER_01"));
            else if (!httpMode) {
                protocolStream.login(credentials);
                // next() returning false after the login exchange counts as a refusal and is
                // reported as 28000.
                if (!protocolStream.next())
                    throw errorFactory.createError(6001,
                            new String[] {"The server refused the login"}, "28000", 6001);
            }
            protocolStream.openSession();
            // A missing or non-numeric version leaves serverMajorVersion and serverMinorVersion at
            // 0.
            serverVersion = ((BinaryProtocolStatement) protocolStream).fetchStringAttribute(18);
            serverMajorVersion = versionPart(0);
            serverMinorVersion = versionPart(1);
        } catch (SQLException e) {
            // No connection object reaches the caller on failure, so the transport and any
            // Kerberos session are released here before rethrowing.
            closeTransport();
            throw e;
        }
    }

    /**
     * SASL GSSAPI login (RFC 4752) on the binary transport: the GSS context tokens, then the
     * server's wrapped offer of protection levels and buffer size, answered with the strongest
     * level offered. Integrity or confidentiality turns on the wrap/unwrap layer.
     */
    private void loginKerberos(String loginConfigName) throws SQLException {
        // SASL frames go out through the binary handler, and the replies are read straight from
        // the transport.
        BinaryProtocolStatement bps = (BinaryProtocolStatement) protocolStream;
        try {
            kerberosSession = KerberosLogin.login(servicePrincipalName, loginConfigName);
            GSSContext context = kerberosSession.getContext();
            // The first frame goes behind this prefix, which names the GSSAPI mechanism; later
            // context tokens go behind the one-byte prefix set at the end of the loop.
            byte[] prefix = {1, 0, 0, 0, 6, 'G', 'S', 'S', 'A', 'P', 'I', 2};
            byte[] token = kerberosSession.createToken(null);
            byte[] challenge;
            // Each round sends a token and reads a reply. Once the context is established, the
            // last reply is the server's wrapped security offer, which stays in challenge. A null
            // next token is sent as an empty payload.
            while (true) {
                bps.sendBytes(prefix, token.length, token);
                challenge = readSaslMessage();
                if (context.isEstablished())
                    break;
                token = kerberosSession.createToken(challenge);
                token = token == null ? new byte[0] : token;
                prefix = new byte[] {2};
            }
            byte[] offer = context.unwrap(challenge, 0, challenge.length, new MessageProp(0, false));
            // The first offer byte is a set of bits, and the highest bit set wins: 6 gives 4, 3
            // gives 2, and 1 gives 1.
            int qop = (offer[0] & 4) != 0 ? 4 : (offer[0] & 2) != 0 ? 2 : 1;
            // The wrap is asked to encrypt only for level 4; level 2 wraps without encryption.
            MessageProp prop = new MessageProp(0, qop == 4);
            // The answer is the chosen level followed by the server's three buffer-size bytes,
            // sent back unchanged.
            byte[] answer = context.wrap(new byte[] {(byte) qop, offer[1], offer[2], offer[3]}, 0, 4, prop);
            bps.sendBytes(new byte[] {5}, answer.length, answer);
            // The server's closing message is read to move the stream past the exchange; its
            // content is not used.
            readSaslMessage();
            // The three bytes form a big-endian size: 01 00 00 gives 65536. getWrapSizeLimit then
            // gives the largest plain message whose wrapped form fits that size.
            int maxBuffer = (offer[1] & 0xFF) << 16 | (offer[2] & 0xFF) << 8 | offer[3] & 0xFF;
            bps.setSecurityLayer(new BatchEntry(context, prop, qop, context.getWrapSizeLimit(0, qop == 4, maxBuffer)));
        } catch (DriverException e) {
            // Errors from the login helper become 28000 through the factory, while GSS errors
            // become error 1072 carrying their message.
            throw errorFactory.convertException(e, "28000");
        } catch (GSSException e) {
            throw errorFactory.createError(1072, new String[] {e.getMessage()}, "28000", 1072);
        }
    }

    /** One SASL message from the server (status, length, payload); a BAD or ERROR status refuses the login. */
    private byte[] readSaslMessage() throws SQLException {
        ByteReader in = transport.getReader();
        // The payload is read in full before the status is checked, so a refusal can carry the
        // server's text.
        byte status = in.readByte();
        byte[] payload = new byte[in.readInt()];
        in.readBytes(payload, 0, payload.length);
        if (status == 3 || status == 4)
            throw errorFactory.createError(6001, new String[] {new String(payload, StandardCharsets.UTF_8)}, "28000", 6001);
        return payload;
    }

    private void closeTransport() {
        // The transport closes first; a failure while disposing the Kerberos session is swallowed,
        // so this method adds no error of its own.
        transport.close();
        try {
            if (kerberosSession != null)
                kerberosSession.dispose();
        } catch (DriverException ignored) {
            // the login is released with the connection either way
        }
    }

    /** Replaces host, port and the transport settings by those of a server registered in ZooKeeper. */
    private void discoverServer(ConnectionProperties props) throws SQLException {
        ZooKeeperDiscovery zk = new ZooKeeperDiscovery(errorFactory);
        try {
            List<String> servers = zk.listServers(props.getProperty(ZOOKEEPER_ENSEMBLE),
                    props.getProperty(ZOOKEEPER_NAMESPACE), props.getProperty(ZOOKEEPER_TIMEOUT));
            // An empty registry stops the connection with error 7016, naming the root path.
            if (servers.isEmpty())
                throw errorFactory.createError(7016, new String[] {"no server is registered under " + zk.rootPath});
            // The first server in the returned list is used, and its data string is parsed into
            // host, port and optional settings.
            zk.parseServerData(servers.get(0));
            props.setProperty(SERVER_NAME, zk.getHost());
            props.setProperty(PORT_NUMBER, zk.getPort());
            if (zk.getTransportMode() != null)
                props.setProperty(TRANSPORT_MODE, zk.getTransportMode());
            // Any registered SSL mode sets EncryptionMethod to SSL, whatever the mode's value.
            if (zk.getSslMode() != null)
                props.setProperty(ENCRYPTION_METHOD, "SSL");
            if (zk.getAuthMode() != null)
                props.setProperty(AUTHENTICATION_METHOD, zk.getAuthMode());
            if (zk.getHttpPath() != null)
                props.setProperty(HTTP_PATH, zk.getHttpPath());
            if (zk.getKerberosPrincipal() != null)
                props.setProperty(SERVICE_PRINCIPAL_NAME, zk.getKerberosPrincipal());
        } finally {
            // The ZooKeeper client is closed whether the lookup succeeds or fails.
            zk.close();
        }
    }

    private void readSettings(ConnectionProperties props) throws SQLException {
        // Without authenticationMethod, a user or password gives userIdPassword and neither gives
        // none. anonymousLogin is true only for none, ignoring case.
        String auth = props.getProperty(AUTHENTICATION_METHOD, props.getUser() != null || props.getPassword() != null ? "userIdPassword" : "none");
        anonymousLogin = "none".equalsIgnoreCase(auth);
        servicePrincipalName = props.getProperty(SERVICE_PRINCIPAL_NAME);
        clientId = props.getProperty(CLIENT_ID);
        int version = intSetting(props, PROTOCOL_VERSION, 8);
        ProtocolConstants.ProtocolVersion[] versions = ProtocolConstants.ProtocolVersion.values();
        // The version is clamped to the enum's range and made 0-based: 8 gives the eighth version,
        // 0 or less gives the first, and anything above the count gives the last.
        protocolVersion = versions[Math.max(1, Math.min(version, versions.length)) - 1];
        // -1 means no session fetch size is sent.
        sessionPropertyValue = intSetting(props, SESSION_FETCH_SIZE, -1);
        asyncExecution = booleanSetting(props, ASYNC_EXECUTION, true);
        pollInterval = intSetting(props, POLL_INTERVAL, 100);
        defaultFetchSize = intSetting(props, FETCH_SIZE, 1000);
        // The name is upper-cased for valueOf, so native, mixed and describe pick NATIVE, MIXED
        // and DESCRIBE.
        resultMode = SparkSQLDatabaseMetaData.ResultMode.valueOf(props.getProperty(RESULT_MODE, "native").toUpperCase());
        stringType = intSetting(props, STRING_DESCRIBE_TYPE, Types.VARCHAR);
        stringLength = intSetting(props, STRING_COLUMN_LENGTH, 32767);
        binaryType = intSetting(props, BINARY_DESCRIBE_TYPE, Types.BINARY);
        binaryLength = intSetting(props, BINARY_COLUMN_LENGTH, 32767);
        maxFieldSize = intSetting(props, MAX_FIELD_SIZE, 0);
        maxCharLength = intSetting(props, MAX_CHAR_LITERAL_LENGTH, 0);
        nullableMode = intSetting(props, NULLABLE_MODE, 0);
        transactionMode = intSetting(props, TRANSACTION_MODE, Connection.TRANSACTION_NONE);
        legacyMode = booleanSetting(props, "legacyMode", false);
        useLegacyFormat = booleanSetting(props, "useLegacyFormat", false);
        legacyProtocol = booleanSetting(props, "legacyProtocol", false);
        ansiMode = booleanSetting(props, "ansiMode", true);
        fractionalSeconds = booleanSetting(props, "fractionalSeconds", true);
        supportsNestedTables = booleanSetting(props, "supportsNestedTables", true);
        nativeDateSupport = booleanSetting(props, "nativeDateSupport", true);
        timestampLiteralSupport = booleanSetting(props, "timestampLiteralSupport", true);
        castSubstrArguments = booleanSetting(props, "castSubstrArguments", false);
        binaryEnabled = booleanSetting(props, "binaryEnabled", true);
        varcharEnabled = booleanSetting(props, "varcharEnabled", true);
        charEnabled = booleanSetting(props, "charEnabled", true);
        dateEnabled = booleanSetting(props, "dateEnabled", true);
        decimalEnabled = booleanSetting(props, "decimalEnabled", true);
        prefetchEnabled = booleanSetting(props, "prefetchEnabled", false);
        prefetchAllowed = booleanSetting(props, "prefetchAllowed", false);
        extendedErrorMapping = booleanSetting(props, "extendedErrorMapping", false);
        emptyRemarks = booleanSetting(props, "emptyRemarks", false);
        restrictToDefaultSchema = booleanSetting(props, "restrictToDefaultSchema", false);
        // Every session starts in "default", and connectionValue starts equal to currentDatabase.
        currentDatabase = connectionValue = "default";
    }

    private int intSetting(ConnectionProperties props, String name, int defaultValue) throws SQLException {
        String value = props.getProperty(name);
        // A missing or blank value gives the default; other text must be a whole integer once
        // trimmed, so " 500 " gives 500 and "5x" throws HY024.
        if (value == null || value.trim().isEmpty())
            return defaultValue;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new SQLException("The connection property " + name + " is not a number: " + value, "HY024");
        }
    }

    private static boolean booleanSetting(ConnectionProperties props, String name, boolean defaultValue) {
        String value = props.getProperty(name);
        // Only "true", in any case, gives true. Any other text, "yes" and "1" included, gives
        // false, and a missing value gives the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /** Part i of the dotted server version ("3.5.1": 0 → 3, 1 → 5), 0 when absent. */
    private int versionPart(int i) {
        String[] parts = serverVersion == null ? new String[0] : serverVersion.split("[.]");
        try {
            // Everything from the first non-digit of a part is cut, so "1-rc" gives 1. A part that
            // starts with a letter leaves "", whose parse fails and yields 0.
            return i < parts.length ? Integer.parseInt(parts[i].replaceAll("[^0-9].*", "")) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A statement of this connection with its own protocol handler over the shared transport. */
    @Override
    public StatementBase newStatement() {
        // Every statement is forward-only and read-only and shares this connection's transport and
        // error factory.
        SparkSQLStatement s = new SparkSQLStatement(transport, ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY, errorFactory);
        s.connection = this;
        // polled like a parsed statement, for the metadata statements that are never parsed
        s.isQuery = s.timeoutSupported;
        // The handler type follows the transport: OpenSessionHandler over HTTP,
        // BinaryProtocolStatement over the socket.
        s.setExecutor(httpMode ? new OpenSessionHandler(transport, s) : new BinaryProtocolStatement(transport, s));
        return s;
    }

    /** JDBC escapes translated and the statement rewritten, in the current database. */
    public String prepareSql(String sql) throws SQLException {
        // Passes currentDatabase, so the rewrite sees whatever database is current at the time of
        // the call.
        return stream.prepare(sql, functionTranslator, currentDatabase);
    }

    public EscapeTranslator getFunctionTranslator() {
        return functionTranslator;
    }

    public String getDefaultSchema() {
        return currentDatabase;
    }

    public int getStringLength() {
        return stringLength;
    }

    public int getBinaryLength() {
        return binaryLength;
    }

    /** Most bytes or characters read of one value. */
    public int getMaxFieldSize() {
        // A setting of 0 or less means no limit, given as Integer.MAX_VALUE.
        return maxFieldSize > 0 ? maxFieldSize : Integer.MAX_VALUE;
    }

    /** Most bytes kept of one binary value. */
    public int getChunkSize() {
        return getMaxFieldSize();
    }

    public int getTransactionMode() {
        return transactionMode;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Ends the session (CloseSession) and the transport. */
    public void close() throws SQLException {
        if (closed)
            return;
        // closed is set before CloseSession, so a second close returns at once even if the first
        // one threw, and the finally closes the transport either way.
        closed = true;
        try {
            protocolStream.closeSession();
        } finally {
            closeTransport();
        }
    }
}
