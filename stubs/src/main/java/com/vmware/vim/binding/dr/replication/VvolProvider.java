/* Stand-in for the vmodl bindings: the vVol replication provider of a disaster-recovery server. */
package com.vmware.vim.binding.dr.replication;

import com.vmware.vim.binding.dr.vvolProvider.DomainInfo;
import com.vmware.vim.binding.dr.vvolProvider.UnprotectedVmInfo;
import com.vmware.vim.binding.vim.vm.replication.FaultDomainId;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface VvolProvider extends ManagedObject {

   void getDomains(Future<DomainInfo[]> result);

   void getUnprotectedVms(FaultDomainId[] domains, Future<UnprotectedVmInfo[]> result);
}
