/*
 * Implements a monitoring adapter that connects to an SRM server's external API and reports its
 * resources, metrics and relationships. onCollect, onConfigure and onTest each follow the same
 * order of calls: read host, port and credentials into Settings, build a factory and log in, use
 * it, then log out asynchronously and close the factory. The factory trusts the server either by
 * certificate thumbprints or by a truststore, depending on the instance's certificate configs.
 * Collection walks a resource tree breadth-first from a SiteResource and marks cached resources it
 * did not meet as no longer existing.
 */
package com.vmware.srm.vrops;

import com.integrien.alive.common.adapter3.AdapterBase;
import com.integrien.alive.common.adapter3.DiscoveryParam;
import com.integrien.alive.common.adapter3.DiscoveryResult;
import com.integrien.alive.common.adapter3.IdentifierCredentialProperties;
import com.integrien.alive.common.adapter3.Logger;
import com.integrien.alive.common.adapter3.Relationships;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.ResourceStatus;
import com.integrien.alive.common.adapter3.TestParam;
import com.integrien.alive.common.adapter3.config.AdapterConfig;
import com.integrien.alive.common.adapter3.config.CertificateConfig;
import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.integrien.alive.common.adapter3.describe.AdapterDescribe;
import com.integrien.alive.common.util.CommonConstants;
import com.vmware.srm.vcops.connections.utils.CertificateUtils;
import com.vmware.srm.vcops.connections.utils.ExceptionUtils;
import com.vmware.srm.vcops.connections.vmodl.connection.ServerThumbprintVerifier;
import com.vmware.srm.vcops.connections.vmodl.connection.SrmFactory;
import com.vmware.srm.vrops.util.PluginVersion;
import com.vmware.srm.vrops.util.SrmAdapterUtil;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vim.binding.drextapi.ServiceInstance;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.impl.SslUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.Validate;

public class SrmAdapter extends AdapterBase {
	
   /**
    * Holds connection settings that have already been checked; the URL always uses https with the
    * fixed path /vcdr/extapi/sdk on the given host and port.
    */
   private final class Settings {
	    final URI srmUrl;
	    final String username;
	    final String password;

	    Settings(String host, Integer port, String username, String password) throws URISyntaxException {
	       // Validate throws IllegalArgumentException for a null or empty value; callers catch
	       // Exception and report that message.
	       Validate.notEmpty(host, "host");
	       Validate.notNull(port, "port");
	       Validate.notEmpty(username, "username");
	       Validate.notEmpty(password, "password");
	       // The multi-argument URI constructor quotes illegal characters, so a bad host surfaces
	       // here as URISyntaxException.
	       srmUrl = new URI("https", null, host, port, "/vcdr/extapi/sdk", null, null);
	       this.username = username;
	       this.password = password;
      }
   }
   
   /**
    * Returns one thumbprint per certificate, in iteration order; null or empty input gives an
    * empty list, not null.
    */
   private static Collection<String> getThumbprints(Collection<X509Certificate> trustedCerts)
      throws GeneralSecurityException {
      if (trustedCerts == null || trustedCerts.isEmpty()) {
         return Collections.emptyList();
      }
      List<String> result = new ArrayList<>();
      for (X509Certificate cert : trustedCerts) {
         result.add(SslUtil.computeCertificateThumbprint(cert));
      }
      return result;
   }
   
   /**
    * Decodes each configured certificate string through CertificateUtils; one unparsable string
    * fails the whole call.
    */
   private static Collection<X509Certificate> getCertificates(Collection<CertificateConfig> certConfigs)
      throws CertificateException, UnsupportedEncodingException {
      if (certConfigs == null || certConfigs.isEmpty()) {
         return Collections.emptyList();
      }
      List<X509Certificate> result = new ArrayList<>();
      for (CertificateConfig cc : certConfigs) {
         result.add(CertificateUtils.getCertificate(cc.getCertificateString()));
      }
      return result;
   }
   
