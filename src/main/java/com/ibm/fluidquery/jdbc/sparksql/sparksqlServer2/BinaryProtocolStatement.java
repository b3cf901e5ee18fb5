/*
 * Speaks a framed binary request/reply protocol for one statement over a transport. Each request
 * sums its byte length, opens a frame with beginRequest, writes a verb constant, calls
 * flushPartial, writes numbered fields and two closing zero bytes, then flushes. Each reply is
 * checked by readHeader and then walked byte by byte: the few expected fields are handled, the
 * rest are skipped, and server messages are kept in error and thrown only after the terminating
 * zero. openSession must run first to set protocolWriter.sessionHandle, which statement and
 * metadata requests send; readReply then builds operationHandle, which fetch, metadata, poll,
 * cancel and close requests send. useV6Protocol, fixed at construction, chooses between
 * column-by-column row sets read in batches of 1024 and row-by-row structures that readValue
 * copies into a buffered reader.
 */
package com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2;

import com.ibm.fluidquery.jdbc.sparksql.ByteReader;
import com.ibm.fluidquery.jdbc.sparksql.ConnectionBase;
import com.ibm.fluidquery.jdbc.sparksql.ParamValue;
import com.ibm.fluidquery.jdbc.sparksql.ProtocolStream;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLColumn;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksql.SparkSQLStatement;
import com.ibm.fluidquery.jdbc.sparksql.buffered.ReaderBuffer;
import com.ibm.fluidquery.jdbc.sparksql.network.AbstractTransport;
import com.ibm.fluidquery.jdbc.sparksql.network.ProtocolConstants;
import com.ibm.fluidquery.jdbc.sparksql.network.SocketReader;
import com.ibm.fluidquery.jdbc.sparksqlbase.BaseConnection;
import com.ibm.fluidquery.jdbc.sparksqlbase.BaseStatement;
import com.ibm.fluidquery.jdbc.sparksqlbase.Credentials;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnContext;
import com.ibm.fluidquery.jdbc.sparksqlbase.MetaDataArguments;
import com.ibm.fluidquery.jdbc.sparksqlbase.MetaDataOptions;
import com.ibm.fluidquery.sparksqlutil.BatchEntry;
import com.ibm.fluidquery.sparksqlutil.ByteAccumulator;
import com.ibm.fluidquery.sparksqlutil.DriverException;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Inherits packetBuffer, protocolWriter and session from Server2ProtocolStream. packetBuffer is
 * reassigned by fetchResults, setResult and readValue, so each method reads it afresh rather than
 * relying on an earlier reference.
 */
public class BinaryProtocolStatement extends Server2ProtocolStream {
  private static String revision = "$Revision: #27 $";
  /**
   * Holds the SQLException built from a server message or error packet while a reply is parsed.
   * Requests clear it first, and reply loops throw it only after reading the terminating zero, so
   * the whole reply is consumed before the exception surfaces.
   */
  protected SQLException error;
  protected SparkSQLStatement statement;
  /**
   * Shared scratch array for encoded statement text, the login block and the openSession body;
   * readColumnDescriptors also overwrites its first 12 bytes with the pattern it matches. It only
   * ever grows.
   */
  protected byte[] buffer;
  /**
   * Created on first use by the older-protocol paths of queryMetadata and queryColumns, which read
   * one value at a time with it.
   */
  private StringValue stringBuffer;
  /**
   * Reset to false by ResponseInputStream.begin and checked by its read; kept on this object
   * rather than the stream.
   */
  boolean exhausted;
  /**
   * The single stream handed out by openStream, created on first use and reused afterwards.
   */
  ResponseInputStream stream;
  /**
   * Bytes read so far by ResponseInputStream, compared against its chunkLimit; begin sets it back
   * to 0.
   */
  int streamPosition;
  /**
   * True from setSecurityLayer with a protection level above 1 until clearSecurityContext;
   * drainBuffer does nothing while it is set.
   */
  boolean secured;
  /**
   * Built by buildOperationHandle and sent by closeOperation, fetchResults, getResultSetMetadata,
   * pollStatus and cancelOperation; all but cancelOperation read its length directly, so a handle
   * must exist before they are called.
   */
  protected byte[] operationHandle;
  /**
   * Set by buildOperationHandle and cleared by closeOperation once the close request is written,
   * so each handle is closed at most once.
   */
  protected boolean executePendingFlag;
  /**
   * Computed once in the constructor; selects the column-oriented paths in queryMetadata,
   * queryColumns, readRow, skipColumns, readValue and drainBuffer.
   */
  boolean useV6Protocol;
  /**
   * Created on first use with capacity 4096 and kept for later calls by the V6 paths of
   * queryMetadata and queryColumns.
   */
  private StringColumn nameBuffer;
  /**
   * typeBuffer and commentBuffer are created together the first time queryMetadata sees a
   * three-column row set.
   */
  private StringColumn typeBuffer;
  private StringColumn commentBuffer;
  /**
   * Rows in the V6 row set currently being read: reset when readRow starts a row set and set once
   * its header is read; while non-zero, drainBuffer does nothing.
   */
  int rowCount;
  /**
   * guidBytes and secretBytes hold the two byte parts read by readBinaryParts and copied into
   * operationHandle; each array is reallocated only when the received length changes.
   */
  byte[] guidBytes;
  byte[] secretBytes;

  public BinaryProtocolStatement(AbstractTransport transport,
                                 SparkSQLStatement statement) {
    // The inherited session and the statement field both refer to the same statement object.
    this.session = this.statement = statement;
    // The reader and writer are taken from the transport here; fetchResults and fetchRows fetch
    // the reader again because readValue can leave packetBuffer pointing at a buffered copy.
    packetBuffer = transport.getReader();
    protocolWriter = transport.getWriter();
    // Starts at 1024 bytes; executeStatement, login and openSession grow it when their data needs
    // more.
    buffer = new byte[1024];
    // Ordinal comparison: every protocol version declared at or after the V6 constant in
    // ProtocolVersion enables the column-oriented paths, so the enum's declaration order decides
    // this flag.
    useV6Protocol =
        ((AbstractTransport) this.statement.protocol).connection.protocolVersion.ordinal()
        >= ProtocolConstants.ProtocolVersion.QE_SPARKSQL_CLI_SERVICE_PROTOCOL_V6.ordinal();
  }

  protected void beginRequest(int length) throws SQLException {
    // Every request computes its total size up front from the exact bytes it writes and passes it
    // here, so adding or removing a write means changing that sum too.
    protocolWriter.resetHeaderPending();
    protocolWriter.beginFrame(length);
  }

  protected void resetReader() throws SQLException {
    // Called from readHeader, so each reply is parsed from the start of a new reply.
    packetBuffer.beginReply();
  }

  @Override
  public void setResult(ByteReader packetBuffer) {
    // fetchRows uses this to point packetBuffer back at the transport's reader after readValue
    // replaced it with a buffered copy.
    this.packetBuffer = packetBuffer;
  }

  /**
   * Sends the pending operationHandle with CLOSE_OPERATION_REQUEST. It does nothing unless
   * buildOperationHandle has set executePendingFlag.
   */
  @Override
  public void closeOperation() throws SQLException {
    if (!executePendingFlag) {
      return;
    }
    // finishPending runs before any byte of the new frame is written, as in most request methods
    // here.
    finishPending();
    // The sum is the verb, the 4-byte frame length, 3 bytes for byte 12 plus field number 1, the
    // handle and two zero bytes; with a 65-byte handle that is the verb length plus 74.
    int length = ProtocolConstants.CLOSE_OPERATION_REQUEST.length +
                 4 + // frame length
                 3 + // section header
                 operationHandle.length +
                 1 +
                 1;
    error = null;
    beginRequest(length);
    protocolWriter.writeBytes(ProtocolConstants.CLOSE_OPERATION_REQUEST.length,
                              ProtocolConstants.CLOSE_OPERATION_REQUEST);
    // The verb constant is written and flushPartial called before the fields; every request
    // started with beginRequest here uses this order.
    protocolWriter.flushPartial();
    // Field 1, byte 12 then short 1, carries the handle built by buildOperationHandle.
    protocolWriter.writeByte((byte) 12);
    protocolWriter.writeShort((short) 1);
    protocolWriter.writeBytes(operationHandle.length, operationHandle);
    protocolWriter.writeByte((byte) 0);
    protocolWriter.writeByte((byte) 0);
    protocolWriter.flush();
    // The flag is cleared before the reply is read, so even if the reply fails the same handle is
    // not closed again.
    executePendingFlag = false;
    readHeader(ProtocolConstants.CLOSE_OPERATION_REPLY);
    // The reply is walked until its terminating zero; only field 12 of type 1 inside the top-level
    // entry 12 is handled, through readServerMessage, and everything else is skipped. A message
    // read here stays in error, and this method returns without throwing it.
    outerloop:
    while (true) {
      byte flag = packetBuffer.readByte();
      if (0 == flag) {
        return;
      }
      switch (packetBuffer.skipValueType()) {
        case 0:
          if (12 == flag) {
            while (true) {
              byte field = packetBuffer.readByte();
              if (0 == field) {
                continue outerloop;
              }
              switch (packetBuffer.skipValueType()) {
                case 1:
                  if (12 == field) {
                    readServerMessage();
                    continue;
                  }
                  break;
                default:
                  break;
              }
              packetBuffer.skipValue(false, flag);
            }
          }
          packetBuffer.skipValue(false, flag);
          continue;
        default:
          packetBuffer.skipValue(false, flag);
          continue;
      }
    }
  }

  /**
   * At stream position 0, leftover data is drained, closeOperation runs and lastStream is
   * cleared. Otherwise packetBuffer is pointed back at the transport's stream.
   */
  @Override
  public void fetchRows(ConnectionBase cursor, int cursorType, int rows,
                        boolean next) throws SQLException {
    if (0 == packetBuffer.offset) {
      // Leftover reply bytes are discarded before closeOperation writes, so the close reply's
      // header is the next thing parsed.
      drainBuffer();
      closeOperation();
      ((AbstractTransport) packetBuffer.transport).connection.lastStream = null;
    }
    else
      setResult(packetBuffer.transport.getReader());
  }

  /**
   * Sends name as statement text under sessionHandle and reads the reply through
   * readExecuteReply. A pending close is sent first, since the reply to this request can replace
   * operationHandle.
   */
  @Override
  public void executeStatement(String name) throws SQLException {
    // Copied once; it decides both whether the optional timeout field is written and whether its 4
    // bytes are counted in the frame size.
    boolean timeoutSupported = statement.timeoutSupported;
    if (executePendingFlag)
      closeOperation();
    finishPending();
    // waitForCompletion sends a cancel only while timeoutEnabled is true, so each execution starts
    // with it off.
    statement.timeoutEnabled = false;
    // Upper bound on the encoded size: 100 characters with maxBytesPerChar 3 gives 300.
    int byteLength = name.length() *
                     ((AbstractTransport) protocolWriter.transport).maxBytesPerChar;
    // The buffer grows to name length times maxBytesPerChar, rounded up to a multiple of 64. Since +
    // binds tighter than &, this is (byteLength + 63) & ~63; for example, 100 becomes 128.
    if (byteLength > buffer.length)
      buffer = new byte[byteLength + 63 & ~0x3f];
    int bytelen;
    try {
      // encode writes the text at offset 0 of buffer and returns the bytes used; that count, not
      // the bound above, is what is sent and counted in the frame size.
      bytelen =
          ((AbstractTransport) protocolWriter.transport).protocolFactory.encode(name,
          buffer, 0);
    }
    catch (DriverException ex1) {
      // An encoding failure becomes the transport's error before any byte of this request has been
      // written.
      throw ((AbstractTransport) protocolWriter.transport).
          errorFactory.createError(ex1);
    }
    // The sum mirrors the writes: 1 + 2 + sessionHandle, then 1 + 2 + 4 + bytelen for the text, 9 for
    // writeSectionHeader, and 1 + 1 closing bytes. The optional 4 is the 1 + 2 + 1 written when
    // timeoutSupported.
    int i = ProtocolConstants.EXECUTE_REQUEST.length +
            4 + // frame length
            1 +
            2 +
            protocolWriter.sessionHandle.length +
            1 +
            2 +
            4 + // length of value
            bytelen + // encoded statement
            9 +
            1 +
            1;
    if (timeoutSupported)
      i += 4;
    error = null;
    beginRequest(i);
    protocolWriter.writeBytes(ProtocolConstants.EXECUTE_REQUEST.length,
                              ProtocolConstants.EXECUTE_REQUEST);
    protocolWriter.flushPartial();
    // Field 1 is the session handle set by openSession; it must be non-null before any statement
    // is executed.
    protocolWriter.writeByte((byte) 12);
    protocolWriter.writeShort((short) 1);
    protocolWriter.writeBytes(protocolWriter.sessionHandle.length,
                              protocolWriter.sessionHandle);
    // Field 2 is the statement text: byte 11, short 2, a 4-byte length and the encoded bytes.
    protocolWriter.writeByte((byte) 11);
    protocolWriter.writeShort((short) 2);
    protocolWriter.writeInt(bytelen); // length of value
    protocolWriter.writeBytes(bytelen, buffer);
    // Field 3 is an empty header section whose entry count is zero.
    writeSectionHeader((short) 3);
    if (timeoutSupported) {
      // The optional field 4 is a single byte 1, written only when the statement reported timeout
      // support.
      protocolWriter.writeByte((byte) 2);
      protocolWriter.writeShort((short) 4);
      protocolWriter.writeByte((byte) 1);
    }
    // Two zero bytes close the argument structure and the call; every framed request here ends
    // this way.
    protocolWriter.writeByte((byte) 0);
    protocolWriter.writeByte((byte) 0);
    protocolWriter.flush();
    // readExecuteReply builds operationHandle from the reply, may poll until completion, and
    // closes at once any statement whose queryType is not 2.
    readExecuteReply();
  }

