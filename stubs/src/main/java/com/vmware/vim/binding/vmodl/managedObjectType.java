/* Stand-in for the vmodl bindings: names the managed type a reference-valued property points at. */
package com.vmware.vim.binding.vmodl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface managedObjectType {

   /** Fully qualified class name of the managed-object interface. */
   String value();
}
