import javax.microedition.midlet.MIDlet;

public final class CitizenSimulator {

    public static Node current;
    public static boolean enabled = true;
    public static simcitysocieties game;
    public static Object lock;
    public static boolean dirty;
    public static Node pending2;
    public static simcitysocieties cityMidlet;
    public static short[] valueTable;
    public static boolean gcEnabled;

    public static void scrollByStep(short s, Node node) {
        final Node node_cur = NodeUtil.childAt(0, (Node)node.slots[7]);
        final Node node_step = NodeUtil.childAt(0, (Node)node.slots[7]);
        NodeUtil.setPosition(s, node_step.y, node_cur);
        short[] ai = NodeUtil.rectValues(NodeUtil.rectOf(NodeUtil.childAt(0, (Node)node.slots[7])));
        short halfWidth = NodeUtil.getShort(0, (Node)node.slots[7]);
        if (NodeUtil.getShort(5, node) != 0) { // horizontal wrap-around
            for (; (short)(ai[0] + ai[2] - 1) <= 0; NodeUtil.translate(halfWidth + ai[2], 0, ai)) {
            }
            for (; ai[0] >= halfWidth; NodeUtil.translate(-halfWidth - ai[2], 0, ai)) {
            }
        } else {
            final boolean flag = NodeUtil.getMotion(0, node) == 0;
            boolean flag2 = flag;
            final int j = ai[0] + ai[2];
            if (j < halfWidth) {
                ai[0] = (short)(halfWidth - ai[2]);
                if (flag || NodeUtil.getMotion(0, node) <= 0) {
                    flag2 = true;
                } else {
                    flag2 = false;
                }
            }
            if (ai[0] > 0) {
                ai[0] = 0;
                if (flag2 || NodeUtil.getMotion(0, node) >= 0) {
                    flag2 = true;
                } else {
                    flag2 = false;
                }
            }
            if (flag2) {
                NodeUtil.haltScroll(node);
                if (node.type != 95) {
                    if (NodeUtil.childAt(0, (Node)node.slots[7]).x >= 0) {
                        NodeUtil.sendEvent(25, -1, node);
                        NodeUtil.setDelay(1000, node);
                    } else if (NodeUtil.canAdvance(node)) {
                        NodeUtil.sendEvent(25, 1, node);
                        NodeUtil.setDelay(1000, node);
                    }
                }
            }
        }
        applyValues(ai, NodeUtil.childAt(0, (Node)node.slots[7]));
    }

