/*
 * Handles server-side connection events by keeping the shared game grid's connection flags up to
 * date and passing incoming messages to it. Only one client is kept; any later connection is
 * dropped. Errors and disconnects during a game show an alert and return the user to the connector
 * canvas. setServer must be called before a second client connects, because rejecting it uses that
 * reference.
 */
package net.sf.jalbebex.btbs;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

import net.sf.jalbebex.btlib.IServerListener;
import net.sf.jalbebex.btlib.Server;

public class ServerListener implements IServerListener {
	private Server server = null;

	private GameGrid gameGrid;

	private Btbs btbs;

	public ServerListener(Btbs btbs) {
		this.btbs = btbs;
		gameGrid = btbs.getGameGrid();
		
		gameGrid.haveClient = false;
		gameGrid.haveServer = false;
	}

	public void setServer(Server server) {
		this.server = server;
	}

	public void clientConnected(byte id, String address) {
		if (gameGrid.haveClient) {
			// The slot is already taken, so this client is dropped.
			server.disconnectClient(id);
		} else {
			gameGrid.haveClient = true;
			// The init message goes out only if the local ships are already placed.
			if (gameGrid.arePlayerShipsPlaced()) {
				gameGrid.sendInitMessage();
			}
		}
	}

	public void clientDisconnected(byte id, String address) {
		// Mid-game the flag stays set; before the game starts the slot is freed for a new client.
		if (gameGrid.isGameStarted()) {
			Display.getDisplay(btbs)
					.setCurrent(new Alert("Disconnected", "Disconnected", null,
							AlertType.INFO), btbs.getConnectorCanvas());
		} else
			gameGrid.haveClient = false;
	}

	public void messageArrived(byte clientId, String address, byte[] data,
			int rssi, DataInputStream dis) {
		try {
			// The message is parsed from the stream; the raw data array is not used.
			Message msg = Message.fromStream(dis);
			gameGrid.handleMessage(msg);
		} catch (IOException e) {
			Display.getDisplay(btbs).setCurrent(
					new Alert("Error", "Error while receiving message", null,
							AlertType.ERROR), btbs.getConnectorCanvas());
		}
	}

	public void errorOccured(byte clientID, int errorCode, boolean ea,
			Exception ex) {
		Display.getDisplay(btbs).setCurrent(
				new Alert("Error", "Error occured: " + ex.getMessage(), null,
						AlertType.ERROR), btbs.getConnectorCanvas());
	}
}
