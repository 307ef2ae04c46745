package com.ixvetro.utils;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * An unsynchronized hash table.
 */
public class UnsyncHashtable {

  private final HashMap map = new HashMap();

  /**
   * An empty table.
   */
  public UnsyncHashtable() { }

  /**
   * Returns the value for the key, or null.
   */
  public Object get(Object key) {
    return map.get(key);
  }

  /**
   * Stores the value for the key and returns the previous one, or null.
   */
  public Object put(Object key, Object value) {
    return map.put(key, value);
  }

  /**
   * True if the key has a value.
   */
  public boolean containsKey(Object key) {
    return map.containsKey(key);
  }

  /**
   * Removes every entry.
   */
  public void clear() {
    map.clear();
  }

  /**
   * Returns the keys.
   */
  public Enumeration keys() {
    return Collections.enumeration(map.keySet());
  }
}
