/* Stand-in for the workflow host's plug-in API: the factory that serves one host connection of a plug-in. */
package ch.dunes.vso.sdk.api;

public interface IPluginFactory {
}
