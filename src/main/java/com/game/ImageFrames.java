package com.game;

import javax.microedition.lcdui.Image;

/**
 * Holds a fixed number of frames. id is the resource entry FlagTable.loadImage read them from, or -1.
 */
final class ImageFrames implements ImageResource {
   protected int id;
   protected Image[] frames;

   protected ImageFrames(int capacity) {
      this.frames = new Image[capacity];
      this.id = -1;
   }
}
