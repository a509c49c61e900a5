import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static Image image;
    public static int cursorIndex = 0;
    public static int cursorStep = 1;
    public static int cursorLimit = 2;
    public static int cursorOffsetX = 0;
    public static int cursorOffsetY = 0;
    static int selectedIndex;
    static int cursorPos;
    static int actionCounterPhase;
    static short[] shortTable;
    static byte[] byteBuffer;
    static int bufferPos;
    static boolean[] flagsArray;
    static long[] lastHitTime;
    static boolean dirtyFlag;
    static int selectedIndex2;
    static boolean flagClean;
    static boolean busy;
    static int levelIndex;
    static boolean finished;
    static boolean gameOver;
    static int cashAmount;
    static boolean isLoading;
    static long elapsedMillis;
    static long[] timestamps;
    static AnimPak[] animPaks;
    static Sprite ballAnimator;
    static Sprite[] actors;
    static Sprite backgroundSprite;
    static Sprite ball;
    static Sprite bitmapDrawer;
    static int animFrame;
    static int bounceCount;
    static int tickCount;
    static long elapsedTime;
    static boolean paused;
    static boolean introDone;
    static int fadeLevel;
    static int activeMode;
    static int fieldW;
    static int cursorX;
    static int cursorY;
    static int cameraX2;
    static int activeCount;
    static int bufferLen;
    static boolean pendingExit;
    static int combo;
    static int bonusValue;
    static short[] frameStarts;
    static short[] frameLengths;
    static boolean[] frameVisited;
    static byte[] bumperData;
    static long[] coinValues;
    static byte difficulty2;
    static int flags;
    static int directionSign;
    static int bonusLevel;
    static boolean[] chosenFlags;
    static boolean bonusGranted;
    static boolean doubled;
    static int bonusLevel2;
    static int mode;
    static byte endCounter;
    static byte bonusMode;
    static boolean[] cleared;
    static int cursorW;
    static int bonusCount;
    static boolean bossSpawned;
    static int bonusCount2;
    static boolean ballVisible;
    static boolean drainFlag;
    static int fieldM;
    static int leftFlipperTicks;
    static int rightFlipperTicks;
    static byte hintIndex;
    static byte bonusStage;
    static boolean hasExtraBall;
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
    static boolean pageFlag;
    static int cooldownCount;
    static int countdown;
    static boolean[][] collisionMap;
    static int bonusStep;
    static int gridH;
    static int comboBonusStep;
    static boolean gridDirty;
    static int ballX;
    static int ballY;
    static int ballAngle;
    static boolean[] holes;
    static long ballPhysicsTime;
    static boolean[] altFlags;
    static int gateCount;
    static int[] actionArgs;
    static int[] lanePoints;
    static boolean completed;
    static boolean dead;
    static int bumperCooldown;
    static boolean introPlayed;
    static boolean inCutscene;
    static int[] actionDelays;
    static int[] actionCounters;
    static boolean[] chimeDone;
    static byte chimeMode;
    static boolean deferredFlag;
    static boolean autoFire;
    static boolean autoAdvance;
    static int[][] ballStates;
    static int slotCount;
    static int currentPhase;
    static int actorCount;
    static int[] posX;
    static int[] posY;
    static int[] actorVelocityX;
    static int[] actorVelocityY;
    static long fadeTime;
    static long currentTime;
    static byte actionArg;

    /**
   * Relaunches the ball in the given slot, or defers the launch while
   * phase 12 or loading is active.
   */
  private static void resetSlot(int slot) {
        // Both fields change even when the launch is deferred below.
        inCutscene = true;
        finished = false;
        // In phase 12 only autoFire is recorded. While loading, deferredFlag is recorded instead,
        // and reloadScene acts on it later.
        if (currentPhase == 12) {
            autoFire = true;
            return;
        }
        if (isLoading) {
            deferredFlag = true;
            return;
        }
        // Cleared before launching so a deferred request fires only once.
        deferredFlag = false;
        autoFire = false;
        // Coordinates and velocities are in 1/64 units: 122 << 6 = 7808, 184 << 6 = 11776, and the
        // launch velocity -390 << 6 = -24960.
        posX[slot] = 122 << 6;
        posY[slot] = 184 << 6;
        setSlotValues(slot, 0, -390 << 6);
    }

    /**
   * Marks the slot dirty, clears field 4 and resets its sprite.
   */
  private static void restartSlot(int slot) {
        markDirty(slot);
        flushDirty();
        setSlotFieldE(slot, 0);
        actors[slot].setAnimation(0);
    }

    /**
   * Spawns the ball at its start position, runs a full or partial reset,
   * then relaunches or stops the ball.
   */
  private static void reloadScene(boolean reload) {
        spawnObject(0, 0, 123 << 6, 185 << 6, 0, 0);
        if (reload) {
            resetWorld();
        } else {
            resetPartial();
        }
        // resetWorld clears deferredFlag, so after a full reload the ball is always stopped here.
        // Only the partial reset can keep a pending launch.
        if (deferredFlag) {
            resetSlot(0);
        } else {
            inCutscene = false;
            setSlotValues(0, 0, 0);
        }
        if (mode != 1 && mode != 9) {
            loadSprites(bonusMode);
        }
    }

    /**
   * Spawns the ball and returns the actor count minus one.
   */
  private static int getAvailableCount() {
        spawnObject(0, 0, 123 << 6, 185 << 6, 0, 0);
        // actorCount is read after spawnObject, and the result is actorCount - 1, so one actor
        // gives 0.
        if (actorCount > 1) {
            pageFlag = true;
        }
        return actorCount - 1;
    }

    /**
   * Sets velocities for {@code slot} and {@link #updateVelocity(int) updates} it.
   */
  private static void setSlotValues(int slot, int velX, int velY) {
        actorVelocityX[slot] = velX;
        actorVelocityY[slot] = velY;
        updateVelocity(slot);
    }

    /**
   * Allocates the 4×3 ball-state table.
   */
  private static void allocSlots() {
        ballStates = new int[4][3];
    }

    /**
   * Reads a packed field for slot {@code slot}.
   */
  private static int readSlotField(int slot, int field) {
        // Word 0 holds fields 0 and 1, and word 1 holds fields 2 and 3, in their high and low 16
        // bits. Word 2 packs field 4 in bits 0-2, field 5 in bits 3-18, field 6 in bits 19-26,
        // field 7 in bit 27, field 8 in bits 28-30 and field 9 in bit 31. Any other field number
        // reads -1.
        switch (field) {
            // The high halves use an arithmetic shift and come back signed, so a stored value of
            // 0x8000 or more reads negative.
            case 0: return ballStates[slot][0] >> 16;
            case 1: return ballStates[slot][0] & 0xFFFF;
            case 2: return ballStates[slot][1] >> 16;
            case 3: return ballStates[slot][1] & 0xFFFF;
            case 4: return ballStates[slot][2] & 0x7;
            case 5: return ballStates[slot][2] >> 3 & 0xFFFF;
            case 6: return ballStates[slot][2] >> 19 & 0xFF;
            case 7: return ballStates[slot][2] >> 27 & 0x1;
            case 8: return ballStates[slot][2] >> 28 & 0x7;
            // The sign bit is shifted arithmetically, so field 9 reads 0 or -1, never 1.
            case 9: return ballStates[slot][2] >> 31;
            default: return -1;
        }
    }

    /**
   * True when field 7 of the slot is set.
   */
  private static boolean isSlotFlagSet(int slot) {
        if (readSlotField(slot, 7) == 1) {
            return true;
        }
        return false;
    }

    /**
   * Writes field 7 = {@code value}.
   */
  private static void setSlotFlagA(int slot, int value) {
        ballStates[slot][2] &= 0xF7FFFFFF;
        // The & 0xFFFFFFFF mask changes nothing on an int, so value must be 0 or 1; a larger value
        // lands in field 8 or 9.
        ballStates[slot][2] |= value << 27 & 0xFFFFFFFF;
    }

    /**
   * Writes field 8 = {@code value}.
   */
  private static void setSlotFieldB(int slot, int value) {
        // Clears bits 28-30 and keeps bit 31. Value must be 0..7; 8 and up reach bit 31 or are
        // shifted out.
        ballStates[slot][2] &= 0x8FFFFFFF;
        ballStates[slot][2] |= value << 28 & 0xFFFFFFFF;
    }

    /**
   * Writes field 6 = {@code value}.
   */
  private static void setSlotFieldC(int slot, int value) {
        ballStates[slot][2] &= 0xF808FFFF;
        ballStates[slot][2] |= value << 19 & 0xFFFFFFFF;
    }

    /**
   * Writes field 5 = {@code value}.
   */
  private static void setSlotFieldD(int slot, int value) {
        // Clears bits 3-18. Value must be 0..65535 or it runs into field 6 and above.
        ballStates[slot][2] &= ~0x7FFF8;
        ballStates[slot][2] |= value << 3 & 0xFFFFFFFF;
    }

    /**
   * Writes field 4 = {@code value}.
   */
  private static void setSlotFieldE(int slot, int value) {
        // Nothing shifts or masks the value, so it must be 0..7; a larger one sets field 5 bits.
        ballStates[slot][2] &= 0xFFFFFFF8;
        ballStates[slot][2] |= value & 0xFFFFFFFF;
    }

    /**
   * Checks the mode flags for a blocking state.
   */
  private static boolean isInputBlocked() {
        // Bit 3 always blocks. Bit 9 blocks until slotCount reaches 2, bit 2 blocks once
        // activeCount2 reaches 4, and pendingFlag blocks only when no flag is set.
        if ((flags & 1 << 3) != 0) {
            return true;
        }
        if ((flags & 1 << 9) != 0 && slotCount < 2) {
            return true;
        }
        if ((flags & 1 << 2) != 0 && activeCount2 >= 4) {
            return true;
        }
        if (pendingFlag && flags == 0) {
            return true;
        }
        return false;
    }

    /**
   * True if a mode flag, multiball or the slot's field 4 blocks the action.
   */
  private static boolean isActionBlocked(int slot) {
        // Multiball blocks only when no mode flag is set.
        if (isMultiball && flags == 0) {
            return true;
        }
        if ((flags & 1 << 3) != 0) {
            return true;
        }
        if ((flags & 1 << 5) != 0) {
            return true;
        }
        if (readSlotField(slot, 4) != 0) {
            return true;
        }
        return false;
    }

    /**
   * Picks a direction byte based on the current mode flags.
   */
  private static byte computeDirection() {
        byte result = 0;
        byte next;
        // The checks run in order, so bit 0 wins over bit 6, and bit 6 wins over bit 1. With none
        // of these bits set, the result stays 0.
        if (flags == 0) {
            next = (byte) randomRange(0, 2);
        } else if ((flags & 1 << 0) != 0) {
            // Gives 0 only when matches(0,0) and matches(1,0) hold and matches(2,0) does not.
            // matches(2,0) forces 1, and any other case is random.
            if (!matches(0, 0) || !matches(1, 0) || matches(2, 0)) {
                if (matches(2, 0)) { next = 1; } else { next = (byte) randomRange(0, 2); }
            } else {
                next = 0;
            }
        } else if ((flags & 1 << 6) != 0) {
            next = 1;
        } else {
            if ((flags & 1 << 1) == 0) {
                return result;
            }
            next = 0;
        }
        result = next;
        return result;
    }

    /**
   * Decides from the mode flags and slot state whether the hint is shown.
   */
  private static boolean shouldShowHint(int slot) {
        // Order matters: bit 9 vetoes every later rule, and the bit 7 game-over case is tested
        // before bit 2 so bit 2 cannot hide it.
        if (paused) return false;

        if ((flags & 1 << 9) != 0) return false;
        if ((flags & 1 << 7) != 0 && mode == 9 && dead && actionCounters[4] == -1) return true;
        if ((flags & 1 << 2) != 0) return false;

        if ((flags & 1 << 3) != 0) return true;
        if ((flags & 1 << 1) != 0) return true;
        if ((flags & 1 << 4) != 0) return true;
        if (readSlotField(slot, 4) != 0) return true;

        // Bit 0 only suppresses the hint after bits 3, 1 and 4 and a busy field 4 have each had
        // their chance.
        if ((flags & 1 << 0) != 0) return false;

        if (flags == 0 && actionCounters[6] != -1) return true;

        if (flags == 0 && ballY >= 2) return true;

        if ((flags & 1 << 7) != 0 && mode == 9 && dead && actionCounters[4] == -1) return true;
        return false;
    }

    /**
   * True when {@code bossAlive} is clear and no mode flag is set.
   */
  private static boolean isIdleState() {
        if (!bossAlive && flags == 0) {
            return true;
        }
        return false;
    }

    /**
   * Sets the slot's text area with the default extra value.
   */
  private static void showText(int slot, int left, int top, int right, int bottom) {
        showTextWithMode(slot, left, top, right, bottom, -1);
    }

    /**
   * Sets the slot's text area with type 0.
   */
  private static void showTextWithMode(int slot, int left, int top, int right, int bottom, int extra) {
        setSlotText(slot, left, top, right, bottom, extra, 0);
    }

    /**
   * Packs the area and type into the slot's state unless field 4 is set,
   * then switches the slot's sprite.
   */
  private static void setSlotText(int slot, int left, int top, int right, int bottom, int extra, int type) {
        // Set even when the slot is busy and the writes below are skipped.
        autoAdvance = true;
        // A nonzero field 4 means the slot already holds an area or a position, and that content
        // is kept.
        if (readSlotField(slot, 4) != 0) return;
        // top and bottom are ORed in unmasked, so they must be 0..65535. A negative one fills the
        // high half with ones and wipes out left or right.
        ballStates[slot][0] = left << 16 | top;
        ballStates[slot][1] = right << 16 | bottom;
        // Word 2 is rebuilt from scratch: field 4 becomes 1, field 8 takes type, and every other
        // field is zeroed.
        ballStates[slot][2] = 1;
        ballStates[slot][2] |= type << 28 & 0xFFFFFFFF;
        actors[slot].setAnimation(2);
    }

    /**
   * Sets a slot's position with type 0.
   */
  private static void setSlotPosition(int slot, int x, int y) {
        setSlotData(slot, x, y, 0);
    }

    /**
   * Sets a slot's position and type.
   */
  private static void setSlotData(int slot, int x, int y, int type) {
        // Word 0 is left as it was. Word 2 is rebuilt with field 4 = 4 and field 8 = type, which
        // zeroes the rest.
        ballStates[slot][1] = x << 16 | y;
        ballStates[slot][2] = 4;
        ballStates[slot][2] |= type << 28 & 0xFFFFFFFF;
    }

    /**
   * Always returns 0.
   */
  private static int getDefaultIndex() {
        return 0;
    }

    /**
   * Stores the pending count and the two flags.
   */
  private static void setFlags(int count, boolean drain, boolean visible) {
        ballVisible = visible;
        drainFlag = drain;
        bonusCount2 = count;
    }

    /**
     * Full new-game reset of timers, slots, tiles, counters and flags. Optionally it also reloads
     * the scene.
     */
    private static void resetGame(boolean reload) {
        clearTimers();
        allocSlots();
        for (int s = 0; s < 4; s++) actors[s].setAnimation(0);
        bitmapDrawer.setAnimation(94);
        setTileMode(0);
        resetTiles(true);
        backgroundSprite.setAnimation(70);
        setTileType(78, 4, 0);
        flags=0;
        bossSpawned=false;
        setOption(1, false);
        setOption(2, false);
        for (int i=0;i<3;i++) cleared[i]=false;
        resetRound();
        bonusMode=0;
        activeCount2=0;
        bonusGranted=false;
        countedFlags=0;
        mode=0;
        cooldownCount=30;
        countdown=10;
        ballAngle=0;
        ballY=0;
        fillTiles(78, 0, 4);
        for(int i=0; i<3; i++) holes[i]=false;
        cursorW=2;
        bonusCount=1;
        hasExtraBall=false;
        bossAlive=false; leftFlipperTicks=0; rightFlipperTicks=0;
        pendingFlag=false; attemptCount=0;
        setTileType(117, 4, 0);
        pageFlag=false;
        lampsOn=false;
        bumperHits=0;
        isMultiball=false;
        bonusLevel=0;
        backgroundSprite.setAnimation(70);
        setTileType(78, 4, 0);
        clearFlags();
        fieldM=-1;
        // All 14 chosen flags start set.
        for(int i=0;i<14;i++) chosenFlags[i]=true;
        ballPhysicsTime = 100000000;
        introPlayed = false;
        gateCount=0;
        // mode is already 0 here, so reloadScene also loads sprites for bonusMode 0.
        if (reload) reloadScene(true);
        chimeDone = new boolean[7];
        bufferPos=0;
        flagClean=false;
        dead = false;
        loadSprites(bonusMode);
        endCounter=0;
        hintIndex=0;
        bonusStage=0;
        fillTiles(106, 2, 4);
        ballPhysicsTime = 100000000;
        bonusStep=0; gridH=0; comboBonusStep=0;
        accessRecords(true, 1);
    }


    /**
   * Clears the pause state, advancing the phase unless dead.
   */
  private static void resumeIfInterrupted() {
        if (paused) {
            tickCount = 0;
            paused = false;
            // A dead game clears the pause without advancing the phase; introDone is set either
            // way.
            if (!dead) {
                advancePhase();
            }
            introDone = true;
        }
    }

    /**
   * Per-level reset keeping the hint index.
   */
  private static void resetWorld() {
        resetWorldState(false);
    }

    /**
   * Per-level reset of flags, counters and tiles.
   */
  private static void resetWorldState(boolean clearHint) {
        copyScores();
        for(int k=0;k<4;k++){flagsArray[k]=false;lastHitTime[k]=-1;}
        flags=0;
        selectedSlot=-1;
        setTileType(78, 4, 0);
        collisionMap = new boolean[3][4];
        gridDirty=false; activeCount2=0;bonusGranted=false;
        leftFlipperTicks=0; rightFlipperTicks=0;
        bumperCooldown=0; deferredFlag=false; bonusStage=0;
        lampsOn=false;
        bumperHits=0; isMultiball=false;
        deactivateSlot(25);
        if (clearHint) hintIndex=0;
        bossAlive=false;
        fillTiles(106, 2, 4);
        // bonusStage was set to 0 above, so this passes -1.
        fillTiles(106, bonusStage - 1, 1);
        bufferPos=0;
        ballY=0; setTimer(6, -1);
        clearBuffer();
        loadSprites(chimeMode);
        fillTiles(78, 0, 4);
        writeState();
    }

    /**
   * Resets tiles, flags and the round, then does a full world reset.
   */
  private static void restoreWorld() {
        resetTiles(true);
        clearFlags();
        resetRound();
        clearBuffer();
        resetWorldState(true);
        writeState();
    }

    /**
   * Partial reset of the slot flags and timestamps.
   */
  private static void resetPartial() {
        for(int k=0;k<4;k++){flagsArray[k]=false;lastHitTime[k]=-1;}
        setTileType(78, 4, 0);
        bufferPos=0; writeState(); loadSprites(chimeMode);
    }


    private static void handleStep(int step) {
        switch (step) {
            case 0:
                setSlotFieldE(0, 0);
                actors[0].setAnimation(0);
                restartSlot(0);
                // Set before the partial reload so that reloadScene sees it and relaunches slot 0.
                deferredFlag = true;
                reloadScene(false);
                resetSlot(0);
                autoAdvance = true;
                return;
            case 1:
                int r1 = getReward(1, actionArg, false);
                int r2 = getReward(1, actionArg, true);
                // Both rewards count double while doubled is set by loadPhase. The first is passed
                // difficulty2 and the second 3.
                addScore(r1 * (doubled ? 2 : 1), (int) difficulty2);
                addScore(r2 * (doubled ? 2 : 1), 3);
                setSlotFieldE(0, 0);
                actors[0].setAnimation(0);
                restartSlot(0);
                deferredFlag = true;
                reloadScene(false);
                resetSlot(0);
                autoAdvance = true;
                return;
            case 2:
                ballY = 0;
                // Values 6..13 do their own work and return. Values 0..5 fall through to the
                // shared tail that enters mode 12, and a larger value does nothing beyond clearing
                // ballY.
                if (ballX >= 6) {
                    switch (ballX) {
                        case 6:
                            setTileAndFlag(16, false, false);
                            autoAdvance = true;
                            countdown = 10;
                            mode = 0;
                            setStage(1);
                            fieldM = -1;
                            return;
                        case 7:
                            drawFrame2(false);
                            mode = 0;
                            initSnake();
                            fieldM = -1;
                            setTileAndFlag(16, false, false);
                            autoAdvance = true;
                            return;
                        case 8:
                            cooldownCount = 30;
                            loadSprites(6);
                            // Bit 7, together with the mode 9 and dead set by showGameOver, is the
                            // combination shouldShowHint tests for its game-over hint.
                            flags |= 1 << 7;
                            showGameOver(true);
                            setTileAndFlag(43, false, true);
                            autoAdvance = true;
                            fieldM = -1;
                            return;
                        case 9:
                            saveSlots();
                            resetTiles(false);
                            restartSlot(0);
                            mode = 1;
                            showPanel(0, 0, -1, true, false);
                            setTileAndFlag(43, false, true);
                            fieldM = -1;
                            return;
                        case 10:
                            autoAdvance = false;
                            deferredFlag = true;
                            setAllFlags(4);
                            setMode(1);
                            setTimer(7, 0);
                            mode = 0;
                            return;
                        case 11:
                            setTileType(88, 4, 0);
                            setTileType(89, 4, 0);
                            setTileType(90, 4, 0);
                            mode = 0;
                            setMode(0);
                            ballAngle = 0;
                            autoAdvance = true;
                            return;
                        case 12:
                            handleStageEvent();
                            saveSlots();
                            resetTiles(false);
                            restartSlot(0);
                            hintIndex = 0;
                            showPanel(0, 3, -1, true, false);
                            setTileAndFlag(43, false, true);
                            mode = 0;
                            fieldM = -1;
                            return;
                        case 13:
                            showPanel(0, 11, 0, false, false);
                            fieldM = -1;
                            bossSpawned = true;
                            return;
                        default:
                            return;
                    }
                } else {
                    switch (ballX) {
                        case 0: grantBonus(1000);              break;
                        case 1: addScore(750000, 0);  break;
                        case 2: addScore(300000, 0);  break;
                        case 3: setOption(1, true);
                                setOption(2, true);         break;
                        case 4:             bossSpawned = false;
                                            showWait(10); break;
                        case 5: handleStageEvent(); showNextHint();
                                                             break;
                    }
                }
                setTileAndFlag(16, false, false);
                mode = 12;
                autoAdvance = true;
                fieldM = -1;
                return;
        }
    }

    /**
   * Clears the level between two record accesses and moves one unit from
   * {@code cursorW} to {@code bonusCount}, capped at 4.
   */
  private static void advanceLevel() {
        accessRecords(true, 1);
        clearLevel();
        accessRecords(false, 1);
        // cursorW has no floor, while bonusCount stops at 4. From the new-game values 2 and 1, one
        // call gives 1 and 2.
        cursorW--;
        bonusCount++;
        if (bonusCount>4) bonusCount=4;
    }

    /**
   * Resets options, counters, tiles and scores once a level completes.
   */
  private static void clearLevel() {
        setOption(1, false);
        setOption(2, false);
        hasExtraBall=false; attemptCount=0;
        bumperHits=0; ballY=0; pendingFlag=false; isMultiball=false;
        bonusLevel=0;
        backgroundSprite.setAnimation(70);
        setTileType(78, 4, 0);
        collisionMap = new boolean[3][4];
        clearBuffer(); difficulty2=0;
        coinValues[0]=0; coinValues[3]=0;
    }


    /**
   * Initialises the panel arguments and requests the panel.
   */
  private static void showPanel(int panelId, int kind, int value, boolean flag1, boolean flag2) {
        // Panel kind 10 keeps the current tiles.
        if (kind != 10) resetTiles(false);
        clearMessages();
        setTileMode(12);
        setTileMode(0);
        // actionArgs layout: [0] kind, [1] value, [2] panelId, [3] 0, and [4] 0 when flag1 is set,
        // otherwise -1.
        actionArgs[0]=kind;
        actionArgs[1]=value;
        actionArgs[2]=panelId;
        actionArgs[3]=0;
        actionArgs[4]=flag1?0:-1;
        fadeTime=currentTime;
        completed=flag2;
    }

    /**
   * Stores the event in the first of three free entries of {@code lanePoints}.
   */
  private static void queueTimedEvent(int type, int id, int param1, int param2, int delay) {
        handleStageEvent();
        // lanePoints holds three entries of five ints (type, id, param1, param2, delay), with
        // entry i starting at i * 5. When all three are taken the event is not stored, but
        // flagClean and setTileMode still run.
        for (int freeSlot = 0; freeSlot < 3; freeSlot++) {
            // an entry stays taken while its delay is still running
            if (actionDelays[lanePoints[freeSlot * 5 + 1]] / 1000 > 0 && lanePoints[freeSlot * 5 + 1] != 0) {
                continue;
            }
            // Reached when the stored id is 0 or actionDelays[id] / 1000 is 0 or less; a delay of
            // 999, for example, counts as free. The stored id is used as an index before the id
            // check, so it must be a valid index into actionDelays.
            lanePoints[freeSlot * 5 + 0] = type;
            lanePoints[freeSlot * 5 + 1] = id;
            lanePoints[freeSlot * 5 + 2] = param1;
            lanePoints[freeSlot * 5 + 3] = param2;
            lanePoints[freeSlot * 5 + 4] = delay;
            break;
        }
        flagClean = false;
        setTileMode(delay);
    }

    /**
   * Grants the bonus only once.
   */
  private static void grantBonus(int amount) {
        // Pays out only once until bonusGranted is cleared, which resetGame and resetWorldState
        // do.
        if (!bonusGranted) {
            addDummy(true, 1);
            setMessage(getText(108), getText(109));
            cursorW++; bonusGranted=true;
            setTileType(32, 1, 0);
        }
    }


    /**
   * True if the slot reached its last frame; when {@code finish} is set the
   * slot is deactivated as well.
   */
  private static boolean isSlotFinished(int slot, boolean finish) {
        if (frameVisited[slot]) {
            // The end frame comes from frameLengths at the slot's start index, not at the slot.
            // The slot is done once bumperData reaches that length minus one, and a slot not yet
            // visited never counts as finished.
            if (bumperData[slot] >= frameLengths[frameStarts[slot]] - 1 && finish) {
                deactivateSlot(slot);
                switch (slot) {
                    case 21: case 22: case 23: { int step = 0; break; }
                    case 18: case 19: case 20: { int step = 0; break; }
                    case 37:
                        // Lights one cell from 56 onward per hint, but only while hintIndex is
                        // under 3: hintIndex 2 sets 56 and 57, and hintIndex 3 sets none.
                        for (int rv=0; rv < hintIndex; ++rv) { if (hintIndex < 3) setTileType(56+rv, 1, 0); }
                        break;
                }
                return true;
            }
            if (bumperData[slot] >= frameLengths[frameStarts[slot]] - 1) {
                return true;
            }
        }
        return false;
    }

    /**
   * Starts a turn and stores the cooldown.
   */
  private static void startTurn(int turn, int cooldown) {
        // A pending flag carries into kickerActive only when turn is not 1. isWizard copies
        // isMultiball before it is cleared.
        kickerActive = (turn == 1) ? false : pendingFlag;
        pendingFlag = false;
        isWizard = isMultiball;
        isMultiball = false;
        pageFlag = false;
        mode = 1;
        setTileMode(turn);
        bumperCooldown = cooldown;
        refreshFlags();
        backgroundSprite.setAnimation(72);
    }

    /**
   * Shows the next hint text.
   */
  private static void showNextHint() {
        addDummy(true, 1);
        endCounter++;
        handleStageEvent();
        addIndexed(getText(196), false, 1);
    }

    /**
   * Shows the game-over screen including its text area.
   */
  private static void showEndScreen() {
        showGameOver(false);
    }

    /**
   * Game-over sequence: resets counters, shows the texts and switches to
   * mode 9.
   */
  private static void showGameOver(boolean skipText) {
        saveSlots();
        resetTiles(false);
        attemptCount = 0;
        bumperHits = 0;
        ballY = 0;
        pendingFlag = false;
        // From here on isIdleState returns false.
        bossAlive = true;
        isMultiball = false;
        gateCount = 0;
        activeCount2 = 0;
        handleStageEvent();
        addIndexed(getText(203), false, 1);
        addTaggedExtra(new StringBuffer().append(getText(116)).append("\n").append(getText(117)).toString(), true, false, false, true);
        if (!skipText) showText(0, 118, 125, 118, 125);
        dead = true;
        gateCount = 9;
        mode = 9;
        setTimer(4, 60);
        difficulty2 = 2;
        setTileMode(18);
    }

    private static void requestResume() {
        introDone = true;
    }

    private static void showResult(boolean win, int kind) {
        drawFrame2(false);
        handleStageEvent();
        addIndexed(getText(195), false, 1);
        playTrack(3, 1, getDefaultIndex());
        showScore(win, kind);
        resumeIfInterrupted();
        bossSpawned = false;
        // Kind 14 shows the result without moving on to the next level.
        if (kind != 14) {
            advanceLevel();
        }
    }

    private static void showScore(boolean win, int kind) {
        pendingExit = false;
        // A loss sets the timer to 2. A win overwrites the 3 with 1 for kind 14, or with 2
        // otherwise.
        setTimer(1, win ? 3 : 2);
        if (win) { setTimer(1, kind == 14 ? 1 : 2); }
        addTaggedFull(new StringBuffer().append("").append(getText(89).toLowerCase()).append(":\n").append(formatLong(coinValues[0])).toString(),
         true, false, false, false, true);
        // The second line is shown only outside mode 14, and only once cursorW is 1 or less.
        if (mode != 14 && cursorW <= 1) {
            addTaggedFull(new StringBuffer().append(getText(69).toLowerCase()).append("").append("\n").append(formatLong(ballPhysicsTime)).toString(),
             false, false, false, false, true);
        }
    }


    /**
   * Updates the three flag cells from {@code cleared}.
   */
  private static void refreshFlags() {
        for(int i=0;i<3;i++){setTileType(80+i, cleared[i]?1:4, cleared[i]?1:0);}
    }

    /**
   * Sets timer 0 and updates cell 32.
   */
  private static void showWait(int wait) {
        setTimer(0, wait);
        // A wait of -1 shows state 4 and any other wait shows state 2. A granted bonus then forces
        // state 1, even when gridDirty skipped the first write.
        if (!gridDirty) setTileType(32, wait == -1 ? 4 : 2, wait == -1 ? 4 : 2);
        if (bonusGranted) setTileType(32, 1, 0);
    }


    /**
   * Rotates the three hole flags by one position and refreshes them.
   */
  private static void rotateRight() {
        // Despite the name, entries move toward index 0: [a, b, c] becomes [b, c, a].
        boolean ol=holes[0];
        for(int i=0;i<2;i++)holes[i]=holes[i+1];
        holes[2]=ol;
        refreshRotation();
    }

    /**
   * Rotates the three hole flags by one position the other way and
   * refreshes them.
   */
  private static void rotateLeft() {
        // [a, b, c] becomes [c, a, b].
        boolean ol=holes[2];
        for(int i=2;i>0;i--)holes[i]=holes[i-1];
        holes[0]=ol;
        refreshRotation();
    }

    private static void refreshRotation() {
        int slot=0;
        for (int i=0; i < 3; i++) { slot =mapSlotIndex(i+23); setTileType(slot, holes[i] ? 1 : 4, holes[i] ? 1 : 0); }
    }

    /**
   * Sets the hole flag for the slot (or keeps it set when forced) and
   * updates its cell.
   */
  private static void setFlagSlot(int slot, boolean force) {
        int idx=slot-23;
        int cell=mapSlotIndex(slot);
        if (idx<0||idx>3) return;
        // Toggles the flag; force makes it stay set or become set.
        holes[idx]=!holes[idx]||force;
        // A set flag shows state 4 and a clear one state 9. The third argument is always 0, since
        // neither state is 2.
        if (cell!=-1) setTileType(cell, holes[idx]?4:9, (holes[idx]?4:9)==2 ? 2 : 0);
    }

    /**
   * Sets all three hole cells to {@code state}.
   */
  private static void setAllFlags(int state) {
        int cell=0;
        // Only state 1 marks the holes set, so state 4, as passed by handleStep, clears all three.
        for (int i=0;i<3;i++) { cell=mapSlotIndex(i+23); holes[i]=(state==1); setTileType(cell, state, state==2 ? 2 : 0); }
    }

    /**
   * Counts the set hole flags; true when all three are set.
   */
  private static boolean countFlags() {
        // countedFlags keeps the count even when false is returned.
        countedFlags = 0;
        for (int i=0; i < 3; i++) { if (holes[i]) countedFlags++; }
        if (countedFlags == 3) {
            return true;
        }
        return false;
    }

    /**
   * Maps slot 23..25 to its cell index, else -1.
   */
  private static int mapSlotIndex(int index) {
        switch (index) {
            case 23: return 85;
            case 24: return 86;
            case 25: return 87;
            default: return -1;
        }
    }

    /**
   * Writes the 3 hole flags.
   */
  private static int writeFlags(byte[] buffer, int offset) {
        for (int i=0; i < 3; i++) { buffer[offset++] = holes[i] ? (byte) 1 : (byte) 0; }
        return offset;
    }

    /**
   * Reads the 3 hole flags and updates their cells.
   */
  private static int readFlags(byte[] buffer, int offset) {
        // Reads the three bytes in the same order writeFlags writes them, and only a byte equal to
        // 1 reads as set. The returned offset lets calls chain.
        for (int i=0; i < 3; i++) { holes[i] = buffer[offset++] == 1; setTileType(i, holes[i] ? 4 : 9, (holes[i] ? 4 : 9) == 2 ? 2 : 0); }
        return offset;
    }

    /**
   * Takes the doubling flag from {@code altFlags}.
   */
  private static void loadPhase(int index) {
        doubled = altFlags[index];
    }

}
