package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oracle.net8.AuthMessage;
import com.obvivio.jdbc.oracle.net8.ServerInfoReader;
import com.obvivio.jdbc.oracle.net8.ServerStringReader;
import com.obvivio.jdbc.oracle.sec.AESCredentialEncryptor;
import com.obvivio.jdbc.oracle.sec.PasswordEncryptor;
import com.obvivio.jdbc.oracle.sec.SessionKeyEncryptor;
import com.obvivio.jdbc.oracle.tns.ClientIdentity;
import com.obvivio.jdbc.oracle.tns.TnsDescriptor;
import com.obvivio.jdbc.oracle.tns.TransportProtocol;
import com.obvivio.jdbc.oraclebase.OracleBaseConnection;
import com.obvivio.jdbc.oraclebase.BaseImplDatabaseMetaData;
import com.obvivio.jdbc.oraclebase.OracleFunctionSyntax;
import com.obvivio.jdbc.oraclebase.BaseImplStatement;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

public class OracleImplConnection extends OracleBaseConnection
{
  private int state = 0;
  public com.obvivio.jdbc.oracle.net8.NetSession netSession;
  com.obvivio.jdbc.oracle.net8.PacketBuffer packetBuffer = new com.obvivio.jdbc.oracle.net8.PacketBuffer();
  protected int queryTimeout;
  public byte authVersion;
  public boolean batching;
  public int batchCount;
  public String userName;
  public String password;
  public int clientDataLength;
  private OracleCursor[] cursors;
  public String defaultUser;
  boolean debugEnabled = false;
  public byte[] buffer = new byte[0];
  public int count;
  private int authMode;
  public boolean dirty;
  int cursorCacheSize = 32;
  public char[] encodedPassword;
  public String instanceName2;
  char[] altCharsetBuffer;
  public int charSetSize;
  public String dbCharset;
  private String defaultEdition;
  private String authSalt;
  private String clientUser;
  private boolean disposed;
  boolean loggedOff;
  public int charWidth;
  /**
   * Holds the resolved IP addresses still left to try; see resolveAddresses and pickRandomAddress.
   */
  private ArrayList<String> warnings;
  private boolean loadBalancing;
  private Socket socket;
  
  class Counters
  {
    int sequence, length, flags, nullable,
      fourth, scale, offset, flags2, bufferSize;
  }

  /**
   * Opens the network connection, either through the configured TNS entries
   * or through the server name, port and SID or service name.
   */
  protected void connect() throws SQLException
  {
    // An empty TNSServerName counts as absent, so the server name, port and SID or service name
    // are used instead.
    String tnsName = connectionProperties.getProperty("TNSServerName");
    if (tnsName != null && tnsName.length() == 0)
    {
      tnsName = null;
    }

    TnsDescriptor descr = null;

    if (tnsName != null)
    {
      ArrayList descriptors = connectionContext.getTnsEntries();
      // A non-zero selection mode pins one entry; the selected index is 1-based, so 1 picks the
      // first descriptor.
      if (connectionContext.getSelectionMode() != 0)
      {
        descr = (TnsDescriptor)descriptors.get(connectionContext.getSelectedIndex() - 1);
        setConnectionPhase(2);
        connectTo(descr, true);
      }
      else
      {
        boolean connected  = false;
        SQLException error = null, lastError = null;
        // Tries each TNS entry in order until one connects. Every failure is chained behind the
        // first, so the thrown exception carries all of them.
        for (int i = 0; !connected && i < descriptors.size(); ++i)
        {
          descr = (TnsDescriptor)descriptors.get(i);
          try
          {
            setConnectionPhase(2);
            this.connectTo(descr, true);
            connected = true;
          }
          catch (SQLException ex)
          {
            if (error == null)
            {
              error = lastError = ex;
            }
            else
            {
              lastError.setNextException(ex);
              lastError = ex;
            }
          }
        }

        if (!connected)
        {
          throw error;
        }
      }
    }
    else
    {
      String serverName  = connectionProperties.getProperty("serverName");
      String portNumber  = connectionProperties.getProperty("portNumber");
      String sid         = connectionProperties.getProperty("SID");
      String serviceName = connectionProperties.getProperty("serviceName");
      String serverType  = connectionProperties.getProperty("serverType");
      String urValue     = connectionProperties.getProperty("UR");      
      // databaseName is used as the SID only when neither SID nor serviceName is given.
      if ((sid == null || sid.length() == 0)
          && (serviceName == null || serviceName.length() == 0))
      {
         String dbName = connectionProperties.getProperty("databaseName");
         if (dbName != null && dbName.length() > 0)
            sid = dbName;
      }
      if (serverName == null) throw exceptions.createException(7012, "08001");

      // Defaults to 8192 when SDUSize is missing or not a number. Values outside 512..32767 also
      // fall back to 8192.
      int sdu = 8192;
      try
      {
        sdu = Integer.parseInt(connectionProperties.getProperty("SDUSize"));
        if (sdu < 512 || sdu > 32767)
          sdu = 8192;
      }
      catch (Exception ex) {}
      descr = new TnsDescriptor(serverName, portNumber, serviceName, sid,
        serverType, urValue, sdu, loggedOff, exceptions);
      connectTo(descr, false);
    }
  }
  
