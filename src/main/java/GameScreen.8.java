import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

class GameScreen extends FullCanvas implements Runnable {

	//-------------------------------------------

	private static final int 		INPLAY_CROSSBOX = 18;

	//-------------------------------------------
	private static FIFA2005			game;
	public static boolean 			active;
	private static volatile Thread 	gameThread;
	//-------------------------------------------
	private static Image 			pitchImage;
	private static boolean 			altView;
	private static Image [] 		logoImages;
	private static int [] 			bounds;
	private static byte [] 			intValStr = { 0x1E, 0, 5, 0x1E, 2, 4, 0x1F, 1, 4, 0x1F, 3, 5 };
	private static int [] 			offsetX = { -2, 0, 2, -2, 0, 2 };
	private static int [] 			spriteCols = { 4, 7, 4, 0, 5, 0 };
	private static int [] 			spriteRows = { 0, 8, 16, 0, 8, 16 };
	private static int [] 			spriteWidths = { 12, 20, 12, 0, 12, 0 };
	private static int 				animFrame;
	private static int 				animPhase;
	private static int [] 			boxAnimB = { 0xF2, 0x00, 0x0C, 0x00, 0x1E };
	private static int 				defaultSpacing = 20;

	public static int [][] 			playerState;
	private static int 				activeTeam;

	private static int 				ballOwner2;
	private static int 				screenState;

	public static int 				lastKey; //aka NEXTGAMESTATE
	public static int 				clockValue;
	private static int 				gameState; //sequence number in intro
	private static int 				delay;
	private static int 				idleTimer;
	private static int 				frameIndex;
	private static byte []			keyMap;
	private static int 				currentKey;
	private static int 				assetIndex;
	private static boolean			paused2;
	
	private static int []			sinTable;
	private static Font				font;
	private static int				fontHeight;
	
	private static LeagueScreen controller;
	
	//-------------------------------------------
	
	private static void initPlayerSprites(int [][] player, int [] game) {
		
		int teamId = game[0];
		
		for (int idx = 0; idx < 0xB; idx++) {
			
			if (idx != 0) {
				
				// Positions are in 16.16 fixed point: 0x180000 is 24 and 0x500000 is 80.
				bounds[0] = 0x180000;
				bounds[1] = 0x500000;
				applyAction(player[idx], game, bounds[0], bounds[1], 5);
				
			} else {
				
				if (teamId == activeTeam) {
					bounds[0] = 0x100000;
				} else {
					bounds[0] = 0x300000;
				}
				bounds[1] = 0x9E0000;
				setPosition(player[idx], bounds[0], bounds[1]);

				applyAction(player[idx], game, bounds[0], bounds[1], 4);
				
				player[idx][25] = -1;
				player[idx][17] = 0x0;
			}
		}

	}
	
