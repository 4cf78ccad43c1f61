package ru.seltevo.common.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Мапа ключ-(список значений) с семантикой copy-on-write
 * @param <K> тип ключа
 * @param <V> тип значения
 */
public class CopyOnWriteListMap<K, V> {
	
	/**
	 * Holders are replaced, never changed after being stored. Every writer copies items, changes
	 * the copy and swaps it in with a compare-and-set.
	 */
	private final ConcurrentMap<K, ListHolder<V>> lists;

	/**
	 * Pairs the list with the view handed to callers, so get and entrySet can return it without
	 * copying.
	 */
	static final class ListHolder<V> {
		final List<V> items;
		final List<V> view;

		/**
		 * Used for lists that are already immutable, such as a singleton list, so no wrapper is
		 * added around them.
		 */
		public ListHolder(List<V> items, boolean useBaseList) {
			this.items = items;
			this.view = items;
		}

		public ListHolder(List<V> items) {
			this.items = items;
			this.view = Collections.unmodifiableList(items);
		}
	}

	public CopyOnWriteListMap(int mapCaacity, int listCapacity) {
		lists = new ConcurrentHashMap<K, ListHolder<V>>(mapCaacity);
	}

	public List<V> get(K key) {
		ListHolder<V> lh = lists.get(key);
		return (lh != null) ? lh.view : null;
	}

	/**
	 * Добавить значение в коллекцию по ключу
	 * @param key ключ
	 * @param value значение
	 */
	public void add(K key, V value) {
		// Duplicates are allowed here. The loop repeats whenever another writer replaced or
		// created the holder first.
		for(;;) {
			ListHolder<V> h = lists.get(key);
			if (h != null) {
				ListHolder<V> clone = new ListHolder<V>(new ArrayList<V>(h.items.size()));
				clone.items.addAll(h.items);
				if (clone.items.add(value)) {
					// Holders compare by identity, so replace fails if any other writer swapped
					// the holder since get.
					if (lists.replace(key, h, clone)) {
						return;
					} else {
						continue;
					}
				}
			} else {
				// The first value for a key is stored as an immutable singleton list. The next add
				// copies it into an ArrayList.
				ListHolder<V> newHolder = new ListHolder<V>(Collections.singletonList(value), true);
				if(lists.putIfAbsent(key, newHolder) == null) {
					return;
				} else {
					continue;
				}
			}
		}
	}

	/**
	 * Добавить значение в коллекцию по ключу, если его там нет
	 * @param key ключ
	 * @param value значение
	 * @return true, если значение добавлено. false, если такое значение уже в коллекции
	 */
	public boolean addIfAbsent(K key, V value) {
		// Same retry scheme as add, but the scan for an equal value is repeated on each pass
		// against the latest holder. The value must not be null, since equals is called on it.
		for(;;) {
			ListHolder<V> h = lists.get(key);
			if (h != null) {
				List<V> items = h.items;
				for (int i = 0, size = items.size(); i < size; i++) {
					if (value.equals(items.get(i))) {
						return false;
					}
				}

				ListHolder<V> clone = new ListHolder<V>(new ArrayList<V>(h.items.size() + 1));
				clone.items.addAll(h.items);
				if (clone.items.add(value)) {
					if (lists.replace(key, h, clone)) {
						return true;
					} else {
						continue;
					}
				}
			} else {
				ListHolder<V> newHolder = new ListHolder<V>(Collections.singletonList(value), true);
				if(lists.putIfAbsent(key, newHolder) == null) {
					return true;
				} else {
					continue;
				}
			}
		}
	}

	/**
	 * Удалить значение из коллекции по ключу
	 * @param key ключ
	 * @param value значение
	 * @return true, если значение удалено, false, если такой value не был в коллекции
	 */
	public boolean remove(K key, V value) {
		for(;;) {
			ListHolder<V> c = lists.get(key);
			if (c == null) {
				return false;
			} else {
				// Copy first so the stored list is left untouched if the compare-and-set below
				// fails.
				ListHolder<V> h = new ListHolder<V>(new ArrayList<V>(c.items));
				if (h.items.remove(value)) {
					// An emptied list removes the key, so get returns null rather than an empty
					// list.
					if (h.items.size() == 0) {
						if (lists.remove(key, c)) {
							return true;
						} else {
							continue;
						}
					} else {
						if (lists.replace(key, c, h)) {
							return true;
						} else {
							continue;
						}
					}
				} else {
					return false;
				}
			}
		}
	}

	/**
	 * Удалить все значения по ключу
	 * @param key ключ коллекции
	 * @return удаленная коллекция значений, либо null
	 */
	public List<V> remove(K key) {
		// The returned view stays valid, because holders are never changed after being stored.
		ListHolder<V> h = lists.remove(key);
		return (h != null) ? h.view : null;
	}
	
	public void clear() {
		lists.clear();
	}

	/**
	 * Live view over the underlying map. Iterator removal deletes a whole key, and setValue always
	 * throws.
	 */
	public Set<Entry<K, List<V>>> entrySet() {
		return new AbstractSet<Entry<K,List<V>>>() {
			final Set<Entry<K, ListHolder<V>>> entries = lists.entrySet();

			@Override
			public Iterator<Entry<K, List<V>>> iterator() {
				final Iterator<Entry<K, ListHolder<V>>> it = entries.iterator();
				return new Iterator<Entry<K,List<V>>>() {
					@Override
					public boolean hasNext() {
						return it.hasNext();
					}

					@Override
					public Entry<K, List<V>> next() {
						final Entry<K, ListHolder<V>> entry = it.next();
						return new Entry<K, List<V>>() {
							@Override
							public K getKey() {
								return entry.getKey();
							}
							@Override
							public List<V> getValue() {
								return getList();
							}
							@Override
							public List<V> setValue(List<V> value) {
								return setList(value);
							}
							public List<V> getList() {
								return entry.getValue().view;
							}
							public List<V> setList(List<V> value) {
								throw new UnsupportedOperationException();
							}
						};
					}
					@Override
					public void remove() {
						it.remove();
					}
				};
			}

			@Override
			public int size() {
				return entries.size();
			}
		};
	}

	public int size() {
		return lists.size();
	}
	
	public boolean containsKey(Object key) {
		return lists.containsKey(key);
	}
}
