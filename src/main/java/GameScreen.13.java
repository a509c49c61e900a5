import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static and shared; the per-ball arrays (posX, posY, velX, velY, speeds, angles and
 * the timing arrays) are indexed by ball index and must all have the same length.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static int MODE_TERMINATED = 1;
    public static int MODE_MENU = 2;
    public static int MODE_NONE = 0;
    static int resolvedX;
    static int resolvedY;
    static boolean[] gravitySuppressed;
    static long[] launchTimes;
    static boolean freeMoveMode;
    static long gameTime;
    static Actor[] actors;
    static Actor ball;
    static String statusText;
    static int scrollY;
    static int scrollSpeed;
    static int scrollFadeIn;
    static boolean leftGateBlocked;
    static boolean rightGateBlocked;
    static long[] holeArmTimes;
    static int flipperHitSide;
    static byte[] mapBytes;
    static byte[] mapFlags;
    static int gameFlags;
    static int[] trigTable;
    static boolean[][] contactFlags;
    static int ballCount;
    static int playState;
    static int[] ballShapes;
    static int[] posX;
    static int[] posY;
    static int[] speeds;
    static int[] angles;
    static int[] velX;
    static int[] velY;
    static long[] flipperHitTimes;
    static int[] flipperStates;
    static int normalX;
    static int normalY;
    static int[] flipperPivots;
    static int flipperPower;
    static int baseAngle;
    static int targetAngle;
    static int contactX;
    static int contactY;
    static long frameTime;
    static byte[] keyStates;

    // Moves one ball for a single frame; positions are stored in 1/64 units of a map cell.
    private static void updateBall(int ballIndex) {
        int x = posX[ballIndex] >> 6;
        int y = posY[ballIndex] >> 6;
        // These distances are only used by the two gate checks below.
        int distLeftGate = squareRoot((x - 49) * (x - 49) + (y - 252) * (y - 252));
        int distUpperRightGate = squareRoot((x - 82) * (x - 82) + (y - 103) * (y - 103));
        int distLowerRightGate = squareRoot((x - 103) * (x - 103) + (y - 252) * (y - 252));
        if (playState == 10) {
            return;
        }
        // While its gate is blocked and the flipper state is 2, the ball stays frozen within 10
        // cells of that gate.
        if (leftGateBlocked && flipperStates[0] == 2 && distLeftGate < 10) {
            return;
        }
        if (rightGateBlocked && flipperStates[1] == 2 && (distUpperRightGate < 10 || distLowerRightGate < 10)) {
            return;
        }
        if (freeMoveMode) {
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
            switch (hit = collide(ballShapes[ballIndex], testX, testY, ballIndex)) {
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
                        computeNormal(ballShapes[ballIndex], testX >> 6, testY >> 6, ballIndex);
                        // A zero normal would make the push-out loop below never move, so it falls
                        // back to pushing up.
                        if (normalX == 0 && normalY == 0) {
                            normalY = -5;
                        }
                        int normalAngle = angleOf(normalX, normalY);
                        int dx = angleStepX(normalAngle);
                        int dy = angleStepY(normalAngle);
                        if (hit == 18) {
                            dx = -1;
                            dy = 0;
                        }
                        // push the ball out of the wall along the normal
                        while (collide(ballShapes[ballIndex], testX, testY, ballIndex) != 0) {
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
        velocityToPolar(ballIndex);
        boolean applyGravity = true;
        if (ballIndex > 0 && (gameFlags & 4) != 0) {
            applyGravity = false;
        }
        // A value of -1 means no launch is pending. The slot is cleared again once 315 ms have
        // passed.
        if (launchTimes[ballIndex] != -1L) {
            if (frameTime - launchTimes[ballIndex] < 315L) {
                applyGravity = false;
            } else {
                launchTimes[ballIndex] = -1L;
            }
        }
        if (applyGravity && !gravitySuppressed[ballIndex]) {
            // Gravity is weaker while contactFlags row 1 or row 2 is set for this ball.
            if (!contactFlags[1][ballIndex] && !contactFlags[2][ballIndex]) {
                velY[ballIndex] += 702;
            } else {
                velY[ballIndex] += 557;
            }
            if (velY[ballIndex] > 9216) {
                velY[ballIndex] = 9216;
            }
            velocityToPolar(ballIndex);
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
        if ((posX[ballIndex] >> 6 <= 64 && flipperStates[0] == 0 || posX[ballIndex] >> 6 > 64 && flipperStates[1] == 0) && posY[ballIndex] >> 6 > 153
                || posY[ballIndex] >> 6 < 150 && flipperStates[1] == 0) {
            holeArmTimes[ballIndex] = frameTime;
        }
        // holes only catch the ball once it has stayed out of the reset zones for a second
        if (frameTime - holeArmTimes[ballIndex] >= 1000L) {
            if (cellX >= 63 && cellY >= 74 && cellX <= 64 && cellY <= 75 && flipperStates[1] == 2) {
                // A ball already resting on the hole point is stopped in place; otherwise it is
                // snapped there only when moving less than 100 units sideways.
                if (posX[ballIndex] == 5760 && posY[ballIndex] == 6656) {
                    speeds[ballIndex] = 0;
                    polarToVelocity(ballIndex);
                    curX = posX[ballIndex];
                    curY = posY[ballIndex];
                    moveX = 0;
                    moveY = 0;
                } else if (Math.abs(moveX) < 100) {
                    posX[ballIndex] = 5760;
                    posY[ballIndex] = 6656;
                    speeds[ballIndex] = 0;
                    polarToVelocity(ballIndex);
                    moveX = 0;
                    moveY = 0;
                }
            }
            if (cellX >= 83 && cellY >= 182 && cellX <= 84 && cellY <= 183 && flipperStates[1] == 2) {
                if (posX[ballIndex] == 7168 && posY[ballIndex] == 16320) {
                    speeds[ballIndex] = 0;
                    polarToVelocity(ballIndex);
                    curX = posX[ballIndex];
                    curY = posY[ballIndex];
                    moveX = 0;
                    moveY = 0;
                } else if (Math.abs(moveX) < 100) {
                    posX[ballIndex] = 7168;
                    posY[ballIndex] = 16320;
                    speeds[ballIndex] = 0;
                    polarToVelocity(ballIndex);
                    moveX = 0;
                    moveY = 0;
                }
            }
            if (cellX >= 35 && cellY >= 183 && cellX <= 36 && cellY <= 184 && (flipperStates[1] == 2 || flipperStates[1] == 0)) {
                if (posX[ballIndex] == 3392 && posY[ballIndex] == 16320) {
                    speeds[ballIndex] = 0;
                    polarToVelocity(ballIndex);
                    curX = posX[ballIndex];
                    curY = posY[ballIndex];
                    moveX = 0;
                    moveY = 0;
                } else if (Math.abs(moveX) < 100) {
                    posX[ballIndex] = 3392;
                    posY[ballIndex] = 16320;
                    speeds[ballIndex] = 0;
                    polarToVelocity(ballIndex);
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
            speeds[ballIndex] = 0;
            polarToVelocity(ballIndex);
            // collide is called here only for its effects at the new position; its result is
            // ignored.
            collide(ballShapes[ballIndex], posX[ballIndex], posY[ballIndex], ballIndex);
            return;
        }
        int stepX = angleStepX(angles[ballIndex]);
        int stepY = angleStepY(angles[ballIndex]);
        int targetX = curX + moveX;
        int targetY = curY + moveY;
        // This is the number of one-unit steps taken along the current angle. For example, a speed
        // of 9216 gives 9216 >> 6 = 144, then (144 * 204 + 4095) >> 12 = 8 steps.
        int steps = (speeds[ballIndex] >> 6) * 204 + 4095 >> 12;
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
            hit = collide(ballShapes[ballIndex], curX, curY, ballIndex);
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
                    computeNormal(ballShapes[ballIndex], prevX >> 6, prevY >> 6, ballIndex);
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
                    long sinceFlipperHit = gameTime - flipperHitTimes[ballIndex];
                    // The delay since the last flipper hit must exceed 300 ms at row 103 and
                    // below, and 470 ms above it.
                    int minDelay = posY[ballIndex] >> 6 >= 103 ? 300 : 470;
                    // flipperHitSide is set by classifyFlipperContact: negative for side 0,
                    // positive for side 1. A magnitude of 2 also needs a speed of at least 2304.
                    // Once used it is reset to 0, and the speed drops to 30%, so 4000 becomes
                    // 1200.
                    if (flipperHitSide == 2 && sinceFlipperHit > minDelay && speeds[ballIndex] >= 2304 || flipperHitSide == 1 && sinceFlipperHit > minDelay) {
                        if (flipperHitSide == 1) {
                            angles[ballIndex] = 160;
                        } else if (flipperHitSide == 2) {
                            angles[ballIndex] = 224;
                        }
                        speeds[ballIndex] = speeds[ballIndex] * 3 / 10;
                        polarToVelocity(ballIndex);
                        flipperHitSide = 0;
                    } else if (flipperHitSide == -2 && sinceFlipperHit > minDelay && speeds[ballIndex] >= 2304 || flipperHitSide == -1 && sinceFlipperHit > minDelay) {
                        if (flipperHitSide == -1) {
                            angles[ballIndex] = 224;
                        } else if (flipperHitSide == -2) {
                            angles[ballIndex] = 160;
                        }
                        speeds[ballIndex] = speeds[ballIndex] * 3 / 10;
                        flipperHitSide = 0;
                        polarToVelocity(ballIndex);
                    } else {
                        reflect(ballIndex, angleOf(normalX, normalY), hit);
                    }
                    int pushAngle = angleOf(normalX, normalY);
                    int pushX = angleStepX(pushAngle);
                    int pushY = angleStepY(pushAngle);
                    while (collide(ballShapes[ballIndex], curX, curY, ballIndex) != 0) {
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
                            if ((distance = approxDistance(posX[ballIndex] - pivotX, posY[ballIndex] - pivotY)) < bestDistance) {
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
                            if ((distance = approxDistance(posX[ballIndex] - pivotX, posY[ballIndex] - pivotY)) < bestDistance) {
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
                    angles[ballIndex] = angle;
                    int power = flipperPower;
                    // The boost goes from 34560 at blend 0 down to 23040 at blend 256.
                    int boostSpeed = (256 - blend) * 34560 + blend * 23040 >> 8;
                    int baseSpeed;
                    if (hit == 2 && lowerLane) {
                        baseSpeed = 11200;
                    } else {
                        baseSpeed = (upperTable ? 3 : 1) * 6400;
                    }
                    // flipperPower (0..256) mixes baseSpeed with boostSpeed, and three quarters of
                    // the incoming velocity is added on top.
                    speeds[ballIndex] = (baseSpeed * (256 - power) + boostSpeed * power >> 8) + (3 * velY[ballIndex] >> 2) + Math.abs(3 * velX[ballIndex] >> 2);
                    if (upperTable) {
                        // This roughly halves the speed; the low three bits are dropped first.
                        speeds[ballIndex] = (speeds[ballIndex] >> 3) * 4;
                    }
                    if (speeds[ballIndex] > 13824) {
                        // A launch this fast turns gravity off for this ball for the next 315 ms,
                        // through the launchTimes check above.
                        launchTimes[ballIndex] = frameTime;
                    }
                    polarToVelocity(ballIndex);
                    // contactX and contactY are kept at four times position resolution, so
                    // shifting right by 2 converts them to 1/64-cell units.
                    posX[ballIndex] = contactX >> 2;
                    posY[ballIndex] = contactY >> 2;
                    resolveFlipperHit(ballIndex, curX, curY, hit);
                    curX = resolvedX;
                    curY = resolvedY;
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
                            if ((distance = approxDistance(posX[ballIndex] - pivotX, posY[ballIndex] - pivotY)) < bestDistance) {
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
                    velocityToPolar(ballIndex);
                    resolveFlipperHit(ballIndex, curX, curY, hit);
                    curX = resolvedX;
                    curY = resolvedY;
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
        readCells(0, probeRow, probeColumn, probeColumn + 1, cells, 0);
        // Cells 73 and 79 take the simpler braking in the else branches.
        if (cells[0] != 73 && cells[0] != 79) {
            if (flipperStates[1] == 2 && cells[0] == 6 && velX[ballIndex] < 0 && velY[ballIndex] < 0) {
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
                velocityToPolar(ballIndex);
            }
            if (flipperStates[0] == 2 && cells[0] == 3 && velX[ballIndex] > 0 && velY[ballIndex] < 0) {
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
                velocityToPolar(ballIndex);
            }
        } else if (posX[ballIndex] >> 6 < 64) {
            if (velX[ballIndex] < 0 && velY[ballIndex] < 0) {
                velX[ballIndex] += 1147;
                if (velX[ballIndex] > 0) {
                    velX[ballIndex] = 0;
                }
                velocityToPolar(ballIndex);
            }
        } else if (velX[ballIndex] > 0 && velY[ballIndex] < 0) {
            velX[ballIndex] -= 1147;
            if (velX[ballIndex] < 0) {
                velX[ballIndex] = 0;
            }
            velocityToPolar(ballIndex);
        }
        // curX and curY become the stored position only here, after all the adjustments above.
        posX[ballIndex] = curX;
        posY[ballIndex] = curY;
    }

    // Maps a cell touched near a flipper to a collision code, remembering which side was hit.
    private static int classifyFlipperContact(int side, int cell, int ballIndex) {
        if (flipperStates[side] == -1 && (cell == 2 || cell == 4) && velY[ballIndex] <= 0) {
            return 9;
        }
        if (flipperStates[side] == -1 && (cell == 5 || cell == 7) && velY[ballIndex] <= 0) {
            return 8;
        }
        if (flipperStates[side] == 1) {
            if (side == 0) {
                return 2;
            }
            return 3;
        }
        if (flipperStates[side] == 2) {
            // In state 2 only cells 3 and 6 count; they give code 10 and record a side of ±2.
            if (cell != 3 && cell != 6) {
                return 0;
            }
            flipperHitSide = side == 0 ? -2 : 2;
            return 10;
        }
        // Reached only with states 0 or below. Cells 2 and 5 give code 1 and record a side of ±1.
        if (cell != 2 && cell != 5 || flipperStates[side] > 0) {
            return 0;
        }
        flipperHitSide = side == 0 ? -1 : 1;
        return 1;
    }
}
