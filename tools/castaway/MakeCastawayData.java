/*
 * Generates the game's data files into the directory given as the first argument: a white glyph
 * strip saved as Font0.png, one bin.all holding font metrics, strings, vector sprites, animation
 * clips, a sound list and game tables, a map file Levels.bin and five short MIDI tunes. The static
 * tables are filled first: strings through s(), and sprites through begin or tile followed by
 * drawing helpers that append instructions to the current sprite and grow its bounding box. The
 * write* methods then stream those tables into one DataOutputStream in the fixed order the game's
 * loader reads them. Maps are 26x26 ASCII drawings turned into tile and attribute bytes through a
 * character legend, with multi-tile stamps for trees, the hut and the raft.
 */
import java.awt.*;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the data files of The Sims Castaway: bin.all, Font0.png, Levels.bin and s0..s4.mid.
 * Usage: java tools/castaway/MakeCastawayData.java src/main/resources
 * Formats: as GameCanvas.initGame reads them, in its loader order.
 */
public class MakeCastawayData {
    /**
     * Output directory. main sets it before anything is written, and both save and renderFont
     * resolve file names against it, so renderFont must not run before main assigns it.
     */
    static File out;

    /**
     * Data flows one way: the tables and define* calls fill S, SP and CLIPS, then the write* calls
     * stream them into one in-memory bin.all. Every define step has to come before its writer,
     * because writeSprites dereferences every SP slot and writeClips every CLIPS slot. A missing
     * definition ends in a NullPointerException before bin.all is saved.
     */
    public static void main(String[] a) throws Exception {
        // With no argument the files land in src/main/resources, relative to the working
        // directory.
        out = new File(a.length > 0 ? a[0] : "src/main/resources");
        // The boolean result of mkdirs is not checked. If the directory cannot be created, the
        // first FileOutputStream, in renderFont, throws instead.
        out.mkdirs();
        defineStrings();
        defineSprites();
        // renderFont writes Font0.png itself and returns only the per-character strip offsets and
        // advances, which writeFont then stores. The PNG and the metrics therefore come from the
        // same layout pass.
        Font0 font = renderFont();
        ByteArrayOutputStream bin = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bin);
        // Each writer appends its section with no tag or length of its own; only the string block
        // carries a size. The calls must stay in the reader's order, since moving, dropping or
        // adding one shifts every later section.
        writeFont(d, font);
        writeStrings(d);
        writeSprites(d);
        writeClips(d);
        writeSounds(d);
        writeItems(d);
        writeQuests(d);
        writeCastaways(d);
        writeMotives(d);
        writeRecipes(d);
        writeMinigames(d);
        // bin.all is saved only after all eleven sections were written without an exception, so a
        // failing writer leaves it unwritten by this run.
        save("bin.all", bin.toByteArray());
        // Levels.bin is built independently of bin.all, from MAPS, LEGEND and OBJECTS.
        save("Levels.bin", levels());
        // Song i becomes s<i>.mid, the same name writeSounds lists for entry i, so the order of
        // SONGS decides both.
        for (int i = 0; i < SONGS.length; i++) save("s" + i + ".mid", midi(SONGS[i]));
    }

    /**
     * Overwrites any existing file of that name and logs its byte count. try-with-resources closes
     * the stream even when write throws.
     */
    static void save(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) { f.write(data); }
        System.out.println(name + ": " + data.length + " bytes");
    }

    // ================================================================ font
    static final int FONT_PX = 10;
    /**
     * Strip layout indexed by char code 0..255: x is the glyph's left edge in Font0.png and w its
     * advance. Codes skipped by renderFont keep 0 in both.
     */
    static class Font0 { short[] x = new short[256], w = new short[256]; }

    /** One-row strip of white glyphs (ASCII 32..126 and Latin-1 160..255); '^' is a clock icon. */
    static Font0 renderFont() throws Exception {
        // The face is read from a fixed system font path and scaled to FONT_PX (10 px). If the
        // file is absent, createFont throws and generation stops before bin.all is written.
        java.awt.Font f = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT,
                new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")).deriveFont((float) FONT_PX);
        // A throwaway 1x1 image exists only to obtain FontMetrics for the derived font, before the
        // real strip size is known.
        BufferedImage tmp = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = tmp.createGraphics().getFontMetrics(f);
        // The strip is one pixel shorter than ascent plus descent, and the baseline sits at ascent
        // - 1, so every glyph is drawn one pixel higher than the metrics would place it.
        int h = fm.getAscent() + fm.getDescent() - 1, base = fm.getAscent() - 1;
        Font0 r = new Font0();
        int x = 0;
        // First pass: only computes positions. Glyphs are packed left to right with no gap, each
        // taking exactly its advance, so x ends as the total strip width.
        for (int c = 0; c < 256; c++) {
            if (c < 32 || (c > 126 && c < 160)) continue;           // control codes: width 0
            // The clock '^' gets a fixed 9 px cell and space a fixed 3 px. All other glyphs take
            // the font's advance but at least 2 px, so no printable code ends up with width 0.
            int adv = c == '^' ? 9 : c == ' ' ? 3 : Math.max(2, fm.charWidth((char) c));
            // Space (32) is the first code kept, so it sits at x 0 with width 3, and '!' starts at
            // x 3. Positions are stored as shorts, so the strip has to stay narrower than 32768
            // px.
            r.x[c] = (short) x; r.w[c] = (short) adv; x += adv;
        }
        // The image width is the sum of all advances from the first pass. ARGB keeps the
        // background transparent, so only the white glyph pixels are opaque.
        BufferedImage img = new BufferedImage(x, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setFont(f);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setColor(new Color(0xFFFFFF));
        // Drawing starts at 33 because space has no ink. Width-0 codes were never laid out, and
        // '^' gets the hand-drawn clock instead of its font glyph.
        for (int c = 33; c < 256; c++) {
            if (r.w[c] == 0 || c == '^') continue;
            g.setClip(r.x[c], 0, r.w[c], h);                        // no overhang into the next glyph
            // Each glyph is drawn at its strip x on the shared baseline, so glyph c is the
            // rectangle from x[c] to x[c] + w[c] over the full strip height.
            g.drawString(String.valueOf((char) c), r.x[c], base);
        }
        // cx is four pixels into the 9 px '^' cell, near its middle, and cy is the vertical middle
        // of the strip.
        int cx = r.x['^'] + 4, cy = h / 2;                          // clock glyph
        // The clip left over from the glyph loop is cleared, so the clock drawn after it is not
        // cut to the last glyph's rectangle.
        g.setClip(null);
        // Shape antialiasing is switched on only for the clock; the glyphs above were drawn with
        // the text antialiasing hint.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setStroke(new BasicStroke(1f));
        // A 7 px circle centred on (cx, cy). Its 3.5 px radius keeps it inside the 9 px cell
        // horizontally.
        g.draw(new Ellipse2D.Float(cx - 3.5f, cy - 3.5f, 7, 7));
        // Two hands start from the centre: this one 2.5 px straight up, the next 2 px to the
        // right.
        g.draw(new Line2D.Float(cx, cy, cx, cy - 2.5f));
        g.draw(new Line2D.Float(cx, cy, cx + 2, cy));
        g.dispose();
        // The PNG goes straight to the output directory here rather than through save, so its size
        // is logged from the file on disk.
        ImageIO.write(img, "png", new File(out, "Font0.png"));
        System.out.println("Font0.png: " + new File(out, "Font0.png").length() + " bytes, " + x + "x" + h);
        return r;
    }

    /**
     * Writes 256 fixed-size records of six shorts and one byte (13 bytes each, 3328 in all),
     * framed by the count before and a zero short after: 3332 bytes. Only the strip x and the
     * width carry data; every other field is written as zero.
     */
    static void writeFont(DataOutputStream d, Font0 f) throws IOException {
        d.writeShort(256);                        // charCount must be 256 (glyph index = char & 0xFF)
        for (int c = 0; c < 256; c++) {           // stripX, _, width, _, spacing(0), _, byte _
            d.writeShort(f.x[c]); d.writeShort(0); d.writeShort(f.w[c]); d.writeShort(0);
            d.writeShort(0); d.writeShort(0); d.writeByte(0);
        }
        // A trailing zero short closes the font section; the strings section starts right after
        // it.
        d.writeShort(0);
    }

    // ================================================================ strings
    static final int STRING_COUNT = 307;
    /**
     * Indexed by string id. Ids that defineStrings never sets become empty strings at its end, so
     * the table is always exactly STRING_COUNT entries long.
     */
    static String[] S = new String[STRING_COUNT];
    /**
     * Refuses a second assignment to an id, which catches overlaps among the computed id blocks.
     * Assigning null, as item 28's name does, leaves the slot looking unset.
     */
    static void s(int id, String t) { if (S[id] != null) throw new IllegalStateException("string " + id + " twice"); S[id] = t; }

    // data string ids chosen for this data set
    static final int MOTIVE_STR = 127, CAST_NAME = 132, ITEM_STR = 142, CAST_DESC = 296, MG_INTRO = 301, MG_LOCKED = 304;

    /**
     * Most ids are fixed numbers; the rest are blocks computed from the table constants. These are
     * motives 127..131, castaway names 132..136, item names 142..170, quests 178..263, castaway
     * descriptions 296..300 and minigame texts 301..306, all below STRING_COUNT 307.
     */
    static void defineStrings() {
        s(0, "en"); s(1, "English"); s(2, "Loading..."); s(3, "OK"); s(4, "More"); s(6, "Yes"); s(7, "No"); s(8, "Back");
        s(11, "Quit"); s(13, "Select"); s(14, "Use"); s(15, "Skip"); s(16, "Exit"); s(17, "Resume"); s(18, "Options");
        s(19, "Main menu"); s(21, "Sound: on"); s(22, "Sound: off"); s(26, "Help"); s(27, "About");
        s(28, "Choose your Sim"); s(29, "Your name"); s(30, "Continue"); s(31, "New game"); s(32, "More games");
        s(33, "Travel"); s(34, "Rescued!");
        // Sections are separated by a blank line and each heading is followed by one newline, all
        // inside a single string id.
        s(36, "SURVIVE\nKeep your five needs up: eat, sleep, rest, make friends and have fun. Press * to see your needs.\n\n"
            + "MOVE\nUse 2/4/6/8 or the joystick. Walk onto things to use them, then press 5.\n\n"
            + "GATHER\nWalk onto fruit, wood, shells and other finds and press 5. Press # for your inventory; select food to eat it.\n\n"
            + "CASTAWAYS\nWalk up to other castaways to chat, give gifts, play games and take on tasks.\n\n"
            + "TRAVEL\nFollow the paths at the edge of each area, or use Travel in the menu.\n\n"
            + "MENU\nThe right soft key pauses the game and opens the menu with Tasks, Inventory, Castaways and Options.");
        // %1 is a placeholder filled in at run time: here the version, in other strings the player
        // name or an item name.
        s(37, "The Sims Castaway\nVersion %1\n\nA survival adventure on a lost island.\n\nData set rebuilt for this edition.");
        s(38, "Find more games for your phone on your operator's games portal.");
        s(39, "Leave the island");
        s(40, "Exit the game?"); s(41, "Start a new game? Your island adventure so far will be lost.");
        s(42, "Return to the main menu? Your game is saved."); s(43, "Sail away on the raft and leave the island for good?");
        s(44, "Visit the games website? The game will close."); s(45, "Paused");
        s(46, "Switch music and sound effects on or off."); s(47, "Enable sound?");
        // Multi-tap character sets for keys 0..9, stored at ids 48..57. Key 0 gives a space and
        // then '0'; key 7 (id 55) cycles P, Q, R, S, 7.
        String[] tap = {" 0", ".,'!?-1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
        for (int i = 0; i < 10; i++) s(48 + i, tap[i]);
        s(58, "Type with the number keys. OK: left soft key. Clear, left or down: delete.");
        s(63, "Game over");
        s(64, "You collapsed from hunger. Try again?"); s(65, "You are lost at sea. Try again?"); s(66, "The island was too much for you. Try again?");
        s(67, "Days"); s(68, "Items found"); s(69, "Tasks done"); s(70, "Friends"); s(71, "Happiness");
        s(72, "A storm rages all night. Waves crash over the deck of your little boat...");
        s(73, "Then everything goes dark.");
        s(74, "You wake up on a warm beach. Your boat is gone.");
        s(75, "No phone, no food, no roof. Only sand, sea and a wall of jungle.");
        s(76, "Keep yourself fed and rested, gather what the island offers and build a shelter.");
        s(77, "And look around: maybe you are not alone on this island...");
        s(78, "The raft is loaded and all your island friends are on board.");
        s(79, "Together you push off from the beach and paddle out into the open sea.");
        s(80, "Hidden under the deck: a pirate chest full of gold!");
        s(81, "Days later a passing ship spots your raft. You are going home!");
        s(86, "Tip: open the menu and choose Tasks to read what to do next.");
        s(87, "A quiet jungle clearing. This could be a good place for a camp.");
        s(88, "Your shelter is finished! Walk to its door to sleep.");
        s(89, "Tip: gathered items go to your inventory. Press # to open it.");
        s(92, "Count me in! I will be on the raft when it sails.");
        s(93, "A message in a bottle! It shows a map with an X near the waterfall.");
        s(95, "Tip: pick a recipe and press Use to make it when you have everything.");
        s(96, "The jungle path is overgrown. You need a reason to go there first.");
        s(97, "The cave is pitch dark. Someone may know the way in.");
        s(99, "You are too tired and grumpy to chat. Rest in the hammock on the beach first.");
        s(100, "Rocks block the path to the waterfall. Maybe someone can help.");
        s(101, "Get food and a safe place to sleep before you explore.");
        s(102, "Tip: the right soft key opens the menu. * shows your needs, # your inventory.");
        s(103, "That was good! Now find a place to sleep. The jungle is north of the beach.");
        s(104, "Tip: press # and select the fruit to eat it.");
        s(105, "Tip: resting in the hammock once a day keeps your spirits up.");
        s(106, "%1: you can't carry more."); s(107, "Tip: castaways only chat if you have rested in the last 24 hours.");
        s(108, "Beach"); s(109, "Cliffs"); s(110, "Jungle"); s(111, "Cave"); s(112, "Waterfall");
        s(116, "Go to: ");
        s(117, "Join me"); s(118, "Chat"); s(119, "Share a secret"); s(120, "Give gift"); s(121, "Task"); s(122, "Play");
        s(123, "Craft"); s(124, "Leave");
        s(125, "You have no %1 to give."); s(126, "You give a %1. What a lovely gift!");
        String[] motives = {"Comfort", "Hunger", "Energy", "Social", "Fun"};
        // Motive names go in index order, so MOTIVE_STR + COMFORT (127) is "Comfort" and
        // MOTIVE_STR + HUNGER (128) is "Hunger".
        for (int i = 0; i < 5; i++) s(MOTIVE_STR + i, motives[i]);
        // The name and description of castaway row i land at 132 + i and 296 + i, the same ids
        // writeCastaways writes for castaway type i + 1.
        for (int i = 0; i < 5; i++) { s(CAST_NAME + i, CASTAWAYS[i][0]); s(CAST_DESC + i, CASTAWAYS[i][1]); }
        s(140, "Sam"); s(141, "Lucky charm");
        // Item i's name goes to 142 + i. The hidden item 28 has a null name, so id 170 stays empty
        // and writeItems points that item at id 141 instead.
        for (int i = 0; i < ITEMS.length; i++) s(ITEM_STR + i, (String) ITEMS[i][0]);
        s(172, "You used %1"); s(173, "New task: %1\n%2"); s(174, "Task done: %1\n%2"); s(175, "Day %1");
        // Quest q uses 178 + q for its name and 208 + q for its description. Only quests 0..25
        // store a completion text, at 238..263; quests 26..29 have an empty one.
        for (int q = 0; q < 30; q++) {
            s(178 + q, QUESTS[q][0]); s(208 + q, QUESTS[q][1]);
            if (q < 26) s(238 + q, QUESTS[q][2]);
        }
        s(266, "You are too weak to fish. Eat something first!");
        s(269, "Bonus round! Press 5 to spin the wheel.");
        s(277, "You won!"); s(278, "You lost!"); s(279, "Effects");
        s(280, "Needs"); s(281, "Tasks"); s(282, "Inventory"); s(284, "Castaways"); s(286, "Overall mood");
        s(292, "You are starving! Eat something soon!"); s(293, "You already rested today.");
        s(294, "Man"); s(295, "Woman");
        s(MG_INTRO, "Spear fishing! Press 5 when a fish is in the cross. Catch 5 fish in 30 seconds.");
        s(MG_INTRO + 1, "Shells: watch the shell with the pearl, then pick it with 4/6 and 5. Costs 3 coconuts.");
        s(MG_INTRO + 2, "Island dance: press the key shown in the window as the arrows pass. Fill the bar!");
        s(MG_LOCKED, "Nothing is biting right now.");
        s(MG_LOCKED + 1, "Koa: Bring 3 coconuts if you want to play shells!");
        s(MG_LOCKED + 2, "Not in the mood for dancing right now.");
        // This fill also turns item 28's null into an empty string, so writeStrings meets no null
        // and every id keeps its position in the table.
        for (int i = 0; i < STRING_COUNT; i++) if (S[i] == null) S[i] = "";
    }

    /**
     * The block is built in memory first, so its byte size is known when it is written after the
     * language count.
     */
    static void writeStrings(DataOutputStream d) throws IOException {
        ByteArrayOutputStream blk = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(blk);
        b.writeShort(STRING_COUNT);
        // Each string is a 16-bit byte count followed by its ISO-8859-1 bytes. Characters outside
        // Latin-1 would be replaced by this encoding, so every text keeps to that range.
        for (String t : S) { byte[] x = t.getBytes("ISO-8859-1"); b.writeShort(x.length); b.write(x); }
        // After the 307 strings the block ends with two sprite ids, the second splash (345) and
        // the title (344), both drawn in defineLogos.
        b.writeShort(SPR_SPLASH2); b.writeShort(SPR_TITLE);
        d.writeShort(1);                 // one language
        // blk.size() counts everything from the string count through the two trailing sprite ids.
        d.writeInt(blk.size());          // ignored by the reader (block size)
        d.write(blk.toByteArray());
    }

    // ================================================================ game tables
    // castaway types 1..5: name, description, portrait sprite, gift item
    static final String[][] CASTAWAYS = {
        {"Captain Reed", "An old sea captain who lost his ship on the reef. Gruff, but a great cook and a clever builder. Loves grilled fish."},
        {"Mia", "A botanist who washed ashore with nothing but her notebook. She keeps watch on the cliffs and loves flowers."},
        {"Koa", "A cheeky islander who lives by the waterfall. Nobody beats him at shells. He has a sweet tooth."},
        {"Otto", "A hermit who has lived in the cave for years. He collects crystals and knows the island's old secrets."},
        {"Chief Lani", "The wise leader of a lost expedition, camping in the ruins. She dreams of building a raft to sail home."},
    };
    /**
     * Both arrays are indexed by castaway type minus one, and gifts are item indices. Captain Reed
     * (type 1) takes item 10, "Grilled fish"; Koa (type 3) takes item 25, "Honey". Portraits
     * 136..140 are drawn in definePeople.
     */
    static final int[] CAST_PORTRAIT = {136, 137, 138, 139, 140}, CAST_GIFT = {10, 26, 25, 9, 23};
    /**
     * Motive indices, shared by the motive names, the MOTIVES rows and the first value of every
     * item effect pair.
     */
    static final int HUNGER = 1, COMFORT = 0, ENERGY = 2, SOCIAL = 3, FUN = 4;

    // items 0..28: name, then use-effect pairs (motive, amount); item 28 is hidden (name 141)
    static final Object[][] ITEMS = {
        {"Shell", FUN, 5}, {"Coconut", HUNGER, 20, ENERGY, 5}, {"Banana", HUNGER, 15, FUN, 5}, {"Fish", HUNGER, 10},
        {"Palm leaf"}, {"Driftwood"}, {"Vine"}, {"Flint"}, {"Clay"}, {"Crystal", FUN, 5},
        {"Grilled fish", HUNGER, 40, COMFORT, 10}, {"Fruit salad", HUNGER, 30, FUN, 10}, {"Coconut milk", ENERGY, 20, HUNGER, 10},
        {"Pirate gold", FUN, 10}, {"Mushroom", HUNGER, 10}, {"Herbs", COMFORT, 15}, {"Rope"},
        {"Bottle message", SOCIAL, 10}, {"Pearl"}, {"Torch"}, {"Clay pot", COMFORT, 5},
        {"Buried chest"}, {"Bamboo"}, {"Feather"}, {"Crab", HUNGER, 15}, {"Honey", HUNGER, 10, FUN, 10},
        {"Flower", SOCIAL, 5, FUN, 5}, {"Sea salt"}, {null},
    };
    /**
     * Item 28 has no name of its own: writeItems gives it string 141, and quest 11's effects
     * consume it.
     */
    static final int HIDDEN_ITEM = 28;

    // quests 0..29: name, description (%1 = player), completion text (%1 = player), effect triples (type, item, amount)
    static final String[][] QUESTS = {
        {"Find food", "%1, your stomach is growling. Pick a coconut or banana under the trees on the beach and eat it.", "Food at last, %1!"},
        {"Explore the jungle", "Head north into the jungle and look for a clearing for your camp.", "You found a good spot for a camp."},
        {"Build a shelter", "Collect 6 driftwood and 4 palm leaves, then walk onto the building plot in the jungle clearing.", "A roof over your head, %1!"},
        {"Sleep", "Night is coming. Go to the door of your shelter and sleep.", "You feel fresh and ready to explore."},
        {"A stranger", "Someone has lit a campfire on the beach. Go and say hello.", "You are not alone on the island!"},
        {"The lookout", "The path west leads up to the cliffs. Who keeps watch up there?", "You met Mia at the lookout."},
        {"The workshop", "Reed wants a workshop by his fire: bring 5 driftwood, 3 vines and 2 flints.", "Reed's workshop stands. You can craft with him now, and the way to the waterfall is clear."},
        {"Signal fire", "Mia wants to keep a signal fire: bring her 4 driftwood and 2 flints.", "The signal fire burns on the cliffs."},
        {"The hermit", "The cave is open. Find out who lives in the dark.", "You met Otto the hermit."},
        {"The waterfall", "Follow the path east to the waterfall and look out over the pool.", "What a view!"},
        {"The ruins", "Someone has camped in the old ruins by the waterfall. Take a look at the altar.", "Chief Lani will talk to you now."},
        {"Lani's trust", "Chief Lani wants proof that you are clever. Beat Koa at shells.", "Lani trusts you, and shows you the way into the cave."},
        {"Beat Koa", "Win a game of shells against Koa at the waterfall. He wants 3 coconuts a game.", "Koa is amazed!"},
        {"Reed's pearl", "Reed needs a pearl to trade for seeds. Win one from Koa, then bring it to Reed.", "Reed planted mushrooms and herbs in the jungle."},
        {"Win a pearl", "Win a game of shells against Koa to get his pearl.", "You won Koa's pearl."},
        {"A feast", "Reed wants to throw a feast: bring 2 grilled fish and a fruit salad.", "What a feast!"},
        {"Light the cave", "Otto needs 2 torches. Reed can show you how to craft them.", "The cave glitters in the torchlight."},
        {"Pottery", "Otto wants 4 clay and 2 crystals to make pots.", "Otto's pots will hold water for the trip."},
        {"Raft supplies", "Lani needs 2 ropes and 6 bamboo for the raft.", "The raft supplies are ready."},
        {"Another round", "Koa wants a rematch at shells. Win it!", "Koa shakes your hand."},
        {"Pirate gold", "The bottle map shows an X by the waterfall. Dig there and bring the chest to Otto.", "Otto opens the chest: pirate gold!"},
        {"Build the raft", "Lani needs 8 driftwood, 3 ropes and 6 bamboo to build the raft.", "The raft lies on the shore below the cliffs."},
        {"Best of three", "Beat Koa at shells one last time.", "Koa gives up: you are the champion."},
        {"Leave the island", "Ask every castaway to join you, then bring Lani 3 coconut milk and 3 grilled fish for the trip.", "Everybody is ready. Go to the raft below the cliffs!"},
        {"Island dance", "Reed wants to see you dance. Dance with him!", "Reed claps his hands."},
        {"Dance again", "Reed wants another dance. Show him your best moves!", "You are a great dancer, %1!"},
        // 26..29: begun on walking away from the castaway before taking the task, done when it is taken
        {"Talk to Reed", "Captain Reed has a task for you. Talk to him again and choose Task.", ""},
        {"Talk to Mia", "Mia has a task for you. Talk to her again and choose Task.", ""},
        {"Talk to Lani", "Chief Lani has a task for you. Talk to her again and choose Task.", ""},
        {"Talk to Otto", "Otto has a task for you. Talk to him again and choose Task.", ""},
    };
    /**
     * Each row is a flat list of triples (type, item, amount), read three ints at a time. Quest
     * 2's (1, 5, 6) and (1, 4, 4) consume 6 Driftwood and 4 Palm leaf, matching its description.
     * Quest 6 also rewards one Grilled fish through (2, 10, 1).
     */
    static final int[][] QUEST_EFFECTS = {      // type 0 start / 1 complete (consumed) / 2 reward
        {}, {}, {1, 5, 6, 1, 4, 4}, {}, {}, {},
        {1, 5, 5, 1, 6, 3, 1, 7, 2, 2, 10, 1},    // 6 workshop
        {1, 5, 4, 1, 7, 2, 2, 1, 3},              // 7 signal fire
        {}, {}, {},
        {1, HIDDEN_ITEM, 1, 2, 25, 1},            // 11: completed by quest 12 only
        {2, 0, 3}, {1, 18, 1, 2, 11, 1}, {},
        {1, 10, 2, 1, 11, 1, 2, 12, 2},           // 15 feast
        {1, 19, 2, 2, 9, 2},                      // 16 torches
        {1, 8, 4, 1, 9, 2, 2, 20, 1},             // 17 pottery
        {1, 16, 2, 1, 22, 6, 2, 1, 3},            // 18 raft supplies
        {}, {1, 21, 1, 2, 9, 3},                  // 20 pirate gold
        {1, 5, 8, 1, 16, 3, 1, 22, 6},            // 21 raft
        {}, {1, 12, 3, 1, 10, 3},                 // 23 leave
        {2, 25, 1}, {2, 26, 2}, {}, {}, {}, {},
    };
    // recipes (castaway 1 after quest 6): result, then (item, count) pairs
    static final int[][] RECIPES = {
        {10, 3, 2, 5, 1}, {11, 1, 1, 2, 2}, {12, 1, 2}, {16, 6, 3}, {19, 5, 1, 4, 1, 7, 1}, {20, 8, 2},
    };
    // motives: initial value, decay amount, decay period (hours)
    static final int[][] MOTIVES = {{70, 3, 2}, {60, 5, 1}, {80, 4, 1}, {50, 3, 2}, {60, 4, 2}};

    /**
     * Per item: name string id, two zero fields, the effect count, then (motive int, amount byte)
     * pairs. Coconut (item 1) writes name 143 and two effects, Hunger +20 and Energy +5.
     */
    static void writeItems(DataOutputStream d) throws IOException {
        d.writeShort(ITEMS.length);
        for (int i = 0; i < ITEMS.length; i++) {
            d.writeInt(i == HIDDEN_ITEM ? 141 : ITEM_STR + i); d.writeInt(0); d.writeShort(0);
            // Entries are a name followed by pairs, giving (length - 1) / 2 pairs. A bare name
            // such as "Palm leaf" and the nameless hidden item both give 0.
            int n = (ITEMS[i].length - 1) / 2;
            d.writeShort(n);
            // Each amount is written as a single byte, so effect amounts must fit one; the largest
            // here is 40.
            for (int k = 0; k < n; k++) { d.writeInt((Integer) ITEMS[i][1 + 2 * k]); d.writeByte((Integer) ITEMS[i][2 + 2 * k]); }
        }
    }

    /**
     * The count 30 is a literal rather than QUEST_EFFECTS.length. Both QUESTS and QUEST_EFFECTS
     * hold 30 rows, and the loop writes one record per QUEST_EFFECTS row.
     */
    static void writeQuests(DataOutputStream d) throws IOException {
        d.writeShort(30);
        // Writes the triple count, length / 3, followed by every int of the row; quest 6 writes 4
        // and then twelve ints.
        for (int[] e : QUEST_EFFECTS) { d.writeShort(e.length / 3); for (int v : e) d.writeInt(v); }
    }

    /**
     * Each record holds castaway type (1..5), name id, description id, portrait sprite as a short,
     * and gift item.
     */
    static void writeCastaways(DataOutputStream d) throws IOException {
        d.writeShort(5);
        for (int i = 0; i < 5; i++) {
            d.writeInt(i + 1); d.writeInt(CAST_NAME + i); d.writeInt(CAST_DESC + i);
            d.writeShort(CAST_PORTRAIT[i]); d.writeInt(CAST_GIFT[i]);
        }
    }

    /**
     * Each record holds name id, a zero short, initial value and decay amount as bytes, then the
     * decay period as an int. Hunger (row 1) starts at 60 and loses 5 every period of 1; Comfort
     * starts at 70 and loses 3 every 2.
     */
    static void writeMotives(DataOutputStream d) throws IOException {
        d.writeShort(5);
        for (int i = 0; i < 5; i++) {
            d.writeInt(MOTIVE_STR + i); d.writeShort(0);
            d.writeByte(MOTIVES[i][0]); d.writeByte(MOTIVES[i][1]); d.writeInt(MOTIVES[i][2]);
        }
    }

    /**
     * Each recipe is written as result item, ingredient count, then (item int, count byte) pairs.
     * Row {10, 3, 2, 5, 1} makes Grilled fish from 2 Fish and 1 Driftwood; {19, 5, 1, 4, 1, 7, 1}
     * makes a Torch from Driftwood, Palm leaf and Flint.
     */
    static void writeRecipes(DataOutputStream d) throws IOException {
        d.writeShort(RECIPES.length);
        for (int[] r : RECIPES) {
            d.writeInt(r[0]); d.writeShort((r.length - 1) / 2);
            for (int k = 1; k < r.length; k += 2) { d.writeInt(r[k]); d.writeByte(r[k + 1]); }
        }
    }

    /**
     * Three records, in the order fishing, shells, rhythm. Each holds castaway type, a zero int,
     * intro and locked string ids, a requirement count with its int pairs, then a count of
     * difficulty rows, each row led by a zero int.
     */
    static void writeMinigames(DataOutputStream d) throws IOException {
        d.writeShort(3);
        // 0 fishing (not offered by castaways), rate rows: _, crossSpeed px/s, spawn ms, fish speed
        d.writeInt(0); d.writeInt(0); d.writeInt(MG_INTRO); d.writeInt(MG_LOCKED); d.writeShort(0);
        // Three difficulty rows whose values rise from row to row: cross speed 40, 50, 60; spawn
        // interval 2500, 2000, 1500 ms; fish speed 60, 70, 85.
        int[][] rates = {{40, 2500, 60}, {50, 2000, 70}, {60, 1500, 85}};
        d.writeShort(rates.length);
        for (int[] r : rates) { d.writeInt(0); for (int v : r) d.writeInt(v); }
        // 1 shell game with castaway type 3, needs 3 coconuts
        d.writeInt(3); d.writeInt(0); d.writeInt(MG_INTRO + 1); d.writeInt(MG_LOCKED + 1);
        // One requirement pair, item 1 (Coconut) and 3, matching the shell intro text, followed by
        // no difficulty rows.
        d.writeShort(1); d.writeInt(1); d.writeInt(3);
        d.writeShort(0);
        // 2 rhythm game with castaway type 1; rows: _, kinds(<=5), ms per arrow, hit window ms, hit score, miss penalty, arrows
        d.writeInt(1); d.writeInt(0); d.writeInt(MG_INTRO + 2); d.writeInt(MG_LOCKED + 2); d.writeShort(0);
        // Per row, after the leading zero: arrow kinds, ms per arrow, hit window, hit score, miss
        // penalty, arrow count. The third row means 5 kinds, an arrow every 620 ms, a 320 ms
        // window, 8 per hit, 10 per miss and 32 arrows.
        int[][] rows = {{4, 900, 450, 10, 8, 24}, {5, 750, 380, 9, 9, 28}, {5, 620, 320, 8, 10, 32}};
        d.writeShort(rows.length);
        for (int[] r : rows) { d.writeInt(0); for (int v : r) d.writeInt(v); }
    }

    // ================================================================ sounds (tiny type-0 MIDI files)
    static final String[] SONGS = {
        "C5 E5 G5 E5 F5 A5 G5 - E5 G5 C6 G5 A5 F5 G5 -",   // 0 menu music
        "C5 E5 G5 C6",                                      // 1 sound on
        "G4 G4 A4 G4 C5 B4 - G4 G4 A4 G4 D5 C5 -",         // 2 dance
        "A4 - C5 E5 D5 - C5 A4 G4 - A4 - - -",              // 3 intro
        "E5 C5 G5",                                         // 4 shell round
    };
    /**
     * Indexed like SONGS: writeSounds writes entry i next to song i, so the two arrays must keep
     * the same length.
     */
    static final int[] SOUND_PRIORITY = {1, 3, 1, 1, 2};

    /**
     * Each entry is the resource name (the same s<i>.mid that main saves), the MIME type, the
     * priority and a true flag. writeUTF adds its own two-byte length to each text.
     */
    static void writeSounds(DataOutputStream d) throws IOException {
        d.writeShort(SONGS.length);
        for (int i = 0; i < SONGS.length; i++) {
            d.writeUTF("s" + i + ".mid"); d.writeUTF("audio/midi"); d.writeInt(SOUND_PRIORITY[i]); d.writeBoolean(true);
        }
    }

    /**
     * Builds the single track's events in memory, then wraps them in an MThd header and an MTrk
     * chunk whose length is the track size. Tokens are separated by spaces and are either a letter
     * plus one octave digit or '-' for a rest; sharps and two-digit octaves are not handled.
     */
    static byte[] midi(String song) throws IOException {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20});   // tempo 120 bpm
        t.write(new byte[] {0, (byte) 0xC0, 11});                                // vibraphone
        // rest holds the delta time in ticks still owed before the next event. It starts at 0, so
        // the first note sounds at once.
        int rest = 0;
        for (String n : song.split(" ")) {
            // A rest token adds a whole 48-tick step without emitting an event, and consecutive
            // rests add up.
            if (n.equals("-")) { rest += 48; continue; }
            // The letter's position in "C D EF G A B" is its semitone, plus 12 per octave counted
            // from octave -1. "E5" gives 4 + 12 × 6 = 76; "C6" gives 0 + 84 = 84.
            int key = "C D EF G A B".indexOf(n.charAt(0)) + 12 * (n.charAt(1) - '0' + 1);
            // Note-on on channel 0 at velocity 100, delayed by the accumulated rest.
            vlq(t, rest); t.write(new byte[] {(byte) 0x90, (byte) key, 100});
            // Note-off for the same key 44 ticks after its note-on, with velocity 0.
            vlq(t, 44); t.write(new byte[] {(byte) 0x80, (byte) key, 0});
            // After each note 4 ticks remain before the next event, so one note step is 44 + 4 =
            // 48 ticks, the same length as a rest token.
            rest = 4;
        }
        // The remaining rest is spent before the end-of-track event, so trailing rests still
        // lengthen a song. Song 3 ends 4 + 3 × 48 = 148 ticks after its last note-off.
        vlq(t, rest); t.write(new byte[] {(byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(f);
        // Header: a 6-byte chunk, format 0, one track, 96 ticks per quarter note. At the tempo set
        // above a quarter lasts 500 ms, so each 48-tick step lasts 250 ms.
        d.writeBytes("MThd"); d.writeInt(6); d.writeShort(0); d.writeShort(1); d.writeShort(96);
        d.writeBytes("MTrk"); d.writeInt(t.size()); d.write(t.toByteArray());
        return f.toByteArray();
    }

    /**
     * Writes a MIDI variable-length quantity of at most two bytes, which covers values below
     * 16384. Values under 128 take one byte. 148 becomes 0x81 (continuation bit plus 148 >> 7 =
     * 1), then 0x14 (148 & 0x7F = 20).
     */
    static void vlq(ByteArrayOutputStream o, int v) {
        if (v >= 128) o.write(0x80 | (v >> 7));
        o.write(v & 0x7F);
    }

    // ================================================================ clips
    static short[][][] CLIPS = new short[21][][];
    /**
     * Stores one clip as a list of directions, each holding a list of frames; every frame is a
     * sprite id narrowed to a short. A clip given one argument has a single direction.
     */
    static void clip(int id, int[]... dirs) {
        CLIPS[id] = new short[dirs.length][];
        for (int i = 0; i < dirs.length; i++) { CLIPS[id][i] = new short[dirs[i].length]; for (int k = 0; k < dirs[i].length; k++) CLIPS[id][i][k] = (short) dirs[i][k]; }
    }

    /**
     * Layout: clip count, then per clip its direction count, then per direction its frame count
     * and sprite ids. All 21 slots must be filled by defineClips, since a null clip throws here.
     */
    static void writeClips(DataOutputStream d) throws IOException {
        d.writeShort(CLIPS.length);
        for (short[][] c : CLIPS) {
            d.writeShort(c.length);
            for (short[] f : c) { d.writeShort(f.length); for (short v : f) d.writeShort(v); }
        }
    }

    // ================================================================ sprites
    static final int SPRITE_COUNT = 350, SPR_TITLE = 344, SPR_SPLASH2 = 345, SPR_SPLASH1 = 346;
    /**
     * One sprite under construction: its instruction stream and its bounding box relative to the
     * sprite origin.
     */
    static class Spr {
        List<Short> code = new ArrayList<>();
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
        /**
         * Set only by tile. The box then stays 0..16 whatever is drawn, so offset pieces of huts,
         * trees and rafts do not widen it.
         */
        boolean fixed;
        /**
         * Takes min and max over both ends, so negative widths and heights (lines drawn up or
         * left) still extend the box. grow(5, 5, -3, 0) on an empty box gives x0 2 and x1 5.
         */
        void grow(int x, int y, int w, int h) {
            if (fixed) return;
            x0 = Math.min(x0, Math.min(x, x + w)); y0 = Math.min(y0, Math.min(y, y + h));
            x1 = Math.max(x1, Math.max(x, x + w)); y1 = Math.max(y1, Math.max(y, y + h));
        }
    }
    /**
     * Sprite table indexed by id. defineSprites fills every slot before writeSprites reads them.
     */
    static Spr[] SP = new Spr[SPRITE_COUNT];
    /**
     * The sprite receiving drawing calls. Every helper below appends to it, so a helper called
     * before any begin or tile would fail.
     */
    static Spr cur;
    /**
     * shape and line read it. begin resets it, and person and fish set it and clear it again
     * themselves.
     */
    static boolean MX;            // mirror x while drawing (left-facing frames)

    /**
     * Starts a fresh sprite at id and makes it current. A second begin on the same id throws, so
     * two definitions cannot silently replace each other.
     */
    static void begin(int id) { if (SP[id] != null) throw new IllegalStateException("sprite " + id + " twice"); cur = SP[id] = new Spr(); MX = false; }
    /**
     * Map tiles get a fixed 16x16 box at the origin instead of one grown from their shapes.
     */
    static void tile(int id) { begin(id); cur.x0 = 0; cur.y0 = 0; cur.x1 = 16; cur.y1 = 16; cur.fixed = true; }
    /**
     * Appends raw shorts; values outside the short range are narrowed, which c relies on for the
     * low colour half.
     */
    static void op(int... w) { for (int v : w) cur.code.add((short) v); }
    /**
     * Colour instruction 6, then the colour split into two shorts: red in the first, green and
     * blue in the second. SAND 0xE8D27A writes 6, 0xE8, 0xD27A; the last is a negative short with
     * the same 16 bits.
     */
    static void c(int rgb) { op(6, rgb >> 16, (short) (rgb & 0xFFFF)); }
    /**
     * Shape instruction 3, then x, y, shape code, w and h. With MX set, the span from x to x + w +
     * extra is reflected about x = 0: box(-4, -8, 3, 8) becomes x = 4 - 3 = 1, covering 1..4
     * instead of -4..-1.
     */
    static void shape(int o, int x, int y, int w, int h, int extra) {
        if (MX) x = -x - w - extra;
        op(3, x, y, o, w, h); cur.grow(x, y, w + extra, h + extra);
    }
    /**
     * Codes are 11 box, 12 frame, 13 oval and 14 ring. The outlines (frame and ring) pass extra 1,
     * so their box and their mirrored position count one more pixel to the right and below.
     */
    static void box(int x, int y, int w, int h) { shape(11, x, y, w, h, 0); }
    static void frame(int x, int y, int w, int h) { shape(12, x, y, w, h, 1); }
    static void oval(int x, int y, int w, int h) { shape(13, x, y, w, h, 0); }
    static void ring(int x, int y, int w, int h) { shape(14, x, y, w, h, 1); }
    /**
     * Lines use shape code 10, with dx and dy as the end offset. Mirroring negates both x and dx.
     * The box takes |dx| + 1 by |dy| + 1 because both end points are drawn.
     */
    static void line(int x, int y, int dx, int dy) {
        if (MX) { x = -x; dx = -dx; }
        op(3, x, y, 10, dx, dy); cur.grow(Math.min(x, x + dx), Math.min(y, y + dy), Math.abs(dx) + 1, Math.abs(dy) + 1);
    }
    /**
     * Instruction 3, x, y, 4, id embeds another sprite, and the box grows by the child's box moved
     * to (x, y). The child must already be defined or this throws; MX is not applied to embedded
     * sprites.
     */
    static void sub(int id, int x, int y) {
        Spr s = SP[id];
        op(3, x, y, 4, id); cur.grow(x + s.x0, y + s.y0, s.x1 - s.x0, s.y1 - s.y0);
    }
    /**
     * Colour-and-shape shorthands. Shapes drawn after them keep that colour until the next c.
     */
    static void cbox(int rgb, int x, int y, int w, int h) { c(rgb); box(x, y, w, h); }
    static void coval(int rgb, int x, int y, int w, int h) { c(rgb); oval(x, y, w, h); }

    /**
     * Layout: sprite count, one five-short header per sprite (x0, y0, width, height, end), then
     * all instruction streams back to back, then the image name list.
     */
    static void writeSprites(DataOutputStream d) throws IOException {
        d.writeShort(SPRITE_COUNT);
        int end = 0;
        for (Spr s : SP) {
            // end is the running total of shorts up to and including this sprite, so sprite i's
            // stream runs from the previous sprite's end to its own. Streams of 8 and 12 shorts
            // give ends 8 and 20.
            end += s.code.size();
            d.writeShort(s.x0); d.writeShort(s.y0); d.writeShort(s.x1 - s.x0); d.writeShort(s.y1 - s.y0); d.writeShort(end);
        }
        // Streams follow the headers in id order, matching the end offsets.
        for (Spr s : SP) for (short v : s.code) d.writeShort(v);
        d.writeShort(16);                        // exactly 16 image names; all sprites are vector-only, no image is ever drawn
        // Names /i0.png through /i15.png; writeUTF prefixes each with its length.
        for (int i = 0; i < 16; i++) d.writeUTF("/i" + i + ".png");
    }

    // ---------------------------------------------------------------- palette
    static final int SAND = 0xE8D27A, SAND2 = 0xD9BE62, SEA = 0x1F6FC0, SHALLOW = 0x3FA7D8, GRASS = 0x4FA83A, GRASS2 = 0x3E8F2E,
        BUSH = 0x1F6B25, ROCK = 0x8C8C84, CLIFF = 0x8A6E4B, DIRT = 0xB58B55, CAVE = 0x4A4450, CAVEWALL = 0x2A2630, WOOD = 0x8B5A2B,
        WOOD2 = 0x5E3A17, LEAF = 0x2E9E3A, STONE = 0xA8A39A, WHITE = 0xFFFFFF, BLACK = 0x000000, RED = 0xD83020, YELLOW = 0xF8D020,
        SKIN = 0xF0C090, SKIN2 = 0xB07848, DARK = 0x202020;

    /**
     * A 16x16 fill at the origin, the first layer of most tiles.
     */
    static void ground(int rgb) { cbox(rgb, 0, 0, 16, 16); }
    /**
     * Draws single-pixel dots in one colour from consecutive (x, y) pairs.
     */
    static void speck(int rgb, int... xy) { c(rgb); for (int i = 0; i < xy.length; i += 2) box(xy[i], xy[i + 1], 1, 1); }
    /**
     * The two standard tile grounds, reused as the base of every tile drawn over sand or grass.
     */
    static void sand() { ground(SAND); speck(SAND2, 3, 4, 11, 2, 7, 10, 13, 13, 1, 13); }
    static void grass() { ground(GRASS); speck(GRASS2, 2, 3, 9, 5, 5, 11, 13, 9, 11, 14); }

    /**
     * Order matters: sub reads sprites already in SP. Tiles therefore come before the minigame
     * prizes that embed them, and shell 329 is defined before the frames built from it.
     */
    static void defineSprites() {
        defineTiles();
        definePeople();
        defineUi();
        defineMinigames();
        defineLogos();
        // Ids left unset by the steps above get a 4x4 magenta marker, so every slot is non-null
        // and has a real box for writeSprites.
        for (int i = 0; i < SPRITE_COUNT; i++) if (SP[i] == null) {   // spare ids: a small neutral marker
            begin(i); cbox(0xC040C0, -2, -2, 4, 4);
        }
        // Clips only list sprite ids and never read SP, so they can be defined last.
        defineClips();
    }

    // ---------------------------------------------------------------- map tiles (0..109), all 16x16 at 0,0
    static final int T_SEA = 0, T_SHALLOW = 1, T_FIRE = 2, T_GRASS = 3, T_ROCK = 4, T_BUSH = 5, T_CLIFF = 6, T_PATH = 7, T_SAND = 8,
        T_CAVE = 9, T_CAVEWALL = 10, T_HAMMOCK = 11, T_WOOD = 12, T_SHELL = 13, T_LEAVES = 14, T_CRAB = 15, T_PIER = 16, T_DUG = 17,
        T_MUSH = 18, T_HERB = 19, T_VINE = 20, T_FLINT = 21, T_BOTTLE = 22, T_SALT = 23, T_BAMBOO = 24, T_HONEY = 25, T_HUT = 26,
        T_CLAY = 36, T_CRYSTAL = 37, T_FLOWERS = 38, T_RAFT = 49, T_FALL = 55, T_POOL = 56, T_RUIN = 57, T_PILLAR = 58, T_FEATHER = 59,
        T_BLOOM = 60, T_SIGN = 61, T_TALLY = 63, T_VIEW = 66, T_ALTAR = 67, T_CAVEDOOR = 69, T_POST_L = 70, T_POST_R = 71,
        T_CALM = 77, T_FISHY = 78, T_GRASSPATH = 79;
    /**
     * The eight outer tiles of a 3x3 tree block in row-major order. -1 marks the centre, which
     * depends on the kind: 44 bare, 40 coconut, 41 banana.
     */
    static final int[] TREE = {35, 39, 42, 43, -1, 45, 46, 47, 48};   // 3x3 tree block, centre 40/41/44

    /**
     * Each tile is a self-contained 16x16 picture at the origin. Ids 0..109 are map tile ids,
     * written into Levels.bin as graphic bytes.
     */
    static void defineTiles() {
        tile(T_SEA); ground(SEA); speck(0x5090E0, 3, 4, 4, 4, 10, 11, 11, 11);
        tile(T_SHALLOW); ground(SHALLOW); c(0xA0E0F8); line(2, 5, 4, 0); line(9, 11, 4, 0);
        tile(T_FIRE); sand(); cbox(WOOD2, 3, 11, 10, 2); coval(0xF06010, 4, 4, 8, 8); coval(YELLOW, 6, 7, 4, 5);
        tile(T_GRASS); grass();
        tile(T_ROCK); sand(); coval(ROCK, 2, 4, 12, 10); coval(0xB4B4AC, 4, 5, 5, 4);
        tile(T_BUSH); ground(GRASS2); coval(BUSH, 0, 0, 10, 10); coval(BUSH, 6, 4, 10, 11); coval(0x2C8A32, 1, 7, 9, 9);
        tile(T_CLIFF); ground(CLIFF); c(0x6A5236); line(0, 5, 15, 0); line(0, 11, 15, 0); line(6, 0, 0, 5); line(11, 6, 0, 5); line(4, 12, 0, 3);
        tile(T_PATH); ground(DIRT); speck(0x9A7444, 4, 3, 11, 8, 6, 13);
        tile(T_SAND); sand();
        tile(T_CAVE); ground(CAVE); speck(0x5C5664, 3, 3, 12, 6, 7, 12);
        tile(T_CAVEWALL); ground(CAVEWALL); coval(0x3A3442, 2, 2, 8, 6); coval(0x3A3442, 8, 9, 7, 6);
        tile(T_HAMMOCK); sand(); c(0xE05050); oval(0, 4, 16, 8); c(0xF8F0E0); line(0, 7, 15, 0);
        tile(T_WOOD); sand(); cbox(WOOD, 2, 6, 12, 3); cbox(WOOD2, 4, 10, 10, 3); cbox(0xA87040, 2, 6, 2, 3);
        tile(T_SHELL); sand(); coval(0xF8C8D0, 5, 6, 7, 6); c(0xD08890); line(8, 6, 0, 5); line(6, 8, 2, 3);
        tile(T_LEAVES); sand(); c(LEAF); oval(1, 6, 10, 4); oval(5, 9, 10, 4); c(0x1E7A28); line(2, 8, 8, 0);
        tile(T_CRAB); sand(); coval(0xE04020, 4, 6, 8, 6); c(0xE04020); line(3, 6, -2, -2); line(12, 6, 2, -2); line(4, 11, -2, 2); line(11, 11, 2, 2);
        speck(BLACK, 6, 7, 9, 7);
        tile(T_PIER); ground(SHALLOW); cbox(WOOD, 2, 0, 12, 16); c(WOOD2); line(2, 4, 11, 0); line(2, 9, 11, 0); line(2, 14, 11, 0);
        tile(T_DUG); ground(SAND2); speck(0xC4A850, 3, 4, 11, 3, 6, 11); coval(0xBFA048, 5, 6, 6, 4);
        tile(T_MUSH); grass(); cbox(0xF0E8D0, 7, 8, 2, 5); coval(0xD03020, 4, 4, 8, 6); speck(WHITE, 6, 5, 9, 6);
        tile(T_HERB); grass(); c(0x90E060); line(4, 13, 0, -7); line(8, 13, 0, -9); line(12, 13, 0, -6); speck(0xE0E0FF, 4, 5, 8, 3, 12, 6);
        tile(T_VINE); ground(CLIFF); c(0x38A030); line(4, 0, 0, 15); line(10, 0, 2, 15); speck(0x60D050, 3, 4, 5, 8, 11, 6, 12, 12);
        tile(T_FLINT); ground(CLIFF); coval(0x505058, 4, 5, 8, 7); coval(0x808090, 6, 6, 3, 2);
        tile(T_BOTTLE); sand(); cbox(0x60B070, 4, 7, 8, 4); cbox(0x60B070, 12, 8, 2, 2); cbox(0xF0F0E0, 6, 8, 4, 2);
        tile(T_SALT); ground(0xF0F0F0); speck(0xC8D8E0, 3, 3, 9, 5, 5, 11, 12, 12);
        tile(T_BAMBOO); grass(); c(0x9CC040); box(3, 1, 2, 15); box(8, 0, 2, 16); box(12, 3, 2, 13); c(0x6C9020); line(3, 6, 1, 0); line(8, 9, 1, 0); line(12, 8, 1, 0);
        tile(T_HONEY); grass(); coval(0xE0A020, 4, 3, 8, 11); c(0x906010); line(5, 6, 6, 0); line(5, 9, 6, 0); speck(BLACK, 8, 11);
        // Hut parts 26..34 in row-major order: tile 26 + i shows column i % 3 and row i / 3 of the
        // whole hut.
        for (int i = 0; i < 9; i++) { tile(T_HUT + i); hutPiece(i % 3, i / 3); }
        // The outer tree parts all use the bare crown (fruit 0); only the centre tile differs by
        // kind.
        for (int i = 0; i < 9; i++) if (TREE[i] >= 0) { tile(TREE[i]); treePiece(i % 3, i / 3, 0); }
        // Centre tiles: 40 with two brown coconut ovals, 41 with two yellow bananas, 44 with no
        // fruit.
        tile(40); treePiece(1, 1, 1); tile(41); treePiece(1, 1, 2); tile(44); treePiece(1, 1, 0);
        tile(T_CLAY); ground(CAVE); coval(0xB06040, 3, 6, 10, 7); coval(0xC87858, 5, 7, 4, 3);
        tile(T_CRYSTAL); ground(CAVE); c(0x80E0F0); box(6, 3, 3, 10); box(3, 7, 2, 6); box(11, 6, 2, 7); speck(WHITE, 7, 4, 3, 8);
        tile(T_FLOWERS); grass(); speck(0xF060A0, 3, 4, 4, 5, 10, 9, 11, 10, 6, 12); speck(YELLOW, 3, 5, 10, 10);
        // Raft parts 49..54, two columns by three rows: tile 49 + i is column i % 2 and row i / 2.
        for (int i = 0; i < 6; i++) { tile(T_RAFT + i); raftPiece(i % 2, i / 2); }
        tile(T_FALL); ground(0x80C8F0); c(WHITE); line(3, 0, 0, 15); line(8, 0, 0, 15); line(12, 0, 0, 15); c(0xB0E0FF); line(5, 2, 0, 12); line(10, 1, 0, 13);
        tile(T_POOL); ground(0x2F8FD0); c(0x70C0F0); line(2, 4, 5, 0); line(8, 10, 5, 0);
        tile(T_RUIN); ground(STONE); c(0x8C887E); frame(0, 0, 7, 7); frame(8, 0, 7, 7); frame(0, 8, 7, 7); frame(8, 8, 7, 7);
        tile(T_PILLAR); ground(STONE); cbox(0xC8C4B8, 3, 0, 10, 16); c(0x8C887E); line(6, 0, 0, 15); line(10, 0, 0, 15); cbox(0x6C6A60, 3, 13, 10, 3);
        tile(T_FEATHER); grass(); c(0xF0F0F0); line(3, 13, 9, -9); line(5, 12, 7, -7); c(0x40A0E0); line(6, 8, 3, -3);
        tile(T_BLOOM); grass(); coval(0xF08020, 5, 5, 6, 6); coval(YELLOW, 7, 7, 2, 2); c(0x208020); line(8, 11, 0, 4);
        tile(T_SIGN); ground(DIRT); cbox(WOOD2, 7, 4, 2, 12); cbox(WOOD, 2, 2, 12, 5); c(0xF0E0C0); line(4, 4, 7, 0);
        tile(62); ground(0xC8A060); c(0xA07840); line(0, 4, 15, 0); line(0, 9, 15, 0); line(0, 14, 15, 0);
        tile(T_TALLY); ground(GRASS); coval(ROCK, 1, 2, 14, 13); c(WHITE); line(4, 5, 0, 6); line(6, 5, 0, 6); line(8, 5, 0, 6); line(10, 5, 0, 6); line(3, 9, 9, -3);
        tile(64); sand();
        tile(65); grass();
        tile(T_VIEW); ground(STONE); c(0x8C887E); frame(1, 1, 13, 13); cbox(0xC8C4B8, 4, 4, 8, 8);
        tile(T_ALTAR); ground(STONE); cbox(0x6C6A60, 2, 5, 12, 9); cbox(0xC8C4B8, 1, 3, 14, 3); coval(0xE0C040, 6, 0, 4, 4);
        tile(68); grass(); c(GRASS2); ring(2, 2, 12, 12);
        tile(T_CAVEDOOR); ground(CLIFF); coval(DARK, 1, 3, 14, 16); cbox(DARK, 1, 11, 14, 5);
        tile(T_POST_L); sand(); cbox(WOOD2, 2, 0, 3, 16); c(0xE05050); line(5, 6, 10, 3);
        tile(T_POST_R); sand(); cbox(WOOD2, 11, 0, 3, 16); c(0xE05050); line(10, 6, -10, 3);
        tile(T_CALM); ground(SHALLOW);
        tile(T_FISHY); ground(SHALLOW); c(0x206090); oval(3, 5, 6, 3); oval(9, 10, 5, 2); c(0xA0E0F8); ring(1, 3, 10, 7);
        tile(T_GRASSPATH); ground(GRASS); cbox(DIRT, 3, 0, 10, 16);
        // Every id below 110 not given a picture above, for example 72..76 and 80..109, becomes
        // plain sand, so every map tile id has a sprite.
        for (int i = 0; i < 110; i++) if (SP[i] == null) { tile(i); sand(); }
    }

    /** 3x3 bamboo hut: the whole hut is drawn shifted so that each tile shows its own part (the tile image clips it). */
    static void hutPiece(int tx, int ty) {
        // The whole hut is drawn shifted by (-16·tx, -16·ty), so each tile's 0..16 window shows
        // its own part. For tx 2, ty 1 the shift is (-32, -16), so the 42 px wall from x 3 runs
        // from -29 to 13 and only its right end falls inside this tile.
        int ox = -16 * tx, oy = -16 * ty;
        ground(GRASS);
        cbox(0xC09050, ox + 3, oy + 14, 42, 30);                  // walls
        c(0x9C7038); for (int x = 6; x < 45; x += 5) line(ox + x, oy + 14, 0, 29);
        cbox(0xA07830, ox + 0, oy + 8, 48, 8);                    // roof
        cbox(0xD4B060, ox + 6, oy + 2, 36, 7);
        c(0x806020); line(ox + 0, oy + 15, 47, 0);
        cbox(0x402810, ox + 19, oy + 28, 10, 16);                 // door
    }

    /**
     * fruit 0 draws no fruit, 1 coconuts and 2 bananas. The fruit ovals lie at about x 16..32 and
     * y 16..24 of the block, inside its centre tile.
     */
    static void treePiece(int tx, int ty, int fruit) {
        int ox = -16 * tx, oy = -16 * ty;
        grass();
        cbox(0x8A6030, ox + 21, oy + 14, 6, 34);                  // trunk
        c(0x6A4620); line(ox + 21, oy + 24, 5, 0); line(ox + 21, oy + 34, 5, 0);
        coval(0x1E8A2A, ox + 2, oy + 1, 44, 22);                  // crown
        coval(0x2EAA3A, ox + 8, oy + 4, 30, 14);
        if (fruit == 1) { coval(0x7A4A1A, ox + 17, oy + 16, 6, 6); coval(0x7A4A1A, ox + 25, oy + 16, 6, 6); }
        if (fruit == 2) { coval(YELLOW, ox + 16, oy + 16, 5, 8); coval(YELLOW, ox + 27, oy + 16, 5, 8); }
    }

    /**
     * The raft spans 32x48 px at the same kind of offsets, with five 5 px planks every 6 px
     * starting at x 2.
     */
    static void raftPiece(int tx, int ty) {
        int ox = -16 * tx, oy = -16 * ty;
        sand();
        c(WOOD); for (int x = 2; x < 30; x += 6) box(ox + x, oy + 2, 5, 44);
        c(WOOD2); line(ox + 2, oy + 10, 27, 0); line(ox + 2, oy + 38, 27, 0);
        cbox(WOOD2, ox + 15, oy + 4, 2, 28);                      // mast
        c(0xF0EAD8); box(ox + 17, oy + 6, 10, 18);                // sail
    }

    // ---------------------------------------------------------------- people (origin = feet)
    static final int P_A = 144, P_B = 152;                        // walk sheets: 4 dirs x 2 frames

    /** dir: 0 right, 1 down, 2 left (mirror of right), 3 up. */
    static void person(int skin, int hair, int shirt, int legs, int dir, int step, boolean longHair) {
        // Left-facing frames are the right-facing drawing reflected through MX, and d makes dir 2
        // use the same shapes as dir 0.
        MX = dir == 2;
        int d = dir == 2 ? 0 : dir;
        // One leg is drawn 2 px shorter per frame: frame 0 shortens the leg at x 1, frame 1 the
        // one at x -4, which gives the walk its alternation.
        int l1 = step == 0 ? 0 : -2, l2 = step == 0 ? -2 : 0;
        c(legs); box(-4, -8, 3, 8 + l1); box(1, -8, 3, 8 + l2);
        cbox(shirt, -5, -15, 10, 8);
        // From the side (d 0) one arm shows at the body's centre. From the front or back two arms
        // flank the 10 px shirt, at -7 and 5.
        c(skin); box(d == 0 ? -1 : -7, -14, 2, 6); if (d != 0) box(5, -14, 2, 6);
        coval(skin, -4, -23, 8, 9);
        c(hair);
        // From behind (d 3) the hair covers the head as an oval; otherwise it is a 3 px band on
        // top.
        if (d == 3) oval(-4, -24, 8, 8); else box(-4, -24, 8, 3);
        if (longHair) { box(-5, -21, 2, 7); if (d != 0) box(3, -21, 2, 7); }
        // Two eyes from the front and one near the facing side in profile: x 2, mirrored to -3 for
        // left. None from behind.
        if (d == 1) speck(BLACK, -2, -19, 1, -19);
        if (d == 0) speck(BLACK, 2, -19);
        // MX is cleared so later shapes in the same sprite, such as accessories, are not mirrored.
        MX = false;
    }

    static void definePeople() {
        // Each look holds skin, hair, shirt and legs colours and a long-hair flag. Look 0 fills
        // sheet P_A and look 1 fills P_B, the sheets of clips 0 and 5 for choices 294 ("Man") and
        // 295 ("Woman").
        int[][] look = {{SKIN, 0x6A3A10, 0xE04040, 0x3050A0, 0}, {SKIN2, 0x201008, 0xF0D040, 0x40A060, 1}};
        for (int who = 0; who < 2; who++) {
            int[] L = look[who];
            int base = who == 0 ? P_A : P_B;
            // Walk sheet ids are base + dir · 2 + frame: P_A spans 144..151 and P_B 152..159, the
            // layout walk() expects.
            for (int dir = 0; dir < 4; dir++) for (int f = 0; f < 2; f++) {
                begin(base + dir * 2 + f); person(L[0], L[1], L[2], L[3], dir, f, L[4] == 1);
            }
            // Lying sprites 160 and 161, listed by clips 4 and 6.
            begin(who == 0 ? 160 : 161); lying(L);                          // lying / passed out
            // Four dance frames facing down. The legs alternate with f & 1, and a raised arm is
            // drawn at the left for frames 0 and 1 and at the right for frames 2 and 3.
            for (int f = 0; f < 4; f++) {                                   // dance frames
                begin((who == 0 ? 162 : 166) + f); person(L[0], L[1], L[2], L[3], 1, f & 1, L[4] == 1);
                c(L[0]); if (f < 2) box(-9, -22, 2, 6); else box(7, -22, 2, 6);
            }
            // The asleep pose adds a white Z of three strokes above the lying figure.
            begin(who == 0 ? 264 : 143); lying(L); c(WHITE); line(8, -14, 3, 0); line(11, -14, -3, 3); line(8, -11, 3, 0);  // asleep
            // HUD portraits: 248 for look 0 and 247 for look 1.
            begin(who == 0 ? 248 : 247); face(L[0], L[1], L[4] == 1, 0);    // HUD portrait
        }
        // Draws the same figure as walk frame 146 (look 0 facing down, step 0), so its box matches
        // a standing figure.
        begin(267); person(SKIN, 0x6A3A10, 0xE04040, 0x3050A0, 1, 0, false);   // reference height (camera offset)
        // castaways: types 5,4,1,3,2 are sprites 110..114
        int[][] cast = {
            {112, SKIN, 0xE0E0E0, 0x2040A0, 0x303030, 0, 1},   // 1 Captain Reed: white hair, captain hat
            {114, SKIN, 0xD08020, 0x40B0A0, 0x806040, 1, 0},   // 2 Mia: long red-blond hair
            {113, SKIN2, 0x101010, 0xF08020, 0x208040, 0, 2},  // 3 Koa: orange shirt, flower
            {111, SKIN, 0xA0A0A0, 0x706050, 0x504030, 0, 3},   // 4 Otto: grey beard
            {110, SKIN2, 0x101010, 0xA03080, 0xE0C080, 1, 4},  // 5 Chief Lani: feather headband
        };
        // cast rows are in castaway type order, so row i matches CAST_PORTRAIT[i], CAST_NAME + i
        // and type i + 1. k[0] is that type's map sprite and k[6] its accessory kind.
        for (int i = 0; i < 5; i++) {
            int[] k = cast[i];
            // Map figures stand facing down in the first step pose, with the accessory drawn on
            // top.
            begin(k[0]); person(k[1], k[2], k[3], k[4], 1, 0, k[5] == 1); accessory(k[6], k[2]);
            begin(CAST_PORTRAIT[i]); face(k[1], k[2], k[5] == 1, k[6]);
        }
    }

    /**
     * A lying figure from its look, with legs to the right, shirt in the middle, and head and a
     * hair strip at the left, all drawn above the feet line y 0.
     */
    static void lying(int[] L) {
        cbox(L[3], 2, -6, 9, 5); cbox(L[2], -6, -7, 9, 6); coval(L[0], -14, -8, 9, 8); cbox(L[1], -14, -8, 3, 8);
    }

    /**
     * Kinds follow the cast table: 1 hat with a yellow badge, 2 flower, 3 beard block in the hair
     * colour, 4 red headband with two feather strokes. Kind 0 adds nothing.
     */
    static void accessory(int kind, int hair) {
        switch (kind) {
            case 1: cbox(0x101830, -6, -25, 12, 2); cbox(0x101830, -4, -28, 8, 4); cbox(YELLOW, -1, -27, 2, 2); break;
            case 2: coval(0xF04080, 2, -25, 4, 4); break;
            case 3: cbox(hair, -4, -17, 8, 4); break;
            case 4: cbox(RED, -4, -24, 8, 2); c(0x40C0F0); line(3, -24, 2, -6); c(YELLOW); line(0, -24, 0, -6); break;
        }
    }

    /** 16x16 head portrait centred on the origin. */
    static void face(int skin, int hair, boolean longHair, int acc) {
        // A light-blue 16x16 backdrop comes first, then face, hair, eyes and mouth. acc repeats
        // the accessory kinds at portrait scale.
        cbox(0x8FC8E8, -8, -8, 16, 16);
        coval(skin, -6, -6, 12, 13);
        c(hair); box(-6, -7, 12, 4); if (longHair) { box(-7, -5, 3, 10); box(4, -5, 3, 10); }
        speck(BLACK, -3, 0, 2, 0); c(0xA04030); line(-2, 4, 4, 0);
        if (acc == 1) { cbox(0x101830, -7, -8, 14, 3); cbox(YELLOW, -1, -8, 2, 2); }
        if (acc == 2) coval(0xF04080, 3, -8, 4, 4);
        if (acc == 3) cbox(hair, -5, 3, 10, 4);
        if (acc == 4) { cbox(RED, -6, -6, 12, 2); c(0x40C0F0); line(4, -6, 2, -2); }
    }

    // ---------------------------------------------------------------- interface sprites
    static void defineUi() {
        // Four lines shrinking by 2 px per row (6, 4, 2, 0), from y -2 down to y 1, form a
        // downward triangle; 212 stacks the same rows upward.
        begin(211); c(WHITE); for (int i = 0; i < 4; i++) line(-3 + i, -2 + i, 6 - 2 * i, 0);   // scroll down
        begin(212); c(WHITE); for (int i = 0; i < 4; i++) line(-3 + i, 1 - i, 6 - 2 * i, 0);    // scroll up
        begin(213); cbox(YELLOW, -2, -40, 4, 8); cbox(YELLOW, -2, -30, 4, 3);                    // "!" over a castaway
        begin(214); cbox(0x6A4010, -3, -4, 6, 8); cbox(0xC09050, -1, -4, 2, 8);                  // frame: vertical edge
        begin(215); cbox(0x6A4010, -4, -3, 8, 6); cbox(0xC09050, -4, -1, 8, 2);                  // frame: horizontal edge
        begin(252); cbox(0x6A4010, -4, -4, 8, 8); cbox(YELLOW, -2, -2, 4, 4);                    // frame: corner
        begin(218); cbox(0x6A4010, -10, -9, 20, 18);                                            // castaway portrait frame
        begin(219); cbox(0x6A4010, -10, -9, 20, 18);                                            // player portrait frame
        begin(261); c(WHITE); box(-14, -9, 11, 2); box(-14, -6, 11, 2); box(-14, -3, 11, 2);     // menu soft-key icon
        bubble(202, 0x40B040); c(WHITE); box(10, -28, 2, 9); box(7, -23, 8, 2);                 // action
        bubble(204, 0x3070E0); c(WHITE); box(7, -27, 10, 5); box(9, -22, 2, 2);                 // talk
        bubble(205, 0xE0A020); c(WHITE); box(6, -25, 9, 2); line(12, -28, 3, 3); line(12, -20, 3, -3); // travel
        // The overlay box spans 128 px wide and 149 px high around the origin, with two white Zs
        // drawn up and to the right of it.
        begin(203); cbox(0x101840, -64, -74, 128, 149); c(WHITE);                               // night / sleep overlay
        line(10, -40, 6, 0); line(16, -40, -6, 6); line(10, -34, 6, 0); line(20, -50, 4, 0); line(24, -50, -4, 4); line(20, -46, 4, 0);
        begin(262); coval(WHITE, -11, -9, 22, 16); c(WHITE); line(-2, 6, -3, 5); line(-1, 6, -4, 5);  // speech bubble
        icon(217, 0xF0A020, 1);                                      // joke
        // Eleven chat icons share one base colour shifted per index and cycle through face kinds
        // 2..5 with i % 4.
        int[] chat = {220, 221, 222, 223, 224, 225, 226, 227, 228, 230, 231};
        for (int i = 0; i < chat.length; i++) icon(chat[i], 0x3070E0 + i * 0x101000, 2 + i % 4);
        icon(229, 0x808080, 6);                                      // too long absent
        icon(232, 0xE03070, 7);                                      // gift
        icon(258, 0x30C030, 8);                                      // good: heart
        icon(259, 0xD03020, 9);                                      // bad
        icon(260, 0x909090, 10);                                     // neutral
        // chat reactions over heads (clips 8 and 9)
        for (int f = 0; f < 3; f++) { begin(170 + f); heart(0, -30 - 3 * f); }
        // A grey cloud with a red stroke, rising 2 px per frame; the heart frames on the line
        // above rise 3 px per frame.
        for (int f = 0; f < 3; f++) { begin(173 + f); coval(0x606060, -6, -34 - 2 * f, 12, 7); c(RED); line(-3, -31 - 2 * f, 6, 0); }
        // Rest frames 191 and 192 and parrot frames 195 and 196 are the ids clips 10 and 20 list.
        for (int f = 0; f < 2; f++) { begin(191 + f); restScene(f); }
        for (int f = 0; f < 2; f++) { begin(195 + f); parrot(f); }
        // canopy overlays for the 3x3 tree blocks (drawn at the block's top-left)
        int[] canopy = {284, 287, 288};
        // The canopies repeat the tree crown at the block coordinates treePiece uses without an
        // offset, so they line up with the tiles' crowns. Index 1 adds coconuts and index 2
        // bananas, as fruit kinds 1 and 2 do.
        for (int i = 0; i < 3; i++) {
            begin(canopy[i]); coval(0x1E8A2A, 2, 1, 44, 22); coval(0x2EAA3A, 8, 4, 30, 14);
            if (i == 1) { coval(0x7A4A1A, 17, 16, 6, 6); coval(0x7A4A1A, 25, 16, 6, 6); }
            if (i == 2) { coval(YELLOW, 16, 16, 5, 8); coval(YELLOW, 27, 16, 5, 8); }
        }
    }

    /**
     * The dark oval, one pixel larger than the coloured one, leaves a dark rim. All coordinates
     * have x ≥ 0 and y < 0, so the bubble grows up and to the right from its anchor.
     */
    static void bubble(int id, int rgb) {   // drawn at the bottom-left corner of the screen
        begin(id); coval(DARK, 1, -36, 24, 22); coval(rgb, 2, -35, 22, 20); c(rgb); line(5, -16, -2, 4);
    }

    /**
     * Two 6 px circles side by side form the lobes, then four lines narrowing by 2 px per row
     * below them form the point.
     */
    static void heart(int x, int y) { coval(0xF03050, x - 5, y - 4, 6, 6); coval(0xF03050, x - 1, y - 4, 6, 6); c(0xF03050); for (int i = 0; i < 4; i++) line(x - 4 + i, y + i, 8 - 2 * i, 0); }

    /**
     * A 12 px disc in the given colour with white marks chosen by kind. Kinds 1, 6, 9 and 10 all
     * draw two eye dots and differ only in the mouth strokes.
     */
    static void icon(int id, int rgb, int kind) {   // 12x10 reaction icon centred on the origin (inside bubble 262)
        begin(id); coval(rgb, -6, -6, 12, 12); c(WHITE);
        switch (kind) {
            case 1: speck(WHITE, -3, -2, 2, -2); line(-3, 2, 6, 0); line(-3, 1, 0, 1); line(3, 1, 0, 1); break;
            case 2: line(-3, -2, 6, 0); line(-3, 1, 6, 0); break;
            case 3: ring(-3, -3, 5, 5); break;
            case 4: line(-3, 3, 6, -6); line(-3, -3, 6, 6); break;
            case 5: box(-1, -3, 2, 6); break;
            case 6: speck(WHITE, -3, -2, 2, -2); line(-3, 3, 6, 0); break;
            case 7: box(-4, -2, 8, 6); c(RED); box(-1, -2, 2, 6); break;
            case 8: heart(0, -1); break;
            case 9: speck(WHITE, -3, -2, 2, -2); line(-3, 3, 3, -2); line(0, 1, 3, 2); break;
            case 10: speck(WHITE, -3, -2, 2, -2); line(-3, 2, 6, 0); break;
        }
    }

    /**
     * Frame 1 moves the hammock and body 1 px down and the Z 2 px up, so the two frames alternate.
     */
    static void restScene(int f) {   // player asleep in the hammock at the rest spot (rest activity, clip 10)
        int sw = f == 0 ? 0 : 1;
        c(0xE05050); oval(-22, -6 + sw, 44, 10); cbox(SKIN, -18, -8 + sw, 8, 7); cbox(0x3050A0, -10, -7 + sw, 22, 5);
        c(WHITE); line(-14, -18 - 2 * f, 4, 0); line(-10, -18 - 2 * f, -4, 4); line(-14, -14 - 2 * f, 4, 0);
    }

    /**
     * Frame 1 lowers the whole bird by 1 px and draws the blue wing 3 px tall instead of 6, so the
     * clip flaps.
     */
    static void parrot(int f) {
        coval(0xE02020, -4, -14 + f, 8, 10); coval(0xE02020, -3, -19 + f, 6, 6); cbox(YELLOW, 2, -17 + f, 3, 2);
        cbox(0x2060E0, f == 0 ? -7 : -6, -12 + f, 4, f == 0 ? 6 : 3); cbox(0x208020, -2, -4 + f, 4, 3); speck(BLACK, 1, -17 + f);
    }

    // ---------------------------------------------------------------- minigame sprites
    static void defineMinigames() {
        // fishing
        tile(200); c(0x2C78C0); line(2, 4, 5, 0); line(9, 11, 5, 0);   // see-through ripples over the fish
        // White crosshair: a 22 px ring crossed by four 8 px ticks that leave a 12 px gap in the
        // middle. 194 is the same in red, with an extra inner ring.
        begin(193); c(WHITE); ring(-11, -11, 22, 22); line(-14, 0, 8, 0); line(6, 0, 8, 0); line(0, -14, 0, 8); line(0, 6, 0, 8);
        begin(194); c(RED); ring(-11, -11, 22, 22); ring(-6, -6, 12, 12); line(-14, 0, 8, 0); line(6, 0, 8, 0); line(0, -14, 0, 8); line(0, 6, 0, 8);
        begin(177); cbox(WOOD, 6, 6, 3, 40); c(0xD0D0D0); line(7, 6, 0, -6); cbox(SKIN, 3, 30, 9, 9);   // spear in hand
        // Frames 178 and 179 face left and 180 and 181 face right; f & 1 alternates the tail.
        for (int f = 0; f < 4; f++) { begin(178 + f); fish(f >= 2, f & 1); }
        // The hit ring grows from 8 px to 16 and 24 over frames 182..184 around a fixed 4 px
        // splash.
        for (int f = 0; f < 3; f++) { begin(182 + f); c(WHITE); ring(-4 - 4 * f, -4 - 4 * f, 8 + 8 * f, 8 + 8 * f); coval(0x80D0FF, -2, -2, 4, 4); } // hit
        // Each throw frame moves the spear 3 px up and to the left.
        for (int f = 0; f < 3; f++) { begin(185 + f); cbox(WOOD, 6 - 3 * f, 6 - 3 * f, 3, 40); c(0xD0D0D0); line(7 - 3 * f, 6 - 3 * f, 0, -6); } // throw
        for (int f = 0; f < 3; f++) { begin(188 + f); c(0xA0D0F0); ring(-3 - 3 * f, -2 - f, 6 + 6 * f, 4 + 2 * f); } // miss
        // rhythm game
        begin(115); cbox(0x806030, -56, -2, 112, 4);
        begin(116); cbox(0x404040, -40, -4, 80, 8); c(WHITE); frame(-40, -4, 79, 7);
        begin(117); cbox(0x30D030, -40, -4, 80, 8);
        // Each row gives the white idle sprite, the green hit sprite, the red miss sprite and the
        // key code. {123, 120, 125, 3} is the left arrow in white, green and red.
        int[][] arrows = {{123, 120, 125, 3}, {128, 121, 126, 1}, {129, 122, 127, 0}, {118, 119, 124, 2}, {133, 134, 135, 4}};
        for (int[] a : arrows) { arrow(a[0], 0xF0F0F0, a[3]); arrow(a[1], 0x30E030, a[3]); arrow(a[2], 0xE03030, a[3]); }
        begin(130); cbox(YELLOW, -1, -13, 2, 4); cbox(YELLOW, -1, 9, 2, 4);
        begin(131); c(WHITE); frame(-16, -12, 31, 23);
        begin(132); c(YELLOW); frame(-16, -12, 31, 23); frame(-15, -11, 29, 21);
        // shell game
        begin(290); cbox(0x7A4A20, -58, -44, 116, 84); cbox(0x2E8A40, -54, -40, 108, 76);       // table
        // Shell body: an oval top over a flat base strip, with three ribs.
        begin(329); coval(0xF0D8B0, -11, -10, 22, 16); cbox(0xF0D8B0, -11, -2, 22, 4); c(0xC0A070); line(-6, -6, 0, 7); line(0, -9, 0, 10); line(6, -6, 0, 7);
        begin(310); sub(329, 0, 0); c(YELLOW); frame(-13, -12, 25, 22);
        begin(289); coval(WHITE, -4, -1, 8, 8); coval(0xE0E8FF, -2, 0, 3, 3);
        // Three shells at -30, 0 and 30, the row positions the swap frames also use.
        begin(320); sub(329, -30, 0); sub(329, 0, 0); sub(329, 30, 0);
        int[] lift = {0, -6, -10, -6, 0};
        int[] f15 = {233, 234, 235, 236, 237}, f16 = {238, 239, 240, 241, 242};
        // The lift goes 0, -6, -10, -6, 0. Clip 15 shows the pearl under the raised shell in its
        // middle three frames; clip 16 lifts the shell empty.
        for (int i = 0; i < 5; i++) { begin(f15[i]); if (i > 0 && i < 4) sub(289, 0, 0); sub(329, 0, lift[i]); }
        for (int i = 0; i < 5; i++) { begin(f16[i]); sub(329, 0, lift[i]); }
        int[][] swaps = {{-30, 0, 30}, {0, 30, -30}, {-30, 30, 0}};   // clip 17: L<->C, 18: C<->R, 19: L<->R (a, b, still)
        int[] swapIds = {243, 244, 245, 246, 253, 254, 255, 256, 257, 268, 270, 271};
        // For swap s, the shells at a and b trade places over four frames while the third stays
        // put, each moving by (b - a)·t / 4 with integer division. For clip 17 (a -30, b 0) at t
        // 1, ax is -23 and bx is -7. The moving pair is offset 5 px up and down to pass, and is
        // level again on the last frame.
        for (int s = 0; s < 3; s++) for (int f = 0; f < 4; f++) {
            begin(swapIds[s * 4 + f]);
            int a = swaps[s][0], b = swaps[s][1];
            int t = f + 1, ax = a + (b - a) * t / 4, bx = b + (a - b) * t / 4, arc = t == 4 ? 0 : 5;
            sub(329, swaps[s][2], 0); sub(329, bx, -arc); sub(329, ax, arc);
        }
        // bonus wheel: frame, window, lever, 9 prizes (wheelItems: items 0,1,24,2,3,4,26,27,25)
        begin(281); cbox(0x603010, -30, -16, 58, 36); cbox(BLACK, -25, -10, 49, 28);
        // A yellow outline, sized to match the black window of frame 281.
        begin(295); c(YELLOW); frame(-26, -11, 50, 29);
        begin(308); cbox(0xF0D040, -30, -16, 58, 4); cbox(0xF0D040, -30, 16, 58, 4);
        begin(306); cbox(0x808080, -3, -20, 4, 40); coval(RED, -6, -26, 10, 10);
        begin(307); cbox(0x808080, -3, 0, 4, 20); coval(RED, -6, 16, 10, 10);
        // These prizes reuse map tiles through prize(); coconuts (297) and bananas (299) are drawn
        // directly instead.
        prize(296, T_SHELL); prize(298, T_CRAB); prize(300, T_FISHY);
        begin(297); cbox(SAND, -8, -8, 16, 16); coval(0x7A4A1A, -6, -5, 8, 8); coval(0x7A4A1A, -1, -2, 8, 8); speck(0x4A2A0A, -3, -2, 2, 1);   // coconuts
        begin(299); cbox(GRASS, -8, -8, 16, 16); c(YELLOW); oval(-6, -6, 5, 12); oval(-2, -6, 5, 12); oval(2, -5, 5, 11); cbox(0x6A8A20, -3, -8, 4, 3);   // bananas
        prize(301, T_LEAVES); prize(302, T_BLOOM); prize(303, T_SALT); prize(304, T_HONEY);
    }

    /**
     * Unmirrored, the fish has its tail at the left and so faces right; MX mirrors it for
     * left-facing frames and is cleared before returning. f makes the tail box 8 or 6 px tall.
     */
    static void fish(boolean right, int f) {
        MX = !right;
        coval(0xF09030, -8, -4, 14, 8); c(0xF09030); line(-9, -4 - f, -4, 0);
        box(-12, -4 + f, 4, 8 - 2 * f); speck(BLACK, 3, -2); MX = false;
    }

    /**
     * Draws a dark 16x16 square, then a tip of six lines growing by 2 px and, for the four
     * directions, a shaft box behind the tip; key 4 draws a filled circle instead.
     */
    static void arrow(int id, int rgb, int key) {   // 0 up, 1 right, 2 down, 3 left, 4 fire
        begin(id); cbox(0x303030, -8, -8, 16, 16); c(rgb);
        for (int i = 0; i < 6; i++) {
            switch (key) {
                // For up, row i sits at y -5 + i with width 2i, putting the tip at the top. Down
                // flips the rows vertically; left and right build the tip from columns.
                case 0: line(-i, -5 + i, 2 * i, 0); break;
                case 2: line(-i, 5 - i, 2 * i, 0); break;
                case 1: line(5 - i, -i, 0, 2 * i); break;
                case 3: line(-5 + i, -i, 0, 2 * i); break;
                default: oval(-5, -5, 10, 10); break;
            }
        }
        // The shaft sits opposite the tip: for up (key 0) a 3x6 box from y 0 downward, for right
        // (key 1) a 6x3 box starting at x -5. Even keys get a vertical shaft, odd keys a
        // horizontal one.
        if (key < 4) box(key == 0 || key == 2 ? -1 : key == 1 ? -5 : 0, key == 0 ? 0 : key == 2 ? -5 : -1, key % 2 == 0 ? 3 : 6, key % 2 == 0 ? 6 : 3);
    }

    /**
     * Embeds a 16x16 map tile at (-8, -8), so the tile spans -8..8 and is centred on the sprite
     * origin.
     */
    static void prize(int id, int tileId) { begin(id); sub(tileId, -8, -8); }

    // ---------------------------------------------------------------- logos (stroke letters)
    static final Map<Character, int[]> GLYPH = new HashMap<>();
    static {   // strokes on a 4x6 grid: x1,y1,x2,y2 ...
        // Only the ten capitals needed by "THE SIMS" and "CASTAWAY" exist. Each entry lists
        // strokes as x1, y1, x2, y2 on a grid 4 wide and 6 tall.
        GLYPH.put('A', new int[] {0, 6, 0, 1, 0, 1, 2, 0, 2, 0, 4, 1, 4, 1, 4, 6, 0, 3, 4, 3});
        GLYPH.put('C', new int[] {4, 0, 0, 0, 0, 0, 0, 6, 0, 6, 4, 6});
        GLYPH.put('E', new int[] {4, 0, 0, 0, 0, 0, 0, 6, 0, 6, 4, 6, 0, 3, 3, 3});
        GLYPH.put('H', new int[] {0, 0, 0, 6, 4, 0, 4, 6, 0, 3, 4, 3});
        GLYPH.put('I', new int[] {2, 0, 2, 6, 1, 0, 3, 0, 1, 6, 3, 6});
        GLYPH.put('M', new int[] {0, 6, 0, 0, 0, 0, 2, 3, 2, 3, 4, 0, 4, 0, 4, 6});
        GLYPH.put('S', new int[] {4, 0, 0, 0, 0, 0, 0, 3, 0, 3, 4, 3, 4, 3, 4, 6, 4, 6, 0, 6});
        GLYPH.put('T', new int[] {0, 0, 4, 0, 2, 0, 2, 6});
        GLYPH.put('W', new int[] {0, 0, 1, 6, 1, 6, 2, 3, 2, 3, 3, 6, 3, 6, 4, 0});
        GLYPH.put('Y', new int[] {0, 0, 2, 3, 4, 0, 2, 3, 2, 3, 2, 6});
    }

    /**
     * Characters without a glyph, including the space, draw nothing but still take their 6·scale
     * advance.
     */
    static void text(String t, int cx, int y, int scale, int rgb, int shadow) {
        // w is the drawn width: 6·scale per letter, less the last letter's 2·scale gap; x centres
        // it on cx. "CASTAWAY" at scale 2 gives 8 · 12 - 4 = 92, so x = cx - 46.
        int w = t.length() * 6 * scale - scale * 2, x = cx - w / 2;
        // Pass 0 draws the shadow 1 px right and down, and pass 1 the colour on top, so the shadow
        // shows only along the lower-right edges.
        for (int pass = 0; pass < 2; pass++) {
            c(pass == 0 ? shadow : rgb);
            int sh = pass == 0 ? 1 : 0;
            for (int i = 0; i < t.length(); i++) {
                int[] g = GLYPH.get(t.charAt(i));
                if (g == null) continue;
                int gx = x + i * 6 * scale + sh;
                // Each stroke is drawn twice, one pixel apart in x, so strokes are two pixels
                // wide; stroke ends are grid points times scale.
                for (int k = 0; k < g.length; k += 4)
                    for (int th = 0; th < 2; th++)
                        line(gx + g[k] * scale + th, y + sh + g[k + 1] * scale, (g[k + 2] - g[k]) * scale, (g[k + 3] - g[k + 1]) * scale);
            }
        }
    }

    /**
     * A sand oval, a palm trunk and three leaf ovals, all placed relative to (cx, cy).
     */
    static void island(int cx, int cy) {
        coval(SAND, cx - 22, cy - 4, 44, 12);
        cbox(0x8A6030, cx - 1, cy - 22, 3, 20);
        coval(LEAF, cx - 12, cy - 27, 14, 7); coval(LEAF, cx, cy - 27, 14, 7); coval(0x1E8A2A, cx - 6, cy - 30, 12, 6);
    }

    /**
     * Splashes 346 and 345 are centred on the origin, while the title 344 spans x -63..63 from y 0
     * downward.
     */
    static void defineLogos() {
        begin(SPR_SPLASH1); cbox(0x0A3060, -50, -40, 100, 80); coval(YELLOW, 14, -32, 22, 22); cbox(SEA, -50, 10, 100, 30);
        island(-4, 14); text("THE SIMS", 0, 22, 2, WHITE, BLACK);
        begin(SPR_SPLASH2); cbox(0x2E8FD0, -56, -44, 112, 88); cbox(SEA, -56, 10, 112, 34); coval(YELLOW, -46, -38, 18, 18);
        island(0, 12); text("CASTAWAY", 0, 22, 2, YELLOW, 0x603010);
        begin(SPR_TITLE); cbox(0x1F6FC0, -63, 0, 126, 33); coval(YELLOW, 47, 2, 11, 11); cbox(SAND, -63, 30, 126, 3);
        text("THE SIMS", 0, 3, 1, WHITE, BLACK); text("CASTAWAY", 0, 13, 2, YELLOW, 0x603010);
    }

    // ---------------------------------------------------------------- clips
    static int[] walk(int base, int dir) { return new int[] {base + dir * 2, base + dir * 2 + 1}; }
    /**
     * Lists n consecutive sprite ids: seq(162, 4) gives 162..165.
     */
    static int[] seq(int from, int n) { int[] r = new int[n]; for (int i = 0; i < n; i++) r[i] = from + i; return r; }

    /**
     * Clips with four arguments hold one frame list per direction, in person's order right, down,
     * left, up. The idle clips use the first walk frame of each direction.
     */
    static void defineClips() {
        clip(0, walk(P_A, 0), walk(P_A, 1), walk(P_A, 2), walk(P_A, 3));                          // walk, choice 294
        clip(5, walk(P_B, 0), walk(P_B, 1), walk(P_B, 2), walk(P_B, 3));                          // walk, choice 295
        clip(2, new int[] {P_A}, new int[] {P_A + 2}, new int[] {P_A + 4}, new int[] {P_A + 6});   // idle
        clip(3, new int[] {P_B}, new int[] {P_B + 2}, new int[] {P_B + 4}, new int[] {P_B + 6});
        clip(4, new int[] {160}); clip(6, new int[] {161});                                      // lying
        clip(1, seq(162, 4)); clip(7, seq(166, 4));                                              // dancing (minigame 2)
        clip(8, seq(170, 3)); clip(9, seq(173, 3));                                              // chat reactions
        clip(10, seq(191, 2));                                                                   // resting in the hammock
        clip(11, seq(178, 2), seq(180, 2));                                                      // fish heading left / right
        clip(12, seq(182, 3)); clip(13, seq(185, 3)); clip(14, seq(188, 3));                     // hit / throw / miss
        clip(15, new int[] {233, 234, 235, 236, 237}); clip(16, new int[] {238, 239, 240, 241, 242}); // shells: show / reveal
        clip(17, new int[] {243, 244, 245, 246}); clip(18, new int[] {253, 254, 255, 256}); clip(19, new int[] {257, 268, 270, 271});
        clip(20, seq(195, 2));                                                                   // parrot (object type 8)
    }

    // ================================================================ Levels.bin
    static final int N = 26;   // every area is 26x26 tiles of 16 px, graphic and attribute maps of the same size

    // legend: char -> {graphic tile, attribute}. Ground-dependent chars (k, T, D, R, q, Q) use the area's ground tile.
    static final Map<Character, int[]> LEGEND = new HashMap<>();
    /**
     * Registers a map character: its cell gets tile t, or the area's ground when t is -1, and
     * attribute attr.
     */
    static void L(char ch, int t, int attr) { LEGEND.put(ch, new int[] {t, attr}); }
    static {
        // Several characters can map to the same pair, as '_' and 'p' do; a character matters only
        // through this table.
        L('~', T_SEA, 1); L('w', T_SHALLOW, 1); L('.', T_SAND, 0); L(',', T_DUG, 0); L('g', T_GRASS, 0); L('r', T_ROCK, 1);
        L('b', T_BUSH, 1); L('#', T_CLIFF, 1); L('p', T_PATH, 0); L('c', T_CAVE, 0); L('W', T_CAVEWALL, 1); L('f', T_FISHY, 1);
        L('F', T_CALM, 1); L('s', T_RUIN, 0); L('I', T_PILLAR, 1); L('=', T_FALL, 1); L('o', T_POOL, 1); L('h', T_HAMMOCK, 1);
        L('(', T_POST_L, 1); L(')', T_POST_R, 1); L('m', T_TALLY, 1); L('*', T_FIRE, 0); L('v', T_CAVEDOOR, 93); L('l', T_FLOWERS, 0);
        L('_', T_PATH, 0); L('y', T_VIEW, 5); L('Y', T_ALTAR, 6); L('n', 68, 4);
        // gather spots 100+N
        L('0', T_SHELL, 100); L('1', -1, 101); L('2', -1, 102); L('3', T_PIER, 103); L('4', T_LEAVES, 104);
        L('5', T_WOOD, 105); L('6', T_VINE, 106); L('7', T_FLINT, 107); L('8', T_CLAY, 108); L('9', T_CRYSTAL, 109);
        L('M', T_MUSH, 114); L('H', T_HERB, 115); L('B', T_BOTTLE, 117); L('K', T_BAMBOO, 122); L('E', T_FEATHER, 123);
        L('C', T_CRAB, 124); L('J', T_HONEY, 125); L('L', T_BLOOM, 126); L('S', T_SALT, 127);
        // doors 90+N (paths to area N)
        L('A', T_SIGN, 90); L('G', T_SIGN, 91); L('O', T_SIGN, 92); L('Q', T_SIGN, 94);
        // These draw the area's ground tile and differ only in attribute; on grass, 'g' and 'T'
        // share a tile. The door signs above use 90 plus the area index: on the beach 'O' (92)
        // sits at the top, 'G' (91) at the left and 'Q' (94) at the right, and the jungle's 'v'
        // carries 93.
        L('k', -1, 1); L('T', -1, 4); L('D', -1, 7); L('R', -1, 50); L('u', -1, 0);
    }
    // stamps (top-left char): 'P' coconut palm, 'N' banana tree, 'X' bare tree (3x3), 'U' hut (3x3), 'Z' raft (2x3)

    static final String[][] MAPS = {
        {   // 0 Beach: start, castaway 1 (Reed), rest hammock, hub to cliffs, jungle and waterfall
            "bbbbbbbbbbbbbbbbbbbbbbbbbb",
            "bgggggggggggOOgggggggggggb",
            "bgP..gP..gggppggN..gX..ggb",
            "bg...g...gggppgg...g...ggb",
            "bg...g...gggppgg...g...ggb",
            "bgg1ggg1gggg..ggg2ggggl4gb",
            "bgggg4gggg4g....gggggggggb",
            "b..................(h)..Qb",
            "bG..................R...Qb",
            "bG.....r.......0.........b",
            "b...r..........5.....C...b",
            "b..0.....................b",
            "b........................b",
            "b..........*kT...........b",
            "b.......U...T.....5......b",
            "b.5......................b",
            "b....,...........0.......b",
            "b...0.......,....C.......b",
            "b.5.....0..........5.....b",
            "b.................3......b",
            "bwwwwwwwwwwwwwwwwFfFwwwwwb",
            "wwwwwwwwwwwwwwwwwfffwwwwww",
            "~~~~~~~~~~~~~~~~~~~~~~~~~~",
            "~~~~~~~~~~~~~~~~~~~~~~~~~~",
            "~~~~~~~~~~~~~~~~~~~~~~~~~~",
            "~~~~~~~~~~~~~~~~~~~~~~~~~~",
        },
        {   // 1 Cliffs: castaway 2 (Mia), day counter, raft shore (raft area and leave-island cells set by code)
            "~~~~######################",
            "~~~#gggg66gggg#gggg6gggg##",
            "~~w#g7gggggggggggggggg7gg#",
            "~~w#gggggglggggggggggggg##",
            "~~w#ggg#ggggggggggg#gggg##",
            "~~w.ggg#ggggggggggg#gggg##",
            "~~w..ggggggg#gggggg#gmggg#",
            "~~w..gggg6ggggkTggggglDggA",
            "~~w...gggggggggTggggggggpA",
            "~~wZ...gggggggggg7gggggg##",
            "~~w....gggggg#ggggggg6gg##",
            "~~w....ggggggg#gggggggggg#",
            "~~w..B.gggggggggggggglggg#",
            "~~w...Sgggg7ggggggggggggg#",
            "~~w..,.gggggggggg6gggggg##",
            "~~w.S..ggg#gggggggggggggg#",
            "~~w....gggggggggggg#gggg##",
            "~~w..B..gggggggggggggggg##",
            "~~w......ggg6ggg#ggggggg##",
            "~~ww.....ggggggggggggggg##",
            "~~~w.0...ggggggggg7ggggg##",
            "~~~ww.....gggggggggggggg##",
            "~~~~ww.....ggggg#gggggg###",
            "~~~~~wwww.....gggggggg####",
            "~~~~~~~~wwwww...gggg######",
            "~~~~~~~~~~~~wwwww#########",
        },
        {   // 2 Jungle: camp clearing (talk/sleep spot n, shelter plot set by code), parrot, cave entrance
            "bbbbbbbbbbbbbbbbbbbbbbbbbb",
            "bbvggbbbbbgggggbbbbbbggbbb",
            "bbvgggggggggggggggggggggbb",
            "bb_gggggKgggggggggKgggggbb",
            "bb_ggP..ggggN..ggggggX..bb",
            "bb_gg...gggg...ggggggg..bb",
            "bb_gg...gggg...gJgggg...bb",
            "bb_ggg1gggggg2ggggggggggbb",
            "bb_gggggggg4gggg5gggggggbb",
            "bb_ggMggggggggggggggggK4bb",
            "bb_ggggggggggggU..gggggggb",
            "bb_gggggHgggggg...gggggggb",
            "bb_ggg5ggggggg....,ggMgggb",
            "bb_gggggggggggggngggggggbb",
            "bb___gggg4ggggggggggggggbb",
            "bbgg_ggggggggggggggHggggbb",
            "bbgg_____gggggggggggggggbb",
            "bbgggggg_gggKgggg5gggJggbb",
            "bbggg5gg_gggggggggggggggbb",
            "bbgggggg_____gggggggggggbb",
            "bbgKggggggg__ggggg4gggggbb",
            "bbgggggggggg_gggggggggggbb",
            "bbbgggggggggA_gggggggggbbb",
            "bbbbbgggggggAAggggggbbbbbb",
            "bbbbbbbbbbbbbbbbbbbbbbbbbb",
            "bbbbbbbbbbbbbbbbbbbbbbbbbb",
        },
        {   // 3 Cave: castaway 4 (Otto), clay and crystals
            "WWWWWWWWWWWWWWWWWWWWWWWWWW",
            "WWWWWWWccccWWWWWWWcccWWWWW",
            "WWW9cccccccccWWWWcccccc9WW",
            "WWcccccccccccccccccccccWWW",
            "WWcc8ccccWWcccccccccc8ccWW",
            "WWccccccWWWccc9cccccccccWW",
            "WWcccccccWcccccccccWWccccW",
            "WWWccccccccccckTcccWWccc9W",
            "WWWWcccc8cccccTcccccccccWW",
            "WWWcccccccccccccccc8ccccWW",
            "WWccccWWcccccccccccccccWWW",
            "WW9cccWWccccccWWWcccccccWW",
            "WWcccccccc8cccWWWcccccccWW",
            "WWccccccccccccccccccc9ccWW",
            "WWWccccccccccccccccccccWWW",
            "WWWWcc9cccccWWccccc8ccWWWW",
            "WWWWcccccccWWWWcccccccWWWW",
            "WWWcccc8ccccWWcccccccccWWW",
            "WWWccccccccccccccccccccWWW",
            "WWWWcccccccccccccccccWWWWW",
            "WWWWWWccccccccccccccWWWWWW",
            "WWWWWWWWcccccccccWWWWWWWWW",
            "WWWWWWWWWWccOOccWWWWWWWWWW",
            "WWWWWWWWWWWWOOWWWWWWWWWWWW",
            "WWWWWWWWWWWWWWWWWWWWWWWWWW",
            "WWWWWWWWWWWWWWWWWWWWWWWWWW",
        },
        {   // 4 Waterfall: castaways 3 (Koa) and 5 (Lani), viewpoint and altar, treasure dig spot (set by code)
            "##########====############",
            "##ggggggg#====#gggggggg###",
            "##gEgggggoooooogggggLggg##",
            "##gggggooooooooogggggggg##",
            "##ggggoooooooooooggggEgg##",
            "#ggggggooooooooogggsssss##",
            "#ggLgggggyyyyyyggggsIsIs##",
            "#ggggggggggggggggggssYss##",
            "#ggggEggggggggggggggsssgg#",
            "#ggggggggggLgggggggggggg##",
            "#gggggggggggggggggggggggg#",
            "#ggg_____________ggggggLg#",
            "#ggg_ggggggggggg_ggggggg##",
            "#AA__ggggggggggg_gggEgggg#",
            "#AAgggggggggggggg_ggggggg#",
            "#gggggkTggggggggg_gkDgggg#",
            "#ggggggTggggggggg_ggggggg#",
            "#gggLgggggggggggg_ggggL#g#",
            "#ggggggggggEgggggggggggg##",
            "#ggggggggggggggggggggggg##",
            "##ggggLgggggggggggggggggg#",
            "##ggggggggggggggggggguugg#",
            "##ggggggggggggggggggguugg#",
            "###gggggggggggLgggggggg###",
            "####ggggggggggggggggg#####",
            "##########################",
        },
    };
    /**
     * Ground tile per area index, used for legend entries with tile -1 and under stamps before
     * their blocks are drawn.
     */
    static final int[] AREA_GROUND = {T_SAND, T_GRASS, T_GRASS, T_CAVE, T_GRASS};
    // objects per area: type, x, y (object 0 = player, type 0)
    static final int[][][] OBJECTS = {
        {{0, cx(12), cy(15)}, {1, cx(12), cy(13)}},
        {{0, cx(20), cy(8)}, {2, cx(14), cy(7)}},
        {{0, cx(13), cy(21)}, {8, cx(18), cy(13)}},
        {{0, cx(13), cy(20)}, {4, cx(14), cy(7)}},
        {{0, cx(4), cy(13)}, {3, cx(6), cy(15)}, {5, cx(19), cy(15)}},
    };
    /**
     * Object x is the centre of a tile column: column 12 gives 200.
     */
    static int cx(int col) { return col * 16 + 8; }
    /**
     * Object y is 4 px below the tile centre, matching the feet origin of the people sprites: row
     * 15 gives 252.
     */
    static int cy(int row) { return row * 16 + 12; }

    /**
     * Builds eleven records: five map records, one empty record, then five object lists, written
     * after a record count with each record prefixed by its byte length.
     */
    static byte[] levels() throws IOException {
        List<byte[]> rec = new ArrayList<>();
        List<byte[]> objs = new ArrayList<>();
        for (int a = 0; a < 5; a++) {
            int[][] t = new int[N][N], at = new int[N][N];
            String[] m = MAPS[a];
            // A map must be exactly N rows of N characters. Any other size, or a character missing
            // from LEGEND, throws with the area and row named.
            if (m.length != N) throw new IllegalStateException("area " + a + " rows " + m.length);
            for (int y = 0; y < N; y++) {
                if (m[y].length() != N) throw new IllegalStateException("area " + a + " row " + y + " length " + m[y].length());
                for (int x = 0; x < N; x++) {
                    char ch = m[y].charAt(x);
                    int[] l = LEGEND.get(ch);
                    // Stamp letters are not in LEGEND. They first count as plain ground with
                    // attribute 0, and the second pass overwrites their whole block.
                    if ("PNXUZ".indexOf(ch) >= 0) l = new int[] {AREA_GROUND[a], 0};
                    if (l == null) throw new IllegalStateException("area " + a + " unknown char '" + ch + "'");
                    // Tile -1 falls back to the area ground, while the attribute is taken as
                    // given.
                    t[y][x] = l[0] < 0 ? AREA_GROUND[a] : l[0]; at[y][x] = l[1];
                }
            }
            // Stamps run after every plain cell is set, so a stamp's block replaces whatever
            // characters fill its other cells. The block must fit inside the map, or the array
            // access throws.
            for (int y = 0; y < N; y++) for (int x = 0; x < N; x++) {          // stamps
                switch (m[y].charAt(x)) {
                    case 'P': case 'N': case 'X':
                        // Centre tile by kind: P gives 40, N gives 41, X gives 44.
                        int centre = new int[] {40, 41, 44}["PNX".indexOf(m[y].charAt(x))];
                        // Trees and the hut mark all nine cells with attribute 1; the raft below
                        // marks its six cells 0.
                        for (int i = 0; i < 9; i++) { t[y + i / 3][x + i % 3] = TREE[i] >= 0 ? TREE[i] : centre; at[y + i / 3][x + i % 3] = 1; }
                        break;
                    case 'U': for (int i = 0; i < 9; i++) { t[y + i / 3][x + i % 3] = T_HUT + i; at[y + i / 3][x + i % 3] = 1; } break;
                    case 'Z': for (int i = 0; i < 6; i++) { t[y + i / 2][x + i % 2] = T_RAFT + i; at[y + i / 2][x + i % 2] = 0; } break;
                }
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            // Header as written: three shorts (0, 8, 8), the 16x16 tile size, the map size, then a
            // zero byte before the tile bytes.
            d.writeShort(0); d.writeShort(8); d.writeShort(8);   // origin = centre of tile (0,0) -> map starts at 0,0
            d.writeShort(16); d.writeShort(16); d.writeShort(N); d.writeShort(N);
            d.writeByte(0);
            // Graphic layer: N·N bytes in row-major order, 676 per area. Every tile id is below
            // 110, so each fits in one byte.
            for (int y = 0; y < N; y++) for (int x = 0; x < N; x++) d.writeByte(t[y][x]);
            // The attribute layer repeats the map size, then two zero ints and the bytes 1 and 0
            // before its own N·N bytes.
            d.writeShort(N); d.writeShort(N); d.writeInt(0); d.writeInt(0);
            d.writeByte(1); d.writeByte(0);
            for (int y = 0; y < N; y++) for (int x = 0; x < N; x++) d.writeByte(at[y][x]);
            rec.add(b.toByteArray());
            ByteArrayOutputStream ob = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(ob);
            // Object list: a count byte, then per object a type byte, x and y shorts and a -1
            // byte. The first object of every area is the player, type 0.
            o.writeByte(OBJECTS[a].length);
            for (int[] ob1 : OBJECTS[a]) { o.writeByte(ob1[0]); o.writeShort(ob1[1]); o.writeShort(ob1[2]); o.writeByte(-1); }
            o.writeShort(0);   // no routes
            objs.add(ob.toByteArray());
        }
        // The empty record keeps the object lists at indices 6..10.
        rec.add(new byte[0]);  // record 5: never read
        // The objects of area a are record 6 + a.
        rec.addAll(objs);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // 11 records, each stored as an int length followed by its bytes, so the empty record
        // costs four bytes.
        d.writeShort(rec.size());
        for (byte[] r : rec) { d.writeInt(r.length); d.write(r); }
        return b.toByteArray();
    }
}
