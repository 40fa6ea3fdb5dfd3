package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oracle.net8.AuthMessage;
import com.obvivio.jdbc.oracle.net8.ExecuteMessage;
import com.obvivio.jdbc.oracle.net8.NetSession;
import com.obvivio.jdbc.oracle.net8.RequestHandler;
import com.obvivio.jdbc.oracle.net8.ResponseStatus;
import com.obvivio.jdbc.oracle.net8.SessionSwitchMessage;
import com.obvivio.jdbc.oracle.net8.VersionMessage;
import com.obvivio.jdbc.oraclebase.OracleBaseConnection;
import com.obvivio.oracleutil.CharacterConverter;
import com.obvivio.oracleutil.NetException;
import com.obvivio.oracleutil.NtlmAuthenticator;
import com.obvivio.oracleutil.NtlmContext;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;

public class OracleImplConnection extends OracleBaseConnection {
    public String userName;

    public String password;

    private int state = 0;

    public int rowCount = 0;

    public boolean cacheEnabled = false;

    public byte[] buffer = {};

    public boolean oraclePdb = false;

    private boolean loadBalancing;

    boolean reportRecycleBin = true;

    NtlmContext cacheManager;

    public String sessionTag = null;

    public long maxBufferSize = 1048576; // maximum LOB chunk size

    private byte[] byteBuffer;

    private char[] charBuffer;

    private int authMode;

    short cursorIds[] = null;

    int cursorCacheSize = 32;

    int cursorIndex = 0;

    public String schemaName = null;

    public long serverVersion = 0;

    public boolean clientCacheEnabled = true;

    char[] charsetBuffer, altCharsetBuffer;

    public String defaultUser, instanceName2, dbCharset, domainName;

    private int batchSize, maxRows, numberPrecisionScale;

    private boolean allowMaxFloat = false;

    private boolean closed = false;

    private boolean breakRequested = false;

    public boolean ssoEnabled;

    public boolean batchMode = false;

    public boolean autoFetch = true;

    public boolean commitOnExit = false;

    public boolean autoClose = true;

    private short callId;

    public NetSession netSession;

    public short charsetId2 = 0;

    private String defaultEdition, applicationName, clientHostName, clientUser,
            clientInfo;

    CharacterConverter charset = null;

    public boolean nativeFlag = true;

    public ResponseStatus errorResponse;

    public RequestHandler transport;

    SQLException lastError;

    boolean connected = true;

    public boolean keepAlive = true;

    public int initialColumnBufferSize = -1, maxVarcharLength, maxLongSize = 4000,
            bindCount, bindCount2, charWidth2;

    String dbTimezoneOffset = null, serviceAlias = null;

    int columnIndex = 0;

    boolean inResponse, attributesEnabled;

    public int arraySendSize, floatBindType, charSetSize = 0;

    boolean loggedOff;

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

    private boolean disposed;

    static String ncharCharsetQuery = "SELECT TO_CHAR(NLS_CHARSET_ID('NCHAR_CS')) from dual";

    private Random random;

