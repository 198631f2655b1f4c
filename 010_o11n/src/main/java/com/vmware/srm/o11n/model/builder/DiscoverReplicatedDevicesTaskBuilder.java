/*
 * Fills a caller-supplied discovery task scripting object with id, name and the underlying task,
 * and returns that same instance.
 */
package com.vmware.srm.o11n.model.builder;

import com.vmware.srm.o11n.model.DiscoverReplicatedDevicesTask;
import com.vmware.vim.binding.drextapi.DiscoverDevicesTask;

public class DiscoverReplicatedDevicesTaskBuilder {

   public static DiscoverReplicatedDevicesTask build(
         DiscoverReplicatedDevicesTask scriptingObject, String id, String name,
         DiscoverDevicesTask task) {
      scriptingObject.setId(id);
      scriptingObject.setName(name);
      scriptingObject.setTask(task);
      return scriptingObject;
   }
}
