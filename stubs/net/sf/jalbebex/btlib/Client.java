/*
 * Stand-in for the Bluetooth connection library (btlib), which no registry serves: a small working
 * replacement with only the members the game calls. Loopback TCP through MIDP's Connector
 * ("socket://") replaces the radio; the host and port come from the btlib.address system property.
 */
package net.sf.jalbebex.btlib;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Once started, connects to the configured address on its own thread, then reads frames on that
 * thread.
 */
public class Client extends Thread {
  private final IClientListener listener;

  private Link link;

  private volatile boolean closed;

  public Client(IClientListener listener) {
    this.listener = listener;
  }

  public void run() {
    Link l;
    try {
      l = new Link((StreamConnection) Connector.open("socket://" + Link.address())) {
        void arrived(byte[] data, DataInputStream dis) {
          listener.messageArrived(address, data, 0, dis);
        }

        void lost() {
          listener.disconnected(address);
        }
      };
    } catch (IOException e) {
      if(!closed) listener.errorOccured(0, false, e);
      return;
    }
    synchronized(this) {
      if(closed) {
        l.close();
        return;
      }
      link = l;
    }
    listener.connected(l.address);
    l.run();
  }

  public void send(byte[] data) {
    try {
      link.send(data);
    } catch (IOException e) {
      listener.errorOccured(0, false, e);
    }
  }

  /**
   * Ends the connection without reporting it as disconnected.
   */
  public synchronized void close() {
    closed = true;
    if(link != null) link.close();
  }
}
