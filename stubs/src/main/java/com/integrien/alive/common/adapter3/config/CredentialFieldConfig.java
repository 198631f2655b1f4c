/* Stand-in for the monitoring host's adapter SDK: one field of a credential, e.g. "username". */
package com.integrien.alive.common.adapter3.config;

public class CredentialFieldConfig {

   private final String _key;
   private final String _value;

   public CredentialFieldConfig(String key, String value) {
      _key = key;
      _value = value;
   }

   public String getKey() {
      return _key;
   }

   public String getValue() {
      return _value;
   }
}
