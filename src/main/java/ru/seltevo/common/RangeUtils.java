package ru.seltevo.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import ru.seltevo.common.util.Matcher;
import ru.seltevo.common.util.Ranger;

/**
 * In the generic methods a null bound means the interval is open on that side. In the long
 * overloads 0 plays that role, so 0 cannot serve as an actual bound.
 */
@SuppressWarnings("unchecked")
public class RangeUtils {

    /**
     * возвращает минимальное из двух значений
     * 
     * @param value1
     * @param value2
     * @return минимальное из value1 и value2, null если любое из раданных значений null
     */
    public static <C extends Comparable<C>> C minNull(C value1, C value2) {
	// Ties return value1. A null argument makes the result null, unlike min, which skips a null
	// argument.
	return (value1 == null || value2 == null) ? null : (value1.compareTo(value2) <= 0 ? value1 : value2);
    }

    /**
     * возвращает минимальное из двух значений
     * 
     * @param value1
     * @param value2
     * @return минимальное из value1 и value2, не null если любое из раданных значений null
     */
    public static <C extends Comparable<C>> C min(C value1, C value2) {
	// A null argument is ignored, so the result is null only when both arguments are null.
	return value1 == null ? value2 : (value2 == null ? value1 : (value1.compareTo(value2) <= 0 ? value1 : value2));
    }

    /**
     * возвращает минимальное из двух значений
     * 
     * @param value1
     * @param value2
     * @return минимальное из value1 и value2, null если любое из раданных значений null
     */
    public static <C> C minNull(Comparator<C> comparator, C value1, C value2) {
	return (value1 == null || value2 == null) ? null : (comparator.compare(value1, value2) <= 0 ? value1 : value2);
    }

    /**
     * возвращает минимальное из двух значений
     * 
     * @param value1
     * @param value2
     * @return минимальное из value1 и value2, не null если любое из раданных значений null
     */
    public static <C> C min(Comparator<C> comparator, C value1, C value2) {
	return value1 == null ? value2 : (value2 == null ? value1 : (comparator.compare(value1, value2) <= 0 ? value1
		: value2));
    }

    /**
     * возвращает максимальное из двух значений
     * 
     * @param value1
     * @param value2
     * @return максимальное из value1 и value2, null если любое из раданных значений null
     */
    public static <C extends Comparable<C>> C maxNull(C value1, C value2) {
	// Ties return value1, and null propagates as in minNull.
	return value1 == null || value2 == null ? null : (value1.compareTo(value2) >= 0 ? value1 : value2);
    }

    /**
     * возвращает максимальное из двух значений
     * 
     * @param value1
     * @param value2
     * @return максимальное из value1 и value2, value1 если value2 == null или наоборот максимальное не null значение
     */
    public static <C extends Comparable<C>> C max(C value1, C value2) {
	return value1 == null ? value2 : (value2 == null ? value1 : (value1.compareTo(value2) >= 0 ? value1 : value2));
    }

    /**
     * возвращает максимальное из двух значений
     * 
     * @param comparator
     * @param value1
     * @param value2
     * @return максимальное из value1 и value2, null если любое из раданных значений null
     */
    public static <C> C maxNull(Comparator<C> comparator, C value1, C value2) {
	return (value1 == null || value2 == null) ? null : (comparator.compare(value1, value2) >= 0) ? value1 : value2;
    }

    /**
     * возвращает максимальное из двух значений
     * 
     * @param comparator
     * @param value1
     * @param value2
     * @return максимальное из value1 и value2, value1 если value2 == null или наоборот максимальное не null значение
     */
    public static <C> C max(Comparator<C> comparator, C value1, C value2) {
	return value1 == null ? value2 : (value2 == null ? value1 : (comparator.compare(value1, value2) >= 0 ? value1
		: value2));
    }

    /**
     * позволяет получить подсписок, содержащий в себе элементы интервалы которых входят в [min, max], где min и max
     * границы связанны И
     * 
     * @param elements
     *            список элементов
     * @param ranger
     *            интерфейс позволяющий получить min и max по элементу
     * @param min
     *            левая граница диапазона, null - открыт
     * @param max
     *            правая граница диапазона, null - открыт
     * @return свежий список, содержащий в себе элементы
     */
    public static <C extends Comparable<C>, R> List<R> subListIn(Collection<R> elements, Ranger<R, C> ranger, C min,
	    C max) {
	// An element is kept only if both its bounds lie inside [min, max], and a null element bound
	// fails against a non-null query bound. Example: the query [2, 8] keeps [3, 5] but not [1, 5]
	// or [3, null].
	List<R> result = new ArrayList<R>(elements.size() / 2);
	for (R element : elements) {
	    C value;
	    if ((min == null || ((value = ranger.getMinValue(element)) != null && min.compareTo(value) <= 0))
		    && (max == null || ((value = ranger.getMaxValue(element)) != null && value.compareTo(max) <= 0)))
		result.add(element);
	}
	return result;
    }

