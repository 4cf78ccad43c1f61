package ru.seltevo.common;

import java.util.Iterator;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

/**
 * Итератор по нодам XML документа.
 *
 *
 */
class XMLPathIterator
        implements Iterable<XMLEvent>, Iterator {

    /**
     * Значения пути к тегу, который нужно возвращать в next
     */
    protected final String[] pathParts;

    /**
     * провайдер ивентов
     */
    protected final XMLUtils.BGXMLEventReader reader;

    /**
     * Текущее совпадение с искомым тегом
     */
    protected int matchIndex = 1;
    /**
     * глубина текущего многоуровнего тега
     *
     */
    protected int depth = -1;
    /**
     * Глубина провайдера при последнем найденном теге.
     */
    protected int startDepth = -1;

    /**
     * Текущий элемент
     */
    protected XMLEvent currentEvent = null;

    /**
     * Конструктор
     * @param reader   провайдер ивентов
     * @param path     Путь до елемента
     */
    public XMLPathIterator(XMLUtils.BGXMLEventReader reader, String path) {
        this.reader = reader;
        // Each part is matched against one nesting level. "*" matches any local name, and
        // namespaces are ignored.
        this.pathParts = XMLUtils.slashPattern.split(path);
    }

    @Override
    public Iterator<XMLEvent> iterator() {
        // Restarts matching from the reader's current position, so a second loop continues the
        // stream instead of rereading it.
        this.matchIndex = 0;
        this.depth = -1;
        this.startDepth = reader.getCurrentDepth();
        return this;
    }

    /**
     * Проверка по имени открывающегося тега.
     * @param depth глубина
     * @return true если тег подходит
     */
    private final boolean matchesStart(int depth) {
        return this.pathParts[depth].equals(currentEvent.asStartElement().getName().getLocalPart()) || "*".equals(pathParts[depth]);
    }

    /**
     * Проверка по имени закрывающегося тега.
     * @param depth глубина
     * @return true если тег подходит
     */
    private final boolean matchesEnd(int depth) {
        return this.pathParts[depth].equals(currentEvent.asEndElement().getName().getLocalPart()) || "*".equals(pathParts[depth]);
    }

    /**
     * Продвигается до следующего тега, подходящего под путь.
     * @return true если подошел.
     */
    @Override
    public boolean hasNext() {
        try {
            currentEvent = reader.peek();
            while (!currentEvent.isEndDocument()) {
                switch (currentEvent.getEventType()) {
                    case XMLStreamConstants.START_ELEMENT:
                        depth++;
                        // Once a match is reached, deeper start tags push matchIndex past
                        // pathParts.length, so descendants of a match are never returned.
                        if (matchIndex >= pathParts.length || (depth == matchIndex && matchesStart(depth))) {
                            matchIndex++;
                        }
                        if (matchIndex == pathParts.length) {
                            startDepth = reader.getCurrentDepth();
                            // The matched start tag is consumed here. Each hasNext call moves on
                            // to the next match, so calling it twice skips one.
                            reader.next();
                            return true;
                        }
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        if (matchIndex >= pathParts.length || (depth == matchIndex - 1 && depth >= 0 && matchesEnd(depth))) {
                            matchIndex--;
                        }
                        // The check happens before the decrement: an end tag closing the level
                        // where iteration began ends it, and that end event is left unread.
                        if (depth-- == -1) {
                            return false;
                        }
                        break;
                    case XMLStreamConstants.START_DOCUMENT:
                        // An empty first part makes the document start level 0; for parts ["",
                        // "a", "b"] the root is compared with "a" and b elements inside it are
                        // returned.
                        if ("".equals(pathParts[0])) {
                            matchIndex++;
                        }
                        depth++;
                        break;
                }
                reader.next();
                currentEvent = reader.peek();
            }
        } catch (XMLStreamException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
        return false;
    }

    /**
     * Возвращает текущий ивент
     * @return StartElement
     */
    public XMLEvent getStartElement() {
        return currentEvent.asStartElement();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Приводит елемент к XMLEvent
     * @return XMLEvent
     */
    @Override
    public Object next() {
        // Does not advance; valid only after hasNext returned true.
        return getStartElement();
    }
}
