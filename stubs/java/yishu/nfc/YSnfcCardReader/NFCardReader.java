/*
 * Stand-in for the third-party NFC reader library (yishu.nfc.YSnfcCardReader), which cannot be
 * had: the members that com.veltefen calls, on android.nfc. NFC messages go to the Activity it is
 * given through NfcAdapter foreground dispatch; NFCreadCard selects the eID application on the
 * intent's Tag through IsoDep, selects its certificate file 0E01, reads it with READ BINARY in
 * 256-byte chunks until a shorter chunk ends it, and posts the certificate's DER bytes ("cert"),
 * the salt and the SE id to the Handler (MSG_CARD_READ with a Bundle; MSG_READ_FAILED with the
 * error text, or with the status word as four hex digits when the card answers other than 9000).
 * It does not contact the eID server at ip:port.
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class NFCardReader {
    public static final int MSG_CARD_READ = 0x5901;
    public static final int MSG_READ_FAILED = 0x5902;

    private static final byte[] SELECT_EID = {0x00, (byte) 0xA4, 0x04, 0x00, 0x08,
            (byte) 0xA0, 0x00, 0x00, 0x00, 0x03, 0x45, 0x49, 0x44};
    private static final byte[] SELECT_CERT = {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x0E, 0x01};
    private static final int CHUNK = 256;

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
            byte[] cert = readCertificate(isoDep);
            if (cert == null) {
                return;
            }
            Bundle result = new Bundle();
            result.putByteArray("cert", cert);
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

    /** The certificate file's bytes, or null once MSG_READ_FAILED is posted. */
    private byte[] readCertificate(IsoDep isoDep) throws IOException {
        if (failed(isoDep.transceive(SELECT_EID)) || failed(isoDep.transceive(SELECT_CERT))) {
            return null;
        }
        ByteArrayOutputStream cert = new ByteArrayOutputStream();
        byte[] answer;
        do {
            int offset = cert.size();
            answer = isoDep.transceive(new byte[] {0x00, (byte) 0xB0, (byte) (offset >> 8), (byte) offset, 0x00});
            if (failed(answer)) {
                return null;
            }
            cert.write(answer, 0, answer.length - 2);
        } while (answer.length - 2 == CHUNK);
        return cert.toByteArray();
    }

    /** Posts MSG_READ_FAILED with the status word unless the answer ends in 9000. */
    private boolean failed(byte[] answer) {
        int n = answer.length;
        if (n >= 2 && answer[n - 2] == (byte) 0x90 && answer[n - 1] == 0x00) {
            return false;
        }
        String error = n < 2 ? "no status word" : String.format("%02X%02X", answer[n - 2], answer[n - 1]);
        handler.obtainMessage(MSG_READ_FAILED, error).sendToTarget();
        return true;
    }
}
