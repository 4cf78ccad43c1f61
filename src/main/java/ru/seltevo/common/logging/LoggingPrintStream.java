/*
 * Routes text printed to a PrintStream into Log4j. String and Object prints and most println calls
 * become calls to the abstract log method. Primitive print calls, both char[] calls, printf,
 * format, raw writes, flush and close go to the wrapped stream. assignToOutput installs such
 * wrappers as System.out and System.err, logging at INFO and ERROR through the shared logger. Each
 * call becomes its own message, so print("a") then println("b") logs two entries.
 */
package ru.seltevo.common.logging;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Locale;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.helpers.NullEnumeration;

public abstract class LoggingPrintStream extends PrintStream
{
	static
	{
		Log4j.init();

		// Shared by every instance; the constructor copies it into the protected logger field that
		// log implementations use.
		_logger = Logger.getLogger( LoggingPrintStream.class.getName() );
	}

	protected Logger logger;

	public LoggingPrintStream( PrintStream delegate )
	{
		// The superclass also gets the wrapped stream, but the overridden methods all go through
		// the delegate field.
		super( delegate );
		this.logger = _logger;
		this.delegate = delegate;
	}

	protected abstract void log( String str );

	public void print( String str )
	{
		log( str );
	}

	public void println( String str )
	{
		log( str );
	}

	@Override
	public boolean checkError()
	{
		return delegate.checkError();
	}

	@Override
	public void close()
	{
		delegate.close();
	}

	@Override
	public boolean equals( Object obj )
	{
		return obj == this || delegate.equals( obj );
	}

	@Override
	public void flush()
	{
		delegate.flush();
	}

	@Override
	public PrintStream format( Locale l, String format, Object... args )
	{
		return delegate.format( l, format, args );
	}

	@Override
	public PrintStream format( String format, Object... args )
	{
		return delegate.format( format, args );
	}

	@Override
	public int hashCode()
	{
		return delegate.hashCode();
	}

	public void print( boolean b )
	{
		delegate.print( b );
	}

	public void print( char c )
	{
		delegate.print( c );
	}

	public void print( char[] s )
	{
		delegate.print( s );
	}

	public void print( double d )
	{
		delegate.print( d );
	}

	public void print( float f )
	{
		delegate.print( f );
	}

	public void print( int i )
	{
		delegate.print( i );
	}

	public void print( long l )
	{
		delegate.print( l );
	}

	/**
	 * String.valueOf turns a null argument into the text "null", so a null object is logged rather
	 * than throwing.
	 */
	public void print( Object obj )
	{
		log( String.valueOf( obj ) );
	}

	public PrintStream printf( Locale l, String format, Object... args )
	{
		return delegate.printf( l, format, args );
	}

	public PrintStream printf( String format, Object... args )
	{
		return delegate.printf( format, args );
	}

	public void println()
	{
		log( "" );
	}

	public void println( boolean b )
	{
		log( String.valueOf(b) );
	}

	public void println( char c )
	{
		log( String.valueOf(c) );
	}

	public void println( char[] s )
	{
		delegate.println( s );
	}

	public void println( double d )
	{
		log( String.valueOf(d) );
	}

	public void println( float f )
	{
		log( String.valueOf(f) );
	}

	public void println( int i )
	{
		log( String.valueOf(i) );
	}

	public void println( long l )
	{
		log( String.valueOf(l) );
	}

	public void println( Object obj )
	{
		log( String.valueOf(obj) );
	}

	@Override
	public String toString()
	{
		return delegate.toString();
	}

	@Override
	public void write( byte[] buf, int off, int len )
	{
		delegate.write( buf, off, len );
	}

	public void write( byte[] b )
		throws IOException
	{
		delegate.write( b );
	}

	@Override
	public void write( int b )
	{
		delegate.write( b );
	}

	@SuppressWarnings("unchecked")
	public static void assignToOutput()
	{
		Enumeration<Appender> appenders = Logger.getRootLogger().getAllAppenders();

		// getAllAppenders gives a NullEnumeration when the root logger has no appenders; in that
		// case the standard streams are left unchanged.
		if( appenders != null && !(appenders instanceof NullEnumeration) )
		{
			// Repeated calls do not wrap a stream that is already a LoggingPrintStream.
			if( !(System.out instanceof LoggingPrintStream) )
			{
				// The current System.out becomes the delegate, so unlogged calls such as printf
				// and write still reach the original stream.
				System.setOut( new LoggingPrintStream( System.out )
				{
					// Synchronized on the wrapper so concurrent calls reach the logger one at a
					// time; any Throwable from logging is dropped and never reaches the printing
					// code.
					@Override
					protected synchronized void log( String str )
					{
						try
						{
							logger.info( str );
						}
						catch( Throwable ignored )
						{
						}
					}
				} );
			}

			if( !(System.err instanceof LoggingPrintStream) )
			{
				System.setErr( new LoggingPrintStream( System.err )
				{
					@Override
					protected synchronized void log( String str )
					{
						try
						{
							logger.error( str );
						}
						catch( Throwable ignored )
						{
						}
					}
				} );
			}
		}
	}

	private final PrintStream delegate;
	protected static Logger _logger;
}
