/*
 * Unit tests of the common billing library. They cover the streaming XML reader with its path
 * callbacks and status check, the prefix range parser, the bit-mask text format and ModelItem's
 * XML save and load. They also cover decimal and timestamp formatting, version lookup, the
 * type-checked Writable and IpNet equality. Each test builds its input inline; the stream helper
 * at the end turns an XML string into UTF-8 bytes for the XML reader. The dialog test runs only
 * when a display is present, and reads the text from the option pane the reader shows.
 */
package seltevo.billing.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.Assume;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.XMLUtils;
import seltevo.billing.common.XMLStreamResolver.XMLStreamResolverParam;
import seltevo.billing.common.XMLStreamResolver.XMLStreamResolverReader;

public class CommonTest
{
	/** The data element's status, attributes and message are read while the caller's path gets its rows. */
	@Test
	public void xmlStreamResolverReadsDataAndRows()
	{
		List<String> ids = new ArrayList<String>();
		// The callback runs for each element matching /data/row and collects its id; the nested
		// sub element matches no path and adds nothing.
		XMLStreamResolverParam rows = new XMLStreamResolverParam( "/data/row", reader -> ids.add( reader.getAttributeValue( null, "id" ) ) );
		String xml = "<data status=\"message\" count=\"2\">Готово<row id=\"1\"><sub/></row><row id=\"2\"/></data>";
		// null is passed where dataMessageIsShown passes a JLabel, and no dialog is expected here;
		// status "message" still gives a true result, and the data element's text becomes its text
		// content.
		XMLStreamResolver.Data data = XMLStreamResolverReader.processAndCheckStatus( stream( xml ), null, rows );
		assertTrue( data.getResult() );
		assertEquals( "Готово", data.getDataTextContent() );
		assertEquals( "2", data.getDataAttributes().get( "count" ) );
		assertEquals( "[1, 2]", ids.toString() );

		// status "error" makes the result false.
		assertFalse( XMLStreamResolverReader.process( "/data/row", reader -> {}, stream( "<data status=\"error\">Нет</data>" ) ).getResult() );
	}

	/** A row after a closed sibling that is not on the path is still resolved. */
	@Test
	public void xmlStreamResolverRowAfterOtherChild()
	{
		List<String> ids = new ArrayList<String>();
		// The empty x sibling opens and closes before row; the row after it must still match the
		// path.
		XMLStreamResolverReader.process( "/data/row", reader -> ids.add( reader.getAttributeValue( null, "id" ) ),
			stream( "<data status=\"ok\"><x/><row id=\"1\"/></data>" ) );
		assertEquals( "[1]", ids.toString() );
	}

	@Test
	public void dataMessageIsShown() throws Exception
	{
		// Skipped when headless, because the reader shows a dialog.
		Assume.assumeFalse( GraphicsEnvironment.isHeadless() );
		// The reader runs on its own thread so this thread can find and close its dialog; the join
		// below waits up to 5 s for it to end.
		Thread reader = new Thread( () -> XMLStreamResolverReader.processAndCheckStatus(
			stream( "<data status=\"error\">Нет прав</data>" ), new JLabel() ) );
		reader.start();
		String shown = null;
		// Polls up to 100 times at 100 ms, about 10 s, until a showing dialog is found.
		for( int i = 0; i < 100 && shown == null; i++ )
		{
			Thread.sleep( 100 );
			for( Window window : Window.getWindows() )
			{
				if( window instanceof JDialog && window.isShowing() )
				{
					// Takes the dialog's first content component to be the option pane that
					// carries the message.
					shown = ((JOptionPane)((JDialog)window).getContentPane().getComponent( 0 )).getMessage().toString();
					window.dispose();
				}
			}
		}
		reader.join( 5000 );
		assertEquals( "Нет прав", shown );
	}

	@Test
	public void rangeParser() throws BGException
	{
		// For "7912345", "7" matches the first part and "912" falls in 900-999, so the match has
		// length 4; "795" matches 7 then 95, length 3. "8912345" fails the first part, and "7"
		// alone is rejected.
		RangeParser parser = new RangeParser( "7|900-999;95" );
		RangeParser.CheckResult result = parser.checkPrefixWithResult( "7912345" );
		assertTrue( result.result );
		assertEquals( 4, result.length );
		assertEquals( 3, parser.checkPrefixWithResult( "795" ).length );
		assertFalse( parser.checkPrefix( "8912345" ) );
		assertFalse( parser.checkPrefix( "7" ) );
		// Ranges with bounds of different widths or in reverse order, and non-digit parts, must
		// throw BGException.
		for( String wrong : new String[] { "900-99", "999-900", "x|1", "1-y" } )
		{
			try
			{
				new RangeParser( wrong );
				fail( wrong );
			}
			catch( BGException e )
			{
			}
		}
	}

