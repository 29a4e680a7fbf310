/*
 * Holds capacity groups of five shorts in one flat array, plus a count of used entries.
 */
package com.game.ui;

final class ShortBuffer
{

    public ShortBuffer(int capacity)
    {
        quads = new short[capacity * 5];
        count = 0;
    }

    protected short quads[];
    protected int count;
}
