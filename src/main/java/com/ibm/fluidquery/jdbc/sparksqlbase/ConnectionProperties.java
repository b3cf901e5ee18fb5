/*
 * Collects the string properties of one connection in a case-insensitive map, where a later value
 * for a name replaces an earlier one and a null value removes it. Lookups return null for unknown
 * names, unless a default is given, and the credential getters return fresh char arrays.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The properties of one connection: serverName, portNumber, the URL's name=value pairs and the
 * java.util.Properties given. Names are case-insensitive; a later value replaces an earlier one.
 */
public class ConnectionProperties {

    /**
     * CASE_INSENSITIVE_ORDER makes "User" and "user" one key, so a Properties entry can replace a
     * URL value regardless of case.
     */
    private final Map<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    public void setProperty(String name, String value) {
        // A null value removes the name, so a later source can unset an earlier one.
        if (value == null)
            values.remove(name);
        else
            values.put(name, value);
    }

    public void putAll(Properties properties) {
        if (properties != null) {
            // stringPropertyNames also includes the defaults of the Properties object but skips
            // keys or values that are not Strings.
            for (String name : properties.stringPropertyNames())
                setProperty(name, properties.getProperty(name));
        }
    }

    public String getPropertyValue(String name) {
        return values.get(name);
    }

    public String getProperty(String name) {
        return values.get(name);
    }

    public String getProperty(String name, String defaultValue) {
        String value = values.get(name);
        return value != null ? value : defaultValue;
    }

    /** True only for "true" (any case). */
    public boolean getBooleanProperty(String name) {
        // Boolean.parseBoolean gives false for a missing name and for "yes" or "1".
        return Boolean.parseBoolean(values.get(name));
    }

    public char[] getUser() {
        String value = values.get("user");
        // Each call returns a new array, so the caller can clear it without touching the stored
        // value.
        return value != null ? value.toCharArray() : null;
    }

    public char[] getPassword() {
        String value = values.get("password");
        return value != null ? value.toCharArray() : null;
    }
}
