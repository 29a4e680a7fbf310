package com.game;

abstract class Renderable implements Focusable {
    Animator animator;
    public int startIndex;
    public int tint;
    public int posX;
    public int posY;
    public int scaleX;
    public int offsetX;
    public int offsetY;
    public int scaleY;
    public int velocityX;
    public int velocityY;
    public int timer;
    public int timeLimit;
    public int flipMode;
    // State bits Actor reads and writes (the base-class flags of 002 GameObject; Actor sets 9 in
    // loadStats). resetState clears them, so a level built anew finds no actor of the last one
    // still active.
    public int stateBits;

    public Renderable() {
        animator = new Animator();
        startIndex = 0;
        tint = 0;
        posY = 0;
        posX = 0;
        timer = 0;
        timeLimit = 0;
        resetState();
    }

    public void resetState() {
        scaleX = 1;
        offsetX = 0;
        offsetY = 0;
        scaleY = 1;
        velocityX = 0;
        velocityY = 0;
        flipMode = 0;
        stateBits = 0;
        // The mask -65536 keeps the upper 16 animator flag bits and clears the lower ones.
        animator.reset(-65536);
    }

    public void release() {
        animator.unload();
        animator = null;
    }

    /**
     * Recomputes right away so pose matches the new mirror before the next draw.
     */
    public final void setFlipMode(byte mode) {
        animator.flip = mode;
        animator.computeTransforms(true);
    }
}
