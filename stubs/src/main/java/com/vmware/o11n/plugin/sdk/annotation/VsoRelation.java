/* Stand-in for the workflow host's plug-in SDK: a child relation of an inventory type. */
package com.vmware.o11n.plugin.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface VsoRelation {

   String name();

   String type();
}
