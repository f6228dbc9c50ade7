package com.britelin.util.adt;

/**
 * Growable list of ints. The first count entries of a hold the appended values in order; the
 * array may be longer.
 */
public class IntArray {

  public int[] a = new int[16];
  public int count;

  public void append(int v) {
    if (count == a.length) {
      int[] b = new int[count * 2];
      System.arraycopy(a, 0, b, 0, count);
      a = b;
    }
    a[count++] = v;
  }
}
