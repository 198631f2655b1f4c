/*
 * A mutable holder passed between the steps of the group handlers. It starts with the requested
 * group and VM references; the handlers then fill in state and group and may replace the
 * references with peer ones.
 */
package com.vmware.srm.client.groups.vms.actions;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public class ProtectionGroupOperationalData {
   public MoRefData groupMoRef;
   public ProtectionGroup.State state;
   public VmProtectionGroup group;
   public Set<MoRefData> vmMoRefs;

   /**
    * The vmMoRefs array must not be null. Duplicates are dropped by the HashSet.
    */
   public ProtectionGroupOperationalData(MoRefData groupMoRef, MoRefData[] vmMoRefs) {
      this.groupMoRef = groupMoRef;
      this.vmMoRefs = new HashSet<>(Arrays.asList(vmMoRefs));
   }

   /**
    * Returns a new array. A null or empty set gives a zero-length array.
    */
   public MoRefData[] getVmMoRefsArray() {
      if (CollectionUtils.isEmpty(vmMoRefs)) {
         return new MoRefData[0];
      } else {
         return vmMoRefs.toArray(new MoRefData[vmMoRefs.size()]);
      }
   }
}
