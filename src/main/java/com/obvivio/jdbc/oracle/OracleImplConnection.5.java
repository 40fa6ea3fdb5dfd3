package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oracle.net8.CommandRequest;
import com.obvivio.jdbc.oracle.net8.ExecuteMessage;
import com.obvivio.jdbc.oracle.net8.LogoffMessage;
import com.obvivio.jdbc.oracle.net8.MarkerMessage;
import com.obvivio.jdbc.oracle.net8.NetSession;
import com.obvivio.jdbc.oracle.net8.ProtocolState;
import com.obvivio.jdbc.oracle.net8.RequestHandler;
import com.obvivio.jdbc.oracle.net8.ResetMessage;
import com.obvivio.jdbc.oracle.net8.RowDescriptorMessage;
import com.obvivio.jdbc.oraclebase.OracleBaseConnection;
import com.obvivio.jdbc.oraclebase.PropertyInfoList;
import com.obvivio.jdbc.oraclebase.SqlStatement;
import java.net.Socket;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;

public class OracleImplConnection extends OracleBaseConnection
{
  
  public String userName;
  public String password;
  HashMap properties;
  
  String dbTimezoneOffset = null;
  String sessionTimezone = null;
  int timezoneDifference = 0;
  private OracleCursor[] cursors;

 private String defaultEdition;
 private String authSalt;
 private String currentEdition;
    static String defaultEditionQuery = 
        "SELECT PROPERTY_VALUE FROM DATABASE_PROPERTIES " +
        "WHERE PROPERTY_NAME = 'DEFAULT_EDITION'";

 public boolean batchMode = false;  
  public boolean autoFetch = true;  
  

  public boolean commitOnExit = false;
   
  public NetSession netSession;        
  public RequestHandler transport;     
  

  SQLException lastError;

  private int state = 0;  
  
  com.obvivio.oracleutil.CharacterSet charSet = null; 
  
  ProtocolState protocolState = new ProtocolState();

  public int rowCount = 0;

  /**
   * Contains error information sent on errors.
   */
  public com.obvivio.jdbc.oracle.net8.ErrorResponse errorResponse;
  
 public int bufferCount;
  
  public boolean batching;

  public long serverVersion = 0L;
  public boolean defaultsEnabled = true;
  char[] charsetBuffer;
  char[] alternateCharsetBuffer;
  private String actionName = "";
  private String clientCharset = "";
  private String instanceName = "";
  public String serverBanner;
  private int sessionId;
  private int sessionSerial;
  protected int protocolVersion;
  private boolean readOnly = false;
  private int isolationLevel = 0;
  private boolean closing = false;
  private boolean aborted = false;
  public boolean lobPrefetch;
  public byte authVersion;
  public boolean fixedCharsetWidth;
  private short callId;
  public int maxStringLength = 4000;
  public int sduSize;
  public int tduSize;
  private Socket socket;
  public DataTypeInfo authSession1;
  public DataTypeInfo authSession2;
  public DataTypeInfo closeStatement;

