package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oraclebase.DataValue;
import com.obvivio.jdbc.oraclebase.ColumnDescriptor;
import com.obvivio.jdbc.oraclebase.ConversionContext;

import java.sql.SQLException;

/**
 * Like CharStringAccessor, but decode takes no charset argument, only the connection.
 */
public class BytesStringAccessor extends StringBaseAccessor
{
  private static String footprint =
      "$Revision: #1 $";

  /**
   * Used only by duplicate.
   */
  private BytesStringAccessor(BytesStringAccessor copy)
  {
    super(copy);
  }

  /**
   * Create a column accessor object.
   * @param oc the connection the column is read through
   * @param cd the metadata describing the column
   */
  public BytesStringAccessor(OracleImplConnection oc, ColumnDescriptor cd)
  {
    super(153, oc, cd);
  }

  @Override
  public DataValue duplicate() throws SQLException
  {
    return new BytesStringAccessor(this);
  }

  @Override
  public String getString(int maxLength, ConversionContext cc) throws SQLException
  {
    if (isNull)
      return null;
    maxLength = maxLength & Integer.MAX_VALUE;
    // Integer.MAX_VALUE means no limit. Only that full result is cached, as type 10.
    if (maxLength == Integer.MAX_VALUE)
    {
      if (cacheType == TYPE_STRING)
        return (String) cached;
      String ret = decode(data, 0, length, 
                          connection.implConnection);
      cached = ret;
      cacheType = TYPE_STRING;
      return ret;
    }
    String ret;
    if (cacheType == TYPE_STRING)
      ret = (String) cached;
    else
      ret = decode(data, 0, length, 
                   connection.implConnection);
    // Example: with "abcdef" decoded and maxLength 3, this returns "abc". A truncated result is
    // never cached.
    if (maxLength < ret.length())
      ret = ret.substring(0, maxLength);
    return ret;
  }
}
