/*
 * Keeps a text cell's characters in a chunk list that is created once and cleared between values,
 * and copies another value by reading it as a String.
 */
package com.ibm.fluidquery.jdbc.sparksqlbase;

import java.sql.SQLException;

/**
 * A row-based reader that keeps a text value as a chunk list of decoded characters.
 */
public abstract class BaseCharacterStreamValue extends BaseValue {

    public CharChunkList chunks;

    /** True once the value's characters are held in chunks. */
    public boolean chunked;

    protected BaseCharacterStreamValue(BaseConnection connection, int typeId) {
        super(connection, typeId);
    }

    /** Lets go of the previous value's characters. */
    public void closeChunks() {
        if (chunks != null) chunks.clear();
        chunked = false;
    }

    @Override
    public String getString(int maxLen, ErrorFactory ef) throws SQLException {
        if (isNull) return null;
        // A non-null value with no chunk list yet reads as the empty string; maxLen is ignored.
        return chunks == null ? "" : chunks.toString();
    }

    @Override
    protected Object nativeValue(ErrorFactory ef) throws SQLException {
        return getString(-1, ef);
    }

    @Override
    public void copyFrom(BaseValue other) throws SQLException {
        super.copyFrom(other);
        // The text is read before closeChunks, so copying a value from itself does not lose its
        // characters.
        String text = other.getString(-1, connection.getErrorFactory());
        closeChunks();
        if (text != null) {
            // The list is created at the first copied text's length and reused after that.
            if (chunks == null) chunks = new CharChunkList(text.length(), connection.getErrorFactory());
            chunks.append(text.toCharArray(), 0, text.length());
            chunked = true;
        }
    }
}
