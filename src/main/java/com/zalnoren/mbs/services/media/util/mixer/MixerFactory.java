package com.zalnoren.mbs.services.media.util.mixer;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.media.control.VolumeControl;

/**
 * Volume controls for ALSA simple mixer controls, driven by the amixer command.
 */
public class MixerFactory {

	private static final Pattern LEVEL = Pattern.compile("\\[(\\d+)%\\]");

	/**
	 * @param channel an ALSA simple mixer control, such as Master or PCM
	 * @throws IllegalStateException when amixer can't run or does not know the channel
	 */
	public static VolumeControl getVolumeControl(final String channel) {
		amixer("sget", channel);
		return new VolumeControl() {

			public int setLevel(int level) {
				amixer("-q", "sset", channel, Math.max(0, Math.min(100, level)) + "%");
				return getLevel();
			}

			public int getLevel() {
				try {
					Matcher m = LEVEL.matcher(amixer("sget", channel));
					return m.find() ? Integer.parseInt(m.group(1)) : -1;
				} catch (IllegalStateException e) {
					return -1;
				}
			}

			public void setMute(boolean mute) {
				amixer("-q", "sset", channel, mute ? "mute" : "unmute");
			}

			public boolean isMuted() {
				return amixer("sget", channel).contains("[off]");
			}
		};
	}

	private static String amixer(String... args) {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "amixer";
		System.arraycopy(args, 0, cmd, 1, args.length);
		try {
			Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			String out = new String(process.getInputStream().readAllBytes());
			if (process.waitFor() != 0) {
				throw new IllegalStateException(String.join(" ", cmd) + ": " + out.trim());
			}
			return out;
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
