/*
 * One key/value pair of a report series; with FIELD access, JAXB reads and writes the protected
 * fields directly.
 */
package ru.seltevo.common.reports;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Элемент серии: ключ и значение.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class SeriesDataItem<K, V> {

    protected K key;

    protected V value;
}
