/*
 * Concrete resource pool type that binds both generic parameters, so its children are
 * IeSrmConfigResourcePool instances and its VMs are plain IeVirtualMachine; the constructors only
 * pass the virtual app flag on.
 */
package com.vmware.srm.client.impex.configurables.inventory.datacenter.resPool;

import com.vmware.srm.client.impex.configurables.inventory.datacenter.IeVirtualMachine;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ResourcePool")
public class IeSrmConfigResourcePool extends IeResourcePool<IeVirtualMachine, IeSrmConfigResourcePool> {

   private static final long serialVersionUID = 1L;

   public IeSrmConfigResourcePool() {
   }

   public IeSrmConfigResourcePool(final boolean isVirtualApp) {
      super(isVirtualApp);
   }
}
