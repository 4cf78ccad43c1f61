package ru.seltevo.common.util;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Реализация ключ-(set значений) с семантикой copy-on-write
 * 
 * @param <K> тип ключа
 * @param <V> тип значения (множества)
 */
public class CopyOnWriteSetMap<K, V> {
	
	/**
	 * Holders are replaced, never changed after being stored. Writers copy the set, modify the
	 * copy and swap it in by compare-and-set.
	 */
	private final ConcurrentMap<K, SetHolder<V>> sets;
	/**
	 * Applies only to the set created with a key's first value. Later copies are sized by the
	 * HashSet copy constructor.
	 */
	private final int initialSize;

	static final class SetHolder<V> {
		final Set<V> items;
		final Set<V> view;

		public SetHolder(Set<V> items) {
			this.items = items;
			this.view = Collections.unmodifiableSet(items);
		}
	}

	public CopyOnWriteSetMap(int mapCaacity, int setInitialCapacity) {
		this.initialSize = setInitialCapacity;
		sets = new ConcurrentHashMap<K, SetHolder<V>>(mapCaacity);
	}

	public Set<V> get(K key) {
		SetHolder<V> lh = sets.get(key);
		return (lh != null) ? lh.view : null;
	}

	/**
	 * Добавить значение в коллекцию по ключу
	 * @param key ключ
	 * @param value значение
	 * @return true, если значение добавлено, false, если такое значение уже было в множестве по заданному ключу
	 */
	public boolean add(K key, V value) {
		for(;;) {
			SetHolder<V> h = sets.get(key);
			if (h != null) {
				// Copy before adding, so a failed replace leaves the stored set untouched. A value
				// already present returns false without writing.
				SetHolder<V> clone = new SetHolder<V>(new HashSet<V>(h.items));
				if (clone.items.add(value)) {
					// Holders compare by identity, so replace fails if any other writer swapped
					// the holder since get.
					if (sets.replace(key, h, clone)) {
						return true;
					} else {
						continue;
					}
				} else {
					return false;
				}
			} else {
				SetHolder<V> newHolder = new SetHolder<V>(new HashSet<V>(initialSize));
				newHolder.items.add(value);
				if(sets.putIfAbsent(key, newHolder) == null) {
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
			SetHolder<V> c = sets.get(key);
			if (c == null) {
				return false;
			} else {
				// Copy first; the stored set stays unchanged if the compare-and-set fails and the
				// loop retries.
				SetHolder<V> h = new SetHolder<V>(new HashSet<V>(c.items));
				if (h.items.remove(value)) {
					// An emptied set removes the key, so get returns null rather than an empty
					// set.
					if (h.items.size() == 0) {
						if (sets.remove(key, c)) {
							return true;
						} else {
							continue;
						}
					} else {
						if (sets.replace(key, c, h)) {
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
	
	public void clear() {
		sets.clear();
	}

	/**
	 * Live view over the map. setValue always throws, and iterator remove deletes the whole key.
	 */
	public Set<Entry<K, Set<V>>> entrySet() {
		return new AbstractSet<Entry<K,Set<V>>>() {
			final Set<Entry<K, SetHolder<V>>> entries = sets.entrySet();

			@Override
			public Iterator<Entry<K, Set<V>>> iterator() {
				final Iterator<Entry<K, SetHolder<V>>> it = entries.iterator();
				return new Iterator<Entry<K,Set<V>>>() {
					@Override
					public boolean hasNext() {
						return it.hasNext();
					}

					@Override
					public Entry<K, Set<V>> next() {
						final Entry<K, SetHolder<V>> entry = it.next();
						return new Entry<K, Set<V>>() {
							@Override
							public K getKey() {
								return entry.getKey();
							}
							@Override
							public Set<V> getValue() {
								return getSet();
							}
							@Override
							public Set<V> setValue(Set<V> set) {
								return setSet(set);
							}
							public Set<V> getSet() {
								return entry.getValue().view;
							}
							public Set<V> setSet(Set<V> set) {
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
}
