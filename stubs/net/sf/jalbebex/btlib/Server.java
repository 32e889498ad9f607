/*
 * Stand-in for the Bluetooth connection library (btlib), which no registry serves: a small working
 * replacement with only the members the game calls. Loopback TCP through MIDP's Connector
 * ("socket://") replaces the radio; the port comes from the btlib.address system property.
 */
package net.sf.jalbebex.btlib;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Once started, accepts phones on its own thread. Each gets the lowest free id counting from 1.
 */
public class Server extends Thread {
  private final IServerListener listener;

  /**
   * Byte id to Link.
   */
  private final Hashtable links = new Hashtable();

  private StreamConnectionNotifier notifier;

  private volatile boolean closed;

  public Server(IServerListener listener) {
    this.listener = listener;
  }

  /**
   * Listens before it returns, so a phone may join at once. A port that can't be opened reports
   * errorOccured.
   */
  public void start() {
    try {
      notifier = (StreamConnectionNotifier) Connector.open("socket://:" + Link.port());
    } catch (IOException e) {
      listener.errorOccured((byte) 0, 0, false, e);
      return;
    }
    super.start();
  }

  public void run() {
    try {
      while(true) accept(notifier.acceptAndOpen());
    } catch (IOException e) {
      if(!closed) listener.errorOccured((byte) 0, 0, false, e);
    }
  }

  private void accept(StreamConnection connection) throws IOException {
    byte id = 1;
    while(links.containsKey(new Byte(id))) id++;
    final Byte key = new Byte(id);
    Link link = new Link(connection) {
      void arrived(byte[] data, DataInputStream dis) {
        listener.messageArrived(key.byteValue(), address, data, 0, dis);
      }

      void lost() {
        links.remove(key);
        listener.clientDisconnected(key.byteValue(), address);
      }
    };
    links.put(key, link);
    listener.clientConnected(id, link.address);
    new Thread(link).start();
  }

  public void sendBuffer(byte id, byte[] data) {
    Link link = (Link) links.get(new Byte(id));
    if(link == null) return;
    try {
      link.send(data);
    } catch (IOException e) {
      listener.errorOccured(id, 0, false, e);
    }
  }

  /**
   * Drops a phone without reporting it as disconnected.
   */
  public void disconnectClient(byte id) {
    Link link = (Link) links.remove(new Byte(id));
    if(link != null) link.close();
  }

  /**
   * Stops accepting and drops every phone, without reporting either.
   */
  public void close() {
    closed = true;
    try {
      if(notifier != null) notifier.close();
      // The port is free only once the accepting thread has left acceptAndOpen.
      if(isAlive()) join();
    } catch (Exception e) { }
    for(Enumeration e = links.elements(); e.hasMoreElements();) ((Link) e.nextElement()).close();
    links.clear();
  }
}
