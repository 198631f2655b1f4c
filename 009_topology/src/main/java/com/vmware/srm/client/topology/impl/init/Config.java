/*
 * Reads the h5dr.properties classpath resource, overlays it on built-in defaults, validates the
 * result and stores each parsed value in volatile fields of one shared instance reached through
 * get(). Most getters call init, which invokes the load wrapper _loadOp and calls get on the
 * waiter it returns, so values are requested lazily through that wrapper rather than in the
 * constructor. The HMS and trust store getters instead call ensureLoaded and inspect the error
 * themselves, falling back to defaults or a thread-bound key store when the resource is missing.
 * Static helpers build the lookup service and application URIs from a host and port, and
 * executeWithTrustStore runs a callable with a key store tied to the TRUST_STORE thread-local.
 */
package com.vmware.srm.client.topology.impl.init;

import com.vmware.dr.ui.tools.utilities.ContextApplierImpl;
import com.vmware.dr.ui.tools.utilities.Exceptions;
import com.vmware.dr.ui.tools.utilities.ExecuteOnceOpWrapper;
import com.vmware.dr.ui.tools.utilities.OperationWaiter;
import com.vmware.dr.ui.tools.utilities.ThreadContext;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for getting some configuration parameters.
 *
 */
public class Config {
   /**
    * Config file name.
    */
   public static final String CONFIG_FILE_NAME = "h5dr.properties";

   /**
    * Signals that the properties resource is not on the classpath; load throws it before reading
    * anything, and getHmsServiceType, getHmsExtensionKey and getTrustStore treat it as the one
    * recoverable load error. Being a FileNotFoundException, it is also caught by handlers for
    * IOException.
    */
   public static class NotInitializedException extends FileNotFoundException {
      NotInitializedException(String file) {
         super(file);
      }
   }

   // Properties
   public static final String APP_HOST = "appHost";
   public static final String APP_PORT = "appPort";
   public static final String LSPP_HOST = "lsppHost";
   public static final String LSPP_PORT = "lsppPort";
   public static final String LSPP_THUMBPRINT = "lsppThumbprint";
   public static final String SA_STORE_PATH = "saStorePath";
   public static final String KEY_STORE_NAME = "keyStoreName";
   public static final String KEY_STORE_PASS = "keyStorePass";
   public static final String CERT_ALIAS = "certAlias";
   public static final String RESPONSE_TIMEOUT = "responseTimeout";
   public static final String CONNECT_TIMEOUT = "connectTimeout";
   public static final String LOGS_UI_REQUEST_TIMEOUT = "logsConnectionTimeout";
   public static final String IMPEX_EXPORT_REQUEST_TIMEOUT = "exportSrmConfigTimeout";
   public static final String IMPEX_EXPORT_DELETION_DELAY = "exportSrmConfigDeletionDelay";
   public static final String IMPEX_IMPORT_RETRIES_COUNT = "importSrmConfigRetriesCount";
   public static final String IMPEX_IMPORT_RETRIES_DELAY = "importSrmConfigRetriesDelay";
   public static final String IMPEX_ALLOW_OVERRIDE_PROTECTION_SETTINGS =
      "allowOverrideProtectionSettings";
   public static final String SUPPORT_BUNDLE_REQUEST_TIMEOUT = "supportBundleRequestTimeout";
   public static final String MAX_CONNECTIONS = "maxConnections";
   public static final String MAX_CONNECTIONS_PER_ROUTE = "maxConnectionsPerRoute";
   public static final String SOCKET_TIMEOUT = "socketTimeout";
   public static final String MAX_REQUEST_SIZE = "maxRequestSize";
   public static final String MAX_CONFIG_REPLICATIONS = "maxConfigReplications";
   public static final String CLOUD_DOMAINS = "cloudDomains";
   public static final String ROBO_ENABLED = "roboEnabled";
   public static final String PHONEHOME_ENABLED = "phonehomeEnabled";
   public static final String PHONEHOME_DEV_ENV = "phonehomeDevEnv";
   public static final String SERVER_GUID = "serverGuid";
   public static final String SEGMENT_ENABLED = "segmentEnabled";
   public static final String SEGMENT_APP_URL = "segmentAppURL";
   public static final String INTERCOM_HASH_KEY = "intercomHashKey";
   public static final String INTERCOM_ENABLED = "intercomEnabled";
   private static final String OAUTH2_CLIENT_ID = "oauth2ClientId";
   private static final String OAUTH2_CLIENT_SECRET = "oauth2ClientSecret";
   private static final String VIDM_ENABLED = "vidmEnabled";
   private static final String EXT_REMOTE_LOGIN_ENABLED = "extRemoteLoginEnabled";
   private static final String EXT_REMOTE_LOGIN_REFRESH_INT = "extRemoteLoginRefreshInt";
   private static final String HTTP_PROXY = "httpProxy";
   public static final String LOGGER_MANAGER_ENABLED = "loggerManagerEnabled";
   public static final String LOGGER_MANAGER_PORT = "loggerManagerPort";
   public static final String SRM_VAMI_PORT = "srmVamiPort";
   public static final String HMS_SERVICE_TYPE = "hmsServiceType";
   public static final String HMS_EXTENSION_KEY = "hmsExtensionKey";
   public static final String TRUST_STORE_NAME = "drTrustStoreName";
   public static final String TRUST_STORE_PASS = "drTrustStorePass";
   public static final String SESSION_TIMEOUT = "sessionTimeout";
   public static final String VR_DISABLE_DATASTORE_TAGS = "vrDisableDatastoreTags";
   public static final String VR_DISABLE_DATASTORE_CATEGORY = "vrDisableDatastoreCategory";
   /**
    * Not a property key: the context path that createAppUrl passes to getAppBaseUrl, so the
    * application URI ends in /dr.
    */
   public static final String APP_BASE_PATH = "/dr";

