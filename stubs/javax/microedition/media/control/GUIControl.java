package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Stand-in for the MMAPI GUIControl, which microemu-midp lacks: only the members this player uses.
 */
public interface GUIControl extends Control {

	public static final int USE_GUI_PRIMITIVE = 0;

	public Object initDisplayMode(int mode, Object arg);
}
