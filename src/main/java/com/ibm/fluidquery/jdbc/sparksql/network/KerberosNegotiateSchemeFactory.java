/*
 * Supplies SPNEGO auth schemes whose GSS context targets the fixed servicePrincipal given at
 * construction, ignoring the authServer host that the scheme passes in. Each create call returns a
 * new scheme object.
 */
package com.ibm.fluidquery.jdbc.sparksql.network;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.KerberosCredentials;
import org.apache.http.impl.auth.SPNegoScheme;
import org.apache.http.protocol.HttpContext;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * The HTTP "Negotiate" (SPNEGO) scheme towards one Kerberos service principal, such as
 * "hive/host@REALM", instead of the "HTTP@host" service the default scheme derives from the host.
 */
public class KerberosNegotiateSchemeFactory implements AuthSchemeProvider {

    private final String servicePrincipal;

    public KerberosNegotiateSchemeFactory(String servicePrincipal) {
        this.servicePrincipal = servicePrincipal;
    }

    @Override
    public AuthScheme create(HttpContext context) {
        return new SPNegoScheme(true, false) {
            @Override
            protected byte[] generateGSSToken(byte[] input, Oid oid, String authServer,
                    Credentials credentials) throws GSSException {
                GSSManager manager = getManager();
                GSSName server = manager.createName(servicePrincipal, new Oid("1.2.840.113554.1.2.2.1"));
                // Credentials other than KerberosCredentials yield a null GSS credential, which
                // lets GSS fall back to its default credential for the current login.
                GSSCredential gssCredential = credentials instanceof KerberosCredentials
                        ? ((KerberosCredentials) credentials).getGSSCredential() : null;
                // The server name is canonicalized for the mechanism oid supplied by the scheme,
                // and mutual authentication is requested so the server must prove its identity
                // too.
                GSSContext gssContext = manager.createContext(server.canonicalize(oid), oid, gssCredential,
                        GSSContext.DEFAULT_LIFETIME);
                gssContext.requestMutualAuth(true);
                // On the first round there is no server token, so an empty array starts the
                // context.
                byte[] token = null == input ? new byte[0] : input;
                return gssContext.initSecContext(token, 0, token.length);
            }
        };
    }
}
