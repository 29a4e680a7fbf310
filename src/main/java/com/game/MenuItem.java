package com.game;

import javax.microedition.lcdui.Graphics;

final class MenuItem extends BaseItem {
	int cursor;
	int maxCursor;
	int posX;
	int frame;
	int height2;
	int prevX;
	int prevY;
	int extra;
	int variant;

	public MenuItem(int id) {
		super(id);
		this.width = 8;
		this.cursor = -1;
		this.maxCursor = -1;
	}

	/**
	 * Moves one step, clamped to 0..maxCursor; any other direction does nothing, and a cursor of
	 * -1 stays -1 when moving up.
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
			GameUi.drawText(graphics, this.posX, x - GameUi.areaX, y
					- GameUi.areaY, this.height2, this.variant, this.cursor,
					this.frame);
		}

		// Size comes from the previous position values, even when nothing is drawn.
		this.contentWidth = this.prevX;
		this.contentHeight = this.prevY;
		return this.contentHeight;
	}
}