  final void connectTo(TnsDescriptor descr, boolean allowFailover) throws SQLException
  {
    boolean loopAround = false;
    ClientIdentity cd = new ClientIdentity(clientUser);
    String cs = descr.buildConnectString(cd);
    String host = descr.getAddress().getHost();
    int port = descr.getAddress().getPort();
    boolean tryIP = true;
    // With load balancing, all addresses are resolved up front and the first attempt goes to a
    // random one. tryIP is cleared so a failure does not resolve them again.
    if (loadBalancing)
    {
      tryIP = false;
      resolveAddresses(host);
      host = pickRandomAddress();
    }
    if (allowFailover)
    {
      // For TNS entries, SSL use follows the entry's protocol. Otherwise loggedOff keeps its
      // earlier value, which was also passed to the descriptor.
      loggedOff = descr.getAddress().getProtocol() == TransportProtocol.SSL;
      negotiateEncryption();
    }
    Socket socket    = null;
    Socket tcpSocket = null;
    Properties props = connectionProperties.getProperties();
    Properties plist = props;
    boolean connecting = true;
    while (connecting)
    {
      try
      {
        if (loggedOff)
        {
          String s = props.getProperty("HOSTNAMEINCERTIFICATE");
          // "#SERVERNAME#" is replaced by the host actually dialled. The copy keeps props as
          // defaults, so the caller's properties are not changed.
          if (s != null && s.equalsIgnoreCase("#SERVERNAME#"))
          {
            plist = new Properties(props);
            plist.put("HOSTNAMEINCERTIFICATE", host);
          }
          if (!disposed)
          {
            tcpSocket = com.obvivio.oracleutil.SocketUtil.createSocket(host, port, props);
            socket = com.obvivio.oracleutil.SslUtil.wrapSocket(host, port, tcpSocket, false, null, plist);
          }
          else
          {
            socket = com.obvivio.oracleutil.SocketUtil.createSslSocket(host, port, plist);
          }
        }
        else
        {
          socket = com.obvivio.oracleutil.SocketUtil.createSocket(host, port, props);
        }
        com.obvivio.oracleutil.SocketUtil.configureSocket(socket, props, 0x10000, 0);
        connecting = false;
      }
      catch (com.obvivio.oracleutil.NetException ex)
      {
        if (tryIP)
        {
          tryIP = false;
          resolveAddresses(host);
        }
        host = pickRandomAddress();
        if (host == null)
        {
          throw exceptions.createException(ex, "08001");
        }
      }
    }
    int sessionSduSize = descr.getSduSize();
    netSession = new com.obvivio.jdbc.oracle.net8.NetSession(socket, this, sessionSduSize, exceptions, logger);
    boolean dataTransferred = false;
    while (!loopAround)
    {
      com.obvivio.jdbc.oracle.net8.ConnectPacket cp =
        new com.obvivio.jdbc.oracle.net8.ConnectPacket(netSession, clientDataLength, batchCount, cs.toString());
      if (authMode == 3 || authMode == 4)
        cp.alternateFormat = true;
      if (authMode == 0)
      {
        cp.setMode(1);
      }
      if (loggedOff)
      {
        cp.secondary = loggedOff;
        cp.secureMode = disposed;
      }

      cp.send();
      int packetType = cp.receive();
      switch (packetType)
      {
        case 5 :  // (byte) 0x05
        case 11 : // (byte) 0x0b
          // This packet leads to a reconnect only once, and only when bit 0x08 of byte 5 is set.
          // Otherwise the connect packet is sent again on the same session.
          if (packetType == 11)
          {
            if (dataTransferred ||
                (cp.byteAt(5) & 0x08) != 0x08)
              continue;
            dataTransferred = true;
          }
          else
          {
            // This packet carries redirect data. The descriptor, connect string, host and port are
            // rebuilt from it before reconnecting.
            ServerStringReader scp = new ServerStringReader(netSession);
            scp.read();
            descr = new TnsDescriptor(descr, scp.redirectData);
            cs = descr.buildConnectString(cd);
            host = descr.getAddress().getHost();
            port = descr.getAddress().getPort();
            netSession.close();
          }

          try
          {
            // When disposed is false, the kept TCP socket is wrapped again rather than a new
            // connection being opened.
            if (loggedOff)
            {
              if (disposed)
              {
                netSession.close();
                socket = com.obvivio.oracleutil.SocketUtil.createSslSocket(host, port, plist);
              }
              else
              {
                this.socket = socket;
                socket = com.obvivio.oracleutil.SslUtil.wrapSocket(host, port, tcpSocket, false, null, plist);
              }
            }
            else
              socket = com.obvivio.oracleutil.SocketUtil.createSocket(host, port, props);
          }
          catch (Exception ex)
          {
            // A reconnect failure is reported with the host and port as arguments, and the cause
            // is chained.
            String place[] = new String[2];
            place[0] = host;
            place[1] = String.valueOf(port);
            SQLException ioe = exceptions.createException(7040, place, "08001");
            ioe.setNextException(exceptions.createException(ex));
            throw ioe;
          }
          com.obvivio.oracleutil.SocketUtil.configureSocket(socket, props, 0x10000, 0);
          netSession = new com.obvivio.jdbc.oracle.net8.NetSession(socket, this, sessionSduSize, exceptions, logger);
          break;

        case 4 : // (byte) 0x04
          com.obvivio.jdbc.oracle.net8.RefusePacket rcp = new com.obvivio.jdbc.oracle.net8.RefusePacket(netSession);
          rcp.read();
          int result = rcp.errorCode;
          // indexOf returns -1 when "ERR=" is absent, which gives pos1 == 3. So pos1 > 3 means the
          // marker was found.
          int pos1 = rcp.message.indexOf("ERR=") + 4;
          int pos2 = rcp.message.indexOf(')', pos1);
          netSession.close();
          // The error code in the message text overrides the packet's code.
          if (pos1 > 3 && pos2 > pos1)
          {
            result
              = Integer.parseInt(rcp.message.substring(pos1, pos2));
          }
          String[] args = new String[1];
          if (result == 12505)
          {
            args[0] = descr.getConnectData().getSid();
            throw netSession.exceptions.createException(7028, args, "08001", result);
          }
          if (result == 12514)
          {
            args[0] = descr.getConnectData().getServiceName();
            throw netSession.exceptions.createException(7034, args, "08001", result);
          }
          // Both codes map to the same message, with the numeric code as its argument.
          if (result == 12519 || result == 12515)
          {
            args[0] = String.valueOf(result);
            throw netSession.exceptions.createException(7029, args, "08001", result);
          }
          if (result == 12526)
          {
            args[0] = rcp.message;
            throw netSession.exceptions.createException(7055, args, "08001", result);
          }
          args[0] = rcp.message;
          throw netSession.exceptions.createException(7027, args, "08001", result);

        case 2 : // (byte) 0x02
          ServerInfoReader aop = new ServerInfoReader(netSession);
          aop.read();
          // Takes the server's protocol flags, options and SDU. The session uses the server's SDU
          // from here on.
          queryTimeout = aop.protocolFlags;
          count      = aop.options;
          netSession.setSdu(aop.sdu);
          loopAround = true;
          break;

        case 3 : // (byte) 0x03
          loopAround = true;
          break;

        default :
          throw exceptions.createException(7002, "08001");
      }
    }
    String nwTimeout = connectionProperties.getProperty("networkTimeout");
    if (nwTimeout != null)
    {
      int nwval = 0;
      try { nwval = Integer.parseInt(nwTimeout); } catch (Exception ex) {}
      if (nwval > 0)
      {
        try
        {
          // networkTimeout is in seconds. It becomes milliseconds plus 5, so 30 gives 30005 ms.
          // Values that are non-numeric or not positive are ignored.
          nwval = 1000 * nwval + 5;
          socket.setSoTimeout(nwval);
          connectionContext.socketTimeout = nwval;
        }
        catch (Exception ex) {}
      }
    }
  }

