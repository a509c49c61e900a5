import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static final long LOAD_TIME_MS = 2000L;
    private static Image backImage;
    private static boolean entranceDone = false;
    static byte actionTimer;
    static Image logoImage;
    public static int modeA = 1;
    public static int modeB = 2;
    public static int modeNone = 0;
    static int auxState;
    static short resumeState;
    static int[] savedValues = new int[6];
    static long savedTimer;
    static int previousState;
    static short[] shortTable;
    static byte[] byteBuffer;
    static int bufferPos;
    static boolean textDirty;
    static int auxCounter;
    static int subState;
    static boolean finished;
    static int cashAmount;
    static boolean optionEnabled;
    static boolean secondaryEnabled;
    static long elapsedMillis;
    static long[] timestamps;
    static String[] highScoreNames;
    static Sprite primarySprite;
    static Sprite leftSprite;
    static Sprite overlaySprite;
    static Sprite rightSprite;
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
    static long elapsedTime;
    static boolean paused;
    static boolean introDone;
    static int selectedSlot;
    static int rollingSlot;
    static int rollTimer;
    static int rollCountdown;
    static int rollInterval;
    static boolean bannerDrawn;
    static boolean exitRequested2;
    static int resumeMarker;
    static int cooldownA;
    static int bufferLen;
    static boolean flipperButtonHeld;
    static int[] ballSpeeds;
    static boolean continueFlag;
    static boolean backglassOnFlag;
    static boolean pendingExit;
    static long ballTimer;
    static long bestScore;
    static int rampLevel;
    static long[] coinValues;
    static byte difficulty;
    static int flags;
    static int spinnerLevel;
    static int[] angleTable;
    static boolean[] chosenFlags;
    static int bonusLevel;
    static int tableMode;
    static byte credits;
    static byte bonusMode;
    static boolean[] cleared;
    static int startMode;
    static boolean resumePending;
    static int pendingEvent;
    static boolean ballVisible;
    static boolean drainFlag;
    static boolean skipTick;
    static int pendingAction;
    static Vector eventQueue;
    static int ballsRemaining;
    static int targetCount;
    static int activeCount2;
    static int multiplier;
    static int jackpot;
    static int activeSlot;
    static int comboCount;
    static int lightCount;
    static int holdCount;
    static boolean lastChanceUsed;
    static long displayedTime;
    static boolean backglassOn;
    static boolean attractMode;
    static int laneCount;
    static long countdownTime;
    static boolean drawTitle;
    static int kickerCount;
    static int orbitCount;
    static boolean musicPending;
    static int skillShot;
    static int currentPhase;
    static int rampCount;
    static int spinCount;
    static int actorCount;
    static int[] posX;
    static int[] posY;
    static int eventCount;
    static short[] shortList;
    static int actionCount;
    static char[] charBuffer;
    static int flashCount;
    static int kickCount;
    static boolean scoreWonFlag;
    static boolean bonusDone;
    static long gameTimeMs;
    static byte[][] strings;
    static Image[] images;
    static int currentTrack;
    static int levelStage;
    static boolean transitionDone;
    static boolean soundEnabled;
    static int queuedTrack;
    static int cameraX;
    static int cameraY;
    static boolean cancelRequested;
    static int blinkCounter;
    static int gameState;
    static int returnState;
    static int afterIntroState;
    static int bonusIndex;
    static Graphics graphics;
    static byte[] statusBytes;

    private static void updateState() {
        System.out.println("GAME_update2");
        int nextState;
        switch (gameState) {
            case 51:
                stopAndReleasePlayers();
                System.gc();
                showLoading(0);
                System.gc();
                fillDirtyRect(0, 0, 128, 160, 0x600000);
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
                    showLoading(1);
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
                drawFrame2(false);
                gameState = 58;
                return;
            case 58:
                System.out.println("STATE_PINBALL_INTRO_INIT");
                resetGame(false);
                delayCounter = 1;
                animFrame = -40;
                bounceCount = 1;
                leftSprite.setFrame(1);
                leftSprite.layer = 2;
                leftSprite.setX(83);
                rightSprite.setFrame(1);
                rightSprite.layer = 2;
                rightSprite.setX(84);
                gameState = 59;
                loadPack("/VIDEO_BASIC.pak", 0);
                cameraY = 74;
                playTrack(1, 1, getDefaultIndex());
                startAnimation(420, 20, 2, 1, 1, 1, 1);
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
                    startAnimation(dy, 20, 2, 1, 1, 1, 1);
                    delayCounter = 2;
                } else if (transitionDone || bounceCount == 1) {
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
                    showRightText(" ", false);
                    tick();
                    drawFrame2(false);
                }
                if (!transitionDone) {
                    advanceScript();
                }
                if (statusBytes[5] < 0) {
                    cameraY = 74;
                    tick();
                    drawFrame2(false);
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
                    startFlow(true, true, -1, 77);
                }
                switch (subState) {
                    case 0 -> {
                        stopAndReleasePlayers();
                        closeAllPlayers();
                        System.gc();
                        String str = new String(strings[78]);
                        showLeftText(str);
                        showRightText(" ", false);
                        subState++;
                    }
                    case 1 -> {
                        continueFlag = false;
                        resumeMarker = -1;
                        reloadScene(true);
                        clearTimers();
                        for (int si = 0; si < 7; si++) {
                            coinValues[si] = 0L;
                            difficulty = (byte) 0;
                        }
                        coinValues[3] = 5000000L;
                        bonusMode = (byte) 0;
                        pendingEvent = -1;
                        eventQueue = new Vector<>();
                        actorCount = 0;
                        eventCount = 0;
                        resetCamera();
                        resetGame(true);
                        subState++;
                    }
                    case 2 -> {
                        loadPack("/VIDEO_BASIC.pak", 0);
                        subState++;
                    }
                    case 3 -> {
                        String str = new String(strings[77]);
                        showLeftText(str);
                        showRightText(" ", false);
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
                        drawFrame2(true);
                    }
                    updateStartup();
                    return;
                }
                if (!flipperButtonHeld) {
                    // a key sequence switches the flipper lock on and off
                    if (statusBytes[ballSpeeds[bufferLen]] < 0) {
                        if (bufferLen == 4) {
                            flipperButtonHeld = true;
                            finished = true;
                        } else if (bufferLen == 5) {
                            flipperButtonHeld = false;
                            finished = false;
                        }
                        bufferLen = (bufferLen + 1) % ballSpeeds.length;
                    }
                } else if (statusBytes[12] < 0) {
                    finished = !finished;
                }
                bannerDrawn = false;
                exitRequested2 = false;
                actionCount = 0;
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
                        if (statusBytes[7] < 0 && !finished) {
                            direction = -1;
                            stepPhysics(direction);
                        } else if (statusBytes[8] < 0 && !finished) {
                            direction = 1;
                            stepPhysics(direction);
                        } else if (statusBytes[1] < 0 && !finished) {
                            direction = 0;
                            stepPhysics(direction);
                        }
                    }
                    if (statusBytes[5] > 0 && !paused) {
                        bufferPos += 350;
                        if (bufferPos > 700) {
                            bufferPos = 700;
                        }
                    }
                    if (bufferPos != 0 && statusBytes[5] < 0) {
                        bufferPos = 0;
                    }
                    if (statusBytes[5] == 0 && !paused) {
                        cashAmount = 0;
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
                        resetDirections();
                    } else if (finished) {
                        resetDirections();
                    } else if (!zone) {
                        if (statusBytes[2] > 0) {
                            updateDirections(statusBytes[2], statusBytes[2]);
                        } else {
                            updateDirections(statusBytes[3], statusBytes[4]);
                        }
                        int altRotation = 0;
                        if (statusBytes[3] < 0) {
                            altRotation = 2;
                            rotateRight();
                        } else if (statusBytes[4] < 0) {
                            altRotation = 1;
                            rotateLeft();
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
                    int gc = 0;
                    int rc = 0;
                    int be = 0;
                    for (int si = 0; si < actorCount; si++) {
                        setSlotFlagA(si, 0);
                        boolean handleActions = true;
                        boolean updateSlot = true;
                        if (readSlotField(si, 4) != 1 && readSlotField(si, 4) != 2 && readSlotField(si, 4) != 3
                                && (readSlotField(si, 4) != 4 || tableMode == 6 || tableMode == 8)) {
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
                        if (updateSlot) updateUnit(si);
                        if ((actionCount == 0) || !handleActions) {
                            charBuffer[si] = (char) 0;
                        }
                        if (handleActions) {
                            // each entry packs action, slot and a flag
                            for (int j = 0; j < actionCount; j++) {
                                int k = shortList[j] & 0xFF;
                                int k2 = shortList[j] >> 8 & 0xF;
                                boolean bool = (shortList[j] >> 12) == 0;
                                if (k2 == si) {
                                    processAction(k, k2, bool);
                                }
                            }
                        }
                    }
                    actionCount = 0;
                    if (pendingAction != -1 && readSlotField(0, 4) != 1) {
                        if (pendingAction == 2) {
                            gameState = 80;
                        } else {
                            startAction(pendingAction, 129 + pendingAction * 3);
                        }
                        eventQueue.removeAllElements();
                    }
                    if (gameState == 63) {
                        updateTimers();
                        flushDirty();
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
                        boolean serve = eventQueue.size() > 0 && pendingEvent < 0;
                        if (pendingEvent >= 0) {
                            drawFrame2(true);
                            if (bonusIndex == -1) {
                                gameState = 102;
                                afterIntroState = 0;
                            } else {
                                updateStartup();
                            }
                        } else if (tickCount == 3) {
                            if (paused) {
                                clearBonus(0);
                                cooldownA = 0;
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
                            drawFrame2(true);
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
                            drawFrame2(true);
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
                            drawFrame2(true);
                        } else if (serve && ((flags & 8) == 0)) {
                            updateMessage();
                            if (currentPhase == 12) drawState();
                        } else {
                            drawFrame2(true);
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
                    if ((flags & 8) != 0 && transitionDone && !paused && activeCount2 < 50) {
                        graphics.setClip(0, 0, 128, 160);
                        overlaySprite.draw(0, 0);
                        drawText("" + activeCount2, 0, 5, 64, 11, 17);
                        return;
                    }
                    return;
                }
                finishFrame();
                return;
            }
            case 65:
                System.out.println("STATE_GAME_OVER_INIT");
                resetDirections();
                drawTitle = false;
                clearMessages();
                accessRecords(true, 1);
                fillTitleBar(0x600000);
                loadPack("/VIDEO_BASIC.pak", 0);
                addIndexed(getText(198), false, 1);
                gameState = 66;
                playTrack(2, 1, getDefaultIndex());
                return;
            case 66:
                if (cancelRequested) {
                    resetScreen();
                    fillTitleBar(0x600000);
                    drawFrame2(false);
                    showLeftText(" ");
                    showRightText(" ", false);
                    gameState = 65;
                }
                advanceScript();
                gameState = 74;
                return;
            case 68:
                if (ballTimer < 2000L) {
                    ballTimer += 50L;
                    return;
                }
                drawTitle = false;
                fillTitleBar(0x600000);
                drawFrame2(false);
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(0);
                graphics.fillRect(0, 151, 128, 9);
                loadPack("/VIDEO_BASIC.pak", 0);
                try {
                    if (logoImage == null) {
                        logoImage = Image.createImage("/lastchance.png");
                    }
                } catch (Exception ignored) {
                }
                startAnimation(450, 20, 2, 1, 1, 1, 1);
                gameState = 69;
                // last chance: one in four draws is a guaranteed match
                dx = randomRange(0, 9);
                dy = randomRange(0, 3) == 0 ? dx : randomRange(0, 9);
                animFrame = 0;
                bounceCount = 0;
                return;
            case 69:
                if (cancelRequested) {
                    fadeLevelReset(0x600000);
                    fillDirtyRect(0, 37, 128, 160, 0x600000);
                }
                advanceScript();
                if ((statusBytes[3] < 0 || statusBytes[5] < 0
                        || statusBytes[4] < 0) && levelStage < 2) {
                    levelStage = 2;
                }
                graphics.drawImage(logoImage, 14, 3, 0);
                drawText("" + dy + animFrame, 0, 5, 0, 7, 20);
                if (levelStage == 3) {
                    drawText("" + dx * 10, 0, 5, 33, 7, 20);
                    if (bounceCount >= 30) {
                        if (dx == dy) {
                            startAnimation(438, 20, 2, 1, 1, 1, 1);
                            nextState = 71;
                            break;
                        }
                        startAnimation(444, 20, 2, 1, 1, 1, 1);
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
                setupRound(true, 1);
                showPopup(getText(70), false);
                nextState = 73;
                break;
            case 73:
                loadPack("/VIDEO_BASIC.pak", 0);
                resumeTable(true);
                lastChanceUsed = true;
                resumePending = false;
                nextState = 63;
                break;
            case 74:
                System.out.println("STATE_FINAL_SCORE_INIT@@@@@@@@@@@@");
                gameState = 75;
                startFlow(true, true, -1, 0);
                loadPack("/VIDEO_BASIC.pak", 0);
                startAnimation(0, 20, 2, 1, 1, 1, 1);
                bestPlayer = 0;
                bestScore = 0L;
                for (int i2 = 0; i2 < 1; ++i2) {
                    accessRecords(false, i2 + 1);
                    if (coinValues[0] > bestScore) {
                        bestScore = coinValues[0];
                        bestPlayer = i2;
                    }
                }
                return;
            case 75: {
                if (cancelRequested) {
                    showCounter(0);
                    fillTitleBar(0x600000);
                    fillDirtyRect(0, 19, 128, 151, 0x600000);
                    showLeftText(new String(strings[0]));
                    startAnimation(0, 20, 2, 1, 1, 1, 1);
                }
                graphics.setClip(0, 0, 128, 160);
                advanceScript();
                fillDirtyRect(0, 0, 128, 19, 0x600000);
                long l1;
                if (levelStage < 6) {
                    drawTextBytes(strings[75], 0, 6, 2, 2, 20);
                    l1 = bestScore;
                } else {
                    l1 = timestamps[2];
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
                showRightText(new String(strings[82]), false);
                showLeftText(new String(strings[81]));
                int rankState;
                if (coinValues[0] > timestamps[2]) {
                    dx = 2;
                    rankText = "1st:";
                    rankState = 78;
                } else if (coinValues[0] > timestamps[1]) {
                    dx = 1;
                    rankText = "2nd:";
                    rankState = 78;
                } else if (coinValues[0] > timestamps[0]) {
                    dx = 0;
                    rankText = "3rd:";
                    rankState = 78;
                } else {
                    showLeftText(" ");
                    showRightText(" ", false);
                    rankState = 58;
                }
                gameState = rankState;
                if (gameState == 78) resetNameEntry(0);
                dy = 0;
                byteBuffer = new byte[]{95, 95, 95};
                return;
            }
            case 78: {
                fillTitleBar(0x600000);
                if (cancelRequested) {
                    resetScreen();
                    drawFrame2(false);
                    resetNameEntry(0);
                    showLeftText(" ");
                    showRightText(" ", false);
                    showRightText(new String(strings[82]), false);
                    showLeftText(new String(strings[81]));
                }
                drawText(currentText, 0, 5, 0, 2, 20);
                drawText(rankText, 0, 5, 65, 7, 20);
                int unused = 0;
                String str = new String(byteBuffer);
                for (int si = 0; si < 3; si++) {
                    boolean flag = true;
                    if (si == dy)
                        flag = (blinkCounter % 4 < 2);
                    if (flag) drawText(str.substring(si, si + 1), 0, 5, 92 + 12 * si, 5, 20);
                }
                if (statusBytes[4] < 0) byteBuffer[dy]++;
                if (statusBytes[3] < 0) byteBuffer[dy]--;
                // wrap the edited character within blank, digits and letters
                byte c = byteBuffer[dy];
                if (c != '_') {
                    if (c == '`') {
                        byteBuffer[dy] = 65;
                    } else if (c == '^') {
                        byteBuffer[dy] = 90;
                    } else if (c == '\037') {
                        byteBuffer[dy] = 90;
                    } else if (c == '!') {
                        byteBuffer[dy] = 48;
                    } else if ((c > '9') && (c < '@')) {
                        byteBuffer[dy] = 65;
                    } else if (c >= '0') {
                        if ((c < 'A') && (c > '8')) {
                            byteBuffer[dy] = 57;
                        } else if (c > 'Z') {
                            byteBuffer[dy] = 32;
                        }
                    } else {
                        byteBuffer[dy] = 32;
                    }
                }
                if ((statusBytes[5] < 0) || (statusBytes[14] < 0)) {
                    if (dy == 2) {
                        for (int i2 = 0; i2 < dx; ++i2) {
                            timestamps[i2] = timestamps[i2 + 1];
                            highScoreNames[i2] = highScoreNames[i2 + 1];
                        }
                        timestamps[dx] = coinValues[0];
                        if (highScoreNames[dx] != null) highScoreNames[dx] = null;
                        highScoreNames[dx] = new String(byteBuffer);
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
                cooldownA = -1;
                drawTitle = false;
                System.gc();
                startAnimation(88, 20, 2, 1, 1, 1, 1);
                showLeftText(" ");
                showRightText(" ", false);
                fillTitleBar(0x600000);
                updateScores();
                gameState = 81;
                pickRandomSlot(angleTable);
                selectedSlot = bounceCount;
                rollingSlot = randomRange(0, 14);
                rollInterval = 2;
                rollCountdown = 20;
                rollTimer = 30;
                return;
            case 81:
                if (isWaiting(81)) return;
                if (transitionDone) {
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
                if (isWaiting(83)) return;
                if (introDone) {
                    fillTitleBar(0x600000);
                    drawFrame2(false);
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
                        showRightText(" ", false);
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
                    chosenFlags[si] = true;
                }
                deactivateSlot(16);
                setTimer(6, -1);
                chosenFlags[selectedSlot] = false;
                activeSlot = selectedSlot;
                handleStep(2);
                showLeftText(new String(strings[77]));
                showRightText(" ", false);
                gameState = 63;
                introDone = true;
                return;
            case 85:
                System.out.println("STATE_INGAME_PAUSE_INIT");
                textDirty = true;
                subState = 0;
                if (cancelRequested) {
                    fillDirtyRect(0, 0, 128, 160, 0x600000);
                    actionTimer = 0;
                    gameState = 85;
                }
                switch (actionTimer) {
                    case 0 -> {
                        if (images[6] == null) {
                            loadSprites("/SPRITE.pak", 6, 4, 1);
                        }
                        if (images[7] == null) {
                            loadSprites("/SPRITE.pak", 7, 4, 2);
                        }
                        showLeftText(new String(strings[78]));
                        showRightText(" ", false);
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
                        exitRequested2 = true;
                        actionTimer = (byte) (actionTimer + 1);
                    }
                    case 3 -> {
                        actionTimer = (byte) (actionTimer + 1);
                    }
                    case 4 -> {
                        if (resumeMarker == -1) {
                            fillTitleBar(0x600000);
                            drawFrame2(false);
                            showLeftText(" ");
                            showRightText(" ", false);
                        }
                        drawPauseMenu();
                        drawHighlightBar(5, 123, 59, 10, 10, subState, true);
                        for (int si = 0; si < 6; si++) {
                            drawSelector(si);
                        }
                        showLeftText(new String(strings[79]));
                        showRightText(" ", false);
                        actionTimer = (byte) (actionTimer + 1);
                    }
                    case 5 -> {
                        gameState = 86;
                        actionTimer = (byte) 0;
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
                if (exitRequested2) {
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
                        exitRequested2 = false;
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
                    drawLongScore(coinValues[0]);
                } else if (dx == 74) {
                    fillTitleBar(0x600000);
                    drawLongScore(timestamps[2]);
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
                    showRightText(" ", false);
                    textDirty = false;
                }
                dx++;
                return;
            case 87:
                System.out.println("STATE_INGAME_PAUSE_QUIT");
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                if (resumeMarker != -1) {
                    gameState = resumeState;
                    continueFlag = true;
                    subState = 0;
                    boolean bl = resumeState >= 80 && resumeState <= 84;
                    if (bl) {
                        fillTitleBar(0x600000);
                        graphics.setClip(1, 19, 126, 132);
                        drawFrame2(false);
                    } else {
                        fadeLevelReset(0x600000);
                        fillDirtyRect(0, 37, 128, 160, 0x600000);
                    }
                    dx = savedValues[0];
                    dy = savedValues[1];
                    animFrame = savedValues[2];
                    bounceCount = savedValues[3];
                    delayCounter = savedValues[4];
                    bestPlayer = savedValues[5];
                    stateStartTime = savedTimer;
                    resumeState = -1;
                } else {
                    gameState = previousState;
                    previousState = -1;
                    gameState = backglassOnFlag ? 75 : 63;
                    introDone = true;
                    bannerDrawn = false;
                    drawTitle = bounceCount != 0;
                    continueFlag = false;
                    drawFrame2(false);
                }
                resumeMarker = -1;
                if (!backglassOnFlag) {
                    showLeftText(new String(strings[77]));
                    showRightText(" ", false);
                    return;
                }
                drawMessage(new String(strings[80]));
                return;
            case 88:
                System.out.println("STATE_INGAME_PAUSE_RESTART");
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                if (resumeMarker != -1) {
                    int unused = 0;
                    switch (resumeState) {
                        case 130 -> {
                            freeMemory();
                        }
                        case 133 -> {
                            releaseLogo();
                        }
                    }
                    resumeState = -1;
                    subState = 0;
                } else {
                    previousState = -1;
                    bannerDrawn = false;
                    drawTitle = false;
                    continueFlag = false;
                    drawFrame2(false);
                }
                gameState = 65;
                resetGame(false);
                introDone = true;
                resumeMarker = -1;
                showLeftText(new String(strings[77]));
                showRightText(" ", false);
                return;
            case 98:
                drawTitle = false;
                fillTitleBar(0x600000);
                drawFrame2(false);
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
                    startFlow(true, true, 0, 78);
                    gameState = 102;
                    afterIntroState = 0;
                    subState = 0;
                    return;
                }
                fillTitleBar(0x600000);
                showLeftText(new String(strings[78]));
                showRightText(" ", false);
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
                drawFrame2(false);
                clearBonus(17);
                gameState = 104;
                timerCommand(0, 9000, 0);
                return;
            case 104:
                drawState();
                // -32768 marks a stopped countdown
                if (countdownTime != -32768L) {
                    displayedTime = countdownTime;
                    dx = (int) countdownTime / 1000;
                    countdownTime -= 50L;
                    dy = (int) countdownTime / 1000;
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
                    if (credits > 0) {
                        credits--;
                    }
                    startMode = 1;
                    loadPack("/VIDEO_BASIC.pak", 0);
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
}
