/*
 * Exports the local configuration into one ConfigurablesWrapper by running nine exporters side by
 * side. exportConfigurables calls each private export method while it builds the argument list for
 * Promises.all, so every exporter is created and asked for its configurables up front. When an
 * exporter's promise completes, its step logs and stores that part into the shared wrapper through
 * its own setter, so completion order does not matter. The combined promise yields the wrapper
 * rather than the individual results. The summary step also requires exactly one summary and fails
 * its promise otherwise.
 */
package com.vmware.srm.client.impex.tool;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.impex.configurables.advancedSettings.IeSiteAdvancedSettings;
import com.vmware.srm.client.impex.configurables.arrayManagers.IeArrayManager;
import com.vmware.srm.client.impex.configurables.basicInfo.Summary;
import com.vmware.srm.client.impex.configurables.folders.IeFolder;
import com.vmware.srm.client.impex.configurables.inventory.IeInventoryTree;
import com.vmware.srm.client.impex.configurables.mappings.IeMappings;
import com.vmware.srm.client.impex.configurables.placeholderDatastores.IePlaceholderDatastores;
import com.vmware.srm.client.impex.configurables.vmSettings.IeVmSettings;
import com.vmware.srm.client.impex.exporters.advancedSettings.SiteAdvancedSettingsExporter;
import com.vmware.srm.client.impex.exporters.arrayManagers.ArrayManagersExporter;
import com.vmware.srm.client.impex.exporters.basicInfo.SummaryExporter;
import com.vmware.srm.client.impex.exporters.folders.RecoveryPlanFoldersExporter;
import com.vmware.srm.client.impex.exporters.groups.SrmConfigProtectionGroupFoldersExporter;
import com.vmware.srm.client.impex.exporters.inventory.SrmConfigInventoryExporter;
import com.vmware.srm.client.impex.exporters.mappings.MappingsExporter;
import com.vmware.srm.client.impex.exporters.placeholderDatastores.PlaceholderDatastoresExporter;
import com.vmware.srm.client.impex.exporters.vmSettings.VmSettingsExporter;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SrmConfigWorkflow {

   private static final Logger LOGGER = LoggerFactory.getLogger(SrmConfigWorkflow.class);

   /**
    * Shared by all nine steps and returned from exportConfigurables. Each step writes only its own
    * property. A second export on the same instance writes into this same object again.
    */
   private final ConfigurablesWrapper _configurablesWrapper = new ConfigurablesWrapper();

   /**
    * thenApply discards the per-step values handed to Promises.all. Callers see only the wrapper,
    * delivered when the combined promise completes.
    */
   public Promise<ConfigurablesWrapper> exportConfigurables() {
      return Promises.all(
         exportInventoryForSrm(),
         exportMappings(),
         exportPlaceholderDatastores(),
         exportArrayManagers(),
         exportProtectionGroups(),
         exportRecoveryPlans(),
         exportVmRecoverySettings(),
         exportAdvancedSettings(),
         exportSummary()
      ).thenApply(unused -> _configurablesWrapper);
   }

   /**
    * Every export method follows one pattern: log the start and create a new exporter. When its
    * getConfigurables promise completes, log the end and store the list in the wrapper before
    * passing it on.
    */
   private Promise<List<IeInventoryTree>> exportInventoryForSrm() {
      LOGGER.debug("Srm inventory export started.");
      final SrmConfigInventoryExporter exporter = new SrmConfigInventoryExporter();
      return exporter.getConfigurables()
         .thenApply(inventory -> {
            LOGGER.debug("Srm inventory export ended.");
            // The inventory is stored before the value is returned, so it is already in the
            // wrapper when this step's promise completes.
            _configurablesWrapper.setInventory(inventory);
            return inventory;
         });
   }

   private Promise<List<IeMappings>> exportMappings() {
      LOGGER.debug("Mappings export started.");
      final MappingsExporter exporter = new MappingsExporter();
      return exporter.getConfigurables()
         .thenApply(mappings -> {
            LOGGER.debug("Mappings export ended.");
            _configurablesWrapper.setMappings(mappings);
            return mappings;
         });
   }

   private Promise<List<IePlaceholderDatastores>> exportPlaceholderDatastores() {
      LOGGER.debug("Placeholder export started.");
      final PlaceholderDatastoresExporter exporter = new PlaceholderDatastoresExporter();
      return exporter.getConfigurables()
         .thenApply(placeholders -> {
            LOGGER.debug("Placeholder export ended.");
            _configurablesWrapper.setPlaceholders(placeholders);
            return placeholders;
         });
   }

   private Promise<List<IeArrayManager>> exportArrayManagers() {
      LOGGER.debug("Array managers export started.");
      final ArrayManagersExporter exporter = new ArrayManagersExporter();
      return exporter.getConfigurables()
         .thenApply(arrayManagers -> {
            LOGGER.debug("Array managers export ended.");
            _configurablesWrapper.setArrayManagers(arrayManagers);
            return null;
         });
   }

   private Promise<List<IeFolder>> exportProtectionGroups() {
      LOGGER.debug("Protection group folders export started.");
      final SrmConfigProtectionGroupFoldersExporter exporter = new SrmConfigProtectionGroupFoldersExporter();
      return exporter.getConfigurables()
         .thenApply(groupFolders -> {
            LOGGER.debug("Protection group folders export ended.");
            _configurablesWrapper.setProtectionGroupFolders(groupFolders);
            return groupFolders;
         });
   }

   private Promise<List<IeFolder>> exportRecoveryPlans() {
      LOGGER.debug("Recovery plan folders export started.");
      final RecoveryPlanFoldersExporter exporter = new RecoveryPlanFoldersExporter();
      return exporter.getConfigurables()
         .thenApply(planFolders -> {
            LOGGER.debug("Recovery plan folders export ended.");
            _configurablesWrapper.setRecoveryPlanFolders(planFolders);
            return planFolders;
         });
   }

   private Promise<List<IeVmSettings>> exportVmRecoverySettings() {
      LOGGER.debug("VM recovery settings export started.");
      final VmSettingsExporter exporter = new VmSettingsExporter();
      return exporter.getConfigurables()
         .thenApply(allVmSettings -> {
            LOGGER.debug("VM recovery settings export ended.");
            _configurablesWrapper.setVmSettings(allVmSettings);
            return allVmSettings;
         });
   }

   private Promise<List<IeSiteAdvancedSettings>> exportAdvancedSettings() {
      LOGGER.debug("Advanced settings export started.");
      final SiteAdvancedSettingsExporter exporter = new SiteAdvancedSettingsExporter();
      return exporter.getConfigurables()
         .thenApply(advancedSettings -> {
            LOGGER.debug("Advanced settings export ended.");
            _configurablesWrapper.setSiteAdvancedSettings(advancedSettings);
            return advancedSettings;
         });
   }

   /**
    * Requires exactly one summary from the exporter. With zero or two results the lambda throws,
    * which fails this step's promise with a message such as "Exporting summary produced: 2
    * result(s)." The full list is logged at debug level first.
    */
   private Promise<Summary> exportSummary() {
      LOGGER.debug("Details export started.");
      final SummaryExporter exporter = new SummaryExporter();
      return exporter.getConfigurables()
         .thenApply(summaries -> {
            final int size = summaries.size();
            if (size != 1) {
               LOGGER.debug("Exporting summary produced: {} result(s): {}",
                  size, summaries);
               throw new RuntimeException(
                  String.format("Exporting summary produced: %s result(s).", size));
            }
            LOGGER.debug("Details export ended.");
            // This line is reached only when size is 1, so index 0 is the single summary.
            final Summary summary = summaries.get(0);
            _configurablesWrapper.setSummary(summary);
            return summary;
         });
   }
}
