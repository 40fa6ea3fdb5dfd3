package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oraclebase.OracleBaseConnection;
import com.obvivio.jdbc.oraclebase.OracleBaseStatement;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

public class OracleImplConnection extends OracleBaseConnection {
  public String userName;
  public String password;
  HashMap properties;
  private int state = 0;
  public int rowCount = 0;
  com.obvivio.jdbc.oracle.net8.HandshakeMessage packetBuffer = new com.obvivio.jdbc.oracle.net8.HandshakeMessage();
  public boolean cacheEnabled = false;
  public byte[] buffer = new byte[0];
  public int count;
  public boolean dirty;
  private ArrayList<String> warnings;
  public String sessionTag = null;
  private byte[] byteBuffer;
  private char[] charBuffer;
  private int authMode;
  short[] cursorIds = null;
  public long serverVersion = 0;
  char[] altCharsetBuffer;
  private String actionName = "";
  private String clientCharset = "";
  private String instanceName = "";
  public String defaultUser;
  public String instanceName2;
  public String dbCharset;
  public String domainName;
  private boolean breakRequested = false;
  public boolean ssoEnabled;
  public byte authVersion;
  private short callId;
  public com.obvivio.jdbc.oracle.net8.NetSession netSession;
  public short charsetId;
  public short checksumLevel;
  private String applicationName;
  private String clientHostName;
  private String clientInfo;
  com.obvivio.oracleutil.CharsetConverter charSet = null;
  public boolean nativeFlag = true;
  public com.obvivio.jdbc.oracle.net8.ErrorResponse errorResponse;
  public com.obvivio.jdbc.oracle.net8.RequestHandler transport;
  SQLException lastError;
  public int maxBytesPerRow;
  public int bindCount;
  public int bindCount2;
  public int charWidth;
  public int charWidth2;
  public int bufferCount;
  public boolean batching;
  boolean debugEnabled = false;
  String dbTimezoneOffset = null;
  String serviceAlias = null;
  int columnIndex = 0;
  int rowIndex = 0;
  int batchIndex = 0;
  int batchSize2 = 0;
  boolean inRequest;
  public int callSequence;
  public com.obvivio.jdbc.oracle.net8.CommandRequest currentStatement;
  byte cancelFlag;
  public int clientDataLength;
  byte checksumAlgorithm;
  public int batchCount;
  public int charSetSize;
  static int maxRetryCount = 10;
  static String userQuery = "select USER from DUAL";
  static String dbTimezoneQuery = "select TZ_OFFSET(DBTIMEZONE) from dual";
  static String sessionTimezoneQuery = "select TZ_OFFSET(sessiontimezone) from dual";

