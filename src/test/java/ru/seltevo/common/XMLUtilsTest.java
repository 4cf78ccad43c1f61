/*
 * Checks the XMLUtils helpers on one small document. It covers XPath selection of elements, text
 * and attributes with defaults, building a new document, and a streaming reader that yields start
 * tags on an exact path. The shared XML places one row inside another, a row after the table and
 * an x between rows, so both XPath and the streaming path must tell levels apart.
 */
package ru.seltevo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.events.StartElement;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLUtilsTest
{
	private static final String XML = "<data><table><row id=\"1\"><row id=\"inner\"/></row><x/><row id=\"2\"/></table><row id=\"out\"/></data>";

	/** XPath helpers over a parsed document, and elements created under a parent. */
	@Test
	public void selectAndCreate()
		throws Exception
	{
		Document doc = XMLUtils.parseDocument( new ByteArrayInputStream( XML.getBytes( "UTF-8" ) ) );
		// The absolute path matches only rows directly under table, so neither the nested inner
		// row nor the out row is counted.
		List<Element> rows = XMLUtils.selectElements( doc, "/data/table/row" );
		assertEquals( 2, rows.size() );
		assertEquals( "2", rows.get( 1 ).getAttribute( "id" ) );
		assertEquals( "out", XMLUtils.selectElement( doc, "/data/row" ).getAttribute( "id" ) );
		assertNull( XMLUtils.selectElement( doc, "/data/none" ) );
		// data has only element children and no text node, so the default comes back.
		assertEquals( "def", XMLUtils.selectText( doc, "/data/text()", "def" ) );
		assertEquals( "1", XMLUtils.getAttribute( rows.get( 0 ), "id", null ) );
		// A missing attribute gives the default that was passed, here null.
		assertNull( XMLUtils.getAttribute( rows.get( 0 ), "title", null ) );

		Document message = XMLUtils.newDocument();
		// On an empty document the new element becomes the root, and getMessage returns its text.
		XMLUtils.createElement( message, "data" ).setTextContent( "ok" );
		assertEquals( "ok", Utils.getMessage( message ) );
	}

	/** The path iterator yields the matching start tags only, not their descendants or other levels. */
	@Test
	public void pathIteratorOverEvents()
		throws Exception
	{
		XMLUtils.BGXMLEventReader reader = new XMLUtils.BGXMLEventReader( XMLInputFactory.newInstance().createXMLEventReader( new StringReader( XML ) ) );
		List<String> ids = new ArrayList<String>();
		// iterable walks the event stream and yields each start tag found on the given path; the
		// loop collects their ids.
		for( StartElement row : reader.iterable( "/data/table/row" ) )
		{
			ids.add( row.getAttributeByName( new javax.xml.namespace.QName( "id" ) ).getValue() );
		}
		assertEquals( "[1, 2]", ids.toString() );
	}

	/** After a matched parent closes, a same-named element under another parent is not yielded. */
	@Test
	public void pathIteratorLeavesClosedParent()
		throws Exception
	{
		XMLUtils.BGXMLEventReader reader = new XMLUtils.BGXMLEventReader( XMLInputFactory.newInstance().createXMLEventReader(
			new StringReader( "<data><table><row/></table><list><row/></list></data>" ) ) );
		int count = 0;
		for( StartElement row : reader.iterable( "/data/table/row" ) )
		{
			count++;
		}
		// The row under list sits at the same depth as the table row. A count of 1 shows the match
		// needs every parent name, not just the depth.
		assertEquals( 1, count );
	}
}
