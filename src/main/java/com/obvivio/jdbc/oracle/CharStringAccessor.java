package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oraclebase.DataValue;
import com.obvivio.jdbc.oraclebase.ColumnDescriptor;
import com.obvivio.jdbc.oraclebase.ConversionContext;

import java.sql.SQLException;

/**
 * Text of a character column, decoded through the connection using the column charset.
 */
public class CharStringAccessor extends StringBaseAccessor
{
	private static String footprint =
	    "$Revision: #1 $";
	
	/**
	 * Used only by duplicate.
	 */
	private CharStringAccessor(CharStringAccessor copy)
	{
		super(copy);
	}
	
  	/**
  	 * Create a column accessor object.
  	 * @param oc the connection the column is read through
  	 * @param cd the metadata describing the column
   	 */
   	public CharStringAccessor(OracleImplConnection oc, ColumnDescriptor cd)
   	{
	    super(152, oc, cd);
	}

		/**
		 * Return a copy of <this>.
		 * @return A copy of <this>.
		 */
		@Override
		public DataValue duplicate() throws SQLException
		{
			return new CharStringAccessor(this);
		}
		
  	/**
  	 * Fetch the column data as a String, decoded with the column's charset.
  	 */
  	@Override
  	public String getString(int maxLength, ConversionContext cc) throws SQLException
  	{
    	if(isNull)
      		return null;
      	maxLength = maxLength & Integer.MAX_VALUE;
     	// After the sign bit is cleared, Integer.MAX_VALUE means no limit. Only that full result
     	// is cached, as type 10.
     	if(maxLength==Integer.MAX_VALUE) 
		{
        	if(cacheType==TYPE_STRING)
          		return (String)cached;
        	String ret = decode(data, 0, length, charset, connection.implConnection);         
        	cached = ret;
        	cacheType = TYPE_STRING;
        	return ret;
      	}
      	String ret;
      	if(cacheType==TYPE_STRING)
			ret = (String)cached;
      	else
			ret = decode(data, 0, length, charset, connection.implConnection);
      	// Example: with "abcdef" cached and maxLength 3, this returns "abc" and the cache keeps
      	// the full text.
      	if(maxLength<ret.length())
        	ret = ret.substring(0,maxLength);
    	return ret;
  	}

} // end class CharStringAccessor
