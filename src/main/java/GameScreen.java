/*
 * Runs a football match on a 128 by 128 full-screen canvas, together with the intro logos, the
 * loading screens and the training drills around it. A background thread repaints about every 50
 * ms, and paint dispatches on screenState. On screens 5 and 8 paint calls update, which moves the
 * ball, the keepers, each side's active player and the AI targeting tables according to gameState.
 * It then calls drawScene, which steps the timed restart and display states, moves the camera,
 * depth-sorts the scene and draws it with the HUD. All state is static and shared: players are
 * int[42] records in playerStates, teams are int[31] records in teamState, and applyAction starts
 * an action from the four-byte rows of actionTable. loadAssets must fill the sine, angle and
 * formation tables, and setScreen must run the match set-up, before update is called.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-canvas match engine: ball physics, player steering and AI role
 * assignment for a football game.
 * Match-play logic: player actions and steering, shots and passes, team loading and match setup.
 * Match canvas with static state; positions are 16.16 fixed point on a pitch 96 wide and 160 long.
 */
class GameScreen extends FullCanvas implements Runnable
{
 /**
  * Owning midlet. readFile opens resources through it, and run calls notifyDestroyed on it once
  * screenState becomes 9.
  */
 private static FIFA2005 game;
 /**
  * Set by paint when the 0x40 key is held on a play screen; run then clears it and switches to
  * loading screen 1.
  */
 public static boolean active;
 /**
  * run loops while this is non-null, so clearing it ends the loop after the current pass;
  * startThread only creates a thread when none is recorded.
  */
 private static volatile Thread gameThread;
    // Four bytes per action; the last one is a bitmask of side effects.
 private static byte[]  pitchMap,frameData,markerFrames,actionTable,rowFlags;
 /**
  * Glyph font data. Bytes 0..255 map a character code to a glyph number, 255 meaning no glyph.
  * Glyph g keeps its width, height, source x and source y at 256 + 4g.
  */
 public static byte[]   fontData;
 /**
  * enemyImage and playerImage are the same player sheet recoloured with the home and away kit
  * palettes; drawScene uses enemyImage for side 0 and playerImage for side 1.
  */
 private static Image   pitchImage,enemyImage,playerImage,digitImage,goalbitsImage,ballImage,markerImage,arrowImage;
 private static byte[]  goalbitsData,arrowsData;
 public static Image    fontImage;
 /**
  * Shoot-out kicks started so far; its low bit picks the kicking side and displayCount - 1 indexes
  * digitValues.
  */
 private static int     displayCount;
 /**
  * True during a penalty shoot-out: the camera is fixed on one goal, the scoreboard shows per-kick
  * results and each kick returns to gameState 11.
  */
 private static boolean altView;
 /**
  * Reset to 1 before a match and before a shoot-out; with 2, side 1 takes its own penalty aim and
  * charge instead of random ones.
  */
 public static int      humanPlayers;
 /**
  * Intro logos indexed by the intro step held in gameState; freed after the third has been shown.
  */
 private static Image[] logoImages;
 /**
  * Two-element x, y scratch in 16.16 for set-piece targets; keepTargetOffBall adjusts it in place.
  */
 private static int[] bounds;
 /**
  * Frame numbers for animation base 0, three per row, picked in drawScene.
  */
 private static byte[] jumpFrames={30,0,5,30,2,4,31,1,4,31,3,5};
 /**
  * Depth-sort y of the four goal part groups in map pixels; drawScene turns each into a screen row
  * to reserve a rowFlags slot with code 23 + index.
  */
 private static int[] baseYs={216,232,56,68};
 /**
  * For the aim arrows, offsetX gives each vertex a sideways offset and spriteCols its length along
  * the aim; drawDirectionTriangles overwrites spriteRows and spriteWidths with the vertices'
  * screen x and y.
  */
 private static int[] offsetX={-2,0,2,-2,0,2};
 private static int[] spriteCols={4,7,4,0,5,0};
 private static int[] spriteRows={0,8,16,0,8,16};
 private static int[] spriteWidths={12,20,12,0,12,0};
 private static boolean flushPending;
 private static int penaltyAimSide;
 private static int penaltyAimHeight;
 /**
  * kickBall adds the entry at penaltyAimSide (0..2) to the shot direction; 248 is 8 steps one way
  * round and 12 is 12 steps the other.
  */
 private static int[] penaltyShotAngles={248,0,12,0,30};
 /**
  * drawDirectionTriangles reads entries 0..2 as the aim bearing for penaltyAimSide and entries 3
  * and 4 as the lift angle for penaltyAimHeight 0 or 1.
  */
 private static int[] penaltyArrowAngles={242,0,12,0,30};
 /**
  * Per side, the slot of the latest shoot-out taker; from the third kick drawScene moves it to the
  * next lower slot not sent off, wrapping from below 0 to 10.
  */
 private static int[] goalScores={10,10};
 /**
  * Map-pixel x, y pairs of the four goal part groups; drawGoalParts receives the pair at 2k with
  * part number k.
  */
 private static short[] goalPartPositions={211,194,212,195,867,27,867,28};
 private static int defaultSpacing=20;
 /**
  * Ten shoot-out result cells drawn by drawScoreboard: -1 leaves a cell empty, otherwise the value
  * is the digitImage column. Goals write 1 and misses 0. From the eleventh kick the cells shift
  * down by two and cells 8 and 9 are reused.
  */
 private static byte[] digitValues=new byte[10];
 /**
  * Index 0 forces msPerMatchMinute to 10 at match set-up, and index 1 sets every side-1 player's
  * speed to 1 in loadTeam.
  */
 public static boolean[] cheatsEnabled={false,false,false};
    /**
     * Ball slots: 0..2 x, y and height in 16.16; 3..5 their per-tick speeds, zeroed together to
     * stop it; 6..8 saved position; 9..10 grid cell; 11 held flag; 13 team; 15 spin.
     */
 private static int[] ballState;
 /**
  * Runner position in the previous drill frame, used to detect crossings of marker lines and of
  * the start line.
  */
 private static int lastX;
 private static int lastY;
 /**
  * Four drill marker positions in 16.16, sharing one x and spaced 12 units apart in y (74, 62, 50
  * and 38).
  */
 private static int[][] formationGrid;
 /**
  * Three team records of 31 ints: 0 side, 1 formation id, 2 style, 4 phase, 5 players counted as
  * finished, 6 attack direction (0 attacks y 0, 1 attacks y 160), 8 goals, and 9 + 2k, 10 + 2k
  * slot k's target x, y. Record 2 serves the formation preview.
  */
 public static int[][] teamState;
 /**
  * Player records by [side][slot]: 0..1 position and 2..3 per-tick velocity in 16.16, 4 ticks left
  * in the action, 5 movingMask bit, 6 animation phase, 7 cached target code, 8 jump angle, 9
  * action, 10 follow-up action, 11 slot, 13 holds ball, 14 role, 17 direction with 25 its sign, 26
  * facing 0..31, 27..29 targets, 33 sent off, 34 cards, 35 name index, 37 kick power, 38 speed, 39
  * = 32768 / speed.
  */
 public static int[][][] playerStates;
	// Formation target X per ball column and target Y per ball row
 private static byte[][] formationXTable,formationYTable,cellPlayerCounts;
 /**
  * Cell each player was last counted in, or -1, so assignRoles can take the old count off before
  * adding the new one.
  */
 private static int[][] lastZone;
 /**
  * For each slot of the side without the ball, the weights and blockedDirections entry it last
  * added to, or -1.
  */
 private static int[] sectorAssigned;
 /**
  * Opponents close to the ball per sector; a nonzero entry makes the AI ball holder avoid that
  * direction.
  */
 private static byte[] blockedDirections;
 /**
  * bucketAssigned records which of 32 angle buckets round the ball each opponent occupies, and
  * angleBuckets counts them; a receiver whose bucket and both neighbours are empty scores as free.
  */
 private static int[] bucketAssigned;
 private static byte[] angleBuckets;
 /**
  * Side in possession or taking the restart; indexes activeEntities and selects formation columns.
  */
 private static int activeTeam;
 /**
  * Per ball-grid column and row, a bitmask of the eight directions that lead off the pitch; update
  * ORs the two for the ball's tile.
  */
 private static byte[] columnBlockedDirs,rowBlockedDirs;
 /**
  * Shared scratch: the scoreboard and clock text and the formation role unpacking all write into
  * it.
  */
 public static byte[] digitBuffer;
 /**
  * Best drill time per drillIndex in frames, 1800 until beaten.
  */
 public static int[] bestScores;
 private static int cursorX;
 /**
  * Team 0's pass targets, re-chosen from assignRoles while no charge is building; -1 means none.
  */
 private static int farPassTarget;
 private static int dragX;
 private static int crossTarget;
 /**
  * Set when the near target is ahead of the holder in the attacking zone; a short pass then goes
  * through passAhead.
  */
 private static boolean throughPassReady;
 private static boolean nearTargetAhead;
 /**
  * Formation slot (1..10) whose target update refreshes this frame, for both sides at once.
  */
 private static int formationSlot;
 /**
  * Screen position and edge code of the off-screen markers for the highlighted player and the near
  * and far pass targets; an edge of -1 hides them.
  */
 private static int markerX;
 private static int markerY;
 private static int markerDir;
 private static int nearArrowX;
 private static int nearArrowY;
 private static int nearArrowEdge;
 private static int farArrowX;
 private static int farArrowY;
 private static int farArrowEdge;
 /**
  * One bit per player, taken from slot 5 of the record; updatePlayers adds velocity only to
  * players whose bit is set.
  */
 private static int movingMask;
 /**
  * Screen drawn by paint: 0 intro, 1 and 4 loading, 2, 3 and 6 controller screens, 5 match, 8
  * shoot-out; run quits on 9.
  */
 private static int screenState;
 /**
  * Screen opened once the loading screen finishes; moveByKeys also stores in it the key that
  * caused a one-step turn.
  */
 public static int pendingScreen;
 // why loading was entered: 3 or 6 resume the match, 7 ends it
 public static int loadReason;
 //sequence number in intro
 private static int gameState;
 /**
  * Frame countdown for timed states; during the intro it is instead the millisecond time at which
  * the current logo appeared.
  */
 private static int delay;
 /**
  * gameState and team phase to restore after a card caption in state 8 or 9.
  */
 private static int stateAfterCard;
 private static int teamActionAfterCard;
 /**
  * Paints the loading screen waits before doing its work; in a match it counts down to an
  * idleSelection reset.
  */
 private static int idleTimer;
 private static int cooldown;
 /**
  * movingMask bit of the last player to kick; updatePlayers ignores his contact with the ball
  * until this is reset to -1.
  */
 private static int goalDiffTick;
 /**
  * Per side, the record of the player currently controlled or acting for that side.
  */
 private static int[][] activeEntities;
 /**
  * Frames before the human's list of nearby players may be rebuilt; -1 lets the next select
  * rebuild it.
  */
 private static int selectCooldown;
 /**
  * Camera position in screen pixels; 0x40000000 tells drawScene to jump straight to the target.
  */
 private static int cameraX;
 private static int cameraY;
 private static int cameraLeadX;
 private static int cameraLeadY;
 /**
  * Frames left during which the key that caused a one-step turn is ignored.
  */
 private static int turnHoldFrames;
 private static int fadeAlpha;
 private static int nearPassTarget;
 /**
  * Edge code kept by handleBallOut for handleSetPiece when the delay expires.
  */
 private static int bounceTimer;
 private static int sentOffSlot;
 private static int sentOffTeam;
 /**
  * Training drill 0..3; also indexes bestScores.
  */
 public static int drillIndex;
 /**
  * Drill timer in frames: it counts up, or down from 1800 in drill 3.
  */
 private static int frameCounter;
 private static int endTimer;
 /**
  * In drill 0, marker crossings left before the return run; drills 1 and 2 set it to 0 after the
  * fourth goal.
  */
 private static int halfTime;
 /**
  * Index of the marker to cross next, moving up to 3 and then back down towards -1.
  */
 private static int hudY;
 /**
  * Direction of travel along the markers, +1 or -1; it flips at marker 3 and at -1.
  */
 private static int goalFlag;
 /**
  * Drill stage: 0 before the start line, 1 running, 2 returning, 3 finished and counting down.
  */
 private static int frameIndex;
 /**
  * Best time for the current drill, compared with frameCounter when the drill ends.
  */
 private static int matchLength;
 /**
  * Goals scored in drills 1 and 2, shown after "G:".
  */
 private static int ballFrame;
 /**
  * Frames until a drill ball that went out is stopped; 1 means it is ready to be respotted.
  */
 private static int countdown;
 /**
  * While false, updatePlayers ignores loose-ball contacts.
  */
 private static boolean ballInPlay;
 private static boolean shootEnabled;
 private static boolean passEnabled;
 /**
  * Maps the low byte of a key code to control bits: 1, 2, 4 and 8 are directions, 16 pass or
  * select, 32 shoot, and 64 leaves the match through the loading screen.
  */
 private static byte[] keyMap;
 /**
  * Control bits of the key being held; keyReleased clears them all.
  */
 private static int currentKey;
 /**
  * Sum of weights of opponents within 12 units of the ball; the AI holder adds it to its risk.
  */
 private static int heat;
 /**
  * Risk weight per sector, indexed like blockedDirections.
  */
 private static byte[] weights={50,50,30,10,10,10,30,50};
 /**
  * Generator state, advanced a time-dependent number of steps in the constructor.
  */
 private static long randomState=-739132197L;
 /**
  * 1 while ball-out checks run; cleared on stoppages and re-armed in open play once the ball is
  * back inside the grid.
  */
 private static int outCheckArmed;
 /**
  * Player name index shown in captions.
  */
 private static int captionNameIndex;
 /**
  * Slot of the last player to take the ball; after a goal he becomes the player in the scorer's
  * run.
  */
 private static int lastTouchSlot;
 private static int passTargetIdx;
 /**
  * Match minutes counted in the current period, recomputed from the clock in open play.
  */
 private static int elapsedBlocks;
 /**
  * Millisecond time the period's minute count starts from; it moves forward outside open play.
  */
 private static int clockStartMs;
 /**
  * Real milliseconds per match minute; 10 when cheat 0 is on.
  */
 public static int msPerMatchMinute;
 /**
  * 0 in normal time, 1 in extra time, higher once extra time has ended; halves last 45 minutes at
  * 0 and 15 otherwise.
  */
 private static int extraTimeStage;
 /**
  * 0 for the first half of a period, 1 for the second.
  */
 private static int halfIndex;
 /**
  * Match type: 2 and 3 pick different result screens, and 0 sends a level match into extra time.
  */
 private static int matchMode;
 /**
  * Side that kicks off the first half; activeTeam at kick-off is halfIndex ^ homeSide.
  */
 private static int homeSide;
 /**
  * Frames the scoreboard stays on screen; it slides in during the first 8 and out during the last
  * 16.
  */
 private static int ballTimeout;
 public static boolean needRestart;
 public static boolean teamsWalkingOn;
 public static boolean practicePending;
 /**
  * Indexes into the team palette file: team number times two, plus 1 for the second kit.
  */
 private static int homeKit;
 private static int awayKit;
 /**
  * Shot and pass charge, rising from 5 to at most 70 by 5 per frame while the key is held.
  */
 public static int kickPower;
 public static int passPower;
 /**
  * Charging is true while the key is held; Released becomes true when it is let go with a charge
  * above 5.
  */
 private static boolean shotCharging;
 private static boolean passReleased;
 private static boolean shotReleased;
 private static boolean passCharging;
 /**
  * Frames a caption state has lasted; the caption shows from frame 10 to 35.
  */
 private static int animTick;
 /**
  * True while a caption is drawn this frame; findReceiver waits while it is set.
  */
 private static boolean captionShown;
 /**
  * Teammate slot picked for a set-piece pass, or -1; receiverPickTicks counts calls since the set
  * piece began.
  */
 private static int chosenReceiver;
 private static int receiverPickTicks;
 private static int burstTimer;
 /**
  * 0 when the keeper dives towards smaller x and 1 otherwise; it shifts the dive frame row.
  */
 private static byte keeperDiveSide;
 /**
  * Scale of the keeper's dive arc: 256 / (ticks - 2), or 32 for short dives.
  */
 private static int jumpHeight;
 /**
  * Amount the dive angle in slot 8 falls each frame.
  */
 private static int keeperDiveStep;
 private static int iterCount;
 private static int targetSpeed;
 private static int animSpeed;
 /**
  * Predicted x where the keeper meets the ball and his distance to it, both from the first
  * prediction step.
  */
 private static int kickoffSide;
 private static int lastAction;
 private static boolean firstFrame;
 /**
  * True when no player holds the ball; recomputed at the start of each update.
  */
 private static boolean ballLoose;
 /**
  * In drills, makes the camera follow the ball instead of the runner.
  */
 private static boolean cameraOnBall=false;
 public static int[] playerSpeeds;
 /**
  * Animate the pass-guide dot: menuCount counts frames and lineCount steps 0..3.
  */
 private static int lineCount;
 private static int menuCount;
 /**
  * 256-step sine in 16.16: entry 64 is 65536, entries 128..255 negate 0..127, and entry (a + 64) &
  * 255 gives the other axis.
  */
 private static int[] sinTable;
 /**
  * Eight 64-entry octant blocks plus eight entries at 512 for equal magnitudes, read by
  * angleLookup.
  */
 private static byte[] angleTable;
 private static byte[] introSound={2,74,58,-128,64,0,-79,-51,-88,-77,76,0,0};
 private static byte[] goalSound={2,74,58,81,-103,-79,-123,-100,4,0,23,28,-58,44,-44,8,49,-122,-96,65,
         -116,52,-128,0};

 /**
  * Slots 0 and 1 hold no sound, so playSound does nothing for them; 2 and 3 are built from the
  * byte arrays above.
  */
 private static Sound[] sounds;
 private static int lastSound;
 /**
  * Direction 0..7 for each combination of the four direction bits. Direction d is angle d * 32: 0
  * is +y, 2 is +x, 4 is -y and 6 is -x. In the isometric view, 7 (bit 4) moves straight up the
  * screen.
  */
 private static byte[] directionMap={0,5,1,0,7,6,0,0,3,4,2,0,0,0,0,0};
    // Two kit colour letters per team.
 private static String kitCodes = "LBYBGWWRBWWGLWGWBWBWGWRWWBBWRWWB";
 private static Font font;
 private static int fontHeight;
 public static LeagueScreen controller;
 /**
  * Tile map state for drawMapView: the tile strip image, map bytes, size in tiles, last drawn view
  * and the 136 by 136 wrapping buffer.
  */
 private static byte[] mapData;
 private static Image tileImage;
 private static Image bufferImage;
 private static Graphics bufferGraphics;
 private static int mapWidth;
 private static int mapHeight;
 private static int lastViewX;
 private static int lastViewY;
 /**
  * Human defender switching: candidates sorted by squared distance from index 1, with
  * targetSlotIndex cycling through them; index 0 is a placeholder.
  */
 private static int targetSlotIndex;
 private static int candidateCount;
 private static int[] candidateDist={1,1,1,1,1,1,1,1,1,1,1,1};
 private static int[] candidateIdx={1,1,1,1,1,1,1,1,1,1,1,1};
 /**
  * Run-cycle frame offsets indexed by animation phase / 4.
  */
 private static int[] kickFrames={0,1,2,1};
 public static byte[] extraData;


 /**
  * Fills shared state, sounds, intro logos and the key map, seeds the generator and opens the
  * intro screen; the static fields it fills are used by every other method.
  */
 public GameScreen(FIFA2005 display)
 {
  game = display;
  menuCount = 4;
  farPassTarget = 0;
  altView = false;
  penaltyAimSide = 1;
  penaltyAimHeight = 0;
  // Every drill record starts at 1800 frames, which formatTime shows as 2:00 because 1800 * 100 /
  // 15 is 12000 hundredths.
  bestScores = new int[4];
  for (int idx = 0; idx < 4; idx++)
   GameScreen.bestScores[idx] = 1800;

  playerSpeeds = new int[6];
  teamState = new int[3][31];
  // Each side has 11 records of 42 ints, reused for the whole match.
  playerStates = new int[2][11][42];
  firstFrame=true;
  font        = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  // Formation bytes are read here, before any team can be set up.
  loadForms();
  fontHeight  = font.getHeight();
  digitBuffer = new byte[30];
  keyMap      = new byte[256];

  for(int idx=0;idx<256;idx++)
   keyMap[idx]=0;

  controller=new LeagueScreen(this);

  // Failures creating sounds or logos are swallowed, leaving the later entries null.
  try
  {
   sounds     = new Sound[4];
   sounds[0]  = null;
   sounds[1]  = null;
   sounds[2]  = new Sound(introSound,1);
   sounds[3]  = new Sound(goalSound,1);
   logoImages = new Image[3];
   logoImages[0]=Image.createImage("/ea.png");
   logoImages[1]=Image.createImage("/fifa.png");
   logoImages[2]=Image.createImage("/globes.png");
  }

  catch(Exception ignored)
  {
  }

  System.gc();
  // Digit keys 1, 3, 7 and 9 map to diagonals (5 is left plus up), 2, 8, 4 and 6 to single
  // directions, 5 and # to 16, and * to 32. Low bytes 249..255 are the negative platform codes
  // -7..-1 for soft keys, fire and arrows.
  keyMap[49]=5;
  keyMap[51]=6;
  keyMap[55]=9;
  keyMap[57]=10;
  keyMap[50]=4;
  keyMap[56]=8;
  keyMap[52]=1;
  keyMap[54]=2;
  keyMap[53]=16;
  keyMap[35]=16;
  keyMap[42]=32;
  keyMap[251]=16;
  keyMap[250]=64;
  keyMap[249]=32;
  keyMap[253]=1;
  keyMap[252]=2;
  keyMap[255]=4;
  keyMap[254]=8;
  System.gc();

  // advance the generator by a time-dependent amount
  for(int count=((int)System.currentTimeMillis())&255;count>0;count--)
   nextRandom();

  // The intro screen opens at once; run still has to be started through startThread.
  setScreen(0);
 }



 public synchronized void startThread()
 {
  // Synchronized so two calls cannot start two threads.
  if (gameThread==null)
  {
   (gameThread=new Thread(this)).start();
  }
 }



 public synchronized void stopThread()
 {
  // Only clears the reference; run sees it on its next pass and stops.
  gameThread=null;
 }



 // linear congruential generator
 public static int nextRandom()
 {
  // The state stays in 64 bits and bits 16 upward of the new value are returned, so callers mask
  // what they need: & 0xff gives 0..255.
  return (int)((randomState=(1103515245L*randomState)+12345L)>>16);
 }



 /**
  * Drops images and tables so they can be collected; fullClear also drops the match structures
  * that loadAssets(true) allocates. The map buffer goes in both cases, so loadAssets must run
  * again before the next frame is drawn.
  */
 public static void clearAssets(boolean fullClear)
 {
  resetMap();
  pitchImage  = null;
  pitchMap    = null;
  enemyImage  = null;
  playerImage = null;
  frameData   = null;
  fontData    = null;
  fontImage   = null;
  goalbitsData= null;
  goalbitsImage=null;
  markerImage = null;
  ballImage   = null;
  markerFrames= null;
  actionTable = null;
  sinTable    = null;
  angleTable  = null;
  rowFlags    = null;

  if(fullClear)
  {
   arrowImage = null;
   arrowsData = null;
   formationGrid = null;
   digitImage = null;
   formationXTable = null;
   formationYTable = null;
   cellPlayerCounts= null;
   lastZone = null;
   ballState = null;
   rowBlockedDirs = null;
   columnBlockedDirs = null;
   bounds = null;

   if(activeEntities!=null){
    activeEntities[1] = null;
    activeEntities[0] = null;
   }

   activeEntities=null;
   sectorAssigned=null;
   blockedDirections=null;
   bucketAssigned=null;
   angleBuckets=null;
  }

  System.gc();
 }




 // fills 64 angle entries, adding step wherever the bit mask starting at byte 16 has a set bit
 private static void buildAngleRow(byte[] bits, int start, int offset, int step)
 {
  // Every row reads the same 64-bit mask at bytes 16..23, most significant bit first; rows differ
  // only in start and step, so entry i is start plus step times the set bits before position i.
  int value=start;
  int byteIdx=16;
  int bitIdx=7;

  for(int i=0;i<64;i++)
  {
   angleTable[i+offset]=(byte)value;

   if((bits[byteIdx]&(1<<bitIdx))!=0)
   value+=step;

   if(--bitIdx<0)
   {
    bitIdx=7;
    byteIdx++;
   }
  }
 }






 /**
  * Width in pixels of count characters from start: each glyph adds its width minus 1. Characters
  * without a glyph count as glyph 0, the same advance drawText gives them.
  */
 public static int measureText(byte[] text,int start,int count)
 {
  int width=0;

  for(int i=0;i<count;i++)
  {
   int code=fontData[text[i+start]&255]&255;

   if(code==255)
   code=0;

   width+=fontData[256+(code<<2)+0]-1;
  }

  return width;
 }




