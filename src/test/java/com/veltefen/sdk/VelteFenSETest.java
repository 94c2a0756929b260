/*
 * Tests VelteFenSE under Robolectric, with CardOnTheField registered as a shadow whose static card
 * field is the card every read talks to. setUp makes NFC hardware appear present, builds a real
 * Activity and a main-looper Handler that records a copy of each message, then takes the SE from
 * the factory. Read tests hand NFCreadCard a tag intent, idle the main looper and inspect the
 * recorded Message: what is an NFCardReader code, and obj is a result Bundle on success or the
 * failure status text.
 */
package com.veltefen.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

import com.veltefen.util.VelteFenSEUtil;

import simcard.CardOnTheField;
import simcard.SimulatedEidCard;
import yishu.nfc.YSnfcCardReader.NFCardReader;

/** VelteFenSE under Robolectric, with the stand-in eID card on the NFC field. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardOnTheField.class)
public class VelteFenSETest {
    /**
     * Seven characters long, which is why the salt check strips exactly substring(7).
     */
    private static final String APP_ID = "APP0001";

    private Activity activity;
    private final List<Message> messages = new ArrayList<Message>();
    private VelteFenSE se;

    @Before
    public void setUp() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles a Message once handleMessage returns, so a copy is stored
                // instead of msg itself.
                messages.add(Message.obtain(msg));
            }
        };
        se = VelteFenSEFactory.getVelteFenSEForNfc(handler, activity, APP_ID);
    }

    private static Intent tagIntent() {
        // One extras Bundle per technology so the two arrays line up; the tag offers ISO-DEP only.
        Tag tag = Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {TagTechnology.ISO_DEP}, new Bundle[] {new Bundle()}, 0L);
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    @Test
    public void factoryGivesTheSharedSe() {
        assertNotNull(se);
        // A different Handler still yields the very same object, so the factory hands back a
        // shared instance.
        assertSame(se, VelteFenSEFactory.getVelteFenSEForNfc(new Handler(Looper.getMainLooper()), activity, APP_ID));
    }

    @Test
    public void enableAndDisableNfcDispatch() {
        assertTrue(se.EnableSystemNFCMessage());
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        assertSame(activity, shadowOf(adapter).getEnabledActivity());
        se.DisableSystemNFCMessage();
        assertSame(activity, shadowOf(adapter).getDisabledActivity());

        VelteFenSE withoutActivity = VelteFenSEFactory.getVelteFenSEForNfc(new Handler(Looper.getMainLooper()),
                RuntimeEnvironment.getApplication(), APP_ID);
        // With the Application instead of an Activity as context, enabling reports false.
        assertFalse(withoutActivity.EnableSystemNFCMessage());
    }

    @Test
    public void isNfcDecidesFromTheAction() {
        assertTrue(se.isNFC(tagIntent()));
        assertTrue(se.isNFC(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)));
        assertFalse(se.isNFC(new Intent(Intent.ACTION_VIEW)));
    }

    @Test
    public void readCardPostsTheCertificateSaltAndSeid() throws Exception {
        byte[] terminalCert = {0x30, 0x01, 0x00};
        se.setSEInfo(terminalCert, new byte[] {1});
        se.NFCreadCard(tagIntent());
        // The read result is posted to the main looper; idling it delivers the message before the
        // asserts run.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, messages.size());
        assertEquals(NFCardReader.MSG_CARD_READ, messages.get(0).what);
        Bundle result = (Bundle) messages.get(0).obj;
        Certificate cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(result.getByteArray("cert")));
        // Certificate.equals compares encoded forms, so the bytes read must match the card's
        // certificate exactly.
        assertEquals(CardOnTheField.card.getCertificate(), cert);
        assertArrayEquals(terminalCert, result.getByteArray("terminalCert"));

        // SEID: client flag 1f (Build.MANUFACTURER matches no maker) and the Wi-Fi MAC, padded
        byte[] seid = result.getByteArray("seid");
        assertEquals(16, seid.length);
        assertEquals("1f020000000000fabfabfabfabfabfab", org.bouncycastle.util.encoders.Hex.toHexString(seid));

        // salt = appID + reqID, and getSalt gives the reqID
        String salt = result.getString("salt");
        assertTrue(salt.startsWith(APP_ID));
        assertEquals(salt.substring(7), se.getSalt());
        // The reqID is 1f, six hex digits, then the SEID hex after its 1f flag cut to 17
        // characters (020000000000fabfa), 25 characters in all.
        assertTrue(se.getSalt().matches("1f[0-9a-f]{6}020000000000fabfa"));
    }

    @Test
    public void withoutImeiOrWifiTheIdsFallBackToTheTime() {
        Context noWifi = new ContextWrapper(activity) {
            @Override
            public Object getSystemService(String name) {
                // Only the Wi-Fi service is hidden; every other service lookup goes on to the
                // Activity.
                return Context.WIFI_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        };
        se = VelteFenSEFactory.getVelteFenSEForNfc(new Handler(Looper.getMainLooper()), noWifi, APP_ID);
        // No looper idle here: only getSalt is read and no message is checked.
        se.NFCreadCard(tagIntent());
        // Without a MAC, 13 decimal digits take its place and the padding starts sooner. The reqID
        // is still 25 characters (1f, six hex digits, 13 digits, fabf), and the SEID hex is still
        // 32 (1f, 13 digits, 17 padding characters).
        assertTrue(se.getSalt().matches("1f[0-9a-f]{6}[0-9]{13}fabf"));
        assertTrue(VelteFenSEUtil.getSEID(noWifi).matches("1f[0-9]{13}fabfabfabfabfabfa"));
    }

    @Test
    public void readWithoutAnIsoDepTagOrEidApplicationFails() {
        // An intent with no EXTRA_TAG gives MSG_READ_FAILED as the first recorded message.
        se.NFCreadCard(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NFCardReader.MSG_READ_FAILED, messages.get(0).what);

        SimulatedEidCard eidCard = CardOnTheField.card;
        // CardOnTheField.card is static and shared, so this card answers every APDU with 6A82, the
        // ISO 7816-4 status for file or application not found. The finally block puts the original
        // card back for later tests.
        CardOnTheField.card = new SimulatedEidCard() {
            @Override
            public byte[] transmit(byte[] apdu) {
                return new byte[] {0x6A, (byte) 0x82};
            }
        };
        try {
            se.NFCreadCard(tagIntent());
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            CardOnTheField.card = eidCard;
        }
        // Exactly one message from each of the two failed reads.
        assertEquals(2, messages.size());
        assertEquals(NFCardReader.MSG_READ_FAILED, messages.get(1).what);
        // On failure obj carries the status word as uppercase hex text rather than a Bundle.
        assertEquals("6A82", messages.get(1).obj);
    }
}
