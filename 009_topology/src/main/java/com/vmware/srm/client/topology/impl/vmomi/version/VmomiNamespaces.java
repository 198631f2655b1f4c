/*
 * JAXB root for the namespaces element of a versions document, collecting each nested namespace
 * element as a VmomiNamespace.
 */
package com.vmware.srm.client.topology.impl.vmomi.version;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Entity representing <code>namespaces</code> element in versions.xml file
*/
@XmlRootElement(name = "namespaces")
@XmlAccessorType(XmlAccessType.FIELD)
public class VmomiNamespaces {
   /**
    * Repeated namespace elements sit directly under the root, with no wrapper element.
    */
   @XmlElement(name = "namespace")
   public List<VmomiNamespace> namespaces;
}