  @Override
  public BaseImplDatabaseMetaData createImplDatabaseMetaData() throws SQLException
  {
    return new OracleImplDatabaseMetaData(this);
  }

  @Override
  protected BaseImplStatement createImplStatement(int DB, int ts) throws SQLException
  {
    return new OracleImplStatement(netSession, this);
  }
  
  @Override
  public OracleFunctionSyntax createFunctionSyntax() throws SQLException
  {
    return new OracleImplFunctionSyntax(this);
  }

  protected byte[] encryptCredentials(char[] username, char[] password,
    byte[] sessionKey) throws SQLException
  {
    // Surrounding quotes are stripped from the user name. The password is unquoted only when it is
    // longer than 2 characters, so "" is kept as it is.
    if (username[0] == '"' &&
        username[username.length - 1] == '"')
    {
      char[] temp = new char[username.length - 2];
      for (int z = 0; z < temp.length; ++z)
        temp[z] = username[z + 1];
      username = temp;
    }

    if (password != null && password.length > 2 &&
        password[0] == '"' &&
        password[password.length - 1] == '"')
    {
      char[] temp = new char[password.length - 2];
      for (int z = 0; z < temp.length; ++z)
        temp[z] = password[z + 1];
      password = temp;
    }

    PasswordEncryptor desUtil = new PasswordEncryptor();
    return desUtil.deriveSessionKey(desUtil.combineCredentials(username, password, charWidth > 1), sessionKey);
  }