  @Override
  protected void describeProperties(PropertyInfoList info)
  {
           String[] decision = {"true", "false"};
    info.addProperty("user", "Oracle user", "", null, false);
    info.addProperty("password", "Oracle Password", "", null, false);
    info.addProperty("serverName", "Database Server Host Name", "", null, false);
    info.addProperty("portNumber", "Database Server Port Number", "1521", null, false);
    info.addProperty("SID", "Oracle SID", "", null, false);
    info.addProperty("refCursorSupport", "REFCURSOR variables returned as multiple result sets", "true", null, false);
    info.addProperty("FetchTSWTZasTimestamp", "turn on to fetch TIMESTAMP WITH TIMEZONES values as timestamps", "false", null, false);
    info.addProperty("serviceName", "Oracle service name", "", null, false);
    info.addProperty("TNSNamesFile", "Fully qualified path of the file containing TNS name information. Typically, this file is named TNSNAMES.ORA", "", null, false);
    info.addProperty("TNSServerName", "The name of the entry within the TNSNamesFile to be used for connection information", "", null, false);
    info.addProperty("codePageOverride", "Code page override", "", null, false);
    info.addProperty("enableCancelTimeout", "Enable Cancel Timeout", "false", null, false);
    info.addProperty("enableServerResultCache", "Determines whether the driver will alter the session at connect time so that the ResultCache operator is added to the root of all SELECT statements.", "false", decision, false);
    info.addProperty("sendFloatParametersAsString", "Indicates whether float/real/double parameters are to be sent to the server in string format", "false", null, false);
    info.addProperty("supportLinks", "Indicates whether the application intends to use Oracle database links", "false", null, false);
    // Only 1 or 2 are offered, with 2 as the default.
    info.addProperty("wireProtocolMode", "Indicates whether the driver should optimize for repeating result set data (2) or non-repeating result set data (1)", "2", new String[] {"1", "2"}, false);
    info.addProperty("serverType", "Determines whether a connection is established to a dedicated or shared server process", "", new String[] {"", "dedicated", "shared"}, false);
    info.addProperty("authenticationMethod", "Authentication method used to connect", "auto", new String[] {
      "auto", 
      "kerberos", 
      "kerberosUIDPassword", "type2", "ntlm", "client", "UserIdPassword", "none"}, false);
    
    info.addProperty("sysLoginRole", "System login role for specified user", "", new String[] {"", "SYSDBA", "SYSOPER"}, false);
    info.addProperty("commitBehavior", "Controls the way redo information is written to the redo logs during the commit operation.", "serverDefault", new String[] {"serverDefault", "waitImmediate", "waitBatch", "noWaitImmediate", "noWaitBatch"}, false);
    
    info.addProperty("encryptionMethod", "Specifies the driver encryption method. The encryption method determines whether the driver encrypts and decrypts the data sent between the driver and the database server.", "NoEncryption", new String[] {"NoEncryption", "SSL"}, false);
    
    info.addProperty("keyStore", "The location of the key store used for SSL client authentication", "", null, false);
    info.addProperty("keyStorePassword", "The password needed to access the contents of the key store", "", null, false);
    info.addProperty("keyPassword", "The password of the key in the key store used for SSL client authentication", "", null, false);
    
    info.addProperty("trustStore", "The location of the trust store used for SSL server authentication", "", null, false);
    
    info.addProperty("trustStorePassword", "The password needed to access the contents of the trust store", "", null, false);
    info.addProperty("validateServerCertificate", "Specifies whether the driver will validate the server certificate returned by the database server.", "true", null, false);
    
    info.addProperty("hostNameInCertificate", "Specifies the name the driver will use to compare with the Common Name in the certificate returned by the database server during the SSL session establishment.", "", null, false);

    info.addProperty("initialColumnBufferSize", "Specifies the initial size, in bytes, of the buffer into which each column value is placed.", "-1", null, false);
    info.addProperty("stringParamsMustMatchCharColumns", "Indicates to the driver that it should bind string params in such a way that matching against CHAR columns works properly.", "true", decision, false);
    info.addProperty("SDUSize", "The desired Session Data Unit size, in bytes, with which to interact with the Oracle server. Default is 8192", "", null, false);
    info.addProperty("newPassword", "The value to which the password should be changed on a successful connect attempt.", "", null, false);

   
    info.addProperty("editionName", "For Oracle 11gR2 and later servers, indicates the name of the Oracle edition to be used.", "", null, false);
                     
      
     info.addProperty("bulkLoadOptions", "Bitmask which controls the bulk load process.", "0", null, false);
     info.addProperty("reportRecycleBin", "Indicates whether DatabaseMetaData result sets should include 'BIN$' tables.", "true", decision, false);

     info.addProperty("action", "Client action.", "", null, false);
      info.addProperty("clientID", "Client identifier.", "", null, false);
       info.addProperty("module", "Client module.", "", null, false);
     // Shared by encryptionLevel and dataIntegrityLevel, and both default to Rejected.
     String[] req = { "Rejected", "Requested", "Required", "Accepted" };    
     info.addProperty("encryptionLevel", "The level of encryption to be used for data exchanged between the driver and the database server", "Rejected", req, false);
     info.addProperty("encryptionTypes", "Parenthesized, comma-separated list of data encryption types the driver is willing to support for data exchanged between the driver and the database server.", "(AES128,AES192,AES256,DES,3DES112,3DES168,RC4_40,RC4_56,RC4_128,RC4_256)", new String[] { "AES256", "AES192", "AES128", "RC4_256", "RC4_128", "3DES168", "3DES112", "DES", "RC4_56", "RC4_40" }, false);

 info.addProperty("dataIntegrityLevel", "The level of data integrity to be used for data exchanged between the driver and the database server", "Rejected", req, false);

 info.addProperty("dataIntegrityTypes", "Parenthesized, comma-separated list of data integrity types the driver is willing to support for data exchanged between the driver and the database server.", "(MD5,SHA1)", new String[] { "SHA1", "MD5" }, false);
 }
 
  
  