    @Override
    public void initialize() throws SQLException {

        try {
            if (random == null) {
                String prng = connectProperties.getProperty("randomNumberGenerationOptions");
                if (prng != null) {
                    if (prng.equals("1")) {
                        random = new SecureRandom();
                    } else if (prng.equals("2")) {
                        // use java.util.Random
                        random = new Random();
                    }
                }
            }
        } catch (Exception e) {
        }

        loadBalancing = false;
        String httpProxy = connectProperties.getProperty("loadBalancing");
        if (httpProxy != null && httpProxy.equalsIgnoreCase("true"))
            loadBalancing = true;

        altCharsetBuffer = connectProperties.getUser();
        char[] charBytes2 = connectProperties.getPassword();
        applicationName = connectProperties.getProperty("applicationName");

        if (applicationName == null || applicationName.length() == 0) {
            StackTraceElement stack[] = (new Exception()).getStackTrace();
            applicationName = stack[stack.length - 1].getClassName();
        }

        if (applicationName != null && applicationName.length() > 64)
            applicationName = applicationName.substring(0, 64);

        String id = connectProperties.getProperty("clientID");
        if (id == null || id.length() == 0)
            connectProperties.setProperty("clientID", applicationName);

        id = connectProperties.getProperty("module");
        if (id == null || id.length() == 0)
            connectProperties.setProperty("module", applicationName);

        clientHostName = connectProperties.getProperty("clientHostName");
        clientInfo = connectProperties.getProperty("programID");

        clientUser = connectProperties.getProperty("clientUser");
        if (clientUser != null && clientUser.length() > 30)
            clientUser = clientUser.substring(0, 30);

        sessionTag = connectProperties.getProperty("authenticationMethod");
        String allowMaxFX = null;
        try {
            allowMaxFX = connectProperties.getProperty("allowMaxFloat");
        } catch (Exception e) {
        }

        String tz = null;

        try {
            int numberPrecisionScale = Integer.parseInt(connectProperties.getProperty("NumberPrecisionScale"));
            if (numberPrecisionScale == 1) {
                this.numberPrecisionScale = 1;
            }
        } catch (Exception e) {
        }

        try {
            cursorCacheSize = Integer.parseInt(connectProperties.getProperty("oracleCursorCacheSize"));
        } catch (Exception e) {
        }

        cursorIds = new short[cursorCacheSize];

        try {
            int oneRoundTrip = Integer.parseInt(connectProperties.getProperty("describeAtPrepare"));
            if (oneRoundTrip == 1) {
                batchMode = true;
            }
        } catch (Exception e) {
        }

        try {
            String properties = connectProperties.getProperty("identifySystemTables");
            if (properties != null && properties.equalsIgnoreCase("false")) {
                connected = false;
            }
        } catch (Exception e) {
        }

        try {
            String properties = connectProperties.getProperty("stringParamsMustMatchCharColumns");
            if (properties.equalsIgnoreCase("false")) {
                keepAlive = false;
            }
        } catch (Exception e) {
        }

        try {
            int size = Integer.parseInt(connectProperties.getProperty("initialColumnBufferSize"));
            if (size >= -1) {
                initialColumnBufferSize = size;
            }
        } catch (Exception e) {
        }

        String sl = null;
        try {
            sl = connectProperties.getProperty("supportLinks");
        } catch (Exception e) {
        }

        if (sl != null && sl.equalsIgnoreCase("true")) {
            breakRequested = true;
        }

        if (breakRequested) {
            userName = null;
            password = null;
        } else {
            userName = "jdbc_ttc_impl";
            password = "jdbc_1";
        }

        String mode = null;
        try {
            mode = connectProperties.getProperty("WireProtocolMode");
        } catch (Exception e) {
        }

        if (mode != null) {
            try {
                int wireProtocol = Integer.parseInt(mode);
                if (wireProtocol == 1) {
                    ssoEnabled = true;
                } else {
                    ssoEnabled = false;
                }
            } catch (Exception e) {
            }
        }

        String floatParams = null;
        try {
            floatParams = connectProperties.getProperty("sendFloatParametersAsString");
        } catch (Exception e) {
        }

        if (floatParams != null && floatParams.equalsIgnoreCase("true"))
            closed = true;
        if (allowMaxFX != null && allowMaxFX.equalsIgnoreCase("true"))
            allowMaxFloat = true;

        if (connectProperties.getProperty("refCursorSupport").equalsIgnoreCase("false")) {
            autoFetch = false;
        } else {
            autoFetch = true;
        }

        String tables = connectProperties.getProperty("FetchTSWTZasTimestamp");
        if (tables.equalsIgnoreCase("true")) {
            commitOnExit = true;
        } else {
            commitOnExit = false;
        }

        String ssl = null;
        try {
            ssl = connectProperties.getProperty("FetchDateAsTimestamp");
        } catch (Exception e) {
        }
        if (ssl != null && ssl.equalsIgnoreCase("false")) {
            autoClose = false;
        }

        boolean isNonNullCharBytes = altCharsetBuffer != null && altCharsetBuffer.length > 0;
        boolean isNonNullCharBytes2 = charBytes2 != null && charBytes2.length > 0;
        String layer = null;
        try {
            layer = connectProperties.getProperty("ForcePortRedirection");
        } catch (Exception e) {
        }

        if (layer != null && layer.equalsIgnoreCase("true")) {
            disposed = true;
        }

        String sockets = null;
        try {
            sockets = connectProperties.getProperty("encryptionMethod");
        } catch (Exception e) {
        }

        if (sockets != null && !sockets.equalsIgnoreCase("noEncryption")) {
            if (sockets.equalsIgnoreCase("SSL")) {
                loggedOff = true;
            }
        }

        // authentication modes: 0 = NTLM, 1 = client, 2 = user id/password, 3 = Kerberos, 4 = Kerberos with user id/password
        if (sessionTag.equalsIgnoreCase("ntlm")) {
            authMode = 0;
            altCharsetBuffer = new char[0]; // Do not send user
        } else if (sessionTag.equalsIgnoreCase("type2")) {
            if (isNonNullCharBytes) {
                authMode = 2;
            } else {
                authMode = 0;
                altCharsetBuffer = new char[0];
            }
        } else if (sessionTag.equalsIgnoreCase("client")) {
            authMode = 1;
            altCharsetBuffer = new char[0];
        } else if (sessionTag.equalsIgnoreCase("kerberos")) {
            authMode = 3;
        } else if (sessionTag.equalsIgnoreCase("KerberosUIDPassword")) {
            if (!isNonNullCharBytes || !isNonNullCharBytes2) {
                String[] args = { "'" + sessionTag + "'" };
                throw exceptions.createException(7035, args);
            }
            authMode = 4;
        } else if (sessionTag.equalsIgnoreCase("UserIdPassword") || sessionTag.equalsIgnoreCase("none")) {
            if (!isNonNullCharBytes || !isNonNullCharBytes2) {
                String[] args = { "'" + sessionTag + "'" };
                throw exceptions.createException(7035, args);
            }
            authMode = 2;
        } else if (sessionTag.equalsIgnoreCase("auto")) {
            if (isNonNullCharBytes && isNonNullCharBytes2) {
                authMode = 2;
            } else {
                String platform = System.getProperty("os.name");
                if (platform != null && platform.indexOf("Windows") != -1) {
                    try {
                        cacheManager = NtlmAuthenticator.create(
                                new String(altCharsetBuffer),
                                2, connection.getAuthenticationContext());
                    } catch (Exception ex) {
                    }
                    if (cacheManager != null) {
                        authMode = 0; // Attempt to do NTLM
                        cacheManager = null;
                    } else {
                        authMode = 3;
                    }

                } else {
                    authMode = 3;
                }
            }
        }

        if (connectProperties.isUserIdPasswordRequired() && authMode != 2) {
            throw exceptions.createException(7053);
        }

        negotiateEncryption();

        try {
            authenticate(charBytes2);
        } catch (Exception e) {
            if (e instanceof SQLException) {
                SQLException sqlEx = (SQLException) e;
                if (sqlEx.getSQLState().equals("08006")) {
                    connectProperties.setProperty("encryptionLevel", "Accepted");
                    connectProperties.setProperty("encryptionTypes", "(AES128,AES192,AES256,DES,3DES112,3DES168,RC4_40,RC4_56,RC4_128,RC4_256)");
                    connectProperties.setProperty("dataIntegrityLevel", "Accepted");
                    connectProperties.setProperty("dataIntegrityTypes", "(MD5,SHA1)");
                    negotiateEncryption();
                    try {
                        authenticate(charBytes2);
                    } catch (Exception e2) {
                        if (e2 instanceof SQLException) {
                            if (((SQLException) e2).getSQLState().equals("08006")) {
                                // Throw the original exception
                                throw sqlEx;
                            }
                        }
                    }
                    throw exceptions.createException(7090);
                } else {
                    throw sqlEx;
                }
            } else {
                throw exceptions.createException(e);
            }
        } finally {
            if (charBytes2 != null)
                for (int i = 0; i < charBytes2.length; i++)
                    charBytes2[i] = 0;
        }

        String ver = fetchVersionString();
        schemaName = parseReleaseVersion(ver);
        parseVersionNumber(ver);

        TimeZone tz2 = TimeZone.getDefault();
        int seconds = tz2.getRawOffset();
        Date date = new Date();
        boolean daylight = tz2.inDaylightTime(date);
        if (daylight) {
            seconds += 60 * 60 * 1000;
        }

        batchSize = seconds / (60 * 60 * 1000);
        maxRows = (seconds - (batchSize * 60 * 60 * 1000)) / (60 * 1000);
        if (maxRows < 0) {
            maxRows = -maxRows;
        }

        if (serverVersion >= 1100000000) {

            String queryCacheEnabled = null;

            try {
                queryCacheEnabled = connectProperties.getProperty("enableServerResultCache");
            } catch (Exception e) {
            }

            if (queryCacheEnabled != null && queryCacheEnabled.equalsIgnoreCase("true")) {
                // enable query cache
                enableResultCache();
            }
        }

        String attrs = connectProperties.getProperty("enableProcDescriptionCache");

        if (attrs != null && attrs.equalsIgnoreCase("false")) {
            attributesEnabled = false;
        }

        attrs = connectProperties.getProperty("arraySendSize");

        if (attrs != null) {
            try {
                arraySendSize = Integer.parseInt(attrs);
            } catch (Exception e) {
            }
        }

        if (arraySendSize > 128) {
            if (serverVersion < 902000000) {
                arraySendSize = 128;
            }
        }

        tz = connectProperties.getProperty("reportRecycleBin");
        if (tz != null && tz.equalsIgnoreCase("false")) {
            reportRecycleBin = false;
        }

        if (serverVersion >= 1102000000) {
            tz = connectProperties.getProperty("bulkLoadOptions");
            if (tz != null) {
                try {
                    rowCount = Integer.parseInt(tz);
                    if (rowCount < 0)
                        rowCount = 0;
                } catch (Exception e) {
                }
            }
        }

        String writer = connectProperties.getProperty("maxLOBChunkSize");
        if (writer != null) {
            try {
                maxBufferSize = Integer.parseInt(writer);
            } catch (Exception e) {
            }
        }

        String compatibilityMode = connectProperties.getProperty("reconvertUCS2ClobData");
        if (compatibilityMode != null && compatibilityMode.equalsIgnoreCase("true")) {
            inResponse = true;
        }

        // float bind types: 0 = auto, 1 = number, 2 = string
        String floatParamBindType = connectProperties.getProperty("floatParameterBindType");
        if (floatParamBindType != null) {
            if (floatParamBindType.equalsIgnoreCase("auto")) {
                floatBindType = 0;
            } else if (floatParamBindType.equalsIgnoreCase("vnu")) {
                floatBindType = 1;
            } else if (floatParamBindType.equalsIgnoreCase("string")) {
                floatBindType = 2;
            }
        }

        tz = connectProperties.getProperty("action");
        if (tz != null && tz != "") {
            try {
                setAction(tz);
            } catch (SQLException e) {
                String[] args = { "action", e.getMessage() };
                warnings.addWarning(7092, args);
            }
        }

        tz = connectProperties.getProperty("clientID");
        if (tz != null && tz != "") {
            try {
                setClientIdentifier(tz);
            } catch (SQLException e) {
                String[] args = { "id", e.getMessage() };
                warnings.addWarning(7092, args);
            }
        }

        tz = connectProperties.getProperty("module");
        if (tz != null && tz != "") {
            try {
                setModule(tz);
            } catch (SQLException e) {
                String[] args = { "module", e.getMessage() };
                warnings.addWarning(7092, args);
            }
        }

        tz = connectProperties.getProperty("useDateBindingForTimestampWithZeroNanos");

        if (tz != null && tz.equalsIgnoreCase("false")) {
            clientCacheEnabled = false;
        }

        tz = connectProperties.getProperty("isOraclePDB");
        if (tz != null && tz.equalsIgnoreCase("true")) {
            oraclePdb = true;
        }
    }

