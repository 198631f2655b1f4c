package com.vmware.srm.client.topology.impl.core.engine;

/**
 * Context for traversals. Scenarios:
 * <ul>
 *      <li>1. Discovering node's neighbours: generally this requires data that is runtime specific. 
 *          Context could embed runtime information along the lines for which data to request. 
 *          This would make the request for data be similar to a GraphQL query.
 *      <li>2. There may be cases when session variables need to be set or removed.
 * </ul>
 */
public interface Context {

}
