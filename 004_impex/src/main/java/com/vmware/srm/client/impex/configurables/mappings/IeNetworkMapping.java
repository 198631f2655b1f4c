/*
 * JAXB element NetworkMapping: one network pair as primary and secondary ids from IeMapping, plus
 * the optional IP customization rules for that pair.
 */
package com.vmware.srm.client.impex.configurables.mappings;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "NetworkMapping")
public class IeNetworkMapping extends IeMapping {

   private static final long serialVersionUID = 1L;

   private IeIPCustomizationRule[] rules;

   public IeNetworkMapping() {}

   public IeNetworkMapping(String primary, String secondary, IeIPCustomizationRule[] rules) {
      super(primary, secondary);
      this.rules = rules;
   }

   /**
    * Rules appear as IPCustomizationRule child elements; the field is null when there are none.
    */
   @XmlElementRef(required = false)
   public IeIPCustomizationRule[] getRules() {
      return rules;
   }

   public void setRules(IeIPCustomizationRule[] rules) {
      this.rules = rules;
   }

}
