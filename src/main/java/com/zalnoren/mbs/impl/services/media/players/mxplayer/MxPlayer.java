package com.zalnoren.mbs.impl.services.media.players.mxplayer;

/**
 * Control of an external player process; pause is a toggle rather than a set.
 */
public interface MxPlayer {

	/**
	 * Toggles pause mode.
	 */
	public void pause ();

	/**
	 * Checks whether this player is paused or not
	 *
	 * @return pause state
	 */
	public boolean isPaused ();

	/**
	 * Request for player shutdown.
	 */
	public void quit ();

	/**
	 * @return true if the player process is running, otherwise false
	 */
	public boolean isRunning ();


}
