/*
 * Base class of the Local mapping objects. It adds a path, a managed-object type and a vCenter
 * host as writable scripting properties, plus a vcId with a getter and setter but no @VsoProperty
 * annotation. The accessors only store and return values, with no checks.
 */
package com.vmware.srm.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoProperty;

public class MappingScriptingObject extends ScriptingObject {

   @VsoProperty(readOnly = false, description = "Path to this Scripting Object")
   private String path;

   @VsoProperty(readOnly = false, description = "Type of this Scripting Object")
   private String morType;

   @VsoProperty(readOnly = false, description = "VC of this Scripting Object")
   private String vcUriHost;

   private String vcId;

   public MappingScriptingObject() {
   }

   public String getMorType() {
      return morType;
   }

   public void setMorType(String morType) {
      this.morType = morType;
   }

   public String getPath() {
      return path;
   }

   public void setPath(String path) {
      this.path = path;
   }

   public String getVcUriHost() {
      return this.vcUriHost;
   }

   public void setVcUriHost(String vcUriHost) {
      this.vcUriHost = vcUriHost;
   }

   public String getVcId() {
      return vcId;
   }

   public void setVcId(String vcId) {
      this.vcId = vcId;
   }

}
