import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int MODE_NONE = 0;
    public static int modeB = 2;

    static int selectedIndex;
    static byte[] byteBuffer;
    static int cashAmount;
    static long elapsedMillis;
    static long elapsedTime;
    static boolean paused;
    static int cameraX2;
    static boolean bounced;
    static boolean collided;
    static int chimeIndex;
    static int[] posX;
    static int[] speed;
    static int[] actorSpeed;
    static int[] actorVelocityX;
    static long[] lastActionTime;
    static long[] hitTimes;
    static int[] actorTimers;
    static int angle;
    static int exitX;
    static int animIndex;

    private static void updateSprite(int sprite, int center, int mode) {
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
                    speed[sprite] = (int) ((long) speed[sprite] * 57L >> 6);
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
                        if (actorVelocityX[sprite] < 0) {
                            actorSpeed[sprite] = center - 64;
                        } else if (actorVelocityX[sprite] > 0 || actorVelocityX[sprite] == 0) {
                            actorSpeed[sprite] = center + 64;
                        }
                    } else {
                        if (actorVelocityX[sprite] < 0 || actorVelocityX[sprite] == 0) {
                            actorSpeed[sprite] = center - 64;
                        } else if (actorVelocityX[sprite] > 0) {
                            actorSpeed[sprite] = center + 64;
                        }
                    }
                    applyPolar(sprite);
                    lastActionTime[sprite] = elapsedMillis;
                    break;
                case 14:
                    startScroll(0, 2, 200);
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
                    startScroll(0, 2, 200);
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
                    startScroll(0, 2, 150);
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
                    startScroll(2, 0, 200);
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
                    startScroll(0, 2, 200);
                    actorSpeed[sprite] = 0;
                    speed[sprite] = speed[sprite] >> 2;
                    applyPolar(sprite);
                    break;
                case 4:
                    startScroll(0, 2, 150);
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
     * Both axes return to idle, with the released tiles restored.
     */
    private static void resetDirections() {
        actorTimers[0] = 0;
        actorTimers[1] = 0;
        setTileType(65, 4, 0);
        setTileType(68, 4, 0);
        setTileType(63, 1, 0);
        setTileType(66, 1, 0);
    }

    /**
     * Per-axis state: 0 idle, 1 just pressed, 2 held, -1 just released. Positive input moves 0 or
     * -1 to 1, then 2. Non-positive input moves 1 or 2 to -1, then 0.
     */
    private static void updateDirections(int dx, int dy) {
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
        animIndex = 5;
        exitX = 2;
        // Clear all four tiles, then mark one per axis below. exitX and animIndex default to the
        // released values.
        setTileType(65, 4, 0);
        setTileType(63, 4, 0);
        setTileType(68, 4, 0);
        setTileType(66, 4, 0);
        if (actorTimers[0] <= 0) {
            setTileType(63, 1, 0);
        } else if (actorTimers[0] >= 1) {
            exitX = 3;
            setTileType(65, 1, 0);
        }

        if (actorTimers[1] <= 0) {
            setTileType(66, 1, 0);
        } else if (actorTimers[1] >= 1) {
            animIndex = 6;
            setTileType(68, 1, 0);
        }

        // Flags clear only once an axis reaches idle, one frame after the release frame.
        if (actorTimers[0] == 0) bounced = false;
        if (actorTimers[1] == 0) collided = false;
    }

}
