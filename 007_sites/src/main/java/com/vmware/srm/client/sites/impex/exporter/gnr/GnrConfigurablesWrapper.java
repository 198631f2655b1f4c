package com.vmware.srm.client.sites.impex.exporter.gnr;

import com.vmware.srm.client.impex.configurables.arrayManagers.IeArrayManager;
import com.vmware.srm.client.impex.configurables.basicInfo.Summary;
import com.vmware.srm.client.impex.configurables.folders.IeFolder;
import com.vmware.srm.client.impex.configurables.inventory.IeInventoryTree;
import com.vmware.srm.client.impex.tool.ImpexStorageData;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This is the JAXB root element. propOrder fixes the order of the child elements in the XML. Every
 * name in it must match a bean property, so renaming an accessor without updating this list makes
 * JAXB context creation fail.
 */
@XmlRootElement
@XmlType(propOrder = { "summary", "localInventory", "remoteInventory", "arrayManagers", "protectionGroups", "recoveryPlans" })
public class GnrConfigurablesWrapper implements ImpexStorageData{

   /**
    * @return the summary
    */
   public Summary getSummary() {
      return summary;
   }

   /**
    * @param summary the summary to set
    */
   public void setSummary(Summary summary) {
      this.summary = summary;
   }

   /**
    * @return the localInventory
    */
   public IeInventoryTree getLocalInventory() {
      return localInventory;
   }

   /**
    * @param localInventory the localInventory to set
    */
   public void setLocalInventory(IeInventoryTree localInventory) {
      this.localInventory = localInventory;
   }

   /**
    * @return the remoteInventory
    */
   public IeInventoryTree getRemoteInventory() {
      return remoteInventory;
   }

   /**
    * @param remoteInventory the remoteInventory to set
    */
   public void setRemoteInventory(IeInventoryTree remoteInventory) {
      this.remoteInventory = remoteInventory;
   }

   /**
    * @return the arrayManagers
    */
   public List<IeArrayManager> getArrayManagers() {
      return arrayManagers;
   }

   /**
    * @param arrayManagers the arrayManagers to set
    */
   public void setArrayManagers(List<IeArrayManager> arrayManagers) {
      this.arrayManagers = arrayManagers;
   }

   /**
    * @return the protectionGroups
    */
   public IeFolder getProtectionGroups() {
      return protectionGroups;
   }

   /**
    * @param protectionGroups the protectionGroups to set
    */
   public void setProtectionGroups(IeFolder protectionGroups) {
      this.protectionGroups = protectionGroups;
   }

   /**
    * @return the recoveryPlans
    */
   public IeFolder getRecoveryPlans() {
      return recoveryPlans;
   }

   /**
    * @param recoveryPlans the recoveryPlans to set
    */
   public void setRecoveryPlans(IeFolder recoveryPlans) {
      this.recoveryPlans = recoveryPlans;
   }

   // JAXB binds through the public getter and setter pairs above, not through these private fields
   // directly.
   private Summary summary;
   private IeInventoryTree localInventory;
   private IeInventoryTree remoteInventory;
   // This may stay null when unmarshalled. GnrInventory tolerates a null list here, but it needs
   // the other five properties to be non-null.
   private List<IeArrayManager> arrayManagers;
   private IeFolder protectionGroups;
   private IeFolder recoveryPlans;

}