    /**
     * позволяет получить подсписок, содержащий в себе элементы интервалы которых содержат [min, max]
     * 
     * @param elements
     *            список элементов
     * @param ranger
     *            интерфейс позволяющий получить min и max по элементу
     * @param min
     *            левая граница диапазона, null - открыт
     * @param max
     *            правая граница диапазона, null - открыт
     * @return свежий список, содержащий в себе элементы
     */
    public static <C extends Comparable<C>, R> List<R> subListContains(Collection<R> elements, Ranger<R, C> ranger,
	    C min, C max) {
	// Keeps elements whose interval covers [min, max]. A null element bound is open and always
	// passes, while a null query bound is passed only by elements open on that side. Example: [1,
	// 10] covers [2, 5] but not [2, null].
	List<R> result = new ArrayList<R>(Math.min(5, elements.size() / 2));
	for (R element : elements) {
	    C minValue = ranger.getMinValue(element);
	    C maxValue = ranger.getMaxValue(element);
	    if (((minValue == null || (min != null && minValue.compareTo(min) <= 0)) && (maxValue == null || (max != null && max
		    .compareTo(maxValue) <= 0))))
		result.add(element);
	}
	return result;
    }

    /**
     * позволяет получить подсписок, содержащий в себе элементы, интервалы которых содержат [from, to], и
     * удовлетворяющие матчеру
     * 
     * @param <C>
     * @param <R>
     * @param elements
     *            список для анализа
     * @param matcher
     *            матчер, одобряющий нужные элементы
     * @param ranger
     *            интерфейс, позволяющий получить границы элемента
     * @param from
     *            левая граница диапазона, null - открыт
     * @param to
     *            правая граница диапазона, null - открыт
     * @return свежий список подходящих элементов
     */
    public static <C extends Comparable<C>, R> List<R> subListContains(Collection<R> elements, Matcher<R> matcher,
	    Ranger<R, C> ranger, C from, C to) {
	// Same range test as the overload above, combined with the matcher. Both bounds are read for
	// every element, even one the matcher then rejects.
	List<R> result = new ArrayList<R>(Math.min(5, elements.size() / 2));
	for (R element : elements) {
	    C minValue = ranger.getMinValue(element);
	    C maxValue = ranger.getMaxValue(element);
	    if (matcher.matched(element)
		    && ((minValue == null || (from != null && minValue.compareTo(from) <= 0)) && (maxValue == null || (to != null && to
			    .compareTo(maxValue) <= 0))))
		result.add(element);
	}
	return result;
    }

    /**
     * извлекает элементы удовлетворяющие критерию
     * 
     * @param elements
     *            исходный список, оставшиеся элементы
     * @param ranger
     *            интерфейс позволяющий получить min и max по элементу
     * @param min
     *            левая граница диапазона, null - открыт
     * @param max
     *            правая граница диапазона, null - открыт
     * @return свежий список, содержащий в себе извлеченные элементы
     */
    public static <C extends Comparable<C>, R> List<R> extractListContains(Collection<R> elements, Ranger<R, C> ranger,
	    C min, C max) {
	// Moves matching elements out of the source, so the collection's iterator has to support
	// remove.
	List<R> result = new ArrayList<R>(Math.min(5, elements.size() / 2));
	for (Iterator<R> iterator = elements.iterator(); iterator.hasNext();) {
	    R element = iterator.next();
	    C minValue = ranger.getMinValue(element);
	    C maxValue = ranger.getMaxValue(element);
	    if (((minValue == null || (min != null && minValue.compareTo(min) <= 0)) && (maxValue == null || (max != null && max
		    .compareTo(maxValue) <= 0)))) {
		result.add(element);
		iterator.remove();
	    }
	}
	return result;
    }

    /**
     * для двух пересекающихся отрезков возвращает их объединение, или null если они не пересекаются
     */
    public static <C extends Comparable<C>> C[] intersectionOr(C[] result, C min1, C max1, C min2, C max2) {
	// The result array must have length 2, and the assert is checked only when assertions are
	// enabled.
	assert result != null && result.length == 2;
	// Touching intervals count as overlapping. Example: [1, 5] and [5, 9] give [1, 9], while [1,
	// 4] and [6, 9] give null and leave result unchanged. An open bound on either input keeps the
	// union open on that side.
	if ((min1 == null || max2 == null || min1.compareTo(max2) <= 0)
		&& (min2 == null || max1 == null || min2.compareTo(max1) <= 0)) {
	    result[0] = RangeUtils.minNull(min1, min2);
	    result[1] = RangeUtils.maxNull(max1, max2);
	    return result;
	} else
	    return null;
    }

    /**
     * для двух пересекающихся отрезков возвращает их объединение, или null если они не пересекаются
     */
    public static <C> C[] intersectionOr(C[] result, Comparator<C> comparator, C min1, C max1, C min2, C max2) {
	assert result != null && result.length == 2;
	if ((min1 == null || max2 == null || comparator.compare(min1, max2) <= 0)
		&& (min2 == null || max1 == null || comparator.compare(min2, max1) <= 0)) {
	    result[0] = RangeUtils.minNull(comparator, min1, min2);
	    result[1] = RangeUtils.maxNull(comparator, max1, max2);
	    return result;
	} else
	    return null;
    }

