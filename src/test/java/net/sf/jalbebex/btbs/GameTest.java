/*
 * Whole games against the MIDlet, which Opponent starts once per JVM, so all tests share one phone
 * and each begins by choosing Host or Join, which resets the board. Waits poll 100 times at 50 ms,
 * and expect waits up to five seconds for each event.
 */
package net.sf.jalbebex.btbs;

import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

import net.sf.jalbebex.btlib.Server;

import static net.sf.jalbebex.btbs.Opponent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Whole games: the MIDlet plays one phone, the test the other through btlib.
 */
public class GameTest {
  private final Opponent[] opponents = new Opponent[3];

  private Opponent keep(int i, Opponent o) {
    return opponents[i] = o;
  }

  /**
   * Runs even after a failed assert, so no socket left by one test reaches the shared MIDlet in
   * the next.
   */
  @After
  public void closeOpponents() {
    for(int i = 0; i < opponents.length; i++) if(opponents[i] != null) opponents[i].close();
  }

  /**
   * getField reaches only public fields, so the flag must be public on GameGrid; the loop allows
   * about five seconds before the assert names the flag that did not change.
   */
  private static void awaitFlag(String name, boolean value) throws Exception {
    for(int i = 0; i < 100 && GameGrid.class.getField(name).getBoolean(grid()) != value; i++) Thread.sleep(50);
    assertEquals(name, value, GameGrid.class.getField(name).getBoolean(grid()));
  }

  @Test
  public void hostTakesTheFirstPhoneAndDropsAFurtherOne() throws Exception {
    Opponent first = keep(0, hosted());
    assertTrue(shown(GameGrid.class) == grid());
    // A second phone is answered, then dropped at once; only the first receives INIT once the
    // fleet is placed.
    Opponent second = keep(1, join());
    assertEquals("connected", second.next());
    assertEquals("disconnected", second.next());
    placeFleet();
    first.expect(Message.INIT, "");
    waitStatus("Waiting for opponent");
  }

  @Test
  public void joinPlaysAgainstTheHostAndFailsWithoutOne() throws Exception {
    midlet().closeConnections();                                     // a hosted game holds the port
    Opponent host = keep(0, new Opponent());
    // Server.start listens before it returns, so the Join chosen next finds the port open.
    host.server = new Server(host);
    host.server.start();
    choose(midlet().getConnectorCanvas(), "Join");
    assertEquals("connected", host.next());
    awaitFlag("haveServer", true);
    host.send(Message.INIT, new byte[0][]);
    placeFleet();
    host.expect(Message.INIT, "");
    waitStatus("Place your guesses");

    // Server.close reports nothing on this side, but the MIDlet sees its link end and clears
    // haveServer; the second Join then finds no listener and shows Error.
    host.close();
    awaitFlag("haveServer", false);
    choose(midlet().getConnectorCanvas(), "Join");
    assertEquals("Error", shown(Alert.class).getTitle());
    choose(shown(Alert.class), "OK");
    shown(ConnectorCanvas.class);
  }

  @Test
  public void shipsMoveRotateAndKeepApart() throws Exception {
    Opponent o = keep(0, hosted());
    keys(Canvas.FIRE, 1);                                            // (0,0)-(4,0)
    keys(Canvas.DOWN, 1);
    keys(Canvas.RIGHT, 5);
    keys(Canvas.FIRE, 1);                                            // (5,1)-(8,1) touches (4,0)
    // Two steps right from 5,1 would start the four-cell ship at 7,1, past column 9, so it is
    // pulled back to 6,1.
    keys(Canvas.RIGHT, 2);
    keys(Canvas.FIRE, 1);                                            // (6,1)-(9,1)
    choose(grid(), "Rotate");
    keys(Canvas.DOWN, 3);
    keys(Canvas.FIRE, 1);                                            // (0,3)-(0,5)
    keys(Canvas.DOWN, 7);
    keys(Canvas.FIRE, 1);                                            // (0,7)-(2,7)
    keys(Canvas.DOWN, 9);
    keys(Canvas.RIGHT, 5);
    choose(grid(), "Ok");                                            // (5,9)-(6,9)
    o.expect(Message.INIT, "");
    waitStatus("Waiting for opponent");
    o.send(Message.INIT, new byte[0][]);
    waitStatus("Place your guesses");
    // 5,1 misses because the touching spot was refused, and 0,6 misses because the upright ship
    // ends at 0,5; the response lists the four hits in guess order.
    o.send(Message.GUESS, new byte[][] {{9, 1}, {5, 1}, {0, 5}, {0, 6}, {4, 0}, {6, 9}});
    o.expect(Message.RESPONSE, "9,1 0,5 4,0 6,9 ");
  }

