/*
 * Keeps four separate id-to-name lookups: datastores, networks, VMs and pg entries. Each kind
 * lives in its own ConcurrentHashMap, so callers on different threads can store and read names
 * without locking. A put with an id already present replaces the earlier name. A get for an
 * unknown id returns null. ConcurrentHashMap rejects null keys and values with
 * NullPointerException.
 */
package com.vmware.srm.client.impex.configurables;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InventoryNames {

   private final Map<String, String> _datastores = new ConcurrentHashMap<>();
   private final Map<String, String> _networks = new ConcurrentHashMap<>();
   private final Map<String, String> _vms = new ConcurrentHashMap<>();
   private final Map<String, String> _pgs = new ConcurrentHashMap<>();

   public void putDatastore(String id, String name) {
      _datastores.put(id, name);
   }

   public String getDatastore(String id) {
      return _datastores.get(id);
   }

   public void putNetwork(String id, String name) {
      _networks.put(id, name);
   }

   public String getNetwork(String id) {
      return _networks.get(id);
   }

   public void putVm(String id, String name) {
      _vms.put(id, name);
   }

   public String getVm(String id) {
      return _vms.get(id);
   }

   public void putPg(String id, String name) {
      _pgs.put(id, name);
   }

   public String getPg(String id) {
      return _pgs.get(id);
   }
}
