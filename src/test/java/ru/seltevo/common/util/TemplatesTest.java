package ru.seltevo.common.util;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import ru.seltevo.common.PatternStringGenerator;

public class TemplatesTest
{
	public static class Person
	{
		public String getName()
		{
			return "Иван";
		}
	}

	/** {$key} placeholders: getters by prefix, plain strings, unknown keys kept as written. */
	@Test
	public void templater()
	{
		String text = new Templater( "{$p.getName}, {$greeting}! {$p.getAge} {$other}" )
			.replaceFields( "p.", new Person() )
			.replaceString( "greeting", "привет" )
			.getString();
		assertEquals( "Иван, привет! {$p.getAge} {$other}", text );
	}

	/** getString gives the same text when called again. */
	@Test
	public void templaterTwice()
	{
		Templater templater = new Templater( "{$a}-{$b}" ).replaceString( "a", "1" ).replaceString( "b", "22" );
		templater.getString();
		assertEquals( "1-22", templater.getString() );
	}

	/** ${name} macros from a map; a missing key gives an empty string and values are not rescanned. */
	@Test
	public void macrosProcessor()
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put( "a", "1" );
		params.put( "b", "${a}" );
		assertEquals( "x=1, y=${a}, z=", new MacrosProcessor( "x=${a}, y=${b}, z=${c}" ).getProcessedString( params ) );
	}

	/** Macro calls, nested calls, braced calls with a MessageFormat tail, and the $dollar escape. */
	@Test
	public void macrosFormat()
	{
		MacrosFormat format = new MacrosFormat()
		{
			@Override
			protected Object invoke( String name, Object[] args, Object[] fullArgs )
			{
				if( "sum".equals( name ) )
				{
					return getInt( args, 0, 0 ) + getInt( args, 1, 0 );
				}
				if( "arg".equals( name ) || "арг".equals( name ) )
				{
					return fullArgs[getInt( args, 0, 0 )];
				}
				return getString( args, 0, "none" );
			}
		};
		assertEquals( "5 + 7 = 12", format.format( "$sum(2,3) + $arg(1) = $sum($arg(1),5)", "x", 7 ) );
		assertEquals( "[2.50]", format.format( "[{$arg(0),number,0.00}]", 2.5 ) );
		assertEquals( "cost $ 5 none, $5", format.format( "cost $dollar $sum(5) $echo(), $$()$sum(5)" ) );
		assertEquals( "$sum", format.format( "$dollar()sum" ) );
		assertEquals( "2.5", format.format( "$echo({$arg,number,0.0})", 2.5 ) );
		assertEquals( "7", format.format( "$sum($арг, 3)", 4 ) );

		format.setPattern( "$arg(0)!" );
		assertEquals( "7!", format.format( new StringBuffer(), 7 ).toString() );
		assertEquals( "> 8!", format.format( new StringBuffer( "> " ), 8 ).toString() );
	}

	/** An optional bracketed part appears with its data, or goes away when the data is blank. */
	@Test
	public void patternStringGenerator()
	{
		assertEquals( "ул. Ленина, д. 5", PatternStringGenerator.insertPatternPart( "ул. Ленина(, д. ${house})", "house", "5" ) );
		assertEquals( "ул. Ленина", PatternStringGenerator.insertPatternPart( "ул. Ленина(, д. ${house})", "house", " " ) );
		assertEquals( " 5 rest", PatternStringGenerator.insertPatternPart( "(, ${x}) rest", "x", "5" ) );
		assertEquals( "no part", PatternStringGenerator.insertPatternPart( "no part", "x", "5" ) );
	}
}
