package com.game.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite that holds a selection index and draws one formatted text line through GameUtil.
 */
final class ListCursor extends Sprite {
	int   index;
	int   maxIndex;
	int   lineIndex;
	int   fontSlot;
	int   align;
	int   nextFrameA;
	int   nextFrameB;
	int   extra;
	int   packed;

	public ListCursor(int id) {
		super(id);
		this.width = 8;
		// -1 means nothing is selected; moving down from here gives 0 only if maxIndex is at least
		// 0.
		this.index = -1;
		this.maxIndex = -1;
	}

	public final void moveCursor(int direction) {
		if (direction == -1) {
			if (this.index > 0) {
				--this.index;
			}
		} else if (direction == 1 && this.index < this.maxIndex) {
			++this.index;
		}
	}

	public final int paintItem(final Graphics graphics, final int x, final int y) {
		if (graphics != null && (this.flags & 0x2) != 0x0) {
			// Drawn only with flag 2 set; coordinates are shifted by the GameUtil scroll offsets.
			GameUtil.drawFormattedLine(graphics, this.lineIndex, x - GameUtil.offsetX, y - GameUtil.offsetY, this.align, this.packed, this.index, this.fontSlot);
		}
		// Frames advance even when nothing is drawn.
		this.frameA = this.nextFrameA;
		this.frameB = this.nextFrameB;
		return this.frameB;
	}
}
