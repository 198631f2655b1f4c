/*
 * Stand-in servers: the site parts of a site's SRM: its facts (with its licence), local connection spec and errors,
 * rename, support log bundles, permissions and privileges (on SRM objects and, for Vc, on VC
 * objects, by the VC's roles), advanced settings, placeholder datastores, and per remote site the
 * inventory mapper (folder, resource pool, network, test network and storage policy mappings,
 * recommendations), its peer (placeholder mappings) and the IP subnet rules. Also the VC's user
 * directory. Server tasks run their work at once and end in success or error.
 */
package standin;

import java.lang.reflect.Array;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.vmware.vim.binding.dr.AuthorizationManager;
import com.vmware.vim.binding.dr.DiagnosticManager;
import com.vmware.vim.binding.dr.DiagnosticManager.SystemLogBundleInfo;
import com.vmware.vim.binding.dr.IPMapping;
import com.vmware.vim.binding.dr.InventoryMapper;
import com.vmware.vim.binding.dr.InventoryMapper.MappingRecommendation;
import com.vmware.vim.binding.dr.InventoryMapper.NetworkRecommendation;
import com.vmware.vim.binding.dr.InventoryMapperBase.FolderMapping;
import com.vmware.vim.binding.dr.InventoryMapperBase.NetworkMapping;
import com.vmware.vim.binding.dr.InventoryMapperBase.PlaceholderFolderMapping;
import com.vmware.vim.binding.dr.InventoryMapperBase.PlaceholderNetworkMapping;
import com.vmware.vim.binding.dr.InventoryMapperBase.PlaceholderResourcePoolMapping;
import com.vmware.vim.binding.dr.InventoryMapperBase.PlaceholderStorageProfileMapping;
import com.vmware.vim.binding.dr.InventoryMapperBase.ResourcePoolMapping;
import com.vmware.vim.binding.dr.InventoryMapperBase.StorageProfile;
import com.vmware.vim.binding.dr.InventoryMapperBase.StorageProfileMapping;
import com.vmware.vim.binding.dr.InventoryMapperBase.TestNetworkMapping;
import com.vmware.vim.binding.dr.InventoryMapperPeer;
import com.vmware.vim.binding.dr.IpSubnetMapper;
import com.vmware.vim.binding.dr.IpSubnetMapper.IPSubnetMapping;
import com.vmware.vim.binding.dr.KeyValuePair;
import com.vmware.vim.binding.dr.OptionManager;
import com.vmware.vim.binding.dr.Permission;
import com.vmware.vim.binding.dr.PlaceholderDatastoreManager;
import com.vmware.vim.binding.dr.PlaceholderDatastoreManager.ObjectInfo;
import com.vmware.vim.binding.dr.PlaceholderDatastoreManager.PlaceholderDatastoreInfo;
import com.vmware.vim.binding.dr.PlaceholderDatastoreManager.SuitableDatastoreInfo;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.dr.UserSession;
import com.vmware.vim.binding.dr.fault.DuplicateName;
import com.vmware.vim.binding.dr.fault.NotFound;
import com.vmware.vim.binding.dr.site.ConnectionErrorInfo;
import com.vmware.vim.binding.dr.site.ConnectionSpec;
import com.vmware.vim.binding.dr.site.SiteManager;
import com.vmware.vim.binding.drextapi.LicenseInfo;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.AuthorizationManager.EntityPrivilege;
import com.vmware.vim.binding.vim.AuthorizationManager.PrivilegeAvailability;
import com.vmware.vim.binding.vim.AuthorizationManager.Role;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.Description;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.UserSearchResult;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.option.BoolOption;
import com.vmware.vim.binding.vim.option.IntOption;
import com.vmware.vim.binding.vim.option.LongOption;
import com.vmware.vim.binding.vim.option.OptionDef;
import com.vmware.vim.binding.vim.option.OptionType;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vim.option.StringOption;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

/**
 * Fills a site's store with SRM state when the site is built, and adds the mappers for a partner
 * site when the sites are paired. It then registers handler objects whose methods read and rewrite
 * that store in place. The about info, licence, options and directory set here are fixed values,
 * rather than what a real SRM server and vCenter report.
 */
public final class SrmSites {

   static final String PERMISSION = "permission";
   /** The property of the SRM's service instance that holds its licence. */
   static final String LICENSE = "license";
   static final int ADMIN_ROLE = -1;
   private static final String LOCALOS = "localos";
   private static final String ADMINISTRATORS = "Administrators@vsphere.local";
   private static final AtomicInteger BUNDLES = new AtomicInteger();

   private SrmSites() {
   }

