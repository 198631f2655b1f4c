/*
 * Lets the user pick a local SRM server that has a pair, reaches its paired remote server, and
 * later gathers data from both servers. selectServerPair first prompts for a local server, then
 * resolves the remote pair. If the pair reports that the provider is not authenticated, it asks
 * how to log in remotely. For import runs it opens remote-site sessions on both servers before
 * returning the local server's pair setup. createWrapper is a separate static step: it takes such
 * a pair setup, looks up the remote server's own pair and requests service content from both
 * sides. Every step is a chained promise, so failures arrive as rejected promises rather than
 * thrown exceptions.
 */
package com.vmware.srm.client.impex.workflow;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.impex.tool.SrmServersDataWrapper;
import com.vmware.srm.client.impex.tool.io.data.SrmPairInfo;
import com.vmware.srm.client.topology.client.Topology;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.view.availability.PairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.impl.core.TopologyImpl;
import com.vmware.srm.client.topology.impl.core.operations.faults.ProviderNotAuthenticatedException;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.sso.client.exception.PasswordExpiredException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

/**
 * <p>This class builds a topology for Provider SRM site.</p>
 */
public class SrmTopologyCreator extends TopologyCreator {

    /** The <b>only</b> instance this class. */
    static final SrmTopologyCreator instance = new SrmTopologyCreator();

    /**
     * Provides access to this class instance.
     *
     * @return this class instance
     */
    public static TopologyCreator getInstance() {
        return instance;
    }

    /**
     * Private, so the static instance is the only way to obtain this creator.
     */
    private SrmTopologyCreator() {
    }

    @Override
    public Promise<SrmPairSetup> selectServerPair(final boolean isImport, final TopologyImpl topology) {
        // The stages run strictly in order. The prompt yields the chosen local guid, loginRemote
        // turns it into the remote guid, logging in when needed, and only after that are
        // remote-site sessions opened.
        return promptForServer(topology).thenCompose(localGuid -> {
            return loginRemote(topology, localGuid).thenCompose(remoteServerGuid -> {
                //check login to BOTH sites
                return doRemoteSiteLogin(isImport, topology, localGuid)
                    .thenCombine(doRemoteSiteLogin(isImport, topology, remoteServerGuid),
                         (u1, u2) -> topology)
                    .thenCompose(u -> {
                        // The combined value is discarded. It only waits for both site logins, so
                        // a rejection from either one rejects the whole chain.
                        final SrmServersView view = (SrmServersView) topology.getView();
                        // The result is always the local server's pair setup; the remote guid was
                        // only needed to open its session.
                        return view.getSrmBy(localGuid).thenCompose(SrmServer::getPair);
                    });
            });
        });
    }

    private Promise<Void> doRemoteSiteLogin(final boolean isImport,
            final TopologyImpl topology, final String guid) {
        // Export runs skip remote-site login and resolve at once with null, so only imports open a
        // session on each server.
        if (isImport) {
            return doRemoteSiteLogin(topology, guid);
        }
        return Promises.resolve(null);
    }

    /**
     * Based on the topology and pair setup and a collection of data around
     * local and remote SRM servers.
     * @param topology the topology.
     * @param pairSetup the local pair setup.
     * @return Promise with SrmServersDataWrapper.
     */
    public static Promise<SrmServersDataWrapper> createWrapper(final TopologyImpl topology,
            final PairSetup<SrmServer> pairSetup) {
        UserInteractor.getIoHelper().writeln("Collecting data...");
        final SrmServersView view = (SrmServersView) topology.getView();
        // pairSetup is the local side. Its pairServerGuid selects the remote server, whose own
        // pair setup becomes remotePair.
        final Promise<SrmServer> remoteServerPromise = view.getSrmBy(pairSetup.pairServerGuid());
        return remoteServerPromise.thenCompose(remoteServer -> {
            return remoteServer.getPair().thenCompose(remotePair -> {
                // The cast assumes the given pair setup is an SrmPairSetup, which is what
                // selectServerPair returns.
                return getSrmServersData(view, (SrmPairSetup) pairSetup, remotePair);
            });
        });
    }

    protected Promise<String> promptForServer(final TopologyImpl topology) {
        return getSrmPairInfo((SrmServersView) topology.getView()).thenCompose(srmPairInfos -> {
            // With no paired local servers there is nothing to choose, so the promise rejects
            // instead of prompting.
            if (srmPairInfos.isEmpty()) {
                return Promises.reject(new RuntimeException("No SRM servers available."));
            }
            // The prompt receives a copy of the collected infos and resolves to the chosen local
            // guid, which selectServerPair passes to loginRemote.
            return UserInteractor.getInputWaiter().promptForSrmServer(new ArrayList<>(srmPairInfos));
        });
    }

