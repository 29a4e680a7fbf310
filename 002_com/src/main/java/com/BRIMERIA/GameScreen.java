/*
 * Full-screen canvas that passes paint, key, visibility and size callbacks on to the game. On
 * platforms without double buffering it draws into its own off-screen image and then copies that
 * image to the screen. The first paint call is skipped, and exceptions from key and visibility
 * handling are caught here so they do not reach the platform's event thread.
 */
package com.BRIMERIA;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas {
	private BaseGame game;
	private Image backBuffer;
	private Graphics backGraphics;
	private boolean skipFirstPaint;

	static {
		String[] buttonLabels = {" +\n0",
				".,-?!'@:;/\\()\"1{}_%", "abc\u00e7\u00e0\u00e2\u00e1\u00e4\u00e62",
				"def\u00e9\u00e8\u00ea\u00eb3", "ghi\u00ee\u00ef\u00ed4", "jkl5",
				"mno\u00f4\u00f3\u00f6\u00f16", "pqrs\u00df7",
				"tuv\u00f9\u00fb\u00fa\u00fc8", "wxyz9"};
	}

	public GameScreen(BaseGame baseGame) {
		// The first paint is ignored, so the first frame the game draws comes from the second
		// paint call.
		skipFirstPaint = true;
		// A screen-sized back buffer is created only when the platform does not double-buffer
		// itself.
		if (!isDoubleBuffered()) {
			backBuffer = Image.createImage(getWidth(), getHeight());
			backGraphics = backBuffer.getGraphics();
		}
		this.game = baseGame;
	}

	public final void paint(Graphics graphics) {
		if (skipFirstPaint) {
			skipFirstPaint = false;
			return;
		}

		if (isDoubleBuffered()) {
			game.render(graphics);
		} else {
			game.render(backGraphics);
			DirectGraphics directGraphics = DirectUtils
					.getDirectGraphics(graphics);
			// Anchor 20 is Graphics.TOP | LEFT (16 + 4), so the buffer's top-left corner goes at
			// (0, 0).
			directGraphics.drawImage(backBuffer, 0, 0, 20, 0);
		}
	}

	protected final void keyPressed(int keyCode) {
		try {
			game.onKeyPressed(keyCode);
			getGameAction(keyCode);
			return;
		} catch (Exception e) {
			return;
		}
	}

	protected final void keyRepeated(int keyCode) {
	}

	protected final void keyReleased(int keyCode) {
		try {
			game.onKeyReleased(keyCode);
			getGameAction(keyCode);
			return;
		} catch (Exception e) {
			return;
		}
	}

	protected final void pointerPressed(int pX, int pY) {
	}

	protected final void pointerReleased(int pX, int pY) {
	}

	protected final void pointerDragged(int pX, int pY) {
	}

	/**
	 * Hiding the canvas pauses the game and showing it resumes it; if either call fails, the
	 * exception is dropped.
	 */
	protected final void hideNotify() {
		try {
			game.pause();
			return;
		} catch (Exception e) {
			return;
		}
	}

	protected final void showNotify() {
		try {
			game.resume();
			return;
		} catch (Exception e) {
			return;
		}
	}

	protected final void sizeChanged(int w, int h) {
		game.setSize(w, h);
	}

	public final void setFullScreenMode(boolean b) {
		super.setFullScreenMode(b);
	}

	public final int getHeight() {
		return super.getHeight();
	}
}
