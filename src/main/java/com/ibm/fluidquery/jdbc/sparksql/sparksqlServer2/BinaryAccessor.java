/*
 * Decodes a binary column from a column-oriented result block. On the first row of a block,
 * readHeader checks the leading markers and reads one length-prefixed byte chunk per row. It then
 * reads a null bitmap and a two-zero-byte terminator and keeps all of them in the accessor; calls
 * for later rows only pick that row's cached data. Rows longer than the connection's chunk size
 * are cut to that size, and the excess is skipped in the stream. getBytes then copies up to a
 * caller limit out of the value readHeader selected.
 */
package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.ColumnAccessor;
import com.ibm.fluidquery.jdbc.sparksql.ProtocolStream;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLStatement;
import com.ibm.fluidquery.jdbc.sparksqlbase.AccessorBase;
import com.ibm.fluidquery.jdbc.sparksqlbase.BinaryAccessorBase;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnContext;
import com.ibm.fluidquery.jdbc.sparksqlbase.ErrorFactory;
import com.ibm.fluidquery.sparksqlutil.ByteAccumulator;
import com.ibm.fluidquery.sparksqlutil.ByteSink;

import java.sql.SQLException;
import java.util.HashMap;

public class BinaryAccessor extends BinaryAccessorBase implements ColumnAccessor
{
  /**
   * Binds to the connection's protocol stream and creates the one accumulator that readHeader
   * points at each row's chunk. chunkSize is final, so the cap is fixed for the accessor's
   * lifetime.
   */
  public BinaryAccessor(SparkSQLImplConnection conn, ColumnContext columnOptions)    // generic connection ctor
  {
    super(conn.transport, 169);

    this.session = conn.protocolStream;

    this.buffer = new ByteAccumulator(1, 1);

    this.chunkSize = conn.getChunkSize();
  }

  /**
   * The statement's connection must be a SparkSQLImplConnection, or the cast throws
   * ClassCastException.
   */
  public BinaryAccessor(SparkSQLStatement stmt, ColumnContext columnOptions)
  {
    this((SparkSQLImplConnection)stmt.connection, // generic connection ctor
         columnOptions);
  }


  /**
   * Builds a fresh accessor on the other accessor's owner connection, then copies state through
   * copyFrom; any exception from copyFrom is discarded.
   */
  public BinaryAccessor(BinaryAccessor other)
  {
    this(other.owner.connection, null);

    try
    {
      copyFrom(other);
    } catch(Exception e) {}
  }

  @Override
  public AccessorBase copy() throws SQLException
  {
    return new BinaryAccessor(this);
  }

  @Override
  public int getLength()
  {
    return length;
  }

  /**
   * Returns null for a null row. Otherwise it copies min(value size, maxLen) bytes from the start
   * of the current value, so a 10-byte value with maxLen 4 yields its first 4 bytes. sink and err
   * are not used, and read failures are wrapped by the owner's error factory.
   */
  @Override
  public byte[] getBytes(int maxLen, ByteSink sink, ErrorFactory err) throws SQLException
  {
    if(wasNull)
      return null;

    int total = (int)value.size();

    if(total > maxLen)
      total = maxLen;

    byte[] copy = new byte[total];

    try
    {
      this.value.readAt(0L, copy, 0, total);
    }
    catch(Exception e)
    {
      throw owner.errorFactory.wrap(e);
    }

    return copy;
  }

