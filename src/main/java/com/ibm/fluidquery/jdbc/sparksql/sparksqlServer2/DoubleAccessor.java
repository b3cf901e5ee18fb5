/*
 * Decodes a double column from a column-oriented block. Row 0 checks the markers, reads eight
 * big-endian bytes per row, then the null bitmap and a two-zero-byte terminator. Later rows only
 * decode their own eight bytes from the cached array.
 */
package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.ColumnAccessor;
import com.ibm.fluidquery.jdbc.sparksql.ProtocolStream;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLStatement;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnContext;
import com.ibm.fluidquery.jdbc.sparksqlbase.DoubleAccessorBase;

import java.sql.SQLException;

public class DoubleAccessor extends DoubleAccessorBase implements ColumnAccessor
{
  public DoubleAccessor(SparkSQLStatement stmt, ColumnContext opts)
  {
    super(((SparkSQLImplConnection)stmt.connection).transport,
          165);
    this.session = stmt.executor;
  }

  @Override
  public int getLength()
  {
    return length;
  }

  /**
   * Returns the block's row count for row 0 and 1 otherwise; rows after 0 rely on the arrays
   * cached by the last row-0 call.
   */
  public int readHeader(int rsRow, boolean nextRow) throws SQLException  // returns numRows this loaded
  {
    int numRows = 1;

    if(0 == rsRow)
    {
      if(((int)this.session.packetBuffer.readByte()    & 0xff) != 12 ||
         ((int)this.session.packetBuffer.readShort())         != 6 ||
         ((int)this.session.packetBuffer.readByte()    & 0xff) != 15 ||
         ((int)this.session.packetBuffer.readShort())         != 1 ||
         ((int)this.session.packetBuffer.readByte()    & 0xff) != 4)
      {
        // whoops, something went horribly wrong. we are not reading the correct types
        ((BinaryProtocolStatement)this.session).drainBuffer();

        throw this.session.session.protocol.errorFactory.create(7001);
      }

      numRows = this.session.packetBuffer.readInt();

      // Rejects counts whose byte size would overflow int. Integer.MAX_VALUE>>3 is 268435455, so
      // 268435456 rows fails here rather than letting numRows << 3 wrap negative.
      if(numRows > (Integer.MAX_VALUE >> 3))
      {
        ((BinaryProtocolStatement)this.session).drainBuffer();

        throw this.session.session.protocol.errorFactory.create(7001);
      }

      // A count of zero or less leaves values null, so every row of the block reads as null.
      if(numRows > 0)
      {
        this.values = new byte[numRows << 3];
        this.session.packetBuffer.readBytes(this.values, 0, this.values.length);
      }
      else
        this.values = null;

      if(((int)this.session.packetBuffer.readByte() & 0xff) != 11 ||
         ((int)this.session.packetBuffer.readShort()) != 2)
      {
        // whoops, something went horribly wrong. we are not reading the correct types
        ((BinaryProtocolStatement)this.session).drainBuffer();

        throw this.session.session.protocol.errorFactory.create(7001);
      }

      int bitmapSize = this.session.packetBuffer.readInt();

      // A negative size keeps the previous block's bitmap.
      if(bitmapSize >= 0)
      {
        this.nullBitmap = new byte[bitmapSize];
        this.session.packetBuffer.readBytes(this.nullBitmap, 0, this.nullBitmap.length);
      }

      // verify we get a double null terminating the param block
      if(0 != this.session.packetBuffer.readByte() ||
         0 != this.session.packetBuffer.readByte())
      {
        // whoops, something went horribly wrong. we are not reading the correct types
        ((BinaryProtocolStatement)this.session).drainBuffer();

        throw this.session.session.protocol.errorFactory.create(7001);
      }
    }

    if(null != this.values)
    {
      // reinterpret those 8 bytes as double
      int offset = rsRow << 3;

      // Bytes are joined most significant first. The first byte needs no mask because << 56 shifts
      // its sign extension out; the others are masked with 0xff so sign extension cannot set high
      // bits.
      this.value =
        Double.longBitsToDouble((((long)this.values[offset      ]) << 56) |
                               ((((long)this.values[offset + 1]) & 0xff) << 48) |
                               ((((long)this.values[offset + 2]) & 0xff) << 40) |
                               ((((long)this.values[offset + 3]) & 0xff) << 32) |
                               ((((long)this.values[offset + 4]) & 0xff) << 24) |
                               ((((long)this.values[offset + 5]) & 0xff) << 16) |
                               ((((long)this.values[offset + 6]) & 0xff) <<  8) |
                                ((long)this.values[offset + 7]) & 0xff);

      // A row is null only when its value is 0.0 (or -0.0, which compares equal) and its bitmap
      // bit is set. Any non-zero value reads as non-null whatever the bitmap holds.
      this.wasNull = (this.value == 0.0 && rsRow >> 3 < this.nullBitmap.length &&
                      (this.nullBitmap[rsRow >> 3] & (1 << (rsRow & 7))) != 0);
    }
    else
      this.wasNull = true;

    return numRows;
  }

  private static String revision = "$Revision: #4 $";
  ProtocolStream session;
  byte[] values;
  byte[] nullBitmap;
}