   static void build(Site site) {
      Store store = site.store();
      String guid = site.guid(World.SRM);
      ServiceInstanceContent content = Srm.content(site);
      AboutInfo about = new AboutInfo();
      // The version and build are fixed here, whereas a real SRM server reports those of its
      // installed release.
      about.setVersion("9.0.1");
      about.setBuild("1");
      content.setAbout(about);
      LicenseInfo license = new LicenseInfo();
      license.setEditionKey("srm.standin.vm");
      license.setProductName("SRM stand-in");
      license.setProductVersion(about.getVersion());
      // The licence is a fixed 25-VM one that expires a year after the site is built, whereas a
      // real SRM server reports the licence actually assigned to it.
      license.setTotal(25);
      license.setCostUnit("vm");
      license.setExpiryDate(Calendar.getInstance());
      license.getExpiryDate().add(Calendar.YEAR, 1);
      store.set(Srm.INSTANCE, LICENSE, license);
      content.setExtensionKey("com.vmware.dr.vcDr");
      store.set(content.getSiteManager(), "localConnectionErrors", new ConnectionErrorInfo[0]);
      store.set(content.getSessionManager(), "currentSession",
            (Supplier<UserSession>) () -> new Srm.Sessions().getCurrentSession(Site.currentCall()));
      store.set(Srm.INSTANCE, PERMISSION, adminPermissions(site, store.ref(Srm.INSTANCE)));
      content.setAuthorizationManager(store.add("DrAuthorizationManager", "DrAuthorizationManager", guid));
      content.setDiagnosticManager(store.add("DrDiagnosticManager", "DrDiagnosticManager", guid, "bundles",
            new SystemLogBundleInfo[0]));
      OptionDef[] options = {
         option("localSiteStatus.displayName", "Display name of the local site", new StringOption()),
         option("storage.commandTimeout", "Timeout of storage commands (s)", new IntOption()),
         option("storage.pingInterval", "Interval between storage status checks (s)", new LongOption()),
         option("recovery.checkHostConnection", "Check the host connection before powering on", new BoolOption())};
      OptionValue[] values = {value("localSiteStatus.displayName", content.getSiteName()),
         value("storage.commandTimeout", 300), value("storage.pingInterval", 86400L),
         value("recovery.checkHostConnection", true)};
      content.setOptionManager(store.add("DrOptionManager", "DrOptionManager", guid, "supportedOption", options,
            "setting", values));
      ManagedObjectReference placeholders = store.add("DrPlaceholderDatastoreManager", "DrPlaceholderDatastoreManager",
            guid, "datastores", new ManagedObjectReference[0]);
      store.set(placeholders, "placeholderDatastore", (Supplier<PlaceholderDatastoreInfo[]>) () -> Arrays.stream(
            (ManagedObjectReference[]) store.get(placeholders, "datastores")).map(ds -> placeholderInfo(site, ds))
            .toArray(PlaceholderDatastoreInfo[]::new));
      content.setPlaceholderDatastoreManager(placeholders);
      site.addHandler(SiteManager.class, new Sites());
      site.addHandler(DiagnosticManager.class, new Diagnostics());
      site.addHandler(AuthorizationManager.class, new Authorization());
      site.addHandler(OptionManager.class, new Options());
      site.addHandler(PlaceholderDatastoreManager.class, new Placeholders());
      site.addHandler(InventoryMapper.class, new Mapper());
      site.addHandler(InventoryMapperPeer.class, new MapperPeer());
      site.addHandler(IpSubnetMapper.class, new IpRules());
   }

   /**
    * Gives the remote site (the other site as the site's SRM sees it) its mappers; adds the IP
    * rules (to the recovery manager) and the SRM's operating system capability, once the other
    * parts of the SRM are built.
    */
   static void pair(Site site, Site other, ManagedObjectReference remoteSite) {
      Store store = site.store();
      String guid = site.guid(World.SRM);
      ManagedObjectReference mapper = store.create("DrInventoryMapper", "inventory-mapper", guid);
      ManagedObjectReference peer = store.create("DrInventoryMapperPeer", "inventory-mapper-peer", guid);
      for (Kind kind : Kind.values()) {
         store.set(mapper, kind.property, Array.newInstance(kind.mapping, 0));
         if (kind.placeholder != null) {
            store.set(peer, kind.placeholders, (Supplier<Object[]>) () -> placeholders(site, kind));
         }
      }
      store.set(remoteSite, "inventoryMapper", mapper);
      store.set(remoteSite, "pairedInventoryMapper", peer);
      store.set(remoteSite, "connectionErrors", (Supplier<ConnectionErrorInfo[]>) () -> connectionErrors(store,
            remoteSite));
      ServiceInstanceContent content = Srm.content(site);
      KeyValuePair os = new KeyValuePair();
      os.setKey("os");
      os.setValue("LINUX");
      KeyValuePair[] capability = content.getCapability() == null ? new KeyValuePair[0] : content.getCapability();
      capability = Arrays.copyOf(capability, capability.length + 1);
      capability[capability.length - 1] = os;
      content.setCapability(capability);
      store.set(content.getRecoveryManager(), "ipSubnetMapper", store.add("DrIpSubnetMapper", "DrIpSubnetMapper",
            guid, "ipSubnetMappings", new IPSubnetMapping[0]));
   }

   private static InvalidArgument invalid(String property, String message) {
      InvalidArgument fault = new InvalidArgument(property);
      fault.setMessage(message);
      return fault;
   }

   private static <T extends MethodFault> T fault(T fault, String message) {
      fault.setMessage(message);
      return fault;
   }

   /** Renames the site of the call's SRM; the paired site's SRM sees the new name. */
   static void rename(Call call, String name) {
      Site site = call.site();
      Site peer = SrmStorage.peer(site);
      if (name == null || name.trim().isEmpty()) {
         throw invalid("name", "A site name must not be empty.");
      }
      if (peer != null && name.equals(Srm.content(peer).getSiteName())) {
         throw fault(new DuplicateName(), "The paired site is named '" + name + "'.");
      }
      ServiceInstanceContent content = (ServiceInstanceContent) Srm.content(site).clone();
      content.setSiteName(name);
      call.store().set(Srm.INSTANCE, "content", content);
      for (ManagedObjectReference remote : peer == null ? new ManagedObjectReference[0] : remoteSites(peer)) {
         if (content.getSiteUuid().equals(peer.store().get(remote, "uuid"))) {
            peer.store().set(remote, "name", name);
         }
      }
   }

