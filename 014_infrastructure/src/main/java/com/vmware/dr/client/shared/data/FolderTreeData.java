/*
 * A node of a recursive folder tree: its managed-object type, its name and child nodes of the same
 * type; the setters keep the arrays they are given, not copies.
 */
package com.vmware.dr.client.shared.data;

/**
 * One level of a folder hierarchy shown in location pickers.
 */
public class FolderTreeData {
   private String _moRefType;
   private String _name;
   private FolderTreeData[] _children;

   public String getMoRefType() {
      return _moRefType;
   }

   public void setMoRefType(String moRefType) {
      _moRefType = moRefType;
   }

   public String getName() {
      return _name;
   }

   public void setName(String name) {
      _name = name;
   }

   public FolderTreeData[] getChildren() {
      return _children;
   }

   public void setChildren(FolderTreeData[] children) {
      _children = children;
   }
}
