/*
 * Table model whose rows are DOM elements and whose columns come from a module XML description of
 * one table. The constructor turns each child element of the matching table element into a column.
 * Each column gets a title from a resource bundle, widths, flags, a value class and a converter
 * for that class. Reads go from a row element through the column to a typed value: the column
 * takes an attribute named by its id, or the text of a node chosen by an XPath expression, and
 * passes it through the converter. Writes format the value back into the same place.
 */
package ru.seltevo.common.client.table;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.transform.TransformerException;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Модель хранит строки таблицы как XML элементы заданного формата.
 * Класс на основании разбора XML-файлы (module.xml) с описанием полей и их свойств,
 * автоматизирует получение, запись, вывод и пр. операции.
 * Заголовки колонок переводятся по ключам:
 * <br> - table.&lt;table-id&gt;.column.&lt;column-id&gt;.title.
 * <p/>
 */
public abstract class AbstractBGTableModelXML extends AbstractBGTableModel {

    /**
     * Shared by every XPathColumn of this model to evaluate their expressions.
     */
    private final CachedXPathAPI xpathApi = new CachedXPathAPI();

    /**
     * Parses Date and Calendar column values and also formats them back, so stored dates use the
     * day.month.year form.
     */
    final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Конвертер для данных полей.
     */
    abstract class ColumnConverter {
        /**
         * Turns the raw attribute or text string of a cell into the column's value class.
         */
        abstract Object convert(String value);
    }

    /**
     * Chooses by exact class match, so a subclass of a listed type falls through to the last case.
     * Object and String keep the raw string. BigDecimal, Float and Double pass zero as the second
     * argument to the Utils parser, while Integer and Long use the one-argument parsers. Date and
     * Calendar use dateFormat. Any other class goes to ConvertUtils, with the string trimmed
     * first.
     */
    private ColumnConverter converterFor(final Class<?> klass) {
        if (klass.equals(Object.class) || klass.equals(String.class))
            return new ColumnConverter() {
                Object convert(String value) {
                    return value;
                }
            };
        if (klass.equals(BigDecimal.class))
            return new ColumnConverter() {
                Object convert(String value) {
                    return Utils.parseBigDecimal(value, BigDecimal.ZERO);
                }
            };
        if (klass.equals(Integer.class))
            return new ColumnConverter() {
                Object convert(String value) {
                    return Utils.parseInt(value);
                }
            };
        if (klass.equals(Long.class))
            return new ColumnConverter() {
                Object convert(String value) {
                    return Utils.parseLong(value);
                }
            };
        if (klass.equals(Float.class))
            return new ColumnConverter() {
                Object convert(String value) {
                    return Utils.parseFloat(value, 0.0F);
                }
            };
        if (klass.equals(Double.class))
            return new ColumnConverter() {
                Object convert(String value) {
                    return Utils.parseDouble(value, 0.0);
                }
            };
        if (klass.equals(Date.class))
            return new ColumnConverter() {
                Object convert(String value) {
                    return TimeUtils.parseDate(value, dateFormat);
                }
            };
        if (klass.equals(Calendar.class))
            return new ColumnConverter() {
                Object convert(String value) {
                    return TimeUtils.parseCalendar(value, dateFormat);
                }
            };
        return new ColumnConverter() {
            Object convert(String value) {
                return ConvertUtils.convert(value.trim(), klass);
            }
        };
    }

    /**
     * Описание поля из XML-файла.
     */
    class XmlColumn extends BGTableModelColumn {
        /**
         * Built once from the declared column class.
         */
        final ColumnConverter converter;

        public XmlColumn(String columnId, String title, Class<?> columnClass, int minWidth, int prefWidth, int maxWidth, boolean editable, boolean sortable) {
            super(columnId, title, columnClass, minWidth, prefWidth, maxWidth, sortable, editable);
            converter = converterFor(columnClass);
        }

        public Object getFromElement(Element element) {
            // DOM getAttribute yields an empty string for an absent attribute, so a missing value
            // reaches the converter as "" rather than null.
            return converter.convert(element.getAttribute(identifier));
        }

        public Object readFromStartElement(StartElement element) {
            // Streaming counterpart of getFromElement; an absent attribute is likewise converted
            // from "".
            Attribute attr = element.getAttributeByName(new QName(identifier));
            return converter.convert(attr != null ? attr.getValue() : "");
        }

