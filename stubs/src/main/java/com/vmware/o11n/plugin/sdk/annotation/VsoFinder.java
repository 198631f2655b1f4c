/* Stand-in for the workflow host's plug-in SDK: marks an inventory type that the host can find by id. */
package com.vmware.o11n.plugin.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface VsoFinder {

   String name();

   String image() default "";

   /** The expression that gives an object's id, e.g. "getId()". */
   String idAccessor() default "";

   VsoRelation[] relations() default {};
}
