package com.zalnoren.util.process;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * A process started from a command (no shell) and watched by a daemon thread that reports its end.
 */
public class MonitoredProcess {

	protected final Process process;

	protected final MonitoredProcessCallback callback;

	/**
	 * @param interval ms between looks at whether the process has ended
	 * @param runGC whether System.gc() runs once it has ended
	 * @param callback told of the end, may be null
	 */
	public MonitoredProcess(String[] cmd, int interval, boolean runGC, MonitoredProcessCallback callback) throws IOException {
		this(cmd, null, interval, runGC, callback);
	}

	protected MonitoredProcess(String[] cmd, String[] envp, int interval, boolean runGC, MonitoredProcessCallback callback) throws IOException {
		this.process = Runtime.getRuntime().exec(cmd, envp);
		this.callback = callback;
		Thread[] readers = startReaders();
		Thread monitor = new Thread(() -> monitor(readers, interval, runGC), "MonitoredProcess " + cmd[0]);
		monitor.setDaemon(true);
		monitor.start();
	}

	/**
	 * @return the threads that read the process's streams, which end before onClose is called
	 */
	protected Thread[] startReaders() {
		return new Thread[0];
	}

	private void monitor(Thread[] readers, int interval, boolean runGC) {
		try {
			do {
				Thread.sleep(interval);
			} while (process.isAlive());
			for (Thread reader : readers) {
				reader.join();
			}
		} catch (InterruptedException e) {
			return;
		}
		if (runGC) {
			System.gc();
		}
		if (callback != null) {
			callback.onClose(this);
		}
	}

	public boolean isRunning() {
		return process.isAlive();
	}

	/**
	 * Asks the process to end and waits up to timeout ms; does not wait for the monitor thread.
	 *
	 * @return the exit code, or Integer.MIN_VALUE (after onCloseHang) while it still runs
	 */
	public int destroy(int timeout) {
		process.destroy();
		try {
			if (process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
				return process.exitValue();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (callback != null) {
			callback.onCloseHang(this);
		}
		return Integer.MIN_VALUE;
	}
}
