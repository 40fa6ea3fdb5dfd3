package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oracle.net8.BufferedPacketReader;
import com.obvivio.jdbc.oracle.net8.NetStream;
import com.obvivio.jdbc.oracle.net8.PacketReader;
import com.obvivio.jdbc.oracle.net8.StreamDataReader;
import com.obvivio.jdbc.oraclebase.BaseConnection;
import com.obvivio.jdbc.oraclebase.BindValue;
import com.obvivio.jdbc.oraclebase.ClobAccessor;
import com.obvivio.jdbc.oraclebase.ColumnAccessor;
import com.obvivio.jdbc.oraclebase.ColumnDescriptor;
import com.obvivio.jdbc.oraclebase.ColumnMeta;
import com.obvivio.jdbc.oraclebase.ColumnValue;
import com.obvivio.jdbc.oraclebase.ConversionContext;
import com.obvivio.jdbc.oraclebase.ContextSource;
import com.obvivio.jdbc.oraclebase.PacketWriter;
import com.obvivio.jdbc.oraclebase.XmlAccessor;
import com.obvivio.jdbc.oraclebase.XmlValue;
import com.obvivio.oracleutil.ByteSource;
import com.obvivio.oracleutil.LobBuffer;
import com.obvivio.oracleutil.NetException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * The <code>XmlClobAccessor</code> class reads object values,
 * such as XMLTYPE, that are held in a LOB buffer.
 *
 */