  protected byte[] encryptHexPadded(char[] password, byte[] sessionKey) throws SQLException
  {
    if (password != null && password.length > 2 &&
        password[0] == '"' &&
        password[password.length - 1] == '"')
    {
      char[] temp = new char[password.length - 2];
      for (int z = 0; z < temp.length; ++z)
        temp[z] = password[z + 1];
      password = temp;
    }

    PasswordEncryptor desUtil = new PasswordEncryptor();
    byte[] passwordBytes = null;

    try
    {
      passwordBytes = netSession.charConverter.encode(password, 0, password.length);
    }
    catch (com.obvivio.oracleutil.NetException netError)
    {
      throw exceptions.createException(7003, "08001");
    }

    // Zero-pads to a multiple of 8 bytes: 13 bytes get 3 pad bytes, giving 16.
    int padLen = 0, len = passwordBytes.length;
    if (len % 8 > 0)
    {
      padLen = 8 - (len % 8);
    }
    byte[] newPasswordBytes = new byte[len + padLen];
    System.arraycopy(passwordBytes, 0, newPasswordBytes, 0, len);

    byte[] encrypted = desUtil.encrypt(sessionKey, newPasswordBytes);
    // The output is two hex characters per encrypted byte plus one trailing hex digit holding the
    // pad count. For 16 bytes that is 33 bytes.
    byte[] temp = new byte[newPasswordBytes.length * 2 + 1];

    // Fails if the cipher output is longer than the padded input, since the hex would not fit.
    if (temp.length < encrypted.length * 2)
    {
      throw exceptions.createException(7003, "08001");
    }

    for (int i = 0; i < encrypted.length; ++i)
    {
      temp[(i << 1)]    = toHexDigit((byte)((encrypted[i] & 0xf0) >> 4));
      temp[(i << 1) + 1] = toHexDigit((byte)((encrypted[i] & 0x0f)));
    }

    temp[temp.length - 1] = this.toHexDigit((byte)padLen);
    return temp;
  }

