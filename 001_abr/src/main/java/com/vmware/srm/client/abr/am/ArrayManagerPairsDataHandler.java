/*
 * Returns the array pairs of one array manager. The property collector filter is rooted at the
 * given array manager reference and uses the property specs from ArrayPairDataProvider. After one
 * retrieve call, the same provider turns the result into ArrayPairData entries.
 */
package com.vmware.srm.client.abr.am;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.abr.am.data.ArrayPairData;
import com.vmware.srm.client.abr.am.providers.ArrayPairDataProvider;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.List;

@DrInputType(MoRefData.class)
public class ArrayManagerPairsDataHandler implements SrmRequestHandler {
   @Override
   public Promise<DrDataList<ArrayPairData>> handle(DrData input, SrmRequestContext context) {
      MoRefData moRef = (MoRefData) input;
      SrmServersView view = (SrmServersView) context.view();
      // One provider instance both builds the specs and converts the result, so the property names
      // it requests match the ones it later reads.
      ArrayPairDataProvider dataProvider = new ArrayPairDataProvider(view);

      PropertyCollector.ObjectSpec siObjectSpec = dataProvider.getArrayManagerObjectSpec(moRef);
      List<PropertyCollector.PropertySpec> propertySpecs = dataProvider.getPropertySpecs();
      // The provider's spec list is copied into an array because createFilterSpec takes an array
      // of property specs.
      PropertyCollector.FilterSpec filterSpec =
            PCUtil.createFilterSpec(siObjectSpec,
                  propertySpecs.toArray(new PropertyCollector.PropertySpec[propertySpecs.size()]));
      return PCUtil.retrieveProperties(view, new PropertyCollector.FilterSpec[]{filterSpec})
            .thenCompose(dataProvider::createResult);
   }
}
