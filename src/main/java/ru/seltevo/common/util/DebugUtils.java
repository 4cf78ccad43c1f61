/*
 * Renders values as indented text for debugging: dumpVar walks maps, collections, map entries, DOM
 * nodes and arrays recursively, indenting each nested level by one more tab, while dumpObject
 * builds a one-line summary of an object's own declared fields by reflection. Every branch of
 * dumpValue ends in the final leaf branch, the only one that writes to the Writer.
 */
package ru.seltevo.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class DebugUtils {

	public static final String LINE_SEPARATOR = System.getProperty("line.separator");
	
	public static void dumpVar(Object obj) throws Exception {
		// The PrintWriter is never closed; the flush in the two-argument overload is what makes
		// the text appear.
		dumpVar(obj, new PrintWriter(System.out));
	}

	public static void dumpVar(Object obj, Writer out) throws Exception {
		dumpValue(obj, out, 0);
		out.flush();
	}
	
	@SuppressWarnings("unchecked")
	private static void dumpValue(Object obj, Writer out, int firstTabs) throws Exception {
		if (obj == null) {
			dumpValue("<null>", out, firstTabs);
		} else if (obj instanceof Map<?, ?>) {
			Map<Object, Object> map = (Map<Object, Object>)obj;
			dumpValue(map.getClass().getCanonicalName() + " (Map)[", out, firstTabs);
			for (Map.Entry<Object, Object> e : map.entrySet()) {
				dumpValue(e, out, firstTabs + 1);
			}
			dumpValue("]", out, firstTabs);
		} else if (obj instanceof Collection<?>) {
			Collection<Object> coll = (Collection<Object>)obj;
			dumpValue(coll.getClass().getCanonicalName() + " (Collection)[", out, firstTabs);
			for (Object e : coll) {
				dumpValue(e, out, firstTabs + 1);
			}
			dumpValue("]", out, firstTabs);
		} else if (obj instanceof Map.Entry<?, ?>) {
			Map.Entry<?, ?> e = (Map.Entry<?, ?>)obj;
			StringWriter sw = new StringWriter();
			// The value is rendered into a separate buffer and trimmed, dropping its leading tabs
			// and trailing separator so it fits after "key="; for an entry a=1 at depth 1, "\t1"
			// becomes "1" and the line written is "\ta=1".
			dumpValue((Object)e.getValue(), sw, firstTabs);
			dumpValue(e.getKey() + "=" + sw.toString().trim(), out, firstTabs);
		} else if (obj instanceof Node) {
			Node node = (Node) obj;
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter sw = new StringWriter();
			// Indented XML is passed on as one string, so only its first line gets the leading
			// tabs.
			transformer.transform(new DOMSource(node), new StreamResult(sw));
			dumpValue(sw.toString(), out, firstTabs);
		} else if (obj.getClass().isArray()) {
			dumpValue(obj.getClass().getCanonicalName() + " (array)[", out, firstTabs);
			for (int i = 0, len = Array.getLength(obj); i < len; i++) {
				dumpValue(Array.get(obj, i), out, firstTabs + 1);
			}
			dumpValue("]", out, firstTabs);
		} else {
			// Depth 2 gets two tabs before the text.
			for (int i = 0; i < firstTabs; i++) {
				out.append('\t');
			}
			out.append(obj.toString());
			out.append(LINE_SEPARATOR);
		}
	}

	public static String dumpObject(Object obj) {
		StringBuilder text = new StringBuilder();
		text.append(obj.getClass().getName()).append("@[");
		// getDeclaredFields lists only this class's fields, not inherited ones; a field that
		// cannot be read shows the exception text instead of stopping the dump.
		for (Field f : obj.getClass().getDeclaredFields()) {
			f.setAccessible(true);
			text.append(f.getName()).append("=");
			try {
				text.append(f.get(obj));
			} catch (Exception ex) {
				text.append(ex);
			}
			text.append(";");
		}
		text.append("]@").append(Integer.toHexString(obj.hashCode()));
		return text.toString();
	}
	
}
