/*
 * A menu text entry of kind 8: moveCursor steps a cursor between 0 and maxCursor, and render draws
 * its text line only when bit 2 is set, passing the cursor on.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

final class MenuItem extends BaseItem {
	int cursor;
	int maxCursor;
	int lineIndex;
	int fontSlot;
	int align;
	int textWidth;
	int textHeight;
	int visibleRows;
	int packedWidth;

	public MenuItem(int id) {
		super(id);
		this.kind = 8;
		this.cursor = -1;
		this.maxCursor = -1;
	}

	/**
	 * The cursor stays at its bounds; with the starting values of -1 and -1, neither direction
	 * changes it.
	 */
	public final void moveCursor(int direction) {
		if (direction == -1) {
			if (this.cursor > 0) {
				--this.cursor;
			}
		} else if (direction == 1 && this.cursor < this.maxCursor) {
			++this.cursor;
		}

	}

	public final int render(Graphics graphics, int x, int y) {
		if (graphics != null && (this.flags & 2) != 0) {
			GameUi.drawText(graphics, this.lineIndex, x - GameUi.areaX, y
					- GameUi.areaY, this.align, this.packedWidth, this.cursor,
					this.fontSlot);
		}

		// The size is reported even when nothing was drawn, so a null graphics call can be used
		// just to measure the item.
		this.contentWidth = this.textWidth;
		this.contentHeight = this.textHeight;
		return this.contentHeight;
	}
}
