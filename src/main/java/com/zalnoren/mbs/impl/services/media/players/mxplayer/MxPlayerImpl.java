/*
 * Launches an external player executable with one argument built from the tail of a URI plus a
 * "wid=" window id, and holds the resulting monitored process. The process monitor reports back
 * through onClose, onCloseHang, onErrLine and onOutLine. onClose runs cleanup, which destroys a
 * still-running process and sends "closed" to the event sender if one is set. pause only flips a
 * local flag, and createProcess returns at once once a process object exists.
 */
package com.zalnoren.mbs.impl.services.media.players.mxplayer;

import com.zalnoren.mbs.services.media.EventPlugin;
import com.zalnoren.mbs.services.media.EventSender;
import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcessCallback;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Launches the external MxPlayer executable, embedding its video output into a given window,
 * and monitors the resulting process.
 */
public class MxPlayerImpl implements MxPlayer, EventPlugin, TerminalMonitoredProcessCallback {

	private final Log log;

	private final String mxplayerPath;

	private MonitoredProcess process;

	/**
	 * Set only by pause and reset to false by createProcess; it is never read from the process
	 * itself.
	 */
	private boolean paused;

	/**
	 * Package-private so PlayerImpl can clear it before quitting, which keeps cleanup from sending
	 * "closed" during a teardown that is already under way.
	 */
	EventSender eventSender;

	public MxPlayerImpl(String mxPlayerPath, Log log) {		  
		if (mxPlayerPath == null) {
			throw new NullPointerException("Path to mxplayer executable file is null");
		}
		else if (log == null) {
			throw new NullPointerException("Log is null");
		}
		this.log = log;
		this.mxplayerPath = mxPlayerPath;
	}

	/**
	 * Starts the player process unless it is already started.
	 *
	 * @param windowId to which the player video output should be embedded
	 * @param uri player URL; the part after "://" is passed to the player, followed by the window id
	 * @param arguments only logged
	 */
	public synchronized void createProcess(String windowId, String uri, String arguments) throws IOException {

		// A second call is ignored while a process object is held, so a player is launched only
		// once per instance.
		if (process != null) {
			return;
		}
		paused = false;

		if (log.getDebug()) {
			log.debug("[MxPlayer] createProcess(windowId=" + windowId + ", uri='" + uri + "', arguments='" + arguments + "')", null);
		}

		StringBuffer _args = new StringBuffer(100);

		int proto_ind = uri.indexOf("://");

		if (proto_ind == -1) {
			throw new IOException("Missing player protocol! - " + uri);
		}
		String mxcmd = uri.substring(proto_ind + 3);
		// The window id is always appended below, so a user-supplied wid would clash with it.
		if (mxcmd.indexOf("wid=") != -1) {
			throw new IOException("Don't use 'wid=' parameter in MxPlayer URL : " + mxcmd);	
		}
		_args.append(mxcmd);
	    
	    // A comma is added only when the text is non-empty and lacks one: "movie.avi" and
	    // "movie.avi," both become "movie.avi,wid=0x1a", and an empty tail gives just "wid=0x1a".
	    int last = _args.length() - 1;
	    if (last >= 0 && _args.charAt(last) != ',') {
		    _args.append(',');
		}
	    _args.append("wid=").append(windowId);

		// The whole option string is passed as a single argv element, so spaces inside it are not
		// split.
		String[] args = new String[] {mxplayerPath, _args.toString()};
	    
		log.info("[MxPlayer] Launching: `" + mxplayerPath + ' ' + _args.toString() + "`");

		// Passes this object as the callback, so process close and output events arrive at the
		// methods below; the GC flag comes from a boolean system property.
		this.process = new TerminalMonitoredProcess(args, null, 50, Boolean.getBoolean("mmedia.process.runGC"), this);
		
		log.info("[MxPlayer] Started!");
	}

	public synchronized void pause () {
		paused = !paused;
	}

	public synchronized boolean isPaused () {
		return paused;
	}

	public void quit() {
		if (process != null) {
			// An Integer.MIN_VALUE result from destroy is treated as failure and raised as an
			// unchecked exception.
			if (Integer.MIN_VALUE == process.destroy(1000)) {
				throw new RuntimeException("Process destroy failed!");
			}
		}
	}

	synchronized void cleanup() {
		if (process != null) {

			if (log.getDebug()) {
				log.debug("[MxPlayer] Cleaning up...", null);
			}

			// Destroys the process only if it is still alive when the close notice arrives.
			if (process.isRunning()) {
				if (log.getDebug()) {
					log.debug("[MxPlayer] Terminating process!", null);
				}
				process.destroy(1000);
			}
			// This is null when PlayerImpl has already started deallocating, so no duplicate
			// "closed" is sent then.
			if (eventSender != null) {
				eventSender.sendEvent("closed", null);
			}
		}
	}

	public void setEventSender(EventSender eventSender) {
		this.eventSender = eventSender;
	}
	
	public boolean isRunning() {
		return process != null && process.isRunning();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//                                               Process Callback
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public final void onClose(MonitoredProcess process) {
		if (log.getDebug()) {
			log.debug("[MxPlayer] Process closed.", null);
		}
		cleanup();
	}

	public final void onCloseHang(MonitoredProcess process) {
		log.error("[MxPlayer] Process hanged up, terminate failed!", null);
		// Force closing the hung player process with the configured external command

		String killcmd = System.getProperty("mmedia.mxplayer.killcmd");
		if (killcmd != null) {
            Thread.yield();
            log.warning("[MxPlayer] Process hang! Forcing termination using " + killcmd, null);
            try {
               // Splits on single spaces only, with no quoting: "killall -9 player" becomes three
               // tokens.
               StringTokenizer st = new StringTokenizer(killcmd, " ");
                String[] cmd = new String[st.countTokens()];

                for (int i = 0; i < cmd.length; i++) {
                    cmd[i] = st.nextToken();
                }

               // Launched without a callback; any failure here is logged rather than thrown.
               new MonitoredProcess(cmd, 100, false, null);
            } catch (Throwable t) {
                log.error("[MxPlayer] Failed to kill MxPlayer process", t);
            }
        } else {
            log.warning("[MxPlayer] Process hang but no external KILL command was set", null);
        }
	}

	/**
	 * Lines from the process's error stream are logged only in debug mode.
	 */
	public final void onErrLine (String line, TerminalMonitoredProcess process) {
		if (log.getDebug()) {
			log.debug("[MxPlayer] RE: " + line, null);
		}
	}

	/**
	 * Lines from the process's output stream are logged only in debug mode.
	 */
	public final void onOutLine (String line, TerminalMonitoredProcess process) {
		if (log.getDebug()) {
			log.debug("[MxPlayer] RX: " + line, null);
		}
	}
}
