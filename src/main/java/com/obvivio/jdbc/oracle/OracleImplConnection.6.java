package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oraclebase.BaseConnection;
import com.obvivio.jdbc.oraclebase.BaseStatement;
import com.obvivio.jdbc.oraclebase.ConnectionProperties;
import com.obvivio.jdbc.oraclebase.ConversionContext;
import com.obvivio.jdbc.oraclebase.OracleBaseConnection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Oracle-specific connection implementation.
 */
public class OracleImplConnection extends OracleBaseConnection
{
  public String userName;

  public String password;

  HashMap properties;

  private int state = 0;

  public byte[] buffer = new byte[0];

  /**
   * When true, FLOAT maps to BigDecimal with DECIMAL type and keeps scale. When false, it maps to
   * DOUBLE and drops scale.
   */
  private boolean allowMaxFloat = false;

  /**
   * Besides its own use, this selects the TIMESTAMP WITH TZ mapping in createTypeDescriptor.
   */
  public boolean commitOnExit = false;

  /**
   * Besides its own use, this selects the DATE mapping in createTypeDescriptor.
   */
  public boolean autoClose = true;

  private short callId;

  /** Oracle character set id of the database. */
  public short charsetId;

  /** Database character set. */
  com.obvivio.oracleutil.OracleCharacterSet charSet = null;

  /** National character set. */
  com.obvivio.oracleutil.OracleCharacterSet charset = null;

  class Counters
  {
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

  /********************* Connection Management *******************/

