import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.rms.RecordStore;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

// Node runtime helpers: field storage, type tree, streams and record stores.
public final class NodeUtil {

    public static int getIntAt(int index, Node node) {
        return node.ints[index];
    }

    public static void setInt(int index, int value, Node node) {
        node.ints[index] = value;
    }

    public static short getShortAt(int index, Node node) {
        return node.shorts[index];
    }

    public static void setShortAt(int index, short value, Node node) {
        node.shorts[index] = value;
    }

    // bits and bytes packed in int 0
    public static boolean hasFlag(int bit, Node node) {
        return (node.ints[0] >> bit & 1) != 0;
    }

    public static void setEntry(int index, byte value, Node node) {
        // Byte i occupies bits 8i..8i+7 of int 0, so index 1 is bits 8..15. value & 255 stops a
        // negative byte from spilling into the higher bits.
        int shift = index << 3;
        node.ints[0] = node.ints[0] & ~(255 << shift) | (value & 255) << shift;
    }

    public static void setBits(Node node, int first, int count, boolean on) {
        // A count of 32 or more covers the whole int, because 1 << 32 is 1 in Java. For example,
        // first 1 with count 1 gives mask 2.
        int mask = (count >= 32 ? -1 : (1 << count) - 1) << first;
        if (on) {
            node.ints[0] |= mask;
        } else {
            node.ints[0] &= ~mask;
        }
    }

    // type tree (CitizenSimulator.typeTable holds the parent type of each type)
    public static boolean isKindOf(short type, short base) {
        // The walk follows parent types until a negative entry ends the chain, so the table must
        // have no cycle. A type counts as a kind of itself.
        for (int t = type; t >= 0; t = CitizenSimulator.typeTable[t]) {
            if (t == base) {
                return true;
            }
        }
        return false;
    }

    // node tree: parent in slot 2, first child in slot 4, next sibling in slot 1
    public static Node getParent(Node node) {
        return node.slots[2] instanceof Node ? (Node) node.slots[2] : null;
    }

    public static boolean hasParent(Node node) {
        return node.slots[2] != null;
    }

    public static Node childAt(int index, Node node) {
        Node child = (Node) node.slots[4];
        for (int i = 0; i < index && child != null; i++) {
            child = (Node) child.slots[1];
        }
        return child;
    }

    // text: 0-terminated byte[] in slot 0
    public static void appendBytes(byte[] bytes, int offset, int length, Node node) {
        byte[] text = (byte[]) node.slots[0];
        int used = text == null ? 0 : CitizenSimulator.strLength(text);
        // The array grows to exactly the needed length plus the terminator, and a null text gets a
        // fresh array. Existing bytes up to the terminator are kept.
        if (text == null || used + length + 1 > text.length) {
            byte[] grown = new byte[used + length + 1];
            if (text != null) {
                System.arraycopy(text, 0, grown, 0, used);
            }
            text = grown;
            node.slots[0] = text;
        }
        System.arraycopy(bytes, offset, text, used, length);
        // The zero ends the text for strLength; any bytes after it are ignored.
        text[used + length] = 0;
    }

    public static String toText(Node node) {
        byte[] text = (byte[]) node.slots[0];
        if (text == null) {
            return "";
        }
        // The bytes are decoded with the platform's default encoding.
        return new String(text, 0, CitizenSimulator.strLength(text));
    }

    public static boolean isDone(Node task) {
        // Only the low byte of state is compared.
        return (byte) task.state == 6 || (byte) task.state == 2;
    }

    // Leaves the update scheduler (root slot 8): the entry becomes null and the
    // scheduler compacts its Vector on its next update.
    public static void release(Node node) {
        Node scheduler = CitizenSimulator.getScheduler();
        Vector list = (Vector) scheduler.slots[1];
        // Only the first occurrence is cleared. State 1 tells the scheduler that its Vector now
        // holds a null.
        int i = list.indexOf(node);
        if (i >= 0) {
            list.setElementAt(null, i);
            scheduler.state = 1;
        }
    }

