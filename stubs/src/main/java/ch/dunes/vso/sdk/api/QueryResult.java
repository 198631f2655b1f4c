/* Stand-in for the workflow host's plug-in API: the objects a finder query found. */
package ch.dunes.vso.sdk.api;

import java.util.List;

public class QueryResult {

   private final List<?> _elements;

   public QueryResult(List<?> elements) {
      _elements = elements;
   }

   public List<?> getElements() {
      return _elements;
   }
}
