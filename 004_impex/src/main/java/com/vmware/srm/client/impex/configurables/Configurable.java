/*
 * Empty serializable base type that the shown export record classes extend.
 */
package com.vmware.srm.client.impex.configurables;

import java.io.Serializable;

public class Configurable implements Serializable {

}
