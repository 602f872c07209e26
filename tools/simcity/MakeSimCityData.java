import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the resource package of SimCity Societies: data.bin (entry i = resource id i).
 * Usage: java tools/simcity/MakeSimCityData.java src/main/resources
 * Format, as the package loader (NodeUtil.getRegistry, readObject) reads it: int, int, cshort N, N int offsets; per entry int 0
 * (no skipped cshorts), int objects, int references, then the objects in the tags of NodeUtil.readObject.
 */
public class MakeSimCityData {
    // ---- object model: widgets (Node), text, font, image, arrays ----
    static class N {
        int type, x, y, h, state;
        int[] ints = {};
        short[] shorts = {};
        TreeMap<Integer, Object> slots = new TreeMap<>();
        List<Object> kids = new ArrayList<>();
        /**
         * Width lives in shorts[0] and goes out only among the shorts; x, y, h and state are
         * written separately. New nodes start with state 1.
         */
        N(int type, int x, int y, int w, int h) { this.type = type; this.x = x; this.y = y; this.h = h; this.state = 1; shorts = new short[] {(short) w, 0, 0, 0, 0, 1}; }
        N slot(int i, Object o) { slots.put(i, o); return this; }
        N add(Object... o) { kids.addAll(Arrays.asList(o)); return this; }
        /**
         * sh and in grow the array as needed, zero-filling the gap. sh keeps only the low 16 bits
         * of v.
         */
        N sh(int i, int v) { if (shorts.length <= i) shorts = Arrays.copyOf(shorts, i + 1); shorts[i] = (short) v; return this; }
        N in(int i, int v) { if (ints.length <= i) ints = Arrays.copyOf(ints, i + 1); ints[i] = v; return this; }
    }
    static class Text { final String s; Text(String s) { this.s = s; } }
    static class Sheet { Img image; short[] data; }
    static class Img { byte[] png; int w, h; }
    /**
     * Width sums the advance (record field 6) of every glyph whose code (field 7) matches. A
     * character outside 32..126 adds 0.
     */
    static class Font { short[] glyphs; Img image; int width(String s) { int w = 0; for (char c : s.toCharArray()) for (int g = 0; g < glyphs.length; g += 8) if ((glyphs[g + 7] & 255) == c) w += glyphs[g + 6]; return w; } }

    static Font font;

    public static void main(String[] a) throws Exception {
        File out = new File(a.length > 0 ? a[0] : "src/main/resources");
        font = renderFont();
        Object[][] entries = new Object[48][];
        // Every id gets at least an empty entry so that entry i stays resource id i.
        for (int i = 0; i < entries.length; i++) entries[i] = new Object[0];
        entries[1] = new Object[] {loading()};
        entries[11] = new Object[] {splash("SimCity", "Societies", "Build the city of your values")};
        entries[12] = new Object[] {mainMenu()};
        entries[15] = new Object[] {options()};
        entries[17] = textScreen();
        entries[14] = helpScreen();
        entries[18] = dialog();
        entries[23] = new Object[] {splash("Program", "Games", "presents")};
        entries[29] = new Object[] {languageMenu()};
        entries[2] = new Object[] {tune(60, 64, 67, 72), tune(62, 65, 69, 74), tune(64, 67, 71, 76), tune(65, 69, 72, 77), tune(67, 71, 74, 79)};
        entries[24] = new Object[] {tune(72, 67, 64, 60)}; // mode 0
        entries[25] = new Object[] {tune(60, 62, 64, 65, 67, 65, 64, 62)}; // mode 1: the front end's tune
        entries[19] = gameScreen();
        entries[21] = new Object[] {catalogue().slot(8, events())};
        entries[32] = new Object[] {map()};
        entries[16] = new Object[] {pauseMenu()};
        entries[13] = new Object[] {gameMenu()};
        ByteArrayOutputStream pkg = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(pkg);
        byte[][] bodies = new byte[entries.length][];
        // Bodies are built first so that their lengths are known when the offset table is written.
        for (int i = 0; i < entries.length; i++) bodies[i] = entry(entries[i]);
        d.writeInt(1);
        d.writeInt(entries.length);
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        cshort(head, entries.length);
        // Offsets are absolute from the start of the file: the two header ints (8), the count as a
        // cshort (48 fits one byte) and one int per entry. The first body starts at 8 + 1 + 192 =
        // 201, and each empty entry adds 12.
        int offset = 8 + head.size() + 4 * entries.length;
        d.write(head.toByteArray());
        for (byte[] b : bodies) { d.writeInt(offset); offset += b.length; }
        for (byte[] b : bodies) d.write(b);
        try (FileOutputStream f = new FileOutputStream(new File(out, "data.bin"))) { f.write(pkg.toByteArray()); }
        System.out.println("data.bin: " + pkg.size() + " bytes");
    }

    // ---- content (logical screen 128 x 149) ----
    static N label(String s, int x, int y, int w) {
        return new N(168, x, y, w, 12).sh(2, 1).slot(3, font).slot(4, new Text(s)).slot(6, new short[] {(short) font.width(s)});
    }

