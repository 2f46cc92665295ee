/*
 * Static string check treating null, empty and whitespace-only strings as empty.
 */
package edu.miridex.srb.util;

public class StringUtil {

  private StringUtil() { }

  public static boolean isEmpty(final String s) {
    return s == null || s.trim().length() == 0;
  }
}