   // Defaults
   public static final Integer DEFAULT_APP_PORT = 443;
   public static final Integer DEFAULT_LSPP_PORT = 443;
   /**
    * 32 * 1024 * 1024 = 33554432; stored as a string in DEFAULTS and parsed back by getIntValue,
    * so it must stay within int range.
    */
   public static final Integer DEFAULT_MAX_REQUEST_SIZE = 32 * 1024 * 1024; // 32MB
   public static final Integer DEFAULT_MAX_CONFIG_REPLICATIONS = 20;

   public static final Integer DEFAULT_MAX_CONNECTIONS = 32;
   public static final Integer DEFAULT_MAX_CONNECTIONS_PER_ROUTE = 16;

   /**
    * The L suffix is needed because an int expression cannot be boxed into Long; 30 * 1000L =
    * 30000 ms.
    */
   public static final Long DEFAULT_CONNECT_TIMEOUT = 30 * 1000L; // (mSec)
   public static final Long DEFAULT_SOCKET_TIMEOUT = 30 * 1000L; // (mSec)
   public static final Long DEFAULT_RESPONSE_TIMEOUT = 60 * 1000L; // 1 min
   /**
    * 2 * 60 * 60 * 1000L = 7200000 ms.
    */
   public static final Long DEFAULT_LOGS_UI_REQUEST_TIMEOUT = 2 * 60 * 60 * 1000L; // 2 hrs
   public static final Long DEFAULT_IMPEX_EXPORT_REQUEST_TIMEOUT = 2 * 60 * 60 * 1000L; // 2 hrs
   /**
    * 10 * 60 * 1000L = 600000 ms; getImpexExportDeletionDelay also substitutes this value when the
    * configured delay is 60000 ms or less.
    */
   public static final Long DEFAULT_IMPEX_EXPORT_DELETION_DELAY = 10 * 60 * 1000L; // 10 mins
   public static final Integer DEFAULT_IMPEX_IMPORT_RETRIES_COUNT = 5;
   /**
    * An Integer rather than a Long like the other delays, so load reads it with getIntValue; 10 *
    * 1000 = 10000 ms.
    */
   public static final Integer DEFAULT_IMPEX_IMPORT_RETRIES_DELAY = 10 * 1000; // 10 seconds

   public static final Boolean DEFAULT_IMPEX_ALLOW_OVERRIDE_PROTECTION_SETTINGS = false;

   public static final Long DEFAULT_SUPPORT_BUNDLE_REQUEST_TIMEOUT = 10 * 60 * 1000L; // 10 mins

   public static final Boolean DEFAULT_LOGGER_MANAGER_ENABLED = false;
   public static final Integer DEFAULT_LOGGER_MANAGER_PORT = 8529;
   public static final Integer DEFAULT_SRM_VAMI_PORT = 5480;

   private static final Logger LOGGER = LoggerFactory.getLogger(Config.class);

   /**
    * Comma-separated; load splits on commas, trims and lowercases each entry and rejects an empty
    * entry, so a trailing comma in a configured value fails the load.
    */
   private static final String DEFAULT_CLOUD_DOMAINS = ".vmc.vmware.com, .vmwarevmc.com, .vmwarevmcgov.com";
   private static final Boolean DEFAULT_ROBO_ENABLED = true;
   private static final Boolean DEFAULT_PHONEHOME_ENABLED = true;
   private static final Boolean DEFAULT_PHONEHOME_DEV_ENV = false;
   private static final String DEFAULT_SERVER_GUID = "00000000-0000-0000-0000-000000000000";
   private static final Boolean DEFAULT_SEGMENT_ENABLED = false;
   private static final String DEFAULT_SEGMENT_APP_URL =
      "https://cdn.segment.com/analytics.js/v1/SEGMENT_WRITE_KEY/analytics.min.js";
   private static final Boolean DEFAULT_INTERCOM_ENABLED = false;
   private static final String DEFAULT_INTERCOM_HASH_KEY = "";

   private static final String DEFAULT_HMS_SERVICE_TYPE = "com.vmware.vr.vrms";
   private static final String DEFAULT_HMS_EXTENSION_KEY = "com.vmware.vcHms";

   private static final String DEFAULT_OAUTH2_CLIENT_ID = "";
   private static final String DEFAULT_OAUTH2_CLIENT_SECRET = "";
   private static final Boolean DEFAULT_VIDM_ENABLED = false;
   private static final Boolean DEFAULT_EXT_REMOTE_LOGIN_ENABLED = false;
   private static final Integer DEFAULT_EXT_REMOTE_LOGIN_REFRESH_INT = 1800;

   private static final Integer DEFAULT_SESSION_TIMEOUT = 120 * 60; //2h

   private static final String DEFAULT_VR_DISABLE_DATASTORE_TAGS = "";
   private static final String DEFAULT_VR_DISABLE_DATASTORE_CATEGORY = "StorageVendor";

   /**
    * Filled by the static block below and afterwards only read, through mergeWithDefaults.
    */
   private static final Properties DEFAULTS = new Properties();
   /**
    * Keys for which the static block sets no default; load requires the first seven to be
    * non-empty, while the trust store name and password are read but optional.
    */
   private static final Set<String> NON_DEFAULTS = new HashSet<>(
      Arrays.asList(APP_HOST, LSPP_HOST,
         LSPP_THUMBPRINT, SA_STORE_PATH,
         KEY_STORE_NAME, KEY_STORE_PASS,
         CERT_ALIAS, TRUST_STORE_NAME,
         TRUST_STORE_PASS)
   );

