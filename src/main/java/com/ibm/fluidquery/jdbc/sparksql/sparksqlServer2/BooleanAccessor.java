/*
 * Decodes one boolean per call from a per-row record, not a cached block. Each readHeader reads
 * that row's markers, a type byte, an optional value and its terminators straight from the stream.
 * Built from a statement, it reads the executor's stream; built from a connection, it reads the
 * connection's protocol stream.
 */
package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.ColumnAccessor;
import com.ibm.fluidquery.jdbc.sparksql.ProtocolStream;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLStatement;
import com.ibm.fluidquery.jdbc.sparksqlbase.BooleanAccessorBase;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnContext;

import java.sql.SQLException;

public class BooleanAccessor extends BooleanAccessorBase implements ColumnAccessor
{
  public BooleanAccessor(SparkSQLStatement stmt, ColumnContext opts)
  {
    super(((SparkSQLImplConnection)stmt.connection).transport,
          167);
    this.session = stmt.executor;
  }

  public BooleanAccessor(SparkSQLImplConnection conn, ColumnContext opts)
  {
    super(conn.transport,
          167);
    this.session = conn.protocolStream;
  }

  @Override
  public int getLength()
  {
    return length;
  }

  /**
   * Always reads from the stream and always returns 1, whatever rsRow is. Type 2 carries a value
   * and type 0 marks null with no payload. Any other type drains the buffer and raises 7001.
   */
  public int readHeader(int rsRow, boolean nextRow) throws SQLException  // returns numRows this loaded
  {
    if((((int)this.session.packetBuffer.readByte()) & 0xff) !=
                                                      12 ||
       ((int)this.session.packetBuffer.readShort()) != 1)
    {
      ((BinaryProtocolStatement)this.session).drainBuffer();

      throw this.session.session.protocol.errorFactory.create(7001);
    }

    byte ttype = this.session.packetBuffer.readByte();
    if(((int)ttype & 0xff) == 2)
    {
      this.wasNull = false;
      // The two bytes between the type and the value are skipped unread. A value byte of 1 is true
      // and anything else is false, and a zero byte must follow it.
      this.session.packetBuffer.skip(2);
      this.value = ((int)this.session.packetBuffer.readByte()) == 1;

      byte end = this.session.packetBuffer.readByte();

      if(((int)end) != 0)
      {
        ((BinaryProtocolStatement)this.session).drainBuffer();
        throw this.session.session.protocol.errorFactory.create(7001);
      }
    }
    else if(((int)ttype & 0xff) == 0)
      this.wasNull = true;
    else
    {
      ((BinaryProtocolStatement)this.session).drainBuffer();
      throw this.session.session.protocol.errorFactory.create(7001);
    }

    // validate we got end of document;

    byte end1 = this.session.packetBuffer.readByte();
    byte end2 = 0;
    // A second zero byte is read only when nextRow is true: false reads one terminator byte, true
    // reads two.
    if(((int)end1) == 0 && nextRow)
      end2 = this.session.packetBuffer.readByte();

    if(((int)end1) != 0 || ((int)end2 != 0))
    {
      ((BinaryProtocolStatement)this.session).drainBuffer();
      throw this.session.session.protocol.errorFactory.create(7001);
    }

    return 1;
  }

  private static String revision = "$Revision: #1 $";
  ProtocolStream session;
}
