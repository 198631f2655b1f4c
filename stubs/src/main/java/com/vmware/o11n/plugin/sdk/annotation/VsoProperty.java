/* Stand-in for the workflow host's plug-in SDK: a property of a scripting object. */
package com.vmware.o11n.plugin.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface VsoProperty {

   boolean readOnly() default true;

   String description() default "";
}
