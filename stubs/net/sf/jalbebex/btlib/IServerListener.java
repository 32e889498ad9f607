/*
 * Stand-in for the Bluetooth connection library (btlib), which no registry serves: a small working
 * replacement with only the members the game calls. Loopback TCP replaces the radio.
 */
package net.sf.jalbebex.btlib;

import java.io.DataInputStream;

/**
 * What a Server reports about the phones connected to it.
 */
public interface IServerListener {
  void clientConnected(byte id, String address);

  void clientDisconnected(byte id, String address);

  void messageArrived(byte clientId, String address, byte[] data, int rssi, DataInputStream dis);

  void errorOccured(byte clientID, int errorCode, boolean ea, Exception ex);
}