        public void setInElement(Element element, Object value) {
            // Dates and calendars are stored in dateFormat form, and other values as
            // String.valueOf, so null becomes the text "null".
            element.setAttribute(identifier, formatValue(value));
        }

        @Override
        public void setValue(Object el, Object value) {
            setInElement((Element) el, value);
        }

        @Override
        public Object getValue(Object el) {
            return getFromElement((Element) el);
        }
    }

    /**
     * Column whose value lives in the node that an XPath expression selects relative to the row
     * element, instead of in an attribute.
     */
    private class XPathColumn extends XmlColumn {
        final String xpath;

        public XPathColumn(String columnId, String xpath, String title, Class<?> columnClass, int minWidth, int prefWidth, int maxWidth, boolean editable, boolean sortable) {
            super(columnId, title, columnClass, minWidth, prefWidth, maxWidth, editable, sortable);
            this.xpath = xpath;
        }

        @Override
        public void setInElement(Element element, Object value) {
            // When the expression matches a node, its text is replaced; otherwise the value goes
            // into an attribute named by the column id, which reads through this column do not
            // consult.
            Node node = selectNode(element);
            if (node != null) {
                node.setTextContent(formatValue(value));
            } else {
                super.setInElement(element, value);
            }
        }

        private Node selectNode(Element element) {
            // Evaluation errors surface as an unchecked RuntimeException, so a bad expression
            // fails the table call that triggered it.
            try {
                return xpathApi.selectSingleNode(element, xpath);
            } catch (TransformerException e) {
                throw new RuntimeException("XPath selection failed. Expression: " + identifier, e);
            }
        }

        public Object getFromElement(Element element) {
            Object result = null;
            // Only the first matching node is used; with no match the converter receives "", as
            // for a missing attribute.
            Node node = selectNode(element);

            if (node != null) {
                return converter.convert(nodeText(node));
            }

            return converter.convert("");
        }

        @Override
        public Object getValue(Object el) {
            return getFromElement((Element) el);
        }

    }

    /**
     * An attribute or text node without children yields its own value, with null becoming "". For
     * an element, only direct text and CDATA children are joined, and entity references are
     * expanded recursively. Child elements are skipped, so <a>x<![CDATA[y]]><b>z</b></a> gives
     * "xy".
     */
    private String nodeText(Node node) {
        if (!node.hasChildNodes()) {
            return node.getNodeValue() != null ? node.getNodeValue() : "";
        }

        StringBuilder builder = new StringBuilder();
        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node child = childNodes.item(i);
            if (child.getNodeType() == Node.TEXT_NODE) {
                String value = child.getNodeValue();
                if (value != null) {
                    builder.append(value);
                }
            } else if (child.getNodeType() == Node.CDATA_SECTION_NODE) {
                String value = child.getNodeValue();
                if (value != null) {
                    builder.append(value);
                }
            } else if (child.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
                String value = nodeText(child);
                if (value != null) {
                    builder.append(value);
                }
            }
        }