 /**
  * Draws count characters at x, y with Graphics anchor 20 (left), 17 (centred) or any other value
  * (right-aligned); each glyph is clipped out of fontImage and bottom-aligned on a shared
  * baseline.
  */
 public static void drawText(Graphics graphics, byte[] text, int start, int count, int x, int y, int align)
 {
  if(align!=20)
  {
   int textWidth=measureText(text,start,count);

   if(align==17)
   {
    x-=(textWidth>>1);
   }

   else
   {
    x-=textWidth;
   }
  }

  // The baseline is y plus the height of glyph 13, since 256 + 53 is that glyph's height byte;
  // each glyph's top is the baseline minus its own height.
  int baseY=y+fontData[256+53];

  for(int i=0;i<count;i++)
  {
   int glyph=fontData[text[i+start]&255]&255;

   if(glyph!=255)
   {
    int glyphOffset=256+(glyph<<2);
    int drawY=baseY-fontData[glyphOffset+1];

    // Character 170 has its top placed where glyph 3's top would be, instead of sitting on the
    // baseline.
    if((text[i+start]&255)==170)
     drawY-=fontData[256+13]-fontData[glyphOffset+1];

    // Clip to this glyph's cell and shift the whole font image so only that glyph shows.
    graphics.setClip(x,drawY,fontData[glyphOffset+0],fontData[glyphOffset+1]);
    graphics.drawImage(fontImage,x-(fontData[glyphOffset+2]&255),drawY-(fontData[glyphOffset+3]&255),20);
    x+=fontData[glyphOffset+0]-1;
   }

   else
   {
    x+=fontData[256]-1;
   }
  }
 }




 // expands the quarter-wave table from /sin.bin into a full 256-entry 16.16 table
 private static void buildSinTable()
 {
  sinTable=new int[256];
  byte[] sinBytes=readFile("/sin.bin",128);
  int index=0;

  for(int half=0;half<2;half++)
  {
   int step  = 2;
   int count = 0;
   int offset= 0;

   // Each half has 128 entries: 0..63 read the 64 stored values in order, entry 64 is 65536, and
   // 65..127 read them back in reverse, so sinTable[128 - k] equals sinTable[k]. The second half
   // repeats this with the sign flipped.
   while(count<128)
   {
    int value;

    if(count==64)
    {
     value=65536;
     step=-step;
    }

    else
    {
     // Stored values are 16-bit little-endian.
     value=(sinBytes[offset+0]&255)|((sinBytes[offset+1]&255)<<8);
    }

    if(half==1)
     value=-value;

    sinTable[index]=value;
    index++;
    count++;
    offset+=step;
   }
  }

  Object o=null;
  System.gc();
 }




 /**
  * Loads the images and tables a match needs; fullLoad adds the drill assets or the shoot-out
  * digit image, the formation and AI tables and the per-match arrays. An exception stops loading
  * where it happens and is swallowed, leaving the later fields unset.
  */
 public static void loadAssets(boolean fullLoad)
 {
  try
  {
   System.gc();
   pitchImage=Image.createImage("/pitch.png");
   System.gc();
   byte[] paletteBytes=readFile("/playpal.bin",840);
   byte[] playerSheet =readFile("/players.png",2934);
   byte[] teamPalettes=readFile("/teampals.bin",32);
   System.gc();
   // The same sheet is decoded twice with different team palette bytes, giving one recoloured
   // sheet per side. homeKit and awayKit must be below 32.
   enemyImage =createPatchedImage(playerSheet,paletteBytes,2934,teamPalettes[homeKit]);
   playerImage=createPatchedImage(playerSheet,paletteBytes,2934,teamPalettes[awayKit]);
   // Both decodes patched this one array, the second overwriting the first patch, so it is no
   // longer needed.
   playerSheet=null;
   paletteBytes=null;
   teamPalettes=null;
   System.gc();
   frameData  = readFile("/playoff.bin",240);
   pitchMap   = readFile("/pitch.map",5184);
   // The pitch map is 144 by 36 tiles of 8 pixels (5184 bytes), 1152 by 288 pixels in all.
   setMap(pitchImage,pitchMap,24*6,36);
   System.gc();
   fontData    = readFile("/font.bin",484);
   fontImage   = Image.createImage("/font.png");
   goalbitsData= readFile("/goalbits.bin",16);
   goalbitsImage=Image.createImage("/goalbits.png");
   markerImage = Image.createImage("/marker.png");
   ballImage   = Image.createImage("/ball.png");
   markerFrames= readFile("/markoff.bin",60);
   actionTable = readFile("/pstate.bin",172);
   buildSinTable();
   // 256 + 8 + 256 bytes; the code below writes the first 520.
   angleTable  = new byte[256+8+256];
   byte[] atanBytes=readFile("/atan.bin",16+16);
   // Bytes 24..31 of the file become the equal-magnitude angles at 512..519.
   System.arraycopy(atanBytes,16+8,angleTable,512,8);
   int pair=0;
   int rowOffset=0;

   // Bytes 0..15 of the file are eight (start, step) pairs, one per 64-entry octant block.
   while(pair<16)
   {
    buildAngleRow(atanBytes,atanBytes[pair],rowOffset,atanBytes[pair+1]);
    pair+=2;
    rowOffset+=64;
   }

   atanBytes=null;
   System.gc();
   // 43 depth slots with the first 36 marked free (-1); drawScene fills slots each frame and frees
   // 0..35 while drawing them.
   rowFlags=new byte[7+36];

   for(int idx=0;idx<36;idx++)
    rowFlags[idx]=-1;

   if(fullLoad)
   {
    // Drills need the marker arrows and marker positions; a match needs the digit image that
    // drawScoreboard uses in shoot-outs.
    if(practicePending)
    {
     arrowImage    =Image.createImage("/arw.png");
     arrowsData    =readFile("/arrows.bin",5*4);
     formationGrid =new int[4][2];
    }

    else
    {
     digitImage =Image.createImage("/mcb.png");
    }
   }

   if(fullLoad)
   {
    formationXTable   = new byte[24][44];
    formationYTable   = new byte[32][44];
    cellPlayerCounts  = new byte[2][384];
    lastZone     = new int[2][11];
    ballState    = new int[17];
    columnBlockedDirs  = new byte[24];
    rowBlockedDirs    = new byte[32];
    bounds = new int[2];
    activeEntities= new int[2][];
    sectorAssigned  = new int[11];
    blockedDirections    = new byte[8];
    bucketAssigned=new int[11];
    angleBuckets =new byte[32];

    // Columns 0 and 1 block directions 5, 6 and 7 (-32 has bits 5..7), all with negative x;
    // columns 22 and 23 block 1, 2 and 3 (14), all with positive x.
    for(int idx=0;idx<24;idx++)
    {
     if(idx<(24-22))
     {
      columnBlockedDirs[idx]=-32;
     }

     else if(idx>21)
     {
      columnBlockedDirs[idx]=14;
     }

     else
     {
      columnBlockedDirs[idx]=0;
     }
    }

    // Rows 0..3 block directions 3, 4 and 5 (56), which move towards y 0; rows 28..31 block 7, 0
    // and 1 (-125 has bits 0, 1 and 7).
    for(int idx=0;idx<32;idx++)
    {
     if(idx<4)
     rowBlockedDirs[idx]=56;

     else if(idx>27)
     rowBlockedDirs[idx]=-125;

     else
     rowBlockedDirs[idx]=0;
    }
   }

   // Every load leaves both charges at their minimum of 5.
   kickPower   = 5;
   passReleased   = false;
   shotReleased      = false;
   shotCharging  = false;
   passPower  = 5;
   passCharging   = false;
  }

  catch(Exception ignored)
  {
  }

  System.gc();
 }




 /**
  * Reads size bytes, stopping early at end of stream, which leaves the tail zero; any exception, a
  * missing resource included, returns null.
  */
 public static byte[] readFile(String name,int size)
 {
  byte[] data;

  try
  {
   InputStream stream=game.openResource(name);
   data=new byte[size];
   int remaining=size;

   for(int offset=0,read;remaining>0&&(read=stream.read(data,offset,remaining))>=0;offset+=read)
    remaining-=read;

   stream.close();
  }

  catch(Exception ignored)
  {
   data=null;
  }

  return data;
 }



 // writes the time as "M:SS.hh" followed by a terminating zero
 private static void formatTime(int ticks,byte[] out)
 {
  // ticks are hundredths of a second, 6000 to the minute: 6543 gives 1:05.43. One minute digit is
  // written.
  int minutes=ticks/6000;
  int rest   =ticks%6000;
  out[0]=(byte)((minutes&15)+48);
  out[7]=0;

  for(int pos=6;pos>=1;pos--)
  {
   if(pos==4)
    out[pos]=46;

   else if(pos==1)
    out[pos]=58;

   else
   {
    out[pos]=(byte)((rest%10)+48);
    rest  /=10;
   }
  }
 }



 /**
  * Sets the tile map drawn by drawMapView; the last view becomes Integer.MAX_VALUE so the first
  * draw redraws the whole buffer.
  */
 private static void setMap(Image image,byte[] data,int width,int height)
 {
  tileImage = image;
  mapData   = data;
  mapWidth  = width;
  mapHeight = height;
  lastViewX = Integer.MAX_VALUE;
  lastViewY = Integer.MAX_VALUE;
  // 17 by 17 tiles, one more than the 128-pixel screen in each direction, so a partly scrolled
  // tile still fits.
  bufferImage=Image.createImage(136,136);
  bufferGraphics=bufferImage.getGraphics();
 }



 private static void resetMap()
 {
  tileImage    = null;
  mapData      = null;
  bufferGraphics=null;
  bufferImage  = null;
 }






 // draws the tile map through a wrapping 136x136 buffer, redrawing only the
 // newly exposed row/column on small scrolls and the whole buffer otherwise
 private static void drawMapView(int x,int y,Graphics graphics)
 {
  // Keeps the 128-pixel view inside the map: for the 144 by 36 map, x stays in 0..1023 and y in
  // 0..159.
  if(x>=(mapWidth<<3)-128)
   x=(mapWidth<<3)-128-1;

  if(x<0)
   x=0;

  if((y>=(mapHeight<<3)-128))
   y=(mapHeight<<3)-128-1;

  if(y<0)
   y=0;

  int viewX=x;
  int viewY=y;
  Graphics buffer=bufferGraphics;
  // The buffer wraps every 136 pixels, so the view position modulo 136 is where the view's
  // top-left sits in it.
  int modX=viewX%136;
  int modY=viewY%136;
  int dx  =viewX-lastViewX;
  int dy  =viewY-lastViewY;

  if(dx<0)
   dx=-dx;

  if(dy<0)
   dy=-dy;

  int bufX=(modX>>3)<<3;
  int bufY=modY&(~7);

  // A move of at most one tile (8 pixels) on each axis only needs the column and row entering
  // view; a larger jump, the first draw included, redraws all 17 by 17 tiles.
  if(dx<=24/3&&dy<=24/3)
  {
   // Crossing a tile boundary in x redraws 17 tiles of one column: the leftmost when moving left,
   // or the one 16 tiles to the right (buffer x + 128, wrapped) when moving right.
   if((viewX>>3)!=(lastViewX>>3))
   {
    int colX=(modX>>3)<<3;
    int colY=modY&(~7);
    int mapIdx=(viewY>>3)*mapWidth+(viewX>>3);

    if(viewX>lastViewX)
    {
     colX+=128;

     if(colX>=136)
      colX-=136;

     mapIdx+=16;
    }

    int prevIdx=mapIdx-mapWidth;

    for(int row=17;row>0;row--)
    {
     // Each map byte is a tile number, and the tile image is a vertical strip of 8-pixel tiles, so
     // tile n is drawn from y 8n of it.
     int tileH=(mapData[prevIdx+=mapWidth]&255)<<3;
     buffer.setClip(colX,colY,24/3,24/3);
     buffer.drawImage(tileImage,colX,colY-tileH,20);
     colY+=24/3;

     if(colY>=136)
      colY=0;
    }
   }

   // The same for a new row: the top row, or the one 16 tiles down when moving down.
   if((viewY>>3)!=(lastViewY>>3))
   {
    int rowX=(modX>>3)<<3;
    int rowY=modY&(~7);
    int mapIdx=(viewY>>3)*mapWidth+(viewX>>3);

    if(viewY>lastViewY)
    {
     rowY+=128;

     if(rowY>=136)
      rowY-=136;

     mapIdx+=16*mapWidth;
    }

    mapIdx--;

    for(int col=17;col>0;col--)
    {
     int tileH=(mapData[++mapIdx]&255)<<3;
     buffer.setClip(rowX,rowY,24/3,24/3);
     buffer.drawImage(tileImage,rowX,rowY-tileH,20);
     rowX+=24/3;

     if(rowX>=136)
      rowX=0;
    }
   }
  }

  else
  {
   for(int c=0;c<17;c++)
   {
    int mapIdx=(viewY>>3)*mapWidth+(viewX>>3)+c-mapWidth;

    for(int row=17;row>0;row--)
    {
     int tileH=(mapData[mapIdx+=mapWidth]&255)<<3;
     buffer.setClip(bufX,bufY,24/3,24/3);
     buffer.drawImage(tileImage,bufX,bufY-tileH,20);
     bufY+=24/3;

     if(bufY>=136)
      bufY=0;
    }

    bufX+=24/3;

    if(bufX>=136)
     bufX=0;
   }
  }

  // Four copies of the buffer, offset by 136, cover the wrap seam in both directions.
  graphics.drawImage(bufferImage,-modX,-modY,20);
  graphics.drawImage(bufferImage,-modX+136,-modY,20);
  graphics.drawImage(bufferImage,-modX,-modY+136,20);
  graphics.drawImage(bufferImage,-modX+136,-modY+136,20);
  // Remember the view so the next call can tell how far it scrolled.
  lastViewX = viewX;
  lastViewY = viewY;
 }
  private static int PROBS[] = {
    1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 
    1, 1
  };

    private static byte[] resourceData;
    private static boolean matchEnded;
    private static int auxCounter;
    private static boolean sprintHeld;
    private static int passReceiver;
    private static int matchTicks;
    private static int matchClock;
    private static int auxValue;
	/**
	 * Makes update rebuild the human's nearby-player list and switch control on the next frame,
	 * after a tackle or shot.
	 */
	private static boolean forceSelect;
	/**
	 * Receiver chosen in actions 17 and 28 and passed to in action 19.
	 */
	private static int setPieceTarget;
	private static int auxState;
	private static int idleSelection;
	/**
	 * Slot of the team 0 player marked this frame, or -1.
	 */
	private static int highlightedPlayer;
	private static int time1;
	/**
	 * Frames until a diving keeper (action 40) goes back to idle.
	 */
	private static int keeperDiveTimer;
	/**
	 * Sixteenths of a tick until the ball reaches the keeper's goal line.
	 */
	private static int interceptFrames;
	private static boolean ballKicked = false;
    /**
     * When true, drawScene skips the near-target and highlighted-player edge markers.
     */
    private static boolean markersHidden;

	//-------------------------------------------

	private static final int 		INPLAY_CROSSBOX = 18;

	/**
	 * Formation file: 7 formations of 5 lines, 11 bytes per line.
	 */
	public static byte []formData;

  /**
   * Draws goal part group 0..3 at screen x, y from goalbitsData's four records (source x, source
   * y, width, height at bytes 0, 4, 8 and 12); groups 1 and 3 repeat one piece four times, 15
   * pixels right and 4 down each time.
   */
  private static void drawGoalParts(Graphics graphics, int x, int y, int part)
  {
    byte goalBits[] = goalbitsData;
    if(part == 0)
    {
      graphics.setClip(x, y, goalBits[10] + 1, goalBits[11]);
      graphics.drawImage(goalbitsImage, x - goalBits[8] + 1, y - goalBits[9], 20);
      graphics.setClip(x + 17, y - 2, goalBits[6], goalBits[7]);
      graphics.drawImage(goalbitsImage, x - goalBits[4] + 17, y - goalBits[5] - 2, 20);
      graphics.setClip(x + 18, y - 3, goalBits[6], goalBits[7]);
      graphics.drawImage(goalbitsImage, x - goalBits[4] + 18, y - goalBits[5] - 3, 20);
    } else
    if(part == 1)
    {
      for(int l = 0; l < 4; l++)
      {
        graphics.setClip(x + l * 15, y + l * 4 + 2, goalBits[2], goalBits[3]);
        graphics.drawImage(goalbitsImage, x - goalBits[0] + l * 15, y - goalBits[1] + l * 4 + 2, 20);
      }

      for(int i1 = 0; i1 < 4; i1++)
      {
        graphics.setClip(x + i1 * 15, y + i1 * 4 - 4, goalBits[14], goalBits[15]);
        graphics.drawImage(goalbitsImage, x - goalBits[12] + i1 * 15, y - goalBits[13] + i1 * 4 - 4, 20);
      }

      graphics.setClip(x + 60, y + 14, goalBits[10] + 1, goalBits[11]);
      graphics.drawImage(goalbitsImage, x - goalBits[8] + 1 + 60, y - goalBits[9] + 14, 20);
      graphics.setClip(x + 16 + 60, y - 2 + 14, goalBits[6], goalBits[7]);
      graphics.drawImage(goalbitsImage, x - goalBits[4] + 16 + 60, y - goalBits[5] - 2 + 14, 20);
      graphics.setClip(x + 15 + 60, y - 1 + 14, goalBits[6], goalBits[7]);
      graphics.drawImage(goalbitsImage, x - goalBits[4] + 15 + 60, y - goalBits[5] - 1 + 14, 20);
    } else
    if(part == 2)
    {
      graphics.setClip(x, y, goalBits[10] + 1, goalBits[11]);
      graphics.drawImage(goalbitsImage, x - goalBits[8] + 1, y - goalBits[9], 20);
      graphics.setClip(x + 15, y - 2, goalBits[6], goalBits[7]);
      graphics.drawImage(goalbitsImage, x - goalBits[4] + 15, y - goalBits[5] - 2, 20);
      for(int j1 = 0; j1 < 4; j1++)
      {
        graphics.setClip(x + j1 * 15 + 16, y + j1 * 4 - 2, goalBits[2], goalBits[3]);
        graphics.drawImage(goalbitsImage, x - goalBits[0] + j1 * 15 + 16, y - goalBits[1] + j1 * 4 - 2, 20);
      }

    } else
    if(part == 3)
    {
      graphics.setClip(x + 60, y + 14, goalBits[10] + 1, goalBits[11]);
      graphics.drawImage(goalbitsImage, x - goalBits[8] + 1 + 60, y - goalBits[9] + 14, 20);
      graphics.setClip(x + 15 + 60, y - 2 + 14, goalBits[6], goalBits[7]);
      graphics.drawImage(goalbitsImage, x - goalBits[4] + 15 + 60, y - goalBits[5] - 2 + 14, 20);
      for(int k1 = 0; k1 < 4; k1++)
      {
        graphics.setClip(x + k1 * 15, y + k1 * 4 - 5, goalBits[14], goalBits[15]);
        graphics.drawImage(goalbitsImage, x - goalBits[12] + k1 * 15, y - goalBits[13] + k1 * 4 - 5, 20);
      }

    }
  }

  // Angle of the vector (i, j) from a table indexed by octant and slope
  private static int angleLookup(int dx, int dy)
  {
    // Bit 256 marks a negative x and bit 128 a negative y. Once 64 is added for a swapped pair, octantBase
    // selects one of eight 64-entry octant blocks.
    int octantBase = 0;
    if(dx < 0)
    {
      octantBase |= 256;
      dx = -dx;
    }
    if(dy < 0)
    {
      octantBase |= 128;
      dy = -dy;
    }
    int angle;
    // Equal magnitudes, including (0, 0), read entries 512 + octantBase/64. Since the swap bit is never set
    // here, that is 512, 514, 516 or 518, so angleTable needs at least 519 entries.
    if(dx == dy)
      angle = angleTable[(octantBase >> 6) + 512] & 0xff;
    else
    {
      // Swapping keeps dx <= dy, so (dx << 6) / dy stays in 0..64 and equals 64 only when dx == dy. For
      // example, (1, 2) reads offset 32 of its block.
      if(dy < dx)
      {
        octantBase |= 64;
        int swapTmp = dx;
        dx = dy;
        dy = swapTmp;
      }
      if(dy == 0)
        angle = angleTable[octantBase] & 0xff;
      else
        angle = angleTable[octantBase + ((dx << 6) / dy)] & 0xff;
    }
    // Callers treat the result as a 256-step angle whose sinTable entry is the x component and
    // whose entry at + 64 is the y component.
    return angle;
  }

  // Integer square root by Newton iteration; non-positive input yields 1
  private static int isqrt(int i)
  {
    if(i <= 0)
      return 1;
    // Starting from i, each step averages the guess with i / guess and the loop stops once the
    // guess stops falling: 10 gives 5, then 3, then 3, and returns 3.
    int guess = i;
    int prevGuess;
    do
    {
      prevGuess = guess;
      guess = (prevGuess + i / prevGuess) >> 1;
    } while(guess < prevGuess && guess > 0);
    return guess;
  }

  /**
   * Writes both three-letter team codes and scores into digitBuffer as a 13-character line (codes
   * at 0..2 and 10..12, scores at 4..5 and 7..8) and draws it; in a shoot-out it draws them on two
   * rows beside the grid of kick results.
   */
  private static void drawScoreboard(Graphics graphics, int x, int y)
  {
    int firstSide;
    int secondSide;
    // In the shoot-out side 0 is listed first; otherwise homeSide is.
    if(altView || screenState == 8)
    {
      firstSide = 0;
      secondSide = 1;
      graphics.setColor(7851008);
      graphics.fillRect(3, 2, 104, 28);
      graphics.setColor(0);
      graphics.fillRect(3, 16, 104, 1);
    } else
    {
      firstSide = homeSide;
      secondSide = homeSide ^ 1;
    }
    int firstScore = teamState[firstSide][8];
    int secondScore = teamState[secondSide][8];
    for(int k1 = 13; k1-- > 0;)
      digitBuffer[k1] = 32;

    for(int l1 = 3; l1-- > 0;)
    {
      digitBuffer[l1] = controller.teamCodes[firstSide][l1 + 1];
      digitBuffer[l1 + 10] = controller.teamCodes[secondSide][l1 + 1];
    }

    // A score of 10 or more also fills the tens slot: scores 2 and 11 put '2' in slot 5 and '1' in
    // slots 7 and 8.
    digitBuffer[5] = (byte)(firstScore % 10 + 48);
    if(firstScore >= 10)
      digitBuffer[4] = (byte)(firstScore / 10 + 48);
    int secondOnesSlot = 7;
    if(secondScore >= 10)
    {
      digitBuffer[7] = (byte)(secondScore / 10 + 48);
      secondOnesSlot = 8;
    }
    else if(altView || screenState == 8)
      secondOnesSlot = 8;
    digitBuffer[secondOnesSlot] = (byte)(secondScore % 10 + 48);
    // Terminator after the line; digitBuffer has 30 bytes, so offsets up to 21 fit.
    digitBuffer[secondOnesSlot + 13] = 0;
    if(altView || screenState == 8)
    {
      drawText(graphics, digitBuffer, 0, 3, 5, 6, 20);
      drawText(graphics, digitBuffer, 10, 3, 5, 21, 20);
      drawText(graphics, digitBuffer, 4, 2, 30, 6, 20);
      drawText(graphics, digitBuffer, 7, 2, 30, 21, 20);
      if(displayCount > 0)
      {
        // Kick k goes in column k / 2 and row k % 2 of 9-pixel cells 11 pixels apart;
        // digitValues[k] picks the sprite column.
        for(int k2 = 0; k2 < 0xa; k2++)
        {
          if(digitValues[k2] < 0)
            continue;
          graphics.setClip(45 + (k2 >> 1) * 11, 4 + (k2 & 1) * 15, 9, 9);
          graphics.drawImage(digitImage, (45 + (k2 >> 1) * 11) - digitValues[k2] * 9, 4 + (k2 & 1) * 15, 20);
        }

      }
    } else
    {
      drawText(graphics, digitBuffer, 0, 13, x, y, 20);
    }
  }

  /**
   * Sets a team record's side and attack direction, rebuilds its formation table columns, then
   * resets each player record and stores its role from the formation's line data.
   */
  private static void setupTeam(int team[], int side, int attackDirection)
  {
    team[0] = side;
    team[6] = attackDirection;
    team[4] = 0;
    team[3] = 0;
    buildTeamFormationTables(team, formationXTable, formationYTable);
    // digitBuffer receives a role byte for each listed slot, with slot 0 preset to 0.
    unpackFormBytes(team[1], digitBuffer);
    for(int k = 11; k-- > 0;)
    {
      initEntityState(playerStates[side][k], team, k);
      playerStates[side][k][14] = digitBuffer[k];
    }

  }

  /**
   * Rebuilds the table columns and roles without resetting the player records.
   */
  private static void refreshFormation(int team[], int side)
  {
    buildTeamFormationTables(team, formationXTable, formationYTable);
    unpackFormBytes(team[1], digitBuffer);
    for(int j = 11; j-- > 0;)
      playerStates[side][j][14] = digitBuffer[j];

  }

  /**
   * Picks a free set-piece taker: the last slot whose role is one more or one less than role,
   * depending on the ball's half and the team's direction, else the last slot with exactly role,
   * else slot 9.
   */
  private static int findPlayerSlot(int side, int role)
  {
    // role + 1 when the ball is left of x 48 for direction 1 or right of it for direction 0;
    // otherwise, a ball exactly at 48 included, role - 1.
    int preferredRole = (ballState[0] < 0x300000) && (teamState[side][6] == 1) || (ballState[0] > 0x300000) && (teamState[side][6] == 0) ? role + 1 : role - 1;
    int chosenSlot = -1;
    int exactSlot = -1;
    for(int j1 = 0; j1 < 11; j1++)
    {
      if(playerStates[side][j1][33] != 0)
        continue;
      if(playerStates[side][j1][14] == preferredRole)
        chosenSlot = j1;
      if(playerStates[side][j1][14] != role)
        continue;
      exactSlot = j1;
    }

    if(chosenSlot == -1)
      chosenSlot = exactSlot;
    if(chosenSlot == -1)
      chosenSlot = 9;
    return chosenSlot;
  }