   /**
    * Scheme used by createAppUrl and compared in getAppBaseUrl to decide whether the default port
    * can be left out.
    */
   private static final String PROTOCOL = "https";

   /**
    * Returns a read-only view, so callers cannot add to or remove from NON_DEFAULTS through it.
    */
   public static Set<String> getNonDefaultProperties() {
      return Collections.unmodifiableSet(NON_DEFAULTS);
   }

   /**
    * Builds a new Properties in which the defaults are copied in first and props second, so for a
    * key in both, props wins; neither DEFAULTS nor props is changed. Example: props holding
    * appPort=8443 gives appPort=8443 with every other default kept.
    */
   public static Properties mergeWithDefaults(Properties props) {
      Map<String, String> defaults = new HashMap<>();

      // The casts hold because the static block stores only String keys and values through
      // setProperty.
      DEFAULTS.forEach((key, value) -> defaults.put((String) key, (String) value));

      Properties result = new Properties();
      result.putAll(defaults);
      result.putAll(props);

      return result;
   }

   static {
      // Every default is stored as a string because load reads values back through
      // Properties.getProperty and parses them; a key added here also needs a field and a parse
      // step in load to have any effect.
      DEFAULTS.setProperty(APP_PORT, DEFAULT_APP_PORT.toString());
      DEFAULTS.setProperty(LSPP_PORT, DEFAULT_LSPP_PORT.toString());
      DEFAULTS.setProperty(RESPONSE_TIMEOUT, DEFAULT_RESPONSE_TIMEOUT.toString());
      DEFAULTS.setProperty(CONNECT_TIMEOUT, DEFAULT_CONNECT_TIMEOUT.toString());
      DEFAULTS.setProperty(LOGS_UI_REQUEST_TIMEOUT, DEFAULT_LOGS_UI_REQUEST_TIMEOUT.toString());
      DEFAULTS.setProperty(MAX_CONNECTIONS, DEFAULT_MAX_CONNECTIONS.toString());
      DEFAULTS.setProperty(MAX_CONNECTIONS_PER_ROUTE, DEFAULT_MAX_CONNECTIONS_PER_ROUTE.toString());
      DEFAULTS.setProperty(SOCKET_TIMEOUT, DEFAULT_SOCKET_TIMEOUT.toString());
      DEFAULTS.setProperty(MAX_REQUEST_SIZE, DEFAULT_MAX_REQUEST_SIZE.toString());
      DEFAULTS.setProperty(IMPEX_EXPORT_REQUEST_TIMEOUT,
         DEFAULT_IMPEX_EXPORT_REQUEST_TIMEOUT.toString());
      DEFAULTS.setProperty(IMPEX_EXPORT_DELETION_DELAY,
         DEFAULT_IMPEX_EXPORT_DELETION_DELAY.toString());
      DEFAULTS.setProperty(IMPEX_IMPORT_RETRIES_COUNT,
         DEFAULT_IMPEX_IMPORT_RETRIES_COUNT.toString());
      DEFAULTS.setProperty(IMPEX_IMPORT_RETRIES_DELAY,
         DEFAULT_IMPEX_IMPORT_RETRIES_DELAY.toString());
      DEFAULTS.setProperty(IMPEX_ALLOW_OVERRIDE_PROTECTION_SETTINGS,
         DEFAULT_IMPEX_ALLOW_OVERRIDE_PROTECTION_SETTINGS.toString());
      DEFAULTS.setProperty(MAX_CONFIG_REPLICATIONS, DEFAULT_MAX_CONFIG_REPLICATIONS.toString());
      DEFAULTS.setProperty(CLOUD_DOMAINS, DEFAULT_CLOUD_DOMAINS);
      DEFAULTS.setProperty(ROBO_ENABLED, DEFAULT_ROBO_ENABLED.toString());
      DEFAULTS.setProperty(PHONEHOME_ENABLED, DEFAULT_PHONEHOME_ENABLED.toString());
      DEFAULTS.setProperty(PHONEHOME_DEV_ENV, DEFAULT_PHONEHOME_DEV_ENV.toString());
      DEFAULTS.setProperty(SEGMENT_ENABLED, DEFAULT_SEGMENT_ENABLED.toString());
      DEFAULTS.setProperty(SEGMENT_APP_URL, DEFAULT_SEGMENT_APP_URL);
      DEFAULTS.setProperty(INTERCOM_ENABLED, DEFAULT_INTERCOM_ENABLED.toString());
      DEFAULTS.setProperty(SERVER_GUID, DEFAULT_SERVER_GUID);
      DEFAULTS.setProperty(OAUTH2_CLIENT_ID, DEFAULT_OAUTH2_CLIENT_ID);
      DEFAULTS.setProperty(OAUTH2_CLIENT_SECRET, DEFAULT_OAUTH2_CLIENT_SECRET);
      DEFAULTS.setProperty(INTERCOM_HASH_KEY, DEFAULT_INTERCOM_HASH_KEY);
      DEFAULTS.setProperty(LOGGER_MANAGER_ENABLED, DEFAULT_LOGGER_MANAGER_ENABLED.toString());
      DEFAULTS.setProperty(LOGGER_MANAGER_PORT, DEFAULT_LOGGER_MANAGER_PORT.toString());
      DEFAULTS.setProperty(SRM_VAMI_PORT, DEFAULT_SRM_VAMI_PORT.toString());
      DEFAULTS.setProperty(HMS_SERVICE_TYPE, DEFAULT_HMS_SERVICE_TYPE);
      DEFAULTS.setProperty(HMS_EXTENSION_KEY, DEFAULT_HMS_EXTENSION_KEY);
      DEFAULTS.setProperty(VIDM_ENABLED, DEFAULT_VIDM_ENABLED.toString());
      DEFAULTS.setProperty(EXT_REMOTE_LOGIN_ENABLED, DEFAULT_EXT_REMOTE_LOGIN_ENABLED.toString());
      DEFAULTS.setProperty(EXT_REMOTE_LOGIN_REFRESH_INT, DEFAULT_EXT_REMOTE_LOGIN_REFRESH_INT.toString());
      DEFAULTS.setProperty(SESSION_TIMEOUT, DEFAULT_SESSION_TIMEOUT.toString());
      DEFAULTS.setProperty(VR_DISABLE_DATASTORE_TAGS, DEFAULT_VR_DISABLE_DATASTORE_TAGS);
      DEFAULTS.setProperty(VR_DISABLE_DATASTORE_CATEGORY, DEFAULT_VR_DISABLE_DATASTORE_CATEGORY);
      DEFAULTS.setProperty(SUPPORT_BUNDLE_REQUEST_TIMEOUT, DEFAULT_SUPPORT_BUNDLE_REQUEST_TIMEOUT.toString());
   }

