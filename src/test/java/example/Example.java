package example;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.telvotec.defines.ErrorCode;
import cn.telvotec.defines.QRCode;
import cn.telvotec.util.AuthUtils;
import com.veltefen.rsa.EidRSAEncrypt;
import com.veltefen.sdk.VelteFenSDK;
import com.veltefen.sdk.VelteFenSESDK;

/**
 * The README's example: calls each surface's jobs once against the stand-ins and prints what comes
 * back. It runs inside Robolectric and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        QRCode qrc = new QRCode();
        long rc = AuthUtils.parseQRCode("A01user00000001SNOUT000000001SNIN1VER011"
                + "hhhhhhhhhhhhhhhhhhhhhhhhhhhhMAC1", qrc);
        System.out.println("parseQRCode: " + rc + " signType=" + qrc.signType + " HMAC=" + qrc.HMAC + " MAC=" + qrc.MAC);
        System.out.println("getErrorDescription(0xE0140039): " + ErrorCode.getErrorDescription(0xE0140039L));
        System.out.println("VelteFenSDK " + VelteFenSDK.getSDKVersion() + ", VelteFenSESDK " + VelteFenSESDK.getSDKVersion());

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        KeyPair keyPair = kpg.generateKeyPair();
        System.out.println("EidRSAEncrypt.sign: " + EidRSAEncrypt.sign("0102", keyPair.getPrivate().getEncoded()));
        JSONObject p10 = EidRSAEncrypt.eIDRSAForHK(new JSONObject(), "0102", "13800000000", "id-1", keyPair);
        System.out.println("EidRSAEncrypt.eIDRSAForHK p10: " + p10.getString("p10").length() + " Base64 chars");
    }
}
