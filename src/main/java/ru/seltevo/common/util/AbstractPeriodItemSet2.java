package ru.seltevo.common.util;

import ru.seltevo.common.TimeUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import ru.seltevo.common.RangeUtils;

/**
 * Базовый класс для хранилища набора интервалов
 * на основе массива, отсортированного по timeFrom 
 * 
 * @param <I> тип интервала
 */
public abstract class AbstractPeriodItemSet2<I extends AbstractPeriodItemSet2.PeriodItem> {

	/**
	 * Kept sorted by timeFrom, with unbounded starts (0) first. add, update and remove never write
	 * into this array; they return a new one, and this instance stays unchanged.
	 */
	protected final I[] entries;

	/**
	 * Интервал, задается в миллисекундах (UTC)
	 * Интервал определен условием timeFrom <= x && x <= timeTo
	 * timeFrom не может быть больше timeTo (timeForm <= timeTo)
	 * Значение 0 в timeFrom и timeTo означает отсутствие ограничения, 
	 * например при timeFrom == 0 применяется условие x <= timeTo.
	 */
	public static class PeriodItem {
		
		public final long timeFrom;
		public final long timeTo;

		public PeriodItem(Date timeFrom, Date timeTo) {
			// A null bound is stored as 0, which means no limit on that side.
			this.timeFrom = timeFrom != null? timeFrom.getTime() : 0;
			// timeTo определено строго "по", но с минимальной точностью 1 мсек, поэтому отнимаем 1 мсек, 
			// чтобы включительно "по" было корректно для всех диапазонов любой точности, а в "между" не участвовало.
			// если timeFrom и timeTo совпадут, то (timeFrom <= x && x < timeTo) всегда false, содержимое таких записей никогда не будет учитываться
			this.timeTo = timeTo != null? (timeTo.getTime() - 1) : 0; 
			// Bounds must be whole seconds. Date 10:00:00.000 to 10:00:01.000 gives timeFrom
			// ending in 000 and timeTo ending in 999.
			assert this.timeFrom % 1000 == 0;
			assert this.timeTo == 0 || this.timeTo % 1000 == 999;
		}

		/**
		 * timeTo is taken as the inclusive end, with no 1 ms subtraction. To match a Date end of
		 * 10:00:01.000, pass the millis of 10:00:00.999.
		 */
		public PeriodItem(long timeFrom, long timeTo) {
			// 1000 равно 1 секунде, допустимая точность интервалов 1 секунда
			assert timeFrom % 1000 == 0;
			// timeTo может быть равен 0, если интервал не ограничен
			assert timeTo == 0 || timeTo % 1000 == 999;
			this.timeFrom = timeFrom;
			this.timeTo = timeTo;
		}
		
		/**
		 * Appends to the given builder and returns it for chaining. A 0 bound prints as "null".
		 */
		public StringBuilder toString(StringBuilder sb) {
			return sb
					.append(timeFrom == 0 ? "null" : TimeUtils.format(new Date(timeFrom), "dd.MM.yyyy HH:mm:ss.S"))
					.append(" - ")
					.append(timeTo == 0 ? "null" : TimeUtils.format(new Date(timeTo), "dd.MM.yyyy HH:mm:ss.S"));
		}

