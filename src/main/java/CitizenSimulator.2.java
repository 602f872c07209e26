import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

public final class CitizenSimulator {
   public static Node current;
   public static boolean flag;
   public static Node pending2;
   public static short[] shortBuffer;

   public static int readIntSlot(short s, int index, Node node) {
      return ((int[])((Node[])node.slots[1])[s].slots[1])[index];
   }

   public static void updateChildren(Node node) {
      for (int i = 0; i < NodeUtil.getCount(1, node); i++) {
         Node child = ((Node[])node.slots[7])[i];
         setFlagGroup(i == NodeUtil.getCount(0, node), child);
      }
   }

   public static void resetLinks(Node node) {
      NodeUtil.clearLinks(node);
      Node child = (Node)NodeUtil.lookupEntry(-1, (Node)node.slots[4]);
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
      Node child = (Node)NodeUtil.lookupEntry(-1, (Node)node.slots[4]);
      node.slots[7] = child;
   }

   public static void setFlagState(boolean b, Node node) {
      if ((b ? 1 : 0) != NodeUtil.getShortField(7, node)) {
         NodeUtil.setShortField(7, (short)(b ? 1 : 0), node);
         walkCandidates(node, -127, b ? 1 : 0, node);
      }
   }

   private static byte getByteValue(Node node) {
      return node.type == 123 ? (byte)node.value : (byte)node.x;
   }

   public static void initCounters(Node node) {
      for (int i = 0; i <= 4; i++) {
         ((int[])node.slots[3])[i] = 101;
      }

      for (int i = 5; i <= 9; i++) {
         ((int[])node.slots[3])[i] = -1;
      }
   }

   public static boolean isReadyNode(Node node) {
      return (byte)node.value == 4 && (Node)node.slots[5] != null && NodeUtil.isReady((Node)node.slots[5]);
   }

   private static void updateDirection(int direction, Node node) {
      if (node.type == 62) {
         NodeUtil.setIntField(0, direction, node);
      } else {
         NodeUtil.setIntField(3, direction, node);
      }
   }

   public static void linkChild(Node node, boolean isLeftChild, Node newNode) {
      newNode.slots[2] = node;
      if (isLeftChild) {
         Node newChildNode = new Node(43);
         newNode.slots[0] = newChildNode;
         newChildNode = new Node(49);
         newNode.slots[1] = newChildNode;
      }
   }

   private static int getNodeCount(Node node) {
      return node.type == 62 ? NodeUtil.getIntField(0, node) : NodeUtil.getIntField(3, node);
   }

   public static int getLevelValue(Node node) {
      return node.type != 49 ? getIntSlot2(1, node) : NodeUtil.getIntField(3, node);
   }

   public static void initLevel(Node node) {
      setIntSlot2(1, getIntSlot2(1, node) + 1, node);
      ((short[])node.slots[4])[0] = 1;
   }

   private static void setBounds(short left, short top, short right, short bottom, Node node) {
      node.x = left;
      node.y = top;
      NodeUtil.setShortField(0, right, node);
      node.value = bottom;
   }

   public static void incrementCapped(int n, Node node) {
      for (int i = 0; i < n; i++) {
         if (500 > NodeUtil.getIntField(3, node)) {
            NodeUtil.setIntField(3, NodeUtil.getIntField(3, node) + 1, node);
         }
      }
   }

   private static boolean isValidSpot(int i, int j, Node node) {
      if (inBounds(i, j)) {
         byte tileType = NodeUtil.getByteAt(i, j, node);
         return 30 <= tileType && tileType <= 30;
      } else {
         return false;
      }
   }

   private static void shutdown(simcitysocieties midlet) {
      midlet.destroyed = true;
      NodeUtil.clearNode(pending2);
      flushPending(NodeUtil.getLock());
      System.gc();
      if (midlet.inputLocked) {
         try {
            midlet.platformRequest(midlet.statusText);
         } catch (Exception e) {
         }
      }

      midlet.notifyDestroyed();
   }

   public static Node findPrevSibling(Node nodeToFind, Node parent) {
      Node prev = null;

      for (Node curr = (Node)parent.slots[4]; curr != null && nodeToFind != curr; curr = (Node)curr.slots[1]) {
         prev = curr;
      }

      return prev;
   }

