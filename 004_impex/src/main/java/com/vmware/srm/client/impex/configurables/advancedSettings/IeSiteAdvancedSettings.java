/*
 * JAXB record for one site's advanced settings, plus a flag saying whether that site is the local
 * one. AdvancedSettingsConverter picks an entry by comparing this flag with its own argument.
 */
package com.vmware.srm.client.impex.configurables.advancedSettings;

import com.vmware.srm.client.impex.configurables.Configurable;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the XML element order: local first, then the settings.
 */
@XmlType(propOrder = {"local", "settings"})
@XmlRootElement(name = "SiteAdvancedSettings")
public class IeSiteAdvancedSettings extends Configurable {
   public IeSiteAdvancedSettings() {
      // for JAXB
   }

   public IeSiteAdvancedSettings(boolean local, List<IeAdvancedSetting> settings) {
      this.local = local;
      this.settings = settings;
   }

   private static final long serialVersionUID = 1L;

   boolean local;
   List<IeAdvancedSetting> settings;

   @XmlElement(name = "local")
   public boolean isLocal() {
      return local;
   }

   public void setLocal(boolean local) {
      this.local = local;
   }

   // With XmlElementRef, each list entry is written under the root element of its own concrete
   // setting class. The list may be absent or null.
   @XmlElementRef(required = false)
   public List<IeAdvancedSetting> getSettings() {
      return settings;
   }

   public void setSettings(List<IeAdvancedSetting> settings) {
      this.settings = settings;
   }
}
