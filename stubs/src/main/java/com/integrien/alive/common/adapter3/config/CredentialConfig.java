/* Stand-in for the monitoring host's adapter SDK: the credential of an adapter instance, as fields. */
package com.integrien.alive.common.adapter3.config;

import java.util.List;

public class CredentialConfig {

   private final List<CredentialFieldConfig> _fields;

   public CredentialConfig(List<CredentialFieldConfig> fields) {
      _fields = fields;
   }

   /** (The SDK's spelling.) */
   public List<CredentialFieldConfig> getCredenialFields() {
      return _fields;
   }
}