  /**
   * Runs "describe", or "describe formatted" when isTables, on tableName. It appends one entry per
   * row to tableNames and, when they are given, to tableTypes and tableRemarks, using "" for
   * missing values. It returns the number of rows added. A connection currentSchema is prefixed as
   * schema.table.
   */
  @Override
  public int queryMetadata(String tableName,
                           ArrayList<String> tableNames,
                           ArrayList<String> tableTypes,
                           ArrayList<String> tableRemarks,
                           boolean isTables) throws SQLException {
    finishPending();
    error = null;
    if (null != ((AbstractTransport) statement.protocol).connection.currentSchema)
      tableName = ((AbstractTransport) statement.protocol).connection.currentSchema + "." + tableName;
    // V6 path: results arrive as column row sets fetched 1024 rows at a time, and a batch of fewer
    // than 1024 rows is taken as the last. With 2500 rows the batches are 1024, 1024 and 452, and
    // the third closes the operation and returns 2500.
    if (useV6Protocol) {
      executeStatement((isTables ? "describe formatted " : "describe ") + tableName);
      if (null == nameBuffer)
        nameBuffer = new StringColumn(statement, (ColumnContext) null, 4096);
      int kind = 3;
      int totalRows = 0;
      while (true) {
        // fetchResults leaves packetBuffer just past the row-set count, so the bytes read next are
        // this row set's own header.
        fetchResults(1024);
        int columns;
        // The row set must start with byte 15, type 3, byte 12 and a column count of 1 or 3;
        // anything else breaks out to the drain and 7001 error after the loop.
        if (15 != packetBuffer.readByte() ||
            3 != packetBuffer.skipValueType() ||
            12 != packetBuffer.readByte() ||
            (columns = packetBuffer.readInt()) != 1 && columns != 3) {
          break;
        }
        // readHeader returns the number of rows in this column; its boolean is true only for the
        // last column read, which is the name column when it is the only one.
        int sectionRows = nameBuffer.readHeader(0, 1 == columns);
        // Type and comment headers are read after the name, in column order, with the comment
        // column marked as the last.
        if (3 == columns) {
          if (null == typeBuffer) {
            typeBuffer = new StringColumn(statement, (ColumnContext) null, 4096);
            commentBuffer = new StringColumn(statement, (ColumnContext) null, 4096);
          }
          typeBuffer.readHeader(0, false);
          commentBuffer.readHeader(0, true);
        }
        rowsRead:
        {
          if (sectionRows > 0) {
            totalRows += sectionRows;
            if (1 == columns) {
              // a single column carries name, type and remark separated by tabs
              int ii = 0;
              while (true) {
                String v = nameBuffer.getString(1023,
                    ((BaseConnection) ((BaseStatement) statement).connection).errorFactory);
                // A row such as "id\tint\tkey" gives name "id", type "int" and remark "key"; "id"
                // alone gives "" for type and remark, and a null value gives "" for all three.
                String[] e = null == v ? null : v.split("\t");
                tableNames.add(null != e && e.length != 0 && null != e[0] ? e[0].trim() : "");
                if (null != tableTypes)
                  tableTypes.add(null != e && e.length > 1 && null != e[1] ? e[1].trim() : "");
                if (null != tableRemarks)
                  tableRemarks.add(null != e && e.length > 2 && null != e[2] ? e[2].trim() : "");
                // After the last row the labelled block is left, which skips the three-column
                // loop; otherwise the name column is positioned on row ii, again as the last
                // column.
                if (++ii == sectionRows)
                  break rowsRead;
                nameBuffer.readHeader(ii, true);
              }
            }
            // Three-column rows: the name is always read, while the type and comment readers are
            // moved to the next row only when their lists are given; null values become "".
            int ii = 0;
            while (true) {
              String v = nameBuffer.getString(1023,
                  ((BaseConnection) ((BaseStatement) statement).connection).errorFactory);
              tableNames.add(null == v ? "" : v);
              if (null != tableTypes) {
                String type = typeBuffer.getString(1023,
                    ((BaseConnection) ((BaseStatement) statement).connection).errorFactory);
                tableTypes.add(null == type ? "" : type);
              }
              if (null != tableRemarks) {
                String remark = commentBuffer.getString(1023,
                    ((BaseConnection) ((BaseStatement) statement).connection).errorFactory);
                tableRemarks.add(null == remark ? "" : remark);
              }
              if (++ii == sectionRows)
                break;
              nameBuffer.readHeader(ii, false);
              if (null != tableTypes)
                typeBuffer.readHeader(ii, false);
              if (null != tableRemarks)
                commentBuffer.readHeader(ii, true);
            }
          }
        }
        // Every row set, including one with no rows, ends with three zero bytes; anything else is
        // rejected with 7001.
        if (0 != packetBuffer.readByte() ||
            0 != packetBuffer.readByte() ||
            0 != packetBuffer.readByte()) {
          throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
        }
        if (sectionRows < 1024) {
          // The describe operation is closed before returning, so its handle is released once the
          // last batch is read.
          closeOperation();
          return totalRows;
        }
      }
      // Reached only through the header-mismatch break above: the rest of the reply is drained
      // before the 7001 error.
      drainBuffer();
      throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
    }
    // Older protocol: fetchResults(Integer.MAX_VALUE) returns the rows of one batch and leaves the
    // reader at the first row; the loop ends when a batch has no rows.
    if (null == stringBuffer)
      stringBuffer = new StringValue(statement, (ColumnContext) null, 4096);
    executeStatement((isTables ? "describe formatted " : "describe ") + tableName);
    int totalRows = 0;
    for (int rows = fetchResults(Integer.MAX_VALUE);
         rows != 0;
         rows = fetchResults(Integer.MAX_VALUE)) {
      totalRows += rows;
      for (int ii = 0; ii < rows; ii++) {
        // Each row must be byte 15, type 1, byte 12 and exactly three columns; the three values
        // are then read in turn with stringBuffer, the last one marked true.
        if (15 != packetBuffer.readByte() ||
            1 != packetBuffer.skipValueType() ||
            12 != packetBuffer.readByte() ||
            3 != packetBuffer.readInt()) {
          drainBuffer();
          throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
        }
        // The name is trimmed; a null type or remark becomes "", and each value is read even when
        // its list is null so the reader stays aligned on the next row.
        stringBuffer.readHeader(1, false);
        tableNames.add(stringBuffer.getString(1024,
            ((BaseConnection) ((BaseStatement) statement).connection).errorFactory).trim());
        stringBuffer.readHeader(1, false);
        if (null != tableTypes) {
          if (stringBuffer.isNull())
            tableTypes.add("");
          else
            tableTypes.add(stringBuffer.getString(1024,
                ((BaseConnection) ((BaseStatement) statement).connection).errorFactory).trim());
        }
        stringBuffer.readHeader(1, true);
        if (null != tableRemarks) {
          if (stringBuffer.isNull())
            tableRemarks.add("");
          else
            tableRemarks.add(stringBuffer.getString(1024,
                ((BaseConnection) ((BaseStatement) statement).connection).errorFactory).trim());
        }
      }
      // Each batch ends with three zero bytes, checked after all its rows.
      if (0 != packetBuffer.readByte() ||
          0 != packetBuffer.readByte() ||
          0 != packetBuffer.readByte()) {
        throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
      }
    }
    closeOperation();
    return totalRows;
  }

  @Override
  public int fetchResults(int fetchMax) throws SQLException {
    int rows = 0;
    // When the stream was last used by a different result set than the current one, its pending
    // data is finished first; the current result set then becomes lastStream.
    SparkSQLImplConnection connection =
        ((AbstractTransport) protocolWriter.transport).connection;
    ConnectionBase last = connection.lastStream;
    ConnectionBase current = connection.currentResultSet;
    if (null != last && null != current && last != current)
      finishPending();
    // The reader is taken afresh from the transport because readValue may have left packetBuffer
    // pointing at a buffered copy.
    packetBuffer = connection.transport.getReader();
    connection.lastStream = connection.currentResultSet;
    // The sum is the verb, the 4-byte frame length, 3 bytes for field 1's header, the handle, 7
    // and 11 bytes for the two typed fields written below, and 2 closing zeros.
    int all = ProtocolConstants.READ_REQUEST.length +
              4 + 3 +
              operationHandle.length +
              7 +
              11 +
              2;
    error = null;
    beginRequest(all);
    protocolWriter.writeBytes(ProtocolConstants.READ_REQUEST.length,
                              ProtocolConstants.READ_REQUEST);
    protocolWriter.flushPartial();
    protocolWriter.writeByte((byte) 12);
    protocolWriter.writeShort((short) 1);
    protocolWriter.writeBytes(operationHandle.length, operationHandle);
    // Field 2 is always 0 and field 3 is the row limit; queryMetadata and queryColumns pass 1024
    // on V6 and Integer.MAX_VALUE otherwise.
    protocolWriter.writeTypedInt((short) 2, 0);
    protocolWriter.writeTypedLong((short) 3, fetchMax);
    protocolWriter.writeByte((byte) 0);
    protocolWriter.writeByte((byte) 0);
    protocolWriter.flush();
    readHeader(ProtocolConstants.READ_REPLY);
    // A reply whose first byte is zero carries no result and yields 0 rows.
    if (0 == packetBuffer.readByte())
      return 0;
    packetBuffer.skipValueType();
    // Server messages, field 12 of type 1, go to error, and a flag 2 of type 2 skips one byte;
    // inside entry 12 of type 3 the search is for field 15 of type 2.
    outerloop:
    while (true) {
      byte flag = packetBuffer.readByte();
      // If the reply ends without field 15, one more byte is skipped and any stored server error
      // is thrown; otherwise 0 rows are returned.
      if (0 == flag) {
        packetBuffer.skip(1);
        if (null != error)
          throw error;
        return rows;
      }
      switch (packetBuffer.skipValueType()) {
        case 1:
          if (12 == flag) {
            readServerMessage();
            continue;
          }
          break;
        case 2:
          if (2 == flag) {
            packetBuffer.skip(1);
            continue;
          }
          break;
        case 3:
          if (12 == flag) {
            while (true) {
              byte field = packetBuffer.readByte();
              if (0 == field) {
                continue outerloop;
              }
              switch (packetBuffer.skipValueType()) {
                case 2:
                  if (15 == field) {
                    packetBuffer.readByte();
                    // The reader is left right after this count, so callers parse rows straight
                    // from packetBuffer. In V6 a zero count returns 1 and the caller then reads
                    // the row-set header; otherwise a zero count must be followed by three zero
                    // bytes and 0 is returned.
                    int count = packetBuffer.readInt();
                    if (0 == count) {
                      if (useV6Protocol)
                        return 1;
                      if (0 != packetBuffer.readByte() ||
                          0 != packetBuffer.readByte() ||
                          0 != packetBuffer.readByte()) {
                        throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
                      }
                    }
                    return count;
                  }
                  packetBuffer.skipValue(false, field);
                  continue;
                default:
                  packetBuffer.skipValue(true, field);
                  continue;
              }
            }
          }
          break;
        default:
          break;
      }
      packetBuffer.skipValue(false, flag);
    }
  }

  /**
   * Sends METADATA_REQUEST with the operation handle. Column descriptors found in the reply replace
   * statement.resultSet through readColumnDescriptors.
   */
  @Override
  public void getResultSetMetadata() throws SQLException {
    finishPending();
    // The sum is the verb, the 4-byte frame length, 1 + 2 for field 1's header, the handle and two
    // closing zeros.
    int length =
      ProtocolConstants.METADATA_REQUEST.length +
      4 + // frame length
      1 +
      2 +
      operationHandle.length +
      1 +
      1;
    error = null;
    beginRequest(length);
    protocolWriter.writeBytes(ProtocolConstants.METADATA_REQUEST.length,
                              ProtocolConstants.METADATA_REQUEST);
    protocolWriter.flushPartial();
    protocolWriter.writeByte((byte) 12);
    protocolWriter.writeShort((short) 1);
    protocolWriter.writeBytes(operationHandle.length, operationHandle);
    protocolWriter.writeByte((byte) 0);
    protocolWriter.writeByte((byte) 0);
    protocolWriter.flush();
    readHeader(ProtocolConstants.METADATA_REPLY);
    // Only member 15 of type 1 inside field 12 of type 2 is handled: when the byte after it is 12,
    // the next int is the column count that readColumnDescriptors reads. Server messages go to
    // error and are thrown when the reply ends.
    outerloop:
    while (true) {
      byte flag = packetBuffer.readByte();
      if (0 == flag) {
        if (null != error)
          throw error;
        return;
      }
      switch (packetBuffer.skipValueType()) {
        case 0:
          if (12 == flag) {
            sectionloop:
            while (true) {
              byte field = packetBuffer.readByte();
              if (0 == field) {
                continue outerloop;
              }
              switch (packetBuffer.skipValueType()) {
                case 1:
                  if (12 == field) {
                    readServerMessage();
                    continue;
                  }
                  break;
                case 2:
                  if (12 == field) {
                    while (true) {
                      byte member = packetBuffer.readByte();
                      if (0 == member) {
                        continue sectionloop;
                      }
                      switch (packetBuffer.skipValueType()) {
                        case 1:
                          if (15 == member) {
                            flag = packetBuffer.readByte();
                            if (0 == flag) {
                              break;
                            }
                            if (12 == flag) {
                              readColumnDescriptors(packetBuffer.readInt());
                            }
                            continue;
                          }
                          break;
                        default:
                          break;
                      }
                      packetBuffer.skipValue(false, flag);
                    }
                  }
                  break;
                default:
                  break;
              }
              packetBuffer.skipValue(false, flag);
            }
          }
          packetBuffer.skipValue(false, flag);
          continue;
        default:
          packetBuffer.skipValue(false, flag);
          continue;
      }
    }
  }

