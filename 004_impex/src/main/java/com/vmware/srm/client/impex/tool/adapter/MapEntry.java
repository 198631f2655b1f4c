/*
 * Holds one key and list pair of the configurables map as JAXB reads and writes it: the key
 * becomes the Type attribute and the list is written inside an Attributes element.
 */
package com.vmware.srm.client.impex.tool.adapter;

import com.vmware.srm.client.impex.configurables.Configurable;
import com.vmware.srm.client.impex.configurables.advancedSettings.IeSiteAdvancedSettings;
import com.vmware.srm.client.impex.configurables.arrayManagers.IeArrayManager;
import com.vmware.srm.client.impex.configurables.folders.IeFolder;
import com.vmware.srm.client.impex.configurables.inventory.IeInventoryTree;
import com.vmware.srm.client.impex.configurables.mappings.IeMappings;
import com.vmware.srm.client.impex.configurables.placeholderDatastores.IePlaceholderDatastores;
import com.vmware.srm.client.impex.configurables.vmSettings.IeVmSettings;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlElementWrapper;

public class MapEntry {
   private String key;
   /**
    * Starts as an empty list so getValue returns a list before any setValue; setValue then stores
    * the caller's list without copying it.
    */
   private List<? extends Configurable> value = new ArrayList<>();

   // @formatter:off
   @XmlElementWrapper(name="Attributes")
   @XmlElementRefs({
      // Each list element is written and read as the root element of whichever of these seven
      // classes matches it, so one Attributes element can mix several configurable types.
      @XmlElementRef(type = IeMappings.class, required = false),
      @XmlElementRef(type = IePlaceholderDatastores.class, required = false),
      @XmlElementRef(type = IeArrayManager.class, required = false),
      @XmlElementRef(type = IeFolder.class, required = false),
      @XmlElementRef(type = IeVmSettings.class, required = false),
      @XmlElementRef(type = IeSiteAdvancedSettings.class, required = false),
      @XmlElementRef(type = IeInventoryTree.class, required = false)
   })
   // @formatter:on
   public List<? extends Configurable> getValue() {
      return value;
   }


   @XmlAttribute(name = "Type")
   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public void setValue(List<? extends Configurable> value) {
      this.value = value;
   }
}
