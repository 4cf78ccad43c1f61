package ru.seltevo.frk.utils;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

/** класс для разбора файла конфигурации
 * позволяет получить вложенные mapы и обычные параметры в формате ключ->значение
 *
 */
public class BGCfg {
	enum ParseState {
		WAIT_KEY
		,KEY
		,WAIT_COLON
		,WAIT_VALUE
		,VALUE
	}

    /**
     * A non-static inner class, so the message reads the parser's position, row, column and depth
     * at the moment of the error.
     */
    class ParseException2 extends Exception {
        public ParseException2(int cc, ParseState state, StringBuilder sbKey, StringBuilder sbValue) {
            super(
                    "error parse symbol '"
                    + (cc != -1?(char)cc:"EOF")
                    + "' ("+cc+")" 
                    + ", position: "+position
                    + " (row: "+row+", col: "+column+")"
                    + ", state: "+state.toString()
                    + ", depth: "+depth
                    + ", keyvalue: '"+sbKey.toString()+"'->'" +sbValue.toString()+"'"
                    );
        }
    }

    private Map<String, Object> map = new HashMap<String, Object>();
    private int position = 0; // счетчик прочитанных символов
    private int column;
    private int row;
    private int depth = 0; // уровень вложенности областей видимости
    
    public BGCfg(Reader r) throws Exception {
        column = 0;
        row = 1;
        parse(r, map);
    }

    /** обёртка для поддержки счетчика символов, строки и колонки
     * @param r
     * @return
     * @throws IOException
     */
    private int readChar(Reader r) throws IOException {
    	// CR (13) is swallowed but still counted in position and column. After LF the column is 0,
    	// so the next line's first character is column 1.
    	int cc;
    	do {
    		cc = r.read();
    		position++;
    		column++;
    	} while (cc == 13); // выбрасываем пустые переходы каретки
    	if (cc == 10) { // считаем переход каретки
    		column = 0;
    		row++;
    	}
    	return cc;
    }
        
    /** пропуск строки коментария
     * @param r
     * @throws IOException
     */
    private void skipLine(Reader r) throws IOException {
        int cc;
        do {
            cc = readChar(r);
        } while (cc != -1 && cc != 10);
    }
    
    /** парсер
     * @param r
     * @param map
     * @throws Exception
     */
    private void parse(Reader r, Map<String, Object> map) throws Exception {
        int cc = 0;
        StringBuilder sbKey = new StringBuilder();
        StringBuilder sbValue = new StringBuilder();
        ParseState state = ParseState.WAIT_KEY;
        
        do {
            cc = readChar(r);
            
            switch (state) { // режимы поведения синтаксичечкого анализатора
	            case WAIT_KEY:
	                if (cc == -1) { // конец файла, проверяем уровень области видимости на корень
                        if (depth != 0) {
                            throw new ParseException2(cc, state, sbKey, sbValue);
                        } else {
                            return; // выходим
                        }
	                } else if (cc == '}') { // возвращаемся в более корневую область видимости
	                    // Ends the recursive call for a nested block. At the top level a '}' ends
	                    // parsing without an error and leaves depth at -1.
	                    depth--; // одноуровневое 
	                    return; // выходим
	                } else if (cc == '#') { // коментарий
	                    skipLine(r); // пропускае строку
	                } else if (Character.isWhitespace(cc)) { // возможные пробелы пропускаем
	                } else if (Character.isJavaIdentifierStart(cc)) { // назание параметра или map
	                    sbKey.setLength(0); 
	                    sbKey.append((char)cc); // задаём параметр
	                    state = ParseState.KEY; //переключаем состояние
	                    sbValue.setLength(0);
	                } else {
	                    throw new ParseException2(cc, state, sbKey, sbValue);
	                }
	                break;
	            case KEY:
	                if (cc == -1) { // некорректный ввод
	                    throw new ParseException2(cc, state, sbKey, sbValue);
	                } else if (Character.isJavaIdentifierPart(cc) || cc == '.') { // возможные варианты
	                    sbKey.append((char)cc);
	                } else if (cc == ':') {
	                    state = ParseState.WAIT_VALUE;
	                } else {
	                    // Any other character, such as a space, ends the key. After that only
	                    // spaces, newlines or a comment may come before the colon.
	                    state = ParseState.WAIT_COLON;
	                }
	                break;
	            case WAIT_COLON:
	                if (cc == -1) { // некорректный ввод
	                    throw new ParseException2(cc, state, sbKey, sbValue);
	                } else if (cc == ':') {
	                    state = ParseState.WAIT_VALUE;
	                } else if (cc == 10 || Character.isSpaceChar(cc)) {
	                } else if (cc == '#') { // коментарий
	                    skipLine(r);
	                } else {
	                    throw new ParseException2(cc, state, sbKey, sbValue);
	                }
	                break;
	            case WAIT_VALUE:
	                if (cc == -1) { // некорректный ввод
	                    throw new ParseException2(cc, state, sbKey, sbValue);
	                } else if (cc == 10 || Character.isSpaceChar(cc)) {
	                } else if (cc == '#') {
	                    skipLine(r);
	                } else if (cc == '{') { // выделена новая область видимости параметров
	                    state = ParseState.WAIT_KEY;
	                    depth++; // попадаем на следующий уровень
	                    Map<String, Object> child = new HashMap<String, Object>();
	                    parse(r, child); // рекурсивный разбор вложенной области
	                    // The child is stored only after its closing '}' is read. A repeated key
	                    // replaces the earlier entry, whether it held a map or a string.
	                    map.put(sbKey.toString(), child); // собственно запоминаем эту область видимости под именем
	                } else { // собственно параметр
	                    state = ParseState.VALUE;
	                    sbValue.setLength(0);
	                    sbValue.append((char)cc);
	                }
	                break;
	            case VALUE:
	                // The value runs to the end of the line and keeps trailing spaces and any '#'.
	                // A last value with no newline is still stored. The next read returns -1 again
	                // and WAIT_KEY finishes the parse.
	                if (cc == -1 || cc == 10) { // конец параметра
	                    map.put(sbKey.toString(), sbValue.toString()); // запоминаем параметр в текущий area
	                    state = ParseState.WAIT_KEY; // переключаемся для следующего ключа
	                } else {
	                    sbValue.append((char)cc); 
	                }
	                break;
            }
        } while (true);
    }
    //показать map 
    public Map<String, Object> getMap(String ... path) {
        // An empty path returns the root map. The returned map is the live internal one.
        Map<String, Object> m = map;
        for (String k: path) {
            Object o = m.get(k);
            if (o == null || !(o instanceof Map<?, ?>)) {
                return null;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> m2 = (Map<String, Object>) o;
            m = m2;
        }
        
        return m;
    }
        
	/**
	 * The last path element is the key and the rest is the map path, e.g. ("a","b","c") looks up c
	 * inside a, then b. An empty path, a missing key, or a key holding a map gives null.
	 */
	public String getString(String ... path) {
        String result = null; 
        if (path.length > 0) {
            String[] pathfirst = new String[path.length-1]; // выделяем путь из map
            System.arraycopy(path, 0, pathfirst,  0,  path.length -1 );
            Map<String, Object> m = getMap(pathfirst); // получаем искомый map
            
            if (m != null) {
                Object o = m.get(path[path.length-1]); // выдёргиваем простой параметр
                if (o != null && o instanceof String) { //если это действительно простой параметр - то выдаём его
                    result = (String) o;
                }
            }
        }
        return result;
    }
    
}
