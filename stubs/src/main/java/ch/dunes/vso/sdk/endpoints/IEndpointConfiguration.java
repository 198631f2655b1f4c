/*
 * Stand-in for the workflow host's plug-in API: one stored configuration entry of a plug-in, a set
 * of named values.
 */
package ch.dunes.vso.sdk.endpoints;

public interface IEndpointConfiguration {

   String getId();

   /** The value as text, or null when it is not set. */
   String getString(String key);

   Integer getAsInteger(String key);

   Boolean getAsBoolean(String key);

   void setString(String key, String value);

   void setInt(String key, int value);

   /** Sets a value that the host keeps encrypted. */
   void setPassword(String key, String value);

   /** A value set by setPassword, or null when it is not set. */
   String getPassword(String key);
}