  /**
   * Validates the combination of connection properties and, when a TNS
   * server name is given, resolves it into the list of addresses of the
   * connection, together with its failover settings.
   * @param info the connection properties object.
   * @param jdbcConnection the JDBC connection object.
   * @param conversionContext object that provides error message conversion service
   * @exception SQLException if the properties conflict or a required one is missing
   */
  @Override
  public void prepareConnection(ConnectionProperties info,
    BaseConnection jdbcConnection, ConversionContext conversionContext)
    throws SQLException
  {
    String serverName = info.getProperty("serverName");
    String portNumber = info.getProperty("portNumber");
    String sid = info.getProperty("SID");
    String serviceName = info.getProperty("serviceName");
    String databaseName = info.getProperty("databaseName");
    String serverType = info.getProperty("serverType");
    String tnsNamesFile = info.getProperty("TNSNamesFile");
    String tnsServerName = info.getProperty("TNSServerName");
    String alternateServers = info.getProperty("alternateServers");
    String sduSize = info.getProperty("SDUSize");
    String ur = info.getProperty("UR");

    // Empty strings count as unset from here on, so a blank property never triggers a conflict and
    // never satisfies a requirement below.
    if ((serverName != null) && (serverName.length() == 0))
    {
      serverName = null;
    }

    if ((portNumber != null) && (portNumber.length() == 0))
    {
      portNumber = null;
    }

    if ((sid != null) && (sid.length() == 0))
    {
      sid = null;
    }

    if ((serviceName != null) && (serviceName.length() == 0))
    {
      serviceName = null;
    }

    if ((databaseName != null) && (databaseName.length() == 0))
    {
      databaseName = null;
    }

    if ((serverType != null) && (serverType.length() == 0))
    {
      serverType = null;
    }

    if ((tnsNamesFile != null) && (tnsNamesFile.length() == 0))
    {
      tnsNamesFile = null;
    }

    if ((tnsServerName != null) && (tnsServerName.length() == 0))
    {
      tnsServerName = null;
    }

    if ((alternateServers != null) && (alternateServers.length() == 0))
    {
      alternateServers = null;
    }

    if ((sduSize != null) && (sduSize.length() == 0))
    {
      sduSize = null;
    }

    if ((ur != null) && (ur.length() == 0))
    {
      ur = null;
    }

    // SID excludes the other ways of naming the database and needs a server name.
    if (sid != null)
    {
      // Checks run in this fixed order and the first match wins. With SID, serviceName and
      // databaseName all set, only the SID/serviceName pair is reported. 7026 is raised for a
      // conflicting pair, 7025 for a required partner that is missing, both with SQLState 08001.
      if (serviceName != null)
      {
        throw conversionContext.createException(7026,
          new String[] {"SID", "serviceName"}, "08001");
      }
      else if (databaseName != null)
      {
        throw conversionContext.createException(7026,
          new String[] {"SID", "databaseName"}, "08001");
      }
      else if (tnsServerName != null)
      {
        throw conversionContext.createException(7026,
          new String[] {"SID", "TNSServerName"}, "08001");
      }
      else if (tnsNamesFile != null)
      {
        throw conversionContext.createException(7026,
          new String[] {"SID", "TNSNamesFile"}, "08001");
      }
      else if (serverName == null)
      {
        throw conversionContext.createException(7025,
          new String[] {"SID", "serverName"}, "08001");
      }
    }

    if (serviceName != null)
    {
      if (tnsServerName != null)
      {
        throw conversionContext.createException(7026,
          new String[] {"serviceName", "TNSServerName"}, "08001");
      }
      else if (databaseName != null)
      {
        throw conversionContext.createException(7026,
          new String[] {"serviceName", "databaseName"}, "08001");
      }
      else if (tnsNamesFile != null)
      {
        throw conversionContext.createException(7026,
          new String[] {"serviceName", "TNSNamesFile"}, "08001");
      }
      else if (serverName == null)
      {
        throw conversionContext.createException(7025,
          new String[] {"serviceName", "serverName"}, "08001");
      }
    }

    // TNSServerName excludes the direct-address properties and requires TNSNamesFile. Because the
    // TNSNamesFile block then forbids alternateServers, that property is also excluded whenever
    // TNSServerName is set.
    if (tnsServerName != null)
    {
      if (databaseName != null)
      {
        throw conversionContext.createException(7026,
          new String[] {"TNSServerName",
            "databaseName"}, "08001");
      }
      else if (serverName != null)
      {
        throw conversionContext.createException(7026,
          new String[] {"TNSServerName",
            "serverName"}, "08001");
      }
      else if (serverType != null)
      {
        throw conversionContext.createException(7026,
          new String[] {"TNSServerName",
            "serverType"}, "08001");
      }
      else if (sduSize != null)
      {
        throw conversionContext.createException(7026,
          new String[] {"TNSServerName",
            "SDUSize"}, "08001");
      }
      else if (ur != null)
      {
        throw conversionContext.createException(7026,
          new String[] {"TNSServerName",
            "UR"}, "08001");
      }
      else if (tnsNamesFile == null)
      {
        throw conversionContext.createException(7025,
          new String[] {"TNSServerName",
            "TNSNamesFile"}, "08001");
      }
    }

    // This block runs after the TNSServerName block, so a TNSServerName without TNSNamesFile is
    // reported there before anything here.
    if (tnsNamesFile != null)
    {
      if (databaseName != null)
      {
        throw conversionContext.createException(7026,
          new String[] {"TNSNamesFile",
            "databaseName"}, "08001");
      }
      else if (serverName != null)
      {
        throw conversionContext.createException(7026,
          new String[] {"TNSNamesFile",
            "serverName"}, "08001");
      }
      else if (serverType != null)
      {
        throw conversionContext.createException(7026,
          new String[] {"TNSNamesFile",
            "serverType"}, "08001");
      }
      else if (sduSize != null)
      {
        throw conversionContext.createException(7026,
          new String[] {"TNSNamesFile",
            "SDUSize"}, "08001");
      }
      else if (alternateServers != null)
      {
        throw conversionContext.createException(7026,
          new String[] {"TNSNamesFile",
            "alternateServers"}, "08001");
      }
      else if (ur != null)
      {
        throw conversionContext.createException(7026,
          new String[] {"TNSNamesFile",
            "UR"}, "08001");
      }
      else if (tnsServerName == null)
      {
        throw conversionContext.createException(7025,
          new String[] {"TNSNamesFile",
            "TNSServerName"}, "08001");
      }
    }

    // Only a TNS server name leads to address resolution. With none of SID, serviceName or the TNS
    // properties set, no check above applies and the addresses are left as they were.
    if (tnsServerName != null)
    {
      // resolve the TNS name into its addresses
      com.obvivio.jdbc.oracle.tns.TnsEntry tnsd = com.obvivio.jdbc.oracle.tns.TnsNamesResolver.resolve(
        tnsServerName, tnsNamesFile, conversionContext);

      ArrayList daList = new ArrayList();

      // (int)(Math.random() * 100.0) is always in 0..99 and is drawn anew for each call, so
      // resolving the same name twice may pass different values.
      tnsd.collectAddresses((int)(Math.random() * 100.0), daList, tnsServerName, conversionContext);

      jdbcConnection.setAddresses(daList);

      // At least one address is needed: an empty list throws IndexOutOfBoundsException here, after
      // setAddresses has already run. Failover settings are read from the first address only.
      com.obvivio.jdbc.oracle.tns.TnsAddress primaryDa =
        (com.obvivio.jdbc.oracle.tns.TnsAddress)daList.get(0);

      com.obvivio.jdbc.oracle.tns.FailoverSettings tnsAddress =
        primaryDa.getConnectData().getFailover();

      if (tnsAddress != null)
      {
        // Load FailoverMode from TNSAddress
        int mode = tnsAddress.getFailoverType();
        String failoverModeValue = "connect";

        if (mode == 2)
        {
          failoverModeValue = "extended";
        }
        else if (mode == 3)
        {
          failoverModeValue = "select";
        }

        // The client value is accepted only when absent, "connect" in any case, or equal to the
        // TNS value; the TNS value then always replaces it below.
        String failoverMode = info.getProperty("failoverMode");

        // cannot be overridden by client-side value
        if ((failoverMode != null) &&
            !failoverMode.equalsIgnoreCase("connect") &&
            !failoverMode.equalsIgnoreCase(failoverModeValue))
        {
          throw conversionContext.createException(7026,
            new String[] {"FailoverMode", "FAILOVER_MODE"},
            "08001");
        }

        info.setProperty("failoverMode",
          failoverModeValue);

        // Load FailoverPreconnect from TNSAddress
        int preconnectFlag = tnsAddress.getPreconnect();
        String preconnect = "false";

        if (preconnectFlag == 1)
        {
          preconnect = "true";
        }

        info.setProperty("failoverPreconnect",
          preconnect);

        // Load the addresses of the backup entry from TNSAddress
        String alternateName = tnsAddress.getBackup();
        // Backup addresses are appended to daList, the same list object already handed to
        // setAddresses, so they follow every primary address.
        if ((alternateName != null) && (alternateName.length() > 0))
        {
          // A failure resolving or collecting the backup entry is dropped. Copying starts only
          // after both succeed, so daList then holds just the primary addresses.
          try
          {
            com.obvivio.jdbc.oracle.tns.TnsEntry altTNSD = com.obvivio.jdbc.oracle.tns.TnsNamesResolver.
              resolve(alternateName, tnsNamesFile, conversionContext);

            ArrayList altDaList = new ArrayList();

            altTNSD.collectAddresses((int)(Math.random() * 100.0), altDaList, tnsServerName, conversionContext);

            for (int i = 0; i < altDaList.size(); i++)
            {
              daList.add(altDaList.get(i));
            }
          }
          catch (Exception e)
          {

          }
        }
      }
    }
  }

