/*
 * Plays an actor in one of two modes read from rows of PaletteData.actionTable: mode 9 runs an
 * Animator that switches to a start animation when triggered and back to its idle animation once
 * that ends, and mode 10 toggles a pose between two frames. setAnimation or setAltAnimation must
 * run first, since they load the animation bytes from GameUi.cache and select a pose; paint then
 * draws, measures and reports a hit area.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

final class ActorSprite extends BaseItem {
    private int fontIndex;
    private int textIndex;

    boolean active;

    private int imageId;
    private int poseId;
    private int frameOn;
    private int frameOff;
    private int animId;
    private int startAnimId;

    private Animator animator;

    int index;

    private int textWidth;
    private int textHeight;

    /**
     * Every id starts at -1 for none; after reset the animator is null, so any later call that
     * uses it fails.
     */
    public ActorSprite(int id) {
        super(id);
        kind = 9;
        active = false;
        imageId = -1;
        poseId = -1;
        frameOn = -1;
        frameOff = -1;
        startAnimId = -1;
        animId = -1;
        index = -1;
        textWidth = -1;
        textHeight = -1;
        textIndex = -1;
        fontIndex = -1;
        animator = new Animator();
    }

    public final void reset() {
        if (animator != null) {
            animator.release();
            animator = null;
        }
    }

    public final void setAnimation(int index) {
        this.index = index;
        // Mode-9 rows hold 5 ints: image key, idle animation, start animation, effect id for
        // applyFrame and a y offset used by paint; row 2 starts at 10.
        int base = 0 + index * 5;
        int[] table = PaletteData.actionTable;
        kind = 9;
        imageId = GameData.frameIndices[table[base]];
        animId = table[base + 1];
        startAnimId = table[base + 2];
        animator.data = (byte[]) GameUi.cache[imageId];
        animator.selectAnimation(animId);
        active = false;
    }

    public final void setAltAnimation(int index) {
        kind = 10;
        this.index = index;
        // Mode-10 rows follow the 11 mode-9 rows, so row 0 starts at 55: image key, pose, off
        // frame, on frame, effect id.
        int base = 11 * 5 + index * 5;
        int[] table = PaletteData.actionTable;
        imageId = GameData.frameIndices[table[base]];
        poseId = table[base + 1];
        frameOff = table[base + 2];
        frameOn = table[base + 3];
        animator.data = (byte[]) GameUi.cache[imageId];
        animator.selectAnimation(poseId);
    }

    public final void update() {
        // Like isReady, pause and resume, this acts only when both low flag bits are set.
        if ((flags & 3) != 3) return;
        if (kind == 9) {
            animator.advanceFrame();
            // advanceFrame sets bit 1 once a non-looping animation passes its last sequence, so
            // the start animation plays once and then returns to idle.
            if (active && (animator.flags & 1) != 0) {
                animator.selectAnimation(animId);
                active = false;
            }
        }
    }

    public final boolean isReady() {
        if ((flags & 3) != 3) return false;
        if (kind == 9) {
            // Only the first trigger restarts the start animation and fires its effect; later
            // calls while active just return true.
            if (!active) {
                animator.selectAnimation(startAnimId);
                applyFrame();
            }
            active = true;
        } else {
            active = !active;
            applyFrame();
        }
        return true;
    }

    public final int paint(Graphics graphics, int flipFlags, int x, int y, int marginX, int marginY, EntityTable table) {
        int outW, outH;
        if (kind == 9) {
            int base = 0 + index * 5;
            int drawY = y + PaletteData.actionTable[base + 4];

            int flip = 0;
            // Bit 18 mirrors horizontally (animator flip 2) and bit 19 vertically (flip 1).
            if ((flipFlags & 786432) != 0) {
                if ((flipFlags & 262144) != 0) flip = 2;
                if ((flipFlags & 524288) != 0) flip |= 1;
            }
            animator.flip = flip;
            animator.computeTransforms(true);

            // Otherwise draw only measures; it adds GameUi.areaX and areaY back, so the bounds are
            // in the same space as x + marginX.
            if (graphics != null && (flags & 2) != 0) {
                animator.draw(graphics,
                        x + marginX - GameUi.areaX,
                        drawY + marginY - GameUi.areaY);
            } else {
                animator.draw(null, 0, 0);
            }

            contentWidth = animator.boundsW;
            contentHeight = animator.boundsH;

            // The vertex-0 box, in 8.8 fixed point, gives the hit area relative to x and drawY
            // unless its left and right are both zero; then the drawn bounds are used, less the
            // margin that is added back for appendQuad.
            if (animator.pose[8] != animator.pose[10] || animator.pose[8] != 0) {
                x += animator.pose[8] >> 8;
                y = drawY + (animator.pose[9] >> 8);
                outW = (animator.pose[10] - animator.pose[8]) >> 8;
                outH = (animator.pose[11] - animator.pose[9]) >> 8;
            } else {
                x = animator.boundsX - marginX;
                y = animator.boundsY - marginY;
                outW = contentWidth;
                outH = contentHeight;
            }
        } else {
            paintFrame(graphics, flipFlags,
                    x + marginX, y + marginY,
                    poseId, active ? frameOn : frameOff, imageId);

            if (textIndex != -1) {
                // paintText overwrites the content size, so it is saved so the overlay does not
                // change the size reported.
                int savedW = contentWidth;
                int savedH = contentHeight;
                paintText(graphics, 0,
                        x + marginX + (contentWidth - textWidth >> 1),
                        y + marginY + (contentHeight - textHeight >> 1),
                        textIndex, fontIndex, table);
                contentWidth = savedW;
                contentHeight = savedH;
            }
            outW = contentWidth;
            outH = contentHeight;
        }

        if ((flags & 1) != 0) {
            GameUi.appendQuad(table, graphics, ownerId,
                    x + marginX, y + marginY, outW, outH);
        }

        // Margin counts on both sides: content 30 wide with margin 2 reports 34.
        contentWidth += marginX << 1;
        contentHeight += marginY << 1;
        return (flipFlags & 8) != 0 ? contentWidth : contentHeight;
    }

    public final void pause() {
        if ((flags & 3) != 3) return;
        active = false;
    }

    public final void resume() {
        if ((flags & 3) != 3) return;
        active = true;
    }

    public final void setFrameIndex(int unused, int frame) {
        // Mode 10 sets both frames alike, so toggling active no longer changes the image.
        if (kind == 9) animator.selectSequence(frame);
        else frameOff = frameOn = frame;
    }

    public final void setImages(int pose, int offFrame, int onFrame) {
        if (pose != -1) {
            poseId = pose;
            animator.selectAnimation(poseId);
        }
        if (kind != 9) {
            frameOff = offFrame;
            if (onFrame != -1) frameOn = onFrame;
        }
    }

    /**
     * Anchor 0 holds x in the high half; the arithmetic shift here and the short cast below keep
     * each sign.
     */
    public final int getOffsetX() { return animator.getAnchor(0) >> 16; }
    public final int getOffsetY() { return (short) animator.getAnchor(0); }

    /**
     * The effect id is column 3 of a mode-9 row or column 4 of a mode-10 row.
     */
    final void applyFrame() {
        int[] table = PaletteData.actionTable;
        if (kind == 9) GameData.applyEffect(table[0 + index * 5 + 3], 0);
        else GameData.applyEffect(table[11 * 5 + index * 5 + 4], 0);
    }
}
