/*
 * Names one advanced-setting category together with a local flag, as a DrData payload; validate
 * checks that a category was given.
 */
package com.vmware.srm.client.sites.configure.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

import org.apache.commons.lang.Validate;

public class SiteAdvancedSettingsCategoryData
  implements DrData
{
  private String _category;
  /**
   * Defaults to false when never set.
   */
  private boolean _local;

  public String getCategory()
  {
    return this._category;
  }

  public void setCategory(String category) {
    this._category = category;
  }

  public boolean isLocal() {
    return this._local;
  }

  public void setLocal(boolean isLocal) {
    this._local = isLocal;
  }

  /**
   * Validate.notEmpty throws IllegalArgumentException when the category is null or the empty
   * string, while a blank string such as a single space passes.
   */
  public void validate() {
    Validate.notEmpty(this._category, "Expected a non-empty String for category.");
  }

  public String toString()
  {
    return "SiteAdvancedSettingsCategoryData {" + StringUtil.indent(new StringBuilder().append("\n").append(StringUtils.toStringMemberObject("_category = ", this._category)).toString(), false) + "," + StringUtil.indent(new StringBuilder().append("\n").append(StringUtils.toStringMemberObject("_local = ", Boolean.valueOf(this._local))).toString(), false) + "\n}";
  }
}
