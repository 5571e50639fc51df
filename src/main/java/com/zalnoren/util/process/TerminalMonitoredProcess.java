package com.zalnoren.util.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A monitored process whose output and error lines go to the callback, all of them before onClose.
 */
public class TerminalMonitoredProcess extends MonitoredProcess {

	/**
	 * @param envp as Runtime.exec takes it; null inherits this environment
	 */
	public TerminalMonitoredProcess(String[] cmd, String[] envp, int interval, boolean runGC, TerminalMonitoredProcessCallback callback) throws IOException {
		super(cmd, envp, interval, runGC, callback);
	}

	protected Thread[] startReaders() {
		return new Thread[] {read(process.getInputStream(), false), read(process.getErrorStream(), true)};
	}

	private Thread read(InputStream stream, boolean err) {
		TerminalMonitoredProcessCallback callback = (TerminalMonitoredProcessCallback) this.callback;
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(stream))) {
				for (String line; (line = in.readLine()) != null;) {
					if (err) {
						callback.onErrLine(line, this);
					} else {
						callback.onOutLine(line, this);
					}
				}
			} catch (IOException e) {
				// the stream has closed with the process
			}
		}, "TerminalMonitoredProcess reader");
		reader.setDaemon(true);
		reader.start();
		return reader;
	}
}
