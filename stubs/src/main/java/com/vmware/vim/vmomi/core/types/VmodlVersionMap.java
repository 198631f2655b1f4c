/* Stand-in for the vmomi core library: the versions of the loaded vmodl packages and their ancestors. */
package com.vmware.vim.vmomi.core.types;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class VmodlVersionMap {

   private final Set<VmodlVersion> _versions = ConcurrentHashMap.newKeySet();

   void add(VmodlVersion version) {
      if (_versions.add(version)) {
         version.getParentVersion().forEach(this::add);
      }
   }

   public Collection<VmodlVersion> getVersions() {
      return Collections.unmodifiableSet(_versions);
   }

   public VmodlVersion getVersion(Class<?> versionClass) {
      for (VmodlVersion version : _versions) {
         if (version.getVersionClass() == versionClass) {
            return version;
         }
      }
      return null;
   }

   /** The public version with this id, else the internal one. */
   public VmodlVersion findVersion(String namespace, String versionId) {
      VmodlVersion result = findVersion(namespace, versionId, false);
      return result != null ? result : findVersion(namespace, versionId, true);
   }

   public VmodlVersion findVersion(String namespace, String versionId, boolean internal) {
      for (VmodlVersion version : _versions) {
         if (version.getNamespace().equals(namespace) && version.getVersionId().equals(versionId)
               && version.isInternal() == internal) {
            return version;
         }
      }
      return null;
   }
}
