/*
 * Lists the array pairs of either the local or the paired SRM server, chosen by a boolean input.
 * It builds a DrServiceInstance reference for the chosen server's guid. ArrayPairDataProvider
 * roots a property collector object spec at that service instance and supplies the property specs.
 * A single retrieve call follows, and the same provider converts the result.
 * ArrayManagerPairsDataHandler uses the same steps with the spec rooted at an array manager
 * instead.
 */
package com.vmware.srm.client.abr.am;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.abr.am.data.ArrayPairData;
import com.vmware.srm.client.abr.am.providers.ArrayPairDataProvider;
import com.vmware.srm.client.infrastructure.commonData.BooleanDrData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.List;

@DrInputType(BooleanDrData.class)
public class ArrayPairsDataHandler implements SrmRequestHandler {
   @Override
   public Promise<DrDataList<ArrayPairData>> handle(DrData input, SrmRequestContext context) {
      // true selects this server's guid; false selects the pair setup's pairServerGuid.
      boolean isLocal = ((BooleanDrData) input).getValue();
      String guid =
            isLocal
                  ? ((SrmServer) context.extServer()).guid()
                  : ((SrmPairSetup) context.pairSetup()).pairServerGuid();
      // Built from the guid alone with type and value "DrServiceInstance", so no lookup is needed
      // before the query.
      ManagedObjectReference serviceInstanceRef = ClientUtils
            .createMoRef("DrServiceInstance", "DrServiceInstance", guid);
      SrmServersView view = (SrmServersView) context.view();
      ArrayPairDataProvider dataProvider = new ArrayPairDataProvider(view);

      PropertyCollector.ObjectSpec siObjectSpec =
            dataProvider.getServiceInstanceObjectSpec(serviceInstanceRef);
      List<PropertyCollector.PropertySpec> propertySpecs = dataProvider.getPropertySpecs();
      // The provider's property spec list is copied into an array for createFilterSpec.
      PropertyCollector.FilterSpec filterSpec =
            PCUtil.createFilterSpec(siObjectSpec,
                  propertySpecs.toArray(new PropertyCollector.PropertySpec[propertySpecs.size()]));
      // One filter spec and one retrieve call; the provider's createResult returns a promise,
      // hence thenCompose.
      return PCUtil.retrieveProperties(view, new PropertyCollector.FilterSpec[]{filterSpec})
            .thenCompose(dataProvider::createResult);
   }
}
