/*
 * Stand-in for the monitoring host's adapter SDK: what an adapter kind collects, read from its
 * describe file: <adapterKind key> holding <resourceKind key> elements with their <identifier>,
 * <credential> and <metric key="group|name"> elements.
 */
package com.integrien.alive.common.adapter3.describe;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AdapterDescribe {

   private String _adapterKind;
   private final Map<String, List<String>> _metrics = new LinkedHashMap<>();

   /** The describe in the file, or null (logged) when it cannot be read. */
   public static AdapterDescribe make(String path) {
      try {
         if (!new File(path).isFile()) {
            throw new FileNotFoundException(path);
         }
         Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path))
               .getDocumentElement();
         AdapterDescribe describe = new AdapterDescribe();
         describe._adapterKind = root.getAttribute("key");
         NodeList kinds = root.getElementsByTagName("resourceKind");
         for (int i = 0; i < kinds.getLength(); i++) {
            Element kind = (Element) kinds.item(i);
            List<String> metrics = new ArrayList<>();
            NodeList elements = kind.getElementsByTagName("metric");
            for (int j = 0; j < elements.getLength(); j++) {
               metrics.add(((Element) elements.item(j)).getAttribute("key"));
            }
            describe._metrics.put(kind.getAttribute("key"), metrics);
         }
         return describe;
      } catch (Exception e) {
         LoggerFactory.getLogger(AdapterDescribe.class).error("Unable to read the describe file {}: {}", path, e.toString());
         return null;
      }
   }

   public String getAdapterKind() {
      return _adapterKind;
   }

   /** The metric keys of each resource kind. */
   public Map<String, List<String>> getResourceKinds() {
      return _metrics;
   }
}