    public static void restoreState(Node node) {
        Node node_activecity = (Node)node.slots[1];
        prepareSlot(node_activecity);
        Node activeCity = (Node)node_activecity.slots[0];

        if ((byte)node.state == 1) {
            loadEntry(((int[])node_activecity.slots[2])[node.height], activeCity);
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

        int i1 = 0;
        // state 3?
        if ((byte)node.state == 3) {
            final int j1 = NodeUtil.readInt(node);
            // read shorts
            for (int k1 = 0; k1 < j1; k1++) {
                readCompactShort(node);
            }

            int l1 = NodeUtil.readInt(node);
            i1 = l1;
            NodeUtil.setInt(3, l1, node);
            node.slots[4] = new Object[l1];
            NodeUtil.setInt(4, NodeUtil.readInt(node), node);
            Object aobj[] = new Object[NodeUtil.getInt(4, node)];
            node.slots[5] = aobj;
            NodeUtil.setInt(2, 0, node);
            NodeUtil.setInt(0, 0, node);
            node.state = 4;
        }

        // state 4?
        if ((byte)node.state == 4) {
            while (NodeUtil.getInt(0, node) < i1) {
                ((Object[])node.slots[4])[NodeUtil.getInt(0, node)] = NodeUtil.readObject((byte)0, true, true, node);

                NodeUtil.setInt(0, NodeUtil.getInt(0, node) + 1, node);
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

    private static void centerOnTile(int w_tile, int h_tile, int k, boolean z, Node node) {
        int r = tileToScreenX(w_tile - (k - 1), h_tile + 1);
        int u = NodeUtil.tileToScreenY(w_tile - (k - 1), h_tile - k + 1);
        int l = tileToScreenX(w_tile + 1, h_tile - k + 1);
        int d = NodeUtil.tileToScreenY(w_tile + 1, h_tile + 1);
        int target_x = (r + (l - r) / 2 - 64) << 16;
        int target_y = (u + (d - u) / 2 - 41 - 12) << 16;
        boolean flag1 = true;
        if (node.type == 46) {
            // only move when the tile is not already well inside the view
            flag1 = l - NodeUtil.viewOffsetX(node) >= 124 || r - NodeUtil.viewOffsetX(node) <= 4 || d - viewOffsetY(node) >= NodeUtil.bottomOf((Node)node.slots[1]) - 4 || u - viewOffsetY(node) <= ((Node)node.slots[1]).y + 4;
        }
        if (z) {
            NodeUtil.setInt(0, target_x, node);
            NodeUtil.setInt(1, target_y, node);
        } else if (flag1) {
            NodeUtil.setInt(2, NodeUtil.getInt(0, node) + (target_x - NodeUtil.getInt(0, node) >> 1), node);
            NodeUtil.setInt(3, NodeUtil.getInt(1, node) + (target_y - NodeUtil.getInt(1, node) >> 1), node);
            NodeUtil.setMode((byte)1, node);
        }
    }

    private static void refreshLayout(Node node, Node loadPending, boolean partial, Node node2) {
        Node node_scr = NodeUtil.childAt(0, node);
        Node node_btn_l = NodeUtil.childAt(1, node);
        Node tilemap = ((Node[])node.slots[6])[0];
        detachNode(node_scr, tilemap);
        NodeUtil.setContent(loadPending, tilemap);
        NodeUtil.setSize(NodeUtil.getShort(0, node), node.height, tilemap);
        if (node2.type == 118) {
            final short width = NodeUtil.getShort(0, node);
            final short i4 = node.height;
            final short j4 = node_btn_l.height;
            final short l3 = (short)(partial ? j4 : 0);
            final int i5 = lookupCount((FontInfo)tilemap.slots[3]);
            int k4 = i4 - l3 - (44 + (i5 - j4));
            final int l5 = k4 / i5 - 1;
            final short count = NodeUtil.getShort(4, tilemap);
            NodeUtil.setSize(width, (short)(count * i5), tilemap);
            node2.state = (short) ((count > l5) ? 1 : 0);
            int j5 = 22;
            if (node2.state != 0) {
                if (!partial) {
                    k4 -= j4;
                }
                // shrink to whole rows and center the rest
                final int fitted = l5 * i5;
                j5 += (k4 - fitted) / 2;
                k4 = fitted;
                NodeUtil.setPosition(node_btn_l.x, (short)(i4 - j4 - 2), node_btn_l);
            }
            NodeUtil.setPosition(node_scr.x, (short)(node_scr.y + j5), node_scr);
            NodeUtil.setSize(width, (short)k4, node_scr);
            NodeUtil.relayout(node);
            return;
        } else {
             final short width = NodeUtil.getShort(0, node);
             final short density = node.height;
             final short btnHeight = node_btn_l.height;
             final short j2 = (short)(partial ? btnHeight : 0);
             int k2 = density - j2;
             final int i3 = lookupCount((FontInfo) tilemap.slots[3]);
             int l2 = k2 / i3;
             final short l4 = NodeUtil.getShort(4, tilemap);
             NodeUtil.setSize(width, (short)(l4 * i3), tilemap);
             node2.state = (short) ((l4 > l2) ? 1 : 0);
             if (node2.state != 0) {
                 if (!partial) {
                     l2 = (k2 - btnHeight) / i3;
                 }
                 k2 = i3 * l2;
                 NodeUtil.setPosition(node_btn_l.x, (short)(density - btnHeight), node_btn_l);
             }
             NodeUtil.setSize(width, (short)k2, node_scr);
             NodeUtil.relayout(node);
             return;
        }
    }

    public static void buildMenu(short s, Node node) {
        NodeUtil.sendEvent(0, s, (Node)node.slots[6]);
        Node node1 = NodeUtil.panelOf(node);
        Node node_focused = focusedOf(getWorld());
        Node node2 = NodeUtil.ownerOf(node_focused);
        Node node3 = dataOf(node_focused);
        NodeUtil.clear((Node)node1.slots[20]);
        NodeUtil.bindId(s, node1);
        int j2 = levelOf(NodeUtil.profileOf(node2));
        Node node4 = ((Node[])node1.slots[28])[0];
        NodeUtil.setContent(labelFor(j2), node4);
        setVisible(true, (Node)node1.slots[32]);

        if (!isAvailable(node2)) {
            if ((byte)getStat(s, 4, node3) > 0) {
                showStatus(new Node((Node)node1.slots[24], 113), node1);
            } else {
                showStatus(new Node((Node)node1.slots[25], 113), node1);
            }
        } else if (!hasOwner(node2)) {
            showStatus(new Node((Node)node1.slots[23], 113), node1);
        } else {
            applyToTarget(new Node(NodeUtil.getText(s, 37, node3), 113), node1);
        }
        final byte b2 = (byte)getStat(s, 0, node3);
        int i3 = getStat(s, 5, node3);
        final Node aobj[] = (Node[])node1.slots[28];
        node4 = aobj[3];
        NodeUtil.setContent(new Node(i3, 113), node4);
        setVisible(true, aobj[3]);
        setVisible(false, aobj[2]);
        setVisible(false, aobj[4]);
        setVisible(false, (Node)node1.slots[21]);
        switch (b2) {
            case 0: // '\0'
                setIcon(9, (Node)node1.slots[14]);
                break;

            case 1: // '\001'
                setIcon(12, (Node)node1.slots[14]);
                break;

            case 2: // '\002'
                setIcon(11, (Node)node1.slots[14]);
                break;

            default:
                break;
        }
        ((short[])node.slots[3])[0] = s;
        performAction((byte)6, (Node)node.slots[1]);
    }

    private static Node createNode(int tag, Node node) {
        if (node.type == 41) {
            return createDefault(tag, node);
        }
        Node obj = null;
        switch (tag) {
            case -102:
            case -18:
            case 12:
            case 13:
                switch (tag) {
                    case -102:
                        // tries to open the more-games link; no node is built here
                        int flg = 0;
                        final simcitysocieties ggame = game;
                        if (NodeUtil.getPlatform(ggame) == 2 || NodeUtil.getPlatform(ggame) == 3) {
                            final String url = ((MIDlet) ggame).getAppProperty("MoreGames-WAP-URI");
                            final String launch_enabled = ((MIDlet) ggame).getAppProperty("Browser-Launch-Enabled");
                            if (launch_enabled != null && launch_enabled.equals("1") && url != null) {
                                try {
                                    ggame.browserPending = true;
                                    ggame.browserUrl = url;
                                    launchBrowser(ggame);
                                    flg = 1;
                                } catch (Throwable throwable1) {
                                }
                            }
                        }
                        break;
                    case -18:
                        if (NodeUtil.getPlatform(game) == 1) {
                            Node node11 = new Node(111);
                            NodeUtil.initSpriteFrames((byte)11, 17, 55, 54, 0, 2, -96, 1, node11);
                            obj = node11;
                            break;
                        }
                        Node node3 = new Node(92);
                        NodeUtil.initSprite((byte)18, 18, -102, -96, 20, 19, node3);
                        obj = node3;
                        break;

                    case 12:
                        Node node4 = new Node(92);
                        NodeUtil.initSprite((byte)18, 18, -102, -96, 20, 19, node4);
                        obj = node4;
                        break;

                    case 13:
                        Node node6 = new Node(111);
                        NodeUtil.initSpriteFrames((byte)11, 17, 55, 54, 0, 2, -96, 1, node6);
                        obj = node6;
                        break;

                    default:
                        break;
                }
                break;
            case -21:
                obj = new Node(true, 2);
                NodeUtil.setInt(1, 15, obj);
                obj.height = 9;
                break;
            case -20:
                obj = new Node(92);
                NodeUtil.initSprite((byte)21, 18, -114, -96, 15, 9, obj);
                break;
            case -17:
                obj = new Node(92);
                NodeUtil.initSprite((byte)15, 18, -100, -98, 14, 8, obj);
                break;
            case -16:
                obj = new Node(92);
                NodeUtil.initSprite((byte)14, 18, -99, -96, 13, 9, obj);
                break;
            case -15:
                obj = new Node(92);
                NodeUtil.initSprite((byte)13, 18, -95, -96, 12, 7, obj);
                break;
            case -9:
                obj = new Node(179);
                NodeUtil.setInt(1, 12, obj);
                obj.height = 6;
                break;
            case -5:
                obj = new Node(19);
                NodeUtil.initSprite((byte)4, 18, -83, -84, 16, 17, obj);
                break;
            case 9: // '\b'
                obj = new Node(92);
                NodeUtil.initSprite((byte)20, 18, -98, -96, 10, 11, obj);
                break;
            default:
                break;
        }
        if (obj == null) {
            obj = createDefault(tag, node);
        }
        return obj;
    }

    // tiles the source region over the given area, clipped to the node's bounds
    public static void drawTiled(Anchor anchor, short tileW, short tileH, short insetX, short insetY, short srcX, short srcY, short srcW, short srcH, short originX, short originY, short areaW, short areaH, Node node) {
        final short offsetX = NodeUtil.getShort(1, node);
        final short offsetY = NodeUtil.getShort(2, node);
        short left = (short) (originX + offsetX);
        short top = (short) (originY + offsetY);
        final int clipRight = node.x + NodeUtil.getShort(0, node);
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
                final int phaseY = (rowY - originY) % tileH;
                int spanY = endY - rowY + phaseY;
                if (tileH < spanY) {
                    spanY = tileH;
                }
                rowStep = spanY - phaseY;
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
                    node.state = 1;
                    NodeUtil.drawRegion(anchor, (short)(colX + drawOffX), (short)(rowY + drawOffY), (short)(srcX + cutX), (short)(srcY + cutY), (short)drawW, (short)drawH, node);
                }
            }
            node.state = 0;
        }
    }

    public static void buildVersionInfo(Node root) {
        final Node view = new Node(113);
        NodeUtil.append((Node)NodeUtil.getEntry(4, (Node)root.slots[4]), view);
        NodeUtil.append((Node)NodeUtil.getEntry(5, (Node)root.slots[4]), view);
        NodeUtil.append(textNode(" "), view);
        final Node node2 = new Node(textNode("."), 113);
        final Node cmd = new Node((byte)1, 113);
        NodeUtil.append(node2, cmd);
        NodeUtil.append(new Node((byte)16, 113), cmd);
        NodeUtil.append(node2, cmd);
        NodeUtil.append(new Node((short)12), cmd);
        final Node node3 = new Node(cmd, 113);
        final Node s1 = textNode("MIDlet-Version");
        String version = "NULL";
        try {
            version = ((simcitysocieties)current.slots[5]).getAppProperty(NodeUtil.toText(s1));
        }
        catch (NullPointerException ex) {}
        if (version == null) {
            version = "NULL";
        }
        if (!bytesEqual(node3, new Node(textNode(version), 113))) {
            NodeUtil.append(textNode("-Error"), node3);
        }
        NodeUtil.append(node3, view);
        NodeUtil.append(NodeUtil.charNode((byte)13), view);
        NodeUtil.append(NodeUtil.charNode((byte)13), view);
        NodeUtil.append((Node)NodeUtil.getEntry(6, (Node)root.slots[4]), view);
        NodeUtil.append((Node)NodeUtil.getEntry(7, (Node)root.slots[4]), view);
        layoutText((Node)root.slots[7], view, true, (Node)root.slots[8]);
    }

    private static int tryPlaceBuilding(int type, int idx, Node state) {
        int result = 0;
        Node pt;
        if ((pt = findAt(type, idx, NodeUtil.mapOf((Node)state.slots[2]))) == null || NodeUtil.isLocked(pt)) {
            return 2;
        }
        if (NodeUtil.layerOf(pt) != 1) {
            final Node map = (Node)state.slots[1];
            NodeUtil.applyAmount(pt, costOf(pt), map);
        }
        for (int i3 = 0; i3 < 5; i3++) {
            final Node budget = NodeUtil.budgetOf(state);
            addResource((byte)i3, -getResource((byte)i3, pt), budget);
        }

        Node node5 = null;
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

        if ((node5 = (Node)bref.slots[5]).slots[2] != null && pt == getHeadNode(node5)) {
            NodeUtil.setInt(0, NodeUtil.getOriginX(node5), node5);
            NodeUtil.setInt(1, getOriginY(node5), node5);
            node5.slots[2] = null;
            node5.height = 0;
        }

        final Node node6 = node5 = getLastNode(state);
        final int n7 = -lookupOffset(pt);
        NodeUtil.setInt(1, NodeUtil.getInt(1, node6) + n7, node5);
        return result;
    }

    private static boolean updateTimers(int t, Node w) {
        if (w.type == 60) {
            boolean redraw = false;
            if ((byte)w.state != 5) {
                NodeUtil.setInt(2, NodeUtil.getInt(2, w) - t, w);
                while (NodeUtil.getInt(2, w) <= 0) {
                    advance((byte)w.state, w);
                    NodeUtil.setInt(2, NodeUtil.getInt(2, w) + 200, w);
                    redraw = true;
                }
            }
            return redraw;
        }
        int i1 = 0;
        if ((byte)w.state != 0) {
            NodeUtil.setInt(0, NodeUtil.getInt(2, w), w);
            NodeUtil.setInt(1, NodeUtil.getInt(3, w), w);
            if (w.type != 165) {
                NodeUtil.setMode((byte)0, w);
            } else {
                w.state = 0;
            }
            i1 = 1;
        }
        if (w.type != 165) {
            if ((byte)w.x != 0) {
                switch ((byte)w.x) {
                case 1:
                    NodeUtil.setInt(6, NodeUtil.getInt(6, w) - t, w);
                    if (NodeUtil.getInt(6, w) <= 0) {
                        NodeUtil.setInt(4, randomInRange((short)-8, (short)8), w);
                        NodeUtil.setInt(5, randomInRange((short)-8, (short)8), w);
                        NodeUtil.setInt(6, 50, w);
                    }
                    break;
                default:
                    break;
                }
                i1 = 1;
            }
        }
        return i1 != 0;
    }

    public static void scanCandidates(Node output, byte kind, boolean sameTypeOnly, short ref, Node tmplist) {
        final Node h = dataOf(focusedOf(getWorld()));
        for (int i = 0; i < 15; ++i) {
            final short candidate = (short)((int[])((Node)h.slots[0]).slots[1])[i];
            if (!NodeUtil.matchesKind(candidate, kind, h) || sameTypeOnly) {
                if (!sameTypeOnly) {
                    continue;
                }
                final Node node2 = dataOf(focusedOf(getWorld()));
                if (ref == candidate) {
                    continue;
                }
                if (getStat(ref, 1, node2) != getStat(candidate, 1, node2)) {
                    continue;
                }
            }
            int i1;
            if (!((i1 = NodeUtil.getInt(1, output)) < 0) && i1 <= NodeUtil.getInt(1, output)) {
                final int growCap = NodeUtil.getInt(1, output) + 1;
                if (NodeUtil.capacityOf(output) < growCap) {
                    final short[] grown = new short[(growCap - NodeUtil.capacityOf(output) < NodeUtil.getInt(0, output))
                                        ? (NodeUtil.capacityOf(output) + NodeUtil.getInt(0, output)) : growCap];
                    for (int n13 = 0; n13 < NodeUtil.getInt(1, output); ++n13) {
                        grown[n13] = ((short[])output.slots[1])[n13];
                    }
                    output.slots[1] = grown;
                }

                for (int k = NodeUtil.getInt(1, output); k > i1; --k) {
                    ((short[])output.slots[1])[k] = ((short[])output.slots[1])[k - 1];
                }

                NodeUtil.setInt(1, NodeUtil.getInt(1, output) + 1, output);
                ((short[])output.slots[1])[i1] = candidate;
            }
        }
    }
}
