/*
 * Keeps a list of values for each key, in insertion order. Each value carries a range read through
 * a Ranger. Lookups find values whose range holds a point, intersects a query range or contains
 * it. They scan the key's list from the front (first) or from the back (last) and return null when
 * the key is absent or nothing matches. Bounds come from the Ranger, and the range tests are done
 * by RangeUtils.
 */
package ru.seltevo.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.common.RangeUtils;

public final class RangeListMap<K,V, C extends Comparable<C>> {
	private final Map<K, List<V>> listsByKey;
	private final Ranger<V, C> ranger;
	
	public RangeListMap(Ranger<V, C> ranger) {
		this.listsByKey = new HashMap<>();
		this.ranger = ranger;
	}

	public RangeListMap(Ranger<V, C> ranger, int size) {
		this.listsByKey = new HashMap<>(size);
		this.ranger = ranger;
	}
	
	public void add(K key, V value) {
		List<V> list = listsByKey.get(key);
		if (list == null) {
			// A list is created on the first add for a key, so a stored key never maps to null.
			// Duplicate values are kept.
			listsByKey.put(key, list = new ArrayList<>());
		}
		list.add(value);
	}
	
	public List<V> remove(K key) {
		return listsByKey.remove(key);
	}
	
	public boolean remove(K key, V value) {
		List<V> list = listsByKey.get(key);
		if (list != null) {
			if (list.remove(value)) {
				// Dropping the emptied list keeps get(key) returning null rather than an empty
				// list.
				if (list.size() == 0) {
					listsByKey.remove(key);
				}
				return true;
			}
			return false;
		} else {
			return false;
		}
	}
	
	public List<V> get(K key) {
		// Returns the stored list itself, not a copy, so changes to it change the map.
		return listsByKey.get(key);
	}
	
	/**
	 * Same as getFirst.
	 */
	public V get(K key, C point) {
		return getFirst(key, point);
	}
	
	public V getFirst(K key, C point) {
		List<V> list = listsByKey.get(key);
		if (list != null) {
			for (int i = 0, len = list.size(); i < len; i++) {
				V value = list.get(i);
				// The point is tested as the range [point, point] against the value's bounds.
				if (RangeUtils.inRange(point, point, ranger.getMinValue(value), ranger.getMaxValue(value))) {
					return value;
				}
			}
		}
		return null;
	}

	public V getLast(K key, C point) {
		List<V> list = listsByKey.get(key);
		if (list != null) {
			for (int i = list.size() - 1; i >= 0; i--) {
				V value = list.get(i);
				if (RangeUtils.inRange(point, point, ranger.getMinValue(value), ranger.getMaxValue(value))) {
					return value;
				}
			}
		}
		return null;
	}
	
	public V getFirstIntersects(K key, C minValue, C maxValue) {
		List<V> list = listsByKey.get(key);
		if (list != null) {
			for (int i = 0, len = list.size(); i < len; i++) {
				V value = list.get(i);
				if (RangeUtils.intersects(minValue, maxValue, ranger.getMinValue(value), ranger.getMaxValue(value))) {
					return value;
				}
			}
		}
		return null;
	}
	
	public V getLastIntersects(K key, C minValue, C maxValue) {
		List<V> list = listsByKey.get(key);
		if (list != null) {
			for (int i = list.size() - 1; i >= 0; i--) {
				V value = list.get(i);
				if (RangeUtils.intersects(minValue, maxValue, ranger.getMinValue(value), ranger.getMaxValue(value))) {
					return value;
				}
			}
		}
		return null;
	}
	
	public V getFirstContains(K key, C minValue, C maxValue) {
		List<V> list = listsByKey.get(key);
		if (list != null) {
			for (int i = 0, len = list.size(); i < len; i++) {
				V value = list.get(i);
				// Query range first, then the value's bounds; swapping them would test the
				// opposite containment.
				if (RangeUtils.inRange(minValue, maxValue, ranger.getMinValue(value), ranger.getMaxValue(value))) {
					return value;
				}
			}
		}
		return null;
	}
	
	public V getLastContains(K key, C minValue, C maxValue) {
		List<V> list = listsByKey.get(key);
		if (list != null) {
			for (int i = list.size() - 1; i >= 0; i--) {
				V value = list.get(i);
				if (RangeUtils.inRange(minValue, maxValue, ranger.getMinValue(value), ranger.getMaxValue(value))) {
					return value;
				}
			}
		}
		return null;
	}
	
	public void clear() {
		listsByKey.clear();
	}
}
