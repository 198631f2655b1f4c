/*
 * Assembles an SrmServersDataWrapper from a local server pair, its partner pair and both service
 * instance contents, then runs remote login on both pairs, all as chained Promises. buildWrapper
 * resolves the partner pair and the two contents, doRemoteLogin starts both logins and yields the
 * same wrapper, and createOperationResult turns a task reference into an OperationResult.
 */
package com.vmware.srm.client.sites.impex;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.impex.tool.SrmServersDataWrapper;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.OperationResult;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ImpexUtil {

   /**
    * With changeDirection true the local and remote roles are swapped in the wrapper, so the
    * partner pair and its content are treated as the local side.
    */
   public static Promise<SrmServersDataWrapper> buildAndDoRemoteLogin(SrmServersView view,
                                                                      SrmPairSetup localPair,
                                                                      boolean changeDirection) {
      return buildWrapper(view, localPair, changeDirection).thenCompose(ImpexUtil::doRemoteLogin);
   }

   public static Promise<SrmServersDataWrapper> buildAndDoRemoteLogin(SrmServersView view,
                                                                      SrmPairSetup localPair) {
      // Same as the three-argument form with changeDirection false, keeping localPair as the local
      // side.
      return buildWrapper(view, localPair, false).thenCompose(ImpexUtil::doRemoteLogin);
   }

   private static Promise<SrmServersDataWrapper> buildWrapper(SrmServersView view,
                                                              SrmPairSetup localPair,
                                                              boolean changeDirection) {

      Promise<SrmPairSetup> remotePairPromise = localPair.getPairServer().thenCompose(SrmServer::getPair);
      // The local content fetch starts here, before the partner pair is known, so it runs
      // alongside the remote lookup instead of after it.
      Promise<ServiceInstanceContent> localContentPromise =
         ((SrmService) ((SrmServer) localPair.server()).service()).getContent();

      return remotePairPromise.thenCompose(remotePair -> {

         Promise<ServiceInstanceContent> remoteContentPromise =
            ((SrmService) ((SrmServer) remotePair.server()).service()).getContent();


         // thenCombine waits for both contents; the ternaries pick the order, so with
         // changeDirection false the wrapper gets view, localPair, remotePair, localContent,
         // remoteContent, and with true the pairs and contents are exchanged.
         return localContentPromise.thenCombine(remoteContentPromise,
                                                (localContent, remoteContent) -> new SrmServersDataWrapper(view,
                                                                                                           changeDirection ? remotePair : localPair,
                                                                                                           changeDirection ? localPair : remotePair,
                                                                                                           changeDirection ? remoteContent : localContent,
                                                                                                           changeDirection ? localContent : remoteContent));
      });
   }

   public static Promise<SrmServersDataWrapper> doRemoteLogin(SrmServersDataWrapper srmServersDataWrapper) {
      // Both logins are started before either result is awaited; their results are discarded and
      // the same wrapper is handed on once both have completed.
      return srmServersDataWrapper.getLocalPair().remoteLogin().
            thenCombine(
                  srmServersDataWrapper.getRemotePair().remoteLogin(),
                  (localUnused, remoteUnused) -> srmServersDataWrapper
            );
   }

   /**
    * Pairs the service instance's reference with the task reference, so the result names both the
    * service that owns the task and the task itself.
    */
   public static Promise<OperationResult> createOperationResult(ManagedObjectReference taskMoRef, SrmService srmService) {
      return srmService.getServiceInstance().thenApply(serviceInstance ->
                                                          new OperationResult(new MoRefData(serviceInstance._getRef()),
                                                                              new MoRefData(taskMoRef)));
   }

}
