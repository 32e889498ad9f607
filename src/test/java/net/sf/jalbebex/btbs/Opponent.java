package net.sf.jalbebex.btbs;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import net.sf.jalbebex.btlib.Client;
import net.sf.jalbebex.btlib.IClientListener;
import net.sf.jalbebex.btlib.IServerListener;
import net.sf.jalbebex.btlib.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Test helper: runs the Btbs MIDlet once in this JVM through MicroEmulator's Headless launcher, and
 * plays the other phone through btlib. Each event it sees (a Message, "connected", "disconnected"
 * or an exception) is queued for next().
 */
class Opponent implements IServerListener, IClientListener {
  private static Btbs btbs;

  final LinkedBlockingQueue events = new LinkedBlockingQueue();

  Server server;

  Client client;

  static Btbs midlet() {
    if(btbs == null) {
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", Btbs.class.getName()});
      btbs = (Btbs) MIDletBridge.getCurrentMIDlet();
    }
    return btbs;
  }

  static GameGrid grid() {
    return midlet().getGameGrid();
  }

  /** Waits until the phone shows a screen of that type. */
  static Displayable shown(Class type) throws Exception {
    Displayable d = null;
    for(int i = 0; i < 100 && !type.isInstance(d); i++, Thread.sleep(50)) d = Display.getDisplay(midlet()).getCurrent();
    assertTrue("shown: " + d, type.isInstance(d));
    return d;
  }

  static Object get(GameGrid grid, String field) throws Exception {
    Field f = GameGrid.class.getDeclaredField(field);
    f.setAccessible(true);
    return f.get(grid);
  }

  private static Object call(Displayable d, String method) throws Exception {
    Method m = Displayable.class.getDeclaredMethod(method, new Class[0]);
    m.setAccessible(true);
    return m.invoke(d, new Object[0]);
  }

  /** The command with that label on a screen, or null. */
  static Command command(Displayable d, String label) throws Exception {
    Vector commands = (Vector) call(d, "getCommands");
    for(int i = 0; i < commands.size(); i++)
      if(((Command) commands.elementAt(i)).getLabel().equals(label)) return (Command) commands.elementAt(i);
    return null;
  }

  static void choose(Displayable d, String label) throws Exception {
    Command c = command(d, label);
    assertNotNull(label, c);
    ((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
  }

  static void keys(int gameAction, int times) {
    for(int i = 0; i < times; i++) grid().keyPressed(grid().getKeyCode(gameAction));
  }

  static void waitStatus(String status) throws Exception {
    for(int i = 0; i < 100 && !status.equals(get(grid(), "statusBar")); i++) Thread.sleep(50);
    assertEquals(status, get(grid(), "statusBar"));
  }

  /** Places the five ships at the left end of rows 0, 2, 4, 6 and 8. */
  static void placeFleet() {
    for(int i = 0; i < 5; i++) {
      keys(Canvas.DOWN, 2 * i);
      keys(Canvas.FIRE, 1);
    }
  }

  /** Guesses n cells from the crosshair rightwards; the crosshair stays on the last. */
  static void fire(int n) {
    for(int i = 0; i < n; i++) {
      keys(Canvas.FIRE, 1);
      keys(Canvas.RIGHT, 1);
    }
  }

  static Opponent join() {
    Opponent o = new Opponent();
    o.client = new Client(o);
    o.client.start();
    return o;
  }

  /** Chooses Host on the connection screen and joins it. */
  static Opponent hosted() throws Exception {
    choose(midlet().getConnectorCanvas(), "Host");
    Opponent o = join();
    assertEquals("connected", o.next());
    return o;
  }

  /** A hosted game with both fleets placed, at "Place your guesses". */
  static Opponent playing() throws Exception {
    Opponent o = hosted();
    placeFleet();
    o.expect(Message.INIT, "");
    o.send(Message.INIT, new byte[0][]);
    waitStatus("Place your guesses");
    return o;
  }

  void close() {
    if(server != null) server.close();
    if(client != null) client.close();
  }

  Object next() throws InterruptedException {
    Object event = events.poll(5, TimeUnit.SECONDS);
    assertNotNull("no event from the game", event);
    return event;
  }

  /** Checks the next message's type and its cells, written "x,y " each. */
  void expect(byte type, String cells) throws Exception {
    Object event = next();
    assertTrue("not a message: " + event, event instanceof Message);
    Message m = (Message) event;
    String s = "";
    for(int i = 0; i < m.getGuesses().length; i++) s += m.getGuesses()[i][0] + "," + m.getGuesses()[i][1] + " ";
    assertEquals(type, m.getType());
    assertEquals(cells, s);
  }

  void send(byte type, byte[][] guesses) {
    byte[] data = new Message(type, guesses).toByteArray();
    if(server != null) server.sendBuffer((byte) 1, data);
    else client.send(data);
  }

  public void clientConnected(byte id, String address) { events.add("connected"); }

  public void clientDisconnected(byte id, String address) { events.add("disconnected"); }

  public void messageArrived(byte clientId, String address, byte[] data, int rssi, DataInputStream dis) {
    messageArrived(address, data, rssi, dis);
  }

  public void errorOccured(byte clientID, int errorCode, boolean ea, Exception ex) { events.add(ex); }

  public void connected(String address) { events.add("connected"); }

  public void disconnected(String address) { events.add("disconnected"); }

  public void messageArrived(String address, byte[] data, int rssi, DataInputStream dis) {
    try {
      events.add(Message.fromStream(dis));
    } catch (Exception e) {
      events.add(e);
    }
  }

  public void errorOccured(int errorCode, boolean ea, Exception ex) { events.add(ex); }
}