   /**
    * Per-thread key store handed to ThreadContext by executeWithTrustStore; getTrustStore reads it
    * only when the properties resource was missing, and ThreadLocal.get returns null on a thread
    * where nothing was set.
    */
   private static final ThreadLocal<KeyStore> TRUST_STORE = new ThreadLocal<>();

   public static URI createLsppUrl(String lsppHost, int lsppPort) throws URISyntaxException {
      final String httpsProto = "https";
      Validate.notEmpty(lsppHost, LSPP_HOST);

      // parseServerAuthority forces the authority to be parsed as host and port and throws
      // URISyntaxException when it cannot be.
      return new URI(httpsProto, null, lsppHost, lsppPort == -1 ? DEFAULT_LSPP_PORT : lsppPort,
                   "/lookupservice/sdk",
                   null, null)
              .parseServerAuthority();
   }

   /**
    * Builds the application URI at APP_BASE_PATH over https; getAppBaseUrl decides whether the
    * port appears.
    */
   public static URI createAppUrl(String appHost, int appPort) throws URISyntaxException {
      return getAppBaseUrl(PROTOCOL, appHost, appPort, APP_BASE_PATH);
   }

   public static URI getAppBaseUrl(String scheme, String host, int port, String contextPath) throws URISyntaxException {
      Validate.notEmpty(host, Config.APP_HOST);
      port = PROTOCOL.equals(scheme) && port == DEFAULT_APP_PORT ? -1 : port;
      // A path without a leading slash is prefixed because the URI constructor rejects a relative
      // path when an authority is present; a null or empty path passes through unchanged.
      if (StringUtils.isNotEmpty(contextPath) && !contextPath.startsWith("/")) {
         contextPath = "/" + contextPath;
      }
      URI appBaseUrl = new URI(scheme, null, host, port, contextPath, null, null);
      return appBaseUrl.parseServerAuthority();
   }

   /**
    * Runs exec through ThreadContext.extendContext with a ContextApplierImpl built from the
    * TRUST_STORE thread-local and the given store.
    */
   public static <T> T executeWithTrustStore(Callable<T> exec, KeyStore trustStore) throws Exception {
      return ThreadContext.extendContext(exec, new ContextApplierImpl<KeyStore>(TRUST_STORE, trustStore));
   }

   /**
    * The only instance; the private constructor does nothing, so no configuration is read when the
    * class initializes.
    */
   private static final Config CONFIG = new Config();

   public static Config get() {
      return CONFIG;
   }

   /**
    * Wraps load for init and ensureLoaded; the lambda returns null only to satisfy the Void result
    * type.
    */
   private final ExecuteOnceOpWrapper<Void> _loadOp = new ExecuteOnceOpWrapper<>(
      () -> {
         load();
         return null;
      }
   );

