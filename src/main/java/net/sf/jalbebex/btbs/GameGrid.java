/*
 * Runs a two-player battleship game on one canvas. The player places five ships on a 10x10 grid.
 * Each round both sides then fire as many shots as they have ships still afloat. One byte per cell
 * carries bit flags for the player's ships, the opponent's shots on them and the player's shots at
 * the opponent, so both views are painted from the same array. Key presses and commands drive
 * placement and aiming, and handleMessage feeds in the peer's INIT, GUESS and RESPONSE messages. A
 * round closes only after both the opponent's guesses and its response to ours have arrived.
 */
package net.sf.jalbebex.btbs;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameGrid extends Canvas implements CommandListener {
  /**
   * Screen states; nextState uses 0 to mean that no transition is pending.
   */
  private static final byte PLACE_SHIPS = 1;
  private static final byte PLAYER_GUESSING = 2;
  private static final byte OPPONENT_GUESSING = 3;    
  
  /**
   * state selects the view and the key handling; nextState is queued when a round closes and
   * applied by updateState on the next key press.
   */
  private byte state, nextState;
    
  /**
   * Flags are ORed together in one cell, e.g. an own ship cell hit this round holds PLAYER_SHIP |
   * OPPONENT_HIT | OPPONENT_RECENT_GUESS = 0x45.
   */
  private static final byte PLAYER_SHIP = 0x01;
  private static final byte OPPONENT_MISS = 0x02;
  private static final byte OPPONENT_HIT = 0x04;
  private static final byte PLAYER_MISS = 0x08;
  private static final byte PLAYER_HIT = 0x10;
  private static final byte PLAYER_RECENT_GUESS = 0x20;
  private static final byte OPPONENT_RECENT_GUESS = 0x40;
  
  /**
   * Indexed [x][y]: column first, then row.
   */
  private final byte[][] gameBoard = new byte[10][10];
  
  /**
   * Lengths in placement order; their sum, 17, is how many hits on the opponent win the game (see
   * opponentMissingCells).
   */
  private static final byte[] shipSizes = new byte [] {5, 4, 3, 3, 2};
  
  /**
   * For each placed ship its two end cells as [start or end][x or y], with start not greater than
   * end on either axis.
   */
  private final byte[][][] shipPositions = new byte [shipSizes.length][2][2];
  
  /**
   * During placement shipCount counts the ships placed; during play it counts own ships not yet
   * sunk, which is also the number of shots per round; guessCount counts this round's shots.
   */
  private byte shipCount, guessCount;
  
  /**
   * Ship being placed: [0] is its top-left cell and [1] its bottom-right, each {x, y}.
   */
  private final byte[][] shipPlacedPosition = new byte[2][2];
  
  /**
   * Crosshair cell {x, y} on the opponent's board.
   */
  private final byte[] crosshairPosition = new byte[2];
  
  public boolean haveClient = false;
  
  public boolean haveServer = false;
  
  private boolean gameStarted;
    
  /**
   * This round's shots, one row per shot; allocated at the round's first FIRE and set back to null
   * once the response is applied.
   */
  private byte[][] recentGuesses;
  
  /**
   * Opponent guesses that arrived before this side could take them; paint applies them later.
   */
  private byte[][] savedOpponentGuesses;
  
  private boolean opponentShipsPlaced;
  
  /**
   * Set by an INIT that arrives while opponentShipsPlaced is already true; initGame carries it
   * over to the next game.
   */
  private boolean opponentStartedNewGame = false;
  
  /**
   * A RESPONSE is processed only while this is true.
   */
  private boolean waitingResponse;
  
  /**
   * haveOpponentGuessed and haveOpponentResponded are the two halves of a round; whichever is
   * completed second closes the round and resets both.
   */
  private boolean haveOpponentGuessed;
  
  private boolean haveOpponentResponded;
  
  /**
   * RecentBlinkTask flips this every 300 ms, so this round's marks blink.
   */
  boolean showRecentGuesses;
  
  boolean blinkStatusBar;
  
  /**
   * When blinkStatusBar is false, the blink task forces this back to true on every tick.
   */
  boolean showStatusBar;
  
  private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
 
  private String statusBar;
  
  /**
   * Static, so one timer thread serves every GameGrid; each constructor schedules its own task on
   * it.
   */
  private static final Timer recentBlinkTimer = new Timer();
  
  private final TimerTask recentBlinkTimerTask = new RecentBlinkTask(this);
  
  private Command placeOkCommand = new Command("Ok", Command.OK, 1);
  
  private Command placeRotateCommand = new Command("Rotate", Command.CANCEL, 2);
  
  private Command guessOkCommand = new Command("Ok", Command.OK, 1);
  
  private Command drawCommand = new Command("Draw", Command.OK, 1);
  
  private Command youWonCommand = new Command("You won", Command.OK, 1);
  
  private Command youLostCommand = new Command("You lost", Command.OK, 1);
  
  private Btbs btbs;
  
  private int cellSize;
  
  private int leftOffset;
  
  private int topOffset;
  
  /**
   * Blinking starts at once, but cell size, offsets and status text are set only by initGame.
   */
  public GameGrid(Btbs b) {
    this.btbs = b;
    recentBlinkTimer.schedule(recentBlinkTimerTask, 300, 300);
  }
  
  public void initGameBoard() {
    for(int i = 0; i < 10; i++) 
      for(int j = 0; j < 10; j++)
        gameBoard[i][j] = 0;
    
  }
  
  public void setStatusBar(String s, boolean blink) {
    statusBar = s;
    blinkStatusBar = blink;
  }
  
  
  public void initGame() {
    // Largest cell that fits ten across the width less 4 pixels and ten down the height less 6
    // pixels and one text line. Example: a 176x208 screen with a 14-pixel font gives min(172, 188)
    // / 10 = 17, then leftOffset = (176 - 170) / 2 = 3.
    cellSize = Math.min(getWidth() - 4, getHeight() - 6 - font.getHeight()) / 10;
    leftOffset = (getWidth() - 10 * cellSize)/2;
    topOffset = 2;
    
    // Everything is removed first so a restart from an end-of-game command leaves only the
    // placement commands.
    this.removeCommand(this.placeRotateCommand);
    this.removeCommand(this.placeOkCommand);
    this.removeCommand(this.guessOkCommand);
    this.removeCommand(this.drawCommand);
    this.removeCommand(this.youWonCommand);
    this.removeCommand(this.youLostCommand);
    
    this.addCommand(this.placeRotateCommand);
    this.addCommand(this.placeOkCommand);
    this.setCommandListener(this);

    guessCount = 0;
    
    shipCount = 0;

    
    // The first ship starts horizontal at the top-left, covering (0,0) to (4,0) for length 5.
    shipPlacedPosition[0][0] = 0;
    shipPlacedPosition[0][1] = 0;
    shipPlacedPosition[1][0] = (byte) (shipSizes[0] -1);
    shipPlacedPosition[1][1] = 0;
    state = PLACE_SHIPS;
    nextState = 0;

    initGameBoard();
    
    crosshairPosition[0] = 0;
    crosshairPosition[1] = 0;
    recentGuesses = null;
    savedOpponentGuesses = null;
    gameStarted = false;
    // An INIT counted during the previous game counts as the opponent's placement for this one.
    opponentShipsPlaced = opponentStartedNewGame;
    opponentStartedNewGame = false;
    waitingResponse = false;
    haveOpponentGuessed = false;
    haveOpponentResponded = false;
    showRecentGuesses = true;
    blinkStatusBar = false;
    showStatusBar = true;

    setStatusBar("Position your ships", false);
  }
  
  private void paintGrid(Graphics g) {
    g.setColor(0x00);
    // Eleven lines each way bound the ten cells.
    for(int i = 0; i <= 10; i++) {
      g.drawLine(leftOffset + i * cellSize, topOffset, leftOffset + i * cellSize, topOffset + cellSize * 10);
      g.drawLine(leftOffset, topOffset + i * cellSize, leftOffset + cellSize * 10, topOffset + i * cellSize);        
    }    
  }
    
  private void paintBox(Graphics g, int x, int y) {
    int xPixel = leftOffset + x * cellSize;
    int yPixel = topOffset + y * cellSize;
    // Inset by 2 pixels so the fill stays clear of the grid lines.
    g.fillRect(xPixel + 2, yPixel + 2, cellSize - 3, cellSize - 3);
  }  
    
  private void paintDot(Graphics g, int x, int y) {
    int xPixel = leftOffset + x * cellSize + cellSize / 2;
    int yPixel = topOffset + y * cellSize + cellSize / 2;
    g.fillArc(xPixel - 1, yPixel - 1, 4, 4, 0, 360);
  }
  
  private void paintCrosshair(Graphics g, int x, int y) {
    int xPixel = leftOffset + x * cellSize + cellSize / 2;
    int yPixel = topOffset + y * cellSize + cellSize / 2;
    g.drawArc(xPixel - 2, yPixel - 2, 5, 5, 0, 360);
    g.drawLine(xPixel, yPixel - 5, xPixel, yPixel - 2);
    g.drawLine(xPixel, yPixel + 2, xPixel, yPixel + 5);
    g.drawLine(xPixel - 5, yPixel, xPixel - 2, yPixel);
    g.drawLine(xPixel + 2, yPixel, xPixel + 5, yPixel);    
  }
  
  /**
   * Looks for an own ship cell anywhere in the 3x3 block around (x, y), including the cell itself;
   * neighbours off the board are skipped.
   */
  private boolean isNearAnotherShip(int x, int y) {
    for(int k = -1; k <= 1; k++) for(int l = -1; l <= 1; l++) {
      if(x + k < 0 || y + l < 0 || x + k > 9 || y + l > 9) continue;
      // The 3x3 neighbourhood is checked, so diagonal contact also counts.
      if((gameBoard[x + k][y + l] & PLAYER_SHIP) != 0) return true;
    }
    return false;
  }  
    
  /**
   * Preview of the ship being placed: cells are drawn red where it touches or overlaps a placed
   * ship, and green otherwise.
   */
  private void paintPlacedShip(Graphics g) {
    if(this.arePlayerShipsPlaced()) return;
    
    for(int i = shipPlacedPosition[0][0]; i <= shipPlacedPosition[1][0]; i++) for(int j = shipPlacedPosition[0][1]; j <= shipPlacedPosition[1][1]; j++) {
      if(isNearAnotherShip(i, j))
        g.setColor(0xEE1111); // red
      else g.setColor(0x11EE11); // green
      paintBox(g, i, j);
    }
  }

  /**
   * Own board: ships are blue, hit ship cells red, and opponent misses gray dots; this round's
   * opponent marks are skipped on blink-off ticks.
   */
  private void paintPlayerBoard(Graphics g) {
    g.setColor(0x00);
    for(int i = 0; i < 10; i++) for(int j = 0; j < 10; j++) {
      if((gameBoard[i][j] & PLAYER_SHIP) != 0) {
        if((gameBoard[i][j] & OPPONENT_HIT) != 0) {          
          if((gameBoard[i][j] & OPPONENT_RECENT_GUESS) != 0 && !showRecentGuesses) continue;
          g.setColor(0xEE1111); // red
          paintBox(g, i, j);          
        }else {
          g.setColor(0x1111EE); // blue
          paintBox(g, i, j);          
        }
      } else if ((gameBoard[i][j] & OPPONENT_MISS) != 0) {
        if((gameBoard[i][j] & OPPONENT_RECENT_GUESS) != 0 && !showRecentGuesses) continue;
        g.setColor(0x808080); // gray
        paintDot(g, i, j);                    
      }
    }    
  }
  
  /**
   * Opponent board: hits are red boxes and misses gray dots. Shots entered this round but not yet
   * answered carry only PLAYER_RECENT_GUESS and always show as red dots.
   */
  private void paintOpponentBoard(Graphics g) {
    for(int i = 0; i < 10; i++) for(int j = 0; j < 10; j++) {
      if((gameBoard[i][j] & PLAYER_HIT) != 0) {
        if((gameBoard[i][j] & PLAYER_RECENT_GUESS) != 0 && !showRecentGuesses) continue;
        g.setColor(0xEE1111); // red
        paintBox(g, i, j);          
      }else if ((gameBoard[i][j] & PLAYER_MISS) != 0) {
        if((gameBoard[i][j] & PLAYER_RECENT_GUESS) != 0 && !showRecentGuesses) continue;
        g.setColor(0x808080); // gray
        paintDot(g, i, j);                    
      } else if((gameBoard[i][j] & PLAYER_RECENT_GUESS) != 0) {
        g.setColor(0xEE1111); // red
        paintDot(g, i, j);                  
      }        
    }
    
    // paint crosshair
    g.setColor(0x00);
    paintCrosshair(g, crosshairPosition[0], crosshairPosition[1]);
  }  

  protected void paint(Graphics g){
    
    int bgColor = 0x000000;
    switch(state) {
      case PLACE_SHIPS:
        bgColor = 0xEEEEFF;
        break;
      case PLAYER_GUESSING:
        bgColor = 0xFFEEEE;
        break;
      case OPPONENT_GUESSING:
        bgColor = 0xEEEEFF;
        break;        
    }
    g.setColor(bgColor);
    g.fillRect(0, 0, this.getWidth(), this.getHeight());
    
    // The opponent view sets its own status text on every paint.
    if(state == OPPONENT_GUESSING) setStatusBar("Opponent's guesses", false);
    
    paintGrid(g);

    // Placement and the opponent's turn show the player's own board; guessing shows the
    // opponent's.
    if(state == PLACE_SHIPS || state == OPPONENT_GUESSING) {
      paintPlayerBoard(g);
      if(state == PLACE_SHIPS) paintPlacedShip(g);
    } else if (state == PLAYER_GUESSING) {
      paintOpponentBoard(g);
      // Deferred opponent guesses are applied from paint. This is the first point where the state
      // is known to be PLAYER_GUESSING with no transition pending.
      if(savedOpponentGuesses != null && nextState == 0) {
        opponentGuessed(savedOpponentGuesses);
        savedOpponentGuesses = null;
      }
    }   
    
    // showStatusBar turns false only on blink ticks, so a non-blinking status is always drawn.
    if(showStatusBar) {
      g.setColor(0x000000);
      g.drawString(statusBar, this.getWidth()/2, this.getHeight() - 2, Graphics.BOTTOM | Graphics.HCENTER);
    }
    
  }
  
  /**
   * Refuses the ship if any cell in its rectangle grown by one on each side is non-zero, so ships
   * neither overlap nor touch, even diagonally. For example, (0,0)-(4,0) checks x -1..5 and y
   * -1..1, clipped to the board.
   */
  private boolean placeShip() {
    boolean isEmpty = true;
    for(int i = shipPlacedPosition[0][0] - 1; i <= shipPlacedPosition[1][0] + 1; i++) for(int j = shipPlacedPosition[0][1] - 1; j <= shipPlacedPosition[1][1] + 1; j++)
      if(i >= 0 && j >= 0 && i <= 9 && j <= 9 && gameBoard[i][j] != 0) isEmpty = false;
    if(!isEmpty) {
      return false;
    }
    else {
      for(int i = shipPlacedPosition[0][0]; i <= shipPlacedPosition[1][0]; i++) for(int j = shipPlacedPosition[0][1]; j <= shipPlacedPosition[1][1]; j++)
        gameBoard[i][j] = PLAYER_SHIP;
      // The ends are stored for getNewShipCount, which checks each ship for sinking.
      this.shipPositions[shipCount][0][0] = shipPlacedPosition[0][0];
      this.shipPositions[shipCount][0][1] = shipPlacedPosition[0][1];
      this.shipPositions[shipCount][1][0] = shipPlacedPosition[1][0];
      this.shipPositions[shipCount][1][1] = shipPlacedPosition[1][1];      
      shipCount++;
    }
    
    // After the last ship the peer is notified and the commands change. Guessing starts now only
    // if the opponent's INIT has already come; otherwise handleMessage starts it.
    if(shipCount == shipSizes.length) {
      if (this.haveClient || this.haveServer)
        sendInitMessage();
      this.removeCommand(this.placeOkCommand);
      this.removeCommand(this.placeRotateCommand);
      this.addCommand(guessOkCommand);      
      setStatusBar("Waiting for opponent", false);
      if(opponentShipsPlaced) {
        state = PLAYER_GUESSING;
        setStatusBar("Place your guesses", false);
      }
    }
    else {
      // The next ship restarts horizontal at the top-left with its own length, e.g. (0,0)-(3,0)
      // for the 4-long ship.
      shipPlacedPosition[0][0] = shipPlacedPosition[0][1] = 0;
      shipPlacedPosition[1][0] = (byte) (shipSizes[shipCount] - 1);
      shipPlacedPosition[1][1] = 0;
    }
    repaint();
    return true;
  }
  
  /**
   * Shifts the whole ship one cell, but only if its leading edge stays on the board; FIRE tries to
   * place it, and a refused placement leaves the preview where it is.
   */
  private void handlePlaceKeyPress(int keyCode) {
    boolean doRepaint = false;
    int gameCode = getGameAction(keyCode);
    int x = 0;
    int y = 0;
    switch(gameCode){
      case UP:
        if(shipPlacedPosition[0][1] > 0) y = -1;
      break;
      case DOWN:
        if(shipPlacedPosition[1][1] < 9) y = 1;
      break;
      case LEFT:
        if(shipPlacedPosition[0][0] > 0) x = -1;
      break;
      case RIGHT:
        if(shipPlacedPosition[1][0] < 9) x = 1;
      break;
      case FIRE:
        placeShip();
        doRepaint = true;
      break;
    }
    if(x != 0 || y != 0) {
      shipPlacedPosition[0][0] += x;
      shipPlacedPosition[1][0] += x;
      shipPlacedPosition[0][1] += y;
      shipPlacedPosition[1][1] += y;
      doRepaint = true;
    }
    if(doRepaint) {
      repaint();
    }
  }
  
  /**
   * Rejects a cell already shot at, in an earlier round or this one. Otherwise stores it in the
   * next slot and flags it. Filling the last slot sends the round's shots.
   */
  private boolean putGuess(){
    // Bounded because keyPressed only calls in while guessCount < shipCount, and the array has
    // shipCount rows.
    byte[] g = recentGuesses[guessCount];
    if ((gameBoard[crosshairPosition[0]][crosshairPosition[1]] & 
        (PLAYER_MISS | PLAYER_HIT | PLAYER_RECENT_GUESS)) != 0) return false;

    g[0] = crosshairPosition[0];
    g[1] = crosshairPosition[1];        

    gameBoard[g[0]][g[1]] |= PLAYER_RECENT_GUESS;

    guessCount++;
    if(guessCount == shipCount) {
      setStatusBar("Waiting for response", false);
      playerGuessed(); 
    }        
    return true;
  }
  
  private void handlePlayerKeyPress(int keyCode) {
    byte x = 0;
    byte y = 0;
    boolean doRepaint = false;
    
    int gameCode = getGameAction(keyCode);
    switch(gameCode) {
      case UP:
        // Moves are clamped so the crosshair stays within 0..9 on both axes.
        if(crosshairPosition[1] > 0) y = -1;
      break;
      case DOWN:
        if(crosshairPosition[1] < 9) y = 1;
      break;
      case LEFT:
        if(crosshairPosition[0] > 0) x = -1;
      break;
      case RIGHT:
        if(crosshairPosition[0] < 9) x = 1;
      break;
      case FIRE:
        if(shipCount == 0) return;
        // The array is sized by the ship count at the round's first shot.
        if(recentGuesses == null)
          recentGuesses = new byte[shipCount][2];
        if(putGuess()) doRepaint = true;
      break;
    }
    
    if(x != 0 || y != 0) {
      crosshairPosition[0] += x;
      crosshairPosition[1] += y;
      doRepaint = true;
    }
    if(doRepaint) repaint();  
  }
  
  /**
   * Applies a queued transition in two steps. With nextState = OPPONENT_GUESSING, the first call
   * sets state to it; the next call sees them equal and clears nextState.
   */
  private void updateState() {
    if(nextState == state) nextState = 0;
    else if (nextState != 0) state = nextState;   
  }
  
  /**
   * Starts from 17 and subtracts each cell marked as a hit on the opponent; after 12 hits it
   * returns 5.
   */
  private int opponentMissingCells() {
    int missing = 0;
    for(int i = 0; i < shipSizes.length; i++) missing += shipSizes[i];
    for(int i = 0; i < 10; i++) for(int j = 0; j < 10; j++) if((gameBoard[i][j] & PLAYER_HIT) != 0) missing--;
    return missing;
  }
  
  /**
   * After a round closes, the first key press only switches to the opponent's view and is
   * consumed. The second press goes on to the OPPONENT_GUESSING branch.
   */
  protected void keyPressed(int keyCode) {
    updateState();
    if(nextState == state) {
      repaint();
      return;
    }
    
    if(this.state == PLACE_SHIPS) {
      // Once all ships are placed, keys do nothing until guessing starts.
      if(this.arePlayerShipsPlaced()) return;
      handlePlaceKeyPress(keyCode);
    }else if (this.state == PLAYER_GUESSING) {
      // After all shots are entered, keys do nothing until the round closes.
      if(guessCount < shipCount)
        handlePlayerKeyPress(keyCode);        
    }else if (this.state == OPPONENT_GUESSING) {
      // shipCount 0 means the own fleet is sunk and missing 0 means every opponent cell is hit;
      // both together make a draw. Otherwise play returns to guessing. The end commands restart
      // through initGame.
      int missing = opponentMissingCells();
      if(shipCount == 0 || missing == 0)
        removeCommand(this.guessOkCommand);
      if(shipCount == 0 && missing == 0)
        addCommand(this.drawCommand);
      else if (shipCount == 0) 
        addCommand(this.youLostCommand);
      else if (missing == 0) 
        addCommand(this.youWonCommand);
      else {
        state = PLAYER_GUESSING;
        setStatusBar("Place your guesses", false);
      }
      // Clearing here keeps the round's marks blinking until the opponent view is left.
      clearRecentGuesses();
      repaint();
    }
  }
  
  /**
   * Swaps width and height around the top-left corner, then shifts the ship back onto the board.
   * Example: (3,8)-(6,8) turns into (3,8)-(3,11), and y = 9 - 11 = -2 moves it to (3,6)-(3,9).
   */
  private void rotatePlacedShip() {
    int x = 0;
    int y = 0;
    byte sav = shipPlacedPosition[1][0];
    shipPlacedPosition[1][0] = (byte) (shipPlacedPosition[0][0] + shipPlacedPosition[1][1] - shipPlacedPosition[0][1]);
    shipPlacedPosition[1][1] = (byte) (shipPlacedPosition[0][1] + sav - shipPlacedPosition[0][0]);
    if(shipPlacedPosition[0][0] < 0) x = -shipPlacedPosition[0][0];
    if(shipPlacedPosition[0][1] < 0) y = -shipPlacedPosition[0][1];
    if(shipPlacedPosition[1][0] > 9) x = 9 - shipPlacedPosition[1][0];
    if(shipPlacedPosition[1][1] > 9) y = 9 - shipPlacedPosition[1][1];

    if(x != 0 || y != 0) {
      shipPlacedPosition[0][0] += x;      
      shipPlacedPosition[1][0] += x;
      shipPlacedPosition[0][1] += y;
      shipPlacedPosition[1][1] += y;    
    }
    
  }
  
  /**
   * Both Ok commands simulate a FIRE key, so they pass through the same state handling as the
   * keypad.
   */
  public void commandAction(Command c, Displayable d) {
    if(c == this.placeOkCommand)
      keyPressed(this.getKeyCode(FIRE));
    else if (c == this.guessOkCommand)
      keyPressed(this.getKeyCode(FIRE));
    else if (c == this.placeRotateCommand) {
      this.rotatePlacedShip();
      repaint();
    } else if (c == this.youWonCommand || c == this.youLostCommand || c == this.drawCommand ) {
      this.initGame();
    }
  }
    
  public void sendMessage(byte type, byte[][] guesses) {
    byte[] mb = new Message(type, guesses).toByteArray();
    // Sends on the server link when one exists and on the client link otherwise.
    if(btbs.server != null){
      btbs.server.sendBuffer((byte) 1, mb);
      } else btbs.client.send(mb);
  }
  
  public void sendInitMessage() {
    // INIT carries no cells, so it encodes as its type byte and a zero count.
    sendMessage(Message.INIT, new byte[0][]);
  }
  
  public void handleMessage(Message msg) {
    byte[][] guesses = msg.getGuesses();
    switch(msg.getType()) {
      case Message.INIT:                
        // A second INIT means the opponent has already restarted. It is remembered for the next
        // initGame. Guessing starts only while waiting after placement, never on a finished game.
        if(!this.opponentShipsPlaced) opponentShipsPlaced = true;
        else this.opponentStartedNewGame = true;
        if(state == PLACE_SHIPS && this.arePlayerShipsPlaced()) {
          setStatusBar("Place your guesses", false);
          state = PLAYER_GUESSING;
          repaint();
        }
      break;
      case Message.GUESS:
        // Guesses are applied at once only while guessing with no transition pending; otherwise
        // they are saved for paint.
        if (state == PLAYER_GUESSING && nextState == 0)
          opponentGuessed(guesses);
        else
          savedOpponentGuesses = guesses;
      break;
      case Message.RESPONSE:
        // A RESPONSE that is not awaited is dropped.
        if (!waitingResponse)
          break;
        opponentResponded(guesses);
      break;
    }
  }
  
  public void playerGuessed() {
    if(!gameStarted) gameStarted = true;
    sendMessage(Message.GUESS, recentGuesses);
    // Set after sending; opponentResponded relies on recentGuesses being filled whenever this is
    // true.
    waitingResponse = true;
  }
  
  /**
   * Counts ships that still have at least one cell not hit by the opponent. Example: with the
   * 3-long ship fully hit, 5 - 1 = 4.
   */
  private byte getNewShipCount() {
    byte newShipCount = (byte) shipSizes.length;
    for(int i = 0; i < this.shipPositions.length; i++) {
      byte[][] p = this.shipPositions[i];
      boolean sunk = true; 
      for(int j = p[0][0]; j <= p[1][0]; j++) for(int k = p[0][1]; k <= p[1][1]; k++) {
        if((gameBoard[j][k] & OPPONENT_HIT) == 0) sunk = false;
      }
      if(sunk) newShipCount--;
    }  
    return newShipCount;    
  }
  
  /**
   * Clears both blink flags while keeping the hit, miss and ship flags.
   */
  public void clearRecentGuesses() {
    for(int i = 0; i < 10; i++) for(int j = 0; j < 10; j++){
      gameBoard[i][j] &= ~(PLAYER_RECENT_GUESS | OPPONENT_RECENT_GUESS);
    }    
  }
  
  /**
   * Marks each valid guess on the own board as a hit or a miss and answers with the hit cells
   * only. Entries that are null, too short or off the board are skipped and left out of the
   * answer.
   */
  public void opponentGuessed(byte[][] guesses) {
    if(!gameStarted) gameStarted = true;
    byte[][] hits = new byte[guesses.length][2];
    byte hitCount = 0;
    for(int i = 0; i < guesses.length; i++) {
      byte mark;
      byte[] g = guesses[i];
      if(g == null || g.length < 2 || g[0] < 0 || g[0] > 9 || g[1] < 0 || g[1] > 9) continue;
      if((gameBoard[g[0]][g[1]] & PLAYER_SHIP) != 0) {
        mark = OPPONENT_HIT;
        hits[hitCount++] = g;
      }
      else
        mark = OPPONENT_MISS;
      
      gameBoard[g[0]][g[1]] |= (mark | OPPONENT_RECENT_GUESS);
    }
    // hits was sized for every guess; it is copied down to hitCount entries so the reply carries
    // only real hits.
    byte[][] packedHits = new byte[hitCount][2];
    for(int i = 0; i < hitCount; i++) {
      packedHits[i][0] = hits[i][0];
      packedHits[i][1] = hits[i][1];
    }
    sendMessage(Message.RESPONSE, packedHits);
    haveOpponentGuessed = true;    
    // If our response is already in, this call closes the round: ships afloat are recounted and
    // the switch to the opponent's view is queued.
    if (haveOpponentResponded) {
      guessCount = 0;
      shipCount = getNewShipCount();
      setStatusBar("Your guesses", false);
      repaint();
      nextState = OPPONENT_GUESSING;
      haveOpponentGuessed = false;
      haveOpponentResponded = false;
    }
  }
  
  public boolean arePlayerShipsPlaced() {
    return shipCount == shipSizes.length;
  }
  
  public boolean isGameStarted() {
    return gameStarted;
  }
  
  /**
   * Each of our shots counts as a hit if its cell appears in the hit list and as a miss otherwise.
   * The recent-guess flag stays, so the result blinks until cleared.
   */
  public void opponentResponded(byte[][] hits) {
    for(int i = 0; i < recentGuesses.length; i++) {
      byte mark = PLAYER_MISS;
      byte[] g = recentGuesses[i];
      for(int j = 0; j < hits.length; j++) {
        if(hits[j][0] == g[0] && hits[j][1] == g[1])
          mark = PLAYER_HIT;
      }
      gameBoard[g[0]][g[1]] |= mark;
    }
    this.waitingResponse = false;
    recentGuesses = null;    
    haveOpponentResponded = true;                 
    // Same closing step as in opponentGuessed; whichever of the two runs second performs it.
    if(haveOpponentGuessed) {
      guessCount = 0;
      shipCount = getNewShipCount();
      setStatusBar("Your guesses", false);
      repaint();
      nextState = OPPONENT_GUESSING;
      haveOpponentGuessed = false;
      haveOpponentResponded = false;
    }
    else setStatusBar("Waiting for opponent", false);    
  }
}