  /**
   * Runs "show" on tableName, appends the first column of every row to columnNames, and returns
   * the rows added. The name "tables" becomes "tables in <currentSchema>", and with nested-table
   * support more columns per row are expected depending on the server version.
   */
  @Override
  public int queryColumns(String tableName,
                          ArrayList<String> columnNames) throws SQLException {
    if (useV6Protocol) {
      // nested, nesteddescriptors and kind describe the expected "show tables" row set; kind is
      // the number of columns, 1 by default.
      boolean nested = false;
      boolean nesteddescriptors = false;
      int kind = 1;
      StringColumn descriptors = null;
      BitAccessor isLeaf = null;
      if (tableName.equals("tables")) {
        SparkSQLImplConnection connection = ((AbstractTransport) statement.protocol).connection;
        if (connection.supportsNestedTables) {
          // Nested output is expected unless the server version is at most 1 with a minor below 3:
          // 1.2 gives false, while 1.3 and 2.0 give true. Each true step adds one column to kind
          // and one reader.
          nested = (connection.serverMajorVersion <= 1) &&
            (connection.serverMinorVersion < 3) ? false : true;
          if (nested) {
            kind++;
            isLeaf = new BitAccessor(statement, null);
            // Descriptors are expected from server version 2.1 on: 2.0 and 1.5 give false, while
            // 2.1 and 3.0 give true and make kind 3.
            nesteddescriptors = (connection.serverMajorVersion <= 2) &&
                ((connection.serverMajorVersion != 2) ||
                 (connection.serverMinorVersion < 1)) ? false : true;
            if (nesteddescriptors) {
              kind++;
              descriptors = new StringColumn(statement, (ColumnContext) null, 4096);
            }
          }
        }
        tableName = tableName + " in " + connection.currentSchema;
      }
      executeStatement("show " + tableName);
      if (null == nameBuffer)
        nameBuffer = new StringColumn(statement, (ColumnContext) null, 4096);
      int totalRows = 0;
      while (true) {
        fetchResults(1024);
        // All four header values are read before the check; a multi-column row set must have
        // exactly kind columns.
        byte delim = packetBuffer.readByte();
        short value = packetBuffer.skipValueType();
        byte field = packetBuffer.readByte();
        int columns = packetBuffer.readInt();
        if ((15 != delim) ||
            (3 != value) ||
            (12 != field) ||
            (columns > 1 && kind != columns))
          break;
        // A single-column row set overrides the expectations, so only names are read and the name
        // column is treated as the last one.
        if (columns == 1) {
          nesteddescriptors = false;
          nested = false;
        }
        // Headers are read in column order: descriptors when present, then the name, then the
        // BitAccessor column as the last.
        if (nesteddescriptors) {
          descriptors.readHeader(0, false);
        }
        int count = nameBuffer.readHeader(0, !nested);
        if (nested) {
          isLeaf.readHeader(0, true);
        }
        // Only the name column is moved from row to row, and only names are added to columnNames.
        if (count > 0) {
          totalRows = totalRows + count;
          int ii = 0;
          while (true) {
            columnNames.add(nameBuffer.getString(1023,
                ((BaseConnection) ((BaseStatement) statement).connection).errorFactory));
            if (++ii == count)
              break;
            nameBuffer.readHeader(ii, !nested);
          }
        }
        if ((0 != packetBuffer.readByte()) ||
            (0 != packetBuffer.readByte()) ||
            (0 != packetBuffer.readByte()))
          throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
        // A batch of fewer than 1024 rows is the last: the operation is closed and the running
        // total returned.
        if (count < 1024) {
          closeOperation();
          return totalRows;
        }
      }
      drainBuffer();
      throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
    }
    // Older protocol: each row must start with byte 15, type 1 and byte 12, with at least one
    // column; the first value is kept and the rest are consumed.
    if (null == stringBuffer)
      stringBuffer = new StringValue(statement, (ColumnContext) null, 4096);
    executeStatement("show " + tableName);
    int rows = fetchResults(Integer.MAX_VALUE);
    int totalRows = 0;
    for (; 0 != rows; rows = fetchResults(Integer.MAX_VALUE)) {
      totalRows = totalRows + rows;
      for (int ii = 0; ii < rows; ii++) {
        if ((15 != packetBuffer.readByte()) ||
            (1 != packetBuffer.skipValueType()) ||
            (12 != packetBuffer.readByte())) {
          drainBuffer();
          throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
        }
        int columns = packetBuffer.readInt();
        if (columns < 1) {
          drainBuffer();
          throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
        }
        // With one column it is read as the last; with three, the first is kept, one middle value
        // is consumed and the third is read as the last.
        if (1 == columns) {
          stringBuffer.readHeader(1, true);
          columnNames.add(stringBuffer.getString(1023,
              ((BaseConnection) ((BaseStatement) statement).connection).errorFactory));
        }
        else {
          stringBuffer.readHeader(1, false);
          columnNames.add(stringBuffer.getString(1023,
              ((BaseConnection) ((BaseStatement) statement).connection).errorFactory));
          for (int jj = 1; jj < columns - 1; jj++)
            stringBuffer.readHeader(1, false);
          stringBuffer.readHeader(1, true);
        }
      }
      if ((0 != packetBuffer.readByte()) ||
          (0 != packetBuffer.readByte()) ||
          (0 != packetBuffer.readByte()))
        throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
    }
    closeOperation();
    return totalRows;
  }

  @Override
  public void finishExecute() throws SQLException {
    // Reads the reply of a statement already sent and then closes it; closeOperation sends nothing
    // if readReply already closed it or no handle was built.
    readExecuteReply();
    closeOperation();
  }

  @Override
  public void readRow(boolean reply) throws SQLException {
    MetaDataOptions metadata = statement.resultSet;
    // Columns are numbered from 1; each column's valueHandler reads its own header for the row,
    // and only the last column is passed true.
    int columnCount = metadata.getColumnCount(0);
    // In the older protocol flag is the position handed to the first column, and each readHeader
    // returns the value handed to the next.
    int flag = 1;
    error = null;
    if (useV6Protocol) {
      ConnectionBase stream = ((AbstractTransport) statement.protocol).connection.currentResultSet;
      int position = stream.getPosition();
      // At position 0 a new row set starts: rowCount is reset and the header must name exactly
      // columnCount columns.
      if (0 == position) {
        rowCount = 0;
        // start of new rowset
        if ((15 != packetBuffer.readByte()) ||
            (3 != packetBuffer.skipValueType()) ||
            (12 != packetBuffer.readByte()) ||
            (columnCount != packetBuffer.readInt())) {
          drainBuffer();
          throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
        }
      }
      for (int ii = 1; ii < columnCount; ii++)
        ((SparkSQLColumn) metadata.getColumn(ii)).valueHandler.readHeader(position, false);
      // In V6 the last column's readHeader returns the number of rows in the row set.
      int rows = ((SparkSQLColumn) metadata.getColumn(columnCount)).valueHandler.
                    readHeader(position, true);
      if (0 == position) {
        // At position 0 fetchOffset becomes rows - 1, and when rows is below the stream's row
        // count hasMoreRows is set to rows != 0: 300 rows under a count of 1024 sets it true, and
        // 0 rows sets it false.
        stream.fetchOffset = rows - 1;
        if (rows < stream.getRowCount())
          stream.hasMoreRows = 0 != rows;
        // The row set's three trailing zero bytes are checked once, when the row set is first
        // read.
        if ((0 != packetBuffer.readByte()) ||
            (0 != packetBuffer.readByte()) ||
            (0 != packetBuffer.readByte()))
          throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
        // Storing rows keeps drainBuffer from discarding data while this row set is being read.
        this.rowCount = rows;
      }
    }
    else {
      // Older protocol: every row carries its own header with the column count.
      if ((15 != packetBuffer.readByte()) ||
          (1 != packetBuffer.skipValueType()) ||
          (12 != packetBuffer.readByte()) ||
          (columnCount != packetBuffer.readInt())) {
        drainBuffer();
        throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
      }
      for (int ii = 1; ii < columnCount; ii++)
        flag = ((SparkSQLColumn) metadata.getColumn(ii)).valueHandler.readHeader(flag, false);
      ((SparkSQLColumn) metadata.getColumn(columnCount)).valueHandler.readHeader(flag, true);
      // When reply is true this row is the last in the reply, and the three closing zero bytes are
      // checked.
      if (reply &&
          ((0 != packetBuffer.readByte()) ||
           (0 != packetBuffer.readByte()) ||
           (0 != packetBuffer.readByte()))) {
        throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
      }
    }
  }

  public void skipColumns(boolean reply)
      throws SQLException {
    // V6 row sets are read column by column, so there is no single row here to skip.
    if (useV6Protocol)
      return;
    MetaDataOptions metadata = statement.resultSet;
    int columnCount = metadata.getColumnCount(0);
    int valueSize = 0;
    int fieldId = 0;
    int valueType = 0;
    // The first 8 bytes must equal the fixed constant combined by OR with the column count, so a
    // row with a different number of columns fails with 7001.
    if ((0xf00010c00000000L | columnCount) != packetBuffer.readLong()) {
      drainBuffer();
      throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
    }

    // Each column's expected field id, value flag and size come from its handler type; a type not
    // listed keeps the values of the previous column, or zeros for the first.
    for (int ii = 1; ii <= columnCount; ii++) {
      int dataType = ((SparkSQLColumn) metadata.getColumn(ii)).valueHandler.getType();
      // field id, value type and value size for each column type
      switch (dataType) {
        case 160:
        case 170:
          fieldId = 7;
          valueType = 11;
          valueSize = -1;
          break;
        case 161:
          fieldId = 4;
          valueType = 8;
          valueSize = 8;
          break;
        case 162:
          fieldId = 5;
          valueType = 10;
          valueSize = 12;
          break;
        case 163:
          fieldId = 3;
          valueType = 6;
          valueSize = 6;
          break;
        case 164:
          fieldId = 2;
          valueType = 3;
          valueSize = 5;
          break;
        case 165:
        case 166:
          fieldId = 6;
          valueType = 4;
          valueSize = 12;
          break;
        case 167:
          fieldId = 1;
          valueType = 2;
          valueSize = 5;
          break;
        case 168:
          fieldId = 7;
          valueType = 11;
          valueSize = -1;
          break;
        default:
          break;
      }
      // A valueSize of -1 marks a length-prefixed value: two bytes are skipped, a length is read,
      // and length + 2 more bytes are skipped. For example, a length of 10 consumes 2 + 4 + 12
      // bytes.
      if (12 != packetBuffer.readByte()) {
        drainBuffer();
        throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
      }
      // The value type read after byte 12 must equal the expected field id.
      short type = packetBuffer.skipValueType();
      if (fieldId != type) {
        // Type 163 may also arrive with field id 4. It is then sized like 161, with flag 8 and 8
        // data bytes.
        if (dataType != 163 || type != 4) {
          drainBuffer();
          throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
        }
        valueType = 8;
        valueSize = 8;
      }
      // A flag equal to the expected value type means a value follows: fixed sizes are skipped
      // directly, and a size of -1 means a length-prefixed value.
      byte flag = packetBuffer.readByte();
      if (valueType == flag) {
        if (0 < valueSize)
          packetBuffer.skip(valueSize);
        else {
          packetBuffer.skip(2);
          valueSize = packetBuffer.readInt();
          valueSize += 2;
          packetBuffer.skip(valueSize);
        }
      }
      else {
        // Any flag other than the expected valueType must be 0 followed by a second 0 byte, and
        // that pair takes the place of the value.
        if (0 != flag) {
          drainBuffer();
          throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
        }
        if (0 != packetBuffer.readByte()) {
          drainBuffer();
          throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
        }
      }
    }

    // One zero byte closes the row.
    if (0 != packetBuffer.readByte())
      throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);

