/*
 * Adds a title to an Id; the title is exposed as an XML attribute and also serves as the text of
 * toString.
 */
package ru.seltevo.common.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Бизнес-объект с идентификатором и заголовком.
 */
@XmlType( name = "idTitle" )
public class IdTitle
    extends Id
{
	/**
	 * XmlTransient keeps JAXB from mapping the field as well as the annotated getter, so the title
	 * appears once.
	 */
	@XmlTransient
	protected String title;

	public IdTitle()
	{
	}

	public IdTitle( final int id, final String title )
	{
		super( id );
		this.title = title;
	}

	@XmlAttribute
	public String getTitle()
	{
		return title;
	}

	public void setTitle( final String title )
	{
		this.title = title;
	}

	@Override
	public String toString()
	{
		return title;
	}
}