   /**
    * Written only inside load and read by getters after init; volatile makes values written by the
    * loading thread visible to other reading threads.
    */
   private volatile URI _appUrl;
   private volatile String _appHost;
   private volatile URI _lsppUrl;
   private volatile String _lsppThumbprint;
   private volatile Path _saStorePath;
   private volatile String _keyStoreName;
   private volatile String _keyStorePass;
   private volatile String _certAlias;
   private volatile String _serverGuid;
   private volatile long _connectTimeout;
   private volatile long _logsUIRequestTimeout;
   private volatile int _maxConnections;
   private volatile int _maxConnectionsPerRoute;
   private volatile long _socketTimeout;
   private volatile long _responseTimeout;
   private volatile long _impexExportRequestTimeout;
   private volatile long _impexExportDeletionDelay;
   private volatile int _impexImportRetriesCount;
   private volatile int _impexImportRetriesDelay;
   private volatile boolean _allowOverrideProtectionSettings;
   private volatile long _supportBundleRequestTimeout;
   private volatile int _maxRequestSize;
   private volatile int _maxConfigReplications;
   private volatile boolean _roboEnabled;
   private volatile boolean _phonehomeEnabled;
   private volatile boolean _phonehomeDevEnv;
   private volatile boolean _segmentEnabled;
   private volatile String _segmentAppUrl;
   private volatile boolean _intercomEnabled;
   private volatile String _intercomHashKey;
   private volatile String _oauth2ClientId;
   private volatile String _oauth2ClientSecret;
   /**
    * Boxed, unlike the other flags, and unboxed by its getter; load assigns it from getBoolValue,
    * whose result is never null.
    */
   private volatile Boolean _vidmEnabled;
   private volatile Boolean _extRemoteLoginEnabled;
   private volatile int _extRemoteLoginRefreshInt;
   private volatile URI _httpProxyUrl;
   private volatile boolean _loggerManagerEnabled;
   private volatile int _loggerManagerPort;
   private volatile int _srmVamiPort;
   private volatile String _hmsServiceType;
   private volatile String _hmsExtensionKey;
   /**
    * Null unless the properties name a trust store; set only after that store has loaded.
    */
   private volatile KeyStore _trustStore;
   private volatile int _sessionTimeout;
   /**
    * Filled only by load. It is returned directly, without a read-only wrapper.
    */
   private final Set<String> _vrDisableDatastoreTags = new HashSet<>();
   private volatile String _vrDisableDatastoreCategory;

   /**
    * Holds the trimmed, lowercased domains added by load; getCloudDomains hands out a read-only
    * view of it.
    */
   private final Set<String> _cloudDomains = new HashSet<>();

   private Config() {
   }

   /**
    * Each plain getter below calls init first, so the field is read only after the load wrapper
    * has been invoked and its waiter's get has returned.
    */
   public final URI getAppUrl() {
      init();
      return _appUrl;
   }

   public final URI getLsppUrl() {
      init();
      return _lsppUrl;
   }

   public final String getLsppThumbprint() {
      init();
      return _lsppThumbprint;
   }

   public Path getSaStorePath() {
      init();
      return _saStorePath;
   }

   public final String getKeyStoreName() {
      init();
      return _keyStoreName;
   }

   public final String getKeyStorePass() {
      init();
      return _keyStorePass;
   }

   public final String getCertAlias() {
      init();
      return _certAlias;
   }

   public final long getConnectTimeout() {
      init();
      return _connectTimeout;
   }

   public final long getLogsUIRequestTimeout() {
      init();
      return _logsUIRequestTimeout;
   }

   public final int getMaxConnections() {
      init();
      return _maxConnections;
   }

   public final int getMaxConnectionsPerRoute() {
      init();
      return _maxConnectionsPerRoute;
   }

   public final long getSocketTimeout() {
      init();
      return _socketTimeout;
   }

   public final long getResponseTimeout() {
      init();
      return _responseTimeout;
   }

   public final long getImpexExportRequestTimeout() {
      init();
      return _impexExportRequestTimeout;
   }

   public final long getImpexExportDeletionDelay() {
      init();
      return _impexExportDeletionDelay;
   }

   public int getImpexImportRetriesCount() {
      init();
      return _impexImportRetriesCount;
   }

   public int getImpexImportRetriesDelay() {
      init();
      return _impexImportRetriesDelay;
   }

   public boolean getAllowOverrideProtectionSettings() {
      init();
      return _allowOverrideProtectionSettings;
   }

   public long getSupportBundleRequestTimeout() {
      init();
      return _supportBundleRequestTimeout;
   }

   public final int getMaxRequestSize() {
      init();
      return _maxRequestSize;
   }

   public final int getMaxConfigReplications() {
      init();
      return _maxConfigReplications;
   }

   public final boolean getRoboEnabled() {
      init();
      return _roboEnabled;
   }

   public final boolean getPhonehomeEnabled() {
      init();
      return _phonehomeEnabled;
   }

   public final boolean getPhonehomeDevEnv() {
      init();
      return _phonehomeDevEnv;
   }

   public String getServerGuid() {
      init();
      return _serverGuid;
   }

   public final boolean getSegmentEnabled() {
      init();
      return _segmentEnabled;
   }

   public final String getSegmentAppUrl() {
      init();
      return _segmentAppUrl;
   }

   public final boolean getIntercomEnabled() {
      init();
      return _intercomEnabled;
   }

   public final String getIntercomHashKey() {
      init();
      return _intercomHashKey;
   }

   public final boolean getLoggerManagerEnabled() {
      init();
      return _loggerManagerEnabled;
   }

   public final int getLoggerManagerPort() {
      init();
      // Reading the port is allowed only when the logger manager flag is on; otherwise
      // IllegalStateException is thrown even though the port has a default of 8529.
      if (!getLoggerManagerEnabled()) {
         throw new IllegalStateException("LoggerManager not enabled.");
      }
      return _loggerManagerPort;
   }

   public final int getSrmVamiPort() {
      init();
      return _srmVamiPort;
   }

   /**
    * Does not call init but reads the load error directly: no error returns the loaded value, a
    * missing properties resource logs a warning and returns the default, and any other error is
    * thrown as the runtime exception built by Exceptions.getRuntimeException.
    */
   public String getHmsServiceType() {
      OperationWaiter<Void> initOp = ensureLoaded();
      Exception exc = initOp.getError();
      if (exc == null) {
         return _hmsServiceType;
      } else if (exc instanceof NotInitializedException) {
         LOGGER.warn("Failed to initialize {}. Using default value {}.", HMS_SERVICE_TYPE, DEFAULT_HMS_SERVICE_TYPE, exc);
         return DEFAULT_HMS_SERVICE_TYPE;
      } else {
         throw Exceptions.getRuntimeException(exc);
      }
   }

