/*
 * Decodes big-endian primitives, length-prefixed strings, raw bytes and nested tagged values from
 * a byte buffer that subclasses refill through readInto. Each reader follows the same pattern:
 * check that limit minus position covers the bytes it needs, call fill for any shortfall, then
 * decode straight from buffer and advance position. fill compacts unread bytes to the front before
 * reading more, so position can drop to zero inside any read, and the methods reload it after
 * fill. The buffer array is assigned only in the constructor, so a local reference taken before
 * fill stays valid. String decoding and error wrapping go through the shared transport.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import java.sql.SQLException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.MessageProp;

import com.ibm.fluidquery.jdbc.sparksql.network.AbstractTransport;
import com.ibm.fluidquery.sparksqlutil.DriverException;

public
abstract class ByteReader
{
  public static String footprint =
    "$Revision: #6 $";

  /**
   * Supplies the protocol factory, transport buffer and error factory that readString uses to
   * decode text and to turn a DriverException into an SQLException.
   */
  public AbstractTransport transport;

  //----------------------------- variables -----------------------------

  /**
   * Contents of the stream.
   */
  public byte[] buffer;

  /**
   * The current position in the buffer.
   */
  public int position;

  /**
   * The most recently read length.
   */
  public int size;

  /**
   * The number of valid bytes in the buffer.
   */
  public int limit;

  /**
   * Scratch buffer for decoding long strings.
   */
  private char[] charBuffer;

  public int offset;

  public boolean wasNull;

  public boolean closed;

  /**
   * Indicates whether the stream must unwrap incoming data
   */
  protected boolean secured;

  /**
   * Used for unwrapping data.
   */
  protected GSSContext gssContext;

  /**
   * Message properties handed over together with the context in setSecurityContext.
   */
  protected MessageProp messageProp;

  /**
   * The quality of protection for wrapping and unwrapping.
   */
  private int qop;

  public boolean forwardOnly;

  protected SQLException error;

  //----------------------- constructor methods -----------------------

  public
  ByteReader(AbstractTransport transport, int size) {
    // Allocates at least 4096 bytes whatever size is asked for: a size of 100 still gives 4096,
    // while 65536 gives 65536. The fixed-width reads need at most 8 bytes at once, which this
    // floor always covers.
    buffer = new byte[Math.max(4096, size)];
    this.transport = transport;
  }

  /**
   * Only stores state: the context, message properties and protection level are kept and the
   * secured flag is raised; no data is read or unwrapped here.
   */
  public
  void setSecurityContext(GSSContext context, MessageProp property, int level)
  {
    gssContext = context;
    messageProp = property;
    qop = level;
    secured = true;
  }

  /**
   * Drops the secured flag and the context, but leaves messageProp and qop as they were.
   */
  public
  void clearSecurityContext()
  {
    secured = false;
    gssContext = null;
  }

  /**
   * Moves the unread tail to the front of the buffer and asks readInto for only the shortfall. For
   * example, with position 8 and limit 10, fill(4) copies two bytes to indices 0 and 1, sets limit
   * 2 and position 0, and requests 2 more bytes at offset 2. The saved bytes plus the request have
   * to fit in buffer, because readInto writes into it at limit.
   */
  public
  void fill(int request)
    throws SQLException
  {
    int saved = limit - position;
    if (saved > 0)
    {
      System.arraycopy(buffer, position, buffer, 0, saved);
      limit = saved;
      position = 0;
      request -= saved;
    }
    else
    {
      // With nothing unread the buffer is reset so the new bytes land at index 0.
      position = limit = 0;
    }

    // Only the count readInto returns is added, so limit tracks bytes actually stored.
    limit += readInto(buffer, limit, request);
  }

  /**
   * Subclasses supply the bytes: fill asks for len bytes at off and adds the returned count to
   * limit.
   */
  public abstract int readInto(byte[] bytes, int off, int len)
    throws SQLException;

  /**
   * Called at the start of each reply. A reader without frames has no header to read here.
   */
  public
  void beginReply()
    throws SQLException
  {
  }

  /**
   * Reads a four-byte big-endian length and also keeps it in size, the most recently read length.
   */
  public
  int readLength()
    throws SQLException
  {
    size = readInt();
    return size;
  }

  /**
   * Consumes a two-byte value and returns it as a signed short.
   */
  public
  short skipValueType()
    throws SQLException
  {
    return readShort();
  }

  public
  byte readByte()
    throws SQLException
  {
    if (limit - position < 1) fill(1);

    return buffer[position++];
  }

  public
  short readShort()
    throws SQLException
  {
    // Locals cache position and buffer; b survives fill because fill keeps the same array, while p
    // is reloaded after it because compaction moves the data to index 0.
    int p = position;
    int l = limit - p;
    byte[] b = buffer;

    if (l < 2)
    {
      fill(2);
      p = position;
    }

    position += 2;
    // Big-endian: the first byte keeps its sign and the second is masked to 0..255, so bytes FF 80
    // give -128.
    return (short)(b[p] << 8 | b[p + 1] & 0xFF);
  }

  public
  int readInt()
    throws SQLException
  {
    int p = position;
    int l = limit - p;
    byte[] b = buffer;

    if (l < 4)
    {
      fill(4);
      p = position;
    }

    position += 4;
    // Only the top byte stays sign-extended; the others are masked, so bytes 00 00 01 02 give 258.
    return b[p] << 24 |
           (b[p + 1] & 0xFF) << 16 |
           (b[p + 2] & 0xFF) << 8 |
            b[p + 3] & 0xFF;
  }

  public
  long readLong()
    throws SQLException
  {
    int p = position;
    int l = limit - p;
    byte[] b = buffer;

    if (l < 8)
    {
      fill(8);
      p = position;
    }

    position += 8;
    // The top byte is widened with its sign and shifted by 56, so it alone sets the sign; the rest
    // are masked before widening so no sign bits spread into the higher positions.
    return (long)b[p] << 56 |
           (long)(b[p + 1] & 0xFF) << 48 |
           (long)(b[p + 2] & 0xFF) << 40 |
           (long)(b[p + 3] & 0xFF) << 32 |
           (long)(b[p + 4] & 0xFF) << 24 |
           (long)(b[p + 5] & 0xFF) << 16 |
           (long)(b[p + 6] & 0xFF) << 8 |
            b[p + 7] & 0xFF;
  }

  /**
   * Compares the next len bytes with bytes and consumes them only on a full match; on a mismatch
   * the reader stays at the same logical byte, so the caller can try another pattern. len has to
   * fit in the buffer.
   */
  public
  boolean matchBytes(byte[] bytes, int len)
    throws SQLException
  {
    byte[] buffer = this.buffer;
    int position = this.position;

    if (limit - position < len)
    {
      fill(len);
      position = this.position;
    }

    for (int i = 0; i < len; i++)
    {
      if (bytes[i] != buffer[position + i]) return false;
    }

    this.position += len;
    return true;
  }

  /**
   * Reads a four-byte big-endian length straight from the buffer and hands it to readString, which
   * decodes that many bytes.
   */
  public
  String readPrefixedString()
    throws SQLException
  {
    byte[] buffer = this.buffer;
    int position = this.position;

    if (limit - position < 4)
    {
      fill(4);
      position = this.position;
    }

    int len = buffer[position] << 24 |
              (buffer[position + 1] & 0xFF) << 16 |
              (buffer[position + 2] & 0xFF) << 8 |
               buffer[position + 3] & 0xFF;
    // The prefix is consumed first so readString starts at the first string byte.
    this.position += 4;

    return readString(len);
  }

  /**
   * Read a string. If the string doesn't entirely fit in the current byte
   * buffer, then a piecewise decode is performed.
   */
  public
  String readString(int len)
    throws SQLException
  {
    byte[] buffer = this.buffer;
    int p = position;
    int l = limit - p;
    String result;

    try
    {
      // Fast path: the whole string is already buffered, so one decode call covers it.
      if (len <= l)
      {
        result = transport.protocolFactory.decode(buffer, p, len);
        position += len;
      }
      else if (len < buffer.length)
      {
        // Middle path, for strings shorter than the buffer: the shared decoder is reset, the l
        // buffered bytes are decoded with the final flag false, the rest is refilled in one go,
        // which fits because len is below buffer.length, and is decoded with the final flag true.
        transport.transportBuffer.reset();

        char[] charBuffer = new char[len];
        int size = transport.transportBuffer.decode(
          buffer, p, l,
          charBuffer, 0, len,
          false);

        len -= l;
        position += l;
        // position now equals limit, so fill keeps nothing and reads len bytes starting at index
        // 0.
        fill(len);

        size += transport.transportBuffer.decode(
          buffer, position, len,
          charBuffer, size, len,
          true);

        result = new String(charBuffer, 0, size);
        position += len;
      }
      else
      {
        // Strings of at least buffer.length bytes reuse the charBuffer field, which is grown only
        // when too small.
        if (null == charBuffer || charBuffer.length < len)
        {
          // Rounds up to the next multiple of 1024 above len: len 5000 gives 6024 & 0x7FFFFC00 =
          // 5120, and len 5120 gives 6144.
          charBuffer = new char[(len + 1024) & 0x7FFFFC00];
        }
  
        int size = 0;
  
        transport.transportBuffer.reset();
  
        // With a 4096-byte buffer, len 10000 and 100 bytes buffered, this decodes 100, fills 4096
        // and decodes it, fills 4096 again, then fills 1708 and decodes that last chunk as the
        // only one with the final flag true.
        while (len > 0)
        {
          l = limit - position;
  
          if (len > l)
          {
            size += transport.transportBuffer.decode(
              buffer, position, l,
              charBuffer, size, l,
              false);
  
            len -= l;
            // Marks the buffered bytes consumed so fill keeps none of them and the next chunk
            // starts at index 0.
            position = limit;
  
            fill(len < buffer.length ? len : buffer.length);
          }
          else
          {
            size += transport.transportBuffer.decode(
              buffer, position, len,
              charBuffer, size, len,
              true);
  
            position += len;
            len -= len;
          }
        }
  
        result = new String(charBuffer, 0, size);
      }
    }
    catch (DriverException e)
    {
      // Decoder failures surface as an SQLException built by the transport's error factory.
      throw transport.errorFactory.wrap(e);
    }
    return result;
  }

  /**
   * Copies len bytes into dest at offset, draining the buffer and refilling at most buffer.length
   * at a time, and returns the original len. With 3 bytes buffered and len 10, it copies 3, fills
   * 7, then copies those 7.
   */
  public
  int readBytes(byte[] dest, int offset, int len)
    throws SQLException
  {
    int result = len;
    int remaining;
    while ((remaining = limit - position) < len)
    {
      System.arraycopy(buffer, position, dest, offset, remaining);
      offset += remaining;
      len -= remaining;
      position = limit;
      fill(len > buffer.length ? buffer.length : len);
    }

    System.arraycopy(buffer, position, dest, offset, len);
    position += len;

    return result;
  }

  /**
   * Assembles the eight big-endian bytes as readLong does and reinterprets the bits as an IEEE 754
   * double.
   */
  public
  double readDouble()
    throws SQLException
  {
    byte[] buffer = this.buffer;
    int position = this.position;

    if (limit - position < 8)
    {
      fill(8);
      position = this.position;
    }

    // The field advances now while the local copy still points at the first byte to decode.
    this.position += 8;

    return Double.longBitsToDouble(
             (long)buffer[position] << 56 |
             (long)(buffer[position + 1] & 0xFF) << 48 |
             (long)(buffer[position + 2] & 0xFF) << 40 |
             (long)(buffer[position + 3] & 0xFF) << 32 |
             (long)(buffer[position + 4] & 0xFF) << 24 |
             (long)(buffer[position + 5] & 0xFF) << 16 |
             (long)(buffer[position + 6] & 0xFF) << 8 |
              buffer[position + 7] & 0xFF);
  }

  /**
   * Discards len bytes. When fewer than the buffered count are wanted, position just moves;
   * otherwise the loop drains the buffer and refills at most a buffer's worth until the remainder
   * is buffered. len equal to the buffered count enters the loop but ends in its else branch
   * without reading.
   */
  public
  void skip(int len)
    throws SQLException
  {
    int remaining;
    int skipped = 0;

    if (len < limit - position)
    {
      position += len;
    }
    else while (len > 0)
    {
      remaining = limit - position;

      if (len > remaining)
      {
        len -= remaining;
        skipped += remaining;

        position += remaining;
        fill(len < buffer.length ? len : buffer.length);
      }
      else
      {
        skipped += len;
        position += len;
        len -= len;
      }
    }
  }

  /**
   * Skips one tagged value of the given type and returns false only for type 0. When isInner is
   * false a two-byte header is skipped first, except that type 0 with exactly two bytes left
   * returns at once without consuming them. Type 12 reads a type byte before each member and
   * recurses until a member of type 0 ends it. Types not listed below consume nothing beyond the
   * header.
   */
  public
  boolean skipValue(boolean isInner, int type)
    throws SQLException
  {
    int remaining = limit - position;
    boolean control = true;
    int len;

    if (!isInner)
    {
      if (2 == remaining && 0x00 == type)
      {
        return false;
      }

      if (remaining < 2) fill(2);
      position += 2;
      // Recomputed after the header so the width checks below see only what follows it.
      remaining = limit - position;
    }

    switch (type)
    {
      case 0:
        control = false;
        break;

      // fixed-width values of one byte
      case 2:
      case 3:
        if (remaining < 1) fill(1);
        position += 1;
        break;

      // fixed-width values of two bytes
      case 6:
        if (remaining < 2) fill(2);
        position += 2;
        break;

      // fixed-width values of four bytes
      case 8:
        if (remaining < 4) fill(4);
        position += 4;
        break;

      // fixed-width values of eight bytes
      case 4:
      case 9:
      case 10:
        if (remaining < 8) fill(8);
        position += 8;
        break;

      // length-prefixed value
      case 11:
        if (remaining < 4) fill(4);

        len = buffer[position] << 24 |
              (buffer[position + 1] & 0xFF) << 16 |
              (buffer[position + 2] & 0xFF) << 8 |
               buffer[position + 3] & 0xFF;
        position += 4;

        // After each fill with position at limit, nothing is kept and position is 0, so available
        // equals limit. With len 10000, 100 buffered and a 4096-byte buffer: len becomes 9900,
        // then 5804 and 1708 after two full fills, the last fill reads 1708, and position moves
        // past them.
        for (int available = limit - position; available < len; available = limit)
        {
          position = limit;
          len -= available;
          fill(buffer.length < len ? buffer.length : len);
        }

        position += len;
        break;

      // list of typed values
      case 12:
        while (skipValue(false, readByte()));
        break;

      // key and value types followed by a count of pairs
      case 13:
        // The map header is read through readByte and readInt, which refill on their own; each
        // pair is skipped as two inner values without headers, and skip(1) then drops the byte
        // that follows the pairs.
        byte kt = readByte();
        byte vt = readByte();

        len = readInt();
        for (int i = 0; i < len; i++)
        {
          skipValue(true, kt);
          skipValue(true, vt);
        }
        skip(1);
        break;

      // element type followed by a count of elements
      case 15:
        // The element type byte and the four-byte count are read together straight from the
        // buffer, so all five bytes are made available first.
        if (remaining < 5) fill(5);

        kt = buffer[position];
        len = buffer[position + 1] << 24 |
              (buffer[position + 2] & 0xFF) << 16 |
              (buffer[position + 3] & 0xFF) << 8 |
               buffer[position + 4] & 0xFF;
        position += 5;

        for (int i = 0; i < len; i++)
        {
          skipValue(true, kt);
        }
        break;
    }
    return control;
  }

  /**
   * Replaces any stored error; passing null clears it.
   */
  public void setError(SQLException error) {
    this.error = error;
  }
}
