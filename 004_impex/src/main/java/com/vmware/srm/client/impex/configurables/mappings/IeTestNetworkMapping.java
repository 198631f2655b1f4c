/*
 * JAXB element TestNetworkMapping for one pair, kept as primary and secondary id strings in
 * IeMapping.
 */
package com.vmware.srm.client.impex.configurables.mappings;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "TestNetworkMapping")
public class IeTestNetworkMapping extends IeMapping {

   private static final long serialVersionUID = 1L;

   public IeTestNetworkMapping() {}

   public IeTestNetworkMapping(String primary, String secondary) {
      super(primary, secondary);
   }

}
