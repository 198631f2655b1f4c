package com.vmware.srm.client.sites.summary.data;

/**
 * The following enum describes the possible states of a pair between two sites.
 * <ul>
 * <li>{@link #Unknown}</li>
 * <li>{@link #NotPaired}</li>
 * <li>{@link #NotConnected}</li>
 * <li>{@link #Connected}</li>
 * </ul>
 */
public enum ServerPairStatus {
    /**
     * Unknown state.
     */
    Unknown,
    /**
     * Testing pairing status between local and remote site returned
     * notPaired. Also if there is no remote site info (not paired with
     * local site or unknown site) it's also reported as notPaired.
     */
    NotPaired,
    /**
     * Sites are paired but not connected.
     */
    NotConnected,
    /**
     * Sites are properly paired and server reports pairing status as
     * connected.
     */
    Connected
}
