/*
 * Unchecked counterpart of BGException with the same optional tag. It does not override toString,
 * so the tag never shows up in its string form.
 */
package ru.seltevo.bgbilling.common;

import javax.xml.ws.WebFault;

@WebFault( name = "BGRuntimeException" )
public class BGRuntimeException extends RuntimeException
{
	private String tag = null;

	public BGRuntimeException()
	{
		super();
	}

	public BGRuntimeException(String message)
	{
		super(message);
	}
	public BGRuntimeException(String message, String tag)
	{
		super(message);
		this.tag = tag;
	}

	public BGRuntimeException(Throwable cause)
	{
		super(cause);
	}

	public BGRuntimeException(String message, Throwable cause)
	{
		super(message, cause);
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

	public void setTag(String tag)
	{
		this.tag = tag;
	}
}
