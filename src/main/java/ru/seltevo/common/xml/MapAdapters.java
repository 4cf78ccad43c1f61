/*
 * JAXB XmlAdapters that turn a Map into a wrapper bean holding a list of key/value entries, and
 * rebuild the Map on reading. AbstractMapAdapter is a template: subclasses supply the entry and
 * wrapper types, and each value passes through marshalObject, which boxes List, Collection and
 * LocalDate values into XmlAdapters wrappers. Its unmarshal reverses that into the map from
 * newMap. MapAdapter stands alone: it recurses into nested maps and picks a wrapper subclass
 * recording whether the map was sorted, insertion-ordered or plain. The repeated @XmlSeeAlso lists
 * bring all wrapper and entry types into any context reaching one of these classes, since values
 * are typed Object.
 */
package ru.seltevo.common.xml;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;

import ru.seltevo.common.model.KeyValue;

/**
 * Адаптеры для сериализации Map в XML, с сохранением типов КЛЮЧ-значение
 */
public class MapAdapters {

	@XmlType(name = "map")
	@XmlSeeAlso({MapWrapper.class, SortedMapWrapper.class, LinkedMapWrapper.class, XmlAdapters.ListWrapper.class, XmlAdapters.CollectionWrapper.class, ObjectEntry.class, StringEntry.class, XmlAdapters.LocalDateWrapper.class})
	@SuppressWarnings("rawtypes")
	static class MapWrapper implements XmlAdapters.ListHolder<ObjectEntry> {

		public List<ObjectEntry> entries;

		@XmlTransient
		public List<ObjectEntry> getList() {
			return entries;
		}

        public MapWrapper(List<ObjectEntry> l) {
            entries = l;
        }

        public MapWrapper() {
        }

    }

    /**
     * Differs from MapWrapper only in its XML type name, which is what lets
     * MapAdapter.unmarshalObject tell it apart and rebuild a TreeMap.
     */
    @XmlType(name = "sortedMap")
	@XmlSeeAlso({MapWrapper.class, SortedMapWrapper.class, LinkedMapWrapper.class, XmlAdapters.ListWrapper.class, XmlAdapters.CollectionWrapper.class, ObjectEntry.class, StringEntry.class, XmlAdapters.LocalDateWrapper.class})
	@SuppressWarnings("rawtypes")
	static final class SortedMapWrapper extends MapWrapper {
		public SortedMapWrapper(final List<ObjectEntry> l) { 
			super(l); 
		}
        public SortedMapWrapper() {
        }
	}

	/**
	 * Marks an insertion-ordered map, so reading restores a LinkedHashMap with entries in document
	 * order.
	 */
	@XmlType(name = "linkedMap")
	@XmlSeeAlso({MapWrapper.class, SortedMapWrapper.class, LinkedMapWrapper.class, XmlAdapters.ListWrapper.class, XmlAdapters.CollectionWrapper.class, ObjectEntry.class, StringEntry.class, XmlAdapters.LocalDateWrapper.class})
	@SuppressWarnings("rawtypes")
	static final class LinkedMapWrapper extends MapWrapper {
		public LinkedMapWrapper(final List<ObjectEntry> l) { 
			super(l); 
		}
        public LinkedMapWrapper() {
        }
	}

	@XmlSeeAlso({MapWrapper.class, SortedMapWrapper.class, LinkedMapWrapper.class, XmlAdapters.ListWrapper.class, XmlAdapters.CollectionWrapper.class, ObjectEntry.class, StringEntry.class, XmlAdapters.LocalDateWrapper.class})
	static abstract class EntryBase<K> {
		@XmlTransient
		public abstract K getKey();
		@XmlTransient
		public abstract Object getValue();
	}

	@XmlSeeAlso({MapWrapper.class, SortedMapWrapper.class, LinkedMapWrapper.class, XmlAdapters.ListWrapper.class, XmlAdapters.CollectionWrapper.class, ObjectEntry.class, StringEntry.class, XmlAdapters.LocalDateWrapper.class})
	static final class ObjectEntry extends EntryBase<Object> {
		@XmlElement
		public Object key;
		@XmlElement
		public Object value;

		public ObjectEntry() {
		}

		public ObjectEntry(final Object k, final Object v) {
			this.key = k;
			this.value = v;
		}

		@Override
		@XmlTransient
		public Object getKey() {
			return key;
		}

		@Override
		@XmlTransient
		public Object getValue() {
			return value;
		}
	}

