package com.game;

final class ByteCursor
{
    protected byte[] data;
    protected int size;
    protected int position;

    /**
     * The cursor always starts at position 0. Size is stored apart from the array, so reads should
     * be bounded by size rather than by data.length.
     */
    protected ByteCursor(byte[] data, int size)
    {
        this.data = data;
        this.size = size;
        this.position = 0;
    }
}
