/*
 * Gives scanners a char array and a start index for a string. Here the array is always a new copy
 * starting at index 0, so offset and charAccessMode are constantly 0 and toChars equals
 * toCharArray.
 */
package com.ibm.fluidquery.sparksqlutil;

/**
 * Character access to strings for the SQL scanners.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /** The characters of s, from index 0. */
    public static char[] toCharArray(String s) {
        return s.toCharArray();
    }

    /** Index of the first character of s in the array that toCharArray gives. */
    public static int offset(String s) {
        return 0;
    }

    /** 0: toChars gives the characters of s from index 0. */
    public static int charAccessMode(String s) {
        return 0;
    }

    public static char[] toChars(String s) {
        return s.toCharArray();
    }
}
