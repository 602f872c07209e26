import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public final class CitizenSimulator {
    public static short[] shortBuffer;
    public static Node pending;
    public static Node pending2;
    public static boolean dirty;
    public static Node current;
    public static simcitysocieties game;

    private static void advanceLast(Node node) {
        Node last;
        int scale;
        last = (Node) NodeUtil.getParent(node).children[0];
        if (last.kind == 43) {
            scale = NodeUtil.getHeight(last);
        } else {
            scale = NodeUtil.getWidth(last);
        }
        NodeUtil.setValue(scale, node);
        Node nextNode;
        nextNode = getLastNode(node);
        if (nextNode.kind == 15) {
            NodeUtil.removeItem(nextNode);
        } else {
            advanceLast(nextNode);
        }
        NodeUtil.setCounter(2, NodeUtil.getCounter(2, node) + 1, node);
        Node muses;
        muses = (Node) node.children[3];
        if (NodeUtil.getCounter(0, muses) > 0) {
            NodeUtil.setCounter(0, NodeUtil.getCounter(0, muses) - 1, muses);
        }
        if (node.size == 0) {
            node.state = 1;
        }
    }

    public static void releaseNode(Node node) {
        switch (node.kind) {
            case 28:
            case 108:
                if (node.kind != 28) {
                    if (node.kind == 108) {
                        for (int i = 0; i < NodeUtil.getCounter(0, node); i++) {
                            releaseNode(((Node[]) node.children[1])[i]);
                        }

                    }
                } else {
                    if ((Node) node.children[2] != null) {
                        NodeUtil.freeNode((Node) node.children[2]);
                        node.children[2] = null;
                    }
                    NodeUtil.setCounter(1, 0, node);
                }
                return;
            case 48:
                NodeUtil.freeNode((Node) node.children[1]);
                NodeUtil.setCounter(0, -101, node);
                break;
            default:
                if ((Node) node.children[2] != null) {
                    NodeUtil.freeNode((Node) node.children[2]);
                    node.children[2] = null;
                }

                NodeUtil.setCounter(1, 0, node);
                return;
        }

    }

    public static int measureSize(Node node) {
        if (node.kind != 60) {
            if (node.kind == 141) {
                return 1 + NodeUtil.getCounter(0, node);
            }
            if (node.kind == 34) {
                int total;
                total = 8;
                for (int i = 0; i < NodeUtil.getCounter(0, node); i++) {
                    total += measureSize(((Node[]) node.children[2])[i]);
                }

                return total;
            }
        } else {
            if (NodeUtil.isFull(node)) {
                Node entity;
                short y;
                entity = NodeUtil.getNext(NodeUtil.getParent(NodeUtil.getLinkedNode(getWorld(getGameRoot()))));
                Node grid = getGrid(getWorld(getGameRoot()));
                y = NodeUtil.getShort(0, entity);
                return addToCounter2(y, 1, grid);
            }
            if (NodeUtil.hasChild(node)) {
                return NodeUtil.countChildren((Node) node.children[2]);
            }
            return 1;
        }
        return NodeUtil.getCounter(1, node);
    }

    public static void setupObjectNode(Node node, ObjectNode objectNode) {
        short[] frameData;
        int limit;
        objectNode.sourceNode = (ObjectNode) NodeUtil.getNodeOf((byte) 4, false, false, node);
        objectNode.frame = (Frame) NodeUtil.getNodeOf((byte) 12, true, false, node);
        objectNode.offset = readMode(node);
        objectNode.frame.data = objectNode.sourceNode.values;
        frameData = objectNode.frame.data;
        limit = objectNode.frame.data.length >> 3;
        ObjectNode objectNode2;
        short[] lookup;
        objectNode2 = objectNode.sourceNode;
        // Index the 8-value records by the low byte of their last value
        if (objectNode2.index[2] == 0) {
            int cycle;
            int loop;
            int k;
            cycle = frameData[7] & 255;
            loop = frameData[((limit - 1) << 3) + 7] & 255;
            lookup = objectNode2.index;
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

    public static void seekTo(int position, Node node) {
        int total;
        if (node.kind == 141) {
            NodeUtil.setCounter(2, (short) position, node);
            return;
        }
        total = measureSize(node);
        int blockSize;
        blockSize = NodeUtil.getCounter(3, node);
        int block;
        int remainder;
        if (position >= total) {
            block = (total - 1) / blockSize;
            remainder = total - (block * blockSize);
        } else {
            block = position / blockSize;
            remainder = position % blockSize;
        }
        if (block != NodeUtil.getCounter(0, node) || remainder < NodeUtil.getCounter(2, node)) {
            NodeUtil.setCounter(0, block, node);
            advanceFrame(node);
            NodeUtil.updateAt(NodeUtil.getCounter(0, node), node);
        } else {
            remainder = remainder - NodeUtil.getCounter(2, node);
        }
        int skipped;
        int done;
        skipped = -1;
        done = 0;
        int toSkip;
        try {
            while (done < remainder && skipped != 0) {
                toSkip = remainder - done;
                skipped = (int) ((InputStream) node.children[3]).skip(toSkip);
                done += skipped;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        NodeUtil.setCounter(2, NodeUtil.getCounter(2, node) + done, node);
    }

    public static int toGameAction(int keyCode, GameCanvas2 gameCanvas2) {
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
        if (keyCode == 42) {
            return 17;
        }
        if (keyCode == 35) {
            return 18;
        }
        if (keyCode == 20) {
            return 20;
        }
        if (keyCode == 22) {
            return 24;
        }
        if (keyCode == -9996) {
            return 24;
        }
        if (keyCode == 21) {
            return 25;
        }
        if (keyCode == -9997) {
            return 25;
        }
        if (keyCode == 42) {
            return 17;
        }
        if (keyCode == 35) {
            return 18;
        }
        if (keyCode == 48) {
            return 7;
        }
        if (keyCode == 49) {
            return 8;
        }
        if (keyCode == 50) {
            return 9;
        }
        if (keyCode == 51) {
            return 10;
        }
        if (keyCode == 52) {
            return 11;
        }
        if (keyCode == 53) {
            return 12;
        }
        if (keyCode == 54) {
            return 13;
        }
        if (keyCode == 55) {
            return 14;
        }
        if (keyCode == 56) {
            return 15;
        }
        if (keyCode == 57) {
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
            switch (((Canvas) gameCanvas2).getGameAction(keyCode)) {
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
        int level2;
        if (node.kind == 43) {
            Node grid;
            grid = getGrid(getWorld(getGameRoot()));
            level = addToCounter2(NodeUtil.getShort(0, node), 3, grid);
            if (node.state != 0) {
                level2 = addToCounter2(node.level, 3, grid) * 30;
                level -= level2 / 100;
                if (level <= 0) {
                    return 0;
                }
            }
            return level;
        }
        Node factorNode = NodeUtil.getFactor(node);
        level2 = computeValue((Node) node.children[0]);
        return (computeRate((byte) 0, factorNode) * level2) / 100;
    }

    public static boolean setSelectedId(int id, boolean deselect, Node node) {
        if (id == 0) {
            return false;
        }
        int tileIndex = NodeUtil.getTileIndex(id, node);
        int selection = NodeUtil.getSelection(1, node);
        Node muses;
        muses = (Node) node.children[6];
        if (deselect) {
            if (selection == id) {
                setCount(1, 0, node);
                notifyEvent(muses, -122, tileIndex, muses);
            } else if (NodeUtil.getShort(8, node) != 0) {
                setSelectedId(selection, true, node);
            }
        } else if (selection == 0) {
            setCount(1, id, node);
            setCount(0, Integer.MAX_VALUE, node);
            notifyEvent(muses, -121, tileIndex, muses);
            if ((Node) node.children[6] == muses) {
                notifyEvent(muses, -120, tileIndex, muses);
            }
        } else {
            setSelectedId(selection, true, node);
            if (NodeUtil.getShort(8, node) == 0) {
                setSelectedId(id, false, node);
            }
        }
        return true;
    }

    public static void setLockState(boolean locked, Node node) {
        if (node.kind == 93) {
            if ((locked ? 1 : 0) != NodeUtil.getShort(5, node)) {
                Node backNode;
                short x;
                short level;
                short shortSafe2;
                short size;
                int height;
                backNode = NodeUtil.getTarget(((Node[]) node.children[7])[0]);
                NodeUtil.setShort(5, (short) (locked ? 1 : 0), node);
                x = backNode.x;
                level = backNode.level;
                shortSafe2 = NodeUtil.getShort(0, backNode);
                size = backNode.size;
                if (locked) {
                    height = 17;
                } else {
                    height = 44;
                }
                NodeUtil.setOffset(shortSafe2, (short) height, backNode);
                NodeUtil.setPoint(x, (short) ((level + size) - height), backNode);
                short s2 = (short) (locked ? 1 : 0);
                NodeUtil.setShort(1, s2, backNode);
            }
            return;
        } else {
            setLockState(locked, (Node) node.children[1]);
            refreshNode(node);
            NodeUtil.finishChild((Node) node.children[2]);
            if (!locked) {
                NodeUtil.setCounter(1, 30000, node);
            }
        }
    }

    public static void initChildren(Node node, int[] sizes, int count, int stride, Node parent) {
        Node container;
        node = new Node(node, 113);
        parent.children[4] = node;
        NodeUtil.setCounter(0, 2, parent);
        NodeUtil.setCounter(3, stride, parent);
        container = new Node(4);
        parent.children[1] = container;
        ((Node) parent.children[1]).children[5] = parent;
        parent.children[2] = new Node[2];
        for (int i = 0; i < 2; i++) {
            ((Node[]) parent.children[2])[i] = new Node(141);
            int j = sizes[i];
            NodeUtil.setCounter(0, j, ((Node[]) parent.children[2])[i]);
            ((Node[]) parent.children[2])[i].children[1] = new byte[j];
        }
    }

    public static boolean tryMove(byte direction, Node node) {
        int x = NodeUtil.getCounter(0, node);
        int y = NodeUtil.getCounter(1, node);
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
                found = findNodeAt(x, y, (Node) node.children[1]);
            }
        } while (NodeUtil.hasChild(node) && found == (Node) node.children[2] && isFree(x, y, node));
        int size = measureSize(node);
        if (isSingle(node)) {
            size = 1;
        }
        if (!isFree(x, y, node) || !checkRegion(x, y, size, (Node) node.children[1])) {
            return false;
        }
        paintCell(x, y, node);
        return true;
    }

    public static void releaseChildren(Node node) {
        if ((Node) node.children[5] != null) {
            NodeUtil.removeNode((Node) node.children[5]);
        }
        if ((Node) node.children[6] != null) {
            relinkNode(null, (Node) node.children[6]);
            node.children[6] = null;
        }
        Node rootNode = getGameRoot();
        for (int i = 0; i < NodeUtil.getCounter(0, node); i++) {
            NodeUtil.freeNode(((Node[]) node.children[2])[i]);
        }
        if ((Node) node.children[4] != null) {
            Node slot;
            slot = NodeUtil.takeSlot(rootNode);
            setChild((Node) node.children[3], slot);
            node.children[3] = null;
            node.children[4] = null;
        }
    }

    public static void refreshSelection(Node node) {
        int selection = NodeUtil.getSelection(2, (Node) node.children[7]);
        if (selection != NodeUtil.getCounter(6, node)) {
            NodeUtil.setCounter(6, selection, node);
            bindOption((Node) node.children[10], ((Node[]) node.children[13])[selection], true, (Node) node.children[15]);
            NodeUtil.setFlag(((Node) node.children[15]).state != 0, (Node) node.children[12]);
            NodeUtil.updateDisplay((Node) node.children[12]);
        }
    }

    private static void drawObjectIcon(Node node, int cellX, int cellY, int offsetX, int offsetY, Node layer) {
        // Screen position of the cell
        int screenX = (cellX << 3) - (cellY << 2) - offsetX;
        int screenY = (cellX << 1) + (cellY << 3) - offsetY;
        byte cell = NodeUtil.getCell(cellX, cellY, (Node) layer.children[6]);
        byte kind = kindFor(categorize(cell), layer);
        int frameIndex;
        if (0 == kind) {
            frameIndex = cell;
        } else if (1 == kind) {
            frameIndex = cell - 30;
        } else {
            frameIndex = -1;
        }

        if (-1 != frameIndex) {
            NodeUtil.drawImage(frameIndex, node, (short) screenX, (short) screenY, (short) 0, (short) 0, false, false, (Frame) ((Entity[]) layer.children[4])[kind]);
        }
    }

    public static void queueCommand(int arg, int command, simcitysocieties app) {
        if (!app.restartRequested && !app.transitioning || command == 4) {
            if (app.redrawPending) {
                return;
            }
            switch (command) {
                case 0:
                case 1:
                    if (app.pauseRequested) {
                        app.pauseRequested = false;
                        if (command == 1 && app.pendingCommand != 0) {
                            app.pendingCommand = command;
                            return;
                        }
                    }
                    break;
                case 2:
                    app.restartRequested = true;
                    app.flag = NodeUtil.computeFlag(NodeUtil.getRootNode());
                    NodeUtil.markDirty(NodeUtil.getRootNode());
                    NodeUtil.disposeChild(getRootNode());
                    synchronized (app.eventQueue) {
                        app.queueSize = 0;
                    }
                    break;
                case 4:
                    disposeChild(false, NodeUtil.getRootNode());
                    app.redrawPending = true;
                    break;
                default:
                    break;
            }

            boolean capacityOK = true;
            synchronized (app.eventQueue) {
                switch (command) {
                    case 0:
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
                app.pendingCommand = command;
                // Command in the high word, argument in the low word
                app.eventQueue[app.queueSize++] = arg & 0xFFFFFFFFL | ((long) command) << 32;
            }
        }
    }

    private static void decrementAndNotify(int index, Node node) {
        int i;
        byte[] grid = (byte[]) node.children[0];
        grid[index]--;
        if (((byte[]) node.children[0])[index] == 0) {
            if (index < 10 || index > 33) {
                NodeUtil.setSlot(index, (byte) 1, node);
            } else {
                for (i = 1; i < 6; i++) {
                    NodeUtil.setSlot(index, NodeUtil.getCount(((Node[]) node.children[2])[i]), node);
                }
            }
        }

        int[] neighbors = new int[9];
        i = encodeOpcode(index, neighbors, node);
        for (index = 0; index < i; index++) {
            decrementAndNotify(neighbors[index], node);
        }

    }

    public static int computeRate(byte kind, Node node) {
        Node factorNode;
        factorNode = ((Node[]) node.children[1])[kind];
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
        while (6 != k && NodeUtil.getBalance((byte) level, node) < ((int[]) ((Node) node.children[0]).children[1])[k]) {
            k++;
        }
        return ((int[]) factorNode.children[1])[(byte) k];
    }

    public static int readIntoBuffer(byte[] buffer, int offset, int length, Node node) {
        int remaining = length;
        int end = offset + length;
        int counter;
        do {
            counter = NodeUtil.getCounter(4, node) - NodeUtil.getCounter(2, node);
            if (counter <= 0) {
                advanceFrame(node);
                NodeUtil.setCounter(0, NodeUtil.getCounter(0, node) + 1, node);
                NodeUtil.updateAt(NodeUtil.getCounter(0, node), node);
                counter = NodeUtil.getCounter(4, node);
            }
            int chunk = counter;
            if (remaining < chunk) {
                chunk = remaining;
            }
            counter = chunk;
            try {
                int readCount = 0;
                while ((readCount += ((InputStream) node.children[3]).read(buffer, end - remaining + readCount, counter - readCount)) != counter) {
                    if (readCount < 0) {
                        throw new IOException();
                    }
                }
            } catch (Exception e) { }
            NodeUtil.setCounter(2, NodeUtil.getCounter(2, node) + counter, node);
            remaining -= counter;
        } while (remaining > 0);
        return length;
    }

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
            String ret = auto;
            return auto.equals("fail") ? "menu" : ret;
        }

        if (!prop.startsWith("auto-")) {
            return prop;
        }

        auto = NodeUtil.pickLocale(resolved, midlet);
        String ret2 = auto;
        if (auto.equals("fail")) {
            return prop.substring(5, 7);
        }

        for (int i = 0; i < resolved.length; i++) {
            if (resolved[i].equals(ret2)) {
                return ret2;
            }
        }

        return prop.substring(5, 7);
    }

    private static void clearPendingNode(boolean flag, Node node) {
        Node gameRoot;
        switch (node.kind) {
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
                    gameRoot = getGameRoot();
                    if ((Node) gameRoot.children[6] == node) {
                        clearSelection(gameRoot);
                    }
                    return;
                }
                return;
            default:
                if (!flag) {
                    gameRoot = getGameRoot();
                    if ((Node) gameRoot.children[6] == node) {
                        clearSelection(gameRoot);
                    }
                }
                for (Node child = (Node) node.children[4]; child != null; child = (Node) child.children[1]) {
                    clearPendingNode(flag, child);
                }
                notifyEvent(node, -123, flag ? 1 : 0, node);
                return;
        }
    }

    public static void removeFromSlot(Node node, Node registry) {
        int i = 3;
        if (NodeUtil.checkNode(node.x, (byte) 0, (Node) node.children[3])) {
            i = 0;
        } else if (NodeUtil.isCitizen(node)) {
            i = 1;
        } else if (NodeUtil.isWorker(node)) {
            i = 2;
        }
        int sz = (short) (((short[]) registry.children[4])[i] - 1);
        int k = 0;
        while (((Node[][]) registry.children[3])[i][k] != node) {
            k++;
        }
        ((Node[][]) registry.children[3])[i][k] = ((Node[][]) registry.children[3])[i][sz];
        ((Node[][]) registry.children[3])[i][sz] = null;
        ((short[]) registry.children[4])[i] = (short) sz;
    }

    public static Node findNodeAt(int x, int y, Node node) {
        Node child;
        if (node.kind == 25) {
            child = (Node) ((Node) node.children[6]).children[0];
            return (child != null) ? findNodeAt(x, y, child) : null;
        }

        if (!isWithinBounds(x, y, node)) {
            child = (Node) node.children[0];
            if (child == null) {
                return null;
            }
            return findNodeAt(x, y, child);
        }
        return node;
    }

    public static void clearBuffer(Node node) {
        if (node.kind == 135) {
            NodeUtil.removeNode(node);
        } else if (node.kind == 13) {
            node.children[1] = null;
            NodeUtil.setCounter(0, -1, node);
        } else {
            node.children[1] = null;
            NodeUtil.setCounter(0, -1, node);
            if ((Node) node.children[3] != null) {
                NodeUtil.disposeChild(node);
            }

            node.children[3] = null;
        }
    }

    public static void selectFrame(int frameIdx, Node node) {
        short sy;
        Entity frame;
        frame = (Entity) node.children[5];
        if (frame != null) {
            frameIdx = frameIdx % (((Frame) frame).data.length >> 3);
            ((int[]) node.children[4])[0] = frameIdx;
            int idx = ((Frame) frame).data[(frameIdx << 3) + 6];
            sy = ((Frame) frame).data[(frameIdx << 3) + 7];
            if (NodeUtil.getShort(1, node) != 0) {
                idx = NodeUtil.getShort(0, node);
            }

            if (NodeUtil.getShort(2, node) != 0) {
                sy = node.size;
            }

            NodeUtil.setOffset((short) idx, sy, node);
        }
    }

    public static void bindChildren(Node node) {
        Node nodeY;
        Node child;
        nodeY = (Node) ((Node) node.children[2]).children[1];
        child = (Node) NodeUtil.getNodeAt(0, nodeY);
        node.children[7] = child;
        child = (Node) NodeUtil.getNodeAt(slotIndex(1, node), nodeY);
        node.children[5] = child;
        child = (Node) NodeUtil.getNodeAt(slotIndex(3, node), nodeY);
        node.children[6] = child;
    }
}
