/*
 * Shared string constants for vSphere managed object type names, lookup service and SSO service
 * filtering, endpoint paths, and plugin configuration element names. The managed object type names
 * are computed when the interface is initialized, through Util.getMorefType. That means first use
 * needs the plugin's VMODL context ready, and any unmapped class fails with IllegalStateException.
 */
package com.vmware.srm.o11n.util;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;

public interface ManagedObjectConstants {

    // Managed Objects
    public static final String DATACENTER = Util.getMorefType(Datacenter.class);
    public static final String D_PORT_GROUP = Util.getMorefType(DistributedVirtualPortgroup.class);
    public static final String OPAQUE_NETWORK = Util.getMorefType(OpaqueNetwork.class);
    public static final String FOLDER = Util.getMorefType(Folder.class);
    public static final String RESOURCE_POOL = Util.getMorefType(ResourcePool.class);
    public static final String COMPUTE_RESOURCE = Util.getMorefType(ComputeResource.class);
    public static final String CLUSTER_COMPUTE_RESOURCE = Util.getMorefType(ClusterComputeResource.class);
    public static final String HOST = Util.getMorefType(HostSystem.class);

    /**
     * Plain literals, unlike the type names above, so they do not depend on the VMODL context.
     */
    public static final String REPLICATION_ROOT = "Protection Groups";
    public static final String RECOVERY_ROOT = "Recovery Plans";

    // LS
    public static final String LS_PATH = "/lookupservice/sdk";
    public static final String HTTPS = "https";
    /**
     * This holds a dotted property name, not an address.
     */
    public static final String LS_URL = "vco.vsphere.lookup-service.url";

    // vCenter
    public static final String VC_ENDPOINT_TYPE = "com.vmware.vim";
    public static final String VC_SERVICE_TYPE = "vcenterserver";
    public static final String SRM_EXTENSION_KEY = "extensionKey";

    // SSO
    public static final String ENDPOINT_PROTOCOL = "vmomi";
    public static final String SRM_ENDPOINT_TYPE = "com.vmware.dr.extApi";
    public static final String PRODUCT = "com.vmware.cis";
    /**
     * Together with PRODUCT, this forms the service type that Util.findSsoInfo filters lookup
     * service registrations by.
     */
    public static final String CS_SERVICE_TYPE = "cs.identity";
    public static final String DR_PRODUCT = "com.vmware.dr";
    public static final String DR_SERVICE_TYPE = "vcDr";
    public static final String SDK_PATH = "/sdk";

    // Plugins
    public static final String VC_PLUGIN_NAME = "VC";

    public static final String URL_ELEMENT = "url";
    public static final String ENABLED_ELEMENT = "enabled";
    public static final String ESX_ELEMENT = "esx";

}
