/* Stand-in for the vmomi client library: the transport of a client, which keeps its server session. */
package com.vmware.vim.vmomi.client.common;

public interface ProtocolBinding {

   /** The current session, or null before a login. */
   Session getSession();

   Session createSession(String id);

   void setSession(Session session);

   void clearSession();
}
