/* Stand-in for the vmomi core library: the request context of a stub, a map plus the signing data. */
package com.vmware.vim.vmomi.core.impl;

import java.util.concurrent.ConcurrentHashMap;

import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;

public class RequestContextImpl extends ConcurrentHashMap<String, Object> implements RequestContext {

   private static final long serialVersionUID = 1L;

   private volatile SignInfoImpl _signInfo;

   @Override
   public SignInfoImpl getSignInfo() {
      return _signInfo;
   }

   @Override
   public void setSignInfo(SignInfoImpl signInfo) {
      _signInfo = signInfo;
   }

   @Override
   public RequestContextImpl clone() {
      RequestContextImpl copy = new RequestContextImpl();
      copy.putAll(this);
      copy._signInfo = _signInfo;
      return copy;
   }
}
