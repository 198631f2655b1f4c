package com.vmware.srm.client.impex.exporters;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.impex.configurables.Configurable;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class which encapsulate the one site data retrieving logic. Returns a list of
 * configurables for local and remote site.
 *
 * @param <T> Generic configurable class. All configurables should implement Configurable interface.
 */
public abstract class SingleSiteExporter<T extends Configurable> extends Exporter<T> {

   /**
    * The method retrieves data for local and remote sites and combine it in single data structure.
    *
    * @return Promise containing a list of configurables to be exported.
    */
   @Override
   public final Promise<? extends List<T>> getConfigurables() {
      // Both requests are started before either is awaited, so the local and remote sites are
      // queried at the same time.
      Promise<? extends List<T>> localSingleSiteConfigurablesPromise = getSingleSiteConfigurables(true);
      Promise<? extends List<T>> remoteSingleSiteConfigurablesPromise = getSingleSiteConfigurables(false);
      // The combined list is built only after both promises have completed.
      return localSingleSiteConfigurablesPromise.thenCombine(
         remoteSingleSiteConfigurablesPromise,
         (lList, rList) -> {
            // Local items always come before remote ones. The list is sized to the total, so 3
            // local and 2 remote items give a capacity of 5 and adding never resizes it.
            List<T> allConfigurables = new ArrayList<>(lList.size() + rList.size());
            allConfigurables.addAll(lList);
            allConfigurables.addAll(rList);
            return allConfigurables;
         });
   }

   /**
    * Retrieves configurables for single site.
    *
    * @param local true if local content should be retrieved
    * @return Promise containing a list of configurables to be exported.
    */
   protected abstract Promise<? extends List<T>> getSingleSiteConfigurables(boolean local);
}
