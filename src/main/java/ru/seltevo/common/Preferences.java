/*
 * Holds string settings in a key-to-value map and, separately, arbitrary objects by name, filled
 * at construction from a file bundle, a URL, a delimited string, another map or a ParameterMap
 * plus a string, or left empty. Text sources go line by line or token by token through
 * loadDataEntry, which skips comments, splits at the first '=', expands {@key} placeholders from
 * keys already loaded and lets a same-named system property win. The XML bundle path stores
 * attribute values directly, without those steps. Some constructors pick plain HashMaps instead of
 * concurrent ones and can leave the object map disabled. updateData later replaces the whole key
 * set in place.
 */
package ru.seltevo.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * класс предназначен для хранения настроек, данные загружаются из файла и при необходимости из дополнительной строки
 * с собственным разделителем
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Preferences extends ParameterMap {

    private static final Logger logger = Logger.getLogger(Preferences.class);

    /**
     * Set by the bundle constructor, and to url.getFile() by the URL constructor; loadBundle
     * builds file paths from it.
     */
    protected String bundleName;

    /**
     * Backing store for all string settings: a ConcurrentHashMap unless a constructor was given
     * concurrent=false, in which case it is a HashMap.
     */
    protected final Map<String, String> data;

    /**
     * Both a missing key and a stored null yield defaultValue.
     */
    @Override
    public String get(String name, String defaultValue) {
	String value = data.get(name);
	return value != null ? value : defaultValue;
    }

    /**
     * Returns the live entry set of data, so changes made through it write into the settings.
     */
    @Override
    public Set<Map.Entry<String, String>> entrySet() {
	return data.entrySet();
    }

    /**
     * Copies every setting into result, overwriting keys it already holds.
     */
    @Override
    protected void extract(Map<String, String> result) {
	result.putAll(data);
    }

    /**
     * Stores the value as given, without the placeholder expansion or system-property override
     * that loaded entries get.
     */
    public void set(String name, String value) {
	data.put(name, value);
    }

    /**
     * Parses delimited key=value tokens into this instance's own map, the same as the protected
     * three-argument loadData with data as the target.
     */
    public void loadData(String source, String delimiters) {
	StringTokenizer tokenizer = new StringTokenizer(Utils.maskNull(source), delimiters);
	while (tokenizer.hasMoreTokens()) {
	    loadDataEntry(data, tokenizer.nextToken().trim());
	}
    }

    public Preferences() {
	this.data = new ConcurrentHashMap<String, String>();
	this.objects = new ConcurrentHashMap<String, Object>();
    }

    /**
     * With enableObjects false the object map is null, so putObject, getObject and removeObject
     * must not be called on such an instance.
     */
    public Preferences(boolean concurrent, boolean enableObjects) {
	this.data = concurrent ? new ConcurrentHashMap<String, String>() : new HashMap<String, String>();
	this.objects = enableObjects ? (concurrent ? new ConcurrentHashMap<String, Object>()
		: new HashMap<String, Object>()) : null;
    }

    /**
     * данные загружаются из файла бандла (.xml, иначе .properties)
     * 
     * @param bundleName
     *            имя бандла, точки в имени заменяются на разделители пути
     */
    public Preferences(String bundleName) {
	this.data = new ConcurrentHashMap<String, String>();
	this.objects = new ConcurrentHashMap<String, Object>();
	// bundleName must be set before loadBundle runs, because loadBundle reads it.
	this.bundleName = bundleName;
	loadBundle(data);
    }

    /**
     * аналогично, загрузка происходит из URL
     * 
     * @param url
     *            адрес, по которому лежит файл с данными (строки "Ключ=Значение")
     */
    public Preferences(URL url) {
	this.data = new ConcurrentHashMap<String, String>();
	this.objects = new ConcurrentHashMap<String, Object>();
	try {
	    // A null URL leaves the instance empty; any failure while opening or reading is printed,
	    // and the entries read so far stay.
	    if (url != null) {
		this.bundleName = url.getFile();
		loadFromInputStream(url.openStream(), data);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * данные загружаются из строки
     * 
     * @param source
     *            набор пар "Ключ=Значение" разделенных делимитерами
     * @param delimiters
     *            делимитеры, по которым ведется поиск пар "Ключ=Значение"
     */
    public Preferences(String source, String delimiters) {
	this.data = new ConcurrentHashMap<String, String>();
	this.objects = new ConcurrentHashMap<String, Object>();
	loadData(source, delimiters, data);
    }

    /**
     * все, что передается в строке дополняет или затирает значения переданные в map
     */
    public Preferences(ParameterMap map, String source, String delimiters) {
	this.data = new ConcurrentHashMap<String, String>();
	this.objects = new ConcurrentHashMap<String, Object>();
	// Copied entries come first, so pairs from source override them and placeholders in source can
	// use them; e.g. map a=1 with source "a=2;b=3" and delimiter ";" ends with a=2, b=3.
	for (Map.Entry<String, String> entry : map.entrySet())
	    data.put(entry.getKey(), entry.getValue());
	loadData(source, delimiters, data);
    }

    /**
     * все, что передается в строке дополняет или затирает значения переданные в map
     */
    public Preferences(ParameterMap map, String source, String delimiters, boolean concurrent, boolean enableObjects) {
	this.data = concurrent ? new ConcurrentHashMap<String, String>() : new HashMap<String, String>();
	this.objects = enableObjects ? (concurrent ? new ConcurrentHashMap<String, Object>()
		: new HashMap<String, Object>()) : null;
	for (Map.Entry<String, String> entry : map.entrySet())
	    data.put(entry.getKey(), entry.getValue());
	loadData(source, delimiters, data);
    }

    public Preferences(Map<String, String> data) {
	this.data = new ConcurrentHashMap<String, String>();
	this.objects = new ConcurrentHashMap<String, Object>();
	// The argument's entries are copied, so later changes to it do not reach this instance.
	this.data.putAll(data);
    }

    public Preferences(Map<String, String> data, boolean concurrent, boolean enableObjects) {
	this.data = concurrent ? new ConcurrentHashMap<String, String>() : new HashMap<String, String>();
	this.objects = enableObjects ? (concurrent ? new ConcurrentHashMap<String, Object>()
		: new HashMap<String, Object>()) : null;
	this.data.putAll(data);
    }

    /**
     * Named objects kept apart from the string settings; null when the instance was built with
     * enableObjects false.
     */
    private final Map<String, Object> objects;

    /**
     * With a ConcurrentHashMap behind it, a null name or object throws NullPointerException.
     */
    public final void putObject(String name, Object obj) {
	objects.put(name, obj);
    }

    public final Object getObject(String name, Object defaultValue) {
	Object obj = objects.get(name);
	return obj != null ? obj : defaultValue;
    }

    public final Object getObject(String name) {
	return objects.get(name);
    }

    public final Object removeObject(String name) {
	return objects.remove(name);
    }

    /**
     * Dots in bundleName become path separators relative to the working directory, e.g. "conf.app"
     * gives conf/app.xml, and conf/app.properties is tried only if the XML file does not exist.
     * Any failure is logged, and the map keeps whatever was loaded before it.
     */
    protected void loadBundle(Map<String, String> data) {
	try {
	    File file = new File(bundleName.replace('.', '/') + ".xml");
	    if (file.exists()) { // есть бандл
		FileInputStream fis = new FileInputStream(file);
		Document doc;
		try {
		    doc = XMLUtils.parseDocument(fis);
		} finally {
		    fis.close();
		}
		NodeList children = doc.getDocumentElement().getChildNodes();
		int childCount = children.getLength();
		for (int i = 0; i < childCount; i++) {
		    Node node = children.item(i);
		    // Only direct children of the root element named param are read; getAttribute returns
		    // an empty string for a missing name or value, and these values bypass placeholders
		    // and system-property overrides.
		    if ((node.getNodeType() == Node.ELEMENT_NODE) && ("param".equals(node.getNodeName()))) {
			data.put(((Element) node).getAttribute("name"), ((Element) node).getAttribute("value"));
		    }
		}
	    } else {
		File file0 = new File(bundleName.replace('.', '/') + ".properties");
		if (file0.exists()) {
		    InputStream is = new FileInputStream(file0);
		    // loadFromInputStream closes this stream when it is done.
		    loadFromInputStream(is, data);
		}
	    }
	} catch (Exception ioe) {
	    logger.error(ioe.getMessage(), ioe);
	}
    }

    /**
     * Reads the stream as UTF-8 and passes each trimmed line to loadDataEntry in file order, so a
     * placeholder can only use keys from earlier lines or keys already in data. The stream is
     * closed even when reading fails.
     */
    protected void loadFromInputStream(InputStream is, Map<String, String> data) throws IOException {
	BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
	String line = null;
	try {
	    while ((line = reader.readLine()) != null) {
		loadDataEntry(data, line.trim());
	    }
	} finally {
	    is.close();
	}
    }

    /**
     * StringTokenizer skips runs of delimiters, so empty tokens never reach loadDataEntry; each
     * token is trimmed first.
     */
    protected void loadData(String source, String delimiters, Map<String, String> data) {
	StringTokenizer tokenizer = new StringTokenizer(Utils.maskNull(source), delimiters);
	while (tokenizer.hasMoreTokens()) {
	    loadDataEntry(data, tokenizer.nextToken().trim());
	}
    }

    /**
     * Lines starting with # and lines with no '=' are ignored. The key is everything before the
     * first '=' and the value everything after it, so "url=a=b" gives key url and value "a=b";
     * spaces around '=' are kept, so "a = b" gives key "a ". If a system property exists under the
     * final key, its value is stored instead, though placeholders in the value are resolved either
     * way.
     */
    protected void loadDataEntry(Map<String, String> data, String one) {
	if (one.startsWith("#")) // это комментарий
	    return;
	int idx = one.indexOf('=');
	if (idx > -1) {
	    String key = one.substring(0, idx);
	    String val = one.substring(idx + 1);
	    // The @ is removed before the system-property lookup and the put, so "@x=1" is stored
	    // under x.
	    if (key.startsWith("@")) // префикс @ отбрасывается
		key = key.substring(1);
	    // системное свойство с тем же именем имеет приоритет
	    data.put(key, System.getProperty(key, resolvePlaceholders(val, data)));
	}
    }

    private static final Pattern placeholderPattern = Pattern.compile("\\{@([\\w\\.]+)\\}");

    private String resolvePlaceholders(String source, Map<String, String> data) {
	Matcher matcher = placeholderPattern.matcher(source);
	if (matcher.find()) {
	    StringBuffer result = new StringBuffer(source.length() + 16);
	    // quoteReplacement keeps $ and backslashes in the value literal instead of reading them as
	    // group references.
	    String value = data.get(matcher.group(1));
	    if (value != null)
		matcher.appendReplacement(result, Matcher.quoteReplacement(value));
	    while (matcher.find()) {
		value = data.get(matcher.group(1));
		if (value != null)
		    matcher.appendReplacement(result, Matcher.quoteReplacement(value));
	    }
	    matcher.appendTail(result);
	    return result.toString();
	}
	return source;
    }

    /**
     * Orders entries by String.compareTo on the key, which compares character by character, so
     * "p10" sorts before "p2".
     */
    private static final Comparator<Map.Entry<String, String>> entryKeyComparator = new Comparator<Map.Entry<String, String>>() {
	public int compareEntries(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
	    return o1.getKey().compareTo(o2.getKey());
	}

	@Override
	public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
	    return compareEntries(o1, o2);
	}
    };

    /**
     * значения параметров с заданным префиксом, упорядоченные по ключу
     */
    @Deprecated
    public List<Object> getOrderedValues(String prefix) {
	// All entries are sorted before filtering, so values come back in key order: keys p2, p10 and
	// q1 with prefix "p" return the value of p10, then p2.
	List<Map.Entry<String, String>> list = new ArrayList(entrySet());
	Collections.sort(list, entryKeyComparator);
	List<Object> result = new ArrayList<Object>(list.size());
	for (Map.Entry<String, String> entry : list) {
	    if (entry.getKey().startsWith(prefix)) {
		result.add(entry.getValue());
	    }
	}
	return result;
    }

    /**
     * вытаскивает из preferences все параметры по префиксу объекты упорядочиваются по id объекта
     * 
     * @param prefix
     *            шаблон имени объекта (например OBJ_PACKS)
     * @return упорядоченный (по id) список объектов с аттрибутами, id хранится в аттрибуте "id"
     */
    @Deprecated
    public List<Map<String, String>> parseObjects(String prefix) {
	// Entries from sub(prefix) are grouped by the text before the first dot in their key, parsed
	// with Utils.parseInt, and the rest of the key becomes the attribute name; e.g. "3.name"=x and
	// "3.size"=5 make one map {id=3, name=x, size=5}.
	Map<Integer, Map<String, String>> result = new HashMap<Integer, Map<String, String>>();
	for (Map.Entry<String, String> entry : sub(prefix).entrySet()) {
	    Integer objectId = null;
	    String attrName = null;
	    String attrValue = null;
	    int dot = entry.getKey().indexOf('.');
	    // Keys with no dot, or with a dot as the first character, are skipped.
	    if (dot <= 0)
		continue;
	    objectId = Utils.parseInt(entry.getKey().substring(0, dot));
	    attrName = entry.getKey().substring(dot + 1);
	    Map<String, String> object = result.get(objectId);
	    if (object == null) {
		object = new HashMap<String, String>();
		// The id attribute is set when the object map is created, so a key such as "3.id"
		// overwrites it.
		object.put("id", String.valueOf(objectId));
		result.put(objectId, object);
	    }
	    object.put(attrName, entry.getValue());
	}
	List<Map<String, String>> objects = new ArrayList<Map<String, String>>();
	objects.addAll(result.values());
	// Sorts ascending by parsing each map's id attribute again.
	Collections.sort(objects, new Comparator<Map<String, String>>() {
	    public int compareById(Map<String, String> o1, Map<String, String> o2) {
		Integer id1 = Utils.parseInt(o1.get("id"));
		Integer id2 = Utils.parseInt(o2.get("id"));
		return id1 - id2;
	    }

	    @Override
	    public int compare(Map<String, String> o1, Map<String, String> o2) {
		return compareById(o1, o2);
	    }
	});
	return objects;
    }

    /**
     * вытаскивает из preferences все параметры по префиксу объекты не упорядочиваются
     * 
     * @param prefix
     *            шаблон имени объекта (например OBJ_PACKS)
     * @return объекты с аттрибутами по их id
     */
    @Deprecated
    public Map<String, Map<String, String>> parseObjectsNoOrder(String prefix) {
	// Same grouping as parseObjects, but the id stays the raw text before the dot, the result is
	// keyed by it, and nothing is sorted.
	Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
	for (Map.Entry<String, String> entry : sub(prefix).entrySet()) {
	    String objectId = null;
	    String attrName = null;
	    String attrValue = null;
	    int dot = entry.getKey().indexOf('.');
	    if (dot <= 0)
		continue;
	    objectId = entry.getKey().substring(0, dot);
	    attrName = entry.getKey().substring(dot + 1);
	    Map<String, String> object = result.get(objectId);
	    if (object == null) {
		object = new HashMap<String, String>();
		object.put("id", String.valueOf(objectId));
		result.put(objectId, object);
	    }
	    object.put(attrName, entry.getValue());
	}

	return result;
    }

    /**
     * читает настройки модуля из БД
     */
    protected void loadModuleSetup(Connection connection, int mid, Map<String, String> data) {
	// Loads the config text of at most one active row for module mid and splits it at newlines, so
	// each line follows the loadDataEntry rules. When no row matches, nothing changes; SQL errors
	// are logged, not thrown. The statement and result set are closed in finally blocks.
	try {
	    PreparedStatement stmt = connection
		    .prepareStatement("SELECT config FROM module_config WHERE mid=? AND active=1 LIMIT 1");
	    try {
		stmt.setInt(1, mid);
		ResultSet rs = stmt.executeQuery();
		try {
		    if (rs.next()) {
			loadData(rs.getString(1), "\n", data);
		    }
		} finally {
		    rs.close();
		}
	    } finally {
		stmt.close();
	    }
	} catch (Exception ex) {
	    logger.error(ex.getMessage(), ex);
	}
    }

    /**
     * Makes data equal to newData in place. Values are written first and only then are keys absent
     * from newData removed, so keys that stay are never missing in between.
     */
    protected void updateData(Map<String, String> newData) {
	data.putAll(newData);
	data.keySet().retainAll(newData.keySet());
    }

}