   /**
    * Certificates are stored under aliases srm_cert_0, srm_cert_1 and so on, so three certificates
    * use indices 0 to 2 and none overwrites another entry.
    */
   private static KeyStore createTrustStore(Collection<X509Certificate> trustedCerts)
      throws GeneralSecurityException, IOException {
      KeyStore result = CertificateUtils.createTrustStore();
      if (trustedCerts == null || trustedCerts.isEmpty()) {
         return result;
      }
      class AliasGen {
         private int index = 0;
         
         String next() {
            return "srm_cert_" + Integer.toString(index++);
         }
      }
      AliasGen gen = new AliasGen();
      for (X509Certificate cert : trustedCerts) {
         result.setCertificateEntry(gen.next(), cert);
      }
      return result;
   }

	/**
	 * Static but reassigned by every constructor call, so all instances share the latest logger.
	 */
	private static Logger _logger = null;
	private final SrmAdapterUtil _adapterUtil;

	/**
	 * Default no-arg constructor
	 */
	public SrmAdapter() {
		// Passes a null name and id through to the two-argument constructor.
		this(null, null);
	}

	public SrmAdapter(String instanceName, Integer instanceId) {
		super(instanceName, instanceId);

		// Setup basic logging
		_logger = Logger.getDefaultLogger(SrmAdapter.class);
		_adapterUtil = new SrmAdapterUtil();
		_logger.info(String.format("Version %s. Build %s.", PluginVersion.getVersion(), PluginVersion.getBuildNumber()));
	}

	/**
	 * Define what resources, resource attributes, and events this adapter will
	 * produce.
	 */
	@Override
	public AdapterDescribe onDescribe() {
		_logger.debug("Inside onDescribe method of SrmAdapter class");
		return _adapterUtil.createAdapterDescribe();
	}

	@Override
	public DiscoveryResult onDiscover(DiscoveryParam discParam) {
		_logger.debug("Inside onDiscover method of SrmAdapter class");
		// Discovery returns only the adapter instance resource; child resources are reported
		// during onCollect.
		return new DiscoveryResult(discParam.getAdapterInstResource());
	}

	@Override
	public void onCollect(ResourceConfig adapterInstResource, Collection<ResourceConfig> monitoringResources) {
      // Building the factory happens in its own try so that a failure returns before the second
      // try, whose finally would otherwise dispose an unassigned factory.
      SrmFactory srmFactory;
		try {
	        srmFactory = createAuthenticatedFactory(getSettings(adapterInstResource));
		} catch (Exception exc) {
			adapterInstResource.setState(CommonConstants.ResourceStateEnum.RESOURCE_STATE_FAILED);
			setResourceStatus(adapterInstResource,
					new LocalizedMsg(exc.getLocalizedMessage()),
					CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_ERROR);
			_logger.warn("Failed to create authenticated srm factory ", exc);
			return;

		}
		
        try {
   	    	DiscoveryResult discoveryResult = new DiscoveryResult(adapterInstResource);
        	collectResult.setDiscoveryResult(discoveryResult);
    	
    		Queue<ResourceInterface> resources = new LinkedList<>();
    		// Indexes every cached monitoring resource by id; visited ones are removed, so what
    		// remains is stale. A duplicate id makes toMap throw, which the outer catch turns into
    		// a failed state.
    		Map<Integer, ResourceConfig> mapResourcesById = adapterCache.getMonitoringResources().stream()
    				.collect(Collectors.toMap(ResourceConfig::getResourceId, Function.identity()));
    		SrmContextData srmContextData = new SrmContextData(srmFactory);
    		SiteResource siteResource = new SiteResource(getAdapterKind(), srmContextData);
    		
    		Relationships relationships = new Relationships();
    		relationships.setRelationships(adapterInstResource.getResourceKey(), Arrays.asList(siteResource.getResourceKey()));
    		discoveryResult.addRelationships(relationships);
    		
    		resources.add(siteResource);
    	
    		// Breadth-first walk; a resource not yet known is only registered for discovery, and
    		// its children are not queued in this cycle.
    		while (!resources.isEmpty()) {
    			ResourceInterface resource = resources.poll();
    			ResourceKey resourceKey = resource.getResourceKey();
    			if (isNewResource(resourceKey)) {
    				discoveryResult.addResource(new ResourceConfig(resourceKey));
    				continue;
    			}
    			resources.addAll(resource.getChildResources());
    			ResourceConfig resourceConfig = getMonitoringResource(resourceKey);
    			// The children of a known key without a monitoring config are already queued, but
    			// it gets no relationships or metrics.
    			if (resourceConfig == null) {
    				continue; // bad resource
    			}
    			// Removing the id marks the resource as still present, so the loop after the walk
    			// skips it.
    			if (mapResourcesById.remove(resourceConfig.getResourceId()) != null) {
    				_logger.info("removing resource configuration: " + resourceConfig.getResourceName());
    			}
         		relationships.setRelationships(resourceKey, resource.getChildResorceKeys());
           		_logger.trace("" + resourceKey + " " + resource.getChildResorceKeys());
    			discoveryResult.addRelationships(relationships);
    			// One resource's metric failure is logged and the walk continues with the rest.
    			try {
    				addMetricData(resourceConfig, resource.getMetricData());
    			} catch (Exception e) {
    				_logger.error("Failed to add metric data for: {}" + resource, e);
    			}
    		}
    		// Each id left over was not reached from the site resource this time and is marked
    		// NOTEXIST.
    		for (ResourceConfig stoppedResourceConfig : mapResourcesById.values()) {
    			_logger.info("setting state to Not Existing of the resource configuration with name:"
    					+ stoppedResourceConfig.getResourceName());
    			changeResourceState(getMonitoringResource(stoppedResourceConfig.getResourceKey()),
    					DiscoveryResult.StateChangeEnum.NOTEXIST);
    		}
		} catch (Exception e) {
			// Any other failure during the walk marks the instance failed; the finally block still
			// logs out.
			_logger.warn("Failed to collect data ", e);
			adapterInstResource.setState(CommonConstants.ResourceStateEnum.RESOURCE_STATE_FAILED);
			return;
		} finally {
		   disposeAuthenticatedFactoryAsync(srmFactory);
		}
	}

