/*
 * Supplies the managed session for each user id and recycles all sessions.
 */
package com.vmware.srm.o11n.connection;

public interface ISessionManager {
  IManagedSession getSession(final String userId);

  void recycleSessions();
}
