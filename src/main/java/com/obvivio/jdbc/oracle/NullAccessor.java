package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oracle.net8.BufferedPacketReader;
import com.obvivio.jdbc.oracle.net8.NetStream;
import com.obvivio.jdbc.oracle.net8.PacketReader;
import com.obvivio.jdbc.oraclebase.DataValue;
import com.obvivio.jdbc.oraclebase.ConversionContext;
import com.obvivio.jdbc.oraclebase.DateTimeValue;
import com.obvivio.oracleutil.CharacterConverter;
import com.obvivio.oracleutil.NetException;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;

/**
 * The <code>NullAccessor</code> class represents null values.
 *
 */

public class NullAccessor 
extends DataValue 
implements FetchTarget
{
	/**
	 * The revision string.
	 */
	private static String footprint = "$Revision: #1 $";
	
	NetOperation handler;
	boolean writeFlag;
	
	/**
	 * Initializes a new instance of the NullAccessor class.
	 *
	 * @param	session the session the accessor is tied to.
	 */
	
	public NullAccessor(OracleImplConnection session) {
		
		super.typeCode = 151;
		super.connection = session.connection;
		isNull = true;
		
	}

	/**
	 * Sets the target of a reader.
	 *
	 * @param	handler the next reader on the stack.
	 */
	
	public void setTarget(NetOperation handler) {
		
		this.handler = handler;
		this.writeFlag = (handler == NetOperation.flushAndClose);
		
	}
	
	/**
	 * Reads a value from a packet reader.
	 *
	 * @param	reader the packet reader from which to read.
	 */
	
	public void readValue(PacketReader reader)
	throws NetException, SQLException {
		
		if (writeFlag) {
			reader.skipLengthBytes();
		}
		
		handler.execute(reader);
		
	}

	/**
	 * Reads next row from a packet reader.
	 *
	 * @param	reader the packet reader from which to read.
	 */
	
	public void readNext(PacketReader reader)
	throws NetException, SQLException {
	}
	
	public void readFrom(NetStream data, int length)
	throws NetException, SQLException {
	}

	/**
	 * Writes the value.
	 *
	 * @param	reader the packet reader.
	 */
	
	public void skipValue(BufferedPacketReader reader)
	throws NetException, SQLException {
		
		if (writeFlag) {
			reader.skipLengthBytes();
		}
		
		handler.execute(reader);
		
	}

	/**
	 * Resets the column accessor.
	 */
	
	public void reset()
	{
	}
	
	/**
	 * Copies the value of this column accessor.
	 *
	 * @return	a column accessor that contains this value.
	 * @throws	SQLException if the value cannot be copied.
	 */

	@Override
	public DataValue duplicate() throws SQLException {
		return this;
	}
	
	
	@Override
	public String getString(int maxLength, ConversionContext context)
			throws SQLException {
		return null;
	}

	
	@Override
	public BigDecimal getBigDecimal(ConversionContext context)
			throws SQLException {
		return null;
	}

	
	@Override
	public boolean getBoolean(ConversionContext context) throws SQLException {
		return false;
	}

	
	@Override
	public byte getByte(ConversionContext context) throws SQLException {
		return 0;
	}

	
	@Override
	public byte[] getBytes(int maxLength, CharacterConverter conv,
			ConversionContext context) throws SQLException {
		return null;
	}

	
	@Override
	public short getShort(ConversionContext context) throws SQLException {
		return 0;
	}

	
	@Override
	public int getInt(ConversionContext context) throws SQLException {
		return 0;
	}

	
	@Override
	public long getLong(ConversionContext context) throws SQLException {
		return 0;
	}

	
	@Override
	public float getFloat(ConversionContext context) throws SQLException {
		return 0;
	}

	
	@Override
	public double getDouble(ConversionContext context) throws SQLException {
		return 0;
	}

	
	@Override
	public Date getDate(int maxLength, ConversionContext context)
			throws SQLException {
		return null;
	}

	
	@Override
	public Time getTime(int maxLength, ConversionContext context)
			throws SQLException {
		return null;
	}

	@Override
	public DateTimeValue getDateTime(int sqlType, ConversionContext context)
			throws SQLException {
				return null;
	}

}
