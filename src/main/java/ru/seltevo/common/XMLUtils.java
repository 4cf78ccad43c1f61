/*
 * Static helpers for building and parsing DOM documents, running XPath lookups and reading XML
 * through StAX. The checked exceptions these APIs throw are rethrown wrapped in
 * BGRuntimeException, so callers handle no checked XML exceptions. BGXMLEventReader keeps a
 * running depth of the tags it has consumed.
 */
package ru.seltevo.common;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.util.EventReaderDelegate;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.common.xml.NodeListElementIterator;

/**
 * Функции работы с XML: DOM, XPath, StAX. Проверяемые исключения оборачиваются в BGRuntimeException.
 */
public class XMLUtils
{
	static final Pattern slashPattern = Pattern.compile( "/" );

	public static Document newDocument()
	{
		try
		{
			return newDocumentBuilderFactory().newDocumentBuilder().newDocument();
		}
		catch( Exception e )
		{
			throw new BGRuntimeException( e );
		}
	}

	public static Document parseDocument( InputStream is )
	{
		try
		{
			return newDocumentBuilderFactory().newDocumentBuilder().parse( is );
		}
		catch( Exception e )
		{
			throw new BGRuntimeException( e );
		}
	}

	/**
	 * Namespace awareness keeps the namespace URIs and local names of parsed elements. A new
	 * factory is built on every call, so no factory or builder is shared between callers.
	 */
	private static DocumentBuilderFactory newDocumentBuilderFactory()
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware( true );
		return factory;
	}

	/**
	 * Создаёт элемент name и добавляет его в конец parent.
	 */
	public static Element createElement( Node parent, String name )
	{
		// getOwnerDocument gives null for a Document, so a Document passed as parent is used
		// directly.
		Document doc = parent instanceof Document ? (Document)parent : parent.getOwnerDocument();
		Element element = doc.createElement( name );
		parent.appendChild( element );
		return element;
	}

	/**
	 * Значение атрибута или defaultValue, если атрибута нет.
	 */
	public static String getAttribute( Element element, String name, String defaultValue )
	{
		// DOM getAttribute returns an empty string for a missing attribute, so hasAttribute is
		// what tells an absent attribute from an empty one.
		return element.hasAttribute( name ) ? element.getAttribute( name ) : defaultValue;
	}

	private static Object evaluate( Node node, String xpath, javax.xml.namespace.QName type )
	{
		try
		{
			return XPathFactory.newInstance().newXPath().evaluate( xpath, node, type );
		}
		catch( XPathExpressionException e )
		{
			throw new BGRuntimeException( e );
		}
	}

	/**
	 * Текст узла по XPath или defaultValue, если узел не найден.
	 */
	public static String selectText( Node node, String xpath, String defaultValue )
	{
		Node result = (Node)evaluate( node, xpath, XPathConstants.NODE );
		// getTextContent joins the text of all descendants, so the result for an element includes
		// the text of its nested elements.
		return result != null ? result.getTextContent() : defaultValue;
	}

	/**
	 * Первый элемент по XPath или null.
	 */
	public static Element selectElement( Node node, String xpath )
	{
		return (Element)evaluate( node, xpath, XPathConstants.NODE );
	}

	public static List<Element> selectElements( Node node, String xpath )
	{
		List<Element> result = new ArrayList<Element>();
		NodeListElementIterator it = new NodeListElementIterator( (NodeList)evaluate( node, xpath, XPathConstants.NODESET ) );
		while( it.hasNext() )
		{
			result.add( it.next() );
		}
		return result;
	}

	/**
	 * XMLEventReader, который считает глубину вложенности прочитанных тегов.
	 */
	public static class BGXMLEventReader
	    extends EventReaderDelegate
	{
		/**
		 * Example: after reading <a><b> the depth is 2, after </b> it is 1, and after </a> it is
		 * 0.
		 */
		private int currentDepth = 0;

		public BGXMLEventReader( XMLEventReader reader )
		{
			super( reader );
		}

		public int getCurrentDepth()
		{
			return currentDepth;
		}

		/**
		 * Both nextEvent and next are overridden because each one goes separately to the wrapped
		 * reader, and counting only one would miss events read through the other. Only consumed
		 * events are counted; peek does not change the depth.
		 */
		@Override
		public XMLEvent nextEvent()
		    throws XMLStreamException
		{
			return count( super.nextEvent() );
		}

		@Override
		public Object next()
		{
			return count( (XMLEvent)super.next() );
		}

		private XMLEvent count( XMLEvent event )
		{
			if( event.isStartElement() )
			{
				currentDepth++;
			}
			else if( event.isEndElement() )
			{
				currentDepth--;
			}
			return event;
		}

		/**
		 * Начальные теги по пути вида "/data/table/row" ("*" - любой тег), начиная с текущей позиции.
		 */
		@SuppressWarnings("unchecked")
		public Iterable<StartElement> iterable( String path )
		{
			// The double cast through Iterable<?> is unchecked, so it relies on the iterator
			// yielding only StartElement objects.
			return (Iterable<StartElement>)(Iterable<?>)new XMLPathIterator( this, path );
		}
	}
}
