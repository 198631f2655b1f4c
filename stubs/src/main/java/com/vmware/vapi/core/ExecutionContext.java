/* Stand-in for the vAPI runtime: the context of a call; only its security part is used. */
package com.vmware.vapi.core;

public final class ExecutionContext {

   private ExecutionContext() {
   }

   /** The credentials a call is made with. */
   public interface SecurityContext {

      Object getProperty(String key);
   }
}
