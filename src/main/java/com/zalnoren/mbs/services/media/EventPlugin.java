package com.zalnoren.mbs.services.media;

/**
 * A plug-in that reports its events to a sender.
 */
public interface EventPlugin {

	public void setEventSender(EventSender eventSender);
}
