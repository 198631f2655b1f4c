/* Stand-in for the vmodl bindings: an array an array manager reports, with the arrays it replicates to. */
package com.vmware.vim.binding.dr.storage;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class ArrayInfo extends DataObjectImpl {

   public static class PeerArrayInfo extends DataObjectImpl {

      public String key;

      public PeerArrayInfo() {
      }

      public String getKey() {
         return key;
      }

      public void setKey(String key) {
         this.key = key;
      }
   }

   public String key;
   public String name;
   public ArrayInfo.PeerArrayInfo[] peerArray;

   public ArrayInfo() {
   }

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public ArrayInfo.PeerArrayInfo[] getPeerArray() {
      return peerArray;
   }

   public void setPeerArray(ArrayInfo.PeerArrayInfo[] peerArray) {
      this.peerArray = peerArray;
   }
}
