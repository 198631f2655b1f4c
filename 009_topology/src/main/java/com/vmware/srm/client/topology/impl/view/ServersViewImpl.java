/*
 * Collects the servers known to a view into two streams, local and remote, which are merged for
 * lookups by GUID. Servers arrive through Publisher objects: the local publisher feeds the local
 * stream, and the remote publisher and any publishers it creates feed the remote stream. Pair
 * setups are published into a separate stream and folded into a map keyed by both pair GUIDs.
 * getServerBy first waits on the merged stream. If that stream ends without a match, it uses the
 * map to explain the miss, either as not found or as the pair setups' failures. close() finishes
 * the remote publisher and the pair-setup stream.
 */
package com.vmware.srm.client.topology.impl.view;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.CachingStream;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.StreamImpl;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.dr.ui.tools.utilities.Pair;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServersView;
import com.vmware.srm.client.topology.client.view.availability.PairSetup;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsServersView;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.impl.view.availability.PairSetupImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServersViewImpl implements SrmServersView, HmsServersView {
	public interface Publisher {
		void publish(Server<?> server);

		void complete();

		void complete(Exception err);

		boolean isComplete();

		Publisher createPublisher();
	}

	private class PublisherImpl implements Publisher {
		final StreamImpl<Server<?>> _servers;
		final AtomicBoolean _complete = new AtomicBoolean(false);
		/**
		 * This counter is shared by a publisher and every publisher derived from it, and it counts
		 * those not yet completed. The stream is completed only when it reaches zero.
		 */
		final AtomicInteger _publishers;

		PublisherImpl(StreamImpl<Server<?>> servers, AtomicInteger publishers) {
			_servers = servers;
			_publishers = publishers;
		}

		PublisherImpl(StreamImpl<Server<?>> servers) {
			this(servers, new AtomicInteger(1));
		}

		@Override
		public void publish(Server<?> server) {
			// After completion, further servers are logged and dropped instead of published.
			if (_complete.get()) {
				LOGGER.error("Publishing in closed publisher - server: {}", server);
				return;
			}
			_servers.publishNext(server);
		}

		@Override
		public void complete() {
			// The flag makes repeated complete() calls on the same publisher decrement the shared
			// counter only once.
			if (_complete.compareAndSet(false, true)) {
				if (_publishers.decrementAndGet() == 0) {
					_servers.publishComplete();
				}
			}
		}

		@Override
		public void complete(Exception err) {
			// This path publishes the error straight to the stream and marks this publisher
			// complete without touching the shared counter.
			LOGGER.error("Publisher '{}' completed with error:", this, err);
			_servers.publishError(err);
			_complete.set(true);
		}

		@Override
		public boolean isComplete() {
			return _complete.get();
		}

		@Override
		public Publisher createPublisher() {
			// The counter is incremented before the completion check, so the stream cannot be
			// completed while a new publisher is being created. If this publisher is already
			// complete, the increment is undone, the stream is completed when the count returns to
			// zero, and the call throws.
			_publishers.incrementAndGet();
			if (_complete.get()) {
				if (_publishers.decrementAndGet() == 0) {
					_servers.publishComplete();
				}
				RuntimeException re = new IllegalStateException("Publisher is completed.");
				LOGGER.error("Failed to create publisher:", re);
				throw re;
			}
			return new PublisherImpl(_servers, _publishers);
		}
	}

	/**
	 * Construction.
	 */
	public ServersViewImpl() {
		// Errors from the local publisher are wrapped in ViewInitException before they reach the
		// local stream; the remote publisher passes errors through unchanged.
		_localPublisher = new PublisherImpl(_localServers) {
			@Override
			public void complete(Exception err) {
				super.complete(new ServersView.ViewInitException(err));
			}
		};
		_remotePublisher = new PublisherImpl(_remoteServers);

		// The stream fields are set by their initializers before this constructor body runs, so
		// _pairSetups already exists when the reduction is attached.
		_pairSetupByPairGuidPromise = buildPairSetupMap();
	}

	/**
	 * Interface.
	 */

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Server<?>> Promise<T> getServerBy(String guid) {
		// An empty or null GUID is rejected without consulting the streams.
		if (StringUtils.isEmpty(guid)) {
			return Promises.reject(new IllegalArgumentException("guid"));
		}

		// This waits for the first server in the merged stream whose GUID matches, and materialize
		// turns both a match and an error into a result to inspect.
		return _allServers.filter(server -> guid.equals(server.guid()))
				.next()
				.materialize()
				.thenCompose(pr -> {
					if (pr.isSuccessful()) {
						return Promises.resolve((T) pr.getResult());
					}

					Exception cause = pr.getError();
					// StreamCompleteException is handled as the stream ending with no matching
					// server. Any other error is logged at debug level and passed on.
					if (cause instanceof Stream.StreamCompleteException) {
						// Before answering, this waits for the pair-setup map. With no pair setup
						// under this GUID the result is ServerNotFoundException; otherwise the
						// pair setups' failures explain the miss.
						return _pairSetupByPairGuidPromise
								.thenCompose(pairSetupByPairGuid -> {
									final Set<PairSetupImpl<?>> pairs = pairSetupByPairGuid.get(guid);
									if (pairs == null) {
										return Promises.reject(new ServersView.ServerNotFoundException(guid));
									}

									return collectErrors(pairs)
											.thenCompose(causeByPair -> {
												// If pair setups exist for the GUID but none of them
												// failed, nothing explains the missing server, so
												// this is logged and rejected as an inconsistency.
												if (causeByPair.isEmpty()) {
													String msg = String.format("Server for guid '%s' not found, but pair server(s) exist: %s", guid, pairs);
													LOGGER.error(msg);
													return Promises.reject(new IllegalStateException(msg));
												}

												return Promises.reject(new ExtensionServersView.ServerByPairSetupException(guid, causeByPair));
											});
								});
					}

					LOGGER.debug("Failed to look up server for guid '{}'", guid, cause);
					return Promises.reject(cause);
				});
	}

	/**
	 * Internals.
	 */

	private Promise<Map<String, Set<PairSetupImpl<?>>>> buildPairSetupMap() {
		final Map<String, Set<PairSetupImpl<?>>> result = new HashMap<>();
		// Each published pair setup is folded into the same map instance, which starts empty.
		return _pairSetups.reduce(result, this::registerPairSetup);
	}

	private Map<String, Set<PairSetupImpl<?>>> registerPairSetup(Map<String, Set<PairSetupImpl<?>>> map, PairSetupImpl<?> ps) {
		// A pair setup is registered under both its server GUID and its VC GUID, so a lookup by
		// either finds it.
		registerPairSetup(map, ps, ps.pairServerGuid());
		registerPairSetup(map, ps, ps.pairVcGuid());
		return map;
	}

	private void registerPairSetup(Map<String, Set<PairSetupImpl<?>>> map, PairSetupImpl<?> ps, String guid) {
		Set<PairSetupImpl<?>> temp = new HashSet<>();
		// getOrDefault returns the fresh set only when the GUID is absent, and the identity test
		// then stores it. For example, a first setup for GUID g creates {ps1} under g, and a
		// second adds to that same set to give {ps1, ps2}.
		Set<PairSetupImpl<?>> current = map.getOrDefault(guid, temp);
		if (temp == current) {
			map.put(guid, temp);
		}
		current.add(ps);
	}

	/**
	 * Management.
	 */

	public void close() {
		// The local publisher is not completed here. The remote stream ends only if every
		// publisher created from _remotePublisher has also completed.
		_remotePublisher.complete();
		_pairSetups.publishComplete();
	}

	public Publisher getLocalPublisher() {
		return _localPublisher;
	}

	private final Publisher _localPublisher;
	private final Publisher _remotePublisher;

	private final StreamImpl<Server<?>> _localServers = new CachingStream<>();
	private final StreamImpl<Server<?>> _remoteServers = new CachingStream<>();

	/**
	 * This initializer must stay below the two stream fields it merges, because field initializers
	 * run in textual order.
	 */
	private final Stream<Server<?>> _allServers = _localServers.merge(_remoteServers);
	private final StreamImpl<PairSetupImpl<?>> _pairSetups = new CachingStream<>();

	private final Promise<Map<String, Set<PairSetupImpl<?>>>> _pairSetupByPairGuidPromise;

	/**
	 * Creates an additional publisher for remote servers.
	 */
	public Publisher createPublisher() {
		return _remotePublisher.createPublisher();
	}

	@SuppressWarnings("unchecked")
	public <T extends Server<?>> Promise<T> getServerByInternal(String guid) {
		// Same lookup as getServerBy but without the pair-setup fallback, so a miss is always
		// ServerNotFoundException.
		if (StringUtils.isEmpty(guid)) {
			return Promises.reject(new IllegalArgumentException(guid));
		}

		return _allServers.filter(server -> guid.equals(server.guid()))
				.next()
				.materialize()
				.thenCompose(pr -> {
					if (pr.isSuccessful()) {
						return Promises.resolve((T) pr.getResult());
					}

					Exception cause = pr.getError();
					if (cause instanceof Stream.StreamCompleteException) {
						return Promises.reject(new ServersView.ServerNotFoundException(guid));
					}

					LOGGER.debug("Failed to look up server for guid '{}'", guid, cause);
					return Promises.reject(cause);
				});
	}

	public void addPairSetup(PairSetupImpl<?> pairSetup) {
		// Pair setups added after close() are logged and dropped.
		if (_pairSetups.isComplete()) {
			LOGGER.error("Adding pairSetup to closed view: {}", pairSetup);
			return;
		}

		_pairSetups.publishNext(pairSetup);
	}

	private Promise<Map<PairSetup<?>, Exception>> collectErrors(Set<PairSetupImpl<?>> pairs) {
		// For each pair setup, only a failed completion yields an entry, keyed by that setup,
		// whose value is the failure's cause rather than the failure itself. An empty map
		// therefore means no setup failed.
		return Streams.from(pairs)
				.flatMap(ps ->
						ps.getComplete().materialize().toStream()
						.filter(result -> !result.isSuccessful())
						.map(result -> new Pair<>(ps, (Exception)result.getError().getCause()))
				).collect()
				.thenApply(collected -> collected.stream().collect(Collectors.toMap(Pair::first, Pair::second)));
	}

	@Override
	public Stream<Server<?>> getLocalServers() {
		return _localServers;
	}

	@Override
	public Stream<Server<?>> getAllServers() {
		return _allServers;
	}

	/**
	 * Internals.
	 */

	private static final Logger LOGGER = LoggerFactory.getLogger(ServersViewImpl.class);
}
