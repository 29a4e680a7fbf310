package com.game;

final class ByteCursor
{
    protected byte[] data;
    protected int entryId;
    protected int position;

    /**
     * The cursor always starts at position 0. entryId holds the id of the entry the data was copied
     * from (FlagTable.openStream); FlagTable.dataSize(entryId) gives the entry's length.
     */
    protected ByteCursor(byte[] data, int id)
    {
        this.data = data;
        this.entryId = id;
        this.position = 0;
    }
}
