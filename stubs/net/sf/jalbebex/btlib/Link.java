/*
 * Stand-in for the Bluetooth connection library (btlib), which no registry serves: a small working
 * replacement with only the members the game calls. Loopback TCP through MIDP's Connector
 * ("socket://") replaces the radio.
 */
package net.sf.jalbebex.btlib;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

/**
 * One connection between two phones. Each frame on the wire is an unsigned short length followed by
 * that many bytes. run reads frames until the connection ends.
 */
abstract class Link implements Runnable {
  /**
   * The system property holding host:port. Join connects there; Host listens on its port.
   */
  static final String ADDRESS_PROPERTY = "btlib.address";

  final String address;

  private final StreamConnection connection;

  private final DataInputStream in;

  private final DataOutputStream out;

  private volatile boolean closed;

  Link(StreamConnection connection) throws IOException {
    this.connection = connection;
    address = ((SocketConnection) connection).getAddress();
    in = connection.openDataInputStream();
    out = connection.openDataOutputStream();
  }

  static String address() {
    String address = System.getProperty(ADDRESS_PROPERTY);
    return address == null ? "localhost:5151" : address;
  }

  static String port() {
    String address = address();
    return address.substring(address.lastIndexOf(':') + 1);
  }

  /**
   * Called for each frame, with the frame's bytes and a stream over them.
   */
  abstract void arrived(byte[] data, DataInputStream dis);

  /**
   * Called once when the other phone goes away, unless this side closed the link first.
   */
  abstract void lost();

  public void run() {
    try {
      while(true) {
        byte[] data = new byte[in.readUnsignedShort()];
        in.readFully(data);
        arrived(data, new DataInputStream(new ByteArrayInputStream(data)));
      }
    } catch (IOException e) {
      if(!closed) {
        close();
        lost();
      }
    }
  }

  synchronized void send(byte[] data) throws IOException {
    out.writeShort(data.length);
    out.write(data);
    out.flush();
  }

  void close() {
    closed = true;
    try {
      in.close();
      out.close();
      connection.close();
    } catch (IOException e) { }
  }
}
