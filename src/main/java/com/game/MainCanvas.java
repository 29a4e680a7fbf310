/*
 * Game canvas that forwards lifecycle and key events to a GameBase and paints it each frame. start
 * schedules a RepaintTask on a Timer every 62 ms, and stop cancels it. showNotify and hideNotify
 * set running and call the game's init and destroy. Painting goes straight to the screen graphics
 * when the platform double-buffers, otherwise through an off-screen image the size of the canvas.
 * The static video fields hold the area that MediaTrack publishes for video.
 */
package com.game;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas {
   private GameBase game;
   private boolean running = false;
   private Timer timer;
   private TimerTask timerTask;
   private int frameInterval;
   private int state;
   private Image backBuffer;
   private Graphics backGraphics;
   private boolean skipFirstPaint = true;
   public static int videoHeight = 0;
   public static int videoWidth = 0;
   public static int videoX = 0;
   public static int videoY = 0;

   static {
      // Characters reachable from each numeric key, keys 0 to 9
      String[] keyMap = {" +\n0", ".,-?!'@:;/\\()\"1{}_%", "abc\u00e7\u00e0\u00e2\u00e1\u00e4\u00e62",
            "def\u00e9\u00e8\u00ea\u00eb3", "ghi\u00ee\u00ef\u00ed4", "jkl5", "mno\u00f4\u00f3\u00f6\u00f16",
            "pqrs\u00df7", "tuv\u00f9\u00fb\u00fa\u00fc8", "wxyz9"};
   }

   public MainCanvas(GameBase game) {
      // Passing false keeps key events delivered to keyPressed and keyReleased.
      super(false);
      if (!this.isDoubleBuffered()) {
         this.backBuffer = Image.createImage(this.getWidth(), this.getHeight());
         this.backGraphics = this.backBuffer.getGraphics();
      }

      this.game = game;
   }

   /**
    * The first call draws nothing and only clears skipFirstPaint. Later calls render the game;
    * without platform double-buffering the back buffer is then copied at 0,0 with a TOP|LEFT
    * anchor.
    */
   public final void paint(Graphics g) {
      if (this.skipFirstPaint) {
         this.skipFirstPaint = false;
      } else if (this.isDoubleBuffered()) {
         this.game.render(g);
      } else {
         this.game.render(this.backGraphics);
         g.drawImage(this.backBuffer, 0, 0, 20);
      }

   }

   protected final void keyPressed(int keyCode) {
      // Exceptions from the game's key handling are swallowed so they never leave this callback.
      try {
         this.game.onKeyPressed(keyCode);
         this.getGameAction(keyCode);
      } catch (Exception e) {
      }
   }

   protected final void keyRepeated(int keyCode) {
   }

   protected final void keyReleased(int keyCode) {
      try {
         this.game.onKeyReleased(keyCode);
         this.getGameAction(keyCode);
      } catch (Exception e) {
      }
   }

   protected final void pointerPressed(int x, int y) {
   }

   protected final void pointerReleased(int x, int y) {
   }

   protected final void pointerDragged(int x, int y) {
   }

   protected final void hideNotify() {
      try {
         this.game.destroy();
         this.running = false;
      } catch (Exception e) {
      }
   }

   protected final void showNotify() {
      try {
         this.running = true;
         this.game.init();
      } catch (Exception e) {
      }
   }

   protected final void sizeChanged(int width, int height) {
      this.game.onPointerPressed(width, height);
   }

   public final void setFullScreenMode(boolean fullMode) {
      super.setFullScreenMode(fullMode);
   }

   public final void start() {
      // A running timer is cancelled first, so repeated start calls leave a single scheduled task.
      // An interval of 62 ms gives about 16 frames per second.
      if (this.timerTask != null) {
         this.stop();
      }

      this.state = 1;
      this.frameInterval = 62;
      this.running = true;
      this.timerTask = new RepaintTask(this);
      this.timer = new Timer();
      this.timer.schedule(this.timerTask, 0L, (long)this.frameInterval);
   }

   public final void stop() {
      // Both the timer and its task are cancelled, and running goes false so isRunning reports the
      // stop.
      if (this.timer != null) {
         this.timer.cancel();
      }

      if (this.timerTask != null) {
         this.timerTask.cancel();
      }

      this.running = false;
      this.timer = null;
   }

   public final int getHeight() {
      return super.getHeight();
   }

   static boolean isRunning(MainCanvas c) {
      return c.running;
   }

   static int getState(MainCanvas c) {
      return c.state;
   }

   static int getFrameInterval(MainCanvas c) {
      return c.frameInterval;
   }

   static GameBase getGame(MainCanvas c) {
      return c.game;
   }
}
