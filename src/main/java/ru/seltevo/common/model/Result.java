/*
 * Carries a query result through JAXB as a namespaced result root element, with the list, the
 * paging data and extra attributes as its properties.
 */
package ru.seltevo.common.model;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import ru.seltevo.common.xml.MapAdapters;

/**
 * Результат выборки: список, страница и дополнительные атрибуты.
 */
@XmlRootElement( name = "result", namespace = "http://common.seltevo.ru" )
public class Result<T>
{
	private List<T> list;
	private Page page;
	private Map<String, Object> attributes;

	/**
	 * Page and attributes stay null unless set; the constructors fill only the list and the page.
	 */
	public Result()
	{
	}

	public Result( final List<T> list )
	{
		this.list = list;
	}

	public Result( final List<T> list, final Page page )
	{
		this.list = list;
		this.page = page;
	}

	/**
	 * Marshalled as one list element wrapping one item element per entry.
	 */
	@XmlElementWrapper( name = "list" )
	@XmlElement( name = "item" )
	public List<T> getList()
	{
		return list;
	}

	public void setList( final List<T> list )
	{
		this.list = list;
	}

	public Page getPage()
	{
		return page;
	}

	public void setPage( final Page page )
	{
		this.page = page;
	}

	@XmlJavaTypeAdapter( MapAdapters.StringMapAdapter.class )
	public Map<String, Object> getAttributes()
	{
		return attributes;
	}

	public void setAttributes( final Map<String, Object> attributes )
	{
		this.attributes = attributes;
	}
}
