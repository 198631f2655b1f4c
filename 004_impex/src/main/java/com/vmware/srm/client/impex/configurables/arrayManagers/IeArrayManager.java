/*
 * JAXB record for one exported array manager. It holds the manager's name, its replicated array
 * pairs, its storage adapter, its connection specs, and whether it belongs to the local site.
 * ArrayManagerConverter fills it from property collector results, and its connection specs are
 * later turned back into server specs by connectionSpecToVmodl.
 */
package com.vmware.srm.client.impex.configurables.arrayManagers;

import com.vmware.srm.client.impex.configurables.Configurable;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder lists every mapped property, including local, which has no annotation and is mapped by
 * default through its getter and setter pair.
 */
@XmlType(propOrder = {"name", "arrayPairs", "storageAdapter", "connectionSpec", "local"})
@XmlRootElement(name = "ArrayManager")
public class IeArrayManager extends Configurable {
   private static final long serialVersionUID = 1L;

   private String name;
   private List<IeArrayPair> arrayPairs;
   private IeStorageAdapter storageAdapter;
   private IeConnectionSpec[] connectionSpec;
   private boolean local;

   @XmlElement(required = false)
   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   @XmlElementRef(required = false)
   public List<IeArrayPair> getArrayPairs() {
      return arrayPairs;
   }

   public void setArrayPairs(List<IeArrayPair> arrayPairs) {
      this.arrayPairs = arrayPairs;
   }

   // Unlike the other references here, this one does not set required = false.
   @XmlElementRef
   public IeStorageAdapter getStorageAdapter() {
      return storageAdapter;
   }

   public void setStorageAdapter(IeStorageAdapter storageAdapter) {
      this.storageAdapter = storageAdapter;
   }

   @XmlElementRef(required = false)
   public IeConnectionSpec[] getConnectionSpec() {
      return connectionSpec;
   }

   public void setConnectionSpec(IeConnectionSpec[] connectionSpec) {
      this.connectionSpec = connectionSpec;
   }

   public boolean isLocal() {
      return local;
   }

   public void setLocal(boolean local) {
      this.local = local;
   }
}
