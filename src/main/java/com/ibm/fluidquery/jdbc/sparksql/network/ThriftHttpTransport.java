/*
 * Carries Thrift payloads as HTTP POSTs to one URI built from the connection properties, using
 * Apache HttpClient with optional TLS, Basic or Kerberos Negotiate authorization, and optional
 * reuse of a session cookie. The constructor fixes the authentication mode first, then builds the
 * cookie names, client context, client and a single reusable HttpPost; the reader and writer
 * buffers are created last with a reference back to this transport. Writes go through postBytes
 * and postEntity to executeRequest, which releases the previous response, decides whether to send
 * an Authorization header, retries in two narrow cases, maps HTTP and network failures to error
 * codes, and keeps the new response body in responseContent. The authPending flag links
 * executeRequest and checkCookieAuth: a matching cookie drops the header, and a later 401 brings
 * it back.
 */
package com.ibm.fluidquery.jdbc.sparksql.network;

import com.ibm.fluidquery.jdbc.sparksql.ByteReader;
import com.ibm.fluidquery.jdbc.sparksql.PacketWriter;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksqlbase.ConnectionProperties;
import com.ibm.fluidquery.jdbc.sparksqlbase.ErrorFactory;
import com.ibm.fluidquery.jdbc.sparksqlbase.ConnectionContext;
import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.KerberosCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import com.ibm.fluidquery.sparksqlutil.KerberosSession;
import com.ibm.fluidquery.sparksqlutil.DriverException;
import com.ibm.fluidquery.sparksqlutil.SslHelper;
import com.ibm.fluidquery.sparksqlutil.KerberosLogin;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.ietf.jgss.GSSCredential;

public class ThriftHttpTransport extends AbstractTransport
{
    /**
     * Used as the user name, the password, or both in buildBasicAuth whenever either one is null
     * or empty.
     */
    private final static char defaultCredentials[] = {'a','n','o','n','y','m','o','u','s'};

    private final CloseableHttpClient  httpClient;
    private CookieStore cookieStore;
    /**
     * Null when cookie authentication is off or the cookie name is blank; createHttpClient then
     * installs no cookie store and checkCookieAuth skips all work.
     */
    private final String[] cookieNames;
    private final Base64 base64;
    private final boolean useSsl;
    private final boolean useKerberos;
    private String servicePrincipal = null;
    private final String loginConfigName;
    private final String basicAuthHeader;
    /**
     * Holds the token fetched in the constructor until getAuthorizationHeader consumes it once; it
     * stays null under Basic authentication.
     */
    private String kerberosToken;
    /**
     * True means the next request must carry an Authorization header. checkCookieAuth clears it
     * when a configured cookie is present, and a 401 in executeRequest sets it again.
     */
    boolean authPending = true;
    /**
     * One HttpPost is reused for every request, with its entity, headers and config changed per
     * call, so request methods run under the instance lock.
     */
    final HttpPost postRequest;
    final HttpClientContext clientContext;
    private RequestConfig.Builder requestConfigBuilder;
    private final ReadBuffer reader;
    private final EntityPipeBuffer writer;
    /**
     * Body stream of the last successful response; it is closed before the next request and on
     * close.
     */
    InputStream responseContent;
    boolean usingNegotiate;

    private KerberosSession gssContext = null;


