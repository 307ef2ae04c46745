package com.ixvetro.utils;

import java.util.Arrays;

/**
 * An unsynchronized growable array.
 */
public class ArrayVector {

  private Object[] data = new Object[8];
  private int size;

  /**
   * An empty array.
   */
  public ArrayVector() { }

  /**
   * Appends an element.
   */
  public void addElement(Object o) {
    if (size == data.length) {
      data = Arrays.copyOf(data, size * 2);
    }
    data[size++] = o;
  }

  /**
   * Returns the number of elements.
   */
  public int size() {
    return size;
  }

  /**
   * Copies the elements into <code>dest</code>, which holds at least <code>size()</code>.
   */
  public void getElements(Object[] dest) {
    System.arraycopy(data, 0, dest, 0, size);
  }
}
