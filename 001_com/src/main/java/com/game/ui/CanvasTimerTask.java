package com.game.ui;

import java.util.TimerTask;

final class CanvasTimerTask extends TimerTask
{

    CanvasTimerTask(GameCanvas canvas)
    {
        this.canvas = canvas;
    }

    public final void run()
    {
        // Ticks are dropped while the canvas is inactive.
        if(!GameCanvas.isActive(canvas))
            return;
        // In mode 4 a tick that starts a full period late is skipped instead of running a
        // catch-up update.
        if(GameCanvas.getMode(canvas) == 4 && System.currentTimeMillis() - scheduledExecutionTime() >= GameCanvas.getPeriod(canvas))
            return;
        GameCanvas.getGame(canvas).update();
        // with a video area set, repaint only the parts of the screen outside it
        if(GameCanvas.videoHeight > 0 && GameCanvas.videoWidth > 0)
        {
            // Repaints the band below the video, then the strip to its right, across the video's
            // height.
            if(0 + GameCanvas.videoHeight < canvas.getHeight())
            {
                canvas.repaint(0, 0 + GameCanvas.videoHeight, canvas.getWidth(), canvas.getHeight() - (0 + GameCanvas.videoHeight));
                canvas.serviceRepaints();
            }
            if(0 + GameCanvas.videoWidth < canvas.getWidth())
            {
                canvas.repaint(0 + GameCanvas.videoWidth, 0, canvas.getWidth() - (0 + GameCanvas.videoWidth), GameCanvas.videoHeight);
                canvas.serviceRepaints();
            }
        } else
        {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    private final GameCanvas canvas;
}
