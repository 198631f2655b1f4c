/* Stand-in for the SSO admin client: where the administration service is and how its certificate is checked. */
package com.vmware.vim.sso.admin.client.vmomi;

import java.lang.annotation.Annotation;
import java.net.URI;

import com.vmware.vim.binding.sso.version.version1;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

public final class VmomiClientConfiguration {

   /** The API versions of the administration service. */
   public enum Version {
      Version1_5(version1.class);

      private final Class<? extends Annotation> _versionClass;

      Version(Class<? extends Annotation> versionClass) {
         _versionClass = versionClass;
      }

      public Class<? extends Annotation> getVersionClass() {
         return _versionClass;
      }
   }

   public static final class SslConfiguration {

      private final ThumbprintVerifier _thumbprintVerifier;

      public SslConfiguration(ThumbprintVerifier thumbprintVerifier) {
         _thumbprintVerifier = thumbprintVerifier;
      }

      public ThumbprintVerifier getThumbprintVerifier() {
         return _thumbprintVerifier;
      }
   }

   public static final class Builder {

      private final URI _serviceUri;
      private final Version _version;
      private SslConfiguration _sslConfiguration;

      public Builder(URI serviceUri, Version version) {
         _serviceUri = serviceUri;
         _version = version;
      }

      public Builder setSslConfiguration(SslConfiguration sslConfiguration) {
         _sslConfiguration = sslConfiguration;
         return this;
      }

      public VmomiClientConfiguration createConfig() {
         return new VmomiClientConfiguration(_serviceUri, _version, _sslConfiguration);
      }
   }

   private final URI _serviceUri;
   private final Version _version;
   private final SslConfiguration _sslConfiguration;

   private VmomiClientConfiguration(URI serviceUri, Version version, SslConfiguration sslConfiguration) {
      _serviceUri = serviceUri;
      _version = version;
      _sslConfiguration = sslConfiguration;
   }

   public URI getServiceUri() {
      return _serviceUri;
   }

   public Version getVersion() {
      return _version;
   }

   public SslConfiguration getSslConfiguration() {
      return _sslConfiguration;
   }
}
