/*
 * Pushes exported per-VM recovery settings into the recovery plans of one SRM server, retrying
 * until every setting has been applied or the attempt count runs out. Each pass reads the server's
 * stored settings and merges the exported ones into them. It then fetches the recovery plans with
 * their VM statuses and sends one update task per plan whose recovery site is local, skipping VMs
 * already handled. The pending settings and the handled VM keys carry over from pass to pass. When
 * retries run out, an error is added to the import context and the promise is rejected.
 */
package com.vmware.srm.client.impex.importers.vmSettings;

import static com.vmware.dr.ui.tools.reactive.impl.Promises.createDelayedPromise;
import static com.vmware.srm.client.impex.configurables.vmSettings.VmSettingsConverter.toVmodl;
import static com.vmware.srm.client.impex.utils.IContextUtil.getSrmContent;
import static com.vmware.srm.client.impex.utils.IContextUtil.getSrmServer;
import static com.vmware.srm.client.impex.utils.IContextUtil.getSrmView;
import static com.vmware.srm.client.impex.utils.ImpexL10N.localize;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.impex.configurables.InventoryNames;
import com.vmware.srm.client.impex.configurables.vmSettings.IeVmSettings;
import com.vmware.srm.client.impex.importers.inventory.InventoryExtractor.InventoryLookup;
import com.vmware.srm.client.impex.tool.ImpexImportSrmContext;
import com.vmware.srm.client.impex.utils.PlanUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan.StateInfo;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan.VmRecoveryStatus;
import com.vmware.vim.binding.dr.recovery.RecoverySettingsRepository;
import com.vmware.vim.binding.dr.recovery.RecoverySettingsRepository.VmSettingsMapping;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class VmSettingsImporter {

   private static final Logger LOGGER = LoggerFactory.getLogger(VmSettingsImporter.class);

   private final SrmServer _server;
   private final InventoryLookup _inventory;
   private final RecoverySettingsRepository _repository;

   /**
    * The local flag fixes which SRM server, and so which settings repository, this importer uses
    * for its whole life.
    */
   public VmSettingsImporter(boolean local, InventoryLookup inventory) {
      _server = getSrmServer(local);
      _repository = (RecoverySettingsRepository) _server.service()
            .createStub(getSrmContent(local).recoverySettingsRepository);
      _inventory = inventory;
   }

   /**
    * Returns at once when nothing was exported. Otherwise it starts the first pass with the full
    * attempt budget, and failures from any pass, including running out of attempts, are logged
    * here with the server guid.
    */
   public Promise<Void> create() {
      List<IeVmSettings> ieVmSettings = ImpexImportSrmContext.get().getConfigurablesWrapper().getVmSettings();

      if (CollectionUtils.isEmpty(ieVmSettings)) {
         LOGGER.warn("No VM settings to import for server with guid '{}'.", _server.guid());
         return Promises.resolve(null);
      }

      // Shared by all passes. Once a VM key is placed here, that VM is not selected again, either
      // for another plan or on a retry.
      Set<String> alreadyUpdatedKeys = new HashSet<>();

      // Counts total passes, not extra retries: with a value of 3, doCreate runs at most three
      // times.
      int maxAttempts = ImpexImportSrmContext.get().getImportConfig().getRetriesCount();
      Validate.isTrue(maxAttempts >= 1, "max attempts");

      // Only settings whose VM id is in the inventory and whose inventory moref has a server guid
      // other than this server's vCenter's are imported.
      return create(
            removeByGuid(ieVmSettings, _server.vc().guid()),
            alreadyUpdatedKeys,
            maxAttempts)
            .onError(error -> LOGGER.warn(
                  "Error while importing VM settings for server with guid '{}'.", _server.guid(), error));
   }

   /**
    * Recursive retry loop. Example with attempts 2: the first pass leaves settings pending, so
    * attemptsLeft becomes 1 and a second pass runs after the delay on the remaining set. If
    * settings are still left, attemptsLeft becomes 0, the error is recorded and the promise is
    * rejected.
    */
   private Promise<Void> create(Set<IeVmSettings> ieVmSettings, Set<String> alreadyUpdatedKeys, int attempts) {
      return doCreate(ieVmSettings, alreadyUpdatedKeys).thenCompose(remainingIeVmSettings -> {
         if (remainingIeVmSettings.isEmpty()) {
            return Promises.resolve(null);
         }
         int attemptsLeft = attempts - 1;

         LOGGER.debug("VM settings left for import count: {}, attempts left: {}.", remainingIeVmSettings.size(), attemptsLeft);
         if (attemptsLeft <= 0) {
            String errorMessage = localize("vmSettings.maxAttemptsExceeded", _server.guid(), listVmSettings(remainingIeVmSettings));
            LOGGER.debug(errorMessage);
            ImpexImportSrmContext.get().addError(errorMessage);

            return Promises.reject(new RuntimeException("Max attempts exceeded."));
         }
         int delay = ImpexImportSrmContext.get().getImportConfig().getRetriesDelay();
         Validate.isTrue(delay >= 1, "delay");

         return createDelayedPromise(delay, remainingIeVmSettings).thenCompose(remIeVmSettings ->
               create(remIeVmSettings, alreadyUpdatedKeys, attemptsLeft));
          });
      }

      /**
       * Runs one pass and resolves with the settings still pending. The merged settings map and
       * the plan statuses are both fetched before any plan is examined, and the input set itself
       * is trimmed and returned.
       */
      private Promise<Set<IeVmSettings>> doCreate(Set<IeVmSettings> ieVmSettings, Set<String> alreadyUpdatedKeys) {
         return getKeyToSettingMap(ieVmSettings)
               .thenCombineCompose(PlanUtil.getRecoveryPlanStatuses(getSrmView(), _server.guid()), (keyToVmSetting, statusesPcResult) -> {
                  List<ManagedObjectReference> rpMoRefs = PlanUtil.getRecoveryPlanMoRefs(statusesPcResult);

                  List<Promise<ManagedObjectReference>> promises = new ArrayList<>();

                  rpMoRefs.forEach(planMoRef -> {
                     // Selecting the mappings for a plan also marks their VM keys as handled, so a
                     // VM listed in several plans is sent only with the first plan that picks it.
                     VmRecoveryStatus[] statuses = statusesPcResult.getProperty(planMoRef, "vmRecoveryStatus");
                     VmSettingsMapping[] toUpdate = getSettingsToUpdate(statuses, alreadyUpdatedKeys, keyToVmSetting, planMoRef);

                     String recoveryPlanName = statusesPcResult.getProperty(planMoRef, RECOVERY_PLAN.INFO_.NAME);

                     if (ArrayUtils.isEmpty(toUpdate)) {
                        LOGGER.info("No virtual machines in recovery plan '{}'.", recoveryPlanName);
                        return;
                     }

                     StateInfo planStateInfo = statusesPcResult.getProperty(planMoRef, RECOVERY_PLAN.INFO_.STATE_INFO);

                     // Only plans whose state PlanUtil reports as having a local recovery site get
                     // an update task. All other plans are skipped.
                     boolean recoverySiteLocal = PlanUtil.isRecoverySiteLocal(planStateInfo.state);
                     if (!recoverySiteLocal) {
                        LOGGER.debug("Recovery site is not local for recovery plan '{}'.", planMoRef);
                        return;
                     }

                     promises.add(updateVmSettingMappings(planMoRef, toUpdate, recoveryPlanName));
                  });

                  // Drop settings whose VM is unknown or whose VM has already been updated
                  ieVmSettings.removeIf(ieVmSetting -> {
                     String uuid = _inventory.getVmKeysLookup().get(ieVmSetting.getId());

                     if (Objects.isNull(uuid)) {
                        LOGGER.warn("VmKeys does not contain IeVmId '{}'.", ieVmSetting.getId());
                        return true;
                     }

                     // A setting stays pending only when its VM key is known but no plan has
                     // selected it in this or an earlier pass. The next retry tries it again.
                     return alreadyUpdatedKeys.contains(uuid);
                  });

                  // When no plan qualified, the pending set is returned without waiting for
                  // anything, and the retry logic decides what happens next.
                  if (promises.isEmpty()) {
                     LOGGER.debug("No VM setting mappings updated for guid: '{}'.", _server.guid());
                     return Promises.resolve(ieVmSettings);
                  }

                  return Promises.allWithException(promises.toArray(new Promise[promises.size()]))
                        .thenApply(unused -> ieVmSettings);
               });
      }

      /**
       * Reads the mappings stored on the server and indexes them by VM key. toVmodl then combines
       * them with the exported settings and the inventory's VM key lookup to build the map used to
       * pick updates.
       */
      private Promise<Map<String, VmSettingsMapping>> getKeyToSettingMap(Set<IeVmSettings> ieVmSettings) {
         FuturePromise<VmSettingsMapping[]> mappingsPromise = new FuturePromise<>();
         _repository.getRecoverySettings(mappingsPromise);

         return mappingsPromise
               .thenApply(mappings -> {
                  // A null answer from the repository is treated as having no stored settings.
                  if (mappings == null) {
                     return Collections.<String, VmSettingsMapping>emptyMap();
                  }
                  // Collectors.toMap throws IllegalStateException if two stored mappings share a
                  // key.
                  return Arrays.stream(mappings).collect(Collectors.toMap(VmSettingsMapping::getKey, Function.identity()));
               })
               .thenApply(keyToSetting -> toVmodl(ieVmSettings, _inventory.getVmKeysLookup(), keyToSetting));
      }

      /**
       * For one plan, keeps each VM status whose key is not yet handled and is present in the
       * merged map, and returns the matching mappings in status order.
       */
      private VmSettingsMapping[] getSettingsToUpdate(VmRecoveryStatus[] statuses, Set<String> alreadyUpdatedKeys,
            Map<String, VmSettingsMapping> keyToVmSetting, ManagedObjectReference planMoRef) {
         return Arrays.stream(statuses)
               .filter(status -> {
                  String key = status.getKey();
                  if (alreadyUpdatedKeys.contains(key)) {
                     return false;
                  }

                  // A VM in the plan that has no mapping is only logged. It is not marked as
                  // handled, so a later plan or pass may still pick it.
                  if (!keyToVmSetting.containsKey(key)) {
                     LOGGER.warn("Vm key '{}' not found for plan '{}' with status '{}'.",
                           key, planMoRef, status.status);
                     return false;
                  }

                  alreadyUpdatedKeys.add(key);

                  return true;
               })
               .map(VmRecoveryStatus::getKey)
               .map(keyToVmSetting::get)
               .toArray(VmSettingsMapping[]::new);
      }

      /**
       * Starts the repository's update task for one plan and resolves once the import context's
       * monitor reports the task finished. A failure is logged and recorded with the plan name,
       * the plan reference and the server guid.
       */
      private Promise<ManagedObjectReference> updateVmSettingMappings(ManagedObjectReference recoveryPlan,
            VmSettingsMapping[] toUpdate, String recoveryPlanName) {

         FuturePromise<ManagedObjectReference> taskPromise = new FuturePromise<>();
         _repository.updatePlanRecoverySettings(recoveryPlan, toUpdate, taskPromise);

         return taskPromise
               .thenCompose(taskMoRef -> ImpexImportSrmContext.get().monitor(taskMoRef))
               .onSuccess(done -> LOGGER.info("VM recovery settings updated successfully for recovery plan '{}', with moref '{}', on " +
                     "server with guid '{}'.", recoveryPlanName, recoveryPlan, _repository._getRef().getServerGuid()))
               .onError(error -> {
                  String msg = localize("vmSettings.forPlan", recoveryPlanName, recoveryPlan, _repository._getRef().getServerGuid());
                  LOGGER.warn(msg, error);
                  ImpexImportSrmContext.get().addError(msg, error);
               });
         }

      /**
       * A null or empty list yields an empty set. The containsKey filter runs before the guid
       * filter, so get is called only for ids the inventory knows.
       */
      private Set<IeVmSettings> removeByGuid(List<IeVmSettings> ieVmSettings, String guid) {
         if (CollectionUtils.isEmpty(ieVmSettings)) {
            return Collections.emptySet();
         }

         return ieVmSettings
               .stream()
               .filter(vmSetting -> _inventory.containsKey(vmSetting.getId()))
               .filter(vmSetting -> !guid.equals(_inventory.get(vmSetting.getId()).getServerGuid()))
               .collect(Collectors.toSet());
         }

      /**
       * Builds a bracketed, comma-separated list of the VM names still pending, such as [vmA,
       * vmB], for the max-attempts error.
       */
      private String listVmSettings(Set<IeVmSettings> ieVmSettingsLeft) {

         InventoryNames names = ImpexImportSrmContext.get().names();

         return ieVmSettingsLeft.stream().map(IeVmSettings::getId)
               .map(names::getVm).collect(Collectors.joining(", ", "[", "]"));
         }
}
