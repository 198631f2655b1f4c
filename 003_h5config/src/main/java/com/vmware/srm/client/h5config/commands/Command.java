/*
 * Contract for one asynchronous configuration step run against a RunContext.
 */
package com.vmware.srm.client.h5config.commands;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.h5config.utils.RunContext;

public interface Command<T> {

   Promise<T> execute(RunContext rc);

}
