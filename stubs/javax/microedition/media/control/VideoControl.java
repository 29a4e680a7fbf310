/*
 * Stand-in for the MMAPI (JSR-135) VideoControl, which no served MicroEmulator package holds.
 * Only the members MediaTrack calls are declared; MicroEmulator's players return no such control.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
	Object initDisplayMode(int mode, Object arg);

	void setDisplayLocation(int x, int y);

	int getSourceWidth();

	int getSourceHeight();

	void setDisplaySize(int width, int height) throws MediaException;

	void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

	void setVisible(boolean visible);
}
