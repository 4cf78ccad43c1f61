/*
 * Checked exception published as a SOAP fault, which can carry an optional tag next to its
 * message. toString adds the tag to the usual text. The static helper turns any Throwable's stack
 * trace into a String.
 */
package ru.seltevo.bgbilling.common;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.xml.ws.WebFault;

@WebFault( name = "BGException" )
public class BGException
    extends Exception
{
    /**
     * Stays null unless the two-argument message/tag constructor or setTag sets it; toString
     * leaves it out while it is null.
     */
    private String tag = null;

    public BGException()
    {
        super();
    }

    public BGException(String message)
    {
        super( message );
    }

    public BGException(String message, String tag)
    {
        super( message );
        this.tag = tag;
    }

    public BGException(Throwable cause)
    {
        super( cause );
    }

    public BGException(String message, Throwable cause)
    {
        super( message, cause );
    }

    @Override
    public String getMessage()
    {
        return super.getMessage();
    }

    public String getTag()
    {
        return tag;
    }

    public void setTag( String tag )
    {
        this.tag = tag;
    }

    @Override
    public String toString()
    {
        // Example: message "denied" with tag "T1" gives "ru.seltevo.bgbilling.common.BGException:
        // denied (T1)"; with no message and no tag, only the class name is returned.
        String message = getClass().getName();

        String lm = getLocalizedMessage();
        if( lm != null )
            message += ": " + lm;

        if( tag != null )
            message += (" (" + tag + ")");

        return message;
    }

    public String printStackTraceToString()
    {
        return printStackTraceToString( this );
    }

    public static String printStackTraceToString( Throwable e )
    {
        StringWriter sw = new StringWriter();
        // printStackTrace writes the trace and its cause chain into the StringWriter's buffer,
        // which is then returned.
        PrintWriter pw = new PrintWriter( sw );
        e.printStackTrace( pw );
        return sw.toString();
    }
}
