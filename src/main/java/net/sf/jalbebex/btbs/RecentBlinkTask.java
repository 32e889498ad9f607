/*
 * Timer task that flips the recent-guess blink, blinks the status bar when asked to, and repaints
 * the grid.
 */
package net.sf.jalbebex.btbs;

import java.util.TimerTask;

class RecentBlinkTask extends TimerTask {
  
  private final GameGrid grid;
  
  RecentBlinkTask(GameGrid grid) {
    this.grid = grid;
  }
  
  public void run() {
    grid.showRecentGuesses = !grid.showRecentGuesses;
    grid.showStatusBar = (!grid.blinkStatusBar || !grid.showStatusBar);
    grid.repaint();
  }
}