   private static ManagedObjectReference[] remoteSites(Site site) {
      return (ManagedObjectReference[]) site.store().get(Srm.content(site).getSiteManager(), "remoteSiteList");
   }

   /** The inventory mapper the site keeps for its (one) paired site. */
   private static ManagedObjectReference mapper(Site site) {
      return (ManagedObjectReference) site.store().get(remoteSites(site)[0], "inventoryMapper");
   }

   private static ConnectionErrorInfo[] connectionErrors(Store store, ManagedObjectReference remoteSite) {
      if (Boolean.TRUE.equals(store.get(remoteSite, "connected"))) {
         return new ConnectionErrorInfo[0];
      }
      ConnectionErrorInfo error = new ConnectionErrorInfo();
      error.setServiceProduct("com.vmware.dr");
      error.setServiceType("vcDr");
      error.setServiceUrl("https://" + store.get(remoteSite, "host") + ":" + store.get(remoteSite, "port"));
      error.setError(new MethodFault("The paired site does not answer."));
      error.setDate(Calendar.getInstance());
      return new ConnectionErrorInfo[] {error};
   }

   /** Whether the reference names an object of the site's store, of its server and of the type. */
   private static boolean isA(Site site, ManagedObjectReference ref, Class<?> type) {
      ManagedObjectReference stored = ref == null ? null : site.store().ref(ref);
      Class<?> storedType = stored == null ? null : site.typeClass(stored.getType());
      return stored != null && Objects.equals(stored.getServerGuid(), ref.getServerGuid()) && storedType != null
            && type.isAssignableFrom(storedType);
   }

   private static Object field(Object target, String name) {
      try {
         return target.getClass().getField(name).get(target);
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException(e);
      }
   }

   private static void setField(Object target, String name, Object value) {
      try {
         target.getClass().getField(name).set(target, value);
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException(e);
      }
   }

   /** The name of an object, or of a storage profile (by its policy), of the site. */
   private static String name(Site site, Object object) {
      if (object instanceof StorageProfile) {
         Object policy = site.store().get(new ManagedObjectReference(Vc.PROFILE,
               ((StorageProfile) object).getProfileId(), null), "content");
         return policy == null ? null : ((Profile) policy).getName();
      }
      ManagedObjectReference ref = (ManagedObjectReference) object;
      return ref == null || site.store().ref(ref) == null ? null : (String) site.store().get(ref, "name");
   }

   /** The Admin role on the entity for the site's user. */
   static Permission[] adminPermissions(Site site, ManagedObjectReference entity) {
      Permission admin = new Permission();
      admin.setEntity(entity);
      admin.setPrincipal(site.user());
      admin.setRoleId(ADMIN_ROLE);
      admin.setPropagate(true);
      return new Permission[] {admin};
   }

   /** The roles of a VC: the built-in ones and the tagging administrator. */
   static Role[] roles() {
      return new Role[] {role(ADMIN_ROLE, "Admin", "Administrator"),
         role(-2, "ReadOnly", "Read-only", "System.Anonymous", "System.View", "System.Read"),
         role(-3, "View", "View", "System.Anonymous", "System.View"), role(-4, "Anonymous", "Anonymous",
               "System.Anonymous"), role(-5, "NoAccess", "No access"),
         role(1, "TaggingAdmin", "InventoryService.Tagging.TaggingAdmin", "InventoryService.Tagging.CreateTag",
               "InventoryService.Tagging.DeleteTag")};
   }

   private static Role role(int id, String name, String label, String... privileges) {
      Role role = new Role();
      role.setRoleId(id);
      role.setSystem(id < 0);
      role.setName(name);
      Description info = new Description();
      info.setLabel(label);
      info.setSummary(label);
      role.setInfo(info);
      role.setPrivilege(privileges);
      return role;
   }

   /**
    * For each entity (of the site's VC or SRM), whether the user holds each privilege: by the roles
    * of the nearest entity up the parent chain with permissions for the user or a group of the user
    * (on an ancestor only those that propagate); the Admin role holds every privilege.
    */
   static EntityPrivilege[] privileges(Site site, ManagedObjectReference[] entities, String user,
         String[] privilegeIds) {
      Store store = site.store();
      Role[] roles = (Role[]) store.get(Vc.content(site).getAuthorizationManager(), "roleList");
      List<EntityPrivilege> result = new ArrayList<>();
      for (ManagedObjectReference entity : entities) {
         if (!isA(site, entity, Object.class)) {
            throw invalid("entities", "Unknown entity " + entity);
         }
         Set<Integer> held = new HashSet<>();
         ManagedObjectReference current = store.ref(entity);
         for (boolean first = true; current != null && held.isEmpty(); first = false) {
            for (Permission permission : (Permission[]) Objects.requireNonNullElse(store.get(current, PERMISSION),
                  new Permission[0])) {
               if ((first || permission.isPropagate()) && isPrincipalOf(site, permission.getPrincipal(), user)) {
                  held.add(permission.getRoleId());
               }
            }
            Object parent = store.get(current, current.getServerGuid().equals(site.guid(World.SRM))
                  ? "parentEntity" : "parent");
            current = parent != null ? (ManagedObjectReference) parent : current.getServerGuid().equals(
                  site.guid(World.SRM)) && !current.equals(store.ref(Srm.INSTANCE)) ? store.ref(Srm.INSTANCE) : null;
         }
         EntityPrivilege privilege = new EntityPrivilege();
         privilege.setEntity(entity);
         privilege.setPrivAvailability(Arrays.stream(privilegeIds).map(id -> {
            PrivilegeAvailability availability = new PrivilegeAvailability();
            availability.setPrivId(id);
            availability.setGranted(held.contains(ADMIN_ROLE) || Arrays.stream(roles).anyMatch(role ->
                  held.contains(role.getRoleId()) && Arrays.asList(role.getPrivilege()).contains(id)));
            return availability;
         }).toArray(PrivilegeAvailability[]::new));
         result.add(privilege);
      }
      return result.toArray(new EntityPrivilege[0]);
   }

