import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All game state is held in static fields and shared by the static methods below.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    static long elapsedMillis;
    static long[] timestamps;
    static Sprite[] actors;
    static Sprite backgroundSprite;
    static Sprite cursorSprite;
    static boolean blinkPhase;
    static int currentPhase;
    static int dx;
    static int dy;
    static Vector activeBalls;
    static int fieldO;
    static int ballsRemaining;
    static int[] posX;
    static int[] posY;
    static int[] speed;
    static int[] actorSpeed;
    static int[] actorPhase;
    static int actorCount;
    static int[] actorMode;
    static int fieldW;
    static boolean gameOver;
    static boolean adPlayed;
    static String currentText;
    static int activeCount2;
    static boolean[][] collisionMap;
    static int levelIndex;
    static int animStep;
    static boolean introDone;
    static boolean dirty;
    static boolean chimeLoop;
    static boolean drawTitle;
    static long elapsedTime;
    static boolean finished;
    static int menuOffset;
    static boolean dead;
    static boolean holdText;
    static int countdown;
    static int bonusStep;
    static boolean blinkOn2;
    static boolean dialogPending;
    static int dialogMode;
    static int pointsEarned;
    static int directionSign;
    static int cursorPos;
    static int bufferPos;
    static int flags;
    static int bestPlayer;
    static int bonusCount2;
    static Sprite ball;
    static int[][] ballStates;
    static long stateStartTime;
    static Graphics graphics;
    static Sprite cursorMenu;
    static Sprite playerSprite;
    static int activeMode;
    static int mode;
    public static int MODE_NONE = 0;
    static int cooldownCount;
    static byte[][] strings;
    public static int modeNone = 0;
    public static int modeA = 1;
    public static int modeB = 2;
    public static int cursorIndex = 0;
    static boolean autoAdvance;
    static int blinkCounter;
    static int selectedIndex;
    static int actionCounterPhase;
    static int selectedIndex2;
    static int cameraX2;
    static boolean blinkOn = false;
    static int fieldO2;
    static int fieldO3;

    /**
     * The full menu panel is repainted only when gameOver is set, and the flag is then cleared.
     * Later calls only update the blinking indicator and the text lines.
     */
    private static void drawMenu() {
        int offset;
        // blinkPhase flips whenever the low two bits of blinkCounter are zero.
        if ((blinkCounter & 3) == 0) {
            blinkPhase = !blinkPhase;
        }
        levelIndex = MODE_NONE;
        if (gameOver) {
            advanceScript();
            graphics.setClip(0, 0, 128, 160);
            fillDirtyRect(0, 47, 128, 151, 6291456);
            graphics.setClip(0, 0, 128, 160);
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
            drawHighlightBar(26, 102, 68, 16, 13, modeNone, true);
            // The text style is 5 for the row whose value equals levelIndex, and 6 otherwise. A
            // row whose value is 3 uses 7 unless it is that row.
            offset = 6;
            if (cursorIndex == levelIndex) {
                offset = 5;
            }
            if (cursorIndex == 3) {
                offset = 5;
                if (cursorIndex != levelIndex) {
                    offset = 7;
                }
            }
            drawTextBytes(strings[19 + cursorIndex], 4, offset, 64, 72, 17);
            offset = 6;
            if (modeA == levelIndex) {
                offset = 5;
            }
            if (modeA == 3) {
                offset = 5;
                if (modeA != levelIndex) {
                    offset = 7;
                }
            }
            drawTextBytes(strings[19 + modeA], 4, offset, 64, 88, 17);
            offset = 6;
            if (modeB == levelIndex) {
                offset = 5;
            }
            if (modeB == 3) {
                offset = 5;
                if (modeB != levelIndex) {
                    offset = 7;
                }
            }
            drawTextBytes(strings[19 + modeB], 4, offset, 64, 104, 17);
            gameOver = false;
        }
        // The indicator follows whichever row holds 3. If no row does, blinkPhase is forced off,
        // so its area is erased instead.
        if (modeB == 3) {
            menuOffset = 32;
        } else {
            if (modeA == 3) {
                menuOffset = 16;
            } else {
                if (cursorIndex == 3) {
                    menuOffset = 0;
                } else {
                    blinkPhase = false;
                }
            }
        }
        if (blinkPhase) {
            if (false == isMenuBusy()) {
                // Anchor 24 is RIGHT | TOP, so the image ends at x 124. The erase rectangle below
                // covers x 103 to 125.
                graphics.drawImage(cursorImage(), 124, 62 + menuOffset + 10, 24);
            }
        } else {
            graphics.setColor(6291456);
            graphics.fillRect(103, 62 + menuOffset + 10, 22, 7);
        }
        graphics.setClip(0, 0, 128, 160);
        // stateStartTime restarts every 2 s. This image is drawn only in the second half of each
        // period.
        if (stateStartTime + 1000L <= System.currentTimeMillis() && levelIndex == 3) {
            cursorMenu.drawAt(116, 62 + levelIndex * 16 - 2 + 10);
        }
        if (stateStartTime + 2000L < System.currentTimeMillis()) {
            stateStartTime = System.currentTimeMillis();
        }
        drawText(" ", false);
        drawText(new String(strings[6]), true);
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
                ball.init(8);
                break;
            }
            case 3: {
                loadSpritePack("/SPRITE.pak", 5, 4, 0);
                break;
            }
            case 4: {
                loadSpritePack("/SPRITE.pak", 6, 4, 1);
                break;
            }
            case 5: {
                loadSpritePack("/SPRITE.pak", 7, 4, 2);
                break;
            }
            case 9: {
                loadText(0);
                break;
            }
            case 11: {
                // adPlayed is set before the menu script loads. Slots waiting on triggers 2 and 3
                // check this flag.
                adPlayed = true;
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
        // The head of activeBalls is the message being shown. The vector must be non-empty, and
        // the item must be at least 2 characters long, or 3 when it starts with ']'.
        String item = (String) activeBalls.elementAt(0);
        char command = item.charAt(0);
        char firstArg = item.charAt(command != ']' ? 1 : 2);
        // Display time in ms: 800 when the first argument is '.', otherwise 2000. fieldO grows by
        // 50 per call, so that is 16 or 40 calls.
        ballsRemaining = firstArg == '.' ? 800 : 2000;
        drawFrame2(true);
        if (fieldO >= ballsRemaining) {
            if (holdText) {
                holdText = false;
            }
            if (!dialogPending) {
                activeBalls.removeElementAt(0);
            } else {
                activeBalls.removeElementAt(0);
                if (activeBalls.size() > 0) {
                    activeBalls.removeElementAt(0);
                }
                dialogPending = false;
            }
            introDone = true;
            if (activeBalls.size() > 0) {
                fieldO = 0;
                dirty = true;
                return;
            }
        } else {
            if (!dirty) {
                fieldO += 50;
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
            if (pointsEarned >= 0 || fieldO == 0 || introDone || holdText) {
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
                } else if ((command == '&' || command == '!' || command == '%') && fieldO == 0) {
                    pointsEarned = 300;
                }
                introDone = false;
                if (currentPhase != 16) {
                    fillTitleBar(6291456);
                }
                blinkOn2 = true;
                if ((command == '&' || command == '!' || command == '%') && pointsEarned > 0) {
                    // While blinking, the text is visible on two ticks out of every four of
                    // blinkCounter.
                    blinkOn2 = pointsEarned <= 0 ? true : blinkCounter % 4 < 2;
                }
                char kind = marker;
                if (marker != '?' && kind != '[' && !drawTitle && (!blinkOn2 || kind != '&' && kind != '@' && kind != '|' && kind != '!')) {
                    if (kind != '~' && (!blinkOn2 || kind != ']' && kind != '*' && kind != '%')) {
                        if (blinkOn2) {
                            if (!dialogPending) {
                                drawTextString(item, 0, 6, 64, 2, 17);
                            } else {
                                // The queue must hold a second item here, or elementAt(1) throws.
                                String next = (String) activeBalls.elementAt(1);
                                drawHeader(dialogMode, item, next);
                            }
                            dirty = false;
                        }
                    } else {
                        if (kind == ']') {
                            // ']' items hold the real command at index 1 and a digit count n at
                            // index 3. A separator sits at index 4, and the n characters from
                            // index 5 are passed through showStatusText. Example: "]*a3-xyzrest"
                            // becomes showStatusText("xyz") + "-" + "rest". If the item is shorter
                            // than 5 + n, substring throws.
                            int digits = Character.digit(item.charAt(3), 10);
                            fieldW = item.substring(5, 5 + digits).length();
                            currentText = new StringBuffer().append(showStatusText(item.substring(5, 5 + digits))).append(item.charAt(4))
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
                                text = new StringBuffer().append(item.substring(2, 3)).append(showStatusText(currentText)).toString();
                            } else {
                                currentText = item.substring(2, item.length());
                                fieldW = currentText.length();
                                text = showStatusText(currentText);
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
                            // because fieldO reaches the display time.
                            if (text.compareTo("#Cdummy") != 0) {
                                showText(text);
                            } else {
                                fieldO = ballsRemaining;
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
            fieldO += 50;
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
            if (actors[slot].active) {
                int trigger = readSlotField(slot, 8);
                // Slot field 4 is the slot state and field 8 its trigger. Trigger 0 always fires.
                // Trigger 1 fires once the message queue is empty, 2 once adPlayed is set, 3 when
                // both hold, and 4 or 5 whenever mode is not 6.
                if (autoAdvance && readSlotField(slot, 4) == 3 && (trigger == 0 || trigger == 1 && activeBalls.size() == 0 || trigger == 2 && adPlayed
                        || trigger == 3 && adPlayed && activeBalls.size() == 0 || (trigger == 4 || trigger == 5) && mode != 6)) {
                    // A launch moves the slot to state 5 with a 750 timer. The start point then
                    // picks the angle and speed that applyPolar uses.
                    setSlotFieldB(slot, 0);
                    finished = false;
                    setSlotFieldE(slot, 5);
                    setSlotFieldD(slot, 750);
                    actors[slot].setAnimation(0);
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
                        if ((flags & 8) != 0 && activeCount2 >= 50) {
                            setSlotFieldE(slot, 0);
                            actors[slot].setAnimation(0);
                            restartSlot(slot);
                            allocSlots();
                            // exitState runs only when no slots are left after allocSlots.
                            if (actorCount == 0 && (flags & 8) != 0 && activeCount2 >= 50) {
                                exitState(8, slot);
                                return;
                            }
                            return;
                        }
                    }
                    if (readSlotField(slot, 0) == -2) {
                        setSlotFieldE(slot, 0);
                        actors[slot].setAnimation(0);
                        restartSlot(slot);
                        allocSlots();
                    }
                    if (bonusCount2 != -1) {
                        setSlotFieldE(slot, 2);
                        setSlotFieldC(slot, 0);
                    } else if (readSlotField(slot, 8) != 4 && readSlotField(slot, 8) != 5 || mode != 6) {
                        if (readSlotField(slot, 0) == -1) {
                            setSlotFieldE(slot, 0);
                            actors[slot].setAnimation(0);
                            restartSlot(slot);
                            reloadScene(false);
                            resetSlot(slot);
                        } else {
                            setSlotFieldE(slot, 3);
                            if ((flags & 128) != 0) {
                                loadSprites(6);
                            }
                            actors[slot].setAnimation(3);
                        }
                    } else {
                        setSlotFieldE(slot, -1);
                    }
                    if (mode != 6) {
                        actorMode[slot] = 0;
                        actorPhase[slot] = 0;
                    }
                    finished = false;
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
                setSlotFieldE(slot, 0);
                actors[slot].setAnimation(0);
                setTileType(103, 4, 0);
                setTileType(117, 4, 0);
            } else {
                int timer = readSlotField(slot, 5);
                timer -= 50;
                if (timer < 0) {
                    timer = 0;
                }
                setSlotFieldE(slot, 5);
                setSlotFieldD(slot, timer);
            }
        }
        // Move towards the slot's target point (fixed point, 6 fractional bits).
        if (readSlotField(slot, 4) == 4 || readSlotField(slot, 4) == 1) {
            dx = (readSlotField(slot, 2) << 6) - posX[slot];
            dy = (readSlotField(slot, 3) << 6) - posY[slot];
            // isqrt of the squared fixed-point distance gives the length in 1/64 px, and the shift
            // turns it into whole pixels. dx*dx + dy*dy must stay below 2^31, so the target must
            // lie within about 512 px on each axis. A zero result (under one pixel away) skips the
            // move and leaves flag A unset.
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
                setSlotFlagA(slot, 1);
            }
        }
        if (readSlotField(slot, 4) == 4 && !isSlotFlagSet(slot)) {
            int trigger = readSlotField(slot, 8);
            // The 20-tick wait held in field 6 applies only to triggers 0 to 3. Triggers 4 and 5
            // launch as soon as mode is not 6, because of how this condition is grouped.
            if (readSlotField(slot, 6) >= 20 && (trigger == 0 || trigger == 1 && activeBalls.size() == 0 || trigger == 2 && adPlayed
                    || trigger == 3 && adPlayed && activeBalls.size() == 0) || (trigger == 4 || trigger == 5) && mode != 6) {
                setSlotFieldB(slot, 0);
                finished = false;
                setSlotFieldE(slot, 5);
                setSlotFieldD(slot, 750);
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
                setSlotFieldC(slot, readSlotField(slot, 6) + 1);
            }
        }
    }
}
