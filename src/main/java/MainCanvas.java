import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
    private static Image backImage;
    static Image logoImage;
    public static int modeA = 1;
    public static int modeB = 2;
    public static int modeNone = 0;
    public static int MODE_NONE = 0;
    static int selectedIndex;
    static short[] shortTable;
    static int selectedIndex2;
    static int auxIndex;
    static boolean isLoading;

    // Game objects
    static AnimPak[] animPaks;
    static Actor leftFlipperAnim;
    static Actor helpMenu;
    static Actor creditsMenu;
    static Actor[] actors;
    static Actor bitmapDrawer;

    static int animFrame;
    static int bounceCount;
    static int tickCount;
    static boolean introDone;

    // Player progress
    static int fadeLevel;
    static int activeMode;
    static boolean extraBallGiven;
    /**
     * These are pending bonus pools by index. [1] is paid in events 5 and 8, [2] in event 6 and
     * [3] in event 11. Each is cleared after payout, and [3] is then refilled from bonusMode.
     */
    static long[] coinValues;
    static byte difficulty2;
    static int flags;
    static int bonusLevel;
    /**
     * Set from markFlag at the start of the award events; it selects the larger amounts those
     * events show and pay.
     */
    static boolean doubleScore;
    static int bonusLevel2;
    static int mode;
    static byte bonusMode;
    static byte comboLevel;
    static int activeCount2;

    // Game state
    static boolean[] altFlags;
    static int bonusTitleIndex;
    static int gateIndex;
    // [0] = current event, [1] = step within the event, [2] = slot argument, [3] and [4] = event counters
    static int[] actionArgs;
    static boolean completed;
    static boolean autoFire;
    static boolean autoAdvance;
    static String bonusTextA;
    static String bonusTextB;

    // Scene switching
    static int currentPhase;
    static int cursorTarget;
    /**
     * In events 0 and 3 this holds the scroll offset, moved in steps of 4 between 0 and 74.
     */
    static int scrollDir;
    // Time at which the current step may advance
    static long fadeTime;
    static long fadeStart;
    static boolean adPlayed;
    static long currentTime;
    /**
     * A negative value at index 5 lets the player skip intro waits in events 0, 3 and 14.
     */
    static byte[] keyStates;

    // Advances the running event script by one step
    private static void runState() {
        // Runs one step of the event in actionArgs[0], with actionArgs[1] as the step index. Most
        // steps arm fadeTime 2000 ms ahead, but only the steps that test it actually wait; the
        // others advance on the next call. Events with no case here, such as 1, 2, 12 and 13, do
        // nothing.
        stateSwitch: switch (actionArgs[0]) {
            case 0:
                extraBallGiven = false;
                // A negative keyStates[5] skips the intro. Jumping to step 12 with actionArgs[3]
                // already at 2 satisfies both later gates, so the event ends as soon as adPlayed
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
                // and adds text 204. Step 12 waits for adPlayed and then hands over to event 4.
                if (actionArgs[1] >= 12 && adPlayed) {
                    resetScene();
                    selectTarget(0);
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
                    startScroll(3, 3, 500);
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
                        resetScene();
                        enterState(8);
                        return;
                    }
                    break;
                }
                if (actionArgs[1] >= 10) {
                    if (currentTime - fadeStart > 500L) {
                        addTaggedExtra(getText(121), true, false, false, true);
                        setResult(1, 80, 16777215);
                        startScroll(3, 3, 500);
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
                        if (adPlayed) {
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
                            // The main award is paid with difficulty2, and a second amount of
                            // 1,000,000, or 2,000,000 when doubled, is paid with 3.
                            addScore((long) (doubleScore ? 12000000 : 6000000), (int) difficulty2);
                            addScore((long) (doubleScore ? 2000000 : 1000000), 3);
                        }
                        startScript(50, 20, 2, 1, 1, 1, 1);
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        break stateSwitch;
                    case 8:
                        // Step 8 does not advance actionArgs[1], so it runs again on every call
                        // while actionArgs[0] stays 4.
                        resetScene();
                        writeState();
                        selectTarget(cursorTarget);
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
                            if (altFlags[4]) {
                                // With altFlags[4] set, the multiplier comes from
                                // nextBonusLevel(). Otherwise it is fixed at 1, and
                                // nextBonusLevel() is still called after the text with its result
                                // ignored.
                                bonusLevel2 = nextBonusLevel();
                                addIndexed(new StringBuffer().append(getText(186)).append(" ")
                                        .append(getText(173 + bonusTitleIndex)).append(" ")
                                        .append(getText(187)).append("\n").append(bonusTextA).toString(), true, 3);
                            } else {
                                bonusLevel2 = 1;
                                markFlag(4, false);
                                addIndexed(new StringBuffer().append(getText(186)).append(" ").append(getText(42))
                                        .append(getText(187)).append("\n").append(getText(181)).append("")
                                        .toString(), true, 3);
                                nextBonusLevel();
                            }
                        }
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        break stateSwitch;
                    case 1:
                        if (currentTime - fadeTime >= 0L) {
                            // With a multiplier above 1, this step names the multiplier and step 2
                            // shows the total. At ×1 the total is shown here and step 2 only
                            // advances. E.g. coinValues[1] of 250,000 at ×3 shows 750,000.
                            addTagged((bonusLevel2 > 1 ? new StringBuffer().append("1").append(getText(184)).append(" ")
                                    .append(getText(185)).append(" ").append(getText(169)).append(bonusLevel2)
                                    : new StringBuffer().append(getText(133))
                                            .append(formatLong(coinValues[1] * bonusLevel2))).append("")
                                    .toString(), true, false);
                            actionArgs[1]++;
                            fadeTime = currentTime + 2000L;
                            break stateSwitch;
                        }
                        break;
                    case 2:
                        if (bonusLevel2 > 1 && currentTime - fadeTime >= 0L) {
                            addTagged(new StringBuffer().append(getText(133))
                                    .append(formatLong(coinValues[1] * bonusLevel2)).append("").toString(), true,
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
                            // Pays the pool, then empties it and clears difficulty2, activeCount2
                            // and flag bit value 4, so the next round starts from zero. The loop
                            // below expects at least four actors in actors.
                            addScore(coinValues[1] * bonusLevel2, 0);
                            coinValues[1] = 0L;
                            difficulty2 = 0;
                            resetScene();
                            writeState();
                            activeCount2 = 0;
                            selectTarget(0);
                            flags &= ~4;
                            setTimer(24, -1);
                            for (int i = 0; i < 4; i++) {
                                actors[i].setAnimation(10);
                                actors[i].state = 18;
                                actors[i].setFrame(0);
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
                        if (adPlayed) {
                            break stateSwitch;
                        }
                        break;
                    case 2:
                        {
                            // doubleScore doubles the shown reward, and the second figure is ten
                            // times that. E.g. 40,000 shows 40,000 and 400,000, or 80,000 and
                            // 800,000 when doubled.
                            long reward = doubleScore ? coinValues[2] * 2L : coinValues[2];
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
                        if (adPlayed) {
                            break stateSwitch;
                        }
                        break;
                    case 6:
                        addTagged(new StringBuffer().append(getText(120)).append("\n")
                                .append(formatLong(coinValues[2] * 10L)).toString(), true, false);
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        break stateSwitch;
                    case 8:
                        if (completed) {
                            addScore(coinValues[2] * 10L * (doubleScore ? 1 : 2), 0);
                            coinValues[2] = 0L;
                            difficulty2 = 0;
                            startScript(50, 20, 2, 1, 1, 1, 1);
                        }
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        break stateSwitch;
                    case 10:
                        {
                            loadScript("/VIDEO_BASIC.pak", 0);
                            resetScene();
                            selectTarget(cursorTarget);
                            writeState();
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
                        if (adPlayed) {
                            actionArgs[1]++;
                        }
                        fadeTime = currentTime + 2000L;
                        break stateSwitch;
                    case 2:
                        resetScene();
                        selectTarget(cursorTarget);
                        writeState();
                        resetSlot(0);
                        break;
                    default:
                        break;
                }
                return;
            case 8:
                switch (actionArgs[1]) {
                    case 0:
                        // Without completion, loadPhase(7) runs and step 1 is skipped, going
                        // straight to the count display at step 2.
                        if (completed) {
                            doubleScore = markFlag(7, true);
                            actionArgs[1]++;
                            fadeTime = currentTime + 2000L;
                            break stateSwitch;
                        }
                        loadPhase(7);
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
                        if (adPlayed) {
                            break stateSwitch;
                        }
                        break;
                    case 2:
                        addTagged(new StringBuffer().append("1").append(getText(122)).append(activeCount2).append("")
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
                        if (adPlayed) {
                            break stateSwitch;
                        }
                        break;
                    case 6:
                        {
                            int base;
                            int factor;
                            if (doubleScore) {
                                // The shown amount is activeCount2 × 50,000, doubled when
                                // doubleScore is set; e.g. 3 gives 150,000 or 300,000. The product
                                // is taken in int before formatLong sees it, so it is exact only
                                // up to 42,949 (plain) or 21,474 (doubled).
                                base = activeCount2 * 50000;
                                factor = 2;
                            } else {
                                base = activeCount2;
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
                            // Pays coinValues[1], doubled when doubleScore is set, then empties
                            // the pool and both counters.
                            addScore(reward = doubleScore ? coinValues[1] * 2L : coinValues[1], 0);
                            coinValues[1] = 0L;
                            difficulty2 = 0;
                            activeCount2 = 0;
                            startScript(50, 20, 2, 1, 1, 1, 1);
                            actionArgs[1]++;
                            fadeTime = currentTime + 2000L;
                            break stateSwitch;
                        }
                    case 10:
                        resetScene();
                        selectTarget(cursorTarget);
                        writeState();
                        unloadAnim(22);
                        resetGroup(5);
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
                        if (adPlayed) {
                            break stateSwitch;
                        }
                        break;
                    case 2:
                        setFlags(242, false, true);
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        break stateSwitch;
                    case 3:
                        advanceScript();
                        if (adPlayed) {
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
                        if (adPlayed) {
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
                        addScore(3000000L, difficulty2);
                        addScore(300000L, 3);
                        startScript(50, 20, 2, 1, 1, 1, 1);
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        break stateSwitch;
                    case 9:
                        {
                            loadScript("/VIDEO_BASIC.pak", 0);
                            resetScene();
                            selectTarget(cursorTarget);
                            writeState();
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
                        // Without completion, loadPhase(0) runs and the event jumps to step 2,
                        // where it reloads and leaves.
                        loadPhase(0);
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
                            resetScene();
                            selectTarget(cursorTarget);
                            writeState();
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
                        if (adPlayed) {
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
                        addTaggedFull(new StringBuffer().append(getText(140)).append("X")
                                .append(comboLevel == 0 ? 1 : (int) comboLevel).append("\n")
                                .append(formatLong(coinValues[3])).append("").toString(), true, false, false, false,
                                true);
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        return;
                    case 3:
                        if (currentTime - fadeTime >= 0L) {
                            addTaggedFull(new StringBuffer().append(getText(141))
                                    .append(formatLong(coinValues[3] * (comboLevel == 0 ? (byte) 1 : comboLevel)))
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
                        addScore(coinValues[3] * (comboLevel == 0 ? (byte) 1 : comboLevel), 0);
                        // Refills the pool for the next round at 5,000,000 per bonusMode level; a
                        // zero or negative bonusMode gives a floor of 5,000,000. E.g. bonusMode 3
                        // gives 15,000,000. A byte bonusMode tops out at 127, so the int product
                        // reaches at most 635,000,000 and fits.
                        coinValues[3] = bonusMode <= 0 ? 5000000 : bonusMode * 5000000;
                        resetRound();
                        resetScene();
                        selectTarget(cursorTarget);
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
                        // the title load here, the adPlayed wait in step 3 and the timer in step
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
                        if (!adPlayed && keyStates[5] >= 0) {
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
                        resetScene();
                        selectTarget(0);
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
                            // and shows the gate title with bonusTextB; false shows the fallback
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
                                suffix = bonusTextB;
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
                        if (adPlayed) {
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
                        // With no multiplier, the step may move on as soon as adPlayed is set.
                        // Otherwise it waits until one second past the last armed fadeTime, which
                        // is 3 s after step 2 when that step armed it.
                        if (!doubleScore && adPlayed || currentTime - (fadeTime + 1000L) >= 0L) {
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
                        resetScene();
                        selectTarget(0);
                        introDone = true;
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
                        // resetScene and selectTarget(23) on each call while event 16 stays
                        // current.
                        if (currentTime - fadeTime >= 0L) {
                            addTaggedExtra(getText(192), true, false, false, true);
                            resetScene();
                            selectTarget(23);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 17:
                switch (actionArgs[1]) {
                    case 0:
                        setFlags(128, true, true);
                        actionArgs[1]++;
                        fadeTime = currentTime + 2000L;
                        break stateSwitch;
                    case 1:
                        advanceScript();
                        if (adPlayed) {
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
                                    .append(formatLong(getBonusLimit(false))).toString(), true, false, false, true);
                            actionArgs[1]++;
                            fadeTime = currentTime + 2000L;
                            break stateSwitch;
                        }
                        break;
                    case 3:
                        if (currentTime - fadeTime >= 0L) {
                            resetScene();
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
}
