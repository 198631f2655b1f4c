/*
 * Searches the users and groups in the domain given by the input that match the input's search
 * text. The work is delegated to UsersUtil.getUsersData together with the request context, and its
 * promise is returned unchanged.
 */
package com.vmware.srm.client.sites.permissions;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.sites.permissions.data.SearchData;

@DrInputType(SearchData.class)
public class SearchedUsersGroupsRequestHandler implements SrmRequestHandler {

   @Override
   public Promise<? extends DrData> handle(DrData input, SrmRequestContext context) {
      // The cast relies on the DrInputType annotation declaring SearchData as this handler's input
      // type.
      SearchData searchData = (SearchData)input;
      return UsersUtil.getUsersData(searchData.getDomainData(),
                                    searchData.getSearchStr(),
                                    context);
   }
}
