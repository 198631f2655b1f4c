package com.vmware.srm.client.impex.tool.io.data;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The answer of a properties file for one array manager: skip it, or create it with these
 * credentials.
 */
@AllArgsConstructor
public class ArrayManagerCredentials {
    @Getter
    private final String name;
    private final boolean skip;
    @Getter
    private final Credentials credentials;

    public boolean doSkip() {
        return skip;
    }
}
