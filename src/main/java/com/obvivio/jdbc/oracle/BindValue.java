/*
 * Holds one bind parameter, with its type settings, flags and payload, and writes that payload to
 * a NetDataWriter in a layout chosen by typeCode. The payload may sit in buffer (read through
 * offset and length), in stringValue, in locator or in stream, and writeTo picks among them in a
 * fixed order for each type. Through ColumnDescriptor it also describes itself to the connection
 * when allocateElements builds one accessor per returned element, which getFirstElement then
 * reads. Instances are meant for reuse, so configure and copyFrom reset only some fields.
 */
package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oracle.net8.NetDataWriter;
import com.obvivio.jdbc.oracle.net8.PacketReader;
import com.obvivio.jdbc.oraclebase.DataValue;
import com.obvivio.jdbc.oraclebase.BaseConnection;
import com.obvivio.jdbc.oraclebase.ColumnDescriptor;
import com.obvivio.jdbc.oraclebase.LobSource;
import com.obvivio.oracleutil.CharacterConverter;
import com.obvivio.oracleutil.DiagnosticLog;
import com.obvivio.oracleutil.LobStream;
import com.obvivio.oracleutil.NetException;
import com.obvivio.oracleutil.StringAccess;

import java.sql.SQLException;
import java.util.Properties;

public class BindValue implements ColumnDescriptor {
    private static String footprint = "$Revision: #3 $";
    /**
     * Selects the wire layout in writeTo and the kind of accessor created in allocateElements.
     */
    public int typeCode;
    public int precision;
    public int maxLength;
    public long longValue;
    public int flags;
    /**
     * A value of -1 means no override; any other value replaces flags in isOutputBind.
     */
    private int overrideFlags;
    public int charsetId;
    public int formOfUse;
    public CharacterConverter converter;
    public byte[] buffer;
    public int length;
    public int offset;
    public LobStream stream;
    public String stringValue;
    public LobSource locator;
    public byte[] bindDescriptors;
    public TypeDescriptor typeDescriptor;
    public int sqlType;
    /**
     * Filled by allocateElements and null until then, which getElementCount reports as 0.
     */
    DataValue[] elements;

    public BindValue() {
        // The default flags of 32 lack bit 0x10, so a new value is not an output bind until flags
        // or the override change.
        this.flags = 32;
        this.overrideFlags = -1;
    }

    public int getScale() {
        return this.maxLength;
    }

    public int getSqlType() {
        return this.sqlType;
    }

    public int getPrecision() {
        return this.precision;
    }

    public CharacterConverter getConverter(final Properties properties) {
        return this.converter;
    }

    /**
     * Clears the locator and string holders and any override, but leaves buffer, offset, length,
     * stream, flags, sqlType and elements as they were.
     */
    public void configure(final int type, final int precision, final int maxLength, final int longValue, final int charsetId, final int formOfUse, final TypeDescriptor typeDescriptor, final CharacterConverter converter) {
        this.typeCode = type;
        this.precision = precision;
        this.maxLength = maxLength;
        this.longValue = longValue;
        this.charsetId = charsetId;
        this.formOfUse = formOfUse;
        this.typeDescriptor = typeDescriptor;
        this.converter = converter;
        this.locator = null;
        this.stringValue = null;
        this.overrideFlags = -1;
    }

    public boolean isOutputBind() {
        // an explicit override takes precedence over the default flags
        if (this.overrideFlags == -1) {
            // With no override, flags 32 gives false and flags 48 (0x30) gives true.
            return (this.flags & 0x10) != 0x0;
        }
        // An override of 0 gives false even when flags has bit 0x10 set.
        return (this.overrideFlags & 0x10) != 0x0;
    }

    public void setOverrideFlags(final int overrideFlags) {
        this.overrideFlags = overrideFlags;
    }

    /**
     * Copies the type settings, flags and the string and locator holders. Buffer, offset, length,
     * stream, sqlType and elements are not copied.
     */
    public void copyFrom(final BindValue bindValue) {
        this.typeCode = bindValue.typeCode;
        this.precision = bindValue.precision;
        this.maxLength = bindValue.maxLength;
        this.longValue = bindValue.longValue;
        this.charsetId = bindValue.charsetId;
        this.formOfUse = bindValue.formOfUse;
        this.converter = bindValue.converter;
        this.flags = bindValue.flags;
        this.overrideFlags = bindValue.overrideFlags;
        this.locator = bindValue.locator;
        this.stringValue = bindValue.stringValue;
        this.typeDescriptor = bindValue.typeDescriptor;
    }

    public int getElementCount() {
        if (this.elements == null) {
            return 0;
        }
        return this.elements.length;
    }

    /**
     * Assumes allocateElements has run; while elements is null this throws a NullPointerException
     * instead of returning null.
     */
    public DataValue getFirstElement() {
        return this.elements[0];
    }

    /**
     * The buffer only grows. A smaller request keeps the current array, and a larger one replaces
     * it with a fresh zeroed array and drops the old contents. For example, with a 64-byte buffer,
     * ensureBuffer(32) keeps it and ensureBuffer(100) allocates 100 bytes.
     */
    public void ensureBuffer(final int size) {
        if (this.buffer == null || size > this.buffer.length) {
            this.buffer = new byte[size];
        }
    }

