/*
 * Decodes a byte stream delivered in pieces with a replacing CharsetDecoder, carrying the leftover
 * bytes of an incomplete char in pending to the next call. Calls must come in stream order on one
 * instance, with endOfInput true on the last piece; reset discards carried bytes and decoder state
 * before a new value.
 */
package com.ibm.fluidquery.sparksqlutil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * A stateful decoder for text that arrives in pieces: the bytes of a char split between two
 * pieces are kept and completed by the next call. Malformed input becomes the replacement char.
 */
public class TransportBuffer {

    private final CharsetDecoder decoder;
    private final byte[] pending = new byte[8];
    private int pendingCount;

    public TransportBuffer(Charset charset) {
        decoder = charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
    }

    public void reset() {
        decoder.reset();
        pendingCount = 0;
    }

    /**
     * Decodes len bytes of in into out at outOff, at most outLen chars (fewer if out is shorter), and
     * returns the number of chars written (in may be null when len is 0). Chars that do not fit are
     * dropped; endOfInput ends the text.
     */
    public int decode(byte[] in, int off, int len, char[] out, int outOff, int outLen,
            boolean endOfInput) throws DriverException {
        ByteBuffer src;
        if (pendingCount > 0) {
            src = ByteBuffer.allocate(pendingCount + len);
            // Leftover bytes go first so a split char decodes whole: in UTF-8, two bytes of a
            // three-byte char kept from the last call plus the first byte of in make one char.
            src.put(pending, 0, pendingCount).put(in, off, len).flip();
            pendingCount = 0;
        } else {
            src = null == in ? ByteBuffer.allocate(0) : ByteBuffer.wrap(in, off, len);
        }
        CharBuffer dst = CharBuffer.wrap(out, outOff, Math.max(0, Math.min(outLen, out.length - outOff)));
        boolean overflow = decoder.decode(src, dst, endOfInput).isOverflow();
        if (endOfInput) {
            // flush is skipped on overflow because dst has no room for anything it would emit.
            if (!overflow) {
                decoder.flush(dst);
            }
            // Resetting after the last piece readies the instance for the next value.
            decoder.reset();
        } else if (!overflow) {
            // Without overflow, bytes left in src begin an incomplete char and are saved; on
            // overflow they are dropped with the chars that did not fit.
            pendingCount = src.remaining();
            src.get(pending, 0, pendingCount);
        }
        return dst.position() - outOff;
    }
}
