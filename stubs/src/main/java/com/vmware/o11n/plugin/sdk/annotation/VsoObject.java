/* Stand-in for the workflow host's plug-in SDK: marks a class whose objects scripts can use. */
package com.vmware.o11n.plugin.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface VsoObject {

   String description() default "";

   /** One object of the class per plug-in factory, made by its static createScriptingSingleton. */
   boolean singleton() default false;
}
