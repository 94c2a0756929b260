/*
 * Holds a session's flags, a marker object, eight pre-built empty key slots, a timestamp and a
 * count, all starting zeroed or empty.
 */
package cn.telvotec.apdu;

public final class ChannelState {
    public SessionFlags flags;

    public EmptyMarker keyInfo;

    public KeySlot slots[];
    public long timestamp;
    public int count;

    public ChannelState() {
        keyInfo = new EmptyMarker();
        flags = new SessionFlags();
        slots = new KeySlot[8];
        for (int i = 0; i < 8; ++i)
            slots[i] = new KeySlot();

        timestamp = 0;
    }
}
