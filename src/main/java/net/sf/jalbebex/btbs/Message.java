/*
 * Game message made of a type (INIT, GUESS or RESPONSE) and a list of {x, y} cells. toByteArray
 * writes a type byte, a count byte, then two bytes per cell. fromStream reads that same layout
 * back.
 */
package net.sf.jalbebex.btbs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Message {
  public static final byte INIT = 0;
  public static final byte GUESS = 1;
  public static final byte RESPONSE = 2;
  
  private byte type;
  private byte[][] guesses;
  
  public Message(byte type, byte[][] guesses) {
    this.type = type;
    this.guesses = guesses;
  }
  
  public byte getType() {
    return this.type;
  }
  
  public byte[][] getGuesses() {
    return this.guesses;
  }
  
  public byte[] toByteArray() {
    ByteArrayOutputStream bout = new ByteArrayOutputStream(guesses.length * 2 + 1);
    DataOutputStream out = new DataOutputStream(bout);
    try {
      out.writeByte(type);
      // The count is written as one byte, so more than 127 cells would read back as negative and
      // be rejected by fromStream.
      out.writeByte(guesses.length);
      for(int i = 0; i < guesses.length; i++) {
        out.writeByte(guesses[i][0]);
        out.writeByte(guesses[i][1]);
      }    
    
      out.close();
    } catch (IOException ex) { }    
    
    return bout.toByteArray();
  }

  public static Message fromStream(DataInputStream stream) throws IOException {
      byte type = stream.readByte();
      byte guessCount = stream.readByte();
      // A negative count is rejected before any array is allocated.
      if (guessCount < 0)
          throw new IOException("Invalid guess count: " + guessCount);
      byte[][] guesses = new byte[guessCount][2];
      for(int i = 0; i < guessCount; i++) {
          guesses[i][0] = stream.readByte();
          guesses[i][1] = stream.readByte();
      }
      return new Message(type, guesses);
  }
}