  /**
   * Only rsRow 0 reads from the stream; other rows use the block cached by the last row-0 call, so
   * rsRow must be below the count that call returned. The result is the block's row count for row
   * 0 and 1 for any other row.
   */
  public int readHeader(int rsRow, boolean nextRow) throws SQLException  // returns numRows this loaded
  {
    int numRows = 1;

    try
    {
      if(0 == rsRow)
      {
        // Any mismatch in the leading markers drains the buffer and raises error 7001; session
        // must be a BinaryProtocolStatement for that cast.
        if(((int)session.packetBuffer.readByte() & 0xff) != 12 ||
           ((int)session.packetBuffer.readShort()) != 8 ||
           ((int)session.packetBuffer.readByte() & 0xff) != 15 ||
           ((int)session.packetBuffer.readShort()) != 1 ||
           ((int)session.packetBuffer.readByte() & 0xff) != 11)
        {
          ((BinaryProtocolStatement)this.session).drainBuffer();

          throw this.session.session.protocol.errorFactory.create(7001);
        }

        numRows = this.session.packetBuffer.readInt();

        // A zero or negative count leaves chunks null, which makes every row of the block read as
        // null below.
        if(numRows > 0)
        {
          chunks = new byte[numRows][];
          for(int i = 0; i < numRows; i++)
          {
            int length = this.session.packetBuffer.readInt();
            if(length > 0)
            {
              int skip = 0;
              // Caps the bytes kept for a row at chunkSize. For example, length 1000 with
              // chunkSize 256 keeps 256 bytes and sets skip to 744.
              if(length > chunkSize)
              {
                skip = length - chunkSize;
                length = chunkSize;
              }

              try {
                chunks[i] = new byte[length];
                this.session.packetBuffer.readBytes(chunks[i], 0, chunks[i].length);
              }
              catch(OutOfMemoryError oome)
              {
                // If the array cannot be allocated, the row's bytes go into an accumulator
                // instead. The map is keyed by row index within the block, so an accumulator is
                // reset and reused when a later block overflows at the same index.
                chunks[i] = null;
                ByteAccumulator b = null;

                if(null == overflowCache)
                  overflowCache = new HashMap<Integer, ByteAccumulator>();
                else
                  b = overflowCache.get(i);

                if(null == b)
                {
                  b = new ByteAccumulator();
                  overflowCache.put(i, b);
                }
                else
                  b.reset(2);

                // Copies what is buffered, up to the bytes still owed, then refills with at most
                // the buffer's capacity or the remainder. For example, 300 owed with 100 buffered
                // copies 100 and then asks for 200 more.
                do
                {
                  int toCopy = this.session.packetBuffer.limit - this.session.packetBuffer.position;

                  if(toCopy > length)
                    toCopy = length;

                  b.append(this.session.packetBuffer.buffer, this.session.packetBuffer.position, toCopy);

                  this.session.packetBuffer.position += toCopy;
                  length -= toCopy;

                  if(0 == length)
                    break;

                  this.session.packetBuffer.fill(length > this.session.packetBuffer.buffer.length ?
                                                 this.session.packetBuffer.buffer.length : length);
                } while(true);
              }

              // Runs after both the array path and the overflow path, discarding the bytes past
              // chunkSize before the next length prefix is read.
              this.session.packetBuffer.skip(skip);
            }
            else
            {
              // A length of zero or less has no payload, and any overflow entry left at this index
              // by an earlier block is dropped.
              chunks[i] = null;
              if(null != overflowCache)
                overflowCache.remove(i);
            }
          }
        }
        else
          chunks = null;

        if(((int)session.packetBuffer.readByte() & 0xff) != 11 ||
           ((int)session.packetBuffer.readShort()) != 2)
        {
          ((BinaryProtocolStatement)this.session).drainBuffer();

          throw this.session.session.protocol.errorFactory.create(7001);
        }

        int bitmapSize = session.packetBuffer.readInt();

        // A negative size leaves nullBitmap as it was from the previous block.
        if(bitmapSize >= 0)
        {
          nullBitmap = new byte[bitmapSize];
          this.session.packetBuffer.readBytes(nullBitmap, 0, nullBitmap.length);
        }

        // verify we get a double null terminating the param block
        if(0 != this.session.packetBuffer.readByte() ||
           0 != this.session.packetBuffer.readByte())
        {
          ((BinaryProtocolStatement)this.session).drainBuffer();

          throw this.session.session.protocol.errorFactory.create(7001);
        }
      }

      // Choice per row: a cached chunk comes first, then an overflow accumulator, and the null
      // bitmap is checked only when both are absent. For example, row 10 tests bit 2 of byte 1,
      // and a row beyond the bitmap counts as non-null.
      if(null != chunks)
      {
        if(chunks[rsRow] != null)
        {
          // One shared accumulator serves every row, so value changes on each readHeader call.
          buffer.setData(chunks[rsRow]);
          value = buffer;
          wasNull = false;
        }
        else
        {
          if(null != overflowCache && null != (value = overflowCache.get(rsRow)))
            wasNull = false;
          else
          {
            wasNull = rsRow >> 3 < nullBitmap.length &&
                            (nullBitmap[rsRow >> 3] & (1 << (rsRow & 7))) != 0;

            if(!wasNull)
            {
              buffer.setData(null);
              value = buffer;
            }
          }
        }
      }
      else
        wasNull = true;

    } catch(Exception e) {
      throw owner.errorFactory.wrap(e);
    }

    return numRows;
  }

  private static String revision = "$Revision: #6 $";
  ProtocolStream session;
  /**
   * Row bytes of the current block indexed by row; a null entry means the row overflowed or has no
   * payload.
   */
  byte[][] chunks;
  byte[] nullBitmap;
  /**
   * Created on the first allocation failure and kept across blocks.
   */
  HashMap<Integer, ByteAccumulator> overflowCache = null;
  ByteAccumulator buffer = null;
  final int chunkSize;
}
