/*
 * Stand-in for the vmomi client library: the client of the stand-in protocol. A stub is a
 * java.lang.reflect.Proxy; each call is one HTTPS POST of an Invocation to the client's URL. With a
 * trailing Future the call completes it on the configured executor, else it returns the result or
 * throws the fault. The session id the server answers on login is kept and sent with later calls.
 */
package com.vmware.vim.vmomi.client.http.impl;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.nio.client.methods.HttpAsyncMethods;
import org.apache.http.util.EntityUtils;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.common.Session;
import com.vmware.vim.vmomi.client.common.Stub;
import com.vmware.vim.vmomi.client.common.UnexpectedStatusCodeException;
import com.vmware.vim.vmomi.client.exception.TransportProtocolException;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.HttpProtocolBinding;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

public class HttpClientImpl implements Client, HttpProtocolBinding {

   private static final Executor DEFAULT_EXECUTOR = Executors.newCachedThreadPool(r -> {
      Thread thread = new Thread(r, "vmomi-client");
      thread.setDaemon(true);
      return thread;
   });

   private final URI _url;
   private final HttpClientConfiguration _config;
   private CloseableHttpAsyncClient _http;
   private volatile Session _session;

   public HttpClientImpl(URI url, HttpClientConfiguration config) {
      _url = url;
      _config = config;
   }

   @Override
   public <T extends ManagedObject> T createStub(Class<T> type, ManagedObjectReference ref) {
      ClassLoader loader = type.getClassLoader();
      return type.cast(Proxy.newProxyInstance(loader, new Class<?>[] {type, Stub.class}, new StubHandler(type, ref)));
   }

   @Override
   public <T extends ManagedObject> T createStub(Class<T> type, String id) {
      String wsdlName = VmodlTypeMap.Factory.getTypeMap().getVmodlType(type).getWsdlName();
      return createStub(type, new ManagedObjectReference(wsdlName, id, null));
   }

   @Override
   public ProtocolBinding getBinding() {
      return this;
   }

   @Override
   public synchronized void shutdown() {
      if (_http != null) {
         try {
            _http.close();
         } catch (IOException e) {
            // closing only
         }
      }
   }

   @Override
   public synchronized Object getImpl() {
      if (_http == null) {
         HttpConfiguration http = _config.getHttpConfiguration() != null ? _config.getHttpConfiguration()
               : new HttpConfigurationImpl();
         _http = (_config.getHttpConfigurationCompiler() != null ? _config.getHttpConfigurationCompiler()
               : new HttpConfigurationCompilerImpl()).compile(http);
         _http.start();
      }
      return _http;
   }

   @Override
   public Session getSession() {
      return _session;
   }

   @Override
   public Session createSession(String id) {
      return () -> id;
   }

   @Override
   public void setSession(Session session) {
      _session = session;
   }

   @Override
   public void clearSession() {
      _session = null;
   }

   private final class StubHandler implements InvocationHandler {

      private final Class<? extends ManagedObject> _type;
      private final ManagedObjectReference _ref;
      private volatile RequestContext _context;

      StubHandler(Class<? extends ManagedObject> type, ManagedObjectReference ref) {
         _type = type;
         _ref = ref;
      }

      @Override
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
         switch (method.getName()) {
            case "_getRef":
               return _ref;
            case "_setRequestContext":
            case "setRequestContext":
               _context = (RequestContext) args[0];
               return null;
            case "_getRequestContext":
               return _context;
            case "_getResponseContext":
            case "getResponseContext":
               return null;
            case "_getManagedObjectClass":
               return _type;
            case "equals":
               return args[0] instanceof ManagedObject && _ref.equals(((ManagedObject) args[0])._getRef());
            case "hashCode":
               return _ref.hashCode();
            case "toString":
               return _ref.toString();
            default:
               return call(method, args == null ? new Object[0] : args);
         }
      }

      private Object call(Method method, Object[] args) throws Throwable {
         Class<?>[] params = method.getParameterTypes();
         boolean async = params.length > 0 && Future.class.isAssignableFrom(params[params.length - 1]);
         int count = async ? params.length - 1 : params.length;
         String[] types = new String[count];
         for (int i = 0; i < count; i++) {
            types[i] = params[i].getName();
         }
         RequestContext context = _context;
         SignInfoImpl sign = context == null ? null : context.getSignInfo();
         Map<String, Object> entries = new HashMap<>();
         if (context != null) {
            context.forEach((k, v) -> {
               if (v instanceof Serializable) {
                  entries.put(k, v);
               }
            });
         }
         Session session = _session;
         Invocation invocation = new Invocation(_ref, method.getName(), types, Arrays.copyOf(args, count),
               session == null ? null : session.getId(),
               sign == null || sign.getToken() == null ? null : sign.getToken().toXml(), entries);
         CompletableFuture<Object> result = send(invocation, _type.getClassLoader());
         if (async) {
            @SuppressWarnings("unchecked")
            Future<Object> future = (Future<Object>) args[count];
            Executor executor = _config.getExecutor() != null ? _config.getExecutor() : DEFAULT_EXECUTOR;
            result.whenComplete((value, error) -> executor.execute(() -> {
               if (error == null) {
                  future.set(value);
               } else {
                  future.setException(error instanceof Exception ? (Exception) error : new RuntimeException(error));
               }
            }));
            return null;
         }
         try {
            return result.get();
         } catch (ExecutionException e) {
            throw e.getCause();
         }
      }
   }

   private CompletableFuture<Object> send(Invocation invocation, ClassLoader loader) {
      CompletableFuture<Object> result = new CompletableFuture<>();
      HttpPost post = new HttpPost(_url);
      try {
         post.setEntity(new ByteArrayEntity(Invocation.write(invocation)));
         ((CloseableHttpAsyncClient) getImpl()).execute(HttpAsyncMethods.create(URIUtils.extractHost(_url), post),
               HttpAsyncMethods.createConsumer(), HttpClientContext.create(), answer(result, loader));
      } catch (IOException e) {
         result.completeExceptionally(new TransportProtocolException("Cannot send '" + invocation.method + "'", e));
      } catch (RuntimeException e) {
         result.completeExceptionally(ClientExceptionTranslator.translate(e));
      }
      return result;
   }

   /** Completes the result with the answer's result or fault, keeping a session id the answer brings. */
   private FutureCallback<HttpResponse> answer(CompletableFuture<Object> result, ClassLoader loader) {
      return new FutureCallback<HttpResponse>() {
         @Override
         public void completed(HttpResponse response) {
            int status = response.getStatusLine().getStatusCode();
            if (status != 200) {
               result.completeExceptionally(new UnexpectedStatusCodeException("Status " + status + " from " + _url));
               return;
            }
            try {
               Invocation.Response answer =
                     (Invocation.Response) Invocation.read(EntityUtils.toByteArray(response.getEntity()), loader);
               if (answer.sessionId != null) {
                  _session = answer.sessionId.isEmpty() ? null : createSession(answer.sessionId);
               }
               if (answer.fault != null) {
                  result.completeExceptionally(answer.fault);
               } else {
                  result.complete(answer.result);
               }
            } catch (IOException | ClassNotFoundException | RuntimeException e) {
               result.completeExceptionally(new TransportProtocolException("Invalid answer from " + _url, e));
            }
         }

         @Override
         public void failed(Exception error) {
            result.completeExceptionally(ClientExceptionTranslator.translate(error));
         }

         @Override
         public void cancelled() {
            result.completeExceptionally(new CancellationException());
         }
      };
   }
}
