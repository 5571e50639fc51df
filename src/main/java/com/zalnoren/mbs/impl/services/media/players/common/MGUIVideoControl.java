package com.zalnoren.mbs.impl.services.media.players.common;

import com.sun.jna.Native;

import java.awt.Canvas;
import java.awt.Container;

import javax.microedition.media.control.VideoControl;

/**
 * A video control holding the heavyweight component that a native player process draws into.
 */
public class MGUIVideoControl implements VideoControl {

	private final Canvas component = new Canvas();

	/**
	 * @return the component, for the host to place in its window
	 */
	public Object initDisplayMode(int mode, Object arg) {
		return component;
	}

	public void setVisible(boolean visible) {
		component.setVisible(visible);
	}

	/**
	 * @return the native window id of the component, or 0 while it is not displayable
	 */
	public int getHandle() {
		return component.isDisplayable() ? (int) Native.getComponentID(component) : 0;
	}

	/**
	 * Takes the component out of its window.
	 */
	public void dispose() {
		Container parent = component.getParent();
		if (parent != null) {
			parent.remove(component);
		}
	}
}
