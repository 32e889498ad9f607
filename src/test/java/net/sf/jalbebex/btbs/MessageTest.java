/*
 * Checks Message's wire format: a type byte, a count byte, then one x,y byte pair per guess, which
 * fromStream reads back and refuses with IOException when the count is negative.
 */
package net.sf.jalbebex.btbs;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class MessageTest {
  private static DataInputStream stream(byte[] data) {
    return new DataInputStream(new ByteArrayInputStream(data));
  }

  @Test
  public void aMessageRoundTripsThroughItsWireFormat() throws IOException {
    // Two guesses give six bytes: GUESS, 2, then 1,2 and 9,0.
    byte[] data = new Message(Message.GUESS, new byte[][] {{1, 2}, {9, 0}}).toByteArray();
    assertArrayEquals(new byte[] {Message.GUESS, 2, 1, 2, 9, 0}, data);
    Message m = Message.fromStream(stream(data));
    assertEquals(Message.GUESS, m.getType());
    assertArrayEquals(new byte[][] {{1, 2}, {9, 0}}, m.getGuesses());
  }

  @Test
  public void aNegativeCountIsRefused() {
    try {
      // fail() runs only if fromStream returns for a count of -1.
      Message.fromStream(stream(new byte[] {Message.RESPONSE, -1}));
      fail();
    } catch (IOException expected) { }
  }
}
