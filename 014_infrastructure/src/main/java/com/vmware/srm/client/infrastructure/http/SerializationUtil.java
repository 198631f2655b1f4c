package com.vmware.srm.client.infrastructure.http;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;

/**
 * The JSON form of the data exchanged with the UI: JavaBeans properties, {@code DrData} typed by
 * "@type". Unknown properties are ignored.
 */
public class SerializationUtil {

   private static final ObjectMapper MAPPER = new ObjectMapper()
         .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
         .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

   public static ObjectMapper getMapper() {
      return MAPPER;
   }

   public static byte[] toByteArray(Object o) throws IOException {
      return MAPPER.writeValueAsBytes(o);
   }
}