    public ThriftHttpTransport (ConnectionProperties connProperties,
            ConnectionContext connContext,
            ErrorFactory errorFactory, SparkSQLImplConnection parentConnection) throws SQLException {
        super(connProperties, connContext, errorFactory, parentConnection);
        try
        {
            // A line length of 0 gives unchunked Base64 output, so encoded header values contain
            // no line breaks.
            base64      = new Base64(0);
            this.useSsl = super.encryptionMethod != null &&
                    super.encryptionMethod.equalsIgnoreCase("SSL");
            this.useKerberos =
                    "kerberos".equalsIgnoreCase(
                            connProperties.getProperty(SparkSQLImplConnection.AUTHENTICATION_METHOD));
            // Under Kerberos the first token is fetched here, so a login failure surfaces while
            // connecting, with SQLState 28000.
            if( this.useKerberos )
            {
                this.servicePrincipal = parentConnection.servicePrincipalName;
                this.loginConfigName = connProperties.getProperty("loginConfigName",
                        "JDBC_DRIVER_01");
                try
                {
                    this.kerberosToken = getKerberosToken();
                }
                catch( DriverException e )
                {
                    throw errorFactory.convertException(e,"28000");
                }
                this.basicAuthHeader = null;
            }
            else
            {
                this.basicAuthHeader = buildBasicAuth(connProperties);
                this.loginConfigName = null;
                this.kerberosToken = null;
            }
            // cookieNames must be set before createHttpClient, which reads it to decide whether to
            // install a cookie store.
            this.cookieNames = parseCookieNames(connProperties);
            this.clientContext = createClientContext(connProperties);
            this.httpClient = createHttpClient(connProperties);
            this.postRequest = createPostRequest(connProperties);
            // The reader and writer both receive this transport and a size of 16384.
            this.reader = new ReadBuffer(this, 16384);
            this.writer = new EntityPipeBuffer(this, 16384);
        }
        catch( URISyntaxException e )
        {
            // Every setup failure below is reported with SQLState 08001.
            throw errorFactory.convertException(e,"08001");
        }
        catch( GeneralSecurityException e )
        {
            throw errorFactory.convertException(e,"08001");
        }
        catch( IOException e )
        {
            throw errorFactory.convertException(e,"08001");
        }
    }

    private final HttpClientContext createClientContext(
            ConnectionProperties connProperties) throws SQLException {
        final HttpClientContext context = HttpClientContext.create();
        // SPNEGO negotiation through the client context is switched off
        final boolean bSpnegoMode = false;

        // With the flag fixed at false only the else branch runs, so usingNegotiate starts false
        // and authorization always uses the headers built by getAuthorizationHeader.
        if( bSpnegoMode ) 
        {
            final AuthScope scope = new AuthScope(super.serverName, super.portNumber);
            final Credentials credentials = createKerberosCredentials(connProperties);
            final RegistryBuilder builder = RegistryBuilder.create();
            builder.register( "Negotiate", new KerberosNegotiateSchemeFactory(this.servicePrincipal));
            context.setAuthSchemeRegistry(builder.build());
            final CredentialsProvider provider = new BasicCredentialsProvider();
            provider.setCredentials(scope, credentials);
            context.setCredentialsProvider(provider);
            this.usingNegotiate = true;
        }
        else
        {
            this.usingNegotiate = false;
        }
        return context;
    }

    private final Credentials createKerberosCredentials(
            ConnectionProperties connProperties) throws SQLException {
        try
        {
            // The login session is kept in gssContext so that close can dispose it.
            this.gssContext =  KerberosLogin.login(this.servicePrincipal, this.loginConfigName);
            GSSCredential gssCredential = gssContext.getCredential();
            return new KerberosCredentials(gssCredential);
        }
        catch( Exception e )
        {
            throw super.errorFactory.convert(e);
        }
    }

    /**
     * Example: with cookie authentication on, the name "hive.server2.auth" expands to three names,
     * while " sid " becomes the single name "sid"; a disabled feature or a blank name gives null.
     */
    private final String[] parseCookieNames(ConnectionProperties connProperties)
    {
        String[] names = null;
        if( connProperties.getBooleanProperty(SparkSQLImplConnection.ENABLE_COOKIE_AUTHENTICATION) )
        {
            final String cookieName = connProperties.getPropertyValue(SparkSQLImplConnection.COOKIE_NAME);
            final boolean  nameIsBlank = cookieName == null || cookieName.trim().length() == 0;
            if( !nameIsBlank)
            {
                if( "hive.server2.auth".equals(cookieName) )
                {
                    names = new String[3];
                    names[0] = "hive.server2.auth";
                    names[1] = "JSESSIONID";
                    names[2] = "hadoop.auth";
                }
                else
                {
                    names = new String[1];
                    names[0] = cookieName.trim();
                }
            }
        }
        return names;
    }

