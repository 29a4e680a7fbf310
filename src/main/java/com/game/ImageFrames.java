package com.game;

import javax.microedition.lcdui.Image;

/**
 * Holds a fixed number of frames. An index of -1 means no frame is selected yet.
 */
final class ImageFrames implements ImageResource {
   protected int frameIndex;
   protected Image[] frames;

   protected ImageFrames(int capacity) {
      this.frames = new Image[capacity];
      this.frameIndex = -1;
   }
}
