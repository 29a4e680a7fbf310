/*
 * Wraps one MMAPI Player per sound or video clip held as a byte array, keeping its own state code
 * alongside the player's. create registers each track in a shared static list; a track's position
 * there is its number in error messages and decides whether it drives the video overlay. load runs
 * the realize and prefetch sequence in run on the calling thread. play, pause, stop and release
 * then move the track between ready, playing and paused, saving and restoring the media time.
 * playerUpdate reacts to player events.
 */
package com.game.ui;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public final class TrackPlayer
    implements Runnable, PlayerListener
{

    /**
     * With maxTracks at -1 the list grows without limit. Otherwise new tracks are appended until
     * the limit, then placed in the first null slot, and a full list with no null slot throws.
     */
    public static TrackPlayer create(byte data[], String mimeType)
        throws Exception
    {
        TrackPlayer track;
checkCapacity:
        {
            track = new TrackPlayer();
            track.data = data;
            track.mimeType = mimeType;
            if(maxTracks == -1)
                break checkCapacity;
            if(tracks.size() < maxTracks)
                break checkCapacity;
            // reuse a freed slot when the track list is at its limit
            for(int i = 0; i < tracks.size(); i++)
            {
                if(tracks.elementAt(i) != null)
                    continue;
                tracks.setElementAt(track, i);
                return track;
            }

            throw new Exception("The media array is full");
        }
        tracks.addElement(track);
        return track;
    }

    /**
     * Events from any player other than this track's current one are ignored.
     */
    public final void playerUpdate(Player source, String event, Object eventData)
    {
        if(source != player)
            return;
        try
        {
            if("endOfMedia".equals(event))
            {
                // The next play starts from the beginning; a track set to play once also drops
                // back to ready, so play will start it again.
                mediaTime = 0L;
                if(loopCount == 1)
                    state = 1;
            } else
            if(event.equals("deviceUnavailable"))
            {
                // The position is kept and playback stopped, but state stays at playing, so a
                // later deviceAvailable event restarts the player with the stored loop count.
                mediaTime = source.getMediaTime();
                source.stop();
            } else
            if(event.equals("deviceAvailable"))
            {
                if(state == 2)
                {
                    source.setLoopCount(loopCount);
                    source.start();
                }
            } else
            if("durationUpdated".equals(event))
            {
                ((Long)eventData).longValue();
            }
        }
        catch(Exception exception)
        {
            (new StringBuffer()).append("MADMedia::playerUpdate: ").append(exception.getMessage()).toString();
        }
    }

    /**
     * Success leaves state 1 with the player prefetched. Any failure stores loadError, closes the
     * player and sets state -1, so that play can rethrow the error.
     */
    public final void run()
    {
        loadError = null;
        try
        {
            if(data == null)
                throw new Exception("Unsupported datas");
            player = Manager.createPlayer(new ByteArrayInputStream(data), mimeType);
            player.addPlayerListener(this);
            player.realize();
            // 200 is the MMAPI REALIZED state, which getControl needs.
            waitForState(200);
            // Only the track whose list position equals videoTrackIndex gets the video setup;
            // while the index is -1, no track does.
            if(tracks.indexOf(this) == videoTrackIndex && (videoControl = (VideoControl)player.getControl("VideoControl")) != null)
            {
                try
                {
                    // Mode 1 is USE_DIRECT_VIDEO, drawing onto GameBase.canvas. Each control call
                    // is tried on its own, so one unsupported call does not stop the rest.
                    videoControl.initDisplayMode(1, GameBase.canvas);
                }
                catch(Exception ignored) { }
                try
                {
                    videoControl.setDisplayLocation(0, 0);
                }
                catch(Exception ignored) { }
                // A size of -1 takes the clip's source size, which then stays in the static fields
                // for later tracks.
                if(displayWidth == -1)
                    displayWidth = videoControl.getSourceWidth();
                if(displayHeight == -1)
                    displayHeight = videoControl.getSourceHeight();
                try
                {
                    videoControl.setDisplaySize(displayWidth, displayHeight);
                }
                catch(Exception ignored) { }
                try
                {
                    videoControl.setDisplayFullScreen(false);
                }
                catch(Exception ignored) { }
                // The video rectangle is published to GameCanvas, whose timer task then repaints
                // only the screen outside it. A hidden video gets a zero rectangle, so the whole
                // screen repaints.
                if(videoVisible)
                {
                    GameCanvas.videoX = 0;
                    GameCanvas.videoY = 0;
                    GameCanvas.videoWidth = displayWidth;
                    GameCanvas.videoHeight = displayHeight;
                } else
                {
                    GameCanvas.videoX = 0;
                    GameCanvas.videoY = 0;
                    GameCanvas.videoWidth = 0;
                    GameCanvas.videoHeight = 0;
                }
                GameBase.canvas.repaint();
                GameBase.canvas.serviceRepaints();
            }
            player.prefetch();
            // 300 is PREFETCHED, the state in which the track counts as ready.
            waitForState(300);
            mediaTime = 0L;
            state = 1;
        }
        catch(Exception exception)
        {
            loadError = new Exception((new StringBuffer()).append("Load error : ").append(exception.getMessage()).toString());
            // A player created before the failure is closed, so a retry does not leave it open.
            if(player != null)
                player.close();
            state = -1;
        }
    }

    private void waitForState(int targetState)
        throws Exception
    {
        long deadline = 0L;
        // Polls once a second until the player reaches the target state; 0x2dc6c0 is 3,000,000 ms,
        // a fifty-minute limit. An interrupted sleep ends the wait early, and the check after the
        // loop turns either case into an exception.
        for(deadline = System.currentTimeMillis() + 0x2dc6c0L; getPlayerState() != targetState && System.currentTimeMillis() <= deadline;)
            try
            {
                Thread.sleep(1000L);
            }
            catch(Exception exception)
            {
                break;
            }

        if(getPlayerState() != targetState)
            throw new Exception((new StringBuffer()).append("Waiting for state - Timeout").toString());
    }

    private int getPlayerState()
    {
        return player.getState();
    }

    public final synchronized void load()
    {
        // Only an unloaded or failed track is loaded, and a failed one is retried from state 0.
        if(state == 0 || state == -1)
        {
            state = 0;
            run();
        }
    }

    public final synchronized void play()
        throws Exception
    {
        if(state == 0)
            load();
        if(state == -1 && loadError != null)
            throw loadError;
        // A playing track is stopped first, which rewinds it, so play on a playing track restarts
        // from zero, while a paused track resumes from its saved time.
        if(state == 2)
            stop();
        // Any state other than ready or paused returns here without playing.
        if(state != 1 && state != 3)
            return;
        try
        {
            if(tracks.indexOf(this) == videoTrackIndex && videoControl != null)
                videoControl.setVisible(videoVisible);
            setLoopCount(loopCount);
            setMediaTime(mediaTime);
            player.start();
            // 400 is STARTED; state becomes playing only after the player confirms it.
            waitForState(400);
            state = 2;
        }
        catch(Exception exception)
        {
            throw new Exception((new StringBuffer()).append("[Track ").append(tracks.indexOf(this)).append("] Play error : ").append(exception.getMessage()).toString());
        }
    }

    public final synchronized void pause()
        throws Exception
    {
        if(state == 2)
        {
            try
            {
                // The position is saved before stopping, so that play can resume from it.
                if(player != null)
                    mediaTime = player.getMediaTime();
                player.stop();
                waitForState(300);
                state = 3;
            }
            catch(Exception exception)
            {
                throw new Exception((new StringBuffer()).append("[Track ").append(tracks.indexOf(this)).append("] Pause error : ").append(exception.getMessage()).toString());
            }
        }
    }

    public final synchronized void stop()
        throws Exception
    {
        // Only a playing or paused track is stopped, and stopping discards any saved position.
        if(state != 2 && state != 3)
            return;
        mediaTime = 0L;
        try
        {
            player.stop();
            if(tracks.indexOf(this) == videoTrackIndex && videoControl != null)
                videoControl.setVisible(false);
            state = 1;
        }
        catch(Exception exception)
        {
            throw new Exception((new StringBuffer()).append("[Track ").append(tracks.indexOf(this)).append("] Stop error : ").append(exception.getMessage()).toString());
        }
    }

    public final synchronized void release()
        throws Exception
    {
        // A ready, playing or paused track is stopped, its player closed and dropped, and state
        // returns to 0, so a later load or play rebuilds the player from the same bytes.
        if(state != -1 && state != 0)
        {
            stop();
            try
            {
                player.deallocate();
                player.removePlayerListener(this);
                player.close();
                player = null;
                if(tracks.indexOf(this) == videoTrackIndex)
                    videoControl = null;
                state = 0;
            }
            catch(Exception exception)
            {
                throw new Exception((new StringBuffer()).append("[Track ").append(tracks.indexOf(this)).append("] Release error : ").append(exception.getMessage()).toString());
            }
        }
    }

    public final void setLoopCount(int count)
        throws Exception
    {
        try
        {
            // A count of 0 is stored as 1, since MMAPI rejects 0 for setLoopCount.
            if(count == 0)
                count = 1;
            loopCount = count;
            // While playing or unloaded the value is only stored, and play passes it to the player
            // before starting.
            if(state != 2 && state != 0)
                player.setLoopCount(loopCount);
        }
        catch(Exception exception)
        {
            throw new Exception((new StringBuffer()).append("[Track ").append(tracks.indexOf(this)).append("] ").append(exception.getMessage()).toString());
        }
    }

    private synchronized void setMediaTime(long time)
        throws Exception
    {
        // 100 is UNREALIZED, a state in which MMAPI does not allow setting the media time.
        if(player.getState() != 100)
            player.setMediaTime(time);
    }

    public final int getStatus()
    {
        return state;
    }

    public TrackPlayer()
    {
        data = null;
        mimeType = null;
        state = 0;
        mediaTime = 0L;
        loopCount = 1;
        loadError = null;
    }

    private static Vector tracks = new Vector();
    /**
     * List position of the track that shows video; -1 means none.
     */
    private static int videoTrackIndex = -1;
    private static boolean videoVisible = true;
    /**
     * -1 for either size means the video's source size is used.
     */
    private static int displayHeight = -1;
    private static int displayWidth = -1;
    /**
     * -1 means no limit on the number of tracks.
     */
    private static int maxTracks = -1;
    private Player player;
    private byte data[];
    private String mimeType;
    // -1 error, 0 unloaded, 1 ready, 2 playing, 3 paused
    private int state;
    /**
     * Position to resume from; it is 0 after stop or end of media.
     */
    private long mediaTime;
    private int loopCount;
    private Exception loadError;
    private static VideoControl videoControl;

}
