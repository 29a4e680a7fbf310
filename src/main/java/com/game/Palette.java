/*
 * Adds a constant sixteen-entry byte table to ScreenHolder, shared by every implementer.
 */
package com.game;

interface Palette
extends ScreenHolder
{

	byte facingAngles[] = {
	(byte)0x00, (byte)0xc0, (byte)0x00, (byte)0xe0,
	(byte)0x40, (byte)0x00, (byte)0x20, (byte)0x00,
	(byte)0x80, (byte)0xa0, (byte)0x00, (byte)0x00,
	(byte)0x60, (byte)0x00, (byte)0x00, (byte)0x00
	};

}