   private static boolean isPrincipalOf(Site site, String principal, String user) {
      return principal.equalsIgnoreCase(user) || directory(site).stream().anyMatch(entry -> entry.isGroup()
            && entry.getPrincipal().equalsIgnoreCase(principal) && members(site, entry).contains(user));
   }

   /** The users and groups of the VC's directory: the site's user, the SSO solution users, one group. */
   static List<UserSearchResult> directory(Site site) {
      List<UserSearchResult> result = new ArrayList<>();
      result.add(principal(site.user(), "Administrator", false));
      result.add(principal(ADMINISTRATORS, "Administrators", true));
      result.add(principal("root", "Local administrator", false));
      for (ManagedObjectReference ref : site.store().refs()) {
         if (SsoAdmin.USER.equals(ref.getType())) {
            PrincipalId id = (PrincipalId) site.store().get(ref, "id");
            result.add(principal(id.getName() + "@" + id.getDomain(), null, false));
         }
      }
      return result;
   }

   private static List<String> members(Site site, UserSearchResult group) {
      // Group membership is fixed: only the Administrators group has a member, the site's user,
      // while a real vCenter resolves members from its identity sources.
      return ADMINISTRATORS.equals(group.getPrincipal()) ? List.of(site.user()) : List.of();
   }

   private static UserSearchResult principal(String name, String fullName, boolean group) {
      UserSearchResult result = new UserSearchResult();
      result.setPrincipal(name);
      result.setFullName(fullName);
      result.setGroup(group);
      return result;
   }

   /** The domain of a principal: after the @, else the local OS one (""). */
   static String domain(UserSearchResult principal) {
      int at = principal.getPrincipal().indexOf('@');
      return at < 0 ? "" : principal.getPrincipal().substring(at + 1);
   }

   /** The users and groups of the domain ("localos" or "" for the local OS) matching the search. */
   static UserSearchResult[] search(Site site, String domain, String text, String belongsToGroup,
         String belongsToUser, boolean exactMatch, boolean findUsers, boolean findGroups) {
      String wanted = LOCALOS.equalsIgnoreCase(domain) ? "" : domain;
      List<UserSearchResult> all = directory(site);
      if (all.stream().noneMatch(p -> domain(p).equalsIgnoreCase(wanted))) {
         throw invalid("domain", "Unknown domain '" + domain + "'.");
      }
      String lower = text == null ? "" : text.toLowerCase();
      return all.stream().filter(p -> domain(p).equalsIgnoreCase(wanted) && (p.isGroup() ? findGroups : findUsers))
            .filter(p -> exactMatch ? p.getPrincipal().equalsIgnoreCase(text) || p.getPrincipal().toLowerCase()
                  .startsWith(lower + "@") : (p.getPrincipal() + " " + p.getFullName()).toLowerCase().contains(lower))
            .filter(p -> belongsToGroup == null || all.stream().anyMatch(g -> g.isGroup()
                  && g.getPrincipal().equalsIgnoreCase(belongsToGroup) && members(site, g).contains(p.getPrincipal())))
            .filter(p -> belongsToUser == null || p.isGroup() && members(site, p).contains(belongsToUser))
            .toArray(UserSearchResult[]::new);
   }

   private static OptionDef option(String key, String label, OptionType type) {
      OptionDef def = new OptionDef();
      def.setKey(key);
      def.setLabel(label);
      def.setSummary(label);
      def.setOptionType(type);
      return def;
   }

   private static OptionValue value(String key, Object value) {
      OptionValue option = new OptionValue();
      option.setKey(key);
      option.setValue(value);
      return option;
   }

   private static PlaceholderDatastoreInfo placeholderInfo(Site site, ManagedObjectReference datastore) {
      PlaceholderDatastoreInfo info = new PlaceholderDatastoreInfo();
      info.setKey(datastore);
      info.setName(name(site, datastore));
      ObjectInfo[] hosts = hosts(site, datastore).stream().map(host -> {
         ObjectInfo object = new ObjectInfo();
         object.setKey(host);
         object.setName(name(site, host));
         return object;
      }).toArray(ObjectInfo[]::new);
      info.setVisibleTo(hosts);
      info.setStatus(hosts.length == 0 ? "red" : "green");
      return info;
   }

   /** The hosts that see the datastore. */
   private static List<ManagedObjectReference> hosts(Site site, ManagedObjectReference datastore) {
      return site.store().refs().stream().filter(ref -> "HostSystem".equals(ref.getType()) && Arrays.asList(
            (ManagedObjectReference[]) Objects.requireNonNullElse(site.store().get(ref, "datastore"),
                  new ManagedObjectReference[0])).contains(datastore)).collect(Collectors.toList());
   }

