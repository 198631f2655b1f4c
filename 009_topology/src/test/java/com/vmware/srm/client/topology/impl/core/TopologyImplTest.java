/*
 * Integration tests that start the servers of two paired sites once, log a single TopologyImpl
 * into site A, and check the ServersViewImpl it yields: the local VC, SRM and HMS servers, their
 * status and names, their pairs on site B, remote login, storage policy calls and property
 * updates. Each asynchronous call becomes a blocking one through get. Failures are read through
 * error, which materializes the promise so the test gets the exception as a value. The shared
 * topology and view live in static fields; a test that needs an unauthenticated topology builds
 * and destroys its own.
 */
package com.vmware.srm.client.topology.impl.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.vc.VcServer;
import com.vmware.srm.client.topology.client.vmomi.updates.PcUpdateResult;
import com.vmware.srm.client.topology.impl.common.SyncUtils;
import com.vmware.srm.client.topology.impl.core.operations.faults.ProviderNotAuthenticatedException;
import com.vmware.srm.client.topology.impl.init.Config;
import com.vmware.srm.client.topology.impl.view.ServersViewImpl;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.vim.binding.dr.SessionManager;
import com.vmware.vim.binding.dr.UserSession;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.Change;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Site;
import standin.StandInServers;
import standin.Sts;

/**
 * The topology jobs against the stand-in servers: a topology on the lookup service of site A,
 * which is paired with site B.
 */
public class TopologyImplTest {

   private static final String USER = StandInServers.DEFAULT_USER;
   private static final String PASSWORD = StandInServers.DEFAULT_PASSWORD;

   /**
    * Set once in start and shared by every test, so no test may log these out or destroy them
    * while later tests still use the same view.
    */
   private static StandInServers _servers;
   private static Site _a;
   private static Site _b;
   private static TopologyImpl _topology;
   private static ServersViewImpl _view;

   @BeforeClass
   public static void start() throws Exception {
      _servers = StandInServers.start(0, 0, USER, PASSWORD);
      _a = _servers.siteA();
      _b = _servers.siteB();
      // topology() reads _a.port(), so it must run after _a is assigned.
      _topology = topology();
      _view = get(_topology.init(USER, PASSWORD));
   }

   @AfterClass
   public static void stop() {
      // The topology is destroyed before the servers it connects to are stopped.
      _topology.destroy();
      _servers.stop();
   }

   private static TopologyImpl topology() throws Exception {
      // The lookup service URL is built for localhost on site A's port, and the thumbprint of the
      // STS TLS certificate is passed with it.
      return new TopologyImpl(Config.createLsppUrl("localhost", _a.port()), Sts.thumbprint(Sts.tlsCertificate()));
   }

   private static <T> T get(Promise<T> promise) throws Exception {
      // Blocks until the promise settles, passing 60_000 to SyncUtils.getSync as the wait limit.
      return SyncUtils.getSync(promise, 60_000);
   }

   private static Exception error(Promise<?> promise) throws Exception {
      // materialize never rejects, so get returns the outcome, and getError gives the failure, or
      // null when the promise succeeded.
      return get(promise.materialize()).getError();
   }

   @Test
   public void loginGivesTheView() {
      assertTrue(_topology.isAuthenticated());
      assertSame(_view, _topology.getView());
   }

   @Test
   public void wrongPasswordFailsTheLogin() throws Exception {
      // A separate topology, so the failed login leaves the shared authenticated one untouched;
      // the finally block destroys it even when an assertion fails.
      TopologyImpl topology = topology();
      try {
         // Here the failure is the credentials exception itself, unlike remoteLogin below, where
         // it arrives as the cause.
         assertTrue(error(topology.authenticate(USER, "wrong")) instanceof TokenProvider.InvalidCredentialsException);
         assertFalse(topology.isAuthenticated());
      } finally {
         topology.destroy();
      }
   }

   @Test
   public void findsTheServersOfTheLocalSite() throws Exception {
      // next gives the first VC of the stream; it would reject with StreamCompleteException if
      // site A had none.
      VcServer vc = get(_view.getLocalVcServers().next());
      assertEquals(_a.guid("vc"), vc.guid());
      SrmServer srm = get(_view.getSrmsFor(vc.guid()).next());
      assertEquals(_a.guid("srm"), srm.guid());
      assertEquals(_a.guid("hms"), get(_view.getHmsByVcGuid(vc.guid())).guid());
      // assertSame checks that the lookup by guid and srm.vc() return the very same objects, not
      // equal copies.
      assertSame(srm, get(_view.getServerBy(srm.guid())));
      assertSame(vc, srm.vc());
   }

