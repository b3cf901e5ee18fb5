/*
 * Wraps a completed JAAS login and the GSS context built from it. createToken runs initSecContext
 * as the stored subject so each step of the exchange sees its credentials, and dispose ends both.
 * Every checked failure becomes DriverException 1072 carrying the cause.
 */
package com.ibm.fluidquery.sparksqlutil;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;

/**
 * A Kerberos login (a JAAS subject) with a GSS-API context towards one service principal. Tokens
 * are made as that subject.
 */
public class KerberosSession {

    private final LoginContext loginContext;
    private final Subject subject;
    private final GSSCredential credential;
    private final GSSContext context;

    KerberosSession(LoginContext loginContext, GSSCredential credential, GSSContext context) {
        this.loginContext = loginContext;
        // The subject is read once here and reused by every call to as.
        this.subject = loginContext.getSubject();
        this.credential = credential;
        this.context = context;
    }

    public GSSCredential getCredential() {
        return credential;
    }

    /** The GSS context, for the wrap and unwrap of a negotiated security layer. */
    public GSSContext getContext() {
        return context;
    }

    /** The next context token for the server's token in; null gives the initial token. */
    public byte[] createToken(byte[] in) throws DriverException {
        // A null server token becomes an empty array, which asks initSecContext for the first
        // token.
        final byte[] token = null == in ? new byte[0] : in;
        return as(() -> context.initSecContext(token, 0, token.length));
    }

    /** Releases the context and logs the subject out. */
    public void dispose() throws DriverException {
        try {
            // The context is disposed before logout; if dispose throws, logout is skipped.
            context.dispose();
            loginContext.logout();
        } catch (GSSException | LoginException e) {
            throw new DriverException(1072, e.getMessage(), e);
        }
    }

    <T> T as(PrivilegedExceptionAction<T> action) throws DriverException {
        try {
            return Subject.doAs(subject, action);
        } catch (PrivilegedActionException e) {
            // Unwraps the PrivilegedActionException so the message and cause are those of the
            // exception the action threw.
            Exception cause = e.getException();
            throw new DriverException(1072, cause.getMessage(), cause);
        }
    }
}