   public static final class Sites {
      public ConnectionSpec getLocalConnectionSpec(Call call) {
         Site site = call.site();
         URI lookup = site.url(Lookup.PATH);
         ConnectionSpec spec = new ConnectionSpec();
         spec.setAddress(lookup.getHost());
         spec.setPort(lookup.getPort());
         spec.setThumbprint(Sts.thumbprint(Sts.tlsCertificate()));
         spec.setVcInstanceId(Vc.content(site).getAbout().getInstanceUuid());
         return spec;
      }
   }

   public static final class Diagnostics {
      /** The task's result is the info of a new bundle of the SRM's state (one line per object). */
      public ManagedObjectReference generateSystemLogBundle(Call call) {
         return SrmStorage.task(call, "dr.DiagnosticManager.generateSystemLogBundle", () -> {
            // No logs are collected and no archive is written, unlike a real SRM server, which
            // gathers its log files into a bundle that can be downloaded. The size given is only
            // the byte length of the store's object keys joined by newlines.
            String text = call.store().refs().stream().map(Store::key).collect(Collectors.joining("\n"));
            SystemLogBundleInfo info = new SystemLogBundleInfo();
            info.setKey("srm-support-" + call.site().name() + "-" + BUNDLES.incrementAndGet());
            info.setType("zip");
            info.setSize(text.getBytes(java.nio.charset.StandardCharsets.UTF_8).length);
            call.store().append(call.self(), "bundles", info);
            return info;
         });
      }

      public void deleteSystemLogBundle(Call call, String key) {
         SystemLogBundleInfo[] bundles = (SystemLogBundleInfo[]) call.store().get(call.self(), "bundles");
         SystemLogBundleInfo bundle = Arrays.stream(bundles).filter(b -> b.getKey().equals(key)).findFirst()
               .orElseThrow(() -> fault(new NotFound(), "No log bundle '" + key + "'."));
         call.store().removeFrom(call.self(), "bundles", bundle);
      }
   }

   public static final class Authorization {
      public EntityPrivilege[] hasUserPrivilegeOnEntities(Call call, ManagedObjectReference[] entities,
            String userName, String[] privId) {
         return privileges(call.site(), entities, userName, privId);
      }

      /** Sets (or replaces, per principal) the permissions; each names a role of the VC. */
      public void setEntityPermissions(Call call, ManagedObjectReference entity, Permission[] permissions) {
         ManagedObjectReference stored = entity(call, entity);
         Set<Integer> roles = Arrays.stream((Role[]) call.store().get(Vc.content(call.site())
               .getAuthorizationManager(), "roleList")).map(Role::getRoleId).collect(Collectors.toSet());
         List<Permission> result = new ArrayList<>(Arrays.asList((Permission[]) Objects.requireNonNullElse(
               call.store().get(stored, PERMISSION), new Permission[0])));
         for (Permission permission : permissions) {
            if (!roles.contains(permission.getRoleId())) {
               throw invalid("roleId", "No role " + permission.getRoleId() + ".");
            }
            if (permission.getPrincipal() == null || permission.getPrincipal().isEmpty()) {
               throw invalid("principal", "A permission needs a principal.");
            }
            result.removeIf(p -> p.getPrincipal().equalsIgnoreCase(permission.getPrincipal())
                  && p.isGroup() == permission.isGroup());
            Permission copy = (Permission) permission.clone();
            copy.setEntity(stored);
            result.add(copy);
         }
         call.store().set(stored, PERMISSION, result.toArray(new Permission[0]));
      }

      public void removeEntityPermission(Call call, ManagedObjectReference entity, String user, boolean isGroup) {
         ManagedObjectReference stored = entity(call, entity);
         Permission[] old = (Permission[]) Objects.requireNonNullElse(call.store().get(stored, PERMISSION),
               new Permission[0]);
         Permission[] kept = Arrays.stream(old).filter(p -> !(p.getPrincipal().equalsIgnoreCase(user)
               && p.isGroup() == isGroup)).toArray(Permission[]::new);
         if (kept.length == old.length) {
            throw fault(new NotFound(), "No permission of '" + user + "' on " + entity + ".");
         }
         call.store().set(stored, PERMISSION, kept);
      }

      private static ManagedObjectReference entity(Call call, ManagedObjectReference entity) {
         if (!isA(call.site(), entity, Object.class) || !entity.getServerGuid().equals(call.self().getServerGuid())) {
            throw invalid("entity", "Unknown entity " + entity);
         }
         return call.store().ref(entity);
      }
   }

   public static final class Options {
      /** Replaces the values of supported options; each value must be of its option's type. */
      public void updateValues(Call call, OptionValue[] changedValue) {
         Map<String, OptionType> types = Arrays.stream((OptionDef[]) call.store().get(call.self(), "supportedOption"))
               .collect(Collectors.toMap(OptionDef::getKey, OptionDef::getOptionType));
         Map<String, OptionValue> values = new LinkedHashMap<>();
         for (OptionValue value : (OptionValue[]) call.store().get(call.self(), "setting")) {
            values.put(value.getKey(), value);
         }
         for (OptionValue change : changedValue) {
            OptionType type = types.get(change.getKey());
            Class<?> valueClass = type instanceof IntOption ? Integer.class : type instanceof LongOption ? Long.class
                  : type instanceof BoolOption ? Boolean.class : String.class;
            if (type == null || !valueClass.isInstance(change.getValue())) {
               throw invalid(change.getKey(), type == null ? "Unknown setting '" + change.getKey() + "'."
                     : "The setting '" + change.getKey() + "' takes a " + valueClass.getSimpleName() + " value.");
            }
            values.put(change.getKey(), value(change.getKey(), change.getValue()));
         }
         call.store().set(call.self(), "setting", values.values().toArray(new OptionValue[0]));
      }
   }

