/*
 * Checks JAXB round trips of the common model types: a paged Result with attributes written into a
 * DOM element and read back, a MapHolder through MapAdapter, and JAXBMarshaller output for a plain
 * list and for a JAXBElement. Each test writes with one API and reads with JAXBUtils or
 * javax.xml.bind.JAXB, so both sides must agree on the element layout.
 */
package ru.seltevo.common.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.io.StringWriter;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.JAXB;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.MapHolder;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;

public class JAXBUtilsTest
{
	/** A Result of IdTitle rows with its page and attributes goes to DOM under /data and back. */
	@Test
	public void resultRoundTrip()
	{
		// The page count is never set, yet 3 is expected back: 5 records at 2 per page, rounded
		// up.
		Page page = new Page();
		page.setPageSize( 2 );
		page.setRecordCount( 5 );
		Result<IdTitle> result = new Result<IdTitle>( Arrays.asList( new IdTitle( 1, "один" ), new IdTitle( 2, "два" ) ), page );
		// The attributes mix a string, a list and a LocalDate, and each must come back as that
		// Java type, not as text.
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put( "name", "value" );
		attributes.put( "list", Arrays.asList( "a", "b" ) );
		attributes.put( "date", LocalDate.of( 2024, 2, 29 ) );
		result.setAttributes( attributes );

		Document doc = XMLUtils.newDocument();
		Element data = XMLUtils.createElement( doc, "data" );
		// Writes under the data element inside doc; unmarshalResult is then handed the whole
		// document, not the element.
		JAXBUtils.marshal( result, IdTitle.class, data );

		Result<IdTitle> back = JAXBUtils.unmarshalResult( doc, IdTitle.class );
		assertEquals( 2, back.getList().size() );
		assertEquals( 2, back.getList().get( 1 ).getId() );
		assertEquals( "два", back.getList().get( 1 ).getTitle() );
		assertEquals( 5, back.getPage().getRecordCount() );
		assertEquals( 3, back.getPage().getPageCount() );
		assertEquals( "value", back.getAttributes().get( "name" ) );
		assertEquals( Arrays.asList( "a", "b" ), back.getAttributes().get( "list" ) );
		assertEquals( LocalDate.of( 2024, 2, 29 ), back.getAttributes().get( "date" ) );
	}

	/** MapAdapter keeps the kind of each map, nested maps included. */
	@Test
	public void mapsThroughMapAdapter()
	{
		// The inner TreeMap holds its keys sorted (a, b) while the outer LinkedHashMap holds
		// insertion order (z, y); the checks below expect each class and order to survive.
		Map<String, Object> inner = new TreeMap<String, Object>();
		inner.put( "b", 2 );
		inner.put( "a", 1 );
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put( "z", inner );
		map.put( "y", "text" );
		MapHolder<String, Object> holder = new MapHolder<String, Object>();
		holder.setMap( map );

		StringWriter xml = new StringWriter();
		JAXBUtils.marshal( holder, new StreamResult( xml ) );
		MapHolder<?, ?> back = JAXB.unmarshal( new StringReader( xml.toString() ), MapHolder.class );

		assertEquals( LinkedHashMap.class, back.getMap().getClass() );
		assertEquals( Arrays.asList( "z", "y" ), Arrays.asList( back.getMap().keySet().toArray() ) );
		assertEquals( TreeMap.class, back.getMap().get( "z" ).getClass() );
		assertEquals( inner, back.getMap().get( "z" ) );
	}

	/** The marshaller wraps a plain list into a Result and writes a fragment. */
	@Test
	public void marshallerWrapsList()
		throws Exception
	{
		// Built with an empty set of extra classes; the plain list of IdTitle is still written,
		// wrapped into a Result.
		JAXBMarshaller marshaller = new JAXBMarshaller( new ru.seltevo.common.xml.strategy.ActionMarshallerStrategy(), Collections.<Class<?>>emptySet() );
		StringWriter xml = new StringWriter();
		marshaller.marshal( Arrays.asList( new IdTitle( 3, "три" ) ), null, new StreamResult( xml ) );
		String text = xml.toString();
		// No XML declaration is expected, so the text can be wrapped in data and parsed as a
		// single document.
		assertEquals( -1, text.indexOf( "<?xml" ) );
		Document doc = XMLUtils.parseDocument( new java.io.ByteArrayInputStream( ( "<data>" + text + "</data>" ).getBytes( "UTF-8" ) ) );
		Result<IdTitle> back = JAXBUtils.unmarshalResult( doc, IdTitle.class );
		assertEquals( "три", back.getList().get( 0 ).getTitle() );
		// A bare list carries no page, so none comes back.
		assertNull( back.getPage() );
	}

	/** The marshaller writes a given JAXBElement as it is, under its own name. */
	@Test
	public void marshallerWritesElement()
		throws Exception
	{
		JAXBMarshaller marshaller = new JAXBMarshaller( new ru.seltevo.common.xml.strategy.ActionMarshallerStrategy(), Collections.<Class<?>>emptySet() );
		StringWriter xml = new StringWriter();
		// The element is named item, and JAXB.unmarshal reads it back by the given type rather
		// than by root name.
		marshaller.marshal( new JAXBElement<IdTitle>( new QName( "item" ), IdTitle.class, new IdTitle( 4, "four" ) ), null, new StreamResult( xml ) );
		IdTitle back = JAXB.unmarshal( new StringReader( xml.toString() ), IdTitle.class );
		assertEquals( "four", back.getTitle() );
	}
}