    private final HttpPost createPostRequest(ConnectionProperties connProperties) throws URISyntaxException
    {
        // The URI is fixed once per transport; only the entity and headers of the request change
        // afterwards.
        URI uri = buildUri(connProperties);
        HttpPost httpPost = new HttpPost(uri);
        addHeaders(httpPost, connProperties);
        return httpPost;
    }

    private final URI buildUri(ConnectionProperties connProperties) throws URISyntaxException
    {
        URIBuilder builder = new URIBuilder();
        if( this.useSsl )
            builder.setScheme("https");
        else
            builder.setScheme("http");
        String urlPath = connProperties.getProperty(SparkSQLImplConnection.HTTP_PATH);
        if (urlPath != null && !urlPath.startsWith("/"))
            urlPath = '/' + urlPath;
        builder.setHost(super.serverName);
        builder.setPort(super.portNumber);
        builder.setPath(urlPath);
        return builder.build();
    }

    private final void addHeaders( HttpPost httpPost, ConnectionProperties connProperties)
    {
        // These headers are set once and sent with every POST; the Authorization header is managed
        // separately per request.
        httpPost.addHeader( "Content-Type", "application/x-thrift");
        httpPost.addHeader( "Accept",       "application/x-thrift");
        httpPost.addHeader( "X-XSRF-HEADER", "true");
    }

    /**
     * A Kerberos header is replaced on every call with a new value from getAuthorizationHeader; an
     * existing Basic header is left as is, because its value never changes.
     */
    private final void addAuthorizationHeader() throws DriverException
    {
        if( this.postRequest.containsHeader("Authorization") )
        {
            if( this.useKerberos )
            {
               this.postRequest.removeHeaders("Authorization");
               this.postRequest.addHeader("Authorization", getAuthorizationHeader());
            }
        }
        else
        {
            this.postRequest.addHeader(
                    "Authorization", getAuthorizationHeader());
        }
    }

    private final void removeAuthorizationHeader()
    {
        this.postRequest.removeHeaders("Authorization");
    }

    final String getKerberosToken() throws DriverException
    {
        // Logs in, creates the initial context token from null input, disposes the session right
        // away, and returns the token as Base64 text.
        final KerberosSession gssContext =  KerberosLogin.login(this.servicePrincipal, this.loginConfigName);
        final byte[] bearerToken = gssContext.createToken(null);
        gssContext.dispose();
        return new String(base64.encode(bearerToken));
    }

    final String getAuthorizationHeader() throws DriverException
    {
        if( this.useKerberos )
        {
            String bearerToken;
            // The constructor's token is used once and then cleared, so every later call performs
            // a new Kerberos login.
            if( this.kerberosToken != null )
            {
                bearerToken = this.kerberosToken;
                this.kerberosToken = null;
            }
            else
            {
                bearerToken = getKerberosToken();
            }
            return "Negotiate " + bearerToken;
        }
        else
        {
            return this.basicAuthHeader;
        }
    }
    
    /**
     * Example: user "u" with an empty password becomes "u:anonymous", which is Base64 encoded and
     * prefixed with "Basic ".
     */
    private final String buildBasicAuth( ConnectionProperties connProperties)
    {
        StringBuilder builder = new StringBuilder();
        char credentials[];
        credentials = connProperties.getUser();
        if( credentials == null || credentials.length == 0 )
        {
            credentials = defaultCredentials;
        }
        builder.append( credentials );
        builder.append( ':');
        credentials = connProperties.getPassword();
        if( credentials == null || credentials.length == 0 )
        {
            credentials = defaultCredentials;
        }
        builder.append( credentials );
        return "Basic " + 
                new String( base64.encode( builder.toString().getBytes()));
    }