  /**
   * Sends each player to the formation target for the ball's restart cell, reading this side's
   * layout for the side in possession; outfield players are kept off the ball unless their own
   * side takes a non-penalty restart.
   */
  private static void placeTeamForSetPiece(int players[][], int team[])
  {
    int penaltyPhase = 0;
    if(team[4] == 12)
      penaltyPhase = 1;
    int side = team[0];
    // Column 0 or 3 is the in-possession layout of side 0 or 1, and column 2 or 1 the
    // out-of-possession layout, as written by buildTeamFormationTables.
    int byteColumn = (activeTeam << 1) + side;
    byte xTargets[] = formationXTable[ballState[9]];
    byte yTargets[] = formationYTable[ballState[10]];
    for(int l = 0; l < 11; l++)
    {
      bounds[0] = (xTargets[(l << 2) + byteColumn] & 0xff) << 16;
      bounds[1] = (yTargets[(l << 2) + byteColumn] & 0xff) << 16;
      if(l != 0 && (activeTeam != side || penaltyPhase == 1))
        keepTargetOffBall(bounds, penaltyPhase);
      // applyAction skips sent-off players.
      applyAction(players[l], team, bounds[0], bounds[1], 5);
    }

  }

  /**
   * Sets a team's phase and gives each player the actions for it. The phases are walk-on (0),
   * kick-off (2), stand still (4), restarts (7 to 12), the scorer's run (3), queue off the pitch
   * (5), return to formation (1), sending off (13), shoot-out (14) and drills (15).
   */
  private static void setTeamPhase(int team[], int phase, boolean includeKeeper)
  {
    team[4] = phase;
    int teamSide = team[0];
    int teamPlayers[][] = playerStates[teamSide];
    // Players already sent off count as finished up front, because applyAction ignores them and so
    // never counts them.
    int flaggedCount = 0;
    int l = 11;
    while(l-- > 0)
      if(teamPlayers[l][33] != 0)
        flaggedCount++;

    team[5] = flaggedCount;
    switch(phase)
    {
      case 0:
        resetMatchFlags();
        // Start points: a column of players 8 apart beyond x 0 (x -10, -18, ...) at y 86, or 74
        // for direction 1.
        layoutSpritesStaggered(team);
        for(int i2 = 0; i2 < 11; i2++)
          if(teamPlayers[i2][33] == 0)
          {
            applyAction(teamPlayers[i2], team, 0, 0, 0);
            setPosition(teamPlayers[i2], team[9 + i2 * 2 + 0], team[9 + i2 * 2 + 1]);
          }

        // Then targets at x 13 on the same y, which each player steers towards; layoutFormations
        // then puts formation spots in the record.
        layoutSpritesFlat(team);
        l = team[0];
        for(int k2 = 0; k2 < 11; k2++)
          if(teamPlayers[k2][33] == 0)
            steerToward(teamPlayers[k2], team[9 + k2 * 2 + 0], team[9 + k2 * 2 + 1], k2);

        layoutFormations(team, activeTeam, true, false);
        // Slot 10 acts for the side during the walk-on.
        activeEntities[l] = teamPlayers[10];
        break;

      case 2:
        resetMatchFlags();
        for(int j1 = 0; j1 < 11; j1++)
          applyAction(teamPlayers[j1], team, 0, 0, 4);

        if(activeTeam == teamSide)
        {
          // Kick-off: slot 9 waits for the ball (action 9), and slot 10 takes action 2 with both
          // targets 9, which update turns into a pass to slot 9.
          applyAction(teamPlayers[9], team, 0, 0, 9);
          applyAction(teamPlayers[10], team, 0, 0, 2);
          teamPlayers[10][28] = 9;
          teamPlayers[10][27] = 9;
          if(activeTeam == 0)
          {
            dragX = 9;
            farPassTarget = 9;
          }
        }
        activeEntities[teamSide] = teamPlayers[10];
        break;

      case 4:
        for(int k1 = includeKeeper ? 0 : 1; k1 < 11; k1++)
          applyAction(teamPlayers[k1], team, 0, 0, 4);

        break;

      case 8:
        int i1 = (activeTeam << 1) + teamSide;
        layoutFormations(team, activeTeam, false, false);
        for(int k2 = 1; k2 < 11; k2++)
          applyAction(teamPlayers[k2], team, team[9 + k2 * 2 + 0], team[9 + k2 * 2 + 1], 5);

        if(activeTeam == teamSide)
        {
          receiverPickTicks = 0;
          // The keeper heads for a point 4 units behind the ball along his direction sign (slot 25
          // << 18 is 4 units), with action 16.
          applyAction(teamPlayers[0], team, ballState[0], ballState[1] - (teamPlayers[0][25] << 18), 16);
          activeEntities[teamSide] = teamPlayers[0];
        }
        break;

      case 10:
        int j2 = (activeTeam << 1) + teamSide;
        layoutFormations(team, activeTeam, false, false);
        for(int l2 = 1; l2 < 11; l2++)
          applyAction(teamPlayers[l2], team, team[9 + l2 * 2 + 0], team[9 + l2 * 2 + 1], 5);

        if(activeTeam == teamSide)
        {
          // Target x 48 with y 150 for direction 0 or 10 for direction 1, with action 27, which
          // update uses to keep the ball in front of him.
          int id = 10;
          if(team[6] == 0)
          {
            id = 160 - id;
          }
          int l3 = 3145728;
          receiverPickTicks = 0;
          applyAction(teamPlayers[0], team, l3, id << 16, 27);
          activeEntities[teamSide] = teamPlayers[0];
        }
        break;

      case 7:
        placeTeamForSetPiece(teamPlayers, team);
        if(activeTeam == teamSide)
        {
          // The taker stands 2 units further from the centre line than the ball, with action 14.
          int l3 = findPlayerSlot(teamSide, 5);
          int xOffset;
          if(ballState[0] < 0x300000)
            xOffset = -131072;
          else
            xOffset = 131072;
          receiverPickTicks = 0;
          applyAction(teamPlayers[l3], team, ballState[0] + xOffset, ballState[1], 14);
          activeEntities[teamSide] = teamPlayers[l3];
        }
        break;

      case 12:
        placeTeamForSetPiece(teamPlayers, team);
        if(activeTeam == teamSide)
        {
          // The taker stands 2 units behind the ball, away from the goal he attacks, with action
          // 31.
          int kickerSlot = findPlayerSlot(teamSide, 9);
          int yOffset = -131072;
          if(team[6] == 0)
            yOffset = -yOffset;
          applyAction(teamPlayers[kickerSlot], team, ballState[0], ballState[1] + yOffset, 31);
          activeEntities[teamSide] = teamPlayers[kickerSlot];
        }
        break;

      case 11:
        placeTeamForSetPiece(teamPlayers, team);
        if(activeTeam != teamSide)
        {
          // Free kick: the defending side may form a wall, and the attacking side's taker goes
          // onto the ball with action 29.
          placeWall(teamSide);
        } else
        {
          int takerSlot = findPlayerSlot(teamSide, 5);
          receiverPickTicks = 0;
          applyAction(teamPlayers[takerSlot], team, ballState[0], ballState[1], 29);
          activeEntities[teamSide] = teamPlayers[takerSlot];
        }
        break;

      case 9:
        placeTeamForSetPiece(teamPlayers, team);
        if(activeTeam == teamSide)
        {
          // The taker stands 2 units further from the centre line than the ball, with action 25.
          int takerSlot = findPlayerSlot(teamSide, 5);
          receiverPickTicks = 0;
          int targetX = ballState[0];
          if(targetX < 0x300000)
            targetX -= 131072;
          else
            targetX += 131072;
          applyAction(teamPlayers[takerSlot], team, targetX, ballState[1], 25);
          activeEntities[teamSide] = teamPlayers[takerSlot];
        }
        break;

      case 5:
        layoutSpritesStaggered(team);
        // Action 24 towards the queue points beyond x 0.
        for(int l3 = 0; l3 < 11; l3++)
          applyAction(teamPlayers[l3], team, team[9 + l3 * 2 + 0], team[9 + l3 * 2 + 1], 24);

        break;

      case 3:
      {
        // The scorer runs, with probability 127/256, to where he already stands, otherwise to a
        // point on the end line he attacks near his side's corner; the free players in slots 5..10
        // run to the same point.
        int targetSlot = passTargetIdx;
        int i5 = nextRandom() & 0xff;
        int destX;
        int destY;
        if(i5 > 128)
        {
          destX = teamPlayers[targetSlot][0] >> 16;
          destY = teamPlayers[targetSlot][1] >> 16;
        } else
        {
          // 0..128 maps to 0..24, so i5 = 128 gives edgeOffset = 24 and x = 25 or 71.
          int edgeOffset = (i5 * 48) >> 8;
          if(teamPlayers[targetSlot][0] < 0x300000)
            destX = 1 + edgeOffset;
          else
            destX = 95 - edgeOffset;
          destY = 1;
          if(team[6] == 1)
            destY = 160 - destY;
        }
        destX += 0;
        destY += 0;
        destX <<= 16;
        destY <<= 16;
        applyAction(teamPlayers[targetSlot], team, destX, destY, 5);
        // Subtracting the slot from the action ticks staggers when the runners finish.
        teamPlayers[targetSlot][4] -= targetSlot;
        for(int i6 = 5; i6 < 11; i6++)
          if(teamPlayers[i6][33] == 0)
          {
            applyAction(teamPlayers[i6], team, destX, destY, 5);
            teamPlayers[i6][4] -= i6;
          }

        break;
      }

      case 15:
        // Everyone is first parked 100 units off both edges, then the drill's players are placed.
        for(int j6 = 0; j6 < 11; j6++)
        {
          applyAction(teamPlayers[j6], team, 0, 0, 4);
          setPosition(teamPlayers[j6], -6553600, -6553600);
        }

        if(teamSide == 0)
          if(drillIndex == 3)
          {
            // players 6..10 placed in a circle around the centre spot
            for(int k6 = 6, i5 = 0; k6 < 11; k6++, i5 += 51)
            {
              applyAction(teamPlayers[k6], team, 0, 0, 4);
              setPosition(teamPlayers[k6], 0x300000 + sinTable[i5] * 20, 0x500000 + sinTable[(i5 + 64) & 0xff] * 22);
            }

            // Drill 3 hands slot 10 the ball before starting action 10.
            tryTackle(teamPlayers[10], 0);
            applyAction(teamPlayers[10], team, 0, 0, 10);
          } else
          {
            // The lone player stands at x = 42, or at x = 66 when drillIndex is 2.
            int j6 = drillIndex != 2 ? 48 : 72;
            applyAction(teamPlayers[10], team, 0, 0, 10);
            setPosition(teamPlayers[10], (0 + j6 - 6) << 16, 0x500000);
            if(drillIndex == 2)
            {
              // Drill 2 adds slot 9 at x 48, y 26.
              applyAction(teamPlayers[9], team, 0, 0, 4);
              setPosition(teamPlayers[9], 0x300000, 0x1a0000);
            }
          }
        else
        if(drillIndex == 3)
        {
          applyAction(teamPlayers[10], team, 0, 0, 4);
          setPosition(teamPlayers[10], 0x300000, 0x500000);
        }
        // lastX and lastY start the crossing tests at the runner's position.
        activeEntities[teamSide] = teamPlayers[10];
        lastX = teamPlayers[10][0];
        lastY = teamPlayers[10][1];
        break;

      case 14:
        placeShootoutPlayers(teamPlayers, team);
        if(activeTeam == teamSide)
        {
          // The taker's record is reset, placed at x 48, y 120 and sent to 3 units before the ball
          // with action 31.
          int k6 = findPlayerSlot(teamSide, 9);
          int shooter[] = teamPlayers[k6];
          initEntityState(shooter, team, k6);
          shooter[0] = 0x300000;
          shooter[1] = 0x780000;
          applyAction(shooter, team, ballState[0], ballState[1] - (3 << 16), 31);
          activeEntities[teamSide] = shooter;
        }
        break;

      case 1:
        // Formation spots with the kick-off pair at the centre, and action 1 steering each player
        // to his.
        layoutFormations(team, activeTeam, true, false);
        for(int k7 = 0; k7 < 11; k7++)
          if(teamPlayers[k7][33] == 0)
            applyAction(teamPlayers[k7], team, 0, 0, 1);

        activeEntities[teamSide] = teamPlayers[10];
        break;

      case 13:
        for(int l6 = 10; l6 >= 0; l6--)
          applyAction(teamPlayers[l6], team, 0, 0, 4);

        // The sent-off player walks to x -20, y 80.
        if(sentOffTeam == teamSide)
          applyAction(teamPlayers[sentOffSlot], team, -1310720, 0x500000, 5);
        break;

      default:
        break;
    }
  }

  /**
   * Puts every player straight onto his formation spot, idle, for when a key skips the walk-on;
   * slot 9 of the side kicking off stands 4 units further back along his direction sign. team[5]
   * becomes 11 so drawScene sees the side as ready.
   */
  private static void placeTeamOnPitch(int team[])
  {
    layoutFormations(team, activeTeam, true, false);
    int teamSide = team[0];
    for(int j = 0; j < 11; j++)
    {
      if(playerStates[teamSide][j][33] != 0)
        continue;
      if(teamSide == activeTeam && j == 9)
        setPosition(playerStates[teamSide][j], team[9 + j * 2 + 0], team[9 + j * 2 + 1] + (4 * playerStates[teamSide][j][25] << 16));
      else
        setPosition(playerStates[teamSide][j], team[9 + j * 2 + 0], team[9 + j * 2 + 1]);
      applyAction(playerStates[teamSide][j], team, 0, 0, 4);
    }

    team[5] = 11;
  }

  /**
   * Clears slots 0..32 of a player record, keeping the sent-off flag, cards, name and skills from
   * loadTeam, then sets slot, direction, movingMask bit and direction sign.
   */
  private static void initEntityState(int player[], int team[], int slot)
  {
    for(int j = 0; j < 33; j++)
      player[j] = 0;

    player[11] = slot;
    player[17] = team[6];
    // The shift is (10 - slot) * 2 + team, giving a unique bit per player and team. Player 10 of team
    // 0 gets bit 0 and player 0 of team 1 gets bit 21.
    player[5] = 1 << ((10 - slot) << 1) + team[0];
    if(player[17] == 1)
      player[25] = 1;
    else
      player[25] = -1;
  }

  /**
   * Clears both charges and all team 0 pass targets; called when the ball is kicked, taken or
   * stopped.
   */
  private static void resetMatchFlags()
  {
    shotCharging = false;
    shotReleased = false;
    throughPassReady = false;
    nearTargetAhead = false;
    dragX = -1;
    farPassTarget = -1;
    crossTarget = -1;
    kickPower = 5;
    shotCharging = false;
    shotReleased = false;
    passPower = 5;
    passCharging = false;
    passReleased = false;
  }

    /**
     * Starts action actionId: copies the animation base, slot 15 and the follow-up action from
     * actionTable, applies the side effects flagged in the fourth byte, then runs the extra set-up
     * for the actions handled below. Sent-off players are left untouched.
     */
    private static void applyAction (int player[], int team[], int targetX, int targetY, int actionId) {
        if (player[33] != 0) return;
        int role;
        // Side 0 is steered by keys, so its chase actions 20 and 21 become 12.
        if (team[0] == 0 && (actionId == 20 || actionId == 21)) {
            actionId = 12;
        }
        // -1, the default nextAction in update, is taken as idle (4).
        if (actionId == -1)  actionId = 4;
        int offset = actionId * 4;
        role = player[11];
        player[9] = actionId;
        player[16] = actionTable [offset+0] ;
        player[15] = actionTable [offset+1] ;
        player[10] = actionTable [offset+2] ;
        // Every action starts with countdown and animation phase at 0.
        player[21] = 0 ;
        player[6] = 0 ;
        byte actionFlags = actionTable [offset+3] ;
        // 0x01 steers to the target, 0x02 stops movement, 0x04 counts the player as finished in
        // team[5], 0x08 faces 8 or 24 by his half of the width, 0x10 faces 16 or 0 by direction,
        // 0x20 starts a countdown and 0x40 records elapsedBlocks in slot 20.
        if ((actionFlags & 0x01) != 0) {
            steerToward(player, targetX, targetY, role);
        }
        if ((actionFlags & 0x02) != 0) {
            movingMask &= ~player[5];
        }
        if ((actionFlags & 0x04) != 0) {
            team[5]++;
        }
        if ((actionFlags & 0x08) != 0) {
            if (player[0] < 3145728) {
                player[26]  = 8;
            } else {
                player[26]  = 24;
            }
        }
        if ((actionFlags & 0x10) != 0) {
            if (player[17] == 0) {
                player[26]  = 16;
            } else {
                player[26]  = 0;
            }
        }
        if ((actionFlags & 0x20) != 0) {
            // Countdown by difficulty: 14 at 0, 18 at 1 and 23 at 2, since (1 - 2) * 18 >> 2 is -5
            // under arithmetic shift.
            player[ 21 ] = 18 - ((1 - LeagueScreen.difficulty) * 18 >> 2);
        }
        if ((actionFlags & 0x40) != 0) {
            player[ 20 ] = elapsedBlocks;
        }
        // Idle players face the ball, rounded to facing 16 when its eighth of the turn is 3..6 and
        // 0 otherwise; within 3 units they face the end they attack.
        if (actionId == 4) {
            int dx = (ballState[0] - player[ 0 ]) >> 16;
            int dy = (ballState[1] - player[ 1 ]) >> 16;
            int faceDir;
            if (dx*dx + dy*dy < 9) {
                if (player[ 17 ] == 0) {
                    faceDir = 4;
                } else {
                    faceDir = 0;
                }
            } else {
                int a = (angleLookup(dx, dy) + 16) & 0xe0;
                a >>= 5;
                if (a > 2  &&  a <= 6) {
                    faceDir = 4;
                } else {
                    faceDir = 0;
                }
            }
            player[ 26 ] = faceDir << 2;
        }
        // The possessing side keeps slot 9 4 units back, as placeTeamOnPitch does.
        if (actionId == 1) {
            if (team[ 0 ] == activeTeam && player[ 11 ] == 9) {
                steerToward(player,
                          team[ 9 + role * 2 + 0 ],
                          team[ 9 + role * 2 + 1 ] + (4 * player[ 25 ] << 16),
                              team[ 0 ]);
            } else {
                steerToward(player,
                          team[ 9 + role * 2 + 0 ],
                          team[ 9 + role * 2 + 1 ],
                              team[ 0 ]);
            }
        }
        if (actionId == 18) {
            steerToward(player,
                      ballState[0],
                      ballState[1],
                          team[ 0 ]);
        }
        if (actionId == 37) {
            player[ 20 ] = 36;
            player[ 26 ] = 16;
        }
        if (actionId == 9) {
            player[ 20 ] = 27;
        }
        // Taking the ball clears the charges. The human's player stops; an AI player runs along y
        // at speed * 512 per tick, the speed steerToward uses, with a random shooting margin 0..9
        // in slot 32. Slots 22..23 put the ball 3 units ahead.
        if (actionId == 10) {
            player[ 20 ] = 0;
            player[ 31 ] = 0;
            player[ 4  ] = 10000;

            player[ 28 ] = -1;
            player[ 27 ] = -1;
            player[ 29 ] = -1;

            player[ 13 ] = 1;
            player[ 2 ] = 0;

            kickPower = 5;
            shotCharging = false;
            passPower = 5;
            passCharging = false;
            throughPassReady = false;
            shotReleased = false;
            passReleased = false;
            sprintHeld = false;

            if ( team[ 0 ] == 0) {
                currentKey &= ~0x10;
                player[16] = 30;
                movingMask &= ~player[ 5 ];
                player[ 3 ] = 0;
            } else {
                player[ 32 ] = ( nextRandom() & 0xff ) % 10;
                player[ 3 ] = (player[ 25 ] * player[ 38 ]) << 9;
                movingMask |= player[ 5 ];
            }
            player[ 22 ] = 0;
            player[ 23 ] = (player[ 25 ] * 3) << 16;
            if (player[ 17 ] == 0) {
                player[ 26  ] = 16;
            } else {
                player[ 26  ] = 0;
            }
        }
        // The human's player stops unless already moving; an AI player heads for the ball carrier,
        // 16 ticks ahead if he is moving, and keeps the carrier's facing in slot 19 so that update
        // re-steers only when it changes.
        if (actionId == 12) {
            if ( team[ 0 ] == 0) {
                player[ 4 ] = 10000;
                if ((movingMask & player[ 5 ]) == 0) {
                    currentKey &= ~0x10;
                    player[16] = 30;
                    movingMask &= ~player[ 5 ];
                    player[ 2 ] = 0;
                    player[ 3 ] = 0;
                    if (player[ 17 ] == 0) {
                        player[ 26  ] = 16;
                    } else {
                        player[ 26  ] = 0;
                    }
                }
            } else {
                int opponent[] = activeEntities[team[ 0 ] ^ 1];
                int aimX;
                int aimY;
                if ((movingMask & opponent[ 5 ] ) != 0) {
                    // Aims 16 ticks ahead of a moving opponent, that is one whose bit is in
                    // movingMask.
                    aimX  = opponent[ 0 ] + (opponent[ 2 ] << 4);
                    aimY  = opponent[ 1 ] + (opponent[ 3 ] << 4);
                } else {
                    aimX  = opponent[ 0 ];
                    aimY  = opponent[ 1 ];
                }
                player[ 19  ] = opponent[ 26 ];
                steerToward(player, aimX, aimY, team[ 0 ]);
            }
        }
        if (actionId == 20 || actionId == 21 || actionId == 42) {
            int a, chaseY;
            if (actionId == 20 || actionId == 42) {
                if (ballState[11] == 0) {
                    a = ballState[0] + (ballState[3] << 2);
                    chaseY = ballState[1] + (ballState[4] << 2);
                } else {
                    a = ballState[0];
                    chaseY = ballState[1];
                }
            } else {
                int[] opponent = activeEntities[team[0] ^ 1];
                if ((movingMask &  opponent[5]) != 0) {
                    a = opponent[0] + (opponent[2] << 4);
                    chaseY = opponent[1] + (opponent[3] << 4);
                } else {
                    a = opponent[0];
                    chaseY = opponent[1];
                }
            }
            steerToward(player, a, chaseY, team[0]);
            player[4] = 100;
            player[ 19 ] = 40000;
            player[ 20 ] = 8;
        }
        if (actionId == 33) {
            movingMask |=player[ 5 ];
            int facingAngle = player[ 26  ] << 3;
            player[ 2 ] = (sinTable[facingAngle] * player[38]) >> 8;
            player[ 3 ] = (sinTable[(facingAngle + 64) & 0xff] * player[38]) >> 8;
            player[ 4 ] = 13;
        }
        if (actionId == 15) {

            ballState[ 11  ] = 1;
            ballState[ 0  ] = player[ 0 ];
            ballState[ 1  ] = player[ 1 ];
            ballState[ 2  ] = 294912;

            player[ 13  ] = 1;
        }
        if (actionId == 41) {
            int savedSpeed = player[38];
            player[38] = (player[38] * 3) >> 1;
            player[39] = (player[39] = 32768 / player[38]);
            steerToward(player, targetX, targetY, player[11]);
            player[38] = savedSpeed;
            player[39] = (player[39] = 32768 / player[38]);
        }
    }

    private static void setPosition(int player[], int newX, int newY) {
        player[ 0 ] = newX;
        player[ 1 ] = newY;
    }

    private static void steerToward(int player[], int targetX, int targetY, int team) {
        int entity[] = player;
        if (player[33] == 0) {
            int currentX = entity[ 0 ];
            int currentY = entity[ 1 ];
            int deltaX = (targetX - currentX) >> 16;
            int deltaY = (targetY - currentY) >> 16;
            int distance = isqrt(deltaX * deltaX + deltaY * deltaY);
            int angleIndex = angleLookup(deltaX, deltaY);
            entity[4] = (distance * entity[39]) >> 8;

            entity[2] = (sinTable[angleIndex] * entity[38] >> 7);
            entity[3] = (sinTable[(angleIndex + 64) & 0xff] * entity[38] >> 7);

            int randomValue = nextRandom() & 3;
            entity[6] = randomValue << 2;

            int newFacing = ((angleIndex + 16) & 0xe0) >> 3;
            entity[ 26  ] = newFacing ;
            movingMask |= entity[5];
        }
    }


    private static void launchBall(int player[], int angle, int power) {
        ballState[ 3  ] = (sinTable[angle] * power) >> 7;
        ballState[ 4  ] = (sinTable[(angle + 64) & 0xff] * power) >> 7;
        ballState[ 5  ] = 0;
        cooldown = 5;
        goalDiffTick = player[5];
        player[13] = 0;
        ballState[ 11  ] = 0;
        resetMatchFlags();
    }

