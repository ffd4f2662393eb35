/*
 * Collects the menu's text records, string lists, layouts and screen records in static tables
 * while write() runs, then serializes them into /menu.bin through menu(), and also writes the team
 * file from league() and flat-colour menu images. The helpers t, e, go, opt and key turn labels
 * into text-record numbers as screens are declared, so every record number is fixed before menu()
 * lays out the bytes. menu() appends to one shared buffer at pos, with a string pool that stores
 * each distinct string once. The tables only grow, so menu() must run after every layout() and
 * screen() call.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes the menu data that LeagueScreen reads (/menu.bin), the sixteen teams (/league4.bin) and
 * the menu art. /menu.bin is little-endian: a key count, then (key, offset) pairs; each key's table
 * is a count and offsets. Key 0: text records (u16 length, bytes). Key 1: lists (count, string
 * offsets). Key 2: screens. Key 4: layouts.
 */
public class MenuData {

    static final int WHITE = 0xFFFFFF, YELLOW = 0xFFE000, NONE = -1;
    // Layouts, by index.
    static final int MAIN = 0, LIST = 1, PAGE = 2, INFO = 3, RESULT = 4, STATS = 5, RESULTS = 6,
            BRACKET = 7, SQUAD = 8, PITCH = 9;
    // Lists, by index (the numbers LeagueScreen reads).
    static final int TEAMS = 0, SOUND = 5, LEVEL = 6, LENGTH = 7, FORMATIONS = 8, TACTICS = 9;

    /**
     * Indexed by text-record number; a null slot is free for t() to claim, and menu() writes it as
     * an empty string.
     */
    static List<String> texts = new ArrayList<String>();
    /**
     * Each list's position is its list number, so the add order in write() must match TEAMS, SOUND
     * and the other list constants.
     */
    static List<String[]> lists = new ArrayList<String[]>();
    /**
     * Each layout's position is its layout number, so the layout() calls must run in the order
     * MAIN, LIST, PAGE and so on up to PITCH.
     */
    static List<int[]> layouts = new ArrayList<int[]>();
    /**
     * Indexed by screen id, 0..32; screen() fills a slot, and menu() points each slot left empty
     * at screen 0's record.
     */
    static byte[][] screens = new byte[33][];

    /**
     * List 0; codes below is list 1 and keeps the same order, one three-letter code per team.
     */
    static String[] teams = { "Skyport City", "Hornet Town", "Greenvale", "Ashford Utd",
        "Blackmoor", "Westbrook", "Lakeside", "Fernhill", "Ravenport", "Stonebridge", "Oakridge",
        "Redmarsh", "Northgate", "Ironvale", "Kingsbury", "Seabright" };
    static String[] codes = { "SKY", "HOR", "GRE", "ASH", "BLM", "WES", "LAK", "FER", "RAV",
        "STO", "OAK", "RED", "NOR", "IRO", "KIN", "SEA" };
    static String[] topics = { "Controls", "Passing", "Shooting", "Defending", "Set pieces",
        "Cards", "Pausing", "Friendly", "Cup", "Shoot-out" };
    static String[] drills = { "Slalom", "Shooting", "Wing run", "Keep ball" };

