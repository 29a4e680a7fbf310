package com.game;

import javax.microedition.lcdui.Graphics;

/**
 * Base for drawable UI items; each paint method records contentWidth/contentHeight and returns the
 * width when flag bit 8 is set, otherwise the height.
 */
class BaseItem
implements PaletteData, ItemConstants
{

	private int	offsetX;

	private int	offsetY;

	private int	anchorX;

	private int	anchorY;

	protected int	width;

	protected int	height;

	protected int	contentWidth;

	protected int	contentHeight	= 0;

	// bit 1: register touch areas, bit 2: paint
	protected int	flags;

	public int		ownerId;

	public BaseItem(
		int ownerId)
	{
		contentWidth = 0;
		// Starts with touch-area registration and painting both enabled.
		flags = 3;
		this.ownerId = ownerId;
	}

	public void reset()
	{

	}

	public void update()
	{

	}

	public boolean isReady()
	{
		return true;
	}

	public final int paintFrame(
		Graphics g,
		int flags,
		int x,
		int y,
		int w,
		int h,
		int resourceIndex)
	{
		int paletteIdx = 0;
		// Bits 0x40000 and 0x80000 select one of four palettes: 0x40000 gives 2, 0x80000 adds 1,
		// both give 3.
		if ((flags & 0xc0000) != 0)
		{
			if ((flags & 0x40000) != 0)
			{
				paletteIdx = 2;
			}
			if ((flags & 0x80000) != 0)
			{
				paletteIdx |= 1;
			}
		}
		GameUi.drawFrame(g, x, y, w, h, paletteIdx, (byte[])GameUi.cache[resourceIndex]);
		if ((this.flags & 1) != 0)
		{
			// Relies on drawFrame having just set the min and max fields, so it must stay after
			// that call.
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

	public final int paintTextRow(
		Graphics g,
		int flags,
		ImageFrames fontSet,
		int frameW,
		int frameH,
		int anchor)
	{
		// packed as (y << 16) | (x & 0xffff)
		int aligned = GameUi.alignPoint(frameW, frameH, anchor);
		// The cast sign-extends the low half, so a negative x offset survives; the high half keeps
		// its sign through the arithmetic shift.
		int offsetX = (short)aligned;
		int offsetY = aligned >> 16;
		// With neither horizontal mode bit set, the full frame width is shown and the reveal state
		// restarts.
		if ((flags & 0x600) == 0)
		{
			this.offsetX = 0;
			anchorX = frameW;
		}
		if ((flags & 0x1800) == 0)
		{
			this.offsetY = 0;
			anchorY = frameH;
		}
		// 0x200 reveals from the right edge by moving the source x; 0x400 keeps the source at 0
		// and shifts the destination instead. Once anchorX reaches frameW the matching bit in
		// this.flags is cleared, so the reveal stops growing.
		if ((flags & 0x200) != 0)
		{
			if ((this.flags & 0x200) != 0)
			{
				anchorX = anchorX;
				if (anchorX >= frameW)
				{
					anchorX = frameW;
					this.flags &= ~0x200;
				}
			}
			this.offsetX = frameW - anchorX;
		} else if ((flags & 0x400) != 0)
		{
			if ((this.flags & 0x400) != 0)
			{
				anchorX = anchorX;
				if (anchorX >= frameW)
				{
					anchorX = frameW;
					this.flags &= ~0x400;
				}
			}
			offsetX += frameW - anchorX;
		}
		if ((flags & 0x800) != 0)
		{
			if ((this.flags & 0x800) != 0)
			{
				anchorY = anchorY;
				if (anchorY >= frameH)
				{
					anchorY = frameH;
					this.flags &= ~0x800;
				}
			}
			this.offsetY = frameH - anchorY;
		} else if ((flags & 0x1000) != 0)
		{
			if ((this.flags & 0x1000) != 0)
			{
				anchorY = anchorY;
				if (anchorY >= frameH)
				{
					anchorY = frameH;
					this.flags &= ~0x1000;
				}
			}
			offsetY += frameH - anchorY;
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
			// Bits 0x100000 and 0x200000 are OR-ed into the transform index on top of the palette
			// bits before the mask lookup.
			if ((flags & 0x100000) != 0)
			{
				transform |= 5;
			}
			if ((flags & 0x200000) != 0)
			{
				transform |= 6;
			}
			GraphicsUtil.drawImageRegion(g, fontSet.frames[0], this.offsetX, this.offsetY, this.anchorX, this.anchorY, FlagTable.transforms[transform], offsetX, offsetY);
		}
		if ((this.flags & 1) != 0)
		{
			GameUi.appendQuad(null, g, this.ownerId, offsetX, offsetY, this.anchorX, this.anchorY);
		}
		contentWidth = anchorX;
		contentHeight = anchorY;
		if ((flags & 8) != 0)
		{
			return contentWidth;
		}
		return contentHeight;
	}

	public final int paintImage(
		Graphics g,
		int flags,
		int x,
		int y,
		int textIndex,
		int fontIndex,
		EntityTable quadOwner)
	{
		int clipFlags;
		// 0x2000 centres horizontally (11); adding 0x4000 also centres vertically (15). The touch
		// area below is shifted by half the measured size to match.
		if ((flags & 0x2000) != 0)
		{
			if ((flags & 0x4000) != 0)
			{
				clipFlags = 15;
			} else
			{
				clipFlags = 11;
			}
		} else
		{
			clipFlags = 0;
		}
		if (g != null && (this.flags & 2) != 0)
		{
			GameUi.drawText(g, textIndex, x - GameUi.areaX, y - GameUi.areaY, clipFlags, 0x1000000 | GameUi.viewWidth, 0, fontIndex);
		}
		contentWidth = GameUi.stringWidth(fontIndex, GameUi.lines[textIndex]);
		contentHeight = GameUi.fontHeight(fontIndex);
		if ((this.flags & 1) != 0)
		{
			if (clipFlags == 15)
			{
				x -= contentWidth >> 1;
				y -= contentHeight >> 1;
			} else if (clipFlags == 11)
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
		int paramX,
		int paramY,
		int labelIndex,
		int fontIndex,
		int padding)
	{
		// The first pass only measures, with a null Graphics and -1 width; the second draws
		// centred rows using the measured width.
		int mm = layoutRow(null, 0, 0, -1, labelIndex, fontIndex);
		contentWidth = (mm >> 16) + (padding << 1);
		contentHeight = (short)mm;
		if (g != null && (this.flags & 2) != 0)
		{
			layoutRow(g, paramX - GameUi.areaX, paramY - GameUi.areaY, contentWidth, labelIndex, fontIndex);
		}
		if ((this.flags & 1) != 0)
		{
			// The touch area leaves out the padding on both sides; the returned width keeps it.
			GameUi.appendQuad(null, g, ownerId, paramX, paramY, contentWidth - (padding << 1), contentHeight);
		}
		return contentWidth;
	}

	public final int paintGrid(
		Graphics g,
		int paramX,
		int paramY)
	{
		// Six records of six ints from 383: colour, width, height, x and y margin, advance bits. A
		// size of 0 means the full area and -1 means the rest from the current position.
		int gi = 383;
		int startX = paramX;
		int startY = paramY;
		int[] layoutData = PaletteData.actionTable;
		for (int i = 0; i < 6; gi += 6, i++)
		{
			int cellW;
			if (layoutData[gi + 1] == 0)
			{
				cellW = GameUi.viewWidth;
			} else if (layoutData[gi + 1] == -1)
			{
				cellW = GameUi.viewWidth - paramX;
			} else
			{
				cellW = layoutData[gi + 1];
			}
			int cellH;
			if (layoutData[gi + 2] == 0)
			{
				cellH = GameUi.viewHeight;
			} else if (layoutData[gi + 2] == -1)
			{
				cellH = GameUi.viewHeight - paramY;
			} else
			{
				cellH = layoutData[gi + 2];
			}
			if (g != null && (flags & 2) != 0)
			{
				GraphicsUtil.setColor(g, (layoutData[gi] >> 16) & 0xff, (layoutData[gi] >> 8) & 0xff, layoutData[gi] & 0xff);
				GraphicsUtil.fillRoundBorder(g, paramX + layoutData[gi + 3], paramY + layoutData[gi + 4], cellW, cellH);
			}
			// Bit 8 moves right by the cell plus both x margins, bit 4 moves down the same way, so
			// cells can flow in a row or a column.
			if ((layoutData[gi + 5] & 8) != 0)
			{
				paramX += cellW + (layoutData[gi + 3] << 1);
			}
			if ((layoutData[gi + 5] & 4) != 0)
			{
				paramY += cellH + (layoutData[gi + 4] << 1);
			}
		}
		contentWidth = paramX - startX;
		contentHeight = paramY - startY;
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
		int gi = 110 + rowIndex * 7;
		int[] layoutData = PaletteData.actionTable;
		for (int i = 0; i < rowCount; gi += 7, i++)
		{
			// Each row takes its margin above and below: y grows by margin, line spacing, and
			// twice the margin.
			y += layoutData[gi + 6];
			int x = baseX;
			// In measure mode the first row only turns maxW into 0; alignment uses contentWidth
			// from the previous pass, with 15 for centre and 7 for right.
			if (maxW == -1)
			{
				maxW = 0;
			} else if (layoutData[gi + 1] == 15)
			{
				x += contentWidth >> 1;
			} else if (layoutData[gi + 1] == 7)
			{
				x += contentWidth;
			}
			if (layoutData[gi] == -1)
			{
				int value = 0;
				// A row with text -1 shows a little-endian number from byteData, 32, 16 (signed)
				// or 8 bits wide.
				if (layoutData[gi + 4] == 32)
				{
					value = ((GameData.saveData[layoutData[gi + 3] + 3] & 0xff) << 24) + ((GameData.saveData[layoutData[gi + 3] + 2] & 0xff) << 16) + ((GameData.saveData[layoutData[gi + 3] + 1] & 0xff) << 8) + (GameData.saveData[layoutData[gi + 3]] & 0xff);
				} else if (layoutData[gi + 4] == 16)
				{
					value = (short)(((GameData.saveData[layoutData[gi + 3] + 1] & 0xff) << 8) + (GameData.saveData[layoutData[gi + 3]] & 0xff));
				} else
				{
					value = GameData.saveData[layoutData[gi + 3]];
				}
				// A null Graphics only measures the number so it can be aligned before drawing.
				int w = GameUi.drawNumber(null, value, 0, 0, 0, layoutData[gi + 2]);
				int offX = 0;
				if (layoutData[gi + 1] == 15)
				{
					offX = -(w >> 1);
				} else if (layoutData[gi + 1] == 7)
				{
					offX = -w;
				}
				GameUi.drawNumber(g, value, x + offX, y, layoutData[gi + 5], layoutData[gi + 2]);
				if (g == null && w > maxW)
				{
					maxW = w;
				}
			} else
			{
				int w = GameUi.stringWidth(layoutData[gi + 2], GameUi.lines[layoutData[gi]]);
				int offX = 0;
				if (layoutData[gi + 1] == 15)
				{
					offX = -(w >> 1);
				} else if (layoutData[gi + 1] == 7)
				{
					offX = -w;
				}
				GameUi.drawText(g, layoutData[gi], x + offX, y, 0, 0x1000000, 0, layoutData[gi + 2]);
				if (g == null && w > maxW)
				{
					maxW = w;
				}
			}
			y += GameUi.fontHeight(layoutData[gi + 2]) + (layoutData[gi + 6] << 1);
		}
		// packed as (width << 16) | height
		return ((maxW & 0xffff) << 16) | (y - baseY & 0xffff);
	}

	public void setVisible(
		boolean visible)
	{
		if (visible)
		{
			flags |= 1;
		} else
		{
			flags &= ~1;
		}
	}
}
