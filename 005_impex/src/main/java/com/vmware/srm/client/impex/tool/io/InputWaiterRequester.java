/*
 * Workflow code asks for input through the prompt methods, each returning a promise. Meanwhile one
 * thread sits in waitForInput, draining a shared blocking queue and executing each Request in
 * arrival order until one reports itself final, and returns that request's exit status. Subclasses
 * either queue requests to run on that thread or settle the promise directly. Unless a final
 * request is eventually queued, as complete does in the subclasses here, waitForInput stays
 * blocked in take.
 */
package com.vmware.srm.client.impex.tool.io;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.impex.tool.io.data.Credentials;
import com.vmware.srm.client.impex.tool.io.data.KeyStoreData;
import com.vmware.srm.client.impex.tool.io.data.Lspp;
import com.vmware.srm.client.impex.tool.io.data.SrmPairInfo;
import com.vmware.srm.client.impex.tool.io.request.Request;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class InputWaiterRequester
{
    /**
     * The exit code and message that waitForInput returns from the final request.
     */
    public static class ExitStatus
    {
        private final int _code;
        private final String _message;

        public ExitStatus(int code, String message)
        {
            _code = code;
            _message = message;
        }

        public int getCode()
        {
            return _code;
        }

        public String getMessage()
        {
            return _message;
        }
    }

    /**
     * The rejection reason used when a prompt is declined or has already been answered.
     */
    public static class RejectedException extends RuntimeException
    {
        public RejectedException(String message)
        {
            super(message);
        }
    }

    public enum AmErrorHandling
    {
        // Proceed with further steps of the workflow.
        CONTINUE,
        // Stop the workflow immediately.
        INTERRUPT,
        // Ask the user: continue or interrupt.
        PROMPT
    }

    /**
     * Unbounded and thread-safe, so prompt methods can add from any thread without blocking while
     * waitForInput takes.
     */
    protected final BlockingQueue<Request> _requests = new LinkedBlockingQueue<>();
    protected final IOHelper _ioHelper;

    protected InputWaiterRequester(IOHelper ioHelper)
    {
        _ioHelper = ioHelper;
    }

    /**
     * If the thread is interrupted while waiting, InterruptedException leaves the loop and any
     * queued requests stay unprocessed.
     */
    public ExitStatus waitForInput()
        throws InterruptedException
    {
        Request request;
        do {
            request = _requests.take();
            // Execution happens on the thread calling waitForInput, so every queued request runs
            // there in queue order.
            request.execute();
        } while (!request.isFinal());
        return request.getExitStatus();
    }

    public abstract Promise<Lspp> promptForLspp();

    public abstract Promise<Boolean> promptForThumbprint(String host, String thumbprint);

    public abstract Promise<Boolean> promptForUsingLocalKeyStore(String host);

    public abstract Promise<Boolean> promptForUsingLocalServiceAccount(String host);

    public abstract Promise<String> promptForLocalSAPath();

    public abstract Promise<Credentials> promptForLocalCredentials(String host);

    public abstract Promise<KeyStoreData> promptForLocalKeyStoreData();

    public abstract Promise<String> promptForSrmServer(ArrayList<SrmPairInfo> srmPairInfos);

    public abstract Promise<Boolean> promptForUsingRemoteKeyStore(String host);

    public abstract Promise<Boolean> promptForUsingRemoteServiceAccount(String host);

    public abstract Promise<String> promptForRemoteSAPath(String host);

    public abstract Promise<Credentials> promptForRemoteCredentials(String srmName);

    public abstract Promise<KeyStoreData> promptForRemoteKeyStoreData();

    public abstract AmErrorHandling continueOnAmError();

    public abstract Promise<Credentials> promptForAmCredentials(String amName);

    public abstract void complete(int exitCode, String completionMessage);

    /**
     * Returns the GUID of the first pair, in list order, whose local name equals the given name.
     * If none matches, it throws IllegalArgumentException directly instead of returning a rejected
     * promise.
     */
    protected String getSrmServerGuid(ArrayList<SrmPairInfo> srmPairInfos, String srmNameToFind)
    {
        return srmPairInfos.stream()
            .filter(srmPairInfo -> srmNameToFind.equals(srmPairInfo.getLocalName()))
            .map(SrmPairInfo::getLocalGuid)
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException(
                "No SRM server named '" + srmNameToFind + "' is found."));
    }
}
