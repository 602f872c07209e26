import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// One object of the node runtime: a type id, object slots, four scalar fields
// and hidden int/short storage reached through NodeUtil.
public class Node implements PlayerListener {
    public short type;
    public Object[] slots;
    public short x;
    public short y;
    public short height;
    public short state;
    int[] ints;
    short[] shorts;

    public Node(int type) {
        this.type = (short) type;
        // Every node gets 35 slots, 11 ints and 9 shorts whatever its type, so any index used on a
        // node must stay below these sizes. readNodeBody fills ints and shorts from index 0 with
        // counts taken from the stream.
        this.slots = new Object[35];
        this.ints = new int[11];
        this.shorts = new short[9];
        if (type == 167) {
            this.slots[4] = new Vector(); // loader tasks
        } else if (type == 163) {
            this.slots[1] = new Vector(); // scheduled nodes
            // 1 << 16 is 1.0 in 16.16 fixed point, the same value schedule(1000, ...) gives.
            this.ints[1] = 1 << 16; // normal speed
        } else if (type == 32) { // sound manager: one channel
            // The listener is a Node, so playerUpdate on it records the last player in slot 0 and
            // whether that player is playing.
            this.slots[0] = new Node(140);
            ObjectNode channel = new ObjectNode(0);
            // From here on, primaryNode and secondaryNode are the same inner node, so a clip set
            // through one is seen through the other.
            channel.primaryNode = channel.secondaryNode;
            channel.secondaryNode.state = 1; // music loops
            channel.secondaryNode.y = 255; // full volume (0..255)
            this.slots[1] = new ObjectNode[] {channel};
        } else if (type == 87) {
            initRoot();
        } else if (type == 92 || type == 19) {
            CitizenSimulator.initMessageLayout(this); // two-button dialogs: message layout
        } else if (type == 58) {
            this.ints[5] = 3000; // title splash: 3 s like the logo
        } else if (type == 49) {
            this.slots[3] = new int[4]; // households
        } else if (type == 113) {
            this.slots[0] = new byte[1]; // string: empty, zero-terminated
        } else if (type == 6) {
            this.slots[3] = new short[1]; // action popup: 0 while it takes the arrows
        } else if (type == 111 || type == 85) {
            this.slots[8] = new Node(70); // text screen: its text box layout
        }
    }

    // Application root (87): a full-screen container that boots through its own update (stage object in slot 11).
    private void initRoot() {
        NodeUtil.resetChildren(this);
        short[] screen = (short[]) CitizenSimulator.screenContext.slots[1];
        this.shorts[0] = screen[2];
        this.height = screen[3];
        this.slots[6] = this; // key focus
        Node scheduler = new Node(163);
        ((Vector) scheduler.slots[1]).addElement(this);
        this.slots[8] = scheduler;
        Node saves = new Node(72); // save pair: state 3 = load both stores
        saves.ints[0] = 3;
        for (int i = 1; i <= 2; i++) {
            saves.slots[i] = new Node(34);
            CitizenSimulator.initChildren(CitizenSimulator.stringToNode("simcitysocieties" + i), new int[] {7, 2048}, 2, 1, (Node) saves.slots[i]);
        }
        this.slots[10] = saves;
        Node boot = new Node(68);
        NodeUtil.initBase(boot);
        this.slots[11] = boot;
        Node cheat = new Node(176); // cheat input: digits in slot 2
        cheat.slots[2] = new int[16];
        cheat.slots[1] = new Node(4);
        ((Node) cheat.slots[1]).slots[5] = cheat;
        this.slots[12] = cheat;
        Node[] cheats = new Node[7]; // cheat codes; 4 forces the next event
        cheats[4] = new Node(71);
        // Key 16 is '9', so this code is 9-9-9; int 0 = 3 is its length.
        cheats[4].slots[1] = new int[] {16, 16, 16};
        cheats[4].ints[0] = 3;
        // keys 7..16 = '0'..'9' (the city takes '1'..'3'); int 0 = code length, int 1 = digits of the argument after it
        int[][] codes = {{12, 12, 12}, {11, 11}, {11, 12}, {11, 13}, null, {15, 15}};
        int[] args = {0, 2, 2, 2, 0, 1};
        for (int i = 0; i < 6; i++) {
            if (i != 4) {
                cheats[i] = new Node(i == 5 ? 120 : 21); // 21: city cheats; 120: language
                // x is the cheat's index, which getKind reads back.
                cheats[i].x = (short) i;
                cheats[i].slots[1] = codes[i];
                cheats[i].ints[0] = codes[i].length;
                cheats[i].ints[1] = args[i];
            }
        }
        this.slots[13] = cheats;
        Node screens = new Node(5);
        NodeUtil.initBase(screens);
        CitizenSimulator.initNodes(screens);
        NodeUtil.initBase((Node) screens.slots[2]);
        this.slots[14] = screens;
        Node handler = new Node(108);
        handler.slots[1] = new Node[0];
        this.slots[17] = handler;
        Node loading = new Node(27); // "please wait" widget, resource 1
        loading.ints[1] = 1;
        // getHandle counts one reference and queues the loading of resource 1 at once.
        loading.slots[0] = NodeUtil.getHandle(1, NodeUtil.getRegistry(this));
        this.slots[18] = loading;
        Node settings = new Node(72);
        // Per getMode, code 3 reads "en"; the -1 entries lie outside 3..18 and match no language.
        settings.slots[0] = new byte[] {3, -1, -1, -1, -1}; // the languages the data holds: English
        this.slots[19] = settings;
        Node session = new Node(35); // session and sound route
        // The session shares the only channel built for the sound manager (type 32).
        session.slots[0] = ((ObjectNode[]) CitizenSimulator.getSoundManager().slots[1])[0];
        Node banks = new Node(86); // tunes of modes 2..6, 0 and 1
        for (int i = 0; i < 3; i++) {
            // Resource ids 2, 24 and 25 go to bank slots 0, 1 and 2, and isReady waits for all
            // three.
            banks.slots[i] = NodeUtil.getHandle(new int[] {2, 24, 25}[i], NodeUtil.getRegistry(this));
        }
        session.slots[1] = banks;
        this.slots[20] = session;
        CitizenSimulator.current.slots[1] = CitizenSimulator.getSoundManager();
    }

