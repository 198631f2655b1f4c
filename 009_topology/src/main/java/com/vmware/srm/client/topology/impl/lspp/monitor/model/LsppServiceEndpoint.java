/*
 * Represents one endpoint of a service as a type, a protocol, a URL and a copy of its SSL trust
 * strings, and turns those strings into X509 certificates on demand. getCertificates goes through
 * an ExecuteOnceOpWrapper around the inner GenCerts task. It either returns the task's certificate
 * set or rethrows the task's stored error as a runtime exception. Equality and hash cover all four
 * fields, while toString leaves the trust strings out.
 */
package com.vmware.srm.client.topology.impl.lspp.monitor.model;

import com.vmware.dr.ui.tools.utilities.ExecuteOnceOpWrapper;
import com.vmware.dr.ui.tools.utilities.HashUtils;
import com.vmware.dr.ui.tools.utilities.OperationWaiter;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.topology.client.Topology;
import com.vmware.srm.client.topology.impl.sso.CertificateUtils;
import com.vmware.srm.client.topology.impl.utils.Exceptions;
import com.vmware.srm.client.topology.impl.utils.L10N;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang.ArrayUtils;

public class LsppServiceEndpoint {
   public final String                   type;
   public final String                   protocol;
   public final URI                      url;
   public final String[]                 sslTrust;

   /**
    * Parses each trust string with CertificateUtils and casts the result to X509Certificate.
    * Either checked parse failure becomes a TopologyException with a localized message built from
    * this endpoint, which abandons the whole set. An empty trust array yields an empty set, and
    * equal certificates collapse into one entry in the HashSet.
    */
   private class GenCerts
      implements Callable<Set<X509Certificate>> {
         @Override
         public Set<X509Certificate> call()
            throws Exception {
            if ( ArrayUtils.isEmpty( sslTrust ) ) {
               return Collections.<X509Certificate>emptySet();
            }

            Set<X509Certificate> certificates = new HashSet<X509Certificate>();

            for ( String ssl : sslTrust ) {
               try {
                  certificates.add( (X509Certificate) CertificateUtils.getCertificate( ssl ) );
               } catch ( CertificateException ce ) {
                  String msg = L10N.localize( "lsppEndpoint.certGenFailed", LsppServiceEndpoint.this );

                  throw new Topology.TopologyException( msg, ce );
               } catch ( UnsupportedEncodingException uee ) {
                  String msg = L10N.localize( "lsppEndpoint.certGenFailed", LsppServiceEndpoint.this );

                  throw new Topology.TopologyException( msg, uee );
               }
            }

            return certificates;
         }
      }

   /**
    * Wraps a GenCerts task; each getCertificates call goes through its invoke method.
    */
   private final ExecuteOnceOpWrapper<Set<X509Certificate>>
                                         _genCerts  = new ExecuteOnceOpWrapper<Set<X509Certificate>>( new GenCerts() );
   private transient Integer             _hashCode;

   /**
    * Package-private, so only code in this package, such as LsppService.createEndpoint, builds
    * endpoints. type, protocol and url must be non-null; a null one throws
    * IllegalArgumentException, which createEndpoint catches.
    */
   LsppServiceEndpoint( final String type,
                        final String protocol,
                        final URI url,
                        final String[] sslTrust ) {
      if ( type == null ) {
         throw new IllegalArgumentException( "type" );
      }

      if ( protocol == null ) {
         throw new IllegalArgumentException( "protocol" );
      }

      if ( url == null ) {
         throw new IllegalArgumentException( "url" );
      }

      this.type = type;
      this.protocol = protocol;
      this.url = url;

      // A null or empty input becomes a fresh zero-length array. Otherwise the array is copied, so
      // later changes by the caller do not alter this endpoint's trust list or its cached hash.
      if ( ArrayUtils.isEmpty( sslTrust ) ) {
         this.sslTrust = new String[0];
      } else {
         this.sslTrust = Arrays.copyOf( sslTrust, sslTrust.length );
      }
   }

   @Override
   public int hashCode() {
      if ( _hashCode == null ) {
         _hashCode = HashUtils.getHashCode( new Object[] { protocol, type, url, sslTrust } );
      }

      return _hashCode;
   }

   @Override
   public boolean equals( final Object obj ) {
      if ( this == obj ) {
         return true;
      }

      if ( obj == null ) {
         return false;
      }

      if ( ! ( obj instanceof LsppServiceEndpoint ) ) {
         return false;
      }

      LsppServiceEndpoint other = (LsppServiceEndpoint) obj;

      return HashUtils.areEqual( type, other.type ) &&
             HashUtils.areEqual( protocol, other.protocol ) &&
             HashUtils.areEqual( url, other.url ) &&
             HashUtils.areEqual( sslTrust, other.sslTrust );
   }

   @Override
   public String toString() {
      Map<String, Object> members = new HashMap();
      members.put( "type", type );
      members.put( "protocol", protocol );
      members.put( "url", url );

      return StringUtils.getToStringValue(
            "LsppService.LsppServiceEndpoint", members );
   }

   /**
    * The returned waiter carries either an error from GenCerts, which is converted here by
    * Exceptions.getRuntimeException, or the certificate set.
    */
   public Set<X509Certificate> getCertificates() {
      OperationWaiter<Set<X509Certificate>> waiter = _genCerts.invoke();

      if ( waiter.getError() != null ) {
         throw Exceptions.getRuntimeException( waiter.getError() );
      } else {
         return waiter.get();
      }
   }
}
