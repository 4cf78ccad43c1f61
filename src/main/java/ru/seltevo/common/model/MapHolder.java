/*
 * Holds a map in a bean property so that JAXB can marshal it through MapAdapters.MapAdapter.
 */
package ru.seltevo.common.model;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import ru.seltevo.common.xml.MapAdapters;

/**
 * Обёртка Map для передачи через JAXB (например, в Holder веб-сервиса).
 */
public class MapHolder<K, V>
{
	/**
	 * The map starts empty, so getMap stays non-null unless setMap(null) is called.
	 */
	private Map<K, V> map = new HashMap<K, V>();

	@XmlElement
	@XmlJavaTypeAdapter( MapAdapters.MapAdapter.class )
	public Map<K, V> getMap()
	{
		return map;
	}

	public void setMap( final Map<K, V> map )
	{
		this.map = map;
	}
}
