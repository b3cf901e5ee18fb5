/*
 * Decodes a numeric column whose values arrive as length-prefixed byte arrays in a column-oriented
 * block. They are cached on row 0 and placed per row into the base class's value and length. Every
 * typed getter works from the text that the inherited getString returns. BigDecimal and long parse
 * that text exactly, while the other types go through Double.parseDouble; range checks raise error
 * 6104 with SQLState 22007.
 */
package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.ByteReader;
import com.ibm.fluidquery.jdbc.sparksql.ColumnAccessor;
import com.ibm.fluidquery.jdbc.sparksql.ProtocolStream;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLStatement;
import com.ibm.fluidquery.jdbc.sparksqlbase.AccessorBase;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnContext;
import com.ibm.fluidquery.jdbc.sparksqlbase.ErrorFactory;
import com.ibm.fluidquery.jdbc.sparksqlbase.NumericAccessorBase;

import java.math.BigDecimal;
import java.sql.SQLException;

public class NumericAccessor extends NumericAccessorBase implements ColumnAccessor
{
  public NumericAccessor(SparkSQLStatement stmt, ColumnContext columnOptions)
  {
    super(((SparkSQLImplConnection)stmt.connection).transport,
          170);
    this.session = stmt.executor;
  }

  // copy constructor; failures while copying are ignored
  public NumericAccessor(NumericAccessor other)
  {
    // The copy shares the original's protocol stream instead of opening its own.
    super(other.owner,
          170);
    this.session = other.session;

    try
    {
      copyFrom(other);
    } catch(Exception e) {}
  }

  @Override
  public AccessorBase copy() throws SQLException
  {
    return new NumericAccessor(this);
  }

  /**
   * Returns the block's row count for row 0 and 1 for later rows, which only index the arrays
   * cached by row 0.
   */
  @Override
  public int readHeader(int rsRow, boolean nextRow) throws SQLException  // returns numRows this loaded
  {
    ByteReader reader = this.session.packetBuffer;

    int numRows = 1;

    if(0 == rsRow)
    {
      if(((int)reader.readByte() & 0xff) != 12 ||
                                  ((int)reader.readShort()) != 7 ||
         ((int)reader.readByte() & 0xff) != 15 ||
                                  ((int)reader.readShort()) != 1 ||
         ((int)reader.readByte() & 0xff) != 11)
      {
        ((BinaryProtocolStatement)this.session).drainBuffer();

        throw this.session.session.protocol.errorFactory.create(7001);
      }

      numRows = reader.readInt();

      // A count of zero or less leaves values null, so every row of the block is null.
      if(numRows > 0)
      {
        this.values = new byte[numRows][];

        for(int i = 0; i < numRows; i++)
        {
          int length = reader.readInt();
          // A length of zero or less stores a null entry and reads no payload.
          if(length > 0)
          {
            this.values[i] = new byte[length];
            reader.readBytes(this.values[i], 0, this.values[i].length);
          }
          else
            this.values[i] = null;
        }
      }
      else
        this.values = null;

      if(((int)reader.readByte() & 0xff) != 11 ||
                                  ((int)reader.readShort()) != 2)
      {
        ((BinaryProtocolStatement)this.session).drainBuffer();

        throw this.session.session.protocol.errorFactory.create(7001);
      }

      int bitmapSize = reader.readInt();

      // A negative size keeps the previous block's bitmap.
      if(bitmapSize >= 0)
      {
        this.nullBitmap = new byte[bitmapSize];
        reader.readBytes(nullBitmap, 0, nullBitmap.length);
      }

      // verify we get a double null terminating the param block
      if(0 != reader.readByte() || 0 != reader.readByte())
      {
        ((BinaryProtocolStatement)this.session).drainBuffer();

        throw this.session.session.protocol.errorFactory.create(7001);
      }
    }

    if(null != this.values)
    {
      // A null entry sets length to 0 but leaves value holding whatever the previous row set.
      if(this.values[rsRow] != null)
      {
        super.length = this.values[rsRow].length;
        super.value = this.values[rsRow];
      }
      else
        super.length = 0;

      // Null requires both a missing entry and a set bitmap bit. A missing entry whose bit is
      // clear, or lies beyond the bitmap, counts as non-null with length 0.
      this.wasNull = this.values[rsRow] == null && rsRow >> 3 < this.nullBitmap.length &&
                     (this.nullBitmap[rsRow >> 3] & (1 << (rsRow & 7))) != 0;
    }
    else
      this.wasNull = true;

    return numRows;
  }

