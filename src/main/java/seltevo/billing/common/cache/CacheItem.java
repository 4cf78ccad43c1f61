/*
 * Holds one cached XML document with its key, title and version; version starts at -1, the same
 * value CacheManager reports for an absent item, and is what gets compared with a client's
 * version.
 */
package seltevo.billing.common.cache;

import org.w3c.dom.Document;

public class CacheItem {
  private long version = -1;
  private String key = null;
  private String title = null;
  private Document document = null;

  public long getVersion() {
    return version;
  }
  public void setVersion(long version) {
    this.version = version;
  }
  public String getKey() {
    return key;
  }
  public void setKey(String key) {
    this.key = key;
  }
  public String getTitle() {
    return title;
  }
  public void setTitle(String title) {
    this.title = title;
  }
  public Document getDocument() {
    return document;
  }
  public void setDocument(Document document) {
    this.document = document;
  }
}
