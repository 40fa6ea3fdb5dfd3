package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.extensions.DDBulkLoad;
import com.obvivio.jdbc.oraclebase.ColumnDescriptor;
import com.obvivio.jdbc.oraclebase.ColumnDescriptors;
import com.obvivio.jdbc.oraclebase.OracleBaseConnection;
import com.obvivio.jdbc.oraclebase.StructImpl;
import com.obvivio.jdbc.oraclebase.DateTimeValue;
import java.security.SecureRandom;
import java.sql.Array;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

public class OracleImplConnection extends OracleBaseConnection {
    public String userName;
    public String password;
    HashMap properties;
    private int state = 0;
    public byte[] buffer = new byte[0];
    public int count;

    private ArrayList<String> warnings;
    private int authMode;

    char[] altCharsetBuffer;
    private String actionName = "";
    private String clientCharset = "";
    private String instanceName = "";

    public com.obvivio.jdbc.oracle.net8.NetSession netSession;
    public short charsetId;
    public short checksumLevel;

    public short charsetId2 = 0;
    private String defaultEdition;
    private String authSalt;
    HashMap typeCache;
    public int encryptionLevel;
    public byte[] clientData;
    public int clientDataLength;
    public int dataIntegrityLevel;
    public byte[] clientData2;
    public int batchCount;
    public int charSetSize;
    boolean loggedOff;
    private boolean disposed;

    Calendar calendar;
    /**
     * Entry i is 10^(9 - i). Fraction parsing starts at entry 1.
     */
    static int[] powersOfTen = {1000000000, 100000000, 10000000, 1000000, 100000, 10000, 1000, 100,
                                10, 1};
    /**
     * The order matters: it pairs with FEATURE_BYTES by index and decides which name a prefix
     * token selects.
     */
    static final String[]
      cipherNames = {"AES256", "RC4_256", "AES192", "3DES168", "AES128", "RC4_128", "3DES112",
                     "RC4_56", "DES", "RC4_40"};
    /**
     * Pairs with VERSION_BYTES by index.
     */
    static String[] digestNames = {"SHA1", "MD5"};

    private Random random;

    class Counters {
        int sequence;

        int flags;

        int length;

        int precision;

        int flags2;

        int offset;

        int scale;

        int nullable;

        int bufferSize;
    }

    public TypeDescriptor findType(String owner, String name) throws SQLException {
        TypeDescriptor typeInfo = null;
        String key = owner + "." + name;
        // The map is created on first use, and the lookup is skipped then because it would be
        // empty.
        if (typeCache == null) {
            typeCache = new HashMap();
        } else {
            typeInfo = (TypeDescriptor) typeCache.get(key);
        }
        if (typeInfo != null) {
            return typeInfo;
        }
        typeInfo = lookupType(owner, name);
        loadTypeAttributes(owner, name, typeInfo);
        // A descriptor is cached only after both loads succeed. A failure leaves nothing cached,
        // and the next call queries again.
        typeCache.put(key, typeInfo);

        return typeInfo;
    }

