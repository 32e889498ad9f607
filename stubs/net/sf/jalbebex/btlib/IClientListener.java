/*
 * Stand-in for the Bluetooth connection library (btlib), which no registry serves: a small working
 * replacement with only the members the game calls. Loopback TCP replaces the radio.
 */
package net.sf.jalbebex.btlib;

import java.io.DataInputStream;

/**
 * What a Client reports about its connection to the server.
 */
public interface IClientListener {
  void connected(String address);

  void disconnected(String address);

  void messageArrived(String address, byte[] data, int rssi, DataInputStream dis);

  void errorOccured(int errorCode, boolean ea, Exception ex);
}