  /********************* Character Set, Database Name and Timeout **************/

  /**
   * Returns the database name or SID related to this connection.
   * @return the database name or SID related to this connection.
   */
  @Override
  public String getDatabaseName()
  {
    // Precedence is SID, then serviceName, then databaseName; the result is null when none is set.
    String name = super.connectionProperties.getProperty("SID");
    if (name == null)
    {
      name = super.connectionProperties.getProperty("serviceName");
    }
    if (name == null)
    {
      name = super.connectionProperties.getProperty("databaseName");
    }

    return name;
  }

  /**
   * Converts the Oracle charset id of this connection to a Java encoding.
   * @return the charset name, UTF-8 for unknown ids.
   */
  @Override
  public String getJavaEncoding()
  {
    String encoding = null;

    switch (charsetId)
    {
      case 1:
        encoding = "us-ascii";
        break;
      case 2:
      case 31:
        encoding = "iso-8859-1";
        break;
      case 4:
        encoding = "IBM437";
        break;
      case 5:
        encoding = "IBM037";
        break;
      case 6:
        encoding = "IBM500";
        break;
      case 7:
        encoding = "IBM01140";
        break;
      case 8:
        encoding = "IBM285";
        break;
      case 9:
        encoding = "IBM01146";
        break;
      case 10:
        encoding = "IBM850";
        break;
      case 27:
        encoding = "IBM01148";
        break;
      case 32:
        encoding = "iso-8859-2";
        break;
      case 33:
        encoding = "iso-8859-3";
        break;
      case 34:
        encoding = "iso-8859-4";
        break;
      case 35:
        encoding = "iso-8859-5";
        break;
      case 37:
        encoding = "iso-8859-7";
        break;
      case 38:
        encoding = "iso-8859-8";
        break;
      case 39:
        encoding = "iso-8859-9";
        break;
      case 45:
        encoding = "windows-1258";
        break;
      case 46:
        encoding = "iso-8859-15";
        break;
      case 47:
        encoding = "iso-8859-13";
        break;
      case 70:
        encoding = "IBM420";
        break;
      case 90:
        encoding = "IBM037";
        break;
      case 91:
        encoding = "IBM500";
        break;
      case 92:
        encoding = "IBM424";
        break;
      case 93:
        encoding = "IBM1026";
        break;
      case 94:
        encoding = "IBM871";
        break;
      case 95:
        encoding = "IBM284";
        break;
      case 97:
        encoding = "IBM01140";
        break;
      case 98:
        encoding = "IBM01145";
        break;
      case 99:
        encoding = "IBM01148";
        break;
      case 150:
        encoding = "IBM852";
        break;
      case 152:
        encoding = "IBM866";
        break;
      case 154:
        encoding = "IBM862";
        break;
      case 155:
        encoding = "IBM855";
        break;
      case 156:
        encoding = "IBM857";
        break;
      case 160:
        encoding = "IBM860";
        break;
      case 161:
        encoding = "IBM861";
        break;
      case 170:
        encoding = "windows-1250";
        break;
      case 171:
        encoding = "windows-1251";
        break;
      case 174:
        encoding = "windows-1253";
        break;
      case 175:
        encoding = "windows-1255";
        break;
      case 177:
        encoding = "windows-1254";
        break;
      case 178:
        encoding = "windows-1252";
        break;
      case 179:
        encoding = "windows-1257";
        break;
      case 180:
        encoding = "IBM273";
        break;
      case 181:
        encoding = "IBM280";
        break;
      case 182:
        encoding = "IBM277";
        break;
      case 183:
        encoding = "IBM278";
        break;
      case 184:
        encoding = "IBM870";
        break;
      case 186:
        encoding = "IBM297";
        break;
      case 189:
        encoding = "IBM01141";
        break;
      case 190:
        encoding = "IBM865";
        break;
      case 197:
        encoding = "IBM775";
        break;
      case 198:
        encoding = "IBM01142";
        break;
      case 199:
        encoding = "IBM01143";
        break;
      case 200:
        encoding = "IBM01144";
        break;
      case 208:
        encoding = "IBM01147";
        break;
      case 301:
        encoding = "IBM870";
        break;
      case 312:
        encoding = "IBM1026";
        break;
      case 315:
        encoding = "IBM424";
        break;
      case 316:
        encoding = "IBM870";
        break;
      case 320:
        encoding = "IBM420";
        break;
      case 351:
      case 352:
        encoding = "MACINTOSH";
        break;
      case 385:
        encoding = "IBM869";
        break;
      case 390:
        encoding = "IBM863";
        break;
      case 560:
        encoding = "windows-1256";
        break;
      case 829:
      case 830:
      case 831:
      case 837:
        encoding = "euc-jp";
        break;
      case 832:
      case 834:
      case 838:
        encoding = "ibm-943_P14A-2000";
        break;
      case 840:
        encoding = "euc-kr";
        break;
      case 850:
      case 852:
        encoding = "GBK";
        break;
      case 865:
        encoding = "Big5";
        break;
      case 9996:
        encoding = "hz-gb-2312";
        break;
      case 9997:
        encoding = "iso-2022-kr";
        break;
      case 9999:
        encoding = "iso-2022-jp";
        break;
    }

    // Unknown ids, including the default 0 of charsetId, fall back to UTF-8. Several ids share one
    // encoding; for example, 2 and 31 both give iso-8859-1.
    if (encoding == null)
    {
      encoding = "UTF-8";
    }
    return encoding;
  }

