/*
 * Paints one part of a screen item (an animation frame, a partly revealed image, a text line, a
 * table-driven block of text rows or a grid of cells) and stores its size in contentWidth and
 * contentHeight. Every paint method except paintFrame draws only when graphics is non-null and
 * paint bit 2 is set, so a call with null graphics acts as a measuring pass. Each one registers a
 * touch quad under ownerId through GameUi.appendQuad when bit 1 is set. Caller flag 8 makes
 * paintFrame, paintRevealImage and paintText return the width instead of the height.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

class BaseItem
implements PaletteData, ItemConstants
{

	/**
	 * sourceX, sourceY, shownWidth and shownHeight hold paintRevealImage's reveal state from one
	 * call to the next.
	 */
	private int	sourceX;

	private int	sourceY;

	private int	shownWidth;

	private int	shownHeight;

	/**
	 * Type code set by subclasses: ListItem sets 22 and checks its content cell for 9 or 10.
	 */
	protected int	kind;

	protected int	style;

	/**
	 * Size from the last paint or measure call; ListItem reads it from its children after calling
	 * them with null graphics.
	 */
	protected int	contentWidth;

	protected int	contentHeight	= 0;

	// bit 1: register touch areas, bit 2: paint
	protected int	flags;

	/**
	 * Stored with every touch quad this item registers, so a hit can be traced back to the item.
	 */
	public int		ownerId;

	public BaseItem(
		int ownerId)
	{
		contentWidth = 0;
		flags = 3;
		this.ownerId = ownerId;
	}

	public void reset()
	{

	}

	public void update()
	{

	}

	/**
	 * A base item counts as ready at once; ListItem overrides this to report a touch hit.
	 */
	public boolean isReady()
	{
		return true;
	}

	public final int paintFrame(
		Graphics g,
		int flags,
		int x,
		int y,
		int animation,
		int frame,
		int resourceIndex)
	{
		int flip = 0;
		// Bits 0x40000 and 0x80000 select the flip: 0x40000 gives 2 (horizontal), 0x80000 adds 1
		// (vertical), both give 3.
		if ((flags & 0xc0000) != 0)
		{
			if ((flags & 0x40000) != 0)
			{
				flip = 2;
			}
			if ((flags & 0x80000) != 0)
			{
				flip |= 1;
			}
		}
		// The frame's size is read back from GameUi.maxX and maxY right after this draw, and its
		// quad is offset by areaX plus minX and areaY plus minY.
		GameUi.drawFrame(g, x, y, animation, frame, flip, (byte[])GameUi.cache[resourceIndex]);
		if ((this.flags & 1) != 0)
		{
			GameUi.appendQuad(null, g, ownerId, GameUi.areaX + GameUi.minX, GameUi.areaY + GameUi.minY, GameUi.maxX, GameUi.maxY);
		}
		contentWidth = GameUi.maxX;
		contentHeight = GameUi.maxY;
		if ((flags & 8) != 0)
		{
			return contentWidth;
		}
		return contentHeight;
	}

	public final int paintRevealImage(
		Graphics g,
		int flags,
		ImageFrames image,
		int frameW,
		int frameH,
		int anchor)
	{
		// packed as (y << 16) | (x & 0xffff)
		int aligned = GameUi.alignPoint(frameW, frameH, anchor);
		// The short cast sign-extends the low half and the shift keeps the sign of the high half:
		// aligned = (10 << 16) | 0xfffb gives destX -5 and destY 10.
		int destX = (short)aligned;
		int destY = aligned >> 16;
		// With no horizontal reveal bit (0x600) the whole width is shown from source x 0; 0x1800
		// works the same way for the height.
		if ((flags & 0x600) == 0)
		{
			this.sourceX = 0;
			shownWidth = frameW;
		}
		if ((flags & 0x1800) == 0)
		{
			this.sourceY = 0;
			shownHeight = frameH;
		}
		// 0x200 reveals from the right edge by moving the source x; 0x400 keeps the source at 0
		// and shifts the destination instead. Once shownWidth reaches frameW the matching bit in
		// this.flags is cleared, so the reveal stops growing.
		if ((flags & 0x200) != 0)
		{
			if ((this.flags & 0x200) != 0)
			{
				shownWidth = shownWidth;
				if (shownWidth >= frameW)
				{
					shownWidth = frameW;
					this.flags &= ~0x200;
				}
			}
			// With frameW 40 and shownWidth 10 the source starts at x 30, so only the rightmost 10
			// pixels are drawn.
			this.sourceX = frameW - shownWidth;
		} else if ((flags & 0x400) != 0)
		{
			if ((this.flags & 0x400) != 0)
			{
				shownWidth = shownWidth;
				if (shownWidth >= frameW)
				{
					shownWidth = frameW;
					this.flags &= ~0x400;
				}
			}
			// For the same numbers the left 10 source pixels are drawn at destX + 30, so they end
			// at the frame's right edge.
			destX += frameW - shownWidth;
		}
		// 0x800 and 0x1000 repeat the horizontal cases for the height, moving sourceY or destY by
		// frameH minus shownHeight.
		if ((flags & 0x800) != 0)
		{
			if ((this.flags & 0x800) != 0)
			{
				shownHeight = shownHeight;
				if (shownHeight >= frameH)
				{
					shownHeight = frameH;
					this.flags &= ~0x800;
				}
			}
			this.sourceY = frameH - shownHeight;
		} else if ((flags & 0x1000) != 0)
		{
			if ((this.flags & 0x1000) != 0)
			{
				shownHeight = shownHeight;
				if (shownHeight >= frameH)
				{
					shownHeight = frameH;
					this.flags &= ~0x1000;
				}
			}
			destY += frameH - shownHeight;
		}
		if (g != null && (this.flags & 2) != 0)
		{
			int transform = 0;
			if ((flags & 0xc0000) != 0)
			{
				if ((flags & 0x40000) != 0)
				{
					transform = 2;
				}
				if ((flags & 0x80000) != 0)
				{
					transform |= 1;
				}
			}
			// Starting from the flip value, 0x100000 ORs in 5 and 0x200000 ORs in 6, which keeps
			// the index for FlagTable.transforms between 0 and 7.
			if ((flags & 0x100000) != 0)
			{
				transform |= 5;
			}
			if ((flags & 0x200000) != 0)
			{
				transform |= 6;
			}
			GraphicsUtil.drawImageRegion(g, image.frames[0], this.sourceX, this.sourceY, this.shownWidth, this.shownHeight, FlagTable.transforms[transform], destX, destY);
		}
		if ((this.flags & 1) != 0)
		{
			// The touch quad covers only the shown part, at its shifted destination.
			GameUi.appendQuad(null, g, this.ownerId, destX, destY, this.shownWidth, this.shownHeight);
		}
		contentWidth = shownWidth;
		contentHeight = shownHeight;
		if ((flags & 8) != 0)
		{
			return contentWidth;
		}
		return contentHeight;
	}

	public final int paintText(
		Graphics g,
		int flags,
		int x,
		int y,
		int textIndex,
		int fontIndex,
		EntityTable quadOwner)
	{
		int align;
		// 0x2000 with 0x4000 gives anchor 15, 0x2000 alone gives 11 and neither gives 0; the quad
		// shift below follows the same choice.
		if ((flags & 0x2000) != 0)
		{
			if ((flags & 0x4000) != 0)
			{
				align = 15;
			} else
			{
				align = 11;
			}
		} else
		{
			align = 0;
		}
		if (g != null && (this.flags & 2) != 0)
		{
			// Drawing is offset by GameUi.areaX and areaY, while the touch quad below uses the
			// unshifted x and y.
			GameUi.drawText(g, textIndex, x - GameUi.areaX, y - GameUi.areaY, align, 0x1000000 | GameUi.viewWidth, 0, fontIndex);
		}
		// The size is measured even when nothing is drawn.
		contentWidth = GameUi.stringWidth(fontIndex, GameUi.lines[textIndex]);
		contentHeight = GameUi.fontHeight(fontIndex);
		if ((this.flags & 1) != 0)
		{
			// Anchor 15 centres on the point, so a 40 by 12 text at (100, 50) gets its quad at
			// (80, 44); anchor 11 shifts only x.
			if (align == 15)
			{
				x -= contentWidth >> 1;
				y -= contentHeight >> 1;
			} else if (align == 11)
			{
				x -= contentWidth >> 1;
			}
			GameUi.appendQuad(quadOwner, g, ownerId, x, y, contentWidth, contentHeight);
		}
		if ((flags & 8) != 0)
		{
			return contentWidth;
		}
		return contentHeight;
	}

	public final int paintSized(
		Graphics g,
		int x,
		int y,
		int rowIndex,
		int rowCount,
		int padding)
	{
		// The first pass, with null graphics and width -1, only measures; width comes from the
		// high half and height from the sign-extended low half.
		int measured = layoutRow(null, 0, 0, -1, rowIndex, rowCount);
		// Padding is added on both sides: a measured width of 60 with padding 4 gives contentWidth
		// 68, while the touch quad below stays 60 wide.
		contentWidth = (measured >> 16) + (padding << 1);
		contentHeight = (short)measured;
		if (g != null && (this.flags & 2) != 0)
		{
			// This runs after contentWidth is set because layoutRow aligns centred and
			// right-aligned rows against that field.
			layoutRow(g, x - GameUi.areaX, y - GameUi.areaY, contentWidth, rowIndex, rowCount);
		}
		if ((this.flags & 1) != 0)
		{
			GameUi.appendQuad(null, g, ownerId, x, y, contentWidth - (padding << 1), contentHeight);
		}
		return contentWidth;
	}

	public final int paintGrid(
		Graphics g,
		int x,
		int y)
	{
		// Six records of six ints start at actionTable index 383: colour, width, height, x inset,
		// y inset and advance bits.
		int offset = 383;
		int startX = x;
		int startY = y;
		int[] layoutData = PaletteData.actionTable;
		for (int i = 0; i < 6; offset += 6, i++)
		{
			int cellW;
			// Width 0 means the whole view width and -1 means from the current x to the view's
			// right edge; height uses the same rule with y.
			if (layoutData[offset + 1] == 0)
			{
				cellW = GameUi.viewWidth;
			} else if (layoutData[offset + 1] == -1)
			{
				cellW = GameUi.viewWidth - x;
			} else
			{
				cellW = layoutData[offset + 1];
			}
			int cellH;
			if (layoutData[offset + 2] == 0)
			{
				cellH = GameUi.viewHeight;
			} else if (layoutData[offset + 2] == -1)
			{
				cellH = GameUi.viewHeight - y;
			} else
			{
				cellH = layoutData[offset + 2];
			}
			// With no flags parameter, this reads the item's own flags field.
			if (g != null && (flags & 2) != 0)
			{
				GraphicsUtil.setColor(g, (layoutData[offset] >> 16) & 0xff, (layoutData[offset] >> 8) & 0xff, layoutData[offset] & 0xff);
				GraphicsUtil.fillRoundBorder(g, x + layoutData[offset + 3], y + layoutData[offset + 4], cellW, cellH);
			}
			// Bit 8 moves x past the cell and both insets (width 50 with inset 3 adds 56) and bit
			// 4 does the same for y; the size below is just how far x and y moved.
			if ((layoutData[offset + 5] & 8) != 0)
			{
				x += cellW + (layoutData[offset + 3] << 1);
			}
			if ((layoutData[offset + 5] & 4) != 0)
			{
				y += cellH + (layoutData[offset + 4] << 1);
			}
		}
		contentWidth = x - startX;
		contentHeight = y - startY;
		if ((flags & 1) != 0)
		{
			GameUi.appendQuad(null, g, ownerId, startX, startY, contentWidth, contentHeight);
		}
		return contentHeight;
	}

	private int layoutRow(
		Graphics g,
		int baseX,
		int baseY,
		int fixedWidth,
		int rowIndex,
		int rowCount)
	{
		int y = baseY;
		// -1 means measure only; the widest row is tracked from then on
		int maxW = fixedWidth;
		// Each row has seven ints: text index (or -1 for a number), alignment (15 centre, 7
		// right), font, save-data offset, bit width, an extra drawNumber argument and vertical
		// padding.
		int offset = 110 + rowIndex * 7;
		int[] layoutData = PaletteData.actionTable;
		for (int i = 0; i < rowCount; offset += 7, i++)
		{
			y += layoutData[offset + 6];
			int x = baseX;
			// In a measuring pass the first row only sets maxW to 0 and gets no alignment shift;
			// every other row shifts x by half or all of contentWidth.
			if (maxW == -1)
			{
				maxW = 0;
			} else if (layoutData[offset + 1] == 15)
			{
				x += contentWidth >> 1;
			} else if (layoutData[offset + 1] == 7)
			{
				x += contentWidth;
			}
			if (layoutData[offset] == -1)
			{
				int value = 0;
				// A row with text -1 shows a little-endian number from GameData.saveData, 32, 16
				// (signed) or 8 bits wide.
				if (layoutData[offset + 4] == 32)
				{
					value = ((GameData.saveData[layoutData[offset + 3] + 3] & 0xff) << 24) + ((GameData.saveData[layoutData[offset + 3] + 2] & 0xff) << 16) + ((GameData.saveData[layoutData[offset + 3] + 1] & 0xff) << 8) + (GameData.saveData[layoutData[offset + 3]] & 0xff);
				} else if (layoutData[offset + 4] == 16)
				{
					value = (short)(((GameData.saveData[layoutData[offset + 3] + 1] & 0xff) << 8) + (GameData.saveData[layoutData[offset + 3]] & 0xff));
				} else
				{
					value = GameData.saveData[layoutData[offset + 3]];
				}
				// A call with null graphics gets the number's width, and the second call draws it
				// shifted left by half or all of that width.
				int w = GameUi.drawNumber(null, value, 0, 0, 0, layoutData[offset + 2]);
				int offX = 0;
				if (layoutData[offset + 1] == 15)
				{
					offX = -(w >> 1);
				} else if (layoutData[offset + 1] == 7)
				{
					offX = -w;
				}
				GameUi.drawNumber(g, value, x + offX, y, layoutData[offset + 5], layoutData[offset + 2]);
				// Only the measuring pass, with null graphics, tracks the widest row.
				if (g == null && w > maxW)
				{
					maxW = w;
				}
			} else
			{
				int w = GameUi.stringWidth(layoutData[offset + 2], GameUi.lines[layoutData[offset]]);
				int offX = 0;
				if (layoutData[offset + 1] == 15)
				{
					offX = -(w >> 1);
				} else if (layoutData[offset + 1] == 7)
				{
					offX = -w;
				}
				GameUi.drawText(g, layoutData[offset], x + offX, y, 0, 0x1000000, 0, layoutData[offset + 2]);
				if (g == null && w > maxW)
				{
					maxW = w;
				}
			}
			// Each row takes its font height plus three times its padding: padding 2 with a
			// 10-pixel font moves y by 16.
			y += GameUi.fontHeight(layoutData[offset + 2]) + (layoutData[offset + 6] << 1);
		}
		// packed as (width << 16) | height
		return ((maxW & 0xffff) << 16) | (y - baseY & 0xffff);
	}

	public void setVisible(
		boolean visible)
	{
		// Only bit 1 changes, so touch registration turns on or off while paint bit 2 keeps its
		// value.
		if (visible)
		{
			flags |= 1;
		} else
		{
			flags &= ~1;
		}
	}
}