    static void write() throws IOException {
        // Reserves records 0..45 so the fixed numbers set below exist; t() then fills the
        // remaining null slots from 0 upward before it appends.
        for (int i = 0; i < 46; i++) {
            texts.add(null);
        }
        // Text records that LeagueScreen names by number: 28 and 29 (cup over), 32..41 (help
        // pages), 42..45 (drill pages).
        texts.set(28, "You are out of the cup.");
        texts.set(29, "Your team finished:");
        String[] help = {
            "Move with 2, 4, 6 and 8 or the arrows; 1, 3, 7 and 9 move on the diagonals. 5 or "
                + "fire passes and * shoots. The left soft key pauses the match.",
            "Press 5 to pass. Dots on the pitch show the targets: short, through, long and wide. "
                + "Face the way you want the ball to go before you pass.",
            "Hold * to fill the power bar at the bottom right, then let go to shoot. Aim with "
                + "the direction keys. Too much power sends the ball over the bar.",
            "Without the ball, 5 switches to the player nearest the ball. Close down the man on "
                + "the ball to win it back, but a clumsy tackle gives away a foul.",
            "Throw-ins, corners, goal kicks and free kicks restart play. Aim and pass as usual. "
                + "A foul in the box gives a penalty.",
            "A bad foul earns a yellow card. A second one is a red card and the player is sent "
                + "off. Booked players are marked in the line-up.",
            "Press the left soft key in a match to pause. You can make up to three "
                + "substitutions, change formation or tactics, or quit.",
            "Pick a home and an away team, set the line-up, formation and tactics, then kick "
                + "off. The statistics show at full time.",
            "Choose a team for a sixteen team knockout cup. Play each round while the other "
                + "ties are simulated. A draw goes to extra time and penalties. Progress is saved.",
            "One or two players take penalties. Aim with the arrows and set the power. Five "
                + "kicks each, then sudden death." };
        // Help page i becomes record 32 + i, so help[0] is 32 and help[9] is 41.
        for (int i = 0; i < 10; i++) {
            texts.set(32 + i, help[i]);
        }
        texts.set(42, "Weave through the markers, out and back, lap after lap, then run home "
            + "over the start line. Your best time is saved.");
        texts.set(43, "Dribble out through the markers, shoot at goal, and run back for the next "
            + "ball. The fourth goal ends the drill. Beat your best time.");
        texts.set(44, "Take the ball down the wing past the markers and cross it; press 5 again "
            + "to head it in. The fourth goal ends the drill. Beat your best time.");
        texts.set(45, "Pass the ball round the circle and keep it from the defender until the "
            + "clock runs out. Your best time is kept.");

        // Add order sets the list numbers: teams 0, codes 1, Off/On 5, levels 6, lengths 7,
        // formations 8, tactics 9, positions 10.
        lists.add(teams);
        lists.add(codes);
        lists.add(new String[] { "Round of 16", "Quarter-final", "Semi-final", "Final",
            "Third place" });
        lists.add(new String[] { "Winner:", "Runner-up:", "Third:" });
        lists.add(new String[] { "Champions!", "Runners-up", "Third place", "Fourth place" });
        lists.add(new String[] { "Off", "On" });
        lists.add(new String[] { "Easy", "Normal", "Hard" });
        lists.add(new String[] { "3 minutes", "5 minutes", "7 minutes" });
        lists.add(new String[] { "4-4-2", "4-3-3", "3-5-2", "5-3-2", "4-5-1", "3-4-3",
            "4-2-4" });
        lists.add(new String[] { "Defensive", "Balanced", "Attacking", "Long ball", "Wide",
            "Narrow" });
        lists.add(new String[] { "GK", "LB", "CB", "RB", "LM", "CM", "RM", "LF", "RF", "ST",
            "SUB" });
        lists.add(new String[] { "Pos", "Name", "Pl", "Ct", "Sh", "St", "Sp", "Tk", "Hd" });
        lists.add(new String[] { "THROW IN", "GOAL KICK", "CORNER", "FREE KICK", "PENALTY",
            "GOAL!", "OWN GOAL", "BOOKED", "SENT OFF", "OFFSIDE" });
        lists.add(new String[] { "FIRST HALF", "SECOND HALF" });

        // Columns: background, text colour, anchor (20 left, 17 centre), font, left, top, width,
        // height. The soft-key labels take the bottom 14 pixels.
        int[] title = { NONE, YELLOW, 17, 2, 0, 1, 128, 16 };
        // As the first call this becomes layout 0 (MAIN), and each later call takes the next
        // number; each column array holds eight values in the order listed above.
        layout(0, 1, 1, new int[] { NONE, WHITE, 17, 0, 0, 0, 128, 46 },
            new int[] { NONE, WHITE, 20, 0, 0, 48, 128, 66 });
        layout(0, 1, 1, title, new int[] { NONE, WHITE, 20, 0, 0, 19, 128, 95 });
        layout(0, 1, 0, new int[] { NONE, WHITE, 20, 0, 2, 19, 124, 95 }, title);
        layout(0, 1, 1, title, new int[] { NONE, WHITE, 17, 0, 0, 19, 128, 48 },
            new int[] { NONE, WHITE, 20, 0, 0, 60, 128, 53 });
        layout(0, 1, 1, title, new int[] { NONE, WHITE, 20, 0, 8, 19, 120, 52 });
        // Layout 5 (STATS): one full-height column on a light grey background with black text,
        // with a scroll step of two.
        layout(0, 2, 0, new int[] { 0xD8D8D8, 0, 17, 2, 0, 0, 128, 113 });
        layout(0, 3, 0, new int[] { NONE, WHITE, 20, 0, 8, 2, 120, 111 });
        // The bracket draws itself; column 1 has no height, so its 16 blank entries are the
        // vertical scroll range.
        layout(0, 2, 1, new int[] { NONE, WHITE, 20, 0, 0, 0, 128, 113 },
            new int[] { NONE, WHITE, 20, 0, 0, 0, 0, 0 });
        layout(3, 1, 1, new int[] { NONE, YELLOW, 20, 0, 0, 0, 128, 13 },
            new int[] { NONE, WHITE, 20, 0, 0, 14, 128, 99 });
        layout(0, 1, 1, title, new int[] { NONE, WHITE, 20, 0, 0, 19, 128, 31 },
            new int[] { NONE, WHITE, 17, 0, 0, 52, 128, 61 });

        // These are the first t() calls, so Select, Back, Done and Resume take records 0..3; later
        // key() calls still throw if their record passes 127.
        int[] select = key("Select", 8, 0, 0);
        int[] back = key("Back", 3, 0, 10);
        int[] done = key("Done", 3, 0, 43);
        // Text and kind 255 for a side with no soft key; screen() stores them as bytes of value
        // -1.
        int[] none = { 255, 255, 0, 0 };
        int[] resume = key("Resume", 0, 0, 71);

        // Main menu, game modes, options.
        screen(0, MAIN, 1, 0, c(1), select, none, new int[] { t(""), 2, 0, 0 },
            go("Play", 1, 0), go("Options", 2, 0), go("Help", 30, 0), e("Exit", 9));
        // c(1) makes e("Play") the single entry and the four go() items the rows, so the record
        // has one entry and four rows.
        screen(1, LIST, 1, 0, c(1), select, key("Back", 3, 0, 0), e("Play"),
            go("Friendly", 10, 0), go("Cup", 11, 1), go("Shoot-out", 14, 0),
            go("Practice", 3, 0));
        screen(2, LIST, 1, 0, c(1), none, back, e("Options"), opt("Sound", SOUND, 2),
            opt("Difficulty", LEVEL, 0), opt("Match length", LENGTH, 0));
        // Practice: items 5..8 point screen 32 at text records 42..45; 117 starts the drill.
        screen(3, LIST, 1, 1, c(1), select, key("Back", 3, 1, 0), e("Practice"),
            go(drills[0], 32, 5), go(drills[1], 32, 6), go(drills[2], 32, 7),
            go(drills[3], 32, 8));
        // c(1, 1): the page entry (record 42, kind 1) goes in column 0 and the title in column 1,
        // with no rows.
        screen(32, PAGE, 0, 3, c(1, 1), key("Start", 0, 0, 117), back, new int[] { 42, 1, 0, 0 },
            e("Practice"));

        // Friendly: teams (18, 19), then the pre-match screen 8 (17 kicks off).
        screen(10, LIST, 1, 1, c(1), select, back, e("Friendly"), opt("Home", TEAMS, 18),
            opt("Away", TEAMS, 19), go("Next", 8, 0));
        // Only the heading is an entry; e("Kick off", 17) sits among the rows as a kind-0 row that
        // carries item 17.
        screen(8, LIST, 1, 10, c(1), select, back, e("Friendly"), e("Kick off", 17),
            go("Line-up", 17, 0), go("Formation", 19, 0), go("Tactics", 20, 0));

        // Line-up and substitutions: heading 42, squad slots 44..58.
        int[][] squad = new int[16][];
        // Heading entry with item 42, then fifteen rows of kind 10 for the squad slots.
        squad[0] = e("", 42);
        for (int i = 0; i < 15; i++) {
            // Slot i carries item 44 + i, so i = 0 is 44 and i = 14 is 58.
            squad[i + 1] = new int[] { t(""), 10, 0, 44 + i };
        }
        // Screens 17 and 18 share these item arrays, and screen() copies them into each record's
        // own bytes; only the back links (8 and 22) differ.
        screen(17, SQUAD, 1, 8, c(1), key("Swap", 8, 0, 0), done, squad);
        screen(18, SQUAD, 1, 22, c(1), key("Swap", 8, 0, 0), done, squad);
        // c(1, 0, 1): the title is column 0's entry, column 1 has none, the kind-2 item is column
        // 2's entry, and the Formation option is the one row, held in column 1.
        screen(19, PITCH, 1, 8, c(1, 0, 1), none, done, e("Team shape"),
            new int[] { t(""), 2, 1, 60 }, opt("Formation", FORMATIONS, 59));
        screen(20, PITCH, 1, 8, c(1, 0, 1), none, done, e("Team play"),
            new int[] { t(""), 2, 1, 62 }, opt("Tactics", TACTICS, 61));

        // Match statistics (63..70); 65..70 are drawn under their captions.
        String[] stats = { "Goals", "Shots on goal", "Goals in play", "Corners", "Fouls",
            "Possession" };
        // Fourteen entries and no rows: two headline entries, then a caption and a value for each
        // of the six stats.
        int[][] lines = new int[14][];
        lines[0] = e("Full time", 64);
        lines[1] = e("v", 63);
        for (int i = 0; i < 6; i++) {
            lines[2 + i * 2] = e(stats[i]);
            lines[3 + i * 2] = e("", 65 + i);
        }
        screen(21, STATS, 0, 0, c(14), key("Next", 3, 0, 10), none, lines);

        // Pause menus of a match, a drill and a shoot-out.
        screen(22, LIST, 1, 0, c(1), select, resume, e("Paused"), e("Resume", 71),
            go("Substitutes", 18, 0), go("Formation", 19, 0), go("Tactics", 20, 0),
            go("Quit match", 0, 72));
        screen(23, LIST, 1, 0, c(1), select, resume, e("Paused"), e("Resume", 71),
            go("Quit drill", 0, 72));
        screen(24, LIST, 1, 0, c(1), select, resume, e("Paused"), e("Resume", 71),
            go("Quit", 0, 72));

        // Cup: team choice 11, hub 6, next match 7 (12, 13, 14; 11 plays), cup over 9 and 15
        // (15, 16; 41 ends the cup), bracket 16 (40), results 29 (75..106).
        screen(11, LIST, 1, 1, c(1), select, back, e("Cup"), opt("Your team", TEAMS, 0),
            go("Start cup", 6, 0));
        screen(6, LIST, 1, 1, c(1), select, key("Back", 3, 1, 0), e("Cup"),
            go("Next match", 7, 0), go("Bracket", 16, 0));
        // c(1, 3): one entry in column 0 and three in column 1 (item 13, "v", item 14), which
        // leaves four rows for column 2.
        screen(7, INFO, 2, 6, c(1, 3), select, back, e("", 12), e("", 13), e("v"), e("", 14),
            go("Play", 6, 11), go("Line-up", 17, 0), go("Formation", 19, 0),
            go("Tactics", 20, 0));
        // Runs for ids 9 and 15 only, writing two identical records.
        for (int id = 9; id <= 15; id += 6) {
            screen(id, INFO, 2, 6, c(1, 2), select, back, e("Cup over"), e("", 15), e("", 16),
                go("Bracket", 16, 0), go("End cup", 1, 41));
        }
        // Item 40 in column 0, then the sixteen blank entries of column 1.
        int[][] bracket = new int[17][];
        bracket[0] = e("", 40);
        for (int i = 1; i < 17; i++) {
            bracket[i] = e("");
        }
        screen(16, BRACKET, 0, 6, c(1, 16), none, back, bracket);
        // Two lines a pair and a blank between pairs: handleCommand sets the count to
        // pairCount * 3 - 1.
        int[][] results = new int[47][];
        // Every third line (i % 3 == 2) is blank, and the others take items in pairs: i = 0 and 1
        // give 75 and 76, i = 3 and 4 give 77 and 78, and i = 45 and 46 give 105 and 106, sixteen
        // pairs in all.
        for (int i = 0; i < 47; i++) {
            results[i] = i % 3 == 2 ? e("") : e("", 75 + i / 3 * 2 + i % 3);
        }
        screen(29, RESULTS, 0, 7, c(47), key("Next", 3, 7, 10), none, results);

        // Shoot-out: one or two players (22, 23), team choices 12 and 13 (21 starts), result 28.
        screen(14, LIST, 1, 1, c(1), select, back, e("Shoot-out"), go("1 player", 12, 22),
            go("2 players", 13, 23));
        screen(12, LIST, 1, 14, c(1), select, back, e("1 player"), opt("Your team", TEAMS, 18),
            opt("Opponent", TEAMS, 19), go("Start", 0, 21));
        screen(13, LIST, 1, 14, c(1), select, back, e("2 players"),
            opt("Player 1", TEAMS, 18), opt("Player 2", TEAMS, 19), go("Start", 0, 21));
        // c(1, 2): the heading in column 0, and items 73 and 74 in column 1.
        screen(28, RESULT, 1, 0, c(1, 2), key("Next", 3, 0, 10), none, e("Shoot-out"),
            e("", 73), e("", 74));

        // Help: items 107..116 point screen 31 at text records 32..41.
        int[][] topicRows = new int[11][];
        // Heading entry; the ten topics follow as rows.
        topicRows[0] = e("Help");
        for (int i = 0; i < 10; i++) {
            // Topic i carries item 107 + i, matching help record 32 + i; for example Passing, i =
            // 1, carries item 108 for record 33.
            topicRows[i + 1] = go(topics[i], 31, 107 + i);
        }
        screen(30, LIST, 1, 0, c(1), select, back, topicRows);
        // The page entry names record 32, the first help page, in column 0; the title sits in
        // column 1.
        screen(31, PAGE, 0, 30, c(1, 1), none, back, new int[] { 32, 1, 0, 0 }, e("Help"));

        // Runs after every t(), layout() and screen() call, so all tables are complete when they
        // are serialized.
        ResourceGenerator.write("/menu.bin", menu());
        ResourceGenerator.write("/league4.bin", league());
        ResourceGenerator.write("/bg.png", ResourceGenerator.png(128, 128, 0x1C5A2A));
        ResourceGenerator.write("/mys.png", ResourceGenerator.png(27, 5, 0xFFFFFF));
        ResourceGenerator.write("/line.png", ResourceGenerator.png(128, 1, 0x6FA870));
        ResourceGenerator.write("/ml.png", ResourceGenerator.png(100, 40, 0xE0B000));
        ResourceGenerator.write("/sp.png", ResourceGenerator.png(80, 50, 0x3C9A3C));
    }

