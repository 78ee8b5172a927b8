/*
 * Stand-in for the native game's server connection (libinvader, outside this project). The game's
 * message loop calls it every pass; the connection itself lives in the native game, so here a
 * pass has nothing to process.
 */
package org.cocos2dx.net;

public class Communicator {

	private static final Communicator instance = new Communicator();

	public static Communicator getInstance() {
		return instance;
	}

	/** Hands the messages that arrived from the game server to the game. */
	public void processInMessage() {
	}

	/** Tells the game of a lost connection to the game server. */
	public void processDisconnection() {
	}
}
