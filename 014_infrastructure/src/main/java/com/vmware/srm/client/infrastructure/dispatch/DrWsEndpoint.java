/*
 * Runs streaming handlers over a web socket. During the handshake, config copies the user's
 * topology into the endpoint configuration's user properties, and onOpen reads it from there.
 * onOpen also creates a control stream for the session and installs a message handler. The first
 * text message starts the handler with the deserialized input and the control stream. Later
 * messages become signals published to that stream, and closing the socket completes it. Handler
 * items are sent one by one under a lock on the session, and the end or failure of the stream
 * closes the socket.
 */
package com.vmware.srm.client.infrastructure.dispatch;

import com.vmware.dr.ui.tools.reactive.impl.StreamImpl;
import com.vmware.srm.client.infrastructure.http.SerializationUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrFaultImpl;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrResponseImpl;
import com.vmware.srm.client.infrastructure.utils.L10N;
import com.vmware.srm.client.infrastructure.websockets.requesthandlers.DrWsRequestHandler;
import com.vmware.srm.client.topology.client.Topology;
import com.vmware.srm.client.topology.client.view.ServersView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.HandshakeResponse;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web socket at /dr/ws/{requestName} for the {@link DrWsRequestHandler}s of the registry. The
 * first message is the handler's input as JSON; later messages are signal names ("Start",
 * "Stop"). Each item of the handler's stream goes to the client as a {@link DrResponseImpl}; a
 * failure goes as a fault, then the socket closes, as it does when the stream completes.
 */
public class DrWsEndpoint extends Endpoint {

   public static final String PATH = "/dr/ws/{requestName}";

   private static final Logger LOGGER = LoggerFactory.getLogger(DrWsEndpoint.class);
   private static final String TOPOLOGY = "topology";
   private static final String CONTROL = "control";

   /** The endpoint's configuration; it takes the user's topology from the HTTP session, else the context. */
   public static ServerEndpointConfig config(ServletContext context) {
      // modifyHandshake runs for every handshake and stores the topology in sec's user properties,
      // which onOpen reads back from its EndpointConfig.
      return ServerEndpointConfig.Builder.create(DrWsEndpoint.class, PATH)
            .configurator(new ServerEndpointConfig.Configurator() {
               @Override
               public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request,
                     HandshakeResponse response) {
                  HttpSession session = (HttpSession) request.getHttpSession();
                  // May be null when no user is logged in; start then rejects the first message.
                  Topology topology = UserSession.getTopology(session, context);
                  sec.getUserProperties().put(TOPOLOGY, topology);
               }
            }).build();
   }

   @Override
   public void onOpen(Session session, EndpointConfig config) {
      Topology topology = (Topology) config.getUserProperties().get(TOPOLOGY);
      String requestName = session.getPathParameters().get("requestName");
      // Created per session and stored under CONTROL, so onClose can complete it.
      StreamImpl<DrWsRequestHandler.Signal> control = new StreamImpl<>();
      session.getUserProperties().put(CONTROL, control);
      session.addMessageHandler(new MessageHandler.Whole<String>() {
         // Per-session flag: only the first message is parsed as handler input.
         private boolean _started;

         @Override
         public void onMessage(String message) {
            try {
               if (_started) {
                  // trim accepts surrounding whitespace such as "Stop\n". valueOf throws
                  // IllegalArgumentException for any other name, and the catch turns that into a
                  // fault and a closed socket.
                  control.publishNext(DrWsRequestHandler.Signal.valueOf(message.trim()));
               } else {
                  _started = true;
                  start(session, topology, requestName, message, control);
               }
            } catch (Exception e) {
               // Any failure while starting or signalling goes to the client as a fault, and then
               // the socket closes.
               fail(session, e);
            }
         }
      });
   }

   /**
    * Completing the control stream tells the handler that no more signals will come, whether the
    * client, fail or close ended the socket.
    */
   @Override
   public void onClose(Session session, CloseReason closeReason) {
      ((StreamImpl<?>) session.getUserProperties().get(CONTROL)).publishComplete();
   }

   @SuppressWarnings("unchecked")
   private static void start(Session session, Topology topology, String requestName,
         String message, StreamImpl<DrWsRequestHandler.Signal> control) throws IOException {
      if (topology == null) {
         throw new IllegalStateException(L10N.localize("error.notLoggedIn"));
      }
      // Uses the default registry and accepts only DrWsRequestHandler instances; a missing handler
      // or any other kind is reported as unknown.
      Object handler = HandlerRegistry.getDefault().getHandler(requestName);
      if (!(handler instanceof DrWsRequestHandler)) {
         throw new Dispatcher.UnknownRequestException(requestName);
      }
      // Unlike the servlet, the message is always parsed. A JSON null yields a null input, which
      // the check below rejects because isInstance(null) is false.
      DrData input = SerializationUtil.getMapper().readValue(message, DrData.class);
      if (Arrays.stream(HandlerRegistry.getInputTypes(handler)).noneMatch(t -> t.isInstance(input))) {
         throw new IllegalArgumentException(L10N.localize("error.wrongInput", requestName,
               input == null ? null : input.getClass().getName()));
      }
      ((DrWsRequestHandler<DrData, ServersView>) handler).handle(input, topology.getView(), control)
            .map(item -> {
               // Each item is sent as soon as the stream emits it.
               send(session, DrResponseImpl.create(item));
               // Items map to null, so the reduce only waits for the stream to end and yields one
               // promise whose outcome decides the close.
               return (Void) null;
            })
            .reduce((Void) null, (a, b) -> null)
            .materialize()
            .onSuccess(outcome -> {
               // A stream failure sends a fault and then closes; normal completion closes without
               // a final message.
               if (!outcome.isSuccessful()) {
                  fail(session, outcome.getError());
               } else {
                  close(session);
               }
            });
   }

   /**
    * send catches IOException itself, so close is still attempted when sending the fault failed.
    */
   private static void fail(Session session, Exception error) {
      LOGGER.warn("Web socket request failed.", error);
      send(session, DrResponseImpl.fault(DrFaultImpl.from(error)));
      close(session);
   }

   private static void send(Session session, DrResponseImpl answer) {
      // The basic remote does not allow overlapping sends, so items and faults sent from different
      // callbacks are serialized on the session.
      synchronized (session) {
         try {
            // The answer is serialized to UTF-8 bytes and decoded back into a String, because
            // sendText takes text.
            session.getBasicRemote().sendText(
                  new String(SerializationUtil.toByteArray(answer), StandardCharsets.UTF_8));
         } catch (IOException e) {
            LOGGER.warn("Failed to send to the web socket.", e);
         }
      }
   }

   private static void close(Session session) {
      try {
         // A failure to close is logged only at debug level and is not rethrown.
         session.close();
      } catch (IOException e) {
         LOGGER.debug("Failed to close the web socket.", e);
      }
   }
}
