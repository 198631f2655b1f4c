/*
 * Answers a request for a protection group's name. The input reference is used for a single
 * property collector read of the basic-settings name, and the value is wrapped in a StringDrData.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.StringDrData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.constants.dr.replication.PROTECTION_GROUP;

/**
 * Defines a protection group name data handler.
 * See below for an example of usage.
 * <pre>
 * "data": {
 *      "@type": "com.vmware.srm.client.infrastructure.commonData.StringDrData",
 *      "value": "group1"
 *  }
 * </pre>
 */
@DrInputType(MoRefData.class)
public class GroupNameDataHandler implements SrmRequestHandler {

   @Override
   public Promise<? extends DrData> handle(
         DrData input, SrmRequestContext context) {
      final MoRefData groupRef = (MoRefData) input;
      final SrmServersView view = (SrmServersView) context.view();
      // The retrieved value is cast to String, so a property of any other type fails the promise's
      // mapping with a ClassCastException.
      return PCUtil.retrieveProperty(view, groupRef, PROTECTION_GROUP
            .BASIC_SETTINGS_.NAME).thenApply(name -> {
               final StringDrData result = new StringDrData();
               result.setValue((String)name);
               return result;
            });
   }
}