    // Splits "schema.name" (optionally quoted) into schema and name; unquoted parts are upper-cased.
    public String[] parseName(String objectName) throws SQLException {
        String[] parts = new String[2];
        // Names shorter than three characters are taken verbatim, without upper-casing or quote
        // handling, under the schema held in altCharsetBuffer.
        if (objectName.length() < 3) {
            parts[0] = new String(altCharsetBuffer);
            parts[1] = objectName;
            return parts;
        }

        if (objectName.charAt(0) == '"') {
            int pos = objectName.indexOf('"', 1);
            if (pos < 0) {
                String[] args = {objectName};
                throw super.exceptions.createException(7068, args);
            }

            // A quoted name with nothing after the closing quote is a bare name, so "Emp" in
            // quotes gives {null, "Emp"}.
            if (pos + 1 >= objectName.length()) {
                parts[1] = objectName.substring(1, pos);
                return parts;
            }

            parts[0] = objectName.substring(1, pos);
            // The closing quote is kept, so the search for '.' starts after the quoted schema and
            // a dot inside the quotes is not a separator.
            objectName = objectName.substring(pos);
        }

        int index = objectName.indexOf('.');
        if (index < 0) {
            // A quoted part with no dot after it is the object name, not the schema.
            if (parts[0] != null) {
                parts[1] = parts[0];
                parts[0] = null;
            } else {
                parts[1] = objectName.toUpperCase();
            }
            return parts;
        }

        // A trailing dot, as in "SCOTT.", is rejected.
        if (index + 1 >= objectName.length()) {
            String[] args = {objectName};
            throw super.exceptions.createException(7068, args);
        }

        if (parts[0] == null) {
            parts[0] = objectName.substring(0, index).toUpperCase();
        }

        // For example, scott."Emp" gives {"SCOTT", "Emp"} and "My".emp gives {"My", "EMP"}.
        if (objectName.charAt(index + 1) == '"') {
            int endIndex = objectName.indexOf('"', index + 2);
            if (endIndex < 0) {
                String[] args = {objectName};
                throw super.exceptions.createException(7068, args);
            }

            parts[1] = objectName.substring(index + 2, endIndex);
        } else {
            parts[1] = objectName.substring(index + 1).toUpperCase();
        }

        return parts;
    }

    public RecordValue createBinding(ArrayType arrayType, Object[] objectArr)
      throws SQLException {
        // A null array yields a binding created with length -1 and returned without elements.
        RecordValue newBinding = new RecordValue(arrayType,
                            objectArr == null ? -1 : objectArr.length, super.jdbcConnection);
        if (objectArr == null) {
            return newBinding;
        }

        for (int i = 0; i < (objectArr).length; i++) {
            com.obvivio.jdbc.oraclebase.DataValue value = null;
            // Object and collection elements must be StructImpl and ArrayImpl instances. Null
            // elements stay null.
            if (((TypeDescriptor) arrayType.elementType).isObject) {
                if (objectArr[i] != null)
                    value = ((StructImpl) objectArr[i]).toValue();
            } else if (((TypeDescriptor) arrayType.elementType).isCollection) {
                if (objectArr[i] != null)
                    value = ((com.obvivio.jdbc.oraclebase.ArrayImpl) objectArr[i]).toValue();
            } else {
                Object obj = objectArr[i];
                int typeCode = com.obvivio.jdbc.oraclebase.DataValue
                                    .getTypeCode(obj, ((TypeDescriptor) arrayType.elementType).dataType);
                // Values with type code 13 are cast to Timestamp and wrapped in DateTimeValue
                // before binding.
                if (obj != null && typeCode == 13) {
                    obj = new DateTimeValue((Timestamp) obj, null);
                }
                value = bindValue(typeCode, ColumnDescriptors.DEFAULT, obj);
            }

            newBinding.values[i] = value;
        }

        return newBinding;
    }

    public ResultSetColumns createStructBinding(StructType structType, Object[] objectArr)
                                                        throws SQLException {
        ResultSetColumns newBinding = new ResultSetColumns(structType,
                          (objectArr == null), super.jdbcConnection);
        if (objectArr == null)
            return newBinding;
        // The attribute count must match the type exactly. A mismatch raises error 7060 with
        // SQLState 08001.
        if (objectArr.length != (structType.attributes).size()) {
            String[] args = {String.valueOf(objectArr.length), structType.name,
                                          String.valueOf((structType.attributes).size())};
            throw super.exceptions.createException(7060, args, "08001");
        }
        for (int i = 0; i < objectArr.length; i++) {
            com.obvivio.jdbc.oraclebase.DataValue value = null;
            TypeDescriptor attributeType = (TypeDescriptor) structType.attributes.get(i);
            if (attributeType.isObject) {
                if (objectArr[i] != null)
                    value = ((StructImpl) objectArr[i]).toValue();
            } else if (attributeType.isCollection) {
                if (objectArr[i] != null) {
                    com.obvivio.jdbc.oraclebase.ArrayImpl array = (com.obvivio.jdbc.oraclebase.ArrayImpl) objectArr[i];
                    if (array != null)
                        value = array.toValue();
                }
            } else {
                Object obj = objectArr[i];
                int typeCode = com.obvivio.jdbc.oraclebase.DataValue.getTypeCode(obj, structType.dataType);
                if (obj != null && typeCode == 13)
                    obj = new DateTimeValue((Timestamp) obj, null);
                value = bindValue(typeCode, ColumnDescriptors.DEFAULT, obj);
            }
            newBinding.values[i] = value;
        }

        return newBinding;
    }