    /** The index of a text record holding s, added at the first free number if new. */
    static int t(String s) {
        // Reuses an existing record with equal text, so repeated labels such as "Back" or "" share
        // one number.
        int index = texts.indexOf(s);
        if (index < 0) {
            // Takes the lowest free slot: with 28, 29 and 32..45 set first, new labels fill 0..27,
            // then 30 and 31, and only then append at 46.
            index = texts.indexOf(null);
            if (index < 0) {
                index = texts.size();
                texts.add(s);
            }
            texts.set(index, s);
        }
        return index;
    }

    /**
     * Returns the per-column entry counts unchanged; their sum is the screen's entry count.
     */
    static int[] c(int... counts) {
        return counts;
    }

    /** An entry of one line (kind 0); the item id lets drawItem draw it or handleInput act on it. */
    static int[] e(String s, int item) {
        // Kind 0 and screen 0; the item is the last of the four values, as in every item array.
        return new int[] { t(s), 0, 0, item };
    }

    static int[] e(String s) {
        return e(s, 0);
    }

    /** A row of kind 3, which goes to a screen. */
    static int[] go(String s, int screen, int item) {
        return new int[] { t(s), 3, screen, item };
    }

    /** An option row of kind 4: the label, and the list's value below it. */
    static int[] opt(String s, int list, int item) {
        // The list number goes in the third value, the place where go() puts the target screen.
        return new int[] { t(s), 4, list, item };
    }

