/*
 * Builds the JDBC description of one result column from the type code, sizes and charset passed
 * in, and attaches the value object that later decodes that column's data. The constructor fills
 * in defaults and resolves the charset. A switch on the type code then sets the JDBC type, type
 * name, precision, display size, scales and buffer length. After the switch it clamps the buffer
 * length and gets a value object, which must also implement FetchTarget. setFetchMode chooses what
 * that reader does after each value, getCharsetName turns the charset id into a Java charset name,
 * and parseSqlName may replace columnName by scanning the tokens of a select item.
 */
package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oraclebase.ColumnBase;
import com.obvivio.jdbc.oraclebase.DataValue;
import com.obvivio.jdbc.oraclebase.SqlCharUtil;
import com.obvivio.oracleutil.SqlNameList;
import com.obvivio.oracleutil.CharacterConverter;

import java.sql.SQLException;
import java.sql.Types;

public class ColumnDescriptor extends ColumnBase
{
    private static String footprint = "$Revision: #4 $";
    public int typeCode;
    /**
     * Several branches copy columnScale into this field, but the date, timestamp and
     * constrained-number branches set it to 0 even when columnScale holds a declared scale, so the
     * two can differ.
     */
    public int scale;
    /**
     * A 0 passed to the constructor is replaced from the connection according to formOfUse before
     * it is stored here.
     */
    public int charsetId;
    /**
     * Compared with 2 in the character branches to pick the national variants (nvarchar2, nchar,
     * nclob), and with 1 when a missing charset id is filled in.
     */
    public int formOfUse;
    public String owner;
    public String typeName;
    /**
     * Either an EmptyColumnValue for zero-length columns or the object the connection creates
     * after the switch; the same object is also stored as fetchTarget.
     */
    public DataValue valueAccessor;
    public FetchTarget fetchTarget;

