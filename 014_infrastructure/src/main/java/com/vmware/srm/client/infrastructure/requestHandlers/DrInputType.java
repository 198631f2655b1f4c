package com.vmware.srm.client.infrastructure.requestHandlers;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the input types a handler accepts. No type means the handler takes no input.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DrInputType {
   Class<? extends DrData>[] value() default {};
}
