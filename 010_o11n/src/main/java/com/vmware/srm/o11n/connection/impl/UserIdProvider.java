/*
 * Resolves a user id from a token by asking each configured extractor in list order, and falls
 * back to the default extractor when none of them applies.
 */
package com.vmware.srm.o11n.connection.impl;

import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.srm.o11n.connection.IUserIdExtractor;
import com.vmware.srm.o11n.connection.IUserIdProvider;

import java.util.List;

public class UserIdProvider implements IUserIdProvider {

   private IUserIdExtractor _defaultExtractor;
   private List<IUserIdExtractor> _extractors;

   public UserIdProvider(IUserIdExtractor defaultExtractor) {
      _defaultExtractor = defaultExtractor;
   }

   public void setExtractors(List<IUserIdExtractor> extractors) {
      _extractors = extractors;
   }

   @Override
   public String getUserId(IUserToken token) {
      // The first applicable extractor wins, so list order sets priority. setExtractors must be
      // called before this method because the loop reads _extractors directly.
      for (IUserIdExtractor extractor : _extractors) {
         if (extractor.isApplicable(token)) {
            return extractor.extractUserId(token);
         }
      }
      return _defaultExtractor.extractUserId(token);
   }
}