    public ColumnDescriptor(int paramType, String paramName, int paramByteLength, int paramPrecision, int paramCharLength, int paramScale, int paramNullable, int paramCharsetId, int paramFormOfUse, String paramOwner, String paramTypeName, OracleImplConnection paramConnection, CharacterConverter paramConverter)
            throws SQLException
    {
        // Runs before any assignment, so each branch below only overwrites the fields it sets and
        // every other field keeps what initDefaults gave it.
        initDefaults();
        this.typeCode = paramType;
        // Any positive nullable flag becomes 1, and zero or negative becomes 0; the rowid branch
        // may reset it to 0 below.
        this.nullable = 0;
        if (paramNullable > 0)
            this.nullable = 1;
        // Label and name start out equal; parseSqlName may later replace only columnName with the
        // base column behind an alias.
        this.columnName = (this.columnLabel = paramName);
        this.owner = paramOwner;
        this.typeName = paramTypeName;
        // A charset id of 0 is filled in from the connection: form-of-use 1 takes serverCharsetId,
        // and any other form takes charsetId2.
        if (paramCharsetId == 0)
            if (paramFormOfUse == 1)
                paramCharsetId = paramConnection.serverCharsetId;
            else
                paramCharsetId = paramConnection.charsetId2;
        this.charsetId = paramCharsetId;
        this.formOfUse = paramFormOfUse;
        this.charConverter = paramConverter;
        this.charLength = paramCharLength;
        // Zero-length columns get an empty value object up front, except type codes 8 and 24 (the
        // long and long raw branches, whose maxLength becomes Integer.MAX_VALUE); the null check
        // after the switch then skips the connection's factory for them.
        if ((paramByteLength == 0) && (this.typeCode != 8) && (this.typeCode != 24))
            this.valueAccessor = new EmptyColumnValue(paramConnection);
        switch (this.typeCode)
        {
            // In national form (formOfUse 2) the column reports NVARCHAR unless the connection
            // asks for JDBC 3 types, which have no N-types, so VARCHAR is used instead.
            case 1:
                boolean standardVarchar;
                if (this.formOfUse == 2)
                {
                    this.sqlTypeName = "nvarchar2";
                    if (paramConnection.connection.useJdbc3Types())
                        standardVarchar = true;
                    else
                        standardVarchar = false;
                    if (standardVarchar)
                        setSqlType(Types.VARCHAR);
                    else
                        setSqlType(Types.NVARCHAR);
                }
                else
                {
                    this.sqlTypeName = "varchar2";
                    setSqlType(Types.VARCHAR);
                }
                this.maxLength = paramByteLength;
                this.displaySize = paramCharLength;
                this.precision = paramCharLength;
                this.columnScale = 0;
                this.caseSensitive = true;
                this.signed = false;
                this.scale = this.columnScale;
                // When client and server charsets differ, the byte length is recomputed from the
                // character length; for example, 10 characters with a 4-byte maximum per character
                // give maxLength 40.
                if (paramConnection.charsetId != paramConnection.serverCharsetId)
                    this.maxLength = (paramCharLength * paramConnection.charSet.getMaxBytesPerChar());
                break;
            // Works like the varchar2 branch but reports the fixed-length CHAR and NCHAR types.
            case 96:
                boolean standardChar;
                if (this.formOfUse == 2)
                {
                    this.sqlTypeName = "nchar";
                    if (paramConnection.connection.useJdbc3Types())
                        standardChar = true;
                    else
                        standardChar = false;
                    if (standardChar)
                        setSqlType(Types.CHAR);
                    else
                        setSqlType(Types.NCHAR);
                }
                else
                {
                    this.sqlTypeName = "char";
                    setSqlType(Types.CHAR);
                }
                this.maxLength = paramByteLength;
                this.displaySize = paramCharLength;
                this.precision = paramCharLength;
                this.columnScale = 0;
                this.caseSensitive = true;
                this.signed = false;
                this.scale = this.columnScale;
                if (paramConnection.charsetId != paramConnection.serverCharsetId)
                    this.maxLength = (paramCharLength * paramConnection.charSet.getMaxBytesPerChar());
                break;
            case 8:
                setSqlType(Types.LONGVARCHAR);
                this.sqlTypeName = "long";
                this.precision = (this.displaySize = Integer.MAX_VALUE);
                this.columnScale = 0;
                this.caseSensitive = true;
                this.signed = false;
                // streamType 1 is also set by the clob, blob, bfile, long raw and type-109
                // branches, all of which report Integer.MAX_VALUE as precision and display size.
                this.streamType = 1;
                this.maxLength = Integer.MAX_VALUE;
                this.scale = this.columnScale;
                break;
            case 100:
                setSqlType(Types.REAL);
                this.sqlTypeName = "binary_float";
                this.maxLength = 4;
                this.scale = this.columnScale;
                break;
            case 101:
                setSqlType(Types.DOUBLE);
                this.sqlTypeName = "binary_double";
                this.maxLength = 8;
                this.scale = this.columnScale;
                break;
            case 12:
                // The connection's fetchDateAsTimestamp switch decides the description: TIMESTAMP
                // with 19 display characters (yyyy-mm-dd hh:mm:ss) or DATE with 10 (yyyy-mm-dd).
                // The buffer stays 7 bytes in both cases.
                if (paramConnection.fetchDateAsTimestamp)
                {
                    setSqlType(Types.TIMESTAMP);
                    this.precision = (this.displaySize = 19);
                }
                else
                {
                    setSqlType(Types.DATE);
                    this.precision = (this.displaySize = 10);
                }
                this.sqlTypeName = "date";
                this.columnScale = 0;
                this.maxLength = 7;
                this.scale = 0;
                this.signed = false;
                break;
            case 112:
                boolean standardClob;
                if (this.formOfUse == 2)
                {
                    this.sqlTypeName = "nclob";
                    if (paramConnection.connection.useJdbc3Types())
                        standardClob = true;
                    else
                        standardClob = false;
                    if (standardClob)
                        setSqlType(Types.CLOB);
                    else
                        setSqlType(Types.NCLOB);
                }
                else
                {
                    this.sqlTypeName = "clob";
                    setSqlType(Types.CLOB);
                }
                this.precision = (this.displaySize = Integer.MAX_VALUE);
                this.columnScale = 0;
                this.caseSensitive = true;
                this.signed = false;
                this.streamType = 1;
                // Lob columns start with the connection's initial column buffer size instead of a
                // fixed length.
                this.maxLength = paramConnection.initialColumnBufferSize;
                this.scale = this.columnScale;
                break;
            case 113:
                setSqlType(Types.BLOB);
                this.sqlTypeName = "blob";
                this.precision = (this.displaySize = Integer.MAX_VALUE);
                this.columnScale = 0;
                this.signed = false;
                this.streamType = 1;
                this.maxLength = paramConnection.initialColumnBufferSize;
                this.scale = this.columnScale;
                break;
            case 114:
                setSqlType(Types.BLOB);
                this.sqlTypeName = "bfile";
                this.precision = (this.displaySize = Integer.MAX_VALUE);
                this.columnScale = 0;
                this.signed = false;
                this.streamType = 1;
                // Among the lob branches, only bfile clears writable.
                this.writable = false;
                this.maxLength = paramConnection.initialColumnBufferSize;
                this.scale = this.columnScale;
                break;
            case 23:
                setSqlType(Types.VARBINARY);
                this.sqlTypeName = "raw";
                this.precision = paramByteLength;
                // The display size is twice the byte length, so a raw(16) column shows 32
                // characters.
                this.displaySize = (this.precision << 1);
                this.columnScale = 0;
                this.signed = false;
                this.maxLength = paramByteLength;
                this.scale = this.columnScale;
                break;
            case 24:
                setSqlType(Types.LONGVARBINARY);
                this.sqlTypeName = "long raw";
                this.precision = (this.displaySize = Integer.MAX_VALUE);
                this.columnScale = 0;
                this.signed = false;
                this.streamType = 1;
                this.maxLength = Integer.MAX_VALUE;
                this.scale = this.columnScale;
                break;
            case 11:
            case 104:
                setSqlType(Types.VARCHAR);
                this.sqlTypeName = "rowid";
                // Only a column labelled exactly ROWID (compared with case) is forced non-null;
                // other rowid-typed columns keep the nullable flag set above.
                if (this.columnName.compareTo("ROWID") == 0)
                    this.nullable = 0;
                this.precision = (this.displaySize = 18);
                this.columnScale = 0;
                this.signed = false;
                this.writable = false;
                this.caseSensitive = true;
                this.maxLength = 18;
                this.scale = this.columnScale;
                break;
            case 208:
                setSqlType(Types.VARCHAR);
                this.sqlTypeName = "urowid";
                // Precision, display size and maxLength all take the byte length passed in.
                this.precision = (this.displaySize = (this.maxLength = paramByteLength));
                this.columnScale = 0;
                this.signed = false;
                this.writable = false;
                this.caseSensitive = true;
                this.scale = this.columnScale;
                break;
            // Both interval branches are described as CHAR and keep the precision and scale passed
            // in, with fixed buffer lengths of 5 and 11.
            case 182:
                setSqlType(Types.CHAR);
                this.sqlTypeName = "interval year to month";
                this.maxLength = 5;
                this.precision = paramPrecision;
                this.columnScale = paramScale;
                break;
            case 183:
                setSqlType(Types.CHAR);
                this.sqlTypeName = "interval day to second";
                this.maxLength = 11;
                this.precision = paramPrecision;
                this.columnScale = paramScale;
                break;
            case 180:
                setSqlType(Types.TIMESTAMP);
                this.sqlTypeName = "timestamp";
                // Precision counts 19 characters of date and time, plus a decimal point and
                // paramScale digits when the scale is positive: scale 6 gives 19 + 1 + 6 = 26, and
                // scale 0 gives 19.
                this.precision = (19 + (paramScale <= 0 ? 0 : 1) + paramScale);
                this.columnScale = paramScale;
                this.displaySize = this.precision;
                this.signed = false;
                this.maxLength = 11;
                this.scale = 0;
                break;
            case 231:
                setSqlType(Types.TIMESTAMP);
                this.sqlTypeName = "timestamp with local time zone";
                this.precision = (19 + (paramScale <= 0 ? 0 : 1) + paramScale);
                this.columnScale = paramScale;
                this.displaySize = this.precision;
                this.signed = false;
                this.maxLength = 11;
                this.scale = 0;
                break;
            // With fetchTswtzAsTimestamp the column is described as TIMESTAMP. Otherwise it is
            // VARCHAR text 7 characters longer with columnScale 0; for example, scale 6 gives 26 +
            // 7 = 33.
            case 181:
                if (paramConnection.fetchTswtzAsTimestamp)
                {
                    setSqlType(Types.TIMESTAMP);
                    this.precision = (19 + (paramScale <= 0 ? 0 : 1) + paramScale);
                    this.columnScale = paramScale;
                    this.displaySize = this.precision;
                    this.signed = false;
                }
                else
                {
                    setSqlType(Types.VARCHAR);
                    this.precision = (19 + (paramScale <= 0 ? 0 : 1) + paramScale + 7);
                    this.displaySize = this.precision;
                    this.columnScale = 0;
                    this.caseSensitive = true;
                    this.signed = false;
                }
                this.sqlTypeName = "timestamp with time zone";
                this.maxLength = 13;
                this.scale = 0;
                break;
            case 2:
                // Every number branch uses a 21-byte buffer. There are three cases: a float
                // (precision set, scale -127), a constrained number (precision set, or a scale
                // other than 0 or -127), and an unconstrained number (precision 0 with scale 0 or
                // -127).
                this.maxLength = 21;
                // allowsMaxFloat decides whether floats are reported as DECIMAL with converted
                // precision or as DOUBLE; the constrained-number branch forces this flag to true.
                boolean asNumeric = paramConnection.allowsMaxFloat();
                if ((paramPrecision != 0) && (paramScale == -127))
                {
                    this.sqlTypeName = "float";
                    // When floats may be reported as DECIMAL, the binary precision becomes decimal
                    // digits, e.g. 126 gives (int)(126 * 0.30103) = 37, and columnScale stays
                    // -127; otherwise 15 digits with scale 0 are reported as DOUBLE further down.
                    if (asNumeric)
                    {
                        // binary precision to decimal digits (log10 of 2)
                        this.precision = (int)(paramPrecision * 0.30103D);
                        this.columnScale = -127;
                    }
                    else
                    {
                        this.precision = 15;
                        this.columnScale = 0;
                    }
                }
                else if ((paramPrecision != 0) || ((paramScale != -127) && (paramScale != 0)))
                {
                    // The declared precision and scale pass through unchanged, and DECIMAL is
                    // forced by setting asNumeric.
                    this.sqlTypeName = "number";
                    this.precision = paramPrecision;
                    this.columnScale = paramScale;
                    asNumeric = true;
                }
                else
                {
                    // An unconstrained number is reported as DECIMAL with display size 40.
                    // Precision and scale are 38/127 only when getNumberPrecisionScale returns 1,
                    // and 0/0 otherwise. The early break skips the display-size arithmetic below.
                    this.sqlTypeName = "number";
                    setSqlType(Types.DECIMAL);
                    this.displaySize = 40;
                    if (paramConnection.getNumberPrecisionScale() == 1)
                    {
                        this.precision = 38;
                        this.columnScale = 127;
                    }
                    else
                    {
                        this.precision = 0;
                        this.columnScale = 0;
                    }
                    break;
                }
                // Display size starts at precision + 1 (22 when precision is 0). It grows by 1
                // when the scale is positive and by the absolute scale when the scale is negative:
                // number(10,2) gives 11 + 1 = 12, and number(5,-3) gives 6 + 3 = 9.
                if (asNumeric)
                {
                    setSqlType(Types.DECIMAL);
                    if (this.precision == 0)
                        this.displaySize = 22;
                    else
                        this.displaySize = (this.precision + 1);
                    if (this.columnScale > 0)
                        this.displaySize += 1;
                    if (this.columnScale < 0)
                        this.displaySize -= this.columnScale;
                }
                else
                {
                    // Floats without allowsMaxFloat are described as DOUBLE with a fixed display
                    // size of 25.
                    setSqlType(Types.DOUBLE);
                    this.displaySize = 25;
                }
                this.scale = 0;
                break;
            case 109:
                this.precision = (this.displaySize = Integer.MAX_VALUE);
                this.columnScale = 0;
                this.caseSensitive = true;
                this.signed = false;
                this.streamType = 1;
                this.maxLength = paramConnection.initialColumnBufferSize;
                this.scale = this.columnScale;
                // Type code 109 is either XMLTYPE, matched without regard to case and flagged with
                // xmlType, or a named type whose SQL name is the quoted owner and type name, e.g.
                // "HR"."ADDR_T"; paramTypeName must be non-null for this code.
                if (paramTypeName.equalsIgnoreCase("XMLTYPE"))
                {
                    this.sqlTypeName = "XMLTYPE";
                    this.xmlType = true;
                }
                else
                {
                    this.sqlTypeName = ("\"" + paramOwner + "\".\"" + paramTypeName + "\"");
                }
                break;
            default:
                // Unknown type codes get only a name; every other field keeps its default.
                this.sqlTypeName = "unknown";
        }
        // Guarantees a buffer length of at least 1 before the value object is sized from it.
        if (this.maxLength == 0)
            this.maxLength = 1;
        // Only columns that did not get an EmptyColumnValue above reach the connection's factory,
        // which sizes the value by maxLength.
        if (this.valueAccessor == null)
            this.valueAccessor = paramConnection.createValueWithLength(this.typeCode, this, this.maxLength);
        // The cast requires the value object to implement FetchTarget; otherwise construction
        // fails with ClassCastException.
        this.fetchTarget = ((FetchTarget)this.valueAccessor);
    }

