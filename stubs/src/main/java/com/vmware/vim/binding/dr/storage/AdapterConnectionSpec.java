/* Stand-in for the vmodl bindings: the values an array manager connects to its arrays with. */
package com.vmware.vim.binding.dr.storage;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.KeyValue;

public class AdapterConnectionSpec extends DataObjectImpl {

   public String key;
   public KeyValue[] address;
   public String username;
   public String password;
   public KeyValue[] opaque;

   public AdapterConnectionSpec() {
   }

   public AdapterConnectionSpec(String key, KeyValue[] address, String username, String password,
         KeyValue[] opaque) {
      this.key = key;
      this.address = address;
      this.username = username;
      this.password = password;
      this.opaque = opaque;
   }

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public KeyValue[] getAddress() {
      return address;
   }

   public void setAddress(KeyValue[] address) {
      this.address = address;
   }

   public String getUsername() {
      return username;
   }

   public void setUsername(String username) {
      this.username = username;
   }

   public String getPassword() {
      return password;
   }

   public void setPassword(String password) {
      this.password = password;
   }

   public KeyValue[] getOpaque() {
      return opaque;
   }

   public void setOpaque(KeyValue[] opaque) {
      this.opaque = opaque;
   }
}
