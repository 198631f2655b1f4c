/* Stand-in for the vmodl bindings: the replication versions a client speaks. */
package com.vmware.vim.binding.hms.version.internal;

import java.lang.annotation.Annotation;

public final class versions {

   public static final Class<? extends Annotation> HMS_VERSION_LTS = version18.class;

   private versions() {
   }
}
