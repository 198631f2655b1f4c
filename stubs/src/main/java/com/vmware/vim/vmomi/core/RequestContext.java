/* Stand-in for the vmomi core library: the entries sent along with each call of a stub. */
package com.vmware.vim.vmomi.core;

import java.util.Map;

import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;

public interface RequestContext extends Map<String, Object> {

   /** The token (and key) the calls are signed with; null when they are not signed. */
   SignInfoImpl getSignInfo();

   void setSignInfo(SignInfoImpl signInfo);

   RequestContext clone();
}