  private final void initSession(char[] secret) throws com.obvivio.oracleutil.NetException, SQLException {
    this.errorResponse = new com.obvivio.jdbc.oracle.net8.ErrorResponse(this);
    this.callId = 0;
    this.connect();
    this.transport = new com.obvivio.jdbc.oracle.net8.RequestHandler(this.netSession);
    if (this.authMode == 3 || this.authMode == 4 || this.authMode == 0 || this.clientDataLength > 0 || this.batchCount > 0) {
      this.processResponse(this.transport);
    }

    com.obvivio.jdbc.oracle.net8.OutboundPacket packet = new com.obvivio.jdbc.oracle.net8.OutboundPacket(super.errors);
    if (this.authMode == 3 || this.authMode == 4) {
      packet.reset();
      packet.phase = 2;
      this.transport.readResponseHeader();
      if (this.transport.readByte() != -34) {
        this.netSession.close();
        throw super.errors.create(7002, "08001");
      }

      this.transport.writeHeader(packet);
      packet.phase = 3;
      this.transport.sendRequest(packet);
      this.transport.flushIfPending();
      this.transport.readResponseHeader();
      if (this.transport.readByte() != -34) {
        this.netSession.close();
        throw super.errors.create(7002, "08001");
      }

      this.transport.writeHeader(packet);
      packet.phase = 4;
      this.transport.sendRequest(packet);
      this.transport.flushAndReset();
    }

    this.netSession.encryptionState = this.checksumAlgorithm;
    this.netSession.algorithm = this.cancelFlag;
    this.transport.writer.flushPacket();
    this.packetBuffer = new com.obvivio.jdbc.oracle.net8.HandshakeMessage();
    this.transport.sendRequest(this.packetBuffer);
    this.transport.flushIfPending();
    this.transport.readResponseHeader();
    int responseType = this.transport.readByte();
    if ((responseType & 255) == 222) {
      this.transport.writeHeader(packet);
    }

    if (responseType != 1) {
      this.netSession.close();
      throw super.errors.create(7002, "08001");
    }

    this.transport.writeHeader(this.packetBuffer);
    if (this.packetBuffer.sessionKeyB != null && this.packetBuffer.sessionKeyB.length > 6 && (this.packetBuffer.sessionKeyB[6] & 1) != 0 && (this.count & 64) != 0 && this.netSession.encryptionState == 0 && this.netSession.algorithm == 0) {
      this.dirty = true;
    } else {
      this.dirty = false;
    }

    if (this.packetBuffer.sessionKeyA.length > 37 && (this.packetBuffer.sessionKeyA[37] & 32) == 32) {
      this.netSession.encrypted = true;
      this.transport.writer.resetChecksum();
    }

    this.charsetId = (short)this.packetBuffer.serverFlags;
    this.checksumLevel = this.charsetId;
    char[] selectedOverride = null;
    if (this.authMode == 2 || this.authMode == 4) {
      char[] override = super.props.getCharsetOverride();
      if (override != null && override.length > 0) {
        if (override.length == secret.length) {
          boolean same = true;
          int index = 0;

          do {
            if (override[index] != secret[index]) {
              same = false;
            }

            ++index;
          } while(same && index < override.length);

          if (same) {
            super.messages.log(7054);
          }
        }

        selectedOverride = override;
      }
    }

    Object reserved = null;
    String codePage = super.props.getProperty("codePageOverride");
    short codePageId = 0;
    String encoding;
    if (codePage != null && !codePage.equals("")) {
      codePageId = this.resolveCodePage(codePage);
      if (codePageId == -1) {
        encoding = codePage;
      } else {
        encoding = this.normalizeCodePageName(codePage);
        this.charsetId = codePageId;
      }
    } else {
      encoding = this.codePageNameFor(this.charsetId);
      if (encoding == null) {
        encoding = "UTF8";
      }
    }

    if (encoding.equalsIgnoreCase("UTF8")) {
      int noConvertIndex = codePage == null ? -1 : codePage.toUpperCase().indexOf("NOCONVERT");
      if (!this.isUtf8CodePage(this.checksumLevel) && noConvertIndex == -1) {
        this.charsetId = 871;
      }

      this.charSet = new com.obvivio.oracleutil.Utf8Converter();
    } else if (codePageId == -1) {
      try {
        String tableName = encoding + ".t";
        this.charSet = new com.obvivio.oracleutil.CharsetTableConverter(tableName);
      } catch (Exception e) {
        String[] args = new String[]{codePage};
        throw super.errors.create(7032, args);
      }
    } else {
      try {
        this.charSet = com.obvivio.oracleutil.CharsetConverter.forCharset(encoding, super.connection.getCharsetOption());
      } catch (com.obvivio.oracleutil.NetException e) {
        String[] args = new String[]{encoding};
        super.messages.log(7033, args);
        String[] messageArgs = new String[]{e.getMessage()};
        super.messages.log(6001, messageArgs);
        this.charsetId = 871;
        this.charSet = new com.obvivio.oracleutil.Utf8Converter();
      }
    }

    if (this.isUtf8CodePage(this.charsetId) && this.ssoEnabled) {
      super.messages.log(7041);
      this.ssoEnabled = false;
    }

    if (this.charsetId == this.checksumLevel) {
      this.nativeFlag = true;
    } else {
      this.packetBuffer.charset = 2;
      this.nativeFlag = false;
    }

    if ((this.checksumLevel == 830 || this.checksumLevel == 832 || this.checksumLevel == 834 || this.checksumLevel == 838) && !this.nativeFlag) {
      this.batching = true;
    } else {
      this.batching = false;
    }

    this.netSession.inputCipherState = this.charSet;
    com.obvivio.jdbc.oracle.net8.ConnectPacket connectPacket = new com.obvivio.jdbc.oracle.net8.ConnectPacket();
    connectPacket.charset = this.charsetId;
    connectPacket.nationalCharset = this.charsetId;
    connectPacket.formOfUse = (byte)this.packetBuffer.charset;
    String versionProperty = super.props.getProperty("wireProtocolVersion");
    int protocolVersion = -1;
    if (versionProperty != null) {
      try {
        protocolVersion = Integer.parseInt(versionProperty);
      } catch (Exception e) {
      }
    }

    if (protocolVersion == 8 || selectedOverride != null || this.packetBuffer.sessionKeyA.length < 8) {
      this.authVersion = 0;
    } else {
      connectPacket.copyFrom(this.packetBuffer);
      this.authVersion = this.packetBuffer.sessionKeyA[7];
      if (connectPacket.bytes[7] < this.authVersion) {
        this.authVersion = connectPacket.bytes[7];
      }
    }

    String binXmlProperty = super.props.getProperty("supportBinXML");
    boolean binXml = false;
    if (binXmlProperty != null) {
      try {
        binXml = Boolean.parseBoolean(binXmlProperty);
      } catch (Exception e) {
      }
    }

    if (binXml) {
      connectPacket.bytes[36] = 2;
    }

    this.transport.sendRequest(connectPacket);
    this.transport.flushIfPending();
    this.transport.readResponseHeader();
    if (this.transport.readByte() != 2) {
      this.netSession.close();
      throw super.errors.create(7002, "08001");
    } else {
      this.transport.writeHeader(connectPacket);
      this.parseVersionNumber(this.fetchVersionString());
      if (this.serverVersion < 1000000000L) {
        this.callSequence = 86;
      } else {
        this.callSequence = 4000;
      }

      this.charWidth = this.classifyErrorCode(this.checksumLevel);
      if (!this.ssoEnabled && this.serverVersion >= 801070000L) {
        this.bindCount2 = Integer.MAX_VALUE;
      } else {
        this.bindCount2 = 4000;
      }

      if (this.serverVersion < 902000400) {
        this.maxBytesPerRow = 4000 / this.charWidth;
      } else {
        this.maxBytesPerRow = 4000;
      }

      if (this.nativeFlag) {
        this.bindCount = 4000;
      } else if (codePage == null || !codePage.equalsIgnoreCase("SJIS") && !codePage.equalsIgnoreCase("MS932") && !codePage.equalsIgnoreCase("ENHANCED_SJIS") && !codePage.equalsIgnoreCase("ENHANCED_SJIS_ORACLE") && !codePage.equalsIgnoreCase("euc_jp_solaris") || !this.isUtf8CodePage(this.checksumLevel)) {
        this.bindCount = 4000 / this.charWidth;
      } else {
        this.bindCount = 1333;
      }

      String largeMaxLen = super.props.getProperty("useLargeMaxLen");
      if (largeMaxLen != null && largeMaxLen.equalsIgnoreCase("true")) {
        this.bufferCount = this.bindCount;
      } else {
        this.bufferCount = 1;
      }

      int loginMode = 0;
      String loginRole = null;

      try {
        loginRole = super.props.getProperty("sysLoginRole");
      } catch (Exception e) {
      }

      if (loginRole != null) {
        if (loginRole.equalsIgnoreCase("SYSDBA")) {
          loginMode = com.obvivio.jdbc.oracle.net8.AuthMessage.MODE_SYSDBA;
        } else if (loginRole.equalsIgnoreCase("SYSOPER")) {
          loginMode = com.obvivio.jdbc.oracle.net8.AuthMessage.MODE_SYSOPER;
        }
      }

      if (this.authVersion != 0 && this.packetBuffer.sessionKeyA != null && this.packetBuffer.sessionKeyA.length > 15 && (this.packetBuffer.sessionKeyA[15] & 1) != 0) {
        this.cacheEnabled = true;
      }

      com.obvivio.jdbc.oracle.net8.AuthMessage auth = new com.obvivio.jdbc.oracle.net8.AuthMessage(this.altCharsetBuffer, this.nativeFlag, loginMode, this.clientHostName, this.applicationName, this.clientInfo, this.userName, this.password);
      this.transport.sendRequest(auth);
      this.transport.flushIfPending();
      this.transport.readResponseHeader();
      this.errorResponse.errorCode = 0;
      this.processResponse(auth);
      if (this.errorResponse.errorCode != 0) {
        String[] errorArgs = new String[]{this.errorResponse.errorMessage};
        this.lastError = this.netSession.errors.create(6001, errorArgs, this.errorResponse.getSqlState(), this.errorResponse.errorCode);
        this.netSession.close();
        throw this.lastError;
      } else {
        if (this.authMode != 2 && this.authMode != 4) {
          this.defaultUser = this.instanceName2 = auth.getSessionId();
          this.dbCharset = this.domainName = auth.getSerialNum();
        } else {
          byte[][] responses = new byte[3][];
          this.computeAuthResponse(auth, this.altCharsetBuffer, secret, selectedOverride, responses);
          auth.setSessionKeyPart(responses[0]);
          auth.setPassword(responses[1]);
          auth.setNewPassword(responses[2]);
          this.transport.sendRequest(auth);
          this.transport.flushIfPending();
          this.transport.readResponseHeader();
          this.errorResponse.errorCode = 0;
          this.processResponse(auth);
          if (this.errorResponse.errorCode != 0) {
            String[] errorArgs = new String[]{this.errorResponse.errorMessage};
            this.lastError = this.netSession.errors.create(6001, errorArgs, this.errorResponse.getSqlState(), this.errorResponse.errorCode);
            this.netSession.close();
            throw this.lastError;
          }

          this.defaultUser = this.instanceName2 = auth.getSessionId();
          this.dbCharset = this.domainName = auth.getSerialNum();
        }

      }
    }
  }

