package com.game.ui;

final class ShortBuffer
{

    public ShortBuffer(int i)
    {
        // Five shorts are reserved per requested entry.
        samples = new short[i * 5];
        count = 0;
    }

    protected short samples[];
    protected int count;
}
