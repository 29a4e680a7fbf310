/*
 * Static drawing helpers over MIDP Graphics: one draws an image region clipped to the image's
 * bounds, and two draw outlined or filled rounded rectangles whose size is adjusted by values from
 * GameBase.getWord. Loading the class also constructs a SaveStore with the default font.
 */
package com.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {
   static {
      new SaveStore(Font.getDefaultFont());
   }

   /**
    * Clips the source rectangle to the image before drawing. For example, x=-5 with regW=20
    * becomes x=0 with regW=15, and on a 100-wide image x=90 with regW=20 becomes regW=10. Anchor
    * 20 is TOP|LEFT.
    */
   public static void drawImageRegion(Graphics g, Image img, int x, int y, int regW, int regH, int transform, int dstX, int dstY) {
      if (x < 0) {
         regW += x;
         x = 0;
      }

      if (y < 0) {
         regH += y;
         y = 0;
      }

      if (x + regW > img.getWidth()) {
         regW = img.getWidth() - x;
      }

      if (y + regH > img.getHeight()) {
         regH = img.getHeight() - y;
      }

      g.drawRegion(img, x, y, regW, regH, transform, dstX, dstY, 20);
   }

   public static void setColor(Graphics g, int red, int green, int blue) {
      g.setColor(red, green, blue);
   }

   public static void drawRoundBorder(Graphics g, int x, int y, int w, int h) {
      if (w > 0 && h > 0) {
         g.drawRoundRect(x, y, w + GameBase.getWord(4), h + GameBase.getWord(5), 1, 1);
      }

   }

   public static void fillRoundBorder(Graphics g, int x, int y, int w, int h) {
      if (w > 0 && h > 0) {
         g.fillRoundRect(x, y, w + GameBase.getWord(6), h + GameBase.getWord(7), 1, 1);
      }

   }
}