   @Test
   public void serversAreOkAndNamed() throws Exception {
      // A TreeMap keeps the guids sorted, so a failing assertion prints both maps in the same
      // order.
      Map<String, String> names = new TreeMap<>();
      for (Server<?> server : get(_view.getLocalServers().<List<Server<?>>>collect())) {
         assertEquals(Server.Status.ok, get(server.getStatus()));
         names.put(server.guid(), get(server.getName()));
      }
      Map<String, String> expected = new TreeMap<>();
      expected.put(_a.guid("vc"), "vc-a.local");
      expected.put(_a.guid("srm"), "Site-A");
      expected.put(_a.guid("hms"), "Replication-A");
      // Equality means exactly these three guids are local, with no extra server.
      assertEquals(expected, names);
   }

   @Test
   public void pairsAreTheServersOfTheOtherSite() throws Exception {
      SrmPairSetup srmPair = get(get(_view.getLocalSrmServers().next()).getPair());
      assertEquals(_b.guid("srm"), srmPair.pairServerGuid());
      assertEquals(_b.guid("vc"), srmPair.pairVcGuid());
      assertEquals("vc-b.local", srmPair.pairVcName());
      assertEquals("Site-B", srmPair.pairServerName());
      HmsPairSetup hmsPair = get(get(_view.getLocalHmsServers().next()).getPairByGuid(_b.guid("hms")));
      assertEquals(_b.guid("vc"), hmsPair.pairVcGuid());
      assertEquals("Replication-B", hmsPair.pairServerName());
   }

   @Test
   public void remoteLoginAfterLoginToThePair() throws Exception {
      SrmPairSetup pair = get(get(_view.getLocalSrmServers().next()).getPair());
      // Before loginPair, remoteLogin fails, with ProviderNotAuthenticatedException as the cause
      // of the error.
      assertTrue(error(pair.remoteLogin()).getCause() instanceof ProviderNotAuthenticatedException);

      // The pair is read again from the view that loginPair returns before remoteLogin is called
      // on it.
      ServersViewImpl view = get(_topology.loginPair(pair, USER, PASSWORD));
      SrmServer srm = get(view.getLocalSrmServers().next());
      pair = get(srm.getPair());
      get(pair.remoteLogin());
      assertEquals(_b.guid("srm"), get(pair.getPairServer()).guid());
      assertEquals(get(srm.service().getVersion()), get(pair.getCommonVmodlVersion()));
      // The session manager stub reports through a FuturePromise callback, which get then waits
      // on.
      SessionManager sessions = srm.service().createStub(get(srm.service().getContent()).getSessionManager());
      FuturePromise<UserSession> session = new FuturePromise<>();
      sessions.getCurrentSession(session);
      // The current SRM session must list exactly one remote site, the pair server's reference.
      assertArrayEquals(new ManagedObjectReference[] {pair.pairServerVmomiRef()}, get(session).getRemoteSites());

      HmsPairSetup hmsPair = get(get(view.getLocalHmsServers().next()).getPairByGuid(_b.guid("hms")));
      get(hmsPair.remoteLogin());
      assertEquals(_b.guid("hms"), get(hmsPair.getPairServer()).guid());
   }

   @Test
   public void storagePolicyCallLogsInFirst() throws Exception {
      VcServer vc = get(_view.getLocalVcServers().next());
      FuturePromise<ManagedObjectReference> manager = new FuturePromise<>();
      get(vc.spbmService().getServiceInstance()).getPbmDebugManager(manager);
      assertEquals("DebugManager", get(manager).getValue());
   }

   @Test
   public void updatesStreamSeesAChange() throws Exception {
      VcServer vc = get(_view.getLocalVcServers().next());
      ManagedObjectReference vm = _a.store().ref(new ManagedObjectReference("VirtualMachine", "vm-17", null));
      // Watches only the name property of this one VirtualMachine, with no traversal to other
      // objects.
      FilterSpec spec = new FilterSpec(new PropertySpec[] {new PropertySpec(
            new TypeNameImpl(VmodlTypeMap.Factory.getTypeMap().getVmodlType("VirtualMachine")), false,
            new String[] {"name"})}, new ObjectSpec[] {new ObjectSpec(vm, false, null)}, false);
      BlockingQueue<PcUpdateResult> updates = new LinkedBlockingQueue<>();
      // Updates go into a thread-safe queue so the test thread can wait for them with poll.
      vc.service().getUpdatesManager().createUpdatesStream(spec, true).consume(updates::add);
      // The first update carries the current name, before anything is changed.
      assertEquals("vm-a1", change(updates).val);
      // Changing the name in site A's store must produce a second update with the new value.
      _a.store().set(vm, "name", "renamed");
      assertEquals("renamed", change(updates).val);
   }

   private static Change change(BlockingQueue<PcUpdateResult> updates) throws InterruptedException {
      // poll returns null after 60 seconds without an update; the next line then throws
      // NullPointerException and fails the test.
      PcUpdateResult update = updates.poll(60, TimeUnit.SECONDS);
      assertEquals(1, update.getChanges().size());
      return update.getChanges().iterator().next();
   }
}
