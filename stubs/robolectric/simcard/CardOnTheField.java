/*
 * Stand-in for an eID card on the NFC field (a device, not rebuilt here): a Robolectric shadow of
 * IsoDep whose transceive hands each command APDU to a simulated eID card and returns its answer.
 * It joins the test build only (build-helper add-test-source), for runs under Robolectric.
 */
package simcard;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

@Implements(IsoDep.class)
public class CardOnTheField extends ShadowIsoDep {
    /** The card on the field; a run may put another in its place. */
    public static SimulatedEidCard card = new SimulatedEidCard();

    /**
     * Works without connect(), unlike IsoDep, which then throws.
     */
    @Implementation
    @Override
    protected byte[] transceive(byte[] apdu) {
        return card.transmit(apdu);
    }
}
