/*
 * Groups series that share one key comparator and one merger for values with colliding keys.
 * newSeries builds a series tied to this collection, and that series adds itself to the list. The
 * list is exposed through annotated accessors for JAXB binding.
 */
package ru.seltevo.common.reports;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiFunction;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;

public class SeriesCollection<K,V>{
    protected List<Series<K,V>> series = new ArrayList<Series<K, V>>();

    /**
     * Shared by every series of this collection to keep items ordered.
     */
    final transient Comparator<K> comparator;

    /**
     * Combines the old and new value when a series receives a key it already holds.
     */
    final transient BiFunction<V,V,V> merger;

    /**
     * Jaxb Constructor
     */
    protected SeriesCollection(){
        // Both stay null here, so a series in such a collection cannot add a second item.
        this.comparator = null;
        this.merger = null;
    }

    public SeriesCollection(Comparator<K> comparator, BiFunction<V,V,V> collisionResolver){
        this.comparator = comparator;
        this.merger = collisionResolver;
    }

    @XmlElementWrapper
    @XmlElements({
       @XmlElement(name = "series")
    })
    public List<Series<K, V>> getSeries() {
        return series;
    }

    public void addSeries(Series<K,V> series){
        this.series.add(series);
    }

    public void setSeries(List<Series<K, V>> series) {
        this.series = series;
    }

    /**
     * The Series constructor calls addSeries, so the returned series is already in the list.
     */
    public Series<K, V> newSeries(String title, String description){
        return new Series<K, V>(this, title, description);
    }

}
