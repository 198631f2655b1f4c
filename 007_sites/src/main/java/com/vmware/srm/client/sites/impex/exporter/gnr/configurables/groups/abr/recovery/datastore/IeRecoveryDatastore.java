/*
 * Abstract base for a recovery-side datastore record that carries what the protected datastore
 * looked like: mount path, name, URL, related datastore moRefs, per-datastore info and root
 * resource pool info. It has no root element of its own. IeRecoveryNfsDatastore and
 * IeRecoveryVmfsDatastore add type-specific fields and root elements, and JAXB writes these base
 * properties before the subclass ones. The propOrder must name every property the getters expose.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.recovery.datastore;

import com.vmware.srm.client.impex.configurables.Configurable;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * Changing this order changes the element order in every subclass's output, because the base
 * content always comes first.
 */
@XmlType(propOrder = { "protectedMountPath", "protectedName", "protectedUrl",
         "protectedDatastores", "protectedDsInfos", "rootResourcePoolInfos" })
public abstract class IeRecoveryDatastore extends Configurable {

   private static final long serialVersionUID = 1L;

   private String protectedMountPath;

   private String protectedName;

   private String protectedUrl;

   private List<String> protectedDatastores;

   // Each entry marshals as a RecoveryProtectedDsInfo element, whose name @XmlElementRef takes
   // from that class's root element.
   private List<IeRecoveryProtectedDsInfo> protectedDsInfos;

   // Entries appear as RecoveryRootResourcePoolInfo elements, named the same way through
   // @XmlElementRef.
   private List<IeRecoveryRootResourcePoolInfo> rootResourcePoolInfos;


   @XmlElement(required = true)
   public String getProtectedMountPath() {
      return protectedMountPath;
   }

   public void setProtectedMountPath(String protectedMountPath) {
      this.protectedMountPath = protectedMountPath;
   }

   @XmlElement(required = true)
   public String getProtectedName() {
      return protectedName;
   }

   public void setProtectedName(String protectedName) {
      this.protectedName = protectedName;
   }

   @XmlElement(required = true)
   public String getProtectedUrl() {
      return protectedUrl;
   }

   public void setProtectedUrl(String protectedUrl) {
      this.protectedUrl = protectedUrl;
   }

   // Optional and nillable, unlike the three required string properties above.
   @XmlElement(required = false, nillable = true)
   public List<String> getProtectedDatastores() {
      return protectedDatastores;
   }

   public void setProtectedDatastores(List<String> protectedDatastores) {
      this.protectedDatastores = protectedDatastores;
   }

   @XmlElementRef(required = false)
   public List<IeRecoveryProtectedDsInfo> getProtectedDsInfos() {
      return protectedDsInfos;
   }

   public void setProtectedDsInfos(List<IeRecoveryProtectedDsInfo> protectedDsInfos) {
      this.protectedDsInfos = protectedDsInfos;
   }

   @XmlElementRef(required = false)
   public List<IeRecoveryRootResourcePoolInfo> getRootResourcePoolInfos() {
      return rootResourcePoolInfos;
   }

   public void setRootResourcePoolInfos(
            List<IeRecoveryRootResourcePoolInfo> rootResourcePoolInfos) {
      this.rootResourcePoolInfos = rootResourcePoolInfos;
   }
}
