package com.vmware.srm.o11n.connection.impl.cis;

import com.vmware.srm.o11n.util.pcutil.ExecutorUtil;
import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenLifecycleManager {
    interface ITokenLifecycleListener {
        public void onTokenUpdated(SamlToken token, PrivateKey privateKey);

        public void onTokenReset();
    }

    // a leeway of 5 minutes is applied when calculating the interval after which the refresh of a token is executed.
    // in other words the refresh will start 5 minutes before the token expiration.
    private static final int RENEWAL_LEEWAY = 5 * 60 * 1000;
    /**
     * A single static scheduler thread serves all managers, so renewals of different tokens run
     * one after another.
     */
    private static final ScheduledExecutorService _executor = Executors.newScheduledThreadPool(1,
            new ExecutorUtil.ThreadFactoryImpl("srm-plugin-thread"));
    private static final Logger _logger = LoggerFactory.getLogger(TokenLifecycleManager.class);

    private final ITokenLifecycleListener _listener;
    private SSOClient _ssoClient;
    private AtomicReference<ScheduledFuture< ? >> _nextTask = new AtomicReference<ScheduledFuture< ? >>();

    public TokenLifecycleManager(ITokenLifecycleListener listener, SSOClient ssoClient) {
        _listener = listener;
        _ssoClient = ssoClient;
    }

    public void start() {
        // The SSO client must already be logged in; with no last token, scheduleRenewal throws on
        // the null token.
        _nextTask.set(scheduleRenewal(_ssoClient.lastToken()));
    }

    protected void reset() {
        ScheduledFuture< ? > nextTask = _nextTask.get();
        // cancel(false) does not interrupt a renewal already running. The listener is told only
        // when a pending task was actually cancelled, so resetting after a completed or already
        // cancelled task is silent.
        if (nextTask != null && nextTask.cancel(false)) {
            // after the token reset we notify the plugin to clear out it's connections that use the expired token.
            // TODO: hidden problem here might occur in case the nextTask is executed during the reset method
            // in this case we may get two callbacks for one onTokenReset; in general the plugin should be able to handle
            // that situation; however, maybe we could avoid it by using a mutex in the RenewTask.run() method.
            _listener.onTokenReset();
        }
    }

    private ScheduledFuture< ? > scheduleRenewal(SamlToken token) {
        // A token expiring 10 minutes from now gives 600000 - 300000 = 300000 ms. With under 5
        // minutes left the delay is negative, and the scheduler runs the task at once.
        long delay = token.getExpirationTime().getTime() - ((new Date()).getTime()) - RENEWAL_LEEWAY;
        return _executor.schedule(new RenewTask(token), delay, TimeUnit.MILLISECONDS);
    }

    private class RenewTask implements Runnable {
        private SamlToken _token;

        RenewTask(SamlToken token) {
            _token = token;
        }

        @Override
        public void run() {
            SamlToken token = null;
            PrivateKey privateKey = null;
            try {
                Date startDate = _token.getStartTime();
                Date expirationDate = _token.getExpirationTime();
                // set the old token lifetime (in seconds) as duration for the newly acquired one
                long tokenLifetime = expirationDate.getTime() - startDate.getTime();
                _ssoClient.setTokenDuration(tokenLifetime / 1000);
                // refresh the token
                token = _ssoClient.refresh();
                privateKey = _ssoClient.lastPrivateKey();
                // schedule the next refresh
                _nextTask.set(scheduleRenewal(token));
            } catch (Exception e) {
                _logger.error("Failed to renew SAML token.", e);
                // if the renew failed we notify the listener that the token was reset.
                _listener.onTokenReset();
                return;
            }

            // at this point token is null only if renewal failed
            _listener.onTokenUpdated(token, privateKey);
        }
    }
}
