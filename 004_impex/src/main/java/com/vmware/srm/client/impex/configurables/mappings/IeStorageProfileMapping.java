/*
 * JAXB element StorageProfileMapping for one storage profile pair, kept as primary and secondary
 * id strings in IeMapping.
 */
package com.vmware.srm.client.impex.configurables.mappings;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "StorageProfileMapping")
public class IeStorageProfileMapping extends IeMapping {

   private static final long serialVersionUID = 1L;

   public IeStorageProfileMapping() {}

   public IeStorageProfileMapping(String primary, String secondary) {
      super(primary, secondary);
   }

}
