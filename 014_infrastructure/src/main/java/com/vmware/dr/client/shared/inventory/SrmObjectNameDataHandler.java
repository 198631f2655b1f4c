/*
 * Answers a name request for one object reference: it reads the name through ManagedObjectUtil
 * with the request's server view and wraps the resulting string in StringDrData. The input is cast
 * to MoRefData to match the declared input type, so any other input type fails with
 * ClassCastException.
 */
package com.vmware.dr.client.shared.inventory;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.StringDrData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.utils.ManagedObjectUtil;

/**
 * Name of an SRM object such as a folder.
 */
@DrInputType(MoRefData.class)
public class SrmObjectNameDataHandler implements SrmRequestHandler {
   @Override
   public Promise<StringDrData> handle(DrData input, SrmRequestContext context) {
      return ManagedObjectUtil.getName(context.view(), (MoRefData) input).thenApply(StringDrData::new);
   }
}