    // Multi-line label: line starts (slot 5) and widths (slot 6) broken at spaces and at 13 to fit w.
    static N para(String s, int x, int y, int w) {
        List<Short> starts = new ArrayList<>(), widths = new ArrayList<>();
        int start = 0;
        while (start < s.length()) {
            int end = start, brk = -1;
            // Extend the line while the next character is not a CR (13) and start..end+1 still
            // fits w, remembering the last space.
            while (end < s.length() && s.charAt(end) != 13 && font.width(s.substring(start, end + 1)) <= w) { if (s.charAt(end) == ' ') brk = end; end++; }
            // Stopped by width: break at the last space after start, else cut the word at end. If
            // a single character is wider than w, end equals start, the line is empty and that
            // character is skipped, so the loop still ends.
            if (end < s.length() && s.charAt(end) != 13 && brk > start) end = brk;
            starts.add((short) start);
            widths.add((short) font.width(s.substring(start, end)));
            // Skip the space or CR that ended the line. At the end of the text, stop there.
            start = end < s.length() ? end + 1 : end;
        }
        // A closing start equal to s.length() follows the last line, so slot 5 has one entry more
        // than slot 6. Empty text gives starts {0}, no widths and height 0.
        starts.add((short) s.length());
        short[] st = new short[starts.size()], wd = new short[widths.size()];
        for (int i = 0; i < st.length; i++) st[i] = starts.get(i);
        for (int i = 0; i < wd.length; i++) wd[i] = widths.get(i);
        // Height is 13 per line. sh(5, w) replaces the constructor's default 1 at index 5.
        return new N(168, x, y, w, wd.length * 13).sh(1, 1).sh(4, wd.length).sh(5, w).slot(3, font).slot(4, new Text(s)).slot(5, st).slot(6, wd);
    }

    static N screen() { return new N(4, 0, 0, 128, 149); } // view (4): events go on to its controller (slot 5)

    static N button(String s, int code, int y) {
        N highlight = new N(83, 0, 0, 100, 14).sh(1, 1).slot(3, new short[] {255, 220, 90});
        highlight.state = 0; // shown while the item is selected (first child)
        // The code goes in shorts[8], which sh extends to 9 entries.
        return new N(157, 14, y, 100, 14).sh(8, code).add(highlight, new N(83, 2, 2, 96, 10).sh(1, 1).slot(3, new short[] {40, 80, 160}), label(s, 0, 1, 100));
    }

    // On/off item: children 3 and 4 = "on" and "off", the one shown follows the setting.
    static N toggle(String s, int code, int y) {
        // The label moves right and narrows to 64, so "on" and "off" at x 68 do not overlap it.
        N b = button(s, code, y);
        ((N) b.kids.get(2)).x = 4;
        ((N) b.kids.get(2)).shorts[0] = 64;
        return b.add(label("on", 68, 1, 28), label("off", 68, 1, 28));
    }

    static N loading() { return new N(117, 24, 60, 80, 28).add(new N(74, 0, 0, 80, 28), label("Loading...", 0, 8, 80)); }

    static N splash(String a, String b, String c) {
        return screen().add(new N(23, 0, 0, 128, 149), new N(134, 48, 30, 32, 32).slot(3, placeholder(32, 32, 0xff4d89e1)),
                label(a, 0, 70, 128), label(b, 0, 84, 128), label(c, 0, 110, 128));
    }

    static N list(Object... items) {
        N list = new N(156, 0, 24, 128, 110).add(items).sh(7, 1).sh(8, 1); // wraps, skips disabled items
        // Copying into an N[] throws ArrayStoreException if an item is not an N. Slot 6 is written
        // before the kids, so the items are serialized there and the kids become references.
        Object[] nodes = Arrays.copyOf(items, items.length, N[].class);
        return list.in(1, items.length).in(2, -1).slot(6, nodes);
    }

    static N mainMenu() {
        return screen().add(list(button("Play", -104, 0), button("Options", -21, 16), button("Help", -14, 32), button("About", 13, 48),
                        button("More games", -18, 64), button("Quit", -15, 80)), label("SimCity Societies", 0, 6, 128));
    }

    static N options() {
        return screen().add(list(toggle("Sound", -82, 0), toggle("Vibration", -92, 16), button("Language", -4, 32)),
                label("Options", 0, 6, 128));
    }

    static N languageMenu() {
        return screen().add(list(button("English", 3, 0)), label("Language", 0, 6, 128));
    }

    // In-game pause menu (82, layout 16) and the city menu it opens (169, layout 13).
    static N pauseMenu() {
        return screen().add(list(button("Resume", -106, 0), button("City", -13, 16), button("Options", -12, 32),
                        button("Help", -14, 48), button("Quit", -15, 64)), label("Paused", 0, 6, 128));
    }

    static N gameMenu() {
        return screen().add(list(button("Save city", -20, 0), button("Leave city", -16, 16), button("Back", -106, 32)),
                label("City", 0, 6, 128));
    }

    // ---- the city: map (entry 32), catalogue (21), game screen (19) ----
    static final int W = 96, H = 71;