  /********************* Type Descriptors **************/

  /**
   * Creates a type descriptor object based on base type information and
   * character set form.
   */
  public ScalarTypeDescriptor createTypeDescriptor(String baseName,
    short length, short precision, short scale, String formString)
    throws SQLException
  {
    ScalarTypeDescriptor td = new ScalarTypeDescriptor();

    int oracleType = 0;
    int type = 0;
    String className = null;

    // Base names match exactly and case-sensitively, and any name not listed ends in error 7062.
    // formString is read only for CHAR, VARCHAR2 and CLOB, where it must be non-null; only
    // "NCHAR_CS" selects the national set.
    if (baseName.equals("NUMBER"))
    {
      // NUMBER type
      td.precision = precision;
      td.scale = scale;
      oracleType = 6;
      className = "java.math.BigDecimal";
      type = 3;
    }
    else if (baseName.equals("CHAR"))
    {
      // CHAR type
      td.isNational = formString.equals("NCHAR_CS");
      oracleType = 96;
      className = "java.lang.String";
      // Type codes are java.sql.Types values. With useJdbc3Types the national form reports plain
      // CHAR (1) instead of NCHAR (-15).
      type = td.isNational ? (super.connection.useJdbc3Types() ? 1 : -15) : 1;
      td.characterSet = td.isNational ? charset : charSet;
      td.length = length;
      // maxByteLength is characters times the widest encoding of the set; for example, 10
      // characters at 3 bytes each gives 30. The needed character set, charSet or the national
      // charset, must already be set or this call fails.
      td.maxByteLength = td.length * td.characterSet.getMaxBytesPerChar();
    }
    else if (baseName.equals("NCHAR"))
    {
      // NCHAR type
      td.isNational = true;
      td.characterSet = charset;
      td.length = length;
      td.maxByteLength = td.length * td.characterSet.getMaxBytesPerChar();
      oracleType = 96;
      className = "java.lang.String";
      type = super.connection.useJdbc3Types() ? 1 : -15;
    }
    else if (baseName.equals("DATE"))
    {
      // DATE type
      if (autoClose)
      {
        // Using Timestamp to represent DATE
        className = "java.sql.Timestamp";
        // With autoClose, true by default, DATE maps to Timestamp with precision 19. Otherwise it
        // maps to java.sql.Date with precision 10 for "yyyy-mm-dd".
        oracleType = 180;
        type = 93;
        td.precision = 19;
      }
      else
      {
        // Using java.sql.Date to represent DATE
        className = "java.sql.Date";
        oracleType = 12;
        type = 91;
        td.precision = 10;
      }
    }
    else if (baseName.equals("VARCHAR2"))
    {
      // VARCHAR2 type
      td.isNational = formString.equals("NCHAR_CS");
      oracleType = 1;
      className = "java.lang.String";
      type = td.isNational ? (super.connection.useJdbc3Types() ? 12 : -9) : 12;
      td.characterSet = td.isNational ? charset : charSet;
      td.length = length;
      td.maxByteLength = td.length * td.characterSet.getMaxBytesPerChar();
    }
    else if (baseName.equals("NVARCHAR2"))
    {
      // NVARCHAR2 type
      td.isNational = true;
      td.characterSet = charset;
      td.length = length;
      td.maxByteLength = td.length * td.characterSet.getMaxBytesPerChar();
      oracleType = 96;
      className = "java.lang.String";
      type = super.connection.useJdbc3Types() ? 12 : -9;
    }
    else if (baseName.equals("TIMESTAMP"))
    {
      // TIMESTAMP type
      td.scale = scale;
      className = "java.sql.Timestamp";
      oracleType = 180;
      type = 93;
      // 19 characters cover "yyyy-mm-dd hh:mm:ss", plus a point and the fraction digits when scale
      // is positive: scale 6 gives 26, scale 0 gives 19.
      td.precision = (short)(19 + (scale > 0? 1 : 0) + scale);
    }
    else if (baseName.equals("TIMESTAMP WITH TZ"))
    {
      // TIMESTAMP WITH TZ type
      td.scale  = scale;

      // commitOnExit alone picks the mapping. When set, the value becomes a Timestamp, with no
      // offset counted in precision. When unset, it becomes a String that keeps the offset.
      boolean usingTimestamp = commitOnExit? true : false;

      if (usingTimestamp)
      {
        className = "java.sql.Timestamp";
        type = 93;
        td.precision = (short)(19 + (scale > 0? 1 : 0) + scale);
      }
      else
      {
        // for those with zone offset, using string.
        className = "java.lang.String";
        type = 12;
        // This adds the seven characters of " -00:00", so scale 6 gives 33.
        td.precision = (short)(19 + (scale > 0? 1 : 0) + scale + 7);
        // 19 + decimal scale + " -00:00"
      }
      oracleType = 181;
    }
    else if (baseName.equals("CLOB"))
    {
      // CLOB type
      td.length = -1;
      // Length -1 marks no fixed length. No byte length is computed, so the character set is not
      // dereferenced here.
      td.isNational = formString.equals("NCHAR_CS");
      td.characterSet = td.isNational ? charset : charSet;
      className = "java.sql.Clob";
      oracleType = 112;
      type = 2005;
    }
    else if (baseName.equals("NCLOB"))
    {
      // NCLOB type
      td.length = -1;
      className = "java.sql.Clob";
      oracleType = 112;
      type = super.connection.useJdbc3Types() ? 2005 : 2011;
    }
    else if (baseName.equals("BLOB"))
    {
      // BLOB type
      td.length = -1;
      className = "java.sql.Blob";
      oracleType = 113;
      type = 2004;
    }
    else if (baseName.equals("TIMESTAMP WITH LOCAL TZ"))
    {
      // TIMESTAMP WITH LOCAL TZ type
      td.scale = scale;
      className = "java.sql.Timestamp";
      type = 93;
      oracleType = 231;
      td.precision = (short)(19 + (scale > 0? 1 : 0) + scale);
    }
    else if (baseName.equals("BINARY_FLOAT"))
    {
      // BINARY FLOAT type
      className = "java.math.BigDecimal";
      oracleType = 100;
      type = 7;
    }
    else if (baseName.equals("BINARY_DOUBLE"))
    {
      // BINARY DOUBLE type
      className = "java.math.BigDecimal";
      oracleType = 101;
      type = 8;
    }
    else if (baseName.equals("INTEGER"))
    {
      // INTEGER type
      td.precision = precision;
      td.scale = scale;
      className = "java.math.Integer";
      oracleType = 6;
      type = 3;
    }
    else if (baseName.equals("FLOAT"))
    {
      // FLOAT type
      if (allowMaxFloat)
      {
        td.precision = precision;
        td.scale = scale;
        oracleType = 6;
        className = "java.math.BigDecimal";
        type = 3;
      }
      else
      {
        td.precision = precision;
        oracleType = 6;
        className = "java.math.Double";
        type = 8;
      }
    }
    else if (baseName.equals("REAL"))
    {
      // REAL type
      oracleType = 6;
      className = "java.math.BigDecimal";
      type = 7;
    }
    else if (baseName.equals("DOUBLE PRECISION"))
    {
      // DOUBLE PRECISION type
        oracleType = 6;
        className = "java.math.Double";
        type = 8;
    }
    else if (baseName.equals("DECIMAL"))
    {
      // DECIMAL type
      td.precision = precision;
      td.scale = scale;
      oracleType = 6;
      className = "java.math.BigDecimal";
      type = 3;
    }
    else if (baseName.equals("SMALLINT"))
    {
      // SMALLINT type
      td.precision = precision;
      td.scale = scale;
      className = "java.math.Short";
      oracleType = 6;
      type = 5;
    }
    else if (baseName.equals("RAW"))
    {
      // RAW type
      td.length = length;
      td.maxByteLength = length;
      td.precision = precision;
      td.scale = scale;
      className = "byte[]";
      oracleType = 23;
      type = -3;
    }
    else
    {
      String[] args = new String[] {baseName};
      throw super.exceptionFactory.createSqlException(7062, args);
    }

    ((TypeDescriptor)td).className = className;
    td.oracleTypeCode = oracleType;
    ((TypeDescriptor)td).sqlType = type;
    ((TypeDescriptor)td).baseTypeName = baseName;

    return td;
  }