public class XmlClobAccessor 
extends ClobAccessor 
implements FetchTarget
{
	/**
	 * The revision string.
	 */
	private static String footprint = "$Revision: #8 $";
	private TypeDescriptor typeDescriptor;
	boolean flagged;
    boolean xmlType;
	
	NetOperation handler;
	
	/**
	 * Initializes a new instance as a copy of another accessor.
	 */
	
	public XmlClobAccessor(XmlClobAccessor accessor){
		super(accessor.session, accessor.typeCode);
		this.isNull = accessor.isNull;
		this.typeDescriptor = accessor.typeDescriptor;
		this.flagged = accessor.flagged;
	}
	
	public XmlClobAccessor(OracleImplConnection oc, ColumnDescriptor clob){		
		super(oc.session, 172);	
		buffer = new LobBuffer(Integer.MAX_VALUE);
	}

	@Override
	public boolean isXml(){
	    return xmlType;
	}
	
	public TypeDescriptor getTypeDescriptor(){
		return typeDescriptor;
	}

	public void setTypeDescriptor(TypeDescriptor typeDescriptor) {
        this.typeDescriptor = typeDescriptor;
        xmlType = false;
    if(typeDescriptor != null &&
       typeDescriptor.typeName.compareTo("XMLTYPE")==0)
        xmlType = true;
	      
    }
	
	/**
	 * Sets the target of a reader.
	 *
	 * @param	handler the next reader on the stack.
	 */
	
	public void setTarget(NetOperation handler) {
		
		this.handler = handler;
		
	}


	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	/**
	 * Reads a value from a packet reader.
	 *
	 * @param	reader the packet reader from which to read.
	 */
	
	public void readValue(PacketReader reader)
	throws NetException, SQLException {
		
		buffer.clear();
		
		reader.skipBytes(4 + reader.readB4());
		
		int length = (int) reader.readB4Long();
		
		reader.skipLenShort();

		if(length == 0){
			isNull = true;
		}
		else{
			
			isNull = false;
			buffer.writeByte(0, (byte)0);
			
			try{
				reader.readIntoStream(1, buffer);
			}catch(Exception e){
				// errors while filling the buffer are ignored
			}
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
		
		readValue(reader);
		
	}
	
	public void readFrom(NetStream data, int length)
	throws NetException, SQLException {
		
		buffer.clear();

		byte[] temp = new byte[length];
		
		data.readBytes(temp, 0, length);
		buffer.writeBytes(buffer.length(), temp);
		
		isNull = (buffer.length() == 0);
		
	}

	/**
	 * Skips the value in a packet reader.
	 *
	 * @param	reader the packet reader.
	 */
	
	public void writeValue(BufferedPacketReader reader)
	throws NetException, SQLException {
		
		reader.skipBytes(4 + reader.readB4());
		
		int length = (int) reader.readB4Long();
		
		reader.skipBytes(2);
		
		if (length != 0) {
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
	public ColumnAccessor copy()
	throws SQLException {
		
		return new XmlClobAccessor(this);

	}

	@Override
	public void copyFrom(ColumnAccessor changed) throws SQLException {
		super.copyFrom(changed);
		
		if(!isNull && changed.typeCode() == 172) {
			XmlClobAccessor accessor = (XmlClobAccessor)changed;
			typeDescriptor = accessor.typeDescriptor;
			flagged = accessor.flagged;
			
			if(buffer == null) {
				buffer = new LobBuffer(Integer.MAX_VALUE);
			} else {
				try {
					buffer.truncate(0);
				} catch(NetException ex) {
					throw session.errors().toSqlException(ex);
				}
			}
		
			try {
				buffer.writeStream(0, accessor.buffer.toStream());
			} catch(Exception exception) {
				throw session.errors().toSqlException(exception);
			}
		}
	}

	/**
	 * Writes the value.
	 *
	 * @param	writer the packet writer.
	 */
	
	@Override
	public void writeTo(PacketWriter writer)
	throws SQLException {
		
		writer.writeBoolean(isNull);
		
		if (!isNull){	
			writer.writeString(typeDescriptor.schemaName);
			writer.writeString(typeDescriptor.typeName);
			writer.writeBoolean(flagged);
			writer.writeStream(buffer.toStream(), false);
		}
		
	}

	/**
	 * Reads a value from a column meta object.
	 *
	 * @param	meta the column meta object.
	 */
	
	@Override
	public void readFrom(ColumnMeta meta)
	throws SQLException 
	{
		
		isNull = meta.readFlag();
		
		if (!isNull){
			
			String schemaName = meta.readString();
			
			String typeName = meta.readString();
			
			setTypeDescriptor(((OracleImplConnection)session.connection).lookupType(schemaName,typeName));
						
			flagged = meta.readFlag();
			
			InputStream data = meta.readStream();
			
			if(buffer == null) {
				buffer = new LobBuffer(Integer.MAX_VALUE);
			} else {
				try {
					buffer.truncate(0);
				} catch(NetException ex) {
					throw session.errors().toSqlException(ex);
				}
			}
		
			try {
				buffer.writeStream(0, data);
			} catch(Exception exception) {
				throw session.errors().toSqlException(exception);
			}
			
		}

		dirty = false;
        locator = null;
	}
    /**
     * Reads a scalar value from a buffer.
     *
     * @param	length length of the value.
     * @param	reader packet data reader.
     * @param	typeDescriptor descriptor of the value type.
     * @param	context conversion context.
     * @param	connection the connection the accessor is tied to.
     * @param	flagged the flag passed on to nested reads.
     * @return	column accessor that contains the value.
     * @throws	SQLException if the value cannot be read.
     */

    public static ColumnAccessor readRow(
        int length,
        NetStream reader,
        TypeDescriptor typeDescriptor,
        ConversionContext context,
        OracleImplConnection connection,
        boolean flagged)
        throws SQLException {

        try {
        	
            ColumnAccessor accessor = connection.createAccessor(
            	((ScalarType)typeDescriptor).flags, 
            	(ScalarType)typeDescriptor, 
            	((ScalarType)typeDescriptor).charLength);
                
            if (length <= 0) {
            	accessor.setNull();
            } else {
            	((FetchTarget)accessor).readFrom(reader, length);
            }
        			
            return accessor;
            
        } catch(NetException ex) {
            throw context.createError(ex);
        }

    }	
    /**
     * Reads an object value from a buffer.
     *
     * @param	typeDescriptor descriptor of the object type.
     * @param	data packet data reader.
     * @param	headerless a flag indicating if the value starts with a
     * length instead of a null flag.
     * @param	context conversion context.
     * @param	session the connection the accessor is tied to.
     * @param	flagged the flag passed on to nested reads.
     * @return	column accessor that contains the value or null.
     * @throws	SQLException if the value cannot be read.
     */

    public static ColumnAccessor readArray(
        StructType typeDescriptor,
        NetStream data,
        boolean headerless,
        ConversionContext context,
        OracleImplConnection session,
        boolean flagged)
        throws SQLException {

        try {

            // Get the number of object attributes and check whether the
            // value is null.

            int fieldCount = typeDescriptor.attributes.size();
            ColumnAccessor accessor;

            if (headerless || fieldCount == 0) {
                int typeLength = data.readLength();
                if (typeLength == -1) {
                	accessor = session.createAccessor(20, BindValue.EMPTY_BIND);
                	accessor.setNull();
                	return accessor;
                }

                data.readByte();
                data.skip(1);

				if(fieldCount == 0){
					int lobLen;
					int fettch = 1;
					byte primarySize = data.readByte();
					typeLength = (primarySize == -2)?(data.readInt() - 7):(primarySize&0xFF)-3;
					ScalarType lobInfo = session.defaultInfo;

					data.skip(1);
					if(data.readByte()==1){
						lobLen = typeLength - 2;
						typeLength = 0;
						fettch = 0;
					}else if(data.readByte()==2){
						if(data.readByte()==2){
							lobLen = typeLength - 4;
							typeLength = 0;
							fettch = 0;
						}else{
							byte temCode = data.readByte();
							if(temCode==25){
								lobLen = 20;
								typeLength = typeLength - 25; 
							}else{							
								lobLen = 0;
								typeLength = typeLength - 5;
								if(temCode == 4 || temCode == 20)
									lobInfo = session.rawInfo;
								else
									lobInfo = session.defaultInfo;
							}
						}
					}else{
						data.skip(1);
						byte temCode = data.readByte();
						if(temCode==25){
							lobLen= 20;
						}else{
							lobLen = 0;
							typeLength = typeLength - 5;
							if(temCode == 4 || temCode == 20)
								lobInfo = session.lobInfo;
							else
								lobInfo = session.defaultInfo;
						}
					}
					
					if(lobLen > 0)
					   data.skip(lobLen);

					if(fettch > 0){
						accessor = readRow(typeLength, data, lobInfo, context, session, flagged);
						
						return accessor;
					}else 
						return null;
				}

				data.readLength();

            } else {

                if (data.readBoolean()) {
                	data.skip(1);
                	return null;
                }
            }
			
            ResultSetColumns columns = new ResultSetColumns(typeDescriptor, false, session.session);

            for (int i = 0; i < fieldCount; i++) {

                TypeDescriptor fieldInfo = (TypeDescriptor)typeDescriptor.attributes.get(i);
                if (fieldInfo.isStruct) {
                    accessor = readArray((StructType)fieldInfo, data, false, context, session, flagged);
                    if (accessor == null) {
                    	accessor = session.createAccessor(10, BindValue.EMPTY_BIND);
                    	accessor.setNull();
                        columns.columns[i] = accessor;
                    } else
                        columns.columns[i] = accessor;
                    continue;
                } else if (fieldInfo.isArray) {
                    columns.columns[i] = readRef((ArrayType)fieldInfo, data, context, session, flagged);
                    continue;
                } else {

                    int length = data.readLength();
                    columns.columns[i] = readRow(length, data, fieldInfo, context, session, flagged);
                }

            }

            return columns;

        } catch(NetException ex) {
            throw context.createError(ex);
        }

    }
    /**
     * Reads a collection from a buffer.
     *
     * @param	elementType descriptor of the collection type.
     * @param	data packet data reader.
     * @param	context conversion context.
     * @param	session the connection the accessor is tied to.
     * @param	flagged the flag passed on to nested reads.
     * @return	record value that contains the elements or null.
     * @throws	SQLException if the value cannot be read.
     */

    public static RecordValue readRef(
        ArrayType elementType,
        NetStream data,
        ConversionContext context,
        OracleImplConnection session,
        boolean flagged
        )
        throws SQLException {

        try {

            int length = data.readLength();
            if (length == -1)
                return null;

            data.skip(1);
            data.skip(1);
            data.readLength();
            data.flush();
            data.skip(1);
            length = data.readLength();

            RecordValue records = new RecordValue(elementType, length, session.session);
            if (elementType.elementType.isStruct) {

                StructType cd = (StructType)elementType.elementType;

                for (int i = 0; i < length; i++) {

                    ColumnAccessor accessor = readArray(cd, data, true, context, session, flagged);
                    if (accessor == null) {
                    	accessor = session.createAccessor(10, BindValue.EMPTY_BIND);
                    	accessor.setNull();
                        records.values[i] = accessor;
                    } else
                        records.values[i] = accessor;

                }

            } else if (elementType.elementType.isArray) {

                ArrayType ad = (ArrayType)elementType.elementType;

                for (int i = 0; i < length; i++)
                    records.values[i] = readRef(ad, data, context, session, flagged);

            } else {

                for (int i = 0; i < length; i++) {

                	int itemLength = data.readLength();
                    records.values[i] = readRow(itemLength, data, elementType.elementType, context, session, flagged);

                }

            }

            return records;

        } catch(NetException ex) {
            throw context.createError(ex);
        }

    }	

	/**
	 * Retrieves the value as a Clob.
	 *
	 * @param	connection the connection.
	 * @param	context the conversion context.
	 * @return	the value as a Clob.
	 * @throws	SQLException if the value cannot be converted.
	 */
	
	@Override
	public Clob getClob(BaseConnection connection, ConversionContext context)
	throws SQLException {

		StreamDataReader reader = new StreamDataReader(buffer.toStream());
		
		ColumnAccessor accessor = readArray((StructType)typeDescriptor, reader, true, 
			context, (OracleImplConnection)session.connection, flagged);
		
		if(accessor == null)
			throw context.createError(7051);
		
		return accessor.getClob(connection, context);
	}

	@Override
	public ColumnValue getRecord(int typeCode, ConversionContext context)
	throws SQLException {

		if(isNull) return null;
		
		if(typeDescriptor == null || typeDescriptor.isStruct) 
			throw typeError(context);
		
		StreamDataReader reader = new StreamDataReader(buffer.toStream());

		RecordValue refValue = readRef((ArrayType)typeDescriptor, reader, 
				context, (OracleImplConnection)session.connection, flagged);

		ColumnValue value = new ColumnValue(session, refValue);
		
		return value;

	}

	@Override
	public ColumnValue getRecord(int typeCode, ContextSource source)
	throws SQLException {

		if(isNull) return null;
		
		if(typeDescriptor == null || typeDescriptor.isStruct) 
			throw typeError(source.context());
		
		StreamDataReader reader = new StreamDataReader(buffer.toStream());

		RecordValue refValue = readRef((ArrayType)typeDescriptor, reader, 
				source.context(), (OracleImplConnection)session.connection, flagged);

		ColumnValue value = new ColumnValue(session, refValue);
		
		return value;

	}

	@Override
	public String getString(int seviceCode, ConversionContext context)
			throws SQLException {
		if(isNull) return null;
		
		if(typeDescriptor != null && typeDescriptor.typeName.compareTo("XMLTYPE")!=0)
		      throw typeError(context);

		StreamDataReader reader = new StreamDataReader(buffer.toStream());

		ColumnAccessor accessor = readArray((StructType)typeDescriptor, reader, true, context, (OracleImplConnection)session.connection, flagged);
		if(accessor == null)
			throw context.createError(7051);
		return accessor.getString(seviceCode, context);
	}
	
	@Override
	public Object getObject(int fetchSize, int typeCode, int methodCode,
			BaseConnection connection, ConversionContext context)
			throws SQLException {
		if(isNull) return null;
		
		if(typeDescriptor == null)
		      return getClob(connection, context);	    

		StreamDataReader streamDataReader = new StreamDataReader(buffer.toStream());
		if(typeDescriptor.isStruct) {
			ColumnAccessor accessor = readArray((StructType)typeDescriptor, streamDataReader, true, 
					context, (OracleImplConnection)session.connection, flagged);
			if(accessor == null)
				throw context.createError(7051);
				
			if(accessor.typeCode() == 23)
				return new XmlValue(connection, (XmlAccessor)accessor);
			else
				return accessor.getClob(connection, context);
		} else {
			RecordValue refValue = readRef((ArrayType)typeDescriptor, streamDataReader, 
					context, (OracleImplConnection)session.connection, flagged);

			ColumnValue value = new ColumnValue(connection, refValue);

			return value;
		}
	}

	@Override
	public byte[] getBytes(int methodCode, ByteSource range, ConversionContext context)
			throws SQLException {
		if(isNull && ((session != null) && (session.kind == 0)))
		      return null;
		else    
		      throw typeError(context);
	}

	@Override
	public InputStream getStream(int methodCode, BaseConnection base, ConversionContext context, boolean flag)
			throws SQLException {
		 byte bytes[] = getBytes(-1, (ByteSource)null, context);
		    if(bytes == null)
		      return null;
		    else
		      return new ByteArrayInputStream(bytes, 0, bytes.length);		
	}
	

}
