/*
 * JAXB-bound namespace entry from a versions document, holding its name, its current version and
 * the earlier versions listed under a priorVersions wrapper.
 */
package com.vmware.srm.client.topology.impl.vmomi.version;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Entity representing <code>namespace</code> element in versions.xml file
*/
@XmlRootElement(name = "namespace")
@XmlAccessorType(XmlAccessType.FIELD)
public class VmomiNamespace {
   @XmlElement(name = "name", required = true)
   public String name;
   @XmlElement(name = "version", required = true)
   public String version;
   /**
    * Each nested version element inside priorVersions becomes one list entry, and the wrapper is
    * not required.
    */
   @XmlElementWrapper(name = "priorVersions")
   @XmlElement(name = "version")
   public List<String> priorVersions;
}
