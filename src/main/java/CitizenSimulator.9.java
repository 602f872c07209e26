import java.io.IOException;
import java.io.InputStream;
import javax.microedition.media.Player;

public final class CitizenSimulator {

    public static Node cityRoot;
    public static boolean firstFrame = true;
    public static GameScreen screen;
    public static simcitysocieties game;
    public static boolean busy;
    public static Node headNode;
    public static boolean afterTick;

    public static void setRoute(byte mode, boolean preferWater, Node obj) {
        if (NodeUtil.isReady(obj)) {
            NodeUtil.reset(obj);
            Node navagent = (Node) obj.children[1];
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
                target = (Node) ((Node) navagent.children[1]).children[1];
            else if (mode >= 1 && mode < 2)
                target = (Node) ((Node) navagent.children[2]).children[1];
            else if (mode >= 2 && mode < 7)
                target = (Node) ((Node) navagent.children[0]).children[1];
            setTarget((ObjectNode) NodeUtil.getLink(linkIndex, target), obj);
            if (obj.type == 35) {
                NodeUtil.markDone(obj);
                return;
            }
            NodeUtil.update(obj);
        }
    }

    public static void layoutNodes(Node parent) {
        Node result;
        Node ready = (Node) NodeUtil.getLink(3, result = (Node) parent.children[4]);
        Node child2 = (Node) NodeUtil.getLink(4, result);
        NodeUtil.setField(8, (short) (byte) NodeUtil.getCounter(8, parent), ready);
        NodeUtil.setField(8, (short) (byte) NodeUtil.getCounter(6, parent), child2);
        Node source = new Node(139);
        rebuildLayout(((Node) parent.children[7]), source);
        if (parent.type != 67) {
            Node navagent = ((Node) parent.children[4]);
            NodeUtil.getLink(2, navagent);
            Node child = (Node) NodeUtil.getLink(NodeUtil.getCounter(9, parent), navagent);
            setupSiblings(((Node) parent.children[10]), child, true, ((Node) parent.children[13]));
        } else {
            Node navagent = ((Node) parent.children[4]);
            Node cam = (Node) NodeUtil.getLink(NodeUtil.getCounter(7, parent), navagent);
            setupSiblings((Node) NodeUtil.getLink(6, (Node) parent.children[4]), cam, false, new Node(70));
        }
        refreshNode(parent);
    }

    public static void linkTail(Node root) {
        switch (root.type) {
        case 114:
        case 10:
        case 36:
        case 94:
        case 99:
            if ((Node) root.children[7] == null)
                root.children[7] = (Node) getCity().children[6];
            Node next;
            switch (root.type) {
            case 36:
                next = (Node) root.children[13];
                break;

            case 99:
                if (NodeUtil.getCount(1, (Node) root.children[19]) > 0)
                    next = (Node) root.children[19];
                else
                    next = (Node) root.children[31];
                break;

            default:
                next = (Node) root.children[11];
                break;
            }
            linkTail(next);
            return;
        }
        Node city = getCity();
        Node slot = NodeUtil.takeLink(root);
        Node oldTail = (Node) city.children[6];
        city.children[6] = slot;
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

    public static boolean isSurrounded(Node obj) {
        Node map = (Node) obj.children[1];
        int x = NodeUtil.getCounter(0, obj);
        int y = NodeUtil.getCounter(1, obj);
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
                    foundFlag = isInsideMap(curX, curY) && !NodeUtil.isOccupied(curX, curY, map) && !isBlocked(curX, curY, map) ? ((boolean[]) map.children[1])[curX + curY * 96] : false;
                    if (!foundFlag)
                        return false;
                }
            }

