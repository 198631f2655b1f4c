/* Stand-in for the workflow host's plug-in API: a user token that carries a SAML token. */
package ch.dunes.vso.sdk.api;

public interface ISamlToken extends IUserToken {

   Object getSamlToken();
}
