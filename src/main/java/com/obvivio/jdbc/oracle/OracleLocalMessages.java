/*
 * Driver-specific message class that adds nothing to BaseLocalMessages beyond a revision marker.
 */
package com.obvivio.jdbc.oracle;

import com.obvivio.jdbc.oraclebase.BaseLocalMessages;

public class  OracleLocalMessages extends BaseLocalMessages
{
    private static String footprint = "$Revision: #5 $";

}
