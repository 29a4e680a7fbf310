/*
 * Timer task that, while its canvas is active, advances the game one step and repaints
 * synchronously; in state 4, a run starting one interval or more late is dropped.
 */
package com.game;

import java.util.TimerTask;

final class RepaintTask extends TimerTask {
    private final GameView canvas;

    RepaintTask(GameView canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        if (!GameView.isActive(canvas)) {
            return;
        }
        // in state 4, late executions are skipped
        if (GameView.getState(canvas) == 4
                && System.currentTimeMillis() - scheduledExecutionTime() >= GameView.getInterval(canvas)) {
            return;
        }
        GameView.getGame(canvas).update();
        canvas.repaint();
        canvas.serviceRepaints();
    }
}
