package com.bradano.embeddedmanager;

// Plain holder for one device row; DeviceFrame fills it and the table model reads and writes the members directly
public final class DeviceEntry {

  int id = 0;
  String zone = null;
  String model = null;
  String manufacturer = null;
  String asset = null;
  String serial = null;
  String mac = null;
  String host = null;
  String ip = null;
  String response = null;

}