  private static String placed() throws Exception {
    byte[][] p = (byte[][]) get(grid(), "shipPlacedPosition");
    return p[0][0] + "," + p[0][1] + "-" + p[1][0] + "," + p[1][1];
  }

  @Test
  public void aShipStaysOnTheBoardWhenMovedOrRotatedAtTheEdge() throws Exception {
    keep(0, hosted());
    keys(Canvas.UP, 1);
    keys(Canvas.LEFT, 1);
    assertEquals("0,0-4,0", placed());
    keys(Canvas.RIGHT, 9);
    keys(Canvas.DOWN, 9);
    assertEquals("5,9-9,9", placed());
    // Upright from 5,9 it would reach row 13, so it rises to rows 5..9; flat again from x=9 it is
    // pushed left to columns 5..9.
    choose(grid(), "Rotate");
    assertEquals("5,5-5,9", placed());
    keys(Canvas.RIGHT, 9);
    choose(grid(), "Rotate");
    assertEquals("5,5-9,5", placed());
  }

  @Test
  public void aTurnSendsOneGuessPerShipAndMarksTheResponse() throws Exception {
    Opponent o = keep(0, playing());
    // Two presses on 0,0 still make one guess; with no ship lost, the fifth guess sends the turn.
    keys(Canvas.FIRE, 2);
    keys(Canvas.RIGHT, 1);
    fire(4);
    o.expect(Message.GUESS, "0,0 1,0 2,0 3,0 4,0 ");
    waitStatus("Waiting for response");
    // Only 1,0 was named in the response, so 0,0 and 1,0 must differ in the bits under 0x18.
    o.send(Message.RESPONSE, new byte[][] {{1, 0}});
    waitStatus("Waiting for opponent");
    byte[][] board = (byte[][]) get(grid(), "gameBoard");
    assertEquals(0x08, board[0][0] & 0x18);
    assertEquals(0x10, board[1][0] & 0x18);
  }

  @Test
  public void theOpponentsGuessesAreAnsweredAndShownBeforeTheNextTurn() throws Exception {
    Opponent o = keep(0, playing());
    o.send(Message.GUESS, new byte[][] {{0, 8}, {9, 9}, {1, 8}});     // sinks the two-cell ship
    o.expect(Message.RESPONSE, "0,8 1,8 ");
    // This turn still takes five guesses after the sinking; the next turn takes four.
    fire(5);
    o.expect(Message.GUESS, "0,0 1,0 2,0 3,0 4,0 ");
    o.send(Message.RESPONSE, new byte[0][]);
    waitStatus("Your guesses");
    // The answer waits until the second UP has passed both views of the round just ended.
    o.send(Message.GUESS, new byte[][] {{0, 0}});                    // waits until they are shown
    assertNull(o.events.poll(700, TimeUnit.MILLISECONDS));
    keys(Canvas.UP, 1);
    waitStatus("Opponent's guesses");
    assertNull(o.events.poll(700, TimeUnit.MILLISECONDS));
    keys(Canvas.UP, 1);
    o.expect(Message.RESPONSE, "0,0 ");
    waitStatus("Place your guesses");
    // fire(5) left the crosshair on 4,0, so one step right starts this turn at 5,0.
    keys(Canvas.RIGHT, 1);
    fire(4);
    o.expect(Message.GUESS, "5,0 6,0 7,0 8,0 ");
  }

