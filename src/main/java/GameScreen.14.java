import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// This class draws game screens onto a canvas.

public final class GameScreen extends GameCanvas implements Runnable {
   private static Image backImage;

  // Screen dimensions.
  static final int SCRW = 128;
  static final int SCRH = 160;
  static final int MIDS = 64;

  // Resource packs.
  static final String DICC = "/ANIM0.pak";
  static final String LIBC = "/SPRITE.pak";
  static final String ANIC = "/ANIM.pak";

  public static int modeA = 1;
  public static int modeB = 2;
  public static int modeNone = 0;

  static short[] valueTable;
  static int scrollY;
  static boolean flagClean;
  static boolean busy;
  static int levelIndex;
  static boolean finished;
  static long elapsedMillis;
  static AnimPak[] animPaks;
  static Sprite[] actors;
  static Sprite backgroundSprite;
  static Sprite bossUnit;
  static int bestPlayer;
  static long stateStartTime;
  static String currentText;
  static int tickCount;
  static boolean alternateObstacles;
  static boolean introDone;
  static int cursorY;
  static int bufferLen;
  static boolean isFrozen;
  static boolean bonusVisible;
  static boolean attackDone;
  static int combo;
  static int bonusValue;
  static short[] frameStarts;
  static short[] frameLengths;
  static byte[] angleTableB;
  static boolean[] frameVisited;
  static boolean[] frameLocked;
  static boolean[] dropTargets;
  static byte[] bumperData;
  static int flags;
  static int bonusLevel;
  static int mode;
  static boolean bossSpawned;
  static int stateValue;
  static boolean hasExtraBall;
  static boolean bossAlive;
  static boolean lampsOn;
  static boolean[][] collisionMap;
  static int comboBonusStep;
  static boolean dead;
  static boolean inCutscene;
  static int animStep;
  static short[] runLengths;
  static short[] rowIndex;
  static byte[] runValues;
  static int currentPhase;
  static int idleTicks;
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
  static int angle;
  static short[] drawQueue;
  static int eventCount;
  static char[] charBuffer;
  static int exitX;
  static int animIndex;
  static int bonusX;
  static int bonusY;
  static int[] anchorX;
  static int[] anchorY;
  static int chunkCount;
  static int mapWidth;
  static int cooldownA;
  static int cooldownB;
  static int cooldownC;
  static byte[] frameBuffer;
  static byte[][] chunkData;
  static int[] frameStride;
  static int[] frameKeysA;
  static int[] frameOriginX;
  static int[] frameOriginY;
  static byte[][] strings;
  static Image[] images;
  static InputStream audioStream;
  static int cameraX;
  static int cameraY;
  static int drawCol;
  static int drawRow;
  static int drawW;
  static Graphics graphics;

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
        // Rows 1 and 2 of collisionMap are cleared before chooseAction runs; its first argument is
        // 1 only for types 5, 6 and 7.
        for (int i=0;i<4;i++) {
          collisionMap[2][i] = false;
          collisionMap[1][i] = false;
        }
        return chooseAction(type != 5 && type != 7 && type != 6 ? 0 : 1, type, actor);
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
          if (actorVelocityX[actor] < 0)
          {
            // Damping is 1147 per check and clamps at zero so the sign never flips, e.g. -1000 +
            // 1147 gives 147, which becomes 0.
            actorVelocityX[actor] += 1147;
            if(actorVelocityX[actor]>0) actorVelocityX[actor]=0;
            updateVelocity(actor);
          }
        } else {
          if (actorVelocityX[actor] > 0)
          {
            actorVelocityX[actor] -= 1147;
            if(actorVelocityX[actor] <0) actorVelocityX[actor]=0;
            updateVelocity(actor);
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
              actorVelocityX[actor] = 0;
              actorVelocityY[actor] = 0;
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
              actorVelocityX[actor] = 0;
              actorVelocityY[actor] = 0;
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
              // Default tracking depends on actorState(actor, 4); the cases below may override it,
              // and bestPlayer becomes the return value.
              int track = actorState(actor, 4) == 0 ? 1 : 0;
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
                  if (!dead && actorVelocityY[actor] < 0 && !inCutscene && !bossSpawned && mode != 1) {
                    introDone = true;
                  }
                  if (actorVelocityY[actor] <= 0 && !bonusVisible)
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
                  else if (actorVelocityY[actor] > 0) {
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
                  if (actorVelocityY[actor] < -3840) {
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
                // hits goes in unflagged. Actor 1 on type 30 queues 0x011E, then 0x111E on repeat.
                // Actor numbers must stay below 16 so they never reach the 0x1000 bit. Events past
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



  // Sums a push-away vector from the blocking tiles around (x, y) into bonusX/bonusY;
  // if none are found the actor's last vector is used again.
  private static void steerAway(int chunk, int x, int y, int actor) {
    // 25 bytes hold a 5 by 5 block centred on (x, y); index 12 is the centre and 12+dx+dy*5
    // addresses a neighbour.
    byte[] tiles = new byte[25];
    int row = 5;
    while (--row >= 0) {
      // Each call decodes columns x-2 through x+2 of one row into its own five-byte slice.
      readTileRow(chunk, (y - 2) + row, (x - 2), (x + 2) + 1, tiles, (row * 5));
    }
    bonusX = 0;
    bonusY = 0;
    for (int dy = -2; dy <= 2; dy++) {
      for (int dx = -2; dx <= 2; dx++) {
          if (!(dx == 0 && dy == 0)) {
            if (tiles[12+dx+dy*5] == 1
             || tiles[12+dx+dy*5] == 74 || tiles[12+dx+dy*5] == 73 || tiles[12+dx+dy*5] == 79
             || (!alternateObstacles && tiles[12+dx+dy*5] == exitX)
             || (!alternateObstacles && tiles[12+dx+dy*5] == animIndex)
             || (alternateObstacles && (tiles[12+dx+dy*5]==5 || tiles[12+dx+dy*5]==2))
             || (!alternateObstacles && tiles[12+dx+dy*5] == 57)
             || (!alternateObstacles && tiles[12+dx+dy*5] == 58)
             || (!alternateObstacles && tiles[12+dx+dy*5] == 59)
             || (!alternateObstacles && tiles[12+dx+dy*5] == 61)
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
              // bonusX.
              int weight = (5 - (Math.abs(dx) + Math.abs(dy)));
              bonusX += -weight * ((dx > 0) ? 1 : ((dx == 0) ? 0 : -1));
              bonusY += -weight * ((dy > 0) ? 1 : ((dy == 0) ? 0 : -1));
            }
         }
      }
     }

    // Only nonzero sums are stored, so once one has been found anchorX/anchorY hold the last
    // nonzero vector.
    if (bonusX == 0 && bonusY == 0) {
      bonusX = anchorX[actor];
      bonusY = anchorY[actor];
    }
    else {
      anchorX[actor] = bonusX;
      anchorY[actor] = bonusY;
    }
  }


  // Runs one loading stage and draws the progress bar.
  private static int loadResource(int stage) {
    // Returns -1 when stage 2 fails, 1 after stage 12 without drawing the bar, otherwise 0; stages
    // with no case only redraw the bar.
    switch (stage)
    {
      case 1: drawText(LIBC,0,0,0);
              break;
      case 2: if (drawText(LIBC,1, 1, 0) < 0)
              return -1;
              break;
      case 3:
            try {
              openPak(DICC);
              openPack(0);
              // Skip four header bytes.
              audioStream.read();
              audioStream.read();
              audioStream.read();
              audioStream.read();
              // Header fields are little-endian 16-bit values except cooldownB, which is one byte;
              // mapWidth times cooldownA bytes of map follow.
              mapWidth = (audioStream.read() & 0xFF)| ((audioStream.read() & 0xFF) << 8);
              cooldownA = (audioStream.read() & 0xFF) | ((audioStream.read() & 0xFF) << 8);
              cooldownB = audioStream.read();
              chunkCount = (audioStream.read() & 0xFF) | ((audioStream.read() & 0xFF) << 8);
              cooldownC = (audioStream.read() & 0xFF) | ((audioStream.read() & 0xFF) << 8);
              if (frameBuffer != null) frameBuffer = null;
              frameBuffer = new byte[mapWidth * cooldownA];

              audioStream.read(frameBuffer, 0, mapWidth * cooldownA);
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
                    byte fsetL = (byte)audioStream.read();
                    byte fsetH = (byte) audioStream.read();
                    // Origins pass through short, so they are signed (0xFFFF reads as -1); stride
                    // and keys stay unsigned.
                    frameOriginX[i] = (short)((fsetL & 0xFF) |
                                          ((fsetH & 0xFF) << 8));
                    fsetL = (byte)audioStream.read();
                    fsetH = (byte) audioStream.read();
                    frameOriginY[i] = (short)((fsetL & 0xFF) |((fsetH & 0xFF) << 8));
                    fsetL = (byte)audioStream.read();
                    fsetH = (byte) audioStream.read();
                    frameStride[i] = (fsetL & 0xFF) |((fsetH & 0xFF) << 8);
                    fsetL = (byte)audioStream.read();
                    fsetH = (byte) audioStream.read();
                    frameKeysA[i] = (fsetL & 0xFF) |((fsetH & 0xFF) << 8);
                    if (chunkData[i] != null) chunkData[i] = null;
                    // Each chunk carries cooldownC bytes, the table readTileRow uses for map
                    // values from cooldownB on.
                    chunkData[i] = new byte[cooldownC];
                    audioStream.read(chunkData[i], 0, cooldownC);
                }
                closePack();
              // Count the runs of equal bytes in the map.
              short runCount = 0;
              int pos = 0;
              int runBegin;
              while ((runBegin = pos) < frameBuffer.length) {
                short runLen;
                for (runLen = 1; (runBegin + runLen) < frameBuffer.length && frameBuffer[runBegin] == frameBuffer[runBegin + runLen]; ++runLen) ;
                ++runCount;
                pos = runBegin+runLen;
              }
              runLengths = new short[runCount];
              runValues = new byte[runCount];
              // Two shorts per row: the index of the first run starting at or after the row's
              // first byte, and that run's start offset. With mapWidth 4 and a first run of length
              // 5, row 1 records run 1 starting at 5.
              rowIndex = new short[cooldownA * 2];
              short outIdx = 0;
              int rowsFilled = 0, scanPos = 0;
              while ((runBegin = scanPos) < frameBuffer.length) {
                short runLen;
                for (runLen = 1; (runBegin + runLen) < frameBuffer.length && frameBuffer[runBegin] == frameBuffer[runBegin + runLen]; ++runLen);
                runLengths[outIdx] = runLen;
                runValues[outIdx] = frameBuffer[runBegin];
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
              frameBuffer = null;
              break;
            }
            catch (Exception ex) {
              break;
            }
      case 4: drawText(LIBC,2, 2, 0);
              break;
      case 5: {
              openPak(LIBC);
              openPack(3);
              short lengthPos = 0;
              short dataPos = 0;
              try {
                // Layout: frame count, total slot count, data size, then every frame's entry
                // count, then all entries.
                bonusValue = (byte) ((audioStream.read() & 0xFF) | ((audioStream.read() & 0xFF) << 8));
                int lengthCount = (audioStream.read() & 0xFF) | ((audioStream.read() & 0xFF) << 8);
                int dataSize = (audioStream.read() & 0xFF) | ((audioStream.read() & 0xFF) << 8);
                frameStarts = new short[bonusValue];
                frameLengths = new short[lengthCount];
                angleTableB = new byte[dataSize];
                // These loops use the static drawCol, drawRow and drawW as counters, leaving them
                // changed. frameStarts[i] points at the slot holding frame i's count, followed by
                // one slot per entry; counts 2 and 1 give frameStarts {0, 3}.
                for (drawCol = 0; drawCol < bonusValue; drawCol++) {
                  frameStarts[drawCol] = lengthPos;
                  int count = audioStream.read();
                  frameLengths[lengthPos] = (short) count;
                  lengthPos += count + 1;
                }
                short readPos = 0;
                for (drawCol = 0; drawCol < bonusValue; drawCol++) {
                  short count = frameLengths[readPos++];
                  for (drawRow = 0; drawRow < count; drawRow++) {
                    int size = audioStream.read();
                    // The slots after each count receive offsets into angleTableB, where an entry
                    // is a length byte followed by that many bytes.
                    frameLengths[readPos++] = dataPos;
                    angleTableB[dataPos++] = (byte) size;
                    for (drawW = 0; drawW < size; drawW++) {
                      angleTableB[dataPos++] = (byte) audioStream.read();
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
              openPak(ANIC);
              loadAnim(10, 1);

              // Existing sprites are reused; only null slots are created.
              for (int i = 0; i < actors.length; i++) {
                if (actors[i] == null)
                  actors[i] = new Sprite();

                actors[i].setAnimBank(10);
                actors[i].type = 18;
                actors[i].setSequence(0);
              }

              drawText(LIBC,18, 5, 0);

              bossUnit.setAnimBank(1);
              bossUnit.type = 2;
              bossUnit.setSequence(94);
              backgroundSprite.setAnimBank(1);
              backgroundSprite.type = 2;
              backgroundSprite.setSequence(70);

              if (actorTimers != null)
                actorTimers = null;
              // Any previous timers are replaced by two zeroed slots.
              actorTimers = new int[2];
              break;


      case 8: drawText(LIBC, 25, 11, 0);
              break;

      case 10:
              drawText(LIBC,18, 5, 0);
              drawText(LIBC,23, 7, 0);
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
      actorVelocityX[d]=0;
      actorVelocityY[d]=0;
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
    if (angleTableB != null) {
      angleTableB = null;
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
        for (;skip<back;skip+=runLengths[run++]) { }
      }
      // Values from cooldownB on index into the chunk's own table.
      byte v;
      // With cooldownB 40, value 42 reads chunkData[chunk][2].
      if (((v = runValues[run-1]) & 0xff) >= cooldownB) {
       v = chunkData[chunk][(v & 0xff)-cooldownB];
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
    if(actors[actor].type != 18)
    {
    if (actorVelocityX[actor] > 0)
      dir = 1;
    else
      dir = 0;

    if (actors[actor].playMode < 2) {
      actors[actor].setSequence(dir);
    } else if (actors[actor].animDone) {
      actors[actor].setSequence(0);
      restartSlot(actor);
      return;
    }}

    // posX >> 6 gives pixels; +1 and +21 place them inside the clip that starts at (1, 19).
    actors[actor].draw((posX[actor] >> 6)-cameraX+0+1,(posY[actor] >> 6)-cameraY+19+2);
  }
}
