/*
 * Lists the recovery plans of every site and passes each to buildQueryResultForSrmObjects with the
 * caller's type and query. A site that throws SrmException is logged by name and skipped, so plans
 * from the other sites are still returned.
 */
package com.vmware.srm.o11n.model.finder;

import com.vmware.srm.o11n.connection.ISession;
import com.vmware.srm.o11n.exception.SrmException;
import com.vmware.srm.o11n.model.RecoveryPlan;
import com.vmware.srm.o11n.model.ScriptingObject;
import com.vmware.srm.o11n.model.Site;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RecoveryPlanFinder extends ScriptingObjectFinder {
   private static final Logger _logger =
         LoggerFactory.getLogger(RecoveryPlanFinder.class);

   public RecoveryPlanFinder(ISession session) {
      super(session);
   }

   @Override
   public List<ScriptingObject> findAll(String type, String query) {
      List<ScriptingObject> scriptingObjectList = new ArrayList<>();
      for (Site siteScriptingObject : getSiteScriptingObjects()) {
         try {
            for (RecoveryPlan plan : siteScriptingObject.getRecoveryPlans()) {
               buildQueryResultForSrmObjects(scriptingObjectList, type, plan,
                     query);
            }
         } catch (SrmException e) {
            // Plans added from this site before the exception stay in the result.
            _logger.error("Site {} is inoperable", siteScriptingObject.getName());
         }
      }
      return scriptingObjectList;
   }
}