    /**
     * Chooses the NetOperation the reader runs after each value. Closing gives flushAndClose.
     * Server version 902000000 or later gives flush, except for type codes 8 and 24. Anything else
     * gives none. Without a fetch target nothing happens.
     */
    public void setFetchMode(boolean closing, long serverVersion)
    {
        if (this.fetchTarget != null)
        {
            NetOperation operation;
            if (closing)
                operation = NetOperation.flushAndClose;
            else if ((serverVersion >= 902000000L) && (this.typeCode != 8) && (this.typeCode != 24))
                operation = NetOperation.flush;
            else
                operation = NetOperation.none;
            this.fetchTarget.setTarget(operation);
        }
    }

    @Override
    public String getCharsetName()
    {
        String str;
        switch (this.charsetId)
        {
            case 1:
                str = "us-ascii";
                break;
            case 2:
            case 31:
                str = "iso-8859-1";
                break;
            case 4:
                str = "IBM437";
                break;
            case 5:
            case 90:
                str = "IBM037";
                break;
            case 6:
            case 91:
                str = "IBM500";
                break;
            case 7:
            case 97:
                str = "IBM01140";
                break;
            case 8:
                str = "IBM285";
                break;
            case 9:
                str = "IBM01146";
                break;
            case 10:
                str = "IBM850";
                break;
            case 27:
            case 99:
                str = "IBM01148";
                break;
            case 32:
                str = "iso-8859-2";
                break;
            case 33:
                str = "iso-8859-3";
                break;
            case 34:
                str = "iso-8859-4";
                break;
            case 35:
                str = "iso-8859-5";
                break;
            case 37:
                str = "iso-8859-7";
                break;
            case 38:
                str = "iso-8859-8";
                break;
            case 39:
                str = "iso-8859-9";
                break;
            case 45:
                str = "windows-1258";
                break;
            case 46:
                str = "iso-8859-15";
                break;
            case 47:
                str = "iso-8859-13";
                break;
            case 70:
            case 320:
                str = "IBM420";
                break;
            case 92:
            case 315:
                str = "IBM424";
                break;
            case 93:
            case 312:
                str = "IBM1026";
                break;
            case 94:
                str = "IBM871";
                break;
            case 95:
                str = "IBM284";
                break;
            case 98:
                str = "IBM01145";
                break;
            case 150:
                str = "IBM852";
                break;
            case 152:
                str = "IBM866";
                break;
            case 154:
                str = "IBM862";
                break;
            case 155:
                str = "IBM855";
                break;
            case 156:
                str = "IBM857";
                break;
            case 160:
                str = "IBM860";
                break;
            case 161:
                str = "IBM861";
                break;
            case 170:
                str = "windows-1250";
                break;
            case 171:
                str = "windows-1251";
                break;
            case 174:
                str = "windows-1253";
                break;
            case 175:
                str = "windows-1255";
                break;
            case 177:
                str = "windows-1254";
                break;
            case 178:
                str = "windows-1252";
                break;
            case 179:
                str = "windows-1257";
                break;
            case 180:
                str = "IBM273";
                break;
            case 181:
                str = "IBM280";
                break;
            case 182:
                str = "IBM277";
                break;
            case 183:
                str = "IBM278";
                break;
            case 184:
            case 301:
            case 316:
                str = "IBM870";
                break;
            case 186:
                str = "IBM297";
                break;
            case 189:
                str = "IBM01141";
                break;
            case 190:
                str = "IBM865";
                break;
            case 197:
                str = "IBM775";
                break;
            case 198:
                str = "IBM01142";
                break;
            case 199:
                str = "IBM01143";
                break;
            case 200:
                str = "IBM01144";
                break;
            case 208:
                str = "IBM01147";
                break;
            case 385:
                str = "IBM869";
                break;
            case 390:
                str = "IBM863";
                break;
            case 560:
                str = "windows-1256";
                break;
            case 829:
            case 830:
            case 831:
            case 837:
                str = "euc-jp";
                break;
            case 834:
            case 838:
            case 832:
                str = "ibm-943_P14A-2000";
                break;
            case 840:
                str = "euc-kr";
                break;
            case 850:
            case 852:
                str = "GBK";
                break;
            case 865:
                str = "Big5";
                break;
            case 351:
            case 352:
                str = "MACINTOSH";
                break;
            case 9996:
                str = "hz-gb-2312";
                break;
            case 9997:
                str = "iso-2022-kr";
                break;
            case 9999:
                str = "iso-2022-jp";
                break;
            default:
                str = "UTF-8";
        }
        return str;
    }

