package ru.seltevo.bgbilling.common;

import javax.xml.ws.WebFault;

/**
 * Subtype of BGException for a wrong argument; no tag constructor, setTag is still inherited.
 */
@WebFault( name = "BGIllegalArgumentException" )
public class BGIllegalArgumentException
    extends BGException
{
    public BGIllegalArgumentException()
    {
        super();
    }

    public BGIllegalArgumentException(String message, Throwable cause)
    {
        super( message, cause );
    }

    public BGIllegalArgumentException(String message)
    {
        super( message );
    }

    public BGIllegalArgumentException(Throwable cause)
    {
        super( cause );
    }
}
