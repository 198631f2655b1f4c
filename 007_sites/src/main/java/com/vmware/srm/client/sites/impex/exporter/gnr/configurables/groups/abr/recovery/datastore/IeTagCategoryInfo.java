/*
 * JAXB-bound TagCategoryInfo element describing one tag category of a protected datastore and its
 * tag names. propOrder fixes the element order: categoryName comes first, then tagNames. The
 * category name is marked required in the schema, while the tag list is optional and nillable.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.abr.recovery.datastore;

import com.vmware.srm.client.impex.configurables.Configurable;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A tag category of a protected datastore with the names of its tags.
 */
@XmlType(propOrder = { "categoryName", "tagNames" })
@XmlRootElement(name = "TagCategoryInfo")
public class IeTagCategoryInfo extends Configurable {

   private static final long serialVersionUID = 1L;

   private String categoryName;

   private List<String> tagNames;


   @XmlElement(required = true)
   public String getCategoryName() {
      return categoryName;
   }

   public void setCategoryName(String categoryName) {
      this.categoryName = categoryName;
   }

   @XmlElement(required = false, nillable = true)
   public List<String> getTagNames() {
      return tagNames;
   }

   public void setTagNames(List<String> tagNames) {
      this.tagNames = tagNames;
   }
}
