package com.vmware.srm.client.impex.tool.io.data;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A user name and password.
 */
@Getter
@AllArgsConstructor
public class Credentials {
    private final String username;
    private final String password;
}