	@Override
	public void onConfigure(ResourceStatus resStatus, ResourceConfig adapterInstResource) {
      // Configuration only proves that a login succeeds; the factory is disposed right away.
      SrmFactory srmFactory;
		try {
	        srmFactory = createAuthenticatedFactory(getSettings(adapterInstResource));
	     } catch (Exception e) {
	         adapterInstResource.setState(CommonConstants.ResourceStateEnum.RESOURCE_STATE_FAILED);
	         setResourceStatus(adapterInstResource, new LocalizedMsg(e.getLocalizedMessage()),
	               CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_ERROR);
	         _logger.error(e.getMessage());
	         return;
	      }
      disposeAuthenticatedFactoryAsync(srmFactory);      
      if (_logger.isInfoEnabled()) {
         _logger.info("Inside onConfigure method of SrmAdapter class");
      }
	}

	/**
	 * Called when user presses TEST button in new Adapter Instance dialog. Can
	 * test that communication / credentials is working.
	 */
	@Override
	public boolean onTest(TestParam tp) {
		boolean isValid = true;
		// Bad settings or a failed login make the test fail and carry the exception message back to the dialog.
		SrmFactory srmFactory;
		try {
			srmFactory = createAuthenticatedFactory(getSettings(tp.getAdapterConfig().getAdapterInstResource()));
		} catch (Exception e) {
			isValid = false;
			tp.setErrorMsg(e.getMessage());
			_logger.error("Failed to create authenticated factory", e);
			return isValid;
		}
		// Logout is started but not awaited, so the test reports success once login has worked.
		disposeAuthenticatedFactoryAsync(srmFactory);

		return isValid;
	}

	/**
	 * On a login failure the factory is closed and the original exception rethrown, with any close
	 * failure attached as suppressed. On success the caller owns the factory and must pass it to
	 * disposeAuthenticatedFactoryAsync.
	 */
	private SrmFactory createAuthenticatedFactory(Settings settings) throws Exception {
		SrmFactory srmFactory = createStubFactory(settings.srmUrl);
		try {
			ServiceInstance si = srmFactory.getServiceInstance();
			si.login(settings.username, settings.password, null);
		} catch (Exception exc) {
			try {
				srmFactory.close();
			} catch (Exception nested) {
				exc.addSuppressed(nested);
			}
			throw exc;
		}
		return srmFactory;
	}

