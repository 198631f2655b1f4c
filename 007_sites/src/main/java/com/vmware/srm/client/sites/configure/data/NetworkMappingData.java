/*
 * Extends InventoryMappingData with seven fields: a test network reference and name, an IPMapping,
 * an IP customization flag with a separate string form, a display name, and a DrData slot for
 * additional test-network data. All members are plain accessors and no field is derived from
 * another, so a caller that changes one related value, such as the flag, has to set its companion
 * itself. toString prints the seven own fields and then the superclass text.
 */
package com.vmware.srm.client.sites.configure.data;

import com.vmware.dr.client.shared.data.mappings.InventoryMappingData;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.dr.IPMapping;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Provides testNetwork and IPMapping for the network mapping.
 */
public class NetworkMappingData extends InventoryMappingData {

   /**
    * The test network is held as a reference, as a name, and as a separate display name in
    * _testNetworkNameToDisplay; no setter fills one of these from another.
    */
   private MoRefData _testNetworkObject;
   private String _testNetworkName;
   private IPMapping _ipMapping;
   /**
    * _hasIpCustomizationRule and _hasIpCustomizationString are independent, so setting the boolean
    * does not update the string; set both to keep them in step.
    */
   private boolean _hasIpCustomizationRule;
   private String _hasIpCustomizationString;
   private String _testNetworkNameToDisplay;
   /**
    * Typed only as DrData, so any DrData implementation can be stored here, and a reader must know
    * the concrete type to use it.
    */
   private DrData _testNetworkAdditionalData;

   public MoRefData getTestNetworkObject() {
      return _testNetworkObject;
   }

   public void setTestNetworkObject(MoRefData testNetworkObject) {
      _testNetworkObject = testNetworkObject;
   }

   public String getTestNetworkName() {
      return _testNetworkName;
   }

   public void setTestNetworkName(String testNetworkName) {
      _testNetworkName = testNetworkName;
   }

   public IPMapping getIpMapping() {
      return _ipMapping;
   }

   public void setIpMapping(IPMapping ipMapping) {
      this._ipMapping = ipMapping;
   }

   /**
    * @return Flag for existing IP customization rule.
    */
   public boolean getHasIpCustomizationRule() {
      return _hasIpCustomizationRule;
   }

   public void setHasIpCustomizationRule(boolean hasIpCustomizationRule) {
      this._hasIpCustomizationRule = hasIpCustomizationRule;
   }

   /**
    * Reads the same field as getHasIpCustomizationRule, so the two getters always return the same
    * value.
    */
   public boolean isHasIpCustomizationRule() {
      return _hasIpCustomizationRule;
   }

   public String getHasIpCustomizationString() {
      return _hasIpCustomizationString;
   }

   public void setHasIpCustomizationString(String hasIpCustomizationString) {
      this._hasIpCustomizationString = hasIpCustomizationString;
   }

   public String getTestNetworkNameToDisplay() {
      return _testNetworkNameToDisplay;
   }

   public void setTestNetworkNameToDisplay(String testNetworkNameToDisplay) {
      this._testNetworkNameToDisplay = testNetworkNameToDisplay;
   }

   public DrData getTestNetworkAdditionalData() {
      return _testNetworkAdditionalData;
   }

   public void setTestNetworkAdditionalData(DrData testNetworkAdditionalData) {
      this._testNetworkAdditionalData = testNetworkAdditionalData;
   }

   @Override
   public String toString() {
      // Prints the boolean flag and its string form on separate lines, then appends
      // super.toString() for the superclass state.
      return "NetworkMappingData {"
               + StringUtil
                        .indent("\n"
                                 + StringUtils.toStringMemberObject("_testNetworkObject = ",
                                          _testNetworkObject), false)
               + ","
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("_testNetworkName = ",
                                 _testNetworkName), false)
               + ","
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("_ipMapping = ",
                                 _ipMapping), false)
               + ","
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("_hasIpCustomizationRule = ",
                                 _hasIpCustomizationRule), false)
               + ","
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("_hasIpCustomizationString = ",
                                 _hasIpCustomizationString), false)
               + ","
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("_testNetworkNameToDisplay = ",
                                 _testNetworkNameToDisplay), false)
               + ","
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("_testNetworkAdditionalData = ",
                                 _testNetworkAdditionalData), false)
               + StringUtil.indent("\nsuper = " + super.toString(), false)
               + "\n" + "}";
   }
}
