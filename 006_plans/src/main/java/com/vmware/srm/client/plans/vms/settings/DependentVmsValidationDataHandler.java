/*
 * Validates a proposed set of dependent VMs for one protected VM in a recovery plan, and answers
 * with a ValidationResult rather than a failed promise. A missing protectedVmId or planRef gives
 * result false with a fault, and an empty dependency list is valid at once. Otherwise it loads the
 * plan's recovery settings from the server named by the plan's GUID. It keeps the other VMs that
 * already declare dependencies, adds the proposed edges and asks DependentVmsGraph whether the
 * combined graph is valid. Retrieval or graph errors become a dependencyConflict fault after
 * ExceptionUtil.checkNoPermission has processed them.
 */
package com.vmware.srm.client.plans.vms.settings;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.ValidationResult;
import com.vmware.srm.client.infrastructure.exceptions.ExceptionUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrFaultImpl;
import com.vmware.srm.client.plans.util.DependentVmsGraph;
import com.vmware.srm.client.plans.util.PlanL10N;
import com.vmware.srm.client.plans.util.PlanUtil;
import com.vmware.srm.client.plans.vms.settings.data.DependentVmsValidationData;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.recovery.RecoverySettingsRepository;
import com.vmware.vim.binding.dr.recovery.RecoverySettingsRepository.VmSettingsMapping;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DrInputType(DependentVmsValidationData.class)
public class DependentVmsValidationDataHandler implements SrmRequestHandler {

   private static final Logger LOGGER = LoggerFactory.getLogger(DependentVmsValidationDataHandler.class);

   @Override
   public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {
      DependentVmsValidationData validationData = (DependentVmsValidationData) input;

      // Input checks resolve successfully with result false, so callers read the outcome from the
      // result, not from a rejected promise; the IllegalArgumentException message names the
      // missing field.
      if (StringUtils.isEmpty(validationData.getProtectedVmId())) {
         ValidationResult validationResult = new ValidationResult();
         validationResult.setResult(false);
         validationResult.setError(DrFaultImpl.from(PlanL10N.localize("error.dependencyValidationError"),
                 new IllegalArgumentException("validationData.protectedVmId")));

         LOGGER.error("The DependentVmsValidationData is incomplete. No protectedVmId specified");

         return Promises.resolve(validationResult);
      }

      // Checked before the empty-dependencies shortcut, so a null planRef fails even when no
      // dependents are proposed.
      if (validationData.getPlanRef() == null) {
         ValidationResult validationResult = new ValidationResult();
         validationResult.setResult(false);
         validationResult.setError(DrFaultImpl.from(PlanL10N.localize("error.dependencyValidationError"),
                 new IllegalArgumentException("validationData.planRef")));

         LOGGER.error("The DependentVmsValidationData is incomplete. No planRef specified");

         return Promises.resolve(validationResult);
      }

      LOGGER.trace("Checking the dependencies of VM {}", validationData.getProtectedVmId());

      // Null or empty dependentVmIds cannot add edges, so the request is valid without contacting
      // the server.
      if (ArrayUtils.isEmpty(validationData.getDependentVmIds())) {
         ValidationResult validationResult = new ValidationResult();
         validationResult.setResult(true);

         return Promises.resolve(validationResult);
      }

      SrmServersView view = (SrmServersView) context.view();
      Promise<List<VmSettingsMapping>> filteredMappingsPromise =
              getFilteredVmSettingMappings(view, validationData.getPlanRef(), validationData.getProtectedVmId());

      Promise<Boolean> isDependencyGraphValid = filteredMappingsPromise
              .thenApply(vmSettingMappings ->
                      isDependencyGraphValid(
                              vmSettingMappings,
                              validationData.getProtectedVmId(),
                              validationData.getDependentVmIds()));

      // materialize turns a failed retrieval or graph check into a result object, so failures also
      // reach this callback and come back as a ValidationResult with result false.
      return isDependencyGraphValid.materialize().thenCompose(isGraphValidResult -> {
         ValidationResult validationResult = new ValidationResult();

         if (isGraphValidResult.isSuccessful()) {
            validationResult.setResult(isGraphValidResult.getResult());
            return Promises.resolve(validationResult);
         } else {
            // The error produced by ExceptionUtil.checkNoPermission for this view, not the raw
            // failure, becomes the cause of the dependencyConflict fault.
            return ExceptionUtil.checkNoPermission(isGraphValidResult.getError(), context.view())
                    .thenApply(error -> {
                       validationResult.setResult(false);
                       validationResult.setError(DrFaultImpl.from(PlanL10N.localize("error.dependencyConflict"), error));
                       LOGGER.warn("Dependency error found.", error);
                       return validationResult;
                    });
         }
      });
   }

   /**
    * Resolves the repository on the plan's server, reads the plan's VM settings and keeps only the
    * mappings that add edges to the graph.
    */
   private Promise<List<VmSettingsMapping>> getFilteredVmSettingMappings(SrmServersView view,
                                                                         MoRefData planRef,
                                                                         String protectedVmId) {
      Promise<RecoverySettingsRepository> repositoryPromise =
              PlanUtil.getRecoverySettingsRepository(view, planRef.getServerGuid());

      return repositoryPromise.thenCompose(settingsRepository -> {
         FuturePromise<VmSettingsMapping[]> mappingsPromise = new FuturePromise<>();
         // Passes null as the VM list, where ProtectedVmsMutator passes specific identities.
         settingsRepository.retrievePlanRecoverySettings(planRef, null, mappingsPromise);

         // Mappings with no dependents add no edges and are dropped. The protected VM's own stored
         // mapping is dropped too, so its saved dependencies are replaced by the proposed ones
         // instead of merged with them.
         return mappingsPromise.thenApply(allVmSettingMappings -> Arrays.stream(allVmSettingMappings)
                 .filter(mapping -> ArrayUtils.isNotEmpty(mapping.settings.dependentVmIds) &&
                         !protectedVmId.equals(mapping.key)).collect(Collectors.toList()));
      });
   }

   private boolean isDependencyGraphValid(List<VmSettingsMapping> vmSettingMappings, String protectedVmId,
                                         String[] dependentVmIds) {
      // With no other VM declaring dependencies the check passes without building a graph, for
      // example in a plan where only the edited VM has dependents.
      if (vmSettingMappings.isEmpty()) {
         return true;
      }

      DependentVmsGraph<String> dependencyGraph = new DependentVmsGraph<>();

      // Each remaining VM contributes edges from its identity to each of its stored dependent
      // identities.
      vmSettingMappings.forEach(mapping -> dependencyGraph.addMultipleEdges(mapping.key, mapping.settings.dependentVmIds));

      dependencyGraph.addVertex(protectedVmId);
      // The proposed edges take the place of the protected VM's stored ones, so isValid judges the
      // plan as it would be after the change.
      dependencyGraph.addMultipleEdges(protectedVmId, dependentVmIds);

      return dependencyGraph.isValid();
   }
}
