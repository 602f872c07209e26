public final class CitizenSimulator
{

    public static Node current;
    public static simcitysocieties midlet;
    public static boolean dirty;
    public static Node focusNode;
    public static simcitysocieties activeMidlet;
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
            return handleEvent(sender, eventId, eventArg, (Node)node.data[5]);

        case 10: // '\n'
        case 36: // '$'
        case 94: // '^'
        case 99: // 'c'
        case 114: // 'r'
            if(handleEvent(sender, eventId, eventArg, (Node)node.data[5]))
                return true;
            return false;

        case 19: // '\023'
        case 92: // '\\'
            if((Node)node.data[10] != null && NodeUtil.dispatchEvent(sender, eventId, eventArg, (Node)node.data[10]) || handleBaseEvent(sender, eventId, eventArg, node))
                return true;
            return false;

        case 81: // 'Q'
            if(eventId == -127 && 1 == eventArg && isInteractive(node) && hasSelection(node))
            {
                int selected = NodeUtil.getIntProperty(2, (Node)NodeUtil.getRootNode(node).data[19]);
                short menuId = ((short[])((Node)node.data[4]).data[1])[selected];
                Node owner = (Node)node.data[6];
                if(owner.state == 0)
                {
                    byte slot = (byte)owner.value;
                    ((int[])getCityView(getGameState()).data[9])[slot] = selected;
                }
                if(menuId != ((short[])node.data[3])[0])
                    buildMenu(menuId, node);
            }
            return false;

        case 87: // 'W'
            if(eventId == -110)
            {
                NodeUtil.prepareScreenChange();
                setDisplay(midlet);
                return true;
            } else
            {
                return false;
            }

        case 111: // 'o'
            if((Node)node.data[10] != null && NodeUtil.dispatchEvent(sender, eventId, eventArg, (Node)node.data[10]) || handleBaseEvent(sender, eventId, eventArg, node))
                return true;
            return false;

        case 154: 
        case 160: 
            {
                boolean handled;
                if(!(handled = handleBaseEvent(sender, eventId, eventArg, node)) && (sender instanceof Node) && NodeUtil.isKindOf(((Node)sender).type, (short)157) && eventId == -128 && eventArg == 1)
                {
                    int itemIndex;
                    NodeUtil.selectItem(itemIndex = NodeUtil.toItemIndex((byte)NodeUtil.getProperty(8, sender)), node);
                    if(node.type == 154)
                    {
                        int checked = itemIndex != 5 ? 0 : 1;
                        if(getValue(2, node) != checked)
                        {
                            NodeUtil.setValue(2, (short)checked, node);
                            Node checkBox;
                            NodeUtil.setChecked(checked != 0, checkBox = (Node)node.data[10]);
                            NodeUtil.invalidate(checkBox);
                            refreshView(getCityView(getGameState()));
                        }
                    }
                    handled = true;
                }
                return handled;
            }

        case 169: // '\251'
            if((Node)node.data[10] != null && NodeUtil.dispatchEvent(sender, eventId, eventArg, (Node)node.data[10]) || handleBaseEvent(sender, eventId, eventArg, node))
                return true;
            return false;
        }
        return false;
    }

    public static void performAction(byte action, Node node)
    {
        if(node.type != 178)
            return;
        Node content;
        Node parent = NodeUtil.getParentNode(content = (Node)node.data[14]);
        Node owner = NodeUtil.getOwnerNode(NodeUtil.getParentNode(content));
        boolean repaint = false;
        switch(action)
        {
        case 0: // '\0'
            clearNineLinks(node);
            repaint = true;
            break;

        case 1: // '\001'
            node.data[9] = new Node(node, needsUpdate(owner), 6);
            NodeUtil.attachChild((Node)node.data[9], node);
            repaint = true;
            break;

        case 2: // '\002'
            clearNineLinks(node);
            createChild((byte)0, (Node)null, node);
            repaint = true;
            break;

        case 3: // '\003'
            clearNineLinks(node);
            createChild((byte)1, getHeadNode(owner), node);
            repaint = true;
            break;

        case 4: // '\004'
            {
                Node last = getLastNode(NodeUtil.getContentNode((Node)node.data[14]));
                last.index = computeBucket(last);
                break;
            }

        case 5: // '\005'
            performAction((byte)4, node);
            NodeUtil.detachChild((Node)node.data[17], node);
            disposeNode((Node)node.data[17]);
            node.data[17] = null;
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
                    Node head = getHeadNode(owner);
                    short targetX = head.state;
                    short targetY = head.index;
                    computeIndex(selected);
                    NodeUtil.moveTo(NodeUtil.getProperty(0, NodeUtil.getTargetNode(selected)), targetX, targetY, selected);
                    moveTarget.state = 0;
                    NodeUtil.applyChanges(moveTarget);
                    Node found = findNodeAt(targetX, targetY, parent);
                    owner.data[2] = found;
                    NodeUtil.setIntValue(0, ((Node)owner.data[2]).state, owner);
                    NodeUtil.setIntValue(1, ((Node)owner.data[2]).index, owner);
                }
            } else
            {
                Node region;
                (region = (Node)parent.data[5]).data[2] = null;
                region.index = 1;
                int offsetY = 0;
                int size = getRegionSize(region);
                int offsetX;
                boolean visible;
                // scan the square around the region origin for the first free spot
                do
                {
                    offsetX = 0;
                    do
                    {
                        visible = checkRegion(NodeUtil.getIntValue(0, region) + offsetX, NodeUtil.getIntValue(1, region) + offsetY, size, (Node)region.data[1]);
                    } while(!visible && ++offsetX < size);
                } while(!visible && ++offsetY < size);
                NodeUtil.setIntValue(0, NodeUtil.getIntValue(0, region) + offsetX, region);
                NodeUtil.setIntValue(1, NodeUtil.getIntValue(1, region) + offsetY, region);
                NodeUtil.setVisible(false, node);
            }
            break;

        case 9: // '\t'
            NodeUtil.closePopup(node);
            repaint = true;
            break;

        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
            clearNineLinks(node);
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
            node.data[16] = new Node(node, (byte)kind, 28);
            NodeUtil.attachChild((Node)node.data[16], node);
            repaint = true;
            break;

        }
        if(repaint)
            NodeUtil.repaint(node);
    }

    private static Node createNode(int code, Node node)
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
            NodeUtil.setIntValue(1, 14, result);
            result.index = 7;
            break;

        case -13: 
            result = new Node(169);
            NodeUtil.setIntValue(1, 13, result);
            result.index = 8;
            break;

        case -12: 
            result = new Node(false, 2);
            NodeUtil.setIntValue(1, 15, result);
            result.index = 9;
            break;

        case -11: 
            result = new Node(82);
            NodeUtil.setIntValue(1, 16, result);
            result.index = 10;
            break;

        case -10: 
            result = new Node(178);
            NodeUtil.setIntValue(1, 19, result);
            result.index = 22;
            break;

        case -9: 
            result = new Node(125);
            NodeUtil.setIntValue(1, 12, result);
            result.index = 6;
            break;

        case -8: 
            result = new Node(58);
            NodeUtil.setIntValue(1, 11, result);
            result.index = 3;
            break;

        case -3: // '\375'
            {
                Node gameState;
                Node cursor = getCursorNode(gameState = getGameState());
                boolean create = true;
                if(cursor.state != 0)
                {
                    create = false;
                } else
                {
                    byte mode;
                    if((mode = NodeUtil.getMode((Node)gameState.data[19])) != 2)
                    {
                        NodeUtil.setMode(mode, (Node)getGameState().data[19]);
                        cursor.index = 1;
                        create = false;
                    }
                }
                if(!create)
                {
                    cursor.state = 1;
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
                NodeUtil.setIntValue(1, 29, created);
                created.index = 5;
                NodeUtil.setValue(0, (short)enabled, created);
                result = created;
                break;
            }

        case 2: // '\002'
            result = new Node(3000, 107);
            NodeUtil.setIntValue(1, 23, result);
            result.index = 2;
            break;
        }
        if(replacement != null)
            result = replacement;
        return result;
    }

    public static void stepState(byte step, Node node)
    {
        node.value = step;
        switch(step)
        {
        case 0: // '\0'
            return;

        case 1: // '\001'
            {
                Node actor = (Node)node.data[3];
                Node gameState = getGameState();
                if(actor.state == 0)
                {
                    short forced;
                    if((forced = ((Node[])gameState.data[13])[4].state) != 0 || randomInRange((short)1, (short)100) <= 20)
                    {
                        byte chance;
                        if(forced != 0)
                            chance = 100;
                        else
                            chance = 50;
                        NodeUtil.setIntValue(0, forced != 0 ? -1 : NodeUtil.getIntValue(0, actor), actor);
                        if(NodeUtil.getIntValue(1, actor) > 0 && NodeUtil.getIntValue(0, actor) <= 0 && randomInRange((short)1, (short)100) <= chance)
                        {
                            actor.state = 1;
                            int pick = randomInRange((short)0, (short)(NodeUtil.getIntValue(1, actor) - 1));
                            byte picked = ((byte[])actor.data[1])[pick];
                            int next = pick + 1;
                            for(; pick < 0; pick++)
                                ((byte[])actor.data[1])[pick] = ((byte[])actor.data[1])[next++];

                            ((byte[])actor.data[1])[0] = 2;
                            NodeUtil.setIntValue(1, NodeUtil.getIntValue(1, actor) - 1, actor);
                            actor.value = picked;
                        } else
                        {
                            actor.value = (byte)randomInRange((short)0, (short)0);
                        }
                    }
                } else
                {
                    actor.state = 0;
                    if((byte)actor.value != 2)
                    {
                        actor.data[2] = new Node((byte)actor.value, 123);
                        NodeUtil.invalidate((Node)actor.data[2]);
                        actor.index = (byte)actor.value;
                        actor.value = 2;
                    }
                    NodeUtil.getContentNode(getCityNode(getGameState())).state = 1;
                    NodeUtil.setIntValue(0, 7, actor);
                }
                stepState((byte)0, node);
                return;
            }

        case 2: // '\002'
            stepState((byte)0, node);
            break;
        }
    }

    public static void moveSelection(int step, boolean flag, Node list)
    {
        if(list.type == 156)
        {
            int start;
            int index = start = NodeUtil.getIntProperty(2, list);
            int count = NodeUtil.getIntProperty(1, list);
            short wrap = NodeUtil.getProperty(7, list);
            short skipDisabled = NodeUtil.getProperty(8, list);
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
                    if(skipDisabled != 0 && NodeUtil.getProperty(5, ((Node[])list.data[6])[index]) == 0)
                        index = NodeUtil.getIntProperty(2, list);
                    break;
                }
            } while(skipDisabled != 0 && NodeUtil.getProperty(5, ((Node[])list.data[6])[index]) == 0);
            if(NodeUtil.getIntProperty(3, list) != NodeUtil.getIntProperty(2, list))
                updateItem(2, NodeUtil.getIntProperty(3, list), list);
            setActiveIndex(index, true, list);
            processCommand(list, -112, 0, list);
            return;
        }
        int found = -1;
        short[] extent = new short[2];
        Node[] items = (Node[])list.data[6];
        if(step == 1)
        {
            for(int n = 0; n < NodeUtil.getIntProperty(1, list); n++)
            {
                measureItem(extent, items[n], true, (Node)list.data[9]);
                if(extent[1] > 0 && NodeUtil.isSelectable(items[n]))
                {
                    found = n;
                    break;
                }
            }
        } else
        {
            for(int n = NodeUtil.getIntProperty(1, list) - 1; n >= 0; n--)
            {
                measureItem(extent, items[n], false, (Node)list.data[9]);
                if(extent[1] < 0 && NodeUtil.isSelectable(items[n]))
                {
                    found = n;
                    break;
                }
            }
        }
        if(found >= 0)
        {
            if(items[found] instanceof Node && NodeUtil.isKindOf(((Node)items[found]).type, (short)168))
            {
                ObjectNode textStyle = (ObjectNode)items[found].data[3];
                Node view = (Node)list.data[9];
                int lineHeight = getLineHeight(textStyle);
                scrollBy((short)0, (short)(step * (textStyle.lineSpacing + lineHeight)), view);
            } else
            {
                Node view = (Node)list.data[9];
                NodeUtil.scrollToItem(items[found], step == 1, view);
            }
            NodeUtil.updateLayout(list);
            processCommand(list, -112, 0, list);
        }
    }

    public static boolean handleKey(int key, Node node)
    {
        boolean handled = true;
        Node stack = (Node)node.data[1];
        if(key == -97)
        {
            Node top;
            if((top = NodeUtil.getTopNode(stack)) != null)
                deactivate(top);
            boolean added = false;
            Node children;
            if((top = NodeUtil.getTopNode(children = (Node)node.data[1])) != null && NodeUtil.getNodeType(top) == 22)
            {
                NodeUtil.addChild(createForCode(-11, node), children);
                added = true;
            }
            if(added)
                NodeUtil.setFocus(NodeUtil.getTopNode(stack), (Node)node.data[2]);
        } else
        {
            handled = false;
        }
        boolean result = handled;
        if(!handled)
        {
            boolean known = true;
            Node children = (Node)node.data[1];
            switch(key)
            {
            case -106: 
                goBack(node);
                break;

            case -105: 
                {
                    int codes[] = new int[] {
                        -9, -8, 2, -5, -3, 0
                    };
                    for(int n = 0; codes[n] != 0; n++)
                    {
                        Node created;
                        if((created = createForCode(codes[n], node)) != null)
                            NodeUtil.addChild(created, (Node)node.data[1]);
                    }

                    NodeUtil.setFocus(NodeUtil.getTopNode((Node)node.data[1]), (Node)node.data[2]);
                    break;
                }

            case -104: 
                do
                    removeHead(children);
                while(NodeUtil.getTopNode(children) != null);
                pushNode(createForCode(-10, node), node);
                break;

            case -103: 
                do
                    removeHead(children);
                while(NodeUtil.getTopNode(children) != null);
                pushNode(createForCode(-9, node), node);
                break;

            case -101: 
                {
                    Node top;
                    if((top = NodeUtil.getTopNode((Node)node.data[1])) != null)
                        NodeUtil.setFocus(top, (Node)node.data[2]);
                    break;
                }

            case -96: 
                goBack(node);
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
            Node gameState;
            Node city = getCityNode(gameState = getGameState());
            Node cursor = getCursorNode(gameState);
            boolean known = true;
            switch(key)
            {
            case -99:
                NodeUtil.saveState(gameState);
                NodeUtil.postEvent(-103, node);
                break;

            case -95:
                if((NodeUtil.getStatus((Node)gameState.data[10]) == 1) && city != null)
                    commitCity(city);
                NodeUtil.prepareScreenChange();
                setDisplay(midlet);
                break;

            case -94:
                NodeUtil.moveHorizontally(false, cursor);
                break;

            case -93:
                NodeUtil.moveHorizontally(true, cursor);
                break;

            case -84:
                NodeUtil.moveVertically(false, cursor);
                break;

            case -83:
                NodeUtil.moveVertically(true, cursor);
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
    public static void layoutText(Node node)
    {
        short maxWidth = NodeUtil.getProperty(0, node);
        ObjectNode textStyle = (ObjectNode)node.data[3];
        if(maxWidth != 0 && textStyle != null)
        {
            if(NodeUtil.getProperty(1, node) == 0)
            {
                NodeUtil.setProperty(4, (short)1, node);
                return;
            }
            Node textNode = (Node)node.data[4];
            short pos = 0;
            short breakPos = -1;
            int breakWidth = 0;
            int lineWidth = 0;
            int capacity = (getTextLength((byte[])textNode.data[0]) >> 3) + 32;
            short lineStarts[] = new short[capacity];
            short lineWidths[] = new short[capacity];
            short softBreakPos = -1;
            int softBreakWidth = 0;
            short lineCount = 1;
            lineStarts[0] = 0;
            byte ch;
            for(; (ch = ((byte[])textNode.data[0])[pos]) != 0; pos++)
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
                if(ch != 13 && lineWidth + NodeUtil.getCharWidth(ch, lineWidth == 0, true, textStyle) <= maxWidth)
                {
                    lineWidth += NodeUtil.getCharWidth(ch, lineWidth == 0, false, (ObjectNode)node.data[3]);
                    continue;
                }
                byte lastChar = 0;
                if(breakPos == -1 && softBreakPos != -1)
                {
                    breakPos = softBreakPos;
                    breakWidth = softBreakWidth;
                }
                if(breakPos == -1)
                {
                    breakPos = (short)(pos - 1);
                    breakWidth = lineWidth;
                    lastChar = ((byte[])textNode.data[0])[breakPos];
                } else
                if(breakPos > 0)
                    lastChar = ((byte[])textNode.data[0])[breakPos - 1];
                softBreakPos = -1;
                softBreakWidth = 0;
                breakWidth += NodeUtil.getCharWidth(lastChar, breakWidth == 0, true, textStyle) - NodeUtil.getCharWidth(lastChar, breakWidth == 0, false, textStyle);
                lineWidths[lineCount - 1] = (short)breakWidth;
                lineStarts[lineCount++] = (short)(breakPos + 1);
                pos = breakPos;
                breakPos = -1;
                lineWidth = 0;
            }

            short starts[] = new short[lineCount + 1];
            short widths[] = new short[lineCount];
            for(int n = 0; n < lineCount; n++)
            {
                starts[n] = lineStarts[n];
                widths[n] = lineWidths[n];
            }

            if(pos > 0)
            {
                byte lastChar = ((byte[])textNode.data[0])[pos - 1];
                lineWidth += NodeUtil.getCharWidth(lastChar, lineWidth == 0, true, textStyle) - NodeUtil.getCharWidth(lastChar, lineWidth == 0, false, textStyle);
            }
            starts[lineCount] = pos;
            widths[lineCount - 1] = (short)lineWidth;
            node.data[5] = starts;
            node.data[6] = widths;
            NodeUtil.setProperty(4, lineCount, node);
            NodeUtil.setProperty(5, maxWidth, node);
            NodeUtil.setProperty(maxWidth, (short)((lineCount - 1) * (getLineHeight(textStyle) + textStyle.lineSpacing) + getLineHeight(textStyle)), node);
        }
    }

}
