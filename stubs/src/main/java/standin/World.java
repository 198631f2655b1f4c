/*
 * Stand-in servers: builds a site in code. Each site gets a property collector, the version files
 * computed from the version annotations of the bindings, and a VC inventory: root folder,
 * datacenter with its vm/host/network/datastore folders, a cluster of two hosts with a root and a
 * child resource pool, two networks, two datastores and four VMs (two in a sub-folder). VC objects
 * carry the VC guid of the site (Site.guid("vc")); names end with the site name. Then its servers:
 * lookup service, SSO (STS and admin), VC, SPBM, inventory service, phone-home, SRM and HMS.
 * connect() registers the servers of two started sites in their lookup services and pairs them.
 */
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

public final class World {

   public static final String VC = "vc";
   public static final String SRM = "srm";
   public static final String HMS = "hms";
   public static final String PROPERTY_COLLECTOR = "propertyCollector";
   public static final String ROOT_FOLDER = "group-d1";
   public static final String DATACENTER = "datacenter-2";

   private World() {
   }

   public static void build(Site site) {
      PropertyCollectorHandler collector = new PropertyCollectorHandler();
      site.addHandler(PropertyCollector.class, collector);
      site.addHandler(PropertyCollector.Filter.class, collector);
      site.addFile("/sdk/vimServiceVersions.xml", () -> versionsXml("vim"));
      site.addFile("/vcdr/vmomi/drversion.xml", () -> versionsXml("dr"));
      site.addFile("/versions/hms-supported-versions.xml", () -> versionsXml("hms"));
      site.store().add(PropertyCollectorHandler.COLLECTOR_TYPE, PROPERTY_COLLECTOR, site.guid(VC));
      vcInventory(site);
      Lookup.build(site);
      SsoAdmin.build(site);
      Vc.build(site);
      Srm.build(site);
      Hms.build(site);
   }

   /** Registers the servers of both started sites in their lookup services and pairs the sites. */
   public static void connect(Site a, Site b) {
      Lookup.register(a);
      Lookup.register(b);
      Srm.pair(a, b);
      Srm.pair(b, a);
      Hms.pair(a, b);
      Hms.pair(b, a);
   }

   private static void vcInventory(Site site) {
      Store store = site.store();
      String guid = site.guid(VC);
      String name = site.name();
      String lower = name.toLowerCase();
      ManagedObjectReference root = store.add("Folder", ROOT_FOLDER, guid, "name", "Datacenters");
      ManagedObjectReference dc = child(store, root, "Datacenter", DATACENTER, "DC-" + name);
      ManagedObjectReference vmFolder = store.add("Folder", "group-v3", guid, "name", "vm", "parent", dc);
      ManagedObjectReference hostFolder = store.add("Folder", "group-h4", guid, "name", "host", "parent", dc);
      ManagedObjectReference netFolder = store.add("Folder", "group-n5", guid, "name", "network", "parent", dc);
      ManagedObjectReference dsFolder = store.add("Folder", "group-s6", guid, "name", "datastore", "parent", dc);
      store.set(dc, "vmFolder", vmFolder);
      store.set(dc, "hostFolder", hostFolder);
      store.set(dc, "networkFolder", netFolder);
      store.set(dc, "datastoreFolder", dsFolder);

      ManagedObjectReference cluster =
            child(store, hostFolder, "ClusterComputeResource", "domain-c7", "Cluster-" + name);
      ManagedObjectReference[] hosts = {
         store.add("HostSystem", "host-8", guid, "name", "esx-" + lower + "1.local", "parent", cluster),
         store.add("HostSystem", "host-9", guid, "name", "esx-" + lower + "2.local", "parent", cluster)};
      ManagedObjectReference rootPool = store.add("ResourcePool", "resgroup-10", guid, "name", "Resources",
            "parent", cluster, "owner", cluster);
      ManagedObjectReference pool = store.add("ResourcePool", "resgroup-11", guid, "name", "Production-" + name,
            "parent", rootPool, "owner", cluster, "resourcePool", new ManagedObjectReference[0]);
      store.append(rootPool, "resourcePool", pool);
      ManagedObjectReference[] networks = {
         child(store, netFolder, "Network", "network-12", "VM Network"),
         child(store, netFolder, "Network", "network-13", "Recovery Network " + name)};
      ManagedObjectReference[] datastores = {
         child(store, dsFolder, "Datastore", "datastore-14", "ds-" + lower + "-1"),
         child(store, dsFolder, "Datastore", "datastore-15", "ds-" + lower + "-2")};
      for (ManagedObjectReference ref : new ManagedObjectReference[] {dc, cluster, hosts[0], hosts[1]}) {
         store.set(ref, "network", networks);
         store.set(ref, "datastore", datastores);
      }
      store.set(cluster, "host", hosts);
      store.set(cluster, "resourcePool", rootPool);
      for (ManagedObjectReference ref : networks) {
         store.set(ref, "host", hosts);
      }

      ManagedObjectReference subFolder = child(store, vmFolder, "Folder", "group-v16", "Protected-" + name);
      for (int i = 1; i <= 4; i++) {
         ManagedObjectReference vmPool = i <= 2 ? pool : rootPool;
         ManagedObjectReference vm = child(store, i <= 2 ? subFolder : vmFolder, "VirtualMachine", "vm-" + (16 + i),
               "vm-" + lower + i);
         store.set(vm, "resourcePool", vmPool);
         store.set(vm, "datastore", new ManagedObjectReference[] {datastores[i % 2]});
         store.set(vm, "network", new ManagedObjectReference[] {networks[0]});
         for (ManagedObjectReference ref : new ManagedObjectReference[] {vmPool, hosts[i % 2], datastores[i % 2],
               networks[0]}) {
            store.append(ref, "vm", vm);
         }
      }
   }

   /** Adds an entity with the name in the folder. */
   private static ManagedObjectReference child(Store store, ManagedObjectReference folder, String type, String id,
         String name) {
      ManagedObjectReference ref = store.add(type, id, folder.getServerGuid(), "name", name, "parent", folder);
      store.append(folder, "childEntity", ref);
      return ref;
   }

   /**
    * The versions file of the vmodl namespace: its newest public version, then the older ones, as
    * loaded from com.vmware.vim.binding.(namespace).
    */
   static String versionsXml(String namespace) {
      VmodlContext context = VmodlContext.createContext("com.vmware.vim.binding." + namespace);
      List<VmodlVersion> versions = new ArrayList<>();
      for (VmodlVersion version : context.getVmodlVersionMap().getVersions()) {
         if (version.getNamespace().equals(namespace) && !version.isInternal()) {
            versions.add(version);
         }
      }
      Map<VmodlVersion, Long> ancestors = new HashMap<>();
      versions.forEach(v -> ancestors.put(v, versions.stream().filter(v::isCompatible).count()));
      versions.sort(Comparator.comparing(ancestors::get, Comparator.reverseOrder()));
      StringBuilder xml = new StringBuilder("<namespaces version=\"1.0\">");
      if (!versions.isEmpty()) {
         xml.append("<namespace><name>urn:").append(namespace).append("</name><version>")
               .append(versions.get(0).getVersionId()).append("</version><priorVersions>");
         versions.stream().skip(1).forEach(v -> xml.append("<version>").append(v.getVersionId()).append("</version>"));
         xml.append("</priorVersions></namespace>");
      }
      return xml.append("</namespaces>").toString();
   }
}
