import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameScreen extends FullCanvas implements Runnable
{
 private static FIFA2005 game;
 public static boolean active;
 private static volatile Thread gameThread;
 private static byte[]  pitchMap,frameData,markerFrames,actionTable,rowFlags;
 public static byte[]   fontData;
 private static Image   pitchImage,enemyImage,playerImage,digitImage,goalbitsImage,ballImage,markerImage,arrowImage;
 private static byte[]  goalbitsData,arrowsData;
 public static Image    fontImage;
 private static int     displayCount;
 private static boolean altView;
 public static int      gameMode;
 private static Image[] logoImages;
 private static int[] playerFrames;
 private static byte[] bytePattern={30,0,5,30,2,4,31,1,4,31,3,5};
 private static int[] baseYs={216,232,56,68};
 private static int[] offsetX={-2,0,2,-2,0,2};
 private static int[] spriteCols={4,7,4,0,5,0};
 private static int[] spriteRows={0,8,16,0,8,16};
 private static int[] spriteWidths={12,20,12,0,12,0};
 private static boolean flushPending;
 private static int animFrame;
 private static int animPhase;
 private static int[] boxAnimA={248,0,12,0,30};
 private static int[] boxAnimB={242,0,12,0,30};
 private static int[] goalScores={10,10};
 private static short[] glyphIndex={211,194,212,195,867,27,867,28};
 private static int defaultSpacing=20;
 private static byte[] digitValues=new byte[10];
 public static boolean[] optionsEnabled={false,false,false};
 private static int[] ballState;
 private static int lastX;
 private static int lastY;
 private static int[][] formationGrid;
 public static int[][] playerState;
 public static int[][][] playerStates;
 private static byte[][] frameDataA,frameDataB,tileBlocksC;
 private static int[][] lastZone;
 private static int[] lastTouched;
 private static byte[] slotBytes;
 private static int[] bucketAssigned;
 private static byte[] angleBuckets;
 private static int activeTeam;
 private static byte[] columnFlags,rowFlags2;
 public static byte[] digitBuffer;
 public static int[] bestScores;
 private static int cursorX;
 private static int ballOwner2;
 private static int dragX;
 private static int dragY;
 private static boolean ballHeld;
 private static boolean ballLoose;
 private static int fadeStep;
 private static int markerX;
 private static int markerY;
 private static int markerDir;
 private static int targetX;
 private static int scoreHome;
 private static int lastEvent;
 private static int cursorX2;
 private static int cursorY;
 private static int cursorDir;
 private static int activeMask;
 private static int screenState;
 public static int lastKey;
 public static int clockValue;
 private static int gameState;
 private static int delay;
 private static int nextPhaseA;
 private static int nextFlag;
 private static int idleTimer;
 private static int cooldown;
 private static int goalDiffTick;
 private static int[][] activeEntities;
 private static int ballHolder;
 private static int ballMaxSpeed;
 private static int cameraY;
 private static int cameraMode2;
 private static int bestScore;
 private static int dirCode;
 private static int fadeAlpha;
 private static int ballOwner;
 private static int bounceTimer;
 private static int chosenIndex;
 private static int chosenTeam;
 public static int difficulty;
 private static int frameCounter;
 private static int endTimer;
 private static int halfTime;
 private static int hudY;
 private static int goalFlag;
 private static int frameIndex;
 private static int matchLength;
 private static int ballFrame;
 private static int countdown;
 private static boolean gameOver;
 private static boolean aiEnabled;
 private static boolean canMove;
 private static byte[] keyMap;
 private static int currentKey;
 private static int heat;
 private static byte[] pixelShifts={50,50,30,10,10,10,30,50};
 private static long randomState=-739132197L;
 private static int ballFree;
 private static int ballHeight;
 private static int gameTime;
 private static int passTargetIdx;
 private static int elapsedBlocks;
 private static int clockMs;
 public static int refreshCount;
 private static int awayScore;
 private static int homeScore;
 private static int matchMode;
 private static int currentTeam;
 private static int ballTimeout;
 public static boolean needRestart;
 public static boolean paused;
 public static boolean hasArrows;
 private static int assetIndex;
 private static int awayKit;
 public static int cameraMode;
 public static int actionTimer;
 private static boolean ballControl;
 private static boolean dashReadyA;
 private static boolean paused2;
 private static boolean dashReadyB;
 private static int animTick;
 private static boolean gameOver2;
 private static int homeTeam;
 private static int actionTimer2;
 private static int burstTimer;
 private static byte byteOffset;
 private static int jumpHeight;
 private static int decayRate;
 private static int iterCount;
 private static int targetSpeed;
 private static int animSpeed;
 private static int kickoffSide;
 private static int lastAction;
 private static boolean firstFrame;
 private static boolean flagN;
 private static boolean flagT=false;
 public static int[] playerSpeeds;
 private static int lineCount;
 private static int menuCount;
 private static int[] sinTable;
 private static byte[] angleTable;
 private static byte[] introSound={2,74,58,-128,64,0,-79,-51,-88,-77,76,0,0};
 private static byte[] goalSound={2,74,58,81,-103,-79,-123,-100,4,0,23,28,-58,44,-44,8,49,-122,-96,65,
         -116,52,-128,0};

 private static Sound[] sounds;
 private static int lastSound;
 private static byte[] directionMap={0,5,1,0,7,6,0,0,3,4,2,0,0,0,0,0};
 private static String kitCodes = "LBYBGWWRBWWGLWGWBWBWGWRWWBBWRWWB";
 private static Font font;
 private static int fontHeight;
 public static LeagueScreen controller;
 private static byte[] mapData;
 private static Image tileImage;
 private static Image bufferImage;
 private static Graphics bufferGraphics;
 private static int mapWidth;
 private static int mapHeight;
 private static int lastViewX;
 private static int lastViewY;
 private static int aiMode;
 private static int candidateCount;
 private static int[] candidateDist={1,1,1,1,1,1,1,1,1,1,1,1};
 private static int[] candidateIdx={1,1,1,1,1,1,1,1,1,1,1,1};
 private static int[] kickFrames={0,1,2,1};
 public static byte[] extraData;


 public GameScreen(FIFA2005 display)
 {
  game = display;
  menuCount = 4;
  ballOwner2 = 0;
  altView = false;
  animFrame = 1;
  animPhase = 0;
  bestScores = new int[4];
  for (int idx = 0; idx < 4; idx++)
   GameScreen.bestScores[idx] = 1800;

  playerSpeeds = new int[6];
  playerState = new int[3][31];
  playerStates = new int[2][11][42];
  firstFrame=true;
  font        = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  loadForms();
  fontHeight  = font.getHeight();
  digitBuffer = new byte[30];
  keyMap      = new byte[256];

  for(int idx=0;idx<256;idx++)
   keyMap[idx]=0;

  controller=new LeagueScreen(this);

  // A failure here leaves the later sounds and logos unset.
  try
  {
   sounds     = new Sound[4];
   sounds[0]  = null;
   sounds[1]  = null;
   // Type 1 is the Nokia tone format. Slots 0 and 1 stay null.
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
  // Key codes index keyMap modulo 256. Bit 1 is left, 2 right, 4 up and 8 down. Keys 4, 6, 2 and 8
  // set one bit each, and keys 1, 3, 7 and 9 combine two. Key 5, # and index 251 share bit 16.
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
  // Indices 249-255 hold the negative key codes -7 to -1.
  keyMap[253]=1;
  keyMap[252]=2;
  keyMap[255]=4;
  keyMap[254]=8;
  System.gc();

  // advance the generator by a time-dependent amount
  for(int count=((int)System.currentTimeMillis())&255;count>0;count--)
   nextRandom();

  setScreen(0);
 }



 public synchronized void startThread()
 {
  // Synchronized with stopThread, so only one thread is created while the field is set.
  if (gameThread==null)
  {
   (gameThread=new Thread(this)).start();
  }
 }



 public synchronized void stopThread()
 {
  // Only clears the reference. The running thread is not interrupted, and the next startThread
  // creates a new one.
  gameThread=null;
 }



 // linear congruential generator
 public static int nextRandom()
 {
  // Returns bits 16-47 of the 64-bit state.
  return (int)((randomState=(1103515245L*randomState)+12345L)>>16);
 }



 public static void clearAssets(boolean fullClear)
 {
  // This also drops the scroll buffer, so drawMapView needs setMap again before use.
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

  // These were allocated only when loadAssets ran with fullLoad.
  if(fullClear)
  {
   arrowImage = null;
   arrowsData = null;
   formationGrid = null;
   digitImage = null;
   frameDataA = (byte[][])null;
   frameDataB = (byte[][])null;
   tileBlocksC= (byte[][])null;
   lastZone = (int[][])null;
   ballState = null;
   rowFlags2 = null;
   columnFlags = null;
   playerFrames = null;

   if(activeEntities!=null){
    activeEntities[1] = null;
    activeEntities[0] = null;
   }

   activeEntities=(int[][])null;
   lastTouched=null;
   slotBytes=null;
   bucketAssigned=null;
   angleBuckets=null;
  }

  System.gc();
 }




 // fills 64 angle entries, adding step wherever the bit mask starting at byte 16 has a set bit
 private static void buildAngleRow(byte[] bits, int start, int offset, int step)
 {
  int value=start;
  int byteIdx=16;
  int bitIdx=7;

  for(int i=0;i<64;i++)
  {
   // The value is stored before the step is added, so a set bit raises the next entry, not this
   // one. The mask is bytes 16-23, read from bit 7 down.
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






 public static int measureText(byte[] text,int start,int count)
 {
  int width=0;

  for(int i=0;i<count;i++)
  {
   // Bytes 0-255 map a character to a glyph number, with 255 meaning none. Glyph records of 4
   // bytes (width, height, source x, source y) start at 256. A missing glyph is measured as glyph
   // 0.
   int code=fontData[text[i+start]&255]&255;

   if(code==255)
   code=0;

   // Each advance is one less than the glyph width, so neighbouring glyphs share a pixel column.
   // drawText advances the same way.
   width+=fontData[256+(code<<2)+0]-1;
  }

  return width;
 }




 public static void drawText(Graphics graphics, byte[] text, int start, int count, int x, int y, int align)
 {
  // 20 is TOP|LEFT and 17 is TOP|HCENTER; any other value right-aligns at x.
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

  // The baseline is y plus glyph 13's height, so each glyph's bottom lands on the same line.
  int baseY=y+fontData[256+53];

  for(int i=0;i<count;i++)
  {
   int glyph=fontData[text[i+start]&255]&255;

   if(glyph!=255)
   {
    int glyphOffset=256+(glyph<<2);
    int drawY=baseY-fontData[glyphOffset+1];

    // Character 170 is raised so its top lines up with glyph 3's top.
    if((text[i+start]&255)==170)
     drawY-=fontData[256+13]-fontData[glyphOffset+1];

    // The clip is left set to the last glyph, so callers must reset it before other drawing.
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

   while(count<128)
   {
    int value;

    // Entries 0-63 come from the file as little-endian 16-bit values. Entry 64 is the peak, 65536.
    // The step then turns negative, so entries 65-127 mirror entries 63 down to 1. The second half
    // repeats this negated, so 64 entries make a quarter turn.
    if(count==64)
    {
     value=65536;
     step=-step;
    }

    else
    {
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




 public static void loadAssets(boolean fullLoad)
 {
  // Any failure stops loading at that point and is swallowed. Later fields then keep their
  // previous values, which are null after clearAssets.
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
   // sheet per side. assetIndex and awayKit must be below 32.
   enemyImage =loadSpriteSheet(playerSheet,paletteBytes,2934,teamPalettes[assetIndex]);
   playerImage=loadSpriteSheet(playerSheet,paletteBytes,2934,teamPalettes[awayKit]);
   playerSheet=null;
   paletteBytes=null;
   teamPalettes=null;
   System.gc();
   frameData  = readFile("/playoff.bin",240);
   // 144 columns by 36 rows of one-byte tile indices make the 5184 bytes read.
   pitchMap   = readFile("/pitch.map",5184);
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
   angleTable  = new byte[256+8+256];
   // Bytes 0-15 are eight (start, step) pairs, one per 64-entry row filling angleTable 0-511.
   // Bytes 16-23 are the shared bit mask. Bytes 24-31 are copied to 512-519.
   byte[] atanBytes=readFile("/atan.bin",16+16);
   System.arraycopy(atanBytes,16+8,angleTable,512,8);
   int pair=0;
   int rowOffset=0;

   while(pair<16)
   {
    buildAngleRow(atanBytes,(int)atanBytes[pair],rowOffset,(int)atanBytes[pair+1]);
    pair+=2;
    rowOffset+=64;
   }

   atanBytes=null;
   System.gc();
   // Only the first 36 entries start at -1; the other 7 stay zero.
   rowFlags=new byte[7+36];

   for(int idx=0;idx<36;idx++)
    rowFlags[idx]=-1;

   if(fullLoad)
   {
    if(hasArrows)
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
    frameDataA   = new byte[24][44];
    frameDataB   = new byte[32][44];
    tileBlocksC  = new byte[2][384];
    lastZone     = new int[2][11];
    ballState    = new int[17];
    columnFlags  = new byte[24];
    rowFlags2    = new byte[32];
    playerFrames = new int[2];
    activeEntities= new int[2][];
    lastTouched  = new int[11];
    slotBytes    = new byte[8];
    bucketAssigned=new int[11];
    angleBuckets =new byte[32];

    for(int idx=0;idx<24;idx++)
    {
     if(idx<(24-22))
     {
      columnFlags[idx]=-32;
     }

     else if(idx>21)
     {
      columnFlags[idx]=14;
     }

     else
     {
      columnFlags[idx]=0;
     }
    }

    for(int idx=0;idx<32;idx++)
    {
     if(idx<4)
     rowFlags2[idx]=56;

     else if(idx>27)
     rowFlags2[idx]=-125;

     else
     rowFlags2[idx]=0;
    }
   }

   cameraMode   = 5;
   dashReadyA   = false;
   paused2      = false;
   ballControl  = false;
   actionTimer  = 5;
   dashReadyB   = false;
  }

  catch(Exception ignored)
  {
  }

  System.gc();
 }




 /**
  * Reads up to size bytes and stops early at end of stream, so a short file leaves the tail of the
  * array zero. Any exception, including a missing resource, returns null.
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
  // Ticks are hundredths of a second, 6000 per minute. For example, 12345 gives 2 minutes and rest
  // 345, written as "2:03.45". Only one minute character is written, so 10 or more minutes give no
  // digit. out needs at least 8 bytes.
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



 private static void setMap(Image image,byte[] data,int width,int height)
 {
  tileImage = image;
  mapData   = data;
  mapWidth  = width;
  mapHeight = height;
  lastViewX = Integer.MAX_VALUE;
  lastViewY = Integer.MAX_VALUE;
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
  // The 17th tile column starts at (x>>3)+16, so x is held below mapWidth*8-128. With mapWidth 144
  // the limit is 1023, whose last column is 127+16=143, the final map column. The y clamp works
  // the same way: 36 rows give 19+16=35.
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

  // The incremental path runs only when the view moved at most one tile (8 px) on each axis, so at
  // most one new column and one new row are exposed. setMap sets lastViewX and lastViewY to
  // Integer.MAX_VALUE, which forces the first call into the full redraw.
  if(dx<=24/3&&dy<=24/3)
  {
   if((viewX>>3)!=(lastViewX>>3))
   {
    int colX=(modX>>3)<<3;
    int colY=modY&(~7);
    int mapIdx=(viewY>>3)*mapWidth+(viewX>>3);

    if(viewX>lastViewX)
    {
     // Moving right exposes the 17th column, which sits 128 px ahead of the view origin in the
     // wrapping buffer and 16 tiles along in the map.
     colX+=128;

     if(colX>=136)
      colX-=136;

     mapIdx+=16;
    }

    // Starts one row back because the loop adds mapWidth before each read.
    int prevIdx=mapIdx-mapWidth;

    for(int row=17;row>0;row--)
    {
     // tileImage holds tiles as 8 px cells stacked vertically. The unsigned map byte selects the
     // cell, and the 8x8 clip hides the rest.
     int tileH=(mapData[prevIdx+=mapWidth]&255)<<3;
     buffer.setClip(colX,colY,24/3,24/3);
     buffer.drawImage(tileImage,colX,colY-tileH,20);
     colY+=24/3;

     if(colY>=136)
      colY=0;
    }
   }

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

    // Starts one tile back because the loop pre-increments before each read.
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

  // The view origin sits at (modX,modY) inside the buffer, so four copies in a 2x2 arrangement
  // cover the wrap at either edge.
  graphics.drawImage(bufferImage,-modX,-modY,20);
  graphics.drawImage(bufferImage,-modX+136,-modY,20);
  graphics.drawImage(bufferImage,-modX,-modY+136,20);
  graphics.drawImage(bufferImage,-modX+136,-modY+136,20);
  lastViewX = viewX;
  lastViewY = viewY;
 }

}