    private final void initSession() throws SQLException {
        ExecuteMessage message = new ExecuteMessage(this);
        message.setCallCode(callId);
        message.setFlags(32801);
        message.setText("ALTER SESSION SET TIME_ZONE = '" + batchSize + ":" + maxRows + "'");
        message.setColumns(null);

        transport.sendRequest(message);
        transport.flushIfPending();
        transport.readResponseHeader();
        processResponse(message);

        if (errorResponse.errorCode == 0) {
            serviceAlias = batchSize + ":" + maxRows;
            callId = message.getCallCode();
            String query = " ALTER SESSION SET NLS_TIMESTAMP_FORMAT = 'YYYY-MM-DD HH24:MI:SS.FF' "
                    + " NLS_TIMESTAMP_TZ_FORMAT = 'YYYY-MM-DD HH24:MI:SS.FF TZH:TZM' ";

            String lang = System.getProperty("user.language");
            String country = System.getProperty("user.country");

            if (lang.equalsIgnoreCase("ja")) {
                if ((country == null) || country.equalsIgnoreCase("JP")) {
                    query += " NLS_LANGUAGE = 'JAPANESE' ";
                    query += " NLS_TERRITORY = 'JAPAN' ";
                }
            }

            message.setText(query);
            message.setColumns(null);

            transport.sendRequest(message);
            transport.flushIfPending();
            transport.readResponseHeader();
            processResponse(message);
        }

        if (errorResponse.errorCode != 0) {
            String[] args = { errorResponse.errorMessage };
            SQLException sqlEx = netSession.errors.createException(6001, args,
                    errorResponse.getSqlState(), errorResponse.errorCode);
            netSession.close();
            throw sqlEx;
        }

        if (serverVersion >= 1002000000) {
            String property = null;

            try {
                property = connectProperties.getProperty("commitBehavior");
            } catch (Exception e) {
            }

            if (property != null) {
                String commitPolicy = null;

                if (property.equalsIgnoreCase("waitImmediate")) {
                    commitPolicy = "IMMEDIATE,WAIT";
                } else if (property.equalsIgnoreCase("waitBatch")) {
                    commitPolicy = "BATCH,WAIT";
                } else if (property.equalsIgnoreCase("noWaitImmediate")) {
                    commitPolicy = "IMMEDIATE,NOWAIT";
                } else if (property.equalsIgnoreCase("noWaitBatch")) {
                    commitPolicy = "BATCH,NOWAIT";
                }

                if (commitPolicy != null) {
                    message.setText("ALTER SESSION SET COMMIT_WRITE='" + commitPolicy + "'");
                    message.setColumns(null);

                    transport.sendRequest(message);
                    transport.flushIfPending();
                    transport.readResponseHeader();

                    processResponse(message);

                    if (errorResponse.errorCode != 0) {
                        String[] args = { errorResponse.errorMessage };
                        warnings.addWarning(6001, args, errorResponse.getSqlState(),
                                errorResponse.errorCode);
                    }
                }
            }
        }
    }

