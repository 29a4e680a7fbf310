/*
 * Holds a grid of tile cells with their images and types, and the constructor records the grid's
 * geometry in state.
 */
package com.game;

final class TileLayer {

    protected int scrollX;
    protected int scrollY;
    protected int firstW;
    protected int firstH;
    protected int secondW;
    protected int secondH;
    protected int minX;
    protected int minY;
    protected int maxX;
    protected int maxY;
    protected ImageFrames[] images;
    protected int[] tileTypes;
    protected int[] tileGrid = null;
    protected int[] state = null;

    public TileLayer(int columns, int rows, ImageFrames[] images, int[] tileTypes, int tileWidth, int tileHeight) {
        this.images = images;
        this.tileTypes = tileTypes;
        // One int per cell, columns times rows.
        tileGrid = new int[columns * rows];
        this.state = new int[30];

        // state: 0-1 grid size, 2-3 tile size, 4-5 zero, 6-7 one, 8-9 size in pixels (20 columns
        // of 16 give 320), 10-11 Integer.MAX_VALUE.
        this.state[0] = columns;
        this.state[1] = rows;
        this.state[2] = tileWidth;
        this.state[3] = tileHeight;
        this.state[5] = 0;
        this.state[4] = 0;

        this.state[7] = 1;
        this.state[6] = 1;

        this.state[8] = columns * tileWidth;
        this.state[9] = rows * tileHeight;
        this.state[10] = Integer.MAX_VALUE;
        this.state[11] = Integer.MAX_VALUE;
    }
}
