/*
 * Gives period items an integer id and routes the id-based queries of AbstractPeriodItemSet2
 * through one id extractor. By default the extractor reads the item's id field; the constructors
 * that take a Function let the id come from elsewhere. Each contains, containsAll, ids and map
 * overload passes that extractor to the superclass method of the same name. isCoincide uses the
 * extractor too.
 */
package ru.seltevo.common.util;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public abstract class PeriodItemSet2<I extends PeriodItemSet2.PeriodItem> extends
		AbstractPeriodItemSet2<I> {

	public static class PeriodItem extends AbstractPeriodItemSet2.PeriodItem {

		public final Integer id;

		public PeriodItem(Integer id, Date timeFrom, Date timeTo) {
			super(timeFrom, timeTo);
			this.id = id;
		}

		public PeriodItem(Integer id, long timeFrom, long timeTo) {
			super(timeFrom, timeTo);
			this.id = id;
		}
	}

	/**
	 * Default extractor, which reads the id field of the item.
	 */
	final class IdExtractor implements Function<I, Integer> {
		
		public Integer getId(I value) {
			return value.id;
		}

		@Override
		public Integer apply(I value) {
			return getId(value);
		}
	}
	
	/**
	 * Set once at construction and used by isCoincide and every query below.
	 */
	private final Function<I, Integer> idExtractor;
	
	public PeriodItemSet2(List<I> list) {
		super(list);
		// idExtractor is assigned only after super(list) returns, so it is still null while the
		// superclass constructor runs.
		idExtractor = new IdExtractor();
	}

	protected PeriodItemSet2(I[] map) {
		super(map);
		idExtractor = new IdExtractor();
	}

	public PeriodItemSet2(List<I> list, Function<I, Integer> idExtractor) {
		super(list);
		this.idExtractor = idExtractor;
	}

	protected PeriodItemSet2(I[] map, Function<I, Integer> idExtractor) {
		super(map);
		this.idExtractor = idExtractor;
	}

	@Override
	protected boolean isCoincide(I i1, I i2) {
		// Items coincide when they have the same id and the same bounds. The id of i2 must not be null.
		return idExtractor.apply(i2).equals(idExtractor.apply(i1)) && i2.timeFrom == i1.timeFrom && i2.timeTo == i1.timeTo;
	}
	
	public boolean contains(Date date, Set<Integer> serviceIds) {
		return super.contains(idExtractor, date, serviceIds);
	}

	protected boolean contains(long time, Set<Integer> serviceIds) {
		return super.contains(idExtractor, time, serviceIds);
	}
	
	protected boolean containsAll(Date date, Set<Integer> serviceIds) {
		return super.containsAll(idExtractor, date, serviceIds);
	}

	protected boolean containsAll(long time, Set<Integer> serviceIds) {
		return super.containsAll(idExtractor, time, serviceIds);
	}

	protected Set<Integer> ids(Date timeFrom, Date timeTo) {
		return super.ids(idExtractor, timeFrom, timeTo);
	}

	protected Set<Integer> ids(long timeFrom, long timeTo) {
		return super.ids(idExtractor, timeFrom, timeTo);
	}

	protected Set<Integer> ids(long time) {
		return super.ids(idExtractor, time);
	}

	protected Map<Integer, I> map(long timeFrom, long timeTo) {
		return super.map(idExtractor, timeFrom, timeTo);
	}
}
