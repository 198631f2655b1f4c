/*
 * Holds the descriptive header of an export: build number, version, a timestamp and the names of
 * the local and remote sites, bound to a Summary XML element. When reading, JAXB creates it with
 * the no-argument constructor and fills it through the setters; when writing, it reads it through
 * the getters. The full constructor is for code that builds the object directly. Element order in
 * the XML follows propOrder, not the order of the fields.
 */
package com.vmware.srm.client.impex.configurables.basicInfo;

import com.vmware.srm.client.impex.configurables.Configurable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"buildNumber", "version", "timestamp", "localSiteName", "remoteSiteName"})
@XmlRootElement(name = "Summary")
public class Summary extends Configurable {

   private static final long serialVersionUID = 1L;


   private String buildNumber;

   private String version;

   // Has no @XmlElement but is listed in propOrder, so it is still written through its getter; as
   // a primitive it reads 0 when never set or absent from the XML.
   private long timestamp;

   private String localSiteName;

   private String remoteSiteName;


   /**
    * Constructor needed for marshalling/unmarshalling.
    */
   public Summary() {
   }

   public Summary(String buildNumber, String version, long timestamp, String localSiteName, String remoteSiteName) {
      this.buildNumber = buildNumber;
      this.version = version;
      this.timestamp = timestamp;
      this.localSiteName = localSiteName;
      this.remoteSiteName = remoteSiteName;
   }

   @XmlElement(required = false)
   public String getBuildNumber() {
      return buildNumber;
   }

   public void setBuildNumber(String buildNumber) {
      this.buildNumber = buildNumber;
   }

   @XmlElement(required = false)
   public String getVersion() {
      return version;
   }

   public void setVersion(String version) {
      this.version = version;
   }

   public long getTimestamp() {
      return timestamp;
   }

   public void setTimestamp(long timestamp) {
      this.timestamp = timestamp;
   }

   @XmlElement(required = false)
   public String getLocalSiteName() {
      return localSiteName;
   }

   public void setLocalSiteName(String localSiteName) {
      this.localSiteName = localSiteName;
   }

   @XmlElement(required = false)
   public String getRemoteSiteName() {
      return remoteSiteName;
   }

   public void setRemoteSiteName(String remoteSiteName) {
      this.remoteSiteName = remoteSiteName;
   }

   @Override
   public String toString() {
      // Null strings print as 'null' inside the quotes, so a Summary made by the no-argument
      // constructor prints buildNumber='null' and timestamp=0.
      return "Summary{" +
              "buildNumber='" + buildNumber + '\'' +
              ", version='" + version + '\'' +
              ", timestamp=" + timestamp +
              ", localSiteName='" + localSiteName + '\'' +
              ", remoteSiteName='" + remoteSiteName + '\'' +
              '}';
   }
}
