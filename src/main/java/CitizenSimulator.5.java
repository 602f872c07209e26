public final class CitizenSimulator {

    public static Node current;
    public static boolean enabled = true;
    public static Object lock;
    public static boolean dirty;
    public static Node pending;
    public static Node pending2;

    private static boolean processCommand(Node node, int action, int extra, Node rules) {
        if (action == -127 || action == -126 || action == -128 || action == -125 || action == -123) {
            int idx = 0;
            for (idx = 0; idx < NodeUtil.countOf(0, rules); idx++) {
                NodeUtil.linkChild(node, ((Node[]) rules.children[2])[idx]);
            }
            NodeUtil.linkChild(node, (Node) getRoot().children[17]);
        }
        if (!NodeUtil.isReady(rules)) {
            return false;
        }
        switch (action) {
            case -127: {
                switch (rules.type) {
                    case 2: {
                        boolean matched = false;
                        int i = (byte) NodeUtil.readValue(2, node);
                        if (i == -1) {
                            Node draft = (Node) ((Node) rules.children[12]).children[4];
                            Node save = nameNode("");
                            NodeUtil.addLink(save, (Node) draft.children[2]);
                            clearChildren((Node) draft.children[1]);
                            Node data = NodeUtil.getChildAt(1, node);
                            Node tempCars = (Node) data.children[7];
                            setFlag(extra == 1, tempCars);
                            Node tempCars2 = (Node) data.children[8];
                            setFlag(extra == 1, tempCars2);
                            Node tempCars3 = (Node) getRoot().children[17];
                            Node restored = NodeUtil.resolveRef(NodeUtil.getEntryAt(2, data), data);
                            NodeUtil.linkChild(restored, tempCars3);
                            matched = true;
                        } else if (i == 0) {
                            NodeUtil.addLink((Node) NodeUtil.getChild(6, (Node) rules.children[4]), (Node) ((Node) rules.children[12]).children[4]);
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
                    matched = checkAction((byte) NodeUtil.readValue(8, node), rules);
                }
                return matched;
            }
            case -122: // fall through
            case -121: // fall through
            case -120: {
                if (NodeUtil.countOf(4, rules) != 0) {
                    return false;
                }
                boolean exact_mode = (action == -122);
                boolean matched = false;
                if (action != -120) {
                    Node counter = (Node) getRoot().children[12];
                    if (!exact_mode) {
                        if (counter.state != 0) {
                            NodeUtil.setCounter(2, 0, counter);
                            int ok = 1;
                            // digit keys are appended to the input sequence and compared with each reward code
                            if (extra >= 7 && extra <= 16) {
                                int count = 0;
                                int[] seq = (int[]) counter.children[2];
                                count = NodeUtil.countOf(3, counter);
                                NodeUtil.setCounter(3, count + 1, counter);
                                seq[count] = extra;
                                Node[] rewards = (Node[]) getRoot().children[13];
                                for (int j = 0; j < 7; j++) {
                                    Node r;
                                    if ((r = rewards[(byte) j]) != null) {
                                        int[] tmp1 = (int[]) counter.children[2];
                                        int len1 = NodeUtil.countOf(3, counter);
                                        int[] tmp2 = (int[]) r.children[1];
                                        int len2 = NodeUtil.countOf(0, r);
                                        int len3 = NodeUtil.countOf(1, r);
                                        int end = (len1 < len2 ? len1 : len2);
                                        int eq = 1;
                                        for (int k = 0; k < end; k++) {
                                            if (tmp1[k] != tmp2[k]) {
                                                eq = 0;
                                                break;
                                            }
                                        }
                                        if (eq == 1 && len1 == len2 + len3) {
                                            eq = 2;
                                        }
                                        if (eq == 2) {
                                            if (r.state != 0) {
                                                resetState(r);
                                            } else {
                                                int res_code = 0;
                                                int base = NodeUtil.countOf(3, counter);
                                                int tail = NodeUtil.countOf(1, r);
                                                for (int k = tail - 1; k >= 0; k--) {
                                                    int v = tmp1[base - 1 - k];
                                                    int digit = (v >= 7 && v <= 16) ? (v - 7) : -1;
                                                    res_code = res_code * 10 + digit;
                                                }
                                                switch (r.type) {
                                                    case 120:
                                                        Node game = getRoot();
                                                        if (res_code < 5) {
                                                            Node spawn = findOrCreate(game);
                                                            NodeUtil.setSelection(((byte[]) ((Node) game.children[19]).children[0])[res_code], (Node) getRoot().children[19]);
                                                            spawn.level = 1;
                                                            NodeUtil.setRate(-101, (Node) game.children[14]);
                                                        }
                                                        break;
                                                    case 21:
                                                        if (isValid(cityOf(getRoot()))) {
                                                            Node stats = NodeUtil.getTarget(cityOf(getRoot()));
                                                            byte am = NodeUtil.getKind(r);
                                                            switch (am) {
                                                                case 0:
                                                                    NodeUtil.setLimit(20000, stats);
                                                                    break;
                                                                case 1: // fall through
                                                                case 2: {
                                                                    int attr = res_code / 10;
                                                                    int delta = (res_code % 10) * 5;
                                                                    if (am == 2) {
                                                                        delta = -delta;
                                                                    }
                                                                    if (attr < 5) {
                                                                        if (delta != 0) {
                                                                            NodeUtil.addToCounter((byte) attr, delta, (Node) stats.children[1]);
                                                                        } else {
                                                                            NodeUtil.resetCounter((byte) attr, (Node) stats.children[1]);
                                                                        }
                                                                    } else {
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
                                                                    Node av = (Node) stats.children[5];
                                                                    int raw = res_code;
                                                                    int lo = 0, hi = 0;
                                                                    lo = (raw * 200 + 49) / 99;
                                                                    NodeUtil.setCounter(1, -100 + lo, av);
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
                            if (ok != 0) {
                                NodeUtil.clearHistory(counter);
                            }
                            matched = true;
                        } else if (extra == 7 && NodeUtil.countOf(0, counter) == 0) {
                            NodeUtil.setCounter(0, extra, counter);
                            NodeUtil.setCounter(1, 0, counter);
                            addIfAbsent((Node) counter.children[1]);
                        }
                    } else {
                        NodeUtil.setCounter(0, 0, counter);
                    }
                }
                if (!matched) {
                    if (exact_mode) {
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
                    for (int i = 0; i < NodeUtil.countOf(0, rules); i++) {
                        if (matched) break;
                        if (exact_mode) {
                            matched = matchesEvent(extra, ((Node[]) rules.children[2])[i]);
                        } else {
                            matched = handleAction(extra, ((Node[]) rules.children[2])[i]);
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
            case 65: {
                NodeUtil.setCounter(1, NodeUtil.countOf(1, node) + 1, node);
                NodeUtil.sortNodes(NodeUtil.getChildOf(node));
                normalize((Node) node.children[3]);
                normalize(NodeUtil.getChildOf(node));
                Node square = (Node) NodeUtil.getChildOf(node).children[1];
                int untiled = ((square).type == 43) ? NodeUtil.getHeight(square) : NodeUtil.getSize(square);
                NodeUtil.setLimit(untiled, node);
                resetSubtree(NodeUtil.getChildOf(node));
                if (NodeUtil.countOf(1, node) == 5) {
                    stepState((byte) 1, node);
                }
                if (NodeUtil.countOf(1, node) == 10) {
                    stepState((byte) 2, node);
                }
                if (NodeUtil.countOf(1, node) >= 15) {
                    if (node.type == 15) {
                        NodeUtil.resetList(node);
                    } else {
                        clearSlot(node);
                    }
                    NodeUtil.setCounter(1, 0, node);
                    NodeUtil.setCounter(3, 0, node);
                }
                break;
            }
            case 171: {
                normalize((Node) node.children[1]);
                Node orch = (Node) node.children[0];
                if (orch.type != 43) {
                    updateLayout(orch);
                } else {
                    NodeUtil.clearChildren(orch);
                }
                boolean connected = NodeUtil.validate((Node) node.children[1]);
                int actual_generated = 0;
                if (connected) {
                    int existing = countActive((Node) node.children[1]);
                    Node availSlots = (Node) node.children[0];
                    int available = 0;
                    for (int i = 0; i < ((short[]) availSlots.children[4])[0]; i++) {
                        Node ns = ((Node[][]) availSlots.children[3])[0][i];
                        int av = NodeUtil.isOccupied(ns) ? (NodeUtil.getSpriteHeight(ns) - countActive(ns)) : 0;
                        available += av;
                    }
                    int soc_avail = available;
                    if (500 - existing < available) {
                        soc_avail = 500 - existing;
                    }
                    int max_deploy = soc_avail;
                    int prob = 100;
                    if (existing >= 20) {
                        Node availSlots2 = (Node) node.children[0];
                        int avail_army = 0;
                        for (int i = 0; i < ((short[]) availSlots2.children[4])[2]; i++) {
                            Node ns = ((Node[][]) availSlots2.children[3])[2][i];
                            int av = NodeUtil.isOccupied(ns) ? (NodeUtil.getSpriteHeight(ns) - countActive(ns)) : 0;
                            avail_army += av;
                        }
                        Node stmts = (Node) node.children[1];
                        int avail_stmt = 0;
                        for (int i = 0; i < NodeUtil.countOf(3, stmts); i++) {
                            boolean has_child = ((RenderState[]) stmts.children[1])[i].target != null;
                            if (!has_child) {
                                avail_stmt++;
                            }
                        }
                        int slot_pct = (avail_army - avail_stmt) * 100 / existing;
                        if (slot_pct >= 10) {
                            slot_pct = 10;
                        }
                        int slot_need = computeMetric((byte) 3, (Node) node.children[1]);
                        int population = 100 - slot_need;
                        Node targetNode = NodeUtil.getStats(node);
                        int strength = 0;
                        strength += NodeUtil.readStat((byte) 0, targetNode) * 2;
                        strength += NodeUtil.readStat((byte) 1, targetNode) * 2;
                        strength += NodeUtil.readStat((byte) 2, targetNode) * 2;
                        strength += NodeUtil.readStat((byte) 4, targetNode) * 2;
                        strength += NodeUtil.readStat((byte) 3, targetNode) * 2;
                        prob = 20 + slot_pct + (strength / 500) - population;
                    } else if (soc_avail >= 20 - existing) {
                        max_deploy = 20 - existing;
                    }
                    int last_rand = 0;
                    int deployed = 0;
                    for (int v = 0; v < max_deploy; v++) {
                        deployed = 0;
                        if (prob > 0) {
                            last_rand = randomInRange((short) 1, (short) 100);
                            deployed = last_rand <= prob ? 1 : 0;
                        }
                        if (deployed != 0) {
                            actual_generated++;
                        }
                    }
                }
                if (actual_generated > 0) {
                    Node stmt_list = (Node) node.children[1];
                    spawnCitizens(actual_generated, stmt_list);
                    NodeUtil.validate(stmt_list);
                    boolean has_child = true;
                    int j = 0;
                    for (j = 0; j < NodeUtil.countOf(3, stmt_list); j++) {
                        if (!has_child) {
                            break;
                        }
                        has_child = advanceItem(((RenderState[]) stmt_list.children[1])[j]);
                    }
                }
                Node army1 = (Node) node.children[0];
                for (int i = 0; i < 3; i++) {
                    int j = 0;
                    while (j < ((short[]) army1.children[4])[i]) {
                        Node soldier = ((Node[][]) army1.children[3])[i][j];
                        normalize(soldier);
                        byte is_dead = 3;
                        if (is_dead == (byte) soldier.kind) {
                            removeFromList(soldier, army1);
                            Node oMan = getRoot();
                            short tile_x = soldier.state;
                            short tile_y = soldier.level;
                            Node stateNode = (Node) ((Node) NodeUtil.getCellState(cityOf(oMan)).children[6]).children[0];
                            Node next = null;
                            while (stateNode != null) {
                                if (isWithinBounds((int) tile_x, (int) tile_y, stateNode)) {
                                    next = (Node) stateNode.children[0];
                                    unlinkNode(stateNode);
                                    stateNode = next;
                                } else {
                                    stateNode = (Node) stateNode.children[0];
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
            case 150:
                if ((Node) node.children[2] != null) {
                    normalize((Node) node.children[2]);
                    if (NodeUtil.countOf(0, (Node) node.children[2]) >= NodeUtil.countOf(1, (Node) node.children[2])) {
                        node.children[2] = null;
                    }
                }
                break;
            case 49:
                if (NodeUtil.countOf(0, node) < NodeUtil.countOf(3, node)) {
                    updateHouseholds(65536, node);
                }
                break;
            case 123: {
                Node special_node = NodeUtil.getTarget(cityOf(getRoot()));
                Node civ_civ = NodeUtil.getSub(special_node);
                NodeUtil.setCounter(0, NodeUtil.countOf(0, node) + 1, node);
                int list_idx = 6 != (byte) node.state ? NodeUtil.countOf(2, node) : 0;
                if (list_idx != 0) {
                    Node stats = NodeUtil.getStats(special_node);
                    int target_amount = NodeUtil.countOf(2, node);
                    addToCounter((byte) node.state, target_amount, stats);
                }
                if (NodeUtil.countOf(0, node) >= NodeUtil.countOf(1, node)) {
                    NodeUtil.addAmount(NodeUtil.countOf(4, node), civ_civ);
                    list_idx = 6 != (byte) node.state ? NodeUtil.countOf(3, node) : 0;
                    if (list_idx != 0) {
                        Node stats = NodeUtil.getStats(special_node);
                        int target_amount = NodeUtil.countOf(3, node);
                        addToCounter((byte) node.state, -target_amount, stats);
                    }
                } else {
                    NodeUtil.setCounter(4, NodeUtil.countOf(4, node) - NodeUtil.countOf(5, node), node);
                    NodeUtil.addAmount(NodeUtil.countOf(5, node), civ_civ);
                }
                break;
            }
            default: {
                if (NodeUtil.isActive(node) || 1 == (byte) node.kind) {
                    setFlagCount(0, countFlags(0, node) + 1, node);
                }
                Node city = NodeUtil.getTarget(cityOf(getRoot()));
                if (1 == (byte) node.kind && countFlags(0, node) >= randomInRange((short) 0, (short) 2)) {
                    Node tiles = NodeUtil.getChildOf(city);
                    short tile_x = node.state;
                    markTile(tile_x, node.level, tiles);
                }
                if (NodeUtil.isActive(node) && 45 <= countFlags(0, node)) {
                    changeStage((byte) 3, node);
                }
                break;
            }
        }
    }

    public static void writeNode(Node out, Node node) {
        switch (node.type) {
            case 15: {
                NodeUtil.setAction((short) NodeUtil.countOf(1, node), out);
                appendByte((byte) node.level, out);
                int was_flipped = 0;
                if (node.state != 0) {
                    was_flipped = 1;
                }
                appendByte((byte) was_flipped, out);
                appendByte((byte) NodeUtil.countOf(0, node), out);
                return;
            }
            case 33: // fall through
            case 38:
                appendByte((byte) node.state, out);
                appendByte((byte) node.level, out);
                return;
            case 43: {
                int written = 0;
                for (int i = 0; i < 3; i++) {
                    byte group = (byte) i;
                    short size = ((short[]) node.children[4])[group];
                    int alive = 0;
                    for (int j = 0; j < size; j++) {
                        if ((byte) ((Node[][]) node.children[3])[group][j].kind != 3) {
                            alive++;
                        }
                    }
                    NodeUtil.setAction((short) alive, out);
                    int count = 0;
                    short size2 = ((short[]) node.children[4])[i];
                    for (int j = 0; j < size2; j++) {
                        Node soldier;
                        if ((byte) (soldier = ((Node[][]) node.children[3])[i][j]).kind != 3) {
                            writeNode(out, soldier);
                            count++;
                        }
                    }
                    written += count;
                }
                // pad to a fixed record count
                for (; written < 200; written++) {
                    for (int j = 0; j < 6; j++) {
                        appendByte((byte) 0, out);
                    }
                }
                return;
            }
            case 49:
                NodeUtil.setAction((short) NodeUtil.countOf(3, node), out);
                NodeUtil.setAction((short) ((int[]) node.children[3])[2], out);
                NodeUtil.setAction((short) ((int[]) node.children[3])[3], out);
                for (int i = 0; i < 7; i++) {
                    byte category = (byte) i;
                    int count = 0;
                    for (int j = 0; j < NodeUtil.countOf(3, node); j++) {
                        if (NodeUtil.categoryOf(((RenderState[]) node.children[1])[j].source) == category) {
                            count++;
                        }
                    }
                    NodeUtil.setAction((short) count, out);
                }
                return;
            case 65:
                NodeUtil.setLimitFlag(NodeUtil.countOf(0, node), out);
                appendByte((byte) NodeUtil.countOf(1, node), out);
                NodeUtil.setLimitFlag(NodeUtil.countOf(2, node), out);
                appendByte((byte) node.value, out);
                writeNode(out, (Node) node.children[1]);
                writeNode(out, (Node) node.children[5]);
                writeNode(out, (Node) node.children[3]);
                writeNode(out, (Node) node.children[2]);
                return;
            case 72: {
                if (node.level == 0) {
                    return;
                }
                Node breakCond = (Node) getRoot().children[20];
                int hit_break = NodeUtil.isEnabled(breakCond) ? 1 : 0;
                short cb = node.state;
                if (hit_break != 0) {
                    appendByte((byte) 1, out);
                } else {
                    appendByte((byte) 0, out);
                }
                if (hasItemData(breakCond)) {
                    appendByte((byte) 1, out);
                } else {
                    appendByte((byte) 0, out);
                }
                int ammo_status = NodeUtil.getAmmo((Node) getRoot().children[19]);
                NodeUtil.setLimitFlag(ammo_status, out);
                if (cb != 0) {
                    appendByte((byte) 1, out);
                } else {
                    appendByte((byte) 0, out);
                }
                node.level = 0;
                updateDirtyFlags(true, out);
                return;
            }
            case 91:
                for (int i = 0; i < 5; i++) {
                    NodeUtil.setAction((short) ((int[]) node.children[5])[i], out);
                }
                return;
            case 123:
                appendByte((byte) node.level, out);
                NodeUtil.setAction((short) NodeUtil.countOf(4, node), out);
                NodeUtil.setAction((short) NodeUtil.countOf(5, node), out);
                appendByte((byte) node.state, out);
                appendByte((byte) NodeUtil.countOf(2, node), out);
                appendByte((byte) NodeUtil.countOf(3, node), out);
                appendByte((byte) NodeUtil.countOf(1, node), out);
                appendByte((byte) NodeUtil.countOf(0, node), out);
                return;
            case 141: {
                if (1 != NodeUtil.countOf(1, node)) {
                    NodeUtil.setCounter(1, 1, node);
                }
                listItems(0, node);
                int did_write = node.level != 0 ? 1 : 0;
                appendByte((byte) did_write, out);
                byte[] asset_ref = (byte[]) node.children[1];
                NodeUtil.appendBytes(asset_ref, NodeUtil.countOf(0, node), out);
                node.state = 0;
                return;
            }
            case 150: {
                boolean has_child = (Node) node.children[2] != null;
                if (has_child) {
                    appendByte((byte) 1, out);
                } else {
                    appendByte((byte) 0, out);
                }
                if (has_child) {
                    writeNode(out, (Node) node.children[2]);
                } else {
                    for (int i = 0; i < 10; i++) {
                        appendByte((byte) 0, out);
                    }
                }
                for (int i = 0; i < 1; i++) {
                    appendByte(((byte[]) node.children[1])[0], out);
                }
                appendByte((byte) node.level, out);
                appendByte((byte) node.value, out);
                appendByte((byte) NodeUtil.countOf(1, node), out);
                if (node.state != 0) {
                    appendByte((byte) 1, out);
                } else {
                    appendByte((byte) 0, out);
                }
                appendByte((byte) NodeUtil.countOf(0, node), out);
                return;
            }
            case 171:
                writeNode(out, (Node) node.children[0]);
                writeNode(out, (Node) node.children[1]);
                return;
            default:
                appendByte((byte) node.state, out);
                appendByte((byte) node.level, out);
                appendByte((byte) countFlags(1, node), out);
                appendByte((byte) node.value, out);
                appendByte((byte) node.kind, out);
                appendByte((byte) countFlags(0, node), out);
                return;
        }
    }
}
