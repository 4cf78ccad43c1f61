/*
 * Serves cached XML documents built by pluggable loaders. The single instance reads a key-to-class
 * map once, at construction, from plugin extensions and installed modules. getXML reads the
 * versions the client already holds from the cache_directory request parameter, and reloads any
 * document that is absent or whose version differs. It then writes one document element per key,
 * embedding the content only when the client's version is out of date.
 */
package seltevo.billing.common.cache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPluginManagerBase;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.XMLUtils;

public class CacheManager {
	private static CacheManager instance = null;
	private static final Logger log = Logger.getLogger(CacheManager.class);

	private Map<String, CacheItem> cacheItems = new HashMap<String, CacheItem>();
	private Map<String, String> loaderClasses = new HashMap<String, String>();
	/**
	 * These request-scoped values are stored by getXML so that getValidItem can hand them to
	 * loaders; getXML is synchronized, so another getXML call cannot swap them mid-request.
	 */
	Setup setup;
	HttpServletRequest request;
	HttpServletResponse response;
	ServletContext context;

	private CacheManager() {
		loadLoaders();
	}

	private void setEnvironment(Setup setup, HttpServletRequest request, HttpServletResponse response, ServletContext context) {
		this.setup = setup;
		this.request = request;
		this.response = response;
		this.context = context;
	}

	public static synchronized CacheManager getCacheManager() {
		if (instance == null) {
			instance = new CacheManager();
		}
		return instance;
	}

	public synchronized boolean removeDocument(String key) {
		boolean res = false;
		if (key != null) {
			res = cacheItems.remove(key) != null;
		}
		return res;
	}

	private CacheItem getValidItem(String key, long version) {
		CacheItem res = getItem(key);
		// A mismatch triggers a reload whichever side is newer, and the reload stamps a new
		// version, so only a client already holding the current version avoids it. If loading
		// fails, getItem returns any older item still stored, or null.
		if (res == null || !checkVersion(res, version)) {
			loadItem(key, setup, request, response, context);
			res = getItem(key);
		}
		return res;
	}

	public synchronized void getXML(Setup setup, Element parent, HttpServletRequest request, HttpServletResponse response,
			ServletContext context) {
		setEnvironment(setup, request, response, context);
		String requestValue = request.getParameter("cache_directory");
		if (requestValue != null) {
			// Entries look like "a:0;b:5", giving key a with version 0 and key b with version 5;
			// each entry needs a numeric part after the colon.
			String[] requestArguments = requestValue.split(";");
			Element cacheDirectoryElement = XMLUtils.createElement(parent, "cache_directory");
			for (int i = 0; i < requestArguments.length; i++) {
				String[] cacheItemParams = requestArguments[i].split(":");
				writeDocument(cacheDirectoryElement, cacheItemParams[0], new Long(cacheItemParams[1]));
			}
		}
	}

	private void writeDocument(Element node, String key, long version) {
		CacheItem catalog = getValidItem(key, version);
		if (catalog != null) {
			Element document = XMLUtils.createElement(node, "document");
			document.setAttribute("key", key);
			document.setAttribute("version", String.valueOf(catalog.getVersion()));
			// When the client's version equals the stored one, the element carries only key and
			// version. Otherwise importNode deep-copies the stored data root into the response
			// document.
			if (catalog.getVersion() != version) {
				Document documentContent = catalog.getDocument();
				if (documentContent != null) {
					document.appendChild(document.getOwnerDocument().importNode(documentContent.getFirstChild(), true));
				}
			}
		}
	}

	private CacheItem loadItem(String key, Setup setup, HttpServletRequest request, HttpServletResponse response, ServletContext context) {
		CacheItem res = null;
		String className = null;
		try {
			className = loaderClasses.get(key);
			if (className != null) {
				// A new loader instance is created for every load, and it fills the data root in
				// place. The item's version is the load time in milliseconds. Any exception is
				// logged and leaves the stored item unchanged.
				CacheDocumentLoader loader = (CacheDocumentLoader) Class.forName(className).newInstance();
				Document document = XMLUtils.newDocument();
				Element data = document.createElement("data");
				document.appendChild(data);
				loader.loadDocument(key, setup, data, request, response, context);
				res = new CacheItem();
				res.setDocument(document);
				res.setKey(key);
				res.setVersion(System.currentTimeMillis());
				putItem(res);
			}
		} catch (Exception e) {
			log.error("Cannot load document for key [" + key + "] with class [" + className + "]", e);
			e.printStackTrace();
		}
		return res;
	}

	private void putItem(CacheItem item) {
		if (item != null) {
			cacheItems.put(item.getKey(), item);
		}
	}

	private CacheItem getItem(String key) {
		CacheItem res = null;
		if (key != null) {
			res = cacheItems.get(key);
		}
		return res;
	}

	private long getVersion(String key) {
		return getVersion(getItem(key));
	}

	private long getVersion(CacheItem item) {
		long res = -1;
		if (item != null) {
			res = item.getVersion();
		}
		return res;
	}

	public synchronized boolean checkVersion(String key, long version) {
		return version == getVersion(key);
	}

	public boolean checkVersion(CacheItem item, long version) {
		return version == getVersion(item);
	}

	private void loadLoaders() {
		BGPluginManagerBase manager = BGPluginManagerBase.getManager();
		// Plugin extensions are read before module extensions, and readLoaders overwrites earlier
		// entries, so for a repeated key the class read last wins.
		for (BGPlugInElement pluginElement : (List<BGPlugInElement>) (List) manager.getExtensions("seltevo.billing.common.cache.CacheManager", false)) {
			readLoaders(pluginElement.getElement());
		}
        ModuleCache customManager = ModuleCache.getInstance();
		for (BGInstalledModule module : (List<BGInstalledModule>) (List) customManager.getInstalledModulesList()) {
			Element extensions = (Element) module.getServerExtensionMap().get("seltevo.billing.common.cache.CacheManager");
			if(extensions != null) {
				readLoaders(extensions);
			}
		}
	}

	private void readLoaders(Element parent) {
		for (Element loader : XMLUtils.selectElements(parent, "loader")) {
			String key = loader.getAttribute("key");
			String lClass = loader.getAttribute("class");
			if (key != null && lClass != null) {
				loaderClasses.put(key, lClass);
			}
		}
	}
}
