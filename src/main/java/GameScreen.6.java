import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static Image backImage;
    static Image logoImage;
    public static int modeA = 1;
    public static int modeB = 2;
    public static int modeNone = 0;
    static int selectedIndex;

    static int cursorPos;

    static int actionCounterPhase;

    static short[] shortTable;

    static int bufferPos;

    static long[] lastHitTime;

    static boolean dirtyFlag;

    static int selectedIndex2;

    static boolean flagClean;
    static boolean busy;
    static int levelIndex;
    static boolean finished;

    static int cashAmount;

    static AnimPak[] animPaks;

    static Sprite ballAnimator;

    static Sprite[] actors;

    static Sprite backgroundSprite;
    static Sprite ballMenu;
    static Sprite ball;
    static Sprite bitmapDrawer;
    static Sprite[] dialogMenus;

    static int bounceCount;
    static int delayCounter;
    static int bestPlayer;

    static int tickCount;

    static long elapsedTime;
    static boolean introDone;

    static int fadeLevel;
    static int activeMode;
    static int cameraX2;
    static boolean exitRequested3;
    static boolean extraBallGiven;
    static byte[] flagBytes;
    static boolean[] frameVisited;
    static long[] prices; // score counters, index 0 is the main score
    static byte priceMultiplier;
    static int flags; // runtime game flags (bit field)
    static int directionSign;
    static int bonusLevel;
    static boolean bonusGranted;
    static int mode;
    static byte endCounter;
    static byte bonusMode;
    static boolean[] cleared;
    static int bonusCount2;
    static int ballsRemaining;
    static int auxValue;
    static int pointsEarned;
    static int leftFlipperTicks;
    static int pendingCount;
    static byte hintIndex;
    static boolean bossAlive;
    static boolean pendingFlag;
    static int attemptCount;
    static boolean kickerActive;
    static int countedFlags;
    static int bumperHits;
    static boolean isMultiball;
    static boolean isWizard;
    static boolean lampsOn;
    static int activeCount2;
    static int selectedSlot;
    static int fuel;
    static boolean pageFlag;
    static int cooldownCount;
    static int countdown;

    static boolean[][] collisionMap;

    static int ballY;
    static int ballAngle;
    static boolean[] holes;

    static boolean allFlagsSet;

    static int gateCount;
    static boolean completed;
    static boolean dead;
    static int bumperCooldown;

    static int[] actionDelays;

    static int[] actionCounters; // per-event timers, 0 means the event fires now, -1 means off
    static boolean deferredFlag;
    static boolean autoAdvance;
    static int[] flipperAngles;
    static int[] flipperSpeeds;

    static int[] slotX;
    static int[] slotY;
    static byte[] slotStates;
    static int slotCount;
    static boolean snakeAlive;
    public static boolean exitRequested;
    static boolean musicPending;
    static String leftText;
    static String messageText;
    static long bestTime;
    static int currentPhase;
    static int cursorTarget;
    static int animCounter;
    static int actorCount;
    static int[] actorPhase;
    static int[] posX;
    static int[] posY;
    static int[] speed;
    static int[] actorSpeed;
    static int[] actorTimers;
    static long gameTimeMs;
    static Image[] images;

    static int cameraX;
    static int cameraY;
    static boolean cancelRequested;
    static int gameState;
    static long clock;
    static Graphics graphics;

    private static void updateTimers() {
        // Counts bumperCooldown down one step whenever timer 3 is off or firing. It re-arms timer
        // 3 with 2 until the count reaches zero, then turns it off.
        if (bumperCooldown > 0 && bonusCount2 == -1 && (actionCounters[3] == -1 || actionCounters[3] == 0)) { resetSlot(getAvailableCount()); if ((flags & 4) != 0) startLevelIntro(); bumperCooldown--; setTimer(3, (bumperCooldown > 0 ? 2 : -1)); }
        boolean isTwilight = isIdleState();
        if (isTwilight) { fillTiles(98, 0, 1); fillTiles(97, 0, 4); } else { fillTiles(98, 0, 4); fillTiles(97, 0, 1); }
        if (mode == 11) { if (!frameVisited[36]) { autoAdvance = true; mode = 0; } } else if (mode == 12 && !frameVisited[16]) { autoAdvance = true; mode = 0; }
        if (actionCounters[0] == 0) { if ((flags & 4) != 0) { showWait(-1); showWait(40); } else { showWait(-1); } }
        // In mode 14 the next gameState is 103 when endCounter is nonzero, else 98. Otherwise the
        // scene reloads unless bit 128 is set.
        if (actionCounters[1] == 0) { setTimer(1, -1); if (mode == 14) { mode = 0; clearStage(0); if (endCounter != 0) gameState = 103; else gameState = 98; } else if ((flags & 128) == 0) reloadScene(true); }
        if (actionCounters[5] == 0) { setTimer(5, -1); }
        if (actionCounters[4] == 0) { setTileAndFlag(16, false, true); addTagged(getText(190), true, false); clearStage(23); setTimer(4, -1); }
        // Timers 22 and 23 each re-arm only while the other is off (-1). So while fewer than 3
        // actors exist, at most one of them is pending.
        if (actionCounters[22] == 0) { if (!completed) { showTutorial(); } if (actorCount < 3 && actionCounters[23] == -1) { setTimer(22, -1); setTimer(22, 1); actionCounters[22] -= 500; } else { setTimer(22, -1); } }
        if (actionCounters[23] == 0) { if (!completed) { showTutorial(); } if (actorCount < 3 && actionCounters[22] == -1) { setTimer(23, -1); setTimer(23, 1); actionCounters[23] -= 500; } else { setTimer(23, -1); } }
        // Timer 24 always re-arms, and starts 23 only when both 22 and 23 are off.
        if (actionCounters[24] == 0) { if (actorCount < 3 && actionCounters[22] == -1 && actionCounters[23] == -1) { setTimer(23, 1); actionCounters[23] -= 500; } setTimer(24, 1); }
        if (actionCounters[18] == 0) { setTimer(18, -1); }
        if (actionCounters[19] == 0) { setTimer(19, -1); }
        if (actionCounters[11] == 0) { showPanel(0, 4, 0, false, completed); exitState(1, 0); setTimer(11, -1); }
        if (actionCounters[16] == 0) { setTimer(16, -1); bitmapDrawer.setSequence(95); }
        if (actionCounters[20] == 0) {
            // Rounds the main score up to the next multiple of 10: 1234 becomes 1240, while 1230
            // stays.
            if ((prices[0] % 10L) > 0L) { prices[0] = (prices[0] / 10L) * 10L + 10L; }
            fuel = 0; setTimer(20, -1);
        } else if (actionDelays[20] > 0) {
            // Moves a quarter of fuel into score, trimmed to a multiple of 10. Fuel 1000 pays 250
            // and leaves 750; fuel 90 pays 20. At 50 or less the timer is set to 0.
            int removed = fuel >> 2; removed -= removed % 10; addScore((long) removed, (int) priceMultiplier); fuel -= removed; if (fuel <= 50) setTimer(20, 0);
        }
        if (actionCounters[17] == 0) { setTimer(17, -1); }
        if (actionCounters[14] == 0) { setTileType(78, 4, 0); setTimer(14, -1); }
        if (actionCounters[15] == 0) { lampsOn = false; setTimer(15, -1); }
        if (actionCounters[6] == 0) { deactivateSlot(16); ballY = 0; setTimer(6, -1); }
        // -65 is ~64, which clears the bit set by enterState(64) together with timer 9.
        if (actionCounters[9] == 0) { setTimer(9, -1); flags &= -65; restoreSlots(); deactivateSlot(27); }
        if (actionCounters[10] == 0) {
            extraBallGiven = true;
            if (!completed) { fillTitleBar(6291456); setFlags(274, false, true); playTrack(7, 1, getDefaultIndex()); }
            else setFlags(264, false, true);
            setTimer(10, -1); setTimer(22, -1); setTimer(23, -1);
            // Walks down only to 1, so actor 0 is never restarted here.
            for (int actor = actorCount - 1; actor > 0; actor--) if (actors[actor].kind == 23) restartSlot(actor);
            exitState(4, 0); showWait(-1); clearStage(6);
        }
        // -33 is ~32. This clears slot 33 + ballAngle, the one enterState(32) lit.
        if (actionCounters[8] == 0) { flags &= -33; restoreSlots(); deactivateSlot(33 + ballAngle); setTimer(8, -1); }
        if (actionCounters[7] == 0) { exitState(2, 0); restoreSlots(); setTimer(7, -1); }
        if (allFlagsSet && (flags & 16) == 0 && mode != 1 && mode != 9) enterState(16);
        switch (mode) {
            case 0: case 1: case 4: case 7: case 9: case 10: case 13:
                // Lights 80 to 82 go back to 1 while still at 4 and the matching cleared entry is
                // set.
                for (int index = 0; index < 3; index++) { if (index < 3 && flagBytes[80 + index] == 4 && cleared[index]) setTileType(80 + index, 1, 0); }
                for (int index = 0; index < 3; index++) { int mapped = mapSlotIndex(23 + index); if (mapped == -1) continue; if (holes[index] && flagBytes[mapped] == 4) setTileType(mapped, 1, 0); }
                break;
            default: break;
        }
        // With more than one actor, mode is forced to 1 and the remaining steps are skipped.
        if (actorCount > 1) { mode = 1; return; }
        if ((flags & 4) != 0) return;
        // pageFlag is set by startLevelIntro. This restores pendingFlag and isMultiball from
        // kickerActive and isWizard.
        if (mode == 1 && pageFlag) { restoreSlots(); mode = 0; pageFlag = false; pendingFlag = kickerActive; isMultiball = isWizard; }
    }

    /**
     * messageId is a single flag bit from 1 to 128, and every case ORs it into flags. Timed cases
     * pair setTimer with a queueTimedEvent of the same length, and updateTimers handles the
     * expiry.
     */
    private static void enterState(int messageId) {
        switch (messageId) {
            case 1: saveSlots(); resetTiles(true); flags |= messageId; addDummy(true, 1); setTileAndFlag(3, false, true); setTileAndFlag(4, false, true); setTileAndFlag(5, false, true); setTimer(11, 60); countdown = 10; clearBuffer(); fillBuffer(4, 3); queueTimedEvent(60, 11, 124, 5, 22); completed = false; break;
            case 2: flags |= messageId; setAllFlags(8); setTileAndFlag(31, false, true); break;
            case 16: flags |= messageId; resetTiles(false); setTileAndFlag(16, false, true); showPanel(0, 16, 0, false, false); isMultiball = true; break;
            case 4: flags |= messageId; attemptCount = 0; setTileType(117, 4, 0); if (!bonusGranted) setTileType(32, 4, 0); pendingFlag = false; introDone = true; startTurn(6, 1); busy = true; actors[1].setAnimation(14); actors[1].kind = 23; actors[1].setSequence(0); extraBallGiven = false; setTimer(0, -1); deactivateSlot(29); flagClean = true; priceMultiplier = 1; break;
            case 32: saveSlots(); flags |= messageId; setTimer(8, 15); queueTimedEvent(15, 8, 136, 5, 21); for (int slot = 0; slot < ballAngle; slot++) setTileType(88 + slot, 1, 0); setTileAndFlag(33 + ballAngle, false, true); break;
            // The text choice reads cooldownCount before it is reset to 30.
            case 64: saveSlots(); flags |= messageId; setDialog(getText((cooldownCount > 1) ? 51 : 50), getText(52), 0); cooldownCount = 30; addScore(100000L, priceMultiplier); addScore(10000L, 3); addDummy(true, 1); setTileAndFlag(27, false, true); setTimer(9, 20); queueTimedEvent(20, 9, 115, 5, 21); break;
            case 8: { flags |= messageId; deactivateSlot(37); setTileAndFlag(38, false, false); startTurn(6, 2); priceMultiplier = 1; bossAlive = true; loadAnim(13, 5); drawText("/SPRITE.pak", 22, 6, 0); ballAnimator.setAnimation(13); ballAnimator.kind = 22; ballAnimator.setSequence(0); ballMenu.setAnimation(13); ballMenu.kind = 22; ballMenu.setSequence(1); activeCount2 = 0; isMultiball = true; pendingFlag = true; break; }
            case 128: flags |= messageId; showEndScreen(); addIndexed(getText(203), false, 1); setTileAndFlag(43, false, true); break;
            default: break;
        }
    }

    private static void exitState(int bit, int textId) {
        switch (bit) {
            case 16: flags &= ~bit; isMultiball = false; bumperHits = 0; deferredFlag = true; restoreWorld(); addScore(getBonusLimit(false), priceMultiplier); addScore(getBonusLimit(true), 3); grantBonus(1000); bonusMode++; reloadScene(false); resetSlot(0); mode = 0; pageFlag = false; if (currentPhase != 12) clearStage(0); drawFrame2(false); break;
            case 1: flags &= ~bit; deactivateSlot(3); deactivateSlot(4); deactivateSlot(5); writeState(); clearBuffer(); clearStage(0); break;
            case 2: setAllFlags(4); deactivateSlot(31); setTileAndFlag(32, false, false); mode = 0; flags &= ~bit; break;
            // ballAngle steps 0, 1, 2 while paying 2,000,000 and then 5,000,000 points. At 2 or
            // more, lights 88 to 90 reset and ballAngle returns to 0. Slot 33 + ballAngle is
            // cleared before the increment.
            case 32: flags &= ~bit; restoreSlots(); showText(textId, 18, 120, 18, 120); deactivateSlot(33 + ballAngle); setTimer(8, -1); clearStage(0); setTileType(103, 1, 0); if (ballAngle >= 2) { setTileType(88, 4, 0); setTileType(89, 4, 0); setTileType(90, 4, 0); setMode(0); ballAngle = 0; } else { setTileType(88 + ballAngle, 1, 0); addTagged(getText(137 + ballAngle), true, false); addScore((ballAngle == 0 ? 2000000 : 5000000), (int) priceMultiplier); ballAngle++; setTileAndFlag(36, false, false); autoAdvance = false; mode = 11; } drawFrame2(false); break;
            case 4: setTimer(24, -1); deactivateSlot(43); if (bonusLevel < 2) { backgroundSprite.setSequence(70 + bonusLevel); } showPanel(textId, 5, 0, false, completed); break;
            // Pays 50,000 per activeCount2 as type 1, which only counts while bit 4 is set. 50 or
            // more picks the winning text and track.
            case 8: deactivateSlot(43); addScore((long) (activeCount2 * 50000), 1); addScore((long)(activeCount2 * 0), 3); if (activeCount2 < 50) { addIndexed(getText(206), false, 1); playTrack(7, 1, getDefaultIndex()); saveSlots(); } else if (activeCount2 >= 50) { addIndexed(getText(205), false, 1); playTrack(8, 1, getDefaultIndex()); bestTime = prices[1]; } hintIndex = 0; showPanel(0, 8, 0, false, activeCount2 >= 50); break;
            case 64: handleStageEvent(); flags &= ~bit; setTimer(9, -1); break;
            // posX >> 6 <= 64 and posX <= 4096 test the same boundary (64 << 6 = 4096); the nudge
            // of 192 is 3 pixels.
            case 128: flags &= ~bit; clearStage(0); addTagged(getText(91), true, true); dead = false; restoreSlots(); saveSlots(); if ((posX[0] >> 6) <= 64 && actorTimers[0] == 2 || (posX[0] >> 6) > 64 && actorTimers[1] == 2) { posY[0] += 192; if (posX[0] <= 4096) posX[0] -= 192; else posX[0] += 192; } break;
            default: break;
        }
    }

    private static void startLevelIntro() { addObject(0, 4, 1792, 7296, 200, 64, 1); pageFlag = true; setTimer(24, 1); }

    private static void showTutorial() { if (actorCount == 1 && activeCount2 < 4) spawnObject(0, 4, 1792, 7296, 200, 192); }

    private static void initSnake() {
        showPanel(0, 14, 0, false, false);
        slotCount = 4;
        flags |= 512;
        snakeAlive = true;
        for (int part = 0; part < slotCount; part++) {
            slotStates[part] = 0;
            // positions are fixed point with 6 fractional bits
            slotX[part] = flipperAngles[0] - 5 * part << 6;
            slotY[part] = flipperSpeeds[0] << 6;
            if (dialogMenus[part] == null) dialogMenus[part] = new Sprite();
            dialogMenus[part].setAnimation(15); dialogMenus[part].kind = 25;
            dialogMenus[part].setSequence(8 + snakeFrameFor(slotStates[part]));
        }
        // Sequence bases are 0 head, 8 body, 16 tail and 24 removal, with the direction 0..7
        // added.
        dialogMenus[0].setSequence(0 + snakeFrameFor(slotStates[0]));
        dialogMenus[slotCount - 1].setSequence(16 + snakeFrameFor(slotStates[slotCount - 1]));
    }

    private static void clearSnakeFlag() { flags &= ~512; }

    private static void updateSnake() {
        updateAllSnakeParts();
        for (int part = slotCount - 1; part >= 0; part--) {
            // Drawn from tail to head so the head ends up on top; a finished sequence is restarted
            // so it loops.
            dialogMenus[part].draw((slotX[part] >> 6) - cameraX + 0 + 1, (slotY[part] >> 6) - cameraY + (16 + 3) + 2);
            if (dialogMenus[part].ended) dialogMenus[part].setSequence(dialogMenus[part].sequence);
        }
        if (slotCount < 4 && dialogMenus[slotCount].sequence == 24 && !dialogMenus[slotCount].ended)
            dialogMenus[slotCount].draw((slotX[slotCount] >> 6) - cameraX + 0 + 1, (slotY[slotCount] >> 6) - cameraY + (16 + 3) + 2);
        if (slotCount == 2 && dialogMenus[slotCount].ended) {
            setTileType(62, 2, 2); setTileType(118, 2, 2); addTagged(getText(166), true, false); clearStage(23); slotCount = 0;
        }
    }

    private static void updateAllSnakeParts() { for (int part = 0; part < slotCount; part++) moveSnakePart(part); }

    // Moves one part a step towards its waypoint and advances to the next waypoint once passed
    private static void moveSnakePart(int part) {
        switch (snakeFrameFor(slotStates[part])) {
            // Diagonal cases advance as soon as either axis passes the waypoint.
            case 0: slotY[part] -= 1 << 6; if ((slotY[part] >> 6) < flipperSpeeds[slotStates[part]]) advanceSnakeFrame(part); break;
            case 1: slotX[part] += 1 << 6; slotY[part] -= 1 << 6; if ((slotY[part] >> 6) < flipperSpeeds[slotStates[part]] || (slotX[part] >> 6) > flipperAngles[slotStates[part]]) advanceSnakeFrame(part); break;
            case 2: slotX[part] += 1 << 6; if ((slotX[part] >> 6) > flipperAngles[slotStates[part]]) advanceSnakeFrame(part); break;
            case 3: slotX[part] += 1 << 6; slotY[part] += 1 << 6; if ((slotY[part] >> 6) > flipperSpeeds[slotStates[part]] || (slotX[part] >> 6) > flipperAngles[slotStates[part]]) advanceSnakeFrame(part); break;
            case 4: slotY[part] += 1 << 6; if ((slotY[part] >> 6) > flipperSpeeds[slotStates[part]]) advanceSnakeFrame(part); break;
            case 5: slotX[part] -= 1 << 6; slotY[part] += 1 << 6; if ((slotY[part] >> 6) > flipperSpeeds[slotStates[part]] || (slotX[part] >> 6) < flipperAngles[slotStates[part]]) advanceSnakeFrame(part); break;
            case 6: slotX[part] -= 1 << 6; if ((slotX[part] >> 6) < flipperAngles[slotStates[part]]) advanceSnakeFrame(part); break;
            case 7: slotX[part] -= 1 << 6; slotY[part] -= 1 << 6; if ((slotY[part] >> 6) < flipperSpeeds[slotStates[part]] || (slotX[part] >> 6) < flipperAngles[slotStates[part]]) advanceSnakeFrame(part); break;
            default: break;
        }
    }

    // Direction (0..7) from the previous waypoint to the given one
    private static int snakeFrameFor(int part) {
        int prev = part - 1;
        // Waypoints 0..5 form a ring, so waypoint 0 is reached from 5; this matches the wrap at 6
        // in advanceSnakeFrame.
        if (prev < 0) prev = 5;
        // Directions run clockwise from 0 = up (y decreasing) to 7 = up-left, the same encoding
        // moveSnakePart steps by.
        if (flipperAngles[part] == flipperAngles[prev]) {
            if (flipperSpeeds[part] < flipperSpeeds[prev]) return 0; else return 4;
        } else if (flipperAngles[part] > flipperAngles[prev]) {
            if (flipperSpeeds[part] < flipperSpeeds[prev]) return 1;
            else if (flipperSpeeds[part] == flipperSpeeds[prev]) return 2; else return 3;
        } else if (flipperAngles[part] < flipperAngles[prev]) {
            if (flipperSpeeds[part] < flipperSpeeds[prev]) return 7;
            else if (flipperSpeeds[part] == flipperSpeeds[prev]) return 6; else return 5;
        }
        return 0;
    }

    private static void advanceSnakeFrame(int part) {
        slotStates[part]++;
        if (slotStates[part] >= 6) slotStates[part] = 0;
        if (part == 0) dialogMenus[part].setSequence(0 + snakeFrameFor(slotStates[part]));
        else if (part == slotCount - 1) dialogMenus[part].setSequence(16 + snakeFrameFor(slotStates[part]));
        else dialogMenus[part].setSequence(8 + snakeFrameFor(slotStates[part]));
    }

    private static void checkSnakeCollision() {
        // Only a ball with actorPhase 0 that is within 50 pixels of the middle part on both axes
        // is tested. Anywhere else snakeAlive is re-armed, so after a hit the ball must leave that
        // box before another part can be taken.
        if (slotCount == 2 || actorPhase[0] != 0 || Math.abs((posX[0] >> 6) - (slotX[slotCount >> 1] >> 6)) > 50 || Math.abs((posY[0] >> 6) - (slotY[slotCount >> 1] >> 6)) > 50) { snakeAlive = true; return; }
        if (!snakeAlive) return;
        int headX = posX[0] >> 6, headY = posY[0] >> 6;
        // Only every second part (0, 2) is tested, against a 10 pixel radius in whole pixels.
        for (int part = 0; part < slotCount; part += 2) {
            int sx = slotX[part] >> 6, sy = slotY[part] >> 6;
            int dist = isqrt((headX - sx) * (headX - sx) + (headY - sy) * (headY - sy));
            if (dist < 10) { removeSnakeTail(); return; }
        }
    }

    private static void removeSnakeTail() {
        // After the decrement the removed part keeps index slotCount and plays sequence 24 where
        // the ball hit it. updateSnake keeps drawing it until that sequence ends.
        slotX[slotCount - 1] = posX[0]; slotY[slotCount - 1] = posY[0];
        dialogMenus[slotCount - 1].setSequence(24);
        slotCount--;
        addScore(1000000L, priceMultiplier);
        addScore(10000L, 3);
        // Going from 3 to 2 parts is the final hit. Both survivors switch to sequence 24, and
        // updateSnake sets slotCount to 0 once index 2's sequence ends.
        if (slotCount == 2) { dialogMenus[0].setSequence(24); dialogMenus[1].setSequence(24); addScore(2000000L, priceMultiplier); addScore(20000L, 3); }
        else dialogMenus[slotCount - 1].setSequence(16 + snakeFrameFor(slotStates[slotCount - 1]));
        // Turns the ball by 128 plus or minus a random 5 to 15; a zero from randomRange(-5, 5)
        // picks the minus side.
        actorSpeed[0] = actorSpeed[0] - (128 + (randomRange(-5, 5) > 0 ? 1 : -1) * randomRange(5, 15));
        // (speed >> 2) * 3 keeps about three quarters: 100 gives 75, and 103 also gives 75 because
        // the low bits drop first.
        speed[0] = (speed[0] >> 2) * 3; applyPolar(0); snakeAlive = false;
    }

    /**
     * Nothing is scored while bit 8 is set. Type 2 counts only while timer 4 is not off (-1). Type
     * 3 counts once under bit 128, or five times under bit 4. Type 1 counts only five times under
     * bit 4. Other types count as given.
     */
    private static void addScore(long amount, int type) {
        if ((flags & 8) != 0) return;
        long adj = 0;
        switch (type) {
            case 2: if (actionCounters[4] != -1) adj = amount; break;
            case 3: if ((flags & 128) != 0) adj = amount * 1; else if ((flags & 4) != 0) adj = amount * 5; break;
            case 1: if ((flags & 4) != 0) adj = amount * 5; break;
            default: adj = amount; break;
        }
        prices[type] += adj;
        // Only the main score is capped, at ten digits; other entries are not.
        if (prices[0] > 9999999999L) prices[0] = 9999999999L;
    }

    private static String formatLong(long value) { return Long.toString(value); }

    private static String passThrough(String text) { return text; }

    // image pool storage
    private static void allocateImages() {
        // Holds 26 images; gc runs right after so the old pool can be reclaimed.
        images = new Image[26];
        System.gc();
    }

    private static void releaseImages() {
        images = null;
        System.gc();
    }

    public final void hideNotify() { exitRequested = true; stopAndReleasePlayers(); }

    public final void showNotify() {
        cancelRequested = true;
        clearKeys();
        stopAndReleasePlayers();
        // Must run before the next line, which turns state 75 into 85.
        if (gameState == 75) exitRequested3 = true;
        // States 61 and above, other than 74 and 77, resume in 85; several lower states step back
        // by one below.
        if (gameState >= 61 && gameState != 74 && gameState != 77) gameState = 85;
        if (gameState == 14) { gameState = 13; cancelRequested = true; }
        if (gameState == 18) { gameState = 17; cancelRequested = true; }
        if (gameState == 33) { gameState = 32; cancelRequested = true; }
        if (gameState == 16) { System.out.println("game_state==STATE_OPTION1"); gameState = 15; cancelRequested = true; }
        if (gameState == 21) { loadText(0); gameState = 20; cancelRequested = true; }
        if (gameState == 48 || gameState == 13) { playTrack(0, 1, getDefaultIndex()); }
        // State 85 here also covers the states remapped above.
        if (gameState == 88 || gameState == 86 || gameState == 85) musicPending = true;
        if (gameState == 5 || gameState == 118 || gameState == 119) gameTimeMs = clock;
        exitRequested = false;
        if (graphics != null) redraw(0);
        leftText = ""; messageText = "";
    }

    private static void loadAnim(int slot, int variant) {
        // A slot is filled only when empty. An entry whose load returned false stays in place, so
        // only unloadAnim lets the slot load again.
        if (animPaks[slot] == null) {
            if (animPaks[slot] != null) animPaks[slot] = null;
            animPaks[slot] = new AnimPak();
            if (!animPaks[slot].load("/ANIM.pak", variant)) return;
        }
    }
    private static void unloadAnim(int slot) { if (animPaks[slot] != null) { animPaks[slot].release(); animPaks[slot] = null; System.gc(); } }

    private static void collectGarbage(boolean skip) { if (skip) return; System.gc(); }
}
