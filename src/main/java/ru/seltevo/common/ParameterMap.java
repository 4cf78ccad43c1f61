/*
 * Reads string parameters as typed values and filters them by prefix; subclasses supply get,
 * entrySet and extract, and every other method here is built on those three.
 */
package ru.seltevo.common;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Набор строковых параметров "ключ=значение" с типизированным чтением.
 */
@XmlSeeAlso(Preferences.class)
public abstract class ParameterMap {

    public abstract String get(String name, String defaultValue);

    public abstract Set<Map.Entry<String, String>> entrySet();

    /**
     * Копирует все параметры в result.
     */
    protected abstract void extract(Map<String, String> result);

    /**
     * Passes null rather than defaultValue to get, because the default is not a string;
     * Utils.parseInt then decides when defaultValue is returned.
     */
    public int getInt(String name, int defaultValue) {
	return Utils.parseInt(get(name, null), defaultValue);
    }

    public boolean getBoolean(String name, boolean defaultValue) {
	return Utils.parseBoolean(get(name, null), defaultValue);
    }

    public BigDecimal getBigDecimal(String name, BigDecimal defaultValue) {
	return Utils.parseBigDecimal(get(name, null), defaultValue);
    }

    /**
     * Параметры с заданным префиксом, префикс из ключей отбрасывается.
     */
    public ParameterMap sub(String prefix) {
	// The result is a new map, so later changes to this one do not reach it. Example: prefix "db."
	// with keys "db.url" and "dbx" keeps only "url", and a key equal to the prefix becomes "".
	Map<String, String> result = new HashMap<String, String>();
	for (Map.Entry<String, String> entry : entrySet()) {
	    if (entry.getKey().startsWith(prefix)) {
		result.put(entry.getKey().substring(prefix.length()), entry.getValue());
	    }
	}
	return new Preferences(result);
    }

    /**
     * Строки "ключ=значение", упорядоченные по ключу.
     */
    @Override
    public String toString() {
	// The TreeMap orders the lines by key. Each line, the last one included, ends with '\n', and
	// an empty map gives "".
	Map<String, String> sorted = new TreeMap<String, String>();
	extract(sorted);
	StringBuilder sb = new StringBuilder();
	for (Map.Entry<String, String> entry : sorted.entrySet()) {
	    sb.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
	}
	return sb.toString();
    }
}
