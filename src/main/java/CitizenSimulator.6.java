// Household updates, input command handling and node tree layout for the city.
public final class CitizenSimulator {

    public static Node current;

    public static GameCanvas2 cityMap;

    public static boolean dirty;

    public static Node pending2;

    public static simcitysocieties cityMidlet;

    private static void updateHouseholds(int timeSlot, Node node)   {

        int householdCount = NodeUtil.getCounter(3, node);

        // On the first pass a share of the households is marked sick, starting at a random one.
        if (node.state == 0) {
            node.state = 1;
            Node root = getRoot();
            int cap = NodeUtil.getCounter(3, node);
            int empty = CitizenSimulator.countEmptyCells((byte) 4, NodeUtil.getCityCount(NodeUtil.getSourceNode(getEntryNode(root))));
            int sick = (empty * cap) / 100;
            boolean bool = sick < cap;
            int sickCount = cap;
            if (bool) sickCount = sick;
            Node _sick = new Node(CitizenSimulator.formatLabel("sim sick :"), 113);
            Node city_sickCount = new Node(sickCount, 113);
            NodeUtil.addChild(city_sickCount, _sick);
            System.out.println(_sick);
            if (sickCount > 0)  {
                short sickStart = randomInRange((short) 0, (short) (cap - 1));
                for (int i = 0; i < sickCount; ++i)
                    setBitFlag(27, true, ((RenderState[]) node.children[1])[(i + sickStart) % cap].children);

            }

            if (householdCount > 0)
                NodeUtil.setCounter(4, randomInRange((short) 0,  (short) (householdCount - 1)), node);

        }

        int mul = -(-(timeSlot * NodeUtil.getCounter(3, node)) >> 16 << 16) >> 16;

        if (mul < (NodeUtil.getCounter(3, node) - NodeUtil.getCounter(0, node))) mul = (mul);
        else mul = (NodeUtil.getCounter(3, node) - NodeUtil.getCounter(0, node));

        for (int index = 0; index < mul; index++) {
            int homeIndex = (NodeUtil.getCounter(0, node) + index + NodeUtil.getCounter(4, node)) % householdCount;
            RenderState home = ((RenderState[]) node.children[1])[homeIndex];
            setBitFlag(24, false, home.children);
            NodeUtil.refreshRender(false, home);
            boolean hasNoTarget = home.target == null;
            if (hasNoTarget != false);
            else adjustLevel(getStatus(home.target), home);
            if (home.source != null) {
                NodeUtil.prepare(home);
                int leaveChance = NodeUtil.lookupCost((byte) 1, NodeUtil.getLevel(home.level));
                if (!NodeUtil.hasFlag(27, home.children) && randomInRange((short) 0, (short) 99) < leaveChance && !NodeUtil.hasFlag(27, home.children))
                    NodeUtil.removeRender(home);
                else {
                    NodeUtil.setEntry(0, (byte) (getEntries(0, home.children) + 1), home.children);
                    boolean overdue;
                    byte entries = getEntries(0, home.children);
                    byte status = NodeUtil.getStatus(home);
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
                        clearRenderTarget(home);
                    if (!NodeUtil.hasFlag(27, home.children))
                        NodeUtil.resetRender(home);
                }
            }
            else {
                int joinChance = NodeUtil.lookupCost((byte) 2, NodeUtil.getLevel(home.level));
                if (!NodeUtil.hasFlag(27, home.children) && randomInRange((short) 0, (short) 99) < joinChance)
                    resetTimerAndLink(home);
                if (home.source != null) {
                    NodeUtil.setEntry(2, (byte) 0, home.children);
                    NodeUtil.prepare(home);
                    NodeUtil.removeRender(home);
                }
                else {
                    NodeUtil.setEntry(2, (byte) (getEntries(2, home.children) + 1), home.children);
                    NodeUtil.clearSource(home);
                    boolean targetMissing = home.target == null;
                    if (targetMissing != false);
                    else {
                        byte waited = getEntries(2, home.children);
                        int limit = -1;
                        switch (NodeUtil.getTargetType(home.target)) {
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
                    if (!NodeUtil.hasFlag(27, home.children))
                        NodeUtil.resetRender(home);
                }
            }

            if ((home.source != null) && !NodeUtil.hasFlag(24, home.children) && !NodeUtil.hasFlag(27, home.children))
                NodeUtil.detachRender(home);
            adjustLevel(-1, home);
            home.delay = 0;
            setBitFlag(25, false, home.children);
            setBitFlag(27, false, home.children);

            if (NodeUtil.hasFlag(26, home.children)) {
                int candidate = -1;
                int bestScore = -1;
                boolean found = false;
                short start = randomInRange((short) 0, (short) (NodeUtil.getCounter(3, node) - 1));

                for (int i = 0; i < NodeUtil.getCounter(3, node) && !found; ++i) {

                    int otherIndex = (i + start) % NodeUtil.getCounter(3, node);
                    if (otherIndex != homeIndex) {
                        RenderState other = ((RenderState[]) node.children[1])[otherIndex];
                        int score = 0;
                        boolean bool = bestScore != -1 ? ( score < bestScore ? true : ( other.source != null )) : true;
                        if (bool != false) {
                            candidate = otherIndex;
                            bestScore = score;
                            if (other.source != null)
                                found = true;
                        }
                    }
                }

                if (candidate != -1) {
                    RenderState bestSource = ((RenderState[]) node.children[1])[homeIndex];
                    RenderState bestTarget = ((RenderState[]) node.children[1])[candidate];
                    setBitFlag(26, false, bestSource.children);

                    adjustLevel(3, bestSource);
                    if (bestTarget.level >= -30)
                        adjustLevel(-1, bestTarget);

                }
            }
        }

        NodeUtil.setCounter(0,NodeUtil.getCounter(0, node) + mul, node);
    }

    private static boolean handleCommand(int cmd, Node commandNode)    {
        switch (commandNode.type) {
        case 122:
        case 105:
            if (isStateOk(commandNode) && isPowerOk(commandNode))
                return true;
            return false;
        case 28:
            if (isStateOk(commandNode) && isPowerOk(commandNode)) {
                switch (cmd) {
                case 6:
                    handleRecord(18, (Node) commandNode.children[1]);
                    break;
                }
            }
            return true;
        case 108:
            for (int i = 0; i < NodeUtil.getCounter(0, commandNode); i++) {
                if (handleCommand(cmd, ((Node[]) commandNode.children[1])[i]))
                    return true;
            }
            return false;
        case 81:
            if (isStateOk(commandNode) && isPowerOk(commandNode) && 1 != (byte) commandNode.extra) {
                if (cmd == 6) {
                    NodeUtil.rebuild(commandNode);
                    performAction((byte) 7, (Node) commandNode.children[1]);
                }
            }
            return true;
        case 178: {
            boolean handled = handleCommand(cmd, (Node) commandNode.children[15]);
            boolean consumed;
            if (handled == false) {
                Node panel = (Node) commandNode.children[11];
                boolean panelHandled;
                if (panel.state == 0) {
                    panelHandled = true;
                    switch (cmd) {
                    case 8:
                    case 9:
                    case 10: {
                        int tab = cmd - 8;
                        if (tab != NodeUtil.getSelectedIndex(0, (Node) panel.children[1])) {
                            setPanelOpen(false, panel);
                            NodeUtil.selectIndex(tab, (Node) panel.children[1]);
                            NodeUtil.setCounter(0, tab, getCityNode(getRoot()));
                            break;
                        }
                        setPanelOpen(!isPanelOpen(panel), panel);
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

            Node site = (Node) commandNode.children[14];
            Node status = NodeUtil.getStatusNode(site);
            Node source = NodeUtil.getSourceNode(site);
            Node linked = NodeUtil.getLinkedNode(source);
            Node target = NodeUtil.getTargetNode(linked);
            Node label = NodeUtil.getLabelNode(NodeUtil.getStatusNode(site));
            if (consumed || NodeUtil.isLocked(commandNode))
                return true;

            boolean value = true;
            switch (cmd) {
            case 1:
            case 2:
            case 3:
            case 4: {
                ((Node) ((Node) commandNode.children[13]).children[7]).value = 0;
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
                NodeUtil.setActive(false, commandNode);
                NodeUtil.resetNode(commandNode);
                break;
            }
            case 5:
                if (NodeUtil.isValid(status)) {
                    if (canAfford(label)) {
                        NodeUtil.setLevel(-getLevelValue(NodeUtil.getLinkedNode(source)), source);
                        NodeUtil.placeAt(NodeUtil.getLayerOrigin(0, target), NodeUtil.getRow(label), getColumn(label), linked);
                        commitSelection(status);
                        NodeUtil.resetNode(commandNode);
                        performCheck((byte) 2);
                    } else
                        performCheck((byte) 3);
                } else {
                    ((Node) ((Node) commandNode.children[13]).children[7]).value = 0;
                    performAction((byte) 1, commandNode);
                }
                updateFlag(true, getRoot());
                scheduleUpdate(1, 0, getRoot());
                break;
            case 6:
                if (NodeUtil.isValid(status)) {
                    commitSelection(status);
                    updateFlag(true, getRoot());
                } else if (NodeUtil.getLayerOrigin(7, (Node) commandNode.children[13]) == 0)
                    value = true;
                else
                    value = false;
                NodeUtil.resetNode(commandNode);
                if (value)
                    scheduleUpdate(1, 0, getRoot());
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
                setVisible(true, (Node) commandNode.children[3]);
            else if (cmd == 5)
                setVisible(true, (Node) commandNode.children[4]);
            return false;
        case 6:
            if (isStateOk(commandNode) && isPowerOk(commandNode) && (byte) ((short[]) commandNode.children[3])[0] == 0) {
                if ((byte) commandNode.extra == 1) {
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
                        if (commandNode.count != 0)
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
                    performAction((byte) 0, (Node) commandNode.children[1]);
                    scheduleUpdate(1, 0, getRoot());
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
            Node cityNode = (Node) getRoot().children[20];
            if (type == -82) {
                if (code == -83)
                    setSlotFlag((byte) 1, false, cityNode);
                else
                    NodeUtil.markSlotDirty(cityNode);
            }

            if (type == -92 && code == -93 && hasPendingTask(cityNode))
                NodeUtil.postDelayed(700, getCityMidlet());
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
                Node timerStatus = NodeUtil.getSourceNode(getEntryNode(getRoot()));

                if (isTimerExpired(recordNode))    {
                    boolean ready;
                    if (isLinked(timerStatus) && isSweeping(timerStatus)) {
                        Node targetParent = NodeUtil.getTargetNode((Node) timerStatus.children[2]);
                        if (targetParent.state != 0)
                            NodeUtil.setLevel(-(getLevelValue(NodeUtil.getLinkedNode(timerStatus))), timerStatus);
                        ready = true;
                    } else
                        ready = false;
                    if (ready) {
                        performAction((byte) 8, (Node) recordNode.children[1]);
                        NodeUtil.rebuild(recordNode);
                        performAction((byte) 9, (Node) recordNode.children[1]);
                    }
                } else {
                    performAction((byte) 8, (Node) recordNode.children[1]);
                    NodeUtil.rebuild(recordNode);
                    performAction((byte) 9, (Node) recordNode.children[1]);
                }
                handled = true;
            }
            else
                handled = false;
            return handled;
        }

        case 178: {
            boolean handled = (Node) recordNode.children[10] != null && handleRecord(type, (Node) recordNode.children[10]);
            boolean nullColor = handled || ((Node) recordNode.children[16] != null && handleRecord(type, (Node) recordNode.children[16]));
            if (nullColor == false) {
                Node payload = NodeUtil.getLinkedNode(NodeUtil.getSourceNode((Node) recordNode.children[14]));
                switch (type) {
                case 17: {
                    setPaused2(true, recordNode);
                    int cursor = getCursorA(payload);
                    if (cursor != 2 && NodeUtil.hasSource(getTimerNode(getRoot()))) {
                        int message;
                        if (cursor == 0)
                            message = 6;
                        else
                            message = 5;
                        performCheck((byte) message);
                    }
                    break;
                }

                case 18:
                    setPaused2(true, recordNode);
                    performAction((byte) 1, recordNode);
                    break;

                case 19:
                    setPaused2(true, recordNode);
                    setStatusMessage(22, recordNode);
                    break;

                case 20: {
                    setPaused2(false, recordNode);
                    short value = getCityMidletNode(NodeUtil.getLabelNode(NodeUtil.getStatusNode((Node) recordNode.children[14]))).count;
                    Node targetParent = NodeUtil.getTargetNode(payload);
                    NodeUtil.setByte((byte) computeOffset(value, 0, getFreeSlot(getEntryNode(getRoot()))), targetParent);
                    targetParent.state = 1;
                    targetParent.extra = value;
                    NodeUtil.activate(targetParent);

                    byte offsetOut = (byte) computeOffset(value, 0, getFreeSlot((Node) recordNode.children[14]));
                    ((int[]) getCityNode(getRoot()).children[9])[offsetOut] = 0;
                    applyAction((byte) 0, (Node) null, recordNode);
                    NodeUtil.resetNode(recordNode);
                    break;
                }

                case 22: {
                    recordNode.extra = 0;
                    Node linkedNode1 = NodeUtil.getSourceNode(getEntryNode(getRoot()));
                    linkedNode1.value = 0;
                    linkedNode1.state = 0;

                    while (linkedNode1.state == 0) {
                        if (!getTimerElapsed(4000, linkedNode1))
                            linkedNode1.state = 1;
                    }
                    linkedNode1.value = 1;
                    break;
                }

                default:
                    if (NodeUtil.getLayerOrigin(7, (Node) recordNode.children[13]) == 0)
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
                Node root = getRoot();
                Node timer = getTimerNode(root);
                byte codeValue = (byte) NodeUtil.getCodeValue(type);
                byte startValue = NodeUtil.getCityValue((Node) getRoot().children[19]);
                if (codeValue != 1) {
                    if (codeValue != startValue) {
                        notifyListeners(getEntryNode(root));
                        NodeUtil.setMode(codeValue, (Node) getRoot().children[19]);
                        timer.value = 1;
                    }
                    timer.state = 1;
                    result = getChildCount(0, recordNode) != 0 ? NodeUtil.hasFlagCode(-96) : NodeUtil.hasFlagCode(-106);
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
            node.children[5] = parent;
            return;

        case 94:
            NodeUtil.copyHeader(parent, node);
            NodeUtil.clearTail(node);
            return;

        case 139: {
            Node child04 = NodeUtil.getChildNode(0, parent);
            Node child1 = NodeUtil.getChildNode(1, parent);
            Node child10 = NodeUtil.getChildNode(0, child1);
            Node child11 = NodeUtil.getChildNode(1, child1);
            short width04 = NodeUtil.getLayerOrigin(0, parent);
            short height = parent.value;
            int sideWidth = NodeUtil.getLayerOrigin(0, child10);
            short sideHeight = child10.extra;
            int itemWidth = width04 - sideWidth * 2 - 2;
            NodeUtil.setSize((short) (sideWidth + 1), (short) 0, child04);
            NodeUtil.setPosition((short) itemWidth, height, child04);
            parent.children[7] = child11;
            parent.children[8] = child10;
            parent.children[9] = child04;
            NodeUtil.setPosition(width04, height, child1);
            NodeUtil.setSize((short) 0, (short) 0, child1);

            NodeUtil.setSize((short) 0, sideHeight, child10);
            NodeUtil.setSize((short) (width04 - sideWidth), sideHeight, child11);

            int count = NodeUtil.getCellCount(1, parent);

            int offset = 0;
            for (int index = 0; index < count; ++index) {
                Node china = NodeUtil.getItemAt(index, parent);
                NodeUtil.setPosition((short) itemWidth, (china.value), (china));
                NodeUtil.setSize((short) offset, (short) (((child04.value) - (china.value)) / 2), (china));
                setupNodes(child04, china);
                Node chinaChild = NodeUtil.getChildNode(0, china);
                NodeUtil.setPosition((short) itemWidth, (china.value), (chinaChild));
                offset += itemWidth;
            }
            NodeUtil.finishLayout(parent);
            scaleLayout(0, false, parent);
            return;
        }

        case 25: {
            node.children[3] = parent;
            int found = 0;
            for (int row = 13; row < 58 && found == 0; ++row) {
                for (int col = 23; col < 73 && found == 0; ++col) {
                    if (found != 0 || !isCellVacant(col, row, node)) continue;
                    NodeUtil.setCounter(0, col + 5 - 1, node);
                    NodeUtil.setCounter(1, row + 5 - 1, node);
                    found = 1;
                }
            }
            NodeUtil.flushNode((Node) node.children[5]);

            if (node.value != 0)
                NodeUtil.setByte((byte) 0, (Node) node.children[3]);
            return;
        }

        case 99: {
            NodeUtil.copyHeader(parent, node);
            Node memoryNode = new Node((Node) NodeUtil.getRawIndex(26, (Node) node.children[10]), 37);
            node.children[29] = memoryNode;

            Node listNode = (Node) node.children[27];
            Node containerNode = NodeUtil.getFrame(((Node[]) node.children[28])[1]);
            NodeUtil.flushToParent(containerNode, listNode);
            setEnabled(false, (Node) node.children[19]);

            Node cityNode = (Node) node.children[20];
            Node linkTarget = (Node) node.children[33];
            Node memoryNode2 = (Node) cityNode.children[1];

            NodeUtil.copyLinks(linkTarget, ((Node[]) memoryNode2.children[2])[3]);
            NodeUtil.copyLinks(linkTarget, ((Node[]) memoryNode2.children[2])[2]);
            NodeUtil.copyLinks(linkTarget, ((Node[]) memoryNode2.children[2])[0]);
            NodeUtil.copyLinks(linkTarget, ((Node[]) memoryNode2.children[2])[1]);

            refreshParent((Node) node.children[20]);
            memoryNode = (Node) node.children[19];
            Node memoryNode3 = (Node) memoryNode.children[2];
            NodeUtil.attach(memoryNode, memoryNode3);
            updateFlag(true, getRoot());
            return;
        }

        case 131:
            node.children[6] = parent;
            setEnabled(true, node);
            return;

        case 10: {
            NodeUtil.copyHeader(parent, node);
            Node titleNode = (Node) node.children[14];
            NodeUtil.setLabel(new Node((Node) node.children[13], 113), titleNode);
            Node frameOwner = (Node) node.children[14];
            NodeUtil.setBounds((short) 0, (short) 0, NodeUtil.getLayerOrigin(0, NodeUtil.getFrame((Node) node.children[14])),
                    NodeUtil.getFrame((Node) node.children[14]).value, frameOwner);
            return;
        }

        default:
            NodeUtil.copyHeader(parent, node);
            return;
        }
    }

}
