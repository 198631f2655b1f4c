/*
 * Describes one VM for the VVol group wizard. It holds the VM's name and reference, the
 * replication groups it belongs to, its warnings and errors as DrFaultImpl, and a protected flag.
 * Two public factories share one private builder that copies a VmInfo. fromVmodl keeps every
 * error. fromVmDetails drops VmReplicationGroupError entries and marks the VM protected. equals
 * and hashCode compare only the VM reference, so two objects for the same VM match even if their
 * other fields differ.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.data.vvol;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrFaultImpl;
import com.vmware.vim.binding.dr.vvolProvider.ReplicationGroupInfo;
import com.vmware.vim.binding.dr.vvolProvider.VmInfo;
import com.vmware.vim.binding.dr.vvolProvider.fault.VmReplicationGroupError;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;

public class VvolVmInfoData implements DrData {

   /**
    * Null when the source VmInfo had no warnings.
    */
   private List<DrFaultImpl> _warnings;
   /**
    * Null when the source had no errors. It can still be an empty list when the filter removed
    * every error.
    */
   private List<DrFaultImpl> _errors;
   private MoRefData _vmRef;
   private String _name;
   /**
    * The same array object as in the source VmInfo, since the builder assigns it by reference.
    */
   private ReplicationGroupInfo[] _replicationGroups;

   /**
    * Keeps every error, including VmReplicationGroupError, and leaves the VM unprotected.
    */
   public static VvolVmInfoData fromVmodl(VmInfo vmInfo) {
      return fromVmodl(vmInfo, true);
   }

   /**
    * Example: a VM with errors [VmReplicationGroupError, another fault] gets a one-entry errors
    * list and _protected true.
    */
   public static VvolVmInfoData fromVmDetails(VmInfo vmInfo) {
      VvolVmInfoData data = fromVmodl(vmInfo, false);
      data.setProtected(true);
      return data;
   }

   /**
    * The flag decides only whether VmReplicationGroupError entries survive. Warnings are always
    * converted in full.
    */
   private static VvolVmInfoData fromVmodl(VmInfo vmInfo, boolean showVmReplicationErrors) {
      VvolVmInfoData data = new VvolVmInfoData();
      data.setName(vmInfo.name);
      // Wraps the VmInfo key in a new MoRefData. equals and hashCode depend on this reference.
      data.setVmRef(new MoRefData(vmInfo.key));
      data.setReplicationGroups(vmInfo.replicationGroups);
      if (ArrayUtils.isNotEmpty(vmInfo.warnings)) {
         data.setWarnings(
               Arrays.stream(vmInfo.warnings)
                     .map(DrFaultImpl::from)
                     .collect(Collectors.toList()));
      }
      if (ArrayUtils.isNotEmpty(vmInfo.errors)) {
         data.setErrors(
               Arrays.stream(vmInfo.errors)
                     .filter(error -> showVmReplicationErrors || !(error instanceof VmReplicationGroupError))
                     .map(DrFaultImpl::from)
                     .collect(Collectors.toList()));
      }
      return data;
   }

   /**
    * Starts false. Only fromVmDetails or setProtected sets it to true.
    */
   private boolean _protected = false;

   public List<DrFaultImpl> getWarnings() {
      return this._warnings;
   }

   public void setWarnings(List<DrFaultImpl> warnings) {
      this._warnings = warnings;
   }

   public List<DrFaultImpl> getErrors() {
      return this._errors;
   }

   public void setErrors(List<DrFaultImpl> errors) {
      this._errors = errors;
   }

   public MoRefData getVmRef() {
      return this._vmRef;
   }

   public void setVmRef(MoRefData vmRef) {
      this._vmRef = vmRef;
   }

   public String getName() {
      return this._name;
   }

   public void setName(String name) {
      this._name = name;
   }

   public ReplicationGroupInfo[] getReplicationGroups() {
      return this._replicationGroups;
   }

   public void setReplicationGroups(ReplicationGroupInfo[] replicationGroups) {
      this._replicationGroups = replicationGroups;
   }

   public boolean isProtected() {
      return _protected;
   }

   public void setProtected(boolean aProtected) {
      this._protected = aProtected;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      VvolVmInfoData that = (VvolVmInfoData) o;
      // _vmRef must be non-null here, as it is after either factory. Otherwise a
      // NullPointerException is thrown.
      return _vmRef.equals(that._vmRef);
   }

   @Override
   public int hashCode() {
      // Kept consistent with equals by hashing only the VM reference. Objects for the same VM fall
      // into the same hash bucket.
      return _vmRef.hashCode();
   }

   @Override
   public String toString() {
      // Prints each of the six fields on its own indented line, separated by commas.
      return "VvolVmInfoData {"
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_warnings = ", this._warnings), false)
            + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_errors = ", this._errors), false)
            + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_vmRef = ", this._vmRef), false)
            + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_name = ", this._name), false)
            + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_replicationGroups = ", this._replicationGroups), false)
            + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_protected = ", this._protected), false)
            + "\n}";
   }
}
