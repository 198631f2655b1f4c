package com.vmware.srm.o11n.connection;

public interface IManagedSession extends ISession {
  /**
   * Acquires the session for use.
   */
  void acquire();

  /**
   * Releases a previous acquire of this session.
   */
  void release();

  /**
   * Recycles the session.
   */
  void recycle();

  /**
   * Deployments and the VC configuration version are held per session.
   */
  void setDeployments(final Deployments deployments);

  Deployments getDeployments();

  void setVcConfigurationVersion(final String vcConfigurationVersion);

  String getVcConfigurationVersion();
}
