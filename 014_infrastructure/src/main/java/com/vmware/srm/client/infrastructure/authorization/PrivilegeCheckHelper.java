/*
 * Checks the logged-in user's privileges in three steps: it fetches the service content, reads the
 * current session for the user name, then calls hasUserPrivilegeOnEntities with a FuturePromise as
 * the callback. SRM checks go through querySrm and the VC check through hasPrivilege. Both map the
 * binding answers to EntityPrivilege with convert, which sets a null error. The variant for many
 * entities groups them by server guid, queries each SRM once and folds every answer, or error,
 * into one list.
 */
package com.vmware.srm.client.infrastructure.authorization;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.authorization.data.EntityPrivilege;
import com.vmware.srm.client.infrastructure.authorization.data.PrivilegeAvailability;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.view.vc.VcServer;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.srm.client.topology.client.vmomi.vc.VcService;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Asks the authorization manager of SRM or VC whether the logged-in user holds privileges on
 * entities.
 */
public class PrivilegeCheckHelper {

   /** Fails when the check fails. */
   public static Promise<EntityPrivilege> hasSrmPrivilegeOnEntity(SrmServersView view,
         String[] privilegeIds, ManagedObjectReference entity) {
      // Asks about a one-element array and takes the first answer, so it relies on the server
      // answering once for each entity asked.
      return view.getSrmBy(entity.getServerGuid())
            .thenCompose(srm -> querySrm(srm.service(), privilegeIds, new ManagedObjectReference[] {
                  entity}))
            .thenApply(privileges -> privileges[0]);
   }

   /**
    * One answer per entity, each asked of the SRM server of its guid; the entities of a server
    * whose check failed carry the error.
    */
   public static Promise<List<EntityPrivilege>> hasSrmPrivilegeOnEntities(SrmServersView view,
         String[] privilegeIds, ManagedObjectReference[] entities) {
      // groupingBy makes one list per distinct guid. For example, a@g1, b@g2 and c@g1 give g1→[a,
      // c] and g2→[b], so two SRM queries run. An empty array gives no groups, and groupingBy
      // throws NullPointerException for a null guid key.
      Map<String, List<ManagedObjectReference>> byGuid = Arrays.stream(entities)
            .collect(Collectors.groupingBy(ManagedObjectReference::getServerGuid));
      // Starts from an empty list, so no entities resolves to an empty list. Each group chains
      // another thenCombine onto this promise, so results follow the map's iteration order, not
      // the input order.
      Promise<List<EntityPrivilege>> result = Promises.resolve(new ArrayList<>());
      for (List<ManagedObjectReference> refs : byGuid.values()) {
         // group[0] always exists because groupingBy never creates an empty list. The array also
         // gives the lambda below an effectively final value.
         ManagedObjectReference[] group = refs.toArray(new ManagedObjectReference[0]);
         Promise<EntityPrivilege[]> privileges = view.getSrmBy(group[0].getServerGuid())
               .thenCompose(srm -> querySrm(srm.service(), privilegeIds, group));
         // materialize turns a failure, whether resolving the SRM or querying it, into an outcome.
         // One server's failure therefore does not reject the combined result.
         result = result.thenCombine(privileges.materialize(), (list, answer) -> {
            if (answer.isSuccessful()) {
               list.addAll(Arrays.asList(answer.getResult()));
            } else {
               // Each entity of the failed group gets an entry with no availabilities and the
               // error, so the list keeps one entry per entity asked.
               refs.forEach(ref -> list.add(
                     new EntityPrivilege(ref, new PrivilegeAvailability[0], answer.getError())));
            }
            return list;
         });
      }
      return result;
   }

   /** Fails when the check fails. */
   public static Promise<EntityPrivilege> hasVcPrivilegeOnEntity(VcServer vc,
         String[] privilegeIds, ManagedObjectReference entity) {
      // The VC to ask is passed in; the entity's server guid plays no part in choosing it.
      VcService service = vc.service();
      return service.getContent().thenCompose(content -> {
         // getCurrentSession reports through a callback; the FuturePromise turns that callback
         // into a promise for the next thenCompose to wait on.
         FuturePromise<com.vmware.vim.binding.vim.UserSession> session = new FuturePromise<>();
         service.<com.vmware.vim.binding.vim.SessionManager>createStub(
               content.getSessionManager()).getCurrentSession(session);
         return session.thenCompose(user -> hasPrivilege(
               service.createStub(content.getAuthorizationManager()), user.getUserName(),
               privilegeIds, new ManagedObjectReference[] {entity}));
      }).thenApply(privileges -> privileges[0]);
   }

   /**
    * The content supplies the session and authorization manager references. The current session
    * supplies the user name the check is made for.
    */
   private static Promise<EntityPrivilege[]> querySrm(SrmService service, String[] privilegeIds,
         ManagedObjectReference[] entities) {
      return service.getContent().thenCompose(content -> {
         FuturePromise<com.vmware.vim.binding.dr.UserSession> session = new FuturePromise<>();
         service.<com.vmware.vim.binding.dr.SessionManager>createStub(
               content.getSessionManager()).getCurrentSession(session);
         return session.thenCompose(user -> {
            com.vmware.vim.binding.dr.AuthorizationManager manager =
                  service.createStub(content.getAuthorizationManager());
            FuturePromise<AuthorizationManager.EntityPrivilege[]> result = new FuturePromise<>();
            manager.hasUserPrivilegeOnEntities(entities, user.getUserName(), privilegeIds, result);
            return result.thenApply(PrivilegeCheckHelper::convert);
         });
      });
   }

   private static Promise<EntityPrivilege[]> hasPrivilege(AuthorizationManager manager,
         String userName, String[] privilegeIds, ManagedObjectReference[] entities) {
      FuturePromise<AuthorizationManager.EntityPrivilege[]> result = new FuturePromise<>();
      manager.hasUserPrivilegeOnEntities(entities, userName, privilegeIds, result);
      return result.thenApply(PrivilegeCheckHelper::convert);
   }

   /**
    * Keeps the server's order of entities and of availabilities within each entity; the null error
    * marks an answer as successful.
    */
   private static EntityPrivilege[] convert(AuthorizationManager.EntityPrivilege[] privileges) {
      Function<AuthorizationManager.PrivilegeAvailability, PrivilegeAvailability> availability =
            a -> new PrivilegeAvailability(a.getPrivId(), a.isGranted());
      return Arrays.stream(privileges).map(p -> new EntityPrivilege(p.getEntity(),
            Arrays.stream(p.getPrivAvailability()).map(availability)
                  .toArray(PrivilegeAvailability[]::new), null))
            .toArray(EntityPrivilege[]::new);
   }
}