        return builder.toString();
    }

    /**
     * Columns in the order their elements appear under the table description; a column index is a
     * position in this list.
     */
    List<XmlColumn> columns = new ArrayList<XmlColumn>();
    /**
     * Row index maps to an element here; cells are read from and written to these elements
     * directly, with no cached copies.
     */
    List<Element> rows = new ArrayList<Element>();

    /**
     * Splits the width attribute on commas, along with any whitespace around them.
     */
    private static final Pattern WIDTH_SPLIT_PATTERN = Pattern.compile("\\s*,\\s*");

    private String formatValue(Object value) {
        if (value instanceof Date)
            return dateFormat.format((Date) value);
        if (value instanceof Calendar)
            return dateFormat.format(((Calendar) value).getTime());
        return String.valueOf(value);
    }

    /**
     * Конструктор.
     *
     * @param moduleXmlDoc xml-документ с описанием таблиц
     * @param bundleName файл, содержащий локализованные заголовки
     * @param tableId таблица из файла
     */
    public AbstractBGTableModelXML(Node moduleXmlDoc, String bundleName, String tableId) {
        // A null bundle name passes a null bundle on, which leaves the model with no columns;
        // ResourceBundle.getBundle throws MissingResourceException for an unknown name.
        this(moduleXmlDoc, bundleName != null ? ResourceBundle.getBundle(bundleName) : null, tableId);
    }

    /**
     * Конструктор.
     *
     * @param moduleXmlDoc xml-документ с описанием таблиц
     * @param bundle локализованные заголовки
     * @param tableId таблица из файла
     */
    public AbstractBGTableModelXML(Node moduleXmlDoc, ResourceBundle bundle, String tableId) {
        super(tableId);
        // Columns are built only when the document, bundle and table id are all non-null;
        // otherwise the model has zero columns.
        if (bundle != null && moduleXmlDoc != null && tableId != null) {
            // The table id is placed inside the XPath string literal as is.
            String res = "/module/tables/table[@id='" + tableId + "']";
            Element tableElem = XMLUtils.selectElement(moduleXmlDoc, res);
            if (tableElem != null) {
                // Only element children become columns; text and comment nodes between them are
                // skipped.
                for (Node node = tableElem.getFirstChild(); node != null; node = node.getNextSibling()) {
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element el = (Element) node;
                        String columnId = el.getAttribute("id");
                        String title;
                        // A missing translation key gives the title "?" instead of failing the
                        // whole table.
                        try {
                            title = bundle.getString("table." + tableId + ".column." + columnId + ".title");
                        } catch (Exception e) {
                            title = "?";
                        }
                        String width = el.getAttribute("width");
                        String[] splt = WIDTH_SPLIT_PATTERN.split(width);
                        int minWidth, prefWidth, maxWidth;
                        // Three or more parts give min, preferred and max widths, e.g. "20, 100
                        // ,300" gives 20, 100 and 300. Otherwise only the first part is used, as
                        // preferred width, and min and max are -1, so "50,100" yields preferred
                        // 50.
                        if (splt.length > 2) {
                            minWidth = Utils.parseInt(splt[0]);
                            prefWidth = Utils.parseInt(splt[1]);
                            maxWidth = Utils.parseInt(splt[2]);
                        } else {
                            minWidth = -1;
                            prefWidth = Utils.parseInt(splt[0]);
                            maxWidth = -1;
                        }
                        String editable = el.getAttribute("editable");
                        String sortable = el.getAttribute("sortable");
                        String className = el.getAttribute("class");
                        String select = el.getAttribute("select");

                        Class<?> cls;
                        // An absent class attribute, or one naming a class that cannot be loaded,
                        // makes the column hold Object, which keeps raw strings.
                        if (className.length() > 0) {
                            try {
                                cls = Class.forName(className);
                            } catch (ClassNotFoundException e) {
                                cls = Object.class;
                                e.printStackTrace();
                            }
                        } else
                            cls = Object.class;

                        // A non-empty select attribute makes an XPath column; editable and
                        // sortable are true only for the exact text "yes".
                        if (select != null && select.length() > 0) {
                            columns.add(new XPathColumn(columnId, select, title, cls, minWidth, prefWidth, maxWidth, "yes".equals(editable), "yes".equals(sortable)));
                        } else {
                            columns.add(new XmlColumn(columnId, title, cls, minWidth, prefWidth, maxWidth, "yes".equals(editable), "yes".equals(sortable)));
                        }

                    }
                }
            }
        }
    }

    /**
     * Column accessors index columns directly, so an index at or past getColumnCount throws
     * IndexOutOfBoundsException.
     */
    public Class<?> getColumnClass(int column) {
        return columns.get(column).columnClass;
    }

    public String getColumnName(int column) {
        return columns.get(column).title;
    }

    public boolean isColumnSortable(int column) {
        return columns.get(column).sortable;
    }

    @Override
    public int getColumnPrefferedWidth(int column) {
        return columns.get(column).preferredWidth;
    }

    @Override
    public int getColumnMinWidth(int column) {
        return columns.get(column).minWidth;
    }

    @Override
    public int getColumnMaxWidth(int column) {
        return columns.get(column).maxWidth;
    }

    public int getColumnCount() {
        return columns.size();
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        // Each call re-reads and converts the stored string, so values follow the current element
        // content.
        return columns.get(columnIndex).getFromElement(rows.get(rowIndex));
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // Writes straight into the row element through the column's formatting.
        columns.get(columnIndex).setInElement(rows.get(rowIndex), aValue);
    }

}
