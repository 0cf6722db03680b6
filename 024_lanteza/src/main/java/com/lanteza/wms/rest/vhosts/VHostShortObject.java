/*
 * Short JSON/XML view of a virtual host: its name and description come from ShortObject, plus the
 * address, port and SSL flag it connects on. Jackson maps the three fields as XML attributes. Two
 * constructors build it from text or typed values, and equality covers the superclass state,
 * address and port.
 */
package com.lanteza.wms.rest.vhosts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.lanteza.wms.rest.ShortObject;

import java.util.Objects;

/**
 * Unknown properties in incoming JSON are skipped instead of making deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class VHostShortObject extends ShortObject {
    
    @JsonProperty(value = "connectingIPAddress")
    @JacksonXmlProperty(localName = "connectingIPAddress", isAttribute = true)
    protected String connectingIPAddress = null;
    
    @JsonProperty(value = "connectingPort")
    @JacksonXmlProperty(localName = "connectingPort", isAttribute = true)
    protected int connectingPort = 0;
    
    @JsonProperty(value = "connectingSSLEnable")
    @JacksonXmlProperty(localName = "connectingSSLEnable", isAttribute = true)
    protected boolean connectingSSLEnable = false;

    public String getConnectingIPAddress() {
        return connectingIPAddress;
    }

    /**
     * Assigns directly; the empty catch means any such exception is dropped silently.
     */
    public void setConnectingIPAddress(String connectingIPAddress) {
        try {
            this.connectingIPAddress = connectingIPAddress;
        } catch (VHostShortObject$ParseException ex) {
        }
    }

    public int getConnectingPort() {
        return connectingPort;
    }

    public void setConnectingPort(int connectingPort) {
        try {
            this.connectingPort = connectingPort;
        } catch (VHostShortObject$ParseException ex) {
        }
    }

    public boolean isConnectingSSLEnable() {
        return connectingSSLEnable;
    }

    public void setConnectingSSLEnable(boolean connectingSSLEnable) {
        try {
            this.connectingSSLEnable = connectingSSLEnable;
        } catch (VHostShortObject$ParseException ex) {
        }
    }

    /**
     * Lets Jackson create an empty instance before filling fields through the setters.
     */
    public VHostShortObject() {
    }

    /**
     * The SSL flag is true only for the text "true" in any case; null or any other text gives
     * false.
     */
    public VHostShortObject(String name, String connectingIPAddress, int connectingPort, String connectingSSLEnable, String description) {
        super(name, description);
        this.connectingIPAddress = connectingIPAddress;
        this.connectingPort = connectingPort;
        this.connectingSSLEnable = Boolean.parseBoolean(connectingSSLEnable);
    }

    /**
     * A null port leaves the default 0; non-numeric text makes Integer.parseInt throw
     * NumberFormatException out of the constructor.
     */
    public VHostShortObject(String name, String connectingIPAddress, String connectingPort, String connectingSSLEnable, String description) {
        super(name, description);
        this.connectingIPAddress = connectingIPAddress;
        this.connectingSSLEnable = Boolean.parseBoolean(connectingSSLEnable);
        if (connectingPort != null)
        	this.connectingPort = Integer.parseInt(connectingPort);
    }

    @Override
    public boolean equals(Object obj) {
        // Starts from the superclass result and ANDs each field check into it, so one mismatch
        // anywhere yields false.
        boolean ret = super.equals(obj);
        if (!(obj instanceof VHostShortObject))
            return false;
        // Objects.equals treats two null addresses as equal and avoids a null dereference.
        ret &= Objects.equals(this.connectingIPAddress, ((VHostShortObject)obj).connectingIPAddress);
        ret &= this.connectingPort == ((VHostShortObject)obj).connectingPort;
        return ret;
    }
    
}