  class Counters
        {
            int sequence;
            int length;
            int offset;
            int scale;
            int flags;
            int flags2;
            int nullable;
            int fourth;
            int bufferSize;     
   }

  public boolean cacheEnabled = false; 
                          
  public byte[] buffer = new byte[0]; 
   
  com.obvivio.oracleutil.CacheManager cacheManager; 
  
   
  public String sessionTag = null;
  
  private char[] charBuffer;
  
   
 short[] cursorIds = null;


  int cursorCacheSize = 32;
  int cursorIndex = 0;
  
  
  
  @Override
  protected void setSavepoint(String name) throws SQLException
  {
    ExecuteMessage cmd = new ExecuteMessage(this);
    
    cmd.setFlags(32801);
    
    // The name goes through toIdentifier so a name needing quotes still forms valid SQL.
    cmd.setText("SAVEPOINT " + toIdentifier(name));
    
    cmd.setCallCode(callId);
    
    transport.send(cmd);
    
    transport.flush();
    
    transport.awaitResponse();
    
    processResponse(cmd);
    // A nonzero server code becomes error 6001 carrying the server message, SQL state and code.
    if (errorResponse.errorCode != 0)
    {
      String[] arg = { errorResponse.errorMessage };
      throw netSession.exceptions.createException(6001, arg, errorResponse.getSqlState(), errorResponse.errorCode);
    }
  }
  
  @Override
  protected void releaseSavepoint(String name) throws SQLException {}

  @Override
  protected void rollbackToSavepoint(String name) throws SQLException
  {
    ExecuteMessage cmd = new ExecuteMessage(this);
    
    cmd.setFlags(32801);
    
    cmd.setText("ROLLBACK TO SAVEPOINT " + toIdentifier(name));
    
    cmd.setCallCode(callId);
    
    transport.send(cmd);
    
    transport.flush();
    
    transport.awaitResponse();
    
    processResponse(cmd);
    if (errorResponse.errorCode != 0)
    {
      String[] arg = { errorResponse.errorMessage };
      throw netSession.exceptions.createException(6001, arg, errorResponse.getSqlState(), errorResponse.errorCode);
    }
  }

  int editionChangeCount = 0;
  
  
  
  @Override
  protected void closeOpenCursors()
    throws SQLException
  {
    // state counts the entries of cursors in use. While it is nonzero, each cursor gets op 2 and
    // the reset message is never sent. A failure on one cursor is ignored so the rest are still
    // closed.
    if (state != 0)
    {
      for (int cnt = 0; cnt < state; cnt++)
      {
        try
        {
          cursors[cnt].sendCursorOp((byte)2);
          
          cursors[cnt].cursorOpen = false;
        }
        catch (SQLException e) {}
      }
      
      // Set to 0 even if some ops failed, so a second call sends the reset message instead.
      state = 0;
      
      return;
    }
    
    ResetMessage cmd = new ResetMessage();
    
    transport.send(cmd);
    
    transport.flush();
    
    transport.awaitResponse();
    
    processResponse(cmd);
    if (errorResponse.errorCode != 0)
    {
      String[] arg = { errorResponse.errorMessage };
      
      lastError = netSession.exceptions.createException(6001, arg, errorResponse.getSqlState(), errorResponse.errorCode);
      
      throw lastError;
    }
  }
  
  @Override
  protected void cancelOpenCursors()
    throws SQLException
  {
    // Same shape as closeOpenCursors, but sends op 1 and falls back to a cancel message when no
    // cursors are counted.
    if (state != 0)
    {
      for (int cnt = 0; cnt < state; cnt++)
      {
        try
        {
          cursors[cnt].sendCursorOp((byte)1);
          
          cursors[cnt].cursorOpen = false;
        }
        catch (SQLException e) {}
      }
      
      state = 0;
      
      return;
    }
    
    com.obvivio.jdbc.oracle.net8.CancelMessage cmd = new com.obvivio.jdbc.oracle.net8.CancelMessage();
    
    transport.send(cmd);
    
    transport.flush();
    
    transport.awaitResponse();
    
    processResponse(cmd);
    if (errorResponse.errorCode != 0)
    {
      String[] arg = { errorResponse.errorMessage };
      
      lastError = netSession.exceptions.createException(6001, arg, errorResponse.getSqlState(), errorResponse.errorCode);
      
      throw lastError;
    }
  }
  