  private final String queryString(String sql) {
    String result = null;
    Statement statement = null;
    ResultSet resultSet = null;

    try {
      statement = (OracleBaseStatement)super.connection.createStatement();
      resultSet = statement.executeQuery(sql);

      while(resultSet.next()) {
        result = resultSet.getString(1);
      }
    } catch (Exception e) {
    } finally {
      try {
        if (resultSet != null) {
          resultSet.close();
        }

        if (statement != null) {
          statement.close();
        }
      } catch (SQLException e) {
      }

    }

    return result;
  }

  public OracleImplConnection.Counters[] getTimezoneTransitions(int region) {
    if (this.properties == null) {
      this.properties = new HashMap();
    } else {
      Object cached = this.properties.get(new Integer(region));
      if (cached != null) {
        return (OracleImplConnection.Counters[])cached;
      }
    }

    CallableStatement statement = null;

    try {
      statement = super.connection.prepareCall("BEGIN DBMS_UTILITY.GET_TZ_TRANSITIONS(?,?); END;");
      statement.setInt(1, region);
      statement.registerOutParameter(2, -2);
      statement.execute();
      byte[] bytes = statement.getBytes(2);
      statement.close();
      com.obvivio.oracleutil.DiagnosticLog.check("Invalid timezoneRegion", region <= 32767);
      int transitionCount = bytes[0] & 255;
      int[] fields = new int[10];
      OracleImplConnection.Counters[] transitions = new OracleImplConnection.Counters[transitionCount];

      for(int index = 0; index < transitionCount; ++index) {
        int start = index * maxRetryCount + 1;

        for(int fieldIndex = 0; fieldIndex < maxRetryCount; ++fieldIndex) {
          fields[fieldIndex] = bytes[start + fieldIndex];
        }

        OracleImplConnection.Counters transition = new OracleImplConnection.Counters();
        com.obvivio.oracleutil.DiagnosticLog.check("Invalid year", ((fields[0] & 255) - 100) * 100 + ((fields[1] & 255) - 100) <= 32767 && ((fields[0] & 255) - 100) * 100 + ((fields[1] & 255) - 100) >= 0);
        transition.sequence = ((fields[0] & 255) - 100) * 100 + ((fields[1] & 255) - 100);
        transition.flags = fields[2] & 255;
        transition.length = fields[3] & 255;
        transition.fourth = (fields[4] & 255) - 1;
        transition.flags2 = (fields[5] & 255) - 1;
        transition.offset = 0;
        transition.scale = fields[7] & 255;
        transition.nullable = fields[8] & 255;
        com.obvivio.oracleutil.DiagnosticLog.check("Invalid Dst", (fields[9] & 255) >= 0 && (fields[9] & 255) <= 127);
        transition.bufferSize = fields[9];
        transitions[index] = transition;
      }

      this.properties.put(new Integer(region), transitions);
      return transitions;
    } catch (Exception e) {
      return null;
    } finally {
      if (statement != null) {
        try {
          statement.close();
        } catch (SQLException e) {
        }
      }

    }
  }