    @Override
    public Array createArray(String typeName, Object[] elements)
      throws SQLException {
        String[] parts = parseName(typeName);
        // When the name has no schema, the schema held in altCharsetBuffer is used.
        String s1 = parts[0] != null ? parts[0] : new String(altCharsetBuffer);

        TypeDescriptor type;
        try {
            type = findType(s1, parts[1]);
        } catch (SQLException e) {
            throw e;
        }
        // Only collection types can back an Array. Object types go through createStruct.
        if (!type.isCollection) {
            String[] args = {typeName};
            throw super.exceptions.createException(7069, args);
        }

        RecordValue recordValue = createBinding((ArrayType) type, elements);
        return new com.obvivio.jdbc.oraclebase.ArrayImpl(super.jdbcConnection, recordValue);
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes)
      throws SQLException {
        String[] parts = parseName(typeName);
        String str = (parts[0] != null) ? parts[0] : new String(
          this.altCharsetBuffer);

        TypeDescriptor type;
        try {
            type = findType(str, parts[1]);
        } catch (SQLException e) {
            throw e;
        }
        if (!type.isObject) {
            String[] args = {typeName};
            throw super.exceptions.createException(7070, args);
        }

        ResultSetColumns structValue = createStructBinding((StructType) type,
          attributes);
        return new StructImpl(super.jdbcConnection, structValue);
    }

    public DateTimeValue convertToServerTime(DateTimeValue dateTime) {
        int nanos = dateTime.getNanos();
        int era = dateTime.getEra();
        // This uses the connection's single calendar, so the conversion and parsing methods must
        // not run concurrently. Month is passed through unchanged, so DateTimeValue months here
        // follow Calendar's zero-based numbering.
        this.calendar.set(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay(),
          dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond());
        this.calendar.set(0, era);
        // Fields 10 and 12 are Calendar.HOUR and Calendar.MINUTE. add carries into the day, month
        // and year, so a difference of 5 hours 30 minutes turns 02:10 into 20:40 of the previous
        // day.
        this.calendar.add(10, -getTimezoneHourDiff());
        this.calendar.add(12, -getTimezoneMinuteDiff());

        // Nanoseconds are carried over separately because Calendar keeps only milliseconds.
        return new DateTimeValue(this.calendar.get(1), this.calendar.get(2),
                this.calendar.get(5), this.calendar.get(11),
                this.calendar.get(12), this.calendar.get(13), nanos,
                this.calendar.get(0), null);
    }

    public DateTimeValue convertFromServerTime(DateTimeValue dateTime) {
        int nanos = dateTime.getNanos();
        int era = dateTime.getEra();
        this.calendar.set(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay(),
          dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond());
        this.calendar.set(0, era);
        int tzHour = getSessionTzHour();
        int tzMinute = getSessionTzMinute();
        // This adds the session offset, the opposite direction to convertToServerTime, which
        // subtracts the timezone difference.
        this.calendar.add(10, tzHour);
        this.calendar.add(12, tzMinute);

        return new DateTimeValue(this.calendar.get(1), this.calendar.get(2),
                this.calendar.get(5), this.calendar.get(11),
                this.calendar.get(12), this.calendar.get(13), nanos,
                this.calendar.get(0), null);
    }

