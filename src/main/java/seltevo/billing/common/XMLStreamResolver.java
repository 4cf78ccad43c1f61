/*
 * Finds elements at a slash-separated path while pulling events from an XML stream with StAX.
 * XMLStreamResolverReader.process tracks nesting depth and passes each start tag, end tag and text
 * event to every XMLStreamResolverParam in array order. Each param counts in pathDepth how much of
 * its path is currently open, and calls its resolver when the last step opens. Data watches the
 * root data element: it keeps that element's attributes and text and derives a success flag from
 * its status attribute.
 */
package seltevo.billing.common;

import java.awt.Component;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;

/**
 * Интерфейс для разрешения запрашиваемого пути в XML данных.
 */
public interface XMLStreamResolver {
	/**
	 * Called with the reader positioned on the matching START_ELEMENT, so attributes can be read
	 * here. Throwing BGException ends the whole parse, because process catches it outside its
	 * event loop.
	 */
	void resolveElement(XMLStreamReader reader) throws BGException;
	
	
	/**
	 * Класс для отслеживания запрашиваемого пути в XML данных.
	 */
	public static class XMLStreamResolverParam {
		/**
		 * Разделитель пути.
		 */
		protected final static Pattern pattern = Pattern.compile("/");
		
		/**
		 * Массив пути к необходимому узлу.
		 */
		protected final String[] path;
		
		/**
		 * Интерфейс для разрешения запрашиваемого пути в XML данных.
		 */
		protected final XMLStreamResolver resolver;
		
		/**
		 * Текущий уровень узла.
		 */
		protected int pathDepth = 1;
		

		public XMLStreamResolverParam(String path, XMLStreamResolver resolver) {
			// The path must start with a slash: "/data/contract" splits to ["", "data",
			// "contract"], so entry i names the element at depth i and the empty first entry is
			// never compared.
			this.path = pattern.split(path);
			this.resolver = resolver;
		}
		
		XMLStreamResolverParam(String[] path, XMLStreamResolver resolver) {
			this.path = path;
			this.resolver = resolver;
		}

		
		protected void startDocument() {
		}
		
		protected void startElement(int depth, XMLStreamReader reader) throws BGException {
			// Once the path is fully matched, deeper elements keep raising pathDepth, so only
			// elements at exactly the target depth reach path.length. For "/data/contract", data
			// at depth 1 moves it from 1 to 2, and contract at depth 2 moves it from 2 to 3 and
			// calls the resolver. A child of contract moves it from 3 to 4 and is not reported.
			if(pathDepth >= path.length
					|| (depth == pathDepth && path[depth].equals(reader.getLocalName()))) {
				pathDepth++;
			}
			
			if(pathDepth == path.length) {
				resolver.resolveElement(reader);
			}
		}
		
		/**
		 * A closing tag steps back one level only if its element was counted when it opened, so
		 * pathDepth never goes below 1.
		 */
		protected void endElement(int depth, XMLStreamReader reader) {
			// depth arrives already decremented, so the closing element sat at depth + 1. Closing
			// the child of contract moves pathDepth from 4 to 3, and closing contract (depth 1)
			// moves it from 3 to 2, so a sibling contract matches again.
			if(pathDepth > depth + 1){
				pathDepth--;
			}
		}
		
		protected void characters(int depth, XMLStreamReader reader) {
		}
	}
	
	public static class Data extends XMLStreamResolverParam {
		protected final static String[] dataPath = {"", "data"};
		private String dataText = "";
		private Map<String, String> dataAttributes = new HashMap<String, String>();
		
		private final Component component;
		private boolean success;

		public Data() {
			super(dataPath, null);
			component = null;
		}

		public Data(Component component, boolean needSuccess) {
			super(dataPath, null);
			this.component = component;
		}

		@Override
		protected void startElement(int depth, XMLStreamReader reader) {
			if(pathDepth >= path.length
					|| (depth == pathDepth && path[depth].equals(reader.getLocalName()))) {
				pathDepth++;
			}
			
			if(pathDepth == path.length) {
				// A fresh map is built for each matched element, keyed by attribute local name;
				// success is true unless status equals error.
				dataAttributes = new HashMap<String, String>();
				
				for (int i = 0, len = reader.getAttributeCount(); i < len; i++) {
					dataAttributes.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
				}
				
				if(dataAttributes.get("status").equals("error")){
					success = false;
				}else{
					success = true;
				}
			}
		}
		
