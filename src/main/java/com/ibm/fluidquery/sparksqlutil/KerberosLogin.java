/*
 * Logs in through the named JAAS entry, then, running as the logged-in subject, gets initiator
 * credentials and creates a GSS context for the service principal with mutual authentication,
 * confidentiality and integrity requested. The resulting KerberosSession owns the LoginContext,
 * credential and context. Every failure becomes DriverException 1072 with the underlying exception
 * as its cause.
 */
package com.ibm.fluidquery.sparksqlutil;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Kerberos login through JAAS (the given login configuration entry) and a GSS-API context for a
 * service principal such as "hive/host@REALM".
 */
public final class KerberosLogin {

    private static final String KERBEROS_MECHANISM = "1.2.840.113554.1.2.2";
    private static final String KERBEROS_PRINCIPAL_NAME = "1.2.840.113554.1.2.2.1";

    private KerberosLogin() {
    }

    public static KerberosSession login(String servicePrincipal, String loginConfigName)
            throws DriverException {
        LoginContext loginContext;
        try {
            // Both LoginException and SecurityException from creating or using the LoginContext
            // end as the same error.
            loginContext = new LoginContext(loginConfigName);
            loginContext.login();
        } catch (LoginException | SecurityException e) {
            throw new DriverException(1072, e.getMessage(), e);
        }
        try {
            // The GSS calls run inside doAs so that createCredential with a null name takes the
            // Kerberos credentials of this subject.
            return Subject.doAs(loginContext.getSubject(),
                    (PrivilegedExceptionAction<KerberosSession>) () -> {
                        GSSManager manager = GSSManager.getInstance();
                        Oid mechanism = new Oid(KERBEROS_MECHANISM);
                        GSSCredential credential = manager.createCredential(null,
                                GSSCredential.DEFAULT_LIFETIME, mechanism, GSSCredential.INITIATE_ONLY);
                        GSSName server = manager.createName(servicePrincipal, new Oid(KERBEROS_PRINCIPAL_NAME));
                        GSSContext context = manager.createContext(server, mechanism, credential,
                                GSSContext.DEFAULT_LIFETIME);
                        // These are requests only; which ones the server grants is known only
                        // after the token exchange completes.
                        context.requestMutualAuth(true);
                        context.requestConf(true);
                        context.requestInteg(true);
                        return new KerberosSession(loginContext, credential, context);
                    });
        } catch (PrivilegedActionException e) {
            Exception cause = e.getException();
            throw new DriverException(1072, cause.getMessage(), cause);
        }
    }
}