    /**
     * Builds accessors of typeCode, each sized 1 and described by this bind value.
     */
    public void allocateElements(final int count, final PacketReader packetReader, final OracleImplConnection oracleImplConnection) throws NetException, SQLException {
        // With no elements, a single reset accessor is still stored, so getFirstElement has
        // something to return and getElementCount reports 1.
        if (count == 0) {
            this.elements = new DataValue[1];
            final DataValue accessor = oracleImplConnection.createValueWithLength(this.typeCode, this, 1);
            ((FetchTarget)accessor).reset();
            this.elements[0] = accessor;
            return;
        }
        this.elements = new DataValue[count];
        for (int i = 0; i < count; ++i) {
            final DataValue accessor = oracleImplConnection.createValueWithLength(this.typeCode, this, 1);
            // Accessors of type 172 need this bind's typeDescriptor before they read.
            if (accessor.getType() == 172) {
                ((XmlClobAccessor)accessor).setTypeDescriptor(this.typeDescriptor);
            }
            final FetchTarget fetchTarget = (FetchTarget)accessor;
            // Each accessor reads its value straight from packetReader, so the elements are filled
            // in the order the packet carries them.
            fetchTarget.setTarget(NetOperation.flushAndClose);
            fetchTarget.readNext(packetReader);
            this.elements[i] = accessor;
        }
    }

    /**
     * Every failure inside, whatever its kind, surfaces as a NetException with code 1030, and the
     * original exception is not passed on.
     */
    public void writeTo(final NetDataWriter netDataWriter) throws NetException {
        try {
            switch (this.typeCode) {
                case 6:
                case 12:
                case 96:
                case 100:
                case 101:
                case 102:
                case 180:
                case 181:
                case 231: {
                    // A null buffer is sent as a single zero byte, and the same rule holds in the
                    // other buffer-based branches.
                    if (this.buffer == null) {
                        netDataWriter.writeByte((byte)0);
                        break;
                    }
                    netDataWriter.writeBytes(this.buffer, this.offset, this.length);
                    break;
                }
                case 8:
                case 1: {
                    // The order of preference is stringValue, then locator, then buffer;
                    // characters pass through converter.
                    if (this.stringValue != null) {
                        final String stringValue = this.stringValue;
                        netDataWriter.writeChars(StringAccess.getChars(stringValue), StringAccess.getOffset(stringValue), stringValue.length(), this.converter);
                        break;
                    }
                    if (this.locator != null) {
                        // A string-valued locator is read whole (length -1) into a String, and any
                        // other locator is streamed through its reader.
                        if (this.locator.getType() == DataValue.TYPE_STRING) {
                            final String text = this.locator.getString(-1, this.locator.getConnection().getConversionContext());
                            netDataWriter.writeChars(StringAccess.getChars(text), StringAccess.getOffset(text), text.length(), this.converter);
                            break;
                        }
                        final BaseConnection connection = this.locator.getConnection();
                        netDataWriter.writeReader(this.locator.getReader(-1, connection, connection.getConversionContext()), this.converter);
                        break;
                    }
                    else {
                        if (this.buffer == null) {
                            netDataWriter.writeByte((byte)0);
                            break;
                        }
                        netDataWriter.writeBytes(this.buffer, this.offset, this.length);
                        break;
                    }
                }
                case 112:
                case 113: {
                    // For these two types the long value always precedes the bytes.
                    netDataWriter.writeLong(this.longValue);
                    if (this.buffer == null) {
                        netDataWriter.writeByte((byte)0);
                        break;
                    }
                    netDataWriter.writeBytes(this.buffer, this.offset, this.length);
                    break;
                }
                case 23:
                case 24: {
                    // Here a locator takes precedence over buffer, and its stream is copied to the
                    // writer.
                    if (this.locator != null) {
                        final BaseConnection connection = this.locator.getConnection();
                        netDataWriter.writeStream(this.locator.openStream(-1, connection, connection.getConversionContext()));
                        break;
                    }
                    if (this.buffer == null) {
                        netDataWriter.writeByte((byte)0);
                        break;
                    }
                    netDataWriter.writeBytes(this.buffer, this.offset, this.length);
                    break;
                }
                case 109: {
                    // The layout is four zero bytes, then length as an int when a stream is
                    // present or a single zero byte when not, then two bytes of 1, then the stream
                    // data if any. With no stream this writes 7 bytes in all.
                    netDataWriter.writeZeros(4);
                    if (this.stream != null) {
                        netDataWriter.writeInt(this.length);
                    }
                    else {
                        netDataWriter.writeByte((byte)0);
                    }
                    netDataWriter.writeByte((byte)1);
                    netDataWriter.writeByte((byte)1);
                    if (this.stream != null) {
                        netDataWriter.writeStream(this.stream.getData());
                        break;
                    }
                    break;
                }
                default: {
                    // Unknown type codes write nothing here and are reported through
                    // DiagnosticLog.check.
                    DiagnosticLog.check("Unexpected data type", false);
                    break;
                }
            }
        }
        catch (Exception ex) {
            throw new NetException(1030);
        }
    }
}
