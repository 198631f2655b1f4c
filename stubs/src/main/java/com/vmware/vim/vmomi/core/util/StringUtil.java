/* Stand-in for the vmomi core library: text helpers for the toString of data objects. */
package com.vmware.vim.vmomi.core.util;

public final class StringUtil {

   private static final String INDENT = "   ";

   private StringUtil() {
   }

   /** Indents every line after a line break; with indentFirst also the first line. */
   public static String indent(String text, boolean indentFirst) {
      if (text == null) {
         return null;
      }
      String result = text.replace("\n", "\n" + INDENT);
      return indentFirst ? INDENT + result : result;
   }
}
