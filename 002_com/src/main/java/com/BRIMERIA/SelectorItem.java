/*
 * Menu item of type 8 that keeps a selection index inside a range and draws it through
 * MenuSystem.drawText.
 */
package com.BRIMERIA;

import javax.microedition.lcdui.Graphics;

final class SelectorItem extends MenuItem
{
	public SelectorItem(int id)
	{
		super(id);
		type = 8;
		selection = -1;
		maxSelection = -1;
	}

	/**
	 * Only -1 and 1 act; the index never leaves 0..maxSelection, and with maxSelection -1 it
	 * cannot rise.
	 */
	public final void move(int change)
	{
		if (change == -1)
		{
			if (selection > 0)
				selection--;
		}
		else if (change == 1)
		{
			if (selection < maxSelection)
				selection++;
		}
	}

	public final int draw(Graphics g, int drawX, int drawY)
	{
		if (g != null && (flags & 0x2) != 0)
			MenuSystem.drawText(g, imageIndex, drawX - MenuSystem.offsetX, drawY - MenuSystem.offsetY, drawWidth, frameIndex, selection, anchor);

		x = prevX;
		y = prevY;
		return y;
	}

	int selection;
	int maxSelection;
	int imageIndex;
	int anchor;
	int drawWidth;
	int prevX;
	int prevY;
	int style;
	int frameIndex;
}
