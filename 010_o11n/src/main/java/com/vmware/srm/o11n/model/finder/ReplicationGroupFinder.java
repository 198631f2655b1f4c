/*
 * Finds vVol replication groups across all SRM sites whose names contain the query. For each site
 * it reaches the local SRM server through the site's deployment and walks each fault domain's
 * source replication groups. Each group becomes a ReplicationGroup that the base class filters by
 * name and records in the session inventory under the requested type. A site that raises
 * SrmException is logged and skipped.
 */
package com.vmware.srm.o11n.model.finder;

import com.vmware.srm.o11n.connection.IDeployment;
import com.vmware.srm.o11n.connection.ISession;
import com.vmware.srm.o11n.connection.impl.cis.CisSrmServer;
import com.vmware.srm.o11n.exception.SrmException;
import com.vmware.srm.o11n.model.ReplicationGroup;
import com.vmware.srm.o11n.model.ScriptingObject;
import com.vmware.srm.o11n.model.Site;
import com.vmware.srm.o11n.model.builder.SrmScriptingObjectBuilder;
import com.vmware.vim.binding.drextapi.vvol.DomainInfo;
import com.vmware.vim.binding.drextapi.vvol.ReplicationGroupInfo;
import com.vmware.vim.binding.drextapi.vvol.VvolReplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finder class for replication group objects, current support vVol replication group object.
 */
public class ReplicationGroupFinder extends ScriptingObjectFinder {
   public ReplicationGroupFinder(ISession session) {
      super(session);
   }

   private static final Logger _logger = LoggerFactory.getLogger(ReplicationGroupFinder.class);

   @SuppressWarnings("unchecked")
   @Override
   public List<ScriptingObject> findAll(String type, String query) {
      List<ScriptingObject> scriptingObjectList = new ArrayList<ScriptingObject>();

      Collection<Site> siteScriptingObjectList = getSiteScriptingObjects();
      for (Site siteScriptingObject : siteScriptingObjectList) {
         try {
            IDeployment deployment =
                  siteScriptingObject.getSession().getDeployment(siteScriptingObject.getDeploymentId());
            CisSrmServer srmServer = (CisSrmServer) deployment.getLocalSrmServer();

            VvolReplication vVolReplication = srmServer.getVvolReplication();

            // Null domain or group arrays mean there is nothing to report for that site or domain,
            // so the loop moves on instead of failing.
            if (vVolReplication.getDomains() == null) {
               continue;
            }
            for (DomainInfo faultDomain : vVolReplication.getDomains()) {
               if (faultDomain.getSourceReplicationGroups() == null) {
                  continue;
               }
               for (ReplicationGroupInfo replicationGroup : faultDomain.getSourceReplicationGroups()) {
                  ReplicationGroup rgObject = new ReplicationGroup();
                  rgObject.setFaultDomainId(faultDomain.getId().getId());

                  // The object's id is the device group id and its name is the group name, and it
                  // carries this site's deployment id and session.
                  SrmScriptingObjectBuilder.buildSrmScriptingObject(rgObject,
                        replicationGroup.getReplicationGroup().getDeviceGroupId().getId(), replicationGroup.getName(),
                        siteScriptingObject.getDeploymentId(), siteScriptingObject.getSession());

                  // Matching is a case-insensitive substring test with a null query treated as
                  // empty: query rg keeps Prod-RG1, and the empty query from find keeps every
                  // group.
                  buildQueryResultForSrmObjects(scriptingObjectList, type, rgObject, query);
               }
            }
         } catch (SrmException e) {
            // Groups already added from this site before the failure stay in the result.
            _logger.error("Site {} is inoperable", siteScriptingObject.getName());
         }
      }

      return scriptingObjectList;
   }
}