    private static boolean kickBall(int player[], int side, int spread, boolean aimed) {
        int savedPower = kickPower;
        kickPower = 5;
        shotCharging = false;

        boolean penalty = gameState == INPLAY_CROSSBOX || gameState == 19;

        boolean lob;
        if (!penalty && !aimed && (side != 1 || (nextRandom() & 1) != 1)) {
            lob = savedPower < 30;
        } else {
            lob = false;
        }

        int shotAngle;
        boolean wide;
        int distance;
        if (penalty) {
            // Adding 128 turns the aim half round when teamState[..][6] is 1. Masking with 0xff
            // keeps it a valid angle. penaltyAimSide indexes the five table entries.
            int aim = penaltyShotAngles[penaltyAimSide] + 128 * teamState[activeTeam ^ 1][6];
            if ((nextRandom() & 0xff) < 128 && savedPower > 52) {
                aim += (penaltyAimSide - 1) * ( savedPower >> 2 );
            }
            shotAngle = aim & 0xff;
            wide = false;
            distance = 0;
        } else {
            int dx = ( 48 - (player[ 0 ] >> 16));
            if (dx > 0) {
                dx = dx + spread;
            } else dx = dx - spread;

            int dy;
            if (player[ 17 ] == 0) {
                dy = ( - ((player[ 1 ] >> 16)));
            } else {
                dy = ( 160 - ((player[ 1 ] >> 16)));
            }
            distance = isqrt(dy * dy + dx * dx);
            wide = dy < -100 || dy > 100;
            shotAngle = angleLookup(dx, dy);
            int diff = (shotAngle - (player[26] << 3));
            if (diff < 0) diff = -diff;
            if (diff > 128) diff = 256 - diff;
            if (!aimed && diff > 64 || wide) {
                shotAngle = player[26] << 3;
            }
        }

        if (wide) {
            savedPower = 0;
        } else {
            LeagueScreen.matchStats[2 + side]++;
        }

        if (penalty) {
            launchBall(player, shotAngle, ( (player[ 37 ] * ((savedPower << 16 ) / 70)) >> 16 ) + 1);
        } else if (wide) {
            launchBall(player, shotAngle, player[37] >> 1);
        } else {
            launchBall(player, shotAngle, player[37]);
        }

        if (ballState[2] < 131072) ballState[ 5  ] = 69632;

        if (penalty) {
            if ( penaltyAimHeight != 0) ballState[ 5  ] = 86016 + (savedPower << 8);
            if ((nextRandom() & 0xff) < 168) {
                if (savedPower > 52 ) {
                    ballState[ 5  ] += 8192 + savedPower << 3;
                }
            }
        } else if (lob || wide){
            int liftSpeed = ((distance << 14) / (distance << 6 >> 4) + 768) * 12288 >> 9;
            if (wide) liftSpeed = (liftSpeed * 3 ) >> 1;
            ballState[ 5  ] = liftSpeed + (liftSpeed >> 4);
        }

        ballState[ 12  ] = 0;
        return true;
    }

    // Passes ahead of the receiver, leading him towards the goal he attacks.
    private static boolean passAhead(int[] player, int side, int[] receiver) {
        int fromX = player[0];
        int fromY = player[1];
        int toX = receiver[0];
        int toY = receiver[1];
        int lead = isqrt(6400 - ((ballState[1] >> 16) - 80) * ((ballState[1] >> 16) - 80)) >> 2;
        int goalY = player[17] == 0 ? 0 : 160;
        int goalAngle = angleLookup(48 - (receiver[0] >> 16), goalY - (receiver[1] >> 16));
        int leadX = lead * sinTable[goalAngle];
        int leadY = lead * sinTable[goalAngle + 64 & 0xff];
        int angle = angleLookup(leadX + toX - fromX >> 16, leadY + toY - fromY >> 16);
        int dirX = sinTable[angle & 0xff];
        int dirY = sinTable[angle + 64 & 0xff];
        int along = (toX - fromX + leadX >> 16) * dirX + (toY - fromY + leadY >> 16) * dirY;
        applyAction(receiver, teamState[side], dirX * ((along >> 16) + 2) + fromX, dirY * ((along >> 16) + 2) + fromY, 41);
        int receiverTime = receiver[4];
        if (receiverTime < 5) {
            receiverTime = 5;
        }
        receiver[20] = 50;
        int power = (along / (receiverTime << 16) * 8 + 15 & 0xff) + ((along >> 1) * (along >> 17) * 3 >> 1 >> 16);
        int maxPower = player[37] * 7 >> 2;
        if (power > maxPower) {
            power = maxPower;
        }
        if (power < 150) {
            power = 150;
        }
        launchBall(player, angle, power);
        ballState[12] = 1;
        return true;
    }

    // A negative power picks the power from the distance to the receiver.
    private static void passBall(int[] player, int side, int power, int target) {
        int savedPower = kickPower;
        passPower = 5;
        passReleased = false;
        throughPassReady = false;
        passCharging = false;
        boolean autoPower = power < 0;
        if (activeTeam == 1) {
            passReceiver = -1;
        }
        int[] receiver = playerStates[side][target];
        int dx = receiver[0] - ballState[0] >> 16;
        int dy = receiver[1] - ballState[1] >> 16;
        int angle = angleLookup(dx, dy);
        int distSq = dx * dx + dy * dy;
        int lift = 0;
        int reserved = 0;
        if (distSq > 400 || autoPower) {
            int dist = isqrt(distSq);
            if (autoPower) {
                power = dist << 6 >> 4;
                if (power < 4) {
                    power = 4;
                }
                if (power > 150) {
                    power = 150;
                }
            }
            int flight = (dist << 14) / power;
            if (autoPower) {
                flight += 768;
                power <<= 1;
            }
            lift = flight * 12288 >> 9;
        }
        launchBall(player, angle, power);
        ballState[5] = lift;
        int action;
        if (gameState == 21 && autoPower) {
            action = 37;
        } else {
            action = 9;
        }
        applyAction(receiver, teamState[side], 0, 0, action);
        ballState[12] = 1;
    }

    // Team records are 307 bytes: two header bytes, then 20 bytes per player from offset 7.
    public static void loadTeam(byte[] data, int teamIndex, byte[] lineup, int side, boolean balance) {
        int offset = teamIndex * 307;
        teamState[side][1] = data[offset + 0];
        teamState[side][2] = data[offset + 1];
        int handicap;
        if (side == 0) {
            handicap = (LeagueScreen.difficulty - 1) * 12;
            if (LeagueScreen.difficulty == 2) {
                handicap += 8;
            }
        } else {
            if (balance) {
                // Shifts the side 1 rating by the gap in teamState[..][8] and clamps it to 0..10.
                int diff = teamState[1][8] - teamState[0][8];
                teamState[1][2] += diff;
                if (teamState[1][2] < 0) {
                    teamState[1][2] = 0;
                }
                if (teamState[1][2] > 10) {
                    teamState[1][2] = 10;
                }
            }
            handicap = 0;
        }
        offset += 7;
        for (int i = 0; i < 11; i++) {
            int[] player = playerStates[side][i];
            int slot;
            if (lineup == null) {
                slot = i;
            } else {
                slot = lineup[i];
            }
            int base = offset + slot * 20;
            if (side == 0) {
                player[34] = LeagueScreen.playerCards[slot];
                if (player[34] == 2) {
                    player[33] = 1;
                } else {
                    player[33] = 0;
                }
            }
            player[41] = slot;
            System.arraycopy(data, base, LeagueScreen.playerNames[11 * side + i], 0, 16);
            int baseSpeed;
            if (i == 0) {
                baseSpeed = 100;
            } else {
                baseSpeed = 128;
            }
            player[35] = 11 * side + i;
            player[37] = 170 - handicap + ((data[base + 16] & 0xf) << 7) / 10;
            player[36] = data[base + 16] >> 4 & 0xf;
            player[38] = baseSpeed - handicap + ((data[base + 17] & 0xf) << 5) / 10 >> 1;
            if (side == 1 && cheatsEnabled[1]) {
                player[38] = 1;
            }
            player[39] = 32768 / player[38];
            player[40] = 64 + ((data[base + 18] >> 4 & 0xf) << 7) / 10;
        }
    }

    public static void setupMatch(int mode, int homeTeam, int awayTeam, int variant) {
        matchMode = mode;
        matchClock = 0;
        matchTicks = 0;
        homeSide = variant;
        matchEnded = false;
        // Each match starts in the first half of normal time.
        halfIndex = extraTimeStage = 0;
        int homeKitIndex = homeTeam << 1;
        int awayKitIndex = awayTeam << 1;
        // Switch to the second kit when both teams would wear the same colour.
        if (kitCodes.charAt(homeKitIndex) == kitCodes.charAt(awayKitIndex)) {
            awayKitIndex ^= 1;
        }
        if (kitCodes.charAt(homeKitIndex) == kitCodes.charAt(awayKitIndex)) {
            homeKitIndex ^= 1;
        }
        homeKit = homeKitIndex;
        awayKit = awayKitIndex;
        int homeOffset = homeTeam * 307;
        int awayOffset = awayTeam * 307;
        teamState[0][8] = 0;
        teamState[1][8] = 0;
    }

    // Copies one patch into the image bytes before decoding them.
    private static Image createPatchedImage(byte[] buffer, byte[] patches, int length, int index) {
        int patchSize = patches[4] & 0xff | (patches[5] & 0xff) << 8;
        System.arraycopy(patches, 8 + patchSize * index, buffer, patches[0] & 0xff | (patches[1] & 0xff) << 8, patchSize);
        return Image.createImage(buffer, 0, length);
    }

    public static void layoutFormationPreview(int formationId) {
        teamState[2][1] = formationId;
        teamState[2][6] = 0;
        layoutFormations(teamState[2], 0, false, true);
    }

    public static void setScreen(int screen) {
        currentKey = 0;
        screenState = screen;
        switch (screen) {
            case 0:
                delay = (int) System.currentTimeMillis();
                gameState = 0;
                break;
            case 1:
            case 4:
                idleTimer = 20;
                break;
            case 3:
                if (matchMode == 2) {
                    LeagueScreen.enterScreen(23, 0);
                } else if (matchMode == 3) {
                    LeagueScreen.enterScreen(24, 0);
                } else {
                    LeagueScreen.enterScreen(22, 0);
                }
                break;
            case 5:
            case 8:
                ballTimeout = 68;
                if (needRestart) {
                    altView = false;
                    movingMask = 0;
                    for (int i = 0; i < 17; i++) {
                        ballState[i] = 0;
                    }
                    ballState[0] = 0x300000;
                    ballState[1] = 0x500000;
                    int objectCount;
                    switch (LeagueScreen.extraCounter) {
                        case 1:
                            objectCount = 5;
                            break;
                        case 2:
                            objectCount = 10;
                            break;
                        default:
                            objectCount = 3;
                            break;
                    }
                    if (cheatsEnabled[0]) {
                        msPerMatchMinute = 10;
                    }
                    elapsedBlocks = 0;
                    int y;
                    int x;
                    if (practicePending) {
                        y = 15;
                        x = 0;
                        activeTeam = 0;
                        cameraOnBall = false;
                    } else {
                        activeTeam = halfIndex ^ homeSide;
                        x = activeTeam ^ 1;
                        y = 0;
                    }
                    setupTeam(teamState[0], 0, x);
                    setupTeam(teamState[1], 1, x ^ 1);
                    setTeamPhase(teamState[0], y, true);
                    setTeamPhase(teamState[1], y, true);
                    if (practicePending) {
                        ballInPlay = true;
                        shootEnabled = false;
                        passEnabled = false;

                        gameState = 21;
                        byte gridX = 48;
                        if (drillIndex == 2) {
                            gridX = 72;
                        }
                        for (int row = 0; row < 4; row++) {
                            formationGrid[row][0] = (gridX + 0) << 16;
                            formationGrid[row][1] = (80 - (row * 12) - 6) << 16;
                        }
                        frameCounter = (drillIndex == 3) ? 1800 : 0;
                        halfTime = 31;
                        hudY = 0;
                        goalFlag = 1;
                        frameIndex = 0;
                        // drillIndex must index bestScores.
                        matchLength = bestScores[drillIndex];
                        ballFrame = 0;
                        countdown = 0;
                        outCheckArmed = 1;
                        practicePending = false;
                        lastX = 0x300000;
                        lastY = 0xa00000;
                    } else {
                        shootEnabled = true;
                        passEnabled = true;
                        if (screen == 8) {
                            delay = 0;
                            displayCount = 0;
                            for (int v = 0; v < 10; v++) {
                                digitValues[v] = -1;
                            }
                            goalScores[1] = 10;
                            goalScores[0] = 10;
                            altView = true;
                            gameState = 11;
                        } else {
                            humanPlayers = 1;
                            gameState = 1;
                            ballInPlay = false;
                        }
                    }
                    cameraX = 0x40000000;
                    cameraY = 0;
                    selectCooldown = -1;
                    cooldown = 1000;
                    goalDiffTick = -1;
                    chosenReceiver = -1;
                    receiverPickTicks = 0;
                    formationSlot = 1;

                    heat = 0;
                    for (int i = 0; i < 11; i++) {
                        lastZone[0][i] = -1;
                        lastZone[1][i] = -1;
                        bucketAssigned[i] = -1;
                        sectorAssigned[i] = -1;
                    }
                    for (int i = 0; i < 8; i++) {
                        blockedDirections[i] = 0;
                    }
                    for (int i = 0; i < 32; i++) {
                        angleBuckets[i] = 0;
                    }
                    for (int i = 0; i < 384; i++) {
                        cellPlayerCounts[0][i] = 0;
                        cellPlayerCounts[1][i] = 0;
                    }
                    needRestart = false;
                    teamsWalkingOn = true;
                } else {
                    refreshFormation(teamState[0], 0);
                    refreshFormation(teamState[1], 1);
                }
                // Backdates the clock by the time already counted so it resumes; 5 blocks at
                // msPerMatchMinute 10 start it 50 ms earlier.
                clockStartMs = (int) System.currentTimeMillis() - (elapsedBlocks * msPerMatchMinute);
                break;
            case 6:
                loadReason = 6;
                pendingScreen = 3;
                // halfIndex toggles each call, so extraTimeStage grows on every second call, when it
                // goes from 1 back to 0.
                if (halfIndex == 1) {
                    extraTimeStage++;
                }
                halfIndex ^= 1;
                needRestart = true;
                setScreen(1);
                break;
            case 7:
                pendingScreen = 2;
                loadReason = 7;
                setScreen(1);
                break;
        }
    }

    public static void playSound(int n) {
        if (LeagueScreen.soundOption == 0) {
            return;
        }
        if (sounds[n] != null) {
            sounds[n].play(1);
            lastSound = n;
        }
    }

    private static void handleBallOut(int exitEdge) {
        if (gameState == 21 && activeEntities[0][9] == 10) {
            return;
        }
        outCheckArmed = 0;
        resetAction();
        resetMatchFlags();
        cameraOnBall = false;
        if (gameState == 21) {
            if (activeEntities[0][11] != 10) {
                activeEntities[0] = playerStates[0][10];
                applyAction(activeEntities[0], teamState[0], 0, 0, 12);
            }
            ballInPlay = false;
            countdown = 18;
        }
        int bx = (ballState[0] >> 16) - 48;
        if (exitEdge != 1 && bx > -7 && bx < 7 && ballState[2] < 0x60000) {
            if (gameState == 21) {
                ballState[3] = ballState[4] = ballState[5] = 0;
                ballFrame++;
            } else {
                scoreGoal(exitEdge);
                if (altView) {
                    if (displayCount > 10) {
                        // Past ten entries the last two slots alternate by parity: displayCount 11
                        // uses slot 8, 12 uses slot 9. displayCount must be at least 1. Only the
                        // first result per slot is kept, -1 meaning unset; 1 is written on the
                        // scoreGoal branch and 0 on the other.
                        if (digitValues[8 + ((displayCount - 1) & 1)] == -1) {
                            digitValues[8 + ((displayCount - 1) & 1)] = 1;
                        }
                    } else if (digitValues[displayCount - 1] == -1) {
                        digitValues[displayCount - 1] = 1;
                    }
                }
            }
        } else if (gameState != 21) {
            bounceTimer = exitEdge;
            System.arraycopy(ballState, 0, ballState, 6, 3);
            delay = 30;
            gameState = 5;
            setTeamPhase(teamState[0], 4, false);
            setTeamPhase(teamState[1], 4, false);
            if (altView) {
                if (displayCount > 10) {
                    if (digitValues[8 + ((displayCount - 1) & 1)] == -1) {
                        digitValues[8 + ((displayCount - 1) & 1)] = 0;
                        playSound(2);
                    }
                } else if (digitValues[displayCount - 1] == -1) {
                    digitValues[displayCount - 1] = 0;
                    playSound(2);
                }
            } else {
                playSound(2);
            }
        }
    }

    private static void scoreGoal(int exitEdge) {
        int wasTeam = activeTeam;
        if (ballState[14] == 1) {
            wasTeam ^= 1;
        }
        int newTeam;
        if (exitEdge == 2) {
            ballState[1] -= 0x24000;
            newTeam = 1;
        } else {
            ballState[1] += 0x24000;
            newTeam = 0;
        }
        // teamState[0][6] also mirrors y elsewhere, so the team index follows it.
        newTeam ^= teamState[0][6];
        activeTeam = newTeam;
        ballState[3] = 0;
        ballState[4] = 0;
        ballState[5] = 0;
        playSound(2);
        // matchStats holds pairs indexed by team ^ 1: 0..1 here, 4..5 when the ball changed sides,
        // 6..7 in handleSetPiece, 8..9 in awardFoul.
        ++LeagueScreen.matchStats[newTeam ^ 1];
        if (wasTeam != newTeam) {
            ++LeagueScreen.matchStats[4 + (newTeam ^ 1)];
        }
        teamState[newTeam ^ 1][8]++;
        passTargetIdx = lastTouchSlot;
        if (altView) {
            delay = 36;
            gameState = 11;
            return;
        }
        ballTimeout = 68;
        int scorerPhase;
        if (wasTeam == newTeam) {
            gameState = 7;
            scorerPhase = 4;
        } else {
            gameState = 6;
            scorerPhase = 3;
        }
        delay = 36;
        setTeamPhase(teamState[newTeam ^ 1], scorerPhase, false);
        setTeamPhase(teamState[newTeam], 4, false);
    }

    private static void handleSetPiece(int exitEdge) {
        ballState[3] = ballState[4] = ballState[5] = 0;
        if (!altView) {
            System.arraycopy(ballState, 6, ballState, 0, 3);
        }
        int wasTeam = activeTeam;
        if (exitEdge == 1) {
            if (altView) {
                delay = 18;
                gameState = 11;
            } else {
                activeTeam = wasTeam ^ 1;
                setTeamPhase(teamState[0], 7, false);
                setTeamPhase(teamState[1], 7, false);
                gameState = 14;
                if (ballState[8] > 0x30000) {
                    ballState[2] = 0x30000;
                }
            }
            return;
        }
        // exitEdge 2 gives team 1, anything else team 0.
        int newTeam = (exitEdge == 2) ? 1 : 0;
        newTeam ^= teamState[0][6];
        activeTeam = newTeam;
        int bx = (ballState[0] >> 16) - 48;
        int cellX;
        int by;
        int cellY;
        if (newTeam == wasTeam) {
            playSound(2);
            activeTeam = newTeam ^ 1;
            // Corner kick at x 0 or 94, y 159; with exitEdge 2, y mirrors to 1 and cell 28 to 4.
            bx = (bx < 0) ? 0 : 94;
            by = 159;
            cellX = 12;
            cellY = 28;
        } else {
            cellX = 12;
            cellY = 16;
            bx = 48;
            by = 153;
        }
        if (exitEdge == 2) {
            by = 160 - by;
            cellY = 32 - cellY;
        }
        if (altView) {
            delay = 18;
            gameState = 11;
            return;
        }
        ballState[0] = (bx + 0) << 16;
        ballState[1] = (by + 0) << 16;
        ballState[2] = 0;
        ballState[9] = cellX;
        ballState[10] = cellY;
        if (newTeam == wasTeam) {
            ++LeagueScreen.matchStats[6 + (newTeam ^ 1)];
            setTeamPhase(teamState[0], 9, false);
            setTeamPhase(teamState[1], 9, false);
            gameState = 16;
        } else {
            setTeamPhase(teamState[0], 8, false);
            setTeamPhase(teamState[1], 8, false);
            gameState = 15;
        }
    }

    private static void placeWall(int side) {
        // Goal post x coordinates, ordered by the ball's half of the pitch
        int nearPostX, farPostX;
        if (ballState[0] < 0x300000) {
            nearPostX = 43;
            farPostX = 53;
        } else {
            nearPostX = 53;
            farPostX = 43;
        }
        int dy;
        int ball;
        if (teamState[side][6] == 0) {
            dy = 160 - (ballState[1] >> 16);
        } else {
            dy = (ballState[1] >> 16) - 0;
        }
        int nearDx = nearPostX - (ballState[0] >> 16);
        int nearDistSq = nearDx * nearDx + dy * dy;
        ball = farPostX - (ballState[0] >> 16);
        int farDistSq = ball * ball + dy * dy;
        if (dy > 10 && nearDistSq < 64 * 64 && farDistSq < 64 * 64) {
            int nearDist = isqrt(nearDistSq);
            int farDist = isqrt(farDistSq);
            if (nearDist <= 0 || farDist <= 0) {
                return;
            }
            if (teamState[side][6] == 1) {
                dy = -dy;
            }
            int wallX = nearDx * 10 / nearDist;
            int wallY = dy * 10 / nearDist;
            int stepX = ball * 10 / farDist;
            int stepY = dy * 10 / farDist;
            stepX -= wallX;
            stepY -= wallY;
            int stepLen = isqrt(stepX * stepX + stepY * stepY);
            if (stepLen <= 0) {
                return;
            }
            stepX = (stepX * 3 << 16) / stepLen;
            stepY = (stepY * 3 << 16) / stepLen;
            wallX <<= 16;
            wallX += ballState[0];
            wallY <<= 16;
            wallY += ballState[1];
            // Spread four players along the line between the two posts
            for (int i = 0; i < 4; i++) {
                applyAction(playerStates[side][i + 7], teamState[side], wallX, wallY, 35);
                wallX += stepX;
                wallY += stepY;
            }
        }
    }

    private static void keepTargetOffBall(int[] target, int penaltyPhase) {
        int posX = target[0];
        int posY = target[1];
        int turnStep = 32 * 2;
        if (penaltyPhase == 1) {
            if (ballState[1] >> 16 < 80) {
                if (posY < 0x1e0000) {
                    posY = 0x1e0000;
                }
            } else if (posY > 0x820000) {
                posY = 0x820000;
            }
        } else {
            if (ballState[0] >> 16 > 48) {
                turnStep = -turnStep;
            }
            if (ballState[1] >> 16 > 80) {
                turnStep = -turnStep;
            }
        }
        // Precedence makes this (posX - ballState[0]) >> 16, the offset in whole units taken after
        // subtracting the two 16.16 values.
        int dx = posX - ballState[0] >> 16;
        int dy = posY - ballState[1] >> 16;
        // Keep the position 24 units from the ball, rotating until it lies on the pitch
        if (dx * dx + dy * dy < 24 * 24) {
            int angle = angleLookup(dx, dy);
            while (true) {
                posX = ballState[0] + (sinTable[angle] * 24);
                // Parsed as (angle + 64) & 255: a quarter turn on the 256-step table, wrapping past
                // 255, so the same table gives the second axis.
                posY = ballState[1] + (sinTable[angle + 64 & 255] * 24);
                if (posX > 0x040000 && posX < 0x600000 && posY > 0x080000 && posY < 0xa00000) {
                    break;
                }
                angle += turnStep;
                if (angle >= 256) {
                    angle -= 256;
                }
                if (angle < 0) {
                    angle += 256;
                }
            }
        }
        target[0] = posX;
        target[1] = posY;
    }

    private static void awardFoul(int awardedTeam, int[] offender, int[] fouledPlayer) {
        resetMatchFlags();
        ++LeagueScreen.matchStats[8 + (awardedTeam ^ 1)];
        resetAction();
        activeTeam = awardedTeam;
        int centreDx = (fouledPlayer[0] >> 16) - 48;
        int endLineDist = (fouledPlayer[1] >> 16) - 0;
        if (teamState[awardedTeam][6] == 1) {
            endLineDist = 160 - endLineDist;
        }
        playSound(2);
        ballState[2] = ballState[3] = ballState[4] = ballState[5] = 0;
        int nextPhase;
        int nextState;
        if (endLineDist < 13 * 2 && centreDx > -12 * 2 && centreDx < 12 * 2) {
            delay = 18;
            ballState[0] = 0x2e0000;
            if (teamState[awardedTeam][6] == 0) {
                ballState[1] = 17 * 0x10000;
            } else {
                ballState[1] = 145 * 0x10000;
            }
            ballState[6] = ballState[0];
            ballState[7] = ballState[1];
            penaltyAimSide = 1;
            penaltyAimHeight = 0;
            ballState[2] = 0;
            nextState = 10;
            nextPhase = 12;
        } else {
            nextState = 17;
            nextPhase = 11;
        }
        if (((nextRandom() & 255) < 224) && (offender[11] < 9 || offender[34] == 0)) {
            delay = 36;
            ballState[6] = ballState[0];
            ballState[7] = ballState[1];
            captionNameIndex = offender[35];
            offender[34]++;
            stateAfterCard = nextState;
            teamActionAfterCard = nextPhase;
            if (offender[34] == 2) {
                sentOffSlot = offender[11];
                sentOffTeam = awardedTeam ^ 1;
                nextState = 9;
                nextPhase = 13;
            } else {
                nextState = 8;
                nextPhase = 4;
            }
        }
        gameState = nextState;
        ballState[9] = ((ballState[0] >> 16) - 0) * 192 / 96 >> 3;
        ballState[10] = ((ballState[1] >> 16) - 0 << 8) / 160 >> 3;
        setTeamPhase(teamState[0], nextPhase, false);
        setTeamPhase(teamState[1], nextPhase, false);
    }

