/*
 * Holds one titled data series whose items stay sorted by key, with the ordering and the merging
 * of duplicate keys both taken from the owning SeriesCollection. add appends directly when the new
 * key sorts after the last one; otherwise it binary-searches for the key and either inserts it in
 * place or merges the value into the existing item. The XML annotations expose the item list for
 * JAXB binding.
 */
package ru.seltevo.common.reports;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;

public class Series<K, V> {

    private String title;

    private String description;

    private List<SeriesDataItem<K, V>> items;

    /**
     * Owner that supplies comparator and merger; the no-argument constructor leaves it null.
     */
    private final transient SeriesCollection<K, V> collection;

    /**
     * Leaves collection and items null, so add cannot be used on a series built this way.
     */
    protected Series() {
        this.collection = null;
    }

    protected Series(SeriesCollection<K, V> collection, String title, String description) {
        this.title = title;
        this.description = description;
        this.collection = collection;
        this.items = new ArrayList<SeriesDataItem<K, V>>();
        // Registers with the owner at construction, so the owner's list holds every series made
        // through this constructor.
        collection.addSeries(this);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @XmlElementWrapper
    @XmlElements({
            @XmlElement(name = "item")
    })
    public List<SeriesDataItem<K, V>> getItems() {
        return items;
    }

    public void setItems(List<SeriesDataItem<K, V>> items) {
        this.items = items;
    }

    /**
     * Subclasses can override this to produce another item type.
     */
    protected SeriesDataItem<K, V> newItem(final K key, final V value) {
        return new DefaultSeriesDataItem<>(key, value);
    }

    // keeps items sorted by key; values with an equal key are merged
    public void add(final K key, final V value) {
        // An empty list takes the first item without consulting the comparator.
        if (items.size() == 0) {
            items.add(newItem(key, value));
        } else {
            final K lastKey = items.get(items.size() - 1).key;
            // Fast path for keys arriving in ascending order: a key greater than the last key is
            // appended with no search.
            if (collection.comparator.compare(key, lastKey) > 0) {
                items.add(newItem(key, value));
            } else {
                SeriesDataItem<K, V> item = newItem(key, value);
                // Searches by key alone, since the list is already sorted by key.
                int idx = Collections.binarySearch(items, item, (o1, o2) -> collection.comparator.compare(o1.key, o2.key));
                if (idx < 0) {
                    // A miss returns -(insertion point) - 1; for keys 1 and 3, adding 2 gives -2,
                    // so the item goes in at index 1.
                    items.add(-idx - 1, item);
                } else {
                    SeriesDataItem<K, V> e = items.get(idx);
                    // An equal key merges in place; for example, with a summing merger, adding
                    // value 5 to existing key 3 holding 4 leaves 9.
                    e.value = collection.merger.apply(e.value, value);
                }
            }
        }
    }

}