	private static void drawDirectionTriangles(Graphics g, int stateA, int stateB) {

		DirectGraphics d = DirectUtils.getDirectGraphics(g);
		int idxTeam;
		int bearing;
		int threshold, delta;
		
		g.setClip(0, 0, 128, 128);

		if (gameState == INPLAY_CROSSBOX) {
			bearing = (boxAnimB[animFrame] + (128 * playerState[activeTeam ^ 1][6])) & 0xFF;
		}
		else {
			bearing = boxAnimB[animFrame] & 0xFF;
		}

		threshold = boxAnimB[animPhase + 3] & 0xFF;
		for (int i = 0; i < 2; ++i) {

			for (int idxVertex = 0; idxVertex < 3; ++idxVertex) {

				idxTeam = idxVertex + (i * 3);
				int offset = offsetX[idxTeam];
				delta = spriteCols[idxTeam];
				
				// sinTable has 256 entries in 16.16 fixed point; adding 64 (a quarter turn) gives
				// the cosine.
				int x = (delta * sinTable[threshold & 0xFF]) >> 16;
				int y = (delta * sinTable[(threshold + 64) & 0xFF]) >> 16;

				int u = -offset * sinTable[(bearing + 64) & 0xFF] + y * sinTable[bearing & 0xFF];
				int v = y * sinTable[(bearing + 64) & 0xFF] + offset * sinTable[bearing & 0xFF];

				int sx = u + 0x2E0000;
				int sy = v + ((playerState[activeTeam][6] == 1 ? 145 : 15) << 16);

				// Both triangles share x per vertex; only their y differ, by x<<2.
				spriteRows[idxVertex + 3] = spriteRows[idxVertex] = ((sx + sy) >> 14) + 64 - stateA;
				spriteWidths[idxVertex + 3] = ((sx - sy) >> 16) + 176 - stateB;

				spriteWidths[idxVertex] = spriteWidths[idxVertex + 3] - (x << 2);

			}

			d.fillTriangle(
				spriteRows[3], spriteWidths[3],
				spriteRows[4], spriteWidths[4],
				spriteRows[5], spriteWidths[5],
				0xff559900);

			// Drawn after the green triangle, so the red one stays on top where they overlap.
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

		// gameThread is volatile, so clearing it from another thread stops this loop.
		while (gameThread != null) {

			try {
				Thread.yield();
			} catch (Exception localException) {
			}


			// On the play screens, either the 0x40 key or losing visibility leads to screen 1 with
			// lastKey 3 and clockValue 5.
			if (screenState == 5 || screenState == 8) {
				if (active || !isShown()) {

					active = false;
					lastKey = 3;
					clockValue = 5;
					setScreen(1);

				}				
			} else {

				active = false;
				if (!isShown()) {
					controller._shown = 1;
				}
			}
			
			repaint();
			serviceRepaints();

			// Screen 9 ends the loop: stopThread runs and then the MIDlet is destroyed.
			if (screenState != 9) {
				continue;
			}
			stopThread();
			((MIDlet) game).notifyDestroyed();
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
			// Bit 0x40 only raises active; run() then moves to screen 1 on its next pass.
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

		// idleTimer counts down frames; the loading work runs once, only after it drops below
		// zero.
		idleTimer = idleTimer - 1;
		if (idleTimer >= 0) {
			return;
		}
		controller.releaseResources();
		// For clockValue 3 or 6, the next screen is chosen here from altView, overriding lastKey.
		if (clockValue == 3 || clockValue == 6) {
			loadAssets(false);
			if (altView) {
				lastKey = 8;
			} else {
				lastKey = 5;
			}
		} else {
			loadAssets(true);
		}
		setScreen(lastKey);
	}

	public static 
	void drawLoadingAndCollect(Graphics g) {
		drawLoading(g);

		idleTimer = idleTimer - 1;
		if (idleTimer >= 0) {
			return;
		}
		clearAssets(lastKey != 3);
		controller.loadResources();
		if (clockValue == 7) {
			controller.proceed();
		}
		System.gc();
		setScreen(lastKey);
	}

	public 
	void keyReleased(int key) {
		currentKey = 0;
	}

	public 
	void keyPressed(int key) {

		// Outside screens 5 and 8, the keys 1, 3, 7, 9, # and * are ignored and leave currentKey
		// untouched.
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
		
		// Elapsed time is taken as int millis; the subtraction stays correct across wrap-around.
		if ((int) System.currentTimeMillis() - delay > 2000) {
			delay = (int) System.currentTimeMillis();
			gameState++;
			// Three logos (indexes 0..2) are shown about 2 s each; after the third, they are freed
			// before league resources load.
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

	public static byte []formData;
	public static void loadForms() {
		
		 // 385 bytes = 7 formations × 5 lines × 11 bytes.
		 formData = readFile("/forms.bin", 385);
		
	}

	public static void unpackFormBytes(int unsignedByteFlip, byte [] buf) {
		int byteB;
		int byteA;
		int threshold;
		int byteLine; 

		byteLine = unsignedByteFlip * 5;
		buf[0] = 0;
		
		//5 lines per formation
		for (int idx = 0; idx < 5; idx++) {
			// Line record offset = (formation*5 + line)*11. For example, formation 2, line 3
			// starts at 143. Player numbers in the file are 1-based, hence the -1.
			byteLine = (unsignedByteFlip * 5 + idx) * 11;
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
	void buildSpriteTables(byte [][] spritesA, byte [][] spritesB, int idxForm, int style, int pass, int flip, int column) {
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
		// A widest line of more than 4 players gets a smaller offset for the outer column sets.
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
			// i = 0..3 gives 145, 150, 155, 160; flip mirrors it to 15..0.
			int goalie = (32 - (3 - i)) * 160 / 32;
			if (flip == 1) {
				goalie = 160 - goalie;
			}
			colBs[i][0] = goalie + 0;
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
					// result is clamped to 4..29, so pos = result*5 stays in 20..145.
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
			colAs[i][0] = center + 0;
			for (int id = 0; id < 5; ++id) {

				int idxSteps = (idxB + id) * 11;
				byte playerNo = formData[idxSteps + 0];

				for (int idxPos = 0; idxPos < playerNo; ++idxPos) {

					int order;
					if (flip == 0) {
						// Order is reversed when not flipped, so mirrored teams keep left and
						// right consistent.
						order = playerNo - 1 - idxPos;
					} else {
						order = idxPos;
					}
					int pivotY;
					if ((playerNo & 1) == 0) {
						// For an even count, players sit half a spacing off the centre. For
						// example, 4 players at spacing 8 give 0, 8, 16, 24, before clamping.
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
					// pivotY is clamped to 1..22, so pos = pivotY*4 stays in 4..88. The centre 12
					// maps to 48.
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
			// With flip 1, spritesB is filled from row 31 downwards, so the same table reads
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
				spritesA[rowA][col] = (byte) fromA;
				spritesB[rowB][col] = (byte) fromB;
				rowA++;
				rowB += step;
			}

			int toA = 0;
			for (int seg = 0; seg < 3; seg++) {

				// colAs has only 3 rows, so the third segment fills spritesB alone. spritesA gets
				// 4+8+8+4 = 24 rows per column, and spritesB gets 4+8+8+8+4 = 32.
				if (seg != 2) {
					fromA = colAs[seg][player];
					toA = colAs[seg + 1][player];
				}
				int segFromB = colBs[seg][player];
				int segToB = colBs[seg + 1][player];
				
				// n stops at 7, so a segment never writes its own end value; the next segment or
				// the 4-row tail below writes it.
				for (int n = 0; n < 8; ++n) {
					if (seg != 2) {
						spritesA[rowA][col] = (byte) ((fromA * (8 - n) + toA * n) >> 3);
						rowA++;
					}
					spritesB[rowB][col] = (byte) ((segFromB * (8 - n) + segToB * n) >> 3);
					rowB += step;
				}
			}

			int lastA = colAs[2][player];
			int lastB = colBs[3][player];
			for (int n = 0; n < 4; ++n) {
				spritesA[rowA][col] = (byte) lastA;
				spritesB[rowB][col] = (byte) lastB;
				rowA++;
				rowB += step;
			}

			player++;
			// Columns step by 4, so the column passed in (0..3) interleaves four tables. Player 11
			// with column 3 lands in column 43.
			col += 4;
		}
	}

	private static
	void buildSpriteLayers(int [] playerData, byte [][] spritesA, byte [][] spritesB) {
		int base, top;
		if (playerData[0] == 0) { 
			base = 0;
			top = 2;
		} else {
			base = 3;
			top = 1;
		}
		// The pass 1 table goes to column base and the pass 0 table to top; the two teams use
		// disjoint columns.
		buildSpriteTables(spritesA, spritesB, playerData[1], playerData[2], 1, playerData[6], base);
		buildSpriteTables(spritesA, spritesB, playerData[1], playerData[2], 0, playerData[6], top);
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

				// With skipSliding, players 10 and 11 (ids 9 and 10) get fixed spots instead of
				// the formation layout.
				if ((playerId != 9 && playerId != 10) || !skipSliding) {

					if ((len & 1) == 0) {
						x = 48 + spacing / 2 - len / 2 * spacing + (order * spacing);
					} else {
						x = 48 - (len - 1) / 2 * spacing + (order * spacing);
					}
					// For the team whose id differs from flippedTeamId, the last line is pushed
					// out to x 16 or 80.
					if (line == 4 && playerData[0] != flippedTeamId) {
						if (x > 48) {
							x = 80;
						} else {
							x = 16;
						}
					}
					y = 135 - line * 12;
					if (!noRandom) {
						// The jitter is -4..3 on each axis. y is then capped at 134 so players do
						// not drift past 134.
						x = x + ((isaacRandom() & 7) - 4);
						y = y + (((isaacRandom() >> 5) & 7) - 4);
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
				
				// Mirroring is applied after every branch, so the fixed spots flip too.
				if (playerData[6] == 1) {
					y = 160 - y;
				}

				playerData[9 + playerId * 2 + 0] = (x + 0) << 16;
				playerData[9 + playerId * 2 + 1] = (y + 0) << 16;
			}
		}

	}
	

	//--------------------------------

}