    private final void setCredentials(String sessionId, String edition)
            throws SQLException {

        SessionSwitchMessage transaction = new SessionSwitchMessage(sessionId, edition);
        transport.sendRequest(transaction);
        instanceName2 = sessionId;
        domainName = edition;
    }

    @Override
    protected boolean supportsBatching() {
        return true;
    }

    @Override
    protected String getServiceName() throws SQLException {
        return queryServiceName();
    }

    @Override
    protected void setSchema(String value, Properties p)
            throws SQLException {
        char chars[] = value.toCharArray();

        if (chars[0] == '\"' && chars[value.length() - 1] == '\"') {
            char tmp[] = new char[chars.length - 2];

            for (int i = 0; i < tmp.length; i++) {
                tmp[i] = chars[i + 1];
            }

            chars = tmp;
        } else {
            for (int i = 0; i < chars.length; i++) {
                chars[i] = Character.toUpperCase(chars[i]);
            }
        }

        if (Arrays.equals(chars, altCharsetBuffer))
            return;

        endSession();
        closeCursor(callId);
        callId = 0;

        if (!Arrays.equals(altCharsetBuffer, charsetBuffer)) {
            releaseCursors();

            altCharsetBuffer = charsetBuffer;
            instanceName2 = defaultUser;
            domainName = dbCharset;

            if (Arrays.equals(chars, altCharsetBuffer))
                return;
        }

        AuthMessage auth = new AuthMessage(chars, nativeFlag,
                AuthMessage.MODE_SESSION_RESUME, clientHostName, applicationName,
                clientInfo, userName, password);

        auth.setSessionId(defaultUser);
        auth.setSerialNum(dbCharset);
        transport.sendRequest(auth);
        transport.flushIfPending();
        transport.readResponseHeader();
        errorResponse.errorCode = 0;
        processResponse(auth);

        if (errorResponse.errorCode != 0) {
            setCredentials(defaultUser, dbCharset);
            String[] args = { errorResponse.errorMessage };
            lastError = netSession.errors.createException(6001, args,
                    errorResponse.getSqlState(), errorResponse.errorCode);
            throw lastError;
        }

        cursorIndex++;
        instanceName2 = auth.getSessionId();
        domainName = auth.getSerialNum();
        altCharsetBuffer = fetchUserName();
        initSession();
        applyTransactionIsolation(connection.getTransactionIsolation());
    }