   public static void setCellFromNode(Node cellNode, Node sourceNode) {
      if (cellNode != null) {
         int a15Value = NodeUtil.getIntField(0, cellNode);
         int cellValue = NodeUtil.getCellIndex(cellNode);
         NodeUtil.setCellValue(a15Value, cellValue, sourceNode);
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
      return NodeUtil.hasParent(node) ? ((Node)node.slots[2]).value : NodeUtil.getIntField(1, node);
   }

   public static void setOffset(short dx, short dy, short p3, short p4, Node node) {
      setBounds((short)(dx + NodeUtil.getShortField(1, node)), (short)(dy + NodeUtil.getShortField(2, node)), p3, p4, node);
   }

   public static boolean isZeroType(Node node) {
      return (byte)node.value == 0;
   }

   public static int getFreeCount(Node node) {
      int limit = 0;
      if (NodeUtil.isSet(NodeUtil.measureSize((Node)node.slots[4]))) {
         limit = getLimit(NodeUtil.getParent(node));
      }

      return NodeUtil.getIntField(0, node) - limit;
   }

   public static boolean isBalanced(Node node) {
      byte value1 = NodeUtil.getStatus(NodeUtil.getParent(node));
      byte value2 = computeBucket(getLastNode(node));
      return value1 == 0
         || value1 == 1 && value2 >= 0
         || value1 == -1 && value2 <= 0
         || value1 < -1 && value2 <= value1
         || value1 > 1 && value2 >= value1;
   }

   public static int getExtent(Node node) {
      return node.type == 165 ? getHighWord(node) : getHighWord(node) + NodeUtil.getIntField(5, node);
   }

   public static void releaseRender(RenderState state) {
      Node node = state.node;
      setIntSlot2(1, getIntSlot2(1, node) - 1, node);
      state.node = null;
      NodeUtil.recycleRender(state);
   }

   // Writes each char as two bytes, high byte first.
   public static int writeString(String str, byte[] dest, int destOffset) {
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

      targetNode.flag = 1;
      NodeUtil.setShortField(2, (short)-1, node);
      targetNode.slots[6] = null;
      NodeUtil.setShortField(5, (short)1, node);
   }

   public static void refreshAll(Node node) {
      NodeUtil.restoreState(node);
      Node child = (Node)node.slots[7];
      setCounterAndFlag(NodeUtil.getIntField(5, node), false, child);
   }

   public static void setSize(short width, short height, Node node) {
      ((int[])node.slots[2])[4] = width;
      ((int[])node.slots[2])[5] = height;
   }

   private static void closeStream(Node streamNode) {
      try {
         ((InputStream)streamNode.slots[3]).close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      streamNode.slots[3] = null;
   }

   public static void rebuildChildren(Node node) {
      for (int i = 0; i < NodeUtil.getCount(0, node); i++) {
         Node child = ((Node[])node.slots[8])[i];
         NodeUtil.freeNode(child);
      }
   }

   public static int toIndex(int value) {
      return value >= 10 && value <= 33 ? value - 10 : value;
   }

   public static void setPosition(int x, int y, Node node) {
      NodeUtil.setIntField(0, x, node);
      NodeUtil.setIntField(1, y, node);
      if (isZeroType(node)) {
         recalcNext(node);
      }
   }

   private static boolean canPlaceAt(int i, int j, Node node) {
      return inBounds(i, j) && (isZeroType(node) || inBounds(i - getRadius(node) + 1, j - getRadius(node) + 1));
   }

   public static void setEntity(Entity entity, Node node) {
      node.slots[5] = entity;
      setChildCount(getIntSlot4First(0, node), node);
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
      int[] slots2 = (int[])node.slots[2];
      slots2[4] = p0;
      slots2[5] = p1;
      slots2[6] = p2;
      slots2[7] = p3;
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
      NodeUtil.setIntField(0, 1, childNode);
      childNode.slots[5] = parentNode;
      NodeUtil.markUpdate(childNode);
   }

   public static void setChildEntry(int childIdx, int parentIdx, Node node) {
      setChildCount(parentIdx, ((Node[])node.slots[10])[childIdx]);
   }

   public static void setDims(int width, int height, Node node) {
      node.flag = (short)width;
      node.value = (short)height;
   }

   private static boolean isCondA(Node node) {
      return node.value != 0 && 3 == NodeUtil.getIntField(1, node);
   }

   // The flag grid is 96 cells wide.
   public static void setBoolAt(int i, int j, boolean value, Node node) {
      ((boolean[])node.slots[1])[i + j * 96] = value;
   }

   public static void syncState(Node node) {
      synchronized (NodeUtil.getLock()) {
         updateOrder(node);
         createPlayer(node);
      }
   }

   private static void updateAndNotify(Node updateSource, Node targetNode) {
      applyToTarget(updateSource, targetNode);
      setFlagGroup(true, (Node)targetNode.slots[22]);
   }

   public static void walkCandidates(Node updateSource, int layerType, int callerType, Node node) {
      Node currentNode = node;

      do {
         if (tryCell(updateSource, layerType, callerType, currentNode)) {
            return;
         }

         if (NodeUtil.tryPlace(updateSource, layerType, callerType, currentNode)) {
            return;
         }

         currentNode = NodeUtil.nextSibling(currentNode);
      } while (currentNode != null);
   }

   public static Node stringToNode(String text) {
      byte[] data = text.getBytes();
      Node stringData = new Node(113);
      NodeUtil.writeBytes(data, 0, data.length, stringData);
      return stringData;
   }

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

   public static int getValue5(short s, Node node) {
      return readIntSlot(s, 5, node);
   }

   public static Node getNodeAt(short index, Node node) {
      Node child = NodeUtil.findChild(index, 36, node);
      return child;
   }

   public static void setClipRect(int x, int y, int width, int height, Node node) {
      ((Graphics)node.slots[2]).setClip(x, y, width, height);
   }

   public static void resetNodeDefaults(Node node) {
      initArrays(node);
      Node node2 = node;
      node2.x = 2;
      node2.y = 1;
   }

   public static void initChild13(Node node) {
      NodeUtil.prepareNode(node);
      Node childNodeData = new Node(118);
      node.slots[13] = childNodeData;
   }

   private static int getHighWord(Node node) {
      return NodeUtil.getIntField(1, node) >> 16;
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
      return node.info.values[0];
   }

   // Mode 0 gives no offset, mode 1 half the difference, any other mode the full difference.
   private static short computeDelta(byte value, short base, short offset) {
      short delta = 0;
      if (value != 0) {
         delta = (short)(base - offset);
         if (value == 1) {
            delta = (short)(delta >> 1);
         }
      }

      return delta;
   }

   public static byte getByteShift(int shift, Node node) {
      return (byte)(NodeUtil.getIntField(0, node) >> (shift << 3));
   }

   private static Node getNode22(Node context) {
      return (Node)context.slots[22];
   }

   public static void setFlag6(boolean value, Node node) {
      NodeUtil.setShortField(6, (short)(value ? 1 : 0), node);
   }

   public static Node getNode23(Node context) {
      return (Node)context.slots[23];
   }

   public static Node getNode21(Node context) {
      return (Node)context.slots[21];
   }

   public static void resetCounters(Node node) {
      NodeUtil.resetChildren(node);
      NodeUtil.setShortField(6, (short)0, node);
      NodeUtil.setShortField(5, (short)1, node);
   }

   public static Node getNode16(Node context) {
      return (Node)context.slots[16];
   }

   public static Node getNode0(Node context) {
      return (Node)context.slots[0];
   }

   public static void clampRender(RenderState state) {
      if (NodeUtil.getStateCount(state.kind) > 2) {
         state.kind = NodeUtil.pickState((byte)0, (byte)2);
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
      return node.flag != 0;
   }

   public static boolean isFlag7(Node node) {
      return NodeUtil.getShortField(7, node) != 0;
   }

   public static void setKind8(byte value, Node node) {
      NodeUtil.setShortField(8, (short)value, node);
   }

   public static void allocTwelve(Node node) {
      node.slots[2] = new int[12];
   }

   public static void setValue0(short value, Node node) {
      NodeUtil.setShortField(0, value, node);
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
      return NodeUtil.getIntField(0, context) >= limit;
   }

   public static short getValue1(Node node) {
      return NodeUtil.getShortField(1, node);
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
      return NodeUtil.getShortField(0, node);
   }

   public static short getValueC(Node node) {
      return node.x;
   }

   public static short getValueC2(Node node) {
      return node.x;
   }

   public static short getValue2(Node node) {
      return NodeUtil.getShortField(2, node);
   }

   public static short getFrameA(int index, Frame state) {
      return state.data[(index << 3) + 4];
   }

   public static short getFrameB(int index, Frame frame) {
      return frame.data[(index << 3) + 3];
   }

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

         node = NodeUtil.nextSibling(node);
      }

      return false;
   }

   // Length of a zero-terminated byte string.
   public static int strLength(byte[] s) {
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
}