   /**
    * Same fallback scheme as getHmsServiceType, applied to the extension key.
    */
   public String getHmsExtensionKey() {
      OperationWaiter<Void> initOp = ensureLoaded();
      Exception exc = initOp.getError();
      if (exc == null) {
         return _hmsExtensionKey;
      } else if (exc instanceof NotInitializedException) {
         LOGGER.warn("Failed to initialize {}. Using default value {}.", HMS_EXTENSION_KEY, DEFAULT_HMS_EXTENSION_KEY, exc);
         return DEFAULT_HMS_EXTENSION_KEY;
      } else {
         throw Exceptions.getRuntimeException(exc);
      }
   }

   /**
    * After a successful load this returns the configured store, or null when none was named. When
    * the properties resource is missing it returns the key store held in TRUST_STORE for the
    * current thread; other errors are thrown as runtime exceptions.
    */
   public KeyStore getTrustStore() {
      OperationWaiter<Void> initOp = ensureLoaded();
      Exception exc = initOp.getError();
      if (exc == null) {
         return _trustStore;
      } else if (exc instanceof NotInitializedException) {
         LOGGER.warn("Configuration not initialized.", exc);
         return TRUST_STORE.get();
      } else {
         throw Exceptions.getRuntimeException(exc);
      }
   }

   /**
    * Read-only view over the live set rather than a copy.
    */
   public final Set<String> getCloudDomains() {
      init();
      return Collections.unmodifiableSet(_cloudDomains);
   }

   /**
    * True when the application host ends with any configured domain. Example: host
    * dr.site.example.com matches domain .example.com but not example.org. The test is a plain
    * case-sensitive suffix match against the lowercased domains.
    */
   public final boolean isVMwareCloudDeploy() {
      init();
      Set<String> cloudDomains = getCloudDomains();
      if (cloudDomains.isEmpty()) {
         return false;
      } else {
         return cloudDomains.stream().anyMatch(domain -> _appHost.endsWith(domain));
      }
   }

   public final String getOauth2ClientId() {
      init();
      return _oauth2ClientId;
   }

   public final String getOauth2ClientSecret() {
      init();
      return _oauth2ClientSecret;
   }

   public final boolean getVidmEnabled() {
      init();
      return _vidmEnabled;
   }

   public final boolean getExtRemoteLoginEnabled() {
      init();
      return _extRemoteLoginEnabled;
   }

   public final int getExtRemoteLoginRefreshInt() {
      init();
      return _extRemoteLoginRefreshInt;
   }

   public final URI getHttpProxy() {
      init();
      return _httpProxyUrl;
   }

   public final int getSessionTimeout() {
      init();
      return _sessionTimeout;
   }

   public Set<String> getVrDisableDatastoreTags() {
      init();
      return _vrDisableDatastoreTags;
   }

   public String getVrDisableDatastoreCategory() {
      init();
      return _vrDisableDatastoreCategory;
   }

   /**
    * Returns the waiter from the load wrapper without calling get, leaving callers to inspect
    * getError themselves, as the HMS and trust store getters do.
    */
   public OperationWaiter<Void> ensureLoaded() {
      return _loadOp.invoke();
   }

   /**
    * Invokes the load wrapper and calls get on its waiter; every plain getter goes through here
    * before reading its field.
    */
   private void init() {
      _loadOp.invoke().get();
   }

