/* Stand-in for the monitoring host's adapter SDK: reads the identifiers and credentials of a resource config by key. */
package com.integrien.alive.common.adapter3;

import com.integrien.alive.common.adapter3.config.CredentialFieldConfig;
import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;

public class IdentifierCredentialProperties {

   private final Logger _logger;
   private final ResourceConfig _resource;

   public IdentifierCredentialProperties(AdapterLoggerFactory loggerFactory, ResourceConfig resource) {
      _logger = loggerFactory.getLogger(IdentifierCredentialProperties.class);
      _resource = resource;
   }

   /** The identifier's value, or null when the resource has none of that key. */
   public String getIdentifier(String key) {
      for (ResourceIdentifierConfig identifier : _resource.getResourceIdentifiers()) {
         if (key.equals(identifier.getKey())) {
            return identifier.getValue();
         }
      }
      return null;
   }

   /** The identifier's value as a number, or null when it is missing or no number. */
   public Integer getIntIdentifier(String key) {
      String value = getIdentifier(key);
      try {
         return value == null ? null : Integer.valueOf(value.trim());
      } catch (NumberFormatException e) {
         _logger.warn("Identifier '" + key + "' is not a number: " + value);
         return null;
      }
   }

   /** The credential field's value, or null when the resource has no credential or no such field. */
   public String getCredential(String key) {
      if (_resource.getResourceCredential() != null) {
         for (CredentialFieldConfig field : _resource.getResourceCredential().getCredenialFields()) {
            if (key.equals(field.getKey())) {
               return field.getValue();
            }
         }
      }
      return null;
   }
}
