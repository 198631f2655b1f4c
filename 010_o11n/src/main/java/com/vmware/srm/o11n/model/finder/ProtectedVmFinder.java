/*
 * Collects protected VMs from every protection group of every site, with no replication-type
 * filter. Each VM is checked against the query by buildQueryResultForSrmObjects. A site that
 * throws SrmException is logged and skipped while the other sites are still searched.
 */
package com.vmware.srm.o11n.model.finder;

import com.vmware.srm.o11n.connection.ISession;
import com.vmware.srm.o11n.exception.SrmException;
import com.vmware.srm.o11n.model.ProtectedVm;
import com.vmware.srm.o11n.model.ProtectionGroup;
import com.vmware.srm.o11n.model.ScriptingObject;
import com.vmware.srm.o11n.model.Site;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtectedVmFinder extends ScriptingObjectFinder {
   private static final Logger _logger =
         LoggerFactory.getLogger(ProtectedVmFinder.class);

   public ProtectedVmFinder(ISession session) {
      super(session);
   }

   @Override
   public List<ScriptingObject> findAll(String type, String query) {
      List<ScriptingObject> scriptingObjectList = new ArrayList<>();
      for (Site siteScriptingObject : getSiteScriptingObjects()) {
         try {
            for (ProtectionGroup group : siteScriptingObject
                  .getProtectionGroups()) {
               for (ProtectedVm vm : group.getProtectedVm()) {
                  buildQueryResultForSrmObjects(scriptingObjectList, type,
                        vm, query);
               }
            }
         } catch (SrmException e) {
            // VMs added from this site before the exception remain in the result.
            _logger.error("Site {} is inoperable", siteScriptingObject.getName());
         }
      }
      return scriptingObjectList;
   }
}
