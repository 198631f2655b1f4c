package com.vmware.srm.client.infrastructure.requestHandlers.protocol;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Marker of every object that travels as JSON between the UI and the handlers. The JSON names the
 * class in its "@type" property.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@type")
public interface DrData {

   /** The "no data" result. */
   DrData EMPTY = new Empty();

   /** Type of {@link #EMPTY}. */
   final class Empty implements DrData {
   }
}
