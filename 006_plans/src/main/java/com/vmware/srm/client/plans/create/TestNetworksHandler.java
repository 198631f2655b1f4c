package com.vmware.srm.client.plans.create;

import com.vmware.dr.client.shared.data.mappings.TestNetworkDrData;
import com.vmware.dr.client.shared.testNetworks.TestNetworksDataHandler;
import com.vmware.dr.client.shared.testNetworks.data.TestNetworkRequestData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.vim.binding.dr.recovery.TestNetworkMapping;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves the test networks and their mappings.
 *
 * The handler relies on details that are provided by the {@link TestNetworkRequestData} structure.
 * The test network mappings are read from the recovery plan, if one is set.
 */
@DrInputType(value = TestNetworkRequestData.class)
public class TestNetworksHandler extends TestNetworksDataHandler {

   private static final Logger LOGGER = LoggerFactory.getLogger(TestNetworksHandler.class);

   @Override
   protected boolean isLocalTestNetworkData(
         SrmRequestContext context, final TestNetworkRequestData data) {
      // evaluate that: the MoR provided is of a server (SRM/VC) same as the current context server
      return data.getRecoverySiteRef().getServerGuid()
                                         .equals(((SrmServer) context.extServer()).guid());
   }

   @Override
   protected Promise<Collection<TestNetworkDrData>> retrieveTestNetworkMappings(
         SrmRequestContext context, final TestNetworkRequestData data) {
      if (data.getPlanRef() != null) {
         // The recovery site is local to the plan when both refs share a server guid. This picks
         // local or remote plan settings below.
         final boolean isRecoverySiteLocal =
               data.getRecoverySiteRef()
                   .getServerGuid()
                   .equals(data.getPlanRef().getServerGuid());
         // Each plan mapping is converted one to one, keeping its order.
         return retrieveTestNetworkMappings(data.getPlanRef(), isRecoverySiteLocal, context.view())
                  .thenApply(testNetworkMappings ->
                        Arrays.stream(testNetworkMappings)
                           .map(TestNetworkDrData::fromTestNetworkPlanMapping)
                           .collect(Collectors.toList()));
      }
      // Without a plan ref the result is null, not an empty collection.
      return Promises.resolve(null);
   }

   /**
    * Reads a single property. The recovery side's own mappings are kept in local settings when
    * that side is local, and in remote settings otherwise.
    */
   private Promise<TestNetworkMapping[]> retrieveTestNetworkMappings(
         ManagedObjectReference planRef, boolean isRecoverySiteLocal, ServersView view) {
      LOGGER.trace("retrieveTestNetworkMappings");

      // Choose the attribute we get test mappings for
      // the local settings for the local recovery site
      // and the remote settings for the remote recovery site

      String requestedProperty =
            isRecoverySiteLocal
                  ? RECOVERY_PLAN.LOCAL_SETTINGS_.TEST_NETWORK_MAPPINGS
                  : RECOVERY_PLAN.REMOTE_SETTINGS_.TEST_NETWORK_MAPPINGS;

      return PCUtil.retrieveProperty(view, planRef, requestedProperty);
   }
}