    // 113: copy of the text src; 106: resource stream named by src; other types: node bound to src.
    public Node(Node src, int type) {
        this(type);
        if (type == 113) {
            if (src != null) {
                CitizenSimulator.appendTo(src, this);
            }
        } else if (type == 106) {
            this.slots[1] = new byte[1];
            this.slots[0] = src;
            // Int 3 is set before the first block is opened, and updateAt(0) stores the length of
            // block 0 in int 1.
            NodeUtil.setInt(3, Integer.MAX_VALUE, this);
            NodeUtil.updateAt(0, this);
        } else {
            this.slots[1] = src;
        }
    }

    // 113: decimal text of value; 107 (timers): countdown in ms in int 5.
    public Node(int value, int type) {
        this(type);
        if (type == 113) {
            byte[] text = Integer.toString(value).getBytes();
            NodeUtil.appendBytes(text, 0, text.length, this);
        } else {
            NodeUtil.setInt(5, value, this);
        }
    }

    // 113: decimal text of value; 123 and others: the byte is kept in field height.
    public Node(byte value, int type) {
        this(type);
        if (type == 113) {
            // Integer.toString keeps the sign, so byte -1 gives "-1", not "255".
            byte[] text = Integer.toString(value).getBytes();
            NodeUtil.appendBytes(text, 0, text.length, this);
        } else {
            this.height = value;
        }
    }

    public Node(boolean flag, int type) {
        this(type);
        this.state = (short) (flag ? 1 : 0);
    }

    // owner in slot 2; flag = create the owned sub-objects (registry 43 and household list 49).
    public Node(Node owner, boolean flag, int type) {
        this(type);
        CitizenSimulator.linkChild(owner, flag, this);
    }

    // popup owned by owner (slot 2; its commands act on slot 1, the same game), kind kept in field x.
    public Node(Node owner, byte kind, int type) {
        this(type);
        // Slots 1 and 2 hold the same owner.
        this.slots[1] = this.slots[2] = owner;
        this.x = kind;
    }

    // catalogue (81) of kind 0 (a category) or 1 (the buildings like source, slot 8) with the catalogue data (style,
    // slot 7): slot 3 = the id it shows (buildMenu), slot 4 = the ids it lists (scanCandidates: short[] slot 1, int 1).
    public Node(Node owner, byte kind, Object style, Node source, int type) {
        this(owner, kind, type);
        // -1 means no id is shown yet.
        this.slots[3] = new short[] {-1};
        this.slots[4] = new Node(86);
        this.slots[7] = style;
        this.slots[8] = source;
    }

    // 50: record-store stream on the store named by store; mode 0 read, 1 write; buffer = byte[] work buffer.
    public Node(Node store, byte mode, Object buffer, int type) {
        this(type);
        this.slots[3] = store;
        this.slots[2] = new byte[1];
        this.height = mode;
        this.slots[1] = buffer;
        if (mode == 0) {
            // A read stream loads its record at construction, and state then says whether the
            // check value matched.
            NodeUtil.openRecord(this);
        } else {
            // A write stream starts at position 4, which keeps the first four bytes for the check
            // value that openRecord compares.
            NodeUtil.setInt(2, 4, this);
            this.state = 1;
        }
    }

    // 138: drawing context of dims[0] x dims[1] pixels; dims[2] = depth of the clip stack.
    public Node(int[] dims, int type) {
        this(type);
        short w = (short) dims[0];
        short h = (short) dims[1];
        this.slots[1] = new short[] {0, 0, w, h};
        // Each clip-stack entry takes four shorts, so a depth of 3 gives 12 shorts.
        this.slots[3] = new short[dims[2] << 2];
        this.x = 0;
        this.y = 0;
        // The width goes in short 0, as for any widget rectangle (see getBounds).
        NodeUtil.setShortAt(0, w, this);
        this.height = h;
    }

    // Listener of every sound clip: remembers the player of the last event in
    // slot 0 and whether it is playing (state 1) or has stopped (state 0).
    public void playerUpdate(Player player, String event, Object data) {
        // Player events can arrive on a thread of the media system, so slot 0 and state are
        // written under the sound manager's lock.
        synchronized (CitizenSimulator.getSoundManager()) {
            this.slots[0] = player;
            if (PlayerListener.STARTED.equals(event)) {
                this.state = 1;
            } else if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.STOPPED.equals(event)
                    || PlayerListener.CLOSED.equals(event) || PlayerListener.ERROR.equals(event)) {
                // Any of these four events ends playback for isSoundPlaying. Other events, such as
                // a volume change, leave state as it was.
                this.state = 0;
            }
        }
    }

    public String toString() {
        return NodeUtil.toText(this);
    }
}
