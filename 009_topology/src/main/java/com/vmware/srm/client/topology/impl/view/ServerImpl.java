/*
 * Reports whether a remote server can be reached and used, by asking its service for the service
 * instance and then calling the subclass's currentTime against it. The result is one cached
 * promise per instance: the first getStatus call starts the probe, and later calls get the same
 * promise. A successful probe gives ok, and a failed one is turned into a Server.Status by the
 * static getStatus. The URL, service, GUID, local flag and certificate issues are stored as given
 * and exposed read-only.
 */
package com.vmware.srm.client.topology.impl.view;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.PromiseImpl;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.view.certificate.CertificateValidityInfo;
import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.client.exception.ConnectionException;
import com.vmware.vim.vmomi.client.exception.SslException;
import com.vmware.vim.vmomi.client.exception.TransportProtocolException;
import com.vmware.vim.vmomi.core.Future;

import java.net.URI;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ServerImpl<S extends ManagedObject, T extends Service<S, ?>> {
	/**
	 * Checks run in this order and the first match wins, so any exception type not listed here
	 * falls through to internal_error. Only that unrecognized case is logged.
	 */
	private static Server.Status getStatus(Exception exc) {
		Validate.notNull(exc, "exc");

		if (exc instanceof SslException) {
			return Server.Status.ssl_error;
		}
		if (exc instanceof TransportProtocolException) {
			return Server.Status.no_connection;
		}
		if (exc instanceof ConnectionException) {
			return Server.Status.no_connection;
		}
		if (exc instanceof NotAuthenticated) {
			return Server.Status.not_authenticated;
		}
		if (exc instanceof TokenProvider.AuthenticationTokenNotAvailable) {
			return Server.Status.not_authenticated;
		}
		if (exc instanceof Service.LoginFailedException) {
			return Server.Status.login_failed;
		}

		LOGGER.error("Internal error occurred: ", exc);
		return Server.Status.internal_error;
	}

	/**
	 * Abstraction API.
	 */

	protected abstract void currentTime(S managedObject, Future<Calendar> resultPromise);

	/**
	 * Construction.
	 */

	protected final URI _url;
	protected final T _service;
	protected final String _guid;
	protected final boolean _isLocal;
	protected final List<CertificateValidityInfo> _certificateIssues;

	/**
	 * No argument is checked here, and certificateIssues may be null because certificateIssues()
	 * handles it.
	 */
	public ServerImpl(URI url, T service, String guid, boolean isLocal, List<CertificateValidityInfo> certificateIssues) {
		_url = url;
		_service = service;
		_guid = guid;
		_isLocal = isLocal;
		_certificateIssues = certificateIssues;
	}

	/**
	 * Internals.
	 */

	private final AtomicReference<Promise<Server.Status>> _statusRef = new AtomicReference<>(null);

	/**
	 * Interface.
	 */

	public Promise<Server.Status> getStatus() {
		// Once set, _statusRef is never cleared, so the first probe's outcome is returned for the
		// life of this object.
		Promise<Server.Status> current = _statusRef.get();
		if (current != null) {
			return current;
		}

		PromiseImpl<Server.Status> myStatus = new PromiseImpl<>();
		// Only the thread that installs its own promise starts a probe. A thread that loses the
		// race drops its promise and returns the winner's, so concurrent first calls trigger a
		// single probe.
		if (!_statusRef.compareAndSet(null, myStatus)) {
			return _statusRef.get();
		}

		// Nothing but reaching currentTime's completion matters here: the Calendar value is
		// ignored, and an error from getServiceInstance or currentTime lands in onError.
		_service.getServiceInstance()
				.thenCompose(si -> {
					FuturePromise<Calendar> result = new FuturePromise<>();
					currentTime(si, result);
					return result;
				})
				.onSuccess(unused -> myStatus.setResult(Server.Status.ok))
				.onError(exc -> myStatus.setResult(getStatus(exc)));

		return myStatus;
	}

	public URI url() {
		return _url;
	}

	public T service() {
		return _service;
	}

	public String guid() {
		return _guid;
	}

	public boolean isLocal() {
		return _isLocal;
	}

	public List<CertificateValidityInfo> certificateIssues() {
		// A null list becomes an empty list; otherwise callers get a view they cannot modify.
		if (_certificateIssues == null) {
			return Collections.emptyList();
		}
		return Collections.unmodifiableList(_certificateIssues);
	}

	/**
	 * Internals.
	 */

	private static final Logger LOGGER = LoggerFactory.getLogger(ServerImpl.class);
}
