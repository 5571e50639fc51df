package com.zalnoren.util.process;

/**
 * Also told each line that the process writes to its output and error streams.
 */
public interface TerminalMonitoredProcessCallback extends MonitoredProcessCallback {

	public void onOutLine(String line, TerminalMonitoredProcess process);

	public void onErrLine(String line, TerminalMonitoredProcess process);
}