    // Tile codes (simcity-jobs.md 2.7): 0..27 terrain (frame = code), 30 road, 28..29/44..94 structures, 43 taken by a
    // building (the cursor and checkRegion refuse it). Land 0 inside the window 23 <= x < 73, 13 <= y < 58, water (1)
    // around it, a road along y = 35 and x = 48, a landmark (44) block at 60..61 x 20..21.
    static byte[] map() {
        // Row-major with index x + y * W. 96 x 71 = 6816 bytes, which still fits a two-byte cshort
        // length.
        byte[] t = new byte[W * H];
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
            boolean in = x >= 23 && x < 73 && y >= 13 && y < 58;
            // Water outside the window first, then road, then landmark. The road lines miss the
            // landmark block, so (48, 35) is road and (60, 20) is landmark.
            t[x + y * W] = (byte) (!in ? 1 : y == 35 || x == 48 ? 30 : x >= 60 && x < 62 && y >= 20 && y < 22 ? 44 : 0);
        }
        return t;
    }

    // Buildings: {category (0 house, 1 citizen service, 2 workplace), group (job type: 12/8/5 days without a home),
    // size, capacity, unlock (< 0 locked, > 0 needs a value), price, daily mood of its workers, the 5 value costs 7..11
    // (< 0 = produced), taken when it is built}; stat 37 = index of its text in the catalogue's slot 4.
    static final String[] NAMES = {"Cottage", "Town house", "Clinic", "School", "Farm", "Factory", "Temple", "Tower",
            "Hut", "Apartments", "Villa", "Park", "Police", "Shop", "Office"}; // 15: scanCandidates reads 15 menu ids
    static final int[][] STATS = {{0, 0, 1, 4, 0, 300, 0, 1, 0, 0, 0, 0}, {0, 0, 2, 10, 0, 900, 0, 1, 1, 0, 0, 0},
            {1, 1, 2, 0, 0, 1200, 0, 0, 0, 0, 0, -3}, {1, 1, 2, 0, 1, 1500, 0, 0, 0, -3, 0, 0}, {2, 0, 2, 6, 0, 800, 2, -2, 0, 0, 0, 0},
            {2, 1, 3, 12, 0, 2500, 3, -3, -1, 0, 0, 1}, {1, 2, 2, 0, 0, 2000, 0, 0, 0, 0, -3, 0}, {2, 2, 3, 8, -1, 9000, 1, 0, -2, 0, 0, 0},
            {0, 0, 1, 2, 0, 150, 0, 0, 0, 0, 1, 0}, {0, 1, 3, 24, 0, 2400, 0, 0, 2, 0, 0, 0}, {0, 2, 2, 6, -1, 5000, 0, 1, 0, 1, 0, 0},
            {1, 0, 1, 0, 0, 400, 0, -1, 0, 0, 0, 0}, {1, 1, 2, 0, 0, 1800, 0, 0, 0, 0, 0, -2}, {2, 0, 1, 4, 0, 600, 1, 0, 1, 0, 0, 0},
            {2, 1, 2, 10, 0, 2000, 2, 0, 0, 2, 0, 0}};
    // Daily chances (per cent) by mood level 0..4 (lookupCost): row 1 a citizen with a home, row 2 one without.
    static final int[][] CHANCES = {null, {12, 8, 4, 2, 1}, {5, 10, 15, 25, 30}};

    static N catalogue() {
        N[] b = new N[STATS.length];
        Object[] texts = new Object[STATS.length];
        for (int i = 0; i < b.length; i++) {
            // Stats are padded with zeros to 38 entries. Index 37 gets the text index.
            int[] st = Arrays.copyOf(STATS[i], 38);
            st[37] = i;
            b[i] = new N(86, 0, 0, 0, 0).slot(1, st);
            // NAMES and STATS must stay the same length: this loop and houses run over STATS,
            // items over NAMES. Category 0..2 picks the description, e.g. "Farm: a workplace.".
            texts[i] = new Text(NAMES[i] + ": " + new String[] {"a home", "a service", "a workplace"}[STATS[i][0]] + ".");
        }
        int[] menu = new int[b.length];
        for (int i = 0; i < menu.length; i++) menu[i] = i;
        return new N(86, 0, 0, 0, 0).slot(0, new N(86, 0, 0, 0, 0).slot(1, menu)).slot(1, b).slot(2, CHANCES).slot(4, texts);
    }

    // Random events (catalogue slot 8): slot 1 = the ids a new city has still to come, slot 2 =
    // per id {value index (6 = money only), days, value per day, value taken back at the end, money in all, money per
    // day}, slot 4 = the notice per id.
    static N events() {
        return new N(86, 0, 0, 0, 0).slot(1, new byte[] {0}).slot(2, new int[][] {{2, 5, 4, 20, -500, -100}})
                .slot(4, new Object[] {new Text("City festival!")});
    }

    // Frame sheet: n frames of w x h cut side by side from one placeholder strip (records {x, 0, w, h, dx, dy, w, h}).
    static Sheet sheet(int n, int w, int h, int dx, int dy, int... argb) {
        BufferedImage img = new BufferedImage(n * w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        Sheet s = new Sheet();
        s.data = new short[n * 8];
        for (int i = 0; i < n; i++) {
            // Colours cycle through argb, so the 28 terrain frames alternate the two colours by
            // the parity of their code. An empty argb would divide by zero.
            g.setColor(new Color(argb[i % argb.length], true));
            Polygon cell = new Polygon(new int[] {i * w + 4, i * w + 12, i * w + 8, i * w}, new int[] {0, 2, 10, 8}, 4); // iso cell
            // Height 11 selects the iso cell, filled when dx <= 0 (terrain, -4) and outlined when
            // dx > 0 (boxes, 37). Any other height gives a bordered rectangle. The cell's points
            // are fixed, so its shape ignores w.
            if (h != 11) { g.fillRect(i * w, 0, w, h); g.setColor(Color.WHITE); g.drawRect(i * w, 0, w - 1, h - 1); }
            else if (dx > 0) g.drawPolygon(cell);
            else g.fillPolygon(cell);
            short[] r = {(short) (i * w), 0, (short) w, (short) h, (short) dx, (short) dy, (short) w, (short) h};
            System.arraycopy(r, 0, s.data, i * 8, 8);
        }
        try { s.image = png(img); } catch (IOException e) { throw new UncheckedIOException(e); }
        return s;
    }

    static Object[] gameScreen() {
        Object[] o = new Object[24];
        N viewport = new N(83, 0, 14, 128, 118).sh(1, 0).slot(3, new short[] {0, 0, 0});
        N camera = new N(46, 0, 0, 0, 0).slot(1, viewport);
        camera.state = 0; // not moving
        // Cell (x, y) is drawn at 8x - 4y, 2x + 8y minus the camera; boxes and buildings are drawn 41, 141 further up
        // and left (drawMapObject), so their frames carry that offset.
        Sheet[] tiles = {sheet(28, 13, 11, -4, 0, 0xff4f9a3a, 0xff2a62c8), sheet(1, 13, 11, -4, 0, 0xff8a8a8a)};
        N layer = new N(131, 0, 0, 128, 149).slot(1, tiles).slot(3, new int[] {65536 / 72}).slot(4, tiles).slot(5, camera).slot(9, viewport);
        int[][] lx = new int[5][5], ly = new int[5][5];
        // Worked: [4][0] gives -32, -8 and [0][4] gives 16, -32.
        for (int i = 0; i < 5; i++) for (int j = 0; j < 5; j++) { lx[i][j] = 4 * j - 8 * i; ly[i][j] = -8 * j - 2 * i; } // [last][0] left, [0][last] right
        int[] boxColors = new int[24];
        Arrays.fill(boxColors, 0xffffe060);
        boxColors[20] = 0xff60e060; // a placing footprint on a good spot (isSurrounded)
        boxColors[21] = 0xffe04040; // and on a bad one
        N box = new N(104, 0, 0, 128, 149).slot(3, sheet(24, 13, 11, 37, 141, boxColors)).slot(4, camera).slot(6, lx).slot(7, ly);
        Sheet[] houses = new Sheet[STATS.length];
        // A building of size s gets a (12s + 1) x (10s + 6) frame offset by 45 - 8s, 145 - 10s.
        // Size 2 is 25 x 26 at 29, 125. The height is never 11, so the frame is always a
        // rectangle.
        for (int i = 0; i < houses.length; i++) houses[i] = sheet(1, 12 * STATS[i][2] + 1, 10 * STATS[i][2] + 6, 45 - 8 * STATS[i][2], 145 - 10 * STATS[i][2], 0xffc04040 + 0x3000 * i);
        N overlay = new N(149, 0, 0, 128, 149).slot(3, new N(86, 0, 0, 0, 0).slot(1, houses)).slot(4, camera);
        String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        Text[] m = new Text[12];
        for (int i = 0; i < 12; i++) m[i] = new Text(months[i]);
        N money = label("$0", 2, 1, 60), month = label("Jan", 64, 1, 28), people = label("0", 96, 1, 30);
        N blink = new N(83, 0, 0, 0, 0);
        blink.state = 0; // indicators a pause hides (unlockNode): the last child (slot 3) and slot 5
        N hud = new N(117, 0, 0, 128, 14).add(new N(83, 0, 0, 128, 14).sh(1, 1).slot(3, new short[] {40, 80, 160}), money, month, people, blink)
                .slot(5, blink).slot(9, m).slot(10, money).slot(11, month).slot(12, people);
        N mapView = new N(174, 0, 0, 128, 149).slot(6, hud).slot(7, camera).slot(8, overlay).slot(9, box).slot(10, layer)
                .slot(17, viewport).slot(18, new short[] {0, 14, 128, 118});
        N[] tabs = new N[3];
        String[][] tabText = {{"Homes", "where citizens live"}, {"Services", "what citizens need"}, {"Work", "jobs and goods"}}; // the catalogue's category
        for (int i = 0; i < 3; i++) {
            tabs[i] = new N(117, 0, 0, 128, 44).add(new N(74, 0, 0, 128, 44), label((i + 1) + " " + tabText[i][0], 6, 3, 116), label(tabText[i][1], 6, 18, 116));
            tabs[i].state = i == 0 ? 1 : 0; // the open tab (int 0) is shown
        }
        N back = new N(117, 0, 0, 128, 44).add((Object[]) tabs); // 44 px open, 17 collapsed at the bottom (setLockState)
        N panel = new N(93, 0, 93, 128, 44).add(back).in(1, 3).slot(7, tabs);
        N left = new N(83, 0, 0, 44, 12).sh(1, 1).slot(3, new short[] {90, 120, 200}), right = new N(83, 84, 0, 44, 12).sh(1, 1).slot(3, new short[] {90, 120, 200});
        left.state = right.state = 0; // shown while the soft key is held
        N keys = new N(117, 0, 137, 128, 12).add(new N(83, 0, 0, 128, 12).sh(1, 1).slot(3, new short[] {20, 40, 90}), left, right, label("Menu", 2, 0, 40), label("Back", 90, 0, 36));
        N mark = new N(83, 0, 0, 0, 0);
        mark.state = 0;
        o[11] = new N(148, 0, 0, 0, 0).slot(1, panel).slot(3, mark).slot(5, new N(68, 0, 0, 0, 0)); // holder of the panel, with a controller
        o[12] = new N(147, 0, 0, 0, 0).slot(3, right).slot(4, left); // soft-key bar: 6 (back) and 5 (OK) pressed
        ((N) o[11]).state = 0;
        o[13] = mapView;
        o[15] = new N(108, 0, 0, 0, 0).slot(1, new N[8]); // popups that take the keys first (int 0 = count)
        ((N) o[15]).state = 0; // not paused
        o[18] = new N(83, 0, 0, 0, 0);
        int[][] at = {{20, 0}, {0, 20}, {40, 20}, {20, 40}, {0, 20}, {20, 0}, {40, 20}}; // action i: its arrow (CS handleCommand 6)
        N[] marks = new N[7];
        for (int i = 0; i < 7; i++) { marks[i] = new N(83, at[i][0] + 2, at[i][1] + 2, 16, 16).sh(1, 1).slot(3, new short[] {255, 220, 90}); marks[i].state = 0; }
        N actions = new N(117, 34, 28, 60, 60).add(new N(83, 20, 0, 20, 20).sh(1, 1).slot(3, new short[] {90, 120, 200}), new N(83, 0, 20, 60, 20).sh(1, 1).slot(3, new short[] {90, 120, 200}),
                new N(83, 20, 40, 20, 20).sh(1, 1).slot(3, new short[] {90, 120, 200}), new N(83, 22, 22, 16, 16).sh(1, 1).slot(3, new short[] {20, 40, 90})).add((Object[]) marks);
        o[20] = actions.in(1, 7).in(0, -1).slot(7, marks); // the action popup's view (6): the chosen action (int 0) is lit
        ((N) o[20]).slot(8, new short[] {3, 8, 9, 12, 11, 2, 10}); // the action (performAction) of each arrow i: 2 catalogue, 10..12 tool panels
        o[19] = new N(4, 4, 15, 120, 121); // the catalogue (81); its widgets are given it by object 10 (slot i -> slot i)
        N[] items = new N[NAMES.length], costs = new N[5];
        for (int i = 0; i < items.length; i++) { items[i] = button(NAMES[i], 16, 0); items[i].x = 6; ((N) items[i].kids.get(2)).sh(2, 0).x = 4; } // 16: choose it
        for (int i = 0; i < 5; i++) costs[i] = label("", i == 0 ? 88 : i == 3 ? 30 : 10, i == 1 ? 104 : 90, i == 1 ? 106 : 30).sh(2, 0); // 0 money, 1 text, 3 price
        costs[2].state = costs[4].state = 0;
        N icon = new N(45, 6, 4, 12, 12).slot(4, new int[1]).slot(5, sheet(13, 12, 12, 0, 0, 0xff808080, 0xff808080, 0xff808080, 0xff808080, 0xff808080, 0xff808080,
                0xff808080, 0xff808080, 0xff808080, 0xffc04040, 0xff808080, 0xff8a6a2a, 0xff4d89e1)); // category: 9 home, 12 service, 11 workplace
        N list = new N(156, 0, 18, 120, 70).sh(7, 1), warn = new N(83, 4, 104, 3, 12).sh(1, 1).slot(3, new short[] {230, 60, 40}), line = new N(83, 4, 87, 112, 1).sh(1, 1).slot(3, new short[] {255, 255, 255}), rows = new N(117, 0, 0, 0, 0), hidden = new N(83, 0, 0, 0, 0);
        warn.state = line.state = hidden.state = 0;
        ((N) o[19]).add(new N(74, 0, 0, 120, 121), icon, label("Build", 22, 3, 92), list, line, label("Cost", 4, 90, 28).sh(2, 0), label("Have", 60, 90, 28).sh(2, 0), warn, rows, hidden).add((Object[]) costs);
        o[10] = new N(86, 0, 0, 0, 0).slot(5, o[19]).slot(9, items).slot(14, icon).slot(19, list).slot(20, rows).slot(21, hidden).slot(22, warn)
                .slot(23, new Text("Not enough money.")).slot(24, new Text("Your values hold it back.")).slot(25, new Text("Locked.")).slot(28, costs).slot(32, line);
        String[][] tools = {{"Pause", "Back"}, {"Wait", "Back"}, {"Replace it", "Back"}};
        int[][] codes = {{19, 18}, {17, 18}, {20, 18}}; // what the game does with them (handleRecord 178); 18 = the action popup again
        N[] pages = new N[3], lists = new N[3];
        for (int k = 0; k < 3; k++) {
            N[] b = {button(tools[k][0], codes[k][0], 0), button(tools[k][1], codes[k][1], 16)};
            lists[k] = new N(156, 0, 6, 128, 32).add((Object[]) b).sh(7, 1).in(1, 2).in(2, -1).slot(6, b);
            pages[k] = new N(117, 0, 0, 128, 44).add(lists[k]);
            pages[k].state = 0;
        }
        o[21] = new N(117, 0, 93, 128, 44).add(new N(74, 0, 0, 128, 44)).add((Object[]) pages).in(1, 3).slot(7, pages).slot(8, lists); // tool panels (28): page = kind
        Text[] notes = {new Text(""), new Text(""), new Text("Building started."), new Text("Not enough money!"), new Text("News from the city."),
                new Text("The city waits."), new Text("The city waits for you.")};
        N note = label("", 0, 9, 112);
        o[9] = new N(117, 8, 50, 112, 30).add(new N(74, 0, 0, 112, 30), note).slot(9, notes).slot(10, note); // notices (176): text of kind i (performCheck)
        o[22] = new Text("The city is paused.");
        // mapView (object 13) and hud (its slot 6) were written earlier in this entry, so here
        // they become references.
        o[23] = screen().add(mapView, hud, panel, keys);
        return o;
    }

    // Text screen (111): objects 4..7 = version entries, 54 = title, 55 = text, last = the view.
    static Object[] textScreen() {
        Object[] o = new Object[57];
        o[4] = new Text("SimCity Societies");
        o[5] = new Text(" version");
        o[3] = null;
        o[6] = new Text("Data set rebuilt");
        o[7] = new Text(" for this edition.");
        o[54] = new Text("About");
        o[55] = new Text("Build a city that reflects your values. Place houses, workplaces and services, keep your citizens happy and watch your society grow.");
        N text = new N(168, 0, 0, 112, 12).sh(1, 1).slot(3, font);
        o[2] = new N(117, 0, 20, 128, 129).add(new N(117, 8, 0, 112, 120), new N(117, 0, 0, 128, 8)).slot(6, new N[] {text});
        o[56] = screen().add(new N(74, 0, 0, 128, 149), label("About", 0, 6, 128), o[2]);
        for (int i = 0; i < o.length; i++) if (o[i] instanceof String) o[i] = new Text((String) o[i]);
        return o;
    }

    // Help (177): 2 = the text box (115) scrolling its text a line per key (slot 9 = itself), last = the view.
    static Object[] helpScreen() {
        N text = para("Move the selection with up and down, choose with fire or the left soft key and go back with the right soft key. "
                + "In your city, move the cursor with the arrow keys and press fire to open the building menu. "
                + "Every building adds to one of the six societal values: productivity, prosperity, creativity, spirituality, authority and knowledge. "
                + "Citizens need homes, work and happiness. Keep the money above zero or building stops.", 8, 0, 112);
        N box = new N(115, 0, 20, 128, 126).add(text).in(1, 1).in(2, -1).slot(6, new N[] {text});
        // Self reference. It is written as a reference to this box because the box is numbered
        // before its slots.
        box.slot(9, box);
        return new Object[] {null, null, box, screen().add(new N(74, 0, 0, 128, 149), label("Help", 0, 6, 128), box)};
    }

    // Dialog (92/19): 2 = message box, 3/4 = the two buttons, 6 = the view, 7..20 = titles and messages by id, last = the
    // button row laid out by layoutNodes (applyTree 139): child 0 = list (one button shown at a time), child 1 = arrows.
    static Object[] dialog() {
        Object[] o = new Object[22];
        String[] s = {null, null, null, null, null, null, null, // titles 7, 8, 9, 11, 17, 19; messages 10, 12..16, 20
                "Quit", "Leave city", "Save", "Leave the city? Your unsaved progress will be lost.", "Leave city",
                "Quit the game?", "Save and leave the city?", "Replace the saved city?", "Save the city?", "Enable sound?",
                "Sound", null, "More games", "Leave the game to visit the web site?"};
        // Only ids 7..20 with text are filled, so 18 stays null.
        for (int i = 7; i < s.length; i++) if (s[i] != null) o[i] = new Text(s[i]);
        N yes = button("Yes", 0, 0), no = button("No", 0, 0);
        N text = new N(168, 0, 0, 104, 12).sh(1, 1).slot(3, font);
        N box = new N(117, 0, 0, 128, 149).add(new N(117, 12, 10, 104, 90), new N(117, 0, 0, 128, 8)).slot(6, new N[] {text});
        N list = new N(156, 0, 0, 100, 20).sh(7, 1).sh(8, 1).in(1, 2).in(2, -1).slot(6, new N[] {yes, no});
        // As with the help box, slot 9 points back at the list itself and is written as a
        // reference.
        list.slot(9, list);
        N arrow = new N(83, 0, 6, 8, 8).sh(1, 1).slot(3, new short[] {255, 220, 90});
        N row = new N(117, 0, 118, 128, 20).add(list, new N(117, 0, 0, 128, 20).add(arrow, new N(83, 0, 6, 8, 8).sh(1, 1).slot(3, new short[] {255, 220, 90})))
                .in(1, 2).slot(6, new N[] {yes, no});
        o[2] = box;
        o[3] = yes;
        o[4] = no;
        o[6] = screen().add(new N(23, 4, 20, 120, 92), box, row);
        o[21] = row;
        return o;
    }

    // Tune: a one-track MIDI file (format 0, 96 ticks a beat) of quarter notes, kept with media code 1 (audio/midi).
    static class Tune { byte[] midi; }
    static Tune tune(int... notes) {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.writeBytes(new byte[] {0, (byte) 0xc0, 0});                     // piano
        // Each note is a delta-0 note-on (channel 1, velocity 100), then a note-off 96 ticks (one
        // beat) later. 96 is below 128, so the delta fits one variable-length byte. Note numbers
        // must stay below 128.
        for (int n : notes) t.writeBytes(new byte[] {0, (byte) 0x90, (byte) n, 100, 96, (byte) 0x80, (byte) n, 0});
        t.writeBytes(new byte[] {0, (byte) 0xff, 0x2f, 0});
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        // Header: length 6, format 0, one track, 96 ticks a beat. Only the low byte of the track
        // length is written, so the track (7 bytes plus 8 per note) must stay under 256 bytes,
        // which allows at most 31 notes. Four notes give a 39-byte track and a 61-byte file.
        m.writeBytes(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, (byte) t.size()});
        m.writeBytes(t.toByteArray());
        Tune tune = new Tune();
        tune.midi = m.toByteArray();
        return tune;
    }

    // ---- font: DejaVu Sans glyphs 32..126 in one strip, white on transparent, each clipped to its cell ----
    static Font renderFont() throws Exception {
        // The font is read from a fixed path. If it is missing, createFont throws and main stops
        // before data.bin is written.
        java.awt.Font f = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")).deriveFont(10f);
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(f);
        // The strip is one row shorter than ascent + descent, and the baseline is drawn one pixel
        // higher to match.
        int h = fm.getAscent() + fm.getDescent() - 1, total = 0;
        for (char c = 32; c < 127; c++) total += fm.charWidth(c);
        BufferedImage img = new BufferedImage(total, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setFont(f);
        g.setColor(Color.WHITE);
        // Antialiasing off keeps the glyphs to plain white pixels on transparent.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        Font font = new Font();
        font.glyphs = new short[95 * 8];
        int x = 0;
        for (char c = 32; c < 127; c++) {
            int w = fm.charWidth(c), k = (c - 32) * 8;
            // Clipping to the cell keeps an overhanging glyph out of its neighbours.
            g.setClip(x, 0, w, h);
            g.drawString(String.valueOf(c), x, fm.getAscent() - 1);
            // Field 7 holds the character code that width() matches.
            short[] rec = {(short) x, 0, (short) w, (short) h, 0, 0, (short) w, (short) c};
            System.arraycopy(rec, 0, font.glyphs, k, 8);
            x += w;
        }
        font.image = png(img);
        return font;
    }

    static Img placeholder(int w, int h, int argb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(argb, true));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.drawRect(0, 0, w - 1, h - 1);
        try { return png(img); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    static Img png(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        Img i = new Img();
        i.png = b.toByteArray();
        i.w = img.getWidth();
        i.h = img.getHeight();
        return i;
    }

    // ---- writer ----
    static IdentityHashMap<Object, Integer> refs;

    static byte[] entry(Object[] objects) throws IOException {
        // Reference indices restart at 0 for every entry, so no entry refers into another. Shared
        // objects such as the font are written again in each entry that uses them.
        refs = new IdentityHashMap<>();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Object o : objects) object(body, o, true);
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(e);
        d.writeInt(0);
        d.writeInt(objects.length);
        // refs.size() is known only after the body is written, which is why the body is buffered
        // before the three header ints. An empty entry is 12 bytes: int 0, 0 objects, 0
        // references.
        d.writeInt(refs.size());
        d.write(body.toByteArray());
        return e.toByteArray();
    }

    static void stored(Object o) { refs.put(o, refs.size()); }

    static void object(ByteArrayOutputStream b, Object o, boolean store) throws IOException {
        // DataOutputStream writes straight through to b without buffering, so its writeInt calls
        // interleave correctly with the plain b.write calls.
        DataOutputStream d = new DataOutputStream(b);
        if (o == null) { b.write(0); return; }
        // Sharing is by identity, not equality. The second appearance of the same instance within
        // an entry is written as byte 255 plus its index, so camera, viewport, hud and the list
        // items are serialized once.
        if (refs.containsKey(o)) { b.write(-1); cshort(b, refs.get(o)); return; }
        if (o instanceof N) {
            N n = (N) o;
            b.write(1);
            cshort(b, n.type);
            // An N takes its reference index as soon as its type is written, before its slots and
            // children. A node that points at itself (slot 9 of the help box and of the dialog
            // list) therefore becomes a back reference, not endless recursion. Every other object
            // is numbered only after its content, so the reader must number objects in this same
            // order.
            if (store) stored(o);
            for (int v : new int[] {n.x, n.y, n.h, n.state}) cshort(b, v);
            // The counts of ints and shorts take one byte each, so a node holds at most 255 of
            // either.
            b.write(n.ints.length);
            for (int v : n.ints) d.writeInt(v);
            b.write(n.shorts.length);
            for (short v : n.shorts) cshort(b, v);
            cshort(b, n.slots.size());
            // TreeMap writes slots in ascending key order, which also fixes the order of reference
            // indices inside a node.
            for (Map.Entry<Integer, Object> s : n.slots.entrySet()) { cshort(b, s.getKey()); object(b, s.getValue(), true); }
            cshort(b, n.kids.size());
            for (Object k : n.kids) object(b, k, true);
            return;
        }
        if (o instanceof Text) {
            // Text is stored as ISO-8859-1 bytes. Characters outside Latin-1 become '?', and the
            // font draws only 32..126.
            byte[] t = ((Text) o).s.getBytes("ISO-8859-1");
            b.write(2); cshort(b, t.length); b.write(t);
        } else if (o instanceof short[]) {
            short[] s = (short[]) o;
            b.write(3); cshort(b, s.length);
            for (short v : s) cshort(b, v);
        } else if (o instanceof byte[]) {
            byte[] s = (byte[]) o;
            b.write(6); cshort(b, s.length); b.write(s);
        } else if (o instanceof int[]) {
            int[] s = (int[]) o;
            b.write(5); cshort(b, s.length);
            for (int v : s) d.writeInt(v);
        } else if (o instanceof Sheet) {
            // The image is written before the records, so it is numbered before the sheet.
            b.write(12); object(b, ((Sheet) o).image, true); cshort(b, ((Sheet) o).data.length);
            for (short v : ((Sheet) o).data) cshort(b, v);
        } else if (o instanceof N[] || o instanceof Object[] || o instanceof int[][]) {
            Object[] s = (Object[]) o;
            // The tag follows the runtime array type, not the contents. list() copies its items
            // into an N[] to get 7, while the catalogue's and the events' texts, built as
            // Object[], get 8. A null row (CHANCES row 0) goes out as tag 0.
            b.write(o instanceof N[] || o instanceof Text[] ? 7 : o instanceof Sheet[] ? 11 : o instanceof int[][] ? 13 : 8); cshort(b, s.length);
            for (Object v : s) object(b, v, true);
        } else if (o instanceof Img) {
            Img i = (Img) o;
            // -22 goes out as byte 0xEA. The PNG length is a full int because image files easily
            // pass the cshort range.
            b.write(-22); d.writeInt(i.png.length); b.write(i.png);
        } else if (o instanceof Tune) {
            b.write(10); cshort(b, 2); b.write(1); d.writeInt(((Tune) o).midi.length); b.write(((Tune) o).midi);
        } else if (o instanceof Font) {
            Font f = (Font) o;
            b.write(9);
            cshort(b, 1); cshort(b, f.glyphs.length);                 // glyph records (ObjectNode, no tag byte)
            for (short v : f.glyphs) cshort(b, v);
            // The strip image is written with store false, so it takes no reference index and is
            // not counted in the entry's total. The frame has 0 records of its own and uses the
            // glyph records written above.
            b.write(12); object(b, f.image, false); cshort(b, 0);    // frame: the strip image, records from above
            b.write(1);                                             // line spacing
        } else {
            throw new IllegalArgumentException(o.toString());
        }
        if (store) stored(o);
    }

    // Compact short (simcity-jobs.md 2.1): 7 bits per byte in bits 1..7, bit 0 = more follows, little-endian groups.
    static void cshort(ByteArrayOutputStream b, int v) {
        // Example: 100 takes two bytes, 201 (the low group shifted, with the more bit set) and
        // then 0. -1 takes one byte, 254. The last group keeps the sign in its top bit, so the
        // reader must sign-extend from it. Three groups hold 21 bits, so only -2^20..2^20-1
        // round-trips.
        if (v >= -64 && v <= 63) b.write(v << 1 & 255);
        else if (v >= -8192 && v <= 8191) { b.write((v & 127) << 1 | 1); b.write((v >> 7 & 127) << 1); }
        else { b.write((v & 127) << 1 | 1); b.write((v >> 7 & 127) << 1 | 1); b.write((v >> 14 & 127) << 1); }
    }
}
