// Static helpers that walk, link, update and query node trees.
public final class CitizenSimulator {
    public static Node current;
    public static boolean enabled = true;
    public static GameCanvas2 cityMap;
    public static simcitysocieties game;
    public static Object lock;
    private static int[] intBuffer;
    public static boolean suspended;
    public static Node selected;
    public static Node pending;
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
        intBuffer = new int[8];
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

    public static void layoutRow(int row, Node node) {
        short offset = (short) ((row + 1) * 30 / 15);
        Node label = (Node) node.slots[8];
        Node same;
        NodeOps.setPosition((short) ((row + 1) * 30 / 15 - 2), (same = (Node) node.slots[8]).level, label);
        NodeOps.setPosition(offset, (short) 3, (Node) node.slots[12]);
    }

    public static int countIdle(byte kind, Node node) {
        int count = 0;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < ((short[]) node.slots[4])[row]; col++) {
                if ((byte) ((Node[][]) node.slots[3])[row][col].kind == 0) {
                    count++;
                }
            }
        }
        return count;
    }

    public static void adjustMood(int delta, Citizen citizen) {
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
        if (citizen.target != null) {
            hasTarget = 1;
        } else {
            hasTarget = 0;
        }
        if (hasTarget == 0) {
            NodeOps.updateCitizen(citizen);
        }
        if (citizen.link == null) {
            refreshLinks(citizen);
        }
    }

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
                attachNodes(parent, node);
                attachAll(parent, (Node) node.slots[6]);
                return;
            default:
                attachNodes(parent, node);
                return;
        }
    }

    public static boolean hasActive(Node node) {
        if (node.type == 141) {
            return node.state != 0;
        }
        int i = 0;
        boolean found;
        while (true) {
            if (i >= NodeOps.getInt(0, node)) {
                found = false;
                return found;
            }
            if (hasActive(((Node[]) node.slots[2])[i])) {
                break;
            }
            i++;
        }
        found = true;
        return found;
    }

    public static boolean allReady(Node node) {
        int ready = 1;
        for (int i = 0; i < NodeOps.countOf(0, node); i++) {
            if (!NodeOps.isReady(((Node[]) node.slots[8])[i])) {
                ready = 0;
                break;
            }
        }
        if (ready != 0 && (Node) node.slots[10] != null && NodeOps.isReady((Node) node.slots[10])) {
            return true;
        }
        return false;
    }

    public static int indexOfCode(int code, Node node) {
        for (int i = 0; i < 5; i++) {
            if (code == NodeOps.codeOf((byte) NodeOps.getShort(8, NodeOps.childAt(i, (Node) node.slots[7])))) {
                return i;
            }
        }
        return 0;
    }

    public static void updateTree(Node node) {
        if ((Node) node.slots[6] != null) {
            attachAll((Node) node.slots[5], (Node) node.slots[6]);
        }
        for (int i = 0; i < NodeOps.getInt(0, node); i++) {
            NodeOps.tick(((Node[]) node.slots[2])[i]);
        }
    }

    // Removes the node from its doubly linked list (slot 0 = previous, slot 1 = next).
    public static void unlink(Node node) {
        Node next = (Node) node.slots[1];
        Node previous = (Node) node.slots[0];
        next.slots[0] = previous;
        if (previous != null) {
            previous.slots[1] = next;
        }
        node.slots[1] = null;
        node.slots[0] = null;
    }

    public static void activate(int value, Node node) {
        resetChain((Node) node.slots[5]);
        NodeOps.setInt(4, value, node);
        setRunning(true, (Node) getMainRoot().slots[18]);
        node.state = 1;
    }

    // Grows the zero-terminated byte buffer in slot 0 to a multiple of 16 and copies the old text.
    private static void ensureCapacity(int length, Node node) {
        if (length + 1 > NodeOps.capacityOf(node)) {
            Object[] slots = node.slots;
            byte[] old = (byte[]) node.slots[0];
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

    public static void setOpen(boolean open, Node node) {
        if (NodeOps.getShort(5, node) != (open ? 1 : 0)) {
            NodeOps.setShort(5, (short) (open ? 1 : 0), node);
            if (open) {
                setStateBit(NodeOps.getIndex(1, node), true, node);
                refreshState(node);
            }
        }
    }

    public static void putChild(int index, Node child, Node parent) {
        ((Node[]) parent.slots[6])[index] = child;
        if (NodeOps.getIndex(2, parent) == index) {
            setAnimated(true, ((Node[]) parent.slots[6])[NodeOps.getIndex(2, parent)]);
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
        setRunning(true, (Node) node.slots[0]);
        NodeOps.onReset(node);
    }

    public static int getStat(byte stat, Node node) {
        int value;
        int result = value = lookupValue(stat, node);
        int base;
        if ((base = lookupValue((byte) 0, node)) == 0) {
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
                result = NodeOps.getInt(2, node);
                break;
            case 3:
                result = NodeOps.getInt(1, node);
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
            NodeOps.setInt(1, 0, node);
            return;
        }
        for (int i = 0; i < NodeOps.getInt(0, node); i++) {
            setSelected(false, ((Node[]) node.slots[2])[i]);
        }
    }

    // Fixed-point projection using the scale in slot 3.
    private static int projectX(int x, int y, Node node) {
        return ((int[]) node.slots[3])[0] * ((y << 2) + (x << 3)) >> 16;
    }

    private static void disableKind(byte kind) {
        applyKind(kind, false, (Node) getMainRoot().slots[20]);
    }

    public static Node append(byte[] text, Node node) {
        ensureCapacity(lengthOf((byte[]) node.slots[0]) + lengthOf(text), node);
        byte[] buffer = (byte[]) node.slots[0];
        NodeOps.copyBytes(buffer, text, lengthOf(buffer), 0, lengthOf(text) + 1);
        return node;
    }

    public static void setMainFlag(boolean flag, Node node) {
        if (node.type == 86) {
            setMainFlag(flag, (Node) node.slots[0]);
            return;
        }
        NodeOps.mainNode().state = (short) (flag ? 1 : 0);
        if (flag) {
            releaseHandles(NodeOps.mainNode());
        }
    }

    private static int projectY(int x, int y, Node node) {
        return ((int[]) node.slots[3])[0] * ((y << 3) - (x << 1)) >> 16;
    }

    public static void clearChain(Node node) {
        ((short[]) node.slots[4])[0] = 0;
        if ((Node) node.slots[5] != null) {
            clearChain((Node) node.slots[5]);
            node.slots[5] = null;
        }
    }

    public static void setSelected(boolean selected, Node node) {
        int deselected;
        if (node.level == 1 && !selected) {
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
        node.level = (short) (selected ? 1 : 0);
    }

    public static boolean isLoaded(Node node) {
        Node main;
        boolean loaded;
        synchronized (main = NodeOps.mainNode()) {
            if ((Node) node.slots[0] != null && NodeOps.statusOf((Node) node.slots[0]) == 400) {
                loaded = true;
            } else {
                loaded = false;
            }
        }
        return loaded;
    }

    public static void initLayout(Node node) {
        NodeOps.initBase(node);
        Node layout = new Node((Node) ((Node) node.slots[13]).slots[6], 144);
        node.slots[7] = layout;
    }

    public static boolean isMainActive(Node node) {
        if (node.type == 35) {
            return NodeOps.isActive(getRoot());
        }
        return isMainActive((Node) getMainRoot().slots[20]);
    }

    public static void resetTree(Node node) {
        if (node.type == 163) {
            node.level = 0;
            return;
        }
        Node next = (Node) node.slots[3];
        resetChain((Node) node.slots[2]);
        resetTree(next);
        updateSlot(0, 0, next);
    }

    private static void bindPair(Node target, Node pair) {
        NodeOps.bindFirst(target, (Node) pair.slots[1]);
        NodeOps.bindSecond(target, (Node) pair.slots[2]);
    }

    public static Node prepareChild(int index, Node node) {
        Node child = ((Node[]) node.slots[2])[index];
        if (NodeOps.getInt(1, child) != 0) {
            NodeOps.setInt(1, 0, child);
        }
        selectItem(0, child);
        return ((Node[]) node.slots[2])[index];
    }

    public static void initNodes(Node node) {
        Node head = new Node(79);
        node.slots[0] = head;
        node.slots[1] = (Node) node.slots[0];
        Node list = new Node(18);
        node.slots[2] = list;
    }

    public static void setEndpoints(Node start, Node end, Node node) {
        clearFlags(getMainRoot());
        node.slots[1] = start;
        node.slots[3] = end;
        node.slots[0] = null;
        resetChain((Node) node.slots[4]);
    }

    public static void dropOverlay(boolean rebuild, Node node) {
        if ((Node) node.slots[16] != null) {
            NodeOps.detach((Node) node.slots[16], node);
            releaseNode((Node) node.slots[16]);
            node.slots[16] = null;
        }
        if (rebuild) {
            NodeOps.rebuild(node);
        }
    }

    public static void close(Node node) {
        if (node.kind != 0) {
            Node view = getView(getMainRoot());
            attachAll((Node) null, (Node) view.slots[5]);
            attachAll((Node) null, (Node) view.slots[3]);
        }
        NodeOps.finish(node);
    }

    public static void setKind(byte kind, Node node) {
        setRange(0, 0, node);
        node.kind = kind;
        if (2 == kind) {
            setRange(0, NodeOps.getInt(1, NodeOps.headOf(getOwnerNode(getMainRoot()))), node);
        }
    }

    private static void stopNode(Node node) {
        if (node.type == 171) {
            stopNode((Node) node.slots[1]);
            return;
        }
        node.state = 0;
        NodeOps.setInt(0, 0, node);
        NodeOps.setEnabled(false, node);
    }

    public static int readInto(Node stream, int length, byte[] buffer, int offset) {
        readFully(buffer, offset, length, (Node) stream.slots[2]);
        return offset + length;
    }

    private static short[] copyShorts(short[] from, short[] to) {
        to[0] = from[0];
        to[1] = from[1];
        to[2] = from[2];
        to[3] = from[3];
        return to;
    }

    public static void incrementCount(int id, byte group, Node node) {
        Node bucket = NodeOps.bucketFor(id, group, node);
        int index = slotIndex(id);
        ((byte[]) bucket.slots[0])[index]++;
    }

    // Each table row holds 8 values; 255 from the index lookup means no row.
    public static int lookupCost(Table table, byte code, boolean skipExtra, boolean primary, boolean secondary, Entry entry) {
        int cost = 0;
        short[] values = table.values;
        int index = NodeOps.indexFor(code, entry);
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
        if (max == min) {
            return min;
        }
        int seed;
        NodeOps.setInt(0, seed = NodeOps.getInt(0, current) * 214013 + 2531011, current);
        return (short) (min + (seed >> 16 & 0x7fff) % (max - min + 1));
    }

    public static Node getRoot() {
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
        setArea((int) node.arg, (int) node.kind, (int) NodeOps.getShort(0, node), (int) node.level, node);
    }

    public static int cellOffset(Node node) {
        return (node.level - (NodeOps.sizeOf(node) - 1) << 3) + (node.state - (NodeOps.sizeOf(node) - 1));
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
        NodeOps.setInt(1, 34, node);
        node.arg = 0;
        node.level = 0;
        NodeOps.setInt(3, 0, node);
        NodeOps.setInt(4, 0, node);
    }

    private static int currentCell(Node node) {
        Node target = NodeOps.targetOf(NodeOps.currentOf((Node) node.slots[2]));
        return cellIndex(NodeOps.columnOf(target), rowOf(target), node);
    }

    public static void setBit(int bit, boolean value, Node node) {
        NodeOps.setInt(0, NodeOps.getInt(0, node) & ~(1 << bit), node);
        int bits = NodeOps.getInt(0, node);
        int flag;
        if (value) {
            flag = 1;
        } else {
            flag = 0;
        }
        NodeOps.setInt(0, bits | flag << bit, node);
    }

    public static void applyBounds(short[] bounds, Node node) {
        NodeOps.setBounds(bounds[0], bounds[1], bounds[2], bounds[3], node);
    }

    public static int getEntry(byte index, Node node) {
        return entryAt(node.arg, index + 7, (Node) node.slots[3]);
    }

    private static boolean contains(int x, int y, Node node) {
        if (x > node.state - NodeOps.sizeOf(node) && x <= node.state && y > node.level - NodeOps.sizeOf(node) && y <= node.level) {
            return true;
        }
        return false;
    }

    public static Node findOwner(Node node) {
        if (node.type == 171) {
            return findOwner(NodeOps.headOf((Node) node.slots[2]));
        }
        return (Node) node.slots[5];
    }

    public static void growToFit(Node node) {
        int missing = getCountValue(1, node) - NodeOps.capacityOf(node);
        if (NodeOps.modeOf(node) != 1 && missing > 0) {
            NodeOps.grow(node, missing, NodeOps.limitOf(NodeOps.configOf(NodeOps.headOf(getOwnerNode(getMainRoot())))));
        }
    }

    public static Node appendTo(Node source, Node target) {
        NodeOps.appendBytes((byte[]) source.slots[0], 0, lengthOf((byte[]) source.slots[0]), target);
        return target;
    }

    public static void dropPopup(Node node) {
        if ((Node) node.slots[9] != null) {
            NodeOps.detach((Node) node.slots[9], node);
            releaseNode((Node) node.slots[9]);
            node.slots[9] = null;
        }
    }

    private static void createOverlay(byte kind, Node source, Node node) {
        Node overlay = new Node(node, kind, NodeOps.styleOf(NodeOps.configOf(NodeOps.headOf(getOwnerNode(getMainRoot())))), source);
        node.slots[10] = overlay;
        NodeOps.register((Node) node.slots[10], node);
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
        readFully(bytes, 0, length, (Node) stream.slots[2]);
        return bytes;
    }

    public static void invalidateView(Node node) {
        if (node.type != 48) {
            NodeOps.invalidate((Node) node.slots[2]);
            return;
        }
        NodeOps.invalidate((Node) node.slots[1]);
    }

    public static boolean isFlagged(Node node) {
        if (node.type == 93) {
            return NodeOps.getShort(5, node) != 0;
        }
        return isFlagged((Node) node.slots[1]);
    }

    public static void addToTotal(byte index, int amount, Node node) {
        ((int[]) node.slots[5])[index] = ((int[]) node.slots[5])[index] + amount;
    }

    public static void moveTo(int x, int y, int duration, boolean immediate, Node node) {
        if (node.type != 165) {
            if (node.level == 0) {
                doMove(x, y, duration, immediate, node);
            }
            return;
        }
        doMove(x, y, duration, immediate, node);
    }

    private static void releaseHandles(Node node) {
        Node main;
        synchronized (main = NodeOps.mainNode()) {
            for (int i = 0; i < 1; i++) {
                NodeOps.closeHandle(((Entry[]) node.slots[1])[0].handle);
            }
        }
    }

    public static void setup(Node[] items, int count, Node parent, int selectedIndex, Node node) {
        NodeOps.setInt(0, count, node);
        node.slots[6] = items;
        node.slots[4] = parent;
        NodeOps.setInt(1, selectedIndex, node);
        NodeOps.start(node);
    }

    // Moves a third of the way from one value towards another, at least one step.
    public static int approach(int from, int to, Node node) {
        int diff;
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
}
