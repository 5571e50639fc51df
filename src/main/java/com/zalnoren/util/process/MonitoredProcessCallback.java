package com.zalnoren.util.process;

/**
 * Told when a monitored process ends, or does not end when asked to.
 */
public interface MonitoredProcessCallback {

	public void onClose(MonitoredProcess process);

	public void onCloseHang(MonitoredProcess process);
}
