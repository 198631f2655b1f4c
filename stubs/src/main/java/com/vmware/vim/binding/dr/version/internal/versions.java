/* Stand-in for the vmodl bindings: the disaster-recovery versions a client speaks. */
package com.vmware.vim.binding.dr.version.internal;

import java.lang.annotation.Annotation;

public final class versions {

   public static final Class<? extends Annotation> DR_VERSION_LTS = version15.class;

   private versions() {
   }
}