    static int[] key(String s, int kind, int screen, int item) {
        int text = t(s);
        // screen() stores the text number in a byte, and only 0..127 keeps it non-negative as a
        // signed byte.
        if (text > 127) {
            throw new IllegalStateException("soft key text past 127: " + s);
        }
        return new int[] { text, kind, screen, item };
    }

    /** A layout: flags (1 rows stop at the ends, 2 no dividers), scroll step, focus column. */
    static void layout(int flags, int step, int focus, int[]... columns) {
        // Three header values, then eight values per column copied in order; two columns give 3 +
        // 16 = 19 ints.
        int[] data = new int[3 + columns.length * 8];
        data[0] = flags;
        data[1] = step;
        data[2] = focus;
        for (int i = 0; i < columns.length; i++) {
            System.arraycopy(columns[i], 0, data, 3 + i * 8, 8);
        }
        layouts.add(data);
    }

    /**
     * A screen: entry count, row count, layout, the column that holds the rows, back link, saved
     * cursor, entries a column, left and right soft keys, then the entries and the rows.
     */
    static void screen(int id, int layout, int rowColumn, int back, int[] counts, int[] left,
            int[] right, int[]... items) {
        // The entries are the sum of the column counts, and the items after them are rows; screen
        // 7 with c(1, 3) has 4 entries and 8 items, so 4 rows.
        int entries = 0;
        for (int count : counts) {
            entries += count;
        }
        // 18 header bytes (values at 0..4, byte 5 the saved cursor left 0, column counts at 6..9,
        // left key at 10..13, right key at 14..17), then four bytes per item.
        byte[] data = new byte[18 + items.length * 4];
        data[0] = (byte) entries;
        data[1] = (byte) (items.length - entries);
        data[2] = (byte) layout;
        data[3] = (byte) rowColumn;
        data[4] = (byte) back;
        for (int i = 0; i < counts.length; i++) {
            data[6 + i] = (byte) counts[i];
        }
        // Writes byte i of both keys and of every item in one pass; values above 127, such as 255,
        // wrap to negative bytes.
        for (int i = 0; i < 4; i++) {
            data[10 + i] = (byte) left[i];
            data[14 + i] = (byte) right[i];
            for (int k = 0; k < items.length; k++) {
                data[18 + k * 4 + i] = (byte) items[k][i];
            }
        }
        screens[id] = data;
    }