    // Parses "YYYY-MM-DD HH:MI:SS[.fraction][ [+|-]HH:MI]"; the zone offset is stored in tzOffset.
    public DateTimeValue parseTimestamp(String text, int[] tzOffset) {
        // Fields are read at fixed positions with one separator skipped between each, so text must
        // hold at least the 19 characters of "YYYY-MM-DD HH:MI:SS". "& 0xF" maps '0'..'9' to 0..9
        // without checking that the character is a digit. tzOffset must have at least two entries.
        char[] chars = text.toCharArray();
        int length = chars.length;
        int pos = 0;

        int year = (chars[(pos++)] & 0xF) * 1000 + (chars[(pos++)] & 0xF)
                * 100 + (chars[(pos++)] & 0xF) * 10
                + (chars[(pos++)] & 0xF);
        pos++;
        int month = (chars[(pos++)] & 0xF) * 10 + (chars[(pos++)] & 0xF);
        pos++;
        int day = (chars[(pos++)] & 0xF) * 10 + (chars[(pos++)] & 0xF);
        pos++;
        int hour = (chars[(pos++)] & 0xF) * 10 + (chars[(pos++)] & 0xF);
        pos++;
        int minute = (chars[(pos++)] & 0xF) * 10 + (chars[(pos++)] & 0xF);
        pos++;
        int second = (chars[(pos++)] & 0xF) * 10 + (chars[(pos++)] & 0xF);

        int digits = 0;
        int nanos = 0;
        if (pos < length) {
            if (chars[pos] == '.') {
                pos++;

                for (; (pos < length) && (Character.isDigit(chars[pos])); pos++) {
                    // The first fraction digit uses powersOfTen[1], so ".5" gives 500000000 ns and
                    // ".123" gives 123000000 ns. The table allows at most nine fraction digits.
                    nanos += (chars[pos] & 0xF) * powersOfTen[(++digits)];
                }
            }
        }

        boolean isAd = true;
        int absYear = year;
        if (absYear < 0) {
            absYear = -absYear;
            isAd = false;
        }
        // Month is made zero-based for Calendar. Every DateTimeValue built here takes
        // calendar.get(Calendar.MONTH) unchanged.
        this.calendar.set(absYear, month - 1, day, hour, minute, second);
        // Calendar field 0 is ERA. It is set after the date because set(y, m, d, ...) leaves the
        // era as the last use of this shared calendar left it.
        this.calendar.set(0, isAd ? 1 : 0);

        // The pre-increment skips the single space before the zone, whether the seconds field or
        // the fraction loop left pos on it.
        if (++pos < length) {
            int negative = 0;
            if (chars[pos] == '-') {
                negative = 1;
                pos++;
            } else if (chars[pos] == '+') {
                pos++;
            }
            tzOffset[0] = ((chars[(pos++)] & 0xF) * 10 + (chars[(pos++)] & 0xF));
            pos++;
            tzOffset[1] = ((chars[(pos++)] & 0xF) * 10 + (chars[(pos++)] & 0xF));
            if (negative != 0) {
                tzOffset[0] = (-tzOffset[0]);
                tzOffset[1] = (-tzOffset[1]);
            }
            // Subtracting the offset moves the time to zero offset. "2020-01-01 10:00:00 +05:30"
            // yields 04:30 with tzOffset {5, 30}, and "-05:30" negates both parts, yielding 15:30
            // with tzOffset {-5, -30}.
            this.calendar.add(10, -tzOffset[0]);
            this.calendar.add(12, -tzOffset[1]);
        } else {
            // Without a zone the time is not shifted, and the session zone is reported in
            // tzOffset.
            tzOffset[0] = getSessionTzHour();
            tzOffset[1] = getSessionTzMinute();
        }
        return new DateTimeValue(this.calendar.get(1), this.calendar.get(2),
                this.calendar.get(5), this.calendar.get(11),
                this.calendar.get(12), this.calendar.get(13), nanos,
                this.calendar.get(0), null);
    }

