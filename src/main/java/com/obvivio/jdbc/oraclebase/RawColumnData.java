package com.obvivio.jdbc.oraclebase;

import com.obvivio.oracleutil.CharacterConverter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * A value held as raw bytes in a buffer (data, the first length bytes; negative length = null).
 * Its own getters read the bytes as binary (RAW): getBytes copies them, getString gives hex.
 */
public class RawColumnData extends DataValue
{
	private static String footprint = "$Revision: #1 $";

	/** The value's bytes; may be replaced by a larger array on reads. */
	public byte[] data;
	/** Number of bytes of data in use; negative for null. */
	public int length;

	public RawColumnData(BaseConnection connection, int typeCode, int size)
	{
		super(connection, typeCode);
		data = new byte[size < 0 ? 0 : size];
		length = -1;
	}

	/** Makes data hold at least size bytes, keeping none of the old content. */
	protected final void ensureCapacity(int size)
	{
		if (data == null || data.length < size)
			data = new byte[size];
	}

	@Override
	public DataValue duplicate() throws SQLException
	{
		RawColumnData copy = (RawColumnData) super.duplicate();
		copy.data = data == null ? null : data.clone();
		copy.cached = null;
		copy.cacheType = -1;
		return copy;
	}

	@Override
	public void copyFrom(DataValue source) throws SQLException
	{
		super.copyFrom(source);
		RawColumnData src = (RawColumnData) source;
		length = src.length;
		if (length > 0)
		{
			ensureCapacity(length);
			System.arraycopy(src.data, 0, data, 0, length);
		}
	}

	@Override
	public void writeTo(PacketWriter writer) throws SQLException
	{
		super.writeTo(writer);
		if (!isNull)
		{
			writer.writeInt(length);
			writer.writeBytes(data, 0, length);
		}
	}

	@Override
	public void readFrom(ColumnMeta reader) throws SQLException
	{
		super.readFrom(reader);
		if (isNull)
		{
			length = -1;
			return;
		}
		length = reader.readInt();
		ensureCapacity(length);
		reader.readBytes(data, 0, length);
	}

	/** The first maxLength bytes (-1 = all) as a new array. */
	@Override
	public byte[] getBytes(int maxLength, CharacterConverter conv, ConversionContext ctx)
		throws SQLException
	{
		if (isNull)
			return null;
		int n = (maxLength < 0 || length <= maxLength) ? length : maxLength;
		byte[] b = new byte[n];
		System.arraycopy(data, 0, b, 0, n);
		return b;
	}

	/** The bytes as upper-case hex digits, cut to maxLength characters (negative = no limit). */
	@Override
	public String getString(int maxLength, ConversionContext ctx) throws SQLException
	{
		if (isNull)
			return null;
		maxLength &= 0x7FFFFFFF;
		String s;
		if (cacheType == TYPE_STRING)
			s = (String) cached;
		else
		{
			s = CharacterConverter.bytesToString(data, 0, length);
			cached = s;
			cacheType = TYPE_STRING;
		}
		return maxLength < s.length() ? s.substring(0, maxLength) : s;
	}

	@Override
	public InputStream getBinaryStream(int maxLength, BaseConnection conn, ConversionContext ctx,
		boolean flag) throws SQLException
	{
		if (isNull)
			return null;
		int n = (maxLength < 0 || length <= maxLength) ? length : maxLength;
		return new ByteArrayInputStream(data.clone(), 0, n);
	}
}
