/*
 * Stand-in for the third-party NFC reader library (yishu.nfc.YSnfcCardReader), which cannot be
 * had: the members that com.veltefen calls, on android.nfc. NFC messages go to the Activity it is
 * given through NfcAdapter foreground dispatch; NFCreadCard selects the eID application on the
 * intent's Tag through IsoDep and posts the card's answer, the salt and the SE id to the Handler
 * (MSG_CARD_READ with a Bundle; MSG_READ_FAILED with the error text). It does not contact the eID
 * server at ip:port.
 */
package yishu.nfc.YSnfcCardReader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.os.Handler;

import java.io.IOException;

public class NFCardReader {
    public static final int MSG_CARD_READ = 0x5901;
    public static final int MSG_READ_FAILED = 0x5902;

    private static final byte[] SELECT_EID = {0x00, (byte) 0xA4, 0x04, 0x00, 0x08,
            (byte) 0xA0, 0x00, 0x00, 0x00, 0x03, 0x45, 0x49, 0x44};

    private final Handler handler;
    private final Context context;
    private String salt;
    private byte[] seid;
    private byte[] terminalCert;

    public NFCardReader(Handler handler, Context context, String ip, int port) {
        this.handler = handler;
        this.context = context;
    }

    /** Foreground dispatch of NFC intents to the Activity; false without an adapter or Activity. */
    public boolean EnableSystemNFCMessage() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter == null || !(context instanceof Activity)) {
            return false;
        }
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
        adapter.enableForegroundDispatch(activity, pending, null, null);
        return true;
    }

    public void DisableSystemNFCMessage() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter != null && context instanceof Activity) {
            adapter.disableForegroundDispatch((Activity) context);
        }
    }

    public boolean isNFC(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        return NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action);
    }

    public void setsalt(String salt) {
        this.salt = salt;
    }

    public void setSEInfo(int type, byte[] caCert, byte[] terminalCert, byte[] terminalPrikey, byte[] seid) {
        this.terminalCert = terminalCert;
        this.seid = seid;
    }

    public void NFCreadCard(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        IsoDep isoDep = tag == null ? null : IsoDep.get(tag);
        if (isoDep == null) {
            handler.obtainMessage(MSG_READ_FAILED, "no IsoDep tag").sendToTarget();
            return;
        }
        try {
            isoDep.connect();
            byte[] answer = isoDep.transceive(SELECT_EID);
            Bundle result = new Bundle();
            result.putByteArray("card", answer);
            result.putString("salt", salt);
            result.putByteArray("seid", seid);
            result.putByteArray("terminalCert", terminalCert);
            handler.obtainMessage(MSG_CARD_READ, result).sendToTarget();
        } catch (IOException e) {
            handler.obtainMessage(MSG_READ_FAILED, String.valueOf(e.getMessage())).sendToTarget();
        } finally {
            try {
                isoDep.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
