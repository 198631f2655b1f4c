/*
 * Makes a list travel as a DrData, written as a JSON object that carries its own "@type" and a
 * "data" array rather than as a bare array. The serializer writes the type id itself, and
 * serializeWithType delegates to it so the id appears once. On reading, deserializeWithType hands
 * the object to Jackson's type deserializer, which resolves "@type" and then calls deserialize;
 * that method walks the remaining fields, reads each item of "data" as a DrData and skips every
 * other field.
 */
package com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A list that is itself a {@link DrData}. Its JSON is {"@type": "...DrDataList", "data": [...]}.
 */
@JsonSerialize(using = DrDataList.Serializer.class)
@JsonDeserialize(using = DrDataList.Deserializer.class)
public class DrDataList<T> extends ArrayList<T> implements DrData {

   private static final long serialVersionUID = 1L;

   public DrDataList() {
   }

   public DrDataList(Collection<? extends T> items) {
      super(items);
   }

   /** A new empty list. */
   public static <T> DrDataList<T> empty() {
      return new DrDataList<>();
   }

   static class Serializer extends JsonSerializer<DrDataList<?>> {
      @Override
      public void serialize(DrDataList<?> list, JsonGenerator gen, SerializerProvider provider)
            throws IOException {
         gen.writeStartObject();
         gen.writeStringField("@type", DrDataList.class.getName());
         gen.writeArrayFieldStart("data");
         for (Object item : list) {
            // Each item is written by the serializer Jackson finds for its runtime class; a null
            // item becomes JSON null.
            provider.defaultSerializeValue(item, gen);
         }
         gen.writeEndArray();
         gen.writeEndObject();
      }

      @Override
      public void serializeWithType(DrDataList<?> list, JsonGenerator gen,
            SerializerProvider provider, TypeSerializer typeSer) throws IOException {
         serialize(list, gen, provider);
      }
   }

   static class Deserializer extends JsonDeserializer<DrDataList<?>> {
      @Override
      public DrDataList<?> deserialize(JsonParser p, DeserializationContext ctxt)
            throws IOException {
         DrDataList<Object> list = new DrDataList<>();
         // Called directly, the parser stands on START_OBJECT; after the type deserializer it
         // already stands on the next FIELD_NAME, so both starts are accepted.
         JsonToken token = p.currentToken();
         if (token == JsonToken.START_OBJECT) {
            token = p.nextToken();
         }
         // The type id has been read already; "data" holds the items, anything else is skipped.
         for (; token == JsonToken.FIELD_NAME; token = p.nextToken()) {
            String name = p.currentName();
            // nextToken comes first so the parser always reaches the field's value; a "data" that
            // is not an array, like any other field, goes to skipChildren, which does nothing for
            // a scalar.
            if (p.nextToken() == JsonToken.START_ARRAY && "data".equals(name)) {
               while (p.nextToken() != JsonToken.END_ARRAY) {
                  // A JSON null gives a null element; any other item is read as a DrData, so it
                  // needs its own "@type".
                  list.add(p.currentToken() == JsonToken.VALUE_NULL
                        ? null : ctxt.readValue(p, DrData.class));
               }
            } else {
               p.skipChildren();
            }
         }
         // The loop ends at the object's END_OBJECT; with no "data" field the list is empty.
         return list;
      }

      @Override
      public Object deserializeWithType(JsonParser p, DeserializationContext ctxt,
            TypeDeserializer typeDeserializer) throws IOException {
         return typeDeserializer.deserializeTypedFromObject(p, ctxt);
      }
   }
}
