/*
 * Stores named values in a map, mostly as strings, with typed getters and setters that convert
 * through text. Document values are stored as they are and are left out of XML output. saveToXML
 * writes each string value as an attribute of a new element named elementName, and loadFromXML
 * puts every attribute of an element back into the map. A blank string removes its key, so a
 * missing key and a blank value both read as "". The protected keys set is separate from the map,
 * and only getAllKey exposes it.
 */
package seltevo.billing.common;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Базовый класс для всех данных которые хранят в себе набор пар key/value
 */
public class ModelItem implements Serializable
{
	/**
	 * Holds String or Document values. getValue casts to String, so it throws ClassCastException
	 * on a key that holds a Document.
	 */
	private Map<String, Object> values = new HashMap<String, Object>();

	private String elementName = null;

	protected Set<String> keys = new HashSet<String>();
	
	/**
	 * Leaves elementName null, and saveToXML uses that as the tag name.
	 */
	protected ModelItem()
	{
	}
		
	/**
	 * @param elementName - tag which use for mark model item in xml serialization
	 */
	public ModelItem( String elementName )
	{
		this.elementName = elementName;
	}
	
	public String getValue( String key )
	{
		String ret = (String)values.get( key );
		return ret == null ? "" : ret;
	}
	
	public int getIntValue( String key )
	{
		String value = getValue( key );
		// A missing key gives 0. Non-numeric text throws NumberFormatException.
		return value.equals( "" ) ? 0 : Integer.parseInt( value );
	}
	
	public Date getDateValue( String key )
	{
		return TimeUtils.convertStringToDate( getValue( key ) );
	}

	
	public void setValue( String key, Date date )
	{
		// Stored as day.month.year text, so the time of day is dropped.
		setValue( key, TimeUtils.format( date, "dd.MM.yyyy" ) );
	}
	
	public boolean getBooleanValue( String key )
	{
		String value = getValue( key );
		if( value == null )
			return false;
		// Only "true", in any letter case, gives true. A missing key reads as "" and gives false.
		return new Boolean( value ).booleanValue();
	}
	
	public Document getXMLValue( String key )
	{
		return (Document)values.get( key );
	}
	
	public void setValue( String key, String value )
	{
		// A blank value deletes the key, so hasValue then reports false.
		if( Utils.isBlankString( value ) )
			values.remove( key );
		else
			values.put( key, value );
	}	
	
	public void setValue( String key, int value )
	{
		setValue( key, String.valueOf( value ) );
	}
	
	public void setValue( String key, boolean value )
	{
		setValue( key, String.valueOf( value ) );
	}
	
	public void setValue( String key, Document doc )
	{
		// Documents bypass the blank check and are skipped by saveAttributes.
		values.put( key, doc );
	}
	
	public BigDecimal getDecimalValue( String key )
	{
		// A missing key yields "", which BigDecimal rejects with NumberFormatException.
		return new BigDecimal( getValue( key ) );
	}

	
	public void setValue( String key, BigDecimal value )
	{
		setValue( key, value.toString() );
	}
	
	public Element saveToXML( Element root ) 
	{
		// The element is created in root's owner document and appended as root's last child.
		Element node = root.getOwnerDocument().createElement( elementName );
		root.appendChild( node );
		saveAttributes( node );
		return node;
	}
	
	private void saveAttributes( Element node ) 
	{
		Iterator<String> keys = values.keySet().iterator();
		while( keys.hasNext() )
		{
			String key = keys.next();
			// Non-String entries such as Documents are not written as attributes.
			String value = values.get( key ) instanceof String ? (String)values.get( key ) : null;
			if( value == null )
				continue;
			
			node.setAttribute( key, value );
		}
	}
	
	
	public void loadFromXML( Element element ) 
	{
		NamedNodeMap attributes = element.getAttributes();
		
		for( int i = 0; i < attributes.getLength(); i++ )
		{
			Node attr = attributes.item( i );
			String key = attr.getNodeName();
			String value = attr.getNodeValue();
			
			// Unlike setValue, blank attribute values are stored too. Existing keys are
			// overwritten and other keys are kept.
			values.put(  key, value );
		}
	}

	
	public boolean hasValue( String key )
	{
		if( values.containsKey( key ) && values.get( key ) != null )
			return true;
		else
			return false;
	}
	
	public void removeValue( String key )
	{
		values.remove( key );
	}
	
	public String getElementName()
	{
		return elementName;
	}
	
	/**
	 * @return - возвращает набор ключей на которых было установлено значение
	 */
	public Set<String> getAllowKeys()
	{
		// Returns the map's live key view, so removing from it removes stored values.
		return values.keySet();
	}
	
	/*
	 * Возвращает список всех ключей 
	 */
	public Set<String> getAllKey()
	{
		return keys;
	}
}
