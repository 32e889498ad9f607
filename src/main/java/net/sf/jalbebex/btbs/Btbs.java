package net.sf.jalbebex.btbs;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import net.sf.jalbebex.btlib.Client;
import net.sf.jalbebex.btlib.Server;

/**
 * The Battleship MIDlet. It opens on the connection screen; Host sets server, Join sets client.
 */
public class Btbs extends MIDlet {
  Server server;
  
  Client client;
  
  private GameGrid gameGrid;
  
  private ConnectorCanvas connectorCanvas;
  
  public GameGrid getGameGrid() {
    return gameGrid;
  }
  
  public ConnectorCanvas getConnectorCanvas() {
    return connectorCanvas;
  }
  
  /**
   * Closes the server or client of an earlier Host or Join.
   */
  void closeConnections() {
    if(server != null) server.close();
    if(client != null) client.close();
    server = null;
    client = null;
  }
  
  protected void startApp() {
    // A resumed MIDlet keeps whatever screen it showed.
    if(gameGrid != null) return;
    gameGrid = new GameGrid(this);
    connectorCanvas = new ConnectorCanvas(this);
    Display.getDisplay(this).setCurrent(connectorCanvas);
  }
  
  protected void pauseApp() {
  }
  
  protected void destroyApp(boolean unconditional) {
    closeConnections();
  }
}
