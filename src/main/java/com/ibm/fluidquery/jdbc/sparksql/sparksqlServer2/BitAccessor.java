/*
 * Decodes a boolean column sent as one byte per row in a column-oriented block. On row 0,
 * readHeader checks the leading markers and reads numRows value bytes, then the null bitmap and a
 * two-zero-byte terminator. Later rows only index the cached arrays, and a value byte of exactly 1
 * means true.
 */
package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.ColumnAccessor;
import com.ibm.fluidquery.jdbc.sparksql.ProtocolStream;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLStatement;
import com.ibm.fluidquery.jdbc.sparksqlbase.BooleanAccessorBase;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnContext;

import java.sql.SQLException;

public class BitAccessor extends BooleanAccessorBase implements ColumnAccessor
{
  public BitAccessor(SparkSQLStatement stmt, ColumnContext opts)
  {
    super(((SparkSQLImplConnection)stmt.connection).transport,
          167);
    this.session = stmt.executor;
    // With values null, a call for a row other than 0 reports null until a block has been read.
    this.values = null;
  }


  @Override
  public int getLength()
  {
    return length;
  }

  /**
   * Returns the block's row count for row 0 and 1 for other rows; rsRow must be below the count
   * from row 0, or indexing values throws.
   */
  public int readHeader(int rsRow, boolean nextRow) throws SQLException  // returns numRows this loaded
  {
    int numRows = 1;

    if(0 == rsRow)
    {
      if(((int)session.packetBuffer.readByte() & 0xff) != 12 ||
         ((int)session.packetBuffer.readShort()) != 1 ||
         ((int)session.packetBuffer.readByte() & 0xff) != 15 ||
         ((int)session.packetBuffer.readShort()) != 1 ||
         ((int)session.packetBuffer.readByte() & 0xff) != 2)
      {
        ((BinaryProtocolStatement)this.session).drainBuffer();

        throw this.session.session.protocol.errorFactory.create(7001);
      }

      numRows = this.session.packetBuffer.readInt();

      // A count of zero or less leaves values null, making every row of the block null.
      if(numRows > 0)
      {
        this.values = new byte[numRows];
        this.session.packetBuffer.readBytes(this.values, 0, this.values.length);
      }
      else
        this.values = null;

      if(((int)session.packetBuffer.readByte() & 0xff) != 11 ||
         ((int)session.packetBuffer.readShort()) != 2)
      {
        ((BinaryProtocolStatement)this.session).drainBuffer();

        throw this.session.session.protocol.errorFactory.create(7001);
      }

      int bitmapSize = session.packetBuffer.readInt();

      // A negative size keeps the bitmap from the previous block.
      if(bitmapSize >= 0)
      {
        this.nullBitmap = new byte[bitmapSize];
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

    if(null != this.values)
    {
      // The value is decoded even for null rows, and wasNull comes only from bit rsRow&7 of byte
      // rsRow>>3. For example, row 9 checks bit 1 of byte 1, and rows past the bitmap are
      // non-null.
      value = this.values[rsRow] == 1;
      wasNull = (rsRow >> 3 < this.nullBitmap.length &&
                         (this.nullBitmap[rsRow >> 3] & (1 << (rsRow & 7))) != 0);
    }
    else
      wasNull = true;

    return numRows;
  }

  private static String revision = "$Revision: #4 $";
  ProtocolStream session;
  byte[] values;
  byte[] nullBitmap;
}
