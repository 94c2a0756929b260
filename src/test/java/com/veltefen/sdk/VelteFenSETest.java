package com.veltefen.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;

import simcard.SimulatedEidCard;
import yishu.nfc.YSnfcCardReader.NFCardReader;

/** VelteFenSE under Robolectric, with the stand-in eID card on the NFC field. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VelteFenSETest.CardOnTheField.class)
public class VelteFenSETest {
    private static final String APP_ID = "APP0001";

    /** IsoDep of the tag in the test's intent: the stand-in eID card answers. */
    @Implements(IsoDep.class)
    public static class CardOnTheField extends ShadowIsoDep {
        static final SimulatedEidCard CARD = new SimulatedEidCard();

        @Implementation
        @Override
        protected byte[] transceive(byte[] apdu) {
            return CARD.transmit(apdu);
        }
    }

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
                messages.add(Message.obtain(msg));
            }
        };
        se = VelteFenSEFactory.getVelteFenSEForNfc(handler, activity, APP_ID);
    }

    private static Intent tagIntent() {
        Tag tag = Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {TagTechnology.ISO_DEP}, new Bundle[] {new Bundle()}, 0L);
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    @Test
    public void factoryGivesTheSharedSe() {
        assertNotNull(se);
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
        assertFalse(withoutActivity.EnableSystemNFCMessage());
    }

    @Test
    public void isNfcDecidesFromTheAction() {
        assertTrue(se.isNFC(tagIntent()));
        assertTrue(se.isNFC(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)));
        assertFalse(se.isNFC(new Intent(Intent.ACTION_VIEW)));
    }

    @Test
    public void readCardPostsTheAnswerSaltAndSeid() {
        byte[] terminalCert = {0x30, 0x01, 0x00};
        se.setSEInfo(terminalCert, new byte[] {1});
        se.NFCreadCard(tagIntent());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, messages.size());
        assertEquals(NFCardReader.MSG_CARD_READ, messages.get(0).what);
        Bundle result = (Bundle) messages.get(0).obj;
        byte[] answer = result.getByteArray("card");
        byte[] fci = SimulatedEidCard.eidFci();
        assertArrayEquals(fci, java.util.Arrays.copyOf(answer, fci.length));
        assertEquals((byte) 0x90, answer[fci.length]);
        assertArrayEquals(terminalCert, result.getByteArray("terminalCert"));

        // SEID: client flag 1f (Build.MANUFACTURER matches no maker) and the Wi-Fi MAC, padded
        byte[] seid = result.getByteArray("seid");
        assertEquals(16, seid.length);
        assertEquals("1f020000000000fabfabfabfabfabfab", org.bouncycastle.util.encoders.Hex.toHexString(seid));

        // salt = appID + reqID, and getSalt gives the reqID
        String salt = result.getString("salt");
        assertTrue(salt.startsWith(APP_ID));
        assertEquals(salt.substring(7), se.getSalt());
        assertTrue(se.getSalt().matches("1f[0-9a-f]{6}020000000000fabfa"));
    }

    @Test
    public void readWithoutAnIsoDepTagFails() {
        se.NFCreadCard(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NFCardReader.MSG_READ_FAILED, messages.get(0).what);
    }
}