    private final CloseableHttpClient createHttpClient( ConnectionProperties connProperties)
            throws GeneralSecurityException, FileNotFoundException, IOException
    {
        HttpClientBuilder builder = HttpClients.custom();
        // A cookie store exists only when cookie names were configured; otherwise the builder gets
        // null and no cookies are kept between requests.
        if( this.cookieNames != null )
        {
            this.cookieStore = new BasicCookieStore();
        }
        else
        {
            this.cookieStore = null;
        }
        builder.setDefaultCookieStore(this.cookieStore);
        final String userAgent = "Example SparkSQL Driver";
        builder.setUserAgent( userAgent );
        if( this.useSsl )
        {
            configureSsl( builder, connProperties );
        }
        return builder.build();
    }

    private final void configureSsl( HttpClientBuilder builder,
            final ConnectionProperties connProperties)
            throws GeneralSecurityException, IOException
    {
        boolean validateCertificate = true;
        String property =
                connProperties.getProperty("VALIDATESERVERCERTIFICATE");
        // Only the exact text "false", in any case, turns off certificate validation; any other
        // value keeps it on.
        if( property != null && property.equalsIgnoreCase("false"))
            validateCertificate = false;
        final SSLContext sslContext = SslHelper.createSSLContext(validateCertificate, connProperties);
        String protocolList [] = null;
        property = connProperties.getProperty("CRYPTOPROTOCOLVERSION");
        // The connection property takes priority over the https.protocols system property; a value
        // such as "TLSv1.2,TLSv1.3" splits into two entries, and a null list leaves the protocol
        // choice to the library defaults.
        if( property == null || property.length() == 0  )
            property = System.getProperty( "https.protocols" );
        if( property != null && property.length() > 0  )
            protocolList = property.split(",");
        // Left null, so the socket factory uses its default cipher suites.
        String cipherSuites[] = null;
        
        HostnameVerifier hostnameVerifier;
        if (validateCertificate) {
            // The check runs during the TLS handshake; a failed check is rethrown as a
            // RuntimeException that carries the original exception as its cause.
            hostnameVerifier = new HostnameVerifier() {
                public boolean verify(String hostName, SSLSession session) {
                    try {
                        SslHelper.verifyHostName(session, hostName, connProperties);
                    } catch (DriverException e) {
                        throw new RuntimeException(e.getMessage(), e);
                    } catch (SSLPeerUnverifiedException e) {
                        throw new RuntimeException(e.getMessage(), e);
                    }
                    return true;
                }
            };
        }
        else
        {
            // With validation off, any host name is accepted.
            hostnameVerifier =  NoopHostnameVerifier.INSTANCE;
        }

        SSLConnectionSocketFactory sslSocketFactory =
                new SSLConnectionSocketFactory( sslContext,
                protocolList,
                cipherSuites,
                hostnameVerifier);

        builder.setSSLSocketFactory(sslSocketFactory);
    }

    @Override
    public Socket getSocket() {
        // HTTP traffic goes through the pooled client, so no raw socket is exposed and callers get
        // null.
        return null;
    }

    @Override
    public void setTimeout(int timeout) throws IOException {
        // The builder is created lazily and kept, so later calls only change the timeouts and
        // rebuild the request config.
        if( this.requestConfigBuilder == null)
            this.requestConfigBuilder = RequestConfig.custom();
        // The same value serves as both socket and connect timeout.
        this.requestConfigBuilder.setSocketTimeout(timeout).setConnectTimeout(timeout);
        this.postRequest.setConfig(requestConfigBuilder.build());
    }

    @Override
    public int getTimeout() throws IOException {
        final RequestConfig config = this.postRequest.getConfig();
        // Returns 0 until setTimeout has attached a config to the request.
        return config == null ? 0 : config.getSocketTimeout();
    }