   public static final class Placeholders {
      /** Adds datastores of the SRM's VC that a host sees. */
      public ManagedObjectReference addDatastore(Call call, ManagedObjectReference[] datastores) {
         return SrmStorage.task(call, "dr.PlaceholderDatastoreManager.addDatastore", () -> {
            for (ManagedObjectReference ds : datastores) {
               if (!isA(call.site(), ds, Datastore.class) || hosts(call.site(), ds).isEmpty()) {
                  throw invalid("datastores", "'" + ds.getValue() + "' is no datastore a host sees.");
               }
               if (isPlaceholder(call, ds)) {
                  throw fault(new DuplicateName(), "'" + name(call.site(), ds) + "' is a placeholder datastore.");
               }
               call.store().append(call.self(), "datastores", call.store().ref(ds));
            }
            return null;
         });
      }

      public ManagedObjectReference removeDatastore(Call call, ManagedObjectReference[] datastores) {
         return SrmStorage.task(call, "dr.PlaceholderDatastoreManager.removeDatastore", () -> {
            for (ManagedObjectReference ds : datastores) {
               if (!isPlaceholder(call, ds)) {
                  throw fault(new NotFound(), "'" + ds.getValue() + "' is no placeholder datastore.");
               }
               call.store().removeFrom(call.self(), "datastores", ds);
            }
            return null;
         });
      }

      /** The datastores under the folder (all for null) that a host sees, and whether each is configured. */
      public ManagedObjectReference querySuitableDatastoresForFolder(Call call, ManagedObjectReference folder) {
         return SrmStorage.task(call, "dr.PlaceholderDatastoreManager.querySuitableDatastoresForFolder",
               () -> call.store().refs().stream().filter(ref -> isA(call.site(), ref, Datastore.class)
               && ref.getServerGuid().equals(call.site().guid(World.VC)) && !hosts(call.site(), ref).isEmpty()
               && (folder == null || isUnder(call.store(), ref, folder))).map(ref -> {
                  SuitableDatastoreInfo info = new SuitableDatastoreInfo();
                  info.setKey(ref);
                  info.setName(name(call.site(), ref));
                  info.setPlaceholderDatastore(isPlaceholder(call, ref));
                  return info;
               }).toArray(SuitableDatastoreInfo[]::new));
      }

      private static boolean isPlaceholder(Call call, ManagedObjectReference datastore) {
         return Arrays.asList((ManagedObjectReference[]) call.store().get(call.self(), "datastores"))
               .contains(datastore);
      }

      private static boolean isUnder(Store store, ManagedObjectReference ref, ManagedObjectReference folder) {
         for (Object parent = store.get(ref, "parent"); parent != null; parent = store.get((ManagedObjectReference)
               parent, "parent")) {
            if (Store.key((ManagedObjectReference) parent).equals(Store.key(folder))) {
               return true;
            }
         }
         return false;
      }
   }

   /** The kinds of inventory mappings: the mapper's and its peer's properties, classes, entity type. */
   private enum Kind {
      FOLDER("folderMappings", FolderMapping.class, "placeholderFolderMappings", PlaceholderFolderMapping.class,
            Folder.class),
      RESOURCE_POOL("resourcePoolMappings", ResourcePoolMapping.class, "placeholderResourcePoolMappings",
            PlaceholderResourcePoolMapping.class, ResourcePool.class),
      NETWORK("networkMappings", NetworkMapping.class, "placeholderNetworkMappings", PlaceholderNetworkMapping.class,
            Network.class),
      STORAGE_PROFILE("storageProfileMappings", StorageProfileMapping.class, "placeholderStorageProfileMappings",
            PlaceholderStorageProfileMapping.class, null),
      TEST_NETWORK("testNetworkMappings", TestNetworkMapping.class, null, null, Network.class);

      final String property;
      final Class<?> mapping;
      final String placeholders;
      final Class<?> placeholder;
      final Class<?> entity;

      Kind(String property, Class<?> mapping, String placeholders, Class<?> placeholder, Class<?> entity) {
         this.property = property;
         this.mapping = mapping;
         this.placeholders = placeholders;
         this.placeholder = placeholder;
         this.entity = entity;
      }

      Object primary(Object mapping) {
         return field(mapping, this == TEST_NETWORK ? "key" : "primaryObject");
      }

      Object secondary(Object mapping) {
         return field(mapping, this == TEST_NETWORK ? "testNetwork" : "secondaryObject");
      }

      /** What identifies the mapping: its primary object (a profile by its id). */
      Object key(Object primary) {
         return primary instanceof StorageProfile ? ((StorageProfile) primary).getProfileId() : primary;
      }

      /** Whether the object (reference, or storage profile of the site's policy server) is the site's. */
      boolean isOf(Site site, Object object) {
         if (this == STORAGE_PROFILE) {
            StorageProfile profile = (StorageProfile) object;
            return profile != null && site.store().exists(new ManagedObjectReference(Vc.PROFILE, profile.getProfileId(),
                  null)) && (site.guid(World.VC).equals(profile.getSiteId()) || site.guid("spbm").equals(
                  profile.getSiteId()));
         }
         return isA(site, (ManagedObjectReference) object, entity);
      }

      Object[] get(Store store, ManagedObjectReference mapper) {
         return (Object[]) store.get(mapper, property);
      }

