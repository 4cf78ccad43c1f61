package ru.seltevo.common.util;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.RangeUtils;

/**
 * Реализация мапы с элементами - массивами, где элементы можно быстро искать по интервалу с левой и/или правой сторны,
 * с семантикой copy-on-write.
 * 
 * Массив состоит из значений V, которые представлены интервалами с границами в Comparable типа C.
 * 
 * Ranger - класс, предоставляющий минимальную и максимульную границу (границы) заданного V
 * 
 * @param <K> тип ключа
 * @param <V> тип значения (массива), элемент которого также V
 * @param <C> тип компарабла 
 */
@SuppressWarnings("rawtypes")
public abstract class CopyOnWriteRangeArrayMap<K, V, C extends Comparable<C>> extends CopyOnWriteArrayMap<K, V> {

	/**
	 * Supplies the lower and upper bound of each element. Every lookup below tests the point
	 * against these two bounds.
	 */
	private final Ranger<V, C> ranger;

	public CopyOnWriteRangeArrayMap(Ranger<V, C> ranger, int initialCapacity) {
		super(initialCapacity);
		this.ranger = ranger;
	}

	public CopyOnWriteRangeArrayMap(Ranger<V, C> ranger) {
		// Uses a default map capacity of 16.
		this(ranger, 16);
	}

	/**
	 * Вернуть значение в мапе, найденное по точке
	 * NB!!! Внимание: нет гарантии одного!!! значения, подходящего по точке в массиве,
	 * если различные V-значения (как промежутки временяменные) пересекаются
	 * 
	 * @param localName локальное имя внутреннего массива в мапе
	 * @param point точка
	 * @return значение, в пределах которого находится значение времени, либо null, если не найдено значение,
	 * содержащее заданную точку
	 */
	@SuppressWarnings("unchecked")
	public V get(K localName, C point) {
		// Reads one array snapshot and scans it in insertion order. With overlapping ranges, the
		// earliest added matching value is returned.
		V[] array = arrayMap.get(localName);
		if (array != null) {
			for (V v : array) {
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
	 * @param localName локальное имя внутреннего массива в мапе
	 * @param point точка
	 * @param matcher предикат, результирующе значение соответствует которому можно вернуть
	 * @return значение, в пределах которого находится значение времени и удовлетворяющее предикату, либо null
	 */
	@SuppressWarnings("unchecked")
	public V get(K localName, C point, Matcher<V> matcher) {
		// The range is tested before the matcher, so the matcher only sees elements that contain
		// the point.
		V[] array = arrayMap.get(localName);
		if (array != null) {
			for (V v : array) {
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
	 * @param localName локальное имя внутреннего массива в мапе
	 * @param point точка
	 * @return значение, в пределах которого находится значение времени и удовлетворяющее предикату, либо null
	 */
	@SuppressWarnings("unchecked")
	public V get(K localName, Matcher<V> matcher, C point) {
		// Differs from the overload above only in order: the matcher runs on every element before
		// the range test. This matters when either check is costly or has side effects.
		V[] array = arrayMap.get(localName);
		if (array != null) {
			for (V v : array) {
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
	 * @param localName именнованный внутренний массив в мапе
	 * @param point точка
	 * @return неупорядоченный список значений
	 */
	@SuppressWarnings("unchecked")
	public List<V> list(K localName, C point) {
		// Never returns null. An absent key or no matching range gives a new empty list.
		List<V> list = new ArrayList<>();
		V[] array = arrayMap.get(localName);
		if (array != null) {
			for (V v : array) {
				if (RangeUtils.inRange(point, point, ranger.getMinValue(v), ranger.getMaxValue(v))) {
					list.add(v);
				}
			}
		}
		return list;
	}
}