  final byte[] encryptCredentialsDes(char[] username, char[] password,
    byte[] sessionKey)
  {
    SessionKeyEncryptor desUtil = new SessionKeyEncryptor(charWidth > 1);
    return desUtil.deriveSessionKey(username, password, sessionKey);
  }

  /**
   * Same layout as encryptHexPadded, but the password is taken as given, without quote stripping.
   */
  final byte[] encryptHexDes(char[] password, byte[] sessionKey) throws SQLException
  {
    SessionKeyEncryptor desUtil = new SessionKeyEncryptor(charWidth > 1);
    byte[] passwordBytes = null;

    try
    {
      passwordBytes = netSession.charConverter.encode(password, 0, password.length);
    }
    catch (com.obvivio.oracleutil.NetException netError)
    {
      throw exceptions.createException(7003, "08001");
    }

    byte padLen = 0;
    if (passwordBytes.length % 8 > 0)
    {
      padLen = (byte)(8 - (passwordBytes.length % 8));
    }
    byte[] newPasswordBytes = new byte[passwordBytes.length + padLen];
    System.arraycopy(passwordBytes, 0, newPasswordBytes, 0, passwordBytes.length);

    byte[] encrypted = desUtil.encrypt(sessionKey, newPasswordBytes);
    byte[] temp = new byte[newPasswordBytes.length * 2 + 1];

    if (temp.length < encrypted.length * 2)
    {
      throw new SQLException();
    }

    com.obvivio.oracleutil.StringUtil.toHexBytes(encrypted, temp);
    temp[temp.length - 1] = toHexDigit(padLen);
    return temp;
  }

  final byte[] encodeChars(char[] plainText) throws SQLException
  {
    try
    {
      return netSession.charConverter.encode(plainText, 0, plainText.length);
    }
    catch (com.obvivio.oracleutil.NetException ex)
    {
      throw exceptions.createException(7003, "08001");
    }
  }

