package net.sf.jalbebex.btbs;

import java.io.DataInputStream;

import net.sf.jalbebex.btlib.IClientListener;

/**
 * The joining phone's listener. It shows the same alerts as ServerListener and hands messages to
 * the grid the same way; the host counts as client 1.
 */
public class ClientListener extends ServerListener implements IClientListener {
	private GameGrid gameGrid;

	public ClientListener(Btbs btbs) {
		super(btbs);
		gameGrid = btbs.getGameGrid();
	}

	public void connected(String address) {
		gameGrid.haveServer = true;
		// The init message is sent here only if ships are already placed.
		if (gameGrid.arePlayerShipsPlaced()) {
			gameGrid.sendInitMessage();
		}
	}

	public void disconnected(String address) {
		// After the game has started this shows "Disconnected"; before, it only clears haveServer.
		if (gameGrid.isGameStarted()) {
			clientDisconnected((byte) 1, address);
		} else
			gameGrid.haveServer = false;
	}

	public void messageArrived(String address, byte[] data, int rssi,
			DataInputStream dis) {
		messageArrived((byte) 1, address, data, rssi, dis);
	}

	public void errorOccured(int errorCode, boolean ea, Exception ex) {
		errorOccured((byte) 1, errorCode, ea, ex);
	}
}
