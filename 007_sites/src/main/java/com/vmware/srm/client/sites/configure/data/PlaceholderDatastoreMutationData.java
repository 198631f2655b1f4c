/*
 * Carries a change to a set of placeholder datastores: a local flag, the kind of change and the
 * datastore references. Callers set the fields and then call validate, the class's only check.
 * toString prints all three fields.
 */
package com.vmware.srm.client.sites.configure.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MutationType;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.util.StringUtil;

import org.apache.commons.lang.Validate;

/**
 * Provides Placeholder Datastore mutation input data.
 */
public class PlaceholderDatastoreMutationData implements DrData {

   private boolean _local;
   private MutationType _mutationType;
   /**
    * Held by reference; validate requires it to be non-null but accepts an empty array.
    */
   private ManagedObjectReference[] _placeholderDatastores;

   public boolean isLocal() {
      return _local;
   }

   public void setLocal(boolean local) {
      this._local = local;
   }

   public MutationType getMutationType() {
      return _mutationType;
   }

   public void setMutationType(MutationType mutationType) {
      _mutationType = mutationType;
   }

   public ManagedObjectReference[] getPlaceholderDatastores() {
      return _placeholderDatastores;
   }

   public void setPlaceholderDatastores(
            ManagedObjectReference[] placeholderDatastores) {
      this._placeholderDatastores = placeholderDatastores;
   }

   /**
    * Validate.notNull throws IllegalArgumentException at the first null it meets, so a missing
    * mutation type is reported before missing datastores. The primitive _local cannot be null and
    * is not checked, and null entries inside the array are not checked either.
    */
   public void validate() {
      Validate.notNull(_mutationType);
      Validate.notNull(_placeholderDatastores);
   }

   @Override
   public String toString() {
      return "PlaceholderDatastoreMutationData {"
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("_local = ", _local),
                        false)
               + ","
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("_mutationType = ",
                                 _mutationType), false)
               + ","
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("_placeholderDatastores = ",
                                 _placeholderDatastores), false) + "\n" + "}";
   }
}