    /**
     * Shared output of menu(); pos is the next free byte, advanced by putInt(value), string and
     * menu itself.
     */
    static byte[] buffer = new byte[16384];
    static int pos;

    /**
     * Little-endian with the low byte first, so 0x0102 becomes 02 01 00 00.
     */
    static void putInt(int at, int value) {
        for (int i = 0; i < 4; i++) {
            buffer[at + i] = (byte) (value >> (i * 8));
        }
    }

    /**
     * Appends at pos and returns where the value went, which table() uses as the table's offset.
     */
    static int putInt(int value) {
        putInt(pos, value);
        pos += 4;
        return pos - 4;
    }

    /**
     * Parallel lists: poolOffsets.get(i) is where pool.get(i) was written.
     */
    static List<String> pool = new ArrayList<String>();
    static List<Integer> poolOffsets = new ArrayList<Integer>();

    /** Writes a length-prefixed string once and returns its offset. */
    static int string(String s) throws IOException {
        // A string seen before returns its first offset, so "Third place" from lists 2 and 4 is
        // stored once, and texts and lists can share bytes.
        int index = pool.indexOf(s);
        if (index >= 0) {
            return poolOffsets.get(index);
        }
        byte[] bytes = s.getBytes("US-ASCII");
        pool.add(s);
        poolOffsets.add(pos);
        // A two-byte little-endian length, then the bytes, so a 26-character string takes 28
        // bytes.
        buffer[pos++] = (byte) bytes.length;
        buffer[pos++] = (byte) (bytes.length >> 8);
        System.arraycopy(bytes, 0, buffer, pos, bytes.length);
        pos += bytes.length;
        // The offset where the length prefix starts, the same value saved in poolOffsets.
        return pos - bytes.length - 2;
    }

