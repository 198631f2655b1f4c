/*
 * Mutable holder, exposed as DrData, for an export name and a deletion delay. Both are set by the
 * constructor, can be replaced through the setters, and may be null.
 */
package com.vmware.srm.client.sites.impex.exporter.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class ImpexFileData implements DrData {

   private String _exportName;
   private Long _deletionDelay;

   public ImpexFileData(String exportName, Long deletionDelay) {
      _exportName = exportName;
      _deletionDelay = deletionDelay;
   }

   public String getExportName() {
      return _exportName;
   }

   public void setExportName(String exportName) {
      _exportName = exportName;
   }

   public Long getDeletionDelay() {
      return _deletionDelay;
   }

   public void setDeletionDelay(Long deletionDelay) {
      _deletionDelay = deletionDelay;
   }

   @Override
   public String toString() {
       // Builds a multi-line dump with each member on its own indented line. The last line comes
       // from Object.toString, so it shows the class name and identity hash.
       return "ImpexFileData {"
           + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_exportName = ", _exportName), false)
           + ","
           + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_deletionDelay = ", _deletionDelay), false)
           + StringUtil.indent("\nsuper = " + super.toString(), false)
           + "\n"
           + "}";
   }
}
