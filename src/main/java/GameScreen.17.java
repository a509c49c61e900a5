import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static Image backBuffer;
    private static boolean started = false;
    public static int modeA = 1;
    public static int modeB = 2;
    public static int modeNone = 0;
    static int animIndex;
    static int cursorPos;
    static short[] shortTable;
    static int bonusCount2;
    static int levelIndex;
    static boolean inputLocked;
    static long elapsedMillis;
    static GameObject[] gameObjects;
    static Sprite mainSprite;
    static Sprite auxSprite;
    static Sprite bulletSprite;
    static Sprite playerSprite;
    static Sprite cursorMenu;
    static Sprite ballMenu;
    static int gameResult;
    static int phase;
    static int bestPlayer;
    static long stateStartTime;
    static String currentText;
    static long elapsedTime;
    static boolean introDone;
    static int ballX;
    static int ballY;
    static boolean clearBackground;
    static int activeCount;
    static byte queuedEvent;
    static boolean flashOn;
    static boolean continueFlag;
    static byte optionBits;
    static byte[] paletteRed;
    static boolean[] dropTargets;
    static long[] coinValues;
    static byte difficulty2;
    static boolean doubled;
    static int bufferPos;
    static int exitX;
    static int selectedOption;
    static int dx;
    static int gridH;
    static int fuel;
    static int bonusX;
    static int bonusY;
    static int currentPhase;
    static boolean titleShown;
    public static boolean exitRequested;
    static int animCounter;
    static int fadeLevel;
    static int eventCount;
    static int actorCount;
    static int cursorTarget;
    static int selectedSlot;
    static int ballsRemaining;
    static int activeMode;
    static int scrollX;
    static int scrollY;
    static int menuIndex;
    static int menuTop;
    static int menuCount;
    static byte[][] chunkData;
    static byte lives;
    static long fadeStart;
    static byte[][] strings;
    static Image[] images;
    static boolean confirmed;
    static boolean adPlayed;
    static short[][] ballFrames;

    // === Asset pack access ===
    static InputStream audioStream;
    static String audioPath;
    static int audioState;
    static int[] entryOffsets;
    static int headerSize;
    static int[] entrySizes;
    static byte[] sinTable;
    static int cameraX;
    static int cameraY;
    static boolean cancelRequested;
    static boolean frameBusy;
    static int blinkCounter;
    private boolean isActive = true;

    // === Key state arrays ===
    static byte keyCode;
    static byte keyCodeRight;
    static byte keyCodeFire;
    static int gameState;
    static int afterIntroState;
    static boolean isBusy;
    static Random random;
    static long currentTime;
    static Graphics graphics;
    static long frameStart;
    static long frameBudget;
    static long delayTotal;
    static long elapsedMs;
    static long curFrameTime;
    static long frameDelta;
    /**
     * Per-frame snapshot of keyPrevStates read by the game logic. "statusBytes[5] < 0" means fire
     * was released this frame.
     */
    static byte[] statusBytes;
    /**
     * Per-key state written by the key callbacks: positive is the number of frames held (capped at
     * 126 so the byte cannot overflow), negative means released, 0 is idle. Only indices 0 to 24
     * are scanned.
     */
    static byte[] keyPrevStates;
    static byte actionLock;
    static byte actionArg;
    static long spawnTime;
    static int idleCount;
    static byte dirState;
    static long spawnDelay;
    static long lastSpawn;
    static int bias;
    static int heroLevel;
    static int heroHealth;
    static byte[] dirs;
    static boolean[] lampStates;
    static boolean[] blocked;
    static Sprite[] actors2;
    static long[] actorTime;


    // === Core methods (lifecycle / init) ===
    /**
     * Read the bytes of an asset pack entry by index.
     *
     * @param index Entry index within the pak archive.
     * @param buffer       Target buffer; allocated if null.
     * @return Populated buffer, or null if the index is out of range.
     */
    private static byte[] readEntry(int index, byte[] buffer) {
        // audioState holds the entry count of the open pack and bounds the index.
        if (index < 0 || index >= audioState) return null;
        // Every read reopens the pack and skips from the start, so reading costs grow with the
        // entry's offset.
        openPack(index);
        try {
            // A caller-supplied buffer is filled only up to its own length. Read errors are
            // swallowed and the buffer is still returned.
            if (buffer == null) buffer = new byte[entrySizes[index]];
            audioStream.read(buffer);
        } catch (Exception e) {
        }
        closePack();
        System.gc();
        return buffer;
    }

    /**
     * Open the asset pack stream and skip to the given entry.
     */
    static void openPack(int index) {
        if (index < 0 || index >= audioState) return;
        try {
            InputStream stream = audioPath.getClass().getResourceAsStream(audioPath);
            audioStream = stream;
            // The entry's offset is counted from the end of the pack header, so the header size is
            // added.
            skipPackBytes(entryOffsets[index] + headerSize);
        } catch (Exception e) {
        }
    }

    /**
     * Skip a number of bytes in the current asset pack stream, reading in chunks of 256.
     */
    private static void skipPackBytes(int count) {
        try {
            // sinTable is used as the scratch buffer, so it must hold at least 256 bytes. For a
            // skip of 600 this makes two 256-byte reads and one of 88.
            for (; count > 256; count -= 256) {
                audioStream.read(sinTable, 0, 256);
            }
            if (count > 0) audioStream.read(sinTable, 0, count);
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Close the current asset pack stream.
     */
    static void closePack() {
        try {
            audioStream.close();
            audioStream = null;
        } catch (Exception e) {
        }
    }

    GameScreen() {
        // false keeps keyPressed/keyReleased callbacks coming, which the key state arrays rely on.
        super(false);
        IgpController.init(GloftKKPB.instance);
    }

    final void setFullScreen() {
        this.setFullScreenMode(true);
    }

    public final void refreshScreen() {
        if (isBusy) {
            isBusy = false;
            this.showNotify();
            this.setFullScreenMode(true);
        }
        // Cleared again at the end of a successfully processed frame.
        cancelRequested = true;
        this.repaint();
    }

    public static void requestPause() {
        isBusy = true;
    }

    public final void run() {
        this.setFullScreenMode(true);
        initGame();
        // Only from here on does renderFrame run game logic, so nothing updates before initGame
        // has finished.
        isActive = false;
        random = new Random(System.currentTimeMillis());
        while (gameState >= 0) {
            frameStart = System.currentTimeMillis();
            if (!isBusy) {
                renderFrame(this.getGraphics());
                this.flushGraphics();
            }
            try {
                // State 21 always waits a fixed 200 ms. Otherwise the wait is whatever is left of
                // frameBudget, and a frame over budget gives a negative value and no sleep.
                delayTotal = gameState == 21 ? 200 : frameBudget - (System.currentTimeMillis() - frameStart);
                if (delayTotal >= 0) Thread.sleep(delayTotal);
            } catch (Exception e) {
            }
        }
        releaseResources();
        GloftKKPB.instance.destroyApp(true);
    }

    private static void updateTimer() {
        // elapsedMillis keeps the previous frame's time.
        elapsedMillis = currentTime;
        currentTime = System.currentTimeMillis();
    }

    private void renderFrame(Graphics graphics) {
        if (gameState == 45) {
            try {
                IgpController.paint(graphics);
            } catch (Exception exception) {
                System.out.println("Error:  " + exception);
            }
        }
        elapsedMs = curFrameTime;
        curFrameTime = System.currentTimeMillis();
        frameDelta = curFrameTime - elapsedMs;
        // A gap of more than 600 ms between frames in the play states (63 and up, except 86) is
        // treated as a stall and gets a hide/show notify cycle.
        if ((gameState >= 63) && frameDelta > 600 && gameState != 86) {
            hideNotify();
            showNotify();
        }
        if (exitRequested) {
            Thread.yield();
            processExit();
            return;
        }
        try {
            Thread.sleep(1);
        } catch (Exception exception) {
        }
        try {
            if (isActive) return;
            if (isBusy) return;
            frameBusy = true;
            blinkCounter++;
            updateKeyStates();
            updateTimer();
            GameScreen.graphics = graphics;
            // Dispatch by state range: 0 to 49 front end, 50 to 104 main play, everything else
            // extra. States 89, 90 and 91 go to the extra branch even though they fall in the main
            // range.
            if (gameState <= 49) {
                updateFrontEndStates();
            } else if (gameState <= 104 && gameState != 90 && gameState != 89 && gameState != 91) {
                updateMainStates();
            } else {
                updateExtraStates();
            }
            cancelRequested = false;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception in a frame ends the application.
            GloftKKPB.instance.destroyApp(true);
        }
    }

    // === Input handling ===
    private static void clearKeys() {
        for (int i = 0; i < statusBytes.length; i++) {
            statusBytes[i] = 0;
            keyPrevStates[i] = 0;
        }
    }

    protected final void keyPressed(int keyId) {
        keyCode = mapKeyCode(keyId);
        if (keyPrevStates[keyCode] > 0) return;
        // A new press marks every key still held as released, so only one key counts as held at a
        // time. keyCodeRight keeps the pressed key's old value, which is zero or negative here.
        for (keyCodeRight = keyPrevStates[keyCode], keyCodeFire = 0; keyCodeFire < 25; keyCodeFire++) {
            if (keyPrevStates[keyCodeFire] > 0) keyPrevStates[keyCodeFire] *= -1;
        }
        // Restores the pressed key's own slot, then forces it to exactly 1. A press in the same
        // frame as a release of that key overwrites the negative release mark.
        keyPrevStates[keyCode] = keyCodeRight;
        if (keyPrevStates[keyCode] < 0) keyPrevStates[keyCode] = 0;
        if (keyPrevStates[keyCode] < 126) keyPrevStates[keyCode]++;
    }

    protected final void keyReleased(int keyId) {
        keyCode = mapKeyCode(keyId);
        if (keyPrevStates[keyCode] > 0) keyPrevStates[keyCode] *= -1;
    }

    protected final void keyRepeated(int keyId) {
    }

    /**
     * 48 to 57, 42 and 35 are the standard keypad codes for 0 to 9, * and #. The negative codes
     * are device-specific. Index 0 collects every unmapped key.
     */
    private static byte mapKeyCode(int keyId) {
        return switch (keyId) {
            case -1, 50 -> 1;       // UP
            case -2, 56 -> 2;       // DOWN
            case -3, 52 -> 3;       // LEFT
            case -4, 54 -> 4;       // RIGHT
            case -20, -5, 53, 20 -> 5;   // FIRE
            case 48 -> 6;
            case 49 -> 7;
            case 51 -> 8;
            case 55 -> 9;
            case 57 -> 10;
            case 42 -> 11;          // *
            case 35 -> 12;          // #
            case -22, -6, 22 -> 14;
            case -21, -7, 21 -> 13;
            default -> 0;
        };
    }

    /**
     * Copy keys that were changed to the key status
     */
    private static void updateKeyStates() {
        for (keyCode = 0; keyCode < 25; keyCode++) {
            statusBytes[keyCode] = keyPrevStates[keyCode];
            if (keyPrevStates[keyCode] != 0) {
                if (keyPrevStates[keyCode] < 0) {
                    // A release stays visible in the snapshot for one frame only, then the key
                    // goes idle.
                    keyPrevStates[keyCode] = 0;
                } else if (keyPrevStates[keyCode] < 126) {
                    keyPrevStates[keyCode]++;
                    // Keys 13 and up (the soft keys) are turned into a release after a single held
                    // frame. They act as one-shot presses even while physically held down.
                    if (keyCode >= 13) keyPrevStates[keyCode] = (byte) (keyPrevStates[keyCode] * -1);
                }
            }
        }
    }

    // === Rendering / graphics ===
    private static void resetScreen() {
        clearScreen(0);
    }

    private static int measureNumber(long number) {
        int digitCount;
        // Width in pixels: 12 per character plus 6 per group separator. For 1234567 that is 7 × 12
        // + 2 × 6 = 96. A minus sign counts as a character.
        return (digitCount = Long.toString(number).length()) * 12 + (digitCount - 1) / 3 * 6;
    }

    private static void drawGrid() {
        graphics.setClip(1, 19, 126, 132);
        // Anchor 20 is TOP | LEFT. The image is offset by the camera inside the clipped field.
        graphics.drawImage(images[1], 0 - cameraX + 0 + 1, 0 - cameraY + 19 + 2, 20);
    }

    private static void drawHud() {
        graphics.setColor(0x600000);
        for (int i = 0; i < 25; i++) {
            // Scanlines every 2 px over the top 50 px (y = 0 to 48).
            graphics.drawLine(0, i * 2, 128, i * 2);
        }
    }

    // === Game flow: Menu ===
    private static void updateMenu() {
        if (handleInterrupt(90)) return;
        // actionLock steps through the sequence; it only advances, except that fire release jumps
        // to 5.
        switch (actionLock) {
            case 0:
                fillBackground(0x600000);
                fillHeader(0x600000);
                applyColor(0);
                graphics.fillRect(5, 72, 118, 12);
                drawText(getText(150), 0, 5, 64, 78, 3);
                // afterIntroState 129 or 132 picks which clip is started.
                if (afterIntroState == 129) {
                    loadPack("/VIDEO_BASIC.pak", 0);
                    startVideo(480, 20, 4, 1, 1, 1, 1);
                } else if (afterIntroState == 132) {
                    loadPack("/VIDEO_BASIC.pak", 0);
                    startVideo(504, 20, 4, 1, 1, 1, 1);
                }
                actionLock = 1;
                break;
            case 1:
                updateVideo();
                if (adPlayed) actionLock = 2;
                if (statusBytes[5] < 0) actionLock = 5;
                break;
            case 2:
                actionLock = 3;
                break;
            case 3:
                titleShown = false;
                graphics.setColor(0xffb02a);
                graphics.fillRect(0, 0, 128, 37);
                if (afterIntroState == 129) {
                    new String(strings[98]);
                    new String(strings[99]);
                } else if (afterIntroState == 132) {
                    new String(strings[100]);
                    new String(strings[101]);
                }
                activeCount = 0;
                actionLock = 4;
                break;
            case 4:
                fillHeader(0x600000);
                graphics.setClip(0, 0, 128, 37);
                if (titleFinished() || statusBytes[5] < 0) actionLock = 5;
                break;
            case 5:
                gameState = 125;
                break;
        }
        setLeftSoftkey(new String(strings[78]));
        setRightSoftkey(" ", false);
        continueFlag = false;
    }

    // === Game flow: Start screen ===
    private static void updateStartScreen() {
        levelIndex = 0;
        fadeStart = currentTime;
        // -1 keeps the previously queued event, which then picks the title text from strings[111 +
        // queuedEvent].
        if (selectedOption != -1) {
            queuedEvent = (byte) selectedOption;
        }
        fillHeader(0x600000);
        setHeaderVisible(true);
        drawTextBytes(strings[111 + queuedEvent], 0, 6, 64, 11, 17);
        int nextState;
        if (continueFlag) {
            continueFlag = false;
            nextState = 121;
        } else {
            nextState = afterIntroState;
        }
        gameState = nextState;
    }

    // === Game flow: Wait ===
    private static void updateWait() {
        if (handleInterrupt(125)) return;
        // Moves on after 5 s or on fire release.
        if ((currentTime - fadeStart > 5000 || statusBytes[5] < 0)) {
            fillHeader(0x600000);
            startVideo(bestPlayer, 20, 4, 1, 1, 1, 1);
            gameState = 122;
            fadeStart = currentTime;
        }
    }

    // === Game flow: Load ===
    private static void updateLoad() {
        if (handleInterrupt(122)) return;
        if (continueFlag) {
            fillHeader(0x600000);
        }
        updateVideo();
        if (confirmed) gameState = afterIntroState;
        fadeStart = -1;
        continueFlag = false;
    }

    // === Game flow: Result ===
    private static void updateResult() {
        // The current step is saved when interrupted and restored on the next continue.
        if (handleInterrupt(89)) {
            bonusCount2 = levelIndex;
            return;
        }
        if (continueFlag) {
            levelIndex = bonusCount2;
            bonusCount2 = 0;
            continueFlag = false;
        }
        // levelIndex is the step counter of the result sequence here, not a level.
        switch (levelIndex) {
            case 0:
                doubled = false;
                if (flashOn) {
                    levelIndex++;
                    if (selectedOption == 0) {
                        doubled = tryDoubleReward(6, false);
                        fillHeader(0x600000);
                        if (!doubled) {
                            drawText(new String(strings[38]) + " " + new String(strings[48]) + "\n" + new String(strings[40]), 0, 5, 64, 11, 17);
                        } else {
                            drawText(new String(getText(142)) + "\n" + new String(getText(143)), 0, 5, 64, 11, 17);
                        }
                    } else if (selectedOption == 1) {
                        doubled = tryDoubleReward(5, false);
                        fillHeader(0x600000);
                        if (!doubled) {
                            drawText(new String(strings[38]) + " " + new String(strings[47]) + "\n" + new String(strings[40]), 0, 5, 64, 11, 17);
                        } else {
                            drawText(new String(getText(142)) + "\n" + new String(getText(143)), 0, 5, 64, 11, 17);
                        }
                    } else {
                        doubled = false;
                        levelIndex = 2;
                    }
                } else {
                    if (selectedOption == 0) {
                        registerPlay(6);
                    } else if (selectedOption == 1) {
                        registerPlay(5);
                    }
                    levelIndex = 2;
                }
                fadeStart = currentTime;
                return;
            case 1:
                // Keeps the double-reward message up for 2 s.
                if (currentTime > fadeStart + 2000) levelIndex++;
                return;
            case 2:
                fillHeader(0x600000);
                currentText = new String(strings[72]);
                currentText += "\n" + formatLong((doubled ? coinValues[5] * 2L : coinValues[5]));
                drawText(currentText, 0, 5, 64, 11, 17);
                levelIndex++;
                fadeStart = currentTime;
                return;
            case 3:
                loadPack("/VIDEO_BASIC.pak", 0);
                System.gc();
                try {
                    Thread.sleep(300);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                levelIndex++;
                return;
            case 4:
                levelIndex++;
                return;
            case 5:
                long waited;
                if ((waited = currentTime - fadeStart) > 2000) levelIndex++;
                return;
            case 6:
                fillHeader(0x600000);
                // Blinks the prompt 500 ms on, 500 ms off.
                if (currentTime % 1000 < 500) drawTextBytes(strings[0], 0, 5, 64, 20, 3);
                if (statusBytes[5] < 0) {
                    if (gameState == 91) {
                        gameState = 65;
                        restoreGameScreen(false);
                    } else {
                        gameState = 63;
                        graphics.setClip(0, 0, 128, 160);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 128, 151);
                        fillBackground(0x600000);
                    }
                    selectedOption = -1;
                    setLeftSoftkey(new String(strings[77]));
                    setRightSoftkey(" ", false);
                    introDone = true;
                    // The reward is paid once and then zeroed. For example, 50000 with doubled
                    // paid is 100000.
                    addScore(coinValues[5] * (doubled ? 2 : 1), 0);
                    difficulty2 = 0;
                    coinValues[5] = 0;
                }
                return;
        }
    }

    // === Lives display ===
    private static void drawLives(int lives) {
        int oldScreen = 0;
        // Always three boxes. Values above 3 fill all three, and zero or less fill none.
        for (int i = 0; i < 3; i++) {
            graphics.setColor(0x600000);
            graphics.drawRect(3 + i * 6, 4, 4, 4);
            graphics.setColor(0xff600d);
            if (i < lives) graphics.fillRect(4 + i * 6, 5, 3, 3);
        }
    }

    // === Stage / level management ===
    private static void updateStage(int stage) {
        switch (stage) {
            case 0:
                System.gc();
                try {
                    Thread.sleep(300);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                // A continue keeps the current round's actors, lives and counters. Only a fresh
                // start resets them.
                if (!continueFlag) {
                    idleCount = 0;
                    dirState = 0;
                    dirs = new byte[2];
                    lampStates = new boolean[2];
                    blocked = new boolean[2];
                    actors2 = new Sprite[2];
                    actorTime = new long[2];
                    actors2[0] = playerSprite;
                    actors2[1] = bulletSprite;
                    for (int i = 0; i < 2; i++) {
                        dirs[i] = 3;
                        lampStates[i] = false;
                        blocked[i] = false;
                        actorTime[i] = 0;
                    }
                    actionArg = 0;
                    lives = 3;
                    clearBackground = false;
                    spawnTime = -1;
                    bias = 0;
                    lastSpawn = 0;
                    flashOn = false;
                    return;
                }
                break;
            case 1:
                loadSprites(5, 7);
                return;
            case 2:
                loadSpritePack("/SPRITE.pak", 16, 12, 0);
                return;
            case 3:
                if (!continueFlag) {
                    cursorMenu.init(5);
                    cursorMenu.anchor = 16;
                    cursorMenu.setAnimation(1);
                    ballMenu.init(5);
                    ballMenu.anchor = 16;
                    ballMenu.setAnimation(0);
                    for (int i = 0; i < 2; i++) {
                        actors2[i].init(5);
                        actors2[i].anchor = 16;
                    }
                    return;
                } else {
                    cursorMenu.init(5);
                    cursorMenu.anchor = 16;
                    // On continue, the animation and frame saved when updateGame was interrupted
                    // are restored.
                    cursorMenu.setAnimation(heroLevel);
                    cursorMenu.setFrame(heroHealth);
                    return;
                }
            case 4:
                if (continueFlag) {
                    gameState = 133;
                    continueFlag = false;
                } else {
                    setLeftSoftkey(new String(strings[77]));
                    setRightSoftkey(" ", false);
                    loadPack("/VIDEO_BASIC.pak", 0);
                    bestPlayer = 510;
                    currentText = null;
                    System.gc();
                    // A fresh start goes through the intro states first and reaches the game (133)
                    // through afterIntroState.
                    gameState = 121;
                    afterIntroState = 133;
                    difficulty2 = 5;
                }
                selectedOption = 1;
                break;
        }
    }

    // === Game field state machine ===
    private static void updateGame() {
        if (handleInterrupt(133)) {
            // Saves the player's animation and frame so a continue can restore them.
            heroLevel = cursorMenu.animation;
            heroHealth = cursorMenu.getFrame();
            return;
        }
        if (spawnTime < 0) spawnTime = currentTime;
        int elapsed;
        // Difficulty tier from play time, used as a shift: under 7 s gives 1, under 16 s gives 2,
        // after that 4. For example, 12000 >> 1 = 6000 ms between spawns, >> 2 = 3000 ms, >> 4 =
        // 750 ms.
        spawnDelay = ((elapsed = (int) (currentTime - spawnTime)) < 7000 ? 1 : elapsed < 16000 ? 2 : 4);
        fillHeader(0x600000);
        if (clearBackground) {
            graphics.setColor(0xfcfe04);
            graphics.setClip(0, 0, 128, 37);
            graphics.fillRect(0, 0, 128, 37);
            clearBackground = false;
        }
        ballMenu.update(0, 2);
        if (ballMenu.finished) {
            ballMenu.setAnimation(0);
            if (!flashOn) idleCount++;
        }
        cursorMenu.update(0, 2);
        if (cursorMenu.finished) {
            // Turning states 3 and 4 settle to facing 0 or 1 once the turn animation ends.
            if (dirState == 3) dirState = 0;
            if (dirState == 4) dirState = 1;
            cursorMenu.setAnimation(dirState == 0 ? 1 : 4);
        }
        long now = currentTime;
        for (int i = 0; i < 2; i++) {
            // dirs value 3 means the actor is idle. A spawn also needs at least 500 ms since the
            // last one, whatever the tier.
            if (!flashOn && dirs[i] == 3 && lastSpawn + (12000 >> (int) spawnDelay) < now && lastSpawn + 500 < now) {
                byte direction = pickDirection((byte) randomInt(0, 2));
                dirs[i] = direction;
                lampStates[i] = true;
                blocked[i] = false;
                actorTime[i] = now;
                if (direction == 0) {
                    actors2[i].setAnimation(9);
                } else if (direction == 1) {
                    actors2[i].setAnimation(10);
                }
                lastSpawn = now;
                // Ends the loop, so at most one actor starts per frame.
                i = 2;
            }
        }
        // Left starts a turn toward side 0 and right a turn toward side 1. Each is accepted only
        // while the opposite idle animation is playing.
        if (statusBytes[3] > 0 && dirState != 0 && cursorMenu.animation == 4) {
            cursorMenu.setAnimation(6);
            dirState = 3;
        } else if (statusBytes[4] > 0 && dirState != 1 && cursorMenu.animation == 1) {
            cursorMenu.setAnimation(3);
            dirState = 4;
        }
        for (int j = 0; j < 2; j++) {
            if (lampStates[j]) {
                // Warning phase before the actor moves: 6000 >> tier gives 3000, 1500 or 375 ms.
                if (actorTime[j] + (6000 >> (int) spawnDelay) >= now) continue;
                lampStates[j] = false;
            } else {
                if (dirs[j] >= 3) continue;
                actors2[j].update(0, 2);
                // The hit test runs on frame 7 of the actor's animation and only until the actor
                // is blocked.
                if (actors2[j].getFrame() == 7 && !blocked[j]) checkHit(j);
                if (!actors2[j].finished) continue;
                dirs[j] = 3;
                lampStates[j] = false;
                // Only an actor that finished without hitting the player counts toward the 20
                // needed to win.
                if (!blocked[j]) {
                    actionArg++;
                    addScore(50000L, difficulty2);
                    addScore(5000L, 3);
                }
                ballMenu.setAnimation(0);
                idleCount = 0;
                blocked[j] = false;
            }
        }
        if (actionArg >= 20 || lives <= 0) {
            if (actionArg >= 20) {
                gameResult = 0;
                flashOn = true;
            } else if (lives == 0) {
                flashOn = false;
                gameResult = 1;
            }
            long pending = 0;
            // A win waits 3 s after the last spawn before leaving. A loss leaves at once.
            if (flashOn && lastSpawn + 3000 < now || !flashOn) {
                stateStartTime = now;
                gameState = 134;
            }
        }
        drawHud();
        drawLives(lives);
    }

    // === Player actions / movement ===
    /**
     * Turns a random direction into one that rarely repeats more than twice in a row.
     */
    private static byte pickDirection(byte direction) {
        // bias counts a run of the same result, negative for 0 and positive for 1. A third 0 after
        // bias reaches -2 is turned into 1, and likewise for 1. The first pick after a switch only
        // resets bias to 0, so runs are capped at three. Any other value is returned unchanged and
        // leaves bias alone.
        if (direction == 0) {
            if (bias > 0 || bias <= -2) {
                if (bias > 0) {
                    bias = 0;
                } else {
                    bias = 1;
                    return 1;
                }
            } else {
                bias--;
            }
        } else if (direction == 1) {
            if (bias < 0 || bias >= 2) {
                if (bias < 0) {
                    bias = 0;
                } else {
                    bias = -1;
                    return 0;
                }
            } else {
                bias++;
            }
        }
        return direction;
    }

    private static void checkHit(int index) {
        // && binds tighter than ||. A hit is either facing the actor's side outright, or turning
        // toward it (dirState 3 or 4 minus 3 gives 0 or 1) with the turn at frame 9 or later and
        // no hit animation (2 or 5) already playing.
        if (dirState == dirs[index] || dirState - 3 == dirs[index] && cursorMenu.getFrame() >= 9 && cursorMenu.animation != 5 && cursorMenu.animation != 2) {
            lives--;
            cursorMenu.setAnimation(dirState != 0 && dirState != 3 ? 5 : 2);
            // Both actors are marked so the one in play scores nothing and cannot hit twice before
            // it finishes.
            blocked[0] = true;
            blocked[1] = true;
        }
    }

}
