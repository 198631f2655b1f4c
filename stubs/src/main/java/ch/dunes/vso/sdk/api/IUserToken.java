/* Stand-in for the workflow host's plug-in API: the token of the user a plug-in factory serves. */
package ch.dunes.vso.sdk.api;

import java.io.Serializable;

public interface IUserToken extends Serializable {

   /** What the user signed in with, e.g. an SSO token. */
   Object getCredentials();

   String toXml();
}
