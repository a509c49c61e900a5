import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game state lives in static fields, so every instance of this canvas shares one set of values.
 */
public final class GameScreen extends GameCanvas implements Runnable {

  private static Image backImage;
  public static int modeA = 1;
  public static int modeB = 2;
  public static int modeNone = 0;
  public static int modeDefault = 0;
  static int selectedIndex;
  static int cursorPos;
  static int bufferPos;
  static short[] shortTable;
  static int menuIndex;
  static boolean[] flagsArray;
  static int phaseStep;
  static boolean gridDirty;
  static int delayCounter;
  static boolean busy;
  static int cashAmount;
  static String[] messages;
  static AnimPak[] animPaks;
  static Sprite[] actors;
  static Sprite backgroundSprite;
  static Sprite ball;
  static Sprite bossUnit;
  static int attackLevel;
  static int levelIndex;
  static boolean paused;
  static int cursorX;
  static boolean attackDone;
  static byte optionBits;
  static int cursorY;
  static boolean[] frameVisited;
  static byte difficulty2;
  static int flags;
  static int directionSign;
  static int bonusLevel;
  static int mode;
  static boolean[] cleared;
  static byte comboLevel;
  static boolean comboStarted;
  static int ballsLeft;
  static boolean bossSpawned;
  static int fuel;
  static boolean leftFlipperUp;
  static boolean rightFlipperUp;
  static int leftFlipperTicks;
  static int rightFlipperTicks;
  static byte hintIndex;
  static boolean hasExtraBall;
  static boolean bossAlive;
  static boolean attemptsComplete;
  static int attemptCount;
  static int bumperHits;
  static boolean isMultiball;
  static boolean lampsOn;
  static int hits;
  static int cursorW;
  static int travelScore;
  static int cooldownCount;
  static int countdown;
  static boolean[][] collisionMap;
  static int bonusStep;
  static int switchBonusStep;
  static int comboBonusStep;
  static boolean pendingFlag;
  static int ballY;
  static int gateCount;
  static boolean completed;
  static boolean dead;
  static int[] actionDelays;
  static int[] actionCounters;
  static byte[] chimeIds;
  static boolean deferredFlag;
  static boolean autoAdvance;
  static int slotCount;
  static int currentPhase;
  static int actionCounterPhase;
  static int actorCount;
  static int[] speed;
  static byte[] statusBytes;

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
        setPhaseAndDispatch(29, 4, 0);

