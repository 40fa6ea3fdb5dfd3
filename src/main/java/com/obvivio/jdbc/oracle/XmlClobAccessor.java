package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oracle.net8.BufferedPacketReader;
import com.obvivio.jdbc.oracle.net8.NetStream;
import com.obvivio.jdbc.oracle.net8.PacketReader;
import com.obvivio.jdbc.oracle.net8.StreamDataReader;
import com.obvivio.jdbc.oraclebase.BaseConnection;
import com.obvivio.jdbc.oraclebase.ArrayImpl;
import com.obvivio.jdbc.oraclebase.ClobAccessor;
import com.obvivio.jdbc.oraclebase.ClobWrapper;
import com.obvivio.jdbc.oraclebase.ColumnDescriptors;
import com.obvivio.jdbc.oraclebase.ColumnDescriptor;
import com.obvivio.jdbc.oraclebase.ColumnMeta;
import com.obvivio.jdbc.oraclebase.ConversionContext;
import com.obvivio.jdbc.oraclebase.ContextSource;
import com.obvivio.jdbc.oraclebase.DataValue;
import com.obvivio.jdbc.oraclebase.PacketWriter;
import com.obvivio.jdbc.oraclebase.ResultSetBase;
import com.obvivio.jdbc.oraclebase.StructImpl;
import com.obvivio.oracleutil.CharacterConverter;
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
	/** Owner and name of the type of a described column, looked up on first use (resolveType). */
	String owner, typeName;
	
	/**
	 * Initializes a new instance as a copy of another accessor.
	 */
	
	public XmlClobAccessor(XmlClobAccessor accessor){
		super(accessor.connection, accessor.typeCode);
		this.isNull = accessor.isNull;
		this.typeDescriptor = accessor.typeDescriptor;
		this.xmlType = accessor.xmlType;
		this.flagged = accessor.flagged;
		this.owner = accessor.owner;
		this.typeName = accessor.typeName;
	}
	
	public XmlClobAccessor(OracleImplConnection oc, ColumnDescriptor descriptor){		
		super(oc.connection, 172);	
		buffer = new LobBuffer(Integer.MAX_VALUE);
		if (descriptor instanceof com.obvivio.jdbc.oracle.ColumnDescriptor) {
			owner = ((com.obvivio.jdbc.oracle.ColumnDescriptor) descriptor).owner;
			typeName = ((com.obvivio.jdbc.oracle.ColumnDescriptor) descriptor).typeName;
		}
	}

	/** The type of a column value: found (findType) by the owner and name of its describe. */
	private void resolveType() throws SQLException {
		if (typeDescriptor == null && typeName != null)
			setTypeDescriptor(connection.implConnection.findType(owner, typeName));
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
				// a failure while filling the buffer is passed on
				throw e;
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

		byte[] bytes = new byte[length];
		
		data.readBytes(bytes, 0, length);
		buffer.writeBytes(buffer.length(), bytes);
		
		isNull = (buffer.length() == 0);
		
	}

	/**
	 * Skips the value in a packet reader.
	 *
	 * @param	reader the packet reader.
	 */
	
	public void skipValue(BufferedPacketReader reader)
	throws NetException, SQLException {
		
		reader.skipBytes(4 + reader.readB4());
		
		int length = (int) reader.readB4Long();
		
		reader.skipLenShort();
		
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
	public DataValue duplicate()
	throws SQLException {
		
		XmlClobAccessor copy = new XmlClobAccessor(this);
		copy.copyFrom(this);
		return copy;

	}

	@Override
	public void copyFrom(DataValue source) throws SQLException {
		super.copyFrom(source);
		
		if(!isNull && source.getType() == 172) {
			XmlClobAccessor accessor = (XmlClobAccessor)source;
			typeDescriptor = accessor.typeDescriptor;
			xmlType = accessor.xmlType;
			flagged = accessor.flagged;
			
			if(buffer == null) {
				buffer = new LobBuffer(Integer.MAX_VALUE);
			} else {
				try {
					buffer.truncate(0);
				} catch(NetException ex) {
					throw connection.getConversionContext().createException(ex);
				}
			}
		
			try {
				buffer.writeStream(0, accessor.buffer.toStream());
			} catch(Exception exception) {
				throw connection.getConversionContext().createException(exception);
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
			resolveType();
			writer.writeString(typeDescriptor.schemaName);
			writer.writeString(typeDescriptor.typeName);
			writer.writeBoolean(flagged);
			writer.writeBinaryStream(buffer.toStream(), false);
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
		
		isNull = meta.readBoolean();
		
		if (!isNull){
			
			String schemaName = meta.readString();
			
			String typeName = meta.readString();
			
			setTypeDescriptor(connection.implConnection.lookupType(schemaName,typeName));
						
			flagged = meta.readBoolean();
			
			InputStream data = meta.readBinaryStream();
			
			if(buffer == null) {
				buffer = new LobBuffer(Integer.MAX_VALUE);
			} else {
				try {
					buffer.truncate(0);
				} catch(NetException ex) {
					throw connection.getConversionContext().createException(ex);
				}
			}
		
			try {
				buffer.writeStream(0, data);
			} catch(Exception exception) {
				throw connection.getConversionContext().createException(exception);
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

    public static DataValue readScalar(
        int length,
        NetStream reader,
        TypeDescriptor typeDescriptor,
        ConversionContext context,
        OracleImplConnection connection,
        boolean flagged)
        throws SQLException {

        try {
        	
            DataValue accessor = connection.createValueWithLength(
            	((ColumnSpec)typeDescriptor).oracleTypeCode, 
            	(ColumnSpec)typeDescriptor, 
            	((ColumnSpec)typeDescriptor).length);
                
            if (length <= 0) {
            	accessor.isNull = true;
            } else {
            	((FetchTarget)accessor).readFrom(reader, length);
            }
        			
            return accessor;
            
        } catch(NetException ex) {
            throw context.createException(ex);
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

    public static DataValue readStruct(
        StructType typeDescriptor,
        NetStream data,
        boolean headerless,
        ConversionContext context,
        OracleImplConnection session,
        boolean flagged)
        throws SQLException {

        try {

            // Get the number of object attributes (none without a descriptor,
            // read as an XMLTYPE image) and check whether the value is null.

            int fieldCount = typeDescriptor == null ? 0 : typeDescriptor.attributes.size();
            DataValue accessor;

            if (headerless || fieldCount == 0) {
                int typeLength = data.readLength();
                if (typeLength == -1) {
                	accessor = session.createValue(DataValue.TYPE_ARRAY, ColumnDescriptors.DEFAULT);
                	accessor.isNull = true;
                	return accessor;
                }

                data.readByte();
                data.skip(1);

				if(fieldCount == 0){
					int lobLen;
					int fetch = 1;
					byte primarySize = data.readByte();
					typeLength = (primarySize == -2)?(data.readInt() - 7):(primarySize&0xFF)-3;
					ColumnSpec lobInfo = session.varcharTypeInfo;

					data.skip(1);
					if(data.readByte()==1){
						lobLen = typeLength - 2;
						typeLength = 0;
						fetch = 0;
					}else if(data.readByte()==2){
						if(data.readByte()==2){
							lobLen = typeLength - 4;
							typeLength = 0;
							fetch = 0;
						}else{
							byte temCode = data.readByte();
							if(temCode==25){
								lobLen = 20;
								typeLength = typeLength - 25; 
							}else{							
								lobLen = 0;
								typeLength = typeLength - 5;
								if(temCode == 4 || temCode == 20)
									lobInfo = session.clobTypeInfo;
								else
									lobInfo = session.varcharTypeInfo;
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
								lobInfo = session.longTypeInfo;
							else
								lobInfo = session.varcharTypeInfo;
						}
					}
					
					if(lobLen > 0)
					   data.skip(lobLen);

					if(fetch > 0){
						accessor = readScalar(typeLength, data, lobInfo, context, session, flagged);
						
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
			
            ResultSetColumns columns = new ResultSetColumns(typeDescriptor, false, session.connection);

            for (int i = 0; i < fieldCount; i++) {

                TypeDescriptor fieldInfo = (TypeDescriptor)typeDescriptor.attributes.get(i);
                if (fieldInfo.isObject) {
                    accessor = readStruct((StructType)fieldInfo, data, false, context, session, flagged);
                    if (accessor == null) {
                    	accessor = session.createValue(DataValue.TYPE_STRING, ColumnDescriptors.DEFAULT);
                    	accessor.isNull = true;
                        columns.values[i] = accessor;
                    } else
                        columns.values[i] = accessor;
                    continue;
                } else if (fieldInfo.isCollection) {
                    columns.values[i] = readCollection((ArrayType)fieldInfo, data, context, session, flagged);
                    continue;
                } else {

                    int length = data.readLength();
                    columns.values[i] = readScalar(length, data, fieldInfo, context, session, flagged);
                }

            }

            return columns;

        } catch(NetException ex) {
            throw context.createException(ex);
        }

    }
    /**
     * Reads a collection from a buffer.
     *
     * @param	collectionType descriptor of the collection type.
     * @param	data packet data reader.
     * @param	context conversion context.
     * @param	session the connection the accessor is tied to.
     * @param	flagged the flag passed on to nested reads.
     * @return	record value that contains the elements or null.
     * @throws	SQLException if the value cannot be read.
     */

    public static RecordValue readCollection(
        ArrayType collectionType,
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

            RecordValue records = new RecordValue(collectionType, length, session.connection);
            if (collectionType.elementType.isObject) {

                StructType cd = (StructType)collectionType.elementType;

                for (int i = 0; i < length; i++) {

                    DataValue accessor = readStruct(cd, data, true, context, session, flagged);
                    if (accessor == null) {
                    	accessor = session.createValue(DataValue.TYPE_STRING, ColumnDescriptors.DEFAULT);
                    	accessor.isNull = true;
                        records.values[i] = accessor;
                    } else
                        records.values[i] = accessor;

                }

            } else if (collectionType.elementType.isCollection) {

                ArrayType ad = (ArrayType)collectionType.elementType;

                for (int i = 0; i < length; i++)
                    records.values[i] = readCollection(ad, data, context, session, flagged);

            } else {

                for (int i = 0; i < length; i++) {

                	int itemLength = data.readLength();
                    records.values[i] = readScalar(itemLength, data, collectionType.elementType, context, session, flagged);

                }

            }

            return records;

        } catch(NetException ex) {
            throw context.createException(ex);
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

		resolveType();
		StreamDataReader reader = new StreamDataReader(buffer.toStream());
		
		DataValue accessor = readStruct((StructType)typeDescriptor, reader, true, 
			context, connection.implConnection, flagged);
		
		if(accessor == null)
			throw context.createException(7051);
		
		return toClob(accessor, connection, context);
	}

	/** The text read from an XMLTYPE image (a LONG value, which gives no Clob) as a temporary CLOB. */
	private static Clob toClob(DataValue text, BaseConnection connection, ConversionContext context)
	throws SQLException {
		OracleImplConnection c = connection.implConnection;
		return new ClobWrapper(new OracleClob(new BindContext(c), null, c.charsetId, false,
			text.getString(-1, context), null), connection, context);
	}

	@Override
	public DataValue getRecord(int typeCode, ConversionContext context)
	throws SQLException {

		if(isNull) return null;
		resolveType();
		
		if(typeDescriptor == null || typeDescriptor.isObject) 
			throw typeError(context);
		
		StreamDataReader reader = new StreamDataReader(buffer.toStream());

		RecordValue collection = readCollection((ArrayType)typeDescriptor, reader, 
				context, connection.implConnection, flagged);

		return collection;

	}

	@Override
	public DataValue getRecord(int typeCode, ContextSource source)
	throws SQLException {

		if(isNull) return null;
		resolveType();
		
		if(typeDescriptor == null || typeDescriptor.isObject) 
			throw typeError(source.context());
		
		StreamDataReader reader = new StreamDataReader(buffer.toStream());

		RecordValue collection = readCollection((ArrayType)typeDescriptor, reader, 
				source.context(), connection.implConnection, flagged);

		return collection;

	}

	@Override
	public String getString(int maxLength, ConversionContext context)
			throws SQLException {
		if(isNull) return null;
		resolveType();
		
		if(typeDescriptor != null && typeDescriptor.typeName.compareTo("XMLTYPE")!=0)
		      throw typeError(context);

		StreamDataReader reader = new StreamDataReader(buffer.toStream());

		DataValue accessor = readStruct((StructType)typeDescriptor, reader, true, context, connection.implConnection, flagged);
		if(accessor == null)
			throw context.createException(7051);
		return accessor.getString(maxLength, context);
	}
	
	@Override
	public Object getObject(int maxLength, int maxCharLength, int scale,
			BaseConnection connection, ConversionContext context)
			throws SQLException {
		if(isNull) return null;
		resolveType();
		
		if(typeDescriptor == null)
		      return getClob(connection, context);	    

		StreamDataReader streamDataReader = new StreamDataReader(buffer.toStream());
		if(typeDescriptor.isObject) {
			DataValue accessor = readStruct((StructType)typeDescriptor, streamDataReader, true, 
					context, connection.implConnection, flagged);
			if(accessor == null)
				throw context.createException(7051);
				
			if(accessor.getType() == 23)
				return new StructImpl(connection, (ResultSetBase)accessor);
			else
				return toClob(accessor, connection, context);
		} else {
			RecordValue collection = readCollection((ArrayType)typeDescriptor, streamDataReader, 
					context, connection.implConnection, flagged);

			ArrayImpl value = new ArrayImpl(connection, collection);

			return value;
		}
	}

	@Override
	public byte[] getBytes(int maxLength, CharacterConverter conv, ConversionContext context)
			throws SQLException {
		if(isNull)
		      return null;
		else    
		      throw typeError(context);
	}

	@Override
	public InputStream getBinaryStream(int maxLength, BaseConnection conn, ConversionContext context, boolean flag)
			throws SQLException {
		 byte bytes[] = getBytes(-1, null, context);
		    if(bytes == null)
		      return null;
		    else
		      return new ByteArrayInputStream(bytes, 0, bytes.length);		
	}
	

}
