/*
 * Defines the import pipeline as a chain of stages; each runs one asynchronous step and names its
 * successor through getNext. One StageParams object travels the whole chain. The first three
 * stages fill it with the inventory, profiles and fault domains, and the import stages read those
 * values. ImportGroups adds the group lookup that ImportPlans needs. The order is therefore fixed:
 * a stage moved ahead of the one that fills its inputs finds those fields unset.
 * ImportAdvancedSettings returns null from getNext, which ends the chain.
 */
package com.vmware.srm.client.impex.tool;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.impex.importers.inventory.SrmInventoryExtractor;
import com.vmware.srm.client.impex.tool.ImpexStageExecutor.ImpexStage;
import com.vmware.srm.client.impex.tool.ImpexStageExecutor.StageParams;
import com.vmware.srm.client.impex.utils.IContextUtil;

import org.apache.commons.lang.Validate;

public class SrmImpexStages {

   public static class CollectServersData extends ImpexStageExecutor.ImpexStage {

      public CollectServersData(StageParams stageParams) {
         super(stageParams);
      }

      @Override
      protected Promise<StageParams> process(StageParams stageParams) {
         // The traversal result is stored with setInventory, whose return value becomes this
         // stage's output. Every later stage reads it from stageParams.inventory.
         SrmInventoryExtractor inventoryExtractor = new SrmInventoryExtractor();
         return inventoryExtractor.traverse()
                 .thenApply(stageParams::setInventory);
      }

      @Override
      public ImpexStage getNext(StageParams stageParams) {
         return new CollectAllProfiles(stageParams);
      }
   }

   public static class CollectAllProfiles extends ImpexStageExecutor.ImpexStage {

      public CollectAllProfiles(StageParams stageParams) {
         super(stageParams);
      }

      @Override
      public Promise<StageParams> process(StageParams stageParams) {
         // Runs two profile queries, one for the server from getSrmServer(true) and one for
         // getSrmServer(false), each using that server's vc().spbmService() and guid. thenCombine
         // waits for both, then passes the true-side list as the first argument of setProfiles and
         // the false-side list as the second.
         return XmlImporterHelper.getProfiles(IContextUtil.getSrmServer(true).vc().spbmService(),
                 IContextUtil.getSrmServer(true).guid())
                 .thenCombine(
                         XmlImporterHelper.getProfiles(IContextUtil.getSrmServer(false).vc().spbmService(),
                                 IContextUtil.getSrmServer(false).guid()),
                         stageParams::setProfiles);
      }

      @Override
      public ImpexStage getNext(StageParams stageParams) {
         return new CollectAllFaultDomains(stageParams);
      }
   }

   public static class CollectAllFaultDomains extends ImpexStageExecutor.ImpexStage {

      public CollectAllFaultDomains(StageParams stageParams) {
         super(stageParams);
      }

      @Override
      public Promise<StageParams> process(StageParams stageParams) {
         // Fault domains are paired the same way: the result for true is the first argument to
         // setFaultDomains and the result for false is the second.
         return XmlImporterHelper.getFaultDomains(true)
                 .thenCombine(
                         XmlImporterHelper.getFaultDomains(false),
                         stageParams::setFaultDomains);
      }

      @Override
      public ImpexStage getNext(StageParams stageParams) {
         return new ImportMappings(stageParams);
      }
   }

   public static class ImportMappings extends ImpexStageExecutor.ImpexStage {

      public ImportMappings(StageParams stageParams) {
         super(stageParams);
      }

      @Override
      public Promise<StageParams> process(StageParams stageParams) {
         // Depends on the inventory and both profile lists set by earlier stages. The helper's own
         // result is dropped and the unchanged params are passed on.
         return XmlImporterHelper.importMappings(
                 stageParams.inventory,
                 stageParams.localProfiles,
                 stageParams.remoteProfiles)
                 .thenApply(unused -> stageParams);
      }

      @Override
      public ImpexStage getNext(StageParams stageParams) {
         return new ImportPlaceholders(stageParams);
      }
   }

   public static class ImportPlaceholders extends ImpexStageExecutor.ImpexStage {

      public ImportPlaceholders(StageParams stageParams) {
         super(stageParams);
      }

      @Override
      public Promise<StageParams> process(StageParams stageParams) {
         // Needs only the inventory filled by CollectServersData.
         return XmlImporterHelper.importPlaceholders(stageParams.inventory)
                 .thenApply(unused -> stageParams);
      }

      @Override
      public ImpexStage getNext(StageParams stageParams) {
         return new ImportGroups(stageParams);
      }
   }

   public static class ImportGroups extends ImpexStageExecutor.ImpexStage {

      public ImportGroups(StageParams stageParams) {
         super(stageParams);
      }

      @Override
      public Promise<StageParams> process(StageParams stageParams) {
         // Besides importing the groups, this stage's result becomes groupsLookup in the params.
         // ImportPlans reads that lookup, so plans must run after groups.
         return XmlImporterHelper.importProtectionGroups(
                 stageParams.inventory,
                 stageParams.localDomainInfos,
                 stageParams.remoteDomainInfos)
                 .thenApply(stageParams::setGroupsLookup);
      }

      @Override
      public ImpexStage getNext(StageParams stageParams) {
         return new ImportPlans(stageParams);
      }
   }

   public static class ImportPlans extends ImpexStageExecutor.ImpexStage {

      public ImportPlans(StageParams stageParams) {
         super(stageParams);
      }

      @Override
      public Promise<StageParams> process(StageParams stageParams) {
         return XmlImporterHelper.importRecoveryPlans(stageParams.inventory,
                 stageParams.groupsLookup)
                 .thenApply(unused -> stageParams);
      }

      @Override
      public ImpexStage getNext(StageParams stageParams) {
         return new ImportVmSettings(stageParams);
      }
   }

   public static class ImportVmSettings extends ImpexStageExecutor.ImpexStage {

      public ImportVmSettings(StageParams stageParams) {
         super(stageParams);
      }

      @Override
      public Promise<StageParams> process(StageParams stageParams) {
         // A missing inventory throws IllegalArgumentException from process itself, before any
         // promise is created, rather than failing a returned promise.
         Validate.notNull(stageParams.inventory, "StageParams.inventory");
         return XmlImporterHelper.createVmSettings(stageParams.inventory)
                 .thenApply(unused -> stageParams);
      }

      @Override
      public ImpexStage getNext(StageParams stageParams) {
         return new ImportAdvancedSettings(stageParams);
      }
   }

   public static class ImportAdvancedSettings extends ImpexStageExecutor.ImpexStage {

      public ImportAdvancedSettings(StageParams stageParams) {
         super(stageParams);
      }

      @Override
      public Promise<StageParams> process(StageParams stageParams) {
         // Reads nothing from the params and passes them on unchanged.
         return XmlImporterHelper.importAdvancedSettings()
                 .thenApply(unused -> stageParams);
      }
      @Override
      public ImpexStage getNext(StageParams stageParams) {
         // There is no successor: this is the last stage, and returning null ends the chain.
         return null;
      }
   }
}
