import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.Normalizer;
import java.util.zip.CRC32;

/**
 * Writes the match's data files and art, in the formats GameScreen reads them (loadAssets,
 * loadForms). Angles have 256 steps with x = sin(a) and y = sin(a + 64): 0 is +y, 64 is +x.
 * The art is placeholder art: flat colours in the sizes the frame tables give.
 */
class MatchData {

    // Side-effect bits of a /pstate.bin action (applyAction).
    static final int STEER = 1, STOP = 2, COUNT = 4, FACE_MIDDLE = 8, FACE_GOAL = 16, DOWN = 32;

    /**
     * The 43 actions: frame, busy, next action, bits. Frame 6 runs in 8 directions, 30 stands
     * facing up or down the pitch, 32 is a pose in 8 directions, 4 lies down, 0 is the keeper's
     * dive. Busy 0 lets the formation and keeper code re-aim the player; 1 keeps him on his task
     * and does not let a touch of the ball start a dribble (tryTackle); 2 keeps him but does.
     * The next action is taken when a moving player's timer (player[4]) runs out.
     */
    static final int[][] ACTIONS = {
        { 6, 1, 1, 0 },                          // 0 walk onto the pitch
        { 6, 1, 3, 0 },                          // 1 run to the kick-off spot (code steers)
        { 32, 1, 4, STOP },                      // 2 take the kick-off
        { 30, 0, 4, STOP | COUNT | FACE_GOAL },  // 3 in place, counted (kick-off, wall)
        { 30, 0, 4, STOP | COUNT },              // 4 stand facing the ball, counted
        { 6, 0, 4, STEER },                      // 5 run to a place
        { 30, 0, 4, STOP },                      // 6 spare
        { 30, 0, 4, STOP },                      // 7 spare
        { 30, 0, 4, STOP },                      // 8 spare
        { 30, 2, 20, STOP },                     // 9 wait for a pass
        { 6, 1, 10, 0 },                         // 10 hold the ball and dribble
        { 30, 0, 4, STOP },                      // 11 spare
        { 6, 2, 13, 0 },                         // 12 close down the holder (code steers)
        { 30, 2, 12, STOP },                     // 13 jockey in front of the holder
        { 6, 1, 15, STEER },                     // 14 run to a throw-in
        { 32, 1, 4, STOP | COUNT | FACE_MIDDLE }, // 15 throw in
        { 6, 1, 17, STEER },                     // 16 keeper runs to a goal kick
        { 30, 1, 18, STOP | COUNT | FACE_GOAL }, // 17 keeper picks a receiver
        { 6, 1, 19, 0 },                         // 18 run up to the ball (code steers)
        { 32, 1, 4, STOP },                      // 19 kick a set piece
        { 6, 2, 20, 0 },                         // 20 chase the loose ball (code steers)
        { 6, 2, 21, 0 },                         // 21 chase the holder (code steers)
        { 30, 0, 4, STOP },                      // 22 spare
        { 4, 0, 4, STOP | DOWN },                // 23 tackled: down a while
        { 6, 1, 4, STEER },                      // 24 walk off
        { 6, 1, 26, STEER },                     // 25 run to a corner
        { 30, 1, 4, STOP | COUNT | FACE_MIDDLE }, // 26 take the corner
        { 6, 1, 28, STEER },                     // 27 keeper carries the ball out
        { 30, 1, 19, STOP | COUNT | FACE_GOAL }, // 28 keeper picks a receiver
        { 6, 1, 30, STEER },                     // 29 run to a free kick
        { 30, 1, 4, STOP | COUNT | FACE_GOAL },  // 30 take the free kick
        { 6, 1, 32, STEER },                     // 31 run to the penalty spot
        { 30, 1, 4, STOP | COUNT | FACE_GOAL },  // 32 take the penalty
        { 32, 2, 36, 0 },                        // 33 sliding tackle (code moves)
        { 4, 0, 4, STOP | DOWN },                // 34 slid into: down a while
        { 6, 1, 3, STEER },                      // 35 run into the wall
        { 4, 0, 4, STOP },                       // 36 up from a slide (assignRoles gives 4)
        { 30, 1, 4, STOP },                      // 37 drill: wait for a pass
        { 30, 0, 4, STOP },                      // 38 spare
        { 0, 0, 40, STEER },                     // 39 keeper dives
        { 4, 0, 4, STOP },                       // 40 keeper lies after a dive
        { 6, 2, 42, 0 },                         // 41 run onto a pass ahead (code steers)
        { 6, 2, 20, 0 },                         // 42 run onto the ball (code steers)
    };

