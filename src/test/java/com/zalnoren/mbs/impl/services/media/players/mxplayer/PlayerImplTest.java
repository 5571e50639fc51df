/*
 * Exercises PlayerImpl through its public calls and watches it two ways: the event names its
 * listeners receive, and the messages of the java.util.logging Logger named after PlayerImpl,
 * collected into a queue. Each test first writes a fresh temporary movie file and afterwards
 * clears the static mixer channel and the system properties that tests set, so no settings leak
 * into the next test. Polling helpers wait on the log queue and on conditions, because the
 * player's process reports on other threads.
 */
package com.zalnoren.mbs.impl.services.media.players.mxplayer;

import static org.junit.Assert.*;

import com.zalnoren.mbs.impl.services.media.players.common.MGUIVideoControl;

import java.awt.Component;
import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.media.protocol.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PlayerImpl as a host joins it, with the stand-ins of stubs/ first on PATH.
 */
public class PlayerImplTest {

	private static final Logger LOGGER = Logger.getLogger(PlayerImpl.class.getName());

	/**
	 * Static because the handler is added once per class; writeMovie clears it before each test so
	 * older messages can't match.
	 */
	private static final BlockingQueue<String> LOG = new LinkedBlockingQueue<String>();

	private final List<String> events = new CopyOnWriteArrayList<String>();

	private File movie;

