/*
 * JAXB element FolderMapping for one folder pair; the primary and secondary id strings live in
 * IeMapping.
 */
package com.vmware.srm.client.impex.configurables.mappings;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "FolderMapping")
public class IeFolderMapping extends IeMapping {

   private static final long serialVersionUID = 1L;

   public IeFolderMapping() {}

   public IeFolderMapping(String primary, String secondary) {
      super(primary, secondary);
   }

}