      /** Adds the mappings, each replacing the one of the same primary object. */
      void add(Store store, ManagedObjectReference mapper, Object[] mappings) {
         Map<Object, Object> result = new LinkedHashMap<>();
         for (Object mapping : get(store, mapper)) {
            result.put(key(primary(mapping)), mapping);
         }
         for (Object mapping : mappings) {
            result.remove(key(primary(mapping)));
            result.put(key(primary(mapping)), mapping);
         }
         store.set(mapper, property, result.values().toArray((Object[]) Array.newInstance(this.mapping, 0)));
      }
   }

   /** The mapping of the object in the mapper, or null. */
   private static Object mappingOf(Store store, ManagedObjectReference mapper, Kind kind, Object key) {
      return Arrays.stream(kind.get(store, mapper)).filter(m -> kind.key(kind.primary(m)).equals(key)).findFirst()
            .orElse(null);
   }

   /**
    * The placeholder mappings of a kind at the site: for each object of the paired site that the
    * site's mappings map to, the object of the site that the paired site maps it back to (null
    * while it has none), both with their names.
    */
   private static Object[] placeholders(Site site, Kind kind) {
      Site peer = SrmStorage.peer(site);
      Map<Object, Object> result = new LinkedHashMap<>();
      for (Object mapping : kind.get(site.store(), mapper(site))) {
         Object primary = kind.secondary(mapping);
         Object back = mappingOf(peer.store(), mapper(peer), kind, kind.key(primary));
         Object placeholder = newInstance(kind.placeholder);
         setField(placeholder, "primaryObject", primary);
         setField(placeholder, "secondaryObject", back == null ? null : kind.secondary(back));
         setField(placeholder, "primaryObjectName", name(peer, primary));
         setField(placeholder, "secondaryObjectName", back == null ? null : name(site, kind.secondary(back)));
         result.putIfAbsent(kind.key(primary), placeholder);
      }
      return result.values().toArray((Object[]) Array.newInstance(kind.placeholder, 0));
   }

   private static Object newInstance(Class<?> type) {
      try {
         return type.getConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException(e);
      }
   }

   public static final class Mapper {
      public void addFolderMappings(Call call, FolderMapping[] mappings) {
         add(call, Kind.FOLDER, mappings);
      }

      public void addResourcePoolMappings(Call call, ResourcePoolMapping[] mappings) {
         add(call, Kind.RESOURCE_POOL, mappings);
      }

      public void addNetworkMappings(Call call, NetworkMapping[] mappings) {
         add(call, Kind.NETWORK, mappings);
      }

      public void addStorageProfileMappings(Call call, StorageProfileMapping[] mappings) {
         add(call, Kind.STORAGE_PROFILE, mappings);
      }

      /** Test networks: both objects are the paired site's (the test network null for an isolated one). */
      public void addTestNetworkMappings(Call call, TestNetworkMapping[] mappings) {
         add(call, Kind.TEST_NETWORK, mappings);
      }

      public void removeFolderMappings(Call call, ManagedObjectReference[] primaryObjects) {
         remove(call, Kind.FOLDER, primaryObjects);
      }

      public void removeResourcePoolMappings(Call call, ManagedObjectReference[] primaryObjects) {
         remove(call, Kind.RESOURCE_POOL, primaryObjects);
      }

      public void removeNetworkMappings(Call call, ManagedObjectReference[] primaryObjects) {
         remove(call, Kind.NETWORK, primaryObjects);
      }

      public void removeTestNetworkMappings(Call call, ManagedObjectReference[] keys) {
         remove(call, Kind.TEST_NETWORK, keys);
      }

      public void removeStorageProfileMappings(Call call, String[] primaryProfileIds) {
         remove(call, Kind.STORAGE_PROFILE, primaryProfileIds);
      }

      /** Per VM: the mapped objects of its nearest mapped folder and resource pool, and of its networks. */
      public ManagedObjectReference getMappingRecommendations(Call call, ManagedObjectReference[] vms) {
         return SrmStorage.task(call, "dr.InventoryMapper.getMappingRecommendations", () -> Arrays.stream(vms)
               .map(vm -> {
            if (!isA(call.site(), vm, VirtualMachine.class)) {
               throw invalid("vms", "'" + vm.getValue() + "' is no virtual machine of the site.");
            }
            Store store = call.store();
            MappingRecommendation recommendation = new MappingRecommendation();
            recommendation.setFolder(nearest(store, call.self(), Kind.FOLDER, store.get(vm, "parent")));
            recommendation.setResourcePool(nearest(store, call.self(), Kind.RESOURCE_POOL,
                  store.get(vm, "resourcePool")));
            recommendation.setNetworkRecommendations(Arrays.stream((ManagedObjectReference[]) Objects
                  .requireNonNullElse(store.get(vm, "network"), new ManagedObjectReference[0])).map(network -> {
                     NetworkRecommendation result = new NetworkRecommendation();
                     result.setPrimaryNetwork(network);
                     result.setSecondaryNetwork(nearest(store, call.self(), Kind.NETWORK, network));
                     return result;
                  }).toArray(NetworkRecommendation[]::new));
            return recommendation;
         }).toArray(MappingRecommendation[]::new));
      }

      private static ManagedObjectReference nearest(Store store, ManagedObjectReference mapper, Kind kind,
            Object object) {
         for (Object current = object; current != null; current = store.get((ManagedObjectReference) current,
               "parent")) {
            Object mapping = mappingOf(store, mapper, kind, current);
            if (mapping != null) {
               return (ManagedObjectReference) kind.secondary(mapping);
            }
         }
         return null;
      }

