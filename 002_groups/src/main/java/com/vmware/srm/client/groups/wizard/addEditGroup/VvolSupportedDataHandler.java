/*
 * Resolves a boolean telling whether Vvol replication can be offered. handle first compares the
 * pair's common VMODL version with the version15 binding. If they are incompatible it resolves
 * false without querying either server. Otherwise it asks isVvolEnabled about the local and the
 * pair SRM service together and combines the two answers with a logical AND.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.BooleanDrData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.srm.client.topology.impl.vmomi.version.VersionUtils;
import com.vmware.vim.binding.dr.KeyValuePair;
import com.vmware.vim.binding.dr.version.version15;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;

/**
 * Retrieves whether replications of type Vvol are supported. The common Vmodl version
 * of the pair has to be compatible and both the local and the pair server have to
 * report the Vvol support capability.
 */
@DrInputType
public class VvolSupportedDataHandler implements SrmRequestHandler {
   /**
    * Key looked up among the capability key/value pairs in each SRM service's content.
    */
   private static final String VVOL_CAPABILITY_KEY = "vvolSupport";

   /**
    * {@inheritDoc}
    */
   @Override
   public Promise<BooleanDrData> handle(DrData input, SrmRequestContext context) {
      Promise<VmodlVersion> commonVmodlVersionPromise = context.pairSetup().getCommonVmodlVersion();
      return commonVmodlVersionPromise.thenCompose(commonVmodlVersion -> {
         // Version taken from the version15 binding class; the common version must be compatible
         // with it before any capability is checked.
         VmodlVersion srm83Version = VersionUtils.getSrmVmodlVersion(version15.class);
         if (!commonVmodlVersion.isCompatible(srm83Version)) {
            return Promises.resolve(new BooleanDrData(false));
         }

         // Both capability lookups start before they are combined, so they run concurrently; if
         // either promise fails, the combined result fails too.
         Promise<Boolean> localVvolEnabledPromise = isVvolEnabled(context.extServer().service());
         Promise<Boolean> pairVvolEnabledPromise = context.pairSetup().getPairServer()
            .thenApply(Server::service)
            .thenCompose(this::isVvolEnabled);

         return localVvolEnabledPromise.thenCombine(pairVvolEnabledPromise,
            (localVvolEnabled, pairVvolEnabled) ->
               new BooleanDrData(localVvolEnabled && pairVvolEnabled));
      });
   }

   private Promise<Boolean> isVvolEnabled(SrmService srmService) {
      return srmService.getContent()
         .thenApply(content -> {
            KeyValuePair[] capabilities = content.getCapability();
            // A service that reports no capabilities, as a null or empty array, counts as not
            // supporting Vvol.
            if (ArrayUtils.isEmpty(capabilities)) {
               return Boolean.FALSE;
            }

            // The first pair whose key matches decides. Its value is cast directly to Boolean, and
            // a missing key gives false.
            return Arrays.stream(capabilities)
               .filter(capability -> VVOL_CAPABILITY_KEY.equals(capability.key))
               .map(KeyValuePair::getValue)
               .map(vVolSupported -> (Boolean) vVolSupported)
               .findFirst()
               .orElse(Boolean.FALSE);
         });
   }
}