  /**
   * Fills the response with the values sent to the server for the
   * negotiated authentication version.
   */
  final void computeAuthResponse(AuthMessage am, char[] username,
    char[] password, char[] newPassword, byte[][] response) throws SQLException
  {
    // response needs at least three slots. response[2] is written only when a new password is
    // given. Versions 3 to 7 fill only slots 0 and 1, and unknown versions leave response
    // untouched.
    switch (authVersion)
    {
      case 0:
      {
        response[0] = null;
        byte[] userPass = encryptCredentials(username, password, am.getSessionKey());
        response[1] = encryptHexPadded(password, userPass);
        if (newPassword != null)
          response[2] = encryptHexPadded(newPassword, userPass);

        break;
      }

      case 1:
      case 2:
      {
        response[0] = null;
        // The DES versions derive the key from the name in altCharsetBuffer, unquoted or
        // uppercased, rather than from username.
        byte[] userPass =
          encryptCredentialsDes(toUpperPassword(),
            password, am.getSessionKey());
        response[1] = encryptHexDes(password, userPass);
        if (newPassword != null)
          response[2] = encryptHexDes(newPassword, userPass);
        break;
      }
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      {
        byte sessionKey2[] = new byte[96];
        char usernameUpper[] = toUpperPassword();
        byte passwordBytes[] = encodeChars(password);
        AESCredentialEncryptor enc = new AESCredentialEncryptor();
        byte[] salt = am.getSessionKey();
        // sessionKey1 is sized to match the salt from the server. sessionKey2 has a fixed 96
        // bytes.
        byte sessionKey1[] = new byte[salt.length];
        try
        {
          enc.generateResponse(am.vfrType, am.vfrData, usernameUpper, password,
            passwordBytes, salt, sessionKey1, sessionKey2,
            getRandom(), packetBuffer.sessionKeyA[4]);
        }
        catch (Exception e) { }
        response[0] = sessionKey1;
        response[1] = sessionKey2;
        break;
      }
      default :
        break;
    }
  }

  /**
   * Returns the characters of altCharsetBuffer without the surrounding
   * quotes if they are quoted, else converted to uppercase.
   * @see #altCharsetBuffer
   */
  private final char[] toUpperPassword()
  {
    // altCharsetBuffer must hold at least one character. Unquoted names are uppercased, so abc
    // becomes ABC.
    if (altCharsetBuffer[0] == '"'
      && altCharsetBuffer[altCharsetBuffer.length - 1] == '"')
    {
      // Quoted names keep their case.
      char[] temp = new char[altCharsetBuffer.length - 2];
      for (int z = 0; z < temp.length; ++z)
        temp[z] = altCharsetBuffer[z + 1];
      return temp;
    }
    else
    {
      char[] temp = new char[altCharsetBuffer.length];
      for (int z = 0; z < altCharsetBuffer.length; ++z)
        temp[z] = Character.toUpperCase(altCharsetBuffer[z]);
      return temp;
    }
  }

  private final byte toHexDigit(byte value)
  {
    // Maps the low nibble to an uppercase ASCII hex digit: 10 gives 'A' and 3 gives '3'.
    value &= 0x0f;
    if (value >= 10)
    {
      value += 65 - 10;
    }
    else
    {
      value += 48;
    }
    return value;
  }
  /**
   * Removes and returns an IP address picked at random from the list of
   * resolved IP addresses. Returns null if there are none.
   */
  private final String pickRandomAddress()
  {
    if (warnings == null)
    {
      return null;
    }
    else
    {
      int choice = 0, size = warnings.size();
      if (size == 0)
      {
        return null;
      }
      else
      {
        try
        {
          // The address is removed, so repeated calls never return the same address twice.
          choice = Math.abs(getRandom().nextInt()) % size;
        }
        catch (Exception e) {}
        return warnings.remove(choice);
      }
    }
  }
  /**
   * Resolves all IP addresses a host can be reached at.
   */
  private final void resolveAddresses(String host) throws SQLException
  {
    try
    {
      String primary = InetAddress.getByName(host).getHostAddress();
      InetAddress[] all = InetAddress.getAllByName(host);
      if (warnings == null)
        warnings = new ArrayList<>();
      else
        warnings.clear();
      // The primary address is kept only under load balancing. Otherwise the list holds just the
      // other addresses, for retries after the host name itself failed.
      if (loadBalancing)
        warnings.add(primary);
      for (int i = 0; i < all.length; ++i)
      {
        String ia = all[i].getHostAddress();
        if (!ia.equals(primary))
          warnings.add(ia);
      }
    }
    catch (UnknownHostException e)
    {
      throw exceptions.createException(e, "08001");
    }
  }

}
