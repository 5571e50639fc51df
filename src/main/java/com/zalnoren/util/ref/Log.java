/*
 * Wraps a name and two switches: messages go either to standard output as "level name: msg" with
 * any stack trace, or to the java.util.logging Logger of that name, looked up on each call. Debug
 * messages are dropped unless setDebug(true) was called; the other levels always pass on.
 */
package com.zalnoren.util.ref;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named log that writes to the console or to the java.util.logging Logger of the same name.
 */
public class Log {

	private final String name;

	private boolean debug;

	private boolean printOnConsole;

	public Log(String name) {
		this.name = name;
	}

	public boolean getDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setPrintOnConsole(boolean printOnConsole) {
		this.printOnConsole = printOnConsole;
	}

	public void debug(String msg, Throwable t) {
		// On the Logger path, FINE records also need a Logger level that lets them through.
		if (debug) {
			log(Level.FINE, msg, t);
		}
	}

	public void info(String msg) {
		log(Level.INFO, msg, null);
	}

	public void warning(String msg, Throwable t) {
		log(Level.WARNING, msg, t);
	}

	public void error(String msg, Throwable t) {
		log(Level.SEVERE, msg, t);
	}

	private void log(Level level, String msg, Throwable t) {
		if (printOnConsole) {
			// Example: info("x") on a Log named a.B prints "INFO a.B: x".
			System.out.println(level + " " + name + ": " + msg);
			if (t != null) {
				t.printStackTrace(System.out);
			}
		} else {
			Logger.getLogger(name).log(level, msg, t);
		}
	}
}
