/*
 * Fullscreen Nokia canvas that hands its paint, key, visibility and resize callbacks to a GameBase
 * and drives it with a fixed-rate timer. When the platform lacks double buffering, the constructor
 * makes an off-screen image; paint renders the frame into it and then copies it to the screen. Key
 * presses and releases go to pressKey and releaseKey, and hide/show call pause and resume while
 * toggling the active flag. startTimer runs a CanvasTimerTask. The static accessors give other
 * classes in the package read access to the private active, mode, period and game fields.
 */
package com.game.ui;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 画面操作与渲染控制
 */
public final class GameCanvas extends FullCanvas {
	/**
	 * Receives every forwarded callback and draws each frame; set once in the constructor.
	 */
	private GameBase game;
    /**
     * Set by showNotify and startTimer, cleared by hideNotify and stopTimer, and read through
     * isActive.
     */
    private boolean  active      = false;
    private Timer    timer;
	private TimerTask	timerTask;
    private int      period;
    private int      mode;
    /**
     * Off-screen image, created only when the platform does not double-buffer; backGraphics draws
     * into it.
     */
    private Image    backBuffer;
    private Graphics backGraphics;
    /**
     * The first paint call after construction draws nothing and only clears this flag.
     */
    private boolean  skipFirstPaint = true;
    public static int videoHeight = 0;
    public static int videoWidth = 0;
    public static int videoX = 0;
    public static int videoY = 0;

    static {
        String[] keyVals = new String[]{" +\n0", ".,-?!'@:;/\\()\"1{}_%", "abc\u00e7\u00e0\u00e2\u00e1\u00e4\u00e62", "def\u00e9\u00e8\u00ea\u00eb3", "ghi\u00ee\u00ef\u00ed4", "jkl5", "mno\u00f4\u00f3\u00f6\u00f16", "pqrs\u00df7", "tuv\u00f9\u00fb\u00fa\u00fc8", "wxyz9"};
    }

    public GameCanvas(GameBase game) {
        // Without platform double buffering, frames are drawn into a full-size image so that a
        // half-drawn frame is never shown.
        if (!this.isDoubleBuffered()) {
            this.backBuffer = Image.createImage(this.getWidth(), this.getHeight());
            this.backGraphics = this.backBuffer.getGraphics();
        }
        this.game = game;
    }

    // 绘制回调
    @Override
    public final void paint(Graphics g) {
        if (this.skipFirstPaint) {
            this.skipFirstPaint = false;
            return;
        }
        if (this.isDoubleBuffered()) {
            this.game.paintFrame(g);
        } else {
            this.game.paintFrame(this.backGraphics);
            // Anchor 20 is Graphics.TOP | LEFT (16 + 4), and transform 0 leaves the image
            // unchanged, so the buffer is copied as-is at the origin.
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
            directGraphics.drawImage(this.backBuffer, 0, 0, 20, 0);
        }
    }

    // 按键回调
    @Override
    protected final void keyPressed(int keyCode) {
        // Exceptions from the game's input handling are swallowed so they never reach the platform
        // event thread.
        try {
            this.game.pressKey(keyCode);
            this.getGameAction(keyCode);
        }
        catch (Exception exception) {
            return;
        }
    }

    @Override
    protected final void keyRepeated(int keyCode) {
    }

    @Override
    protected final void keyReleased(int keyCode) {
        try {
            this.game.releaseKey(keyCode);
            this.getGameAction(keyCode);
        }
        catch (Exception exception) {
            return;
        }
    }

    @Override
    protected final void pointerPressed(int x, int y) {
    }

    @Override
    protected final void pointerReleased(int x, int y) {
    }

    @Override
    protected final void pointerDragged(int x, int y) {
    }

    @Override
    protected final void hideNotify() {
        // The game is paused before active is cleared; showNotify does the reverse, setting active
        // before it resumes the game.
        try {
            this.game.pause();
            this.active = false;
        }
        catch (Exception exception) {
            return;
        }
    }

    @Override
    protected final void showNotify() {
        try {
            this.active = true;
            this.game.resume();
        }
        catch (Exception exception) {
            return;
        }
    }

    @Override
    protected final void sizeChanged(int width, int height) {
        // Not wrapped in try/catch, unlike the key and visibility callbacks, so an exception here
        // propagates.
        this.game.setScreenSize(width, height);
    }

    @Override
    public final void setFullScreenMode(boolean fullScreen) {
        super.setFullScreenMode(fullScreen);
    }

    public final void startTimer(int period) {
        // Any running task is stopped first so that only one timer drives the game at a time.
        if (this.timerTask != null) {
            this.stopTimer();
        }
        this.mode = 1;
        this.period = 62;
        this.active = true;
        this.timerTask = new CanvasTimerTask(this);
        this.timer = new Timer();
        // First run immediately, then every 62 ms; mode and period are stored as 1 and 62 for the
        // task to read.
        this.timer.schedule(this.timerTask, 0L, 62L);
    }

    public final void stopTimer() {
        if (this.timer != null) {
            this.timer.cancel();
        }
        if (this.timerTask != null) {
            this.timerTask.cancel();
        }
        // Clearing active lets code polling isActive see the stop even if a task run is already
        // under way.
        this.active = false;
        this.timer = null;
    }

	@Override
	public final int getHeight() {
        return super.getHeight();
	}

    /**
     * Package-level static reads of private state, taking the canvas as an argument.
     */
    static boolean isActive(GameCanvas gameCanvas) {
        return gameCanvas.active;
    }

    static int getMode(GameCanvas gameCanvas) {
        return gameCanvas.mode;
    }

    static int getPeriod(GameCanvas gameCanvas) {
        return gameCanvas.period;
    }

    static GameBase getGame(GameCanvas gameCanvas) {
        return gameCanvas.game;
    }

}
