/*
 * Checks how Preferences reads key=value settings from a delimited string, from system properties
 * and from bundle files. It also checks the typed getters, placeholders, prefix views and
 * overrides. The system property test restores global state in finally, and the file test writes
 * its files into a JUnit temporary folder.
 */
package ru.seltevo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PreferencesTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** key=value text: typed getters, placeholders, sub(prefix) and the sorted toString. */
	@Test
	public void settingsFromText()
	{
		// The ';' splits the text into lines and the #comment line is skipped. {@dir} in log is
		// replaced with the value of dir, which gives /opt/log.
		Preferences prefs = new Preferences( "#comment;port=8080;on=yes;sum=12.50;bad=12x;dir=/opt;log={@dir}/log;db.host=h;db.port=3306", ";" );

		assertEquals( 8080, prefs.getInt( "port", 0 ) );
		// The value yes counts as true.
		assertTrue( prefs.getBoolean( "on", false ) );
		assertEquals( new BigDecimal( "12.50" ), prefs.getBigDecimal( "sum", BigDecimal.ZERO ) );
		// a malformed or absent number gives the default
		assertEquals( 7, prefs.getInt( "bad", 7 ) );
		assertEquals( BigDecimal.ONE, prefs.getBigDecimal( "bad", BigDecimal.ONE ) );
		assertEquals( "/opt/log", prefs.get( "log", null ) );
		assertEquals( null, prefs.get( "#comment", null ) );

		// sub keeps only the keys that start with db. and drops that prefix, so host and port
		// remain. toString lists them sorted, one key=value per line.
		ParameterMap db = prefs.sub( "db." );
		assertEquals( "host=h\nport=3306\n", db.toString() );
		assertEquals( 3306, db.getInt( "port", 0 ) );

		// The new text is laid over db, so port becomes 1 while host is still taken from db.
		Preferences over = new Preferences( db, "port=1", ";" );
		assertEquals( "host=h;port=1;", over.toString().replace( '\n', ';' ) );
	}

	/** A system property of the same name wins over the file value; '@' in the key is dropped. */
	@Test
	public void systemPropertyWins()
	{
		System.setProperty( "prefs.test.value", "sys" );
		try
		{
			Preferences prefs = new Preferences( "@prefs.test.value=file;other=x", ";" );
			// The read returns the system property set above, not the value written in the text.
			assertEquals( "sys", prefs.get( "prefs.test.value", null ) );
			// x is not a true value, so other reads as false.
			assertFalse( prefs.getBoolean( "other", false ) );
		}
		finally
		{
			// Clearing in finally keeps the global property out of other tests, even when an
			// assertion fails.
			System.clearProperty( "prefs.test.value" );
		}
	}

	/** A bundle is read from name.xml (param elements), else from name.properties. */
	@Test
	public void settingsFromBundleFiles()
		throws Exception
	{
		File dir = folder.newFolder( "conf" );
		try( FileOutputStream out = new FileOutputStream( new File( dir, "app.xml" ) ) )
		{
			// Only param elements become settings; the other element's x is not read, as the null
			// check below shows.
			out.write( "<config><param name=\"timeout\" value=\"30\"/><param name=\"mode\" value=\"on\"/><other name=\"x\" value=\"1\"/></config>".getBytes( "UTF-8" ) );
		}
		try( FileOutputStream out = new FileOutputStream( new File( dir, "text.properties" ) ) )
		{
			// The file is written as UTF-8 and read back as the same Cyrillic text, so the
			// properties file is decoded as UTF-8.
			out.write( "name=Имя\n".getBytes( "UTF-8" ) );
		}

		String base = dir.getAbsolutePath();
		// A temp path that holds a dot skips the test instead of failing it.
		assumeFalse( "a dot in the temp path cannot be named as a bundle", base.contains( "." ) );
		// The bundle is named without an extension, and the xml file is found from that name.
		Preferences xml = new Preferences( base + "/app" );
		assertEquals( 30, xml.getInt( "timeout", 0 ) );
		assertTrue( xml.getBoolean( "mode", false ) );
		assertEquals( null, xml.get( "x", null ) );

		assertEquals( "Имя", new Preferences( base + "/text" ).get( "name", null ) );
		// A bundle with neither file gives empty settings, not an error.
		assertEquals( "", new Preferences( base + "/missing" ).toString() );
	}
}
