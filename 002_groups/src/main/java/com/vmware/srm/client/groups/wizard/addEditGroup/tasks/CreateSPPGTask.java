/*
 * Creates a StorageProfileProtectionGroup through the replication manager of the SRM server for
 * the spec's location and, when the spec asks for it, adds the new group to a recovery plan. run
 * wraps the chain createSppg → handlePcResult: find the service, read its content, fetch three
 * properties in one call, build the settings, then call createStorageProfileProtectionGroup.
 * Errors from any step are logged and rethrown as a RuntimeFault with a localized message. The
 * OperationResult passed in is shared with the caller and receives the replication manager as its
 * entity.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.tasks;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.groups.util.GroupL10N;
import com.vmware.srm.client.groups.util.ReplicationUtil;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.specs.BaseGroupCreateSpec;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.specs.SpGroupCreateSpec;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.OperationResult;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.context.DrRequestContext;
import com.vmware.srm.client.infrastructure.tasks.ComposableTask;
import com.vmware.srm.client.infrastructure.tasks.TaskUtil;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.dr.replication.ReplicationManager;
import com.vmware.vim.binding.dr.replication.StorageProfileProtectionGroup;
import com.vmware.vim.binding.dr.spAbrProvider.GroupSettings;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.constants.dr.FOLDER;

import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateSPPGTask implements ComposableTask {
   private static final Logger LOGGER =
         LoggerFactory.getLogger(CreateSPPGTask.class);

   private SpGroupCreateSpec _spec;
   private SrmServersView _view;
   private OperationResult _result;
   private DrRequestContext<?> _context;

   public CreateSPPGTask(BaseGroupCreateSpec spec, OperationResult result,
         DrRequestContext<?> context) {
      // The cast assumes the caller passes a SpGroupCreateSpec. Any other BaseGroupCreateSpec
      // fails here with ClassCastException.
      _spec = (SpGroupCreateSpec) spec;
      _result = result;
      _context = context;
      _view = (SrmServersView)_context.view();
   }

   @Override
   public Promise<ManagedObjectReference> run() {
      // materialize turns the outcome into a value holding either a result or an error. This lets
      // failures from any step below reach this single handler.
      return createSppg().materialize()
            .thenApply(result -> {
               if (result.getError() != null) {
                  LOGGER.error("Failed to create SPPG with name '{}':",
                        _spec.getName(), result.getError());
                  throw generateFault(result.getError());
               } else {
                  return result.getResult();
               }
            });
   }

   private Promise<ManagedObjectReference> createSppg() {
      LOGGER.info("Creating SPPG with {} storage policies.",
            _spec.getPolicies() == null ? 0 : _spec.getPolicies().length);
      // The lookup gets the negated site-local flag. The same flag later picks the target folder
      // in handlePcResult.
      return TopologyUtil.getSrmService(_view, _spec.getLocation(), !_spec.getSiteLocal())
            .thenCompose(service -> {
               Validate.notNull(service, "service");
               return service.getContent().thenCompose(content -> {
                  // One property-collector call reads the providers of the replication manager,
                  // the remote sites of the site manager and the peer folder of the location.
                  // handlePcResult reads each back by object and property name.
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
      ManagedObjectReference peerFolder = (ManagedObjectReference)pcResult.getProperty(_spec.getLocation(), FOLDER.PEER_.FOLDER);
      // A site-local spec creates the group directly in the chosen location; otherwise the
      // location's peer folder is used.
      ManagedObjectReference folderLocation = _spec.getSiteLocal() ? _spec.getLocation() : peerFolder;

      ManagedObjectReference[] providers = (ManagedObjectReference[])pcResult.getProperty(
            content.replicationManager, "replicationProvider");

      StorageProfileProtectionGroup.Settings settings = new StorageProfileProtectionGroup.Settings();
      settings.name = _spec.getName();
      settings.description = _spec.getDescription();
      settings.changeVersion = "";
      // Each selected policy becomes one ProfileId, in the same order. For example, two policies
      // with ids a and b give [ProfileId(a), ProfileId(b)].
      settings.storageProfile =
            Arrays.stream(_spec.getPolicies())
               .map(policy -> new ProfileId(policy.getStoragePolicyId()))
               .collect(Collectors.toList())
               .toArray(new ProfileId[_spec.getPolicies().length]);
      settings.providerSettingsMap = getSpProviderSettingsMap(providers);

      // Set before the create call, so the shared result names the replication manager even if the
      // call later fails.
      _result.setEntity(new MoRefData(content.replicationManager));
      ReplicationManager replicationManager =
            (ReplicationManager)service.createStub(content.replicationManager);
      FuturePromise<ManagedObjectReference> future = new FuturePromise<>();

      // The stub fills the future asynchronously with the reference of the creation task. Only the
      // first remote site is used, so an empty remote site list throws
      // ArrayIndexOutOfBoundsException here.
      replicationManager.createStorageProfileProtectionGroup(folderLocation, settings, remoteSiteList[0], future);

      // With no plan to create and no plan to add to, the raw creation task reference is returned
      // and AddToPlanTask never runs.
      if (StringUtils.isBlank(_spec.planToCreate)
            && _spec.addToPlan == null) {
         return future;
      }

      return future.thenApply(task -> startCreatePlan((Task)service.createStub(task)));
   }

   /**
    * Builds a one-entry map keyed by the provider that ReplicationUtil picks from the retrieved
    * providers, with default GroupSettings as its value.
    */
   private StorageProfileProtectionGroup.ReplicationProviderGroupSettingsEntry[] getSpProviderSettingsMap(ManagedObjectReference[] providers) {
      StorageProfileProtectionGroup.ReplicationProviderGroupSettingsEntry providerEntry =
            new StorageProfileProtectionGroup.ReplicationProviderGroupSettingsEntry();
      providerEntry.key = ReplicationUtil.getStorageProfileAbrProvider(providers);
      providerEntry.value = new GroupSettings();
      return new StorageProfileProtectionGroup.ReplicationProviderGroupSettingsEntry[] { providerEntry };
   }

   private RuntimeFault generateFault(Exception ex) {
      RuntimeFault fault = new RuntimeFault();
      fault.setMessage(GroupL10N
            .localize("groups.create.failedToCreateGroup"));
      fault.setFaultCause(ex);

      return fault;
   }

   private ManagedObjectReference startCreatePlan(Task task) {
      // toManagedTask gets a callback that receives the new group's reference and returns the
      // promise of AddToPlanTask for it. The value of toManagedTask is what run finally resolves
      // to.
      return TaskUtil.toManagedTask(task, groupRef -> {
         LOGGER.info("SPPG with name '{}' created. moId: {}.",
               _spec.getName(), groupRef.getValue());

         ComposableTask planTask = new AddToPlanTask(_spec, _context, groupRef);
         return planTask.run();
      });
   }
}
