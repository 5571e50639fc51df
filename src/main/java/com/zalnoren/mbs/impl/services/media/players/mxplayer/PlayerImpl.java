/*
 * Maps the media player lifecycle from AbstractPlayer onto the external process. Realize builds an
 * MxPlayerImpl, and prefetch launches it inside the video control's window handle. Start and stop
 * become pause toggles that also show or hide the video, and deallocate and close tear everything
 * down. Process events come back through sendEvent, where "closed" forces the CLOSED state and a
 * teardown before the event is forwarded. A video control must be requested and shown before
 * prefetch so its handle is non-zero. Duration, media time, seeking and setSource are not
 * supported.
 */
package com.zalnoren.mbs.impl.services.media.players.mxplayer;

import com.zalnoren.mbs.impl.services.media.players.common.MGUIVideoControl;
import com.zalnoren.mbs.services.media.MonolithicPlayer;
import com.zalnoren.mbs.services.media.util.AbstractPlayer;
import com.zalnoren.mbs.services.media.util.mixer.MixerFactory;

import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.GUIControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.media.protocol.DataSource;

public class PlayerImpl extends AbstractPlayer implements MonolithicPlayer {
	
	/**
	 * Read once when the class loads; when it is null, no VolumeControl is offered.
	 */
	public static String MIXER_CHANNEL = System.getProperty("mmedia.mxplayer.volume.channel");
	
    public static final String MXPLAYER_PATH = "mmedia.mxplayer.path";

    private MxPlayerImpl player;

    private MGUIVideoControl videoControl;

    private VolumeControl volumeControl;

    private final String mxplayerPath;

    public PlayerImpl() {
    	// Falls back to "mxPlayer" when the system property is unset.
    	mxplayerPath = System.getProperty(MXPLAYER_PATH, "mxPlayer");
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                             Javax.Media.Player
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    protected void doRealize() throws MediaException {
        log().setDebug(Boolean.getBoolean("mmedia.mxplayer.debug"));
        log().setPrintOnConsole(Boolean.getBoolean("mmedia.mxplayer.console"));
        // A new wrapper is built on each realize, sharing this player's log.
        this.player = new MxPlayerImpl(mxplayerPath, log());
    }

    protected boolean doPrefetch() throws MediaException {
        // The process starts at prefetch, so a video control requested after realize can supply
        // its window handle.
        startProcess();
        return true;
    }

    protected void doDeallocate() {
        try {
            if (this.player != null) {
            	// Cleared before quit, so the close that quit triggers does not re-enter sendEvent
            	// with "closed".
            	this.player.eventSender = null;
                this.player.quit();
                this.player = null;
            }
            if(volumeControl != null) {
				volumeControl = null;
			}
            
        } finally {
            // In finally, so the video control is disposed even if quit throws on a failed
            // destroy.
            if (this.videoControl != null) {
                this.videoControl.dispose();
                this.videoControl = null;
            }
        }
    }

    protected void doClose() {
        // Skipped when already deallocated; after sendEvent's doDeallocate both fields are null,
        // so this does nothing there.
        if (player != null || videoControl != null) {
            doDeallocate();
        }
    }

    protected void doStart() throws MediaException {
        if (!player.isRunning()) {
            throw new MediaException("Native player not running!");
        }

        // Only toggles when paused, so starting a running player has no effect; the video is shown
        // before playback resumes.
        if(this.player.isPaused()) {
			if (videoControl != null) {
	            this.videoControl.setVisible(true);
			}
            this.player.pause();
        }
    }

    protected void doStop() throws MediaException {
        if (!player.isRunning()) {
            throw new MediaException("Native player not running!");
        }

        // Mirrors doStart: it toggles only when running, and the video is hidden first.
        if (!this.player.isPaused()) {
			if (videoControl != null) {
	            this.videoControl.setVisible(false);
			}
            this.player.pause();
        }
    }

    protected synchronized Control doGetControl(String type) {
        if (GUIControl.class.getName().equals(type) ||
            VideoControl.class.getName().equals(type)) {
            // A single instance serves both GUIControl and VideoControl requests.
            if(videoControl == null) {
                videoControl = new MGUIVideoControl();
            }
            return videoControl;
        } else if(MIXER_CHANNEL != null && VolumeControl.class.getName().equals(type)) {
				// If the mixer lookup fails, the field stays null, null is returned, and the next
				// request tries again.
				if(volumeControl == null) {
					try {
						volumeControl = MixerFactory.getVolumeControl(MIXER_CHANNEL);
					} catch (Throwable t) {
						log().warning("Mixer is not available for the current platform", t);
					}
				}
				return volumeControl;
		}

        return null;
    }

    protected long doGetDuration() {
        // -1 is Player.TIME_UNKNOWN.
        return -1;
    }

    protected long doGetMediaTime() {
        return -1;
    }

    protected long doSetMediaTime(long now) throws MediaException {
        throw new MediaException("This method is not supported by the player");
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                              DataSource
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void setSource(DataSource source) throws MediaException {
        throw new MediaException("This method is not supported by the player");
    }

    public void setSource(InputStream stream, String type) throws MediaException {
        throw new MediaException("This method is not supported by the player");
    }

    private final void startProcess() throws MediaException {
        // With no video control the handle stays 0 and "0x0" is passed; with a control that is not
        // yet shown, prefetch fails.
        int handle = 0;
        if (videoControl != null) {
            handle = videoControl.getHandle();
            if (handle == 0) {
                throw new MediaException("Please SHOW the video control, before realize");
            }
        }

        try {
            // A handle of 0x3a00007 is passed as "0x3a00007"; the locator is used as the URI.
            this.player.createProcess("0x" + Integer.toHexString(handle), super.locator, "");
            // Events are wired only after a successful launch.
            this.player.setEventSender(this);
        } catch (Throwable t) {
            // On any failure the video control is disposed so a retry creates a new one, and the
            // error is rethrown as MediaException.
            log().error("Failed to launch native player!" + t.getMessage() + ". Disposing NComponent " + videoControl, t);
            if (videoControl != null) {
            	log().warning("createProcess failed, disposing NComponent : " + videoControl, null);
                videoControl.dispose();
                videoControl = null;
            }
            throw new MediaException(t.getMessage());
        }
    }

	// The native process has exited: release all resources before forwarding the event
	public void sendEvent(String evt, Object data) {
		// Teardown happens only while the state is not CLOSED; it is set to CLOSED first, so a later
		// "closed" is just forwarded.
		if(super.state != CLOSED && "closed".equals(evt)) {
			super.state = CLOSED;
			doDeallocate();
			doClose();
		}
		// Every event, "closed" included, is forwarded after any teardown.
		super.sendEvent(evt, data);
	}

}
