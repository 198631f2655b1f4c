/*
 * JAXB-bound export form of an Sp protection group, written as the root element
 * GnrSpProtectionGroup. It adds an optional protection info and a list of consistency group infos
 * after the inherited fields.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups;

import com.vmware.srm.client.impex.configurables.groups.IeSpProtectionGroup;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.sppg.IeSpConsistencyGroupInfo;
import com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups.sppg.IeSpProtectionInfo;

import java.util.List;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder entries must match the bean property names and fix their output order.
 */
@XmlType(propOrder = { "protectionInfo", "consistencyGroupInfos" })
@XmlRootElement(name = "GnrSpProtectionGroup")
public class IeGnrSpProtectionGroup extends IeSpProtectionGroup {

   private IeSpProtectionInfo protectionInfo;
   private List<IeSpConsistencyGroupInfo> consistencyGroupInfos;

   // As an element reference, the element name comes from the referenced type's root element; a
   // null value is simply left out.
   @XmlElementRef(required = false)
   public IeSpProtectionInfo getProtectionInfo() {
      return protectionInfo;
   }

   public void setProtectionInfo(IeSpProtectionInfo protectionInfo) {
      this.protectionInfo = protectionInfo;
   }

   // Each list item is written as its own element with no wrapper element around them.
   @XmlElementRef(required = false)
   public List<IeSpConsistencyGroupInfo> getConsistencyGroupInfos() {
      return consistencyGroupInfos;
   }

   public void setConsistencyGroupInfos(List<IeSpConsistencyGroupInfo> consistencyGroupInfos) {
      this.consistencyGroupInfos = consistencyGroupInfos;
   }
}
