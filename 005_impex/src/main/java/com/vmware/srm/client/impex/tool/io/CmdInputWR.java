/*
 * Every prompt is settled at once from the Arguments object instead of queuing a console request.
 * The only thing this class puts on the inherited queue is the FinalRequest from complete, so
 * waitForInput stays blocked until complete is called. The three local login prompts (service
 * account path, credentials, keystore data) share one flag, and the three remote ones share
 * another. As a result only the first local and the first remote request resolve, and any later
 * one is rejected. Array manager credentials are always rejected, and array manager errors always
 * continue.
 */
package com.vmware.srm.client.impex.tool.io;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.impex.tool.io.args.Arguments;
import com.vmware.srm.client.impex.tool.io.data.Credentials;
import com.vmware.srm.client.impex.tool.io.data.KeyStoreData;
import com.vmware.srm.client.impex.tool.io.data.Lspp;
import com.vmware.srm.client.impex.tool.io.data.SrmPairInfo;
import com.vmware.srm.client.impex.tool.io.request.FinalRequest;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Answers the tool's prompts with the values given as command line arguments.
 */
public class CmdInputWR extends InputWaiterRequester
{
    private final Arguments _args;
    /**
     * Set by whichever local login prompt runs first. getAndSet checks and marks in one atomic
     * step, so two concurrent callers cannot both get the value.
     */
    private final AtomicBoolean _localCredentialsRequested = new AtomicBoolean(false);
    /**
     * The same one-shot guard, covering the remote service account path, credentials and keystore
     * data.
     */
    private final AtomicBoolean _remoteCredentialsRequested = new AtomicBoolean(false);

    public CmdInputWR(IOHelper ioHelper, Arguments arguments)
    {
        super(ioHelper);
        _args = arguments;
    }

    @Override
    public Promise<Lspp> promptForLspp()
    {
        return Promises.resolve(_args.getLspp());
    }

    @Override
    public Promise<Boolean> promptForThumbprint(String host, String thumbprint)
    {
        // Accepts only when the presented thumbprint equals the argument ignoring case, so "AB:CD"
        // matches "ab:cd". With no thumbprint argument, equalsIgnoreCase gets null and the answer
        // is false.
        return Promises.resolve(thumbprint.equalsIgnoreCase(_args.getThumbprint()));
    }

    @Override
    public Promise<Boolean> promptForUsingLocalKeyStore(String host)
    {
        return Promises.resolve(_args.isLocalUseKs());
    }

    @Override
    public Promise<Boolean> promptForUsingLocalServiceAccount(String host)
    {
        return Promises.resolve(_args.isLocalUseServiceAccount());
    }

    @Override
    public Promise<String> promptForLocalSAPath()
    {
        if (_localCredentialsRequested.getAndSet(true)) {
            return Promises.reject(
                new RejectedException("Local service account path has already been requested."));
        }
        return Promises.resolve(_args.getLocalSAPath());
    }

    @Override
    public Promise<Credentials> promptForLocalCredentials(String host)
    {
        if (_localCredentialsRequested.getAndSet(true)) {
            return Promises.reject(
                new RejectedException("Local credentials have already been requested."));
        }
        return Promises.resolve(_args.getLocalCredentials());
    }

    @Override
    public Promise<KeyStoreData> promptForLocalKeyStoreData()
    {
        if (_localCredentialsRequested.getAndSet(true)) {
            return Promises.reject(
                new RejectedException("Local keystore data has already been requested."));
        }
        return Promises.resolve(_args.getLocalKsData());
    }

    @Override
    public Promise<String> promptForSrmServer(ArrayList<SrmPairInfo> srmPairInfos)
    {
        // An explicit GUID wins and is returned without being checked against srmPairInfos.
        if (_args.getLocalSrmGuid() != null) {
            return Promises.resolve(_args.getLocalSrmGuid());
        }
        // If no pair has this local name, getSrmServerGuid throws IllegalArgumentException from
        // this call instead of returning a rejected promise.
        return Promises.resolve(getSrmServerGuid(srmPairInfos, _args.getLocalSrmName()));
    }

    @Override
    public Promise<Boolean> promptForUsingRemoteKeyStore(String host)
    {
        return Promises.resolve(_args.isRemoteUseKs());
    }

    @Override
    public Promise<Boolean> promptForUsingRemoteServiceAccount(String host)
    {
        return Promises.resolve(_args.isRemoteUseServiceAccount());
    }

    @Override
    public Promise<String> promptForRemoteSAPath(String host)
    {
        if (_remoteCredentialsRequested.getAndSet(true)) {
            return Promises.reject(
                new RejectedException("Remote service account path has already been requested."));
        }
        return Promises.resolve(_args.getRemoteSAPath());
    }

    @Override
    public Promise<Credentials> promptForRemoteCredentials(String srmName)
    {
        if (_remoteCredentialsRequested.getAndSet(true)) {
            return Promises.reject(
                new RejectedException("Remote credentials have already been requested."));
        }
        return Promises.resolve(_args.getRemoteCredentials());
    }

    @Override
    public Promise<KeyStoreData> promptForRemoteKeyStoreData()
    {
        if (_remoteCredentialsRequested.getAndSet(true)) {
            return Promises.reject(
                new RejectedException("Remote keystore data has already been requested."));
        }
        return Promises.resolve(_args.getRemoteKsData());
    }

    @Override
    public AmErrorHandling continueOnAmError()
    {
        return AmErrorHandling.CONTINUE;
    }

    @Override
    public Promise<Credentials> promptForAmCredentials(String amName)
    {
        // Uses a plain RuntimeException here rather than RejectedException, whatever the array
        // manager name.
        return Promises.reject(new RuntimeException(
            "Importing array managers is only supported using properties file or interactively."));
    }

    @Override
    public void complete(int exitCode, String completionMessage)
    {
        // Queuing the FinalRequest is what lets the loop in waitForInput end.
        _requests.add(new FinalRequest(exitCode, completionMessage));
    }
}
