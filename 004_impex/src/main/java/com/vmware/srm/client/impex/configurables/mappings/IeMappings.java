/*
 * JAXB root element Mappings, which groups every kind of inventory mapping for export and import:
 * a local flag plus arrays of network, folder, resource pool, storage profile and test network
 * mappings, written in the propOrder sequence. MappingsConverter.fromVmodl fills it on export. On
 * import JAXB fills it through the setters. Arrays are stored and returned by reference, without
 * copying.
 */
package com.vmware.srm.client.impex.configurables.mappings;

import com.vmware.srm.client.impex.configurables.Configurable;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(
      propOrder = {
            "local",
            "networks",
            "folders",
            "resources",
            "storageProfiles",
            "testNetworks"
      }
)
@XmlRootElement(name = "Mappings")
public class IeMappings extends Configurable {

   private static final long serialVersionUID = 1L;

   // The flag has no annotation, so JAXB writes it as an element named local by the default
   // property rules.
   private boolean local;
   private IeNetworkMapping[] networks;
   private IeFolderMapping[] folders;
   private IeResourceMapping[] resources;
   private IeStorageProfileMapping[] storageProfiles;
   private IeTestNetworkMapping[] testNetworks;

   public boolean isLocal() {
      return local;
   }

   public void setLocal(boolean local) {
      this.local = local;
   }

   // Each array item is written under its own class's root element name, such as NetworkMapping,
   // with no wrapper element. With required = false the element may be absent, and the field then
   // stays null.
   @XmlElementRef(required = false)
   public IeNetworkMapping[] getNetworks() {
      return networks;
   }

   public void setNetworks(IeNetworkMapping[] networks) {
      this.networks = networks;
   }

   // On export FolderMappingsConverter supplies an empty array rather than null, whereas networks
   // and storage profiles are stored exactly as the caller passed them.
   @XmlElementRef(required = false)
   public IeFolderMapping[] getFolders() {
      return folders;
   }

   public void setFolders(IeFolderMapping[] folders) {
      this.folders = folders;
   }

   @XmlElementRef(required = false)
   public IeResourceMapping[] getResources() {
      return resources;
   }

   public void setResources(IeResourceMapping[] resources) {
      this.resources = resources;
   }

   @XmlElementRef(required = false)
   public IeStorageProfileMapping[] getStorageProfiles() {
      return storageProfiles;
   }

   public void setStorageProfiles(IeStorageProfileMapping[] storageProfiles) {
      this.storageProfiles = storageProfiles;
   }

   @XmlElementRef(required = false)
   public IeTestNetworkMapping[] getTestNetworks() {
      return testNetworks;
   }

   public void setTestNetworks(IeTestNetworkMapping[] testNetworks) {
      this.testNetworks = testNetworks;
   }

}
