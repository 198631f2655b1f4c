/*
 * Holds the exported or imported SRM configuration as one JAXB root element: a summary followed by
 * a map from section key to a list of configurables. Typed getters read a section by its key from
 * Constants and cast it, returning an empty list or null when the section is absent. The setters
 * store each section under the same keys, so a list written by a setter is what the matching
 * getter later returns.
 */
package com.vmware.srm.client.impex.tool;

import com.vmware.srm.client.impex.configurables.Configurable;
import com.vmware.srm.client.impex.configurables.advancedSettings.IeSiteAdvancedSettings;
import com.vmware.srm.client.impex.configurables.arrayManagers.IeArrayManager;
import com.vmware.srm.client.impex.configurables.basicInfo.Summary;
import com.vmware.srm.client.impex.configurables.folders.IeFolder;
import com.vmware.srm.client.impex.configurables.inventory.IeInventoryTree;
import com.vmware.srm.client.impex.configurables.mappings.IeMappings;
import com.vmware.srm.client.impex.configurables.placeholderDatastores.IePlaceholderDatastores;
import com.vmware.srm.client.impex.configurables.vmSettings.IeVmSettings;
import com.vmware.srm.client.impex.tool.adapter.MapAdapter;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@XmlType(propOrder = {"summary", "data"})
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfigurablesWrapper implements ImpexStorageData {
   private Summary summary;

   // Keys are the section names in Constants. LinkedHashMap keeps first-insertion order, so
   // sections iterate in the order they were first set; putting a key again replaces its list but
   // keeps its position. The adapter handles the map's XML form.
   @XmlJavaTypeAdapter(MapAdapter.class)
   private Map<String, List<? extends Configurable>> data = new LinkedHashMap<>();

   public Summary getSummary() {
      return summary;
   }

   public void setSummary(Summary summary) {
      this.summary = summary;
   }

   public Map<String, List<? extends Configurable>> getData() {
      return data;
   }

   // Access methods and shortcuts
   public List<IeMappings> getMappings() {
      // The cast is unchecked: a list of another element type under this key is returned as is,
      // and the ClassCastException only appears when an element is read as IeMappings. A missing
      // key gives an immutable empty list, so callers can iterate without a null check.
      List<IeMappings> mappings = (List<IeMappings>) data.get(Constants.MAPPINGS);
      return mappings == null ? Collections.emptyList() : mappings;
   }

   public List<IePlaceholderDatastores> getPlaceholders() {
      List<IePlaceholderDatastores> placeholders =
            (List<IePlaceholderDatastores>) data.get(Constants.PLACEHOLDERS);
      return placeholders == null ? Collections.emptyList() : placeholders;
   }

   public List<IeArrayManager> getArrayManagers() {
      List<IeArrayManager> arrayManagers =
            (List<IeArrayManager>) data.get(Constants.ARRAY_MANAGERS);
      return arrayManagers == null ? Collections.emptyList() : arrayManagers;
   }

   public IeFolder getProtectionGroupRootFolder() {
      List<IeFolder> protectionGroups = (List<IeFolder>) data.get(Constants.PROTECTION_GROUPS);
      // Unlike the list getters, a missing section yields null rather than an empty value, and
      // only the first element is treated as the root folder; an empty list stored under the key
      // makes get(0) throw IndexOutOfBoundsException.
      return protectionGroups == null ? null : protectionGroups.get(0);
   }

   public IeFolder getRecoveryPlanRootFolder() {
      List<IeFolder> recoveryPlans = (List<IeFolder>) data.get(Constants.RECOVERY_PLANS);
      // Same contract as getProtectionGroupRootFolder, reading the recovery plan section instead.
      return recoveryPlans == null ? null : recoveryPlans.get(0);
   }

   public List<IeVmSettings> getVmSettings() {
      List<IeVmSettings> vmSettings = (List<IeVmSettings>) data.get(Constants.VM_SETTINGS);
      return vmSettings == null ? Collections.emptyList() : vmSettings;
   }

   public List<IeSiteAdvancedSettings> getSiteAdvancedSettings() {
      List<IeSiteAdvancedSettings> advancedSettings =
            (List<IeSiteAdvancedSettings>) data.get(Constants.ADVANCED_SETTINGS);
      return advancedSettings == null ? Collections.emptyList() : advancedSettings;
   }

   public List<IeInventoryTree> getInventory() {
      List<IeInventoryTree> inventory = (List<IeInventoryTree>) data.get(Constants.INVENTORY);
      return inventory == null ? Collections.emptyList() : inventory;
   }

   public void setData(Map<String, List<? extends Configurable>> data) {
      // Replaces the map itself, not its contents; the setters below then write into this map, so
      // a null argument makes them throw NullPointerException, and a map the caller still holds
      // sees their writes.
      this.data = data;
   }

   /** Setters */
   public void setSiteAdvancedSettings(List<? extends Configurable> advancedSettings) {
      // Each setter overwrites any list already stored under its key; the folder setters take the
      // whole folder list, of which the root-folder getters read only element 0.
      this.data.put(Constants.ADVANCED_SETTINGS, advancedSettings);
   }

   public void setArrayManagers(List<? extends Configurable> arrayManagers) {
      this.data.put(Constants.ARRAY_MANAGERS, arrayManagers);
   }

   public void setRecoveryPlanFolders(List<? extends Configurable> folders) {
      this.data.put(Constants.RECOVERY_PLANS, folders);
   }

   public void setVmSettings(List<? extends Configurable> vmSettings) {
      this.data.put(Constants.VM_SETTINGS, vmSettings);
   }

   public void setPlaceholders(List<? extends Configurable> placeholders) {
      this.data.put(Constants.PLACEHOLDERS, placeholders);
   }

   public void setProtectionGroupFolders(List<? extends Configurable> folders) {
      this.data.put(Constants.PROTECTION_GROUPS, folders);
   }

   public void setMappings(List<? extends Configurable> mappings) {
      this.data.put(Constants.MAPPINGS, mappings);
   }

   public void setInventory(List<? extends Configurable> inventory) {
      this.data.put(Constants.INVENTORY, inventory);
   }
}
