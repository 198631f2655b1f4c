/*
 * Per-user session that counts its active users and notifies every ISessionListener when use
 * starts, ends or is recycled. acquire, release and recycle are chained through _notificationTask:
 * each new task waits for the previous one and then runs on the calling thread, so the counter
 * changes in call order. Readers such as getDeployment, listDeployments and getInventory first
 * wait for the latest task, so they see the Deployments held after the latest listener
 * notification. The finder registries are created lazily and then shared.
 */
package com.vmware.srm.o11n.connection.impl;

import com.vmware.srm.o11n.connection.Deployments;
import com.vmware.srm.o11n.connection.IDeployment;
import com.vmware.srm.o11n.connection.IManagedSession;
import com.vmware.srm.o11n.connection.ISessionListener;
import com.vmware.srm.o11n.exception.ExceptionsDecorator;
import com.vmware.srm.o11n.model.Inventory;
import com.vmware.srm.o11n.model.finder.FinderRegistry;
import com.vmware.srm.o11n.model.finder.relation.RelationFinderRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class Session implements IManagedSession {

    private static final Logger _logger = LoggerFactory.getLogger(Session.class);

    @Autowired
    private Set<ISessionListener> _listeners;

    private String _vcConfigurationVersion;

    /**
     * Written by setDeployments; readers get the value captured when the latest queued task
     * finished, which is not necessarily this field's current value.
     */
    private volatile Deployments _deployments;

    /**
     * Number of active acquisitions. Listeners are notified on the first acquire and on the last release.
     */
    private int _usageCount = 0;

    /**
     * The most recently queued notification task; its result is the Deployments value at the end
     * of that task.
     */
    private AtomicReference<Future<Deployments>> _notificationTask = new AtomicReference<>();

    private AtomicReference<FinderRegistry> _finderRegistry = new AtomicReference<>();

    private AtomicReference<RelationFinderRegistry> _relationFinderRegistry = new AtomicReference<>();

    @Override
    public IDeployment getDeployment(String deploymentId) {
        // Null comes back when acquire, release or recycle has never run, and is reported as
        // uninitialized.
        Deployments deployments = await();

        if (deployments == null) {
            throw new IllegalStateException("Deployments not initialized");
        }

        if (deployments.getDeployments() == null) {
            throw new IllegalStateException("Deployments not initialized");
        }

        return deployments.getDeployments().get(deploymentId);
    }

    @Override
    public Collection<IDeployment> listDeployments() {
        Deployments deployments = await();

        if (deployments == null) {
            throw new IllegalStateException("Deployments not initialized");
        }

        // Unlike getDeployment, a missing deployment map here yields an empty list with a warning
        // instead of an exception.
        if (deployments.getDeployments() == null) {
            _logger.warn("SRM Sites not configured.");
            return new ArrayList<>();
        }

        // The view is read-only but backed by the map's values, so later changes to the map show
        // through.
        return Collections.unmodifiableCollection(deployments.getDeployments().values());
    }

    @Override
    public Deployments getDeployments() {
        return _deployments;
    }

    @Override
    public void setDeployments(Deployments deployments) {
        _deployments = deployments;
    }

    @Override
    public void setVcConfigurationVersion(String vcConfigurationVersion) {
        _vcConfigurationVersion = vcConfigurationVersion;
    }

    @Override
    public String getVcConfigurationVersion() {
        return _vcConfigurationVersion;
    }

    @Override
    public Inventory getInventory() {
        Deployments deployments = await();

        if (deployments == null) {
            throw new IllegalStateException("Deployments not initialized");
        }

        return deployments.getInventory();
    }

    @Override
    public FinderRegistry getFinderRegistry() {
        if (_finderRegistry.get() == null) {
            // Concurrent first calls may each build a registry, but only one is stored and every
            // caller returns the stored one.
            _finderRegistry.compareAndSet(null, new FinderRegistry(this));
        }

        return _finderRegistry.get();
    }

    @Override
    public RelationFinderRegistry getRelationFinderRegistry() {
        if (_relationFinderRegistry.get() == null) {
            _relationFinderRegistry.compareAndSet(null, new RelationFinderRegistry(this));
        }

        return _relationFinderRegistry.get();
    }

    @Override
    public void acquire() {
        queueTask(() -> {
            // Post-increment: listeners receive sessionActivated only when the count goes from 0
            // to 1.
            if (_usageCount++ == 0) {
                notifyListeners(true);
            }
            return _deployments;
        });
    }

    @Override
    public void release() {
        queueTask(() -> {
            // Pre-decrement: deactivation fires only when the count falls from 1 to 0.
            if (--_usageCount == 0) {
                notifyListeners(false);
            }
            return _deployments;
        });
    }

    @Override
    public void recycle() {
        queueTask(() -> {
            // While the session is in use, recycling deactivates and then reactivates listeners
            // without changing the count; an idle session is left alone.
            if (_usageCount != 0) {
                notifyListeners(false);
                notifyListeners(true);
            }
            return _deployments;
        });
    }

    /**
     * Serializes the counter updates: each task runs only after its predecessor's future
     * completes, so only one task at a time touches _usageCount, without a lock.
     */
    private void queueTask(Callable<Deployments> taskToExecute) {
        FutureTask<Deployments> task = new FutureTask<>(taskToExecute);
        // getAndSet makes this task the tail before waiting, so each caller waits only for its
        // direct predecessor and tasks run in queue order.
        Future<Deployments> ongoingTask = _notificationTask.getAndSet(task);
        try {
            if (ongoingTask != null) {
                ongoingTask.get();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw ExceptionsDecorator.getRuntimeException(e);
        } catch (ExecutionException e) {
            throw ExceptionsDecorator.getRuntimeException(e.getCause());
        } finally {
            // Runs in finally so the chain stays intact: even if waiting on the previous task
            // fails, this task still completes and later waiters are not blocked forever.
            task.run();
        }
    }

    private Deployments await() {
        // Waits only for the latest queued task, which itself ran after all earlier ones.
        Future<Deployments> ongoingTask = _notificationTask.get();
        try {
            if (ongoingTask == null) {
                return null;
            }
            return ongoingTask.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw ExceptionsDecorator.getRuntimeException(e);
        } catch (ExecutionException e) {
            throw ExceptionsDecorator.getRuntimeException(e.getCause());
        }
    }

    private void notifyListeners(boolean activated) {
        for (ISessionListener listener : _listeners) {
            if (activated) {
                // Listeners run on the thread that queued the task, inside the chain, so a slow
                // listener delays every later acquire, release, recycle and read.
                listener.sessionActivated(this);
            } else {
                listener.sessionDeactivated(this);
            }
        }
    }

}
