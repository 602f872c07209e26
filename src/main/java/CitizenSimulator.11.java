import java.io.ByteArrayInputStream;
import java.util.Vector;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class CitizenSimulator
{
  public static Node mainNode;
  public static boolean enabled = true;
  public static boolean pending;
  public static Node auxNode;

  public static void setMuted (boolean value, Node node)
  {
    Node n;
    if (node.type == 29)
    {
      if ((n = (Node)node.slots[0]) != null &&
          NodeOps.getField (5, n) != 0)
        setMuted (value, n);
      return;
    }

    if ((value ? 1 : 0) != NodeOps.getField (6, node))
    {
      NodeOps.setField (6, (short)(value ? 1 : 0), node);
      applyBitValue (node, -125, value ? 1 : 0, node);
    }
  }

  public static void setMimeType (Node m, ObjectNode result)
  {
    String mime = "Undefined";
    switch (NodeOps.getMediaType (m))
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
    result.node = new Node (24);
    result.node.slots[1] = mime;
    NodeOps.appendChild (m, result.node);
  }

  public static void updateChannel (int canal, byte c, int v, Node node)
  {
    Node aux;
    short level;
    if (c == 6)
      setActiveFlag (false, ((Node [])node.slots[34])[canal]);
    else
    {
      aux = ((Node [])node.slots[15])[canal];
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
      setIntensity (level, aux);
      setIntensity (c, ((Node [])node.slots[16])[canal]);
      setActiveFlag (true, ((Node [])node.slots[34])[canal]);
    }
  }

  public static void release (Node node)
  {
    int i;
    for (i = 0; i < NodeOps.getCount (0, node); i++)
      NodeOps.freeNode (((Node [])node.slots[8])[i]);

    if ((Node)node.slots[11] != null)
    {
      detachNode (null, (Node)node.slots[11]);
      node.slots[11] = null;
    }
    detachNode (null, node);
    Node root = NodeOps.lookupNode (rootNode ());
    transferNode ((Node)node.slots[9], root);
    node.slots[9] = null;
    node.slots[10] = null;
    node.slots[7] = null;
  }

  public static void setupSiblings (Node src, Node parent, boolean append,
                                    Node prev)
  {
    Node root = NodeOps.getChild (0, src)
    , topNode = NodeOps.getChild (1, src)
    , x = NodeOps.getChild (0, topNode)
    , y = NodeOps.getChild (1, topNode)
    ;

    src.slots[7] = x;
    src.slots[8] = y;
    src.slots[9] = root;
    refreshLayout (src, parent, append, prev);
  }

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

  private static boolean buttonPressed (Node ce)
  {
    if (ce.type != 108)
    {
      boolean aux = ce.flag != (short)0;
      ce.flag = 0;
      return aux || NodeOps.getCounter (1, ce) == 2 ||
             NodeOps.getCounter (1, ce) == 4;
    }
    else
    {
      boolean result = false;
      for (int i = 0; i < NodeOps.getCounter (0, ce); i++)
      {
        if (buttonPressed (((Node [])ce.slots[1])[i]))
          result = true;
      }
      return result;
    }
  }

  private static void removeHead (Node hijo)
  {
    Node hermano;
    if ((hermano = (Node)hijo.slots[2]) != null)
    {
      if (hermano == (Node)hijo.slots[1])
        hijo.slots[2] = hijo.slots[1] = null;
      else
      {
        hijo.slots[2] = (Node)hermano.slots[1];
        hermano.slots[1] = null;
      }
      NodeOps.setCount (2, NodeOps.getCounter (2, hermano) - 1,
                        hermano);
      NodeOps.setCount (0, NodeOps.getCounter (0, hijo) - 1,
                        hijo);
    }
  }

  public static void offsetPosition (short x, short y, Node node)
  {
    short type = node.type;
    if (type == 97 ||
        type == 138)
    {
      NodeOps.setField (1, (short)(NodeOps.getField (1, node) + x),
                        node);
      NodeOps.setField (2, (short)(NodeOps.getField (2, node) + y),
                        node);

    }
    else
    {
      NodeOps.setField (3, (short)(NodeOps.getField (3, node) + x), node);
      NodeOps.setField (4, (short)(NodeOps.getField (4, node) + y), node);
      markDirtyFlag (true, rootNode ());
    }
  }

  public static int measureSize (Node e)
  {
    short type = e.type;
    int ce_size = NodeOps.getLength (e);
    if (type == 20)
    {
      Node et = NodeOps.nodeForIndex (NodeOps.itemIndex (selectedItem (rootNode ())));
      if (NodeOps.getFlag (e))
      {
        int sizo = ce_size + computeDelta ((byte)3, et);
        if (3 < sizo)
          sizo = 3;
        if (1 > sizo)
          sizo = 1;
        return sizo;
      }
      else
        return ce_size + computeDelta ((byte)2, et);
    }
    else
      return ce_size;
  }

  // Formats an amount as "$1,234,567".
  public static Node formatNumber (int number)
  {
    Node et = new Node (113);
    while (number >= 1000)
    {
      Node prefijo = new Node (number % 1000, 113);
      while (byteLength ((byte[])prefijo.slots[0]) < 3)
        prependByte (0, (byte)'0', prefijo);

      copyBytesInto (NodeOps.concat (et, prefijo), et);
      prependByte (0, (byte)',', et);
      number /= 1000;
    }
    copyBytesInto (NodeOps.concat (et, new Node (number, 113)), et);
    prependByte (0, (byte)'$', et);
    return et;
  }

  public static void setActiveIndex (int index, boolean param, Node node)
  {
    int prev;
    Node ce;

    if ((prev = NodeOps.getState (2, node)) == index)
      return;

    setSlotValue (2, index, node);
    if (prev >= 0)
      setSlotActive (false, ((Node [])node.slots[6])[prev]);

    NodeOps.configureSlot (ce = ((Node [])node.slots[6])[index], false,
                           (Node)node.slots[9]);
    setSlotActive (true, ce);
    NodeOps.refreshAll (node);

    if (param)
      restartPlayback (ce);

    setSlotValue (3,
                  NodeOps.getState (2, node),
                  node);
  }

  public static void updateSelection (Node ce)
  {
    Node fuente = (Node)ce.slots[4];
    linkNodes (
      (Node)NodeOps.getNodeAt (NodeOps.getCounter (10, ce), fuente),
      (Node)ce.slots[11]
    );
    rebuildFlags (ce);
    NodeOps.setFlagValue (((Node)ce.slots[13]).flag != 0,
                          (Node)ce.slots[11]);
  }

  private static void attachChild (Node c, Node p)
  {
    Node cAntiguo;
    if ((cAntiguo = (Node)p.slots[2]) != null)
    {
      if (NodeOps.hasFlag (p))
      {
        markDirtyFlag (true, rootNode ());
        setAttached (false, p);
      }
      unlinkNode (p, cAntiguo);
    }

    p.slots[2] = c;

    if (c != null)
    {
      NodeOps.setParent (p, c);
      if (NodeOps.hasFlag (p))
      {
        markDirtyFlag (true, rootNode ());
        setAttached (true, p);
      }
    }
  }

  public static void applyToTarget (Node msg, Node node)
  {
    Node shadow = ((Node [])node.slots[28])[1];
    NodeOps.copyNode (msg, shadow);
    writeBuffer (shadow);
    short i = (short)NodeOps.writeEntry (msg, 0, byteLength ((byte[])msg.slots[0]),
                                         (ObjectNode)shadow.slots[3]);
    NodeOps.setEntry (i, shadow.value, shadow);
    setActiveFlag (false, (Node)node.slots[22]);
  }

  public static void initTracks (Node node)
  {
    Node root = NodeOps.lookupNode (rootNode ());
    node.slots[9] = NodeOps.getOrCreateChild (
      NodeOps.getCount (1, node), root);
    node.slots[10] = (Node)((Node)node.slots[9]).slots[1];
    for (int i = 0; i < NodeOps.getCount (0, node); i++)
      NodeOps.restoreNode (((Node [])node.slots[8])[i]);
  }

  private static void recalcNext (Node node)
  {
    Node et = (Node)node.slots[1];
    et = findChildNode (NodeOps.getCounter (0, node),
                        NodeOps.getCounter (1, node),
                        et);
    node.slots[2] = et;
    if ((Node)node.slots[2] != null &&
        NodeOps.isDetached ((Node)node.slots[2]))
      node.slots[2] = null;
  }

  private static boolean advanceTick (int segundos, Node shared)
  {
    if (NodeOps.isTimerReady (shared))
    {
      NodeOps.setCount (3, NodeOps.getCounter (3, shared) + segundos,
                        shared);
      updateHouseholds (NodeOps.getCounter (4, shared) * segundos,
                        NodeOps.getTimerNode (shared));

      if (NodeOps.getCounter (3, shared) >= 4000)
      {
        NodeOps.setCount (3, NodeOps.getCounter (3, shared) - 4000,
                          shared);
        normalize (shared);
        return true;
      }
    }
    return false;
  }

  private static void unlinkFirst (Node parent)
  {
    Node root = rootNode ();
    Node et = (Node)parent.slots[1];
    removeHead (et);
    if ((et = NodeOps.firstChild (et)) != null)
    {
      if (NodeOps.getKind (et) == 5 &&
          NodeOps.getLevel ((Node)root.slots[19]) != 2)
        unlinkFirst (parent);
      else
        NodeOps.linkAfter (et, (Node)parent.slots[2]);
    }
  }

  public static void notifyListeners (Node node)
  {
    Node root = (Node)((Node)rootNode ().slots[10]).slots[1];
    if (isValid (node) &&
        (Node)node.slots[2] != null)
    {
      Node msg = NodeOps.getLinkedNode (1, root);
      writeNode (msg,
                 (Node)node.slots[2]);
      updateDirtyFlags (true, msg);
    }
  }

  public static void createPlayer (Node node)
  {
    try
    {
      synchronized (NodeOps.lockObject ())
      {
        node.slots[2] =
          Manager.createPlayer (new ByteArrayInputStream (
                                  (byte[])node.slots[0]),
                                (String)node.slots[1]);
        ((Player)node.slots[2]).addPlayerListener (
          (Node)NodeOps.lockObject ().slots[0]);
        ((Player)node.slots[2]).realize ();
      }
    }
    catch (Throwable aux)
    {
    }
  }

  public static void setPlaying (boolean newState, Node node)
  {
    if ((newState ? 1 : 0) != NodeOps.getField (5, node))
    {
      NodeOps.setField (5, (short)(newState ? 1 : 0), node);
      applyBitValue (node, -126, newState ? 1 : 0,
                     node);
      if (NodeOps.getField (5, node) == 0 &&
          matchesTarget ((Node)rootNode ().slots[6], node))
        restartPlayback (node);
    }
  }

  // Reads a short stored in one to three bytes; bit 0 of each byte
  // tells whether another byte follows.
  private static short readCompactShort (Node flujo)
  {
    byte iIn = readByte (flujo);
    int value = iIn >> 1;

    if ((iIn & 1) != 0)
    {
      byte sIn = readByte (flujo);
      value = (sIn << 6) & ~((1 << 7) - 1) | value & ((1 << 7) - 1);

      if ((sIn & 1) != 0)
        value = (readByte (flujo) << 13) & ~((1 << 14) - 1) |
                value & ((1 << 14) - 1);
    }
    return (short)value;
  }

  public static void writeBuffer (Node ce)
  {
    ObjectNode ce_stack = (ObjectNode)ce.slots[3];
    Node frame = (Node)ce.slots[4];
    short i = (short)NodeOps.writeEntry (frame, 0, byteLength ((byte[])frame.slots[0]),
                                         ce_stack);
    NodeOps.setEntry (i, ce.value, ce);
  }

  public static boolean isReady (Node n)
  {
    switch (n.type)
    {
      case 174 :
        return NodeOps.isPlayable ((Node)n.slots[10]) &&
               isReady ((Node)n.slots[8]);
      case 149 :
        return isReady ((Node)n.slots[3]);
    }
    return ((Handle [])n.slots[1])[0] != null;
  }

  public static boolean isValid (Node node)
  {
    return (Node)node.slots[0] != null &&
           NodeOps.isLoaded ((Node)node.slots[0]) &&
           (Node)node.slots[1] != null &&
           NodeOps.isLoaded ((Node)node.slots[1]) &&
           (Node)node.slots[2] != null &&
           NodeOps.isLoaded ((Node)node.slots[2]) &&
           4 == (byte)node.value;
  }

  public static void appendByte (byte b, Node node)
  {
    if (node.type == 141)
    {
      byte[] bytes = (byte[])node.slots[1];
      int l = NodeOps.getCounter (2, node);
      NodeOps.setCount (2, l + 1, node);
      bytes[l] = b;
      node.flag = 1;
    }
    else
    {
      ((byte[])node.slots[2])[0] = b;
      NodeOps.setBytes ((byte[])node.slots[2], 1, node);
    }
  }

  public static void rotateLeft (Node node)
  {
    Node y;
    if ((Node)
        (y = (Node)node.slots[2]).slots[3] !=
        (Node)y.slots[4])
    {
      unlinkNode (node, y);
      node.slots[1] = (Node)y.slots[4];
      y.slots[4] = node;
    }
    markDirtyFlag (true, rootNode ());
  }

  public static void addIfAbsent (Node x)
  {
    Node list = (Node)rootNode ().slots[8];
    boolean eval = ((Vector)list.slots[1])
                   .indexOf (x) >= 0;
    if (!eval)
      ((Vector)list.slots[1]).addElement (x);
  }

  public static void addChild (Node et, Node x)
  {
    if (x.type == 114 ||
        x.type == 10 ||
        x.type == 36 ||
        x.type == 94 ||
        x.type == 99)
    {
      Node [] aux = (Node [])x.slots[8];
      int temp = NodeOps.getCount (0, x);
      putCount (0, temp + 1, x);
      aux[temp] = et;
    }
    else
    {
      Node [] aux = (Node [])x.slots[2];
      int temp = NodeOps.getCounter (0, x);
      NodeOps.setCount (0, temp + 1, x);
      aux[temp] = et;
    }
  }

  public static boolean bytesEqual (Node ce_1, Node ce_2)
  {
    if (byteLength ((byte[])ce_2.slots[0]) !=
        byteLength ((byte[])ce_1.slots[0]))
      return false;

    for (int i = 0, limit = byteLength ((byte[])ce_2.slots[0]);
        i < limit; i++)
    {
      if (((byte[])ce_2.slots[0])[i] !=
          ((byte[])ce_1.slots[0])[i])
        return false;
    }
    return true;
  }

  public static void updateRefs (Node node)
  {
    Node daxes;

    prepare (node);

    daxes = (Node)node.slots[4];
    node.slots[10] = (Node)NodeOps.getNodeAt (6, daxes);
    ((Node)node.slots[11]).slots[7] = (Node)NodeOps.getNodeAt (5, daxes);
  }

  // Always inserts at the front of the buffer.
  private static void prependByte (int pos, byte b, Node node)
  {
    int l;
    if (0 <= (l = byteLength ((byte[])node.slots[0])))
    {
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
          NodeOps.isLoaded ((Node)node.slots[1]))
        result = true;
    }
    else if ((Node)node.slots[2] != null &&
             NodeOps.isLoaded ((Node)node.slots[2]))
      result = true;
    return result;
  }

  public static boolean needsUpdate (Node node)
  {
    return (Node)node.slots[2] != null &&
           !NodeOps.isDetached ((Node)node.slots[2]);
  }

  public static void setVolume (short volume, Node node)
  {
    try
    {
      synchronized (NodeOps.lockObject ())
      {
        node.volume = volume;
        if ((Node)node.slots[0] != null)
        {
          VolumeControl vc =
            (VolumeControl)((Player)((Node)node.slots[0])
                            .slots[2])
            .getControl
            ("VolumeControl");
          if (vc != null)
            vc.setLevel (volume * 100 / 255);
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
    for (int i = NodeOps.getState (1, node) - 1; i >= 0; i--)
    {
      if (NodeOps.isPlayable (x[i]))
      {
        Node target = (Node)node.slots[9];
        if (matchesTarget (NodeOps.getPrimary (x[i]), target))
          return x[i];
      }
    }
    return ((Node [])node.slots[6])[NodeOps.getState (1,
                                                      node) - 1];
  }

  private static void refreshParent (Node node)
  {
    if (node.type != 121)
      refreshParent ((Node)node.slots[1]);
    else
    {
      node = ((Node [])node.slots[2])[0];
      NodeOps.replaceNode (node, (Node)node.slots[2]);
      markDirtyFlag (true, rootNode ());
    }
  }

  public static void setLooping (boolean param, Node node)
  {
    synchronized (NodeOps.lockObject ())
    {
      node.flag = (short)(param ? 1 : 0);
      if ((Node)node.slots[0] != null)
        ((Player)((Node)node.slots[0])
         .slots[2])
        .setLoopCount (param ? -1 : 1);
    }
  }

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
    eval = NodeOps.getField (7, (Node)node.slots[13]) == 0;
    if (eval != enable)
    {
      NodeOps.getNodeByIndex (NodeOps.getTargetIndex ((Node)node.slots[14]))
      .flag = 5;
      NodeOps.setFlag (enable, node);
    }
  }

  public static void setParams (byte b, int i, int j, int k, int a_stack, int d,
                                int e, int f, Node node)
  {
    NodeOps.setCount (1, i, node);
    node.value = b;
    NodeOps.setCount (10, j, node);
    NodeOps.setCount (7, k, node);
    NodeOps.setCount (8, a_stack, node);
    NodeOps.setCount (5, e, node);
    NodeOps.setCount (9, d, node);
    NodeOps.setCount (6, f, node);
  }

  public static void copyHeader (Node ce, Node node)
  {
    NodeOps.unlink (ce, node);
    Anchor escondite = (Anchor)NodeOps.createEffect ((byte)-22,
                     true, false, ce);
    node.slots[3] = escondite;
    byte aux = readByte (ce);

    NodeOps.setField (1, (short)((aux & 1) != 0 ? 1 : 0), node);
    NodeOps.setField (2, (short)((aux & 2) != 0 ? 1 : 0), node);
  }

  public static void initNode (Node parent, int i, Node et)
  {
    NodeOps.setCount (0, -1, et);
    et.slots[3] = parent;
    NodeOps.setCount (1, -1, et);
    et.slots[2] = new Node (4);
    ((Node)et.slots[2]).slots[5] = et;
  }

  public static byte computeBucket (Node ce)
  {
    byte c = 0;
    if (NodeOps.getCounter (1, ce) > 70)
      c = -3;
    else if (NodeOps.getCounter (1, ce) > 30)
      c = -2;
    else if (NodeOps.getCounter (1, ce) > 15)
      c = -1;
    else if (NodeOps.getCounter (1, ce) < -70)
      c = 3;
    else if (NodeOps.getCounter (1, ce) < -30)
      c = 2;
    else if (NodeOps.getCounter (1, ce) < -15)
      c = 1;
    return c;
  }

  public static void prepare (Node n)
  {
    clearTimers (n);
    if (NodeOps.getField (5, (Node)n.slots[7]) != 0)
      ((Node)n.slots[8])
      .slots[2] = (Node)n.slots[7];
  }

  public static int lookupOffset (Node ce)
  {
    byte eval = (byte)isWithinBounds (ce.param, 4,
                                      (Node)ce.slots[3]);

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

  public static void unlinkNode (Node c, Node parent)
  {
    Node antiguoNext = (Node)c.slots[1];
    Node vNext = findNeighbor (c, parent);
    if (antiguoNext == null)
      parent.slots[3] = vNext;
    if (vNext != null)
      vNext.slots[1] = antiguoNext;
    else
      parent.slots[4] = antiguoNext;
    c.slots[1] = null;
    markDirtyFlag (true, rootNode ());
  }

  public static void resetTimer (Node n)
  {
    NodeOps.setField (0, (short)16, (Node)n.slots[3]);
    Node temp;
    (temp = (Node)n.slots[5]).slots[2] = null;
    temp.value = 0;
    recalcNext (temp);
  }

  private static boolean checkRegion (int centerX, int centerY, int size,
                                      Node node)
  {
    for (int row = 0, col; row < size; row++)
    {
      for (col = 0; col < size; col++)
      {
        if (!(isInBoundsCell (centerX - col, centerY - row) &&
              categorize (NodeOps.getCell (centerX - col, centerY - row, node)) !=
              3))
          return false;
      }
    }
    return true;
  }

};