    /**
     * Seven formations of five lines, defence first. A pair is the player number (hex, 2..b) and
     * his role: 1..3 defenders, 4..6 midfielders, 7..9 forwards, the higher-numbered side first.
     * Players 10 and 11 take the kick-off.
     */
    static final String[][] FORMS = {
        { "23 32 42 51", "", "66 75 85 94", "", "a9 b7" },    // 4-4-2
        { "23 32 42 51", "", "66 75 84", "", "99 a8 b7" },    // 4-3-3
        { "23 32 41", "", "56 65 75 85 94", "", "a9 b7" },    // 3-5-2
        { "23 32 42 52 61", "", "76 85 94", "", "a9 b7" },    // 5-3-2
        { "23 32 42 51", "65", "76 85 95 a4", "", "b8" },     // 4-5-1
        { "23 32 41", "", "56 65 75 84", "", "99 a8 b7" },    // 3-4-3
        { "23 32 42 51", "", "65 75", "", "89 98 a8 b7" },    // 4-2-4
    };

    /** Kit colour letters of GameScreen.kitCodes, and their colours. */
    static final String KIT_LETTERS = "LBYGWR";
    static final int[] KIT_RGB = { 0x80C0FF, 0x2040C0, 0xFFE000, 0x00A040, 0xFFFFFF, 0xE00000 };
    static final String KIT_CODES = "LBYBGWWRBWWGLWGWBWBWGWRWWBBWRWWB";

    static void write() throws IOException {
        byte[] sin = new byte[128];
        for (int i = 0; i < 64; i++) {
            // The scale makes 1.0 equal 65536. The table stops at i = 63 (about 65516), so every
            // entry fits in an unsigned 16-bit little-endian value. For example, i = 32 gives
            // 46341 (0xB505), stored as 0x05, 0xB5.
            int value = (int) Math.round(65536 * Math.sin(i * Math.PI / 128));
            sin[i * 2] = (byte) value;
            sin[i * 2 + 1] = (byte) (value >> 8);
        }
        ResourceGenerator.write("/sin.bin", sin);
        ResourceGenerator.write("/atan.bin", atan());

        byte[] actions = new byte[ACTIONS.length * 4];
        for (int i = 0; i < actions.length; i++) {
            // The rows are flattened row-major, four bytes per action, so every ACTIONS row must
            // have exactly four values.
            actions[i] = (byte) ACTIONS[i >> 2][i & 3];
        }
        ResourceGenerator.write("/pstate.bin", actions);

        byte[] forms = new byte[7 * 5 * 11];
        for (int f = 0; f < 7; f++) {
            for (int line = 0; line < 5; line++) {
                String pairs = FORMS[f][line].replace(" ", "");
                int at = (f * 5 + line) * 11;
                // The first byte of the slot is the pair count. An empty line stores 0 and leaves
                // its ten digit bytes zero.
                forms[at] = (byte) (pairs.length() / 2);
                for (int i = 0; i < pairs.length(); i++) {
                    // Each hex digit becomes its own byte, so the pair "a9" is stored as 10, 9. A
                    // line holds at most five pairs; a sixth would spill into the next line's
                    // 11-byte slot.
                    forms[at + 1 + i] = (byte) Character.digit(pairs.charAt(i), 16);
                }
            }
        }
        ResourceGenerator.write("/forms.bin", forms);

        // Players: 40 frames of width, height, sheet x and y, and the feet at 4..5, in 16 px cells.
        byte[] frames = new byte[40 * 6];
        for (int i = 0; i < 40; i++) {
            // Frames 0..3 are 16x10, 4..5 are 16x6, 6..31 are 10x16 and 32..39 are 12x16. The feet
            // are at bottom centre, for example (5, 15) for a 10x16 frame.
            int w = i < 6 ? 16 : i < 32 ? 10 : 12;
            int h = i < 4 ? 10 : i < 6 ? 6 : 16;
            // Frames go eight to a row in 16 px cells, so 40 frames fill the 128x80 sheet written
            // below.
            byte[] frame = { (byte) w, (byte) h, (byte) (i % 8 * 16), (byte) (i / 8 * 16),
                    (byte) (w / 2), (byte) (h - 1) };
            System.arraycopy(frame, 0, frames, i * 6, 6);
        }
        ResourceGenerator.write("/playoff.bin", frames);
        ResourceGenerator.write("/players.png", ResourceGenerator.png(128, 80, 0xFFFFFF));
        // One palette patch per kit colour: the PLTE colour and the chunk's CRC after it, at 41.
        ByteArrayOutputStream palettes = new ByteArrayOutputStream();
        // These are two little-endian ints. 41 is where the palette colour lies in /players.png
        // when its PLTE chunk directly follows the 8-byte signature and the 25-byte IHDR chunk. 7
        // is the patch size: 3 colour bytes and 4 CRC bytes.
        palettes.write(new byte[] { 41, 0, 0, 0, 7, 0, 0, 0 });
        for (int rgb : KIT_RGB) {
            byte[] plte = { 'P', 'L', 'T', 'E', (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb };
            CRC32 crc = new CRC32();
            // The PNG CRC covers the chunk type as well as the data, so "PLTE" is hashed with the
            // colour. The patch fits only a one-colour palette, where the CRC sits right after the
            // colour.
            crc.update(plte);
            long value = crc.getValue();
            palettes.write(plte, 4, 3);
            // The CRC is written big-endian, as PNG stores it.
            palettes.write(new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8),
                    (byte) value });
        }
        ResourceGenerator.write("/playpal.bin", palettes.toByteArray());
        byte[] kits = new byte[32];
        for (int i = 0; i < 32; i++) {
            // A letter missing from KIT_LETTERS would give -1, stored as 255.
            kits[i] = (byte) KIT_LETTERS.indexOf(KIT_CODES.charAt(i));
        }
        ResourceGenerator.write("/teampals.bin", kits);

