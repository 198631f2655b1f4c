/*
 * Folder node of the exported tree, written as a Folder element that holds a name followed by its
 * children.
 */
package com.vmware.srm.client.impex.configurables.folders;

import com.vmware.srm.client.impex.configurables.Configurable;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"name", "children"})
@XmlRootElement(name = "Folder")
public class IeFolder extends Configurable {

   private static final long serialVersionUID = 1L;

   private String name;

   private List<? extends Configurable> children;

   @XmlElement(required = false)
   public String getName() {
      return name;
   }

   public void setName(final String name) {
      this.name = name;
   }

   // @XmlElementRef writes each child under the root element name of its own class, so one list
   // can mix types, including nested Folder elements; a null list writes no children.
   @XmlElementRef(required = false)
   public List<? extends Configurable> getChildren() {
      return children;
   }

   public void setChildren(final List<? extends Configurable> children) {
      this.children = children;
   }
}
