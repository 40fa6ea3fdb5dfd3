package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oraclebase.DataValue;
import com.obvivio.jdbc.oraclebase.ColumnDescriptor;
import com.obvivio.jdbc.oraclebase.ConversionContext;

import java.sql.SQLException;

public class NumberStringAccessor extends StringBaseAccessor
{
	private static String footprint =
	    "$Revision: #1 $";
	
	/**
	 * Used only by duplicate.
	 */
	private NumberStringAccessor(NumberStringAccessor copy)
	{
		super(copy);
	}

  	/**
  	 * Create a column accessor object.
  	 * @param oc the connection the column is read through
  	 * @param cd the metadata describing the column
   */
   	public NumberStringAccessor(OracleImplConnection oc, ColumnDescriptor cd)
   	{
    	super(154, oc, cd);
    }

    @Override
    public DataValue duplicate() throws SQLException
    {
    	return new NumberStringAccessor(this);
    }

  	/**
	 * The NUMBER value is converted through a double.
	 * Formatting is ignored in the process.
   	 */
  	@Override
  	public String getString(int maxLength, ConversionContext cc) throws SQLException
    {
  		if(isNull)
      		return null;
      	maxLength = maxLength & Integer.MAX_VALUE;
      	if(maxLength==Integer.MAX_VALUE) 
      	{
      		if(cacheType==TYPE_STRING)
          		return (String)cached;
	        // Double.toString gives "12.0" for 12 and switches to exponent form, such as "1.0E10",
	        // from ten million up.
	        String ret = Double.toString(decodeNumber(data, length));
	        cached = ret;
	        cacheType = TYPE_STRING;
        	return ret;
      	}
    	String ret;
      	if(cacheType==TYPE_STRING)
			ret = (String)cached;
      	else
			ret = Double.toString(decodeNumber(data, length));
    	// Truncation counts characters, so maxLength 3 turns "12.0" into "12." and can cut off an
    	// exponent.
    	if(maxLength<ret.length())
			ret = ret.substring(0,maxLength);
	    return ret;
    }
}
