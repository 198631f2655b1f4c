/*
 * Pairs a site name with a DrDataList of SiteAdvancedSetting entries as one DrData payload for the
 * site advanced settings dialog; toString dumps both members for logging.
 */
package com.vmware.srm.client.sites.configure.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class SiteAdvancedSettingsDialogData
  implements DrData
{
  private String _siteName;
  private DrDataList<SiteAdvancedSetting> _settings;

  /**
   * Leaves the name and the list null until the setters fill them.
   */
  public SiteAdvancedSettingsDialogData()
  {
  }

  /**
   * Keeps the given list reference rather than copying it.
   */
  public SiteAdvancedSettingsDialogData(String siteName, DrDataList<SiteAdvancedSetting> settings)
  {
    this._siteName = siteName;
    this._settings = settings;
  }

  public String getSiteName()
  {
    return this._siteName;
  }

  public void setSiteName(String siteName)
  {
    this._siteName = siteName;
  }

  public DrDataList<SiteAdvancedSetting> getSettings()
  {
    return this._settings;
  }

  public void setSettings(DrDataList<SiteAdvancedSetting> settings) {
    this._settings = settings;
  }

  public String toString()
  {
    // Each member goes on its own line through StringUtil.indent, with a comma after the site
    // name.
    return "SiteAdvancedSettingsDialogData {" + StringUtil.indent(new StringBuilder().append("\n").append(StringUtils.toStringMemberObject("_siteName = ", this._siteName)).toString(), false) + "," + StringUtil.indent(new StringBuilder().append("\n").append(StringUtils.toStringMemberObject("_settings = ", this._settings)).toString(), false) + "\n}";
  }
}