  @Override
  protected boolean pingServer(int timeout) 
  {
      // Older servers use the base ping. The marker round trip is used only from 1001000400 on.
      if (serverVersion < 1001000400L) return super.pingServer(timeout);
      
    boolean status = true;
    // -1 marks that nothing needs restoring. It stays -1 when timeout is 0 or getSoTimeout fails,
    // and then the new timeout stays on the socket.
    int oldTimeout = -1;
    
    try
    {
      // The timeout is in seconds and setSoTimeout takes milliseconds, so 5 becomes 5000. A
      // timeout of 0 leaves the socket timeout untouched.
      if (timeout != 0) {
        try
        {
          oldTimeout = netSession.socket.getSoTimeout();
        } catch (Exception exc) {}
        
        netSession.socket.setSoTimeout(timeout * 1000);
      }
      
        MarkerMessage cmd = new MarkerMessage();
      transport.send(cmd);
      
      transport.flush();
      
      transport.awaitResponse();
      
      processResponse(cmd);
    } catch (Exception exc) {
      status = false;
    }
    
    if (oldTimeout != -1)
    {
      try
      {
        netSession.socket.setSoTimeout(oldTimeout); } catch (Exception exc) {
        // A failed restore also reports false, since the socket now keeps the ping timeout.
        status = false;
      }
    }
    return status;
  }
  
  
  @Override
  public boolean supportsSavepoints()
  {
    return true;
  }
  
  @Override
  public boolean supportsNamedParameters()
  {
    
    return false;
  }
  
  
  private final void releaseCursors()
    throws SQLException
  {
    // null means no cursor was ever cached, so there is nothing to close.
    if (cursorIds == null) {
      return;
    }
    
    // A slot holding 0 is free. Each closed slot is zeroed so a repeated call skips it.
    for (int cnt = 0; cnt < cursorCacheSize; cnt++)
    {
      if (cursorIds[cnt] != 0)
      {
        closeCursor(cursorIds[cnt]);
        
        cursorIds[cnt] = 0;
      }
    }
  }
  
  private final void endSession()
    throws SQLException
  {
    // Without a transport there is no session to log off.
    if (transport == null) {
      return;
    }
    LogoffMessage cmd = new LogoffMessage();
    
    transport.send(cmd);
    
    transport.flush();
    
    transport.awaitResponse();
    
    processResponse(cmd);
    if (errorResponse.errorCode != 0)
    {
      String[] arg = { errorResponse.errorMessage };
      
      lastError = netSession.exceptions.createException(6001, arg, errorResponse.getSqlState(), errorResponse.errorCode);
      
      throw lastError;
    }
  }
  
  
  
  @Override
  public void close()
    throws SQLException
  {
    try
    {
      // Cursors are closed before logoff, because closing them needs the live session. Any
      // exception stops the remaining steps and is swallowed, so close never throws.
      releaseCursors();
      
      endSession();
      if (cacheManager != null) {
        try {
          cacheManager.close();
        }
        catch (com.obvivio.oracleutil.NetException e) {
          throw super.exceptions.createException(e);
        }
      }
      if (netSession != null) {
        netSession.close();
      }
      if (socket != null)
        socket.close();
    }
    catch (Exception e) {}
  }
  
  @Override
  public void resetState()
    throws SQLException
  {
    // Restores the edition only when it differs from authSalt, ignoring case.
    charSet.reset();
  
    if (  null != currentEdition && 
          ! currentEdition.equalsIgnoreCase( authSalt ) )
        { setEdition( authSalt ); }
    
  }
  
  @Override
  protected void rollbackAll()
    throws SQLException
  {
    closeOpenCursors();
  }
  
  public int processResponse(CommandRequest cmd)
    throws SQLException {
    return processResponseInto(cmd, errorResponse);
  }
  
  /**
   * Only when cacheEnabled is set: reads one byte from transport.reader and, if bit 0x8 is set,
   * discards pending input. A read failure becomes error 7002 with state 08001.
   */
  public void cancelPendingRequest() throws SQLException {
    try {
      if ((cacheEnabled) && ((transport.reader.readUnsignedByte() & 0x8) != 0))
      {
        transport.reader.discardPending();
      }
    }
    catch (com.obvivio.oracleutil.NetException e) {
      throw super.exceptions.createException(7002, "08001");
    }
  }
  
