/*
 * Runs a chain of asynchronous stages one after another. Each stage turns the current StageParams
 * into a promise of new params, and getNext uses that result to pick the following stage, or null
 * to stop. start builds the first stage and a subclass-defined context of type T, and startStage
 * recurses through the chain, letting subclasses update the context after each stage or react when
 * one fails. The returned promise resolves once the last stage finishes or rejects with the first
 * failure.
 */
package com.vmware.srm.client.impex.tool;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.impex.importers.folders.groups.GroupImporter;
import com.vmware.srm.client.impex.importers.inventory.InventoryExtractor;
import com.vmware.vim.binding.dr.vvolProvider.DomainInfo;
import com.vmware.vim.binding.pbm.profile.Profile;

public abstract class ImpexStageExecutor<T> {

   /**
    * Immutable bag of values gathered by earlier stages; each set method returns a new instance
    * with one group replaced and leaves this one unchanged, so a stage passes its result on by
    * returning the copy.
    */
   public static final class StageParams {
      final InventoryExtractor.InventoryLookup inventory;
      final Profile[] localProfiles;
      final Profile[] remoteProfiles;
      final DomainInfo[] localDomainInfos;
      final DomainInfo[] remoteDomainInfos;
      final GroupImporter.GroupsLookup groupsLookup;

      /**
       * All values null, for a first stage before anything has been gathered.
       */
      public StageParams() {
         this.inventory = null;
         this.localProfiles = null;
         this.remoteProfiles = null;
         this.localDomainInfos = null;
         this.remoteDomainInfos = null;
         this.groupsLookup = null;
      }

      public StageParams(
            final InventoryExtractor.InventoryLookup inventory,
            final Profile[] localProfiles,
            final Profile[] remoteProfiles,
            final DomainInfo[] localDomainInfos,
            final DomainInfo[] remoteDomainInfos,
            final GroupImporter.GroupsLookup groupsLookup) {
         this.inventory = inventory;
         this.localProfiles = localProfiles;
         this.remoteProfiles = remoteProfiles;
         this.localDomainInfos = localDomainInfos;
         this.remoteDomainInfos = remoteDomainInfos;
         this.groupsLookup = groupsLookup;
      }

      StageParams setInventory(final InventoryExtractor.InventoryLookup inventory) {
         return new StageParams(inventory, localProfiles, remoteProfiles, localDomainInfos,
               remoteDomainInfos, groupsLookup);
      }

      StageParams setProfiles(final Profile[] localProfiles, final Profile[] remoteProfiles) {
         return new StageParams(inventory, localProfiles, remoteProfiles, localDomainInfos,
               remoteDomainInfos, groupsLookup);
      }

      StageParams setFaultDomains(
            final DomainInfo[] localDomainInfos,
            final DomainInfo[] remoteDomainInfos) {
         return new StageParams(inventory, localProfiles, remoteProfiles, localDomainInfos,
               remoteDomainInfos, groupsLookup);
      }

      StageParams setGroupsLookup(final GroupImporter.GroupsLookup groupsLookup) {
         return new StageParams(inventory, localProfiles, remoteProfiles, localDomainInfos,
               remoteDomainInfos, groupsLookup);
      }
   }

   protected abstract static class ImpexStage {
      private final StageParams _stageParams;

      protected ImpexStage(StageParams stageParams) {
         _stageParams = stageParams;
      }

      public final Promise<? extends ImpexStage> execute() {
         Promise<StageParams> paramsPromise;

         try {
            // Exceptions thrown synchronously by process become a rejected promise, so callers see
            // failures only through the promise.
            paramsPromise = process(_stageParams);
         } catch (final Exception e) {
            return Promises.reject(e);
         }

         // getNext runs only after process succeeds, and a null return from it ends the chain.
         return paramsPromise.thenApply(this::getNext);
      }

      protected abstract Promise<StageParams> process(final StageParams params);

      protected abstract ImpexStage getNext(final StageParams params);
   }

   public final Promise<Void> start() {
      ImpexStage startStage;
      try {
         // initialStage is called before initialContext; an exception from either becomes a
         // rejected promise instead of escaping start.
         startStage = initialStage();
      } catch (final Exception e) {
         return Promises.reject(e);
      }

      T startContext;
      try {
         startContext = initialContext();
      } catch (final Exception e) {
         return Promises.reject(e);
      }

      return startStage(startStage, startContext).thenApply(unused -> null);
   }

   protected T initialContext() {
      return null;
   }

   protected abstract ImpexStage initialStage();

   protected final Promise<ImpexStage> startStage(final ImpexStage stage, final T context) {
      // materialize lets the failure branch run inside thenCompose: pr carries either the error or
      // the next stage.
      return stage.execute().materialize().thenCompose(pr -> {
         if (!pr.isSuccessful()) {
            final Exception cause = pr.getError();
            try {
               // A failure in the stageFailed hook is attached to the original cause as
               // suppressed, so the chain still rejects with the stage's own error.
               stageFailed(stage, cause, context);
            }catch (final Exception e) {
               cause.addSuppressed(e);
            }
            return Promises.reject(cause);
         }

         final ImpexStage nextStage = pr.getResult();
         T nextContext;
         try {
            // stageComplete also runs for the last stage, when nextStage is null, and its returned
            // context is then discarded.
            nextContext = stageComplete(stage, nextStage, context);
         } catch (final Exception e) {
            return Promises.reject(e);
         }

         if (nextStage == null) {
            return Promises.resolve(null);
         }

         // Each recursive call adds one thenCompose step, so this promise completes only when
         // every later stage has.
         return startStage(nextStage, nextContext);
      });
   }

   protected T stageComplete(final ImpexStage stage, final ImpexStage nextStage, final T context) {
      return context;
   }

   protected void stageFailed(final ImpexStage stage, final Exception cause, final T context) {
   }

}
