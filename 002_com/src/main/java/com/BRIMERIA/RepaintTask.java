/*
 * Drives each frame from a timer. It does nothing while the canvas is inactive, and in mode 4 it
 * drops late runs. Otherwise it calls the engine's update and then repaints. serviceRepaints makes
 * each paint finish before the run returns.
 */
package com.BRIMERIA;

import java.util.TimerTask;

final class RepaintTask extends TimerTask {
  private final MainCanvas canvas;

  RepaintTask(MainCanvas canvas) {
    this.canvas = canvas;
  }

  public final void run() {
    if (!MainCanvas.isActive(canvas))
      return;

    // in mode 4 a run that starts a full frame time late is skipped
    if (MainCanvas.getMode(canvas) == 4
        && System.currentTimeMillis()
            - scheduledExecutionTime() >= MainCanvas.getFrameTime(canvas))
      return;

    MainCanvas.getEngine(canvas).update();

    int left = 0;
    int top = 0;
    // With a top-left overlay, only the strip below it and the strip to its right are repainted.
    // On a 240x320 canvas with a 100x50 overlay, the rectangles are (0,50,240,270) and
    // (100,0,140,50).
    if (MainCanvas.overlayHeight > 0 && MainCanvas.overlayWidth > 0) {
      if (top + MainCanvas.overlayHeight < canvas.getHeight()) {
        canvas.repaint(left, top + MainCanvas.overlayHeight, canvas.getWidth(),
            canvas.getHeight() - (top + MainCanvas.overlayHeight));
        canvas.serviceRepaints();
      }
      if (left + MainCanvas.overlayWidth < canvas.getWidth()) {
        canvas.repaint(left + MainCanvas.overlayWidth, top, canvas.getWidth()
            - (left + MainCanvas.overlayWidth), MainCanvas.overlayHeight);
        canvas.serviceRepaints();
      }
    } else {
      canvas.repaint();
      canvas.serviceRepaints();
    }
  }
}
