/*
 * Holds a set of advanced-setting category names as a DrData payload. The set starts empty, so
 * callers can add without a null check, and duplicate names collapse to one entry.
 */
package com.vmware.srm.client.sites.configure.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.HashSet;
import java.util.Set;

public class SiteAdvancedSettingsCategories implements DrData {
   public Set<String> categories = new HashSet<>();

   public String toString() {
      return "SiteAdvancedSettingsCategories {" + StringUtil.indent(new StringBuilder().append("\n").append(StringUtils.toStringMemberObject("categories = ", this.categories)).toString(), false) + "\n}";
   }
}
