package ru.seltevo.common.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Реализация мапы с элементами - массивами с семантикой copy-on-write
 * 
 * @param <K> тип ключа
 * @param <V> тип значения (массива), элемент которого также V
 */
public abstract class CopyOnWriteArrayMap<K, V> {

	/**
	 * Each stored array is never modified after it is put in the map. Writers build a new array
	 * and swap it in, so a reader can iterate a fetched array without locking.
	 */
	protected final ConcurrentMap<K, V[]> arrayMap;

	public CopyOnWriteArrayMap(int initialCapacity) {
		arrayMap = new ConcurrentHashMap<K, V[]>(initialCapacity);
	}
	
	public int size() {
		return arrayMap.size();
	}

	/**
	 * Создать новый массив заданного размера
	 * 
	 * @param length размер создаваемого массива
	 * @return новый массив
	 */
	protected abstract V[] newArray(int length);

	/**
	 * Создать новый массив с одним элементом
	 * 
	 * @param elem элемент мннимального массива
	 * @return новый массив с единственным заданным элементом
	 */
	protected abstract V[] newArray(V elem);

	/**
	 * Добавить элемент в массив по имени
	 * 
	 * @param localName локальное имя внутреннего массива в мапе
	 * @param value добавляемое значение
	 * @return true, если значение добавлено, false, если такой элемент уже был
	 */
	public boolean add(K localName, V value) {
		ConcurrentMap<K, V[]> map = arrayMap;
		// Retries until the compare-and-set succeeds. A concurrent writer that changed the entry
		// between get and putIfAbsent or replace forces another pass on the fresh array.
		for(;;) {
			V[] array = map.get(localName);
			if (array == null) {
				if (map.putIfAbsent(localName, newArray(value)) == null) {
					return true;
				}
			} else {
				for (V v : array) {
					// The value must not be null, since equals is called on it; duplicates are
					// rejected by equals, not identity.
					if (value.equals(v)) {
						return false; // value is already presents in the map
					}
				}
				// The new value goes at the end, so insertion order is kept: an array of length 3
				// becomes a length-4 array with the value at index 3.
				V[] n = newArray(array.length + 1);
				System.arraycopy(array, 0, n, 0, array.length);
				n[array.length] = value;
				// Array equality is identity, so replace succeeds only if no other writer swapped
				// the array since get.
				if (map.replace(localName, array, n)) {
					return true;
				}
			}
		}
	}

	/**
	 * Удалить элемент из массива по имени
	 * 
	 * @param localName локальное имя внутреннего массива в мапе
	 * @param value удаляемое значение
	 * @return true, если значение было удалено
	 */
	public boolean remove(K localName, V value) {
		ConcurrentMap<K, V[]> map = arrayMap;
		for(;;) {
			V[] array = map.get(localName);
			if (array == null) {
				return false;
			} else {
				int index = -1;
				for (int i = 0, len = array.length; i < len; i++) {
					if (value.equals(array[i])) {
						index = i;
						break;
					}
				}
				if (index == -1) {
					// не найден такой value (чтобы удалить)
					return false;
				} else {
					// Removing the last element deletes the key instead of storing an empty array,
					// so a key is present only while its array is non-empty.
					if (array.length == 1) {
						if (map.remove(localName, array)) {
							return true;
						}
					} else {
						V[] n = newArray(array.length - 1);
						System.arraycopy(array, 0, n, 0, index);
						// Example: removing index 1 from length 4 copies element 0, then elements
						// 2..3 into positions 1..2.
						System.arraycopy(array, index + 1, n, index, array.length - index - 1);
						if (map.replace(localName, array, n)) {
							return true;
						}
					}
				}
			}
		}
	}

	@Override
	public String toString() {
		return arrayMap.toString();
	}

}