    // Resolves the base column name when the select item's alias matches the column label.
    final void parseSqlName(SqlNameList tokens) throws SQLException
    {
        int tokenCount = tokens.size();
        // States: 0 is the start, 1 follows a name part, 2 follows a dot, 4 is whitespace after a
        // name, 3 follows AS, 6 is whitespace after AS, and 5 means an alias was read. A token not
        // allowed in the current state returns with columnName unchanged. For example, EMP_NAME,
        // space, AS, space, NAME passes through states 1, 4, 3, 6 and 5.
        int state = 0;
        String alias = null;
        String baseName = null;
        String token;
        for (int index = 0; index < tokenCount; index++)
        {
            token = tokens.get(index);
            // Each token is classified by its first character, so every token must be non-empty.
            char ch = token.charAt(0);
            switch (state)
            {
                case 0:
                case 2:
                    if (SqlCharUtil.isWhitespace(ch))
                        break;
                    if (!SqlCharUtil.isIdentifierStart(ch) && (ch != '"'))
                        return;
                    // After a dot, the next part overwrites baseName, so for T.COL the base name
                    // becomes COL.
                    baseName = token;
                    state = 1;
                    break;
                case 1:
                    if (SqlCharUtil.isWhitespace(ch))
                    {
                        state = 4;
                        break;
                    }
                    if (ch == '.')
                    {
                        state = 2;
                        break;
                    }
                    return;
                case 3:
                    if (SqlCharUtil.isWhitespace(ch))
                    {
                        state = 6;
                        break;
                    }
                    return;
                case 4:
                    if (ch == '.')
                    {
                        state = 2;
                        break;
                    }
                    if (SqlCharUtil.isIdentifierStart(ch))
                    {
                        // Unquoted aliases are upper-cased before the label comparison; AS is
                        // taken as a keyword, and it must be followed by whitespace and then a
                        // name.
                        alias = token.toUpperCase();
                        if (alias.equals("AS"))
                        {
                            alias = null;
                            state = 3;
                        }
                        else
                        {
                            state = 5;
                        }
                        break;
                    }
                    if (ch == '"')
                    {
                        // A quoted alias loses its quotes and keeps its case.
                        alias = token.substring(1, token.length() - 1);
                        state = 5;
                        break;
                    }
                    return;
                case 5:
                    // After the alias only whitespace may follow; any other token abandons the
                    // lookup.
                    if (SqlCharUtil.isWhitespace(ch))
                        break;
                    return;
                case 6:
                    if (SqlCharUtil.isIdentifierStart(ch))
                    {
                        alias = token.toUpperCase();
                        state = 5;
                    }
                    else
                    {
                        if (ch != '"')
                            return;
                        alias = token.substring(1, token.length() - 1);
                        state = 5;
                    }
            }
        }
        // Only state 5 means an alias was read. A quoted base name keeps its case and an unquoted
        // one is upper-cased, so "Emp" gives Emp and emp gives EMP.
        if ((state == 5) && (alias.equals(this.columnLabel)))
        {
            token = baseName.charAt(0) == '"' ? baseName.substring(1, baseName.length() - 1) : baseName.toUpperCase();
            this.columnName = token;
        }
    }

    @Override
    public int getMaxLength()
    {
        // The constructor always leaves this value at 1 or more.
        return this.maxLength;
    }
}
