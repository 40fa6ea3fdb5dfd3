package com.obvivio.jdbc.oracle;
import com.obvivio.jdbc.oracle.net8.ExecuteMessage;
import com.obvivio.jdbc.oracle.net8.NetSession;
import com.obvivio.jdbc.oracle.net8.RequestHandler;
import com.obvivio.jdbc.oracle.net8.ServerResponse;
import com.obvivio.jdbc.oraclebase.OracleBaseConnection;
import com.obvivio.oracleutil.CursorHandle;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class OracleImplConnection extends OracleBaseConnection {
  /* connection state variables */
  private int state = 0;

  /* login credentials */
  public String userName;
  public String password;
  HashMap properties;

  public byte[] buffer = new byte[0];

  /* other connection variables */
  public boolean dirty;
  private short callId;
  public NetSession netSession;
  public ServerResponse errorResponse;
  public RequestHandler transport;
  public boolean batching;

  boolean debugEnabled = false;
  private ConcurrentHashMap<CursorHandle, Integer> handleCounts;

  final int dataOffset(byte[] response, int offset, int bytes)
  {
    if (0 == bytes) {
      return 0;
    }
    // The byte at offset is skipped. A valid prefix after it gives an offset to the data that
    // counts that byte, so 0x81 0xC8 gives 3. A result of 0 means no bytes or an invalid prefix.
    int o = parseLength(response, offset + 1, bytes - 1);
    if (o > 0) {
      ++o;
    }
    return o;
  }

  int length;
  /* Reads a short, long-form (0x81/0x82) or one-byte length into length; returns the bytes it used, 0 if invalid */
  final int parseLength(byte[] response, int offset, int bytes)
  {
    if (0 == bytes) {
      return 0;
    }
    int len0 = response[offset] & 0xFF;
    length  = 0;
    if (len0 <= 0x7F) {
      length = len0;
      return 1;
    } else if (len0 == 0x81 && bytes >= 2) {
      length = response[offset + 1] & 0xFF;
      return 2;
    } else if (len0 == 0x82 && bytes >= 3) {
      // For example the bytes 0x82 0x01 0x2C give a length of 300 and use 3 bytes.
      length = ((response[offset + 1] & 0xFF) << 8) + (response[offset + 2] & 0xFF);
      return 3;
    } else {
      return 0;
    }
  }

  final int getTotalLength(byte[] response, int offset, int bytes)
  {
    int o = dataOffset(response, offset, bytes);
    if (o <= 0) {
      return 0;
    }
    // This reads the length field that dataOffset just set, so no other parse may run between the
    // two calls. A value that runs past the bytes given yields 0.
    if (bytes - o < length) {
      return 0;
    }
    return o + length;
  }

  class Counters {
    int sequence;
    int flags;
    int length;
    int fourth;
    int flags2;
    int offset;
    int scale;
    int nullable;
    int bufferSize;
  }

  @Override
  public void setTimeZone(String timeZone) 
            throws SQLException {
    ExecuteMessage msg = new ExecuteMessage(this);
    msg.setCallCode(callId);
    msg.setFlags(0x8021);
    /* quotes are doubled so the value stays inside the SQL literal */
    String escaped = timeZone == null ? null : timeZone.replace("'", "''");
    msg.setText("ALTER SESSION SET TIME_ZONE = '" + escaped + "'");
    msg.setColumns(null);
    transport.sendRequest(msg);
    transport.flushIfPending();
    transport.readResponseHeader();
    processResponse(msg);
    if(errorResponse.errorCode != 0) {
      SQLException ex = netSession.errors.createException(6001, new String[] {errorResponse.errorMessage}, errorResponse.getSqlState(), errorResponse.errorCode);
      // The session is closed before the error is thrown.
      netSession.close();
      throw ex;
    } else {
      debugEnabled = true;
    }
  }

  public void incrementRef(CursorHandle rsHandle) {
    // Handles never registered through setRefCount are ignored.
    if (handleCounts != null)
    {
      Integer count = handleCounts.get(rsHandle);
      if (count != null) {
        int cnt = count.intValue();
        handleCounts.put(rsHandle, Integer.valueOf(++cnt));
      }
    }
  }

  public void setRefCount(CursorHandle rsHandle, int refCount) {
    if (null == handleCounts) {
      handleCounts = new ConcurrentHashMap<CursorHandle, Integer>();
    }
    handleCounts.put(rsHandle, Integer.valueOf(refCount));
  }

  public void decrementRef(CursorHandle cursorId) throws SQLException {
    if (handleCounts != null)
    {
      Integer refCount = handleCounts.get(cursorId);
      if (refCount != null) {
        int cnt = refCount.intValue() - 1;
        // When the count reaches zero, the cursor is closed on the server before its entry is
        // dropped.
        if (cnt == 0) {
          CursorCloser.close(cursorId.getId(), this);
          handleCounts.remove(cursorId);
        } else {
          handleCounts.put(cursorId, Integer.valueOf(cnt));
        }
      }
    }
  }
}
