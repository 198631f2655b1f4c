package com.vmware.srm.client.topology.impl.common;

import com.vmware.srm.client.topology.impl.utils.L10N;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;

/**
 * Implementation of {@link NotAuthenticated}
 * with message localized
 * and possibility to create instance with different fields.
 */
public class SrmNotAuthenticatedException extends NotAuthenticated {

   private static final long serialVersionUID = -4875214935814138158L;

   /**
    * Creates instance of {@link SrmNotAuthenticatedException}
    * with localized message.
    */
   public SrmNotAuthenticatedException() {
      // The message comes from the localization key, not from any fault text.
      setMessage(L10N.localize("notAuthenticatedMessage"));
   }

   /**
    * Creates instance of {@link SrmNotAuthenticatedException}
    * from {@link NotAuthenticated}.
    */
   public SrmNotAuthenticatedException(final NotAuthenticated e) {
      // Copies message, cause, stack trace, object and privilege id, so this instance can replace
      // the given fault.
      setMessage(e.getMessage());
      setFaultCause(e.getFaultCause());
      setStackTrace(e.getStackTrace());
      setObject(e.getObject());
      setPrivilegeId(e.getPrivilegeId());
   }
}
