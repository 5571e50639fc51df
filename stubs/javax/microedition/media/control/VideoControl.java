package javax.microedition.media.control;

/**
 * Stand-in for the MMAPI VideoControl, which microemu-midp lacks: only the members this player uses.
 */
public interface VideoControl extends GUIControl {

	public void setVisible(boolean visible);
}
