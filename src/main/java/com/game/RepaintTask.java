/*
 * One timer tick runs one game update and then repaints the canvas, unless the canvas is not
 * running.
 */
package com.game;

import java.util.TimerTask;

final class RepaintTask extends TimerTask {
	private final MainCanvas canvas;

	RepaintTask(MainCanvas canvas) {
		this.canvas = canvas;
	}

	public final void run() {
		if (!MainCanvas.isRunning(this.canvas)) {
			return;
		} else if (MainCanvas.getState(this.canvas) == 4
				&& System.currentTimeMillis() - this.scheduledExecutionTime() >= MainCanvas
						.getFrameInterval(this.canvas)) {
			return;
		} else {
			MainCanvas.getGame(this.canvas).update();
			// With a video area set, only the strips below and to the right of it are repainted.
			if (MainCanvas.videoHeight > 0 && MainCanvas.videoWidth > 0) {
				if (0 + MainCanvas.videoHeight < this.canvas.getHeight()) {
					this.canvas.repaint(0, 0 + MainCanvas.videoHeight, this.canvas.getWidth(),
							this.canvas.getHeight() - (0 + MainCanvas.videoHeight));
					this.canvas.serviceRepaints();
				}

				if (0 + MainCanvas.videoWidth < this.canvas.getWidth()) {
					this.canvas.repaint(0 + MainCanvas.videoWidth, 0,
							this.canvas.getWidth() - (0 + MainCanvas.videoWidth), MainCanvas.videoHeight);
					this.canvas.serviceRepaints();
				}
			} else {
				this.canvas.repaint();
				this.canvas.serviceRepaints();
			}

		}
	}
}