	/**
	 * Returns without waiting; the factory is closed in the logout callback whether logout
	 * completes or faults, and a close failure is only logged.
	 */
	private void disposeAuthenticatedFactoryAsync(SrmFactory srmFactory) {
		srmFactory.getServiceInstance().logout(new BlockingFuture<Void>() {
			@Override
			public void set(Void ret) {
				// Completing the future first lets anything waiting on the logout result proceed
				// before the close.
				super.set(ret);
				try {
					srmFactory.close();
				} catch (Exception e) {
					_logger.warn("Failed to dispose factory", e);
				}
			}

			@Override
			public void setException(Exception fault) {
				super.setException(fault);
				try {
					srmFactory.close();
				} catch (Exception e) {
					_logger.warn("Failed to dispose factory", e);
				}
			}
		});

	}

	@Override
    public String getConnectionURL(AdapterConfig ac) {
		Settings settings;
		try {
			settings = getSettings(ac.getAdapterInstResource());
		} catch (Exception e) {
			// Bad or missing settings yield a null URL after logging.
			_logger.error(e);
			return null;
		}
		return settings.srmUrl.toString();
	}
	
    @Override 
    public boolean isResourceRenameAllowed() { 
       return true; 
    }
    
    /**
     * A missing host, port, username or password fails in the Settings constructor with
     * IllegalArgumentException. URISyntaxException is rethrown unchecked through ExceptionUtils.
     */
    private Settings getSettings(ResourceConfig rc) {
        IdentifierCredentialProperties icp = new IdentifierCredentialProperties(adapterLoggerFactory, rc);
        String host = icp.getIdentifier("host");
        Integer port = icp.getIntIdentifier("port");
        String username = icp.getCredential("username");
        String password = icp.getCredential("password");
        try {
		  return new Settings(host, port, username, password);
		} catch (URISyntaxException e) {
			throw ExceptionUtils.getRuntimeException(e);
		}
    }
	
	/**
	 * Thumbprint mode is used unless a certificate config enforces hostname verification. For
	 * example, with two configs where the second enforces it, the flag turns false on the second
	 * and the loop stops. With no configs, thumbprint mode gets an empty list.
	 */
	private SrmFactory createStubFactory(URI srmUrl) {
	      boolean useThumbprints = true;
	      for (CertificateConfig cc : getCertificateMap().values()) {
	         useThumbprints &= !cc.getEnforceHostnameVerification();
	         if (!useThumbprints) {
	            break;
	         }
	      }

	      Collection<X509Certificate> trustedCerts;
	      try {
	         // Checked certificate errors are rethrown unchecked so the callers' catch(Exception)
	         // blocks report them.
	         trustedCerts = getCertificates(getCertificateMap().values());
	      } catch (CertificateException | UnsupportedEncodingException e) {
	         throw ExceptionUtils.getRuntimeException(e);
	      }

	      SrmFactory stubFactory;
	      if (useThumbprints) {
	         Collection<String> thumbprints;
	         try {
	            thumbprints = getThumbprints(trustedCerts);
	         } catch (GeneralSecurityException e) {
	            throw ExceptionUtils.getRuntimeException(e);
	         }
	         // In thumbprint mode the server certificate is matched by thumbprint, and no
	         // truststore is passed.
	         stubFactory = new SrmFactory(srmUrl, new ServerThumbprintVerifier(thumbprints), null);
	      } else {
	         KeyStore trustStore;
	         try {
	            trustStore = createTrustStore(trustedCerts);
	         } catch (GeneralSecurityException | IOException e) {
	            throw ExceptionUtils.getRuntimeException(e);
	         }
	         // Hostname verification mode passes a truststore built from the configured
	         // certificates and no thumbprint verifier.
	         stubFactory = new SrmFactory(srmUrl, null, trustStore);
	      }
	      return stubFactory;
   }

}