  /**
   * Reads server messages until the call completes; some message types are
   * returned to the caller for further handling.
   */
  public int processResponseInto(CommandRequest cmd, com.obvivio.jdbc.oracle.net8.ErrorResponse message)
    throws SQLException
  {
    boolean responseReceived = false;
    
    // Cleared first so a stale code from an earlier call is never read as a failure of this one.
    message.errorCode = 0;
    
    while (!responseReceived) {
      int messageId = transport.readByte();
      switch (messageId)
      {
      case 8: 
        transport.processResponse(cmd);
        
        break;
      case 14: 
      case 16: 
      case 21: 
      case 6: 
      case 7: 
        return messageId;
      case 11: 
        RowDescriptorMessage desc = new RowDescriptorMessage(null);
        
        transport.processResponse(desc);
        
        break;
      case -1: 
        responseReceived = true;
        
        break;
      case 4: 
        cancelPendingRequest();
        
        transport.processResponse(message);
        
        responseReceived = true;
        
        break;
      
      case 9: 
        cancelPendingRequest();
        // One extra byte is read here only when authVersion is 0 and serverVersion is at least
        // 1000000000, or when authVersion is at least 3.
        if (((authVersion == 0) && (serverVersion >= 1000000000L)) || (authVersion >= 3))
        {
          try {
            transport.reader.readUnsignedByte();
          }
          catch (com.obvivio.oracleutil.NetException e) {
            throw super.exceptions.createException(7002, "08001");
          }
        }
        responseReceived = true;
        
        break;
      case 15: 
        try
        {
          short errorCode = transport.reader.readShort();
          
          short endOfCallStatus = transport.reader.readShort();
          
          transport.reader.readShort();
          
          // The second short is used as the message length. A value of 0 or less adds no warning,
          // and this message never throws.
          int lenMsgBuf = endOfCallStatus;
          if (lenMsgBuf > 0)
          {
            byte[] msgBuf = new byte[lenMsgBuf];
            
            transport.reader.readBytes(msgBuf, 0, lenMsgBuf);
            
            String msg = netSession.inputCipherState.decode(msgBuf, 0, lenMsgBuf);
            
            String[] arg = { msg };
            
            // Added as a warning with SQL state 01000 rather than thrown, so the call still
            // completes.
            super.warnings.addWarning(6001, arg, "01000", errorCode);
          }
        }
        catch (Exception e) {
          throw super.exceptions.createException(e, "08001");
        }
        
        break;
      case 23: 
        com.obvivio.jdbc.oracle.net8.StatusMessage msg = new com.obvivio.jdbc.oracle.net8.StatusMessage(this);
        
        transport.processResponse(msg);
        
        break;
      default: 
        // Any unknown code means the stream can no longer be read in step, so it fails with 7002
        // and state 08001.
        throw super.exceptions.createException(7002, "08001");
      }
    }
    
    return 0;
  }
  
  @Override
  protected boolean supportsBatchUpdates()
  {
    return true;
  }
  
  @Override
  public boolean supportsCallableStatements()
  {
    

    return true;
  }
  
  @Override
  public boolean supportsGeneratedKeys()
  {
    

    return true;
  }
  
  @Override
  protected String[] getAggregateFunctionNames() {
    String[] functionNames = { "AVG", "COUNT", "FIRST", "LAST", "MAX", "MIN", "SUM" };
    

    return functionNames;
  }
  
  /**
   * Codes below 800 give 1, and that includes negative codes. The listed codes give 4 or 3, and
   * every other code gives 2. For example, 854 gives 4, 9999 gives 3 and 1000 gives 2.
   */
  public int classifyErrorCode(int errorCode) {
    if (errorCode < 800) {
      return 1;
    }
    switch (errorCode) {
    case 854: 
    case 860: 
    case 861: 
    case 863: 
    case 872: 
    case 873: 
    case 1863: 
      return 4;
    case 830: 
    case 835: 
    case 837: 
    case 842: 
    case 853: 
    case 864: 
    case 870: 
    case 871: 
    case 996: 
    case 998: 
    case 9996: 
    case 9997: 
    case 9998: 
    case 9999: 
      return 3;

    }
    
    return 2;
  }
  
  

