package com.vmware.srm.client.impex.tool;

/**
 * Interface common for all objects which can be exported/imported.
 */
public interface ImpexStorageData {

}
