/*
 * Removes the UI service registration named by rc.uiLsppServiceId from the lookup service at
 * rc.pscUrl. execute logs in with the PSC credentials through the SSO registration. deleteUiReg
 * then opens a lookup service connection using rc.pscThumbprint, builds a login stub signed with
 * the provider's token and private key, and issues the delete. The provider is disposed after
 * either outcome.
 */
package com.vmware.srm.client.h5config.commands.impl;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.h5config.commands.Command;
import com.vmware.srm.client.h5config.utils.RunContext;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.impl.common.SyncUtils;
import com.vmware.srm.client.topology.impl.core.authentication.RemoteTokenProvider;
import com.vmware.srm.client.topology.impl.lspp.LsppServiceImpl;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeletePluginLsppRegCommand implements Command<Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeletePluginLsppRegCommand.class);

    private final LsppService _ssoReg;

    public DeletePluginLsppRegCommand(LsppService ssoReg) {
        _ssoReg = ssoReg;
    }

    @Override
    public Promise<Void> execute(RunContext rc) {
        // Only the token provider depends on the SSO registration; the lookup service itself is
        // reached through the run context's URL and thumbprint.
        Promise<RemoteTokenProvider> tp = Promises.from(() -> createProvider(rc.pscUsername, rc.pscPassword));

        return tp.thenCompose(provider -> deleteUiReg(rc.pscUrl, rc.pscThumbprint, provider, rc.uiLsppServiceId)
            .onSuccess(unused -> {
                LOGGER.info("Deleted UI LSPP registration for '{}'", rc.uiLsppServiceId);
                provider.dispose();
            })
            .onError(exc -> {
                // A failed deletion also releases the provider, in the same way a successful one
                // does.
                LOGGER.info("Failed to delete UI LSPP registration for '{}'", rc.uiLsppServiceId, exc);
                provider.dispose();
            }));
    }

    private RemoteTokenProvider createProvider(String user, String pass) {
        RemoteTokenProvider provider = new RemoteTokenProvider(_ssoReg);
        provider.login(user, pass);
        return provider;
    }


    /**
     * Returns a promise that completes when the delete call reports back. The caller owns the
     * token provider, while this method owns the LsppServiceImpl it creates and disposes it.
     */
    private Promise<Void> deleteUiReg(URI lsppUrl, String lsppThumbprint, TokenProvider tp, String uiServiceId) {
        LsppServiceImpl service = LsppServiceImpl.create(lsppUrl, lsppThumbprint, null, LsppServiceImpl.VmodlVersion.v2);
        // The stub needs the service content, for the registration reference, and the VMOMI
        // client, so both are combined before the call.
        Promise<Void> result = service.getContent().thenCombineCompose(service.getVmomiClient(), (content, client) -> {
            ServiceRegistration sr = (ServiceRegistration) ClientUtils.createLoginStub(
                content.getServiceRegistration(), client, service.getTypeMap(), SyncUtils.getSync(tp.getToken()), tp.getPrivateKey());
            FuturePromise<Void> deleteResult = new FuturePromise<>();
            sr.delete(uiServiceId, deleteResult);
            return deleteResult;
        });
        // Dispose the service once the deletion has completed, whether it succeeded or failed
        result.materialize().onSuccess(unused -> {
            service.dispose();
        });
        return result;
    }
}
