package com.game;

final class ByteCursor
{
    protected byte[] data;
    protected int size;
    protected int position;

    /**
     * The cursor always starts at position 0. size holds the id of the entry the data was copied
     * from (FlagTable.openStream); FlagTable.dataSize(size) gives the entry's length.
     */
    protected ByteCursor(byte[] data, int id)
    {
        this.data = data;
        this.size = id;
        this.position = 0;
    }
}
