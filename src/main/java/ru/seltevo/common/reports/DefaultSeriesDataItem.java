/*
 * Concrete series item whose key and value are set once by the constructor.
 */
package ru.seltevo.common.reports;

public class DefaultSeriesDataItem<K, V> extends SeriesDataItem<K, V> {

    public DefaultSeriesDataItem(K key, V value) {
        this.key = key;
        this.value = value;
    }
}