	@BeforeClass
	public static void debugLog() {
		System.setProperty("mmedia.mxplayer.debug", "true");
		// Level.ALL lets records of every level reach the handler below, which keeps only each
		// message text.
		LOGGER.setLevel(Level.ALL);
		LOGGER.addHandler(new Handler() {
			public void publish(LogRecord record) {
				LOG.add(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		});
	}

	@Before
	public void writeMovie() throws Exception {
		LOG.clear();
		movie = File.createTempFile("movie", ".txt");
		// Fifty lines of "frame", 300 bytes in all.
		Files.write(movie.toPath(), "frame\n".repeat(50).getBytes());
	}

	@After
	public void clearSettings() {
		movie.delete();
		// MIXER_CHANNEL is static, so a value left by volume() would reach later tests.
		PlayerImpl.MIXER_CHANNEL = null;
		System.clearProperty(PlayerImpl.MXPLAYER_PATH);
		System.clearProperty("mmedia.mxplayer.killcmd");
	}

	private PlayerImpl player(String locator) {
		PlayerImpl player = new PlayerImpl();
		player.setSource(locator);
		player.addPlayerListener((p, event, data) -> events.add(event));
		return player;
	}

	/** Waits up to 3 s for a log message that starts with prefix and returns it. */
	private static String awaitLog(String prefix) throws InterruptedException {
		// One deadline for the whole loop: each poll waits only for the time left, and messages
		// without the prefix are taken off the queue and dropped.
		long end = System.currentTimeMillis() + 3000;
		for (String msg; (msg = LOG.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			if (msg.startsWith(prefix)) {
				return msg;
			}
		}
		throw new AssertionError("no log message " + prefix);
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 50 checks 100 ms apart, about 5 s; on timeout it returns silently, so the caller's
		// next assertion reports the failure.
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
	}

	@Test
	public void lifecycle() throws Exception {
		PlayerImpl player = player("mxplayer://file=" + movie);
		player.start();
		assertEquals(Player.STARTED, player.getState());
		// Without a shown video component the expected line ends in wid=0x0, the handle 0.
		assertEquals("[MxPlayer] RX: file=" + movie + ",wid=0x0", awaitLog("[MxPlayer] RX:"));
		player.stop();
		player.close();
		awaitLog("[MxPlayer] Process closed.");
		// Exactly three events in this order; no other event reaches the listener.
		assertEquals(List.of("started", "stopped", "closed"), events);
		// Once closed, the player refuses start with IllegalStateException.
		assertThrows(IllegalStateException.class, player::start);
	}

	@Test
	public void unsupportedSources() {
		PlayerImpl player = player("mxplayer://file=" + movie);
		assertThrows(MediaException.class, () -> player.setSource(new DataSource() {}));
		assertThrows(MediaException.class, () -> player.setSource(new ByteArrayInputStream(new byte[0]), "video/mpeg"));
		assertThrows(MediaException.class, () -> player.setMediaTime(0));
	}

	@Test
	public void processEndClosesPlayer() throws Exception {
		PlayerImpl player = player("mxplayer://x");
		player.prefetch();
		assertEquals("[MxPlayer] RX: x,wid=0x0", awaitLog("[MxPlayer] RX:"));
		assertEquals("[MxPlayer] RE: Can't read file ''", awaitLog("[MxPlayer] RE:"));
		// The process ending on its own, not a call to close, must bring the player to CLOSED with
		// a single closed event.
		await(() -> !events.isEmpty());
		assertEquals(List.of("closed"), events);
		assertEquals(Player.CLOSED, player.getState());
	}

	@Test
	public void badLocatorsRefused() {
		assertThrows(MediaException.class, player("file=" + movie)::prefetch);
		assertThrows(MediaException.class, player("mxplayer://file=" + movie + ",wid=0x1")::prefetch);
	}

	@Test
	public void hangRunsKillCommand() throws Exception {
		File script = File.createTempFile("hang", ".sh");
		File trace = new File(script + ".killed");
		// The script ignores TERM and sleeps 2 s, so the destroy request during close does not end
		// it, and close fails as asserted below.
		Files.write(script.toPath(), "#!/bin/sh\ntrap '' TERM\necho ready\nsleep 2\n".getBytes());
		script.setExecutable(true);
		System.setProperty(PlayerImpl.MXPLAYER_PATH, script.getPath());
		// The kill command creates the trace file, whose appearance shows that the command ran.
		System.setProperty("mmedia.mxplayer.killcmd", "touch " + trace);
		PlayerImpl player = player("mxplayer://file=" + movie);
		player.start();
		awaitLog("[MxPlayer] RX: ready");
		RuntimeException e = assertThrows(RuntimeException.class, player::close);
		assertEquals("Process destroy failed!", e.getMessage());
		await(trace::exists);
		assertTrue(trace.delete());
		script.delete();
	}

	@Test
	public void videoWindow() throws Exception {
		PlayerImpl player = player("mxplayer://file=" + movie);
		player.realize();
		MGUIVideoControl video = (MGUIVideoControl) player.getControl("VideoControl");
		// GUIControl resolves to the same object as VideoControl.
		assertSame(video, player.getControl("GUIControl"));
		// Prefetch is refused while the video component is not yet in a shown window.
		assertThrows(MediaException.class, player::prefetch);
		Frame frame = new Frame();
		Component component = (Component) video.initDisplayMode(0, null);
		frame.add(component);
		frame.setSize(100, 100);
		frame.setVisible(true);
		try {
			player.start();
			// The wid is the component's native id in hex, e.g. 0x3a00007 for id 60817415.
			assertEquals("[MxPlayer] RX: file=" + movie + ",wid=0x" + Integer.toHexString(video.getHandle()), awaitLog("[MxPlayer] RX:"));
			player.stop();
			// stop hides the video component and the next start shows it again.
			assertFalse(component.isVisible());
			player.start();
			assertTrue(component.isVisible());
			player.close();
		} finally {
			frame.dispose();
		}
	}

	@Test
	public void volume() {
		PlayerImpl.MIXER_CHANNEL = "Master";
		// The control comes from the mixer channel, not the locator, so an empty locator on an
		// unrealized player is enough.
		VolumeControl volume = (VolumeControl) player("").getControl("VolumeControl");
		assertEquals(40, volume.setLevel(40));
		assertEquals(40, volume.getLevel());
		// A requested level of 150 reads back as 100.
		assertEquals(100, volume.setLevel(150));
		volume.setMute(true);
		assertTrue(volume.isMuted());
		PlayerImpl.MIXER_CHANNEL = "Nothing";
		// An unknown channel or no channel at all yields null rather than an exception.
		assertNull(player("").getControl("VolumeControl"));
		PlayerImpl.MIXER_CHANNEL = null;
		assertNull(player("").getControl("VolumeControl"));
	}
}