  /**
   * Looks up an object or collection type by its schema and type name.
   */
  public TypeDescriptor lookupType(String schemaName, String typeName) throws SQLException
  {
    Statement stmt = null;
    ResultSet rset = null;

    try
    {
      stmt = (BaseStatement)super.connection.createStatement();

      // XMLTYPE is looked up under the SYS schema
      if (typeName.equals("XMLTYPE"))
      {
        // XMLTYPE is always looked up under SYS, whatever schema the caller gave, and the
        // descriptor and any error message carry SYS too.
        schemaName = "SYS";
      }

      // Single quotes are doubled so the names stay inside their string literals. A null name
      // becomes the text "null" through String.valueOf.
      rset = stmt.executeQuery("SELECT TYPECODE, " +
        "TYPE_OID FROM SYS.ALL_TYPES" +
        " WHERE OWNER = '" + String.valueOf(schemaName).replace("'", "''") +
        "' AND TYPE_NAME = '" +
        String.valueOf(typeName).replace("'", "''") + "'");
      if (rset.next())
      {
        TypeDescriptor td;
        // A TYPECODE of "COLLECTION" yields a collection descriptor; every other code yields a
        // struct descriptor.
        if (rset.getString(1).equals("COLLECTION"))
        {
          td = new CollectionTypeDescriptor();
        }
        else
        {
          td = new StructTypeDescriptor();
        }
        td.schemaName = schemaName;
        td.typeName = typeName;
        td.typeOid = rset.getBytes(2);
        return td;
      }
    }
    catch (Exception e)
    {
    }
    finally
    {
      try
      {
        // The result set is closed before its statement. A failure while closing is ignored, so it
        // does not replace the returned descriptor or the 7063 error.
        if (rset != null)
        {
          rset.close();
        }
        if (stmt != null)
        {
          stmt.close();
        }
      }
      catch (SQLException sqle)
      { }
    }

    // This is reached when no row matched and also when an exception was dropped above, so both
    // cases end in error 7063 naming schema.type.
    String[] args = new String[] {schemaName + "." + typeName};
    throw super.exceptionFactory.createSqlException(7063, args);
  }

