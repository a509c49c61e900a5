import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {


    static int menuEntryCount;
    private static Image newLogoImage;
    /**
     * Cached result of the IGP record store check. It is written by both isIgpEntered and
     * saveIgpEntered.
     */
    private static boolean igpEntered = false;
    static boolean entranceChecked = false;
    static byte actionTimer;
    static Image logoImage;
    /**
     * First entry of the three-row menu window. menuRow is the row within the window, from 0 to
     * 2.
     */
    public static int menuTopEntry = 0;
    public static int menuSecondEntry = 1;
    public static int menuThirdEntry = 2;
    public static int menuRow;
    public static int selectedEntry = 0;
    static int stopX;
    /**
     * Together with stopX, holds the point where resolveFlipperHit stopped.
     */
    static int stopY;
    static short pausedState;
    /**
     * Holds, in order, dx, dy, animFrame, bounceCount, delayCounter and bestPlayer, as saved by
     * pauseIfRequested.
     */
    static int[] savedValues = new int[6];
    static long savedTimer;
    static int actionCounterPhase;
    static short[] shortTable = new short[]{0, 1, 2, 3, -1, 4, 5, 6, 7, -1, 8, 9, 10, -1, 11, 12, -1, 13, 14, 15,
            -1, 16, 17, -1, 20, 21, -1, 27, 28, -1, 29, 30, 31, 32, 33, -1, 34, 35, -1, 36, 37, -1, 38, 39, -1, 40,
            41, 42, -1, 43, 44, -1, 45, 46, 47, 48, 49};
    static byte[] nameChars;
    static int plungerPull;
    static boolean[] gravitySuppressed = new boolean[4];
    static long[] lastHitTime = new long[4];
    static boolean dirtyFlag;
    static int countdownStart;
    static boolean flagClean;
    static boolean busy;
    static int levelIndex;
    static boolean ballSteered;
    static boolean fullRedraw;
    static int launchSpeed;
    static boolean isLoading;
    static boolean bonusActive;
    static long elapsedMillis;
    static long[] highScores;
    static String[] highScoreNames;
    // Game objects
    static AnimPak[] animPaks;
    static Sprite tileSprite;
    static Sprite leftFlipperAnim;
    static Sprite ballAnimator;
    static Sprite helpMenu;
    static Sprite creditsMenu;
    static Sprite[] actors;
    static Sprite cursorSprite;
    static Sprite backgroundSprite;
    static Sprite bulletSprite;
    static Sprite playerSprite;
    static Sprite cursorMenu;
    static Sprite ballMenu;
    static Sprite effectSprite;
    static Sprite bonusSprite;
    static Sprite fontSprite;
    static Sprite bitmapDrawer;
    static Sprite[] snakeSprites;
    static int dx;
    static int dy;
    static int animFrame;
    static int bounceCount;
    static int delayCounter;
    static int bestPlayer;
    static long stateStartTime;
    static String currentText;
    static String rankText;
    static int tickCount;
    static long elapsedTime = -1L;
    static boolean paused;
    static boolean introDone;
    static boolean dirty = true;
    // Player progress
    static int fadeLevel;
    static int activeMode;
    static int fieldW;
    static int cursorX;
    static int cursorY;
    static boolean clearBackground;
    static boolean pauseOpening;
    static int pauseSaved = -1;
    static int titleCycleMs;
    static int cheatStep;
    static boolean cheatEnabled;
    static int[] cheatKeys = new int[]{12, 9, 10, 6, 12, 12};
    static boolean isFrozen;
    static byte queuedEvent;
    static boolean flashOn;
    static boolean bonusVisible;
    static boolean allFlagsSet;
    static boolean bounced;
    static boolean collided;
    static boolean continueFlag;
    static boolean messageVisible = true;
    static boolean holdText;
    static boolean resumeToFinalScore;
    static boolean extraBallGiven;
    static long[] chimeTimes = new long[4];
    static int combo;
    static byte optionBits;
    static byte[] tileBlinkPeriods = new byte[124];
    static byte[] tileTypes = new byte[124];
    static byte[] tileAnimFlags = new byte[124];
    static int[] colorSteps = new int[3];
    static int colorIndex;
    static short[] tileIndices;
    static short[] tileOffsets;
    static byte[] tileFlags;
    static boolean[] targetsLit;
    static boolean[] targetsHit;
    static boolean[] lanesLit;
    static byte[] targetOrder;
    static long ballLaunchTime;
    static long accumulator;
    static int[] curvePoints = new int[]{205, 223, 220, 240, 172, 155, 184, 158, 188, 205, 235, 255, 190, 170, 196,
            176};
    // score counters, index 0 is the main score
    /**
     * These are pending bonus pools by index. [1] is paid in events 5 and 8, [2] in event 6 and
     * [3] in event 11. Each is cleared after payout, and [3] is then refilled from bonusMode.
     */
    static long[] scoreCounters = new long[7];
    static byte scoreSlot;
    static int colorCount;
    static int directionSign = 1;
    static int bonusLevel;
    static int[] rollChances = new int[]{3276, 3932, 3932, 3932, 3932, 3276, 4587, 4587, 4587, 4587, 4587, 4587, 4587,
            10485};
    // The starting weights, which copyChances puts back into rollChances.
    static final int[] baseChances = new int[]{3276, 3932, 3932, 3932, 3932, 3276, 4587, 4587, 4587, 4587, 4587, 4587,
            4587, 10485};
    static boolean[] rollAllowed = new boolean[14];
    static boolean bonusGranted;
    /**
     * Set from markFlag at the start of the award events; it selects the larger amounts those
     * events show and pay.
     */
    static boolean doubleScore;
    static int poolMultiplier;
    static int mode;
    static byte endCounter;
    static byte bonusMode;
    static boolean[] cleared = new boolean[3];
    static byte comboLevel;
    static boolean bonusFlag;
    static int cursorW;
    static int ballNumber;
    static boolean bossSpawned;
    static int pendingScript;
    static boolean ballVisible;
    static boolean drainFlag;
    static boolean tickPending;
    static int markerCount;
    static Vector messageQueue;
    static int rollCount;
    static int targetCount;
    static int loopCount;
    static boolean leftFlipperUp;
    static boolean rightFlipperUp;
    static int multiplier;
    static int jackpotValue;
    static byte hintIndex;
    static byte bonusStage;
    static boolean hasExtraBall;
    static boolean bossAlive;
    static boolean pendingFlag;
    static int attemptCount;
    static boolean kickerActive;
    static int countedFlags;
    static int bumperHits;
    static boolean bounced2;
    static boolean leftFlipperUp2;
    static boolean rightFlipperUp2;
    static int modeHits;
    static int selectedSlot;
    static int fuel;
    static boolean pageFlag;
    static int cooldownCount;
    static int countdown;
    static boolean[][] collisionMap = new boolean[3][4];
    static int bonusStep;
    static int gridH;
    static int comboBonusStep;
    static boolean gridDirty;
    static int ballX;
    static int ballY;
    static int ballAngle;
    static boolean[] holes = new boolean[3];
    static long ballPhysicsTime;
    // Game state
    static boolean[] unlocked = new boolean[8];
    static boolean lanesComplete;
    static boolean[] levelFlags = new boolean[5];
    static int modeIndex = -1;
    static boolean[] gates = new boolean[3];
    static int gateIndex = -1;
    // [0] = current event, [1] = step within the event, [2] = slot argument, [3] and [4] = event counters
    static int[] actionArgs = new int[5];
    static int[] lanePoints = new int[15];
    static boolean completed;
    static boolean dead;
    static int bumperCooldown;
    static boolean dialogPending;
    static int dialogMode;
    static long lastEventTime;
    static boolean inCutscene;
    static boolean backglassOn;
    static boolean attractMode;
    static String attractTitle;
    static String attractSubtitle;
    static int attractStep;
    static long attractTime = -32768L;
    static int[] actionDelays = new int[25];
    // per-event timers, 0 means the event fires now, -1 means off
    static int[] actionCounters = new int[25];
    static byte[] chimeIds = new byte[3];
    static byte[] chimeVolumes = new byte[3];
    static boolean drawTitle;
    static int chimeIndex;
    static boolean[] chimeDone;
    static boolean chimeLoop;
    static byte chimeMode;
    static int animStep;
    static boolean deferredFlag;
    static boolean autoFire;
    static boolean autoAdvance = true;
    static int[][] ballStates = new int[4][3];
    static String levelListText;
    static String rankListText;
    static int[] snakePathX = new int[]{45, 80, 100, 80, 45, 25};
    static int[] snakePathY = new int[]{105, 105, 125, 145, 145, 125};
    static int[] snakeX = new int[4];
    static int[] snakeY = new int[4];
    static byte[] snakeTargets = new byte[4];
    static int snakeLength = 4;
    static boolean snakeAlive;
    public static boolean appHidden;
    static boolean musicPending;
    static short[] runLengths;
    static short[] rowIndex;
    static byte[] runValues;
    static boolean blinkPhase = true;
    static int menuOffset;
    static String rightSoftKeyText;
    static String leftSoftKeyText;
    static long shownScore;
    static boolean announced;
    static boolean announcedHigh;
    // Scene switching
    static int currentPhase;
    static int cursorTarget;
    static int prevState;
    static int idleTicks;
    static long startTime;
    static boolean laneMessageShown;
    static int animCounter = 2;
    static int actorCount;
    static int[] actorMode = new int[4];
    static int[] actorPhase = new int[4];
    static int[] posX = new int[4];
    static int[] posY = new int[4];
    static int[] speed = new int[4];
    static int[] actorSpeed = new int[4];
    static int[] velX = new int[4];
    static int[] velY = new int[4];
    static long[] lastActionTime = new long[4];
    static long[] hitTimes = new long[4];
    static int[] actorTimers = new int[4];
    static int actorIndex;
    static int[] actorFrames;
    static int angle;
    static short[] drawQueue = new short[16];
    static int eventCount;
    static char[] charBuffer = new char[4];
    /**
     * Starts at 2 and rightFlipperCell starts at 5, the same values resolveFlipperHit leaves them at.
     */
    static int leftFlipperCell = 2;
    static int rightFlipperCell = 5;
    static int normalX;
    static int normalY;
    static int[] anchorX = new int[4];
    static int[] anchorY = new int[4];
    static int anchorIndex;
    static int anchorCount;
    static int mapHeight;
    static int chunkValueBase;
    static int chunkTableSize;
    static byte[] rawMap;
    static byte[][] chunkData;
    static int[] frameStride;
    static int[] frameKeysA;
    static int[] frameOriginX;
    static int[] frameOriginY;
    static int[] flipperPivots = new int[]{2240, 11904, 576, 5696, 4160, 5184, 5184, 11904};
    static int blendFactor;
    static int baseAngle;
    static int targetAngle;
    static int contactX;
    static int contactY;
    static byte[] objectSide = new byte[4];
    static byte[] objectKind = new byte[4];
    static boolean musicStarted = false;
    static boolean bonusDone;
    static long gameTimeMs;
    static byte lives = 5;
    static int scrollSpeed;
    /**
     * In events 0 and 3 this holds the scroll offset, moved in steps of 4 between 0 and 74.
     */
    static int scrollDir;
    // Time at which the current step may advance
    static long fadeTime;
    static long fadeStart;
    static int fadeStep;
    static int fadeTarget;
    static int fadeMode;
    static int fadeSpeed;
    static byte[][] strings;
    static int textCount;
    static Image[] images;
    static int[] sineTable;
    static int[] cosTable;
    static int[] frameW;
    static int[] atanTable;
    static byte[] frameBytes;
    static int[] palette = new int[]{6291456, 16776960, 16736269, 16756778};
    static int paletteIndex;
    static int paletteSize;
    static int paletteStep;
    static boolean stageEnded;
    static int scriptFrame;
    static int scriptReadPos;
    static int frameCmd;
    static int frameTimer;
    static int hudX;
    static int hudY;
    static int cellW = 1;
    static int cellH = 1;
    static int cellPitchX = 1;
    static int cellPitchY = 1;
    static int clipW;
    static int clipH;
    static int drawnFrame;
    static int drawnScript;
    static int drawnStage;
    static byte[] scriptTable;
    static String currentPakName = "";
    static int lastLoadedIndex;
    static int scriptOffset;
    static int scriptStage;
    static boolean scriptEnded;
    static short[][] fontGlyphMaps;
    static short[][] fontMetrics;
    static int savedLevel = 99;
    static boolean soundEnabled;
    static int currentTrack = -1;
    static int trackCount;
    static Player[] audioPlayers;
    // === Asset pack access ===
    static DataInputStream packStream;
    static String packPath;
    static int packEntryCount;
    static int[] entryOffsets;
    static int headerSize;
    static int[] entrySizes;
    static byte[] skipBuffer = new byte[256];
    static int cameraX;
    static int cameraY;
    static boolean cancelRequested;
    static int[] pinMapping = new int[]{0, 2, 1, 3, 5, 4, 7, 6};
    static boolean frameBusy;
    static int blinkCounter;
    static boolean pinAllowed = true;
    private boolean isActive = true;
    // === Key state arrays ===
    static byte keyCode;
    static byte keyCodeRight;
    static byte keyCodeFire;
    static int drawCol;
    static int drawRow;
    static int drawW;
    static int gameState = 2;
    static int returnState = -1;
    static int afterIntroState = -1;
    static int bonusIndex = -1;
    static boolean isBusy;
    static Random random;
    static int randomTemp;
    static long currentTime;
    static Graphics graphics;
    static long frameStart;
    static long frameBudget = 66L;
    static long delayTotal;
    static long elapsedMs;
    static long curFrameTime;
    static long frameDelta;
    /**
     * Per-frame snapshot of keyStates read by the game logic. "statusBytes[5] < 0" means fire
     * was released this frame.
     */
    static byte[] statusBytes = new byte[25];
    /**
     * Per-key state written by the key callbacks: positive is the number of frames held (capped at
     * 126 so the byte cannot overflow), negative means released, 0 is idle. Only indices 0 to 24
     * are scanned.
     */
    /**
     * A negative value at index 5 lets the player skip intro waits in events 0, 3 and 14.
     */
    static byte[] keyStates = new byte[25];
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
    static Sprite[] minigameActors;
    static long[] actorTime;
    static Sprite[] enemySprites;
    static boolean[] enemyActive = new boolean[4];
    static int killCount;
    static int bulletsLeft;
    static boolean firing;
    static long lastShotTime;
    static int difficulty;
    static boolean[] menuEntryEnabled = null;

    static {
        tileSprite = new Sprite();
        leftFlipperAnim = new Sprite();
        ballAnimator = new Sprite();
        helpMenu = new Sprite();
        creditsMenu = new Sprite();
        actors = new Sprite[4];
        overlaySprite = new Sprite();
        cursorSprite = new Sprite();
        backgroundSprite = new Sprite();
        bulletSprite = new Sprite();
        playerSprite = new Sprite();
        cursorMenu = new Sprite();
        ballMenu = new Sprite();
        effectSprite = new Sprite();
        bonusSprite = new Sprite();
        fontSprite = new Sprite();
        bitmapDrawer = new Sprite();
        snakeSprites = new Sprite[6];
    }

    private static Image getNewLogo() {
        try {
            // The image is loaded once and cached. After a failed load it stays null, so the next
            // call retries and callers must handle null.
            if (newLogoImage == null) {
                newLogoImage = Image.createImage("/newlogo");
            }
        } catch (Exception e) {
            System.out.println("IGP_getNewLogo error: " + e);
            newLogoImage = null;
        }

        return newLogoImage;
    }

    // Stores the IGP entrance flag in the record store
    private static void saveIgpEntered() {
        if (igpEntered) {
            return;
        }

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("KingKongPinball_IGP", true);
            byte[] record = new byte[1];
            record[0] = 1;
            // The first record added to a new store gets ID 1, so both branches keep the flag in
            // record 1. That is the record isIgpEntered reads.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, 1);
            } else {
                store.setRecord(1, record, 0, 1);
            }

            // Set only after the write succeeded. A failed write leaves it false, so the next call
            // tries again.
            igpEntered = true;
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception closeError) {
            }

            System.out.println("set IGP entrance state failed");
        }

    }

    private static boolean isIgpEntered()
    {
        if (igpEntered) {
            return true;
        }
        if (entranceChecked) {
            return igpEntered;
        }
        RecordStore store = null;
        try {
            // Opened without create. A missing store makes the open throw, which is caught as "not
            // entered". entranceChecked is then left false, so the store is looked up again on the
            // next call.
            store = RecordStore.openRecordStore("KingKongPinball_IGP", false);
            // Set only after the store opened. Later calls return the cached result without
            // touching the record store.
            entranceChecked = true;
            if (store == null) {
                igpEntered = false;
                return false;
            }
            byte[] record = store.getRecord(1);
            // A record holding 1 is the value saveIgpEntered writes.
            igpEntered = record[0] == 1;
            store.closeRecordStore();
        } catch (Exception e) {
            igpEntered = false;
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception closeError) {
            }
        }

        return igpEntered;
    }

    /**
     * Resets the phase to 0 and marks the intro as done.
     */
    private static void resetPhase()
    {
        currentPhase = 0;
        prevState = currentPhase;
        introDone = true;
        return;
    }

    /**
     * Set new state
     *
     * @param nState new state
     */
    private static void setPhase(int nState)
    {
        // While the phase is 12, a requested state is parked in cursorTarget instead of being
        // applied.
        if(currentPhase == 12) {
            cursorTarget = nState;
            return;
        }
        currentPhase = nState;
        prevState = currentPhase;
        introDone = nState != currentPhase;
    }

    // Signed easing curve in fixed point with the given shift
    private static int scaleValue(int val, int shift)
    {
        // A zero input takes the -1 sign, but the result is still 0, because delta equals maxVal
        // and maxVal minus (maxVal squared >> shift) is zero.
        int sign = val > 0 ? 1: -1;
        val = Math.abs(val);
        int maxVal = 1 << shift;
        int delta = maxVal - val;
        // This gives an ease-out curve, 1 - (1 - t)^2 in fixed point. For shift 8 and val 128,
        // maxVal is 256 and delta is 128, so 256 - (16384 >> 8) = 192. Input should stay within
        // -maxVal..maxVal, because past that the curve turns back down. A shift above 15 can
        // overflow delta * delta even for input in range.
        delta = maxVal - ((delta * delta) >> shift);
        return sign * delta;
    }

    private static void clearScreen(int color)
    {
        // Sets the clip back to the full 128 x 160 area. Any later draw that needs a smaller
        // region must set its own clip.
        graphics.setClip(0, 0, SCRW, SCRH);
        graphics.setColor(color);
        graphics.fillRect(0, 0, SCRW, SCRH);
    }

    // Finds the next two enabled entries after the selection and the enabled entry under the cursor
    private static void updateMenuWindow()
    {
        int next = menuTopEntry;
        for (int step = 0; step < menuEntryCount; step++) {
            next = (next + 1) % menuEntryCount;
            if (menuEntryEnabled[next]) {
                break;
            }
        }
        menuSecondEntry = next;

        for (int step = 0; step < menuEntryCount; step++) {
            next = (next + 1) % menuEntryCount;
            if (menuEntryEnabled[next]) {
                break;
            }
        }
        menuThirdEntry = next;

        int index = menuTopEntry;
        int seen = 0;
        // Counts menuRow + 1 enabled entries starting at menuTopEntry. The loop leaves index one
        // past the last entry counted. For flags {T,F,T,T}, menuTopEntry 0 and menuRow 1, it
        // counts entries 0 and 2 and stops with index 3, so levelIndex becomes 2. If no entry is
        // enabled, this loop and the walks above never end.
        while (seen <= menuRow) {
            if (menuEntryEnabled[index]) {
                seen++;
            }
            index = (index + 1) % menuEntryCount;
        }
        // When the count wraps, index is 0 and this gives -1. The loop below then moves it to
        // menuEntryCount - 1, which is the entry last counted.
        selectedEntry = index - 1;
        boolean run;
        if (selectedEntry < 0) {
            run = false;
        } else {
            run = true;
        }
        while (true) {
            if (run) {
                if (!menuEntryEnabled[selectedEntry]) {
                    --selectedEntry;
                    if (selectedEntry < 0) {
                        run = false;
                    } else {
                        run = true;
                    }
                    continue;
                }
                levelIndex = selectedEntry;
                return;
            }
            selectedEntry = menuEntryCount - 1;
            run = true;
        }
    }

    /**
     * Move menu cursor
     *
     * @param up move direction
     */
    private static void moveMenuCursor(boolean up)
    {
        System.out.println("update_item######################");
        boolean run;
        // Moving up first moves the row. Only when the row would go above 0 does the window start
        // move up, skipping disabled entries backwards and wrapping to the last entry.
        if (up) {
            --menuRow;
            if (menuRow < 0) {
                menuTopEntry--;
                menuRow = 0;
            }
            if (menuTopEntry < 0) {
                run = false;
            } else {
                run = true;
            }
            while (true) {
                if (run) {
                    if (!menuEntryEnabled[menuTopEntry]) {
                        --menuTopEntry;
                        if (menuTopEntry < 0) {
                            run = false;
                        } else {
                            run = true;
                        }
                        continue;
                    } else {
                        break;
                    }
                } else {
                    menuTopEntry = menuEntryCount - 1;
                    run = true;
                }
            }
        } else {
            // The window is three rows tall. Moving past the bottom row moves the window start
            // forward instead, wrapping to 0 after the last entry.
            byte maxOptions = 3;

            ++menuRow;
            if (menuRow > maxOptions - 1) {
                menuTopEntry++;
                menuRow = maxOptions - 1;
            }
            if (menuTopEntry > menuEntryCount - 1) {
                menuTopEntry = 0;
                run = false;
            } else {
                run = true;
            }
            while (true) {
                if (run) {
                    if (!menuEntryEnabled[menuTopEntry]) {
                        ++menuTopEntry;
                        menuTopEntry %= menuEntryCount;
                        run = false;
                    } else {
                        break;
                    }
                } else {
                    run = true;
                }
            }
        }
        // From here on this repeats updateMenuWindow, so menuSecondEntry, menuThirdEntry and
        // levelIndex follow the new cursor.
        int i = menuTopEntry;
        for (int j = 0; j < menuEntryCount; j++) {
            i++;
            i %= menuEntryCount;
            if (menuEntryEnabled[i]) {
                break;
            }
        }
        menuSecondEntry = i;

        i = menuSecondEntry;
        for (int j = 0; j < menuEntryCount; j++) {
            i++;
            i %= menuEntryCount;
            if (menuEntryEnabled[i]) {
                break;
            }
        }
        menuThirdEntry = i;

        i = menuTopEntry;
        int seen = 0;
        while (seen <= menuRow) {
            if (menuEntryEnabled[i]) {
                seen++;
            }
            i++;
            i %= menuEntryCount;
        }
        selectedEntry = i - 1;
        if (selectedEntry < 0) {
            run = false;
        } else {
            run = true;
        }
        while (true) {
            if (run) {
                if (!menuEntryEnabled[selectedEntry]) {
                    --selectedEntry;
                    if (selectedEntry < 0) {
                        run = false;
                    } else {
                        run = true;
                    }
                    continue;
                } else {
                    levelIndex = selectedEntry;
                    return;
                }
            } else {
                selectedEntry = menuEntryCount - 1;
                run = true;
            }
        }

    }

    private static void drawLongScore(long score) {
        String str = formatLong(score);
        drawText(str, 0, 5, 128, 2, 24);
    }

    private static void startAction(int nextState, int currentState)
    {
        if(paused) {
            return;
        }
        // Requests are dropped while paused or in states 127, 130 and 133. Otherwise nextState is
        // queued as an event and state 90 runs, with currentState kept in afterIntroState.
        if (gameState != 127 && gameState != 130 && gameState != 133) {
            actionLock = 0;
            queuedEvent = (byte) nextState;
            gameState = 90;
            afterIntroState = currentState;
            clearBackground = false;
        }
    }

    // Walks along the actor's direction until handleTile reports nothing, three times over
    private static void resolveFlipperHit(int index, int startX, int startY, int hitCode)
    {
        // The step for every pass comes from the two lookups at actorSpeed[index]. handleTile must
        // return 0 at some point along this line, or the pass never ends.
        int stepX = sinLookup(actorSpeed[index]);
        int stepY = cosLookup(actorSpeed[index]);
        while (handleTile(actorPhase[index], startX, startY, index) != 0)
        {
            startX += stepX;
            startY += stepY;
        }

        // leftFlipperCell or rightFlipperCell (chosen by whether hitCode is 2) is changed between passes, so handleTile
        // sees a different value in each of the three walks. The third pass runs with them set
        // back to 2 and 5, which are also their starting values.
        if (hitCode != 2)
        {
            leftFlipperCell = 3;
        }
        else
        {
            rightFlipperCell = 6;
        }

        while (handleTile(actorPhase[index], startX, startY, index) != 0)
        {
            startX += stepX;
            startY += stepY;
        }

        if (hitCode != 2)
        {
            leftFlipperCell = 2;
        }
        else
        {
            rightFlipperCell = 5;
        }

        while (handleTile(actorPhase[index], startX, startY, index) != 0)
        {
            startX += stepX;
            startY += stepY;
        }

        // The final stop point is returned through these two fields.
        stopX = startX;
        stopY = startY;
    }

    private static void drawTitledScreen(boolean isClearScreen, boolean drawFrameAndTitle,
                                   int strIndex, int titleIndex) {
        // A negative strIndex or titleIndex skips that text. Any other index must lie inside
        // strings.
        if (isClearScreen)
        {
            clearScreen(0);
        }
        if (drawFrameAndTitle)
        {
            drawTable(false);
            // The same value as palette[0].
            fillTitleBar(6291456);
        }
        if (titleIndex >= 0)
        {
            showLeftText(new String(strings[titleIndex]));
        }

        if (strIndex >= 0)
        {
            showSoftKeyText(new String(strings[strIndex]), false);
        }

    }

    private static boolean pauseIfRequested(int resumeState)
    {
        // Proceeds only when statusBytes[14] is negative or a cancel was requested. Otherwise it
        // changes nothing and returns false.
        if (statusBytes[14] >= 0 && !cancelRequested)
        {
            return false;
        }

        pausedState = (short) resumeState;
        gameState = 85;
        fullRedraw = true;
        actionTimer = 0;

        pauseSaved = 1;

        // Snapshots six play values and the state start time before switching to state 85. The
        // order of savedValues is fixed by these indexes.
        savedValues[0] = dx;
        savedValues[1] = dy;
        savedValues[2] = animFrame;
        savedValues[3] = bounceCount;
        savedValues[4] = delayCounter;
        savedValues[5] = bestPlayer;
        savedTimer = stateStartTime;
        return true;
    }

    private static void pushState()
    {
        // The current state is remembered before switching to 85, the same state pauseIfRequested
        // uses.
        actionCounterPhase = gameState;
        gameState = 85;
        actionTimer = 0;
    }

    private static void drawDiagonalPattern(int color)
    {
        graphics.setColor(color);
        // Clipped to the framed interior, so the lines drawn across the whole screen only show
        // inside it.
        graphics.setClip(1, 19, 126, 132);
        // Lines on which x + y equals c, every 2 pixels, cover the upper-left half.
        for (int c = 160; c >= 0; c -= 2)
        {
            graphics.drawLine(0, c, c, 0);
        }

        // Lines from (160, c) to (c, 160) lie where x + y is 160 + c, so they carry on the stripes
        // over the lower-right half.
        for (int c = 160; c >= 0; c -= 2)
        {
            graphics.drawLine(160, c, c, 160);
        }
    }

	static int slotIndex;
	static int rollValue;
	static int rangeStart;
	static int rolledIndex;
	static int rangeEnd;

	static int score;
	static int bonusValue;

	static short[] frameStarts;

	static short[] frameLengths;

	static byte[] animTileLists;

	static boolean[] frameVisited;
	static boolean[] frameLocked;

	static boolean[] dropTargets;
	static byte[] bumperData;

	// runtime game flags (bit field)
	static int flags;

	static int timerValue;

	static boolean comboStarted;

	static int pendingMinigame;

	static Vector queuedMessages;

	static int messageShownMs;

	static boolean popupVisible;
	static boolean popupRedraw;
	static String popupTitle;
	static String popupText;

	static int pendingEvent;

	static long countdownValue;

	static boolean messageAccepted;
	static boolean questionAnswered;

	static byte loadedSpriteSet;

	static int messageWidth;

	private static void setOption(int n, boolean flag)
	{
		int i = n != 1 ? 41 : 42;
		// Option 1 uses bit 2 and tile 42, option 2 uses bit 4 and tile 41, matching the masks
		// readOptions tests.
		optionBits = (byte)(!flag ? optionBits & ~(1 << n) : optionBits | 1 << n);
		setTileType(i, flag ? 1 : 4, 0);
	}

	private static int writeOptions(byte[] data, int pos) {
		data[pos++] = optionBits;
		return pos;
	}

	private static int readOptions(byte[] data, int pos) {
		optionBits = data[pos++];
		setOption(1, (optionBits & 2) != 0);
		setOption(2, (optionBits & 4) != 0);
		return pos;
	}

	private static void setTileType(int tile, int type, int color) {
		tileTypes[tile] = (byte) type;
		tileBlinkPeriods[tile] = (byte) color;
	}

	private static void resetTiles(boolean flag) {

		// tiles 63..68 keep their state
		for (int i = 32; i < 124; i++) {

			if (i < 63 || i > 68) {
				tileTypes[i] = 4;
				tileAnimFlags[i] = 0x40;
				tileBlinkPeriods[i] = 0;
			}

		}

		for (int i = 0; i < bonusValue; i++) {
			frameVisited[i] = false;
			bumperData[i] = 0;
		}

		// Passing true also clears both option bits in optionBits, not only their tiles.
		if (flag) {
			setOption(1, false);
			setOption(2, false);
		} else {
			setOption(1, (optionBits & 2) != 0);
			setOption(2, (optionBits & 4) != 0);
		}

		for (int i = 0; i < hintIndex && i < 2; i++) {
			setTileType(56 + i, 1, 0);
		}

	}

	private static void activateSlot(int slot, boolean locked) {
		if (!frameVisited[slot]) {
			frameVisited[slot] = true;
			bumperData[slot] = 0;
			frameLocked[slot] = locked;
			setTileFlags(slot, 0x80);
		}
	}

	private static void tick() {

		accumulator += 50L;

		long l = elapsedMillis / 100L;
		boolean flag2 = false;

		// Frames advance only when the 100 ms step changes, not on every 50 ms tick.
		if (l != ballLaunchTime) {
			flag2 = true;
			ballLaunchTime = l;
		}

		for (int i = 0; i < 123; i++)
			tileAnimFlags[i] &= -64;

		for (int i = 0; i < bonusValue; i++) {

			if (frameVisited[i]) {

				// frameLengths[frameStarts[i]] is the frame count, followed by one animTileLists
				// offset per frame; each animTileLists entry is a tile count followed by the tiles.
				short s = frameLengths[frameStarts[i]];
				int j = bumperData[i];

				if (s > j) {

					short s1 = frameLengths[frameStarts[i] + (1 + j)];
					int k = animTileLists[s1];

					for (drawCol = 0; drawCol < k; drawCol++) {

						int ts = animTileLists[(s1 + 1) + drawCol];

						if (ts < 0) {
							continue;
						}

						tileAnimFlags[ts] |= 0x20;

					}

				}

				if (flag2) {
					bumperData[i]++;
				}

				// An unlocked slot finishes when its last frame is passed; a locked one loops from
				// frame 0.
				if (bumperData[i] >= s) {

					if (!frameLocked[i]) {
						isSlotFinished(i, true);
					}

					bumperData[i] = 0;

				}

			}

		}

	}

	/**
	 * Uses the static drawCol and drawRow as counters, as do tick and the timer loops, so none of
	 * them may be called from inside another's loop.
	 */
	private static void setTileFlags(int slot, int flag) {
		for (drawCol = 0; drawCol < frameLengths[frameStarts[slot]]; drawCol++) {

			short s = frameLengths[frameStarts[slot] + (1 + drawCol)];
			int k = animTileLists[s];

			for (drawRow = 0; drawRow < k; drawRow++) {

				int tile = animTileLists[(s + 1) + drawRow];

				if (tile > 0) {
					tileAnimFlags[tile] = (byte) flag;
				}

			}

		}

	}

	private static void deactivateSlot(int slot) {

		if (frameVisited[slot]) {

			setTileFlags(slot, 0x40);

			frameVisited[slot] = false;
			bumperData[slot] = 0;

		}

	}

	private static void drawTiles(int part, boolean full) {

		long t = elapsedMillis / 100L;

		graphics.setClip(1, 19, 126, 132);

		int k;
		int i1;

		if (part == 0) {

			k = full ? 0 : 28;
			i1 = 93;

		} else {

			k = 93;
			i1 = 124;

		}

		for (int i2 = k; i2 < i1; i2++) {

			int bite = tileTypes[i2];

			if (bite == 4 && (tileAnimFlags[i2] & 128) == 0) {
				continue;
			}

			// Bit 0x80 means the tile belongs to an active slot animation, which draws it only in
			// frames where tick set 0x20.
			if ((tileAnimFlags[i2] & 128) != 0) {

				if ((tileAnimFlags[i2] & 32) != 0) {
					tileSprite.drawFrame(61 - cameraX + 0 + 1, 91 - cameraY + 19 + 2, 1, 2, i2, 0, false);
				}

			} else {

				if ((bite & 7) == 7) {

					leftFlipperAnim.draw(61 - cameraX + 0 + 1, 91 - cameraY + 19 + 2, true);

				} else if (bite == 6) {
					tileTypes[i2] = 3;
				} else if (bite == 10) {
					tileTypes[i2] = 5;
				} else {
					// blinking tiles are shown during the first half of their period
					if (bite == 1 || bite == 8 || bite == 3 || bite == 5 || bite == 9
							|| (bite == 2 && t % (tileBlinkPeriods[i2] << 1) < tileBlinkPeriods[i2])) {

						tileSprite.drawFrame(61 - cameraX + 0 + 1, 91 - cameraY + 19 + 2, 1, 2, i2, 0);

						if (bite == 3) {
							tileTypes[i2] = 4;
						} else if (bite == 8) {
							tileTypes[i2] = 3;
						} else if (bite == 5) {
							tileTypes[i2] = 6;
						} else if (bite == 9) {
							tileTypes[i2] = 10;
						}

					}

				}

			}

		}

	}

	private static void fillTiles(int tile, int n, int type)
	{
		// Sets n+1 tiles, tile through tile+n, so n=0 sets one tile; type 2 gets blink period 2.
		for (int i = tile + n; i >= tile; i--) {
			setTileType(i, type, type != 2 ? 0 : 2);
		}
	}

	private static void setTileAndFlag(int slot, boolean mark, boolean locked) {
		activateSlot(slot, locked);
		if (mark) {
			tickPending = true;
		}
	}

	private static void clearSlots() {
		for (int i = 0; i < bonusValue; i++) {
			frameVisited[i] = false;
			bumperData[i] = 0;
		}
	}

	private static void saveSlots() {
		for (slotIndex = 0; slotIndex < bonusValue; slotIndex++) {
			dropTargets[slotIndex] = frameVisited[slotIndex];
		}
		// Snapshots the three chime ids into chimeVolumes along with the slot states.
		copyBuffers();
	}

	/**
	 * Restored slots come back locked, so they keep looping instead of finishing.
	 */
	private static void restoreSlots() {
		for (slotIndex = 0; slotIndex < bonusValue; slotIndex++) {
			deactivateSlot(slotIndex);
			if (dropTargets[slotIndex]) {
				activateSlot(slotIndex, true);
			}
		}
		if (actionCounters[0] == -1 && !gridDirty) {
			setTileType(32, 4, 0);
		}
		refreshTiles();
	}

	private static int getBonusAward(boolean isRed)
	{
		return isRed ? 3000000 : 30000000;
	}

	/**
	 * Red values are one hundredth of the other set, e.g. 7 hits gives 7500 or 750000; zero or
	 * fewer gives 0.
	 */
	private static int getReward(int id, int count, boolean isRed)
	{
		int i = 0;

		switch (id) {
		case 1:
			if (count > 0) {
				if (count <= 5) {
					i = isRed ? 2500 : 250000;
				} else if (count <= 10) {
					i = isRed ? 7500 : 750000;
				} else if (count <= 15) {
					i = isRed ? 15000 : 1500000;
				} else if (count <= 19) {
					i = isRed ? 25000 : 2500000;
				} else {
					i = isRed ? 49500 : 4950000;
				}
			}
			break;
		}

		return i;
	}

	private static void updateChances() {
		int lit = 0;
		for (int i = 1; i < 8; i++) {
			if (unlocked[i]) {
				lit++;
			}
		}
		int share;
		if (lit == 7) {
			// All seven lit adds 13<<16 to the last weight; the -1 share then adds 3932 to weights
			// 0..5 instead of setting 6..12.
			rollChances[13] += 851968;
			share = -1;
		} else {
			// 16.16 fixed point share of the remaining chance
			share = (49 / (7 - lit) << 16) / 100;
		}
		for (int i = 6; i < 13; i++) {
			if (share == -1) {
				if (i - 6 < 6) {
					rollChances[i - 6] += 3932;
				}
			} else if (unlocked[i - 6 + 1]) {
				rollChances[i] = 0;
			} else {
				rollChances[i] = share;
			}
		}
		if (bonusGranted) {
			rollChances[2] += rollChances[0];
			rollChances[0] = 0;
		}
	}

	private static void addChances(int[] values) {
		for (int i = 0; i < values.length; i++) {
			rollChances[i] += (values[i] << 16) / 100;
		}
	}

	private static void copyChances() {
		for (int i = 0; i < 14; i++) {
			rollChances[0 + i] = baseChances[i];
		}
	}

	// picks a weighted random index among the allowed ones
	private static void pickRandomSlot(int[] weights) {
		rolledIndex = -1;
		// Weights are 16.16 fractions of 65536, and index 13 takes whatever remains up to 65536. A
		// draw that hits no range, or hits an index not allowed in rollAllowed, draws again, so at
		// least one allowed index must be reachable or this never ends.
		while (rolledIndex == -1 || !rollAllowed[rolledIndex]) {
			rollValue = randomRange(0, 65536);
			rangeStart = 0;
			for (int i = 0; i < 14; i++) {
				rangeEnd = rangeStart + weights[i];
				if (i == 13) {
					rangeEnd = 65536;
				}
				if (rollValue >= rangeStart && rollValue < rangeEnd) {
					rolledIndex = i;
					break;
				}
				rangeStart += weights[i];
			}
		}
	}

	private static void resetCombo() {
		comboLevel = 0;
		copyChances();
		comboStarted = false;
		fillTiles(58, 3, 4);
	}

	private static boolean allClearedSet() {
		for (int i = 0; i < 3; i++) {
			if (!cleared[i]) {
				return false;
			}
		}
		return true;
	}

	private static void resetClearedLamps(int type) {
		for (int i = 0; i < 3; i++) {
			setTileType(80 + i, type, type == 2 ? 2 : 0);
			cleared[i] = false;
		}
	}

	/**
	 * Writes four bytes, combo level then three cleared flags; readCombo must read them in the
	 * same order.
	 */
	private static int writeCombo(byte[] data, int pos) {
		data[pos++] = comboLevel;
		for (int i = 0; i < 3; i++) {
			data[pos++] = cleared[i] ? (byte) 1 : (byte) 0;
		}
		return pos;
	}

	private static int readCombo(byte[] data, int pos) {
		comboLevel = data[pos++];
		for (int i = 0; i < 3; i++) {
			cleared[i] = data[pos++] == 1;
			if (cleared[i]) {
				setTileType(80 + i, 1, 0);
			}
		}
		if (comboLevel > 1) {
			// Level 2 lights tile 58, level 3 tile 59 and so on.
			setTileType(58 + (comboLevel - 1 - 1), 1, 0);
		}
		return pos;
	}

	private static void showPopup(String title, String text) {
		popupTitle = title;
		popupText = text;
		popupVisible = true;
		popupRedraw = true;
	}

	// packs type (4 bits), value in tens (4 bits) and amount (24 bits)
	private static void setResult(int type, int value, int amount) {
		if (pendingEvent != 0) {
			return;
		}
		// Packs type into the top 4 bits, value rounded up to tens into the next 4 and amount into
		// the low 24, e.g. value 25 becomes 3. Value must be at most 150 for the tens to fit in 4
		// bits; a second event is dropped while one is still pending.
		pendingEvent = type << 28 | (value + 9) / 10 << 24 | amount & 0xffffff;
	}

	private static boolean timerCommand(int mode, int value, int high) {
		long next;
		if (mode == 0) {
			// Mode 0 keeps the low 30 bits of value and puts high above them; mode 1 only tests
			// for expiry, and any other mode parks the countdown at -32768.
			countdownValue = value & 0x3fffffff;
			next = countdownValue | high << 30;
		} else {
			if (mode == 1) {
				return countdownValue <= 0L;
			}
			next = -32768L;
		}
		countdownValue = next;
		return false;
	}

	private static void clearTimers() {
		for (drawCol = 0; drawCol < 25; drawCol++) {
			actionDelays[drawCol] = 0;
			actionCounters[drawCol] = -1;
		}
	}

	/**
	 * A delay of -1 disables the slot and 0 marks it as fired; other delays are in seconds, stored
	 * in ms, so 2 seconds fires after 40 ticks of 50 ms.
	 */
	private static void setTimer(int slot, int seconds) {
		if (seconds != -1) {
			seconds *= 1000;
		}
		actionDelays[slot] = 0;
		actionCounters[slot] = seconds;
	}

	private static void advanceTimers() {
		for (drawCol = 0; drawCol < 25; drawCol++) {
			if (actionCounters[drawCol] != -1 && actionCounters[drawCol] != 0) {
				actionDelays[drawCol] += 50;
				if (actionDelays[drawCol] >= actionCounters[drawCol]) {
					actionCounters[drawCol] = 0;
				}
			}
		}
	}

	private static void resetCounter() {
		if (timerValue == 0) {
			titleCycleMs = 0;
		}
	}

	private static void copyBuffers()
	{
		System.arraycopy(chimeIds, 0, chimeVolumes, 0, 3);
	}

	private static int writeBuffer(byte[] data, int pos) {
		System.arraycopy(chimeIds, 0, data, pos, 3);
		return pos + 3;
	}

	private static int readBuffer(byte[] data, int pos) {
		for (int i = 0; i < 3; i++) {
			chimeIds[i] = data[pos++];
			chimeVolumes[i] = 0;
		}
		return pos;
	}

	private static boolean checkCompletion() {
		if ((flags & 1) != 0 && allChimesEqual(0, 3)) {
			setTimer(11, 0);
			completed = true;
			return true;
		}
		return false;
	}

	private static boolean allChimesEqual(int value, int count) {
		for (int i = 0; i < count; i++) {
			if (!chimeEquals(i, value)) {
				return false;
			}
		}
		return true;
	}

	private static void fillBuffer(int value, int count) {
		for (int i = 0; i < count; i++) {
			chimeIds[i] = (byte) value;
		}
	}

	private static boolean chimeEquals(int index, int value) {
		return chimeIds[index] == value;
	}

	private static int countClearedChimes() {
		int count = 0;
		for (int i = 0; i < 3; i++) {
			if (chimeEquals(i, 0)) {
				count++;
			}
		}
		return count;
	}

	private static void processSlot(int index) {
		if ((flags & 1) != 0) {
			int before = countClearedChimes();
			deactivateSlot(3 + index);
			setTileAndFlag(6 + index, false, false);
			chimeIds[index] = 0;
			int after = countClearedChimes();
			completed = false;
			// Only a chime that was not already zero earns the award, because the count of zero
			// chimes must rise.
			if (before < after) {
				addScore(1000000L, scoreSlot);
				addScore(0L, 3);
				showText(new StringBuffer().append(after).append(getText(125)).toString(), true, false, false, false, true);
				if (allChimesEqual(0, 3)) {
					completed = true;
					setTimer(11, 0);
				}
			}
		}
	}

	private static void clearBuffer() {
		for (int i = 0; i < 3; i++) {
			chimeIds[i] = 0;
		}
	}

	private static void refreshTiles() {
		resetTiles(false);
		if (bonusStage > 0) {
			// Lights bonusStage tiles starting at 106.
			fillTiles(106, bonusStage - 1, 1);
		}
		for (int i = 0; i < 3; i++) {
			if (cleared[i]) {
				setTileType(80 + i, 1, 0);
			}
		}
		// Levels above 1 share frame 72.
		if (bonusLevel > 1) {
			backgroundSprite.setSequence(72);
		} else {
			backgroundSprite.setSequence(70 + bonusLevel);
		}
		setTileType(117, 4, 0);
		for (int i = 0; i < 3; i++) {
			if (holes[i]) {
				setTileType(85 + i, 1, 0);
			}
		}
		if (isBonusReady()) {
			setTileAndFlag(29, false, true);
		}
		if (isPendingMinigame(0)) {
			setTileType(76, 2, 2);
		} else {
			setTileType(76, 4, 0);
		}
		for (int i = 0; i < ballAngle; i++) {
			setTileType(88 + i, 1, 0);
		}
		if (comboLevel > 1) {
			setTileType(58 + (comboLevel - 1 - 1), 1, 0);
		}
		if (isIdleState()) {
			fillTiles(98, 0, 1);
			fillTiles(97, 0, 4);
		} else {
			fillTiles(98, 0, 4);
			fillTiles(97, 0, 1);
		}
		if ((optionBits & 4) != 0) {
			setOption(2, true);
		}
		if ((optionBits & 2) != 0) {
			setOption(1, true);
		}
		for (int i = 0; i < 3; i++) {
			if (chimeIds[i] != 0) {
				// Chimes above 3 still light only three tiles, from 43 + 4 per chime.
				int level = chimeIds[i];
				if (level > 3) {
					level = 3;
				}
				fillTiles(43 + i * 4, level - 1, 1);
			}
		}
		for (int i = 0; i < hintIndex; i++) {
			if (hintIndex < 3) {
				setTileType(56 + i, 1, 0);
			}
		}
		if (hintIndex > 0) {
			setTileAndFlag(37, false, false);
		}
		if (cooldownCount == 1) {
			setTileAndFlag(27, false, true);
		}
		for (int i = 0; i < 8; i++) {
			if (unlocked[i]) {
				setTileType(33 + i, 1, 0);
			}
		}
		if (bonusGranted) {
			setTileType(32, 1, 0);
		}
	}

	private static void setPendingMinigame(int value) {
		// Ignored while paused.
		if (paused) {
			return;
		}
		pendingMinigame = value;
	}

	private static void showMessage(String text, boolean clear) {
		queueMessage(text, clear);
	}

	private static void queueMessage(String text, boolean clear) {
		// Messages are ignored in state 23.
		if (gameState == 23) {
			return;
		}
		dirty = true;
		if (gameState == 1 || gameState == 6) {
			flagClean = true;
		}
		if (clear) {
			clearMessages();
		}
		queuedMessages.addElement(text);
		messageShownMs = 0;
	}

	private static void setDialog(String first, String second, int mode) {
		dirty = true;
		messageAccepted = false;
		// A dialog replaces any queued messages with its two lines.
		clearMessages();
		queuedMessages.addElement(first);
		queuedMessages.addElement(second);
		messageShownMs = 0;
		dialogMode = mode;
		dialogPending = true;
	}

	private static void clearMessages() {
		queuedMessages.removeAllElements();
	}

	private static String getText(int index) {
		// Decodes with the platform default encoding.
		return new String(strings[index]);
	}

	private static void loadSprites(int set) {
		if (loadedSpriteSet == (byte) set) {
			return;
		}
		loadedSpriteSet = (byte) set;
		// Drops the old sheet before loading so both are not held in memory at once.
		images[18] = null;
		System.gc();
		loadImage(SPRITE_PAK, 18, 5, set);
	}

	private static void addTagged(String text, boolean clear, boolean ampersand) {
		showText(text, clear, ampersand, false);
	}

	private static void showText(String text, boolean clear, boolean ampersand, boolean extra) {
		addTaggedExtra(text, clear, ampersand, extra, false);
	}

	private static void addTaggedExtra(String text, boolean clear, boolean ampersand, boolean extra, boolean bar) {
		showText(text, clear, ampersand, extra, bar, false);
	}

	private static void showText(String text, boolean clear, boolean ampersand, boolean extra, boolean bar, boolean dot) {
		StringBuffer buffer;
		String prefix;
		if (dot) {
			if (bar) {
				buffer = new StringBuffer();
				prefix = "|.";
			} else if (ampersand) {
				buffer = new StringBuffer();
				prefix = "&.";
			} else {
				buffer = new StringBuffer();
				prefix = "@.";
			}
		} else if (bar) {
			buffer = new StringBuffer();
			prefix = "|_";
		} else if (ampersand) {
			buffer = new StringBuffer();
			prefix = "&_";
		} else {
			buffer = new StringBuffer();
			prefix = "@_";
		}
		showMessage(buffer.append(prefix).append(text).toString(), clear);
	}

	private static void addIndexed(String text, boolean clear, int columns) {
		showMenuText(text, clear, columns, false);
	}

	private static void showMenuText(String text, boolean clear, int columns, boolean dot) {
		// Width counts two units per column plus one, so 3 columns give 7.
		messageWidth = 1 + (columns << 1);
		StringBuffer buffer;
		String prefix;
		if (dot) {
			buffer = new StringBuffer();
			prefix = "[.";
		} else {
			buffer = new StringBuffer();
			prefix = "[_";
		}
		showMessage(buffer.append(prefix).append(text).toString(), clear);
	}

	private static void showQuestion(String text, boolean clear) {
		questionAnswered = false;
		showMessage(new StringBuffer().append("?.").append(text).toString(), clear);
	}

	private static void addDummy(boolean clear, int columns) {
		messageWidth = 1 + (columns << 1);
		showMessage("[_#Cdummy", clear);
		drawTitle = true;
	}

    private static Image image;
    public static int cursorStep = 1;
    public static int cursorLimit = 2;
    public static int cursorOffsetX = 0;
    public static int cursorOffsetY = 0;
    static boolean pendingExit;
    static int leftFlipperTicks;
    static int rightFlipperTicks;
    static boolean isMultiball;
    static boolean isWizard;
    static boolean lampsOn;
    static int gateCount;

    /**
   * Relaunches the ball in the given slot, or defers the launch while
   * phase 12 or loading is active.
   */
  private static void resetSlot(int slot) {
        // Both fields change even when the launch is deferred below.
        inCutscene = true;
        ballSteered = false;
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
        markForRemoval(slot);
        removeMarked();
        setSlotState(slot, 0);
        actors[slot].setSequence(0);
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
  private static int spawnBall() {
        spawnObject(0, 0, 123 << 6, 185 << 6, 0, 0);
        // actorCount is read after spawnObject, and the result is actorCount - 1, so one actor
        // gives 0.
        if (actorCount > 1) {
            pageFlag = true;
        }
        return actorCount - 1;
    }

    /**
   * Sets velocities for {@code slot} and {@link #computePolar(int) updates} it.
   */
  private static void setSlotValues(int slot, int velX, int velY) {
        GameScreen.velX[slot] = velX;
        GameScreen.velY[slot] = velY;
        computePolar(slot);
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
  private static boolean isSlotMoved(int slot) {
        if (readSlotField(slot, 7) == 1) {
            return true;
        }
        return false;
    }

    /**
   * Writes field 7 = {@code value}.
   */
  private static void setSlotMoved(int slot, int value) {
        ballStates[slot][2] &= 0xF7FFFFFF;
        // The & 0xFFFFFFFF mask changes nothing on an int, so value must be 0 or 1; a larger value
        // lands in field 8 or 9.
        ballStates[slot][2] |= value << 27 & 0xFFFFFFFF;
    }

    /**
   * Writes field 8 = {@code value}.
   */
  private static void setSlotTrigger(int slot, int value) {
        // Clears bits 28-30 and keeps bit 31. Value must be 0..7; 8 and up reach bit 31 or are
        // shifted out.
        ballStates[slot][2] &= 0x8FFFFFFF;
        ballStates[slot][2] |= value << 28 & 0xFFFFFFFF;
    }

    /**
   * Writes field 6 = {@code value}.
   */
  private static void setSlotWaitTicks(int slot, int value) {
        ballStates[slot][2] &= 0xF807FFFF;
        ballStates[slot][2] |= value << 19 & 0xFFFFFFFF;
    }

    /**
   * Writes field 5 = {@code value}.
   */
  private static void setSlotTimer(int slot, int value) {
        // Clears bits 3-18. Value must be 0..65535 or it runs into field 6 and above.
        ballStates[slot][2] &= ~0x7FFF8;
        ballStates[slot][2] |= value << 3 & 0xFFFFFFFF;
    }

    /**
   * Writes field 4 = {@code value}.
   */
  private static void setSlotState(int slot, int value) {
        // Nothing shifts or masks the value, so it must be 0..7; a larger one sets field 5 bits.
        ballStates[slot][2] &= 0xFFFFFFF8;
        ballStates[slot][2] |= value & 0xFFFFFFFF;
    }

    /**
   * Checks the mode flags for a blocking state.
   */
  private static boolean isPassable() {
        // Bit 3 always blocks. Bit 9 blocks until snakeLength reaches 2, bit 2 blocks once
        // modeHits reaches 4, and pendingFlag blocks only when no flag is set.
        if ((flags & 1 << 3) != 0) {
            return true;
        }
        if ((flags & 1 << 9) != 0 && snakeLength < 2) {
            return true;
        }
        if ((flags & 1 << 2) != 0 && modeHits >= 4) {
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
            // Gives 0 only when chimeEquals(0,0) and chimeEquals(1,0) hold and chimeEquals(2,0) does not.
            // chimeEquals(2,0) forces 1, and any other case is random.
            if (!chimeEquals(0, 0) || !chimeEquals(1, 0) || chimeEquals(2, 0)) {
                if (chimeEquals(2, 0)) { next = 1; } else { next = (byte) randomRange(0, 2); }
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
        actors[slot].setSequence(2);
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
  private static void queueScript(int count, boolean drain, boolean visible) {
        ballVisible = visible;
        drainFlag = drain;
        pendingScript = count;
    }

    /**
     * Full new-game reset of timers, slots, tiles, counters and flags. Optionally it also reloads
     * the scene.
     */
    private static void resetGame(boolean reload) {
        clearTimers();
        allocSlots();
        for (int s = 0; s < 4; s++) actors[s].setSequence(0);
        bitmapDrawer.setSequence(94);
        setPhase(0);
        resetTiles(true);
        backgroundSprite.setSequence(70);
        setTileType(78, 4, 0);
        flags=0;
        bossSpawned=false;
        setOption(1, false);
        setOption(2, false);
        for (int i=0;i<3;i++) cleared[i]=false;
        resetCombo();
        bonusMode=0;
        modeHits=0;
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
        ballNumber=1;
        hasExtraBall=false;
        bossAlive=false; leftFlipperTicks=0; rightFlipperTicks=0;
        pendingFlag=false; attemptCount=0;
        setTileType(117, 4, 0);
        pageFlag=false;
        lampsOn=false;
        bumperHits=0;
        isMultiball=false;
        bonusLevel=0;
        backgroundSprite.setSequence(70);
        setTileType(78, 4, 0);
        clearUnlocked();
        pendingMinigame=-1;
        // All 14 chosen flags start set.
        for(int i=0;i<14;i++) rollAllowed[i]=true;
        ballPhysicsTime = 100000000;
        lastChanceUsed = false;
        gateCount=0;
        // mode is already 0 here, so reloadScene also loads sprites for bonusMode 0.
        if (reload) reloadScene(true);
        chimeDone = new boolean[7];
        plungerPull=0;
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
        copyChances();
        for(int k=0;k<4;k++){gravitySuppressed[k]=false;lastHitTime[k]=-1;}
        flags=0;
        selectedSlot=-1;
        setTileType(78, 4, 0);
        collisionMap = new boolean[3][4];
        gridDirty=false; modeHits=0;bonusGranted=false;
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
        plungerPull=0;
        ballY=0; setTimer(6, -1);
        clearBuffer();
        loadSprites(chimeMode);
        fillTiles(78, 0, 4);
        refreshTiles();
    }

    /**
   * Resets tiles, flags and the round, then does a full world reset.
   */
  private static void restoreWorld() {
        resetTiles(true);
        clearUnlocked();
        resetCombo();
        clearBuffer();
        resetWorldState(true);
        refreshTiles();
    }

    /**
   * Partial reset of the slot flags and timestamps.
   */
  private static void resetPartial() {
        for(int k=0;k<4;k++){gravitySuppressed[k]=false;lastHitTime[k]=-1;}
        setTileType(78, 4, 0);
        plungerPull=0; refreshTiles(); loadSprites(chimeMode);
    }


    private static void handleStep(int step) {
        switch (step) {
            case 0:
                setSlotState(0, 0);
                actors[0].setSequence(0);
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
                // Both rewards count double while doubleScore is set by loadDoubleScore.
                // The first is passed scoreSlot and the second 3.
                addScore(r1 * (doubleScore ? 2 : 1), scoreSlot);
                addScore(r2 * (doubleScore ? 2 : 1), 3);
                setSlotState(0, 0);
                actors[0].setSequence(0);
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
                            enterState(1);
                            pendingMinigame = -1;
                            return;
                        case 7:
                            drawTable(false);
                            mode = 0;
                            initSnake();
                            pendingMinigame = -1;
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
                            pendingMinigame = -1;
                            return;
                        case 9:
                            saveSlots();
                            resetTiles(false);
                            restartSlot(0);
                            mode = 1;
                            showPanel(0, 0, -1, true, false);
                            setTileAndFlag(43, false, true);
                            pendingMinigame = -1;
                            return;
                        case 10:
                            autoAdvance = false;
                            deferredFlag = true;
                            setAllHoles(4);
                            setPendingMinigame(1);
                            setTimer(7, 0);
                            mode = 0;
                            return;
                        case 11:
                            setTileType(88, 4, 0);
                            setTileType(89, 4, 0);
                            setTileType(90, 4, 0);
                            mode = 0;
                            setPendingMinigame(0);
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
                            pendingMinigame = -1;
                            return;
                        case 13:
                            showPanel(0, 11, 0, false, false);
                            pendingMinigame = -1;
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
                pendingMinigame = -1;
                return;
        }
    }

    /**
   * Clears the level between two record accesses and moves one unit from
   * {@code cursorW} to {@code ballNumber}, capped at 4.
   */
  private static void advanceLevel() {
        accessRecords(true, 1);
        clearLevel();
        accessRecords(false, 1);
        // cursorW has no floor, while ballNumber stops at 4. From the new-game values 2 and 1, one
        // call gives 1 and 2.
        cursorW--;
        ballNumber++;
        if (ballNumber>4) ballNumber=4;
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
        backgroundSprite.setSequence(70);
        setTileType(78, 4, 0);
        collisionMap = new boolean[3][4];
        clearBuffer(); scoreSlot=0;
        scoreCounters[0]=0; scoreCounters[3]=0;
    }


    /**
   * Initialises the panel arguments and requests the panel.
   */
  private static void showPanel(int panelId, int kind, int value, boolean flag1, boolean flag2) {
        // Panel kind 10 keeps the current tiles.
        if (kind != 10) resetTiles(false);
        clearMessages();
        setPhase(12);
        setPhase(0);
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
        setPhase(delay);
    }

    /**
   * Grants the bonus only once.
   */
  private static void grantBonus(int amount) {
        // Pays out only once until bonusGranted is cleared, which resetGame and resetWorldState
        // do.
        if (!bonusGranted) {
            addDummy(true, 1);
            setDialog(getText(108), getText(109), -1);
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
        setPhase(turn);
        bumperCooldown = cooldown;
        refreshFlags();
        backgroundSprite.setSequence(72);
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
        modeHits = 0;
        handleStageEvent();
        addIndexed(getText(203), false, 1);
        addTaggedExtra(new StringBuffer().append(getText(116)).append("\n").append(getText(117)).toString(), true, false, false, true);
        if (!skipText) showText(0, 118, 125, 118, 125);
        dead = true;
        gateCount = 9;
        mode = 9;
        setTimer(4, 60);
        scoreSlot = 2;
        setPhase(18);
    }

    private static void requestResume() {
        introDone = true;
    }

    private static void showResult(boolean win, int kind) {
        drawTable(false);
        handleStageEvent();
        addIndexed(getText(195), true, 1);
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
        showText(new StringBuffer().append("").append(getText(89).toLowerCase()).append(":\n").append(formatLong(scoreCounters[0])).toString(),
         false, false, false, false, true);
        // The second line is shown only outside mode 14, and only once cursorW is 1 or less.
        if (mode != 14 && cursorW <= 1) {
            showText(new StringBuffer().append(getText(69).toLowerCase()).append("").append("\n").append(formatLong(ballPhysicsTime)).toString(),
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
  private static void rotateHolesLeft() {
        // Entries move toward index 0: [a, b, c] becomes [b, c, a].
        boolean ol=holes[0];
        for(int i=0;i<2;i++)holes[i]=holes[i+1];
        holes[2]=ol;
        refreshRotation();
    }

    /**
   * Rotates the three hole flags by one position the other way and
   * refreshes them.
   */
  private static void rotateHolesRight() {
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
  private static void setAllHoles(int state) {
        int cell=0;
        // Only state 1 marks the holes set, so state 4, as passed by handleStep, clears all three.
        for (int i=0;i<3;i++) { cell=mapSlotIndex(i+23); holes[i]=(state==1); setTileType(cell, state, state==2 ? 2 : 0); }
    }

    /**
   * Counts the set hole flags; true when all three are set.
   */
  private static boolean allHolesSet() {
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
  private static int writeHoles(byte[] buffer, int offset) {
        for (int i=0; i < 3; i++) { buffer[offset++] = holes[i] ? (byte) 1 : (byte) 0; }
        return offset;
    }

    /**
   * Reads the 3 hole flags and updates their cells.
   */
  private static int readHoles(byte[] buffer, int offset) {
        // Reads the three bytes in the same order writeHoles writes them, and only a byte equal to
        // 1 reads as set. The returned offset lets calls chain.
        for (int i=0; i < 3; i++) { holes[i] = buffer[offset++] == 1; setTileType(i, holes[i] ? 4 : 9, (holes[i] ? 4 : 9) == 2 ? 2 : 0); }
        return offset;
    }

    /**
   * Takes the doubling flag from {@code unlocked}.
   */
  private static void loadDoubleScore(int index) {
        doubleScore = unlocked[index];
    }
    public static int primaryValue = 1;
    public static int secondaryValue = 2;
    static short[] shortData;
    static int scrollY;
    static Sprite playerUnit;
    static Sprite enemyUnit;
    static Sprite spareUnit;
    static int extraCounter;

    // Returns whether the flag was already set before this call.
    private static boolean markFlag(int index, boolean show) {
        setTileType(33 + index, 1, 0);
        if (!unlocked[index] && show) {
            addIndexed(getText(38) + "\n" + getText(42 + index) + " " + getText(40) + "", true, 3);
        } else if (unlocked[index] && show) {
            addIndexed(getText(142) + "\n" + getText(143), true, 3);
        }
        // Taken before setting, so the caller learns whether this was a repeat.
        boolean was = unlocked[index];
        unlocked[index] = true;
        // Recomputed over all eight flags on every call.
        allFlagsSet = true;
        for (int i = 0; i < 8; ++i) {
            if (!unlocked[i]) {
                allFlagsSet = false;
            }
        }
        return was;
    }

    private static int advanceRank() {
        // gateIndex stops at 2, so gates[1] and gates[2] are the only ones set here.
        if (gateIndex < 2) {
            ++gateIndex;
            String str = "";
            for (int i = 0; i < 3; ++i) {
                str += getText(170 + i) + ' ';
                if (gateIndex == i) {
                    str += "";
                }
            }
            rankListText = (str + "");
            gates[gateIndex] = true;
        }
        return gateIndex;
    }

    private static int nextLevel() {
        levelFlags[1] = true;
        if (modeIndex < 4) {
            ++modeIndex;
            String str;
            // After the increment this is 0 only if modeIndex started at -1. That case is bumped
            // to 1 and gets a fixed label.
            if (modeIndex == 0) {
                modeIndex = 1;
                str = "<1S>K<1ULL>";
            } else {
                str = "";
                for (int i = 0; i < 5; ++i) {
                    str = str + getText(173 + i) + ' ';
                    if (modeIndex == i) {
                        str = str + "<1";
                    }
                }
                str = str + '>';
            }
            levelListText = str;
            boolean[] dstArr = levelFlags;
            // Mode 2 reuses slot 0, and every other mode uses slot modeIndex - 1. So modes 1 and 2
            // both set levelFlags[0], and mode 3 sets levelFlags[2].
            int dstIdx = (modeIndex == 2) ? 0 : (modeIndex - 1);
            dstArr[dstIdx] = true;
        }
        return (modeIndex == 0) ? 2 : modeIndex;
    }

    private static void clearUnlocked() {
        for (int i = 0; i < 8; ++i) {
            if (unlocked[i]) {
                setTileType(33 + i, 4, 0);
                unlocked[i] = false;
            }
        }
        allFlagsSet = false;
    }

    // Stores the eight flags as one byte each.
    private static int writeUnlocked(byte[] dest, int pos) {
        for (int i = 0; i < 8; ++i) {
            dest[pos++] = unlocked[i] ? (byte) 1 : 0;
        }
        return pos;
    }

    /**
     * Reads the eight bytes written by writeUnlocked. Only a byte of exactly 1 counts as set. Tiles
     * of clear flags are left as they are.
     */
    private static int readUnlocked(byte[] src, int pos) {
        allFlagsSet = true;
        for (int i = 0; i < 8; ++i) {
            unlocked[i] = (src[pos++] == 1);
            if (unlocked[i]) {
                setTileType(33 + i, 1, 0);
            } else {
                allFlagsSet = false;
            }
        }
        return pos;
    }

    private static void advancePhase() {
        if (modeHits >= 4) {
            return;
        }
        ++modeHits;
        busy = true;
        addScore(50000L, scoreSlot);
        // Runs once, on the call that brings modeHits to 4. Later calls return early.
        if (modeHits == 4) {
            // Stops before index 0, so slot 0 is never restarted.
            for (int i = actorCount - 1; i > 0; --i) {
                if (actors[i].imageId == 23 && actors[i].sequence < 2) {
                    restartSlot(i);
                }
            }
            addTagged(getText(166), true, false);
            setTileType(62, 2, 2);
            setTileType(118, 2, 2);
            setPhase(23);
            setTimer(22, -1);
            setTimer(23, -1);
            setTimer(24, -1);
        }
    }

    private static void advanceTurn() {
        if (paused || modeHits == 50) {
            return;
        }
        if (modeHits < 50) {
            ++modeHits;
        }
        // The early return at 50 makes this block run only once.
        if (modeHits == 50) {
            setTileAndFlag(16, false, true);
            fillTitleBar(6291456);
            addTagged(getText(190), true, false);
            updateMessage();
            setPhase(23);
        }
    }
  public static int modeDefault = 0;
  static int menuIndex;
  static int phaseStep;
  static String[] messages;
  static int attackLevel;
  static boolean attackDone;
  static boolean attemptsComplete;
  static int armedTarget;
  static int travelScore;
  static int switchBonusStep;

  private static void processAction(int action, int slot, boolean force) {
    // Unless force is set, every action except 50 is turned into 0, which reaches the default
    // branch and does nothing, so callers must pass force for any other action to take effect.
    if (action != 50 && !force) {
      action = 0;
    }

    // while paused only a few actions are handled
    if (paused && action != 12 && action != 50 && (action < 2 || action > 7)) {
      action = 0;
    }

    switch (action) {
      case 12: {
        setTileType(29, 4, 0);

        // With flag 4 set, every timer change below runs and the method returns before any
        // ball-loss handling.
        if ((flags & 4) != 0) {
          paused = true;
          completed = false;
          // Counts down to 1, so actor 0 is never restarted here; only actors of kind 23 are.
          for (int i = actorCount - 1; i > 0; i--) {
            if (actors[i].imageId == 23) {
              restartSlot(i);
            }
          }
          setTimer(10, 0);
          setTimer(22, -1);
          setTimer(23, -1);
          setTimer(24, -1);
          return;
        }

        if (mode == 1) {
          if (actorCount > 1) {
            if (actionCounters[0] != -1 && !paused) {
              if (actorCount != 2 && actorCount != 3) {
                break;
              }
              resetSlot(slot);
              return;
            }
            restartSlot(slot);
            return;
          }

          if ((flags & 4) != 0) {
            paused = false;
            mode = 0;
            resetSlot(0);
            return;
          }
          break;
        }

        // -1 means no gate was closed on this drain; the result screens below treat it as "no
        // earlier mode".
        int savedMode = -1;
        if (gateCount != 0 && !dead) {
          closeAllPlayers();
          gateCount = 0;
          savedMode = mode;
          setPhase(0);
          mode = 0;
        }

        // A drain while dead resets the mode and phase and reloads the scene before panel 7 is
        // shown.
        if (dead) {
          exitState(128, slot);
          setTimer(4, -1);
          closeAllPlayers();
          mode = 0;
          setPhase(0);
          restartSlot(slot);
          reloadScene(false);
          showPanel(slot, 7, 0, false, false);
          return;
        }

        if ((flags & 8) != 0) {
          paused = false;
          flags &= ~8;
          if (currentPhase != 12) {
            setPhase(0);
          }

          mode = 0;
          resetSlot(0);
          return;
        }

        if ((flags & 512) != 0) {
          completed = false;
          resetCombo();
          resetSlot(slot);
          showPanel(0, 15, 0, false, false);
          return;
        }

        restartSlot(slot);
        // The boss award is given only once per game, because bossSpawned stays set after it.
        if (actionCounters[0] != 0 && actionCounters[0] != -1 && !bossSpawned && !paused) {
          addScore(150000L, scoreSlot);
          addScore(15000L, 3);
          bossSpawned = true;
          showWait(-1);
          drawTable(false);
          handleStageEvent();
          addIndexed(getText(194), false, 1);
          reloadScene(false);
          resetSlot(slot);
          break;
        }

        if (pendingFlag) {
          setTileType(32, 4, 0);
          grantBonus(1000);
          reloadScene(false);
          pendingFlag = false;
          resetSlot(slot);
          break;
        }

        if (cursorW == 0) {
          resumeIfInterrupted();
          mode = 14;
          setPhase(20);
          // With no balls left the game ends in mode 14; the earlier mode is reported if a gate
          // was closed, otherwise 14.
          showResult(true, savedMode == -1 ? 14 : savedMode);
          break;
        }

        if (flags != 0) {
          int mask = 1;
          for (int i = 0; i < 10; i++) {
            if ((flags & (mask << i)) != 0) {
              flags &= (~mask) << i;
            }
          }

          restoreSlots();
        }

        // Timers 3 to 24 are cancelled before the next ball; timers 0 to 2 keep running.
        for (int i = 3; i < 25; i++) {
          setTimer(i, -1);
        }

        clearSlots();

        setPhase(10);
        showResult(false, savedMode);
        return;
      }

      case 18:
        if (!bossSpawned && mode != 1 && mode != 9) {
          setTimer(6, 10);
          setTileAndFlag(16, false, true);
        }

        // Timer 15, the lamps and the extra ball are set even when the bonus above is skipped.
        setTimer(15, 3);
        lampsOn = true;
        hasExtraBall = true;
        return;

      case 22:
        addScore(7500L, scoreSlot);
        addScore(0L, 3);

        switch (mode) {
          case 1:
            if ((flags & 4) != 0) {
              return;
            }
            return;
          case 9:
            if (dead) {
              requestResume();
              return;
            }
            return;
          default:
            if ((flags & 8) != 0) {
              advanceTurn();
              resetCounter();

              if (allHolesSet()) {
                setAllHoles(8);
              }

              return;
            }

            if (flags == 0) {
              setTimer(14, 1);

              backgroundSprite.setSequence(70);

              if (bonusLevel != 0) {
                addTagged(getText(139), false, false);
                bonusLevel = 0;
              }
            }
            return;
        }

      case 23:
      case 24:
      case 25: {
        addScore(1010L, scoreSlot);
        addScore(0L, 3);

        // Unlike actions 30 and 63, this carries on after requesting a resume.
        if (dead) {
          requestResume();
        }

        if ((flags & 8) != 0) {
          advanceTurn();

          setFlagSlot(action, true);

          resetCounter();

          if (allHolesSet()) {
            setAllHoles(8);
          }

          return;
        }

        if ((flags & 4) != 0) {
          return;
        }

        if ((flags != 0) && ((flags & 32) == 0) && ((flags & 64) == 0)) {
          break;
        }

        setFlagSlot(action, true);
        resetCounter();
        // The large award needs allHolesSet() to be true and actionCounters[7] to be -1.
        if (allHolesSet() && actionCounters[7] == -1) {
          addScore(500000L, scoreSlot);
          addScore(50000L, 3);
          enterState(2);
          setTimer(7, 15);
          queueTimedEvent(15, 7, 134, 5, 21);
        }
        return;
      }

      case 27:
        setTileType(mode == 1 ? 118 : 117, 1, 0);
        addScore(50000L, scoreSlot);
        addScore(5000L, 3);

        if ((flags & 8) != 0) {
          advanceTurn();
          showText(slot, 30, 56, 30, 56);
          return;
        }

        if ((flags & 4) != 0) {
          // Under flag 4, only the fourth or later hit completes the stage and pays 1000000.
          if (modeHits >= 4) {
            showText(slot, -1, -1, 30, 56);
            setTimer(10, 0);
            completed = true;
            addScore(1000000L, scoreSlot);
            return;
          }
          break;
        }

        if ((flags & 512) != 0) {
          if (snakeLength == 0) {
            showText(slot, -1, 56, 30, 56);
            handleStageEvent();
            showPanel(0, 15, 0, false, true);
            resetCombo();
            return;
          }
          break;
        }

        if (flags == 0) {
          saveSlots();
          resetTiles(false);
          restartSlot(slot);
          showPanel(0, 0, -1, true, false);
          return;
        }

        showText(slot, 30, 56, 30, 56);
        return;

      case 28:
        addScore(40000L, scoreSlot);
        addScore(4000L, 3);

        if ((flags & 2) != 0 && mode != 9 && mode != 1) {
          showText(slot, 95, 100, 95, 100);
          autoAdvance = false;
          deferredFlag = true;
          setPendingMinigame(1);
          setTimer(7, 0);
        } else if ((flags & 8) != 0) {
          advanceTurn();
          if (modeHits >= 50) {
            showText(slot, 95, 100, 95, 100);
          } else {
            showText(slot, 95, 100, 95, 100);
          }
        } else if ((flags & 16) != 0) {
          setSlotText(slot, 95, 100, 95, 100, -1, 3);
          autoAdvance = false;
          showPanel(0, 17, 0, false, false);
        } else if ((flags & 0x80) != 0 && dead && actionCounters[4] == -1) {
          setSlotText(slot, -1, -1, 95, 100, -1, 3);
          exitState(128, slot);
          dead = false;
          mode = 0;
          setPhase(0);
          showPanel(slot, 6, 0, false, true);
        } else if (actionCounters[6] != -1) {
          showText(slot, 95, 100, 95, 100);
          autoAdvance = false;
          deactivateSlot(16);
          setTimer(6, -1);
          setPendingMinigame(2);
        }

        ballY = 0;
        return;

      case 29:
        if (mode != 1 && !leftFlipperUp) {
          leftFlipperUp = true;
          if (actionDelays[18] > 0) {
            setTimer(18, -1);
            return;
          }
        }
        break;

      case 30:
      case 63:
        addScore(1010L, scoreSlot);
        addScore(0L, 3);

        if (dead) {
          requestResume();
          return;
        }

        break;

      case 31:
        if (!attemptsComplete) {
          // This score is paid only until the set is complete.
          addScore(2750L, scoreSlot);
          addScore(500L, 3);
        }

        if (mode != 1) {
          setTileType(117, 8, 0);
        }

        if (dead) {
          requestResume();
        }

        if ((flags & 4) != 0) {
          return;
        }

        if ((flags & 8) != 0) {
          // With flag 8 set the set is marked complete without the bonus that the third hit gives.
          attemptsComplete = true;
          attemptCount = 3;
          return;
        }

        if (flags == 0) {
          if (!attemptsComplete) {
            // The third hit completes the set and caps attemptCount at 3; the dialog shows the
            // hits still needed, 2 after the first and 1 after the second.
            ++attemptCount;
            if (attemptCount >= 3) {
              setTileType(62, 2, 2);
              attemptCount = 3;
              addDummy(true, 1);
              attemptsComplete = true;
              setTileAndFlag(29, false, true);
              addTagged(getText(57), true, false);
            } else {
              setDialog(getText(attemptCount <= 1 ? 51 : 50), getText(56), 3 - attemptCount);
            }
          }
          resetCounter();
          return;
        }
        break;

      case 32:
      case 33: {
        // Actions 32 and 33 map to offsets 0 and 1, which use counters 18 and 19 and option bits 1
        // and 2.
        int offset = action - 32;
        if (actionCounters[18 + offset] == -1) {
          addScore(50000L, scoreSlot);
        }
        addScore(5000L, 3);
        // Passes true when the bit is currently clear, so each hit flips the option.
        setOption(1 + offset, (optionBits & (1 << (1 + offset))) == 0);
        return;
      }

      case 34:
      case 35:
        // Action 34 checks option bit 2 and action 35 checks bit 1; the option is cleared only if
        // it was set.
        if ((optionBits & (1 << (2 - (action - 34)))) != 0) {
          addScore(50000L, scoreSlot);
          addScore(5000L, 3);

          setOption(2 - (action - 34), false);
          setSlotValues(slot, 0, -17920);
          return;
        }
        break;

      case 36:
        // Action 36 arms armedTarget and a second 36 disarms it; action 37 pays out only while it is
        // armed and always disarms it.
        if (armedTarget == action) {
          armedTarget = -1;
          return;
        }

        armedTarget = action;
        return;

      case 37:
        if (action == 36) {
          attackDone = false;
        }

        if (mode != 9 && mode != 1) {
          if (armedTarget == 36) {
            // The payout grows with each collection: bonusStep 0 gives 10000, bonusStep 2 gives
            // 30000; bonusStep is never reset in this method.
            addScore(10000 + bonusStep * 10000, scoreSlot);
            addScore(1000 + bonusStep * 1000, 3);

            ++bonusStep;
            armedTarget = -1;

            if ((flags & 1) == 0 && (flags & 2) == 0) {
              setTimer(6, 10);
              setTileAndFlag(16, false, true);
            }

            if ((flags & 1) != 0) {
              processSlot(0);
            }

            if (checkCompletion()) {
              setSlotPosition(slot, 54, 27);
            }

            if (chimeIds[0] == 3) {
              chimeIds[0] = 4;
              return;
            }
            break;
          }
          armedTarget = -1;
          return;
        }
        break;

      case 38:
      case 39:
      case 40: {
        if (flags != 0) {
          return;
        }

        // Actions 38, 39 and 40 map to targets 0, 1 and 2 of cleared.
        final int target = action - 38;
        armedTarget = -1;

        switch (mode) {
          case 0:
          case 4:
          case 7:
          case 13: {
            // && binds tighter than ||, so the hit is ignored if slot 2 is unfinished and visited,
            // or if slot 17 is unfinished and visited.
            if (!isSlotFinished(2, false) && frameVisited[2] || !isSlotFinished(17, false) && frameVisited[17]) {
              attackDone = false;
              return;
            }

            final boolean allset0 = allClearedSet();

            final boolean wasCleared;
            // Points are given only when a lamp is lit, not when it is turned off.
            if (!(wasCleared = cleared[target])) {
              addScore(50000L, scoreSlot);
              addScore(5000L, 3);
            }

            cleared[target] = !cleared[target];
            setTileType(80 + target, wasCleared ? 9 : 4, wasCleared ? 9 : 0);
            boolean allset1;
            // The award comes only on the hit that turns the set from not all lit to all lit,
            // found by comparing allClearedSet() before and after the toggle; toggling a lamp back
            // off and on again scores a second time.
            if ((allset1 = allClearedSet()) && !allset0) {
              int scaleA, scaleB;
              // An attack finished earlier lowers the full-set award from 500000 to 100000.
              if (attackDone) {
                scaleA = 100000;
                scaleB = 10000;
              } else {
                scaleA = 500000;
                scaleB = 50000;
              }

              addScore(scaleA, scoreSlot);
              addScore(scaleB, 3);

              // comboLevel is capped at 5; the first completion only starts the combo and shows
              // panel 10, and only later completions dispatch the combo phases.
              if (comboLevel >= 5) {
                comboLevel = 5;
              } else if (comboLevel >= 0 && !comboStarted) {
                comboStarted = true;
                showPanel(0, 10, 0, false, true);
                comboLevel++;
              } else if (comboLevel >= 0 && comboStarted) {
                ++comboLevel;
                if (comboLevel <= 5) {
                  // With comboLevel now 3, phases 58 and 59 are dispatched with 4, then phase 59
                  // again with 1; the loop and the last call always end on the same phase.
                  for (int i = 1; i < comboLevel; i++) {
                    setTileType(58 + (i - 1), 4, 0);
                  }

                  setTileType(58 + (comboLevel - 1 - 1), 1, 0);
                  addChances(new int[]{-1, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 5});
                  if (flags == 0 || (flags & 2) != 0) {
                    addTagged(getText(168) + "\n" + getText(169) + comboLevel, true, false);
                  }
                }
              }

              resetClearedLamps(4);

              setTileAndFlag(attackDone ? 2 : 17, false, false);
            }

            attackDone = false;
            break;
          }

          case 1:
          case 9:
            setTileType(80 + target, 9, 0);
            addScore(50000L, scoreSlot);
            addScore(5000L, 3);
            return;

          default:
            break;
        }
        return;
      }

      case 41:
        hintIndex++;
        addScore(50000L, scoreSlot);
        addScore(5000L, 3);
        if (hintIndex < 3) {
          setSlotText(slot, -1, -1, 4, 195, -2, 2);
          handleStageEvent();
          resetSlot(slot);
          addIndexed(getText(209), false, 1);
          return;
        }
        if (hintIndex == 3) {
          handleStageEvent();
          setSlotText(slot, -1, -1, 4, 195, 4, 195);
          saveSlots();
          resetTiles(false);
          restartSlot(slot);
          showPanel(slot, 3, -1, true, false);
          setTileAndFlag(43, false, true);
          hintIndex = 0;
          return;
        }
        break;

      case 42:
        if (mode != 1 && leftFlipperUp) {
          setTimer(18, 3);
          leftFlipperUp = false;
          leftFlipperTicks++;
          // Each lowering scores 50000 times the running count; the third one scores 150000.
          addScore(50000 * leftFlipperTicks, scoreSlot);
          if (mode != 9) {
            // Outside mode 9 the messages count down to 10 ticks, then to 15; tick 10 shows a
            // hint, tick 15 grants the bonus, and later ticks show the multiplier text.
            if (leftFlipperTicks == 15) {
              grantBonus(1000);
              return;
            }
            if (leftFlipperTicks == 10) {
              showNextHint();
              return;
            }
            if (leftFlipperTicks < 10) {
              addTagged("" + getText(58) + " " + formatLong(50000 * leftFlipperTicks) + "\n"
                  + (10 - leftFlipperTicks) + getText(63), false, false);
              return;
            }
            if (leftFlipperTicks < 15) {
              addTagged("" + getText(58) + " " + formatLong(50000 * leftFlipperTicks) + "\n"
                  + (15 - leftFlipperTicks) + getText(64), false, false);
              return;
            }
            addTagged("" + getText(leftFlipperTicks <= 1 ? 58 : 59) + " X " + leftFlipperTicks + "\n"
                + "+" + formatLong(50000 * leftFlipperTicks), false, false);
            return;
          }
          addTagged("" + getText(leftFlipperTicks <= 1 ? 58 : 59) + " X " + leftFlipperTicks + "\n"
              + "+" + formatLong(50000 * leftFlipperTicks), false, false);
          return;
        }
        break;

      case 43:
        if ((flags & 64) != 0) {
          exitState(64, slot);
          enterState(128);
          return;
        }

        if (mode != 9 && mode != 1) {
          setSlotText(slot, 118, 125, 118, 125, -2, 0);
          return;
        }
        break;

      case 44:
        if ((flags & 64) == 0 && mode != 9 && mode != 1) {
          collisionMap[0][slot] = !collisionMap[0][slot];
        }

        // Speeds above 4608 select animation 96 and start timer 16; lower speeds select 95 and
        // stop it.
        if (speed[slot] > 4608) {
          setTimer(16, 1);
          bitmapDrawer.setSequence(96);
        } else {
          setTimer(16, -1);
          bitmapDrawer.setSequence(95);
        }
        // Integer division truncates before scaling: a speed of 5000 gives 5000 / 1152 = 4, adding
        // 4000; any speed below 1152 adds nothing, and a negative speed subtracts (-2000 gives
        // -1000).
        travelScore += speed[slot] / 1152 * 1000 / 10 * 10;

        setTimer(20, 2);
        return;

      case 45:
        if (mode != 1) {
          leftFlipperUp = false;
          return;
        }
        break;

      case 46:
        if (mode != 1 && !rightFlipperUp) {
          rightFlipperUp = true;
          return;
        }
        break;

      case 47:
        setTileType(mode == 1 ? 105 : 103, 1, 0);
        addScore(40000L, scoreSlot);
        addScore(4000L, 3);

        if ((flags & 32) != 0) {
          exitState(32, slot);
          return;
        }
        if ((flags & 8) != 0) {
          showText(slot, 18, 120, 18, 120);
          advanceTurn();
          drawTable(false);
          return;
        }
        if (flags == 0) {
          isMultiball = false;
          bumperHits = 0;
          showText(slot, 18, 120, 18, 120);
          autoAdvance = false;
          deactivateSlot(25);
          setTileAndFlag(26, false, false);
          drawTable(false);
          releaseHeldBall();
          return;
        }
        showText(slot, 18, 120, 18, 120);
        drawTable(false);
        return;

      case 50:
        resumeIfInterrupted();

        if (mode != 1 && statusBytes[5] < 0) {
          setSlotValues(slot, 0, -launchSpeed);

          if ((actionCounters[0] == -1) && !bossSpawned) {
            showWait(10);
            return;
          }
          if (actionCounters[0] != -1) {
            resetSlot(slot);
            return;
          }
        }
        break;

      case 51:
        if (mode != 1 && rightFlipperUp) {
          rightFlipperUp = false;
          rightFlipperTicks++;
          addScore(50000 * rightFlipperTicks, scoreSlot);
          if (mode != 9) {
            if (rightFlipperTicks == 15) {
              grantBonus(1000);
              return;
            }
            if (rightFlipperTicks == 10) {
              // The right flipper's tenth tick adds a flat 10000000 on top of the 50000-per-tick
              // score.
              addScore(10000000L, scoreSlot);
              addTagged("" + getText(rightFlipperTicks <= 1 ? 58 : 59) + " X " + rightFlipperTicks + "\n"
                  + "+" + 10000000, false, false);
              return;
            }
            if (rightFlipperTicks < 10) {
              addTagged("" + getText(58) + " " + formatLong(50000 * rightFlipperTicks) + "\n"
                  + (10 - rightFlipperTicks) + getText(62), false, false);
              return;
            }
            if (rightFlipperTicks < 15) {
              addTagged("" + getText(58) + " " + formatLong(50000 * rightFlipperTicks) + "\n"
                  + (15 - rightFlipperTicks) + getText(63), false, false);
              return;
            }
            addTagged("" + getText(rightFlipperTicks <= 1 ? 58 : 59) + " X " + rightFlipperTicks + "\n"
                + "+" + formatLong(50000 * rightFlipperTicks), false, false);
            return;
          }
          addTagged("" + getText(rightFlipperTicks <= 1 ? 58 : 59) + " X " + rightFlipperTicks + "\n"
              + "+" + formatLong(50000 * rightFlipperTicks), false, false);
          return;
        }
        break;

      case 52:
        // The lamp can only be turned on while flag 64 is clear and the mode is neither 9 nor 1;
        // otherwise it is forced off.
        collisionMap[2][slot] = !collisionMap[2][slot] && (flags & 64) == 0 && mode != 9 && mode != 1;
        return;

      case 53:
        // 1 becomes 0 and -1 becomes 1; 0 is left as it is.
        if (directionSign == 1) {
          directionSign = 0;
        } else if (directionSign == -1) {
          directionSign = 1;
        }

        // Any hit that cannot light the lamp clears it and scores, even when lighting is blocked
        // by flag 64 or the mode.
        if (!collisionMap[2][slot] && (flags & 64) == 0 && mode != 9 && mode != 1) {
          collisionMap[2][slot] = true;
        } else {
          collisionMap[2][slot] = false;
          addScore(10000 + switchBonusStep * 5000, scoreSlot);
          addScore(1000 + switchBonusStep * 500, 3);
        }

        if (mode != 1 && bonusLevel <= 1) {
          bonusLevel = 2;
          backgroundSprite.setSequence(72);
          return;
        }
        break;

      case 54:
        if ((flags & 64) == 0 && ((flags & 8) != 0 || mode != 9 && mode != 1)) {
          collisionMap[1][slot] = !collisionMap[1][slot];
          return;
        }
        break;

      case 55:
        // Row 1 pays out only after action 54 has lit it.
        if ((flags & 64) == 0 && mode != 9 && mode != 1 && collisionMap[1][slot]) {
          collisionMap[1][slot] = false;
          addScore(10000 + comboBonusStep * 10000, scoreSlot);
          addScore(1000 + comboBonusStep * 1000, 3);

          if ((flags & 1) != 0) {
            processSlot(1);
          }

          checkCompletion();

          if (flags != 0 && (flags & 2) == 0 || actionCounters[12] != -1 || bumperHits >= 3) {
            break;
          }
          enterState(32);
          return;
        }
        break;

      case 56:
        if (mode != 1) {
          rightFlipperUp = false;
          return;
        }
        break;

      case 57:
      case 58:
      case 59:
        if (flags != 0) {
          return;
        }

        switch (action) {
          // Actions 57, 58 and 59 dispatch phases 114, 113 and 115 in that order.
          case 57:
            action = 114;
            setTileType(action, 8, 0);
            break;
          case 58:
            action = 113;
            setTileType(action, 8, 0);
            break;
          case 59:
            action = 115;
            setTileType(action, 8, 0);
            break;
          default:
            break;
        }

        addScore(1010L, scoreSlot);
        addScore(0L, 3);

        if (mode == 9) {
          if (dead) {
            requestResume();
            return;
          }
          break;
        }

        if ((flags & 4) != 0) {
          return;
        }

        if ((flags & 8) != 0) {
          advanceTurn();
          return;
        }

        if (flags != 0 && (flags & 2) == 0 && (flags & 32) == 0 || dead
            || actionCounters[12] != -1 || actionCounters[13] != -1) {
          break;
        }

        resetCounter();
        // At 1 the state is entered without a decrement, so cooldownCount never drops below 1 on
        // this path.
        if (cooldownCount == 1) {
          enterState(64);
          return;
        }

        --cooldownCount;

        setDialog(getText(cooldownCount <= 1 ? 50 : 51), getText(52), cooldownCount);
        return;

      case 61:
        switch (action) {
          case 61:
            setTileType(92, 8, 0);
            break;
          default:
            break;
        }

        addScore(1020L, scoreSlot);
        addScore(0L, 3);

        if (mode == 9) {
          if (dead) {
            requestResume();
            return;
          }
          break;
        }

        if (flags == 0) {
          // Same countdown rule as cooldownCount: reaching 1 enters state 1 instead of
          // decrementing further.
          if (countdown == 1) {
            enterState(1);
            return;
          }
          --countdown;
          setDialog(getText(countdown <= 1 ? 50 : 51), getText(55), countdown);
          return;
        }

        if ((flags & 8) != 0) {
          advanceTurn();
          return;
        }

        if ((flags & 4) != 0) {
          return;
        }
        break;

      case 62:
      case 70:
        bossAlive = true;
        fillTiles(98, 0, 1);
        fillTiles(97, 0, 4);
        return;

      case 64:
        // Row 0 pays out only after action 44 has lit it.
        if (collisionMap[0][slot] && mode != 9 && mode != 1) {
          collisionMap[0][slot] = false;

          if ((flags & 1) != 0) {
            processSlot(2);
          }

          if (checkCompletion()) {
            setSlotPosition(slot, 88, -7);
            return;
          }
        }
        break;

      case 69:
        addScore(2250L, scoreSlot);
        addScore(500L, 3);

        if (dead) {
          if (actionCounters[4] == 0) {
            return;
          }
          requestResume();
        }

        if ((flags & 8) != 0) {
          advanceTurn();
          return;
        }

        if ((flags & 4) != 0) {
          return;
        }

        if ((flags & 16) == 0) {
          if ((flags & 512) != 0) {
            return;
          }

          if ((flags & 1) == 0 && actionCounters[6] == -1 && !dead) {
            // ballY is held between 1 and 2 here; the message appears only on the first increment.
            ++ballY;
            if (ballY != 2) {
              if (ballY > 2) {
                ballY = 2;
              } else if (ballY == 1) {
                addTagged(getText(60), true, false);
              }
            }

            if (shouldShowHint(slot)) {
              setTimer(6, 10);
              setTileAndFlag(16, false, true);
              return;
            }
          }
        }
        break;

      case 72:
        setTileAndFlag(44, false, false);
        return;

      case 75:
        // While multiball is active bumper hits are ignored; action 47 clears the flag and the
        // count.
        if (isMultiball) {
          return;
        }

        setTileType(103, 8, 0);
        addScore(2250L, scoreSlot);
        addScore(500L, 3);
        if (mode == 9) {
          if (dead) {
            requestResume();
            return;
          }
          break;
        }

        if (mode != 1 && (flags & 2) == 0) {
          if ((flags & 16) == 0 && flags == 0) {
            // The third bumper hit starts multiball; any hit after that only adds a dummy and
            // leaves the count at 3.
            if (bumperHits < 3) {
              ++bumperHits;
              if (bumperHits == 3) {
                setTileAndFlag(25, false, true);
                isMultiball = true;
                addTagged(getText(54), true, false);
              } else {
                setDialog(getText(bumperHits <= 1 ? 51 : 50), getText(53), 3 - bumperHits);
              }
            } else {
              addDummy(true, 1);
              bumperHits = 3;
            }

            resetCounter();
            return;
          }
          break;
        }

        if ((flags & 4) != 0) {
          return;
        }
        break;

      case 78:
        // bonusLevel goes 0 to 1 with a small award, then 1 to 2 with a large one; action 53 can
        // raise it to 2 with no award, and action 22 resets it to 0.
        if (mode != 1 && bonusLevel <= 1) {
          bonusLevel++;
          if (bonusLevel > 1) {
            addScore(300000L, scoreSlot);
            addScore(30000L, 3);
            backgroundSprite.setSequence(72);
            queueScript(388, false, false);
            return;
          }
          if (bonusLevel == 1) {
            addScore(7500L, scoreSlot);
            addScore(0L, 3);
            backgroundSprite.setSequence(71);
            queueScript(382, false, false);
            return;
          }
        }
        break;

      case 80:
      case 81: {
        addScore(1010L, scoreSlot);
        addScore(0L, 3);

        if (mode == 9) {
          if (dead) {
            requestResume();
            return;
          }
          break;
        }

        if ((flags & 8) != 0) {
          advanceTurn();

          // Action 80 marks flag slot 23 and action 81 marks 25, and both mark 24, which ties
          // these switches to the 23 to 25 group.
          setFlagSlot(action == 80 ? 23 : 25, true);

          setFlagSlot(24, true);

          resetCounter();

          if (allHolesSet()) {
            setAllHoles(8);
          }

          return;
        }

        if ((flags & 4) != 0) {
          return;
        }

        if ((flags != 0) && ((flags & 32) == 0) && ((flags & 64) == 0)) {
          break;
        }

        setFlagSlot((action == 80) ? 23 : 25, true);

        setFlagSlot(24, true);

        resetCounter();
        if (allHolesSet() && actionCounters[7] == -1) {
          addScore(500000L, scoreSlot);
          addScore(50000L, 3);
          enterState(2);
          setTimer(7, 15);
          queueTimedEvent(15, 7, 134, 5, 21);
        }
        return;
      }

      default:
        break;
    }
  }
    static int messageDuration;
    static int auxValue;
    static int pointsEarned;
    static int pendingCount;

    private static void updateTimers() {
        // Counts bumperCooldown down one step whenever timer 3 is off or firing. It re-arms timer
        // 3 with 2 until the count reaches zero, then turns it off.
        if (bumperCooldown > 0 && pendingScript == -1 && (actionCounters[3] == -1 || actionCounters[3] == 0)) { resetSlot(spawnBall()); if ((flags & 4) != 0) startMultiball(); bumperCooldown--; setTimer(3, (bumperCooldown > 0 ? 2 : -1)); }
        boolean isTwilight = isIdleState();
        if (isTwilight) { fillTiles(98, 0, 1); fillTiles(97, 0, 4); } else { fillTiles(98, 0, 4); fillTiles(97, 0, 1); }
        if (mode == 11) { if (!frameVisited[36]) { autoAdvance = true; mode = 0; } } else if (mode == 12 && !frameVisited[16]) { autoAdvance = true; mode = 0; }
        if (actionCounters[0] == 0) { if ((flags & 4) != 0) { showWait(-1); showWait(40); } else { showWait(-1); } }
        // In mode 14 the next gameState is 103 when endCounter is nonzero, else 98. Otherwise the
        // scene reloads unless bit 128 is set.
        if (actionCounters[1] == 0) { setTimer(1, -1); if (mode == 14) { mode = 0; setPhase(0); if (endCounter != 0) gameState = 103; else gameState = 98; } else if ((flags & 128) == 0) reloadScene(true); }
        if (actionCounters[5] == 0) { setTimer(5, -1); }
        if (actionCounters[4] == 0) { setTileAndFlag(16, false, true); addTagged(getText(190), true, false); setPhase(23); setTimer(4, -1); }
        // Timers 22 and 23 each re-arm only while the other is off (-1). So while fewer than 3
        // actors exist, at most one of them is pending.
        if (actionCounters[22] == 0) { if (!completed) { spawnExtraBall(); } if (actorCount < 3 && actionCounters[23] == -1) { setTimer(22, -1); setTimer(22, 1); actionCounters[22] -= 500; } else { setTimer(22, -1); } }
        if (actionCounters[23] == 0) { if (!completed) { spawnExtraBall(); } if (actorCount < 3 && actionCounters[22] == -1) { setTimer(23, -1); setTimer(23, 1); actionCounters[23] -= 500; } else { setTimer(23, -1); } }
        // Timer 24 always re-arms, and starts 23 only when both 22 and 23 are off.
        if (actionCounters[24] == 0) { if (actorCount < 3 && actionCounters[22] == -1 && actionCounters[23] == -1) { setTimer(23, 1); actionCounters[23] -= 500; } setTimer(24, 1); }
        if (actionCounters[18] == 0) { setTimer(18, -1); }
        if (actionCounters[19] == 0) { setTimer(19, -1); }
        if (actionCounters[11] == 0) { showPanel(0, 4, 0, false, completed); exitState(1, 0); setTimer(11, -1); }
        if (actionCounters[16] == 0) { setTimer(16, -1); bitmapDrawer.setSequence(95); }
        if (actionCounters[20] == 0) {
            // Rounds the main score up to the next multiple of 10: 1234 becomes 1240, while 1230
            // stays.
            if ((scoreCounters[0] % 10L) > 0L) { scoreCounters[0] = (scoreCounters[0] / 10L) * 10L + 10L; }
            fuel = 0; setTimer(20, -1);
        } else if (actionDelays[20] > 0) {
            // Moves a quarter of fuel into score, trimmed to a multiple of 10. Fuel 1000 pays 250
            // and leaves 750; fuel 90 pays 20. At 50 or less the timer is set to 0.
            int removed = fuel >> 2; removed -= removed % 10; addScore(removed, scoreSlot); fuel -= removed; if (fuel <= 50) setTimer(20, 0);
        }
        if (actionCounters[17] == 0) { setTimer(17, -1); }
        if (actionCounters[14] == 0) { setTileType(78, 4, 0); setTimer(14, -1); }
        if (actionCounters[15] == 0) { lampsOn = false; setTimer(15, -1); }
        if (actionCounters[6] == 0) { deactivateSlot(16); ballY = 0; setTimer(6, -1); }
        // -65 is ~64, which clears the bit set by enterState(64) together with timer 9.
        if (actionCounters[9] == 0) { setTimer(9, -1); flags &= -65; restoreSlots(); deactivateSlot(27); }
        if (actionCounters[10] == 0) {
            extraBallGiven = true;
            if (!completed) { fillTitleBar(6291456); queueScript(274, false, true); playTrack(7, 1, getDefaultIndex()); }
            else queueScript(264, false, true);
            setTimer(10, -1); setTimer(22, -1); setTimer(23, -1);
            // Walks down only to 1, so actor 0 is never restarted here.
            for (int actor = actorCount - 1; actor > 0; actor--) if (actors[actor].imageId == 23) restartSlot(actor);
            exitState(4, 0); showWait(-1); setPhase(6);
        }
        // -33 is ~32. This clears slot 33 + ballAngle, the one enterState(32) lit.
        if (actionCounters[8] == 0) { flags &= -33; restoreSlots(); deactivateSlot(33 + ballAngle); setTimer(8, -1); }
        if (actionCounters[7] == 0) { exitState(2, 0); restoreSlots(); setTimer(7, -1); }
        if (allFlagsSet && (flags & 16) == 0 && mode != 1 && mode != 9) enterState(16);
        switch (mode) {
            case 0: case 1: case 4: case 7: case 9: case 10: case 13:
                // Lights 80 to 82 go back to 1 while still at 4 and the matching cleared entry is
                // set.
                for (int index = 0; index < 3; index++) { if (index < 3 && tileTypes[80 + index] == 4 && cleared[index]) setTileType(80 + index, 1, 0); }
                for (int index = 0; index < 3; index++) { int mapped = mapSlotIndex(23 + index); if (mapped == -1) continue; if (holes[index] && tileTypes[mapped] == 4) setTileType(mapped, 1, 0); }
                break;
            default: break;
        }
        // With more than one actor, mode is forced to 1 and the remaining steps are skipped.
        if (actorCount > 1) { mode = 1; return; }
        if ((flags & 4) != 0) return;
        // pageFlag is set by startMultiball. This restores pendingFlag and isMultiball from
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
            case 2: flags |= messageId; setAllHoles(8); setTileAndFlag(31, false, true); break;
            case 16: flags |= messageId; resetTiles(false); setTileAndFlag(16, false, true); showPanel(0, 16, 0, false, false); isMultiball = true; break;
            case 4: flags |= messageId; attemptCount = 0; setTileType(117, 4, 0); if (!bonusGranted) setTileType(32, 4, 0); pendingFlag = false; introDone = true; startTurn(6, 1); busy = true; actors[1].setAnimBank(14); actors[1].imageId = 23; actors[1].setSequence(0); extraBallGiven = false; setTimer(0, -1); deactivateSlot(29); flagClean = true; scoreSlot = 1; break;
            case 32: saveSlots(); flags |= messageId; setTimer(8, 15); queueTimedEvent(15, 8, 136, 5, 21); for (int slot = 0; slot < ballAngle; slot++) setTileType(88 + slot, 1, 0); setTileAndFlag(33 + ballAngle, false, true); break;
            // The text choice reads cooldownCount before it is reset to 30.
            case 64: saveSlots(); flags |= messageId; setDialog(getText((cooldownCount > 1) ? 51 : 50), getText(52), 0); cooldownCount = 30; addScore(100000L, scoreSlot); addScore(10000L, 3); addDummy(true, 1); setTileAndFlag(27, false, true); setTimer(9, 20); queueTimedEvent(20, 9, 115, 5, 21); break;
            case 8: { flags |= messageId; deactivateSlot(37); setTileAndFlag(38, false, false); startTurn(6, 2); scoreSlot = 1; bossAlive = true; loadAnim(13, 5); loadImage(SPRITE_PAK, 22, 6, 0); ballAnimator.setAnimBank(13); ballAnimator.imageId = 22; ballAnimator.setSequence(0); ballMenu.setAnimBank(13); ballMenu.imageId = 22; ballMenu.setSequence(1); modeHits = 0; isMultiball = true; pendingFlag = true; break; }
            case 128: flags |= messageId; showEndScreen(); addIndexed(getText(203), false, 1); setTileAndFlag(43, false, true); break;
            default: break;
        }
    }

    private static void exitState(int bit, int textId) {
        switch (bit) {
            case 16: flags &= ~bit; isMultiball = false; bumperHits = 0; deferredFlag = true; restoreWorld(); addScore(getBonusAward(false), scoreSlot); addScore(getBonusAward(true), 3); grantBonus(1000); bonusMode++; reloadScene(false); resetSlot(0); mode = 0; pageFlag = false; if (currentPhase != 12) setPhase(0); drawTable(false); break;
            case 1: flags &= ~bit; deactivateSlot(3); deactivateSlot(4); deactivateSlot(5); refreshTiles(); clearBuffer(); setPhase(0); break;
            case 2: setAllHoles(4); deactivateSlot(31); setTileAndFlag(32, false, false); mode = 0; flags &= ~bit; break;
            // ballAngle steps 0, 1, 2 while paying 2,000,000 and then 5,000,000 points. At 2 or
            // more, lights 88 to 90 reset and ballAngle returns to 0. Slot 33 + ballAngle is
            // cleared before the increment.
            case 32: flags &= ~bit; restoreSlots(); showText(textId, 18, 120, 18, 120); deactivateSlot(33 + ballAngle); setTimer(8, -1); setPhase(0); setTileType(103, 1, 0); if (ballAngle >= 2) { setTileType(88, 4, 0); setTileType(89, 4, 0); setTileType(90, 4, 0); setPendingMinigame(0); ballAngle = 0; } else { setTileType(88 + ballAngle, 1, 0); addTagged(getText(137 + ballAngle), true, false); addScore((ballAngle == 0 ? 2000000 : 5000000), (int) scoreSlot); ballAngle++; setTileAndFlag(36, false, false); autoAdvance = false; mode = 11; } drawTable(false); break;
            case 4: setTimer(24, -1); deactivateSlot(43); if (bonusLevel < 2) { backgroundSprite.setSequence(70 + bonusLevel); } showPanel(textId, 5, 0, false, completed); break;
            // Pays 50,000 per modeHits as type 1, which only counts while bit 4 is set. 50 or
            // more picks the winning text and track.
            case 8: deactivateSlot(43); addScore(modeHits * 50000, 1); addScore(modeHits * 0, 3); if (modeHits < 50) { addIndexed(getText(206), false, 1); playTrack(7, 1, getDefaultIndex()); saveSlots(); } else if (modeHits >= 50) { addIndexed(getText(205), false, 1); playTrack(8, 1, getDefaultIndex()); shownScore = scoreCounters[1]; } hintIndex = 0; showPanel(0, 8, 0, false, modeHits >= 50); break;
            case 64: handleStageEvent(); flags &= ~bit; setTimer(9, -1); break;
            // posX >> 6 <= 64 and posX <= 4096 test the same boundary (64 << 6 = 4096); the nudge
            // of 192 is 3 pixels.
            case 128: flags &= ~bit; setPhase(0); addTagged(getText(91), true, true); dead = false; restoreSlots(); saveSlots(); if ((posX[0] >> 6) <= 64 && actorTimers[0] == 2 || (posX[0] >> 6) > 64 && actorTimers[1] == 2) { posY[0] += 192; if (posX[0] <= 4096) posX[0] -= 192; else posX[0] += 192; } break;
            default: break;
        }
    }

    private static void startMultiball() { addObject(0, 4, 1792, 7296, 200, 64, 1); pageFlag = true; setTimer(24, 1); }

    private static void spawnExtraBall() { if (actorCount == 1 && modeHits < 4) spawnObject(0, 4, 1792, 7296, 200, 192); }

    private static void initSnake() {
        showPanel(0, 14, 0, false, false);
        snakeLength = 4;
        flags |= 512;
        snakeAlive = true;
        for (int part = 0; part < snakeLength; part++) {
            snakeTargets[part] = 0;
            // positions are fixed point with 6 fractional bits
            snakeX[part] = snakePathX[0] - 5 * part << 6;
            snakeY[part] = snakePathY[0] << 6;
            if (snakeSprites[part] == null) snakeSprites[part] = new Sprite();
            snakeSprites[part].setAnimBank(15); snakeSprites[part].imageId = 25;
            snakeSprites[part].setSequence(8 + snakeFrameFor(snakeTargets[part]));
        }
        // Sequence bases are 0 head, 8 body, 16 tail and 24 removal, with the direction 0..7
        // added.
        snakeSprites[0].setSequence(0 + snakeFrameFor(snakeTargets[0]));
        snakeSprites[snakeLength - 1].setSequence(16 + snakeFrameFor(snakeTargets[snakeLength - 1]));
    }

    private static void clearSnakeFlag() { flags &= ~512; }

    private static void updateSnake() {
        updateAllSnakeParts();
        for (int part = snakeLength - 1; part >= 0; part--) {
            // Drawn from tail to head so the head ends up on top; a finished sequence is restarted
            // so it loops.
            snakeSprites[part].draw((snakeX[part] >> 6) - cameraX + 0 + 1, (snakeY[part] >> 6) - cameraY + (16 + 3) + 2);
            if (snakeSprites[part].ended) snakeSprites[part].setSequence(snakeSprites[part].sequence);
        }
        if (snakeLength < 4 && snakeSprites[snakeLength].sequence == 24 && !snakeSprites[snakeLength].ended)
            snakeSprites[snakeLength].draw((snakeX[snakeLength] >> 6) - cameraX + 0 + 1, (snakeY[snakeLength] >> 6) - cameraY + (16 + 3) + 2);
        if (snakeLength == 2 && snakeSprites[snakeLength].ended) {
            setTileType(62, 2, 2); setTileType(118, 2, 2); addTagged(getText(166), true, false); setPhase(23); snakeLength = 0;
        }
    }

    private static void updateAllSnakeParts() { for (int part = 0; part < snakeLength; part++) moveSnakePart(part); }

    // Moves one part a step towards its waypoint and advances to the next waypoint once passed
    private static void moveSnakePart(int part) {
        switch (snakeFrameFor(snakeTargets[part])) {
            // Diagonal cases advance as soon as either axis passes the waypoint.
            case 0: snakeY[part] -= 1 << 6; if ((snakeY[part] >> 6) < snakePathY[snakeTargets[part]]) advanceSnakeFrame(part); break;
            case 1: snakeX[part] += 1 << 6; snakeY[part] -= 1 << 6; if ((snakeY[part] >> 6) < snakePathY[snakeTargets[part]] || (snakeX[part] >> 6) > snakePathX[snakeTargets[part]]) advanceSnakeFrame(part); break;
            case 2: snakeX[part] += 1 << 6; if ((snakeX[part] >> 6) > snakePathX[snakeTargets[part]]) advanceSnakeFrame(part); break;
            case 3: snakeX[part] += 1 << 6; snakeY[part] += 1 << 6; if ((snakeY[part] >> 6) > snakePathY[snakeTargets[part]] || (snakeX[part] >> 6) > snakePathX[snakeTargets[part]]) advanceSnakeFrame(part); break;
            case 4: snakeY[part] += 1 << 6; if ((snakeY[part] >> 6) > snakePathY[snakeTargets[part]]) advanceSnakeFrame(part); break;
            case 5: snakeX[part] -= 1 << 6; snakeY[part] += 1 << 6; if ((snakeY[part] >> 6) > snakePathY[snakeTargets[part]] || (snakeX[part] >> 6) < snakePathX[snakeTargets[part]]) advanceSnakeFrame(part); break;
            case 6: snakeX[part] -= 1 << 6; if ((snakeX[part] >> 6) < snakePathX[snakeTargets[part]]) advanceSnakeFrame(part); break;
            case 7: snakeX[part] -= 1 << 6; snakeY[part] -= 1 << 6; if ((snakeY[part] >> 6) < snakePathY[snakeTargets[part]] || (snakeX[part] >> 6) < snakePathX[snakeTargets[part]]) advanceSnakeFrame(part); break;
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
        if (snakePathX[part] == snakePathX[prev]) {
            if (snakePathY[part] < snakePathY[prev]) return 0; else return 4;
        } else if (snakePathX[part] > snakePathX[prev]) {
            if (snakePathY[part] < snakePathY[prev]) return 1;
            else if (snakePathY[part] == snakePathY[prev]) return 2; else return 3;
        } else if (snakePathX[part] < snakePathX[prev]) {
            if (snakePathY[part] < snakePathY[prev]) return 7;
            else if (snakePathY[part] == snakePathY[prev]) return 6; else return 5;
        }
        return 0;
    }

    private static void advanceSnakeFrame(int part) {
        snakeTargets[part]++;
        if (snakeTargets[part] >= 6) snakeTargets[part] = 0;
        if (part == 0) snakeSprites[part].setSequence(0 + snakeFrameFor(snakeTargets[part]));
        else if (part == snakeLength - 1) snakeSprites[part].setSequence(16 + snakeFrameFor(snakeTargets[part]));
        else snakeSprites[part].setSequence(8 + snakeFrameFor(snakeTargets[part]));
    }

    private static void checkSpecialCollision() {
        // Only a ball with actorPhase 0 that is within 50 pixels of the middle part on both axes
        // is tested. Anywhere else snakeAlive is re-armed, so after a hit the ball must leave that
        // box before another part can be taken.
        if (snakeLength == 2 || actorPhase[0] != 0 || Math.abs((posX[0] >> 6) - (snakeX[snakeLength >> 1] >> 6)) > 50 || Math.abs((posY[0] >> 6) - (snakeY[snakeLength >> 1] >> 6)) > 50) { snakeAlive = true; return; }
        if (!snakeAlive) return;
        int headX = posX[0] >> 6, headY = posY[0] >> 6;
        // Only every second part (0, 2) is tested, against a 10 pixel radius in whole pixels.
        for (int part = 0; part < snakeLength; part += 2) {
            int sx = snakeX[part] >> 6, sy = snakeY[part] >> 6;
            int dist = isqrt((headX - sx) * (headX - sx) + (headY - sy) * (headY - sy));
            if (dist < 10) { removeSnakeTail(); return; }
        }
    }

    private static void removeSnakeTail() {
        // After the decrement the removed part keeps index snakeLength and plays sequence 24 where
        // the ball hit it. updateSnake keeps drawing it until that sequence ends.
        snakeX[snakeLength - 1] = posX[0]; snakeY[snakeLength - 1] = posY[0];
        snakeSprites[snakeLength - 1].setSequence(24);
        snakeLength--;
        addScore(1000000L, scoreSlot);
        addScore(10000L, 3);
        // Going from 3 to 2 parts is the final hit. Both survivors switch to sequence 24, and
        // updateSnake sets snakeLength to 0 once index 2's sequence ends.
        if (snakeLength == 2) { snakeSprites[0].setSequence(24); snakeSprites[1].setSequence(24); addScore(2000000L, scoreSlot); addScore(20000L, 3); }
        else snakeSprites[snakeLength - 1].setSequence(16 + snakeFrameFor(snakeTargets[snakeLength - 1]));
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
        scoreCounters[type] += adj;
        // Only the main score is capped, at ten digits; other entries are not.
        if (scoreCounters[0] > 9999999999L) scoreCounters[0] = 9999999999L;
    }

    private static String formatLong(long value) { return Long.toString(value); }

    private static String passThrough(String text) { return text; }

    // image pool storage
    private static void allocateImages() {
        // Holds 26 images; gc runs right after so the old pool can be reclaimed.
        images = new Image[26];
        System.gc();
    }

    private static void releaseResources() {
        images = null;
        System.gc();
    }

    public final void hideNotify() { appHidden = true; stopAndReleasePlayers(); }

    public final void showNotify() {
        cancelRequested = true;
        clearKeys();
        stopAndReleasePlayers();
        // Must run before the next line, which turns state 75 into 85.
        if (gameState == 75) resumeToFinalScore = true;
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
        if (gameState == 5 || gameState == 118 || gameState == 119) gameTimeMs = currentTime;
        appHidden = false;
        if (graphics != null) clearScreen(0);
        rightSoftKeyText = ""; leftSoftKeyText = "";
    }

    private static void loadAnim(int slot, int variant) {
        // A slot is filled only when empty. An entry whose load returned false stays in place, so
        // only unloadAnim lets the slot load again.
        if (animPaks[slot] == null) {
            if (animPaks[slot] != null) animPaks[slot] = null;
            animPaks[slot] = new AnimPak();
            if (!animPaks[slot].load(ANIM_PAK, variant)) return;
        }
    }
    private static void unloadAnim(int slot) { if (animPaks[slot] != null) { animPaks[slot].release(); animPaks[slot] = null; System.gc(); } }

    private static void collectGarbage(boolean skip) { if (skip) return; System.gc(); }
    static int fieldO2;
    static int fieldO3;

    /**
     * The full menu panel is repainted only when fullRedraw is set, and the flag is then cleared.
     * Later calls only update the blinking indicator and the text lines.
     */
    private static void drawMenu() {
        int offset;
        // blinkPhase flips whenever the low two bits of blinkCounter are zero.
        if ((blinkCounter & 3) == 0) {
            blinkPhase = !blinkPhase;
        }
        levelIndex = selectedEntry;
        if (fullRedraw) {
            advanceScript();
            graphics.setClip(0, 0, SCRW, SCRH);
            clearLayer(0, 47, 128, 151, 6291456);
            graphics.setClip(0, 0, SCRW, SCRH);
            graphics.setColor(16776960);
            graphics.fillTriangle(64, 57, 67, 60, 61, 60);
            graphics.fillTriangle(64, 122, 67, 119, 61, 119);
            graphics.setColor(16736269);
            graphics.drawLine(0, 20, 128, 20);
            graphics.drawLine(0, 21, 128, 21);
            graphics.drawLine(0, 149, 128, 149);
            graphics.drawLine(0, 150, 128, 150);
            graphics.setStrokeStyle(1);
            graphics.drawRoundRect(1, 56, 125, 68, 10, 10);
            graphics.setStrokeStyle(0);
            // The rows are drawn at y 72, 88 and 104, 16 px apart. This matches menuOffset 0, 16
            // and 32 below.
            drawHighlightBar(26, 102, 68, 16, 13, menuRow, true);
            // The text style is 5 for the row whose value equals levelIndex, and 6 otherwise. A
            // row whose value is 3 uses 7 unless it is that row.
            offset = 6;
            if (menuTopEntry == levelIndex) {
                offset = 5;
            }
            if (menuTopEntry == 3) {
                offset = 5;
                if (menuTopEntry != levelIndex) {
                    offset = 7;
                }
            }
            drawTextBytes(strings[19 + menuTopEntry], 4, offset, 64, 72, 17);
            offset = 6;
            if (menuSecondEntry == levelIndex) {
                offset = 5;
            }
            if (menuSecondEntry == 3) {
                offset = 5;
                if (menuSecondEntry != levelIndex) {
                    offset = 7;
                }
            }
            drawTextBytes(strings[19 + menuSecondEntry], 4, offset, 64, 88, 17);
            offset = 6;
            if (menuThirdEntry == levelIndex) {
                offset = 5;
            }
            if (menuThirdEntry == 3) {
                offset = 5;
                if (menuThirdEntry != levelIndex) {
                    offset = 7;
                }
            }
            drawTextBytes(strings[19 + menuThirdEntry], 4, offset, 64, 104, 17);
            fullRedraw = false;
        }
        // The indicator follows whichever row holds 3. If no row does, blinkPhase is forced off,
        // so its area is erased instead.
        if (menuThirdEntry == 3) {
            menuOffset = 32;
        } else {
            if (menuSecondEntry == 3) {
                menuOffset = 16;
            } else {
                if (menuTopEntry == 3) {
                    menuOffset = 0;
                } else {
                    blinkPhase = false;
                }
            }
        }
        if (blinkPhase) {
            if (false == isIgpEntered()) {
                // Anchor 24 is RIGHT | TOP, so the image ends at x 124. The erase rectangle below
                // covers x 103 to 125.
                graphics.drawImage(getNewLogo(), 124, 62 + menuOffset + 10, 24);
            }
        } else {
            graphics.setColor(6291456);
            graphics.fillRect(103, 62 + menuOffset + 10, 22, 7);
        }
        graphics.setClip(0, 0, SCRW, SCRH);
        // stateStartTime restarts every 2 s. This image is drawn only in the second half of each
        // period.
        if (stateStartTime + 1000L <= System.currentTimeMillis() && levelIndex == 3) {
            cursorMenu.draw(116, 62 + levelIndex * 16 - 2 + 10);
        }
        if (stateStartTime + 2000L < System.currentTimeMillis()) {
            stateStartTime = System.currentTimeMillis();
        }
        showSoftKeyText(" ", false);
        showSoftKeyText(new String(strings[6]), true);
    }

    // Performs one loading step per call; returns -1 once all steps are done.
    private static int runStep() {
        switch (levelIndex) {
            case 0: {
                loadMathTables();
                break;
            }
            case 1: {
                loadFont();
                break;
            }
            case 2: {
                loadAnim(8, 3);
                fontSprite.setAnimBank(8);
                break;
            }
            case 3: {
                loadImage(SPRITE_PAK, 5, 4, 0);
                break;
            }
            case 4: {
                loadImage(SPRITE_PAK, 6, 4, 1);
                break;
            }
            case 5: {
                loadImage(SPRITE_PAK, 7, 4, 2);
                break;
            }
            case 9: {
                loadText(0);
                break;
            }
            case 11: {
                // scriptEnded is set before the menu script loads. Slots waiting on triggers 2 and 3
                // check this flag.
                scriptEnded = true;
                loadScript("/VIDEO_MENU.pak", 0);
                break;
            }
            case 12: {
                return -1;
            }
            default:
                break;
        }
        advanceScript();
        levelIndex++;
        return 1;
    }

    private static void updateMessage() {
        // The head of queuedMessages is the message being shown. The vector must be non-empty, and
        // the item must be at least 2 characters long, or 3 when it starts with ']'.
        String item = (String) queuedMessages.elementAt(0);
        char command = item.charAt(0);
        char firstArg = item.charAt(command != ']' ? 1 : 2);
        // Display time in ms: 800 when the first argument is '.', otherwise 2000. messageShownMs grows
        // by 50 per call, so that is 16 or 40 calls.
        messageDuration = firstArg == '.' ? 800 : 2000;
        drawTable(true);
        if (messageShownMs >= messageDuration) {
            if (holdText) {
                holdText = false;
            }
            if (!dialogPending) {
                queuedMessages.removeElementAt(0);
            } else {
                queuedMessages.removeElementAt(0);
                if (queuedMessages.size() > 0) {
                    queuedMessages.removeElementAt(0);
                }
                dialogPending = false;
            }
            introDone = true;
            if (queuedMessages.size() > 0) {
                messageShownMs = 0;
                dirty = true;
                return;
            }
        } else {
            if (!dirty) {
                messageShownMs += 50;
                // A countdown that reaches 0 becomes -1 on the next call, which marks the blink as
                // finished for the test below.
                if (pointsEarned == 0) {
                    pointsEarned = -1;
                    return;
                }
                pointsEarned -= 50;
                if (pointsEarned < 0) {
                    pointsEarned = 0;
                }
                return;
            }
            // The message is redrawn only while a blink countdown is running, on its first tick,
            // right after the previous item expired, or while a title flash is held.
            if (pointsEarned >= 0 || messageShownMs == 0 || introDone || holdText) {
                char marker;
                if (command == ']') {
                    command = item.charAt(1);
                    marker = ']';
                } else {
                    marker = command;
                }
                // '&', '%' and '!' get a 300 ms blink that starts on the first tick. Every other
                // command gets -1, meaning no blink.
                if (command != '&' && command != '%' && command != '!') {
                    pointsEarned = -1;
                } else if ((command == '&' || command == '!' || command == '%') && messageShownMs == 0) {
                    pointsEarned = 300;
                }
                introDone = false;
                if (currentPhase != 16) {
                    fillTitleBar(6291456);
                }
                messageVisible = true;
                if ((command == '&' || command == '!' || command == '%') && pointsEarned > 0) {
                    // While blinking, the text is visible on two ticks out of every four of
                    // blinkCounter.
                    messageVisible = pointsEarned <= 0 ? true : blinkCounter % 4 < 2;
                }
                char kind = marker;
                if (marker != '?' && kind != '[' && !drawTitle && (!messageVisible || kind != '&' && kind != '@' && kind != '|' && kind != '!')) {
                    if (kind != '~' && (!messageVisible || kind != ']' && kind != '*' && kind != '%')) {
                        if (messageVisible) {
                            if (!dialogPending) {
                                drawText(item, 0, 6, 64, 2, 17);
                            } else {
                                // The queue must hold a second item here, or elementAt(1) throws.
                                String next = (String) queuedMessages.elementAt(1);
                                drawHeader(dialogMode, item, next);
                            }
                            dirty = false;
                        }
                    } else {
                        if (kind == ']') {
                            // ']' items hold the real command at index 1 and a digit count n at
                            // index 3. A separator sits at index 4, and the n characters from
                            // index 5 are passed through showStatusText. Example: "]*a3-xyzrest"
                            // becomes passThrough("xyz") + "-" + "rest". If the item is shorter
                            // than 5 + n, substring throws.
                            int digits = Character.digit(item.charAt(3), 10);
                            fieldW = item.substring(5, 5 + digits).length();
                            currentText = new StringBuffer().append(passThrough(item.substring(5, 5 + digits))).append(item.charAt(4))
                                    .append(item.substring(5 + digits, item.length())).toString();
                            kind = item.charAt(1);
                            bonusStep = 0;
                            if (fieldW > 7) {
                                bonusStep = 2;
                            } else if (fieldW > 3) {
                                bonusStep = 1;
                            }
                            fieldW = item.length() - 4;
                        } else {
                            String text;
                            // A non-digit at index 2 is a prefix kept outside showStatusText, but
                            // it still counts in fieldW.
                            if (!Character.isDigit(item.charAt(2))) {
                                currentText = item.substring(3, item.length());
                                fieldW = currentText.length() + 1;
                                text = new StringBuffer().append(item.substring(2, 3)).append(passThrough(currentText)).toString();
                            } else {
                                currentText = item.substring(2, item.length());
                                fieldW = currentText.length();
                                text = passThrough(currentText);
                            }
                            currentText = text;
                            bonusStep = 0;
                            if (fieldW > 7) {
                                bonusStep = 2;
                            } else if (fieldW > 3) {
                                bonusStep = 1;
                            }
                        }
                        // animStep becomes the left x that centres the text on the 128 px screen:
                        // 64 minus half of (fieldW times 12 or 16 px, plus 6 px per bonusStep).
                        // Example: fieldW 5, not dead, bonusStep 1 gives 64 - (80 + 6) / 2 = 21.
                        dy = currentText.length();
                        animStep = dead ? 12 : 16;
                        animStep *= fieldW;
                        animStep += bonusStep * 6;
                        animStep >>= 1;
                        animStep = 64 - animStep;
                        if (kind != '~' && !holdText) {
                            drawLabel();
                            dirty = false;
                        } else {
                            // The title bar alternates between two colours for as long as
                            // countdown is still non-negative after the decrement. The label is
                            // drawn once it drops below zero.
                            --countdown;
                            holdText = true;
                            if (countdown >= 0) {
                                dirty = true;
                                if (countdown % 2 == 0) {
                                    graphics.setColor(16769451);
                                    graphics.setClip(0, 0, 128, 19);
                                    graphics.fillRect(0, 0, 128, 19);
                                } else {
                                    fillTitleBar(6291456);
                                }
                            } else {
                                holdText = false;
                                drawLabel();
                                dirty = false;
                            }
                        }
                    }
                } else {
                    String text = item.substring(2, item.length());
                    if (kind == '|') {
                        drawFrame(false);
                    }
                    // Every item that reaches this branch reassigns drawTitle. After a '!' item,
                    // the next item therefore also comes here.
                    drawTitle = kind == '!';
                    if (kind == '[' || holdText) {
                        --countdown;
                        holdText = true;
                        if (countdown >= 0) {
                            dirty = true;
                            if (countdown % 2 == 0) {
                                graphics.setColor(16769451);
                                graphics.setClip(0, 0, 128, 19);
                                graphics.fillRect(0, 0, 128, 19);
                            } else {
                                fillTitleBar(6291456);
                            }
                        } else {
                            holdText = false;
                            // "#Cdummy" shows nothing and makes the item expire on the next call,
                            // because messageShownMs reaches the display time.
                            if (text.compareTo("#Cdummy") != 0) {
                                showText(text);
                            } else {
                                messageShownMs = messageDuration;
                            }
                            dirty = false;
                        }
                    } else if (kind == '?') {
                        // '?' stays dirty, so the bar colour flips on every call until the item
                        // expires.
                        dirty = true;
                        fillTitleBar(chimeLoop ? 6291456 : 16776960);
                        showTextLine(text, 0);
                        chimeLoop = !chimeLoop;
                    } else {
                        showText(text);
                        dirty = false;
                    }
                }
            }
            messageShownMs += 50;
            if (pointsEarned == 0) {
                pointsEarned = -1;
            } else {
                pointsEarned -= 50;
                if (pointsEarned < 0) {
                    pointsEarned = 0;
                }
            }
        }
    }

    /**
     * Positions are fixed point with 6 fractional bits: posX >> 6 is the pixel x.
     */
    private static void updateSprites() {
        for (int slot = 0; slot < actorCount; slot++) {
            if (actors[slot].ended) {
                int trigger = readSlotField(slot, 8);
                // Slot field 4 is the slot state and field 8 its trigger. Trigger 0 always fires.
                // Trigger 1 fires once the message queue is empty, 2 once scriptEnded is set, 3 when
                // both hold, and 4 or 5 whenever mode is not 6.
                if (autoAdvance && readSlotField(slot, 4) == 3 && (trigger == 0 || trigger == 1 && queuedMessages.size() == 0 || trigger == 2 && scriptEnded
                        || trigger == 3 && scriptEnded && queuedMessages.size() == 0 || (trigger == 4 || trigger == 5) && mode != 6)) {
                    // A launch moves the slot to state 5 with a 750 timer. The start point then
                    // picks the angle and speed that applyPolar uses.
                    setSlotTrigger(slot, 0);
                    ballSteered = false;
                    setSlotState(slot, 5);
                    setSlotTimer(slot, 750);
                    actors[slot].setSequence(0);
                    if (posX[slot] >> 6 == 18 && posY[slot] >> 6 == 120) {
                        randomRange(0, 2);
                        setTileType(103, 4, 0);
                        setTileType(105, 4, 0);
                        actorSpeed[slot] = 20;
                        speed[slot] = 6912;
                    } else if (posX[slot] >> 6 == 95 && posY[slot] >> 6 == 100) {
                        randomRange(0, 2);
                        actorSpeed[slot] = 93;
                        speed[slot] = 6912;
                    } else if (posX[slot] >> 6 == 30 && posY[slot] >> 6 == 56) {
                        actorSpeed[slot] = 0;
                        speed[slot] = 9216;
                        setTileType(117, 4, 0);
                        setTileType(118, 4, 0);
                    } else if (readSlotField(slot, 2) == 60 && readSlotField(slot, 3) == 152) {
                        actorSpeed[slot] = 78;
                        speed[slot] = 5000;
                        actorPhase[slot] = 0;
                        actorMode[slot] = 0;
                        applyPolar(slot);
                    } else {
                        actorSpeed[slot] = 64;
                        speed[slot] = 4608;
                    }
                    applyPolar(slot);
                } else if (readSlotField(slot, 4) == 1) {
                    if (readSlotField(slot, 2) == 95 && readSlotField(slot, 3) == 100) {
                        if ((flags & 16) != 0) {
                            restartSlot(slot);
                            allocSlots();
                            // The loop ends for this tick right after allocSlots.
                            return;
                        }
                        if ((flags & 8) != 0 && modeHits >= 50) {
                            setSlotState(slot, 0);
                            actors[slot].setSequence(0);
                            restartSlot(slot);
                            allocSlots();
                            // exitState runs only when no slots are left after allocSlots.
                            if (actorCount == 0 && (flags & 8) != 0 && modeHits >= 50) {
                                exitState(8, slot);
                                return;
                            }
                            return;
                        }
                    }
                    if (readSlotField(slot, 0) == -2) {
                        setSlotState(slot, 0);
                        actors[slot].setSequence(0);
                        restartSlot(slot);
                        allocSlots();
                    }
                    if (pendingScript != -1) {
                        setSlotState(slot, 2);
                        setSlotWaitTicks(slot, 0);
                    } else if (readSlotField(slot, 8) != 4 && readSlotField(slot, 8) != 5 || mode != 6) {
                        if (readSlotField(slot, 0) == -1) {
                            setSlotState(slot, 0);
                            actors[slot].setSequence(0);
                            restartSlot(slot);
                            reloadScene(false);
                            resetSlot(slot);
                        } else {
                            setSlotState(slot, 3);
                            if ((flags & 128) != 0) {
                                loadSprites(6);
                            }
                            actors[slot].setSequence(3);
                        }
                    } else {
                        setSlotState(slot, -1);
                    }
                    if (mode != 6) {
                        actorMode[slot] = 0;
                        actorPhase[slot] = 0;
                    }
                    ballSteered = false;
                    // A field 0 of -1 marks a slot that reloads the scene. Other slots snap to the
                    // pixel point in fields 0 and 1.
                    if (readSlotField(slot, 0) != -1) {
                        posX[slot] = readSlotField(slot, 0) << 6;
                        posY[slot] = readSlotField(slot, 1) << 6;
                    }
                }
            }
        }
    }

    private static void updateSprite(int slot, boolean flag) {
        if (readSlotField(slot, 4) >= 5 && readSlotField(slot, 4) != -1) {
            // In state 5 the timer counts down by 50, floored at 0. At zero the slot returns to
            // state 0 and is relaunched if it lies within 5 px of (18, 120).
            if (readSlotField(slot, 4) == 5 && readSlotField(slot, 5) <= 0) {
                dx = Math.abs((posX[slot] >> 6) - 18);
                dy = Math.abs((posY[slot] >> 6) - 120);
                if (dx < 5 && dy < 5) {
                    actorSpeed[slot] = 64;
                    speed[slot] = 9216;
                    applyPolar(slot);
                }
                setSlotState(slot, 0);
                actors[slot].setSequence(0);
                setTileType(103, 4, 0);
                setTileType(117, 4, 0);
            } else {
                int timer = readSlotField(slot, 5);
                timer -= 50;
                if (timer < 0) {
                    timer = 0;
                }
                setSlotState(slot, 5);
                setSlotTimer(slot, timer);
            }
        }
        // Move towards the slot's target point (fixed point, 6 fractional bits).
        if (readSlotField(slot, 4) == 4 || readSlotField(slot, 4) == 1) {
            dx = (readSlotField(slot, 2) << 6) - posX[slot];
            dy = (readSlotField(slot, 3) << 6) - posY[slot];
            // isqrt of the squared fixed-point distance gives the length in 1/64 px, and the shift
            // turns it into whole pixels. dx*dx + dy*dy must stay below 2^31, so the target must
            // lie within about 512 px on each axis. A zero result (under one pixel away) skips the
            // move and leaves the moved field unset.
            animStep = isqrt(dx * dx + dy * dy);
            animStep >>= 6;
            if (animStep != 0) {
                // Dividing by the pixel length leaves a direction scaled so one unit is one pixel
                // in fixed point. Example: a target 10 px to the right gives dx 640, length 10, dx
                // 64. Speed 4608 gives 72 px, which is clamped to 10, so the move of 640 lands
                // exactly on the target.
                dx /= animStep;
                dy /= animStep;
                fieldW = Math.abs(speed[slot]) >> 6;
                if (fieldW < 1) {
                    fieldW = 1;
                }
                // The step is at least one pixel and never longer than the remaining distance, so
                // the slot stops on its target.
                if (fieldW > animStep) {
                    fieldW = animStep;
                }
                posX[slot] += dx * fieldW;
                posY[slot] += dy * fieldW;
                setSlotMoved(slot, 1);
            }
        }
        if (readSlotField(slot, 4) == 4 && !isSlotMoved(slot)) {
            int trigger = readSlotField(slot, 8);
            // The 20-tick wait held in field 6 applies only to triggers 0 to 3. Triggers 4 and 5
            // launch as soon as mode is not 6, because of how this condition is grouped.
            if (readSlotField(slot, 6) >= 20 && (trigger == 0 || trigger == 1 && queuedMessages.size() == 0 || trigger == 2 && scriptEnded
                    || trigger == 3 && scriptEnded && queuedMessages.size() == 0) || (trigger == 4 || trigger == 5) && mode != 6) {
                setSlotTrigger(slot, 0);
                ballSteered = false;
                setSlotState(slot, 5);
                setSlotTimer(slot, 750);
                if (readSlotField(slot, 2) == 118) {
                    actorSpeed[slot] = 75;
                    speed[slot] = 0;
                    actorPhase[slot] = 0;
                    actorMode[slot] = 0;
                    // 7552 and 8000 are the pixel point (118, 125) in fixed point.
                    posX[slot] = 7552;
                    posY[slot] = 8000;
                    applyPolar(slot);
                }
                if (readSlotField(slot, 3) > 60000) {
                    // The point is (88, -7) px, just above the top edge of the screen.
                    posX[slot] = 5632;
                    posY[slot] = -448;
                    actorSpeed[slot] = 128;
                    speed[slot] = 4608;
                    applyPolar(slot);
                    return;
                }
            } else {
                setSlotWaitTicks(slot, readSlotField(slot, 6) + 1);
            }
        }
    }
	static int displayFlagA;
	static int displayFlagB;
	static boolean activeFlag;
	static int menuTimer;
	static int phaseMarker;

	// Runs one step of the front-end state machine (logos, menus, options, credits, IGP).
	private static void updateFrontEnd() {
		System.out.println("GAME_update1");
		switch(gameState) {
		case 1:
			if(loadScript("/VIDEO_LOGO.pak", 0) < 0) {
				return;
			}

			clearScreen(0);
			loadImage(SPRITE_PAK, 19, 9, 0);
			gameState = 2;
			// Each logo stays up until 3000 ms have passed. A cancel returns to the loading state,
			// which redraws and restarts this time.
			attractTime = System.currentTimeMillis() + 3000L;
			if(loadFont() < 0) {
				return;
			}
			break;
		case 2:
			if(cancelRequested) {
				gameState = 1;
				return;
			}

			clearScreen(0);
			// Anchor 3 is HCENTER | VCENTER, so the image is centred on (64, 80) of the 128x160
			// screen.
			graphics.drawImage(images[19], MIDS, SCRH >> 1, 3);
			if(System.currentTimeMillis() > attractTime) {
				gameState = 3;
				return;
			}
			break;
		case 3:
			// The logo reference is dropped once shown so the image can be collected before the
			// next load.
			images[19] = null;
			gameState = 4;
			break;
		case 4:
			clearScreen(0);
			loadImage(SPRITE_PAK, 20, 10, 0);
			gameState = 5;
			attractTime = System.currentTimeMillis() + 3000L;
			return;
		case 5:
			if(cancelRequested) {
				gameState = 4;
				return;
			}

			clearScreen(0);
			graphics.drawImage(images[20], MIDS, SCRH >> 1, 3);
			if(System.currentTimeMillis() > attractTime) {
				gameState = 6;
				return;
			}
			break;
		case 6:
			images[20] = null;
			if(highScores != null) {
				highScores = null;
			}

			highScores = new long[3];
			if(highScoreNames != null) {
				highScoreNames = null;
			}

			highScoreNames = new String[3];
			animPaks = new AnimPak[16];
			if(animPaks != null) {
				animPaks = null;
			}

			animPaks = new AnimPak[16];

			for(int slot = 0; slot < 16; ++slot) {
				animPaks[slot] = null;
			}

			loadAnim(8, 3);
			fontSprite.setAnimBank(8);
			gameState = 7;
			return;
		case 7:
			// In this state levelIndex counts frames. At 0 it runs runStep for 2, 3 and 9 and then
			// restores 0. Frames 1 to 19 show one message and 20 to 29 another. At 30 it is set to
			// -1, so the increment below leaves it at 0 for state 8.
			if(levelIndex == 0) {
				levelIndex = 2;
				runStep();
				levelIndex = 3;
				runStep();
				levelIndex = 9;
				runStep();
				levelIndex = 0;
			} else if(levelIndex < 20) {
				clearScreen(0);
				drawTextBytes(strings[139], 0, 5, MIDS, SCRH >> 1, 3);
			} else if(levelIndex < 30) {
				clearScreen(0);
				drawTextBytes(strings[140], 0, 5, MIDS, SCRH >> 1, 3);
			} else {
				levelIndex = -1;
				gameState = 8;
			}

			++levelIndex;
			return;
		case 8:
			if(cancelRequested) {
				gameState = 7;
				return;
			}

			if(runStep() == -1) {
				gameState = 9;
			}
			break;
		case 9:
			advanceScript();
			accessRecords(false, -1);
			gameState = 10;
			break;
		case 10:
			gameState = 11;
			if(loadScript("/VIDEO_MENU.pak", 0) < 0) {
				return;
			}

			clearLayer(0, 0, 128, 160, 96 << 16);
			startScript(0, 20, 60, 1, 1, 1, 1);
			advanceScript();
			graphics.setClip(0, 0, SCRW, SCRH);
			drawTextBytes(strings[10], 0, 5, MIDS, 50, 17);
			drawTextBytes(strings[1], 0, 5, 128 - 2, 160 - 4, 8 | 32);
			drawTextBytes(strings[0], 0, 5, 2, 160 - 4, 32 | 4);
			break;
		case 11:
			if(cancelRequested) {
				gameState = 10;
				return;
			}

			// The code treats a negative status byte as a press. Keys 5 or 14 turn sound on, key
			// 13 turns it off, and with no key pressed the state waits.
			if(statusBytes[5] >= 0 && statusBytes[14] >= 0) {
				if(statusBytes[13] < 0) {
					gameState = 12;
					soundEnabled = false;
					drawTextBytes(strings[116], 0, 6, MIDS, 155 - 22, 17);
					break;
				}

				return;
			}

			gameState = 12;
			soundEnabled = true;
			drawTextBytes(strings[116], 0, 6, MIDS, 155 - 22, 17);
			break;
		case 12:
			accessRecords(true, -1);
			clearKeys();
			levelIndex = 0;
			gameState = 47;
			break;
		case 13:
			initFlags();
			if(cancelRequested) {
				levelIndex = 0;
			}

			// Menu setup is spread over frames with levelIndex as the sub-step. A cancel restarts
			// it from step 0.
			switch(levelIndex) {
			case 0:
				dy = 0;
				++levelIndex;
				return;
			case 1:
				System.gc();
				++levelIndex;
				return;
			case 2:
				startScript(6, 20, 24, 1, 1, 1, 1);
				++levelIndex;
				return;
			case 3:
				clearLayer(0, 0, 128, 160, 96 << 16);
				drawTextBytes(strings[18], 0, 5, MIDS, 10, 17);
				++levelIndex;
				return;
			case 4:
				levelIndex = 0;
				gameState = 14;
				fullRedraw = true;
				stateStartTime = System.currentTimeMillis();
				System.gc();
				updateMenuWindow();
				drawMenu();
				break;
			default:
				break;
			}

			return;
		case 14:
			if(cancelRequested) {
				gameState = 13;
				levelIndex = 0;
				clearScreen(0);
			}

			if(statusBytes[1] < 0) {
				fullRedraw = true;
				moveMenuCursor(true);
			} else if(statusBytes[2] < 0) {
				fullRedraw = true;
				moveMenuCursor(false);
			} else if(statusBytes[5] < 0 || statusBytes[14] < 0) {
				// The selected row is offset by 19 so each case matches one row: 19 is row 0
				// (state 42), 22 is row 3 (IGP), 24 is row 5 (options), 26 is row 7 and 27 is row
				// 8, and both of those remember state 13 as the place to return to.
				switch(levelIndex + 19) {
				case 19:
					gameState = 42;
					break;
				case 22:
					gameState = 44;
					break;
				case 24:
					System.out.println("game_state==STATE_OPTION2");
					gameState = 15;
					break;
				case 26:
					returnState = 13;
					gameState = 20;
					break;
				case 27:
					returnState = 13;
					gameState = 24;
					break;
				default:
					break;
				}
			}

			// A cancel or selection above may have changed the state. The menu is only redrawn
			// while still in state 14.
			if(gameState != 14) {
				return;
			}

			drawMenu();
			return;
		case 15:
			dy = 0;
			startScript(6, 20, 24, 1, 1, 1, 1);
			clearLayer(0, 0, 128, 160, 96 << 16);
			levelIndex = 0;
			gameState = 16;
			drawTextBytes(strings[24], 0, 5, MIDS, 10, 17);
			fullRedraw = true;
			break;
		case 16:
			if(cancelRequested) {
				System.out.println("game_state==STATE_OPTION4");
				gameState = 15;
				return;
			}

			if(statusBytes[1] < 0) {
				// Adding 2 mod 3 moves up with wrap (0 goes to 2), and adding 1 mod 3 moves down
				// (2 goes to 0).
				levelIndex = (levelIndex + 2) % 3;
				fullRedraw = true;
			} else if(statusBytes[2] < 0) {
				levelIndex = (levelIndex + 1) % 3;
				fullRedraw = true;
			} else if(statusBytes[5] < 0 || statusBytes[14] < 0) {
				switch(levelIndex) {
				case 1:
					gameState = 17;
					break;
				case 2:
					gameState = 32;
					break;
				default:
					break;
				}
			}

			switch(levelIndex) {
			case 0:
				if(statusBytes[3] < 0 || statusBytes[4] < 0 || statusBytes[5] < 0 || statusBytes[14] < 0) {
					soundEnabled = !soundEnabled;
					System.out.println("sound_enable" + soundEnabled);
					if(!soundEnabled) {
						stopAndReleasePlayers();
					} else {
						playTrack(12, 1, 100);
					}

					fullRedraw = true;
					accessRecords(true, -1);
				}
				break;
			default:
				break;
			}

			// fullRedraw acts as the redraw flag here. It is set on any change and cleared after
			// drawing, so the frame and rows are only repainted when something moves.
			if(fullRedraw) {
				if(frameBusy && pinAllowed) {
					advanceScript();
				}

				graphics.setClip(0, 0, SCRW, SCRH);
				clearLayer(0, 20, 128, 23, 96 << 16);
				// 16736269 is 0xFF600D, the same colour as setColor(255, 96, 13) used elsewhere.
				graphics.setColor(16736269);
				graphics.drawLine(0, 20, 128, 20);
				graphics.drawLine(0, 21, 128, 21);
				clearLayer(0, 47, 128, 151, 96 << 16);
				graphics.setColor(16736269);
				graphics.drawLine(0, 149, 128, 149);
				graphics.drawLine(0, 150, 128, 150);
				graphics.setStrokeStyle(1);
				graphics.drawRoundRect(2, 53, 123, 51, 10, 10);
				graphics.setStrokeStyle(0);
				graphics.setClip(0, 0, SCRW, SCRH);
				drawHighlightBar(12, 116, 56, 16, 13, levelIndex, true);
			}

			graphics.setClip(0, 0, SCRW, SCRH);
			cursorMenu.draw(4, 60 + levelIndex * 16 - 2);
			cursorMenu.draw(128 - 12, 60 + levelIndex * 16 - 2);
			if(fullRedraw) {
				// Font 5 marks the selected row and font 7 the others.
				drawTextBytes(strings[11], 0, 5 + (levelIndex == 0 ? 0 : 2), 22, 60, 4 | 16);
				int soundLabel = soundEnabled ? 0 : 1;
				drawTextBytes(strings[0 + soundLabel], 0, 5 + (levelIndex == 0 ? 0 : 2), 100, 60, 17);
				if(levelIndex == 0) {
					graphics.setColor(16776960);
				} else {
					graphics.setColor(16540172);
				}

				graphics.fillTriangle(85, 62, 88, 65, 88, 59);
				graphics.fillTriangle(114, 62, 111, 65, 111, 59);
			}

			if(fullRedraw) {
				drawTextBytes(strings[28], 0, 5 + (levelIndex == 1 ? 0 : 2), MIDS, 60 + 16, 17);
				drawTextBytes(strings[30], 0, 5 + (levelIndex == 2 ? 0 : 2), MIDS, 60 + 32, 17);
			}

			graphics.setClip(0, 0, SCRW, SCRH);
			showSoftKeyText(new String(strings[2]), false);
			showSoftKeyText(levelIndex > 0 ? new String(strings[6]) : " ", true);
			fullRedraw = false;
			if(statusBytes[13] < 0) {
				loadText(0);
				gameState = 13;
				levelIndex = 0;
				graphics.setClip(0, 0, SCRW, SCRH);
			}
			break;
		case 17:
			startScript(6, 0, 160, 1, 1, 1, 1);
			clearLayer(0, 0, 128, 160, 96 << 16);
			if(currentText != null) {
				currentText = null;
			}

			currentText = new String(strings[28]);
			drawText(currentText.toUpperCase(), 0, 5, MIDS, 4, 17);
			currentText = null;
			animFrame = 0;
			gameState = 18;
			break;
		case 18:
			if(cancelRequested) {
				gameState = 17;
				return;
			}

			if(frameBusy && pinAllowed) {
				advanceScript();
			}

			clearLayer(0, 16, 128, 160, 96 << 16);
			graphics.setClip(0, 0, SCRW, SCRH);
			animFrame += 1;
			animFrame %= 4;

			// high score table, best entry first
			for(int row = 0; row < 3; ++row) {
				drawTextBytes(strings[88 + row], 0, 5 + row, 5, 18 + row * 30, 4 | 16);
				// Slot 2 holds the best entry, so rows read the arrays backwards.
				drawText(highScoreNames[2 - row].toLowerCase(), 0, 5 + row, 5, 30 + row * 30, 4 | 16);
				graphics.setColor(255, 96, 13);
				graphics.setClip(0, 0, SCRW, SCRH);
				graphics.fillRect(40, 18 + row * 30, 61 + 20, 1);
				currentText = Long.toString(highScores[2 - row]);
				String scoreText = passThrough(currentText);
				drawText(scoreText, 1, 5 + row, 128 - 6, 30 + row * 30, 8 | 16);
			}

			showSoftKeyText(new String(strings[2]), false);
			showSoftKeyText(" ", true);
			if(statusBytes[13] < 0) {
				System.out.println("game_state==STATE_OPTION7");
				gameState = 15;
				return;
			}
			break;
		case 20:
			delayCounter = 112;
			startScript(6, 0, 160, 1, 1, 1, 1);
			clearLayer(0, 0, 128, 160, 96 << 16);
			if(currentText != null) {
				currentText = null;
			}

			currentText = new String(strings[29]);
			drawText(currentText.toUpperCase(), 0, 5, MIDS, 4, 17);
			loadText(2);
			animFrame = 0;
			gameState = 21;
			break;
		case 21:
			if(cancelRequested) {
				loadText(0);
				gameState = 20;
				return;
			}

			if(frameBusy && pinAllowed) {
				advanceScript();
			}

			clearLayer(0, 16, 128, 160, 96 << 16);
			animFrame += 1;
			animFrame %= 4;
			// scroll the lines upwards and wrap around
			if(delayCounter <= -910) {
				delayCounter = 112;
			}

			delayCounter -= 8;
			graphics.setClip(128 - 122, 32, 128 - 14, 160 - 80);
			bestPlayer = -1;

			for(int line = 0; line < shortTable.length; ++line) {
				if(shortTable[line] != -1) {
					if(currentText != null) {
						currentText = null;
					}

					currentText = new String(strings[shortTable[line]]);
					if(line == 3) {
						String version = GloftKKPB.app.getAppProperty("MIDlet-Version");
						currentText = currentText + version;
					}

					// Only lines whose y falls strictly between 22 and 122 are drawn, which keeps
					// off-screen lines out of the text calls.
					if(32 + line * 15 + delayCounter > 22 && 32 + line * 15 + delayCounter < 122) {
						drawText(currentText.toLowerCase(), 0, bestPlayer != -1 && line != 1 ? 5 : 7, 40 + 23, 32 + line * 15 + delayCounter, 17);
					}
				}

				// This remembers the previous entry. Line 1, and any line right after a -1
				// separator (including line 0), uses font 7 and the others font 5.
				bestPlayer = shortTable[line];
			}

			if(statusBytes[13] < 0) {
				gameState = 22;
			}

			graphics.setClip(0, 0, SCRW, SCRH);
			showSoftKeyText(" ", true);
			showSoftKeyText(new String(strings[63]), false);
			break;
		case 22:
			gameState = 13;
			currentText = null;
			loadText(0);
			System.gc();
			levelIndex = 0;
			graphics.setClip(0, 0, SCRW, SCRH);
			break;
		case 23:
			levelIndex = 8;
			gameState = 25;
			break;
		case 24:
			levelIndex = 7;
			gameState = 25;
			break;
		case 25:
			graphics.setClip(0, 0, SCRW, SCRH);
			clearScreen(0);
			clearLayer(0, 0, 128, 160, 96 << 16);
			bestPlayer = 0;
			gameState = 26;
			clearKeys();
			return;
		case 26: {
			if(cancelRequested) {
				gameState = 25;
				return;
			}

			int rightLabel;
			int leftLabel;
			int messageIndex;
			// With returnState 85 the labels change, and the message depends on the choice: 7
			// shows 7, 88 shows 5, and anything else shows 6.
			if(returnState != 85) {
				rightLabel = 1;
				leftLabel = 0;
				messageIndex = levelIndex;
			} else {
				rightLabel = 14;
				leftLabel = 13;
				messageIndex = levelIndex == 7 ? 7 : (levelIndex == 88 ? 5 : 6);
			}

			drawTextBytes(strings[messageIndex], 0, 5, MIDS, 70, 17);
			drawTextBytes(strings[leftLabel], 0, 5, 2, 160, 4 | 32);
			drawTextBytes(strings[rightLabel], 0, 5, 128 - 2, 160, 8 | 32);
			if(statusBytes[5] >= 0 && statusBytes[14] >= 0) {
				if(statusBytes[13] < 0) {
					// Declining negates levelIndex, so state 27 sees a negative value and goes
					// back to returnState instead of acting.
					levelIndex *= -1;
					gameState = 27;
					return;
				}

				return;
			}

			// Confirming goes to state 88 for choice 88 and to state 27 for every other choice.
			gameState = levelIndex == 88 ? 88 : 27;
			break;
		}
		case 27:
			// a negative value means the choice was cancelled
			if(levelIndex < 0) {
				gameState = returnState;
				levelIndex = 0;
				return;
			}

			if(cancelRequested) {
				graphics.setClip(0, 0, SCRW, SCRH);
				clearScreen(0);
				clearLayer(0, 0, 128, 160, 96 << 16);
				bestPlayer = 0;
			}

			clearLayer(0, 360 >> 1, 128, 320 >> 1, 96 << 16);
			graphics.setClip(0, 0, SCRW, SCRH);
			drawTextBytes(strings[78], 0, 6, MIDS, 155 - 35, 17);
			// For choice 8 this state runs once per frame with bestPlayer as the step. Step 0
			// saves records, step 1 calls resetLevel, and step 4 reloads the menu and returns to
			// state 13.
			if(levelIndex == 8) {
				switch(bestPlayer) {
				case 0:
					accessRecords(true, 1);
					break;
				case 1:
					resetLevel();
					break;
				case 4:
					scriptEnded = true;
					if(loadScript("/VIDEO_MENU.pak", 0) < 0) {
						return;
					}

					loadText(0);
					levelIndex = 0;
					gameState = 13;
					if(currentTrack != 0) {
						playTrack(0, 1, getDefaultIndex());
					}
					break;
				default:
					break;
				}

				++bestPlayer;
				// progress bar
				graphics.setColor(16578560);
				// bestPlayer >> 2 is 0 for steps 1 to 3, so the bar has no width until step 4,
				// when it spans 128.
				graphics.fillRect(0, 178, 128 * (bestPlayer >> 2) * 1000 / 1000, 2);
				return;
			}

			// Any other choice saves the records and leaves the machine at state -1, which no case
			// here handles.
			clearScreen(0);
			accessRecords(true, 1);
			gameState = -1;
			break;
		case 28:
			levelIndex = 88;
			gameState = 25;
			break;
		case 32:
			startScript(6, 0, 160, 1, 1, 1, 1);
			clearLayer(0, 0, 128, 160, 96 << 16);
			if(currentText != null) {
				currentText = null;
			}

			currentText = new String(strings[30]);
			drawText(currentText.toUpperCase(), 0, 5, MIDS, 4, 17);
			currentText = null;
			animFrame = 0;
			levelIndex = 0;
			gameState = 33;
			break;
		case 33:
			if(cancelRequested) {
				gameState = 32;
				return;
			}

			if(frameBusy && pinAllowed) {
				advanceScript();
			}

			clearLayer(0, 16, 128, 160, 96 << 16);
			graphics.setClip(0, 0, SCRW, SCRH);
			animFrame += 1;
			// For a non-negative counter this matches % 4 used in the other screens.
			animFrame &= 3;

			// two pages of labels with dotted leaders up to the right-aligned values
			for(int row = 0; row < 6; ++row) {
				bestPlayer = 0;
				if(levelIndex == 1) {
					if(row == 5) {
						String header = " \n" + getText(110).toUpperCase();
						drawText(header, 0, 5, MIDS, 8, 17);
						continue;
					}

					bestPlayer = drawTextBytes(strings[105 + row], 0, 5, 10, 27 + (row + levelIndex) * 12, 4 | 16);
				} else if(row < 5) {
					if(row == 3) {
						bestPlayer = 32;
					}

					drawTextBytes(strings[95 + row], 0, 5, 9, 27 + row * 12, 4 | 16);
				}

				// Page 0 has five rows. Page 1 has six, with row 5 used as a header, and its rows
				// are shifted down one line by (row + levelIndex)*12.
				if(levelIndex == 1 && row < 6 || levelIndex == 0 && row < 5) {
					dx = drawTextBytes(strings[100 + row], 0, 5, 120, 27 + (row + levelIndex) * 12, 8 | 16);
					graphics.setColor(255, 96, 13);
					graphics.setClip(0, 0, SCRW, SCRH);

					// Dotted leader from bestPlayer to the value drawn at x 120, where dx is taken
					// from drawTextBytes. It steps 2 pixels and draws a dash on every other step.
					// On page 0 with dx 30 it runs while bounceCount < 68.
					for(bounceCount = bestPlayer; bounceCount < 120 - (levelIndex == 0 ? 19 : 10) - dx - 3; bounceCount += 2) {
						if(bounceCount % 4 >= 2) {
							graphics.fillRect(bounceCount + (levelIndex == 0 ? 19 : 10), 35 + (row + levelIndex) * 12, 2, 1);
						}
					}
				}
			}

			showSoftKeyText(new String(strings[2]), false);
			showSoftKeyText(new String(strings[118]), true);
			// Confirm flips between the two pages.
			if(statusBytes[5] < 0 || statusBytes[14] < 0) {
				++levelIndex;
				if(levelIndex > 1) {
					levelIndex = 0;
				}
			}

			if(statusBytes[13] < 0) {
				System.out.println("game_state==STATE_OPTION5");
				gameState = 15;
				return;
			}
			break;
		case 42:
			if(images[0] == null) {
				loadImage(SPRITE_PAK, 0, 0, 0);
			}

			collectGarbage(false);
			System.gc();
			afterIntroState = 56;
			gameState = 51;
			break;
		case 43:
			levelIndex = 0;
			gameState = 7;
			return;
		case 44:
			System.out.println("STATE_IGP");
			if(IgpController.finished) {
				try {
					IgpController.showBackdrop("Loading", 0);
					igpEntered = false;
					saveIgpEntered();
					gameState = 45;
					return;
				} catch (Exception ex) {
					System.out.print("STATE_IN_IGP Loading ");
					return;
				}
			}

			return;
		case 45: {
			System.out.println(" STATE_IN_IGP-11111111111111111111111111111111111111111111111");
			if(IgpController.pendingUrl != null) {
				try {
					String url = IgpController.pendingUrl;
					// The URL is cleared before platformRequest, so it is requested once even if
					// the call throws.
					IgpController.pendingUrl = null;
					GloftKKPB.app.platformRequest(url);
				} catch (Exception ex) {
				}

				gameState = -1;
			}

			// Each later check overrides an earlier one, so key 12 wins over confirm (25), which
			// wins over 13 and the arrows. Keep this order when adding keys.
			int igpAction = 0;
			if(statusBytes[1] < 0) {
				igpAction = 21;
			}

			if(statusBytes[2] < 0) {
				igpAction = 32;
			}

			if(statusBytes[3] < 0) {
				igpAction = 23;
			}

			if(statusBytes[4] < 0) {
				igpAction = 24;
			}

			if(statusBytes[13] < 0) {
				igpAction = 26;
			}

			if(statusBytes[14] < 0) {
				igpAction = 25;
				System.out.println("ACTION_SELECT" + 25);
			}

			if(statusBytes[5] < 0 || statusBytes[14] < 0) {
				igpAction = 25;
			}

			if(statusBytes[12] < 0) {
				igpAction = 11;
			}

			System.out.println("igpAction = " + igpAction);
			boolean handled = IgpController.handleAction(igpAction);
			if(handled) {
				// The action was handled, so the flow goes back to the main menu: as state 14 does on
				// a cancel, the screen is cleared and state 13 rebuilds the menu from step 0, and
				// fullRedraw forces a full redraw.
				gameState = 13;
				levelIndex = 0;
				clearScreen(0);
				fullRedraw = true;
			}

			return;
		}
		case 47:
			if(cancelRequested) {
				levelIndex = 0;
			}

			// The splash takes two frames: the image is loaded on the first and the music starts
			// on the second.
			if(levelIndex == 0) {
				try {
					if(images[21] == null) {
						images[21] = Image.createImage("/splash.png");
					}
				} catch (Exception ex) {
					gameState = -1;
					return;
				}

				++levelIndex;
			} else {
				playTrack(0, 1, getDefaultIndex());
				clearKeys();
				gameState = 48;
			}

			graphics.drawImage(images[21], MIDS, SCRH >> 1, 3);
			return;
		case 48:
			graphics.setClip(0, 0, SCRW, SCRH);
			graphics.drawImage(images[21], MIDS, SCRH >> 1, 3);
			// blinking prompt
			if(blinkCounter % 30 < 20) {
				graphics.setColor(0);
				graphics.fillRect(34, 129, 61, 15);
				drawTextBytes(strings[5], 0, 5, MIDS, 134, 17);
			}

			if(statusBytes[5] < 0) {
				gameState = 49;
				return;
			}
			break;
		case 49:
			images[21] = null;
			clearKeys();
			clearScreen(0);
			System.gc();
			gameState = 13;
			return;
		case 118:
			// States 118 and 119 each hold their message at least 2000 ms by currentTime before moving
			// on.
			if(gameTimeMs + 2000L < currentTime) {
				gameState = 119;
				clearScreen(0);
				drawTextBytes(strings[140], 0, 5, MIDS, SCRH >> 1, 3);
				gameTimeMs = currentTime;
				if(loadImage(SPRITE_PAK, 7, 4, 2) < 0) {
					return;
				}
			}

			return;
		case 119:
			if(gameTimeMs + 2000L < currentTime) {
				gameState = 43;
				gameTimeMs = 0L;
				return;
			}

			return;
		case 120:
			loadImage(SPRITE_PAK, 5, 4, 0);
			loadText(0);
			gameState = 118;
			clearScreen(0);
			drawTextBytes(strings[139], 0, 5, MIDS, SCRH >> 1, 3);
			gameTimeMs = currentTime;
			if(loadImage(SPRITE_PAK, 6, 4, 1) >= 0) {
				return;
			}
		}

		return;
	}

	private static void clearBackground() {
		clearLayer(0, 0, 128, 160, 96 << 16);
	}
    private static final long LOAD_TIME_MS = 2000L;
    static int auxState;
    static boolean textDirty;
    static int auxCounter;
    static int subState;
    static boolean optionEnabled;
    static boolean secondaryEnabled;
    static Sprite overlaySprite;
    static int rollingSlot;
    static int rollTimer;
    static int rollCountdown;
    static int rollInterval;
    static boolean bannerDrawn;
    static long ballTimer;
    static long bestScore;
    static int rampLevel;
    static int spinnerLevel;
    static int startMode;
    static boolean resumePending;
    static boolean skipTick;
    static int jackpot;
    static int comboCount;
    static int lightCount;
    static int holdCount;
    static boolean lastChanceUsed;
    static long displayedTime;
    static int laneCount;
    static int kickerCount;
    static int orbitCount;
    static int skillShot;
    static int rampCount;
    static int spinCount;
    static int flashCount;
    static int kickCount;
    static boolean scoreWonFlag;
    static int queuedTrack;

    private static void updateTable() {
        System.out.println("GAME_update2");
        int nextState;
        switch (gameState) {
            case 51:
                stopAndReleasePlayers();
                System.gc();
                loadText(0);
                System.gc();
                clearLayer(0, 0, 128, 160, 0x600000);
                drawTextBytes(strings[3], 0, 5, 64, 19, 17);
                subState = 0;
                gameState = 52;
                return;
            case 52:
                if (cancelRequested) {
                    gameState = 51;
                    return;
                }
                // advance loading one step per frame until it reports completion
                if (loadStep(subState) == 1) {
                    loadText(1);
                    gameState = afterIntroState;
                    afterIntroState = -1;
                }
                subState++;
                return;
            case 56:
                drawTitle = false;
                cameraY = 74;
                reloadScene(true);
                fillTitleBar(0x600000);
                drawTable(false);
                gameState = 58;
                return;
            case 58:
                System.out.println("STATE_PINBALL_INTRO_INIT");
                resetGame(false);
                delayCounter = 1;
                animFrame = -40;
                bounceCount = 1;
                creditsMenu.setAnimBank(1);
                creditsMenu.imageId = 2;
                creditsMenu.setSequence(83);
                cursorSprite.setAnimBank(1);
                cursorSprite.imageId = 2;
                cursorSprite.setSequence(84);
                gameState = 59;
                loadScript("/VIDEO_BASIC.pak", 0);
                cameraY = 74;
                playTrack(1, 1, getDefaultIndex());
                startScript(420, 20, 2, 1, 1, 1, 1);
                System.gc();
                drawMessage(new String(strings[80]));
                return;
            case 59:
                if (cancelRequested) {
                    gameState = 58;
                }
                dy = -1;
                if (cameraY == 0 || cameraY == 74) {
                    delayCounter = 0;
                    dy = 420;
                }
                if (dy != -1 && currentTrack != dy && delayCounter == 0) {
                    startScript(dy, 20, 2, 1, 1, 1, 1);
                    delayCounter = 2;
                } else if (scriptEnded || bounceCount == 1) {
                    bounceCount = 0;
                    delayCounter = 1;
                    // scroll the camera and bounce at both ends
                    cameraY -= animFrame * 204 >> 12;
                    if (cameraY < 0 || cameraY > 74) {
                        cameraY = cameraY < 0 ? 0 : 74;
                        delayCounter = 0;
                        animFrame *= -1;
                    }
                    fillTitleBar(0x600000);
                    drawTextBytes(strings[94], 0, 5, 64, 6, 17);
                    drawMessage(new String(strings[80]));
                    showSoftKeyText(" ", false);
                    tick();
                    drawTable(false);
                }
                if (!scriptEnded) {
                    advanceScript();
                }
                if (statusBytes[5] < 0) {
                    cameraY = 74;
                    tick();
                    drawTable(false);
                    gameState = 61;
                    dy = 432;
                    fillTitleBar(0x600000);
                    return;
                }
                return;
            case 61:
                introDone = true;
                reloadScene(true);
                for (int si = 1; si <= 1; si++) {
                    clearRecordSlot(si);
                }
                gameState = 62;
                subState = 0;
                System.gc();
                return;
            case 62:
                if (cancelRequested) {
                    subState = 0;
                    drawTitledScreen(true, true, -1, 77);
                }
                switch (subState) {
                    case 0 -> {
                        stopAndReleasePlayers();
                        closeAllPlayers();
                        System.gc();
                        String str = new String(strings[78]);
                        showLeftText(str);
                        showSoftKeyText(" ", false);
                        subState++;
                    }
                    case 1 -> {
                        continueFlag = false;
                        pauseSaved = -1;
                        reloadScene(true);
                        clearTimers();
                        for (int si = 0; si < 7; si++) {
                            scoreCounters[si] = 0L;
                            scoreSlot = 0;
                        }
                        scoreCounters[3] = 5000000L;
                        bonusMode = 0;
                        pendingScript = -1;
                        queuedMessages = new Vector<>();
                        actorCount = 0;
                        eventCount = 0;
                        resetCamera();
                        resetGame(true);
                        subState++;
                    }
                    case 2 -> {
                        loadScript("/VIDEO_BASIC.pak", 0);
                        subState++;
                    }
                    case 3 -> {
                        String str = new String(strings[77]);
                        showLeftText(str);
                        showSoftKeyText(" ", false);
                        subState++;
                    }
                    case 4 -> {
                        introDone = true;
                        gameState = 63;
                        subState = 0;
                    }
                }
                return;
            case 63: {
                System.out.println("STATE_FLIPPER_PLAYING@@@@@@");
                boolean zone;
                if (drainFlag && bonusIndex != -1) {
                    if (ballVisible) {
                        drawTable(true);
                    }
                    updateStartup();
                    return;
                }
                if (!cheatEnabled) {
                    // a key sequence switches the ball steering on and off
                    if (statusBytes[cheatKeys[cheatStep]] < 0) {
                        if (cheatStep == 4) {
                            cheatEnabled = true;
                            ballSteered = true;
                        } else if (cheatStep == 5) {
                            cheatEnabled = false;
                            ballSteered = false;
                        }
                        cheatStep = (cheatStep + 1) % cheatKeys.length;
                    }
                } else if (statusBytes[12] < 0) {
                    ballSteered = !ballSteered;
                }
                bannerDrawn = false;
                pauseOpening = false;
                eventCount = 0;
                if (statusBytes[14] >= 0 && !cancelRequested) {
                    dx = posX[0] >> 6;
                    dy = posY[0] >> 6;
                    zone = dx >= 119 && dx <= 126 && dy >= 179 && dy <= 188;
                    if (!paused && elapsedTime >= 0L) {
                        if (elapsedTime >= LOAD_TIME_MS) {
                            tickCount = 0;
                            scoreWonFlag = false;
                            bonusDone = false;
                            gameTimeMs = 0L;
                            elapsedTime = -1L;
                            introDone = true;
                        } else {
                            elapsedTime += 50L;
                        }
                    }
                    boolean otherBallsInactive = true;
                    for (int si = 0; si < actorCount; si++) {
                        if (readSlotField(si, 4) != 0) {
                            otherBallsInactive = false;
                        }
                    }
                    if (!paused && otherBallsInactive && pendingExit && !zone && tickCount < 3 && currentPhase != 16 && (flags & 4) == 0) {
                        int direction;
                        if (statusBytes[7] < 0 && !ballSteered) {
                            direction = -1;
                            nudgeTable(direction);
                        } else if (statusBytes[8] < 0 && !ballSteered) {
                            direction = 1;
                            nudgeTable(direction);
                        } else if (statusBytes[1] < 0 && !ballSteered) {
                            direction = 0;
                            nudgeTable(direction);
                        }
                    }
                    if (statusBytes[5] > 0 && !paused) {
                        plungerPull += 350;
                        if (plungerPull > 700) {
                            plungerPull = 700;
                        }
                    }
                    if (plungerPull != 0 && statusBytes[5] < 0) {
                        plungerPull = 0;
                    }
                    if (statusBytes[5] == 0 && !paused) {
                        launchSpeed = 0;
                    }
                    if (zone) {
                        pendingExit = false;
                        if (statusBytes[1] > 0) {
                            cameraY -= 2;
                            if (cameraY < 2) {
                                cameraY = 2;
                            }
                        } else if (statusBytes[2] > 0) {
                            cameraY += 2;
                            if (cameraY > 72) {
                                cameraY = 72;
                            }
                        } else if (statusBytes[5] > 0) {
                            cameraY = 74;
                        }
                    } else {
                        pendingExit = true;
                        updateCamera();
                    }
                    if (paused) {
                        resetFlippers();
                    } else if (ballSteered) {
                        resetFlippers();
                    } else if (!zone) {
                        if (statusBytes[2] > 0) {
                            updateFlippers(statusBytes[2], statusBytes[2]);
                        } else {
                            updateFlippers(statusBytes[3], statusBytes[4]);
                        }
                        int altRotation = 0;
                        if (statusBytes[3] < 0) {
                            altRotation = 2;
                            rotateHolesLeft();
                        } else if (statusBytes[4] < 0) {
                            altRotation = 1;
                            rotateHolesRight();
                        }
                        boolean[] tmp = {false, false, false};
                        if (altRotation != 0) {
                            // rotate the three lane lights
                            for (int si = 0; si < 3; si++) {
                                tmp[(si + altRotation) % 3] = cleared[si];
                            }
                            for (int si = 0; si < 3; si++) {
                                cleared[si] = tmp[si];
                                int tileType;
                                int tileSubType;
                                if (cleared[si]) {
                                    tileType = 80 + si;
                                    tileSubType = 1;
                                } else {
                                    tileType = 80 + si;
                                    tileSubType = 4;
                                }
                                setTileType(tileType, tileSubType, 0);
                            }
                        }
                    }
                    for (int si = 0; si < actorCount; si++) {
                        setSlotMoved(si, 0);
                        boolean handleActions = true;
                        boolean updateSlot = true;
                        if (readSlotField(si, 4) != 1 && readSlotField(si, 4) != 2 && readSlotField(si, 4) != 3
                                && (readSlotField(si, 4) != 4 || mode == 6 || mode == 8)) {
                            if (readSlotField(si, 4) >= 5 && readSlotField(si, 4) != -1) {
                                updateSlot = true;
                                handleActions = false;
                            } else if (readSlotField(si, 4) == -1) {
                                updateSlot = false;
                                handleActions = true;
                            }
                        } else {
                            updateSlot = false;
                            handleActions = false;
                        }
                        if (updateSlot) moveBall(si);
                        if ((eventCount == 0) || !handleActions) {
                            charBuffer[si] = 0;
                        }
                        if (handleActions) {
                            // each entry packs action, slot and a flag
                            for (int j = 0; j < eventCount; j++) {
                                int k = drawQueue[j] & 0xFF;
                                int k2 = drawQueue[j] >> 8 & 0xF;
                                boolean bool = (drawQueue[j] >> 12) == 0;
                                if (k2 == si) {
                                    processAction(k, k2, bool);
                                }
                            }
                        }
                    }
                    eventCount = 0;
                    if (pendingMinigame != -1 && readSlotField(0, 4) != 1) {
                        if (pendingMinigame == 2) {
                            gameState = 80;
                        } else {
                            startAction(pendingMinigame, 129 + pendingMinigame * 3);
                        }
                        queuedMessages.removeAllElements();
                    }
                    if (gameState == 63) {
                        updateTimers();
                        removeMarked();
                        if (actorCount > 1) resolveCollisions();
                        if ((flags & 512) != 0) checkSpecialCollision();
                        advanceTimers();
                        if (!skipTick) {
                            tick();
                        }
                        for (int si = 0; si < actorCount; si++) {
                            updateSprite(si, false);
                        }
                    }
                    if (gameState == 63) {
                        boolean serve = queuedMessages.size() > 0 && pendingScript < 0;
                        if (pendingScript >= 0) {
                            drawTable(true);
                            if (bonusIndex == -1) {
                                gameState = 102;
                                afterIntroState = 0;
                            } else {
                                updateStartup();
                            }
                        } else if (tickCount == 3) {
                            if (paused) {
                                setPhase(0);
                                mapHeight = 0;
                            }
                            drawTitle = false;
                            if (introDone) bonusDone = true;
                            if (bonusDone) {
                                paused = true;
                                fillTitleBar(0x600000);
                                drawTextBytes(strings[15], 0, 6, 64, 10, 17);
                                bonusDone = false;
                                if (!introDone) {
                                    playTrack(4, 1, getDefaultIndex());
                                    clearPanel();
                                }
                            }
                            drawTable(true);
                            gameTimeMs += 50L;
                            introDone = false;
                        } else if ((tickCount == 2) && (currentPhase != 23)) {
                            drawTitle = false;
                            if (introDone) scoreWonFlag = true;
                            if (scoreWonFlag) {
                                fillTitleBar(0x600000);
                                drawTextBytes(strings[16], 0, 6, 64, 10, 17);
                                scoreWonFlag = false;
                                if (!introDone) {
                                    gameTimeMs = 0L;
                                }
                            }
                            drawTable(true);
                            gameTimeMs += 50L;
                            introDone = false;
                        } else if (backglassOn) {
                            drawTitle = false;
                            if (attractMode) {
                                attractMode = false;
                                fillTitleBar(0x600000);
                            } else if (isReady()) {
                                backglassOn = false;
                            }
                            drawTable(true);
                        } else if (serve && ((flags & 8) == 0)) {
                            updateMessage();
                            if (currentPhase == 12) drawState();
                        } else {
                            drawTable(true);
                            drawState();
                        }
                        updateSprites();
                    }
                    if (zone) {
                        graphics.setClip(1, 19, 126, 132);
                        graphics.clipRect(107 - cameraX + 0 + 1, 191 - cameraY + 19 + 2, 10, 10);
                        drawText("5", 0, 5, 112 - cameraX + 0 + 1, 196 - cameraY + 19 + 2, 3);
                    }
                    if (cameraX != 0) {
                        graphics.setClip(1, 19, 126, 132);
                        graphics.setColor(0);
                        if (cameraX < 0) graphics.fillRect(0, 0, -cameraX, 160);
                        if (cameraX > 0)
                            graphics.fillRect(128 - cameraX, 0, cameraX, 160);
                    }
                    if ((flags & 8) != 0 && scriptEnded && !paused && modeHits < 50) {
                        graphics.setClip(0, 0, SCRW, SCRH);
                        overlaySprite.draw(0, 0);
                        drawText("" + modeHits, 0, 5, 64, 11, 17);
                        return;
                    }
                    return;
                }
                pushState();
                return;
            }
            case 65:
                System.out.println("STATE_GAME_OVER_INIT");
                resetFlippers();
                drawTitle = false;
                clearMessages();
                accessRecords(true, 1);
                fillTitleBar(0x600000);
                loadScript("/VIDEO_BASIC.pak", 0);
                addIndexed(getText(198), false, 1);
                gameState = 66;
                playTrack(2, 1, getDefaultIndex());
                return;
            case 66:
                if (cancelRequested) {
                    resetScreen();
                    fillTitleBar(0x600000);
                    drawTable(false);
                    showLeftText(" ");
                    showSoftKeyText(" ", false);
                    gameState = 65;
                }
                advanceScript();
                // The final score follows once the running script has ended, unless a cancel
                // restarts the game over.
                if (scriptEnded && !cancelRequested) gameState = 74;
                return;
            case 68:
                if (ballTimer < 2000L) {
                    ballTimer += 50L;
                    return;
                }
                drawTitle = false;
                fillTitleBar(0x600000);
                drawTable(false);
                graphics.setClip(0, 0, SCRW, SCRH);
                graphics.setColor(0);
                graphics.fillRect(0, 151, 128, 9);
                loadScript("/VIDEO_BASIC.pak", 0);
                try {
                    if (logoImage == null) {
                        logoImage = Image.createImage("/lastchance.png");
                    }
                } catch (Exception ignored) {
                }
                startScript(450, 20, 2, 1, 1, 1, 1);
                gameState = 69;
                // last chance: one in four draws is a guaranteed match
                dx = randomRange(0, 9);
                dy = randomRange(0, 3) == 0 ? dx : randomRange(0, 9);
                animFrame = 0;
                bounceCount = 0;
                return;
            case 69:
                if (cancelRequested) {
                    fillHeader(0x600000);
                    clearLayer(0, 37, 128, 160, 0x600000);
                }
                advanceScript();
                if ((statusBytes[3] < 0 || statusBytes[5] < 0
                        || statusBytes[4] < 0) && scriptStage < 2) {
                    scriptStage = 2;
                }
                graphics.drawImage(logoImage, 14, 3, 0);
                drawText("" + dy + animFrame, 0, 5, 0, 7, 20);
                if (scriptStage == 3) {
                    drawText("" + dx * 10, 0, 5, 33, 7, 20);
                    if (bounceCount >= 30) {
                        if (dx == dy) {
                            startScript(438, 20, 2, 1, 1, 1, 1);
                            nextState = 71;
                            break;
                        }
                        startScript(444, 20, 2, 1, 1, 1, 1);
                        reloadScene(true);
                        nextState = 65;
                        break;
                    }
                    bounceCount++;
                    return;
                }
                return;
            case 71:
                dx = 0;
                fillTitleBar(0x600000);
                nextState = 72;
                break;
            case 72:
                addDummy(true, 1);
                showMessage(getText(70), false);
                nextState = 73;
                break;
            case 73:
                loadScript("/VIDEO_BASIC.pak", 0);
                resumeTable(true);
                lastChanceUsed = true;
                resumePending = false;
                nextState = 63;
                break;
            case 74:
                System.out.println("STATE_FINAL_SCORE_INIT@@@@@@@@@@@@");
                gameState = 75;
                drawTitledScreen(true, true, -1, 0);
                loadScript("/VIDEO_BASIC.pak", 0);
                startScript(0, 20, 2, 1, 1, 1, 1);
                bestPlayer = 0;
                bestScore = 0L;
                for (int i2 = 0; i2 < 1; ++i2) {
                    accessRecords(false, i2 + 1);
                    if (scoreCounters[0] > bestScore) {
                        bestScore = scoreCounters[0];
                        bestPlayer = i2;
                    }
                }
                return;
            case 75: {
                if (cancelRequested) {
                    clearScreen(0);
                    fillTitleBar(0x600000);
                    clearLayer(0, 19, 128, 151, 0x600000);
                    showLeftText(new String(strings[0]));
                    startScript(0, 20, 2, 1, 1, 1, 1);
                }
                graphics.setClip(0, 0, SCRW, SCRH);
                advanceScript();
                clearLayer(0, 0, 128, 19, 0x600000);
                long l1;
                if (scriptStage < 6) {
                    drawTextBytes(strings[75], 0, 6, 2, 2, 20);
                    l1 = bestScore;
                } else {
                    l1 = highScores[2];
                    drawTextBytes(strings[74], 0, 6, 2, 2, 20);
                }
                drawLongScore(l1);
                if (statusBytes[5] >= 0 && statusBytes[5] >= 0 && statusBytes[14] >= 0) {
                    return;
                }
                nextState = 77;
                break;
            }
            case 77: {
                drawTitle = false;
                currentText = null;
                currentText = new String(strings[18]);
                rankText = new String(strings[67]);
                rankText = rankText.toLowerCase();
                showSoftKeyText(new String(strings[82]), false);
                showLeftText(new String(strings[81]));
                int rankState;
                if (scoreCounters[0] > highScores[2]) {
                    dx = 2;
                    rankText = "1st:";
                    rankState = 78;
                } else if (scoreCounters[0] > highScores[1]) {
                    dx = 1;
                    rankText = "2nd:";
                    rankState = 78;
                } else if (scoreCounters[0] > highScores[0]) {
                    dx = 0;
                    rankText = "3rd:";
                    rankState = 78;
                } else {
                    showLeftText(" ");
                    showSoftKeyText(" ", false);
                    rankState = 58;
                }
                gameState = rankState;
                if (gameState == 78) drawDiagonalPattern(0);
                dy = 0;
                nameChars = new byte[]{95, 95, 95};
                return;
            }
            case 78: {
                fillTitleBar(0x600000);
                if (cancelRequested) {
                    resetScreen();
                    drawTable(false);
                    drawDiagonalPattern(0);
                    showLeftText(" ");
                    showSoftKeyText(" ", false);
                    showSoftKeyText(new String(strings[82]), false);
                    showLeftText(new String(strings[81]));
                }
                drawText(currentText, 0, 5, 0, 2, 20);
                drawText(rankText, 0, 5, 65, 7, 20);
                String str = new String(nameChars);
                for (int si = 0; si < 3; si++) {
                    boolean flag = true;
                    if (si == dy)
                        flag = (blinkCounter % 4 < 2);
                    if (flag) drawText(str.substring(si, si + 1), 0, 5, 92 + 12 * si, 5, 20);
                }
                if (statusBytes[4] < 0) nameChars[dy]++;
                if (statusBytes[3] < 0) nameChars[dy]--;
                // wrap the edited character within blank, digits and letters
                byte c = nameChars[dy];
                if (c != '_') {
                    if (c == '`') {
                        nameChars[dy] = 65;
                    } else if (c == '^') {
                        nameChars[dy] = 90;
                    } else if (c == '\037') {
                        nameChars[dy] = 90;
                    } else if (c == '!') {
                        nameChars[dy] = 48;
                    } else if ((c > '9') && (c < '@')) {
                        nameChars[dy] = 65;
                    } else if (c >= '0') {
                        if ((c < 'A') && (c > '8')) {
                            nameChars[dy] = 57;
                        } else if (c > 'Z') {
                            nameChars[dy] = 32;
                        }
                    } else {
                        nameChars[dy] = 32;
                    }
                }
                if ((statusBytes[5] < 0) || (statusBytes[14] < 0)) {
                    if (dy == 2) {
                        for (int i2 = 0; i2 < dx; ++i2) {
                            highScores[i2] = highScores[i2 + 1];
                            highScoreNames[i2] = highScoreNames[i2 + 1];
                        }
                        highScores[dx] = scoreCounters[0];
                        if (highScoreNames[dx] != null) highScoreNames[dx] = null;
                        highScoreNames[dx] = new String(nameChars);
                        accessRecords(true, -1);
                        gameState = 79;
                        dx = 2000;
                    }
                    if (dy < 2) dy++;
                }
                if ((statusBytes[13] < 0) && (dy > 0)) {
                    dy--;
                    return;
                }
                return;
            }
            case 79:
                fillTitleBar(0x600000);
                drawTextBytes(strings[17], 0, 5, 64, 10, 17);
                dx -= 50;
                if (dx > 0 && statusBytes[5] >= 0) {
                    return;
                }
                nextState = 58;
                break;
            case 80:
                bannerDrawn = false;
                mapHeight = -1;
                drawTitle = false;
                System.gc();
                startScript(88, 20, 2, 1, 1, 1, 1);
                showLeftText(" ");
                showSoftKeyText(" ", false);
                fillTitleBar(0x600000);
                updateChances();
                gameState = 81;
                pickRandomSlot(rollChances);
                selectedSlot = bounceCount;
                rollingSlot = randomRange(0, 14);
                rollInterval = 2;
                rollCountdown = 20;
                rollTimer = 30;
                return;
            case 81:
                if (pauseIfRequested(81)) return;
                if (scriptEnded) {
                    fillTitleBar(0x600000);
                    if (rollTimer > 0) {
                        rollTimer--;
                        drawTextBytes(strings[76], 0, 5, 64, 2, 17);
                        return;
                    }
                    rollTimer = 80;
                    nextState = 83;
                    break;
                }
                advanceScript();
                return;
            case 83:
                if (pauseIfRequested(83)) return;
                if (introDone) {
                    fillTitleBar(0x600000);
                    drawTable(false);
                    introDone = false;
                }
                if (rollTimer < 0) {
                    // the roll slows down until it stops on the chosen slot
                    if (!bannerDrawn) {
                        stopAndReleasePlayers();
                        bannerDrawn = true;
                        graphics.setClip(0, 0, 128, 19);
                        graphics.setColor(0xffb02a);
                        graphics.fillRect(0, 0, 128, 19);
                        rollInterval += 2;
                    } else if (rollCountdown % rollInterval == 0) {
                        fillTitleBar(0x600000);
                        showStatus(rollingSlot);
                        rollingSlot = (rollingSlot + 1) % 14;
                    }
                    rollCountdown--;
                    if (rollCountdown % 20 == 0) rollInterval++;
                    if (rollCountdown == 0) bannerDrawn = false;
                    if ((rollCountdown <= 0) && (rollCountdown >= -28)) {
                        if (!bannerDrawn) {
                            bannerDrawn = true;
                            graphics.setClip(0, 0, 128, 19);
                            graphics.setColor(0xffb02a);
                            graphics.fillRect(0, 0, 128, 19);
                            return;
                        }
                        fillTitleBar(0x600000);
                        showStatus(selectedSlot);
                        return;
                    }
                    if (rollCountdown < -28) {
                        showLeftText(new String(strings[78]));
                        showSoftKeyText(" ", false);
                        gameState = 84;
                        stopAndReleasePlayers();
                        return;
                    }
                    return;
                }
                fillTitleBar(0x600000);
                showStatus(rollingSlot);
                rollingSlot = (rollingSlot + 1) % 14;
                if (statusBytes[5] == 1) rollTimer = -20;
                if (rollTimer != 0) {
                    rollTimer--;
                    return;
                }
                rollTimer = -20;
                return;
            case 84:
                for (int si = 0; si < 14; si++) {
                    rollAllowed[si] = true;
                }
                deactivateSlot(16);
                setTimer(6, -1);
                rollAllowed[selectedSlot] = false;
                ballX = selectedSlot;
                handleStep(2);
                showLeftText(new String(strings[77]));
                showSoftKeyText(" ", false);
                gameState = 63;
                introDone = true;
                return;
            case 85:
                System.out.println("STATE_INGAME_PAUSE_INIT");
                textDirty = true;
                subState = 0;
                if (cancelRequested) {
                    clearLayer(0, 0, 128, 160, 0x600000);
                    actionTimer = 0;
                    gameState = 85;
                }
                switch (actionTimer) {
                    case 0 -> {
                        if (images[6] == null) {
                            loadImage(SPRITE_PAK, 6, 4, 1);
                        }
                        if (images[7] == null) {
                            loadImage(SPRITE_PAK, 7, 4, 2);
                        }
                        showLeftText(new String(strings[78]));
                        showSoftKeyText(" ", false);
                        actionTimer = (byte) (actionTimer + 1);
                    }
                    case 1 -> {
                        stopAndReleasePlayers();
                        closeAllPlayers();
                        System.gc();
                        actionTimer = (byte) (actionTimer + 1);
                    }
                    case 2 -> {
                        bounceCount = drawTitle ? 1 : 0;
                        drawTitle = false;
                        dx = 0;
                        if (musicPending) {
                            musicPending = false;
                        } else {
                            subState = 0;
                        }
                        pauseOpening = true;
                        actionTimer = (byte) (actionTimer + 1);
                    }
                    case 3 -> {
                        actionTimer = (byte) (actionTimer + 1);
                    }
                    case 4 -> {
                        if (pauseSaved == -1) {
                            fillTitleBar(0x600000);
                            drawTable(false);
                            showLeftText(" ");
                            showSoftKeyText(" ", false);
                        }
                        drawPauseMenu();
                        drawHighlightBar(5, 123, 59, 10, 10, subState, true);
                        for (int si = 0; si < 6; si++) {
                            drawSelector(si);
                        }
                        showLeftText(new String(strings[79]));
                        showSoftKeyText(" ", false);
                        actionTimer = (byte) (actionTimer + 1);
                    }
                    case 5 -> {
                        gameState = 86;
                        actionTimer = 0;
                    }
                }
                return;
            case 86:
                System.out.println("STATE_INGAME_PAUSE");
                if (cancelRequested) {
                    gameState = 85;
                    subState = 0;
                    return;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 19, 2, 160);
                graphics.fillRect(126, 19, 128, 160);
                if (pauseOpening) {
                    // opening animation of the pause screen
                    graphics.setClip(2, 19, 126, 160);
                    if ((dx % 5 == 0) && (dx <= 15)) {
                        if (dx <= 5) {
                            int row = 0;
                            int end = 0;
                        } else {
                            int row = 119 + (dx - 10) / 5;
                            int end = row * 20 + 20;
                            graphics.setColor(0, 0, 0);
                            graphics.fillRect(0, row * 20, 128, 20);
                            graphics.setColor(0x600000);
                            for (int ii = row * 20; ii < end; ii++) {
                                if (ii % 2 == 0) {
                                    graphics.drawLine(0, ii - 1, 128, ii - 1);
                                }
                            }
                        }
                    } else if (dx > 15) {
                        pauseOpening = false;
                        textDirty = true;
                    }
                }
                // the title bar cycles through the pause text, the score and the high score
                if (dx == 0) {
                    fillTitleBar(0x600000);
                    drawTextBytes(strings[73], 0, 6, 64, 15, 3);
                } else if (dx == 37) {
                    fillTitleBar(0x600000);
                    drawTextBytes(strings[75], 0, 6, 2, 2, 20);
                    drawLongScore(scoreCounters[0]);
                } else if (dx == 74) {
                    fillTitleBar(0x600000);
                    drawLongScore(highScores[2]);
                } else if (dx == 111) {
                    dx = -1;
                }
                graphics.setClip(0, 27, 128, 92);
                if (statusBytes[5] >= 0 && statusBytes[14] >= 0) {
                    if (statusBytes[3] >= 0 && statusBytes[4] >= 0) {
                        if ((statusBytes[1] < 0) || (statusBytes[2] < 0)) {
                            textDirty = true;
                            int previous = subState;
                            int step = 4;
                            if (statusBytes[2] < 0) step = 1;
                            subState = (subState + step) % 5;
                            drawHighlightBar(5, 123, 59, 10, 10, subState, true);
                            drawHighlightBar(5, 123, 59, 10, 10, previous, false);
                            graphics.setColor(subState == 1 ? 0xffff00 : 0xfc620c);
                            drawSelector(subState);
                            drawSelector(previous);
                        }
                    } else {
                        textDirty = true;
                        switch (subState) {
                            case 1:
                                queuedTrack = -1;
                                soundEnabled = !soundEnabled;
                                if (!soundEnabled) {
                                    stopAndReleasePlayers();
                                } else {
                                    playTrack(12, 1, 100);
                                }
                                drawHighlightBar(5, 123, 59, 10, 10, subState, true);
                                graphics.setColor(subState == 1 ? 0xffff00 : 0xfc620c);
                                break;
                            default:
                                return;
                        }
                        drawSelector(subState);
                    }
                } else {
                    textDirty = true;
                    switch (subState) {
                        case 0 -> {
                            gameState = 87;
                        }
                        case 1 -> {
                            soundEnabled = !soundEnabled;
                            if (soundEnabled) {
                                playTrack(12, 1, 100);
                            }
                            drawHighlightBar(5, 123, 59, 10, 10, subState, true);
                            graphics.setColor(0xffff00);
                            drawSelector(subState);
                        }
                        case 2 -> {
                            returnState = 85;
                            actionTimer = 0;
                            gameState = 28;
                        }
                        case 3 -> {
                            returnState = 85;
                            actionTimer = 0;
                            gameState = 23;
                        }
                        case 4 -> {
                            returnState = 85;
                            actionTimer = 0;
                            gameState = 24;
                        }
                    }
                }
                if (textDirty) {
                    String s = subState != 1 ? new String(strings[79]) : " ";
                    showLeftText(s);
                    showSoftKeyText(" ", false);
                    textDirty = false;
                }
                dx++;
                return;
            case 87:
                System.out.println("STATE_INGAME_PAUSE_QUIT");
                graphics.setClip(0, 0, SCRW, SCRH);
                graphics.setColor(0);
                graphics.fillRect(0, 0, SCRW, SCRH);
                if (pauseSaved != -1) {
                    gameState = pausedState;
                    continueFlag = true;
                    subState = 0;
                    boolean bl = pausedState >= 80 && pausedState <= 84;
                    if (bl) {
                        fillTitleBar(0x600000);
                        graphics.setClip(1, 19, 126, 132);
                        drawTable(false);
                    } else {
                        fillHeader(0x600000);
                        clearLayer(0, 37, 128, 160, 0x600000);
                    }
                    dx = savedValues[0];
                    dy = savedValues[1];
                    animFrame = savedValues[2];
                    bounceCount = savedValues[3];
                    delayCounter = savedValues[4];
                    bestPlayer = savedValues[5];
                    stateStartTime = savedTimer;
                    pausedState = -1;
                } else {
                    gameState = actionCounterPhase;
                    actionCounterPhase = -1;
                    gameState = resumeToFinalScore ? 75 : 63;
                    introDone = true;
                    bannerDrawn = false;
                    drawTitle = bounceCount != 0;
                    continueFlag = false;
                    drawTable(false);
                }
                pauseSaved = -1;
                if (!resumeToFinalScore) {
                    showLeftText(new String(strings[77]));
                    showSoftKeyText(" ", false);
                    return;
                }
                drawMessage(new String(strings[80]));
                return;
            case 88:
                System.out.println("STATE_INGAME_PAUSE_RESTART");
                graphics.setClip(0, 0, SCRW, SCRH);
                graphics.setColor(0);
                graphics.fillRect(0, 0, SCRW, SCRH);
                if (pauseSaved != -1) {
                    switch (pausedState) {
                        case 130 -> {
                            unloadShooterGame();
                        }
                        case 133 -> {
                            unloadBuildingGame();
                        }
                    }
                    pausedState = -1;
                    subState = 0;
                } else {
                    actionCounterPhase = -1;
                    bannerDrawn = false;
                    drawTitle = false;
                    continueFlag = false;
                    drawTable(false);
                }
                gameState = 65;
                resetGame(false);
                introDone = true;
                pauseSaved = -1;
                showLeftText(new String(strings[77]));
                showSoftKeyText(" ", false);
                return;
            case 98:
                drawTitle = false;
                fillTitleBar(0x600000);
                drawTable(false);
                gameState = 100;
                return;
            case 100:
                if (!lastChanceUsed) {
                    fillTitleBar(0x600000);
                    showText(new String(strings[71]));
                    ballTimer = 0L;
                    gameState = 68;
                    return;
                }
                gameState = 65;
                return;
            case 102:
                if (cancelRequested) {
                    drawTitledScreen(true, true, 0, 78);
                    gameState = 102;
                    afterIntroState = 0;
                    subState = 0;
                    return;
                }
                fillTitleBar(0x600000);
                showLeftText(new String(strings[78]));
                showSoftKeyText(" ", false);
                if (afterIntroState < 0) {
                    afterIntroState = 0;
                }
                if (afterIntroState == 0) {
                    bonusIndex = 0;
                    afterIntroState = 63;
                }
                nextState = afterIntroState;
                break;
            case 103:
                drawTitle = false;
                fillTitleBar(0x600000);
                drawTable(false);
                setPhase(17);
                gameState = 104;
                timerCommand(0, 9000, 0);
                return;
            case 104:
                drawState();
                // -32768 marks a stopped countdown
                if (countdownValue != -32768L) {
                    displayedTime = countdownValue;
                    dx = (int) countdownValue / 1000;
                    countdownValue -= 50L;
                    dy = (int) countdownValue / 1000;
                    if (dx != dy) {
                        introDone = true;
                    }
                }
                if (timerCommand(1, 0, 0)) {
                    gameState = 98;
                    timerCommand(-32768, 0, 0);
                    return;
                }
                if (statusBytes[5] < 0) {
                    if (endCounter > 0) {
                        endCounter--;
                    }
                    startMode = 1;
                    loadScript("/VIDEO_BASIC.pak", 0);
                    resumeTable(true);
                    resumePending = false;
                    gameState = 63;
                    return;
                }
                return;
            default:
                return;
        }
        gameState = nextState;
    }
 static int stepCount;
 static int menuState;
 static int optionState;
 static int gaugeLevel;
 static int displayMode;
 static int effectTimer;

  // minigame states
  private static void updateMinigames() {
	  System.out.println("GAME_update3");
	    switch(GameScreen.gameState) {
     				case 89: {
     					updateMinigameResult();
     					break;
     				}
     				case 90: {
     					System.out.println("STATE_MINIGAME_PRELOAD");
     					updateMinigameIntro();
     					break;
     				}
     				case 91: {
     					updateMinigameResult();
     					break;
     				}
     				case 121: {
     					updateMinigameTitleWait();
     					break;
     				}
     				case 122: {
     					updateMinigameLoad();
     					break;
     				}
     				case 125: {
     					System.out.println("STATE_MINIGAME_LOAD_QUIT");
     					updateStartScreen();
     					break;
     				}
     				case 129: {
     					  loadShooterGameStep(GameScreen.levelIndex);
     				      // The level advances after each stage run, so repeated calls step
     				      // through the stages in order.
     				      ++GameScreen.levelIndex;
     					  break;
     				}
     				case 134: {
     					System.out.println("STATE_MINIGAME_BUILDING_QUIT");
     					  // The level is reset before unloading, so a later start begins at level
     					  // 0.
     					  GameScreen.levelIndex = 0;
     					  unloadLevel();
     					  break;
     				}
     				case 130: {
     					updateShooterGame();
  					    break;
  				}
     				case 131: {
     					updateResults();
     					break;
     				}
     				case 132: {
     					loadBuildingGameStep(GameScreen.levelIndex);
     					++GameScreen.levelIndex;
     					break;
     				}
     				case 133: {
     					if (GameScreen.cancelRequested) {
     						GameScreen.levelIndex = 0;
     					}
     					updateBuildingGame();
     					break;
     				}
	    }
	}
  
  private static void updateStartup() {
	    // Step sequence: 0 starts the script, 1 waits or advances it, 2 finishes; -1 matches no
	    // case, so later calls do nothing.
	    switch(GameScreen.bonusIndex) {
	      case 0: {
	        // Cancelling before the script starts goes to state 102 and resets the level.
	        if(GameScreen.cancelRequested) {
	          GameScreen.gameState = 102;
	          GameScreen.afterIntroState = 0;
	          GameScreen.levelIndex = 0;
	          break;
	        }

	        titleCycleMs = -1;
	        startScript( pendingScript, 20, 2, 1, 1, 1, 1 );
	        fillTitleBar( 0x600000 );
	        GameScreen.bonusIndex = 1;
	        String str = new String(strings[77]);
	        showLeftText(str);
	        showSoftKeyText(" ", false);
	        break;
	      }
          
	      case 1: {
	        if ( GameScreen.statusBytes[14] < 0 || GameScreen.cancelRequested )
	          pushState();
	        else if ( GameScreen.scriptEnded ) {
	        	GameScreen.bonusIndex = 2;
	        } else {
	        	advanceScript();
	        }
	        break;
	      }

	      case 2: {
 		    GameScreen.pendingScript = -1;
	        if ( GameScreen.tickPending ) {
		      tick();
		      GameScreen.tickPending = false;
		    }
	        if ( GameScreen.isLoading ) {
	          GameScreen.isLoading = false;
	          reloadScene( GameScreen.bonusActive );
	        } else {
	          for ( int i = 0; i < GameScreen.actorCount; ++i ) {
	            if ( readSlotField(i, 4) == 2 ) {
	              if ( readSlotField(i, 0) == -1 ) {
	            	setSlotState(i, 0);
	                GameScreen.actors[i].setSequence(0);
	                restartSlot(i);
	                reloadScene(false);
	                resetSlot(i);
	              } else {
	                setSlotState(i, 3);
	                if (GameScreen.dead) {
	                	loadSprites(6);
	                }
	                GameScreen.actors[i].setSequence(3);
	              }
	            }
	          }
	        }

	        // Finishing ends the sequence and sets fullRedraw.
	        GameScreen.bonusIndex = -1;
	        GameScreen.fullRedraw = true;
	        break;
	      }
	    }
	  }

  private static void showLeftText(String text) {
	    showSoftKeyText(text, true);
	  }

	  private static void showSoftKeyText(final String string, final boolean left) {
	    // True means the right-hand region of the bottom bar.
	    final boolean rightSide = !left ? true : false;
	    // skip redrawing unchanged text in state 63
	    if ( GameScreen.gameState == 63 ) {
	      // In state 63 a text equal to the one already shown in its region is not redrawn;
	      // compareTo needs that stored text to be non-null.
	      if ( rightSide && string.compareTo( rightSoftKeyText ) == 0 )
	        return;
	      if ( !rightSide && string.compareTo( leftSoftKeyText ) == 0 )
	        return;
	    }
	    
	    // Title drawing is switched off while the bar is painted and restored to its previous
	    // value afterwards, whichever region was drawn.
	    final boolean oldTitle = drawTitle;
	    drawTitle = false; 

	    if ( rightSide ) {
			  // The right region spans x 85 to 128 and the left one x 0 to 86, so each call clears
			  // only its own side of the bar.
			  graphics.setClip( 85, 0, 43, 160 );
	      rightSoftKeyText = string;
	    } else {
	   	graphics.setClip( 0, 0, 86, 160 );
	      leftSoftKeyText = string;
	    }
		 graphics.setColor( 0 );
		// Clears the bottom strip from y 151 to the 160-pixel screen edge, limited by the clip set
		// above.
		graphics.fillRect(0, 151, 128, 9); // bar
	    
	    if ( rightSide ) {
		      drawText(string, 2, 5, 123, 153, 24 );
		    } else {
		      drawText(string, 2, 5, 5, 153, 20 );
		    }
	    
	    drawTitle = oldTitle;
	  }

	  private static void drawMessage(final String string) {
	    final boolean oldTitle = drawTitle;
	    drawTitle = false;
	    graphics.setColor( 0 );
	    graphics.fillRect(0, 151, 128, 9); // bar
	    drawText(string, 2, 5, 64, 153, 17 );
	    
	    drawTitle = oldTitle;
	  }


  private static void fillHeader(final int color) {
	    clearLayer( 0, 2, 128, 35, color );
	}
	  
  private static void fillTitleBar(final int color) {
	    clearLayer( 0, 0, 128, 19, color );
	  }
	  
  private static void clearLayer(final int left, final int top, final int right, final int bottom, final int color) {
	    // Marks the screen as needing a redraw before painting.
	    dirty = true;
	    fillColorRect(left, top, right, bottom, color);
	  }
  
  /**
   * Takes right and bottom edges, not sizes: fillTitleBar's (0, 0, 128, 19) fills 128 by 19
   * pixels.
   */
  private static void fillColorRect(final int left, final int top, final int right, final int bottom, final int color) {
	    graphics.setClip( left, top, right - left, bottom - top );
	    graphics.setColor( color );
	    graphics.fillRect(left, top, right - left, bottom - top);
	  }
  
  private static void drawHighlightBar(final int left, final int right, final int startY, final int index, final int barHeight,
	      final int rowHeight, final boolean pressed) { 
	    // For example, startY 20, index 2 and rowHeight 15 put the bar top at 50.
	    final int top = startY + index * rowHeight;
	    final int bottom = top + barHeight;
	    
	    fillColorRect( left, top, right, bottom, pressed ? 0xff600d : 0x600000 );
	    // fillColorRect leaves the clip narrowed to the bar, so it is widened again here.
	    graphics.setClip( 0, 0, SCRW, SCRH );
	  }

  
  private static void clearPanel() {
	    clearLayer( 2, 19, 126, 160, 0x600000 );
	  }
	  
  private static void drawSelector(final int selectorRow) {
	  int labelAlign = (selectorRow == 1) ? 20 : 17;
		int labelX = (selectorRow == 1) ? 20 : 64;
		// The row equal to levelIndex is drawn in color 5 and the others in 7.
		int labelColor = (selectorRow == levelIndex) ? 5 : 7;
		graphics.setClip( 0, 0, SCRW, SCRH );
		// string slot 4 is skipped
		int item = (selectorRow >= 2) ? (selectorRow + 1) : selectorRow;
		if (item <= 5) {
			drawTextBytes(strings[2 + item], 0, labelColor, labelX, 61 + selectorRow * 10, labelAlign);
		}
		graphics.fillTriangle(78, 73, 81, 76, 81, 70);
		graphics.fillTriangle(107, 73, 104, 76, 104, 70);
		// The current color is saved so the border color does not leak into later drawing.
		final int color = graphics.getColor();
		graphics.setColor(16736269);
		graphics.setStrokeStyle(1);
		graphics.drawRoundRect(3, 54, 121, 61, 10, 10);
		graphics.setStrokeStyle(0);
		graphics.setColor(color);

		switch (selectorRow) {
		case 1: { // sound on/off
			// strings[13] is shown when sound is on and strings[14] when it is off.
			final int i = 13 + (soundEnabled ? 0 : 1);
			if (labelColor == 5) {
				labelColor = 5;
			} else {
				labelColor = 6;
			}
			graphics.setClip( 0, 0, SCRW, SCRH );
			drawTextBytes(strings[i], 0, labelColor, 93, 61 + selectorRow * 10, 17);
			break;
		}
		}
	  }
    static int personalBest;
    /**
     * Only acts while currentPhase is 12. Codes 9, 8 and 10 end in the shared tail below, which
     * also calls refreshTiles; codes 5, 6 and 4 load the script themselves and return without
     * refreshTiles; any other code does nothing.
     */
    private static void handleStageEvent() {
        if (currentPhase == 12) {
            switch (actionArgs[0]) {
                case 9: {
                    resetPhase();
                    setPhase(cursorTarget);
                    // Base awards are 3,000,000 to slot 0 and 300,000 to slot 3, and both double
                    // while doubleScore is set.
                    addScore(3000000 * (doubleScore ? 2 : 1), 0);
                    addScore(300000 * (doubleScore ? 2 : 1), 3);
                    break;
                }
                case 5: {
                    resetPhase();
                    setPhase(cursorTarget);
                    if (unlocked[4]) {
                        // Once flag 4 is unlocked, the multiplier is whatever nextLevel returns.
                        poolMultiplier = nextLevel();
                    } else {
                        // The first time, the multiplier is fixed at 1 even though nextLevel still
                        // advances.
                        poolMultiplier = 1;
                        markFlag(4, true);
                        nextLevel();
                    }
                    // The award must be added before scoreCounters[1] is zeroed on the next line.
                    addScore(scoreCounters[1] * poolMultiplier, 0);
                    scoreCounters[1] = 0L;
                    scoreSlot = 0;
                    loadScript("/VIDEO_BASIC.pak", 0);
                    return;
                }
                case 8: {
                    modeHits = 0;
                    resetPhase();
                    setPhase(cursorTarget);
                    if (completed) {
                        doubleScore = markFlag(7, true);
                    } else {
                        loadDoubleScore(7);
                    }
                    addScore(scoreCounters[1] * (doubleScore ? 2 : 1), 0);
                    scoreCounters[1] = 0L;
                    scoreSlot = 0;
                    // -9 is ~8, so only bit 8 of flags is cleared.
                    flags &= -9;
                    if (autoFire) {
                        resetSlot(actionArgs[2]);
                    }
                    // The image and animation are released before System.gc so the collector can
                    // reclaim them.
                    unloadImage(22);
                    unloadAnim(5);
                    System.gc();
                    break;
                }
                case 10: {
                    resetPhase();
                    setPhase(cursorTarget);
                    if (completed) {
                        doubleScore = markFlag(0, true);
                    } else {
                        loadDoubleScore(0);
                    }
                    break;
                }
                case 6: {
                    if (completed) {
                        doubleScore = markFlag(3, true);
                    } else {
                        loadDoubleScore(3);
                    }
                    if (completed) {
                        // This multiplies by 10 and uses the doubleScore just returned by
                        // markFlag; nothing is awarded unless completed.
                        addScore(scoreCounters[2] * 10L * (doubleScore ? 2 : 1), 0);
                    }
                    scoreSlot = 0;
                    scoreCounters[2] = 0L;
                    resetPhase();
                    setPhase(cursorTarget);
                    if (autoFire) {
                        resetSlot(actionArgs[2]);
                    }
                    loadScript("/VIDEO_BASIC.pak", 0);
                    return;
                }
                case 4: {
                    if (completed) {
                        doubleScore = markFlag(1, true);
                    } else {
                        loadDoubleScore(1);
                    }
                    // scoreSlot picks the score slot here, so it must be read before it is reset
                    // to 0.
                    addScore(6000000L, scoreSlot);
                    addScore(1000000L, 3);
                    scoreSlot = 0;
                    resetPhase();
                    setPhase(cursorTarget);
                    loadScript("/VIDEO_BASIC.pak", 0);
                    return;
                }
                default: {
                    return;
                }
            }
            // This tail is reached only by codes 9, 8 and 10.
            loadScript("/VIDEO_BASIC.pak", 0);
            refreshTiles();
        }
    }
    /**
     * Skipped entirely while tickCount is 2 or more. fullRedraw works as a one-shot "redraw now"
     * request and is always cleared before returning. Each phase draws only on entry (prevState
     * differs) or when its shown value changes.
     */
    private static void drawState() {
        String digits;
        if ((flags & 4) != 0 && currentPhase == 6) {
            return;
        }
        if (tickCount >= 2) {
            return;
        }
        switch (currentPhase) {
            case 18: {
                if (fullRedraw) {
                    if (dead && scoreCounters[2] != shownScore) {
                        fillTitleBar(6291456);
                        drawText(getText(119), 0, 6, 2, 12, 20);
                        drawScore(scoreCounters[scoreSlot]);
                        ballTimer = currentTime;
                    }
                    fullRedraw = false;
                }
                if (dead) {
                    // The first message sets ballTimer to now, so this second text appears 2000 ms
                    // later.
                    if (ballTimer + 2000L < currentTime) {
                        fillTitleBar(6291456);
                        drawText(new StringBuffer().append(getText(116)).append("\n").append(getText(117)).toString(), 0, 6, 64, 2, 17);
                        fullRedraw = false;
                        // Pushing ballTimer 30000 ms ahead means the test above passes again only
                        // after 32 s.
                        ballTimer = currentTime + 30000L;
                    }
                    shownScore = scoreCounters[2];
                    break;
                }
                shownScore = scoreCounters[6];
                break;
            }
            case 17: {
                // Drawn once on entering the phase or when fullRedraw forces it. The same
                // whole-second value goes at x 17 and x 114.
                if (!fullRedraw && prevState == currentPhase) break;
                drawTitle = false;
                fillTitleBar(6291456);
                titleCycleMs = -1;
                graphics.setClip(0, 0, SCRW, SCRH);
                drawFrame(false);
                drawTextBytes(strings[95], 0, 6, 66, 11, 3);
                drawText(String.valueOf(lastEventTime / 1000L), 0, 6, 17, 10, 3);
                drawText(String.valueOf(lastEventTime / 1000L), 0, 6, 114, 10, 3);
                break;
            }
            case 10: {
                extraBallGiven = false;
                setPhase(0);
                idleTicks += 50;
                break;
            }
            case 21: {
                int laneIdx = 0;
                long firstCountdown = -1L;
                // Pick the running lane countdown with the fewest seconds left
                for (int i = 0; i < 3; ++i) {
                    long displayVal;
                    // lanePoints holds 5 ints per lane: total seconds, actionDelays slot, text
                    // index or -1, a text argument, and a phase id. A lane counts only if its slot
                    // and its delay are positive. Example: 30 total and 12500 ms elapsed gives 30
                    // - 12 = 18 left.
                    if (lanePoints[i * 5 + 1] <= 0 || actionDelays[lanePoints[i * 5 + 1]] <= 0L || (displayVal = lanePoints[i * 5 + 0] - actionDelays[lanePoints[i * 5 + 1]] / 1000L) >= firstCountdown && firstCountdown != -1L) continue;
                    firstCountdown = displayVal;
                    laneIdx = i;
                }
                if (firstCountdown == -1L) {
                    setPhase(0);
                    break;
                }
                if (fullRedraw || prevState != currentPhase) {
                    laneMessageShown = false;
                    startTime = currentTime;
                    titleCycleMs = 0;
                    stateStartTime = 0L;
                    countdownStart = lanePoints[laneIdx * 5 + 0];
                }
                // Nothing is drawn until the elapsed seconds move off the starting value, unless
                // flagClean forces it.
                if (lanePoints[laneIdx * 5 + 1] == 0 || countdownStart == actionDelays[lanePoints[laneIdx * 5 + 1]] / 1000L && !flagClean) break;
                drawTitle = false;
                // stateStartTime caches the last drawn value, so the bar is repainted only when
                // the seconds change.
                if ((firstCountdown = lanePoints[laneIdx * 5 + 0] - actionDelays[lanePoints[laneIdx * 5 + 1]] / 1000L) == stateStartTime && !flagClean) break;
                stateStartTime = firstCountdown;
                if (lanePoints[laneIdx * 5 + 2] != -1) {
                    fillTitleBar(6291456);
                    drawTextBytes(strings[lanePoints[laneIdx * 5 + 2]], 0, lanePoints[laneIdx * 5 + 3], 64, 11, 3);
                }
                // This always yields two digits: 7 becomes "0"+"7" = "07", and 18 becomes "1"+"8".
                // The same string is drawn near both ends of the bar.
                long secondDigit = firstCountdown % 10L;
                if ((firstCountdown /= 10L) == 0L) {
                    drawText(new StringBuffer().append("").append(firstCountdown *= 10L).append(secondDigit).toString(), 0, 6, 3, 10, 20);
                    digits = new StringBuffer().append("").append(firstCountdown).append(secondDigit).toString();
                } else {
                    drawText(new StringBuffer().append("").append(firstCountdown).append(secondDigit).toString(), 0, 6, 3, 10, 20);
                    digits = new StringBuffer().append("").append(firstCountdown).append(secondDigit).toString();
                }
                drawText(digits, 0, 6, 125, 10, 24);
                break;
            }
            case 22: {
                int laneIdx = -1;
                for (int i = 0; i < 3; ++i) {
                    // Phase 22 uses the first lane tagged 22 whose delay is still running.
                    if (lanePoints[i * 5 + 4] != 22 || actionDelays[lanePoints[i * 5 + 1]] <= 0L) continue;
                    laneIdx = i;
                    break;
                }
                if (laneIdx < 0) break;
                if (fullRedraw || prevState != currentPhase) {
                    laneMessageShown = false;
                    startTime = currentTime;
                    titleCycleMs = 0;
                    stateStartTime = 0L;
                    countdownStart = lanePoints[laneIdx * 5 + 0];
                }
                if (lanePoints[laneIdx * 5 + 1] == 0 || countdownStart == actionDelays[lanePoints[laneIdx * 5 + 1]] / 1000L && !flagClean) break;
                long displayVal = lanePoints[laneIdx * 5 + 0] - actionDelays[lanePoints[laneIdx * 5 + 1]] / 1000L;
                // On each toggle stateStartTime is reset to 0, which forces the next branch to
                // repaint.
                if (currentTime - startTime > (laneMessageShown ? 3000 : 6000)) {
                    startTime = currentTime;
                    stateStartTime = 0L;
                    laneMessageShown = !laneMessageShown;
                    // In the last 5 seconds the countdown stays on screen instead of the message.
                    if (displayVal <= 5L) {
                        laneMessageShown = false;
                    }
                }
                if (laneMessageShown) {
                    if (displayVal == stateStartTime) break;
                    stateStartTime = displayVal;
                    fillTitleBar(6291456);
                    addTagged(getText(126), true, false);
                    break;
                }
                drawTitle = false;
                flagClean = false;
                if (displayVal == stateStartTime) break;
                stateStartTime = displayVal;
                if (lanePoints[laneIdx * 5 + 2] != -1) {
                    fillTitleBar(6291456);
                    drawTextBytes(strings[lanePoints[laneIdx * 5 + 2]], 0, lanePoints[laneIdx * 5 + 3], 64, 11, 3);
                }
                long secondDigit = displayVal % 10L;
                if ((displayVal /= 10L) == 0L) {
                    drawText(new StringBuffer().append("").append(displayVal *= 10L).append(secondDigit).toString(), 0, 6, 3, 7, 20);
                    digits = new StringBuffer().append("").append(displayVal).append(secondDigit).toString();
                } else {
                    drawText(new StringBuffer().append("").append(displayVal).append(secondDigit).toString(), 0, 6, 3, 7, 20);
                    digits = new StringBuffer().append("").append(displayVal).append(secondDigit).toString();
                }
                drawText(digits, 0, 6, 125, 7, 24);
                break;
            }
            case 12: {
                stepStageEvent();
                break;
            }
            case 0: {
                if (fullRedraw) {
                    titleCycleMs = 0;
                }
                break;
            }
            case 20: {
                if (!fullRedraw && prevState == currentPhase) break;
                titleCycleMs = 0;
                fillTitleBar(6291456);
                break;
            }
            case 6: {
                if ((flags & 8) != 0) break;
                if (!busy && !fullRedraw && prevState == currentPhase) break;
                busy = false;
                fullRedraw = false;
                fillTitleBar(6291456);
                drawText("+", 0, 6, 64 - (measureNumber(scoreCounters[scoreSlot]) >> 1) - 3, 6, 3);
                drawScore(scoreCounters[scoreSlot]);
            }
        }
        graphics.setClip(0, 0, SCRW, SCRH);
        // titleCycleMs steps by 50 per call and wraps at 12000, which is 240 calls per cycle. Below
        // 4000 the score shows (redrawn on change), 4000–7999 shows text 65 with scoreCounters[3],
        // and 8000 and above shows a random text. The announced flags limit each text to one draw
        // per window.
        if (currentPhase <= 6) {
            if (mode != 7 && currentPhase != 6) {
                if (titleCycleMs == 0 || scoreCounters[0] != shownScore || fullRedraw) {
                    fillTitleBar(6291456);
                    shownScore = scoreCounters[0];
                    drawScore(scoreCounters[0]);
                    if (currentPhase == 0) {
                        graphics.setClip(0, 0, SCRW, SCRH);
                        // The count is shown clamped to the range 0..4.
                        drawText(ballNumber < 0 ? "0" : new StringBuffer().append("").append(ballNumber > 4 ? 4 : ballNumber).toString(), 0, 6, 2, 11, 20);
                    }
                    announced = false;
                } else if (titleCycleMs >= 4000 && titleCycleMs < 8000 && scoreCounters[0] == shownScore) {
                    if (!announced) {
                        fillTitleBar(6291456);
                        drawTitle = false;
                        showText(new StringBuffer().append(getText(65)).append("\n").append(formatLong(scoreCounters[3])).toString());
                        announced = true;
                    }
                    announcedHigh = false;
                } else if (titleCycleMs >= 8000 && scoreCounters[0] == shownScore) {
                    if (!announcedHigh) {
                        int pick = 0;
                        // Counts the locked entries among the eight unlock flags. The extra +1
                        // adds a ninth choice, index 8.
                        for (int i = 0; i < 8; ++i) {
                            if (unlocked[i]) continue;
                            ++pick;
                        }
                        if (++pick != 0) {
                            pick = randomRange(0, pick);
                            for (int i = 0; i < 9; ++i) {
                                if (i < 8 && !unlocked[i]) {
                                    --pick;
                                }
                                // i == 8 ends the walk, so pick is always within 0..8 and the text
                                // index within 153..161.
                                if (pick < 0 || i == 8) {
                                    pick = i;
                                    break;
                                }
                            }
                            fillTitleBar(6291456);
                            drawTitle = false;
                            showText(getText(153 + pick));
                        } else {
                            titleCycleMs = 16000;
                        }
                    }
                    announcedHigh = true;
                }
                titleCycleMs += 50;
                if (titleCycleMs >= 12000) {
                    titleCycleMs = 0;
                }
            } else if ((scoreCounters[scoreSlot] != shownScore || busy || fullRedraw || prevState != currentPhase) && (flags & 4) != 0) {
                busy = false;
                fullRedraw = false;
                fillTitleBar(6291456);
                drawText("+", 0, 6, 64 - (measureNumber(scoreCounters[scoreSlot]) >> 1) - 3, 6, 3);
                drawScore(scoreCounters[scoreSlot]);
            }
        }
        // Remembering the phase makes the "prevState != currentPhase" entry checks fire once per
        // change.
        prevState = currentPhase;
        if (fullRedraw) {
            fullRedraw = false;
        }
    }
    /**
     * With offset 120 the first slot starts at x -10, and the units digit lands at -10 + 9*12 +
     * 3*6 = 116.
     */
    private static void drawScore(long time) {
        drawLongNumber(time, true, 120);
    }
    // Draws the value digit by digit, with a comma after the billions, millions and thousands
    private static void drawLongNumber(long value, boolean leftAligned, int offset) {
        graphics.setClip(0, 0, 128, 19);
        long curVal = value;
        int curOff = 110 - offset;
        int digit = 1000000000;
        // Every place advances 12 px whether or not it is drawn, so digits keep fixed slots.
        // Values of 10^10 or more put several digits in the first slot.
        for (int i = 0; i < 10; ++i) {
            long rmod = curVal / digit;
            // Places below the leading digit are drawn even when 0, and a value of 0 draws a
            // single "0" in the units slot. Example: 1234567 gives "1,234,567".
            if (rmod != 0L || value >= digit || value == 0L && i == 9) {
                if (leftAligned) {
                    drawText(new StringBuffer().append("").append(rmod).toString(), 0, 5, curOff, 2, 20);
                } else {
                    drawText(new StringBuffer().append("").append(rmod).toString(), 0, 6, curOff, 2, 24);
                }
                curVal -= rmod * digit;
            }
            curOff += 12;
            // Separators follow the 10^9, 10^6 and 10^3 places. Each takes 6 px, and a comma is
            // drawn only if the value reaches that place.
            if (i == 0 || i == 3 || i == 6) {
                if (value >= digit) {
                    drawText(",", 0, 6, curOff + 4, 2, 24);
                }
                curOff += 6;
            }
            digit /= 10;
        }
    }
    /**
     * Up to four digits from x 10 leftward-packed. curOff advances only for drawn digits, so no
     * gaps appear.
     */
    private static void drawIntNumber(int value) {
        graphics.setClip(0, 0, 128, 19);
        int curVal = value;
        int curOff = 10;
        int digit = 1000;
        for (int i = 0; i < 4; ++i) {
            int rmod;
            if ((rmod = curVal / digit) != 0 || value >= digit || value == 0 && i == 3) {
                drawText(new StringBuffer().append("").append(rmod).toString(), 0, 6, curOff, 2, 20);
                curVal -= rmod * digit;
                curOff += 12;
            }
            digit /= 10;
        }
    }
    private static void drawHeader(int value, String title, String label) {
        GameScreen.drawText(title, 0, 5, 32, 1, 20);
        GameScreen.drawText(label, 0, 7, 125, 11, 24);
        if (value >= 0) {
            GameScreen.drawIntNumber(value);
        }
    }
    private static void drawLabel() {
        GameScreen.drawText(currentText, 0, 6, 126, 2, 24);
    }
    /**
     * Short frame covers rows 0–18, tall covers 2–33. The side edges are dashed, with 2×1 marks
     * every 2 rows.
     */
    private static void drawFrame(boolean tall) {
        graphics.setColor(16736269);
        if (!tall) {
            graphics.drawLine(2, 0, 125, 0);
            graphics.drawLine(2, 18, 125, 18);
            for (int y = 2; y <= 18; y += 2) {
                graphics.fillRect(2, y, 2, 1);
                graphics.fillRect(124, y, 2, 1);
            }
        } else {
            graphics.drawLine(2, 2, 125, 2);
            graphics.drawLine(2, 33, 125, 33);
            for (int y = 2; y <= 33; y += 2) {
                graphics.fillRect(2, y, 2, 1);
                graphics.fillRect(124, y, 2, 1);
            }
        }
    }
    private static boolean isReady() {
        return true;
    }
    private static void computePolar(int index) {
        // 46340 is the floor of sqrt(2^31-1). If |vx|+|vy| stays at or below it, vx*vx + vy*vy
        // stays at most 2,147,395,600, within int range. Each call scales by 7/8 once: 50000
        // becomes 6250*7 = 43750.
        if (Math.abs(velX[index]) + Math.abs(velY[index]) > 46340) {
            velX[index] = (velX[index] >> 3) * 7;
            velY[index] = (velY[index] >> 3) * 7;
        }
        speed[index] = isqrt(distanceSquared(velX[index], velY[index]));
        actorSpeed[index] = atan2Angle(velX[index], velY[index]);
    }
    /**
     * Rebuilds the velocity from speed and heading, the inverse of computePolar. The >> 6 drops
     * six fraction bits.
     */
    private static void applyPolar(int index) {
        velX[index] = speed[index] * sinLookup(actorSpeed[index]) >> 6;
        velY[index] = speed[index] * cosLookup(actorSpeed[index]) >> 6;
    }
    /**
     * Positions carry 6 fraction bits, so >> 6 gives the tile or pixel coordinate. Each unordered
     * pair is tested once.
     */
    private static void resolveCollisions() {
        for (int actorA = 0; actorA < actorCount; ++actorA) {
            for (int actorB = actorA + 1; actorB < actorCount; ++actorB) {
                // This ends the whole pass, not just this pair, so later pairs go unchecked this
                // call.
                if (actorPhase[actorA] == 2 && actorPhase[actorB] < 2 || actorPhase[actorB] == 2 && actorPhase[actorA] < 2) {
                    return;
                }
                int ax = posX[actorA] >> 6;
                int bx = posX[actorB] >> 6;
                int ay = posY[actorA] >> 6;
                int by = posY[actorB] >> 6;
                int distance = isqrt((ax - bx) * (ax - bx) + (ay - by) * (ay - by));
                // Actors must share actorMode. With bit 4 of flags clear the hit radius is 10;
                // with it set the radius is 15 and only pairs involving actor 0 count.
                if (((flags & 4) == 0 && distance < 10 && actorMode[actorA] == actorMode[actorB]
                        || (flags & 4) != 0 && distance < 15 && actorMode[actorA] == actorMode[actorB]) && ((flags & 4) == 0 || actorA == 0)) {
                    int polarIndex;
                    if ((flags & 4) != 0) {
                        // Adding 2 to the state makes each actor score once, because states of 2
                        // or more are skipped.
                        if (actors[actorB].sequence >= 2 || completed) continue;
                        GameScreen.advancePhase();
                        actors[actorB].setSequence(actors[actorB].sequence + 2);
                        if (!completed) {
                            if (actionCounters[23] != -1) {
                                GameScreen.setTimer(22, 1);
                                actionCounters[22] = actionCounters[22] - 500;
                            } else {
                                GameScreen.setTimer(23, 1);
                                actionCounters[23] = actionCounters[23] - 500;
                            }
                        } else {
                            for (int j = actorCount - 1; j > 0; --j) {
                                if (actors[j].imageId != 23) continue;
                                GameScreen.restartSlot(j);
                            }
                        }
                        // Sprite 0 is turned by 15–30 heading units in a random direction and loses
                        // 1500 speed.
                        actorSpeed[0] = actorSpeed[0] + (GameScreen.randomRange(-5, 5) > 0 ? 1 : -1) * GameScreen.randomRange(15, 30);
                        speed[0] = speed[0] - 1500;
                        polarIndex = 0;
                    } else {
                        if ((actorTimers[0] == 2 || actorTimers[1] == 2) && speed[actorA] < 1000 && speed[actorB] < 1000) {
                            bounced = true;
                            collided = true;
                        }
                        int swapA = actorSpeed[actorA];
                        int swapB = actorSpeed[actorB];
                        int sp1 = speed[actorA];
                        int sp2 = speed[actorB];
                        // The squared speeds are pooled. The faster actor leaves with sqrt(1/5) of
                        // the pool and the slower with sqrt(2/5), so 3/5 is kept. Example: speeds
                        // 3000 and 4000 give 25,000,000; the 4000 one leaves at 2236 and the 3000
                        // one at 3162.
                        int spSq = sp1 * sp1 + sp2 * sp2;
                        int newSpeedA;
                        int newSpeedB;
                        if (sp2 > sp1) {
                            newSpeedB = GameScreen.isqrt(spSq / 5);
                            newSpeedA = GameScreen.isqrt((spSq << 1) / 5);
                        } else {
                            newSpeedA = GameScreen.isqrt(spSq / 5);
                            newSpeedB = GameScreen.isqrt((spSq << 1) / 5);
                        }
                        // The two actors exchange their headings
                        actorSpeed[actorA] = swapB;
                        actorSpeed[actorB] = swapA;
                        speed[actorA] = newSpeedA;
                        speed[actorB] = newSpeedB;
                        // Headings within 8 of 192 are snapped to 0.
                        if (Math.abs(actorSpeed[actorA] - 192) < 8) {
                            actorSpeed[actorA] = 0;
                        }
                        if (Math.abs(actorSpeed[actorB] - 192) < 8) {
                            actorSpeed[actorB] = 0;
                        }
                        // A floor of 576 keeps both actors moving after a hit.
                        if (speed[actorA] < 576) {
                            speed[actorA] = 576;
                        }
                        if (speed[actorB] < 576) {
                            speed[actorB] = 576;
                        }
                        GameScreen.applyPolar(actorA);
                        GameScreen.applyPolar(actorB);
                        // Push the actors apart where the tiles allow it
                        int pushX = posX[actorA] < posX[actorB] ? 1 : -1;
                        if (!GameScreen.isBlocked(ax - (pushX << 1), ay, actorA)) {
                            posX[actorA] = posX[actorA] - (pushX << 1 << 6);
                        }
                        if (!GameScreen.isBlocked(bx + (pushX << 1), by, actorB)) {
                            posX[actorB] = posX[actorB] + (pushX << 1 << 6);
                        }
                        int pushY = posY[actorA] < posY[actorB] ? 1 : -1;
                        if (!GameScreen.isBlocked(ax, ay - (pushY << 1), actorA)) {
                            posY[actorA] = posY[actorA] - (pushY << 1 << 6);
                        }
                        if (!GameScreen.isBlocked(bx, by + (pushY << 1), actorB)) {
                            posY[actorB] = posY[actorB] + (pushY << 1 << 6);
                        }
                        GameScreen.applyPolar(actorA);
                        polarIndex = actorB;
                    }
                    GameScreen.applyPolar(polarIndex);
                }
            }
        }
    }
    /**
     * Reads one tile at (x, y) from the layer given by the actor's phase. Codes 1, 2, 3, 5 and 6
     * block. The buffer starts at 0, so a read that writes nothing counts as open.
     */
    private static boolean isBlocked(int x, int y, int actor) {
        byte[] ts = new byte[1];
        GameScreen.readTileRow(actorPhase[actor], y, x, x + 1, ts, 0);
        switch (ts[0]) {
            case 1: 
            case 2: 
            case 3: 
            case 5: 
            case 6: {
                return true;
            }
        }
        return false;
    }

    private static void bounceBall(int sprite, int center, int mode) {
        // Half-turn offset before comparing with center. The mask folds negative headings into
        // 0..255, e.g. a heading of -28 gives -156 & 0xff = 100.
        int raw = actorSpeed[sprite] - 128;
        int unsigned = raw & 0xff;
        // signed difference on the 256-step circle, limited to a quarter turn
        int delta = unsigned - center;
        if (delta > 128) delta -= 256;
        if (delta < -128) delta += 256;
        if (delta > 64) delta = 64;
        if (delta < -64) delta = -64;
        // While paused, modes 6 and 13 are handled as mode 1.
        if (paused && (mode == 6 || mode == 13)) mode = 1;
        if (mode == 1 || mode == 10) {
            // Mode 10 always snaps. Other modes snap when delta is at least 17 steps either way or
            // speed is at most 64, and reflect otherwise.
            if (mode == 10 || Math.abs(delta) >= 17 || speed[sprite] <= 64) {
                if (delta > 0) {
                    // Snap a quarter turn to the side opposite delta. A zero delta takes center
                    // itself.
                    actorSpeed[sprite] = center - 64;
                } else {
                    if (delta < 0) {
                        actorSpeed[sprite] = center + 64;
                    } else {
                        actorSpeed[sprite] = center;
                    }
                }
                applyPolar(sprite);
                lastActionTime[sprite] = elapsedMillis;
            } else {
                // Reflect the heading about center. Results within 16 steps of 192 are forced to
                // 0.
                actorSpeed[sprite] = center - delta;
                if (Math.abs(actorSpeed[sprite] - 192) < 16) actorSpeed[sprite] = 0;
                if (Math.abs(speed[sprite]) < 64) {
                    speed[sprite] = 64;
                } else {
                    // Scales by 57/64 (about 0.89) in long so the product cannot overflow int,
                    // e.g. 1000 becomes 890. The result is capped at 2176.
                    speed[sprite] = (int) (speed[sprite] * 57L >> 6);
                    if (speed[sprite] > 2176) speed[sprite] = 2176;
                }
                hitTimes[sprite] = elapsedMillis;
                applyPolar(sprite);
            }
        } else {
            // Default heading for every remaining mode. Modes with no case below keep it and skip
            // applyPolar.
            actorSpeed[sprite] = center - delta;
            // The low 6 bits of posX are dropped, so positions are compared in whole units against
            // 64.
            int x = posX[sprite] >> 6;
            switch (mode) {
                case 19:
                    actorSpeed[sprite] = 128 + randomRange(-20, 20);
                    speed[sprite] = (speed[sprite] >> 3) * randomRange(1, 5);
                    applyPolar(sprite);
                    break;
                case 18:
                    actorSpeed[sprite] = 128;
                    speed[sprite] = speed[sprite] >> 3;
                    applyPolar(sprite);
                    break;
                case 16:
                    if (speed[sprite] < 64) {
                        speed[sprite] = 5760;
                    } else {
                        speed[sprite] = 8960;
                    }
                    applyPolar(sprite);
                    break;
                case 15:
                    if (x < 64) {
                        if (velX[sprite] < 0) {
                            actorSpeed[sprite] = center - 64;
                        } else if (velX[sprite] > 0 || velX[sprite] == 0) {
                            actorSpeed[sprite] = center + 64;
                        }
                    } else {
                        if (velX[sprite] < 0 || velX[sprite] == 0) {
                            actorSpeed[sprite] = center - 64;
                        } else if (velX[sprite] > 0) {
                            actorSpeed[sprite] = center + 64;
                        }
                    }
                    applyPolar(sprite);
                    lastActionTime[sprite] = elapsedMillis;
                    break;
                case 14:
                    startShake(0, 2, 200);
                    int dirFlag = computeDirection();
                    if (dirFlag == 0) {
                        actorSpeed[sprite] = 94;
                        speed[sprite] = 9216;
                    } else {
                        actorSpeed[sprite] = 90;
                        speed[sprite] = 4608;
                    }
                    applyPolar(sprite);
                    break;
                case 12:
                    startShake(0, 2, 200);
                    int dirFlag2 = computeDirection();
                    if (dirFlag2 == 0) {
                        actorSpeed[sprite] = 30;
                        speed[sprite] = 4608;
                    } else {
                        actorSpeed[sprite] = 26;
                        speed[sprite] = 9216;
                    }
                    applyPolar(sprite);
                    break;
                case 11:
                    angle = randomRange(40, 60);
                    // Converts degrees to 256-step units, e.g. 45 gives 11520 / 360 = 32, and
                    // 40..60 span about 28..42.
                    actorSpeed[sprite] = (angle << 8) / 360;
                    speed[sprite] = speed[sprite] >> 2;
                    applyPolar(sprite);
                    break;
                case 7:
                    startShake(0, 2, 150);
                    if (speed[sprite] < 64) {
                        speed[sprite] = 5760;
                    } else {
                        speed[sprite] = 8960;
                    }
                    // The degree bounds 82 and 98 convert to 58 and 69 steps.
                    actorSpeed[sprite] = (randomRange(82, 98) << 8) / 360;
                    applyPolar(sprite);
                    break;
                case 6:
                    startShake(2, 0, 200);
                    x = posX[sprite] >> 6;
                    int rnd2 = randomRange(0, 100);
                    boolean dart = rnd2 < 60;
                    if (x < 64) {
                        // A negative heading is allowed, because the mask at the top wraps it on
                        // the next call.
                        actorSpeed[sprite] = -28;
                        if (dart) actorSpeed[sprite] -= randomRange(5, 10);
                    } else {
                        actorSpeed[sprite] = 175;
                        if (dart) actorSpeed[sprite] += randomRange(5, 10);
                    }
                    // Grows speed by 7/16, e.g. 1600 becomes 2300, capped at 18240.
                    speed[sprite] = speed[sprite] + (speed[sprite] * 7 >> 4);
                    if (speed[sprite] > 18240) speed[sprite] = 18240;
                    applyPolar(sprite);
                    break;
                case 5:
                    startShake(0, 2, 200);
                    actorSpeed[sprite] = 0;
                    speed[sprite] = speed[sprite] >> 2;
                    applyPolar(sprite);
                    break;
                case 4:
                    startShake(0, 2, 150);
                    if (speed[sprite] < 64) {
                        speed[sprite] = 5760;
                    } else {
                        speed[sprite] = 8960;
                    }
                    angle = randomRange(-32, 32);
                    // Adds a random offset of up to 32 steps to the reflected heading set above.
                    actorSpeed[sprite] += angle;
                    applyPolar(sprite);
                    break;
            }
        }
    }

    /**
     * Both flippers return to idle, with the released tiles restored.
     */
    private static void resetFlippers() {
        actorTimers[0] = 0;
        actorTimers[1] = 0;
        setTileType(65, 4, 0);
        setTileType(68, 4, 0);
        setTileType(63, 1, 0);
        setTileType(66, 1, 0);
    }

    /**
     * Per-flipper state: 0 idle, 1 just pressed, 2 held, -1 just released. Positive input moves 0 or
     * -1 to 1, then 2. Non-positive input moves 1 or 2 to -1, then 0.
     */
    private static void updateFlippers(int dx, int dy) {
        if (actorTimers[0] <= 0 && dx > 0) {
            actorTimers[0] = 1;
        } else if (actorTimers[0] >= 1 && dx <= 0) {
            actorTimers[0] = -1;
        } else if (actorTimers[0] == 0 || actorTimers[0] == 2) {

        } else {
            actorTimers[0] += 1;
        }

        if (actorTimers[1] <= 0 && dy > 0) {
            actorTimers[1] = 1;
        } else if (actorTimers[1] >= 1 && dy <= 0) {
            actorTimers[1] = -1;
        } else if (actorTimers[1] == 0 || actorTimers[1] == 2) {

        } else {
            actorTimers[1] += 1;
        }
        rightFlipperCell = 5;
        leftFlipperCell = 2;
        // Clear all four tiles, then mark one per axis below. leftFlipperCell and rightFlipperCell default to the
        // released values.
        setTileType(65, 4, 0);
        setTileType(63, 4, 0);
        setTileType(68, 4, 0);
        setTileType(66, 4, 0);
        if (actorTimers[0] <= 0) {
            setTileType(63, 1, 0);
        } else if (actorTimers[0] >= 1) {
            leftFlipperCell = 3;
            setTileType(65, 1, 0);
        }

        if (actorTimers[1] <= 0) {
            setTileType(66, 1, 0);
        } else if (actorTimers[1] >= 1) {
            rightFlipperCell = 6;
            setTileType(68, 1, 0);
        }

        // Flags clear only once an axis reaches idle, one frame after the release frame.
        if (actorTimers[0] == 0) bounced = false;
        if (actorTimers[1] == 0) collided = false;
    }
    public static int MODE_TERMINATED = 1;
    public static int MODE_MENU = 2;
    static String statusText;
    static int scrollFadeIn;
    static boolean leftGateBlocked;
    static boolean rightGateBlocked;
    static int flipperHitSide;
    static byte[] mapBytes;
    static byte[] mapFlags;
    static int[] trigTable;
    static int ballCount;
    static int playState;

    // Moves one ball for a single frame; positions are stored in 1/64 units of a map cell.
    private static void moveBall(int ballIndex) {
        int x = posX[ballIndex] >> 6;
        int y = posY[ballIndex] >> 6;
        // These distances are only used by the two gate checks below.
        int distLeftGate = isqrt((x - 49) * (x - 49) + (y - 252) * (y - 252));
        int distUpperRightGate = isqrt((x - 82) * (x - 82) + (y - 103) * (y - 103));
        int distLowerRightGate = isqrt((x - 103) * (x - 103) + (y - 252) * (y - 252));
        if (playState == 10) {
            return;
        }
        // While its gate is blocked and the flipper state is 2, the ball stays frozen within 10
        // cells of that gate.
        if (leftGateBlocked && actorTimers[0] == 2 && distLeftGate < 10) {
            return;
        }
        if (rightGateBlocked && actorTimers[1] == 2 && (distUpperRightGate < 10 || distLowerRightGate < 10)) {
            return;
        }
        if (ballSteered) {
            // the ball follows the direction keys instead of physics
            if (ballIndex == 0) {
                // Only ball 0 has its velocity cleared; other balls keep theirs while steered.
                velX[ballIndex] = 0;
                velY[ballIndex] = 0;
            }
            if (keyStates[3] > 0) {
                // 192 units is 3 cells per frame.
                posX[ballIndex] -= 192;
            } else if (keyStates[4] > 0) {
                posX[ballIndex] += 192;
            }
            if (keyStates[1] > 0) {
                posY[ballIndex] -= 192;
            } else if (keyStates[2] > 0) {
                posY[ballIndex] += 192;
            }
            int testX = posX[ballIndex];
            int testY = posY[ballIndex];
            int hit;
            switch (hit = handleTile(actorPhase[ballIndex], testX, testY, ballIndex)) {
                case 1:
                case 4:
                case 5:
                case 6:
                case 11:
                case 12:
                case 14:
                case 15:
                case 16:
                case 18:
                case 19:
                    {
                        computeNormal(actorPhase[ballIndex], testX >> 6, testY >> 6, ballIndex);
                        // A zero normal would make the push-out loop below never move, so it falls
                        // back to pushing up.
                        if (normalX == 0 && normalY == 0) {
                            normalY = -5;
                        }
                        int normalAngle = atan2Angle(normalX, normalY);
                        int dx = sinLookup(normalAngle);
                        int dy = cosLookup(normalAngle);
                        if (hit == 18) {
                            dx = -1;
                            dy = 0;
                        }
                        // push the ball out of the wall along the normal
                        while (handleTile(actorPhase[ballIndex], testX, testY, ballIndex) != 0) {
                            testX += dx;
                            testY += dy;
                        }
                        posX[ballIndex] = testX;
                        posY[ballIndex] = testY;
                        break;
                    }
                default:
                    break;
            }
            return;
        }
        computePolar(ballIndex);
        boolean applyGravity = true;
        if (ballIndex > 0 && (flags & 4) != 0) {
            applyGravity = false;
        }
        // A value of -1 means no launch is pending. The slot is cleared again once 315 ms have
        // passed.
        if (lastHitTime[ballIndex] != -1L) {
            if (currentTime - lastHitTime[ballIndex] < 315L) {
                applyGravity = false;
            } else {
                lastHitTime[ballIndex] = -1L;
            }
        }
        if (applyGravity && !gravitySuppressed[ballIndex]) {
            // Gravity is weaker while collisionMap row 1 or row 2 is set for this ball.
            if (!collisionMap[1][ballIndex] && !collisionMap[2][ballIndex]) {
                velY[ballIndex] += 702;
            } else {
                velY[ballIndex] += 557;
            }
            if (velY[ballIndex] > 9216) {
                velY[ballIndex] = 9216;
            }
            computePolar(ballIndex);
        }
        // Suppressing gravity only ever lasts for one frame.
        gravitySuppressed[ballIndex] = false;
        int curX = posX[ballIndex];
        int curY = posY[ballIndex];
        // Multiplying by 204 and shifting by 12 scales a velocity to one frame's movement, and
        // adding 4095 rounds up: a velY of 9216 gives 459 units, a little over 7 cells.
        int moveX = velX[ballIndex] * 204 + 4095 >> 12;
        int moveY = velY[ballIndex] * 204 + 4095 >> 12;
        int cellX = curX >> 6;
        int cellY = curY >> 6;
        // Being in either reset zone restarts the one-second arming timer.
        if ((posX[ballIndex] >> 6 <= 64 && actorTimers[0] == 0 || posX[ballIndex] >> 6 > 64 && actorTimers[1] == 0) && posY[ballIndex] >> 6 > 153
                || posY[ballIndex] >> 6 < 150 && actorTimers[1] == 0) {
            chimeTimes[ballIndex] = currentTime;
        }
        // holes only catch the ball once it has stayed out of the reset zones for a second
        if (currentTime - chimeTimes[ballIndex] >= 1000L) {
            if (cellX >= 63 && cellY >= 74 && cellX <= 64 && cellY <= 75 && actorTimers[1] == 2) {
                // A ball already resting on the hole point is stopped in place; otherwise it is
                // snapped there only when moving less than 100 units sideways.
                if (posX[ballIndex] == 5760 && posY[ballIndex] == 6656) {
                    speed[ballIndex] = 0;
                    applyPolar(ballIndex);
                    curX = posX[ballIndex];
                    curY = posY[ballIndex];
                    moveX = 0;
                    moveY = 0;
                } else if (Math.abs(moveX) < 100) {
                    posX[ballIndex] = 5760;
                    posY[ballIndex] = 6656;
                    speed[ballIndex] = 0;
                    applyPolar(ballIndex);
                    curX = posX[ballIndex];
                    curY = posY[ballIndex];
                    moveX = 0;
                    moveY = 0;
                }
            }
            if (cellX >= 83 && cellY >= 182 && cellX <= 84 && cellY <= 183 && actorTimers[1] == 2) {
                if (posX[ballIndex] == 7168 && posY[ballIndex] == 16320) {
                    speed[ballIndex] = 0;
                    applyPolar(ballIndex);
                    curX = posX[ballIndex];
                    curY = posY[ballIndex];
                    moveX = 0;
                    moveY = 0;
                } else if (Math.abs(moveX) < 100) {
                    posX[ballIndex] = 7168;
                    posY[ballIndex] = 16320;
                    speed[ballIndex] = 0;
                    applyPolar(ballIndex);
                    curX = posX[ballIndex];
                    curY = posY[ballIndex];
                    moveX = 0;
                    moveY = 0;
                }
            }
            if (cellX >= 35 && cellY >= 183 && cellX <= 36 && cellY <= 184 && (actorTimers[1] == 2 || actorTimers[1] == 0)) {
                if (posX[ballIndex] == 3392 && posY[ballIndex] == 16320) {
                    speed[ballIndex] = 0;
                    applyPolar(ballIndex);
                    curX = posX[ballIndex];
                    curY = posY[ballIndex];
                    moveX = 0;
                    moveY = 0;
                } else if (Math.abs(moveX) < 100) {
                    posX[ballIndex] = 3392;
                    posY[ballIndex] = 16320;
                    speed[ballIndex] = 0;
                    applyPolar(ballIndex);
                    curX = posX[ballIndex];
                    curY = posY[ballIndex];
                    moveX = 0;
                    moveY = 0;
                }
            }
        }
        // the ball fell into the drain
        if (cellX >= 119 && cellX <= 126 && cellY >= 179 && cellY <= 188 && moveY >= 0) {
            drainBall();
            posX[ballIndex] = 7808;
            posY[ballIndex] = 11776;
            speed[ballIndex] = 0;
            applyPolar(ballIndex);
            // handleTile is called here only for its effects at the new position; its result is
            // ignored.
            handleTile(actorPhase[ballIndex], posX[ballIndex], posY[ballIndex], ballIndex);
            return;
        }
        int stepX = sinLookup(actorSpeed[ballIndex]);
        int stepY = cosLookup(actorSpeed[ballIndex]);
        int targetX = curX + moveX;
        int targetY = curY + moveY;
        // This is the number of one-unit steps taken along the current angle. For example, a speed
        // of 9216 gives 9216 >> 6 = 144, then (144 * 204 + 4095) >> 12 = 8 steps.
        int steps = (speed[ballIndex] >> 6) * 204 + 4095 >> 12;
        int prevX;
        int prevY;
        int hit;
        boolean moving;
        // advance in small steps until something is hit or the frame's distance is used up
        do {
            // prevX and prevY hold the last position tested before the collision and are used for
            // the surface normal.
            prevX = curX;
            prevY = curY;
            hit = handleTile(actorPhase[ballIndex], curX, curY, ballIndex);
            moving = hit == 0 && steps > 0;
            if (moving) {
                curX += stepX;
                curY += stepY;
                steps--;
            }
        } while (moving);
        switch (hit) {
            case 1:
            case 4:
            case 5:
            case 6:
            case 7:
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 18:
            case 19:
                {
                    computeNormal(actorPhase[ballIndex], prevX >> 6, prevY >> 6, ballIndex);
                    if (hit == 5) {
                        normalX += 2;
                        normalY--;
                    }
                    if (hit == 12) {
                        normalX -= 2;
                        normalY--;
                    }
                    if (hit == 11) {
                        normalY += 3;
                    }
                    // Here a zero normal falls back to pointing down, unlike the free-move case,
                    // which points up.
                    if (normalX == 0 && normalY == 0) {
                        normalY = 1;
                    }
                    long sinceFlipperHit = elapsedMillis - hitTimes[ballIndex];
                    // The delay since the last flipper hit must exceed 300 ms at row 103 and
                    // below, and 470 ms above it.
                    int minDelay = posY[ballIndex] >> 6 >= 103 ? 300 : 470;
                    // flipperHitSide is set by classifyFlipperContact: negative for side 0,
                    // positive for side 1. A magnitude of 2 also needs a speed of at least 2304.
                    // Once used it is reset to 0, and the speed drops to 30%, so 4000 becomes
                    // 1200.
                    if (flipperHitSide == 2 && sinceFlipperHit > minDelay && speed[ballIndex] >= 2304 || flipperHitSide == 1 && sinceFlipperHit > minDelay) {
                        if (flipperHitSide == 1) {
                            actorSpeed[ballIndex] = 160;
                        } else if (flipperHitSide == 2) {
                            actorSpeed[ballIndex] = 224;
                        }
                        speed[ballIndex] = speed[ballIndex] * 3 / 10;
                        applyPolar(ballIndex);
                        flipperHitSide = 0;
                    } else if (flipperHitSide == -2 && sinceFlipperHit > minDelay && speed[ballIndex] >= 2304 || flipperHitSide == -1 && sinceFlipperHit > minDelay) {
                        if (flipperHitSide == -1) {
                            actorSpeed[ballIndex] = 224;
                        } else if (flipperHitSide == -2) {
                            actorSpeed[ballIndex] = 160;
                        }
                        speed[ballIndex] = speed[ballIndex] * 3 / 10;
                        flipperHitSide = 0;
                        applyPolar(ballIndex);
                    } else {
                        bounceBall(ballIndex, atan2Angle(normalX, normalY), hit);
                    }
                    int pushAngle = atan2Angle(normalX, normalY);
                    int pushX = sinLookup(pushAngle);
                    int pushY = cosLookup(pushAngle);
                    while (handleTile(actorPhase[ballIndex], curX, curY, ballIndex) != 0) {
                        // For code 10, every push-out step also removes one eighth of velX.
                        if (hit == 10) {
                            velX[ballIndex] -= velX[ballIndex] >> 3;
                        }
                        curX += pushX;
                        curY += pushY;
                    }
                    break;
                }
            case 2:
            case 3:
                {
                    int bestDistance = 999999999;
                    int nearest = -1;
                    // flipperPivots holds x,y pairs. Code 2 picks the nearer of pivots 0 and 1,
                    // and code 3 the nearer of pivots 2 and 3.
                    if (hit == 2) {
                        for (int i = 0; i < 2; i++) {
                            int pivotIndex = i << 1;
                            int pivotX = flipperPivots[pivotIndex + 0];
                            int pivotY = flipperPivots[pivotIndex + 1];
                            int distance;
                            if ((distance = distanceSquared(posX[ballIndex] - pivotX, posY[ballIndex] - pivotY)) < bestDistance) {
                                nearest = i;
                                bestDistance = distance;
                            }
                        }
                    } else {
                        for (int i = 2; i < 4; i++) {
                            int pivotIndex = i << 1;
                            int pivotX = flipperPivots[pivotIndex + 0];
                            int pivotY = flipperPivots[pivotIndex + 1];
                            int distance;
                            if ((distance = distanceSquared(posX[ballIndex] - pivotX, posY[ballIndex] - pivotY)) < bestDistance) {
                                nearest = i;
                                bestDistance = distance;
                            }
                        }
                    }
                    posX[ballIndex] = curX;
                    posY[ballIndex] = curY;
                    setFlipperContact(nearest, ballIndex);
                    int row = targetY >> 6;
                    int column = targetX >> 6;
                    boolean upperTable = false;
                    boolean lowerLane = false;
                    int rangeTop;
                    int rangeBottom;
                    if (row < 200) {
                        if (column > 68) {
                            upperTable = true;
                            rangeTop = 105;
                            rangeBottom = 130;
                        } else {
                            rangeTop = 130;
                            rangeBottom = 178;
                        }
                    } else {
                        lowerLane = true;
                        rangeTop = 253;
                        rangeBottom = 278;
                    }
                    if (row < rangeTop) {
                        row = rangeTop;
                    }
                    if (row > rangeBottom) {
                        row = rangeBottom;
                    }
                    // blend factor in 1/256 steps, depending on where along the flipper the ball is
                    int blend = (row - rangeBottom << 8) / (rangeTop - rangeBottom);
                    // baseAngle is static, so every flipper contact blends from the value left by
                    // the previous contact rather than from a fixed start.
                    baseAngle = (256 - blend) * baseAngle + blend * targetAngle;
                    baseAngle >>= 8;
                    int sideVelocity = velX[ballIndex];
                    if (sideVelocity > 25600) {
                        sideVelocity = 25600;
                    } else if (sideVelocity < -25600) {
                        sideVelocity = -25600;
                    }
                    // Sideways velocity, clamped to ±25600, tilts the angle by at most ±29.
                    int angle = baseAngle + 29 * sideVelocity / 25600;
                    if (hit == 2) {
                        // An angle outside the allowed range falls back to baseAngle shifted by
                        // 64.
                        if (angle < 166 || angle > 260) {
                            angle = baseAngle + 64;
                        }
                    } else if (angle > 210 || angle < 0) {
                        angle = baseAngle - 64;
                    }
                    actorSpeed[ballIndex] = angle;
                    int power = blendFactor;
                    // The boost goes from 34560 at blend 0 down to 23040 at blend 256.
                    int boostSpeed = (256 - blend) * 34560 + blend * 23040 >> 8;
                    int baseSpeed;
                    if (hit == 2 && lowerLane) {
                        baseSpeed = 11200;
                    } else {
                        baseSpeed = (upperTable ? 3 : 1) * 6400;
                    }
                    // blendFactor (0..256) mixes baseSpeed with boostSpeed, and three quarters of
                    // the incoming velocity is added on top.
                    speed[ballIndex] = (baseSpeed * (256 - power) + boostSpeed * power >> 8) + (3 * velY[ballIndex] >> 2) + Math.abs(3 * velX[ballIndex] >> 2);
                    if (upperTable) {
                        // This roughly halves the speed; the low three bits are dropped first.
                        speed[ballIndex] = (speed[ballIndex] >> 3) * 4;
                    }
                    if (speed[ballIndex] > 13824) {
                        // A launch this fast turns gravity off for this ball for the next 315 ms,
                        // through the lastHitTime check above.
                        lastHitTime[ballIndex] = currentTime;
                    }
                    applyPolar(ballIndex);
                    // contactX and contactY are kept at four times position resolution, so
                    // shifting right by 2 converts them to 1/64-cell units.
                    posX[ballIndex] = contactX >> 2;
                    posY[ballIndex] = contactY >> 2;
                    resolveFlipperHit(ballIndex, curX, curY, hit);
                    curX = stopX;
                    curY = stopY;
                    break;
                }
            case 8:
            case 9:
                {
                    int bestDistance = 999999999;
                    int nearest = -1;
                    // Code 9 always uses flipper 0, while code 8 picks the nearest of flippers 1
                    // to 3.
                    if (hit == 9) {
                        nearest = 0;
                    } else {
                        for (int i = 1; i < 4; i++) {
                            int pivotIndex = i << 1;
                            int pivotX = flipperPivots[pivotIndex + 0];
                            int pivotY = flipperPivots[pivotIndex + 1];
                            int distance;
                            if ((distance = distanceSquared(posX[ballIndex] - pivotX, posY[ballIndex] - pivotY)) < bestDistance) {
                                nearest = i;
                                bestDistance = distance;
                            }
                        }
                    }
                    if (nearest == 2) {
                        velX[ballIndex] = -18432;
                        velY[ballIndex] = 0;
                    } else {
                        velX[ballIndex] = 0;
                        velY[ballIndex] = 9216;
                    }
                    computePolar(ballIndex);
                    resolveFlipperHit(ballIndex, curX, curY, hit);
                    curX = stopX;
                    curY = stopY;
                    break;
                }
            default:
                break;
        }
        // look at the cell just below the ball to slow it down on the side ramps
        int probeY = curY + 448;
        int probeColumn = curX >> 6;
        int probeRow = probeY >> 6;
        byte[] cells = new byte[1];
        readTileRow(0, probeRow, probeColumn, probeColumn + 1, cells, 0);
        // Cells 73 and 79 take the simpler braking in the else branches.
        if (cells[0] != 73 && cells[0] != 79) {
            if (actorTimers[1] == 2 && cells[0] == 6 && velX[ballIndex] < 0 && velY[ballIndex] < 0) {
                // Slower balls get the larger brake, 1147 instead of 459.
                if (velX[ballIndex] > -3000) {
                    velX[ballIndex] += 1147;
                } else {
                    velX[ballIndex] += 459;
                }
                velY[ballIndex] += 459;
                // The clamps make sure braking can only bring a component to zero, never reverse
                // it.
                if (velY[ballIndex] > 0) {
                    velY[ballIndex] = 0;
                }
                if (velX[ballIndex] > 0) {
                    velX[ballIndex] = 0;
                }
                computePolar(ballIndex);
            }
            if (actorTimers[0] == 2 && cells[0] == 3 && velX[ballIndex] > 0 && velY[ballIndex] < 0) {
                if (velX[ballIndex] < 3000) {
                    velX[ballIndex] -= 1147;
                } else {
                    velX[ballIndex] -= 459;
                }
                velY[ballIndex] += 459;
                if (velY[ballIndex] > 0) {
                    velY[ballIndex] = 0;
                }
                if (velX[ballIndex] < 0) {
                    velX[ballIndex] = 0;
                }
                computePolar(ballIndex);
            }
        } else if (posX[ballIndex] >> 6 < 64) {
            if (velX[ballIndex] < 0 && velY[ballIndex] < 0) {
                velX[ballIndex] += 1147;
                if (velX[ballIndex] > 0) {
                    velX[ballIndex] = 0;
                }
                computePolar(ballIndex);
            }
        } else if (velX[ballIndex] > 0 && velY[ballIndex] < 0) {
            velX[ballIndex] -= 1147;
            if (velX[ballIndex] < 0) {
                velX[ballIndex] = 0;
            }
            computePolar(ballIndex);
        }
        // curX and curY become the stored position only here, after all the adjustments above.
        posX[ballIndex] = curX;
        posY[ballIndex] = curY;
    }

    // Maps a cell touched near a flipper to a collision code, remembering which side was hit.
    private static int classifyFlipperContact(int side, int cell, int ballIndex) {
        if (actorTimers[side] == -1 && (cell == 2 || cell == 4) && velY[ballIndex] <= 0) {
            return 9;
        }
        if (actorTimers[side] == -1 && (cell == 5 || cell == 7) && velY[ballIndex] <= 0) {
            return 8;
        }
        if (actorTimers[side] == 1) {
            if (side == 0) {
                return 2;
            }
            return 3;
        }
        if (actorTimers[side] == 2) {
            // In state 2 only cells 3 and 6 count; they give code 10 and record a side of ±2.
            if (cell != 3 && cell != 6) {
                return 0;
            }
            flipperHitSide = side == 0 ? -2 : 2;
            return 10;
        }
        // Reached only with states 0 or below. Cells 2 and 5 give code 1 and record a side of ±1.
        if (cell != 2 && cell != 5 || actorTimers[side] > 0) {
            return 0;
        }
        flipperHitSide = side == 0 ? -1 : 1;
        return 1;
    }

  // Screen dimensions.
  static final int SCRW = 128;
  static final int SCRH = 160;
  static final int MIDS = 64;

  // Resource packs.
  static final String MAP_PAK = "/ANIM0.pak";
  static final String SPRITE_PAK = "/SPRITE.pak";
  static final String ANIM_PAK = "/ANIM.pak";

  static short[] valueTable;
  static int stateValue;
  static int chunkCount;
  static int mapWidth;

  // Applies the tile under (x, y) to the actor and returns the resulting action code.
  private static int handleTile(int chunk, int x, int y, int actor) {
    // combo is cleared on every tile check, whatever the tile turns out to be.
    combo = 0;
    // Shifting by 6 drops the six low bits, so 640 and 703 both land in cell 10.
    int tileCol = x >> 6;
    int tileRow = y >> 6;
    byte[] tile = new byte[1];
    // x1 is exclusive, so tileCol to tileCol+1 decodes exactly one cell.
    readTileRow(chunk, tileRow, tileCol, tileCol+1, tile, 0);
    byte type = tile[0];
    switch (type) {
      case 1:
        return 1;
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 82:
        // Rows 1 and 2 of collisionMap are cleared before classifyFlipperContact runs; its first argument is
        // 1 only for types 5, 6 and 7.
        for (int i=0;i<4;i++) {
          collisionMap[2][i] = false;
          collisionMap[1][i] = false;
        }
        return classifyFlipperContact(type != 5 && type != 7 && type != 6 ? 0 : 1, type, actor);
      case 21:
        // The flag keeps sequence 4 from restarting on every check; the block near the end ends
        // the freeze on a later tile that reaches it.
        if (mode != 1 && !isFrozen) {
          actors[actor].setSequence(4);
          isFrozen = true;
        }
        return 0;
      case 26:
        return 19;
      case 49:
        if (currentPhase != 10 && currentPhase != 8) {
          setPhase(10);
          idleTicks = 0;
          introDone = true;
        }
        return 0;
      case 73:
      case 79:
        // Compares the whole-unit x against 64, half the 128-pixel screen width, and damps only a
        // leftward velocity on the left half and a rightward one on the right half.
        if ((posX[actor] >> 6) < 64) {
          if (velX[actor] < 0)
          {
            // Damping is 1147 per check and clamps at zero so the sign never flips, e.g. -1000 +
            // 1147 gives 147, which becomes 0.
            velX[actor] += 1147;
            if(velX[actor]>0) velX[actor]=0;
            computePolar(actor);
          }
        } else {
          if (velX[actor] > 0)
          {
            velX[actor] -= 1147;
            if(velX[actor] <0) velX[actor]=0;
            computePolar(actor);
          }
        }
        // Both types damp the same way; only 73 returns 15.
        return (type == 73) ? 15 : 1;
      default:
        if (type >= 8) {
          switch (type) {
            case 8:
              actorMode[actor] = 0;
              actorPhase[actor] = 0;
              hasExtraBall = false;
              break;
            case 9:
              actorMode[actor] = 1;
              actorPhase[actor] = 1;
              break;
            case 10:
              actorMode[actor] = 1;
              actorPhase[actor] = 2;
              break;
            case 14:
              actorPhase[actor] = 4;
              break;
            case 17:
              if (!hasExtraBall) {
                break;
              }
              velX[actor] = 0;
              velY[actor] = 0;
              speed[actor] = 0;
              actorMode[actor] = 1;
              actorPhase[actor] = 2;
              break;
            // Type 71 acts like 67 only while lampsOn is false.
            case 71:
              if (lampsOn) {
                break;
              }
              // falls through
            case 67:
              actorMode[actor] = 0;
              actorPhase[actor] = 3;
              break;
            case 68:
              actorMode[actor] = 0;
              actorPhase[actor] = 0;
              break;
            case 77:
              velX[actor] = 0;
              velY[actor] = 0;
              speed[actor] = 0;
              actorMode[actor] = 0;
              actorPhase[actor]= 0;
              hasExtraBall = false;
              // bossAlive toggles on each hit unless mode is 9 or 1.
              if (mode != 9 && mode != 1) {
                bossAlive = !bossAlive;
              }
              break;
            case 85:
              speed[actor] = 5500;
              break;
            default: {
              // Default tracking depends on readSlotField(actor, 4); the cases below may override it,
              // and bestPlayer becomes the return value.
              int track = readSlotField(actor, 4) == 0 ? 1 : 0;
              bestPlayer = 0;
              switch (type) {
                case 11:
                  if (isSwitchReady()) {
                    actorMode[actor] = 0;
                    actorPhase[actor] = 4;
                  }
                  track = 1;
                  break;
                case 13:
                  deactivateSlot(0);
                  if (!dead && velY[actor] < 0 && !inCutscene && !bossSpawned && mode != 1) {
                    introDone = true;
                  }
                  if (velY[actor] <= 0 && !bonusVisible)
                  {
                    // Moves the actor back 192 on both axes, three whole cells after the >> 6
                    // shift.
                    posX[actor] -= 192;
                    posY[actor] -= 192;
                    bonusVisible = true;
                    bestPlayer = 0;
                    if (bossSpawned) {
                      addIndexed(getText(129) +formatLong(150000L), true, 3);
                    }
                  }
                  else if (velY[actor] > 0) {
                    bonusVisible = true;
                    bestPlayer = 1;
                  }
                  bestPlayer = 0;
                  break;
                case 22:
                case 23:
                case 24:
                case 25:
                case 80:
                case 81:
                  bestPlayer = 16;
                  break;
                case 26:
                  bestPlayer = 19;
                  break;
                case 30:
                case 63:
                  bestPlayer = 6;
                  if ((flags & 8) != 0)
                  {
                    advanceTurn();
                  }
                  break;
                case 31:
                  if (isPassable()) {
                    track = 0;
                    bestPlayer = 0;
                    break;
                  }
                  track = 1;
                  bestPlayer = 5;
                  break;
                case 43:
                  bestPlayer = 0;
                  break;
                case 50:
                  if (!inCutscene && !bossSpawned && mode != 1 && currentPhase != 10 && currentPhase != 8) {
                    setPhase(10);
                  }
                  bonusVisible = false;
                  attackDone = true;
                  break;
                case 52:
                  if (velY[actor] < -3840) {
                    track = 1;
                    bestPlayer = 0;
                    break;
                  }
                  track = 1;
                  bestPlayer = 0;
                  break;
                case 57:
                case 58:
                case 59:
                case 61:
                  bestPlayer = 4;
                  break;
                case 66:
                  speed[actor] += 144;
                  break;
                case 69:
                  if (shouldShowHint(actor)) {
                    track = 0;
                    bestPlayer = 0;
                    break;
                  }
                  track = 1;
                  bestPlayer = 14;
                  break;
                case 75:
                  if (isActionBlocked(actor)) {
                    track = 0;
                    bestPlayer = 0;
                    break;
                  }
                  track = 1;
                  bestPlayer = 12;
                  break;
                case 76:
                  // Each hit subtracts 4608 with a floor of 144, e.g. 5000 becomes 392 and 4000
                  // becomes 144.
                  speed[actor] -= 4608;
                  if (speed[actor] < 144) {
                    speed[actor] = 144;
                  }
                  break;
                case 78:
                  bestPlayer = 0;
                  track = 1;
                  break;
                default:
                  break;
              }
              // Queue an event for the tile; 0x1000 marks a repeat of the actor's last tile.
              if (track != 0 && eventCount < 16)  {
                // charBuffer keeps each actor's last queued type, so only the first of consecutive
                // hits goes in unflagged. Sprite 1 on type 30 queues 0x011E, then 0x111E on repeat.
                // Sprite numbers must stay below 16 so they never reach the 0x1000 bit. Events past
                // 16 are dropped.
                if (charBuffer[actor] != type) {
                  charBuffer[actor] = (char)type;
                  drawQueue[eventCount++] = (short)(actor << 8 | (char)type);
                }
                else {
                  drawQueue[eventCount++] = (short)(0x1000 | (actor << 8 | (char)type));
                }
              }
              return bestPlayer;
            }
          }
        }
        // Reached only by types below 8 not handled above and by the first-level cases from 8 on
        // that break; any tile other than 21 ends the freeze here.
        if (mode != 1 && type != 21 && isFrozen) {
          actors[actor].setSequence(0);
          isFrozen = false;
        }
        return 0;
    }
  }



  // Sums a push-away vector from the blocking tiles around (x, y) into normalX/normalY;
  // if none are found the actor's last vector is used again.
  private static void computeNormal(int chunk, int x, int y, int actor) {
    // 25 bytes hold a 5 by 5 block centred on (x, y); index 12 is the centre and 12+dx+dy*5
    // addresses a neighbour.
    byte[] tiles = new byte[25];
    int row = 5;
    while (--row >= 0) {
      // Each call decodes columns x-2 through x+2 of one row into its own five-byte slice.
      readTileRow(chunk, (y - 2) + row, (x - 2), (x + 2) + 1, tiles, (row * 5));
    }
    normalX = 0;
    normalY = 0;
    for (int dy = -2; dy <= 2; dy++) {
      for (int dx = -2; dx <= 2; dx++) {
          if (!(dx == 0 && dy == 0)) {
            if (tiles[12+dx+dy*5] == 1
             || tiles[12+dx+dy*5] == 74 || tiles[12+dx+dy*5] == 73 || tiles[12+dx+dy*5] == 79
             || (!paused && tiles[12+dx+dy*5] == leftFlipperCell)
             || (!paused && tiles[12+dx+dy*5] == rightFlipperCell)
             || (paused && (tiles[12+dx+dy*5]==5 || tiles[12+dx+dy*5]==2))
             || (!paused && tiles[12+dx+dy*5] == 57)
             || (!paused && tiles[12+dx+dy*5] == 58)
             || (!paused && tiles[12+dx+dy*5] == 59)
             || (!paused && tiles[12+dx+dy*5] == 61)
             || tiles[12+dx+dy*5] == 31
             || tiles[12+dx+dy*5] == 63
             || tiles[12+dx+dy*5] == 30
             || tiles[12+dx+dy*5] == 28
             || tiles[12+dx+dy*5] == 61
             || tiles[12+dx+dy*5] == 31
             || tiles[12+dx+dy*5] == 69
             || tiles[12+dx+dy*5] == 75
             || tiles[12+dx+dy*5] == 22
             || tiles[12+dx+dy*5] == 23
             || tiles[12+dx+dy*5] == 24
             || tiles[12+dx+dy*5] == 25
             || tiles[12+dx+dy*5] == 80
             || tiles[12+dx+dy*5] == 81
             ) {
              // Nearer tiles push harder: weight is 4 at distance 1, 3 at distance 2, 2 at
              // distance 3 and 1 at the far corners. A blocking tile at dx=1, dy=0 adds -4 to
              // normalX.
              int weight = (5 - (Math.abs(dx) + Math.abs(dy)));
              normalX += -weight * ((dx > 0) ? 1 : ((dx == 0) ? 0 : -1));
              normalY += -weight * ((dy > 0) ? 1 : ((dy == 0) ? 0 : -1));
            }
         }
      }
     }

    // Only nonzero sums are stored, so once one has been found anchorX/anchorY hold the last
    // nonzero vector.
    if (normalX == 0 && normalY == 0) {
      normalX = anchorX[actor];
      normalY = anchorY[actor];
    }
    else {
      anchorX[actor] = normalX;
      anchorY[actor] = normalY;
    }
  }


  // Runs one loading stage and draws the progress bar.
  private static int loadStep(int stage) {
    // Returns -1 when stage 2 fails, 1 after stage 12 without drawing the bar, otherwise 0; stages
    // with no case only redraw the bar.
    switch (stage)
    {
      case 1: loadImage(SPRITE_PAK,0,0,0);
              break;
      case 2: if (loadImage(SPRITE_PAK,1, 1, 0) < 0)
              return -1;
              break;
      case 3:
            try {
              openPak(MAP_PAK);
              openPack(0);
              // Skip four header bytes.
              packStream.read();
              packStream.read();
              packStream.read();
              packStream.read();
              // Header fields are little-endian 16-bit values except chunkValueBase, which is one byte;
              // mapWidth times mapHeight bytes of map follow.
              mapWidth = (packStream.read() & 0xFF)| ((packStream.read() & 0xFF) << 8);
              mapHeight = (packStream.read() & 0xFF) | ((packStream.read() & 0xFF) << 8);
              chunkValueBase = packStream.read();
              chunkCount = (packStream.read() & 0xFF) | ((packStream.read() & 0xFF) << 8);
              chunkTableSize = (packStream.read() & 0xFF) | ((packStream.read() & 0xFF) << 8);
              if (rawMap != null) rawMap = null;
              rawMap = new byte[mapWidth * mapHeight];

              packStream.readFully(rawMap, 0, mapWidth * mapHeight);
              if (frameOriginX != null) frameOriginX = null;
              frameOriginX = new int[chunkCount];
              if (frameOriginY != null) frameOriginY = null;
              frameOriginY = new int[chunkCount];
              if (frameStride != null) frameStride = null;
              frameStride = new int[chunkCount];
              if (frameKeysA != null) frameKeysA = null;
              frameKeysA = new int[chunkCount];
              if (chunkData != null) chunkData = null;
              chunkData = new byte[chunkCount][];
              for (int i = 0; i < chunkCount; i++) {
                    byte fsetL = (byte)packStream.read();
                    byte fsetH = (byte) packStream.read();
                    // Origins pass through short, so they are signed (0xFFFF reads as -1); stride
                    // and keys stay unsigned.
                    frameOriginX[i] = (short)((fsetL & 0xFF) |
                                          ((fsetH & 0xFF) << 8));
                    fsetL = (byte)packStream.read();
                    fsetH = (byte) packStream.read();
                    frameOriginY[i] = (short)((fsetL & 0xFF) |((fsetH & 0xFF) << 8));
                    fsetL = (byte)packStream.read();
                    fsetH = (byte) packStream.read();
                    frameStride[i] = (fsetL & 0xFF) |((fsetH & 0xFF) << 8);
                    fsetL = (byte)packStream.read();
                    fsetH = (byte) packStream.read();
                    frameKeysA[i] = (fsetL & 0xFF) |((fsetH & 0xFF) << 8);
                    if (chunkData[i] != null) chunkData[i] = null;
                    // Each chunk carries chunkTableSize bytes, the table readTileRow uses for map
                    // values from chunkValueBase on.
                    chunkData[i] = new byte[chunkTableSize];
                    packStream.readFully(chunkData[i], 0, chunkTableSize);
                }
                closePack();
              // Count the runs of equal bytes in the map.
              short runCount = 0;
              int pos = 0;
              int runBegin;
              while ((runBegin = pos) < rawMap.length) {
                short runLen;
                for (runLen = 1; (runBegin + runLen) < rawMap.length && rawMap[runBegin] == rawMap[runBegin + runLen]; ++runLen) ;
                ++runCount;
                pos = runBegin+runLen;
              }
              runLengths = new short[runCount];
              runValues = new byte[runCount];
              // Two shorts per row: the index of the first run starting at or after the row's
              // first byte, and that run's start offset. With mapWidth 4 and a first run of length
              // 5, row 1 records run 1 starting at 5.
              rowIndex = new short[mapHeight * 2];
              short outIdx = 0;
              int rowsFilled = 0, scanPos = 0;
              while ((runBegin = scanPos) < rawMap.length) {
                short runLen;
                for (runLen = 1; (runBegin + runLen) < rawMap.length && rawMap[runBegin] == rawMap[runBegin + runLen]; ++runLen);
                runLengths[outIdx] = runLen;
                runValues[outIdx] = rawMap[runBegin];
                // Check if we have crossed into a new row.
                if (runBegin >= mapWidth * rowsFilled) {
                  rowIndex[rowsFilled * 2] = outIdx;
                  rowIndex[rowsFilled * 2 + 1] = (short) runBegin;
                  ++rowsFilled;
                }
                ++outIdx;
                // Positions are kept as short, so the map must stay below 32768 bytes.
                scanPos = (short) (runBegin + runLen);
              }

              // The raw map is released; lookups go through the runs from here on.
              rawMap = null;
              break;
            }
            catch (Exception ex) {
              break;
            }
      case 4: loadImage(SPRITE_PAK,2, 2, 0);
              break;
      case 5: {
              openPak(SPRITE_PAK);
              openPack(3);
              short lengthPos = 0;
              short dataPos = 0;
              try {
                // Layout: frame count, total slot count, data size, then every frame's entry
                // count, then all entries.
                bonusValue = (packStream.read() & 0xFF) | ((packStream.read() & 0xFF) << 8);
                int lengthCount = (packStream.read() & 0xFF) | ((packStream.read() & 0xFF) << 8);
                int dataSize = (packStream.read() & 0xFF) | ((packStream.read() & 0xFF) << 8);
                frameStarts = new short[bonusValue];
                frameLengths = new short[lengthCount];
                animTileLists = new byte[dataSize];
                // These loops use the static drawCol, drawRow and drawW as counters, leaving them
                // changed. frameStarts[i] points at the slot holding frame i's count, followed by
                // one slot per entry; counts 2 and 1 give frameStarts {0, 3}.
                for (drawCol = 0; drawCol < bonusValue; drawCol++) {
                  frameStarts[drawCol] = lengthPos;
                  int count = packStream.read();
                  frameLengths[lengthPos] = (short) count;
                  lengthPos += count + 1;
                }
                short readPos = 0;
                for (drawCol = 0; drawCol < bonusValue; drawCol++) {
                  short count = frameLengths[readPos++];
                  for (drawRow = 0; drawRow < count; drawRow++) {
                    int size = packStream.read();
                    // The slots after each count receive offsets into animTileLists, where an entry
                    // is a length byte followed by that many bytes.
                    frameLengths[readPos++] = dataPos;
                    animTileLists[dataPos++] = (byte) size;
                    for (drawW = 0; drawW < size; drawW++) {
                      animTileLists[dataPos++] = (byte) packStream.read();
                    }
                  }
                }
              }
              catch (Exception ex) {}
              closePack();
              System.gc();
              // Per-frame flag arrays are sized to the frame count just read, or whatever
              // bonusValue reached before a read error.
              frameVisited = new boolean[bonusValue];
              dropTargets = new boolean[bonusValue];
              frameLocked = new boolean[bonusValue];
              bumperData = new byte[bonusValue];
              break;
      }
      case 6:
              loadAnim(1, 0);
              loadAnim(10, 1);
              loadAnim(15, 6);
              break;

      case 7:
              openPak(ANIM_PAK);
              loadAnim(10, 1);

              // Existing sprites are reused; only null slots are created.
              for (int i = 0; i < actors.length; i++) {
                if (actors[i] == null)
                  actors[i] = new Sprite();

                actors[i].setAnimBank(10);
                actors[i].imageId = 18;
                actors[i].setSequence(0);
              }

              loadImage(SPRITE_PAK,18, 5, 0);

              bitmapDrawer.setAnimBank(1);
              bitmapDrawer.imageId = 2;
              bitmapDrawer.setSequence(94);
              backgroundSprite.setAnimBank(1);
              backgroundSprite.imageId = 2;
              backgroundSprite.setSequence(70);

              if (actorTimers != null)
                actorTimers = null;
              // Any previous timers are replaced by two zeroed slots.
              actorTimers = new int[2];
              break;


      case 8: loadImage(SPRITE_PAK, 25, 11, 0);
              break;

      case 10:
              loadImage(SPRITE_PAK,18, 5, 0);
              loadImage(SPRITE_PAK,23, 7, 0);
              loadAnim(14, 2);
              break;

      case 12:
              images[21] = null;
              resetGame(false);
              System.gc();
              return 1;

      default:
              break;
    }
    graphics.setClip(0,0,SCRW,SCRH);
    clearBackground();
    if (stage >= 0)
      drawTextBytes(strings[3], 0, 5, MIDS, 19, 17);

    // Bar length scales with stage out of 11: stage 5 gives 47, stage 11 gives 105. Scaling by
    // 1024 before dividing keeps the fraction that stage/11 alone would truncate to 0.
    fillColorRect(0, 146, 1024 * stage / 11 * 105 / 1024, 148, 0x00ffff00);

    System.gc();
    return 0;
  }

  // Frees the level's map, sprite and animation data and resets the actors.
  private static void resetLevel() {
    unloadImage(0);
    unloadImage(2);
    unloadAnim(4);

    mode=0;
    // Clears the first four actors, so these arrays need at least four entries.
    for (int d=0;d<4;d++) {
      speed[d] = 0;
      actorSpeed[d] = 0;
      velX[d]=0;
      velY[d]=0;
      posX[d]=0;
      posY[d]=0;
      actorCount = 0;
    }

    resetWorld();

    frameStride = null;
    frameKeysA = null;
    frameOriginX = null;
    frameOriginY = null;
    runLengths = null;
    runValues = null;
    chunkData = null;

    unloadAnim(1);
    unloadAnim(10);
    unloadAnim(11);

    actorTimers = null;
    if (frameStarts != null) {
      frameStarts = null;
    }
    if (frameLengths != null) {
      frameLengths = null;
    }
    if (animTileLists != null) {
      animTileLists = null;
    }
    bonusValue = 0;

    frameVisited = null;
    dropTargets = null;
    frameLocked = null;
    bumperData = null;

    System.gc();
  }


  // Draws the background image (flag 0) or the actor layer.
  private static void drawSprites(int flag) {
    // The clip is the play area; the +1 and +19+2 offsets match drawActor.
    graphics.setClip(1, 19, 126, 132);

    if(flag == 0)
    {
      // Anchor 20 is Graphics.TOP | Graphics.LEFT.
      graphics.drawImage(images[0],(0-cameraX)+0+1,(0-cameraY)+19+2,20);
      return;
    }

    // drawActorLayer runs once for each actor whose mode is 0.
    for (int k = 0; k < actorCount; k++) {
      if (actorMode[k] == 0)
          drawActorLayer();
    }
  }


  // Decodes one map row from the run-length data into out starting at offset;
  // rows from 210 on read as empty.
  private static void readTileRow(int chunk, int y, int x0, int x1, byte[] out, int offset) {
    int start, stop, rowOff, pos;
    if (y >= 210) {
      if (offset < 0)  {
        return;
      }
      if (offset+(x1-x0) >= out.length) {
        x1 = out.length - 1 - offset + x0;
      }
      for (int i=offset+(x1-x0);--i>=offset;) out[i] = 0;
      return;
    }
    // Clip the requested columns and row to the map's origin.
    if ((start = x0-frameOriginX[0]) < 0) {
      start = 0;
    }
    stop = x1-frameOriginX[0];

    if ((rowOff = y-frameOriginY[0]) < 0) {
      rowOff = 0;
    }

    int run = 0;
    for (int col=start;col<stop;col++) {
      // Output positions are clamped into out, so columns past its end all write its last slot.
      if ((pos = col-start+offset) < 0) {
        pos = 0;
      } else if (pos >= out.length) {
        pos = out.length - 1;
      }

      // Walk the row's runs up to the requested cell.
      int skip = 0;
      int cell = rowOff * frameStride[0]+col;
      run = rowIndex[rowOff * 2];
      // When the cell lies before the row's first recorded run, run stays at that index and run-1
      // is the earlier run spanning into the row. With runs at 0 (length 5) and 5 (length 3), cell
      // 6 gives back 1, skip reaches 3, run becomes 2, and run-1 is the run at 5.
      if (cell >= rowIndex[rowOff * 2 + 1]) {
        int back = cell-rowIndex[rowOff * 2 + 1];
        for (;skip<=back;skip+=runLengths[run++]) { }
      }
      // Values from chunkValueBase on index into the chunk's own table.
      byte v;
      // With chunkValueBase 40, value 42 reads chunkData[chunk][2].
      if (((v = runValues[run-1]) & 0xff) >= chunkValueBase) {
       v = chunkData[chunk][(v & 0xff)-chunkValueBase];
      }
      out[pos] = v;
    }
}



  /**
   * Draws one actor in the play area; once an animation with playMode 2 or more finishes, the slot
   * restarts and the actor is not drawn this frame.
   */
  private static void drawActor(int actor) {

    int dir;
    // A stopped actor shows frame 0.
    if (speed[actor] == 0) actors[actor].setFrame(0);
    graphics.setClip(1, 19, 126, 132);
    // Type 18 actors keep their sequence; others pick sequence 1 when moving right, else 0.
    if(actors[actor].imageId != 18)
    {
    if (velX[actor] > 0)
      dir = 1;
    else
      dir = 0;

    if (actors[actor].sequence < 2) {
      actors[actor].setSequence(dir);
    } else if (actors[actor].ended) {
      actors[actor].setSequence(0);
      restartSlot(actor);
      return;
    }}

    // posX >> 6 gives pixels; +1 and +21 place them inside the clip that starts at (1, 19).
    actors[actor].draw((posX[actor] >> 6)-cameraX+0+1,(posY[actor] >> 6)-cameraY+19+2);
  }

    static long nudgeTimer;

    static byte levelBonus;

    static int[] dirtyIndices;

    static int dirtyCount;

    static long lastInputTime;




    private static void drawLayers(boolean withActors, boolean skipPanels) {
        if (actorCount == 0 || gameState != 63) {
            resetFlippers();
        }
        for (int layer = 0; layer < animCounter; layer++) {
            if (gameState != 36 && layer == 1) {

                // This is plungerPull / 1000 as an 8.8 fraction. After scaleValue, launchSpeed is 24960
                // times that fraction and the gauge is up to 14 pixels high; a value of 128 gives
                // launchSpeed 12480 and a height of 7.
                drawCol = (plungerPull << 8) / 1000;
                drawCol = scaleValue(drawCol, 8);
                launchSpeed = 24960 * drawCol >> 8;
                drawCol = drawCol * 14 >> 8;




                // drawSprites for this layer also runs under this 5 by 14 window; the play-area
                // clip is restored only after it.
                graphics.clipRect(120 - cameraX + 0 + 1, 192 - cameraY + 19 + 2, 5, 14);


                tileSprite.drawFrame(63 - cameraX + 0 + 1 - 2, 105 - cameraY + 19 + 2 + drawCol - 20, 1, 2, 31, 0);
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
                if (creditsMenu.ended) {
                    creditsMenu.setSequence(colorSteps[0]);
                }
                if (cursorSprite.ended) {
                    cursorSprite.setSequence(colorSteps[1]);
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


    private static void drawTable(boolean withActors) {
        drawLayers(withActors, false);
    }


    /**
     * flipperPivots holds an (x, y) base per object type. The segment runs from that base by 32
     * times the lookup at index 22 for type 0, 40 for type 1 and 106 for any other type.
     */
    private static void setFlipperContact(int objType, int index) {
        int slot = objType << 1;
        int baseX = flipperPivots[slot + 0];
        int baseY = flipperPivots[slot + 1];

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
        // contactX, contactY, baseAngle and targetAngle keep their values from the previous call.
        if (t >= 0 && t < 256) {

            contactX = ax + (t * seg[0] >> 8);
            contactY = ay + (t * seg[1] >> 8);


            // curvePoints holds one pair per kind: pair kind gives the range for baseAngle, pair
            // kind + 4 the range for targetAngle. Each is interpolated by t; a pair (10, 30) with t
            // = 128 gives 20.
            int c1x = curvePoints[(kind << 1) + 0];
            int c1y = curvePoints[(kind << 1) + 1];
            int c2x = curvePoints[(kind + 4 << 1) + 0];
            int c2y = curvePoints[(kind + 4 << 1) + 1];
            baseAngle = c1x + ((c1y - c1x) * t >> 8);
            targetAngle = c2x + ((c2y - c2x) * t >> 8);
        }
    }


    /**
     * Starts a camera shake of range 10 horizontally and 1 vertically for 100 currentTime units, with
     * its side chosen by step. The shake is set even while paused, but the velocity change is not
     * applied.
     */
    private static void nudgeTable(int step) {
        startSideShake(10, 1, 100, step);
        if (paused) {
            return;
        }
        for (int i = 0; i < actorCount; i++) {
            velY[i] -= 5120;
            velX[i] += 2560 * step;
            computePolar(i);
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
            actors[index].setSequence(0);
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
    private static void markForRemoval(int index) {
        if (dirtyCount > 0 && dirtyIndices[dirtyCount - 1] == index) {
            return;
        }
        dirtyIndices[dirtyCount++] = index;
    }

    // Removes the marked objects by moving the last object into each freed slot.
    private static void removeMarked() {
        for (int d = 0; d < dirtyCount; d++) {
            int idx;

            if ((idx = dirtyIndices[d]) < actorCount - 1) {
                actorMode[idx] = actorMode[actorCount - 1];
                actorPhase[idx] = actorPhase[actorCount - 1];
                posX[idx] = posX[actorCount - 1];
                posY[idx] = posY[actorCount - 1];
                speed[idx] = speed[actorCount - 1];
                actorSpeed[idx] = actorSpeed[actorCount - 1];
                velX[idx] = velX[actorCount - 1];
                velY[idx] = velY[actorCount - 1];
                for (int k = 0; k < 3; k++) {
                    ballStates[idx][k] = ballStates[actorCount - 1][k];
                }
                // A later mark of the moved last object now names its new slot.
                for (int e = d + 1; e < dirtyCount; e++) if (dirtyIndices[e] == actorCount - 1) dirtyIndices[e] = idx;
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


    private static void startShake(int step, int target, int duration) {
        startSideShake(step, target, duration, 0);
    }


    private static void startSideShake(int step, int target, int duration, int mode) {
        lastInputTime = currentTime + duration;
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
        if (currentTime < lastInputTime) {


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
            short count = (short) (packStream.read() & 0xff | (packStream.read() & 0xff) << 8);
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
                short len = (short) (packStream.read() & 0xff | (packStream.read() & 0xff) << 8);
                if (strings[i] != null) {

                    strings[i] = null;
                }
                strings[i] = new byte[len];
                packStream.readFully(strings[i], 0, len);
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
        RecordStore store = null;
        boolean cleared = true;
        try {
            // The first record returned by the enumeration is taken as the save record.
            RecordEnumeration enumeration = (store = RecordStore.openRecordStore("KingKongPinball", true)).enumerateRecords(null, null, false);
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

            if (enumeration.numRecords() > 0) {
                store.setRecord(nextRecordId, record, 0, record.length);
            }
        }
        catch (Exception ex) {
            cleared = false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        }
        catch (Exception ex) {}
        System.gc();
        return cleared;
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
        data[pos] = scoreSlot;
        pos++;
        for (int i2 = 0; i2 < 7; i2++) {
            data[pos + 0] = (byte) (int) (scoreCounters[i2] >>> 56);
            data[pos + 1] = (byte) (int) (scoreCounters[i2] >>> 48);
            data[pos + 2] = (byte) (int) (scoreCounters[i2] >>> 40);
            data[pos + 3] = (byte) (int) (scoreCounters[i2] >>> 32);
            data[pos + 4] = (byte) (int) (scoreCounters[i2] >>> 24);
            data[pos + 5] = (byte) (int) (scoreCounters[i2] >>> 16);
            data[pos + 6] = (byte) (int) (scoreCounters[i2] >>> 8);
            data[pos + 7] = (byte) (int) (scoreCounters[i2] & 255L);
            pos += 8;
        }
        data[pos++] = levelBonus;

        int afterBuf = writeBuffer(data, writeCombo(data, pos));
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

        int afterFlags = writeHoles(data, afterBuf);
        data[afterFlags++] = bossAlive ? (byte) 1 : (byte) 0;
        // Reserved byte, always written as 0; readSaveData skips it.
        data[afterFlags++] = 0;
        data[afterFlags++] = hintIndex;
        int end;
        return end = writeUnlocked(data, afterFlags);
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
        countdown = (i5 = (i4 = (i3 = (i2 = (data[pos] & 0xff) << 24) | (data[pos + 1] & 0xff) << 16) | (data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff));
        pos += 4;
        ballPhysicsTime = readLong(data, pos);
        pos += 8;
        endCounter = data[pos++];
        scoreSlot = data[pos];
        pos++;
        for (int i6 = 0; i6 < 7; i6++) {

            scoreCounters[i6] = readLong(data, pos);
            pos += 8;
        }

        levelBonus = data[pos++];
        int f1 = readBuffer(data, readCombo(data, pos));
        pendingFlag = data[f1++] == 1;
        kickerActive = data[f1++] == 1;
        int i6;
        int i7;
        int i8;
        int i9;
        attemptCount = (i9 = (i8 = (i7 = (i6 = (data[f1] & 0xff) << 24) | (data[f1 + 1] & 0xff) << 16) | (data[f1 + 2] & 0xff) << 8) | (data[f1 + 3] & 0xff));
        f1 += 4;
        isMultiball = data[f1++] == 1;
        int i10;
        int i11;
        int i12;
        int i13;
        bumperHits = (i13 = (i12 = (i11 = (i10 = (data[f1] & 0xff) << 24) | (data[f1 + 1] & 0xff) << 16) | (data[f1 + 2] & 0xff) << 8) | (data[f1 + 3] & 0xff));
        f1 += 4;

        int h1 = readHoles(data, f1);
        bossAlive = data[h1++] == 1;
        // Skips the reserved byte that writeSaveData writes as 0.
        h1++;
        hintIndex = data[h1++];
        int j1;
        return j1 = readUnlocked(data, h1);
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
                bs2[1] = (byte) (soundEnabled ? 1 : 0);
                for (int i3 = 0; i3 < 3; i3++) {
                    // Three 8-byte big-endian scores fill bytes 2 to 25, directly before
                    // nudgeTimer at 26.
                    bs2[2 + i3 * 8] = (byte) (int) (highScores[i3] >>> 56);
                    bs2[2 + i3 * 8 + 1] = (byte) (int) (highScores[i3] >>> 48);
                    bs2[2 + i3 * 8 + 2] = (byte) (int) (highScores[i3] >>> 40);
                    bs2[2 + i3 * 8 + 3] = (byte) (int) (highScores[i3] >>> 32);
                    bs2[2 + i3 * 8 + 4] = (byte) (int) (highScores[i3] >>> 24);
                    bs2[2 + i3 * 8 + 5] = (byte) (int) (highScores[i3] >>> 16);
                    bs2[2 + i3 * 8 + 6] = (byte) (int) (highScores[i3] >>> 8);
                    bs2[2 + i3 * 8 + 7] = (byte) (int) (highScores[i3] & 255L);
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
                        soundEnabled = record[1] == 1;
                        for (int i3 = 0; i3 < 3; i3++) {
                            highScores[i3] = readLong(record, 2 + i3 * 8);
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
                if (failed == 0) {
                    store.closeRecordStore();
                    store = null;
                }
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
            soundEnabled = true;
            highScores[0] = 1250000L;
            highScores[1] = 10000000L;
            highScores[2] = 35000000L;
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


    private static int loadImage(String text, int x, int y, int color) {
        return loadImage(text, x, y, color, true, true);
    }
	static int phase;
	static int frameCols;
	static int frameRows;
	static int frameCount;
	
	/**
	 * Returns 1 when the slot is already filled or loading worked; -1 on a short read, too few
	 * frames or any exception.
	 */
	private static int loadImage(String pakPath, int imageIndex, int chunkIndex, int minFrame, boolean openFirst, boolean closeFirst) {
		try {
			byte[] buf;
			if (images[imageIndex] != null) {
				return 1;
			}
			if (openFirst) {
				openPak(pakPath);
			}
			openPack(chunkIndex);
			int size1 = packStream.read() & 0xff | (packStream.read() & 0xff) << 8;
			int size2 = packStream.read() & 0xff | (packStream.read() & 0xff) << 8;
			int size3 = packStream.read() & 0xff | (packStream.read() & 0xff) << 8;
			buf = null;
			// Bytes are laid out as head (size1), one chosen middle section (size3), tail (size2).
			// The tail comes first in the stream, so it goes to size1 + size3 and the middle is
			// filled last.
			buf = new byte[size1 + size3 + size2];
			if (packStream.read(buf, 0, size1) != size1) {
				return -1;
			}
			if (packStream.read(buf, size1 + size3, size2) != size2) {
				return -1;
			}
			int frames = packStream.read() & 0xff | (packStream.read() & 0xff) << 8;
			if (frames < minFrame) {
				return -1;
			}
			// Skip the earlier frames' middle sections
			if (minFrame != 0) {
				skipPackBytes(minFrame * size3);
			}
			if (packStream.read(buf, size1, size3) != size3) {
				return -1;
			}
			if (closeFirst) {
				closePack();
			}
			System.gc();
			images[imageIndex] = Image.createImage(buf, 0, size1 + size3 + size2);
			return 1;
		} catch (Exception e) {
			return -1;
		}
	}
	
	private static boolean loadMathTables() {
		try {
			openPak("/MATH.pak");
			openPack(0);
			sineTable = new int[257];
			for (int i = 0; i < 257; i++) {
				int b1 = packStream.read() & 0xff;
				int b2 = packStream.read() & 0xff;
				int b3 = packStream.read() & 0xff;
				int b4 = packStream.read() & 0xff;
				int val = b1 | b2 << 8 | b3 << 16 | b4 << 24;
				// Each entry is a 32-bit little-endian value. << 6 then the arithmetic >> 8 keeps
				// the low 26 bits sign-extended and divides by 4, e.g. 65536 becomes 16384.
				sineTable[i] = val << 6 >> 8;
			}
			closePack();
			openPak("/MATH.pak");
			openPack(1);
			cosTable = new int[257];
			for (int i = 0; i < 257; i++) {
				int b1 = packStream.read() & 0xff;
				int b2 = packStream.read() & 0xff;
				int b3 = packStream.read() & 0xff;
				int b4 = packStream.read() & 0xff;
				int val = b1 | b2 << 8 | b3 << 16 | b4 << 24;
				cosTable[i] = val << 6 >> 8;
			}
			closePack();
			openPak("/MATH.pak");
			openPack(2);
			frameW = new int[257];
			for (int i = 0; i < 257; i++) {
				int b1 = packStream.read() & 0xff;
				int b2 = packStream.read() & 0xff;
				int b3 = packStream.read() & 0xff;
				int b4 = packStream.read() & 0xff;
				int val = b1 | b2 << 8 | b3 << 16 | b4 << 24;
				frameW[i] = val << 6 >> 8;
			}
			closePack();
			openPak("/MATH.pak");
			openPack(3);
			atanTable = new int[257];
			for (int i = 0; i < 256; i++) {
				int b1 = packStream.read() & 0xff;
				int b2 = packStream.read() & 0xff;
				int b3 = packStream.read() & 0xff;
				int b4 = packStream.read() & 0xff;
				int val = b1 | b2 << 8 | b3 << 16 | b4 << 24;
				atanTable[i] = val;
			}
			closePack();
			System.gc();
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	private static int distanceSquared(int dx, int dy) {
		return dx * dx + dy * dy;
	}
	
	/**
	 * Gives a value in [lo, hi) when hi > lo, and hi when they are equal.
	 */
	private static int randomRange(int lo, int hi) {
		if (hi != lo) {
			randomTemp = random.nextInt();
			if (randomTemp < 0) {
				randomTemp *= -1;
			}
			return lo + randomTemp % (hi - lo);
		}
		return hi;
	}
	
	/**
	 * & 0xff wraps any angle, negative too, into the 256 units of a turn used by atan2Angle.
	 */
	private static int cosLookup(int angle) {
		return cosTable[angle & 0xff];
	}
	
	private static int sinLookup(int angle) {
		return sineTable[angle & 0xff];
	}
	
	/**
	 * Approximates the angle for a slope of t/256, in units of 256 per turn. t=256 gives low +
	 * 65536/1968 = low + 33 (45 degrees is 32). t=512 gives high - 131072/6576 = high - 19, so 45
	 * from 64.
	 */
	private static int approxAtan(int low, int high, int t) {
		if (t > 256) {
			return high - (t << 8) / (432 + (t * t * 6 >> 8));
		}
		return low + (t << 8) / (1536 + (432 * t * t >> 16));
	}
	
	/**
	 * Angle of (dx, dy): 0 along +x, 64 along +y, 128 along -x and 192 along -y; (0, 0) gives 0. A
	 * tiny negative dy with positive dx can give 256, which the & 0xff lookups wrap to 0. dy << 8
	 * needs |dy| below 2^23.
	 */
	private static int atan2Angle(int dx, int dy) {
		if (dx > 0) {
			if (dy > 0) {
				return approxAtan(0, 64, (dy << 8) / dx);
			}
			if (dy == 0) {
				return 0;
			}
			return 256 - approxAtan(0, 64, -(dy << 8) / dx);
		} else if (dx == 0) {
			if (dy > 0) {
				return 64;
			}
			if (dy == 0) {
				return 0;
			}
			return 192;
		} else if (dy > 0) {
			return 128 - approxAtan(0, 64, -(dy << 8) / dx);
		} else if (dy == 0) {
			return 128;
		} else {
			return approxAtan(128, 192, (dy << 8) / dx);
		}
	}
	
	// Integer square root, one result bit per step
	private static int isqrt(long value) {
		long result = 0;
		long bit = 32768;
		long shift = 15;
		do {
			long shiftOld = shift;
			shift = shiftOld - 1;
			long trial;
			// With bit = 2^shiftOld, trial is (2*result + bit)*bit, the growth from result^2 to
			// (result + bit)^2, so value keeps the remainder. The 16 steps cap the result at
			// 65535; 100 gives 10.
			if (value >= (trial = ((result << 1) + bit << (int) shiftOld))) {
				result += bit;
				value -= trial;
			}
		} while ((bit >>= 1) > 0);
		return (int) result;
	}
	
	private static void setAnimParams(int frameOffset, int newHudX, int newHudY, int newCellW, int newCellH, int newHudMode, int newHudStyle) {
		hudX = newHudX;
		hudY = newHudY;
		cellW = newCellW;
		cellH = newCellH;
		cellPitchX = newHudMode;
		cellPitchY = newHudStyle;
		
		readFrameHeader(frameOffset);
	}
	
	private static void readFrameHeader(int offset) {
		scriptFrame = 0;
		stageEnded = false;
		// frameTimer at 66 and drawnFrame at -1 let the next updateScript call draw frame 0 at once.
		frameTimer = 66;
		drawnFrame = -1;
		
		scriptReadPos = offset;
		frameCount = frameBytes[scriptReadPos++] & 0xff;
		frameCount |= (frameBytes[scriptReadPos++] & 0xff) << 8;
		frameCols = frameBytes[scriptReadPos++] & 0xff;
		frameCols |= (frameBytes[scriptReadPos++] & 0xff) << 8;
		frameRows = frameBytes[scriptReadPos++] & 0xff;
		frameRows |= (frameBytes[scriptReadPos++] & 0xff) << 8;
		// cellPitchX and cellPitchY are the cell pitch and cellW and cellH the filled size, so the clip
		// spans frameCols*cellPitchX by frameRows*cellPitchY.
		clipW = frameCols * cellPitchX;
		clipH = frameRows * cellPitchY;
	}
	
	private static void drawFrame(int track, int frameIndex) {
		// The track starts as the frame numbered frameIndex is drawn, with loop count 1 and
		// priority 50.
		if (scriptFrame == frameIndex) {
			playTrack(track, 1, 50);
		}
		graphics.setClip(hudX, hudY, clipW, clipH);
		if (scriptFrame >= frameCount) {
			stageEnded = true;
			drawnFrame = scriptFrame;
			scriptFrame--;
			return;
		}
		// Opcodes: 1 fills the whole area, 2 draws colour runs, 3 draws single cells at offsets
		int opcode = frameBytes[scriptReadPos++] & 0xff;
		switch (opcode) {
			case 1:
				// Read without & 0xff, so only byte values 0..127 give a non-negative index.
				graphics.setColor(palette[frameBytes[scriptReadPos++]]);
				graphics.fillRect(hudX, hudY, frameCols * cellPitchX, frameRows * cellPitchY);
				break;
			case 2:
				int remaining = frameBytes[scriptReadPos++] & 0xff | (frameBytes[scriptReadPos++] & 0xff) << 8;
				drawCol = 0;
				drawRow = 0;
				while (remaining-- > 0) {
					frameCmd = frameBytes[scriptReadPos++] & 0xff;
					// The top 2 bits pick palette[0..3]; the low 6 bits give a run of 0 to 63
					// cells.
					graphics.setColor(palette[frameCmd >> 6]);
					int runLength = frameCmd & 0x3f;
					// Runs wrap onto the next row. With frameCols 10, drawCol 8 and a run of 5, 2
					// cells end the row and 3 start the next, leaving drawCol 3. A run that
					// exactly fills the row also lands here, with rest 0.
					if (drawCol + runLength >= frameCols) {
						int spanW = frameCols - drawCol;
						graphics.fillRect(hudX + drawCol * cellPitchX, hudY + drawRow * cellPitchY, cellW * spanW, cellH);
						drawCol = 0;
						drawRow++;
						int rest = runLength - spanW;
						graphics.fillRect(hudX + drawCol * cellPitchX, hudY + drawRow * cellPitchY, cellW * rest, cellH);
						drawCol += rest;
						if (drawCol >= frameCols) {
							int overflow = drawCol - frameCols;
							drawCol = 0;
							drawRow++;
							graphics.fillRect(hudX + drawCol * cellPitchX, hudY + drawRow * cellPitchY, cellW * overflow, cellH);
							drawCol += overflow;
						}
					} else {
						graphics.fillRect(hudX + drawCol * cellPitchX, hudY + drawRow * cellPitchY, cellW * runLength, cellH);
						drawCol += runLength;
					}
				}
				break;
			case 3:
				remaining = frameBytes[scriptReadPos++] & 0xff | (frameBytes[scriptReadPos++] & 0xff) << 8;
				drawCol = 0;
				drawRow = 0;
				while (remaining-- > 0) {
					frameCmd = frameBytes[scriptReadPos++] & 0xff;
					graphics.setColor(palette[frameCmd >> 6]);
					// Here the low 6 bits are a column step from the previous cell, wrapping to
					// the next row at most once per byte.
					drawCol += frameCmd & 0x3f;
					if (drawCol >= frameCols) {
						drawCol -= frameCols;
						drawRow++;
					}
					graphics.fillRect(hudX + drawCol * cellPitchX, hudY + drawRow * cellPitchY, cellW, cellH);
				}
				break;
		}
		drawnFrame = scriptFrame;
		scriptFrame++;
		frameTimer = 0;
		if (scriptFrame >= frameCount) {
			stageEnded = true;
		}
	}
	
	private static void startScript(int scriptIndex, int newHudX, int newHudY, int newCellW, int newCellH, int newHudMode, int newHudStyle) {
		scriptOffset = scriptIndex;
		scriptStage = 0;
		scriptEnded = false;
		drawnScript = scriptOffset;
		drawnStage = -1;
		// scriptIndex is a byte offset into scriptTable; stage 0's offset sits in the 4 bytes
		// after the count byte.
		int entry = scriptOffset + (scriptStage << 2);
		int w1 = scriptTable[entry + 1] & 0xff;
		int w2 = w1 | (scriptTable[entry + 2] & 0xff) << 8;
		int w3 = w2 | (scriptTable[entry + 3] & 0xff) << 16;
		int w4 = w3 | (scriptTable[entry + 4] & 0xff) << 24;
		setAnimParams(w4, newHudX, newHudY, newCellW, newCellH, newHudMode, newHudStyle);
	}
	
	private static void advanceScript() {
		updateScript(0, -1);
	}
	
	private static void updateScript(int track, int frameIndex) {
		if (scriptEnded) {
			return;
		}
		// Draws only once frameTimer reaches 66. After a draw resets it to 0, two calls add 50
		// each and the third draws. The second test skips drawing while script, stage and last
		// drawn frame all match the current ones.
		if (frameTimer < 66 || (drawnStage == scriptStage && drawnScript == scriptOffset && drawnFrame == scriptFrame)) {
			frameTimer += 50;
			return;
		}
		drawFrame(track, frameIndex);
		if (!stageEnded) {
			return;
		}
		drawnStage = scriptStage;
		scriptStage++;
		// The script table at scriptOffset holds a count byte, then one 4-byte little-endian
		// frame offset per stage. The byte after the last offset names the stage to continue from;
		// a negative (signed) value ends the script.
		if (scriptStage >= scriptTable[scriptOffset]) {
			scriptStage = scriptTable[scriptOffset + (scriptStage << 2) + 1];
			if (scriptStage < 0) {
				drawnStage = -1;
				scriptEnded = true;
				return;
			}
		}
		int entry = scriptOffset + (scriptStage << 2);

		int w1 = scriptTable[entry + 1] & 0xff;

		int w2 = w1 | (scriptTable[entry + 2] & 0xff) << 8;

		int w3 = w2 | (scriptTable[entry + 3] & 0xff) << 16;

		int w4 = w3 | (scriptTable[entry + 4] & 0xff) << 24;

		readFrameHeader(w4);
	}
	
	private static int loadScript(String pakPath, int index) {
		// Skips reloading when the same pak name and entry were last loaded. currentPakName
		// must be non-null before the first call, since compareTo is called on it.
		if (currentPakName.compareTo(pakPath) == 0 && lastLoadedIndex == index) {
			return 1;
		}
		currentPakName = pakPath;
		lastLoadedIndex = index;
		try {
			frameBytes = null;
			scriptTable = null;
			System.gc();
			openPak(pakPath);
			openPack(index);
			// Two 32-bit little-endian lengths: the script table (scriptTable) first, then the
			// frame data (frameBytes).
			int l1 = packStream.read() & 0xff;
			int l2 = l1 | (packStream.read() & 0xff) << 8;
			int l3 = l2 | (packStream.read() & 0xff) << 16;
			int l4 = l3 | (packStream.read() & 0xff) << 24;
			int l5 = packStream.read() & 0xff;
			int l6 = l5 | (packStream.read() & 0xff) << 8;
			int l7 = l6 | (packStream.read() & 0xff) << 16;
			int l8 = l7 | (packStream.read() & 0xff) << 24;
			if (frameBytes != null) {
				frameBytes = null;
			}
			frameBytes = new byte[l8];
			if (scriptTable != null) {
				scriptTable = null;
			}
			scriptTable = new byte[l4];
			if (packStream.read(scriptTable, 0, l4) != l4) {
				lastLoadedIndex = -1;
				return -1;
			}
			System.gc();
			if (packStream.read(frameBytes, 0, l8) != l8) {
				lastLoadedIndex = -1;
				return -1;
			}
			System.gc();
			closePack();
			System.gc();
		} catch (Exception ex) {
			lastLoadedIndex = -1;
			ex.printStackTrace();
		}
		System.gc();
		return 1;
	}
	
	private static void showStatus(int i) {
		String s1;
		// 1 and 2 show fixed bonus amounts, other values below 14 show strings[19 + i], and 14 and
		// up show nothing.
		if (i != 1 && i != 2) {
			if (i >= 14) {
				return;
			}
			s1 = new String(strings[19 + i]);
		} else {
			s1 = new StringBuffer().append("+").append(i == 1 ? 750000 : 300000).toString();
		}
		showTextLine(s1, 5);
	}

	private static void showText(String text) {
		showTextLine(text, 2);
	}

	private static void showTextLine(String text, int style) {
		drawText(text, 0, 5, 64, style, 17);
	}
	
	private static int loadFont() {
		return loadFontData("/FONT.pak", 5);
	}
	
	private static int loadFontData(String pakPath, int count) {
		fontGlyphMaps = (short[][]) null;
		fontMetrics = (short[][]) null;
		if (fontGlyphMaps != null) {
			fontGlyphMaps = (short[][]) null;
		}
		fontGlyphMaps = new short[count][];
		if (fontMetrics != null) {
			fontMetrics = (short[][]) null;
		}
		fontMetrics = new short[count][3];
		openPak(pakPath);
		openPack(0);
		try {
			int i = 0;
			while (i < 5) {
				// Each record holds the glyph count, the highest mapped code, three metrics, then
				// one code per glyph, all 16-bit little-endian. The loop always reads 5 records,
				// so count must be at least 5.
				short glyphCount = (short) (packStream.read() & 0xff | ((packStream.read() & 0xff) << 8));
				if (fontGlyphMaps[i] != null) {
					fontGlyphMaps[i] = null;
				}
				fontGlyphMaps[i] = new short[(packStream.read() & 0xff | ((packStream.read() & 0xff) << 8)) + 1];
				for (int metricIndex = 0; metricIndex < 3; ++metricIndex) {
					// Metrics: [0] gap after each glyph, [1] line height, [2] advance for an
					// unmapped code.
					fontMetrics[i][metricIndex] = (short) (packStream.read() & 0xff | ((packStream.read() & 0xff) << 8));
				}
				for (int k = 0; k < fontGlyphMaps[i].length; ++k) {
					fontGlyphMaps[i][k] = -1;
				}
				for (int k = 0; k < glyphCount; ++k) {
					// The k-th listed code maps to glyph k; the rest stay -1.
					fontGlyphMaps[i][packStream.read() & 0xff | ((packStream.read() & 0xff) << 8)] = (short) k;
				}
				++i;
			}
		} catch (Exception ex) {
			return -1;
		}
		closePack();
		System.gc();
		return 1;
	}
	
	private static int drawText(String text, int fontId, int color, int x, int y, int align) {
		return drawTextColor(text, fontId, color, x, y, align, -1);
	}
	
	private static int drawTextColor(String text, int fontId, int color, int x, int y, int align, int marker) {
		return layoutAndDrawText(text.getBytes(), fontId, color, x, y, align, marker);
	}
	
	private static int drawTextBytes(byte[] bytes, int fontId, int color, int x, int y, int align) {
		return layoutAndDrawText(bytes, fontId, color, x, y, align, -1);
	}
	
	private static int layoutAndDrawText(byte[] bytes, int fontId, int color, int x, int y, int align, int marker) {
		if (bytes.length == 0) {
			return 0;
		}
		short[] glyphMap = fontGlyphMaps[fontId];
		short[] metrics = fontMetrics[fontId];
		int lineW = 0;
		int startX = x;
		int glyphIndex = 0;
		fontSprite.imageId = color;
		fontSprite.setSequence(fontId);
		int totalH = metrics[1];
		for (int k = 0; k < bytes.length; k++) {
			if ((bytes[k] & 0xff) == 10) {
				totalH += metrics[1];
			}
		}
		// 0x20 puts the block's bottom at y and 0x2 centres it vertically; 0x8 ends each line at x
		// and 0x1 centres it. Each newline adds one line height, metrics[1].
		if ((align & 0x20) != 0) {
			y -= totalH;
		} else if ((align & 0x2) != 0) {
			y -= totalH >> 1;
		}
		int pos = 0;
		while (pos < bytes.length) {
			// The first pass measures the line up to a newline, so the alignment offset is known
			// before drawing.
			lineW = 0;
			int scanPos = pos;
			int ch;
			do {
				ch = bytes[scanPos] & 0xff;
				// Codes beyond the map become '?' (0x3f), so the map must reach index 63.
				if (ch >= glyphMap.length || ch < 0) {
					ch = 0x3f;
				}
				if (glyphMap[ch] >= 0) {
					fontSprite.setFrame(glyphMap[ch]);
					lineW += fontSprite.frameWidth + metrics[0];
				} else if (ch != 10) {
					lineW += metrics[2];
				}
				scanPos++;
			} while (ch != 10 && scanPos < bytes.length);
			int lineX = startX;
			if ((align & 0x8) != 0) {
				lineX -= lineW - 1;
			} else if ((align & 0x1) != 0) {
				lineX -= lineW >> 1;
			}
			int cur;
			do {
				cur = bytes[pos++] & 0xff;
				if (cur >= glyphMap.length || cur < 0) {
					cur = 0x3f;
				}
				if (glyphMap[cur] >= 0) {
					fontSprite.setFrame(glyphMap[cur]);
					if (!drawTitle) {
						if (marker != -1) {
							if (glyphIndex == marker) {
								fontSprite.imageId = 6;
							} else {
								fontSprite.imageId = color;
							}
							fontSprite.draw(lineX, y);
						} else {
							fontSprite.draw(lineX, y);
						}
					} else if (glyphIndex < chimeDone.length) {
						if (chimeDone[glyphIndex] || glyphIndex == chimeIndex - 1) {
							fontSprite.imageId = 5;
						} else {
							fontSprite.imageId = 7;
						}
						// pos has already moved past this byte, so the glyph from byte chimeIndex
						// - 1 shows only while messageVisible is set. In this mode glyphs numbered at or
						// past chimeDone.length are not drawn.
						if (pos != chimeIndex || pos == chimeIndex && messageVisible) {
							fontSprite.draw(lineX, y);
						}
					}
					// Counts drawn glyphs across all lines; unmapped codes don't count, so marker
					// and chimeDone index glyphs, not bytes.
					glyphIndex++;
					lineX += fontSprite.frameWidth + metrics[0];
				} else {
					lineX += metrics[2];
				}
			} while (cur != 10 && pos < bytes.length);
			y += metrics[1];
		}
		// The last line's width without its trailing gap.
		return lineW - metrics[0];
	}
	
	private static void stopAndReleasePlayers() {
		try {
			if (audioPlayers != null) {
				for (int playerIndex = 0; playerIndex < 13; playerIndex++) {
					if (audioPlayers[playerIndex] == null) {
						continue;
					}
					// A stopped player returns to PREFETCHED, so it is
					// deallocated before close.
					if (audioPlayers[playerIndex].getState() == Player.STARTED) {
						audioPlayers[playerIndex].stop();
					}
					if (audioPlayers[playerIndex].getState() == Player.PREFETCHED) {
						audioPlayers[playerIndex].deallocate();
					}
					audioPlayers[playerIndex].close();
					audioPlayers[playerIndex] = null;
				}
			}
		} catch (Exception ex) {

		}
	}
	
	private static void loadTrack(int index) {
		if (index < 0 || index > 13) {
			return;
		}
		if (audioPlayers == null) {
			int MUSIC_MAX = 13;
			audioPlayers = new Player[MUSIC_MAX];
		}
		if (audioPlayers[index] != null) {
			return;
		}
		openPak("/BGM.pak");
		byte[] buf = loadMidi(index, null);
		try {
			InputStream stream = new ByteArrayInputStream(buf);
			audioPlayers[index] = Manager.createPlayer(stream, "audio/midi");
			audioPlayers[index].realize();
		} catch (Exception e) {
		}
		System.gc();
	}
	
	private static void playTrack(int track, int loops, int priority) {
		if (!soundEnabled && currentTrack != track) {
			currentTrack = track;
		}
		// Returns when sound is off, the track is outside 0..12, or that track is already playing
		// (400 is Player.STARTED).
		if (!soundEnabled || track < 0 || track >= 13 || currentTrack == track && audioPlayers != null && audioPlayers[currentTrack] != null && audioPlayers[currentTrack].getState() == 400) {
			return;
		}
		if (audioPlayers == null || audioPlayers[track] == null) {
			loadTrack(track);
		}
		if (audioPlayers == null) {
			System.out.println("_musics = ===NULL");
			return;
		}
		try {
			for (int i = 0; i < 13; i++) {
				System.out.println("BGM_MAX= " + 13);
				if (audioPlayers[i] == null) {
					continue;
				}
				if (audioPlayers[i].getState() == Player.STARTED) {
					// A playing track with higher priority is left alone
					if (priority < trackCount) {
						return;
					}
					audioPlayers[i].stop();
				}
				// Every other player is closed, so at most the requested one stays allocated.
				if (i != track) {
					if (audioPlayers[i].getState() == Player.PREFETCHED) {
						audioPlayers[i].deallocate();
					}
					audioPlayers[i].close();
					audioPlayers[i] = null;
				}
			}
			System.gc();
			trackCount = priority;
			VolumeControl volume = (VolumeControl) audioPlayers[track].getControl("VolumeControl");
			// Set on every start; VolumeControl takes 0 to 100.
			volume.setLevel(savedLevel);
			audioPlayers[track].setLoopCount(loops);
			audioPlayers[track].start();
			currentTrack = track;
		} catch (Exception e) {
		}
	}
	
	private static void closeAllPlayers() {
		try {
			if (audioPlayers == null) {
				return;
			}
			for (int i = 0; i < 13; i++) {
				if (audioPlayers[i] == null) {
					continue;
				}
				audioPlayers[i].close();
				audioPlayers[i] = null;
			}
		} catch (Exception ex) {

		}
	}
	
	static boolean openPak(String pakPath) {
		// Compared by reference: each literal such as "/MATH.pak" is one interned String, so
		// repeated opens return early, while an equal String built at run time rereads the header.
		if (pakPath == packPath) {
			return true;
		}
		packPath = pakPath;
		try {
			packStream = new DataInputStream(packPath.getClass().getResourceAsStream(pakPath));
			packEntryCount = packStream.read() & 0xff | (packStream.read() & 0xff) << 8;
			// A 16-bit count, then one 32-bit little-endian offset per entry; 3 entries give 2 +
			// 12 = 14 bytes.
			headerSize = 2 + (packEntryCount << 2);
			entryOffsets = new int[packEntryCount];
			entrySizes = new int[packEntryCount];
			for (int i = 0; i < packEntryCount; i++) {
				int offset = packStream.read() & 0xff | (packStream.read() & 0xff) << 8
						| (packStream.read() & 0xff) << 16 | (packStream.read() & 0xff) << 24;
				entryOffsets[i] = offset;
				if (i != 0) {
					// Sizes come from the next offset, so the last entry's size stays 0.
					entrySizes[i - 1] = entryOffsets[i] - entryOffsets[i - 1];
				}
			}
			packStream.close();
			packStream = null;
			System.gc();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

    private static Image backBuffer;
    private static boolean started = false;
    static boolean inputLocked;
    static Sprite mainSprite;
    static Sprite auxSprite;
    static boolean titleShown;
    static int menuTop;


    // === Core methods (lifecycle / init) ===
    /**
     * Read the bytes of an asset pack entry by index.
     *
     * @param index Entry index within the pak archive.
     * @param buffer       Target buffer; allocated if null.
     * @return Populated buffer, or null if the index is out of range.
     */
    private static byte[] loadMidi(int index, byte[] buffer) {
        // packEntryCount holds the entry count of the open pack and bounds the index.
        if (index < 0 || index >= packEntryCount) return null;
        // Every read reopens the pack and skips from the start, so reading costs grow with the
        // entry's offset.
        openPack(index);
        try {
            // A caller-supplied buffer is filled only up to its own length. Read errors are
            // swallowed and the buffer is still returned.
            if (buffer == null) buffer = new byte[entrySizes[index]];
            packStream.readFully(buffer);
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
        if (index < 0 || index >= packEntryCount) return;
        try {
            InputStream stream = packPath.getClass().getResourceAsStream(packPath);
            packStream = new DataInputStream(stream);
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
            // skipBuffer is used as the scratch buffer, so it must hold at least 256 bytes. For a
            // skip of 600 this makes two 256-byte reads and one of 88.
            for (; count > 256; count -= 256) {
                packStream.readFully(skipBuffer, 0, 256);
            }
            if (count > 0) packStream.readFully(skipBuffer, 0, count);
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Close the current asset pack stream.
     */
    static void closePack() {
        try {
            packStream.close();
            packStream = null;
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
        if (appHidden) {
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
                updateFrontEnd();
            } else if (gameState <= 104 && gameState != 90 && gameState != 89 && gameState != 91) {
                updateTable();
            } else {
                updateMinigames();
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
            keyStates[i] = 0;
        }
    }

    protected final void keyPressed(int keyId) {
        keyCode = mapKeyCode(keyId);
        if (keyStates[keyCode] > 0) return;
        // A new press marks every key still held as released, so only one key counts as held at a
        // time. keyCodeRight keeps the pressed key's old value, which is zero or negative here.
        for (keyCodeRight = keyStates[keyCode], keyCodeFire = 0; keyCodeFire < 25; keyCodeFire++) {
            if (keyStates[keyCodeFire] > 0) keyStates[keyCodeFire] *= -1;
        }
        // Restores the pressed key's own slot, then forces it to exactly 1. A press in the same
        // frame as a release of that key overwrites the negative release mark.
        keyStates[keyCode] = keyCodeRight;
        if (keyStates[keyCode] < 0) keyStates[keyCode] = 0;
        if (keyStates[keyCode] < 126) keyStates[keyCode]++;
    }

    protected final void keyReleased(int keyId) {
        keyCode = mapKeyCode(keyId);
        if (keyStates[keyCode] > 0) keyStates[keyCode] *= -1;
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
        // A local index, so that a key event on another thread does not move the scan.
        for (int keyCode = 0; keyCode < 25; keyCode++) {
            statusBytes[keyCode] = keyStates[keyCode];
            if (keyStates[keyCode] != 0) {
                if (keyStates[keyCode] < 0) {
                    // A release stays visible in the snapshot for one frame only, then the key
                    // goes idle.
                    keyStates[keyCode] = 0;
                } else if (keyStates[keyCode] < 126) {
                    keyStates[keyCode]++;
                    // Keys 13 and up (the soft keys) are turned into a release after a single held
                    // frame. They act as one-shot presses even while physically held down.
                    if (keyCode >= 13) keyStates[keyCode] = (byte) (keyStates[keyCode] * -1);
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

    private static void drawActorLayer() {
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
    private static void updateMinigameIntro() {
        if (pauseIfRequested(90)) return;
        // actionLock steps through the sequence; it only advances, except that fire release jumps
        // to 5.
        switch (actionLock) {
            case 0:
                fillTitleBar(0x600000);
                fillHeader(0x600000);
                drawDiagonalPattern(0);
                graphics.fillRect(5, 72, 118, 12);
                drawText(getText(150), 0, 5, 64, 78, 3);
                // afterIntroState 129 or 132 picks which clip is started.
                if (afterIntroState == 129) {
                    loadScript("/VIDEO_BASIC.pak", 0);
                    startScript(480, 20, 4, 1, 1, 1, 1);
                } else if (afterIntroState == 132) {
                    loadScript("/VIDEO_BASIC.pak", 0);
                    startScript(504, 20, 4, 1, 1, 1, 1);
                }
                actionLock = 1;
                break;
            case 1:
                advanceScript();
                if (scriptEnded) actionLock = 2;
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
                titleCycleMs = 0;
                actionLock = 4;
                break;
            case 4:
                fillHeader(0x600000);
                graphics.setClip(0, 0, 128, 37);
                if (isReady() || statusBytes[5] < 0) actionLock = 5;
                break;
            case 5:
                gameState = 125;
                break;
        }
        showLeftText(new String(strings[78]));
        showSoftKeyText(" ", false);
        continueFlag = false;
    }

    // === Game flow: Start screen ===
    private static void updateStartScreen() {
        levelIndex = 0;
        fadeStart = currentTime;
        // -1 keeps the previously queued event, which then picks the title text from strings[111 +
        // queuedEvent].
        if (pendingMinigame != -1) {
            queuedEvent = (byte) pendingMinigame;
        }
        fillHeader(0x600000);
        drawFrame(true);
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
    private static void updateMinigameTitleWait() {
        if (pauseIfRequested(125)) return;
        // Moves on after 5 s or on fire release.
        if ((currentTime - fadeStart > 5000 || statusBytes[5] < 0)) {
            fillHeader(0x600000);
            startScript(bestPlayer, 20, 4, 1, 1, 1, 1);
            gameState = 122;
            fadeStart = currentTime;
        }
    }

    // === Game flow: Load ===
    private static void updateMinigameLoad() {
        if (pauseIfRequested(122)) return;
        if (continueFlag) {
            fillHeader(0x600000);
        }
        advanceScript();
        if (stageEnded) gameState = afterIntroState;
        fadeStart = -1;
        continueFlag = false;
    }

    // === Game flow: Result ===
    private static void updateMinigameResult() {
        // The current step is saved when interrupted and restored on the next continue.
        if (pauseIfRequested(89)) {
            pendingScript = levelIndex;
            return;
        }
        if (continueFlag) {
            levelIndex = pendingScript;
            pendingScript = 0;
            continueFlag = false;
        }
        // levelIndex is the step counter of the result sequence here, not a level.
        switch (levelIndex) {
            case 0:
                doubleScore = false;
                if (flashOn) {
                    levelIndex++;
                    if (pendingMinigame == 0) {
                        doubleScore = markFlag(6, false);
                        fillHeader(0x600000);
                        if (!doubleScore) {
                            drawText(new String(strings[38]) + " " + new String(strings[48]) + "\n" + new String(strings[40]), 0, 5, 64, 11, 17);
                        } else {
                            drawText(new String(getText(142)) + "\n" + new String(getText(143)), 0, 5, 64, 11, 17);
                        }
                    } else if (pendingMinigame == 1) {
                        doubleScore = markFlag(5, false);
                        fillHeader(0x600000);
                        if (!doubleScore) {
                            drawText(new String(strings[38]) + " " + new String(strings[47]) + "\n" + new String(strings[40]), 0, 5, 64, 11, 17);
                        } else {
                            drawText(new String(getText(142)) + "\n" + new String(getText(143)), 0, 5, 64, 11, 17);
                        }
                    } else {
                        doubleScore = false;
                        levelIndex = 2;
                    }
                } else {
                    if (pendingMinigame == 0) {
                        loadDoubleScore(6);
                    } else if (pendingMinigame == 1) {
                        loadDoubleScore(5);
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
                currentText += "\n" + formatLong((doubleScore ? scoreCounters[5] * 2L : scoreCounters[5]));
                drawText(currentText, 0, 5, 64, 11, 17);
                levelIndex++;
                fadeStart = currentTime;
                return;
            case 3:
                loadScript("/VIDEO_BASIC.pak", 0);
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
                        drawTable(false);
                    } else {
                        gameState = 63;
                        graphics.setClip(0, 0, SCRW, SCRH);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 128, 151);
                        fillTitleBar(0x600000);
                    }
                    pendingMinigame = -1;
                    showLeftText(new String(strings[77]));
                    showSoftKeyText(" ", false);
                    introDone = true;
                    // The reward is paid once and then zeroed. For example, 50000 with doubleScore
                    // paid is 100000.
                    addScore(scoreCounters[5] * (doubleScore ? 2 : 1), 0);
                    scoreSlot = 0;
                    scoreCounters[5] = 0;
                }
                return;
        }
    }

    // === Lives display ===
    private static void drawLives(int lives) {
        // Always three boxes. Values above 3 fill all three, and zero or less fill none.
        for (int i = 0; i < 3; i++) {
            graphics.setColor(0x600000);
            graphics.drawRect(3 + i * 6, 4, 4, 4);
            graphics.setColor(0xff600d);
            if (i < lives) graphics.fillRect(4 + i * 6, 5, 3, 3);
        }
    }

    // === Stage / level management ===
    private static void loadBuildingGameStep(int stage) {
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
                    minigameActors = new Sprite[2];
                    actorTime = new long[2];
                    minigameActors[0] = playerSprite;
                    minigameActors[1] = bulletSprite;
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
                loadAnim(5, 7);
                return;
            case 2:
                loadImage(SPRITE_PAK, 16, 12, 0);
                return;
            case 3:
                if (!continueFlag) {
                    cursorMenu.setAnimBank(5);
                    cursorMenu.imageId = 16;
                    cursorMenu.setSequence(1);
                    ballMenu.setAnimBank(5);
                    ballMenu.imageId = 16;
                    ballMenu.setSequence(0);
                    for (int i = 0; i < 2; i++) {
                        minigameActors[i].setAnimBank(5);
                        minigameActors[i].imageId = 16;
                    }
                    return;
                } else {
                    cursorMenu.setAnimBank(5);
                    cursorMenu.imageId = 16;
                    // On continue, the animation and frame saved when updateBuildingGame was interrupted
                    // are restored.
                    cursorMenu.setSequence(heroLevel);
                    cursorMenu.setFrame(heroHealth);
                    return;
                }
            case 4:
                if (continueFlag) {
                    gameState = 133;
                    continueFlag = false;
                } else {
                    showLeftText(new String(strings[77]));
                    showSoftKeyText(" ", false);
                    loadScript("/VIDEO_BASIC.pak", 0);
                    bestPlayer = 510;
                    currentText = null;
                    System.gc();
                    // A fresh start goes through the intro states first and reaches the game (133)
                    // through afterIntroState.
                    gameState = 121;
                    afterIntroState = 133;
                    scoreSlot = 5;
                }
                pendingMinigame = 1;
                break;
        }
    }

    // === Game field state machine ===
    private static void updateBuildingGame() {
        if (pauseIfRequested(133)) {
            // Saves the player's animation and frame so a continue can restore them.
            heroLevel = cursorMenu.sequence;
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
        ballMenu.draw(0, 2);
        if (ballMenu.ended) {
            ballMenu.setSequence(0);
            if (!flashOn) idleCount++;
        }
        cursorMenu.draw(0, 2);
        if (cursorMenu.ended) {
            // Turning states 3 and 4 settle to facing 0 or 1 once the turn animation ends.
            if (dirState == 3) dirState = 0;
            if (dirState == 4) dirState = 1;
            cursorMenu.setSequence(dirState == 0 ? 1 : 4);
        }
        long now = currentTime;
        for (int i = 0; i < 2; i++) {
            // dirs value 3 means the actor is idle. A spawn also needs at least 500 ms since the
            // last one, whatever the tier.
            if (!flashOn && dirs[i] == 3 && lastSpawn + (12000 >> (int) spawnDelay) < now && lastSpawn + 500 < now) {
                byte direction = pickDirection((byte) randomRange(0, 2));
                dirs[i] = direction;
                lampStates[i] = true;
                blocked[i] = false;
                actorTime[i] = now;
                if (direction == 0) {
                    minigameActors[i].setSequence(9);
                } else if (direction == 1) {
                    minigameActors[i].setSequence(10);
                }
                lastSpawn = now;
                // Ends the loop, so at most one actor starts per frame.
                i = 2;
            }
        }
        // Left starts a turn toward side 0 and right a turn toward side 1. Each is accepted only
        // while the opposite idle animation is playing.
        if (statusBytes[3] > 0 && dirState != 0 && cursorMenu.sequence == 4) {
            cursorMenu.setSequence(6);
            dirState = 3;
        } else if (statusBytes[4] > 0 && dirState != 1 && cursorMenu.sequence == 1) {
            cursorMenu.setSequence(3);
            dirState = 4;
        }
        for (int j = 0; j < 2; j++) {
            if (lampStates[j]) {
                // Warning phase before the actor moves: 6000 >> tier gives 3000, 1500 or 375 ms.
                if (actorTime[j] + (6000 >> (int) spawnDelay) >= now) continue;
                lampStates[j] = false;
            } else {
                if (dirs[j] >= 3) continue;
                minigameActors[j].draw(0, 2);
                // The hit test runs on frame 7 of the actor's animation and only until the actor
                // is blocked.
                if (minigameActors[j].getFrame() == 7 && !blocked[j]) checkHit(j);
                if (!minigameActors[j].ended) continue;
                dirs[j] = 3;
                lampStates[j] = false;
                // Only an actor that finished without hitting the player counts toward the 20
                // needed to win.
                if (!blocked[j]) {
                    actionArg++;
                    addScore(50000L, scoreSlot);
                    addScore(5000L, 3);
                }
                ballMenu.setSequence(0);
                idleCount = 0;
                blocked[j] = false;
            }
        }
        if (actionArg >= 20 || lives <= 0) {
            if (actionArg >= 20) {
                dx = 0;
                flashOn = true;
            } else if (lives == 0) {
                flashOn = false;
                dx = 1;
            }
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
        if (dirState == dirs[index] || dirState - 3 == dirs[index] && cursorMenu.getFrame() >= 9 && cursorMenu.sequence != 5 && cursorMenu.sequence != 2) {
            lives--;
            cursorMenu.setSequence(dirState != 0 && dirState != 3 ? 5 : 2);
            // Both actors are marked so the one in play scores nothing and cannot hit twice before
            // it finishes.
            blocked[0] = true;
            blocked[1] = true;
        }
    }
	
	
	private static void unloadLevel() {
		if (pauseIfRequested(134))
		{
			return;
		}
		continueFlag = false;
		if (currentTime - stateStartTime < 1000L)
		{
			return;
		}
		if (dx >= 0)
		{
			unloadAnim(5);
			cursorMenu.release();
			ballMenu.release();
			playerSprite.release();
			bulletSprite.release();
			effectSprite.release();
			bonusSprite.release();
			unloadImage(16);
			System.gc();
			fillHeader(0x600000);
			dy = 498;
			if (dx == 0)
			{
				dy = 492;
			}
			startScript(dy, 20, 4, 1, 1, 1, 1);
			dx = -1;
		} else
		{
			advanceScript();
			if (scriptEnded)
			{
				levelIndex = 0;
				gameState = 89;
				handleStep(1);
			}
		}
		for (int i = 0; i < 2; i++)
		{
			dirs = null;
			lampStates = null;
			blocked = null;
			actorTime = null;
			minigameActors = null;
		}

	}
	private static void loadShooterGameStep(int stage) {
		switch (stage)
		{
		case 0:
			System.gc();
			try
			{
				Thread.sleep(300L);
			}
			catch (Exception exception) { exception.printStackTrace(); }
			// Enemy sprites are created only on a fresh start. Stage 3 configures the existing
			// elements.
			if (!continueFlag)
			{
				enemySprites = new Sprite[4];
				for (int i = 0; i < 4; i++)
				{
					enemySprites[i] = new Sprite();
					
				}

			}
			break;
		case 1:
			loadAnim(6, 4);
			break;
		case 2:
			loadImage(SPRITE_PAK, 15, 8, 0);
			break;
		case 3:
			if (!continueFlag)
			{
				if (bulletSprite == null)
				{
					bulletSprite = new Sprite();
				}
				bulletSprite.setAnimBank(6);
				bulletSprite.imageId = 15;
				bulletSprite.setSequence(0);
				if (enemySprites == null)
				{
					enemySprites = new Sprite[4];
				}
				for (int i = 0; i < 4; i++)
				{
					enemySprites[i].setAnimBank(6);
					enemySprites[i].imageId = 15;
					enemySprites[i].setSequence(4 + i);
					enemyActive[i] = false;
				}

				if (playerSprite == null)
				{
					playerSprite = new Sprite();
				}
				playerSprite.setAnimBank(6);
				playerSprite.imageId = 15;
				playerSprite.setSequence(1);
				killCount = 0;
				// 36 bullets against 30 required kills leaves 6 spare shots.
				bulletsLeft = 36;
				spawnTime = -1L;
				difficulty = 2;
			}
			break;
		case 4:
			if (continueFlag)
			{
				gameState = 130;
				continueFlag = false;
			} else
			{
				showLeftText(new String(strings[77]));
				showSoftKeyText(" ", false);
				loadScript("/VIDEO_BASIC.pak", 0);
				bestPlayer = 510;
				currentText = null;
				System.gc();
				gameState = 121;
				afterIntroState = 130;
				flashOn = false;
				lives = 3;
				priceMultiplier = 5;
			}
			tickCount = 0;
			break;
		}
	}
	private static void updateShooterGame() {
		if (pauseIfRequested(130))
		{
			return;
		}
		// A negative spawnTime, set by stage 3, marks the first frame of a fresh round. Both the
		// difficulty clock and the spawn timer start here.
		if (spawnTime < 0L)
		{
			spawnTime = currentTime;
			lastShotTime = spawnTime;
		}
		int elapsed = (int)(currentTime - spawnTime);
		if (keyStates[3] > 0)
		{
			if (!firing && tryFire())
			{
				playerSprite.setSequence(2);
				fireShot();
			}
		} else
			if (keyStates[4] > 0)
			{
				if (!firing && tryFire())
				{
					playerSprite.setSequence(3);
					fireShot();
				}
			} else
			{
				// Firing stays latched until both fire keys are released, so holding a key fires
				// only once.
				firing = false;
			}
		// Spawn interval is 500 << difficulty ms: 2000 ms at difficulty 2, 1000 ms at 1, and 500
		// ms from 12 s on. No enemies spawn once lives reach 0.
		if (currentTime - (500 << difficulty) > lastShotTime && lives > 0)
		{
			lastShotTime = currentTime;
			spawnEnemy();
		}
		// Difficulty is recomputed from elapsed time every frame: over 8000 ms gives 1, over 12000
		// ms gives 0.
		difficulty = 2;
		if (elapsed > 8000)
		{
			difficulty = 1;
		}
		if (elapsed > 12000)
		{
			difficulty = 0;
		}
		updateHud();
		// 30 kills wins. dx = 0 later selects the winning script in updateResults.
		if (killCount >= 30)
		{
			dx = 0;
			flashOn = true;
		} else
		{
			dx = 1;
		}
		if (flashOn || lives <= 0)
		{
			// On a loss, the state change waits for the player's action-12 animation to finish. A
			// win switches at once.
			if (flashOn || !flashOn && playerSprite.sequence == 12 && playerSprite.ended)
			{
				stateStartTime = currentTime;
				gameState = 131;
			}
		}
	}
	private static boolean tryFire() {
		if (bulletsLeft > 0 && lives > 0)
		{
			firing = true;
			// A bullet is spent even when fireShot then finds no active enemy in the chosen lanes.
			bulletsLeft--;
			playTrack(11, 1, 100);
			return true;
		} else
		{
			return false;
		}
	}
	private static void spawnEnemy() {
		int tries = 0;
		int slot = randomRange(0, 4);
		// look for a free slot at random, giving up after four more picks
		do
		{
			if (!enemyActive[slot])
			{
				break;
			}
			slot = randomRange(0, 4);
		} while (++tries != 4);
		if (tries<4)
		{
			enemyActive[slot] = true;
			enemySprites[slot].setSequence(4 + slot);
		}
	}
	private static void updateHud() {
		if (lives > 0)
		{
			bulletSprite.draw(0, 2);
		}
		for (int i = 0; i < 4; i++)
		{
			if (enemyActive[i] && lives > 0)
			{
				enemySprites[i].draw(0, 2);
				if (enemySprites[i].ended)
				{
					// An approach animation (action 4 + slot) that runs to its end kills the
					// player.
					if (enemySprites[i].sequence < 8)
					{
						playerSprite.setSequence(12);
						lives = 0;
					}
					enemyActive[i] = false;
				}
			}
		}

		drawText((new StringBuffer()).append("").append(bulletsLeft).toString(), 2, 5, 6, 28, 3);
		drawText((new StringBuffer()).append("").append(30 - killCount).toString(), 2, 5, 123, 28, 3);
		playerSprite.draw(0, 2);
		if (playerSprite.ended && lives > 0)
		{
			playerSprite.setSequence(1);
		}
	}
	private static void fireShot() {
		int lowBound = 0;
		int i = 2;
		int distance = -1;
		int rawDistance = -1;
		// Action 3 aims at slots 2 and 3, and any other action at slots 0 and 1. The active enemy
		// with the highest frame is hit, and on a tie the lower slot wins.
		if (playerSprite.sequence == 3)
		{
			lowBound = 2;
			i = 4;
		}
		for (int j = lowBound; j < i; j++)
		{
			if (enemyActive[j]
					&& enemySprites[j].getFrame() > distance)
			{
				distance = enemySprites[j].getFrame();
				rawDistance = j;
			}
		}

		if (rawDistance > -1)
		{
			killCount++;
			// Actions 8 + slot are dying animations. updateHud frees a slot when one finishes
			// without costing a life.
			enemySprites[rawDistance].setSequence(8 + rawDistance);
			addScore(100000 * (doubleScore ? 2 : 1), priceMultiplier);
			addScore(1000 * (doubleScore ? 2 : 1), 3);
		}
	}
	private static void updateResults() {
		if (pauseIfRequested(131))
		{
			return;
		}
		continueFlag = false;
		// Teardown waits 1000 ms after the state change.
		if (currentTime - stateStartTime < 1000L)
		{
			return;
		}

		if (dx >= 0)
		{
			unloadAnim(6);
			playerSprite.release();
			bulletSprite.release();
			enemySprites = null;
			unloadImage(15);
			System.gc();
			if (flashOn)
			{
				// Each leftover bullet is worth 500000. For example, 4 bullets left adds 2000000
				// before the flat win bonus.
				addScore(500000 * bulletsLeft, priceMultiplier);
				addScore(5000 * bulletsLeft, 3);
				addScore(0x16e360, priceMultiplier);
				addScore(15000, 3);
			}
			fillHeader(0x600000);
			dy = 474;
			if (dx == 0)
			{
				dy = 468;
			}
			startScript(dy, 20, 4, 1, 1, 1, 1);
			// dx = -1 means the script has started, so later calls only advance it.
			dx = -1;
			return;
		}
		advanceScript();
		if (scriptEnded)
		{
			levelIndex = 0;
			gameState = 89;
			handleStep(0);
		}
	}
	private static void initFlags() {
		// This runs only once. Flags 1, 2, 4 and 6 are always off, and flag 3 follows
		// IgpController.enabled.
		if (menuEntryEnabled != null)
		{
			return;
		}
		menuEntryCount = 9;
		menuEntryEnabled = new boolean[menuEntryCount];
		for (int index = 0; index < menuEntryCount; index++)
		{
			menuEntryEnabled[index] = true;
		}
		if (!IgpController.enabled)
		{
			menuEntryEnabled[3] = false;
		}
		menuEntryEnabled[2] = false;
		menuEntryEnabled[6] = false;
		menuEntryEnabled[4] = false;
		menuEntryEnabled[1] = false;
	}
	static int timer;
	static int counter;
	static byte priceMultiplier;

	static 
	{
		menuEntryCount = 0;
		menuSecondEntry = 1;
		menuThirdEntry = 2;
		menuRow = 0;
	}
    static int auxIndex;

    // Advances the running event script by one step
    private static void stepStageEvent() {
        // Runs one step of the event in actionArgs[0], with actionArgs[1] as the step index. Most
        // steps arm fadeTime 2000 ms ahead, but only the steps that test it actually wait; the
        // others advance on the next call. Events with no case here, such as 1, 2, 12 and 13, do
        // nothing.
        stateSwitch: switch (actionArgs[0]) {
            case 0:
                extraBallGiven = false;
                // A negative keyStates[5] skips the intro. Jumping to step 12 with actionArgs[3]
                // already at 2 satisfies both later gates, so the event ends as soon as scriptEnded
                // is set.
                if (keyStates[5] < 0 && actionArgs[1] < 11) {
                    actionArgs[3] = 2;
                    actionArgs[1] = 12;
                    addIndexed(getText(204), false, 1);
                    scrollDir = 74;
                }
                // actionArgs[4] sequences the title. At 0 it requests texts 102 and 103, at 1 it
                // draws the bar until isReady() reports true, and only above 1 does the timed
                // counter below start.
                if (actionArgs[4] == 0) {
                    getText(102);
                    getText(103);
                    actionArgs[4]++;
                } else if (actionArgs[4] == 1) {
                    fillTitleBar(6291456);
                    if (isReady()) {
                        actionArgs[4]++;
                    }
                }
                // The sign of the difference decides, not a direct comparison of the two times, so
                // the test stays right even if the values wrap; every deadline check in this
                // method uses this form. Once the title is ready (actionArgs[4] > 1), each elapsed
                // 3000 ms bumps actionArgs[3], and the prompt is only added on the first bump.
                if (currentTime - fadeTime >= 0L && actionArgs[4] > 1) {
                    if (actionArgs[3] <= 0) {
                        addTaggedExtra(getText(132), true, false, false, true);
                    }
                    actionArgs[3]++;
                    fadeTime = currentTime + 3000L;
                }
                // Step order for this event: negative steps scroll scrollDir in by 4 up to 74.
                // Steps 0–10 wait for the first counter tick. Step 11 waits for the second tick
                // and adds text 204. Step 12 waits for scriptEnded and then hands over to event 4.
                if (actionArgs[1] >= 12 && scriptEnded) {
                    resetPhase();
                    setPhase(0);
                    introDone = true;
                    enterState(4);
                    return;
                }
                if (actionArgs[1] >= 11) {
                    if (actionArgs[3] > 1) {
                        addIndexed(getText(204), false, 1);
                        actionArgs[1] = 12;
                        return;
                    }
                    break;
                }
                if (actionArgs[1] >= 0) {
                    if (actionArgs[3] > 0) {
                        actionArgs[1] = 11;
                        return;
                    }
                    break;
                }
                if (currentTime - fadeStart > 500L) {
                    setResult(1, 80, 16777215);
                    startShake(3, 3, 500);
                }
                scrollDir += 4;
                if (scrollDir >= 74) {
                    scrollDir = 74;
                    actionArgs[1] = 0;
                    return;
                }
                break;
            case 3:
                // This is the same skip as in event 0, but it lands on step 11, so only the second
                // counter tick is still needed before event 8.
                if (keyStates[5] < 0 && actionArgs[1] < 11) {
                    actionArgs[1] = 11;
                    actionArgs[3] = 2;
                    scrollDir = 74;
                }
                if (actionArgs[4] == 0) {
                    getText(104);
                    getText(105);
                    actionArgs[4]++;
                } else if (actionArgs[4] == 1) {
                    fillTitleBar(6291456);
                    if (isReady()) {
                        actionArgs[4]++;
                    }
                }
                if (currentTime - fadeTime >= 0L && actionArgs[4] > 1) {
                    if (actionArgs[3] == 0) {
                        addTaggedExtra(getText(121), true, false, false, true);
                    }
                    actionArgs[3]++;
                    fadeTime = currentTime + 2500L;
                }
                // Step order here runs the other way. Negative steps scroll scrollDir out by 4
                // down to 0. Steps 0–9 each just count one call. Step 10 scrolls back in past 74,
                // and step 11 waits for actionArgs[3] to reach 2 before moving to event 8.
                if (actionArgs[1] >= 11) {
                    if (actionArgs[3] >= 2) {
                        resetPhase();
                        enterState(8);
                        return;
                    }
                    break;
                }
                if (actionArgs[1] >= 10) {
                    if (currentTime - fadeStart > 500L) {
                        addTaggedExtra(getText(121), true, false, false, true);
                        setResult(1, 80, 16777215);
                        startShake(3, 3, 500);
                    }
                    scrollDir += 4;
                    // Steps of 4 from 0 never hit 74 exactly, so this fires at 76 and clamps the
                    // value back to 74.
                    if (scrollDir > 74) {
                        scrollDir = 74;
                        actionArgs[1] = 11;
                        return;
                    }
                    break;
                }
                if (actionArgs[1] >= 0 && actionArgs[1] <= 10) {
                    actionArgs[1]++;
                    return;
                }
                scrollDir -= 4;
                if (scrollDir <= 0) {
                    setTileAndFlag(43, false, true);
                    scrollDir = 0;
                    actionArgs[1] = 0;
                    return;
                }
                break;
            case 4:
                switch (actionArgs[1]) {
                    case 0:
                        setTileAndFlag(9, false, false);
                        if (completed) {
                            // markFlag's result becomes doubleScore. It picks 12,000,000 over
                            // 6,000,000 in step 4 and doubles both payouts in step 6.
                            doubleScore = markFlag(1, true);
                        }
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        break stateSwitch;
                    case 1:
                    case 5:
                        // Steps 1 and 5 wait for the deadline only while completed is set;
                        // otherwise they advance on the next call.
                        if (completed && currentTime - fadeTime < 0L) {
                            break;
                        }
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        break stateSwitch;
                    case 2:
                        startScript(56, 20, 2, 1, 1, 1, 1);
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        break stateSwitch;
                    case 3:
                    case 7:
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        if (scriptEnded) {
                            break stateSwitch;
                        }
                        break;
                    case 4:
                        if (completed) {
                            addTagged(new StringBuffer().append(getText(127))
                                    .append(formatLong(doubleScore ? 12000000L : 6000000L)).append("")
                                    .toString(), true, false);
                        }
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        break stateSwitch;
                    case 6:
                        if (completed) {
                            // The main award is paid with scoreSlot, and a second amount of
                            // 1,000,000, or 2,000,000 when doubleScore, is paid with 3.
                            addScore(doubleScore ? 12000000 : 6000000, scoreSlot);
                            addScore(doubleScore ? 2000000 : 1000000, 3);
                        }
                        startScript(50, 20, 2, 1, 1, 1, 1);
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        break stateSwitch;
                    case 8:
                        // Step 8 does not advance actionArgs[1], so it runs again on every call
                        // while actionArgs[0] stays 4.
                        resetPhase();
                        refreshTiles();
                        setPhase(cursorTarget);
                        completed = false;
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                switch (actionArgs[1]) {
                    case 0:
                        if (completed) {
                            if (unlocked[4]) {
                                // With unlocked[4] set, the multiplier comes from
                                // nextLevel(). Otherwise it is fixed at 1, and
                                // nextLevel() is still called after the text with its result
                                // ignored.
                                poolMultiplier = nextLevel();
                                addIndexed(new StringBuffer().append(getText(186)).append(" ")
                                        .append(getText(173 + modeIndex)).append(" ")
                                        .append(getText(187)).append("\n").append(levelListText).toString(), true, 3);
                            } else {
                                poolMultiplier = 1;
                                markFlag(4, false);
                                addIndexed(new StringBuffer().append(getText(186)).append(" ").append(getText(42))
                                        .append(getText(187)).append("\n").append(getText(181)).append("")
                                        .toString(), true, 3);
                                nextLevel();
                            }
                        }
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        break stateSwitch;
                    case 1:
                        if (currentTime - fadeTime >= 0L) {
                            // With a multiplier above 1, this step names the multiplier and step 2
                            // shows the total. At ×1 the total is shown here and step 2 only
                            // advances. E.g. scoreCounters[1] of 250,000 at ×3 shows 750,000.
                            addTagged((poolMultiplier > 1 ? new StringBuffer().append("1").append(getText(184)).append(" ")
                                    .append(getText(185)).append(" ").append(getText(169)).append(poolMultiplier)
                                    : new StringBuffer().append(getText(133))
                                            .append(formatLong(scoreCounters[1] * poolMultiplier))).append("")
                                    .toString(), true, false);
                            actionArgs[1]++;
                            fadeTime = currentTime + 2000L;
                            break stateSwitch;
                        }
                        break;
                    case 2:
                        if (poolMultiplier > 1 && currentTime - fadeTime >= 0L) {
                            addTagged(new StringBuffer().append(getText(133))
                                    .append(formatLong(scoreCounters[1] * poolMultiplier)).append("").toString(), true,
                                    false);
                            actionArgs[1]++;
                            fadeTime = currentTime + 2000L;
                            break stateSwitch;
                        }
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        break stateSwitch;
                    case 3:
                        if (currentTime - fadeTime >= 0L) {
                            // Pays the pool, then empties it and clears scoreSlot, modeHits
                            // and flag bit value 4, so the next round starts from zero. The loop
                            // below expects at least four actors in actors.
                            addScore(scoreCounters[1] * poolMultiplier, 0);
                            scoreCounters[1] = 0L;
                            scoreSlot = 0;
                            resetPhase();
                            refreshTiles();
                            modeHits = 0;
                            setPhase(0);
                            flags &= ~4;
                            setTimer(24, -1);
                            for (int i = 0; i < 4; i++) {
                                actors[i].setAnimBank(10);
                                actors[i].imageId = 18;
                                actors[i].setSequence(0);
                            }
                            autoAdvance = true;
                            resetSlot(0);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 6:
                switch (actionArgs[1]) {
                    case 0:
                        if (completed) {
                            doubleScore = markFlag(3, true);
                            actionArgs[1]++;
                            fadeTime = currentTime + 2000L;
                            break stateSwitch;
                        }
                        break;
                    case 1:
                    case 3:
                    case 7:
                        if (currentTime - fadeTime >= 0L) {
                            actionArgs[1]++;
                            fadeTime = currentTime + 2000L;
                        }
                        if (scriptEnded) {
                            break stateSwitch;
                        }
                        break;
                    case 2:
                        {
                            // doubleScore doubles the shown reward, and the second figure is ten
                            // times that. E.g. 40,000 shows 40,000 and 400,000, or 80,000 and
                            // 800,000 when doubleScore.
                            long reward = doubleScore ? scoreCounters[2] * 2L : scoreCounters[2];
                            addTagged(new StringBuffer().append("").append(formatLong(reward)).append("\n")
                                    .append(getText(119)).append(formatLong(reward * 10L)).append("").toString(),
                                    true, false);
                            actionArgs[1]++;
                            fadeTime = currentTime + 2000L;
                            break stateSwitch;
                        }
                    case 4:
                        startScript(56, 20, 2, 1, 1, 1, 1);
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        break stateSwitch;
                    case 5:
                    case 9:
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        if (scriptEnded) {
                            break stateSwitch;
                        }
                        break;
                    case 6:
                        addTagged(new StringBuffer().append(getText(120)).append("\n")
                                .append(formatLong(scoreCounters[2] * 10L)).toString(), true, false);
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        break stateSwitch;
                    case 8:
                        if (completed) {
                            addScore(scoreCounters[2] * 10L * (doubleScore ? 2 : 1), 0);
                            scoreCounters[2] = 0L;
                            scoreSlot = 0;
                            startScript(50, 20, 2, 1, 1, 1, 1);
                        }
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        break stateSwitch;
                    case 10:
                        {
                            loadScript("/VIDEO_BASIC.pak", 0);
                            resetPhase();
                            setPhase(cursorTarget);
                            refreshTiles();
                            // Only with autoFire set is the slot named by actionArgs[2] reset.
                            if (autoFire) {
                                resetSlot(actionArgs[2]);
                            }
                            break;
                        }
                    default:
                        break;
                }
                return;
            case 7:
                switch (actionArgs[1]) {
                    case 0:
                        fillTitleBar(6291456);
                        startScript(376, 20, 2, 1, 1, 1, 1);
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        break stateSwitch;
                    case 1:
                        advanceScript();
                        if (scriptEnded) {
                            actionArgs[1]++;
                        }
                        fadeTime = currentTime + 2000L;
                        break stateSwitch;
                    case 2:
                        resetPhase();
                        setPhase(cursorTarget);
                        refreshTiles();
                        resetSlot(0);
                        break;
                    default:
                        break;
                }
                return;
            case 8:
                switch (actionArgs[1]) {
                    case 0:
                        // Without completion, loadDoubleScore(7) runs and step 1 is skipped, going
                        // straight to the count display at step 2.
                        if (completed) {
                            doubleScore = markFlag(7, true);
                            actionArgs[1]++;
                            fadeTime = currentTime + 2000L;
                            break stateSwitch;
                        }
                        loadDoubleScore(7);
                        actionArgs[1] = 2;
                        fadeTime = currentTime + 2000L;
                        break stateSwitch;
                    case 1:
                    case 3:
                    case 7:
                        if (currentTime - fadeTime >= 0L) {
                            actionArgs[1]++;
                            fadeTime = currentTime + 2000L;
                        }
                        if (scriptEnded) {
                            break stateSwitch;
                        }
                        break;
                    case 2:
                        addTagged(new StringBuffer().append("1").append(getText(122)).append(modeHits).append("")
                                .toString(), true, false);
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        break stateSwitch;
                    case 4:
                        startScript(56, 20, 2, 1, 1, 1, 1);
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        break stateSwitch;
                    case 5:
                    case 9:
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        if (scriptEnded) {
                            break stateSwitch;
                        }
                        break;
                    case 6:
                        {
                            int base;
                            int factor;
                            if (doubleScore) {
                                // The shown amount is modeHits × 50,000, doubleScore when
                                // doubleScore is set; e.g. 3 gives 150,000 or 300,000. The product
                                // is taken in int before formatLong sees it, so it is exact only
                                // up to 42,949 (plain) or 21,474 (doubleScore).
                                base = modeHits * 50000;
                                factor = 2;
                            } else {
                                base = modeHits;
                                factor = 50000;
                            }
                            addTagged(new StringBuffer().append(getText(123)).append(formatLong(base * factor))
                                    .toString(), true, false);
                            actionArgs[1]++;
                            fadeTime = currentTime + 2000L;
                            break stateSwitch;
                        }
                    case 8:
                        {
                            long reward;
                            // Pays scoreCounters[1], doubleScore when doubleScore is set, then empties
                            // the pool and both counters.
                            addScore(reward = doubleScore ? scoreCounters[1] * 2L : scoreCounters[1], 0);
                            scoreCounters[1] = 0L;
                            scoreSlot = 0;
                            modeHits = 0;
                            startScript(50, 20, 2, 1, 1, 1, 1);
                            actionArgs[1]++;
                            fadeTime = currentTime + 2000L;
                            break stateSwitch;
                        }
                    case 10:
                        resetPhase();
                        setPhase(cursorTarget);
                        refreshTiles();
                        unloadImage(22);
                        unloadAnim(5);
                        flags &= ~8;
                        // Unloading comes first, and collection is requested before
                        // reloadScene(false), so the reload can reuse the freed memory.
                        // System.gc() is only a request.
                        System.gc();
                        reloadScene(false);
                        resetSlot(0);
                        break;
                    default:
                        break;
                }
                return;
            case 9:
                switch (actionArgs[1]) {
                    case 0:
                        // The event never enters step 1 from step 0; it starts at step 2.
                        actionArgs[1] = 2;
                        fadeTime = currentTime + 2000L;
                        break stateSwitch;
                    case 1:
                    case 6:
                        if (currentTime - fadeTime >= 0L) {
                            actionArgs[1]++;
                            fadeTime = currentTime + 2000L;
                        }
                        if (scriptEnded) {
                            break stateSwitch;
                        }
                        break;
                    case 2:
                        queueScript(242, false, true);
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        break stateSwitch;
                    case 3:
                        advanceScript();
                        if (scriptEnded) {
                            startScript(56, 20, 2, 1, 1, 1, 1);
                            actionArgs[1]++;
                            fadeTime = currentTime + 2000L;
                            break stateSwitch;
                        }
                        break;
                    case 4:
                    case 8:
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        if (scriptEnded) {
                            break stateSwitch;
                        }
                        break;
                    case 5:
                        addTagged(new StringBuffer().append(getText(130))
                                .append(formatLong(doubleScore ? 6000000L : 3000000L)).toString(), true, false);
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        break stateSwitch;
                    case 7:
                        addScore(3000000L, scoreSlot);
                        addScore(300000L, 3);
                        startScript(50, 20, 2, 1, 1, 1, 1);
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        break stateSwitch;
                    case 9:
                        {
                            loadScript("/VIDEO_BASIC.pak", 0);
                            resetPhase();
                            setPhase(cursorTarget);
                            refreshTiles();
                            break;
                        }
                    default:
                        break;
                }
                return;
            case 10:
                switch (actionArgs[1]) {
                    case 0:
                        if (completed) {
                            doubleScore = markFlag(0, true);
                            actionArgs[1]++;
                            fadeTime = currentTime + 2000L;
                            break stateSwitch;
                        }
                        // Without completion, loadDoubleScore(0) runs and the event jumps to step 2,
                        // where it reloads and leaves.
                        loadDoubleScore(0);
                        actionArgs[1] = 2;
                        fadeTime = currentTime + 2000L;
                        break stateSwitch;
                    case 1:
                        if (currentTime - fadeTime >= 0L) {
                            actionArgs[1]++;
                            fadeTime = currentTime + 2000L;
                            break stateSwitch;
                        }
                        break;
                    case 2:
                        {
                            loadScript("/VIDEO_BASIC.pak", 0);
                            resetPhase();
                            setPhase(cursorTarget);
                            refreshTiles();
                            break;
                        }
                    default:
                        break;
                }
                return;
            case 11:
                switch (actionArgs[1]) {
                    case 0:
                        addIndexed(getText(199), false, 1);
                        setTileAndFlag(14, false, false);
                        actionArgs[1]++;
                        return;
                    case 1:
                        advanceScript();
                        if (scriptEnded) {
                            actionArgs[1]++;
                            fadeTime = currentTime + 2000L;
                            return;
                        }
                        break;
                    case 2:
                        // Combo levels below 2 skip the multiplier display and go straight to step
                        // 3. A comboLevel of 0 is shown and paid as ×1.
                        if (comboLevel < 2) {
                            actionArgs[1]++;
                            fadeTime = currentTime + 2000L;
                            return;
                        }
                        showText(new StringBuffer().append(getText(140)).append("X")
                                .append(comboLevel == 0 ? 1 : (int) comboLevel).append("\n")
                                .append(formatLong(scoreCounters[3])).append("").toString(), true, false, false, false,
                                true);
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        return;
                    case 3:
                        if (currentTime - fadeTime >= 0L) {
                            showText(new StringBuffer().append(getText(141))
                                    .append(formatLong(scoreCounters[3] * (comboLevel == 0 ? (byte) 1 : comboLevel)))
                                    .append("").toString(), true, false, false, false, true);
                            actionArgs[1]++;
                            fadeTime = currentTime + 2000L;
                            return;
                        }
                        break;
                    case 4:
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        return;
                    case 5:
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        return;
                    default:
                        // Any step from 6 upward lands here. The payout uses the same ×1 floor for
                        // comboLevel 0 as the text in steps 2 and 3.
                        addScore(scoreCounters[3] * (comboLevel == 0 ? (byte) 1 : comboLevel), 0);
                        // Refills the pool for the next round at 5,000,000 per bonusMode level; a
                        // zero or negative bonusMode gives a floor of 5,000,000. E.g. bonusMode 3
                        // gives 15,000,000. A byte bonusMode tops out at 127, so the int product
                        // reaches at most 635,000,000 and fits.
                        scoreCounters[3] = bonusMode <= 0 ? 5000000 : bonusMode * 5000000;
                        resetCombo();
                        resetPhase();
                        setPhase(cursorTarget);
                        setTileAndFlag(16, false, false);
                        mode = 12;
                        autoAdvance = true;
                        break;
                }
                break;
            case 14:
                switch (actionArgs[1]) {
                    case 0:
                        {
                            getText(96);
                            getText(97);
                            actionArgs[1]++;
                            fadeTime = currentTime + 2000L;
                            break stateSwitch;
                        }
                    case 1:
                        fillTitleBar(6291456);
                        // A negative keyStates[5] lets the player skip each wait in this intro:
                        // the title load here, the scriptEnded wait in step 3 and the timer in step
                        // 4.
                        if (!isReady() && keyStates[5] >= 0) {
                            break;
                        }
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        break stateSwitch;
                    case 2:
                        addIndexed(getText(201), false, 1);
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        break stateSwitch;
                    case 3:
                        if (!scriptEnded && keyStates[5] >= 0) {
                            break;
                        }
                        addTaggedExtra(getText(113), true, false, false, true);
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        break stateSwitch;
                    case 4:
                        if (currentTime - fadeTime < 0L && keyStates[5] >= 0) {
                            break;
                        }
                        resetPhase();
                        setPhase(0);
                        introDone = true;
                        autoAdvance = true;
                        break;
                    default:
                        break;
                }
                return;
            case 15:
                switch (actionArgs[1]) {
                    case 0:
                        if (completed) {
                            // Here markFlag's result chooses the branch. True advances the rank
                            // and shows the gate title with rankListText; false shows the fallback
                            // text 182 with no suffix.
                            doubleScore = markFlag(2, false);
                            StringBuffer buffer;
                            String suffix;
                            if (doubleScore) {
                                // advanceRank runs before gateIndex is read, both for the title
                                // here and for the multiplier in steps 2 and 3.
                                advanceRank();
                                buffer = new StringBuffer().append(getText(186)).append(" ")
                                        .append(getText(170 + gateIndex)).append(" ").append(getText(187))
                                        .append("\n");
                                suffix = rankListText;
                            } else {
                                buffer = new StringBuffer().append(getText(186)).append(getText(44)).append(" ")
                                        .append(getText(187)).append("\n").append(getText(182));
                                suffix = "";
                            }
                            addIndexed(buffer.append(suffix).toString(), true, 3);
                        }
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        break stateSwitch;
                    case 1:
                        // Without completion the 2-second wait is skipped, and text 206 is used
                        // instead of 202.
                        if (currentTime - fadeTime < 0L && completed) {
                            break;
                        }
                        addIndexed(getText(completed ? 202 : 206), false, 1);
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        break stateSwitch;
                    case 2:
                        if (scriptEnded) {
                            if (completed && doubleScore) {
                                actionArgs[1]++;
                                fadeTime = currentTime + 2000L;
                                // The multiplier shown is gateIndex + 2, matching the total
                                // computed in step 3.
                                addTaggedExtra(new StringBuffer().append("1").append(getText(183)).append(" ")
                                        .append(getText(185)).append(" ").append(getText(169)).append(gateIndex + 2)
                                        .append("").toString(), true, false, false, true);
                                break stateSwitch;
                            }
                            actionArgs[1]++;
                            break stateSwitch;
                        }
                        break;
                    case 3:
                        // With no multiplier, the step may move on as soon as scriptEnded is set.
                        // Otherwise it waits until one second past the last armed fadeTime, which
                        // is 3 s after step 2 when that step armed it.
                        if (!doubleScore && scriptEnded || currentTime - (fadeTime + 1000L) >= 0L) {
                            actionArgs[1]++;
                            fadeTime = currentTime + 2000L;
                            if (completed) {
                                if (doubleScore) {
                                    addTaggedExtra(new StringBuffer().append(getText(179))
                                            .append(formatLong(6000000 * (gateIndex + 2))).append("").toString(),
                                            true, false, false, true);
                                    break stateSwitch;
                                }
                                addTaggedExtra(new StringBuffer().append(getText(179)).append(formatLong(6000000L))
                                        .append("").toString(), true, false, false, true);
                                break stateSwitch;
                            }
                        }
                        break;
                    case 4:
                        if (currentTime - fadeTime < 0L && completed) {
                            break;
                        }
                        resetPhase();
                        setPhase(0);
                        introDone = true;
                        clearSnakeFlag();
                        // Only a completed run resets slot 0.
                        if (completed) {
                            resetSlot(0);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 16:
                switch (actionArgs[1]) {
                    case 0:
                        addTaggedExtra(new StringBuffer().append(getText(191)).append("\n").append(getText(178))
                                .toString(), true, false, false, true);
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        break stateSwitch;
                    case 1:
                        // Step 1 never advances. After the timer it adds text 192 and reruns
                        // resetPhase and setPhase(23) on each call while event 16 stays
                        // current.
                        if (currentTime - fadeTime >= 0L) {
                            addTaggedExtra(getText(192), true, false, false, true);
                            resetPhase();
                            setPhase(23);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 17:
                switch (actionArgs[1]) {
                    case 0:
                        queueScript(128, true, true);
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        break stateSwitch;
                    case 1:
                        advanceScript();
                        if (scriptEnded) {
                            addTaggedExtra(new StringBuffer().append(getText(193)).append("\n").append(getText(178))
                                    .toString(), true, false, false, true);
                            actionArgs[1]++;
                            fadeTime = currentTime + 2000L;
                            break stateSwitch;
                        }
                        break;
                    case 2:
                        if (currentTime - fadeTime >= 0L) {
                            addTaggedExtra(new StringBuffer().append(getText(185)).append("\n")
                                    .append(formatLong(getBonusAward(false))).toString(), true, false, false, true);
                            actionArgs[1]++;
                            fadeTime = currentTime + 2000L;
                            break stateSwitch;
                        }
                        break;
                    case 3:
                        if (currentTime - fadeTime >= 0L) {
                            resetPhase();
                            // The step is not advanced, so exitState(16, 0) repeats on each call
                            // while event 17 stays current.
                            exitState(16, 0);
                        }
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }
	/**
	 * Allocates what the game uses before its loop starts: the image pool and the message
	 * queue, and the soft-key texts that showSoftKeyText compares against. The first frame then
	 * starts as a cancelled one, so that the logo state loads its image even when the loop runs
	 * before showNotify.
	 */
	private static void initGame() {
		cancelRequested = true;
		allocateImages();
		queuedMessages = new Vector();
		rightSoftKeyText = "";
		leftSoftKeyText = "";
		dirtyIndices = new int[4];
	}

	// Called every frame while the canvas is hidden; nothing runs until showNotify clears
	// appHidden.
	private static void processExit() {
	}

	/**
	 * Paints the pause panel's backdrop under the menu rows: black with the red scanlines of the
	 * pause screen.
	 */
	private static void drawPauseMenu() {
		graphics.setClip(2, 19, 124, 132);
		graphics.setColor(0);
		graphics.fillRect(2, 19, 124, 132);
		graphics.setColor(0x600000);
		for (int y = 20; y < 151; y += 2) {
			graphics.drawLine(2, y, 125, y);
		}
		graphics.setClip(0, 0, SCRW, SCRH);
	}

	// Frees what loadShooterGameStep loaded for the shooter minigame when it is restarted from the pause menu.
	private static void unloadShooterGame() {
		unloadAnim(6);
		playerSprite.release();
		bulletSprite.release();
		enemySprites = null;
		unloadImage(15);
		System.gc();
	}

	// Frees what loadBuildingGameStep loaded for the building minigame when it is restarted from the pause menu.
	private static void unloadBuildingGame() {
		unloadAnim(5);
		cursorMenu.release();
		ballMenu.release();
		playerSprite.release();
		bulletSprite.release();
		effectSprite.release();
		bonusSprite.release();
		unloadImage(16);
		dirs = null;
		lampStates = null;
		blocked = null;
		actorTime = null;
		minigameActors = null;
		System.gc();
	}

	/**
	 * Serves a new ball after a continue or a won last chance: one more ball, in the plunger
	 * lane, with no spare (cursorW stays 0). While an event script runs, the reload waits for its end.
	 */
	private static void resumeTable(boolean reload) {
		if (bonusIndex != -1) {
			isLoading = true;
			bonusActive = reload;
		} else {
			reloadScene(reload);
		}
	}

	// Lets the ball held in the left kick-out hole go again.
	private static void releaseHeldBall() {
		autoAdvance = true;
	}

	// The three-hit set of action 31 is complete.
	private static boolean isBonusReady() {
		return attemptCount >= 3;
	}

	// The pending award selector (0 shooter, 1 building, 2 mystery roll) is the given one.
	private static boolean isPendingMinigame(int award) {
		return pendingMinigame == award;
	}

	// Switch 11 moves the ball onto layer 4 only while the multiball extras are on the table.
	private static boolean isSwitchReady() {
		return (flags & 4) != 0;
	}

	// A ball back in the plunger lane: the view snaps to the lane.
	private static void drainBall() {
		resetCamera();
	}
}
