/*
 * Fills a text template whose placeholders look like {$key}. The constructor records each
 * placeholder's key and character offsets in the original text. replaceFields and replaceString
 * store replacement values by key. getString then writes those values into a copy of the text, so
 * the template can be rendered again with other values.
 */
package ru.seltevo.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class Templater {

    /**
     * Group 2 is the key; the non-greedy match makes "{$a}{$b}" yield two placeholders, a and b.
     */
    private static Pattern placeholderPattern = Pattern.compile("(\\{\\$(.+?)\\})");

    private static Logger logger = Logger.getLogger(Templater.class);

    private StringBuilder text;

    private List<Placeholder> placeholders = new ArrayList();

    private Map<String, String> replacements = new HashMap();

    public Templater(String text) {
        this.text = new StringBuilder(text);
        java.util.regex.Matcher m = placeholderPattern.matcher(text);
        while(m.find()) {
            if(m.groupCount() == 2) {
                String key = m.group(2);
                placeholders.add(new Placeholder(key, m.start(1), m.end(1)));
            }
        }
    }

    /**
     * For each placeholder whose key starts with prefix, the rest of the key names a public
     * no-argument method on dataObject. Its result's toString becomes the value. With prefix
     * "user." the key "user.getName" calls getName().
     */
    public Templater replaceFields(String prefix, Object dataObject) {
        for(Placeholder placeholder: placeholders) {
            String templateKey = placeholder.key;
            if(templateKey.startsWith(prefix)) {
                String methodName = templateKey.substring(prefix.length());
                try {
                    Object value = dataObject.getClass().getMethod(methodName).invoke(dataObject);
                    // A null result makes toString throw; the generic catch below logs it, and the
                    // placeholder gets no value.
                    replacements.put(templateKey, value.toString());
                } catch(NoSuchMethodException e) {
                    logger.warn("template error: unknown getter \"" + methodName + "\" in object \"" + dataObject.getClass() + "\" for key \"" + templateKey + "\"");
                } catch(Exception e) {
                    logger.warn("template error: object \"" + dataObject.getClass() + "\"; key \"" + templateKey + "\";", e);
                }
            }
        }
        return this;
    }

    public Templater replaceString(String placeholder, String value) {
        replacements.put(placeholder, value);
        return this;
    }

    public String getString() {
        // replace from the end so earlier offsets stay valid
        Collections.sort(placeholders, new PlaceholderComparator());
        // Works on a copy, so the stored text and offsets stay as parsed; placeholders with no
        // value are left as written and logged.
        StringBuilder text = new StringBuilder(this.text);
        for(Placeholder placeholder: placeholders) {
            String templateKey = placeholder.key;
            String value = replacements.get(templateKey);
            if(value != null) {
                text.replace(placeholder.start, placeholder.end, value);
            } else {
                logger.warn("template error: unknown key \"" + templateKey + "\"");
            }
        }
        return text.toString();
    }

    private static class Placeholder {

        String key;

        int start;

        int end;

        private Placeholder(String key, int start, int end) {
            this.key = key;
            this.start = start;
            this.end = end;
        }
    }

    private static class PlaceholderComparator implements Comparator {

        public int comparePositions(Placeholder placeholder1, Placeholder placeholder2) {
            int start1 = placeholder1.start;
            int start2 = placeholder2.start;
            if(start1 != start2) {
                // A larger start sorts first, giving descending order by position.
                return (start1 < start2) ? 1 : -1;
            } else {
                return 0;
            }
        }

        @Override
        public int compare(Object p1, Object p2) {
            return comparePositions((Placeholder)p1, (Placeholder)p2);
        }
    }
}