	/**
	 * W must expose its entries through ListHolder.getList, and every entry must be an EntryBase,
	 * because unmarshal casts each item to EntryBase.
	 */
	@SuppressWarnings("rawtypes")
	static abstract class AbstractMapAdapter<K, V, W extends XmlAdapters.ListHolder<?>, E extends EntryBase<K>> extends XmlAdapter<W, Map<K, V>> {

		/**
		 * construct an entry with from a pair of key and value.
		 */
		protected abstract E newEntry(K k, Object v);

		protected abstract W newWrapper(List<E> list);

		/**
		 * Overridable factory; the default HashMap does not keep the document's entry order.
		 */
		protected Map<K, V> newMap() {
			return new HashMap<K, V>();
		}

		@Override
		public final W marshal(final Map<K, V> v) throws Exception {
			if (v == null) {
				return null;
			}
			final List<E> list = new ArrayList<E>();
			// Only values pass through marshalObject; keys are stored as given, and a nested Map
			// value is not converted here.
			for (final Map.Entry<K, V> e : (Set<Map.Entry<K, V>>) v.entrySet()) {
				final E entry = newEntry(e.getKey(), marshalObject(e.getValue()));
				list.add(entry);
			}
			return newWrapper(list);
		}

		@Override
		public final Map<K, V> unmarshal(final W v) throws Exception {
			if (v == null) {
				return null;
			}
			final Map<K, V> map = newMap();
			final List<?> list = v.getList();
			if (list != null) {
				// Entries are put in list order, so for a duplicated key the last one wins; a null
				// list yields an empty map.
				for (int i = 0, n = list.size(); i < n; i++) {
					final EntryBase<K> entry = (EntryBase<K>) list.get(i);
					map.put(entry.getKey(), (V) unmarshalObject(entry.getValue()));
				}
			}
			return map;
		}

		/**
		 * Оборачивает коллекции и LocalDate в сериализуемые обёртки
		 */
		protected Object marshalObject(final Object value) {
			// List is tested before Collection because every List is a Collection: lists go to
			// ListWrapper.item, other collections, e.g. a Set, to CollectionWrapper.items.
			if (value instanceof List) {	// коллекция в обёртке с аннотацией XmlSeeAlso:
				final XmlAdapters.ListWrapper lw = new XmlAdapters.ListWrapper();
				lw.item = (List<?>) value;
				return lw;
			}
			else if(value instanceof Collection<?>) {	// случай, когда в качестве value приходит сэт
				final XmlAdapters.CollectionWrapper lw = new XmlAdapters.CollectionWrapper();
				lw.items = (Collection) value;
				return lw;
			}
			else if(value instanceof LocalDate) {
				final XmlAdapters.LocalDateWrapper lw = new XmlAdapters.LocalDateWrapper();
				lw.date = (LocalDate) value;
				return lw;
			}
			else
				return value;
		}

		/**
		 * Inverse of marshalObject: each wrapper is replaced by the List, Collection or LocalDate
		 * it holds, and anything else is returned unchanged.
		 */
		protected Object unmarshalObject(final Object value) {
			if (value instanceof XmlAdapters.ListWrapper<?>) {
				return ((XmlAdapters.ListWrapper<?>) value).item;
			}
			else if(value instanceof XmlAdapters.CollectionWrapper) {
				return ((XmlAdapters.CollectionWrapper) value).items;
			}
			else if(value instanceof XmlAdapters.LocalDateWrapper) {
				return ((XmlAdapters.LocalDateWrapper) value).date;
			}
			else
				return value;
		}
	}

	/**
	 * The key is written as an XML attribute and the value as a child element.
	 */
	static class StringEntry extends EntryBase<String> {
		@XmlAttribute
		public String key;
		public Object value;

		public StringEntry() {
		}

		public StringEntry(final String key, final Object value) {
			this.key = key;
			this.value = value;
		}

		@XmlTransient
		public String getKeyString() {
			return key;
		}

		@Override
		@XmlTransient
		public Object getValue() {
			return value;
		}

		@Override
		@XmlTransient
		public String getKey() {
			return getKeyString();
		}

	}

	/**
	 * {@link Object} вместо <tt>V</tt>.
	 */
	@XmlSeeAlso({MapWrapper.class, XmlAdapters.CollectionWrapper.class, ObjectEntry.class, StringEntry.class, KeyValue.class, SortedMapWrapper.class, LinkedMapWrapper.class, XmlAdapters.LocalDateWrapper.class})
	public static class StringMapAdapter extends AbstractMapAdapter<String, Object, XmlAdapters.ListWrapper<StringEntry>, StringEntry> {

		// StringMapAdapter needs String keys; values go through AbstractMapAdapter, so a List or
		// LocalDate value survives the round trip, and reading gives a HashMap.
		@Override
		protected StringEntry newEntry(String k, Object v) {
			return new StringEntry(k, v);
		}

