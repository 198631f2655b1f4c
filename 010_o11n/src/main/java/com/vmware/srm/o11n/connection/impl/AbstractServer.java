/*
 * Lazily builds one shared VMOMI client per server and hands out managed-object stubs bound to it.
 * getVmomiClient installs a FutureTask with compareAndSet, so one caller runs creation while
 * concurrent callers block on the same future. A failed future is removed so that a later call
 * retries. Every createStub overload goes through getVmomiClient. disconnect sets the shutdown
 * flag once, waits for any pending creation and shuts that client down; after that, getVmomiClient
 * throws and a creation that has not started yet refuses to connect.
 */
package com.vmware.srm.o11n.connection.impl;

import com.vmware.srm.o11n.SrmPluginVmodlContext;
import com.vmware.srm.o11n.connection.IServer;
import com.vmware.srm.o11n.exception.ExceptionsDecorator;
import com.vmware.srm.o11n.util.Util;
import com.vmware.srm.o11n.util.vmomi.VmomiClientUtil;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;

import java.net.URI;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AbstractServer implements IServer {
    private final URI _uri;
    private final Class<?> _version;

    /**
     * Holds the single creation task; null means no attempt has been made yet or the last attempt
     * failed.
     */
    private final AtomicReference<Future<Client>> _createVmomiClientTask = new AtomicReference<>();
    /**
     * Set once by disconnect and never cleared, so a disconnected server cannot be reused.
     */
    private final AtomicBoolean _shutdown = new AtomicBoolean(false);

    protected AbstractServer(URI uri, Class<?> version) {
        _uri = uri;
        _version = version;
    }

    @Override
    public URI getServerUri() {
        return _uri;
    }

    @Override
    public Client getVmomiClient() {
        if (_shutdown.get()) {
            throw new IllegalStateException("Server id shutdown.");
        }

        Future<Client> current;
        Future<Client> ownCreateVmomiClientTask = new FutureTask<>(this::createVmomiClient);
        // Only the thread whose task wins the swap from null runs it, on its own thread; losing
        // threads drop their unused task and share the winner's future.
        if (_createVmomiClientTask.compareAndSet(null, ownCreateVmomiClientTask)) {
            current = ownCreateVmomiClientTask;
            ((FutureTask<Client>) current).run();
        } else {
            current = _createVmomiClientTask.get();
        }

        try {
            // Blocks until creation finishes; the thread that ran the task returns at once,
            // because run() has already completed.
            return current.get();
        } catch (ExecutionException e) {
            // A failed attempt is dropped so that the next caller tries again.
            _createVmomiClientTask.compareAndSet(current, null);
            Throwable cause = e.getCause();
            // Runtime failures from creation are rethrown unchanged; checked ones are wrapped by
            // ExceptionsDecorator.
            if (cause instanceof RuntimeException) {
                throw (RuntimeException)cause;
            }
            throw ExceptionsDecorator.getRuntimeException(cause);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw ExceptionsDecorator.getRuntimeException(e);
        }
    }

    protected <T extends ManagedObject> T createStub(Class<T> clazz) {
        ManagedObjectReference moRef = Util.createMoref(clazz);
        return createStub(clazz, moRef);
    }

    @Override
    public <T extends ManagedObject> T createStub(Class<T> clazz, ManagedObjectReference moRef) {
        return getVmomiClient().createStub(clazz, moRef);
    }

    @Override
    public <T extends ManagedObject> T createStub(Class<T> clazz, String id) {
        // The moref is built from the stub type, the given id and getServerGuid().
        ManagedObjectReference moRef = Util.createMoref(clazz, id, getServerGuid());
        return createStub(clazz, moRef);
    }

    @Override
    public void disconnect() {
        // Only the first call proceeds; repeated calls return without touching the client.
        if (!_shutdown.compareAndSet(false, true)) {
            return;
        }

        Future<Client> vmomiClient = _createVmomiClientTask.get();
        if (vmomiClient != null) {
            try {
                // Waits for a creation still in progress, so that a client being built
                // concurrently is also shut down.
                vmomiClient.get().shutdown();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw ExceptionsDecorator.getRuntimeException(e);
            } catch (ExecutionException e) {
                // Creation failed, so there is no client to shut down.
            }
        }
    }

    /**
     * Connects to the server's VMOMI agent.
     *
     * @return The client instance.
     */
    private Client createVmomiClient() {
        // The flag is checked again inside the task because disconnect may run between the
        // caller's check and the start of creation.
        if (_shutdown.get()) {
            throw new IllegalStateException("Server id shutdown.");
        }

        return VmomiClientUtil.createVmomiClient(_uri, _version, SrmPluginVmodlContext.getContext());
    }
}
