/* Stand-in for the vmomi core library: reads vmodl values back (used for call replay only). */
package com.vmware.vim.vmomi.core.soap;

public class Unmarshaller {

   private final ClassLoader _loader;

   public Unmarshaller(ClassLoader loader) {
      _loader = loader;
   }

   public ClassLoader getClassLoader() {
      return _loader;
   }
}
