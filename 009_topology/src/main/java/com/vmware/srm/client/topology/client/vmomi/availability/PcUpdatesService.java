/*
 * Adds access to an UpdatesManager on top of a Service whose instance and content types stay
 * generic for the concrete PC service.
 */
package com.vmware.srm.client.topology.client.vmomi.availability;

import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.srm.client.topology.client.vmomi.updates.UpdatesManager;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * PC service that provides Updates Manager.
 */
public interface PcUpdatesService<S extends ManagedObject, D extends DataObject> extends Service<S , D> {

   UpdatesManager getUpdatesManager();

}