  public void adjustTimezone(byte[] timestamp) {
    OracleImplConnection.Counters[] transitions = this.getTimezoneTransitions(((timestamp[11] & 127) << 6) + ((timestamp[12] & 255) >> 2));
    if (transitions == null) {
      return;
    } else {
      int year = (timestamp[0] & 255) * 100 + (timestamp[1] & 255) - 10100;
      int month = timestamp[2] & 255;
      int day = timestamp[3] & 255;
      int hour = (timestamp[4] & 255) - 1;
      int minute = (timestamp[5] & 255) - 1;
      OracleImplConnection.Counters transition = null;

      int index;
      for(index = 0; index < transitions.length; ++index) {
        transition = transitions[index];
        if (year < transition.sequence || year == transition.sequence && month < transition.flags || year == transition.sequence && month == transition.flags && day < transition.length || year == transition.sequence && month == transition.flags && day == transition.length && hour < transition.fourth || year == transition.sequence && month == transition.flags && day == transition.length && hour == transition.fourth && minute < transition.flags2) {
          break;
        }
      }

      if (index > 0) {
        transition = transitions[index - 1];
      }

      timestamp[11] = (byte)transition.scale;
      timestamp[12] = (byte)transition.nullable;
    }
  }

  public com.obvivio.jdbc.oracle.ColumnDescriptor[] describeColumns(String table, String columns) throws SQLException {
    String sql = "select " + columns + " from " + table + " where 0=1";
    com.obvivio.jdbc.oracle.net8.DescribeRequest request = new com.obvivio.jdbc.oracle.net8.DescribeRequest(sql, this);
    this.transport.sendRequest(request);
    this.currentStatement = request;
    this.transport.flushIfPending();
    this.transport.readResponseHeader();
    this.errorResponse.errorCode = 0;
    this.processResponse(request);
    return request.getColumns();
  }

