/* Stand-in for the vmodl bindings: the vim versions a client speaks. */
package com.vmware.vim.binding.vim.version.internal;

import java.lang.annotation.Annotation;

public final class versions {

   public static final Class<? extends Annotation> VIM_VERSION_LTS = version11.class;

   private versions() {
   }
}