    @Override
    public ByteReader getReader() {
        return this.reader;
    }

    @Override
    public PacketWriter getWriter() {
        return this.writer;
    }

    final void postBytes(byte[] bytes, int offset, int length) throws SQLException
    {
        postEntity(new ByteArrayEntity(bytes, offset, length));
    }
    
    /**
     * HttpErrorException keeps its own code, parameters and SQLState; any other failure goes
     * through the error factory's generic conversion.
     */
    final synchronized void postEntity( final HttpEntity httpEntity) throws SQLException
    {
        try
        {
            executeRequest(httpEntity);
        }
        catch( HttpErrorException e )
        {
            throw super.errorFactory.createException(e.errorCode, e.messageParams, e.sqlState);
        }
        catch( Exception e )
        {
            throw super.errorFactory.convert(e);
        }
    }

    final synchronized void executeRequest(final HttpEntity httpEntity) throws Exception
    {
        // The previous response body must be released before the shared request is sent again.
        closeResponseStream();
        // A cookie check runs before each send, so a session cookie from an earlier response can
        // stop the Authorization header being sent.
        checkCookieAuth();
        this.postRequest.setEntity(httpEntity);
        CloseableHttpResponse httpResponse = null;
        boolean connectionWasClosed = false;
        // At most two counted attempts. Trace: a first NoHttpResponseException decrements i, so
        // the resend still counts as attempt 1; a 401 on attempt 1 without authorization sets
        // authPending and moves to attempt 2 with the header.
        for( int i = 1; i <= 2; i++ )
        {
            if( this.authPending )
                addAuthorizationHeader();
            try
            {
                httpResponse = this.httpClient.execute(this.postRequest, this.clientContext);
            }
            catch( NoHttpResponseException e )
            {
                // Only one silent resend after a dropped connection; a second
                // NoHttpResponseException fails with code 1018.
                if( !connectionWasClosed )
                {
                    i--;
                    connectionWasClosed = true;
                    continue;
                }
                throw new DriverException(1018, e.getMessage(), true);
            }
            catch( SocketTimeoutException e )
            {
                throw new DriverException(1029);
            }
            catch (UnknownHostException e)
            {
                throw new DriverException(1021, super.serverName, true);
            }
            catch( HttpHostConnectException e )
            {
                final String[] strings = new String[3];
                strings[0] = super.serverName;
                strings[1] = Integer.toString(super.portNumber);
                strings[2] = e.getMessage();
                throw new DriverException(1020, strings);
            }
            catch (Exception e)
            {
                // Other failures are unwrapped: a DriverException cause, such as one wrapped by
                // the hostname verifier, is rethrown as is, and a ProtocolException cause becomes
                // an SQLException with SQLState HY000.
                final Throwable cause = e.getCause();
                if( cause instanceof DriverException )
                {
                    throw (DriverException)cause;
                }
                else if( cause instanceof ProtocolException )
                {
                    throw new SQLException(cause.getMessage(), "HY000", 7011);
                }
                else
                {
                    throw new DriverException(1018, e.getMessage(), true);
                }
            }
            int httpStatusCode = httpResponse.getStatusLine().getStatusCode();
            // A 401 while relying on a cookie means the session ended, so authorization is
            // switched back on and the request is retried once; a 401 on attempt 2 falls through
            // to the error below.
            if( this.authPending == false && httpStatusCode == 401 && i == 1 )
            {
                this.authPending = true;
                httpResponse.close();
                continue;
            }
            // Every status from 300 up is an error; createHttpError closes the response and the
            // error is thrown from here.
            if( httpStatusCode > 299 )
            {
                throw createHttpError(httpResponse);
            }
            break;
        }
        try
        {
            final HttpEntity responseEntity = httpResponse.getEntity();
            // The body stream stays open in responseContent after this method returns and is
            // closed at the start of the next request or on close.
            this.responseContent = responseEntity.getContent();
        }
        catch( Exception e )
        {
            this.responseContent = null;
            try
            {
                httpResponse.close();
            }
            catch( IOException e1 )
            {
                // IGNORE EXCEPTION
            }
            // If the body cannot be opened, the response is closed, closing errors are ignored,
            // and code 1032 is raised.
            throw new DriverException(1032, e.getMessage(), true);
        }
    }

