package com.vmware.srm.client.impex.tool.io.data;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Host and port of a lookup service.
 */
@Getter
@AllArgsConstructor
public class Lspp {
    private final String host;
    private final int port;
}
