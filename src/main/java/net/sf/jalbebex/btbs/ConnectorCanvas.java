package net.sf.jalbebex.btbs;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import net.sf.jalbebex.btlib.Client;
import net.sf.jalbebex.btlib.Server;

/**
 * Connection screen: Host waits for the opponent's phone, Join connects to it.
 */
public class ConnectorCanvas extends Canvas implements CommandListener {
  private Command hostCommand = new Command("Host", Command.SCREEN, 1);
  
  private Command joinCommand = new Command("Join", Command.SCREEN, 2);
  
  private Btbs btbs;
  
  public ConnectorCanvas(Btbs b) {
    this.btbs = b;
    this.addCommand(this.hostCommand);
    this.addCommand(this.joinCommand);
    this.setCommandListener(this);
  }
  
  protected void paint(Graphics g) {
    g.setColor(0xEEEEFF);
    g.fillRect(0, 0, this.getWidth(), this.getHeight());
    g.setColor(0x000000);
    g.drawString("Host or Join a game", this.getWidth()/2, this.getHeight()/2, Graphics.BASELINE | Graphics.HCENTER);
  }
  
  public void commandAction(Command c, Displayable d) {
    btbs.closeConnections();
    GameGrid gameGrid = btbs.getGameGrid();
    // The board is reset before connecting, so an opponent connecting at once sees no old ships.
    gameGrid.initGame();
    // Shown first, so that an error alert from starting the connection comes on top of it.
    Display.getDisplay(btbs).setCurrent(gameGrid);
    if(c == this.hostCommand) {
      ServerListener listener = new ServerListener(btbs);
      btbs.server = new Server(listener);
      listener.setServer(btbs.server);
      btbs.server.start();
    } else {
      btbs.client = new Client(new ClientListener(btbs));
      btbs.client.start();
    }
  }
}
