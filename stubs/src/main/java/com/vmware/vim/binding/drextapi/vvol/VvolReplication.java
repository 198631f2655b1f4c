/* Stand-in for the vmodl bindings: the vVol replication seen by a disaster-recovery server. */
package com.vmware.vim.binding.drextapi.vvol;

import com.vmware.vim.binding.vim.vm.replication.FaultDomainId;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface VvolReplication extends ManagedObject {

   DomainInfo[] getDomains();

   UnprotectedVmInfo[] getUnprotectedVms(FaultDomainId[] faultDomains);
}
