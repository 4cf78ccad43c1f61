/*
 * Denies a logging event when its MDC entry under the configured key is present but matches
 * neither the whole configured value, any token split from it, nor (as the logger name compared
 * with the whole value) the event's logger; every other event, including one without that MDC
 * entry, is passed on as neutral.
 */
package ru.seltevo.common.logging;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class Log4JMDCFilter extends Filter {
    protected String key;
    protected String value = "";
    protected Set<String> filterSet = new HashSet<String>();

    public int decide(LoggingEvent event) {

        Object st = event.getMDC(key);
        if (st != null) {
            String toCompare = st.toString();
            if (toCompare != null) {
                if (value.equals(toCompare) || filterSet.contains(toCompare) || event.getLoggerName().equals(value)) {
                    return Filter.NEUTRAL;
                } else {
                    return Filter.DENY;
                }
            }
        }
        return Filter.NEUTRAL;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        filterSet = new HashSet<String>();
        if (value != null) {
            // Tokens are separated by a whitespace, comma or semicolon with any surrounding
            // whitespace, so "a, b;c" yields a, b and c.
            String[] filters = value.split("\\s*[\\s,;]\\s*");
            for (String filter : filters) {
                filterSet.add(filter.intern());
            }
        }
        this.value = (value != null) ? value.intern() : "";
    }
}