        // Markers: 15 frames of 5x5 in a row; 0..4 the ball owner's, 5..9 the receiver's, 10..14
        // the selected player's (edge arrows, then the one above the head).
        byte[] markers = new byte[15 * 4];
        for (int i = 0; i < 15; i++) {
            System.arraycopy(new byte[] { 5, 5, (byte) (i * 5), 0 }, 0, markers, i * 4, 4);
        }
        ResourceGenerator.write("/markoff.bin", markers);
        // Three 25 px bands cover the 75 px strip: frames 0..4 are red, 5..9 blue and 10..14
        // yellow.
        ResourceGenerator.write("/marker.png", bands(75, 5, 25, 0xFF0000, 0x0080FF, 0xFFFF00));
        // Drill arrows: four 8x8 arrows, then the 6x8 cone (width, height, sheet x and y).
        ResourceGenerator.write("/arrows.bin", new byte[] { 8, 8, 0, 0, 8, 8, 8, 0, 8, 8, 16, 0,
                8, 8, 24, 0, 6, 8, 32, 0 });
        // The width 38 is four 8 px arrows plus the 6 px cone. The 32 px band colours the arrows,
        // and the rest colours the cone.
        ResourceGenerator.write("/arw.png", bands(38, 8, 32, 0xFFFF00, 0xFF8000));
        // Goal pieces (sheet x, y, width, height): net side, post, bar end (drawn 1 wider), net top.
        ResourceGenerator.write("/goalbits.bin", new byte[] { 1, 0, 15, 12, 18, 0, 2, 12,
                22, 0, 8, 3, 32, 0, 15, 4 });
        ResourceGenerator.write("/goalbits.png", ResourceGenerator.png(48, 12, 0xFFFFFF));
        // Shoot-out results: a 9x9 cell for a miss, then one for a goal.
        ResourceGenerator.write("/mcb.png", bands(18, 9, 9, 0xE00000, 0x00C000));
        ResourceGenerator.write("/ball.png", ResourceGenerator.png(5, 5, 0xFFFFFF));
        ResourceGenerator.write("/font.bin", font());
        ResourceGenerator.write("/font.png", ResourceGenerator.png(114, 21, 0xFFFFFF));
        pitch();
    }

    /**
     * Eight rows of 64 entries: row k is (x < 0) << 2 | (y < 0) << 1 | (|x| > |y|), entry i the
     * angle whose tangent of the smaller over the larger side is i / 64. All rows share one
     * pattern of steps, so each is a start, a step of +1 or -1, and the mask.
     */
    static byte[] atan() {
        byte[] data = new byte[32];
        int[] starts = { 0, 64, 128, 64, 0, 192, 128, 192 };
        int[] steps = { 1, -1, -1, 1, -1, 1, 1, -1 };
        for (int k = 0; k < 8; k++) {
            data[k * 2] = (byte) starts[k];
            data[k * 2 + 1] = (byte) steps[k];
        }
        for (int i = 0; i < 63; i++) {
            // atanSteps rises by at most 1 per entry, because its slope is under 0.64. One bit per
            // step is therefore enough: it is set where the angle goes up by one. Bits run high
            // bit first over bytes 16..23.
            if (atanSteps(i + 1) > atanSteps(i)) {
                data[16 + (i >> 3)] |= 128 >> (i & 7);
            }
        }
        // Equal sides: +x+y, then -y, -x, both negative (entries 512, 514, 516, 518).
        byte[] equal = { 32, 32, 96, 96, (byte) 224, (byte) 224, (byte) 160, (byte) 160 };
        // The equal-side entries fill bytes 24..31, after the 16 start/step bytes and the 8 mask
        // bytes.
        System.arraycopy(equal, 0, data, 24, 8);
        return data;
    }

    static int atanSteps(int i) {
        // Half a turn is 128 steps. For i = 32, atan(0.5) = 0.4636 rad, which times 128 / pi is
        // 18.9, so 19.
        return (int) Math.round(Math.atan(i / 64.0) * 128 / Math.PI);
    }

    /**
     * 256 character codes, then 57 glyphs (width, height, sheet x, y) in 19 columns of 6x7:
     * space, digits, letters and 20 signs. Other codes map to the nearest glyph.
     */
    static byte[] font() {
        String glyphs = " 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ.,:;!?'\"-+/()%&*#=<>";
        String alike = "$S@A[(])\\/^'_-`'{(|/})~-\u00a1!\u00bf?";
        byte[] data = new byte[256 + 57 * 4];
        for (int c = 0; c < 256; c++) {
            // NFKD splits accented Latin-1 letters and compatibility forms, so the first char is
            // the base letter. For example, 0xE9 (é) becomes 'E'.
            String s = Normalizer.normalize(String.valueOf((char) c), Normalizer.Form.NFKD);
            char ch = Character.toUpperCase(s.charAt(0));
            int like = alike.indexOf(ch);
            // Only a character at an even index is replaced, since the odd ones are the
            // replacements. The first '(' sits at an odd index, so without this check it would be
            // turned into ']'.
            if (like >= 0 && like % 2 == 0) {
                ch = alike.charAt(like + 1);
            }
            // Control codes are forced to 255, the byte stored wherever no glyph matches.
            int glyph = c < 32 || c == 127 ? -1 : glyphs.indexOf(ch);
            data[c] = (byte) (glyph < 0 ? 255 : glyph);
        }
        for (int g = 0; g < 57; g++) {
            // The space is 4 wide and the rest are 6. Glyph g sits at column g % 19, row g / 19,
            // so the 57 glyphs fill the 114x21 sheet.
            byte[] glyph = { (byte) (g == 0 ? 4 : 6), 7, (byte) (g % 19 * 6), (byte) (g / 19 * 7) };
            System.arraycopy(glyph, 0, data, 256 + g * 4, 4);
        }
        return data;
    }

    /**
     * Pitch tiles 0 (outside), 1 (grass) and 2 (line), and the 144 x 36 map of the isometric
     * view: map pixel (4 (x + y) + 64, x - y + 176) shows pitch point (x, y), 96 wide, 160 long.
     */
    static void pitch() throws IOException {
        byte[] tiles = new byte[8 * 24];
        for (int i = 0; i < tiles.length; i++) {
            // A run of 64 bytes is 8 pixel rows, so the image stacks three 8x8 tiles: 0, 1 and 2,
            // in palette order.
            tiles[i] = (byte) (i / 64);
        }
        ResourceGenerator.write("/pitch.png",
                ResourceGenerator.png(8, 24, new int[] { 0x2E7A1E, 0x44AA22, 0xE0F0E0 }, tiles));
        byte[] map = new byte[144 * 36];
        for (int i = 0; i < map.length; i++) {
            // This is the cell centre in map pixels, inverted from the mapping above so that
            // across = x + y and down = x - y. Cell (72, 18) gives across 129 and down -28, so x =
            // 50.5 and y = 78.5: a line tile on the halfway line.
            double across = (i % 144 * 8 + 4 - 64) / 4.0;
            double down = i / 144 * 8 + 4 - 176;
            double x = (across + down) / 2;
            double y = (across - down) / 2;
            // Lines are drawn only within 2 of the pitch, so the extended touchlines and goal
            // lines do not run across the outside.
            boolean near = x > -2 && x < 98 && y > -2 && y < 162;
            boolean line = Math.abs(x) < 2 || Math.abs(x - 96) < 2 || Math.abs(y) < 2
                    || Math.abs(y - 80) < 2 || Math.abs(y - 160) < 2;
            // Grass covers only 0..96 by 0..160, ends included; everything else is outside.
            map[i] = (byte) (near && line ? 2 : x >= 0 && x <= 96 && y >= 0 && y <= 160 ? 1 : 0);
        }
        ResourceGenerator.write("/pitch.map", map);
    }

    /** An image in vertical bands of the given width, one colour each, the last to the end. */
    static byte[] bands(int width, int height, int band, int... rgb) throws IOException {
        byte[] pixels = new byte[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // Column divided by band width picks the colour, clamped to the last so that colour
            // runs to the right edge. For example, bands(38, 8, 32, ...) gives columns 32..37 the
            // second colour.
            pixels[i] = (byte) Math.min(i % width / band, rgb.length - 1);
        }
        return ResourceGenerator.png(width, height, rgb, pixels);
    }
}
