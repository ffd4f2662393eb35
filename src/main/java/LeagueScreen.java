/*
 * Runs the menu, line-up and knockout-cup screens around a match on a 128 by 128 canvas. Screens,
 * texts and column layouts come from the packed table in menuData, and team and player data from
 * recordData. Each frame, render draws the screen only when redrawCount is positive, then passes
 * the key bits to handleKey, which moves the cursor, scrolls, steps option values and activates
 * entries. Activating a navigation entry runs handleInput, then handleCommand phase 3 to commit
 * the screen's values, then enterScreen, which resets the cursor, seeds menuValues through
 * handleCommand phase 2 and measures rows. The cup draw in saveHeader is advanced by buildMatches
 * and simulateMatch and stored with the options through saveState and loadSave, while saveRecord
 * and finishMatch hand control to the match and back.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class LeagueScreen {
	private static GameScreen game;
	private static Font[] fonts;
	/**
	 * Cup draw of 56 bytes: byte 0 is the round count, bytes 4..19 are four 4-byte round
	 * descriptors (pair count in the high nibble of the second byte, start offset of the team ids
	 * in the third), bytes 20..51 hold team ids two per pair, and bytes 52..55 hold the final
	 * places written by buildMatches at stage 3.
	 */
	private static byte[] saveHeader;
	private static Image icons[];
	private static Image backgroundImage;
	private static Image arrowImage;
	private static Image lineImage;
	/**
	 * Little-endian table loaded by loadResources: an index of (key, offset) pairs, where key 0
	 * holds length-prefixed strings, key 1 item lists, key 2 screen tables and key 4 column
	 * layouts. enterScreen, handleCommand and handleInput also write into it at run time.
	 */
	public static byte[] menuData;
	/**
	 * Team block of 307 bytes per team: byte 0 formation, byte 1 tactic, bytes 2..6 the five
	 * ratings read by simulateMatch, then 20-byte player entries from byte 7 (16-byte name, three
	 * bytes of paired nibble stats, one position item).
	 */
	private static byte[] recordData;
	private static char[] charBuffer;
	private static byte[] textBuffer;
	private static byte[] digitBuffer;
	/**
	 * Back link of the current screen, read from byte 4 of its table; items 10 and 43 navigate to
	 * it.
	 */
	private static int backScreen;
	/**
	 * Screen that activateItem enters after the handlers run; handleInput and handleCommand phase
	 * 3 may replace it before enterScreen is called.
	 */
	private static int targetScreen;
	/**
	 * First selectable row drawn; handleKey moves it so the cursor row stays inside the column.
	 */
	private static int topRow;
	private static int cursorRow;
	/**
	 * Number of fixed entries skipped at the top of the scrollable column; scrollX is a horizontal
	 * pixel offset clamped to 0..maxScroll.
	 */
	private static int scrollY;
	private static int scrollX;
	private static int maxScroll;
	private static int rowsStart;
	private static int entryStart;
	private static int rowCount;
	private static int entryCount;
	/**
	 * Per-row option indices of the current screen, cleared by enterScreen and seeded by
	 * handleCommand phase 2; wrapText also writes line lengths here, so on a screen with wrapped
	 * text the first entries hold line data.
	 */
	private static int[] menuValues;
	private static int[] columnWidths;
	private static byte[] slotOrder;
	private static byte[] defaultOrder;
	private static int currentIndex;
	private static int homeTeam;
	private static int awayTeam;
	/**
	 * Top offset in pixels of each selectable row, with the total height stored at index rowCount.
	 */
	private static short[] rowOffsets;
	/**
	 * Results of the latest buildMatches call, four bytes per pair: team, goals, team, goals.
	 */
	private static byte[] roundResults;
	/**
	 * drawScreen paints only while this is positive and decrements it, so setting it to 1 asks for
	 * one repaint.
	 */
	public static int redrawCount;
	/**
	 * Index of the layout column that holds the selectable rows; focusEnd is the offset of that
	 * column's 18-byte layout.
	 */
	private static int focusRow;
	private static int focusEnd;
	private static int lineHeights[];
	/**
	 * Counters shared with the match: [0] and [1] are the two scores used by buildMatches and
	 * kinds 73/74, pairs from [0] are shown by kinds 65..70, and [10]/[11] are percentages
	 * computed on screen 21 from [12]/[13].
	 */
	public static int[] matchStats;
	/**
	 * Set when a column's content does not fit; drawScreen then draws the arrow image at the
	 * bottom.
	 */
	private static int overflow;
	private static int maxWidth;
	private static int[][] teamRatings;
	private static byte[] rowTeams;
	/**
	 * Line-up order in use: defaultOrder for single matches, slotOrder for the cup. Each of the 15
	 * slots maps to a player index, and swaps in handleInput reorder it in place.
	 */
	private static byte[] lineup;
	/**
	 * Last cup round played through; maxStage is the round the selected team plays next, or equals
	 * round when it has none.
	 */
	private static int round;
	private static int lengthOption;
	private static int rank;
	/**
	 * Bench slots already used on screen 18, counted by pickCount; cleared to -1 when a match
	 * starts.
	 */
	private static byte[] picks;
	private static int selectedRow;
	private static int matchType;
	private static int pickCount;
	private static int pairCount;
	private static int formationChoice;
	/**
	 * When true the cursor wraps from the first row to the last and back; when false both ends
	 * clamp.
	 */
	private static boolean wrapForward;
	private static boolean repaintPending;
	private static int maxStage;
	private static int selectedTeam;
	public static int difficulty;
	public static int soundOption;
	/**
	 * When true, the next enterScreen keeps the target's stored back link instead of overwriting
	 * it with the screen being left.
	 */
	private static boolean skipWrite;
	private static int lastTeamId;
	private static int[][] pairScores = { { 0, 0, 0 }, { 0, 0, 0 } };
	private static int tacticChoice;
	private static int stage;
	private static boolean showDividers;
	public static int extraCounter;
	/**
	 * Index of the first wrapped text line shown; changed in whole pages by handleKey.
	 */
	private static int scrollSteps;
	private static int lineCount;
	public static int pendingSelection;
	public static byte[][] playerNames;
	private static byte[][] eventCaptions;
	public static byte[][] teamCodes;
	private static byte[][] halfNames;
	/**
	 * Bracket geometry, four ints per level: matches drawn, vertical start in half box heights,
	 * spacing between matches in box heights, and the saveHeader offset of the level's first team
	 * id.
	 */
	private static int[] gridLayout = { 8, 0, 3, 20, 4, 3, 6, 36, 2, 9, 12, 44,
			1, 21, 0, 48 };
	// key sequences toggling the three cheats on screen 22
	private static int[][] codeSequences = { { 4, 4, 1, 2, 8, 4, -1 },
			{ 4, 4, 4, 4, 8, 4, -1 }, { 1, 1, 1, 1, 2, 4, -1 } };
	/**
	 * For each sequence, the index of the next key it expects.
	 */
	private static int[] codeProgress = new int[3];
	/**
	 * Per-player card value indexed by player number; 1 and 2 select the marker colour in
	 * drawItem, and a value of 2 or more stops that player's slot from being picked up.
	 */
	public static byte[] playerCards;

	/**
	 * Builds the fonts and the empty cup skeleton, sets option defaults, and finally lets loadSave
	 * overwrite them with stored values.
	 */
	public LeagueScreen(GameScreen parent) {
		game = parent;
		fonts = new Font[3];
		lineHeights = new int[3];
		// Fonts 0 and 1 are proportional plain small and font 2 proportional bold medium;
		// lineHeights caches their heights for row spacing.
		fonts[0] = Font.getFont(64, 0, 8);
		fonts[1] = Font.getFont(64, 0, 8);
		fonts[2] = Font.getFont(64, 1, 0);
		for (int index = 0; index < 3; index++) {
			lineHeights[index] = fonts[index].getHeight();
		}
		saveHeader = new byte[56];
		saveHeader[0] = 4;
		saveHeader[1] = 0;
		saveHeader[2] = 0;
		saveHeader[3] = 0;
		int pos = 0;
		int slot = 0;
		int base = 0;
		// The descriptor loop yields pair counts 8, 4, 2, 2; pos sums the earlier counts 0, 8, 12,
		// 14, so the team ids start at 20 + pos*2 = 20, 36, 44 and 48.
		while (slot < 4) {
			saveHeader[base + 4 + 0] = (byte) ((slot + 1) << 3);
			if (slot == 0) {
				saveHeader[base + 4 + 1] = -128;
			} else if (slot == 1) {
				saveHeader[base + 4 + 1] = 64;
			} else {
				saveHeader[base + 4 + 1] = 32;
			}
			saveHeader[base + 4 + 2] = (byte) (20 + pos * 2);
			saveHeader[base + 4 + 3] = 0;
			pos += (saveHeader[base + 4 + 1] & 0xff) >> 4;
			slot++;
			base += 4;
		}
		// Draws a first-round order now; loadSave below replaces it when a save exists.
		shuffleOrder();
		matchStats = new int[14];
		slotOrder = new byte[16];
		defaultOrder = new byte[16];
		playerCards = new byte[15];
		picks = new byte[3];
		playerNames = new byte[22][17];
		eventCaptions = new byte[10][16];
		teamCodes = new byte[2][4];
		halfNames = new byte[2][16];
		System.gc();
		for (int index = 0; index < 16; index++) {
			slotOrder[index] = (byte) index;
			defaultOrder[index] = (byte) index;
		}
		soundOption = 1;
		difficulty = 0;
		lengthOption = 1;
		pendingSelection = -1;
		round = 0;
		stage = 0;
		selectedTeam = -1;
		loadSave();
	}

	/**
	 * Must run before render: it allocates every buffer the layout and drawing code index into,
	 * then enters screen 0. Load failures are swallowed, which leaves the later arrays unset.
	 */
	public static void loadResources() {
		for (int i = 0; i < 11; i++) {
			// Copies each first-side player's value [34] into playerCards at the index held in
			// that player's value [41].
			playerCards[game.playerStates[0][i][41]] = (byte) game.playerStates[0][i][34];
		}
		try {
			System.gc();
			menuData = game.readFile("/menu.bin", 10104);
			backgroundImage = Image.createImage("/bg.png");
			arrowImage = Image.createImage("/mys.png");
			lineImage = Image.createImage("/line.png");
			recordData = game.readFile("/league4.bin", 4912);
			icons = new Image[2];
			icons[0] = Image.createImage("/ml.png");
			icons[1] = Image.createImage("/sp.png");
			columnWidths = new int[10];
			rowOffsets = new short[100];
			menuValues = new int[100];
			charBuffer = new char[128];
			textBuffer = new byte[32];
			digitBuffer = new byte[16];
			roundResults = new byte[128];
			rowTeams = new byte[15];
			teamRatings = new int[2][5];
		} catch (Exception e) {
		}
		enterScreen(0, 0);
		System.gc();
	}

	/**
	 * Drops the assets and buffers; render and enterScreen must not run again until loadResources
	 * reallocates them. playerNames, captions, saveHeader and the line-up arrays are kept.
	 */
	public static void releaseResources() {
		menuData = null;
		backgroundImage = null;
		arrowImage = null;
		lineImage = null;
		recordData = null;
		icons[0] = null;
		icons[1] = null;
		icons = null;
		columnWidths = null;
		rowOffsets = null;
		menuValues = null;
		charBuffer = null;
		textBuffer = null;
		digitBuffer = null;
		roundResults = null;
		rowTeams = null;
		teamRatings = null;
		System.gc();
	}

	/**
	 * Writes a random permutation of 0..15 into saveHeader[20..35], the first-round team ids. A
	 * repeated value probes upward modulo 16: if index 2 draws 5 while 5 and 6 are taken, it gets
	 * 7. With at most 15 values taken the probe always ends.
	 */
	private static void shuffleOrder() {
		for (int index = 0; index < 16; index++) {
			int value = game.nextRandom() & 15;
			int again = 1;
			while (again == 1) {
				again = 0;
				for (int j = 0; j < index; j++) {
					if ((saveHeader[20 + j] & 0xff) == value) {
						again = 1;
					}
				}
				if (again == 1) {
					value = value + 1 & 15;
				}
			}
			saveHeader[20 + index] = (byte) value;
		}
	}

	/**
	 * Draws an event caption centred at x 64 above mid-screen, with rows sized by
	 * game.fontData[269]. Mapped indices above 6 also get a 22 by 30 rounded card (30*3>>2 = 22)
	 * above the text, one colour for 7 and another otherwise; from 5 up a name from
	 * playerNames[lineIndex] goes one row below, while below 5 the caption itself moves down a
	 * row.
	 */
	public static void drawButton(Graphics g, int button, int lineIndex) {
		if (button >= 14) {
			button -= 14;
		} else {
			// Indices of 14 and above map down by 14 and the rest down by 1, landing in the captions
			// range.
			button = button - 6 + 5;
		}
		int rowHeight = game.fontData[269] + 2;
		int y = 64 - rowHeight;
		if (button > 6) {
			int h = 30;
			int w = h * 3 >> 2;
			int color = 16711680;
			if (button == 7) {
				color = 16776960;
			}
			g.setColor(color);
			g.setClip(0, 0, 128, 128);
			g.fillRoundRect(128 - w >> 1, y - h - 2, w, h, 4, 4);
		}
		if (button < 5) {
			y += rowHeight;
		} else {
			int length = 0;
			// The loop stops after the zero byte, so length counts the terminator and length-1
			// characters are drawn.
			while (playerNames[lineIndex][length++] != 0) {
			}
			game.drawText(g, playerNames[lineIndex], 0, length - 1, 64, y + rowHeight, 17);
		}
		game.drawText(g, eventCaptions[button], 1, eventCaptions[button][0] & 0xff, 64, y, 17);
	}

	/**
	 * Copies one length-prefixed item into dest with the length in dest[0] and the text from
	 * dest[1]; dest must hold length+1 bytes, so a teamCodes row of 4 bytes takes at most 3
	 * characters.
	 */
	private static void readEntryInto(int record, int item, byte[] dest) {
		int start = getItemOffset(record, item);
		int length = (menuData[start + 0] & 0xff)
				| ((menuData[start + 1] & 0xff) << 8);
		System.arraycopy(menuData, start + 2, dest, 1, length);
		dest[0] = (byte) length;
	}

	/**
	 * Little-endian, as used for every value inside menuData.
	 */
	private static int readInt(int offset) {
		return menuData[offset] & 0xff | ((menuData[offset + 1] & 0xff) << 8)
				| ((menuData[offset + 2] & 0xff) << 16)
				| ((menuData[offset + 3] & 0xff) << 24);
	}

	/**
	 * Scans the index at offset 0 (a count, then 8-byte key/offset pairs) and returns the offset
	 * for key, or -1 when no entry has it.
	 */
	private static int lookupEntry(int key) {
		int count = readInt(0);
		int i = 0;
		int pos = 4;
		while (i < count) {
			if (readInt(pos) == key) {
				return readInt(pos + 4);
			}
			i++;
			pos += 8;
		}
		return -1;
	}

	/**
	 * Each section starts with a record count followed by one int offset per record; an index past
	 * the count gives -1.
	 */
	private static int getRecordOffset(int index, int key) {
		int table = lookupEntry(key);
		if (index < readInt(table + 0)) {
			return readInt(table + (index << 2) + 4);
		}
		return -1;
	}

	/**
	 * Two-level lookup in section 1: the record is itself a list (count, then item offsets), and
	 * item selects within it.
	 */
	private static int getItemOffset(int record, int item) {
		int table = getRecordOffset(record, 1);
		if (item < readInt(table + 0)) {
			return readInt(table + (item << 2) + 4);
		}
		return -1;
	}

	/**
	 * Used both as the number of values an option row cycles through and, for list 0, as the
	 * number of teams.
	 */
	private static int getItemCount(int record) {
		return readInt(getRecordOffset(record, 1) + 0);
	}

	// returns the layout offset of the text cell, with the entry index in the high 16 bits
	private static int findFocusCell(int table) {
		int found = -1;
		int cell = 0;
		// Walks the per-column counts in bytes 6..9 of the screen table, numbering cells across
		// all columns. A cell of kind 1 records its column's layout (8-byte header, then 18 bytes
		// per column); a later match replaces an earlier one, and -1 means none.
		for (int row = 0; row < 4; row++) {
			int count = menuData[table + 6 + row] & 0xff;
			int k = 0;
			while (k < count) {
				if ((menuData[entryStart + (cell << 2) + 1] & 0xff) == 1) {
					// Example: cell 5 in column 1 with layout record at L gives (L + 8 + 18) | (5
					// << 16).
					found = getRecordOffset(menuData[table + 2] & 0xff, 4) + 8
							+ row * 18 | (cell << 16);
				}
				k++;
				cell++;
			}
		}
		return found;
	}

	/**
	 * Saves the cursor of the screen being left into its table at byte 5. Unless skipWrite is set,
	 * it records previous as this screen's back link at byte 4. The link is then read back as
	 * backScreen.
	 */
	public static void enterScreen(int screen, int previous) {
		int prevTable = getRecordOffset(previous, 2);
		// Runs before cursorRow is reset below, so the screen being left stores its real cursor.
		menuData[prevTable + 5] = (byte) cursorRow;
		int table = getRecordOffset(screen, 2);
		if (!skipWrite) {
			menuData[table + 4] = (byte) previous;
		}
		backScreen = menuData[table + 4];
		// Set before handleCommand and layoutRows, which both read currentRecord.
		currentRecord = screen;
		cursorRow = 0;
		scrollSteps = 0;
		topRow = 0;
		scrollY = 0;
		scrollX = 0;
		maxScroll = 0;
		int info = getRecordOffset(screen, 2);
		entryCount = menuData[info + 0] & 0xff;
		// Screen table: 18 header bytes, then entryCount 4-byte entries, then rowCount 4-byte
		// rows; with 3 entries the rows start at info + 30.
		entryStart = info + 18;
		rowCount = menuData[info + 1] & 0xff;
		rowsStart = info + 18 + entryCount * 4;
		focusRow = menuData[info + 3] & 0xff;
		int layout = getRecordOffset(menuData[info + 2] & 0xff, 4) + 8;
		wrapForward = true;
		showDividers = true;
		// The layout flag byte sits 4 bytes before the first column: bit 0 turns off cursor
		// wrapping and bit 1 hides row dividers and the indent.
		if ((menuData[layout - 4] & 1) != 0) {
			wrapForward = false;
		}
		if ((menuData[layout - 4] & 2) != 0) {
			showDividers = false;
		}
		focusEnd = layout + focusRow * 18;
		redrawCount = 1;
		// Cleared before seeding so any row not set by handleCommand starts at option 0.
		for (int k = 0; k < 100; k++) {
			menuValues[k] = 0;
		}
		// Values are seeded before measuring; layoutRows may then overwrite the first entries with
		// wrapped line lengths.
		handleCommand(screen, 2);
		layoutRows();
		skipWrite = false;
	}

	/**
	 * Measures the current screen: wraps the text cell if there is one, records each row's top
	 * offset and sets overflow when the text or the rows exceed their column. A row takes line
	 * height + 4, plus one more line for kind 4 rows that show their value under the label; line
	 * height 12 and kinds 3, 4, 3 give offsets 0, 16, 44 and a total of 60.
	 */
	private static void layoutRows() {
		overflow = 0;
		lineCount = 0;
		int focusCell = findFocusCell(getRecordOffset(currentRecord, 2));
		if (focusCell >= 0) {
			int cellIndex = focusCell >> 16;
			int layout = focusCell & 65535;
			wrapText(fonts[menuData[layout + 13]],
					getRecordOffset(menuData[entryStart + (cellIndex << 2) + 0] & 0xff,
							0), menuData[layout + 16] & 0xff);
			// Lines that fit the column, one pixel of spacing each: a 60-pixel column with
			// 12-pixel lines shows 4.
			int visibleLines = (menuData[layout + 17] & 0xff)
					/ (lineHeights[menuData[layout + 13]] + 1);
			if (lineCount > visibleLines) {
				overflow = 1;
			}
		}
		int height = 0;
		int widest = 0;
		byte fontIndex = menuData[focusEnd + 13];
		for (int row = 0; row < rowCount; row++) {
			int width = measureRecord(fonts[fontIndex],
					getRecordOffset(menuData[rowsStart + (row << 2) + 0] & 0xff,
							0));
			if (width > widest) {
				widest = width;
			}
			rowOffsets[row] = (short) height;
			if ((menuData[rowsStart + (row << 2) + 1] & 0xff) == 4) {
				height += lineHeights[fontIndex];
			}
			height += lineHeights[fontIndex] + 4;
		}
		// One pixel of slack is allowed before the rows count as overflowing.
		if (height > (menuData[focusEnd + 17] & 0xff) + 1) {
			overflow = 1;
		}
		maxWidth = widest;
		rowOffsets[rowCount] = (short) height;
	}

	/**
	 * Copies bytes into charBuffer one to one as chars 0..255, stopping early at a zero byte, and
	 * draws them; an empty result draws nothing. length must stay within charBuffer's 128 entries.
	 */
	private static void drawText(Graphics g, byte[] data, int start, int length,
			int x, int y, int anchor) {
		int k = 0;
		while (k < length) {
			if (data[start] == 0) {
				length = k;
				break;
			}
			charBuffer[k] = (char) (data[start] & 0xff);
			k++;
			start++;
		}
		if (length > 0) {
			g.drawChars(charBuffer, 0, length, x, y, anchor);
		}
	}

	private static void drawRecordText(Graphics g, int record, int x, int y,
			int anchor) {
		drawRecord(g, getRecordOffset(record, 0), x, y, anchor);
	}

	/**
	 * The record starts with a 2-byte little-endian length, then the text.
	 */
	private static void drawRecord(Graphics g, int offset, int x, int y,
			int anchor) {
		int length = (menuData[offset + 0] & 0xff)
				| ((menuData[offset + 1] & 0xff) << 8);
		drawText(g, menuData, offset + 2, length, x, y, anchor);
	}

	/**
	 * Same truncation at a zero byte as drawText, returning the width instead; charBuffer is
	 * overwritten, so it is scratch shared by all text helpers.
	 */
	private static int measureText(Font font, byte[] data, int start, int length) {
		int k = 0;
		while (k < length) {
			if (data[start] == 0) {
				length = k;
				break;
			}
			charBuffer[k] = (char) (data[start] & 0xff);
			k++;
			start++;
		}
		return font.charsWidth(charBuffer, 0, length);
	}

	private static int measureRecord(Font font, int offset) {
		int length = (menuData[offset + 0] & 0xff)
				| ((menuData[offset + 1] & 0xff) << 8);
		return measureText(font, menuData, offset + 2, length);
	}

	/**
	 * Draws a small triangle: each narrow column loses 2 pixels of height while moving down 1, so
	 * height 7 gives columns of 7, 5, 3 and 1 centred on one line. Step +1 points it right, -1
	 * left.
	 */
	private static void drawTick(Graphics g, int x, int y, int height, int step) {
		for (; height > 0; height -= 2) {
			g.drawRect(x, y, 1, height);
			x += step;
			y++;
		}
	}

	// splits the text into lines; line lengths go to menuValues, bit 16 marks a newline
	private static void wrapText(Font font, int offset, int width) {
		// Two pixels of the column width are kept as margin.
		width -= 2;
		int length = (menuData[offset + 0] & 0xff)
				| ((menuData[offset + 1] & 0xff) << 8);
		offset += 2;
		int lineStart = 0;
		int lastSpace = -1;
		int lines = 0;
		int force = 0;
		for (int pos = 0; pos < length; pos++) {
			char ch = (char) (menuData[offset + pos] & 0xff);
			// At each space, newline or final character the line copied into charBuffer so far is
			// measured: if it still fits, this position becomes the latest break candidate;
			// otherwise a break is forced.
			if (pos == length - 1 || ch == ' ' || ch == '\n') {
				int charsWidth = font.charsWidth(charBuffer, 0, pos - lineStart);
				if (pos == length - 1) {
					if (charsWidth >= width) {
						force = 1;
					}
				} else if (charsWidth < width) {
					lastSpace = pos;
				} else {
					force = 1;
				}
			}
			if (ch == '\n') {
				force = 1;
			}
			charBuffer[pos - lineStart] = ch;
			if (force != 0) {
				// With no fitting space, pos steps back until the characters up to it fit, so an
				// overlong word is split there.
				if (lastSpace == -1) {
					for (; font.charsWidth(charBuffer, 0,
							pos - lineStart + 1) >= width; pos--) {
					}
					lastSpace = pos;
				}
				// The stored length includes the break character: breaking "ab cd" at the space at
				// index 2 stores 3, and the next line starts at 3.
				menuValues[lines] = lastSpace - lineStart + 1;
				if (ch == '\n') {
					menuValues[lines] |= 65536;
				}
				lineStart = lastSpace + 1;
				// pos returns to the break; the loop increment then resumes right after it.
				pos = lastSpace;
				lines++;
				lastSpace = -1;
				force = 0;
			}
		}
		// Whatever follows the last break becomes the final line, without a newline flag.
		if (length - lineStart > 0) {
			menuValues[lines] = length - lineStart;
			lines++;
		}
		lineCount = lines;
	}

	/**
	 * Paints the whole screen once per request: background, then each layout column clipped to its
	 * rectangle with its fixed entries, then the selectable rows in column focusRow from topRow,
	 * then the overflow arrow and the two bottom labels. Entries go through drawItem first, and
	 * the default text, icon or wrapped text is drawn only when it returns 0.
	 */
	private static void drawScreen(Graphics g) {
		if (redrawCount > 0) {
			redrawCount--;
			int base = getRecordOffset(currentRecord, 2);
			g.setClip(0, 0, 128, 128);
			g.setColor(0);
			g.fillRect(0, 0, 128, 128);
			g.drawImage(backgroundImage, 0, 0, 20);
			int layout = getRecordOffset(menuData[base + 2] & 0xff, 4);
			int columnCount = readInt(layout);
			layout += 8;
			// Column whose fixed entries are shifted by scrollY.
			byte focusColumn = menuData[layout - 2];
			int entry = entryStart;
			int column = 0;
			while (column < columnCount) {
				int anchor = menuData[layout + 12] & 0xff;
				int fontIndex = menuData[layout + 13] & 0xff;
				int left = menuData[layout + 14] & 0xff;
				int top = menuData[layout + 15] & 0xff;
				int width = menuData[layout + 16] & 0xff;
				int height = menuData[layout + 17] & 0xff;
				g.setClip(left, top, width, height);
				// A negative background value leaves the column unfilled.
				int background = readInt(layout + 0);
				if (background >= 0) {
					g.setColor(background);
					g.fillRect(left, top, width, height);
				}
				g.setColor(readInt(layout + 4));
				g.setFont(fonts[fontIndex]);
				int textX = left;
				// Anchor 17 is top and horizontal centre, 24 top and right; any other value draws
				// from the left edge with a 1-pixel margin.
				if (anchor == 17) {
					textX += width >> 1;
				} else if (anchor == 24) {
					textX += width;
				} else {
					textX++;
				}
				int rowY = top + 1;
				int count = menuData[base + 6 + column] & 0xff;
				int drawX = textX - scrollX;
				int item = 0;
				while (item < count) {
					if (rowY > top + height) {
						overflow = 1;
					}
					// Skipped entries still advance the entry pointer below, so later cells stay
					// aligned with their data.
					if (column != focusColumn || item >= scrollY) {
						int kind = menuData[entry + 1] & 0xff;
						int imageIndex = menuData[entry + 2] & 0xff;
						int text = getRecordOffset(menuData[entry + 0] & 0xff, 0);
						int handled = drawItem(g, currentRecord, menuData[entry + 3]
								& 0xff, text, drawX, rowY, false);
						if (kind == 1) {
							if (handled == 0) {
								// Moves the text offset past the lines above scrollSteps by adding
								// their lengths with the newline flag masked off.
								for (int line = 0; line < scrollSteps; line++) {
									text += menuValues[line] & 65535;
								}
								int visible = height / (lineHeights[fontIndex] + 1);
								for (int line = scrollSteps; line < lineCount
										&& visible != 0; line++, visible--) {
									int length = menuValues[line];
									// A newline-ended line drops its last character so the newline
									// is not drawn.
									if ((length & 65536) != 0) {
										length = (length & 65535) - 1;
									}
									drawText(g, menuData, text + 2, length, drawX, rowY,
											anchor);
									text += menuValues[line] & 65535;
									rowY += lineHeights[fontIndex] + 1;
								}
							}
						} else if (kind == 2) {
							if (handled == 0) {
								g.drawImage(icons[imageIndex], drawX, rowY, anchor);
							}
						} else {
							if (handled == 0) {
								g.setColor(readInt(layout + 4));
								drawRecord(g, text, drawX, rowY, anchor);
							}
							// Only plain text entries advance rowY here; wrapped text advances per
							// line and icons do not advance it.
							rowY += lineHeights[fontIndex] + 1;
						}
					}
					item++;
					entry += 4;
				}
				if (column == focusRow) {
					if (showDividers) {
						// Leaves 14 pixels for the cursor triangle when dividers are shown.
						drawX += 14;
					}
					int rowEntry = rowsStart + (topRow << 2);
					int row = topRow;
					while (row < rowCount) {
						int rowKind = menuData[rowEntry + 1] & 0xff;
						int rowText = menuData[rowEntry + 0] & 0xff;
						int optionList = menuData[rowEntry + 2] & 0xff;
						int colorOffset;
						// The cursor row uses the colour at layout + 8 and gets a right-pointing
						// triangle 8 pixels left of the text.
						if (row == cursorRow) {
							g.setColor(14483456);
							colorOffset = 8;
							drawTick(g, drawX - 8, rowY + 4, 7, 1);
						} else {
							colorOffset = 4;
						}
						if (rowKind == 4) {
							int rowHeight = lineHeights[fontIndex] * 2;
						} else {
							int rowHeight = lineHeights[fontIndex];
						}
						if (showDividers) {
							g.drawImage(lineImage, 0, rowY - 1, 20);
						}
						if (drawItem(g, currentRecord, menuData[rowEntry + 3] & 0xff,
								rowText, drawX, rowY, row == cursorRow) == 0) {
							// Kinds 9 and 10 have no label of their own.
							if (rowKind != 9 && rowKind != 10) {
								g.setColor(readInt(layout + colorOffset));
								drawRecordText(g, rowText, drawX + 1, rowY + 1, anchor);
							}
						}
						if (rowKind == 4 || rowKind == 9) {
							if (rowKind == 4) {
								rowY += lineHeights[fontIndex];
							}
							g.setColor(readInt(layout + colorOffset));
							// The value is item menuValues[row] of the list named by byte 2.
							// valueWidth pads the text by one "x": a 30-pixel value with a 6-pixel
							// "x" gives 36, so the text centres at drawX + 19 and the triangles
							// sit at drawX and drawX + 37.
							int value = getItemOffset(optionList, menuValues[row]);
							int valueWidth = measureRecord(fonts[fontIndex], value)
									+ fonts[fontIndex].stringWidth("x");
							drawRecord(g, value, drawX + 1 + valueWidth / 2, rowY + 1, 17);
							g.setGrayScale(255);
							drawTick(g, drawX, rowY + (lineHeights[fontIndex] - 7) / 2, 7,
									-1);
							drawTick(g, drawX + valueWidth + 1, rowY
									+ (lineHeights[fontIndex] - 7) / 2, 7, 1);
						}
						g.setClip(left, top, width, height);
						rowY += lineHeights[fontIndex] + 4;
						// Drawing stops after the first row that starts below the column; further
						// rows appear only by moving topRow.
						if (rowY > top + height) {
							break;
						}
						row++;
						rowEntry += 4;
					}
				}
				column++;
				layout += 18;
			}
			g.setClip(0, 0, 128, 128);
			if (overflow != 0) {
				// With no horizontal scroll, only a 9-pixel strip at x 59..67 of the arrow image
				// shows.
				if (maxScroll == 0) {
					g.setClip(59, 0, 9, 128);
				}
				g.drawImage(arrowImage, 64, 128, 33);
				g.setClip(0, 0, 128, 128);
			}
			g.setColor(255, 255, 255);
			g.setFont(fonts[0]);
			for (int side = 0; side < 2; side++) {
				// Bottom labels come from byte 0 of the entries at bytes 10 and 14; a negative
				// byte means no label. Anchors 36 and 40 put them in the bottom-left and
				// bottom-right corners.
				byte label = menuData[base + 10 + (side << 2)];
				if (label >= 0) {
					if (side == 0) {
						drawRecordText(g, label, 1, 127, 36);
					} else {
						drawRecordText(g, label, 127, 127, 40);
					}
				}
			}
		}
	}

	/**
	 * Runs the 4-byte entry at offset: a negative kind does nothing, kind 8 stands for the row
	 * under the cursor, kind 3 navigates, and any other kind only runs its item handler and
	 * repaints. For navigation targetScreen is set first so handleInput and handleCommand phase 3
	 * can change it; enterScreen then goes to the final value and records screen as its back link.
	 */
	private static void activateItem(int screen, int offset) {
		byte kind = menuData[offset + 1];
		if (kind >= 0) {
			if (kind == 8) {
				offset = rowsStart + (cursorRow << 2);
				kind = menuData[offset + 1];
			}
			int item = menuData[offset + 3] & 0xff;
			if (kind == 3) {
				targetScreen = menuData[offset + 2];
				handleInput(screen, item, 0, 0);
				handleCommand(screen, 3);
				enterScreen(targetScreen, screen);
			} else {
				handleInput(screen, item, 0, 0);
				redrawCount = 1;
			}
		}
	}

	/**
	 * Handles one frame's key bits: 16 or 64 activates the bottom-left entry, 32 the bottom-right
	 * one, 1 and 2 are left and right, 4 and 8 up and down. A screen without rows scrolls instead,
	 * by pages for wrapped text or by the layout step for the scrollable column; a screen with
	 * rows steps option values on kinds 4 and 9 and moves the cursor.
	 */
	private static void handleKey(int key) {
		if (currentRecord == 22 && key != 0) {
			for (int seq = 0; seq < 3; seq++) {
				// A key matching the next expected one advances that sequence; any other key
				// resets only that sequence to 0. Reaching -1 toggles the cheat with the same
				// index.
				if (key == codeSequences[seq][codeProgress[seq]]) {
					codeProgress[seq]++;
					if (codeSequences[seq][codeProgress[seq]] < 0) {
						game.playSound(3);
						codeProgress[seq] = 0;
						game.cheatsEnabled[seq] = !game.cheatsEnabled[seq];
						// Cheat 0 shortens every match minute to 10 ms.
						if (game.cheatsEnabled[0]) {
							game.msPerMatchMinute = 10;
						} else {
							// Match time is the time option turned into milliseconds and scaled by
							// 1000/90. For example, lengthOption 1 gives 5 minutes: 5*60*256/90 = 853,
							// times 1000 is 853000, shifted right by 8 is 3332. The 256 factor
							// keeps a fraction through the integer divide.
							game.msPerMatchMinute = (((lengthOption << 1) + 3) * 60 * 256 / 90 * 1000) >> 8;
						}
						// Cheat 2 acts once and clears itself; cheats 0 and 1 stay
						// toggled.
						if (game.cheatsEnabled[1]) {
							for (int player = 0; player < 11; player++) {
								// Sets value [38] to 1 for all eleven players of the second side.
								game.playerStates[1][player][38] = 1;
							}
						}
						if (game.cheatsEnabled[2]) {
							game.cheatsEnabled[2] = false;
							// Sets team 0's value [8], and matchStats[0], to one more than team
							// 1's.
							matchStats[0] = game.teamState[0][8] = game.teamState[1][8] + 1;
							game.msPerMatchMinute = 10;
						}
					}
				} else {
					codeProgress[seq] = 0;
				}
			}
		}
		int table = getRecordOffset(currentRecord, 2);
		if ((key & 80) != 0) {
			activateItem(currentRecord, table + 10);
		}
		if ((key & 32) != 0) {
			activateItem(currentRecord, table + 14);
		}
		if (maxScroll > 0) {
			if ((key & 1) != 0) {
				// Pans 64 pixels at a time, clamped to 0..maxScroll.
				scrollX -= 64;
				if (scrollX < 0) {
					scrollX = 0;
				}
				redrawCount = 1;
			}
			if ((key & 2) != 0) {
				scrollX += 64;
				if (scrollX > maxScroll) {
					scrollX = maxScroll;
				}
				redrawCount = 1;
			}
		}
		if (rowCount == 0) {
			int focusCell = findFocusCell(table);
			if (focusCell >= 0) {
				int layout = focusCell & 65535;
				int page = (menuData[layout + 17] & 0xff)
						/ (lineHeights[menuData[layout + 13]] + 1);
				// Pages move by whole visible heights from 0, so scrollSteps stays a multiple of
				// page; a 60-pixel column with 12-pixel lines pages by 4 lines.
				if ((key & 4) != 0 && scrollSteps > 0) {
					scrollSteps -= page;
					redrawCount = 1;
				}
				if ((key & 8) != 0 && scrollSteps < lineCount - page) {
					scrollSteps += page;
					redrawCount = 1;
				}
			} else {
				int maxTop = 0;
				int layout = getRecordOffset(menuData[table + 2] & 0xff, 4);
				int columnCount = readInt(layout);
				layout += 8;
				byte step = menuData[layout - 3];
				byte focusColumn = menuData[layout - 2];
				int column = 0;
				while (column < columnCount) {
					int fontIndex = menuData[layout + 13] & 0xff;
					int height = menuData[layout + 17] & 0xff;
					int count = menuData[table + 6 + column] & 0xff;
					int totalHeight = count * (lineHeights[fontIndex] + 1);
					if (column == focusColumn) {
						// Highest first item that still fills the column: 20 items in 60 pixels
						// with 12-pixel lines gives 20 - 4 = 16.
						maxTop = count - height / (lineHeights[fontIndex] + 1);
						if (maxTop < 0) {
							maxTop = 0;
						}
					}
					column++;
					layout += 18;
				}
				if ((key & 4) != 0) {
					scrollY -= step;
					redrawCount = 1;
				}
				if ((key & 8) != 0) {
					scrollY += step;
					redrawCount = 1;
				}
				if (scrollY < 0) {
					scrollY = 0;
				}
				if (scrollY > maxTop) {
					scrollY = maxTop;
				}
			}
		} else {
			int rowEntry = rowsStart + (cursorRow << 2);
			if ((menuData[rowEntry + 1] & 0xff) == 4
					|| (menuData[rowEntry + 1] & 0xff) == 9) {
				// Option values wrap at both ends; phase 1 reports a step left and phase 4 a step
				// right, so handlers know the direction.
				int optionCount = getItemCount(menuData[rowEntry + 2] & 0xff);
				int item = menuData[rowEntry + 3] & 0xff;
				if ((key & 1) != 0) {
					menuValues[cursorRow]--;
					if (menuValues[cursorRow] < 0) {
						menuValues[cursorRow] = optionCount - 1;
					}
					handleInput(currentRecord, item, 1, menuValues[cursorRow]);
					redrawCount = 1;
				}
				if ((key & 2) != 0) {
					menuValues[cursorRow]++;
					if (menuValues[cursorRow] >= optionCount) {
						menuValues[cursorRow] = 0;
					}
					handleInput(currentRecord, item, 4, menuValues[cursorRow]);
					redrawCount = 1;
				}
			}
			int wrapUp;
			int wrapDown;
			// With wrapForward false both wrap targets become the row already at that end, so the
			// cursor clamps.
			if (wrapForward) {
				wrapUp = rowCount - 1;
				wrapDown = 0;
			} else {
				wrapUp = 0;
				wrapDown = rowCount - 1;
			}
			if ((key & 12) != 0) {
				if ((key & 4) != 0) {
					cursorRow--;
					if (cursorRow < 0) {
						cursorRow = wrapUp;
					}
				} else {
					cursorRow++;
					if (cursorRow > rowCount - 1) {
						cursorRow = wrapDown;
					}
				}
				if (cursorRow < topRow) {
					topRow = cursorRow;
				}
				// Advances topRow until the bottom of the cursor row, the next row's offset, lies
				// within the column height plus one pixel of topRow's top.
				while (rowOffsets[cursorRow + 1] - rowOffsets[topRow] > (menuData[focusEnd
						+ 17] & 0xff) + 1) {
					topRow++;
				}
				redrawCount = 1;
			}
		}
	}

	/**
	 * Frame entry: advances the random generator every frame, draws, then handles the key; a match
	 * start requested during key handling runs at the end of the same frame.
	 */
	public static void render(Graphics g, int key) {
		game.nextRandom();
		drawScreen(g);
		handleKey(key);
		if (repaintPending) {
			saveRecord(true);
		}
	}

	/**
	 * Sends the chosen pair to the match. When homeTeam differs from currentIndex, the away team
	 * goes first with swapped = 1; otherwise home then away with swapped = 0. The current
	 * formation and tactic are also written into currentIndex's team block.
	 */
	private static void saveRecord(boolean force) {
		int swapped;
		int first;
		int second;
		if (homeTeam != currentIndex) {
			swapped = 1;
			first = awayTeam;
			second = homeTeam;
		} else {
			swapped = 0;
			first = homeTeam;
			second = awayTeam;
		}
		int base = currentIndex * 307;
		recordData[base + 0] = (byte) formationChoice;
		recordData[base + 1] = (byte) tacticChoice;
		// The full reset only runs when starting a match, clearing matchStats, substitutions and playerCards
		// before setupMatch. With force false only the two teams are reloaded.
		if (force) {
			for (int k = 0; k < 14; k++) {
				matchStats[k] = 0;
			}
			for (int k = 0; k < 3; k++) {
				picks[k] = -1;
			}
			for (int k = 0; k < 15; k++) {
				playerCards[k] = 0;
			}
			pickCount = 0;
			game.needRestart = true;
			game.practicePending = matchType == 2;
			// Recomputes the minute length from lengthOption, replacing any value set by a cheat.
			game.msPerMatchMinute = (((lengthOption << 1) + 3) * 60 * 256 / 90 * 1000) >> 8;
			game.setupMatch(matchType, first, second, swapped);
			// Team codes come from list 1, the two half names from list 13 and the ten event
			// captions from list 12.
			readEntryInto(1, first, teamCodes[0]);
			readEntryInto(1, second, teamCodes[1]);
			for (int k = 0; k < 2; k++) {
				readEntryInto(13, k, halfNames[k]);
			}
			for (int k = 0; k < 10; k++) {
				readEntryInto(12, k, eventCaptions[k]);
			}
			// Match type 3 loads through screen 4 with loadReason 2 and pendingScreen 8; other
			// types load through screen 4 with pendingScreen 5.
			if (matchType == 3) {
				game.loadReason = 2;
				game.pendingScreen = 8;
				game.setScreen(4);
			} else {
				game.pendingScreen = 5;
				game.setScreen(4);
			}
		}
		// Both teams load in the order of the current lineup.
		game.loadTeam(recordData, first, lineup, 0, true);
		game.loadTeam(recordData, second, lineup, 1, true);
		// Cleared so render does not start the match again next frame.
		repaintPending = false;
	}

	/**
	 * Per-screen hooks keyed by screen number: phase 2 runs from enterScreen to seed menuValues
	 * and measure columns, phase 3 runs from activateItem before leaving, to commit the values. In
	 * phase 3 the targetScreen 7 check applies whatever the command is.
	 */
	private static void handleCommand(int command, int phase) {
		if (phase == 2) {
			if (command == 21) {
				// Percentages from two counts: 30 and 10 give 75 and 25. A total of 0 leaves the
				// old values.
				int total = matchStats[12] + matchStats[13];
				if (total > 0) {
					matchStats[10] = matchStats[12] * 100 / total;
					matchStats[11] = 100 - matchStats[10];
				}
			}
			if (command == 2) {
				menuValues[0] = soundOption;
				menuValues[1] = difficulty;
				menuValues[2] = lengthOption;
			}
			if (command == 10) {
				matchType = 1;
				// The two team pickers must differ; if they start equal they are reset to teams 0
				// and 1.
				if (menuValues[0] == menuValues[1]) {
					menuValues[0] = 0;
					menuValues[1] = 1;
				}
			}
			if (command == 3) {
				homeTeam = currentIndex = awayTeam = 0;
				matchType = 2;
			}
			if (command == 19) {
				menuValues[0] = formationChoice;
			}
			if (command == 20) {
				menuValues[0] = tacticChoice;
			}
			if (command == 11) {
				// No cup runs: the row starts at the first team, and only Start cup picks one.
				if (selectedTeam < 0) {
					return;
				}
				menuValues[0] = selectedTeam;
			}
			if (command == 17 || command == 18) {
				// Presets all 15 role slots to 10, the last palette index, before unpackFormBytes
				// writes the formation's roles.
				for (int k = 0; k < 15; k++) {
					rowTeams[k] = 10;
				}
				game.unpackFormBytes(formationChoice, rowTeams);
				selectedRow = -1;
				// Horizontal range is the width of the wide template minus the 128-pixel screen,
				// never negative.
				maxScroll = fonts[0].stringWidth(wideSample) - 128;
				if (maxScroll < 0) {
					maxScroll = 0;
				}
				if (command == 18) {
					measureColumns(fonts[0], wideSample);
				} else {
					measureColumns(fonts[0], nameSample);
				}
			}
			if (command == 16) {
				measureColumns(fonts[0], gridSample);
				// Six grid columns wide, less 108 visible pixels.
				maxScroll = columnWidths[0] * 6 - 108;
				if (maxScroll < 0) {
					maxScroll = 0;
				}
			}
			if (command == 12 || command == 13) {
				if (menuValues[0] == menuValues[1]) {
					menuValues[0] = 0;
					menuValues[1] = 1;
				}
			}
			if (command == 29 || command == 28) {
				if (command == 29) {
					int table = getRecordOffset(currentRecord, 2);
					// Sets column 0's entry count to pairCount*3 - 1, so 4 pairs give 11 entries.
					menuData[table + 6 + 0] = (byte) (pairCount * 3 - 1);
				}
				measureColumns(fonts[0], helpText);
			}
		}
		if (phase == 3) {
			// Options are committed and saved together when the options screen is left.
			if (command == 2) {
				soundOption = menuValues[0];
				difficulty = menuValues[1];
				lengthOption = menuValues[2];
				saveState();
			}
			if (command == 10) {
				currentIndex = homeTeam = menuValues[0];
				awayTeam = menuValues[1];
				// Single matches always start from the identity order.
				for (int k = 0; k < 16; k++) {
					defaultOrder[k] = (byte) k;
				}
				lineup = defaultOrder;
			}
			if (command == 19) {
				formationChoice = menuValues[0];
			}
			if (command == 20) {
				tacticChoice = menuValues[0];
			}
			// A new cup starts only when leaving for screen 6: the team's stored formation is
			// used, a fresh draw is shuffled, the cup line-up order is reset and round and stage
			// return to 0 before saving.
			if (command == 11 && targetScreen == 6) {
				int team = menuValues[0];
				lastTeamId = getItemCount(0);
				formationChoice = recordData[team * 307 + 0];
				tacticChoice = 0;
				selectedTeam = team;
				shuffleOrder();
				for (int k = 0; k < 16; k++) {
					slotOrder[k] = (byte) k;
				}
				round = stage = 0;
				saveState();
			}
			if (command == 12 || command == 13) {
				currentIndex = homeTeam = menuValues[0];
				awayTeam = menuValues[1];
			}
			// Continuing the cup: findStage loads the next fixture. If the team has none while
			// stages remain, the remaining rounds are simulated. Out after round 2 (round 2, stage
			// 2): maxStage stays 2, the loop plays round 3 at stage 2 and round 4 at stage 3,
			// ending at stage 4, and targetScreen becomes 9.
			if (targetScreen == 7) {
				homeTeam = currentIndex = selectedTeam;
				lineup = slotOrder;
				findStage(round);
				if (round == maxStage && stage < 4) {
					while (stage < 4) {
						maxStage++;
						buildMatches(round, maxStage);
						round = maxStage;
						stage++;
					}
					saveState();
				}
				if (round == maxStage) {
					targetScreen = 9;
				}
			}
		}
	}

	/**
	 * Item handler: phase 0 is activation, phases 1 and 4 are an option stepped left or right. In
	 * phase 0 the separate checks at the top can all apply, but only one branch of the final
	 * if/else chain runs.
	 */
	private static void handleInput(int screen, int item, int phase, int value) {
		if (phase == 0) {
			// Items 44..58 are line-up slots 0..14; on screen 18 no slot responds once three picks
			// are made.
			if (item >= 44
					&& item <= 58
					&& ((screen != 18 || pickCount < 3))) {
				int slot = item - 44;
				if (playerCards[lineup[slot]] < 2) {
					// A first press selects a slot, pressing it again deselects, and a second slot
					// swaps the two players; two bench slots (11..14) never swap with each other.
					if (selectedRow == slot) {
						selectedRow = -1;
					} else if (selectedRow == -1) {
						selectedRow = slot;
					} else if (slot < 11 || selectedRow < 11) {
						// pick is the bench slot involved, if any; on screen 18 each bench slot
						// can be used once and is logged in picks.
						int pick = -1;
						if (slot > 10) {
							pick = slot;
						}
						if (selectedRow > 10) {
							pick = selectedRow;
						}
						if (screen != 18 || pick < 0 || (picks[0] != pick && picks[1] != pick && picks[2] != pick)) {
							if (screen == 18 && pick >= 0) {
								picks[pickCount] = (byte) pick;
								pickCount++;
							}
							byte swap = lineup[slot];
							lineup[slot] = lineup[selectedRow];
							lineup[selectedRow] = swap;
							selectedRow = -1;
						}
					}
				}
			}
			if (item == 1 && selectedTeam >= 0) {
				targetScreen = 6;
			}
			// Ends a finished cup: the team is cleared and saved before returning to screen 1.
			if (item == 41 && phase == 0 && round == maxStage) {
				selectedTeam = -1;
				saveState();
				targetScreen = 1;
			}
			if (item >= 107 && item <= 116) {
				backScreen = 30;
				// Help item 107+n points screen 31's first entry at text record 32+n, so 110 shows
				// record 35, with screen 30 as the back target.
				int base = getRecordOffset(31, 2);
				menuData[base + 18 + 0] = (byte) (32 + (item - 107));
			}
			if (item >= 5 && item <= 8) {
				// Drill item 5+n selects drill n and points screen 32's first entry at text record
				// 42+n.
				game.drillIndex = item - 5;
				backScreen = 32;
				int base = getRecordOffset(32, 2);
				menuData[base + 18 + 0] = (byte) (42 + (item - 5));
			}
			if (item == 10) {
				targetScreen = backScreen;
				// Going back sets skipWrite so the target keeps its own back link.
				skipWrite = true;
			}
			if (screen == 14) {
				if (item == 22) {
					game.humanPlayers = 1;
				} else if (item == 23) {
					game.humanPlayers = 2;
				}
			}
			// Match starts only set repaintPending; render starts the match after this frame's key
			// handling.
			if (item == 21 || item == 17 || item == 117) {
				if (item == 117) {
					matchType = 2;
				} else if (item == 21) {
					matchType = 3;
				} else {
					matchType = 1;
				}
				repaintPending = true;
			} else if (item == 9) {
				saveState();
				game.setScreen(9);
			} else if (item == 71) {
				// force false reloads both teams without resetting match state.
				saveRecord(false);
				game.loadReason = 3;
				game.setScreen(4);
			} else if (item == 43) {
				skipWrite = true;
				targetScreen = backScreen;
			} else if (item == 72) {
				for (int k = 0; k < 15; k++) {
					playerCards[k] = 0;
				}
				game.loadReason = 7;
				game.clearAssets(true);
				targetScreen = 0;
			} else if (item == 11) {
				// The next cup match, or screen 15 when the selected team has no further round.
				if (round == maxStage) {
					targetScreen = 15;
				} else {
					matchType = 0;
					repaintPending = true;
				}
			}
		}
		if (phase == 1 || phase == 4) {
			if (item == 59 || item == 61) {
				if (item == 59) {
					formationChoice = menuValues[0];
				} else {
					tacticChoice = menuValues[0];
				}
			}
		}
		if (phase == 1) {
			// Turning sound on applies at once, before the screen is committed, and plays sound 2.
			if (item == 2 && menuValues[0] != 0) {
				soundOption = 1;
				game.playSound(2);
			}
			if (item == 19) {
				// Keeps the two team pickers distinct by stepping past the other one in the key's
				// direction, wrapping over the team count.
				while (menuValues[1] == menuValues[0]) {
					menuValues[1]--;
					if (menuValues[1] < 0) {
						menuValues[1] = getItemCount(0) - 1;
					}
				}
			} else if (item == 18) {
				while (menuValues[0] == menuValues[1]) {
					menuValues[0]--;
					if (menuValues[0] < 0) {
						menuValues[0] = getItemCount(0) - 1;
					}
				}
			}
		}
		if (phase == 4) {
			if (item == 2 && menuValues[0] != 0) {
				soundOption = 1;
				game.playSound(2);
			}
			if (item == 19) {
				while (menuValues[1] == menuValues[0]) {
					menuValues[1]++;
					if (menuValues[1] >= getItemCount(0)) {
						menuValues[1] = 0;
					}
				}
			} else if (item == 18) {
				while (menuValues[0] == menuValues[1]) {
					menuValues[0]++;
					if (menuValues[0] >= getItemCount(0)) {
						menuValues[0] = 0;
					}
				}
			}
		}
	}

	/**
	 * After the last stage, returns the team's place 0..3 from saveHeader[52..55]; -1 before that
	 * or when the team is not placed.
	 */
	private static int findSelectedIndex() {
		if (stage == 4) {
			int start = 52;
			for (int k = 0; k < 4; k++) {
				if (selectedTeam == saveHeader[start + k]) {
					return k;
				}
			}
		}
		return -1;
	}

	/**
	 * Draws special content for an entry's fourth byte at x, y and returns 1 when the caller must
	 * skip its default drawing, 0 otherwise.
	 */
	private static int drawItem(Graphics g, int record, int kind, int offset,
			int x, int y, boolean selected) {
		int handled = 0;
		switch (kind) {
		case 12:
			drawRecord(g, getItemOffset(2, rank), x, y, 17);
			handled = 1;
			break;
		case 13:
			drawRecord(g, getItemOffset(0, homeTeam & 255), x, y, 17);
			handled = 1;
			break;
		case 14:
			drawRecord(g, getItemOffset(0, awayTeam & 255), x, y, 17);
			handled = 1;
			break;
		case 15: {
			int textRecord;
			if (findSelectedIndex() >= 0) {
				textRecord = 29;
			} else {
				textRecord = 28;
			}
			drawRecord(g, getRecordOffset(textRecord, 0), x, y, 17);
			handled = 1;
			break;
		}
		case 16: {
			int index = findSelectedIndex();
			if (index >= 0) {
				drawRecord(g, getItemOffset(4, index), x, y, 17);
			}
			handled = 1;
			break;
		}
		case 42: {
			int columnX = x;
			for (int column = 0; column < 9; column++) {
				int anchor;
				if (column > 1) {
					anchor = 24;
				} else {
					anchor = 20;
				}
				drawRecord(g, getItemOffset(11, column), columnX + 1, y, anchor);
				columnX = x + columnWidths[column];
			}
			handled = 1;
			break;
		}
		case 60:
		case 62: {
			// Player positions are 16.16 fixed point; x is mirrored against 160 before scaling.
			game.layoutFormationPreview(formationChoice);
			game.unpackFormBytes(formationChoice, digitBuffer);
			int width = icons[1].getWidth();
			g.drawImage(icons[1], x, y, 17);
			x -= width / 2;
			for (int player = 0; player < 11; player++) {
				int px = 160 - (game.teamState[2][9 + player * 2 + 1] >> 16);
				int py = game.teamState[2][9 + player * 2 + 0] >> 16;
				if (player != 0 && kind == 62) {
					// Kind 62 previews the tactic: values 0..2 shift outfield players by -12, 0 or
					// +12; 3 shifts roles 9 and above by 12; 4 stretches vertically about y 48 by
					// 19/16 (80 becomes 86); 5 compresses by 3/4 (80 becomes 72).
					if (menuValues[0] < 3) {
						px += (menuValues[0] - 1) * 12;
					} else if (menuValues[0] == 3) {
						if (digitBuffer[player] >= 9) {
							px += 12;
						}
					} else if (menuValues[0] == 4) {
						py = ((py - 48) * 19 >> 4) + 48;
					} else if (menuValues[0] == 5) {
						py = ((py - 48) * 3 >> 2) + 48;
					}
				}
				// Scales by 220/256 and 132/256: px 100 becomes 85 and py 96 becomes 49.
				int sx = px * 220 >> 8;
				int sy = py * 132 >> 8;
				g.setColor(0);
				// A shadow square one pixel right and down, then the square in the role's palette
				// colour.
				g.fillRect(x + sx - 1 + 1, y + sy + 1, 6, 6);
				g.setColor(palette[digitBuffer[player]]);
				g.fillRect(x + sx - 1, y + sy, 6, 6);
			}
			handled = 1;
			break;
		}
		case 63: {
			// Half the width of "xxxx" in font 2 spaces the two team codes either side of x.
			int half = fonts[2].stringWidth(scoreSample) >> 1;
			int otherTeam;
			if (currentIndex == homeTeam) {
				otherTeam = awayTeam;
			} else {
				otherTeam = homeTeam;
			}
			drawRecord(g, getItemOffset(1, currentIndex), x - half, y, 24);
			drawRecord(g, getItemOffset(1, otherTeam), x + half, y, 20);
			break;
		}
		case 64:
			g.setColor(16772778);
			// A band across almost the full width; it returns 0 so the caller still draws the text
			// over it.
			g.fillRect(1, y, 126, lineHeights[2]);
			g.setGrayScale(255);
			break;
		}
		if (kind >= 44 && kind <= 58) {
			int slot = kind - 44;
			g
					.setColor(palette[rowTeams[slot]]);
			// Two fills leave a one-pixel gap after the role column.
			g.fillRect(x, y - 1, columnWidths[0] - 2, lineHeights[0] + 3);
			g.fillRect(x + columnWidths[0] - 1, y - 1, 640, lineHeights[0] + 3);
			y++;
			if (selected) {
				g.setColor(16768273);
			} else {
				g.setColor(16777215);
			}
			if (kind - 44 == selectedRow) {
				g.setGrayScale(0);
			}
			drawRecord(g, getItemOffset(10, rowTeams[slot]), x + 1, y, 20);
			// 307 bytes per team, 20 per player, after a 7-byte team header.
			int entry = currentIndex * 307 + lineup[slot] * 20 + 7;
			int nameWidth = measureText(fonts[0], recordData, entry, 16);
			drawText(g, recordData, entry, 16, x + columnWidths[0], y, 20);
			drawRecord(g, getItemOffset(10, recordData[entry + 19]), x
					+ columnWidths[1] + 1, y, 24);
			// Each stat byte holds two values, one per nibble, right-aligned in paired columns:
			// 0x7A shows 7 and 10. Columns starting past x 160 are skipped.
			for (int stat = 0; stat < 3 && x + columnWidths[stat * 2 + 2] <= 160; stat++) {
				int highLength = formatNumber(recordData[entry + 16 + stat] >> 4 & 15, 0, 2,
						false, false);
				drawText(g, textBuffer, 0, highLength, x + columnWidths[stat * 2 + 2], y,
						24);
				int lowLength = formatNumber(recordData[entry + 16 + stat] & 15, 0, 2,
						false, false);
				drawText(g, textBuffer, 0, lowLength, x + columnWidths[stat * 2 + 3], y,
						24);
			}
			// A card marker sits just after the player's name.
			byte flag = playerCards[lineup[slot]];
			if (flag != 0) {
				if (flag == 1) {
					g.setColor(16776960);
				} else {
					g.setColor(16711680);
				}
				g.fillRect(x + columnWidths[0] + nameWidth + 1, y, (lineHeights[0] - 2) * 3 >> 2,
						lineHeights[0] - 1);
			}
			return 1;
		}
		if (kind == 40) {
			// knockout bracket
			int boxWidth = columnWidths[0] - 12;
			int boxHeight = lineHeights[0] + 2;
			x++;
			for (int level = 0; level < 4; level++) {
				// teamPos walks saveHeader two ids per match while boxY steps by the spacing.
				// Level 0 boxes start 0, 3, 6 box heights down and are 2 tall; level 1 starts 1.5
				// down, so its first box centres at 2.5, midway between the first two level-0
				// centres at 1 and 4.
				int teamPos = gridLayout[level * 4 + 3];
				int boxY = -scrollY * (lineHeights[0] + 2) + (gridLayout[level * 4 + 1] * boxHeight >> 1) + 1;
				for (int match = 0; match < gridLayout[level * 4 + 0]; match++) {
					g.setGrayScale(64);
					x += 2;
					boxY += 2;
					// Two passes draw the box once one pixel right and down in grey, then at x,
					// boxY in colour; x and boxY end where they started.
					for (int pass = 0; pass < 2; pass++) {
						x--;
						boxY--;
						g.fillRect(x, boxY, boxWidth, boxHeight << 1);
						if (level != 0) {
							g.drawLine(x, boxY + boxHeight, x - (boxWidth >> 2), boxY + boxHeight);
							g.drawLine(x - (boxWidth >> 2), boxY + boxHeight
									- (gridLayout[(level - 1) * 4 + 2] * boxHeight >> 1), x
									- (boxWidth >> 2), boxY + boxHeight
									+ (gridLayout[(level - 1) * 4 + 2] * boxHeight >> 1));
						}
						if (level != 3) {
							g.drawLine(x + boxWidth, boxY + boxHeight, x + boxWidth + (boxWidth >> 2), boxY + boxHeight);
						}
						g
								.setColor(10066176);
					}
					// Team names appear once stage reaches the level.
					if (stage >= level) {
						g.setGrayScale(255);
						drawRecord(g, getItemOffset(0, saveHeader[teamPos] & 255), x + 1,
								boxY + 1, 20);
						drawRecord(g, getItemOffset(0, saveHeader[teamPos + 1] & 255), x + 1,
								boxY + 1 + boxHeight, 20);
					}
					teamPos += 2;
					boxY += gridLayout[level * 4 + 2] * boxHeight;
				}
				x += boxWidth + (boxWidth >> 1);
			}
			int labelX = x - (boxWidth >> 1);
			int labelY = -scrollY * (lineHeights[0] + 2) + (gridLayout[13] * boxHeight >> 1) + 1 - boxHeight / 2;
			int start = 52;
			// Three label lines from list 3, each followed after stage 4 by the team in that final
			// place.
			for (int line = 0; line < 3; line++) {
				int length = copyString(menuData, getItemOffset(3, line), 0, true);
				if (stage >= 4) {
					int name = getItemOffset(0, saveHeader[start + line]);
					length = copyString(menuData, name, length, true);
				}
				g.setGrayScale(255);
				drawText(g, textBuffer, 0, length, labelX + 4, labelY + boxHeight * line, 20);
			}
			return 1;
		}
		if (kind >= 75 && kind <= 106) {
			// Kind 75+n reads roundResults[2n], so consecutive kinds alternate sides: kind 77
			// shows the first team of pair 1.
			int pos = (kind - 75) << 1;
			drawRecord(g, getItemOffset(0, roundResults[pos + 0]), x, y, 20);
			int length = formatNumber(roundResults[pos + 1], 0, 2, false, false);
			drawText(g, textBuffer, 0, length, x + columnWidths[0], y, 20);
			handled = 1;
		}
		if (kind >= 65 && kind <= 70) {
			// Kinds 65..70 show matchStats pairs 0..5 across two half-width bands; kind 70 shows
			// [10] and [11] with a percent sign.
			g.setColor(8388608);
			g.fillRect(1, y, 63, lineHeights[2]);
			g.setColor(128);
			g.fillRect(65, y, 63, lineHeights[2]);
			g.setGrayScale(255);
			int half = fonts[2].stringWidth(scoreSample) >> 1;
			int pos = (kind - 65) << 1;
			int leftLength = formatNumber(matchStats[pos + 0], 0, 3, false, false);
			if (kind == 70) {
				textBuffer[leftLength] = '%';
				leftLength++;
			}
			drawText(g, textBuffer, 0, leftLength, x - half, y, 24);
			int rightLength = formatNumber(matchStats[pos + 1], 0, 3, false, false);
			if (kind == 70) {
				textBuffer[rightLength] = '%';
				rightLength++;
			}
			drawText(g, textBuffer, 0, rightLength, x + half, y, 20);
			return 1;
		}
		if (kind >= 73 && kind <= 74) {
			int team;
			if (kind == 73) {
				team = homeTeam;
			} else {
				team = awayTeam;
			}
			drawRecord(g, getItemOffset(0, team), x, y, 20);
			// Kind 73 shows matchStats[0] beside homeTeam, kind 74 matchStats[1] beside awayTeam.
			int length = formatNumber(matchStats[kind - 73], 0, 2, false, false);
			drawText(g, textBuffer, 0, length, x + columnWidths[0], y, 20);
			handled = 1;
		}
		return handled;
	}

	/**
	 * Writes value into textBuffer at offset as zero-terminated decimal and returns the end index,
	 * the length when offset is 0. Only the lowest digits are kept and leading zeros dropped
	 * unless forceZeros, but the last digit always prints: 7 gives "7", 0 gives "0", 123 with 2
	 * digits gives "23", -5 gives "-5". digitBuffer is scratch shared with the formation preview.
	 */
	private static int formatNumber(int value, int offset, int digits,
			boolean space, boolean forceZeros) {
		if (value < 0) {
			textBuffer[offset++] = '-';
			value = -value;
		}
		for (int k = 0; k < digits; k++) {
			digitBuffer[digits - 1 - k] = (byte) (value % 10);
			value /= 10;
		}
		for (int k = 0; k < digits; k++) {
			if (forceZeros || digitBuffer[k] > 0 || k == digits - 1) {
				textBuffer[offset++] = (byte) (digitBuffer[k] + 48);
				forceZeros = true;
			}
		}
		if (space) {
			textBuffer[offset++] = ' ';
		}
		textBuffer[offset] = 0;
		return offset;
	}

	/**
	 * Appends a length-prefixed record to textBuffer at dst, with an optional space and a
	 * terminator, and returns the new end so calls can be chained; the total must stay below
	 * textBuffer's 32 bytes.
	 */
	private static int copyString(byte[] src, int srcOffset, int dst,
			boolean space) {
		int length = (src[srcOffset + 0] & 0xff)
				| ((src[srcOffset + 1] & 0xff) << 8);
		srcOffset += 2;
		int k = 0;
		while (k < length) {
			textBuffer[dst] = src[srcOffset];
			k++;
			dst++;
			srcOffset++;
		}
		if (space) {
			textBuffer[dst++] = ' ';
		}
		textBuffer[dst] = 0;
		return dst;
	}

	/**
	 * The save record is big-endian, unlike readInt's little-endian menu data.
	 */
	private static int readBigEndianInt(byte[] data, int offset) {
		return ((data[offset + 0] & 0xff) << 24)
				| ((data[offset + 1] & 0xff) << 16)
				| ((data[offset + 2] & 0xff) << 8)
				| ((data[offset + 3] << 0) & 0xff);
	}

	private static void writeBigEndianInt(byte[] data, int offset, int value) {
		data[offset + 0] = (byte) ((value >> 24) & 0xff);
		data[offset + 1] = (byte) ((value >> 16) & 0xff);
		data[offset + 2] = (byte) ((value >> 8) & 0xff);
		data[offset + 3] = (byte) ((value >> 0) & 0xff);
	}

	// league state is stored from byte 704 of the single 1024-byte record
	private static int loadSave() {
		RecordStore store = null;
		int status = 0;
		try {
			// Opens without creating, so with no store this throws and the constructor's defaults
			// stay. The first enumerated record is read.
			store = RecordStore.openRecordStore("eafifa05", false);
			byte[] data = new byte[1024];
			store.getRecord(store.enumerateRecords(null, null, false)
					.nextRecordId(), data, 0);
			// Layout: 15 line-up bytes, the 56-byte draw, 32 unused bytes, nine ints, then four
			// best scores, ending at byte 859; saveState must keep the same offsets.
			int pos = 704;
			System.arraycopy(data, pos, slotOrder, 0, 15);
			pos += 15;
			System.arraycopy(data, pos, saveHeader, 0, 56);
			pos += 56;
			pos += 32;
			selectedTeam = readBigEndianInt(data, pos + 0);
			lastTeamId = readBigEndianInt(data, pos + 4);
			round = readBigEndianInt(data, pos + 8);
			formationChoice = readBigEndianInt(data, pos + 12);
			tacticChoice = readBigEndianInt(data, pos + 16);
			stage = readBigEndianInt(data, pos + 20);
			lengthOption = readBigEndianInt(data, pos + 24);
			soundOption = readBigEndianInt(data, pos + 28);
			difficulty = readBigEndianInt(data, pos + 32);
			pos += 36;
			int k = 0;
			while (k < 4) {
				game.bestScores[k] = readBigEndianInt(data, pos);
				k++;
				pos += 4;
			}
		} catch (Exception e) {
		}
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
			// Returns 1 whenever the store opened, even if reading the record failed.
			return 1;
		}
		return 0;
	}

	/**
	 * Rebuilds the whole 1024-byte record and replaces the store, so it always holds one record,
	 * the one loadSave reads. Bytes outside the league range are written as zero, and errors are
	 * swallowed.
	 */
	private static void saveState() {
		RecordStore store = null;
		System.gc();
		byte[] data = new byte[1024];
		int pos = 704;
		System.arraycopy(slotOrder, 0, data, pos, 15);
		pos += 15;
		System.arraycopy(saveHeader, 0, data, pos, 56);
		pos += 56;
		pos += 32;
		writeBigEndianInt(data, pos + 0, selectedTeam);
		writeBigEndianInt(data, pos + 4, lastTeamId);
		writeBigEndianInt(data, pos + 8, round);
		writeBigEndianInt(data, pos + 12, formationChoice);
		writeBigEndianInt(data, pos + 16, tacticChoice);
		writeBigEndianInt(data, pos + 20, stage);
		writeBigEndianInt(data, pos + 24, lengthOption);
		writeBigEndianInt(data, pos + 28, soundOption);
		writeBigEndianInt(data, pos + 32, difficulty);
		pos += 36;
		int k = 0;
		while (k < 4) {
			writeBigEndianInt(data, pos, game.bestScores[k]);
			k++;
			pos += 4;
		}
		try {
			RecordStore.deleteRecordStore("eafifa05");
		} catch (Exception e) {
		}
		try {
			store = RecordStore.openRecordStore("eafifa05", true);
			store.addRecord(data, 0, 1024);
		} catch (Exception e) {
		}
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Width templates for measureColumns: "x" is padding and each run of other characters starts a
	 * column.
	 */
	private static String nameSample = "xxx8txxxxxxxxxxxxxxxx88x88x88x88x88x88x88";
	private static String wideSample = "xxx8txxxxxxxxxxxxxxxxx88x88x88x88x88x88x88";
	private static String gridSample = "xxxxxxxxxxxxxx8";
	private static String spareSample = "xxxxxxxxxxxxx88888i";
	private static String helpText = "xxxxxxxxxxxxx88x";
	private static String scoreSample = "xxxx";
	private static int currentRecord;
	/**
	 * Colours indexed by the role values from unpackFormBytes; index 10 is the preset for unfilled
	 * line-up slots.
	 */
	private static int[] palette = { 8869512, 6060943, 6060943, 6060943,
			10325868, 10325868, 10325868, 8483686, 8483686, 8483686, 6723187 };

	/**
	 * Draws a player name at the bottom-left; length counts the terminator as well.
	 */
	public static void drawTextLine(Graphics g, int lineIndex) {
		int length = 0;
		while (playerNames[lineIndex][length++] != 0) {
		}
		game.drawText(g, playerNames[lineIndex], 0, length, 2, 128 - game.fontData[269], 20);
	}

	/**
	 * Power bar in the bottom-right corner: a two-part background, then a fill for kickPower, or
	 * for passPower when kickPower is 5 or less, scaled to 30 pixels for 70 units in 16.16 fixed
	 * point, so 35 gives 15 pixels. Values of 5 or less draw no fill.
	 */
	public static void drawProgress(Graphics g) {
		g.setClip(93, 118, 32, 8);
		g.setColor(657930);
		g.fillRect(93, 118, 32, 8);
		g.setColor(5723571);
		g.fillRect(94, 119, 13, 6);
		g.setColor(16564224);
		g.fillRect(107, 119, 17, 6);
		if (game.kickPower > 5) {
			g.setColor(16725261);
			g.fillRect(94, 119, 30 * ((game.kickPower << 16) / 70) >> 16, 6);
		} else if (game.passPower > 5) {
			g.setColor(16725261);
			g.fillRect(94, 119, 30 * ((game.passPower << 16) / 70) >> 16, 6);
		}
	}

	/**
	 * Draws halfNames[index] centred on screen; when count is above 1 and row is below 15 the
	 * second name is used.
	 */
	public static void drawNameCard(Graphics g, int index, int count, int row) {
		if (count > 1 && row < 15) {
			index = 1;
		}
		game.drawText(g, halfNames[index], 1, halfNames[index][0] & 0xff, 64, 64, 17);
	}

	/**
	 * Returns from a match to the menus. For a cup match buildMatches scores the round just played
	 * before stage advances, then results screen 21 backs onto 29 when pairs were produced, else
	 * 7; other match types go to 28, 3 or 21. State is then saved.
	 */
	public static void finishMatch() {
		for (int k = 0; k < 15; k++) {
			playerCards[k] = 0;
		}
		skipWrite = false;
		if (matchType == 0) {
			if (buildMatches(round, maxStage) > 0) {
				enterScreen(21, 29);
			} else {
				enterScreen(21, 7);
			}
			round = maxStage;
			stage++;
		} else if (matchType == 3) {
			enterScreen(28, 0);
		} else if (matchType == 2) {
			enterScreen(3, 0);
		} else {
			enterScreen(21, 0);
		}
		saveState();
		saveState();
	}

	/**
	 * Plays every round numbered from+1 to to. The selected team's pair takes its result from
	 * matchStats[0..1]; other pairs are simulated. Each result is written to roundResults as four bytes
	 * (team, goals, team, goals), so kinds 75..106 can list them. Returns the number of pairs
	 * written.
	 */
	private static int buildMatches(int from, int to) {
		int writeIndex;
		// The write position is picked by stage before any round runs, so stage must still hold
		// the stage being played. finishMatch increments it only afterwards.
		switch (stage) {
		case 1:
			writeIndex = 44;
			break;
		case 2:
			writeIndex = 48;
			break;
		case 3:
			writeIndex = 52;
			break;
		default:
			writeIndex = 36;
			break;
		}
		int out = 0;
		// Scans every round descriptor; only rounds after from up to to are played, so from 1 and
		// to 2 plays round 2 only.
		int count = saveHeader[0] & 0xff;
		for (int roundIndex = 0; roundIndex < count; roundIndex++) {
			int roundNumber = roundIndex + 1;
			if (roundNumber > from && roundNumber <= to) {
				int pairsStart = saveHeader[(roundIndex << 2) + 6] & 0xff;
				// High nibble of the descriptor's second byte: -128 >> 4 & 15 gives 8.
				int pairs = saveHeader[5 + (roundIndex << 2)] >> 4 & 15;
				int pair = 0;
				int pos = pairsStart;
				while (pair < pairs) {
					if (saveHeader[pos + 0] == selectedTeam || saveHeader[pos + 1] == selectedTeam) {
						roundResults[out + 0] = saveHeader[pos + 0];
						roundResults[out + 2] = saveHeader[pos + 1];
						int side;
						if (saveHeader[pos + 0] == selectedTeam) {
							side = 0;
						} else {
							side = 1;
						}
						roundResults[out + 1] = (byte) matchStats[side];
						roundResults[out + 3] = (byte) matchStats[side ^ 1];
					} else {
						simulateMatch(saveHeader[pos + 0], saveHeader[pos + 1], out);
					}
					int winner = out + 0;
					int loser = out + 2;
					// Equal scores advance the first team; simulated matches never end level.
					if (roundResults[out + 1] < roundResults[out + 3]) {
						winner = out + 2;
						loser = out + 0;
					}
					// Winners fill the next round's ids in order. At stage 2 the loser also goes
					// two bytes on, forming the play-off pair at 50..51; at stage 3 winner and
					// loser go side by side into 52..55 as the final places.
					saveHeader[writeIndex] = roundResults[winner];
					if (stage == 3) {
						writeIndex++;
						saveHeader[writeIndex] = roundResults[loser];
					}
					if (stage == 2) {
						saveHeader[writeIndex + 2] = roundResults[loser];
					}
					writeIndex++;
					out += 4;
					pair++;
					pos += 2;
				}
			}
		}
		pairCount = out >> 2;
		return pairCount;
	}

	/**
	 * Plays a random match on the five ratings. Each half starts with side equal to the half
	 * number in zone 2 and runs 7 to 14 steps. A step is won when rating plus 2..9 reaches the
	 * defender's rating at zone 4-zone plus 0..7; moving past zone 4 scores if a random byte
	 * exceeds 64, and the ball changes sides. A lost step hands over in the mirrored zone, at
	 * least 1; a level score gets one extra goal decided on the zone-4 ratings.
	 */
	private static void simulateMatch(int teamA, int teamB, int offset) {
		roundResults[offset + 0] = (byte) teamA;
		roundResults[offset + 1] = 0;
		roundResults[offset + 2] = (byte) teamB;
		roundResults[offset + 3] = 0;
		for (int k = 0; k < 5; k++) {
			teamRatings[0][k] = recordData[teamA * 307 + 2 + k];
			teamRatings[1][k] = recordData[teamB * 307 + 2 + k];
		}
		int rounds = 7 + (game.nextRandom() & 7);
		for (int half = 0; half < 2; half++) {
			int side = half;
			int zone = 2;
			for (int step = 0; step < rounds; step++) {
				int attack = teamRatings[side][zone];
				int attackRoll = attack + (game.nextRandom() >> 7 & 7) + 2;
				int defence = teamRatings[side ^ 1][4 - zone];
				if (attackRoll >= defence + (game.nextRandom() & 7)) {
					if (++zone == 5) {
						if ((game.nextRandom() >> 9 & 255) > 64) {
							roundResults[offset + (side << 1) + 1]++;
							zone = 2;
						} else {
							zone = 1;
						}
						side ^= 1;
					}
				} else {
					side ^= 1;
					zone = 4 - zone;
					if (zone <= 0) {
						zone = 1;
					}
				}
			}
		}
		if (roundResults[offset + 1] == roundResults[offset + 3]) {
			int homeFinish = teamRatings[0][4];
			int homeRoll = homeFinish + (game.nextRandom() >> 7 & 7);
			int awayFinish = teamRatings[1][4];
			if (homeRoll > awayFinish + (game.nextRandom() & 7)) {
				roundResults[offset + 1]++;
			} else {
				roundResults[offset + 3]++;
			}
		}
	}
	/**
	 * Looks for the selected team in round r+1: if found, homeTeam and awayTeam become that pair
	 * and r+1 is returned and kept in maxStage; otherwise maxStage stays r. rank starts at stage
	 * and gains 1 for the second pair of round 4, the play-off.
	 */
	private static int findStage(int r) {
		int result = r;
		int count = saveHeader[0] & 0xff;
		rank = stage;
		for (int roundIndex = 0; roundIndex < count; roundIndex++) {
			int roundNumber = roundIndex + 1;
			if (roundNumber == r + 1) {
				int pairsStart = saveHeader[(roundIndex << 2) + 6] & 0xff;
				int pairs = saveHeader[5 + (roundIndex << 2)] >> 4 & 15;
				int found = 0;
				int pair = 0;
				int pos = pairsStart;
				while (pair < pairs) {
					if (saveHeader[pos + 0] == selectedTeam || saveHeader[pos + 1] == selectedTeam) {
						homeTeam = saveHeader[pos + 0] & 0xff;
						awayTeam = saveHeader[pos + 1] & 0xff;
						if (stage == 3 && pair != 0) {
							rank++;
						}
						found = 1;
					}
					pair++;
					pos += 2;
				}
				if (found != 0) {
					result = roundNumber;
					break;
				}
			}
		}
		maxStage = result;
		return result;
	}

	// column x positions are taken where each run of non-'x' characters starts
	private static void measureColumns(Font font, String layout) {
		int column = 0;
		int inField = 0;
		for (int k = 0; k < layout.length(); k++) {
			if (layout.charAt(k) != 'x') {
				if (inField == 0) {
					// For "xxx8t..." the first width is that of "xxx"; columnWidths holds at most
					// 10 columns.
					columnWidths[column++] = font.substringWidth(layout, 0, k);
					inField = 1;
				}
			} else {
				inField = 0;
			}
		}
	}
}
