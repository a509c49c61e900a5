import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    private static Image backImage;
    public static int modeA = 1;

    public static int modeB = 2;


    public static int modeNone = 0;

    public static int MODE_NONE = 0;



    static int selectedIndex;

    static int cursorPos;

    static int actionCounterPhase;

    static int scrollX;

    static int scrollY;

    static int levelIndex;

    static int cashAmount;

    static boolean bonusActive;

    static long[] timestamps;

    static String[] highScoreNames;

    static Sprite ballSprite;

    static Sprite creditsMenu;

    static Sprite[] actors;

    static Sprite cursorSprite;


    static Sprite ball;

    static int tickCount;

    static long elapsedTime;

    static boolean paused;

    static int cursorY;

    static int cameraX2;

    static int bufferLen;

    static long ballTimer;

    static long nudgeTimer;

    static int combo;

    static byte[] angleTableA;

    static int[] colorSteps;

    static int bonusValue;

    static byte[] angleTableB;

    static int[] curvePoints;

    static long[] prices;

    static byte difficulty2;

    static int flags;

    static int directionSign;

    static int bonusLevel;

    static byte endCounter;

    static byte levelBonus;

    static Vector activeBalls;

    static byte hintIndex;

    static boolean bossAlive;

    static boolean pendingFlag;

    static int attemptCount;

    static boolean kickerActive;

    static int bumperHits;

    static boolean isMultiball;

    static int countdown;

    static long ballPhysicsTime;

    static int chimeIndex;

    static int[][] ballStates;

    static int slotCount;

    static int menuOffset;

    static int animCounter;

    static int actorCount;

    static int[] actorMode;

    static int[] actorPhase;

    static int[] posX;

    static int[] posY;

    static int[] speed;

    static int[] actorSpeed;

    static int[] actorVelocityX;

    static int[] actorVelocityY;

    static int[] dirtyIndices;

    static int dirtyCount;

    static char[] charBuffer;

    static byte[][] chunkData;

    static int[] spriteOffsets;

    static int blendFactor;

    static int cooldownE;

    static int cooldownF;

    static int contactX;

    static int contactY;

    static byte[] objectSide;

    static byte[] objectKind;

    static boolean scoreWonFlag;

    static boolean bonusDone;

    static int scrollSpeed;


    static int scrollDir;

    static long lastInputTime;

    static int fadeStep;

    static int fadeTarget;

    static int fadeMode;

    static int fadeSpeed;

    static byte[][] strings;

    static int textCount;

    static Image[] images;

    static int savedLevel;

    static InputStream audioStream;

    static int cameraX;

    static int cameraY;

    static int drawCol;

    static int gameState;

    static long clock;

    static Graphics graphics;

    static boolean musicEnabled;




    private static void drawLayers(boolean withActors, boolean skipPanels) {
        if (actorCount == 0 || gameState != 63) {
            resetDirections();
        }
        for (int layer = 0; layer < animCounter; layer++) {
            if (gameState != 36 && layer == 1) {

                // This is scrollX / 1000 as an 8.8 fraction. After scaleValue, cashAmount is 24960
                // times that fraction and the gauge is up to 14 pixels high; a value of 128 gives
                // cashAmount 12480 and a height of 7.
                drawCol = (scrollX << 8) / 1000;
                drawCol = scaleValue(drawCol, 8);
                cashAmount = 24960 * drawCol >> 8;
                drawCol = drawCol * 14 >> 8;




                // drawSprites for this layer also runs under this 5 by 14 window; the play-area
                // clip is restored only after it.
                graphics.clipRect(120 - cameraX + 0 + 1, 192 - cameraY + 19 + 2, 5, 14);


                ballSprite.drawPart(63 - cameraX + 0 + 1 - 2, 105 - cameraY + 19 + 2 + drawCol - 20, 1, 2, 31, 0);
            }

            drawSprites(layer);
            graphics.setClip(1, 19, 126, 132);
            drawTiles(layer, skipPanels);
            if (layer == 1 && (flags & 512) != 0) {
                updateSnake();
            }
            if (withActors) {
                for (int actorIndex = 0; actorIndex < actorCount; actorIndex++) {
                    // posY is in 1/64 pixel units, and objects with y below 284 are not drawn.
                    if (actorMode[actorIndex] == layer && posY[actorIndex] >> 6 <= 284) {

                        drawActor(actorIndex);
                    }
                }
            }

            if (gameState != 59 && !skipPanels) {
                if (creditsMenu.entranceChecked) {
                    creditsMenu.animate(colorSteps[0]);
                }
                if (cursorSprite.entranceChecked) {
                    cursorSprite.animate(colorSteps[1]);
                }
            }
        }

        // Draws the 1-pixel line at y 151 under the play area, then restores the play-area clip
        // for later drawing.
        graphics.setClip(0, 151, 128, 1);
        graphics.setColor(0);
        graphics.drawLine(0, 151, 128, 151);
        graphics.setClip(1, 19, 126, 132);
    }


    private static void drawFrame2(boolean withActors) {
        drawLayers(withActors, false);
    }


    /**
     * spriteOffsets holds an (x, y) base per object type. The segment runs from that base by 32
     * times the lookup at index 22 for type 0, 40 for type 1 and 106 for any other type.
     */
    private static void placeObject(int objType, int index) {
        int slot = objType << 1;
        int baseX = spriteOffsets[slot + 0];
        int baseY = spriteOffsets[slot + 1];

        int frame = 22;
        if (objType != 0) {
            frame = 106;
        }
        if (objType == 1) {
            frame = 40;
        }

        int targetX = baseX + 32 * sinLookup(frame);
        int targetY = baseY + 32 * cosLookup(frame);

        computeContact(posX[index], posY[index], baseX, baseY, targetX, targetY, objType);
        objectSide[index] = (byte) blendFactor;
        objectKind[index] = (byte) objType;
    }


    // Projects point (x1, y1) onto the segment (x2, y2)-(x3, y3) in 8.8 fixed point;
    // the clamped fraction goes to blendFactor and, inside the segment, the contact point is stored.
    private static void computeContact(int x1, int y1, int x2, int y2, int x3, int y3, int kind) {

        // Coordinates are scaled by 4 before the fixed-point math, so contactX and contactY come
        // out at 4 times the input units.
        int ax = x2 << 2;
        int ay = y2 << 2;
        int bx2 = x3 << 2;
        int by2 = y3 << 2;
        int cx = x1 << 2;
        int cy = y1 << 2;

        int[] seg = { bx2 - ax, by2 - ay };
        int[] rel = { ax - cx, ay - cy };

        int t;
        // t is the projection fraction in 1/256 units, -(seg·rel) / |seg|², with each product
        // shifted down by 8 before summing. The two segment ends must differ or the divisor is 0.
        // Example: seg (400, 0) and rel (-200, 0) give t = 128, the midpoint.
        if ((t = -((seg[0] * rel[0] >> 8) + (seg[1] * rel[1] >> 8) << 8) / ((seg[0] * seg[0] >> 8) + (seg[1] * seg[1] >> 8))) > 256) {
            t = 256;
        }
        if (t < 0) {
            t = 0;
        }
        blendFactor = t;
        // After clamping, t is never negative, so this only excludes t = 256; at the far end
        // contactX, contactY, cooldownE and cooldownF keep their values from the previous call.
        if (t >= 0 && t < 256) {

            contactX = ax + (t * seg[0] >> 8);
            contactY = ay + (t * seg[1] >> 8);


            // curvePoints holds one pair per kind: pair kind gives the range for cooldownE, pair
            // kind + 4 the range for cooldownF. Each is interpolated by t; a pair (10, 30) with t
            // = 128 gives 20.
            int c1x = curvePoints[(kind << 1) + 0];
            int c1y = curvePoints[(kind << 1) + 1];
            int c2x = curvePoints[(kind + 4 << 1) + 0];
            int c2y = curvePoints[(kind + 4 << 1) + 1];
            cooldownE = c1x + ((c1y - c1x) * t >> 8);
            cooldownF = c2x + ((c2y - c2x) * t >> 8);
        }
    }


    /**
     * Starts a camera shake of range 10 horizontally and 1 vertically for 100 clock units, with
     * its side chosen by step. The shake is set even while paused, but the velocity change is not
     * applied.
     */
    private static void stepPhysics(int step) {
        setScrollParams(10, 1, 100, step);
        if (paused) {
            return;
        }
        for (int i = 0; i < actorCount; i++) {
            actorVelocityY[i] -= 5120;
            actorVelocityX[i] += 2560 * step;
            updateVelocity(i);
        }
        elapsedTime = 0L;
        tickCount++;
        // Each flag is raised only on the call where tickCount becomes exactly 2 or exactly 3.
        if (tickCount == 2) {
            scoreWonFlag = true;
        }
        if (tickCount == 3) {
            bonusDone = true;
        }
    }


    /**
     * At most 4 objects exist, and any further spawn is dropped without notice.
     */
    private static void spawnObject(int mode, int phase, int x, int y, int speedValue, int actorSpeedValue) {
        if (actorCount >= 4) {
            return;
        }
        addObject(mode, phase, x, y, speedValue, actorSpeedValue, actorCount);
    }


    /**
     * actorCount grows whatever index is given, so callers append by passing actorCount.
     */
    private static void addObject(int mode, int phase, int x, int y, int speedValue, int actorSpeedValue, int index) {
        if (index >= 4) {
            return;
        }
        if ((flags & 4) != 0) {
            actors[index].animate(0);
        }
        actorMode[index] = mode;
        actorPhase[index] = phase;
        posX[index] = x;
        posY[index] = y;
        speed[index] = speedValue;
        actorSpeed[index] = actorSpeedValue;
        applyPolar(index);
        actorCount++;
    }

    /**
     * Only a repeat of the most recent index is ignored. The same index marked again later is
     * stored twice.
     */
    private static void markDirty(int index) {
        if (dirtyCount > 0 && dirtyIndices[dirtyCount - 1] == index) {
            return;
        }
        dirtyIndices[dirtyCount++] = index;
    }

    // Removes the marked objects by moving the last object into each freed slot.
    private static void flushDirty() {
        for (int d = 0; d < dirtyCount; d++) {
            int idx;

            if ((idx = dirtyIndices[d]) < actorCount - 1) {
                actorMode[idx] = actorMode[actorCount - 1];
                actorPhase[idx] = actorPhase[actorCount - 1];
                posX[idx] = posX[actorCount - 1];
                posY[idx] = posY[actorCount - 1];
                speed[idx] = speed[actorCount - 1];
                actorSpeed[idx] = actorSpeed[actorCount - 1];
                actorVelocityX[idx] = actorVelocityX[actorCount - 1];
                actorVelocityY[idx] = actorVelocityY[actorCount - 1];
                for (int k = 0; k < 3; k++) {
                    ballStates[idx][k] = ballStates[actorCount - 1][k];
                }
            }
            actorCount--;
        }
        dirtyCount = 0;
    }


    /**
     * Sets both the goal and the current view to 74, so the next update has nothing to ease
     * toward.
     */
    private static boolean resetCamera() {
        scrollSpeed = 74;
        scrollDir = 74;
        return true;
    }


    private static void startScroll(int step, int target, int duration) {
        setScrollParams(step, target, duration, 0);
    }


    private static void setScrollParams(int step, int target, int duration, int mode) {
        lastInputTime = clock + duration;
        fadeStep = step;
        fadeTarget = target;
        fadeMode = mode;
    }


    private static void updateCamera() {
        if (actorCount > 0) {
            int target;
            // With several balls and flag bit 4 clear, the view follows the largest y of all
            // balls; otherwise it follows ball 0. posY is in 1/64 pixel units.
            if (actorCount > 1 && (flags & 4) == 0) {
                target = posY[0] >> 6;
                for (int k = 1; k < actorCount; k++) {
                    target = Math.max(posY[k] >> 6, target);
                }
            }
            else {

                target = posY[0] >> 6;
            }
            // This runs only when ball 0 has moved since the last call, because fadeSpeed keeps
            // its previous posY.
            if (posY[0] != fadeSpeed) {
                int lo;
                int hi;
                // Dead zone: a target between scrollSpeed + 40 and scrollSpeed + 92 leaves the
                // goal alone. Outside it, the goal shifts by the overshoot and is then clamped to
                // 2..77.
                if (target > scrollSpeed + 132 - 88 + 48) {
                    lo = target;
                    hi = scrollSpeed + 132 - 88 + 48;
                    scrollSpeed += lo - hi;
                }
                else if (target < scrollSpeed + 88 - 48) {
                    lo = target;
                    hi = scrollSpeed + 88 - 48;
                    scrollSpeed += lo - hi;
                }
                int clampTo;
                if (scrollSpeed > 77) {
                    clampTo = 77;
                    scrollSpeed = clampTo;
                }
                else if (scrollSpeed < 2) {
                    clampTo = 2;
                    scrollSpeed = clampTo;
                }
                // The blend weights are 102/256 for the goal and 154/256 for the current view. For
                // example, goal 77 and view 2 give 31, a step of 29 that is cut to 8.
                int mixed;
                int diff;
                int limit;
                // Eases the view toward the target, at most 8 pixels per frame.
                if ((diff = (mixed = (scrollSpeed * 102 + scrollDir * 154) >> 8) - scrollDir) < -8) {
                    limit = -8;
                    diff = limit;
                }
                else if (diff > 8) {
                    limit = 8;
                    diff = limit;
                }

                scrollDir += diff;
            }
        }
        int camY;
        // While a shake lasts, fadeMode 0 spreads cameraX both ways, 1 gives only positive offsets
        // and -1 only negative ones. Any other mode leaves cameraX as it was. The vertical jitter
        // is ±fadeTarget.
        if (clock < lastInputTime) {


            int offX = 0;
            int argA = 0;
            int argB = 0;
            if (fadeMode == 0) {
                offX = 0;
                argA = -fadeStep;
                argB = fadeStep;
                cameraX = offX + randomRange(argA, argB);
            }
            else if (fadeMode == 1) {
                offX = 0;
                argA = 0;
                argB = fadeStep;
                cameraX = offX + randomRange(argA, argB);
            }
            else if (fadeMode == -1) {
                offX = 0;
                argA = -fadeStep;
                argB = 0;
                cameraX = offX + randomRange(argA, argB);
            }
            camY = scrollDir + randomRange(-fadeTarget, fadeTarget);
        }
        else {
            cameraX = 0;
            camY = scrollDir;
        }
        cameraY = camY;
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY > 73) {
            cameraY = 74;
        }
        // Stored for the moved check at the top of the next call.
        fadeSpeed = posY[0];
    }


    /**
     * Pack format is a 16-bit little-endian count, then for each string a 16-bit little-endian
     * length followed by that many bytes. A read error ends loading without notice and leaves the
     * later entries null; the pack is still closed.
     */
    private static void loadText(int index) {
        openPak("/TEXT_EN.pak");
        openPack(index);
        try {
            short count = (short) (audioStream.read() & 0xff | (audioStream.read() & 0xff) << 8);
            if (strings != null) {
                for (int i = 0; i < textCount; i++) {

                    strings[i] = null;
                }
                strings = (byte[][]) null;
            }
            textCount = count;
            if (strings != null) {
                strings = (byte[][]) null;
            }
            strings = new byte[textCount][];
            for (int i = 0; i < textCount; i++) {
                short len = (short) (audioStream.read() & 0xff | (audioStream.read() & 0xff) << 8);
                if (strings[i] != null) {

                    strings[i] = null;
                }
                strings[i] = new byte[len];
                audioStream.read(strings[i], 0, len);
            }
        }
        catch (Exception ex) {}
        closePack();
        System.gc();
    }


    // Reads a big-endian long.
    private static long readLong(byte[] data, int pos) {
        long part1;
        long part2;
        long part3;
        long part4;
        long part5;
        long part6;
        long part7;
        long part8;
        return part8 = (part7 = (part6 = (part5 = (part4 = (part3 = (part2 = (part1 = (long) (data[pos + 0] & 255) << 56) | (long) (data[pos + 1] & 255) << 48) | (long) (data[pos + 2] & 255) << 40) | (long) (data[pos + 3] & 255) << 32) | (long) (data[pos + 4] & 255) << 24) | (long) (data[pos + 5] & 255) << 16) | (long) (data[pos + 6] & 255) << 8) | (long) (data[pos + 7] & 255);
    }


    private static boolean clearRecordSlot(int slot) {
        Object marker1 = null;
        RecordStore store;
        try {
            // The first record returned by the enumeration is taken as the save record.
            RecordEnumeration enumeration = (store = RecordStore.openRecordStore("KingKongPinball", true)).enumerateRecords(null, null, false);
            Object marker2 = null;
            int nextRecordId = enumeration.nextRecordId();
            byte[] record = store.getRecord(nextRecordId);
            int i2;
            int i3;
            // Same slot layout as accessRecords, so slot 2 starts at 345. Only the first 87 bytes
            // of the slot are zeroed.
            int base = (i3 = (i2 = slot - 1) * 119) + 226;
            for (int i5 = 0; i5 < 87; i5++) {
                record[i5 + base] = 0;
            }

            if (enumeration.hasNextElement()) {
                store.setRecord(nextRecordId, record, 0, record.length);
            }
        }
        catch (Exception ex) {
            return false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        }
        catch (Exception ex) {}
        System.gc();
        return true;
    }


    /**
     * Field order here must match readSaveData byte for byte, and multi-byte values are
     * big-endian. Returns the offset just past the last byte written.
     */
    private static int writeSaveData(byte[] data, int pos) {
        data[pos] = (byte) (countdown >>> 24);
        data[pos + 1] = (byte) (countdown >>> 16);
        data[pos + 2] = (byte) (countdown >>> 8);
        data[pos + 3] = (byte) (countdown & 255);
        pos += 4;
        data[pos + 0] = (byte) (int) (ballPhysicsTime >>> 56);
        data[pos + 1] = (byte) (int) (ballPhysicsTime >>> 48);
        data[pos + 2] = (byte) (int) (ballPhysicsTime >>> 40);
        data[pos + 3] = (byte) (int) (ballPhysicsTime >>> 32);
        data[pos + 4] = (byte) (int) (ballPhysicsTime >>> 24);
        data[pos + 5] = (byte) (int) (ballPhysicsTime >>> 16);
        data[pos + 6] = (byte) (int) (ballPhysicsTime >>> 8);
        data[pos + 7] = (byte) (int) (ballPhysicsTime & 255L);
        pos += 8;
        data[pos++] = endCounter;
        data[pos] = difficulty2;
        pos++;
        for (int i2 = 0; i2 < 7; i2++) {
            data[pos + 0] = (byte) (int) (prices[i2] >>> 56);
            data[pos + 1] = (byte) (int) (prices[i2] >>> 48);
            data[pos + 2] = (byte) (int) (prices[i2] >>> 40);
            data[pos + 3] = (byte) (int) (prices[i2] >>> 32);
            data[pos + 4] = (byte) (int) (prices[i2] >>> 24);
            data[pos + 5] = (byte) (int) (prices[i2] >>> 16);
            data[pos + 6] = (byte) (int) (prices[i2] >>> 8);
            data[pos + 7] = (byte) (int) (prices[i2] & 255L);
            pos += 8;
        }
        data[pos++] = levelBonus;

        int afterBuf = writeBuffer(data, writeSlots(data, pos));
        data[afterBuf++] = pendingFlag ? (byte) 1 : (byte) 0;
        data[afterBuf++] = kickerActive ? (byte) 1 : (byte) 0;
        data[afterBuf] = (byte) (attemptCount >>> 24);
        data[afterBuf + 1] = (byte) (attemptCount >>> 16);
        data[afterBuf + 2] = (byte) (attemptCount >>> 8);
        data[afterBuf + 3] = (byte) (attemptCount & 255);
        afterBuf += 4;
        data[afterBuf++] = isMultiball ? (byte) 1 : (byte) 0;
        data[afterBuf] = (byte) (bumperHits >>> 24);
        data[afterBuf + 1] = (byte) (bumperHits >>> 16);
        data[afterBuf + 2] = (byte) (bumperHits >>> 8);
        data[afterBuf + 3] = (byte) (bumperHits & 255);
        afterBuf += 4;

        int afterFlags = writeFlags(data, afterBuf);
        data[afterFlags++] = bossAlive ? (byte) 1 : (byte) 0;
        // Reserved byte, always written as 0; readSaveData skips it.
        data[afterFlags++] = 0;
        data[afterFlags++] = hintIndex;
        int end;
        return end = writeFlags2(data, afterFlags);
    }



    /**
     * Reads the fields written by writeSaveData, in the same order, and returns the offset just
     * past them.
     */
    private static int readSaveData(byte[] data, int pos) {
        int i2;
        int i3;
        int i4;
        int i5;
        countdown = (byte) (i5 = (i4 = (i3 = (i2 = (data[pos] & 0xff) << 24) | (data[pos + 1] & 0xff) << 16) | (data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff));
        pos += 4;
        ballPhysicsTime = readLong(data, pos);
        pos += 8;
        endCounter = data[pos++];
        difficulty2 = data[pos];
        pos++;
        for (int i6 = 0; i6 < 7; i6++) {

            prices[i6] = readLong(data, pos);
            pos += 8;
        }

        levelBonus = data[pos++];
        int f1 = readBuffer(data, readSlots(data, pos));
        pendingFlag = data[f1++] == 1;
        kickerActive = data[f1++] == 1;
        int i6;
        int i7;
        int i8;
        int i9;
        attemptCount = (byte) (i9 = (i8 = (i7 = (i6 = (data[f1] & 0xff) << 24) | (data[f1 + 1] & 0xff) << 16) | (data[f1 + 2] & 0xff) << 8) | (data[f1 + 3] & 0xff));
        f1 += 4;
        isMultiball = data[f1++] == 1;
        int i10;
        int i11;
        int i12;
        int i13;
        bumperHits = (byte) (i13 = (i12 = (i11 = (i10 = (data[f1] & 0xff) << 24) | (data[f1 + 1] & 0xff) << 16) | (data[f1 + 2] & 0xff) << 8) | (data[f1 + 3] & 0xff));
        f1 += 4;

        int h1 = readFlags(data, f1);
        bossAlive = data[h1++] == 1;
        // Skips the reserved byte that writeSaveData writes as 0.
        h1++;
        hintIndex = data[h1++];
        int j1;
        return j1 = readFlags2(data, h1);
    }


    // Saves or loads the settings, high scores and, unless slot is -1, one game slot;
    // on any failure the store is deleted and rewritten with defaults.
    private static void accessRecords(boolean save, int slot) {
        byte[] nameBuf = { 0, 0, 0 };
        RecordStore store = null;
        int failed = 0;
        if (save) {

            try {
                store = RecordStore.openRecordStore("KingKongPinball", true);
                byte[] bs2 = null;
                try {
                    bs2 = store.getRecord(1);
                }
                catch (Exception ex) {}
                if (bs2 == null) {


                    // A new record is created at 464 bytes, the smallest length the load path
                    // accepts.
                    bs2 = new byte[464];
                }
                bs2[0] = (byte) savedLevel;
                bs2[1] = (byte) (musicEnabled ? 1 : 0);
                for (int i3 = 0; i3 < 3; i3++) {
                    // Three 8-byte big-endian scores fill bytes 2 to 25, directly before
                    // nudgeTimer at 26.
                    bs2[2 + i3 * 8] = (byte) (int) (timestamps[i3] >>> 56);
                    bs2[2 + i3 * 8 + 1] = (byte) (int) (timestamps[i3] >>> 48);
                    bs2[2 + i3 * 8 + 2] = (byte) (int) (timestamps[i3] >>> 40);
                    bs2[2 + i3 * 8 + 3] = (byte) (int) (timestamps[i3] >>> 32);
                    bs2[2 + i3 * 8 + 4] = (byte) (int) (timestamps[i3] >>> 24);
                    bs2[2 + i3 * 8 + 5] = (byte) (int) (timestamps[i3] >>> 16);
                    bs2[2 + i3 * 8 + 6] = (byte) (int) (timestamps[i3] >>> 8);
                    bs2[2 + i3 * 8 + 7] = (byte) (int) (timestamps[i3] & 255L);
                }

                for (int i3 = 0; i3 < 3; i3++) {
                    // The names sit at 208, 211 and 214, three bytes each. Every name must have at
                    // least three characters, and only the low byte of each char is stored.
                    int i4 = 208 + i3 * 3;
                    for (int i5 = 0; i5 < 3; i5++) {
                        bs2[i4 + i5] = (byte) highScoreNames[i3].charAt(i5);
                    }

                }
                bs2[26] = (byte) (int) (nudgeTimer >>> 56);
                bs2[27] = (byte) (int) (nudgeTimer >>> 48);
                bs2[28] = (byte) (int) (nudgeTimer >>> 40);
                bs2[29] = (byte) (int) (nudgeTimer >>> 32);
                bs2[30] = (byte) (int) (nudgeTimer >>> 24);
                bs2[31] = (byte) (int) (nudgeTimer >>> 16);
                bs2[32] = (byte) (int) (nudgeTimer >>> 8);
                bs2[33] = (byte) (int) (nudgeTimer & 255L);
                if (slot != -1) {
                    int i3;
                    int i4;
                    // Each slot takes 119 bytes after a 226-byte header, numbered from 1. The
                    // 464-byte record therefore holds exactly slots 1 and 2 (226 + 2 * 119 = 464).
                    writeSaveData(bs2, writeOptions(bs2, (i4 = (i3 = slot - 1) * 119) + 226));
                }
                // An empty store gets its first record added; otherwise record 1 is overwritten,
                // matching the load path, which always reads record id 1.
                if (store.getNumRecords() == 0) {
                    store.addRecord(bs2, 0, bs2.length);
                }
                else {
                    store.setRecord(1, bs2, 0, bs2.length);
                }
                store.closeRecordStore();
                store = null;
                System.gc();
            }
            catch (Exception ex) {
                failed = 1;
            }
        }
        else {

            try {
                if ((store = RecordStore.openRecordStore("KingKongPinball", true)).getNumRecords() == 0) {

                    failed = 1;
                }
                else {
                    byte[] record;
                    // A record shorter than the full layout is deleted and treated as a failed
                    // load.
                    if ((record = store.getRecord(1)).length < 464) {

                        store.deleteRecord(1);
                        failed = 1;
                    }
                    else {
                        savedLevel = record[0] & 0xff;
                        musicEnabled = record[1] == 1;
                        for (int i3 = 0; i3 < 3; i3++) {
                            timestamps[i3] = readLong(record, 2 + i3 * 8);
                        }

                        for (int i3 = 0; i3 < 3; i3++) {
                            int i4 = 208 + i3 * 3;
                            for (int i5 = 0; i5 < 3; i5++) {
                                nameBuf[i5] = record[i4 + i5];
                            }

                            if (highScoreNames[i3] != null) {

                                highScoreNames[i3] = null;
                            }
                            highScoreNames[i3] = new String(nameBuf);
                        }

                        nudgeTimer = readLong(record, 26);
                        if (slot != -1) {
                            int i3;
                            int i4;
                            readSaveData(record, readOptions(record, (i4 = (i3 = slot - 1) * 119) + 226));
                        }
                    }

                }
                store.closeRecordStore();
                store = null;
                System.gc();
            }
            catch (Exception ex) {
                failed = 1;
            }
        }
        // The store is deleted only if it was opened. The defaults below are then saved as a fresh
        // store with no game slot.
        if (failed != 0) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore("KingKongPinball");
                }
            }
            catch (Exception ex) {}
            savedLevel = 99;
            musicEnabled = true;
            timestamps[0] = 1250000L;
            timestamps[1] = 10000000L;
            timestamps[2] = 35000000L;
            highScoreNames[0] = null;
            highScoreNames[1] = null;
            highScoreNames[2] = null;
            System.gc();
            highScoreNames[0] = new String("AAA");
            highScoreNames[1] = new String("BBB");
            highScoreNames[2] = new String("CCC");
            accessRecords(true, -1);
        }
    }


    private static void unloadImage(int index) {
        if (images[index] != null) {
            images[index] = null;
            System.gc();
        }
    }


    private static int drawText(String text, int x, int y, int color) {
        return loadImage(text, x, y, color, true, true);
    }
}
