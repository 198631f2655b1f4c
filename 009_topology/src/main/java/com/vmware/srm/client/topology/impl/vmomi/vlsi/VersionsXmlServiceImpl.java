/*
 * Negotiates the VMODL version to use with a server by downloading its versions XML file over an
 * async HTTP client, unmarshalling it with JAXB, and matching the advertised namespace versions
 * against the range this client supports. The constructor derives the file's URL from the server
 * URI and computes the supported chain between a minimum version class and the maximum taken from
 * the VMODL initializer. negotiateVersion chains the GET, a status check, parsing and version
 * selection into one Promise, with HttpResponsePromise bridging the HTTP client's callbacks into
 * it.
 */
package com.vmware.srm.client.topology.impl.vmomi.vlsi;

import com.ctc.wstx.stax.WstxInputFactory;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.PromiseImpl;
import com.vmware.srm.client.topology.impl.utils.Exceptions;
import com.vmware.srm.client.topology.impl.utils.L10N;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.srm.client.topology.impl.vmomi.osgi.VmodlContextInitializer;
import com.vmware.srm.client.topology.impl.vmomi.version.VersionUtils;
import com.vmware.srm.client.topology.impl.vmomi.version.VmomiNamespace;
import com.vmware.srm.client.topology.impl.vmomi.version.VmomiNamespaces;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.exception.TransportProtocolException;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.Validate;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class VersionsXmlServiceImpl<S extends ManagedObject, D extends DataObject>
extends VmomiServiceImpl<S, D> {

   private static final Logger LOGGER = LoggerFactory.getLogger(VersionsXmlServiceImpl.class);

   private static final JAXBContext JAXB_CONTEXT;

   /**
    * Shared by every parse in all instances; its external entity setting is fixed once in the
    * static block below.
    */
   private static final XMLInputFactory XML_INPUT_FACTORY;

   static {
      // A failure to build the JAXB context is rethrown unchecked from the static block, which
      // makes loading this class fail.
      try {
         JAXB_CONTEXT = JAXBContext.newInstance(VmomiNamespaces.class);
      } catch (JAXBException e) {
         throw Exceptions.getRuntimeException(e);
      }
      XML_INPUT_FACTORY = new WstxInputFactory();
      // Disable reference of any external entities
      XML_INPUT_FACTORY.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
   }

   /**
    * Adapts the async client's FutureCallback to a Promise: completion sets the result, failure
    * sets the error, and cancellation becomes a CancellationException error.
    */
   private static final class HttpResponsePromise extends PromiseImpl<HttpResponse>
   implements FutureCallback<HttpResponse> {
      @Override
      public void cancelled() {
         setError(new CancellationException());
      }

      @Override
      public void completed(HttpResponse result) {
         setResult(result);
      }

      @Override
      public void failed(Exception exc) {
         setError(exc);
      }
   }

   /**
    * Built from the server's scheme, host and port with versionsXmlPath as the path; any user
    * info, query or fragment of the server URI is dropped.
    */
   private final URI _versionsXmlUrl;
   private final VmodlVersion _maxSupportedVersion;
   /**
    * Ordered chain from VersionUtils between the minimum and maximum version classes; pickVersion
    * accepts only versions found in this list.
    */
   private final List<VmodlVersion> _supportedVersions;
   private final CloseableHttpAsyncClient _httpClient;

   public VersionsXmlServiceImpl(URI server,
         HttpConfiguration httpConfiguration,
         VmodlContextInitializer vmodlInitializer,
         Class<? extends Annotation> minSupportedVersionClass,
         TokenProvider provider,
         ManagedObjectReference siRef,
         String serverDescription,
         String versionsXmlPath,
         CloseableHttpAsyncClient httpClient) {
      super(server, httpConfiguration, vmodlInitializer, provider, siRef, serverDescription);
      Validate.notEmpty(versionsXmlPath, "versionsXmlPath");
      try {
         // `versions.xml` file is not a managed object so URI is generated from server URI
         _versionsXmlUrl = new URI(server.getScheme(), null, server.getHost(), server.getPort(), versionsXmlPath,
               null, null);
      } catch (URISyntaxException e) {
         throw new RuntimeException("Unable to create xml versions URI.", e);
      }
      // getVersionMap comes from the base class, so these lookups rely on the super constructor
      // having run first.
      VmodlVersionMap versionMap = getVersionMap();
      Class<? extends Annotation> maxSupportedVersionClass = vmodlInitializer.getVersionClass();
      _maxSupportedVersion = versionMap.getVersion(maxSupportedVersionClass);
      _supportedVersions = VersionUtils.getSupportedVersionsChain(
            maxSupportedVersionClass, minSupportedVersionClass, versionMap);
      _httpClient = httpClient;
   }

   @Override
   protected Promise<VmodlVersion> negotiateVersion() {
      // A non-200 status and any parse error are turned into runtime exceptions thrown from the
      // mapping step, after the download has finished.
      return doGet()
            .thenApply(response -> {
               int code = response.getStatusLine().getStatusCode();
               if (code != 200) {
                  String msg =
                        L10N.localize("versionsXmlServiceImpl.unableToDownload",
                        this, response.getStatusLine());
                  throw new TransportProtocolException(msg);
               }
               VmomiNamespaces namespaces;
               try {
                  namespaces = parseEntity(response.getEntity());
               } catch (JAXBException | XMLStreamException | IOException e) {
                  throw Exceptions.getRuntimeException(e);
               }
               return pickVersion(namespaces);
            });
   }

   /**
    * The request is sent asynchronously; the returned promise completes when the client invokes
    * one of the callbacks.
    */
   private Promise<HttpResponse> doGet() {
      HttpGet request = new HttpGet(_versionsXmlUrl);
      HttpResponsePromise result = new HttpResponsePromise();
      _httpClient.execute(request, result);
      return result;
   }

   /**
    * @param entity versions.xml file
    * @return parsed xml
    */
   private static VmomiNamespaces parseEntity(HttpEntity entity)
         throws JAXBException, IOException, XMLStreamException {

      VmomiNamespaces namespaces;
      // try-with-resources closes the entity stream, while the inner finally closes the StAX
      // reader, since closing an XMLStreamReader does not close its underlying stream.
      try (InputStream is = entity.getContent()) {
         XMLStreamReader reader = XML_INPUT_FACTORY.createXMLStreamReader(is);
         try {
            Unmarshaller jaxbUnmarshaller = JAXB_CONTEXT.createUnmarshaller();
            namespaces = (VmomiNamespaces) jaxbUnmarshaller.unmarshal(reader);
         } finally {
            reader.close();
         }
      }
      return namespaces;
   }

   /**
    * Walks namespaces in document order and returns the first match: each namespace's current
    * version is tried, then its prior versions in listed order, and a version counts only if
    * findVersion resolves it and it is in _supportedVersions. Example: current 8.0 with prior
    * versions 7.0 and 6.5, where the chain holds 6.5 and 7.0 but not 8.0, yields 7.0. If no
    * namespace matches, a RuntimeException is thrown.
    */
   private VmodlVersion pickVersion(VmomiNamespaces namespaces) {
      List<VmomiNamespace> nsList = namespaces.namespaces;
      // A null list, when the document has no namespace entries, runs the loop zero times and
      // falls through to the error.
      for (int i = 0; nsList != null && i < nsList.size(); i ++) {
         VmomiNamespace namespace = nsList.get(i);
         VmodlVersionMap supportedVersions = this.getVersionMap();
         // Strips only the first "urn:" occurrence, so "urn:vim25" becomes "vim25" for the version
         // map lookup.
         String ns = namespace.name.replaceFirst("urn:", "");
         String currentVersion = namespace.version;
         // The chain check uses the lookup with false; the lookup with true below, done only when
         // the maximum supported version is internal, replaces the result after that check.
         VmodlVersion result = supportedVersions.findVersion(ns, currentVersion, false);
         if (result != null && _supportedVersions.indexOf(result) != -1) {
            // if current version is supported
            if (_maxSupportedVersion.isInternal()) {
               // Upgrade version to internal if we have internal Jaxb class matched to requested
               // internal version and current server version is internal
               result = supportedVersions.findVersion(ns, currentVersion, true);
            }
            LOGGER.info("Using version '{}' for '{}'", result.getVersionClass(), this);
            return result;
         }
         // Current version is not supported: try to use prior versions
         List<String> priorVersions = namespace.priorVersions;
         if (priorVersions != null && !priorVersions.isEmpty()) {
            for (String pv : priorVersions) {
               result = supportedVersions.findVersion(ns, pv, false);
               if (result == null) {
                  continue;
               }
               int index = _supportedVersions.indexOf(result);
               if (index == -1) {
                  continue;
               }
               if (_maxSupportedVersion.isInternal()) {
                  // Upgrade version to internal if we have internal Jaxb class matched to requested
                  // internal version and current server version is internal
                  result = supportedVersions.findVersion(ns, pv, true);
               }
               LOGGER.info("Using version '{}' for '{}'", result.getVersionClass(), this);
               return result;
            }
         }
      }
      LOGGER.warn("No supported vmodl version found for '{}'", this);
      throw new RuntimeException("No supported vmodl version found for " + this);
   }

}
