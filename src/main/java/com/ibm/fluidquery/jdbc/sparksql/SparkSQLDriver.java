/*
 * Registers itself with DriverManager when the class loads and turns a matching URL into a
 * connection. connect checks the prefix, and parseUrl splits the host, port and name=value pairs
 * into connection properties. The caller's Properties are added to those, and
 * SparkSQLImplConnection opens the session behind a JdbcConnection wrapper.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.sparksqlbase.ConnectionProperties;
import com.ibm.fluidquery.jdbc.sparksqlbase.JdbcConnection;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The java.sql.Driver for URLs of the form jdbc:fluidquery:sparksql://host:port[;name=value]...
 * Host and port become serverName and portNumber; the URL's pairs and then the Properties given
 * become the connection properties (names case-insensitive).
 */
public class SparkSQLDriver implements Driver {

    static final String URL_PREFIX = "jdbc:fluidquery:sparksql://";

    static {
        try {
            // Registration runs once per class load, and a failure stops the class from
            // initializing.
            DriverManager.registerDriver(new SparkSQLDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.regionMatches(true, 0, URL_PREFIX, 0, URL_PREFIX.length());
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        // Returning null rather than throwing tells DriverManager to try the next driver.
        if (!acceptsURL(url))
            return null;
        ConnectionProperties props = parseUrl(url);
        props.putAll(info);
        return new JdbcConnection(new SparkSQLImplConnection(props));
    }

    /** serverName, portNumber and the name=value pairs of the URL. */
    static ConnectionProperties parseUrl(String url) throws SQLException {
        ConnectionProperties props = new ConnectionProperties();
        String[] parts = url.substring(URL_PREFIX.length()).split(";");
        // Example: "node1:10000/;fetchSize=500" splits into "node1:10000/" and "fetchSize=500".
        // The trailing slash is dropped and the last colon splits host node1 from port 10000. A
        // host without a numeric port is refused with 08001.
        String address = parts[0].endsWith("/") ? parts[0].substring(0, parts[0].length() - 1) : parts[0];
        int colon = address.lastIndexOf(':');
        if (colon <= 0 || !address.substring(colon + 1).matches("[0-9]+"))
            throw new SQLException("The URL needs host:port after " + URL_PREFIX + ": " + url, "08001");
        props.setProperty(SparkSQLImplConnection.SERVER_NAME, address.substring(0, colon));
        props.setProperty(SparkSQLImplConnection.PORT_NUMBER, address.substring(colon + 1));
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            // Only the name is trimmed. The value runs to the end of the part, further '=' signs
            // included, and blank parts such as the one after a trailing ';' are skipped.
            if (eq > 0)
                props.setProperty(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1));
            else if (!parts[i].trim().isEmpty())
                throw new SQLException("The URL part \"" + parts[i] + "\" is not name=value.", "08001");
        }
        return props;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("The driver does not use java.util.logging.", "HYC00");
    }
}
