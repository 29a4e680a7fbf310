/*
 * Plays frame animations stored in one byte array: selectAnimation points at an animation's
 * header, selectSequence decodes one frame record with its quad, vertex and anchor tables, and
 * advanceFrame counts ticks, moving to the next sequence when a frame's duration runs out. draw
 * blits each visible quad from cached image strips and records the drawn bounds, while
 * computeTransforms fills pose with up to two origin boxes, vertex 0 and anchor 0 in 8.8 fixed
 * point. flip mirrors both the drawing and every box. data must be set before any decoding method
 * runs, and an animation selected before draw or advanceFrame.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

final class Animator implements Focusable {

    /**
     * Multiplies each frame's duration in advanceFrame; reset sets it to 1.
     */
    private int speedScale;

    public byte[] data = null;

    /**
     * Fourteen ints: origin box A at 0-3, origin box B at 4-7 and vertex 0 at 8-11, each as left,
     * top, right, bottom, then anchor 0 x and y at 12-13, all 8.8 fixed point.
     */
    public int[] pose;

    /**
     * Offset of the current animation's header in data, or -1 when none is selected.
     */
    int headerOffset;
    private int frameOffset;
    private int animFlags;
    private int sequenceIndex;
    private int frameTick;
    // Packed frame info: duration in the top byte, loop length in the next, per-tick motion in the low bytes
    private int frameData;

    private int offsetX;
    private int offsetY;
    /**
     * Motion summed over the whole animation with flip applied; only origin boxes whose flag asks
     * for it use it, and it clears when the last sequence ends.
     */
    private int accumX;
    private int accumY;

    private int frameTable;
    private int vertexTable;
    private int anchorTable;
    private int originAOffset;
    private int originBOffset;

    /**
     * Bit 1 finished, bits 2 and 4 origin A and B present, bits 8 and 16 those origins follow the
     * summed motion.
     */
    public int flags;
    public int flip;
    /**
     * One bit per quad visibility index; -1 shows every quad.
     */
    private int visibleMask;

    public int boundsX;
    public int boundsY;
    public int boundsW;
    public int boundsH;

    public Animator() {
        pose = new int[14];
        reset(0);
    }

    /**
     * Keeps only the flag bits set in mask, so reset(0) clears them all; 16777216 is the default
     * frame info, a duration of 1 with the other bytes zero.
     */
    public final void reset(int mask) {
        flags &= mask;
        flip = 0;
        headerOffset = -1;
        frameOffset = 0;
        animFlags = 0;
        sequenceIndex = 0;
        frameTick = 1;
        frameData = 16777216;
        offsetY = 0;
        offsetX = 0;
        accumY = 0;
        accumX = 0;
        vertexTable = 0;
        anchorTable = 0;
        frameTable = 0;
        originBOffset = 0;
        originAOffset = 0;
        visibleMask = -1;
        speedScale = 1;
    }

    /**
     * pose becomes null, so computeTransforms and anything reading pose fail afterwards.
     */
    public final void release() {
        unload();
        pose = null;
    }

    public final void unload() {
        data = null;
        reset(0);
    }

    /**
     * Byte 6 of the current frame's first quad is its y, negated when bit 2 of that quad's flag
     * byte is set.
     */
    public static int getFrameSize(Animator anim) {
        if ((anim.data[anim.frameTable + 4] & 2) != 0) {
            return -(anim.data[anim.frameTable + 6] & 0xff);
        }
        return anim.data[anim.frameTable + 6] & 0xff;
    }

    public final void selectSequence(int seq) {
        // Header layout: flag byte (bit 1 loop, bits 2 and 4 origins present), sequence count,
        // then one little-endian 16-bit offset per sequence, relative to the header, and one extra
        // entry whose offset, relative to itself, leads to the origin records.
        int seqCount = data[headerOffset + 1] & 0xff;
        int entry = headerOffset + 2 + (seq << 1);
        frameOffset = headerOffset + ((data[entry + 1] & 0xff) << 8) + (data[entry] & 0xff);
        // Frame record: flag byte (bit 2 frame info, 4 vertices, 8 anchors), then quad, vertex and
        // anchor counts, 9-byte quads, 5-byte vertices, 3-byte anchors and, with bit 2, four
        // big-endian info bytes. Example: 2 quads and 1 vertex at offset 100 put quads at 104,
        // vertices at 122 and the info at 127.
        animFlags = data[frameOffset];
        int frameCount     = data[frameOffset + 1] & 0xff;
        int vertexCount    = data[frameOffset + 2] & 0xff;
        int anchorCount    = data[frameOffset + 3] & 0xff;
        frameTable = frameOffset + 4;
        vertexTable = frameTable + frameCount * 9;
        anchorTable = vertexTable + vertexCount * 5;
        int cursor = anchorTable + anchorCount * 3;
        if ((animFlags & 2) != 0) {
            frameData = (data[cursor] << 24)
                       + (data[cursor + 1] << 16)
                       + ((data[cursor + 2] & 0xff) << 8)
                       + (data[cursor + 3] & 0xff);
        } else {
            frameData = 16777216;
        }
        sequenceIndex = seq;
        frameTick = 1;
        offsetX = 0;
        offsetY = 0;
        accumX = 0;
        accumY = 0;
        // A new sequence clears the finished bit; origin records belong to the animation, so they
        // are located again from the header.
        flags &= ~1;
        int entryBase = headerOffset + 2 + (seqCount << 1);
        cursor = entryBase + (((data[entryBase + 1] & 0xff) << 8) + (data[entryBase] & 0xff));
        // Two bytes are skipped before the first 5-byte origin record, and origin B follows A when
        // both are present.
        cursor += 2;
        if ((data[headerOffset] & 2) != 0) {
            originAOffset = cursor;
            flags |= 2;
            // Origin flag bits 4 and 8 make the box follow the summed motion, which tells
            // advanceFrame to rebuild it every tick.
            if ((data[cursor] & 4) != 0 || (data[cursor] & 8) != 0) {
                flags |= 8;
            }
            cursor += 5;
        } else {
            flags &= ~(2 | 8);
        }
        if ((data[headerOffset] & 4) != 0) {
            originBOffset = cursor;
            flags |= 4;
            if ((data[cursor] & 4) != 0 || (data[cursor] & 8) != 0) {
                flags |= 16;
            }
        } else {
            flags &= ~(4 | 16);
        }
    }

    public final boolean selectAnimation(int anim) {
        // Animation headers follow a 2-byte little-endian count and that many 4-byte entries, and
        // animation n sits 4*n bytes further on. Example: count 3 gives base 14, so animation 1 is
        // at 18.
        int base = 2 + ((data[0] & 0xff) + ((data[1] & 0xff) << 8) << 2);
        if (headerOffset == base + (anim << 2)) {
            // Reselecting the current animation restarts it only when its loop bit is clear, so a
            // looping animation keeps playing.
            if ((data[headerOffset] & 1) == 0) {
                selectSequence(0);
            }
        } else {
            headerOffset = base + (anim << 2);
            selectSequence(0);
        }
        computeTransforms(true);
        // True when the frame info's second byte equals the current tick.
        if ((frameData >> 16 & 0xff) == frameTick) {
            return true;
        }
        return false;
    }

    public final void draw(Graphics graphics, int dx, int dy) {
        int quadCount = data[frameOffset + 1] & 0xff;
        // With no quads the bounds keep the values from the previous call.
        if (quadCount == 0) return;

        boundsX = Integer.MAX_VALUE;
        boundsY = Integer.MAX_VALUE;
        boundsW = -1;
        boundsH = -1;

        // The GameUi area origin that callers subtract is added back here, so the bounds come out
        // in the callers' own coordinates.
        int baseX = dx + GameUi.areaX;
        int baseY = dy + GameUi.areaY;
        int quad = frameTable;

        for (int qi = 0; qi < quadCount; qi++, quad += 9) {
            int bit = data[quad + 8] & 0xff;
            // Byte 8 picks a bit of visibleMask; Java masks the shift count to 5 bits, so index 33
            // tests bit 1.
            if ((visibleMask & (1 << bit)) == 0) continue;

            // Bytes 0-3 are two offsets into data, and the 16-bit value two bytes past each is a
            // GameUi.cache index: one for the image strip, one for a block of source rectangles.
            int refA = (data[quad] & 0xff) + ((data[quad + 1] & 0xff) << 8);
            int refB = (data[quad + 2] & 0xff) + ((data[quad + 3] & 0xff) << 8);
            int idA  = (data[refA + 2] & 0xff) + ((data[refA + 3] & 0xff) << 8);
            int idB  = (data[refB + 2] & 0xff) + ((data[refB + 3] & 0xff) << 8);

            ImageFrames imgs  = (ImageFrames) GameUi.cache[idA];
            byte[]      block = (byte[]) GameUi.cache[idB];
            int srcOff = (data[quad + 7] & 0xff) << 2;
            int sx, sy, sw, sh;
            // Bit 4 of the block's second byte selects 8-byte entries of 16-bit values instead of
            // 4-byte entries of single bytes, both starting at byte 3; values are stored halved,
            // so a stored 10 gives 20 pixels.
            if ((block[1] & 4) != 0) {
                int idx = (srcOff << 1) + 3;
                sx = ((block[idx] & 0xff) + ((block[idx + 1] & 0xff) << 8)) << 1;
                sy = ((block[idx + 2] & 0xff) + ((block[idx + 3] & 0xff) << 8)) << 1;
                sw = ((block[idx + 4] & 0xff) + ((block[idx + 5] & 0xff) << 8)) << 1;
                sh = ((block[idx + 6] & 0xff) + ((block[idx + 7] & 0xff) << 8)) << 1;
            } else {
                srcOff += 3;
                sx = (block[srcOff]     & 0xff) << 1;
                sy = (block[srcOff + 1] & 0xff) << 1;
                sw = (block[srcOff + 2] & 0xff) << 1;
                sh = (block[srcOff + 3] & 0xff) << 1;
            }

            int flipBits = 0;
            if ((data[quad + 4] & 16) != 0) flipBits = 2;
            if ((data[quad + 4] & 32) != 0) flipBits |= 1;
            // Quad flag bits 16 and 32 flip the part itself; XOR with the animator's flip combines
            // both into an index for FlagTable.transforms.
            int flipKey = flipBits ^ flip;

            // Flag bits 1 and 2 negate the part offset, and bits 4 and 8 add the current frame
            // motion.
            int partX = (data[quad + 4] & 1) != 0 ? -(data[quad + 5] & 0xff) : (data[quad + 5] & 0xff);
            int partY = (data[quad + 4] & 2) != 0 ? -(data[quad + 6] & 0xff) : (data[quad + 6] & 0xff);
            if ((data[quad + 4] & 4) != 0) partX += offsetX;
            if ((data[quad + 4] & 8) != 0) partY += offsetY;

            // Flipping mirrors the part around the base point: partX 4 and width 20 at base 100
            // draw at 76, mirroring the span 104 to 124.
            int dstX = (flip & 2) != 0 ? baseX - (partX + sw) : baseX + partX;
            int dstY = (flip & 1) != 0 ? baseY - (partY + sh) : baseY + partY;

            int quadW = sw;
            int quadH = sh;
            int mirrorDx = 0;
            int mirrorDy = 0;

            // A null Graphics only measures, doubling the size for mirrored copies just as drawing
            // does.
            if (graphics == null) {
                if (sw > 0 && sh > 0) {
                    if ((data[quad + 4] & 64) != 0) {
                        mirrorDx = (flip & 2) != 0 ? -sw : sw;
                        quadW <<= 1;
                    }
                    if ((data[quad + 4] & 128) != 0) {
                        mirrorDy = (flip & 1) != 0 ? -sh : sh;
                        quadH <<= 1;
                    }
                }
            } else {
                if (sw > 0 && sh > 0) {
                    GraphicsUtil.drawImageRegion(graphics, imgs.frames[0], sx, sy, sw, sh,
                            FlagTable.transforms[flipKey], dstX, dstY);

                    // Bit 64 draws a mirrored copy beside the part, bit 128 a mirrored copy below
                    // it, and both together add a fourth copy on the diagonal.
                    if ((data[quad + 4] & 64) != 0) {
                        mirrorDx = (flip & 2) != 0 ? -sw : sw;
                        quadW <<= 1;
                        GraphicsUtil.drawImageRegion(graphics, imgs.frames[0], sx, sy, sw, sh,
                                FlagTable.transforms[flipKey ^ 2], dstX + mirrorDx, dstY);
                    }
                    if ((data[quad + 4] & 128) != 0) {
                        mirrorDy = (flip & 1) != 0 ? -sh : sh;
                        quadH <<= 1;
                        GraphicsUtil.drawImageRegion(graphics, imgs.frames[0], sx, sy, sw, sh,
                                FlagTable.transforms[flipKey ^ 1], dstX, dstY + mirrorDy);
                    }
                    if ((data[quad + 4] & 192) == 192) {
                        GraphicsUtil.drawImageRegion(graphics, imgs.frames[0], sx, sy, sw, sh,
                                FlagTable.transforms[flipKey ^ 3], dstX + mirrorDx, dstY + mirrorDy);
                    }
                }
            }

            // A copy that lands left of or above the part moves the start, so the doubled size
            // spans both copies.
            if (mirrorDx < 0) dstX += mirrorDx;
            if (mirrorDy < 0) dstY += mirrorDy;
            if (dstX < boundsX) boundsX = dstX;
            if (dstY < boundsY) boundsY = dstY;
            if (dstX + quadW > boundsW) boundsW = dstX + quadW;
            if (dstY + quadH > boundsH) boundsH = dstY + quadH;
        }
        // Until here boundsW and boundsH held the far edges rather than sizes.
        boundsW -= boundsX;
        boundsH -= boundsY;
    }

    /**
     * Returns true only while a finished non-looping animation is held at its end; ActorSprite
     * reads flags bit 1 instead.
     */
    public final boolean advanceFrame() {
        int seqCount = data[headerOffset + 1] & 0xff;
        // The duration is the info's top byte, read unsigned through >>>; a tick past it ends the
        // frame.
        int frameLimit = (frameData >>> 24) * speedScale;
        frameTick++;

        if (frameTick > frameLimit) {
            if (sequenceIndex == seqCount - 1) {
                accumX = 0;
                accumY = 0;
                // A non-looping animation at its last sequence sets the finished bit and pins the
                // tick at the limit, so every later call lands here again and returns true.
                if ((data[headerOffset] & 1) == 0) {
                    flags |= 1;
                    frameTick = frameLimit;
                    return true;
                }
                sequenceIndex = 0;

                int entry = headerOffset + 2;
                frameOffset = headerOffset + ((data[entry + 1] & 0xff) << 8) + (data[entry] & 0xff);
                animFlags = data[frameOffset];
                frameTable = frameOffset + 4;
                vertexTable = frameTable + (data[frameOffset + 1] & 0xff) * 9;
                anchorTable = vertexTable + (data[frameOffset + 2] & 0xff) * 5;
                // frameData briefly holds the offset of the frame info before it is replaced by
                // the info itself.
                frameData = anchorTable + (data[frameOffset + 3] & 0xff) * 3;

                if ((animFlags & 2) != 0) {
                    frameData = (data[frameData] << 24)
                               + (data[frameData + 1] << 16)
                               + ((data[frameData + 2] & 0xff) << 8)
                               + (data[frameData + 3] & 0xff);
                } else {
                    frameData = 16777216;
                }
            } else {
                sequenceIndex++;
                int entry = headerOffset + 2 + (sequenceIndex << 1);
                frameOffset = headerOffset + ((data[entry + 1] & 0xff) << 8) + (data[entry] & 0xff);
                animFlags = data[frameOffset];
                frameTable = frameOffset + 4;
                vertexTable = frameTable + (data[frameOffset + 1] & 0xff) * 9;
                anchorTable = vertexTable + (data[frameOffset + 2] & 0xff) * 5;
                frameData = anchorTable + (data[frameOffset + 3] & 0xff) * 3;

                if ((animFlags & 2) != 0) {
                    frameData = (data[frameData] << 24)
                               + (data[frameData + 1] << 16)
                               + ((data[frameData + 2] & 0xff) << 8)
                               + (data[frameData + 3] & 0xff);
                } else {
                    frameData = 16777216;
                }
            }
            frameTick = 1;
            offsetY = 0;
            offsetX = 0;
            computeTransforms(true);
        } else {
            // Within a frame, the info's two low bytes are signed per-tick motion; offsetX and
            // offsetY move parts, while the summed values carry the flip sign for the origin
            // boxes.
            if ((animFlags & 2) != 0) {
                byte dx = (byte) (frameData >> 8);
                byte dy = (byte) frameData;
                offsetX += dx;
                offsetY += dy;
                accumX += (flip & 2) != 0 ? -dx : dx;
                accumY += (flip & 1) != 0 ? -dy : dy;
            }
            // Origin boxes are rebuilt only when one follows the summed motion; vertex 0 and
            // anchor 0 are redone regardless.
            computeTransforms((flags & (8 | 16)) != 0);
        }
        return false;
    }

    public final void computeTransforms(boolean apply) {
        // Does nothing until an animation is selected.
        if (headerOffset == -1) return;

        // With apply false the origin boxes keep their last values.
        if (apply) {
            for (int pass = 0; pass < 2; pass++) {
                int accX, accY;
                int enabled;
                if (pass == 0) {
                    enabled = (flags & 2) != 0 ? 1 : 0;
                    accX = 0;
                    accY = 0;
                    int cursor = originAOffset;
                    if (enabled != 0) {
                        if ((data[cursor] & 4) != 0) accX = accumX;
                        if ((data[cursor] & 8) != 0) accY = accumY;
                    }
                    int poseOff = 0;
                    int ox, oy, width, height;
                    if (enabled != 0) {
                        byte fl;
                        // Origin record: flag byte (1 and 2 negate x and y, 4 and 8 add the summed
                        // motion), x, y, then halved width and height.
                        ox = ((fl = data[cursor++]) & 1) != 0 ? -(data[cursor++] & 0xff) : data[cursor++] & 0xff;
                        ox += accX;
                        oy = (fl & 2) != 0 ? -(data[cursor++] & 0xff) : data[cursor++] & 0xff;
                        oy += accY;
                        width = (data[cursor++] & 0xff) << 1;
                        height = (data[cursor] & 0xff) << 1;
                    } else {
                        // A missing origin leaves an all-zero box.
                        width=0;height=0;ox=0;oy=0;
                    }
                    pose[poseOff]         = ox << 8;
                    pose[poseOff + 1]     = oy << 8;
                    pose[poseOff + 2]     = (ox + width) << 8;
                    pose[poseOff + 3]     = (oy + height) << 8;

                    // A horizontal flip mirrors the box and keeps left below right: left 2 and
                    // right 10 become left -10 and right -2.
                    if ((flip & 2) != 0) {
                        int swap = pose[poseOff + 2];
                        pose[poseOff + 2] = -pose[poseOff];
                        pose[poseOff] = -swap;
                    }
                    if ((flip & 1) != 0) {
                        int swap = pose[poseOff + 3];
                        pose[poseOff + 3] = -pose[poseOff + 1];
                        pose[poseOff + 1] = -swap;
                    }
                } else {
                    enabled = (flags & 4) != 0 ? 1 : 0;
                    accX = 0;
                    accY = 0;
                    int cursor = originBOffset;
                    if (enabled != 0) {
                        if ((data[cursor] & 4) != 0) accX = accumX;
                        if ((data[cursor] & 8) != 0) accY = accumY;
                    }
                    int poseOff = 4;
                    int ox, oy, width, height;
                    if (enabled != 0) {
                        byte fl;
                        ox = ((fl = data[cursor++]) & 1) != 0 ? -(data[cursor++] & 0xff) : data[cursor++] & 0xff;
                        ox += accX;
                        oy = (fl & 2) != 0 ? -(data[cursor++] & 0xff) : data[cursor++] & 0xff;
                        oy += accY;
                        width = (data[cursor++] & 0xff) << 1;
                        height = (data[cursor] & 0xff) << 1;
                    } else {
                        width=0;height=0;ox=0;oy=0;
                    }
                    pose[poseOff]         = ox << 8;
                    pose[poseOff + 1]     = oy << 8;
                    pose[poseOff + 2]     = (ox + width) << 8;
                    pose[poseOff + 3]     = (oy + height) << 8;

                    if ((flip & 2) != 0) {
                        int swap = pose[poseOff + 2];
                        pose[poseOff + 2] = -pose[poseOff];
                        pose[poseOff] = -swap;
                    }
                    if ((flip & 1) != 0) {
                        int swap = pose[poseOff + 3];
                        pose[poseOff + 3] = -pose[poseOff + 1];
                        pose[poseOff + 1] = -swap;
                    }
                }
            }
        }

        // Vertex 0 and anchor 0 can follow per-tick motion, so they are refreshed on every call.
        getVertex(0, pose, 8);
        int anchor = getAnchor(0);
        pose[12] = (anchor >> 16) << 8;
        pose[13] = ((short) anchor) << 8;
    }

    public final boolean getVertex(int index, int[] out, int outBase) {
        // Needs frame flag 4 and an index below the vertex count; otherwise the four slots are
        // zeroed and false is returned.
        if ((data[frameOffset] & 4) != 0 && index < (data[frameOffset + 2] & 0xff)) {
            int pos = vertexTable + index * 5;
            byte fl;
            // Vertex record: flag byte, x, y, then halved width and height; flag bits 4 and 8 add
            // the current motion.
            int dxo = ((fl = data[pos++]) & 4) != 0 ? offsetX : 0;
            int dyo = (fl & 8) != 0 ? offsetY : 0;
            out[outBase] = dxo + ((fl & 1) != 0 ? -(data[pos++] & 0xff) : data[pos++] & 0xff);
            out[outBase + 1] = dyo + ((fl & 2) != 0 ? -(data[pos++] & 0xff) : data[pos++] & 0xff);
            // Right and bottom are summed in whole pixels before left and top are shifted to 8.8.
            out[outBase + 2] = (out[outBase] + ((data[pos++] & 0xff) << 1)) << 8;
            out[outBase + 3] = (out[outBase + 1] + ((data[pos] & 0xff) << 1)) << 8;
            out[outBase] <<= 8;
            out[outBase + 1] <<= 8;
            if ((flip & 2) != 0) {
                int swap = out[outBase + 2];
                out[outBase + 2] = -out[outBase];
                out[outBase] = -swap;
            }
            if ((flip & 1) != 0) {
                int swap = out[outBase + 3];
                out[outBase + 3] = -out[outBase + 1];
                out[outBase + 1] = -swap;
            }
            return true;
        }
        for (int slot = outBase; slot < outBase + 4; slot++) out[slot] = 0;
        return false;
    }

    // Returns the anchor packed as x in the high 16 bits and y in the low 16 bits
    public final int getAnchor(int index) {
        // Anchor record: flag byte, x, y; without frame flag 8 or with too high an index the
        // result is 0, the same as an anchor at 0,0.
        if ((data[frameOffset] & 8) != 0 && index < (data[frameOffset + 3] & 0xff)) {
            int pos = anchorTable + index * 3;
            byte fl;
            int dxo = ((fl = data[pos++]) & 4) != 0 ? offsetX : 0;
            int dyo = (fl & 8) != 0 ? offsetY : 0;
            // The short casts keep each coordinate to 16 bits so both fit in one int.
            int ax = (short)(dxo + ((fl & 1) != 0 ? -(data[pos++] & 0xff) : data[pos++] & 0xff));
            int ay = (short)(dyo + ((fl & 2) != 0 ? -(data[pos] & 0xff) : data[pos] & 0xff));
            if ((flip & 2) != 0) ax = -ax;
            if ((flip & 1) != 0) ay = -ay;
            return ((ax & 0xffff) << 16) | (ay & 0xffff);
        }
        return 0;
    }
}
