/*
 * Carries the settings a protection action needs as one mutable bean. It holds the context object
 * and protection group references, the object type and mode of the action, a VmLocationData block,
 * device and network arrays, folder, resource pool and host placements, and a change version
 * string. Each field has a plain getter and setter that pass references through unchanged, with no
 * validation or copying, so callers may fill the fields in any order. toString renders every
 * field.
 */
package com.vmware.srm.client.groups.vms.actions.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

/**
 *
 * Holds the data required for the protection actions
 *
 */
public class ProtectionSettings implements DrData {

   /**
    * Null until setContextObject is called; apart from its accessors, only toString reads it.
    */
   private MoRefData _contextObject;

   private MoRefData _protectionGroup;
   /**
    * _type and _mode both start null, so a fresh instance carries no action kind until these
    * setters run.
    */
   private ConfigureProtectionObjectType _type;
   private VmConfigureProtectionMode _mode;

   /**
    * Created eagerly so getLocation returns a usable object on a fresh instance; it becomes null
    * only if setLocation(null) is called.
    */
   private VmLocationData _location = new VmLocationData();

   /**
    * Both arrays start empty rather than null, so a fresh instance can be iterated with zero
    * passes; the setters accept null and then lose that guarantee.
    */
   private Device[] _devices = new Device[0];
   private Network[] _networks= new Network[0];
   /**
    * The three placements stay null until set; no default Location is created for them.
    */
   private Location _folder;
   private Location _resourcePool;
   private Location _host;

   /**
    * Starts as a non-null string, so getChangeVersion on a fresh instance never returns null.
    */
   private String _changeVersion = "";

   /** Getters and Setters **/
   public MoRefData getProtectionGroup() {
      return _protectionGroup;
   }

   public void setProtectionGroup(MoRefData protectionGroup) {
      _protectionGroup = protectionGroup;
   }

   public ConfigureProtectionObjectType getType() {
      return _type;
   }

   public void setType(ConfigureProtectionObjectType type) {
      this._type = type;
   }

   public VmConfigureProtectionMode getMode() {
      return _mode;
   }

   public void setMode(VmConfigureProtectionMode mode) {
      this._mode = mode;
   }

   public VmLocationData getLocation() {
      return _location;
   }

   public void setLocation(VmLocationData location) {
      this._location = location;
   }

   /**
    * Returns the stored array itself, so writing into its elements changes this object's state.
    */
   public Device[] getDevices() {
      return _devices;
   }

   /**
    * Keeps the caller's array rather than a copy, so later edits the caller makes to it show up
    * here too.
    */
   public void setDevices(Device[] devices) {
      this._devices = devices;
   }

   public Network[] getNetworks() {
      return _networks;
   }

   public void setNetworks(Network[] networks) {
      this._networks = networks;
   }

   public Location getFolder() {
      return _folder;
   }

   public void setFolder(Location folder) {
      this._folder = folder;
   }

   public Location getResourcePool() {
      return _resourcePool;
   }

   public void setResourcePool(Location resourcePool) {
      this._resourcePool = resourcePool;
   }

   public Location getHost() {
      return _host;
   }

   public void setHost(Location host) {
      this._host = host;
   }

   public String getChangeVersion() {
      return _changeVersion;
   }

   public void setChangeVersion(String changeVersion) {
      this._changeVersion = changeVersion;
   }

   public MoRefData getContextObject() {
      return _contextObject;
   }

   public void setContextObject(MoRefData contextObject) {
      this._contextObject = contextObject;
   }


   /**
    * Builds a multi-line dump of all eleven fields in declaration order. Each field becomes a
    * labelled line via toStringMemberObject, passed through indent, separated by commas, with the
    * closing brace on its own line.
    */
   @Override
   public String toString() {
      return
         "ProtectionSettings {" +
            com.vmware.vim.vmomi.core.util.StringUtil.indent(
               "\n" + StringUtils.toStringMemberObject("_contextObject = ", _contextObject), false) +
            "," +
            com.vmware.vim.vmomi.core.util.StringUtil.indent(
               "\n" + StringUtils.toStringMemberObject("_protectionGroup = ", _protectionGroup), false) +
            "," +
            com.vmware.vim.vmomi.core.util.StringUtil.indent(
               "\n" + StringUtils.toStringMemberObject("_type = ", _type), false) +
            "," +
            com.vmware.vim.vmomi.core.util.StringUtil.indent(
               "\n" + StringUtils.toStringMemberObject("_mode = ", _mode), false) +
            "," +
            com.vmware.vim.vmomi.core.util.StringUtil.indent(
               "\n" + StringUtils.toStringMemberObject("_location = ", _location), false) +
            "," +
            com.vmware.vim.vmomi.core.util.StringUtil.indent(
               "\n" + StringUtils.toStringMemberObject("_devices = ", _devices), false) +
            "," +
            com.vmware.vim.vmomi.core.util.StringUtil.indent(
               "\n" + StringUtils.toStringMemberObject("_networks = ", _networks), false) +
            "," +
            com.vmware.vim.vmomi.core.util.StringUtil.indent(
               "\n" + StringUtils.toStringMemberObject("_folder = ", _folder), false) +
            "," +
            com.vmware.vim.vmomi.core.util.StringUtil.indent(
               "\n" + StringUtils.toStringMemberObject("_resourcePool = ", _resourcePool), false) +
            "," +
            com.vmware.vim.vmomi.core.util.StringUtil.indent(
               "\n" + StringUtils.toStringMemberObject("_host = ", _host), false) +
            "," +
            com.vmware.vim.vmomi.core.util.StringUtil.indent(
               "\n" + StringUtils.toStringMemberObject("_changeVersion = ", _changeVersion), false) +
            "\n}";
   }
}
