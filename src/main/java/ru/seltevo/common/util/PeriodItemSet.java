/*
 * Concrete period item set for the base PeriodItem type; it passes that class with the items to
 * AbstractPeriodItemSet.
 */
package ru.seltevo.common.util;

import java.util.List;

public class PeriodItemSet extends AbstractPeriodItemSet<AbstractPeriodItemSet.PeriodItem> {

	public PeriodItemSet(List<PeriodItem> map) {
		super(PeriodItemSet.PeriodItem.class, map);
	}

	protected PeriodItemSet(PeriodItem[] map) {
		super(PeriodItemSet.PeriodItem.class, map);
	}
}