      /** Primary objects are the site's, secondary ones the paired site's (test networks: both). */
      private static void add(Call call, Kind kind, Object[] mappings) {
         Site peer = SrmStorage.peer(call.site());
         for (Object mapping : mappings) {
            Object primary = kind.primary(mapping);
            Object secondary = kind.secondary(mapping);
            if (!kind.isOf(kind == Kind.TEST_NETWORK ? peer : call.site(), primary)) {
               throw invalid("primaryObject", "Not a " + kind.property + " source of the site: " + primary);
            }
            if (!(kind == Kind.TEST_NETWORK && secondary == null) && !kind.isOf(peer, secondary)) {
               throw invalid("secondaryObject", "Not a " + kind.property + " target of the paired site: " + secondary);
            }
         }
         kind.add(call.store(), call.self(), mappings);
      }

      private static void remove(Call call, Kind kind, Object[] keys) {
         List<Object> mappings = new ArrayList<>(Arrays.asList(kind.get(call.store(), call.self())));
         for (Object key : keys) {
            Object mapping = mappingOf(call.store(), call.self(), kind, key);
            if (mapping == null) {
               throw fault(new NotFound(), "No " + kind.property + " of " + key + ".");
            }
            mappings.remove(mapping);
         }
         call.store().set(call.self(), kind.property, mappings.toArray((Object[]) Array.newInstance(kind.mapping, 0)));
      }
   }

   public static final class MapperPeer {
      public void completePlaceholderFolderMapping(Call call, ManagedObjectReference primaryObject,
            ManagedObjectReference secondaryObject) {
         complete(call, Kind.FOLDER, primaryObject, secondaryObject);
      }

      public void completePlaceholderResourcePoolMapping(Call call, ManagedObjectReference primaryObject,
            ManagedObjectReference secondaryObject) {
         complete(call, Kind.RESOURCE_POOL, primaryObject, secondaryObject);
      }

      public void completePlaceholderNetworkMapping(Call call, ManagedObjectReference primaryObject,
            ManagedObjectReference secondaryObject) {
         complete(call, Kind.NETWORK, primaryObject, secondaryObject);
      }

      public void completePlaceholderStorageProfileMapping(Call call, String primaryProfileId,
            StorageProfile secondaryObject) {
         complete(call, Kind.STORAGE_PROFILE, primaryProfileId, secondaryObject);
      }

      /** Maps a placeholder mapping's object of the paired site back to an object of the site there. */
      private static void complete(Call call, Kind kind, Object key, Object secondary) {
         Object placeholder = Arrays.stream(placeholders(call.site(), kind)).filter(p -> kind.key(field(p,
               "primaryObject")).equals(key)).findFirst().orElseThrow(() -> fault(new NotFound(),
               "No placeholder mapping of " + key + "."));
         if (!kind.isOf(call.site(), secondary)) {
            throw invalid("secondaryObject", "Not a " + kind.property + " target of the site: " + secondary);
         }
         Object mapping = newInstance(kind.mapping);
         setField(mapping, "primaryObject", field(placeholder, "primaryObject"));
         setField(mapping, "secondaryObject", secondary);
         Site peer = SrmStorage.peer(call.site());
         kind.add(peer.store(), mapper(peer), new Object[] {mapping});
      }
   }

   public static final class IpRules {
      public IPSubnetMapping[] listIPSubnetMappings(Call call) {
         return (IPSubnetMapping[]) call.store().get(call.self(), "ipSubnetMappings");
      }

      /** The rules of a network of the paired (protected) site recovered to a network of this site. */
      public void addIpMapping(Call call, ManagedObjectReference primaryObject, ManagedObjectReference secondaryObject,
            IPMapping ipMapping) {
         if (!isA(SrmStorage.peer(call.site()), primaryObject, Network.class)) {
            throw invalid("primaryObject", "Not a network of the paired site: " + primaryObject);
         }
         if (!isA(call.site(), secondaryObject, Network.class)) {
            throw invalid("secondaryObject", "Not a network of the site: " + secondaryObject);
         }
         if (ipMapping == null || ipMapping.getRules() == null || ipMapping.getRules().length == 0) {
            throw invalid("ipMapping", "An IP mapping needs a rule.");
         }
         IPSubnetMapping mapping = new IPSubnetMapping();
         mapping.setPrimaryObject(primaryObject);
         mapping.setSecondaryObject(secondaryObject);
         mapping.setIpMapping(ipMapping);
         List<IPSubnetMapping> result = Arrays.stream(listIPSubnetMappings(call))
               .filter(m -> !m.getPrimaryObject().equals(primaryObject)).collect(Collectors.toList());
         result.add(mapping);
         call.store().set(call.self(), "ipSubnetMappings", result.toArray(new IPSubnetMapping[0]));
      }

      public void removeIpMapping(Call call, ManagedObjectReference primaryObject) {
         IPSubnetMapping[] old = listIPSubnetMappings(call);
         IPSubnetMapping[] kept = Arrays.stream(old).filter(m -> !m.getPrimaryObject().equals(primaryObject))
               .toArray(IPSubnetMapping[]::new);
         if (kept.length == old.length) {
            throw fault(new NotFound(), "No IP mapping of " + primaryObject + ".");
         }
         call.store().set(call.self(), "ipSubnetMappings", kept);
      }
   }
}
