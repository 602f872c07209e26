import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import java.util.Vector;
import javax.microedition.rms.RecordStore;
import javax.microedition.midlet.MIDlet;
import java.io.IOException;
import javax.microedition.media.Player;
import javax.microedition.lcdui.Canvas;
import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

// Static helpers that walk, link, update and query node trees.
public final class CitizenSimulator {
    public static Node current;
    public static boolean enabled = true;
    public static GameCanvas2 cityMap;
    public static Object lock;
    private static int[] keyframeBuffer;
    public static boolean suspended;
    public static Node selected;
    public static Node screenContext;
    public static simcitysocieties cityMidlet;
    // Per-type lookup table; -1 marks types without an entry.
    public static short[] typeTable;
    public static boolean redraw;

    static {
        byte[] bytes;
        (bytes = new byte[5])[0] = -1;
        bytes[1] = -1;
        bytes[2] = -1;
        bytes[3] = -1;
        bytes[4] = -1;
        lock = new Object();
        suspended = false;
        redraw = true;
        keyframeBuffer = new int[8];
        short[] table;
        (table = new short[180])[0] = -1;
        table[1] = -1;
        table[2] = 100;
        table[3] = -1;
        table[4] = 117;
        table[5] = 41;
        table[6] = 122;
        table[7] = 78;
        table[8] = -1;
        table[9] = -1;
        table[10] = 114;
        table[11] = 26;
        table[12] = -1;
        table[13] = 68;
        table[14] = -1;
        table[15] = -1;
        table[16] = 119;
        table[17] = -1;
        table[18] = 68;
        table[19] = 92;
        table[20] = 55;
        table[21] = 59;
        table[22] = -1;
        table[23] = 119;
        table[24] = -1;
        table[25] = -1;
        table[26] = 54;
        table[27] = -1;
        table[28] = 122;
        table[29] = -1;
        table[30] = 46;
        table[31] = -1;
        table[32] = -1;
        table[33] = -1;
        table[34] = 68;
        table[35] = -1;
        table[36] = 114;
        table[37] = 13;
        table[38] = 33;
        table[39] = -1;
        table[40] = -1;
        table[41] = -1;
        table[42] = 54;
        table[43] = -1;
        table[44] = 119;
        table[45] = 134;
        table[46] = 165;
        table[47] = 146;
        table[48] = 68;
        table[49] = -1;
        table[50] = 31;
        table[51] = -1;
        table[52] = 117;
        table[53] = 116;
        table[54] = 68;
        table[55] = 38;
        table[56] = -1;
        table[57] = 146;
        table[58] = 107;
        table[59] = -1;
        table[60] = -1;
        table[61] = -1;
        table[62] = 1;
        table[63] = -1;
        table[64] = 95;
        table[65] = -1;
        table[66] = 143;
        table[67] = 66;
        table[68] = -1;
        table[69] = -1;
        table[70] = -1;
        table[71] = 59;
        table[72] = -1;
        table[73] = 117;
        table[74] = 119;
        table[75] = 11;
        table[76] = -1;
        table[77] = -1;
        table[78] = 51;
        table[79] = -1;
        table[80] = 68;
        table[81] = 122;
        table[82] = 162;
        table[83] = 103;
        table[84] = 53;
        table[85] = 75;
        table[86] = -1;
        table[87] = 73;
        table[88] = -1;
        table[89] = 75;
        table[90] = 53;
        table[91] = -1;
        table[92] = 67;
        table[93] = 148;
        table[94] = 114;
        table[95] = 146;
        table[96] = -1;
        table[97] = -1;
        table[98] = -1;
        table[99] = 114;
        table[100] = 66;
        table[101] = 54;
        table[102] = -1;
        table[103] = 51;
        table[104] = 103;
        table[105] = 122;
        table[106] = 31;
        table[107] = 42;
        table[108] = -1;
        table[109] = -1;
        table[110] = -1;
        table[111] = 85;
        table[112] = -1;
        table[113] = -1;
        table[114] = 146;
        table[115] = 117;
        table[116] = -1;
        table[117] = 103;
        table[118] = 70;
        table[119] = 134;
        table[120] = 59;
        table[121] = 51;
        table[122] = 68;
        table[123] = -1;
        table[124] = 55;
        table[125] = 66;
        table[126] = -1;
        table[127] = -1;
        table[128] = 116;
        table[129] = -1;
        table[130] = -1;
        table[131] = 103;
        table[132] = -1;
        table[133] = -1;
        table[134] = 103;
        table[135] = 51;
        table[136] = -1;
        table[137] = 68;
        table[138] = 97;
        table[139] = -1;
        table[140] = -1;
        table[141] = -1;
        table[142] = -1;
        table[143] = 11;
        table[144] = 68;
        table[145] = -1;
        table[146] = 4;
        table[147] = 90;
        table[148] = 146;
        table[149] = 103;
        table[150] = -1;
        table[151] = -1;
        table[152] = -1;
        table[153] = -1;
        table[154] = 160;
        table[155] = -1;
        table[156] = 115;
        table[157] = 117;
        table[158] = -1;
        table[159] = 55;
        table[160] = 66;
        table[161] = -1;
        table[162] = 66;
        table[163] = 51;
        table[164] = -1;
        table[165] = -1;
        table[166] = -1;
        table[167] = -1;
        table[168] = 103;
        table[169] = 66;
        table[170] = -1;
        table[171] = -1;
        table[172] = -1;
        table[173] = -1;
        table[174] = 57;
        table[175] = 116;
        table[176] = 68;
        table[177] = 89;
        table[178] = 101;
        table[179] = 125;
        typeTable = table;
    }

    /**
     * (row + 1) * 30 / 15 is 2 * (row + 1), so row 2 gives 6. The node in slot 8 gets that width
     * less 2 and keeps its height; the node in slot 12 gets the full width and height 3.
     */
    public static void layoutRow(int row, Node node) {
        short offset = (short) ((row + 1) * 30 / 15);
        Node label = (Node) node.slots[8];
        Node same;
        NodeUtil.setSize((short) ((row + 1) * 30 / 15 - 2), (same = (Node) node.slots[8]).height, label);
        NodeUtil.setSize(offset, (short) 3, (Node) node.slots[12]);
    }

    /**
     * Counts, over the three groups (counts in short[] slot 4, nodes in Node[][] slot 3), the
     * entries whose y byte is 0.
     */
    public static int countIdle(byte kind, Node node) {
        int count = 0;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < ((short[]) node.slots[4])[row]; col++) {
                if ((byte) ((Node[][]) node.slots[3])[row][col].y == 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Mood stays in -100..100, so 95 + 10 gives 100. Each call also gives a jobless citizen a job
     * and a homeless one a home when one has room.
     */
    public static void adjustMood(int delta, RenderState citizen) {
        short mood;
        if (-100 > (mood = (short) (citizen.mood + delta))) {
            mood = -100;
        }
        short clamped = mood;
        if (100 < mood) {
            clamped = 100;
        }
        citizen.mood = clamped;
        int hasTarget;
        if (citizen.jobNode != null) {
            hasTarget = 1;
        } else {
            hasTarget = 0;
        }
        if (hasTarget == 0) {
            findCandidate(citizen);
        }
        if (citizen.homeNode == null) {
            findHome(citizen);
        }
    }

    /**
     * Hangs node, or the content it wraps, under parent; a null parent detaches it. Wrapper types
     * pass through to slot 5 and attach nothing when it is empty. Types 57 and 174 attach
     * themselves and then slot 6, which must be set.
     */
    public static void attachAll(Node parent, Node node) {
        switch (node.type) {
            case 2:
            case 11:
            case 19:
            case 26:
            case 42:
            case 54:
            case 58:
            case 66:
            case 67:
            case 75:
            case 82:
            case 85:
            case 89:
            case 92:
            case 100:
            case 101:
            case 107:
            case 111:
            case 125:
            case 143:
            case 154:
            case 160:
            case 162:
            case 169:
            case 177:
            case 178:
            case 179:
                if ((Node) node.slots[5] != null) {
                    attachAll(parent, (Node) node.slots[5]);
                }
                return;
            case 57:
            case 174:
                attachChild(parent, node);
                attachAll(parent, (Node) node.slots[6]);
                return;
            default:
                attachChild(parent, node);
                return;
        }
    }

    public static boolean hasDirtyRecord(Node node) {
        if (node.type == 141) {
            return node.state != 0;
        }
        int i = 0;
        boolean found;
        while (true) {
            if (i >= NodeUtil.getIntAt(0, node)) {
                found = false;
                return found;
            }
            if (hasDirtyRecord(((Node[]) node.slots[2])[i])) {
                break;
            }
            i++;
        }
        found = true;
        return found;
    }

    /**
     * A missing slot 10 gives false even when every child is ready.
     */
    public static boolean allReady(Node node) {
        int ready = 1;
        for (int i = 0; i < NodeUtil.getIntAt(0, node); i++) {
            if (!isReady(((Node[]) node.slots[8])[i])) {
                ready = 0;
                break;
            }
        }
        if (ready != 0 && (Node) node.slots[10] != null && isReady((Node) node.slots[10])) {
            return true;
        }
        return false;
    }

    /**
     * 0 comes back both for a match at 0 and for no match.
     */
    public static int indexOfCode(int code, Node node) {
        for (int i = 0; i < 5; i++) {
            if (code == NodeUtil.codeOf((byte) NodeUtil.getShortAt(8, NodeUtil.childAt(i, (Node) node.slots[7])))) {
                return i;
            }
        }
        return 0;
    }

    public static void updateTree(Node node) {
        if ((Node) node.slots[6] != null) {
            attachAll((Node) node.slots[5], (Node) node.slots[6]);
        }
        for (int i = 0; i < NodeUtil.getIntAt(0, node); i++) {
            NodeUtil.tick(((Node[]) node.slots[2])[i]);
        }
    }

    // Removes the node from its doubly linked list (slot 0 = next, slot 1 = previous; the head is a sentinel).
    public static void unlink(Node node) {
        Node next = (Node) node.slots[1];
        Node previous = (Node) node.slots[0];
        // The node before it (slot 1) must exist, which the sentinel head guarantees. The node
        // after it may be null at the tail.
        next.slots[0] = previous;
        if (previous != null) {
            previous.slots[1] = next;
        }
        node.slots[1] = null;
        node.slots[0] = null;
    }

    public static void activate(int value, Node node) {
        resetChain((Node) node.slots[5]);
        NodeUtil.setInt(4, value, node);
        setActive(true, (Node) getCityRoot().slots[18]);
        node.state = 1;
    }

    // Grows the zero-terminated byte buffer in slot 0 to a multiple of 16 and copies the old text.
    private static void ensureCapacity(int length, Node node) {
        if (length + 1 > NodeUtil.capacityOf(node)) {
            Object[] slots = node.slots;
            byte[] old = (byte[]) node.slots[0];
            // Rounds up to a whole 16 past length + 1. Length 20 gives ((21 >> 4) + 1) << 4 = 32
            // bytes, and length 14 gives 16.
            slots[0] = new byte[(length + 1 >> 4) + 1 << 4];
            byte[] grown = (byte[]) node.slots[0];
            int i = 0;
            while (true) {
                byte value;
                grown[i] = value = old[i];
                if (value == 0) {
                    return;
                }
                i++;
            }
        }
    }

    /**
     * Acts only on a change. Opening sets the bit numbered by int 1 in int 0; closing leaves it
     * set.
     */
    public static void setOpen(boolean open, Node node) {
        if (NodeUtil.getShortAt(5, node) != (open ? 1 : 0)) {
            NodeUtil.setShortAt(5, (short) (open ? 1 : 0), node);
            if (open) {
                setBit(NodeUtil.getIntAt(1, node), true, node);
                refreshNode(node);
            }
        }
    }

    public static void putChild(int index, Node child, Node parent) {
        ((Node[]) parent.slots[6])[index] = child;
        if (NodeUtil.getIntAt(2, parent) == index) {
            setSlotActive(true, ((Node[]) parent.slots[6])[NodeUtil.getIntAt(2, parent)]);
        }
    }

    public static void resetState(Node node) {
        short type;
        if ((type = node.type) != 135) {
            if (type != 21 && type != 120) {
                node.state = 0;
                return;
            }
            return;
        }
        node.state = 0;
        setActive(true, (Node) node.slots[0]);
        NodeUtil.onReset(node);
    }

    /**
     * Stats in per cent. Stat 0 is 100. Stat 1 maps -100..100 times base onto 0..100, so base 200
     * with value 0 gives 50. Stat 4 is the value against base. Stats 2 and 3 return ints 2 and 1
     * as they are. A base of 0 returns 0 before any division.
     */
    public static int getStat(byte stat, Node node) {
        int value;
        int result = value = getClampedValue(stat, node);
        int base;
        if ((base = getClampedValue((byte) 0, node)) == 0) {
            return 0;
        }
        switch (stat) {
            case 0:
                result = 100;
                break;
            case 1:
                result = (value - base * -100) * 100 / (base * 200);
                break;
            case 2:
                result = NodeUtil.getIntAt(2, node);
                break;
            case 3:
                result = NodeUtil.getIntAt(1, node);
                break;
            case 4:
                result = value * 100 / base;
                break;
            default:
                break;
        }
        return result;
    }

    public static void clearSelection(Node node) {
        if (node.type == 127) {
            NodeUtil.setInt(1, 0, node);
            return;
        }
        for (int i = 0; i < NodeUtil.getIntAt(0, node); i++) {
            setSelected(false, ((Node[]) node.slots[2])[i]);
        }
    }

    // Fixed-point projection using the scale in slot 3.
    private static int projectX(int x, int y, Node node) {
        // 8x + 4y here and 8y - 2x in projectY are 72 times the inverse of the step 8x - 4y, 2x +
        // 8y that drawObjectIcon uses. A scale of 65536 / 72 in slot 3 therefore turns screen
        // points back into cells.
        return ((int[]) node.slots[3])[0] * ((y << 2) + (x << 3)) >> 16;
    }

    // Plays the tune of a mode (the kind of the screen shown) through the session's sound route while sound is on.
    private static void playTrack(byte kind) {
        if (NodeUtil.hasFlag(0, (Node) getCityRoot().slots[20])) { // sound on
            setRoute(kind, false, (Node) getCityRoot().slots[20]);
        }
    }

    public static Node append(byte[] text, Node node) {
        ensureCapacity(strLength((byte[]) node.slots[0]) + strLength(text), node);
        byte[] buffer = (byte[]) node.slots[0];
        NodeUtil.copyBytes(buffer, text, strLength(buffer), 0, strLength(text) + 1);
        return node;
    }

    public static void setSoundPaused(boolean flag, Node node) {
        if (node.type == 86) {
            setSoundPaused(flag, (Node) node.slots[0]);
            return;
        }
        getSoundManager().state = (short) (flag ? 1 : 0);
        if (flag) {
            releaseHandles(getSoundManager());
        }
    }

    private static int projectY(int x, int y, Node node) {
        return ((int[]) node.slots[3])[0] * ((y << 3) - (x << 1)) >> 16;
    }

    /**
     * The recursion reaches the end first, so the chain is cut from its tail back.
     */
    public static void clearChain(Node node) {
        ((short[]) node.slots[4])[0] = 0;
        if ((Node) node.slots[5] != null) {
            clearChain((Node) node.slots[5]);
            node.slots[5] = null;
        }
    }

    /**
     * state becomes 1 once a selected node is deselected and stays 1 until cleared elsewhere.
     * height holds the selection.
     */
    public static void setSelected(boolean selected, Node node) {
        int deselected;
        if (node.height == 1 && !selected) {
            deselected = 1;
        } else {
            deselected = 0;
        }
        int changed;
        if (deselected == 0 && node.state == 0) {
            changed = 0;
        } else {
            changed = 1;
        }
        node.state = (short) changed;
        node.height = (short) (selected ? 1 : 0);
    }

    public static boolean isLoaded(Node node) {
        Node main;
        boolean loaded;
        synchronized (main = getSoundManager()) {
            // 400 is the value of Player.STARTED in the Mobile Media API.
            if ((Node) node.slots[0] != null && NodeUtil.statusOf((Node) node.slots[0]) == 400) {
                loaded = true;
            } else {
                loaded = false;
            }
        }
        return loaded;
    }

    public static void initLayout(Node node) {
        NodeUtil.initBase(node);
        Node layout = new Node((Node) ((Node) node.slots[13]).slots[6], 144);
        node.slots[7] = layout;
    }

    /**
     * Other types ask root slot 20, so that slot must hold a type-35 node.
     */
    public static boolean isMainActive(Node node) {
        if (node.type == 35) {
            return NodeUtil.isSoundPlaying(getSoundManager());
        }
        return isMainActive((Node) getCityRoot().slots[20]);
    }

    /**
     * The chain through slot 3 must end in a node of type 163.
     */
    public static void resetTree(Node node) {
        if (node.type == 163) {
            node.height = 0;
            return;
        }
        Node next = (Node) node.slots[3];
        resetChain((Node) node.slots[2]);
        resetTree(next);
        NodeUtil.setInt(0, 0, next);
    }

    private static void bindPair(Node target, Node pair) {
        NodeUtil.bindFirst(target, (Node) pair.slots[1]);
        NodeUtil.bindSecond(target, (Node) pair.slots[2]);
    }

    public static Node prepareChild(int index, Node node) {
        Node child = ((Node[]) node.slots[2])[index];
        if (NodeUtil.getIntAt(1, child) != 0) {
            NodeUtil.setInt(1, 0, child);
        }
        NodeUtil.selectItem(0, child);
        return ((Node[]) node.slots[2])[index];
    }

    /**
     * Slot 1 starts as the same sentinel as slot 0, the state of an empty list.
     */
    public static void initNodes(Node node) {
        Node head = new Node(79);
        node.slots[0] = head;
        node.slots[1] = (Node) node.slots[0];
        Node list = new Node(18);
        node.slots[2] = list;
    }

    public static void setEndpoints(Node start, Node end, Node node) {
        stopKeyRepeat(getCityRoot());
        node.slots[1] = start;
        node.slots[3] = end;
        node.slots[0] = null;
        resetChain((Node) node.slots[4]);
    }

    public static void dropOverlay(boolean rebuild, Node node) {
        if ((Node) node.slots[16] != null) {
            NodeUtil.detach((Node) node.slots[16], node);
            releaseNode((Node) node.slots[16]);
            node.slots[16] = null;
        }
        if (rebuild) {
            NodeUtil.rebuild(node);
        }
    }

    public static void close(Node node) {
        if (node.y != 0) {
            Node view = getView(getCityRoot());
            attachAll((Node) null, (Node) view.slots[5]);
            attachAll((Node) null, (Node) view.slots[3]);
        }
        NodeUtil.finish(node);
    }

    /**
     * Kind 2 copies the model's int 1 into int 0; other kinds leave int 0 at 0.
     */
    public static void setKind(byte kind, Node node) {
        NodeUtil.setInt(0, 0, node);
        node.y = kind;
        if (2 == kind) {
            NodeUtil.setInt(0, NodeUtil.getIntAt(1, NodeUtil.headOf(getOwnerNode(getCityRoot()))), node);
        }
    }

    private static void stopNode(Node node) {
        if (node.type == 171) {
            stopNode((Node) node.slots[1]);
            return;
        }
        node.state = 0;
        NodeUtil.setInt(0, 0, node);
        setPlaying(false, node);
    }

    public static int readInto(Node stream, int length, byte[] buffer, int offset) {
        readIntoBuffer(buffer, offset, length, (Node) stream.slots[2]);
        return offset + length;
    }

    private static short[] copyShorts(short[] from, short[] to) {
        to[0] = from[0];
        to[1] = from[1];
        to[2] = from[2];
        to[3] = from[3];
        return to;
    }

    /**
     * Byte counters wrap after 127, and ids 256 apart share a counter.
     */
    public static void incrementCount(int id, byte group, Node node) {
        Node bucket = NodeUtil.bucketFor(id, group, node);
        int index = slotIndex(id);
        ((byte[]) bucket.slots[0])[index]++;
    }

    // Each table row holds 8 values; 255 from the index lookup means no row.
    public static int lookupCost(Frame table, byte code, boolean skipExtra, boolean primary, boolean secondary, ObjectNode entry) {
        // Codes -1 and 10 cost nothing. The first glyph of a run skips value 4, just as drawGlyphs
        // shifts the first glyph left by it. Value 2 is the width for the last glyph on a first
        // row, and value 6 the width otherwise.
        int cost = 0;
        short[] values = table.data;
        int index = NodeUtil.lookupIndex(code, entry.extraValues);
        if (code != -1 && code != 10 && index != 255) {
            int row = index << 3;
            if (primary && secondary) {
                cost = values[row + 2];
            } else {
                cost = values[row + 6];
            }
            if (!skipExtra) {
                cost += values[row + 4];
            }
        }
        return cost;
    }

    // Linear congruential generator whose seed is int 0 of the current node.
    public static short randomBetween(short min, short max) {
        // Equal bounds return min without advancing the seed. Otherwise max - min + 1 must be
        // positive, or the modulo divides by zero or goes negative.
        if (max == min) {
            return min;
        }
        int seed;
        NodeUtil.setInt(0, seed = NodeUtil.getIntAt(0, current) * 214013 + 2531011, current);
        // Uses bits 16..30 of the new seed (0..32767), reduced into the range. For 1..100 that is
        // 1 + bits % 100. The seed lives in int 0 of current, so the same seed replays the same
        // sequence.
        return (short) (min + (seed >> 16 & 0x7fff) % (max - min + 1));
    }

    /**
     * Created once, on first use, in slot 3 of current. Every player change synchronizes on this
     * one object.
     */
    public static Node getSoundManager() {
        if ((Node) CitizenSimulator.current.slots[3] == null) {
            Node owner = CitizenSimulator.current;
            Node root = new Node(32);
            owner.slots[3] = root;
        }
        return (Node) CitizenSimulator.current.slots[3];
    }

    public static void refreshArea(Node node) {
        if (node.type != 138) {
            return;
        }
        setClipRect((int) node.x, (int) node.y, (int) NodeUtil.getShortAt(0, node), (int) node.height, node);
    }

    /**
     * Top-left tile of the footprint as row * 8 + column. Size 2 at (5, 5) gives 4 * 8 + 4 = 36.
     */
    public static int cellOffset(Node node) {
        return (node.height - (NodeUtil.sizeOf(node) - 1) << 3) + (node.state - (NodeUtil.sizeOf(node) - 1));
    }

    public static void removeListener(Node listener, Node owner) {
        synchronized (owner) {
            for (int i = 0; i < 4; i++) {
                if (((Node[]) owner.slots[1])[i] == listener) {
                    ((Node[]) owner.slots[1])[i] = null;
                    break;
                }
            }
            return;
        }
    }

    public static void initGrid(Node node) {
        node.slots[2] = new Node[16];
        NodeUtil.setInt(1, 34, node);
        node.x = 0;
        node.height = 0;
        NodeUtil.setInt(3, 0, node);
        NodeUtil.setInt(4, 0, node);
    }

    private static int currentCell(Node node) {
        Node target = resolveTarget(NodeUtil.currentOf((Node) node.slots[2]));
        return cellIndex(NodeUtil.columnOf(target), rowOf(target), node);
    }

    /**
     * bit should be 0..31, since Java takes the shift count mod 32.
     */
    public static void setBit(int bit, boolean value, Node node) {
        NodeUtil.setInt(0, NodeUtil.getIntAt(0, node) & ~(1 << bit), node);
        int bits = NodeUtil.getIntAt(0, node);
        int flag;
        if (value) {
            flag = 1;
        } else {
            flag = 0;
        }
        NodeUtil.setInt(0, bits | flag << bit, node);
    }

    public static void applyBounds(short[] bounds, Node node) {
        setBounds(bounds[0], bounds[1], bounds[2], bounds[3], node);
    }

    public static int getEntry(byte index, Node node) {
        return readIntSlot(node.x, index + 7, (Node) node.slots[3]);
    }

    /**
     * Footprint of size tiles with its bottom-right tile at (state, height). Size 2 at (10, 10)
     * covers 9..10 both ways.
     */
    private static boolean contains(int x, int y, Node node) {
        if (x > node.state - NodeUtil.sizeOf(node) && x <= node.state && y > node.height - NodeUtil.sizeOf(node) && y <= node.height) {
            return true;
        }
        return false;
    }

    public static Node findOwner(Node node) {
        if (node.type == 171) {
            return findOwner(NodeUtil.headOf((Node) node.slots[2]));
        }
        return (Node) node.slots[5];
    }

    public static void growToFit(Node node) {
        int missing = NodeUtil.getIntAt(1, node) - NodeUtil.capacityOf(node);
        if (NodeUtil.modeOf(node) != 1 && missing > 0) {
            NodeUtil.grow(node, missing, NodeUtil.limitOf(NodeUtil.configOf(NodeUtil.headOf(getOwnerNode(getCityRoot())))));
        }
    }

    public static Node appendTo(Node source, Node target) {
        NodeUtil.appendBytes((byte[]) source.slots[0], 0, strLength((byte[]) source.slots[0]), target);
        return target;
    }

    public static void dropPopup(Node node) {
        if ((Node) node.slots[9] != null) {
            NodeUtil.detach((Node) node.slots[9], node);
            releaseNode((Node) node.slots[9]);
            node.slots[9] = null;
        }
    }

    private static void createOverlay(byte kind, Node source, Node node) {
        Node overlay = new Node(node, kind, getGrid(NodeUtil.headOf(getOwnerNode(getCityRoot()))), source, 81); // the catalogue (its records 16, back: 7)
        node.slots[10] = overlay;
        NodeUtil.attachChild((Node) node.slots[10], node);
    }

    public static Node resolveTarget(Node node) {
        if (node.type == 104) {
            return resolveTarget((Node) node.slots[5]);
        }
        return (Node) node.slots[2];
    }

    public static boolean isIdle(Node node) {
        if ((Node) node.slots[0] == null && (hasPending(node) || (Node) node.slots[3] != null)) {
            return true;
        }
        return false;
    }

    public static byte[] readBytes(int length, Node stream) {
        byte[] bytes = new byte[length];
        readIntoBuffer(bytes, 0, length, (Node) stream.slots[2]);
        return bytes;
    }

    public static void invalidateView(Node node) {
        if (node.type != 48) {
            NodeUtil.invalidate((Node) node.slots[2]);
            return;
        }
        NodeUtil.invalidate((Node) node.slots[1]);
    }

    public static boolean isFlagged(Node node) {
        if (node.type == 93) {
            return NodeUtil.getShortAt(5, node) != 0;
        }
        return isFlagged((Node) node.slots[1]);
    }

    public static void addToTotal(byte index, int amount, Node node) {
        ((int[]) node.slots[5])[index] = ((int[]) node.slots[5])[index] + amount;
    }

    public static void moveTo(int x, int y, int duration, boolean immediate, Node node) {
        if (node.type != 165) {
            if (node.height == 0) {
                doMove(x, y, duration, immediate, node);
            }
            return;
        }
        doMove(x, y, duration, immediate, node);
    }

    private static void releaseHandles(Node node) {
        Node main;
        synchronized (main = getSoundManager()) {
            for (int i = 0; i < 1; i++) {
                NodeUtil.closeHandle(((ObjectNode[]) node.slots[1])[0].primaryNode);
            }
        }
    }

    public static void setup(Node[] items, int count, Node parent, int selectedIndex, Node node) {
        NodeUtil.setInt(0, count, node);
        node.slots[6] = items;
        node.slots[4] = parent;
        NodeUtil.setInt(1, selectedIndex, node);
        NodeUtil.tick(node);
    }

    // Moves a third of the way from one value towards another, at least one step.
    public static int approach(int from, int to, Node node) {
        int diff;
        // 0 toward 10 gives 3, and 9 toward 10 gives 10. The step is at least 1 and never goes
        // past the target.
        int distance = diff = to - from;
        if (diff < 0) {
            distance = -diff;
        }
        int step;
        if (1 > (step = distance / 3)) {
            step = 1;
        }
        int delta;
        if (from == to) {
            delta = 0;
        } else if (from < to) {
            delta = step;
        } else {
            delta = -step;
        }
        return from + delta;
    }
   public static boolean flag;
   public static Node appRoot;
   public static short[] shortBuffer;

   public static int readIntSlot(short id, int index, Node node) {
      return ((int[])((Node[])node.slots[1])[id].slots[1])[index];
   }

   public static void updateChildren(Node node) {
      for (int i = 0; i < NodeUtil.getIntAt(1, node); i++) {
         Node child = ((Node[])node.slots[7])[i];
         setActive(i == NodeUtil.getIntAt(0, node), child);
      }
   }

   public static void resetLinks(Node node) {
      NodeUtil.clearLinks(node);
      Node child = (Node)NodeUtil.getLoadedObject(-1, (Node)node.slots[4]);
      node.slots[7] = child;
   }

   public static short[] readShortArray(int n, Node node) {
      short[] arr = new short[n];

      for (int i = 0; i < n; i++) {
         arr[i] = readCompactShort(node);
      }

      return arr;
   }

   public static void clearChildLinks(Node node) {
      NodeUtil.clearLinks(node);
      Node child = (Node)NodeUtil.getLoadedObject(-1, (Node)node.slots[4]);
      node.slots[7] = child;
   }

   public static void setFocused(boolean focused, Node node) {
      if ((focused ? 1 : 0) != NodeUtil.getShortAt(7, node)) {
         NodeUtil.setShortAt(7, (short)(focused ? 1 : 0), node);
         walkCandidates(node, -127, focused ? 1 : 0, node);
      }
   }

   private static byte getByteValue(Node node) {
      return node.type == 123 ? (byte)node.height : (byte)node.x;
   }

   /**
    * Slot 3 must hold at least 10 ints.
    */
   public static void initCounters(Node node) {
      for (int i = 0; i <= 4; i++) {
         ((int[])node.slots[3])[i] = 101;
      }

      for (int i = 5; i <= 9; i++) {
         ((int[])node.slots[3])[i] = -1;
      }
   }

   public static boolean isReadyNode(Node node) {
      return (byte)node.height == 4 && (Node)node.slots[5] != null && isReady((Node)node.slots[5]);
   }

   private static void updateDirection(int direction, Node node) {
      if (node.type == 62) {
         NodeUtil.setInt(0, direction, node);
      } else {
         NodeUtil.setInt(3, direction, node);
      }
   }

   /**
    * A new events node gets its own copy of the catalogue's id list, since stepState removes
    * picked ids from it.
    */
   public static void linkChild(Node node, boolean isLeftChild, Node newNode) {
      newNode.slots[2] = node;
      if (isLeftChild) {
         Node newChildNode = new Node(43);
         newNode.slots[0] = newChildNode;
         newChildNode = new Node(49);
         newNode.slots[1] = newChildNode;
         Node events = new Node(150); // random events: ids to come, count in int 1
         events.slots[1] = ((byte[]) ((Node) getGrid(null).slots[8]).slots[1]).clone();
         NodeUtil.setInt(1, ((byte[]) events.slots[1]).length, events);
         newNode.slots[3] = events;
      }
   }

   private static int getNodeCount(Node node) {
      return node.type == 62 ? NodeUtil.getIntAt(0, node) : NodeUtil.getIntAt(3, node);
   }

   public static int getLevelValue(Node node) {
      return node.type != 49 ? getIntSlot2(1, node) : NodeUtil.getIntAt(3, node);
   }

   public static void initLevel(Node node) {
      setIntSlot2(1, getIntSlot2(1, node) + 1, node);
      ((short[])node.slots[4])[0] = 1;
   }

   private static void setBounds(short left, short top, short right, short bottom, Node node) {
      node.x = left;
      node.y = top;
      NodeUtil.setShortAt(0, right, node);
      node.height = bottom;
   }

   /**
    * int 3 rises by n but stops at 500.
    */
   public static void incrementCapped(int n, Node node) {
      for (int i = 0; i < n; i++) {
         if (500 > NodeUtil.getIntAt(3, node)) {
            NodeUtil.setInt(3, NodeUtil.getIntAt(3, node) + 1, node);
         }
      }
   }

   private static boolean isValidSpot(int i, int j, Node node) {
      if (inBounds(i, j)) {
         byte tileType = NodeUtil.getCell(i, j, node);
         return 30 <= tileType && tileType <= 30;
      } else {
         return false;
      }
   }

   /**
    * The order matters. The tree and the sound handles go first. A pending platformRequest
    * (inputLocked, with the link in statusText) is made while the MIDlet still exists, and its
    * failure is ignored so that notifyDestroyed still runs.
    */
   private static void shutdown(simcitysocieties midlet) {
      midlet.destroyed = true;
      NodeUtil.clearNode(appRoot);
      releaseHandles(getSoundManager());
      System.gc();
      if (midlet.inputLocked) {
         try {
            midlet.platformRequest(midlet.statusText);
         } catch (Exception e) {
         }
      }

      midlet.notifyDestroyed();
   }

   /**
    * Returns null when the node is first in the chain or absent from it.
    */
   public static Node findPrevSibling(Node nodeToFind, Node parent) {
      Node prev = null;

      for (Node curr = (Node)parent.slots[4]; curr != null && nodeToFind != curr; curr = (Node)curr.slots[1]) {
         prev = curr;
      }

      return prev;
   }

   public static void setCellFromNode(Node cellNode, Node sourceNode) {
      if (cellNode != null) {
         int index = NodeUtil.getIntAt(0, cellNode);
         int cellValue = NodeUtil.getCellIndex(cellNode);
         NodeUtil.setCellValue(index, cellValue, sourceNode);
      }
   }

   public static boolean isNegativeAt(short index, Node node) {
      return (byte)readIntSlot(index, 4, node) < 0;
   }

   public static void forEachChild(Node callback, Node root) {
      for (Node child = (Node)root.slots[4]; child != null; child = (Node)child.slots[1]) {
         if (NodeUtil.isVisible(child)) {
            drawItem(callback, child);
         }
      }
   }

   public static int getParentValue(Node node) {
      return NodeUtil.hasParent(node) ? ((Node)node.slots[2]).height : NodeUtil.getIntAt(1, node);
   }

   public static void setOffset(short dx, short dy, short width, short height, Node node) {
      setBounds((short)(dx + NodeUtil.getShortAt(1, node)), (short)(dy + NodeUtil.getShortAt(2, node)), width, height, node);
   }

   public static boolean isZeroType(Node node) {
      return (byte)node.height == 0;
   }

   public static int getFreeCount(Node node) {
      int limit = 0;
      if (NodeUtil.isSet(measureSize((Node)node.slots[4]))) {
         limit = getLimit(NodeUtil.getParent(node));
      }

      return NodeUtil.getIntAt(0, node) - limit;
   }

   /**
    * Status 0 takes any bucket. 1 and -1 need a bucket on their side or 0. Larger ones need it at
    * least as far out: status 2 wants 2 or 3.
    */
   public static boolean isBalanced(Node node) {
      byte status = NodeUtil.getStatus(NodeUtil.getParent(node));
      byte bucket = computeBucket(populationOf(node));
      return status == 0
         || status == 1 && bucket >= 0
         || status == -1 && bucket <= 0
         || status < -1 && bucket <= status
         || status > 1 && bucket >= status;
   }

   /**
    * Top of the camera view: the high word of int 1. Cameras other than 165 add the jitter in int
    * 5 that updateTimers sets.
    */
   public static int getExtent(Node node) {
      return node.type == 165 ? getHighWord(node) : getHighWord(node) + NodeUtil.getIntAt(5, node);
   }

   public static void releaseRender(RenderState state) {
      Node node = state.jobNode;
      setIntSlot2(1, getIntSlot2(1, node) - 1, node);
      state.jobNode = null;
      NodeUtil.recycleRender(state);
   }

   // Writes each char as two bytes, high byte first.
   public static int writeString(String str, byte[] dest, int destOffset) {
      // dest needs 2 * length bytes from destOffset. The return value is the offset after the last
      // byte.
      int length = str.length();

      for (int i = 0; i < length; i++) {
         int ch = str.charAt(i);
         dest[destOffset++] = (byte)(ch >>> 8);
         dest[destOffset++] = (byte)ch;
      }

      return destOffset;
   }

   public static void resetNode(Node targetNode) {
      Node node = targetNode;

      targetNode.state = 1;
      NodeUtil.setShortAt(2, (short)-1, node);
      targetNode.slots[6] = null;
      NodeUtil.setShortAt(5, (short)1, node);
   }

   public static void refreshAll(Node node) {
      NodeUtil.restoreState(node);
      Node child = (Node)node.slots[7];
      setCounterAndFlag(NodeUtil.getIntAt(5, node), false, child);
   }

   public static void setSize(short width, short height, Node node) {
      ((int[])node.slots[2])[4] = width;
      ((int[])node.slots[2])[5] = height;
   }

   /**
    * Slot 3 is cleared even when close fails.
    */
   private static void closeStream(Node streamNode) {
      try {
         ((InputStream)streamNode.slots[3]).close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      streamNode.slots[3] = null;
   }

   public static void rebuildChildren(Node node) {
      for (int i = 0; i < NodeUtil.getIntAt(0, node); i++) {
         Node child = ((Node[])node.slots[8])[i];
         NodeUtil.freeNode(child);
      }
   }

   /**
    * 10..33 map to 0..23 and other values stay as they are, so 5 and 15 both give 5.
    */
   public static int toIndex(int value) {
      return value >= 10 && value <= 33 ? value - 10 : value;
   }

   public static void setPosition(int x, int y, Node node) {
      NodeUtil.setInt(0, x, node);
      NodeUtil.setInt(1, y, node);
      if (isZeroType(node)) {
         recalcNext(node);
      }
   }

   /**
    * A footprint also needs its top-left tile inside the area; a single cell checks only one tile.
    */
   private static boolean canPlaceAt(int i, int j, Node node) {
      return inBounds(i, j) && (isZeroType(node) || inBounds(i - getSize(node) + 1, j - getSize(node) + 1));
   }

   public static void setEntity(Entity entity, Node node) {
      node.slots[5] = entity;
      NodeUtil.setInt(0, getIntSlot4First(0, node), node);
   }

   public static int indexOfByte(byte value, Node node) {
      for (int i = 0; i < 5; i++) {
         if (value == ((byte[])node.slots[0])[i]) {
            return i;
         }
      }

      return -1;
   }

   private static int computeOffset(int x, int y) {
      return (x << 3) - (y << 2);
   }

   public static void setFourValues(short p0, short p1, short p2, short p3, Node node) {
      int[] values = (int[])node.slots[2];
      values[4] = p0;
      values[5] = p1;
      values[6] = p2;
      values[7] = p3;
   }

   public static short[] copyTriple(short[] src, short[] dest) {
      dest[0] = src[0];
      dest[1] = src[1];
      dest[2] = src[2];
      return dest;
   }

   public static short[] makeShortArray(short a, short b, short c, short d) {
      short[] arr = new short[4];
      arr[0] = a;
      arr[1] = b;
      arr[2] = c;
      arr[3] = d;
      return arr;
   }

   public static void attachToParent(Node parentNode, Node childNode) {
      NodeUtil.setInt(0, 1, childNode);
      childNode.slots[5] = parentNode;
      NodeUtil.markUpdate(childNode);
   }

   public static void setChildEntry(int childIdx, int parentIdx, Node node) {
      NodeUtil.setInt(0, parentIdx, ((Node[])node.slots[10])[childIdx]);
   }

   public static void setDims(int width, int height, Node node) {
      node.state = (short)width;
      node.height = (short)height;
   }

   private static boolean isCondA(Node node) {
      return node.height != 0 && 3 == NodeUtil.getIntAt(1, node);
   }

   // The flag grid is 96 cells wide.
   public static void setBoolAt(int i, int j, boolean value, Node node) {
      ((boolean[])node.slots[1])[i + j * 96] = value;
   }

   public static void syncState(Node node) {
      synchronized (getSoundManager()) {
         updateOrder(node);
         createPlayer(node);
      }
   }

   private static void updateAndNotify(Node updateSource, Node targetNode) {
      applyToTarget(updateSource, targetNode);
      setActive(true, (Node)targetNode.slots[22]);
   }

   /**
    * Offers the event to node and then to each next node up the chain (getNext) until one handles
    * it. Nodes whose slot 1 holds Frame[] also get processCommand.
    */
   public static void walkCandidates(Node updateSource, int layerType, int callerType, Node node) {
      Node currentNode = node;

      do {
         if (handleEvent(updateSource, layerType, callerType, currentNode)) {
            return;
         }

         if (currentNode.slots[1] instanceof Frame[] && processCommand(updateSource, layerType, callerType, currentNode)) {
            return;
         }

         currentNode = NodeUtil.getNext(currentNode);
      } while (currentNode != null);
   }

   public static Node stringToNode(String text) {
      byte[] data = text.getBytes();
      Node stringData = new Node(113);
      NodeUtil.appendBytes(data, 0, data.length, stringData);
      return stringData;
   }

   /**
    * 0 and 1 stay as they are; 2, 3 and anything else give 3.
    */
   private static byte mapType(byte t, Node node) {
      switch (t) {
         case 0:
            return 0;
         case 1:
            return 1;
         case 2:
            return 3;
         case 3:
            return mapType((byte)2, node);
         default:
            return 3;
      }
   }

   public static int getBuildCost(short id, Node catalogue) {
      return readIntSlot(id, 5, catalogue);
   }

   public static Node getNodeAt(short index, Node node) {
      return NodeUtil.findChild(index, 36, node);
   }

   public static void setClipRect(int x, int y, int width, int height, Node node) {
      ((Graphics)node.slots[2]).setClip(x, y, width, height);
   }

   public static void resetNodeDefaults(Node node) {
      NodeUtil.resetChildren(node);
      Node node2 = node;
      node2.x = 2;
      node2.y = 1;
   }

   public static void initMessageLayout(Node node) {
      NodeUtil.prepareNode(node);
      Node childNodeData = new Node(118);
      node.slots[13] = childNodeData;
   }

   /**
    * The arithmetic shift floors negatives: -1 gives -1, and 0x18000 gives 1.
    */
   private static int getHighWord(Node node) {
      return NodeUtil.getIntAt(1, node) >> 16;
   }

   public static void initChild9(Node node) {
      resetNodeDefaults(node);
      Node childNodeData = new Node(70);
      node.slots[9] = childNodeData;
   }

   public static void initChild8(Node node) {
      resetNodeDefaults(node);
      Node childNodeData = new Node(70);
      node.slots[8] = childNodeData;
   }

   private static int getBucket(ObjectNode node) {
      return node.parent.shortValues[0];
   }

   // Mode 0 gives no offset, mode 1 half the difference, any other mode the full difference.
   private static short computeDelta(byte value, short base, short offset) {
      short delta = 0;
      if (value != 0) {
         // Width 100 with text 40: mode 1 gives 30, which centres it, and other modes give 60,
         // which right-aligns it.
         delta = (short)(base - offset);
         if (value == 1) {
            delta = (short)(delta >> 1);
         }
      }

      return delta;
   }

   /**
    * Takes a signed byte of int 0. With int 0 at 0x0A05, shift 0 gives 5 and shift 1 gives 10.
    */
   public static byte getByteShift(int shift, Node node) {
      return (byte)(NodeUtil.getIntAt(0, node) >> (shift << 3));
   }

   private static Node getNode22(Node context) {
      return (Node)context.slots[22];
   }

   public static void refreshScreen(boolean value, Node node) {
      NodeUtil.setShortAt(6, (short)(value ? 1 : 0), node);
   }

   public static Node getNode23(Node context) {
      return (Node)context.slots[23];
   }

   public static Node getNode21(Node context) {
      return (Node)context.slots[21];
   }

   public static void resetCounters(Node node) {
      NodeUtil.resetChildren(node);
      NodeUtil.setShortAt(6, (short)0, node);
      NodeUtil.setShortAt(5, (short)1, node);
   }

   public static Node getNode16(Node context) {
      return (Node)context.slots[16];
   }

   public static Node getNode0(Node context) {
      return (Node)context.slots[0];
   }

   public static void clampRender(RenderState state) {
      if (state.size > 2) {
         state.size = randomBetween((short) 0, (short) 2);
      }
   }

   public static Node getCurrentChild() {
      return (Node)current.slots[1];
   }

   public static void resetAll(Node node) {
      NodeUtil.prepareNode(node);
      NodeUtil.setShortAt(0, (short)0, node);
   }

   public static boolean hasValue(Node node) {
      return node.state != 0;
   }

   public static boolean isFlag7(Node node) {
      return NodeUtil.getShortAt(7, node) != 0;
   }

   public static void setKind8(byte value, Node node) {
      NodeUtil.setShortAt(8, (short)value, node);
   }

   public static void allocTwelve(Node node) {
      node.slots[2] = new int[12];
   }

   public static void setValue0(short value, Node node) {
      NodeUtil.setShortAt(0, value, node);
   }

   public static void initChild6(Node node) {
      NodeUtil.resetChildren(node);
      Node childNode = new Node(47);
      node.slots[6] = childNode;
   }

   public static void resetNodeValues(Node node) {
      NodeUtil.prepareNode(node);
      NodeUtil.setShortAt(0, (short)0, node);
   }

   public static boolean isCountReached(Node context) {
      int limit = getLimit(NodeUtil.getParent(context));
      return NodeUtil.getIntAt(0, context) >= limit;
   }

   public static short getValue1(Node node) {
      return NodeUtil.getShortAt(1, node);
   }

   public static boolean hasFlagByte(Node node) {
      return getFlagByte(node) != 0;
   }

   public static boolean isTypeZero(Node node) {
      return (byte)node.x == 0;
   }

   public static short readShort(Node node) {
      return readCompactShort(node);
   }

   public static short getValue0(Node node) {
      return NodeUtil.getShortAt(0, node);
   }

   public static short getValueC(Node node) {
      return node.x;
   }

   public static short getValueC2(Node node) {
      return node.x;
   }

   public static short getValue2(Node node) {
      return NodeUtil.getShortAt(2, node);
   }

   public static short frameOffsetX(int index, Frame frame) {
      return frame.data[(index << 3) + 4];
   }

   public static short frameHeight(int index, Frame frame) {
      return frame.data[(index << 3) + 3];
   }

   /**
    * Buildable area: columns 23..72 and rows 13..57 of the 96-wide map, 50 by 45 tiles.
    */
   private static boolean inBounds(int i, int j) {
      return 23 <= i && i < 73 && 13 <= j && j < 58;
   }

   public static void setIntSlot6(int index, int value, Node node) {
      ((int[])node.slots[6])[index] = value;
   }

   public static void setIntSlot5(int index, int value, Node node) {
      ((int[])node.slots[5])[index] = value;
   }

   public static void setIntSlot2(int index, int value, Node node) {
      ((int[])node.slots[2])[index] = value;
   }

   public static void clearSlot5(Node node) {
      setIntSlot5(1, 0, node);
   }

   public static boolean containsNode(Node node, Node candidate) {
      while (node != null) {
         if (node == candidate) {
            return true;
         }

         node = NodeUtil.getNext(node);
      }

      return false;
   }

   // Length of a zero-terminated byte string.
   public static int strLength(byte[] s) {
      // A buffer without a zero throws ArrayIndexOutOfBoundsException.
      int i = 0;

      while (s[i] != 0) {
         i++;
      }

      return i;
   }

   public static int getIntSlot2(int index, Node node) {
      return ((int[])node.slots[2])[index];
   }

   public static int getIntSlot4First(int index, Node node) {
      return ((int[])node.slots[4])[0];
   }

   public static int getIntSlot1(int index, Node node) {
      return ((int[])node.slots[1])[index];
   }

   public static short getShortSlot9(int index, Node node) {
      return ((short[])node.slots[9])[index];
   }
  public static boolean dirty;

  public static boolean gcEnabled;

  /**
   * Advances node by delta ms of game time. tick is the scheduler's running time, which keyframe
   * tracks use.
   */
  public static void updateNode(int tick, int delta, Node node) {
    switch (node.type) {
      case 2:
      case 11:
      case 19:
      case 26:
      case 42:
      case 54:
      case 66:
      case 67:
      case 75:
      case 82:
      case 85:
      case 89:
      case 92:
      case 100:
      case 101:
      case 111:
      case 125:
      case 143:
      case 154:
      case 160:
      case 162:
      case 169:
      case 177:
      case 179:
        NodeUtil.updateBasic(node);
        break;

      case 4:
      case 47:
      case 93:
      case 146:
      case 148:
        updateNode(tick, delta, (Node) node.slots[5]);
        break;

      // Keyframe track. The header is short[] slot 3: 1 is the channel count, 4 is 1 to
      // interpolate, 5 is the loop length, and 7 onward are the key times by key slot. The values
      // go to ints 0..3 of int[] slot 2, and 8..11 keep the last applied set. The channel count
      // must stay at 4 or below, because keyframeBuffer holds two sets of 4 (the second key loads
      // at offset 4).
      case 7: {
        if ((Node) node.slots[1] == null)
          break;
        short[] data = (short[]) node.slots[3];
        int[] target = (int[]) node.slots[2];
        int step = tick;
        short count = data[1];
        short wrap = data[5];
        int[] interp = keyframeBuffer;

        // Java % keeps the sign of the tick, so a negative remainder is lifted by one loop. Tick
        // -3 with loop 10 gives step 7.
        if (wrap != 0) {
          step = tick % wrap;
          if (step < 0)
            step += wrap;
        }
        // interpolate between the keyframes around the current step
        int key = NodeUtil.findKeyframe(step, data);
        NodeUtil.loadKeyframe(key, interp, 0, data);
        if (data[4] == 1) {
          NodeUtil.loadKeyframe(key + 1, interp, 4, data);
          int fromIdx = NodeUtil.keyframeSlot(key, data);
          int toIdx = NodeUtil.keyframeSlot(key + 1, data);
          short minT = data[7 + fromIdx];
          int maxT = data[toIdx + 7];
          // When the next key has a lower slot index, it lies past the loop end and its time is
          // counted one loop later. With loop 100 and keys at 90 and 10, maxT becomes 110 and step
          // 5 becomes 105.
          if (fromIdx > toIdx) {
            if (step < maxT)
              step += wrap;
            maxT += wrap;
          }
          int span = maxT - minT;
          if (span != 0) {
            int half = span >> 1;
            if (half < 0)
              half = -half;
            for (int s = 0; s < count; s++) {
              int num = ((maxT - step) * interp[s]) + ((step - minT) * interp[s + 4]);
              // Rounds to the nearest value. Java division cuts toward zero, so a negative sum
              // gets a bias of -(half - 1). Keys at 0 and 10 holding 0 and 100 give 40 at step 4:
              // (6 * 0 + 4 * 100 + 5) / 10.
              int bias = (num < 0) ? -half + 1 : half;
              interp[s] = (num + bias) / span;
            }
          }
        }
        for (int k = 0; k < count; k++)
          target[k] = interp[k];
        if ((Node) node.slots[1] == null)
          break;
        // x guards a single call with false before the first real apply.
        if ((byte) node.x == 0) {
          Node owner = (Node) node.slots[1];
          NodeUtil.applyTransform(NodeUtil.getIntAt(0, node), false, node, owner);
          node.x = 1;
        }

        boolean changed;
        // Height 0 means nothing was applied yet, so the first pass always applies. Later passes
        // apply only when a value differs from its copy in 8..11.
        if ((byte) node.height != 0) {
          changed = false;
          for (int k = 0; k < 4; k++) {
            if (((int[]) node.slots[2])[k + 8] != ((int[]) node.slots[2])[k + 0]) {
              changed = true;
              break;
            }
          }
        } else {
          changed = true;
        }
        if (changed) {
          Node owner = (Node) node.slots[1];
          NodeUtil.applyTransform(NodeUtil.getIntAt(0, node), true, node, owner);
          for (int k = 0; k < 4; k++)
            ((int[]) node.slots[2])[k + 8] = ((int[]) node.slots[2])[k + 0];
          node.height = 1;
        }
        break;
      }

      case 16:
      case 23:
      case 44:
      case 74:
      case 119: {
        Node child = NodeUtil.getLinked(node);
        if (child != null) {
          short nameIdx = NodeUtil.getShortAt(0, child);
          short[] rec = NodeUtil.frameSize(nameIdx, child.height);
          NodeUtil.setSize(rec[0], rec[1], node);
        }
        break;
      }

      // Screen switcher. Slot 0 is the screen shown, slot 1 the next one, slot 2 one queued behind
      // it, and slot 3 the old screen being taken down. Stages in short 4: 0 new, 1 loading, 2
      // attached, 3 ready, 4 shown, 5 leaving.
      case 18:
        if ((Node) node.slots[3] != null) {
          Node workerNode = (Node) node.slots[3];
          if (getStage(workerNode) == 4)
            processNode(5, workerNode);
          if (getStage(workerNode) == 5) {
            // A queued screen replaces the one waiting in slot 1, which is disposed without being
            // shown.
            if ((Node) node.slots[2] != null) {
              NodeUtil.dispose((Node) node.slots[1]);
              node.slots[1] = (Node) node.slots[2];
              node.slots[2] = null;
            }
            Node home = (Node) node.slots[1];
            Node loading = ((Node) getCityRoot().slots[18]);
            // The old screen is torn down only when nothing waits, the next one is loaded, or the
            // loading widget is busy. Otherwise the widget is shown first and the teardown waits
            // for a later update.
            if (home == null || NodeUtil.isLoaded(home) || NodeUtil.isBusy(loading)) {
              Node w = (Node) node.slots[3];
              attachAll((Node) null, w);
              NodeUtil.reset(w);
              processNode(0, w);
              w.slots[5] = null;
              NodeUtil.dispose(w);
              node.slots[3] = null;
            } else {
              setActive(true, loading);
            }
          }
        }
        if (isReadyToRun(node)) {
          boolean hasWorker = ((Node) node.slots[3] != null);
          if (!hasWorker) {
            Node home = (Node) node.slots[1];
            Node root = getCityRoot();
            if (getStage(home) == 0) {
              Node slot = NodeUtil.getState(root);
              slot.state = 1;
              Node session = getSession(getCityRoot());
              int homeKind = getKind(home);
              // session.height marks that resources 2, 32 and 21 were let go. Screens of a kind
              // other than 3 release them; a kind-3 screen gets them back.
              if (homeKind != 3) {
                if (session.height == 0) {
                  Node r = NodeUtil.getState(getCityRoot());
                  NodeUtil.removeElement(2, r);
                  NodeUtil.removeElement(32, r);
                  NodeUtil.removeElement(21, r);
                  session.height = 1;
                }
              } else if (session.height != 0) {
                Node top = getCityRoot();
                Node r = NodeUtil.getState(top);
                Node extra = (Node) top.slots[20];
                NodeUtil.clearNode(extra);
                appendChild(2, r);
                Node slotNode = (Node) ((Node) top.slots[20]).slots[1];
                if ((Node) slotNode.slots[1] != null) {
                  Node added = NodeUtil.getState(getCityRoot());
                  transferChildren((Node) slotNode.slots[1], added);
                  slotNode.slots[1] = null;
                }
                appendChild(32, r);
                appendChild(21, r);
                session.height = 0;
              }
              NodeUtil.requestLoad(home);
              processNode(1, home);
              slot.state = 0;
            }
            if (getStage(home) == 1 && NodeUtil.isLoaded(home)) {
              NodeUtil.prepare(home);
              NodeUtil.getOwner(home).slots[5] = home;
              Node ref = NodeUtil.getOwner(home);
              Node parent = getCityRoot();
              attachAll(parent, ref);
              NodeUtil.finishLoad(home);
              attachAll(getCityRoot(), home);
              NodeUtil.activate(home);
              processNode(2, home);
            }
            if (getStage(home) == 2) {
              processNode(3, home);
              setActive(false, (Node) root.slots[18]);
            }
            if (getStage(home) == 3) {
              if (home.type != 19) // the sound question plays nothing: its answer sets the sound
                playTrack((byte) getKind(home)); // the tune of the screen's mode
              NodeUtil.setInt(1, 0, root);
              node.slots[0] = home;
              node.slots[1] = null;
              processNode(4, home);
              // A screen was queued while this one loaded. This one becomes the old screen and is
              // taken down at once, and the queued one becomes the next.
              if ((Node) node.slots[2] != null) {
                attachNode((Node) node.slots[2], home, node);
                node.slots[2] = null;
              } else {
                // The keys go to the part of the new screen chosen here. The default is the button
                // (int 5) of the row in slot 7.
                switch (home.type) {
                  case 11:
                  case 26:
                  case 42:
                  case 54:
                  case 58:
                  case 101:
                  case 107:
                    NodeUtil.freeNode((Node) home.slots[5]);
                    break;
                  case 75:
                  case 85:
                  case 89:
                  case 111:
                  case 177:
                    NodeUtil.freeNode((Node) home.slots[5]);
                    setKeyFocus((Node) home.slots[7]); // the text box takes the keys (scrolling)
                    break;
                  case 178:
                    setKeyFocus((Node) home.slots[13]); // the map view takes the keys
                    ((short[]) home.slots[8])[0] = 1;
                    break;
                  default: {
                    Node child = (Node) home.slots[7];
                    int field = NodeUtil.getIntAt(5, home);
                    Node group = NodeUtil.childAt(field, child);
                    setKeyFocus(group);
                  }
                }
              }
            }
          }
        }
        // isDetachedEmpty is true while any of slots 1..3 is set. Once all three are empty, slot 4
        // is released.
        if (isDetachedEmpty(node) == false) {
          Node p = (Node) node.slots[4];
          NodeUtil.release(p);
        }
        break;

      // Save manager steps in int 1: 1 checks the store, 3 and 8 read, 2, 4 and 7 write, 6 waits
      // for the stream, 0 is idle. int 2 reports the result: 1 no store, 2 version mismatch or no
      // data, 0 write lost, 3 after a pending 4. int 3 is the expected version and int 4 the save
      // counter. The store holds the version, the counter and then each record of slot 2 (count
      // int 0).
      case 34: {
        // record store check, load and save steps
        if (NodeUtil.getIntAt(1, node) == 1) {
          Node w = (Node) node.slots[4];
          RecordStore store = null;
          boolean ok = true;
          try {
            // Opened with createIfNecessary false only to learn whether the store exists. It is
            // closed at once, and any Throwable counts as missing.
            store = RecordStore.openRecordStore(NodeUtil.getStoreName(w), false);
          } catch (Throwable ex) {
            ok = false;
          }
          try {
            if (store != null)
              store.closeRecordStore();
          } catch (Throwable ex) {
            ok = false;
          }
          if (ok) {
            NodeUtil.setInt(1, 3, node);
            Node reader = new Node((Node) node.slots[4], (byte) 0, newWorkBuffer(node), 50);
            node.slots[3] = reader;
          } else {
            NodeUtil.setInt(2, 1, node);
            NodeUtil.setInt(1, 0, node);
            NodeUtil.release((Node) node.slots[1]);
          }
        }
        if (NodeUtil.getIntAt(1, node) == 2) {
          NodeUtil.setInt(1, 4, node);
          Node writer = new Node((Node) node.slots[4], (byte) 1, newWorkBuffer(node), 50);
          node.slots[3] = writer;
        }
        if (NodeUtil.getIntAt(1, node) == 3 && NodeUtil.isRunning((Node) node.slots[3])) {
          NodeUtil.setInt(1, 8, node);
        }
        if (NodeUtil.getIntAt(1, node) == 8) {
          if (((Node) node.slots[3]).state != 0) {
            int savedVersion = NodeUtil.readInt((Node) node.slots[3]);
            NodeUtil.setInt(4, NodeUtil.readInt((Node) node.slots[3]), node);
            // A saved version different from int 3 discards the data: the records are emptied and
            // the result is 2.
            if (savedVersion == NodeUtil.getIntAt(3, node)) {
              for (int idx = 0; idx < (NodeUtil.getIntAt(0, node)); idx++)
                NodeUtil.readRecord((Node) node.slots[3], ((Node[]) node.slots[2])[idx]);
            } else {
              refreshChildren(node);
              NodeUtil.setInt(2, 2, node);
            }
          } else {
            refreshChildren(node);
            NodeUtil.setInt(2, 2, node);
          }
          unloadPlayer((Node) node.slots[3]);
          NodeUtil.setInt(1, 6, node);
        }
        if (NodeUtil.getIntAt(1, node) == 4 && NodeUtil.isRunning((Node) node.slots[3]))
          NodeUtil.setInt(1, 7, node);
        if (NodeUtil.getIntAt(1, node) == 7) {
          Node extra = (Node) node.slots[3];
          int newVer = NodeUtil.getIntAt(3, node);
          // Write order: the version, then the counter raised by one, then each record. The read
          // at step 8 takes them in the same order.
          NodeUtil.appendInt(newVer, extra);
          extra = (Node) node.slots[3];
          int inc = NodeUtil.getIntAt(4, node) + 1;
          NodeUtil.setInt(4, inc, node);
          NodeUtil.appendInt(inc, extra);
          for (int idx = 0; idx < (NodeUtil.getIntAt(0, node)); idx++) {
            writeNode((Node) node.slots[3], ((Node[]) node.slots[2])[idx]);
          }
          unloadPlayer((Node) node.slots[3]);
          NodeUtil.setInt(1, 6, node);
          node.slots[3] = null;
          // A reader opened right after the write checks that it landed. State 0 means it found no
          // data, so the store is deleted and the result is 0.
          Node check = new Node((Node) node.slots[4], (byte) 0, newWorkBuffer(node), 50);
          node.slots[3] = check;
          short checkState = ((Node) node.slots[3]).state;
          unloadPlayer((Node) node.slots[3]);
          if (checkState == 0) {
            Node w = (Node) node.slots[4];
            try {
              RecordStore.deleteRecordStore(NodeUtil.getStoreName(w));
            } catch (Throwable ex) {
            }
            node.slots[3] = null;
            NodeUtil.setInt(2, 0, node);
            NodeUtil.setInt(1, 0, node);
            NodeUtil.release((Node) node.slots[1]);
          }
        }
        // Step 6 waits until the stream stops running, then ends at step 0 and releases slot 1.
        if (NodeUtil.getIntAt(1, node) == 6 && NodeUtil.isRunning((Node) node.slots[3]) == false) {
          if (NodeUtil.getIntAt(2, node) == 4)
            NodeUtil.setInt(2, 3, node);
          node.slots[3] = null;
          NodeUtil.setInt(1, 0, node);
          NodeUtil.release((Node) node.slots[1]);
        }
        break;
      }

      // Fires when inner's count (int 2) reaches int 1, unless int 1 is -1. The listener in slot 1
      // gets event 1 with int 0.
      case 37: {
        Node inner = (Node) node.slots[3];
        updateNode(0, delta, inner);
        if (-1 != NodeUtil.getIntAt(1, node)) {
          boolean negative = NodeUtil.getIntAt(1, inner) < 0;
          if (!negative && NodeUtil.getIntAt(2, inner) >= NodeUtil.getIntAt(1, node)) {
            NodeUtil.trigger(node);
            if ((Node) node.slots[1] != null) {
              Node listener = (Node) node.slots[1];
              walkCandidates(null, 1, NodeUtil.getIntAt(0, node), listener);
            }
          }
        }
        break;
      }

      // Countdown: int 1 loses delta each update, and at 0 or below the node finishes and leaves
      // the scheduler.
      case 48:
        if (!isFinished(node)) {
          NodeUtil.setInt(1, NodeUtil.getIntAt(1, node) - delta, node);
          if (NodeUtil.getIntAt(1, node) <= 0) {
            setFinished(true, node);
          }
        }
        break;

      case 57:
        NodeUtil.advance(tick, delta, node);
        break;

      // int 5 counts down but loses at most 200 ms per update, so a long stall takes off no more
      // than 200. At 0, slot 5 is released and record -106 is sent.
      case 58:
      case 107: {
        int dec = delta;
        NodeUtil.updateBasic(node);
        if (delta > 200)
          dec = 200;
        NodeUtil.setInt(5, NodeUtil.getIntAt(5, node) - dec, node);
        if (NodeUtil.getIntAt(5, node) <= 0) {
          Node part = (Node) node.slots[5];
          NodeUtil.release(part);
          NodeUtil.setInt(5, 0, node);
          int msgId = -106;
          handleRecord(msgId, node);
        }
        break;
      }

      // Scroller: short 6 is the phase (0/1 wait, 2 scroll), int 2 the time to the next step, and
      // int 1 the period. int 1 must be positive or the loop never ends.
      case 64:
      case 95: {
        byte st = (byte) NodeUtil.getShortAt(6, node);
        switch (st) {
          case 0:
          case 1:
            // The end of the wait falls through to phase 2 in the same update.
            if (NodeUtil.getIntAt(2, node) <= delta) {
              NodeUtil.setShortAt(6, (short) 2, node);
              // fallthrough handled below
            } else {
              NodeUtil.setInt(2, NodeUtil.getIntAt(2, node) - delta, node);
              break;
            }
          case 2:
            NodeUtil.setInt(2, NodeUtil.getIntAt(2, node) - delta, node);
            while (NodeUtil.getIntAt(2, node) <= 0) {
              short vW = (short) (NodeUtil.getIntAt(0, node) + NodeUtil.getStep(node));
              scrollByStep(vW, node);
              NodeUtil.setInt(2, NodeUtil.getIntAt(2, node) + NodeUtil.getIntAt(1, node), node);
            }
            break;
          default:
            break;
        }
        break;
      }

      // City set-up. state is 1 when no valid city exists yet. Height steps: 1 makes or takes the
      // model, 2 requests the loads, 3 waits for all four, 4 releases slot 4.
      case 80: {
        Node slot = findNode(getCityRoot());
        boolean ok = !isValid(slot);
        node.state = (short) (ok ? 1 : 0);
        Node left = (Node) node.slots[1];
        Node dest = (Node) node.slots[2];
        Node extra = (Node) node.slots[5];
        Node parent = (Node) node.slots[3];
        byte st = (byte) node.height;
        switch (st) {
          case 1:
            if (node.state != 0) {
              Node model = new Node(left, false, 25);
              node.slots[2] = model;
            } else {
              Node model = NodeUtil.getModel(slot);
              node.slots[2] = model;
            }
            node.height = 2;
            break;
          case 2:
            NodeUtil.requestLoad(left);
            if (node.state != 0) {
              NodeUtil.requestLoad(dest);
            }
            NodeUtil.requestLoad(parent);
            NodeUtil.requestLoad(extra);
            node.height = 3;
            break;
          case 3:
            if (NodeUtil.isLoaded(dest) && NodeUtil.isLoaded(extra)
                && NodeUtil.isLoaded(parent) && NodeUtil.isLoaded(left)) {
              NodeUtil.finishLoad(left);
              if (node.state != 0) {
                NodeUtil.finishLoad(dest);
                setupHouseholds(null, dest);
              } else {
                Node g = NodeUtil.getTile((Node) node.slots[2]);
                int tileX = NodeUtil.getTileX(g);
                NodeUtil.setInt(1, tileX, node);
                int off = offsetOf(g);
                NodeUtil.setInt(2, off, node);
                Node t = NodeUtil.getTile(dest);
                NodeUtil.hideTile(t);
              }
              NodeUtil.finishLoad(parent);
              NodeUtil.finishLoad(extra);
              Node t = NodeUtil.getTile(dest);
              Node x = (Node) node.slots[6];
              centerOnTile(NodeUtil.getTileX(t), offsetOf(t), 1, true, x);
              node.height = 4;
            }
            break;
          case 4:
            NodeUtil.release((Node) node.slots[4]);
            break;
          default:
            break;
        }
        break;
      }

      // Boot of the application root. The node in slot 11 goes through stages 0..3 while the
      // loading widget is up. Stage 2 checks the two save managers in root slot 10, whose int 0
      // runs 3 start, 2 wait, 1 keep slot 1, 0 none. The node leaves the scheduler once slot 11's
      // state is set.
      case 87: {
        Node pref;
        if ((Node) node.slots[11] != null) {
          pref = (Node) node.slots[11];
        } else {
          pref = null;
        }
        int prefType = pref.type;
        if (prefType != 1) {
          Node prefNode = pref;
          Node root = getCityRoot();
          Node loading = (Node) root.slots[18];
          Node settings = findSiblingNode(root);
          if (getStage(prefNode) == 0) {
            NodeUtil.requestLoad(loading);
            processNode(1, prefNode);
          }
          if (getStage(prefNode) == 1) {
            if (NodeUtil.isLoaded(loading)) {
              setActive(true, loading);
              processNode(2, prefNode);
            }
          } else {
            if (getStage(prefNode) == 2) {
              Node snames = (Node) (root.slots[10]);
              Node nameA = (Node) snames.slots[1];
              Node nameB = (Node) snames.slots[2];
              if (NodeUtil.getIntAt(0, snames) == 3) {
                refreshChildren(nameA);
                NodeUtil.setInt(1, 1, nameA);
                NodeUtil.setInt(2, 4, nameA);
                Node ch = (Node) nameA.slots[1];
                updateNode(0, 0, ch);
                refreshChildren(nameB);
                NodeUtil.setInt(1, 1, nameB);
                NodeUtil.setInt(2, 4, nameB);
                ch = (Node) nameB.slots[1];
                updateNode(0, 0, ch);
                NodeUtil.setInt(0, 2, snames);
              }
              // Waits while either save manager still reports 4. A 0 from either gives state 0. A
              // 1 (no store) starts a write for that manager. When both report 3, the one with the
              // higher counter (int 4) goes to slot 1; with a 2, the other one does.
              if (NodeUtil.getIntAt(0, snames) == 2) {
                int kindA = NodeUtil.getIntAt(2, nameA);
                int kindB = NodeUtil.getIntAt(2, nameB);
                if (((kindA == 4) || (kindB == 4)) == false) {
                  if (((kindA == 0) || (kindB == 0)) == false) {
                    if (((kindA == 3 && kindB == 3) || (kindA == 2) || (kindB == 2)) == false) {
                      if (kindA == 1) {
                        refreshChildren(nameA);
                        NodeUtil.setInt(1, 2, nameA);
                        NodeUtil.setInt(2, 4, nameA);
                        updateNode(0, 0, (Node) nameA.slots[1]);
                      }
                      if (kindB == 1) {
                        refreshChildren(nameB);
                        NodeUtil.setInt(1, 2, nameB);
                        NodeUtil.setInt(2, 4, nameB);
                        updateNode(0, 0, (Node) nameB.slots[1]);
                      }
                    } else {
                      Node firstName = (Node) snames.slots[1];
                      Node secondName = (Node) snames.slots[2];
                      Node leftM = firstName;
                      Node rightM = secondName;
                      int firstKind = NodeUtil.getIntAt(2, firstName);
                      int secondKind = NodeUtil.getIntAt(2, secondName);
                      if (((firstKind == 3) && (secondKind == 3))) {
                        if (NodeUtil.getIntAt(4, firstName) < NodeUtil.getIntAt(4, secondName)) {
                          leftM = secondName;
                          rightM = firstName;
                        }
                      } else {
                        if ((firstKind == 2) && (secondKind == 3)) {
                          leftM = secondName;
                          rightM = firstName;
                        }
                      }
                      Node fromData = (Node) rightM.slots[4];
                      Node toData = (Node) leftM.slots[4];
                      NodeUtil.copyText(fromData, toData);
                      snames.slots[1] = leftM;
                      snames.slots[2] = rightM;
                      snames.slots[2] = null;
                      NodeUtil.setInt(0, 1, snames);
                    }
                  } else {
                    NodeUtil.setInt(0, 0, snames);
                  }
                }
              }
              int namesState = NodeUtil.getIntAt(0, snames);
              // State 1 reads the settings from record 0 of the manager kept; state 0 goes on
              // without them.
              if (namesState == 1) {
                Node firstChild = getChildAt(0, (Node) ((Node) root.slots[10]).slots[1]);
                NodeUtil.readRecord(firstChild, settings);
                processNode(3, prefNode);
              } else {
                if (namesState == 0) {
                  processNode(3, prefNode);
                }
              }
            }
          }
          if (getStage(prefNode) == 3) {
            NodeUtil.refreshState(getSession(root));
            handleKey(-105, (Node) root.slots[14]);
            prefNode.state = 1;
          }
        }
        if (pref.state != 0) {
          NodeUtil.release(node);
          node.slots[11] = null;
        }
        break;
      }

      case 6: // a chosen action closes the popup (setPowered(false)) and runs once its mark has been shown
        if (node.state != 0) {
          NodeUtil.setInt(3, NodeUtil.getIntAt(3, node) + delta, node);
          if (NodeUtil.getIntAt(3, node) >= 300) {
            byte action = (byte) ((short[]) ((Node) node.slots[5]).slots[8])[NodeUtil.getIntAt(2, node)]; // its view: the action of each arrow
            performAction((byte) 0, (Node) node.slots[1]);
            performAction(action, (Node) node.slots[1]);
          }
        }
        break;

      case 28: // a tool panel its button or back closed (setPowered(false)) leaves the game
        if (node.state != 0)
          dropOverlay(true, (Node) node.slots[1]);
        break;

      case 105:
        NodeUtil.setInt(3, NodeUtil.getIntAt(3, node) - delta, node);
        if (NodeUtil.getIntAt(3, node) <= 0) {
          NodeUtil.setInt(3, 0, node);
          NodeUtil.expire(node);
        }
        break;

      case 121:
        NodeUtil.prepareFrame(node);
        for (int ii = 0; ii < 4; ii++) {
          updateNode(tick, delta, ((Node[]) node.slots[0])[ii]);
        }
        break;

      // Blinks once: a set node shows slot 0 while height is 1, then hides it and leaves the
      // scheduler.
      case 135:
        if (node.state != 0) {
          if (node.height != 0) {
            setActive(true, (Node) node.slots[0]);
            node.height = (short) (node.height == 0 ? 1 : 0);
          } else {
            setActive(false, (Node) node.slots[0]);
            NodeUtil.release(node);
          }
        }
        break;

      // City slot load, in height steps. 0 finishes slots 0/1 and goes to 3. 1 makes the model
      // (slot 2), filled from record 1 when state is set, then 2 sets up the households and ends
      // at 4. 3 activates and ends.
      case 137:
        if (NodeUtil.isLoaded(node)) {
          if (3 == (byte) node.height) {
            NodeUtil.finishLoad(node);
            NodeUtil.activate(node);
            NodeUtil.release((Node) node.slots[3]);
          } else {
            if ((byte) node.height == 0) {
              NodeUtil.finishLoad((Node) node.slots[0]);
              NodeUtil.finishLoad((Node) node.slots[1]);
              if (node.state != 0) {
                resetState(node);
              } else {
                Node n = new Node(node, true, 65);
                node.slots[2] = n;
              }
              NodeUtil.requestLoad(node);
              node.height = 3;
            } else {
              if (1 == (byte) node.height) {
                NodeUtil.finishLoad((Node) node.slots[0]);
                NodeUtil.finishLoad((Node) node.slots[1]);
                Node n = new Node(node, true, 65);
                node.slots[2] = n;
                if (node.state != 0) { // load: the city saved in record 1
                  readNode(getChildAt(1, (Node) ((Node) getCityRoot().slots[10]).slots[1]), n);
                  updateDirtyFlags(true, getChildAt(1, (Node) ((Node) getCityRoot().slots[10]).slots[1])); // rewound
                  resetState(node);
                }
                NodeUtil.requestLoad(node);
                node.height = 2;
              } else {
                if (2 == (byte) node.height) {
                  NodeUtil.finishLoad((Node) node.slots[2]);
                  Node city = (Node) node.slots[1];
                  setupHouseholds(NodeUtil.getLand((Node) node.slots[2]), city);
                  Node loaded = (Node) node.slots[2];
                  if (node.state == 0) {
                    NodeUtil.activate((Node) loaded.slots[1]);
                    stepState((byte) 0, loaded);
                  }
                  node.state = 0;
                  node.height = 4;
                  NodeUtil.release((Node) node.slots[3]);
                }
              }
            }
          }
        }
        break;

      case 144: {
        if (NodeUtil.isLoaded((Node) node.slots[1])) {
          Node city = findNode(getCityRoot());
          int money = getMoney(NodeUtil.getStats(city));
          if ((money != NodeUtil.getIntAt(0, node))) {
            Node textStyle = (Node) ((Node) node.slots[1]).slots[10];
            NodeUtil.setLabel(formatNumber(money), textStyle);
            NodeUtil.setInt(0, money, node);
            refreshNode((Node) node.slots[1]);
          }
          Node st = NodeUtil.getStats(findNode(getCityRoot()));
          int month = NodeUtil.getIntAt(2, st);
          // Months run modulo 12 into the twelve labels of slot 9.
          month %= 12;
          int sval = NodeUtil.getIntAt(1, st);
          if (month != NodeUtil.getIntAt(2, node)) {
            Node label = (Node) ((Node) node.slots[1]).slots[11];
            NodeUtil.setLabel(((Node[]) ((Node) node.slots[1]).slots[9])[month], label);
            NodeUtil.setInt(2, month, node);
            refreshNode((Node) node.slots[1]);
          }
          if (sval != NodeUtil.getIntAt(1, node)) {
            updateSlots(sval, (Node) node.slots[1]);
            NodeUtil.setInt(1, sval, node);
            refreshNode((Node) node.slots[1]);
          }
        }
        break;
      }

      // Scheduler. int 1 is the speed in 16.16 (65536 runs at real time), int 0 the carried
      // fraction, and int 2 the running time passed to the children as tick. Vector slot 1 holds
      // the children, with null where one was removed.
      case 163: {
        int scaledDelta = delta;
        if (!NodeUtil.isSuspended(node)) {
          // scale the step by a 16.16 fixed-point speed, keeping the fraction
          boolean full = NodeUtil.getIntAt(1, node) == (1 << 16);
          if (full == false) {
            // The shift happens in int before widening, so delta must stay below 32768. Speed
            // 32768 (0.5) with delta 33 gives 16 and carries 32768; the next 33 then gives 17, so
            // 33 passes over two updates.
            int mul = (int) (((long) (scaledDelta << 16) * (long) NodeUtil.getIntAt(1, node)) >> 16);
            int inc = (NodeUtil.getIntAt(0, node) + mul);
            scaledDelta = inc >> 16;
            int frac = inc - (scaledDelta << 16);
            NodeUtil.setInt(0, frac, node);
          }
          NodeUtil.setInt(2, NodeUtil.getIntAt(2, node) + scaledDelta, node);
          int tt = NodeUtil.getIntAt(2, node);
          // Children added during this pass sit at or past count and get delta 0 this time.
          int count = (((Vector) node.slots[1]).size());
          for (int i = 0; i < (((Vector) node.slots[1]).size()); i++) {
            Node child = (Node) ((Vector) node.slots[1]).elementAt(i);
            if (child != null) {
              int d;
              if (i >= count) {
                d = 0;
              } else {
                d = scaledDelta;
              }
              updateNode(tt, d, child);
            }
          }
        }
        if (node.state != 0) {
          // drop removed children by moving the last one into each gap
          Vector v = (Vector) node.slots[1];
          int rm;
          // Each gap takes the last child, so the order of the children is not kept.
          while ((rm = v.indexOf(null)) != -1) {
            int s = v.size() - 1;
            v.setElementAt(v.elementAt(s), rm);
            v.removeElementAt(s);
          }
          node.state = 0;
        }
        break;
      }

      case 174: {
        if (NodeUtil.isLoaded((Node) node.slots[8]))
          NodeUtil.advance(tick, delta, node);
        refreshScreen(true, getCityRoot());
        if (NodeUtil.getShortAt(7, node) != 0) {
          Node cityRoot = getCityRoot();
          Node city = findNode(cityRoot);
          Node stats = NodeUtil.getStats(city);
          Node info = (Node) stats.slots[3];
          Node menu = (Node) node.slots[7];
          if (isIdle(stats) && (Node) info.slots[2] != null && getKind((Node) info.slots[2]) == 0) {
            byte st = (byte) NodeUtil.getShortAt(6, node);
            if (st == 0) {
              NodeUtil.setShortAt(6, (short) 1, node);
              if (1 != (byte) menu.x) {
                menu.x = 1;
                NodeUtil.setInt(6, 0, menu);
              }
              Node hoods = NodeUtil.getLand(stats);
              Node targetTown = null;
              int col = 0;
              outer:
              while (col < 3) {
                short count = ((short[]) hoods.slots[4])[col];
                int row = 0;
                while (row < count) {
                  byte dt = (byte) ((Node[][]) hoods.slots[3])[col][row].y;
                  if (dt == 1) {
                    targetTown = ((Node[][]) hoods.slots[3])[col][row];
                    break outer;
                  }
                  row++;
                }
                col++;
              }
              Node town = targetTown;
              if (town != null) {
                short b = town.state;
                short d = town.height;
                int level = NodeUtil.sizeOf(town);
                centerOnTile(b, d, level, true, menu);
                menu.height = 1;
              }
              Node paused = (Node) cityRoot.slots[20];
              if (isPaused(paused) && isPaused(paused)) {
                NodeUtil.schedule(1000, getScheduler());
              }
            }
          } else {
            NodeUtil.setShortAt(6, (short) 0, node);
            menu.x = 0;
          }
          NodeUtil.updateEffects(node);
          if (updateTimers(delta, (Node) node.slots[7])) {
            refreshScreen(true, getCityRoot());
            refreshScreen(true, getCityRoot());
            NodeUtil.close(node);
          }
        }
        break;
      }

      case 176:
        // Notice. With int 0 at 7 and state 0, it waits 3000 ms in int 1, then turns on with ints
        // 2 and 3 cleared. With another int 0 and state 0, it is released. Once on, it finishes
        // 3000 ms later (int 2).
        if ((NodeUtil.getIntAt(0, node) == (2 + 5) && node.state == 0)) {
          NodeUtil.setInt(1, NodeUtil.getIntAt(1, node) + delta, node);
          if (NodeUtil.getIntAt(1, node) >= 3000) {
            node.state = 1;
            NodeUtil.setInt(3, 0, node);
            NodeUtil.setInt(2, 0, node);
          }
        } else {
          if ((NodeUtil.getIntAt(0, node) != (2 + 5) && node.state == 0)) {
            NodeUtil.release((Node) node.slots[1]);
          } else {
            NodeUtil.setInt(2, NodeUtil.getIntAt(2, node) + delta, node);
            if (NodeUtil.getIntAt(2, node) >= 3000) {
              NodeUtil.finish(node);
            }
          }
        }
        break;

      // The game updates only while the clock (short[] slot 8) runs, with delta capped at 500 ms.
      // While paused with popups open it mutes; otherwise the panel, notices, households and day
      // advance.
      case 178: {
        int dl = delta;
        if (((short[]) node.slots[8])[0] != 0) {
          int use = delta;
          if (dl > 500)
            use = 500;
          Node state = (Node) node.slots[14];
          if (canAdvanceTo(tick, use, (Node) node.slots[15])) {
            updateMuteState(true, node);
            if (hasChanged((Node) node.slots[15])) {
              boolean flag = false;
              setActive(flag, (Node) node.slots[18]);
              NodeUtil.close((Node) node.slots[13]);
            }
            NodeUtil.stop((Node) node.slots[11]);
          } else {
            updateNode(tick, use, (Node) node.slots[11]);
            if (NodeUtil.needsPopup(node)) {
              Node p = new Node(node, (byte) 0, 105);
              node.slots[17] = p;
              NodeUtil.attachChild((Node) node.slots[17], node);
              node.y = 1;
              showGameNotice((byte) 4);
              NodeUtil.tick(node);
            }
            int lev = NodeUtil.getIntAt(0, (Node) node.slots[15]);
            boolean flag = lev > 0;
            // Leaving the level, or an event marked in the stats state, restarts the panel and
            // shows the event's text.
            if ((flag == false && node.y != 0) || NodeUtil.getStats(state).state != 0) {
              if (NodeUtil.getStats(state).state != 0) {
                NodeUtil.restart((Node) node.slots[11]);
                node.y = 1;
                NodeUtil.getStats(state).state = 0;
                Node events = (Node) NodeUtil.getStats(state).slots[3]; // stepState's notice: the text of its event
                showNotice((Node) ((Object[]) ((Node) getGrid(null).slots[8]).slots[4])[events.height], node);
              }
              updateMuteState(false, node);
              if (isReady((Node) node.slots[13])) {
                NodeUtil.resume((Node) node.slots[11]);
              }
            }
            Node st = NodeUtil.getStats(state);
            int old = NodeUtil.getIntAt(2, st);
            if (advanceTick(use, (Node) state.slots[2])) {
              Node newStats = NodeUtil.getStats(state);
              if (NodeUtil.getIntAt(2, newStats) != old) {
                node.y = 0;
              }
              NodeUtil.restart((Node) node.slots[11]);
            }
            if (updateTimers(use,
                NodeUtil.getTile(NodeUtil.getModel((Node) node.slots[14])))) {
              setPlaying(false, node);
            }
            NodeUtil.updateBasic(node);
          }
        }
        break;
      }

      default:
        break;
    }
  }


	public static void drawItem(Node node, Node item) {
		switch (item.type) {
			case 16:
			case 44: {
				short[] b = NodeUtil.getBounds(item);
				NodeUtil.drawRect((short) 0, (short) 0, b[2], b[3], true, 222, 222, 220, node);
				return;
			}
			case 23: {
				short[] b = NodeUtil.getBounds(item);
				int w = b[2] - 6;
				int h = b[3] - 6;
				NodeUtil.drawRect((short) 3, (short) 3, (short) w, (short) h, true, 77, 137, 225, node);
				NodeUtil.drawRect((short) 4, (short) 4, (short) (w - 2), (short) (h - 2), true, 104, 160, 237, node);
				return;
			}
			case 45: {
				if (item.slots[5] == null) {
					return;
				}
				Entity frames = (Entity) item.slots[5];
				short index = NodeUtil.getShortAt(0, item);
				NodeUtil.drawSheetFrame(getSpriteFrame(0, item), node, item.x, item.y, index, item.height, NodeUtil.getShortAt(1, item) != 0, NodeUtil.getShortAt(2, item) != 0, (Frame) frames);
				return;
			}
			case 74: {
				short[] b = NodeUtil.getBounds(item);
				short h = b[3];
				short[] sizeBounds = NodeUtil.getBounds(item);
				short w = sizeBounds[2];
				NodeUtil.drawRect((short) 0, (short) 0, w, h, true, 222, 222, 220, node);
				NodeUtil.drawRect((short) 3, (short) 3, (short) (w - 6), (short) (h - 6), true, 85, 143, 227, node);
				NodeUtil.drawRect((short) 4, (short) 5, (short) (w - 6 - 2), (short) (h - 6 - 6), true, 141, 191, 242, node);
				return;
			}
			case 83:
				NodeUtil.drawRect(item.x, item.y, NodeUtil.getShortAt(0, item), item.height, NodeUtil.getShortAt(1, item) != 0, ((short[]) item.slots[3])[0], ((short[]) item.slots[3])[1], ((short[]) item.slots[3])[2], node);
				return;
			case 104: {
				Node grid = (Node) item.slots[5];
				int cols = NodeUtil.countOf(grid);
				int rows = cellHeight(grid);
				int cells = getSize((Node) item.slots[5]);
				int last = cells - 1;
				int[][] layoutY = (int[][]) item.slots[7];
				int[][] layoutX = (int[][]) item.slots[6];
				// Screen origin of the cursor's cells, using the step 8x - 4y, 2x + 8y that all
				// tiles use.
				int offX = -41 + ((cols << 3) - (rows << 2) - NodeUtil.originX((Node) item.slots[4]));
				int offY = -141 + ((cols << 1) + (rows << 3) - getExtent((Node) item.slots[4]));
				Entity frames = (Entity) item.slots[3];
				int kindBase;
				if ((byte) grid.height == 0) {
					kindBase = 23;
				} else if (isSurrounded(grid)) {
					kindBase = 20;
				} else {
					kindBase = 21;
				}
				// first of the four edge frames; ground level keeps frame 0
				int frameBase = 0;
				// Edge frames are 0..3 on the ground, 12..15 for fill 21 and 4..7 otherwise. The
				// fill frame kindBase covers every cell unless it is 23.
				if ((byte) grid.height != 0) {
					if (kindBase == 21) {
						frameBase = 12;
					} else {
						frameBase = 4;
					}
				}
				for (int i = 0; i < cells; i++) {
					NodeUtil.drawSheetFrame(frameBase, node, (short) (offX + layoutX[i][last]), (short) (offY + layoutY[i][last]), (short) 0, (short) 0, false, false, (Frame) frames);
					NodeUtil.drawSheetFrame(frameBase + 1, node, (short) (offX + layoutX[last][i]), (short) (offY + layoutY[last][i]), (short) 0, (short) 0, false, false, (Frame) frames);
					NodeUtil.drawSheetFrame(frameBase + 2, node, (short) (offX + layoutX[i][0]), (short) (offY + layoutY[i][0]), (short) 0, (short) 0, false, false, (Frame) frames);
					NodeUtil.drawSheetFrame(frameBase + 3, node, (short) (offX + layoutX[0][i]), (short) (offY + layoutY[0][i]), (short) 0, (short) 0, false, false, (Frame) frames);
					if (kindBase != 23) {
						for (int j = 0; j < cells; j++) {
							NodeUtil.drawSheetFrame(kindBase, node, (short) (offX + layoutX[i][j]), (short) (offY + layoutY[i][j]), (short) 0, (short) 0, false, false, (Frame) frames);
						}
					}
				}
				return;
			}
			case 131: {
				Node root = (Node) item.slots[5];
				int rootX = NodeUtil.originX(root);
				int rootY = getExtent(root);
				Node mask = (Node) item.slots[9];
				short left = mask.x;
				short top = mask.y;
				short bottom = NodeUtil.rightOf(mask);
				short right = NodeUtil.bottomOf(mask);
				short w = NodeUtil.getShortAt(0, mask);
				short h = mask.height;
				NodeUtil.drawRect(left, top, w, h, true, 124, 138, 77, node);
				// The view's corners are projected back into cells with one cell of margin on each
				// side, then kept inside the map's 96 columns and 71 rows.
				int startX = (projectX(left + rootX, top + rootY, item) - 1);
				int startY = (projectY(bottom + rootX, rootY + top, item) - 1);
				int endX = (projectX(bottom + rootX, right + rootY, item) + 1);
				int endY = (projectY(left + rootX, right + rootY, item) + 1);
				if (startX < 0) {
					startX = 0;
				}
				if (endX > 95) {
					endX = 95;
				}
				if (startY < 0) {
					startY = 0;
				}
				if (endY > 70) {
					endY = 70;
				}
				// active cells first, the rest drawn over them
				for (int y = startY; y < endY; y++) {
					for (int x = startX; x < endX; x++) {
						if (NodeUtil.isActive(findNodeAt(x, y, (Node) item.slots[6]))) {
							drawObjectIcon(node, x, y, rootX, rootY, item);
						}
					}
				}
				for (int y = startY; y < endY; y++) {
					for (int x = startX; x < endX; x++) {
						if (!NodeUtil.isActive(findNodeAt(x, y, (Node) item.slots[6]))) {
							drawObjectIcon(node, x, y, rootX, rootY, item);
						}
					}
				}
				return;
			}
			case 134: {
				Anchor anchor = (Anchor) item.slots[3];
				if (anchor == null) {
					return;
				}
				if (NodeUtil.getShortAt(1, item) != 0 || NodeUtil.getShortAt(2, item) != 0) {
					drawTiled(anchor, anchor.x, anchor.y, (short) 0, (short) 0, (short) 0, (short) 0, anchor.x, anchor.y, item.x, item.y, NodeUtil.getShortAt(0, item), item.height, node);
					return;
				}
				NodeUtil.drawRegion(anchor, item.x, item.y, (short) 0, (short) 0, NodeUtil.getShortAt(0, item), item.height, node);
				return;
			}
			case 149: {
				Node mapNode = (Node) item.slots[5];
				Node src = (Node) ((Node) mapNode.slots[6]).slots[0];
				Node excluded = NodeUtil.headOf(NodeUtil.getParent(mapNode));
				while (src != null) {
					if (src != excluded) {
						NodeUtil.drawMapObject(node, src, item);
					}
					src = (Node) src.slots[0];
				}
				return;
			}
			case 168: {
				Node ctrl = (Node) item.slots[4];
				ObjectNode style = (ObjectNode) item.slots[3];
				if (!NodeUtil.isEmpty(ctrl)) {
					if (style == null) {
						return;
					}
					if (NodeUtil.getShortAt(1, item) != 0 && NodeUtil.getShortAt(4, item) > 1) {
						// multi-part text: draw only the parts that fall inside the target's visible rows
						short[] partLeft = (short[]) item.slots[5];
						short partCount = NodeUtil.getShortAt(4, item);
						short x = item.x;
						short y = item.y;
						short w = NodeUtil.getShortAt(0, item);
						short h = item.height;
						short index = NodeUtil.getShortAt(3, item);
						byte aspect = (byte) NodeUtil.getShortAt(2, item);
						short[] offsetValue = (short[]) item.slots[6];
						if (style == null) {
							return;
						}
						// Parts are stride apart: line height plus the style's spacing (state).
						int step = getLineHeight(style);
						int rowStep = step;
						int stride = step + style.state;
						short min = (short) (x + NodeUtil.getShortAt(1, node));
						short scrollY = NodeUtil.getShortAt(2, node);
						short stripTop = (short) (y + scrollY);
						int fitsHorizontally = (min >= node.x && ((short) (min + w - 1)) <= ((short) ((node.x + NodeUtil.getShortAt(0, node)) - 1))) ? 1 : 0;
						int targetTop = node.y;
						int targetBottom = (short) (node.y + node.height - 1);
						int drawTop = stripTop;
						int drawBottom = (short) (stripTop + h - 1);
						int startPartIndex = index;
						// Parts above the target's top are skipped. With line height 10 and
						// spacing 2 (stride 12), a top inset of 30 skips 1 + (30 - 10) / 12 = 2
						// parts.
						int topInset = targetTop - stripTop;
						if (topInset > 0) {
							drawTop += topInset;
							if (topInset > step) {
								startPartIndex += 1 + ((topInset - step) / stride);
								rowStep = stride;
							}
						}
						if (startPartIndex > partCount - 1) {
							return;
						}
						if (drawBottom > targetBottom) {
							drawBottom = targetBottom;
						}
						int partIndex = startPartIndex;
						int skipped = stride * (startPartIndex - index);
						int localTop = stripTop - NodeUtil.getShortAt(2, node) + skipped;
						int scanTop = drawTop - scrollY;
						int scanBottom = drawBottom - scrollY;
						int currentY = y + skipped;
						int nextY = currentY + rowStep;
						while (true) {
							// ctx state 1 marks a part that lies wholly within the visible rows
							// and horizontally inside the target. It is reset after the last part.
							int inside = (fitsHorizontally == 0 || currentY < scanTop || (nextY - 1) > scanBottom) ? 0 : 1;
							node.state = (short) inside;
							int segmentHeight = partLeft[partIndex + 1] - partLeft[partIndex];
							drawGlyphs(node, ctrl, (short) (x + computeDelta(aspect, w, offsetValue[partIndex])), (short) localTop, partLeft[partIndex], segmentHeight, style);
							localTop += stride;
							partIndex++;
							currentY = nextY;
							nextY += stride;
							// Stops after the last part or the first part below the visible rows.
							if (partIndex >= partCount || currentY > scanBottom) {
								node.state = 0;
								return;
							}
						}
					} else {
						short left = item.x;
						short top = item.y;
						short width = NodeUtil.getShortAt(0, item);
						short height = item.height;
						byte aspect = (byte) NodeUtil.getShortAt(2, item);
						int length = strLength((byte[]) ((Node) item.slots[4]).slots[0]);
						short size = ((short[]) item.slots[6])[0];
						if (((byte[]) ctrl.slots[0])[0] == 0) {
							return;
						}
						short drawX = (short) (left + NodeUtil.getShortAt(1, node));
						short drawY = (short) (top + NodeUtil.getShortAt(2, node));
						short targetLeft = node.x;
						short targetTop = node.y;
						short targetWidth = NodeUtil.getShortAt(0, node);
						short targetHeight = node.height;
						// A line wholly inside the target draws with state 1, and one partly
						// inside draws with state 0. One wholly outside is skipped.
						if (drawX >= targetLeft && drawY >= targetTop && ((short) (drawX + width - 1)) <= ((short) (targetLeft + targetWidth - 1)) && ((short) (drawY + height - 1)) <= ((short) (targetTop + targetHeight - 1))) {
							node.state = 1;
						} else {
							int overlaps = ((drawX + width) >= targetLeft && (drawY + height) >= targetTop && (targetLeft + targetWidth) >= drawX && (targetTop + targetHeight) >= drawY) ? 1 : 0;
							if (overlaps == 0) {
								return;
							}
						}
						drawGlyphs(node, ctrl, (short) (left + computeDelta(aspect, width, size)), top, 0, length, style);
						node.state = 0;
						return;
					}
				}
				return;
			}
			// Map view. Everything is redrawn when short 5 asks for it, the status node's state is
			// set, or the height of slot 17 changed since the last frame (short 8). Otherwise the
			// viewport is clipped to the union of the cursor's old bounds (short[] slot 18) and
			// its new ones, and its previous bounds are restored after drawing.
			case 174: {
				if (!isReady(item)) {
					return;
				}
				Node inputField = NodeUtil.getStatusNode(findNode(getCityRoot()));
				Node editStyle = (Node) item.slots[17];
				int oldHeight = editStyle.height;
				int changed = (oldHeight != NodeUtil.getShortAt(8, item) ? 1 : 0);
				NodeUtil.setShortAt(8, (short) oldHeight, item);
				boolean needsRedraw = NodeUtil.getShortAt(5, item) != 0 || inputField.state != 0 || changed != 0;
				NodeUtil.setShortAt(5, (short) 0, item);
				inputField.state = 0;
				Node box = (Node) item.slots[9];
				Node grid = (Node) box.slots[5];
				int cols = NodeUtil.countOf(grid);
				int rows = cellHeight(grid);
				int cells = getSize((Node) box.slots[5]);
				int last = cells - 1;
				int[][] layoutY = (int[][]) box.slots[7];
				int[][] layoutX = (int[][]) box.slots[6];
				int offX = -41 + ((cols << 3) - (rows << 2) - NodeUtil.originX((Node) box.slots[4]));
				int offY = -141 + ((cols << 1) + (rows << 3) - getExtent((Node) box.slots[4]));
				Frame frames = (Frame) box.slots[3];
				// Corners of the cursor outline, from the cursor's layout with the same -41 and
				// -141 origin the cursor item (104) draws with.
				short rectLeft = (short) ((offX + layoutX[last][0]) + frameOffsetX(2, frames));
				short rectTop = (short) ((offY + layoutY[last][last]) + NodeUtil.frameValue(1, frames));
				int rectRight = (offX + layoutX[0][last]) + frameOffsetX(0, frames);
				short rectBottom = (short) ((offY + layoutY[0][0]) + NodeUtil.frameValue(3, frames));
				short[] bounds = NodeUtil.normalizeRect(makeShortArray(rectLeft, rectTop, (short) (rectRight + frames.data[2] - rectLeft), (short) ((rectBottom + frameHeight(3, frames)) - rectTop)));
				Node selector = NodeUtil.headOf((Node) item.slots[9]);
				if (selector != null) {
					// grow the bounds to also cover the selected cell
					Node selected = (Node) item.slots[8];
					int selectedRootX = NodeUtil.originX((Node) selected.slots[4]);
					int selectedRootY = getExtent((Node) selected.slots[4]);
					Frame[] selectedFrames = (Frame[]) ((Node) selected.slots[3]).slots[1];
					Frame selectedFrame = selectedFrames[selector.x];
					int selectedPad = frameOffsetX(0, selectedFrame);
					int selectedX = (selector.state << 3) - (selector.height << 2) - selectedRootX + selectedPad - 41;
					int selectedY = -141 + ((selector.state << 1) + (selector.height << 3) - selectedRootY + NodeUtil.frameValue(0, selectedFrame));
					short[] combined = NodeUtil.normalizeRect(makeShortArray((short) selectedX, (short) selectedY, selectedFrame.data[2], frameHeight(0, selectedFrame)));
					short minLeft = bounds[0];
					short minTop = bounds[1];
					short maxRight = (short) (bounds[0] + bounds[2]);
					short maxBottom = (short) (bounds[1] + bounds[3]);
					short selLeft = combined[0];
					short selTop = combined[1];
					short selRight = (short) (combined[0] + combined[2]);
					short selBottom = (short) (combined[1] + combined[3]);
					if (minLeft >= selLeft) {
						minLeft = selLeft;
					}
					if (minTop >= selTop) {
						minTop = selTop;
					} else {
						selTop = minTop;
					}
					if (maxRight > selRight) {
						selRight = maxRight;
					}
					short unionRight = selRight;
					short unionBottom = maxBottom > selBottom ? maxBottom : selBottom;
					copyShorts(makeShortArray(minLeft, selTop, (short) (unionRight - minLeft), (short) (unionBottom - selTop)), bounds);
				}
				short[] currentBounds = NodeUtil.normalizeRect(bounds);
				short[] previousBounds = NodeUtil.normalizeRect(NodeUtil.getBounds((Node) item.slots[17]));
				// Dirty drawing: only the area the cursor left or entered is repainted.
				if (!needsRedraw) {
					// redraw only the union of the old and new bounds, clipped to the view
					Node viewport = (Node) item.slots[17];
					short[] oldBounds = (short[]) item.slots[18];
					short viewLeft = viewport.x;
					short viewTop = viewport.y;
					short viewWidth = NodeUtil.getShortAt(0, viewport);
					short viewHeight = viewport.height;
					short clipLeft = oldBounds[0];
					if (currentBounds[0] < oldBounds[0]) {
						clipLeft = currentBounds[0];
					}
					short clipTop = oldBounds[1];
					if (currentBounds[1] < oldBounds[1]) {
						clipTop = currentBounds[1];
					}
					short currentRight = (short) (currentBounds[0] + currentBounds[2]);
					short oldRight = (short) (oldBounds[0] + oldBounds[2]);
					short unionRight = currentRight > oldRight ? currentRight : oldRight;
					short currentBottom = (short) (currentBounds[1] + currentBounds[3]);
					short oldBottom = (short) (oldBounds[1] + oldBounds[3]);
					short unionBottom = currentBottom > oldBottom ? currentBottom : oldBottom;
					int viewRight = viewLeft + viewWidth;
					int clipRight = clipLeft + (short) (unionRight - clipLeft);
					int viewBottom = viewTop + viewHeight;
					int clipBottom = clipTop + (short) (unionBottom - clipTop);
					if (viewLeft > clipLeft) {
						clipLeft = viewLeft;
					}
					if (viewTop > clipTop) {
						clipTop = viewTop;
					}
					if (viewRight < clipRight) {
						clipRight = viewRight;
					}
					if (viewBottom < clipBottom) {
						clipBottom = viewBottom;
					}
					short clipWidth = (short) (clipRight - clipLeft);
					short clipHeight = (short) (clipBottom - clipTop);
					short[] clip;
					// An empty union, with the cursor unchanged or off the view, falls back to the
					// whole viewport.
					if (clipWidth > 0 && clipHeight > 0) {
						clip = makeShortArray(clipLeft, clipTop, clipWidth, clipHeight);
					} else {
						clip = makeShortArray(viewLeft, viewTop, viewWidth, viewHeight);
					}
					applyBounds(clip, viewport);
				}
				copyShorts(currentBounds, (short[]) item.slots[18]);
				Node redrawSource = (Node) item.slots[17];
				short targetLeft = redrawSource.x;
				short targetTop = redrawSource.y;
				short targetWidth = NodeUtil.getShortAt(0, redrawSource);
				setOffset(targetLeft, targetTop, targetWidth, redrawSource.height, node);
				refreshArea(node);
				drawItem(node, (Node) item.slots[10]);
				drawItem(node, (Node) item.slots[8]);
				drawItem(node, (Node) item.slots[9]);
				Node activeSelector = NodeUtil.headOf((Node) item.slots[9]);
				if (activeSelector != null) {
					NodeUtil.drawMapObject(node, activeSelector, (Node) item.slots[8]);
				}
				// Back to the full region, 0,0 and 128 x 149, before the children draw.
				setOffset((short) 0, (short) 0, (short) 128, (short) 149, node);
				if (!needsRedraw) {
					applyBounds(previousBounds, (Node) item.slots[17]);
				}
				drawChildren(node, item);
				return;
			}
			default:
				drawChildren(node, item);
				return;
		}
	}


    /**
     * Rule handling for a screen. Events -128..-125 and -123 first link the rules (slot 2, count
     * int 0) and root slot 17 under node. For -122..-120 a nonzero int 4 gives false; otherwise
     * keys feed the code entry in root slot 12 while its state is on, then go to the rules, and
     * the result is true.
     */
    private static boolean processCommand(Node node, int action, int extra, Node rules) {
        if (action == -127 || action == -126 || action == -128 || action == -125 || action == -123) {
            int idx = 0;
            for (idx = 0; idx < NodeUtil.getIntAt(0, rules); idx++) {
                NodeUtil.linkChild(node, ((Node[]) rules.slots[2])[idx]);
            }
            NodeUtil.linkChild(node, (Node) getCityRoot().slots[17]);
        }
        if (!isReady(rules)) {
            return false;
        }
        switch (action) {
            case -127: {
                switch (rules.type) {
                    case 2: {
                        boolean matched = false;
                        int i = (byte) NodeUtil.getIntAt(2, node);
                        if (i == -1) {
                            Node draft = (Node) ((Node) rules.slots[12]).slots[4];
                            Node save = stringToNode("");
                            NodeUtil.copyText(save, (Node) draft.slots[2]);
                            NodeUtil.clearChildren((Node) draft.slots[1]);
                            Node data = NodeUtil.childAt(1, node);
                            Node tempCars = (Node) data.slots[7];
                            setActive(extra == 1, tempCars);
                            Node tempCars2 = (Node) data.slots[8];
                            setActive(extra == 1, tempCars2);
                            Node handler = (Node) getCityRoot().slots[17];
                            Node restored = NodeUtil.resolveRef(NodeUtil.getLoadedObject(2, data), data);
                            NodeUtil.linkChild(restored, handler);
                            matched = true;
                        } else if (i == 0) {
                            NodeUtil.copyText((Node) NodeUtil.getLoadedObject(6, (Node) rules.slots[4]), (Node) ((Node) rules.slots[12]).slots[4]);
                        }
                        return matched;
                    }
                    case 169: {
                        boolean matched = false;
                        if (extra == 1) {
                            selectDefault(rules);
                            matched = true;
                        }
                        return matched;
                    }
                }
                return false;
            }
            case -125: {
                boolean matched = false;
                if (extra == 0) {
                    matched = handleRecord((byte) NodeUtil.getIntAt(8, node), rules);
                }
                return matched;
            }
            case -122: // fall through
            case -121: // fall through
            case -120: {
                if (NodeUtil.getIntAt(4, rules) != 0) {
                    return false;
                }
                // -122 needs an exact code match and -121 also accepts rules with code -1. -120
                // skips the rule itself and offers the key only to its children.
                boolean exactMode = (action == -122);
                boolean matched = false;
                if (action != -120) {
                    Node counter = (Node) getCityRoot().slots[12];
                    if (!exactMode) {
                        if (counter.state != 0) {
                            NodeUtil.setInt(2, 0, counter);
                            int ok = 1;
                            // digit keys are appended to the input sequence and compared with each reward code
                            if (extra >= 7 && extra <= 16) {
                                // Keys 7..16 are the digits 0..9, as toGameAction numbers them.
                                // Each digit is stored, and every reward in root slot 13 (code
                                // int[] slot 1, code length int 0, argument digits int 1) is
                                // compared on the digits entered so far.
                                int count = 0;
                                int[] seq = (int[]) counter.slots[2];
                                count = NodeUtil.getIntAt(3, counter);
                                NodeUtil.setInt(3, count + 1, counter);
                                seq[count] = extra;
                                Node[] rewards = (Node[]) getCityRoot().slots[13];
                                for (int j = 0; j < 7; j++) {
                                    Node r;
                                    if ((r = rewards[(byte) j]) != null) {
                                        int[] entered = (int[]) counter.slots[2];
                                        int enteredLength = NodeUtil.getIntAt(3, counter);
                                        int[] cheatCode = (int[]) r.slots[1];
                                        int codeLength = NodeUtil.getIntAt(0, r);
                                        int argDigits = NodeUtil.getIntAt(1, r);
                                        int end = (enteredLength < codeLength ? enteredLength : codeLength);
                                        int eq = 1;
                                        for (int k = 0; k < end; k++) {
                                            if (entered[k] != cheatCode[k]) {
                                                eq = 0;
                                                break;
                                            }
                                        }
                                        // A full match needs the code followed by exactly int 1
                                        // more digits. A prefix match only keeps the history.
                                        if (eq == 1 && enteredLength == codeLength + argDigits) {
                                            eq = 2;
                                        }
                                        if (eq == 2) {
                                            // Entering the code of an active reward again resets
                                            // it. Otherwise the reward runs with its argument.
                                            if (r.state != 0) {
                                                resetState(r);
                                            } else {
                                                int argument = 0;
                                                int base = NodeUtil.getIntAt(3, counter);
                                                int tail = NodeUtil.getIntAt(1, r);
                                                // The argument comes from the last int 1 digits:
                                                // digits 2 then 5 give 25.
                                                for (int k = tail - 1; k >= 0; k--) {
                                                    int v = entered[base - 1 - k];
                                                    int digit = (v >= 7 && v <= 16) ? (v - 7) : -1;
                                                    argument = argument * 10 + digit;
                                                }
                                                switch (r.type) {
                                                    case 120:
                                                        Node game = getCityRoot();
                                                        // Arguments 0..4 pick a mode from the byte list of
                                                        // root slot 19, mark the settings to be saved and
                                                        // relink the top screen (-101).
                                                        if (argument < 5) {
                                                            Node spawn = findOrCreate(game);
                                                            NodeUtil.setMode(((byte[]) ((Node) game.slots[19]).slots[0])[argument], (Node) getCityRoot().slots[19]);
                                                            spawn.height = 1;
                                                            handleKey(-101, (Node) game.slots[14]);
                                                        }
                                                        break;
                                                    case 21:
                                                        if (isValid(cityOf(getCityRoot()))) {
                                                            Node stats = NodeUtil.getTarget(cityOf(getCityRoot()));
                                                            byte cheatKind = NodeUtil.getKind(r);
                                                            switch (cheatKind) {
                                                                case 0:
                                                                    NodeUtil.setLimit(20000, stats);
                                                                    break;
                                                                case 1: // fall through
                                                                case 2: {
                                                                    // The tens digit picks the value, and the units
                                                                    // digit times 5 is the amount, negated for kind 2.
                                                                    // Argument 23 adds 15 to value 2.
                                                                    int attr = argument / 10;
                                                                    int delta = (argument % 10) * 5;
                                                                    if (cheatKind == 2) {
                                                                        delta = -delta;
                                                                    }
                                                                    if (attr < 5) {
                                                                        if (delta != 0) {
                                                                            NodeUtil.addToCounter((byte) attr, delta, NodeUtil.getStats(stats));
                                                                        } else {
                                                                            NodeUtil.resetCounter((byte) attr, NodeUtil.getStats(stats));
                                                                        }
                                                                    } else {
                                                                        // Values 5 and up are 16.16 fractions in the
                                                                        // sub-node. delta * 2^32 / 6553600 equals delta *
                                                                        // 65536 / 100, so 10 gives 6553.
                                                                        attr -= 5;
                                                                        Node war = NodeUtil.getSub(stats);
                                                                        if (delta != 0) {
                                                                            NodeUtil.addToCounter((byte) attr,
                                                                                    (int) (((long) (delta << 16) << 16) / 6553600), war);
                                                                        } else {
                                                                            NodeUtil.resetCounter((byte) attr, war);
                                                                        }
                                                                    }
                                                                    break;
                                                                }
                                                                case 3: {
                                                                    Node av = (Node) stats.slots[5];
                                                                    int raw = argument;
                                                                    int lo = 0, hi = 0;
                                                                    // Maps 0..99 onto -100..100, rounded: 0 gives -100,
                                                                    // 50 gives 1, and 99 gives 100.
                                                                    lo = (raw * 200 + 49) / 99;
                                                                    NodeUtil.setInt(1, -100 + lo, av);
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        break;
                                                    default:
                                                        r.state = 1;
                                                        break;
                                                }
                                            }
                                            NodeUtil.clearHistory(counter);
                                            ok = 0;
                                            break;
                                        } else if (eq == 1) {
                                            ok = 0;
                                        }
                                    }
                                }
                            }
                            // The history is cleared when no reward even matches as a prefix.
                            if (ok != 0) {
                                NodeUtil.clearHistory(counter);
                            }
                            matched = true;
                        } else if (extra == 7 && NodeUtil.getIntAt(0, counter) == 0) {
                            NodeUtil.setInt(0, extra, counter);
                            NodeUtil.setInt(1, 0, counter);
                            addIfAbsent((Node) counter.slots[1]);
                        }
                    } else {
                        NodeUtil.setInt(0, 0, counter);
                    }
                }
                if (!matched) {
                    if (exactMode) {
                        matched = matchesEvent(extra, rules);
                    } else {
                        if (action == -120) {
                            matched = false;
                        } else {
                            matched = handleAction(extra, rules);
                        }
                    }
                }
                if (!matched) {
                    for (int i = 0; i < NodeUtil.getIntAt(0, rules); i++) {
                        if (matched) break;
                        if (exactMode) {
                            matched = matchesEvent(extra, ((Node[]) rules.slots[2])[i]);
                        } else {
                            matched = handleAction(extra, ((Node[]) rules.slots[2])[i]);
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    private static void normalize(Node node) {
        switch (node.type) {
            // Model day. int 1 counts the days of a 15-day cycle. Day 5 runs event step 1 and day
            // 10 step 2. Day 15 ends the cycle (advanceMonth, or resetList for type 15) and clears
            // ints 1 and 3.
            case 65: {
                NodeUtil.setInt(1, NodeUtil.getIntAt(1, node) + 1, node);
                NodeUtil.sortByMood(NodeUtil.getPopulation(node));
                normalize((Node) node.slots[3]);
                normalize(NodeUtil.getPopulation(node));
                Node square = (Node) NodeUtil.getPopulation(node).slots[1];
                int untiled = ((square).type == 43) ? NodeUtil.getHeight(square) : NodeUtil.getWidth(square);
                NodeUtil.setLimit(untiled, node);
                restartHouseholdPass(NodeUtil.getPopulation(node));
                if (NodeUtil.getIntAt(1, node) == 5) {
                    stepState((byte) 1, node);
                }
                if (NodeUtil.getIntAt(1, node) == 10) {
                    stepState((byte) 2, node);
                }
                if (NodeUtil.getIntAt(1, node) >= 15) {
                    if (node.type == 15) {
                        NodeUtil.resetList(node);
                    } else {
                        advanceMonth(node);
                    }
                    NodeUtil.setInt(1, 0, node);
                    NodeUtil.setInt(3, 0, node);
                }
                break;
            }
            // Population manager: slot 0 is the building registry (three groups), slot 1 the
            // households.
            case 171: {
                normalize((Node) node.slots[1]);
                Node orch = (Node) node.slots[0];
                if (orch.type != 43) { // the registry keeps its groups
                    updateLayout(orch);
                }
                boolean connected = NodeUtil.validate((Node) node.slots[1]);
                int generated = 0;
                if (connected) {
                    int existing = countActive((Node) node.slots[1]);
                    Node availSlots = (Node) node.slots[0];
                    int available = 0;
                    for (int i = 0; i < ((short[]) availSlots.slots[4])[0]; i++) {
                        Node ns = ((Node[][]) availSlots.slots[3])[0][i];
                        int av = NodeUtil.isOccupied(ns) ? (NodeUtil.getCapacity(ns) - countActive(ns)) : 0;
                        available += av;
                    }
                    // Room is the free places in built houses (group 0), but the total never
                    // exceeds 500 citizens.
                    int room = available;
                    if (500 - existing < available) {
                        room = 500 - existing;
                    }
                    int maxDeploy = room;
                    int prob = 100;
                    // Below 20 citizens, the city fills up toward 20 with certainty as far as room
                    // allows. From 20 on, each free place is rolled against prob = 20 + job share
                    // (at most 10) + strength / 500 - unhappiness. Share 10, strength 2500 and
                    // mood 60 give 20 + 10 + 5 - 40 = -5, so nobody arrives.
                    if (existing >= 20) {
                        Node armyRegistry = (Node) node.slots[0];
                        int availArmy = 0;
                        for (int i = 0; i < ((short[]) armyRegistry.slots[4])[2]; i++) {
                            Node ns = ((Node[][]) armyRegistry.slots[3])[2][i];
                            int av = NodeUtil.isOccupied(ns) ? (NodeUtil.getCapacity(ns) - countActive(ns)) : 0;
                            availArmy += av;
                        }
                        Node households = (Node) node.slots[1];
                        int jobless = 0;
                        for (int i = 0; i < NodeUtil.getIntAt(3, households); i++) {
                            boolean hasJob = ((RenderState[]) households.slots[1])[i].jobNode != null;
                            if (!hasJob) {
                                jobless++;
                            }
                        }
                        // Free places in group 2 less the jobless, as a percentage of the
                        // population. It is capped at 10 but has no lower bound.
                        int slotPct = (availArmy - jobless) * 100 / existing;
                        if (slotPct >= 10) {
                            slotPct = 10;
                        }
                        int mood = computeMetric((byte) 3, (Node) node.slots[1]);
                        int unhappiness = 100 - mood;
                        Node targetNode = NodeUtil.getStats(node);
                        int strength = 0;
                        strength += getClampedValue((byte) 0, targetNode) * 2;
                        strength += getClampedValue((byte) 1, targetNode) * 2;
                        strength += getClampedValue((byte) 2, targetNode) * 2;
                        strength += getClampedValue((byte) 4, targetNode) * 2;
                        strength += getClampedValue((byte) 3, targetNode) * 2;
                        prob = 20 + slotPct + (strength / 500) - unhappiness;
                    } else if (room >= 20 - existing) {
                        maxDeploy = 20 - existing;
                    }
                    int roll = 0;
                    int deployed = 0;
                    for (int v = 0; v < maxDeploy; v++) {
                        deployed = 0;
                        if (prob > 0) {
                            roll = randomBetween((short) 1, (short) 100);
                            deployed = roll <= prob ? 1 : 0;
                        }
                        if (deployed != 0) {
                            generated++;
                        }
                    }
                }
                if (generated > 0) {
                    Node households = (Node) node.slots[1];
                    spawnCitizens(generated, households);
                    NodeUtil.validate(households);
                    boolean placed = true;
                    int j = 0;
                    // The job search stops at the first household left without a job.
                    for (j = 0; j < NodeUtil.getIntAt(3, households); j++) {
                        if (!placed) {
                            break;
                        }
                        placed = findCandidate(((RenderState[]) households.slots[1])[j]);
                    }
                }
                Node registry = (Node) node.slots[0];
                for (int i = 0; i < 3; i++) {
                    int j = 0;
                    while (j < ((short[]) registry.slots[4])[i]) {
                        Node soldier = ((Node[][]) registry.slots[3])[i][j];
                        normalize(soldier);
                        byte deadState = 3;
                        // Buildings marked gone (y 3) leave the registry and take every map object
                        // covering their tile with them.
                        if (deadState == (byte) soldier.y) {
                            removeFromSlot(soldier, registry);
                            Node cityRoot = getCityRoot();
                            short tileX = soldier.state;
                            short tileY = soldier.height;
                            Node stateNode = (Node) ((Node) NodeUtil.mapOf(cityOf(cityRoot)).slots[6]).slots[0];
                            Node next = null;
                            while (stateNode != null) {
                                if (contains((int) tileX, (int) tileY, stateNode)) {
                                    next = (Node) stateNode.slots[0];
                                    unlink(stateNode);
                                    NodeUtil.getStatusNode(cityOf(cityRoot)).state = 1; // the map view redraws whole
                                    stateNode = next;
                                } else {
                                    stateNode = (Node) stateNode.slots[0];
                                }
                            }
                            // the removed soldier's slot now holds the next one
                            continue;
                        }
                        j++;
                    }
                }
                break;
            }
            // Events: the running one (slot 2) is dropped once its days (int 0) reach its length
            // (int 1).
            case 150:
                if ((Node) node.slots[2] != null) {
                    normalize((Node) node.slots[2]);
                    if (NodeUtil.getIntAt(0, (Node) node.slots[2]) >= NodeUtil.getIntAt(1, (Node) node.slots[2])) {
                        node.slots[2] = null;
                    }
                }
                break;
            // Finishes the day's household pass; 65536 is the whole remainder in 16.16.
            case 49:
                if (NodeUtil.getIntAt(0, node) < NodeUtil.getIntAt(3, node)) {
                    updateHouseholds(65536, node);
                }
                break;
            // Running event. int 0 counts its days up to int 1. The value named by state (6 =
            // none) gains int 2 each day and loses int 3 at the end. Until the end, int 5 moves
            // each day from int 4 into the sub-node; at the end the rest of int 4 goes.
            case 123: {
                Node specialNode = NodeUtil.getTarget(cityOf(getCityRoot()));
                Node civ_civ = NodeUtil.getSub(specialNode);
                NodeUtil.setInt(0, NodeUtil.getIntAt(0, node) + 1, node);
                int amount = 6 != (byte) node.state ? NodeUtil.getIntAt(2, node) : 0;
                if (amount != 0) {
                    Node stats = NodeUtil.getStats(specialNode);
                    int targetAmount = NodeUtil.getIntAt(2, node);
                    addToCounter((byte) node.state, targetAmount, stats);
                }
                if (NodeUtil.getIntAt(0, node) >= NodeUtil.getIntAt(1, node)) {
                    NodeUtil.addAmount(NodeUtil.getIntAt(4, node), civ_civ);
                    amount = 6 != (byte) node.state ? NodeUtil.getIntAt(3, node) : 0;
                    if (amount != 0) {
                        Node stats = NodeUtil.getStats(specialNode);
                        int targetAmount = NodeUtil.getIntAt(3, node);
                        addToCounter((byte) node.state, -targetAmount, stats);
                    }
                } else {
                    NodeUtil.setInt(4, NodeUtil.getIntAt(4, node) - NodeUtil.getIntAt(5, node), node);
                    NodeUtil.addAmount(NodeUtil.getIntAt(5, node), civ_civ);
                }
                break;
            }
            // Buildings. Byte 0 of int 0 is the age in days, counted while active or under
            // construction (y 1). Construction completes once the age reaches a roll of 0..2, so
            // within 0 to 2 days. An active building is marked gone (stage 3) at age 45.
            default: {
                if (NodeUtil.isActive(node) || 1 == (byte) node.y) {
                    NodeUtil.setEntry(0, (byte) (getByteShift(0, node) + 1), node);
                }
                Node city = NodeUtil.getTarget(cityOf(getCityRoot()));
                if (1 == (byte) node.y && getByteShift(0, node) >= randomBetween((short) 0, (short) 2)) {
                    short tileX = node.state;
                    tryPlaceBuilding(tileX, node.height, city); // built
                }
                if (NodeUtil.isActive(node) && 45 <= getByteShift(0, node)) {
                    changeStage((byte) 3, node);
                }
                break;
            }
        }
    }

    // Reader of the city record: the mirror of writeNode (record cursor rewound first by the caller for 141).
    public static void readNode(Node in, Node node) {
        switch (node.type) {
            case 43: {
                node.slots[3] = new Node[3][200];
                node.slots[4] = new short[3];
                int read = 0;
                for (int i = 0; i < 3; i++) {
                    short n = readShort(in);
                    for (int j = 0; j < n; j++, read++) {
                        Node b = new Node(20);
                        readNode(in, b);
                        NodeUtil.addBuilding(b, i, node);
                        ((short[]) node.slots[4])[i]++;
                    }
                }
                // Each building record is 6 bytes (the default case), so the registry always spans
                // 200 records, 1200 bytes, however many were written.
                for (int k = read * 6; k < 1200; k++) {
                    readNextByte(in); // padding to 200 buildings
                }
                return;
            }
            case 49: {
                int count = readShort(in);
                ((int[]) node.slots[3])[2] = readShort(in);
                ((int[]) node.slots[3])[3] = readShort(in);
                int homeless = 0;
                for (int i = 0; i < 7; i++) {
                    // Only the last of the seven category counts is kept, category 6. int 4
                    // therefore gets the citizens with a home.
                    homeless = readShort(in); // citizens per home category (6 = none)
                }
                NodeUtil.setInt(3, 0, node); // the households come again with 171
                spawnCitizens(count, node);
                NodeUtil.setInt(4, count - homeless, node);
                return;
            }
            case 65:
                NodeUtil.setInt(0, NodeUtil.readInt(in), node);
                NodeUtil.setInt(1, readNextByte(in), node);
                NodeUtil.setInt(2, NodeUtil.readInt(in), node);
                node.x = readNextByte(in);
                readNode(in, (Node) node.slots[1]);
                readNode(in, NodeUtil.getPopulation(node));
                readNode(in, (Node) node.slots[3]);
                readNode(in, (Node) node.slots[2]);
                return;
            case 150:
                if (readNextByte(in) != 0) {
                    node.slots[2] = new Node(123);
                    readNode(in, (Node) node.slots[2]);
                } else {
                    for (int i = 0; i < 10; i++) {
                        readNextByte(in);
                    }
                }
                ((byte[]) node.slots[1])[0] = readNextByte(in);
                node.height = readNextByte(in);
                node.x = readNextByte(in);
                NodeUtil.setInt(1, readNextByte(in), node);
                node.state = readNextByte(in);
                NodeUtil.setInt(0, readNextByte(in), node);
                return;
            case 123:
                node.height = readNextByte(in);
                NodeUtil.setInt(4, readShort(in), node);
                NodeUtil.setInt(5, readShort(in), node);
                node.state = readNextByte(in);
                NodeUtil.setInt(2, readNextByte(in), node);
                NodeUtil.setInt(3, readNextByte(in), node);
                NodeUtil.setInt(1, readNextByte(in), node);
                NodeUtil.setInt(0, readNextByte(in), node);
                return;
            case 171:
                readNode(in, (Node) node.slots[0]);
                readNode(in, (Node) node.slots[1]);
                for (int i = 0; i < NodeUtil.getIntAt(4, (Node) node.slots[1]); i++) {
                    findHome(((RenderState[]) ((Node) node.slots[1]).slots[1])[i]); // rehoused
                }
                return;
            default:
                node.state = readNextByte(in);
                node.height = readNextByte(in);
                NodeUtil.setEntry(1, readNextByte(in), node);
                node.x = readNextByte(in);
                node.y = readNextByte(in);
                NodeUtil.setEntry(0, readNextByte(in), node);
                return;
        }
    }

    /**
     * Writes a node in the layout readNode reads back, in the same order. Any change here must be
     * matched there.
     */
    public static void writeNode(Node out, Node node) {
        switch (node.type) {
            case 15: {
                NodeUtil.appendCompactShort((short) NodeUtil.getIntAt(1, node), out);
                appendByte((byte) node.height, out);
                int wasFlipped = 0;
                if (node.state != 0) {
                    wasFlipped = 1;
                }
                appendByte((byte) wasFlipped, out);
                appendByte((byte) NodeUtil.getIntAt(0, node), out);
                return;
            }
            case 33: // fall through
            case 38:
                appendByte((byte) node.state, out);
                appendByte((byte) node.height, out);
                return;
            case 43: {
                int written = 0;
                for (int i = 0; i < 3; i++) {
                    byte group = (byte) i;
                    short size = ((short[]) node.slots[4])[group];
                    int alive = 0;
                    for (int j = 0; j < size; j++) {
                        if ((byte) ((Node[][]) node.slots[3])[group][j].y != 3) {
                            alive++;
                        }
                    }
                    NodeUtil.appendCompactShort((short) alive, out);
                    int count = 0;
                    short soldierCount = ((short[]) node.slots[4])[i];
                    for (int j = 0; j < soldierCount; j++) {
                        Node soldier;
                        if ((byte) (soldier = ((Node[][]) node.slots[3])[i][j]).y != 3) {
                            writeNode(out, soldier);
                            count++;
                        }
                    }
                    written += count;
                }
                // pad to a fixed record count
                for (; written < 200; written++) {
                    // Each padding record is the 6 bytes of one building, so the reader can always
                    // skip up to 1200 bytes.
                    for (int j = 0; j < 6; j++) {
                        appendByte((byte) 0, out);
                    }
                }
                return;
            }
            case 49:
                NodeUtil.appendCompactShort((short) NodeUtil.getIntAt(3, node), out);
                NodeUtil.appendCompactShort((short) ((int[]) node.slots[3])[2], out);
                NodeUtil.appendCompactShort((short) ((int[]) node.slots[3])[3], out);
                for (int i = 0; i < 7; i++) {
                    byte category = (byte) i;
                    int count = 0;
                    for (int j = 0; j < NodeUtil.getIntAt(3, node); j++) {
                        if (NodeUtil.categoryOf(((RenderState[]) node.slots[1])[j].homeNode) == category) {
                            count++;
                        }
                    }
                    NodeUtil.appendCompactShort((short) count, out);
                }
                return;
            case 65:
                NodeUtil.appendInt(NodeUtil.getIntAt(0, node), out);
                appendByte((byte) NodeUtil.getIntAt(1, node), out);
                NodeUtil.appendInt(NodeUtil.getIntAt(2, node), out);
                appendByte((byte) node.x, out);
                writeNode(out, (Node) node.slots[1]);
                writeNode(out, NodeUtil.getPopulation(node));
                writeNode(out, (Node) node.slots[3]);
                writeNode(out, (Node) node.slots[2]);
                return;
            case 72: {
                // Settings are written only when marked changed (height). Writing clears the mark
                // and flags the record as holding data, rewound.
                if (node.height == 0) {
                    return;
                }
                Node session = (Node) getCityRoot().slots[20];
                int soundOn = NodeUtil.hasFlag(0, session) ? 1 : 0;
                short languageChosen = node.state;
                if (soundOn != 0) {
                    appendByte((byte) 1, out);
                } else {
                    appendByte((byte) 0, out);
                }
                if (isVibrationOn(session)) {
                    appendByte((byte) 1, out);
                } else {
                    appendByte((byte) 0, out);
                }
                int settingsState = NodeUtil.getLanguageCode((Node) getCityRoot().slots[19]);
                NodeUtil.appendInt(settingsState, out);
                if (languageChosen != 0) {
                    appendByte((byte) 1, out);
                } else {
                    appendByte((byte) 0, out);
                }
                node.height = 0;
                updateDirtyFlags(true, out);
                return;
            }
            case 91:
                for (int i = 0; i < 5; i++) {
                    NodeUtil.appendCompactShort((short) ((int[]) node.slots[5])[i], out);
                }
                return;
            case 123:
                appendByte((byte) node.height, out);
                NodeUtil.appendCompactShort((short) NodeUtil.getIntAt(4, node), out);
                NodeUtil.appendCompactShort((short) NodeUtil.getIntAt(5, node), out);
                appendByte((byte) node.state, out);
                appendByte((byte) NodeUtil.getIntAt(2, node), out);
                appendByte((byte) NodeUtil.getIntAt(3, node), out);
                appendByte((byte) NodeUtil.getIntAt(1, node), out);
                appendByte((byte) NodeUtil.getIntAt(0, node), out);
                return;
            case 141: {
                if (1 != NodeUtil.getIntAt(1, node)) {
                    NodeUtil.setInt(1, 1, node);
                }
                // Records are copied raw: a flag byte for data, then int 0 bytes from the start of
                // the buffer. State 0 afterwards marks them as written.
                seekTo(0, node);
                int didWrite = node.height != 0 ? 1 : 0;
                appendByte((byte) didWrite, out);
                byte[] assetRef = (byte[]) node.slots[1];
                NodeUtil.setBytes(assetRef, NodeUtil.getIntAt(0, node), out);
                node.state = 0;
                return;
            }
            case 150: {
                boolean hasChildNode = (Node) node.slots[2] != null;
                if (hasChildNode) {
                    appendByte((byte) 1, out);
                } else {
                    appendByte((byte) 0, out);
                }
                if (hasChildNode) {
                    writeNode(out, (Node) node.slots[2]);
                } else {
                    for (int i = 0; i < 10; i++) {
                        appendByte((byte) 0, out);
                    }
                }
                for (int i = 0; i < 1; i++) {
                    appendByte(((byte[]) node.slots[1])[0], out);
                }
                appendByte((byte) node.height, out);
                appendByte((byte) node.x, out);
                appendByte((byte) NodeUtil.getIntAt(1, node), out);
                if (node.state != 0) {
                    appendByte((byte) 1, out);
                } else {
                    appendByte((byte) 0, out);
                }
                appendByte((byte) NodeUtil.getIntAt(0, node), out);
                return;
            }
            case 171:
                writeNode(out, (Node) node.slots[0]);
                writeNode(out, (Node) node.slots[1]);
                return;
            default:
                // Six bytes: state, height, byte 1 of int 0, x, y, byte 0 of int 0, each cut to a
                // byte.
                appendByte((byte) node.state, out);
                appendByte((byte) node.height, out);
                appendByte(getByteShift(1, node), out);
                appendByte((byte) node.x, out);
                appendByte((byte) node.y, out);
                appendByte(getByteShift(0, node), out);
                return;
        }
    }






    private static void updateHouseholds(int timeSlot, Node node)   {

        int householdCount = NodeUtil.getIntAt(3, node);

        // On the first pass a share of the households is marked sick, starting at a random one.
        if (node.state == 0) {
            node.state = 1;
            Node root = getCityRoot();
            int cap = NodeUtil.getIntAt(3, node);
            int empty = CitizenSimulator.getEmptyPercent((byte) 4, NodeUtil.getStats(NodeUtil.getSourceNode(getEntryNode(root))));
            // The sick share is value 4's empty percentage of the households, capped at all of
            // them. 25 per cent of 8 gives 2. They are marked on consecutive households from a
            // random one, wrapping at the end.
            int sick = (empty * cap) / 100;
            boolean belowCap = sick < cap;
            int sickCount = cap;
            if (belowCap) sickCount = sick;
            Node sickLabel = new Node(stringToNode("sim sick :"), 113);
            Node city_sickCount = new Node(sickCount, 113);
            appendTo(city_sickCount, sickLabel);
            System.out.println(sickLabel);
            if (sickCount > 0)  {
                short sickStart = randomBetween((short) 0, (short) (cap - 1));
                for (int i = 0; i < sickCount; ++i)
                    setBit(27, true, ((RenderState[]) node.slots[1])[(i + sickStart) % cap].flagsNode);

            }

            // int 4 becomes a random start, so each day's pass begins at a different household. It
            // is skipped with no households, because randomBetween(0, -1) would take a modulo by
            // zero.
            if (householdCount > 0)
                NodeUtil.setInt(4, randomBetween((short) 0,  (short) (householdCount - 1)), node);

        }

        // Ceiling of timeSlot * count / 65536. timeSlot is the share of the households to visit,
        // in 16.16. Half (32768) of 7 households is 3.5, which rounds up to 4. The result is then
        // cut to the households still left today (int 3 - int 0).
        int mul = -(-(timeSlot * NodeUtil.getIntAt(3, node)) >> 16 << 16) >> 16;

        if (mul < (NodeUtil.getIntAt(3, node) - NodeUtil.getIntAt(0, node))) mul = (mul);
        else mul = (NodeUtil.getIntAt(3, node) - NodeUtil.getIntAt(0, node));

        for (int index = 0; index < mul; index++) {
            // Visits go on from where the last call stopped (int 0), offset by the day's start
            // (int 4) and wrapping. With no households mul is 0, so this modulo never runs.
            int homeIndex = (NodeUtil.getIntAt(0, node) + index + NodeUtil.getIntAt(4, node)) % householdCount;
            RenderState home = ((RenderState[]) node.slots[1])[homeIndex];
            setBit(24, false, home.flagsNode);
            NodeUtil.refreshRender(false, home);
            boolean hasNoTarget = home.jobNode == null;
            if (hasNoTarget != false);
            else adjustMood(getWorkMood(home.jobNode), home);
            if (home.homeNode != null) {
                NodeUtil.prepare(home);
                int leaveChance = NodeUtil.dailyChance((byte) 1, NodeUtil.getLevel(home.mood));
                // removeRender runs when a roll of 0..99 falls under dailyChance for the mood
                // level. A sick household (bit 27) is never removed here.
                if (!NodeUtil.hasFlag(27, home.flagsNode) && randomBetween((short) 0, (short) 99) < leaveChance && !NodeUtil.hasFlag(27, home.flagsNode))
                    NodeUtil.removeRender(home);
                else {
                    NodeUtil.setEntry(0, (byte) (getByteShift(0, home.flagsNode) + 1), home.flagsNode);
                    boolean overdue;
                    byte entries = getByteShift(0, home.flagsNode);
                    byte status = NodeUtil.getStatus(home);
                    // Days counted in byte 0 of the flags before connect runs: 4 when the status
                    // is 5 or less, 7 up to 30, 10 up to 50. Above 50 it never runs.
                    if (5 >= status) {
                        boolean reached = entries >= ((byte) 4);
                        if (reached != false)
                            overdue = true;
                        else
                            overdue = false;
                    } else {
                        if (30 >= status) {
                            boolean reached = entries >= 7;
                            if (reached != false)
                                overdue = true;
                            else
                                overdue = false;
                        }
                        else {
                            if (50 >= status) {
                                boolean reached = entries >= 10;
                                if (reached != false)
                                    overdue = true;
                                else
                                    overdue = false;
                            } else
                                overdue = false;
                        }
                    }

                    if (overdue != false)
                        NodeUtil.connect(home); // the target is the job
                    if (!NodeUtil.hasFlag(27, home.flagsNode))
                        NodeUtil.resetRender(home);
                }
            }
            else {
                // A homeless household searches for a home (resetTimerAndLink) when a roll of
                // 0..99 falls under the join chance for its mood, unless it is sick.
                int joinChance = NodeUtil.dailyChance((byte) 2, NodeUtil.getLevel(home.mood));
                if (!NodeUtil.hasFlag(27, home.flagsNode) && randomBetween((short) 0, (short) 99) < joinChance)
                    resetTimerAndLink(home);
                if (home.homeNode != null) {
                    NodeUtil.setEntry(2, (byte) 0, home.flagsNode);
                    NodeUtil.prepare(home);
                    NodeUtil.removeRender(home);
                }
                else {
                    // Byte 2 counts days without a home. Once a job exists, connect runs after 12,
                    // 8 or 5 such days for target types 0, 1 and 2.
                    NodeUtil.setEntry(2, (byte) (getByteShift(2, home.flagsNode) + 1), home.flagsNode);
                    NodeUtil.clearSource(home);
                    boolean targetMissing = home.jobNode == null;
                    if (targetMissing != false);
                    else {
                        byte waited = getByteShift(2, home.flagsNode);
                        // Other target types keep limit -1, which any count of 0 or more reaches
                        // at once.
                        int limit = -1;
                        switch (NodeUtil.getTargetType(home.jobNode)) {
                        case 0:
                            limit = 12;
                            break;
                        case 1:
                            limit = 8;
                            break;
                        case 2:
                            limit = 5;
                            break;
                        }
                        boolean expired = waited >= limit;
                        if (expired != false)
                            NodeUtil.connect(home);
                    }
                    if (!NodeUtil.hasFlag(27, home.flagsNode))
                        NodeUtil.resetRender(home);
                }
            }

            if ((home.homeNode != null) && !NodeUtil.hasFlag(24, home.flagsNode) && !NodeUtil.hasFlag(27, home.flagsNode))
                NodeUtil.detachRender(home);
            // Every visit costs one mood point and clears bits 25 and 27, so a sickness lasts only
            // until the household's next visit.
            adjustMood(-1, home);
            home.counter = 0;
            setBit(25, false, home.flagsNode);
            setBit(27, false, home.flagsNode);

            // Bit 26: from a random start, the household takes the first other household with a
            // home, or else the first other one visited. It gains 3 mood, and the other loses 1
            // unless its mood is already below -30.
            if (NodeUtil.hasFlag(26, home.flagsNode)) {
                int candidate = -1;
                int bestScore = -1;
                boolean found = false;
                short start = randomBetween((short) 0, (short) (NodeUtil.getIntAt(3, node) - 1));

                for (int i = 0; i < NodeUtil.getIntAt(3, node) && !found; ++i) {

                    int otherIndex = (i + start) % NodeUtil.getIntAt(3, node);
                    if (otherIndex != homeIndex) {
                        RenderState other = ((RenderState[]) node.slots[1])[otherIndex];
                        int score = 0;
                        boolean better = bestScore != -1 ? ( score < bestScore ? true : ( other.homeNode != null )) : true;
                        if (better != false) {
                            candidate = otherIndex;
                            bestScore = score;
                            if (other.homeNode != null)
                                found = true;
                        }
                    }
                }

                if (candidate != -1) {
                    RenderState bestSource = ((RenderState[]) node.slots[1])[homeIndex];
                    RenderState bestTarget = ((RenderState[]) node.slots[1])[candidate];
                    setBit(26, false, bestSource.flagsNode);

                    adjustMood(3, bestSource);
                    if (bestTarget.mood >= -30)
                        adjustMood(-1, bestTarget);

                }
            }
        }

        NodeUtil.setInt(0,NodeUtil.getIntAt(0, node) + mul, node);
    }

    private static boolean handleCommand(int cmd, Node commandNode)    {
        switch (commandNode.type) {
        case 122:
        case 105:
            if (isStateOk(commandNode) && isNotLoading(commandNode))
                return true;
            return false;
        case 28:
            if (isStateOk(commandNode) && isNotLoading(commandNode)) {
                switch (cmd) {
                case 6:
                    handleRecord(18, (Node) commandNode.slots[1]);
                    break;
                }
            }
            return true;
        case 108:
            for (int i = 0; i < NodeUtil.getIntAt(0, commandNode); i++) {
                if (handleCommand(cmd, ((Node[]) commandNode.slots[1])[i]))
                    return true;
            }
            return false;
        case 81:
            if (isStateOk(commandNode) && isNotLoading(commandNode) && 1 != (byte) commandNode.y) {
                if (cmd == 6) {
                    NodeUtil.rebuild(commandNode);
                    performAction((byte) 7, (Node) commandNode.slots[1]);
                }
            }
            return true;
        // Game screen keys. The pause state (slot 15) and the bottom panel (slot 11) may take them
        // first; 8..10 (keys 1..3) pick a panel tab or toggle the open one. After that, arrows set
        // the cursor's orientation, 5 places the chosen building when valid and affordable, and 6
        // leaves the placement.
        case 178: {
            boolean handled = handleCommand(cmd, (Node) commandNode.slots[15]);
            boolean consumed;
            if (handled == false) {
                Node panel = (Node) commandNode.slots[11];
                boolean panelHandled;
                if (panel.state == 0) {
                    panelHandled = true;
                    switch (cmd) {
                    case 8:
                    case 9:
                    case 10: {
                        NodeUtil.close((Node) commandNode.slots[13]); // the map redraws whole
                        int tab = cmd - 8;
                        if (tab != NodeUtil.getIntAt(0, (Node) panel.slots[1])) {
                            setLockState(false, panel);
                            NodeUtil.selectIndex(tab, (Node) panel.slots[1]);
                            NodeUtil.setInt(0, tab, getCityNode(getCityRoot()));
                            break;
                        }
                        setLockState(!isFlagged(panel), panel);
                        break;
                    }
                    default:
                        panelHandled = false;
                        break;
                    }
                } else
                    panelHandled = false;
                consumed = panelHandled;
            } else
                consumed = true;

            Node site = (Node) commandNode.slots[14];
            Node status = NodeUtil.getStatusNode(site);
            Node source = NodeUtil.getSourceNode(site);
            Node linked = NodeUtil.chosenItemOf(source);
            Node target = NodeUtil.getTargetNode(linked);
            Node label = NodeUtil.getStatusNode(site);
            if (consumed || NodeUtil.isLocked(commandNode))
                return true;

            boolean value = true;
            switch (cmd) {
            case 1:
            case 2:
            case 3:
            case 4: {
                ((Node) ((Node) commandNode.slots[13]).slots[7]).height = 0;
                // Up, down, left and right give orientations 0, 2, 3 and 1.
                int orientation = 5;
                switch (cmd) {
                case 1:
                    orientation = 0;
                    break;
                case 2:
                    orientation = 2;
                    break;
                case 3:
                    orientation = 3;
                    break;
                case 4:
                    orientation = 1;
                    break;
                }
                NodeUtil.setOrientation((byte) orientation, label);
                setActive(false, commandNode);
                NodeUtil.resetNode(commandNode);
                break;
            }
            case 5:
                if (NodeUtil.isValid(status)) {
                    if (canAfford(label)) {
                        NodeUtil.addAmount(-getLevelValue(NodeUtil.chosenItemOf(source)), source);
                        NodeUtil.placeAt(NodeUtil.getShortAt(0, target), NodeUtil.getRow(label), getColumn(label), linked);
                        resetTimer(NodeUtil.mapOf(site)); // the cursor takes the building under it
                        NodeUtil.resetNode(commandNode);
                        showGameNotice((byte) 2);
                    } else
                        showGameNotice((byte) 3);
                } else {
                    ((Node) ((Node) commandNode.slots[13]).slots[7]).height = 0;
                    performAction((byte) 1, commandNode);
                }
                refreshScreen(true, getCityRoot());
                NodeUtil.setInt(1, 0, getCityRoot());
                break;
            case 6:
                if (NodeUtil.isValid(status)) {
                    resetTimer(NodeUtil.mapOf(site));
                    refreshScreen(true, getCityRoot());
                } else if (NodeUtil.getShortAt(7, (Node) commandNode.slots[13]) == 0)
                    value = true;
                else
                    value = false;
                NodeUtil.resetNode(commandNode);
                if (value)
                    NodeUtil.setInt(1, 0, getCityRoot());
                break;
            default:
                value = false;
                break;
            }
            return value;
        }
        case 90:
        case 147:
            if (cmd == 6)
                setActive(true, (Node) commandNode.slots[3]);
            else if (cmd == 5)
                setActive(true, (Node) commandNode.slots[4]);
            return false;
        // Arrow popup. With y 1, up, left and right choose items 0, 1 and 2. Otherwise up and left
        // choose 5 and 4, and right chooses 6 only when x is set. Down gives 3, and back closes
        // the popup with action 0. A choice closes the popup (setPowered false), and updateNode
        // runs it after 300 ms.
        case 6:
            if (isStateOk(commandNode) && isNotLoading(commandNode) && (byte) ((short[]) commandNode.slots[3])[0] == 0) {
                if ((byte) commandNode.y == 1) {
                    boolean value = true;
                    int newSpeed = 8;
                    switch (cmd) {
                    case 1:
                        newSpeed = 0;
                        break;
                    case 3:
                        newSpeed = 1;
                        break;
                    case 4:
                        newSpeed = 2;
                        break;
                    default:
                        value = false;
                        break;
                    }
                    if (newSpeed != 8) {
                        NodeUtil.setPowered(false, commandNode);
                        NodeUtil.setActiveIndex(newSpeed, commandNode);
                    }
                    if (value)
                        return true;
                } else {
                    boolean value = true;
                    int newSpeed = 8;
                    switch (cmd) {
                    case 1:
                        newSpeed = 5;
                        break;
                    case 3:
                        newSpeed = 4;
                        break;
                    case 4:
                        if (commandNode.x != 0)
                            newSpeed = 6;
                        break;
                    default:
                        value = false;
                        break;
                    }
                    if (newSpeed != 8) {
                        NodeUtil.setPowered(false, commandNode);
                        NodeUtil.setActiveIndex(newSpeed, commandNode);
                    }
                    if (value)
                        return true;
                }

                int newSpeed = 8;
                switch (cmd) {
                case 2:
                    newSpeed = 3;
                    break;
                case 6:
                    NodeUtil.setPowered(false, commandNode);
                    performAction((byte) 0, (Node) commandNode.slots[1]);
                    NodeUtil.setInt(1, 0, getCityRoot());
                    return true;
                }

                if (newSpeed != 8)  {
                    NodeUtil.setPowered(false, commandNode);
                    NodeUtil.setActiveIndex(3, commandNode);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Record codes for a screen; the result tells whether the code was handled.
     */
    public static boolean handleRecord(int type, Node recordNode) {

        switch (recordNode.type) {
        case 100:
        case 2: {
            int code = type;
            if (type == -82)
                code = NodeUtil.getCodeOf(2, recordNode);
            if (type == -92)
                code = NodeUtil.getCodeOf(3, recordNode);
            boolean isGearMenu = NodeUtil.hasFlagCode(code);
            Node cityNode = (Node) getCityRoot().slots[20];
            if (type == -82) {
                if (code == -83)
                    setRoute((byte) 1, false, cityNode);
                else
                    NodeUtil.markSlotDirty(cityNode);
            }

            // Turning vibration on confirms with 700 ms of vibration while the session is not
            // paused.
            if (type == -92 && code == -93 && isSessionUnpaused(cityNode))
                NodeUtil.vibrateFor(700, cityMidlet);
            NodeUtil.showToggles(NodeUtil.childAt(NodeUtil.getIntAt(5, recordNode), (Node) recordNode.slots[7]));
            return isGearMenu;
        }

        case 92:
            return NodeUtil.checkAction(type, recordNode);

        case 28:
            switch (type) {
            case 17:
            case 18:
            case 19:
            case 20:
                NodeUtil.setPowered(false, recordNode);
                break;
            }
            return false;

        case 81: {
            boolean handled;
            if (type == 16) {
                Node timerStatus = NodeUtil.getSourceNode(getEntryNode(getCityRoot()));

                if (isTimerExpired(recordNode))    {
                    boolean ready;
                    if (isLinked(timerStatus) && isSweeping(timerStatus)) {
                        Node targetParent = NodeUtil.getTargetNode((Node) timerStatus.slots[2]);
                        if (targetParent.state != 0)
                            NodeUtil.addAmount(-(getLevelValue(NodeUtil.chosenItemOf(timerStatus))), timerStatus);
                        ready = true;
                    } else
                        ready = false;
                    if (ready) {
                        performAction((byte) 8, (Node) recordNode.slots[1]);
                        NodeUtil.rebuild(recordNode);
                        performAction((byte) 9, (Node) recordNode.slots[1]);
                    }
                } else {
                    performAction((byte) 8, (Node) recordNode.slots[1]);
                    NodeUtil.rebuild(recordNode);
                    performAction((byte) 9, (Node) recordNode.slots[1]);
                }
                handled = true;
            }
            else
                handled = false;
            return handled;
        }

        case 178: {
            boolean handled = (Node) recordNode.slots[10] != null && handleRecord(type, (Node) recordNode.slots[10]);
            boolean nullColor = handled || ((Node) recordNode.slots[16] != null && handleRecord(type, (Node) recordNode.slots[16]));
            if (nullColor == false) {
                Node payload = NodeUtil.chosenItemOf(NodeUtil.getSourceNode((Node) recordNode.slots[14]));
                switch (type) {
                case 17: {
                    setGameScreenPaused(true, recordNode);
                    int status = buildingStatusOf(payload);
                    if (status != 2 && hasSource(settingsOf(getCityRoot()))) {
                        int message;
                        if (status == 0)
                            message = 6;
                        else
                            message = 5;
                        showGameNotice((byte) message);
                    }
                    break;
                }

                case 18:
                    setGameScreenPaused(true, recordNode);
                    performAction((byte) 1, recordNode);
                    break;

                case 19:
                    setGameScreenPaused(true, recordNode);
                    setStatusMessage(22, recordNode);
                    break;

                case 20: {
                    setGameScreenPaused(false, recordNode);
                    short value = getBuildingAtCursor(NodeUtil.getStatusNode((Node) recordNode.slots[14])).x;
                    Node targetParent = NodeUtil.getTargetNode(payload);
                    NodeUtil.setByte((byte) getCatalogueStat(value, 0, registryOf(getEntryNode(getCityRoot()))), targetParent);
                    targetParent.state = 1;
                    targetParent.y = value;
                    NodeUtil.activate(targetParent);

                    byte offsetOut = (byte) getCatalogueStat(value, 0, registryOf((Node) recordNode.slots[14]));
                    ((int[]) getCityNode(getCityRoot()).slots[9])[offsetOut] = 0;
                    createOverlay((byte) 0, (Node) null, recordNode);
                    NodeUtil.resetNode(recordNode);
                    break;
                }

                case 22: {
                    recordNode.y = 0;
                    Node model = NodeUtil.getSourceNode(getEntryNode(getCityRoot()));
                    model.height = 0;
                    model.state = 0;

                    // Spins until getTimerElapsed reports 4000 ms, holding the caller for that
                    // whole time.
                    while (model.state == 0) {
                        if (!getTimerElapsed(4000, model))
                            model.state = 1;
                    }
                    model.height = 1;
                    break;
                }

                default:
                    if (NodeUtil.getShortAt(7, (Node) recordNode.slots[13]) == 0)
                        nullColor = true;
                    else
                        nullColor = false;
                    break;
                }
            }

            if (nullColor == false && !NodeUtil.hasFlagCode(type))
                return false;
            return true;
        }

        case 19: {
            boolean handled = false;
            if (type == -83 || type == -84) {
                NodeUtil.checkAction(type, recordNode);
                handled = NodeUtil.checkAction(-106, recordNode);
            }
            if (!handled && !NodeUtil.checkAction(type, recordNode))
                return false;
            return true;
        }

        case 160:
        case 154: {
            boolean result;
            if (false == (result = NodeUtil.hasFlagCode(type))) {
                Node root = getCityRoot();
                Node settings = settingsOf(root);
                // Language choice. A code of value 1 changes nothing. Another value saves the city
                // first when the mode changes, stores the mode and marks the settings changed.
                byte codeValue = (byte) NodeUtil.getCodeValue(type);
                byte startValue = NodeUtil.getMode((Node) getCityRoot().slots[19]);
                if (codeValue != 1) {
                    if (codeValue != startValue) {
                        notifyListeners(getEntryNode(root));
                        NodeUtil.setMode(codeValue, (Node) getCityRoot().slots[19]);
                        settings.height = 1;
                    }
                    settings.state = 1;
                    result = NodeUtil.getIntAt(0, recordNode) != 0 ? NodeUtil.hasFlagCode(-96) : NodeUtil.hasFlagCode(-106);
                }
            }
            return result;
        }
        }

        return NodeUtil.hasFlagCode(type);
    }

    public static void applyTree(Node parent, Node node) {
        switch (node.type) {
        case 149:
            node.slots[5] = parent;
            return;

        case 94:
            copyHeader(parent, node);
            NodeUtil.clearTail(node);
            return;

        // Row layout. Two side arrows of width w sit at the edges, and the items are width - 2w -
        // 2 wide, side by side and centred vertically in the row. Width 128 with 10-wide sides
        // gives items 106 wide from x 11.
        case 139: {
            Node row = NodeUtil.childAt(0, parent);
            Node sides = NodeUtil.childAt(1, parent);
            Node leftSide = NodeUtil.childAt(0, sides);
            Node rightSide = NodeUtil.childAt(1, sides);
            short width = NodeUtil.getShortAt(0, parent);
            short height = parent.height;
            int sideWidth = NodeUtil.getShortAt(0, leftSide);
            short sideHeight = leftSide.y;
            int itemWidth = width - sideWidth * 2 - 2;
            NodeUtil.setPosition((short) (sideWidth + 1), (short) 0, row);
            NodeUtil.setSize((short) itemWidth, height, row);
            parent.slots[7] = rightSide;
            parent.slots[8] = leftSide;
            parent.slots[9] = row;
            NodeUtil.setSize(width, height, sides);
            NodeUtil.setPosition((short) 0, (short) 0, sides);

            NodeUtil.setPosition((short) 0, sideHeight, leftSide);
            NodeUtil.setPosition((short) (width - sideWidth), sideHeight, rightSide);

            int count = NodeUtil.getIntAt(1, parent);

            int offset = 0;
            for (int index = 0; index < count; ++index) {
                Node item = NodeUtil.getItem(index, parent);
                NodeUtil.setSize((short) itemWidth, (item.height), (item));
                NodeUtil.setPosition((short) offset, (short) (((row.height) - (item.height)) / 2), (item));
                setupNodes(row, item);
                Node itemChild = NodeUtil.childAt(0, item);
                NodeUtil.setSize((short) itemWidth, (item.height), (itemChild));
                offset += itemWidth;
            }
            NodeUtil.finishLayout(parent);
            scrollRowTo(0, false, parent);
            return;
        }

        case 25: {
            node.slots[3] = parent;
            int found = 0;
            // Finds the first free 5 x 5 square in the buildable area, row by row. Ints 0/1 get
            // its bottom-right tile (col + 4, row + 4), the corner checkRegion counts from.
            for (int row = 13; row < 58 && found == 0; ++row) {
                for (int col = 23; col < 73 && found == 0; ++col) {
                    if (found != 0 || !isCellVacant(col, row, node)) continue;
                    NodeUtil.setInt(0, col + 5 - 1, node);
                    NodeUtil.setInt(1, row + 5 - 1, node);
                    found = 1;
                }
            }
            refreshNode(node);

            if (node.height != 0)
                NodeUtil.setByte((byte) 0, (Node) node.slots[3]);
            return;
        }

        case 99: {
            copyHeader(parent, node);
            Node memoryNode = new Node((Node) NodeUtil.getLoadedObject(26, (Node) node.slots[10]), 37);
            node.slots[29] = memoryNode;

            Node listNode = (Node) node.slots[27];
            Node containerNode = NodeUtil.getFrame(((Node[]) node.slots[28])[1]);
            attachAll(containerNode, listNode);
            setPlaying(false, (Node) node.slots[19]);

            Node cityNode = (Node) node.slots[20];
            Node linkTarget = (Node) node.slots[33];
            Node cityRecords = (Node) cityNode.slots[1];

            NodeUtil.setRecordView(linkTarget, ((Node[]) cityRecords.slots[2])[3]);
            NodeUtil.setRecordView(linkTarget, ((Node[]) cityRecords.slots[2])[2]);
            NodeUtil.setRecordView(linkTarget, ((Node[]) cityRecords.slots[2])[0]);
            NodeUtil.setRecordView(linkTarget, ((Node[]) cityRecords.slots[2])[1]);

            refreshParent((Node) node.slots[20]);
            memoryNode = (Node) node.slots[19];
            Node memoryChild = (Node) memoryNode.slots[2];
            NodeUtil.attachChild(memoryNode, memoryChild);
            refreshScreen(true, getCityRoot());
            return;
        }

        case 131:
            node.slots[6] = parent;
            setPlaying(true, node);
            return;

        case 10: {
            copyHeader(parent, node);
            Node titleNode = (Node) node.slots[14];
            NodeUtil.setLabel(new Node((Node) node.slots[13], 113), titleNode);
            Node frameOwner = (Node) node.slots[14];
            setBounds((short) 0, (short) 0, NodeUtil.getShortAt(0, NodeUtil.getFrame((Node) node.slots[14])),
                    NodeUtil.getFrame((Node) node.slots[14]).height, frameOwner);
            return;
        }

        default:
            copyHeader(parent, node);
            return;
        }
    }


    public static Node focusNode;
    public static short[] scratchValues;

    private static boolean handleEvent(Node sender, int eventId, int eventArg, Node node)
    {
        switch(node.type)
        {
        case 2: // '\002'
        case 11: // '\013'
        case 26: // '\032'
        case 42: // '*'
        case 54: // '6'
        case 58: // ':'
        case 66: // 'B'
        case 67: // 'C'
        case 75: // 'K'
        case 82: // 'R'
        case 85: // 'U'
        case 89: // 'Y'
        case 100: // 'd'
        case 101: // 'e'
        case 107: // 'k'
        case 125: // '}'
        case 143: // '\217'
        case 162: // '\242'
        case 177: // '\261'
        case 178: // '\262'
        case 179: // '\263'
            return handleBaseEvent(sender, eventId, eventArg, node);

        case 4: // '\004'
        case 47: // '/'
        case 57: // '9'
        case 64: // '@'
        case 93: // ']'
        case 95: // '_'
        case 146: // '\222'
        case 148: // '\224'
        case 174: // '\256'
            return handleEvent(sender, eventId, eventArg, (Node)node.slots[5]);

        case 10: // '\n'
        case 36: // '$'
        case 94: // '^'
        case 99: // 'c'
        case 114: // 'r'
            if(handleEvent(sender, eventId, eventArg, (Node)node.slots[5]))
                return true;
            return false;

        case 19: // '\023'
        case 92: // '\\'
            if((Node)node.slots[10] != null && handleEvent(sender, eventId, eventArg, (Node)node.slots[10]) || handleBaseEvent(sender, eventId, eventArg, node))
                return true;
            return false;

        case 81: // 'Q'
            if(eventId == -127 && 1 == eventArg && isInteractive(node) && hasSelection(node))
            {
                int selected = NodeUtil.getIntAt(2, (Node)NodeUtil.panelOf(node).slots[19]); // its list
                short menuId = ((short[])((Node)node.slots[4]).slots[1])[selected];
                Node owner = (Node)node.slots[6];
                if(owner.state == 0)
                {
                    // The city remembers the list position per category (owner x) only while the
                    // owner's state is 0.
                    byte slot = (byte)owner.x;
                    ((int[])getCityView(getCityRoot()).slots[9])[slot] = selected;
                }
                if(menuId != ((short[])node.slots[3])[0])
                    buildMenu(menuId, node);
            }
            return false;

        case 127: // the chosen item: the catalogue shows building eventArg (buildMenu); the cursor takes its footprint
            if(eventId == 0)
            {
                NodeUtil.setShortAt(0, (short)eventArg, node);
                ((int[])node.slots[2])[1] = getBuildCost((short)eventArg, getGrid(null));
                NodeUtil.cursorOf(NodeUtil.model()).x = (short)eventArg;
            }
            return false;

        case 87: // 'W'
            if(eventId == -110)
            {
                NodeUtil.prepareScreenChange();
                shutdown(cityMidlet);
                return true;
            } else
            {
                return false;
            }

        case 111: // 'o'
            if((Node)node.slots[10] != null && handleEvent(sender, eventId, eventArg, (Node)node.slots[10]) || handleBaseEvent(sender, eventId, eventArg, node))
                return true;
            return false;

        case 154: 
        case 160: 
            {
                boolean handled;
                if(!(handled = handleBaseEvent(sender, eventId, eventArg, node)) && (sender instanceof Node) && NodeUtil.isKindOf(sender.type, (short)157) && eventId == -128 && eventArg == 1)
                {
                    int itemIndex;
                    NodeUtil.selectItem(itemIndex = toIndex((byte)NodeUtil.getShortAt(8, sender)), node);
                    if(node.type == 154)
                    {
                        int checked = itemIndex != 5 ? 0 : 1;
                        if(NodeUtil.getShortAt(2, node) != checked)
                        {
                            NodeUtil.setShortAt(2, (short)checked, node);
                            Node checkBox;
                            NodeUtil.setChecked(checked != 0, checkBox = (Node)node.slots[10]);
                            NodeUtil.invalidate(checkBox);
                            refreshNode(getCityView(getCityRoot()));
                        }
                    }
                    handled = true;
                }
                return handled;
            }

        case 169: // '\251'
            if((Node)node.slots[10] != null && handleEvent(sender, eventId, eventArg, (Node)node.slots[10]) || handleBaseEvent(sender, eventId, eventArg, node))
                return true;
            return false;

        case 115: // text box: up/down scroll it a line (moveSelection on its items)
        case 156: // list: up/down (left/right) move the selection, OK activates the selected item (it sends -128,1 to its owner)
            if(eventId == -120 && eventArg >= 1 && eventArg <= 4) // -120: key down or repeated
            {
                moveSelection((eventArg & 1) != 0 ? -1 : 1, false, node);
                return true;
            }
            if(eventId == -121 && eventArg == 5 && NodeUtil.getIntAt(2, node) >= 0)
            {
                NodeUtil.sendEvent(-128, 1, NodeUtil.getItem(NodeUtil.getIntAt(2, node), node));
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Game screen actions, type 178 only. 0 closes the popup, 1 opens the arrow popup, 2 and 3
     * open catalogue overlays, 4 recomputes the leaning bucket, 5 drops the notice (slot 17), 6
     * repaints, 7 reopens the popup, 8 moves the held building or finds a free spot, 9 closes a
     * popup, and 10..12 open a tool panel of kind 2, 0 or 1.
     */
    public static void performAction(byte action, Node node)
    {
        if(node.type != 178)
            return;
        Node content;
        Node parent = NodeUtil.mapOf(content = (Node)node.slots[14]); // the map
        Node owner = NodeUtil.cursorOf(NodeUtil.getParent(content));
        boolean repaint = false;
        switch(action)
        {
        case 0: // '\0'
            dropPopup(node);
            repaint = true;
            break;

        case 1: // '\001'
            node.slots[9] = new Node(node, (byte) (needsUpdate(owner) ? 1 : 0), 6); // x = 1 on a building: it can be moved
            NodeUtil.attachChild((Node)node.slots[9], node);
            repaint = true;
            break;

        case 2: // '\002'
            dropPopup(node);
            createOverlay((byte)0, (Node)null, node);
            repaint = true;
            break;

        case 3: // '\003'
            dropPopup(node);
            createOverlay((byte)1, NodeUtil.headOf(owner), node);
            repaint = true;
            break;

        case 4: // '\004'
            {
                Node population = populationOf(NodeUtil.getContentNode((Node)node.slots[14]));
                population.height = computeBucket(population);
                break;
            }

        case 5: // '\005'
            performAction((byte)4, node);
            NodeUtil.detach((Node)node.slots[17], node);
            disposeNode((Node)node.slots[17]);
            node.slots[17] = null;
            repaint = true;
            break;

        case 6: // '\006'
            NodeUtil.repaint(node);
            break;

        case 7: // '\007'
            NodeUtil.closePopup(node);
            performAction((byte)1, node);
            repaint = true;
            break;

        case 8: // '\b'
            if(needsUpdate(owner))
            {
                Node selected;
                Node moveTarget = NodeUtil.getTargetNode(selected = NodeUtil.getSelectedNode(NodeUtil.getContentNode(content)));
                if(moveTarget.state != 0)
                {
                    Node head = NodeUtil.headOf(owner);
                    short targetX = head.state;
                    short targetY = head.height;
                    freeTiles(selected);
                    NodeUtil.moveTo(NodeUtil.getShortAt(0, NodeUtil.getTargetNode(selected)), targetX, targetY, selected);
                    moveTarget.state = 0;
                    NodeUtil.applyChanges(moveTarget);
                    Node found = findNodeAt(targetX, targetY, parent);
                    owner.slots[2] = found;
                    NodeUtil.setInt(0, ((Node)owner.slots[2]).state, owner);
                    NodeUtil.setInt(1, ((Node)owner.slots[2]).height, owner);
                }
            } else
            {
                Node region;
                (region = (Node)parent.slots[5]).slots[2] = null;
                region.height = 1;
                int offsetY = 0;
                int size = getSize(region);
                int offsetX;
                boolean visible;
                // scan the square around the region origin for the first free spot
                do
                {
                    offsetX = 0;
                    do
                    {
                        visible = checkRegion(NodeUtil.getIntAt(0, region) + offsetX, NodeUtil.getIntAt(1, region) + offsetY, size, (Node)region.slots[1]);
                    } while(!visible && ++offsetX < size);
                } while(!visible && ++offsetY < size);
                NodeUtil.setInt(0, NodeUtil.getIntAt(0, region) + offsetX, region);
                NodeUtil.setInt(1, NodeUtil.getIntAt(1, region) + offsetY, region);
                setActive(false, node);
            }
            break;

        case 9: // '\t'
            NodeUtil.closePopup(node);
            repaint = true;
            break;

        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
            dropPopup(node);
            int kind = 3;
            switch(action)
            {
            case 10: // '\n'
                kind = 2;
                break;

            case 11: // '\013'
                kind = 0;
                break;

            case 12: // '\f'
                kind = 1;
                break;
            }
            node.slots[16] = new Node(node, (byte)kind, 28);
            NodeUtil.attachChild((Node)node.slots[16], node);
            repaint = true;
            break;

        }
        if(repaint)
            NodeUtil.repaint(node);
    }

    /**
     * Builds the screen for a dialog code when the manager is of type 41 or createForCode had
     * none. Unknown codes give null.
     */
    private static Node createDefault(int code, Node node)
    {
        Node result = null;
        Node replacement = null;
        switch(code)
        {
        case -17: 
            replacement = new Node(67);
            NodeUtil.configure((byte)15, 18, -100, -98, 50, replacement);
            break;

        case -16: 
            replacement = new Node(67);
            NodeUtil.configure((byte)14, 18, -99, -96, 49, replacement);
            break;

        case -14: 
            result = new Node(177);
            NodeUtil.setInt(1, 14, result);
            result.height = 7;
            break;

        case -13: 
            result = new Node(169);
            NodeUtil.setInt(1, 13, result);
            result.height = 8;
            break;

        case -12: 
            result = new Node(false, 2);
            NodeUtil.setInt(1, 15, result);
            result.height = 9;
            break;

        case -11: 
            result = new Node(82);
            NodeUtil.setInt(1, 16, result);
            result.height = 10;
            break;

        case -10: 
            result = new Node(178);
            NodeUtil.setInt(1, 19, result);
            result.height = 22;
            break;

        case -9: 
            result = new Node(125);
            NodeUtil.setInt(1, 12, result);
            result.height = 6;
            break;

        case -8: 
            result = new Node(58);
            NodeUtil.setInt(1, 11, result);
            result.height = 3;
            break;

        // -3 builds the language menu only when none was chosen (settings state 0) and the mode is
        // 2. Otherwise it stores the mode, marks the settings changed and builds nothing. Either
        // way the settings state ends at 1.
        case -3: // '\375'
            {
                Node root;
                Node settings = getSettingsRecord(root = getCityRoot());
                boolean create = true;
                if(settings.state != 0)
                {
                    create = false;
                } else
                {
                    byte mode;
                    if((mode = NodeUtil.getMode((Node)root.slots[19])) != 2)
                    {
                        NodeUtil.setMode(mode, (Node)getCityRoot().slots[19]);
                        settings.height = 1;
                        create = false;
                    }
                }
                if(!create)
                {
                    settings.state = 1;
                    break;
                }
            }
            // falls through

        case -4: // '\374'
            {
                int enabled;
                if(code == -4)
                    enabled = 1;
                else
                    enabled = 0;
                Node created = new Node(enabled != 0, 154);
                NodeUtil.setInt(1, 29, created);
                created.height = 5;
                NodeUtil.setShortAt(0, (short)enabled, created);
                result = created;
                break;
            }

        case 2: // '\002'
            result = new Node(3000, 107);
            NodeUtil.setInt(1, 23, result);
            result.height = 2;
            break;
        }
        if(replacement != null)
            result = replacement;
        return result;
    }

    /**
     * Event steps, stored in the model's x. Step 1 on an idle events node (state 0) may pick an
     * event: always when reward 4 is on, otherwise with 20 per cent odds, then with 100 or 50 per
     * cent once the cooldown (int 0) is over. The next step 1 starts the picked event as a 123
     * node and sets the cooldown to 7.
     */
    public static void stepState(byte step, Node node)
    {
        node.x = step;
        switch(step)
        {
        case 0: // '\0'
            return;

        case 1: // '\001'
            {
                Node actor = (Node)node.slots[3];
                Node gameState = getCityRoot();
                if(actor.state == 0)
                {
                    short forced;
                    if((forced = ((Node[])gameState.slots[13])[4].state) != 0 || randomBetween((short)1, (short)100) <= 20)
                    {
                        byte chance;
                        if(forced != 0)
                            chance = 100;
                        else
                            chance = 50;
                        NodeUtil.setInt(0, forced != 0 ? -1 : NodeUtil.getIntAt(0, actor), actor);
                        if(NodeUtil.getIntAt(1, actor) > 0 && NodeUtil.getIntAt(0, actor) <= 0 && randomBetween((short)1, (short)100) <= chance)
                        {
                            actor.state = 1;
                            int pick = randomBetween((short)0, (short)(NodeUtil.getIntAt(1, actor) - 1));
                            byte picked = ((byte[])actor.slots[1])[pick];
                            int next = pick + 1;
                            // The rest of the id list (slot 1, count int 1) shifts down to close
                            // the gap. The freed last place gets 2, the id that means no event.
                            for(; pick < NodeUtil.getIntAt(1, actor) - 1; pick++)
                                ((byte[])actor.slots[1])[pick] = ((byte[])actor.slots[1])[next++];

                            ((byte[])actor.slots[1])[NodeUtil.getIntAt(1, actor) - 1] = 2;
                            NodeUtil.setInt(1, NodeUtil.getIntAt(1, actor) - 1, actor);
                            actor.x = picked;
                        } else
                        {
                            actor.x = (byte)randomBetween((short)0, (short)0);
                        }
                    }
                } else
                {
                    actor.state = 0;
                    if((byte)actor.x != 2)
                    {
                        actor.slots[2] = new Node((byte)actor.x, 123);
                        NodeUtil.invalidate((Node)actor.slots[2]);
                        actor.height = (byte)actor.x;
                        actor.x = 2;
                    }
                    NodeUtil.getContentNode(getCityNode(getCityRoot())).state = 1;
                    NodeUtil.setInt(0, 7, actor);
                }
                stepState((byte)0, node);
                return;
            }

        case 2: // '\002'
            stepState((byte)0, node);
            break;
        }
    }

    /**
     * A list (156) steps through its items (Node[] slot 6, count int 1, selection int 2), skipping
     * disabled ones (short 5 of 0) when short 8 is set. With wrap (short 7) it cycles and stops
     * when back at the start; without wrap the selection stays at the ends. Other lists scroll to
     * the next selectable item out of view in the step's direction.
     */
    public static void moveSelection(int step, boolean flag, Node list)
    {
        if(list.type == 156)
        {
            int start;
            int index = start = NodeUtil.getIntAt(2, list);
            int count = NodeUtil.getIntAt(1, list);
            short wrap = NodeUtil.getShortAt(7, list);
            short skipDisabled = NodeUtil.getShortAt(8, list);
            do
            {
                int next = index += step;
                if(index < 0)
                    index = count - 1;
                if(index >= count)
                    index = 0;
                if(wrap != 0)
                {
                    if(index == start)
                        break;
                } else
                if(index != next)
                {
                    index = next - step;
                    if(skipDisabled != 0 && NodeUtil.getShortAt(5, ((Node[])list.slots[6])[index]) == 0)
                        index = NodeUtil.getIntAt(2, list);
                    break;
                }
            } while(skipDisabled != 0 && NodeUtil.getShortAt(5, ((Node[])list.slots[6])[index]) == 0);
            if(NodeUtil.getIntAt(3, list) != NodeUtil.getIntAt(2, list))
                NodeUtil.setInt(2, NodeUtil.getIntAt(3, list), list);
            setActiveIndex(index, true, list);
            walkCandidates(list, -112, 0, list);
            return;
        }
        int found = -1;
        short[] extent = new short[2];
        Node[] items = (Node[])list.slots[6];
        if(step == 1)
        {
            for(int n = 0; n < NodeUtil.getIntAt(1, list); n++)
            {
                computeOffset(extent, items[n], true, (Node)list.slots[9]);
                if(extent[1] > 0 && NodeUtil.isSelectable(items[n]))
                {
                    found = n;
                    break;
                }
            }
        } else
        {
            for(int n = NodeUtil.getIntAt(1, list) - 1; n >= 0; n--)
            {
                computeOffset(extent, items[n], false, (Node)list.slots[9]);
                if(extent[1] < 0 && NodeUtil.isSelectable(items[n]))
                {
                    found = n;
                    break;
                }
            }
        }
        if(found >= 0)
        {
            if(items[found] instanceof Node && NodeUtil.isKindOf(items[found].type, (short)168))
            {
                ObjectNode textStyle = (ObjectNode)items[found].slots[3];
                Node view = (Node)list.slots[9];
                int lineHeight = getLineHeight(textStyle);
                offsetPosition((short)0, (short)(step * (textStyle.state + lineHeight)), view);
            } else
            {
                Node view = (Node)list.slots[9];
                NodeUtil.scrollToItem(items[found], step == 1, view);
            }
            NodeUtil.updateLayout(list);
            walkCandidates(list, -112, 0, list);
        }
    }

    /**
     * Screen manager keys; the stack is in slot 1 and the switcher in slot 2. -97 releases the top
     * screen and pushes dialog -11 over a screen of type 22. Navigation codes come next, then
     * codes that save, quit or change the settings. Unknown codes return false.
     */
    public static boolean handleKey(int key, Node node)
    {
        boolean handled = true;
        Node stack = (Node)node.slots[1];
        if(key == -97)
        {
            Node top;
            if((top = NodeUtil.firstChild(stack)) != null)
                releaseResources(top);
            boolean added = false;
            Node children;
            if((top = NodeUtil.firstChild(children = (Node)node.slots[1])) != null && NodeUtil.getNodeType(top) == 22)
            {
                NodeUtil.addChild(createForCode(-11, node), children);
                added = true;
            }
            if(added)
                NodeUtil.linkAfter(NodeUtil.firstChild(stack), (Node)node.slots[2]);
        } else
        {
            handled = false;
        }
        boolean result = handled;
        if(!handled)
        {
            boolean known = true;
            Node children = (Node)node.slots[1];
            switch(key)
            {
            case -106: 
                unlinkFirst(node);
                break;

            case -105: 
                {
                    // Screens stacked at start. The loop stops at the 0 marker, so 0 cannot be a
                    // screen code here.
                    int codes[] = new int[] {
                        -9, -8, 2, -5, -3, 0
                    };
                    for(int n = 0; codes[n] != 0; n++)
                    {
                        Node created;
                        if((created = createForCode(codes[n], node)) != null)
                            NodeUtil.addChild(created, (Node)node.slots[1]);
                    }

                    NodeUtil.linkAfter(NodeUtil.firstChild((Node)node.slots[1]), (Node)node.slots[2]);
                    break;
                }

            case -104: 
                do
                    removeHead(children);
                while(NodeUtil.firstChild(children) != null);
                pushNode(createForCode(-10, node), node);
                break;

            case -103: 
            case -98: // leave the city without saving (dialogs 9 and -17)
                do
                    removeHead(children);
                while(NodeUtil.firstChild(children) != null);
                pushNode(createForCode(-9, node), node);
                break;

            case -101: 
                {
                    Node top;
                    if((top = NodeUtil.firstChild((Node)node.slots[1])) != null)
                        NodeUtil.linkAfter(top, (Node)node.slots[2]);
                    break;
                }

            case -96: 
                unlinkFirst(node);
                break;

            default:
                {
                    Node created;
                    if((created = createForCode(key, node)) != null)
                    {
                        pushNode(created, node);
                        break;
                    }
                    known = false;
                    break;
                }
            }
            result = known;
        }
        if(!result)
        {
            Node root;
            Node city = getCityNode(root = getCityRoot());
            Node settings = getSettingsRecord(root);
            boolean known = true;
            switch(key)
            {
            case -99:
            case -100: // save, then leave the city (dialog -17)
                commitCity(city);
                handleKey(-103, node);
                break;

            case -114: // save and go on (dialog -20)
                commitCity(city);
                handleKey(-96, node);
                break;

            case -95:
                if((NodeUtil.getStatus((Node)root.slots[10]) == 1) && city != null)
                    commitCity(city);
                NodeUtil.prepareScreenChange();
                shutdown(cityMidlet);
                break;

            case -94:
                NodeUtil.setVibration(false, settings);
                break;

            case -93:
                NodeUtil.setVibration(true, settings);
                break;

            case -84:
                NodeUtil.setSound(false, settings);
                break;

            case -83:
                NodeUtil.setSound(true, settings);
                break;

            default:
                known = false;
                break;
            }
            result = known;
        }
        return result;
    }

    // Breaks the node's text into lines that fit its width and stores line starts and widths.
    public static void breakLines(Node node)
    {
        short maxWidth = NodeUtil.getShortAt(0, node);
        ObjectNode textStyle = (ObjectNode)node.slots[3];
        if(maxWidth != 0 && textStyle != null)
        {
            // Short 1 of 0 means a single line: the count is 1 and no breaks are stored.
            if(NodeUtil.getShortAt(1, node) == 0)
            {
                NodeUtil.setShortAt(4, (short)1, node);
                return;
            }
            Node textNode = (Node)node.slots[4];
            short pos = 0;
            short breakPos = -1;
            int breakWidth = 0;
            int lineWidth = 0;
            // Room for one line per 8 bytes of text, plus 32.
            int capacity = (strLength((byte[])textNode.slots[0]) >> 3) + 32;
            short lineStarts[] = new short[capacity];
            short lineWidths[] = new short[capacity];
            short softBreakPos = -1;
            int softBreakWidth = 0;
            short lineCount = 1;
            lineStarts[0] = 0;
            byte ch;
            for(; (ch = ((byte[])textNode.slots[0])[pos]) != 0; pos++)
            {
                // 13, 32 and 29 are hard break points, 31 is used only when no other is found
                if(ch == 13 || ch == 32 || ch == 29)
                {
                    breakPos = pos;
                    breakWidth = lineWidth;
                } else
                if(ch == 31)
                {
                    softBreakPos = pos;
                    softBreakWidth = lineWidth;
                }
                // A 13 always ends the line. Any other char ends it when it would pass maxWidth.
                // The test uses the end-of-line width of the char (true), and the sum uses its
                // inner width (false).
                if(ch != 13 && lineWidth + NodeUtil.getCharWidth(ch, lineWidth == 0, true, textStyle) <= maxWidth)
                {
                    lineWidth += NodeUtil.getCharWidth(ch, lineWidth == 0, false, (ObjectNode)node.slots[3]);
                    continue;
                }
                byte lastChar = 0;
                if(breakPos == -1 && softBreakPos != -1)
                {
                    breakPos = softBreakPos;
                    breakWidth = softBreakWidth;
                }
                // With no break point found, the line breaks just before the current char.
                if(breakPos == -1)
                {
                    breakPos = (short)(pos - 1);
                    breakWidth = lineWidth;
                    lastChar = ((byte[])textNode.slots[0])[breakPos];
                } else
                if(breakPos > 0)
                    lastChar = ((byte[])textNode.slots[0])[breakPos - 1];
                softBreakPos = -1;
                softBreakWidth = 0;
                // The last char of the line is measured again with its end-of-line width,
                // replacing the inner width counted for it.
                breakWidth += NodeUtil.getCharWidth(lastChar, breakWidth == 0, true, textStyle) - NodeUtil.getCharWidth(lastChar, breakWidth == 0, false, textStyle);
                lineWidths[lineCount - 1] = (short)breakWidth;
                lineStarts[lineCount++] = (short)(breakPos + 1);
                // pos goes back to the break, so the loop's increment starts the next line just
                // after it.
                pos = breakPos;
                breakPos = -1;
                lineWidth = 0;
            }

            // starts gets one entry more than there are lines, the end of the text, so drawItem
            // takes each part's length as starts[i + 1] - starts[i].
            short starts[] = new short[lineCount + 1];
            short widths[] = new short[lineCount];
            for(int n = 0; n < lineCount; n++)
            {
                starts[n] = lineStarts[n];
                widths[n] = lineWidths[n];
            }

            if(pos > 0)
            {
                byte lastChar = ((byte[])textNode.slots[0])[pos - 1];
                lineWidth += NodeUtil.getCharWidth(lastChar, lineWidth == 0, true, textStyle) - NodeUtil.getCharWidth(lastChar, lineWidth == 0, false, textStyle);
            }
            starts[lineCount] = pos;
            widths[lineCount - 1] = (short)lineWidth;
            node.slots[5] = starts;
            node.slots[6] = widths;
            NodeUtil.setShortAt(4, lineCount, node);
            NodeUtil.setShortAt(5, maxWidth, node);
            // Height is line height times lines plus spacing between them: 3 lines of height 10
            // with spacing 2 give 34.
            NodeUtil.setSize(maxWidth, (short)((lineCount - 1) * (getLineHeight(textStyle) + textStyle.state) + getLineHeight(textStyle)), node);
        }
    }


    public static short[] valueTable;

    /**
     * Scrolls the first child of slot 7 to x inside the view, whose width is short 0 of slot 7.
     * With wrap-around (short 5) the content jumps by the view width plus its own width until it
     * overlaps the view. Otherwise it is held between view width - content width and 0; a scroll
     * that hits an end stops, and except for type 95 it sends 25 (-1 at the start, 1 when it can
     * advance) and waits 1000 ms.
     */
    public static void scrollByStep(short x, Node node) {
        final Node curNode = NodeUtil.childAt(0, (Node)node.slots[7]);
        final Node stepNode = NodeUtil.childAt(0, (Node)node.slots[7]);
        NodeUtil.setPosition(x, stepNode.y, curNode);
        short[] bounds = NodeUtil.getBounds(NodeUtil.childAt(0, (Node)node.slots[7]));
        short halfWidth = NodeUtil.getShortAt(0, (Node)node.slots[7]);
        if (NodeUtil.getShortAt(5, node) != 0) { // horizontal wrap-around
            for (; (short)(bounds[0] + bounds[2] - 1) <= 0; NodeUtil.translate(halfWidth + bounds[2], 0, bounds)) {
            }
            for (; bounds[0] >= halfWidth; NodeUtil.translate(-halfWidth - bounds[2], 0, bounds)) {
            }
        } else {
            final boolean still = NodeUtil.getIntAt(0, node) == 0;
            boolean halt = still;
            final int j = bounds[0] + bounds[2];
            if (j < halfWidth) {
                bounds[0] = (short)(halfWidth - bounds[2]);
                if (still || NodeUtil.getIntAt(0, node) <= 0) {
                    halt = true;
                } else {
                    halt = false;
                }
            }
            if (bounds[0] > 0) {
                bounds[0] = 0;
                if (halt || NodeUtil.getIntAt(0, node) >= 0) {
                    halt = true;
                } else {
                    halt = false;
                }
            }
            if (halt) {
                NodeUtil.haltScroll(node);
                if (node.type != 95) {
                    if (NodeUtil.childAt(0, (Node)node.slots[7]).x >= 0) {
                        NodeUtil.sendEvent(25, -1, node);
                        NodeUtil.setInt(2, 1000, node);
                    } else if (NodeUtil.canAdvance(node)) {
                        NodeUtil.sendEvent(25, 1, node);
                        NodeUtil.setInt(2, 1000, node);
                    }
                }
            }
        }
        applyBounds(bounds, NodeUtil.childAt(0, (Node)node.slots[7]));
    }

    /**
     * Loader steps in state: 1 starts, 2 means served from memory when the objects are already
     * held, 3 reads the header (shorts skipped, object count, scratch size), 4 reads every object,
     * 6 is done.
     */
    public static void restoreState(Node node) {
        Node activeCityNode = (Node)node.slots[1];
        loadData(activeCityNode);
        Node activeCity = (Node)activeCityNode.slots[0];

        if ((byte)node.state == 1) {
            seekTo(((int[])activeCityNode.slots[2])[node.height], activeCity);
        }
        node.slots[2] = activeCity;

        // state 1?
        if ((byte)node.state == 1) {
            if (isCached(node)) {
                node.state = 2;
            } else {
                node.state = 3;
            }
        }

        int objectCount = 0;
        // state 3?
        if ((byte)node.state == 3) {
            final int shortCount = NodeUtil.readInt(node);
            // read shorts
            for (int k = 0; k < shortCount; k++) {
                readCompactShort(node);
            }

            int count = NodeUtil.readInt(node);
            objectCount = count;
            NodeUtil.setInt(3, count, node);
            node.slots[4] = new Object[count];
            NodeUtil.setInt(4, NodeUtil.readInt(node), node);
            Object objects[] = new Object[NodeUtil.getIntAt(4, node)];
            node.slots[5] = objects;
            NodeUtil.setInt(2, 0, node);
            NodeUtil.setInt(0, 0, node);
            node.state = 4;
        }

        // state 4?
        if ((byte)node.state == 4) {
            while (NodeUtil.getIntAt(0, node) < objectCount) {
                ((Object[])node.slots[4])[NodeUtil.getIntAt(0, node)] = NodeUtil.readObject((byte)0, true, true, node);

                NodeUtil.setInt(0, NodeUtil.getIntAt(0, node) + 1, node);
            }

            NodeUtil.setInt(1, 0, node);
            node.slots[5] = null;
            node.state = 6;
        }

        node.slots[2] = null;
        if (gcEnabled) {
            Runtime.getRuntime().gc();
        }
    }

    /**
     * r and l are the left and right screen edges of a footprint of size tiles whose bottom-right
     * tile is (tileX, tileY); u and d come from tileToScreenY. The target puts the footprint's
     * middle at 64 across and 53 down, in 16.16.
     */
    static void centerOnTile(int tileX, int tileY, int size, boolean snap, Node node) {
        int r = computeOffset(tileX - (size - 1), tileY + 1);
        int u = NodeUtil.tileToScreenY(tileX - (size - 1), tileY - size + 1);
        int l = computeOffset(tileX + 1, tileY - size + 1);
        int d = NodeUtil.tileToScreenY(tileX + 1, tileY + 1);
        int targetX = (r + (l - r) / 2 - 64) << 16;
        int targetY = (u + (d - u) / 2 - 41 - 12) << 16;
        boolean shouldMove = true;
        // 124 and 4 are 4 pixels in from the sides of a 128-wide view. The camera moves only when
        // the footprint comes that close to an edge.
        if (node.type == 46) {
            // only move when the tile is not already well inside the view
            shouldMove = l - NodeUtil.originX(node) >= 124 || r - NodeUtil.originX(node) <= 4 || d - getExtent(node) >= NodeUtil.bottomOf((Node)node.slots[1]) - 4 || u - getExtent(node) <= ((Node)node.slots[1]).y + 4;
        }
        if (snap) {
            NodeUtil.setInt(0, targetX, node);
            NodeUtil.setInt(1, targetY, node);
        } else if (shouldMove) {
            // Without snap, the camera aims halfway to the target (ints 2/3) and mode 1 moves it.
            NodeUtil.setInt(2, NodeUtil.getIntAt(0, node) + (targetX - NodeUtil.getIntAt(0, node) >> 1), node);
            NodeUtil.setInt(3, NodeUtil.getIntAt(1, node) + (targetY - NodeUtil.getIntAt(1, node) >> 1), node);
            NodeUtil.setMode((byte)1, node);
        }
    }

    /**
     * Type 118: the text area is height - reserved - (44 + row stride - button height), less one
     * row. Text with more rows than that makes the box scroll (layout state 1), shrinks the area
     * to whole rows centred below the 22-pixel top, and moves the left button to the bottom.
     */
    private static void refreshLayout(Node node, Node text, boolean partial, Node layout) {
        Node screenNode = NodeUtil.childAt(0, node);
        Node leftButton = NodeUtil.childAt(1, node);
        Node textBox = ((Node[])node.slots[6])[0];
        attachAll(screenNode, textBox);
        NodeUtil.setLabel(text, textBox);
        NodeUtil.setSize(NodeUtil.getShortAt(0, node), node.height, textBox);
        if (layout.type == 118) {
            final short width = NodeUtil.getShortAt(0, node);
            final short height = node.height;
            final short btnHeight = leftButton.height;
            final short reserved = partial ? btnHeight : 0;
            final int rowStride = getRowStride((ObjectNode)textBox.slots[3]);
            int areaHeight = height - reserved - (44 + (rowStride - btnHeight));
            final int maxRows = areaHeight / rowStride - 1;
            final short count = NodeUtil.getShortAt(4, textBox);
            NodeUtil.setSize(width, (short)(count * rowStride), textBox);
            layout.state = (short) ((count > maxRows) ? 1 : 0);
            int top = 22;
            if (layout.state != 0) {
                if (!partial) {
                    areaHeight -= btnHeight;
                }
                // shrink to whole rows and center the rest
                final int fitted = maxRows * rowStride;
                top += (areaHeight - fitted) / 2;
                areaHeight = fitted;
                NodeUtil.setPosition(leftButton.x, (short)(height - btnHeight - 2), leftButton);
            }
            NodeUtil.setPosition(screenNode.x, (short)(screenNode.y + top), screenNode);
            NodeUtil.setSize(width, (short)areaHeight, screenNode);
            NodeUtil.relayout(node);
            return;
        } else {
             final short width = NodeUtil.getShortAt(0, node);
             final short height = node.height;
             final short btnHeight = leftButton.height;
             final short reserved = partial ? btnHeight : 0;
             int areaHeight = height - reserved;
             final int rowStride = getRowStride((ObjectNode) textBox.slots[3]);
             int rows = areaHeight / rowStride;
             final short count = NodeUtil.getShortAt(4, textBox);
             NodeUtil.setSize(width, (short)(count * rowStride), textBox);
             layout.state = (short) ((count > rows) ? 1 : 0);
             if (layout.state != 0) {
                 if (!partial) {
                     rows = (areaHeight - btnHeight) / rowStride;
                 }
                 areaHeight = rowStride * rows;
                 NodeUtil.setPosition(leftButton.x, (short)(height - btnHeight), leftButton);
             }
             NodeUtil.setSize(width, (short)areaHeight, screenNode);
             NodeUtil.relayout(node);
             return;
        }
    }

    /**
     * Catalogue text for id. Not available shows text 24 when stat 4 is positive, 25 otherwise;
     * too expensive shows 23; otherwise the description (text 37 of the catalogue) is shown.
     * Category (stat 0) 0, 1 or 2 picks frame 9, 12 or 11.
     */
    public static void buildMenu(short id, Node node) {
        NodeUtil.sendEvent(0, id, (Node)node.slots[6]);
        Node panel = NodeUtil.panelOf(node);
        Node focused = selectedItem(getCityRoot()); // the item of its list that has the keys
        Node selector = NodeUtil.ownerOf(focused);
        Node catalogue = dataOf(focused);
        NodeUtil.clearChildren((Node)panel.slots[20]);
        NodeUtil.bindId(id, panel);
        int money = moneyOf(NodeUtil.profileOf(selector));
        Node label = ((Node[])panel.slots[28])[0];
        NodeUtil.setLabel(labelFor(money), label);
        setActive(true, (Node)panel.slots[32]);

        if (!isAvailable(selector)) {
            if ((byte)readIntSlot(id, 4, catalogue) > 0) {
                showStatus(new Node((Node)panel.slots[24], 113), panel);
            } else {
                showStatus(new Node((Node)panel.slots[25], 113), panel);
            }
        } else if (!canAffordItem(selector)) {
            showStatus(new Node((Node)panel.slots[23], 113), panel);
        } else {
            applyToTarget(new Node(NodeUtil.getText(id, 37, catalogue), 113), panel);
        }
        final byte category = (byte)readIntSlot(id, 0, catalogue);
        int cost = readIntSlot(id, 5, catalogue);
        final Node panelItems[] = (Node[])panel.slots[28];
        label = panelItems[3];
        NodeUtil.setLabel(new Node(cost, 113), label);
        setActive(true, panelItems[3]);
        setActive(false, panelItems[2]);
        setActive(false, panelItems[4]);
        setActive(false, (Node)panel.slots[21]);
        switch (category) {
            case 0: // '\0'
                selectFrame(9, (Node)panel.slots[14]);
                break;

            case 1: // '\001'
                selectFrame(12, (Node)panel.slots[14]);
                break;

            case 2: // '\002'
                selectFrame(11, (Node)panel.slots[14]);
                break;

            default:
                break;
        }
        ((short[])node.slots[3])[0] = id;
        performAction((byte)6, (Node)node.slots[1]);
    }

    private static Node createForCode(int tag, Node node) {
        if (node.type == 41) {
            return createDefault(tag, node);
        }
        Node result = null;
        switch (tag) {
            case -102:
            case -18:
            case 12:
            case 13:
                switch (tag) {
                    case -102:
                        // tries to open the more-games link; no node is built here
                        int launched = 0;
                        final simcitysocieties midlet = cityMidlet;
                        // Only on platforms 2 and 3, and only when the application properties set
                        // Browser-Launch-Enabled to 1 and give the link; the app then exits and
                        // opens the link in shutdown. No screen is built, so createDefault is
                        // asked and returns null.
                        if (NodeUtil.getPlatform(midlet) == 2 || NodeUtil.getPlatform(midlet) == 3) {
                            final String url = ((MIDlet) midlet).getAppProperty("MoreGames-WAP-URI");
                            final String launchEnabled = ((MIDlet) midlet).getAppProperty("Browser-Launch-Enabled");
                            if (launchEnabled != null && launchEnabled.equals("1") && url != null) {
                                try {
                                    midlet.inputLocked = true;
                                    midlet.statusText = url;
                                    shutdown(midlet);
                                    launched = 1;
                                } catch (Throwable ignored) {
                                }
                            }
                        }
                        break;
                    case -18:
                        if (NodeUtil.getPlatform(cityMidlet) == 1) {
                            Node textScreen = new Node(85); // text screen without the version
                            setParams((byte)11, 17, 55, 54, 0, 2, -96, 1, textScreen);
                            result = textScreen;
                            break;
                        }
                        Node fallbackSprite = new Node(92);
                        NodeUtil.initSprite((byte)18, 18, -102, -96, 20, 19, fallbackSprite);
                        result = fallbackSprite;
                        break;

                    case 12:
                        Node sprite = new Node(92);
                        NodeUtil.initSprite((byte)18, 18, -102, -96, 20, 19, sprite);
                        result = sprite;
                        break;

                    case 13:
                        Node versionScreen = new Node(111);
                        setParams((byte)11, 17, 55, 54, 0, 2, -96, 1, versionScreen);
                        result = versionScreen;
                        break;

                    default:
                        break;
                }
                break;
            case -21:
                result = new Node(true, 2);
                NodeUtil.setInt(1, 15, result);
                result.height = 9;
                break;
            case -20:
                result = new Node(92);
                NodeUtil.initSprite((byte)21, 18, -114, -96, 15, 9, result);
                break;
            case -17:
                result = new Node(92);
                NodeUtil.initSprite((byte)15, 18, -100, -98, 14, 8, result);
                break;
            case -16:
                result = new Node(92);
                NodeUtil.initSprite((byte)14, 18, -99, -96, 13, 9, result);
                break;
            case -15:
                result = new Node(92);
                NodeUtil.initSprite((byte)13, 18, -95, -96, 12, 7, result);
                break;
            case -9:
                result = new Node(179);
                NodeUtil.setInt(1, 12, result);
                result.height = 6;
                break;
            case -5:
                result = new Node(19);
                NodeUtil.initSprite((byte)4, 18, -83, -84, 16, 17, result);
                break;
            case 9: // '\b'
                result = new Node(92);
                NodeUtil.initSprite((byte)20, 18, -98, -96, 10, 11, result);
                break;
            default:
                break;
        }
        if (result == null) {
            result = createDefault(tag, node);
        }
        return result;
    }

    // tiles the source region over the given area, clipped to the node's bounds
    public static void drawTiled(Anchor anchor, short tileW, short tileH, short insetX, short insetY, short srcX, short srcY, short srcW, short srcH, short originX, short originY, short areaW, short areaH, Node node) {
        final short offsetX = NodeUtil.getShortAt(1, node);
        final short offsetY = NodeUtil.getShortAt(2, node);
        short left = (short) (originX + offsetX);
        short top = (short) (originY + offsetY);
        final int clipRight = node.x + NodeUtil.getShortAt(0, node);
        int right = left + areaW;
        final int clipBottom = node.y + node.height;
        int bottom = top + areaH;
        if (node.x > left) {
            left = node.x;
        }
        if (node.y > top) {
            top = node.y;
        }
        if (clipRight < right) {
            right = clipRight;
        }
        if (clipBottom < bottom) {
            bottom = clipBottom;
        }
        final short width = (short) (right - left);
        final short height = (short) (bottom - top);
        // Nothing is drawn when the clipped area is empty in either direction.
        if (width > 0) {
            if (height <= 0) {
                return;
            }
            final int startX = left - offsetX;
            final int endX = startX + width;
            int rowY = top - offsetY;
            final int endY = rowY + height;
            int rowStep;
            for (; rowY < endY; rowY += rowStep) {
                // Clipping keeps rowY at or past originY, so the phase is never negative. With
                // tiles 16 high, originY 0 and rowY 20, the phase is 4 and this row draws 12
                // lines.
                final int phaseY = (rowY - originY) % tileH;
                int spanY = endY - rowY + phaseY;
                if (tileH < spanY) {
                    spanY = tileH;
                }
                rowStep = spanY - phaseY;
                // insetY and insetX trim the start of each tile, and srcH and srcW bound its
                // length. cut and drawOff place the visible piece when a row or column starts
                // part-way into a tile.
                int drawOffY = insetY - phaseY;
                if (drawOffY < 0) {
                    drawOffY = 0;
                }
                int cutY = phaseY - insetY;
                if (cutY < 0) {
                    cutY = 0;
                }
                int visY = spanY - insetY;
                if (srcH < visY) {
                    visY = srcH;
                }
                int drawH = visY - cutY;
                if (drawH < 0) {
                    drawH = 0;
                }
                int colStep;
                for (int colX = startX; colX < endX; colX += colStep) {
                    final int phaseX = (colX - originX) % tileW;
                    int spanX = endX - colX + phaseX;
                    if (tileW < spanX) {
                        spanX = tileW;
                    }
                    colStep = spanX - phaseX;
                    int drawOffX = insetX - phaseX;
                    if (drawOffX < 0) {
                        drawOffX = 0;
                    }
                    int cutX = phaseX - insetX;
                    if (cutX < 0) {
                        cutX = 0;
                    }
                    int visX = spanX - insetX;
                    if (srcW < visX) {
                        visX = srcW;
                    }
                    int drawW = visX - cutX;
                    if (drawW < 0) {
                        drawW = 0;
                    }
                    // State 1 marks each piece as lying inside the computed clip; it is cleared
                    // after the last one.
                    node.state = 1;
                    NodeUtil.drawRegion(anchor, (short)(colX + drawOffX), (short)(rowY + drawOffY), (short)(srcX + cutX), (short)(srcY + cutY), (short)drawW, (short)drawH, node);
                }
            }
            node.state = 0;
        }
    }

    public static void buildVersionInfo(Node root) {
        final Node view = new Node(113);
        appendTo((Node)NodeUtil.getLoadedObject(4, (Node)root.slots[4]), view);
        appendTo((Node)NodeUtil.getLoadedObject(5, (Node)root.slots[4]), view);
        appendTo(stringToNode(" "), view);
        final Node dot = new Node(stringToNode("."), 113);
        final Node expectedVersion = new Node((byte)1, 113);
        appendTo(dot, expectedVersion);
        appendTo(new Node((byte)16, 113), expectedVersion);
        appendTo(dot, expectedVersion);
        appendTo(new Node((byte)12, 113), expectedVersion);
        final Node shownVersion = new Node(expectedVersion, 113);
        final Node propertyName = stringToNode("MIDlet-Version");
        String version = "NULL";
        try {
            version = ((simcitysocieties)current.slots[5]).getAppProperty(NodeUtil.toText(propertyName));
        }
        catch (NullPointerException ex) {}
        if (version == null) {
            version = "NULL";
        }
        if (!bytesEqual(shownVersion, new Node(stringToNode(version), 113))) {
            appendTo(stringToNode("-Error"), shownVersion);
        }
        appendTo(shownVersion, view);
        appendTo(NodeUtil.charNode((byte)13), view);
        appendTo(NodeUtil.charNode((byte)13), view);
        appendTo((Node)NodeUtil.getLoadedObject(6, (Node)root.slots[4]), view);
        appendTo((Node)NodeUtil.getLoadedObject(7, (Node)root.slots[4]), view);
        layoutTextScreen((Node)root.slots[7], view, true, (Node)root.slots[8]);
    }

    /**
     * Completes the building at tile (type, idx). Returns 2 when none stands there or it is
     * locked, 1 when it is 4 or more tiles wide, and 0 otherwise.
     */
    private static int tryPlaceBuilding(int type, int idx, Node state) {
        int result = 0;
        Node pt;
        if ((pt = findNodeAt(type, idx, NodeUtil.mapOf((Node)state.slots[2]))) == null || NodeUtil.isLocked(pt)) {
            return 2;
        }
        if (NodeUtil.layerOf(pt) != 1) {
            final Node map = (Node)state.slots[1];
            // Pays the build cost unless the building is on layer 1, then takes its five value
            // costs (stats 7..11, getEntry) from the budget totals.
            NodeUtil.applyAmount(pt, costOf(pt), map);
        }
        for (int i = 0; i < 5; i++) {
            final Node budget = NodeUtil.budgetOf(state);
            addToTotal((byte)i, -getEntry((byte)i, pt), budget);
        }

        Node target = null;
        if (NodeUtil.sizeOf(pt) >= 4) {
            result = 1;
        }

        final Node bref = NodeUtil.mapOf((Node)state.slots[2]);
        setKind((byte)2, pt);

        for (int k = 0; k < NodeUtil.sizeOf(pt); ++k) {
            for (int l = 0; l < NodeUtil.sizeOf(pt); ++l) {
                markTile(pt.state - l, pt.height - k, true, bref);
            }
        }

        // If the cursor was holding this building, it lets go and takes the building's tile.
        if ((target = (Node)bref.slots[5]).slots[2] != null && pt == NodeUtil.headOf(target)) {
            NodeUtil.setInt(0, NodeUtil.countOf(target), target); // the cursor's own tile
            NodeUtil.setInt(1, cellHeight(target), target);
            target.slots[2] = null;
            target.height = 0;
        }

        final Node population = target = populationOf(state);
        final int delta = -leaningDeltaOf(pt);
        NodeUtil.setInt(1, NodeUtil.getIntAt(1, population) + delta, target);
        return result;
    }

    /**
     * Ticker (60): int 2 counts down, and each 200 ms step runs advance and asks for a redraw; a
     * long delta runs several steps. State 5 stops it. For cameras, a pending jump copies ints 2/3
     * to 0/1, and mode x 1 picks a new jitter in -8..8 (ints 4/5) every 50 ms.
     */
    private static boolean updateTimers(int t, Node w) {
        if (w.type == 60) {
            boolean redraw = false;
            if ((byte)w.state != 5) {
                NodeUtil.setInt(2, NodeUtil.getIntAt(2, w) - t, w);
                while (NodeUtil.getIntAt(2, w) <= 0) {
                    advance((byte)w.state, w);
                    NodeUtil.setInt(2, NodeUtil.getIntAt(2, w) + 200, w);
                    redraw = true;
                }
            }
            return redraw;
        }
        int changed = 0;
        if ((byte)w.state != 0) {
            NodeUtil.setInt(0, NodeUtil.getIntAt(2, w), w);
            NodeUtil.setInt(1, NodeUtil.getIntAt(3, w), w);
            if (w.type != 165) {
                NodeUtil.setMode((byte)0, w);
            } else {
                w.state = 0;
            }
            changed = 1;
        }
        if (w.type != 165) {
            if ((byte)w.x != 0) {
                switch ((byte)w.x) {
                case 1:
                    NodeUtil.setInt(6, NodeUtil.getIntAt(6, w) - t, w);
                    if (NodeUtil.getIntAt(6, w) <= 0) {
                        NodeUtil.setInt(4, randomBetween((short)-8, (short)8), w);
                        NodeUtil.setInt(5, randomBetween((short)-8, (short)8), w);
                        NodeUtil.setInt(6, 50, w);
                    }
                    break;
                default:
                    break;
                }
                changed = 1;
            }
        }
        return changed != 0;
    }

    /**
     * Adds to output (short[] slot 1, count int 1, growth step int 0) the ids among the 15
     * catalogue entries that match kind. With sameTypeOnly it adds instead the others sharing
     * ref's stat 1. pos is the count, so each id goes at the end.
     */
    public static void scanCandidates(Node output, byte kind, boolean sameTypeOnly, short ref, Node tmplist) {
        final Node catalogue = dataOf(focusedOf(getCityRoot()));
        for (int i = 0; i < 15; ++i) {
            final short candidate = (short)((int[])((Node)catalogue.slots[0]).slots[1])[i];
            if (!NodeUtil.matchesKind(candidate, kind, catalogue) || sameTypeOnly) {
                if (!sameTypeOnly) {
                    continue;
                }
                final Node typeData = dataOf(focusedOf(getCityRoot()));
                if (ref == candidate) {
                    continue;
                }
                if (readIntSlot(ref, 1, typeData) != readIntSlot(candidate, 1, typeData)) {
                    continue;
                }
            }
            int pos;
            if (!((pos = NodeUtil.getIntAt(1, output)) < 0) && pos <= NodeUtil.getIntAt(1, output)) {
                final int growCap = NodeUtil.getIntAt(1, output) + 1;
                if (NodeUtil.capacityOf(output) < growCap) {
                    // Grows by the step when that is enough: capacity 8 with step 4 gives 12.
                    final short[] grown = new short[(growCap - NodeUtil.capacityOf(output) < NodeUtil.getIntAt(0, output))
                                        ? (NodeUtil.capacityOf(output) + NodeUtil.getIntAt(0, output)) : growCap];
                    for (int j = 0; j < NodeUtil.getIntAt(1, output); ++j) {
                        grown[j] = ((short[])output.slots[1])[j];
                    }
                    output.slots[1] = grown;
                }

                for (int k = NodeUtil.getIntAt(1, output); k > pos; --k) {
                    ((short[])output.slots[1])[k] = ((short[])output.slots[1])[k - 1];
                }

                NodeUtil.setInt(1, NodeUtil.getIntAt(1, output) + 1, output);
                ((short[])output.slots[1])[pos] = candidate;
            }
        }
    }

    // Catalogue (81) joining the game: the ids it lists (kind 1: the buildings like its source; kind 0: the category
    // the chosen item has while record 20 made it pending, else the bottom panel's open tab), its item (slot 9) of each
    // id in its list (slot 19), the list at the place the city keeps for the category; the chosen item (slot 6)
    // hears of it.
    static void openCatalogue(Node selector) {
        Node chosen = NodeUtil.chosenItemOf(NodeUtil.model()), source = (Node) selector.slots[8], list = (Node) selector.slots[19];
        byte category = source != null ? (byte) readIntSlot(source.x, 0, getGrid(null)) : chosen.state != 0 ? getByteShift(1, chosen)
                : (byte) NodeUtil.getIntAt(0, (Node) ((Node) ((Node) selector.slots[1]).slots[11]).slots[1]);
        selector.slots[6] = chosen;
        chosen.x = category;
        scanCandidates((Node) selector.slots[4], category, selector.x == 1, source == null ? -1 : source.x, null);
        NodeUtil.clearChildren(list);
        Node[] items = new Node[NodeUtil.getIntAt(1, (Node) selector.slots[4])];
        for (int i = 0; i < items.length; i++) {
            items[i] = ((Node[]) selector.slots[9])[((short[]) ((Node) selector.slots[4]).slots[1])[i]];
            items[i].y = (short) (i * 14);
            setSlotActive(false, items[i]);
            attachAll(list, items[i]);
        }
        list.slots[6] = items;
        NodeUtil.setInt(1, items.length, list);
        NodeUtil.setInt(2, -1, list);
        int at = ((int[]) getCityNode(getCityRoot()).slots[9])[category];
        if (items.length > 0) {
            focusList(at < items.length ? at : 0, list);
        }
    }

    // A popup's list (156) takes the keys at item index.
    static void focusList(int index, Node list) {
        setActiveIndex(index, false, list);
        setKeyFocus(NodeUtil.getItem(index, list));
    }

    public static Node cityRoot;
    public static boolean firstFrame = true;
    public static GameCanvas2 screen;
    public static boolean busy;
    public static Node headNode;
    public static boolean afterTick;

    /**
     * Mode picks the track. Modes 0..2 take object 0, and 3..6 objects 1..4. Modes 0 and 1 take
     * them from the banks in slots 1 and 2, and modes 2..6 from slot 0; other modes find no bank.
     */
    public static void setRoute(byte mode, boolean preferWater, Node obj) {
        if (NodeUtil.isReady(obj)) {
            NodeUtil.reset(obj);
            Node banks = (Node) obj.slots[1];
            Node target = null;
            int linkIndex;
            switch (mode) {
            case 0:
            case 1:
            case 2:
                linkIndex = 0;
                break;

            case 3:
                linkIndex = 1;
                break;

            case 4:
                linkIndex = 2;
                break;

            case 5:
                linkIndex = 3;
                break;

            case 6:
                linkIndex = 4;
                break;

            default:
                linkIndex = -1;
                break;
            }
            if (mode >= 0 && mode < 1)
                target = (Node) ((Node) banks.slots[1]).slots[1];
            else if (mode >= 1 && mode < 2)
                target = (Node) ((Node) banks.slots[2]).slots[1];
            else if (mode >= 2 && mode < 7)
                target = (Node) ((Node) banks.slots[0]).slots[1];
            setTarget((ObjectNode) NodeUtil.getLoadedObject(linkIndex, target), obj);
            if (obj.type == 35) {
                NodeUtil.startTrack(obj);
                return;
            }
            NodeUtil.tick(obj);
        }
    }

    public static void layoutNodes(Node parent) {
        Node loadedLayout;
        Node ready = (Node) NodeUtil.getLoadedObject(3, loadedLayout = (Node) parent.slots[4]);
        Node child2 = (Node) NodeUtil.getLoadedObject(4, loadedLayout);
        NodeUtil.setShortAt(8, (short) (byte) NodeUtil.getIntAt(8, parent), ready);
        NodeUtil.setShortAt(8, (short) (byte) NodeUtil.getIntAt(6, parent), child2);
        Node source = new Node(139);
        applyTree(((Node) parent.slots[7]), source);
        if (parent.type != 67) {
            Node layout = ((Node) parent.slots[4]);
            parent.slots[10] = (Node) NodeUtil.getLoadedObject(2, layout); // the message box
            Node text = (Node) NodeUtil.getLoadedObject(NodeUtil.getIntAt(9, parent), layout);
            layoutTextScreen(((Node) parent.slots[10]), text, true, ((Node) parent.slots[13]));
        } else {
            Node layout = ((Node) parent.slots[4]);
            Node text = (Node) NodeUtil.getLoadedObject(NodeUtil.getIntAt(7, parent), layout);
            layoutTextScreen((Node) NodeUtil.getLoadedObject(6, (Node) parent.slots[4]), text, false, new Node(70));
        }
        refreshNode(parent);
    }

    /**
     * Containers pass the focus down to their content. Any other node becomes the head of the
     * focus chain (root slot 6), and the chains are spliced by their difference in length.
     */
    public static void setKeyFocus(Node root) {
        switch (root.type) {
        case 114:
        case 10:
        case 36:
        case 94:
        case 99:
            if ((Node) root.slots[7] == null)
                root.slots[7] = (Node) getCityRoot().slots[6];
            Node next;
            switch (root.type) {
            case 36:
                next = (Node) root.slots[13];
                break;

            case 99:
                if (NodeUtil.getIntAt(1, (Node) root.slots[19]) > 0)
                    next = (Node) root.slots[19];
                else
                    next = (Node) root.slots[31];
                break;

            default:
                next = (Node) root.slots[11];
                break;
            }
            setKeyFocus(next);
            return;
        }
        Node city = getCityRoot();
        Node slot = NodeUtil.takeLink(root);
        Node oldTail = (Node) city.slots[6];
        city.slots[6] = slot;
        Node tail = slot;
        int slotLen = 0;
        do
            slotLen++;
        while ((tail = NodeUtil.getNext(tail)) != null);

        tail = oldTail;
        int tailLen = 0;
        do
            tailLen++;
        while ((tail = NodeUtil.getNext(tail)) != null);

        NodeUtil.spliceAfter(oldTail, slot, slotLen - tailLen);
    }

    /**
     * True when some tile just outside the footprint is occupied and every tile of the footprint
     * is inside the area, free, holds no building and is buildable.
     */
    public static boolean isSurrounded(Node obj) {
        Node map = (Node) obj.slots[1];
        int x = NodeUtil.getIntAt(0, obj);
        int y = NodeUtil.getIntAt(1, obj);
        int radius = getSize(obj);
        boolean proximityFlag = false;
        for (int i = 0; i < radius; i++) {
            if (NodeUtil.isOccupied(x + 1, y - i, map) || NodeUtil.isOccupied(x - radius, y - i, map)) {
                proximityFlag = true;
                break;
            }
        }

        if (!proximityFlag) {
            for (int i = 0; i < radius; i++) {
                if (NodeUtil.isOccupied(x - i, y + 1, map) || NodeUtil.isOccupied(x - i, y - radius, map)) {
                    proximityFlag = true;
                    break;
                }
            }
        }

        if (proximityFlag) {
            for (int i = 0; i < radius; i++) {
                boolean foundFlag;
                for (int j = 0; j < radius; j++) {
                    int curX = x - j;
                    int curY = y - i;
                    foundFlag = inBounds(curX, curY) && !NodeUtil.isOccupied(curX, curY, map) && !isBlocked(curX, curY, map) ? ((boolean[]) map.slots[1])[curX + curY * 96] : false;
                    if (!foundFlag)
                        return false;
                }
            }

            return true;
        }
        return false;
    }

    public static void unlockNode(Node obj) {
        switch (obj.type) {
        case 147:
            if ((Node) obj.slots[8] != null)
                NodeUtil.setLocked(false, (Node) obj.slots[8]);
            break;

        case 144:
            unlockNode((Node) obj.slots[1]);
            break;

        case 47:
            NodeUtil.setLocked(false, (Node) obj.slots[14]);
            break;

        case 93:
            if ((Node) obj.slots[15] != null)
                NodeUtil.setLocked(true, (Node) obj.slots[15]);
            break;

        case 90:
            break;

        case 48:
            if (obj.state == 0)
                unlockNode((Node) obj.slots[1]);
            break;

        default:
            setActive(false, (Node) obj.slots[3]);
            setActive(false, (Node) obj.slots[5]);
            NodeUtil.setLocked(false, (Node) obj.slots[7]);
            NodeUtil.setLocked(false, (Node) obj.slots[8]);
            break;
        }
    }

    /**
     * Switches the session's channel to track. The channel is slot 0: next is the track wanted,
     * secondaryNode the player node. Everything happens under the sound lock, and a clip already
     * set with a live player is left as it is.
     */
    public static void setTarget(ObjectNode track, Node session) {
        ObjectNode channel = (ObjectNode) session.slots[0];
        channel.next = track;
        Node inner = channel.secondaryNode;
        Node clip = track != null ? track.primaryNode : null;
        synchronized (getSoundManager()) {
            if ((Node) inner.slots[0] != null) {
                if (isLoaded(inner) || hasSource(inner))
                    NodeUtil.resetNode(inner);
                if ((Node) inner.slots[0] == clip && (Player) ((Node) inner.slots[0]).slots[2] != null)
                    return;
                // A clip other than the new one is unloaded unless its status is 300. 300 and 400
                // are the values of Player.PREFETCHED and Player.STARTED in the Mobile Media API.
                if (NodeUtil.statusOf((Node) inner.slots[0]) != 300)
                    unloadPlayer((Node) inner.slots[0]);
            }
            inner.slots[0] = clip;
            if ((Node) inner.slots[0] != null) {
                if ((Player) clip.slots[2] == null)
                    createPlayer((Node) inner.slots[0]);
                setLooping(inner.state != 0, inner);
                setVolume(inner.y, inner);
            }
        }
    }

    private static boolean tickNode(int index, int trigger, Node obj) {
        if (obj.type != 108) {
            Node loading = (Node) getCityRoot().slots[18];
            Node src = (Node) obj.slots[2];
            if (NodeUtil.getIntAt(1, obj) == 0) {
                NodeUtil.disconnect(obj);
                if (!hasTarget(obj))
                    setActive(true, loading);
            } else if (1 == NodeUtil.getIntAt(1, obj) && hasTarget(obj)) {
                if (1 == NodeUtil.getIntAt(1, obj)) {
                    flushToParent(obj);
                    NodeUtil.clearLinks(obj);
                    setActive(true, src);
                    setActive(false, loading);
                    NodeUtil.clearDirty((Node) obj.slots[1]);
                    NodeUtil.setInt(1, 2, obj);
                }
                if (2 == NodeUtil.getIntAt(1, obj)) {
                    setPlaying(true, obj);
                    NodeUtil.setInt(1, 3, obj);
                }
            } else if (4 == NodeUtil.getIntAt(1, obj)) {
                int counter = NodeUtil.getIntAt(0, obj);
                if (counter == 0 || counter == 1) {
                    setPlaying(false, obj);
                    NodeUtil.setInt(1, 5, obj);
                    NodeUtil.setInt(0, 3, obj);
                }
            } else {
                updateNode(index, trigger, obj);
            }
            return true;
        }
        for (int i = 0; i < NodeUtil.getIntAt(0, obj); i++) {
            if (tickNode(index, trigger, ((Node[]) obj.slots[1])[i]))
                return true;
        }
        return false;
    }

    // Base value plus a scaled delta, clamped to a range that depends on the index
    public static int getClampedValue(byte index, Node obj) {
        int delta;
        int min;
        int max;
        if (index == 0) {
            // Value 0 scales its own base: base 200 with rate 8192 (0.125 in 16.16) gives 200 + 25
            // = 225, kept in 0..500.
            delta = ((int[]) obj.slots[2])[index] * ((int[]) obj.slots[3])[0] >> 16;
            min = 0;
            max = 500;
        } else if (index == 1) {
            // Value 1 ranges over -100..100 times value 0. The other values range over 0..value 0.
            delta = ((int[]) obj.slots[2])[index] * (NodeUtil.getIntAt(3, obj) * 200) >> 16;
            min = -100 * getClampedValue((byte) 0, obj);
            max = 100 * getClampedValue((byte) 0, obj);
        } else {
            delta = ((int[]) obj.slots[2])[index] * NodeUtil.getIntAt(3, obj) >> 16;
            min = 0;
            max = getClampedValue((byte) 0, obj);
        }
        int value = ((int[]) obj.slots[3])[index] + delta;
        if (min > value)
            value = min;
        if (max < value)
            value = max;
        return value;
    }

    private static boolean handleRelease(int key, Node obj) {
        switch (obj.type) {
        case 6:
        case 28:
        case 105:
        case 122:
            return isNotLoading(obj) && hasTarget(obj);

        case 42:
        case 58:
        case 107:
            return false;

        case 81:
            return true;

        case 90:
        case 147: {
            boolean handled = false;
            if (key == 6) {
                setActive(false, (Node) obj.slots[3]);
                handled = true;
            } else if (key == 5) {
                setActive(false, (Node) obj.slots[4]);
                handled = true;
            }
            return handled;
        }

        case 108:
            for (int i = 0; i < NodeUtil.getIntAt(0, obj); i++) {
                if (handleRelease(key, ((Node[]) obj.slots[1])[i]))
                    return true;
            }
            return false;

        case 178:
            if (handleRelease(key, (Node) obj.slots[15]))
                return true;
            NodeUtil.getOwner(NodeUtil.getParent((Node) obj.slots[14])).state = 5;
            return false;

        default:
            return false;
        }
    }

    public static boolean hasChild(Node obj) {
        switch (obj.type) {
        case 65:
            if ((Node) obj.slots[1] != null)
                return hasChild((Node) obj.slots[1]);
            else
                return false;

        case 18:
            if ((Node) obj.slots[1] != null)
                return true;
            else
                return false;

        case 91:
            if ((Node) obj.slots[3] != null)
                return hasChild((Node) obj.slots[3]);
            else
                return false;

        case 25:
            if ((Node) obj.slots[8] != null)
                return hasChild((Node) obj.slots[8]);
            else
                return false;

        case 14:
            return (byte) obj.state != 6 && (byte) obj.state != 0;

        default:
            if ((Node) obj.slots[4] != null)
                return hasChild((Node) obj.slots[4]);
            else
                return false;
        }
    }

    /**
     * Buffer streams (50) and records (141) read at their cursor, int 1 or int 2. Resource streams
     * open the next block when int 2 reaches the block size in int 4.
     */
    public static byte readNextByte(Node stream) {
        switch (stream.type) {
        case 50: {
            byte[] buffer = (byte[]) stream.slots[1];
            int pos = NodeUtil.getIntAt(1, stream);
            NodeUtil.setInt(1, pos + 1, stream);
            return buffer[pos];
        }

        case 141: {
            byte[] buffer = (byte[]) stream.slots[1];
            int pos = NodeUtil.getIntAt(2, stream);
            NodeUtil.setInt(2, pos + 1, stream);
            return buffer[pos];
        }

        case 14:
            return readNextByte((Node) stream.slots[2]);
        }
        if (NodeUtil.getIntAt(2, stream) >= NodeUtil.getIntAt(4, stream)) {
            advanceFrame(stream);
            NodeUtil.setInt(0, NodeUtil.getIntAt(0, stream) + 1, stream);
            NodeUtil.updateAt(NodeUtil.getIntAt(0, stream), stream);
        }
        byte[] buffer = (byte[]) stream.slots[1];
        try {
            int read;
            while ((read = ((InputStream) stream.slots[3]).read(buffer, 0, 1)) < 1) {
                if (read < 0)
                    throw new IOException();
            }
        }
        catch (Exception _ex) { }
        NodeUtil.setInt(2, NodeUtil.getIntAt(2, stream) + 1, stream);
        return buffer[0];
    }

    /**
     * The scroll (dx, dy) that brings item into view, adding positions along the parents up to
     * view. An item larger than the view aligns its bottom or right edge when moving down and its
     * top or left otherwise. Both stay 0 when view is not an ancestor.
     */
    public static void computeOffset(short[] out, Node item, boolean down, Node view) {
        int dx = 0;
        int totalX = 0;
        int dy = 0;
        int totalY = 0;
        Node node;
        for (node = NodeUtil.getNext(item); node != null && node != view; node = NodeUtil.getNext(node)) {
            totalX += node.x - NodeUtil.getShortAt(3, node);
            totalY += node.y - NodeUtil.getShortAt(4, node);
        }

        if (node == null) {
            out[0] = 0;
            out[1] = 0;
            return;
        }
        int left = (totalX + item.x) - NodeUtil.getShortAt(3, view);
        int top = (totalY + item.y) - NodeUtil.getShortAt(4, view);
        int right = (left + NodeUtil.getShortAt(0, item)) - NodeUtil.getShortAt(0, view);
        int bottom = (top + item.height) - view.height;
        boolean compareX = NodeUtil.getShortAt(0, item) > NodeUtil.getShortAt(0, view);
        boolean compareY = item.height > view.height;
        if (compareX) {
            dx = down ? right : left;
        } else {
            if (left < 0)
                dx = left;
            if (right > 0)
                dx = right;
        }
        if (compareY) {
            dy = down ? bottom : top;
        } else {
            if (top < 0)
                dy = top;
            if (bottom > 0)
                dy = bottom;
        }
        out[0] = (short) dx;
        out[1] = (short) dy;
    }

    static void releaseResources(Node obj) {
        switch (obj.type) {
        case 87:
            handleKey(-97, (Node) obj.slots[14]);
            break;

        case 178:
            unlockNode((Node) obj.slots[12]);
            unlockNode((Node) obj.slots[11]);
            NodeUtil.setLocked(false, (Node) obj.slots[18]);
            NodeUtil.clearDirty((Node) obj.slots[13]);
            ((short[]) obj.slots[8])[0] = 0; // the clock stands
            if ((Node) obj.slots[7] != null)
                unlockNode((Node) obj.slots[7]);
            break;

        case 73:
        case 54:
        case 26:
        case 42:
        case 107:
        case 58:
            break;

        case 101:
            if ((Node) obj.slots[7] != null)
                unlockNode((Node) obj.slots[7]);
            break;

        default: // menus and dialogs: nothing of the game to let go (unlockNode(getGrid) crashed without a city)
            break;
        }
    }

    /**
     * Job search for a citizen without one. Starting at a random place in group 2 of the registry,
     * the first valid workplace with room gets one more occupant (int[] slot 2, index 1).
     */
    private static boolean findCandidate(RenderState data) {
        boolean hasData = data.jobNode != null;
        if (!hasData) {
            Node row = registryOf(getMap(getCityRoot()));
            Node chosen = null;
            short offset = 0;
            if (((short[]) row.slots[4])[2] > 0)
                offset = randomBetween((short) 0, (short) (((short[]) row.slots[4])[2] - 1));
            for (int i = 0; i < ((short[]) row.slots[4])[2] && chosen == null; i++) {
                Node slot = ((Node[][]) row.slots[3])[2][(i + offset) % ((short[]) row.slots[4])[2]];
                boolean cond = NodeUtil.isValidCandidate(slot) && NodeUtil.getCapacity(slot) > getOccupants(slot);
                if (cond)
                    chosen = slot;
            }

            if (chosen != null)
                setIntSlot2(1, getIntSlot2(1, chosen) + 1, chosen);
            data.jobNode = chosen;
        }
        return data.jobNode != null;
    }

    /**
     * In game state 0, the item with key -18 moves to the end of the list and the ones after it
     * shift up.
     */
    public static void updateSchedule(Node obj) {
        if (NodeUtil.getGameState(cityMidlet) == 0) {
            Node queue = (Node) obj.slots[7];
            Node template = (Node) obj.slots[7];
            int limit = NodeUtil.getIntAt(1, template);
            int startIdx = 0;
            int matchIdx;
            byte key;
            for (matchIdx = -1; startIdx < limit; startIdx++) {
                key = (byte) NodeUtil.getShortAt(8, NodeUtil.getItem(startIdx, template));
                if (key == -18) {
                    matchIdx = startIdx;
                    break;
                }
            }

            int qSize = NodeUtil.getIntAt(1, queue);
            Node matched = NodeUtil.getItem(matchIdx, queue);
            setPlaying(false, matched);
            setActive(false, matched);
            for (startIdx = matchIdx; startIdx < qSize - 1; startIdx++)
                setItem(startIdx, NodeUtil.getItem(startIdx + 1, queue), queue);

            setItem(qSize - 1, matched, queue);
        }
        short flag = NodeUtil.getShortAt(0, obj);
        NodeUtil.setBits((Node) obj.slots[7], 0, 4, flag != 0);
        refreshNode(obj);
    }

    /**
     * Repaints only when the state changes. Type 27 shows or hides its loaded object, and 93
     * forwards to slot 14.
     */
    public static void setActive(boolean enable, Node obj) {
        switch (obj.type) {
        case 27:
            Node node = (Node) NodeUtil.getLoadedObject(0, (Node) ((Node) obj.slots[0]).slots[1]);
            if (enable)
                attachAll(getCityRoot(), node);
            else
                attachAll(null, node);
            obj.state = (short) (enable ? 1 : 0);
            break;

        case 93:
            setActive(enable, (Node) obj.slots[14]);
            break;

        default:
            if (obj.state != (enable ? 1 : 0)) {
                obj.state = (short) (enable ? 1 : 0);
                if (obj.type == 168 && NodeUtil.isOpen(obj) && NodeUtil.getShortAt(1, obj) != 0)
                    refreshScreen(true, getCityRoot());
                refreshScreen(true, getCityRoot());
            }
            break;
        }
    }

    /**
     * loop < 0 draws to the end of the text, and 0 draws nothing. Codes 10, 13, 31 and 29 take no
     * space but count toward loop, as do codes without a glyph.
     */
    private static void drawGlyphs(Node ctx, Node text, short startX, short y, int charCount, int loop, ObjectNode node) {
        Frame font = node.frame;
        if (loop == 0)
            return;
        if (loop < 0)
            loop = strLength((byte[]) text.slots[0]) - charCount;
        int first = 1;
        do {
            byte ch = ((byte[]) text.slots[0])[charCount++];
            if (ch == 10 || ch == 13 || ch == 31 || ch == 29)
                continue;
            int idx = NodeUtil.lookupIndex(ch, node.extraValues);
            if (idx != 255) {
                short curX = startX;
                short[] seg = font.data;
                int base = idx << 3;
                if (first != 0)
                    curX = (short) (curX - seg[base + 4]);
                NodeUtil.drawSheetFrame(idx, ctx, curX, y, seg[base + 6], seg[base + 7], false, false, font);
                startX = (short) (curX + seg[base + 6] + seg[base + 4]);
                first = 0;
            }
        } while (--loop != 0);
    }

    /**
     * A writing stream (50 with height set) stores its length in the header before the buffer is
     * written out. A player is closed under the sound lock.
     */
    public static void unloadPlayer(Node obj) {
        if (obj.type != 50) {
            synchronized (getSoundManager()) {
                detachFrom(obj, (Node) getSoundManager().slots[0]);
                if (obj.slots[2] != null)
                    ((Player) obj.slots[2]).close();
                obj.slots[2] = null;
            }
            Runtime.getRuntime().gc();
        } else {
            if ((byte) obj.height != 0) {
                byte[] buffer = (byte[]) obj.slots[1];
                int len = (int) NodeUtil.readLongBE(buffer, 4, NodeUtil.getIntAt(2, obj) - 4);
                NodeUtil.setInt(1, 0, obj);
                NodeUtil.patchInt(len, obj);
                NodeUtil.writeBuffer((Node) obj.slots[3], (byte[]) obj.slots[1], NodeUtil.getIntAt(2, obj), true);
            }
            obj.slots[1] = null;
            obj.slots[3] = null;
        }
    }

    /**
     * Already loaded when slot 0 is set. Reads two values it does not keep, then count block
     * offsets into an int array of count + 1.
     */
    public static void loadData(Node parent) {
        if ((Node) parent.slots[0] != null)
            return;
        Node audio = new Node((Node) parent.slots[1], 106);
        parent.slots[0] = audio;
        Node reader = new Node(14);
        reader.slots[2] = (Node) parent.slots[0];
        NodeUtil.readSmall(reader);
        NodeUtil.readSmall(reader);
        int count = (int) readCompactShort(reader);
        parent.slots[2] = new int[count + 1];
        for (int i = 0; i < count; i++) {
            int v = NodeUtil.readSmall(reader);
            ((int[]) parent.slots[2])[i] = v;
        }
    }

    /**
     * Trailing bytes without a glyph, -1 and 10 are dropped before measuring, so they add no
     * width.
     */
    public static int measureText(Node text, int offset, int len, boolean firstRow, ObjectNode node) {
        Frame frame = node.frame;
        int width = 0;
        boolean first = true;
        if (len < 0)
            len = strLength((byte[]) text.slots[0]) - offset;
        if (len <= 0)
            return 0;
        // Skip trailing bytes that have no glyph
        do {
            byte ch = ((byte[]) text.slots[0])[offset + len - 1];
            if (ch != -1 && ch != 10 && NodeUtil.lookupIndex(ch, node.extraValues) != 255)
                break;
        } while (--len > 0);
        while (len-- > 0) {
            width += lookupCost(frame, ((byte[]) text.slots[0])[offset++], first, len <= 0, firstRow, node);
            first = false;
        }
        return width;
    }

    public static void releaseLists(Node obj) {
        if ((Node) obj.slots[6] != null) {
            NodeUtil.unbind(null, (Node) obj.slots[6]);
            obj.slots[6] = null;
        }
        if ((Node) obj.slots[5] != null) {
            attachAll(null, (Node) obj.slots[5]);
            obj.slots[5] = null;
        }
        if ((Node) obj.slots[4] != null) {
            for (int i = 0; i < NodeUtil.getIntAt(1, (Node) obj.slots[4]); i++) {
                attachAll(null, NodeUtil.getItem(i, (Node) obj.slots[4]));
            }

            clearRange(1, 0, (Node) obj.slots[4]);
            obj.slots[4] = null;
        }
    }


    private static void advanceLast(Node node) {
        Node last;
        int scale;
        last = (Node) NodeUtil.getParent(node).slots[0];
        if (last.type == 43) {
            scale = NodeUtil.getHeight(last);
        } else {
            scale = NodeUtil.getWidth(last);
        }
        NodeUtil.setValue(scale, node);
        Node nextNode;
        nextNode = populationOf(node);
        if (nextNode.type == 15) {
            NodeUtil.removeItem(nextNode);
        } else {
            advanceLast(nextNode);
        }
        NodeUtil.setInt(2, NodeUtil.getIntAt(2, node) + 1, node);
        Node muses;
        muses = (Node) node.slots[3];
        if (NodeUtil.getIntAt(0, muses) > 0) {
            NodeUtil.setInt(0, NodeUtil.getIntAt(0, muses) - 1, muses);
        }
        if (node.height == 0) {
            node.state = 1;
        }
    }

    public static void releaseNode(Node node) {
        switch (node.type) {
            case 28:
            case 108:
                if (node.type != 28) {
                    if (node.type == 108) {
                        for (int i = 0; i < NodeUtil.getIntAt(0, node); i++) {
                            releaseNode(((Node[]) node.slots[1])[i]);
                        }

                    }
                } else {
                    if ((Node) node.slots[2] != null) {
                        NodeUtil.freeNode((Node) node.slots[2]);
                        node.slots[2] = null;
                    }
                    NodeUtil.setInt(1, 0, node);
                }
                return;
            case 48:
                NodeUtil.freeNode((Node) node.slots[1]);
                NodeUtil.setInt(0, -101, node);
                break;
            default:
                if ((Node) node.slots[2] != null) {
                    NodeUtil.freeNode((Node) node.slots[2]);
                    node.slots[2] = null;
                }

                NodeUtil.setInt(1, 0, node);
                return;
        }

    }

    public static int measureSize(Node node) {
        if (node.type != 60) {
            if (node.type == 141) {
                // A record takes a flag byte plus its int 0 bytes, as writeNode writes it.
                return 1 + NodeUtil.getIntAt(0, node);
            }
            if (node.type == 34) {
                int total;
                // 8 bytes for the version and counter ints written before the records;
                // newWorkBuffer adds 4 more.
                total = 8;
                for (int i = 0; i < NodeUtil.getIntAt(0, node); i++) {
                    total += measureSize(((Node[]) node.slots[2])[i]);
                }

                return total;
            }
        } else {
            if (NodeUtil.isFull(node)) {
                Node entity;
                short y;
                entity = NodeUtil.getNext(NodeUtil.getParent(NodeUtil.chosenItemOf(getSession(getCityRoot()))));
                Node grid = getGrid(getSession(getCityRoot()));
                y = NodeUtil.getShortAt(0, entity);
                return readIntSlot(y, 1, grid);
            }
            if (NodeUtil.hasChild(node)) {
                return NodeUtil.countChildren((Node) node.slots[2]);
            }
            return 1;
        }
        return NodeUtil.getIntAt(1, node);
    }

    public static void setupObjectNode(Node node, ObjectNode objectNode) {
        short[] frameData;
        int limit;
        objectNode.parent = (ObjectNode) NodeUtil.readObject((byte) 4, false, false, node);
        objectNode.frame = (Frame) NodeUtil.readObject((byte) 12, true, false, node);
        objectNode.state = readMode(node);
        objectNode.frame.data = objectNode.parent.shortValues;
        frameData = objectNode.frame.data;
        limit = objectNode.frame.data.length >> 3;
        ObjectNode source;
        short[] lookup;
        source = objectNode.parent;
        // Index the 8-value records by the low byte of their last value
        if (source.extraValues[2] == 0) {
            int cycle;
            int loop;
            int k;
            // The table spans the codes from the low byte of the first record's value 7 to that of
            // the last, so those two must hold the lowest and highest code. lookup[3 + code -
            // first] is the record index, -1 for a code without one. [1] is the first code and [2]
            // how many codes there are; a nonzero [2] means the table is already built.
            cycle = frameData[7] & 255;
            loop = frameData[((limit - 1) << 3) + 7] & 255;
            lookup = source.extraValues;
            for (k = cycle; k <= loop; k++) {
                lookup[k + 3 - cycle] = -1;
            }

            for (k = 0; k < limit; k++) {
                lookup[3 + (frameData[(k << 3) + 7] & 255) - cycle] = (short) k;
            }

            lookup[1] = (short) cycle;
            lookup[2] = (short) (loop - cycle + 1);
        }
    }

    /**
     * A record (141) only sets its cursor, cut to a short. Other streams are read in blocks of int
     * 3 bytes. A position past the end goes to the last byte, a move to another block or backward
     * reopens the block, and the rest is skipped forward.
     */
    public static void seekTo(int position, Node node) {
        int total;
        if (node.type == 141) {
            NodeUtil.setInt(2, (short) position, node);
            return;
        }
        total = measureSize(node);
        int blockSize;
        blockSize = NodeUtil.getIntAt(3, node);
        int block;
        int remainder;
        if (position >= total) {
            block = (total - 1) / blockSize;
            remainder = total - (block * blockSize);
        } else {
            block = position / blockSize;
            remainder = position % blockSize;
        }
        if (block != NodeUtil.getIntAt(0, node) || remainder < NodeUtil.getIntAt(2, node)) {
            NodeUtil.setInt(0, block, node);
            advanceFrame(node);
            NodeUtil.updateAt(NodeUtil.getIntAt(0, node), node);
        } else {
            remainder = remainder - NodeUtil.getIntAt(2, node);
        }
        int skipped;
        int done;
        skipped = -1;
        done = 0;
        int toSkip;
        try {
            // skip may return less than asked. A return of 0 ends the loop, and int 2 grows only
            // by what was skipped.
            while (done < remainder && skipped != 0) {
                toSkip = remainder - done;
                skipped = (int) ((InputStream) node.slots[3]).skip(toSkip);
                done += skipped;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        NodeUtil.setInt(2, NodeUtil.getIntAt(2, node) + done, node);
    }

    /**
     * Maps key codes to the game's key numbers. 1..4 are the arrows (up, down, left, right), 7..16
     * the digits 0..9, 17 star and 18 pound; 20, 24 and 25 cover the other listed keys, and 0
     * means ignored. Any other key falls back on getGameAction: UP, DOWN, LEFT, RIGHT and FIRE
     * become 1, 2, 3, 4 and 20.
     */
    public static int toGameAction(int keyCode, GameCanvas2 canvas) {
        // Codes -20, -22 and -21 are handled as 20, 22 and 21.
        if (keyCode == -20) {
            keyCode = 20;
        }
        if (keyCode == -22) {
            keyCode = 22;
        }
        if (keyCode == -21) {
            keyCode = 21;
        }
        if (keyCode == 1) {
            return 1;
        }
        if (keyCode == 6) {
            return 2;
        }
        if (keyCode == 2) {
            return 3;
        }
        if (keyCode == 5) {
            return 4;
        }
        if (keyCode == 99999) {
            return 22;
        }
        if (keyCode == 99999) {
            return 23;
        }
        if (keyCode == Canvas.KEY_STAR) {
            return 17;
        }
        if (keyCode == Canvas.KEY_POUND) {
            return 18;
        }
        if (keyCode == 20) {
            return 20;
        }
        if (keyCode == 22) {
            return 24;
        }
        if (keyCode == -9996 || keyCode == -7) {
            return 24;
        }
        if (keyCode == 21) {
            return 25;
        }
        if (keyCode == -9997 || keyCode == -6) {
            return 25;
        }
        if (keyCode == Canvas.KEY_STAR) {
            return 17;
        }
        if (keyCode == Canvas.KEY_POUND) {
            return 18;
        }
        if (keyCode == Canvas.KEY_NUM0) {
            return 7;
        }
        if (keyCode == Canvas.KEY_NUM1) {
            return 8;
        }
        if (keyCode == Canvas.KEY_NUM2) {
            return 9;
        }
        if (keyCode == Canvas.KEY_NUM3) {
            return 10;
        }
        if (keyCode == Canvas.KEY_NUM4) {
            return 11;
        }
        if (keyCode == Canvas.KEY_NUM5) {
            return 12;
        }
        if (keyCode == Canvas.KEY_NUM6) {
            return 13;
        }
        if (keyCode == Canvas.KEY_NUM7) {
            return 14;
        }
        if (keyCode == Canvas.KEY_NUM8) {
            return 15;
        }
        if (keyCode == Canvas.KEY_NUM9) {
            return 16;
        }
        if (keyCode == -10) {
            return 0;
        }
        if (keyCode == 99999) {
            return 0;
        }
        if (keyCode == 99999) {
            return 0;
        }
        if (keyCode == 99999) {
            return 0;
        }
        if (keyCode == 0) {
            return 0;
        }
        if (keyCode == -30) {
            return 0;
        }
        if (keyCode == -31) {
            return 0;
        }
        if (keyCode == -100) {
            return 0;
        }
        if (keyCode == -101) {
            return 0;
        }
        try {
            switch (((Canvas) canvas).getGameAction(keyCode)) {
                case 1:
                    return 1;
                case 2:
                    return 3;
                case 5:
                    return 4;
                case 6:
                    return 2;
                case 8:
                    return 20;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    private static int computeValue(Node node) {
        int level;
        int otherLevel;
        if (node.type == 43) {
            Node grid;
            grid = getGrid(getSession(getCityRoot()));
            level = readIntSlot(NodeUtil.getShortAt(0, node), 3, grid);
            if (node.state != 0) {
                otherLevel = readIntSlot(node.y, 3, grid) * 30;
                level -= otherLevel / 100;
                if (level <= 0) {
                    return 0;
                }
            }
            return level;
        }
        Node factorNode = NodeUtil.getFactor(node);
        otherLevel = computeValue((Node) node.slots[0]);
        return (computeRate((byte) 0, factorNode) * otherLevel) / 100;
    }

    /**
     * Key handling. int 1 is the held key (0 for none) and id 0 is ignored. A press sends -121,
     * plus -120 while slot 6 is unchanged; a release sends -122. A press while another key is held
     * releases that one first, and with short 8 set the new one is then dropped.
     */
    public static boolean setSelectedId(int id, boolean deselect, Node node) {
        if (id == 0) {
            return false;
        }
        int tileIndex = NodeUtil.buildKey(id, node);
        int selection = NodeUtil.getIntAt(1, node);
        Node muses;
        muses = (Node) node.slots[6];
        if (deselect) {
            if (selection == id) {
                NodeUtil.setInt(1, 0, node);
                walkCandidates(muses, -122, tileIndex, muses);
            } else if (NodeUtil.getShortAt(8, node) != 0) {
                setSelectedId(selection, true, node);
            }
        } else if (selection == 0) {
            NodeUtil.setInt(1, id, node);
            NodeUtil.setInt(0, Integer.MAX_VALUE, node);
            walkCandidates(muses, -121, tileIndex, muses);
            if ((Node) node.slots[6] == muses) {
                walkCandidates(muses, -120, tileIndex, muses);
            }
        } else {
            setSelectedId(selection, true, node);
            if (NodeUtil.getShortAt(8, node) == 0) {
                setSelectedId(id, false, node);
            }
        }
        return true;
    }

    /**
     * Panel (93): locking shrinks the back node to 17 high, and unlocking grows it to 44. The
     * bottom edge stays put, so top 100 at 44 high becomes top 127 at 17.
     */
    public static void setLockState(boolean locked, Node node) {
        if (node.type == 93) {
            if ((locked ? 1 : 0) != NodeUtil.getShortAt(5, node)) {
                Node backNode;
                short x;
                short level;
                short width;
                short size;
                int height;
                backNode = NodeUtil.getTarget(((Node[]) node.slots[7])[0]);
                NodeUtil.setShortAt(5, (short) (locked ? 1 : 0), node);
                x = backNode.x;
                level = backNode.y;
                width = NodeUtil.getShortAt(0, backNode);
                size = backNode.height;
                if (locked) {
                    height = 17;
                } else {
                    height = 44;
                }
                NodeUtil.setSize(width, (short) height, backNode);
                NodeUtil.setPosition(x, (short) ((level + size) - height), backNode);
                short lockedFlag = (short) (locked ? 1 : 0);
                NodeUtil.setShortAt(1, lockedFlag, backNode);
            }
            return;
        } else {
            setLockState(locked, (Node) node.slots[1]);
            refreshNode(node);
            NodeUtil.finishChild((Node) node.slots[2]);
            if (!locked) {
                NodeUtil.setInt(1, 30000, node);
            }
        }
    }

    /**
     * Save manager with two records of the given sizes. stride lands in int 3, the version the
     * save steps compare against.
     */
    public static void initChildren(Node node, int[] sizes, int count, int stride, Node parent) {
        Node container;
        node = new Node(node, 113);
        parent.slots[4] = node;
        NodeUtil.setInt(0, 2, parent);
        NodeUtil.setInt(3, stride, parent);
        container = new Node(4);
        parent.slots[1] = container;
        ((Node) parent.slots[1]).slots[5] = parent;
        parent.slots[2] = new Node[2];
        for (int i = 0; i < 2; i++) {
            ((Node[]) parent.slots[2])[i] = new Node(141);
            int j = sizes[i];
            NodeUtil.setInt(0, j, ((Node[]) parent.slots[2])[i]);
            ((Node[]) parent.slots[2])[i].slots[1] = new byte[j];
        }
    }

    /**
     * Steps the cursor one tile (0 up, 1 +x, 2 down, 3 -x). It keeps stepping past tiles of the
     * building it holds, and it moves only when the footprint fits.
     */
    public static boolean tryMove(byte direction, Node node) {
        int x = NodeUtil.getIntAt(0, node);
        int y = NodeUtil.getIntAt(1, node);
        Node found = null;
        do {
            switch (direction) {
                case 0:
                    y--;
                    break;
                case 1:
                    x++;
                    break;
                case 2:
                    y++;
                    break;
                case 3:
                    x--;
                    break;
            }
            if (NodeUtil.hasChild(node)) {
                found = findNodeAt(x, y, (Node) node.slots[1]);
            }
        } while (NodeUtil.hasChild(node) && found == (Node) node.slots[2] && canPlaceAt(x, y, node));
        int size = getSize(node);
        if (isSingle(node)) {
            size = 1;
        }
        if (!canPlaceAt(x, y, node) || !checkRegion(x, y, size, (Node) node.slots[1])) {
            return false;
        }
        setPosition(x, y, node);
        return true;
    }

    public static void releaseChildren(Node node) {
        if ((Node) node.slots[5] != null) {
            NodeUtil.removeNode((Node) node.slots[5]);
        }
        if ((Node) node.slots[6] != null) {
            attachAll(null, (Node) node.slots[6]);
            node.slots[6] = null;
        }
        Node rootNode = getCityRoot();
        for (int i = 0; i < NodeUtil.getIntAt(0, node); i++) {
            NodeUtil.freeNode(((Node[]) node.slots[2])[i]);
        }
        if ((Node) node.slots[4] != null) {
            Node slot;
            slot = NodeUtil.getRegistry(rootNode);
            NodeUtil.freeNode((Node) node.slots[3]);
            node.slots[3] = null;
            node.slots[4] = null;
        }
    }

    public static void refreshSelection(Node node) {
        int selection = NodeUtil.getIntAt(2, (Node) node.slots[7]);
        if (selection != NodeUtil.getIntAt(6, node)) {
            NodeUtil.setInt(6, selection, node);
            bindOption((Node) node.slots[10], ((Node[]) node.slots[13])[selection], true, (Node) node.slots[15]);
            setMuted(((Node) node.slots[15]).state != 0, (Node) node.slots[12]);
            NodeUtil.updateDisplay((Node) node.slots[12]);
        }
    }

    private static void drawObjectIcon(Node node, int cellX, int cellY, int offsetX, int offsetY, Node layer) {
        // Screen position of the cell
        int screenX = (cellX << 3) - (cellY << 2) - offsetX;
        int screenY = (cellX << 1) + (cellY << 3) - offsetY;
        byte cell = NodeUtil.getCell(cellX, cellY, (Node) layer.slots[6]);
        byte kind = sheetIndexFor(categorize(cell), layer);
        int frameIndex;
        // Class 0 tiles use their value as frame, class 1 tiles their value less 30. Other classes
        // draw nothing here.
        if (0 == kind) {
            frameIndex = cell;
        } else if (1 == kind) {
            frameIndex = cell - 30;
        } else {
            frameIndex = -1;
        }

        if (-1 != frameIndex) {
            NodeUtil.drawSheetFrame(frameIndex, node, (short) screenX, (short) screenY, (short) 0, (short) 0, false, false, (Frame) ((Entity[]) layer.slots[4])[kind]);
        }
    }

    /**
     * Queues a command for the app's loop. While a restart or transition runs, only command 4 gets
     * through, and after command 4 has set redrawPending nothing more is queued.
     */
    public static void postCommand(int arg, int command, simcitysocieties app) {
        if (!app.restartRequested && !app.transitioning || command == 4) {
            if (app.redrawPending) {
                return;
            }
            switch (command) {
                case 0:
                case 1:
                    if (app.pauseRequested) {
                        app.pauseRequested = false;
                        // A command 1 that comes while the pause flag is set and another command
                        // is pending only records itself and is not queued.
                        if (command == 1 && app.pendingCommand != 0) {
                            app.pendingCommand = command;
                            return;
                        }
                    }
                    break;
                case 2:
                    app.restartRequested = true;
                    app.soundWasPlaying = NodeUtil.isSoundPlaying(getSoundManager());
                    NodeUtil.markDirty(getSoundManager());
                    NodeUtil.disposeChild(getSoundManager());
                    synchronized (app.eventQueue) {
                        app.queueSize = 0;
                    }
                    break;
                case 4:
                    setInterrupted(false, getSoundManager());
                    app.redrawPending = true;
                    break;
                default:
                    break;
            }

            boolean capacityOK = true;
            synchronized (app.eventQueue) {
                switch (command) {
                    case 0:
                        // Each command kind has its own limit, so some kinds still find room when
                        // others are blocked: 0 up to 5 entries, 2 and 4 up to 8, others up to 6.
                        capacityOK = app.queueSize < 5;
                        break;
                    case 2:
                    case 4:
                        capacityOK = app.queueSize < 8;
                        break;
                    default:
                        capacityOK = app.queueSize < 6;
                        break;
                }
            }

            if (capacityOK) {
                // The argument is masked to 32 bits so that a negative one does not fill the
                // command bits. Command 2 with argument -1 is stored as 0x00000002FFFFFFFF.
                app.pendingCommand = command;
                // Command in the high word, argument in the low word
                app.eventQueue[app.queueSize++] = arg & 0xFFFFFFFFL | ((long) command) << 32;
            }
        }
    }

    /**
     * Counts in byte[] slot 0 drop by one for index and, through encodeOpcode, for each index
     * listed for it. The lists have no cycles (every chain ends at 26, 31, 10 or 7), so the
     * recursion ends. An index listed twice drops twice; 22 lists both 30 and 28 twice. At 0, an
     * index outside 10..33 gets value 1, and one inside is set from children 1..5 of slot 2.
     */
    private static void decrementAndNotify(int index, Node node) {
        int i;
        byte[] grid = (byte[]) node.slots[0];
        grid[index]--;
        if (((byte[]) node.slots[0])[index] == 0) {
            if (index < 10 || index > 33) {
                NodeUtil.setSlot(index, (byte) 1, node);
            } else {
                for (i = 1; i < 6; i++) {
                    NodeUtil.setSlot(index, NodeUtil.getCount(((Node[]) node.slots[2])[i]), node);
                }
            }
        }

        int[] neighbors = new int[9];
        i = encodeOpcode(index, neighbors, node);
        for (index = 0; index < i; index++) {
            decrementAndNotify(neighbors[index], node);
        }

    }

    /**
     * k counts the thresholds (slot 0) that lie above the balance; with all six above it, k is 6.
     * The rate at k comes from the factor's int[] slot 1.
     */
    public static int computeRate(byte kind, Node node) {
        Node factorNode;
        factorNode = ((Node[]) node.slots[1])[kind];
        int level;
        switch (kind) {
            case 0:
                level = 0;
                break;
            case 1:
            case 2:
            case 3:
                level = 1;
                break;
            case 4:
                level = 2;
                break;
            case 5:
                level = 3;
                break;
            case 6:
                level = 4;
                break;
            default:
                level = 6;
                break;
        }

        int k = 0;
        while (6 != k && NodeUtil.getBalance((byte) level, node) < ((int[]) ((Node) node.slots[0]).slots[1])[k]) {
            k++;
        }
        return ((int[]) factorNode.slots[1])[(byte) k];
    }

    /**
     * Reads length bytes across block boundaries. When the current block (int 4 bytes, position
     * int 2) is used up, the next block (int 0 + 1) is opened.
     */
    public static int readIntoBuffer(byte[] buffer, int offset, int length, Node node) {
        int remaining = length;
        int end = offset + length;
        int counter;
        do {
            counter = NodeUtil.getIntAt(4, node) - NodeUtil.getIntAt(2, node);
            if (counter <= 0) {
                advanceFrame(node);
                NodeUtil.setInt(0, NodeUtil.getIntAt(0, node) + 1, node);
                NodeUtil.updateAt(NodeUtil.getIntAt(0, node), node);
                counter = NodeUtil.getIntAt(4, node);
            }
            int chunk = counter;
            if (remaining < chunk) {
                chunk = remaining;
            }
            counter = chunk;
            try {
                int readCount = 0;
                while ((readCount += ((InputStream) node.slots[3]).read(buffer, end - remaining + readCount, counter - readCount)) != counter) {
                    if (readCount < 0) {
                        throw new IOException();
                    }
                }
            } catch (Exception e) { }
            NodeUtil.setInt(2, NodeUtil.getIntAt(2, node) + counter, node);
            remaining -= counter;
        } while (remaining > 0);
        return length;
    }

    /**
     * Turns the five preferred language codes into two-letter names; unknown codes become en. If
     * Force-Locale is missing or auto, pickLocale chooses, and a failed pick gives menu. auto-xx
     * does the same but falls back to xx, so it needs at least 7 chars. Any other value is used as
     * it is.
     */
    public static final String resolveLocale(byte[] languageCodes, int unused, simcitysocieties midlet) {
        String[] resolved;
        String prop;
        String auto;
        resolved = new String[5];
        auto = null;
        for (int i = 0; i < 5; i++) {
            switch (languageCodes[i]) {
                case 3:
                    auto = "en";
                    break;
                case 4:
                    auto = "es";
                    break;
                case 5:
                    auto = "fr";
                    break;
                case 6:
                    auto = "da";
                    break;
                case 7:
                    auto = "de";
                    break;
                case 8:
                    auto = "it";
                    break;
                case 9:
                    auto = "pt";
                    break;
                case 10:
                    auto = "nl";
                    break;
                case 11:
                    auto = "zh";
                    break;
                case 12:
                    auto = "jp";
                    break;
                case 13:
                    auto = "no";
                    break;
                case 14:
                    auto = "sv";
                    break;
                case 15:
                    auto = "fi";
                    break;
                case 16:
                    auto = "sc";
                    break;
                case 17:
                    auto = "tc";
                    break;
                case 18:
                    auto = "ru";
                    break;
                default:
                    auto = "en";
                    break;
            }
            resolved[i] = auto;
        }

        prop = ((MIDlet) midlet).getAppProperty("Force-Locale");
        if (prop == null || prop.equals("auto")) {
            auto = NodeUtil.pickLocale(resolved, midlet);
            String locale = auto;
            return auto.equals("fail") ? "menu" : locale;
        }

        if (!prop.startsWith("auto-")) {
            return prop;
        }

        auto = NodeUtil.pickLocale(resolved, midlet);
        String picked = auto;
        if (auto.equals("fail")) {
            return prop.substring(5, 7);
        }

        // The picked name must be one of the five, or the fallback from the property is used.
        for (int i = 0; i < resolved.length; i++) {
            if (resolved[i].equals(picked)) {
                return picked;
            }
        }

        return prop.substring(5, 7);
    }

    private static void clearPendingNode(boolean flag, Node node) {
        Node gameRoot;
        switch (node.type) {
            case 16:
            case 23:
            case 44:
            case 45:
            case 74:
            case 83:
            case 103:
            case 104:
            case 119:
            case 131:
            case 134:
            case 149:
            case 168:
                if (!flag) {
                    gameRoot = getCityRoot();
                    if ((Node) gameRoot.slots[6] == node) {
                        clearSelection(gameRoot);
                    }
                    return;
                }
                return;
            default:
                if (!flag) {
                    gameRoot = getCityRoot();
                    if ((Node) gameRoot.slots[6] == node) {
                        clearSelection(gameRoot);
                    }
                }
                for (Node child = (Node) node.slots[4]; child != null; child = (Node) child.slots[1]) {
                    clearPendingNode(flag, child);
                }
                walkCandidates(node, -123, flag ? 1 : 0, node);
                return;
        }
    }

    /**
     * node must be in its group, or the search runs off the array. The last entry fills the gap,
     * so the order changes, and a caller walking the group must look at the same index again.
     */
    public static void removeFromSlot(Node node, Node registry) {
        int i = 3;
        if (NodeUtil.checkNode(node.x, (byte) 0, (Node) node.slots[3])) {
            i = 0;
        } else if (NodeUtil.isCitizen(node)) {
            i = 1;
        } else if (NodeUtil.isWorker(node)) {
            i = 2;
        }
        int last = (short) (((short[]) registry.slots[4])[i] - 1);
        int k = 0;
        while (((Node[][]) registry.slots[3])[i][k] != node) {
            k++;
        }
        ((Node[][]) registry.slots[3])[i][k] = ((Node[][]) registry.slots[3])[i][last];
        ((Node[][]) registry.slots[3])[i][last] = null;
        ((short[]) registry.slots[4])[i] = (short) last;
    }

    /**
     * Buildings chain through slot 0, starting at slot 0 of the map's slot 6. The first one whose
     * footprint holds (x, y) is returned, or null if none does.
     */
    public static Node findNodeAt(int x, int y, Node node) {
        Node child;
        if (node.type == 25) {
            child = (Node) ((Node) node.slots[6]).slots[0];
            return (child != null) ? findNodeAt(x, y, child) : null;
        }

        if (!contains(x, y, node)) {
            child = (Node) node.slots[0];
            if (child == null) {
                return null;
            }
            return findNodeAt(x, y, child);
        }
        return node;
    }

    public static void clearBuffer(Node node) {
        if (node.type == 135) {
            NodeUtil.removeNode(node);
        } else if (node.type == 13) {
            node.slots[1] = null;
            NodeUtil.setInt(0, -1, node);
        } else {
            node.slots[1] = null;
            NodeUtil.setInt(0, -1, node);
            if ((Node) node.slots[3] != null) {
                NodeUtil.disposeChild(node);
            }

            node.slots[3] = null;
        }
    }

    /**
     * The frame index wraps at the frame count (8 values a frame). Shorts 1 and 2 keep the node's
     * own width and height.
     */
    public static void selectFrame(int frameIdx, Node node) {
        short height;
        Entity frame;
        frame = (Entity) node.slots[5];
        if (frame != null) {
            frameIdx = frameIdx % (((Frame) frame).data.length >> 3);
            ((int[]) node.slots[4])[0] = frameIdx;
            int width = ((Frame) frame).data[(frameIdx << 3) + 6];
            height = ((Frame) frame).data[(frameIdx << 3) + 7];
            if (NodeUtil.getShortAt(1, node) != 0) {
                width = NodeUtil.getShortAt(0, node);
            }

            if (NodeUtil.getShortAt(2, node) != 0) {
                height = node.height;
            }

            NodeUtil.setSize((short) width, height, node);
        }
    }

    public static void bindChildren(Node node) {
        Node nodeY;
        Node child;
        nodeY = (Node) ((Node) node.slots[2]).slots[1];
        child = (Node) NodeUtil.getLoadedObject(0, nodeY);
        node.slots[7] = child;
        child = (Node) NodeUtil.getLoadedObject(slotIndex(1, node), nodeY);
        node.slots[5] = child;
        child = (Node) NodeUtil.getLoadedObject(slotIndex(3, node), nodeY);
        node.slots[6] = child;
    }
  public static Node mainNode;
  public static Node auxNode;

  public static void setMuted (boolean value, Node node)
  {
    Node n;
    if (node.type == 29)
    {
      if ((n = (Node)node.slots[0]) != null &&
          NodeUtil.getShortAt (5, n) != 0)
        setMuted (value, n);
      return;
    }

    if ((value ? 1 : 0) != NodeUtil.getShortAt (6, node))
    {
      NodeUtil.setShortAt (6, (short)(value ? 1 : 0), node);
      walkCandidates (node, -125, value ? 1 : 0, node);
    }
  }

  public static void setMimeType (Node media, ObjectNode result)
  {
    String mime = "Undefined";
    switch (NodeUtil.getMediaType (media))
    {
      case 0 :
        mime = "audio/x-wav";
        break;
      case 1 :
        mime = "audio/midi";
        break;
      case 4 :
        mime = "audio/aac";
        break;
      case 3 :
        mime = "audio/vnd.qcelp";
        break;
      case 10 :
        mime = "audio/amr";
        break;
      case 6 :
        mime = "application/x-smaf";
        break;
      case 8 :
        mime = "audio/mpeg";
        break;
      case 5 :
        mime = "audio/x-tone-seq";
        break;
      case 7 :
        mime = "text/x-imelody";
        break;
    }
    result.primaryNode = new Node (24);
    result.primaryNode.slots[1] = mime;
    NodeUtil.readClipBytes (media, result.primaryNode);
  }

  /**
   * Value v to frame: 15 and up gives 7, 6..14 gives 6, 1..5 gives 5, -5..0 gives 2, -14..-6 gives
   * 3, and anything lower gives 4. c of 6 hides the channel's mark.
   */
  public static void updateChannel (int channel, byte c, int v, Node node)
  {
    Node aux;
    short level;
    if (c == 6)
      setActive (false, ((Node [])node.slots[34])[channel]);
    else
    {
      aux = ((Node [])node.slots[15])[channel];
      if (v >= 15)
        level = 7;
      else if (v >= 6)
        level = 6;
      else if (v >= 1)
        level = 5;
      else if (v >= -5)
        level = 2;
      else if (v >= -14)
        level = 3;
      else
        level = 4;
      selectFrame (level, aux);
      selectFrame (c, ((Node [])node.slots[16])[channel]);
      setActive (true, ((Node [])node.slots[34])[channel]);
    }
  }

  public static void release (Node node)
  {
    int i;
    for (i = 0; i < NodeUtil.getIntAt (0, node); i++)
      NodeUtil.freeNode (((Node [])node.slots[8])[i]);

    if ((Node)node.slots[11] != null)
    {
      attachAll(null, (Node)node.slots[11]);
      node.slots[11] = null;
    }
    attachAll(null, node);
    Node root = NodeUtil.getRegistry (getCityRoot ());
    NodeUtil.freeNode((Node)node.slots[9]);
    node.slots[9] = null;
    node.slots[10] = null;
    node.slots[7] = null;
  }

  public static void layoutTextScreen (Node src, Node parent, boolean append,
                                    Node prev)
  {
    Node root = NodeUtil.childAt (0, src)
    , topNode = NodeUtil.childAt (1, src)
    , x = NodeUtil.childAt (0, topNode)
    , y = NodeUtil.childAt (1, topNode)
    ;

    src.slots[7] = x;
    src.slots[8] = y;
    src.slots[9] = root;
    refreshLayout (src, parent, append, prev);
  }

  /**
   * Writes the indices tied to code into bytes and returns how many there are. bytes needs room
   * for 6. Codes without a list return 0.
   */
  public static int encodeOpcode (int code, int [] bytes, Node ceObj)
  {
    int count = 0;
    switch (code)
    {
      case 9 :
        bytes[0] = 27;
        count = 1;
        break;
      case 11 :
      case 12 :
      case 13 :
      case 14 :
      case 15 :
      case 16 :
      case 17 :
      case 18 :
      case 21 :
      case 23 :
      case 29 :
        bytes[0] = 30;
        bytes[1] = 32;
        count = 3;
        bytes[2] = 27;
        break;
      case 19 :
        bytes[0] = 30;
        bytes[1] = 33;
        count = 3;
        bytes[2] = 28;
        break;
      case 20 :
        bytes[0] = 30;
        count = 2;
        bytes[1] = 31;
        break;
      case 22 :
        bytes[0] = 30;
        bytes[1] = 28;
        bytes[2] = 7;
        bytes[3] = 30;
        bytes[4] = 33;
        count = 6;
        bytes[5] = 28;
        break;
      case 24 :
      case 25 :
        bytes[0] = 30;
        count = 2;
        bytes[1] = 33;
        break;
      case 26 :
        break;
      case 27 :
      case 28 :
        count = 1;
        bytes[0] = 26;
        break;
      case 30 :
        count = 1;
        bytes[0] = 10;
        break;
      case 32 :
        count = 1;
        bytes[0] = 31;
        break;
      case 33 :
        count = 1;
        bytes[0] = 31;
        break;
      default :
        return 0;
    }
    return count;
  }

  private static boolean buttonPressed (Node button)
  {
    if (button.type != 108)
    {
      boolean wasPressed = button.state != (short)0;
      button.state = 0;
      return wasPressed || NodeUtil.getIntAt (1, button) == 2 ||
             NodeUtil.getIntAt (1, button) == 4;
    }
    else
    {
      boolean result = false;
      for (int i = 0; i < NodeUtil.getIntAt (0, button); i++)
      {
        if (buttonPressed (((Node [])button.slots[1])[i]))
          result = true;
      }
      return result;
    }
  }

  /**
   * Stack: head in slot 2, tail in slot 1, count int 0. The removed node's int 2 goes down by one.
   */
  private static void removeHead (Node list)
  {
    Node head;
    if ((head = (Node)list.slots[2]) != null)
    {
      if (head == (Node)list.slots[1])
        list.slots[2] = list.slots[1] = null;
      else
      {
        list.slots[2] = (Node)head.slots[1];
        head.slots[1] = null;
      }
      NodeUtil.setInt (2, NodeUtil.getIntAt (2, head) - 1,
                        head);
      NodeUtil.setInt (0, NodeUtil.getIntAt (0, list) - 1,
                        list);
    }
  }

  public static void offsetPosition (short x, short y, Node node)
  {
    short type = node.type;
    if (type == 97 ||
        type == 138)
    {
      NodeUtil.setShortAt (1, (short)(NodeUtil.getShortAt (1, node) + x),
                        node);
      NodeUtil.setShortAt (2, (short)(NodeUtil.getShortAt (2, node) + y),
                        node);

    }
    else
    {
      NodeUtil.setShortAt (3, (short)(NodeUtil.getShortAt (3, node) + x), node);
      NodeUtil.setShortAt (4, (short)(NodeUtil.getShortAt (4, node) + y), node);
      refreshScreen (true, getCityRoot ());
    }
  }

  /**
   * An upgraded building (20) grows by upgrade value 3 and is kept within 1..3. Others grow by
   * value 2 without limits.
   */
  public static int measureFootprint (Node e)
  {
    short type = e.type;
    int baseSize = NodeUtil.getLength (e);
    if (type == 20)
    {
      Node item = NodeUtil.nodeForIndex (NodeUtil.itemIndex (selectedItem (getCityRoot ())));
      if (NodeUtil.getFlag (e))
      {
        int size = baseSize + upgradeDelta ((byte)3, item);
        if (3 < size)
          size = 3;
        if (1 > size)
          size = 1;
        return size;
      }
      else
        return baseSize + upgradeDelta ((byte)2, item);
    }
    else
      return baseSize;
  }

  // Formats an amount as "$1,234,567".
  public static Node formatNumber (int number)
  {
    Node text = new Node (113);
    while (number >= 1000)
    {
      Node group = new Node (number % 1000, 113);
      // Each group below the top is padded to three digits: 1005 gives $1,005. Amounts under 1000,
      // negatives included, get no separators.
      while (strLength ((byte[])group.slots[0]) < 3)
        prependByte (0, (byte)'0', group);

      // appendTo puts text after the new group and the result replaces text, so the groups build
      // up from the right: 1234567 becomes ,567, then ,234,567, then $1,234,567.
      NodeUtil.copyText (appendTo (text, group), text);
      prependByte (0, (byte)',', text);
      number /= 1000;
    }
    NodeUtil.copyText (appendTo (text, new Node (number, 113)), text);
    prependByte (0, (byte)'$', text);
    return text;
  }

  public static void setActiveIndex (int index, boolean focus, Node node)
  {
    int prev;
    Node slot;

    if ((prev = NodeUtil.getIntAt (2, node)) == index)
      return;

    NodeUtil.setInt (2, index, node);
    if (prev >= 0)
      setSlotActive (false, ((Node [])node.slots[6])[prev]);

    NodeUtil.configureSlot (slot = ((Node [])node.slots[6])[index], false,
                           (Node)node.slots[9]);
    setSlotActive (true, slot);
    refreshAll (node);

    if (focus)
      moveFocus (slot);

    NodeUtil.setInt (3,
                  NodeUtil.getIntAt (2, node),
                  node);
  }

  public static void updateSelection (Node ce)
  {
    Node source = (Node)ce.slots[4];
    linkNodes (
      (Node)NodeUtil.getLoadedObject (NodeUtil.getIntAt (10, ce), source),
      (Node)ce.slots[11]
    );
    updateItemMarker (ce);
    setMuted (((Node)ce.slots[13]).state != 0,
                          (Node)ce.slots[11]);
  }

  /**
   * Slot 2 of the second argument holds the node it hangs under, and the first argument replaces
   * it. The old one's child chain loses this node first. While the node is shown, each change
   * repaints and sends -123, with 0 on leaving and 1 on joining.
   */
  private static void attachChild (Node child, Node parent)
  {
    Node oldChild;
    if ((oldChild = (Node)parent.slots[2]) != null)
    {
      if (NodeUtil.isShown (parent))
      {
        refreshScreen (true, getCityRoot ());
        setAttached (false, parent);
      }
      unlink (parent, oldChild);
    }

    parent.slots[2] = child;

    if (child != null)
    {
      NodeUtil.setParent (parent, child);
      if (NodeUtil.isShown (parent))
      {
        refreshScreen (true, getCityRoot ());
        setAttached (true, parent);
      }
    }
  }

  public static void applyToTarget (Node msg, Node node)
  {
    Node shadow = ((Node [])node.slots[28])[1];
    NodeUtil.copyNode (msg, shadow);
    writeBuffer (shadow);
    short i = (short)measureText (msg, 0, strLength ((byte[])msg.slots[0]),
                                         true, (ObjectNode)shadow.slots[3]);
    NodeUtil.setSize (i, shadow.height, shadow);
    setActive (false, (Node)node.slots[22]);
  }

  public static void initTracks (Node node)
  {
    Node root = NodeUtil.getRegistry (getCityRoot ());
    node.slots[9] = NodeUtil.getHandle (
      NodeUtil.getIntAt (1, node), root);
    node.slots[10] = (Node)((Node)node.slots[9]).slots[1];
    for (int i = 0; i < NodeUtil.getIntAt (0, node); i++)
      NodeUtil.requestLoad (((Node [])node.slots[8])[i]);
  }

  private static void recalcNext (Node node)
  {
    Node found = (Node)node.slots[1];
    found = findNodeAt (NodeUtil.getIntAt (0, node),
                        NodeUtil.getIntAt (1, node),
                        found);
    node.slots[2] = found;
    if ((Node)node.slots[2] != null &&
        NodeUtil.isDetached ((Node)node.slots[2]))
      node.slots[2] = null;
  }

  /**
   * int 3 sums the game time. Each update visits int 4 * elapsed (16.16) of the households, and
   * every 4000 ms ends a day, carrying the rest over.
   */
  private static boolean advanceTick (int elapsed, Node shared)
  {
    if (NodeUtil.isTimerReady (shared))
    {
      NodeUtil.setInt (3, NodeUtil.getIntAt (3, shared) + elapsed,
                        shared);
      updateHouseholds (NodeUtil.getIntAt (4, shared) * elapsed,
                        NodeUtil.getTimerNode (shared));

      if (NodeUtil.getIntAt (3, shared) >= 4000)
      {
        NodeUtil.setInt (3, NodeUtil.getIntAt (3, shared) - 4000,
                          shared);
        normalize (shared);
        return true;
      }
    }
    return false;
  }

  /**
   * Pops the top screen and shows the next one. A type-5 screen beneath it is popped as well
   * unless the mode is 2.
   */
  private static void unlinkFirst (Node parent)
  {
    Node root = getCityRoot ();
    Node head = (Node)parent.slots[1];
    removeHead (head);
    if ((head = NodeUtil.firstChild (head)) != null)
    {
      if (NodeUtil.getNodeType (head) == 5 &&
          NodeUtil.getMode ((Node)root.slots[19]) != 2)
        unlinkFirst (parent);
      else
        NodeUtil.linkAfter (head, (Node)parent.slots[2]);
    }
  }

  /**
   * Writes the model (slot 2) into record 1 and marks the record as holding data, rewound for the
   * next reader.
   */
  public static void notifyListeners (Node node)
  {
    Node root = (Node)((Node)getCityRoot ().slots[10]).slots[1];
    if (isValid (node) &&
        (Node)node.slots[2] != null)
    {
      Node msg = getChildAt (1, root);
      writeNode (msg,
                 (Node)node.slots[2]);
      updateDirtyFlags (true, msg);
    }
  }

  public static void createPlayer (Node node)
  {
    try
    {
      synchronized (getSoundManager ())
      {
        node.slots[2] =
          Manager.createPlayer (new ByteArrayInputStream (
                                  (byte[])node.slots[0]),
                                (String)node.slots[1]);
        ((Player)node.slots[2]).addPlayerListener (
          (Node)getSoundManager ().slots[0]);
        ((Player)node.slots[2]).realize ();
      }
    }
    catch (Throwable aux)
    {
    }
  }

  /**
   * A node that stops while in the focus chain hands the focus to its nearest enabled ancestor.
   */
  public static void setPlaying (boolean newState, Node node)
  {
    if ((newState ? 1 : 0) != NodeUtil.getShortAt (5, node))
    {
      NodeUtil.setShortAt (5, (short)(newState ? 1 : 0), node);
      walkCandidates (node, -126, newState ? 1 : 0,
                     node);
      if (NodeUtil.getShortAt (5, node) == 0 &&
          containsNode ((Node)getCityRoot ().slots[6], node))
        moveFocus (node);
    }
  }

  // Reads a short stored in one to three bytes; bit 0 of each byte
  // tells whether another byte follows.
  private static short readCompactShort (Node stream)
  {
    byte firstByte = readNextByte (stream);
    // The first byte carries the low six bits and the sign, because the shift keeps the byte's
    // sign. 0x0A reads as 5 and 0xFE as -1, so one byte covers -64..63.
    int value = firstByte >> 1;

    if ((firstByte & 1) != 0)
    {
      byte secondByte = readNextByte (stream);
      // A second byte adds its upper seven bits as bits 7..13 and keeps only the low seven bits
      // read so far. 0x03 then 0x04 gives 1 | 2 << 7 = 257. A third byte adds bits 14 and up in
      // the same way.
      value = (secondByte << 6) & ~((1 << 7) - 1) | value & ((1 << 7) - 1);

      if ((secondByte & 1) != 0)
        value = (readNextByte (stream) << 13) & ~((1 << 14) - 1) |
                value & ((1 << 14) - 1);
    }
    return (short)value;
  }

  public static void writeBuffer (Node ce)
  {
    ObjectNode ce_stack = (ObjectNode)ce.slots[3];
    Node frame = (Node)ce.slots[4];
    short i = (short)measureText (frame, 0, strLength ((byte[])frame.slots[0]),
                                         true, ce_stack);
    NodeUtil.setSize (i, ce.height, ce);
  }

  public static boolean isReady (Node n)
  {
    switch (n.type)
    {
      case 174 :
        return NodeUtil.isPlayable ((Node)n.slots[10]) &&
               isReady ((Node)n.slots[8]);
      case 149 :
        return isReady ((Node)n.slots[3]);
      case 178 :
        return isReady ((Node)n.slots[13]);
    }
    return ((Frame [])n.slots[1])[0] != null;
  }

  /**
   * A city slot is valid once slots 0..2 are loaded and height has reached step 4.
   */
  public static boolean isValid (Node node)
  {
    return (Node)node.slots[0] != null &&
           NodeUtil.isLoaded ((Node)node.slots[0]) &&
           (Node)node.slots[1] != null &&
           NodeUtil.isLoaded ((Node)node.slots[1]) &&
           (Node)node.slots[2] != null &&
           NodeUtil.isLoaded ((Node)node.slots[2]) &&
           4 == (byte)node.height;
  }

  /**
   * Records write in place at int 2 and set state to mark unsaved data. The buffer has a fixed
   * size, so a record cannot grow past it. Other streams go through a one-byte scratch in slot 2.
   */
  public static void appendByte (byte b, Node node)
  {
    if (node.type == 141)
    {
      byte[] bytes = (byte[])node.slots[1];
      int l = NodeUtil.getIntAt (2, node);
      NodeUtil.setInt (2, l + 1, node);
      bytes[l] = b;
      node.state = 1;
    }
    else
    {
      ((byte[])node.slots[2])[0] = b;
      NodeUtil.setBytes ((byte[])node.slots[2], 1, node);
    }
  }

  public static void rotateLeft (Node node)
  {
    Node y;
    if ((Node)
        (y = (Node)node.slots[2]).slots[3] !=
        (Node)y.slots[4])
    {
      unlink (node, y);
      node.slots[1] = (Node)y.slots[4];
      y.slots[4] = node;
    }
    refreshScreen (true, getCityRoot ());
  }

  /**
   * Root slot 8 is the scheduler, and its Vector in slot 1 gets x only once.
   */
  public static void addIfAbsent (Node x)
  {
    Node list = (Node)getCityRoot ().slots[8];
    boolean eval = ((Vector)list.slots[1])
                   .indexOf (x) >= 0;
    if (!eval)
      ((Vector)list.slots[1]).addElement (x);
  }

  /**
   * No growth: the array (slot 8 for containers, slot 2 otherwise) must already have room for one
   * more.
   */
  public static void addChild (Node child, Node owner)
  {
    if (owner.type == 114 ||
        owner.type == 10 ||
        owner.type == 36 ||
        owner.type == 94 ||
        owner.type == 99)
    {
      Node [] aux = (Node [])owner.slots[8];
      int count = NodeUtil.getIntAt (0, owner);
      NodeUtil.setInt (0, count + 1, owner);
      aux[count] = child;
    }
    else
    {
      Node [] aux = (Node [])owner.slots[2];
      int count = NodeUtil.getIntAt (0, owner);
      NodeUtil.setInt (0, count + 1, owner);
      aux[count] = child;
    }
  }

  public static boolean bytesEqual (Node first, Node second)
  {
    if (strLength ((byte[])second.slots[0]) !=
        strLength ((byte[])first.slots[0]))
      return false;

    for (int i = 0, limit = strLength ((byte[])second.slots[0]);
        i < limit; i++)
    {
      if (((byte[])second.slots[0])[i] !=
          ((byte[])first.slots[0])[i])
        return false;
    }
    return true;
  }

  public static void updateRefs (Node node)
  {
    Node layout;

    prepare (node);

    layout = (Node)node.slots[4];
    node.slots[10] = (Node)NodeUtil.getLoadedObject (6, layout);
    ((Node)node.slots[11]).slots[7] = (Node)NodeUtil.getLoadedObject (5, layout);
  }

  // Always inserts at the front of the buffer.
  private static void prependByte (int pos, byte b, Node node)
  {
    int l;
    if (0 <= (l = strLength ((byte[])node.slots[0])))
    {
      // The shift starts at the terminator, so the zero moves along too.
      ensureCapacity (l + 1, node);
      for (l++; l > 0; l--)
        ((byte[])node.slots[0])[l] = ((byte[])node.slots[0])[l - 1];
      ((byte[])node.slots[0])[0] = b;
    }
  }

  public static boolean hasSource (Node node)
  {
    boolean result = false;
    if (node.type == 48)
    {
      if ((Node)node.slots[1] != null &&
          NodeUtil.isLoaded ((Node)node.slots[1]))
        result = true;
    }
    else if ((Node)node.slots[2] != null &&
             NodeUtil.isLoaded ((Node)node.slots[2]))
      result = true;
    return result;
  }

  public static boolean needsUpdate (Node node)
  {
    return (Node)node.slots[2] != null &&
           !NodeUtil.isDetached ((Node)node.slots[2]);
  }

  public static void setVolume (short volume, Node node)
  {
    try
    {
      synchronized (getSoundManager ())
      {
        node.y = volume;
        if ((Node)node.slots[0] != null)
        {
          VolumeControl volumeControl =
            (VolumeControl)((Player)((Node)node.slots[0])
                            .slots[2])
            .getControl
            ("VolumeControl");
          // Volume 0..255 is scaled to the 0..100 of VolumeControl: 128 gives 50.
          if (volumeControl != null)
            volumeControl.setLevel (volume * 100 / 255);
        }
      }
    }
    catch (Exception ex)
    {
    }
  }

  public static Node findPlayableTrack (Node node)
  {
    Node [] x = (Node [])node.slots[6];
    for (int i = NodeUtil.getIntAt (1, node) - 1; i >= 0; i--)
    {
      if (NodeUtil.isPlayable (x[i]))
      {
        Node target = (Node)node.slots[9];
        if (containsNode (NodeUtil.getPrimary (x[i]), target))
          return x[i];
      }
    }
    return ((Node [])node.slots[6])[NodeUtil.getIntAt (1,
                                                      node) - 1];
  }

  private static void refreshParent (Node node)
  {
    if (node.type != 121)
      refreshParent ((Node)node.slots[1]);
    else
    {
      node = ((Node [])node.slots[2])[0];
      NodeUtil.replaceNode (node, (Node)node.slots[2]);
      refreshScreen (true, getCityRoot ());
    }
  }

  public static void setLooping (boolean param, Node node)
  {
    synchronized (getSoundManager ())
    {
      node.state = (short)(param ? 1 : 0);
      // A loop count of -1 repeats without end; 1 plays once.
      if ((Node)node.slots[0] != null && ((Node)node.slots[0]).slots[2] != null)
        ((Player)((Node)node.slots[0])
         .slots[2])
        .setLoopCount (param ? -1 : 1);
    }
  }

  /**
   * Tile classes: 0..27 are class 0, 28..29 and 44..94 class 2, 30 class 1, and 43 class 3, which
   * markTile writes for built land. Anything else is 6, which sheetIndexFor also uses for not
   * drawn.
   */
  private static byte categorize (byte c)
  {
    if (0 <= c && c <= 27)
      return 0;

    if (28 <= c && c <= 29 || 44 <= c && c <= 94)
      return 2;

    if (30 <= c && c <= 30)
      return 1;

    if (43 <= c && c <= 43)
      return 3;

    return 6;
  }

  public static void updateMuteState (boolean enable, Node node)
  {
    boolean eval;
    eval = NodeUtil.getShortAt (7, (Node)node.slots[13]) == 0;
    if (eval != enable)
    {
      NodeUtil.nodeForIndex (NodeUtil.getTargetIndex ((Node)node.slots[14]))
      .state = 5;
      setMuted (enable, node);
    }
  }

  /**
   * The argument order differs from the int slots: i goes to 1, j to 10, k to 7, a_stack to 8, e
   * to 5, d to 9, f to 6, and b to height.
   */
  public static void setParams (byte b, int i, int j, int k, int a_stack, int d,
                                int e, int f, Node node)
  {
    NodeUtil.setInt (1, i, node);
    node.height = b;
    NodeUtil.setInt (10, j, node);
    NodeUtil.setInt (7, k, node);
    NodeUtil.setInt (8, a_stack, node);
    NodeUtil.setInt (5, e, node);
    NodeUtil.setInt (9, d, node);
    NodeUtil.setInt (6, f, node);
  }

  public static void copyHeader (Node stream, Node node)
  {
    NodeUtil.readNodeBody (stream, node);
    Anchor anchor = (Anchor)NodeUtil.readObject ((byte)-22,
                     true, false, stream);
    node.slots[3] = anchor;
    byte flags = readNextByte (stream);

    // Flag bits 0 and 1 become shorts 1 and 2, which drawItem reads for types 45 and 134.
    NodeUtil.setShortAt (1, (short)((flags & 1) != 0 ? 1 : 0), node);
    NodeUtil.setShortAt (2, (short)((flags & 2) != 0 ? 1 : 0), node);
  }

  public static void initNode (Node parent, int i, Node child)
  {
    NodeUtil.setInt (0, -1, child);
    child.slots[3] = parent;
    NodeUtil.setInt (1, -1, child);
    child.slots[2] = new Node (4);
    ((Node)child.slots[2]).slots[5] = child;
  }

  /**
   * Leaning (int 1) to bucket: above 70 gives -3, 31..70 gives -2, 16..30 gives -1, -15..15 gives
   * 0, and the same steps below -15 give positive buckets.
   */
  public static byte computeBucket (Node population)
  {
    byte bucket = 0;
    if (NodeUtil.getIntAt (1, population) > 70)
      bucket = -3;
    else if (NodeUtil.getIntAt (1, population) > 30)
      bucket = -2;
    else if (NodeUtil.getIntAt (1, population) > 15)
      bucket = -1;
    else if (NodeUtil.getIntAt (1, population) < -70)
      bucket = 3;
    else if (NodeUtil.getIntAt (1, population) < -30)
      bucket = 2;
    else if (NodeUtil.getIntAt (1, population) < -15)
      bucket = 1;
    return bucket;
  }

  public static void prepare (Node n)
  {
    clearTimers (n);
    if (NodeUtil.getShortAt (5, (Node)n.slots[7]) != 0)
      ((Node)n.slots[8])
      .slots[2] = (Node)n.slots[7];
  }

  /**
   * tryPlaceBuilding subtracts this value. So a building whose stat 4 is positive raises the
   * leaning by 5, a negative one lowers it by 5, and zero leaves it. Only -3..3 count.
   */
  public static int leaningDeltaOf (Node building)
  {
    byte eval = (byte)readIntSlot (building.x, 4,
                                      (Node)building.slots[3]);

    int result = 0;
    switch (eval)
    {
      case -3 :
        result = 5;
        break;
      case -2 :
        result = 5;
        break;
      case -1 :
        result = 5;
        break;
      case 1 :
        result = -5;
        break;
      case 2 :
        result = -5;
        break;
      case 3 :
        result = -5;
        break;
    }
    return result;

  }

  /**
   * Child chain of parent: head in slot 4, tail in slot 3, next in slot 1. Removing the tail moves
   * slot 3 back to the child before it, and removing the head moves slot 4.
   */
  public static void unlink (Node child, Node parent)
  {
    Node oldNext = (Node)child.slots[1];
    Node prev = findPrevSibling (child, parent);
    if (oldNext == null)
      parent.slots[3] = prev;
    if (prev != null)
      prev.slots[1] = oldNext;
    else
      parent.slots[4] = oldNext;
    child.slots[1] = null;
    refreshScreen (true, getCityRoot ());
  }

  public static void resetTimer (Node node)
  {
    NodeUtil.setShortAt (0, (short)16, (Node)node.slots[3]);
    Node timerNode;
    (timerNode = (Node)node.slots[5]).slots[2] = null;
    timerNode.height = 0;
    recalcNext (timerNode);
  }

  /**
   * A square of size tiles whose bottom-right tile is (centerX, centerY), reaching up and left.
   * Every tile must be in the buildable area and not built on (class 3).
   */
  private static boolean checkRegion (int centerX, int centerY, int size,
                                      Node node)
  {
    for (int row = 0, col; row < size; row++)
    {
      for (col = 0; col < size; col++)
      {
        if (!(inBounds (centerX - col, centerY - row) &&
              categorize (NodeUtil.getCell (centerX - col, centerY - row, node)) !=
              3))
          return false;
      }
    }
    return true;
  }

    // The application root: the type-87 node made by simcitysocieties.startApp.
    public static Node getCityRoot() {
        return appRoot;
    }

    // The update scheduler (type 163) in slot 8 of the root.
    public static Node getScheduler() {
        return (Node) getCityRoot().slots[8];
    }

    // Closes the current block of a resource stream.
    public static void advanceFrame(Node stream) {
        closeStream(stream);
    }

    // Spacing mode byte of a font.
    public static byte readMode(Node stream) {
        return readNextByte(stream);
    }

    // Work buffer of a record stream for a save manager: check value + records.
    public static Object newWorkBuffer(Node manager) {
        return new byte[4 + measureSize(manager)];
    }

    // Base screen controller (54): a button (157) activated sends its command code, the back key (command 6) pops.
    public static boolean handleBaseEvent(Node sender, int eventId, int eventArg, Node node) {
        if (eventId == -112) {
            NodeUtil.setInt(3, NodeUtil.getIntAt(2, sender), node); // the screen keeps its list's cursor (int 3)
        }
        if (eventId == -128 && eventArg == 1 && sender != null && NodeUtil.isKindOf(sender.type, (short) 157)) {
            return handleRecord(NodeUtil.codeOf((byte) NodeUtil.getShortAt(8, sender)), node);
        }
        boolean arrow = eventArg >= 1 && eventArg <= 4; // arrows repeat while held
        if ((eventId == -120 && arrow || eventId == -121 && !arrow) && handleCommand(eventArg, node) || eventId == -122 && handleRelease(eventArg, node)) {
            return true;
        }
        return eventId == -121 && (eventArg == 6 ? handleRecord(-106, node) : eventArg > 16 && handleRecord(eventArg, node)) // '*' 17, '#' 18
                || node.type == 178 && eventId >= -122 && eventId <= -120 && processCommand(sender, eventId, eventArg, node); // keys the game leaves: cheat input
    }

    // A rule matches its code (int 0) exactly, or any code when the code is -1.
    private static boolean matchesEvent(int code, Node rule) {
        return rule != null && NodeUtil.getIntAt(0, rule) == code;
    }

    private static boolean handleAction(int code, Node rule) {
        return matchesEvent(code, rule) || rule != null && NodeUtil.getIntAt(0, rule) == -1;
    }

    // life-cycle stage (short 4) of screens and boot objects, timers
    public static int getStage(Node node) {
        return NodeUtil.getShortAt(4, node);
    }

    // Stage 4 = shown: the screen's view takes the key focus.
    public static void processNode(int stage, Node node) {
        NodeUtil.setShortAt(4, (short) stage, node);
        if (stage == 4 && node.slots[5] != null) {
            setKeyFocus((Node) node.slots[5]);
        }
    }

    // Screen switcher (18): a screen is waiting in slot 1 / the switcher still has work.
    private static boolean isReadyToRun(Node node) {
        return node.slots[1] != null;
    }

    private static boolean isDetachedEmpty(Node node) {
        return node.slots[1] != null || node.slots[2] != null || node.slots[3] != null;
    }

    // Screen switcher: a next screen arrived while home was loading; home is taken down again.
    private static void attachNode(Node next, Node home, Node node) {
        node.slots[3] = home;
        node.slots[0] = null;
        node.slots[1] = next;
    }

    // Countdown (48): finished flag in height; a finished countdown leaves the scheduler.
    private static boolean isFinished(Node node) {
        return node.height != 0;
    }

    private static void setFinished(boolean done, Node node) {
        node.height = (short) (done ? 1 : 0);
        if (done) {
            NodeUtil.release(node);
        }
    }

    // Ticker (60): one 200 ms step counted in int 1.
    private static void advance(byte mode, Node node) {
        NodeUtil.setInt(1, NodeUtil.getIntAt(1, node) + (mode == 0 ? 1 : -1), node);
    }

    // Game pause state (178 slot 15): state != 0 = paused; int 0 = level, int 1 = level seen last time.
    // The game waits while it is paused (setGameScreenPaused) and popups are open (int 0).
    private static boolean canAdvanceTo(int tick, int delta, Node node) {
        return node.state != 0 && NodeUtil.getIntAt(0, node) > 0;
    }

    private static boolean hasChanged(Node node) {
        boolean changed = NodeUtil.getIntAt(0, node) != NodeUtil.getIntAt(1, node);
        NodeUtil.setInt(1, NodeUtil.getIntAt(0, node), node);
        return changed;
    }

    private static boolean isPaused(Node node) {
        return node.state != 0;
    }

    // Busy wait helper: true while fewer than ms have passed since the first call (start time in int 5).
    private static boolean getTimerElapsed(int ms, Node node) {
        int now = (int) System.currentTimeMillis();
        if (NodeUtil.getIntAt(5, node) == 0) {
            NodeUtil.setInt(5, now, node);
        }
        if (now - NodeUtil.getIntAt(5, node) < ms) {
            return true;
        }
        NodeUtil.setInt(5, 0, node);
        return false;
    }

    public static void clearTimers(Node node) {
        NodeUtil.setInt(2, 0, node);
        NodeUtil.setInt(3, 0, node);
    }

    // record streams of the save manager (34)
    // Rewinds and empties every record before a load or save.
    private static void refreshChildren(Node manager) {
        for (int i = 0; i < NodeUtil.getIntAt(0, manager); i++) {
            Node record = ((Node[]) manager.slots[2])[i];
            NodeUtil.setInt(2, 0, record);
            record.state = 0;
            record.height = 0;
        }
    }

    // Record of a loader task already holding its objects (state 2 = served from memory).
    private static boolean isCached(Node task) {
        return task.slots[4] != null;
    }

    // Record (141): height = holds data, rewound for the next reader.
    private static void updateDirtyFlags(boolean hasData, Node record) {
        record.height = (short) (hasData ? 1 : 0);
        NodeUtil.setInt(2, 0, record);
    }

    static Node getChildAt(int index, Node manager) {
        return ((Node[]) manager.slots[2])[index];
    }

    // root slots, chains, item lists (Node[] in slot 6, count in int 1)
    public static Node getSession(Node root) {
        return (Node) root.slots[20];
    }

    // A model's population manager: its int 1 is the city's leaning (-100..100) that buildings move and the cheat sets.
    public static Node populationOf(Node node) {
        return NodeUtil.getPopulation(node);
    }

    // Clears state and int 0 along a chain linked through slot 1.
    public static void resetChain(Node node) {
        while (node != null) {
            node.state = 0;
            NodeUtil.setInt(0, 0, node);
            node = node.slots[1] instanceof Node ? (Node) node.slots[1] : null;
        }
    }

    // Sends -123 (arg 1 attached, 0 detached) to a node that became (in)visible with its parent.
    private static void setAttached(boolean attached, Node node) {
        walkCandidates(node, -123, attached ? 1 : 0, node);
    }

    public static void setItem(int index, Node item, Node list) {
        ((Node[]) list.slots[6])[index] = item;
    }

    // Sets int index of the list to count and drops the items past it.
    public static void clearRange(int index, int count, Node list) {
        NodeUtil.setInt(index, count, list);
        Node[] items = (Node[]) list.slots[6];
        for (int i = count; items != null && i < items.length; i++) {
            items[i] = null;
        }
    }

    public static void transferChildren(Node from, Node to) {
        for (Node child; (child = (Node) from.slots[4]) != null; ) {
            attachChild(to, child);
        }
    }

    // Shows the object a loading widget got in slot 2 on the application root.
    private static void flushToParent(Node node) {
        attachAll(getCityRoot(), (Node) node.slots[2]);
    }

    // city slot (137) in root slot 21, model 65 = slot.slots[2]; catalogue = root object of slot.slots[0]
    public static Node findNode(Node root) {
        if (root.slots[21] == null) {
            root.slots[21] = new Node(137);
        }
        return (Node) root.slots[21];
    }

    public static Node cityOf(Node root) {
        return findNode(root);
    }

    public static Node getEntryNode(Node root) {
        return findNode(root);
    }

    public static Node getMap(Node root) {
        return findNode(root);
    }

    // Building catalogue: slots[0] = Node with int[] of the menu ids in slot 1; slots[1] = Node[] per id, int[] stats in slot 1.
    public static Node getGrid(Node node) {
        Node res = (Node) findNode(getCityRoot()).slots[0];
        return res == null ? null : (Node) NodeUtil.getLoadedObject(-1, (Node) res.slots[4]);
    }

    public static Node dataOf(Node focused) {
        return getGrid(getCityRoot());
    }

    // The city (root slot 21, its load task) remembers the open tab (int 0) and a list position per tab (int[] slot 9);
    // the session's int 0 holds the sound flags.
    public static Node getCityNode(Node root) {
        Node city = findNode(root);
        if (city.slots[9] == null) {
            city.slots[9] = new int[16];
        }
        return city;
    }

    public static Node getCityView(Node root) {
        return getCityNode(root);
    }

    // Settings flags record (72) in root slot 22: state = language chosen, height = changed (to be saved).
    public static Node getSettingsRecord(Node root) {
        if (root.slots[22] == null) {
            root.slots[22] = new Node(72);
        }
        return (Node) root.slots[22];
    }

    public static Node settingsOf(Node root) {
        return getSettingsRecord(root);
    }

    public static Node findOrCreate(Node root) {
        return getSettingsRecord(root);
    }

    public static Node findSiblingNode(Node root) {
        return getSettingsRecord(root);
    }

    public static Node registryOf(Node slot) {
        return NodeUtil.getLand(NodeUtil.getModel(slot));
    }

    public static Node selectedItem(Node root) {
        return (Node) root.slots[6];
    }

    public static void commitCity(Node session) {
        notifyListeners(findNode(getCityRoot()));
        NodeUtil.saveState(getCityRoot());
    }

    // values node (91): int[] slot 3 = the five values, int[] slot 2 = 16.16 rates, int[] slot 5 = totals
    public static void addToCounter(byte index, int amount, Node values) {
        ((int[]) values.slots[3])[index] += amount;
    }

    // buildings: x = catalogue id, y = status (1 building, 2 built, 3 gone), state/height = bottom-right tile,
    // slots[3] = catalogue, int[] slot 2 ([1] = occupants), byte 0 of int 0 = age in days
    public static int costOf(Node building) {
        return getBuildCost(building.x, (Node) building.slots[3]);
    }

    public static void changeStage(byte stage, Node building) {
        building.y = stage;
        refreshScreen(true, getCityRoot());
    }

    public static int countActive(Node node) {
        return node.type == 49 ? NodeUtil.getIntAt(3, node) : node.slots[2] instanceof int[] ? getIntSlot2(1, node) : 0;
    }

    public static int getOccupants(Node building) {
        return getIntSlot2(1, building);
    }

    // Mood change a citizen gets each day from his workplace (catalogue stat 6; 7..11 are its value costs).
    public static int getWorkMood(Node job) {
        return NodeUtil.stat(job, 6);
    }

    public static byte getFlagByte(Node node) {
        return getByteShift(1, node);
    }

    // Screens: 3 = game screen, 1 = other screens; running event (123): its event id; 0 otherwise.
    public static int getKind(Node node) {
        if (node.type == 123) {
            return (byte) node.height;
        }
        if (NodeUtil.isKindOf(node.type, (short) 101)) {
            return 3;
        }
        return NodeUtil.isKindOf(node.type, (short) 68) ? 1 : 0;
    }

    public static int getLimit(Node parent) {
        return NodeUtil.getIntAt(1, parent);
    }

    // End of a 15-day cycle: the month counter (int 2) advances and the event step restarts.
    public static void advanceMonth(Node model) {
        NodeUtil.setInt(2, NodeUtil.getIntAt(2, model) + 1, model);
        model.x = 0;
    }

    // Before a building moves: its tiles become free land again.
    public static void freeTiles(Node building) {
        Node map = NodeUtil.mapOf(findNode(getCityRoot()));
        for (int k = 0; k < NodeUtil.sizeOf(building); k++) {
            for (int l = 0; l < NodeUtil.sizeOf(building); l++) {
                markTile(building.state - l, building.height - k, false, map);
            }
        }
    }

    // Share (%) of the citizens' mood (metric 3: -100..100 as 0..100) or of citizens with a home (other metrics).
    public static int computeMetric(byte metric, Node households) {
        int n = NodeUtil.getIntAt(3, households);
        if (n == 0) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < n; i++) {
            RenderState c = ((RenderState[]) households.slots[1])[i];
            count += metric == 3 ? c.mood + 100 : c.homeNode != null ? 200 : 0;
        }
        // Moods 0 and 100 for two citizens give (100 + 200) * 100 / 400 = 75. An empty list
        // returns 0 before dividing.
        return count * 100 / (n * 200);
    }

    public static void spawnCitizens(int count, Node households) {
        int n = NodeUtil.getIntAt(3, households);
        RenderState[] list = (RenderState[]) households.slots[1];
        // Grows to exactly n + count, copying the citizens already there.
        if (list == null || list.length < n + count) {
            RenderState[] grown = new RenderState[n + count];
            if (list != null) {
                System.arraycopy(list, 0, grown, 0, n);
            }
            list = grown;
            households.slots[1] = list;
        }
        for (int i = 0; i < count; i++) {
            list[n + i] = new RenderState();
        }
        NodeUtil.setInt(3, n + count, households);
    }

    // A homeless citizen looks for a built house (group 0) with room.
    public static void findHome(RenderState citizen) {
        Node registry = NodeUtil.getLand(NodeUtil.getModel(findNode(getCityRoot())));
        short n = ((short[]) registry.slots[4])[0];
        for (int i = 0; i < n && citizen.homeNode == null; i++) {
            Node house = ((Node[][]) registry.slots[3])[0][i];
            if (NodeUtil.isOccupied(house) && NodeUtil.getCapacity(house) > countActive(house)) {
                setIntSlot2(1, getIntSlot2(1, house) + 1, house);
                citizen.homeNode = house;
            }
        }
    }

    // The days without a home (byte 2) run on: updateHouseholds clears them only when a home was found.
    public static void resetTimerAndLink(RenderState citizen) {
        citizen.counter = 0;
        findHome(citizen);
    }

    public static void updateLayout(Node registry) {
        NodeUtil.clearChildren(registry);
    }

    // map (type 25): tiles byte[96*71] in slot 7, buildable flags boolean[] in slot 1, buildings from slot 6
    public static int offsetOf(Node map) {
        return NodeUtil.getIntAt(1, map);
    }

    public static boolean isCellVacant(int col, int row, Node map) {
        return checkRegion(col + 4, row + 4, 5, map);
    }

    public static boolean isBlocked(int x, int y, Node map) {
        return findNodeAt(x, y, map) != null;
    }

    // Placement cursor: ints 0/1 = tile, slot 1 = map, slot 2 = building being moved, height = placing.
    public static int getSize(Node cursor) {
        return cursor.slots[2] instanceof Node ? NodeUtil.sizeOf((Node) cursor.slots[2]) : cursor.x > 0 && getGrid(null) != null ? readIntSlot(cursor.x, 2, getGrid(null)) : 1;
    }

    public static int cellHeight(Node cursor) {
        return NodeUtil.getIntAt(1, cursor);
    }

    public static int getColumn(Node cursor) {
        return NodeUtil.getIntAt(0, cursor);
    }

    public static int buildingStatusOf(Node building) {
        return building == null ? 2 : (byte) building.y;
    }

    // Not placing: the cursor checks one cell (the building it has keeps its tiles); placing: the footprint (getSize).
    public static boolean isSingle(Node cursor) {
        return cursor.height == 0;
    }

    public static boolean canAfford(Node cursor) {
        Node model = NodeUtil.getModel(findNode(getCityRoot()));
        return NodeUtil.getIntAt(0, model) >= getBuildCost(cursor.x, getGrid(null));
    }

    public static void markTile(int x, int y, boolean occupied, Node map) {
        NodeUtil.setCellValue(cellIndex(x, y, map), occupied ? 43 : 0, map); // 43 = built on, 0 = land
        if (map.slots[1] instanceof boolean[]) {
            setBoolAt(x, y, !occupied, map);
        }
        refreshScreen(true, getCityRoot());
    }

    // Per-id byte counters: bucket byte[256] in slot 0, indexed by the low byte of the id.
    public static int slotIndex(int id) {
        return id & 255;
    }

    // Resource object index of a language-dependent entry: base + the settings mode.
    public static int slotIndex(int base, Node node) {
        return base + (byte) node.x;
    }

    public static int upgradeDelta(byte index, Node item) {
        return item != null && item.slots[1] instanceof int[] && index < ((int[]) item.slots[1]).length ? ((int[]) item.slots[1])[index] : 0;
    }

    // Camera (46/165): ints 0/1 = position, 2/3 = target, state = moving.
    public static void doMove(int x, int y, int duration, boolean immediate, Node camera) {
        if (immediate || duration <= 0) {
            NodeUtil.setInt(0, x, camera);
            NodeUtil.setInt(1, y, camera);
        } else {
            NodeUtil.setInt(2, x, camera);
            NodeUtil.setInt(3, y, camera);
            camera.state = 1;
        }
        refreshScreen(true, getCityRoot());
    }

    public static void setupHouseholds(Node registry, Node city) {
        Node model = NodeUtil.getModel(findNode(getCityRoot()));
        Node households = model != null && model.slots[1] instanceof Node ? (Node) model.slots[1] : null;
        if (households != null && households.slots[1] == null) {
            households.slots[1] = new RenderState[0];
        }
        if (registry != null && registry.slots[3] == null) {
            registry.slots[3] = new Node[3][200];
            registry.slots[4] = new short[3];
        }
        applyTree(registry, city); // start cell: the first free 5 x 5 square
    }

    // Session flags (int 0 bits): bit 1 = vibration on.
    public static boolean isVibrationOn(Node session) {
        return NodeUtil.hasFlag(1, session);
    }

    public static boolean isAvailable(Node menu) {
        return !isNegativeAt(((short[]) menu.slots[3])[0], getGrid(null));
    }

    public static boolean canAffordItem(Node menu) {
        return NodeUtil.getIntAt(0, NodeUtil.getModel(findNode(getCityRoot()))) >= getBuildCost(((short[]) menu.slots[3])[0], getGrid(null));
    }

    public static int rowOf(Node building) {
        return building.height;
    }

    // Index of tile (x, y) among the map's cells, 96 a row (as markTile writes them).
    private static int cellIndex(int x, int y, Node map) {
        return x + y * 96;
    }


    // Canvas paint, before the Graphics is stored: the region becomes the clip rectangle, no translation.
    public static void paintRegion(short x, short y, short w, short h, Node ctx) {
        setBounds(x, y, w, h, ctx);
        NodeUtil.setShortAt(1, (short) 0, ctx);
        NodeUtil.setShortAt(2, (short) 0, ctx);
        ctx.state = 0;
    }

    // Clears the clip region and draws the widget tree of the application root.
    public static void drawScreen(Node ctx, Node root) {
        refreshArea(ctx);
        Graphics g = (Graphics) ctx.slots[2];
        g.setColor(0);
        if (getKind(focusedOf(root) == null ? root : focusedOf(root)) != 3) { // the map view redraws only what changed
            g.fillRect(ctx.x, ctx.y, NodeUtil.getShortAt(0, ctx), ctx.height);
        }
        if (root.state != 0) {
            drawItem(ctx, root);
        }
    }

    // Draws the children of a container in its coordinates (position minus scroll, shorts 3/4), clipped to it.
    public static void drawChildren(Node ctx, Node container) {
        short cx = ctx.x, cy = ctx.y, cw = NodeUtil.getShortAt(0, ctx), ch = ctx.height;
        short tx = NodeUtil.getShortAt(1, ctx), ty = NodeUtil.getShortAt(2, ctx);
        int left = Math.max(cx, tx + container.x), top = Math.max(cy, ty + container.y);
        int right = Math.min(cx + cw, tx + container.x + NodeUtil.getShortAt(0, container));
        int bottom = Math.min(cy + ch, ty + container.y + container.height);
        if (right > left && bottom > top) {
            setBounds((short) left, (short) top, (short) (right - left), (short) (bottom - top), ctx);
            NodeUtil.setShortAt(1, (short) (tx + container.x - NodeUtil.getShortAt(3, container)), ctx);
            NodeUtil.setShortAt(2, (short) (ty + container.y - NodeUtil.getShortAt(4, container)), ctx);
            forEachChild(ctx, container);
            setBounds(cx, cy, cw, ch, ctx);
            NodeUtil.setShortAt(1, tx, ctx);
            NodeUtil.setShortAt(2, ty, ctx);
        }
    }

    // Frame index shown by a sprite (45): int[] slot 4.
    public static int getSpriteFrame(int index, Node sprite) {
        return ((int[]) sprite.slots[4])[index];
    }

    // Frame sheet of a tile class in a tile layer (Entity[] slot 4); 6 = class not drawn.
    public static byte sheetIndexFor(byte cls, Node layer) {
        Entity[] sheets = (Entity[]) layer.slots[4];
        return cls >= 0 && cls < sheets.length && sheets[cls] != null ? cls : (byte) 6;
    }

    // Line height of a font style: source height of its first glyph record.
    public static int getLineHeight(ObjectNode style) {
        return style.frame.data[3];
    }

    // Row stride of a font style: line height plus line spacing (state).
    public static int getRowStride(ObjectNode style) {
        return getLineHeight(style) + style.state;
    }

    public static Node labelFor(int value) {
        return new Node(value, 113);
    }

    public static void detachFrom(Node clip, Node listener) {
        if (listener != null && clip.slots[2] != null) {
            ((Player) clip.slots[2]).removePlayerListener(listener);
        }
    }

    // Player of a clip is rebuilt: the old one is closed first.
    public static void updateOrder(Node clip) {
        if (clip.slots[2] != null) {
            unloadPlayer(clip);
        }
    }

    // Moves the focus to node, or to its nearest enabled ancestor when node is disabled.
    public static void moveFocus(Node node) {
        while (node != null && NodeUtil.getShortAt(5, node) == 0) {
            node = NodeUtil.getNext(node);
        }
        setKeyFocus(node != null ? node : getCityRoot());
    }

    // Resume: the track of the sound manager's channel (its next; the pause closed the player) plays again if it was
    // playing at pause time.
    public static void resumeTrack(boolean playing, Node manager) {
        ObjectNode track = ((ObjectNode[]) manager.slots[1])[0].next;
        if (playing && track != null) {
            setTarget(track, (Node) getCityRoot().slots[20]);
            NodeUtil.startTrack((Node) getCityRoot().slots[20]);
        }
    }

    // Pause/resume marks of the sound manager: height != 0 = interrupted by the system.
    public static void setInterrupted(boolean interrupted, Node manager) {
        manager.height = (short) (interrupted ? 1 : 0);
    }

    // Screen shown by the switcher of the screen manager (root slot 14, switcher in its slot 2).
    public static Node focusedOf(Node root) {
        Node manager = (Node) root.slots[14];
        Node switcher = manager == null ? null : (Node) manager.slots[2];
        return switcher == null ? null : (Node) switcher.slots[0];
    }

    public static Node getView(Node root) {
        return focusedOf(root);
    }

    // Owner of the game objects: the city slot, whose head (slot 2) is the model.
    public static Node getOwnerNode(Node root) {
        return findNode(root);
    }

    // Screen manager: push a screen on the stack (slot 1) and switch to the top.
    public static void pushNode(Node screen, Node manager) {
        NodeUtil.addChild(screen, (Node) manager.slots[1]);
        NodeUtil.linkAfter(NodeUtil.firstChild((Node) manager.slots[1]), (Node) manager.slots[2]);
    }

    // Resident resources of r (item list: Node[] slot 6, count int 1): acquires resource id.
    public static void appendChild(int id, Node r) {
        Node[] items = (Node[]) r.slots[6];
        int n = NodeUtil.getIntAt(1, r);
        if (items == null || n >= items.length) {
            Node[] grown = new Node[n + 4];
            if (items != null) {
                System.arraycopy(items, 0, grown, 0, n);
            }
            r.slots[6] = items = grown;
        }
        items[n] = NodeUtil.getHandle(id, NodeUtil.getRegistry(getCityRoot()));
        NodeUtil.setInt(1, n + 1, r);
    }

    // Shows the option chosen in a selector: its text in view, the option in target (slot 1, state).
    public static void bindOption(Node view, Node option, boolean apply, Node target) {
        if (view != null && option != null) {
            NodeUtil.copyText(option, view);
        }
        if (apply && target != null && option != null) {
            target.slots[1] = option;
            target.state = option.state;
        }
        refreshScreen(true, getCityRoot());
    }

    // Stops the key repeat of the root (held key int 1, timer int 0, multi-key flag short 8).
    public static void stopKeyRepeat(Node root) {
        NodeUtil.setInt(0, 0, root);
        NodeUtil.setInt(1, 0, root);
        NodeUtil.setShortAt(8, (short) 0, root);
    }

    // A popup that was detached: leaves the scheduler and frees its resources.
    public static void disposeNode(Node popup) {
        if (popup != null) {
            NodeUtil.release(popup);
            NodeUtil.dispose(popup);
        }
    }

    // Switcher-like node: a screen is being loaded or queued.
    public static boolean hasPending(Node node) {
        return node.slots[1] != null || node.slots[2] != null;
    }

    // Session not paused: the 700 ms vibration confirm may run.
    public static boolean isSessionUnpaused(Node session) {
        return session != null && session.state == 0;
    }

    // Selector (81): its loaded menu (slot 4, short[] ids in its slot 1) and a shown view.
    public static boolean hasSelection(Node node) {
        return node.slots[4] instanceof Node && ((Node) node.slots[4]).slots[1] instanceof short[];
    }

    public static boolean isInteractive(Node node) {
        return node.slots[5] == null || NodeUtil.isShown((Node) node.slots[5]);
    }

    // Popups/loaders: the owner or object shown (slot 2).
    public static boolean hasTarget(Node node) {
        return node.slots[2] != null;
    }

    public static boolean isLinked(Node status) {
        return status != null && status.slots[2] != null;
    }

    // The city's clock runs (as isTimerReady): a catalogue choice is taken.
    public static boolean isSweeping(Node status) {
        return status.state == 0;
    }

    // Countdown in int 3 ran out.
    public static boolean isTimerExpired(Node node) {
        return NodeUtil.getIntAt(3, node) <= 0;
    }

    // Commands run only while no screen is loading (root slot 18 hidden) and the command is not closed.
    public static boolean isNotLoading(Node node) {
        Node busy = (Node) getCityRoot().slots[18];
        return busy == null || !NodeUtil.isBusy(busy);
    }

    public static boolean isStateOk(Node node) {
        return node.state == 0;
    }

    // Binds loaded object src to widget dst: text is copied, anything else becomes its image (slot 3).
    public static void linkNodes(Node src, Node dst) {
        if (dst == null) {
            return;
        }
        if (src != null && src.type == 113) {
            NodeUtil.copyText(src, dst);
        } else {
            dst.slots[3] = src;
        }
        refreshScreen(true, getCityRoot());
    }

    // Item flag of the selected entry (bit int 10 of int 0) shown by the marker in slot 13.
    public static void updateItemMarker(Node node) {
        Node marker = (Node) node.slots[13];
        if (marker != null) {
            marker.state = (short) (NodeUtil.hasFlag(NodeUtil.getIntAt(10, node) & 31, node) ? 1 : 0);
        }
    }

    // Notice kind (text i of the notice view, layout 19 object 9) shown by the game screen when it is the one shown.
    public static void showGameNotice(byte kind) {
        Node game = focusedOf(getCityRoot());
        if (game != null && game.type == 178) {
            showNotice(((Node[]) ((Node) NodeUtil.getLoadedObject(9, (Node) game.slots[4])).slots[9])[kind], game);
        }
    }

    // Message msg (object msg of the game's loaded layout) shown as a notice.
    public static void setStatusMessage(int msg, Node game) {
        showNotice((Node) NodeUtil.getLoadedObject(msg, (Node) game.slots[4]), game);
    }

    // The game's notice (176, its content node; owner in slot 2): text shown for the 3 s its update counts, then it
    // leaves the game (finish).
    static void showNotice(Node text, Node game) {
        Node notice = NodeUtil.getContentNode(game);
        if (NodeUtil.isDetached((Node) notice.slots[5])) {
            notice.slots[2] = game;
            NodeUtil.attachChild(notice, game);
        }
        NodeUtil.setLabel(text, (Node) ((Node) notice.slots[5]).slots[10]);
        notice.state = 1;
        NodeUtil.setInt(2, 0, notice);
        NodeUtil.tick(notice);
    }

    public static void refreshNode(Node node) {
        refreshScreen(true, getCityRoot());
    }

    // Row layout (139): scrolls the row (parent slot 9) to item index.
    public static void scrollRowTo(int index, boolean down, Node parent) {
        Node item = NodeUtil.getItem(index, parent);
        if (item != null && parent.slots[9] != null) {
            NodeUtil.scrollToItem(item, down, (Node) parent.slots[9]);
        }
    }

    public static void setupNodes(Node row, Node item) {
        attachAll(row, item);
    }

    // Menu (169): focus the remembered button (int 5) of its button row (slot 7).
    public static void selectDefault(Node menu) {
        Node row = (Node) menu.slots[7];
        Node button = row == null ? null : NodeUtil.childAt(NodeUtil.getIntAt(5, menu), row);
        if (button != null) {
            setKeyFocus(button);
        }
    }

    // List item highlight: short 2 = selected.
    public static void setSlotActive(boolean active, Node item) {
        if (item != null && NodeUtil.getShortAt(2, item) != (active ? 1 : 0)) {
            NodeUtil.setShortAt(2, (short) (active ? 1 : 0), item);
            setActive(active, NodeUtil.childAt(0, item)); // the item's first child is its highlight
            refreshScreen(true, getCityRoot());
        }
    }

    // Position indicator of a list: value in int 0, flag in short 2.
    public static void setCounterAndFlag(int value, boolean flag, Node indicator) {
        if (indicator != null) {
            NodeUtil.setInt(0, value, indicator);
            NodeUtil.setShortAt(2, (short) (flag ? 1 : 0), indicator);
            refreshScreen(true, getCityRoot());
        }
    }

    // Game screen (178): pause state in slot 15 (state != 0 = paused).
    public static void setGameScreenPaused(boolean paused, Node game) {
        ((Node) game.slots[15]).state = (short) (paused ? 1 : 0);
        refreshScreen(true, getCityRoot());
    }

    // Info panel: warning text in the status line and its marker (slot 22) shown.
    public static void showStatus(Node msg, Node panel) {
        applyToTarget(msg, panel);
        setActive(true, (Node) panel.slots[22]);
    }

    // HUD (144 view): third counter shown as a number in slot 12.
    public static void updateSlots(int value, Node hud) {
        if (hud.slots[12] != null) {
            NodeUtil.setLabel(new Node(value, 113), (Node) hud.slots[12]);
        }
    }

    // Money shown by the HUD (formatNumber writes it as $1,234).
    public static int getMoney(Node model) {
        return NodeUtil.getIntAt(0, model);
    }

    // End of a day of the population manager: the household pass starts again on the next day.
    public static void restartHouseholdPass(Node pop) {
        Node households = (Node) pop.slots[1];
        households.state = 0;
        NodeUtil.setInt(0, 0, households);
    }

    // Catalogue stat k of building id (the registry's city shares the catalogue).
    public static int getCatalogueStat(short id, int k, Node registry) {
        return readIntSlot(id, k, getGrid(registry));
    }

    // Money the catalogue browser can spend: the money of the city.
    public static int moneyOf(Node browser) {
        return NodeUtil.getIntAt(0, NodeUtil.getModel(findNode(getCityRoot())));
    }

    // Empty part (per cent) of the gauge of value index: its clamped value against value 0.
    public static int getEmptyPercent(byte index, Node values) {
        int max = getClampedValue((byte) 0, values);
        // A nonpositive value 0 counts as all empty (100). Value 4 at 30 of 200 gives 85.
        return max <= 0 ? 100 : 100 - getClampedValue(index, values) * 100 / max;
    }

    // The building under the placement cursor (its tile on the cursor's map).
    public static Node getBuildingAtCursor(Node cursor) {
        return findNodeAt(getColumn(cursor), NodeUtil.getRow(cursor), (Node) cursor.slots[1]);
    }
}
