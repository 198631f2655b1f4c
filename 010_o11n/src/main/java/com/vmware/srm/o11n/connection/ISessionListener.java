/*
 * Callbacks told when a managed session becomes active or inactive.
 */
package com.vmware.srm.o11n.connection;

public interface ISessionListener {
  void sessionActivated(final IManagedSession session);

  void sessionDeactivated(final IManagedSession session);
}
