/* Stand-in for the vmomi client library: makes stubs for references read from a stream (replay reads none). */
package com.vmware.vim.vmomi.client.common.impl;

import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.types.VmodlContext;

public class ManagedObjectFactoryImpl {

   public ManagedObjectFactoryImpl(Client client, VmodlContext context) {
   }
}
