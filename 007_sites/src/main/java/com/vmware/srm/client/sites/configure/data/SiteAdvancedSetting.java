/*
 * Bundles one site advanced setting: its definition, its current value, and a type tag for the
 * kind of option. The two-argument constructor wraps the given OptionDef and OptionValue in their
 * DrData subclasses and derives the tag from the definition's option type through an instanceof
 * chain. The no-argument constructor and the setters leave all three fields to be set separately,
 * with no check that the tag matches the definition.
 */
package com.vmware.srm.client.sites.configure.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.vim.option.BoolOption;
import com.vmware.vim.binding.vim.option.ChoiceOption;
import com.vmware.vim.binding.vim.option.FloatOption;
import com.vmware.vim.binding.vim.option.IntOption;
import com.vmware.vim.binding.vim.option.LongOption;
import com.vmware.vim.binding.vim.option.OptionDef;
import com.vmware.vim.binding.vim.option.OptionType;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vim.option.StringOption;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Provides site advanced setting data.
 */
public class SiteAdvancedSetting implements DrData {

   private SiteAdvancedSettingType _type;
   private OptionDefData _definition;
   private OptionValueData _value;

   public SiteAdvancedSetting() {

   }

   /**
    * Constructor creates a SiteAdvancedSetting for an OptionDef and OptionValue.
    * @param definition - OptionDef for the site advanced setting.
    * @param value - OptionValue for the site advanced setting.
    */
   public SiteAdvancedSetting(OptionDef definition, OptionValue value) {

      // The definition is wrapped first because the type tag is derived from the wrapper two lines
      // below. A null definition or value throws NullPointerException inside the wrapper
      // constructors.
      this._definition = new OptionDefData(definition);
      this._value = new OptionValueData(value);
      // Example: an IntOption option type yields SiteAdvancedSettingType.Integer. An option type
      // of any subclass outside the six tested makes this constructor throw
      // IllegalArgumentException.
      this._type = getAdvancedSettingType(this._definition.getOptionType());
   }

   public SiteAdvancedSettingType getType() {
      return _type;
   }

   public void setType(SiteAdvancedSettingType type) {
      _type = type;
   }

   public OptionDefData getDefinition() {
      return _definition;
   }

   public void setDefinition(OptionDefData definition) {
      _definition = definition;
   }

   public OptionValueData getValue() {
      return _value;
   }

   public void setValue(OptionValueData value) {
      _value = value;
   }

   private SiteAdvancedSettingType getAdvancedSettingType(
            OptionType optionType) {

      SiteAdvancedSettingType siteAdvancedSettingType;
      // Maps six OptionType subclasses to the enum constant of the same kind, testing Int, Float,
      // Long, Bool, Choice and then String; the first match wins.
      if (optionType instanceof IntOption) {
         siteAdvancedSettingType = SiteAdvancedSettingType.Integer;
      } else if (optionType instanceof FloatOption) {
         siteAdvancedSettingType = SiteAdvancedSettingType.Float;
      } else if (optionType instanceof LongOption) {
         siteAdvancedSettingType = SiteAdvancedSettingType.Long;
      } else if (optionType instanceof BoolOption) {
         siteAdvancedSettingType = SiteAdvancedSettingType.Bool;
      } else if (optionType instanceof ChoiceOption) {
         siteAdvancedSettingType = SiteAdvancedSettingType.Choice;
      } else if (optionType instanceof StringOption) {
         siteAdvancedSettingType = SiteAdvancedSettingType.String;
      } else {
         // Reached for any other OptionType subclass, and the message includes its class. A null
         // optionType also reaches this branch, because instanceof is false for null, and calling
         // getClass() on it then throws NullPointerException.
         throw new IllegalArgumentException(
                  "The OptionType optionType of the provided OptionDef is invalid: "
                           + optionType.getClass() + ".");
      }

      return siteAdvancedSettingType;
   }

   @Override
   public String toString() {
      return "SiteAdvancedSetting {"
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("_type = ", _type),
                        false)
               + ","
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("_definition = ",
                                 _definition), false)
               + ","
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("_value = ", _value),
                        false) + "\n" + "}";
   }
}
