/*
 * Stand-in servers: one call being served, as handler methods see it (their optional first
 * parameter): the site, the target object, the session, the signing token and the request context.
 */
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.http.impl.Invocation;

public final class Call {

   /** A logged-in session of a site; attributes hold what handlers keep per session. */
   public static final class Session {
      public final String id;
      public final String user;
      public final Map<String, Object> attributes = new ConcurrentHashMap<>();

      Session(String id, String user) {
         this.id = id;
         this.user = user;
      }
   }

   private final Site _site;
   private final Invocation _invocation;
   private final ManagedObjectReference _self;
   private String _newSessionId;

   Call(Site site, Invocation invocation, ManagedObjectReference self) {
      _site = site;
      _invocation = invocation;
      _self = self;
   }

   public Site site() {
      return _site;
   }

   public Store store() {
      return _site.store();
   }

   /** The same call (session, token, context) made on another object of the site. */
   public Call on(ManagedObjectReference self) {
      return new Call(_site, _invocation, _site.store().ref(self));
   }

   /**
    * The call made on an object of another site, in a session there of the same user (as a server
    * acts at its paired site for a user logged in to both); the session is kept for the next ones.
    */
   public Call at(Site site, ManagedObjectReference self) {
      Call call = new Call(site, _invocation, site.store().ref(self));
      call._newSessionId = (String) session().attributes.computeIfAbsent("session@" + site.name(),
            key -> site.addSession(new Session(UUID.randomUUID().toString(), session().user)).id);
      return call;
   }

   /** The stored reference of the object the call is made on. */
   public ManagedObjectReference self() {
      return _self;
   }

   /**
    * The session of the call, or null when the caller has not logged in. A call without a session
    * id may name one in its "vcSessionCookie" request context entry (as storage policy calls do).
    */
   public Session session() {
      String id = _newSessionId != null ? _newSessionId : _invocation.sessionId;
      return _site.session(id != null ? id : (String) _invocation.context.get("vcSessionCookie"));
   }

   /** Starts a session for the user; the caller's client keeps it for its next calls. */
   public Session login(String user) {
      Session session = _site.addSession(new Session(UUID.randomUUID().toString(), user));
      _newSessionId = session.id;
      return session;
   }

   public void logout() {
      _site.removeSession(_invocation.sessionId);
      _newSessionId = "";
   }

   /** The XML of the SSO token the call is signed with, or null. */
   public String token() {
      return _invocation.token;
   }

   /** The request context entries of the call (e.g. "operationID"). */
   public Map<String, Object> context() {
      return _invocation.context;
   }

   String newSessionId() {
      return _newSessionId;
   }
}
