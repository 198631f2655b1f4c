package com.vmware.srm.client.sites.summary.data;

/**
 * Unknown is not used as a default anywhere here; an unset SrmOsType field in SiteData is null.
 */
public enum SrmOsType {

    // Windows OS
    Windows,

    // Linux OS
    Linux,

    // Unknown OS
    Unknown,

}