   /**
    * Reads and validates the configuration in a fixed order and stops at the first bad value, so
    * fields assigned before the failing check keep their new values while later ones stay unset.
    * It adds to _cloudDomains and _vrDisableDatastoreTags without clearing them, so it relies on
    * running a single time.
    */
   private void load() throws IOException, URISyntaxException, KeyStoreException, CertificateException, NoSuchAlgorithmException {
      ClassLoader loader = Config.class.getClassLoader();

      // getResourceAsStream returns null for a missing resource, which becomes
      // NotInitializedException, the error the fallback getters recognise.
      InputStream input = loader.getResourceAsStream(CONFIG_FILE_NAME);
      if (input == null) {
         throw new NotInitializedException(CONFIG_FILE_NAME);
      }
      Properties prop = new Properties();

      // try-with-resources closes the stream even when Properties.load fails on malformed input.
      try (InputStream io = input) {
         prop.load(io);
      }

      // Logged before merging, so only entries present in the file appear, with secret values
      // masked by logProperty.
      logProperties(prop);

      // From here every key in DEFAULTS has a value, so the numeric parses below fail only on a
      // malformed configured value.
      prop = Config.mergeWithDefaults(prop);

      _appHost = prop.getProperty(APP_HOST);
      Validate.notEmpty(_appHost, APP_HOST);

      // appPort defaults to 443, which getAppBaseUrl drops from the URI because the scheme is
      // https.
      int appPort = getIntValue(prop, APP_PORT);
      _appUrl = Config.createAppUrl(_appHost, appPort);

      String lsppHost = prop.getProperty(LSPP_HOST);
      Validate.notEmpty(lsppHost, LSPP_HOST);
      int lsppPort = getIntValue(prop, LSPP_PORT);
      // lsppPort always has a value after the merge, so the -1 substitution in createLsppUrl
      // applies only when the file itself sets lsppPort to -1.
      _lsppUrl = Config.createLsppUrl(lsppHost, lsppPort);

      String lsppThumbprint = prop.getProperty(LSPP_THUMBPRINT);
      Validate.notEmpty(lsppThumbprint, LSPP_THUMBPRINT);
      _lsppThumbprint = lsppThumbprint;

      String saStorePath = prop.getProperty(Config.SA_STORE_PATH);
      Validate.notEmpty(saStorePath, "SA path");
      _saStorePath = Paths.get(saStorePath);

      String name = prop.getProperty(Config.KEY_STORE_NAME);
      Validate.notEmpty(name, "keyStore name");
      _keyStoreName = name;

      String pass = prop.getProperty(Config.KEY_STORE_PASS);
      Validate.notEmpty(pass, "keyStore password");
      _keyStorePass = pass;

      String alias = prop.getProperty(Config.CERT_ALIAS);
      Validate.notEmpty(alias, "certificate alias");
      _certAlias = alias;

      _connectTimeout = getLongValue(prop, CONNECT_TIMEOUT);
      _logsUIRequestTimeout = getLongValue(prop, Config.LOGS_UI_REQUEST_TIMEOUT);
      _maxConnections = getIntValue(prop, MAX_CONNECTIONS);
      _maxConnectionsPerRoute = getIntValue(prop, MAX_CONNECTIONS_PER_ROUTE);
      _socketTimeout = getLongValue(prop, SOCKET_TIMEOUT);
      _responseTimeout = getLongValue(prop, RESPONSE_TIMEOUT);
      _impexExportRequestTimeout = getLongValue(prop, Config.IMPEX_EXPORT_REQUEST_TIMEOUT);
      // Uses the range-checked reader, so a too-small delay is replaced by the default instead of
      // failing the load.
      _impexExportDeletionDelay = getImpexExportDeletionDelay(prop);
      _impexImportRetriesCount = getIntValue(prop, IMPEX_IMPORT_RETRIES_COUNT);
      _impexImportRetriesDelay = getIntValue(prop, IMPEX_IMPORT_RETRIES_DELAY);
      _allowOverrideProtectionSettings = getBoolValue(prop, IMPEX_ALLOW_OVERRIDE_PROTECTION_SETTINGS);
      _supportBundleRequestTimeout = getLongValue(prop, SUPPORT_BUNDLE_REQUEST_TIMEOUT);
      _maxRequestSize = getIntValue(prop, MAX_REQUEST_SIZE);
      _maxConfigReplications = getIntValue(prop, MAX_CONFIG_REPLICATIONS);
      _roboEnabled = getBoolValue(prop, ROBO_ENABLED);
      _phonehomeEnabled = getBoolValue(prop, PHONEHOME_ENABLED);
      _phonehomeDevEnv = getBoolValue(prop, PHONEHOME_DEV_ENV);
      _serverGuid = prop.getProperty(SERVER_GUID);
      _segmentEnabled = getBoolValue(prop, SEGMENT_ENABLED);
      _segmentAppUrl = prop.getProperty(SEGMENT_APP_URL);
      _intercomEnabled = getBoolValue(prop, INTERCOM_ENABLED);
      _intercomHashKey = prop.getProperty(INTERCOM_HASH_KEY);
      _loggerManagerEnabled = getBoolValue(prop, LOGGER_MANAGER_ENABLED);
      _loggerManagerPort = getIntValue(prop, LOGGER_MANAGER_PORT);
      _srmVamiPort = getIntValue(prop, SRM_VAMI_PORT);

      // Both keys have non-empty defaults, so getPropertyNotEmpty fails only when the file sets
      // them to an empty value.
      _hmsServiceType = getPropertyNotEmpty(prop, HMS_SERVICE_TYPE);
      _hmsExtensionKey = getPropertyNotEmpty(prop, HMS_EXTENSION_KEY);

      // Not null because CLOUD_DOMAINS has a default. Example: ' .A.com, b.org' yields .a.com and
      // b.org; the second is stored without a leading dot, since validateDomain adds the dot only
      // to its own copy.
      String cloudDomainsVals = prop.getProperty(CLOUD_DOMAINS);
      String[] cloudDomains = cloudDomainsVals.split(",");
      for (String cd: cloudDomains) {
         String domain = cd.trim().toLowerCase();
         // An empty entry, such as one from a trailing comma, throws here and aborts the rest of
         // load.
         validateDomain(domain);
         _cloudDomains.add(domain);
      }

      _oauth2ClientId = prop.getProperty(OAUTH2_CLIENT_ID);
      _oauth2ClientSecret = prop.getProperty(OAUTH2_CLIENT_SECRET);
      _vidmEnabled = getBoolValue(prop, VIDM_ENABLED);
      _extRemoteLoginEnabled = getBoolValue(prop, EXT_REMOTE_LOGIN_ENABLED);
      _extRemoteLoginRefreshInt = getIntValue(prop, EXT_REMOTE_LOGIN_REFRESH_INT);

      // The proxy is optional and has no default: an empty or absent value leaves _httpProxyUrl
      // null.
      String proxyAddr = prop.getProperty(HTTP_PROXY);
      if (StringUtils.isNotEmpty(proxyAddr)) {
         try {
            _httpProxyUrl = new URI(proxyAddr).parseServerAuthority();
         } catch (URISyntaxException exc) {
            // A malformed proxy address is only logged, so load continues and getHttpProxy returns
            // null.
            LOGGER.error("Failed to parse proxy url", exc);
         }
      }

      String trustStoreName = prop.getProperty(TRUST_STORE_NAME);
      if (StringUtils.isNotEmpty(trustStoreName)) {
         // A missing password falls back to an empty string, which becomes an empty char array for
         // KeyStore.load.
         String trustStoreCreds = prop.getProperty(TRUST_STORE_PASS, StringUtils.EMPTY);
         // Uses the platform's default key store type, so the resource must be in that format.
         KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());

         InputStream storeStream = loader.getResourceAsStream(trustStoreName);
         if (storeStream == null) {
            // Unlike a missing properties file, a missing trust store resource is a plain
            // RuntimeException, which the fallback getters throw instead of using defaults.
            throw new RuntimeException("Trust store '" + trustStoreName + "' is not accessible.");
         }

         try {
            trustStore.load(storeStream, trustStoreCreds.toCharArray());
         } finally {
            // Closed in finally so a wrong password or corrupt store still releases the stream.
            storeStream.close();
         }

         // Assigned only after KeyStore.load returns, so the field never holds a partly loaded
         // store.
         _trustStore = trustStore;
      }

