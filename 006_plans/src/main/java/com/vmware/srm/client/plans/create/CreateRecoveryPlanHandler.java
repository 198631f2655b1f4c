/*
 * Creates a recovery plan and returns the reference of the server task that was started, not the
 * plan itself. The handler first maps the request's context object to a DrFolder location. When
 * the recovery site is remote, it also checks that the remote site is connected and logs in to it.
 * It then looks up the SRM server by the location's server GUID and fetches that server's pair and
 * a RecoveryManager stub in parallel. Finally it calls createRecoveryPlan with the converted spec.
 */
package com.vmware.srm.client.plans.create;

import com.vmware.dr.client.shared.data.plans.CreatePlanData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.connectivity.data.SrmConnectedData;
import com.vmware.srm.client.infrastructure.connectivity.utils.ConnectivityUtil;
import com.vmware.srm.client.infrastructure.exceptions.ExceptionUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.plans.util.PlanUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.dr.recovery.RecoveryManager;
import com.vmware.vim.binding.dr.recovery.RecoveryPlanSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DrInputType(CreatePlanData.class)
public class CreateRecoveryPlanHandler implements FreeRequestHandler {
   private static final Logger LOGGER = LoggerFactory
         .getLogger(CreateRecoveryPlanHandler.class);

   @Override
   public Promise<DrData> handle(final DrData input,
         final FreeRequestContext context) {
      final CreatePlanData createPlanData = (CreatePlanData) input;
      // A null context object stays null here, because getLocation only converts non-null
      // references.
      final ManagedObjectReference locationMoRefData = getLocation(createPlanData.getContextObject());
      final SrmServersView view = (SrmServersView) context.view();

      // The connectivity check only matters for a remote recovery site: the promise fails with the
      // "error.noRecoverySiteConnection" message key when the recovery site is not local and the
      // remote site is not connected, and otherwise the connected data passes through unchanged.
      final Promise<SrmConnectedData> connectedDataPromise = ConnectivityUtil
            .getSrmConnectedData(locationMoRefData, view)
            .thenApply(connectedData -> {
               if (!createPlanData.isRecoverySiteLocal() && !connectedData
                     .isRemoteSiteConnected()) {
                  throw ExceptionUtil
                        .getRuntimeException("error.noRecoverySiteConnection");
               }
               return connectedData;
            });

      // Starts as an already resolved promise so that the combine below works the same way when
      // the recovery site is local and no login is needed.
      Promise<Void> loginRemoteSitePromise = Promises.resolve(null);

      if (!createPlanData.isRecoverySiteLocal()) {
         loginRemoteSitePromise = TopologyUtil.loginRemoteSite(view, locationMoRefData);
      }

      // Plan creation begins only after the connectivity check and the optional remote login have
      // both succeeded; their values are ignored, and a failure in either one skips creation.
      return connectedDataPromise
            .thenCombineCompose(loginRemoteSitePromise,
                  (connectedData, remoteLogin) -> createPlan(view, createPlanData, locationMoRefData));
   }

   /**
    * Resolves the server once and branches from that single promise: one chain gets the paired
    * site, the other builds the RecoveryManager stub. Both have to finish before the plan is
    * created.
    */
   private Promise<MoRefData> createPlan(final ServersView view,
         final CreatePlanData createPlanData, final ManagedObjectReference locationMoRefData) {
      final String serverGuid = locationMoRefData.getServerGuid();
      final Promise<SrmServer> srmPromise = view.getServerBy(serverGuid);

      final Promise<ManagedObjectReference> remoteSitePromise = srmPromise
            .thenCompose(SrmServer::getPair).thenApply(pair -> {
               // A server with no pair fails the whole creation with a not-paired exception that
               // carries the server GUID.
               if (pair == null) {

                  throw ExceptionUtil.getSrmNotPairedException(serverGuid);
               } else {
                  return pair.pairServerVmomiRef();
               }
            });

      final Promise<SrmService> servicePromise = srmPromise
            .thenApply(Server::service);
      final Promise<ServiceInstanceContent> contentPromise = servicePromise
            .thenCompose(Service::getContent);
      // The stub needs both the service and the reference from its content, so the two promises
      // are combined rather than chained.
      final Promise<RecoveryManager> recoveryManagerPromise = servicePromise
            .thenCombine(contentPromise,
                  (service, content) -> (RecoveryManager) service.createStub(content.getRecoveryManager()));

      return recoveryManagerPromise.thenCombineCompose(remoteSitePromise,
            (recoveryManager, remoteSite) -> createPlan(recoveryManager, remoteSite,
                  PlanUtil.toRecoveryPlanSpec(createPlanData), locationMoRefData));
   }

   /**
    * createRecoveryPlan reports its result through the FuturePromise callback. The value it
    * delivers is the task reference, which is wrapped as MoRefData. Failures are logged through
    * onError.
    */
   private Promise<MoRefData> createPlan(final RecoveryManager recoveryManager,
         ManagedObjectReference remoteSite, final RecoveryPlanSpec spec,
         final ManagedObjectReference locationMoRefData) {

      final FuturePromise<ManagedObjectReference> futurePromise = new FuturePromise<>();
      recoveryManager
            .createRecoveryPlan(locationMoRefData, spec, remoteSite,futurePromise);
      return futurePromise.thenApply(task -> {
         LOGGER.trace("Started task [{}] for creating plan", task);
         return new MoRefData(task);
      }).onError(err -> LOGGER.error("Failed to create recovery plan {}", err));
   }

   /**
    * Example: a reference of type DrServiceInstance with GUID G becomes DrFolder
    * "DrRecoveryRootFolder" on G. A reference of any other type with value v becomes DrFolder v on
    * the same GUID, because the type is replaced in every case.
    */
   private ManagedObjectReference getLocation(final MoRefData ref) {
      ManagedObjectReference location = ref;
      // a service instance maps to the recovery root folder
      if (location != null && "DrServiceInstance"
            .equals(location.getType())) {
         location = new MoRefData("DrFolder", "DrRecoveryRootFolder",
               location.getServerGuid());
      }
      // just transform to core entity
      location = location == null ?
            null :
            ClientUtils.createMoRef("DrFolder",
                  location.getValue(), location.getServerGuid());
      return location;
   }
}
