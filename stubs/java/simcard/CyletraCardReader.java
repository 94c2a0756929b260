/*
 * Stand-in reader for the simulated eID card: the com.cyletra.eid.sdk.abstractReader.CardReader
 * that an app would hand to EidSdk.openSession, here over SimulatedEidCard.
 */
package simcard;

import java.util.Arrays;

import com.cyletra.eid.sdk.abstractReader.CardReader;
import com.cyletra.eid.sdk.data.ByteResult;

public class CyletraCardReader implements CardReader {
    /** 读卡器层：设备未打开 */
    private static final long ERR_DEVICE_NOT_OPEN = 0xE0130036L;

    private final SimulatedEidCard card;
    private boolean open;
    private boolean locked;

    public CyletraCardReader(SimulatedEidCard card) {
        this.card = card;
    }

    public boolean isLocked() {
        return locked;
    }

    @Override
    public long GetDeviceState() {
        return open ? 0 : ERR_DEVICE_NOT_OPEN;
    }

    @Override
    public long OpenDevice() {
        open = true;
        card.reset();
        return 0;
    }

    @Override
    public long CloseDevice() {
        open = false;
        return 0;
    }

    @Override
    public long Reset() {
        card.reset();
        return open ? 0 : ERR_DEVICE_NOT_OPEN;
    }

    @Override
    public long Lock() {
        locked = true;
        return 0;
    }

    @Override
    public long Unlock() {
        locked = false;
        return 0;
    }

    @Override
    public long SendApdu(byte[] cmd, ByteResult data, ByteResult sw) {
        if (!open) {
            return ERR_DEVICE_NOT_OPEN;
        }
        byte[] response = card.transmit(cmd);
        data.arrData = Arrays.copyOf(response, response.length - 2);
        sw.arrData = Arrays.copyOfRange(response, response.length - 2, response.length);
        return 0;
    }
}
