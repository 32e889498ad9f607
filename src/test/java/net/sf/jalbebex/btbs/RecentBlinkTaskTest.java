/*
 * Runs a RecentBlinkTask by hand four times: each run flips showRecentGuesses, while showStatusBar
 * blinks only after setStatusBar gets true as its second argument.
 */
package net.sf.jalbebex.btbs;

import java.util.TimerTask;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RecentBlinkTaskTest {
  @Test
  public void recentGuessesBlinkAndTheStatusBarOnlyWhenAsked() throws Exception {
    // The grid holds its own blink task; the next line cancels it so only the runs below change
    // the flags.
    GameGrid grid = new GameGrid(Opponent.midlet());
    ((TimerTask) Opponent.get(grid, "recentBlinkTimerTask")).cancel();
    RecentBlinkTask task = new RecentBlinkTask(grid);
    grid.showRecentGuesses = true;
    grid.showStatusBar = false;
    grid.setStatusBar("Your guesses", false);
    String seen = "";
    for(int i = 0; i < 4; i++) {
      if(i == 2) grid.setStatusBar("Your guesses", true);
      task.run();
      seen += (grid.showRecentGuesses ? "R" : "-") + (grid.showStatusBar ? "S " : "- ");
    }
    assertEquals("-S RS -- RS ", seen);
  }
}
