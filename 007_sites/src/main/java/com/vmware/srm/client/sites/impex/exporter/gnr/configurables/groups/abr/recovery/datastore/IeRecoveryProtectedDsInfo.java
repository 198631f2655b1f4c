/*
 * Collects metadata about one protected datastore for use when recovering it: root resource pool
 * moRef values, storage profile uids and tag category info. It is written as
 * RecoveryProtectedDsInfo and held in the protectedDsInfos list of IeRecoveryDatastore. All three
 * lists are optional and nillable.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.recovery.datastore;

import com.vmware.srm.client.impex.configurables.Configurable;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = { "rootResourcePools", "storageProfiles",
         "tagCategoryInfos" })
@XmlRootElement(name = "RecoveryProtectedDsInfo")
public class IeRecoveryProtectedDsInfo extends Configurable {

   private static final long serialVersionUID = 1L;

   /**
    * Root resource pool moRefValues of the protected datastore.
    */
   private List<String> rootResourcePools;

   /**
    * Storage profile uids of the protected datastore.
    */
   private List<String> storageProfiles;

   private List<IeTagCategoryInfo> tagCategoryInfos;


   // Each moRef value becomes its own rootResourcePools element, with no wrapping element.
   @XmlElement(required = false, nillable = true)
   public List<String> getRootResourcePools() {
      return rootResourcePools;
   }

   public void setRootResourcePools(List<String> rootResourcePools) {
      this.rootResourcePools = rootResourcePools;
   }

   @XmlElement(required = false, nillable = true)
   public List<String> getStorageProfiles() {
      return storageProfiles;
   }

   public void setStorageProfiles(List<String> storageProfiles) {
      this.storageProfiles = storageProfiles;
   }

   // Uses @XmlElement rather than @XmlElementRef, so entries appear under the property name
   // tagCategoryInfos instead of a root element name.
   @XmlElement(required = false, nillable = true)
   public List<IeTagCategoryInfo> getTagCategoryInfos() {
      return tagCategoryInfos;
   }

   public void setTagCategoryInfos(List<IeTagCategoryInfo> tagCategoryInfos) {
      this.tagCategoryInfos = tagCategoryInfos;
   }
}
