/*
 * Holds the DNS server, gateway and WINS values of a customization IPSettings in a JAXB-bound
 * form. The IPSettings constructor copies the four values across, while the no-argument
 * constructor and the setters let JAXB rebuild the object when XML is read. The propOrder fixes
 * the order of the elements in the file.
 */
package com.vmware.srm.client.impex.configurables.mappings;

import com.vmware.srm.client.impex.configurables.Configurable;
import com.vmware.vim.binding.vim.vm.customization.IPSettings;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The IP settings of an IP customization rule that the import restores: DNS servers, gateways and
 * WINS servers.
 */
@XmlType(propOrder = {"dnsServerList", "gateway", "primaryWINS", "secondaryWINS"})
@XmlRootElement(name = "RuleIPSettings")
public class IeRuleIPSettings extends Configurable {

    private static final long serialVersionUID = 1L;

    private String[] dnsServerList;
    private String[] gateway;
    private String primaryWINS;
    private String secondaryWINS;

    public IeRuleIPSettings() {
    }

    // Reads the four public fields of the given settings; a null settings argument throws
    // NullPointerException before any field is set.
    public IeRuleIPSettings(IPSettings settings) {
        // Both arrays are taken by reference, so this object and the IPSettings share them and a
        // change to one array's items shows in the other.
        this.dnsServerList = settings.dnsServerList;
        this.gateway = settings.gateway;
        this.primaryWINS = settings.primaryWINS;
        this.secondaryWINS = settings.secondaryWINS;
    }

    // Under JAXB, nillable lets a null array be written as an element marked nil rather than
    // dropped; the WINS strings below are not nillable, so a null one is simply omitted.
    @XmlElement(required = false, nillable = true)
    public String[] getDnsServerList() {
        return dnsServerList;
    }

    public void setDnsServerList(String[] dnsServerList) {
        this.dnsServerList = dnsServerList;
    }

    @XmlElement(required = false, nillable = true)
    public String[] getGateway() {
        return gateway;
    }

    public void setGateway(String[] gateway) {
        this.gateway = gateway;
    }

    @XmlElement(required = false)
    public String getPrimaryWINS() {
        return primaryWINS;
    }

    public void setPrimaryWINS(String primaryWINS) {
        this.primaryWINS = primaryWINS;
    }

    @XmlElement(required = false)
    public String getSecondaryWINS() {
        return secondaryWINS;
    }

    public void setSecondaryWINS(String secondaryWINS) {
        this.secondaryWINS = secondaryWINS;
    }
}
