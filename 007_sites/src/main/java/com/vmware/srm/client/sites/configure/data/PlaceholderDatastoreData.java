/*
 * Describes one candidate placeholder datastore: its managed object reference, its name, three
 * boolean flags for suitability, existing configuration and accessibility, and an overall status
 * value. Each field has a plain getter and setter. The class never combines the flags into a
 * single verdict. toString prints all six fields.
 */
package com.vmware.srm.client.sites.configure.data;

import com.vmware.dr.client.shared.datastores.data.DatastoreOverallStatus;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Provides data for a placeholder datastore.
 */
public class PlaceholderDatastoreData implements DrData {

   /**
    * A raw ManagedObjectReference, not the MoRefData wrapper used by the other reference-holding
    * data classes in this package.
    */
   private ManagedObjectReference _moRef;
   private String _name;
   /**
    * All three flags default to false, so a datastore whose setters were never called reads as
    * unsuitable, not configured and inaccessible.
    */
   private boolean _suitable;
   private boolean _alreadyConfigured;
   private boolean _accessible;
   /**
    * Null until setOverallStatus is called; unlike the flags, it has no usable default.
    */
   private DatastoreOverallStatus _overallStatus;

   public ManagedObjectReference getMoRef() {
      return _moRef;
   }

   public void setMoRef(ManagedObjectReference moRef) {
      _moRef = moRef;
   }

   public String getName() {
      return _name;
   }

   public void setName(String name) {
      _name = name;
   }

   public boolean isSuitable() {
      return _suitable;
   }

   public void setSuitable(boolean suitable) {
      this._suitable = suitable;
   }

   public boolean isAlreadyConfigured() {
      return _alreadyConfigured;
   }

   public void setAlreadyConfigured(boolean alreadyConfigured) {
      this._alreadyConfigured = alreadyConfigured;
   }

   public boolean isAccessible() {
      return _accessible;
   }

   public void setAccessible(boolean accessible) {
      this._accessible = accessible;
   }

   public DatastoreOverallStatus getOverallStatus() {
      return _overallStatus;
   }

   public void setOverallStatus(DatastoreOverallStatus overallStatus) {
      this._overallStatus = overallStatus;
   }

   @Override
   public String toString() {
      // Fields appear in declaration order, and the booleans are printed through the same helper
      // as the objects.
      return "PlaceholderDatastoreData {"
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("_moRef = ", _moRef),
                        false)
               + ","
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("_name = ", _name),
                        false)
               + ","
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("_suitable = ",
                                 _suitable), false)
               + ","
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("_alreadyConfigured = ",
                                 _alreadyConfigured), false)
               + ","
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("_accessible = ",
                                 _accessible), false)
               + ","
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("_overallStatus = ",
                                 _overallStatus), false) + "\n" + "}";
   }
}
