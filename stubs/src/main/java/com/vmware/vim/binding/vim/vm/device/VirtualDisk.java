/* Stand-in for the vmodl bindings: a disk of a virtual machine and the file backings of its formats. */
package com.vmware.vim.binding.vim.vm.device;

/**
 * Has no capacity fields, and its backings carry only a parent besides the file, unlike the vim
 * binding's, which add diskMode, uuid and more.
 */
public class VirtualDisk extends VirtualDevice {

   public static class FlatVer1BackingInfo extends FileBackingInfo {

      public FlatVer1BackingInfo parent;

      public FlatVer1BackingInfo getParent() {
         return parent;
      }

      public void setParent(FlatVer1BackingInfo parent) {
         this.parent = parent;
      }
   }

   public static class FlatVer2BackingInfo extends FileBackingInfo {

      public FlatVer2BackingInfo parent;

      public FlatVer2BackingInfo getParent() {
         return parent;
      }

      public void setParent(FlatVer2BackingInfo parent) {
         this.parent = parent;
      }
   }

   public static class RawDiskMappingVer1BackingInfo extends FileBackingInfo {

      public RawDiskMappingVer1BackingInfo parent;

      public RawDiskMappingVer1BackingInfo getParent() {
         return parent;
      }

      public void setParent(RawDiskMappingVer1BackingInfo parent) {
         this.parent = parent;
      }
   }

   public static class SeSparseBackingInfo extends FileBackingInfo {

      public SeSparseBackingInfo parent;

      public SeSparseBackingInfo getParent() {
         return parent;
      }

      public void setParent(SeSparseBackingInfo parent) {
         this.parent = parent;
      }
   }

   public static class SparseVer1BackingInfo extends FileBackingInfo {

      public SparseVer1BackingInfo parent;

      public SparseVer1BackingInfo getParent() {
         return parent;
      }

      public void setParent(SparseVer1BackingInfo parent) {
         this.parent = parent;
      }
   }

   public static class SparseVer2BackingInfo extends FileBackingInfo {

      public SparseVer2BackingInfo parent;

      public SparseVer2BackingInfo getParent() {
         return parent;
      }

      public void setParent(SparseVer2BackingInfo parent) {
         this.parent = parent;
      }
   }
}