  /**
   * Loads the attributes of an object type, or the element type of a
   * collection type, into the given descriptor. Attributes that are
   * user-defined types themselves are then resolved by a further lookup.
   * Any error met while loading is ignored.
   * @param schemaName the schema name on the server.
   * @param typeName the type name on server.
   * @param td the descriptor to fill.
   */
  public void loadTypeAttributes(String schemaName,
    String typeName, TypeDescriptor td) throws SQLException
  {
    Statement stmt = null;
    ResultSet rset = null;

    try
    {
      String sql = null;
      boolean foundRef = false;

      if (td.isCollection)
      {
        // NULL fills the first column so that both queries share the column positions read below.
        sql = "SELECT NULL, ELEM_TYPE_OWNER, " +
          "ELEM_TYPE_NAME, LENGTH, PRECISION, SCALE, " +
          "CHARACTER_SET_NAME FROM SYS.ALL_COLL_TYPES" +
          " WHERE OWNER = '" + String.valueOf(schemaName).replace("'", "''") + "' " +
          "AND TYPE_NAME = '" + String.valueOf(typeName).replace("'", "''") + "'";
      }
      else
      {
        // ORDER BY ATTR_NO keeps the attributes list in attribute-number order, which the later
        // in-place replacement preserves.
        sql = "SELECT ATTR_NAME, ATTR_TYPE_OWNER, ATTR_TYPE_NAME, " +
          "LENGTH, PRECISION, SCALE, " +
          "CHARACTER_SET_NAME " +
          "FROM SYS.ALL_TYPE_ATTRS" +
          " WHERE OWNER = '" + String.valueOf(schemaName).replace("'", "''") + "' " +
          "AND TYPE_NAME = '" + String.valueOf(typeName).replace("'", "''") + "'" +
          " ORDER BY ATTR_NO ASC";
      }

      stmt = (BaseStatement)super.connection.createStatement();
      rset = stmt.executeQuery(sql);

      while (rset.next())
      {
        String attrName = td.isCollection ? null : rset.getString(1);
        String attrSchemaName = rset.getString(2);
        String attrTypeName = rset.getString(3);
        // getShort returns 0 for SQL NULL, so a missing LENGTH, PRECISION or SCALE reaches
        // createTypeDescriptor as 0.
        short attrLength = rset.getShort(4);
        short attrPrecision = rset.getShort(5);
        short attrScale = rset.getShort(6);
        String attrForm = rset.getString(7);

        // check whether it is a collection type
        if (td.isCollection)
        {
          // A collection has exactly one element type: a second row raises 7064, and no row at all
          // raises 7065 after the loop.
          if (((CollectionTypeDescriptor)td).elementType != null)
          {
            String[] args = new String[] {schemaName + "." + typeName};
            throw super.exceptionFactory.createSqlException(7064, args);
          }

          TypeDescriptor attrTD = null;
          // A non-null owner marks a user-defined element type. Only schema and name are filled
          // now, and the placeholder is replaced by the result of findType after the loop.
          if (attrSchemaName != null)
          {
            // we create partial type here.
            attrTD = new CollectionTypeDescriptor();
            attrTD.schemaName = attrSchemaName;
            attrTD.typeName = attrTypeName;
            foundRef = true;
          }
          else
          {
            attrTD = createTypeDescriptor(attrTypeName,
              attrLength, attrPrecision, attrScale, attrForm);
          }
          ((CollectionTypeDescriptor)td).elementType = attrTD;
        }
        else
        {
          TypeDescriptor attrTD = null;
          if (attrSchemaName != null)
          {
            attrTD = new StructTypeDescriptor();
            attrTD.schemaName =
              attrSchemaName;
            attrTD.typeName = attrTypeName;
            foundRef = true;
          }
          else
          {
            attrTD = createTypeDescriptor(attrTypeName,
              attrLength, attrPrecision, attrScale, attrForm);
          }
          attrTD.attributeName = attrName;
          ((StructTypeDescriptor)td).attributes.
            add(attrTD);
        }
      } // while rset.next

      // check whether it is a collection type
      if (td.isCollection)
      {
        if (((CollectionTypeDescriptor)td).elementType == null)
        {
          String[] args = new String[] {schemaName + "." + typeName};
          throw super.exceptionFactory.createSqlException(7065,
            args);
        }
      }
      else
      {
        // XMLTYPE must have no attributes (7066); every other object type needs at least one
        // (7067).
        if (typeName.equals("XMLTYPE"))
        {
          if (((StructTypeDescriptor)td).attributes.size() > 0)
          {
            String[] args = new String[] {schemaName + "." +
              typeName};
            throw super.exceptionFactory.createSqlException(7066, args);
          }
        }
        else
        {
          if (((StructTypeDescriptor)td).attributes.size() <= 0)
          {
            String[] args = new String[] {schemaName + "." +
              typeName};
            throw super.exceptionFactory.createSqlException(7067,
              args);
          }
        }
      }

      // if a partial type exists, we need to do another round of lookup.
      if (foundRef)
      {
        if (td.isCollection)
        {
          CollectionTypeDescriptor tds = (CollectionTypeDescriptor)td;
          tds.elementType = findType(tds.elementType.schemaName, tds.elementType.typeName);
        }
        else
        {
          StructTypeDescriptor tds = (StructTypeDescriptor)td;
          for (int i = 0; i < tds.attributes.size(); i++)
          {
            TypeDescriptor subTD = ((TypeDescriptor)tds.attributes.get(i));
            // Entries with a schema name are the placeholders built in the loop. Each is replaced
            // at its own index, so attribute order is kept.
            if (subTD.schemaName != null)
            {
              tds.attributes.set(i, findType(subTD.schemaName,
                subTD.typeName));
            }
          }
        }
      }
    }
    catch (Exception ex)
    {
      // ignore exception
    }
    finally
    {
      try
      {
        if (rset != null)
        {
          rset.close();
        }

        if (stmt != null)
        {
          stmt.close();
        }
      }
      catch (SQLException sqle)
      { }
    }
  } // loadTypeAttributes
}