    /** Writes a table: a count and the offsets. */
    static int table(int[] offsets) {
        // The count's offset is the table's offset.
        int start = putInt(offsets.length);
        for (int offset : offsets) {
            putInt(offset);
        }
        return start;
    }

    static byte[] menu() throws IOException {
        int[] keys = { 0, 1, 2, 4 };
        // Leaves room for the header, a four-byte key count plus an eight-byte (key, offset) pair
        // per key, 36 bytes in all, which is filled in at the end.
        pos = 4 + keys.length * 8;
        int[] tables = new int[4];
        int[] offsets = new int[texts.size()];
        for (int i = 0; i < offsets.length; i++) {
            // One string per record number, so record i's offset sits at position i of the table;
            // free slots become empty strings.
            offsets[i] = string(texts.get(i) == null ? "" : texts.get(i));
        }
        tables[0] = table(offsets);
        offsets = new int[lists.size()];
        for (int i = 0; i < offsets.length; i++) {
            int[] items = new int[lists.get(i).length];
            for (int k = 0; k < items.length; k++) {
                items[k] = string(lists.get(i)[k]);
            }
            // Each list gets its own table of string offsets, and key 1's table then lists the
            // offsets of those tables.
            offsets[i] = table(items);
        }
        tables[1] = table(offsets);
        offsets = new int[screens.length];
        for (int i = 0; i < offsets.length; i++) {
            if (screens[i] != null) {
                // Screen records are copied as built, with no further encoding.
                offsets[i] = pos;
                System.arraycopy(screens[i], 0, buffer, pos, screens[i].length);
                pos += screens[i].length;
            }
        }
        // Screens 4, 5, 25, 26 and 27 are named by no code; they share the main menu's record.
        for (int i = 0; i < offsets.length; i++) {
            if (screens[i] == null) {
                // offsets[0] is known only after every record is placed, which is why this runs as
                // a second loop.
                offsets[i] = offsets[0];
            }
        }
        tables[2] = table(offsets);
        offsets = new int[layouts.size()];
        for (int i = 0; i < offsets.length; i++) {
            int[] data = layouts.get(i);
            // Each layout has three header ints and eight per column, so 19 ints mean two columns.
            int columns = (data.length - 3) / 8;
            // A layout record is the column count, the flags, step and focus bytes and one skipped
            // byte, then 18 bytes per column.
            offsets[i] = putInt(columns);
            buffer[pos++] = (byte) data[0];
            buffer[pos++] = (byte) data[1];
            buffer[pos++] = (byte) data[2];
            pos++;
            for (int k = 0; k < columns; k++) {
                int[] column = Arrays.copyOfRange(data, 3 + k * 8, 11 + k * 8);
                // The background and text colour as ints (NONE stays -1), then YELLOW as a third
                // colour in every column.
                putInt(column[0]);
                putInt(column[1]);
                putInt(YELLOW);
                // Anchor, font, left, top, width and height, one byte each.
                for (int j = 2; j < 8; j++) {
                    buffer[pos++] = (byte) column[j];
                }
            }
        }
        tables[3] = table(offsets);
        // The header is written last, at offset 0, once each table's offset is known.
        putInt(0, keys.length);
        for (int i = 0; i < keys.length; i++) {
            putInt(4 + i * 8, keys[i]);
            putInt(8 + i * 8, tables[i]);
        }
        // The file must not exceed 10104 bytes, or the build fails here.
        if (pos > 10104) {
            throw new IllegalStateException("menu.bin is " + pos + " bytes, over 10104");
        }
        return Arrays.copyOf(buffer, pos);
    }

