package com.vmware.srm.client.topology.client.vmomi.updates;

import com.vmware.vim.binding.vmodl.query.PropertyCollector;

/**
 * Property Collector Filter updates handler
 */
public interface FilterUpdatesHandler {

   /**
    * @return the spec
    */
   PropertyCollector.FilterSpec getSpec();

   /**
    * @return true in case of partial updates
    */
   boolean isPartialUpdates();

   /**
    * Consumes PC Update.
    * @param updateResult
    */
   void handleUpdate(PcUpdateResult updateResult);

   /**
    * Consumes an error from PC.
    * @param error
    */
   void handleError(Exception error);

   /**
    * Should filter be marked for delete or no.
    * @return true if the filter should be marked for delete
    */
   boolean isMarkForDelete();

}
