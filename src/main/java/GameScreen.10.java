import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
  private static Image backImage;
 
 public static int modeA = 1;
 public static int modeB = 2;
 public static int modeNone = 0;
 static int cursorPos;
 
 static int actionCounterPhase;
 static int scrollX;
 static int scrollY;
 static int levelIndex;
 static boolean isLoading;
 static boolean bonusActive;
 static long elapsedMillis;
 static Actor ballSprite;
 static Actor[] actors;
 static boolean gameOver;
 static boolean dirty;
 static int lives;
 static int score;
 static int stepCount;
 static int activeCount;
 static int bonusCount2;
 static boolean flagF;
 static int menuState;
 static int optionState;
 static int ballY;
 static int ballAngle;
 static int gaugeLevel;
 static boolean dead;
 static boolean drawTitle;
 static String rightText;
 static String messageText;
 static int currentPhase;
 static int actorCount;
 static int exitX;
 static int animIndex;
 static int bonusX;
 static int bonusY;
 static int displayMode;
 static int effectTimer;
 static int cooldownA;
 static int cooldownB;
 static int cooldownF;
 static byte[][] strings;
 static boolean adPlayed;
 static boolean soundEnabled;
 
   static boolean cancelRequested;
   static int gameState;
   static int afterIntroState;
   static int bonusIndex;
	
  
  static Graphics graphics;
  static byte[] statusBytes;

  // minigame states
  private static void updateGameState2() {
	  System.out.println("GAME_update3");
	    switch(GameScreen.gameState) {
     				case 89: {
     					updateMinigameWait();
     					break;
     				}
     				case 90: {
     					System.out.println("STATE_MINIGAME_PRELOAD");
     					updateMenu();
     					break;
     				}
     				case 91: {
     					updateMinigameWait();
     					break;
     				}
     				case 121: {
     					updateMinigameSelect();
     					break;
     				}
     				case 122: {
     					updateMinigameLoad();
     					break;
     				}
     				case 125: {
     					System.out.println("STATE_MINIGAME_LOAD_QUIT");
     					updateStartScreen();
     					break;
     				}
     				case 129: {
     					  runStage(GameScreen.levelIndex);
     				      // The level advances after each stage run, so repeated calls step
     				      // through the stages in order.
     				      ++GameScreen.levelIndex;
     					  break;
     				}
     				case 134: {
     					System.out.println("STATE_MINIGAME_BUILDING_QUIT");
     					  // The level is reset before unloading, so a later start begins at level
     					  // 0.
     					  GameScreen.levelIndex = 0;
     					  unloadLevel();
     					  break;
     				}
     				case 130: {
     					updateGame2();
  					    break;
  				}
     				case 131: {
     					updateResults();
     					break;
     				}
     				case 132: {
     					runEnding(GameScreen.levelIndex);
     					++GameScreen.levelIndex;
     					break;
     				}
     				case 133: {
     					if (GameScreen.cancelRequested) {
     						GameScreen.levelIndex = 0;
     					}
     					updateCancel();
     					break;
     				}
	    }
	}
  
  private static void updateLoad() {
	    // Step sequence: 0 starts the script, 1 waits or advances it, 2 finishes; -1 matches no
	    // case, so later calls do nothing.
	    switch(GameScreen.bonusIndex) {
	      case 0: {
	        // Cancelling before the script starts goes to state 102 and resets the level.
	        if(GameScreen.cancelRequested) {
	          GameScreen.gameState = 102;
	          GameScreen.afterIntroState = 0;
	          GameScreen.levelIndex = 0;
	          break;
	        }

	        activeCount = -1;
	        startScript( bonusCount2, 20, 2, 1, 1, 1, 1 );
	        fillTitleBar( 0x600000 );
	        GameScreen.bonusIndex = 1;
	        String str = new String(strings[77]);
	        showLeftText(str);
	        drawText(" ", false);
	        break;
	      }
          
	      case 1: {
	        if ( GameScreen.statusBytes[14] < 0 || GameScreen.cancelRequested )
	          waitAssets();
	        else if ( GameScreen.adPlayed ) {
	        	GameScreen.bonusIndex = 2;
	        } else {
	        	advanceScript();
	        }
	        break;
	      }

	      case 2: {
 		    GameScreen.bonusCount2 = -1;
	        if ( GameScreen.flagF ) {
		      tick();
		      GameScreen.flagF = false;
		    }
	        if ( GameScreen.isLoading ) {
	          GameScreen.isLoading = false;
	          reloadScene( GameScreen.bonusActive );
	        } else {
	          for ( int i = 0; i < GameScreen.actorCount; ++i ) {
	            if ( readSlotField(i, 4) == 2 ) {
	              if ( readSlotField(i, 0) == -1 ) {
	            	setSlotFieldE(i, 0);
	                GameScreen.actors[i].setState(0);
	                restartSlot(i);
	                reloadScene(false);
	                resetSlot(i);
	              } else {
	                setSlotFieldE(i, 3);
	                if (GameScreen.dead) {
	                	loadSprites(6);
	                }
	                GameScreen.actors[i].setState(3);
	              }
	            }
	          }
	        }

	        // Finishing ends the sequence and sets gameOver.
	        GameScreen.bonusIndex = -1;
	        GameScreen.gameOver = true;
	        break;
	      }
	    }
	  }

  private static void showLeftText(String text) {
	    drawText(text, true);
	  }

	  private static void drawText(final String string, final boolean left) {
	    // True means the right-hand region of the bottom bar.
	    final boolean bl = !left ? true : false;
	    // skip redrawing unchanged text in state 63
	    if ( GameScreen.gameState == 63 ) {
	      // In state 63 a text equal to the one already shown in its region is not redrawn;
	      // compareTo needs that stored text to be non-null.
	      if ( bl && string.compareTo( rightText ) == 0 )
	        return;
	      if ( !bl && string.compareTo( messageText ) == 0 )
	        return;
	    }
	    
	    // Title drawing is switched off while the bar is painted and restored to its previous
	    // value afterwards, whichever region was drawn.
	    final boolean oldTitle = drawTitle;
	    drawTitle = false; 

	    if ( bl ) {
			  // The right region spans x 85 to 128 and the left one x 0 to 86, so each call clears
			  // only its own side of the bar.
			  graphics.setClip( 85, 0, 43, 160 );
	      rightText = string;
	    } else {
	   	graphics.setClip( 0, 0, 86, 160 );
	      messageText = string;
	    }
		 graphics.setColor( 0 );
		// Clears the bottom strip from y 151 to the 160-pixel screen edge, limited by the clip set
		// above.
		graphics.fillRect(0, 151, 128, 9); // bar
	    
	    if ( bl ) {
		      drawTextString(string, 2, 5, 123, 153, 24 );
		    } else {
		      drawTextString(string, 2, 5, 5, 153, 20 );
		    }
	    
	    drawTitle = oldTitle;
	  }

	  private static void drawMessage(final String string) {
	    final boolean oldTitle = drawTitle;
	    drawTitle = false;
	    graphics.setColor( 0 );
	    graphics.fillRect(0, 151, 128, 9); // bar
	    drawTextString(string, 2, 5, 64, 153, 17 );
	    
	    drawTitle = oldTitle;
	  }


  private static void fillHeader(final int color) {
	    fillDirtyRect( 0, 2, 128, 35, color );
	}
	  
  private static void fillTitleBar(final int color) {
	    fillDirtyRect( 0, 0, 128, 19, color );
	  }
	  
  private static void fillDirtyRect(final int left, final int top, final int right, final int bottom, final int color) {
	    // Marks the screen as needing a redraw before painting.
	    dirty = true;
	    fillColorRect(left, top, right, bottom, color);
	  }
  
  /**
   * Takes right and bottom edges, not sizes: fillTitleBar's (0, 0, 128, 19) fills 128 by 19
   * pixels.
   */
  private static void fillColorRect(final int left, final int top, final int right, final int bottom, final int color) {
	    graphics.setClip( left, top, right - left, bottom - top );
	    graphics.setColor( color );
	    graphics.fillRect(left, top, right - left, bottom - top);
	  }
  
  private static void drawHighlightBar(final int left, final int right, final int startY, final int index, final int barHeight,
	      final int rowHeight, final boolean pressed) { 
	    // For example, startY 20, index 2 and rowHeight 15 put the bar top at 50.
	    final int top = startY + index * rowHeight;
	    final int bottom = top + barHeight;
	    
	    fillColorRect( left, top, right, bottom, pressed ? 0xff600d : 0x600000 );
	    // fillColorRect leaves the clip narrowed to the bar, so it is widened again here.
	    graphics.setClip( 0, 0, 128, 160 ); // clearClipping
	  }

  
  private static void clearPanel() {
	    fillDirtyRect( 2, 19, 126, 160, 0x600000 );
	  }
	  
  private static void drawSelector(final int y1) {
	  int h = (y1 == 1) ? 20 : 17;
		int txt_size = (y1 == 1) ? 20 : 64;
		// The row equal to levelIndex is drawn at offset 5 and the others at 7.
		int y = (y1 == levelIndex) ? 5 : 7;
		graphics.setClip( 0, 0, 128, 160 );
		// string slot 4 is skipped
		int item = (y1 >= 2) ? (y1 + 1) : y1;
		if (item <= 5) {
			drawTextBytes(strings[2 + item], 0, y, txt_size, 61 + y1 * 10, h);
		}
		graphics.fillTriangle(78, 73, 81, 76, 81, 70);
		graphics.fillTriangle(107, 73, 104, 76, 104, 70);
		// The current color is saved so the border color does not leak into later drawing.
		final int color = graphics.getColor();
		graphics.setColor(16736269);
		graphics.setStrokeStyle(1);
		graphics.drawRoundRect(3, 54, 121, 61, 10, 10);
		graphics.setStrokeStyle(0);
		graphics.setColor(color);

		switch (y1) {
		case 1: { // sound on/off
			// strings[13] is shown when sound is on and strings[14] when it is off.
			final int i = 13 + (soundEnabled ? 0 : 1);
			if (y == 5) {
				y = 5;
			} else {
				y = 6;
			}
			graphics.setClip( 0, 0, 128, 160 ); // clearClipping
			drawTextBytes(strings[i], 0, y, 93, 61 + y1 * 10, 17);
			break;
		}
		}
	  }
	}