    private static boolean tryTackle(int[] player, int side) {
        if (player[33] != 0) {
            return true;
        }
        if (player[11] == 0) {
            int ballVx = ballState[3] >> 16;
            int ballVy = ballState[4] >> 16;
            int speedSq = ballVx * ballVx + ballVy * ballVy;
            if ((nextRandom() >> 8 & 255) <= 16) {
                return true;
            }
            // speedSq is the squared speed in whole units; 0x28000 is a height of 2.5 units.
            if (speedSq > 6 && ballState[2] > 0x28000 && (nextRandom() & 255) < 16) {
                activeTeam = side;
                ballState[5] = 0x20000;
                ballState[14] = 1;
                return true;
            }
        }
        int header = 0;
        if (player[11] != 0 && player[8] != 0 && ballState[2] > 0x18000) {
            header = 1;
        }
        if (gameState == 21 && header == 0 && player[11] != 10 && drillIndex != 3) {
            return true;
        }
        ballState[14] = 0;
        captionNameIndex = player[35];
        lastTouchSlot = player[11];
        goalDiffTick = -1;
        activeTeam = side;
        ballState[11] = 1;
        ballState[12] = 0;
        ballState[5] = 0;
        ballState[4] = 0;
        ballState[3] = 0;
        player[13] = 1;
        activeEntities[side] = player;
        resetMatchFlags();
        if (header != 0) {
            kickBall(player, side, 3, true);
            applyAction(player, teamState[side], 0, 0, 4);
            if (gameState == 21 && drillIndex == 2) {
                cameraOnBall = true;
            }
            return true;
        }
        ballState[2] = 0;
        if (player[11] == 0) {
            if (gameState == 20 || gameState == 11) {
                ballState[0] = player[0];
                ballState[1] = player[1] - 0x30000;
            } else {
                int cellY = 16;
                if (teamState[side][6] == 1) {
                    cellY = 32 - cellY;
                }
                ballState[9] = 12;
                ballState[10] = cellY;
                setTeamPhase(teamState[0], 10, false);
                setTeamPhase(teamState[1], 10, false);
                gameState = 13;
            }
        } else if (player[15] != 1) {
            applyAction(player, teamState[side], 0, 0, 10);
        }
        return false;
    }

    private static void resetAction() {
        if (ballState[11] == 1) {
            int holderTeam = activeTeam;
            ballState[5] = ballState[4] = ballState[3] = 0;
            ballState[11] = 0;
            int[] ballHolder = activeEntities[holderTeam];
            ballHolder[13] = 0;
            cooldown = 5;
            goalDiffTick = ballHolder[5];
        }
    }

    private static void drawSprite(Graphics g, Image img, byte[] b, int i, int x, int y, boolean withY2) {
        int idx = i * (withY2 ? 4 : 6);
        int w = b[idx + 0] & 0xff;
        int h = b[idx + 1] & 0xff;
        g.setClip(x, y, w, h);
        g.drawImage(img, x - (b[idx + 2] & 0xff), y - (b[idx + 3] & 0xff), 20);
    }

    private static void selectNearbyPlayers() {
        int distSq;
        int count;
        targetSlotIndex = 1;
        selectCooldown = 27;
        count = 1;
        candidateDist[0] = 500;
        int bx = ballState[0] >> 16;
        int searchY;
        if (playerStates[0][0][25] > 0) {
            searchY = (ballState[1] >> 16) - 10;
        } else {
            searchY = (ballState[1] >> 16) + 10;
        }
        for (int i = 1; i < 11; i++) {
            if (playerStates[0][i][33] == 0) {
                if (!(playerStates[0][i][21] != 0)) {
                    int dx = (playerStates[0][i][0] >> 16) - bx;
                    int dy = (playerStates[0][i][1] >> 16) - searchY;
                    distSq = dx * dx + dy * dy;
                    if (distSq < 40 * 40) {
                        candidateIdx[count] = i;
                        candidateDist[count] = distSq;
                        ++count;
                    }
                }
            }
        }
        candidateCount = count;
        if (count != 1) {
            sortPairs(count, candidateDist, candidateIdx);
        }
    }

    // Insertion sort of keys (with their paired values), leaving index 0 untouched.
    private static void sortPairs(int count, int[] keys, int[] values) {
        for (int i = 2; i < count; i++) {
            int kTmp = keys[i];
            int vTmp = values[i];
            int j = i - 1;
            while (j > 0 && keys[j] > kTmp) {
                keys[j + 1] = keys[j];
                values[j + 1] = values[j];
                j--;
            }
            keys[j + 1] = kTmp;
            values[j + 1] = vTmp;
        }
    }

    private static void choosePassReceiver(int team, int player, int directionKeys) {
        receiverPickTicks = receiverPickTicks + 1;

        if (receiverPickTicks < 18) {
            chosenReceiver = -1;
            return;
        }

        if (receiverPickTicks == 18) {
            int px = playerStates[team][player][0];
            if ((team == 1) && ((nextRandom() & 255) > 64)) {
                px = 3145728;
            }
            int py = playerStates[team][player][1];
            int bestIdx = 0;
            int bestDist = Integer.MAX_VALUE;
            for (int i = 1; i < 11; i++) {
                if ((i != player) && (playerStates[team][i][33] == 0)) {
                    int ddx = (playerStates[team][i][0] - px) >> 16;
                    int ddy = (playerStates[team][i][1] - py) >> 16;
                    int distSq = (ddx * ddx) + (ddy * ddy);
                    if (distSq < bestDist) {
                        bestDist = distSq;
                        bestIdx = i;
                    }
                }
            }
            chosenReceiver = bestIdx;
            return;
        }

        if ((directionKeys & 15) == 0) {
            return;
        }

        int cur = chosenReceiver;
        int recvX = playerStates[team][cur][0] >> 16;
        int recvY = playerStates[team][cur][1] >> 16;
        int coordXPrimary = 1;
        int coordYPrimary = 1;
        int axis = 0;

        if (directionKeys == 1) {
            coordXPrimary = -4;
        }
        if (directionKeys == 2) {
            coordXPrimary = 4;
        }
        if (directionKeys == 4) {
            coordYPrimary = 4;
            axis = 1;
        }
        if (directionKeys == 8) {
            coordYPrimary = -4;
            axis = 1;
        }

        int bestIdx = -1;
        int bestScore = 2147483647;
        for (int k = 1; k < 11; k++) {
            if ((k != player) && (k != cur) && (playerStates[team][k][33] == 0)) {
                int relPrimary = (((playerStates[team][k][0] >> 16) - recvX) / coordXPrimary);
                int relSecondary = (((playerStates[team][k][1] >> 16) - recvY) / coordYPrimary);
                int ahead = (axis == 0) ? relPrimary : relSecondary;
                if (ahead > 0) {
                    int score = (relPrimary * relPrimary) + (relSecondary * relSecondary);
                    if (score < bestScore) {
                        bestIdx = k;
                        bestScore = score;
                    }
                }
            }
        }
        if (bestIdx != -1) {
            chosenReceiver = bestIdx;
        }
    }

    private static int findReceiver(int[] player, int target, int skill) {
        int result = -1;
        if (captionShown) return result;

        if (target == 0) {
            nearPassTarget = player[11];
            choosePassReceiver(0, nearPassTarget, currentKey);
            if ((currentKey & 16) != 0) {
                result = chosenReceiver;
            }
            currentKey = 0;
        } else {
            choosePassReceiver(1, player[11], 0);
            if ((teamState[0][5] + teamState[1][5]) >= skill) {
                result = chosenReceiver;
            }
        }
        return result;
    }

    private static void switchControlledPlayer(int side, int pid, int actionId) {
        if (gameState == 21) return;

        if ((pid != -1) && (activeEntities[side][11] != pid)) {
            if (activeEntities[side][21] == 0) {
                applyAction(activeEntities[side], teamState[side], 0, 0, 4);
            }
            activeEntities[side] = playerStates[side][pid];
        }
        if (pid != -1) {
            int curAction = activeEntities[side][9];
            if ((curAction != 12) && (curAction != 13) && (curAction != 20) && (curAction != 21)) {
                applyAction(activeEntities[side], teamState[side], 0, 0, actionId);
            }
        }
    }

    private static void moveByKeys(int[] player, boolean isBall) {
        if ((currentKey & 15) == 0) return;
        // While turnHoldFrames is positive, holding the same key that caused a one-step turn is ignored.
        if ((turnHoldFrames > 0) && (pendingScreen == (currentKey & 15))) return;

        int dir = directionMap[currentKey & 15];
        int dirCur = player[26] >> 2;
        if ((movingMask & player[5]) != 0) {
            int diff = dir - dirCur;
            if ((dir == 1) && (dirCur == 7)) {
                diff = 2;
            }
            if ((dir == 7) && (dirCur == 1)) {
                diff = -2;
            }
            int absDiff = diff;
            if (absDiff < 0) {
                absDiff = -absDiff;
            }
            // A half-turn request is taken one step at a time.
            if (absDiff == 2) {
                int stepDir = ((diff > 0) ? (dirCur + 1) : (dirCur - 1));
                dir = stepDir & 7;
                turnHoldFrames = 3;
                pendingScreen = currentKey & 15;
            }
        }

        player[4] = 10000;

        if (((movingMask & player[5]) == 0) || (dir != dirCur)) {
            if ((gameState != 21) || (drillIndex != 3)) {
                player[16] = 6;
                movingMask |= player[5];
            }
            int angBig = dir << 5;
            player[26] = angBig >> 3;
            player[2] = ((sinTable[angBig] * player[38]) >> 7);
            player[3] = ((sinTable[(angBig + 64) & 255] * player[38]) >> 7);

            if (isBall) {
                // By now line 213 has normally set the player's bit, so the factor is 4. It stays
                // 3 only when gameState 21 with drillIndex 3 skipped that line for a player who
                // wasn't moving.
                int speed = ((movingMask & player[5]) == 0) ? 3 : 4;
                player[22] = sinTable[angBig] * speed;
                player[23] = sinTable[(angBig + 64) & 255] * speed;
            }
        }
    }

    private static void positionKeeper(int[] player, int side, int goalX, int goalY) {
        if (player[20] > 0) {
            player[20]--;
            return;
        }

        int dx = (ballState[0] >> 16) - goalX;
        int dy = (ballState[1] >> 16) - goalY;
        int distSq = (dx * dx) + (dy * dy);

        if ((distSq >= 324) && (gameState != 16)) {
            int gatingY = dy;
            if (gatingY < 0) {
                gatingY = -gatingY;
            }
            gatingY -= 15;
            int gate = 64 - gatingY;
            if (gate < 0) {
                gate = 0;
            }
            if (gate > 64) {
                gate = 64;
            }

            int angIdx = angleLookup(dx, dy);
            int code = 8388608 | (angIdx << 8);
            if (player[7] != code) {
                player[7] = code;
                int px = (sinTable[angIdx] << 3) + (goalX << 16);
                int py = ((sinTable[(angIdx + 64) & 255] << 3) * gate >> 6) + (goalY << 16);
                applyAction(player, teamState[side], px, py, 5);
                player[26] = ((angIdx + 16) & 224) >> 3;
            }
        } else {
            int tgtX;
            int tgtY;
            if (gameState == 16) {
                tgtX = 48;
                tgtY = (teamState[side][6] == 1) ? 2 : 158;
                player[20] = 6;
            } else {
                tgtX = ballState[0] >> 16;
                tgtY = ballState[1] >> 16;
            }
            int code2 = (tgtY << 8) + tgtX;
            if (player[7] != code2) {
                player[7] = code2;
                applyAction(player, teamState[side], tgtX << 16, tgtY << 16, 5);
            }
        }
    }

    private static void updateBall() {
        if (ballState[11] == 0) {
            int prevY = (ballState[1] >> 16) - 0;
            int prevZ = ballState[2];

            ballState[5] -= 12288;
            ballState[0] += ballState[3];
            ballState[1] += ballState[4];
            ballState[2] += ballState[5];

            if (ballState[2] <= 0) {
                ballState[2] = 0;
                ballState[5] = -((ballState[5] * 11) >> 4);
            }

            if (ballState[2] == 0) {
                ballState[3] = (ballState[3] * 60) >> 6;
                ballState[4] = (ballState[4] * 60) >> 6;
            }

            int cx = (ballState[0] >> 16) - 48;
            int cy = (ballState[1] >> 16) - 0;

            boolean crossed = (((cy < 0) && (prevY >= 0)) || ((cy >= 160) && (prevY < 160))) && (ballState[2] < 393216);
            boolean inBand = ((cx <= -7) && (cx > -9)) || ((cx < 9) && (cx >= 7));
            if (crossed && inBand) {
                ballState[1] = (cy < 0) ? 0 : 10420224;
                ballState[3] = (ballState[3] * 3) >> 2;
                ballState[4] = -((ballState[4] * 3) >> 2);
            }

            if ((((cy < 0) && (cy >= -5)) || ((cy >= 160) && (cy <= 165))) && (cx >= -9) && (cx <= 9) && (prevZ >= 393216) && (ballState[2] < 393216)) {
                ballState[2] = 393216;
                ballState[5] = -((ballState[5] * 3) >> 2);
            }
        }

        if (ballState[1] > 5242880) {
            ballState[13] = teamState[0][6];
        } else {
            ballState[13] = teamState[0][6] ^ 1;
        }
    }

    private static void updatePenaltyAim() {
        if ((currentKey & 1) == 1) {
            penaltyAimSide -= 1;
        }
        if ((currentKey & 2) == 2) {
            penaltyAimSide += 1;
        }
        if (penaltyAimSide < 0) {
            penaltyAimSide = 0;
        }
        if (penaltyAimSide > 2) {
            penaltyAimSide = 2;
        }

        if ((currentKey & 4) != 0) {
            penaltyAimHeight += 1;
        }
        if ((currentKey & 8) != 0) {
            penaltyAimHeight -= 1;
        }
        if (penaltyAimHeight < 0) {
            penaltyAimHeight = 0;
        }
        if (penaltyAimHeight > 1) {
            penaltyAimHeight = 1;
        }

        currentKey &= -16;
    }