  @Override
  public final BigDecimal getBigDecimal(ErrorFactory errorFactory) throws SQLException
  {
    if(wasNull)
      return null;

    // The text is parsed exactly, so no precision is lost; text BigDecimal cannot parse throws
    // NumberFormatException.
    return new BigDecimal(getString(-1, errorFactory));
  }

  @Override
  public final boolean getBoolean(ErrorFactory errorFactory) throws SQLException
  {
    if(wasNull)
      return false;

    // Any non-zero value is true; for example, 0.5 is true, while 0 and -0.0 are false.
    return 0.0 != getDouble(errorFactory);
  }

  @Override
  public final byte getByte(ErrorFactory errorFactory) throws SQLException
  {
    if(wasNull)
      return 0;

    // The range is checked on the double before the cast truncates toward zero, so 127.9 passes
    // and returns 127 while 128.0 raises 6104.
    double v = getDouble(errorFactory);

    if(v < (double) Byte.MIN_VALUE ||
       v > (double) Byte.MAX_VALUE)
      throw errorFactory.create(6104, "22007");

    return (byte) v;
  }

  @Override
  public double getDouble(ErrorFactory errorFactory) throws SQLException
  {
    if(wasNull)
      return 0;

    // The other primitive getters build on this parse, so text that Double.parseDouble rejects
    // fails all of them with NumberFormatException.
    return Double.parseDouble(getString(Integer.MAX_VALUE, errorFactory));
  }

  @Override
  public float getFloat(ErrorFactory errorFactory) throws SQLException
  {
    if(wasNull)
      return 0;

    // Narrowing rounds to float precision, and values beyond float range become infinity.
    return (float)getDouble(errorFactory);
  }

  @Override
  public final int getInt(ErrorFactory errorFactory) throws SQLException
  {
    if(wasNull)
      return 0;

    double v = getDouble(errorFactory);

    // Checked before truncation: 3000000000 raises 6104, while -2.9 passes and returns -2.
    if(v < (double) Integer.MIN_VALUE ||
       v > (double) Integer.MAX_VALUE)
      throw errorFactory.create(6104, "22007");

    return (int) v;
  }

  @Override
  public final long getLong(ErrorFactory errorFactory) throws SQLException
  {
    if(wasNull)
      return 0;

    // Goes through BigDecimal instead of double, so values near the long limits keep every digit.
    // 9223372036854775807 passes, 9223372036854775808 raises 6104, and longValue drops any
    // fraction.
    BigDecimal v = getBigDecimal(errorFactory);

    if(v.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) < 0 ||
       v.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) > 0)
      throw errorFactory.create(6104, "22007");

    return v.longValue();
  }

  @Override
  public final short getShort(ErrorFactory errorFactory) throws SQLException
  {
    if(wasNull)
      return 0;

    double v = getDouble(errorFactory);

    // Same rule as the other narrow getters: 32767.5 passes and returns 32767, while 32768 raises
    // 6104.
    if(v < (double) Short.MIN_VALUE ||
       v > (double) Short.MAX_VALUE)
      throw errorFactory.create(6104, "22007");

    return (short) v;
  }


  private static String revision = "$Revision: #4 $";
  ProtocolStream session;
  /**
   * Raw bytes of each row in the current block; a null entry means no payload was sent.
   */
  byte[][] values;
  byte[] nullBitmap;
}
