import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Part of the GameScreen class: stage event handling, HUD and number drawing, and the actor
// steering and collision code. The helpers it calls are declared in the other parts.
public final class GameScreen extends GameCanvas implements Runnable {
    private static Image backImage;
    public static int modeA = 1;
    public static int modeB = 2;
    public static int MODE_NONE = 0;
    static int cursorPos;
    static short[] shortTable;
    static int bufferPos;
    static int selectedIndex2;
    static boolean flagClean;
    static boolean busy;
    static boolean isLoading;
    static AnimPak[] animPaks;
    static Sprite leftFlipperAnim;
    static Sprite creditsMenu;
    static Sprite[] actors;
    static int animFrame;
    static long stateStartTime;
    static String currentText;
    static String rankText;
    static int tickCount;
    static long elapsedTime;
    static boolean gameOver;
    static int fadeLevel;
    static int activeMode;
    static int cursorX;
    static int cursorY;
    static int personalBest;
    static int activeCount;
    static boolean bounced;
    static boolean collided;
    static boolean extraBallGiven;
    static long[] chimeTimes;
    static long ballTimer;
    static byte[] paletteRed;
    static byte[] angleTableA;
    static byte[] angleTableB;
    static long[] coinValues;
    static byte difficulty2;
    static int flags;
    static int bonusLevel;
    static int[] angleTable;
    static boolean doubleScore;
    static int bonusLevel2;
    static int mode;
    static int bonusCount;
    static int bonusCount2;
    static int activeCount2;
    static boolean[][] collisionMap;
    static boolean[] unlocked;
    static int gateIndex;
    static int gateCount;
    static int[] actionArgs;
    static int[] lanePoints;
    static boolean completed;
    static boolean dead;
    static int bumperCooldown;
    static int dialogMode;
    static long lastEventTime;
    static int attractStep;
    static int[] actionDelays;
    static int[] actionCounters;
    static boolean drawTitle;
    static boolean autoFire;
    static long bestTime;
    static boolean announced;
    static boolean announcedHigh;
    static int currentPhase;
    static int cursorTarget;
    static int prevState;
    static int idleTicks;
    static long startTime;
    static boolean blinkOn;
    static int actorCount;
    static int[] actorMode;
    static int[] actorPhase;
    static int[] posX;
    static int[] posY;
    static int[] speed;
    static int[] actorSpeed;
    static int[] actorVelocityX;
    static int[] actorVelocityY;
    static int[] actorTimers;
    static byte[][] strings;
    static long currentTime;
    static Graphics graphics;
    /**
     * Only acts while currentPhase is 12. Codes 9, 8 and 10 end in the shared tail below, which
     * also calls writeState; codes 5, 6 and 4 load the script themselves and return without
     * writeState; any other code does nothing.
     */
    private static void handleStageEvent() {
        if (currentPhase == 12) {
            switch (actionArgs[0]) {
                case 9: {
                    resetView();
                    setTargetIndex(cursorTarget);
                    // Base awards are 3,000,000 to slot 0 and 300,000 to slot 3, and both double
                    // while doubleScore is set.
                    addScore((long)(3000000 * (doubleScore ? 2 : 1)), 0);
                    addScore((long)(300000 * (doubleScore ? 2 : 1)), 3);
                    break;
                }
                case 5: {
                    resetView();
                    setTargetIndex(cursorTarget);
                    if (unlocked[4]) {
                        // Once flag 4 is unlocked, the multiplier is whatever nextLevel returns.
                        bonusLevel2 = nextLevel();
                    } else {
                        // The first time, the multiplier is fixed at 1 even though nextLevel still
                        // advances.
                        bonusLevel2 = 1;
                        markFlag(4, true);
                        nextLevel();
                    }
                    // The award must be added before coinValues[1] is zeroed on the next line.
                    addScore(coinValues[1] * (long)bonusLevel2, 0);
                    coinValues[1] = 0L;
                    difficulty2 = 0;
                    loadScript("/VIDEO_BASIC.pak", 0);
                    return;
                }
                case 8: {
                    activeCount2 = 0;
                    resetView();
                    setTargetIndex(cursorTarget);
                    if (completed) {
                        doubleScore = markFlag(7, true);
                    } else {
                        loadPhase(7);
                    }
                    addScore(coinValues[1] * (long)(doubleScore ? 2 : 1), 0);
                    coinValues[1] = 0L;
                    difficulty2 = 0;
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
                    resetView();
                    setTargetIndex(cursorTarget);
                    if (completed) {
                        doubleScore = markFlag(0, true);
                    } else {
                        loadPhase(0);
                    }
                    break;
                }
                case 6: {
                    if (completed) {
                        doubleScore = markFlag(3, true);
                    } else {
                        loadPhase(3);
                    }
                    if (completed) {
                        // This multiplies by 10 and uses the doubleScore just returned by
                        // markFlag; nothing is awarded unless completed.
                        addScore(coinValues[2] * 10L * (doubleScore ? 2 : 1), 0);
                    }
                    difficulty2 = 0;
                    coinValues[2] = 0L;
                    resetView();
                    setTargetIndex(cursorTarget);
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
                        loadPhase(1);
                    }
                    // difficulty2 picks the score slot here, so it must be read before it is reset
                    // to 0.
                    addScore(6000000L, difficulty2);
                    addScore(1000000L, 3);
                    difficulty2 = 0;
                    resetView();
                    setTargetIndex(cursorTarget);
                    loadScript("/VIDEO_BASIC.pak", 0);
                    return;
                }
                default: {
                    return;
                }
            }
            // This tail is reached only by codes 9, 8 and 10.
            loadScript("/VIDEO_BASIC.pak", 0);
            writeState();
        }
    }
    /**
     * Skipped entirely while tickCount is 2 or more. gameOver works as a one-shot "redraw now"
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
                if (gameOver) {
                    if (dead && coinValues[2] != bestTime) {
                        fillTitleBar(6291456);
                        drawText(getText(119), 0, 6, 2, 12, 20);
                        drawTime(coinValues[difficulty2]);
                        ballTimer = currentTime;
                    }
                    gameOver = false;
                }
                if (dead) {
                    // The first message sets ballTimer to now, so this second text appears 2000 ms
                    // later.
                    if (ballTimer + 2000L < currentTime) {
                        fillTitleBar(6291456);
                        drawText(new StringBuffer().append(getText(116)).append("\n").append(getText(117)).toString(), 0, 6, 64, 2, 17);
                        gameOver = false;
                        // Pushing ballTimer 30000 ms ahead means the test above passes again only
                        // after 32 s.
                        ballTimer = currentTime + 30000L;
                    }
                    bestTime = coinValues[2];
                    break;
                }
                bestTime = coinValues[6];
                break;
            }
            case 17: {
                // Drawn once on entering the phase or when gameOver forces it. The same
                // whole-second value goes at x 17 and x 114.
                if (!gameOver && prevState == currentPhase) break;
                drawTitle = false;
                fillTitleBar(6291456);
                activeCount = -1;
                graphics.setClip(0, 0, 128, 160);
                drawFrame(false);
                drawTextBytes(strings[95], 0, 6, 66, 11, 3);
                drawText(String.valueOf(lastEventTime / 1000L), 0, 6, 17, 10, 3);
                drawText(String.valueOf(lastEventTime / 1000L), 0, 6, 114, 10, 3);
                break;
            }
            case 10: {
                extraBallGiven = false;
                setTargetIndex(0);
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
                    if (lanePoints[i * 5 + 1] <= 0 || actionDelays[lanePoints[i * 5 + 1]] <= 0L || (displayVal = (long)lanePoints[i * 5 + 0] - actionDelays[lanePoints[i * 5 + 1]] / 1000L) >= firstCountdown && firstCountdown != -1L) continue;
                    firstCountdown = displayVal;
                    laneIdx = i;
                }
                if (firstCountdown == -1L) {
                    setTargetIndex(0);
                    break;
                }
                if (gameOver || prevState != currentPhase) {
                    blinkOn = false;
                    startTime = currentTime;
                    activeCount = 0;
                    stateStartTime = 0L;
                    selectedIndex2 = lanePoints[laneIdx * 5 + 0];
                }
                // Nothing is drawn until the elapsed seconds move off the starting value, unless
                // flagClean forces it.
                if (lanePoints[laneIdx * 5 + 1] == 0 || selectedIndex2 == actionDelays[lanePoints[laneIdx * 5 + 1]] / 1000L && !flagClean) break;
                drawTitle = false;
                // stateStartTime caches the last drawn value, so the bar is repainted only when
                // the seconds change.
                if ((firstCountdown = (long)lanePoints[laneIdx * 5 + 0] - actionDelays[lanePoints[laneIdx * 5 + 1]] / 1000L) == stateStartTime && !flagClean) break;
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
                if (gameOver || prevState != currentPhase) {
                    blinkOn = false;
                    startTime = currentTime;
                    activeCount = 0;
                    stateStartTime = 0L;
                    selectedIndex2 = lanePoints[laneIdx * 5 + 0];
                }
                if (lanePoints[laneIdx * 5 + 1] == 0 || selectedIndex2 == actionDelays[lanePoints[laneIdx * 5 + 1]] / 1000L && !flagClean) break;
                long displayVal = (long)lanePoints[laneIdx * 5 + 0] - actionDelays[lanePoints[laneIdx * 5 + 1]] / 1000L;
                // On each toggle stateStartTime is reset to 0, which forces the next branch to
                // repaint.
                if (currentTime - startTime > (long)(blinkOn ? 3000 : 6000)) {
                    stateStartTime = 0L;
                    blinkOn = !blinkOn;
                    // In the last 5 seconds the countdown stays on screen instead of the message.
                    if (displayVal <= 5L) {
                        blinkOn = false;
                    }
                }
                if (blinkOn) {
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
                drawStageHud();
                break;
            }
            case 0: {
                if (gameOver) {
                    activeCount = 0;
                }
                break;
            }
            case 20: {
                if (!gameOver && prevState == currentPhase) break;
                activeCount = 0;
                fillTitleBar(6291456);
                break;
            }
            case 6: {
                if ((flags & 8) != 0) break;
                if (!busy && !gameOver && prevState == currentPhase) break;
                busy = false;
                gameOver = false;
                fillTitleBar(6291456);
                drawText("+", 0, 6, 64 - (measureNumber(coinValues[difficulty2]) >> 1) - 3, 6, 3);
                drawTime(coinValues[difficulty2]);
            }
        }
        graphics.setClip(0, 0, 128, 160);
        // activeCount steps by 50 per call and wraps at 12000, which is 240 calls per cycle. Below
        // 4000 the score shows (redrawn on change), 4000–7999 shows text 65 with coinValues[3],
        // and 8000 and above shows a random text. The announced flags limit each text to one draw
        // per window.
        if (currentPhase <= 6) {
            if (mode != 7 && currentPhase != 6) {
                if (activeCount == 0 || coinValues[0] != bestTime || gameOver) {
                    fillTitleBar(6291456);
                    bestTime = coinValues[0];
                    drawTime(coinValues[0]);
                    if (currentPhase == 0) {
                        graphics.setClip(0, 0, 128, 160);
                        // The count is shown clamped to the range 0..4.
                        drawText(bonusCount < 0 ? "0" : new StringBuffer().append("").append(bonusCount > 4 ? 4 : bonusCount).toString(), 0, 6, 2, 11, 20);
                    }
                    announced = false;
                } else if (activeCount >= 4000 && activeCount < 8000 && coinValues[0] == bestTime) {
                    if (!announced) {
                        fillTitleBar(6291456);
                        drawTitle = false;
                        showText(new StringBuffer().append(getText(65)).append("\n").append(formatLong(coinValues[3])).toString());
                        announced = true;
                    }
                    announcedHigh = false;
                } else if (activeCount >= 8000 && coinValues[0] == bestTime) {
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
                            activeCount = 16000;
                        }
                    }
                    announcedHigh = true;
                }
                activeCount += 50;
                if (activeCount >= 12000) {
                    activeCount = 0;
                }
            } else if ((coinValues[difficulty2] != bestTime || busy || gameOver || prevState != currentPhase) && (flags & 4) != 0) {
                busy = false;
                gameOver = false;
                fillTitleBar(6291456);
                drawText("+", 0, 6, 64 - (measureNumber(coinValues[difficulty2]) >> 1) - 3, 6, 3);
                drawTime(coinValues[difficulty2]);
            }
        }
        // Remembering the phase makes the "prevState != currentPhase" entry checks fire once per
        // change.
        prevState = currentPhase;
        if (gameOver) {
            gameOver = false;
        }
    }
    /**
     * With offset 120 the first slot starts at x -10, and the units digit lands at -10 + 9*12 +
     * 3*6 = 116.
     */
    private static void drawTime(long time) {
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
            long rmod = curVal / (long)digit;
            // Places below the leading digit are drawn even when 0, and a value of 0 draws a
            // single "0" in the units slot. Example: 1234567 gives "1,234,567".
            if (rmod != 0L || value >= (long)digit || value == 0L && i == 9) {
                if (leftAligned) {
                    drawText(new StringBuffer().append("").append(rmod).toString(), 0, 5, curOff, 2, 20);
                } else {
                    drawText(new StringBuffer().append("").append(rmod).toString(), 0, 6, curOff, 2, 24);
                }
                curVal -= rmod * (long)digit;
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
            if ((rmod = curVal / digit) != 0 || value >= digit || value == 0 && i == 9) {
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
    private static void updateVelocity(int index) {
        // 46340 is the floor of sqrt(2^31-1). If |vx|+|vy| stays at or below it, vx*vx + vy*vy
        // stays at most 2,147,395,600, within int range. Each call scales by 7/8 once: 50000
        // becomes 6250*7 = 43750.
        if (Math.abs(actorVelocityX[index]) + Math.abs(actorVelocityY[index]) > 46340) {
            actorVelocityX[index] = (actorVelocityX[index] >> 3) * 7;
            actorVelocityY[index] = (actorVelocityY[index] >> 3) * 7;
        }
        speed[index] = isqrt(distanceSquared(actorVelocityX[index], actorVelocityY[index]));
        actorSpeed[index] = atan2Angle(actorVelocityX[index], actorVelocityY[index]);
    }
    /**
     * Rebuilds the velocity from speed and heading, the inverse of updateVelocity. The >> 6 drops
     * six fraction bits.
     */
    private static void applyPolar(int index) {
        actorVelocityX[index] = speed[index] * sinLookup(actorSpeed[index]) >> 6;
        actorVelocityY[index] = speed[index] * cosLookup(actorSpeed[index]) >> 6;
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
                        if (actors[actorB].state >= 2 || completed) continue;
                        GameScreen.advancePhase();
                        actors[actorB].setState(actors[actorB].state + 2);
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
                                if (actors[j].type != 23) continue;
                                GameScreen.restartSlot(j);
                            }
                        }
                        // Actor 0 is turned by 15–30 heading units in a random direction and loses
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
                        int pushX = posY[actorA] < posY[actorB] ? 1 : -1;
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
}