    // When reply is true, the three closing zero bytes of the reply follow.
    if (reply &&
        ((0 != packetBuffer.readByte()) ||
        (0 != packetBuffer.readByte()) ||
        (0 != packetBuffer.readByte())))
      throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
  }

  protected void readExecuteReply() throws SQLException {
    // getTables and getColumns call readReply directly with their own reply verbs and share this
    // handle and completion logic.
    readReply(ProtocolConstants.EXECUTE_REPLY);
  }

  /**
   * Reads the reply to an execute-style request. Server messages become error, the parts read by
   * readBinaryParts form the operation handle, the int in field 2 supplies operationType and the
   * byte in field 3 supplies hasResultSet for buildOperationHandle.
   */
  protected void readReply(byte[] verb) throws SQLException {
    // Defaults used when the reply lacks those members: operationType 0, hasResultSet 0 and no
    // handle.
    int operationType = 0;
    byte hasResultSet = 0;
    boolean hasHandle = false;
    error = null;
    readHeader(verb);
    outerloop:
    while (true) {
      byte flag = packetBuffer.readByte();
      if (0 == flag) {
        // buildOperationHandle runs before any stored error is thrown. The operation handle from
        // this reply is kept, and a later closeOperation() or cancelOperation() can send it.
        if (hasHandle)
          buildOperationHandle(operationType, hasResultSet);
        if (null != error)
          throw error;
        // A reply with hasResultSet 1 to a statement whose queryType is still 0 marks it as
        // queryType 2. That also keeps closeOperation() from being sent below.
        if (statement.queryType == 0 && hasResultSet == 1)
          statement.queryType = 2;
        // Reached only when no error was stored: queries that got a handle are polled until they
        // leave the running and pending states.
        if (statement.isQuery && hasHandle)
          waitForCompletion();
        // For any other queryType, closeOperation() is issued at once. It sends nothing unless
        // buildOperationHandle above set executePendingFlag.
        if (2 != statement.queryType)
          closeOperation();
        return;
      }
      // Inside entry 12 of type 0, field 12 of type 1 is a server message and field 12 of type 2
      // holds the operation members.
      switch (packetBuffer.skipValueType()) {
        case 0:
          if (12 == flag) {
            sectionloop:
            while (true) {
              byte field = packetBuffer.readByte();
              if (0 == field) {
                continue outerloop;
              }
              switch (packetBuffer.skipValueType()) {
                case 1:
                  if (12 == field) {
                    readServerMessage();
                    continue;
                  }
                  break;
                case 2:
                  if (12 == field) {
                    while (true) {
                      byte member = packetBuffer.readByte();
                      if (0 == member) {
                        continue sectionloop;
                      }
                      switch (packetBuffer.skipValueType()) {
                        case 1:
                          if (12 == member) {
                            // Member 12 of type 1 holds the two byte parts; one further byte after
                            // them is skipped.
                            hasHandle = readBinaryParts();
                            packetBuffer.skip(1);
                            continue;
                          }
                          break;
                        case 2:
                          if (8 == member) {
                            operationType = packetBuffer.readInt();
                            continue;
                          }
                          break;
                        case 3:
                          if (2 == member) {
                            hasResultSet = packetBuffer.readByte();
                            continue;
                          }
                          break;
                        case 4:
                          if (4 == member) {
                            // Member 4 of type 4 is a long that is read and discarded.
                            packetBuffer.readLong();
                            continue;
                          }
                          break;
                        default:
                          break;
                      }
                      packetBuffer.skipValue(false, flag);
                    }
                  }
                  break;
                default:
                  break;
              }
              packetBuffer.skipValue(false, flag);
            }
          }
          packetBuffer.skipValue(false, flag);
          continue;
        default:
          packetBuffer.skipValue(false, flag);
          continue;
      }
    }
  }

  /**
   * Reads two length-prefixed byte fields, each introduced by byte 11, into guidBytes and
   * secretBytes, and returns true if either was non-empty. An array is reallocated only when the
   * length differs.
   */
  final boolean readBinaryParts() throws SQLException {
    boolean parts = false;
    // Each part is byte 11, a type that is read and ignored, a 4-byte length and the bytes.
    if (11 != packetBuffer.readByte())
      throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
    packetBuffer.skipValueType();
    int length = packetBuffer.readInt();
    // A zero or negative length leaves the array from an earlier reply in place, so
    // buildOperationHandle uses it again.
    if (length > 0) {
      if ((null == guidBytes) || (guidBytes.length != length))
        guidBytes = new byte[length];
      packetBuffer.readBytes(guidBytes, 0, length);
      parts = true;
    }
    if (11 != packetBuffer.readByte())
      throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
    packetBuffer.skipValueType();
    length = packetBuffer.readInt();
    if (length > 0) {
      if ((null == secretBytes) || (secretBytes.length != length))
        secretBytes = new byte[length];
      packetBuffer.readBytes(secretBytes, 0, length);
      parts = true;
    }
    return parts;
  }

  /**
   * Builds operationHandle, the handle later requests on this operation send, and sets
   * executePendingFlag so closeOperation() will send it. The size is 13 + guid + 7 + secret + 13; for
   * example, 16-byte parts give 65.
   */
  final void buildOperationHandle(int operationType, int hasResultSet) {
    int handleLength = 0;
    handleLength += 13;
    handleLength += guidBytes.length;
    handleLength += 3;
    handleLength += 4;
    handleLength += secretBytes.length;
    handleLength += 13;
    // The array is reused when the size matches and replaced otherwise.
    if ((null == operationHandle) || (operationHandle.length != handleLength))
      operationHandle = new byte[handleLength];
    int index = 0;
    // Nine fixed prefix bytes, then the first part's length as a 4-byte big-endian int: a 16-byte
    // part writes 0, 0, 0, 16.
    operationHandle[index++] = 12;
    operationHandle[index++] = 0;
    operationHandle[index++] = 1;
    operationHandle[index++] = 12;
    operationHandle[index++] = 0;
    operationHandle[index++] = 1;
    operationHandle[index++] = 11;
    operationHandle[index++] = 0;
    operationHandle[index++] = 1;
    int length = guidBytes.length;
    operationHandle[index++] = (byte) (length >> 24);
    operationHandle[index++] = (byte) (length >> 16);
    operationHandle[index++] = (byte) (length >> 8);
    operationHandle[index++] = (byte) length;
    System.arraycopy(guidBytes, 0, operationHandle, index, length);
    index = index + length;
    // Three fixed bytes introduce the second part, followed by its big-endian length and its
    // bytes.
    operationHandle[index++] = 11;
    operationHandle[index++] = 0;
    operationHandle[index++] = 2;
    length = secretBytes.length;
    operationHandle[index++] = (byte) (length >> 24);
    operationHandle[index++] = (byte) (length >> 16);
    operationHandle[index++] = (byte) (length >> 8);
    operationHandle[index++] = (byte) length;
    System.arraycopy(secretBytes, 0, operationHandle, index, length);
    index = index + length;
    // The tail is 13 bytes: 0, 8, 0, 2 and operationType in four bytes, then 2, 0, 3 and
    // hasResultSet, then the final 0.
    operationHandle[index++] = 0;
    operationHandle[index++] = 8;
    operationHandle[index++] = 0;
    operationHandle[index++] = 2;
    operationHandle[index++] = (byte) (operationType >> 24);
    operationHandle[index++] = (byte) (operationType >> 16);
    operationHandle[index++] = (byte) (operationType >> 8);
    operationHandle[index++] = (byte) operationType;
    operationHandle[index++] = 2;
    operationHandle[index++] = 0;
    operationHandle[index++] = 3;
    operationHandle[index++] = (byte) hasResultSet;
    operationHandle[index++] = 0;
    executePendingFlag = true;
  }

  // checks the reply header: version, message type, name and sequence id
  protected void readHeader(byte[] verb) throws SQLException {
    boolean valid = true;
    try {
      resetReader();
      // The first short must be -32767; any other value marks the reply invalid.
      valid = packetBuffer.skipValueType() == -32767;
      if (valid) {
        // The second short selects the reply kind: 2 is a normal reply, 3 skips a length-prefixed
        // name and 4 more bytes and then reads an error packet into error, and anything else is
        // invalid.
        switch (packetBuffer.skipValueType()) {
          case 2:
            break;
          case 3:
            packetBuffer.skip(packetBuffer.readInt() + 4);
            readErrorPacket();
            valid = false;
            break;
          default:
            valid = false;
            break;
        }
      }
      // The verb length, the verb bytes and the sequence id must then all match; the first
      // mismatch stops further checks.
      if (valid)
        valid = verb.length == packetBuffer.readInt();
      if (valid)
        valid = packetBuffer.matchBytes(verb, verb.length);
      if (valid)
        valid = packetBuffer.readInt() == ((AbstractTransport) statement.protocol).sequenceId;
    }
    finally {
      // On any failure, including an exception from the reader, error defaults to 7001 unless an
      // error packet already set it, and the rest of the reply is drained.
      if (!valid) {
        if (null == error)
          error = ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
        drainBuffer();
      }
    }
    if (null != error)
      throw error;
  }

  protected void readErrorPacket() throws SQLException {
    // Fields by value type: 1 is the message, 2 the vendor code and 3 a state, where "08S01"
    // becomes "01000"; other types are ignored.
    String state = "HY000";
    String message = null;
    int code = 0;
    for (byte flag = packetBuffer.readByte();
         0 != flag;
         flag = packetBuffer.readByte()) {
      switch (packetBuffer.skipValueType()) {
        case 1:
          message = packetBuffer.readPrefixedString();
          break;
        case 2:
          code = packetBuffer.readInt();
          break;
        case 3:
          state = packetBuffer.readPrefixedString();
          if (state.equals("08S01"))
            state = "01000";
          break;
        default:
          break;
      }
    }
    String[] tags = new String[] {message};
    // The error is 6001 with the message as its only tag and a SQL state from mapSqlState applied
    // to the message.
    error = ((AbstractTransport) statement.protocol).errorFactory.createError(6001,
        tags,
        mapSqlState((SparkSQLImplConnection) ((BaseStatement) statement).connection,
                    message),
        code);
  }

  /**
   * Reads rows column descriptors from the metadata reply and replaces statement.resultSet with a
   * new MetaDataOptions holding one column for each descriptor with a known type; any malformed
   * descriptor drains the reply and raises 7001.
   */
  private final void readColumnDescriptors(int rows)
      throws SQLException {
    String schema = "";
    int type = 0;
    // The 12 bytes that must follow every column name are built once at the start of buffer and
    // compared with matchBytes.
    buffer[0] = 12;
    buffer[1] = 0;
    buffer[2] = 2;
    buffer[3] = 15;
    buffer[4] = 0;
    buffer[5] = 1;
    buffer[6] = 12;
    buffer[7] = buffer[8] = buffer[9] = 0;
    buffer[10] = 1;
    buffer[11] = 12;
    statement.resultSet = new MetaDataOptions();
    int ii = 0;
    while (ii < rows) {
      byte field = 0;
      int precision = -1;
      int scale = -1;
      if ((11 == packetBuffer.readByte()) &&
          (1 == packetBuffer.skipValueType())) {
        String column = packetBuffer.readPrefixedString();
        // The name is split at its last dot: "db.t.c" gives schema "db.t" and column "c". A name
        // without a dot, or with one only at index 0, keeps the schema of the previous descriptor,
        // "" for the first.
        int count = column.lastIndexOf(".");
        if (count > 0) {
          schema = column.substring(0, count);
          column = column.substring(count + 1);
        }
        if (!packetBuffer.matchBytes(buffer, 12)) {
          drainBuffer();
          throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
        }
        // A type section of kind 1 gives a type code and the next field byte; kinds 2 to 6 are
        // skipped up to their zero and marked type -1, so the descriptor is consumed but no column
        // is added.
        switch (packetBuffer.skipValueType()) {
          case 1:
            if (8 == packetBuffer.readByte() &&
                1 == packetBuffer.skipValueType()) {
              type = packetBuffer.readInt();
              field = packetBuffer.readByte();
              break;
            }
            drainBuffer();
            throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
            for (field = packetBuffer.readByte();
                 0 != field;
                 field = packetBuffer.readByte()) {
              packetBuffer.skipValue(false, field);
            }
            type = -1;
            break;
          default:
            break;
        }
        // Field 12 means a qualifier map follows: byte 13, key type 11, value type 12, then the
        // entry count. Otherwise the field must be 0 and two zero bytes follow.
        if (12 == field) {
          // type qualifiers: a map of names to values
          packetBuffer.skip(2);
          if (13 != packetBuffer.readByte()) {
            drainBuffer();
            throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
          }
          packetBuffer.skip(2);
          byte keyType = packetBuffer.readByte();
          byte valueType = packetBuffer.readByte();
          if (11 != keyType || 12 != valueType) {
            drainBuffer();
            throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
          }
          int qualifiers = packetBuffer.readInt();
          for (int jj = 0; jj < qualifiers; jj++) {
            // Each key must be the length, precision or scale qualifier: length and precision both
            // set precision, scale sets scale, and any other key raises 7001.
            int keyLength = packetBuffer.readInt();
            qualifierRead:
            {
              precisionKey:
              {
                if (keyLength == ProtocolConstants.LENGTH_QUALIFIER.length &&
                    packetBuffer.matchBytes(ProtocolConstants.LENGTH_QUALIFIER,
                                            ProtocolConstants.LENGTH_QUALIFIER.length)) {
                  break precisionKey;
                }
                if (keyLength == ProtocolConstants.PRECISION_QUALIFIER.length &&
                    packetBuffer.matchBytes(ProtocolConstants.PRECISION_QUALIFIER,
                                            ProtocolConstants.PRECISION_QUALIFIER.length)) {
                  break precisionKey;
                }
                if (keyLength == ProtocolConstants.SCALE_QUALIFIER.length &&
                    packetBuffer.matchBytes(ProtocolConstants.SCALE_QUALIFIER,
                                            ProtocolConstants.SCALE_QUALIFIER.length)) {
                  if (8 == packetBuffer.readByte() &&
                      1 == packetBuffer.skipValueType()) {
                    scale = packetBuffer.readInt();
                    break qualifierRead;
                  }
                  drainBuffer();
                  throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
                }
                drainBuffer();
                throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
              }
              if (8 != packetBuffer.readByte() ||
                  1 != packetBuffer.skipValueType()) {
                drainBuffer();
                throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
              }
              precision = packetBuffer.readInt();
            }
            // Every qualifier entry ends with a zero byte, and 4 bytes after the whole map are
            // skipped.
            if (0 != packetBuffer.readByte()) {
              drainBuffer();
              throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
            }
          }
          packetBuffer.skip(4);
        }
        else if (0 != field ||
                 0 != packetBuffer.readByte() ||
                 0 != packetBuffer.readByte()) {
          drainBuffer();
          throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
        }
        // Byte 8 of type 3 gives the column's position; an optional comment introduced by byte 11
        // is skipped, and a zero byte must end the descriptor.
        if ((8 == packetBuffer.readByte()) &&
            (3 == packetBuffer.skipValueType())) {
          int columnNumber = packetBuffer.readInt(); // column position
          byte next = packetBuffer.readByte();
          if (11 == next) { // optional comment
            packetBuffer.skip(2);
            int length = packetBuffer.readInt();
            packetBuffer.skip(length);
            next = packetBuffer.readByte();
          }
          if (0 != next) {
            drainBuffer();
            throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
          }
          try {
            // The type code indexes COLUMN_TYPE_CODES in the older protocol and
            // ColumnType.values() in V6, so code 3 selects the fourth entry of either table.
            if (-1 != type) {
              if (!useV6Protocol)
                statement.resultSet.addColumn(new SparkSQLColumn(columnNumber,
                    schema,
                    column,
                    ProtocolConstants.COLUMN_TYPE_CODES[type],
                    ProtocolConstants.COLUMN_TYPE_CODES[type].length,
                    statement,
                    precision,
                    scale));
              else {
                statement.resultSet.addColumn(new SparkSQLColumn(columnNumber,
                    schema,
                    column,
                    ProtocolConstants.ColumnType.values()[type],
                    statement,
                    precision,
                    scale));
              }
            }
          }
          catch (SQLException e) {
            // A column that fails to build drains the reply before its error is rethrown.
            drainBuffer();
            throw e;
          }
          ii++;
          continue;
        }
        drainBuffer();
        throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
      }
      // A descriptor that does not start with byte 11 of type 1 raises 7001.
      drainBuffer();
      throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
    }
  }

  @Override
  public int sendParam(ParamValue param, int count) throws SQLException {
    return 0;
  }

  private final int readChunk(byte[] data, int offset, int length, int limit)
      throws SQLException {
    return 0;
  }

  @Override
  public int readParam(ParamValue param, int count) throws SQLException {
    return count;
  }

  /**
   * Copies length bytes from packetBuffer's internal array into data at offset, refilling whenever
   * the array is used up, and returns length.
   */
  private final int readFromBuffer(byte[] data, int offset, int length)
      throws SQLException {
    if (packetBuffer.limit == packetBuffer.position) {
      // Each fill asks for the remaining need, capped at the array size.
      packetBuffer.fill(length < packetBuffer.buffer.length ?
                        length : packetBuffer.buffer.length);
    }
    if (length <= packetBuffer.limit - packetBuffer.position) {
      System.arraycopy(packetBuffer.buffer,
                       packetBuffer.position,
                       data,
                       offset,
                       length);
      packetBuffer.position += length;
    }
    else {
      // Example with a 4096-byte array holding 1000 unread bytes and length 5000: 1000 are copied,
      // fill is asked for 4000, and those 4000 are copied in the next pass.
      int copied = 0;
      int remaining = length;
      while (remaining > 0) {
        int chunk = packetBuffer.limit - packetBuffer.position;
        if (remaining > chunk) {
          System.arraycopy(packetBuffer.buffer,
                           packetBuffer.position,
                           data,
                           offset + copied,
                           chunk);
          remaining -= chunk;
          copied += chunk;
          packetBuffer.position += chunk;
          packetBuffer.fill(remaining < packetBuffer.buffer.length ?
                            remaining : packetBuffer.buffer.length);
          continue;
        }
        System.arraycopy(packetBuffer.buffer,
                         packetBuffer.position,
                         data,
                         offset + copied,
                         remaining);
        copied += remaining;
        packetBuffer.position += remaining;
        remaining = 0;
      }
    }
    return length;
  }

  /**
   * One ResponseInputStream is reused, and each call restarts it with length as its byte
   * limit, so a stream handed out earlier is reset as well.
   */
  @Override
  public ResponseInputStream openStream(int length) {
    if (null == stream)
      stream = new ResponseInputStream();
    // The stream is not chunked, so its reads go through readFromBuffer.
    stream.begin(length, false);
    return stream;
  }

  /**
   * Writes SASL_PLAIN_START, then a 4-byte length and the login block. With a
   * clientId the block is user, 0, clientId, 0, password; without one it is 0, user, 0, password.
   * Anonymous login sends "anonymous" for both values, and an empty or null user name or password
   * raises 7015.
   */
  @Override
  public void login(Credentials credentials)
      throws SQLException {
    char[] clientId = ((AbstractTransport) statement.protocol).
        connection.clientId == null ? null :
        ((AbstractTransport) statement.protocol).connection.clientId.toCharArray();
    // count is the clientId length in chars, 0 when there is none; it selects the block layout
    // below.
    int count = (clientId == null ? 0 : clientId.length);
    finishPending();
    protocolWriter.writeBytes(ProtocolConstants.SASL_PLAIN_START.length,
                              ProtocolConstants.SASL_PLAIN_START);

    char[] userName;
    char[] password;
    if (((AbstractTransport) statement.protocol).connection.anonymousLogin) {
      userName = "anonymous".toCharArray();
      password = "anonymous".toCharArray();
    }
    else {
      userName = credentials.getUserName();
      if ((userName == null) || (userName.length == 0)) {
        throw ((AbstractTransport) statement.protocol).errorFactory.createError(7015);
      }
      password = credentials.getPassword();
      if ((password == null) || (password.length == 0)) {
        throw ((AbstractTransport) statement.protocol).errorFactory.createError(7015);
      }
    }
    // account for null separators
    int size = ((userName.length + password.length + count + 2) *
                ((AbstractTransport) statement.protocol).maxBytesPerChar) + 3;
    if (buffer.length < size)
      buffer = new byte[size + 32 & ~0xf];
    int length;
    try {
      int offset = 0;
      int position;
      // Each encode returns the bytes it wrote, which moves the offset on for the next piece.
      if (count > 0) {
        int next = offset + ((AbstractTransport) statement.protocol).protocolFactory.encode(
            userName, 0, userName.length, buffer, offset);
        buffer[next++] = 0;
        position = next + ((AbstractTransport) statement.protocol).protocolFactory.encode(
            clientId, 0, count, buffer, next);
      }
      else {
        buffer[offset++] = 0;
        position = offset + ((AbstractTransport) statement.protocol).protocolFactory.encode(
            userName, 0, userName.length, buffer, offset);
      }
      buffer[position++] = 0;
      length = position + ((AbstractTransport) statement.protocol).protocolFactory.encode(
          password, 0, password.length, buffer, position);
    }
    catch (Exception e) {
      // Any encoding failure is converted by the error factory before the length or the block is
      // written.
      throw ((AbstractTransport) statement.protocol).errorFactory.createError(e);
    }
    // length is the offset after the last encode, so it is the total number of bytes taken from
    // buffer.
    protocolWriter.writeInt(length);
    protocolWriter.writeBytes(length, buffer);
    protocolWriter.flush();
  }

  /**
   * Writes bytes, a 4-byte length and the first length bytes of data, then flushes; unlike the
   * framed requests it calls no beginRequest and computes no frame size.
   */
  public void sendBytes(byte[] bytes, int length, byte[] data)
      throws SQLException {
    finishPending();
    protocolWriter.writeBytes(bytes.length, bytes);
    protocolWriter.writeInt(length);
    protocolWriter.writeBytes(length, data);
    protocolWriter.flush();
  }

  @Override
  public boolean next() throws SQLException {
    // Only a SocketReader reply is examined; any other reader gives false.
    if (packetBuffer instanceof SocketReader) {
      byte delim = packetBuffer.readByte();
      // Only a first byte of 72 enters this branch: when the next three buffered bytes match the
      // fixed values, error 6023 with its HTTP-response message is raised, otherwise 7012 with the
      // byte as its tag.
      if (delim != 5 && delim == 72) {
        if ((packetBuffer.limit >= 4) &&
            (84 == packetBuffer.buffer[packetBuffer.position]) &&
            (84 == packetBuffer.buffer[packetBuffer.position + 1]) &&
            (80 == packetBuffer.buffer[packetBuffer.position + 2]))
          throw new SQLException("Received HTTP response when expecting binary transport",
                                 "HY000",
                                 6023);
        throw ((AbstractTransport) statement.protocol).
            errorFactory.createError(7012,
                                     new String[] {Integer.toString(delim)});
      }
      // A 4-byte value of 0 gives true; a positive value is a count of bytes to skip and gives
      // false, as does a negative value.
      int offset = packetBuffer.readInt();
      if (0 != offset) {
        if (0 < offset)
          packetBuffer.skip(offset);
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * Reads a 4-byte value and then drains the rest of the reply; any exception is swallowed and the
   * value read so far, 0 if none, is returned.
   */
  public int readInt() {
    int value = 0;
    try {
      value = packetBuffer.readInt();
      drainBuffer();
    }
    catch (Exception notused) {}
    return value;
  }

  /**
   * Returns 0 when the read fails with an SQLException.
   */
  public byte readByte() {
    byte value = 0;
    try {
      value = packetBuffer.readByte();
    }
    catch (SQLException notused) {}
    return value;
  }

  /**
   * Sends protocolVersion and, when clientId is set, a one-entry map from CLIENT_ID_KEY to the
   * encoded clientId. Field 3 of the reply becomes protocolWriter.sessionHandle, which
   * later requests send.
   */
  @Override
  public void openSession() throws SQLException {
    char[] clientId = ((AbstractTransport) statement.protocol).
        connection.clientId == null ? null :
        ((AbstractTransport) statement.protocol).connection.clientId.toCharArray();
    int start = 0;
    int size = 0;
    // limit estimates the body: 12 bytes without a clientId, plus its chars times maxBytesPerChar
    // plus 7 with one; 10 chars at 3 bytes give 12 + 37 = 49.
    int limit = 12;
    if ((clientId != null) && (clientId.length != 0)) {
      limit = limit + (size + (clientId.length *
                               ((AbstractTransport) statement.protocol).maxBytesPerChar + 2) + 1 + 4);
    }
    else
      clientId = null;
    if (buffer.length < limit)
      buffer = new byte[limit + 32 & ~0xf];
    // The body opens with bytes 12, 0, 1 and then 8, 0, 1 before the 4-byte big-endian version.
    buffer[start++] = 12;
    buffer[start++] = 0;
    buffer[start++] = 1;
    buffer[start++] = 8;
    buffer[start++] = 0;
    buffer[start++] = 1;
    // The ordinal of protocolVersion is what goes on the wire, so the ProtocolVersion declaration
    // order is part of the request format.
    int version = ((AbstractTransport) protocolWriter.transport).connection.protocolVersion.ordinal();
    buffer[start++] = (byte) (version >> 24);
    buffer[start++] = (byte) (version >> 16);
    buffer[start++] = (byte) (version >> 8);
    buffer[start++] = (byte) version;

    if (null != clientId) {
      // The map is bytes 13, 0, 4, then key and value type bytes 11 and 11, a one-entry count, the
      // key length and key bytes, and the value.
      buffer[start++] = 13;
      buffer[start++] = 0;
      buffer[start++] = 4;
      buffer[start++] = 11;
      buffer[start++] = 11;
      int entries = 1;
      buffer[start++] = (byte) (entries >> 24);
      buffer[start++] = (byte) (entries >> 16);
      buffer[start++] = (byte) (entries >> 8);
      buffer[start++] = (byte) entries;
      int length = ProtocolConstants.CLIENT_ID_KEY.length;
      buffer[start++] = (byte) (length >> 24);
      buffer[start++] = (byte) (length >> 16);
      buffer[start++] = (byte) (length >> 8);
      buffer[start++] = (byte) length;
      System.arraycopy(ProtocolConstants.CLIENT_ID_KEY,
                       0,
                       buffer,
                       start,
                       length);
      int position = start + length;
      size = position; // slot for the encoded length
      position += 4;
      int bytelen;
      try {
        bytelen =
            ((AbstractTransport) statement.protocol).protocolFactory.encode(clientId,
            0,
            clientId.length,
            buffer,
            position);
        start = position + bytelen;
      }
      catch (Exception e) {
        throw ((AbstractTransport) statement.protocol).errorFactory.createError(e);
      }
      // The clientId's byte length is known only after encoding, so it is written back into the
      // reserved slot: 10 bytes gives 0, 0, 0, 10.
      buffer[size] = (byte) (bytelen >> 24);
      buffer[size + 1] = (byte) (bytelen >> 16);
      buffer[size + 2] = (byte) (bytelen >> 8);
      buffer[size + 3] = (byte) bytelen;
    }
    buffer[start++] = 0;
    buffer[start++] = 0;
    // used counts the whole body, which is written from buffer after the verb; the frame size adds
    // the verb and the 4-byte frame length.
    int used = start;
    int length = ProtocolConstants.OPEN_SESSION_CALL.length + 4 + used;
    error = null;
    beginRequest(length);
    protocolWriter.writeBytes(ProtocolConstants.OPEN_SESSION_CALL.length,
                              ProtocolConstants.OPEN_SESSION_CALL);
    protocolWriter.flushPartial();
    protocolWriter.writeBytes(used, buffer);
    protocolWriter.flush();
    readHeader(ProtocolConstants.OPEN_SESSION_REPLY);

    while (true) {
      byte flag = packetBuffer.readByte();
      if (0 == flag) {
        // A server message read from the reply is thrown only once the whole reply is consumed.
        if (null != error)
          throw error;
        return;
      }
      switch (packetBuffer.skipValueType()) {
        case 0:
          if (12 == flag) {
            // Up to four fields are read, each handled only when its type equals its position 1 to
            // 4: field 12 of type 1 is a server message, 8 of type 2 an int that is discarded, 12
            // of type 3 the session handle, and 13 of type 4 a skipped map.
            for (int header = 1; header <= 4; header++) {
              byte field = packetBuffer.readByte();
              if (0 == field)
                break;
              short sectionType = packetBuffer.skipValueType();
              if (header == sectionType) {
                switch (sectionType) {
                  case 1:
                    if (12 == field)
                      readServerMessage();
                    break;
                  case 2:
                    if (8 == field)
                      packetBuffer.readInt();
                    break;
                  case 3:
                    if (12 == field) {
                      // sessionHandle is 3 prefix bytes plus 50 copied from the reply. The 54th byte
                      // stays 0, and the reply byte after the 50 is skipped.
                      protocolWriter.sessionHandle = new byte[54];
                      protocolWriter.sessionHandle[0] = 12;
                      protocolWriter.sessionHandle[1] = 0;
                      protocolWriter.sessionHandle[2] = 1;
                      packetBuffer.readBytes(protocolWriter.sessionHandle, 3, 50);
                      packetBuffer.skip(1);
                    }
                    break;
                  case 4:
                    if (13 == field)
                      packetBuffer.skipValue(true, field);
                    break;
                  default:
                    break;
                }
              }
            }
            continue;
          }
          packetBuffer.skipValue(false, flag);
          continue;
        default:
          packetBuffer.skipValue(false, flag);
          continue;
      }
    }
  }

  /**
   * Parses a status structure field by field and stores an error only when the status code is 3 or
   * 4; any other status leaves error as it was.
   */
  protected void readServerMessage()
      throws SQLException {
    int code = 0;
    String message = null;
    String state = "HY000";
    StringBuilder info = null;
    int statusCode = 0;
    for (byte flag = packetBuffer.readByte();
         0 != flag;
         flag = packetBuffer.readByte()) {
      switch (packetBuffer.skipValueType()) {
        case 1:
          statusCode = packetBuffer.readInt();
          break;
        case 2: {
          // Type 2 is a list made of an element type byte and a count: string elements, type 11,
          // are appended quoted and comma-separated, and any other element type is skipped.
          byte elementType = packetBuffer.readByte();
          int count = packetBuffer.readInt();
          info = new StringBuilder("info_msgs = { ");
          for (int ii = 0; ii < count; ii++) {
            if (elementType == 11) {
              if (ii != 0)
                info.append(", ");
              info.append('"').append(packetBuffer.readPrefixedString()).append('"');
            }
            else {
              packetBuffer.skipValue(true, elementType);
            }
          }
          info.append(" }");
          break;
        }
        case 3:
          state = packetBuffer.readPrefixedString();
          if (state.equals("08S01"))
            state = "01000";
          break;
        case 4:
          code = packetBuffer.readInt();
          break;
        case 5:
          message = packetBuffer.readPrefixedString();
          break;
        default:
          break;
      }
    }
    // With status 3 or 4 and no message, the info list text is used, cut to 1021 chars plus "..."
    // when over 1024, so a 1500-char list becomes exactly 1024 chars; with no list either, the
    // fixed text is used.
    if ((3 == statusCode) || (4 == statusCode)) {
      if (null == message) {
        if (info != null) {
          if (info.length() > 1024) {
            info.setLength(1021);
            info.append("...");
          }
          message = info.toString();
        }
        else {
          message = "No error message returned";
        }
      }
      // The error is 6001 with the message as its tag, a SQL state from mapSqlState on the
      // message, and the vendor code from type 4.
      String[] tags = new String[] {message};
      error = ((AbstractTransport) statement.protocol).
          errorFactory.
          createError(6001, tags,
                      mapSqlState((SparkSQLImplConnection) ((BaseStatement) statement).connection,
                                  message), code);
    }
  }

  /**
   * With a session handle, sends CLOSE_SESSION_REQUEST with it and clears sessionHandle at the end
   * of the reply. clearSecurityContext runs before any server error is thrown, so the security
   * layer is cleared on failure too.
   */
  @Override
  public void closeSession()
      throws SQLException {
    if (null != protocolWriter.sessionHandle) {
      finishPending();
      // The sum is the verb, the 4-byte frame length, 1 + 2 for field 1, the session handle and
      // two closing zeros.
      int length = ProtocolConstants.CLOSE_SESSION_REQUEST.length +
                   4 +
                   1 +
                   2 +
                   protocolWriter.sessionHandle.length +
                   1 +
                   1;
      error = null;
      beginRequest(length);
      protocolWriter.writeBytes(ProtocolConstants.CLOSE_SESSION_REQUEST.length,
                                ProtocolConstants.CLOSE_SESSION_REQUEST);
      protocolWriter.flushPartial();
      protocolWriter.writeByte((byte) 12);
      protocolWriter.writeShort((short) 1);
      protocolWriter.writeBytes(protocolWriter.sessionHandle.length,
                                protocolWriter.sessionHandle);
      protocolWriter.writeByte((byte) 0);
      protocolWriter.writeByte((byte) 0);
      protocolWriter.flush();
      readHeader(ProtocolConstants.CLOSE_SESSION_REPLY);
      outerloop:
      while (true) {
        byte flag = packetBuffer.readByte();
        if (0 == flag) {
          // sessionHandle is cleared only when the reply is read to its end; a server message in
          // it is still thrown after the security context is cleared.
          protocolWriter.sessionHandle = null;
          break;
        }
        switch (packetBuffer.skipValueType()) {
          case 0:
            if (12 == flag) {
              while (true) {
                byte field = packetBuffer.readByte();
                if (0 == field) {
                  continue outerloop;
                }
                switch (packetBuffer.skipValueType()) {
                  case 1:
                    if (12 == field) {
                      readServerMessage();
                      continue;
                    }
                    break;
                  default:
                    break;
                }
                packetBuffer.skipValue(false, flag);
              }
            }
            packetBuffer.skipValue(false, flag);
            continue;
          default:
            packetBuffer.skipValue(false, flag);
            continue;
        }
      }
    }
    // Runs even when there was no session handle, so closing always turns off the security layer.
    clearSecurityContext();
    if (null != error) {
      throw error;
    }
  }

  @Override
  protected void drainBuffer() throws SQLException {
    if (!secured) {
      // Draining is skipped while secured, and in V6 while rowCount is non-zero.
      if (useV6Protocol && 0 != rowCount)
        return;
      // Otherwise the superclass discards the rest of the reply.
      super.drainBuffer();
    }
  }

  /**
   * Writes 9 bytes (1 + 2 + 1 + 1 + 4) ending in a zero count; executeStatement adds exactly 9 to its
   * length for it.
   */
  protected void writeSectionHeader(short headerSection) throws SQLException {
    protocolWriter.writeByte((byte) 13);
    protocolWriter.writeShort(headerSection); // section number
    protocolWriter.writeByte((byte) 11);
    protocolWriter.writeByte((byte) 11);
    protocolWriter.writeInt(0);
  }

  /**
   * Older protocol only: copies rows rows from packetBuffer into a ReaderBuffer with the same
   * layout, makes that copy packetBuffer and returns rows. V6 returns rows untouched, and 0 rows
   * returns 0 at once.
   */
  @Override
  public int readValue(ConnectionBase stream, int rows) throws SQLException {
    if (useV6Protocol)
      return rows;
    if (0 == rows)
      return 0;

    // scratch holds one column header and fixed value at a time; 256 bytes is also the piece size
    // for length-prefixed values.
    byte[] scratch = new byte[256];
    MetaDataOptions tab = stream.resultSet;
    int columnCount = tab.getColumnCount(0);
    int valueSize = 0;
    int fieldId = 0;
    int valueType = 0;
    SparkSQLImplConnection source =
        (SparkSQLImplConnection) ((BaseStatement) statement).connection;

    ReaderBuffer queue;
    // A cached ReaderBuffer left on the connection is taken and the slot cleared, so each cached
    // buffer serves one call; otherwise a new one is made with the reader's array size.
    if (null == source.cachedStream)
      queue = new ReaderBuffer(statement.protocol, packetBuffer.buffer.length);
    else {
      queue = (ReaderBuffer) source.cachedStream;
      source.cachedStream = null;
    }
    int totalRows;
    try {
      totalRows = rows;
      // Same token check as skipColumns; the token is also written to the copy so the copy parses
      // the same way.
      long token = 0xf00010c00000000L | columnCount;
      for (; rows > 0; rows--) {
        if (token != packetBuffer.readLong()) {
          drainBuffer();
          throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
        }
        queue.source.writeLong(token);
        for (int index = 1; index <= columnCount; index++) {
          int columnType = ((SparkSQLColumn) tab.getColumn(index)).valueHandler.getType();
          // field id, value type and value size for each column type
          switch (columnType) {
            case 160:
            case 170:
              fieldId = 7;
              valueType = 11;
              valueSize = -1;
              break;
            case 161:
              fieldId = 4;
              valueType = 8;
              valueSize = 8;
              break;
            case 162:
              fieldId = 5;
              valueType = 10;
              valueSize = 12;
              break;
            case 163:
              fieldId = 3;
              valueType = 6;
              valueSize = 6;
              break;
            case 164:
              fieldId = 2;
              valueType = 3;
              valueSize = 5;
              break;
            case 165:
            case 166:
              fieldId = 6;
              valueType = 4;
              valueSize = 12;
              break;
            case 167:
              fieldId = 1;
              valueType = 2;
              valueSize = 5;
              break;
            case 168:
              fieldId = 7;
              valueType = 11;
              valueSize = -1;
              break;
            default:
              break;
          }
          if (12 != packetBuffer.readByte()) {
            drainBuffer();
            throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
          }
          short type = packetBuffer.skipValueType();
          if (fieldId != type) {
            if (columnType != 163 || type != 4) {
              drainBuffer();
              throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
            }
            // In this fallback fieldId also becomes 4, so the copied header carries the id that
            // was received.
            fieldId = 4;
            valueType = 8;
            valueSize = 8;
          }
          // Each column is copied with a 4-byte header: 12, the two bytes of fieldId, and the flag
          // byte read from the reply.
          scratch[0] = 12;
          scratch[1] = (byte) (fieldId >> 8);
          scratch[2] = (byte) fieldId;
          byte flag = packetBuffer.readByte();
          scratch[3] = flag;
          if (valueType == flag) {
            if (0 < valueSize) {
              packetBuffer.readBytes(scratch, 4, valueSize);
              queue.source.writeBytes(scratch, 0, valueSize + 4);
            }
            else {
              short modifier = packetBuffer.skipValueType();
              scratch[4] = (byte) (modifier >> 8);
              scratch[5] = (byte) modifier;
              valueSize = packetBuffer.readInt();
              scratch[6] = (byte) (valueSize >> 24);
              scratch[7] = (byte) (valueSize >> 16);
              scratch[8] = (byte) (valueSize >> 8);
              scratch[9] = (byte) valueSize;
              queue.source.writeBytes(scratch, 0, 10);
              // Length-prefixed values carry length + 2 bytes after the 10-byte header. They are
              // copied in pieces of at most 256 so they fit scratch; for example, a length of 600
              // copies 256, 256 and 90.
              valueSize += 2;
              int chunk;
              for (; 0 < valueSize; valueSize -= chunk) {
                chunk = valueSize < 256 ? valueSize : 256;
                packetBuffer.readBytes(scratch, 0, chunk);
                queue.source.writeBytes(scratch, 0, chunk);
              }
            }
          }
          else {
            if (0 != flag) {
              drainBuffer();
              throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
            }
            // With a zero flag the 4-byte header and the closing zero byte that follows are copied.
            scratch[4] = packetBuffer.readByte();
            queue.source.writeBytes(scratch, 0, 5);
          }
        }
        // close struct
        ByteAccumulator target = queue.source;
        // The byte closing the row is copied at the copy's current end.
        target.writeByte(target.count(), packetBuffer.readByte());
      }
      // The reply's three closing zero bytes are checked and then written to the copy as three
      // zeros.
      if ((0 != packetBuffer.readByte()) ||
          (0 != packetBuffer.readByte()) ||
          (0 != packetBuffer.readByte())) {
        drainBuffer();
        throw ((AbstractTransport) statement.protocol).errorFactory.createError(7001);
      }
      scratch[0] = 0;
      scratch[1] = 0;
      scratch[2] = 0;
      queue.source.writeBytes(scratch, 0, 3);
    }
    catch (DriverException ex) {
      // A DriverException while copying becomes error 6017 with state HY000.
      throw ((AbstractTransport) statement.protocol).errorFactory.createError(6017,
                                                                              "HY000");
    }
    // From here on packetBuffer is the copy; setResult and fetchResults point it elsewhere again.
    packetBuffer = queue;
    return totalRows;
  }

  /**
   * Asks the server for the attribute numbered which within the session and returns its string
   * value, or null when the reply has none; a later string member replaces an earlier one.
   * sessionHandle from openSession must be set.
   */
  public String fetchStringAttribute(int which)
    throws SQLException {
    String value = null;
    finishPending();
    // The sum is the verb, the 4-byte frame length, field 1's 1 + 2 and the session handle, field
    // 2's 1 + 2 + 4 for the int, and two closing zeros.
    int length = ProtocolConstants.GET_ATTRIBUTE_REQUEST.length +
                 4 + // frame length
                 1 +
                 2 +
                 protocolWriter.sessionHandle.length +
                 1 +
                 2 +
                 4 +
                 1 +
                 1;
    error = null;
    beginRequest(length);
    protocolWriter.writeBytes(ProtocolConstants.GET_ATTRIBUTE_REQUEST.length,
                              ProtocolConstants.GET_ATTRIBUTE_REQUEST);
    protocolWriter.flushPartial();
    protocolWriter.writeByte((byte) 12);
    protocolWriter.writeShort((short) 1); // section number
    protocolWriter.writeBytes(protocolWriter.sessionHandle.length, protocolWriter.sessionHandle);
    protocolWriter.writeByte((byte) 8);
    protocolWriter.writeShort((short) 2); // section number
    protocolWriter.writeInt(which);
    protocolWriter.writeByte((byte) 0);
    protocolWriter.writeByte((byte) 0);
    protocolWriter.flush();

    readHeader(ProtocolConstants.GET_ATTRIBUTE_REPLY);
    outerloop:
    while (true) {
      byte flag = packetBuffer.readByte();
      if (0 == flag) {
        if (null != error)
          throw error;
        return value;
      }
      switch (packetBuffer.skipValueType()) {
        case 0:
          if (12 == flag) {
            sectionloop:
            while (true) {
              byte field = packetBuffer.readByte();
              if (0 == field) {
                continue outerloop;
              }
              switch (packetBuffer.skipValueType()) {
                case 1:
                  if (12 == field) {
                    readServerMessage();
                    continue;
                  }
                  break;
                case 2:
                  if (12 == field) {
                    while (true) {
                      byte member = packetBuffer.readByte();
                      if (0 == member) {
                        continue sectionloop;
                      }
                      switch (packetBuffer.skipValueType()) {
                        case 1:
                          if (11 == member) {
                            // Member 11 of type 1 is a 4-byte length followed by that many bytes
                            // read as a string.
                            int size = packetBuffer.readInt();
                            value = packetBuffer.readString(size);
                            continue;
                          }
                          break;
                        default:
                          break;
                      }
                      packetBuffer.skipValue(false, flag);
                    }
                  }
                  break;
                default:
                  break;
              }
              packetBuffer.skipValue(false, flag);
            }
          }
          packetBuffer.skipValue(false, flag);
          continue;
        default:
          packetBuffer.skipValue(false, flag);
          continue;
      }
    }
  }

  /**
   * Sends a table-listing request with schema and table patterns and a list of table-type names,
   * then reads the reply with readReply so its operation handle is kept as for an executed
   * statement. Returns false without sending anything when a catalog is given or no requested type
   * is recognized.
   */
  public boolean getTables(MetaDataArguments method)
    throws SQLException {
    finishPending();
    SparkSQLImplConnection source =
        (SparkSQLImplConnection) ((BaseStatement) statement).connection;
    String value = (String) method.get(1); // catalog
    if ((null != value) && (0 != value.length()))
      return false;
    // Null or empty patterns become "%".
    String schemaName = (String) method.get(2);
    if ((null == schemaName) || (0 == schemaName.length()))
      schemaName = "%";
    String tableName = (String) method.get(3);
    if ((null == tableName) || (0 == tableName.length()))
      tableName = "%";
    String[] typeList = (String[]) method.get(4);
    boolean tables = false;
    boolean views = false;
    boolean system = false;
    boolean temp = false;
    boolean declared = false;
    boolean alias = false;
    boolean synonym = false;
    int sublen = -1;
    // The frame size is summed only without legacyProtocol; with it, -1 is the value beginRequest
    // receives.
    if (!source.legacyProtocol) {
      sublen = ProtocolConstants.TABLES_REQUEST.length +
               4 + // frame length
               1 +
               2 +
               protocolWriter.sessionHandle.length +
               1 +
               2 +
               4 +
               1 +
               2 +
               4 +
               schemaName.length() +
               1 +
               2 +
               4 +
               tableName.length() +
               1 +
               2 +
               1 +
               4 +
               1 +
               1;
    }
    error = null;
    int length = 0;
    // A null type list selects every type: 7 entries with legacyProtocol, and 11 otherwise because
    // TABLE sends three names, VIEW and SYSTEM two each, and the other four one each.
    if (null == typeList) {
      tables = views = system = temp = declared = alias = synonym = true;
      if (source.legacyProtocol)
        length = 7;
      else {
        length = 11;
        sublen += (4 + ProtocolConstants.TABLE_TYPE.length + 4 + ProtocolConstants.MANAGED_TABLE.length +
          4 + ProtocolConstants.EXTERNAL_TABLE.length + 4 + ProtocolConstants.VIEW_TYPE.length +
          4 + ProtocolConstants.VIRTUAL_VIEW.length + 4 + ProtocolConstants.SYSTEM_TYPE.length +
          4 + ProtocolConstants.INDEX_TABLE.length + 4 + ProtocolConstants.GLOBAL_TEMP_TYPE.length +
          4 + ProtocolConstants.LOCAL_TEMP_TYPE.length + 4 + ProtocolConstants.ALIAS_TYPE.length +
          4 + ProtocolConstants.SYNONYM_TYPE.length);
      }
    }
    else {
      // Each recognized name sets its flag and adds its entry count; "SYSTEM" and "SYSTEM TABLE"
      // both select system, and unrecognized names add nothing.
      for (int loop = 0; loop < typeList.length; loop++) {
        if (typeList[loop].equals("TABLE")) {
          tables = true;
          length++;
          if (!source.legacyProtocol) {
            length += 2;
            sublen += (4 + ProtocolConstants.TABLE_TYPE.length + 4 + ProtocolConstants.MANAGED_TABLE.length +
                       4 + ProtocolConstants.EXTERNAL_TABLE.length);
          }
        }
        else if (typeList[loop].equals("VIEW")) {
          views = true;
          length++;
          if (!source.legacyProtocol) {
            length++;
            sublen += (4 + ProtocolConstants.VIEW_TYPE.length +
                       4 + ProtocolConstants.VIRTUAL_VIEW.length);
          }
        }
        else if (!typeList[loop].equals("SYSTEM") && !typeList[loop].equals("SYSTEM TABLE")) {
          if (typeList[loop].equals("GLOBAL TEMPORARY")) {
            temp = true;
            length++;
            if (!source.legacyProtocol)
              sublen += (4 + ProtocolConstants.GLOBAL_TEMP_TYPE.length);
          }
          else if (typeList[loop].equals("LOCAL TEMPORARY")) {
            declared = true;
            length++;
            if (!source.legacyProtocol)
              sublen += (4 + ProtocolConstants.LOCAL_TEMP_TYPE.length);
          }
          else if (typeList[loop].equals("ALIAS")) {
            alias = true;
            length++;
            if (!source.legacyProtocol)
              sublen += (4 + ProtocolConstants.ALIAS_TYPE.length);
          }
          else if (typeList[loop].equals("SYNONYM")) {
            synonym = true;
            length++;
            if (!source.legacyProtocol)
              sublen += (4 + ProtocolConstants.SYNONYM_TYPE.length);
          }
        }
        else {
          system = true;
          length++;
          if (!source.legacyProtocol) {
            length++;
            sublen += (4 + ProtocolConstants.SYSTEM_TYPE.length + 4 + ProtocolConstants.INDEX_TABLE.length);
          }
        }
      }
    }

    // abort if no table types to process
    if (!(tables || views || system ||
          temp || declared || alias || synonym))
      return false;
    beginRequest(sublen);
    protocolWriter.writeBytes(ProtocolConstants.TABLES_REQUEST.length, ProtocolConstants.TABLES_REQUEST);
    protocolWriter.flushPartial();
    protocolWriter.writeByte((byte) 12);
    protocolWriter.writeShort((short) 1); // section number
    protocolWriter.writeBytes(protocolWriter.sessionHandle.length, protocolWriter.sessionHandle);
    // catalog
    protocolWriter.writeByte((byte) 11);
    protocolWriter.writeShort((short) 2); // section number
    protocolWriter.writeInt(0);
    // schema pattern
    protocolWriter.writeByte((byte) 11);
    protocolWriter.writeShort((short) 3); // section number
    protocolWriter.writeInt(schemaName.length());
    // Each char is written as its low 8 bits, so the length sent is the char count, matching the
    // size sum.
    for (int ii = 0; ii < schemaName.length(); ii++)
      protocolWriter.writeByte((byte) schemaName.charAt(ii));
    // table pattern
    protocolWriter.writeByte((byte) 11);
    protocolWriter.writeShort((short) 4); // section number
    protocolWriter.writeInt(tableName.length());
    for (int ii = 0; ii < tableName.length(); ii++)
      protocolWriter.writeByte((byte) tableName.charAt(ii));
    // table types
    protocolWriter.writeByte((byte) 15);
    protocolWriter.writeShort((short) 5); // section number
    protocolWriter.writeByte((byte) 11);
    protocolWriter.writeInt(length); // number of entries
    // Names go out in a fixed order, tables, views, system, global temporary, local temporary,
    // alias, synonym, whatever the order in typeList.
    if (tables) {
      protocolWriter.writeInt(ProtocolConstants.TABLE_TYPE.length);
      protocolWriter.writeBytes(ProtocolConstants.TABLE_TYPE.length, ProtocolConstants.TABLE_TYPE);
      if (!source.legacyProtocol) {
        protocolWriter.writeInt(ProtocolConstants.MANAGED_TABLE.length);
        protocolWriter.writeBytes(ProtocolConstants.MANAGED_TABLE.length, ProtocolConstants.MANAGED_TABLE);
        protocolWriter.writeInt(ProtocolConstants.EXTERNAL_TABLE.length);
        protocolWriter.writeBytes(ProtocolConstants.EXTERNAL_TABLE.length, ProtocolConstants.EXTERNAL_TABLE);
      }
    }
    if (views) {
      protocolWriter.writeInt(ProtocolConstants.VIEW_TYPE.length);
      protocolWriter.writeBytes(ProtocolConstants.VIEW_TYPE.length, ProtocolConstants.VIEW_TYPE);
      if (!source.legacyProtocol) {
        protocolWriter.writeInt(ProtocolConstants.VIRTUAL_VIEW.length);
        protocolWriter.writeBytes(ProtocolConstants.VIRTUAL_VIEW.length, ProtocolConstants.VIRTUAL_VIEW);
      }
    }
    if (system) {
      protocolWriter.writeInt(ProtocolConstants.SYSTEM_TYPE.length);
      protocolWriter.writeBytes(ProtocolConstants.SYSTEM_TYPE.length, ProtocolConstants.SYSTEM_TYPE);
      if (!source.legacyProtocol) {
        protocolWriter.writeInt(ProtocolConstants.INDEX_TABLE.length);
        protocolWriter.writeBytes(ProtocolConstants.INDEX_TABLE.length, ProtocolConstants.INDEX_TABLE);
      }
    }
    if (temp) {
      protocolWriter.writeInt(ProtocolConstants.GLOBAL_TEMP_TYPE.length);
      protocolWriter.writeBytes(ProtocolConstants.GLOBAL_TEMP_TYPE.length, ProtocolConstants.GLOBAL_TEMP_TYPE);
    }
    if (declared) {
      protocolWriter.writeInt(ProtocolConstants.LOCAL_TEMP_TYPE.length);
      protocolWriter.writeBytes(ProtocolConstants.LOCAL_TEMP_TYPE.length, ProtocolConstants.LOCAL_TEMP_TYPE);
    }
    if (alias) {
      protocolWriter.writeInt(ProtocolConstants.ALIAS_TYPE.length);
      protocolWriter.writeBytes(ProtocolConstants.ALIAS_TYPE.length, ProtocolConstants.ALIAS_TYPE);
    }
    if (synonym) {
      protocolWriter.writeInt(ProtocolConstants.SYNONYM_TYPE.length);
      protocolWriter.writeBytes(ProtocolConstants.SYNONYM_TYPE.length, ProtocolConstants.SYNONYM_TYPE);
    }
    protocolWriter.writeByte((byte) 0);
    protocolWriter.writeByte((byte) 0);
    protocolWriter.flush();
    // readReply stores the operation handle and, when the statement is a query, waits for
    // completion before returning.
    readReply(ProtocolConstants.TABLES_REPLY);
    return true;
  }

  /**
   * Same request shape as getTables, for columns. The fourth argument is sent as a third
   * pattern, "%" when empty.
   */
  public boolean getColumns(MetaDataArguments method) throws SQLException {
    finishPending();
    SparkSQLImplConnection source =
        (SparkSQLImplConnection) ((BaseStatement) statement).connection;
    // A non-empty catalog returns false without sending; the schema, table and column patterns
    // each default to "%".
    String value = (String) method.get(1);
    if ((null != value) && (0 != value.length()))
      return false;
    value = (String) method.get(2);
    if ((null == value) || (0 == value.length()))
      value = "%";
    String schemaName = value;
    value = (String) method.get(3);
    if ((null == value) || (0 == value.length()))
      value = "%";
    String tableName = value;
    value = (String) method.get(4);
    if ((null == value) || (0 == value.length()))
      value = "%";
    String columnName = value;
    int length = -1;
    if (!source.legacyProtocol) {
      // The sum adds the three pattern lengths in chars, since each char is sent as one byte
      // below; with legacyProtocol the size stays -1.
      length = ProtocolConstants.COLUMNS_REQUEST.length +
          4 + // frame length
          1 +
          2 +
          protocolWriter.sessionHandle.length +
          1 +
          2 +
          4 +
          1 +
          2 +
          4 +
          schemaName.length() +
          1 +
          2 +
          4 +
          tableName.length() +
          1 +
          2 +
          4 +
          columnName.length() +
          1 +
          1;
    }
    error = null;
    beginRequest(length);
    protocolWriter.writeBytes(ProtocolConstants.COLUMNS_REQUEST.length,
                              ProtocolConstants.COLUMNS_REQUEST);
    protocolWriter.flushPartial();
    protocolWriter.writeByte((byte) 12);
    protocolWriter.writeShort((short) 1); // section number
    protocolWriter.writeBytes(protocolWriter.sessionHandle.length,
                              protocolWriter.sessionHandle);
    // Field 2 is an empty catalog string; fields 3 to 5 are the schema, table and column patterns.
    protocolWriter.writeByte((byte) 11);
    protocolWriter.writeShort((short) 2); // section number
    protocolWriter.writeInt(0);
    protocolWriter.writeByte((byte) 11);
    protocolWriter.writeShort((short) 3); // section number
    protocolWriter.writeInt(schemaName.length());
    for (int ii = 0; ii < schemaName.length(); ii++) {
      protocolWriter.writeByte((byte) schemaName.charAt(ii));
    }
    protocolWriter.writeByte((byte) 11);
    protocolWriter.writeShort((short) 4); // section number
    protocolWriter.writeInt(tableName.length());
    for (int ii = 0; ii < tableName.length(); ii++) {
      protocolWriter.writeByte((byte) tableName.charAt(ii));
    }
    protocolWriter.writeByte((byte) 11);
    protocolWriter.writeShort((short) 5); // section number
    protocolWriter.writeInt(columnName.length());
    for (int ii = 0; ii < columnName.length(); ii++) {
      protocolWriter.writeByte((byte) columnName.charAt(ii));
    }
    protocolWriter.writeByte((byte) 0);
    protocolWriter.writeByte((byte) 0);
    protocolWriter.flush();

    readReply(ProtocolConstants.COLUMNS_REPLY);
    return true;
  }

  /**
   * Only a protection level above 1 (integrity or confidentiality) switches the security layer on.
   * While it is on, drainBuffer does nothing until clearSecurityContext turns it off.
   */
  public void setSecurityLayer(BatchEntry securityLayer) {
    int qop = securityLayer.getQop();
    if (1 < qop) {
      secured = true;
      // Writer and reader get the same context and message properties; only the writer also takes
      // the maximum token size.
      protocolWriter.setSecurityContext(securityLayer.getContext(),
                                securityLayer.getMessageProp(),
                                qop,
                                securityLayer.getMaxToken());
      packetBuffer.setSecurityContext(securityLayer.getContext(),
                             securityLayer.getMessageProp(),
                             qop);
    }
  }

  /**
   * Turns the security layer off on both writer and reader and lets drainBuffer work again;
   * closeSession calls it at its end.
   */
  public void clearSecurityContext() {
    protocolWriter.clearSecurityContext();
    packetBuffer.clearSecurityContext();
    secured = false;
  }

  /**
   * Polls with pollStatus until the operation leaves the running and pending states, sleeping
   * pollInterval milliseconds between polls when that is positive.
   */
  protected void waitForCompletion()
      throws SQLException {
    boolean notcancelled = true;
    long interval =
        ((SparkSQLImplConnection) ((BaseStatement) statement).connection).pollInterval;

    while (true) {
      ProtocolConstants.ExecState status = pollStatus();
      // A finished state returns normally unless it is canceled or this loop sent a cancel, which
      // raises 6078 with state HY008. For example, with timeoutEnabled set while running, one
      // cancel is sent and the next non-running state, even a success, raises 6078.
      if (ProtocolConstants.ExecState.RUNNING_STATE != status &&
          ProtocolConstants.ExecState.PENDING_STATE != status) {
        if (notcancelled && ProtocolConstants.ExecState.CANCELED_STATE != status)
          return;
        throw ((AbstractTransport) statement.protocol).errorFactory.createError(6078, "HY008");
      }
      // The cancel is sent at most once; timeoutEnabled is cleared so later polls do not send it
      // again.
      if (notcancelled && statement.timeoutEnabled) {
        cancelOperation();
        statement.timeoutEnabled = false;
        notcancelled = false;
      }
      if (interval > 0L) {
        try {
          // An interrupt during the sleep is swallowed and polling continues.
          Thread.sleep(interval);
        }
        catch (InterruptedException notused) {}
      }
    }
  }

  /**
   * Polls the running operation.
   *
   * @return the execution state of the operation
   */
  public ProtocolConstants.ExecState pollStatus() throws SQLException {
    // Sends POLL_REQUEST with operationHandle, and the state comes from field 2. A message in
    // field 5 becomes a 6001 error unless the state is canceled or readServerMessage already set
    // an error.
    int code = 0;
    finishPending();
    error = null;
    // The sum is the verb, the 4-byte frame length, 3 for field 1's header, the handle and two
    // closing zeros.
    int length = ProtocolConstants.POLL_REQUEST.length +
        4 + // frame length
        3 +
        operationHandle.length +
        2;
    beginRequest(length);
    protocolWriter.writeBytes(ProtocolConstants.POLL_REQUEST.length, ProtocolConstants.POLL_REQUEST);
    protocolWriter.flushPartial();
    protocolWriter.writeByte((byte) 12);
    protocolWriter.writeShort((short) 1); // section number
    protocolWriter.writeBytes(operationHandle.length, operationHandle);
    protocolWriter.writeByte((byte) 0);
    protocolWriter.writeByte((byte) 0);
    protocolWriter.flush();
    readHeader(ProtocolConstants.POLL_REPLY);
    int errorCode = -1;
    String message = null;
    String state = null;
    outerloop:
    while (true) {
      byte flag = packetBuffer.readByte();
      if (0 == flag) {
        // Field 2's int is mapped to the state with ExecState.fromCode; with no field 2 the code
        // stays 0.
        ProtocolConstants.ExecState status = ProtocolConstants.ExecState.fromCode(code);
        if ((ProtocolConstants.ExecState.CANCELED_STATE != status) && (null == error) && (null != message)) {
          String[] tags = new String[] {message};
          error = ((AbstractTransport) statement.protocol).
              errorFactory.
              createError(6001, tags,
                          mapSqlState((SparkSQLImplConnection) ((BaseStatement) statement).connection,
                                      message), errorCode);
        }
        if (null != error)
          throw error;
        return status;
      }
      switch (packetBuffer.skipValueType()) {
        case 0:
          if (12 == flag) {
            while (true) {
              byte field = packetBuffer.readByte();
              if (0 == field) {
                continue outerloop;
              }
              // Within entry 12, field 12 of type 1 is a server message, type 2 the state code,
              // type 3 a state string with "08S01" mapped to "01000", type 4 the vendor code and
              // type 5 the message; other types are skipped.
              switch (packetBuffer.skipValueType()) {
                case 1:
                  if (12 == field)
                    readServerMessage();
                  continue;
                case 2:
                  code = packetBuffer.readInt();
                  continue;
                case 3:
                  state = packetBuffer.readPrefixedString();
                  if (state.equals("08S01"))
                    state = "01000";
                  continue;
                case 4:
                  errorCode = packetBuffer.readInt();
                  continue;
                case 5:
                  message = packetBuffer.readPrefixedString();
                  continue;
                default:
                  packetBuffer.skipValue(true, field);
                  continue;
              }
            }
          }
          packetBuffer.skipValue(false, flag);
          continue;
        default:
          packetBuffer.skipValue(false, flag);
          continue;
      }
    }
  }

  /**
   * Interrupts the active operation.
   *
   * @throws SQLException
   */
  public void cancelOperation() throws SQLException {
    // Without an operationHandle there is no operation to cancel, so nothing is sent.
    if (null == operationHandle)
      return;

    // executePendingFlag is left as it is, so the operation is still closed later by
    // closeOperation.
    finishPending();
    error = null;
    // Same size as pollStatus: the verb, the 4-byte frame length, 3 for field 1's header, the
    // handle and two closing zeros.
    int length = ProtocolConstants.CANCEL_REQUEST.length +
        4 + // frame length
        3 +
        operationHandle.length +
        2;
    beginRequest(length);
    protocolWriter.writeBytes(ProtocolConstants.CANCEL_REQUEST.length, ProtocolConstants.CANCEL_REQUEST);
    protocolWriter.flushPartial();
    protocolWriter.writeByte((byte) 12);
    protocolWriter.writeShort((short) 1); // section number
    protocolWriter.writeBytes(operationHandle.length, operationHandle);
    protocolWriter.writeByte((byte) 0);
    protocolWriter.writeByte((byte) 0);
    protocolWriter.flush();
    readHeader(ProtocolConstants.CANCEL_REPLY);
    outerloop:
    while (true) {
      byte flag = packetBuffer.readByte();
      if (0 == flag) {
        if (null != error)
          throw error;
        return;
      }
      switch (packetBuffer.skipValueType()) {
        case 0:
          if (12 == flag) {
            while (true) {
              byte field = packetBuffer.readByte();
              if (0 == field) {
                continue outerloop;
              }
              switch (packetBuffer.skipValueType()) {
                case 1:
                  if (12 == field) {
                    readServerMessage();
                    continue;
                  }
                  break;
                default:
                  break;
              }
              packetBuffer.skipValue(true, field);
            }
          }
          packetBuffer.skipValue(false, flag);
          continue;
        default:
          packetBuffer.skipValue(false, flag);
          continue;
      }
    }
  }

  /**
   * InputStream view of reply bytes with a byte limit; only read(byte[], int, int) moves data, and
   * its position and exhausted flag live on the enclosing object, so the one instance from
   * openStream shares them.
   */
  public class ResponseInputStream extends InputStream {
    /**
     * chunkLimit is the byte limit set by begin; chunked makes reads use readChunk instead of
     * readFromBuffer.
     */
    int chunkLimit;
    boolean chunked;

    /**
     * Restarts the stream with limit amt, position 0 and exhausted false.
     */
    final void begin(int amt, boolean chunk) {
      chunkLimit = amt;
      streamPosition = 0;
      chunked = chunk;
      exhausted = false;
    }

    @Override
    public int available() {
      return 0;
    }

    @Override
    public void close() {}

    @Override
    public void mark(int value) {}

    @Override
    public boolean markSupported() {
      return false;
    }

    @Override
    public int read() {
      return 0;
    }

    @Override
    public int read(byte[] array) {
      return 0;
    }

    @Override
    public void reset() {}

    @Override
    public long skip(long count) {
      return 0L;
    }

    /**
     * Reads never go past chunkLimit: with chunkLimit 100, 90 already read and len 50, only 10 are
     * read, and -1 follows once the limit is reached. Exceptions are printed and rethrown as an
     * IOException.
     */
    @Override
    public int read(byte[] dest, int off, int len) throws java.io.IOException {
      if (streamPosition != chunkLimit && !exhausted) {
        int amt = len;
        // amt is len cut to what remains before chunkLimit; the chunked path passes both len and
        // that limit.
        if (streamPosition + len > chunkLimit)
          amt = chunkLimit - streamPosition;
        int count;
        try {
          if (!chunked)
            count = readFromBuffer(dest, off, amt);
          else {
            count = readChunk(dest, off, len, amt);
            // In chunked mode a read of 0 bytes ends the stream with -1.
            if (0 == count)
              return -1;
          }
        }
        catch (Exception e) {
          e.printStackTrace();
          throw new java.io.IOException(e);
        }
        // streamPosition advances by the bytes copied, and once it equals chunkLimit later reads
        // return -1.
        streamPosition += count;
        return count;
      }
      return -1;
    }
  }
}
