/*
 * Turns PrintWriter output into Log4j messages for a given category and priority. print calls only
 * append to an internal buffer. A println with a primitive or char[] appends its value and logs
 * the whole buffer as one message. println(String) and println(Object) first log any buffered text
 * on its own, then log their argument separately. For example, print("a") then println(5) logs
 * "a5", but print("a") then println("b") logs "a" and then "b".
 */
package ru.seltevo.common.logging;

import java.io.PrintStream;
import java.io.PrintWriter;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;

public class LoggingPrintWriter
	extends PrintWriter
{
	private Priority priority;
	private Category category;
	private StringBuilder buffer;

	public LoggingPrintWriter( PrintStream out, Category category, Priority priority )
	{
		super( out );
		// 300 is only an initial capacity; the buffer grows as needed and is reset to length 0
		// after each logged message rather than reallocated.
		this.buffer = new StringBuilder( 300 );
		this.priority = priority;
		this.category = category;
	}

	@Override
	public void close()
	{
		// Closing only logs pending text; the PrintStream passed to the constructor is not closed
		// here.
		flush();
	}

	@Override
	public void flush()
	{
		// An empty buffer is skipped so flush never logs a blank message.
		if( buffer.length() > 0 )
		{
			category.log( priority, buffer.toString() );
			buffer.setLength( 0 );
		}
	}

	@Override
	public void print( boolean b )
	{
		this.buffer.append( b );
	}

	@Override
	public void print( char c )
	{
		this.buffer.append( c );
	}

	@Override
	public void print( char[] s )
	{
		this.buffer.append( s );
	}

	@Override
	public void print( double d )
	{
		this.buffer.append( d );
	}

	@Override
	public void print( float f )
	{
		this.buffer.append( f );
	}

	@Override
	public void print( int i )
	{
		this.buffer.append( i );
	}

	@Override
	public void print( long l )
	{
		this.buffer.append( l );
	}

	@Override
	public void print( Object obj )
	{
		this.buffer.append( obj );
	}

	@Override
	public void print( String s )
	{
		this.buffer.append( s );
	}

	@Override
	public void println()
	{
		// Unlike the println overloads that take a value, a bare println with nothing buffered
		// logs nothing.
		if( !this.buffer.toString().equals( "" ) )
		{
			this.category.log( this.priority, this.buffer.toString() );
			this.buffer.setLength( 0 );
		}
	}

	@Override
	public void println( boolean x )
	{
		this.buffer.append( x );
		this.category.log( this.priority, buffer.toString() );
		this.buffer.setLength( 0 );
	}

	@Override
	public void println( char x )
	{
		this.buffer.append( x );
		this.category.log( this.priority, this.buffer.toString() );
		this.buffer.setLength( 0 );
	}

	@Override
	public void println( char[] x )
	{
		this.buffer.append( x );
		this.category.log( this.priority, this.buffer.toString() );
		this.buffer.setLength( 0 );
	}

	@Override
	public void println( double x )
	{
		this.buffer.append( x );
		this.category.log( this.priority, this.buffer.toString() );
		this.buffer.setLength( 0 );
	}

	@Override
	public void println( float x )
	{
		this.buffer.append( x );
		this.category.log( this.priority, this.buffer.toString() );
		this.buffer.setLength( 0 );
	}

	@Override
	public void println( int x )
	{
		this.buffer.append( x );
		this.category.log( this.priority, this.buffer.toString() );
		this.buffer.setLength( 0 );
	}

	@Override
	public void println( long x )
	{
		this.buffer.append( x );
		this.category.log( this.priority, this.buffer.toString() );
		this.buffer.setLength( 0 );
	}

	@Override
	public void println( Object x )
	{
		flush();
		this.category.log( this.priority, String.valueOf( x ) );
	}

	@Override
	public void println( String x )
	{
		flush();
		this.category.log( this.priority, x );
	}
}
