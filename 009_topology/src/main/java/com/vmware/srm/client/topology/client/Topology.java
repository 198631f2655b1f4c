package com.vmware.srm.client.topology.client;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.view.availability.PairSetup;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.apache.commons.lang.Validate;

/**
 * Is a tool which is intended to store and handle current vSphere topology.
 * It provides a point of view "as it is seen from the specific vCenter".
 */
public interface Topology {

   /**
    * Gets the view of this topology.
    *
    * @param <T> Of sub-types of the view of the topology.
    */
   <T extends ServersView> T getView();

   /** Reloads the Vc topology info from the server. */
   <T extends ServersView> T refresh();

   /** An API for Login to topology.
    * Resolves with the {@link ServersView} of the topology.
    */
   <T extends ServersView> Promise<T> authenticate(String username, String password);

   /** Authenticates by the provided security tokens.
    * For more information, please check {@link #authenticate(String, String)}.
    */
   <T extends ServersView> Promise<T> authenticate(SamlToken userToken, SamlToken solutionToken);

   /** Authenticates as the solution user.
    * For more information, please check {@link #authenticate(String, String)}.
    */
   <T extends ServersView> Promise<T> authenticateWithSolutionUser();

   /** Is alive check to the Vc client.
    */
   boolean isAuthenticated();

   /**
    * Login to VC's Pair by providing its user credentials.
    *
    * @param pairSetup - the pair to trigger login on.
    * @param username - the user name
    * @param password - the password
    * @return - the view of the login-ed VC.
    *
    * @throws LoginFailedException - thrown when authentication cannot be created
    */
   <T extends ServersView> Promise<T> loginPair(
      PairSetup<?> pairSetup,
      String username,
      String password
   ) throws LoginFailedException;

   /**
    * Login to VC's Pair by providing the solution user certificate and private key.
    *
    * @param pairSetup - the pair to trigger login on.
    * @param rsaPublicKey - solution user certificate
    * @param hostRsaPrivateKey - solution user private key
    */
   <T extends ServersView> Promise<T> loginPair(
      PairSetup<?> pairSetup,
      X509Certificate rsaPublicKey,
      PrivateKey hostRsaPrivateKey
   );


   /**
    * Gives the url and guid of the dedicated server for remote login.
    *
    * @param pairServerGuid - the guid of the pair server.
    */
   RemoteLoginServerData getRemoteLoginServer(String pairServerGuid);

   /**
    * Stores the url and guid of the dedicated server for remote login.
    */
   void setRemoteLoginServer(String pairServerGuid, RemoteLoginServerData remoteLoginServerData);

   /**
    * Login to VC's Pair by providing a SAML token.
    *
    * @param pairSetup - the pair to trigger login on.
    */
   <T extends ServersView> Promise<T> loginPair(
      String cookiesString,
      PairSetup<?> pairSetup,
      SamlToken samlToken,
      TokenProvider.RefreshData refreshData
   );

   /** Plain topology exception holder. */
   public class TopologyException extends RuntimeException {
      /**
       * Fixed serial id, so the serialized form stays compatible as long as the fields do not
       * change.
       */
      private static final long serialVersionUID = 4337636643204242951L;

      /**
       * Only the String constructor below uses this type, to give a message-only exception a
       * cause.
       */
      static class SrmRuntimeException extends RuntimeException {
         private static final long serialVersionUID = -6339564630347486700L;

         SrmRuntimeException(String msg) {
            super(msg);
         }
      }

      /**
       * The cause must not be null, since its getLocalizedMessage() is called; that message, which
       * may itself be null, becomes this exception's message.
       */
      public TopologyException(Throwable cause) {
         this(cause.getLocalizedMessage(), cause);
      }

      public TopologyException(String msg, Throwable cause) {
         super(msg, cause);
      }

      /**
       * The text is wrapped in an SrmRuntimeException and passed on as its cause, so getMessage()
       * still returns msg and getCause() is never null.
       */
      public TopologyException(String msg) {
         this(new SrmRuntimeException(msg));
      }
   }

   /** Exception used to notify when VMWare Login have failed. */
   public class LoginFailedException extends TopologyException {
      private static final long serialVersionUID = 4052524765783325367L;

      /**
       * Message and cause both come from the wrapped exception through
       * TopologyException(Throwable).
       */
      public LoginFailedException(Exception cause) {
         super(cause);
      }
   }

   /** Contains data of the remote login server. */
   public class RemoteLoginServerData {
      private final String _pairServerGuid;
      private final String _redirectUrl;

      /**
       * pairServerGuid must be non-null but may be empty, while redirectUrl must be non-null and
       * non-empty; Validate throws IllegalArgumentException otherwise.
       */
      public RemoteLoginServerData(String pairServerGuid, String redirectUrl) {
         Validate.notNull(pairServerGuid, "pairServerGuid");
         Validate.notEmpty(redirectUrl, "redirectUrl");
         _pairServerGuid = pairServerGuid;
         _redirectUrl = redirectUrl;
      }

      public String getPairServerGuid() {
         return _pairServerGuid;
      }

      public String getRedirectUrl() {
         return _redirectUrl;
      }

      @Override
      public String toString() {
         // Each member starts with a newline and goes through StringUtil.indent, so it prints on
         // its own line inside the braces.
         String toString =
            "RemoteLoginServerData {"
               + StringUtil.indent(
                  "\n" + StringUtils.toStringMemberObject("pairServerGuid = ", _pairServerGuid),
                  false
               )
               + ","
               + StringUtil.indent(
                  "\n" + StringUtils.toStringMemberObject("_redirectUrl = ", _redirectUrl),
                  false
               )
               + "\n"
               + "}";
         return toString;
      }
   }

}
