package com.vmware.srm.client.impex.tool.io;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;

import java.nio.file.Path;

/**
 * Reads a service account file: a JSON object with the account's "user" and "pass".
 */
public class SAFileReader
{
    public static class ServiceAccount
    {
        public String user;
        public String pass;
    }

    private final Path _path;

    public SAFileReader(Path path)
    {
        _path = path;
    }

    public Promise<ServiceAccount> read()
    {
        return Promises.from(() -> new ObjectMapper().readValue(_path.toFile(), ServiceAccount.class));
    }
}
