import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

    static int flagCount = 0;
    private static Image backImage;
    /**
     * Cached result of the IGP record store check. It is written by both checkEntrance and
     * showEndScreen.
     */
    private static boolean entranceDone = false;
    static boolean entranceChecked = false;
    static byte actionTimer;
    static Image logoImage;
    /**
     * First entry of the three-row menu window. modeNone is the row within the window, from 0 to
     * 2.
     */
    public static int cursorIndex = 0;
    public static int modeA = 1;
    public static int modeB = 2;
    public static int modeNone = 0;
    public static int MODE_NONE = 0;
    static int selectedIndex;
    /**
     * Together with selectedIndex, holds the point where findExit stopped.
     */
    static int cursorPos;
    static short menuCount;
    /**
     * Holds, in order, dx, dy, animFrame, bounceCount, delayCounter and bestPlayer, as saved by
     * startGame.
     */
    static int[] savedValues = new int[6];
    static long savedTimer;
    static int actionCounterPhase;
    static short[] shortTable = new short[]{0, 1, 2, 3, -1, 4, 5, 6, 7, -1, 8, 9, 10, -1, 11, 12, -1, 13, 14, 15,
            -1, 16, 17, -1, 20, 21, -1, 27, 28, -1, 29, 30, 31, 32, 33, -1, 34, 35, -1, 36, 37, -1, 38, 39, -1, 40,
            41, 42, -1, 43, 44, -1, 45, 46, 47, 48, 49};
    static byte[] byteBuffer;
    static int bufferPos;
    static boolean[] flagsArray = new boolean[4];
    static long[] lastHitTime = new long[4];
    static boolean dirtyFlag;
    static int selectedIndex2;
    static boolean flagClean;
    static boolean busy = false;
    static int levelIndex = 0;
    static boolean finished = false;
    static boolean gameOver = false;
    static int cashAmount = 0;
    static boolean isLoading = false;
    static boolean bonusActive = false;
    static long elapsedMillis = 0L;
    static long[] timestamps = null;
    static String[] highScoreNames = null;
    static AnimPak[] animPaks;
    static Sprite ballSprite;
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
    static Sprite ball;
    static Sprite bitmapDrawer;
    static Sprite[] dialogMenus;
    static int dx;
    static int dy;
    static int animFrame;
    static int bounceCount;
    static int delayCounter;
    static int bestPlayer;
    static long stateStartTime;
    static String currentText;
    static String rankText;
    static int tickCount = 0;
    static long elapsedTime = -1L;
    static boolean paused = false;
    static boolean introDone = false;
    static boolean dirty = true;
    static int fadeLevel;
    static int activeMode;
    static int fieldW;
    static int cursorX;
    static int cursorY;
    static boolean clearBackground = false;
    static boolean exitRequested2 = false;
    static int cameraX2 = -1;
    static int activeCount = 0;
    static int bufferLen = 0;
    static boolean flipperButtonHeld = false;
    static int[] ballSpeeds = new int[]{12, 9, 10, 6, 12, 12};
    static boolean isFrozen = false;
    static byte queuedEvent = 0;
    static boolean flashOn;
    static boolean bonusVisible = false;
    static boolean allFlagsSet = false;
    static boolean bounced;
    static boolean collided;
    static boolean continueFlag = false;
    static boolean blinkOn2 = true;
    static boolean holdText = false;
    static boolean exitRequested3 = false;
    static boolean extraBallGiven;
    static long[] chimeTimes = new long[4];
    static int combo = 0;
    static byte optionBits;
    static byte[] paletteRed = new byte[124];
    static byte[] flagBytes = new byte[124];
    static byte[] angleTableA = new byte[124];
    static int[] colorSteps = new int[3];
    static int colorIndex;
    static short[] tileIndices;
    static short[] tileOffsets;
    static byte[] tileFlags;
    static boolean[] targetsLit;
    static boolean[] targetsHit;
    static boolean[] lanesLit;
    static byte[] targetOrder;
    static long ballLaunchTime = 0L;
    static long accumulator = 0L;
    static int[] curvePoints = new int[]{205, 223, 220, 240, 172, 155, 184, 158, 188, 205, 235, 255, 190, 170, 196,
            176};
    static long[] coinValues = new long[7];
    static byte difficulty2 = 0;
    static int colorCount;
    static int directionSign = 1;
    static int bonusLevel = 0;
    static int[] angleTable = new int[]{3276, 3932, 3932, 3932, 3932, 3276, 4587, 4587, 4587, 4587, 4587, 4587, 4587,
            10485};
    static boolean[] chosenFlags = new boolean[14];
    static boolean bonusGranted;
    static boolean doubled;
    static int bonusLevel2;
    static int mode;
    static byte endCounter;
    static byte bonusMode = 0;
    static boolean[] cleared = new boolean[3];
    static byte comboLevel;
    static boolean bonusFlag;
    static int cursorW;
    static int bonusCount;
    static boolean bossSpawned;
    static int bonusCount2;
    static boolean ballVisible = false;
    static boolean drainFlag = false;
    static boolean flagF = false;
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
    static int activeCount2;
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
    static boolean[] altFlags = new boolean[8];
    static boolean lanesComplete;
    static boolean[] laneStates = new boolean[5];
    static int laneIndex = -1;
    static boolean[] gates = new boolean[3];
    static int gateIndex = -1;
    static int[] actionArgs = new int[5];
    static int[] lanePoints = new int[15];
    static boolean completed;
    static boolean dead = false;
    static int bumperCooldown;
    static boolean dialogPending = false;
    static int dialogMode;
    static boolean introPlayed;
    static long lastEventTime;
    static boolean inCutscene;
    static boolean backglassOn;
    static boolean attractMode;
    static String attractTitle;
    static String attractSubtitle;
    static int attractStep;
    static long attractTime = -32768L;
    static int[] actionDelays = new int[25];
    static int[] actionCounters = new int[25];
    static byte[] chimeIds = new byte[3];
    static byte[] chimeVolumes = new byte[3];
    static boolean drawTitle = false;
    static int chimeIndex = 0;
    static boolean[] chimeDone;
    static boolean chimeLoop;
    static byte chimeMode;
    static int animStep;
    static boolean deferredFlag = false;
    static boolean autoFire = false;
    static boolean autoAdvance = true;
    static int[][] ballStates = new int[4][3];
    static String titleText;
    static String subtitleText;
    static int[] flipperAngles = new int[]{45, 80, 100, 80, 45, 25};
    static int[] flipperSpeeds = new int[]{105, 105, 125, 145, 145, 125};
    static int[] slotX = new int[4];
    static int[] slotY = new int[4];
    static byte[] slotStates = new byte[4];
    static int slotCount = 4;
    static boolean snakeAlive;
    public static boolean exitRequested;
    static boolean musicPending = false;
    static short[] runLengths;
    static short[] rowIndex;
    static byte[] runValues;
    static boolean blinkPhase = true;
    static int menuOffset = 0;
    static String leftText;
    static String messageText;
    static long bestTime;
    static boolean announced;
    static boolean announcedHigh;
    static int currentPhase;
    static int cursorTarget;
    static int prevState;
    static int idleTicks = 0;
    static long startTime;
    static boolean blinkOn;
    static int animCounter = 2;
    static int actorCount = 0;
    static int[] actorMode = new int[4];
    static int[] actorPhase = new int[4];
    static int[] posX = new int[4];
    static int[] posY = new int[4];
    static int[] speed = new int[4];
    static int[] actorSpeed = new int[4];
    static int[] actorVelocityX = new int[4];
    static int[] actorVelocityY = new int[4];
    static long[] lastActionTime = new long[4];
    static long[] hitTimes = new long[4];
    static int[] actorTimers = new int[4];
    static int actorIndex;
    static int[] actorFrames;
    static int angle = 0;
    static short[] drawQueue = new short[16];
    static int eventCount = 0;
    static char[] charBuffer = new char[4];
    /**
     * Starts at 2 and animIndex starts at 5, the same values findExit leaves them at.
     */
    static int exitX = 2;
    static int animIndex = 5;
    static int bonusX;
    static int bonusY;
    static int[] anchorX = new int[4];
    static int[] anchorY = new int[4];
    static int anchorIndex;
    static int anchorCount;
    static int cooldownA;
    static int cooldownB;
    static int cooldownC;
    static byte[] frameBuffer;
    static byte[][] chunkData;
    static int[] frameStride;
    static int[] frameKeysA;
    static int[] frameOriginX;
    static int[] frameOriginY;
    static int[] spriteOffsets = new int[]{2240, 11904, 576, 5696, 4160, 5184, 5184, 11904};
    static int blendFactor;
    static int cooldownE;
    static int cooldownF;
    static int contactX;
    static int contactY;
    static byte[] objectSide = new byte[4];
    static byte[] objectKind = new byte[4];
    static boolean musicStarted = false;
    static boolean bonusDone = false;
    static long gameTimeMs;
    static byte lives = 5;
    static int scrollSpeed = 0;
    static int scrollDir;
    static long fadeTime = 0L;
    static long fadeStart = 0L;
    static int fadeStep = 0;
    static int fadeTarget = 0;
    static int fadeMode = 0;
    static int fadeSpeed = 0;
    static byte[][] strings;
    static int textCount;
    static Image[] images = null;
    static int[] frameX;
    static int[] cosTable;
    static int[] frameW;
    static int[] atanTable;
    static byte[] frameBytes;
    static int[] palette = new int[]{6291456, 16776960, 16736269, 16756778};
    static int paletteIndex;
    static int paletteSize;
    static int paletteStep;
    static boolean confirmed = false;
    static int cursorRow = 0;
    static int cursorCol = 0;
    static int frameCmd;
    static int frameTimer;
    static int hudX = 0;
    static int hudY = 0;
    static int cellW = 1;
    static int cellH = 1;
    static int hudMode = 1;
    static int hudStyle = 1;
    static int clipW;
    static int clipH;
    static int bonusX2 = 0;
    static int bonusY2 = 0;
    static int bonusCount3 = 0;
    static byte[] frameBytes2;
    static String currentPakName = "";
    static int lastLoadedIndex;
    static int lastTargetScore;
    static int levelStage;
    static boolean adPlayed;
    static short[][] ballFrames;
    static short[][] ballFrameOffsets;
    static int savedLevel = 99;
    static boolean soundEnabled = false;
    static int currentTrack = -1;
    static int trackCount;
    static Player[] audioPlayers;
    static InputStream audioStream;
    static String audioPath;
    static int audioState;
    static int[] entryOffsets;
    static int headerSize;
    static int[] entrySizes;
    static byte[] sinTable = new byte[256];
    static int cameraX;
    static int cameraY;
    static boolean cancelRequested;
    static int[] pinMapping = new int[]{0, 2, 1, 3, 5, 4, 7, 6};
    static boolean frameBusy = false;
    static int blinkCounter = 0;
    static boolean pinAllowed = true;
    private boolean isActive = true;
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
    static boolean isBusy = false;
    static Random random = null;
    static int randomTemp = 0;
    static long currentTime = 0L;
    static Graphics graphics = null;
    static boolean musicEnabled = true;
    static long frameStart;
    static long frameBudget = 66L;
    static long delayTotal = 0L;
    static long elapsedMs;
    static long curFrameTime;
    static long frameDelta;
    static byte[] statusBytes = new byte[25];
    static byte[] keyStates = new byte[25];
    static byte actionLock;
    static byte actionArg = 0;
    static long spawnTime;
    static int idleCount = 0;
    static byte dirState = 0;
    static long spawnDelay;
    static long lastSpawn = 0L;
    static int bias = 0;
    static int heroLevel = 0;
    static int heroHealth = 0;
    static byte[] dirs;
    static boolean[] lampStates;
    static boolean[] blocked;
    static Sprite[] actors2;
    static long[] actorTime;
    static Sprite[] enemySprites;
    static boolean[] enemyActive = new boolean[4];
    static int killCount;
    static int bulletsLeft;
    static boolean firing;
    static long lastShotTime;
    static int difficulty;
    static boolean[] enabledFlags = null;

    static {
        short[] glyphCodes = {119, 32, 120, 121, 122, 123, 124, 125, 126, 127, 128, 129, 130, 131, 132, 133, 134, 135,
                136, 137, 138};
        ballSprite = new Sprite();
        leftFlipperAnim = new Sprite();
        ballAnimator = new Sprite();
        helpMenu = new Sprite();
        creditsMenu = new Sprite();
        actors = new Sprite[4];
        new Sprite();
        cursorSprite = new Sprite();
        backgroundSprite = new Sprite();
        bulletSprite = new Sprite();
        playerSprite = new Sprite();
        cursorMenu = new Sprite();
        new Sprite();
        ballMenu = new Sprite();
        effectSprite = new Sprite();
        bonusSprite = new Sprite();
        new Sprite();
        new Sprite();
        ball = new Sprite();
        bitmapDrawer = new Sprite();
        dialogMenus = new Sprite[6];
        int[] angleSteps = {6553, 9830, 13107, 16384, 6553, 0, 0, 0, 0, 0, 0, 0, 0, 13107};
    }

    private static Image loadNewLogo() {
        try {
            // The image is loaded once and cached. After a failed load it stays null, so the next
            // call retries and callers must handle null.
            if (backImage == null) {
                backImage = Image.createImage("/newlogo");
            }
        } catch (Exception e) {
            System.out.println("IGP_getNewLogo error: " + e);
            backImage = null;
        }

        return backImage;
    }

    // Stores the IGP entrance flag in the record store
    private static void showEndScreen() {
        if (entranceDone) {
            return;
        }

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("KingKongPinball_IGP", true);
            byte[] record = new byte[1];
            record[0] = 1;
            // The first record added to a new store gets ID 1, so both branches keep the flag in
            // record 1. That is the record checkEntrance reads.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, 1);
            } else {
                store.setRecord(1, record, 0, 1);
            }

            // Set only after the write succeeded. A failed write leaves it false, so the next call
            // tries again.
            entranceDone = true;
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

    private static boolean checkEntrance()
    {
        if (entranceDone) {
            return true;
        }
        if (entranceChecked) {
            return entranceDone;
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
                entranceDone = false;
                return false;
            }
            byte[] record = store.getRecord(1);
            // A record holding 1 is the value showEndScreen writes.
            entranceDone = record[0] == 1;
        } catch (Exception e) {
            entranceDone = false;
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception closeError) {
            }
        }

        return entranceDone;
    }

    /**
     * Resets the phase to 0 and marks the intro as done.
     */
    private static void resetState()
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
    private static void setState(int nState)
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
    private static int computeDelta(int val, int shift)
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
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(color);
        graphics.fillRect(0, 0, 128, 160);
    }

    // Finds the next two enabled entries after the selection and the enabled entry under the cursor
    private static void refreshFlags()
    {
        int next = cursorIndex;
        for (int step = 0; step < flagCount; step++) {
            next = (next + 1) % flagCount;
            if (enabledFlags[next]) {
                break;
            }
        }
        modeA = next;

        for (int step = 0; step < flagCount; step++) {
            next = (next + 1) % flagCount;
            if (enabledFlags[next]) {
                break;
            }
        }
        modeB = next;

        int index = cursorIndex;
        int seen = 0;
        // Counts modeNone + 1 enabled entries starting at cursorIndex. The loop leaves index one
        // past the last entry counted. For flags {T,F,T,T}, cursorIndex 0 and modeNone 1, it
        // counts entries 0 and 2 and stops with index 3, so levelIndex becomes 2. If no entry is
        // enabled, this loop and the walks above never end.
        while (seen <= modeNone) {
            if (enabledFlags[index]) {
                seen++;
            }
            index = (index + 1) % flagCount;
        }
        // When the count wraps, index is 0 and this gives -1. The loop below then moves it to
        // flagCount - 1, which is the entry last counted.
        MODE_NONE = index - 1;
        boolean run;
        if (MODE_NONE < 0) {
            run = false;
        } else {
            run = true;
        }
        while (true) {
            if (run) {
                if (!enabledFlags[MODE_NONE]) {
                    --MODE_NONE;
                    if (MODE_NONE < 0) {
                        run = false;
                    } else {
                        run = true;
                    }
                    continue;
                }
                levelIndex = MODE_NONE;
                return;
            }
            MODE_NONE = flagCount - 1;
            run = true;
        }
    }

    /**
     * Move menu cursor
     *
     * @param str move direction
     */
    private static void moveSelection(boolean str)
    {
        System.out.println("update_item######################");
        boolean run;
        // Moving up first moves the row. Only when the row would go above 0 does the window start
        // move up, skipping disabled entries backwards and wrapping to the last entry.
        if (str) {
            --modeNone;
            if (modeNone < 0) {
                cursorIndex--;
                modeNone = 0;
            }
            if (cursorIndex < 0) {
                run = false;
            } else {
                run = true;
            }
            while (true) {
                if (run) {
                    if (!enabledFlags[cursorIndex]) {
                        --cursorIndex;
                        if (cursorIndex < 0) {
                            run = false;
                        } else {
                            run = true;
                        }
                        continue;
                    } else {
                        break;
                    }
                } else {
                    cursorIndex = flagCount - 1;
                    run = true;
                }
            }
        } else {
            // The window is three rows tall. Moving past the bottom row moves the window start
            // forward instead, wrapping to 0 after the last entry.
            byte maxOptions = 3;

            ++modeNone;
            if (modeNone > maxOptions - 1) {
                cursorIndex++;
                modeNone = maxOptions - 1;
            }
            if (cursorIndex > flagCount - 1) {
                cursorIndex = 0;
                run = false;
            } else {
                run = true;
            }
            while (true) {
                if (run) {
                    if (!enabledFlags[cursorIndex]) {
                        ++cursorIndex;
                        cursorIndex %= flagCount;
                        run = false;
                    } else {
                        break;
                    }
                } else {
                    run = true;
                }
            }
        }
        // From here on this repeats refreshFlags, so modeA, modeB and levelIndex follow the new
        // cursor.
        int i = cursorIndex;
        for (int j = 0; j < flagCount; j++) {
            i++;
            i %= flagCount;
            if (enabledFlags[i]) {
                break;
            }
        }
        modeA = i;

        i = modeA;
        for (int j = 0; j < flagCount; j++) {
            i++;
            i %= flagCount;
            if (enabledFlags[i]) {
                break;
            }
        }
        modeB = i;

        i = cursorIndex;
        int seen = 0;
        while (seen <= modeNone) {
            if (enabledFlags[i]) {
                seen++;
            }
            i++;
            i %= flagCount;
        }
        MODE_NONE = i - 1;
        if (MODE_NONE < 0) {
            run = false;
        } else {
            run = true;
        }
        while (true) {
            if (run) {
                if (!enabledFlags[MODE_NONE]) {
                    --MODE_NONE;
                    if (MODE_NONE < 0) {
                        run = false;
                    } else {
                        run = true;
                    }
                    continue;
                } else {
                    levelIndex = MODE_NONE;
                    return;
                }
            } else {
                MODE_NONE = flagCount - 1;
                run = true;
            }
        }

    }

    private static void drawScore(long score) {
        String str = formatLong(score);
        drawText(str, 0, 5, 128, 2, 24);
    }

    private static void setAction(int nextState, int currentState)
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
    private static void findExit(int index, int startX, int startY, int w)
    {
        // The step for every pass comes from the two lookups at actorSpeed[index]. handleTile must
        // return 0 at some point along this line, or the pass never ends.
        int cos = sinLookup(actorSpeed[index]);
        int sin = cosLookup(actorSpeed[index]);
        while (handleTile(actorPhase[index], startX, startY, index) != 0)
        {
            startX += cos;
            startY += sin;
        }

        // exitX or animIndex (chosen by whether w is 2) is changed between passes, so handleTile
        // sees a different value in each of the three walks. The third pass runs with them set
        // back to 2 and 5, which are also their starting values.
        if (w != 2)
        {
            exitX = 3;
        }
        else
        {
            animIndex = 6;
        }

        while (handleTile(actorPhase[index], startX, startY, index) != 0)
        {
            startX += cos;
            startY += sin;
        }

        if (w != 2)
        {
            exitX = 2;
        }
        else
        {
            animIndex = 5;
        }

        while (handleTile(actorPhase[index], startX, startY, index) != 0)
        {
            startX += cos;
            startY += sin;
        }

        // The final stop point is returned through these two fields.
        selectedIndex = startX;
        cursorPos = startY;
    }

    private static void drawBanner(boolean isClearScreen, boolean drawFrameAndTitle,
                                   int strIndex, int titleIndex) {
        // A negative strIndex or titleIndex skips that text. Any other index must lie inside
        // strings.
        if (isClearScreen)
        {
            clearScreen(0);
        }
        if (drawFrameAndTitle)
        {
            drawFrame2(false);
            // The same value as palette[0].
            fillTitleBar(6291456);
        }
        if (titleIndex >= 0)
        {
            showLeftText(new String(strings[titleIndex]));
        }

        if (strIndex >= 0)
        {
            drawMessage(new String(strings[strIndex]), false);
        }

    }

    private static boolean startGame(int str)
    {
        // Proceeds only when statusBytes[14] is negative or a cancel was requested. Otherwise it
        // changes nothing and returns false.
        if (statusBytes[14] >= 0 && !cancelRequested)
        {
            return false;
        }

        menuCount = (short) str;
        gameState = 85;
        gameOver = true;
        actionTimer = 0;

        cameraX2 = 1;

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
        // The current state is remembered before switching to 85, the same state startGame uses.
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
}
