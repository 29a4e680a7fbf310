/*
 * Builds a selectable list from child items: one BaseItem draws every label, an optional content
 * cell (an ActorSprite, or a BaseItem for text lists) is drawn for each row, optional previous and
 * next buttons sit above and below, and arrows mark the row at index first. initLayout must run
 * first: it reads a 13-int record from actionTable, allocates per-item arrays filled with -1 and
 * hands out ownerIds. paintList then refills paintState with the touch quads of rows and buttons,
 * and isReady looks up a hit there to move focus or press a button key.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

final class ListItem extends BaseItem
{

	/**
	 * Holds the touch quads of the rows and buttons from the last paintList; isReady searches it.
	 */
	private EntityTable		paintState;

	private BaseItem		contentItem;

	private BaseItem		labelItem;

	private ActorSprite		prevButton;

	private ActorSprite		nextButton;

	private ActorSprite		leftArrow;

	private ActorSprite		rightArrow;

	/**
	 * Label text index for each item, -1 for no label.
	 */
	short[]					itemIds;

	short[]					itemFlags;

	/**
	 * Animation shown in an item's cell instead of the default, -1 for none.
	 */
	int[]					selectedIcons;

	int[]					itemOrders;

	/**
	 * Position and size of each cell from the last paint, packed as (x << 16) | y and (width <<
	 * 16) | height.
	 */
	private int[]			cellPositions;

	private int[]			cellSizes;

	/**
	 * Compared with the number of rows on screen to decide whether the buttons show.
	 */
	int						totalItems;

	private int				nextOwnerId;

	private int				fontId;

	/**
	 * Item last touched, or -1; paintList animates only that item's cell.
	 */
	int						focusIndex;

	private int				tableBase;

	private int				selectedId;

	private int				arrowWidth;

	public ListItem(int ownerId)
	{
		super(ownerId);
		kind = 22;
		contentItem = null;
		labelItem = null;
		prevButton = null;
		nextButton = null;
		leftArrow = null;
		rightArrow = null;
		itemIds = null;
		itemFlags = null;
		selectedIcons = null;
		itemOrders = null;
		cellPositions = null;
		cellSizes = null;
		paintState = null;
		focusIndex = -1;
		arrowWidth = 0;
	}

	public final void reset()
	{
		contentItem = null;
		labelItem = null;
		if (prevButton != null)
		{
			prevButton.reset();
			prevButton = null;
		}
		if (nextButton != null)
		{
			nextButton.reset();
			nextButton = null;
		}
		leftArrow = null;
		rightArrow = null;
		itemIds = null;
		itemFlags = null;
		selectedIcons = null;
		itemOrders = null;
		cellPositions = null;
		cellSizes = null;
		GameUi.releaseBuffer(paintState);
		paintState = null;
	}

	public final void initLayout(
		int listIndex,
		int itemCount,
		int listStyle)
	{
		int[] d = PaletteData.actionTable;
		// Record fields used: 3 cell animation, 4 font, 6 and 7 arrows, 8 arrow gap, 9 and 10
		// buttons, 11 background colour, 12 highlight colour; -1 turns a part off.
		tableBase = 71 + listIndex * 13;
		totalItems = 0;
		itemIds = new short[itemCount];
		itemFlags = new short[itemCount];
		selectedIcons = new int[itemCount];
		itemOrders = new int[itemCount];
		cellPositions = new int[itemCount];
		cellSizes = new int[itemCount];
		for (int i = 0; i < itemCount; i++ )
		{
			itemIds[i] = -1;
			itemFlags[i] = -1;
			selectedIcons[i] = -1;
			itemOrders[i] = -1;
		}
		nextOwnerId = 0;
		// ownerIds come from nextOwnerId in order, so content cells start after the label and the
		// buttons, and cell j gets the content ownerId plus j.
		labelItem = new BaseItem(nextOwnerId++ );
		if (itemCount > 1)
		{
			if (d[tableBase + 0x9] != -1)
			{
				prevButton = new ActorSprite(nextOwnerId++ );
				prevButton.setAnimation(d[tableBase + 0x9]);
				prevButton.paint(null, 0x4, 0x0, 0x0, 0x0, 0x0, null);
			}
			if (d[tableBase + 0xa] != -1)
			{
				nextButton = new ActorSprite(nextOwnerId++ );
				nextButton.setAnimation(d[tableBase + 0xa]);
				nextButton.paint(null, 0x4, 0x0, 0x0, 0x0, 0x0, null);
			}
		}
		if (d[tableBase + 0x6] != -1)
		{
			leftArrow = (ActorSprite)GameData.newLayerWith(d[tableBase + 0x6]);
			arrowWidth = leftArrow.paint(null, 0x8, 0x0, 0x0, 0x0, 0x0, null);
		}
		if (d[tableBase + 0x7] != -1)
		{
			rightArrow = (ActorSprite)GameData.newLayerWith(d[tableBase + 0x7]);
		}
		style = listStyle;
		// Styles above 0 get a plain BaseItem cell, whose ownerId only numbers the row quads;
		// style 0 without a cell animation leaves contentItem null.
		if (style > 0)
		{
			contentItem = new BaseItem(nextOwnerId++ );
		} else
		{
			if (d[tableBase + 0x3] != -1)
			{
				contentItem = new ActorSprite(nextOwnerId++ );
				((ActorSprite)contentItem).setAltAnimation(d[tableBase + 0x3]);
			}
		}
		// Five items with both buttons give room for 7 quads, and the ownerIds are label 0,
		// buttons 1 and 2, and content 3, so item 4 is touched as id 7.
		paintState = new EntityTable(itemCount + (prevButton != null ? 1 : 0) + (nextButton != null ? 1 : 0));
		fontId = d[tableBase + 0x4];
	}

	public final boolean isReady()
	{
		// A hit counts only while both painting and touch registration are on.
		if ((flags & 3) != 3)
		{
			return false;
		}
		selectedId = GameUi.findQuad(paintState, 0, 0);
		if (selectedId == -1)
		{
			return false;
		}
		// Only the low 16 bits of the value findQuad returns are the ownerId.
		selectedId &= 0xffff;
		if (prevButton != null && selectedId == prevButton.ownerId)
		{
			// A touch on the previous button becomes key state 2 with keyDown set, and one on the
			// next button becomes 4; either one clears the focus.
			GameUi.keyState = 2;
			GameUi.keyDown = true;
			focusIndex = -1;
			return true;
		}
		if (nextButton != null && selectedId == nextButton.ownerId)
		{
			GameUi.keyState = 4;
			GameUi.keyDown = true;
			focusIndex = -1;
			return true;
		}
		if (contentItem != null)
		{
			// Any id at or above the content ownerId is a row, so id 7 focuses item 4 in the
			// example above; any other hit still returns true.
			if (selectedId >= contentItem.ownerId)
			{
				focusIndex = selectedId - contentItem.ownerId;
				if (contentItem.kind == 9 || contentItem.kind == 10)
				{
					((ActorSprite)contentItem).applyFrame();
				}
			}
		}
		return true;
	}

	public final int paintList(
		Graphics g,
		int flags,
		int left,
		int top,
		int maxY,
		int itemCount,
		int first,
		int controlsPadding,
		int itemPadding,
		int itemGap,
		EntityTable quadOwner)
	{
		// Cleared first so that paintState holds only this call's quads.
		GameUi.resetBuffer(paintState);
		if (prevButton == null && nextButton == null)
		{
			controlsPadding = 0;
		}
		contentWidth = 0;
		contentHeight = top;
		if (style == 3)
		{
			int y = top;
			int[] d = PaletteData.actionTable;
			// Clearing 0x205c drops the caller's bits 0x4, 0x8, 0x10, 0x40 and 0x2000, so each
			// child call sets its own anchor and return choice.
			int childFlags = flags & ~0x205c;
			contentWidth = GameUi.viewWidth;
			int halfWidth = contentWidth >> 1;
			int rowPadding = itemPadding + itemGap;
			int totalHeight = 0;
			// The window starts at first, or shows the last itemCount rows if that would run past
			// the end: 10 items, 4 rows and first 8 give rows 6 to 9.
			int measureStart = first + itemCount >= itemIds.length ? itemIds.length - itemCount : first;
			for (int i = 0, j = measureStart; i < itemCount && j < itemIds.length; j++ , i++ )
			{
				if (itemIds[j] != -1)
				{
					// A measuring pass with null graphics: each labelled row adds its text height
					// plus twice rowPadding, and unlabelled rows take no space.
					totalHeight += labelItem.paintText(null, 0x4, 0x0, totalHeight, itemIds[j], fontId, null) + (rowPadding << 1);
				}
			}
			int drawStart = first + itemCount >= itemIds.length ? itemIds.length - itemCount : first;
			if (g != null)
			{
				GraphicsUtil.setColor(g, (d[tableBase + 0xb] >> 16) & 0xff, (d[tableBase + 0xb] >> 8) & 0xff, d[tableBase + 0xb] & 0xff);
				GraphicsUtil.fillRoundBorder(g, left, y, contentWidth, totalHeight);
			}
			int lineSpacing = GameUi.fontHeight(fontId);
			for (int i = 0, j = drawStart; i < itemCount && j < itemIds.length; j++ , i++ )
			{
				if (first == j && g != null)
				{
					GraphicsUtil.setColor(g, (d[tableBase + 0xc] >> 16) & 0xff, (d[tableBase + 0xc] >> 8) & 0xff, d[tableBase + 0xc] & 0xff);
					GraphicsUtil.fillRoundBorder(g, left, y, contentWidth, (rowPadding << 1) + lineSpacing);
				}
				if (itemIds[j] != -1)
				{
					labelItem.paintText(g, childFlags | 0x4 | 0x2000, left + halfWidth, y + rowPadding, itemIds[j], fontId, null);
					if ((this.flags & 2) != 0)
					{
						// Style 3 always has a BaseItem cell, so each row is touched as the
						// content ownerId plus its item index.
						GameUi.appendQuad(paintState, g, contentItem.ownerId + j, left, y, contentWidth, (rowPadding << 1) + lineSpacing);
					}
					y += (rowPadding << 1) + lineSpacing;
				}
			}
			contentHeight = y - contentHeight;
			if ((this.flags & 1) != 0)
			{
				GameUi.appendQuad(quadOwner, g, ownerId, left, y - contentHeight, contentWidth, contentHeight);
			}
		}
		if (style == 0)
		{
			int listY = top;
			int halfWidth = 0;
			int textOffset = 0;
			int contentGap = 0;
			int[] d = PaletteData.actionTable;
			int childFlags = flags & ~0x205c;
			int itemsStart;
			// Style 0 moves by whole screens: with 3 rows, first 7 starts at 6, but with 8 items 6
			// + 3 reaches the end, so it starts at 5.
			itemsStart = (first / itemCount) * itemCount;
			if (itemsStart + itemCount >= itemIds.length)
			{
				itemsStart = itemIds.length - itemCount;
			}
			ActorSprite spCell = (ActorSprite)contentItem;
			// The cell is measured once: its width centres the labels, textOffset puts text at the
			// cell's vertical middle less the font descent, and contentGap trims twice itemPadding
			// from each row's quad.
			if (d[tableBase + 0x3] != -1)
			{
				spCell.paint(null, 0x8, 0x0, 0x0, 0x0, 0x0, null);
				contentWidth = spCell.contentWidth;
				halfWidth = contentWidth >> 1;
				textOffset = itemPadding + itemGap + (spCell.contentHeight >> 1) - GameUi.getDescent(fontId);
				contentGap = itemPadding << 1;
			}
			if (prevButton != null)
			{
				// The previous button shows only past the first item and when the list holds more
				// than one screen, but its height is reserved either way.
				if (first > 0 && itemCount < totalItems)
				{
					prevButton.paint(null, childFlags | 0x4, 0x0, 0x0, 0x0, controlsPadding, null);
					if (g != null)
					{
						prevButton.paint(g, childFlags | 0x4, left + halfWidth, listY + prevButton.contentHeight, 0x0, controlsPadding, paintState);
					}
				}
				listY += prevButton.contentHeight;
				// In a measuring pass with both buttons the previous button's height is counted
				// again here, and the next button's own height is not added at the end.
				if (g == null && nextButton != null)
				{
					listY += prevButton.contentHeight;
				}
			}
			// total height, or 0xffff0000 | rows that fit when measuring ran past maxY
			int result;
			int item = itemsStart;
			int i = 0;
			while (true)
			{
				if (i >= itemCount || item >= itemIds.length)
				{
					if (nextButton != null)
					{
						if (first < itemIds.length - 1 && itemCount < totalItems)
						{
							nextButton.paint(g, childFlags | 0x4 | 0x80000, left + halfWidth, listY, 0x0, controlsPadding, paintState);
						}
						if (g != null || prevButton == null)
						{
							listY += nextButton.contentHeight;
						}
					}
					result = listY;
					break;
				}
				if (d[tableBase + 0x3] != -1)
				{
					// Only the focused item's cell animates; the others are paused.
					if (focusIndex == item)
					{
						spCell.resume();
					} else
					{
						spCell.pause();
					}
					// Per-item overrides are applied and measured again before drawing, so the
					// stored position and size fit that item.
					if (selectedIcons[item] != -1)
					{
						spCell.setAltAnimation(selectedIcons[item]);
						spCell.paint(null, 0x8, 0x0, 0x0, 0x0, 0x0, null);
					}
					if (itemOrders[item] != -1)
					{
						((ActorSprite)contentItem).setFrameIndex(-1, itemOrders[item]);
						spCell.paint(null, 0x8, 0x0, 0x0, 0x0, 0x0, null);
					}
					cellPositions[item] = (left + ((contentWidth - spCell.contentWidth) >> 1) & 0xffff) << 16;
					cellPositions[item] |= listY + itemPadding & 0xffff;
					spCell.paint(g, childFlags | 0x8, left + ((contentWidth - spCell.contentWidth) >> 1), listY, 0x0, itemPadding, null);
					cellSizes[item] = (spCell.contentWidth & 0xffff) << 16;
					cellSizes[item] |= spCell.contentHeight & 0xffff;
					// restore the cell's default animation
					int animBase = 55 + d[tableBase + 0x3] * 5;
					((ActorSprite)contentItem).setAltAnimation(d[tableBase + 0x3]);
					((ActorSprite)contentItem).setImages(d[animBase + 1], d[animBase + 2], d[animBase + 3]);
					if ((this.flags & 2) != 0)
					{
						GameUi.appendQuad(paintState, g, spCell.ownerId + item, left + ((contentWidth - spCell.contentWidth) >> 1), listY + itemPadding, spCell.contentWidth, spCell.contentHeight - contentGap);
					}
				}
				// The arrows sit arrowWidth plus gap 8 left of the cell and gap 8 right of it, and
				// their quads go to quadOwner, not paintState.
				if (first == item)
				{
					if (d[tableBase + 0x6] != -1)
					{
						leftArrow.paint(g, 0x0, left - d[tableBase + 0x8] - arrowWidth, listY, 0x0, itemPadding, quadOwner);
					}
					if (d[tableBase + 0x7] != -1)
					{
						rightArrow.paint(g, 0x0, left + contentWidth + d[tableBase + 0x8], listY, 0x0, itemPadding, quadOwner);
					}
				}
				if (itemIds[item] != -1)
				{
					labelItem.paintText(g, childFlags | 0x4 | 0x2000 | 0x4000, left + halfWidth, listY + textOffset, itemIds[item], fontId, null);
				}
				if (d[tableBase + 0x3] != -1)
				{
					listY += spCell.contentHeight;
				} else
				{
					listY += labelItem.contentHeight;
				}
				// When measuring, the loop stops at the first row that ends below maxY: stopping
				// on window row 4 returns 0xffff0004, whose high half reads as -1.
				if (g == null && listY > maxY)
				{
					result = 0xffff0000 | (i & 0xffff);
					break;
				}
				item++ ;
				i++ ;
			}
			// contentHeight is set to 0 so the overflow value passes through unchanged instead of
			// having top subtracted.
			if (g == null && result >> 16 == -1)
			{
				contentHeight = 0;
			}
			contentHeight = result - contentHeight;
			if ((this.flags & 1) != 0)
			{
				GameUi.appendQuad(quadOwner, g, ownerId, left, result - contentHeight, contentWidth, contentHeight);
			}
		}
		return (flags & 8) != 0 ? contentWidth : contentHeight;
	}

	public final void setVisible(
		boolean visible)
	{
		super.setVisible(visible);
		// A list laid out without a content cell has none to show or hide.
		if (contentItem != null)
		{
			contentItem.setVisible(visible);
		}
		// labelItem is created by initLayout, which has to run before this.
		labelItem.setVisible(visible);
		if (prevButton != null)
		{
			prevButton.setVisible(visible);
		}
		if (nextButton != null)
		{
			nextButton.setVisible(visible);
		}
	}
}