		protected void onData(){};
		
		@Override
		protected void endElement(int depth, XMLStreamReader reader) {
			// This holds only while closing data itself, after any children have stepped pathDepth
			// back to 2. With a component set, nonblank text is shown in an error dialog for
			// status error and in an information dialog for message.
			if(pathDepth == path.length && component != null) {
				String value = dataAttributes.get("status");
				
				if (value.equals("error")) {
					if(Utils.notBlankString(dataText)){
						JOptionPane.showMessageDialog(component, dataText, "Сообщение", JOptionPane.ERROR_MESSAGE);
					}
				} else if (value.equals("message")) {
					if(Utils.notBlankString(dataText)){
						JOptionPane.showMessageDialog(component, dataText, "Сообщение", JOptionPane.INFORMATION_MESSAGE);
					}
				}
			}

			if(pathDepth > 1){
				pathDepth--;
			}
		}
		
		@Override
		protected void characters(int depth, XMLStreamReader reader) {
			// Text is kept only while data is the innermost open element. Each event replaces the
			// last, so text after a child element overwrites earlier text.
			if(pathDepth == path.length) {
				dataText = reader.getText();
			}
		}
		
		public String getDataTextContent() {
			return dataText;
		}
		
		public Map<String, String> getDataAttributes(){
			return dataAttributes;
		}
		
		public boolean getResult(){
			return success;
		}
		
	}
	
	/**
	 * Обработчик тегов и текста в XML.
	 */
	public static class XMLStreamResolverReader {
		private XMLStreamResolverParam[] params;
		
		protected int currentDepth = 0;

		
		XMLStreamResolverReader(XMLStreamResolverParam param) {
			params = new XMLStreamResolverParam[] {param};
		}
		
		XMLStreamResolverReader(XMLStreamResolverParam... params) {
			this.params = params;
		}
		
		public XMLStreamResolverReader(String path, XMLStreamResolver resolver) {
			this(new XMLStreamResolverParam(path, resolver));
		}
		
		protected void process(InputStream in) throws XMLStreamException {
			XMLStreamReader streamReader = null;
			
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// Coalescing delivers each text block as one CHARACTERS event, which Data.characters
			// needs because it keeps only the last event. Namespace awareness makes getLocalName
			// compare names without prefixes.
			factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.TRUE);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
			factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
			
			streamReader = factory.createXMLStreamReader(in);
			
			if (streamReader.getEventType() == XMLStreamConstants.START_DOCUMENT) {
				for (int i = 0; i < params.length; i++) {
					params[i].startDocument();
				}
			}
			
			try {
				while(streamReader.hasNext()){
					switch(streamReader.next()) {
						case XMLStreamConstants.START_ELEMENT:
							// Depth rises before the start dispatch and falls before the end
							// dispatch, so an element opened at depth n closes with n - 1.
							currentDepth++;
							for (int i = 0; i < params.length; i++) {
								params[i].startElement(currentDepth, streamReader);
							}
							break;
							
						case XMLStreamConstants.END_ELEMENT:
							currentDepth--;
							for (int i = 0; i < params.length; i++) {
								params[i].endElement(currentDepth, streamReader);
							}
							break;
							
						case XMLStreamConstants.CHARACTERS:
							for (int i = 0; i < params.length; i++) {
								params[i].characters(currentDepth, streamReader);
							}
							break;
					}
				}
			} catch (BGException e) {
			}
		}
		
		public static Data process(String path, XMLStreamResolver resolver, InputStream in){
			// Data runs after the path param and reads the root status. Parse errors are printed,
			// and the partly filled Data is still returned.
			Data data = new Data();
			XMLStreamResolverReader reader = new XMLStreamResolverReader(new XMLStreamResolverParam(path, resolver), data);
			try {
				reader.process(in);
			} catch (XMLStreamException e) {
				e.printStackTrace();
			}
			return data;
		}
		
		public static Data processAndCheckStatus(InputStream in, Component component, XMLStreamResolverParam... param){
			Data data = new Data(component, false);
			// Arrays.copyOf builds a new array one longer, so the caller's array is unchanged, and
			// Data takes the last slot.
			param = Arrays.copyOf(param, param.length+1);
			param[param.length-1] = data;
			
			XMLStreamResolverReader reader = new XMLStreamResolverReader(param);
			try {
				reader.process(in);
			} catch (XMLStreamException e) {
				e.printStackTrace();
			}
			
			return data;
		}
	}
}
