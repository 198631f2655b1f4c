/*
 * JAXB element IPCustomizationRule holding one subnet rule of an IP mapping: its name, DNS
 * suffixes, local and remote subnet, and optional remote IP settings, written in the propOrder
 * sequence. On export it is filled from an IPMapping.SubnetRule. On import JAXB fills it through
 * the no-argument constructor and the setters.
 */
package com.vmware.srm.client.impex.configurables.mappings;

import com.vmware.srm.client.impex.configurables.Configurable;
import com.vmware.vim.binding.dr.IPMapping;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(
      propOrder = {
            "name",
            "dnsSuffixes",
            "localSubnet",
            "remoteSubnet",
            "ipSettings"
      }
)
@XmlRootElement(name = "IPCustomizationRule")
public class IeIPCustomizationRule extends Configurable {

   private static final long serialVersionUID = 1L;

   private String name;
   private String[] dnsSuffixes;
   private String localSubnet;
   private String remoteSubnet;
   private IeRuleIPSettings ipSettings;

   // JAXB needs this constructor; export also uses it for a null source rule, which leaves every
   // field null.
   public IeIPCustomizationRule() {}


   // Fields are copied by reference, so dnsSuffixes shares the rule's array. ipSettings is passed
   // separately because the caller converts remoteIPSettings first, and it is null when the rule
   // has none.
   public IeIPCustomizationRule(IPMapping.SubnetRule rule, IeRuleIPSettings ipSettings ) {
      this.name = rule.Name;
      this.dnsSuffixes = rule.dnsSuffixes;
      this.localSubnet = rule.localSubnet;
      this.remoteSubnet = rule.remoteSubnet;
      this.ipSettings = ipSettings;
   }

   @XmlElement(required = false)
   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   @XmlElement(required = false, nillable = true)
   public String[] getDnsSuffixes() {
      return dnsSuffixes;
   }

   public void setDnsSuffixes(String[] dnsSuffixes) {
      this.dnsSuffixes = dnsSuffixes;
   }

   @XmlElement(required = false)
   public String getLocalSubnet() {
      return localSubnet;
   }

   public void setLocalSubnet(String localSubnet) {
      this.localSubnet = localSubnet;
   }

   @XmlElement(required = false)
   public String getRemoteSubnet() {
      return remoteSubnet;
   }

   public void setRemoteSubnet(String remoteSubnet) {
      this.remoteSubnet = remoteSubnet;
   }

   // With XmlElementRef, the element name comes from the referenced type's root element
   // declaration, not from this property's name.
   @XmlElementRef(required = false)
   public IeRuleIPSettings getIpSettings() {
      return ipSettings;
   }

   public void setIpSettings(IeRuleIPSettings ipSettings) {
      this.ipSettings = ipSettings;
   }

}
