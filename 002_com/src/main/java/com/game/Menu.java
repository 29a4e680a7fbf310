/*
 * A scrolling list widget in which an AnimatedSprite holds the cursor and rows. The up and down
 * buttons are drawn only when there is more to scroll in that direction. handleInput turns a key
 * from the cache group into a cursor move, and paint measures, draws and reports a size. upButton
 * and downButton must be assigned before handleInput, paint or setFocused run.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

final class Menu extends SpriteBase {
   private Group cache;
   Widget upButton;
   Widget downButton;
   AnimatedSprite scroller;
   private int keyCode;
   int slotCounter;

   public Menu(int id) {
      super(id);
      this.rowHeight = 21;
      this.slotCounter = 0;
      this.cache = new Group(2);
      // The scroller takes id 0, leaving slotCounter at 1 for the next child.
      this.scroller = new AnimatedSprite(this.slotCounter++);
   }

   public final void releaseResources() {
      Engine.releaseGroup(this.cache);
      this.cache = null;
      if (this.upButton != null) {
         this.upButton.releaseResources();
         this.upButton = null;
      }

      if (this.downButton != null) {
         this.downButton.releaseResources();
         this.downButton = null;
      }

      this.scroller = null;
   }

   public final void scrollBy(int delta) {
      this.scroller.moveCursor(delta);
   }

   public final boolean handleInput() {
      // Input is taken only when both low state bits are set. A key matching neither button is
      // still reported as handled.
      if ((this.stateBits & 3) != 3) {
         return false;
      } else {
         this.keyCode = Engine.nextKey(this.cache, 0, 0);
         if (this.keyCode == -1) {
            return false;
         } else {
            this.keyCode &= 0xFFFF;
            if (this.keyCode == this.upButton.iconIndex) {
               this.scroller.moveCursor(-1);
            } else if (this.keyCode == this.downButton.iconIndex) {
               this.scroller.moveCursor(1);
            }

            return true;
         }
      }
   }

   public final int paint(Graphics g, int flags, int x, int y, int width, int height, Group group) {
      Engine.prepareGroup(this.cache);
      int scrollIndex = this.scroller.index;
      // Painting with a null Graphics only measures the up button's height, which offsets the list
      // below it.
      int upButtonHeight = this.upButton.paint(null, flags | 4, 0, 0, width, height, null);
      this.resultA = this.scroller.nextX;
      // The reported height adds two button heights to the list height, leaving room for both
      // arrows whether or not they are drawn.
      this.resultB = this.scroller.nextY + (upButtonHeight << 1);
      if (g != null && (this.stateBits & 2) != 0) {
         if (scrollIndex > 0) {
            this.upButton.paint(g, flags | 4, x, y + upButtonHeight - (height << 1), width, height, this.cache);
         }

         int listY = y + upButtonHeight;
         int downY = listY + this.scroller.draw(g, x, listY);
         if (scrollIndex < this.scroller.maxIndex) {
            this.downButton.paint(g, flags | 4 | 524288, x, downY, width, height, this.cache);
         }
      }

      if ((this.stateBits & 1) != 0) {
         Engine.drawGroup(group, g, this.iconIndex, x + width - (this.upButton.resultA >> 1), y, this.upButton.resultA, this.resultB);
      }

      // Flag bit 8 asks for the width (resultA); otherwise the height (resultB) is returned.
      return (flags & 8) != 0 ? this.resultA : this.resultB;
   }

   public final void setFocused(boolean focused) {
      super.setFocused(focused);
      this.upButton.setFocused(focused);
      this.downButton.setFocused(focused);
      this.scroller.setFocused(focused);
   }
}
