/*
 * Wraps a commons-collections ReferenceMap in a synchronized map so several threads can share one
 * map whose keys and values are held by strong, weak or soft references. The constructor picks
 * both strengths once; get and put pass straight through to the synchronized map.
 */
package ru.seltevo.common.ref;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.collections4.map.AbstractReferenceMap.ReferenceStrength;
import org.apache.commons.collections4.map.ReferenceMap;

/**
 * Потокобезопасная карта с ключами и значениями по сильным, слабым или мягким ссылкам.
 */
public class ConcurrentReferenceHashMap<K, V> {

	public enum ReferenceType {
		/**
		 * Each constant carries the commons-collections strength that the constructor hands to
		 * ReferenceMap.
		 */
		STRONG(ReferenceStrength.HARD), WEAK(ReferenceStrength.WEAK), SOFT(ReferenceStrength.SOFT);

		private final ReferenceStrength strength;

		private ReferenceType(ReferenceStrength strength) {
			this.strength = strength;
		}
	}

	private final Map<K, V> map;

	public ConcurrentReferenceHashMap(ReferenceType keyType, ReferenceType valueType) {
		// Each get or put is atomic, but a weak or soft entry can still disappear between two
		// calls once the garbage collector clears it.
		this.map = Collections.synchronizedMap(new ReferenceMap<K, V>(keyType.strength, valueType.strength));
	}

	public V get(Object key) {
		return map.get(key);
	}

	public V put(K key, V value) {
		return map.put(key, value);
	}
}
