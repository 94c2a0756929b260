/*
 * Stand-in reader for the simulated eID card: the cn.telvotec.reader.CardReader that an app would
 * hand in, here over SimulatedEidCard. openDevice selects the eID application and keeps that
 * answer for getSelectResponse.
 */
package simcard;

import java.util.Arrays;

import cn.telvotec.defines.ByteResult;
import cn.telvotec.reader.CardReader;

public class TelvotecCardReader implements CardReader {
    /** 卡设备层：设备未打开 */
    private static final long ERR_DEVICE_NOT_OPEN = 0xE0130036L;

    private final SimulatedEidCard card;
    private boolean open;
    private boolean locked;
    private byte[] selectResponse;

    public TelvotecCardReader(SimulatedEidCard card) {
        this.card = card;
    }

    public boolean isLocked() {
        return locked;
    }

    @Override
    public long sendApdu(byte[] apdu, ByteResult data, ByteResult sw) {
        if (!open) {
            return ERR_DEVICE_NOT_OPEN;
        }
        byte[] response = card.transmit(apdu);
        data.data = Arrays.copyOf(response, response.length - 2);
        sw.data = Arrays.copyOfRange(response, response.length - 2, response.length);
        return 0;
    }

    @Override
    public long getDeviceState() {
        return open ? 0 : ERR_DEVICE_NOT_OPEN;
    }

    @Override
    public long openDevice() {
        open = true;
        card.reset();
        ByteResult data = new ByteResult();
        ByteResult sw = new ByteResult();
        sendApdu(new byte[] {0x00, (byte) 0xA4, 0x04, 0x00, 0x08, (byte) 0xA0, 0x00, 0x00, 0x00, 0x03, 0x45, 0x49, 0x44}, data, sw);
        selectResponse = data.data;
        return 0;
    }

    @Override
    public long closeDevice() {
        open = false;
        return 0;
    }

    @Override
    public byte[] getSelectResponse() {
        return selectResponse;
    }

    @Override
    public long reset() {
        card.reset();
        return open ? 0 : ERR_DEVICE_NOT_OPEN;
    }

    @Override
    public long lock() {
        locked = true;
        return 0;
    }

    @Override
    public long unlock() {
        locked = false;
        return 0;
    }
}
