/*
 * JAXB element ResourceMapping for one resource pool pair, kept as primary and secondary id
 * strings in IeMapping.
 */
package com.vmware.srm.client.impex.configurables.mappings;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ResourceMapping")
public class IeResourceMapping extends IeMapping {

   private static final long serialVersionUID = 1L;

   public IeResourceMapping() {}

   public IeResourceMapping(String primary, String secondary) {
      super(primary, secondary);
   }

}
