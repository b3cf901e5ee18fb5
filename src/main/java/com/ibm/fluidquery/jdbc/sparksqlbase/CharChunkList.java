/*
 * Gathers the characters of one text value in a growing StringBuilder; clear lets the same
 * instance be reused for the next value.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

/**
 * The characters of one text value, appended piece by piece as they are decoded.
 */
public class CharChunkList {

    private final StringBuilder text;

    public CharChunkList(int chunkSize, ErrorFactory errorFactory) {
        // chunkSize is only the starting capacity; the builder grows past it as needed.
        text = new StringBuilder(chunkSize);
    }

    public void clear() {
        // Keeps the builder's allocated capacity for reuse.
        text.setLength(0);
    }

    public void append(char[] chars, int offset, int count) {
        text.append(chars, offset, count);
    }

    public int length() {
        return text.length();
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
