/*
 * Shows a collection of references as the collection of their current referents, skipping
 * references already cleared. Each call to iterator or size builds a fresh snapshot, so the two
 * can disagree if a referent is cleared in between.
 */
package ru.seltevo.common.ref;

import java.lang.ref.Reference;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Коллекция значений, на которые указывают ссылки; уже собранные значения пропускаются.
 */
public class ReferentValueCollection<V> extends AbstractCollection<V> {

	/**
	 * Kept as passed in, so later changes to the source collection show up in the next snapshot.
	 */
	private final Collection<? extends Reference<V>> references;

	public ReferentValueCollection(Collection<? extends Reference<V>> references) {
		this.references = references;
	}

	/**
	 * Copies only non-null referents; e.g. three references with one cleared give a list of two.
	 */
	private List<V> referents() {
		List<V> list = new ArrayList<V>(references.size());
		for (Reference<V> r : references) {
			V v = r.get();
			if (v != null) {
				list.add(v);
			}
		}
		return list;
	}

	@Override
	public Iterator<V> iterator() {
		return referents().iterator();
	}

	@Override
	public int size() {
		return referents().size();
	}
}