    /**
     * Looks only when a header is still pending and cookie names are configured; secure cookies
     * count only over SSL.
     */
    private final void checkCookieAuth()
    {
        if( this.authPending )
        {
            if( this.cookieNames != null)
            {
                final List<Cookie> cookieList = this.cookieStore.getCookies();
                if( cookieList.size() > 0 )
                {
                    for( String cookieName : this.cookieNames )
                    {
                        for(Cookie cookie : cookieList )
                        {
                            if( cookie.isSecure() && !this.useSsl)
                                continue;
                            if( matchesCookie(cookie, cookieName) )
                            {
                                // A matching cookie stands in for credentials, so the header is
                                // removed and authPending stays false until a 401 sets it again.
                                removeAuthorizationHeader();
                                this.authPending = false;
                                if( this.usingNegotiate )
                                {
                                    this.usingNegotiate = false;
                                    // leave kerberos auth turned off
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    private final boolean matchesCookie(Cookie cookie, String name)
    {
        return (name != null && name.equals(cookie.getName()));
    }

    /**
     * Maps 401 to code 7013 naming the authenticationMethod property with SQLState 28000, 404 and
     * 405 to 7013 naming the httpPath property with 08001, and any other status to 7014 with
     * 08001.
     */
    private final HttpErrorException createHttpError(
            CloseableHttpResponse httpResponse)
    {
        HttpErrorException exception = null;
        final StatusLine statusLine = httpResponse.getStatusLine();
        switch( statusLine.getStatusCode() )
        {
            case 401:
                exception = new HttpErrorException(7013,
                        new String[]{statusLine.toString(),"authenticationMethod"}, "28000");
                break;

            case 404:
            case 405:
                exception = new HttpErrorException(7013,
                        new String[]{statusLine.toString(),"httpPath"}, "08001");
                break;

            default:
                exception = new HttpErrorException(7014,
                        new String[]{statusLine.toString()}, "08001");
                break;
        }
        try {
            // The response is closed before the error is returned, so the caller only needs to
            // throw it.
            httpResponse.close();
        } catch (Throwable ignored) {}
        return exception;
    }

    @Override
    public void close() 
    {
        // Shutdown order: drop the protocol factory, close the pending response body, interrupt
        // the writer's pipe, close the HTTP client, then dispose any Kerberos session, ignoring
        // errors along the way.
        super.close();
        closeResponseStream();
        this.writer.interruptPipe();
        try {
            this.httpClient.close();
        } catch (IOException ignored) {}
        if( this.gssContext != null )
        {
            try {
                this.gssContext.dispose();
            } catch (DriverException e) {
                // ignored
            }
            finally
            {
                // Cleared even when dispose fails, so a repeated close does not dispose the same
                // session twice.
                this.gssContext = null;
            }
        }
    }

    private final void closeResponseStream()
    {
        // Safe to call repeatedly, because the field is set to null after closing.
        if( this.responseContent != null )
        {
            try {
                responseContent.close();
            } catch (IOException ignored) {}
            this.responseContent = null;
        }
    }

    /**
     * Carries the error code, message parameters and SQLState from createHttpError to postEntity,
     * which turns them into an SQLException.
     */
    class HttpErrorException extends Exception
    {
        private static final long serialVersionUID = 1L;
        final int errorCode;
        final String[] messageParams;
        final String sqlState;

        HttpErrorException( int errorCode, String params[], String sqlState )
        {
            this.errorCode = errorCode;
            this.messageParams = params;
            this.sqlState = sqlState;
        }
    }
}