  private final char[] fetchUserName() {
    String user = this.queryString(userQuery);
    return user.toCharArray();
  }

  private final String fetchDbTimezone() {
    return this.queryString(dbTimezoneQuery);
  }

  private final void fetchSessionTimezone() {
    this.serviceAlias = this.queryString(sessionTimezoneQuery);
  }

  private final void computeTimezoneDifference() {
    try {
      int colon = this.dbTimezoneOffset.indexOf(58);
      String part = this.dbTimezoneOffset.substring(0, colon);
      boolean dbNegative = false;
      if (part.charAt(0) == '-') {
        dbNegative = true;
        part = part.substring(1);
      } else if (part.charAt(0) == '+') {
        part = part.substring(1);
      }

      int dbHours = Integer.parseInt(part);
      part = this.dbTimezoneOffset.substring(colon + 1);
      char dbLast = part.charAt(part.length() - 1);
      if (dbLast < '0' || dbLast > '9') {
        part = part.substring(0, part.length() - 1);
      }

      int dbMinutes = Integer.parseInt(part);
      colon = this.serviceAlias.indexOf(58);
      part = this.serviceAlias.substring(0, colon);
      boolean sessionNegative = false;
      if (part.charAt(0) == '-') {
        sessionNegative = true;
        part = part.substring(1);
      } else if (part.charAt(0) == '+') {
        part = part.substring(1);
      }

      this.batchIndex = Integer.parseInt(part);
      part = this.serviceAlias.substring(colon + 1);
      char sessionLast = part.charAt(part.length() - 1);
      if (sessionLast < '0' || sessionLast > '9') {
        part = part.substring(0, part.length() - 1);
      }

      this.batchSize2 = Integer.parseInt(part);
      int reserved = 0;
      int dbOffset;
      if (dbNegative) {
        dbOffset = -dbHours * 60 - dbMinutes;
      } else {
        dbOffset = dbHours * 60 + dbMinutes;
      }

      reserved = 0;
      int sessionOffset;
      if (sessionNegative) {
        sessionOffset = -this.batchIndex * 60 - this.batchSize2;
      } else {
        sessionOffset = this.batchIndex * 60 + this.batchSize2;
      }

      int difference = sessionOffset - dbOffset;
      this.columnIndex = difference / 60;
      this.rowIndex = difference % 60;
    } catch (Exception e) {
      super.messages.log(7043);
    }

  }

  public int getTimezoneHourDiff() {
    if (this.debugEnabled) {
      this.fetchSessionTimezone();
      this.computeTimezoneDifference();
      this.debugEnabled = false;
    }

    return this.columnIndex;
  }

  public int getTimezoneMinuteDiff() {
    if (this.debugEnabled) {
      this.fetchSessionTimezone();
      this.computeTimezoneDifference();
      this.debugEnabled = false;
    }

    return this.rowIndex;
  }

  public int getSessionTzHour() {
    if (this.debugEnabled) {
      this.fetchSessionTimezone();
      this.computeTimezoneDifference();
      this.debugEnabled = false;
    }

    return this.batchIndex;
  }

