/*
 * Runs five independent exports (inventory, array managers, protection group folders, recovery
 * plan folders and summary) and collects their results into one GnrConfigurablesWrapper.
 * exportConfigurables starts every export, and each export's callback writes its result into the
 * shared wrapper field through its own setter. Once all of them have completed, the filled-in
 * wrapper is the promise's value. Each export except array managers checks how many results it got
 * and throws if the count is not what it expects.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.impex.configurables.basicInfo.Summary;
import com.vmware.srm.client.impex.configurables.inventory.IeInventoryTree;
import com.vmware.srm.client.impex.exporters.arrayManagers.ArrayManagersExporter;
import com.vmware.srm.client.impex.exporters.basicInfo.SummaryExporter;
import com.vmware.srm.client.impex.exporters.folders.RecoveryPlanFoldersExporter;
import com.vmware.srm.client.sites.impex.exporter.gnr.exporters.GnrInventoryExporter;
import com.vmware.srm.client.sites.impex.exporter.gnr.exporters.groups.GnrProtectionGroupFoldersExporter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GnrWorkflow {
    private static final Logger LOGGER = LoggerFactory.getLogger(GnrWorkflow.class);

    /**
     * Each export callback fills in part of this one wrapper. It is created once per instance, so
     * calling exportConfigurables twice on the same GnrWorkflow writes into the same object again
     * rather than building a fresh one.
     */
    private final GnrConfigurablesWrapper _configurablesWrapper = new GnrConfigurablesWrapper();

    /**
     * Exports configurables for Gnr workflow.
     * Upon completion it will contain fully configured instance of GnrConfigurablesWrapper class.
     */
    public Promise<GnrConfigurablesWrapper> exportConfigurables() {
        // All five exporter calls are made as arguments before Promises.all combines them. The
        // combined value is ignored and the shared wrapper is returned instead, which is only
        // filled in because each branch calls its setter before returning null.
        return Promises.all(
                exportInventoryForSrm(),
                exportArrayManagers(),
                exportProtectionGroups(),
                exportRecoveryPlans(),
                exportSummary()
        ).thenApply(v -> _configurablesWrapper);
    }

    private Promise<Void> exportInventoryForSrm() {
        LOGGER.debug("Srm inventory export started.");
        return new GnrInventoryExporter().getConfigurables()
            .thenApply(inventories -> {
                // Exactly two trees are expected, one per site. Any other count, including zero,
                // is logged with its contents and then raised as a RuntimeException from inside
                // the callback.
                if (inventories.size() != 2) {
                    LOGGER.debug(
                        "Exporting inventory produced: {} result(s): {}",
                        inventories.size(),
                        inventories);
                    throw new RuntimeException(
                        String.format("Exporting inventory produced: %s result(s).", inventories.size()));
                }

                LOGGER.debug("Srm inventory export ended.");

                IeInventoryTree firstInventory = inventories.get(0);
                IeInventoryTree secondInventory = inventories.get(1);

                // The order of the list is not relied on. For [remote, local] the first tree is
                // not local, so get(1) becomes the local inventory and get(0) the remote one. Only
                // the first tree's isLocal flag is checked, so the second is assumed to be the
                // other site.
                if (firstInventory.isLocal()) {
                    _configurablesWrapper.setLocalInventory(firstInventory);
                    _configurablesWrapper.setRemoteInventory(secondInventory);
                } else {
                    _configurablesWrapper.setLocalInventory(secondInventory);
                    _configurablesWrapper.setRemoteInventory(firstInventory);
                }

                // The callback's value is Void. Its only effect is the setter calls above.
                return null;
            });
    }

    private Promise<Void> exportArrayManagers() {
        LOGGER.debug("Array managers export started.");
        return new ArrayManagersExporter().getConfigurables()
            .thenApply(arrayManagers -> {
                LOGGER.debug("Array managers export ended.");

                // Unlike the other exports, the array manager list is stored as-is with no count
                // check, so an empty list is accepted.
                _configurablesWrapper.setArrayManagers(arrayManagers);

                return null;
            });
    }

    private Promise<Void> exportProtectionGroups() {
        LOGGER.debug("Protection group folders export started.");

        return new GnrProtectionGroupFoldersExporter().getConfigurables()
            .thenApply(protectionGroupFolders -> {
                // Exactly one root protection group folder is expected. Zero or several folders
                // fail the export in the same way as the inventory check.
                if (protectionGroupFolders.size() != 1) {
                    LOGGER.debug(
                        "Exporting groups produced: {} result(s): {}",
                        protectionGroupFolders.size(),
                        protectionGroupFolders);
                    throw new RuntimeException(String.format(
                        "Exporting groups produced: %s result(s).",
                        protectionGroupFolders.size()));
                }

                LOGGER.debug("Protection group folders export ended.");

                _configurablesWrapper.setProtectionGroups(protectionGroupFolders.get(0));

                return null;
            });
    }

    private Promise<Void> exportRecoveryPlans() {
        LOGGER.debug("Recovery plan folders export started.");

        return new RecoveryPlanFoldersExporter().getConfigurables()
            .thenApply(recoveryPlanFolders -> {
                if (recoveryPlanFolders.size() != 1) {
                    LOGGER.debug(
                        "Exporting plans produced: {} result(s): {}",
                        recoveryPlanFolders.size(),
                        recoveryPlanFolders);
                    throw new RuntimeException(
                        String.format("Exporting plans produced: %s result(s).", recoveryPlanFolders.size()));
                }

                LOGGER.debug("Recovery plan folders export ended.");

                // Only the single root recovery plan folder is kept, after the count check above.
                _configurablesWrapper.setRecoveryPlans(recoveryPlanFolders.get(0));

                return null;
            });
    }

    private Promise<Void> exportSummary() {
        LOGGER.debug("Details export started.");
        return new SummaryExporter().getConfigurables()
            .thenApply(summaries -> {
                // The summary must also come back as a list of exactly one element.
                if (summaries.size() != 1) {
                    LOGGER.debug(
                        "Exporting summary produced: {} result(s): {}",
                        summaries.size(),
                        summaries);
                    throw new RuntimeException(
                        String.format("Exporting summary produced: %s result(s).", summaries.size()));
                }

                LOGGER.debug("Details export ended.");

                Summary summary = summaries.get(0);

                _configurablesWrapper.setSummary(summary);

                return null;
            });
    }

}