        // With flag 4 set, every timer change below runs and the method returns before any
        // ball-loss handling.
        if ((flags & 4) != 0) {
          paused = true;
          completed = false;
          // Counts down to 1, so actor 0 is never restarted here; only actors of kind 23 are.
          for (int i = actorCount - 1; i > 0; i--) {
            if (actors[i].kind == 23) {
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
          state(128, slot);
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
          addScore(150000L, difficulty2);
          addScore(15000L, 3);
          bossSpawned = true;
          showWait(-1);
          showStatus(false);
          handleStageEvent();
          addIndexed(getText(194), false, 1);
          reloadScene(false);
          resetSlot(slot);
          break;
        }

        if (pendingFlag) {
          setPhaseAndDispatch(32, 4, 0);
          grantBonus(1000);
          reloadScene(false);
          pendingFlag = false;
          resetSlot(slot);
          break;
        }

        if (ballsLeft == 0) {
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
            if ((flags & (mask >> i)) != 0) {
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
          setBonus(16, false, true);
        }

        // Timer 15, the lamps and the extra ball are set even when the bonus above is skipped.
        setTimer(15, 3);
        lampsOn = true;
        hasExtraBall = true;
        return;

      case 22:
        addScore(7500L, difficulty2);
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

              if (whoAim()) {
                setAllFlags(8);
              }

              return;
            }

            if (flags == 0) {
              setTimer(14, 1);

              backgroundSprite.setAnimation(70);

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
        addScore(1010L, difficulty2);
        addScore(0L, 3);

        // Unlike actions 30 and 63, this carries on after requesting a resume.
        if (dead) {
          requestResume();
        }

        if ((flags & 8) != 0) {
          advanceTurn();

          setFlagSlot(action, true);

          resetCounter();

          if (whoAim()) {
            setAllFlags(8);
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
        // The large award needs whoAim() to be true and actionCounters[7] to be -1.
        if (whoAim() && actionCounters[7] == -1) {
          addScore(500000L, difficulty2);
          addScore(50000L, 3);
          enterState(2);
          setTimer(7, 15);
          queueTimedEvent(15, 7, 134, 5, 21);
        }
        return;
      }

      case 27:
        setPhaseAndDispatch(mode == 1 ? 118 : 117, 1, 0);
        addScore(50000L, difficulty2);
        addScore(5000L, 3);

        if ((flags & 8) != 0) {
          advanceTurn();
          showText(slot, 30, 56, 30, 56);
          return;
        }

        if ((flags & 4) != 0) {
          // Under flag 4, only the fourth or later hit completes the stage and pays 1000000.
          if (hits >= 4) {
            showText(slot, -1, -1, 30, 56);
            setTimer(10, 0);
            completed = true;
            addScore(1000000L, difficulty2);
            return;
          }
          break;
        }

        if ((flags & 512) != 0) {
          if (slotCount == 0) {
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
          setRunning(false);
          restartSlot(slot);
          showPanel(0, 0, -1, true, false);
          return;
        }

        showText(slot, 30, 56, 30, 56);
        return;

      case 28:
        addScore(40000L, difficulty2);
        addScore(4000L, 3);

        if ((flags & 2) != 0 && mode != 9 && mode != 1) {
          showText(slot, 95, 100, 95, 100);
          autoAdvance = false;
          deferredFlag = true;
          setMode(1);
          setTimer(7, 0);
        } else if ((flags & 8) != 0) {
          advanceTurn();
          if (hits >= 50) {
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
          state(128, slot);
          dead = false;
          mode = 0;
          setPhase(0);
          showPanel(slot, 6, 0, false, true);
        } else if (actionCounters[6] != -1) {
          showText(slot, 95, 100, 95, 100);
          autoAdvance = false;
          deactivateSlot(16);
          setTimer(6, -1);
          setMode(2);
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
        addScore(1010L, difficulty2);
        addScore(0L, 3);

        if (dead) {
          requestResume();
          return;
        }

        break;

      case 31:
        if (!attemptsComplete) {
          // This score is paid only until the set is complete.
          addScore(2750L, difficulty2);
          addScore(500L, 3);
        }

        if (mode != 1) {
          setPhaseAndDispatch(117, 8, 0);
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
              setPhaseAndDispatch(62, 2, 2);
              attemptCount = 3;
              addDummy(true, 1);
              attemptsComplete = true;
              setBonus(29, false, true);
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
          addScore(50000L, difficulty2);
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
          addScore(50000L, difficulty2);
          addScore(5000L, 3);

          setOption(2 - (action - 34), false);
          setSlotValues(slot, 0, -17920);
          return;
        }
        break;

      case 36:
        // Action 36 arms cursorW and a second 36 disarms it; action 37 pays out only while it is
        // armed and always disarms it.
        if (cursorW == action) {
          cursorW = -1;
          return;
        }

        cursorW = action;
        return;

      case 37:
        if (action == 36) {
          attackDone = false;
        }

        if (mode != 9 && mode != 1) {
          if (cursorW == 36) {
            // The payout grows with each collection: bonusStep 0 gives 10000, bonusStep 2 gives
            // 30000; bonusStep is never reset in this method.
            addScore(10000 + bonusStep * 10000, difficulty2);
            addScore(1000 + bonusStep * 1000, 3);

            ++bonusStep;
            cursorW = -1;

            if ((flags & 1) == 0 && (flags & 2) == 0) {
              setTimer(6, 10);
              setBonus(16, false, true);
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
          cursorW = -1;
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
        cursorW = -1;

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

            final boolean allset0 = allFlagsSet();

            final boolean wasCleared;
            // Points are given only when a lamp is lit, not when it is turned off.
            if (!(wasCleared = cleared[target])) {
              addScore(50000L, difficulty2);
              addScore(5000L, 3);
            }

            cleared[target] = !cleared[target];
            setPhaseAndDispatch(80 + target, wasCleared ? 9 : 4, wasCleared ? 9 : 0);
            boolean allset1;
            // The award comes only on the hit that turns the set from not all lit to all lit,
            // found by comparing allFlagsSet() before and after the toggle; toggling a lamp back
            // off and on again scores a second time.
            if ((allset1 = allFlagsSet()) && !allset0) {
              int scaleA, scaleB;
              // An attack finished earlier lowers the full-set award from 500000 to 100000.
              if (attackDone) {
                scaleA = 100000;
                scaleB = 10000;
              } else {
                scaleA = 500000;
                scaleB = 50000;
              }

              addScore(scaleA, difficulty2);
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
                    setPhaseAndDispatch(58 + (i - 1), 4, 0);
                  }

                  setPhaseAndDispatch(58 + (comboLevel - 1 - 1), 1, 0);
                  initSnake(new int[]{-1, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 5});
                  if (flags == 0 || (flags & 2) != 0) {
                    addTagged(getText(168) + "\n" + getText(169) + comboLevel, true, false);
                  }
                }
              }

              showEffect(4);

              setBonus(attackDone ? 2 : 17, false, false);
            }

            attackDone = false;
            break;
          }

          case 1:
          case 9:
            setPhaseAndDispatch(80 + target, 9, 0);
            addScore(50000L, difficulty2);
            addScore(5000L, 3);
            return;

          default:
            break;
        }
        return;
      }

      case 41:
        hintIndex++;
        addScore(50000L, difficulty2);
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
          setRunning(false);
          restartSlot(slot);
          showPanel(slot, 3, -1, true, false);
          setBonus(43, false, true);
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
          addScore(50000 * leftFlipperTicks, difficulty2);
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
          state(64, slot);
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
          bossUnit.setAnimation(96);
        } else {
          setTimer(16, -1);
          bossUnit.setAnimation(95);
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
        setPhaseAndDispatch(mode == 1 ? 105 : 103, 1, 0);
        addScore(40000L, difficulty2);
        addScore(4000L, 3);

        if ((flags & 32) != 0) {
          state(32, slot);
          return;
        }
        if ((flags & 8) != 0) {
          showText(slot, 18, 120, 18, 120);
          advanceTurn();
          showStatus(false);
          return;
        }
        if (flags == 0) {
          isMultiball = false;
          bumperHits = 0;
          showText(slot, 18, 120, 18, 120);
          autoAdvance = false;
          deactivateSlot(25);
          setBonus(26, false, false);
          showStatus(false);
          resetTargets();
          return;
        }
        showText(slot, 18, 120, 18, 120);
        showStatus(false);
        return;

      case 50:
        resumeIfInterrupted();

        if (mode != 1 && statusBytes[5] < 0) {
          setSlotValues(slot, 0, -cashAmount);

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
          addScore(50000 * rightFlipperTicks, difficulty2);
          if (mode != 9) {
            if (rightFlipperTicks == 15) {
              grantBonus(1000);
              return;
            }
            if (rightFlipperTicks == 10) {
              // The right flipper's tenth tick adds a flat 10000000 on top of the 50000-per-tick
              // score.
              addScore(10000000L, difficulty2);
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
          addScore(10000 + switchBonusStep * 5000, difficulty2);
          addScore(1000 + switchBonusStep * 500, 3);
        }

        if (mode != 1 && bonusLevel <= 1) {
          bonusLevel = 2;
          backgroundSprite.setAnimation(72);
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
          addScore(10000 + comboBonusStep * 10000, difficulty2);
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
            setPhaseAndDispatch(action, 8, 0);
            break;
          case 58:
            action = 113;
            setPhaseAndDispatch(action, 8, 0);
            break;
          case 59:
            action = 115;
            setPhaseAndDispatch(action, 8, 0);
            break;
          default:
            break;
        }

        addScore(1010L, difficulty2);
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
            setPhaseAndDispatch(92, 8, 0);
            break;
          default:
            break;
        }

        addScore(1020L, difficulty2);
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
        shootFrom(98, 0, 1);
        shootFrom(97, 0, 4);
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
        addScore(2250L, difficulty2);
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
              setBonus(16, false, true);
              return;
            }
          }
        }
        break;

      case 72:
        setBonus(44, false, false);
        return;

      case 75:
        // While multiball is active bumper hits are ignored; action 47 clears the flag and the
        // count.
        if (isMultiball) {
          return;
        }

        setPhaseAndDispatch(103, 8, 0);
        addScore(2250L, difficulty2);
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
                setBonus(25, false, true);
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
            addScore(300000L, difficulty2);
            addScore(30000L, 3);
            backgroundSprite.setAnimation(72);
            showMessage(388, false, false);
            return;
          }
          if (bonusLevel == 1) {
            addScore(7500L, difficulty2);
            addScore(0L, 3);
            backgroundSprite.setAnimation(71);
            showMessage(382, false, false);
            return;
          }
        }
        break;

      case 80:
      case 81: {
        addScore(1010L, difficulty2);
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

          if (whoAim()) {
            setAllFlags(8);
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
        if (whoAim() && actionCounters[7] == -1) {
          addScore(500000L, difficulty2);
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

}
