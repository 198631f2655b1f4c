/* Stand-in for the vmodl bindings: a tag category with the tags of it that an object carries. */
package com.vmware.vim.binding.dr.storage;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class TagCategoryInfo extends DataObjectImpl {

   private String name;
   private TagInfo[] tags;

   public TagCategoryInfo() {
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public TagInfo[] getTags() {
      return tags;
   }

   public void setTags(TagInfo[] tags) {
      this.tags = tags;
   }
}