      _sessionTimeout = getIntValue(prop, SESSION_TIMEOUT);

      // Defaults to empty, and splitting an empty string yields one empty element, which the
      // isNotEmpty check skips. Example: 'a, ,b' adds a and b.
      String vrDisableDatastoreTagsVals = prop.getProperty(VR_DISABLE_DATASTORE_TAGS);
      String[] vrDisableDatastoreTags = vrDisableDatastoreTagsVals.split(",");
      for (String tag: vrDisableDatastoreTags) {
         String tagName = tag.trim();
         if (StringUtils.isNotEmpty(tagName)) {
            _vrDisableDatastoreTags.add(tagName);
         }
      }

      _vrDisableDatastoreCategory = prop.getProperty(VR_DISABLE_DATASTORE_CATEGORY);
   }

   /**
    * Logs a heading and then each entry of props through logProperty.
    */
   private void logProperties(Properties props) {
      LOGGER.info("VMware Site Recovery Client current configuration:");
      props.forEach(this::logProperty);
   }

   private static final String PROP_VALUE_FORMAT = "{}: {}";
   /**
    * Keys are compared case-insensitively against the four secret keys, whose values are printed
    * as a fixed mask; a null key is skipped.
    */
   private void logProperty(Object key, Object value) {
      if (key == null) {
         return;
      }
      String valueToPrint;
      if (key.toString().equalsIgnoreCase(KEY_STORE_PASS)
            || key.toString().equalsIgnoreCase(OAUTH2_CLIENT_SECRET)
            || key.toString().equalsIgnoreCase(TRUST_STORE_PASS)
            || key.toString().equalsIgnoreCase(INTERCOM_HASH_KEY)) {
         valueToPrint = "**********";
      } else {
         valueToPrint = value.toString();
      }
      LOGGER.info(PROP_VALUE_FORMAT, key, valueToPrint);
   }

   /**
    * Any parse failure, including a missing key whose getProperty returns null, becomes
    * IllegalArgumentException with the key as message and the original exception as cause.
    * Example: responseTimeout=60s fails, 60000 passes.
    */
   private long getLongValue(Properties props, String propName) {
      try {
         return Long.parseLong(props.getProperty(propName));
      } catch (Exception e) {
         throw new IllegalArgumentException(propName, e);
      }
   }

   /**
    * Same contract as getLongValue for int values; a number beyond int range, such as 3000000000,
    * also fails.
    */
   private int getIntValue(Properties props, String propName) {
      try {
         return Integer.parseInt(props.getProperty(propName));
      } catch (Exception e) {
         throw new IllegalArgumentException(propName, e);
      }
   }

   /**
    * Only a case-insensitive true gives true; a missing key, yes or 1 all give false without
    * error.
    */
   private boolean getBoolValue(Properties props, String propName) {
      return Boolean.parseBoolean(props.getProperty(propName));
   }

   /**
    * Returns the value after Validate.notEmpty, which throws IllegalArgumentException named after
    * the key when it is null or empty.
    */
   private String getPropertyNotEmpty(Properties props, String property) {
      String val = props.getProperty(property);
      Validate.notEmpty(val, property);
      return val;
   }

   /**
    * Delays of 60000 ms or less are replaced by the 600000 ms default with a warning. Example:
    * 60000 becomes 600000, while 60001 is kept.
    */
   private long getImpexExportDeletionDelay(Properties prop) {
      int minVal = 60000;
      long inputValue = getLongValue(prop, IMPEX_EXPORT_DELETION_DELAY);
      if (inputValue <= minVal) {
         LOGGER.warn("Invalid value for {}: {}. Min: {}. Will use {}.",
            IMPEX_EXPORT_DELETION_DELAY, inputValue, minVal, DEFAULT_IMPEX_EXPORT_DELETION_DELAY);
         return DEFAULT_IMPEX_EXPORT_DELETION_DELAY;
      }
      return inputValue;
   }

   /**
    * Checks one trimmed, lowercased cloud domain: empty is rejected, otherwise a dot is prefixed
    * if absent and dr is prepended. Example: example.com is checked as dr.example.com. Only this
    * local copy changes; the caller stores its own value.
    */
   private void validateDomain(String domain) {
      if (StringUtils.isEmpty(domain)) {
         throw new IllegalArgumentException("Invalid domain '" + domain + "'");
      }

      if (domain.charAt(0) != '.') {
         domain = "." + domain;
      }

      // Make sure domain is valid
      String fqdn = "dr" + domain;

      try {
         // A string the URI parser rejects, for example one containing a space, is reported as
         // IllegalArgumentException naming the domain.
         new URI(fqdn).parseServerAuthority();
      } catch (URISyntaxException e) {
         throw new IllegalArgumentException("Invalid domain '" + domain + "'");
      }
   }
}