    final void initCharset() {
        try {
            charsetId2 = Short.parseShort(queryString(ncharCharsetQuery));

            String cpg = codePageNameFor(charsetId2);
            if (cpg == null) {
                String[] args = { "character set " + charsetId2 };
                warnings.addWarning(7033, args);
                cpg = "UTF8";
            }

            charset = CharacterConverter.forName(cpg, connection.getCharsetOptions());
            charWidth2 = classifyErrorCode(charsetId2);

            netSession.outputCipherState = charset;
            if (serverVersion < 902000400)
                maxVarcharLength = 4000 / charWidth2;
            else
                maxVarcharLength = 4000;
        } catch (NetException e) {
            // No translation supported.
        }
    }

    @Override
    protected void applyPendingSession() throws SQLException {
        if (instanceName2 == defaultUser && domainName == dbCharset) {
            return;
        }

        endSession();
        closeCursor(callId);
        callId = 0;

        releaseCursors();
        setCredentials(defaultUser, dbCharset);

        if (charsetBuffer != null) {
            altCharsetBuffer = charsetBuffer;
        } else {
            altCharsetBuffer = null;
        }

        instanceName2 = defaultUser;
        domainName = dbCharset;

        cursorIndex++;
    }

    private final String fetchVersionString() throws SQLException {
        VersionMessage country = new VersionMessage(nativeFlag);
        transport.sendRequest(country);
        transport.flushIfPending();
        transport.readResponseHeader();
        errorResponse.errorCode = 0;
        processResponse(country);
        return country.text;
    }