    /**
     * для двух отрезков возвращает отрезок, который пересекает оба исходных
     * 
     * @param <C>
     * @param result
     *            массив из двух элементов, который содержит результат
     * @param min1
     *            левая граница первого отрезка
     * @param max1
     *            правая граница первого отрезка
     * @param min2
     *            левая граница второго отрезка
     * @param max2
     *            правая граница второго отрезка
     * @return массив result с двумя значениями min и max, или null если такого отрезка нет
     */
    public static <C extends Comparable<C>> C[] intersectionAnd(C[] result, C min1, C max1, C min2, C max2) {
	assert result != null && result.length == 2;
	// Here a null bound is ignored in favour of the other one, so [1, 10] and [5, null] give [5,
	// 10].
	C min = max(min1, min2);
	C max = min(max1, max2);
	if (min == null || max == null || min.compareTo(max) <= 0) {
	    result[0] = min;
	    result[1] = max;
	    return result;
	} else
	    return null;
    }

    public static long[] intersectionAnd(long[] result, long min1, long max1, long min2, long max2) {
	assert result != null && result.length == 2;
	// 0 means open, as null does in the generic version: [0, 10] and [5, 0] give [5, 10].
	long min = (min1 == 0) ? min2 : ((min2 == 0) ? min1 : ((min1 >= min2) ? min1 : min2));
	long max = (max1 == 0) ? max2 : ((max2 == 0) ? max1 : ((max1 <= max2) ? max1 : max2));
	if (min == 0 || max == 0 || min <= max) {
	    result[0] = min;
	    result[1] = max;
	    return result;
	} else
	    return null;
    }

    /**
     * для двух отрезков возвращает отрезок, который пересекает оба исходных
     * 
     * @param comparator
     *            {@link Comparator}
     * @param result
     *            массив из двух элементов, который содержит результат
     * @param min1
     *            левая граница первого отрезка
     * @param max1
     *            правая граница первого отрезка
     * @param min2
     *            левая граница второго отрезка
     * @param max2
     *            правая граница второго отрезка
     * @return массив result с двумя значениями min и max, или null если такого отрезка нет
     */
    public static <C> C[] intersectionAnd(C[] result, Comparator<C> comparator, C min1, C max1, C min2, C max2) {
	assert result != null && result.length == 2;
	// The result is empty only when one interval starts after the other ends. Touching intervals
	// give a single-point result.
	if ((min1 == null || max2 == null || comparator.compare(min1, max2) <= 0)
		&& (min2 == null || max1 == null || comparator.compare(min2, max1) <= 0)) {
	    result[0] = RangeUtils.max(comparator, min1, min2);
	    result[1] = RangeUtils.min(comparator, max1, max2);
	    return result;
	} else
	    return null;
    }

    /**
     * проверяет попадает ли интервал [min, max] в диапазон [from, to]
     */
    public static <C extends Comparable<C>> boolean inRange(C min, C max, C from, C to) {
	// [min, max] must lie within [from, to]. A null from or to drops that check, but a null min or
	// max fails a check that is present.
	return (from == null || (min != null && from.compareTo(min) <= 0))
		&& (to == null || (max != null && to.compareTo(max) >= 0));
    }

    /**
     * проверяет попадает ли интервал [min, max] в диапазон [from, to]
     */
    public static <C> boolean inRange(Comparator<C> comparator, C min, C max, C from, C to) {
	return (from == null || (min != null && comparator.compare(from, min) <= 0))
		&& (to == null || (max != null && comparator.compare(to, max) >= 0));
    }

    public static boolean inRange(long min, long max, long from, long to) {
	return (from == 0 || (min != 0 && from <= min)) && (to == 0 || (max != 0 && to >= max));
    }

    /**
     * проверяет есть ли пересечение двух интервалов
     */
    public static <C extends Comparable<C>> boolean intersects(C min1, C max1, C min2, C max2) {
	// Touching endpoints count as intersecting. A null bound on either interval never rules out
	// overlap on that side.
	return ((min2 == null || max1 == null || min2.compareTo(max1) <= 0) && (max2 == null || min1 == null || max2
		.compareTo(min1) >= 0));
    }

    /**
     * проверяет есть ли пересечение двух интервалов
     */
    public static boolean intersects(long min1, long max1, long min2, long max2) {
	return ((min2 == 0 || max1 == 0 || min2 <= max1) && (max2 == 0 || min1 == 0 || max2 >= min1));
    }

    /**
     * проверяет есть ли пересечение двух интервалов
     */
    public static <C> boolean intersects(Comparator<C> comparator, C min1, C max1, C min2, C max2) {
	return ((min2 == null || max1 == null || comparator.compare(min2, max1) <= 0) && (max2 == null || min1 == null || comparator
		.compare(max2, min1) >= 0));
    }

}
