/*
 * Creates a VM protection group through the replication manager of the SRM server for the spec's
 * location, then protects its VMs and links it to a recovery plan. run wraps
 * createVmProtectionGroup → handlePcResult: find the service, read its content, fetch providers,
 * remote sites and peer folder in one call, pick the provider for the replication type, log in to
 * the remote site, and call createVmProtectionGroup. Once that creation task yields the group,
 * AddToPlanTask and the task from getProtectVmsTask run in parallel. Errors anywhere are logged
 * and rethrown as a RuntimeFault with a localized message.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.tasks;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.groups.util.GroupL10N;
import com.vmware.srm.client.groups.util.ReplicationUtil;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.specs.BaseGroupCreateSpec;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.OperationResult;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.context.DrRequestContext;
import com.vmware.srm.client.infrastructure.tasks.ComposableTask;
import com.vmware.srm.client.infrastructure.tasks.ParallelTasksExecutor;
import com.vmware.srm.client.infrastructure.tasks.TaskUtil;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.dr.replication.ReplicationManager;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.constants.dr.FOLDER;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateVmGroupTask<T extends BaseGroupCreateSpec> implements ComposableTask {
   private static final Logger LOGGER =
         LoggerFactory.getLogger(CreateVmGroupTask.class);

   private OperationResult _result;
   T _spec;
   protected SrmServersView _view;
   protected DrRequestContext<?> _context;

   public CreateVmGroupTask(T spec, OperationResult result,
         DrRequestContext<?> context) {
      _spec = spec;
      _result = result;
      _context = context;
      // The context view must be an SrmServersView, otherwise this cast throws ClassCastException.
      _view = (SrmServersView) _context.view();
   }

   @Override
   public Promise<ManagedObjectReference> run() {
      // As in the storage-profile variant, materialize lets one handler see either the result or
      // the error from any step of the chain.
      return createVmProtectionGroup().materialize()
            .thenApply(result -> {
               if (result.getError() != null) {
                  LOGGER.error("Failed to create VMPG with name '{}':",
                        _spec.getName(), result.getError());
                  throw generateFault(result.getError());
               } else {
                  return result.getResult();
               }
            });
   }

   /**
    * Gets the task that protects the VMs of the newly created group.
    * A null result means no separate protection task is run.
    */
   protected ProtectVmsTask getProtectVmsTask(VmProtectionGroup group) {
      return new ProtectVmsTask(group, _view);
   }

   private Promise<ManagedObjectReference> createVmProtectionGroup() {
      return TopologyUtil.getSrmService(_view, _spec.getLocation(), !_spec.getSiteLocal())
            .thenCompose(service -> {
               Validate.notNull(service, "service");
               return service.getContent().thenCompose(content -> {
                  return PCUtil
                        .retrieveProperties(_view,
                              new HashSet<ManagedObjectReference>(Arrays.asList(new ManagedObjectReference[] {
                                    content.replicationManager,  content.siteManager, _spec.getLocation()})),
                              new String[] { "replicationProvider",
                                    "remoteSiteList",
                                    FOLDER.PEER_.FOLDER }).thenCompose(pcResult -> {
                           return handlePcResult(service, content, pcResult);
                        });
                  });
            });
   }

   private Promise<ManagedObjectReference> handlePcResult(SrmService service, ServiceInstanceContent content,
         PcResult pcResult) {
      ManagedObjectReference[] remoteSiteList = (ManagedObjectReference[]) pcResult.getProperty(content.siteManager, "remoteSiteList");
      ManagedObjectReference peerFolder = (ManagedObjectReference) pcResult.getProperty(_spec.getLocation(), FOLDER.PEER_.FOLDER);
      ManagedObjectReference folderLocation = _spec.getSiteLocal() ? _spec.getLocation() :  peerFolder;

      ManagedObjectReference[] providers = (ManagedObjectReference[]) pcResult.getProperty(
            content.replicationManager, "replicationProvider");
      // The provider is chosen by the spec's replication type from all providers the replication
      // manager reports. If none matches, Validate.notNull fails the request.
      ManagedObjectReference provider =
            ReplicationUtil.getProvider(_spec.getReplicationType(), providers);
      Validate.notNull(provider, "provider");

      VmProtectionGroup.Settings settings = new VmProtectionGroup.Settings();
      settings.name = _spec.getName();
      settings.description = _spec.getDescription();
      settings.changeVersion = "";
      // Unlike the storage-profile group, the provider settings are taken whole from the spec
      // rather than built here.
      settings.providerSettings = _spec.getProviderSettings();

      // Set before the remote login and the create call, so the caller's result names the
      // replication manager even if either fails.
      _result.setEntity(new MoRefData(content.replicationManager));
      ReplicationManager replicationManager =
            (ReplicationManager) service.createStub(content.replicationManager);

      // The create call is issued only after the remote-site login resolves, so a failed login
      // means the group is never created.
      return TopologyUtil.loginRemoteSite(_view, content.replicationManager).thenCompose(aVoid -> {
         FuturePromise<ManagedObjectReference> futurePromise = new FuturePromise<>();
         // Only the first remote site is used. An empty list throws ArrayIndexOutOfBoundsException
         // inside this continuation.
         replicationManager.createVmProtectionGroup(folderLocation, settings, provider, remoteSiteList[0], futurePromise);
         return futurePromise;
      }).thenApply(task -> startProtectVmsAndCreatePlan(service, task));
   }

    private RuntimeFault generateFault(Exception ex) {
       RuntimeFault fault = new RuntimeFault();
       fault.setMessage(GroupL10N
             .localize("groups.create.failedToCreateGroup"));
       fault.setFaultCause(ex);

       return fault;
    }

    private ManagedObjectReference startProtectVmsAndCreatePlan(SrmService service, ManagedObjectReference createTaskRef) {
       Task task = (Task)service.createStub(createTaskRef);

       // The callback gets the created group's reference and returns the promise from
       // ParallelTasksExecutor. The value of toManagedTask is what run resolves to.
       return TaskUtil.toManagedTask(task, groupRef -> {
          LOGGER.info("Protection group with name '{}' created. moId: {}.",
                _spec.getName(), groupRef.getValue());

          VmProtectionGroup group = (VmProtectionGroup) service.createStub(groupRef);
          Set<ComposableTask> tasks = new HashSet<>();
          // AddToPlanTask is always added. A spec with no plan settings makes it resolve to null
          // without dispatching anything.
          tasks.add(new AddToPlanTask(_spec, _context, groupRef));

          ProtectVmsTask protectVmsTask = getProtectVmsTask(group);
          // A subclass returning null from getProtectVmsTask leaves only the plan task to run.
          if (protectVmsTask != null) {
             tasks.add(protectVmsTask);
          }

          return ParallelTasksExecutor.runTasks(tasks, _view);
       });
    }
}
