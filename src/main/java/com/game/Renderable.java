package com.game;

abstract class Renderable implements Focusable {
    Animator animator;
    public int mapX;
    public int mapY;
    public int posX;
    public int posY;
    public int facing;
    public int speedX;
    public int speedY;
    public int scaleY;
    public int velocityX;
    public int motionState;
    public int timer;
    public int entityIndex;
    public int flipMode;
    // State bits Actor reads and writes (Actor sets 9 in loadStats). resetState clears them, so a
    // level built anew finds no actor of the last one still active.
    public int stateBits;

    public Renderable() {
        animator = new Animator();
        mapX = 0;
        mapY = 0;
        posY = 0;
        posX = 0;
        timer = 0;
        entityIndex = 0;
        resetState();
    }

    public void resetState() {
        facing = 1;
        speedX = 0;
        speedY = 0;
        scaleY = 1;
        velocityX = 0;
        motionState = 0;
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
