/*
 * JAXB record linking an array key to its peer array key, with an optional enabled flag.
 */
package com.vmware.srm.client.impex.configurables.arrayManagers;

import com.vmware.srm.client.impex.configurables.Configurable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"key", "pairKey", "enabled"})
@XmlRootElement(name = "ArrayPair")
public class IeArrayPair extends Configurable {
   private static final long serialVersionUID = 1L;

   private String key;
   private String pairKey;
   // Boxed so that an unset flag stays null. ArrayPairConverter uses the two-argument constructor,
   // so records it builds never set this flag.
   private Boolean enabled;

   // JAXB needs a no-argument constructor to create instances when reading XML.
   public IeArrayPair() {
      // for jaxb
   }

   public IeArrayPair(String key, String pairKey) {
      this.key = key;
      this.pairKey = pairKey;
   }

   // Chains to the two-argument constructor for the keys, then sets the flag.
   public IeArrayPair(String key, String pairKey, Boolean enabled) {
      this(key, pairKey);
      this.enabled = enabled;
   }

   @XmlElement(required = false)
   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   @XmlElement(required = false)
   public String getPairKey() {
      return pairKey;
   }

   public void setPairKey(String pairKey) {
      this.pairKey = pairKey;
   }

   @XmlElement(required = false)
   public Boolean getEnabled() {
      return enabled;
   }

   public void setEnabled(Boolean enabled) {
      this.enabled = enabled;
   }
}
