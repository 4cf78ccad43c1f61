/*
 * BGException subtype published as its own web fault. It can take a message and a tag, but no
 * constructor accepts a cause.
 */
package ru.seltevo.bgbilling.common;

import javax.xml.ws.WebFault;

@WebFault( name = "BGMessageException" )
public class BGMessageException
    extends BGException
{
    public BGMessageException()
    {
        super();
    }

    public BGMessageException(String message)
    {
        super( message );
    }

    public BGMessageException(String message, String tag)
    {
        super( message, tag );
    }
}
