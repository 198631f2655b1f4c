package com.vmware.srm.client.impex.exporters;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.impex.configurables.Configurable;

import java.util.List;

/**
 * Exporter which can be used to get configurations data (configurables)
 * and perform export. The data can be from local and/or from remote site.
 *
 * @param <T> Generic configurable class. All configurables should implement Configurable interface.
 */
public abstract class Exporter<T extends Configurable> {

   /**
    * Method which should be implemented by each exporter.
    *
    * @return Promise which will contain list of configurables to be exported.
    */
   public abstract Promise<? extends List<T>> getConfigurables();
}
