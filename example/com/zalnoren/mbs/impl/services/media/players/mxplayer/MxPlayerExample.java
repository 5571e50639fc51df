package com.zalnoren.mbs.impl.services.media.players.mxplayer;

import java.awt.Component;
import java.awt.Frame;
import java.util.concurrent.CountDownLatch;

import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.GUIControl;

/**
 * Does the host's part: plays the locator given as argument in a window and prints the player's
 * events until the player process has ended.
 */
public class MxPlayerExample {

	public static void main(String[] args) throws Exception {
		CountDownLatch closed = new CountDownLatch(1);
		PlayerImpl player = new PlayerImpl();
		player.setSource(args[0]);
		player.addPlayerListener((p, event, data) -> {
			System.out.println("Event: " + event + " " + data);
			if (PlayerListener.CLOSED.equals(event)) {
				closed.countDown();
			}
		});
		player.realize();
		GUIControl video = (GUIControl) player.getControl("VideoControl");
		Frame frame = new Frame(args[0]);
		frame.add((Component) video.initDisplayMode(GUIControl.USE_GUI_PRIMITIVE, null));
		frame.setSize(320, 240);
		frame.setVisible(true);
		try {
			player.start();
			closed.await();
		} finally {
			frame.dispose();
		}
	}
}
