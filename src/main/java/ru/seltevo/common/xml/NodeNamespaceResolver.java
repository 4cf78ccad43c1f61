package ru.seltevo.common.xml;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Решение задачи по определению пространства имен на основе узла и предка узла
 * или по документу.
 *  
 *
 */
public class NodeNamespaceResolver implements NamespaceContext {
	
	/**
	 * The default namespace is stored under the key "DEFAULT".
	 */
	private Map<String, String> prefixToUri = new HashMap<String, String>();

	private Map<String, String> uriToPrefix = new HashMap<String, String>();

	/**
	 * Определяет пространство имен на основе корневого элемента и всех его потомков.
	 * 
	 * @param doc
	 */
	public NodeNamespaceResolver(Document doc) {
		// получим корневой элемент документа, атрибуты которого задают его основной ПИ
		Element el = doc.getDocumentElement();
		// Walks the root and all its descendant elements, but not ancestors. When a prefix is
		// declared more than once, the declaration visited last in document order wins.
		collectNamespaces(el, false, true);
	}

	/**
	 * Создает ассоциацию префикс-URI пространства имен на основе атрибутов этого узла, а также всех его предков.
	 * 
	 * @param node
	 */
	public NodeNamespaceResolver(Node node) {
		collectNamespaces(node, false, false);
	}

    /**
	 * Создает ассоциацию префикс-URI пространства имен на основе атрибутов этого узла и, если не задано иное, всех его предков.
	 * 
	 * @param node
	 * @param attributesOnly - только атрибуты этого узла, без предков
	 * 
	 */
	public NodeNamespaceResolver(Node node, boolean attributesOnly) {
		collectNamespaces(node, attributesOnly, false);
	}
	
	/**
	 * Ancestors' attributes are registered before the node's own. For a prefix bound at several
	 * levels, the innermost binding therefore overwrites the outer ones.
	 */
	private void collectNamespaces(Node node, boolean attributesOnly, boolean childrenToo) {
        if (!attributesOnly && !childrenToo) {
	        // и всех предков до корня дерева
	        Node parent = node.getParentNode();
	        if (parent != null) {
	            collectNamespaces(parent, false, false);
	        }
        }
        NamedNodeMap atts = node.getAttributes();
        // The Document node, which the ancestor walk reaches, and other non-element nodes return
        // null attributes.
        if (atts != null) {
            for (int i = 0; i < atts.getLength(); i++) {
                registerAttribute((Attr) atts.item(i));
            }
        }
        
        if(attributesOnly) return;

        if(childrenToo) {
        	// обработаем все элементы
        	NodeList childElements = node.getChildNodes();
        	for(int i=0; i<childElements.getLength(); i++) {
        		Node n = childElements.item(i);
        		if(n.getNodeType() == Node.ELEMENT_NODE)
        			collectNamespaces(n, false, true);
        	}
        }
    }

	/**
	 * Регистрирует атрибут объявления пространства имен в дополнение к уже зарегистрированным.
	 * 
	 */
	private void registerAttribute(Attr n) {
		// Only namespace declarations count: plain xmlns sets the default, and xmlns:p registers p
		// by its local name.
		if (n.getNamespaceURI() != null && n.getNamespaceURI().equals("http://www.w3.org/2000/xmlns/")) {
			if (n.getNodeName().equals("xmlns")) {
				putMapping("DEFAULT", n.getNodeValue());
			} else {
				putMapping(n.getLocalName(), n.getNodeValue());
			}
		}
	}

	private void putMapping(String prefix, String value) {
		prefixToUri.put(prefix, value);
		// uriToPrefix keeps one prefix per URI; the last one registered wins.
		uriToPrefix.put(value, prefix);
	}

	@Override
	public String getNamespaceURI(String prefix) {
		if (prefix == null || prefix.equals("")) {
			return prefixToUri.get("DEFAULT");
		} else {
			return prefixToUri.get(prefix);
		}
	}

	@Override
	public String getPrefix(String uri) {
		return uriToPrefix.get(uri);
	}

	@Override
	public Iterator<String> getPrefixes(String uri) {
		return null;
	}
	
    /**
     * Equality and hash depend only on the prefix-to-URI map.
     */
    @Override
	public int hashCode() {
		return prefixToUri.hashCode();
	}

    @Override
	public boolean equals(Object obj) {
		return obj instanceof NodeNamespaceResolver && prefixToUri.equals(((NodeNamespaceResolver) obj).prefixToUri);
	}	
}