    @Override
    public String getServerVersion() throws SQLException {
        return String.valueOf(charsetId);
    }

    @Override
    public String getCompatibilityFlagsString() throws SQLException {
        return String.valueOf(charsetId2);
    }

    @Override
    public boolean supportsBulkLoad() {
        return true;
    }

    @Override
    public com.obvivio.jdbc.oraclebase.DataValue createValue(int typeCode, ColumnDescriptor descriptor) {
        com.obvivio.jdbc.oraclebase.DataValue value = null;
        switch (typeCode) {
        case 154:
            value = new NumberStringAccessor(this, descriptor);
            break;
        case 151:
            value = new NullAccessor(this);
            break;
        case 162:
            value = new RawBytesAccessor2(this, descriptor);
            break;
        case 159:
            value = new TimestampAccessor(this, descriptor);
            break;
        case 158:
            value = new TimestampBaseAccessor(this, descriptor);
            break;
        case 163:
            value = new OracleClob2(this, descriptor);
            break;
        case 157:
            value = new OracleTimestamp(this, descriptor);
            break;
        case 156:
            value = new DateValue(this, descriptor);
            break;
        case 155:
            value = new RawColumnValue(this, descriptor);
            break;
        case 164:
            value = new OracleBlob(this, descriptor);
            break;
        case 165:
            value = new IntervalYearToMonthValue(this, descriptor);
            break;
        case 166:
            value = new IntervalDayToSecondValue(this, descriptor);
            break;
        case 167:
            value = new LobLocatorValue(this, descriptor);
            break;
        case 168:
            value = new RowIdAccessor(this, descriptor);
            break;
        case 161:
            value = new DoubleAccessor(this, descriptor);
            break;
        case 160:
            value = new FloatAccessor(this, descriptor);
            break;
        case 169:
            value = new TemporaryClob(typeCode, this, descriptor);
            break;
        case 170:
            value = new TemporaryClob(typeCode, this, descriptor);
            break;
        case 171:
            value = new ClobColumnValue(this, descriptor);
            break;
        case 172:
            value = new XmlClobAccessor(this, descriptor);
            break;
        case 153:
            value = new NumberAccessor(this, descriptor);
            break;
        case 152:
            value = new DecimalAccessor(this, descriptor);
            break;
        default:
            value = super.createValue(typeCode, descriptor);
        }

        return value;
    }

    /**
     * Unlike createValue, an unmatched type code returns null instead of falling back to the
     * superclass. Only codes 1, 96, 23 and 208 pass length on.
     */
    public com.obvivio.jdbc.oraclebase.DataValue createValueWithLength(int typeCode,
                                    ColumnDescriptor descriptor,
                                    int length) {
        com.obvivio.jdbc.oraclebase.DataValue value = null;
        switch (typeCode) {
        case 1:
        case 96:
            value = new RawColumnValue(this, descriptor, length);
            break;
        case 23:
            value = new RawBytesAccessor2(this, descriptor, length);
            break;
        case 11:
        case 104:
            value = new LobLocatorValue(this, descriptor);
            break;
        case 24:
            value = new OracleBlob(this, descriptor);
            break;
        case 8:
            value = new OracleClob2(this, descriptor);
            break;
        case 109:
            value = new XmlClobAccessor(this, descriptor);
            break;
        case 112:
            value = new ClobColumnValue(this, descriptor);
            break;
        case 180:
            value = new OracleTimestamp(this, descriptor);
            break;
        case 231:
            value = new TimestampAccessor(this, descriptor);
            break;
        case 181:
            value = new TimestampBaseAccessor(this, descriptor);
            break;
        case 12:
            value = new DateValue(this, descriptor);
            break;
        case 182:
            value = new IntervalYearToMonthValue(this, descriptor);
            break;
        case 183:
            value = new IntervalDayToSecondValue(this, descriptor);
            break;
        case 208:
            value = new RowIdAccessor(this, descriptor, length);
            break;
        case 101:
            value = new DoubleAccessor(this, descriptor);
            break;
        case 100:
            value = new FloatAccessor(this, descriptor);
            break;
        case 113:
            // Codes 113 and 114 map to the TemporaryClob codes 169 and 170 that createValue also
            // uses.
            value = new TemporaryClob(169, this, descriptor);
            break;
        case 114:
            value = new TemporaryClob(170, this, descriptor);
            break;
        case 102:
            value = new ShortAccessor(this, descriptor);
            break;
        case 2:
        case 6:
            // Numeric columns: the accessor depends on the column's SQL type
            switch (descriptor.getSqlType()) {
            // These are java.sql.Types codes. 2 (NUMERIC) and 3 (DECIMAL) get DecimalAccessor, and
            // 8 (DOUBLE) gets NumberStringAccessor only when double mapping is enabled.
            case 2:
            case 3:
                value = new DecimalAccessor(this, descriptor);
                break;
            case 8:
                if (super.jdbcConnection.isDoubleMappingEnabled())
                    value = new NumberStringAccessor(this, descriptor);
                else
                    value = new NumberAccessor(this, descriptor);
                break;
            default:
                value = new NumberAccessor(this, descriptor);
            }

        }

        return value;
    }

