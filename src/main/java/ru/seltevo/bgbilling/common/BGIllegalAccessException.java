/*
 * BGException subtype published as its own web fault. No constructor takes a tag, so the tag stays
 * null unless setTag is called later.
 */
package ru.seltevo.bgbilling.common;

import javax.xml.ws.WebFault;

@WebFault( name = "BGIllegalAccessException" )
public class BGIllegalAccessException
    extends BGException
{
    public BGIllegalAccessException()
    {
        super();
    }

    public BGIllegalAccessException(String message, Throwable cause)
    {
        super( message, cause );
    }

    public BGIllegalAccessException(String message)
    {
        super( message );
    }

    public BGIllegalAccessException(Throwable cause)
    {
        super( cause );
    }
}
