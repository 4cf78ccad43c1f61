/*
 * Checks how the BG exception types report message, tag and cause: getMessage leaves the tag out,
 * the checked types append it in parentheses in toString, a cause-only exception takes the cause's
 * text, and the runtime type keeps a tag without showing it.
 */
package ru.seltevo.bgbilling.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class BGExceptionTest
{
	/** The message, tag and cause travel as BGException codes them; only toString of the checked ones shows the tag. */
	@Test
	public void messagesAndTags()
	{
		BGMessageException message = new BGMessageException( "Неверная сумма", "sum" );
		assertEquals( "Неверная сумма", message.getMessage() );
		assertEquals( BGMessageException.class.getName() + ": Неверная сумма (sum)", message.toString() );

		IOException cause = new IOException( "closed" );
		BGIllegalArgumentException argument = new BGIllegalArgumentException( "contractId", cause );
		// The tag can be set after construction, and toString picks up the new value.
		argument.setTag( "t" );
		assertSame( cause, argument.getCause() );
		assertEquals( BGIllegalArgumentException.class.getName() + ": contractId (t)", argument.toString() );
		// With only a cause, the message is the cause's class name and message, as
		// Throwable(Throwable) builds it.
		assertEquals( IOException.class.getName() + ": closed", new BGIllegalAccessException( cause ).getMessage() );
		// The stack trace string must include the cause chain, not just the top exception.
		assertTrue( argument.printStackTraceToString().contains( "Caused by: java.io.IOException: closed" ) );

		BGRuntimeException runtime = new BGRuntimeException( "x", "t" );
		assertEquals( "t", runtime.getTag() );
		// The tag is stored but left out of toString, unlike the checked types above.
		assertEquals( BGRuntimeException.class.getName() + ": x", runtime.toString() );
	}
}