		@Override
		protected XmlAdapters.ListWrapper<StringEntry> newWrapper(List<StringEntry> list) {
			return new XmlAdapters.ListWrapper<>(list);
		}

	}

	@XmlSeeAlso({MapWrapper.class, XmlAdapters.CollectionWrapper.class, ObjectEntry.class, StringEntry.class, KeyValue.class, SortedMapWrapper.class, LinkedMapWrapper.class, XmlAdapters.LocalDateWrapper.class})
	public static class MapAdapter<K, V> extends XmlAdapter<MapWrapper, Map<K, V>> {

		@Override
        public final MapWrapper marshal(final Map<K, V> v) throws Exception {
			if (v == null) {
				return null;
			}
			// marshalObject returns a MapWrapper or one of its subclasses for any Map, so this
			// cast holds for every non-null argument.
			return (MapWrapper) marshalObject(v);
		}

		@SuppressWarnings("unchecked")
		@Override
		public final Map<K, V> unmarshal(final MapWrapper v) throws Exception {
			if (v == null) {
				return null;
			}
			return (Map<K, V>) unmarshalObject(v);
		}

		/**
		 * construct an entry with from a pair of key and value.
		 */
		protected ObjectEntry newEntry(K k, Object v) {
			return new ObjectEntry(k, v);
		}

		protected Object marshalObject(final Object value) {
			// Example: a TreeMap holding a LinkedHashMap value becomes a SortedMapWrapper with one
			// ObjectEntry whose value is a LinkedMapWrapper. Any other Map, including a HashMap,
			// becomes a plain MapWrapper.
			if (value instanceof Map<?, ?>) {
				@SuppressWarnings("rawtypes") final List<ObjectEntry> list = new ArrayList<ObjectEntry>();
				@SuppressWarnings("unchecked")
				final Map<K, V> v = (Map<K, V>) value;
				for (final Map.Entry<K, V> e : v.entrySet()) {
					final ObjectEntry entry = newEntry(e.getKey(), marshalObject(e.getValue()));
					list.add(entry);
				}
				if (value instanceof SortedMap<?, ?>) {
					return new SortedMapWrapper(list);
				}
				if (value instanceof LinkedHashMap<?, ?>) {
					return new LinkedMapWrapper(list);
				}
				return new MapWrapper(list);
			}
            if (value instanceof List) {	// коллекция в обёртке с аннотацией XmlSeeAlso:
                final XmlAdapters.ListWrapper lw = new XmlAdapters.ListWrapper();
                lw.item = (List<?>) value;
                return lw;
            }
            if(value instanceof Collection<?>) {	// случай, когда в качестве value приходит сэт
                final XmlAdapters.CollectionWrapper lw = new XmlAdapters.CollectionWrapper();
                lw.items = (Collection) value;
                return lw;
            }
            if(value instanceof LocalDate) {
                final XmlAdapters.LocalDateWrapper lw = new XmlAdapters.LocalDateWrapper();
                lw.date = (LocalDate) value;
                return lw;
            }
			return value;
		}

		@SuppressWarnings("rawtypes")
		protected Object unmarshalObject(final Object value) {
			if (value instanceof MapWrapper) {
				final Map<Object, Object> map;
                // A TreeMap is rebuilt with natural ordering, since the wrapper carries no
                // comparator, so its keys must be mutually comparable.
                if (value instanceof SortedMapWrapper) {
                    map = new TreeMap<Object, Object>();
				}
				else {
					if (value instanceof LinkedMapWrapper) {
						map = new LinkedHashMap<Object, Object>();
					}
					else {
						map = new HashMap<Object, Object>();
					}
				}
				final MapWrapper v = (MapWrapper) value;
				if (v.entries != null) {
					// Keys are used as read while values are unwrapped recursively; a later
					// duplicate key overwrites an earlier one.
					for (int i = 0, n = v.entries.size(); i < n; i++) {
						final ObjectEntry entry = v.entries.get(i);
						map.put(entry.key, unmarshalObject(entry.value));
					}
				}
				return map;
			}
			if (value instanceof XmlAdapters.ListWrapper<?>) {
				return ((XmlAdapters.ListWrapper) value).item;
			}
			else if(value instanceof XmlAdapters.CollectionWrapper) {
				return ((XmlAdapters.CollectionWrapper) value).items;
			}
			else if(value instanceof XmlAdapters.LocalDateWrapper) {
				return ((XmlAdapters.LocalDateWrapper) value).date;
			}
            
			return value;
		}
	}
}