    /**
     * Sixteen teams of 307 bytes: formation (0..6), tactics (0..5), the five zone strengths of
     * simulateMatch at bytes 2..6 (bytes 7 on are the players), then fifteen players of 20 bytes from byte
     * 7, as loadTeam and drawItem read them: name
     * (16 bytes), three stat bytes of two 4-bit numbers (control/shot, stamina/speed,
     * tackle/heading, 1..10) and the position label (list 10).
     */
    static byte[] league() {
        // first[n / 12] and last[n % 12] cover n from 0 to 239: 20 stems times 12 endings.
        String[] first = { "Bar", "Cor", "Dal", "Fen", "Gal", "Har", "Kel", "Lom", "Mor", "Nel",
            "Pad", "Ros", "Sal", "Tor", "Val", "Wen", "Bro", "Cal", "Del", "Fal" };
        String[] last = { "by", "den", "ford", "ley", "man", "ner", "ick", "son", "ton", "well",
            "ham", "rin" };
        String initials = "ABCDEFGHJKLMNPRSTW";
        // Position label per squad slot, from list 10: eleven starters from GK to the two STs,
        // then four substitutes GK, CB, CM and ST.
        int[] position = { 0, 1, 2, 2, 3, 4, 5, 5, 6, 9, 9, 0, 2, 5, 9 };
        // Six stats by role: keeper, defender, midfielder, forward.
        int[][] profile = { { 3, 2, 6, 3, 4, 5 }, { 4, 3, 6, 5, 7, 6 }, { 6, 5, 7, 6, 5, 4 },
            { 6, 7, 6, 7, 3, 5 } };
        byte[] data = new byte[16 * 307];
        for (int team = 0; team < 16; team++) {
            int base = team * 307;
            // Cycles 2, 3, 0, 1 over teams 0, 1, 2, 3 and raises every stat and zone of the team.
            int strength = (team * 5 + 2) % 4;
            // Formation steps by three: team 0 is 0, team 1 is 3, team 2 is 6, team 3 is 2.
            data[base] = (byte) (team * 3 % 7);
            data[base + 1] = (byte) (team % 6);
            for (int zone = 0; zone < 5; zone++) {
                // Each zone is 6 + strength + 0..2, so it lies in 6..11.
                data[base + 2 + zone] = (byte) (6 + strength + (team + zone) % 3);
            }
            for (int player = 0; player < 15; player++) {
                int at = base + 7 + player * 20;
                // 77 shares no factor with 240, and team * 15 + player runs over 0..239 exactly
                // once, so every player gets a different n and a different surname; team 0 player
                // 1 has n = 77, first[6] + last[5] = Kelner, and initial 539 % 18 = 17, W.
                int n = (team * 15 + player) * 77 % 240;
                String name = initials.charAt((n * 7 + team) % initials.length()) + ". "
                    + first[n / 12] + last[n % 12];
                // The longest name is 10 characters, within the 16 name bytes, and the bytes after
                // it stay zero.
                for (int i = 0; i < name.length(); i++) {
                    data[at + i] = (byte) name.charAt(i);
                }
                int code = position[player];
                // Code 0 is keeper, 1..3 defender, 4..6 midfielder and 7 and above forward, which
                // picks the row of profile.
                int role = code == 0 ? 0 : code < 4 ? 1 : code < 7 ? 2 : 3;
                for (int stat = 0; stat < 6; stat++) {
                    // Example, team 0's keeper with strength 2: control is 3 + 2 - 1 + 0 = 4 and
                    // shot is 2 + 2 - 1 + 1 = 4; substitutes (players 11..14) lose one point, and
                    // the result is clamped to 1..10.
                    int value = profile[role][stat] + strength - 1 + (team + player + stat) % 3;
                    value = Math.max(1, Math.min(10, value - (player > 10 ? 1 : 0)));
                    // Even stats take the high nibble and odd stats the low one, so the keeper's
                    // first stat byte is 0x44.
                    data[at + 16 + stat / 2] |= (byte) (stat % 2 == 0 ? value << 4 : value);
                }
                // The last of the 20 bytes holds the position code, an index into list 10.
                data[at + 19] = (byte) code;
            }
        }
        return data;
    }
}
