package com.vmware.srm.client.reactive.impl;

import com.vmware.srm.client.reactive.Promise;

/**
 * A settable promise of the server-facing API.
 */
public class PromiseImpl<T> extends com.vmware.dr.ui.tools.reactive.impl.PromiseImpl<T> implements Promise<T> {
}
