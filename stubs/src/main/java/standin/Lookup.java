/*
 * Stand-in servers: the lookup service of a site. It lists the registrations stored on its
 * ServiceRegistration object (filtered by service type, site id, node id and endpoint type) without
 * login; create and delete must be signed with a valid token. register() adds the site's own servers
 * once its port is known: SSO (admin and STS endpoints), VC, SPBM, inventory service (same site and
 * node), SRM (endpoints of the public and internal APIs, attributes vcInstanceUuid, vmodlVersion,
 * extensionKey) and HMS (named vrms-<hms>--<vc>).
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.vmware.vim.binding.lookup.ServiceContent;
import com.vmware.vim.binding.lookup.ServiceInstance;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.lookup.ServiceRegistration.Attribute;
import com.vmware.vim.binding.lookup.ServiceRegistration.CreateSpec;
import com.vmware.vim.binding.lookup.ServiceRegistration.Endpoint;
import com.vmware.vim.binding.lookup.ServiceRegistration.EndpointType;
import com.vmware.vim.binding.lookup.ServiceRegistration.Filter;
import com.vmware.vim.binding.lookup.ServiceRegistration.Info;
import com.vmware.vim.binding.lookup.ServiceRegistration.ServiceType;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

public final class Lookup {

   public static final String PATH = "/lookupservice/sdk";
   static final ManagedObjectReference REGISTRATION =
         new ManagedObjectReference("LookupServiceRegistration", "ServiceRegistration", null);

   private Lookup() {
   }

   static void build(Site site) {
      ServiceContent content = new ServiceContent();
      content.setServiceRegistration(site.store().add(REGISTRATION.getType(), REGISTRATION.getValue(), null,
            "registrations", new Info[0]));
      site.store().add("LookupServiceInstance", "ServiceInstance", null, "content", content);
      site.addHandler(ServiceInstance.class, new Instance());
      site.addHandler(ServiceRegistration.class, new Registrations());
   }

   /** Registers the servers of the started site. */
   static void register(Site site) {
      String vc = site.guid(World.VC);
      // The service versions of these registrations are fixed strings. A real lookup service keeps
      // whatever versions the registering services give, as create() does here with the version
      // from its spec.
      add(site, info(site, "sso", "7.0.0", "cs.identity", "com.vmware.cis", null,
            endpoint(site, "vmomi", "com.vmware.cis.cs.identity.admin", SsoAdmin.PATH),
            endpoint(site, "wsTrust", "com.vmware.cis.cs.identity.sso", Sts.PATH)));
      add(site, info(site, World.VC, "8.0.0", "vcenterserver", "com.vmware.cis", null,
            endpoint(site, "vmomi", "com.vmware.vim", Vc.PATH)));
      add(site, info(site, "spbm", "8.0.0", "sms", "com.vmware.vim.sms", null,
            endpoint(site, "https", "com.vmware.vim.pbm", "/pbm/sdk")));
      add(site, info(site, "is", "8.0.0", "cs.inventory", "com.vmware.cis", null,
            endpoint(site, "vmomi", "com.vmware.cis.inventory.server", "/invsvc/vmomi/sdk")));
      Info srm = info(site, World.SRM, "9.0.1", "vcDr", "com.vmware.dr", null,
            endpoint(site, "vmomi", "com.vmware.dr.extApi", SrmExt.PATH),
            endpoint(site, "vmomi", "com.vmware.dr.vcDr", Srm.PATH));
      srm.setServiceAttributes(new Attribute[] {new Attribute("vcInstanceUuid", vc),
         new Attribute("vmodlVersion", "/vcdr/vmomi/drversion.xml"), new Attribute("extensionKey", SrmExt.KEY)});
      add(site, srm);
      add(site, info(site, World.HMS, "9.0.1", "com.vmware.vr.vrms", "com.vmware.cis",
            "vrms-" + site.guid(World.HMS) + "--" + vc, endpoint(site, "vmomi", "com.vmware.vim.hms", Hms.PATH)));
   }

   /** The URL of the endpoint of the site's registration of the server (e.g. "vc") and type. */
   static String url(Site site, String server, String type) {
      for (Info info : (Info[]) site.store().get(REGISTRATION, "registrations")) {
         for (Endpoint endpoint : info.getServiceId().equals(site.guid(server)) ? info.getServiceEndpoints()
               : new Endpoint[0]) {
            if (endpoint.getEndpointType().getType().equals(type)) {
               return endpoint.getUrl().toString();
            }
         }
      }
      return null;
   }

   private static Info info(Site site, String server, String version, String type, String product, String name,
         Endpoint... endpoints) {
      Info info = new Info();
      info.setServiceId(site.guid(server));
      info.setServiceVersion(version);
      info.setServiceNameDefault(name != null ? name : server + "-" + site.name().toLowerCase());
      info.setSiteId("site-" + site.name().toLowerCase());
      info.setNodeId(site.guid("node"));
      info.setOwnerId(site.user());
      info.setServiceType(new ServiceType(product, type));
      info.setServiceEndpoints(endpoints);
      return info;
   }

   private static Endpoint endpoint(Site site, String protocol, String type, String path) {
      Endpoint endpoint = new Endpoint();
      endpoint.setUrl(site.url(path));
      endpoint.setEndpointType(new EndpointType(protocol, type));
      endpoint.setSslTrust(new String[] {Sts.base64(Sts.tlsCertificate())});
      return endpoint;
   }

   private static void add(Site site, Info info) {
      site.store().append(REGISTRATION, "registrations", info);
   }

   public static final class Instance {
      @SessionFree
      public ServiceContent retrieveServiceContent(Call call) {
         return (ServiceContent) call.store().get(call.self(), "content");
      }
   }

   public static final class Registrations {
      @SessionFree
      public Info[] list(Call call, Filter filter) {
         List<Info> result = new ArrayList<>();
         for (Info info : (Info[]) call.store().get(call.self(), "registrations")) {
            ServiceType type = filter == null ? null : filter.getServiceType();
            if ((type == null || type.getProduct().equals(info.getServiceType().getProduct())
                  && type.getType().equals(info.getServiceType().getType()))
                  && (filter == null || filter.getSiteId() == null || filter.getSiteId().equals(info.getSiteId()))
                  && (filter == null || filter.getNodeId() == null || filter.getNodeId().equals(info.getNodeId()))
                  && (filter == null || filter.getEndpointType() == null || Arrays.stream(info.getServiceEndpoints())
                        .anyMatch(e -> e.getEndpointType().getType().equals(filter.getEndpointType().getType())))) {
               result.add(info);
            }
         }
         return result.toArray(new Info[0]);
      }

      @SessionFree
      public void create(Call call, String id, CreateSpec spec) {
         Sts.check(call, call.site());
         if (find(call, id) != null) {
            throw new InvalidArgument("serviceId");
         }
         Info info = new Info();
         info.setServiceId(id);
         info.setServiceVersion(spec.getServiceVersion());
         info.setNodeId(spec.getNodeId());
         info.setServiceType(spec.getServiceType());
         info.serviceNameResourceKey = spec.getServiceNameResourceKey();
         info.serviceDescriptionResourceKey = spec.getServiceDescriptionResourceKey();
         info.setOwnerId(spec.getOwnerId());
         info.setServiceAttributes(spec.getServiceAttributes());
         info.setServiceEndpoints(spec.getServiceEndpoints());
         info.setSiteId("site-" + call.site().name().toLowerCase());
         call.store().append(call.self(), "registrations", info);
      }

      @SessionFree
      public void delete(Call call, String id) {
         Sts.check(call, call.site());
         Info info = find(call, id);
         if (info == null) {
            throw new InvalidArgument("serviceId");
         }
         call.store().removeFrom(call.self(), "registrations", info);
      }

      private static Info find(Call call, String id) {
         for (Info info : (Info[]) call.store().get(call.self(), "registrations")) {
            if (info.getServiceId().equals(id)) {
               return info;
            }
         }
         return null;
      }
   }
}
