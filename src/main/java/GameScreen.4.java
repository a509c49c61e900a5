import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static Image backImage;
    public static int primaryValue = 1;
    public static int secondaryValue = 2;
    static int scrollX;
    static short[] shortData;
    static int scrollY;
    static int actionCounterPhase;
    static boolean busy;
    static GameUnit playerUnit;
    static GameUnit enemyUnit;
    static GameUnit spareUnit;
    static GameUnit[] units;
    static boolean paused;
    static int score;
    static byte priceMultiplier;
    static int bonusCount;
    static int bonusCount2;
    static int extraCounter;
    static int hits;
    static int countdown;
    static boolean[] unlocked;
    static boolean allFlagsSet;
    static boolean[] levelFlags;
    static int modeIndex;
    static boolean[] gates;
    static int rankIndex;
    static String sayingA;
    static String sayingB;
    static int actorCount;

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

    private static int nextStage() {
        // rankIndex stops at 2, so gates[1] and gates[2] are the only ones set here.
        if (rankIndex < 2) {
            ++rankIndex;
            String str = "";
            for (int i = 0; i < 3; ++i) {
                str += getText(170 + i) + ' ';
                if (rankIndex == i) {
                    str += "";
                }
            }
            sayingB = (str + "");
            gates[rankIndex] = true;
        }
        return rankIndex;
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
            sayingA = str;
            boolean[] dstArr = levelFlags;
            // Mode 2 reuses slot 0, and every other mode uses slot modeIndex - 1. So modes 1 and 2
            // both set levelFlags[0], and mode 3 sets levelFlags[2].
            int dstIdx = (modeIndex == 2) ? 0 : (modeIndex - 1);
            dstArr[dstIdx] = true;
        }
        return (modeIndex == 0) ? 2 : modeIndex;
    }

    private static void clearFlags() {
        for (int i = 0; i < 8; ++i) {
            if (unlocked[i]) {
                setTileType(33 + i, 4, 0);
                unlocked[i] = false;
            }
        }
        allFlagsSet = false;
    }

    // Stores the eight flags as one byte each.
    private static int writeFlags2(byte[] dest, int pos) {
        for (int i = 0; i < 8; ++i) {
            dest[pos++] = unlocked[i] ? (byte) 1 : 0;
        }
        return pos;
    }

    /**
     * Reads the eight bytes written by writeFlags2. Only a byte of exactly 1 counts as set. Tiles
     * of clear flags are left as they are.
     */
    private static int readFlags2(byte[] src, int pos) {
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
        if (hits >= 4) {
            return;
        }
        ++hits;
        busy = true;
        addScore(50000L, priceMultiplier);
        // Runs once, on the call that brings hits to 4. Later calls return early.
        if (hits == 4) {
            // Stops before index 0, so slot 0 is never restarted.
            for (int i = actorCount - 1; i > 0; --i) {
                if (units[i].kind == 23 && units[i].level < 2) {
                    restartSlot(i);
                }
            }
            addTagged(getText(166), true, false);
            setTileType(62, 2, 2);
            setTileType(118, 2, 2);
            triggerEvent(23);
            setTimer(22, -1);
            setTimer(23, -1);
            setTimer(24, -1);
        }
    }

    private static void advanceTurn() {
        if (paused || hits == 50) {
            return;
        }
        if (hits < 50) {
            ++hits;
        }
        // The early return at 50 makes this block run only once.
        if (hits == 50) {
            setTileAndFlag(16, false, true);
            fillTitleBar(6291456);
            addTagged(getText(190), true, false);
            updateMessage();
            triggerEvent(23);
        }
    }

}
