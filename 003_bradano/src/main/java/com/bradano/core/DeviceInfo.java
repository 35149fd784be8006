package com.bradano.core;

import com.bradano.TimestampedRecord;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * class that encapsulates settings specific to network devices
 */
public final class DeviceInfo implements Serializable
{

  // this structure holds model, hostName and manufacturer
  private TimestampedRecord details = null;

  /**
   * The constructor gives these fields "", so they start empty rather than null.
   */
  private String serialNumber = null;
  private String macAddress   = null;

  // the IP address of this device
  private InetAddress ipAddress;
  /**
   * These start as "", and their setters turn null into "", so their getters never return null.
   */
  private String version   = "";
  private String firmware  = "";
  private String location  = "";
  /**
   * -1 means no port has been set.
   */
  private int    port      = -1;
  // the enterprise number (e_oid) and the SNMP contact of this device
  private int    eoid      = 0;
  private String contactName = "";

  /**
   *  create a DeviceInfo object
   */
  public DeviceInfo()
  {
    // details must exist before the setters below run, because they write into it.
    details    = new TimestampedRecord();

    setModel("");
    setHostName("");
    setMacAddress("");
    setManufacturer("");
    // ipAddress gets no default here, and toString() calls getHostAddress() on it. setSerialNumber
    // ignores null, unlike the other setters, which store "".
    setSerialNumber("");
  }


  public final String getVersion()
  {
    return version;
  }


  public final void setVersion(String version)
  {
    if (version == null)
    {
      this.version = "";
      return;
    }

    this.version = version; 
  }

  
  public final String getFirmware()
  {
    return firmware;
  }


  public final void setFirmware(String firmware)
  {
    if (firmware == null)
    {
      this.firmware = "";
      return;
    }
    
    this.firmware = firmware;
  }


  public final String getLocation()
  {
    return location;
  }


  public final void setLocation(String location)
  {
    if (location == null)
    {
      this.location = "";
      return;
    }
    
    this.location = location;
  }


  /**
   *  set IP address for this device
   * 
   * @param ipAddress the IP address 
   */
  public final void setIpAddress(InetAddress ipAddress)
  {
    // A null address is ignored, so the previous address stays rather than being cleared.
    if (ipAddress != null)
      this.ipAddress = ipAddress;
  }

  /**
   * set host name for this device 
   * @param hostName the host name
   */
  public final void setHostName(String hostName)
  {

    // on null just set to empty string
    if (hostName == null)
    {
      details.hostName = "";
      return;
    }
    
    // if host name appears to be an IP address then
    // store an empty value instead
    if (MonitorUtils.isValidIpAddress(hostName))
    {
      details.hostName = "";
      return;
    }
    
    
    details.hostName = hostName;
  }


  /**
   * @return the stored host name
   */
  public final String getHostName()
  {
    return details.hostName;
  }


  /**
   * set the serial number for this device
   * @param serialNumber the serial number
   */
  public final void setSerialNumber(String serialNumber)
  {
    // store a non null serial number 
    if (serialNumber != null)
      this.serialNumber = serialNumber;
  }

  /**
   * get the stored serial number for this device
   * @return the stored serial number 
   */
  public final String getSerialNumber()
  {
    return serialNumber;
  }


  /**
   * set the MAC address for this device 
   * @param macAddress the MAC address 
   */
  public final void setMacAddress(String macAddress)
  {
    // on null just set empty value 
    if (macAddress == null)
    {
      this.macAddress = "";
      return;
    }

    this.macAddress = macAddress;
  }

  /**
   * @return the stored MAC address 
   */
  public final String getMacAddress()
  {
    return macAddress;
  }



  /**
   * set the model name of this device
   * @param model the model name (string) 
   */
  public final void setModel(String model)
  {
    if (model == null)
    {
      details.model = "";
      return;
    }
    
    details.model = model;
  }

  /**
   * @return the model name currently stored
   */
  public final String getModel()
  {
    return details.model;
  }


  /**
   * set the manufacturer for this device
   * @param manufacturer the name of the manufacturer
   */
  public final void setManufacturer(String manufacturer)
  {
    if (manufacturer == null)
    {
      details.manufacturer = "";
      return;
    }
    
    details.manufacturer = manufacturer;
  }
  /**
   * @return a string representation of this device 
   */
  @Override
  public final String toString()
  {
    String devIp = ipAddress.getHostAddress();
        
    return  "IP address: " + devIp + 
            ", Serial number: " + serialNumber +
            ", MAC address: " + macAddress + 
            ", Host name: " + details.hostName + 
            ", Manufacturer: " + details.manufacturer;
  }


  
  public final int getEoid()
  {
    return eoid;
  }

  public final void setEoid(int eoid)
  {
    this.eoid = eoid;
  }

  public final String getContactName()
  {
    return contactName;
  }

  public final void setContactName(String contactName)
  {
    this.contactName = contactName;
  }

  // update the stored port 
  public final void setPort(int portNumber)
  {
    port = portNumber;
  }

  // return the stored port 
  public final int getPort()
  {
    return port;
  }
}
