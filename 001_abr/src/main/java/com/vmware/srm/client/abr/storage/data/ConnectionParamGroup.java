/*
 * Groups a list of connection settings under one keyed prompt, holding the group's name, hint and
 * key alongside the list. The list is supplied only through setConnectionParam. The keyed-prompt
 * constructor copies name, hint and key, while the String constructor sets only the key.
 */
package com.vmware.srm.client.abr.storage.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.dr.storage.AdapterConnectionPrompt;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.List;

public class ConnectionParamGroup implements DrData {

   /**
    * Null until setConnectionParam is called; the getter hands back this same list reference, so
    * changes made through it change this group.
    */
   private List<ConnectionParam> _connectionParam;
   private String _name;
   private String _hint;
   private String _key;

   public ConnectionParamGroup() {
   }

   /**
    * Dereferences name and hint, so a prompt missing either throws NullPointerException.
    */
   public ConnectionParamGroup(AdapterConnectionPrompt.KeyedDataPrompt dataPrompt) {
      _name = dataPrompt.name.text;
      _hint = dataPrompt.hint.text;
      _key = dataPrompt.key;
   }

   /**
    * Name and hint stay null; only the key is set.
    */
   public ConnectionParamGroup(String key) {
      _key = key;
   }

   public List<ConnectionParam> getConnectionParam() {
      return _connectionParam;
   }

   public void setConnectionParam(List<ConnectionParam> connectionParam) {
      this._connectionParam = connectionParam;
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

   public String getKey() {
      return _key;
   }

   public void setKey(String key) {
      this._key = key;
   }

   @Override
   public String toString() {
      // Prints the list first, then name, hint and key.
      return "ConnectionParamGroup {"
                  + StringUtil
                        .indent("\n" + StringUtils.toStringMemberObject("_connectionParam = ",
                              this._connectionParam), false)
                  + ","
                  + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_name = ",
                        this._name), false)
                  + ","
                  + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_hint = ",
                        this._hint), false)
                  + ","
                  + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_key = ",
                        this._key), false)
                  + "\n}";
   }
}
