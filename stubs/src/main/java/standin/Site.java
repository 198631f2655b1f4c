/*
 * Stand-in servers: one site on its own loopback HTTPS port. POSTs are calls of the stand-in vmomi
 * protocol, dispatched to the handler registered for the target's type (or one of its parent
 * types) by method name; a getX call without a handler method reads property x of the object.
 * GETs serve the registered files, POSTs to a registered path its handler. Calls need a logged-in
 * session unless the handler method is @SessionFree; the fault for a missing session is chosen by
 * the package of the target's type. A view type serves objects the store keeps under other types.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.NotSupported;
import com.vmware.vim.vmomi.client.http.impl.Invocation;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

public final class Site {

   private static final Logger LOGGER = LoggerFactory.getLogger(Site.class);
   private static final String KEYSTORE = "/standin/standin.p12";
   private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();

   static {
      // answers leave at once rather than after the client's delayed acknowledgement (some 40 ms a call)
      System.setProperty("sun.net.httpserver.nodelay", "true");
   }
   private static final ThreadLocal<Call> CALL = new ThreadLocal<>();

   private final String _name;
   private final String _host;
   private final String _user;
   private final String _password;
   private final Store _store = new Store();
   private final Map<Class<?>, Object> _handlers = new ConcurrentHashMap<>();
   private final Map<String, Class<?>> _types = new ConcurrentHashMap<>();
   private final Map<String, Call.Session> _sessions = new ConcurrentHashMap<>();
   private final Map<String, Supplier<String>> _files = new ConcurrentHashMap<>();
   private final Map<String, UnaryOperator<byte[]>> _posts = new ConcurrentHashMap<>();
   private final Map<String, UnaryOperator<ManagedObjectReference>> _views = new ConcurrentHashMap<>();
   private final Map<String, Supplier<? extends RuntimeException>> _notAuthenticated =
         new TreeMap<>(Comparator.reverseOrder());
   private HttpsServer _server;
   private ExecutorService _executor;

   /** A site whose services go under the host name (a name of the loopback address). */
   public Site(String name, String host, String user, String password) {
      _name = name;
      _host = host;
      _user = user;
      _password = password;
      _notAuthenticated.put("", NotAuthenticated::new);
   }

   public String name() {
      return _name;
   }

   /** The user name the site's sign-in accepts. */
   public String user() {
      return _user;
   }

   public String password() {
      return _password;
   }

   public Store store() {
      return _store;
   }

   /** A fixed guid per server of the site, e.g. guid("vc"). */
   public String guid(String server) {
      return UUID.nameUUIDFromBytes((_name + "/" + server).getBytes(StandardCharsets.UTF_8)).toString();
   }

   public int port() {
      return _server.getAddress().getPort();
   }

   public URI url(String path) {
      return URI.create("https://" + _host + ":" + port() + path);
   }

   /** Serves the methods of the managed type (and of the types extending it) by the handler's methods. */
   public void addHandler(Class<? extends ManagedObject> type, Object handler) {
      _handlers.put(type, handler);
      VmodlType vmodlType = VmodlTypeMap.Factory.getTypeMap().getVmodlType(type);
      _types.put(vmodlType != null ? vmodlType.getWsdlName() : type.getSimpleName(), type);
   }

   /** The handler serving the managed type. */
   public Object handler(Class<? extends ManagedObject> type) {
      return _handlers.get(type);
   }

   /** Serves the content at the path for GETs. */
   public void addFile(String path, Supplier<String> content) {
      _files.put(path, content);
   }

   /** Serves POSTs to the path by the handler (request body to answer body) instead of as calls. */
   public void addPost(String path, UnaryOperator<byte[]> handler) {
      _posts.put(path, handler);
   }

   /**
    * Serves objects of the type that the store does not hold: the function answers the reference
    * (with its server guid) of such an object when it exists, else null.
    */
   public void addView(String type, UnaryOperator<ManagedObjectReference> view) {
      _views.put(type, view);
   }

   /** The fault for calls without a session on types of classes whose name starts with the prefix. */
   public synchronized void setNotAuthenticatedFault(String classPrefix, Supplier<? extends RuntimeException> fault) {
      _notAuthenticated.put(classPrefix, fault);
   }

   /** The call the thread serves, for values that depend on the caller (e.g. its session). */
   static Call currentCall() {
      return CALL.get();
   }

   Call.Session session(String id) {
      return id == null ? null : _sessions.get(id);
   }

   Call.Session addSession(Call.Session session) {
      _sessions.put(session.id, session);
      return session;
   }

   void removeSession(String id) {
      if (id != null) {
         _sessions.remove(id);
      }
   }

   /** The binding interface of a stored type name, or null when no class binds it. */
   public Class<?> typeClass(String wsdlName) {
      Class<?> type = _types.get(wsdlName);
      VmodlType vmodlType = type == null ? VmodlTypeMap.Factory.getTypeMap().getVmodlType(wsdlName) : null;
      return type != null ? type : vmodlType == null ? null : vmodlType.getTypeClass();
   }

   /** Starts serving on the loopback port (0 for a free one). */
   public synchronized void start(int port) throws IOException {
      try (InputStream in = Site.class.getResourceAsStream(KEYSTORE)) {
         KeyStore keys = KeyStore.getInstance("PKCS12");
         keys.load(in, KEYSTORE_PASSWORD);
         KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
         factory.init(keys, KEYSTORE_PASSWORD);
         SSLContext ssl = SSLContext.getInstance("TLS");
         ssl.init(factory.getKeyManagers(), null, null);
         _server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
         _server.setHttpsConfigurator(new HttpsConfigurator(ssl));
      } catch (GeneralSecurityException e) {
         throw new IOException("Unable to set up TLS", e);
      }
      _executor = Executors.newCachedThreadPool(r -> {
         Thread thread = new Thread(r, "standin-" + _name);
         thread.setDaemon(true);
         return thread;
      });
      _server.setExecutor(_executor);
      _server.createContext("/", this::serve);
      _server.start();
   }

   public synchronized void stop() {
      if (_server != null) {
         _server.stop(0);
         _executor.shutdownNow();
      }
   }

   private void serve(HttpExchange exchange) throws IOException {
      try (exchange) {
         byte[] body;
         int status = 200;
         String path = exchange.getRequestURI().getPath();
         if ("GET".equals(exchange.getRequestMethod())) {
            Supplier<String> file = _files.get(path);
            status = file == null ? 404 : 200;
            body = (file == null ? "Not found: " + path : file.get()).getBytes(StandardCharsets.UTF_8);
         } else if (_posts.containsKey(path)) {
            body = _posts.get(path).apply(exchange.getRequestBody().readAllBytes());
         } else {
            Invocation.Response response;
            try {
               ClassLoader loader = Site.class.getClassLoader();
               response = dispatch((Invocation) Invocation.read(exchange.getRequestBody(), loader));
            } catch (ClassNotFoundException | ClassCastException | IOException e) {
               LOGGER.warn("Unreadable call to {} of site {}", path, _name, e);
               response = new Invocation.Response(null, new RuntimeFault("Unreadable call: " + e), null);
            }
            body = Invocation.write(response);
         }
         exchange.sendResponseHeaders(status, body.length);
         exchange.getResponseBody().write(body);
      }
   }

   Invocation.Response dispatch(Invocation invocation) {
      ManagedObjectReference self = _store.ref(invocation.target);
      UnaryOperator<ManagedObjectReference> view = self == null ? _views.get(invocation.target.getType()) : null;
      self = view != null ? view.apply(invocation.target) : self;
      Call call = new Call(this, invocation, self);
      CALL.set(call);
      try {
         if (self == null) {
            throw new ManagedObjectNotFound(invocation.target);
         }
         Class<?> type = typeClass(self.getType());
         Object[] handler = findHandler(type, invocation.method, invocation.parameterTypes);
         Method method = handler == null ? null : (Method) handler[1];
         if (call.session() == null && (method == null || !method.isAnnotationPresent(SessionFree.class))) {
            throw notAuthenticated(type);
         }
         Object result;
         if (method != null) {
            Object[] args = invocation.args;
            if (method.getParameterCount() > args.length) {
               args = new Object[args.length + 1];
               args[0] = call;
               System.arraycopy(invocation.args, 0, args, 1, invocation.args.length);
            }
            result = method.invoke(handler[0], args);
         } else if (invocation.args.length == 0 && invocation.method.matches("(get|is)[A-Z].*")) {
            String name = invocation.method.substring(invocation.method.startsWith("is") ? 2 : 3);
            result = _store.get(self, Character.toLowerCase(name.charAt(0)) + name.substring(1));
         } else {
            NotSupported fault = new NotSupported();
            fault.setMessage("The stand-in does not serve '" + invocation.method + "' on " + self.getType());
            throw fault;
         }
         return new Invocation.Response(result, null, call.newSessionId());
      } catch (InvocationTargetException e) {
         return new Invocation.Response(null, fault(invocation, e.getCause()), call.newSessionId());
      } catch (Exception e) {
         return new Invocation.Response(null, fault(invocation, e), call.newSessionId());
      }
   }

   private Throwable fault(Invocation invocation, Throwable error) {
      if (error instanceof MethodFault) {
         return error;
      }
      LOGGER.warn("Call '{}' on {} failed in site {}", invocation.method, invocation.target, _name, error);
      return new RuntimeFault(String.valueOf(error));
   }

   private synchronized RuntimeException notAuthenticated(Class<?> type) {
      String name = type == null ? "" : type.getName();
      for (Map.Entry<String, Supplier<? extends RuntimeException>> entry : _notAuthenticated.entrySet()) {
         if (name.startsWith(entry.getKey())) {
            return entry.getValue().get();
         }
      }
      throw new IllegalStateException();
   }

   /**
    * The handler and its method for the call, looked up on the type and then its parent interfaces:
    * the method of the name whose parameters (after a Call) are of the call's types, else of its count.
    */
   private Object[] findHandler(Class<?> type, String name, String[] parameterTypes) {
      Deque<Class<?>> types = new ArrayDeque<>();
      if (type != null) {
         types.add(type);
      }
      while (!types.isEmpty()) {
         Class<?> current = types.poll();
         Object handler = _handlers.get(current);
         Method found = null;
         for (Method method : handler == null ? new Method[0] : handler.getClass().getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            int skip = params.length > 0 && params[0] == Call.class ? 1 : 0;
            if (method.getName().equals(name) && params.length - skip == parameterTypes.length) {
               boolean exact = true;
               for (int i = 0; i < parameterTypes.length; i++) {
                  exact &= params[i + skip].getName().equals(parameterTypes[i]);
               }
               found = exact || found == null ? method : found;
               if (exact) {
                  break;
               }
            }
         }
         if (found != null) {
            return new Object[] {handler, found};
         }
         types.addAll(Arrays.asList(current.getInterfaces()));
      }
      return null;
   }
}
