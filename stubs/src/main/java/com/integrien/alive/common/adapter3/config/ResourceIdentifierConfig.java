/* Stand-in for the monitoring host's adapter SDK: one identifier of a resource; those part of uniqueness tell resources apart. */
package com.integrien.alive.common.adapter3.config;

import java.util.Objects;

/**
 * Equality and hash use key and value only; identifiers differing just in the uniqueness flag are
 * equal.
 */
public class ResourceIdentifierConfig {

   private final String _key;
   private final String _value;
   private final boolean _partOfUniqueness;

   public ResourceIdentifierConfig(String key, String value, boolean partOfUniqueness) {
      _key = key;
      _value = value;
      _partOfUniqueness = partOfUniqueness;
   }

   public String getKey() {
      return _key;
   }

   public String getValue() {
      return _value;
   }

   public boolean isPartOfUniqueness() {
      return _partOfUniqueness;
   }

   @Override
   public boolean equals(Object other) {
      return other instanceof ResourceIdentifierConfig && Objects.equals(_key, ((ResourceIdentifierConfig) other)._key)
            && Objects.equals(_value, ((ResourceIdentifierConfig) other)._value);
   }

   @Override
   public int hashCode() {
      return Objects.hash(_key, _value);
   }

   @Override
   public String toString() {
      return _key + "=" + _value;
   }
}
