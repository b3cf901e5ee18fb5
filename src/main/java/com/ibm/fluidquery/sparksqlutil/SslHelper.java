/*
 * Builds the TLS pieces both transports share. createSSLContext picks trust managers and inits a
 * TLS context with no key managers, so no client certificate is offered. getProtocols supplies the
 * list to enable. verifyHostName reads the peer certificates, so it can run only after the
 * handshake has made a session.
 */
package com.ibm.fluidquery.sparksqlutil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;

import com.ibm.fluidquery.jdbc.sparksqlbase.ConnectionProperties;

/**
 * TLS setup of both transports: the SSL context (trust store, or trust every certificate when
 * server certificates are not validated), the host name check and the enabled protocol list.
 * Properties: TRUSTSTORE, TRUSTSTOREPASSWORD, TRUSTSTORETYPE, HOSTNAMEINCERTIFICATE,
 * CRYPTOPROTOCOLVERSION.
 */
public final class SslHelper {

    private SslHelper() {
    }

    public static SSLContext createSSLContext(boolean validate, ConnectionProperties props)
            throws GeneralSecurityException, IOException {
        TrustManager[] trustManagers;
        if (!validate) {
            // With validate false, both checks accept every chain without looking at it, and no
            // issuers are advertised.
            trustManagers = new TrustManager[] { new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            } };
        } else {
            KeyStore trustStore = null;
            String path = props.getProperty("TRUSTSTORE");
            // Without TRUSTSTORE, trustStore stays null, and init(null) makes the factory use the
            // Java runtime's default trust store.
            if (null != path && path.length() > 0) {
                String type = props.getProperty("TRUSTSTORETYPE");
                trustStore = KeyStore.getInstance(null == type || type.isEmpty() ? KeyStore.getDefaultType() : type);
                String password = props.getProperty("TRUSTSTOREPASSWORD");
                // try-with-resources closes the file even when load fails on a wrong password or
                // store type.
                try (InputStream in = new FileInputStream(path)) {
                    // A missing password loads the store without its integrity check.
                    trustStore.load(in, null == password ? null : password.toCharArray());
                }
            }
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(trustStore);
            trustManagers = factory.getTrustManagers();
        }
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers and a null SecureRandom let the provider use its defaults.
        context.init(null, trustManagers, null);
        return context;
    }

    /** The protocols CRYPTOPROTOCOLVERSION (or else the https.protocols system property) lists, or null for the defaults. */
    public static String[] getProtocols(ConnectionProperties props) {
        String property = props.getProperty("CRYPTOPROTOCOLVERSION");
        if (null == property || property.length() == 0) {
            property = System.getProperty("https.protocols");
        }
        // A comma list such as TLSv1.2,TLSv1.3 becomes two entries, and the connection property
        // wins over the system property.
        return null != property && property.length() > 0 ? property.split(",") : null;
    }

    /**
     * Checks that the server certificate names hostName, or HOSTNAMEINCERTIFICATE when that is set.
     */
    public static void verifyHostName(SSLSession session, String hostName, ConnectionProperties props)
            throws DriverException, SSLPeerUnverifiedException {
        String expected = props.getProperty("HOSTNAMEINCERTIFICATE");
        if (null == expected || expected.length() == 0) {
            expected = hostName;
        }
        // getPeerCertificates throws SSLPeerUnverifiedException for an unauthenticated peer, which
        // passes through; chain[0] is the server's own certificate.
        Certificate[] chain = session.getPeerCertificates();
        try {
            new DefaultHostnameVerifier().verify(expected, (X509Certificate) chain[0]);
        } catch (SSLException e) {
            // A name mismatch surfaces as SSLException and becomes DriverException 1018.
            throw new DriverException(1018, e.getMessage(), e);
        }
    }
}
