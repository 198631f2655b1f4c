/*
 * Extends the group summary with per-VM counters (ok, not configured, errors, warnings) and an
 * array pair reference together with its info object. The counters are ints that read as 0 until
 * set, while the two array pair fields stay null unless a caller supplies them. The class keeps
 * the reference and the info as separate fields and never derives one from the other.
 */
package com.vmware.srm.client.groups.summary.data;

import com.vmware.dr.client.shared.data.abr.ArrayPairInfoData;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class VmGroupSummaryData extends GroupSummaryData {

   private int _okVmsCount;

   private int _notConfiguredVmsCount;

   private int _errorsCount;

   private int _warningsCount;

   /**
    * Setting this leaves _arrayPairInfo untouched and the reverse, so a caller that updates the
    * pair must keep both fields in step itself.
    */
   private MoRefData _arrayPair;

   private ArrayPairInfoData _arrayPairInfo;

   public VmGroupSummaryData() {
      super();
   }

   public int getOkVmsCount() {
      return _okVmsCount;
   }

   public void setOkVmsCount(final int okVmsCount) {
      _okVmsCount = okVmsCount;
   }

   public int getNotConfiguredVmsCount() {
      return _notConfiguredVmsCount;
   }

   public void setNotConfiguredVmsCount(final int notConfiguredVmsCount) {
      _notConfiguredVmsCount = notConfiguredVmsCount;
   }

   public int getErrorsCount() {
      return _errorsCount;
   }

   public void setErrorsCount(final int errorsCount) {
      _errorsCount = errorsCount;
   }

   public int getWarningsCount() {
      return _warningsCount;
   }

   public void setWarningsCount(final int warningsCount) {
      _warningsCount = warningsCount;
   }

   public void setArrayPair(final MoRefData arrayPair) {
      _arrayPair = arrayPair;
   }

   public MoRefData getArrayPair() {
      return _arrayPair;
   }

   public ArrayPairInfoData getArrayPairInfo() {
      return _arrayPairInfo;
   }

   public void setArrayPairInfo(final ArrayPairInfoData arrayPairInfo) {
      _arrayPairInfo = arrayPairInfo;
   }

   @Override
   public String toString() {
      // Lists the four counters and the two array pair fields, then nests the parent's dump under
      // a super label without a leading comma, in the same layout as the other summary subclass.
      return "VmGroupSummaryData {" + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_okVmsCount = ",
            _okVmsCount), false)
            + "," + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_notConfiguredVmsCount = ",
                  _notConfiguredVmsCount), false)
            + "," + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_errorsCount = ",
                  _errorsCount), false)
            + "," + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_warningsCount = ",
                  _warningsCount), false)
            + "," + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_arrayPair = ",
                  _arrayPair), false)
            + "," + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_arrayPairInfo = ",
                  _arrayPairInfo), false)
            + StringUtil.indent("\nsuper = " + super.toString(), false)
            + "\n}";
   }
}
