package com.ibm.fluidquery.jdbc.sparksqlbase;

/**
 * The user name and password a connection logs in with (null when not given).
 */
public class Credentials {

    private final char[] userName;
    private final char[] password;

    public Credentials(char[] userName, char[] password) {
        this.userName = userName;
        this.password = password;
    }

    public char[] getUserName() {
        return userName;
    }

    public char[] getPassword() {
        return password;
    }
}
