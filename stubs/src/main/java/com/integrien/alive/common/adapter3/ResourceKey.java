/*
 * Stand-in for the monitoring host's adapter SDK: what a resource is: adapter kind, resource kind
 * and identifiers. Keys are equal by those (the identifiers that are part of uniqueness), not by
 * the name, which may change.
 */
package com.integrien.alive.common.adapter3;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;

public class ResourceKey {

   private final String _name;
   private final String _resourceKind;
   private final String _adapterKind;
   private final List<ResourceIdentifierConfig> _identifiers = new ArrayList<>();

   public ResourceKey(String name, String resourceKind, String adapterKind) {
      _name = name;
      _resourceKind = resourceKind;
      _adapterKind = adapterKind;
   }

   public void addIdentifier(ResourceIdentifierConfig identifier) {
      _identifiers.add(identifier);
   }

   public List<ResourceIdentifierConfig> getIdentifiers() {
      return _identifiers;
   }

   public String getResourceName() {
      return _name;
   }

   public String getResourceKind() {
      return _resourceKind;
   }

   public String getAdapterKind() {
      return _adapterKind;
   }

   /** A key names its adapter kind and resource kind; the name may be missing. */
   public boolean isValid() {
      return _adapterKind != null && !_adapterKind.isEmpty() && _resourceKind != null && !_resourceKind.isEmpty();
   }

   private List<ResourceIdentifierConfig> unique() {
      List<ResourceIdentifierConfig> result = new ArrayList<>();
      _identifiers.stream().filter(ResourceIdentifierConfig::isPartOfUniqueness).forEach(result::add);
      return result;
   }

   @Override
   public boolean equals(Object other) {
      if (!(other instanceof ResourceKey)) {
         return false;
      }
      ResourceKey key = (ResourceKey) other;
      return Objects.equals(_adapterKind, key._adapterKind) && Objects.equals(_resourceKind, key._resourceKind)
            && unique().equals(key.unique());
   }

   @Override
   public int hashCode() {
      return Objects.hash(_adapterKind, _resourceKind, unique());
   }

   @Override
   public String toString() {
      return _resourceKind + " '" + _name + "' " + _identifiers;
   }
}
