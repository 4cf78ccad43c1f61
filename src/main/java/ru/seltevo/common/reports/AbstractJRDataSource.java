/*
 * Feeds rows to JasperReports: the row that next() makes current is read field by field through
 * getFieldValue. Each report field gets one extractor object, built by newField on first use and
 * kept by field name. newStringField builds extractors that take a string from a source extractor
 * and convert it to the field's declared value class. The collection subclass supplies rows by
 * iterating a collection and can be rewound with moveFirst.
 */
package ru.seltevo.common.reports;

import ru.seltevo.common.TimeUtils;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;

import org.apache.commons.beanutils.ConvertUtils;

import ru.seltevo.common.Utils;

public abstract class AbstractJRDataSource <F extends AbstractJRDataSource.JRDataSourceField<E, Object>, E> implements JRDataSource {

    /**
     * Extracts one field's value from a row object of type E.
     */
    public static abstract class JRDataSourceField<E, V> {
        public abstract V getValue(E crr) throws JRException;
    }

    /**
     * Plain HashMap, filled lazily by getFieldValue; one extractor per field name.
     */
    private Map<String, F> fieldCache = new HashMap<String, F>();

    protected abstract F newField(JRField field);

    /**
     * Row that extractors read; next() sets it and sets it to null at the end of the data.
     */
    public E current;

    /**
     * The first request for a field name builds its extractor; later requests, including rows
     * after a rewind, reuse it.
     */
    public Object getFieldValue(JRField jrField) throws JRException {
        F flds = fieldCache.get(jrField.getName());
        if (flds == null) {
            flds = newField(jrField);
            fieldCache.put(jrField.getName(), flds);

        }
        return flds.getValue(current);
    }

    public abstract boolean next() throws JRException;

    /**
     * Turns the string from source into the field's type; subclasses only supply the string
     * conversion.
     */
    protected static abstract class JRStringDataSourceField<K> extends JRDataSourceField<K, Object> {
        private final JRDataSourceField<K, String> source;


        protected JRStringDataSourceField(JRDataSourceField<K, String> source) {
            this.source = source;
        }

        public Object getValue(K crr) throws JRException {
            return getValue(source.getValue(crr));
        }

        protected abstract Object getValue(String val) throws JRException;
    }

    /**
     * Picks a converter by the field's declared value class; for example, a field typed BigDecimal
     * gets one that calls Utils.parseBigDecimal with BigDecimal.ZERO as the default.
     */
    protected static final <K> JRDataSourceField<K, Object> newStringField(final JRDataSourceField<K, String> f, JRField jrField) {
        final Class<?> valueClass = jrField.getValueClass();
        // Optional "format" property of the field; only the Date and Calendar branches use it.
        final String pattern = jrField.hasProperties() ? jrField.getPropertiesMap().getProperty("format") : null;

        if (valueClass.equals(String.class)) {
            return new JRStringDataSourceField<K>(f) {
                protected Object getValue(String val) throws JRException {
                    return val;
                }
            };
        } else if (valueClass.equals(BigDecimal.class)) {
            return new JRStringDataSourceField<K>(f) {
                protected BigDecimal getBigDecimalValue(String val) throws JRException {
                    return ru.seltevo.common.Utils.parseBigDecimal(val, BigDecimal.ZERO);
                }

                protected Object getValue(String val) throws JRException {
                    return getBigDecimalValue(val);
                }
            };
        } else if (valueClass.equals(Integer.class)) {
            return new JRStringDataSourceField<K>(f) {
                protected Object getValue(String val) throws JRException {
                    return Utils.parseInt(val);
                }
            };
        } else if (valueClass.equals(Long.class)) {
            return new JRStringDataSourceField<K>(f) {
                protected Object getValue(String val) throws JRException {
                    return Utils.parseLong(val);
                }
            };
        } else if (valueClass.equals(Float.class)) {
            return new JRStringDataSourceField<K>(f) {
                protected Object getValue(String val) throws JRException {
                    return Utils.parseFloat(val, 0.0f);
                }
            };
        } else if (valueClass.equals(Double.class)) {
            return new JRStringDataSourceField<K>(f) {
                protected Object getValue(String val) throws JRException {
                    return Utils.parseDouble(val, 0.0);
                }
            };
        } else if (valueClass.equals(Date.class)) {
            return new JRStringDataSourceField<K>(f) {
                // Each extractor makes its own SimpleDateFormat, falling back to day.month.year
                // when no format is given.
                private final DateFormat format = new SimpleDateFormat(pattern != null ? pattern : "dd.MM.yyyy");

                protected Object getValue(String val) throws JRException {
                    return TimeUtils.parseDate(val, format);
                }
            };
        } else if (valueClass.equals(Calendar.class)) {
            return new JRStringDataSourceField<K>(f) {
                private final DateFormat format = new SimpleDateFormat(pattern != null ? pattern : "dd.MM.yyyy");

                protected Object getValue(String val) throws JRException {
                    return TimeUtils.parseCalendar(val, format);
                }
            };
        }
        // Any other value class goes through commons-beanutils ConvertUtils on the trimmed string,
        // so a null string reaches trim here.
        return new JRStringDataSourceField<K>(f) {
            @Override
            protected Object getValue(final String val) throws JRException {
                return ConvertUtils.convert(val.trim(), valueClass);
            }
        };
    }

    /**
     * Row source over a collection; each element is one report row.
     */
    public static abstract class AbstractCollectionJRDataSource<E> extends AbstractJRDataSource<JRDataSourceField<E, Object>, E> implements JRRewindableDataSource {
        private final Collection<E> collection;
        private Iterator<E> iterator;

        public AbstractCollectionJRDataSource(Collection<E> collection) {
            this.collection = collection;
            // An iterator is ready at construction, so next() works without calling moveFirst
            // first.
            this.iterator = collection.iterator();
        }

        /**
         * Rewinds by taking a fresh iterator from the same collection.
         */
        public void moveFirst() throws JRException {
            iterator = collection.iterator();
        }

        public boolean next() throws JRException {
            if (iterator.hasNext()) {
                current = iterator.next();
                return true;
            } else {
                // Clearing current after the last row keeps extractors from reading a stale row.
                current = null;
                return false;
            }
        }
    }
}
