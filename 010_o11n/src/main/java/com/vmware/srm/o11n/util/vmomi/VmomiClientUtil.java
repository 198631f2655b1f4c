/*
 * Builds VMOMI clients whose HTTP settings come from ConnectionConfiguration.get(): connection
 * limits, connect timeout and the keystore-backed thumbprint verifier. Each createVmomiClient call
 * assembles a fresh configuration. Each client therefore gets its own cached thread pool and its
 * own verifier, starting with an empty thumbprint set.
 */
package com.vmware.srm.o11n.util.vmomi;

import com.vmware.srm.o11n.connection.impl.ConnectionConfiguration;
import com.vmware.srm.o11n.util.pcutil.ExecutorUtil;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.net.URI;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class VmomiClientUtil {

  private static HttpClientConfiguration createClientConfig() {

    ConnectionConfiguration connectionConfiguration = ConnectionConfiguration.get();

    // A cached pool creates threads on demand and reuses idle ones, with no upper bound on thread
    // count.
    Executor exe = Executors.newCachedThreadPool(new ExecutorUtil.ThreadFactoryImpl("srm-plugin-thread"));
    HttpConfiguration http = new HttpConfigurationImpl();
    http.setThumbprintVerifier(new JSSECacertsThumbprintVerifier());
    http.setMaxConnections(connectionConfiguration.getMaxConnections());
    // The per-route limit equals the total, so connections to a single host may take the whole
    // pool.
    http.setDefaultMaxConnectionsPerRoute(connectionConfiguration.getMaxConnections());
    http.setConnectTimeoutMs(connectionConfiguration.getConnectTimeout());

    HttpClientConfiguration client = HttpClientConfiguration.Factory.newInstance();
    client.setExecutor(exe);
    client.setHttpConfiguration(http);
    return client;
  }


  public static Client createVmomiClient(
      URI uri,
      Class<?> version,
      VmodlContext context) {

    // createClientConfig runs on every call, so clients never share an executor or thumbprint
    // cache.
    return Client.Factory.createClient(
        uri,
        version,
        context,
        createClientConfig()
        );

  }
}
