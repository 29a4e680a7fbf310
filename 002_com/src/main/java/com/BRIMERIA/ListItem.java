/*
 * Selectable list entry that draws its labels through the shared menu drawing code and reports its
 * size from fixed offsets.
 */
package com.BRIMERIA;

import javax.microedition.lcdui.Graphics;

final class ListItem extends ItemBase {
	int selectedIndex;
	int maxIndex;
	int drawX;
	int imageIndex;
	int textLength;
	int offsetX;
	int offsetY;
	int anchor;
	int extraFlags;

	public ListItem(int id) {
		super(id);
		kind = 8;
		// -1 in both selectedIndex and maxIndex means nothing is selected and the list is empty.
		selectedIndex = -1;
		maxIndex = -1;
	}

	/**
	 * Moves up by one for -1 and down by one for 1, stopping at 0 and at maxIndex; any other value
	 * is ignored.
	 */
	public final void moveSelection(int direction) {
		if (direction == -1) {
			if (selectedIndex > 0) {
				selectedIndex--;
			}
		} else if (direction == 1) {
			if (selectedIndex < maxIndex) {
				selectedIndex++;
			}
		}
	}

	public final int drawItem(Graphics graphics, int screenX, int screenY) {
		if (graphics != null && (flags & 2) != 0) {
			MenuScreen.drawMenuItems(graphics, drawX,
					screenX - MenuScreen.scrollX,
					screenY - MenuScreen.scrollY,
					textLength, extraFlags, selectedIndex, imageIndex);
		}
		// The size is set even when nothing is drawn, so a call with null graphics only measures
		// the item.
		itemWidth = offsetX;
		itemHeight = offsetY;
		return itemHeight;
	}
}
