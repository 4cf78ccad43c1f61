package ru.seltevo.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import ru.seltevo.common.RangeUtils;

/**
 * Реализация кеша объектов V, соответствующих определенному запросу диапазона C
 *
 * @param <K> тип ключа
 * @param <V> тип значения
 * @param <C> тип интервалов
 */
public final class CopyOnWriteRangeListMap<K, V, C extends Comparable<C>> {

	private final Ranger<V, C> ranger;
	/**
	 * Stored lists are treated as immutable once put in the map. add and remove always build a new
	 * list and swap it in by compare-and-set.
	 */
	private final ConcurrentMap<K, List<V>> lists;
	private final int initialCapacity;

	public CopyOnWriteRangeListMap(Ranger<V, C> ranger) {
		// Without explicit capacities, each new list has room for 4 elements and the map uses its
		// default capacity.
		initialCapacity = 4;
		lists = new ConcurrentHashMap<>();
		this.ranger = ranger;
	}

	public CopyOnWriteRangeListMap(Ranger<V, C> ranger, int mapCapacity, int listInitialCapacity) {
		initialCapacity = listInitialCapacity;
		lists = new ConcurrentHashMap<>(mapCapacity);
		this.ranger = ranger;
	}

	/**
	 * Добавить значение в коллекцию по ключу
	 * @param key ключ
	 * @param value значение
	 */
	public void add(K key, V value) {
		// Duplicates are allowed. The loop repeats whenever a concurrent writer changed the entry
		// between get and replace or putIfAbsent.
		for(;;) {
			List<V> list = lists.get(key);
			if (list != null) {
				// Sized one larger than the old list so the append does not grow the backing
				// array; 5 elements get capacity 6.
				List<V> clone = new ArrayList<>(list.size() + 1);
				clone.addAll(list);
				clone.add(value);
				// replace compares by List.equals, not identity. It also succeeds when the current
				// list is another object with equal elements in the same order.
				if (lists.replace(key, list, clone)) {
					return;
				}
			} else {
				List<V> newList = new ArrayList<>(initialCapacity);
				newList.add(value);
				if (lists.putIfAbsent(key, newList) == null) {
					return;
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
			List<V> oldList = lists.get(key);
			if (oldList != null) {
				List<V> newList = new ArrayList<>(oldList);
				if (newList.remove(value)) {
					// An emptied list removes the key, so get returns null instead of an empty
					// list.
					if (newList.size() == 0) {
						if (lists.remove(key, oldList)) {
							return true;
						}
					} else {
						if (lists.replace(key, oldList, newList)) {
							return true;
						}
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	}

	/**
	 * Вернуть список значений
	 *
	 * @param key ключ
	 * @return список значений, либо null, если нет таких значений
	 */
	public List<V> get(K key) {
		// Returns the stored list itself; add and remove replace it rather than change it.
		return lists.get(key);
	}

	/**
	 * Вернуть значение в мапе, найденное по точке
	 * NB!!! Внимание: нет гарантии одного!!! значения, подходящего по точке в массиве,
	 * если различные V-значения (как промежутки временяменные) пересекаются
	 *
	 * @param key ключ
	 * @param point точка
	 * @return значение, в пределах которого находится значение времени, либо null, если не найдено значение,
	 * содержащее заданную точку
	 */
	public V get(K key, C point) {
		// Linear scan in list order. With overlapping ranges, the earliest added matching value is
		// returned.
		List<V> list = lists.get(key);
		if (list != null) {
			for (int i = 0, size = list.size(); i < size; i++) {
				V v = list.get(i);
				if (RangeUtils.inRange(point, point, ranger.getMinValue(v), ranger.getMaxValue(v))) {
					return v;
				}
			}
		}
		return null;
	}

	/**
	 * Вернуть значение в мапе, найденное по точке.
	 * NB!!! Внимание: нет гарантии одного!!! значения, подходящего по точке в массиве,
	 * если различные V-значения (как промежутки временяменные) пересекаются
	 *
	 * Для этого также задается предикат, в терминах которого значение должно выбираться
	 * (понятие "мачило"/"мачилось")
	 *
	 * @param key ключ
	 * @param point точка
	 * @param matcher предикат, результирующе значение соответствует которому можно вернуть
	 * @return значение, в пределах которого находится значение времени и удовлетворяющее предикату, либо null
	 */
	public V get(K key, C point, Matcher<V> matcher) {
		List<V> list = lists.get(key);
		if (list != null) {
			for (int i = 0, size = list.size(); i < size; i++) {
				V v = list.get(i);
				if (RangeUtils.inRange(point, point, ranger.getMinValue(v), ranger.getMaxValue(v)) &&
						matcher.matched(v)) {
					return v;
				}
			}
		}
		return null;
	}

	/**
	 * Вернуть значение в мапе, традиционно, по имени массива, и триссируемое точкой
	 *
	 * @param key ключ
	 * @param point точка
	 * @return значение, в пределах которого находится значение времени и удовлетворяющее предикату, либо null
	 */
	public V get(K key, Matcher<V> matcher, C point) {
		// Same as the overload above, except the matcher is evaluated first, on every element.
		List<V> list = lists.get(key);
		if (list != null) {
			for (int i = 0, size = list.size(); i < size; i++) {
				V v = list.get(i);
				if (matcher.matched(v) &&
						RangeUtils.inRange(point, point, ranger.getMinValue(v), ranger.getMaxValue(v))) {
					return v;
				}
			}
		}
		return null;
	}

	/**
	 * Получить все значения в массиве, удовлетворящие точке
	 *
	 * @param key ключ
	 * @param point точка
	 * @return неупорядоченный список значений
	 */
	public List<V> list(K key, C point) {
		// Never returns null. An absent key or no match gives a new empty list.
		List<V> list = new ArrayList<>();
		List<V> vlist = lists.get(key);
		if (vlist != null) {
			for (int i = 0, size = vlist.size(); i < size; i++) {
				V v = vlist.get(i);
				if (RangeUtils.inRange(point, point, ranger.getMinValue(v), ranger.getMaxValue(v))) {
					list.add(v);
				}
			}
		}
		return list;
	}

	public void clear() {
		lists.clear();
	}
}
