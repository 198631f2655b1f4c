package com.vmware.srm.client.sites.summary.data;

/**
 * The following enum describes the possible states of a connection to a site.
 * <ul>
 * <li>{@link #Unknown}</li>
 * <li>{@link #NotConnectedToSrm}</li>
 * <li>{@link #Connected}</li>
 * <li>{@link #NotAuthenticated}</li>
 * </ul>
 */
public enum ConnectionStatus {
    /**
     * We can't establish connection with the site due to unknown reason.
     */
    Unknown,
    /**
     * We can't reach the site - site is not registered.
     */
    NotConnectedToSrm,
    /**
     * We can communicate with the status - site is registered and operational.
     */
    Connected,
    /**
     * A separate value for authentication failure, kept apart from Unknown and NotConnectedToSrm.
     */
    NotAuthenticated
}
