/*
 * Stand-in for the replication server's own H5 plug-in: its issue requests getVrOutgoingIssues,
 * getVrIncomingIssues and getVrSiteIssues, which 006's plan issues and 007's pair summary issues
 * dispatch and the web client's host hands in (registered in META-INF/dr-handlers.properties).
 */
package examples;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import com.vmware.dr.client.shared.issues.data.IssueInfo;
import com.vmware.dr.client.shared.issues.data.IssueStatus;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.infrastructure.commonData.BooleanDrData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsPairSetup;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsServer;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.hms.HmsService;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.ReplicationManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

/**
 * The replication issues of the site the BooleanDrData names (true: the local one), read from the
 * HMS servers of the user's topology: outgoing are the replications of the site's HMS, incoming
 * those of the HMS paired with it; each replication not OK is an issue with its HMS group as entity.
 * The site's issue is its HMS that cannot be reached.
 */
@DrInputType(BooleanDrData.class)
public abstract class VrIssues implements FreeRequestHandler {

   @Override
   public Promise<DrDataList<IssueInfo>> handle(DrData input, FreeRequestContext context) {
      return issues((HmsServersView) context.view(), ((BooleanDrData) input).getValue());
   }

   abstract Promise<DrDataList<IssueInfo>> issues(HmsServersView view, boolean local);

   public static final class Outgoing extends VrIssues {
      @Override
      Promise<DrDataList<IssueInfo>> issues(HmsServersView view, boolean local) {
         return hms(view, local).thenCompose(VrIssues::replicationIssues);
      }
   }

   public static final class Incoming extends VrIssues {
      @Override
      Promise<DrDataList<IssueInfo>> issues(HmsServersView view, boolean local) {
         return hms(view, !local).thenCompose(VrIssues::replicationIssues);
      }
   }

   public static final class Site extends VrIssues {
      @Override
      Promise<DrDataList<IssueInfo>> issues(HmsServersView view, boolean local) {
         return hms(view, local).thenCompose(hms -> hms.service().getContent()).materialize().thenApply(result -> {
            DrDataList<IssueInfo> issues = new DrDataList<>();
            if (!result.isSuccessful()) {
               issues.add(new IssueInfo(null, null, "The replication server cannot be reached: "
                     + result.getError().getMessage(), null, IssueStatus.error, null, null));
            }
            return issues;
         });
      }
   }

   /** The HMS of the local site, or the one it is paired with. */
   private static Promise<HmsServer> hms(HmsServersView view, boolean local) {
      Promise<HmsServer> localHms = view.getLocalHmsServers().next();
      return local ? localHms : localHms.thenCompose(hms -> hms.getPairs().filter(pair -> !pair.isSelfPair()).next()
            .thenCompose(HmsPairSetup::getPairServer));
   }

   private static Promise<DrDataList<IssueInfo>> replicationIssues(HmsServer hms) {
      HmsService service = hms.service();
      return service.getContent()
            .thenCompose(content -> VrIssues.<ManagedObjectReference[]>call(
                  service.<ReplicationManager>createStub(content.getReplicationManager())::getGroups))
            .thenCompose(groups -> Streams.from(Arrays.asList(groups))
                  .flatMap(group -> issue(service, group)).filter(Objects::nonNull).<List<IssueInfo>>collect())
            .thenApply(DrDataList::new);
   }

   /** None for a replication that is OK, an error for one in error, else a warning. */
   private static Promise<IssueInfo> issue(HmsService service, ManagedObjectReference ref) {
      Group group = service.createStub(ref);
      return VrIssues.<Group.Status>call(group::getStatus).thenCombine(VrIssues.<String>call(group::getName),
            (status, name) -> status == Group.Status.OK ? null : new IssueInfo(ref, name, "The replication of "
                  + name + " is in state " + status + ".", null,
                  status == Group.Status.error ? IssueStatus.error : IssueStatus.warning, null, null));
   }

   private static <T> Promise<T> call(Consumer<Future<T>> method) {
      FuturePromise<T> result = new FuturePromise<>();
      method.accept(result);
      return result;
   }
}
