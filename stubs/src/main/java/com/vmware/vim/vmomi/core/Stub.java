/* Stand-in for the vmomi core library: what every managed-object stub offers besides the vmodl methods. */
package com.vmware.vim.vmomi.core;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface Stub {

   /** Sets the context (operation id, signing data, other entries) sent with each call of this stub. */
   void _setRequestContext(RequestContext requestContext);

   RequestContext _getRequestContext();

   ResponseContext _getResponseContext();

   Class<? extends ManagedObject> _getManagedObjectClass();
}
