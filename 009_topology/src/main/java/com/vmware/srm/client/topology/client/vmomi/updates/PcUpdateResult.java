package com.vmware.srm.client.topology.client.vmomi.updates;

import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.Set;

/**
 * Property collector update result
 */
public interface PcUpdateResult {

   /**
    * Filter updates carried by this property collector update result.
    */
   Set<PropertyCollector.FilterUpdate> getFilterUpdates();

   /**
    * @return the updates
    */
   Set<PropertyCollector.ObjectUpdate> getObjectUpdates();

   /**
    * @return the changes
    */
   Set<PropertyCollector.Change> getChanges();

   /**
    * @return the missing objects
    */
   Set<PropertyCollector.MissingObject> getMissingObjects();

}