    protected Promise<Collection<SrmPairInfo>> getSrmPairInfo(final SrmServersView serversView) {
        // from() turns each pair promise into a zero-or-one stream, dropping lookups that fail.
        // Null pair setups are then filtered out. For each remaining pair the local server name is
        // fetched asynchronously and packed with the local guid and the pair's remote name and
        // guid, and collect gathers them all.
        return serversView.getLocalSrmServers()
            .flatMap(srm -> from(srm.getPair()))
            .filter(Objects::nonNull)
            .flatMap(srmPairSetup -> srmPairSetup.server().getName().thenApply(localServerName ->
                new SrmPairInfo(localServerName, srmPairSetup.server().guid(),
                    srmPairSetup.pairServerName(), srmPairSetup.pairServerGuid())
            )).collect();
    }

    protected Promise<String> loginRemote(final TopologyImpl topology, final String localSrmGuid) {
        // materialize turns a failed lookup into a result value, so the error can be inspected
        // below instead of propagating unchanged.
        return ((SrmServersView) topology.getView()).getSrmBy(localSrmGuid)
            .materialize()
            .thenCompose(promiseResult -> {
                if (promiseResult.isSuccessful()) {
                    return promiseResult.getResult().getPair();
                } else {
                    final Exception error = promiseResult.getError();
                    // A ClassCastException from the lookup is reported as an invalid local guid
                    // that quotes the given value; any other error passes through as is.
                    if (error instanceof ClassCastException) {
                        return Promises.reject(new RuntimeException(
                                String.format("Provided local SRM guid is not valid: '%s'.",
                                        localSrmGuid)));
                    }
                    return Promises.reject(error);
                }
            }).thenApply(pairSetup -> {
                // A lookup that resolves to a null pair becomes a failure, so the steps below can
                // rely on a pair setup.
                if (pairSetup == null) {
                    throw new RuntimeException("No pair setup found.");
                }
                return pairSetup;
            })
            .thenCompose(pairSetup -> {
                return pairSetup.getPairServer().materialize().thenCompose(pairResult -> {
                    if (pairResult.isSuccessful()) {
                        // When the pair server is already reachable, its guid is returned without
                        // any login.
                        return Promises.resolve(pairResult.getResult().guid());

                    } else {
                        // Only a PairSetupException whose cause is
                        // ProviderNotAuthenticatedException leads to the login prompts; every
                        // other failure rejects unchanged.
                        if (!(pairResult.getError() instanceof PairSetup.PairSetupException)) {
                            return Promises.reject(pairResult.getError());
                        }
                        final PairSetup.PairSetupException pse = (PairSetup.PairSetupException) pairResult.getError();
                        if (!(pse.getCause() instanceof ProviderNotAuthenticatedException)) {
                            return Promises.reject(pairResult.getError());
                        }

                        // The questions come in order: remote service account file, then keystore,
                        // then plain credentials. A yes to one skips the questions after it.
                        final Promise<ServersView> loginRemotePromise = UserInteractor.getInputWaiter()
                            .promptForUsingRemoteServiceAccount(pairSetup.pairServerName())
                            .thenCompose(useRemoteSA -> useRemoteSA ? loginRemoteWithSA(topology, pairSetup)
                                : UserInteractor.getInputWaiter()
                                    .promptForUsingRemoteKeyStore(pairSetup.pairServerName())
                                    .thenCompose(useRemoteKeyStore -> useRemoteKeyStore
                                            ? loginRemoteWithKeyStore(topology, pairSetup)
                                            : loginRemoteWithCreds(topology, pairSetup)));

                        return loginRemotePromise
                            .materialize().thenCompose(innerResult -> {
                                if (innerResult.isSuccessful()) {
                                    // On success the guid is taken from the pair setup itself
                                    // rather than from a new server lookup.
                                    return Promises.resolve(pairSetup.pairServerGuid());
                                } else {
                                    final Exception innerCause = innerResult.getError();
                                    // A login failure not caused by an expired password prints a
                                    // message and re-runs the whole method from the local lookup,
                                    // so the user is prompted again until the login succeeds or
                                    // fails in another way.
                                    if (innerCause instanceof Topology.LoginFailedException
                                            && !(innerCause.getCause() instanceof PasswordExpiredException)) {
                                        UserInteractor.getIoHelper().writeln("Invalid credentials.");
                                        return loginRemote(topology, localSrmGuid);
                                    }
                                    return Promises.reject(new RuntimeException(
                                            "Unable to complete remote login. Reason: " + innerCause.getMessage(),
                                            innerCause));
                                }
                            });
                    }}
                );
            });
    }

    private static Promise<SrmServersDataWrapper> getSrmServersData(final SrmServersView view,
            final SrmPairSetup localPair, final SrmPairSetup remotePair) {
        final SrmServer localSrmServer = localPair.server();
        final Promise<ServiceInstanceContent> localContentPromise = localSrmServer.service().getContent();
        final SrmServer remoteSrmServer = remotePair.server();
        final Promise<ServiceInstanceContent> remoteContentPromise = remoteSrmServer.service().getContent();
        // Both content requests are started before being combined, and the wrapper is built only
        // once both have resolved.
        return localContentPromise.thenCombine(remoteContentPromise, (localContent, remoteContent) ->
            new SrmServersDataWrapper(view, localPair, remotePair, localContent, remoteContent));
    }
}