  @Override
  public String getProperty(String name) throws SQLException
  {
      
        // editionName, action, clientID and module are read from fields; any other name gives
        // null.
        if (name.equalsIgnoreCase("editionName"))
        {
            return currentEdition;
        }
        
    else if (name.equalsIgnoreCase("action"))
    {
      return actionName;
    }
    else if (name.equalsIgnoreCase("clientID"))
    {
      return clientCharset;
    }
    else if (name.equalsIgnoreCase("module"))
    {
      return instanceName;
    }
    return null;
  }
  

  @Override
  public void setProperty(String name, Object value)
    throws SQLException
  {
    // Values are cast to String; any other name is ignored without error.
    if (name.equalsIgnoreCase("editionName"))
    {
      setEdition( (String ) value);
    }
    else if (name.equalsIgnoreCase("action"))
    {
      setAction( (String) value); 
    }
    else if (name.equalsIgnoreCase("clientID"))
    {
      setClientIdentifier((String)value);
    }
    else if (name.equalsIgnoreCase("module"))
    
    {
      setModule( (String) value);
    }
    
  }
  
  @Override
  public void exportProperties(Properties props) throws SQLException
  {
    
    
    props.put("Action", actionName);
    
    
    props.put("ClientID", clientCharset);
    
    props.put("Module", instanceName);
  }
  
  /**
   * Does nothing on servers older than 900000000, and clientCharset then keeps its old value.
   */
  protected void setClientIdentifier(String clientIdentifier) throws SQLException
  {
    if (serverVersion >= 900000000L)
    {
      // Cut to 64 characters; single quotes are doubled so the value stays one literal, so O'Brien
      // is sent as 'O''Brien'.
      if (clientIdentifier.length() > 64)
        clientIdentifier = clientIdentifier.substring(0, 64);
      String sqlString = 
      "BEGIN DBMS_SESSION.SET_IDENTIFIER ('" + clientIdentifier.replace("'", "''") + "'); END;";
    
      OracleImplStatement cursor = (OracleImplStatement)newCursor(1003, 1007);
      SqlStatement statement = new SqlStatement(sqlString, 0, super.sqlOptions, null, super.exceptions);
    
      cursor.init(this, super.warnings);
     
      cursor.setStatement(statement);
    
    
      cursor.execute();
      cursor.close(); 
    
    
    
    
      // Recorded only after execute succeeds. getProperty("clientID") returns this value.
      clientCharset = clientIdentifier;
    }
    
  }
  
  @Override
  protected String setClientInfo(String clientInfo)
    throws SQLException
  {
    // Cut to 64 characters before sending; the cut value is returned so the caller records what
    // the server got.
    if (clientInfo.length() > 64)
      clientInfo = clientInfo.substring(0, 64);
    String sqlString = 
    "begin dbms_application_info.set_client_info('" + clientInfo.replace("'", "''") + "'); end;";
    



    OracleImplStatement cursor = (OracleImplStatement)newCursor(1003, 1007);
    SqlStatement statement = new SqlStatement(sqlString, 0, super.sqlOptions, null, super.exceptions);
    
    cursor.init(this, super.warnings);
     
    cursor.setStatement(statement);
    
    cursor.execute();
    cursor.close(); 
    
    
    return clientInfo;
  }
  
  protected void setAction(String action) throws SQLException
  {
    
    // Cut to 32 characters; the current module, held in instanceName, is sent with it.
    if (action.length() > 32) {
      action = action.substring(0, 32);
    }
    setModuleAndAction(instanceName, action);
  }
  
 protected void setModule(String module) throws SQLException {
    // Cut to 48 characters; the current action is sent with it.
    if (module.length() > 48) {
      module = module.substring(0, 48);
    }
    setModuleAndAction(module, actionName);
  }
  