    @Override
    public DDBulkLoad createBulkLoad() throws SQLException {
        return new com.obvivio.jdbc.oraclebase.BulkLoadImpl(super.jdbcConnection);
    }

    // Reads the encryption and data integrity settings and builds the algorithm lists offered to the server.
    // Levels: 0 = REJECTED, 1 = ACCEPTED, 2 = REQUESTED, 3 = REQUIRED.
    final void negotiateEncryption() {
        String level = null;
        String types = null;
        try {
            // A failing property lookup is ignored and treated as unset.
            level = super.connectionProperties.getProperty("encryptionLevel");
        } catch (Exception e) {
        }
        if (level != null) {
            level = level.toUpperCase();
            // The comparison ignores case. An unrecognized value leaves encryptionLevel as it was.
            if (level.equals("REJECTED"))
                encryptionLevel = 0;
            else if (level.equals("ACCEPTED"))
                this.encryptionLevel = 1;
            else if (level.equals("REQUESTED"))
                this.encryptionLevel = 2;
            else if (level.equals("REQUIRED"))
                this.encryptionLevel = 3;
        }
        try {
            types = super.connectionProperties.getProperty("encryptionTypes");
        } catch (Exception e) {
        }
        this.clientDataLength = 0;
        int start = 0;
        int end = 0;
        // With no types, even a non-zero level is forced to 0, and only the single 0 entry is
        // offered.
        if ((this.encryptionLevel == 0) || (types == null)) {
            this.clientData[0] = 0;
            this.clientDataLength = 1;
            this.encryptionLevel = 0;
        } else {
            // ACCEPTED lists 0 before the ciphers, REQUESTED appends it after them, and REQUIRED
            // leaves it out.
            if (this.encryptionLevel == 1) {
                this.clientData[0] = 0;
                this.clientDataLength = 1;
            }
            // The value must be non-empty after trimming, since the next line reads its last
            // character.
            types = types.toUpperCase().trim();
            start = 0;
            end = types.length();
            if (types.charAt(end - 1) == ')') {
                end--;
            }
            if (types.charAt(start) == '(') {
                start++;
                end--;
            }
            int comma;
            int cipherCount = cipherNames.length;
            int done = 0;
            do {
                comma = types.indexOf(',', start);
                if (comma == -1) {
                    done = 1;
                    comma = end;
                }
                for (int n = 0; n < cipherCount; n++) {
                    // A token matches the first name it is a prefix of, so "AES" selects AES256.
                    // Spaces around tokens are not trimmed, so " RC4_40" matches nothing, and
                    // unmatched tokens are dropped.
                    if (types.regionMatches(start, cipherNames[n], 0,
                                          comma - start)) {
                        this.clientData[this.clientDataLength] =
                          com.obvivio.jdbc.oracle.net8.ProtocolConstants.FEATURE_BYTES[n];
                        this.clientDataLength += 1;
                        break;
                    }
                }

                start = comma + 1;
            } while (done == 0);

            if (this.encryptionLevel == 2) {
                this.clientData[this.clientDataLength] = 0;
                this.clientDataLength += 1;
            }
        }

        String integrityLevel = null;
        String integrityTypes = null;
        try {
            integrityLevel =
          super.connectionProperties.getProperty("dataIntegrityLevel");
        } catch (Exception e) {
        }
        if (integrityLevel != null) {
            integrityLevel = integrityLevel.toUpperCase();
            if (integrityLevel.equals("REJECTED"))
                this.dataIntegrityLevel = 0;
            else if (integrityLevel.equals("ACCEPTED"))
                this.dataIntegrityLevel = 1;
            else if (integrityLevel.equals("REQUESTED"))
                this.dataIntegrityLevel = 2;
            else if (integrityLevel.equals("REQUIRED"))
                this.dataIntegrityLevel = 3;
        }
        try {
            integrityTypes =
          super.connectionProperties.getProperty("dataIntegrityTypes");
        } catch (Exception e) {
        }
        this.batchCount = 0;
        int integrityStart = 0;
        int integrityEnd = 0;
        if ((this.dataIntegrityLevel == 0) || (integrityTypes == null)) {
            // encryptionLevel was forced to 0 above when no types were given, so this tests the
            // effective level.
            if (this.encryptionLevel > 0) {
                this.clientData2[0] = 0;
                this.batchCount = 1;
            } else {
                if ((this.authMode == 0) || (this.authMode == 3) ||
                    (this.authMode == 4) || ((this.loggedOff) && (!this.disposed))) {
                    this.clientData2[0] = 0;
                    this.batchCount = 1;
                } else {
                    // When neither service is in use and the auth mode does not call for it, both
                    // lists are emptied, including the encryption list, so nothing is offered.
                    this.batchCount = 0;
                    this.clientDataLength = 0;
                }
            }
        } else {
            if (this.dataIntegrityLevel == 1) {
                this.clientData2[0] = 0;
                this.batchCount = 1;
            }
            integrityTypes = integrityTypes.toUpperCase().trim();
            integrityStart = 0;
            integrityEnd = integrityTypes.length();

            if (integrityTypes.charAt(integrityEnd - 1) == ')') {
                integrityEnd--;
            }
            if (integrityTypes.charAt(integrityStart) == '(') {
                integrityStart++;
                integrityEnd--;
            }
            int done;
            int digestCount = digestNames.length;
            done = 0;
            do {
                int comma = integrityTypes.indexOf(',', integrityStart);
                if (comma == -1) {
                    done = 1;
                    comma = integrityEnd;
                }
                for (int n = 0; n < digestCount; n++) {
                    if (integrityTypes.regionMatches(integrityStart, digestNames[n], 0,
                                          comma - integrityStart)) {
                        this.clientData2[this.batchCount] =
                          com.obvivio.jdbc.oracle.net8.ProtocolConstants.VERSION_BYTES[n];
                        this.batchCount += 1;
                        break;
                    }
                }
                integrityStart = comma + 1;
            } while (done == 0);

            // As with encryption, ACCEPTED lists 0 first, REQUESTED last, and REQUIRED not at all.
            if (this.dataIntegrityLevel == 2) {
                this.clientData2[this.batchCount] = 0;
                this.batchCount += 1;
            }
        }
    }


    /**
     * The generator is created lazily. If SHA1PRNG cannot be obtained, the message is printed and
     * null is returned, and the next call tries again.
     */
    public Random getRandom() {
        if (random == null) {
            try {
                random = SecureRandom.getInstance("SHA1PRNG");
            } catch (Exception e) {
                System.out.println("Cannot create SecureRandom instance");
            }
        }
        return random;
    }

}
