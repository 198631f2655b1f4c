/*
 * Maps a replication type to the adapter that knows its property layout, creating a new adapter
 * bound to the given view on every call. A type with no case throws UnsupportedOperationException,
 * and a null type makes the switch throw NullPointerException.
 */
package com.vmware.srm.client.groups.issues.adapters;

import com.vmware.dr.client.shared.data.groups.ReplicationType;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

/**
 * Factory for protection group issue adapter.
 */
public class IssueAdapterFactory {

   public static ProtectionGroupIssueAdapter getIssueAdapter(
         ReplicationType replicationType,
         SrmServersView view) {
      switch (replicationType) {
         case Vvol:
            return new VvolProtectionGroupIssueAdapter(view);
         case Hbr:
            return new HbrProtectionGroupIssueAdapter(view);
         case Abr:
            return new AbrProtectionGroupIssueAdapter(view);
         case Sp:
            return new SpProtectionGroupIssueAdapter(view);
         default:
            throw new UnsupportedOperationException();
      }
   }
}
