/*
 * A PrintStream that forwards its output calls to a wrapped stream and prefixes the current date
 * and time only on println(String) and println(Object). All other println, print, printf, format,
 * append and write overloads pass their arguments through unchanged. flush and close act on the
 * wrapped stream, which is the only state besides the unused superclass buffer.
 */
package seltevo.billing.common;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.PrintStream;
import java.util.Date;
import java.util.Locale;

import ru.seltevo.common.TimeUtils;

public class TimestampPrintStream
	extends
		PrintStream
	implements
		Closeable,
		Appendable
{
	/**
	 * Receives all output, and close() closes it.
	 */
	private PrintStream out;

	public TimestampPrintStream( PrintStream out )
	{
		// The superclass needs a stream, but the overridden methods bypass it. flush and close are
		// overridden too, so they act on out, not on this buffer.
		super( new ByteArrayOutputStream() );
		this.out = out;
	}

	@Override
	public void flush()
	{
		out.flush();
	}

	@Override
	public void close()
	{
		out.close();
	}

	@Override
	public void println( String x )
	{
		// Each stamped line has the form "dd.MM.yyyy HH:mm:ss text", with one space after the
		// time.
		String ts = TimeUtils.format( new Date(), "dd.MM.yyyy HH:mm:ss" );
		out.println( ts + " " + x );
	}

	@Override
	public void println( Object x )
	{
		// String.valueOf turns null into "null", so objects and nulls also get a timestamp.
		println( String.valueOf( x ) );
	}

	@Override
	public void print( boolean b )
	{
		// Plain prints are not stamped, so a line built from print calls and ended by println()
		// has no timestamp.
		out.print( b );
	}

	@Override
	public void print( char c )
	{
		out.print( c );
	}

	@Override
	public void print( char[] s )
	{
		out.print( s );
	}

	@Override
	public void print( double d )
	{
		out.print( d );
	}

	@Override
	public void print( float f )
	{
		out.print( f );
	}

	@Override
	public void print( int i )
	{
		out.print( i );
	}

	@Override
	public void print( long l )
	{
		out.print( l );
	}

	@Override
	public void print( Object obj )
	{
		out.print( obj );
	}

	@Override
	public void print( String s )
	{
		out.print( s );
	}

	@Override
	public PrintStream printf( Locale l, String format, Object... args )
	{
		// Returns the wrapped stream, not this one, so chained calls on the result skip this
		// wrapper.
		return out.printf( l, format, args );
	}

	@Override
	public PrintStream printf( String format, Object... args )
	{
		return out.printf( format, args );
	}

	@Override
	public void println()
	{
		out.println();
	}

	@Override
	public void println( boolean x )
	{
		out.println( x );
	}

	@Override
	public void println( char x )
	{
		out.println( x );
	}

	@Override
	public void println( char[] x )
	{
		out.println( x );
	}

	@Override
	public void println( double x )
	{
		out.println( x );
	}

	@Override
	public void println( float x )
	{
		out.println( x );
	}

	@Override
	public void println( int x )
	{
		out.println( x );
	}

	@Override
	public void println( long x )
	{
		out.println( x );
	}

	@Override
	public PrintStream append( char c )
	{
		// As with printf, the returned stream is the wrapped one.
		return out.append( c );
	}

	@Override
	public PrintStream append( CharSequence csq, int start, int end )
	{
		return out.append( csq, start, end );
	}

	@Override
	public PrintStream append( CharSequence csq )
	{
		return out.append( csq );
	}

	@Override
	public PrintStream format( Locale l, String format, Object... args )
	{
		return out.format( l, format, args );
	}

	@Override
	public PrintStream format( String format, Object... args )
	{
		return out.format( format, args );
	}

	@Override
	public void write( byte[] buf, int off, int len )
	{
		// Raw bytes go through without a timestamp.
		out.write( buf, off, len );
	}

	@Override
	public void write( int b )
	{
		out.write( b );
	}

}
