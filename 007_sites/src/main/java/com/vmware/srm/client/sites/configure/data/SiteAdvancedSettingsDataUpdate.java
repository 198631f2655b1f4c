/*
 * Bundles several SiteAdvancedSettingUpdate entries with a local flag into one DrData request, so
 * a batch of setting changes travels together; validate rejects a batch with nothing in it.
 */
package com.vmware.srm.client.sites.configure.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

import org.apache.commons.lang.Validate;

public class SiteAdvancedSettingsDataUpdate
  implements DrData
{
  private boolean _local;
  /**
   * The array is stored as passed and not copied, so later changes made by the caller to the same
   * array show through here.
   */
  private SiteAdvancedSettingUpdate[] _siteAdvancedSettingsUpdateSettings;

  public SiteAdvancedSettingsDataUpdate()
  {
  }

  public SiteAdvancedSettingsDataUpdate(SiteAdvancedSettingUpdate[] siteAdvancedSettingsUpdateSettings)
  {
    this._siteAdvancedSettingsUpdateSettings = siteAdvancedSettingsUpdateSettings;
  }

  public SiteAdvancedSettingUpdate[] getSiteAdvancedSettingsUpdateSettings()
  {
    return this._siteAdvancedSettingsUpdateSettings;
  }

  public void setSiteAdvancedSettingsUpdateSettings(SiteAdvancedSettingUpdate[] siteAdvancedSettingsUpdateSettings)
  {
    this._siteAdvancedSettingsUpdateSettings = siteAdvancedSettingsUpdateSettings;
  }

  public boolean isLocal() {
    return this._local;
  }

  public void setLocal(boolean isLocal) {
    this._local = isLocal;
  }

  /**
   * Validate.notEmpty on an array throws IllegalArgumentException when the array is null or has
   * zero length; null elements inside it are not checked.
   */
  public void validate() {
    Validate.notEmpty(this._siteAdvancedSettingsUpdateSettings, "Expected a non-empty String for category.");
  }

  public String toString()
  {
    // The local flag is boxed with Boolean.valueOf so it can go through the same member formatter
    // as the array.
    return "SiteAdvancedSettingsDataUpdate {" + StringUtil.indent(new StringBuilder().append("\n").append(StringUtils.toStringMemberObject("_local = ", Boolean.valueOf(this._local))).toString(), false) + "," + StringUtil.indent(new StringBuilder().append("\n").append(StringUtils.toStringMemberObject("_siteAdvancedSettingsUpdateSettings = ", this._siteAdvancedSettingsUpdateSettings)).toString(), false) + "\n}";
  }
}
