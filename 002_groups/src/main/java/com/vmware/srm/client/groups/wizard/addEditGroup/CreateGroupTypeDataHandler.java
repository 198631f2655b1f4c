/*
 * Builds the initial data for the group-creation wizard from a folder reference. Three
 * asynchronous lookups (site names, site references and HMS info) each resolve to a consumer that
 * writes its part into a BaseGroupInfoData. These promises are merged into one stream and folded
 * into a single spec object. The returned promise therefore yields the spec only after every
 * consumer has been applied.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Publisher;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.BaseGroupInfoData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create request handler for CreateGroupType operation (fetching type specific data).
 */
@DrInputType(MoRefData.class)
public class CreateGroupTypeDataHandler implements SrmRequestHandler {

   private static final Logger LOGGER = LoggerFactory.getLogger(CreateGroupTypeDataHandler.class);

   @Override
   public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {
      return getCreateGroupTypeSpec((MoRefData) input, (SrmServersView) context.view());
   }

   private Promise<BaseGroupInfoData> getCreateGroupTypeSpec(ManagedObjectReference folder,
                                                             SrmServersView view) {
      LOGGER.trace("Creating create protection group spec for [{}]", folder);

      BaseGroupInfoData spec = new BaseGroupInfoData();
      // The three lookups start here, before they are combined, so they can run concurrently.
      Promise<Consumer<BaseGroupInfoData>> siteNamesConsumerPromise =
         GeneralConsumerProvider.getSiteNames(folder, view);
      Promise<Consumer<BaseGroupInfoData>> siteRefsConsumerPromise =
         GeneralConsumerProvider.getSiteRefs(folder, view);
      Promise<Consumer<BaseGroupInfoData>> hmsInfoConsumerPromise =
         GeneralConsumerProvider.getHmsInfo(view, folder);

      // A raw Publisher array is used, so the element type comes only from the declared Stream
      // type.
      Stream<Consumer<BaseGroupInfoData>> groupPropertiesStream =
         Streams.from(new Publisher[] {
            siteNamesConsumerPromise,
            siteRefsConsumerPromise,
            hmsInfoConsumerPromise});

      // The new spec is the seed of the fold, and each consumer mutates that same instance and
      // returns it. If the stream is empty, the untouched spec is the result.
      return groupPropertiesStream.reduce(
         spec,
         (data, consumer) -> {
            consumer.accept(data);
            return data;
         });
   }
}
