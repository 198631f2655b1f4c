/*
 * Pins a VMOMI service to one vmodl version instead of negotiating it. The constructor stores a
 * version annotation class, and negotiateVersion looks that class up in the map returned by
 * getVersionMap. It then gives a resolved promise with the version, or a rejected one when the
 * class has no entry.
 */
package com.vmware.srm.client.topology.impl.vmomi.vlsi;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.srm.client.topology.impl.vmomi.osgi.VmodlContextInitializer;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.lang.annotation.Annotation;
import java.net.URI;

import org.apache.commons.lang.Validate;

public abstract class FixedVersionServiceImpl<S extends ManagedObject, D extends DataObject> extends VmomiServiceImpl<S, D> {

   private final Class<? extends Annotation> _version;

   public FixedVersionServiceImpl(URI server,
                                  HttpConfiguration httpConfiguration,
                                  VmodlContextInitializer vmodlInitializer,
                                  TokenProvider provider,
                                  ManagedObjectReference siRef,
                                  String serverDescription,
                                  Class<? extends Annotation> versionClass) {
      super(server, httpConfiguration, vmodlInitializer, provider, siRef, serverDescription);
      // The check runs after the superclass constructor, so a null class still fails construction,
      // but only once the base service has been set up.
      Validate.notNull(versionClass, "versionClass");
      _version = versionClass;
   }

   @Override
   protected Promise<VmodlVersion> negotiateVersion() {
      VmodlVersion vv = getVersionMap().getVersion(_version);

      // A missing mapping is reported through the returned promise, not thrown, so callers handle
      // it like any other negotiation failure.
      if (vv == null){
         return Promises.reject(new IllegalStateException("Unable to find vmodl version for '" + _version + "'"));
      }

      return Promises.resolve(vv);
   }
}