	@Test
	public void maskUtils()
	{
		// With offset 1, the value v sets bit v-1: "1-3, 5" sets bits 0, 1, 2 and 4, giving
		// 0b10111. longToString writes runs back as "1 - 3".
		MaskUtils days = new MaskUtils( 1, 31 );
		assertEquals( 0b10111L, days.stringToLong( "1-3, 5" ) );
		assertEquals( "1 - 3, 5", days.longToString( 0b10111L ) );
		assertEquals( "2, 4, 6", new MaskUtils( 1, 6 ).longToString( new MaskUtils( 1, 6 ).stringToLong( "*/2" ) ) );
		assertEquals( "1, 3, 5", new MaskUtils( 1, 6 ).longToString( new MaskUtils( 1, 6 ).stringToLong( "*\\2" ) ) );
	}

	/** A value below the offset and a blank item after a comma are skipped. */
	@Test
	public void maskUtilsSkipsOutOfRangeAndBlank()
	{
		// 0 is below the offset 1 and the trailing blank item is empty, so only bit 0 is set.
		assertEquals( 1L, new MaskUtils( 1, 31 ).stringToLong( "0, 1, " ) );
	}

	/** A document value is left out of the XML attributes instead of failing the save. */
	@Test
	public void modelItemSavesWithDocumentValue()
	{
		ModelItem item = new ModelItem( "contract" );
		item.setValue( "id", 12 );
		item.setValue( "doc", XMLUtils.newDocument() );
		Document document = XMLUtils.newDocument();
		Element root = document.createElement( "data" );
		document.appendChild( root );
		assertEquals( "12", item.saveToXML( root ).getAttribute( "id" ) );
	}

	@Test
	public void modelItemSavesAndLoadsXml()
	{
		ModelItem item = new ModelItem( "contract" );
		item.setValue( "id", 12 );
		item.setValue( "date", TimeUtils.convertStringToDate( "17.12.2026" ) );
		item.setValue( "closed", true );
		// A blank comment is saved, but after loading hasValue reports it absent.
		item.setValue( "comment", " " );
		Document document = XMLUtils.newDocument();
		Element root = document.createElement( "data" );
		document.appendChild( root );
		Element node = item.saveToXML( root );

		ModelItem copy = new ModelItem( "contract" );
		copy.loadFromXML( node );
		assertEquals( 12, copy.getIntValue( "id" ) );
		assertEquals( TimeUtils.convertStringToDate( "17.12.2026" ), copy.getDateValue( "date" ) );
		assertTrue( copy.getBooleanValue( "closed" ) );
		assertFalse( copy.hasValue( "comment" ) );
	}

	@Test
	public void formatsAndVersion()
	{
		// Groups thousands with a space and rounds 1234567.891 to two decimals.
		assertEquals( "1 234 567.89", new BGDecimalFormat( "#,##0.00" ).format( 1234567.891 ) );

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// print("a") is written bare, while println("b") gets a "dd.MM.yyyy HH:mm:ss " prefix, as
		// the pattern below requires.
		PrintStream out = new TimestampPrintStream( new PrintStream( bytes, true ) );
		out.print( "a" );
		out.println( "b" );
		assertTrue( bytes.toString(), bytes.toString().matches( "a\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d b\\R" ) );

		// Reads the billingtest version data from the test classpath; a module with no version
		// data gives "?".
		assertEquals( "1.0.2.17 / 17.12.2026 07:00:00", VersionInfo.getVersionInfo( "version.billingtest" ).getVersionString() );
		assertEquals( "?", VersionInfo.getVersionInfo( "nosuchmodule" ).getVersionString() );
	}

	@Test
	public void writableAndIpNet() throws IOException
	{
		List<Object> written = new ArrayList<Object>();
		// Bound to Date; super.write rejects the String with IllegalArgumentException before the
		// override records it, so only the Date is counted.
		Writable writer = new Writable( Date.class )
		{
			@Override
			public void write( Object object ) throws IOException
			{
				super.write( object );
				written.add( object );
			}
		};
		writer.write( new Date( 0 ) );
		try
		{
			writer.write( "1970" );
			fail();
		}
		catch( IllegalArgumentException e )
		{
		}
		assertEquals( 1, written.size() );

		HashSet<IpNet> nets = new HashSet<IpNet>();
		for( int i = 0; i < 2; i++ )
		{
			// Two separate instances with the same net and mask must be equal with equal hashes,
			// so the set keeps one.
			IpNet net = new IpNet();
			net.net = 0xC0A80000L;
			net.mask = 24;
			nets.add( net );
		}
		assertEquals( 1, nets.size() );
	}

	/**
	 * Wraps the XML string as UTF-8 bytes.
	 */
	private static ByteArrayInputStream stream( String xml )
	{
		return new ByteArrayInputStream( xml.getBytes( StandardCharsets.UTF_8 ) );
	}
}