		/**
		 * Equality uses the two bounds only, so subclass payload is not compared.
		 */
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof PeriodItem)) {
				return false;
			}
			PeriodItem other = (PeriodItem) o;
			return other.timeFrom == this.timeFrom && other.timeTo == this.timeTo;
		}
	}

	/**
	 * Copies the list into an array of the concrete element type made by newArray.
	 */
	protected AbstractPeriodItemSet2(List<I> items) {
		this.entries = items.toArray(newArray(items.size()));
	}

	/**
	 * The array is kept as given, not copied. It must already be sorted by timeFrom.
	 */
	protected AbstractPeriodItemSet2(I[] items) {
		this.entries = items;
	}

	/**
	 * Создать массив интервалов данного типа (собственно массив элементов нельзя создать в обобщенном классе)
	 * @param size размер массива
	 * @return массив
	 */
	protected abstract I[] newArray(int size);

	/**
	 * Определение тождественности интервалов с учетом значений (но не типов)
	 * @param period1 первый интервал
	 * @param period2 второй интервал
	 * @return true, если указанные интервалы можно считать одинаковыми
	 */
	protected boolean isCoincide(I period1, I period2) {
		// update and remove use this as their match rule. Only bounds are compared, so two items
		// with different payload but the same period coincide.
		return period2.timeFrom == period1.timeFrom && period2.timeTo == period1.timeTo;
	}
	
	/**
	 * Orders by timeFrom only. It returns the sign of the long difference rather than the
	 * difference itself, so the result is never truncated to int.
	 */
	private static final Comparator<PeriodItem> timeFromComparator = new Comparator<PeriodItem>() {
		public int compareByTimeFrom(PeriodItem pi1, PeriodItem pi2) {
			long i = pi1.timeFrom - pi2.timeFrom;
			return  i > 0 ? 1 : i < 0 ? -1 : 0;
		}

		@Override
		public int compare(PeriodItem o1, PeriodItem o2) {
			return compareByTimeFrom(o1, o2);
		}
	};

	/**
	 * Добавить интервал в массив
	 * @param period интервал
	 * @return массив интервалов, включая переданный
	 */
	@SuppressWarnings("unchecked")
	protected I[] add(I period) {
		// Needs entries sorted by timeFrom. Example with timeFrom values [0, 100, 200]: inserting
		// 150 gets -3, so i = 2. Inserting 100 hits index 1, so i = 2 and the new item goes after
		// that equal one.
		int i = Arrays.binarySearch(entries, period, timeFromComparator);
		if (i < 0) {
			i = -i - 1;
		} else {
			i++;
		}
		// Builds a new array one longer than the current one. The caller must keep the returned
		// array, because this.entries is not changed.
		I[] entries = (I[]) newArray(this.entries.length + 1);
		System.arraycopy(this.entries, 0, entries, 0, i);
		entries[i] = period;
		System.arraycopy(this.entries, i, entries, i + 1, this.entries.length - i);
		return entries;
	}

	/**
	 * Добавить или заменить существующий интервал
	 * @param period интервал
	 * @return массив интервалов
	 */
	@SuppressWarnings("unchecked")
	protected I[] update(I period) {
		// критерий замены -- совпадение интервалов
		for (int i = 0, size = entries.length; i < size; i++) {
			// Replaces only the first coincident entry, in place. Its bounds are equal, so the
			// timeFrom order still holds.
			if( isCoincide(entries[i], period) ) {
				I[] entries = (I[]) newArray(this.entries.length);
				System.arraycopy(this.entries, 0, entries, 0, this.entries.length);
				entries[i] = period;
				return entries;
			}
		}
		// если не нашли, то добавляем
		return add(period);
	}

	/**
	 * Удалить интервал
	 * @param period интервал, по которому происходит сравнение с содержимым
	 * @return массив интервалов
	 */
	@SuppressWarnings("unchecked")
	protected I[] remove(I period) {
		for (int i = 0, size = entries.length; i < size; i++) {
			// Removes only the first coincident entry.
			if (isCoincide(entries[i], period)) {
				I[] entries = (I[]) newArray(this.entries.length - 1);
				System.arraycopy(this.entries, 0, entries, 0, i);
				System.arraycopy(this.entries, i + 1, entries, i, this.entries.length - (i + 1));
				return entries;
			}
		}
		// если не нашли, то возвращаем исходный
		return entries;
	}

	/**
	 * Получить интервал, в котором содержится указанный момент времени
	 * @param millis время, в мсек (UTC)
	 * @return Интервал или null, если такой не найден
	 */
	public I get(long millis) {
		// Linear scan in timeFrom order, with both bounds inclusive and 0 open. If periods
		// overlap, the one that starts earliest wins.
		for (int i = 0, size = entries.length; i < size; i++) {
			I cursor = entries[i];
			if ((cursor.timeFrom <= millis || cursor.timeFrom == 0) && (cursor.timeTo >= millis || cursor.timeTo == 0)) {
				return cursor;
			}
		}
		return null;
	}

	/**
	 * Получить количество интервалов
	 * @return количество
	 */
	public int size() {
		return entries.length;
	}

	public I item(int index) {
		return entries[index];
	}

	/**
	 * Проверка на вхождение указанного момента времени в интервал
	 * @param period интервал
	 * @param millis время, в мсек (UTC)
	 * @return true, если указанный момент времени содержится в интервале
	 */
	protected boolean containsMillis(I period, long millis) {
		// The same inclusive test as get and ids: 0 on either side removes that bound.
		return (period.timeFrom == 0 || period.timeFrom <= millis) && (period.timeTo == 0 || millis <= period.timeTo);
	}

	/**
	 * Содержатся ли данные для указанных идентификаторов
	 * @param mapper получение идентификатора из интервала
	 * @param date момент времени
	 * @param id проверяемые идентификаторы
	 * @return true, если в интервале, содержащем момент даты, найден один из указанных идентификаторов; иначе false
	 */
	protected boolean contains(Function<I, Integer> mapper, Date date, Set<Integer> id) {
		return contains(mapper, date.getTime(), id);
	}

	/**
	 * Содержатся ли данные для указанных идентификаторов
	 * @param mapper получение идентификатора из интервала
	 * @param millis момент времени
	 * @param id проверяемые идентификаторы
	 * @return true, если в интервале, содержащем момент времени, найден один из указанных идентификаторов; иначе false
	 */
	protected boolean contains(Function<I, Integer> mapper, long millis, Set<Integer> id) {
		for (int i = 0, size = entries.length; i < size; i++) {
			I cursor = entries[i];
			// Returns false for an empty id set or an empty array.
			if (id.contains(mapper.apply(cursor)) && containsMillis(cursor, millis)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Содержатся ли данные для каждого идентификатора
	 * @param mapper получение идентификатора из интервала
	 * @param date момент времени
	 * @param id проверяемые идентификаторы
	 * @return если в интервале, содержащем момент времени, найдены указанные идентификаторы; иначе false
	 */
	protected boolean containsAll(Function<I, Integer> mapper, Date date, Set<Integer> id) {
		return containsAll(mapper, date.getTime(), id);
	}

	/**
	 * Содержатся ли данные для каждого идентификатора
	 * @param mapper получение идентификатора из интервала
	 * @param millis момент времени
	 * @param id проверяемые идентификаторы
	 * @return если в интервале, содержащем момент времени, найдены указанные идентификаторы; иначе false
	 */
	protected boolean containsAll(Function<I, Integer> mapper, long millis, Set<Integer> id) {
		// Works on a copy so the caller's set is left intact. An empty id set gives true.
		Set<Integer> clone = new HashSet<Integer>( id );
		for (int i = 0, size = entries.length; i < size; i++) {
			I cursor = entries[i];
			if (containsMillis(cursor, millis)) {
				clone.remove( mapper.apply(cursor) );
			}
		}
		return clone.size() == 0;
	}

	/**
	 * Получение идентификаторов, актуальных для указанного диапазона
	 * @param mapper получение идентификатора из интервала
	 * @param dateFrom граница, с которой смотрим актуальность данных
	 * @param dateTo граница, по которую смотрим актуальность данных
	 * @return все идентификаторы, которые можно использовать именно в этом диапазоне;
	 * если ничего не найдено, то пустой набор
	 */
	protected Set<Integer> ids(Function<I, Integer> mapper, Date dateFrom, Date dateTo) {
		// Both dates must be non-null. dateTo is passed as is, without the 1 ms subtraction
		// PeriodItem applies.
		return ids(mapper, dateFrom.getTime(), dateTo.getTime());
	}

	/**
	 * Получение идентификаторов, актуальных для указанного диапазона
	 * @param mapper получение идентификатора из интервала
	 * @param from граница, с которой смотрим актуальность данных
	 * @param to граница, по которую смотрим актуальность данных
	 * @return все идентификаторы, которые можно использовать именно в этом диапазоне;
	 * если ничего не найдено, то пустой набор
	 */
	protected Set<Integer> ids(Function<I, Integer> mapper, long from, long to) {
		// Empty results are the shared immutable empty set, while non-empty results are a new
		// HashSet. Callers must not add to the result.
		if (entries.length == 0) {
			return Collections.emptySet();
		}
		Set<Integer> ids = new HashSet<Integer>(4);
		for (int i = 0, size = entries.length; i < size; i++) {
			I cursor = entries[i];
			// Overlap is decided by RangeUtils.intersects on the stored bounds, including their 0
			// markers.
			if (RangeUtils.intersects(cursor.timeFrom, cursor.timeTo, from, to)) {
				ids.add(mapper.apply(cursor));
			}
		}
		if (ids.size() > 0) {
			return ids;
		} else {
			return Collections.emptySet();
		}
	}

	/**
	 * Получение идентификаторов, для указанного момента времени
	 * @param mapper получение идентификатора из интервала
	 * @param millis момент времени
	 * @return идентификаторы, которые можно использовать именно в этот момент; если ничего не найдено, то пустой набор
	 */
	protected Set<Integer> ids(Function<I, Integer> mapper, long millis) {
		if (entries.length == 0) {
			return Collections.emptySet();
		}
		Set<Integer> ids = new HashSet<Integer>(8);
		// Fills a fresh set so the empty case can again return the immutable empty set.
		ids(mapper, millis, ids);
		if (ids.size() > 0) {
			return ids;
		} else {
			return Collections.emptySet();
		}
	}

	/**
	 * Получение идентификаторов, актуальных для указанного момента времени
	 * @param mapper получение идентификатора из интервала
	 * @param millis момент времени
	 * @param ids результат операции
	 */
	protected void ids(Function<I, Integer> mapper, long millis, Set<Integer> ids) {
		for (int i = 0, size = entries.length; i < size; i++) {
			I cursor = entries[i];
			if ((cursor.timeFrom <= millis || cursor.timeFrom == 0) && (cursor.timeTo >= millis || cursor.timeTo == 0)) {
				ids.add(mapper.apply(cursor));
			}
		}
	}

	/**
	 * A null filter means no filtering. The null check is done once, outside the loop.
	 */
	protected void ids(Function<I, Integer> mapper, Predicate<I> filter, long millis, Set<Integer> ids) {
		if (filter != null) {
			for (int i = 0, size = entries.length; i < size; i++) {
				I cursor = entries[i];
				if ((cursor.timeFrom <= millis || cursor.timeFrom == 0) && (cursor.timeTo >= millis || cursor.timeTo == 0)) {
					if (filter.test(cursor)) {
						ids.add(mapper.apply(cursor));
					}
				}
			}
		} else {
			for (int i = 0, size = entries.length; i < size; i++) {
				I cursor = entries[i];
				if ((cursor.timeFrom <= millis || cursor.timeFrom == 0) && (cursor.timeTo >= millis || cursor.timeTo == 0)) {
					ids.add(mapper.apply(cursor));
				}
			}
		}
	}

	/**
	 * Получение интервалов, актуальных для указанных диапазонов
	 * @param mapper получение идентификатора из интервала
	 * @param from граница, с которой смотрим актуальность данных
	 * @param to граница, по которую смотрим актуальность данных
	 * @return все идентификатор -> интервал
	 */
	protected Map<Integer, I> map(Function<I, Integer> mapper, long from, long to) {
		if (entries.length == 0) {
			return Collections.emptyMap();
		}
		Map<Integer, I> ids = new HashMap<Integer, I>(4);
		for (int i = 0, size = entries.length; i < size; i++) {
			I cursor = entries[i];
			if (RangeUtils.intersects(cursor.timeFrom, cursor.timeTo, from, to)) {
				// If several entries map to the same id, the later one in timeFrom order replaces
				// the earlier one.
				ids.put(mapper.apply(cursor), cursor);
			}
		}
		if (ids.size() > 0) {
			return ids;
		} else {
			return Collections.emptyMap();
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0, size = entries.length; i < size; i++) {
			entries[i].toString(sb).append('\n');
		}
		return sb.toString();
	}
}