  @Test
  public void aLostGameIsFollowedByANewOne() throws Exception {
    Opponent o = keep(0, playing());
    // Ship n sits at the left of row 2n, as placeFleet puts it, so these 5+4+3+3+2 = 17 cells sink
    // the whole fleet.
    int[] sizes = {5, 4, 3, 3, 2};
    byte[][] fleet = new byte[17][];
    String cells = "";
    for(int ship = 0, n = 0; ship < 5; ship++) for(int x = 0; x < sizes[ship]; x++, n++) {
      fleet[n] = new byte[] {(byte) x, (byte) (2 * ship)};
      cells += x + "," + 2 * ship + " ";
    }
    o.send(Message.GUESS, fleet);
    o.expect(Message.RESPONSE, cells);
    fire(5);
    o.expect(Message.GUESS, "0,0 1,0 2,0 3,0 4,0 ");
    o.send(Message.RESPONSE, new byte[0][]);
    waitStatus("Your guesses");
    keys(Canvas.UP, 2);
    // Past both views only You lost is offered, and choosing it leads back to ship placement.
    assertNull(command(grid(), "You won"));
    choose(grid(), "You lost");
    waitStatus("Position your ships");
    o.send(Message.INIT, new byte[0][]);
    placeFleet();
    o.expect(Message.INIT, "");
    waitStatus("Place your guesses");
  }

  @Test
  public void aWinnerWhoLostNoShipWaitsOnTheEndScreenWhenTheOpponentRestartsFirst() throws Exception {
    Opponent o = keep(0, playing());
    // The opponent never hits, so the MIDlet keeps five guesses per round and sweeps rows 0 to 3.
    for(byte row = 0; row < 4; row++) {
      o.send(Message.GUESS, new byte[0][]);
      o.expect(Message.RESPONSE, "");
      fire(5);
      byte[][] hits = new byte[row < 3 ? 5 : 2][];                   // 17 hits in all
      String cells = "";
      for(byte x = 0; x < 5; x++) {
        if(x < hits.length) hits[x] = new byte[] {x, row};
        cells += x + "," + row + " ";
      }
      o.expect(Message.GUESS, cells);
      o.send(Message.RESPONSE, hits);
      waitStatus("Your guesses");
      // After both views, DOWN and nine LEFTs move the crosshair from 4,row to 0,row+1, LEFT
      // stopping at the edge.
      keys(Canvas.UP, 2);
      keys(Canvas.DOWN, 1);
      keys(Canvas.LEFT, 9);
    }
    // The opponent restarts first; the winner stays on Opponent's guesses and answers nothing
    // until You won is chosen and its fleet placed.
    o.send(Message.INIT, new byte[0][]);
    assertNull(o.events.poll(700, TimeUnit.MILLISECONDS));
    assertEquals("Opponent's guesses", get(grid(), "statusBar"));
    choose(grid(), "You won");
    placeFleet();
    o.expect(Message.INIT, "");
    waitStatus("Place your guesses");
  }

  @Test
  public void aLostOpponentEndsTheGameButNotBeforeItStarts() throws Exception {
    Opponent early = keep(0, hosted());
    // Before a game starts, a lost phone only clears haveClient, and the next phone is accepted.
    awaitFlag("haveClient", true);
    early.close();
    awaitFlag("haveClient", false);
    Opponent o = keep(1, join());
    assertEquals("connected", o.next());
    placeFleet();
    o.expect(Message.INIT, "");
    o.send(Message.INIT, new byte[0][]);
    o.send(Message.GUESS, new byte[][] {{9, 9}});
    o.expect(Message.RESPONSE, "");
    o.close();
    assertEquals("Disconnected", shown(Alert.class).getTitle());
    choose(shown(Alert.class), "OK");
    shown(ConnectorCanvas.class);

    o = keep(2, hosted());
    // Sent raw, so the frame carries a GUESS with count -1, which Message.fromStream refuses; the
    // MIDlet then shows Error.
    o.client.send(new byte[] {Message.GUESS, -1});
    assertEquals("Error", shown(Alert.class).getTitle());
  }
}
