package com.vmware.srm.client.reactive;

/**
 * The promise type of the server-facing API; it keeps the contract of the tools promise.
 */
public interface Promise<T> extends com.vmware.dr.ui.tools.reactive.Promise<T> {
}
