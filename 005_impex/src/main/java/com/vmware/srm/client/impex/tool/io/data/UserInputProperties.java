/*
 * Turns a flat Properties map of user input into a validated, immutable set of settings: the
 * connection and authentication details for a local and a remote side, plus credentials for a list
 * of array managers. All reading and checking happens once in the constructor, which throws an
 * InvalidPropertyException subtype naming the first missing or malformed key. After that, the
 * getters only return the stored values. For each side, one of three authentication modes is kept:
 * key store, service account, or user name and password. The fields of the other two modes are
 * left null. Array managers are read from numbered key groups and looked up later by name.
 */
package com.vmware.srm.client.impex.tool.io.data;

import com.vmware.srm.client.impex.IoConstants;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.HashSet;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class UserInputProperties {
	/**
	 * Unchecked, so callers need not declare it. The two private subclasses below are the only
	 * kinds thrown here, and catching this type covers both.
	 */
	public static class InvalidPropertyException extends RuntimeException {
		public InvalidPropertyException(String message) {
			super(message);
		}
	}

	/**
	 * Thrown for a key that is absent. Through validateNotEmpty it is also thrown for a key set to
	 * an empty string. The message embeds whatever key text is passed, which for array managers is
	 * a descriptive phrase such as "Array manager name for: array.manager.1." rather than a real
	 * key.
	 */
	private static final class PropertyNotProvidedException extends InvalidPropertyException {
		private static final String MESSAGE = "Property '%s' is required.";

		PropertyNotProvidedException(String key) {
			super(String.format(MESSAGE, key));
		}
	}

	/**
	 * Thrown for the port only, both when the text has non-digit characters and when parsing
	 * fails.
	 */
	private static final class NonNumericPropertyException extends InvalidPropertyException {
		private static final String MESSAGE = "Property '%s' is not a number.";

		NonNumericPropertyException(String key) {
			super(String.format(MESSAGE, key));
		}
	}

	private static final String ADDRESS = "lookup.service.address";
	private static final String THUMBPRINT = "lookup.service.thumbprint";
	private static final String PORT = "port";

	private static final String LOCAL_SRM_NAME = "local.srm.name";
	private static final String LOCAL_SRM_GUID = "local.srm.guid";
	private static final String LOCAL_USE_KS = "local.auth.use.keystore";
	private static final String LOCAL_AUTH_USE_SA = "local.auth.use.service.account";

	private static final String LOCAL_AUTH_USERNAME = "local.auth.credentials.vc.username";
	private static final String LOCAL_AUTH_PASSWORD = "local.auth.credentials.vc.password";

	private static final String LOCAL_AUTH_KS_TYPE = "local.auth.keystore.type";
	private static final String LOCAL_AUTH_KS_PATH = "local.auth.keystore.path";
	private static final String LOCAL_AUTH_KS_PASS = "local.auth.keystore.pass";
	private static final String LOCAL_AUTH_KS_CERT_ALIAS = "local.auth.keystore.certAlias";
	private static final String LOCAL_AUTH_KS_KEY_ALIAS = "local.auth.keystore.keyAlias";
	private static final String LOCAL_AUTH_KS_KEY_PASS = "local.auth.keystore.keyPass";

	private static final String LOCAL_AUTH_SA_PATH = "local.auth.sa.path";

	private static final String REMOTE_USE_KS = "remote.auth.use.keystore";
	private static final String REMOTE_AUTH_USE_SA = "remote.auth.use.service.account";

	private static final String REMOTE_AUTH_USERNAME = "remote.auth.credentials.vc.username";
	private static final String REMOTE_AUTH_PASSWORD = "remote.auth.credentials.vc.password";

	private static final String REMOTE_AUTH_KS_TYPE = "remote.auth.keystore.type";
	private static final String REMOTE_AUTH_KS_PATH = "remote.auth.keystore.path";
	private static final String REMOTE_AUTH_KS_PASS = "remote.auth.keystore.pass";
	private static final String REMOTE_AUTH_KS_CERT_ALIAS = "remote.auth.keystore.certAlias";
	private static final String REMOTE_AUTH_KS_KEY_ALIAS = "remote.auth.keystore.keyAlias";
	private static final String REMOTE_AUTH_KS_KEY_PASS = "remote.auth.keystore.keyPass";

	private static final String REMOTE_AUTH_SA_PATH = "remote.auth.sa.path";

	private static final String CONTINUE_AFTER_AM_ERROR = "continue.after.array.manager.errors";
	/**
	 * Format for the per-manager key prefix. Index 1 gives "array.manager.1.", to which "name",
	 * "skip", "username" or "password" is appended.
	 */
	private static final String AM_NTH = "array.manager.%s.";

	private final Lspp _lspp;
	private final String _thumbprint;

	private final String _localSrmName;
	private final String _localSrmGuid;
	private final boolean _localUseKeyStore;
	private final boolean _localUseServiceAccount;
	private final String _localSAPath;
	private final Credentials _localCredentials;
	private final KeyStoreData _localKeyStoreData;

	private final boolean _remoteUseKeyStore;
	private final boolean _remoteUseServiceAccount;
	private final String _remoteSAPath;
	private final Credentials _remoteCredentials;
	private final KeyStoreData _remoteKeyStoreData;

	private final boolean _continueAfterAmError;

	/**
	 * Filled only by the constructor. Lookups scan it by name, and with a HashSet the order of
	 * that scan is not defined.
	 */
	private final Set<ArrayManagerCredentials> _arrayManagerCredentials;

	/**
	 * Reads keys in a fixed order: lookup service address and port, local SRM identity, local
	 * authentication, remote authentication, the array manager error flag, then the numbered array
	 * managers. The first failing check therefore decides which exception is reported. The address
	 * and the GUID are stored without any check and may be null.
	 */
	public UserInputProperties(Properties properties) throws InvalidPropertyException {
		String host = properties.getProperty(ADDRESS);

		String port = properties.getProperty(PORT);
		// A missing port falls back to the default. A present but empty value is not replaced and
		// fails in the parse below.
		if (Objects.isNull(port)) {
			port = String.valueOf(IoConstants.DEFAULT_PORT);
		}

		// isNumeric rejects signs and separators, so "-1" or "443 " throw here. It does not bound
		// the value, so "99999" passes and is parsed to 99999.
		if (!StringUtils.isNumeric(port)) {
			throw new NonNumericPropertyException(PORT);
		}
		try {
			_lspp = new Lspp(host, Integer.parseInt(port));
		} catch (NumberFormatException e) { // an empty or too long number
			throw new NonNumericPropertyException(PORT);
		}
		// Optional; an untrusted certificate of the lookup service is accepted only with it.
		_thumbprint = properties.getProperty(THUMBPRINT);

		String localSrmName = properties.getProperty(LOCAL_SRM_NAME);
		// The local SRM name is the only identity value that must be non-empty.
		validateNotEmpty(localSrmName, LOCAL_SRM_NAME);
		_localSrmName = localSrmName;

		_localSrmGuid = properties.getProperty(LOCAL_SRM_GUID);

		String localUseKeyStore = properties.getProperty(LOCAL_USE_KS);
		// Flags are parsed with Boolean.parseBoolean, so they are true only for the text "true" in
		// any letter case. A missing key, "yes" or "1" all give false.
		_localUseKeyStore = Boolean.parseBoolean(localUseKeyStore);

		String localUseSA = properties.getProperty(LOCAL_AUTH_USE_SA);
		_localUseServiceAccount = Boolean.parseBoolean(localUseSA);

		// Key store wins when both local flags are true; the service account path is then never
		// read.
		if (_localUseKeyStore) {
			String ksType = properties.getProperty(LOCAL_AUTH_KS_TYPE);
			// The type defaults to PKCS12 when absent or empty. The path and both aliases must be
			// non-empty, while the two passwords only need to be present and may be empty strings.
			if (StringUtils.isEmpty(ksType)) {
				ksType = "PKCS12";
			}

			String ksPath = properties.getProperty(LOCAL_AUTH_KS_PATH);
			validateNotEmpty(ksPath, LOCAL_AUTH_KS_PATH);

			String ksPass = properties.getProperty(LOCAL_AUTH_KS_PASS);
			validateNotNull(ksPass, LOCAL_AUTH_KS_PASS);

			String ksCertAlias = properties.getProperty(LOCAL_AUTH_KS_CERT_ALIAS);
			validateNotEmpty(ksCertAlias, LOCAL_AUTH_KS_CERT_ALIAS);

			String ksKeyAlias = properties.getProperty(LOCAL_AUTH_KS_KEY_ALIAS);
			validateNotEmpty(ksKeyAlias, LOCAL_AUTH_KS_KEY_ALIAS);

			String ksKeyPass = properties.getProperty(LOCAL_AUTH_KS_KEY_PASS);
			validateNotNull(ksKeyPass, LOCAL_AUTH_KS_KEY_PASS);

			_localKeyStoreData = new KeyStoreData(ksType, ksPath, ksPass, ksCertAlias, ksKeyAlias,
					ksKeyPass);
			_localCredentials = null;
			_localSAPath = null;
		} else if (_localUseServiceAccount) {
			String localSAPath = properties.getProperty(LOCAL_AUTH_SA_PATH);
			validateNotEmpty(localSAPath, LOCAL_AUTH_SA_PATH);
			_localSAPath = localSAPath;
			_localCredentials = null;
			_localKeyStoreData = null;
		} else {
			// User name and password is the fallback mode when neither flag is true. Here the
			// username must be non-empty, but an empty password is accepted.
			String localVcUsername = properties.getProperty(LOCAL_AUTH_USERNAME);
			validateNotEmpty(localVcUsername, LOCAL_AUTH_USERNAME);
			String localVcPassword = properties.getProperty(LOCAL_AUTH_PASSWORD);
			validateNotNull(localVcPassword, LOCAL_AUTH_PASSWORD);
			_localCredentials = new Credentials(localVcUsername, localVcPassword);

			_localKeyStoreData = null;
			_localSAPath = null;
		}

		String remoteUseKeyStore = properties.getProperty(REMOTE_USE_KS);
		_remoteUseKeyStore = Boolean.parseBoolean(remoteUseKeyStore);

		String remoteUseServiceAccount = properties.getProperty(REMOTE_AUTH_USE_SA);
		_remoteUseServiceAccount = Boolean.parseBoolean(remoteUseServiceAccount);
		// Same precedence and key store rules as the local side, read from the remote keys.
		if (_remoteUseKeyStore) {
			String ksType = properties.getProperty(REMOTE_AUTH_KS_TYPE);
			if (StringUtils.isEmpty(ksType)) {
				ksType = "PKCS12";
			}

			String ksPath = properties.getProperty(REMOTE_AUTH_KS_PATH);
			validateNotEmpty(ksPath, REMOTE_AUTH_KS_PATH);

			String ksPass = properties.getProperty(REMOTE_AUTH_KS_PASS);
			validateNotNull(ksPass, REMOTE_AUTH_KS_PASS);

			String ksCertAlias = properties.getProperty(REMOTE_AUTH_KS_CERT_ALIAS);
			validateNotEmpty(ksCertAlias, REMOTE_AUTH_KS_CERT_ALIAS);

			String ksKeyAlias = properties.getProperty(REMOTE_AUTH_KS_KEY_ALIAS);
			validateNotEmpty(ksKeyAlias, REMOTE_AUTH_KS_KEY_ALIAS);

			String ksKeyPass = properties.getProperty(REMOTE_AUTH_KS_KEY_PASS);
			validateNotNull(ksKeyPass, REMOTE_AUTH_KS_KEY_PASS);

			_remoteKeyStoreData = new KeyStoreData(ksType, ksPath, ksPass, ksCertAlias, ksKeyAlias,
					ksKeyPass);
			_remoteCredentials = null;
			_remoteSAPath = null;
		} else if (_remoteUseServiceAccount) {
			String remoteSAPath = properties.getProperty(REMOTE_AUTH_SA_PATH);
			validateNotEmpty(remoteSAPath, REMOTE_AUTH_SA_PATH);
			_remoteSAPath = remoteSAPath;
			_remoteCredentials = null;
			_remoteKeyStoreData = null;
		} else {
			String remoteVcUsername = properties.getProperty(REMOTE_AUTH_USERNAME);
			String remoteVcPassword = properties.getProperty(REMOTE_AUTH_PASSWORD);
			// The remote username is optional; only when it is present must a password be present
			// too. Example: no username key gives Credentials("", ""), while a username set to the
			// empty string keeps both values as given.
			if (Objects.nonNull(remoteVcUsername)) {
				validateNotNull(remoteVcPassword, REMOTE_AUTH_PASSWORD);
			}
			_remoteCredentials = Objects.isNull(remoteVcUsername) ? new Credentials("", "")
					: new Credentials(remoteVcUsername,
							remoteVcPassword);
			_remoteKeyStoreData = null;
			_remoteSAPath = null;
		}
		String continueAfterAmError = properties.getProperty(CONTINUE_AFTER_AM_ERROR);
		_continueAfterAmError = Boolean.parseBoolean(continueAfterAmError);

		// Array managers are numbered from 1; reading stops at the first missing name.
		_arrayManagerCredentials = new HashSet<>();
		int amIndex = 1;
		String currentAm = String.format(AM_NTH, amIndex);
		String amName = properties.getProperty(currentAm + "name");
		while (Objects.nonNull(amName)) {
			// A name key that is present but empty is an error rather than the end of the list.
			// The loop ends only on a missing key, so managers 1 and 3 without 2 yield only
			// manager 1.
			validateNotEmpty(amName, "Array manager name for: " + currentAm);
			String amSkipVal = properties.getProperty(currentAm + "skip");
			// The skip key must be set explicitly. Any non-empty text other than "true" counts as
			// not skipped, and then a username and password are required.
			validateNotEmpty(amSkipVal, "Array manager skip for: " + currentAm);
			boolean amSkip = Boolean.parseBoolean(amSkipVal);
			String amUsername = null;
			String amPassword = null;
			if (!amSkip) {
				amUsername = properties.getProperty(currentAm + "username");
				validateNotEmpty(amUsername, "Array manager username for: " + currentAm);
				amPassword = properties.getProperty(currentAm + "password");
				validateNotNull(amPassword, "Array manager password for: " + currentAm);
			}
			// Skipped managers still get an entry, holding Credentials with a null username and
			// password, so a lookup by name still finds them.
			_arrayManagerCredentials.add(new ArrayManagerCredentials(amName, amSkip,
					new Credentials(amUsername, amPassword)));
			// The pre-increment moves to the next index before building the prefix, e.g. from
			// "array.manager.1." to "array.manager.2.".
			currentAm = String.format(AM_NTH, ++amIndex);
			amName = properties.getProperty(currentAm + "name");
		}
	}

	public Lspp getLspp() {
		return _lspp;
	}

	public String getThumbprint() {
		return _thumbprint;
	}

	public String getLocalSrmName() {
		return _localSrmName;
	}

	public String getLocalSrmGuid() {
		return _localSrmGuid;
	}

	@Deprecated
	public boolean isLocalUseKeyStore() {
		return _localUseKeyStore;
	}

	/**
	 * Null when the local side uses a key store or a service account; otherwise holds the
	 * validated username and password.
	 */
	public Credentials getLocalCredentials() {
		return _localCredentials;
	}

	@Deprecated
	public KeyStoreData getLocalKeyStoreData() {
		return _localKeyStoreData;
	}

	@Deprecated
	public boolean isRemoteUseKeyStore() {
		return _remoteUseKeyStore;
	}

	/**
	 * Never null when neither remote flag is set, since a missing username yields empty
	 * credentials. Null in the other two modes.
	 */
	public Credentials getRemoteCredentials() {
		return _remoteCredentials;
	}

	@Deprecated
	public KeyStoreData getRemoteKeyStoreData() {
		return _remoteKeyStoreData;
	}

	public boolean isLocalUseServiceAccount() {
		return _localUseServiceAccount;
	}

	/**
	 * Holds a non-empty path only in service account mode when the key store flag is false; null
	 * otherwise.
	 */
	public String getLocalSAPath() {
		return _localSAPath;
	}

	public boolean isRemoteUseServiceAccount() {
		return _remoteUseServiceAccount;
	}

	public String getRemoteSAPath() {
		return _remoteSAPath;
	}

	/**
	 * False unless the key is set to "true" in any letter case.
	 */
	public boolean continueAfterAmError() {
		return _continueAfterAmError;
	}

	/**
	 * Returns the first entry whose name equals amName, or null when none matches. A null amName
	 * throws NullPointerException because equals is called on it.
	 */
	public ArrayManagerCredentials getArrayManagerCredentials(String amName) {
		return _arrayManagerCredentials.stream()
				.filter(amCreds -> amName.equals(amCreds.getName()))
				.findFirst().orElse(null);
	}

	/**
	 * Accepts the empty string, which is why it is used for passwords, where an empty value is
	 * allowed.
	 */
	private static void validateNotNull(String property, String key) {
		if (property == null) {
			throw new PropertyNotProvidedException(key);
		}
	}

	/**
	 * Checks null first so that length() is never called on null. Both failures give the same
	 * message.
	 */
	private static void validateNotEmpty(String property, String key) {
		validateNotNull(property, key);
		if (property.length() == 0) {
			throw new PropertyNotProvidedException(key);
		}
	}

	@Override
	public String toString() {
		return "UserInputProperties {"
				+ StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils
						.toStringMemberObject("_lspp = ", _lspp), false) + ","
				+ StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils
						.toStringMemberObject("_thumbprint = ", _thumbprint), false) + ","
				+ StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils
						.toStringMemberObject("_localSrmName = ", _localSrmName), false) + ","
				+ StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils
						.toStringMemberObject("_localSrmGuid = ", _localSrmGuid), false) + ","
				+ StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils
						.toStringMemberObject("_localUseKeyStore = ", _localUseKeyStore), false)
				+ ","
				+ StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils
						.toStringMemberObject("_localUseServiceAccount = ",
						_localUseServiceAccount), false) + ","
				+ StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils
						.toStringMemberObject("_localSAPath = ", _localSAPath), false) + ","
				+ StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils
						.toStringMemberObject("_localCredentials = ", _localCredentials), false)
				+ ","
				+ StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils
						.toStringMemberObject("_localKeyStoreData = ", _localKeyStoreData), false)
				+ ","
				+ StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils
						.toStringMemberObject("_remoteUseKeyStore = ", _remoteUseKeyStore), false)
				+ ","
				+ StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils
						.toStringMemberObject("_remoteUseServiceAccount = ",
						_remoteUseServiceAccount), false) + ","
				+ StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils
						.toStringMemberObject("_remoteSAPath = ", _remoteSAPath), false) + ","
				+ StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils
						.toStringMemberObject("_remoteCredentials = ", _remoteCredentials), false)
				+ ","
				+ StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils
						.toStringMemberObject("_remoteKeyStoreData = ", _remoteKeyStoreData), false)
				+ ","
				+ StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils
						.toStringMemberObject("_continueAfterAmError = ",
						_continueAfterAmError), false) + ","
				+ StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils
						.toStringMemberObject("_arrayManagerCredentials = ",
						_arrayManagerCredentials), false) + "\n}";
	}
}
