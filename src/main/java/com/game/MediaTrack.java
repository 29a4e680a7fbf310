/*
 * Wraps an MMAPI Player built from an in-memory byte array and tracks its lifecycle in state: 0
 * not loaded, 1 ready, 2 playing, 3 paused, -1 load failed. create registers each track in the
 * shared static list. The track whose list index equals currentTrack also drives the shared
 * VideoControl and publishes its area into MainCanvas's video fields. load runs the
 * create-realize-prefetch sequence in run; play, pause, stop and release move between states,
 * keeping the playback position in mediaTime, and playerUpdate reacts to player events. Failures
 * are rethrown unchecked through sneakyThrow.
 */
package com.game;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class MediaTrack implements Runnable, PlayerListener {
   /**
    * Shared registry of tracks; a track's index here is compared with currentTrack to decide which
    * track owns video.
    */
   private static Vector tracks = new Vector();
   private static int currentTrack = -1;
   private static boolean videoVisible = true;
   /**
    * Source video size, read from the first video track loaded and then reused for later ones.
    */
   private static int sourceHeight = -1;
   private static int sourceWidth = -1;
   /**
    * A value of -1 means unlimited; otherwise create reuses null slots once the list reaches this
    * size.
    */
   private static int maxTracks = -1;
   private static int defaultVolume = 50;
   private byte[] data = null;
   private String mimeType = null;
   private int state = 0;
   private long mediaTime = 0L;
   private int loopCount = 1;
   private int volume = 100;
   private boolean mute = false;
   private Exception error = null;
   private Player player;
   private VolumeControl volumeControl;
   private static VideoControl videoControl;

   /**
    * With maxTracks at -1 the track is appended. With a limit, a full list has its first null slot
    * reused, and a full list with no null slot throws unchecked.
    */
   public static MediaTrack create(byte[] data, String mimeType) {
      int i;
      try {
         MediaTrack track = new MediaTrack();
         track.data = data;
         track.mimeType = mimeType;
         if (maxTracks == -1) {
            tracks.addElement(track);
         } else {
            if (tracks.size() >= maxTracks) {
               for(i = 0; i < tracks.size(); ++i) {
                  if (tracks.elementAt(i) == null) {
                     tracks.setElementAt(track, i);
                     return track;
                  }
               }

               throw new Exception("The media array is full");
            }

            tracks.addElement(track);
         }

         return track;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public final void playerUpdate(Player player, String event, Object eventData) {
      if (player == this.player) {
         try {
            // At end of media the position rewinds to 0; with a loop count of 1 the track drops
            // back to ready, so a later play starts over.
            if ("endOfMedia".equals(event)) {
               this.mediaTime = 0L;
               if (this.loopCount == 1) {
                  this.state = 1;
               }
            } else if (event.equals("deviceUnavailable")) {
               this.mediaTime = player.getMediaTime();
               player.stop();
            } else if (event.equals("deviceAvailable")) {
               if (this.state == 2) {
                  player.setLoopCount(this.loopCount);
                  player.start();
                  return;
               }
            } else if ("durationUpdated".equals(event)) {
               long duration = (Long)eventData;
            }
         } catch (Exception e) {
            StringBuffer message = (new StringBuffer()).append("MADMedia::playerUpdate: ");
            message.append(e.getMessage()).toString();
         }
      }

   }

   public final void run() {
      this.error = null;

      try {
         if (this.data == null) {
            throw new Exception("Unsupported datas");
         } else {
            this.player = Manager.createPlayer(new ByteArrayInputStream(this.data), this.mimeType);
            this.player.addPlayerListener(this);
            this.player.realize();
            // Each step must be reached before the next call.
            this.waitForState(Player.REALIZED);
            // Video setup runs only for the current track and only when the player exposes a
            // VideoControl. Each setup call can fail on its own, so each is wrapped separately.
            if (tracks.indexOf(this) == currentTrack && (videoControl = (VideoControl)this.player.getControl("VideoControl")) != null) {
               try {
                  videoControl.initDisplayMode(1, GameBase.canvas);
               } catch (Exception e) {
               }

               try {
                  videoControl.setDisplayLocation(0, 0);
               } catch (Exception e) {
               }

               if (sourceWidth == -1) {
                  sourceWidth = videoControl.getSourceWidth();
               }

               if (sourceHeight == -1) {
                  sourceHeight = videoControl.getSourceHeight();
               }

               try {
                  videoControl.setDisplaySize(sourceWidth, sourceHeight);
               } catch (Exception e) {
               }

               try {
                  videoControl.setDisplayFullScreen(false);
               } catch (Exception e) {
               }

               // The video area is published at the origin with the source size, or as an empty
               // area when video is hidden. repaint followed by serviceRepaints makes the canvas
               // redraw at once.
               if (videoVisible) {
                  MainCanvas.videoX = 0;
                  MainCanvas.videoY = 0;
                  MainCanvas.videoWidth = sourceWidth;
                  MainCanvas.videoHeight = sourceHeight;
               } else {
                  MainCanvas.videoX = 0;
                  MainCanvas.videoY = 0;
                  MainCanvas.videoWidth = 0;
                  MainCanvas.videoHeight = 0;
               }

               GameBase.canvas.repaint();
               GameBase.canvas.serviceRepaints();
            }

            this.player.prefetch();
            this.waitForState(Player.PREFETCHED);
            this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
            // With defaultVolume 50 and volume 100, the level set is 50 * 100 / 100 = 50.
            this.setVolume(defaultVolume, this.volume, this.mute);
            this.mediaTime = 0L;
            this.state = 1;
         }
      } catch (Exception e) {
         this.error = new Exception((new StringBuffer()).append("Load error : ").append(e.getMessage()).toString());
         // A player created before the failure is closed, so a retry does not leave it open.
         if (this.player != null) {
            this.player.close();
         }
         // State -1 lets load retry and makes play throw the stored error.
         this.state = -1;
      }

   }

   private void waitForState(int state) {
      try {
         // Polls once a second until the player reaches the state or 3,000,000 ms pass. An
         // interrupted sleep ends the wait early, and a state still not reached is reported as a
         // timeout.
         long deadline = System.currentTimeMillis() + 3000000L;

         while(this.getPlayerState() != state && System.currentTimeMillis() <= deadline) {
            try {
               Thread.sleep(1000L);
            } catch (Exception e) {
               break;
            }
         }

         if (this.getPlayerState() != state) {
            throw new Exception("Waiting for state - Timeout");
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   private int getPlayerState() {
      return this.player.getState();
   }

   /**
    * Loads only from the not-loaded or failed state, running the whole load on the calling thread
    * while holding this track's lock.
    */
   public final synchronized void load() {
      if (this.state == 0 || this.state == -1) {
         this.state = 0;
         this.run();
      }

   }

   public final synchronized void play() {
      try {
         if (this.state == 0) {
            this.load();
         }

         // A failed load is rethrown here. A playing track is stopped first, which rewinds
         // mediaTime to 0, so play restarts from the beginning.
         if (this.state == -1 && this.error != null) {
            throw this.error;
         }

         if (this.state == 2) {
            this.stop();
         }

         if (this.state == 1 || this.state == 3) {
            try {
               if (tracks.indexOf(this) == currentTrack && videoControl != null) {
                  videoControl.setVisible(videoVisible);
               }

               // Resumes from mediaTime, which is 0 after load or stop and the saved position
               // after pause. It waits until the player reports STARTED before marking state 2.
               this.setLoopCount(this.loopCount);
               this.seekTo(this.mediaTime);
               this.player.start();
               this.waitForState(Player.STARTED);
               this.state = 2;
            } catch (Exception e) {
               throw new Exception((new StringBuffer()).append("[Track ").append(tracks.indexOf(this)).append("] Play error : ").append(e.getMessage()).toString());
            }
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public final synchronized void pause() {
      try {
         if (this.state == 2) {
            try {
               if (this.player != null) {
                  // The position is saved before stopping so play can resume from it; the player
                  // returns to PREFETCHED and the state becomes 3.
                  this.mediaTime = this.player.getMediaTime();
               }

               this.player.stop();
               this.waitForState(Player.PREFETCHED);
               this.state = 3;
            } catch (Exception e) {
               throw new Exception((new StringBuffer()).append("[Track ").append(tracks.indexOf(this)).append("] Pause error : ").append(e.getMessage()).toString());
            }
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public final synchronized void stop() {
      try {
         if (this.state == 2 || this.state == 3) {
            // Stop rewinds the position and hides the current track's video; the player stays
            // prefetched, so the state goes back to ready.
            this.mediaTime = 0L;

            try {
               this.player.stop();
               if (tracks.indexOf(this) == currentTrack && videoControl != null) {
                  videoControl.setVisible(false);
               }

               this.state = 1;
            } catch (Exception e) {
               throw new Exception((new StringBuffer()).append("[Track ").append(tracks.indexOf(this)).append("] Stop error : ").append(e.getMessage()).toString());
            }
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public final synchronized void release() {
      try {
         if (this.state != -1 && this.state != 0) {
            this.stop();

            try {
               // Frees and closes the player and, for the current track, clears the shared video
               // control. State 0 lets a later load or play rebuild the player.
               this.player.deallocate();
               this.player.removePlayerListener(this);
               this.player.close();
               this.player = null;
               if (tracks.indexOf(this) == currentTrack) {
                  videoControl = null;
               }

               this.state = 0;
            } catch (Exception e) {
               throw new Exception((new StringBuffer()).append("[Track ").append(tracks.indexOf(this)).append("] Release error : ").append(e.getMessage()).toString());
            }
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public final void setLoopCount(int loop) {
      try {
         try {
            // A loop count of 0 is stored as 1, since Player.setLoopCount rejects 0. The value
            // reaches the player only when the track is neither playing nor unloaded; otherwise
            // play applies it later.
            if (loop == 0) {
               loop = 1;
            }

            this.loopCount = loop;
            if (this.state != 2 && this.state != 0) {
               this.player.setLoopCount(this.loopCount);
            }
         } catch (Exception e) {
            throw new Exception((new StringBuffer()).append("[Track ").append(tracks.indexOf(this)).append("] ").append(e.getMessage()).toString());
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   private synchronized void seekTo(long msec) throws MediaException {
      // Seeking is skipped while the player is UNREALIZED.
      if (this.player.getState() != Player.UNREALIZED) {
         this.player.setMediaTime(msec);
      }

   }

   private void setVolume(int maxVolume, int soundLevel, boolean mute) {
      // soundLevel is clamped to 0..100 and scaled by maxVolume, so maxVolume 50 with soundLevel
      // 80 gives level 40. The clamped level and the mute flag are kept for later calls.
      if (soundLevel > 100) {
         soundLevel = 100;
      } else if (soundLevel < 0) {
         soundLevel = 0;
      }

      this.volumeControl.setLevel(maxVolume * soundLevel / 100);
      this.volume = soundLevel;
      this.volumeControl.setMute(mute);
      this.mute = mute;
   }

   public final int getStatus() {
      return this.state;
   }

   // Rethrows any throwable, checked or not, without declaring it
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
