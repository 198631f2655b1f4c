/*
 * Each prompt wraps its question in a Request, adds it to the inherited queue and returns that
 * request's result promise. The request is executed, and the question shown, only when
 * waitForInput takes it from the queue, so questions run one at a time in queue order. Local and
 * remote variants share private helpers and differ only in the target text. Unlike the argument
 * and properties sources, there are no one-shot guards, so a repeated prompt simply asks again.
 * Array manager credentials need a yes before they are asked for, and array manager errors are
 * left to the user.
 */
package com.vmware.srm.client.impex.tool.io;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.impex.tool.io.data.Credentials;
import com.vmware.srm.client.impex.tool.io.data.KeyStoreData;
import com.vmware.srm.client.impex.tool.io.data.Lspp;
import com.vmware.srm.client.impex.tool.io.data.SrmPairInfo;
import com.vmware.srm.client.impex.tool.io.request.BooleanRequest;
import com.vmware.srm.client.impex.tool.io.request.CredentialsRequest;
import com.vmware.srm.client.impex.tool.io.request.FinalRequest;
import com.vmware.srm.client.impex.tool.io.request.KeyStoreRequest;
import com.vmware.srm.client.impex.tool.io.request.LsppRequest;
import com.vmware.srm.client.impex.tool.io.request.SAPathRequest;
import com.vmware.srm.client.impex.tool.io.request.SrmSelectionRequest;

import java.util.ArrayList;

public class ConsoleInputWR extends InputWaiterRequester
{
    public ConsoleInputWR(IOHelper ioHelper)
    {
        super(ioHelper);
    }

    @Override
    public Promise<Lspp> promptForLspp()
    {
        LsppRequest lsppRequest = new LsppRequest(_ioHelper);
        _requests.add(lsppRequest);
        return lsppRequest.getResult();
    }

    @Override
    public Promise<Boolean> promptForThumbprint(String host, String thumbprint)
    {
        return promptForBoolAnswer(String.format("Host %s has untrusted certificate with " +
                "SHA-1 Thumbprint: %s .\nAccept thumbprint?", host, thumbprint));
    }

    @Override
    public Promise<Boolean> promptForUsingLocalKeyStore(String host)
    {
        return promptForUsingKeyStore(host);
    }

    @Override
    public Promise<Boolean> promptForUsingLocalServiceAccount(String host)
    {
        return promptForUsingServiceAccount(host);
    }

    @Override
    public Promise<String> promptForLocalSAPath()
    {
        // No host is passed, so the local and remote service account paths get the same prompt.
        return promptForSAPath();
    }

    @Override
    public Promise<Credentials> promptForLocalCredentials(String host)
    {
        return promptForCredentials(host);
    }

    @Override
    public Promise<KeyStoreData> promptForLocalKeyStoreData()
    {
        return promptForKeyStoreData();
    }

    @Override
    public Promise<String> promptForSrmServer(ArrayList<SrmPairInfo> srmPairInfos)
    {
        SrmSelectionRequest srmSelectionRequest = new SrmSelectionRequest(_ioHelper, srmPairInfos);
        _requests.add(srmSelectionRequest);
        return srmSelectionRequest.getResult();
    }

    @Override
    public Promise<Boolean> promptForUsingRemoteKeyStore(String host)
    {
        return promptForUsingKeyStore(host);
    }

    @Override
    public Promise<Boolean> promptForUsingRemoteServiceAccount(String host)
    {
        return promptForUsingServiceAccount(host);
    }

    @Override
    public Promise<String> promptForRemoteSAPath(String host)
    {
        // The host argument is not used, and the prompt is identical to the local one.
        return promptForSAPath();
    }

    @Override
    public Promise<Credentials> promptForRemoteCredentials(String srmName)
    {
        // Wraps the name so the credential prompt targets "pair site 'name'" instead of a bare
        // host.
        return promptForCredentials(String.format("pair site '%s'", srmName));
    }

    @Override
    public Promise<KeyStoreData> promptForRemoteKeyStoreData()
    {
        return promptForKeyStoreData();
    }

    @Override
    public AmErrorHandling continueOnAmError()
    {
        // PROMPT hands the choice between continuing and stopping to the user.
        return AmErrorHandling.PROMPT;
    }

    @Override
    public Promise<Credentials> promptForAmCredentials(String amName)
    {
        // thenCompose queues the credentials request only once the yes/no promise has resolved, so
        // the user answers the question before being asked for credentials.
        return promptForBoolAnswer(
            String.format("Do you want to import array manager '%s' ?", amName))
            .thenCompose(answer -> {
                if (!answer) {
                    // A no rejects with RejectedException, and no credentials request is ever
                    // queued.
                    return Promises.reject(new RejectedException("User cancelled."));
                }
                return promptForCredentials(amName);
            });
    }

    @Override
    public void complete(int exitCode, String completionMessage)
    {
        _requests.add(new FinalRequest(exitCode, completionMessage));

    }

    /**
     * Every yes/no question, including the thumbprint and login-method questions, goes through
     * this single request type.
     */
    private Promise<Boolean> promptForBoolAnswer(String question)
    {
        BooleanRequest booleanRequest = new BooleanRequest(_ioHelper,
                question);
        _requests.add(booleanRequest);
        return booleanRequest.getResult();
    }

    /**
     * The target is the local host, "pair site 'name'" or the array manager name, as passed by the
     * callers above.
     */
    private Promise<Credentials> promptForCredentials(String target)
    {
        CredentialsRequest credentialsRequest = new CredentialsRequest(_ioHelper, target);
        _requests.add(credentialsRequest);
        return credentialsRequest.getResult();
    }

    private Promise<Boolean> promptForUsingKeyStore(String host)
    {
        return promptForBoolAnswer(
            String.format("Use Java keystore to log in on %s?", host));
    }

    private Promise<Boolean> promptForUsingServiceAccount(String host)
    {
        return promptForBoolAnswer(
            String.format("Use Service Account to log in on %s?", host));
    }

    private Promise<String> promptForSAPath()
    {
        SAPathRequest request = new SAPathRequest(_ioHelper);
        _requests.add(request);
        return request.getResult();
    }

    private Promise<KeyStoreData> promptForKeyStoreData()
    {
        KeyStoreRequest keyStoreRequest = new KeyStoreRequest(_ioHelper);
        _requests.add(keyStoreRequest);
        return keyStoreRequest.getResult();
    }

}
