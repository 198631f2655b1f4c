package com.vmware.srm.client.impex.tool.io.data;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A local SRM server and the server it is paired with, by name and guid.
 */
@Getter
@AllArgsConstructor
public class SrmPairInfo {
    private final String localName;
    private final String localGuid;
    private final String remoteName;
    private final String remoteGuid;
}
