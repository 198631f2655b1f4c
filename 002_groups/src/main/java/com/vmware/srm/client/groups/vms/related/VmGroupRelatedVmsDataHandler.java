/*
 * Handles a request for a VM group by starting a managed task that gathers protection info for the
 * group's VMs. It answers with the task's reference rather than with the VM data, so the caller
 * gets the VM list through the task.
 */
package com.vmware.srm.client.groups.vms.related;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.groups.vms.protectionstatus.VmProtectionInfoFactory;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.exceptions.PartialResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.tasks.TaskUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Retrieves the protection info of all VMs in the group as a managed task.
 */
@DrInputType(MoRefData.class)
public class VmGroupRelatedVmsDataHandler implements SrmRequestHandler {
   @Override
   public Promise<MoRefData> handle(DrData input, SrmRequestContext context) {
      MoRefData groupRef = (MoRefData) input;
      // The factory is bound to the request's view, so the lookup runs against the SRM servers of
      // this request.
      VmProtectionInfoFactory vmInfoFactory = new VmProtectionInfoFactory((SrmServersView) context.view());
      // The lambda is the task's body, and toManagedTask hands back the reference used to track
      // it.
      ManagedObjectReference mtRef = TaskUtil.toManagedTask(() -> {
         Promise<PartialResult<VmProtectionInfoFactory.Result, Exception>> protectedVms = vmInfoFactory
                  .getVmProtectionInfo(groupRef);
         // Only vmInfos from the partial result becomes the task's output, wrapped in a DrDataList
         // so it is DrData.
         return protectedVms
                  .thenApply(result -> result.result.vmInfos)
                  .thenApply(DrDataList::new);
      });
      // Resolves at once with the task reference and does not wait for the VM lookup to finish.
      return Promises.resolve(new MoRefData(mtRef));
   }
}