            return true;
        }
        return false;
    }

    public static void releaseNode(Node obj) {
        switch (obj.type) {
        case 147:
            if ((Node) obj.children[8] != null)
                NodeUtil.setLocked(false, (Node) obj.children[8]);
            break;

        case 144:
            releaseNode((Node) obj.children[1]);
            break;

        case 47:
            NodeUtil.setLocked(false, (Node) obj.children[14]);
            break;

        case 93:
            if ((Node) obj.children[15] != null)
                NodeUtil.setLocked(true, (Node) obj.children[15]);
            break;

        case 90:
            break;

        case 48:
            if (obj.state == 0)
                releaseNode((Node) obj.children[1]);
            break;

        default:
            setActive(false, (Node) obj.children[3]);
            setActive(false, (Node) obj.children[5]);
            NodeUtil.setLocked(false, (Node) obj.children[7]);
            NodeUtil.setLocked(false, (Node) obj.children[8]);
            break;
        }
    }

    public static void setTarget(ObjectNode node, Node obj) {
        ObjectNode node2 = (ObjectNode) obj.children[0];
        node2.target = node;
        Node inner = node2.node;
        Node node3 = node != null ? node.content : null;
        synchronized (NodeUtil.getLock()) {
            if ((Node) inner.children[0] != null) {
                if (isNodeReady(inner) || NodeUtil.hasSource(inner))
                    NodeUtil.resetNode(inner);
                if ((Node) inner.children[0] == node3 && (Player) ((Node) inner.children[0]).children[2] != null)
                    return;
                if (NodeUtil.getState((Node) inner.children[0]) != 300)
                    unloadPlayer((Node) inner.children[0]);
            }
            inner.children[0] = node3;
            if ((Node) inner.children[0] != null) {
                if ((Player) node3.children[2] == null)
                    createPlayer((Node) inner.children[0]);
                setLooping(inner.state != 0, inner);
                setVolume(inner.posZ, inner);
            }
        }
    }

    private static boolean tickNode(int index, int trigger, Node obj) {
        if (obj.type != 108) {
            Node cityWall = (Node) getCity().children[18];
            Node src = (Node) obj.children[2];
            if (NodeUtil.getCounter(1, obj) == 0) {
                NodeUtil.disconnect(obj);
                if (!hasTarget(obj))
                    setActive(true, cityWall);
            } else if (1 == NodeUtil.getCounter(1, obj) && hasTarget(obj)) {
                if (1 == NodeUtil.getCounter(1, obj)) {
                    flushToParent(obj);
                    NodeUtil.clearLinks(obj);
                    setActive(true, src);
                    setActive(false, cityWall);
                    NodeUtil.clearDirty((Node) obj.children[1]);
                    NodeUtil.setCounter(1, 2, obj);
                }
                if (2 == NodeUtil.getCounter(1, obj)) {
                    NodeUtil.setEnabled(true, obj);
                    NodeUtil.setCounter(1, 3, obj);
                }
            } else if (4 == NodeUtil.getCounter(1, obj)) {
                int counter = NodeUtil.getCounter(0, obj);
                if (counter == 0 || counter == 1) {
                    NodeUtil.setEnabled(false, obj);
                    NodeUtil.setCounter(1, 5, obj);
                    NodeUtil.setCounter(0, 3, obj);
                }
            } else {
                updateNode(index, trigger, obj);
            }
            return true;
        }
        for (int i = 0; i < NodeUtil.getCounter(0, obj); i++) {
            if (tickNode(index, trigger, ((Node[]) obj.children[1])[i]))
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
            delta = ((int[]) obj.children[2])[index] * ((int[]) obj.children[3])[0] >> 16;
            min = 0;
            max = 500;
        } else if (index == 1) {
            delta = ((int[]) obj.children[2])[index] * (NodeUtil.getCounter(3, obj) * 200) >> 16;
            min = -100 * getClampedValue((byte) 0, obj);
            max = 100 * getClampedValue((byte) 0, obj);
        } else {
            delta = ((int[]) obj.children[2])[index] * NodeUtil.getCounter(3, obj) >> 16;
            min = 0;
            max = getClampedValue((byte) 0, obj);
        }
        int value = ((int[]) obj.children[3])[index] + delta;
        if (min > value)
            value = min;
        if (max < value)
            value = max;
        return value;
    }

    private static boolean handleKey(int key, Node obj) {
        switch (obj.type) {
        case 6:
        case 28:
        case 105:
        case 122:
            return isPowered(obj) && hasTarget(obj);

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
                setVisible(false, (Node) obj.children[3]);
                handled = true;
            } else if (key == 5) {
                setVisible(false, (Node) obj.children[4]);
                handled = true;
            }
            return handled;
        }

        case 108:
            for (int i = 0; i < NodeUtil.getCounter(0, obj); i++) {
                if (handleKey(key, ((Node[]) obj.children[1])[i]))
                    return true;
            }
            return false;

        case 178:
            if (handleKey(key, (Node) obj.children[15]))
                return true;
            NodeUtil.getOwner(NodeUtil.getParent((Node) obj.children[14])).state = 5;
            return false;

        default:
            return false;
        }
    }

    public static boolean hasChild(Node obj) {
        switch (obj.type) {
        case 65:
            if ((Node) obj.children[1] != null)
                return hasChild((Node) obj.children[1]);
            else
                return false;

        case 18:
            if ((Node) obj.children[1] != null)
                return true;
            else
                return false;

        case 91:
            if ((Node) obj.children[3] != null)
                return hasChild((Node) obj.children[3]);
            else
                return false;

        case 25:
            if ((Node) obj.children[8] != null)
                return hasChild((Node) obj.children[8]);
            else
                return false;

        case 14:
            return (byte) obj.state != 6 && (byte) obj.state != 0;

        default:
            if ((Node) obj.children[4] != null)
                return hasChild((Node) obj.children[4]);
            else
                return false;
        }
    }

    public static byte readNextByte(Node obj) {
        switch (obj.type) {
        case 50: {
            byte[] buffer = (byte[]) obj.children[1];
            int pos = NodeUtil.getCounter(1, obj);
            NodeUtil.setCounter(1, pos + 1, obj);
            return buffer[pos];
        }

        case 141: {
            byte[] buffer = (byte[]) obj.children[1];
            int pos = NodeUtil.getCounter(2, obj);
            NodeUtil.setCounter(2, pos + 1, obj);
            return buffer[pos];
        }

        case 14:
            return readNextByte((Node) obj.children[2]);
        }
        if (NodeUtil.getCounter(2, obj) >= NodeUtil.getCounter(4, obj)) {
            resumePending(obj);
            NodeUtil.setCounter(0, NodeUtil.getCounter(0, obj) + 1, obj);
            NodeUtil.setIndex(NodeUtil.getCounter(0, obj), obj);
        }
        byte[] buffer = (byte[]) obj.children[1];
        try {
            int read;
            while ((read = ((InputStream) obj.children[3]).read(buffer, 0, 1)) < 1) {
                if (read < 0)
                    throw new IOException();
            }
        }
        catch (Exception _ex) { }
        NodeUtil.setCounter(2, NodeUtil.getCounter(2, obj) + 1, obj);
        return buffer[0];
    }

    public static void computeOffset(short[] out, Node obj, boolean flag, Node obj2) {
        int dx = 0;
        int totalX = 0;
        int dy = 0;
        int totalY = 0;
        Node node;
        for (node = NodeUtil.getNext(obj); node != null && node != obj2; node = NodeUtil.getNext(node)) {
            totalX += node.posX - NodeUtil.getFieldValue(3, node);
            totalY += node.posZ - NodeUtil.getFieldValue(4, node);
        }

        if (node == null) {
            out[0] = 0;
            out[1] = 0;
            return;
        }
        int x1 = (totalX + obj.posX) - NodeUtil.getFieldValue(3, obj2);
        int z1 = (totalY + obj.posZ) - NodeUtil.getFieldValue(4, obj2);
        int x2 = (x1 + NodeUtil.getFieldValue(0, obj)) - NodeUtil.getFieldValue(0, obj2);
        int z2 = (z1 + obj.posY) - obj2.posY;
        boolean compareX = NodeUtil.getFieldValue(0, obj) > NodeUtil.getFieldValue(0, obj2);
        boolean compareY = obj.posY > obj2.posY;
        if (compareX) {
            dx = flag ? x2 : x1;
        } else {
            if (x1 < 0)
                dx = x1;
            if (x2 > 0)
                dx = x2;
        }
        if (compareY) {
            dy = flag ? z2 : z1;
        } else {
            if (z1 < 0)
                dy = z1;
            if (z2 > 0)
                dy = z2;
        }
        out[0] = (short) dx;
        out[1] = (short) dy;
    }

    private static void releaseResources(Node obj) {
        switch (obj.type) {
        case 87:
            NodeUtil.setStatus(-97, (Node) obj.children[14]);
            break;

        case 178:
            releaseNode((Node) obj.children[12]);
            releaseNode((Node) obj.children[11]);
            NodeUtil.setLocked(false, (Node) obj.children[18]);
            NodeUtil.clearDirty((Node) obj.children[13]);
            if ((Node) obj.children[7] != null)
                releaseNode((Node) obj.children[7]);
            break;

        case 73:
        case 54:
        case 26:
        case 42:
        case 107:
        case 58:
            break;

        case 101:
            if ((Node) obj.children[7] != null)
                releaseNode((Node) obj.children[7]);
            break;

        default:
            releaseNode(getGrid(getCity()));
            break;
        }
    }

    private static boolean findCandidate(RenderState data) {
        boolean hasData = data.candidate != null;
        if (!hasData) {
            Node row = NodeUtil.getRowAt(NodeUtil.getStageRow(NodeUtil.getPlayerPos(getMap(getCity()))));
            Node chosen = null;
            short offset = 0;
            if (((short[]) row.children[4])[2] > 0)
                offset = randomInRange((short) 0, (short) (((short[]) row.children[4])[2] - 1));
            for (int i = 0; i < ((short[]) row.children[4])[2] && chosen == null; i++) {
                Node slot = ((Node[][]) row.children[3])[2][(i + offset) % ((short[]) row.children[4])[2]];
                boolean cond = NodeUtil.isValidCandidate(slot) && NodeUtil.getCapacity(slot) > getDemand(slot);
                if (cond)
                    chosen = slot;
            }

            if (chosen != null)
                setStage(1, getKindCount(1, chosen) + 1, chosen);
            data.candidate = chosen;
        }
        return data.candidate != null;
    }

    public static void updateSchedule(Node obj) {
        if (NodeUtil.getGameState(game) == 0) {
            Node queue = (Node) obj.children[7];
            Node template = (Node) obj.children[7];
            int limit = NodeUtil.getCount(1, template);
            int startIdx = 0;
            int matchIdx;
            byte key;
            for (matchIdx = -1; startIdx < limit; startIdx++) {
                key = (byte) NodeUtil.getFieldValue(8, NodeUtil.getItem(startIdx, template));
                if (key == -18) {
                    matchIdx = startIdx;
                    break;
                }
            }

            int qSize = NodeUtil.getCount(1, queue);
            Node matched = NodeUtil.getItem(matchIdx, queue);
            setPlaying(false, matched);
            setActive(false, matched);
            for (startIdx = matchIdx; startIdx < qSize - 1; startIdx++)
                setItem(startIdx, NodeUtil.getItem(startIdx + 1, queue), queue);

            setItem(qSize - 1, matched, queue);
        }
        short flag = getFlagValue(0, obj);
        NodeUtil.setBits((Node) obj.children[7], 0, 4, flag != 0);
        refreshNode(obj);
    }

    public static void setActive(boolean enable, Node obj) {
        switch (obj.type) {
        case 27:
            Node node = (Node) NodeUtil.getLink(0, (Node) ((Node) obj.children[0]).children[1]);
            if (enable)
                attachTo(getCity(), node);
            else
                attachTo(null, node);
            obj.state = (short) (enable ? 1 : 0);
            break;

        case 93:
            setActive(enable, (Node) obj.children[14]);
            break;

        default:
            if (obj.state != (enable ? 1 : 0)) {
                obj.state = (short) (enable ? 1 : 0);
                if (obj.type == 168 && NodeUtil.isOpen(obj) && NodeUtil.getFieldValue(1, obj) != 0)
                    queueUpdate(true, getCity());
                queueUpdate(true, getCity());
            }
            break;
        }
    }

    private static void drawGlyphs(Node ctx, Node text, short startX, short y, int charCount, int loop, ObjectNode node) {
        Frame font = node.frame;
        if (loop == 0)
            return;
        if (loop < 0)
            loop = byteLength((byte[]) text.children[0]) - charCount;
        int first = 1;
        do {
            byte ch = ((byte[]) text.children[0])[charCount++];
            if (ch == 10 || ch == 13 || ch == 31 || ch == 29)
                continue;
            int idx = NodeUtil.lookupIndex(ch, node.labelTable);
            if (idx != 255) {
                short curX = startX;
                short[] seg = font.metrics;
                int base = idx << 3;
                if (first != 0)
                    curX = (short) (curX - seg[base + 4]);
                NodeUtil.drawCell(idx, ctx, curX, y, seg[base + 6], seg[base + 7], false, false, font);
                startX = (short) (curX + seg[base + 6] + seg[base + 4]);
                first = 0;
            }
        } while (--loop != 0);
    }

    public static void unloadPlayer(Node obj) {
        if (obj.type != 50) {
            synchronized (NodeUtil.getLock()) {
                detachFrom(obj, (Node) NodeUtil.getLock().children[0]);
                ((Player) obj.children[2]).close();
                obj.children[2] = null;
            }
            Runtime.getRuntime().gc();
        } else {
            if ((byte) obj.posY != 0) {
                byte[] buffer = (byte[]) obj.children[1];
                int len = (int) NodeUtil.readLongBE(buffer, 4, NodeUtil.getCounter(2, obj) - 4);
                NodeUtil.setCounter(1, 0, obj);
                NodeUtil.setBuffer(len, obj);
                NodeUtil.writeBuffer((Node) obj.children[3], (byte[]) obj.children[1], NodeUtil.getCounter(2, obj), true);
            }
            obj.children[1] = null;
            obj.children[3] = null;
        }
    }

    public static void loadData(Node parent) {
        if ((Node) parent.children[0] != null)
            return;
        Node audio = new Node((Node) parent.children[1], 106);
        parent.children[0] = audio;
        Node reader = new Node(14);
        reader.children[2] = (Node) parent.children[0];
        NodeUtil.readSmall(reader);
        NodeUtil.readSmall(reader);
        int count = (int) readCompactShort(reader);
        parent.children[2] = new int[count + 1];
        for (int i = 0; i < count; i++) {
            int v = NodeUtil.readSmall(reader);
            ((int[]) parent.children[2])[i] = v;
        }
    }

    public static int measureText(Node text, int offset, int len, boolean firstRow, ObjectNode node) {
        Frame frame = node.frame;
        int width = 0;
        boolean first = true;
        if (len < 0)
            len = byteLength((byte[]) text.children[0]) - offset;
        if (len <= 0)
            return 0;
        // Skip trailing bytes that have no glyph
        do {
            byte ch = ((byte[]) text.children[0])[offset + len - 1];
            if (ch != -1 && ch != 10 && NodeUtil.lookupIndex(ch, node.labelTable) != 255)
                break;
        } while (--len > 0);
        while (len-- > 0) {
            width += measureGlyph(frame, ((byte[]) text.children[0])[offset++], first, len <= 0, firstRow, node.labelTable);
            first = false;
        }
        return width;
    }

    public static void releaseLists(Node obj) {
        if ((Node) obj.children[6] != null) {
            NodeUtil.unbind(null, (Node) obj.children[6]);
            obj.children[6] = null;
        }
        if ((Node) obj.children[5] != null) {
            attachTo(null, (Node) obj.children[5]);
            obj.children[5] = null;
        }
        if ((Node) obj.children[4] != null) {
            for (int i = 0; i < NodeUtil.getCount(1, (Node) obj.children[4]); i++) {
                attachTo(null, NodeUtil.getItem(i, (Node) obj.children[4]));
            }

            clearRange(1, 0, (Node) obj.children[4]);
            obj.children[4] = null;
        }
    }

}
