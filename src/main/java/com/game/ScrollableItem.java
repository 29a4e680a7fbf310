/*
 * Menu item that shows a text block between a previous and a next arrow button, moving the text
 * cursor one step when an arrow is hit. paintItem lays out the item and records the arrows' hit
 * areas in a private buffer. isReady then looks up a hit in that buffer and scrolls.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

final class ScrollableItem extends BaseItem {
   private EntityTable buffer;
   ActorSprite prevButton;
   ActorSprite nextButton;
   MenuItem textItem;
   private int selectedId;
   int nextOwnerId = 0;

   public ScrollableItem(int scrollerId) {
      super(scrollerId);
      this.kind = 21;
      this.buffer = new EntityTable(2);
      // The text item takes owner id 0, and nextOwnerId becomes 1.
      this.textItem = new MenuItem(this.nextOwnerId++);
   }

   public final void reset() {
      GameUi.releaseBuffer(this.buffer);
      this.buffer = null;
      if (this.prevButton != null) {
         this.prevButton.reset();
         this.prevButton = null;
      }

      if (this.nextButton != null) {
         this.nextButton.reset();
         this.nextButton = null;
      }

      this.textItem = null;
   }

   public final void scroll(int direction) {
      this.textItem.moveCursor(direction);
   }

   public final boolean isReady() {
      // Both flag bits 1 and 2 must be set. Any hit returns true, but only a hit on an arrow moves
      // the cursor.
      if ((this.flags & 3) != 3) {
         return false;
      } else {
         this.selectedId = GameUi.findQuad(this.buffer, 0, 0);
         if (this.selectedId == -1) {
            return false;
         } else {
            // Only the low 16 bits of the hit code are compared with the buttons' ownerIds.
            this.selectedId &= '\uffff';
            if (this.selectedId == this.prevButton.ownerId) {
               this.textItem.moveCursor(-1);
            } else if (this.selectedId == this.nextButton.ownerId) {
               this.textItem.moveCursor(1);
            }

            return true;
         }
      }
   }

   public final int paintItem(Graphics g, int opts, int x, int y, int w, int count, EntityTable quadOwner) {
      GameUi.resetBuffer(this.buffer);
      int originalPos = this.textItem.cursor;
      // Called with no Graphics to measure the arrow height. The content height is the text height
      // plus two arrows, e.g. 30 + 2*10 = 50.
      int arrowHeight = this.prevButton.paint(null, opts | 4, 0, 0, w, count, null);
      this.contentWidth = this.textItem.textWidth;
      this.contentHeight = this.textItem.textHeight + (arrowHeight << 1);
      if (g != null && (this.flags & 2) != 0) {
         // The previous arrow is drawn only when the cursor is past 0, and the next arrow only
         // before maxCursor; each registers its hit area in the buffer.
         if (originalPos > 0) {
            this.prevButton.paint(g, opts | 4, x, y + arrowHeight - (count << 1), w, count, this.buffer);
         }

         int barY = y + arrowHeight;
         barY += this.textItem.render(g, x, barY);
         if (originalPos < this.textItem.maxCursor) {
            this.nextButton.paint(g, 524292 | opts | 4, x, barY, w, count, this.buffer);
         }
      }

      if ((this.flags & 1) != 0) {
         GameUi.appendQuad(quadOwner, g, this.ownerId, x + w - (this.prevButton.contentWidth >> 1), y, this.prevButton.contentWidth, this.contentHeight);
      }

      // Returns the width when opts bit 8 is set, otherwise the height.
      return (opts & 8) != 0 ? this.contentWidth : this.contentHeight;
   }

   public final void setVisible(boolean show) {
      super.setVisible(show);
      this.prevButton.setVisible(show);
      this.nextButton.setVisible(show);
      this.textItem.setVisible(show);
   }
}