  public int getSessionTzMinute() {
    if (this.debugEnabled) {
      this.fetchSessionTimezone();
      this.computeTimezoneDifference();
      this.debugEnabled = false;
    }

    return this.batchSize2;
  }

  private final short resolveCodePage(String codePage) throws SQLException {
    if (codePage.toUpperCase().indexOf("NOCONVERT") >= 0) {
      this.inRequest = true;
      return this.charsetId;
    } else if (!codePage.equalsIgnoreCase("SJIS") && !codePage.equalsIgnoreCase("MS932") && !codePage.equalsIgnoreCase("ENHANCED_SJIS") && !codePage.equalsIgnoreCase("ENHANCED_SJIS_ORACLE")) {
      if (codePage.equalsIgnoreCase("UTF8")) {
        return this.isUtf8CodePage(this.checksumLevel) ? this.checksumLevel : 871;
      } else {
        return (short)(codePage.equalsIgnoreCase("euc_jp_solaris") ? 830 : -1);
      }
    } else {
      switch(this.charsetId) {
      case 834:
        return 834;
      case 838:
        return 838;
      default:
        return 832;
      }
    }
  }

  private final String normalizeCodePageName(String codePage) throws SQLException {
    int noConvertIndex = codePage.toUpperCase().indexOf("NOCONVERT");
    if (noConvertIndex >= 0) {
      codePage = codePage.substring(0, noConvertIndex).trim();
    }

    if (codePage.equalsIgnoreCase("SJIS")) {
      return "ORACLE_SJIS";
    } else if (codePage.equalsIgnoreCase("ENHANCED_SJIS")) {
      return "CUSTOM_ICU_SJIS";
    } else if (codePage.equalsIgnoreCase("ENHANCED_SJIS_ORACLE")) {
      return "CUSTOM_ICU_SJIS_MS932_BIAS";
    } else if (codePage.equalsIgnoreCase("MS932")) {
      return codePage;
    } else if (codePage.equalsIgnoreCase("UTF8")) {
      return codePage;
    } else if (codePage.equalsIgnoreCase("euc_jp_solaris")) {
      return codePage;
    } else if (noConvertIndex >= 0) {
      return codePage;
    } else {
      return codePage;
    }
  }

  private final String codePageNameFor(short id) {
    String name = null;
    switch(id) {
    case 1:
    case 31:
      name = "ISO8859-1";
      break;
    case 2:
      name = "ORACLE_ICU_WE8DEC";
      break;
    case 5:
      name = "37";
      break;
    case 6:
      name = "500";
      break;
    case 8:
      name = "285";
      break;
    case 10:
      name = "850";
      break;
    case 32:
      name = "ISO8859-2";
      break;
    case 33:
      name = "ISO8859-3";
      break;
    case 34:
      name = "ISO8859-4";
      break;
    case 35:
      name = "ISO8859-5";
      break;
    case 36:
      name = "ISO8859-6";
      break;
    case 37:
      name = "ISO8859-7";
      break;
    case 38:
      name = "ISO8859-8";
      break;
    case 39:
      name = "ISO8859-9";
      break;
    case 46:
      name = "ISO8859-15";
      break;
    case 167:
      name = "ORA167";
      break;
    case 174:
      name = "1253";
      break;
    case 178:
      name = "1252";
      break;
    case 179:
      name = "1257";
      break;
    case 180:
      name = "273";
      break;
    case 181:
      name = "280";
      break;
    case 183:
      name = "278";
      break;
    case 186:
      name = "297";
      break;
    case 261:
    case 351:
    case 352:
      name = "ROMAN8";
      break;
    case 830:
      name = "EUCJP";
      break;
    case 832:
      name = "CUSTOM_ICU_SJIS_MS932_BIAS";
      break;
    case 834:
      name = "CUSTOM_ICU_SJISYEN_MS932_BIAS";
      break;
    case 838:
      name = "CUSTOM_ICU_SJISTILDE_MS932_BIAS";
      break;
    case 840:
      name = "EUC_KR";
      break;
    case 846:
      name = "MS949";
      break;
    case 852:
      name = "GBK";
      break;
    case 865:
      name = "BIG5";
      break;
    case 870:
    case 871:
    case 872:
    case 873:
      name = "UTF8";
      break;
    case 2000:
      name = "UCS2";
    }

    return name;
  }

  final boolean isUtf8CodePage(int id) {
    switch(id) {
    case 870:
    case 871:
    case 872:
    case 873:
      return true;
    default:
      return false;
    }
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
}
