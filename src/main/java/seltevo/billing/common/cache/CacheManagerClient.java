/*
 * Client-side store of documents received from CacheManager. getDocument scans a response's
 * cache_directory/document entries for the key, replaces the local copy when the entry's version
 * differs from the stored one, and returns the stored document. getVersion gives the stored
 * version, or 0 when nothing is stored under the key.
 */
package seltevo.billing.common.cache;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.common.XMLUtils;

public class CacheManagerClient {
  private static CacheManagerClient instance = null;
  private Map<String, CacheItem> items = new HashMap<String, CacheItem>();

  private CacheManagerClient() {
  }

  public static CacheManagerClient getCacheManager() {
    if(instance == null) {
      instance = new CacheManagerClient();
    }
    return instance;
  }

  public long getVersion(String key) {
    long res = 0l;
    CacheItem ci = getItem(key);
    if(ci != null) {
      res = ci.getVersion();
    }
    return res;
  }

  public boolean removeDocument(String key) {
    boolean res = false;
    if(key !=null) {
      res = items.remove(key)!=null;
    }
    return res;
  }


  private CacheItem getItem(String key) {
    CacheItem res = null;
    if(key != null) {
      res = items.get(key);
    }
    return res;
  }

  private void putItem(CacheItem item) {
    if(item != null) {
      items.put(item.getKey(), item);
    }
  }

  
  public Document getDocument(Document directory, String key) {
    Document res = null;
    if(directory == null) {
      // Without a directory, the stored copy is returned as is, so the key must already be stored.
      return getItem(key).getDocument(); 
    }
    long version = getVersion(key);
    Node docNode = null;
    String stringVer;
    String checkKey;
    // Only the first entry with a matching key is used; if no entry has the key, the result is
    // null.
    for(Element document : XMLUtils.selectElements(directory.getDocumentElement(), "cache_directory/document")) {
      checkKey = document.getAttribute("key");
      if(!checkKey.equals(key)) {
        continue;
      }  
      stringVer = document.getAttribute("version");
      long currentVersion = new Long(stringVer);
      // Example: with nothing stored the local version is 0. An entry with version T therefore
      // differs, so its first child is copied into a fresh Document and stored under T. A later
      // entry still at T skips the copy and returns the stored document.
      if(version != currentVersion) {
        docNode = document.getFirstChild();
        CacheItem cacheItem = new CacheItem();
        cacheItem.setKey(key);
        cacheItem.setVersion(currentVersion);
        Document newDocument = XMLUtils.newDocument();
        newDocument.appendChild(newDocument.importNode(docNode, true));
        cacheItem.setDocument(newDocument);
        putItem(cacheItem);
      }
      res = getItem(key).getDocument();
      break;
    }
    return res;
  }
}
