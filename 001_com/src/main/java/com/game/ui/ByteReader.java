/*
 * Holds a byte array, its usable length and a read position that starts at zero.
 */
package com.game.ui;

final class ByteReader
{

    protected ByteReader(byte data[], int length)
    {
        this.data = data;
        this.length = length;
        position = 0;
    }

    protected int length;
    protected byte data[];
    protected int position;
}