    private final String parseReleaseVersion(String version) {

        int start = version.indexOf("Release ") + 8;
        int end = version.indexOf(" -", start);
        if (start > 0 && end > 0 && end > start)
            return version.substring(start, end);

        com.obvivio.oracleutil.DiagnosticLog.log(
                "cannot extract version number from Version Info", false);
        return "8.0.0.0.0";
    }

    private final void parseVersionNumber(String version) {

        String release = parseReleaseVersion(version);

        try {
            String[] a;
            int ptr = 0, i = 0;
            a = new String[5];

            ptr = release.indexOf('.');
            a[0] = release.substring(0, ptr);

            for (i = 1; i <= 3; i++) {
                ptr++;
                a[i] = release.substring(ptr, ptr = release.indexOf('.', ptr + 1));
            }

            a[4] = release.substring(ptr + 1, release.length());
            serverVersion = Integer.parseInt(a[0]) * 100000000 + Integer.parseInt(a[1])
                    * 1000000 + Integer.parseInt(a[2]) * 10000
                    + Integer.parseInt(a[3]) * 100 + Integer.parseInt(a[4]);

        } catch (Exception ex) {
            com.obvivio.oracleutil.DiagnosticLog.log(
                    "expecting 5 parts in version number string", false);

            serverVersion = 800000000;
        }
    }
}
