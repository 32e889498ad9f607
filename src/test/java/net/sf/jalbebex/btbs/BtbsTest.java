package net.sf.jalbebex.btbs;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * The MIDlet's start. Surefire runs the test classes in alphabetical order, so this one sees the MIDlet start.
 */
public class BtbsTest {
  @Test
  public void startShowsTheConnectionScreen() throws Exception {
    Btbs btbs = Opponent.midlet();
    assertTrue(Opponent.shown(ConnectorCanvas.class) == btbs.getConnectorCanvas());
  }
}
