/* Stand-in for the vmodl bindings: one group of connection values a storage adapter asks for. */
package com.vmware.vim.binding.dr.storage;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class AdapterConnectionPrompt extends DataObjectImpl {

   public static class DataPrompt extends DataObjectImpl {

      public LocalizableString name;
      public LocalizableString hint;

      public DataPrompt() {
      }

      public LocalizableString getName() {
         return name;
      }

      public void setName(LocalizableString name) {
         this.name = name;
      }

      public LocalizableString getHint() {
         return hint;
      }

      public void setHint(LocalizableString hint) {
         this.hint = hint;
      }
   }

   public static class KeyedDataPrompt extends DataPrompt {

      public String key;

      public KeyedDataPrompt() {
      }

      public String getKey() {
         return key;
      }

      public void setKey(String key) {
         this.key = key;
      }
   }

   public static class OpaquePrompt extends KeyedDataPrompt {

      public boolean optional;

      public OpaquePrompt() {
      }

      public boolean isOptional() {
         return optional;
      }

      public void setOptional(boolean optional) {
         this.optional = optional;
      }
   }

   public AdapterConnectionPrompt.KeyedDataPrompt name;
   public AdapterConnectionPrompt.KeyedDataPrompt[] address;
   public AdapterConnectionPrompt.DataPrompt username;
   public AdapterConnectionPrompt.DataPrompt password;
   public AdapterConnectionPrompt.OpaquePrompt[] opaque;

   public AdapterConnectionPrompt() {
   }

   public AdapterConnectionPrompt.KeyedDataPrompt getName() {
      return name;
   }

   public void setName(AdapterConnectionPrompt.KeyedDataPrompt name) {
      this.name = name;
   }

   public AdapterConnectionPrompt.KeyedDataPrompt[] getAddress() {
      return address;
   }

   public void setAddress(AdapterConnectionPrompt.KeyedDataPrompt[] address) {
      this.address = address;
   }

   public AdapterConnectionPrompt.DataPrompt getUsername() {
      return username;
   }

   public void setUsername(AdapterConnectionPrompt.DataPrompt username) {
      this.username = username;
   }

   public AdapterConnectionPrompt.DataPrompt getPassword() {
      return password;
   }

   public void setPassword(AdapterConnectionPrompt.DataPrompt password) {
      this.password = password;
   }

   public AdapterConnectionPrompt.OpaquePrompt[] getOpaque() {
      return opaque;
   }

   public void setOpaque(AdapterConnectionPrompt.OpaquePrompt[] opaque) {
      this.opaque = opaque;
   }
}