  @Override
  protected void openSession() throws SQLException  {
    // Must run first, because the DataTypeInfo objects below take charSet.
    initCharset();
    

    
    authSession1 = new DataTypeInfo();
    authSession1.typeInfo = charSet;
    authSession1.flags = 112;
    authSession2 = new DataTypeInfo();
    authSession2.typeInfo = charSet;
    authSession2.flags = 1;
    closeStatement = new DataTypeInfo();
    closeStatement.typeInfo = charSet;
    closeStatement.flags = 8;
    initSession();
    // Both fields refer to the same array.
    charsetBuffer = (alternateCharsetBuffer = fetchUserName());
    // Timezone data is fetched only from server version 900000000 on; otherwise timezoneDifference
    // stays 0.
    if (serverVersion >= 900000000L)
    {
      dbTimezoneOffset = fetchDbTimezone();
    
     
      computeTimezoneDifference();
    }

   
    // defaultEdition stays null on servers older than 1101000000.
    defaultEdition = getDefaultEdition();
    
    // authSalt holds the edition that resetState returns to. It starts as the default and moves to
    // editionName only if switching to it succeeds.
    authSalt = defaultEdition;
    currentEdition = defaultEdition;
    
    String editionName = super.connectProperties.getProperty("editionName");
    if ( (null != editionName) && (editionName.length() > 0))
    {
      
      try 
      {
        // On failure the session keeps the default edition and warning 7057 names both editions;
        // connecting still succeeds.
        setEdition( editionName );
        authSalt = currentEdition;
      }
      catch( SQLException soEx)
      {
        String [] soArgs = new String[2];
        soArgs[0] = editionName;
        soArgs[1] = defaultEdition;
        super.warnings.addWarning(7057, soArgs, "01S02" );
      }
    }
    
    }
  
  private final void setModuleAndAction(String module, String action) throws SQLException
  {
    // Cut again because setAction passes instanceName through unchecked.
    if (module.length() > 48) {
      module = module.substring(0, 48);
    }
    
    String sqlString = "BEGIN DBMS_APPLICATION_INFO.SET_MODULE ('" + module.replace("'", "''") + "', '" + action.replace("'", "''") + "'); END;";
    

    OracleImplStatement cursor = (OracleImplStatement)newCursor(1003, 1007);
    SqlStatement statement = new SqlStatement(sqlString, 0, super.sqlOptions, null, super.exceptions);
    

    cursor.init(this, super.warnings);
     
    cursor.setStatement(statement);
    
    cursor.execute();
    cursor.close(); 
    


    // Both fields change only after the server call succeeds.
    actionName = action;
    instanceName = module;
  }
  
  final String getDefaultEdition()
  {
    // Returns null on servers older than 1101000000, where no query is run.
    String edition = null;
    if (  serverVersion >= 1101000000L )
            {
                edition = queryString( defaultEditionQuery );
            }
        
        return( edition );
  }
  
 private final void enableResultCache() throws SQLException
    {
        String sqlString = "ALTER SESSION SET RESULT_CACHE_MODE = FORCE";


        OracleImplStatement cursor = (OracleImplStatement) newCursor(1003, 1007);
        SqlStatement statement = new SqlStatement(sqlString, 0, super.sqlOptions, null, super.exceptions);

        cursor.init(this, super.warnings);
     
        cursor.setStatement(statement);
    
    
        cursor.execute();
        cursor.close(); 
    
        
    
    }

    private final void setEdition( String newEdition ) throws SQLException
    {
        // A null or empty name means going back to the default edition.
        if ( (null == newEdition) || (0 == newEdition.length()) )
        {
            
            newEdition = defaultEdition;
        }

        // Older servers get warning 7058 with state HY092 instead of an exception, and
        // currentEdition is not changed.
        if ( serverVersion >= 1101000000L )
        {
            // The comparison is case-sensitive, so only an exact match skips the round trip.
            if ( 0 == newEdition.compareTo(currentEdition) )
            {
                
                
                return;
            }

            
            
            
            

            String sqlString = "ALTER SESSION SET EDITION=" + toIdentifier(newEdition);

            OracleImplStatement cursor = (OracleImplStatement) newCursor(1003, 1007);
            SqlStatement statement = new SqlStatement( sqlString, 0, super.sqlOptions, null, super.exceptions);

            cursor.init(this, super.warnings);
     
            cursor.setStatement(statement);
    
    
            cursor.execute();
            cursor.close(); 
        
        // Updated only after the statement succeeds, so a failed switch leaves the recorded
        // edition as it was.
        currentEdition = newEdition;
        ++editionChangeCount;
        }
        else
        {
            super.warnings.addWarning(7058, "HY092");
        }
    }

    /**
     * A plain identifier or a name already in double quotes passes unchanged. Any other name is
     * wrapped in double quotes with inner quotes doubled, so my point becomes "my point" and a"b
     * becomes "a""b". null is returned as is.
     */
    private static String toIdentifier(String name)
    {
        if (name == null
            || name.matches("[A-Za-z][A-Za-z0-9_$#]*")
            || name.matches("\"[^\"]+\""))
        {
            return name;
        }
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

        
}