    // Big-endian int of 4 bytes.
    public static int readInt(Node stream) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            // & 255 stops sign extension: the bytes 0, 0, 1, -1 give 511.
            value = value << 8 | CitizenSimulator.readNextByte(stream) & 255;
        }
        return value;
    }

    public static int readSmall(Node stream) {
        return readInt(stream);
    }

    public static void appendInt(int value, Node stream) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            CitizenSimulator.appendByte((byte) (value >> shift), stream);
        }
    }

    // Writes a short in the compact 1-3 byte form read by CitizenSimulator.readCompactShort.
    public static void appendCompactShort(short value, Node stream) {
        // Each byte carries 7 value bits shifted left by one, and a set bit 0 means another byte
        // follows. Values in -64..63 take one byte and -8192..8191 take two: 5 becomes the single
        // byte 10, and 100 becomes 201 then 0.
        if (value >= -64 && value <= 63) {
            CitizenSimulator.appendByte((byte) (value << 1), stream);
        } else if (value >= -8192 && value <= 8191) {
            CitizenSimulator.appendByte((byte) ((value & 127) << 1 | 1), stream);
            CitizenSimulator.appendByte((byte) ((value >> 7 & 127) << 1), stream);
        } else {
            // The third byte holds the sign-extended top bits, so -32768 is written as 1, 1, 252.
            CitizenSimulator.appendByte((byte) ((value & 127) << 1 | 1), stream);
            CitizenSimulator.appendByte((byte) ((value >> 7 & 127) << 1 | 1), stream);
            CitizenSimulator.appendByte((byte) ((value >> 14 & 127) << 1), stream);
        }
    }

    // Appends length bytes to the buffer of a write stream (type 50), growing it when full.
    public static void setBytes(byte[] bytes, int length, Node stream) {
        byte[] buffer = (byte[]) stream.slots[1];
        int pos = stream.ints[2];
        if (pos + length > buffer.length) {
            // The buffer grows to 1.5 times the needed size: writing 4 bytes at position 8 into a
            // 10-byte buffer makes it 18 bytes. Only the bytes before pos are copied.
            byte[] grown = new byte[(pos + length) * 3 / 2];
            System.arraycopy(buffer, 0, grown, 0, pos);
            buffer = grown;
            stream.slots[1] = buffer;
        }
        System.arraycopy(bytes, 0, buffer, pos, length);
        stream.ints[2] = pos + length;
    }

    // Writes an int at the read/patch position (int 1) of a stream buffer.
    public static void patchInt(int value, Node stream) {
        // Nothing grows here, so position + 4 must already lie within the buffer.
        byte[] buffer = (byte[]) stream.slots[1];
        int pos = stream.ints[1];
        for (int shift = 24; shift >= 0; shift -= 8) {
            buffer[pos++] = (byte) (value >> shift);
        }
        stream.ints[1] = pos;
    }

    public static long readLongBE(byte[] bytes, int offset, int length) {
        long value = 0L;
        // Up to 8 bytes fit in the long; with more, the leading bytes are shifted out. For
        // example, {1, 2} gives 258.
        for (int i = 0; i < length; i++) {
            value = value << 8 | bytes[offset + i] & 255;
        }
        return value;
    }

    public static String getStoreName(Node store) {
        return toText(store);
    }

    public static boolean isRunning(Node stream) {
        return stream != null && stream.slots[1] != null;
    }

    // Stores length bytes as record 1 of the record store named by store.
    public static void writeBuffer(Node store, byte[] bytes, int length, boolean create) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(getStoreName(store), create);
            // The data always goes to record 1: it is added to an empty store and overwritten
            // otherwise.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(bytes, 0, length);
            } else {
                rs.setRecord(1, bytes, 0, length);
            }
        } catch (Exception e) {
        }
        // Closing is a separate step, so the store is closed even when writing failed. Errors from
        // either step are dropped without a report.
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    // Read stream (type 50): loads record 1 of the store into the buffer; state = 1
    // when the stored check value (first 4 bytes) matches the payload.
    static void openRecord(Node stream) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            // Reading never creates the store. A missing store leaves data null through the
            // swallowed exception.
            rs = RecordStore.openRecordStore(getStoreName((Node) stream.slots[3]), false);
            if (rs.getNumRecords() > 0) {
                data = rs.getRecord(1);
            }
        } catch (Exception e) {
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        // State 0 is the result for a missing, too-short or mismatching record. Reading starts
        // after the 4-byte check value.
        stream.state = 0;
        stream.ints[1] = 4;
        if (data != null && data.length >= 4) {
            stream.slots[1] = data;
            stream.ints[2] = data.length;
            // The long keeps only the last eight payload bytes and the int cast only the last
            // four, so check is the value of the final four payload bytes (fewer bytes when the
            // payload is shorter). An empty payload gives 0.
            int check = (int) readLongBE(data, 4, data.length - 4);
            int stored = (int) readLongBE(data, 0, 4);
            if (check == stored) {
                stream.state = 1;
            }
        } else {
            // With no usable record, the buffer is four zero bytes and state stays 0.
            stream.slots[1] = new byte[4];
        }
    }

    // Resource stream (type 106): opens block index of the resource named by slot 0
    // ("/" + text, or "/" + id for a non-text node; blocks after the first get "." + index).
    public static void updateAt(int index, Node stream) {
        Node src = (Node) stream.slots[0];
        // A non-text node names the resource by its id in x: x = 7 opens "/7", and block 2 of it
        // opens "/7.2".
        String name = src == null ? "" : src.type == 113 ? toText(src) : Integer.toString(src.x);
        if (index > 0) {
            name = name + "." + index;
        }
        // A missing resource or a read error yields an empty block rather than an exception.
        byte[] data = new byte[0];
        try {
            InputStream in = NodeUtil.class.getResourceAsStream("/" + name);
            if (in != null) {
                byte[] chunk = new byte[1024];
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                int n;
                // The loop stops at -1 (end of stream) and also at 0.
                while ((n = in.read(chunk)) > 0) {
                    out.write(chunk, 0, n);
                }
                in.close();
                data = out.toByteArray();
            }
        } catch (Exception e) {
        }
        stream.slots[3] = new ByteArrayInputStream(data);
        stream.ints[2] = 0;
        stream.ints[4] = data.length;
        // Int 1 takes the length of block 0 only. Later blocks set only ints 2 and 4, the position
        // and length of the open block.
        if (index == 0) {
            stream.ints[1] = data.length;
        }
    }

    // Toggle of the options (2 = sound, 3 = vibration): the code that flips what the session (root 20) holds.
    public static int getCodeOf(int index, Node node) {
        boolean on = hasFlag(index - 2, (Node) CitizenSimulator.getCityRoot().slots[20]);
        // Option 2 reads session bit 0 and option 3 reads bit 1. An option that is on yields -84
        // or -94; one that is off yields -83 or -93.
        return index == 2 ? (on ? -84 : -83) : (on ? -94 : -93);
    }

    // Widget (103): shown (state), enabled (short 5), not focused (short 7).
    public static void prepareNode(Node node) {
        node.state = 1;
        node.shorts[5] = 1;
        node.shorts[7] = 0;
    }

    // Container (117): a widget with an empty child list (first child slot 4, last child slot 3).
    public static void resetChildren(Node node) {
        prepareNode(node);
        node.slots[3] = null;
        node.slots[4] = null;
    }

    // Controller (68): stage 0, no view (slot 5), no loaded entry (slot 4).
    public static void initBase(Node node) {
        node.shorts[4] = 0;
        node.slots[4] = null;
        node.slots[5] = null;
    }

    // widget tree (parent slot 2, next sibling slot 1, first child 4, last child 3)
    // Next node an event bubbles to and the chain used for focus and offsets: the parent of a widget.
    public static Node getNext(Node node) {
        return node != null && isKindOf(node.type, (short) 103) ? getParent(node) : null;
    }

    // Appends child as last child of parent (slot 2 of the child is set by the caller).
    public static void setParent(Node child, Node parent) {
        // The child becomes the tail and its old next link is cleared, so it must not already be
        // in the parent's list.
        child.slots[1] = null;
        if (parent.slots[3] == null) {
            parent.slots[4] = child;
        } else {
            ((Node) parent.slots[3]).slots[1] = child;
        }
        parent.slots[3] = child;
    }

    public static boolean isShown(Node node) {
        for (Node root = CitizenSimulator.getCityRoot(); node != null; node = getParent(node)) {
            if (node == root) {
                return true;
            }
            // A hidden ancestor (state 0) hides the node, and a chain that ends without reaching
            // the root counts as not shown. The root's own state is never checked.
            if (node.state == 0) {
                return false;
            }
        }
        return false;
    }

    public static boolean isDetached(Node node) {
        if (node != null && node.type == 20) {
            // For a building, slot 1 is the previous link on the map's list.
            return node.slots[1] == null; // a building: out of the map's list (unlink)
        }
        // Only widget parents are followed (see getNext), so a node reached through a non-widget
        // counts as detached.
        for (Node root = CitizenSimulator.getCityRoot(); node != null; node = getNext(node)) {
            if (node == root) {
                return false;
            }
        }
        return true;
    }

    public static int countChildren(Node node) {
        int n = 0;
        for (Node c = (Node) node.slots[4]; c != null; c = (Node) c.slots[1]) {
            n++;
        }
        return n;
    }

    public static void clearChildren(Node node) {
        // Each attachAll call must take the first child out of slot 4, or this loop does not end.
        while (node.slots[4] != null) {
            CitizenSimulator.attachAll(null, (Node) node.slots[4]);
        }
    }

    // Puts a in the place of b among b's siblings.
    public static void replaceNode(Node a, Node b) {
        Node parent = getParent(b);
        // If b has no parent, or a is b, both are left unchanged.
        if (parent == null || a == b) {
            return;
        }
        Node prev = CitizenSimulator.findPrevSibling(b, parent);
        // a is expected to be outside any list, because links pointing to a from elsewhere are not
        // cleared.
        a.slots[1] = b.slots[1];
        a.slots[2] = parent;
        if (prev == null) {
            parent.slots[4] = a;
        } else {
            prev.slots[1] = a;
        }
        if (parent.slots[3] == b) {
            parent.slots[3] = a;
        }
        // b leaves detached, and its children stay with it.
        b.slots[1] = null;
        b.slots[2] = null;
        CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
    }

    // Focus: root slot 6 holds the focused widget; short 7 = focused, changes send -127.
    public static Node takeLink(Node node) {
        return node;
    }

    // Moves the focus chain from oldFocus to newFocus (depth difference as computed by setKeyFocus).
    public static void spliceAfter(Node oldFocus, Node newFocus, int depthDiff) {
        for (Node a = oldFocus; a != null; a = getNext(a)) {
            // Nodes in both chains keep the focus, so only the nodes leaving it are changed; then
            // the whole new chain is set.
            if (!CitizenSimulator.containsNode(newFocus, a)) {
                CitizenSimulator.setFocused(false, a);
            }
        }
        for (Node b = newFocus; b != null; b = getNext(b)) {
            CitizenSimulator.setFocused(true, b);
        }
    }

    // Links whose owner keeps a bound object in slot 7: detach and forget it.
    public static void clearLinks(Node node) {
        if (node.slots[7] instanceof Node) {
            CitizenSimulator.attachAll(null, (Node) node.slots[7]);
        }
        node.slots[7] = null;
    }

    // A save record (141) remembers the widget that shows it (slot 3).
    public static void setRecordView(Node view, Node record) {
        record.slots[3] = view;
    }

    // Sets the text of dst to a copy of the text of src.
    public static void copyText(Node src, Node dst) {
        // A null src, or a src without text, leaves dst empty.
        dst.slots[0] = null;
        if (src != null && src.slots[0] != null) {
            CitizenSimulator.appendTo(src, dst);
        }
    }

    public static Node headOf(Node node) {
        return (Node) node.slots[2];
    }

    // Saved list object (15): leaves its parent list.
    public static void removeItem(Node node) {
        Node parent = getParent(node);
        if (parent != null && CitizenSimulator.findPrevSibling(node, parent) != node) {
            CitizenSimulator.unlink(node, parent);
        }
        node.slots[2] = null;
    }

    public static void removeNode(Node node) {
        release(node);
    }

    // Item lists: Node[] in slot 6, count in int 1.
    public static Node getItem(int index, Node list) {
        // A negative index gives null, and there is no upper check against int 1.
        return index < 0 ? null : ((Node[]) list.slots[6])[index];
    }

    // Linked stacks (type 79): top in slot 2, bottom in slot 1, element link in its slot 1,
    // count in int 0 of the stack, number of stacks holding an element in its int 2.
    public static void addChild(Node element, Node stack) {
        if (element == null) {
            return;
        }
        // New elements go on top, and the bottom is set only for the first element. An element may
        // sit in several stacks: its int 2 counts them, and its slot 1 link is overwritten for
        // each.
        element.slots[1] = stack.slots[2];
        stack.slots[2] = element;
        if (stack.slots[1] == null) {
            stack.slots[1] = element;
        }
        element.ints[2]++;
        stack.ints[0]++;
    }

    public static Node firstChild(Node stack) {
        return (Node) stack.slots[2];
    }

    // Screen switcher (18): makes screen the next one shown (also known as setFocus).
    // Slot 0 = shown screen, 1 = screen being loaded, 2 = queued screen, 3 = screen being taken down,
    // 4 = its scheduler entry (a type-4 forwarder).
    public static void linkAfter(Node screen, Node switcher) {
        // The forwarder is made once and handed to addIfAbsent on every call.
        if (switcher.slots[4] == null) {
            Node entry = new Node(4);
            entry.slots[5] = switcher;
            switcher.slots[4] = entry;
        }
        CitizenSimulator.addIfAbsent((Node) switcher.slots[4]);
        // While a screen is loading or being taken down, the newest request only waits in slot 2
        // and replaces any earlier queued one.
        if (switcher.slots[1] != null || switcher.slots[3] != null) {
            switcher.slots[2] = screen;
        } else if (switcher.slots[0] != screen) {
            switcher.slots[3] = switcher.slots[0];
            switcher.slots[0] = null;
            switcher.slots[1] = screen;
        }
    }

    public static void sendEvent(int eventId, int arg, Node node) {
        CitizenSimulator.walkCandidates(node, eventId, arg, node);
    }

    // Base command handler: codes go to the screen manager (root slot 14).
    public static boolean hasFlagCode(int code) {
        return CitizenSimulator.handleKey(code, (Node) CitizenSimulator.getCityRoot().slots[14]);
    }

    public static boolean checkAction(int code, Node node) {
        return hasFlagCode(code);
    }

    // A rule handler remembers the node whose event it saw last (slot 6).
    public static void linkChild(Node node, Node handler) {
        if (handler != null) {
            handler.slots[6] = node;
        }
    }

    // Keyframes (type 7, short[] data): [0] keys n, [1] channels, [4] interpolate, [5] loop length,
    // [7..7+n) key times, then n x channels values.
    public static int findKeyframe(int time, short[] data) {
        // Before the first key time, the last key is chosen. Otherwise the last key whose time is
        // at or before time wins, so key times must ascend: with times {0, 100, 250}, time 120
        // gives key 1.
        int key = data[0] - 1;
        for (int k = 0; k < data[0]; k++) {
            if (data[7 + k] <= time) {
                key = k;
            }
        }
        return key;
    }

    public static int keyframeSlot(int key, short[] data) {
        // Keys past the count wrap around, so with 3 keys, key 4 is slot 1.
        return key % data[0];
    }

    public static void loadKeyframe(int key, int[] out, int offset, short[] data) {
        // The values follow the n key times. With 3 keys and 2 channels, key 1 starts at 7 + 3 + 2
        // = 12.
        int base = 7 + data[0] + keyframeSlot(key, data) * data[1];
        for (int c = 0; c < data[1]; c++) {
            out[offset + c] = data[base + c];
        }
    }

    // Applies animated values (int[] slot 2 of the animator) to the owner; mode 0 moves, 1 sizes,
    // 2 selects a frame. The first call (apply false) keeps the owner's base position in [4..5].
    public static void applyTransform(int mode, boolean apply, Node anim, Node owner) {
        int[] v = (int[]) anim.slots[2];
        // This must be called once with apply false first. Moves are offsets from the base kept
        // then, so repeated moves do not add up.
        if (!apply) {
            v[4] = owner.x;
            v[5] = owner.y;
            return;
        }
        if (mode == 0) {
            owner.x = (short) (v[4] + v[0]);
            owner.y = (short) (v[5] + v[1]);
        } else if (mode == 1) {
            owner.shorts[0] = (short) v[0];
            owner.height = (short) v[1];
        } else {
            owner.shorts[0] = (short) v[0];
        }
        CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
    }

    // Views bound to a controller (4 and subclasses) update the controller.
    public static void advance(int tick, int delta, Node view) {
        if (view.slots[5] != null) {
            CitizenSimulator.updateNode(tick, delta, (Node) view.slots[5]);
        }
    }

    // Base screen update: a shown screen without a focused widget takes the focus.
    public static void updateBasic(Node screen) {
        // This needs stage 4 and no current focus, so an existing focus is never taken over.
        if (CitizenSimulator.getStage(screen) == 4 && screen.slots[5] != null
                && CitizenSimulator.getCityRoot().slots[6] == null) {
            CitizenSimulator.setKeyFocus((Node) screen.slots[5]);
        }
    }

    // Joins the update scheduler.
    public static void tick(Node node) {
        CitizenSimulator.addIfAbsent(node);
    }

    // Timer wrapper (37) fired: the inner timer (slot 3) starts its next period.
    public static void trigger(Node node) {
        Node inner = (Node) node.slots[3];
        inner.ints[2] -= node.ints[1];
    }

    // Timed popup (105) ran out: leaves the scheduler, state 1 = expired; the game drops it (performAction 5, slot 17).
    public static void expire(Node node) {
        release(node);
        node.state = 1;
        CitizenSimulator.performAction((byte) 5, (Node) node.slots[1]);
    }

    // Scheduler (163): height != 0 = suspended; int 1 = 16.16 speed, set in per-mille by schedule.
    public static boolean isSuspended(Node scheduler) {
        return scheduler.height != 0;
    }

    public static void stop(Node scheduler) {
        scheduler.height = 1;
    }

    public static void resume(Node scheduler) {
        scheduler.height = 0;
    }

    public static void restart(Node scheduler) {
        // Ints 0 and 2 are cleared and the scheduler resumes; the speed in int 1 is kept.
        scheduler.ints[2] = 0;
        scheduler.ints[0] = 0;
        scheduler.height = 0;
    }

    public static void schedule(int perMille, Node scheduler) {
        // This converts per mille to 16.16: 1000 gives 65536 (normal speed) and 500 gives 32768. A
        // perMille above 32767 overflows the shift.
        scheduler.ints[1] = (perMille << 16) / 1000;
    }

    // Day clock of the game (advanceTick): runs while its state is 0.
    public static boolean isTimerReady(Node clock) {
        return clock.state == 0;
    }

    // Loading indicator shown.
    public static boolean isBusy(Node indicator) {
        return indicator.state != 0;
    }

    // Marquee (64/95) scroll step in int 3.
    public static int getStep(Node node) {
        return node.ints[3];
    }

    public static void prepareFrame(Node group) {
        CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
    }

    public static void updateEffects(Node mapView) {
        CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
    }

    // Game screen (178): x != 0 asks for the timed popup once.
    public static boolean needsPopup(Node game) {
        boolean wanted = game.slots[17] == null && game.x != 0;
        if (wanted) {
            // The request is cleared when taken, so it yields true once. While a popup is held in
            // slot 17, the request is kept.
            game.x = 0;
        }
        return wanted;
    }

    // Auto-sized panel (119): the first child decides the size.
    public static Node getLinked(Node panel) {
        return (Node) panel.slots[4];
    }

    // Logical size {[6], [7]} of frame index of the frame table with resource id sheet (0,0 until loaded).
    public static short[] frameSize(short index, short sheet) {
        Node handle = getHandle(sheet, getRegistry(CitizenSimulator.getCityRoot()));
        Object frame = isLoaded(handle) ? getLoadedObject(0, handle) : null;
        if (!(frame instanceof Frame)) {
            return new short[2];
        }
        short[] d = ((Frame) frame).data;
        // These are the same 8-short records as in drawSheetFrame: with 24 shorts, index 4 reads
        // record 1, that is, shorts 14 and 15.
        int i = (index % (d.length >> 3)) << 3;
        return new short[] {d[i + 6], d[i + 7]};
    }

    // City slot (isValid: slots 0-2): the city model in slot 2; model slot 0 = land registry.
    public static Node getModel(Node slot) {
        return (Node) slot.slots[2];
    }

    public static Node getLand(Node model) {
        return (Node) model.slots[0];
    }

    // Placement helper (25) of a model (its task's map), or the helper itself: start column int 0.
    public static Node getTile(Node node) {
        return node.type == 65 ? mapOf((Node) node.slots[2]) : node;
    }

    public static int getTileX(Node tile) {
        return tile.ints[0];
    }

    public static void hideTile(Node tile) {
        tile.state = 0;
    }

    // resource registry, handles (type 12), loader tasks (type 14), package (type 9)
    // Registry (type 8, kernel slot 2): slot 1 = Hashtable id -> handle, slot 2 = the package "/data.bin".
    public static Node getRegistry(Node root) {
        Node kernel = CitizenSimulator.current;
        // The registry is made once per kernel; the root argument is never read.
        if (kernel.slots[2] == null) {
            Node registry = new Node(8);
            registry.slots[1] = new Hashtable();
            Node pkg = new Node(9);
            pkg.slots[1] = CitizenSimulator.stringToNode("data.bin");
            registry.slots[2] = pkg;
            kernel.slots[2] = registry;
        }
        return (Node) kernel.slots[2];
    }

    // Handle of resource id (x = id, slot 1 = loader task, int 2 = references); starts loading it.
    public static Node getHandle(int id, Node registry) {
        Hashtable table = (Hashtable) registry.slots[1];
        Node handle = (Node) table.get(new Integer(id));
        if (handle == null) {
            handle = new Node(12);
            handle.x = (short) id;
            table.put(new Integer(id), handle);
        }
        // Every call counts a reference, even for an existing handle, and each call must be
        // matched by one freeNode.
        handle.ints[2]++;
        // A handle whose task was dropped by freeNode gets a new task and loads again.
        if (handle.slots[1] == null) {
            Node task = new Node(14);
            task.slots[1] = registry.slots[2];
            task.height = (short) id;
            task.state = 1;
            handle.slots[1] = task;
            tasks().addElement(task);
        }
        return handle;
    }

    static Vector tasks() {
        if (CitizenSimulator.current.slots[4] == null) {
            CitizenSimulator.current.slots[4] = new Vector();
        }
        return (Vector) CitizenSimulator.current.slots[4];
    }

    // Requests of other nodes: node -> handle; the resource id of a node is its int 1.
    static final Hashtable requests = new Hashtable();

    static Node handleOf(Node node) {
        return node.type == 12 ? node : (Node) requests.get(node);
    }

    public static void requestLoad(Node node) {
        // A node requests a load at most once while its request entry stays.
        if (node != null && handleOf(node) == null) {
            requests.put(node, getHandle(node.ints[1], getRegistry(CitizenSimulator.getCityRoot())));
        }
    }

    // Loaded when nothing was requested or the loader task is done.
    public static boolean isLoaded(Node node) {
        if (node == null) {
            return false;
        }
        Node handle = handleOf(node);
        // A node with no handle counts as loaded. A handle without a task, such as a freed one,
        // counts as not loaded.
        return handle == null || handle.slots[1] != null && isDone((Node) handle.slots[1]);
    }

    // Binds the loaded entry: 27 keeps the handle in slot 0, other nodes the entry in slot 4.
    public static void finishLoad(Node node) {
        Node handle = handleOf(node);
        if (handle == null || node == handle) {
            return;
        }
        if (node.type == 27) {
            node.slots[0] = handle;
        } else {
            node.slots[4] = handle.slots[1];
        }
    }

    // Drops one reference; the last one forgets the entry and cancels its loading.
    public static void freeNode(Node node) {
        // For any node other than a handle, the request entry is removed here, so a second
        // freeNode of the same node does nothing.
        Node handle = node == null ? null : node.type == 12 ? node : (Node) requests.remove(node);
        // At zero references the handle leaves the table and its task leaves the loader queue. A
        // later getHandle for the same id makes a new handle.
        if (handle != null && --handle.ints[2] <= 0) {
            ((Hashtable) getRegistry(null).slots[1]).remove(new Integer(handle.x));
            tasks().removeElement(handle.slots[1]);
            handle.slots[1] = null;
        }
    }

    public static void dispose(Node screen) {
        if (screen != null) {
            freeNode(screen);
            screen.slots[4] = null;
        }
    }

    // Object i of a loaded entry (a task, or a handle's task); -1 = the last object.
    public static Object getLoadedObject(int index, Node entry) {
        if (entry != null && entry.type == 12) {
            entry = (Node) entry.slots[1];
        }
        Object[] objects = entry == null ? null : (Object[]) entry.slots[4];
        if (objects == null || objects.length == 0) {
            return null;
        }
        // An index of -1 picks the last object, and an index past the end gives null rather than
        // an exception.
        if (index < 0) {
            index = objects.length - 1;
        }
        return index < objects.length ? objects[index] : null;
    }

    // object tags read by readObject (tag 0 = read the tag byte from the stream)
    // 0 null, -1 reference (cshort index in the task's table, slot 5), 1 node (cshort type + body of readNodeBody),
    // 2 text (cshort length + bytes), 3 short[] (cshort n + n cshorts), 4 ObjectNode (byte kind, cshort n,
    // n cshorts), 5 int[] (cshort n + n ints), 6 byte[] (cshort n + bytes), 7 Node[] (cshort n + n objects),
    // 8 Object[] (same), 11 Frame[] and 13 int[][] (same), 9 font (setupObjectNode), 10 sound (cshort kind, media code, int length + bytes), 12 Frame (object anchor + cshort n + n cshorts), -22 image (int length + PNG bytes).
    // allowRef: the tag byte is in the stream even for a fixed tag; store: the object enters the table.
    public static Object readObject(byte tag, boolean allowRef, boolean store, Node s) {
        // When allowRef is true, the tag passed in is ignored and the tag byte is read from the
        // stream. A tag of 0 reads it as well.
        byte t = tag == 0 || allowRef ? CitizenSimulator.readNextByte(s) : tag;
        // Only loader tasks (type 14) carry a reference table, so a -1 tag can only be resolved on
        // a task's stream.
        Object[] refs = s.type == 14 ? (Object[]) s.slots[5] : null;
        if (t == 0) {
            return null;
        }
        if (t == -1) {
            return refs[CitizenSimulator.readShort(s)];
        }
        Object o;
        // The count is read before the switch. Tag -22 has a 4-byte length, tags 1, 9 and 12 read
        // no count here, and every other tag reads a compact short.
        int n = t == -22 ? readInt(s) : t == 1 || t == 12 || t == 9 ? 0 : CitizenSimulator.readShort(s);
        switch (t) {
        case 1:
            o = new Node(CitizenSimulator.readShort(s));
            break;
        case 2:
            Node text = new Node(113);
            byte[] b = bytes(n, s);
            appendBytes(b, 0, n, text);
            o = text;
            break;
        case 3:
            o = CitizenSimulator.readShortArray(n, s);
            break;
        case 4:
            ObjectNode on = new ObjectNode(n);
            on.shortValues = CitizenSimulator.readShortArray(CitizenSimulator.readShort(s), s);
            // Every tag-4 object gets its own 259-short extra table.
            on.extraValues = new short[259];
            o = on;
            break;
        case 5:
            int[] ints = new int[n];
            for (int i = 0; i < n; i++) {
                ints[i] = readInt(s);
            }
            o = ints;
            break;
        case 6:
            o = bytes(n, s);
            break;
        case 7:
        case 8:
        case 11:
        case 13:
            Object[] a = t == 7 ? new Node[n] : t == 11 ? new Frame[n] : t == 13 ? new int[n][] : new Object[n];
            for (int i = 0; i < n; i++) {
                a[i] = readObject((byte) 0, true, store, s);
            }
            o = a;
            break;
        case 9:
            ObjectNode font = new ObjectNode(1);
            CitizenSimulator.setupObjectNode(s, font);
            // This line needs setupObjectNode to have set parent.
            font.extraValues = font.parent.extraValues; // the glyph lookup table
            o = font;
            break;
        case 10:
            ObjectNode sound = new ObjectNode(n);
            CitizenSimulator.setMimeType(s, sound);
            o = sound;
            break;
        case 12:
            Frame f = new Frame();
            f.anchor = (Anchor) readObject((byte) 0, true, store, s);
            f.data = CitizenSimulator.readShortArray(CitizenSimulator.readShort(s), s);
            o = f;
            break;
        default:
            ImageSprite img = new ImageSprite();
            byte[] png = bytes(n, s);
            img.image = Image.createImage(png, 0, n);
            // The image size comes from the decoded image, not from the stream.
            img.x = (short) img.image.getWidth();
            img.y = (short) img.image.getHeight();
            o = img;
        }
        // Objects enter the table in the order they finish, so an array's elements get lower
        // indexes than the array. When the table is full, the object is still returned but gets no
        // index.
        if (store && refs != null && s.ints[2] < refs.length) {
            refs[s.ints[2]++] = o;
        }
        // The node is stored before its body is read, so references inside the body, including
        // references to the node itself, already resolve.
        if (t == 1) {
            readNodeBody(s, (Node) o);
        }
        return o;
    }

    static byte[] bytes(int n, Node s) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = CitizenSimulator.readNextByte(s);
        }
        return b;
    }

    // Node body: cshorts x, y, height, state; byte + ints; byte + cshorts (short storage);
    // cshort count + (cshort slot, object) pairs; cshort count + child objects appended as widget children.
    public static void readNodeBody(Node s, Node node) {
        node.x = CitizenSimulator.readShort(s);
        node.y = CitizenSimulator.readShort(s);
        node.height = CitizenSimulator.readShort(s);
        node.state = CitizenSimulator.readShort(s);
        // The int and short counts are single bytes and fill from index 0, so more than 11 ints or
        // 9 shorts do not fit the node's arrays.
        for (int i = 0, n = CitizenSimulator.readNextByte(s); i < n; i++) {
            node.ints[i] = readInt(s);
        }
        for (int i = 0, n = CitizenSimulator.readNextByte(s); i < n; i++) {
            node.shorts[i] = CitizenSimulator.readShort(s);
        }
        for (int i = 0, n = CitizenSimulator.readShort(s); i < n; i++) {
            short slot = CitizenSimulator.readShort(s);
            // Slot indexes come from the stream and must be below 35.
            node.slots[slot] = readObject((byte) 0, true, true, s);
        }
        for (int i = 0, n = CitizenSimulator.readShort(s); i < n; i++) {
            Node child = (Node) readObject((byte) 0, true, true, s);
            // setParent does not write the parent link, so it is set first.
            child.slots[2] = node;
            setParent(child, node);
        }
    }

    // Reads a save record (flag byte + size bytes) into a record (141), or the bytes of a record
    // into the byte[] in slot 0 of another node (settings).
    public static void readRecord(Node src, Node dst) {
        if (dst.type == 141) {
            dst.height = CitizenSimulator.readNextByte(src);
            // As many bytes as int 0 gives are read into slot 1, so that array must be at least
            // that long.
            for (int i = 0; i < dst.ints[0]; i++) {
                ((byte[]) dst.slots[1])[i] = CitizenSimulator.readNextByte(src);
            }
            dst.ints[2] = 0;
            dst.state = 0;
        } else { // settings record
            Node session = (Node) CitizenSimulator.getCityRoot().slots[20];
            src.ints[2] = 0;
            // The settings record holds a sound byte, a vibration byte, a 4-byte language and then
            // the state byte.
            setBits(session, 0, 1, CitizenSimulator.readNextByte(src) != 0);
            setBits(session, 1, 1, CitizenSimulator.readNextByte(src) != 0);
            setMode((byte) readInt(src), (Node) CitizenSimulator.getCityRoot().slots[19]);
            dst.state = CitizenSimulator.readNextByte(src);
            src.ints[2] = 0;
        }
    }

    // Saves every changed record of the save-slot pair (root slot 10) through its manager.
    public static void saveState(Node root) {
        Node manager = (Node) ((Node) root.slots[10]).slots[1];
        if (manager != null) { // the settings record, when changed
            CitizenSimulator.writeNode(((Node[]) manager.slots[2])[0], CitizenSimulator.getSettingsRecord(root));
        }
        if (manager != null && CitizenSimulator.hasDirtyRecord(manager)) {
            // The write is only queued here: slot 1 of the manager joins the scheduler.
            manager.ints[1] = 2;
            manager.ints[2] = 4;
            CitizenSimulator.addIfAbsent((Node) manager.slots[1]);
        }
    }

    // Boot: the session (root slot 20) starts unpaused and the whole screen is redrawn.
    public static void refreshState(Node session) {
        session.state = 0;
        CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
    }

    // A stored link is either the node itself or a handle whose first object is the node.
    public static Node resolveRef(Object link, Node owner) {
        Object o = link instanceof Node && ((Node) link).type == 12 ? getLoadedObject(0, (Node) link) : link;
        return o instanceof Node ? (Node) o : null;
    }

    // model 65 = slots 0 registry 43, 1 households 49, 2 city slot, 3 map 25, 4 placement cursor,
    // 5 population 171, 6 values 91; int 0 money, 1 day of the 15-day cycle, 2 months, 3 ms of the day,
    // 4 speed, 5 limit; state != 0 = clock stopped
    static Node model() {
        return getModel(CitizenSimulator.findNode(CitizenSimulator.getCityRoot()));
    }

    static int stat(Node building, int index) {
        Node cat = building.slots[3] instanceof Node ? (Node) building.slots[3] : CitizenSimulator.getGrid(null);
        return cat == null ? 0 : CitizenSimulator.readIntSlot(building.x, index, cat);
    }

    public static Node getStats(Node node) {
        if (node.type == 137) {
            return (Node) node.slots[2];
        }
        // Values are made on first access for a model only. A 171 forwards to its model, and any
        // other type is its own stats.
        if (node.type == 65) {
            if (node.slots[6] == null) {
                Node values = new Node(91);
                values.slots[2] = new int[5];
                values.slots[3] = new int[10];
                // Slots 3 and 5 hold one array, so a change through either is seen through both.
                values.slots[5] = values.slots[3]; // the values the buildings move
                CitizenSimulator.initCounters(values);
                values.ints[3] = 1;
                node.slots[6] = values;
            }
            return (Node) node.slots[6];
        }
        return node.type == 171 ? getStats((Node) node.slots[2]) : node;
    }

    public static Node getTarget(Node slot) {
        return getModel(slot);
    }

    public static Node getSourceNode(Node slot) {
        return getModel(slot);
    }

    public static Node getSub(Node model) {
        return model;
    }

    public static Node budgetOf(Node model) {
        return getStats(model);
    }

    public static Node mapOf(Node slot) {
        return (Node) slot.slots[1]; // the city task's map
    }

    public static Node getTimerNode(Node model) {
        return (Node) model.slots[1];
    }

    // Population manager (171) sharing the registry and the households of the model.
    // Slot 5: writeNode(65) saves children 1, 5, 3, 2, and the buildings are saved through the 171 (43 and 49).
    public static Node getPopulation(Node model) {
        if (model.slots[5] == null) {
            Node pop = new Node(171);
            pop.slots[0] = model.slots[0];
            pop.slots[1] = model.slots[1];
            pop.slots[2] = model;
            model.slots[5] = pop;
        }
        return (Node) model.slots[5];
    }

    // Placement cursor (25): ints 0/1 = tile, slot 1 = map, slot 2 = building being moved, x = catalogue id,
    // height != 0 = placing.
    public static Node cursorOf(Node node) {
        // Any node other than a model uses the current city's model.
        Node m = node.type == 65 ? node : model();
        if (m.slots[4] == null) {
            Node cursor = new Node(25);
            cursor.slots[1] = getTile(m);
            m.slots[4] = cursor;
        }
        return (Node) m.slots[4];
    }

    public static Node getStatusNode(Node slot) {
        return cursorOf(getModel(slot));
    }

    // Chosen catalogue item (127): short 0 = catalogue id, int[] slot 2 [1] = price.
    public static Node chosenItemOf(Node node) {
        // Anything other than a node in slot 8 is replaced.
        if (!(node.slots[8] instanceof Node)) {
            Node sel = new Node(127);
            sel.slots[2] = new int[4];
            node.slots[8] = sel;
        }
        return (Node) node.slots[8];
    }

    // What a choice applies to: the city's chosen catalogue item (127; record 20 marks it pending, state 1).
    public static Node getTargetNode(Node node) {
        return chosenItemOf(model());
    }

    public static Node getContentNode(Node node) {
        if (node.type == 137) {
            return getModel(node);
        }
        if (node.slots[23] == null) {
            node.slots[23] = new Node(176);
        }
        return (Node) node.slots[23];
    }

    public static void addAmount(int amount, Node model) {
        model.ints[0] += amount;
    }

    // Money in: the money cheat's 20000, and at a day's end one a citizen (the money of addAmount).
    public static void setLimit(int value, Node node) {
        addAmount(value, node);
    }

    // Cheat/event changes: for a model the daily rates (16.16) of its values, otherwise the values themselves.
    public static void addToCounter(byte index, int delta, Node node) {
        // For a model, the change goes to the rates in slot 2 (5 entries); for any other node, it
        // goes to slot 3.
        int[] v = node.type == 65 ? (int[]) getStats(node).slots[2] : (int[]) node.slots[3];
        v[index] += delta;
    }

    public static void resetCounter(byte index, Node node) {
        int[] v = node.type == 65 ? (int[]) getStats(node).slots[2] : (int[]) node.slots[3];
        v[index] = 0;
    }

    public static int getBalance(byte level, Node node) {
        // Levels 0..4 read a clamped value, and 5 and above read the money.
        return level < 5 ? CitizenSimulator.getClampedValue(level, getStats(model())) : model().ints[0];
    }

    public static Node getFactor(Node node) {
        return (Node) node.slots[1];
    }

    // Total room of the built houses of a registry; number of citizens of a household list.
    public static int getHeight(Node registry) {
        int total = 0;
        // Only group 0 (houses) is summed, and only built houses (status 2) count.
        for (int i = 0; i < ((short[]) registry.slots[4])[0]; i++) {
            Node house = ((Node[][]) registry.slots[3])[0][i];
            if (isOccupied(house)) {
                total += getCapacity(house);
            }
        }
        return total;
    }

    public static int getWidth(Node list) {
        return list.ints[3];
    }

    public static void setValue(int value, Node node) {
        node.ints[5] = value;
    }

    public static int sizeOf(Node building) {
        int s = stat(building, 2);
        // A missing or zero size counts as 1, so the tile loops cover at least one tile.
        return s < 1 ? 1 : s;
    }

    public static int getLength(Node building) {
        return sizeOf(building);
    }

    public static int getCapacity(Node building) {
        return stat(building, 3);
    }

    public static boolean isOccupied(Node building) {
        return (byte) building.y == 2;
    }

    public static boolean isValidCandidate(Node building) {
        return (byte) building.y == 2;
    }

    // Abandoned: built but nobody lives or works in it.
    public static boolean isActive(Node building) {
        return building != null && (byte) building.y == 2 && building.slots[2] instanceof int[]
                && ((int[]) building.slots[2])[1] == 0;
    }

    public static int layerOf(Node building) {
        return (byte) building.y;
    }

    public static boolean checkNode(short id, byte category, Node catalogue) {
        return CitizenSimulator.readIntSlot(id, 0, catalogue) == category;
    }

    public static boolean matchesKind(short id, byte category, Node catalogue) {
        return checkNode(id, category, catalogue);
    }

    public static boolean isCitizen(Node building) {
        return stat(building, 0) == 1;
    }

    public static boolean isWorker(Node building) {
        return stat(building, 0) == 2;
    }

    public static int getTargetType(Node job) {
        int g = stat(job, 1);
        // The value is clamped to 0..2 so that stray data stays a valid index.
        return g < 0 ? 0 : g > 2 ? 2 : g;
    }

    public static int categoryOf(Node home) {
        if (home == null) {
            // No home gives 6, one past the clamped range 0..5.
            return 6;
        }
        int g = stat(home, 1);
        return g < 0 ? 0 : g > 5 ? 5 : g;
    }

    public static boolean getFlag(Node building) {
        return building.state != 0;
    }

    public static void setByte(byte value, Node node) {
        setEntry(1, value, node);
    }

    // A moved building takes its new tiles.
    public static void applyChanges(Node building) {
        if (building.type == 127) { // the chosen item
            building = getSelectedNode(model());
        }
        Node map = mapOf(CitizenSimulator.findNode(CitizenSimulator.getCityRoot()));
        // A building covers size x size tiles up and left of its bottom-right corner: size 2 at
        // (10, 5) marks (10, 5), (9, 5), (10, 4) and (9, 4).
        for (int k = 0; k < sizeOf(building); k++) {
            for (int l = 0; l < sizeOf(building); l++) {
                CitizenSimulator.markTile(building.state - l, building.height - k, true, map);
            }
        }
    }

    public static void activate(Node node) {
        if (isKindOf(node.type, (short) 143)) {
            CitizenSimulator.resetLinks(node); // menus and dialogs: the layout's root
            if (isKindOf(node.type, (short) 67)) {
                CitizenSimulator.layoutNodes(node); // dialogs: buttons and message
            }
            Node list = childAt(getIntAt(5, node), (Node) node.slots[7]);
            if (list != null && list.type == 156) {
                CitizenSimulator.setActiveIndex(getIntAt(3, node), false, list); // the cursor the screen kept
                showToggles(list);
            }
        } else if (isKindOf(node.type, (short) 75)) {
            node.slots[7] = getLoadedObject(2, (Node) node.slots[4]); // text screens: the text box
            if (node.type == 111) {
                CitizenSimulator.buildVersionInfo(node); // About: the box gets the version text
            } else if (node.type == 85) { // More games: the box gets its text (int 10)
                CitizenSimulator.layoutTextScreen((Node) node.slots[7], (Node) getLoadedObject(getIntAt(10, node), (Node) node.slots[4]), true, (Node) node.slots[8]);
            }
        } else if (node.type == 178) {
            startGame(node);
        }
        // The game screen schedules its map view instead of itself.
        CitizenSimulator.addIfAbsent(node.type == 178 ? (Node) node.slots[13] : node); // the map view's update runs the game
        CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
    }

    // Game screen (178): objects 11 (bottom panel holder), 12 (soft keys), 13 (map view), 15 (popup handlers) and 18
    // of layout 19; slot 14 = the city, made new (catalogue 21, map 32) unless one was loaded; slot 7 = the HUD updater.
    static void startGame(Node game) {
        for (int i = 11; i < 19; i++) {
            // Only objects the layout holds are copied; indexes it lacks leave the game's slots as
            // they were.
            if (getLoadedObject(i, (Node) game.slots[4]) != null) { // the city (14) and popups (16, 17) stay
                game.slots[i] = getLoadedObject(i, (Node) game.slots[4]);
            }
        }
        Node city = CitizenSimulator.findNode(CitizenSimulator.getCityRoot());
        Node saved = CitizenSimulator.getChildAt(1, (Node) ((Node) CitizenSimulator.getCityRoot().slots[10]).slots[1]);
        if (game.slots[14] == null) { // Play: the saved city, or a new one
            game.slots[8] = new short[1];
            city.state = saved.height;
            saved.ints[2] = 0;
            city.slots[0] = new Node(86);
            city.slots[1] = new Node(25);
            ((Node) city.slots[1]).slots[6] = new Node(38); // the map's buildings, chained by slot 0
            // Resource 21 is the catalogue and 32 is the map. Both are set before requestLoad
            // reads int 1.
            city.ints[1] = ((Node) city.slots[0]).ints[1] = 21;
            ((Node) city.slots[1]).ints[1] = 32;
            requestLoad((Node) city.slots[0]);
            requestLoad((Node) city.slots[1]);
            city.height = 1;
            for (int i = 0; i < 2; i++) {
                CitizenSimulator.updateNode(0, 0, city);
            }
            model().ints[4] = 16;
            // The starting money of 20000 is given only when saved.height is 0.
            if (saved.height == 0) {
                model().ints[0] = 20000;
            }
            cursorOf(model()).ints[0] = mapOf(city).ints[0]; // the new-city placement: the first free cell
            cursorOf(model()).ints[1] = mapOf(city).ints[1];
        }
        // The layout is loaded anew each time the screen is shown: its new view is joined to the city.
        Node view = (Node) game.slots[13], map = mapOf(city), cursor = cursorOf(model());
        view.slots[5] = game;
        // Map slots 2 and 5 both point at the cursor.
        map.slots[2] = map.slots[5] = cursor; // the overlay leaves out the cursor's building
        ((Node) view.slots[10]).slots[6] = map;
        ((Node) view.slots[9]).slots[5] = cursor;
        CitizenSimulator.applyTree(map, (Node) view.slots[8]);
        CitizenSimulator.centerOnTile(cursor.ints[0], cursor.ints[1], 1, true, (Node) view.slots[7]);
        game.slots[7] = new Node((Node) view.slots[6], 144);
        tick((Node) game.slots[7]);
        game.slots[14] = city;
    }

    // map (25): tiles byte[96*71] in slot 7 (taken from the loaded map resource in slot 2), flags in slot 1
    static byte[] tiles(Node map) {
        if (map.slots[7] == null && map.slots[map.slots[4] instanceof Node ? 4 : 2] instanceof Node) {
            Object o = getLoadedObject(-1, (Node) (map.slots[4] instanceof Node ? map.slots[4] : ((Node) map.slots[2]).slots[4]));
            if (o instanceof byte[]) {
                // The map is always 96 x 71 = 6816 cells. A shorter resource leaves the rest as 0,
                // and a longer one is cut.
                byte[] t = new byte[96 * 71];
                System.arraycopy((byte[]) o, 0, t, 0, Math.min(t.length, ((byte[]) o).length));
                map.slots[7] = t;
                boolean[] free = new boolean[t.length];
                for (int i = 0; i < t.length; i++) {
                    // Cells of value 43 start as not free; all others start free.
                    free[i] = t[i] != 43;
                }
                map.slots[1] = free;
            }
        }
        return (byte[]) map.slots[7];
    }

    public static byte getCell(int i, int j, Node map) {
        byte[] t = tiles(map);
        // Off-map coordinates read as 0: i outside 0..95, a negative j, or a row past the end of
        // the array.
        return t == null || i < 0 || j < 0 || i >= 96 || i + j * 96 >= t.length ? 0 : t[i + j * 96];
    }

    public static void setCellValue(int index, int value, Node map) {
        byte[] t = tiles(map);
        // Out-of-range indexes are ignored.
        if (t != null && index >= 0 && index < t.length) {
            t[index] = (byte) value;
        }
    }

    public static int getCellIndex(Node node) {
        return node.x;
    }

    // Road or structure on the tile.
    public static boolean isOccupied(int x, int y, Node map) {
        byte c = getCell(x, y, map);
        return c >= 28 && c <= 30 || c >= 44 && c <= 94;
    }

    public static void setSlot(int index, int value, Node node) {
        if (node.slots[1] == null) {
            // The parallel byte array is made on the first write, as long as the array in slot 0.
            node.slots[1] = new byte[((byte[]) node.slots[0]).length];
        }
        ((byte[]) node.slots[1])[index] = (byte) value;
    }

    public static int getCount(Node node) {
        return node.ints[0];
    }

    public static Node bucketFor(int id, byte group, Node node) {
        Node bucket = ((Node[]) node.slots[2])[group];
        // The 256-byte array is made on first use.
        if (bucket.slots[0] == null) {
            bucket.slots[0] = new byte[256];
        }
        return bucket;
    }

    public static int countOf(Node cursor) {
        return cursor.ints[0];
    }

    public static int getRow(Node cursor) {
        return cursor.ints[1];
    }

    public static boolean isValid(Node cursor) {
        return cursor.height != 0;
    }

    public static boolean isFull(Node node) {
        return node.height != 0;
    }

    public static boolean hasChild(Node cursor) {
        return cursor.slots[2] instanceof Node;
    }

    public static void setOrientation(byte direction, Node cursor) {
        if (CitizenSimulator.tryMove(direction, cursor)) {
            CitizenSimulator.centerOnTile(getIntAt(0, cursor), getIntAt(1, cursor), CitizenSimulator.getSize(cursor), false, (Node) ((Node) CitizenSimulator.focusedOf(CitizenSimulator.getCityRoot()).slots[13]).slots[7]); // the camera follows
            CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
        }
    }

    public static int columnOf(Node building) {
        return building.state;
    }

    public static Node currentOf(Node stack) {
        return firstChild(stack);
    }

    // citizens (RenderState: mood, jobNode, homeNode, flagsNode = flag word 17,
    // byte 0 = days at home, byte 2 = days without home, bit 24 seen today, 25 walking, 26 social, 27 sick)
    public static byte getStatus(RenderState citizen) {
        // Negative moods read as 0.
        return (byte) (citizen.mood < 0 ? 0 : citizen.mood);
    }

    public static int getLevel(int mood) {
        // Moods -100..100 map to levels 0..4 with truncation: -100 gives 0, 0 gives 2, 49 gives 2
        // and 100 gives 4.
        return (mood + 100) * 4 / 200;
    }

    public static void prepare(RenderState citizen) {
        CitizenSimulator.setBit(24, true, citizen.flagsNode);
    }

    public static void refreshRender(boolean walking, RenderState citizen) {
        CitizenSimulator.setBit(25, walking, citizen.flagsNode);
    }

    public static void detachRender(RenderState citizen) {
        CitizenSimulator.setBit(25, false, citizen.flagsNode);
        citizen.counter = 0;
    }

    // The citizen leaves the city: his home and his job have a place more, the list and the count one citizen less
    // (the last one takes his place). He keeps his links, so the rest of the day's pass finds him nothing new.
    public static void removeRender(RenderState citizen) {
        Node households = (Node) model().slots[1];
        RenderState[] list = (RenderState[]) households.slots[1];
        int n = households.ints[3] - 1;
        // The last entry moves into the leaving citizen's place; if he was the last, dropping the
        // count alone removes him. The list order changes.
        for (int i = 0; i < n; i++) {
            if (list[i] == citizen) {
                list[i] = list[n];
            }
        }
        households.ints[3] = n;
        if (citizen.homeNode != null) {
            // The home and the job each lose one occupant count.
            CitizenSimulator.setIntSlot2(1, CitizenSimulator.getIntSlot2(1, citizen.homeNode) - 1, citizen.homeNode);
        }
        if (citizen.jobNode != null) {
            CitizenSimulator.setIntSlot2(1, CitizenSimulator.getIntSlot2(1, citizen.jobNode) - 1, citizen.jobNode);
        }
    }

    public static void resetRender(RenderState citizen) {
        citizen.size = CitizenSimulator.randomBetween((short) 0, (short) 2);
    }

    public static void recycleRender(RenderState citizen) {
        setEntry(2, (byte) 0, citizen.flagsNode);
    }

    public static void clearSource(RenderState citizen) {
        setEntry(0, (byte) 0, citizen.flagsNode);
    }

    // Too long without a home, or too long unhappy in it: the citizen gives up his job.
    public static void connect(RenderState citizen) {
        if (citizen.jobNode != null) {
            CitizenSimulator.releaseRender(citizen);
        }
    }

    public static boolean validate(Node households) {
        // An empty list is made on the first call. The result only reports whether land group 0
        // holds any building.
        if (households.slots[1] == null) {
            households.slots[1] = new RenderState[0];
            households.ints[3] = 0;
        }
        return ((short[]) getLand(model()).slots[4])[0] > 0;
    }

    // settings (root 19: state = language code, 2 = ask; int 2 = selection), flags record 72, session
    // Language of the settings (state, codes 3..18 as resolveLocale names them). Not chosen yet (0): Force-Locale is
    // resolved among the languages the data holds (slot 0); 2 = ask with the language menu.
    public static byte getMode(Node node) {
        if (node.state != 0) {
            return (byte) node.state;
        }
        String name = CitizenSimulator.resolveLocale((byte[]) node.slots[0], 0, CitizenSimulator.cityMidlet);
        // Only the first five bytes of slot 0 are checked.
        for (int i = 0; i < 5; i++) {
            byte code = ((byte[]) node.slots[0])[i];
            // Each code owns three characters of the list: code 3 reads "en" at 0..1, code 4 reads
            // "es" at 3..4, and code 18 reads "ru" at 45..46. Codes outside 3..18 are skipped,
            // which keeps substring in range.
            if (code >= 3 && code <= 18 && name.equals("en es fr da de it pt nl zh jp no sv fi sc tc ru".substring(code * 3 - 9, code * 3 - 7))) {
                return code;
            }
        }
        // With no match, 2 asks the player through the language menu.
        return 2;
    }

    public static void setMode(byte mode, Node node) {
        node.state = mode;
    }

    public static int getLanguageCode(Node settings) {
        return settings.state;
    }

    public static int getCodeValue(int code) {
        return code;
    }

    public static int codeOf(byte code) {
        return code;
    }

    // Options: the sound (-82) and vibration (-92) items show "on" (child 3) or "off" (child 4) as the session holds it.
    public static void showToggles(Node list) {
        for (int i = 0; i < getIntAt(1, list); i++) {
            Node item = getItem(i, list);
            if (getShortAt(8, item) == -82 || getShortAt(8, item) == -92) {
                boolean on = hasFlag(getShortAt(8, item) == -82 ? 0 : 1, (Node) CitizenSimulator.getCityRoot().slots[20]);
                CitizenSimulator.setActive(on, childAt(3, item));
                CitizenSimulator.setActive(!on, childAt(4, item));
            }
        }
    }

    // Settings flags: bit 0 = sound, bit 1 = vibration (kept in the flags record and the session); height = changed.
    public static void setVibration(boolean on, Node flags) {
        setBits(flags, 1, 1, on);
        setBits((Node) CitizenSimulator.getCityRoot().slots[20], 1, 1, on);
        // height marks the flags record as changed. The bit is kept in both the record and the
        // session.
        flags.height = 1;
    }

    // Sound on/off (-83/-84): on starts the front end's tune (mode 1).
    public static void setSound(boolean on, Node flags) {
        setBits(flags, 0, 1, on);
        setBits((Node) CitizenSimulator.getCityRoot().slots[20], 0, 1, on);
        flags.height = 1;
        // Turning the sound on starts tune mode 1; turning it off stops nothing here.
        if (on) {
            CitizenSimulator.setRoute((byte) 1, false, (Node) CitizenSimulator.getCityRoot().slots[20]);
        }
    }

    // Sound turned off: the route's tune is stopped and the channel lets go of it.
    public static void markSlotDirty(Node session) {
        CitizenSimulator.setTarget(null, session);
    }

    // Sound route (35): the tune banks it holds are loaded (in the game, mode 0's bank is handed to the resources).
    public static boolean isReady(Node route) {
        Node banks = (Node) route.slots[1];
        for (int i = 0; i < 3; i++) {
            // Empty bank slots do not hold up readiness.
            if (banks.slots[i] != null && !isDone((Node) ((Node) banks.slots[i]).slots[1])) {
                return false;
            }
        }
        return true;
    }

    public static byte getStatus(Node node) {
        return (byte) node.ints[0];
    }

    public static int getTargetIndex(Node node) {
        return node.x;
    }

    // Cheat entry (root 12): int 0 = entering, int 3 = digits typed.
    public static void clearHistory(Node counter) {
        counter.ints[0] = 0;
        counter.ints[3] = 0;
    }

    public static byte getKind(Node cheat) {
        return (byte) cheat.x;
    }

    // View of a screen controller: its slot 5, else the root object of its loaded layout.
    public static Node getOwner(Node node) {
        if (!isKindOf(node.type, (short) 68)) {
            return (Node) node.slots[2];
        }
        if (node.slots[5] == null) {
            Node handle = handleOf(node);
            Object[] objects = handle == null || handle.slots[1] == null ? null : (Object[]) ((Node) handle.slots[1]).slots[4];
            Object view = null;
            // The scan runs from the end, so the last object of kind 4 is taken. Without one, an
            // empty container stands in, so a controller always gets a view.
            for (int i = objects == null ? -1 : objects.length - 1; i >= 0 && view == null; i--) {
                if (objects[i] instanceof Node && isKindOf(((Node) objects[i]).type, (short) 4)) {
                    view = objects[i]; // the layout's last view object
                }
            }
            if (!(view instanceof Node)) {
                view = new Node(117);
                resetChildren((Node) view);
            }
            node.slots[5] = view;
        }
        return (Node) node.slots[5];
    }

    public static void prepare(Node screen) {
        // Clearing the focus lets updateBasic hand it to the screen's view once the screen is
        // shown.
        CitizenSimulator.getCityRoot().slots[6] = null;
    }

    public static Node ownerOf(Node focused) {
        // This climbs the widget chain to the nearest catalogue (81) bound in slot 5; if none is
        // found, the start node is returned.
        for (Node n = focused; n != null; n = getNext(n)) {
            if (n.slots[5] instanceof Node && ((Node) n.slots[5]).type == 81) {
                return (Node) n.slots[5];
            }
        }
        return focused;
    }

    public static Node profileOf(Node node) {
        return node;
    }

    public static Node findChild(short index, int type, Node node) {
        for (Node c = (Node) node.slots[4]; c != null; c = (Node) c.slots[1]) {
            if (c.x == index && isKindOf(c.type, (short) type)) {
                return c;
            }
        }
        return null;
    }

    public static void finishChild(Node node) {
        if (node != null) {
            finishLoad(node);
        }
    }

    public static void clearTail(Node list) {
        list.ints[1] = 0;
        list.slots[6] = null;
    }

    public static void clearDirty(Node node) {
        node.shorts[6] = 0;
    }

    public static void disconnect(Node node) {
        requestLoad((Node) node.slots[2]);
        node.ints[1] = 1;
    }

    public static void unbind(Node parent, Node node) {
        CitizenSimulator.attachAll(parent, node);
    }

    public static void resetList(Node list) {
        list.ints[0] = 0;
        list.ints[1] = 0;
    }


    // drawing context 138 = clip x, y, short 0, height; translation shorts 1, 2; Graphics slot 2
    public static void drawRect(short x, short y, short w, short h, boolean fill, int r, int g, int b, Node ctx) {
        CitizenSimulator.refreshArea(ctx);
        Graphics gr = (Graphics) ctx.slots[2];
        gr.setColor(r, g, b);
        int px = x + ctx.shorts[1], py = y + ctx.shorts[2];
        if (fill) {
            gr.fillRect(px, py, w, h);
        } else {
            // Graphics.drawRect covers width + 1 by height + 1 pixels, so w - 1 and h - 1 make the
            // outline match a filled w x h.
            gr.drawRect(px, py, w - 1, h - 1);
        }
    }

    // Part (sx, sy, w, h) of the image at (x, y) in context coordinates.
    public static void drawRegion(Anchor anchor, short x, short y, short sx, short sy, short w, short h, Node ctx) {
        blit(anchor, sx, sy, w, h, Sprite.TRANS_NONE, x, y, ctx);
    }

    static void blit(Anchor anchor, int sx, int sy, int w, int h, int transform, int x, int y, Node ctx) {
        if (!(anchor instanceof ImageSprite) || sx < 0 || sy < 0) {
            return;
        }
        ImageSprite img = (ImageSprite) anchor;
        // The source width and height are cut to the image, so a region running past its edge
        // draws only the part inside. A negative source origin draws nothing.
        w = Math.min(w, img.x - sx);
        h = Math.min(h, img.y - sy);
        if (w > 0 && h > 0) {
            CitizenSimulator.refreshArea(ctx);
            ((Graphics) ctx.slots[2]).drawRegion(img.image, sx, sy, w, h, transform,
                    x + ctx.shorts[1], y + ctx.shorts[2], Graphics.TOP | Graphics.LEFT);
        }
    }

    // Frame i of a sheet (records [0..3] source rect, [4], [5] offsets) at (x, y); flips mirror it in a w x h box.
    public static void drawSheetFrame(int i, Node ctx, short x, short y, short w, short h, boolean flipX, boolean flipY, Frame sheet) {
        // A frame table shorter than one 8-short record, or a negative index, draws nothing.
        if (sheet == null || sheet.data == null || sheet.data.length < 8 || i < 0) {
            return;
        }
        short[] d = sheet.data;
        // Records are 8 shorts and i wraps over their count, so with 3 records, frame 4 uses
        // record 1 at offset 8.
        int b = (i % (d.length >> 3)) << 3;
        // A mirrored frame keeps its distance from the opposite edge of the w x h box. With x 0, w
        // 40, offset 5 and width 10, it lands at 5 unflipped and at 25 flipped.
        int dx = flipX ? x + w - d[b + 4] - d[b + 2] : x + d[b + 4];
        int dy = flipY ? y + h - d[b + 5] - d[b + 3] : y + d[b + 5];
        // A vertical-only flip is MIRROR_ROT180, and both flips together are ROT180.
        int t = flipX ? (flipY ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR) : (flipY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
        blit(sheet.anchor, d[b], d[b + 1], d[b + 2], d[b + 3], t, dx, dy, ctx);
    }

    // Y offset of frame i.
    public static int frameValue(int i, Frame sheet) {
        // This index does not wrap, so i must be below the record count.
        return sheet.data[(i << 3) + 5];
    }

    // Map object e (x = sheet index, state/height = tile x/y) drawn by an overlay (slot 3 = sheets, slot 4 = camera).
    public static void drawMapObject(Node ctx, Node e, Node overlay) {
        Frame f = ((Frame[]) ((Node) overlay.slots[3]).slots[1])[e.x];
        Node camera = (Node) overlay.slots[4];
        // Tile (tx, ty) maps to screen (8tx - 4ty, 2tx + 8ty) before the camera and the fixed
        // offsets are subtracted, so tile (2, 1) gives (12, 12).
        int x = (e.state << 3) - (e.height << 2) - originX(camera) - 41;
        int y = (e.state << 1) + (e.height << 3) - CitizenSimulator.getExtent(camera) - 141;
        drawSheetFrame(0, ctx, (short) x, (short) y, (short) 0, (short) 0, false, false, f);
    }

    // widget rectangle = x, y, short 0 (width), height
    public static short[] getBounds(Node n) {
        return new short[] {n.x, n.y, n.shorts[0], n.height};
    }

    public static short rightOf(Node n) {
        return (short) (n.x + n.shorts[0]);
    }

    public static short bottomOf(Node n) {
        return (short) (n.y + n.height);
    }

    // Copy of a rectangle {x, y, w, h} with negative sizes turned around.
    public static short[] normalizeRect(short[] r) {
        short[] n = {r[0], r[1], r[2], r[3]};
        // For example, {10, 0, -4, 5} becomes {6, 0, 4, 5}; the input array is left unchanged.
        if (n[2] < 0) {
            n[0] += n[2];
            n[2] = (short) -n[2];
        }
        if (n[3] < 0) {
            n[1] += n[3];
            n[3] = (short) -n[3];
        }
        return n;
    }

    public static void translate(int dx, int dy, short[] r) {
        r[0] += dx;
        r[1] += dy;
    }

    // Camera (165, 46): x in 16.16 in int 0, plus the shake offset int 4 for subclasses.
    public static int originX(Node camera) {
        // ints[0] >> 16 floors the 16.16 value, so 0x28000 (2.5) gives 2 and -0.5 gives -1. Type
        // 165 never adds the shake offset.
        return (camera.ints[0] >> 16) + (camera.type == 165 ? 0 : camera.ints[4]);
    }

    public static int tileToScreenY(int x, int y) {
        // This is the same projection as drawMapObject's y, without offsets: (3, 2) gives 22.
        return (x << 1) + (y << 3);
    }

    public static void setPosition(short x, short y, Node n) {
        n.x = x;
        n.y = y;
        CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
    }

    public static void setSize(short w, short h, Node n) {
        n.shorts[0] = w;
        n.height = h;
        CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
    }

    // 0-terminated byte[] in slot 0 of a text (113); label (168): style slot 3, text slot 4
    public static int capacityOf(Node n) {
        // A text reads slot 0 and every other node reads slot 1; contents of any other type count
        // as 0.
        Object a = n.type == 113 ? n.slots[0] : n.slots[1];
        return a instanceof byte[] ? ((byte[]) a).length : a instanceof short[] ? ((short[]) a).length
                : a instanceof Object[] ? ((Object[]) a).length : 0;
    }

    // Grows the buffer capacityOf measures by more entries, at least by step (as scanCandidates grows its list).
    public static void grow(Node n, int more, int step) {
        // The buffer grows by at least step: capacity 10 with more 3 and step 8 gives 18.
        int size = capacityOf(n) + (more < step ? step : more);
        Object old = n.slots[n.type == 113 ? 0 : 1];
        Object grown = old instanceof byte[] ? new byte[size] : old instanceof short[] ? (Object) new short[size] : new Object[size];
        if (old != null) {
            System.arraycopy(old, 0, grown, 0, capacityOf(n));
        }
        n.slots[n.type == 113 ? 0 : 1] = grown;
    }

    // The data a model's objects are made from: the catalogue (createOverlay takes its style the same way).
    public static Node configOf(Node model) {
        return CitizenSimulator.getGrid(model);
    }

    // Step a buffer grows by at least: int 0 of the data (0: by what it lacks).
    public static int limitOf(Node config) {
        return getIntAt(0, config);
    }

    public static Node charNode(byte c) {
        Node n = new Node(113);
        appendBytes(new byte[] {c}, 0, 1, n);
        return n;
    }

    public static void copyBytes(byte[] dst, byte[] src, int dstOffset, int srcOffset, int length) {
        System.arraycopy(src, srcOffset, dst, dstOffset, length);
    }

    /**
     * A text also counts as empty when its first byte is the terminator.
     */
    public static boolean isEmpty(Node text) {
        return text == null || text.slots[0] == null || ((byte[]) text.slots[0])[0] == 0;
    }

    // Glyph index of a character in a font lookup table ([1] first code, [2] count, [3..] index or -1); 255 = none.
    public static int lookupIndex(byte c, short[] table) {
        // c & 255 reads the byte as unsigned. With first code 32, 'A' (65) is entry 33 at
        // table[36].
        int i = (c & 255) - (table == null ? 0 : table[1]);
        return table == null || i < 0 || i >= table[2] || table[3 + i] < 0 ? 255 : table[3 + i];
    }

    // Width of a character in a line: advance, or ink width for the last one; spacing except for the first.
    public static int getCharWidth(byte c, boolean first, boolean last, ObjectNode style) {
        return CitizenSimulator.lookupCost(style.frame, c, first, last, true, style);
    }

    // Text of a label replaced by a copy of text.
    public static void copyNode(Node text, Node label) {
        if (label.slots[4] == null) {
            label.slots[4] = new Node(text, 113);
        } else {
            copyText(text, (Node) label.slots[4]);
        }
    }

    // Sets the text of a label and lays it out again.
    public static void setLabel(Node text, Node label) {
        copyNode(text, label);
        ObjectNode style = (ObjectNode) label.slots[3];
        if (style != null) {
            CitizenSimulator.breakLines(label);
            if (getShortAt(1, label) == 0) {
                label.slots[6] = new short[] {(short) CitizenSimulator.measureText((Node) label.slots[4], 0, -1, true, style)};
            }
        }
        CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
    }

    // Text k of item id in a catalogue: stat k is the index of the text among the catalogue's loaded objects.
    public static Node getText(short id, int k, Node table) {
        return (Node) getLoadedObject(CitizenSimulator.readIntSlot(id, k, table), table); // its texts: slot 4
    }

    public static int modeOf(Node n) {
        return (byte) n.y;
    }

    public static void vibrateFor(int ms, simcitysocieties midlet) {
        Display.getDisplay(midlet).vibrate(ms);
    }

    // 0 = running, 1 = paused or resuming.
    public static int getGameState(simcitysocieties midlet) {
        return midlet.restartRequested || midlet.transitioning ? 1 : 0;
    }

    // More Games kind from the suite's MoreGames-Impl, as the maker's suites set it (GameCanvas reads the same key):
    // 1 = static (an info screen), 2 = wap, 3 = wapstatic (a dialog, then the browser), 0 = none.
    public static int getPlatform(simcitysocieties midlet) {
        String impl = midlet.getAppProperty("MoreGames-Impl");
        // Case and surrounding spaces are ignored, and a missing property counts as none.
        impl = impl == null ? "" : impl.toLowerCase().trim();
        return impl.equals("static") ? 1 : impl.equals("wap") ? 2 : impl.equals("wapstatic") ? 3 : 0;
    }

    // Language of the handset (microedition.locale) if it is one of the codes, otherwise "fail".
    public static String pickLocale(String[] codes, simcitysocieties midlet) {
        String locale = System.getProperty("microedition.locale");
        if (locale != null && locale.length() >= 2) {
            // Only the first two letters count, lower-cased, so "en-US" and "EN" both give "en". A
            // missing or shorter property gives "fail".
            locale = locale.substring(0, 2).toLowerCase();
            for (int i = 0; i < codes.length; i++) {
                if (locale.equals(codes[i])) {
                    return locale;
                }
            }
        }
        return "fail";
    }

    // Before leaving: the players are stopped and closed.
    public static void prepareScreenChange() {
        CitizenSimulator.setSoundPaused(true, CitizenSimulator.getSoundManager());
    }

    // Widget tree taken down: children detached, the node leaves the scheduler.
    public static void clearNode(Node n) {
        clearChildren(n);
        release(n);
    }

    public static void destroy(Node root) {
        clearNode(root);
        CitizenSimulator.setSoundPaused(true, CitizenSimulator.getSoundManager());
    }

    // sound manager 32 (getSoundManager): slot 0 = listener, slot 1 = ObjectNode[] channels whose inner node
    // (secondaryNode, also primaryNode) holds the clip in slot 0, loop in state, volume in y.
    // Clip 24: slot 0 = bytes, slot 1 = MIME type, slot 2 = Player.
    public static int getMediaType(Node stream) {
        return CitizenSimulator.readNextByte(stream);
    }

    public static void readClipBytes(Node stream, Node clip) {
        clip.slots[0] = bytes(readInt(stream), stream);
    }

    public static int statusOf(Node clip) {
        Player p = clip == null ? null : (Player) clip.slots[2];
        return p == null ? 0 : p.getState();
    }

    // Closes the player of the clip a channel holds; the channel lets go of the clip (a later track switch would
    // otherwise unload the closed player again).
    public static void closeHandle(Node channel) {
        Node clip = channel == null ? null : (Node) channel.slots[0];
        if (clip != null && clip.slots[2] != null) {
            CitizenSimulator.unloadPlayer(clip);
            channel.slots[0] = null;
        }
    }

    // Sound playing (the listener saw STARTED last).
    public static boolean isSoundPlaying(Node manager) {
        return manager.slots[0] != null && ((Node) manager.slots[0]).state != 0;
    }

    public static void markDirty(Node manager) {
        CitizenSimulator.setInterrupted(true, manager);
    }

    // Pause: stops the playing player of the manager; for other nodes releases the node in slot 3 from the scheduler.
    public static void disposeChild(Node n) {
        if (n.type == 32) {
            try {
                Player p = (Player) ((Node) n.slots[0]).slots[0];
                // Only a started player is stopped. Player.stop throws on a closed player; that
                // exception is caught and dropped.
                if (p != null && p.getState() == Player.STARTED) {
                    p.stop();
                }
            } catch (Throwable e) {
            }
        } else {
            release((Node) n.slots[3]);
        }
    }

    // Item that can take the focus: shown and enabled.
    public static boolean isPlayable(Node n) {
        return n != null && n.state != 0 && n.shorts[5] != 0;
    }

    // Widget of a list item (a controller's view in slot 5).
    public static Node getPrimary(Node item) {
        return isKindOf(item.type, (short) 103) ? item : (Node) item.slots[5];
    }

    // Track switch: the channel's current player is stopped.
    public static void reset(Node n) {
        if (n.slots[0] instanceof ObjectNode) {
            Node clip = (Node) ((ObjectNode) n.slots[0]).secondaryNode.slots[0];
            try {
                if (clip != null && clip.slots[2] != null) {
                    ((Player) clip.slots[2]).stop();
                }
            } catch (Throwable e) {
            }
        } else {
            release(n.type == 178 ? (Node) n.slots[13] : n); // the game runs through its map view
        }
    }

    // Starts the new track now unless the sound manager is paused or interrupted.
    public static void startTrack(Node n) {
        Node clip = (Node) ((ObjectNode) n.slots[0]).secondaryNode.slots[0];
        Node manager = CitizenSimulator.getSoundManager();
        try {
            // The track starts only when a player exists and the manager is neither paused (state)
            // nor interrupted (height).
            if (clip != null && clip.slots[2] != null && manager.state == 0 && manager.height == 0) {
                ((Player) clip.slots[2]).start();
            }
        } catch (Throwable e) {
        }
    }

    // Command popups (6, 28): false closes the command (state != 0 = closed, see isStateOk).
    public static void setPowered(boolean on, Node command) {
        command.state = (short) (on ? 0 : 1);
        CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
    }

    // Popup (controller with owner) joins the scheduler and shows its view in the owner's view; widgets are attached.
    public static void attachChild(Node child, Node owner) {
        if (child == null || owner == null) {
            return;
        }
        if (isKindOf(child.type, (short) 103)) {
            CitizenSimulator.attachAll(owner, child);
        } else {
            tick(child);
            if (owner.type == 178) { // the game's popups take the keys first
                Node group = (Node) owner.slots[15];
                ((Node[]) group.slots[1])[getIntAt(0, group)] = child;
                setInt(0, getIntAt(0, group) + 1, group);
                // its view, an object of layout 19: 20 the action popup (no action lit yet), 21 the tool panels (the page
                // of its kind), 9 the notices (176); the catalogue takes its view and widgets from object 10 (slot i ->
                // slot i), and its view passes the list's events on to it
                Node view = child.type == 105 ? null : (Node) getLoadedObject(child.type == 6 ? 20 : child.type == 28 ? 21 : child.type == 81 ? 10 : 9, (Node) owner.slots[4]);
                // Each of the catalogue's 35 slots takes the view's object where the view has one;
                // slots empty in the view keep the catalogue's own object.
                for (int i = 0; child.type == 81 && i < 35; i++) {
                    child.slots[i] = view.slots[i] != null ? view.slots[i] : child.slots[i];
                }
                if (child.type == 81) {
                    ((Node) child.slots[5]).slots[5] = child;
                } else if (view != null) {
                    child.slots[5] = view;
                    selectIndex(child.type == 28 ? child.x : -1, view);
                }
            }
            // The popup's view is shown in the owner's view only when both views exist.
            if (child.slots[5] instanceof Node && owner.slots[5] instanceof Node) {
                CitizenSimulator.attachAll((Node) owner.slots[5], (Node) child.slots[5]);
                if (child.type == 81) {
                    CitizenSimulator.openCatalogue(child);
                } else if (child.type == 28) { // its buttons take the keys
                    CitizenSimulator.focusList(0, ((Node[]) ((Node) child.slots[5]).slots[8])[child.x]);
                }
            }
        }
        CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
    }

    public static void detach(Node child, Node owner) {
        if (child == null) {
            return;
        }
        release(child);
        if (owner != null && owner.type == 178) {
            Node group = (Node) owner.slots[15];
            Node[] list = (Node[]) group.slots[1];
            int n = getIntAt(0, group), i = 0;
            while (i < n && list[i] != child) i++;
            if (i < n) {
                // Later popups move down one place, and the freed last entry is nulled.
                System.arraycopy(list, i + 1, list, i, n - i - 1);
                list[n - 1] = null;
                setInt(0, n - 1, group);
            }
            close((Node) owner.slots[13]); // the map is drawn whole where the popup was
        }
        if (isKindOf(child.type, (short) 103)) {
            CitizenSimulator.attachAll(null, child);
        } else if (child.slots[5] instanceof Node) {
            CitizenSimulator.attachAll(null, (Node) child.slots[5]);
        }
        // Focus returns to the map view only when the focused widget has left the tree.
        if (owner != null && owner.type == 178 && isDetached((Node) CitizenSimulator.getCityRoot().slots[6])) {
            CitizenSimulator.setKeyFocus((Node) owner.slots[13]); // keys back to the map view
        }
        CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
    }

    // Pair of bound widgets of a target: first in slot 5, second in slot 6.
    public static void bindFirst(Node target, Node node) {
        target.slots[5] = node;
    }

    public static void bindSecond(Node target, Node node) {
        target.slots[6] = node;
    }

    // Info panel remembers the item id it shows (short[] slot 3, [0]).
    public static void bindId(short id, Node panel) {
        if (panel.slots[3] instanceof short[]) {
            ((short[]) panel.slots[3])[0] = id;
        } else {
            panel.slots[3] = new short[] {id};
        }
    }

    // The building selector keeps its info-panel widgets itself.
    public static Node panelOf(Node selector) {
        return selector;
    }

    // Internal key id -> command: FIRE (20) and left soft key (25) = 5 (OK), right soft key (24) = 6 (back).
    public static int buildKey(int key, Node root) {
        // Keys without a mapping pass through unchanged.
        switch (key) {
        case 20:
        case 25:
            return 5;
        case 24:
            return 6;
        default:
            return key;
        }
    }

    // Marquee (64/95): the content (first child of slot 7) still reaches past the right edge.
    public static boolean canAdvance(Node marquee) {
        Node view = (Node) marquee.slots[7];
        Node content = childAt(0, view);
        // The content's right edge (x + width) must lie past the view's width; with no content,
        // scrolling stops.
        return content != null && content.x + getShortAt(0, content) > getShortAt(0, view);
    }

    public static void haltScroll(Node marquee) {
        setInt(0, 0, marquee);
    }

    // Map view (174): drawn whole on the next paint (short 5; otherwise it redraws only the cursor's area).
    public static void close(Node node) {
        setShortAt(5, (short) 1, node);
        CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
    }

    // Ends a notice or timed element: leaves the scheduler with its forwarder (slot 1), state 0.
    public static void finish(Node node) {
        release(node);
        // The forwarder in slot 1 leaves the scheduler along with the node.
        if (node.slots[1] instanceof Node) {
            release((Node) node.slots[1]);
        }
        if (node.slots[2] instanceof Node) { // a notice of the game (showNotice) leaves it
            detach(node, (Node) node.slots[2]);
        }
        node.state = 0;
        CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
    }

    // Game screen (178): closes the action popup (slot 9) and the overlay (slot 10).
    public static void closePopup(Node game) {
        CitizenSimulator.dropPopup(game);
        if (game.slots[10] != null) {
            detach((Node) game.slots[10], game);
            game.slots[10] = null;
        }
    }

    // Dialog 67: id (height), layout (int 1), codes of the two buttons (int 8, int 6), text object (int 7).
    public static void configure(byte id, int layout, int first, int second, int text, Node dialog) {
        dialog.height = id;
        setInt(1, layout, dialog);
        setInt(8, first, dialog);
        setInt(6, second, dialog);
        setInt(7, text, dialog);
    }

    // Dialog 92/19: as configure, with the message object in int 9 and the second text in int 7.
    public static void initSprite(byte id, int layout, int first, int second, int message, int text, Node dialog) {
        configure(id, layout, first, second, text, dialog);
        setInt(9, message, dialog);
    }

    // List item made current: the list view (slot 9 of the list) scrolls to it.
    public static void configureSlot(Node item, boolean down, Node view) {
        if (item != null && view != null) {
            scrollToItem(item, down, view);
        }
    }

    public static void scrollToItem(Node item, boolean down, Node view) {
        short[] delta = new short[2];
        CitizenSimulator.computeOffset(delta, item, down, view);
        // A zero offset skips offsetPosition.
        if (delta[0] != 0 || delta[1] != 0) {
            CitizenSimulator.offsetPosition(delta[0], delta[1], view);
        }
    }

    // Row layout (139) done: the items sit in the row (slot 9); redraw.
    public static void finishLayout(Node parent) {
        CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
    }

    // Frame (background) of a window part: its first child, or the part itself.
    public static Node getFrame(Node node) {
        Node first = childAt(0, node);
        return first != null ? first : node;
    }

    // Screen id given by the factories (height): 22 = game, 5 = language menu, 6 = main menu.
    public static int getNodeType(Node screen) {
        return screen.height;
    }

    public static void invalidate(Node node) {
        if (node.type == 123) { // an event's effect
            // The row comes from height: e[0] becomes state, and e[1..5] become ints 1..5.
            int[] e = ((int[][]) ((Node) CitizenSimulator.getGrid(null).slots[8]).slots[2])[node.height];
            node.state = (short) e[0];
            System.arraycopy(e, 1, node.ints, 1, 5);
        }
        CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
    }

    public static void repaint(Node node) {
        CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
    }

    public static void relayout(Node node) {
        CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
    }

    public static void updateDisplay(Node node) {
        CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
    }

    public static void updateLayout(Node list) {
        CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
    }

    public static void rebuild(Node node) {
        CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
    }

    // Base refresh of a list before its indicator is updated.
    public static void restoreState(Node list) {
        CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
    }

    // Locked / pressed look of a control: short 1.
    public static boolean isLocked(Node node) {
        return getShortAt(1, node) != 0;
    }

    public static void setLocked(boolean locked, Node node) {
        // The redraw happens only on a real change.
        if (node != null && getShortAt(1, node) != (locked ? 1 : 0)) {
            setShortAt(1, (short) (locked ? 1 : 0), node);
            CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
        }
    }

    // Text label (168) holding text (slot 4).
    public static boolean isOpen(Node label) {
        return label.slots[4] != null;
    }

    // List entry that can take the selection: shown and enabled.
    public static boolean isSelectable(Node item) {
        return item != null && item.state != 0 && getShortAt(5, item) != 0;
    }

    public static boolean isVisible(Node node) {
        return node.state != 0;
    }

    // Bound child joins the scheduler.
    public static void markUpdate(Node node) {
        tick(node);
        CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
    }

    // Blinker (135) reset: stops blinking.
    public static void onReset(Node node) {
        release(node);
    }

    // Frees the resident resource id held in the item list of r.
    public static void removeElement(int id, Node r) {
        Node[] items = (Node[]) r.slots[6];
        int n = getIntAt(1, r);
        for (int i = 0; items != null && i < n; i++) {
            if (items[i] != null && items[i].x == id) {
                freeNode(items[i]);
                // Only the first item with a matching id is freed; the items after it shift down
                // and the count drops by one.
                System.arraycopy(items, i + 1, items, i, n - i - 1);
                items[--n] = null;
                setInt(1, n, r);
                return;
            }
        }
    }

    // Ends the current tool of a command node (y = mode 0) or stops a sound channel (player in slot 0).
    public static void resetNode(Node node) {
        Node channel = node.slots[0] instanceof Node ? (Node) node.slots[0] : null;
        if (channel != null && channel.slots[2] instanceof Player) {
            try {
                ((Player) channel.slots[2]).stop();
            } catch (Exception e) {
            }
            return;
        }
        node.y = 0; // the held key stays (key repeat)
        CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
    }

    // Tab panel: selected tab in int 0, tab children highlighted by updateChildren.
    public static void selectIndex(int index, Node tabs) {
        setInt(0, index, tabs);
        CitizenSimulator.updateChildren(tabs);
        CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
    }

    // Selected item of a list (156: setActiveIndex) or of a menu (int 2).
    public static void selectItem(int index, Node node) {
        // An out-of-range index for a list, and any index for another node, is stored in int 2.
        if (node.type == 156 && node.slots[6] != null && index >= 0 && index < getIntAt(1, node)) {
            CitizenSimulator.setActiveIndex(index, false, node);
        } else {
            setInt(2, index, node);
        }
    }

    // Speed/mode choice of a command control: int 2.
    public static void setActiveIndex(int index, Node node) {
        setInt(2, index, node);
        if (node.type == 6)
            selectIndex(index, (Node) node.slots[5]); // the chosen action is lit
        CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
    }

    // Check box: short 2 = checked.
    public static void setChecked(boolean checked, Node box) {
        setShortAt(2, (short) (checked ? 1 : 0), box);
    }

    // Resident game resources of the screen switcher: the session (root slot 20), state 1 while a screen loads.
    public static Node getState(Node root) {
        return (Node) root.slots[20];
    }

    public static boolean isSet(int value) {
        return value != 0;
    }

    // Daily chance (per cent) by mood level 0..4 (getLevel) of a citizen with a home (kind 1) or without (kind 2):
    // the catalogue's slot 2 holds one row per kind.
    public static int dailyChance(byte kind, int level) {
        // kind picks the row and level the column, so level must be 0..4.
        return ((int[][]) CitizenSimulator.getGrid(null).slots[2])[kind][level];
    }

    // Places a new building of catalogue id with its bottom-right corner at tile (x, y): under construction,
    // listed on the map and in the registry group of its category (0 house, 1 citizen, 2 workplace, 3 other).
    // Buildings are map entities of type 20: writeNode saves them as 6 bytes (x, y, flags, id, status, age).
    public static void placeAt(int id, int y, int x, Node item) {
        Node b = new Node(20);
        // x is the catalogue id here, and y 1 means under construction (status 2 means built).
        // Note that the parameters come as y before x.
        b.x = (short) id;
        b.y = 1;
        b.state = (short) x;
        b.height = (short) y;
        Node reg = getLand(model());
        int g = CitizenSimulator.readIntSlot(b.x, 0, CitizenSimulator.getGrid(null));
        // addBuilding writes at index count, so the count is raised only after it.
        addBuilding(b, g, reg);
        ((short[]) reg.slots[4])[g]++;
        // A new building is not yet status 2, so addBuilding marks no tiles; applyChanges marks
        // them here.
        applyChanges(b);
    }

    // Building b joins registry group g (at its count) and the map's list; a built one (status 2) takes its tiles.
    public static void addBuilding(Node b, int g, Node reg) {
        Node map = mapOf((Node) model().slots[2]);
        b.slots[3] = CitizenSimulator.getGrid(null);
        // Each building gets an int[4], whose entry [1] isActive reads.
        b.slots[2] = new int[4];
        // b is inserted at the head: the head's old first node becomes b's next, and the head
        // becomes b's previous.
        Node head = (Node) map.slots[6], first = (Node) head.slots[0]; // doubly linked: slot 0 next, slot 1 previous
        b.slots[0] = first;
        b.slots[1] = head;
        if (first != null) {
            first.slots[1] = b;
        }
        head.slots[0] = b;
        ((Node[][]) reg.slots[3])[g][((short[]) reg.slots[4])[g]] = b;
        for (int k = 0; isOccupied(b) && k < sizeOf(b); k++) {
            for (int l = 0; l < sizeOf(b); l++) {
                CitizenSimulator.markTile(b.state - l, b.height - k, true, map);
            }
        }
    }

    // A building being moved gets catalogue id and its new bottom-right tile (x, y).
    public static void moveTo(short id, short x, short y, Node building) {
        building.x = id;
        building.state = x;
        building.height = y;
        CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
    }

    // The building the placement cursor of the model is moving.
    public static Node getSelectedNode(Node model) {
        return (Node) cursorOf(model).slots[2];
    }

    // Catalogue id carried by a menu item (short 8 = item code).
    public static int itemIndex(Node item) {
        return getShortAt(8, item);
    }

    // Catalogue entry of building id (int[] stats in slot 1), null when there is no such entry.
    public static Node nodeForIndex(int id) {
        Node cat = CitizenSimulator.getGrid(null);
        Node[] entries = cat == null ? null : (Node[]) cat.slots[1];
        // An out-of-range id or a missing catalogue gives null.
        return entries == null || id < 0 || id >= entries.length ? null : entries[id];
    }

    // A finished building is paid for from the money of the model that owns the households.
    public static void applyAmount(Node building, int amount, Node households) {
        addAmount(-amount, model());
    }

    // Households ordered by mood, happiest first (they get the free jobs and homes first).
    public static void sortByMood(Node pop) {
        Node list = (Node) pop.slots[1];
        RenderState[] c = (RenderState[]) list.slots[1];
        for (int i = 1; c != null && i < list.ints[3]; i++) {
            RenderState r = c[i];
            int j = i;
            // This is an insertion sort by falling mood. The strict < keeps equal moods in their
            // existing order.
            for (; j > 0 && c[j - 1].mood < r.mood; j--) {
                c[j] = c[j - 1];
            }
            c[j] = r;
        }
    }
}
