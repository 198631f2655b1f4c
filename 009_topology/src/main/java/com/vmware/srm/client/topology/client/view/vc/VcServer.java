/*
 * Represents a vCenter server in the topology, exposing its SPBM and inventory services alongside
 * the VC service, and derives a display name from the server's settings.
 */
package com.vmware.srm.client.topology.client.view.vc;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.vmomi.is.InventoryService;
import com.vmware.srm.client.topology.client.vmomi.pbm.SpbmService;
import com.vmware.srm.client.topology.client.vmomi.vc.VcService;
import com.vmware.vim.binding.vim.option.OptionManager;
import com.vmware.vim.binding.vim.option.OptionValue;

import org.apache.commons.lang.ArrayUtils;

/**
 * Provides (immutable) view of VirtualCenter server state.
 */
public interface VcServer extends Server<VcService> {

   String VC_NAME_KEY = "VirtualCenter.InstanceName";

   @Override
   default Promise<String> getName() {
      // Looks up the VC_NAME_KEY option through an OptionManager stub built on the content's
      // setting reference; the first returned value is used, and a null or empty result falls back
      // to the host part of url().
      return service().getContent()
      .thenCompose(content -> {
         OptionManager om = service().createStub(content.getSetting());
         FuturePromise<OptionValue[]> optValuePromise = new FuturePromise<>();
         om.queryView(VC_NAME_KEY, optValuePromise);
         return optValuePromise;
      })
      .thenApply(optValues -> {
         if (ArrayUtils.isNotEmpty(optValues)) {
            return optValues[0].getValue().toString();
         }
         return url().getHost();
      });
   }

   SpbmService spbmService();

   InventoryService inventoryService();
}
