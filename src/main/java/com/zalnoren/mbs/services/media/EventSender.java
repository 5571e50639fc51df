package com.zalnoren.mbs.services.media;

/**
 * Receives the events of a player plug-in.
 */
public interface EventSender {

	public void sendEvent(String evt, Object data);
}