    private static void assignRoles(int mode, int dirBall, int spread) {
        int bestA = -1;
        int bestB = -1;
        int bestR = -1;

        int distA = 40000;
        int distB = 40000;
        int distRecv = 40000;
        int distClose = 40000;

        int ballX = ballState[0];
        int ballY = ballState[1];
        int bestScore = 0;
        int bestScoreFar = 0;

        if (mode >= 0) {
            activeEntities[activeTeam][28] = -1;
            activeEntities[activeTeam][27] = -1;
        }

        for (int i = 10; i >= 1; i--) {
            for (int t = 0; t < 2; t++) {
                int[] p = playerStates[t][i];
                if (p[33] != 0) continue;

                if (p[9] == 36) {
                    applyAction(p, teamState[t], 0, 0, 4);
                }

                int px = p[0];
                int py = p[1];

                int prevCell = lastZone[t][i];
                if (prevCell >= 0) {
                    cellPlayerCounts[t][prevCell] = (byte) (cellPlayerCounts[t][prevCell] - 1);
                }

                int newCell = -1;
                if ((px >= 0) && (py >= 0)) {
                    int cellX = px >> 19;
                    int cellY = py >> 19;
                    newCell = (cellY << 4) + cellX;
                    if (newCell >= 384) {
                        newCell = 383;
                    }
                    cellPlayerCounts[t][newCell] = (byte) (cellPlayerCounts[t][newCell] + 1);
                }
                lastZone[t][i] = newCell;

                int dx = (px - ballX) >> 16;
                int dy = (py - ballY) >> 16;
                int dist2 = (dx * dx) + (dy * dy);

                if (t == activeTeam) {
                    if (mode >= 0) {
                        if (activeEntities[t][11] != i) {
                            int nearEdge = (p[17] == 0) ? ((p[1] >> 16) - 0) : (160 - (p[1] >> 16));
                            if (nearEdge < 35) {
                                int midX = (p[0] >> 16) - 48;
                                if (midX < 0) {
                                    midX = -midX;
                                }
                                if (midX < 35) {
                                    activeEntities[t][29] = i;
                                }
                            }

                            int quality = 10;
                            if ((dy * p[25]) > 0) {
                                quality += 100;
                            }

                            int ang = angleLookup(dx, dy);
                            int da = ang - dirBall;
                            if (da < 0) {
                                da = -da;
                            }
                            if (da > 128) {
                                da = 256 - da;
                            }

                            if ((da <= 64) || (dist2 < 225)) {
                                int bucket = ((ang + 4) >> 3) & 31;
                                int score = 128 - da;

                                if (t == 0) {
                                    boolean free = (angleBuckets[bucket] == 0) && (angleBuckets[(bucket + 1) & 31] == 0) && (angleBuckets[(bucket - 1) & 31] == 0);
                                    if (free) {
                                        score += 20;
                                    }

                                    if (dist2 < 1600) {
                                        if (score > bestScore) {
                                            bestScore = score;
                                            activeEntities[t][28] = i;
                                            nearTargetAhead = (da <= 64);
                                        }
                                    } else if (score > bestScoreFar) {
                                        if ((p[0] > 0) && (p[1] > 0)) {
                                            bestScoreFar = score;
                                            activeEntities[t][27] = i;
                                        }
                                    }
                                } else {
                                    int zoneX = ((p[0] >> 16) - 4) >> 3;
                                    int zoneY = ((p[1] >> 16) - 4) >> 3;
                                    if ((zoneX >= 0) && (zoneY >= 0)) {
                                        int zoneCell = ((zoneY << 4) + zoneX);
                                        int other = t ^ 1;
                                        // 4 minus the opponents counted in the 2x2 block of
                                        // 8-pixel cells around this player. zoneCell + 17 reaches one
                                        // row and one column past zoneCell.
                                        int block = 4 - ((cellPlayerCounts[other][zoneCell] + cellPlayerCounts[other][zoneCell + 1] + cellPlayerCounts[other][zoneCell + 16] + cellPlayerCounts[other][zoneCell + 17]));
                                        if ((block << 6) > spread) {
                                            boolean free = (angleBuckets[bucket] == 0) && (angleBuckets[(bucket + 1) & 31] == 0) && (angleBuckets[(bucket - 1) & 31] == 0);
                                            if (free) {
                                                if (dist2 < 2500) {
                                                    if (score > bestScore) {
                                                        bestScore = score;
                                                        activeEntities[t][28] = i;
                                                    }
                                                } else if (score > bestScoreFar) {
                                                    bestScoreFar = score;
                                                    activeEntities[t][27] = i;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        if (i != 0) {
                            if ((p[21] == 0) && (dist2 < distClose)) {
                                distClose = dist2;
                                bestR = i;
                            }
                        }
                    }
                } else {
                    if (dist2 < distRecv) {
                        distRecv = dist2;
                    }
                    if (i != 0) {
                        if (p[21] == 0) {
                            if ((dy * p[25]) < 0) {
                                if (dist2 < distA) {
                                    distA = dist2;
                                    bestA = i;
                                }
                            } else {
                                if (dist2 < distB) {
                                    distB = dist2;
                                    bestB = i;
                                }
                            }
                        }
                    }

                    int prevTarget = sectorAssigned[i];
                    if (prevTarget >= 0) {
                        sectorAssigned[i] = -1;
                        heat -= weights[prevTarget];
                        blockedDirections[prevTarget] = (byte) (blockedDirections[prevTarget] - 1);
                    }

                    int prevBucket = bucketAssigned[i];
                    if (prevBucket >= 0) {
                        bucketAssigned[i] = -1;
                        angleBuckets[prevBucket] = (byte) (angleBuckets[prevBucket] - 1);
                    }

                    if (dist2 < 900) {
                        int bucket2 = ((angleLookup(dx, dy) + 4) >> 3) & 31;
                        angleBuckets[bucket2] = (byte) (angleBuckets[bucket2] + 1);
                        bucketAssigned[i] = bucket2;
                        if (dist2 < 144) {
                            int sector = (dx + 2) >> 2;
                            int idx = sector & 7;
                            heat += weights[idx];
                            blockedDirections[idx] = (byte) (blockedDirections[idx] + 1);
                            sectorAssigned[i] = idx;
                        }
                    }
                }
            }
        }

        if (gameState == 12) {
            int push;
            int target;
            if (ballLoose) {
                push = 20;
                target = (distA < distB) ? bestA : bestB;
                if (ballState[12] == 0) {
                    switchControlledPlayer(activeTeam, bestR, push);
                }
            } else {
                int holderGoalDist = (activeEntities[activeTeam][17] == 0) ? (activeEntities[activeTeam][1] >> 16) : (160 - (activeEntities[activeTeam][1] >> 16));
                target = -1;
                push = 12;
                if (holderGoalDist < 40) {
                    target = bestA;
                }
                if (target == -1) {
                    if (distB < (distA >> 2)) {
                        push = 21;
                        target = bestB;
                    } else {
                        push = 12;
                        target = bestA;
                    }
                }
            }

            if (activeTeam == 0) {
                switchControlledPlayer(activeTeam ^ 1, target, push);
            }
        }

        activeEntities[activeTeam][18] = distRecv;
    }

    private static void updatePlayers() {
        int ballX = ballState[0];
        int ballY = ballState[1];

        if ((gameState == 21) && ((movingMask & activeEntities[0][5]) != 0)) {
            int nx = activeEntities[0][0] + activeEntities[0][2];
            int ny = activeEntities[0][1] + activeEntities[0][3];
            nx >>= 16;
            ny >>= 16;
            if ((nx < 0) || (nx > 96) || (ny < 0) || (ny > 160)) {
                activeEntities[0][16] = 30;
                movingMask &= ~activeEntities[0][5];
            }
        }

        int maskBits = movingMask;
        for (int i = 10; i >= 0; i--) {
            for (int t = 0; t < 2; t++) {
                int[] p = playerStates[t][i];

                if (p[33] != 0) {
                    int px = p[0] >> 16;
                    int py = p[1] >> 16;
                    if ((px < -50) || (px > 146) || (py < -50) || (py > 210)) {
                        maskBits >>= 1;
                        continue;
                    }
                }

                boolean moving = (maskBits & 1) != 0;
                if (moving) {
                    p[0] += p[2];
                    p[1] += p[3];
                }

                if (p[9] == 10) {
                    ballState[0] = p[0] + (p[22] >> 1);
                    ballState[1] = p[1] + (p[23] >> 1);
                    ballState[2] = 0;
                }

                if (ballLoose) {
                    int rx = (p[0] - ballX) >> 8;
                    int ry = (p[1] - ballY) >> 8;
                    if ((rx >= -384) && (rx <= 384) && (ry >= -384) && (ry < 384)) {
                        int hiNear;
                        int loNear;
                        if (p[11] == 0) {
                            hiNear = (196608 + (jumpHeight * sinTable[p[8]])) & 1073741823;
                            loNear = ((jumpHeight - 3) <= 0) ? 0 : ((jumpHeight - 3) * sinTable[p[8]]);
                            loNear &= 1073741823;
                            if (loNear < 0) {
                                loNear = -loNear;
                            }
                        } else {
                            hiNear = 196608 + (sinTable[p[8]] << 1);
                            loNear = 0;
                        }

                        if (ballInPlay && (p[5] != goalDiffTick) && (ballState[2] <= hiNear)) {
                            if (p[21] == 0) {
                                if (p[11] == 0) {
                                    if (ballState[2] >= loNear) {
                                        if ((p[9] != 39) && (p[9] != 40)) {
                                            applyAction(p, teamState[t], 0, 0, 4);
                                        }
                                        if (activeTeam != t) {
                                            controller.matchStats[4 + (t ^ 1)] += 1;
                                        }
                                        p[19] = 0;
                                        tryTackle(p, t);
                                        if ((gameState == 20) || (gameState == 11)) {
                                            handleBallOut(1);
                                        }
                                        ballState[3] = ballState[4] = ballState[5] = 0;
                                    }
                                } else {
                                    ballLoose = tryTackle(p, t);
                                }
                            }
                        }
                    }
                }

                maskBits >>= 1;
            }
        }
    }

	private static void update() {
		if (turnHoldFrames > 0) {
			turnHoldFrames--;
		}
		highlightedPlayer = -1;
		ballLoose = ballState[11] == 0;
		updateBall();
		if (gameState != 12) {
			// Outside state 12 the clock origin keeps moving forward, so time spent in other
			// states is not counted; on returning to 12 the clock resumes from elapsedBlocks.
			clockStartMs = (int) System.currentTimeMillis() - elapsedBlocks * msPerMatchMinute;
		}
		if (gameState >= 12) {
			if (gameState == 19 || gameState == INPLAY_CROSSBOX) {
				updatePenaltyAim();
			}
			if (idleTimer-- <= 0) {
				idleTimer = 1000;
				idleSelection = -1;
			}
			// Ball tile on the 24 x 32 grid
			int tileX;
			int tileY;
			if (gameState != 13 && gameState != 15 && gameState != 16) {
				tileX = ((ballState[0] >> 16) - 0) * 192 / 96 >> 3;
				tileY = ((ballState[1] >> 16) - 0 << 8) / 160 >> 3;
			} else {
				tileX = ballState[9];
				tileY = ballState[10];
			}
			int checkResult = 0;
			if (tileX < 0) {
				tileX = 0;
				checkResult = 1;
			}
			if (tileX > 23) {
				tileX = 23;
				checkResult = 1;
			}
			if (tileY < 0) {
				tileY = 0;
				checkResult = 2;
			}
			if (tileY > 31) {
				tileY = 31;
				checkResult = 3;
			}
			if (outCheckArmed == 1) {
				if (checkResult != 0) {
					if (gameState == 21 && tileY == 31) {
						checkResult = 1;
					}
					handleBallOut(checkResult);
				}
			} else if (checkResult == 0 && gameState == 12) {
				outCheckArmed = 1;
			}
			int blockStatus = columnBlockedDirs[tileX] | rowBlockedDirs[tileY];
			byte[] table2Row = formationXTable[tileX];
			byte[] table1Row = formationYTable[tileY];
			int subIndexY = (tileY << 8) + tileX;
			// Move one formation slot per frame towards its position for this ball tile
			if (gameState != 16 && gameState != 17 && gameState != INPLAY_CROSSBOX && gameState != 15 && gameState != 13 && gameState != 21 && !altView) {
				// Each formation row holds 4 bytes per slot, and team 1 reads the byte after team
				// 0. Example: formationSlot 3 with activeTeam 1 reads bytes 14 and 15. Slot 0 is
				// never visited, because the counter wraps from 10 back to 1.
				int slotIndex = (formationSlot << 2) + (activeTeam << 1);
				for (int team = 0; team < 2; team++) {
					int[] player = playerStates[team][formationSlot];
					if (player[15] == 0 && player[7] != subIndexY) {
						player[7] = subIndexY;
						applyAction(player, teamState[team], (table2Row[slotIndex] & 0xff) << 16, (table1Row[slotIndex] & 0xff) << 16, 5);
					}
					slotIndex++;
				}
				formationSlot++;
				if (formationSlot > 10) {
					formationSlot = 1;
				}
			}
			// Goalkeeper of the defending team
			if (gameState != 21) {
				int firstPlayer = ballState[13];
				playerStates[firstPlayer ^ 1][0][19] = 0;
				int[] keeper = playerStates[firstPlayer][0];
				if (keeper[9] == 40) {
					keeperDiveTimer--;
					if (keeperDiveTimer <= 0) {
						applyAction(keeper, teamState[firstPlayer], 0, 0, 4);
						movingMask &= ~keeper[5];
					}
				}
				if (keeper[15] == 0) {
					if (gameState != INPLAY_CROSSBOX && gameState != 19) {
						int otherTeam = firstPlayer ^ 1;
						int caught = 0;
						if (activeEntities[otherTeam][13] == 1) {
							int dx = keeper[0] - activeEntities[otherTeam][0] >> 16;
							int dy = keeper[1] - activeEntities[otherTeam][1] >> 16;
							if (dx * dx + dy * dy < 9) {
								keeper[19] = 0;
								activeEntities[otherTeam][13] = 0;
								applyAction(activeEntities[otherTeam], teamState[otherTeam], 0, 0, 4);
								tryTackle(keeper, firstPlayer);
								caught = 1;
							}
						}
						if (caught == 0) {
							int ownLineY = 48;
							int goalLineY;
							if (teamState[firstPlayer][6] == 1) {
								goalLineY = 2;
							} else {
								goalLineY = 158;
							}
							if (ballLoose) {
								if (keeper[19] == 0) {
									int framesToLine = ballState[4] * keeper[25];
									if (framesToLine < 0 || gameState == 11 || gameState == 20) {
										// Predict where the ball crosses the goal area and whether it can be reached
										int stepY = keeper[1] - (goalLineY << 16) + 3 >> 2;
										int predictedX = keeper[0];
										int predictedY = goalLineY << 16;
										for (int step = 0; step < 5; step++) {
											if (ballState[4] >> 4 != 0) {
												framesToLine = (predictedY - ballState[1]) / (ballState[4] >> 4);
											} else {
												framesToLine = 0;
											}
											predictedX = ballState[0] + (ballState[3] * framesToLine >> 4);
											if (predictedX > 3604480) {
												predictedX = 3604480;
											}
											if (predictedX < 2686976) {
												predictedX = 2686976;
											}
											int dx = predictedX - keeper[0] >> 16;
											int dy = predictedY - keeper[1] >> 16;
											int distance = isqrt(dx * dx + dy * dy);
											if (step == 0) {
												kickoffSide = predictedX;
												lastAction = distance;
											}
											int reachFrames = (distance << 11) / keeper[38];
											if (step == 0) {
												animSpeed = reachFrames;
											}
											if (reachFrames <= framesToLine) {
												break;
											}
											predictedY += stepY;
										}
										keeper[7] = (predictedY >> 16 << 8) + (predictedX >> 16);
										int flightTicks = framesToLine >> 4;
										int ballHeight = ballState[2] + ballState[5] * flightTicks + -12288 * flightTicks * flightTicks / 2;
										if (ballHeight < 0) {
											ballHeight = 0;
										}
										if ((lastAction == 1 && (nextRandom() & 0xff) < 128 || flightTicks > 10) && ballHeight <= 196608) {
											applyAction(keeper, teamState[firstPlayer], predictedX, predictedY, 5);
											keeper[19] = 2;
										} else {
											keeper[19] = 1;
										}
									} else {
										keeper[19] = 2;
									}
								} else if (keeper[19] == 1 && keeper[9] != 39 && keeper[9] != 40) {
									if (teamState[firstPlayer][6] == 1) {
										goalLineY = 2;
									} else {
										goalLineY = 158;
									}
									if (ballState[4] >> 4 != 0) {
										interceptFrames = ((goalLineY << 16) - ballState[1]) / (ballState[4] >> 4);
									} else {
										interceptFrames = 0;
									}
									if (ballState[4] * keeper[25] < 0 && animSpeed + 5 > interceptFrames) {
										if (keeper[0] - kickoffSide >> 16 < 20) {
											int gap;
											// keeperDiveSide is 0 when the predicted point lies at a
											// smaller x than the keeper, and 1 otherwise.
											if (kickoffSide - keeper[0] < 0) {
												gap = -(kickoffSide - keeper[0]);
												keeperDiveSide = 0;
											} else {
												gap = kickoffSide - keeper[0];
												keeperDiveSide = 1;
											}
											if (gap >> 16 <= 20 && gap >> 16 >= 0 && kickoffSide != 0) {
												keeper[8] = 255;
												keeperDiveStep = ballState[2] >> 16 > 0 ? (ballState[2] >> 16) + 4 : 0;
												if (ballState[5] >> 16 > 2) {
													keeperDiveStep += 6;
												}
												if (keeperDiveStep > 14) {
													keeperDiveStep = 14;
												}
												time1 = 0;
												keeperDiveTimer = 18;
												applyAction(keeper, teamState[firstPlayer], kickoffSide, keeper[1], 39);
												if (keeper[4] > 5) {
													jumpHeight = 256 / (keeper[4] - 2);
												} else {
													jumpHeight = 32;
												}
												keeper[19] = 2;
											}
										} else {
											applyAction(keeper, teamState[firstPlayer], kickoffSide, keeper[1], 5);
										}
									}
								}
								if (ballState[4] * keeper[25] >= 0 && keeper[9] != 39 && keeper[9] != 40 && gameState != 20 && gameState != 11) {
									positionKeeper(keeper, firstPlayer, ownLineY, goalLineY);
								}
							} else {
								keeper[20] = 0;
								keeper[19] = 0;
								positionKeeper(keeper, firstPlayer, ownLineY, goalLineY);
							}
						}
					} else if (keeper[17] == 0) {
						keeper[26] = 16;
					} else {
						keeper[26] = 0;
					}
				}
			}
			selectCooldown--;
			if (activeTeam != 0) {
				if ((currentKey & 0x10) != 0 || forceSelect) {
					if (selectCooldown < 0 || forceSelect) {
						selectNearbyPlayers();
					}
					if (gameState == 12) {
						switchControlledPlayer(0, candidateIdx[targetSlotIndex], 20);
						targetSlotIndex++;
						if (targetSlotIndex > candidateCount) {
							targetSlotIndex = 1;
						}
					}
				}
				currentKey &= ~0x10;
				forceSelect = false;
			}
			int ownerAngle = 0;
			int ownerSlot = -1;
			int dangerLevel = 1000;
			for (int team = 0; team < 2; team++) {
				int nextAction = -1;
				int[] player = activeEntities[team];
				switch (player[9]) {
					case 2:
						passBall(player, team, 128, player[28]);
						activeEntities[team] = playerStates[team][player[28]];
						nextAction = player[10];
						if (team == 1) {
							selectCooldown = -1;
						}
						break;
					case 9:
					case 41:
					case 42:
						if (player[13] == 1) {
							nextAction = 10;
							player[20] = 0;
							break;
						}
						if (!ballLoose) {
							nextAction = 4;
							player[20] = 0;
							break;
						}
						if (--player[20] < 0) {
							ballState[12] = 0;
							nextAction = 20;
							player[20] = 0;
							break;
						}
						if (team == 0) {
							highlightedPlayer = player[11];
							if ((currentKey & 0x10) != 0) {
								player[8] = 128;
								currentKey = 0;
							}
						}
						break;
					case 10:
						// Player holding the ball
						ballState[11] = 1;
						if (team == 0) {
							if ((currentKey & 0x20) != 0 && shootEnabled) {
								shotCharging = true;
								kickPower += 5;
								if (kickPower > 70) {
									kickPower = 70;
								}
							} else if (kickPower > 5) {
								shotReleased = true;
							}
							if (gameState == 21 && (drillIndex == 2 && crossTarget == -1 || drillIndex == 3 && nearPassTarget == -1 && farPassTarget == -1)) {
								currentKey &= ~0x10;
							}
							if ((currentKey & 0x10) != 0 && passEnabled) {
								passCharging = true;
								passPower += 5;
								if (passPower > 70) {
									passPower = 70;
								}
							} else if (passPower > 5) {
								passReleased = true;
							}
							if (!shotCharging && !passCharging) {
								crossTarget = -1;
								farPassTarget = -1;
								nearPassTarget = -1;
								throughPassReady = false;
							}
							highlightedPlayer = player[11];
							moveByKeys(player, true);
							player[31]++;
							ownerSlot = player[11];
							dangerLevel = 0;
							if (!passCharging && !shotCharging) {
								// Horizontal offset from the centre line at x 48. depth is
								// mirrored for teams with teamState[team][6] == 1, so both sides
								// use one scale.
								int offsetX = (player[0] >> 16) - 48;
								int depth = (player[1] >> 16) - 0;
								if (teamState[team][6] == 1) {
									depth = 160 - depth;
								}
								if (depth < 60 && (offsetX < -30 || offsetX > 30) && player[29] != -1) {
									farPassTarget = crossTarget = player[29];
									nearPassTarget = -1;
								} else {
									nearPassTarget = player[28];
									farPassTarget = player[27];
								}
								if ((depth < 60 && (offsetX >= -30 && offsetX <= 30) || depth > 60 && depth < 80) && nearPassTarget != -1 && nearTargetAhead) {
									throughPassReady = true;
								}
							}
							if (passReleased && passEnabled) {
								if (nearPassTarget == -1 && farPassTarget == -1 && crossTarget == -1) {
									if (player[31] > 4 && gameState != 21) {
										launchBall(player, player[26] << 3, 128);
										nextAction = 20;
									}
								} else {
									int power = 200;
									if (passPower < 30) {
										if (team == 0 && gameState != 21 && throughPassReady && nearPassTarget != -1) {
											int target = nearPassTarget;
											passAhead(player, team, playerStates[team][target]);
											activeEntities[team] = playerStates[team][target];
										} else {
											int target;
											if (crossTarget != -1) {
												power = -1;
												target = crossTarget;
											} else if (nearPassTarget != -1) {
												target = nearPassTarget;
											} else {
												target = farPassTarget;
											}
											passBall(player, team, power, target);
											activeEntities[team] = playerStates[team][target];
										}
									} else {
										int target;
										if (crossTarget != -1) {
											power = -1;
											target = crossTarget;
										} else if (farPassTarget != -1) {
											target = farPassTarget;
										} else {
											target = nearPassTarget;
										}
										passBall(player, team, power, target);
										activeEntities[team] = playerStates[team][target];
									}
									nextAction = 4;
									if (gameState == 21) {
										movingMask &= ~player[5];
									}
								}
								currentKey &= ~0x10;
							} else if (shootEnabled && shotReleased) {
								kickBall(player, team, 3, false);
								ballKicked = true;
								forceSelect = true;
								if (gameState == 21) {
									nextAction = 12;
								} else {
									nextAction = 20;
								}
								if (gameState == 21) {
									movingMask &= ~player[5];
									if (player[1] > 10485760) {
										player[1] = 10485760;
									}
								}
								currentKey &= ~0x20;
							}
						} else {
							if (player[20] > 0) {
								player[20]--;
							}
							int risk = heat;
							if (blockStatus != 0) {
								risk += 100;
							}
							int stamina = player[18];
							if (stamina < 100) {
								risk += 100 - stamina;
								if (risk > 256) {
									risk = 256;
								}
							}
							dangerLevel = 256 - risk * player[36] / 10;
							int formationIndex;
							if (team == 0) {
								formationIndex = (player[11] << 2) + 0;
							} else {
								formationIndex = (player[11] << 2) + 3;
							}
							int depth;
							if (player[17] == 0) {
								depth = (player[1] >> 16) - 0;
							} else {
								depth = 160 - (player[1] >> 16);
							}
							int offsetX;
							if (depth > 30) {
								offsetX = player[0] - ((table2Row[formationIndex] & 0xff) << 16) >> 16;
							} else {
								offsetX = (player[0] >> 16) - 48;
							}
							int preferredDir;
							if (player[17] == 0) {
								if (offsetX > -13 && offsetX < 13) {
									preferredDir = 4;
								} else if (offsetX < 0) {
									preferredDir = 3;
								} else {
									preferredDir = 5;
								}
							} else if (offsetX > -13 && offsetX < 13) {
								preferredDir = 0;
							} else if (offsetX < 0) {
								preferredDir = 1;
							} else {
								preferredDir = 7;
							}
							int absX = (player[0] >> 16) - 48;
							if (absX < 0) {
								absX = -absX;
							}
							player[31]++;
							if (player[31] > 1) {
								ownerSlot = player[11];
								if (absX < 24 && depth < 24 - player[32]) {
									if (kickBall(player, team, 3, false)) {
										nextAction = 4;
									}
								} else if (player[28] != -1 && player[31] > 20) {
									passBall(player, team, 188, player[28]);
									activeEntities[team] = playerStates[team][player[28]];
									nextAction = 4;
									selectCooldown = -1;
								} else if (stamina < 144 && player[20] == 0) {
									int currentDir = player[26] >> 2;
									int forwardDir;
									if (player[17] == 0) {
										forwardDir = 4;
									} else {
										forwardDir = 0;
									}
									// Current direction is blocked: pick the nearest free one
									if (blockedDirections[currentDir] != 0 || (blockStatus & 1 << currentDir) != 0) {
										int newDir;
										if (blockedDirections[preferredDir] == 0 && (blockStatus & 1 << preferredDir) == 0) {
											newDir = preferredDir;
										} else if (blockedDirections[forwardDir] == 0 && (blockStatus & 1 << forwardDir) == 0) {
											newDir = forwardDir;
										} else {
											int right1 = currentDir + 1 & 7;
											if (blockedDirections[right1] == 0 && (blockStatus & 1 << right1) == 0) {
												newDir = right1;
											} else {
												int left1 = currentDir - 1 & 7;
												if (blockedDirections[left1] == 0 && (blockStatus & 1 << left1) == 0) {
													newDir = left1;
												} else {
													int right2 = currentDir + 2 & 7;
													if (blockedDirections[right2] == 0 && (blockStatus & 1 << right2) == 0) {
														newDir = right2;
													} else {
														int left2 = currentDir - 2 & 7;
														if (blockedDirections[left2] == 0 && (blockStatus & 1 << left2) == 0) {
															newDir = left2;
														} else {
															newDir = currentDir + 4 & 7;
														}
													}
												}
											}
										}
										player[20] = 8;
										player[26] = newDir << 2;
										int angle = newDir << 5;
										player[2] = sinTable[angle] * player[38] >> 7;
										player[3] = sinTable[angle + 64 & 0xff] * player[38] >> 7;
										player[22] = sinTable[angle] * 4;
										player[23] = sinTable[angle + 64 & 0xff] * 4;
									}
								} else if (player[26] >> 2 != preferredDir && blockedDirections[preferredDir] == 0 && (blockStatus & 1 << preferredDir) == 0 && player[20] == 0) {
									player[20] = 8;
									player[26] = preferredDir << 2;
									int angle = preferredDir << 5;
									player[2] = sinTable[angle & 0xff] * player[38] >> 7;
									player[3] = sinTable[angle + 64 & 0xff] * player[38] >> 7;
									player[22] = sinTable[angle & 0xff] * 4;
									player[23] = sinTable[angle + 64 & 0xff] * 4;
								}
							}
						}
						ownerAngle = player[26] << 3;
						break;
					case 12:
						{
							int[] opponent = activeEntities[team ^ 1];
							int dx = player[0] - opponent[0] >> 16;
							int dy = player[1] - opponent[1] >> 16;
							int distSq = dx * dx + dy * dy;
							if (team == 0) {
								highlightedPlayer = player[11];
								moveByKeys(player, false);
								if (player[0] < -655360) {
									player[0] = -655360;
								}
								if (player[0] > 6946816) {
									player[0] = 6946816;
								}
								if (player[1] < -655360) {
									player[1] = -655360;
								}
								if (player[1] > 11141120) {
									player[1] = 11141120;
								}
								if (gameState != 21) {
									if ((currentKey & 0x20) != 0) {
										nextAction = 33;
										currentKey &= ~0x20;
										break;
									}
									if (distSq < 9 && opponent[13] == 1 && (nextRandom() & 0xff) < player[40]) {
										opponent[13] = 0;
										applyAction(opponent, teamState[team ^ 1], 0, 0, 23);
										ballLoose = tryTackle(player, team);
									}
								}
								break;
							}
							if (player[25] > 0) {
								dy = -dy;
							}
							if (opponent[13] == 0) {
								nextAction = 20;
								break;
							}
							if (dy < 0) {
								nextAction = 21;
								break;
							}
							if (distSq > 144 && player[19] != opponent[26]) {
								int targetX;
								int targetY;
								if ((movingMask & opponent[5]) != 0) {
									targetX = opponent[0] + (opponent[2] << 4);
									targetY = opponent[1] + (opponent[3] << 4);
								} else {
									targetX = opponent[0];
									targetY = opponent[1];
								}
								player[19] = opponent[26];
								steerToward(player, targetX, targetY, team);
								break;
							}
							if (distSq < 9) {
								int skillGap = teamState[team ^ 1][8] - teamState[team][8];
								if (skillGap < 0) {
									skillGap = 0;
								}
								if ((nextRandom() & 0xff) < (skillGap << 5) + 48) {
									nextAction = 33;
									break;
								}
								opponent[13] = 0;
								applyAction(opponent, teamState[team ^ 1], 0, 0, 23);
								ballLoose = tryTackle(player, team);
								forceSelect = true;
							}
							break;
						}
					case 13:
						{
							int[] opponent = activeEntities[team ^ 1];
							int dx = player[0] - opponent[0] >> 16;
							int dy = player[1] - opponent[1] >> 16;
							int distSq = dx * dx + dy * dy;
							if (player[25] > 0) {
								dy = -dy;
							}
							if (dy >= 0 && opponent[13] != 0) {
								if (distSq < 9) {
									opponent[13] = 0;
									applyAction(opponent, teamState[team ^ 1], 0, 0, 23);
									ballLoose = tryTackle(player, team);
									forceSelect = true;
									break;
								}
								if (distSq > 144 && player[19] != opponent[26]) {
									nextAction = 12;
								}
								break;
							}
							nextAction = 4;
							break;
						}
					case 15:
						{
							int receiver = findReceiver(player, team, 0);
							if (receiver >= 0) {
								player[28] = receiver;
								player[6] = 0;
								passBall(player, team, 184, receiver);
								nextAction = 4;
								selectCooldown = -1;
								activeEntities[team] = playerStates[team][player[28]];
								gameState = 12;
								chosenReceiver = -1;
							}
							break;
						}
					case 17:
						{
							int receiver = findReceiver(player, team, 12);
							if (receiver >= 0) {
								setPieceTarget = receiver;
								chosenReceiver = -1;
								nextAction = 18;
							}
							break;
						}
					case 19:
						player[28] = setPieceTarget;
						passBall(player, team, 192, setPieceTarget);
						selectCooldown = -1;
						activeEntities[team] = playerStates[team][player[28]];
						nextAction = 4;
						gameState = 12;
						break;
					case 20:
						{
							int dx = player[0] - ballState[0] >> 16;
							int dy = player[1] - ballState[1] >> 16;
							int distSq = dx * dx + dy * dy;
							if (!ballLoose && gameState != 21) {
								if (player[25] > 0) {
									dy = -dy;
								}
								if (team == activeTeam) {
									nextAction = 4;
									break;
								}
								if (dy > 0) {
									nextAction = 12;
									break;
								}
								nextAction = 21;
								break;
							}
							if (distSq < 9 && gameState == 21) {
								activeEntities[0][13] = 0;
								ballLoose = tryTackle(player, team);
								applyAction(activeEntities[0], teamState[0], 0, 0, 4);
								break;
							}
							if (player[20]-- <= 0 || distSq > player[19]) {
								steerToward(player, ballState[0] + (ballState[3] << 2), ballState[1] + (ballState[4] << 2), team);
								player[20] = 8;
							}
							player[19] = distSq;
							break;
						}
					case 21:
						{
							int[] opponent = activeEntities[team ^ 1];
							int dx = player[0] - opponent[0] >> 16;
							int dy = player[1] - opponent[1] >> 16;
							int distSq = dx * dx + dy * dy;
							if (ballLoose) {
								nextAction = 20;
								break;
							}
							if (player[25] > 0) {
								dy = -dy;
							}
							if (team == activeTeam) {
								nextAction = 4;
							} else if (dy > 0) {
								nextAction = 12;
							} else {
								if (player[20]-- <= 0 || distSq > player[19]) {
									steerToward(player, opponent[0], opponent[1], team);
									player[20] = 8;
								}
								if (distSq < 9) {
									int skillGap = teamState[team ^ 1][8] - teamState[team][8];
									if (skillGap < 0) {
										skillGap = 0;
									}
									int stealChance = (skillGap << 5) + 32;
									if ((movingMask & opponent[5]) == 0) {
										opponent[13] = 0;
										applyAction(opponent, teamState[team ^ 1], 0, 0, 23);
										ballLoose = tryTackle(player, team);
										forceSelect = true;
									} else if ((nextRandom() & 0xff) < stealChance) {
										nextAction = 33;
									}
								}
							}
							player[19] = distSq;
							break;
						}
					case 26:
						{
							int receiver = findReceiver(player, team, 20);
							if (receiver >= 0) {
								int[] target = playerStates[team][receiver];
								int dx = player[0] - target[0] >> 16;
								int dy = player[1] - target[1] >> 16;
								if (dx * dx + dy * dy < 225) {
									player[28] = receiver;
									passBall(player, team, 192, receiver);
									selectCooldown = -1;
								} else {
									player[29] = receiver;
									passBall(player, team, -1, receiver);
								}
								activeEntities[team] = playerStates[team][receiver];
								nextAction = 4;
								gameState = 12;
								chosenReceiver = -1;
							}
							break;
						}
					case 28:
						{
							int receiver = findReceiver(player, team, 12);
							if (receiver >= 0) {
								setPieceTarget = receiver;
								chosenReceiver = -1;
								nextAction = 19;
							}
						}
						// falls through
					case 27:
						{
							// Keep the ball just in front of the player
							int angle = player[26] << 3;
							ballState[0] = player[0] + sinTable[angle] * 2;
							ballState[1] = player[1] + sinTable[angle + 64 & 0xff] * 2;
							ballState[2] = 0;
							break;
						}
					case 30:
						{
							int receiver = findReceiver(player, team, 20);
							if (receiver >= 0) {
								captionNameIndex = player[35];
								lastTouchSlot = player[11];
								int depth;
								if (player[17] == 0) {
									depth = (player[1] >> 16) - 0;
								} else {
									depth = 160 - (player[1] >> 16);
								}
								if (team == 1 && (nextRandom() & 0xff) < 196 && depth < 53) {
									kickBall(player, team, (nextRandom() & 1) * 14 - 5, false);
								} else {
									player[28] = receiver;
									passBall(player, team, 184, receiver);
									activeEntities[team] = playerStates[team][player[28]];
								}
								nextAction = 4;
								gameState = 12;
								chosenReceiver = -1;
								selectCooldown = -1;
							}
							break;
						}
					case 32:
						if (!captionShown) {
							int ready = 0;
							if (team != 0 && (team != 1 || humanPlayers != 2)) {
								if (teamState[0][5] + teamState[1][5] >= 22) {
									ready = 1;
								}
							} else {
								if ((currentKey & 0x20) != 0) {
									kickPower += 5;
									if (kickPower > 70) {
										kickPower = 70;
									}
								} else if (kickPower > 5) {
									shotReleased = true;
									highlightedPlayer = player[11];
									ready = 1;
								}
								delay = 36;
							}
							if (altView && team == 1 && delay-- <= 0) {
								ready = 1;
							}
							if (ready == 1) {
								captionNameIndex = player[35];
								lastTouchSlot = player[11];
								if (team == 1 && humanPlayers == 1) {
									penaltyAimSide = (nextRandom() & 0xffff) % 3;
									penaltyAimHeight = nextRandom() & 1;
									kickPower = 70 * ((nextRandom() & 0x20) + 224) >> 8;
								}
								kickBall(player, team, 1, false);
								nextAction = 4;
								if (gameState == 19) {
									delay = 72;
									gameState = 20;
									break;
								}
								gameState = 12;
							}
						}
						break;
					case 33:
						{
							int dx = player[0] - ballState[0] >> 16;
							int dy = player[1] - ballState[1] >> 16;
							if (dx * dx + dy * dy < 6 && activeEntities[team ^ 1][13] == 1) {
								if ((nextRandom() & 0xff) > 232) {
									activeEntities[team ^ 1][13] = 0;
									applyAction(activeEntities[team ^ 1], teamState[team ^ 1], 0, 0, 34);
									ballLoose = tryTackle(player, team);
									if (team == 1) {
										forceSelect = true;
									}
									break;
								}
								awardFoul(activeTeam, player, activeEntities[team ^ 1]);
							}
							break;
						}
					case 37:
						if (player[20]-- < 0) {
							ballState[12] = 0;
							activeEntities[0] = playerStates[0][10];
							applyAction(activeEntities[0], teamState[team], 0, 0, 12);
							nextAction = 4;
							break;
						}
						if (team == 0) {
							highlightedPlayer = player[11];
							if ((currentKey & 0x10) != 0) {
								player[8] = 128;
								currentKey = 0;
							}
						}
						break;
					default:
						break;
				}
				if (nextAction != -1) {
					applyAction(player, teamState[team], 0, 0, nextAction);
				}
			}
			int[] controlled = activeEntities[activeTeam];
			if (controlled[13] == 1) {
				if (controlled[26] > 4 && controlled[26] < 16) {
					ballState[15] = 2;
				} else {
					ballState[15] = -2;
				}
			} else {
				ballState[15] = 0;
			}
			assignRoles(ownerSlot, ownerAngle, dangerLevel);
			// End of the half once the match clock runs out
			if (gameState == 12) {
				// Minutes shown are elapsed milliseconds / msPerMatchMinute from the origin kept at
				// the top of this method.
				elapsedBlocks = ((int) System.currentTimeMillis() - clockStartMs) / msPerMatchMinute;
				int halfLength;
				if (extraTimeStage == 0) {
					halfLength = 45;
				} else {
					halfLength = 15;
				}
				if (elapsedBlocks >= halfLength) {
					elapsedBlocks = halfLength;
					playSound(3);
					currentKey = 0;
					resetMatchFlags();
					delay = 72;
					setTeamPhase(teamState[0], 5, false);
					setTeamPhase(teamState[1], 5, false);
					gameState = 4;
				}
			}
			if (gameState == 20) {
				delay--;
				if (delay < 0) {
					if (displayCount >= 1) {
						if (displayCount < 10 && digitValues[displayCount - 1] == -1) {
							digitValues[displayCount - 1] = 0;
							playSound(2);
						} else if (digitValues[8 + (displayCount - 1 & 1)] == -1) {
							digitValues[8 + (displayCount - 1 & 1)] = 0;
							playSound(2);
						}
					}
					delay = 36;
					gameState = 11;
				}
			}
		}
		updatePlayers();
	}

    public static void drawScene(Graphics graphics) {
        int[] player = null;
        int viewX = 0;
        int viewY = 0;

        // From state 12 on, the camera follows the ball. The exceptions are state 21, which
        // follows the runner, and team 0 steering chosenReceiver once receiverPickTicks reaches 18.
        if (gameState >= 12) {
            int startX = ballState[0];
            int startY = ballState[1];
            cameraLeadX = 0;
            if (gameState == INPLAY_CROSSBOX) {
                if (teamState[activeTeam][6] == 1) {
                    cameraLeadY = 1048576;
                } else {
                    cameraLeadY = -1048576;
                }
            } else {
                if (teamState[activeTeam][6] == 1) {
                    cameraLeadY = 393216;
                } else {
                    cameraLeadY = -393216;
                }
            }

            if (gameState == 21) {
                startX = activeEntities[0][0];
                startY = activeEntities[0][1];
            } else if (gameState >= 14 || gameState == 13) {
                if (gameState != INPLAY_CROSSBOX && gameState != 19 && activeTeam == 0 && chosenReceiver != -1 && receiverPickTicks >= 18) {
                    startX = playerStates[0][chosenReceiver][0];
                    startY = playerStates[0][chosenReceiver][1];
                }
            }

            viewX = startX + cameraLeadX;
            viewY = startY + cameraLeadY;
        } else {
            viewX = ballState[6] + cameraLeadX;
            viewY = ballState[7] + cameraLeadY;
            player = playerStates[activeTeam][10];
            if (gameState == 5) {
                player = null;
                delay--;
                if (delay < 0) {
                    handleSetPiece(bounceTimer);
                }
            } else if (gameState == 1) {
                if (!teamsWalkingOn) {
                    player = null;
                    viewX = ballState[0];
                    viewY = ballState[1];
                }

                if (currentKey != 0) {
                    placeTeamOnPitch(teamState[0]);
                    placeTeamOnPitch(teamState[1]);
                    int targetX = playerStates[activeTeam][10][0];
                    int targetY = playerStates[activeTeam][10][1];

                    cameraX = (targetX + targetY >> 14) + 64;
                    cameraY = (targetX - targetY >> 16) + 176;
                }

                if (teamState[0][5] == 11 && teamState[1][5] == 11) {
                    delay = 10;
                    gameState = 2;
                }
            } else if (gameState == 2) {
                delay--;
                if (delay < 0) {
                    teamsWalkingOn = false;
                    setTeamPhase(teamState[0], 2, false);
                    setTeamPhase(teamState[1], 2, false);
                    gameState = 12;
                    outCheckArmed = 0;
                    playSound(2);
                }
            } else if (gameState == 6) {
                player = playerStates[activeTeam ^ 1][passTargetIdx];
                delay--;
                if (delay < 0) {
                    gameState = 7;
                }
            } else if (gameState == 7) {
                delay--;
                if (delay < 0) {
                    ballState[0] = 3145728;
                    ballState[1] = 5242880;
                    ballState[2] = 0;
                    ballState[3] = 0;
                    ballState[4] = 0;
                    ballState[5] = 0;
                    if (extraTimeStage > 1 && teamState[0][8] != teamState[1][8]) {
                        playSound(3);
                        currentKey = 0;
                        delay = 72;
                        setTeamPhase(teamState[0], 5, false);
                        setTeamPhase(teamState[1], 5, false);
                        gameState = 4;
                    } else {
                        setTeamPhase(teamState[0], 1, false);
                        setTeamPhase(teamState[1], 1, false);
                        gameState = 1;
                    }
                }
            } else if (gameState == 4) {
                delay--;
                if (delay < 0 || delay < 54 && currentKey != 0) {
                    // Only extraTimeStage == 1, halfIndex == 1 with level tallies falls through to the
                    // shoot-out set-up below. Every other case leaves through setScreen.
                    if (extraTimeStage != 1 || halfIndex != 1 || teamState[0][8] != teamState[1][8]) {
                        if (halfIndex == 1 && (matchMode != 0 || matchMode == 0 && teamState[0][8] != teamState[1][8])
                                || extraTimeStage > 1 && teamState[0][8] != teamState[1][8]) {
                            setScreen(7);
                        } else {
                            setScreen(6);
                        }

                        return;
                    }

                    // drawn match: set up the penalty shoot-out
                    humanPlayers = 1;
                    delay = 0;
                    displayCount = 0;
                    humanPlayers = 1;
                    for (int i = 0; i < 10; i++) {
                        digitValues[i] = -1;
                    }

                    altView = true;
                    goalScores[1] = 10;
                    goalScores[0] = 10;
                    gameState = 11;
                }
            } else if (gameState != 9 && gameState != 8) {
                if (gameState == 10) {
                    player = null;
                    delay--;
                    if (delay < 0) {
                        gameState = INPLAY_CROSSBOX;
                    }
                } else if (gameState == 11) {
                    delay--;
                    if (delay < 0) {
                        activeTeam = displayCount & 1;
                        // Ends the shoot-out once it is decided. displayCount counts kicks taken,
                        // and activeTeam (its low bit) kicks next. In the first 10 kicks, the
                        // match ends when one side's lead in teamState[t][8] exceeds the other
                        // side's remaining kicks: (11 - displayCount) >> 1 for the side about to
                        // kick, (10 - displayCount) >> 1 for the other. For example, after 6 kicks
                        // team 0 has 2 left, so a 3-goal lead for team 1 ends it. After 10 kicks,
                        // it ends on any difference at an even count.
                        if (activeTeam == 0 && displayCount >= 10 && teamState[0][8] != teamState[1][8]
                                || displayCount < 10 && (teamState[activeTeam ^ 1][8] - teamState[activeTeam][8]
                                        > 10 - displayCount + 1 >> 1
                                        || teamState[activeTeam][8] - teamState[activeTeam ^ 1][8] > 10 - (displayCount + 1) + 1 >> 1)) {
                            currentKey = 0;
                            delay = 72;
                            gameState = 4;
                            setScreen(7);
                            return;
                        }

                        if (displayCount > 1) {
                            int playerIndex = goalScores[activeTeam];

                            while (true) {
                                playerIndex--;
                                if (playerIndex < 0) {
                                    playerIndex = 10;
                                }

                                if (playerStates[activeTeam][playerIndex][33] == 0) {
                                    break;
                                }
                            }

                            goalScores[activeTeam] = playerIndex;
                        }

                        displayCount++;
                        if (displayCount > 10 && (displayCount & 1) == 1) {
                            System.arraycopy(digitValues, 2, digitValues, 0, 8);
                            digitValues[9] = -1;
                            digitValues[8] = -1;
                        }

                        outCheckArmed = 1;
                        teamState[1][6] = activeTeam;
                        teamState[0][6] = activeTeam ^ 1;
                        ballState[0] = 3014656;
                        ballState[1] = 9502720;
                        penaltyAimSide = 1;
                        penaltyAimHeight = 0;
                        ballState[2] = 0;
                        ballState[5] = 0;
                        ballState[4] = 0;
                        ballState[3] = 0;
                        setTeamPhase(teamState[0], 14, false);
                        setTeamPhase(teamState[1], 14, false);
                        playerStates[activeTeam][0][1] = 110;
                        gameState = 19;
                    }
                }
            } else {
                player = null;
                delay--;
                if (delay < 0) {
                    if (gameState == 9) {
                        playerStates[sentOffTeam][sentOffSlot][33] = 1;
                    }

                    setTeamPhase(teamState[0], teamActionAfterCard, false);
                    setTeamPhase(teamState[1], teamActionAfterCard, false);
                    gameState = stateAfterCard;
                }
            }

            if (player != null) {
                viewX = player[0];
                viewY = player[1];
            }
        }

        if (gameState == 12) {
            controller.matchStats[12 + activeTeam]++;
            ballInPlay = true;
        } else if (gameState != 11 && gameState != 20) {
            if (gameState != 21) {
                ballInPlay = false;
            }
        } else {
            ballInPlay = true;
        }

        if (altView) {
            viewX = 3145728;
            viewY = 10158080;
        } else if (gameState == INPLAY_CROSSBOX) {
            viewX = 3145728;
            if (teamState[activeTeam][6] == 0) {
                viewY = 327680;
            } else {
                viewY = 10289152;
            }
        } else if (gameState == 21) {
            if (cameraOnBall) {
                viewX = ballState[0];
                viewY = ballState[1];
            } else if (drillIndex == 3) {
                viewX = activeEntities[1][0] + ballState[0] >> 1;
                viewY = activeEntities[1][1] + ballState[1] >> 1;
            } else {
                viewX = activeEntities[0][0];
                viewY = activeEntities[0][1];
            }
        }

        if (viewX < 0) {
            viewX = 0;
        }

        // isometric screen position of the camera target
        int worldX = viewX;
        int worldY = viewY;
        int isoX = (worldX + worldY >> 14) + 64;
        int isoY = (worldX - worldY >> 16) + 176;
        if (cameraX == 1073741824) {
            cameraX = isoX;
            cameraY = isoY;
        }

        // camera follows the target by at most 8 pixels per frame
        int dxCam = isoX - cameraX >> 2;
        int dyCam = isoY - cameraY >> 2;

        if (dxCam > 8) {
            dxCam = 8;
        }

        if (dyCam > 8) {
            dyCam = 8;
        }

        if (dxCam < -8) {
            dxCam = -8;
        }

        if (dyCam < -8) {
            dyCam = -8;
        }

        int camX = cameraX += dxCam;
        int camY = cameraY += dyCam;
        camX -= 64;
        camY -= 64;
        if (camX < 48) {
            camX = 48;
        }

        if (camX >= 976) {
            camX = 975;
        }

        if (camY < 0) {
            camY = 0;
        }

        if (camY >= 160) {
            camY = 159;
        }

        drawMapView(camX, camY, graphics);
        graphics.setColor(4491264);
        if (gameState == 21) {
            int prevX = lastX;
            int prevY = lastY;

            if (countdown > 1) {
                countdown--;
                if (countdown == 1) {
                    ballState[3] = 0;
                    ballState[4] = 0;
                    ballState[5] = 0;
                }
            }

            int rel;
            int prevRel;
            int gy;
            int band;
            int baseDx;
            int side;
            int offY;
            int cdIdx;
            int hx;
            int hy;
            int spriteX;
            int spriteY;
            int frameIdx;
            if (drillIndex == 3) {
                passEnabled = true;
                // In drillIndex 3, frameCounter counts down instead of up, and stage 2 waits 10
                // frames before removing entity 1's mask bit (its slot 5) from movingMask.
                if (frameIndex == 0 && ballState[11] == 0 && activeEntities[1][9] == 4) {
                    frameIndex = 1;
                    applyAction(activeEntities[1], teamState[1], 0, 0, 20);
                }

                if (frameIndex == 1) {
                    frameCounter--;
                    if (frameCounter == 0 || activeEntities[1][9] == 10) {
                        delay = 54;
                        frameIndex = 2;
                        endTimer = 10;
                    }
                }

                if (frameIndex == 2) {
                    endTimer--;
                    if (endTimer == 0) {
                        applyAction(activeEntities[1], teamState[1], 0, 0, 4);
                        movingMask &= ~activeEntities[1][5];
                        activeEntities[1][16] = 30;
                        frameIndex = 3;
                    }
                }
            } else {
                if (frameIndex <= 1) {
                    baseDx = -393216;
                    side = 1;
                    offY = -262144;
                    cdIdx = hudY;
                    if ((hudY & 1) != 0) {
                        baseDx = -baseDx;
                        --side;
                    }

                    if (goalFlag < 0) {
                        offY = 0;
                        ++cdIdx;
                        side += 2;
                    }

                    hx = baseDx >> 1;
                    hy = offY >> 1;
                    spriteX = (formationGrid[cdIdx][0] + hx + (formationGrid[cdIdx][1] + hy) >> 14) + 64 - camX;
                    spriteY = (formationGrid[cdIdx][0] + hx - (formationGrid[cdIdx][1] + hy) >> 16) + 176 - camY;
                    frameIdx = 3 - side << 2;
                    graphics.setClip(
                            spriteX - (arrowsData[frameIdx + 0] >> 1),
                            spriteY - arrowsData[frameIdx + 1],
                            arrowsData[frameIdx + 0],
                            arrowsData[frameIdx + 1]
                    );
                    graphics.drawImage(
                            arrowImage,
                            spriteX - arrowsData[frameIdx + 2] - (arrowsData[frameIdx + 0] >> 1),
                            spriteY - arrowsData[frameIdx + 3] - arrowsData[frameIdx + 1],
                            20
                    );
                }

                if (frameIndex == 0 && prevY < formationGrid[0][1] + 393216) {
                    frameIndex = 1;
                }

                if (frameIndex == 1) {
                    ++frameCounter;
                    passEnabled = false;
                    shootEnabled = false;

                    if (hudY == 3 || hudY == 2 && goalFlag < 0) {
                        if (drillIndex == 1) {
                            shootEnabled = true;
                        } else if (drillIndex == 2) {
                            passEnabled = true;
                        }
                    }

                    if (hudY == -1 && drillIndex != 0 && countdown == 1) {
                        countdown = 0;
                        cameraOnBall = false;
                        if (drillIndex == 2) {
                            ballState[0] = 4456448;
                        } else {
                            ballState[0] = 2883584;
                        }

                        ballState[1] = 5242880;
                        ballState[2] = 0;
                        ballInPlay = true;
                        outCheckArmed = 1;
                        // The runner kicked it last; he may take the respotted ball again.
                        goalDiffTick = -1;
                    }

                    if ((drillIndex == 0 || hudY != 0 || goalFlag <= 0 || activeEntities[0][9] == 10)
                            && (drillIndex == 0 || hudY != 2 || goalFlag >= 0 || activeEntities[0][9] != 10)) {
                        // did the runner cross the line of the first marker since the last frame?
                        rel = activeEntities[0][0] - formationGrid[0][0] >> 16;
                        prevRel = prevX - formationGrid[0][0] >> 16;
                        if (prevRel >= 0 && rel < 0 || prevRel < 0 && rel >= 0) {
                            gy = -(prevY - formationGrid[0][1] >> 16);
                            if (gy < 0) {
                                band = -1;
                            } else {
                                band = gy / 12;
                            }

                            if (band > 3) {
                                band = 3;
                            }

                            if (((band & 1) == 0 && prevRel < 0 || (band & 1) != 0 && prevRel >= 0) && band == hudY) {
                                if (hudY == 3 || hudY == -1) {
                                    goalFlag = -goalFlag;
                                }

                                hudY += goalFlag;
                                if (drillIndex == 0) {
                                    --halfTime;
                                }

                                if ((drillIndex == 1 || drillIndex == 2) && hudY == -1 && ballFrame == 4) {
                                    halfTime = 0;
                                }
                            }
                        }
                    }

                    if (halfTime == 0) {
                        frameIndex = 2;
                    }
                }

                if (frameIndex == 2) {
                    ++frameCounter;
                    if (prevY > formationGrid[0][1] + 393216) {
                        applyAction(activeEntities[0], teamState[0], 0, 0, 4);
                        delay = 54;
                        frameIndex = 3;
                    }
                }

                if (frameCounter > 8985) {
                    frameCounter = 8985;
                    applyAction(activeEntities[0], teamState[0], 0, 0, 4);
                    delay = 54;
                    frameIndex = 3;
                }

                for (cdIdx = 0; cdIdx < 4; cdIdx++) {
                    int offX = activeEntities[0][0] - formationGrid[cdIdx][0];
                    offY = activeEntities[0][1] - (formationGrid[cdIdx][1] - 4);
                    // keep the runner outside the marker's radius
                    if ((offX >> 8) * (offX >> 8) + (offY >> 8) * (offY >> 8) < 262144) {
                        prevRel = angleLookup(offX, offY);
                        activeEntities[0][0] = formationGrid[cdIdx][0] + (512 * sinTable[prevRel & 255] >> 8);
                        activeEntities[0][1] = formationGrid[cdIdx][1] - 4 + (512 * sinTable[prevRel + 64 & 255] >> 8);
                    }

                    prevRel = (formationGrid[cdIdx][0] + formationGrid[cdIdx][1] >> 14) + 64 - camX;
                    gy = (formationGrid[cdIdx][0] - formationGrid[cdIdx][1] >> 16) + 176 - camY;
                    if (prevRel >= -3 && prevRel < 131 && gy >= 0 && gy < 137) {
                        band = gy >> 2;
                        if ((activeEntities[0][0] - activeEntities[0][1] >> 16) + 176 - camY > gy) {
                            --band;
                        }

                        if (band < 0) {
                            band = 0;
                        }

                        while (rowFlags[band] >= 0) {
                            if (gy >= 64) {
                                --band;
                            } else {
                                ++band;
                            }
                        }

                        rowFlags[band] = (byte)(28 + cdIdx);
                    }
                }
            }

            if (frameIndex == 3) {
                --delay;
                if (delay == 0) {
                    // A lower frame count than matchLength is stored as the new best for this
                    // drillIndex.
                    if (frameCounter < matchLength) {
                        bestScores[drillIndex] = frameCounter;
                    }

                    setScreen(7);
                    return;
                }
            }

            lastX = activeEntities[0][0];
            lastY = activeEntities[0][1];
        }

        graphics.setClip(0, 0, 128, 128);
        int ballScreenX = (ballState[0] + ballState[1] >> 14) + 64 - camX;
        int ballScreenY = (ballState[0] - ballState[1] >> 16) - (ballState[2] >> 16) + 176 - camY;
        int rowB;
        // rowFlags holds depth-sorted draw slots; -1 marks a free slot
        if (ballScreenY >= 0 && ballScreenY < 133) {
            graphics.setColor(5609728);
            graphics.fillRect(ballScreenX - 2, ballScreenY, 5, 2);
            rowB = (ballScreenY >> 2) + ballState[15];
            if (rowB < 0) {
                rowB = 0;
            }

            while (rowFlags[rowB] >= 0) {
                if (ballScreenY >= 64) {
                    --rowB;
                } else {
                    ++rowB;
                }
            }

            rowFlags[rowB] = 22;
        }

        for (rowB = 0; rowB < 4; rowB++) {
            int sy4 = baseYs[rowB] - camY;
            if (sy4 >= 0 && sy4 < 172) {
                int rowC = sy4 >> 2;
                if (rowC < 0) {
                    rowC = 0;
                }

                while (rowFlags[rowC] >= 0) {
                    if (sy4 >= 64) {
                        --rowC;
                    } else {
                        ++rowC;
                    }
                }

                rowFlags[rowC] = (byte)(23 + rowB);
            }
        }

        boolean anyFlag = false;
        // Each bit of movingMask belongs to one player in loop order. Bit k is code 10 - (k >> 1),
        // team k & 1. rowB shifts once per player, even for players skipped by slot 33.
        rowB = movingMask;
        nearArrowEdge = -1;
        markerDir = -1;
        farArrowEdge = -1;

        int code;
        int py;
        int edge;
        for (code = 10; code >= 0; --code) {
            for (py = 0; py < 2; ++py) {
                player = playerStates[py][code];
                if (player[33] == 0) {
                    if (player[8] != 0) {
                        if (player[9] != 39 && player[9] != 40) {
                            // Slot 8 counts down towards 0: by 20 per frame, or by keeperDiveStep for
                            // actions 39 and 40. It is later used as a sinTable index for the jump
                            // offset, so it must stay within the table.
                            player[8] -= 20;
                        } else {
                            player[8] -= keeperDiveStep;
                        }

                        if (player[8] < 0) {
                            player[8] = 0;
                        }
                    }

                    edge = player[9];
                    if (edge == 44 || edge == 45 || (rowB & 1) != 0) {
                        player[6] = player[6] + 2 & 15;
                    }

                    if ((rowB & 1) != 0) {
                        if (player[4]-- <= 0) {
                            applyAction(player, teamState[py], 0, 0, player[10]);
                        }
                    }

                    if (player[21] > 0 && --player[21] <= 0) {
                        applyAction(player, teamState[py], 0, 0, player[10]);
                    }

                    int px = (player[0] + player[1] >> 14) + 64 - camX;
                    int py2 = (player[0] - player[1] >> 16) + 176 - camY;
                    if (px >= -8 && px < 136 && py2 >= 0 && py2 < 144) {
                        graphics.setColor(5609728);
                        graphics.fillArc(px - 5, py2 - 1, 12, 3, 0, 360);
                        int rowIdx;
                        int rx;
                        int useMark;
                        int ry;
                        int markIdx;
                        if (py == 0 && player[13] != 0 && (crossTarget != -1 || nearPassTarget != -1)
                                && (gameState == 12 || gameState == 21)) {
                            rx = (player[0] >> 16) - 48;
                            ry = (player[1] >> 16) - 0;
                            useMark = 0;
                            markIdx = 0;
                            if (player[17] == 1) {
                                ry = 160 - ry;
                            }

                            if (ry < 60 && (rx < -30 || rx > 30) && crossTarget != -1) {
                                useMark = 1;
                                if (gameState == 21 && drillIndex == 2 && !passEnabled) {
                                    useMark = 0;
                                }

                                graphics.setColor(255);
                                markIdx = crossTarget;
                            } else if (throughPassReady) {
                                if (gameState == 21 && drillIndex == 2) {
                                    shotReleased = false;
                                    passPower = 5;
                                    passCharging = false;
                                }

                                if (gameState != 21) {
                                    useMark = 1;
                                }

                                graphics.setColor(16711680);
                                markIdx = nearPassTarget;
                            }

                            if (useMark != 0) {
                                // animated dot moving from the ball towards the marked player
                                graphics.setClip(0, 0, 128, 128);
                                rowIdx = angleLookup(
                                        playerStates[0][markIdx][0] - ballState[0] >> 16,
                                        playerStates[0][markIdx][1] - ballState[1] >> 16
                                );
                                --menuCount;
                                if (menuCount <= 0) {
                                    lineCount = lineCount + 1 & 3;
                                    menuCount = 2;
                                }

                                rx = sinTable[rowIdx & 255] * (lineCount << 1) + ballState[0];
                                ry = sinTable[rowIdx + 64 & 255] * (lineCount << 1) + ballState[1];
                                graphics.fillArc((rx + ry >> 14) + 64 - camX, (rx - ry >> 16) + 176 - camY, 6, 3, 0, 360);
                            }
                        }

                        rowIdx = py2 >> 2;
                        if (rowIdx < 0) {
                            rowIdx = 0;
                        }

                        while (rowFlags[rowIdx] >= 0) {
                            if (py2 >= 64) {
                                --rowIdx;
                            } else {
                                ++rowIdx;
                            }
                        }

                        rowFlags[rowIdx] = (byte)(code << 1 | py);
                    } else if (py == 0 && (code == highlightedPlayer && highlightedPlayer >= 0 || code == nearPassTarget && nearPassTarget >= 0 || farPassTarget == code)) {
                        // off-screen player: clamp to the edge and remember which edge
                        edge = -1;
                        if (px < 0) {
                            px = 0;
                            edge = 1;
                        } else if (px > 123) {
                            px = 123;
                            edge = 2;
                        } else if (py2 < 0) {
                            py2 = 0;
                            edge = 3;
                        } else if (py2 > 123) {
                            py2 = 123;
                            edge = 0;
                        }

                        if (edge == 1 || edge == 2) {
                            if (py2 < 0) {
                                py2 = 0;
                            }

                            if (py2 > 118) {
                                py2 = 118;
                            }
                        }

                        // When one player matches several roles, highlightedPlayer wins over nearPassTarget,
                        // and nearPassTarget wins over farPassTarget.
                        if (code == highlightedPlayer) {
                            markerX = px;
                            markerY = py2;
                            markerDir = edge;
                        } else if (code == nearPassTarget) {
                            nearArrowX = px;
                            nearArrowY = py2;
                            nearArrowEdge = edge;
                        } else if (code == farPassTarget) {
                            farArrowX = px;
                            farArrowY = py2;
                            farArrowEdge = edge;
                        }
                    }

                    if (player[13] != 0) {
                        anyFlag = true;
                    }
                }

                rowB >>= 1;
            }
        }

        if (ballState[11] == 1 && !anyFlag) {
            ballState[11] = 0;
        }

        if ((gameState == INPLAY_CROSSBOX || gameState == 19) && (activeTeam == 0 || activeTeam == 1 && humanPlayers == 2)) {
            py = (ballState[0] + ballState[1] >> 14) + 64 - camX;
            edge = (ballState[0] - ballState[1] >> 16) + 176 - camY;
            if (py > -20 && py < 148) {
                drawDirectionTriangles(graphics, camX, camY);
            }
        }

        for (code = 0; code < 36; code++) {
            py = rowFlags[code] & 255;
            if (py != 255) {
                rowFlags[code] = -1;
                int ex;
                int ey;
                int ofs;
                int frame;
                int zone;
                int dx2;
                int dy2;
                if (py < 22) {
                    player = playerStates[py & 1][py >> 1];
                    ex = (player[0] + player[1] >> 14) + 64 - camX;
                    ey = (player[0] - player[1] >> 16) + 176 - camY;
                    if (player[8] > 0) {
                        if (player[9] != 39 && player[9] != 40) {
                            ofs = sinTable[player[8]] >> 13;
                        } else {
                            ofs = sinTable[player[8]] * jumpHeight >> 16;
                        }

                        if (ofs < 0) {
                            ofs = -ofs;
                        }

                        ey -= ofs;
                    }

                    frame = player[16];
                    if (frame == 6) {
                        frame = 6 + (player[26] * 3 >> 2) + kickFrames[player[6] >> 2];
                    } else if (frame == 30) {
                        frame = 30 + (player[26] >> 4);
                    } else if (frame == 32) {
                        frame = 32 + (player[26] >> 2);
                    } else if (frame == 4) {
                        frame = 4 + (player[26] >> 4);
                    } else if (frame == 0) {
                        if (player[8] <= 25) {
                            zone = 2;
                        } else if (player[8] <= 180) {
                            zone = 1;
                        } else {
                            zone = 0;
                        }

                        // jumpFrames holds rows of three frames. The column is chosen by slot 8
                        // (above 180, 26..180, 25 or less) and the row by (slot 26 >> 3) +
                        // keeperDiveSide.
                        frame = jumpFrames[zone + ((player[26] >> 3) + keeperDiveSide) * 3];
                    }

                    if ((py & 1) == 0) {
                        if (py >> 1 == farPassTarget) {
                            drawSprite(
                                    graphics,
                                    markerImage,
                                    markerFrames,
                                    9,
                                    ex - (markerFrames[16] >> 1),
                                    ey - (markerFrames[17] + frameData[6 * frame + 5] + 1),
                                    true
                            );
                        } else if (activeTeam == 0 && (chosenReceiver == py >> 1 || gameState == 12 && nearPassTarget == py >> 1)) {
                            drawSprite(
                                    graphics,
                                    markerImage,
                                    markerFrames,
                                    4,
                                    ex - (markerFrames[16] >> 1),
                                    ey - (markerFrames[17] + frameData[6 * frame + 5] + 1),
                                    true
                            );
                        } else if (activeTeam == 0 && gameState == 12 && highlightedPlayer == py >> 1) {
                            drawSprite(
                                    graphics,
                                    markerImage,
                                    markerFrames,
                                    14,
                                    ex - (markerFrames[16] >> 1),
                                    ey - (markerFrames[17] + frameData[6 * frame + 5] + 1),
                                    true
                            );
                        }
                    }

                    dx2 = ex - frameData[frame * 6 + 4];
                    dy2 = ey - frameData[frame * 6 + 5];
                    if ((py & 1) == 0) {
                        drawSprite(graphics, enemyImage, frameData, frame, dx2, dy2, false);
                    } else {
                        drawSprite(graphics, playerImage, frameData, frame, dx2, dy2, false);
                    }
                } else if (py == 22) {
                    ex = ballScreenX - 2;
                    ey = ballScreenY - (ballState[2] >> 14) - 2;
                    graphics.setClip(ex, ey, 5, 5);
                    graphics.drawImage(ballImage, ex, ey, 20);
                } else if (py >= 23 && py <= 27) {
                    zone = py - 23 << 1;
                    drawGoalParts(graphics, goalPartPositions[zone + 0] - camX, goalPartPositions[zone + 1] - camY, zone >> 1);
                } else {
                    ex = (formationGrid[py - 28][0] + formationGrid[py - 28][1] >> 14) + 64 - camX;
                    ey = (formationGrid[py - 28][0] - formationGrid[py - 28][1] >> 16) + 176 - camY;
                    graphics.setClip(ex - (arrowsData[16] >> 1), ey - arrowsData[17], arrowsData[16], arrowsData[17]);
                    graphics.drawImage(arrowImage, ex - arrowsData[18] - (arrowsData[16] >> 1), ey - arrowsData[19] - arrowsData[17], 20);
                }
            }
        }

        graphics.setClip(0, 0, 128, 128);
        if (gameState == 21) {
            formatTime(frameCounter * 100 / 15, digitBuffer);
            if (frameIndex != 3 || (delay & 15) < 8) {
                drawText(graphics, digitBuffer, 0, 4, 2, 4, 20);
            }

            if (frameIndex == 3 && frameCounter < matchLength) {
                if ((delay & 15) < 8) {
                    drawText(graphics, digitBuffer, 0, 4, 126, 4, 24);
                }
            } else {
                formatTime(matchLength * 100 / 15, digitBuffer);
                drawText(graphics, digitBuffer, 0, 4, 126, 4, 24);
            }

            if (drillIndex == 1 || drillIndex == 2) {
                digitBuffer[0] = 71;
                digitBuffer[1] = 58;
                digitBuffer[2] = (byte)(ballFrame + 48);
                digitBuffer[3] = 0;
                drawText(graphics, digitBuffer, 0, 4, 64, 4, 17);
            }
        } else {
            int timeLeft;
            if (extraTimeStage == 0) {
                // timeLeft is elapsedBlocks plus 45 per halfIndex step, or 15 once extraTimeStage is
                // nonzero. For example, 12 + 1 * 45 = 57. Only values below 100 print as two
                // digits.
                timeLeft = elapsedBlocks + halfIndex * 45;
            } else {
                timeLeft = elapsedBlocks + halfIndex * 15;
            }

            if (screenState != 8 && !altView) {
                digitBuffer[0] = (byte)(timeLeft / 10 + 48);
                digitBuffer[1] = (byte)(timeLeft % 10 + 48);
                drawText(graphics, digitBuffer, 0, 2, 126 - fontData[268] * 2, 3, 20);
            }

            if (ballTimeout > 0 || altView) {
                if (ballTimeout > 60) {
                    rowB = 60 - ballTimeout;
                } else if (ballTimeout < 16) {
                    rowB = ballTimeout - 16;
                } else {
                    rowB = 0;
                }

                drawScoreboard(graphics, 2, rowB + 3);
                --ballTimeout;
            }
        }

        if (!altView && screenState != 8 && gameState == 4) {
            controller.drawNameCard(graphics, halfIndex, extraTimeStage, elapsedBlocks);
        }

        captionShown = false;
        if (gameState >= 6 && gameState <= 9 || gameState >= 14 && gameState < 21 && !altView) {
            ++animTick;
            if (animTick > 9 && animTick < 36) {
                captionShown = true;
                controller.drawButton(graphics, gameState, captionNameIndex);
            }
        } else {
            animTick = 0;
        }

        if (gameState != 21 && gameState != 4) {
            if (altView) {
                controller.drawTextLine(
                        graphics,
                        playerStates[1 - (displayCount & 1)][goalScores[1 - (displayCount & 1)]][35]
                );
            } else {
                controller.drawTextLine(graphics, activeEntities[0][35]);
            }
        }

        if ((activeTeam != 1 || activeTeam == 1 && (gameState == 20 || gameState == 19) && humanPlayers == 2)
                && (gameState == 12 || gameState == INPLAY_CROSSBOX || gameState == 19 || gameState == 21 && drillIndex != 0)) {
            controller.drawProgress(graphics);
        }

        if (activeTeam == 0 && (gameState == 12 || gameState == 21) && !markersHidden) {
            if (nearArrowEdge >= 0) {
                drawSprite(graphics, markerImage, markerFrames, 0 + nearArrowEdge, nearArrowX, nearArrowY, true);
            }

            if (markerDir >= 0) {
                drawSprite(graphics, markerImage, markerFrames, 10 + markerDir, markerX, markerY, true);
            }

            nearArrowEdge = markerDir - 1;
        }

        if (gameState == 12 || gameState == 21) {
            if (farArrowEdge >= 0) {
                drawSprite(graphics, markerImage, markerFrames, 5 + farArrowEdge, farArrowX, farArrowY, true);
            }

            farArrowEdge = -1;
        }

    }
	
	//-------------------------------------------
	
	private static void placeShootoutPlayers(int [][] players, int [] team) {
		
		int teamId = team[0];
		
		for (int idx = 0; idx < 0xB; idx++) {
			
			if (idx != 0) {
				
				bounds[0] = 0x180000;
				bounds[1] = 0x500000;
				applyAction(players[idx], team, bounds[0], bounds[1], 5);
				
			} else {
				
				if (teamId == activeTeam) {
					bounds[0] = 0x100000;
				} else {
					bounds[0] = 0x300000;
				}
				bounds[1] = 0x9E0000;
				setPosition(players[idx], bounds[0], bounds[1]);

				applyAction(players[idx], team, bounds[0], bounds[1], 4);
				
				players[idx][25] = -1;
				players[idx][17] = 0x0;
			}
		}

	}
	
	private static void drawDirectionTriangles(Graphics g, int camX, int camY) {

		DirectGraphics d = DirectUtils.getDirectGraphics(g);
		int idxTeam;
		int bearing;
		int threshold, delta;
		
		g.setClip(0, 0, 128, 128);

		if (gameState == INPLAY_CROSSBOX) {
			bearing = (penaltyArrowAngles[penaltyAimSide] + (128 * teamState[activeTeam ^ 1][6])) & 0xFF;
		}
		else {
			bearing = penaltyArrowAngles[penaltyAimSide] & 0xFF;
		}

		threshold = penaltyArrowAngles[penaltyAimHeight + 3] & 0xFF;
		for (int i = 0; i < 2; ++i) {

			for (int idxVertex = 0; idxVertex < 3; ++idxVertex) {

				idxTeam = idxVertex + (i * 3);
				int offset = offsetX[idxTeam];
				delta = spriteCols[idxTeam];
				
				int x = (delta * sinTable[threshold & 0xFF]) >> 16;
				int y = (delta * sinTable[(threshold + 64) & 0xFF]) >> 16;

				int u = -offset * sinTable[(bearing + 64) & 0xFF] + y * sinTable[bearing & 0xFF];
				int v = y * sinTable[(bearing + 64) & 0xFF] + offset * sinTable[bearing & 0xFF];

				int sx = u + 0x2E0000;
				int sy = v + ((teamState[activeTeam][6] == 1 ? 145 : 15) << 16);

				spriteRows[idxVertex + 3] = spriteRows[idxVertex] = ((sx + sy) >> 14) + 64 - camX;
				spriteWidths[idxVertex + 3] = ((sx - sy) >> 16) + 176 - camY;

				spriteWidths[idxVertex] = spriteWidths[idxVertex + 3] - (x << 2);

			}

			d.fillTriangle(
				spriteRows[3], spriteWidths[3],
				spriteRows[4], spriteWidths[4],
				spriteRows[5], spriteWidths[5],
				0xff559900);

			d.fillTriangle(
				spriteRows[0], spriteWidths[0], 
				spriteRows[1], spriteWidths[1], 
				spriteRows[2], spriteWidths[2], 
				0xffff0000);
			
		}

	}
	
	//--------------------------------
	
	public 
	void run() {
		Thread.currentThread();

		while (gameThread != null) {

			try {
				Thread.yield();
				// MicroEmulator paints as fast as its host can; a phone shows about 20 frames a second.
				Thread.sleep(50);
			} catch (Exception localException) {
			}


			// On the play screens, either the 0x40 key or losing visibility leads to screen 1 with
			// pendingScreen 3 and loadReason 5.
			if (screenState == 5 || screenState == 8) {
				if (active || !isShown()) {

					active = false;
					pendingScreen = 3;
					loadReason = 5;
					setScreen(1);

				}				
			} else {

				active = false;
				if (!isShown()) {
					LeagueScreen.redrawCount = 1;
				}
			}
			
			repaint();
			serviceRepaints();

			if (screenState != 9) {
				continue;
			}
			stopThread();
			game.notifyDestroyed();
		}
	}

	public 
	void paint(Graphics graphics) {
		switch(screenState) {
		case 0:
			drawIntro(graphics);
			break;
		case 1:
			drawLoadingAndCollect(graphics);
			break;
		case 2:
		case 3:
		case 6:
			controller.render(graphics, currentKey);
			currentKey = 0;
			break;
		case 4:
			drawLoadingStep(graphics);
			break;
		case 5:
		case 8:
			if (pitchImage == null) {
				break;
			}
			if ((currentKey & 0x40) != 0) {
				active = true;
				break;
			}
			update();
			drawScene(graphics);
			break;
		default:
			break;
		}
	}
	
	public static 
	void drawLoading(Graphics g) {
		g.setColor(0x88FF00);
		g.setClip(0, 0, 128, 128);
		g.fillRect(0, 0, 128, 128);
		g.setColor(0x336600);
		g.drawString("Cargando...", 64, 64, Graphics.HCENTER|Graphics.BOTTOM);
	}

	public static 
	void drawLoadingStep(Graphics g) {
		drawLoading(g);

		idleTimer = idleTimer - 1;
		if (idleTimer >= 0) {
			return;
		}
		controller.releaseResources();
		// For loadReason 3 or 6, the next screen is chosen here from altView, overriding pendingScreen.
		if (loadReason == 3 || loadReason == 6) {
			loadAssets(false);
			if (altView) {
				pendingScreen = 8;
			} else {
				pendingScreen = 5;
			}
		} else {
			loadAssets(true);
		}
		setScreen(pendingScreen);
	}

	public static 
	void drawLoadingAndCollect(Graphics g) {
		drawLoading(g);

		idleTimer = idleTimer - 1;
		if (idleTimer >= 0) {
			return;
		}
		clearAssets(pendingScreen != 3);
		controller.loadResources();
		if (loadReason == 7) {
			controller.finishMatch();
		}
		System.gc();
		setScreen(pendingScreen);
	}

	public 
	void keyReleased(int key) {
		currentKey = 0;
	}

	public 
	void keyPressed(int key) {

		if ((key == 0x31 /*NUM1*/ || key == 0x33 || key == 0x37 || key == 0x39 || key == 0x23 || key == 0x2A) && 
				screenState != 5 && screenState != 8) {
			//nothing
		} else
			currentKey = (0xff & keyMap[key&0xFF]);
	}

	private static 
	void drawIntro(Graphics graphics) {
		graphics.setGrayScale(0xFF);
		graphics.fillRect(0, 0, 128, 128);

		int y = 64;

		if (gameState == 2) {
			graphics.setGrayScale(0x40);

			graphics.setFont(font);
			
			graphics.drawString("Official FIFA", 64, y + 12, 
					Graphics.TOP|Graphics.HCENTER);
			graphics.drawString("licensed product.", 64, y + fontHeight + 12,
					Graphics.TOP|Graphics.HCENTER);
			graphics.drawString("The FIFA logo", 64, y + fontHeight * 2 + 12,
					Graphics.TOP|Graphics.HCENTER);
			graphics.drawString("(C) 1977 FIFA TM.", 64, y + fontHeight * 3 + 12,
					Graphics.TOP|Graphics.HCENTER);

			y -= 15;
		}

		graphics.drawImage(logoImages[gameState], 64, y, Graphics.VCENTER|Graphics.HCENTER);
		
		if ((int) System.currentTimeMillis() - delay > 2000) {
			delay = (int) System.currentTimeMillis();
			gameState++;
			if (gameState == 3) {
				for (int i = 0; i < 3; ++i) {
					logoImages[i] = null;
				}
				logoImages = null;
				System.gc();
				controller.loadResources();
				setScreen(2);
			}
		}
	}
	public static void loadForms() {
		
		 formData = readFile("/forms.bin", 385);
		
	}

	public static void unpackFormBytes(int formationId, byte [] buf) {
		int byteB;
		int byteA;
		int threshold;
		int byteLine; 

		buf[0] = 0;
		
		//5 lines per formation
		for (int idx = 0; idx < 5; idx++) {
			byteLine = (formationId * 5 + idx) * 11;
			threshold = formData[byteLine + 0];
			//11 bytes per line: count, then (player, role) pairs
			for (int j = 0; j < threshold; j++) {
				byteA = byteLine + j * 2;
				byteB = formData[byteA + 2];
				buf[formData[byteA + 1] - 1] = (byte)byteB;
			}
		}
	}

		
	private static 
	void buildFormationTable(byte [][] xTable, byte [][] yTable, int idxForm, int style, int pass, int flip, int column) {
		int spacing;
		int shift;
		
		int [] lineAs = { 0, 0, 0, 0 };
		int [] lineBs = { 0, 0, 0, 0, 0 };
		int [][] colAs = new int [3][11];
		int [][] colBs = new int [4][11];
		
		int idxB = idxForm * 5;
		
		if (pass == 1) {		
			spacing = 8;
			lineAs[0] = 6;
			lineAs[1] = 12;
			lineAs[2] = 20;
			lineAs[3] = 27;
		} else {
			spacing = 6;
			lineAs[0] = 8;
			lineAs[1] = 15;
			lineAs[2] = 23;
			lineAs[3] = 29;
		}
		if (style == 4) {
			spacing += 2;
		} else if (style == 5) {
			spacing -= 2;
		}

		//widest line of the formation
		byte maxPlayers = 0;
		for (int id = 0; id < 5; id++) {
			int idxSteps = (idxB + id) * 11;
			if (formData[idxSteps + 0] > maxPlayers) {
				maxPlayers = formData[idxSteps + 0];
			}
		}
		if (maxPlayers > 4) {
			shift = 2;
		} else if (maxPlayers < 4) {
			shift = 4;
		} else {
			shift = 3;
		}

		lineBs[0] = 8;
		lineBs[1] = 4;
		lineBs[2] = 0;
		lineBs[3] = -2;
		lineBs[4] = -5;
		for (int i = 0; i < 4; ++i) {
			if (i == 0) {
				lineBs[2] = -3;
				lineBs[3] = -7;
				lineBs[4] = -9;
			}
			if (i == 1) {
				lineBs[2] = -2;
				lineBs[3] = -5;
				lineBs[4] = -9;
			}
			if (i == 2) {
				lineBs[0] = 5;
				lineBs[1] = 2;
				lineBs[2] = 1;
				lineBs[3] = 0;
			}
			if (i == 3) {
				lineBs[0] = 2;
				lineBs[1] = 1;
			}
			int goalie = (32 - (3 - i)) * 160 / 32;
			if (flip == 1) {
				goalie = 160 - goalie;
			}
			colBs[i][0] = goalie;
			for (int id = 0; id < 5; id++) {
				int idxSteps = (idxB + id) * 11;
				byte playerNo = formData[idxSteps + 0];
				for (int idxPos = 0; idxPos < playerNo; idxPos++) {
					int result = lineAs[i] + lineBs[id];
					if (pass == 1) {
						byte role = formData[idxSteps + idxPos * 2 + 2];
						if (role >= 7 && style == 3) {
							result -= 4;
						} else if (role != 1 && role != 3) {
							if (role == 4 || role == 6) {
								result--;
							}
						} else {
							result -= 2;
						}
					}
					if (style < 2) {
						result -= (style - 1) << 1;
					}
					if (result < 4) {
						result = 4;
					}
					if (result > 0x1D) {
						result = 0x1D;
					}
					int pos = (result * 160) / 0x20;
					if (flip == 1) {
						pos = 160 - pos;
					}
					colBs[i][formData[idxSteps + idxPos * 2 + 1] - 1] = pos + 0;
				}
			}
		}

		for (int i = 0; i < 3; ++i) {
			
			int center = (12 * 96) / 24;
			colAs[i][0] = center;
			for (int id = 0; id < 5; ++id) {

				int idxSteps = (idxB + id) * 11;
				byte playerNo = formData[idxSteps + 0];

				for (int idxPos = 0; idxPos < playerNo; ++idxPos) {

					int order;
					if (flip == 0) {
						order = playerNo - 1 - idxPos;
					} else {
						order = idxPos;
					}
					int pivotY;
					if ((playerNo & 1) == 0) {
						pivotY = 12 + spacing / 2 - playerNo / 2 * spacing + order * spacing;
					} else {
						pivotY = 12 - (playerNo - 1) / 2 * spacing + order * spacing;
					}
					if (i == 0) {
						pivotY -= shift;
					}
					if (i == 2) {
						pivotY += shift;
					}
					if (pivotY < 1) {
						pivotY = 1;
					}
					if (pivotY > 0x16) {
						pivotY = 0x16;
					}
					int pos = (pivotY * 0x60) / 24;
					colAs[i][formData[idxSteps + idxPos * 2 + 1] - 1] = pos + 0;
				}
			}
		}

		//interpolate each player's column into the sprite tables, 4 columns per player
		int player = 0;
		int col = column;
		while (player < 11) {
			int rowA = 0;
			int rowB;
			int step;
			// With flip 1, yTable is filled from row 31 downwards, so the same table reads
			// mirrored.
			if (flip == 0) {
				rowB = 0;
				step = 1;
			} else {
				rowB = 0x20 - 1;
				step = -1;
			}
			
			int fromA = colAs[0][player];
			int fromB = colBs[0][player];
			for (int n = 0; n < 4; ++n) {
				xTable[rowA][col] = (byte) fromA;
				yTable[rowB][col] = (byte) fromB;
				rowA++;
				rowB += step;
			}

			int toA = 0;
			for (int seg = 0; seg < 3; seg++) {

				// colAs has only 3 rows, so the third segment fills yTable alone. xTable gets
				// 4+8+8+4 = 24 rows per column, and yTable gets 4+8+8+8+4 = 32.
				if (seg != 2) {
					fromA = colAs[seg][player];
					toA = colAs[seg + 1][player];
				}
				int segFromB = colBs[seg][player];
				int segToB = colBs[seg + 1][player];
				
				for (int n = 0; n < 8; ++n) {
					if (seg != 2) {
						xTable[rowA][col] = (byte) ((fromA * (8 - n) + toA * n) >> 3);
						rowA++;
					}
					yTable[rowB][col] = (byte) ((segFromB * (8 - n) + segToB * n) >> 3);
					rowB += step;
				}
			}

			int lastA = colAs[2][player];
			int lastB = colBs[3][player];
			for (int n = 0; n < 4; ++n) {
				xTable[rowA][col] = (byte) lastA;
				yTable[rowB][col] = (byte) lastB;
				rowA++;
				rowB += step;
			}

			player++;
			col += 4;
		}
	}

	private static
	void buildTeamFormationTables(int [] playerData, byte [][] xTable, byte [][] yTable) {
		int base, top;
		if (playerData[0] == 0) { 
			base = 0;
			top = 2;
		} else {
			base = 3;
			top = 1;
		}
		buildFormationTable(xTable, yTable, playerData[1], playerData[2], 1, playerData[6], base);
		buildFormationTable(xTable, yTable, playerData[1], playerData[2], 0, playerData[6], top);
	}

	// PlayerData:
	//    team id                    = 0
	//    formation                  = 1
	//    flip field                 = 6
	//    player x/y                 = 9 + playerId * 2
	private static 
	void layoutSpritesStaggered(int [] playerData) {
		int x, y;
		int id;
		
		for (id = 0; id < 11; ++id) {
			x = 86;
			y = -10 - (id * 8); //staggered, placed from top
			if (playerData[6] == 1) {
				x = 160 - x;
			}
			playerData[9 + id * 2 + 0] = y << 16;
			playerData[9 + id * 2 + 1] = x << 16;
		}

	}
	
	private static 
	void layoutSpritesFlat(int [] playerData) {
		int x, y;
		int id;
		for (id = 0; id < 11; ++id) {
			x = 86;
			y = 13;
			if (playerData[6] == 1) {
				x =  160 - x;
			}
			playerData[9 + id * 2 + 0] = y << 16;
			playerData[9 + id * 2 + 1] = x << 16;
		}
	}
	
	private static 
	void layoutFormations(int [] playerData, int flippedTeamId, boolean skipSliding, boolean noRandom) {
		int x, y;
		int idx, line, order, len, spacing, bpl, playerId;

		spacing = 20;

		//goalkeeper
		x = 48;
		y = 155;
		if (playerData[6] == 1) {
			y = 160 - y;
		}
		playerData[9] = (x + 0) << 16;
		playerData[10] = (y + 0) << 16;

		bpl = playerData[1] * 5;

		for (line = 0; line < 5; line++) {
			idx = (bpl + line) * 11;
			len = formData[idx + 0];
			for (int id = 0; id < len; id++) {
				if (playerData[6] == 0) {
					order = len - 1 - id;
				} else {
					order = id;
				}

				playerId = formData[idx + (id * 2) + 1] - 1;

				if ((playerId != 9 && playerId != 10) || !skipSliding) {

					if ((len & 1) == 0) {
						x = 48 + spacing / 2 - len / 2 * spacing + (order * spacing);
					} else {
						x = 48 - (len - 1) / 2 * spacing + (order * spacing);
					}
					if (line == 4 && playerData[0] != flippedTeamId) {
						if (x > 48) {
							x = 80;
						} else {
							x = 16;
						}
					}
					y = 135 - line * 12;
					if (!noRandom) {
						x = x + ((nextRandom() & 7) - 4);
						y = y + (((nextRandom() >> 5) & 7) - 4);
						if (y > 134) {
							y = 134;
						}
					}

				} else if (playerData[0] == flippedTeamId) {
					if (playerId == 10) {
						x = 49;
						y = 80;
					} else {
						x = 43;
						y = 83;
					}
				} else if (playerId == 9) {
					x = 26;
					y = 84;
				} else {
					x = 70;
					y = 84;
				}
				
				if (playerData[6] == 1) {
					y = 160 - y;
				}

				playerData[9 + playerId * 2 + 0] = (x + 0) << 16;
				playerData[9 + playerId * 2 + 1] = (y + 0) << 16;
			}
		}

	}}
