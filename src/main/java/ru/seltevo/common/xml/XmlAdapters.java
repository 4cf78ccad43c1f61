/*
 * Groups small JAXB-bindable holders used when values are written to XML: a list holder, an
 * untyped collection holder and a LocalDate holder, plus an adapter that writes LocalDate as ISO
 * text. Every holder's XmlSeeAlso lists the same wrapper and entry classes from MapAdapters and
 * this class, so whichever holder enters a JAXBContext pulls in all the others and nested values
 * of those types can be marshalled.
 */
package ru.seltevo.common.xml;

import java.time.LocalDate;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Сериализуемые обёртки значений для {@link MapAdapters}: списки, коллекции и даты.
 */
public class XmlAdapters {

	/**
	 * Gives callers the wrapped list without tying them to a concrete wrapper class.
	 */
	public interface ListHolder<E> {
		List<E> getList();
	}

	@XmlSeeAlso({MapAdapters.MapWrapper.class, MapAdapters.SortedMapWrapper.class, MapAdapters.LinkedMapWrapper.class, ListWrapper.class, CollectionWrapper.class, MapAdapters.ObjectEntry.class, MapAdapters.StringEntry.class, LocalDateWrapper.class})
	public static class ListWrapper<E> implements ListHolder<E> {

		// Public field that JAXB binds; the XML element takes the field name.
		public List<E> item;

		// JAXB needs this no-argument constructor to create the object when unmarshalling.
		public ListWrapper() {
		}

		public ListWrapper(List<E> item) {
			this.item = item;
		}

		// Transient so the list is written once, through the item field, and not again through
		// this getter.
		@XmlTransient
		@Override
		public List<E> getList() {
			return item;
		}
	}

	@XmlSeeAlso({MapAdapters.MapWrapper.class, MapAdapters.SortedMapWrapper.class, MapAdapters.LinkedMapWrapper.class, ListWrapper.class, CollectionWrapper.class, MapAdapters.ObjectEntry.class, MapAdapters.StringEntry.class, LocalDateWrapper.class})
	public static class CollectionWrapper {

		// Elements are typed Object, so each item's runtime class must be known to the context,
		// which the XmlSeeAlso list supplies.
		public Collection<Object> items;
	}

	@XmlSeeAlso({MapAdapters.MapWrapper.class, MapAdapters.SortedMapWrapper.class, MapAdapters.LinkedMapWrapper.class, ListWrapper.class, CollectionWrapper.class, MapAdapters.ObjectEntry.class, MapAdapters.StringEntry.class, LocalDateWrapper.class})
	public static class LocalDateWrapper {

		// Written as ISO text through the adapter below instead of as a bean.
		@XmlJavaTypeAdapter(LocalDateAdapter.class)
		public LocalDate date;
	}

	/**
	 * LocalDate в формате ISO (yyyy-MM-dd).
	 */
	public static class LocalDateAdapter extends XmlAdapter<String, LocalDate> {

		@Override
		public LocalDate unmarshal(String v) {
			// Null passes through; text not in ISO form makes LocalDate.parse throw
			// DateTimeParseException.
			return v != null ? LocalDate.parse(v) : null;
		}

		@Override
		public String marshal(LocalDate v) {
			// LocalDate.toString gives the ISO form, which unmarshal reads back to an equal date.
			return v != null ? v.toString() : null;
		}
	}
}
