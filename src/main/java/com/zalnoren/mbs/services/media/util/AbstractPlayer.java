/*
 * Drives a player plug-in through MMAPI's states UNREALIZED, REALIZED, PREFETCHED, STARTED and
 * CLOSED, calling a do* hook only when its transition applies and recording the new state after
 * the hook returns. Each public transition first runs the ones before it, so start() on a fresh
 * player calls doRealize, doPrefetch and doStart in that order. Events go through sendEvent, which
 * subclasses also reach as the EventSender, to listeners in a copy-on-write list; controls
 * returned by getControl are remembered for getControls.
 */
package com.zalnoren.mbs.services.media.util;

import com.zalnoren.mbs.services.media.EventSender;
import com.zalnoren.util.ref.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Base of a player plug-in: MMAPI's state machine and listeners, with the work left to the do* hooks.
 */
public abstract class AbstractPlayer implements Player, EventSender {

	/**
	 * Written only after a hook returns, so a hook that throws leaves the state unchanged.
	 */
	protected int state = UNREALIZED;

	protected String locator;

	private final Log log = new Log(getClass().getName());

	/**
	 * Copy-on-write so that sendEvent can iterate while listeners are added or removed, also from
	 * other threads.
	 */
	private final List<PlayerListener> listeners = new CopyOnWriteArrayList<PlayerListener>();

	/**
	 * Holds each distinct control handed out by getControl, in first-request order.
	 */
	private final List<Control> controls = new CopyOnWriteArrayList<Control>();

	protected abstract void doRealize() throws MediaException;

	/**
	 * Returning false keeps the player REALIZED, so start() then does nothing more.
	 */
	protected abstract boolean doPrefetch() throws MediaException;

	protected abstract void doStart() throws MediaException;

	protected abstract void doStop() throws MediaException;

	protected abstract void doDeallocate();

	protected abstract void doClose();

	protected abstract Control doGetControl(String type);

	protected abstract long doGetDuration();

	protected abstract long doGetMediaTime();

	protected abstract long doSetMediaTime(long now) throws MediaException;

	public Log log() {
		return log;
	}

	public void setSource(String locator) {
		this.locator = locator;
	}

	public void realize() throws MediaException {
		checkClosed();
		if (state == UNREALIZED) {
			// If doRealize throws, the state stays UNREALIZED and a later realize() tries again.
			doRealize();
			state = REALIZED;
		}
	}

	public void prefetch() throws MediaException {
		// Realizes first if needed; a closed player throws IllegalStateException from realize's
		// check.
		realize();
		if (state == REALIZED && doPrefetch()) {
			state = PREFETCHED;
		}
	}

	public void start() throws MediaException {
		prefetch();
		if (state == PREFETCHED) {
			doStart();
			state = STARTED;
			// The event carries the media time read right after doStart, boxed as a Long.
			sendEvent(PlayerListener.STARTED, Long.valueOf(getMediaTime()));
		}
	}

	public void stop() throws MediaException {
		checkClosed();
		if (state == STARTED) {
			doStop();
			state = PREFETCHED;
			sendEvent(PlayerListener.STOPPED, Long.valueOf(getMediaTime()));
		}
	}

	public void deallocate() {
		// Only a PREFETCHED or STARTED player calls the hook; any other state, CLOSED included,
		// returns without doing anything.
		if (state == PREFETCHED || state == STARTED) {
			doDeallocate();
			state = UNREALIZED;
		}
	}

	public void close() {
		// A second close() returns quietly; if doClose throws, the state stays as it was and no
		// CLOSED event is sent.
		if (state != CLOSED) {
			doClose();
			state = CLOSED;
			sendEvent(PlayerListener.CLOSED, null);
		}
	}

	private void checkClosed() {
		if (state == CLOSED) {
			throw new IllegalStateException("Player is closed");
		}
	}

	/**
	 * A type without a package is taken from javax.microedition.media.control.
	 */
	public Control getControl(String type) {
		// For example "VideoControl" becomes "javax.microedition.media.control.VideoControl",
		// while a name with any dot passes through unchanged.
		Control control = doGetControl(type.indexOf('.') == -1 ? "javax.microedition.media.control." + type : type);
		// contains compares with equals, so asking twice for the same control stores it once.
		if (control != null && !controls.contains(control)) {
			controls.add(control);
		}
		return control;
	}

	public Control[] getControls() {
		// Lists only controls already requested; before any getControl call it is empty.
		return controls.toArray(new Control[0]);
	}

	public long getDuration() {
		return doGetDuration();
	}

	public long getMediaTime() {
		return doGetMediaTime();
	}

	public long setMediaTime(long now) throws MediaException {
		return doSetMediaTime(now);
	}

	public int getState() {
		return state;
	}

	public String getContentType() {
		return null;
	}

	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener playerListener) {
		listeners.add(playerListener);
	}

	public void removePlayerListener(PlayerListener playerListener) {
		listeners.remove(playerListener);
	}

	/**
	 * Hands the event to each listener, in the order added, on the caller's thread.
	 */
	public void sendEvent(String evt, Object data) {
		// Iterates a snapshot, so a listener removed during delivery still gets this event.
		for (PlayerListener listener : listeners) {
			listener.playerUpdate(this, evt, data);
		}
	}
}
