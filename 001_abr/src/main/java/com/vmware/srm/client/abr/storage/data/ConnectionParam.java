/*
 * Carries one connection setting for a storage adapter: the prompt's display name and hint, an
 * optional key, the value entered for it and its parameter type. Each constructor fills in only
 * what its source supplies, so key, value and the optional flag may be null or default depending
 * on which one built the object. Setters fill in the rest, and toString renders every field, with
 * the value masked when the object is marked as a password.
 */
package com.vmware.srm.client.abr.storage.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.dr.storage.AdapterConnectionPrompt;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class ConnectionParam implements DrData {

   private String _key;
   private String _name;
   private String _hint;
   /**
    * Null after any prompt-based constructor; only the KeyValue and String constructors, or
    * setValue, fill it.
    */
   private String _value;
   /**
    * Only the OpaquePrompt constructor copies this from its source; every other path keeps false
    * unless setOptional is called.
    */
   private boolean _optional = false;
   /**
    * No constructor sets this, so it stays false until setPasswordParam(true); toString reads it
    * to decide whether to hide the value.
    */
   private boolean _passwordParam;
   private ConnectionParamType _type;

   public ConnectionParam() {
   }

   /**
    * Leaves key and value null; reading name.text and hint.text throws NullPointerException if the
    * prompt lacks a name or hint.
    */
   public ConnectionParam(AdapterConnectionPrompt.DataPrompt dataPrompt, ConnectionParamType paramType) {
      _name = dataPrompt.name.text;
      _hint = dataPrompt.hint.text;
      _type = paramType;
   }

   public ConnectionParam(AdapterConnectionPrompt.KeyedDataPrompt dataPrompt, ConnectionParamType paramType) {
      _name = dataPrompt.name.text;
      _hint = dataPrompt.hint.text;
      _key = dataPrompt.key;
      _type = paramType;
   }

   /**
    * The only constructor that carries the optional flag across from the prompt.
    */
   public ConnectionParam(AdapterConnectionPrompt.OpaquePrompt opaquePrompt, ConnectionParamType paramType) {
      _name = opaquePrompt.name.text;
      _hint = opaquePrompt.hint.text;
      _key = opaquePrompt.key;
      _optional = opaquePrompt.optional;
      _type = paramType;
   }

   /**
    * Name and hint stay null here, since a KeyValue pair carries only a key and a value.
    */
   public ConnectionParam(KeyValue keyValue, ConnectionParamType paramType) {
      _key = keyValue.key;
      _value = keyValue.value;
      _type = paramType;
   }

   public ConnectionParam(String value, ConnectionParamType paramType) {
      _value = value;
      _type = paramType;
   }

   public String getKey() {
      return _key;
   }

   public void setKey(String key) {
      this._key = key;
   }

   public String getName() {
      return _name;
   }

   public void setName(String name) {
      this._name = name;
   }

   public String getHint() {
      return _hint;
   }

   public void setHint(String hint) {
      this._hint = hint;
   }

   public String getValue() {
      return _value;
   }

   public void setValue(String value) {
      this._value = value;
   }

   public boolean isOptional() {
      return _optional;
   }

   public void setOptional(boolean optional) {
      this._optional = optional;
   }

   public boolean isPasswordParam() {
      return _passwordParam;
   }

   public void setPasswordParam(boolean passwordParam) {
      this._passwordParam = passwordParam;
   }

   public ConnectionParamType getType() {
      return _type;
   }

   public void setType(ConnectionParamType type) {
      this._type = type;
   }

   @Override
   public String toString() {
      // With _passwordParam true the value prints as three asterisks, so a stored secret never
      // reaches this output.
      return "ConnectionParam {"
                  + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_key = ",
                        this._key), false)
                  + ","
                  + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_name = ",
                        this._name), false)
                  + ","
                  + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_hint = ",
                        this._hint), false)
                  + ","
                  + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_value = ",
                        this._passwordParam ? "***" : this._value), false)
                  + ","
                  + StringUtil.indent("\n" + StringUtils
                        .toStringMemberObject("_optional = ", this._optional), false)
                  + ","
                  + StringUtil.indent("\n" + StringUtils
                        .toStringMemberObject("_passwordParam = ", this._passwordParam),
                        false)
                  + ","
                  + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_type = ",
                        this._type), false)
                  + "\n}";
   }
}
