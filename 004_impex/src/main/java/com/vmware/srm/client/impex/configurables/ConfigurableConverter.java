/*
 * Marker interface with no methods, implemented by each converter class shown here.
 */
package com.vmware.srm.client.impex.configurables;

public interface ConfigurableConverter {

}
